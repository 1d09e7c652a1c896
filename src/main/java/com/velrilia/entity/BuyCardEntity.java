/*
 * Holds the data for buying a card item: the item id, three flag strings for coupon, wallet and
 * phone, the card's price details as a CardInfoEntity, and a wealthBriefEntity summary. Each field
 * has a plain getter and setter with no checks, so any value, null included, is stored as given.
 */
package com.velrilia.entity;

public class BuyCardEntity {
    private String itemId;
    /**
     * The flags are kept as the strings received, so callers compare their text rather than
     * reading a boolean.
     */
    private String canUseCoupon;
    private String canUseWallet;
    private String needPhone;
    private CardInfoEntity info;
    private wealthBriefEntity wealthBrief;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getCanUseCoupon() {
        return canUseCoupon;
    }

    public void setCanUseCoupon(String canUseCoupon) {
        this.canUseCoupon = canUseCoupon;
    }

    public String getCanUseWallet() {
        return canUseWallet;
    }

    public void setCanUseWallet(String canUseWallet) {
        this.canUseWallet = canUseWallet;
    }

    public String getNeedPhone() {
        return needPhone;
    }

    public void setNeedPhone(String needPhone) {
        this.needPhone = needPhone;
    }

    public CardInfoEntity getInfo() {
        return info;
    }

    public void setInfo(CardInfoEntity info) {
        this.info = info;
    }

    public wealthBriefEntity getWealthBrief() {
        return wealthBrief;
    }

    public void setWealthBrief(wealthBriefEntity wealthBrief) {
        this.wealthBrief = wealthBrief;
    }

    @Override
    public String toString() {
        return "BuyCardEntity [canUseCoupon=" + canUseCoupon + ", canUseWallet=" + canUseWallet + ", needPhone=" + needPhone
                + ", info=" + info + ", wealthBrief=" + wealthBrief + "]";
    }

}
