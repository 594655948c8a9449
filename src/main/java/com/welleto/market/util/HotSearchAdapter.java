/*
 * Shows a ranked list of hot search keywords with two-digit rank numbers. The top three rows get a
 * highlighted rank style and the only visible tip icon.
 */
package com.welleto.market.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleto.market.R;

import java.util.List;

public class HotSearchAdapter extends BaseAdapter {
	private Context context = null;
	private List items = null;
	
	public HotSearchAdapter(Context context, List items) {
		super();
		this.context = context;
		this.items = items;
	}

	public int getCount() {
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		// Every element is cast to HotSearchItem, and a null list gives null.
		return items == null ? null : (HotSearchItem) items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		HotSearchViewHolder holder = null;
		if(convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.search_hot_search_item, null);
			holder = new HotSearchViewHolder();
			holder.rankView = (TextView) convertView.findViewById(R.id.rank);
			holder.keywordView = (TextView) convertView.findViewById(R.id.search_hot_key);
			holder.tipView = (ImageView) convertView.findViewById(R.id.search_hot_tip);
			convertView.setTag(holder);
		} else {
			holder = (HotSearchViewHolder) convertView.getTag();
		}
		holder.keywordView.setText(((HotSearchItem) items.get(position)).keyword);
		// Positions 0 to 2 are the top three. Both branches set the background and the tip
		// visibility, so a recycled row is always reset.
		if (position < 3) {
			holder.rankView.setBackgroundResource(R.drawable.rank_green);
			holder.tipView.setVisibility(View.VISIBLE);
		} else {
			holder.rankView.setBackgroundResource(R.drawable.rank_gray);
			holder.tipView.setVisibility(View.GONE);
		}
		if(position < 9) {
			// Ranks are one-based and padded to two digits: position 0 shows 01, 8 shows 09 and 9
			// shows 10.
			holder.rankView.setText(0 + "" + (position+1));
		} else {
			holder.rankView.setText("" + (position+1));
		}
		return convertView;
	}

}
