// Stand-in for the treadmill's motor board: speaks the console's serial protocol on a byte stream
// (a PTY end from PtyPair, or any stream pair in-process), follows the belt commands it gets and
// sends keys, safety key, drive errors, heart rate, steps and ELIGA data on request.
package board;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Board implements Runnable {
    public static final int INCLINE_UP = 13, INCLINE_DOWN = 14, SPEED_UP = 15, SPEED_DOWN = 16;
    public static final int START = 71, STOP = 72, SAFETY_OFF = 73, SAFETY_ON = 78;

    private final InputStream in;
    private final OutputStream out;
    private final List<byte[]> frames = new ArrayList<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "board-timer");
        t.setDaemon(true);
        return t;
    });
    private int version = 10, minSpeed = 10;
    private volatile int speed, target, incline;
    private volatile boolean passive, counting, link;
    private volatile int bpm;
    private int ticks, seconds;
    private double metres;

    public Board(InputStream in, OutputStream out) {
        this.in = in;
        this.out = out;
    }

    /** Starts the reader and the belt's 100 ms clock on daemon threads; returns the reader. */
    public Thread start() {
        Thread t = new Thread(this, "board-reader");
        t.setDaemon(true);
        t.start();
        timer.scheduleAtFixedRate(this::tick, 100, 100, TimeUnit.MILLISECONDS);
        return t;
    }

    public void run() {
        try {
            while (true) {
                if (read() != 0xFB) continue;
                int cmd = read();
                byte[] f = new byte[cmd == 0xA0 ? 12 : cmd == 0xA4 || cmd == 0xA6 ? 17 : 6];
                f[0] = (byte) 0xFB;
                f[1] = (byte) cmd;
                for (int i = 2; i < f.length; i++) f[i] = (byte) read();
                if (sum(f, 1, f.length - 3) != (f[f.length - 2] & 0xFF)) continue;
                synchronized (frames) {
                    frames.add(f);
                    frames.notifyAll();
                }
                handle(f);
            }
        } catch (IOException e) {
            timer.shutdown();
        }
    }

    private int read() throws IOException {
        int b = in.read();
        if (b < 0) throw new EOFException();
        return b;
    }

    private void handle(byte[] f) {
        int cmd = f[1] & 0xFF, sub = f[2] & 0xFF, p = f[3] & 0xFF;
        switch (cmd) {
            case 0x00:
                target = 0;
                incline = sub;
                if (passive && !counting) endPassive();
                break;
            case 0x01:
                speed = target = 0;
                break;
            case 0x07:
            case 0x0A:
                if ((sub & 0x80) != 0) p += 0x80;
                incline = sub & 0x7F;
                if (cmd == 0x07) target = p;
                else { speed = p; target = 0; }
                break;
            case 0xA0:
                int s = f[8] & 0xFF, i = f[9] & 0xFF;
                if (s == 0 && i == 0xFF) { speed = target = 0; break; }
                if ((i & 0x80) != 0) s += 0x80;
                speed = target = s;
                incline = i & 0x7F;
                break;
            case 0xA2:
                if (passive && p == 4) countDown();
                break;
            case 0xA3:
                if (sub == 0x10 || sub == 0x04) send(ack(0xFB, 0xA3, sub, 0, 0, 0xFC));
                break;
            case 0xA4:
                if (sub != 0x70) send(ack(0xFB, 0xA4, sub, 0, 0, 0xFC));
                break;
            case 0xA6:
                if (sub == 0x10) send(ack(0xFD, 0xA6, 0x10, version >> 8, version, 0xFE));
                break;
        }
    }

    // 17-byte frame: head, a, b, two data bytes, ten zeros, checksum of bytes 1..14, trailer
    private static byte[] ack(int head, int a, int b, int d0, int d1, int tail) {
        byte[] f = new byte[17];
        f[0] = (byte) head;
        f[1] = (byte) a;
        f[2] = (byte) b;
        f[3] = (byte) d0;
        f[4] = (byte) d1;
        f[15] = (byte) sum(f, 1, 14);
        f[16] = (byte) tail;
        return f;
    }

    private static int sum(byte[] f, int from, int to) {
        int s = 0;
        for (int i = from; i <= to; i++) s += f[i] & 0xFF;
        return s & 0xFF;
    }

    /** Sends FD code payload... cks FE. */
    public void sendFrame(int code, int... payload) {
        byte[] f = new byte[payload.length + 4];
        f[0] = (byte) 0xFD;
        f[1] = (byte) code;
        for (int i = 0; i < payload.length; i++) f[i + 2] = (byte) payload[i];
        f[f.length - 2] = (byte) sum(f, 1, f.length - 3);
        f[f.length - 1] = (byte) 0xFE;
        send(f);
    }

    private synchronized void send(byte[] f) {
        try {
            out.write(f);
            out.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** One key press; the safety key (73) and drive errors (79-99) also stop the belt. */
    public void key(int k) {
        if (k == SAFETY_OFF || (k >= 79 && k <= 99)) {
            speed = target = 0;
            passive = false;
        }
        sendFrame(0x20, 1, k);
    }

    /** Drive error E01..E21 (keys 79-99). */
    public void error(int n) {
        key(0x4E + n);
    }

    /** Heart rate, sent with the link state that the board has. */
    public void pulse(int bpm) {
        this.bpm = bpm;
        sendFrame(0x40, link ? 0xAA : 0, bpm);
    }

    /** The board's Bluetooth link to a phone (0xAA when connected), sent with the last pulse. */
    public void bluetooth(boolean on) {
        link = on;
        pulse(bpm);
    }

    public void step() {
        sendFrame(0x55, 0xA5, 0x5A);
    }

    /** ELIGA running data: distance in cm, steps, stride in cm, touchdown time in ms. */
    public void pro(int distanceCm, int steps, int strideCm, int touchMs) {
        sendFrame(0x76, distanceCm >> 24, distanceCm >> 16, distanceCm >> 8, distanceCm,
                steps >> 24, steps >> 16, steps >> 8, steps, strideCm >> 8, strideCm, touchMs >> 8, touchMs);
    }

    /** Speed range (0.1 units) and maximum incline in board units; minSpeed also starts a board-driven run. */
    public void range(int maxIncline, int minSpeed, int maxSpeed) {
        this.minSpeed = minSpeed;
        sendFrame(0x80 | maxIncline, minSpeed | (maxSpeed > 255 ? 0x40 : 0), maxSpeed > 255 ? maxSpeed - 128 : maxSpeed);
    }

    public void setVersion(int tenths) {
        version = tenths;
    }

    /** Board-driven run: count-down 3, 2, 1 (0x72), then the board runs the belt and reports it (0x70). */
    public void boardRun() {
        passive = true;
        seconds = 0;
        metres = 0;
        countDown();
    }

    private void countDown() {
        counting = true;
        for (int n = 3; n > 0; n--) {
            int v = n;
            timer.schedule(() -> sendFrame(0x72, 0, v), (3 - n) * 1000L, TimeUnit.MILLISECONDS);
        }
        timer.schedule(() -> {
            counting = false;
            if (passive) target = minSpeed;
        }, 3000, TimeUnit.MILLISECONDS);
    }

    private void endPassive() {
        passive = false;
        speed = target = 0;
    }

    // The belt moves toward its target by 0.1 per 100 ms; in a board-driven run it reports each second.
    private void tick() {
        if (speed < target) speed++;
        else if (speed > target) speed--;
        if (++ticks % 10 != 0 || !passive || counting) return;
        if (speed > 0) {
            seconds++;
            metres += speed / 36.0;
        }
        int m = (int) metres, c = (int) (metres * 0.6), s = speed, i = incline;
        if (s > 255) { s -= 0x80; i |= 0x80; }
        sendFrame(0x70, seconds >> 8, seconds, m >> 8, m, c >> 8, c, s, i);
    }

    public int getSpeed() {
        return speed;
    }

    public int getIncline() {
        return incline;
    }

    public boolean isPassive() {
        return passive;
    }

    /** Every well-formed frame received so far. */
    public List<byte[]> frames() {
        synchronized (frames) {
            return new ArrayList<>(frames);
        }
    }

    /** Waits for the next frame whose byte 1 is cmd; null on timeout. */
    public byte[] await(int cmd, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        synchronized (frames) {
            for (int seen = frames.size(); ; seen = frames.size()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                frames.wait(left);
                for (int i = seen; i < frames.size(); i++)
                    if ((frames.get(i)[1] & 0xFF) == cmd) return frames.get(i);
            }
        }
    }

    static String hex(byte[] f) {
        StringBuilder b = new StringBuilder();
        for (byte x : f) b.append(String.format("%02X ", x));
        return b.toString().trim();
    }

    /**
     * Runs on the PTY end given, or on a new socat pair whose app end it prints. Reads commands
     * from stdin: key K, error N, pulse BPM, bt on|off, step [N], pro D S R T, range I MIN MAX, run, frames.
     */
    public static void main(String[] args) throws Exception {
        String path;
        if (args.length > 0) {
            path = args[0];
        } else {
            PtyPair pair = PtyPair.start();
            path = pair.board.getPath();
            System.out.println(pair.app.getPath());
            Runtime.getRuntime().addShutdownHook(new Thread(pair::stop));
        }
        Board board = new Board(new FileInputStream(path), new FileOutputStream(path));
        Thread reader = board.start();
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = stdin.readLine()) != null; ) {
            String[] w = line.trim().split("\\s+");
            int[] n = new int[w.length];
            for (int i = 1; i < w.length && !w[0].equals("bt"); i++) n[i] = Integer.decode(w[i]);
            switch (w[0]) {
                case "key": board.key(n[1]); break;
                case "error": board.error(n[1]); break;
                case "pulse": board.pulse(n[1]); break;
                case "bt": board.bluetooth(w.length > 1 && w[1].equals("on")); break;
                case "step": for (int i = 0; i < (w.length > 1 ? n[1] : 1); i++) board.step(); break;
                case "pro": board.pro(n[1], n[2], n[3], n[4]); break;
                case "range": board.range(n[1], n[2], n[3]); break;
                case "run": board.boardRun(); break;
                case "frames": for (byte[] f : board.frames()) System.out.println(hex(f)); break;
                default: System.out.println("speed " + board.getSpeed() + " incline " + board.getIncline());
            }
        }
        reader.join();
    }
}
