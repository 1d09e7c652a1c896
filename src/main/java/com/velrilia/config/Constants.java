/*
 * Fills lookup tables once, in a static initializer that runs when the class first loads. Each
 * table maps a string key to a LocaltionData holding a display name and a unit or icon resources.
 * Targets go into both an ordered list and a map, which share the same objects. Motions get a
 * normal icon, a highlighted icon and the unit "次". Kits, goals and difficulty levels each get a
 * single icon. The map fields are final, but their contents can still be changed at run time.
 */
package com.velrilia.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.os.Environment;

import com.velrilia.R;
import com.velrilia.data.LocaltionData;

/**
 * 常量：配置地址和本地的指标、动作、器械、目标、难度表（键与服务器返回的键相同）
 */
public class Constants {

	/** 配置服务器，依次尝试 */
	public static final String[] URL_DOMAIN_CONFIGS = { "http://localhost:8360" };

	/** 拍照保存目录 */
	public static final String DIRECTORY_PHOTO = Environment.getExternalStorageDirectory().getAbsolutePath() + "/fit/photo";

	/** 身体指标，按表单顺序 */
	public static final List<LocaltionData> TargetList = new ArrayList<LocaltionData>();
	/**
	 * Holds the same objects as TargetList, keyed by id. As a HashMap it does not keep the form
	 * order; only the list does.
	 */
	public static final Map<String, LocaltionData> TargetMap = new HashMap<String, LocaltionData>();
	/** 动作 */
	public static final Map<String, LocaltionData> MotionMap = new HashMap<String, LocaltionData>();
	/** 器械 */
	public static final Map<String, LocaltionData> KitMap = new HashMap<String, LocaltionData>();
	/** 目标 */
	public static final Map<String, LocaltionData> GoalMap = new HashMap<String, LocaltionData>();
	/** 难度 */
	public static final Map<String, LocaltionData> NaduMap = new HashMap<String, LocaltionData>();

