package com.telvatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemProperties;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.Locale;

public class SupertoolTest {
    private static File state;

    @BeforeClass
    public static void useOwnState() throws Exception {
        state = File.createTempFile("supertool", ".properties");
        state.deleteOnExit();
        System.setProperty("supertool.state", state.getPath());
    }

    @Before
    public void clearState() {
        state.delete();
        System.clearProperty("supertool.tasks");
    }

    private static String run(boolean err, String... args) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        PrintStream old = err ? System.err : System.out;
        PrintStream out = new PrintStream(buf, true);
        if (err) System.setErr(out); else System.setOut(out);
        try {
            supertool.main(args);
        } finally {
            if (err) System.setErr(old); else System.setOut(old);
        }
        return buf.toString();
    }

    @Test
    public void setlangPersistsLocale() {
        run(false, "setlang", "de_DE");
        assertEquals("de", SystemProperties.get("persist.sys.language"));
        assertEquals("DE", SystemProperties.get("persist.sys.country"));
        assertEquals("de-DE", SystemProperties.get("persist.sys.locale"));
        assertEquals("de-DE", SystemProperties.get("config.locale"));
        run(false, "setlang", "en");
        assertEquals("en", SystemProperties.get("persist.sys.locale"));
        assertEquals("", SystemProperties.get("persist.sys.country"));
    }

    @Test
    public void getCurrentActivityBroadcastsTopTask() {
        System.setProperty("supertool.tasks", "com.telvatec.treadmill/.activity.XGZHomeActivity,a.b/.C");
        String out = run(false, "getCurrentActivity");
        assertTrue(out, out.contains("action=com.telvatec.action.GET_CURRENTACTIVITY;"));
        assertTrue(out, out.contains("S.activity=com.telvatec.treadmill.activity.XGZHomeActivity;"));
        assertTrue(out, out.contains("S.packageName=com.telvatec.treadmill;"));
        assertTrue(out, !out.contains("a.b.C"));
        System.clearProperty("supertool.tasks");
        assertEquals("", run(false, "getCurrentActivity"));
    }

    @Test
    public void noArgumentPrintsUsage() {
        assertEquals(String.format("setlang zh_CN | en_US%ngetCurrentActivity%n"), run(true));
        assertTrue(!state.exists());
    }

    @Test
    public void langToLocaleRules() {
        assertEquals(new Locale("zh", "CN"), supertool.langToLocale("zh_CN"));
        assertEquals(new Locale("en", "US"), supertool.langToLocale("EN_us"));
        assertEquals(new Locale("de"), supertool.langToLocale("de"));
        assertEquals(new Locale("", "US"), supertool.langToLocale("eng_US"));
        assertEquals(new Locale("en", ""), supertool.langToLocale("en_USA"));
        assertEquals(new Locale("en", "US", "POSIX"), supertool.langToLocale("en_us_posix"));
        assertEquals(new Locale("", "US", "POSIX"), supertool.langToLocale("e_us_posix"));
        assertEquals(new Locale("", "", ""), supertool.langToLocale("eng_usa_posix"));
    }
}
