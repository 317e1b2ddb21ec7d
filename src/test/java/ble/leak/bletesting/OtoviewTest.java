/*
 * Robolectric tests that start blemain, find the otoview it shows and check what the view draws.
 * Each test first resets blemain's static fields, because they keep their values from one test to
 * the next inside the JVM. A test then changes those statics or calls the view's methods, and
 * draws a frame with shot. It checks the frame by counting pixels that match a colour predicate
 * inside areas built from the hit rectangles the view publishes. The configuration fixes a
 * 1000×600 dp landscape screen at mdpi, so one dp is one pixel.
 */
package ble.leak.bletesting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Environment;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Each test starts blemain as the app starts, drives the otoview that it shows and checks the
 * pixels that come out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h600dp-land-mdpi")
public class OtoviewTest {

    /**
     * Exact pixel value of the progress bar's ink; the progress test matches it with ==, not near.
     */
    private static final int CURVE = 0xFF00E5FF;

    private otoview view;

    @Before
    public void startApp() {
        // The reset must come before setupActivity, since the view reads these fields during its
        // first layout and draw.
        blemain.statusField = "";
        blemain.timeString = "";
        blemain.hardcopyProblem = false;
        blemain.hardcopyDone = false;
        blemain.lastReceivedBatteryValue = 0;
        blemain.tooLowBattery = false;
        blemain.bleDeviceIdentified = false;
        blemain activity = Robolectric.setupActivity(blemain.class);
        view = (otoview) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /**
     * Each call runs onDraw once into a fresh opaque-capable bitmap. onDraw has side effects, so
     * the number of calls matters, not only the last picture.
     */
    private Bitmap shot() {
        Bitmap b = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(b));
        return b;
    }

    private interface Ink { boolean is(int c); }

    /**
     * Bounds are cast to int and clamped to the bitmap; top and left are inclusive, right and
     * bottom exclusive. An empty or inverted box counts 0.
     */
    private static int count(Bitmap b, float left, float top, float right, float bottom, Ink ink) {
        int n = 0;
        for (int y = Math.max(0, (int) top); y < Math.min(b.getHeight(), (int) bottom); y++)
            for (int x = Math.max(0, (int) left); x < Math.min(b.getWidth(), (int) right); x++)
                if (ink.is(b.getPixel(x, y))) n++;
        return n;
    }

    /**
     * Each channel must be within 39 of the target, and alpha is ignored; this lets anti-aliased
     * text edges still match.
     */
    private static boolean near(int c, int r, int g, int bl) {
        return Math.abs(Color.red(c) - r) < 40 && Math.abs(Color.green(c) - g) < 40 && Math.abs(Color.blue(c) - bl) < 40;
    }

    /** The rows of the status and state bars, below the buttons. */
    private int statusRow(Bitmap b, Ink ink) {
        RectF exit = blemain.exitButtonArea;
        return count(b, 0, exit.bottom + 2, b.getWidth(), exit.bottom + exit.height() / 2, ink);
    }

    /** The info panel, right of the graph and below the status bar. */
    private int infoPanel(Bitmap b, Ink ink) {
        return count(b, blemain.graphArea.right + 1, blemain.graphArea.top, b.getWidth(), b.getHeight(), ink);
    }

    @Test
    public void testScreenPublishesHitAreasAndShowsState() {
        // The three buttons must sit edge to edge, left to right, with the same top and bottom,
        // above the graph; the logo must lie right of the graph.
        RectF exit = blemain.exitButtonArea, print = blemain.printButtonArea, start = blemain.startButtonArea;
        assertEquals(exit.right, print.left, 0.01);
        assertEquals(print.right, start.left, 0.01);
        assertTrue(exit.left < exit.right && start.right <= view.getWidth());
        assertTrue(exit.top == print.top && print.top == start.top && exit.bottom == start.bottom);
        RectF graph = blemain.graphArea;
        assertTrue(graph.left > exit.left && graph.top > exit.bottom && graph.bottom < view.getHeight());
        assertTrue(graph.right < blemain.logoArea.left);

        // Dark blue ink; with an empty statusField the band has none.
        Ink stateText = c -> near(c, 0, 0, 192);
        assertEquals(0, statusRow(shot(), stateText));
        blemain.statusField = "READY";
        // One frame is drawn and discarded after the change, and the count comes from the next
        // one.
        shot();
        assertTrue(statusRow(shot(), stateText) > 20);
    }

