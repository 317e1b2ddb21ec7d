/*
 * Draws a pressure-test screen as one custom View and can save its graph as two PNG files. The
 * screen has a row of three buttons, a status row, a pressure-over-time graph and an info panel
 * beside the graph. onMeasure records the measured size and, while netMeasureFound is false, calls
 * initOtoView, which creates the paints and then sizes and prerenders every panel into its own
 * off-screen bitmap. onDraw copies those bitmaps into place and draws the live values over them.
 * State is shared through static fields of blemain: the view reads battery, status and time values
 * from it and publishes the on-screen rectangles of the buttons, graph and logo. Callers supply
 * samples by filling pressureVal and raising sampleNumber.
 */
package ble.leak.bletesting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.Vector;

public class otoview extends View {

    private static final String OTAG = "OtoView.java";

    // CONSTANTS DEFINITION
    private static final String statusStr = "STATUS: ";

    /**
     * Colour codes: layoutButton fills a cap only for the first three, and displayLed maps all
     * five to LED images, falling back to the green-off image for any other value.
     */
    private final static int blackOff = 0;final static int greenOff = 1;final static int greenOn = 2;
    final static int orangeOn = 3;final static int redOn = 4;


    // PUBLIC CONSTANTS
    public float netPixscreenX;
    public float netPixscreenY;

    public float screenRatio;

    /**
     * Index offset for plotting: sample p sits at x = xGraphOffsetLeft + (p - 1) * xSampleWidth,
     * so sample 1 lands on the left axis and sample 250 on the right axis.
     */
    public static final short pressureGraphoverhead = 1;
    /**
     * Spreading 250 samples over the five one-second x segments gives 50 per second.
     */
    public static final short maxSamplesPerSecond = 50;
    /**
     * Shares of the measured height: a 3% top gap, 10% buttons and a 6% status row leave 78% for
     * the graph, which setScreen derives as viewHeight, and the last 3% stays empty at the bottom.
     */
    public final float buttonHeightPrc = 0.10f;
    public final float statusHeightPrc = 0.06f;
    public final float visibleBackgroundYPrc = 0.03f;
    public final float visibleBackgroundXPrc = 0.03f;
    public float graphButtonHeight;
    public float visibleBackgroundHeight;
    /**
     * Gates initOtoView in onMeasure: while it is false, every measure pass rebuilds all paints
     * and bitmaps.
     */
    public boolean netMeasureFound =false;

    // IMAGE COMPONENTS Control
    private Canvas     graphCanvas  ;
    private Canvas     infoCanvas  ;
    private Canvas     printCanvas  ;
    private Canvas     exitButtonCanvas  ;
    private Canvas     exitButtonCapCanvas  ;
    private Canvas     printButtonCanvas  ;
    private Canvas     printButtonCapCanvas  ;
    private Canvas     startButtonCanvas  ;
    private Canvas     startButtonCapCanvas  ;
    private Canvas     statusCanvas  ;
    private Canvas     stateCanvas  ;
    private Canvas     progressCanvas  ;
    private Bitmap progressBitmap  ;
    private Bitmap     graphBitmap  ;
    private Bitmap     printBitmap  ;
    private Bitmap     exitButtonBitmap  ;
    private Bitmap     exitButtonCapBitmap  ;
    private Bitmap     printButtonBitmap  ;
    private Bitmap     printButtonCapBitmap  ;
    private Bitmap     startButtonBitmap  ;
    private Bitmap     startButtonCapBitmap  ;

    private Bitmap     statusBitmap  ;
    private Bitmap     stateBitmap  ;
    private Bitmap     ledBitmap  ;
    private Bitmap     logoBitmap  ;


    private Bitmap infoBitmap  ;final private Vector <String >ledColor;
    /**
     * Scratch path reused by constructGraphOutline for both axis names; it is reset before each
     * label is built.
     */
    private final Path path;private Paint buttonOutlinePaint;
    private Paint dtPaint;
    private Paint printDashPaint;private File graphFile;
    private File printFile;
    private Paint axisCipherPaint;
    private Paint axisNamePaint;
    private Paint gradientPaint;private Paint infoValuePaint;
    private Paint infoTextPaint;
    private Paint statusTextPaint;
    private Paint linePaint;private Paint buttonCapPaint;
    private Paint buttonCapText;private Paint curvePaint;
    private Paint gridPaint;
    private Paint failurePaint;private Paint batlinePaint;
    private Paint stateTextPaint;
    private Paint infopanelPaint;
    private Paint markerPaint;
    private Paint dashPaint;private Paint batteryPaint;
    private Paint batbodyPaint;
    private Paint blockPaint;
    private Paint printCPaint;
    private Paint printLPaint;
    private Paint printFPaint;
    private Paint printNPaint;
    private Paint printAPaint;
    private Paint printDPaint;
    /**
     * Y pixel of the gridline for axis value 5, one segment below the top; the dashed tolerance
     * band is centred on it.
     */
    private float yCor;
    // Screen setup
    public final float[]    pressureVal  = new float[251];
    public  String prtfName;
    public  String formatted;
    /**
     * Pixel height of the whole y axis (six segments), the largest value a pressureVal entry can
     * have and still plot inside the frame.
     */
    public float maxyAxisValue;
    /**
     * Start at 10 so that onSizeChanged can size the axis font on its first run; that method then
     * sets both from half the width of the text "10".
     */
    private         float xStubLength       =10;
    private         float yStubLength       =10;
    private         float viewWidth, viewHeight;
    /**
     * Graph bitmap size in pixels, copied from graphBitmapmaxPixX/Y by setScreen; both stay 1
     * until then.
     */
    private         float x_field_max       =1;
    private         float y_field_max       =1;
    private         float graphBitmapmaxPixX,graphBitmapmaxPixY;
    private         float buttonW,buttonH,buttonWi,buttonHi;
    int buttonRound;
    private         float buttonCharLift,buttonOutline;public float buttonCapTextSize;
    public          int p;
    private         float yAxisLength;
    /**
     * Pixels per labelled y step, set by setupGraphOutline; onDraw divides pressureVal by it for
     * the readout.
     */
    public float yAxisSegmentSize;
    private         float xAxisSegmentSize,xAxisLength,xSampleWidth;
    private         float axisTextheight,axisTextspace,axisCipherCharSize,axisCipherYpos;
    /**
     * Info panel layout: blocks start xOffsetInfoBlock in from each side and yOffsetInfoBlock from
     * the top, one every yOffsetBlockStep, each yInfoSquareHeight tall, with the block's label
     * yOffsetInfoTextTOsquare above it.
     */
    private         float xOffsetInfoBlock,yOffsetInfoBlock,yInfoSquareHeight,xOffsetINblock,yOffsetInfoTextTOsquare,yOffsetBlockStep;
    private         float infoWidth,infoHeight;
    private         float xGraphOffsetLeft,xGraphOffsetRight;
    private         float yGraphOffsetTop,yGraphOffsetBot;
    private float stateXoffsetIN;
    private         float infoTextCharSize;
    private         float infoValueCharSize,infoValueCharLift;public float PopupTextWidth;
    /**
     * Half-width in pixels of the dashed band around yCor: a tenth of a segment plus half a pixel.
     */
    private float        maxDeviation;
    private         float statusCharSize,statusCharLift,statusWidth,statusHeight,statusCanvasOffset,statusPanelLength;
    private         float progressWidth,progressHeight,yAxisValOffset;
    private         float yOffsetInfoText;
    private         float graphCanvasMarginX,graphCanvasMarginYtop,infoCanvasMarginX,graphCanvasMarginYbot;
    /**
     * Index of the newest sample in pressureVal, 0..250; 0 shows zero readouts, and
     * constructGraphOutline resets it to 0.
     */
    public int sampleNumber;
    public int testNum=0;
    /**
     * First sample index that onDraw plots on the next frame; because it follows sampleNumber,
     * each frame draws only the newest segments.
     */
    public int prv=1;
    /**
     * Base name of shootScreen's two PNG files and the first part of the date stamp; shootScreen
     * refuses an empty name.
     */
    public String fileName;

