/*
 * Edits and runs user-defined programs. The ten-entry list picks one row of the shared static
 * ControlerConstant.UserCustom table, and ProgramChart2 shows and edits that row's per-segment
 * speed and incline. save copies the chart back into the table and persists it through
 * CustomDataUtil. While the treadmill is STATIC, the fragment keeps Treadmill in user-custom mode
 * with the selected pattern and a target time adjustable between 300 and 3600 s. The start button
 * runs StartRun, which also broadcasts a float-window request; the start key, through a listener
 * registered with ControlerService, only saves. onCreateView loads the table before the chart is
 * filled.
 */
package com.telvatec.treadmill.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.controler.ControlerConstant;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.CustomDataUtil;
import com.telvatec.treadmill.util.FormatTime;
import com.telvatec.treadmill.util.LongTouchButton;
import com.telvatec.treadmill.view.ProgramChart2;

import java.util.ArrayList;
import java.util.Locale;

public class UserCustomFragment extends BaseFragment implements View.OnClickListener {

    TextView tv_value;

    private ProgramChart2 chart;

    private View mContentView;
    View rootview;
    
    private ListView mListView;

    ArrayList<String> list; //程序名称列表


    private static final int SCAN_COMPLETE = 10;
    private static final int START = 20;

    /**
     * Index of the selected program, 0 to 9; it is used both as the UserCustom row and as the
     * Treadmill pattern and style.
     */
    private int current = 0;

    /**
     * Target time in seconds, starting at 1800 and stepped by 60 within 300 to 3600, with
     * wraparound.
     */
    private int time;

    /**
     * Set in onCreateView and on reshow when STATIC; cleared on hide and in onDestroyView. A
     * start-key press only calls save.
     */
    private ControlerService.OnClickKeyListener startKeyListener = new ControlerService.OnClickKeyListener() {

        @Override
        public void onClick(int which) {
            save();
        }
    };