    @Test
    public void pressureCurveShowsAtItsHeightRestartsAndClears() {
        RectF graph = blemain.graphArea;
        int x = (int) graph.centerX();
        // Both heights lie half-way between multiples of yAxisSegmentSize, measured up from the
        // graph's bottom.
        float low = view.yAxisSegmentSize * 2.5f, high = view.yAxisSegmentSize * 3.5f;
        Ink curve = c -> near(c, 0, 229, 255);
        // Every sample gets the same value, so the curve is flat and the centre column must show
        // it at that height, within ±3 px.
        java.util.Arrays.fill(view.pressureVal, low);
        view.sampleNumber = 250;
        view.invalidate();
        // onDraw adds the new segments to the graph bitmap after it has drawn it, so they show
        // from the next frame on.
        shot();
        assertTrue(count(shot(), x, graph.bottom - low - 3, x + 1, graph.bottom - low + 3, curve) > 0);

        // A frame drawn at sampleNumber 0 comes before the new values, so the second flat run is
        // drawn from the start again.
        view.sampleNumber = 0;
        shot();
        java.util.Arrays.fill(view.pressureVal, high);
        view.sampleNumber = 250;
        shot();
        assertTrue(count(shot(), x, graph.bottom - high - 3, x + 1, graph.bottom - high + 3, curve) > 0);

        // Repainting the outline leaves no curve pixel anywhere inside the graph.
        view.constructGraphOutline();
        assertEquals(0, count(shot(), graph.left, graph.top, graph.right, graph.bottom, curve));
    }

    @Test
    public void hardcopySavesColourAndPrintCopiesWithStamp() throws Exception {
        // AsyncTask work runs inline. The main-looper idle below then runs what the task posted
        // back, so the flags are final when they are checked.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        view.fileName = "LEAK1";
        // A result of 0 only means the request was accepted; hardcopyDone is set later, on the
        // main thread.
        assertEquals(0, view.shootScreen());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blemain.hardcopyDone);
        File folder = Environment.getExternalStoragePublicDirectory("OtoBLE");
        Bitmap colour = BitmapFactory.decodeFile(new File(folder, "LEAK1.png").getPath());
        Bitmap print = BitmapFactory.decodeFile(new File(folder, "LEAK1_bw.png").getPath());
        // Both copies are cut to 75% of the view's width and 78% of its height, with 1 px allowed
        // for rounding.
        assertEquals(view.getWidth() * 0.75, colour.getWidth(), 1);
        assertEquals(view.getHeight() * 0.78, colour.getHeight(), 1);
        assertEquals(colour.getWidth(), print.getWidth());
        assertEquals(colour.getHeight(), print.getHeight());