    private float visibleBackgroundYHeight;

    /**
     * Each constructor creates only path and ledColor; every bitmap and paint stays null until the
     * first measure pass runs initOtoView.
     */
    public otoview(Context context) {
        super(context);
        path = new Path();
        ledColor = new Vector<>();

    }
    public otoview(Context context, AttributeSet attributes) {
        super(context, attributes);
        path = new Path();
        ledColor = new Vector<>();
    }
    public otoview(Context context, AttributeSet attributes,int defStyle) {
        super(context, attributes,defStyle);
        path = new Path();
        ledColor = new Vector<>();

    }
    // SCREEN seTTING
    void onSizeChanged (int w, int h){
        // Sizes the graph, print, info and progress bitmaps and the text paints from the graph
        // size w×h that setScreen passes in. It takes two ints, so it is not View's four-argument
        // callback and runs only from setScreen. The paints must already exist. The old graph
        // bitmap is recycled first because initOtoView can run again.
        if (graphBitmap != null)graphBitmap.recycle();
        screenRatio=netPixscreenX/netPixscreenY;
        // The top and bottom plot margins are each 3.5% of the full height.
        yGraphOffsetTop =netPixscreenY *0.035f;
        yGraphOffsetBot =yGraphOffsetTop;
        graphBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        graphCanvas = new Canvas (graphBitmap);
        graphCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        // Semi-transparent grey background; constructGraphOutline repeats this clear and fill
        // whenever the graph is rebuilt.
        graphCanvas.drawARGB(200,100,100,100);

        printBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        printCanvas = new Canvas (printBitmap);
        // The print copy stays transparent apart from black lines and text, so its PNG holds only
        // the drawing.
        printCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // the info panel takes the screen width left beside the graph
        infoWidth=netPixscreenX-(graphCanvasMarginX*2) - w;
        infoHeight=h;
        xOffsetInfoBlock =infoWidth*0.18f;
        // The step divides the height into 6.5 rows, and a block is 0.4 of a sixth of the height;
        // for example, h = 600 gives a 92.3 px step and 40 px blocks.
        yOffsetBlockStep =infoHeight/6.5f;
        yInfoSquareHeight=infoHeight/6f*0.4f;
        infoTextCharSize=0.6f*yInfoSquareHeight;
        infoTextPaint.setTextSize(infoTextCharSize);
        buttonCapTextSize = buttonHi * 0.45f;
        buttonCapText.setTextSize(buttonCapTextSize);
        Rect bounds = new Rect();
        // With an end index of 1, getTextBounds measures only the first character of each string,
        // so PopupTextWidth is the width of one underscore and the lift uses the height of "S".
        buttonCapText.getTextBounds("____", 0, 1, bounds);
        PopupTextWidth=bounds.width();
        buttonCapText.getTextBounds("SPACE", 0, 1, bounds);
        // Baseline that centres a glyph of that height in the cap: buttonHi = 80 and a 26 px glyph
        // give 80 - 27 = 53.
        buttonCharLift = buttonHi - (buttonHi - bounds.height())/2;

        // xStubLength still holds its previous value here (10 on the first run); it is reassigned
        // below from the measured width of "10".
        axisCipherCharSize=0.6f*(yGraphOffsetBot+xStubLength);
        axisCipherPaint.setTextSize(axisCipherCharSize);
        printAPaint.setTextSize(axisCipherCharSize);

        axisNamePaint.setTextSize(axisCipherCharSize);
        printNPaint.setTextSize(axisCipherCharSize);

        // The width of the two-digit sample text "10" sets the stub length and the side margins
        // below.
        float axisMeasureValue=axisCipherPaint.measureText("10", 0, 2);
        Rect cipherBounds = new Rect();
        axisCipherPaint.getTextBounds("M", 0, 1, cipherBounds);
        axisTextheight=cipherBounds.height();
        axisTextspace=axisCipherPaint.getFontSpacing();

        infoValueCharSize=0.75f*yInfoSquareHeight;
        infoValuePaint.setTextSize(infoValueCharSize);
        Rect bounds1 = new Rect();
        infoValuePaint.getTextBounds("M", 0, 1, bounds1);
        // Margin that centres a capital's height inside a block; onDraw subtracts it from the
        // block's bottom to get the value baseline.
        infoValueCharLift = (yInfoSquareHeight - bounds1.height())/2;

        yOffsetInfoTextTOsquare=0.4f*infoTextCharSize;

        xStubLength=axisMeasureValue/2;
        // Each side margin holds a tick stub plus room for a two-digit label.
        xGraphOffsetLeft=xGraphOffsetRight=xStubLength+axisMeasureValue;
        yStubLength=xStubLength;

        yOffsetInfoBlock =0.05f*netPixscreenY;
        yOffsetInfoText =yOffsetInfoBlock +0.005f*netPixscreenY;
        xOffsetINblock=(infoWidth-(xOffsetInfoBlock * 2))*0.05f;
        // (int) infoWidth must be at least 1 or createBitmap throws, so the graph must leave width
        // to its right.
        infoBitmap = Bitmap.createBitmap((int) infoWidth, h, Bitmap.Config.ARGB_8888);
        infoCanvas = new Canvas (infoBitmap);
        infoCanvas.drawRGB(255,244,183);

        // Info panel x in view coordinates, directly right of the graph bitmap; onDraw and
        // displayLogo both rely on it.
        infoCanvasMarginX=graphCanvasMarginX+graphBitmapmaxPixX;
        visibleBackgroundYHeight=netPixscreenY*visibleBackgroundYPrc;
        statusWidth=w;
        statusCharSize=statusHeight*0.6f;
        statusTextPaint.setTextSize(statusCharSize);
        Rect bounds2 = new Rect();
        statusTextPaint.getTextBounds("SPACE", 0, 1, bounds2);
        // Same centring as the button caps: statusHeight = 60 and a 20 px glyph give a lift of 20
        // and a baseline at 60 - 20 = 40.
        statusCharLift = (statusHeight - bounds2.height())/2;
        stateTextPaint.setTextSize(statusCharSize);

        // The progress bar sits on the status row below the info panel, so it takes the panel's
        // width.
        progressWidth=infoWidth;
        progressHeight=statusHeight;
        progressBitmap = Bitmap.createBitmap((int)progressWidth, (int)progressHeight, Bitmap.Config.ARGB_8888);
        progressCanvas = new Canvas(progressBitmap);
        progressCanvas.drawRGB(234,206,95);

    }
    /**
     * Derives every layout size from netPixscreenX/Y, which onMeasure sets first, then hands the
     * graph size to onSizeChanged. Horizontally, the graph takes 80% of the width minus both side
     * margins, and the info panel takes the rest up to the right margin.
     */
    void setScreen (){

        viewWidth = netPixscreenX*80/100;
        graphButtonHeight=netPixscreenY*buttonHeightPrc;
        statusHeight=netPixscreenY*statusHeightPrc;
        visibleBackgroundHeight=netPixscreenY*visibleBackgroundYPrc;
        viewHeight = netPixscreenY-graphButtonHeight - statusHeight - visibleBackgroundHeight * 2;
        // Rounds the width down to a multiple of 3 (1000 becomes 999); the side margin is 2.5% of
        // that value.
        buttonRound=(int)(netPixscreenX/3);
        buttonRound=buttonRound*3;
            graphCanvasMarginX = buttonRound * 0.025f;
            graphCanvasMarginYtop = netPixscreenY * 0.19F;
            graphCanvasMarginYbot = 0;
            graphBitmapmaxPixX = viewWidth - graphCanvasMarginX *2;
            graphBitmapmaxPixY = viewHeight;
            x_field_max = graphBitmapmaxPixX;
            y_field_max = graphBitmapmaxPixY;
        // three buttons share the width between the margins
        float zoneBwidth=(netPixscreenX-(graphCanvasMarginX*2))/3;
        float zoneBheight=graphButtonHeight;
        buttonW=zoneBwidth;
        buttonH=zoneBheight;
        // The frame around each cap is 1.5% of the button width on every side; the cap bitmap is
        // the button minus twice that.
        buttonOutline =buttonW*0.015f;
        buttonWi=zoneBwidth-buttonOutline *2;buttonHi=zoneBheight-buttonOutline *2;
        // Truncating to int makes w a whole pixel count, and infoWidth takes up the dropped
        // fraction.
        onSizeChanged((int)graphBitmapmaxPixX, (int)graphBitmapmaxPixY);
    }
    // INITIALIZE
    void initOtoView() {
        // The calls below must run in this order. The paints must exist before setScreen, because
        // onSizeChanged sets their text sizes. The buttons need the sizes from setScreen.
        // setupGraphOutline must run before constructGraphOutline. The status panel must run
        // before the state panel, which takes the width the status label leaves.
        int startColor = 0xffd6ae00;
        int endColor = 0xff000000;float hGrad=netPixscreenY/1.5f;

        // Vertical gradient from gold to black over two thirds of the screen height in
        // graph-bitmap coordinates; CLAMP keeps the area below hGrad black. gradientPaint fills
        // the plot area with it.
        LinearGradient linGrad = new LinearGradient(0, 0, 0, hGrad, startColor, endColor, Shader.TileMode.CLAMP);
        setFocusable(true);
        Resources r = this.getResources();

        // COMPONENT INITIALIZATION
        axisCipherPaint = new Paint(Paint.ANTI_ALIAS_FLAG);axisCipherPaint.setTypeface(Typeface.DEFAULT);
        axisCipherPaint.setColor(Color.argb(255,255,244,183));axisCipherPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        axisNamePaint = new Paint(Paint.ANTI_ALIAS_FLAG);axisNamePaint.setTypeface(Typeface.DEFAULT_BOLD);
        axisNamePaint.setColor(r.getColor(R.color.axisTextColor, null));axisNamePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        infoValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoValuePaint.setTypeface(Typeface.DEFAULT_BOLD);
        infoValuePaint.setColor(r.getColor(R.color.blackColor, null));infoValuePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        infoTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        infoTextPaint.setTypeface(Typeface.DEFAULT);
        infoTextPaint.setColor(r.getColor(R.color.blackColor, null));infoTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        statusTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        statusTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        statusTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        stateTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stateTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        stateTextPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        dtPaint = new Paint(Paint.ANTI_ALIAS_FLAG);dtPaint.setTypeface(Typeface.DEFAULT);
        dtPaint.setColor(r.getColor(R.color.baseColor, null));dtPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        markerPaint = new Paint();
        markerPaint.setColor(Color.argb(255,255,244,183));markerPaint.setStrokeWidth(1);markerPaint.setStyle(Paint.Style.STROKE);

        infopanelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The second setColor replaces the resource colour, so this paint matches the info panel
        // background (255,244,183) and drawing with it blanks an area.
        infopanelPaint.setColor(r.getColor(R.color.infopanelColor, null));infopanelPaint.setColor(Color.argb(255,255,244,183));
        infopanelPaint.setStrokeWidth(1);infopanelPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        blockPaint= new Paint(Paint.ANTI_ALIAS_FLAG);
        blockPaint.setColor(Color.argb(125,169,169,169));
        blockPaint.setStrokeWidth(1);blockPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        linePaint = new Paint();
        linePaint.setColor(Color.argb(255,139,139,139));
        linePaint.setStrokeWidth(3);linePaint.setStyle(Paint.Style.STROKE);

        buttonOutlinePaint = new Paint();
        buttonOutlinePaint.setColor(Color.argb(255,49,49,49));buttonOutlinePaint.setStrokeWidth(4);
        buttonOutlinePaint.setStyle(Paint.Style.STROKE);

        buttonCapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        buttonCapPaint.setColor(Color.argb(255,190,190,190));buttonCapPaint.setStrokeWidth(1);buttonCapPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        buttonCapText = new Paint(Paint.ANTI_ALIAS_FLAG);
        buttonCapText.setColor(r.getColor(R.color.blackColor, null));
        buttonCapText.setTypeface(Typeface.DEFAULT_BOLD);buttonCapText.setStyle(Paint.Style.FILL_AND_STROKE);

        gradientPaint = new Paint();gradientPaint.setDither(true);
        gradientPaint.setShader(linGrad);gradientPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        gridPaint = new Paint();
        gridPaint.setColor(Color.argb(255,255,244,183));
        gridPaint.setStrokeWidth(1);gridPaint.setStyle(Paint.Style.STROKE);

        // Translucent white line, 5 px on and 5 px off, for the on-screen tolerance band.
        dashPaint = new Paint();dashPaint.setARGB(140, 255, 255, 255);
        dashPaint.setStrokeWidth(1);dashPaint.setStyle(Paint.Style.STROKE);
        DashPathEffect dpe = new DashPathEffect(new float[] {5, 5}, 0);
        dashPaint.setPathEffect(dpe);

        failurePaint = new Paint();
        failurePaint.setColor(r.getColor(R.color.failureColor, null));
        failurePaint.setStrokeWidth(3);
        failurePaint.setStyle(Paint.Style.STROKE);

        batlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        batlinePaint.setColor(r.getColor(R.color.batlineColor, null));
        curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);curvePaint.setColor(r.getColor(R.color.curveColor2, null));
        curvePaint.setStrokeWidth(3);curvePaint.setStrokeCap(Paint.Cap.BUTT);curvePaint.setStyle(Paint.Style.STROKE);

