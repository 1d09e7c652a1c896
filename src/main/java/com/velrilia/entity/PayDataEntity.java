/*
 * Wraps only the order number of a payment, read-only.
 */
package com.velrilia.entity;

/**
 * 支付订单
 */
public class PayDataEntity {
	/**订单号*/
	private String out_trade_no;

	public String getOut_trade_no() {
		return out_trade_no;
	}
}
