package com.telvatec.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.input.InputManagerGlobal;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.FLoatWindow.InfoFloatView;
import com.telvatec.treadmill.FLoatWindow.StartKeyFloatView;
import com.telvatec.treadmill.FLoatWindow.TimeWifi;
import com.telvatec.treadmill.FLoatWindow.TouchFloatView;
import com.telvatec.treadmill.activity.AppConfActivity;
import com.telvatec.treadmill.activity.AppsDialog;
import com.telvatec.treadmill.activity.LocalMusicActivity;
import com.telvatec.treadmill.activity.LocalVideoActivity;
import com.telvatec.treadmill.activity.SkinActivity;
import com.telvatec.treadmill.activity.XGZHomeActivity;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.FileBean;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.wifi.WifiActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Home screen and media jobs, each from the home screen of a started console. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi", shadows = HomeJobsTest.InjectedKeys.class)
public class HomeJobsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final Harness h = new Harness();
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<MediaPlayer> players = new ArrayList<>();
    private int startId;

    /** Android's input dispatch: keeps the keys the app injects. */
    @Implements(value = InputManagerGlobal.class, isInAndroidSdk = false)
    public static class InjectedKeys extends ShadowInputManagerGlobal {
        static final List<Integer> keys = new CopyOnWriteArrayList<>();

        @Implementation
        protected boolean injectInputEvent(InputEvent e, int mode) {
            if (((KeyEvent) e).getAction() == KeyEvent.ACTION_UP) keys.add(((KeyEvent) e).getKeyCode());
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        InjectedKeys.keys.clear();
    }

    @After
    public void tearDown() {
        ShadowWifiManager.setSignalLevelInPercent(1f);
        AppConfig.CustomAppEnabled = false;
        AppConfig.UserCustomAppList = new HashSet<>();
        h.stop();
    }

    private View home(int id) {
        return h.home.get().findViewById(id);
    }

    private List<View> windows() {
        return ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    private String started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        return i == null ? null : i.getComponent().getClassName();
    }

    private void install(String pkg) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
    }

    private static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 5, 0));
        Harness.idle();
    }

    private int fanFrames(int code) {
        int n = 0;
        for (byte[] f : h.framesOf(0xA3)) if ((f[2] & 0xFF) == 0x80 && (f[3] & 0xFF) == code) n++;
        return n;
    }

    private static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? "" : ((TextView) t.getView().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void headerOverlay() throws Exception {
        ShadowWifiManager.setSignalLevelInPercent(0.5f);
        h.start();
        TimeWifi bar = FloatWindowManager.mTimeWifi;
        assertTrue(windows().contains(bar));
        assertEquals(2, ((ImageView) bar.findViewById(R.id.ico_wifi)).getDrawable().getLevel());

        View bluetooth = bar.findViewById(R.id.img_bluetooth);
        h.board.pulse(80);
        h.board.bluetooth(true);
        assertTrue(Harness.waitFor(() -> bluetooth.getVisibility() == View.VISIBLE, 5000));
        h.board.bluetooth(false);
        assertTrue(Harness.waitFor(() -> bluetooth.getVisibility() == View.INVISIBLE, 5000));

        int off = fanFrames(0x72);
        bar.findViewById(R.id.btn_fan).performClick();
        assertTrue(Harness.waitFor(() -> fanFrames(0x71) == 1, 5000));
        bar.findViewById(R.id.btn_fan).performClick();
        assertTrue(Harness.waitFor(() -> fanFrames(0x72) == off + 1, 5000));

        bar.findViewById(R.id.btn_return).performClick();
        assertTrue(Harness.waitFor(() -> InjectedKeys.keys.contains(KeyEvent.KEYCODE_BACK), 5000));

        bar.findViewById(R.id.ico_wifi).performClick(); // the host has no scan results yet
        assertTrue(Harness.startNext(h.home.get()) instanceof WifiActivity);
        bar.findViewById(R.id.btn_home).performClick();
        Harness.idle();
        assertEquals(XGZHomeActivity.class.getName(), started());

        View blank = bar.findViewById(android.R.id.empty);
        for (int i = 0; i < 7; i++) blank.performClick();
        assertNull(started());
        blank.performClick();
        assertEquals(AppConfActivity.class.getName(), started());
    }

    @Test
    public void ballAndStartKeyOverAnotherApp() throws Exception {
        install("com.google.android.youtube");
        h.start();
        home(R.id.quickapp1).performClick();
        h.home.pause();
        StartKeyFloatView start = FloatWindowManager.mStartKeyFlowView;
        assertTrue(FloatWindowManager.IsTouchFloatViewShown());
        assertTrue(windows().contains(start) && start.getVisibility() == View.VISIBLE);

        View ball = null;
        for (View v : windows()) if (v instanceof TouchFloatView) ball = v;
        tap(ball);
        assertEquals(View.GONE, start.getVisibility());
        assertTrue(Harness.waitFor(() -> FloatWindowManager.mTimeWifi.getLayoutParams().height == 6, 5000));
        tap(ball);
        assertEquals(View.VISIBLE, start.getVisibility());

        tap(start);
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() != Treadmill.STATIC && FloatWindowManager.bigWindow != null, 5000));
        assertFalse(windows().contains(start));
    }

    @Test
    public void dateSettings() throws Exception {
        h.start();
        home(R.id.datetime).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_DATE_SETTINGS, i.getAction());
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(FloatWindowManager.IsTouchFloatViewShown());
    }

    private static ScanResult network(String ssid, String caps, int level) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = caps;
        r.level = level;
        return r;
    }

    @Test
    public void wifiScreen() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(network("Gym", "[ESS]", -50), network("Home", "[WPA2-PSK-CCMP][ESS]", -80)));
        h.start();
        home(R.id.wifi).performClick();
        WifiActivity screen = (WifiActivity) Harness.startNext(h.home.get());
        ListView list = (ListView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Gym    4/4", list.getAdapter().getItem(0));
        assertEquals("Home    4/4", list.getAdapter().getItem(1));

        list.performItemClick(null, 1, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("secret");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        WifiConfiguration joined = wifi.getConfiguredNetworks().get(0);
        assertEquals("\"Home\"", joined.SSID);
        assertEquals("\"secret\"", joined.preSharedKey);
        assertEquals((Integer) joined.networkId, shadowOf(wifi).getLastEnabledNetwork().first);
    }

    private static List<Object> names(GridView grid) {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) out.add(((Map<?, ?>) grid.getAdapter().getItem(i)).get("appName"));
        return out;
    }

    @Test
    public void appsLauncher() throws Exception {
        install("com.netflix.mediaclient");
        install("com.google.android.youtube");
        install("org.example.notes");
        h.start();
        home(R.id.internet).performClick();
        AppsDialog apps = (AppsDialog) ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("com.google.android.youtube", "com.netflix.mediaclient"), names(apps.findViewById(R.id.gridView)));
        apps.dismiss();

        AppConfig.CustomAppEnabled = true;
        AppConfig.UserCustomAppList = new HashSet<>(Arrays.asList("org.example.notes"));
        home(R.id.internet).performClick();
        AppsDialog custom = (AppsDialog) ShadowDialog.getLatestDialog();
        GridView grid = custom.findViewById(R.id.gridView);
        assertEquals(Arrays.asList("org.example.notes"), names(grid));
        grid.performItemClick(null, 0, 0);
        assertEquals("org.example.notes.Main", started());
        assertEquals("org.example.notes.Main", ControlerService.mCurrentActivityName);
        assertFalse(custom.isShowing());
        assertTrue(FloatWindowManager.IsTouchFloatViewShown());
    }

    @Test
    public void quickAppTiles() throws Exception {
        h.start();
        home(R.id.quickapp1).performClick();
        assertNull(started());
        assertNull(shadowOf(app).getNextStartedService());

        install("com.google.android.youtube");
        install("com.android.chrome");
        home(R.id.quickapp1).performClick();
        assertEquals("com.google.android.youtube.Main", started());
        assertEquals(50, shadowOf(app).getNextStartedService().getIntExtra("music_command", 0));
        home(R.id.quickapp2).performClick();
        assertEquals("com.android.chrome.Main", started());
    }

    /** Starts the console with its SD card in, a player that knows each file's length, and the service bindable. */
    private void startMedia() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        h.start();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ControlerService.class), h.service.onBind(null));
    }

    /** Plugs in a USB stick with the given files, each an 8 kHz 8-bit mono WAV of 1 MB of silence (the scans skip smaller files). */
    private void plugUsb(String... names) throws Exception {
        File stick = tmp.newFolder("usb");
        ByteBuffer head = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        int data = 1000000;
        head.put("RIFF".getBytes()).putInt(36 + data).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(data);
        byte[] silence = new byte[data];
        Arrays.fill(silence, (byte) 0x80);
        for (String n : names)
            try (FileOutputStream out = new FileOutputStream(new File(stick, n))) {
                out.write(head.array());
                out.write(silence);
            }
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(stick)));
        assertTrue(until(() -> stick.getPath().equals(GlobleConfig.usb_storage)));
    }

    /** Runs the app until done, handing its startService commands to the running service as Android would. */
    private boolean until(BooleanSupplier done) {
        return Harness.waitFor(() -> {
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) h.service.onStartCommand(i, 0, ++startId);
            return done.getAsBoolean();
        }, 8000);
    }

    private MediaPlayer player() {
        return players.get(players.size() - 1);
    }

    private boolean playing(String path) {
        if (players.isEmpty() || !player().isPlaying()) return false;
        DataSource now = shadowOf(player()).getDataSource();
        return now.equals(DataSource.toDataSource(path)) || now.equals(DataSource.toDataSource(app, Uri.fromFile(new File(path))));
    }

    private static String path(ListView list, int i) {
        return ((FileBean) list.getAdapter().getItem(i)).getPath();
    }

    private static int icon(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void localMusic() throws Exception {
        startMedia();
        home(R.id.localmusic).performClick();
        LocalMusicActivity screen = (LocalMusicActivity) Harness.startNext(h.home.get());
        ListView list = screen.findViewById(R.id.lv_file_list);
        TextView empty = screen.findViewById(R.id.tv_list_empty);
        ImageView play = screen.findViewById(R.id.btn_playpause);
        assertTrue(until(() -> app.getString(R.string.music_list_null).equals(empty.getText().toString())));
        assertEquals(View.VISIBLE, empty.getVisibility());
        play.performClick();
        assertTrue(icon(play) != R.drawable.ic_pause);

        plugUsb("Warm up.wav", "Run.wav", "Cool down.wav", "notes.txt");
        assertTrue(until(() -> list.getAdapter().getCount() == 3));
        String first = path(list, 0), second = path(list, 1);
        list.performItemClick(null, 0, 0);
        assertTrue(until(() -> playing(first) && icon(play) == R.drawable.ic_pause));
        play.performClick();
        assertTrue(until(() -> !player().isPlaying() && icon(play) == R.drawable.ic_play));
        play.performClick();
        assertTrue(until(() -> playing(first) && icon(play) == R.drawable.ic_pause));
        screen.findViewById(R.id.btn_next).performClick();
        assertTrue(until(() -> playing(second)));

        h.board.key(11);
        assertTrue(until(() -> playing(first)));
        h.board.key(10);
        assertTrue(until(() -> playing(second)));
        h.board.key(1);
        assertTrue(until(() -> !player().isPlaying() && icon(play) == R.drawable.ic_play));
        h.board.key(1);
        assertTrue(until(() -> playing(second) && icon(play) == R.drawable.ic_pause));
        h.board.key(9); // mute, unmute, mute: a player's volume reads 0 here until first set
        h.board.key(9);
        assertTrue(until(() -> shadowOf(player()).getLeftVolume() == 1));
        h.board.key(9);
        assertTrue(until(() -> shadowOf(player()).getLeftVolume() == 0));

        ImageView mode = screen.findViewById(R.id.btn_playmode);
        mode.performClick();
        assertTrue(until(() -> ((ControlerService.LocalBinder) h.service.onBind(null)).getPlayMode() == 1));
        assertEquals(R.drawable.music_random, icon(mode));
    }

    @Test
    public void localVideo() throws Exception {
        startMedia();
        plugUsb("Trail.mp4", "Beach.mp4", "Hills.mp4");
        home(R.id.localvideo).performClick();
        LocalVideoActivity screen = (LocalVideoActivity) Harness.startNext(h.home.get());
        ListView list = screen.findViewById(R.id.lv_file_list);
        ImageView play = screen.findViewById(R.id.btn_playpause);
        assertTrue(until(() -> list.getAdapter().getCount() == 3));
        String first = path(list, 0), second = path(list, 1);
        list.performItemClick(null, 0, 0);
        assertTrue(until(() -> playing(first)));
        assertEquals("00:02:05", ((TextView) screen.findViewById(R.id.tex_total_time)).getText().toString());

        h.board.key(10);
        assertTrue(until(() -> playing(second)));
        h.board.key(11);
        assertTrue(until(() -> playing(first)));
        h.board.key(1);
        assertTrue(until(() -> !player().isPlaying() && icon(play) == R.drawable.ic_play));
        h.board.key(1);
        assertTrue(until(() -> playing(first) && icon(play) == R.drawable.ic_pause));

        // a file that cannot be opened puts the play icon back
        ShadowMediaPlayer.addException(DataSource.toDataSource(app, Uri.fromFile(new File(path(list, 2)))), new IOException());
        list.performItemClick(null, 2, 2);
        assertTrue(until(() -> icon(play) == R.drawable.ic_play));
    }
    @Test
    public void wallpaper() throws Exception {
        h.start();
        home(R.id.skin).performClick();
        SkinActivity skin = (SkinActivity) Harness.startNext(h.home.get());
        GridView grid = skin.findViewById(R.id.gridView);
        assertEquals(View.VISIBLE, grid.getChildAt(0).findViewById(R.id.flag).getVisibility());

        grid.performItemClick(grid.getChildAt(2), 2, 2);
        Harness.idle();
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.flag).getVisibility());
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.flag).getVisibility());
        assertEquals("drawable://" + R.drawable.wallpaper3, app.getSharedPreferences("skin", 0).getString("wallpaper", ""));
        h.home.pause().resume();
        assertEquals(R.drawable.wallpaper3_mini, shadowOf(home(R.id.root).getBackground()).getCreatedFromResId());
    }

    @Test
    public void cleaningAndLowStorage() throws Exception {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get("/proc")); // a full card: no usable space
        h.start();
        ActivityManager.MemoryInfo mem = new ActivityManager.MemoryInfo();
        mem.availMem = 500L << 20;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(am).setMemoryInfo(mem);
        home(R.id.cleancache).performClick();
        Harness.idle();
        assertEquals(app.getString(R.string.starting_clean), toast());
        ActivityManager.MemoryInfo freed = new ActivityManager.MemoryInfo();
        freed.availMem = 800L << 20;
        shadowOf(am).setMemoryInfo(freed);
        assertTrue(Harness.waitFor(() -> toast().equals(app.getString(R.string.total_free, 300)), 5000));

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms())
            if ("com.telvatec.action.ONE_HOUR".equals(shadowOf(a.operation).getSavedIntent().getAction()))
                shadowOf(alarms).fireAlarm(a);
        assertTrue(Harness.waitFor(() -> FloatWindowManager.mInfoFloatView != null, 5000));
        InfoFloatView prompt = FloatWindowManager.mInfoFloatView;
        assertTrue(windows().contains(prompt));
        assertTrue(Harness.texts(prompt).contains(app.getString(R.string.sdcard_low)));
        prompt.findViewById(R.id.btn_cancel).performClick();
        assertTrue(Harness.waitFor(() -> !windows().contains(prompt), 5000));
    }

    @Test
    public void volumeAndMuteKeys() throws Exception {
        h.start();
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        h.board.key(7);
        assertTrue(Harness.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 8, 5000));
        h.board.key(8);
        assertTrue(Harness.waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7, 5000));
        h.board.key(9);
        assertTrue(Harness.waitFor(() -> InjectedKeys.keys.contains(KeyEvent.KEYCODE_MUTE), 5000));
    }
}
