/*
 * A plain value holder for locally defined items. Three constructors fill different subsets of the
 * fields and leave the rest at Java defaults, which are null for strings and 0 for ints. There are
 * no setters, so each instance is fixed after construction.
 */
package com.velrilia.data;

/**
 * 本地配置项：身体指标、动作、器械、目标、难度，由 Constants 的表给出
 */
public class LocaltionData {
	/**键，与服务器返回的 key 相同*/
	private String id;
	/**显示名*/
	private String name;
	/**单位*/
	private String unit;
	/**图标*/
	private int resId;
	/**高亮图标，动作用*/
	private int resIdHl;

	/**身体指标*/
	public LocaltionData(String id, String name, String unit) {
		// resId and resIdHl stay 0 here, so no icon id is set.
		this.id = id;
		this.name = name;
		this.unit = unit;
	}

	/**器械、目标、难度*/
	public LocaltionData(String id, String name, int resId) {
		// unit stays null and resIdHl stays 0 with this constructor.
		this.id = id;
		this.name = name;
		this.resId = resId;
	}

	/**动作*/
	public LocaltionData(String id, String name, String unit, int resId, int resIdHl) {
		this.id = id;
		this.name = name;
		this.unit = unit;
		this.resId = resId;
		this.resIdHl = resIdHl;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUnit() {
		return unit;
	}

	public int getResId() {
		return resId;
	}

	public int getResIdHl() {
		return resIdHl;
	}
}