	static {
		// The order of these calls is the order of TargetList and so the order of the form.
		target("weight", "体重", "kg");
		target("height", "身高", "cm");
		target("bustline", "胸围", "cm");
		target("waistline", "腰围", "cm");
		target("hipline", "臀围", "cm");

		// Each motion gets two drawables: the normal icon and a highlighted ("_hl") icon.
		motion("90dujuanfu", "90度卷腹", R.drawable.motion_90dujuanfu, R.drawable.motion_90dujuanfu_hl);
		motion("banzuzuoyoutiao", "半蹲左右跳", R.drawable.motion_banzuzuoyoutiao, R.drawable.motion_banzuzuoyoutiao_hl);
		motion("danbifuwocheng", "单臂俯卧撑", R.drawable.motion_danbifuwocheng, R.drawable.motion_danbifuwocheng_hl);
		motion("danjizhangfuwocheng", "单击掌俯卧撑", R.drawable.motion_danjizhangfuwocheng, R.drawable.motion_danjizhangfuwocheng_hl);
		motion("dantuitiaotixi", "单腿跳提膝", R.drawable.motion_dantuitiaotixi, R.drawable.motion_dantuitiaotixi_hl);
		motion("fentuiliwoceng", "分腿立卧撑", R.drawable.motion_fentuiliwoceng, R.drawable.motion_fentuiliwoceng_hl);
		motion("fuwocheng", "俯卧撑", R.drawable.motion_fuwocheng, R.drawable.motion_fuwocheng_hl);
		motion("globejumps", "环球跳", R.drawable.motion_globejumps, R.drawable.motion_globejumps_hl);
		motion("guishifuwucheng", "跪式俯卧撑", R.drawable.motion_guishifuwucheng, R.drawable.motion_guishifuwucheng_hl);
		motion("inout", "开合跳", R.drawable.motion_inout, R.drawable.motion_inout_hl);
		motion("liebaotiaodun", "猎豹跳蹲", R.drawable.motion_liebaotiaodun, R.drawable.motion_liebaotiaodun_hl);
		motion("liwochengtiao", "立卧撑跳", R.drawable.motion_liwochengtiao, R.drawable.motion_liwochengtiao_hl);
		motion("lowplankoblique", "低位平板转体", R.drawable.motion_lowplankoblique, R.drawable.motion_lowplankoblique_hl);
		motion("powerjacks", "爆发开合跳", R.drawable.motion_powerjacks, R.drawable.motion_powerjacks_hl);
		motion("powerjumps", "爆发跳", R.drawable.motion_powerjumps, R.drawable.motion_powerjumps_hl);
		motion("powerknees", "爆发提膝", R.drawable.motion_powerknees, R.drawable.motion_powerknees_hl);
		motion("pushupjacks", "俯卧开合跳", R.drawable.motion_pushupjacks, R.drawable.motion_pushupjacks_hl);
		motion("suicidejump", "折返跳", R.drawable.motion_suicidejump, R.drawable.motion_suicidejump_hl);
		motion("switchkick", "交换踢腿", R.drawable.motion_switchkick, R.drawable.motion_switchkick_hl);
		motion("tiaoyuejianbudun", "跳跃箭步蹲", R.drawable.motion_tiaoyuejianbudun, R.drawable.motion_tiaoyuejianbudun_hl);
		motion("yangwoqizuo", "仰卧起坐", R.drawable.motion_yangwoqizuo, R.drawable.motion_yangwoqizuo_hl);
		motion("yidongfuwocheng", "移动俯卧撑", R.drawable.motion_yidongfuwocheng, R.drawable.motion_yidongfuwocheng_hl);
		motion("zhifantixi", "直反提膝", R.drawable.motion_zhifantixi, R.drawable.motion_zhifantixi_hl);
		motion("zongtiaosanjizhang", "纵跳三击掌", R.drawable.motion_zongtiaosanjizhang, R.drawable.motion_zongtiaosanjizhang_hl);
		motion("zuanshifuwocheng", "钻石俯卧撑", R.drawable.motion_zuanshifuwocheng, R.drawable.motion_zuanshifuwocheng_hl);

		// Kits, goals and difficulty levels use the three-argument constructor: an icon but no
		// unit.
		put(KitMap, "wuqixie", "无器械", R.drawable.wuqixie);
		put(KitMap, "yaling", "哑铃", R.drawable.yaling);
		put(KitMap, "yujiadian", "瑜伽垫", R.drawable.yujiadian);
		put(KitMap, "jianshenqiu", "健身球", R.drawable.jianshenqiu);

		put(GoalMap, "abs", "腹肌", R.drawable.goal_abs);
		put(GoalMap, "arm", "手臂", R.drawable.goal_arm);
		put(GoalMap, "back", "背部", R.drawable.goal_back);
		put(GoalMap, "buttock", "臀部", R.drawable.goal_buttock);
		put(GoalMap, "chest", "胸部", R.drawable.goal_chest);
		put(GoalMap, "core", "核心", R.drawable.goal_core);
		put(GoalMap, "keeping", "保持", R.drawable.goal_keeping);
		put(GoalMap, "leg", "腿部", R.drawable.goal_leg);
		put(GoalMap, "liliangnaili", "力量耐力", R.drawable.goal_liliangnaili);
		put(GoalMap, "relax", "放松", R.drawable.goal_relax);
		put(GoalMap, "rouren", "柔韧", R.drawable.goal_rouren);
		put(GoalMap, "shangzhi", "上肢", R.drawable.goal_shangzhi);
		put(GoalMap, "shoubisuxing", "手臂塑形", R.drawable.goal_shoubisuxing);
		put(GoalMap, "shoulders", "肩部", R.drawable.goal_shoulders);
		put(GoalMap, "sportlevel", "运动能力", R.drawable.goal_sportlevel);
		put(GoalMap, "weightloss", "减脂", R.drawable.goal_weightloss);
		put(GoalMap, "wholebody", "全身", R.drawable.goal_wholebody);
		put(GoalMap, "xiazhi", "下肢", R.drawable.goal_xiazhi);
		put(GoalMap, "xinfei", "心肺", R.drawable.goal_xinfei);

		put(NaduMap, "dinandu", "低难度", R.drawable.dinandu);
		put(NaduMap, "zhongnandu", "中难度", R.drawable.zhongnandu);
		put(NaduMap, "gaonandu", "高难度", R.drawable.gaonandu);
	}

	/**
	 * One object goes into both the list and the map. A repeated id would replace the map entry
	 * but add a second element to the list.
	 */
	private static void target(String id, String name, String unit) {
		LocaltionData data = new LocaltionData(id, name, unit);
		TargetList.add(data);
		TargetMap.put(id, data);
	}

	/**
	 * Each motion gets "次" as its unit, and a repeated id replaces the earlier entry.
	 */
	private static void motion(String id, String name, int resId, int resIdHl) {
		MotionMap.put(id, new LocaltionData(id, name, "次", resId, resIdHl));
	}

	/**
	 * A shared helper for the single-icon tables, and the map is passed in. A repeated id replaces
	 * the earlier entry.
	 */
	private static void put(Map<String, LocaltionData> map, String id, String name, int resId) {
		map.put(id, new LocaltionData(id, name, resId));
	}
}
