/*
 * A plain bean holding an area's id and display name; the setters accept any value, including
 * null, without checks.
 */
package com.velrilia.data;

import com.velrilia.util.MySerializable;

/**
 * 健身房列表中的区域分组标题
 */
public class AreaBrief implements MySerializable {
	private static final long serialVersionUID = 118L;

	private String areaId;
	private String area;

	public String getAreaId() {
		return areaId;
	}

	public void setAreaId(String areaId) {
		this.areaId = areaId;
	}

	public String getArea() {
		return area;
	}

	public void setArea(String area) {
		this.area = area;
	}
}
