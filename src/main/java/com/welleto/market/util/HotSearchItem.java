package com.welleto.market.util;

/**
 * One hot search keyword.
 */
public class HotSearchItem {
	public String keyword;
}
