package com.telvatec.treadmill;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telvatec.treadmill.activity.PauseDialog;
import com.telvatec.treadmill.activity.RankingActivity;
import com.telvatec.treadmill.activity.XGZHomeActivity;
import com.telvatec.treadmill.bean.AppConfig;
import com.telvatec.treadmill.bean.GlobleConfig;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.SerialPort;
import com.telvatec.treadmill.util.SportPointsDataUtil;
import com.telvatec.treadmill.util.UploadDataUtil;
import com.telvatec.treadmill.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import board.Board;
import cloud.CloudServer;

/** The cloud jobs and the upload of a finished run, from the home screen, on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CloudJobsTest {
    private static final String PASS = "secret1";
    private final Harness h = new Harness();
    private String host;
    private XGZHomeActivity home;

    @After
    public void tearDown() {
        h.stop();
        Utility.isLogin = false;
        Utility.PERSON = null;
    }

    /**
     * Boots logged out, with the user tile, pause and upload as shipped and in metric units (earlier
     * tests may change them). The app reads its host setting once per process, so the server takes
     * that port again.
     */
    private void start() throws Exception {
        GlobleConfig.TestMode = GlobleConfig.ImperialUnit = AppConfig.UseELIGA = AppConfig.NoLogin = AppConfig.NoShowFitshow = false;
        AppConfig.HavePause = true;
        h.start();
        host = System.getProperty("treadmill.host");
        home = h.home.get();
    }

    /** A form post to the server, as a phone or another console sends it. */
    private String post(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(host + path).openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(form.getBytes(UTF_8));
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    /** Registers an account, as the phone app does; returns its uid. */
    private String register(String name, String nickname) throws Exception {
        return new JSONObject(post("/interface/user.php?method=register", "username=" + name + "&password=" + PASS
                + "&nickname=" + nickname + "&gender=1&height=170&weight=60&interest=2&birthday=1990-05-01&signature=Hi"))
                .getString("uid");
    }

    /** A run another console uploaded for this user. */
    private void saved(String uid, String name, String datetime, int metres) throws Exception {
        post("/interface/record.php?method=save", "uid=" + uid + "&username=" + name + "&datetime="
                + URLEncoder.encode(datetime, "UTF-8") + "&type=0&runtime=600&distance=" + metres + "&calories=90");
    }

    /** The user's records the server holds, newest first. */
    private JSONArray records(String uid) throws Exception {
        return new JSONArray(post("/interface/record.php?method=load", "uid=" + uid));
    }

    private boolean holdsOne(String uid) {
        try {
            return records(uid).length() == 1;
        } catch (Exception e) {
            return false;
        }
    }

    private static String daysAgo(int days) {
        return String.format(Locale.US, "%tF %<tT", System.currentTimeMillis() - days * 86400000L);
    }

    private Dialog openLogin() {
        home.findViewById(R.id.user).performClick();
        return ShadowDialog.getLatestDialog();
    }

    private static void type(Dialog d, String user, String password) {
        ((EditText) d.findViewById(R.id.lgoin_accounts)).setText(user);
        ((EditText) d.findViewById(R.id.login_password)).setText(password);
        d.findViewById(R.id.login_btn).performClick();
    }

    private String login(String name) throws Exception {
        start();
        return signIn(name);
    }

    /** Registers and logs in through the home user tile; returns the uid. */
    private String signIn(String name) throws Exception {
        String uid = register(name, name.toUpperCase());
        Dialog d = openLogin();
        type(d, name, PASS);
        assertTrue("logged in", Harness.waitFor(() -> !d.isShowing() && Utility.isLogin, 15000));
        return uid;
    }

    /** The user tile, logged in, opens the user hub. */
    private Activity self() {
        home.findViewById(R.id.user).performClick();
        return Harness.startNext(home);
    }

    private static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        return Harness.startNext(from);
    }

    /** A toast, plain or in the app's own view, showed the text. */
    private boolean toasted(int text) {
        String s = home.getString(text);
        return Harness.waitFor(() -> ShadowToast.showedToast(s) || shadowOf(home.getApplication()).getShownToasts().stream()
                .anyMatch(t -> t.getView() != null && s.equals(text(t.getView(), android.R.id.message))), 15000);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private String shown(int id) {
        return text(home.getWindow().getDecorView(), id);
    }

    /** The system's broadcast when Wi-Fi connects. */
    private static void wifiConnected(Context c) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true);
        c.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info));
    }

    private ShadowConnectivityManager network() {
        return shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // as the start command runs
    public void accountLoginRefusesAWrongPasswordAndTakesTheRightOne() throws Exception {
        start();
        register("ann", "Ann");
        Dialog d = openLogin();
        type(d, "ann", "wrong-pass");
        assertTrue(toasted(R.string.login_fail));
        assertTrue(d.isShowing());
        assertFalse(Utility.isLogin);

        type(d, "ann", PASS);
        assertTrue(toasted(R.string.login_success));
        assertFalse(d.isShowing());
        assertEquals("Ann", shown(R.id.tvUsername));
        assertEquals(View.VISIBLE, home.findViewById(R.id.img_userphoto).getVisibility());
        assertEquals("ann", home.getSharedPreferences("login", 0).getString("username", ""));
    }

    @Test
    public void qrLoginTakesTheAccountAPhoneBinds() throws Exception {
        start();
        register("bob", "Bob");
        Dialog d = openLogin();
        assertEquals(View.VISIBLE, ((View) d.findViewById(R.id.QRCode).getParent()).getVisibility());
        post("/qr/", "m=552&s=" + AppConfig.UUID + "&username=bob&password=" + PASS);
        assertTrue(Harness.waitFor(() -> !d.isShowing(), 15000));
        assertTrue(Utility.isLogin);
        assertEquals("Bob", shown(R.id.tvUsername));
    }

    @Test
    public void wifiConnectLogsInWithTheStoredAccount() throws Exception {
        start();
        register("cat", "Cat");
        home.getSharedPreferences("login", 0).edit().putString("username", "cat").putString("password", PASS).commit();
        wifiConnected(home);
        assertTrue(Harness.waitFor(() -> "Cat".equals(shown(R.id.tvUsername)), 15000));
        assertTrue(Utility.isLogin);
    }

    @Test
    public void logoutForgetsTheAccount() throws Exception {
        login("dan");
        Activity self = self();
        self.findViewById(R.id.btnLoginExit).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Harness.idle();
        assertTrue(self.isFinishing());
        assertFalse(Utility.isLogin);
        assertEquals(home.getString(R.string.fitshow), shown(R.id.tvUsername));
        assertEquals("0", home.getSharedPreferences("login", 0).getString("password", ""));
        assertTrue("the tile offers login again", openLogin().isShowing());
    }

    @Test
    public void statisticsSendsARunSavedOffline() throws Exception {
        String uid = login("gus");
        NetworkInfo up = ((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        network().setActiveNetworkInfo(null);
        UploadDataUtil run = new UploadDataUtil();
        run.initUploadData(600, 1500, 90, 0, "0", new SportPointsDataUtil(), home);
        run.run();
        assertEquals(0, records(uid).length());
        network().setActiveNetworkInfo(up);

        Activity stats = open(self(), R.id.achievement_but);
        assertEquals("1.50", text(stats.getWindow().getDecorView(), R.id.distance_text));
        assertTrue("sent again", Harness.waitFor(() -> holdsOne(uid), 15000));
        assertEquals(1500, records(uid).getJSONObject(0).getInt("distance"));
    }

    private static void drag(View v, int fromY, int toY) {
        long t = SystemClock.uptimeMillis();
        int x = v.getWidth() / 2;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int y = fromY; y > toY; y -= 20) v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, toY, 0));
    }

    @Test
    public void historyLoadsMoreAndDeletes() throws Exception {
        String uid = login("hal");
        for (int i = 0; i < 30; i++) saved(uid, "hal", daysAgo(i), 1000 + i);
        Activity history = open(self(), R.id.record_but);
        ListView list = history.findViewById(R.id.listview);
        assertTrue(Harness.waitFor(() -> list.getCount() == 13, 15000));
        list.setSelection(12);
        Harness.idle();
        View pull = history.findViewById(R.id.refresh_view);
        drag(pull, pull.getHeight() - 50, 50);
        assertTrue("load more: rows 13 to 26", Harness.waitFor(() -> list.getCount() == 26, 15000));

        list.setSelection(0);
        Harness.idle();
        assertEquals("1.000", text(list.getChildAt(0), R.id.distance));
        list.getChildAt(0).findViewById(R.id.item_right).performClick();
        assertTrue(Harness.waitFor(() -> list.getCount() == 25, 15000));
        assertTrue(toasted(R.string.delete_success));
        assertEquals(29, records(uid).length());
        assertEquals(1001, records(uid).getJSONObject(0).getInt("distance"));
    }

    @Test
    public void historyShowsARunWithoutAType() throws Exception {
        String uid = login("tia");
        post("/interface/record.php?method=save", "uid=" + uid + "&username=tia&datetime="
                + URLEncoder.encode(daysAgo(0), "UTF-8") + "&type=&runtime=600&distance=1200&calories=90");
        ListView list = open(self(), R.id.record_but).findViewById(R.id.listview);
        assertTrue(Harness.waitFor(() -> list.getCount() == 1, 15000));
    }

    /** The own header's and then the rows' nicknames, as shown. */
    private static List<String> ranks(ListView list) {
        Harness.idle();
        List<String> out = new ArrayList<>();
        for (String s : Harness.texts(list)) if (s.matches("[A-Z]{3}")) out.add(s);
        return out;
    }

    @Test
    public void rankingAllMonthWeekWithAvatars() throws Exception {
        String ivy = login("ivy");
        String jon = register("jon", "JON"), kim = register("kim", "KIM"), lea = register("lea", "LEA");
        int day = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        saved(ivy, "ivy", daysAgo(0), 3000);
        saved(kim, "kim", daysAgo(0), 5000);
        saved(lea, "lea", String.format(Locale.US, "%tY-%<tm-%02d 08:00:00", new Date(), day > 14 ? 1 : 25), 7000);
        saved(jon, "jon", daysAgo(400), 9000);
        for (String uid : new String[]{jon, kim, lea}) new File(Utility.photo_SDcare + uid + ".png").delete();
        Activity ranking = open(self(), R.id.rank_but);
        ListView list = ranking.findViewById(R.id.rank_list);
        assertTrue(Harness.waitFor(() -> list.getCount() == 5, 15000));
        assertEquals(Arrays.asList("IVY", "JON", "LEA", "KIM", "IVY"), ranks(list));
        assertEquals("4", text(list.getChildAt(0), R.id.rank_id));
        for (int i = 1; i < 4; i++)
            assertTrue("avatar from the server", shadowOf(((BitmapDrawable) ((ImageView) list.getChildAt(i)
                    .findViewById(R.id.photo)).getDrawable()).getBitmap()).getCreatedFromStream() != null);
        ranking.findViewById(R.id.month_rank).performClick();
        assertTrue(Harness.waitFor(() -> list.getCount() == 4, 15000));
        assertEquals(Arrays.asList("IVY", "LEA", "KIM", "IVY"), ranks(list));
        ranking.findViewById(R.id.week_rank).performClick();
        assertTrue(Harness.waitFor(() -> list.getCount() == 3, 15000));
        assertEquals(Arrays.asList("IVY", "KIM", "IVY"), ranks(list));

        // rows that arrive after the tab has changed stay with the tab they were loaded for
        ranking.findViewById(R.id.all_rank).performClick();
        ((RankingActivity) ranking).onHeaderRefresh(null);
        download(ranking).get(15, TimeUnit.SECONDS);
        ranking.findViewById(R.id.month_rank).performClick();
        assertEquals(Arrays.asList("IVY", "LEA", "KIM", "IVY"), ranks(list));
        ranking.findViewById(R.id.all_rank).performClick();
        assertEquals(Arrays.asList("IVY", "JON", "LEA", "KIM", "IVY"), ranks(list));

        // closed while two refreshes are queued: the earlier one still ends after onDestroy
        ActivityController<RankingActivity> again = Robolectric.buildActivity(RankingActivity.class).setup();
        download(again.get()).get(15, TimeUnit.SECONDS);
        again.get().onHeaderRefresh(null);
        AsyncTask<?, ?, ?> earlier = download(again.get());
        again.get().onHeaderRefresh(null);
        again.pause().stop().destroy();
        earlier.get(15, TimeUnit.SECONDS);
        Harness.idle();
    }

    /** The ranking screen's latest download task. */
    private static AsyncTask<?, ?, ?> download(Activity ranking) throws ReflectiveOperationException {
        Field f = RankingActivity.class.getDeclaredField("mDowmloadData");
        f.setAccessible(true);
        return (AsyncTask<?, ?, ?>) f.get(ranking);
    }

    @Test
    public void profileShowsTheAccount() throws Exception {
        login("eve");
        Activity detail = open(self(), R.id.userdetail_but);
        String texts = Harness.texts(detail.getWindow().getDecorView()).toString();
        for (String s : new String[]{"EVE", detail.getString(R.string.female), "1990-05-01", "170 cm", "60 kg", "Hi",
                detail.getResources().getStringArray(R.array.interest_name)[2]})
            assertTrue(s + " in " + texts, texts.contains(s));
    }

    @Test
    public void updateCheckOnWifiRunsTheScriptOfANewerVersion() throws Exception {
        start();
        wifiConnected(h.service);
        assertTrue(Harness.waitFor(() -> ShadowLog.getLogsForTag("UpdateManager").stream()
                .anyMatch(l -> l.msg.equals("versionCode=16 current=16")), 15000));
        assertTrue(Harness.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith("com.telvatec.treadmill.util.UpdateManager$")), 15000));
        assertFalse("no update fetched", new File(home.getFilesDir(), "xgz_update.sh").exists());

        Field versions = CloudServer.class.getDeclaredField("versions");
        versions.setAccessible(true);
        ((Properties) versions.get(h.server)).setProperty("xgz", "17,1.7.0");
        wifiConnected(h.service);
        File log = new File(home.getFilesDir(), "xgz_update.log");
        assertTrue("the script ran through su", Harness.waitFor(() -> log.exists(), 15000));
        assertTrue(new String(Files.readAllBytes(log.toPath()), UTF_8).startsWith("xgz_update.sh ran"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void locationFixSendsTheUsageBeacon() throws Exception {
        h.start();
        Field rows = CloudServer.class.getDeclaredField("rows");
        rows.setAccessible(true);
        List<Map<String, String>> held = (List<Map<String, String>>) rows.get(h.server);
        assertTrue(Harness.waitFor(() -> {
            synchronized (h.server) {
                return !held.isEmpty();
            }
        }, 15000));
        Map<String, String> beacon = held.get(0);
        assertEquals("beacon", beacon.get("kind"));
        assertEquals("39.9087", beacon.get("latitude"));
        assertEquals("116.3975", beacon.get("longitude"));
        assertEquals(AppConfig.Model, beacon.get("model"));
        assertTrue(beacon.get("device").matches("[0-9a-fA-F]{12}"));
    }

    /** The word the server gives today for a weather code. */
    private String weatherInfo(String code) throws Exception {
        return new JSONObject(post("/interface/weather.php", "code=" + code)).getJSONObject("realtime")
                .getJSONObject("weather").getString("info");
    }

    @Test
    @Config(qualifiers = "zh-rCN-w1280dp-h800dp-land-mdpi")
    public void weatherFollowsTheLocationAndTheChosenCity() throws Exception {
        start();
        assertEquals(View.VISIBLE, home.findViewById(R.id.weather).getVisibility());
        assertEquals("北京", shown(R.id.city));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) home.getSystemService(Context.ALARM_SERVICE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        String beijing = weatherInfo("101010100");
        assertTrue(Harness.waitFor(() -> shown(R.id.temperature).endsWith(" ℃ " + beijing), 15000));

        home.findViewById(R.id.weather).performClick();
        Intent pick = shadowOf(home).peekNextStartedActivity();
        Activity city = Harness.startNext(home);
        GridView grid = city.findViewById(R.id.gridView);
        for (int level = 0; level < 3; level++)
            for (int i = 0; i < grid.getCount(); i++)
                if (grid.getItemAtPosition(i).toString().equals("上海")) {
                    grid.performItemClick(null, i, i);
                    break;
                }
        assertTrue(city.isFinishing());
        shadowOf(home).receiveResult(pick, shadowOf(city).getResultCode(), shadowOf(city).getResultIntent());
        assertEquals("上海", shown(R.id.city));
        String shanghai = weatherInfo("101020100");
        assertTrue(Harness.waitFor(() -> shown(R.id.temperature).endsWith(" ℃ " + shanghai), 15000));

        ActivityController<XGZHomeActivity> next = Robolectric.buildActivity(XGZHomeActivity.class).create();
        assertEquals("weather.json shown at the next start", shown(R.id.temperature),
                text(next.get().getWindow().getDecorView(), R.id.temperature));
        next.destroy();
    }

    @Test
    public void finishedRunIsUploadedAndCounted() throws Exception {
        Treadmill.setMaxSpeed(160);
        String uid = login("fay");
        home.findViewById(R.id.quickstart).performClick();
        assertTrue(Harness.waitFor(() -> Treadmill.getStatus() == Treadmill.RUN, 20000));
        h.board.key(SerialPort.UART_KEY_SPEED_16);
        assertTrue("200 m, the least a record takes", Harness.waitFor(() -> Treadmill.getDistance() >= 0.2f, 150000));
        h.board.key(Board.STOP);
        assertTrue(Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof PauseDialog, 60000));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_stop).performClick();
        assertTrue(Harness.waitFor(() -> holdsOne(uid), 15000));
        int metres = records(uid).getJSONObject(0).getInt("distance");
        assertTrue(metres >= 200);
        JSONObject me = new JSONObject(post("/interface/record.php?method=ranking", "uid=" + uid + "&myself=1"))
                .getJSONObject("myself");
        assertEquals(metres, me.getInt("distance"));
        assertEquals("1", me.getString("rank"));
    }

    @Test
    public void failuresShowTheirMessages() throws Exception {
        start();
        int port = h.server.getPort();
        h.server.stop();
        type(openLogin(), "max", PASS);
        assertTrue("server out of reach", toasted(R.string.login_fail));
        h.server = new CloudServer(port, null);
        h.server.start();
        String uid = signIn("max");
        Activity self = self();
        Activity empty = open(self, R.id.record_but);
        assertTrue(Harness.waitFor(() -> empty.findViewById(R.id.nohistoryView).getVisibility() == View.VISIBLE, 15000));

        saved(uid, "max", daysAgo(0), 1200);
        ListView list = open(self, R.id.record_but).findViewById(R.id.listview);
        assertTrue(Harness.waitFor(() -> list.getCount() == 1, 15000));
        h.server.stop();
        list.getChildAt(0).findViewById(R.id.item_right).performClick();
        assertTrue(toasted(R.string.delete_fail));
        assertEquals(1, list.getCount());

        network().setActiveNetworkInfo(null);
        open(self, R.id.rank_but);
        assertEquals(home.getString(R.string.NetworkIsNot), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
