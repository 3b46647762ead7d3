/*
 * Lists the workout modes from the mode_workout array and turns the chosen position into Treadmill
 * settings, previewing it through the chart's image level. A tap and a keyboard selection both
 * update current and call setting, which acts only while the treadmill is STATIC. The select
 * button opens WorkOutSettingActivity with a Type extra derived from current. Showing the fragment
 * again reapplies the remembered choice.
 */
package com.telvatec.treadmill.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.activity.WorkOutSettingActivity;
import com.telvatec.treadmill.controler.Treadmill;

import java.util.Arrays;
import java.util.List;

public class SelectWorkoutFragment extends BaseFragment implements
		View.OnClickListener {

	private ImageView chart;

	/**
	 * Index into the mode list, kept across hide and show; 0 to 2 are countdown modes and 3 onward
	 * are program patterns.
	 */
	private int current = 0;

	private ListView mListView;
	
	List<String> list;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.layout_select_workout, container,
				false);

		chart = view.findViewById(R.id.chart);
		view.findViewById(R.id.btn_select).setOnClickListener(this);


		mListView = view.findViewById(R.id.listView);  
		list = Arrays.asList(getResources().getStringArray(R.array.mode_workout));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),  
				R.layout.listview_workout_item,  
				list );  
		mListView.setAdapter(adapter); 
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override  
			public void onItemClick(AdapterView<?> parent, View view,  
					int position, long id) {  

				current = position;
				chart.setImageLevel(current);
				setting(current);

			}  
		});  

		mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  

			@Override  
			public void onItemSelected(AdapterView<?> parent, View view,  
					int position, long id) {  
				current = position;
				mListView.setItemChecked(current, true);
				chart.setImageLevel(position);
				setting(current);
			}  

			@Override  
			public void onNothingSelected(AdapterView<?> parent) {  

			}  
		});  
		// setItemChecked only marks the row; settings are applied by a later tap, a selection or
		// onHiddenChanged.
		mListView.setItemChecked(current, true);


		return view;
	}

	/**
	 * Does nothing unless STATIC, so a running workout is not reconfigured. Positions 0 to 2 set
	 * countdown style 1 to 3 with a 1800 s time, a 2.0 distance or a 50 calorie target. Any higher
	 * position maps to program mode: for example, position 5 gives style and pattern 2 with a 1800
	 * s time.
	 */
	private void setting(int current) {
		if (Treadmill.getStatus() != Treadmill.STATIC) {
			return;
		}
		switch (current) {
		case 0: 
			Treadmill.setRunningMode(Treadmill.MODE_COUNTDOWN);
			Treadmill.setRunningStyle(1);
			Treadmill.setTargetTime(30 * 60);
			break;
		case 1:
			Treadmill.setRunningMode(Treadmill.MODE_COUNTDOWN);
			Treadmill.setRunningStyle(2);
			Treadmill.setTargetDistance(2f);
			break;
		case 2:
			Treadmill.setRunningMode(Treadmill.MODE_COUNTDOWN);
			Treadmill.setRunningStyle(3);
			Treadmill.setTargetCalories(50f);
			break;
		default:
			Treadmill.setRunningMode(Treadmill.MODE_PROGRAM);
			Treadmill.setRunningStyle(current - 3);
			Treadmill.setmCurrentPattern(current - 3);
			Treadmill.setTargetTime(30 * 60);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_select:
			if (Treadmill.getStatus() != Treadmill.STATIC) {
				return;
			}
			Intent it = new Intent(getActivity(), WorkOutSettingActivity.class);
			it.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			// Type is 1 for position 1, 2 for position 2, and 0 for everything else, including
			// every program entry.
			if (current == 1) {
				it.putExtra("Type", 1);
			} else if (current == 2) {
				it.putExtra("Type", 2);
			} else {
				it.putExtra("Type", 0);
			}
			startActivity(it);
			break;
		default:
			break;
		}
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			if (Treadmill.getStatus() == Treadmill.STATIC) {
				setting(current);
			}
		}
	}
}
