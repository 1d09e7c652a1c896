/*
 * Holds the result of placing an order as a status string, an error text and a success message,
 * and toString prints all three.
 */
package com.velrilia.entity;

public class OrderEntity {
	 /**
	  * Nothing here ties orderError or successMsg to orderStatus, so all three can be set, or all
	  * left null, at the same time.
	  */
	 private String orderStatus;
	 private String orderError;
	 private String successMsg;
	public String getOrderError() {
		return orderError;
	}
	public void setOrderError(String orderError) {
		this.orderError = orderError;
	}
	public String getOrderStatus() {
		return orderStatus;
	}
	public void setOrderStatus(String orderStatus) {
		this.orderStatus = orderStatus;
	}
	public String getSuccessMsg() {
		return successMsg;
	}
	public void setSuccessMsg(String successMsg) {
		this.successMsg = successMsg;
	}
	@Override
	public String toString() {
		return "OrderEntity [orderError=" + orderError + ", orderStatus=" + orderStatus + ", successMsg=" + successMsg
				+ "]";
	}
	 
}
