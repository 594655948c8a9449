package com.welleto.market.util;

/**
 * One gift of the gift list (shop/gift/listv2).
 */
public class GiftInfo {
	public String id;
	public String title;
	public String codeDesc;
	public String codeTotal;
	public String codeTaken;
	public String codeRemain;
	public String endTime;
	public String bannerUrl;
	public String iconUrl;
}
