/*
 * Binds a list of workout history records to rows and drives a pinned section header above the
 * list. Consecutive records that share a title form one section. getView shows an inline title bar
 * on the first row of each section, with distance and time totals fetched from History_db, and
 * configurePinnedHeader fills the floating header with the same totals. The list view reports
 * scrolling through onScroll, then asks getPinnedHeaderState whether the next row starts a new
 * section, so the header can be pushed up. A tap on a row's right part posts a DELETE_REQUEST
 * message carrying the row position to the handler given at construction.
 */
package com.telvatec.treadmill.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.activity.HistoryListActivity;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.bean.HistoryItemEntity;
import com.telvatec.treadmill.db.History_db;
import com.telvatec.treadmill.util.HHMMSS;
import com.telvatec.treadmill.util.RuningUtil;
import com.telvatec.treadmill.util.Utility;
import com.telvatec.treadmill.view.HistoryListView;

import java.util.List;
import java.util.Locale;

public class HistoryListAdapter extends BaseAdapter implements AbsListView.OnScrollListener,
		HistoryListView.PinnedHeaderAdapter {

	/**
	 * Held by reference, so changes the caller makes to this list show on the next redraw; null
	 * counts as an empty list.
	 */
	private List<HistoryItemEntity> data;
	private Context mContext = null;
	/**
	 * Width in pixels given to the right-hand part of every row, the part whose tap posts the
	 * delete message.
	 */
	private int mRightWidth = 0;
	Handler dele_message;
	int distance_count = 0, time_count = 0;
	History_db hisDB = null;
	private LayoutInflater inflater;
	/**
	 * Read once in the constructor, so a later unit change in GlobleConfig only shows in a newly
	 * built adapter.
	 */
	boolean ImperialUnit;
	/**
	 * Passed to every History_db total query; it stays null until setSporttype is called.
	 */
	String Sporttype;

	public HistoryListAdapter(Context ctx, List<HistoryItemEntity> data, int rightWidth, Handler dele_message) {
		mContext = ctx;
		this.data = data;
		this.mRightWidth = rightWidth;
		this.dele_message = dele_message;
		inflater = LayoutInflater.from(ctx);
		hisDB = new History_db(mContext);
		ImperialUnit = GlobleConfig.ImperialUnit;
	}

	public void setSporttype(String sporttype) {
		Sporttype = sporttype;
	}

	@Override
	public int getCount() {
		return this.data != null ? this.data.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns null for positions at or past the end instead of throwing, which needTitle and
		// isMove rely on when they look one row ahead or behind.
		return this.data != null && position < getCount() ? this.data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		HistoryItemEntity mEntity = (HistoryItemEntity) getItem(position);
		ViewHolder holder;

		// Child views are looked up once per inflated row and cached in a ViewHolder tag that
		// recycled rows reuse.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listview_history_item, parent, false);
			holder = new ViewHolder();
			holder.distance_count = convertView.findViewById(R.id.distance_count_text);
			holder.time_count = convertView.findViewById(R.id.time_count_text);
			holder.title_linear = convertView.findViewById(R.id.title_linear);
			holder.item_left = convertView.findViewById(R.id.item_left);
			holder.item_right = convertView.findViewById(R.id.item_right);
			holder.calorie = convertView.findViewById(R.id.calorie);
			holder.datetime = convertView.findViewById(R.id.datetime);
			holder.distance = convertView.findViewById(R.id.distance);
			holder.mTitle = convertView.findViewById(R.id.title);
			holder.runtime = convertView.findViewById(R.id.runtime);
			// Records the layout's pixel size before any change, so that a recycled row shrunk for
			// a long runtime can be restored below.
			holder.runtimeTextSize = holder.runtime.getTextSize();
			holder.steps = convertView.findViewById(R.id.steps);
			holder.sportTypeImage = convertView.findViewById(R.id.sportTypeImage);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Set on every bind, not only at inflation, so a recycled row reports its current position
		// rather than the one it was first built for.
		holder.item_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Message msg = new Message();
				msg.what = HistoryListActivity.DELETE_REQUEST;
				msg.arg1 = position;
				dele_message.sendMessage(msg);
			}
		});

		// 更改单个布局内容里面组件的大小
		LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		holder.item_left.setLayoutParams(lp1);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(mRightWidth,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// The right part always gets the fixed width from the constructor, while the left part is
		// given MATCH_PARENT.
		holder.item_right.setLayoutParams(lp2);
		// Only a row that opens a section shows its title bar; other rows set it to GONE so that a
		// recycled row drops a bar left from earlier use.
		if (needTitle(position)) {
			int[] distanceSum_timeSum;
			// Totals are queried per title for the logged-in user's uid, or for "0" when nobody is
			// logged in.
			if (Utility.isLogin) {
				distanceSum_timeSum = hisDB.distanceSum_timeSum(Utility.PERSON.getUid(), mEntity.getmTitle(),
						Sporttype);
			} else {
				distanceSum_timeSum = hisDB.distanceSum_timeSum("0", mEntity.getmTitle(), Sporttype);
			}
			holder.mTitle.setText(mEntity.getmTitle());
			holder.title_linear.setVisibility(View.VISIBLE);
			if (ImperialUnit) {
				// Index 0 of the result is the summed distance, divided by 1000 for the km label:
				// 5000 gives 5.000 km, or 3.107 mi after the 0.6213712 factor.
				holder.distance_count.setText(String.format(Locale.US, "%.3f%s",
						(distanceSum_timeSum[0] * 0.6213712f / 1000), mContext.getString(R.string.mi)));
			} else {
				holder.distance_count.setText(String.format(Locale.US, "%.3f%s", (distanceSum_timeSum[0] / 1000f),
						mContext.getString(R.string.km)));
			}
			// Index 1 is the summed time, formatted by HHMMSS.secToTime.
			holder.time_count.setText(HHMMSS.secToTime(distanceSum_timeSum[1]));
		} else {
			holder.title_linear.setVisibility(View.GONE);
		}
		double distanceD = mEntity.getDistance();
		if (ImperialUnit) {
			// Same conversion for this single record, rounded to three decimals by
			// RuningUtil.floatFormat.
			holder.distance.setText(RuningUtil.floatFormat((distanceD * 0.6213712096214294) / 1000, 3));
		} else {
			holder.distance.setText(RuningUtil.floatFormat((distanceD / 1000), 3));
		}
		// Shows the datetime string from its sixth character on, dropping the first five.
		holder.datetime.setText(mEntity.getDatetime().substring(5, mEntity.getDatetime().length()));
		String runtime_str = "" + RuningUtil.secToTime(mEntity.getRuntime());
		// Runtime strings longer than seven characters get a 16 sp size. Shorter ones go back to
		// the size saved at inflation, given in COMPLEX_UNIT_PX because getTextSize returns
		// pixels.
		if (runtime_str.length() > 7) {
			holder.runtime.setTextSize(16);
		} else {
			holder.runtime.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.runtimeTextSize);
		}
		holder.runtime.setText(runtime_str);
		holder.calorie.setText("" + mEntity.getCalories());
		holder.steps.setText("" + mEntity.getSteps());
		convertView.findViewById(R.id.list_context).setVisibility(View.VISIBLE);
		return convertView;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Only a HistoryListView can move the pinned header, so other list types are ignored.
		if (view instanceof HistoryListView) {
			((HistoryListView) view).controlPinnedHeader(firstVisibleItem);
		}
	}

	@Override
	public int getPinnedHeaderState(int position) {
		// 0: hidden, 1: visible, 2: pushed up by the next section
		if (getCount() == 0 || position < 0) {
			return 0;
		}

		// 2 when the row after position starts a new section, otherwise 1.
		if (isMove(position)) {
			return 2;
		} else {
			return 1;
		}

	}

	/**
	 * Title and list size the header was last filled for; configurePinnedHeader skips the database
	 * query while both are unchanged.
	 */
	String headerValueMark;
	int datasizeMrak;

	@Override
	public void configurePinnedHeader(View header, int position, int alpha) {
		String title = ((HistoryItemEntity) getItem(position)).getmTitle();
		// Refills when the title is non-empty and differs from the cached one, or when rows were
		// added or removed, so totals refresh even while the same section stays pinned.
		if ((!TextUtils.isEmpty(title) && !title.equals(headerValueMark)) || datasizeMrak != data.size()) {
			headerValueMark = title;
			datasizeMrak = data.size();
			TextView distance_count = ((TextView) header.findViewById(R.id.header_distance_count_text));
			TextView time_count = ((TextView) header.findViewById(R.id.header_time_count_text));
			TextView lblDate = ((TextView) header.findViewById(R.id.header_datetime_text));
			lblDate.setText(title);
			int[] distanceSum_timeSum;
			if (Utility.isLogin) {
				distanceSum_timeSum = hisDB.distanceSum_timeSum(Utility.PERSON.getUid(), title, Sporttype);
			} else {
				distanceSum_timeSum = hisDB.distanceSum_timeSum("0", title, Sporttype);
			}
			if (ImperialUnit) {
				distance_count.setText(String.format(Locale.US, "%.3f%s",
						(distanceSum_timeSum[0] * 0.6213712f / 1000), mContext.getString(R.string.mi)));
			} else {
				distance_count.setText(String.format(Locale.US, "%.3f%s", (distanceSum_timeSum[0] / 1000f),
						mContext.getString(R.string.km)));
			}
			time_count.setText(HHMMSS.secToTime(distanceSum_timeSum[1]));
		}
	}

	/**
	 * Position 0 always opens a section, and any other row does when its title differs from the
	 * previous row's: titles A, A, B give true, false, true. A missing neighbour or a null title
	 * counts as no new section.
	 */
	private boolean needTitle(int position) {
		if (position == 0) {
			return true;
		}
		if (position < 0) {
			return false;
		}

		HistoryItemEntity currentEntity = (HistoryItemEntity) getItem(position);
		HistoryItemEntity previousEntity = (HistoryItemEntity) getItem(position - 1);
		if (currentEntity == null || previousEntity == null) {
			return false;
		}

		String currentTitle = currentEntity.getmTitle();
		String previousTitle = previousEntity.getmTitle();
		if (previousTitle == null || currentTitle == null) {
			return false;
		}

		return !currentTitle.equals(previousTitle);
	}

	/**
	 * Mirrors needTitle but looks at the next row: titles A, A, B give false, true, false, and the
	 * last row gives false because getItem returns null past the end.
	 */
	private boolean isMove(int position) {

		HistoryItemEntity currentEntity = (HistoryItemEntity) getItem(position);
		HistoryItemEntity nextEntity = (HistoryItemEntity) getItem(position + 1);
		if (currentEntity == null || nextEntity == null) {
			return false;
		}

		String currentTitle = currentEntity.getmTitle();
		String nextTitle = nextEntity.getmTitle();
		if (currentTitle == null || nextTitle == null) {
			return false;
		}

		return !currentTitle.equals(nextTitle);
	}

	/**
	 * Cached child views of one row, stored as the row view's tag.
	 */
	private class ViewHolder {
		TextView distance, datetime, mTitle, runtime, calorie, steps, distance_count, time_count;
		LinearLayout item_left, title_linear;
		RelativeLayout item_right;
		ImageView sportTypeImage;
		float runtimeTextSize;
	}

}
