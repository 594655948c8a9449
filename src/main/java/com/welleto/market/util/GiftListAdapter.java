/*
 * Binds GiftInfo entries to gift_item rows. setData swaps in a whole new list and redraws; getView
 * inflates a row only when no recycled view is given, keeps its views in a GiftViewHolder tag,
 * then fills the title, remaining count, end time and icon. A tap on a row's get button calls
 * requestGameGifts with that gift's id on the hosting GameActivityV2, so the adapter needs that
 * activity as its context.
 */
package com.welleto.market.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.welleto.market.GameActivityV2;
import com.welleto.market.R;
import com.welleto.market.c.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 礼包列表：每行一个礼包（标题、剩余数量、截止时间、图标），领取按钮请求该礼包的激活码
 */
public class GiftListAdapter extends BaseAdapter {
	private Context context = null;
	private List<GiftInfo> gifts = new ArrayList<GiftInfo>();
	private ImageLoader imageLoader = null;

	public GiftListAdapter(Context context) {
		this.context = context;
		imageLoader = ImageLoader.getInstance(context);
	}

	/**
	 * Keeps the caller's list itself rather than a copy; a null list would make getCount throw.
	 */
	public void setData(List<GiftInfo> list) {
		gifts = list;
		notifyDataSetChanged();
	}

	public int getCount() {
		return gifts.size();
	}

	public Object getItem(int position) {
		return gifts.get(position);
	}

	/**
	 * Row ids are simply positions, so they change whenever setData reorders the list.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		GiftViewHolder holder = null;
		if (convertView == null) {
			holder = new GiftViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.gift_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.gift_icon);
			holder.title = (TextView) convertView.findViewById(R.id.gift_title);
			holder.remain = (TextView) convertView.findViewById(R.id.gift_remain);
			holder.endTime = (TextView) convertView.findViewById(R.id.gift_end_time);
			holder.get = (Button) convertView.findViewById(R.id.gift_get);
			convertView.setTag(holder);
		} else {
			holder = (GiftViewHolder) convertView.getTag();
		}
		final GiftInfo gift = gifts.get(position);
		holder.title.setText(gift.title);
		holder.remain.setText(context.getString(R.string.gift_remain, gift.codeRemain));
		holder.endTime.setText(context.getString(R.string.gift_end_time, gift.endTime));
		// Resets the icon to the default first, so a recycled row does not keep showing the
		// previous gift's image until ImageLoader sets this one.
		holder.icon.setImageResource(R.drawable.icon_default);
		imageLoader.display(gift.iconUrl, holder.icon, false);
		// Each bind makes a new listener that captures this position's gift, replacing the one a
		// recycled row held for another gift.
		holder.get.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				((GameActivityV2) context).requestGameGifts(gift.id);
			}
		});
		return convertView;
	}

	static class GiftViewHolder {
		ImageView icon;
		TextView title;
		TextView remain;
		TextView endTime;
		Button get;
	}
}
