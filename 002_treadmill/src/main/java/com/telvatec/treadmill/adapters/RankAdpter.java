/*
 * Shows a ranking table where each row has a name, photo, total distance, average speed and rank.
 * getView parses each RankModel's string fields and divides distance by 1000 for km, and speed in
 * km/h, or converts to mi and mi/h when GlobleConfig.ImperialUnit was set at construction. Ranks
 * one to three are shown as medal images instead of number text.
 */
package com.telvatec.treadmill.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.bean.RankModel;
import com.telvatec.treadmill.view.RoundImageView;

import java.util.List;
import java.util.Locale;

public class RankAdpter extends BaseAdapter {

	/**
	 * Must not be null, since getCount and getItem use it without a check.
	 */
	List<RankModel> itemlist;
	private Context mContext;
	private boolean ImperialUnit;
	private LayoutInflater mLayoutInflater;

	public RankAdpter(Context pContext, List<RankModel> itemlist) {
		mContext = pContext;
		this.itemlist = itemlist;
		ImperialUnit = GlobleConfig.ImperialUnit;
	}

	public List<RankModel> getItemlist() {
		return itemlist;
	}

	/**
	 * Swaps the list reference without notifying, so the view shows the new rows only after
	 * notifyDataSetChanged.
	 */
	public void setItemlist(List<RankModel> itemlist) {
		this.itemlist = itemlist;
	}

	@Override
	public int getCount() {
		return itemlist.size();
	}

	@Override
	public Object getItem(int position) {
		return itemlist.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RankModel item = itemlist.get(position);
		View itemView = convertView;
		// Fetched again from the stored context on every bind.
		mLayoutInflater = LayoutInflater.from(mContext);
		RankContent content;
		if (convertView == null) {
			content = new RankContent();
			itemView = mLayoutInflater.inflate(R.layout.listview_rank_item, parent, false);
			content.username = itemView.findViewById(R.id.username_text);
			content.distance = itemView.findViewById(R.id.distance_text);
			content.photo = itemView.findViewById(R.id.photo);
			content.rank_id = itemView.findViewById(R.id.rank_id);
			content.speedHour = itemView.findViewById(R.id.speed_hour);
			content.rankNumberphoto = itemView.findViewById(R.id.rankNumberphoto);
			itemView.setTag(content);
		} else {
			content = (RankContent) convertView.getTag();
		}
		// Usernames longer than 12 characters are replaced by the nickname: a 15-character
		// username shows the nickname, a 10-character one shows itself.
		content.username.setText(item.getUsername().length() > 12 ? item.getNickname() : item.getUsername());
		if (ImperialUnit) {
			// Distance arrives as a string parsed with Float.valueOf: 5000 gives 5.000 km or 3.107
			// mi.
			content.distance.setText(String.format(Locale.US, "%.3f %s",
					(Float.valueOf(item.getDistance()) * 0.6213712f / 1000), "mi"));
			// Speed is distance over runtime in hours: 5000 with 1800 s is 5000 / 0.5 / 1000 =
			// 10.0 km/h, or 6.2 mi/h.
			content.speedHour.setText(String.format(Locale.US, "%.1f %s",
					(Float.valueOf(item.getDistance())
							/ (Float.valueOf(item.getRuntime()) / 3600) * 0.6213712f / 1000),
					"mi/h"));
		} else {
			content.distance.setText(String.format(Locale.US, "%.3f %s", (Float.valueOf(item.getDistance()) / 1000), "km"));
			content.speedHour.setText(String.format(Locale.US, "%.1f %s",
					(Float.valueOf(item.getDistance()) / (Float.valueOf(item.getRuntime()) / 3600) / 1000), "km/h"));
		}
		// With no image, the photo view shows the default picture again.
		if (item.getImage() != null) {
			content.photo.setImageBitmap(item.getImage());
		} else {
			content.photo.setImageResource(R.drawable.ic_user);
		}
		// Each branch sets the visibility of both views, so a recycled row never shows the number
		// and the medal together.
		if (item.getRank().equals("1")) {
			content.rank_id.setVisibility(View.GONE);
			content.rankNumberphoto.setVisibility(View.VISIBLE);
			content.rankNumberphoto.setImageResource(R.drawable.user_rank_x_one);
		} else if (item.getRank().equals("2")) {
			content.rank_id.setVisibility(View.GONE);
			content.rankNumberphoto.setVisibility(View.VISIBLE);
			content.rankNumberphoto.setImageResource(R.drawable.user_rank_two);
		} else if (item.getRank().equals("3")) {
			content.rank_id.setVisibility(View.GONE);
			content.rankNumberphoto.setVisibility(View.VISIBLE);
			content.rankNumberphoto.setImageResource(R.drawable.user_rank_three);
		} else {
			content.rank_id.setVisibility(View.VISIBLE);
			content.rankNumberphoto.setVisibility(View.GONE);
			content.rank_id.setText(item.getRank());
		}
		return itemView;
	}

	/**
	 * Cached child views of one row, stored as the row view's tag.
	 */
	class RankContent {
		TextView username, distance, rank_id, speedHour;
		RoundImageView photo;
		ImageView rankNumberphoto;
	}

}
