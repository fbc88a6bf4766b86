/*
 * Robolectric tests that drive the analysis screen with native graphics on a fixed 360x640 dp
 * xhdpi screen and check the drawn chart pixel by pixel. data() writes five readings of one
 * counter and a single 0.5 tariff into the app's databases, and TestData.openChart opens the chart
 * screen. draw() then renders AnalyseDataActivity.diagramView into a bitmap, and x, y,
 * assertCurve, bars and assertBars turn data values into plot pixels through the activity's static
 * clip rectangle. The touch helpers send MotionEvents straight to the chart view and wait on both
 * the main looper and the wall clock. Results are read from AnalyseDataActivity's static fields,
 * so a chart must be opened before they mean anything.
 */
package cool.ms.consumptionmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The analysis screen's jobs A1-A5, run from the activity as the record screen starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnalyseJobsTest {
    // Readings of counter E-100 (newest last here; the app lists them newest first). Rates per day: 10, 20, 10, 10.
    static final String[] DATES = {"2023-11-01 00:00:00", "2023-12-01 00:00:00", "2024-01-01 00:00:00",
            "2024-02-01 00:00:00", "2024-03-01 00:00:00"};
    /**
     * Ascending readings. The consecutive differences are 300, 620, 310 and 290; over 30, 31, 31
     * and 29 days these give the per-day rates noted above.
     */
    static final double[] VALUES = {1000, 1300, 1920, 2230, 2520};
    /**
     * Second values stored with each reading. Chart types 0, 4, 6 and 9 draw them on the readings'
     * scale, so the shared range runs from 600 (the lowest second value) to 2520 (the last
     * reading).
     */
    static final double[] SECOND = {600, 900, 700, 1100, 800};
    // Month sums Nov..Feb (2024-03 has one reading only).
    static final double[] MONTHS = {300, 620, 310, 290};
    /**
     * Expected title resources of chart types 0 to 10, indexed by type: 11 entries, one per loop
     * pass in the first test.
     */
    static final int[] TITLES = {2131689731, 2131689733, 2131689736, 2131689738, 2131689743, 2131689744, 2131689747,
            2131689748, 2131689752, 2131689755, 2131689757};

    /**
     * Every database and resource call below uses this application context.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /** The counter, its readings (with second values) and one tariff of 0.5 per unit from the first reading on. */
    private void data() {
        // Display formats are set first, before any number or date is formatted.
        ChartUtils.initDisplayFormats(app);
        TestData.counter(app, 1, TestData.COUNTER, "Power");
        ConsumptionDatabase db = new ConsumptionDatabase(app, "consumption_database_1.db", 2);
        db.open();
        for (int i = 0; i < VALUES.length; i++) {
            String[] dt = ChartUtils.splitDateTime(DATES[i]);
            // The first reading has no predecessor, so its rate is 0; each later reading gets
            // ChartUtils' rate against the reading before it.
            double rate = i == 0 ? 0 : ChartUtils.computeRatePerDay(0, DATES[i], VALUES[i], DATES[i - 1], VALUES[i - 1]);
            // The second value goes in front of SEPARATOR in the remark, and that is where the
            // tests below find SECOND drawn as the trend.
            db.insertRecord(dt[0], dt[1], TestData.COUNTER, VALUES[i], "kWh", rate, "",
                    ChartUtils.formatPlainNumber(SECOND[i]) + MainActivity.SEPARATOR, 0, 0, "");
        }
        db.close();
        ConsumptionDatabase notes = new ConsumptionDatabase(app, "consumption_database_4.db", 2);
        notes.open();
        String[] dt = ChartUtils.splitDateTime(DATES[0]);
        // The tariff is dated at the first reading, so every reading falls under it; the costs of
        // type 3 and the bars of type 7 follow from this 0.5.
        notes.insertRecord(dt[0], dt[1], "1", 0, "EUR", 0, "", "", -1, 0.5, "");
        notes.close();
    }

    private static Bitmap draw() {
        ConsumptionChartView view = AnalyseDataActivity.diagramView;
        // The view must already be laid out by openChart; a width or height of 0 would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static boolean near(int a, int b) {
        // Each ARGB channel may differ by up to 7, so nearby shades still match.
        return Math.abs(Color.red(a) - Color.red(b)) < 8 && Math.abs(Color.green(a) - Color.green(b)) < 8
                && Math.abs(Color.blue(a) - Color.blue(b)) < 8 && Math.abs(Color.alpha(a) - Color.alpha(b)) < 8;
    }

    private static int seriesColor(int counter) {
        ConsumptionChartView view = AnalyseDataActivity.diagramView;
        // Leaves the view's paint set to counter's series colour and reads that colour back; 1
        // gives the readings and 2 the trend.
        view.setTypePaintColor(1, counter, false, false);
        return view.paint.getColor();
    }

    private static double millis(String dateTime) throws Exception {
        // Parsed in the default time zone, so all the x positions below use the same clock.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime).getTime();
    }

    /** x of a db date-time on the plot: the series period runs from its first day 00:00 to its last day 23:59:59. */
    private static float x(String dateTime) throws Exception {
        // The span runs from 2023-11-01 00:00:00 to 2024-03-01 23:59:59, as the series period
        // does.
        double span = millis(DATES[DATES.length - 1].substring(0, 10) + " 23:59:59") - millis(DATES[0]);
        // DATES[0] maps to clipX1 and the end of the last day maps to clipX1 + clipWidth.
        return (float) (AnalyseDataActivity.clipX1 + (millis(dateTime) - millis(DATES[0])) / span * AnalyseDataActivity.clipWidth);
    }

    private static float y(double value, double min, double max) {
        // min lands on the plot bottom and max on clipY1; with the range 600..2520, a value of
        // 1560 lands at half height.
        return (float) (AnalyseDataActivity.clipY1 + AnalyseDataActivity.clipHeight * (1 - (value - min) / (max - min)));
    }

    /** Each segment's midpoint of the curve through values[first..] lies on a pixel of the colour. */
    private static void assertCurve(Bitmap b, String what, int first, double[] values, double min, double max, int color)
            throws Exception {
        // The loop starts at first + 1, so the earliest segment checked starts at values[first].
        for (int i = first + 1; i < values.length; i++) {
            if (values[i - 1] == min && values[i] == min) {
                continue; // on the frame line
            }
            // A straight segment passes through its midpoint, so one probe per segment is enough.
            float mx = (x(DATES[i - 1]) + x(DATES[i])) / 2;
            float my = (y(values[i - 1], min, max) + y(values[i], min, max)) / 2;
            assertTrue(what + " segment " + i + " at " + mx + "," + my, near(b.getPixel(Math.round(mx), Math.round(my)), color));
        }
    }

    /** The bars found on the bottom row of the plot, left to right, and the top of each one's plain part. */
    private static List<int[]> bars(Bitmap b, int color) {
        List<int[]> bars = new ArrayList<>();
        // The scan row sits two pixels above the plot bottom, inside every bar.
        int bottom = AnalyseDataActivity.clipY1 + AnalyseDataActivity.clipHeight - 2;
        for (int px = AnalyseDataActivity.clipX1; px < AnalyseDataActivity.clipX1 + AnalyseDataActivity.clipWidth; px++) {
            if (near(b.getPixel(px, bottom), color)) {
                int left = px;
                // Extends the run rightwards; px ends on the bar's last matching column, so the
                // outer loop continues past the bar.
                while (near(b.getPixel(px + 1, bottom), color)) {
                    px++;
                }
                int top = bottom;
                // Climbs the column two pixels inside the left edge while the pixel above still
                // matches, so top is the highest plain row.
                while (near(b.getPixel(left + 2, top - 1), color)) {
                    top--;
                }
                // Each entry holds left column, right column and top row.
                bars.add(new int[] {left, px, top});
            }
        }
        return bars;
    }

    /** Bar tops where the values put them: the lowest value sits on the zero strip, the highest at the plot top. */
    private static List<int[]> assertBars(Bitmap b, double[] levels, int color) {
        List<int[]> bars = bars(b, color);
        // A missing or extra bar fails here, before any height is compared.
        assertEquals("bars", levels.length, bars.size());
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        for (double level : levels) {
            min = Math.min(min, level);
            max = Math.max(max, level);
        }
        // The lowest bar keeps a strip of baselineOffset pixels, so the heights scale over
        // clipHeight - strip.
        double strip = AnalyseDataActivity.diagramView.baselineOffset;
        for (int i = 0; i < levels.length; i++) {
            // For MONTHS, 290 tops at bottom - strip, 620 at clipY1, and 455 halfway between the
            // two.
            double top = AnalyseDataActivity.clipY1 + AnalyseDataActivity.clipHeight - strip
                    - (levels[i] - min) / (max - min) * (AnalyseDataActivity.clipHeight - strip);
            // Three pixels of tolerance.
            assertEquals("bar " + i + " top", top, bars.get(i)[2], 3);
        }
        return bars;
    }

    private static int dashes(Bitmap b, int from, int row, int color) {
        // Counts matching pixels on one row up to two pixels short of the plot's right edge; any
        // dash of the line makes the count positive.
        int count = 0;
        for (int px = from; px < AnalyseDataActivity.clipX1 + AnalyseDataActivity.clipWidth - 2; px++) {
            count += near(b.getPixel(px, row), color) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void a1_chartScreenDrawsEachTypeWhereTheDataPutsIt() throws Exception {
        data();
        // Each chart type gets a fresh activity, opened here and destroyed at the end of the pass.
        for (int type = 0; type <= 10; type++) {
            // Clearing the shadow's list makes get(0) this pass's dialog.
            ShadowDialog.reset();
            ActivityController<AnalyseDataActivity> controller = TestData.openChart(0, type);
            Dialog progress = ShadowDialog.getShownDialogs().get(0);
            assertTrue("progress shown, then closed", progress instanceof ProgressDialog && !progress.isShowing());
            Bitmap b = draw();
            ConsumptionChartView view = AnalyseDataActivity.diagramView;
            assertEquals("title of type " + type, app.getString(TITLES[type]), view.labels[0]);
            View legend = controller.get().findViewById(2131231311);
            // Only type 10 swaps the normal legend rows for the heat-map row.
            assertEquals("legend rows", type == 10 ? View.GONE : View.VISIBLE, legend.findViewById(2131231620).getVisibility());
            assertEquals("heat-map legend row", type == 10 ? View.VISIBLE : View.GONE, legend.findViewById(2131231622).getVisibility());
            int c = seriesColor(1);
            switch (type) {
                case 0: case 4: case 6: case 9:
                    // Readings and their second values (the trend) share one scale: 600..2520.
                    assertCurve(b, "readings " + type, 0, VALUES, 600, 2520, c);
                    assertCurve(b, "trend " + type, 0, SECOND, 600, 2520, seriesColor(2));
                    break;
                case 1:
                    // Rate per day from the second reading on: 10, 20, 10, 10.
                    assertCurve(b, "differences", 1, new double[] {0, 10, 20, 10, 10}, 10, 20, c);
                    break;
                case 5: {
                    // Rate per day since the first reading: 10, 15.08, 13.37, 12.56.
                    double[] rates = new double[VALUES.length];
                    for (int i = 1; i < VALUES.length; i++) {
                        // For i = 2: (1920 - 1000) / 61 days = 15.08; for i = 4: 1520 / 121 =
                        // 12.56.
                        rates[i] = (VALUES[i] - VALUES[0]) / ((millis(DATES[i]) - millis(DATES[0])) / 86400000);
                    }
                    // The scale runs from the smallest rate, rates[1] = 10, to the largest,
                    // rates[2].
                    assertCurve(b, "running rate", 1, rates, 10, rates[2], c);
                    break;
                }
                case 3: {
                    // Costs of the consumption at 0.5 per unit, from 0 at the first reading.
                    double[] costs = new double[VALUES.length];
                    for (int i = 0; i < VALUES.length; i++) {
                        // This gives 0, 150, 460, 615 and 760; the scale is 0..760.
                        costs[i] = (VALUES[i] - VALUES[0]) * 0.5;
                    }
                    assertCurve(b, "cumulative costs", 0, costs, 0, costs[4], c);
                    break;
                }
                case 2: {
                    List<int[]> bars = assertBars(b, MONTHS, c);
                    // The dashed average line (380) shows right of the last bar, and only at its height.
                    double strip = view.baselineOffset;
                    // 380 is the mean of MONTHS, 1520 / 4. It sits (380 - 290) / 330 ≈ 0.27 of the
                    // scaled height above the strip.
                    int avg = Math.round((float) (AnalyseDataActivity.clipY1 + AnalyseDataActivity.clipHeight - strip
                            - (380 - 290) / 330.0 * (AnalyseDataActivity.clipHeight - strip)));
                    // The probe starts two pixels right of the last bar, where only the line can
                    // be.
                    assertTrue("average line", dashes(b, bars.get(3)[1] + 2, avg, c) > 0);
                    // Eight pixels lower the row must be empty, so nothing else is dashed in that
                    // colour.
                    assertEquals("nothing but the line", 0, dashes(b, bars.get(3)[1] + 2, avg + 8, c));
                    break;
                }
                case 7:
                    // Each level is half the month sum in MONTHS, matching the 0.5 tariff from
                    // data().
                    assertBars(b, new double[] {150, 310, 155, 145}, c);
                    break;
                case 8:
                    // 2023: 920 over 61 days, projected to 365 days; 2024 so far: 600 (the rest is hatched).
                    assertBars(b, new double[] {920 / 61.0 * 365, 600}, c);
                    break;
                case 10:
                    assertHeatMap(b, false);
                    break;
                default:
                    break;
            }
            // The activity is torn down before the next type opens.
            controller.pause().stop().destroy();
        }
        // A counter without readings: no chart, the hint to enter readings instead.
        TestData.counter(app, 1, "G-200", "Gas");
        ActivityController<AnalyseDataActivity> controller = TestData.openChart(1, 0);
        // Reading the flag after openChart tells whether the load found anything.
        assertFalse(AnalyseDataActivity.hasData);
        assertEquals(View.GONE, controller.get().findViewById(2131231233).getVisibility());
        Bitmap b = draw();
        // The corner is fully transparent, so no plot background was drawn.
        assertEquals("no plot background", 0, Color.alpha(b.getPixel(5, 5)));
        // Something opaque is drawn 40 pixels below the centre.
        assertTrue("hint icon below the centre", Color.alpha(b.getPixel(b.getWidth() / 2, b.getHeight() / 2 + 40)) > 0);
    }

    private static void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are equal, and the meta state is 0.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // Dispatched straight to the chart view rather than through the window.
        AnalyseDataActivity.diagramView.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap, after a pause long enough that it is no second tap of a double tap (the screen reads the wall clock). */
    private static void tap(float x, float y) throws InterruptedException {
        pause();
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Runs what the touch handling posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    private static void pause() throws InterruptedException {
        // Both waits are needed: the looper's virtual clock for posted timeouts, and a real sleep
        // for code that reads the wall clock.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        Thread.sleep(550);
    }

    private int pixels(Bitmap b, int left, int top, int size, int color) {
        int count = 0;
        for (int px = left; px < left + size; px++) {
            for (int py = top; py < top + size; py++) {
                count += near(b.getPixel(px, py), color) ? 1 : 0;
            }
        }
        return count;
    }

    @Test
    public void a2_tapShowsCrosshairAndValueSwipeStepsDoubleTapClears() throws Exception {
        data();
        TestData.openChart(0, 0);
        draw();
        // Colour of the crosshair lines.
        int indicator = ContextCompat.getColor(app, R.color.indicatorColor);
        int bubble = ContextCompat.getColor(app, 2131034202);
        // px and py locate the 2024-01-01 reading; next is the x of 2024-02-01.
        int px = Math.round(x(DATES[2]));
        int py = Math.round(y(VALUES[2], 600, 2520));
        int next = Math.round(x(DATES[3]));
        // A tap near the reading of 2024-01-01 (newest first: index 2) picks that point.
        tap(px + 4, AnalyseDataActivity.clipY1 + 20);
        View popUp = AnalyseDataActivity.zoomView;
        // The pop-up is centred on the touch x, within 1 pixel.
        assertEquals("zoom pop-up grown at the touch", px + 4 - popUp.getWidth() / 2F, popUp.getX(), 1);
        // A scale of 1 means the pop-up has fully grown.
        assertEquals(1F, popUp.getScaleX(), 0.01F);
        Bitmap b = draw();
        // Newest first, the ascending index 2 becomes 4 - 2 = 2.
        assertEquals(2, AnalyseDataActivity.selectedPosition);
        assertTrue("vertical crosshair line", near(b.getPixel(px, AnalyseDataActivity.clipY1 + 4), indicator));
        assertTrue("horizontal crosshair line", near(b.getPixel(AnalyseDataActivity.clipX1 + 4, py), indicator));
        // More than 300 of the 400 pixels in a 20×20 square must be the bubble colour.
        assertTrue("value pop-up above right of the point", pixels(b, px + 30, py - 60, 20, bubble) > 300);
        // A swipe to the right steps to the next reading (2024-02-01).
        pause();
        // Up 80 pixels right of the down makes this a swipe, not a tap.
        touch(MotionEvent.ACTION_DOWN, px, py);
        touch(MotionEvent.ACTION_UP, px + 80, py);
        b = draw();
        // 2024-02-01 is ascending index 3, which is 4 - 3 = 1 newest first.
        assertEquals(1, AnalyseDataActivity.selectedPosition);
        assertTrue("crosshair moved", near(b.getPixel(next, AnalyseDataActivity.clipY1 + 4), indicator));
        // A double tap clears it.
        tap(px, py);
        touch(MotionEvent.ACTION_DOWN, px, py);
        touch(MotionEvent.ACTION_UP, px, py);
        b = draw();
        assertFalse(AnalyseDataActivity.zoomPending);
        assertFalse("crosshair gone", near(b.getPixel(px, AnalyseDataActivity.clipY1 + 4), indicator));
        // Fewer than 50 of the 400 probe pixels may still match the bubble colour.
        assertTrue("pop-up gone", pixels(b, px + 30, py - 60, 20, bubble) < 50);
    }

    @Test
    public void a2_aNoteTooWideForThePlotShowsAsTheOverflowWord() throws Exception {
        data();
        String note = "A remark written at the meter that runs far wider than the plot of this chart could ever show it";
        ConsumptionDatabase db = new ConsumptionDatabase(app, "consumption_database_1.db", 2);
        db.open();
        // Sets the remark of entry 2 in the order listWithConversion returns.
        db.updateRemark(note, db.listWithConversion(TestData.COUNTER, -1, 0.0, false, "", "").get(2).getRowId());
        db.close();
        TestData.openChart(0, 0);
        // Set after opening and before drawing, so the next draw shows notes.
        AnalyseDataActivity.settings.setShowNotes(true);
        draw();
        // Selects the same reading as the tap test, so its note is the one shown.
        tap(Math.round(x(DATES[2])) + 4, AnalyseDataActivity.clipY1 + 20);
        List<String> texts = new ArrayList<>();
        ConsumptionChartView view = AnalyseDataActivity.diagramView;
        // The Canvas subclass records every string passed to drawText and still draws it.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
                super.drawText(text, x, y, paint);
            }
        });
        // The overflow word is drawn, and the note itself is not.
        assertTrue(texts.contains(app.getString(R.string.chart_overflow_label)));
        assertFalse(texts.contains(note));
    }

    @Test
    public void a3_longPressSelectsADateRangeThatTheTitleBoxApplies() throws Exception {
        data();
        TestData.openChart(0, 0);
        draw();
        float middle = AnalyseDataActivity.clipY1 + AnalyseDataActivity.clipHeight / 2F;
        // The looper advances past the long-press timeout between down and up.
        touch(MotionEvent.ACTION_DOWN, 300, middle);
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, 300, middle);
        assertTrue("long press starts the selection", AnalyseDataActivity.areaSelectionActive);
        draw();
        // The first tap sets the left border (the right one runs to the plot end), the second moves the nearer one.
        int left = Math.round(x(DATES[1])) + 2;
        int right = Math.round(x(DATES[3])) - 2;
        tap(left, middle);
        draw();
        tap(right, middle);
        Bitmap b = draw();
        int border = ContextCompat.getColor(app, 2131034204);
        // Each border colour is probed 30 pixels below the middle.
        assertTrue("left border", near(b.getPixel(left, (int) middle + 30), border));
        assertTrue("right border", near(b.getPixel(right, (int) middle + 30), border));
        DiagramSettings settings = AnalyseDataActivity.settings;
        // Series slot 3 holds the selection, as the settings class notes.
        assertEquals("12/01/2023", settings.getSeriesStartDate(3));
        assertEquals("02/01/2024", settings.getSeriesEndDate(3));
        // A tap on the title box applies the range to the series and reloads.
        float[] box = AnalyseDataActivity.areaBounds;
        tap((box[0] + box[2]) / 2, (box[1] + box[3]) / 2);
        TestData.awaitChartLoad();
        assertFalse(AnalyseDataActivity.areaSelectionActive);
        assertEquals("12/01/2023", settings.getSeriesStartDate(0));
        assertEquals("02/01/2024", settings.getSeriesEndDate(0));
        // Three entries: Dec 1, Jan 1 and Feb 1.
        assertEquals(3, AnalyseDataActivity.entriesByCounter[0].size());
    }

    @Test
    public void a4_tapBelowTheHeatMapFlipsItsColourDirection() throws Exception {
        data();
        TestData.openChart(0, 10);
        assertHeatMap(draw(), false);
        // The tap lands 10 pixels below the plot bottom, at the horizontal centre.
        tap(AnalyseDataActivity.clipX1 + AnalyseDataActivity.clipWidth / 2F,
                AnalyseDataActivity.clipY1 + AnalyseDataActivity.clipHeight + 10);
        Bitmap b = draw();
        assertTrue(AnalyseDataActivity.reverseHeatMap);
        assertHeatMap(b, true);
    }

    private void assertDialog(int title, String message) {
        // The newest dialog shown.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(title), ((TextView) dialog.findViewById(2131231991)).getText().toString());
        // A null message skips the message check.
        if (message != null) {
            assertEquals(message, ((TextView) dialog.findViewById(2131231906)).getText().toString());
        }
    }

    @Test
    public void a5_helpExplainsChartTypesAndTheWeekdayWarning() throws Exception {
        data();
        ActivityController<AnalyseDataActivity> controller = TestData.openChart(0, 1);
        shadowOf(controller.get()).clickMenuItem(2131231425);
        // The expected message is two strings joined.
        assertDialog(2131690617, app.getString(2131690614) + app.getString(2131690615));
        // Clicking this view must close the dialog.
        ShadowDialog.getLatestDialog().findViewById(2131230931).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A weekday filter that leaves out Sundays puts a warning under the chart; a tap on it explains it.
        AnalyseDataActivity.settings.setWeekdayFilterEnabled(true);
        // Period 0, day 0 is Sunday in the settings grid.
        AnalyseDataActivity.settings.setWeekdayEnabled(0, 0, false);
        draw();
        // Bounds held as left, top, right and bottom.
        float[] label = AnalyseDataActivity.selectionBounds;
        tap((label[0] + label[2]) / 2, (label[1] + label[3]) / 2);
        assertDialog(2131690691, app.getString(2131689714));
        controller.pause().stop().destroy();
        // Chart types without their own text show the general notice.
        controller = TestData.openChart(0, 0);
        shadowOf(controller.get()).clickMenuItem(2131231425);
        assertDialog(2131690633, null);
        controller.pause().stop().destroy();
        // A tap on the empty chart of a counter without readings explains the chart type.
        TestData.counter(app, 1, "G-200", "Gas");
        TestData.openChart(1, 0);
        // The tap hits the centre of the empty chart.
        tap(AnalyseDataActivity.diagramView.getWidth() / 2F, AnalyseDataActivity.diagramView.getHeight() / 2F);
        assertDialog(2131690632, app.getString(2131690628));
    }

    /** Inspecting and range selection need exactly one series: with two, tap and long press explain instead. */
    @Test
    public void withSeveralSeriesTapAndLongPressExplainInsteadOfSelecting() throws Exception {
        data();
        TestData.openChart(0, 0);
        // Enabling series 1 puts two series on the chart.
        AnalyseDataActivity.settings.setSeriesEnabled(1, true);
        draw();
        float px = AnalyseDataActivity.clipX1 + AnalyseDataActivity.clipWidth / 2F;
        float py = AnalyseDataActivity.clipY1 + AnalyseDataActivity.clipHeight / 2F;
        tap(px, py);
        assertFalse(AnalyseDataActivity.zoomPending);
        assertDialog(2131690691, app.getString(2131689862));
        // Dismissed, so the next latest dialog is a new one.
        ShadowDialog.getLatestDialog().dismiss();
        // The pause keeps the long press from being taken as a second tap.
        pause();
        touch(MotionEvent.ACTION_DOWN, px, py);
        ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, px, py);
        assertFalse(AnalyseDataActivity.areaSelectionActive);
        assertDialog(2131690691, app.getString(2131689864));
    }

    /** Month cells of the heat map: the largest month darkest (lightest when flipped), shades in between. */
    private void assertHeatMap(Bitmap b, boolean reversed) {
        // Unreversed, the largest month shows this base colour itself.
        int base = seriesColor(1);
        int[][] cells = {{2023, 11}, {2023, 12}, {2024, 1}, {2024, 2}};
        for (int i = 0; i < cells.length; i++) {
            // Nov: (300 - 290) / 330 ≈ 0.03; Dec: 1; Jan: ≈ 0.06; Feb: 0.
            double share = (MONTHS[i] - 290) / (620 - 290);
            // Unreversed, Dec gets shade 0, Feb 200 (the lightest) and Nov 193 after truncation;
            // reversed, Dec gets 200 and Feb 0.
            int shade = (int) ((reversed ? share : 1 - share) * 200);
            // Every channel is raised by the shade and capped at 255.
            int expected = Color.rgb(Math.min(Color.red(base) + shade, 255), Math.min(Color.green(base) + shade, 255),
                    Math.min(Color.blue(base) + shade, 255));
            int row = cells[i][0] - 2023;
            // The centre of the month's column among 12 equal columns.
            int px = Math.round(AnalyseDataActivity.clipX1 + AnalyseDataActivity.clipWidth * (cells[i][1] - 0.5F) / 12);
            // Row 0 (2023) is probed at 0.575 of the height from the top and row 1 (2024) at
            // 0.075, each 85% up its half of the plot.
            int py = Math.round(AnalyseDataActivity.clipY1 + AnalyseDataActivity.clipHeight * (1 - (row + 0.85F) / 2));
            assertTrue("cell " + cells[i][0] + "-" + cells[i][1], near(b.getPixel(px, py), expected));
        }
    }
}
