package com.welleto.market.util;

import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Views of a category cell (layout gridview_item).
 */
class CategoryViewHolder {
	RelativeLayout background;
	ImageView icon;
	TextView name;
}
