/*
 * Home screen of the treadmill console. A row of focusable tab buttons swaps eight retained
 * fragments inside R.id.content, and focus alone, not a click, picks which fragment is shown.
 * onCreate fills static globals in Utility, AppConfig and GlobalConfig and starts ControlerService
 * and ScreenDetect. On the first launch in the process it also applies the screen-off timeout and
 * checks the maintenance distance. While the treadmill is not STATIC, the workout tabs send the
 * user back to the running screens or raise a stop-exercise dialog instead of switching content,
 * and one shared mInfoDialog is closed or the visible workout fragment refreshed when status
 * broadcasts or EventBus events arrive.
 */
package com.telvatec.treadmill.activity;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.R;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.Event;
import com.telvatec.treadmill.bean.GlobalConfig;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.ScreenDetect;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.fragment.AppsFragment;
import com.telvatec.treadmill.fragment.HRCFragment;
import com.telvatec.treadmill.fragment.MediaMovieFragment;
import com.telvatec.treadmill.fragment.MediaMusicFragment;
import com.telvatec.treadmill.fragment.SelectWorkoutFragment;
import com.telvatec.treadmill.fragment.SettingsFragment;
import com.telvatec.treadmill.fragment.UserCustomFragment;
import com.telvatec.treadmill.fragment.VirtualActiveFragment;
import com.telvatec.treadmill.util.SuUtil;
import com.telvatec.treadmill.util.UpdateManager;
import com.telvatec.treadmill.util.Utility;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as receiver for a system broadcast registration and an EventBus subscription, both made in
 * onCreate and both undone in onDestroy.
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    private static final int MSG_CLEAN = 10;
    /**
     * Static, so it outlives activity recreation; the first onCreate in the process clears it, and
     * later onCreate calls skip the sleep-timeout and maintenance checks until the process
     * restarts.
     */
    private static boolean FirstTime = true;

    /**
     * Fragment currently visible in R.id.content; each show method hides it before showing its own
     * target, so it has to keep pointing at the visible one.
     */
    private Fragment mFragment;
    private Fragment mAppsFragment;
    private Fragment mHRCFragment;
    private Fragment mSettingsFragment;
    private Fragment mUserCustomFragment;
    private Fragment mVirtualActiveFragment;
    private Fragment mMediaMovieFragment;
    private Fragment mMediaMusicFragment;
    /**
     * Copied from mFragment at the start of each show method, so it holds the fragment shown
     * before the latest switch.
     */
    private Fragment mLastFragment;
    private Fragment mSelectWorkoutFragment;
    /**
     * Last dialog built by showExitDlg or showMaintenanceDlg; showMaintenanceDlg checks it so a
     * second dialog is not stacked, and the status receiver dismisses it.
     */
    private InfoDialog mInfoDialog;

    /**
     * Counts taps on the empty area toward the eight-tap gesture set up in onCreate.
     */
    private int mClickTimes = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Log.d(TAG, "231111  08:35:26");

        // Kept in static fields so other classes can read the files directory and display metrics
        // without a Context.
        Utility.FilesDir = this.getFilesDir().getPath();
        //设置当前语言环境
        String lang = getResources().getConfiguration().locale.toString();
        // Maps the locale string to a language index: only "zh_CN" is matched exactly, the rest by
        // substring in this order, so "de_DE" gives 3 while "zh_TW" matches nothing and falls
        // through to 1.
        if (lang.equals("zh_CN")) AppConfig.LangID = 0;
        else if (lang.contains("ja")) AppConfig.LangID = 2;
        else if (lang.contains("de")) AppConfig.LangID = 3;
        else if (lang.contains("fr")) AppConfig.LangID = 4;
        else if (lang.contains("es")) AppConfig.LangID = 5;
        else if (lang.contains("pt")) AppConfig.LangID = 6;
        else if (lang.contains("ru")) AppConfig.LangID = 7;
        else if (lang.contains("ko")) AppConfig.LangID = 8;
        else if (lang.contains("ar")) AppConfig.LangID = 9;
        else
            AppConfig.LangID = 1;
        //串口数据日志开关
        GlobalConfig.ShowSerialLog = UpdateManager.getString("persist.show_serial_log").equals("1");
        // getRealMetrics reports the full physical display including system decoration areas, so
        // Utility.dm holds the whole screen size.
        Utility.dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(Utility.dm);
        // Each tab is made clickable and given the shared focus listener; the listener, not a
        // click handler, is what switches the content.
        findViewById(R.id.btn_virtual_active).setClickable(true);
        findViewById(R.id.btn_apps).setClickable(true);
        findViewById(R.id.btn_music).setClickable(true);
        findViewById(R.id.btn_movie).setClickable(true);
        findViewById(R.id.btn_hrc).setClickable(true);
        findViewById(R.id.btn_work_out).setClickable(true);
        findViewById(R.id.btn_user).setClickable(true);
        findViewById(R.id.btn_settings).setClickable(true);
        findViewById(R.id.btn_virtual_active).setOnFocusChangeListener(focusChangeListener);
        findViewById(R.id.btn_apps).setOnFocusChangeListener(focusChangeListener);
        findViewById(R.id.btn_music).setOnFocusChangeListener(focusChangeListener);
        findViewById(R.id.btn_movie).setOnFocusChangeListener(focusChangeListener);
        findViewById(R.id.btn_hrc).setOnFocusChangeListener(focusChangeListener);
        findViewById(R.id.btn_work_out).setOnFocusChangeListener(focusChangeListener);
        findViewById(R.id.btn_user).setOnFocusChangeListener(focusChangeListener);
        findViewById(R.id.btn_settings).setOnFocusChangeListener(focusChangeListener);

        //连续点击8次进入配置界面(仅待机时)
        findViewById(R.id.empty).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The pre-increment counts this tap. Taps 1 to 7 return early; tap 8 resets the
                // count and opens AppConfActivity only if the treadmill is STATIC, otherwise the
                // eight taps are used up with no effect.
                if (++mClickTimes < 8)
                    return;
                mClickTimes = 0;
                if (Treadmill.getStatus() == Treadmill.STATIC) {
                    Intent intent = new Intent(MainActivity.this, AppConfActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            }
        });

        // Sets mFragment and all eight fragment fields; reInit, called from onResume, dereferences
        // four of them, so this has to run in onCreate.
        initFragment(savedInstanceState);
        // Both services are started on every onCreate; startService on a service that is already
        // running delivers another start command rather than a second instance.
        Intent intent_ = new Intent(this, ControlerService.class);
        intent_.setAction("null");//传入一个非空字符串
        startService(intent_);
        //启动屏幕检测服务
        startService(new Intent(this, ScreenDetect.class));
        //注册跑步机状态广播接收
        IntentFilter intentFilter = new IntentFilter();
        // Registered with the system context, not LocalBroadcastManager, and paired with
        // unregisterReceiver in onDestroy.
        intentFilter.addAction("com.telvatec.treadmill.action.TREADMILL_STATUS");
        registerReceiver(broadcastReceiver, intentFilter);

        //仅在首次进入首页的时候有效
        if (FirstTime) {
            FirstTime = false;
            //计算用户设定的休眠时间.若超过100则认为单位为秒.
            int sleep_time = AppConfig.Sleep * 60000;
            // Values above 100 are read as seconds, others as minutes: Sleep 5 gives 300000 ms,
            // Sleep 120 gives 120000 ms.
            if (AppConfig.Sleep > 100) {
                sleep_time = AppConfig.Sleep * 1000;
            }

            // ShowSleepTip overrides the user value with 0, which the block below turns into the
            // no-sleep value.
            if (AppConfig.ShowSleepTip) {
                sleep_time = 0;//不休眠
            }
            // Stays 0 if the setting is missing, in which case any non-zero sleep_time counts as a
            // change and is written.
            int old_off_time = 0;
            try {
                old_off_time = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            // Zero means no sleep: above API 19 it becomes Integer.MAX_VALUE milliseconds,
            // otherwise -1.
            if (sleep_time == 0) {
                if (Build.VERSION.SDK_INT > 19)
                    sleep_time = Integer.MAX_VALUE;//不休眠 休眠时间最大值
                else
                    sleep_time = -1;//不休眠
            }
            Log.d(TAG, "SLEEP time " + old_off_time + " " + sleep_time);
            // The root shell command runs only when the value differs, so a normal start leaves
            // the system setting untouched.
            if (old_off_time != sleep_time)//与上次不一致才需要修改休眠时间
                SuUtil.exec("settings put system screen_off_timeout " + sleep_time);

            //刷新保养计时
            SharedPreferences mSharedPreferences = getSharedPreferences("statistics", 0);
            // If the maintenance distance is above the running total it is clamped down and
            // written back with commit, which writes synchronously before the threshold check
            // below reads it.
            long TotalDistance = mSharedPreferences.getLong("TotalDistance", 0);
            long SumDistance = mSharedPreferences.getLong("SumDistance", 0);
            //保养里程不应超过累计总里程
            if (TotalDistance > SumDistance) {
                TotalDistance = SumDistance;
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putLong("TotalDistance", TotalDistance);
                editor.commit();
            }
            //读取累计上油里程
            GlobalConfig.SumOilDistance = mSharedPreferences.getFloat("SumOilDistance", 0f);

            // In imperial mode the distance is scaled by 0.6213712 and truncated to long for the
            // comparison only; the stored value is not changed.
            TotalDistance = GlobalConfig.ImperialUnit ? (long) (TotalDistance * 0.6213712f) : TotalDistance;
            // sleep_time is reused here as the maintenance threshold, MaintenancePeriod times
            // 1000, and a period of 0 disables the dialog. Example: period 500 gives 500000, so a
            // TotalDistance of 500000 or more shows it.
            sleep_time = AppConfig.MaintenancePeriod * 1000;

            if (sleep_time != 0 && TotalDistance >= sleep_time)
                showMaintenanceDlg();
        }

        // Registered last, so oneTreadmillStatusEvent can only be delivered after the fragments
        // exist.
        EventBus.getDefault().register(this);
    }

    /**
     * Shared by all eight tab buttons; the cast requires each button's parent to be a
     * LinearLayout.
     */
    private final View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) v.getLayoutParams();
            // The tab gaining focus is widened to lable_checked_width and the one losing it
            // returns to WRAP_CONTENT, so the focused tab stands out.
            if (hasFocus) {
                lp.width = getResources().getDimensionPixelSize(R.dimen.lable_checked_width);
            } else {
                lp.width = LinearLayout.LayoutParams.WRAP_CONTENT;
            }
            v.setLayoutParams(lp);

            // Content switches only on focus gain; losing focus changes just the width.
            if (hasFocus) {
                switch (v.getId()) {
                    case R.id.btn_virtual_active: {
                        showVirtualActiveFragment();
                        break;
                    }
                    case R.id.btn_apps: {
                        showAppsFragment();
                        break;
                    }
                    case R.id.btn_music: {
                        showMediaMusicFragment();
                        break;
                    }
                    case R.id.btn_movie: {
                        showMediaMovieFragment();
                        break;
                    }
                    case R.id.btn_hrc: {
                        showHRCFragment();
                        break;
                    }
                    case R.id.btn_work_out: {
                        showSelectWorkoutFragment();
                        break;
                    }
                    case R.id.btn_user: {
                        showUserCustomFragment();
                        break;
                    }
                    case R.id.btn_settings: {
                        showSettingFragment();
                        break;
                    }
                }
            }
        }
    };

    /**
     * Builds a non-cancelable stop-exercise dialog and stores it in mInfoDialog so a status 60
     * broadcast can close it; confirm calls StopRun(true).
     */
    private void showExitDlg() {
        InfoDialog dialog = mInfoDialog = new InfoDialog(this);
        dialog.setTitle(R.string.notice);
        dialog.setCancelable(false);
        dialog.setMessage(R.string.stop_exercise);
        dialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                StopRun(true);
            }

        });
        dialog.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        dialog.show();
    }

    //接收器
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // registerReceiver without a Handler delivers on the main thread, so touching mInfoDialog
        // here happens on the UI thread.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.telvatec.treadmill.action.LOGIN") || action.equals("com.telvatec.treadmill.action.LOGOUT")) {
            } else if (action.equals("com.telvatec.treadmill.action.TREADMILL_STATUS")) {
                int status = intent.getIntExtra("status", 0);
                //状态60时关闭提示框
                if (status == 60) {
                    // Only status 60 is acted on; the null and isShowing checks let the broadcast
                    // arrive when no dialog exists or it was already closed.
                    if (mInfoDialog != null && mInfoDialog.isShowing())
                        mInfoDialog.dismiss();
                }
            }
        }
    };

    /**
     * Reopens the running screen that matches the current mode: scenario mode uses
     * VlcVideoActivity, any other mode RunningActivity.
     */
    private void GoBackRunning() {
        if (Treadmill.getRunningMode() == Treadmill.MODE_SCENARIO)
            startActivity(new Intent(this, VlcVideoActivity.class));
        else
            startActivity(new Intent(this, RunningActivity.class));
    }

    /**
     * Skipped when the treadmill reports ERROR or a dialog held in mInfoDialog is still showing,
     * so it does not replace the stop-exercise dialog.
     */
    private void showMaintenanceDlg() {
        if (Treadmill.getStatus() == Treadmill.ERROR)
            return;
        if (mInfoDialog != null && mInfoDialog.isShowing())
            return;
        InfoDialog dialog = mInfoDialog = new InfoDialog(this);
        dialog.setTitle(R.string.notice_maintenance);
        dialog.setCancelable(true);
        dialog.setMessage(getString(R.string.tip_maintenance, AppConfig.MaintenancePeriod));
        // Confirm resets the stored TotalDistance to 0, the value the first-launch check compares
        // against the period; cancelling leaves it, so the dialog comes back on the next process
        // start.
        dialog.setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //修改里程以清除保养状态
                SharedPreferences sharedPreferences = getSharedPreferences("statistics", 0);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putLong("TotalDistance", 0);
                editor.commit();
            }
        });
        // A null listener simply dismisses the dialog.
        dialog.setPositiveButton(R.string.cancel, null);
        dialog.show();
    }

    /**
     * Routes a click on btn_apps to stopMusic; other ids fall through with no action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_apps:
                stopMusic();
                break;
        }
    }

    /**
     * Stops the local music that ControlerService plays.
     */
    public void stopMusic() {
        // Sent as a start command with action LocalMusic and music_command 50, so it reaches
        // ControlerService whether or not the service is already running.
        Intent intent = new Intent(this, ControlerService.class);
        intent.setAction("com.telvatec.treadmill.action.LocalMusic");
        intent.putExtra("music_command", 50);
        startService(intent);
    }

    /**
     * A local broadcast only reaches receivers registered with LocalBroadcastManager in this
     * process; it carries value 50.
     */
    public void StartRun() {
        Intent intent_ = new Intent();
        intent_.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        intent_.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", 50);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_);
    }

    /**
     * Same broadcast as StartRun; the flag selects value 89 when true and 88 when false, and the
     * exit dialog's confirm passes true.
     */
    public void StopRun(boolean mIsSetQuit) {
        Intent intent_ = new Intent();
        intent_.setAction("com.telvatec.treadmill.action.FLOAT_WINDOW");
        intent_.putExtra("com.telvatec.treadmill.action.FLOAT_WINDOW.value", mIsSetQuit ? 89 : 88);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent_);
    }

    /**
     * Returns false when the package has no launch intent, for example when it is not installed;
     * otherwise starts it and returns true.
     */
    private boolean toOtherApp(String strPkgName) {
        Intent intent = getPackageManager().getLaunchIntentForPackage(strPkgName);
        if (intent != null) {
            startActivity(intent);
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both float windows are removed on every resume, so none stays over the home screen.
        FloatWindowManager.removeTouchFloatView(getApplicationContext());//强制退出浮窗
        FloatWindowManager.removeSportDataWindow(getApplicationContext());//退出运动数据浮窗
        //运动中若焦点在运动相关项上,手动焦点到APPS
        if (Treadmill.isTreadmillRunning()) {
            try {
                int focusid = this.getCurrentFocus().getId();
                switch (focusid) {
                    case R.id.btn_virtual_active:
                    case R.id.btn_work_out:
                    case R.id.btn_user:
                    case R.id.btn_hrc:
                        findViewById(R.id.btn_apps).requestFocus();
                        break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs after the focus change above, so it sees whichever fragment that change left
        // visible.
        reInit();
    }

    /**
     * Checks the four workout fragments in order and calls onHiddenChanged(false) on the first
     * visible one so it refreshes as if just shown. With none of them visible and the treadmill
     * STATIC, the mode is reset to MODE_MANUAL.
     */
    private void reInit() {
        if (mVirtualActiveFragment.isVisible()) {
            mVirtualActiveFragment.onHiddenChanged(false);
        } else if (mHRCFragment.isVisible()) {
            mHRCFragment.onHiddenChanged(false);
        } else if (mSelectWorkoutFragment.isVisible()) {
            mSelectWorkoutFragment.onHiddenChanged(false);
        } else if (mUserCustomFragment.isVisible()) {
            mUserCustomFragment.onHiddenChanged(false);
        } else if (Treadmill.getStatus() == Treadmill.STATIC) {
            Treadmill.setRunningMode(Treadmill.MODE_MANUAL);
        }
    }

    /**
     * Picks the pinyin IME id by API level, then uses root shell commands to enable and select
     * pinyin and disable Latin for LangID 0, or the reverse for any other language; output and
     * errors are discarded.
     */
    private void switchInputmethod() {
        String newIME = "com.android.inputmethod.pinyin/.PinyinIME";
        if (Build.VERSION.SDK_INT > 19)
            newIME = "com.google.android.inputmethod.pinyin/.PinyinIME";
        if (AppConfig.LangID == 0) {
            //仅中文使用拼音输入法
            SuUtil.exec("ime enable " + newIME + " >/dev/null 2>&1");
            SuUtil.exec("ime set " + newIME + " >/dev/null 2>&1");
            SuUtil.exec("ime disable com.android.inputmethod.latin/.LatinIME >/dev/null 2>&1");
        } else {
            //非中文使用字母输入法
            SuUtil.exec("ime enable com.android.inputmethod.latin/.LatinIME >/dev/null 2>&1");
            SuUtil.exec("ime set com.android.inputmethod.latin/.LatinIME >/dev/null 2>&1");
            SuUtil.exec("ime disable " + newIME + " >/dev/null 2>&1");
        }
    }

    /**
     * Not calling super swallows the Back key, so Back does not finish this home screen.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the two registrations made in onCreate.
        unregisterReceiver(broadcastReceiver);
        EventBus.getDefault().unregister(this);
    }

    /**
     * Looks each fragment up by its class-name tag first, so retained instances are reused instead
     * of duplicated; a fragment is added to R.id.content only when it is not already added.
     */
    private void initFragment(Bundle savedInstanceState) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        mAppsFragment = fragmentManager.findFragmentByTag(AppsFragment.class.getName());
        mAppsFragment = mAppsFragment != null ? mAppsFragment : new AppsFragment();
        mHRCFragment = fragmentManager.findFragmentByTag(HRCFragment.class.getName());
        mHRCFragment = mHRCFragment != null ? mHRCFragment : new HRCFragment();
        mSettingsFragment = fragmentManager.findFragmentByTag(SettingsFragment.class.getName());
        mSettingsFragment = mSettingsFragment != null ? mSettingsFragment : new SettingsFragment();
        mUserCustomFragment = fragmentManager.findFragmentByTag(UserCustomFragment.class.getName());
        mUserCustomFragment = mUserCustomFragment != null ? mUserCustomFragment : new UserCustomFragment();
        mVirtualActiveFragment = fragmentManager.findFragmentByTag(VirtualActiveFragment.class.getName());
        mVirtualActiveFragment = mVirtualActiveFragment != null ? mVirtualActiveFragment : new VirtualActiveFragment();
        mMediaMovieFragment = fragmentManager.findFragmentByTag(MediaMovieFragment.class.getName());
        mMediaMovieFragment = mMediaMovieFragment != null ? mMediaMovieFragment : new MediaMovieFragment();
        mMediaMusicFragment = fragmentManager.findFragmentByTag(MediaMusicFragment.class.getName());
        mMediaMusicFragment = mMediaMusicFragment != null ? mMediaMusicFragment : new MediaMusicFragment();
        mSelectWorkoutFragment = fragmentManager.findFragmentByTag(SelectWorkoutFragment.class.getName());
        mSelectWorkoutFragment = mSelectWorkoutFragment != null ? mSelectWorkoutFragment : new SelectWorkoutFragment();
        // Retained instances survive activity recreation, which is why the tag lookups above can
        // find them.
        mAppsFragment.setRetainInstance(true);
        mHRCFragment.setRetainInstance(true);
        mSettingsFragment.setRetainInstance(true);
        mUserCustomFragment.setRetainInstance(true);
        mVirtualActiveFragment.setRetainInstance(true);
        mMediaMovieFragment.setRetainInstance(true);
        mMediaMusicFragment.setRetainInstance(true);
        mSelectWorkoutFragment.setRetainInstance(true);
        if (!mVirtualActiveFragment.isAdded()) {
            transaction.add(R.id.content, mVirtualActiveFragment, VirtualActiveFragment.class.getName());
        }
        if (!mUserCustomFragment.isAdded()) {
            transaction.add(R.id.content, mUserCustomFragment, UserCustomFragment.class.getName());
        }
        if (!mSettingsFragment.isAdded()) {
            transaction.add(R.id.content, mSettingsFragment, SettingsFragment.class.getName());
        }
        if (!mHRCFragment.isAdded()) {
            transaction.add(R.id.content, mHRCFragment, HRCFragment.class.getName());
        }
        if (!mAppsFragment.isAdded()) {
            transaction.add(R.id.content, mAppsFragment, AppsFragment.class.getName());
        }
        if (!mMediaMovieFragment.isAdded()) {
            transaction.add(R.id.content, mMediaMovieFragment, MediaMovieFragment.class.getName());
        }
        if (!mMediaMusicFragment.isAdded()) {
            transaction.add(R.id.content, mMediaMusicFragment, MediaMusicFragment.class.getName());
        }
        if (!mSelectWorkoutFragment.isAdded()) {
            transaction.add(R.id.content, mSelectWorkoutFragment, SelectWorkoutFragment.class.getName());
        }
        // All fragments but Apps are hidden in the same transaction, so Apps is the first content
        // shown and mFragment matches it.
        transaction.hide(mVirtualActiveFragment);
        transaction.hide(mUserCustomFragment);
        transaction.hide(mSettingsFragment);
        transaction.hide(mSelectWorkoutFragment);
        transaction.hide(mHRCFragment);
        transaction.hide(mMediaMovieFragment);
        transaction.hide(mMediaMusicFragment);
        transaction.show(mAppsFragment);
        mFragment = mAppsFragment;
        transaction.commit();
    }

    /**
     * Same pattern as the other show methods: remember the current fragment, hide it, show the
     * target (or add it if the field is null), then record it as current. Only here is commit
     * wrapped, so an IllegalStateException from committing after state was saved is printed
     * instead of crashing.
     */
    private void showAppsFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        mLastFragment = mFragment;
        if (null != mFragment) {
            transaction.hide(mFragment);
        }
        if (null == mAppsFragment) {
            mAppsFragment = new AppsFragment();
            transaction.add(R.id.content, mAppsFragment);
        } else
            transaction.show(mAppsFragment);
        mFragment = mAppsFragment;

        try {
            transaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showVirtualActiveFragment() {
        // While not STATIC, scenario mode reopens VlcVideoActivity with the running style as
        // SCENARIO; any other mode moves focus to Apps, which shows that fragment through the
        // listener, and asks whether to stop.
        if (Treadmill.getStatus() != Treadmill.STATIC) {
            if (Treadmill.getRunningMode() != Treadmill.MODE_SCENARIO) {
                findViewById(R.id.btn_apps).requestFocus();
                showExitDlg();
            } else {
                Intent intent = new Intent(this, VlcVideoActivity.class);
                intent.putExtra("SCENARIO", Treadmill.getRunningStyle());
                startActivity(intent);
            }
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        mLastFragment = mFragment;
        if (null != mFragment) {
            transaction.hide(mFragment);
        }
        if (null == mVirtualActiveFragment) {
            mVirtualActiveFragment = new VirtualActiveFragment();
            transaction.add(R.id.content, mVirtualActiveFragment);
        } else
            transaction.show(mVirtualActiveFragment);
        mFragment = mVirtualActiveFragment;
        transaction.commit();
    }

    private void showSelectWorkoutFragment() {
        if (Treadmill.getStatus() != Treadmill.STATIC) {
            int runmode = Treadmill.getRunningMode();
            // Running modes 1, 2 and 9 go back to RunningActivity; any other running mode gets
            // focus moved to Apps and the stop dialog.
            if (runmode == 1 || runmode == 2 || runmode == 9) {
                startActivity(new Intent(this, RunningActivity.class));
            } else {
                findViewById(R.id.btn_apps).requestFocus();
                showExitDlg();
            }
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        mLastFragment = mFragment;
        if (null != mFragment) {
            transaction.hide(mFragment);
        }
        if (null == mSelectWorkoutFragment) {
            mSelectWorkoutFragment = new SelectWorkoutFragment();
            transaction.add(R.id.content, mSelectWorkoutFragment);
        } else
            transaction.show(mSelectWorkoutFragment);
        mFragment = mSelectWorkoutFragment;
        transaction.commit();
    }

    private void showHRCFragment() {
        if (Treadmill.getStatus() != Treadmill.STATIC) {
            // Only a run in MODE_HRC returns to RunningActivity; a run in any other mode gets
            // focus moved to Apps and the stop dialog.
            if (Treadmill.getRunningMode() != Treadmill.MODE_HRC) {
                findViewById(R.id.btn_apps).requestFocus();
                showExitDlg();
            } else {
                startActivity(new Intent(this, RunningActivity.class));
            }
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        mLastFragment = mFragment;
        if (null != mFragment) {
            transaction.hide(mFragment);
        }
        if (null == mHRCFragment) {
            mHRCFragment = new HRCFragment();
            transaction.add(R.id.content, mHRCFragment);
        } else
            transaction.show(mHRCFragment);
        mFragment = mHRCFragment;
        transaction.commit();
    }

    /**
     * The music tab has no treadmill-status guard, so it switches even during a run.
     */
    private void showMediaMusicFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        mLastFragment = mFragment;
        if (null != mFragment) {
            transaction.hide(mFragment);
        }
        if (null == mMediaMusicFragment) {
            mMediaMusicFragment = new MediaMusicFragment();
            transaction.add(R.id.content, mMediaMusicFragment);
        } else
            transaction.show(mMediaMusicFragment);
        mFragment = mMediaMusicFragment;
        transaction.commit();
    }

    /**
     * The movie tab, like music, switches without checking the treadmill status.
     */
    private void showMediaMovieFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        mLastFragment = mFragment;
        if (null != mFragment) {
            transaction.hide(mFragment);
        }
        if (null == mMediaMovieFragment) {
            mMediaMovieFragment = new MediaMovieFragment();
            transaction.add(R.id.content, mMediaMovieFragment);
        } else
            transaction.show(mMediaMovieFragment);
        mFragment = mMediaMovieFragment;
        transaction.commit();
    }

    private void showUserCustomFragment() {
        // Same guard as the HRC tab, matched against MODE_USERCUSTOM instead.
        if (Treadmill.getStatus() != Treadmill.STATIC) {
            if (Treadmill.getRunningMode() != Treadmill.MODE_USERCUSTOM) {
                findViewById(R.id.btn_apps).requestFocus();
                showExitDlg();
            } else {
                startActivity(new Intent(this, RunningActivity.class));
            }
            return;
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        mLastFragment = mFragment;
        if (null != mFragment) {
            transaction.hide(mFragment);
        }
        if (null == mUserCustomFragment) {
            mUserCustomFragment = new UserCustomFragment();
            transaction.add(R.id.content, mUserCustomFragment);
        } else
            transaction.show(mUserCustomFragment);
        mFragment = mUserCustomFragment;
        transaction.commit();
    }

    /**
     * The settings tab switches without a treadmill-status guard.
     */
    private void showSettingFragment() {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        mLastFragment = mFragment;
        if (null != mFragment) {
            transaction.hide(mFragment);
        }
        if (null == mSettingsFragment) {
            mSettingsFragment = new SettingsFragment();
            transaction.add(R.id.content, mSettingsFragment);
        } else
            transaction.show(mSettingsFragment);
        mFragment = mSettingsFragment;
        transaction.commit();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Refocusing Apps after a restore fires the focus listener, so the Apps fragment is shown,
        // matching the default set in initFragment.
        findViewById(R.id.btn_apps).requestFocus();
    }

    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };

    /**
     * Delivered on the main thread, so reInit can touch fragments; status 10 triggers the refresh
     * and any other status is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void oneTreadmillStatusEvent(Event.TreadmillStatusEvent event) {
        if (event.getStatus() == 10)
            reInit();
    }
}
