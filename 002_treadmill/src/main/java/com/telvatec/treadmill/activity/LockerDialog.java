/*
 * Shows a full-screen lock dialog that closes itself when a card-read event arrives on EventBus.
 * onCreate hides the system bars, keeps the screen on, uses the system-alert window type,
 * suppresses key codes 71 and 72 and subscribes; onStop undoes the subscription and the key
 * suppression, so the two must stay paired.
 */
package com.telvatec.treadmill.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.WindowManager;
import android.view.View;

import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.Event;
import com.telvatec.treadmill.util.KeyProcess;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LockerDialog extends Dialog {

    private static final String TAG="LockerDialog";

    public LockerDialog(Context context) {
        super(context, R.style.FolderDialog_Full);
    }

    protected LockerDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public LockerDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_locker);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        setCanceledOnTouchOutside(true);
        // Called after setCanceledOnTouchOutside, this leaves neither Back nor an outside touch
        // able to cancel, so only the card event or code closes the dialog.
        setCancelable(false);
        KeyProcess.ignoreKey(71);
        KeyProcess.ignoreKey(72);
        EventBus.getDefault().register(this);
    }

    /**
     * Delivered on the main thread because dismiss must touch the window.
     */
    @Subscribe (threadMode = ThreadMode.MAIN)
    public void OnReadCardEvent(Event.ReadCardEvent event){
        dismiss();
    }

    @Override
    protected void onStop() {
        // onStop runs when the dialog is dismissed, so each show's registration and key
        // suppression are released here.
        super.onStop();
        EventBus.getDefault().unregister(this);
        KeyProcess.restoreKey(71);
        KeyProcess.restoreKey(72);
    }
}
