package com.welleto.market.util;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Views of an installed app's row (layout other_app_item).
 */
class OtherAppViewHolder {
	TextView name;
	TextView version;
	ImageView logo;
	View uninstallView;
	Button uninstallButton;
}
