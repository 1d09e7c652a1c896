/*
 * Hosts three bottom tabs that swap fragments inside one container. updatePage hides every
 * existing fragment and resets all tab styling in one transaction, then shows or lazily adds the
 * chosen fragment and highlights and disables its tab. Fragments are tagged, so after recreation
 * initView finds the restored ones instead of adding duplicates. A broadcast receiver registered
 * in onCreate and unregistered in onDestroy lets other components switch tabs by fragment name;
 * opening the setting tab also broadcasts a wallet update, and opening the intent tab broadcasts a
 * timeline refresh when StaticData.canRef is set.
 */
package com.velrilia.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velrilia.R;
import com.velrilia.activity.conctoller.HomeFragment;
import com.velrilia.activity.conctoller.SettingFragment;
import com.velrilia.activity.conctoller.TrainFragment;
import com.velrilia.data.RecordBrief;
import com.velrilia.data.StaticData;
import com.velrilia.util.ActivityUitl;
import com.velrilia.util.MyPreference;
import com.velrilia.util.SystemUtil;
import com.umeng.analytics.MobclickAgent;

public class HomeActivity extends FragmentActivity implements View.OnClickListener {

	/**
	 * These page values are used only by the switch in updatePage.
	 */
	private static final int PAGE_HOME = 0;
	private static final int PAGE_INTENT = 1;
	private static final int PAGE_SETTING = 2;

	private View homeView;
	private View intentView;
	private View settingView;

	private ImageView homeImageView;
	private ImageView intentImageView;
	private ImageView settingImageView;


	private TextView tvHome;
	private TextView tvIntent;
	private TextView tvSetting;


	// 小圆点
	private ImageView dotImageView;
	//广播接收器
	private MyBroadCastReceiver receiver;
	
	private FragmentManager mFragmentManager;
	private HomeFragment mHomeFragment;
	private TrainFragment mFindFragment;
	private SettingFragment mSettingFragment;
	public RecordBrief mRecordBrief;

