package com.telvatec.treadmill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.telvatec.treadmill.bean.GlobleConfig;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** The README's start command: boots the console on the stand-in board and server, prints and draws the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {
    private final Harness h = new Harness();

    @After
    public void tearDown() {
        h.stop();
    }

    @Test
    public void bootsToHomeAndTalksToTheBoard() throws Exception {
        GlobleConfig.MeterVersion = " ";
        h.start();
        assertTrue("version answered", Harness.waitFor(() -> !" ".equals(GlobleConfig.MeterVersion), 5000));
        assertEquals("v1.0", GlobleConfig.MeterVersion);
        int asked = h.framesOf(0xA6).size();
        Harness.waitFor(() -> false, 2500);
        assertEquals("the version query stops once answered", asked, h.framesOf(0xA6).size());

        View screen = h.home.get().getWindow().getDecorView();
        System.out.println("Screen " + h.home.get().getClass().getSimpleName() + ": " + Harness.texts(screen));
        Bitmap png = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(png));
        try (FileOutputStream out = new FileOutputStream(Harness.png("home"))) {
            png.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + Harness.png("home").getAbsolutePath());
    }
}
