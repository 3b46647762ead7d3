/*
 * Runs the program-mode workout screen. A ring and a percentage track elapsed time against the
 * Treadmill target, and a program chart draws the speed and incline buffers with the current
 * stage. While the treadmill runs, a Handler message repeats every second, redrawing these views
 * and toggling a flash flag for the chart. Status broadcasts start or stop that tick and slide a
 * pause dialog in or out. The dialog's buttons, like a tap on the screen, send FLOAT_WINDOW
 * broadcasts with a value code instead of driving the treadmill directly. The tick and the
 * receiver exist only between onResume and onPause.
 */
package com.telvatec.treadmill.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.FLoatWindow.SportDataFloatView;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.view.CircleBar;
import com.telvatec.treadmill.view.ProgramChart;
import com.telvatec.treadmill.view.Ring;

import java.util.Locale;

public class ProgramActivity extends BaseActivity {

	View dlg_pause;
	TextView tvTitle, tvTarget, tvCompleteValue;
	private Ring ring;
	private CircleBar circleBar;

	View btn_start, btn_stop;


	/**
	 * Toggled on each tick and passed to the chart, so the chart gets alternating true and false
	 * once per second.
	 */
	private boolean flash = false;

	private final int REFRESH_CLOCK = 10;
	/**
	 * Records whether the pause dialog is showing, so ShowPauseDialog can skip repeated requests.
	 */
	private boolean bShow;
	/**
	 * Each REFRESH_CLOCK message redraws from Treadmill.getTime() and posts the next one a second
	 * later. The loop keeps going until its pending messages are removed.
	 */
	private final Handler mHandle = new Handler() {
		@Override
		public void handleMessage( Message msg ) {
			super.handleMessage( msg );
			if ( msg.what == REFRESH_CLOCK ) {
				flash = !flash;
				ring.update( Treadmill.getTime() );
				update( Treadmill.getTime() );
				mProgramChart.upDataProgramChart( Treadmill.getProgramSpeedBuffer(),
				                                  Treadmill.getProgramInclineBuffer(),
				                                  Treadmill.getmCurrentPatternStage(),
				                                  flash
				);
				mHandle.sendEmptyMessageDelayed( REFRESH_CLOCK, 1000 );
			}
		}
	};

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		setContentView( R.layout.activity_program_run );
		ring = findViewById( R.id.ring );
		ring.setTarget( Treadmill.getTargetTime() );

		TextView tvItem = findViewById( R.id.tvItem );
		dlg_pause = findViewById( R.id.dialog_pause );


		btn_start = dlg_pause.findViewById( R.id.btn_start );
		btn_stop = dlg_pause.findViewById( R.id.btn_stop );

		tvTarget = findViewById( R.id.tv_target );
		tvCompleteValue = findViewById( R.id.tv_complete_value );
		// Target time is in seconds; integer division turns 1800 into 30 for the string resource.
		tvTarget.setText( getString( R.string.target_total_time,
		                             Treadmill.getTargetTime() / 60
		) );

