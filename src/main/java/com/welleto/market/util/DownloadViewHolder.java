/*
 * A bare holder for the views of one download row plus an int position: package-visible fields and
 * no logic, filled and read by adapter code.
 */
package com.welleto.market.util;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Views of a download row (layout downloading_item).
 */
class DownloadViewHolder {
	TextView name;
	TextView status;
	ImageView logo;
	Button pauseButton;
	ProgressBar progressBar;
	TextView progressText;
	TextView sizeText;
	int position;
}
