package com.welleto.market.util;

import java.util.List;

/**
 * A group of categories: its CategoryItem entries.
 */
public class CategoryGroup {
	public List items;
}
