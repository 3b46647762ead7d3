package com.telvatec.treadmill;

import static com.telvatec.treadmill.SettingsJobsTest.boardGot;
import static com.telvatec.treadmill.SettingsJobsTest.settings;
import static com.telvatec.treadmill.SettingsJobsTest.stats;
import static com.telvatec.treadmill.SettingsJobsTest.system;
import static com.telvatec.treadmill.SettingsJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.activity.FactoryActivity;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.controler.TreadmillConfig;
import com.telvatec.treadmill.util.KeyProcess;
import com.telvatec.treadmill.util.UpdateManager;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import board.Board;

/** The factory and engineering screens and USB provisioning, from the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class FactoryJobsTest {
    private static final File SDCARD_CONFIG = new File("/sdcard/ZY/TreadmillConfig.txt");
    private final Harness h = new Harness();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Power-off; what this process kept in statics and on the card goes back to its defaults. */
    @After
    public void tearDown() {
        h.stop();
        KeyProcess.restoreKey(Board.START);
        SDCARD_CONFIG.delete();
        GlobleConfig.ImperialUnit = GlobleConfig.TestMode = GlobleConfig.ShowSerialLog = AppConfig.CustomAppEnabled = false;
        AppConfig.MaintenancePeriod = 300;
        AppConfig.Model = "";
        AppConfig.UserCustomAppList.clear();
        Treadmill.setMinSpeed(5);
        Treadmill.setMaxSpeed(160);
        Treadmill.setMaxIncline(16);
    }

    /** Types the password and presses OK; returns the screen that opened, or null. */
    static Activity enter(Activity gate, String password) {
        ((EditText) gate.findViewById(R.id.edt_pass)).setText(password);
        return tap(gate, R.id.btn_sure);
    }

    FactoryActivity factory() throws Exception {
        return (FactoryActivity) enter(tap(settings(h), R.id.btn_factory), "<factory-password>");
    }

    /** The engineering screen: eight taps on the header's blank area while idle. */
    PreferenceFragment appConf() throws Exception {
        h.start();
        assertTrue(Harness.waitFor(() -> !" ".equals(GlobleConfig.MeterVersion), 10000));
        for (int i = 0; i < 8; i++) FloatWindowManager.mTimeWifi.findViewById(android.R.id.empty).performClick();
        return prefs(Harness.startNext(h.home.get()));
    }

    static PreferenceFragment prefs(Activity a) {
        return (PreferenceFragment) a.getFragmentManager().findFragmentById(R.id.content);
    }

    static Activity click(PreferenceFragment f, String key) {
        f.findPreference(key).performClick(f.getPreferenceScreen());
        return Harness.startNext(f.getActivity());
    }

    /** Taps the widget in the preference's row (the arrow or the switch: the row itself does nothing). */
    static void tapRow(PreferenceFragment f, CharSequence title, int widget) {
        ListView list = f.getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getChildCount(); i++)
            if (Harness.texts(list.getChildAt(i)).contains(title.toString())) list.getChildAt(i).findViewById(widget).performClick();
    }

    /** A USB stick with these files in preInstall, mounted as the system announces it. */
    void mount(String... nameAndText) throws Exception {
        File usb = tmp.newFolder("usb");
        new File(usb, "preInstall").mkdir();
        for (int i = 0; i < nameAndText.length; i += 2)
            Files.write(new File(usb, "preInstall/" + nameAndText[i]).toPath(), nameAndText[i + 1].getBytes());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(usb)));
        assertTrue(Harness.waitFor(() -> usb.getPath().equals(GlobleConfig.usb_storage), 10000));
    }

    static List<String> toasts() {
        List<String> out = new ArrayList<>();
        for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts())
            out.add(((TextView) t.getView().findViewById(android.R.id.message)).getText().toString());
        return out;
    }

    /** The A4 tables the board got, in order, a resend counted once. */
    static List<Integer> tablesSent(Harness h) {
        List<Integer> out = new ArrayList<>();
        for (byte[] f : h.framesOf(0xA4))
            if (out.isEmpty() || out.get(out.size() - 1) != (f[2] & 0xFF)) out.add(f[2] & 0xFF);
        return out;
    }

    @Test
    public void factoryMenuOpensOnlyWithFactoryPassword() throws Exception {
        Activity gate = tap(settings(h), R.id.btn_factory);
        assertNull(enter(gate, ""));
        assertNull(enter(gate, "1234"));
        Activity f = enter(gate, "<factory-password>");
        assertTrue(f instanceof FactoryActivity && gate.isFinishing());
        f.findViewById(R.id.btnNativeSetting).performClick();
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(f).getNextStartedActivity().getAction());
    }

    @Test
    public void vendorSettingsLockDistanceChangePasswordAndClearDistance() throws Exception {
        stats().edit().putLong("SumDistance", 6000).commit();
        FactoryActivity factory = factory();
        AppConfig.ModifyPassword = "";
        Activity gate = tap(factory, R.id.btnVerifyXGZ);
        assertNull("empty stored password matches nothing", enter(gate, ""));
        assertNull(enter(gate, "<factory-password>"));
        PreferenceFragment f = prefs(enter(gate, "MASTER_PASSWORD_PLACEHOLDER"));

        EditTextPreference lock = (EditTextPreference) f.findPreference("DistanceLock");
        tapRow(f, lock.getTitle(), R.id.arrow_widget);
        lock.getEditText().setText("5");
        ((AlertDialog) lock.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertEquals("5", lock.getSummary());
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(f.getActivity());
        h.board.key(Board.START);
        assertTrue(Harness.waitFor(() -> FloatWindowManager.mErrorFloatView != null, 10000));
        assertTrue(Harness.texts(FloatWindowManager.mErrorFloatView).contains("E88: distance lock reached"));

        f.findPreference("ModifyPassword").performClick(f.getPreferenceScreen());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) d.findViewById(R.id.edt_pass)).setText("2468");
        ((EditText) d.findViewById(R.id.edt_confirm_pass)).setText("2468");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("2468", PreferenceManager.getDefaultSharedPreferences(factory).getString("ModifyPassword", null));
        assertNotNull(enter(tap(factory, R.id.btnVerifyXGZ), "2468"));

        f.findPreference("CleanTotalDistance").performClick(f.getPreferenceScreen());
        assertEquals(0, stats().getLong("SumDistance", -1));
    }

    @Test
    public void customAppListStoresTheTickedApps() throws Exception {
        PackageInfo app = new PackageInfo();
        app.packageName = "org.example.music";
        app.versionName = "2.1";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.nonLocalizedLabel = "Music";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        Activity c = tap(factory(), R.id.btnCustomApp);
        c.findViewById(R.id.switcher).performClick();
        ListView list = c.findViewById(R.id.listView);
        assertEquals(Collections.singletonList("Music v2.1 (org.example.music)"), Harness.texts(list.getChildAt(0)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        c.findViewById(R.id.btn_sure).performClick();
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(c);
        assertTrue(p.getBoolean("CustomAppEnabled", false));
        assertEquals(Collections.singleton("org.example.music"), p.getStringSet("CustomAppList", null));
    }

    @Test
    public void engineeringConfigShowsVersionsAndDrivesTheBoard() throws Exception {
        GlobleConfig.MeterVersion = " ";
        SDCARD_CONFIG.getParentFile().mkdirs();
        Files.write(SDCARD_CONFIG.toPath(), "type = T9\nmax_display_speed = 150\n".getBytes());
        PreferenceFragment f = appConf();
        assertEquals(Arrays.asList("v1.6.0 220921  08:43:30", "v1.0", "T9"), Arrays.asList(f.findPreference("APPVersion").getSummary(),
                f.findPreference("MeterVersion").getSummary(), f.findPreference("TreadmillModel").getSummary()));

        click(f, "AddOil");
        click(f, "SelfCheck");
        assertTrue(Harness.waitFor(() -> boardGot(h, 0xA3, 0x03, 40) && boardGot(h, 0xA3, 0x20, 0), 10000));
        tapRow(f, "Test mode", R.id.hft_switch);
        assertTrue(GlobleConfig.TestMode);

        for (int i = 0; i < 5; i++) click(f, "APPVersion");
        AlertDialog secret = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(secret).getView()).setText("openlog");
        secret.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertTrue(GlobleConfig.ShowSerialLog);
        assertEquals("1", UpdateManager.getString("persist.show_serial_log"));

        click(f, "TreadmillModel");
        assertTrue(Harness.waitFor(() -> toasts().contains("Config sent"), 20000));
        assertEquals(Arrays.asList(0x21, 0x22, 0x20, 0x50, 0x60), tablesSent(h));
        assertEquals(150, Treadmill.getMaxSpeed());
    }

    @Test
    public void selfTestChecksUsbFilesKeysAndBoardRanges() throws Exception {
        ScanResult ap = new ScanResult();
        ap.SSID = "gym";
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(ap));
        AppConfig.HaveIncline = true;
        AppConfig.MinIncline = 0;
        PreferenceFragment f = appConf();
        mount("a.mp3", "music");
        h.board.range(12, 8, 180);
        Activity c = click(f, "CheckDevice");
        TextView result = c.findViewById(R.id.result), display = c.findViewById(R.id.display);
        assertTrue(Harness.waitFor(() -> result.getText().toString().contains("a.mp3不存在"), 10000));
        c.findViewById(R.id.yes).performClick();
        h.board.key(15);
        assertTrue(Harness.waitFor(() -> "你按了速度+".contentEquals(display.getText()), 10000));
        c.findViewById(R.id.yes).performClick();
        String ranges = "当前心跳：0\n速度范围：0.8 ~ 18.0\n扬升范围：0 ~ 12\n";
        Harness.waitFor(() -> ranges.contentEquals(display.getText()), 10000);
        assertEquals(ranges, display.getText().toString());
        c.findViewById(R.id.yes).performClick();
        assertEquals("测试完成", display.getText().toString());
        assertTrue(result.getText().toString().contains("WIFI功能正常"));
    }

    @Test
    public void keyTestShowsTheBoardsKeyCodes() throws Exception {
        TextView display = click(appConf(), "TestKey").findViewById(R.id.display);
        h.board.key(44);
        assertTrue(Harness.waitFor(() -> "44".contentEquals(display.getText()), 10000));
    }

    @Test
    public void screenTestTracesTouchesDrawsDiagonalsAndHidesHeader() throws Exception {
        SettingsJobsTest.newProcess();
        Activity s = click(appConf(), "TestScreen");
        assertEquals(1, Settings.System.getInt(s.getContentResolver(), "pointer_location"));
        ImageView img = s.findViewById(R.id.screen);
        s.onWindowFocusChanged(true);
        assertEquals(img.getWidth(), img.getDrawable().getIntrinsicWidth());
        assertTrue(Harness.waitFor(() -> FloatWindowManager.mTimeWifi.getLayoutParams().height == 6, 10000));
    }

    @Test
    public void usbConfigIsAppliedAndEveryTablePushedAndAcknowledged() throws Exception {
        SettingsJobsTest.state().delete();
        h.start();
        mount("TreadmillConfig.txt", "type = T9\nMaintenancePeriod = 500\nmin_speed = 8\nmax_display_speed = 180\n"
                + "max_incline = 12\nunit = 0xA5\nspeed_1_key = 44,30\nLanguage = de_DE\n");
        assertTrue(Harness.waitFor(() -> toasts().contains("Config sent"), 30000));
        assertEquals(Arrays.asList(0x21, 0x22, 0x20, 0x50, 0x30, 0x60), tablesSent(h));
        byte[] p = h.framesOf(0xA4).stream().filter(f -> f[2] == 0x50).findFirst().get();
        assertEquals(Arrays.asList(8, 180, 0, 12, 0xA5), Arrays.asList(p[3] & 0xFF, p[4] & 0xFF, p[5] & 0xFF, p[6] & 0xFF, p[7] & 0xFF));
        assertTrue(GlobleConfig.ImperialUnit);
        assertEquals("500", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("MaintenancePeriod", null));
        assertTrue(SDCARD_CONFIG.exists());
        assertTrue(Harness.waitFor(() -> "de-DE".equals(system().getProperty("persist.sys.locale")), 30000));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void unansweredTableShowsWriteFailAndStopsThePush() throws Exception {
        h.start();
        h.pty.stop();
        mount("TreadmillConfig.txt", "type = T9\n");
        assertTrue(Harness.waitFor(() -> toasts().contains("Config sent"), 30000));
        assertEquals(Arrays.asList("USB storage inserted", "Sending config...", "Writing the media keys failed", "Config sent"), toasts());
    }

    @Test
    public void badConfigValuesLeaveTheConsoleReady() throws Exception {
        h.start();
        int status = Treadmill.getStatus();
        mount("TreadmillConfig.txt", "type = T9\nMaintenancePeriod = 5x0\nhome_key = x\n");
        assertTrue(Harness.waitFor(() -> toasts().contains("Config sent"), 30000));
        assertEquals(status, Treadmill.getStatus());
        new TreadmillConfig().getAppConfig(); // the next start reads the copy the mount left
    }
}
