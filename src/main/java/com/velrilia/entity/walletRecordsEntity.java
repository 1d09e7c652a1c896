/*
 * Describes one coin transaction record, with every field kept as a string. This includes the
 * record id, the object and type that produced the trade, the display text and type, the balance
 * at trade time, the trade time and the amount. The accessors store and return values as given, so
 * nothing is parsed or formatted here. Because amounts and times stay strings, any sorting or
 * summing of records needs the caller to convert them first.
 */
package com.velrilia.entity;

public class walletRecordsEntity {
	/*
	 * id : 蜂鸟币交易记录编号
	 * birthId : 产生蜂鸟币交易的对象编号
	 * birthType : 产生蜂鸟币交易的类型
	 * displayDetail : 接口展示的交易内容
	 * displayType : 接口展示的交易类型
	 * totalLeft : 蜂鸟币交易时余额信息
	 * tradeTime : 交易时间
	 * value : 交易金额
	 */
	private String id;
	private String birthId;
	private String birthType;
	private String displayDetail;
	private String displayType;
	private String totalLeft;
	private String tradeTime;
	private String value;
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getBirthId() {
		return birthId;
	}
	public void setBirthId(String birthId) {
		this.birthId = birthId;
	}
	public String getBirthType() {
		return birthType;
	}
	public void setBirthType(String birthType) {
		this.birthType = birthType;
	}
	public String getDisplayDetail() {
		return displayDetail;
	}
	public void setDisplayDetail(String displayDetail) {
		this.displayDetail = displayDetail;
	}
	public String getDisplayType() {
		return displayType;
	}
	public void setDisplayType(String displayType) {
		this.displayType = displayType;
	}
	public String getTotalLeft() {
		return totalLeft;
	}
	public void setTotalLeft(String totalLeft) {
		this.totalLeft = totalLeft;
	}
	public String getTradeTime() {
		return tradeTime;
	}
	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	@Override
	public String toString() {
		// Prints all eight fields in declaration order, which helps when logging a record list to
		// compare entries side by side.
		return "walletRecordsEntity [id=" + id + ", birthId=" + birthId
				+ ", birthType=" + birthType + ", displayDetail="
				+ displayDetail + ", displayType=" + displayType
				+ ", totalLeft=" + totalLeft + ", tradeTime=" + tradeTime
				+ ", value=" + value + "]";
	}
}
