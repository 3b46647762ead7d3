/*
 * Lists music file names for a playlist and highlights the current track. Entries come in through
 * setList, which copies them, or addItem, and getList exposes the internal list itself. getView
 * colors the row at currentIndex green with an endlessly repeating marquee and all others white.
 * setCurrentIndex only stores the index, so the highlight moves on the next redraw.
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
import com.telvatec.treadmill.bean.MusicBean;

import java.util.ArrayList;

public class MusicListAdapter extends BaseAdapter {

	private ArrayList<MusicBean> fileBeanList;
	private LayoutInflater inflater;
	private int currentIndex = -1;

	public MusicListAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
		fileBeanList = new ArrayList<MusicBean>();
	}

	/**
	 * Leaves the inflater and the list null; addItem creates the list on first use.
	 */
	public MusicListAdapter() {

	}

	public void setList(ArrayList<MusicBean> fileBeanList) {
		this.fileBeanList.clear();
		this.fileBeanList.addAll(fileBeanList);
	}

	public ArrayList<MusicBean> getList() {
		return this.fileBeanList;
	}

	@Override
	public int getCount() {
		return fileBeanList == null ? 0 : fileBeanList.size();
	}

	@Override
	public Object getItem(int position) {
		// Tolerates a null list, unlike getView, which reads the list directly.
		return fileBeanList == null ? null : fileBeanList.get(position);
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
		MusicBean item = fileBeanList.get(position);
		if (currentIndex == position) {
			holder.name.setTextColor(Color.GREEN);
			holder.name.setMarqueeRepeatLimit(-1);
		} else {
			holder.name.setTextColor(Color.WHITE);
			holder.name.setMarqueeRepeatLimit(0);
		}
		// A null entry leaves the row's earlier text in place, so a recycled row keeps whatever
		// name it showed before.
		if (item != null) {
			holder.name.setText(item.getFileName());
		}
		return itemView;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * Stores the index without redrawing; the highlight appears once the list next rebinds its
	 * rows.
	 */
	public void setCurrentIndex(int currentIndex) {
		this.currentIndex = currentIndex;
	}

	public void addItem(MusicBean file) {
		if (fileBeanList == null) {
			fileBeanList = new ArrayList<MusicBean>();
		}
		fileBeanList.add(file);
	}

	class ViewHolder {
		TextView name;
	}
}
