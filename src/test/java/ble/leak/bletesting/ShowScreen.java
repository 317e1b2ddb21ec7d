/*
 * Starts blemain on the same fixed landscape screen the tests use and draws its whole window into
 * a bitmap. The bitmap is saved as a PNG, so the screen can be looked at without a device.
 */
package ble.leak.bletesting;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;

/**
 * Starts the app: Robolectric, the app's host here, starts blemain on a landscape screen, and
 * what its window shows is written to target/screen.png. Run by the README's start command; the
 * test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h600dp-land-mdpi")
public class ShowScreen {

    @Test
    public void start() throws Exception {
        // The decor view holds the whole window, so it includes what surrounds the otoview.
        View window = Robolectric.setupActivity(blemain.class).getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        // The path is relative to the working directory, and the target folder must already exist;
        // PNG ignores the quality value of 100.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in target/screen.png");
    }
}
