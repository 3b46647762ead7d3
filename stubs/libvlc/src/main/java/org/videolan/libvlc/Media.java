// Stand-in for libVLC: a media file. Its length comes from the file's QuickTime/MP4 movie header
// (mvhd); a file without one has the length of system property libvlc.length (ms, default 60000).
// A missing file has length -1 and cannot be played.
package org.videolan.libvlc;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

public class Media {
    final String path;

    public Media(LibVLC libVLC, String path) {
        this.path = path;
    }

    public void release() {
    }

    long getLength() {
        if (!new File(path).isFile()) return -1;
        try (RandomAccessFile f = new RandomAccessFile(path, "r")) {
            return mvhd(f, f.length());
        } catch (IOException e) {
            return Long.getLong("libvlc.length", 60000);
        }
    }

    // Walks the atoms up to end, into moov, to the movie header: duration / time scale.
    private static long mvhd(RandomAccessFile f, long end) throws IOException {
        while (f.getFilePointer() + 8 <= end) {
            long start = f.getFilePointer(), size = f.readInt() & 0xFFFFFFFFL;
            int type = f.readInt();
            if (type == 0x6D6F6F76) return mvhd(f, start + size); // moov
            if (type == 0x6D766864) { // mvhd
                boolean v1 = f.readInt() >>> 24 == 1;
                f.skipBytes(v1 ? 16 : 8);
                long scale = f.readInt() & 0xFFFFFFFFL;
                long duration = v1 ? f.readLong() : f.readInt() & 0xFFFFFFFFL;
                return duration * 1000 / scale;
            }
            if (size < 8) break;
            f.seek(start + size);
        }
        throw new IOException("no movie header");
    }
}
