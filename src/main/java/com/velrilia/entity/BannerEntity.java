package com.velrilia.entity;

/**
 * 广告条目：/event/slide 返回的 ads 列表项。O2OFragment only hands the list to BannerView; no
 * caller reads a field of its own.
 */
public class BannerEntity {
}
