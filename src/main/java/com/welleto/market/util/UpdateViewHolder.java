package com.welleto.market.util;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of an update row (layout update_item).
 */
class UpdateViewHolder {
	ImageView logo;
	TextView name;
	TextView size;
	View updateLayout;
	Button updateButton;
	TextView version;
}
