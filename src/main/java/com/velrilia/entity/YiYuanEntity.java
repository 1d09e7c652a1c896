/*
 * Holds the expired and itemId values of the yiyuan block. Both are strings, though the sample in
 * the class comment shows numbers, so callers parse them.
 */
package com.velrilia.entity;

/**
 * wealth=》yiyuan
 * 
 * 一元暂停续费
 *  yiyuan" : { "expired" : 0, "itemId" : 0 }
 */
public class YiYuanEntity {
    private String expired;
    private String itemId;

    public String getExpired() {
        return expired;
    }

    public void setExpired(String expired) {
        this.expired = expired;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

}
