/*
 * Shows a grid of eight wallpaper thumbnails and records the one the user taps. onCreate fills
 * AppAdapter with fixed Wallpaper entries, then marks the entry whose ImageUri equals that of
 * GlobleConfig.wallpaper, or position 0 when none is set. A tap moves the mark, writes the chosen
 * URI string to the "skin" preferences under "wallpaper", and replaces GlobleConfig.wallpaper in
 * memory.
 */
package com.telvatec.treadmill.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.bean.Wallpaper;

import java.util.ArrayList;
import java.util.List;

public class SkinActivity extends BaseActivity {
	private static final String TAG = "SkinActivity";

	private AppAdapter appAdapter;

	private class AppAdapter extends BaseAdapter {
		private class ViewHolder {
			ImageView flag;
			ImageView thumb;
		}

		Context context;
		/**
		 * Position of the marked thumbnail; -1 means none is marked.
		 */
		private int selectedID = -1;
		private List<Wallpaper> dataList = new ArrayList<Wallpaper>();

		public AppAdapter(Context c) {
			this.context = c;
		}

		/**
		 * Keeps the given list itself rather than a copy and redraws the grid.
		 */
		public void setDataList(List<Wallpaper> resultDate) {
			this.dataList = resultDate;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public Object getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// A view is inflated only when the grid has none to recycle; the holder kept in its
			// tag saves repeated findViewById calls.
			if (convertView == null) {
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
						R.layout.gridview_skin_item, parent, false);
				viewHolder = new ViewHolder();
				viewHolder.flag = convertView.findViewById(R.id.flag);
				viewHolder.thumb = convertView.findViewById(R.id.thumb);

				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Both branches are needed because a recycled view keeps the flag visibility of the
			// position it showed before.
			if (selectedID == position) {
				viewHolder.flag.setVisibility(View.VISIBLE);
			} else {
				viewHolder.flag.setVisibility(View.GONE);
			}

			viewHolder.thumb.setImageDrawable(dataList.get(position).drawable);
			return convertView;
		}

		/**
		 * Only stores the position; callers must call notifyDataSetChanged for the mark to move.
		 */
		public void setSeclection(int position) {
			selectedID = position;
		}

		public int getSeclection() {
			return selectedID;
		}

	}

	@Override
	public boolean canCreateSportData() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_skin);

		GridView gridView = findViewById(R.id.gridView);

		appAdapter = new AppAdapter(this);
		Resources resource = getResources();
		List<Wallpaper> dataList = new ArrayList<Wallpaper>();
		// Each entry pairs a fixed drawable URI, which is what gets saved and compared, with a
		// small thumbnail drawable for display.
		dataList.add(new Wallpaper(Uri.parse("drawable://2131231089"), resource.getDrawable(R.drawable.wallpaper1_mini)));
		dataList.add(new Wallpaper(Uri.parse("drawable://2131231091"), resource.getDrawable(R.drawable.wallpaper2_mini)));
		dataList.add(new Wallpaper(Uri.parse("drawable://2131231093"), resource.getDrawable(R.drawable.wallpaper3_mini)));
		dataList.add(new Wallpaper(Uri.parse("drawable://2131231095"), resource.getDrawable(R.drawable.wallpaper4_mini)));
		dataList.add(new Wallpaper(Uri.parse("drawable://2131231097"), resource.getDrawable(R.drawable.wallpaper5_mini)));
		dataList.add(new Wallpaper(Uri.parse("drawable://2131231099"), resource.getDrawable(R.drawable.wallpaper6_mini)));
		dataList.add(new Wallpaper(Uri.parse("drawable://2131231101"), resource.getDrawable(R.drawable.wallpaper7_mini)));
		dataList.add(new Wallpaper(Uri.parse("drawable://2131231103"), resource.getDrawable(R.drawable.wallpaper8_mini)));

		Log.d(TAG, "datalist size=" + dataList.size());

		appAdapter.setDataList(dataList);
		gridView.setAdapter(appAdapter);

		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// Selecting, redrawing and saving happen on every tap, including a tap on the item
			// already marked.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				appAdapter.setSeclection(position);

				appAdapter.notifyDataSetChanged();

				SaveConfig(position);
			}
		});

		// When the saved wallpaper matches no entry's URI, the selection stays -1 and no thumbnail
		// is marked.
		if (GlobleConfig.wallpaper != null) {
			for (int i = 0; i < dataList.size(); i++) {
				if (dataList.get(i).ImageUri.equals(GlobleConfig.wallpaper.ImageUri)) {
					appAdapter.setSeclection(i);
					appAdapter.notifyDataSetChanged();
					return;
				}
			}
		} else {
			appAdapter.setSeclection(0);
			appAdapter.notifyDataSetChanged();
			return;
		}

	}

	private void SaveConfig(int skinPosition) {
		Wallpaper wallpaper = null;
		SharedPreferences skinconfig = getSharedPreferences("skin",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = skinconfig.edit();

		wallpaper = (Wallpaper) appAdapter.getItem(skinPosition);
		// The URI is saved as its string form, the same value the entries were parsed from.
		editor.putString("wallpaper", wallpaper.ImageUri.toString());

		// apply writes to disk in the background, while the in-memory global below changes at
		// once.
		editor.apply();

		GlobleConfig.wallpaper = wallpaper;

	}
}