    /**
     * Only START messages trigger a save; every message is still passed on to
     * Handler.handleMessage.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == START) {
                save();
            }
            super.handleMessage(msg);
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        mContentView = inflater.inflate(R.layout.layout_user_program, container, false);
        rootview = mContentView;
        
        tv_value = mContentView.findViewById(R.id.tv_value);
        chart = mContentView.findViewById(R.id.chart);

        View btn_value_sub = mContentView.findViewById(R.id.btn_value_sub);
        View btn_value_add = mContentView.findViewById(R.id.btn_value_add);
        mContentView.findViewById(R.id.btn_start).setOnClickListener(this);

        LongTouchButton.init(btn_value_sub, 500L, 100L, valueChangeListener);
        LongTouchButton.init(btn_value_add, 500L, 100L, valueChangeListener);
        time = 1800;

        
        mListView = mContentView.findViewById(R.id.listView);  
        list = new ArrayList<String>();
        
        String title = getString(R.string.user_num);
        // Builds ten labels numbered 1 to 10 from the user_num format string; Locale.US keeps the
        // digits Western whatever the device language.
        for (int i = 1; i <= 10; i++) {
        	list.add(String.format(Locale.US, title, i));
        }
        
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),  
				R.layout.listview_user_item,  
				list );  
		mListView.setAdapter(adapter); 
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override  
			public void onItemClick(AdapterView<?> parent, View view,  
					int position, long id) {  
				// save runs before current changes, so chart edits go into the previously selected
				// program before the chart is reloaded with the new row.
				Log.d(TAG, "user click");
				save();
				current = position;
		        Treadmill.setmCurrentPattern(position);
		        Treadmill.setRunningStyle(position);
		        chart.setValues(ControlerConstant.UserCustom[position]);
			}  
		});  

		mListView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {  

			@Override  
			public void onItemSelected(AdapterView<?> parent, View view,  
					int position, long id) {  
				current = position;
				mListView.setItemChecked(current, true);
		        Treadmill.setmCurrentPattern(position);
		        Treadmill.setRunningStyle(position);
		        chart.setValues(ControlerConstant.UserCustom[position]);
			}  

			@Override  
			public void onNothingSelected(AdapterView<?> parent) {  

			}  
		});
		
		

		//make new data
        for (int i = 0; i < ControlerConstant.UserCustom.length; i++) {  
        	// Every segment is reset to speed 20 and incline 0 before CustomDataUtil.LoadCustom
        	// runs.
        	for (int j = 0; j < ControlerConstant.UserCustom[i].length; j++) {
                ControlerConstant.UserCustom[i][j][0] = 20;
                ControlerConstant.UserCustom[i][j][1] = 0;
        	}
		}
		CustomDataUtil.LoadCustom();
		//Check data
		for (int i = 0; i < ControlerConstant.UserCustom.length; i++) {
        	for (int j = 0; j < ControlerConstant.UserCustom[i].length; j++) {
        		// Any speed of 10 or less after loading is raised to 20, the same floor that save
        		// applies; for example, a stored 8 becomes 20.
        		if (ControlerConstant.UserCustom[i][j][0] <= 10 ) {
                    ControlerConstant.UserCustom[i][j][0] = 20;
        		}
        	}
		}
		
        mListView.setItemChecked(current, true);
        
        chart.setValues(ControlerConstant.UserCustom[current]);
        
        // The mode is switched only when the treadmill is idle, but the target time is set in
        // either case.
        if (Treadmill.getStatus() == Treadmill.STATIC) {
            Treadmill.setRunningMode(Treadmill.MODE_USERCUSTOM);
        }
        Treadmill.setTargetTime(time);

        ControlerService.setOnClickStartKey(startKeyListener);
        
        return mContentView;
    }

    /**
     * Does nothing unless STATIC. It applies mode, time, pattern and style, and saves edits. It
     * then sends the FLOAT_WINDOW action with value 50 through LocalBroadcastManager, which
     * reaches only receivers in this process.
     */
    public void StartRun() {
        if (Treadmill.getStatus() != Treadmill.STATIC) {
            return;
        }
        Treadmill.setRunningMode(Treadmill.MODE_USERCUSTOM);
        Treadmill.setTargetTime(time);
        Treadmill.setmCurrentPattern(current);
        Treadmill.setRunningStyle(current);
        save();
        
        Intent intent = new Intent();
		intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
		intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50);
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    /**
     * Compares each segment of the current row with the chart's arrays, which must be at least as
     * long as the row; index 0 holds speed and index 1 holds incline. SaveCustom is called only if
     * something changed. Example: with a stored 20 and a chart speed of 8, the 8 is copied and
     * then raised to 20, so the row is marked changed even though the value ends as 20.
     */
    private void save() {
        short[] sp = chart.getSpeedValues();
        short[] inc = chart.getInclineValues();
        boolean change = false;

        for (int i = 0; i < ControlerConstant.UserCustom[current].length; i++) {
            if (ControlerConstant.UserCustom[current][i][0] != sp[i]) {
                ControlerConstant.UserCustom[current][i][0] = (short) sp[i];
                change = true;
            }
            //防止存储的时候为0
            if (ControlerConstant.UserCustom[current][i][0] <= 10 ) {
                ControlerConstant.UserCustom[current][i][0] = 20;
                change = true;
            }			
            if (ControlerConstant.UserCustom[current][i][1] != inc[i]) {
                ControlerConstant.UserCustom[current][i][1] = (short) inc[i];
                change = true;
            }
        }
        Log.d(TAG, "current=" + current);
        if (change) {
            Log.d(TAG, "data changed");
            CustomDataUtil.SaveCustom();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.btn_start:
            StartRun();
            break;
        case R.id.btn_value_sub:
            valueSub();
            break;
        case R.id.btn_value_add:
            valueAdd();
            break;

        default:
            break;
        }

    }

    /**
     * 减小值
     */
    private void valueSub() {
        if (Treadmill.getStatus() != Treadmill.STATIC) {
            return;
        }
        // Above 300 s the time drops by 60; at 300 it wraps to 3600, for example 360 to 300 to
        // 3600.
        if (time > 10 * 30) {
            time -= 60;
        } else {
            time = 3600;
        }
        tv_value.setText(FormatTime.FormatSecond(time));
        Treadmill.setTargetTime(time);
    }

