/*
 * Lists video file names for a playlist and highlights the one currently playing. The adapter
 * keeps its own list, filled by setList or addItem, and setCurrentIndex marks a row and redraws at
 * once. The marked row is green with a marquee that repeats without limit, and every other row is
 * white with no marquee repeat.
 */
package com.telvatec.treadmill.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.VideoBean;

import java.util.ArrayList;

public class MovieListAdapter extends BaseAdapter {

	private ArrayList<VideoBean> fileBeanList;
	private LayoutInflater inflater;
	/**
	 * -1 means no row is highlighted.
	 */
	private int currentIndex = -1;

	public MovieListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		fileBeanList = new ArrayList<VideoBean>();
	}

	/**
	 * Copies the entries into the adapter's own list, so later changes to the argument list don't
	 * reach it; the view is not notified.
	 */
	public void setList(ArrayList<VideoBean> fileBeanList) {
		this.fileBeanList.clear();
		this.fileBeanList.addAll(fileBeanList);
	}

	/**
	 * Returns the internal list itself, so edits made through it change what the adapter shows.
	 */
	public ArrayList<VideoBean> getList() {
		return this.fileBeanList;
	}

	@Override
	public int getCount() {
		return fileBeanList == null ? 0 : fileBeanList.size();
	}

	@Override
	public Object getItem(int position) {
		return fileBeanList.get(position);
	}

	@Override
	public long getItemId(int postiont) {
		return postiont;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		View itemView = convertView;
		if (convertView == null) {
			itemView = inflater.inflate(R.layout.listview_playlist_item, parent, false);
			holder = new ViewHolder();
			holder.name = itemView.findViewById(R.id.player_name);
			itemView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		VideoBean item = fileBeanList.get(position);
		// Both branches set the color and the marquee, so a recycled row does not keep the
		// highlight of the row it last showed.
		if (currentIndex == position) {
			holder.name.setTextColor(Color.GREEN);
			holder.name.setMarqueeRepeatLimit(-1);
		} else {
			holder.name.setTextColor(Color.WHITE);
			holder.name.setMarqueeRepeatLimit(0);
		}
		holder.name.setText(item.getFileName());
		return itemView;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
		// Invalidating makes every visible row rebind, which moves the highlight.
		this.notifyDataSetInvalidated();
	}

	/**
	 * Adds without notifying the view, so the new row appears only on a later redraw.
	 */
	public void addItem(VideoBean file) {
		if (fileBeanList == null) {
			fileBeanList = new ArrayList<VideoBean>();
		}
		fileBeanList.add(file);
	}

	class ViewHolder {
		TextView name;
	}
}
