package com.telvatec.treadmill;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvatec.treadmill.FLoatWindow.FloatWindowManager;
import com.telvatec.treadmill.activity.XGZHomeActivity;
import com.telvatec.treadmill.controler.ControlerService;
import com.telvatec.treadmill.controler.Treadmill;
import com.telvatec.treadmill.util.KeyProcess;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import board.Board;
import board.PtyPair;
import cloud.CloudServer;

/**
 * Starts the console as the device would: the stand-in board on a PTY pair, the stand-in cloud
 * server on this machine, then MyApplication, the launcher activity and the ControlerService it
 * starts. stop() ends what a power-off would end.
 */
public class Harness {
    public PtyPair pty;
    public Board board;
    public CloudServer server;
    public ActivityController<XGZHomeActivity> home;
    public ControlerService service;
    private ServiceController<ControlerService> serviceController;
    /** The app reads its host once per process, so every server of this JVM takes one port. */
    private static final int PORT;

    static {
        try (ServerSocket free = new ServerSocket(0)) {
            PORT = free.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("treadmill.host", "http://127.0.0.1:" + PORT);
    }

    public Harness start() throws Exception {
        newProcess();
        pty = PtyPair.start();
        System.setProperty("serialport.device", pty.app.getPath());
        board = new Board(new FileInputStream(pty.board), new FileOutputStream(pty.board));
        board.start();
        server = new CloudServer(PORT, null);
        server.start();
        home = Robolectric.buildActivity(XGZHomeActivity.class).setup();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        serviceController = Robolectric.buildService(ControlerService.class, started).create().startCommand(0, 1);
        service = serviceController.get();
        idle();
        return this;
    }

    /**
     * Statics of the app that a new process starts without: the overlays and their window manager,
     * ignored keys, the start-key listener, the last pulse, the home screen's first-start checks.
     */
    private static void newProcess() throws ReflectiveOperationException {
        for (Field f : FloatWindowManager.class.getDeclaredFields())
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(null, null);
            }
        Field f = KeyProcess.class.getDeclaredField("keys");
        f.setAccessible(true);
        ((Map<?, ?>) f.get(null)).clear();
        ControlerService.setOnClickStartKey(null);
        Treadmill.setPulse(0);
        f = XGZHomeActivity.class.getDeclaredField("FirstTime");
        f.setAccessible(true);
        f.set(null, true);
    }

    /** Runs the main looper's due work. */
    public static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app's threads and the board work, running the main looper, until done or timeout. */
    public static boolean waitFor(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            ShadowLooper.idleMainLooper(20, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        return done.getAsBoolean();
    }

    /** The board's frames received so far whose command byte is cmd. */
    public List<byte[]> framesOf(int cmd) {
        List<byte[]> out = new ArrayList<>();
        for (byte[] f : board.frames()) if ((f[1] & 0xFF) == cmd) out.add(f);
        return out;
    }

    /** The activity on top, as Robolectric's activity stack has it. */
    public static Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) return null;
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return Robolectric.buildActivity(c, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The visible texts of a view tree, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    /**
     * Power-off: destroys the service and ends its looping threads (the serial monitor may still
     * wait in a read, and on the device the process ends with it), then the server and the board's
     * PTY pair.
     */
    public void stop() {
        try {
            destroyService();
        } finally {
            endAppThreads();
            if (server != null) server.stop();
            if (pty != null) pty.stop();
        }
    }

    /** Destroys the service, once, and its tick executor. */
    public void destroyService() {
        if (serviceController == null) return;
        try {
            Field f = ControlerService.class.getDeclaredField("scheduledExecutor");
            f.setAccessible(true);
            ExecutorService tick = (ExecutorService) f.get(service);
            serviceController.destroy();
            serviceController = null;
            if (tick != null) tick.shutdownNow();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("deprecation")
    private static void endAppThreads() {
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getClass().getName().matches(".*ControlerService\\$(SerialPortMonitor|Update|OneSecond|M100ms)Thread")) t.stop();
    }

    public static File png(String name) {
        File dir = new File("target/screens");
        dir.mkdirs();
        return new File(dir, name + ".png");
    }
}