    /**
     * 增加值
     */
    private void valueAdd() {
        if (Treadmill.getStatus() != Treadmill.STATIC) {
            return;
        }
        // Below 3600 s the time rises by 60; at 3600 it wraps to 300. Both steppers refresh
        // tv_value and Treadmill's target, but only while STATIC.
        if (time < 3600) {
            time += 60;
        } else {
            time = 10 * 30;
        }
        tv_value.setText(FormatTime.FormatSecond(time));
        Treadmill.setTargetTime(time);
    }

    /**
     * LongTouchButton calls onExecute for the sub and add buttons; only onExecute acts,
     * dispatching by view id to the same steppers as onClick.
     */
    private LongTouchButton.OnLongTouchListener valueChangeListener = new LongTouchButton.OnLongTouchListener() {

        @Override
        public void onStart(View v) {

        }

        @Override
        public void onExecute(View v) {
            switch (v.getId()) {
            case R.id.btn_value_sub:
                valueSub();
                break;
            case R.id.btn_value_add:
                valueAdd();
                break;

            default:
                break;
            }
        }

        @Override
        public void onFinish(View v) {

        }
    };
    
    /**
     * preItem and nextItem move current by one and scroll the list to it, stopping at the first
     * and last entry rather than wrapping.
     */
    private void preItem(){
        if (current > 0) {
        	current = current - 1;
        	mListView.setSelection(current); 
        }      
    }

    private void nextItem() {
    	Log.d(TAG, "nextItem()");  
        if (current < list.size() - 1) {
        	current = current + 1;
        	mListView.setSelection(current);
        }    	
    }

	/**
	 * Needs a focused view inside rootview. Left steps the time down when tv_value has focus and
	 * returns false when the chart has focus; any other focus returns true.
	 */
	private boolean disposeLeftKey() {
        View v = rootview.findFocus();
        int id = v.getId();
        switch (id) {
        case R.id.tv_value:
            valueSub();
            break;
        case R.id.chart:
            return false;
        }
        return true;
    }

    /**
     * Mirror of disposeLeftKey: right steps the time up on tv_value, returns false for the chart
     * and true otherwise.
     */
    private boolean disposeRightKey() {
        View v = rootview.findFocus();
        int id = v.getId();
        switch (id) {
        case R.id.tv_value:
            valueAdd();
            break;
        case R.id.chart:
            return false;
        }
        return true;
    }

    /**
     * Up and down return false when the list or the chart has focus and true otherwise, without
     * changing anything.
     */
    private boolean disposeUpKey() {
        View v = rootview.findFocus();
        int id = v.getId();
        switch (id) {
        case R.id.listView:
            return false;
        case R.id.chart:
            return false;
        }
        return true;
    }

    private boolean disposeDownKey() {
        View v = rootview.findFocus();
        int id = v.getId();
        switch (id) {
        case R.id.listView:
            return false;
        case R.id.chart:
            return false;
        }
        return true;
    }



    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // save runs after super.onDestroyView but still reads the chart field; the start-key
        // listener is removed afterwards.
        save();
        ControlerService.setOnClickStartKey(null);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // On reshow while STATIC, the treadmill is re-synced from current and time and the key
        // listener is registered again; hiding always removes it.
        if (!hidden) {
        	Log.d(TAG, "status=" + Treadmill.getStatus());
            if (Treadmill.getStatus() == Treadmill.STATIC) {
                Treadmill.setRunningMode(Treadmill.MODE_USERCUSTOM);                
                Treadmill.setTargetTime(time);
                Treadmill.setmCurrentPattern(current);
                Treadmill.setRunningStyle(current);
                save();
                ControlerService.setOnClickStartKey(startKeyListener);
            }
        } else {
            ControlerService.setOnClickStartKey(null);
        }
    }
}
