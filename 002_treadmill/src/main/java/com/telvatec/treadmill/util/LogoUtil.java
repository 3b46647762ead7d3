/*
 * Reads and rewrites the ENTRlogo.bmp entry of the resource image on /dev/block/rknand_resource.
 * dump and insertLogo both first call init, which tries to chown the node to this app's uid
 * through su when it is not readable and writable. They then check the "RSCE" magic, read the
 * entry count and walk the 512-byte entry records that start at byte 512. dump copies the entry's
 * bytes to a file on /sdcard, and insertLogo overwrites the entry's data in place and rewrites its
 * size field. Exceptions, including init's SecurityException, are printed and swallowed.
 */
package com.telvatec.treadmill.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class LogoUtil {


    private static final String TAG = "LogoUtil";

    public static void dump() {
        try {
            init();
            RandomAccessFile aFile = new RandomAccessFile("/dev/block/rknand_resource", "r");

            byte[] buf = new byte[1024];
            // Header layout: a 4-byte magic, then 8 skipped bytes, then a little-endian entry
            // count at bytes 12 to 15.
            aFile.read(buf, 0, 4);
            String magic = new String(buf, 0, 4);
            System.out.println(magic);
            if (!magic.equals("RSCE")) {
                System.err.println("is not resouce image");
                aFile.close();
                return;
            }
            aFile.skipBytes(8);
            aFile.read(buf, 0, 4);
            int rescount = byteArrayToIntL(buf);
            System.out.println("rescount=" + rescount);
            // The entry table begins at byte 512. Each loop read consumes one 512-byte record, so
            // record i sits at 512 + i*512.
            aFile.seek(512);
            for (int i = 0; i < rescount; i++) {
                aFile.read(buf, 0, 512);
                // The first 256 bytes of a record hold the zero-padded name. contains() still
                // matches despite the trailing NUL characters.
                String filename = new String(buf, 0, 256);
                System.out.println("filename=" + filename.trim());
                if (filename.contains("ENTRlogo.bmp")) {
                    System.out.println("find ENTRlogo.bmp");
                    // Bytes 260 to 263 hold the data offset in 512-byte blocks, and bytes 264 to
                    // 267 hold the byte size. For example, offset 40 puts the data at byte 20480.
                    int offset = byteArrayToIntL(Arrays.copyOfRange(buf, 260, 264));
                    int size = byteArrayToIntL(Arrays.copyOfRange(buf, 264, 268));
                    System.out.println("offset=" + offset);
                    System.out.println("size=" + size);
                    aFile.seek(offset * 512);
                    FileOutputStream out = new FileOutputStream("/sdcard/" + "23" + "out.bmp");
                    try {
                        do {
                            // Copies at most 1024 bytes (the buffer length) per pass until size
                            // bytes are written.
                            int l = aFile.read(buf, 0, Math.min(buf.length, size));
                            out.write(buf, 0, l);
                            size -= l;
                        } while (size > 0);
                    } finally {
                        // Closes both files here. The break then reaches the second aFile.close,
                        // which has no effect on an already closed RandomAccessFile.
                        out.close();
                        aFile.close();
                    }
                    break;
                }

            }

            aFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void insertLogo(String logofile) {
        try {
            init();


            // This opens the device node that init() prepares.
            RandomAccessFile aFile = new RandomAccessFile("/dev/block/rknand_resource", "rw");

            byte[] buf = new byte[1024];
            aFile.read(buf, 0, 4);
            String magic = new String(buf, 0, 4);
            System.out.println(magic);
            if (!magic.equals("RSCE")) {
                System.err.println("is not resouce image");
                aFile.close();
                return;
            }
            aFile.skipBytes(8);
            aFile.read(buf, 0, 4);
            int rescount = byteArrayToIntL(buf);
            System.out.println("rescount=" + rescount);
            aFile.seek(512);
            for (int i = 0; i < rescount; i++) {
                aFile.read(buf, 0, 512);
                String filename = new String(buf, 0, 256);
                System.out.println("filename=" + filename.trim());
                if (filename.contains("ENTRlogo.bmp")) {
                    System.out.println("find ENTRlogo.bmp");
                    int offset = byteArrayToIntL(Arrays.copyOfRange(buf, 260, 264));
                    int size = byteArrayToIntL(Arrays.copyOfRange(buf, 264, 268));
                    System.out.println("offset=" + offset);
                    System.out.println("size=" + size);
                    aFile.seek(offset * 512);
                    FileInputStream in = new FileInputStream(logofile);
                    // available() is taken as the whole length of the input file.
                    int filesize = in.available();
                    System.out.println("image size =" + filesize);
                    // The new logo may fill the entry's size rounded up to whole 512-byte blocks.
                    // Size 1000 gives (1511/512)*512 = 1024, so up to 1024 bytes fit.
                    if (filesize > (size + 511) / 512 * 512) {
                        System.err.println("logo does not fit in existing entry");
                        in.close();
                        break;
                    }
                    int logosize = filesize;
                    do {
                        int l = in.read(buf, 0, Math.min(buf.length, logosize));
                        aFile.write(buf, 0, l);
                        logosize -= l;
                    } while (logosize > 0);
                    in.close();
                    // Zero-fills the rest of the last block. For filesize 1000, 1000 % 512 = 488,
                    // so 24 zero bytes complete the 1024-byte span.
                    if (filesize % 512 != 0) {

                        int filllen = 512 - filesize % 512;
                        System.out.println("fill zero count=" + filllen);
                        for (int j = 0; j < filllen; j++)
                            buf[j] = 0;
                        aFile.write(buf, 0, filllen);
                    }
                    // File position of record i's size field: table start 512, plus i records of
                    // 512, plus 264 within the record.
                    long orgsize_filed = 512 + i * 512 + 264;
                    aFile.seek(orgsize_filed);
                    // The old size is read back only for logging.
                    aFile.read(buf, 0, 4);
                    int orgsize = byteArrayToIntL(buf);
                    System.out.println("size org=" + orgsize);

                    aFile.seek(orgsize_filed);
                    // Encodes filesize little-endian to match byteArrayToIntL. The top byte is
                    // masked with 0x0f, so only values below 2^28 are stored intact.
                    buf[0] = (byte) (filesize & 0xff);
                    buf[1] = (byte) ((filesize >> 8) & 0xff);
                    buf[2] = (byte) ((filesize >> 16) & 0xff);
                    buf[3] = (byte) ((filesize >> 24) & 0x0f);
                    // Decodes the bytes just built, only for the log line.
                    int newsize = byteArrayToIntL(buf);
                    System.out.println("size org=" + newsize);
                    aFile.write(buf, 0, 4);
                    break;
                }

            }

            aFile.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * byte数组 转 int，高位在前
     */
    public static int byteArrayToIntH(byte[] b) {

        // Each byte is masked with 0xFF so negative bytes do not sign-extend. For example,
        // {0x00,0x00,0x01,0x02} gives 0x0102 = 258.
        return b[3] & 0xFF | (b[2] & 0xFF) << 8 | (b[1] & 0xFF) << 16
                | (b[0] & 0xFF) << 24;

    }

    /**
     * byte数组 转 int，低位在前
     */
    public static int byteArrayToIntL(byte[] b) {

        // Reads only the first four bytes, in reverse order to byteArrayToIntH. For example,
        // {0x02,0x01,0x00,0x00} gives 258.
        return b[0] & 0xFF | (b[1] & 0xFF) << 8 | (b[2] & 0xFF) << 16
                | (b[3] & 0xFF) << 24;


    }

    /**
     * Returns quietly when the node does not exist, leaving the caller's open to fail. When access
     * is lacking, it writes a chown of the node to this uid, followed by exit, into su. It then
     * requires a zero exit status plus read and write access, and any failure ends in
     * SecurityException.
     */
    private static void init() {
        File f = new File("/dev/block/rknand_resource");
        if (!f.exists())
            return;
        try {
            if (!f.canRead() || !f.canWrite()) {
                Process p;
                p = Runtime.getRuntime().exec("/system/xbin/su");
                String cmd = "chown " + android.os.Process.myUid() + " " + f.getAbsolutePath() + "\n"
                        + "exit\n";
                p.getOutputStream().write(cmd.getBytes());
                p.getOutputStream().close();
                if ((p.waitFor() != 0) || !f.canRead() || !f.canWrite()) {
                    Log.i(TAG, "init serial fail!");
                    throw new SecurityException();
                }
                Log.i(TAG, "init serial successful!");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new SecurityException();
        }
    }
}
