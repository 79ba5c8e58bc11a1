/*
 * Two ad type codes plus Key, the cache key for ads, each read through getValue.
 */
package com.renrebex.papersclientandroid.enums;

/**
 * 广告类型; Key 是缓存广告的键
 */
public enum AdvertisementType {

	Video("1"), // 视频广告
	Image("2"), // 图片广告
	Key("advertisement");

	private final String mValue;

	AdvertisementType(String value) {
		mValue = value;
	}

	public String getValue() {
		return mValue;
	}
}
