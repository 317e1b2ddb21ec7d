/*
 * Holds, as static fields, the state shared between the launcher activity and the otoview it
 * shows. The view reads the texts, battery reading and identification flag while drawing, and
 * writes back the hardcopy flags, the low-battery flag and the hit areas of its buttons, graph and
 * logo.
 */
package ble.leak.bletesting;

import android.app.Activity;
import android.graphics.RectF;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The launcher Activity. It shows an otoview as its content and holds the static fields that the
 * view reads and writes: the state and time-out texts, the hardcopy flags, the battery reading
 * and the hit areas the view publishes.
 */
public class blemain extends Activity {

    // text of the state panel and of the "time out" block, drawn on every onDraw
    public static String statusField = "";
    public static String timeString = "";
    // set by otoview.shootScreen
    public static boolean hardcopyProblem;
    public static boolean hardcopyDone;
    // battery reading in millivolts, read by otoview.constructBattery
    public static int lastReceivedBatteryValue;
    /**
     * The tests expect constructBattery to set this at 3700 mV and below.
     */
    public static boolean tooLowBattery;
    public static boolean bleDeviceIdentified;
    // date and time of the hardcopy stamp
    public static SimpleDateFormat sDT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    // hit areas in view coordinates, published by otoview
    public static RectF exitButtonArea;
    public static RectF printButtonArea;
    public static RectF startButtonArea;
    public static RectF graphArea;
    public static RectF logoArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view is the only child of android.R.id.content, which is where the tests look for
        // it.
        setContentView(new otoview(this));
    }
}