	private MyPreference pref;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home1);
		initView();

		// Must follow initView, which creates the receiver that filter() registers.
		filter();
	}

	@Override
	public void onBackPressed()
	{
		ActivityUitl.onBackPressed(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.option_layout_home:
			updatePage(PAGE_HOME);
			break;
		case R.id.option_layout_intent:
			updatePage(PAGE_INTENT);
			break;
		case R.id.option_layout_setting:
			// The wallet update is broadcast before the setting page is shown, on each click of
			// that tab.
			Intent intent = new Intent("com.velrilia.update.wallet");
			sendBroadcast(intent);
			updatePage(PAGE_SETTING);
			break;
		default:
			break;
		}
	}

	private void initView() {
		pref = MyPreference.getInstance(this);
		
		receiver = new MyBroadCastReceiver();
		
		homeView = findViewById(R.id.option_layout_home);
		intentView = findViewById(R.id.option_layout_intent);
		settingView = findViewById(R.id.option_layout_setting);

		homeImageView = (ImageView) findViewById(R.id.option_image_home);
		intentImageView = (ImageView) findViewById(R.id.option_image_intent);
		settingImageView = (ImageView) findViewById(R.id.option_image_setting);
		

		dotImageView = (ImageView) findViewById(R.id.option_image_dot);

		tvHome = (TextView) findViewById(R.id.tv_option_image_home);
		tvIntent = (TextView) findViewById(R.id.tv_option_image_intent);
		tvSetting = (TextView) findViewById(R.id.tv_option_image_setting);

		homeView.setOnClickListener(this);
		intentView.setOnClickListener(this);
		settingView.setOnClickListener(this);

		mFragmentManager = getSupportFragmentManager();
		// Fragments restored by the manager after recreation are picked up again by tag.
		mHomeFragment = (HomeFragment) mFragmentManager.findFragmentByTag("HomeFragment");
		mFindFragment = (TrainFragment) mFragmentManager.findFragmentByTag("TrainFragment");
		mSettingFragment = (SettingFragment) mFragmentManager.findFragmentByTag("SettingFragment");

		// The home tab is selected on every creation.
		updatePage(PAGE_HOME);
	}

	private void updatePage(int page) {
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		// Hiding every non-null fragment first means exactly the chosen one is visible after
		// commit.
		hideFragments(ft);

		// All tabs go back to grey and enabled; the case below then highlights the chosen tab.
		resetOptionStatus();
		switch (page) {
		case PAGE_HOME:
			if (mHomeFragment == null) {
				mHomeFragment = new HomeFragment();
				ft.add(R.id.home_framlayout_content, mHomeFragment, "HomeFragment");
			} else {
				ft.show(mHomeFragment);
			}
			homeImageView.setImageResource(R.drawable.tag_11);
			tvHome.setTextColor(Color.parseColor("#383838"));
			// Disabling the current tab makes further clicks on it do nothing until another tab is
			// chosen and resetOptionStatus enables it again.
			homeView.setEnabled(false);
			break;
		case PAGE_INTENT:
			// 需要时通知时间线刷新
			if(StaticData.canRef){
				Intent intent = new Intent("com.velrilia.ref.timeline");
				sendBroadcast(intent);
			}
			
			if (mFindFragment == null) {
				mFindFragment = new TrainFragment();
				ft.add(R.id.home_framlayout_content, mFindFragment, "TrainFragment");
			} else {
				ft.show(mFindFragment);
			}
			tvIntent.setTextColor(Color.parseColor("#383838"));
			intentImageView.setImageResource(R.drawable.tag_21);
			intentView.setEnabled(false);
			break;
		case PAGE_SETTING:
			if (mSettingFragment == null) {
				mSettingFragment = new SettingFragment();
				ft.add(R.id.home_framlayout_content, mSettingFragment, "SettingFragment");
			} else {
				ft.show(mSettingFragment);
			}
			tvSetting.setTextColor(Color.parseColor("#383838"));
			settingImageView.setImageResource(R.drawable.tag_41);
			settingView.setEnabled(false);
			break;
		default:
			break;
		}
		// Allows the commit even after the state has been saved, since the receiver may call
		// updatePage at any time while registered.
		ft.commitAllowingStateLoss();
	}

	/**
	 * 隐藏Fragment
	 * 
	 * @param ft
	 */
	private void hideFragments(FragmentTransaction ft) {
		if (mFindFragment != null) {
			ft.hide(mFindFragment);
		}
		if (mHomeFragment != null) {
			ft.hide(mHomeFragment);
		}
		if (mSettingFragment != null) {
			ft.hide(mSettingFragment);
		}
	}

	/**
	 * 重置底部导航按钮
	 */
	private void resetOptionStatus() {
		homeImageView.setImageResource(R.drawable.tag_1);
		intentImageView.setImageResource(R.drawable.tag_2);
		settingImageView.setImageResource(R.drawable.tag_4);

		tvHome.setTextColor(Color.parseColor("#99999B"));
		tvIntent.setTextColor(Color.parseColor("#99999B"));
		tvSetting.setTextColor(Color.parseColor("#99999B"));

		homeView.setEnabled(true);
		intentView.setEnabled(true);
		settingView.setEnabled(true);
	}

	/**
	 * 小圆点是否显示
	 */
	public void refreshFeed() {
		// The dot is hidden only when both the build and help clicks are recorded in MyPreference;
		// otherwise it is shown.
		if (pref.getIsBuildClick() && pref.getIsHelpClick()) {
			if (pref.getIsBuildClick() && pref.getIsHelpClick()) {
				dotImageView.setVisibility(View.GONE);
			}
		} else {
			dotImageView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	
	
	/**
	 * Switches tabs by fragment class name on the page action. "com.velrilia.look" matches no
	 * branch, so it changes nothing.
	 */
	class MyBroadCastReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("com.velrilia.goin.oto")){
				// 无需处理
			}else if(intent.getAction().equals("com.velrilia.updata.update.update.page")){
				// The "page" extra is matched against the fragment tags; any other value leaves
				// the tab unchanged.
				String page = intent.getStringExtra("page");
				if(page.equals("SettingFragment")){
					updatePage(PAGE_SETTING);
				}else if(page.equals("HomeFragment")){
					updatePage(PAGE_HOME);
				}else if(page.equals("TrainFragment")){
					updatePage(PAGE_INTENT);
				}
			}
		}
	}
	
	public void filter() {
		IntentFilter filter = new IntentFilter();
		// "com.velrilia.look" is registered but matches no branch in onReceive.
		filter.addAction("com.velrilia.look");
		filter.addAction("com.velrilia.goin.oto");
		filter.addAction("com.velrilia.updata.update.update.page");
		// Registration goes through SystemUtil, while onDestroy unregisters directly.
		SystemUtil.registerReceiver(this, receiver, filter);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registration in filter(), which runs once per onCreate.
		unregisterReceiver(receiver);
	}
}
