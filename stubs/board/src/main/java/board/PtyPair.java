// Part of the motor board stand-in: a raw PTY pair joined by socat, the serial cable between console and board.
package board;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class PtyPair {
    public final File app, board;
    private final Process socat;

    public PtyPair(File dir) throws IOException, InterruptedException {
        app = new File(dir, "app");
        board = new File(dir, "board");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + app, "pty,raw,echo=0,link=" + board)
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; !(app.exists() && board.exists()); i++) {
            if (i == 50 || !socat.isAlive()) throw new IOException("socat gave no PTY pair in " + dir);
            Thread.sleep(100);
        }
    }

    /** A pair in a new temporary directory. */
    public static PtyPair start() throws IOException, InterruptedException {
        return new PtyPair(Files.createTempDirectory("board").toFile());
    }

    public void stop() {
        socat.destroy();
    }
}
