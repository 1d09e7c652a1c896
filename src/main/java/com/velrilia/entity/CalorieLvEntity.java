/*
 * One calorie level: a picture path, a name and a percentage, all strings. The 0..100 percentage
 * must be parsed before any arithmetic.
 */
package com.velrilia.entity;

/**
 * 热量等级
 */
public class CalorieLvEntity {
	/**图片相对地址*/
	private String pic;
	private String name;
	/**0..100*/
	private String percent;

	public String getPic() {
		return pic;
	}

	public String getName() {
		return name;
	}

	public String getPercent() {
		return percent;
	}
}
