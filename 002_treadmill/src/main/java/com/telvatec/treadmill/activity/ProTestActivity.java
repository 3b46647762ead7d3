/*
 * Shows average pace, stride, cadence and touchdown time with their charts. The values come from
 * the stored Result while the treadmill is idle, and from the live Treadmill otherwise. onCreate
 * wires the radio buttons to the three series of one Chart, fills the views once with show(false)
 * and subscribes to EventBus. Each UpdateEvent then calls show(true) to reload live values.
 * Treadmill status broadcasts only switch whether the two charts can be moved, and onDestroy drops
 * both subscriptions.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.Event;
import com.telvatec.treadmill.bean.Result;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.view.Chart;
import com.telvatec.treadmill.view.PaceChart;

import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ProTestActivity extends BaseActivity {


	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_pro_test );
		mChart = findViewById( R.id.chart );
		mPaceChart = findViewById( R.id.paceChart );
		tv_pace = findViewById( R.id.tv_pace );
		rdb_stride = findViewById( R.id.rdb_stride );
		rdb_cadence = findViewById( R.id.rdb_cadence );
		rdb_touchdown = findViewById( R.id.rdb_touchdown );
		RadioGroup radioGroup = findViewById( R.id.radioGroup );
		// Each radio button picks one series of the shared Chart: stride is index 0, cadence 1 and
		// touchdown time 2. Any other id leaves the chart unchanged.
		radioGroup.setOnCheckedChangeListener( new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged( RadioGroup group, int checkedId ) {

				if ( checkedId == R.id.rdb_stride ) {
					mChart.showChart( 0 );
				} else if ( checkedId == R.id.rdb_cadence ) {
					mChart.showChart( 1 );
				} else if ( checkedId == R.id.rdb_touchdown ) {
					mChart.showChart( 2 );
				}
			}
		} );


		// Passing false lets show() pick the stored Result when the treadmill is neither running
		// nor paused.
		show( false );

		// Registered only after the views are assigned, because OnUpdate calls show(), which
		// writes to them.
		EventBus.getDefault().register( this );
	}

	// Shows the saved result when idle, otherwise the live treadmill data
	private void show( boolean refresh ) {
		// The stored Result is used only when all three hold: not running, not paused and not a
		// refresh, so an UpdateEvent always takes the live branch. Pace is kept in seconds and
		// shown as minutes and two-digit seconds, so 330 becomes 5'30".
		if ( !Treadmill.isTreadmillRunning() && Treadmill.getStatus() != Treadmill.PAUSE&&!refresh ) {
			tv_pace.setText( String.format( Locale.US,
			                                "%d'%02d\"\n平均配速",
			                                Result.getAvgPace() / 60, Result.getAvgPace() % 60
			) );
			rdb_stride.setText( String.format( Locale.US,
			                                   "%dcm\n平均步幅",
			                                   Result.getAvgStride()
			) );
			rdb_cadence.setText( String.format( Locale.US,
			                                    "%d\n平均步频",
			                                    Result.getAvgCadence()
			) );
			rdb_touchdown.setText( String.format( Locale.US,
			                                      "%dms\n平均触地时间",
			                                      Result.getAvgTouchdownTime()
			) );

			mPaceChart.setData( Result.getPaceData() );
			mChart.setData( Result.getStrideData(),
			                Result.getCadenceData(),
			                Result.getTouchdownTimeData()
			);
			// A finished result can be scrolled freely.
			mPaceChart.setCanMove( true );
			mChart.setCanMove( true );

		} else {
			tv_pace.setText( String.format( Locale.US,
			                                "%d'%02d\"\n平均配速",
			                                Treadmill.getAvgPace() / 60, Treadmill.getAvgPace() % 60
			) );
			rdb_stride.setText( String.format( Locale.US,
			                                   "%dcm\n平均步幅",
			                                   Treadmill.getAvgStride()
			) );
			rdb_cadence.setText( String.format( Locale.US,
			                                    "%d\n平均步频",
			                                    Treadmill.getAvgCadence()
			) );
			rdb_touchdown.setText( String.format( Locale.US,
			                                      "%dms\n平均触地时间",
			                                      Treadmill.getAvgTouchdownTime()
			) );

			mPaceChart.setData( Treadmill.getPaceData() );
			mChart.setData( Treadmill.getStrideData(),
			                Treadmill.getCadenceData(),
			                Treadmill.getTouchdownTimeData()
			);
			// Live charts can be moved only while paused; in any other status they stay fixed.
			if ( Treadmill.getStatus() == Treadmill.PAUSE ) {
				mPaceChart.setCanMove( true );
				mChart.setCanMove( true );
			} else {
				mPaceChart.setCanMove( false );
				mChart.setCanMove( false );
			}
		}
		// The receiver listens for treadmill status broadcasts on the local broadcast manager;
		// onDestroy removes it.
		IntentFilter filter = new IntentFilter();
		filter.addAction( "com.telvatec.treadmill.action.TREADMILL_STATUS" );

		LocalBroadcastManager.getInstance( this ).registerReceiver( broadcastReceiver,
		                                                            filter
		);

	}

	/**
	 * Status codes only switch whether the charts can be moved. Codes 30 and 51 fix both charts,
	 * and 50, 80, 60 and 10 free them. Any other code, including the default 0 when the extra is
	 * missing, changes nothing.
	 */
	private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive( Context context, Intent intent ) {
			if ( intent.getAction().equals( "com.telvatec.treadmill.action.TREADMILL_STATUS" ) ) {
				int status = intent.getIntExtra( "status", 0 );
				if ( status == 30 ) {
					mChart.setCanMove( false );
					mPaceChart.setCanMove( false );
				} else if ( status == 50 ) {
					mChart.setCanMove( true );
					mPaceChart.setCanMove( true );
				} else if ( status == 80 ) {
					mChart.setCanMove( true );
					mPaceChart.setCanMove( true );
				} else if ( status == 51 ) {
					mChart.setCanMove( false );
					mPaceChart.setCanMove( false );
				} else if ( status == 60 ) {
					mChart.setCanMove( true );
					mPaceChart.setCanMove( true );

				} else if ( status == 10 ) {
					mChart.setCanMove( true );
					mPaceChart.setCanMove( true );
				}

			}
		}
	};

	private Chart mChart;
	private PaceChart mPaceChart;
	private TextView tv_pace;
	private RadioButton rdb_stride, rdb_cadence, rdb_touchdown;


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Both subscriptions are dropped here, matching the registrations made in onCreate and
		// show().
		EventBus.getDefault().unregister( this );
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( broadcastReceiver );
	}

	/**
	 * EventBus delivers this on the main thread, so show() can touch views directly; the true flag
	 * forces the live Treadmill data.
	 */
	@Subscribe( threadMode = ThreadMode.MAIN )
	public void OnUpdate( Event.UpdateEvent event ) {
		Log.d( TAG, "OnUpdate()" );
		show( true );
	}

	/**
	 * Returns false for this BaseActivity hook, as the other two activities here also do.
	 */
	@Override
	public boolean canCreateSportData() {
		return false;
	}
}
