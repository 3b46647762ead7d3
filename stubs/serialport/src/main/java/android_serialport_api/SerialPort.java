// Stand-in for the android_serialport_api library: its native part opens and sets up the serial device.
// Here the line settings are those of the device itself (the stand-in board's PTY is raw), and the
// system property serialport.device, when set, names the device to open instead of the given one.
package android_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        String path = System.getProperty("serialport.device", device.getPath());
        mFileInputStream = new FileInputStream(path);
        mFileOutputStream = new FileOutputStream(path);
    }

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    public void close() throws IOException {
        mFileInputStream.close();
        mFileOutputStream.close();
    }
}
