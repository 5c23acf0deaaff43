/*
 * Gson-mapped app settings that give the spacing of ad banners in item lists and on gallery pages.
 */
package ru.calririo.entity;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class AppParams implements Serializable {
	
	/**
	 * Gson leaves an absent int field at 0, so in that case the getters return 0 rather than these
	 * constants of five.
	 */
	public static final int DEFAULT_ADS_OFFSET = 5;
	public static final int DEFAULT_GALLERY_ADS_OFFSET = 5;
	
	
	@SerializedName("horizontalBannerItemDistance")
	private int mHorizontalBannerItemDistance;
	
	@SerializedName("galleryBannerPageDistance")
	private int mGalleryBannerPageDistance;
	
	
	
	
	public int getHorizontalBannerItemDistance() {
		return mHorizontalBannerItemDistance;
	}
	
	public int getGalleryBannerPageDistance() {
		return mGalleryBannerPageDistance;
	}

}
