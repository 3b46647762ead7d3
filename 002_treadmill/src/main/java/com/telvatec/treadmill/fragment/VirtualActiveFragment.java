/*
 * Shows three scenery images as a carousel with a caption, and ties the selected scene to the
 * treadmill's scenario running style. onCreateView inflates the views, fills two parallel lists
 * through initData and, if the treadmill is stopped, selects scenario mode with the middle scene.
 * The previous and next buttons rotate the index only while the treadmill is stopped, redraw the
 * three images and the caption, and push the new style. Tapping the centre image sends a local
 * broadcast. onHiddenChanged re-applies the style when the fragment is shown again.
 */
package com.telvatec.treadmill.fragment;

import android.content.Intent;
import android.os.Bundle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.controler.Treadmill;

import java.util.ArrayList;

/**
 * 虚拟现实
 */
public class VirtualActiveFragment extends BaseFragment implements View.OnClickListener
{
	private View mContentView;
	private ImageView img_pre_item, img_current_item, img_next_item;
	/**
	 * Image resources and captionlist are filled in the same order, so one index selects both the
	 * picture and its caption.
	 */
	private ArrayList<Integer> list;
	private ArrayList<String> captionlist;
	/**
	 * Zero-based index of the scene in the centre; the treadmill style sent for it is always
	 * current + 1, giving 1 to 3 for the three scenes.
	 */
	private int current = 1;// 中间的View
	private TextView txt_caption;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mContentView = inflater.inflate(R.layout.layout_virtual_active, container, false);

		img_pre_item = mContentView.findViewById(R.id.img_pre_item);
		img_current_item = mContentView.findViewById(R.id.img_current_item);
		img_next_item = mContentView.findViewById(R.id.img_next_item);
		txt_caption = mContentView.findViewById(R.id.txt_caption);
		mContentView.findViewById(R.id.btn_pre_item).setOnClickListener(this);
		mContentView.findViewById(R.id.btn_next_item).setOnClickListener(this);
		img_current_item.setOnClickListener(this);

		// Must run before the caption is set below, because captionlist is created inside
		// initData.
		initData();

		// 状态10: 跑步机停止
		if (Treadmill.getStatus() == Treadmill.STATIC)
		{
			Treadmill.setRunningMode(Treadmill.MODE_SCENARIO);
			// Style 2 matches the initial current value of 1, so the treadmill starts on the scene
			// that is first shown in the middle.
			Treadmill.setRunningStyle(2);
		}

		txt_caption.setText(captionlist.get(current));

		return mContentView;
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.btn_pre_item:
            preItem();
			break;
		case R.id.btn_next_item:
            nextItem();
			break;
		case R.id.img_current_item:
            StartRun();
			break;
		}
	}

	private void initData()
	{
		list = new ArrayList<Integer>();
		captionlist = new ArrayList<String>();
		list.clear();
		captionlist.clear();
		/**
		 * 向list中添加资源
		 */
		list.add(R.drawable.scene1);
		captionlist.add(getString(R.string.Buckskin_Gulch));
		list.add(R.drawable.scene2);
		captionlist.add(getString(R.string.Timmelsjoch));
		list.add(R.drawable.scene3_1);
		captionlist.add(getString(R.string.Piazza_San_Marco));

	}

	private void preItem()
	{
		if(Treadmill.getStatus() != Treadmill.STATIC)
		{
			return ;
		}
		// Adding the list size before the modulo keeps the result non-negative: from 0 with three
		// scenes, (-1 + 3) % 3 = 2, so the carousel wraps to the last scene.
		current = (--current + list.size()) % list.size();
		// The neighbours wrap too: at index 0 the left image shows the last scene, and at the last
		// index the right image shows the first.
		if (current - 1 >= 0)
		{
			img_pre_item.setImageResource(list.get(current - 1));
		} else
		{
			img_pre_item.setImageResource(list.get(list.size() - 1));
		}
		img_current_item.setImageResource(list.get(current));
		txt_caption.setText(captionlist.get(current));
		if (current + 1 <= list.size() - 1)
		{
			img_next_item.setImageResource(list.get(current + 1));
		} else
		{
			img_next_item.setImageResource(list.get(0));
		}

		Treadmill.setRunningMode(Treadmill.MODE_SCENARIO);
		Treadmill.setRunningStyle(current + 1);
	}

	private void nextItem()
	{
		if(Treadmill.getStatus() != Treadmill.STATIC)
		{
			return ;
		}
		// Wraps forward: from 2 with three scenes, 3 % 3 = 0.
		current = ++current % list.size();
		if (current - 1 >= 0)
		{
			img_pre_item.setImageResource(list.get(current - 1));
		} else
		{
			img_pre_item.setImageResource(list.get(list.size() - 1));
		}
		img_current_item.setImageResource(list.get(current));
		txt_caption.setText(captionlist.get(current));
		if (current + 1 <= list.size() - 1)
		{
			img_next_item.setImageResource(list.get(current + 1));
		} else
		{
			img_next_item.setImageResource(list.get(0));
		}
		Treadmill.setRunningMode(Treadmill.MODE_SCENARIO);
		Treadmill.setRunningStyle(current + 1);
	}

	public void StartRun()
	{
		// Starting is ignored unless the treadmill is stopped; otherwise the mode and style are
		// set again before the broadcast so they match the shown scene.
		if (Treadmill.getStatus() != Treadmill.STATIC)
		{
			return;
		}

		Treadmill.setRunningMode(Treadmill.MODE_SCENARIO);
		Treadmill.setRunningStyle(current + 1);

		Intent localBroadcastIntent = new Intent();
		localBroadcastIntent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
		// The receiver is registered elsewhere with the same action string and reads this integer
		// extra of 50.
		localBroadcastIntent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value",
				50);
		LocalBroadcastManager.getInstance(getActivity())
				.sendBroadcast(localBroadcastIntent);
	}

	@Override
	public void onHiddenChanged(boolean hidden)
	{
		super.onHiddenChanged(hidden);
		Log.d(TAG, "onHiddenChanged() hidden=" + hidden);
		if (!hidden)
		{
			// Only while stopped, so showing the fragment never changes the style of a run in
			// progress.
			if (Treadmill.getStatus() == Treadmill.STATIC)
			{
				Treadmill.setRunningMode(Treadmill.MODE_SCENARIO);
				Treadmill.setRunningStyle(current + 1);
			}
		}
	}
}
