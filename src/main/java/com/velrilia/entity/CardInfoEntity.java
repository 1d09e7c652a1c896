/*
 * Holds price and intro text for a card item; BuyCardEntity nests it as its info field. Prices are
 * strings, so any arithmetic or comparison needs the caller to parse them first.
 */
package com.velrilia.entity;

public class CardInfoEntity {
    private String itemId;
    /**
     * Current and original prices are separate strings, and nothing here checks how one relates to
     * the other.
     */
    private String currentPrice;
    private String originalPrice;
    private String introText;
    public String getCurrentPrice() {
        return currentPrice;
    }
    public void setCurrentPrice(String currentPrice) {
        this.currentPrice = currentPrice;
    }
    public String getIntroText() {
        return introText;
    }
    public void setIntroText(String introText) {
        this.introText = introText;
    }
    public String getItemId() {
        return itemId;
    }
    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
    public String getOriginalPrice() {
        return originalPrice;
    }
    public void setOriginalPrice(String originalPrice) {
        this.originalPrice = originalPrice;
    }
    
    @Override
    public String toString() {
        return "CardInfoEntity [currentPrice=" + currentPrice + ", introText=" + introText + ", itemId=" + itemId
                + ", originalPrice=" + originalPrice + "]";
    }
    
    
}