		mProgramChart = findViewById( R.id.ProgramChar );
		View view = findViewById( R.id.activityProgram );
		// A tap anywhere on the root view broadcasts FLOAT_WINDOW code 20; this screen does not
		// act on that code itself.
		view.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				Intent intent = new Intent();
				intent.setAction( "com.telvatec.treadmill.action.FLOAT_WINDOW" );
				intent.putExtra( "com.telvatec.treadmill.action.FLOAT_WINDOW.value", 20 );
				LocalBroadcastManager.getInstance( ProgramActivity.this ).sendBroadcast( intent );
			}
		} );
		SportDataFloatView floatView = findViewById( R.id.SportDataFloatView );
		// The float view's own pause dialog is turned off because this screen shows dlg_pause
		// instead.
		floatView.setShowPauseDialog( false );
		btn_start.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// The dialog is hidden first and then code 50 is broadcast; the stop button does
				// the same with code 88.
				ShowPauseDialog( false );
				Intent intent = new Intent();
				intent.setAction( "com.telvatec.treadmill.action.FLOAT_WINDOW" );
				intent.putExtra( "com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50 );
				LocalBroadcastManager.getInstance( ProgramActivity.this ).sendBroadcast( intent );

			}
		} );

		btn_stop.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				ShowPauseDialog( false );
				Intent intent = new Intent();
				intent.setAction( "com.telvatec.treadmill.action.FLOAT_WINDOW" );
				intent.putExtra( "com.telvatec.treadmill.action.FLOAT_WINDOW.value", 88 );
				LocalBroadcastManager.getInstance( ProgramActivity.this ).sendBroadcast( intent );
			}
		} );
	}

	/**
	 * Status 50 stops the tick and slides the dialog in, 51 and 80 slide it out, and 30 restarts
	 * the tick at once. Other codes, and 0 for a missing extra, are ignored.
	 */
	private final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive( Context context, Intent intent ) {
			int status = intent.getIntExtra( "status", 0 );
			if ( status == 50 ) {
				mHandle.removeMessages( REFRESH_CLOCK );
				ShowPauseDialog( true );

			} else if ( status == 51 ||
					status == 80 ) {
				ShowPauseDialog( false );
			} else if ( status == 30 ) {
				mHandle.sendEmptyMessage( REFRESH_CLOCK );
			}

		}
	};

	@Override
	protected void onResume() {
		super.onResume();
		ring.setTarget( Treadmill.getTargetTime() );
		ring.update( Treadmill.getTime() );
		update( Treadmill.getTime() );
		// Forced to true so the first redraw after resuming uses a known flash state.
		flash = true;
		mProgramChart.upDataProgramChart( Treadmill.getProgramSpeedBuffer(),
		                                  Treadmill.getProgramInclineBuffer(),
		                                  Treadmill.getmCurrentPatternStage(),
		                                  flash
		);
		// The tick restarts here only if the treadmill is already running; otherwise a later
		// status 30 broadcast starts it.
		if ( Treadmill.isTreadmillRunning() ) {
			mHandle.sendEmptyMessageDelayed( REFRESH_CLOCK, 1000 );
		}

		// Visibility is set directly, without animation, and bShow is synced so that later
		// broadcasts animate only real changes.
		if ( Treadmill.getStatus() == Treadmill.PAUSE ) {
			dlg_pause.setVisibility( View.VISIBLE );
			bShow = true;
		} else {
			dlg_pause.setVisibility( View.GONE );
			bShow = false;
		}

		LocalBroadcastManager.getInstance( this ).registerReceiver( mBroadcastReceiver,
		                                                            new IntentFilter(
		                                                            "com.telvatec.treadmill.action.TREADMILL_STATUS" ) );

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Passing null removes every pending tick, so nothing is redrawn while the screen is
		// hidden.
		mHandle.removeCallbacksAndMessages( null );
		LocalBroadcastManager.getInstance( this ).unregisterReceiver( mBroadcastReceiver );
	}


	private void ShowPauseDialog( final boolean show ) {
		final Animation animation;
		// Returning early stops the same animation from replaying when a status repeats.
		if ( bShow == show ) {
			return;
		}
		bShow = show;


		if ( show )
			animation = AnimationUtils.loadAnimation( this, R.anim.left_in );
		else
			animation = AnimationUtils.loadAnimation( this, R.anim.right_out );

		animation.setAnimationListener( new Animation.AnimationListener() {
			@Override
			public void onAnimationStart( Animation animation ) {
			}

			@Override
			public void onAnimationEnd( Animation animation ) {
				// Hiding takes effect only once the slide-out ends, so the dialog stays visible
				// while it animates.
				dlg_pause.setVisibility( show ? View.VISIBLE : View.GONE );
			}

			@Override
			public void onAnimationRepeat( Animation animation ) {
			}
		} );
		dlg_pause.startAnimation( animation );
		// Showing must take effect at once, or the slide-in would run on a view that is gone.
		if ( show ) {
			dlg_pause.setVisibility( View.VISIBLE );
		}
	}

	private void update( int number ) {

		// Elapsed seconds as a percentage of the target, capped at 100: 450 of 900 gives 50.0%,
		// and 1200 of 900 gives 100.0%. Because the division is in floats, a zero target gives
		// infinity, which the cap turns into 100, instead of an exception.
		float v = number * 100f / Treadmill.getTargetTime();
		if ( v > 100 ) {
			v = 100;
		}
		tvCompleteValue.setText( String.format( Locale.US, "%.1f%%", v ) );
	}

	private ProgramChart mProgramChart;

	private static final String TAG = "ProgramActivity";

	@Override
	protected boolean canCreateSportData() {
		return false;
	}

}