        // The print* paints are black versions of the screen paints and are used only on the print
        // bitmap.
        printCPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        printCPaint.setColor(r.getColor(R.color.blackColor, null));
        printCPaint.setStrokeWidth(3);
        printCPaint.setStrokeCap(Paint.Cap.BUTT);
        printCPaint.setStyle(Paint.Style.STROKE);

        printLPaint = new Paint();
        printLPaint.setColor(r.getColor(R.color.blackColor, null));
        printLPaint.setStrokeWidth(1);
        printLPaint.setStyle(Paint.Style.STROKE);

        printFPaint = new Paint();
        printFPaint.setColor(r.getColor(R.color.blackColor, null));
        printFPaint.setStrokeWidth(3);
        printFPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        printNPaint = new Paint(Paint.ANTI_ALIAS_FLAG);printNPaint.setTypeface(Typeface.DEFAULT);
        printNPaint.setColor(r.getColor(R.color.blackColor, null));
        printNPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        printAPaint = new Paint(Paint.ANTI_ALIAS_FLAG);printAPaint.setTypeface(Typeface.DEFAULT);
        printAPaint.setColor(r.getColor(R.color.blackColor, null));
        printAPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        printDPaint = new Paint(Paint.ANTI_ALIAS_FLAG);printDPaint.setTypeface(Typeface.DEFAULT);
        printDPaint.setColor(r.getColor(R.color.blackColor, null));
        printDPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        printDashPaint = new Paint();
        printDashPaint.setColor(r.getColor(R.color.gridColor, null));
        printDashPaint.setStrokeWidth(1);
        printDashPaint.setStyle(Paint.Style.STROKE);
        DashPathEffect dpr = new DashPathEffect(new float[] {5, 5}, 0);
        printDashPaint.setPathEffect(dpr);


        ledColor.add("green_off");



