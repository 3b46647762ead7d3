// Stand-in for Android's hidden android.os.SystemProperties: the properties live in a file,
// path from -Dsupertool.state (default: supertool-state.properties in java.io.tmpdir).
package android.os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class SystemProperties {
    private static final File STATE = new File(System.getProperty("supertool.state",
            new File(System.getProperty("java.io.tmpdir"), "supertool-state.properties").getPath()));

    private static Properties load() {
        Properties props = new Properties();
        if (STATE.exists()) {
            try (InputStream in = new FileInputStream(STATE)) {
                props.load(in);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return props;
    }

    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String def) {
        return load().getProperty(key, def);
    }

    public static void set(String key, String val) {
        Properties props = load();
        props.setProperty(key, val);
        try (OutputStream out = new FileOutputStream(STATE)) {
            props.store(out, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
