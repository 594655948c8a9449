/*
 * Lays out category items from a list of groups in a grid and interleaves two groups cell by cell.
 * The cell count comes from the number of groups and the first group's size. getView maps each
 * cell to a group and an item and blanks cells that have no item.
 */
package com.welleto.market.util;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welleto.market.R;
import com.welleto.market.c.ImageLoader;

import java.util.List;

public class CategoryGridAdapter extends BaseAdapter {
	private Context context = null;
	/**
	 * Each element is a CategoryGroup whose items list holds CategoryItem entries.
	 */
	private List groups = null;	
	private ImageLoader imageLoader = null;
	private Drawable defaultIcon = null;
	
	public CategoryGridAdapter(Context context, List items) {
		super();
		this.context = context;
		this.groups = items;
		imageLoader = ImageLoader.getInstance(context);
		defaultIcon = context.getResources().getDrawable(R.drawable.icon_default);
	}

	public int getCount() {
		
		if(groups.size() == 0){
			return 0;
		}
		else{
			// Example: two groups with 4 items in the first give 8 cells. Since p / 2 then reaches
			// at most 3, items past index 3 in the second group are never shown.
			return groups.size() * ((CategoryGroup)groups.get(0)).items.size();
		}
	}

	public Object getItem(int position) {
		// Returns a whole group by index, not the item that the cell at this position displays.
		return groups.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	// 两组交替排列：偶数位置取第一组，奇数位置取第二组
	public View getView(int position, View convertView, ViewGroup parent) {
		CategoryViewHolder categoryViewHolder = null;
		if(convertView == null){
			categoryViewHolder = new CategoryViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.gridview_item, null);
			categoryViewHolder.background = (RelativeLayout) convertView.findViewById(R.id.grid_item_background);
			categoryViewHolder.icon = (ImageView) convertView.findViewById(R.id.category_icon);
			categoryViewHolder.name = (TextView) convertView.findViewById(R.id.category_name);
			convertView.setTag(categoryViewHolder);
		}
		else{
			// A recycled view is assumed to carry a CategoryViewHolder tag, and there is no path
			// that inflates it again.
			categoryViewHolder = (CategoryViewHolder) convertView.getTag();
		}
		// Cell p maps to group p % 2 and item p / 2, e.g. p = 5 reads the second group's item 2,
		// so only the first two groups are ever read. A cell past the end of its group's items is
		// left empty.
		if(position/2 < ((CategoryGroup)groups.get(position%2)).items.size()){
			try{
				if(defaultIcon != null){
					// The default icon is set before loading, so a reused cell shows it and not
					// the previous image until the loader replaces it.
					categoryViewHolder.icon.setImageDrawable(defaultIcon);
				}
				imageLoader.display(((CategoryItem)((CategoryGroup)groups.get(position%2)).items.get(position/2)).iconUrl,  categoryViewHolder.icon, false);
			}catch(Exception e){
				e.printStackTrace();
			}

			categoryViewHolder.background.setBackgroundResource(R.drawable.grid_pressed);
			categoryViewHolder.name.setText(((CategoryItem)((CategoryGroup)groups.get(position%2)).items.get(position/2)).name);
		}else{
			// Blank cells clear both the icon and the name, so recycled views don't keep old
			// content.
			categoryViewHolder.icon.setImageDrawable(null);
			categoryViewHolder.name.setText(null);
		}
		return convertView;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

}