        setScreen();
        constructExitButton();
        constructPrintButton();
        constructStartButton();
        setupGraphOutline();
        constructGraphOutline();
        constructInfoPanel();
        constructStatusPanel();
        constructStatePanel();
    }
    /**
     * zone picks the button (1 exit, 2 print, 3 start) and capColour its cap colour (blackOff,
     * greenOff or greenOn); any other capColour skips the fill, so the title is drawn over whatever
     * the cap already held. The title is centred horizontally, and the cap is copied inset by
     * buttonOutline so the grey frame shows around it. postInvalidate, unlike invalidate, may be
     * called from a non-UI thread.
     */
    public void layoutButton(int zone,String ZoneBtitle,int capColour){
        Rect bounds = new Rect();
        buttonCapText.getTextBounds(ZoneBtitle, 0, ZoneBtitle.length(), bounds);
        float x = (buttonWi - bounds.width())/2;
        switch(zone){
            case 1:
                switch(capColour){
                    case blackOff: exitButtonCapCanvas.drawARGB(255,255,244,183);break;
                    case greenOff: exitButtonCapCanvas.drawARGB(255,214,174,37);break;
                    case greenOn: exitButtonCapCanvas.drawARGB(255,255,228,196);break;
                }

                exitButtonCapCanvas.drawText(ZoneBtitle, x, buttonCharLift, buttonCapText);
                exitButtonCanvas.drawBitmap(exitButtonCapBitmap, buttonOutline, buttonOutline, null);break;
            case 2:
                switch(capColour){
                    case blackOff: printButtonCapCanvas.drawARGB(255,255,244,183);break;
                    case greenOff: printButtonCapCanvas.drawARGB(255,214,174,37);break;
                    case greenOn: printButtonCapCanvas.drawARGB(255,255,228,196);break;
                }
                printButtonCapCanvas.drawText(ZoneBtitle, x, buttonCharLift, buttonCapText);
                printButtonCanvas.drawBitmap(printButtonCapBitmap, buttonOutline, buttonOutline, null);break;
            case 3:
                switch(capColour){
                    case blackOff: startButtonCapCanvas.drawARGB(255,255,244,183);break;
                    case greenOff: startButtonCapCanvas.drawARGB(255,214,174,37);break;
                    case greenOn: startButtonCapCanvas.drawARGB(255,255,228,196);break;
                }

                startButtonCapCanvas.drawText(ZoneBtitle, x, buttonCharLift, buttonCapText);
                startButtonCanvas.drawBitmap(startButtonCapBitmap, buttonOutline, buttonOutline, null);break;}
        postInvalidate();

    }
    protected void constructExitButton() {

        // The outer bitmap, filled with translucent grey, becomes the frame; layoutButton copies
        // the cap into it, inset by buttonOutline.
        exitButtonBitmap = Bitmap.createBitmap((int) buttonW, (int) buttonH, Bitmap.Config.ARGB_8888);
        exitButtonCanvas = new Canvas (exitButtonBitmap);exitButtonCanvas.drawARGB(125,169,169,169);
        exitButtonCapBitmap = Bitmap.createBitmap((int) (buttonW -buttonOutline *2), (int) (buttonH-buttonOutline *2), Bitmap.Config.ARGB_8888);
        exitButtonCapCanvas = new Canvas (exitButtonCapBitmap);
        layoutButton(1,getResources().getString(R.string.exitDEVICE),blackOff);
        // Publishes the rectangle where onDraw draws this button, in view coordinates.
        blemain.exitButtonArea = new RectF(graphCanvasMarginX,visibleBackgroundHeight,graphCanvasMarginX + buttonW, visibleBackgroundHeight + graphButtonHeight);
    }
    private void constructPrintButton(){
        printButtonBitmap = Bitmap.createBitmap((int) buttonW, (int) buttonH, Bitmap.Config.ARGB_8888);
        printButtonCanvas = new Canvas (printButtonBitmap);printButtonCanvas.drawARGB(125,169,169,169);
        printButtonCapBitmap = Bitmap.createBitmap((int) (buttonW -buttonOutline *2), (int) (buttonH-buttonOutline *2), Bitmap.Config.ARGB_8888);
        printButtonCapCanvas = new Canvas (printButtonCapBitmap);
        layoutButton(2,getResources().getString(R.string.printDEVICE),greenOn);
        // Second slot, one button width further right.
        blemain.printButtonArea = new RectF(graphCanvasMarginX+buttonW,visibleBackgroundHeight,graphCanvasMarginX+buttonW+ buttonW, visibleBackgroundHeight + graphButtonHeight);


    }
    protected void constructStartButton() {
        startButtonBitmap = Bitmap.createBitmap((int) buttonW, (int) buttonH, Bitmap.Config.ARGB_8888);
        startButtonCanvas = new Canvas (startButtonBitmap);startButtonCanvas.drawARGB(125,169,169,169);
        startButtonCapBitmap = Bitmap.createBitmap((int) (buttonW -buttonOutline *2), (int) (buttonH-buttonOutline *2), Bitmap.Config.ARGB_8888);
        startButtonCapCanvas = new Canvas (startButtonCapBitmap);
        layoutButton(3,getResources().getString(R.string.WaitDevice),greenOn);
        // Third slot, two button widths right of the margin.
        blemain.startButtonArea = new RectF(graphCanvasMarginX+buttonW*2,visibleBackgroundHeight,graphCanvasMarginX+buttonW*2+ buttonW,visibleBackgroundHeight + graphButtonHeight);
    }
    /**
     * Draws the battery gauge below the fourth info block. The reading is in millivolts (the label
     * divides by 1000 and adds "V"). The bar length is the reading clamped to 3300..4900 and
     * scaled: with levelMaxLength = 94 px, 4100 gives mark 0.5 and a bar 47 px long. The colour
     * uses the unclamped reading: from 4350 up green, above 3700 orange, otherwise red, which also
     * sets blemain.tooLowBattery; this method does not clear it.
     */
    protected void constructBattery(){

        // -- battery meter
        float batteryHeight=yInfoSquareHeight*1.5f;
        // Half of the inner block width.
        float batteryWidth=(infoWidth - (xOffsetInfoBlock * 2))*0.5f;
        float headHeight=batteryHeight*0.6f;
        float headWidth=batteryWidth*0.06f;
        // The level bar starts levelInset in from the body's left edge and is at most
        // levelMaxLength long, so a full bar ends exactly at the body's right edge.
        float levelInset=headWidth;
        float clampedBattery;
        // Millivolt values that map to an empty bar and to a full bar.
        float bmin=3.300f*1000f;
        float bmax=4.900f*1000f;

        if(blemain.lastReceivedBatteryValue<bmin)
        {
            clampedBattery=bmin;
        }else{
            clampedBattery=blemain.lastReceivedBatteryValue;
        }
        if(blemain.lastReceivedBatteryValue>bmax)
        {
            clampedBattery=bmax;
        }
        float levelMaxLength=batteryWidth-levelInset;

        // Volts for the label: 4100 becomes 4.1 and prints as "4.1V".
        float volt= ((float) blemain.lastReceivedBatteryValue /1000);
        float mark=(clampedBattery-bmin)/(bmax-bmin);
        float level=levelMaxLength*mark;

        // The gradients start at the fourth block's row and span a third of the battery height;
        // MIRROR repeats them back and forth down the body.
        LinearGradient bodyGrad = new LinearGradient(0,yOffsetInfoBlock+yOffsetInfoTextTOsquare*2+yOffsetBlockStep*4, 0, yOffsetInfoBlock+yOffsetInfoTextTOsquare*2+yOffsetBlockStep*4+(batteryHeight/3), Color.BLACK, Color.YELLOW, Shader.TileMode.MIRROR);
        LinearGradient levelGrad;
        if(blemain.lastReceivedBatteryValue>=bmax-550)
        {
            levelGrad = new LinearGradient(0,yOffsetInfoBlock+yOffsetInfoTextTOsquare*2+yOffsetBlockStep*4, 0, yOffsetInfoBlock+yOffsetInfoTextTOsquare*2+yOffsetBlockStep*4+(batteryHeight/3), Color.GREEN, Color.WHITE, Shader.TileMode.MIRROR);
        }else{
            if(blemain.lastReceivedBatteryValue>3700)
                levelGrad = new LinearGradient(0,yOffsetInfoBlock+yOffsetInfoTextTOsquare*2+yOffsetBlockStep*4, 0, yOffsetInfoBlock+yOffsetInfoTextTOsquare*2+yOffsetBlockStep*4+(batteryHeight/3), 0xffff5800, Color.WHITE, Shader.TileMode.MIRROR);
            else{
                blemain.tooLowBattery=true;
              levelGrad = new LinearGradient(0,yOffsetInfoTextTOsquare*2+yOffsetInfoBlock+yOffsetBlockStep*4, 0, yOffsetInfoBlock+yOffsetInfoTextTOsquare*2+yOffsetBlockStep*4+(batteryHeight/3), 0xffff0000, Color.WHITE, Shader.TileMode.MIRROR);
            }

        }
        batteryPaint = new Paint(Paint.ANTI_ALIAS_FLAG);batteryPaint.setDither(true);
        batteryPaint.setStrokeWidth(1);batteryPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        batbodyPaint = new Paint(Paint.ANTI_ALIAS_FLAG);batbodyPaint.setStrokeWidth(2);
        batbodyPaint.setDither(true);batbodyPaint.setShader(bodyGrad);batbodyPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        batlinePaint.setStrokeWidth(2);batlinePaint.setStyle(Paint.Style.STROKE);



        RectF rectBody = new RectF(xOffsetInfoBlock, yOffsetInfoBlock + yOffsetInfoTextTOsquare *1+ yOffsetBlockStep *4,
                (xOffsetInfoBlock +batteryWidth), yOffsetInfoBlock + yOffsetBlockStep*4+ (batteryHeight)) ;
        RectF rectHead = new RectF(xOffsetInfoBlock+batteryWidth, (yOffsetInfoBlock + yOffsetInfoTextTOsquare*1+yOffsetBlockStep *4+(batteryHeight-headHeight)/2),
                (xOffsetInfoBlock+batteryWidth+headWidth),(yOffsetInfoBlock + yOffsetBlockStep *4+(batteryHeight)-(batteryHeight-headHeight)/2)) ;

        RectF rectLevel = new RectF(xOffsetInfoBlock+levelInset, (yOffsetInfoBlock + yOffsetInfoTextTOsquare*1+yOffsetBlockStep *4),(xOffsetInfoBlock+levelInset+(level)),
                (yOffsetInfoBlock + yOffsetBlockStep *4+(batteryHeight)) ) ;
        infoCanvas.drawRect(rectBody,batbodyPaint);
        infoCanvas.drawRect(rectHead,batbodyPaint);
        // Body and head are drawn before the shader is swapped to the level gradient, and the
        // outline goes on last so the bar cannot cover it.
        batbodyPaint.setShader(levelGrad);
        infoCanvas.drawRect(rectLevel,batbodyPaint);
        infoCanvas.drawRect(rectBody,batlinePaint);
        float textHeight=infoTextPaint.getTextSize();
        // Blanks the strip above the battery, where the previous voltage label was drawn, in the
        // panel's background colour before the new label goes on.
        infoCanvas.drawRect(xOffsetInfoBlock, (yOffsetInfoBlock + (yOffsetBlockStep * 4)-textHeight), infoWidth-(xOffsetInfoBlock), (yOffsetInfoBlock + (yOffsetBlockStep * 4)), infopanelPaint);
        // When no device has been identified, the label stays blank.
        if(blemain.bleDeviceIdentified)
            infoCanvas.drawText(String.format("%1.1f", volt)+"V", xOffsetInfoBlock, yOffsetInfoBlock + yOffsetBlockStep *4, infoTextPaint);
    }

    /**
     * Each status colour method refills the whole label bitmap and redraws "STATUS: " on it; the
     * view shows the change only on its next draw.
     */
    void redStatusColour(){
        statusCanvas.drawRGB(255,0,0);
        statusCanvas.drawText(statusStr, xGraphOffsetLeft, statusHeight - statusCharLift, statusTextPaint);
    }
    void orangeStatusColour(){
        statusCanvas.drawRGB(255,160,0);
        statusCanvas.drawText(statusStr, xGraphOffsetLeft, statusHeight - statusCharLift, statusTextPaint);
    }

    void defaultStatusColour(){
        statusCanvas.drawRGB(214, 174, 37);
        statusCanvas.drawText(statusStr, xGraphOffsetLeft, statusHeight - statusCharLift, statusTextPaint);
        }
    private void constructStatusPanel(){
        Resources r = this.getResources();
            statusTextPaint.setColor(r.getColor(R.color.statusDimmedWhiteColor, null));

            // The label bitmap is just wide enough for the left margin plus "STATUS: "; the state
            // panel fills the rest of the row.
            statusPanelLength= xGraphOffsetLeft +
                    statusTextPaint.measureText(statusStr, 0, statusStr.length());
            // The status row sits directly below the buttons: the 3% gap plus the 10% button
            // height.
            statusCanvasOffset = graphButtonHeight + visibleBackgroundYHeight;
            statusBitmap = Bitmap.createBitmap((int) statusPanelLength, (int) statusHeight, Bitmap.Config.ARGB_8888);
            statusCanvas = new Canvas (statusBitmap);
            defaultStatusColour();
    }
    void constructStatePanel(){
        Resources r = this.getResources();
        stateTextPaint.setColor(r.getColor(R.color.blueColor, null));

        // The width is the graph width minus the label's width; it must stay positive or
        // createBitmap throws.
        stateBitmap = Bitmap.createBitmap((int) (statusWidth-statusPanelLength), (int) statusHeight, Bitmap.Config.ARGB_8888);
        stateCanvas = new Canvas (stateBitmap);
        stateCanvas.drawRGB(234,206,95);
        // Fixed 20 px indent; onDraw redraws the text at the same position on each frame.
        stateXoffsetIN=20;
        stateCanvas.drawText(blemain.statusField, stateXoffsetIN, statusHeight - statusCharLift, stateTextPaint);


    }
    private void displayLogo(){
        // Top of the space below the battery. The logo square is half of the remaining height,
        // centred vertically in that space and right-aligned with the blocks.
        float insetHeight=yOffsetInfoBlock+yOffsetInfoTextTOsquare+yOffsetBlockStep *4+yInfoSquareHeight*1.5f;
        float squareSide=(infoHeight-insetHeight)/2;
        RectF dLogoSquare = new RectF(infoWidth - xOffsetInfoBlock - squareSide, insetHeight+(infoHeight-insetHeight)/2-squareSide/2,
                infoWidth - xOffsetInfoBlock, insetHeight+(infoHeight-insetHeight)/2.0f+squareSide/2);
        // The same square moved into view coordinates, matching where onDraw places infoBitmap.
        blemain.logoArea = new RectF(dLogoSquare.left+infoCanvasMarginX, dLogoSquare.top+graphCanvasMarginYtop,
                dLogoSquare.right+infoCanvasMarginX, dLogoSquare.bottom+graphCanvasMarginYtop);
        // Decoded anew on each call and scaled into the square, because the source rectangle is
        // null.
        logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.iear512x512);
        infoCanvas.drawBitmap(logoBitmap, null, dLogoSquare, null);
        infoCanvas.drawRect(dLogoSquare, markerPaint);
    }
    void displayLed(int colorLed){
        // A square the height of a block, level with the first block's row and right-aligned with
        // the panel's inner edge.
        RectF dLedSquare = new RectF(infoWidth - xOffsetInfoBlock-yInfoSquareHeight, yOffsetInfoBlock+yOffsetInfoTextTOsquare,
                infoWidth - xOffsetInfoBlock, yInfoSquareHeight+yOffsetInfoBlock+yOffsetInfoTextTOsquare);
        switch (colorLed) {
            case blackOff: ledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.black_led_off); break;
            case greenOff: ledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.green_led_off); break;
            case greenOn: ledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.green_led_on); break;
            case orangeOn: ledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.orange_led_on); break;
            case redOn: ledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.red_led_on); break;
            default: ledBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.green_led_off);
        }
        infoCanvas.drawBitmap(ledBitmap, null, dLedSquare, null);

    }


    /**
     * Draws the four labelled blocks over whatever infoCanvas already holds, then the LED, the
     * battery and the logo. onDraw draws the values for the blocks straight onto the view canvas.
     */
    void constructInfoPanel() {
        // Insetting the outline by half its stroke width keeps the whole 3 px line inside the
        // filled block.
        float linemargin=linePaint.getStrokeWidth()/2;
        short i=0;


        for(i = 0; i < 4; i++) {
            // the first block leaves room for the LED on the right
            if (i==0){
            RectF dTestSquare1=new RectF(xOffsetInfoBlock, yOffsetInfoBlock+yOffsetInfoTextTOsquare+i*yOffsetBlockStep, infoWidth-xOffsetInfoBlock-yInfoSquareHeight/2,
                    yOffsetInfoBlock+yOffsetInfoTextTOsquare+i*yOffsetBlockStep+yInfoSquareHeight);
            infoCanvas.drawRect(dTestSquare1, blockPaint);
            RectF dTestLine1=new RectF(xOffsetInfoBlock+linemargin, yOffsetInfoBlock+yOffsetInfoTextTOsquare+i*yOffsetBlockStep+linemargin, infoWidth-xOffsetInfoBlock-yInfoSquareHeight/2-linemargin,
                    yOffsetInfoBlock+yOffsetInfoTextTOsquare+i*yOffsetBlockStep+yInfoSquareHeight-linemargin);
                infoCanvas.drawRect(dTestLine1, linePaint);
            }else{
            RectF dTestSquare1=new RectF(xOffsetInfoBlock, yOffsetInfoBlock+yOffsetInfoTextTOsquare+i*yOffsetBlockStep, infoWidth-xOffsetInfoBlock,
            yOffsetInfoBlock+yOffsetInfoTextTOsquare+i*yOffsetBlockStep+yInfoSquareHeight);
            infoCanvas.drawRect(dTestSquare1, blockPaint);
            RectF dTestLine1=new RectF(xOffsetInfoBlock+linemargin, yOffsetInfoBlock+yOffsetInfoTextTOsquare+i*yOffsetBlockStep+linemargin, infoWidth-xOffsetInfoBlock-linemargin,
            yOffsetInfoBlock+yOffsetInfoTextTOsquare+i*yOffsetBlockStep+yInfoSquareHeight-linemargin);
            infoCanvas.drawRect(dTestLine1, linePaint);
            }


                // Each label's baseline is yOffsetInfoText plus its row's step; rows 0 to 3 match
                // onDraw's value rows for test number, sample, pressure and time.
                switch (i)
                {

                    case 0: infoCanvas.drawText("test", xOffsetInfoBlock,
                            yOffsetInfoText+i*yOffsetBlockStep, infoTextPaint);break;
                    case 1: infoCanvas.drawText("sample", xOffsetInfoBlock,
                            yOffsetInfoText+i*yOffsetBlockStep, infoTextPaint);break;
                    case 2: infoCanvas.drawText("pressure (mB)", xOffsetInfoBlock,
                            yOffsetInfoText+i*yOffsetBlockStep, infoTextPaint);break;

                    case 3: infoCanvas.drawText("time out", xOffsetInfoBlock,
                            yOffsetInfoText+i*yOffsetBlockStep, infoTextPaint);break;

                }
        }
                // The order matters: the battery uses the row after the fourth block, and
                // displayLogo places the logo below the battery.
                displayLed(greenOff);
                constructBattery();
                displayLogo();

    }

    private void setupGraphOutline() {
        // Splits the plot into five x segments (0 to 5 s) and six y segments (0 to 6 mB), with the
        // stub length also taken from the height. For example, y_field_max = 600, margins of 21
        // each and a 10 px stub give (600 - 42 - 10) / 6 = 91.3 px per segment.
        xAxisSegmentSize = (x_field_max - (xGraphOffsetLeft + xGraphOffsetRight)) / 5;
        yAxisSegmentSize = (y_field_max - (yGraphOffsetTop + yGraphOffsetBot)-xStubLength) / 6;
        maxyAxisValue = yAxisSegmentSize * 6;
        xAxisLength = xAxisSegmentSize * 5;
        dtPaint.setTextSize(xAxisLength/52);
        printDPaint.setTextSize(xAxisLength/52);
        // 250 samples have 249 gaps, so sample 250 lands on the right axis.
        xSampleWidth = xAxisLength/249;
        yAxisLength = yAxisSegmentSize * 6;
        // Y of the x axis; onDraw plots each value at yAxisValOffset - pressureVal[p].
        yAxisValOffset = yAxisLength+yGraphOffsetTop ;

        // A 91.3 px segment gives 9.13 + 0.5 = 9.63 px.
        maxDeviation = (yAxisSegmentSize / 10 + 0.5f);

        yCor = yAxisSegmentSize + yGraphOffsetTop;
        // Baseline of the x tick labels, below the stubs and about halfway into the bottom margin.
        axisCipherYpos = yAxisLength + yGraphOffsetTop + yStubLength + (yGraphOffsetBot + xStubLength) / 2;
    }
    protected void constructGraphOutline() {
        // Rebuilds the empty graph on both bitmaps, which erases any curve and date stamp. It
        // resets sampleNumber, so onDraw shows zero readouts and plots again from sample 0.
        short i=0;
        sampleNumber = 0;
        this.graphCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        this.graphCanvas.drawARGB(200,100,100,100);
        this.graphCanvas.drawRect(xGraphOffsetLeft, yGraphOffsetTop, xGraphOffsetLeft + xAxisLength, yGraphOffsetTop + yAxisLength, gradientPaint);

        blemain.graphArea = new RectF(graphCanvasMarginX+xGraphOffsetLeft,
                graphCanvasMarginYtop+yGraphOffsetTop,graphCanvasMarginX+xGraphOffsetLeft + xAxisLength,
                graphCanvasMarginYtop+yGraphOffsetTop + yAxisLength);

        this.printCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

        // X axis: six stubs and the labels 0 to 5, each label shifted left by a quarter of the
        // font spacing to sit under its stub.
        for (i = 0; i <= 5; i++) {
            this.graphCanvas.drawLine(xGraphOffsetLeft + i * xAxisSegmentSize, yGraphOffsetTop + yAxisLength, xGraphOffsetLeft + i * xAxisSegmentSize, yGraphOffsetTop + yAxisLength + yStubLength, markerPaint);
            this.printCanvas.drawLine(xGraphOffsetLeft + i * xAxisSegmentSize, yGraphOffsetTop + yAxisLength, xGraphOffsetLeft + i * xAxisSegmentSize, yGraphOffsetTop + yAxisLength + yStubLength, printLPaint);
            this.graphCanvas.drawText(String.valueOf(i), xGraphOffsetLeft + i * xAxisSegmentSize - axisTextspace/4, axisCipherYpos,
                    axisCipherPaint);
            this.printCanvas.drawText(String.valueOf(i), xGraphOffsetLeft + i * xAxisSegmentSize - axisTextspace/4, axisCipherYpos,
                    printAPaint);
        }
        for (i = 1; i < 5; i++) {
            this.graphCanvas.drawLine(xGraphOffsetLeft + i * xAxisSegmentSize, yGraphOffsetTop, xGraphOffsetLeft + i * xAxisSegmentSize, yGraphOffsetTop + yAxisLength, gridPaint);
            this.printCanvas.drawLine(xGraphOffsetLeft + i * xAxisSegmentSize, yGraphOffsetTop, xGraphOffsetLeft + i * xAxisSegmentSize, yGraphOffsetTop + yAxisLength, printLPaint);
        }

        // Label i is drawn i segments up from the x axis, so 0 is at the bottom and 6 at the top.
        for (i = 0; i <= 6; i++) {
            this.graphCanvas.drawLine(xGraphOffsetLeft, yGraphOffsetTop + i * yAxisSegmentSize, xGraphOffsetLeft - xStubLength, yGraphOffsetTop + i * yAxisSegmentSize, markerPaint);
            this.printCanvas.drawLine(xGraphOffsetLeft, yGraphOffsetTop + i * yAxisSegmentSize, xGraphOffsetLeft - xStubLength, yGraphOffsetTop + i * yAxisSegmentSize, printLPaint);
            this.graphCanvas.drawText(String.valueOf(i), xGraphOffsetLeft - xStubLength - axisTextspace / 2, yGraphOffsetTop + yAxisLength + axisTextheight / 2 - i * yAxisSegmentSize,
                    axisCipherPaint);
            this.printCanvas.drawText(String.valueOf(i), xGraphOffsetLeft - xStubLength - axisTextspace / 2, yGraphOffsetTop + yAxisLength + axisTextheight / 2 - i * yAxisSegmentSize,
                    printAPaint);
        }

        // Row i lies i segments below the top and so stands for 6 - i. The failure line at i = 2
        // marks 4. Row 1 (value 5) is left out of the print copy, which keeps only the dashed band
        // around it.
        for (i = 1; i < 6; i++) {
            if((i==2)){
                this.graphCanvas.drawLine(xGraphOffsetLeft, yGraphOffsetTop + i * yAxisSegmentSize, xGraphOffsetLeft + xAxisLength, yGraphOffsetTop + i * yAxisSegmentSize, failurePaint);
                this.printCanvas.drawLine(xGraphOffsetLeft, yGraphOffsetTop + i * yAxisSegmentSize, xGraphOffsetLeft + xAxisLength, yGraphOffsetTop + i * yAxisSegmentSize, printFPaint);

            }else {this.graphCanvas.drawLine(xGraphOffsetLeft, yGraphOffsetTop + i * yAxisSegmentSize, xGraphOffsetLeft + xAxisLength, yGraphOffsetTop + i * yAxisSegmentSize, gridPaint);
            if(i!=1)this.printCanvas.drawLine(xGraphOffsetLeft, yGraphOffsetTop + i * yAxisSegmentSize, xGraphOffsetLeft + xAxisLength, yGraphOffsetTop + i * yAxisSegmentSize, printLPaint);
            }

        }
        // Dashed tolerance band, maxDeviation above and below the value-5 line.
        this.graphCanvas.drawLine(xGraphOffsetLeft, yCor - maxDeviation, xGraphOffsetLeft + xAxisLength, yCor -maxDeviation, dashPaint);
        this.printCanvas.drawLine(xGraphOffsetLeft, yCor - maxDeviation, xGraphOffsetLeft + xAxisLength, yCor -maxDeviation, printDashPaint);
        this.graphCanvas.drawLine(xGraphOffsetLeft, yCor + maxDeviation, xGraphOffsetLeft + xAxisLength, yCor +maxDeviation, dashPaint);
        this.printCanvas.drawLine(xGraphOffsetLeft, yCor + maxDeviation, xGraphOffsetLeft + xAxisLength, yCor +maxDeviation, printDashPaint);
        this.graphCanvas.drawRect(xGraphOffsetLeft, yGraphOffsetTop, xGraphOffsetLeft + xAxisLength, yGraphOffsetTop + yAxisLength, markerPaint);
        this.printCanvas.drawRect(xGraphOffsetLeft, yGraphOffsetTop, xGraphOffsetLeft + xAxisLength, yGraphOffsetTop + yAxisLength, printLPaint);
        this.path.reset();      // Only needed when reusing this path for a new build

        // The path runs from near the first y gridline up to the top edge, so "mB" is written
        // along it reading upward, just left of the axis, offset one pixel from the path.
        this.path.moveTo(xGraphOffsetLeft - xStubLength, yGraphOffsetTop + yAxisSegmentSize - yAxisSegmentSize / 4);
        this.path.lineTo(xGraphOffsetLeft - xStubLength, 0);
        this.path.close();

        this.graphCanvas.drawTextOnPath("mB", this.path, 0, -1, axisNamePaint);
        this.printCanvas.drawTextOnPath("mB", this.path, 0, -1, printNPaint);

        this.path.reset();
        // Near-horizontal path from the fourth x gridline to the bitmap's right edge, just below
        // the tick labels; "sec." starts a third of a segment along it.
        this.path.moveTo(xGraphOffsetLeft + xAxisSegmentSize * 4,yGraphOffsetTop + yAxisLength + yStubLength + axisTextheight + 1);
        this.path.lineTo(graphBitmapmaxPixX,yGraphOffsetTop + yAxisLength + yStubLength + axisTextheight - 0.0f);
        this.path.close();

        this.graphCanvas.drawTextOnPath("sec.", this.path, xAxisSegmentSize/3, 0, axisNamePaint);
        this.printCanvas.drawTextOnPath("sec.", this.path, xAxisSegmentSize/3, 0, printNPaint);

    }
    protected void updateProgressbar(short Progress){
        // Progress is a width in pixels from the bar's left end, at most progressWidth; 0 repaints
        // the whole bar dark grey. curvePaint strokes, so the rectangle appears as a 3 px outline.
        // Nothing here triggers a redraw.
        if(Progress==0){
            progressCanvas.drawRGB(55,55,55);
        }else{
            progressCanvas.drawRect(0,0,Progress,progressHeight,curvePaint);
        }

    }
    /**
     * Writes the PNGs off the UI thread. Stream 0 receives graphBitmap and stream 1 printBitmap;
     * each stream is flushed and closed here. Returns null, or "FAILED" if a file was not written.
     */
    private class BitmapWorkerTask extends AsyncTask<OutputStream, Integer, String>

    {
        /**
         * Runs on the UI thread before the write; onDraw shows the new state text on a later
         * frame.
         */
        @Override
        protected void onPreExecute() {

            blemain.statusField="SAVING FILE...";

        }

        @Override
        protected String doInBackground(OutputStream... params) {

            // If any compress returns false, written becomes false, so one bad file is enough to
            // report FAILED.
            boolean written = true;
            try {

                for (int i = 0; i < params.length; i++)
                {

                    if (i == 0) {
                        written &= graphBitmap.compress(Bitmap.CompressFormat.PNG, 100, params[i]);
                    }
                    if (i == 1) {
                        written &= printBitmap.compress(Bitmap.CompressFormat.PNG, 100, params[i]);

                    }
                    // Each stream is flushed and closed whether or not compress succeeded.
                    params[i].flush();
                    params[i].close();

                }
            } catch (IOException e) {
                written = false;
                for (OutputStream stream : params) {
                    try { stream.close(); } catch (IOException ignored) { }
                }
            }
            return written ? null : "FAILED";
        }

        /**
         * Asks the media scanner to index both files so other apps can see them. A failed write
         * sets hardcopyProblem and clears hardcopyDone instead.
         */
        @Override
        protected void onPostExecute(String result)
        {
            if (result != null) {
                blemain.hardcopyProblem = true;
                blemain.hardcopyDone = false;
                return;
            }
            MediaScannerConnection.scanFile(getContext(), new String[]{graphFile.toString()}, null, null);
              MediaScannerConnection.scanFile(getContext(), new String[]{printFile.toString()}, null, null);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {

        }
    }
    /**
     * Saves graphBitmap as fileName.png and printBitmap as fileName_bw.png in the public OtoBLE
     * folder. It returns 1 if the folder cannot be made, 2 if fileName is empty and 4 if the graph
     * file already exists, and each of these also sets hardcopyProblem. Otherwise it returns 0,
     * including when hardcopyProblem was already set on entry and nothing is written.
     */
    public int shootScreen() throws IOException{

        File root = Environment.getExternalStoragePublicDirectory("OtoBLE");
        graphFile=new File(root, fileName+".png");
        prtfName=fileName+"_bw";
        printFile=new File(root, prtfName+".png");
        if(!root.exists()){
            if(!root.mkdirs()){
                blemain.hardcopyProblem = true;return 1;
            }
        }
        if(fileName.length()==0){
            blemain.hardcopyProblem = true;return 2;
        }
        if(graphFile.exists()){
            blemain.hardcopyProblem = true;return 4;
        }

        if(!blemain.hardcopyProblem) {
            // The stamp is drawn into both bitmaps before they are written, and it stays on the
            // screen graph until constructGraphOutline clears it.
            addDateTimeStamp();
            FileOutputStream fos = new FileOutputStream(graphFile);
            FileOutputStream fosp;
            // If the second file cannot be opened, the first stream is closed and the exception
            // propagates, leaving hardcopyDone unchanged.
            try { fosp = new FileOutputStream(printFile); } catch (IOException e) { fos.close(); throw e; }
            // Returns before the files are written; hardcopyDone is set as soon as the task is
            // started, and cleared again if the task fails to write them.
            new BitmapWorkerTask().execute(new OutputStream[]{fos, fosp});
            blemain.hardcopyProblem=false;
            blemain.hardcopyDone=true;
        }
            return 0;
    }
    public void addDateTimeStamp(){
        String stamp=fileName+" @ "+blemain.sDT.format(new Date(System.currentTimeMillis()));
        // printDPaint has the same text size as dtPaint (both xAxisLength/52), so one measurement
        // serves both copies.
        float xstamp= dtPaint.measureText(stamp, 0, stamp.length());
        // Centred across the graph bitmap's width, with the baseline one text height above the x
        // axis, inside the plot near its bottom.
        graphCanvas.drawText(stamp,(x_field_max-xstamp)/2.0f, yAxisLength+yGraphOffsetTop-dtPaint.getTextSize(), dtPaint);
        printCanvas.drawText(stamp,(x_field_max-xstamp)/2.0f, yAxisLength+yGraphOffsetTop-dtPaint.getTextSize(), printDPaint);
    }


    private void misc()
    {
    }


    // ANDROID OVERRIDES

    private int measure(int measureSpec) {
        // AT_MOST and EXACTLY both use the offered size; only UNSPECIFIED falls back to 500 px.
        int result = 500;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);

        if (specMode == MeasureSpec.AT_MOST || specMode == MeasureSpec.EXACTLY) {
            result = specSize;
        }
        return result;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // setMeasuredDimension replaces the size that super.onMeasure has just set.
        setMeasuredDimension(measure(widthMeasureSpec), measure(heightMeasureSpec));
        netPixscreenX=this.getMeasuredWidth();
        netPixscreenY=this.getMeasuredHeight();
        // While netMeasureFound is false, the full build runs on every pass, each time with the
        // newly measured size.
        if(!netMeasureFound){
            initOtoView();
        }
    }

    // DRAWING FUNCTION HERE
    @Override
    protected void onDraw(Canvas canvas){
        // Copies the prebuilt bitmaps into place, then draws the info values directly on the view
        // canvas and extends the curve on graphBitmap. Because graphBitmap and stateBitmap are
        // copied before they are updated below, the new curve segments and state text reach the
        // screen on the next frame.
        canvas.drawBitmap(exitButtonBitmap,graphCanvasMarginX,visibleBackgroundHeight,null);
        canvas.drawBitmap(printButtonBitmap,graphCanvasMarginX+buttonW*1,visibleBackgroundHeight,null);
        canvas.drawBitmap(startButtonBitmap,graphCanvasMarginX+buttonW*2,visibleBackgroundHeight,null);
        canvas.drawBitmap(graphBitmap,graphCanvasMarginX,graphCanvasMarginYtop,null);
        canvas.drawBitmap(infoBitmap,infoCanvasMarginX, graphCanvasMarginYtop, null);
        canvas.drawBitmap(statusBitmap, graphCanvasMarginX, statusCanvasOffset, null);
        canvas.drawBitmap(stateBitmap, graphCanvasMarginX+statusPanelLength, statusCanvasOffset, null);
        canvas.drawBitmap(progressBitmap, infoCanvasMarginX, statusCanvasOffset, null);
        stateCanvas.drawRGB(234,206,95);
        stateCanvas.drawText(blemain.statusField, stateXoffsetIN, statusHeight - statusCharLift, stateTextPaint);


        // Each value baseline is its block's bottom minus infoValueCharLift, which centres the
        // value in the block; rows 0 and 3 (test number and time string) are drawn on every frame.
        canvas.drawText(String.format("%d",testNum), xOffsetINblock+graphCanvasMarginX+graphBitmapmaxPixX+xOffsetInfoBlock,
                graphCanvasMarginYtop+yOffsetInfoBlock + yOffsetBlockStep*0 + yInfoSquareHeight*1 + yOffsetInfoTextTOsquare-infoValueCharLift, infoValuePaint);
        canvas.drawText(blemain.timeString, xOffsetINblock+graphCanvasMarginX+graphBitmapmaxPixX+xOffsetInfoBlock, graphCanvasMarginYtop+yOffsetInfoBlock +yOffsetBlockStep*3 +yInfoSquareHeight*1+ yOffsetInfoTextTOsquare-infoValueCharLift, infoValuePaint);
        // sampleNumber must stay within 0..250, the bounds of pressureVal; a negative value draws
        // no readouts and no curve.
        if(sampleNumber>0) {
            canvas.drawText(String.format("%03d",sampleNumber), xOffsetINblock+graphCanvasMarginX+graphBitmapmaxPixX+xOffsetInfoBlock,
                    graphCanvasMarginYtop+yOffsetInfoBlock + yOffsetBlockStep*1 + yInfoSquareHeight*1 + yOffsetInfoTextTOsquare-infoValueCharLift, infoValuePaint);
            // Divides pixels by pixels per mB: 182.6 px with 91.3 px segments shows 2.0.
            canvas.drawText(String.format("%3.1f",pressureVal[sampleNumber]/yAxisSegmentSize), xOffsetINblock+graphCanvasMarginX+graphBitmapmaxPixX+xOffsetInfoBlock,
                    graphCanvasMarginYtop+yOffsetInfoBlock +yOffsetBlockStep*2 +yInfoSquareHeight*1+yOffsetInfoTextTOsquare-infoValueCharLift, infoValuePaint);

            // draw only the curve segments added since the previous frame
            for (p = prv; p <= sampleNumber; p++) {
                    // Segment p joins sample p - 1 to sample p, so it needs p >= 2; with prv = 10
                    // and sampleNumber = 13, the loop draws the segments ending at 10, 11, 12 and
                    // 13.
                    if (p > pressureGraphoverhead) {
                        graphCanvas.drawLine(xGraphOffsetLeft + (p - 1 - pressureGraphoverhead) * xSampleWidth, yAxisValOffset - (pressureVal[p - 1]),
                                xGraphOffsetLeft + (p - pressureGraphoverhead) * xSampleWidth, yAxisValOffset - (pressureVal[p]), curvePaint);
                    }
                }

            // The segment ending at prv is drawn again over itself on the next frame.
            prv = sampleNumber;

        }else
        {
            if(sampleNumber==0)
            {
                // Restarts at 0 so that the next run plots from the first segment.
                prv=0;
                canvas.drawText(String.format("%03d",sampleNumber), xOffsetINblock+graphCanvasMarginX+graphBitmapmaxPixX+xOffsetInfoBlock,
                        graphCanvasMarginYtop+yOffsetInfoBlock + yOffsetBlockStep*1 + yInfoSquareHeight*1 + yOffsetInfoTextTOsquare-infoValueCharLift, infoValuePaint);
                canvas.drawText(String.format("%3.1f",(float)0), xOffsetINblock+graphCanvasMarginX+graphBitmapmaxPixX+xOffsetInfoBlock,
                        graphCanvasMarginYtop+yOffsetInfoBlock +yOffsetBlockStep*2 +yInfoSquareHeight*1+yOffsetInfoTextTOsquare-infoValueCharLift, infoValuePaint);

            }

        }

    }


}
