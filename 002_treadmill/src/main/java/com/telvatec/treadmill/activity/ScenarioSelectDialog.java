/*
 * Offers three scene buttons and, depending on treadmill state, either starts a scene workout or
 * opens a video for the chosen scene. When the treadmill is STATIC it resets the treadmill
 * parameters, sets scenario mode and running style 1 to 3, and broadcasts the FLOAT_WINDOW action
 * with value 50; when it is running or paused it starts VlcVideoActivity with SCENARIO 1 to 3. In
 * any other state a click only closes the dialog.
 */
package com.telvatec.treadmill.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.controler.Treadmill;

public class ScenarioSelectDialog extends Dialog implements  View.OnClickListener{

	public ScenarioSelectDialog(Context context) {
		super(context, R.style.FolderDialog);
	}

	public ScenarioSelectDialog(Context context, int themeResId) {
		super(context,themeResId);
	}

	protected ScenarioSelectDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.dialog_scenario_select);      
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		// The system alert window type lets the dialog show without an activity window; the
		// platform requires the overlay permission for it.
		this.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	
		getWindow().setWindowAnimations(R.style.Dialog_Anim_Style);  //设置window动画 			

		initView();
		
	}
	
	private void initView()
	{
		findViewById(R.id.scenario1).setOnClickListener(this);
		findViewById(R.id.scenario2).setOnClickListener(this);
		findViewById(R.id.scenario3).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.scenario1:
		case R.id.scenario2:
		case R.id.scenario3:
			startRunScenario(view.getId());
			// Dismisses after every scene click, whether or not startRunScenario acted.
			this.dismiss();
			break;
		default:
		}
	}
	
	/**开始运行运动场景*/
	private void startRunScenario(int scenarioID)
	{
		if (Treadmill.getStatus() == Treadmill.STATIC)
		{
			Treadmill.initTreadmillParameter();
			Treadmill.setRunningMode(Treadmill.MODE_SCENARIO);
			
			// Button ids map to styles 1, 2 and 3, the same numbers the other branch sends as the
			// SCENARIO extra.
			if (scenarioID == R.id.scenario1)
				Treadmill.setRunningStyle(1);
			else if (scenarioID == R.id.scenario2)
				Treadmill.setRunningStyle(2);
			else if (scenarioID == R.id.scenario3)
				Treadmill.setRunningStyle(3);
			
			StartRun();
		}
		else if((Treadmill.isTreadmillRunning()==true)||(Treadmill.getStatus()==Treadmill.PAUSE))
		{
			Treadmill.getRunningMode();
			
			Intent intent = new Intent(getContext(),VlcVideoActivity.class);
			if (scenarioID == R.id.scenario1)
				intent.putExtra("SCENARIO",1);
			else if (scenarioID == R.id.scenario2)
				intent.putExtra("SCENARIO",2);
			else if (scenarioID == R.id.scenario3)
				intent.putExtra("SCENARIO",3);
			
			getContext().startActivity(intent);
		}
	}
	
	private void StartRun()
	{
		// Sent through LocalBroadcastManager, so only receivers registered with it in this process
		// get the action.
		Intent intent = new Intent();
		intent.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
		intent.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50);
		LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
	}
}
