package com.welleto.market.util;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of a hot search row (layout search_hot_search_item).
 */
class HotSearchViewHolder {
	TextView rankView;
	TextView keywordView;
	ImageView tipView;
}
