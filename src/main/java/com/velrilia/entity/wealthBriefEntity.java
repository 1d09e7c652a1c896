/*
 * Carries a coin balance summary as strings: an id, a coin value and a pending coin value, each
 * with a matching Orig companion field. Getters and setters pass values through unchanged.
 */
package com.velrilia.entity;

public class wealthBriefEntity {
	private String coin;
	private String coinOrig;
	private String id;
	private String pendingCoin;
	private String pendingCoinOrig;
	
	public String getPendingCoin() {
		return pendingCoin;
	}
	public void setPendingCoin(String pendingCoin) {
		this.pendingCoin = pendingCoin;
	}
	public String getPendingCoinOrig() {
		return pendingCoinOrig;
	}
	public void setPendingCoinOrig(String pendingCoinOrig) {
		this.pendingCoinOrig = pendingCoinOrig;
	}
	public String getCoin() {
		return coin;
	}
	public void setCoin(String coin) {
		this.coin = coin;
	}
	public String getCoinOrig() {
		return coinOrig;
	}
	public void setCoinOrig(String coinOrig) {
		this.coinOrig = coinOrig;
	}
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	@Override
	public String toString() {
		// Only coin, coinOrig and id are printed; the two pending fields are not included.
		return "wealthBriefEntity [coin=" + coin + ", coinOrig=" + coinOrig
				+ ", id=" + id + "]";
	}
}