        // The stamp stands just above the x axis; the band above it holds only grid lines.
        float axis = blemain.graphArea.bottom - view.getHeight() * 0.19f - 1, text = colour.getWidth() / 60f;
        // In the colour copy the stamp is light grey. In the print copy it is counted as opaque
        // pixels, and its band must hold at least 30 more of them than the grid-only band.
        Ink light = c -> Color.red(c) > 150 && Color.red(c) == Color.green(c) && Color.green(c) == Color.blue(c);
        Ink dark = c -> Color.alpha(c) > 100;
        assertTrue(count(colour, 0, axis - 2 * text, colour.getWidth(), axis - text, light) > 30);
        assertTrue(count(print, 0, axis - 2 * text, print.getWidth(), axis - text, dark)
                > count(print, 0, axis - 4 * text, print.getWidth(), axis - 3 * text, dark) + 30);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(folder, "LEAK1_bw.png").getPath()));

        // The print copy lands on a full disk: the save is reported as failed and not scanned.
        Files.createSymbolicLink(new File(folder, "LEAK4_bw.png").toPath(), Paths.get("/dev/full"));
        view.fileName = "LEAK4";
        assertEquals(0, view.shootScreen());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(blemain.hardcopyProblem);
        assertFalse(blemain.hardcopyDone);
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(new File(folder, "LEAK4.png").getPath()));
    }

    @Test
    public void hardcopyRefusesEmptyOrExistingNamesAndSavesNothingWhileAProblemStands() throws Exception {
        File folder = Environment.getExternalStoragePublicDirectory("OtoBLE");
        // An empty name is refused with code 2 and raises hardcopyProblem.
        view.fileName = "";
        assertEquals(2, view.shootScreen());
        assertTrue(blemain.hardcopyProblem);
        view.fileName = "LEAK2";
        // While hardcopyProblem stands, the call still returns 0 but writes no file.
        assertEquals(0, view.shootScreen());
        assertFalse(new File(folder, "LEAK2.png").exists());

        blemain.hardcopyProblem = false;
        // A colour copy that already exists is refused with code 4, and the print copy is not
        // written either.
        assertTrue(new File(folder, "LEAK3.png").createNewFile());
        view.fileName = "LEAK3";
        assertEquals(4, view.shootScreen());
        assertTrue(blemain.hardcopyProblem);
        assertFalse(new File(folder, "LEAK3_bw.png").exists());
    }

    @Test
    public void layoutButtonRedrawsTheCapWithTitleAndColourCode() {
        RectF start = blemain.startButtonArea;
        // Sample point 5% in from the start button's left edge, at mid-height, so the title text
        // does not cover it.
        int x = (int) (start.left + start.width() * 0.05f), y = (int) start.centerY();
        // Code 1 gives the darker cap with no title; code 0 gives the lighter cap with the title;
        // code 7 shows the same cap as code 0.
        view.layoutButton(3, "", 1);
        Bitmap b = shot();
        assertEquals(Color.rgb(214, 174, 37), b.getPixel(x, y));
        assertEquals(0, count(b, start.left, start.top, start.right, start.bottom, TEXT));

        view.layoutButton(3, "START", 0);
        b = shot();
        assertEquals(Color.rgb(255, 244, 183), b.getPixel(x, y));
        assertTrue(count(b, start.left, start.top, start.right, start.bottom, TEXT) > 50);

        view.layoutButton(3, "", 7);
        assertEquals(Color.rgb(255, 244, 183), shot().getPixel(x, y));
    }

    @Test
    public void statusBarTakesEachColourAndKeepsItsLabel() {
        // Pixel just inside the status bar's top-left corner. The near-white label must survive
        // each colour change.
        int x = (int) blemain.exitButtonArea.left + 2, y = (int) blemain.exitButtonArea.bottom + 2;
        Ink label = c -> near(c, 240, 240, 240);
        view.redStatusColour();
        Bitmap b = shot();
        assertEquals(Color.rgb(255, 0, 0), b.getPixel(x, y));
        assertTrue(statusRow(b, label) > 20);
        view.orangeStatusColour();
        assertEquals(Color.rgb(255, 160, 0), shot().getPixel(x, y));
        view.defaultStatusColour();
        assertEquals(Color.rgb(214, 174, 37), shot().getPixel(x, y));
    }

    @Test
    public void ledShowsEachCodeAndUnknownAsGreenOff() {
        // Find the LED that the app shows at start, green off.
        Bitmap b = shot();
        int left = b.getWidth(), right = 0, top = b.getHeight(), bottom = 0;
        for (int y = 0; y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++)
                if (b.getPixel(x, y) == Color.rgb(0, 90, 0)) {
                    left = Math.min(left, x); right = Math.max(right, x);
                    top = Math.min(top, y); bottom = Math.max(bottom, y);
                }
        assertTrue(right > left + 10 && bottom > top + 10);
        int x = (left + right) / 2, y = (top + bottom) / 2;
        // Indexed by LED code: 0 unlit, 1 green off, 2 green on, 3 orange, 4 red.
        int[] colours = {Color.rgb(20, 20, 20), Color.rgb(0, 90, 0), Color.rgb(0, 255, 0),
                Color.rgb(255, 140, 0), Color.rgb(255, 0, 0)};
        // Counting down makes every call change the colour shown, so a call that did nothing would
        // fail.
        for (int code = 4; code >= 0; code--) {
            view.displayLed(code);
            assertEquals("LED code " + code, colours[code], shot().getPixel(x, y));
        }
        view.displayLed(4);
        // Going from red to an unknown code must show green off, not keep red.
        view.displayLed(9);
        assertEquals(Color.rgb(0, 90, 0), shot().getPixel(x, y));
    }

    private static final Ink GREEN_LEVEL = c -> Color.green(c) > 200 && Color.red(c) < 100 && Color.blue(c) < 100;
    private static final Ink ORANGE_LEVEL = c -> Color.red(c) > 200 && Color.green(c) > 60 && Color.green(c) < 120 && Color.blue(c) < 50;
    private static final Ink RED_LEVEL = c -> Color.red(c) > 200 && Color.green(c) < 50 && Color.blue(c) < 50;
    private static final Ink TEXT = c -> Color.alpha(c) == 255 && Color.red(c) < 60 && Color.green(c) < 60 && Color.blue(c) < 60;

    @Test
    public void batteryGaugeShowsLevelAndVoltageOnceIdentified() {
        // At 4350 mV the level is green. Once the device is identified, more dark text, the
        // voltage, appears in the panel.
        blemain.lastReceivedBatteryValue = 4350;
        view.constructBattery();
        Bitmap b = shot();
        assertTrue(infoPanel(b, GREEN_LEVEL) > 20);
        int unidentified = infoPanel(b, TEXT);
        blemain.bleDeviceIdentified = true;
        view.constructBattery();
        assertTrue(infoPanel(shot(), TEXT) > unidentified + 20);
    }

    @Test
    public void batteryTurnsOrangeAbove3700MilliVoltsAndRedWithTooLowBatteryBelow() {
        blemain.tooLowBattery = false;
        // 4349 and 3701 mV are both orange, while 3700 mV is red and sets tooLowBattery.
        blemain.lastReceivedBatteryValue = 4349;
        view.constructBattery();
        Bitmap b = shot();
        assertTrue(infoPanel(b, ORANGE_LEVEL) > 10);
        assertEquals(0, infoPanel(b, GREEN_LEVEL));
        blemain.lastReceivedBatteryValue = 3701;
        view.constructBattery();
        assertTrue(infoPanel(shot(), ORANGE_LEVEL) > 0);
        assertFalse(blemain.tooLowBattery);

        blemain.lastReceivedBatteryValue = 3700;
        view.constructBattery();
        b = shot();
        assertTrue(infoPanel(b, RED_LEVEL) > 0);
        assertEquals(0, infoPanel(b, ORANGE_LEVEL));
        assertTrue(blemain.tooLowBattery);
    }

    @Test
    public void progressBarReachesTheGivenWidthAndZeroRepaintsItDark() {
        view.updateProgressbar((short) 0);
        Bitmap b = shot();
        // A quarter button height under the buttons; scanning right finds the first pixel of the
        // dark bar, which is the progress bar's left edge.
        int y = (int) (blemain.exitButtonArea.bottom + blemain.exitButtonArea.height() / 4), left = 0;
        while (b.getPixel(left, y) != Color.rgb(55, 55, 55)) left++;
        view.updateProgressbar((short) 100);
        b = shot();
        int first = b.getWidth(), last = 0;
        for (int x = 0; x < b.getWidth(); x++)
            if (count(b, x, y - 20, x + 1, y + 20, c -> c == CURVE) > 0) { first = Math.min(first, x); last = x; }
        // At 100 the bar spans from left to left+100 within 2 px, so one unit is one pixel; at 0
        // no bar ink remains.
        assertEquals(left, first, 2);
        assertEquals(left + 100, last, 2);
        view.updateProgressbar((short) 0);
        assertEquals(0, statusRow(shot(), c -> c == CURVE));
    }
}
