/*
 * Lets the user pick one of the preset programs and a target time before starting a program run.
 * Selecting a list row stores the pattern index in Treadmill, highlights the row and shows that
 * program's parameters in a chart. The add and subtract buttons step the target time and write it
 * to Treadmill in seconds. Start only broadcasts a FLOAT_WINDOW request while the treadmill is
 * STATIC, and onPause resets the running mode if no run began.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.controler.ControlerConstant;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.LongTouchButton;
import com.telvatec.treadmill.view.ProgramChart2;

public class ProgramSelectActivity extends BaseActivity {

	private ProgramChart2 mProgramChart;
	private ListView programList;

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_program_select );
		mProgramChart = findViewById( R.id.ProgramChar );
		programList = findViewById( R.id.listView );
		// Rows are recoloured from current_pos every time they are bound, so
		// notifyDataSetInvalidated is enough to move the green highlight.
		adapter = new ArrayAdapter<String>( this, R.layout.listview_highlight_item ) {

			@Override
			public View getView( int position, View convertView, ViewGroup parent ) {
				TextView tv=(TextView) super.getView( position, convertView, parent );
				if(current_pos==position){
					tv.setTextColor( Color.GREEN );
				}else {
					tv.setTextColor( Color.WHITE );
				}
				return tv;
			}
		};
		// One row per entry of PatternControlParams2, labelled from 1, so a row's position equals
		// its pattern index.
		for ( int i = 1; i <= ControlerConstant.PatternControlParams2.length; i++ ) {
			adapter.add( "P" + i );
		}
		programList.setAdapter( adapter );
		programList.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				SelectProgram( position );
			}
		} );

		// Target time in minutes: 5 to 360 in steps of 5, starting at 15.
		minValue = 5;
		maxValue = 360;
		curValue = 15;
		step = 5;

		View btn_add = findViewById( R.id.btn_add );
		View btn_sub = findViewById( R.id.btn_sub );
		tvValue = findViewById( R.id.tvValue );

		tvValue.setText( curValue + getString( R.string.minute ) );
		btn_sub.setClickable( true );
		LongTouchButton.init( btn_sub, 100, 100, valueSubListener );

		btn_add.setClickable( true );
		// Both buttons share one listener, and onExecute tells them apart by view id.
		LongTouchButton.init( btn_add, 100, 100, valueSubListener );
		// Seconds matching the 15-minute starting value, so Treadmill's target agrees with the
		// label before any button is pressed.
		int targetTime = 15*60;
		Treadmill.setTargetTime( targetTime );

		findViewById( R.id.btn_start ).setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				if ( Treadmill.getStatus() == Treadmill.STATIC ) {

					startRun();

				}
			}
		} );
		// Mode 9 is set here and again in startRun; onPause returns it to 0 if the treadmill is
		// still STATIC.
		Treadmill.setRunningMode( 9 );
		// current_pos starts at -1, so this first call is never skipped by the same-position
		// check.
		SelectProgram( 0 );
	}

	private ArrayAdapter<String> adapter;
	private int current_pos=-1;

	private void SelectProgram( int pos ) {
		// Reselecting the current row does nothing.
		if ( current_pos == pos )
			return;
		current_pos = pos;
		Treadmill.setmCurrentPattern( pos );
		adapter.notifyDataSetInvalidated();
		mProgramChart.setValues( ControlerConstant.PatternControlParams2[ pos ] );
	}

	private void startRun() {
		Treadmill.setRunningMode( 9 );
		Intent intent = new Intent();
		// Code 50 is the same value the run screen's resume button broadcasts.
		intent.setAction( "com.telvatec.treadmill.action.FLOAT_WINDOW" );
		intent.putExtra( "com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50 );
		LocalBroadcastManager.getInstance( this ).sendBroadcast( intent );

	}


	private int minValue;
	private int maxValue;
	private int curValue;
	private int step;
	private TextView tvValue;
	private LongTouchButton.OnLongTouchListener valueSubListener = new LongTouchButton.OnLongTouchListener() {

		@Override
		public void onStart( View self ) {

		}

		@Override
		public void onExecute( View self ) {
			int id = self.getId();
			if ( id == R.id.btn_add ) {
				Log.d( TAG, "Value +" );
				curValue += step;
			} else if ( id == R.id.btn_sub ) {
				Log.d( TAG, "Value -" );
				curValue -= step;
			}
			// wrap around at the limits
			if ( curValue < minValue ) {
				curValue = maxValue;
			}
			if ( curValue > maxValue ) {
				curValue = minValue;
			}
			Log.d( "ParamSetting", "curValue=" + curValue );
			// Stored in seconds, so 20 minutes becomes 1200.
			Treadmill.setTargetTime( curValue * 60 );
			// The label is refreshed through mHandler, which was created with the activity, so the
			// update runs on the main thread.
			mHandler.sendEmptyMessage( 0 );

		}

		@Override
		public void onFinish( View self ) {

		}
	};

	private final Handler mHandler = new Handler() {

		@Override
		public void handleMessage( Message msg ) {
			super.handleMessage( msg );
			tvValue.setText( curValue + getString( R.string.minute ) );

		}
	};


	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			int status = intent.getIntExtra( "status", 0 );

		}
	};

	@Override
	protected void onResume() {
		super.onResume();

		// The receiver is registered only while the screen is in front; onPause unregisters it.
		LocalBroadcastManager.getInstance( this ).registerReceiver( mBroadcastReceiver,
		                                                            new IntentFilter(
		                                                            "com.telvatec.treadmill.action.TREADMILL_STATUS" ) );


	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving without starting a run returns the running mode to 0; once the treadmill has
		// left STATIC, mode 9 is kept.
		if ( Treadmill.getStatus() == Treadmill.STATIC )
			Treadmill.setRunningMode( 0 );

		// Clears any start-key callback held by ControlerService when this screen is left.
		ControlerService.setOnClickStartKey( null );
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( mBroadcastReceiver );
	}


	@Override
	protected boolean canCreateSportData() {
		return false;
	}
}
