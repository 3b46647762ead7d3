package com.telvatec.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.FLoatWindow.RunningAchievement;
import com.telvatec.treadmill.activity.MapActivity;
import com.telvatec.treadmill.activity.ModeActivity;
import com.telvatec.treadmill.activity.ProTestActivity;
import com.telvatec.treadmill.activity.ProgramActivity;
import com.telvatec.treadmill.activity.UserCustomSelectActivity;
import com.telvatec.treadmill.activity.VlcVideoActivity;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.bean.HistoryItemEntity;
import com.telvatec.treadmill.controler.ControlerConstant;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.db.History_db;
import com.telvatec.treadmill.util.RuningUtil;
import com.telvatec.treadmill.view.ProgramChart2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.videolan.libvlc.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import board.Board;

/** Program and running jobs from the home screen, on the stand-in board, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ProgramJobsTest {
    private final Harness h = new Harness();

    /** Clears the settings and ranges an earlier test in this JVM may have changed. */
    @Before
    public void clearStatics() throws Exception {
        GlobleConfig.TestMode = GlobleConfig.ImperialUnit = AppConfig.UseELIGA = false;
        AppConfig.HavePause = AppConfig.HaveIncline = true;
        AppConfig.NoStepsToStop = 0;
        Treadmill.setMinSpeed(5);
        Treadmill.setMaxSpeed(160);
        Treadmill.setMaxIncline(16);
    }

    @After
    public void tearDown() {
        h.stop();
    }

    /** Home tile, then the tile of the screen it opened; returns the screen that tile opens. */
    private Activity open(int homeTile, int tile) {
        h.home.get().findViewById(homeTile).performClick();
        Activity a = Harness.startNext(h.home.get());
        a.findViewById(tile).performClick();
        return Harness.startNext(a);
    }

    /** A short tap on a LongTouchButton (it acts on release). */
    private static void tap(View v) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void presetProgramSendsItsStagesToTheBoard() throws Exception {
        h.start();
        Activity select = open(R.id.sport, R.id.program);
        ((ListView) select.findViewById(R.id.listView)).performItemClick(null, 4, 4);
        tap(select.findViewById(R.id.btn_sub));
        tap(select.findViewById(R.id.btn_sub));
        select.findViewById(R.id.btn_start).performClick();
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUN, 10000));
        Activity run = Harness.startNext(select);
        assertTrue(run instanceof ProgramActivity);
        assertEquals("Target: 5 min", ((TextView) run.findViewById(R.id.tv_target)).getText().toString());
        // P5's first stage runs 3.0 km/h flat, its second 4.0 km/h at incline 2, each 5 min / 20 = 15 s
        assertTrue(Harness.waitFor(() -> h.board.getSpeed() == 30 && h.board.getIncline() == 0, 8000));
        assertTrue(Harness.waitFor(() -> h.board.getSpeed() == 40 && h.board.getIncline() == 2, 30000));
    }

    @Test
    public void userProgramEditIsSavedAndRun() throws Exception {
        h.start();
        Activity select = open(R.id.sport, R.id.usercustom);
        // a touch a quarter up the chart's scale (16.0 km/h) sets the first stage to 4.0 km/h
        View chart = select.findViewById(R.id.ProgramChar);
        int base = chart.getHeight() - 30, cell = (base - 50) / 8;
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, base - 2 * cell, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 40, base - 2 * cell, 0));
        select.findViewById(R.id.btn_start).performClick();
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUN, 10000));
        assertTrue(Harness.startNext(select) instanceof ProgramActivity);
        File saved = new File(select.getFilesDir(), "custom.txt");
        assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("40,1;20,1;"));
        assertTrue(Harness.waitFor(() -> h.board.getSpeed() == 40, 8000));
        View next = Robolectric.buildActivity(UserCustomSelectActivity.class).setup().get().findViewById(R.id.ProgramChar);
        assertEquals(40, ((ProgramChart2) next).getSpeedValues()[0]);
    }

    @Test
    public void heartRateControlSpeedsUpOnALowPulse() throws Exception {
        h.start();
        h.home.get().findViewById(R.id.sport).performClick();
        Activity sport = Harness.startNext(h.home.get());
        sport.findViewById(R.id.pulsecontrol).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_start).performClick();
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUN, 10000));
        assertTrue(Harness.startNext(sport) instanceof ModeActivity);
        assertTrue(Harness.waitFor(() -> h.board.getSpeed() == Treadmill.getMinSpeed(), 5000));
        h.board.pulse(80);
        assertTrue(Harness.waitFor(() -> Treadmill.getPulse() == 80, 5000));
        // a minute into the run, 37 under the target pulse of 117 (age 25): 2.0 km/h faster
        Treadmill.setTime(59);
        assertTrue(Harness.waitFor(() -> h.board.getSpeed() == Treadmill.getMinSpeed() + 20, 5000));
    }

    @Test
    public void scenarioVideoRateFollowsTheBelt() throws Exception {
        File video = new File("/mnt/sdcard/ZY/scene/ZY-VIDEO-2.mov");
        video.getParentFile().mkdirs();
        video.createNewFile();
        try {
            h.start();
            h.home.get().findViewById(R.id.realview).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.scenario1).performClick();
            assertTrue(Harness.waitFor(() -> Treadmill.getStatus() != Treadmill.STATIC, 5000));
            Activity scene = Harness.startNext(h.home.get());
            assertTrue(scene instanceof VlcVideoActivity);
            Field f = VlcVideoActivity.class.getDeclaredField("mMediaPlayer");
            f.setAccessible(true);
            MediaPlayer player = (MediaPlayer) f.get(scene);
            assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUN && player.isPlaying(), 10000));
            assertTrue(player.getRate() < 0.6);
            h.board.key(48); // 5 km/h: 0.5 + 2.5 * (5.0 - 0.5) / 16.0
            assertTrue(Harness.waitFor(() -> Math.abs(player.getRate() - 1.2) < 0.02, 10000));
        } finally {
            video.delete();
        }
    }

    @Test
    public void mapRouteLengthIsTheRunsTarget() throws Exception {
        h.start();
        h.home.get().findViewById(R.id.map).performClick();
        Activity map = Harness.startNext(h.home.get());
        assertTrue(map instanceof MapActivity);
        BaiduMap baidu = ((MapView) map.findViewById(R.id.map)).getMap();
        baidu.getOnMapLongClickListener().onMapLongClick(new LatLng(39.9, 116.4));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Harness.idle();
        baidu.getOnMapLongClickListener().onMapLongClick(new LatLng(39.90005, 116.4)); // 5.6 m north
        Harness.idle();
        assertEquals(0.005f, Treadmill.getTargetDistance(), 1e-6);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnOK).performClick();
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUN, 10000));
        h.board.key(59); // 16 km/h
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUNNING_COMPLETE, 30000));
        assertEquals(0.005f, Treadmill.getDistance(), 0.002f);
    }

    @Test
    public void boardDrivenRunDrivesTheConsole() throws Exception {
        h.start();
        h.home.get().findViewById(R.id.sport).performClick();
        Harness.startNext(h.home.get());
        h.board.boardRun();
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUN, 10000));
        int a0 = h.framesOf(0xA0).size();
        TextView time = FloatWindowManager.bigWindow.findViewById(R.id.Time);
        // the board's 0x70 figures (1 km/h: the first metre after 4 s) on the sport-data bar
        assertTrue(Harness.waitFor(() -> Treadmill.getTime() >= 4 && Treadmill.getDistance() == 0.001f
                && time.getText().toString().equals(RuningUtil.secToTime(Treadmill.getTime())), 10000));
        assertEquals("the panel only follows", a0, h.framesOf(0xA0).size());
    }

    /** The run summary overlay, if shown. */
    private static View summary(WindowManager wm) {
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews())
            if (v instanceof RunningAchievement) return v;
        return null;
    }

    /** A manual run from the console keys, stopped without pause after km; returns its summary. */
    private View runAndStop(float km, WindowManager wm) {
        h.board.key(Board.START);
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUN, 10000));
        Treadmill.setDistance(km); // stands for the run so far
        h.board.key(106);
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUNNING_COMPLETE && summary(wm) != null, 10000));
        return summary(wm);
    }

    @Test
    public void finishedRunIsSummedUpAndSaved() throws Exception {
        h.start();
        Context ctx = h.home.get();
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        SharedPreferences odometer = ctx.getSharedPreferences("statistics", 0);
        runAndStop(0.1f, wm).findViewById(R.id.btnClose).performClick(); // under 200 m: counted, not kept
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.STATIC && summary(wm) == null, 5000));
        long first = odometer.getLong("SumDistance", 0);
        assertTrue(first >= 100 && first < 200);
        h.board.pulse(128); // a heart-rate run, no phone linked
        assertTrue(Harness.waitFor(() -> Treadmill.getPulse() == 128, 5000));
        View summary = runAndStop(0.3f, wm);
        assertEquals("0.30 km", ((TextView) summary.findViewById(R.id.achievement_distance)).getText().toString());
        assertTrue(Harness.waitFor(() -> new History_db(ctx).select("0").size() == 1, 5000));
        HistoryItemEntity run = new History_db(ctx).select("0").get(0);
        assertTrue(run.getDistance() >= 300);
        assertEquals(first + run.getDistance(), odometer.getLong("SumDistance", 0));
        assertEquals(first + run.getDistance(), odometer.getLong("TotalDistance", 0));

        summary.findViewById(R.id.btnClose).performClick();
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.STATIC && summary(wm) == null, 5000));
        h.board.bluetooth(true); // a phone-linked run: counted, not kept
        assertTrue(Harness.waitFor(Treadmill::getBluetoothOn, 5000));
        runAndStop(0.3f, wm);
        assertTrue(Harness.waitFor(() -> odometer.getLong("SumDistance", 0) >= first + run.getDistance() + 300, 5000));
        Harness.waitFor(() -> false, 1000);
        assertEquals(1, new History_db(ctx).select("0").size());
    }

    @Test
    public void eligaAnalysisShowsTheBoardsRunningData() throws Exception {
        AppConfig.UseELIGA = true;
        try {
            h.start();
            h.home.get().findViewById(R.id.user).performClick();
            Activity pro = Harness.startNext(h.home.get());
            assertTrue(pro instanceof ProTestActivity);
            h.board.key(Board.START);
            assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUN, 10000));
            h.board.pro(60000, 80, 110, 250);
            TextView stride = pro.findViewById(R.id.rdb_stride);
            assertTrue(Harness.waitFor(() -> stride.getText().toString().startsWith("110cm"), 5000));
        } finally {
            AppConfig.UseELIGA = false;
        }
    }

    @Test
    public void boardDrivenRunPausesAndResumesOnTheBoardsCountDown() throws Exception {
        h.start();
        h.board.boardRun();
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUN && Treadmill.getTime() >= 2, 15000));
        h.board.key(Board.STOP);
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.PAUSE, 10000));
        assertTrue(h.framesOf(0x0A).size() > 0);
        int paused = Treadmill.getTime();
        h.board.key(Board.START);
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUN && Treadmill.getTime() > paused, 15000));
        assertTrue(h.framesOf(0xA2).stream().anyMatch(f -> f[3] == 4));
    }

    private static void tick(int seconds) {
        for (int i = 0; i < seconds; i++) Treadmill.refreshSportDataOneSecond();
    }

    @Test
    public void programStagesFollowTheClock() {
        Treadmill.initTreadmillParameter();
        Treadmill.setRunningMode(Treadmill.MODE_PROGRAM2);
        Treadmill.setmCurrentPattern(4);
        Treadmill.setTargetTime(5 * 60 + 7); // 20 stages of 15 s, the last one 22 s
        Treadmill.calcluteProgram2Parameter();
        Treadmill.setStatus(Treadmill.RUN);
        short[][] p5 = ControlerConstant.PatternControlParams2[4];
        for (int t = 1; t < 307; t++) {
            tick(1);
            int stage = Math.min(t / 15, 19);
            assertEquals(stage, Treadmill.getmCurrentPatternStage());
            assertEquals(p5[stage][0], Treadmill.getTargetSpeed());
            assertEquals(p5[stage][1], Treadmill.getIncline());
        }
        tick(1);
        assertEquals(Treadmill.DECELERATE_STOP, Treadmill.getStatus());
        assertEquals(0, Treadmill.getTargetSpeed());
    }

    @Test
    public void heartRateControlStepsBySpreadAndStopsOnAPulseTooHigh() {
        Treadmill.initTreadmillParameter();
        Treadmill.setRunningMode(Treadmill.MODE_HRC);
        Treadmill.setTargetTime(30 * 60);
        Treadmill.setTargetPulse(117);
        Treadmill.setMaxPulse(195);
        Treadmill.setMaxAdjustSpeed(90);
        int min = Treadmill.getMinSpeed();
        Treadmill.setTargetSpeed(min);
        Treadmill.setStatus(Treadmill.RUN);
        Treadmill.setTime(59);
        Treadmill.setPulse(120); // within 5: kept
        tick(1);
        assertEquals(min, Treadmill.getTargetSpeed());
        Treadmill.setPulse(80); // 30 or more under: +2.0 km/h, checked every 30 s
        tick(29);
        assertEquals(min, Treadmill.getTargetSpeed());
        tick(1);
        assertEquals(min + 20, Treadmill.getTargetSpeed());
        Treadmill.setPulse(100); // 6 to 29 under: +1.0 km/h
        tick(30);
        assertEquals(min + 30, Treadmill.getTargetSpeed());
        Treadmill.setPulse(200); // over the maximum: minimum speed, then stop after 15 s there
        tick(30);
        assertEquals(min, Treadmill.getTargetSpeed());
        Treadmill.setTargetSpeed(80);
        assertEquals(min, Treadmill.getTargetSpeed());
        Treadmill.setSpeed(min);
        tick(14);
        assertEquals(Treadmill.RUN, Treadmill.getStatus());
        tick(1);
        assertEquals(Treadmill.DECELERATE_STOP, Treadmill.getStatus());
        Treadmill.setStatus(Treadmill.RUN); // the target time ends the run whatever the pulse
        Treadmill.setTime(30 * 60 - 1);
        tick(1);
        assertEquals(Treadmill.DECELERATE_STOP, Treadmill.getStatus());
    }
}
