/*
 * Holds a price summary as plain strings: the final amount to pay, the coupon and wallet
 * deductions, the number of coupons used, the wallet choice and the wallet coin count. Each field
 * has a getter and setter that store the value unchanged with no parsing or checks. Any arithmetic
 * between these amounts is therefore left to the caller, and every value keeps whatever format the
 * caller supplies.
 */
package com.velrilia.entity;

public class finalPriceBriefEntity {
	/**
	 * couponReduce : 优惠券抵扣蜂鸟币
	 * finalPrice :  最终需要支付
	 * useCoupon : 使用优惠券个数
	 * useWallet : 使用钱包
	 * walletCoin : 钱包蜂鸟币个数
	 * walletReduce : 钱包抵扣
	 */
	private String couponWrong;
	private String couponReduce;
	private String finalPrice;
	private String useCoupon;
	private String useWallet;
	private String walletCoin;
	private String walletReduce;
	
	public String getCouponWrong() {
		return couponWrong;
	}
	public void setCouponWrong(String couponWrong) {
		this.couponWrong = couponWrong;
	}
	public String getCouponReduce() {
		return couponReduce;
	}
	public void setCouponReduce(String couponReduce) {
		this.couponReduce = couponReduce;
	}
	public String getFinalPrice() {
		return finalPrice;
	}
	public void setFinalPrice(String finalPrice) {
		this.finalPrice = finalPrice;
	}
	public String getUseCoupon() {
		return useCoupon;
	}
	public void setUseCoupon(String useCoupon) {
		this.useCoupon = useCoupon;
	}
	public String getUseWallet() {
		return useWallet;
	}
	public void setUseWallet(String useWallet) {
		this.useWallet = useWallet;
	}
	public String getWalletCoin() {
		return walletCoin;
	}
	public void setWalletCoin(String walletCoin) {
		this.walletCoin = walletCoin;
	}
	public String getWalletReduce() {
		return walletReduce;
	}
	public void setWalletReduce(String walletReduce) {
		this.walletReduce = walletReduce;
	}
	@Override
	public String toString() {
		// The text lists six of the seven fields; couponWrong is read only through its getter and
		// does not appear here.
		return "finalPriceBriefEntity [couponReduce=" + couponReduce
				+ ", finalPrice=" + finalPrice + ", useCoupon=" + useCoupon
				+ ", useWallet=" + useWallet + ", walletCoin=" + walletCoin
				+ ", walletReduce=" + walletReduce + "]";
	}
	
}
