package com.telvatec.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.telvatec.treadmill.FLoatWindow.AdjustTreadmillFloatView;
import com.telvatec.treadmill.FLoatWindow.CountDownFloatView;
import com.telvatec.treadmill.FLoatWindow.ErrorFloatView;
import com.telvatec.treadmill.FLoatWindow.RunningAchievement;
import com.telvatec.treadmill.FLoatWindow.SportDataFloatView;
import com.telvatec.treadmill.FLoatWindow.StartKeyFloatView;
import com.telvatec.treadmill.activity.ModeActivity;
import com.telvatec.treadmill.activity.ParamSettingDialog;
import com.telvatec.treadmill.activity.PauseDialog;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

import board.Board;

/** Running jobs and the error paths they rest on, from the home screen through the service and the stand-in board. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class RunningJobsTest {
    private final Harness h = new Harness();

    @Before
    public void setUp() throws Exception {
        reset();
        // animations (the count-down) follow the clock instead of running through in one go
        ShadowChoreographer.setPaused(true);
        h.start();
    }

    @After
    public void tearDown() {
        h.stop();
        reset();
    }

    /** Test mode is a process static: it may not pass between tests. */
    private static void reset() {
        GlobleConfig.TestMode = false;
        AppConfig.HavePause = true;
    }

    private static void status(int s) {
        assertTrue("status " + s + ", is " + Treadmill.getStatus(), Harness.waitFor(() -> Treadmill.getStatus() == s, 30000));
    }

    private static boolean waitFor(java.util.function.BooleanSupplier c) {
        return Harness.waitFor(c, 15000);
    }

    private static <T extends View> T window(Class<T> c) {
        WindowManager wm = (WindowManager) RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE);
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) if (c.isInstance(v)) return c.cast(v);
        return null;
    }

    private static String str(int id, Object... args) {
        return RuntimeEnvironment.getApplication().getString(id, args);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static Dialog pauseDialog() {
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() instanceof PauseDialog && ShadowDialog.getLatestDialog().isShowing()));
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the view and returns the activity it (or the service) starts. */
    private static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        return next(from);
    }

    private static Activity next(Activity from) {
        Activity[] a = {null};
        assertTrue(waitFor(() -> (a[0] = Harness.startNext(from)) != null));
        return a[0];
    }

    /** Starts a manual run from the home tile and waits until the board's belt turns at the minimum speed. */
    private void quickStart() {
        h.home.get().findViewById(R.id.quickstart).performClick();
        status(Treadmill.RUN);
        assertTrue(waitFor(() -> h.board.getSpeed() == Treadmill.getMinSpeed()));
    }

    private byte[] lastFrame(int cmd) {
        List<byte[]> f = h.framesOf(cmd);
        return f.isEmpty() ? null : f.get(f.size() - 1);
    }

    @Test
    public void quickStartPauseStop() {
        Activity home = h.home.get();
        quickStart();
        StringBuilder counts = new StringBuilder();
        for (byte[] f : h.framesOf(0xA2)) counts.append(f[3]);
        assertEquals("3210", counts.toString());
        assertEquals(str(R.string.quick_pause), text(home, R.id.txt_quickstart));

        h.board.key(Board.STOP);
        status(Treadmill.PAUSE);
        assertTrue("belt stopped, pause marker", waitFor(() -> h.board.getSpeed() == 0 && (lastFrame(0xA0)[9] & 0xFF) == 0xFF));
        pauseDialog().findViewById(R.id.btn_start).performClick();
        status(Treadmill.RUN);

        home.findViewById(R.id.quickstart).performClick();
        status(Treadmill.PAUSE);
        // the status broadcast that shows the stop tile may still be on its way
        assertTrue(waitFor(() -> home.findViewById(R.id.quickstop).getVisibility() == View.VISIBLE));
        int stops = h.framesOf(0x00).size();
        pauseDialog().findViewById(R.id.btn_stop).performClick();
        status(Treadmill.RUNNING_COMPLETE);
        assertNotNull(window(RunningAchievement.class));
        assertTrue("stop frame", waitFor(() -> h.framesOf(0x00).size() > stops));
        h.board.key(Board.STOP);
        status(Treadmill.STATIC);
        assertNull(window(RunningAchievement.class));

        home.findViewById(R.id.datetime).performClick();
        StartKeyFloatView start = window(StartKeyFloatView.class);
        long t = SystemClock.uptimeMillis();
        start.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        start.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        status(Treadmill.RUN);
        h.board.key(Board.STOP);
        status(Treadmill.PAUSE);
        h.board.key(Board.START);
        status(Treadmill.RUN);
        assertTrue(waitFor(() -> h.board.getSpeed() > 0));
    }

    @Test
    public void withoutPauseTheQuickTileShowsStopAfterReturningHome() {
        AppConfig.HavePause = false;
        quickStart();
        h.home.pause().resume();
        assertEquals(str(R.string.quick_stop), text(h.home.get(), R.id.txt_quickstart));
    }

    @Test
    public void speedAndInclineWhileRunning() {
        quickStart();
        h.board.key(Board.SPEED_UP);
        assertTrue(waitFor(() -> h.board.getSpeed() == 6));
        assertEquals(6, lastFrame(0x07)[3]);
        h.board.key(Board.INCLINE_UP);
        assertTrue(waitFor(() -> h.board.getIncline() == 1));

        open(h.home.get(), R.id.sport);
        window(SportDataFloatView.class).findViewById(R.id.sportdata).performClick();
        assertTrue(waitFor(() -> window(AdjustTreadmillFloatView.class) != null));
        AdjustTreadmillFloatView adjust = window(AdjustTreadmillFloatView.class);
        adjust.findViewById(R.id.speed_2).performClick();
        adjust.findViewById(R.id.incline_3).performClick();
        assertTrue(waitFor(() -> h.board.getSpeed() == 20 && h.board.getIncline() == 3));

        h.board.key(110);
        h.board.key(Board.SPEED_UP);
        assertTrue("cooldown ends the run", Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUNNING_COMPLETE, 40000));
        assertTrue(waitFor(() -> h.board.getSpeed() == 0));
        assertEquals("speed keys refused in cooldown", 20, lastFrame(0x07)[3]);
    }

    @Test
    public void targetRunStopsAtSteps() {
        Activity sport = open(h.home.get(), R.id.sport);
        sport.findViewById(R.id.step).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof ParamSettingDialog);
        d.findViewById(R.id.start).performClick();
        Activity mode = next(sport);
        assertTrue(mode instanceof ModeActivity);
        assertEquals(str(R.string.target_total_step, 1000), text(mode, R.id.tv_target));
        status(Treadmill.RUN);
        for (int i = 0; i < 1000; i++) h.board.step();
        status(Treadmill.RUNNING_COMPLETE);
        assertEquals(1000, Treadmill.getSteps());
        assertTrue(waitFor(() -> h.board.getSpeed() == 0));
        assertTrue(waitFor(() -> text(mode, R.id.tv_complete_value).equals("100.0%")));
        assertNotNull(window(RunningAchievement.class));
    }

    @Test
    public void runwayRun() {
        Activity sport = open(h.home.get(), R.id.sport);
        Activity mode = open(sport, R.id.runway);
        assertEquals(str(R.string.treadmill_runway), text(mode, R.id.tvItem));
        status(Treadmill.RUN);
        assertTrue(waitFor(() -> h.board.getSpeed() == Treadmill.getMinSpeed()));
        View point = mode.findViewById(R.id.img_point_user);
        int left = ((FrameLayout.LayoutParams) point.getLayoutParams()).leftMargin;
        assertTrue("the runner moves along the track",
                Harness.waitFor(() -> ((FrameLayout.LayoutParams) point.getLayoutParams()).leftMargin > left, 20000));
        assertEquals("0", text(mode, R.id.tv_complete_value));

        h.board.key(Board.STOP);
        status(Treadmill.PAUSE);
        View panel = mode.findViewById(R.id.dialog_pause);
        assertTrue("pause panel", waitFor(() -> panel.getVisibility() == View.VISIBLE));
        panel.findViewById(R.id.btn_stop).performClick();
        status(Treadmill.RUNNING_COMPLETE);
    }

    @Test
    public void safetyKeyAndDriveError() {
        quickStart();
        h.board.key(Board.SAFETY_OFF);
        status(Treadmill.ERROR);
        ErrorFloatView error = window(ErrorFloatView.class);
        assertEquals(str(R.string.lock_off), text(error, R.id.tvContent));
        assertEquals(View.INVISIBLE, error.findViewById(R.id.btnClose).getVisibility());
        int stops = h.framesOf(0x01).size();
        assertTrue("the board is told to stop", waitFor(() -> h.framesOf(0x01).size() > stops));
        h.board.key(Board.SAFETY_ON);
        status(Treadmill.STATIC);
        assertNull(window(ErrorFloatView.class));

        h.board.error(4);
        status(Treadmill.ERROR);
        error = window(ErrorFloatView.class);
        assertEquals(str(R.string.zy_inverter_e04), text(error, R.id.tvContent));
        error.findViewById(R.id.btnClose).performClick();
        status(Treadmill.STATIC);
        assertNull(window(ErrorFloatView.class));
    }

    @Test
    public void destroyingTheServiceEndsItsTimerThreads() throws Exception {
        Thread[] loops = new Thread[3];
        String[] fields = {"mUpdateThread", "mOneSecondThread", "mM100msThread"};
        for (int i = 0; i < 3; i++) {
            java.lang.reflect.Field f = h.service.getClass().getDeclaredField(fields[i]);
            f.setAccessible(true);
            loops[i] = (Thread) f.get(h.service);
        }
        h.destroyService();
        for (Thread t : loops) {
            t.join(3000);
            assertFalse(t.getClass().getSimpleName(), t.isAlive());
        }
    }

    @Test
    public void driveErrorUsesTheBoardsInverterModel() {
        h.board.sendFrame(0x10, 1, 0xFF);
        h.board.error(1);
        status(Treadmill.ERROR);
        ErrorFloatView error = window(ErrorFloatView.class);
        assertEquals(str(R.string.zy_inverter_e01), text(error, R.id.tvContent));
        error.findViewById(R.id.btnClose).performClick();
        status(Treadmill.STATIC);

        // model 2 lists code 21 after code 16
        h.board.sendFrame(0x10, 1, 2);
        h.board.error(21);
        status(Treadmill.ERROR);
        assertEquals(str(R.string.nm_inverter_e21), text(window(ErrorFloatView.class), R.id.tvContent));
    }

    @Test
    public void distanceLockReachedGivesE88AndNoRun() {
        RuntimeEnvironment.getApplication().getSharedPreferences("statistics", 0).edit().putLong("SumDistance", 1000).commit();
        Activity pass = open(open(h.home.get(), R.id.setting), R.id.btn_factory);
        ((TextView) pass.findViewById(R.id.edt_pass)).setText("<factory-password>");
        Activity xgzPass = open(open(pass, R.id.btn_sure), R.id.btnVerifyXGZ);
        ((TextView) xgzPass.findViewById(R.id.edt_pass)).setText("MASTER_PASSWORD_PLACEHOLDER");
        Activity xgz = open(xgzPass, R.id.btn_sure);
        PreferenceFragment prefs = (PreferenceFragment) xgz.getFragmentManager().findFragmentById(R.id.content);
        ((EditTextPreference) prefs.findPreference("DistanceLock")).setText("1");

        h.home.get().findViewById(R.id.quickstart).performClick();
        status(Treadmill.ERROR);
        ErrorFloatView error = window(ErrorFloatView.class);
        assertEquals(str(R.string.error_E88), text(error, R.id.tvContent));
        error.findViewById(R.id.btnClose).performClick();
        status(Treadmill.STATIC);
        assertTrue("no count-down", h.framesOf(0xA2).isEmpty());
    }

    @Test
    public void stopDuringCountDownPausesThenTheCountDownRunsOn() {
        h.home.get().findViewById(R.id.quickstart).performClick();
        status(Treadmill.COUNT_DOWN);
        h.board.key(Board.STOP);
        status(Treadmill.PAUSE);
        assertTrue("pause during the count-down", h.framesOf(0xA2).size() < 4);
        assertTrue("count-down over", waitFor(() -> window(CountDownFloatView.class) == null));
        status(Treadmill.RUN);
    }
}
