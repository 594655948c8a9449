package com.welleto.market.util;

/**
 * One category cell: its name and icon.
 */
public class CategoryItem {
	public String iconUrl;
	public String name;
}
