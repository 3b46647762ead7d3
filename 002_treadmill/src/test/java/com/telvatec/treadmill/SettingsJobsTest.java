package com.telvatec.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.activity.SettingActivity;
import com.telvatec.treadmill.activity.XGZHomeActivity;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import board.Board;

/** The settings menu and what it reaches, from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SettingsJobsTest {
    private final Harness h = new Harness();

    @Before
    public void metricWith300kmPeriod() {
        GlobleConfig.ImperialUnit = false;
        AppConfig.MaintenancePeriod = 300;
    }

    @After
    public void tearDown() {
        h.stop();
        GlobleConfig.ImperialUnit = false;
        AppConfig.Sleep = AppConfig.OilTime = AppConfig.OilDistance = 0;
    }

    /** Taps the view and brings up the activity the tap started. */
    static Activity tap(Activity a, int id) {
        a.findViewById(id).performClick();
        return Harness.startNext(a);
    }

    static SettingActivity settings(Harness h) throws Exception {
        h.start();
        return (SettingActivity) tap(h.home.get(), R.id.setting);
    }

    static SharedPreferences stats() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("statistics", Context.MODE_PRIVATE);
    }

    /** The system stand-in's state file (properties, settings), which the commands run through su write. */
    static File state() {
        return new File(System.getenv("APP_PROCESS_OPTS").replaceAll(".*-Dsupertool.state=(\\S+).*", "$1"));
    }

    static Properties system() {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream(state())) {
            p.load(in);
        } catch (IOException absent) {
        }
        return p;
    }

    static boolean boardGot(Harness h, int cmd, int sub, int param) {
        return h.framesOf(cmd).stream().anyMatch(b -> (b[2] & 0xFF) == sub && (b[3] & 0xFF) == param);
    }

    /**
     * A new start of the console's process: the home screen's once-per-process checks run again, and
     * the overlays' window manager, cached once per process, is this run's.
     */
    static void newProcess() throws Exception {
        java.lang.reflect.Field f = XGZHomeActivity.class.getDeclaredField("FirstTime");
        f.setAccessible(true);
        f.set(null, true);
        f = FloatWindowManager.class.getDeclaredField("mWindowManager");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void settingsMenuShowsItsEntries() throws Exception {
        SettingActivity s = settings(h);
        assertEquals(Arrays.asList("Brightness", "Treadmill", "Language", "Bluetooth", "Factory"),
                Harness.texts(s.findViewById(android.R.id.content)));
    }

    @Test
    public void brightnessBarSetsSystemAndWindowBrightness() throws Exception {
        Activity b = tap(settings(h), R.id.btn_bright);
        ((SeekBar) b.findViewById(R.id.liangdu_bar)).setProgress(190);
        assertEquals(200, Settings.System.getInt(b.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(200 / 255f, b.getWindow().getAttributes().screenBrightness, 1e-4);
    }

    @Test
    public void languageChoiceSetsSystemLocaleThroughSupertool() throws Exception {
        state().delete();
        SettingActivity s = settings(h);
        s.findViewById(R.id.btn_langselect).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertTrue(Harness.waitFor(() -> "zh-CN".equals(system().getProperty("persist.sys.locale")), 30000));
        assertEquals("zh", system().getProperty("persist.sys.language"));
        assertEquals(XGZHomeActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void bluetoothEntryTurnsWifiOnAndOpensBluetoothSettings() throws Exception {
        SettingActivity s = settings(h);
        WifiManager wifi = (WifiManager) s.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        s.findViewById(R.id.btn_bluetooth).performClick();
        assertTrue(wifi.isWifiEnabled());
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(s).getNextStartedActivity().getAction());
        assertTrue("start key over the settings app", FloatWindowManager.mStartKeyFlowView.isShown());
    }

    @Test
    public void treadmillInfoShowsOdometerAndFiveTapsClearIt() throws Exception {
        stats().edit().putLong("SumDistance", 12345).putLong("TotalDistance", 12345).commit();
        Activity t = tap(settings(h), R.id.btn_treadmill);
        TextView info = t.findViewById(R.id.distance_text);
        assertEquals("Maintenance period: 300 km\n\nTotal distance: 12.345 km\n\nNext maintenance in 287.655 km",
                info.getText().toString());
        for (int i = 0; i < 5; i++) t.findViewById(R.id.textView).performClick();
        assertEquals(0, stats().getLong("SumDistance", -1) + stats().getLong("TotalDistance", -1));
        assertTrue(info.getText().toString().contains("Total distance: 0.000 km"));
    }

    @Test
    public void maintenanceReminderAtStartOilKeyAndAutomaticOiling() throws Exception {
        stats().edit().putLong("SumDistance", 301000).putLong("TotalDistance", 301000).putFloat("SumOilDistance", 2f).commit();
        AppConfig.OilTime = 5;
        AppConfig.OilDistance = 2;
        newProcess();
        h.start();
        assertTrue(Harness.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000));
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(Harness.texts(d.getWindow().getDecorView())
                .contains("The treadmill has run over 300 km. Oil the belt, then press OK to reset."));
        d.findViewById(R.id.btnOK).performClick();
        assertEquals(0, stats().getLong("TotalDistance", -1));

        h.board.key(105);
        assertTrue(Harness.waitFor(() -> FloatWindowManager.mInfoFloatView != null, 10000));
        assertTrue(Harness.texts(FloatWindowManager.mInfoFloatView).contains("Next maintenance in 300.000 km"));

        h.board.key(Board.START);
        assertTrue("oiling command", Harness.waitFor(() -> boardGot(h, 0xA3, 0x02, 5), 15000));
    }

    @Test
    public void sleepTimeoutAndPowerKeyReachSystemAndBoard() throws Exception {
        AppConfig.Sleep = 5;
        state().delete();
        newProcess();
        h.start();
        assertTrue(Harness.waitFor(() -> "300000".equals(system().getProperty("system.screen_off_timeout")), 20000));

        h.board.key(107);
        assertTrue(Harness.waitFor(() -> boardGot(h, 0xA3, 0x80, 0x74), 10000));
        // the key's KEYCODE_POWER thread ends (stopped in a class initialiser, it would break later tests)
        assertTrue(Harness.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().matches(".*ControlerService\\$\\d+")), 20000));
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertTrue("screen-off table", Harness.waitFor(() -> boardGot(h, 0xA4, 0x70, 0xAA), 10000));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        assertTrue(Harness.waitFor(() -> boardGot(h, 0xA3, 0x80, 0x73), 10000));
    }

    @Test
    public void boardUnitReplySwitchesOdometerToMiles() throws Exception {
        SettingActivity s = settings(h);
        h.board.sendFrame(0xA6, 0x20, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
        assertTrue(Harness.waitFor(() -> GlobleConfig.ImperialUnit, 10000));
        TextView info = tap(s, R.id.btn_treadmill).findViewById(R.id.distance_text);
        assertTrue(info.getText().toString().startsWith("Maintenance period: 300 mi\n\nTotal distance: 0.000 mi"));
    }
}
