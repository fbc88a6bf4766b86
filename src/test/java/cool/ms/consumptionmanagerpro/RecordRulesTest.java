/*
 * Robolectric tests of the rules behind recording readings: ChartUtils number and date text, rate
 * and difference sums, ConsumptionDatabase ordering through insert, update and delete, the
 * refusals of Save in RecordDataActivity, and SquareRelativeLayout sizing. Tests that handle date
 * or number text first call ChartUtils.initDisplayFormats with the application context. The Save
 * test makes AsyncTask work run inline, builds MainActivity and follows the intent it starts into
 * RecordDataActivity, using data seeded by TestData.
 */
package cool.ms.consumptionmanagerpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View.MeasureSpec;
import android.widget.TextView;

import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The rules the record jobs rest on: number and date text, rates, the query order and Save's checks. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordRulesTest {
    /**
     * Stored date-time text, twelve hours apart, so each step between them is half a day.
     */
    private static final String T0 = "2024-01-01 08:00:00";
    private static final String T1 = "2024-01-01 20:00:00";
    private static final String T2 = "2024-01-02 08:00:00";
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void numberAndDateTextParseAsTheAppStoresIt() {
        ChartUtils.initDisplayFormats(app);
        // A comma is read as the decimal point, so "1,5" gives 1.5.
        assertEquals(1.5, ChartUtils.parseDecimal("1,5"), 0);
        assertEquals(0, ChartUtils.parseDecimal("1,234.5"), 0); // the comma is a decimal point: "1.234.5"
        // Text that does not parse gives 0 rather than an exception.
        assertEquals(0, ChartUtils.parseDecimal("abc"), 0);
        assertFalse(ChartUtils.isNumeric(""));
        assertEquals("1.2346", ChartUtils.formatFourDecimals(1.23456));

        // Stored "yyyy-MM-dd HH:mm:ss" splits into the date in the display format and the time as
        // HH:mm.
        String[] shown = ChartUtils.splitDateTime("2024-03-11 08:05:00");
        // GregorianCalendar months start at zero, so 2 is March.
        assertEquals(ChartUtils.dateFormat.format(new GregorianCalendar(2024, 2, 11).getTime()), shown[0]);
        assertEquals("08:05", shown[1]);
        assertEquals("08:05", new DataPoint("2024-03-11 08:05:00", "E-100", 0, "kWh", 0, "", "", 0, 0, "", 0L).formatTime());
        // Text without a time part yields two empty strings.
        assertArrayEquals(new String[] {"", ""}, ChartUtils.splitDateTime("2024-03-11"));
        assertEquals(new GregorianCalendar(2024, 2, 11, 8, 5).getTimeInMillis(), ChartUtils.parseMillis("2024-03-11 08:05:00"));
        // The display date parses back to midnight of that day.
        assertEquals(new GregorianCalendar(2024, 2, 11).getTimeInMillis(), ChartUtils.parseLocalDateMillis(shown[0]));
        assertEquals(-1, ChartUtils.parseMillis("no date in this"));
    }

    @Test
    public void ratePerDayAndDifferencesOfASmallSeries() {
        ChartUtils.initDisplayFormats(app);
        // 100 at T0, 103 twelve hours later, 101 twelve hours after that.
        assertEquals(6.0, ChartUtils.computeRatePerDay(0, T1, 103, T0, 100), 1e-9);
        // Under category 0 a fall counts with its sign: 101 - 103 = -2 over 0.5 day gives -4.
        assertEquals(-4.0, ChartUtils.computeRatePerDay(0, T2, 101, T1, 103), 1e-9);
        assertEquals(0.0, ChartUtils.computeRatePerDay(1, T1, 103, T0, 100), 0); // category 1 counts falls only
        // The same fall under category 1 comes back positive: 2 over 0.5 day gives 4.
        assertEquals(4.0, ChartUtils.computeRatePerDay(1, T2, 101, T1, 103), 1e-9);
        assertEquals(0.0, ChartUtils.computeRatePerDay(3, T2, 101, T1, 103), 0); // category 3 clamps falls
        // Equal times give 0 instead of dividing by zero days.
        assertEquals(0.0, ChartUtils.computeRatePerDay(0, T1, 103, T1, 100), 0);
        assertEquals(0.0, ChartUtils.computeRatePerDay(0, "", 103, T0, 100), 0);

        // The result starts with the days elapsed (0.5) and the value change (3), followed by 6.
        assertArrayEquals(new double[] {0.5, 3, 6}, ChartUtils.computeDifferences(T1, 103, 6, T0, 100, 0), 1e-9);
        assertArrayEquals(new double[] {0, 0, 0}, ChartUtils.computeDifferences("", 103, 6, T0, 100, 0), 0);
    }

    /**
     * insertRecord takes display date and time fields, so stored text is split first; unit and the
     * other fields are fixed.
     */
    private static DataPoint insert(ConsumptionDatabase db, String counter, String dbDateTime, double value) {
        String[] shown = ChartUtils.splitDateTime(dbDateTime);
        return db.insertRecord(shown[0], shown[1], counter, value, "kWh", 0, "", "", 0, 0, "");
    }

    /**
     * Compares the list size, then each point's getValueTwo in list order.
     */
    private static void assertOrder(List<DataPoint> list, double... values) {
        assertEquals(values.length, list.size());
        for (int i = 0; i < values.length; i++) {
            assertEquals(values[i], list.get(i).getValueTwo(), 0);
        }
    }

    @Test
    public void databaseListsNewestFirstThroughInsertUpdateAndDelete() {
        ChartUtils.initDisplayFormats(app);
        ConsumptionDatabase db = new ConsumptionDatabase(app, "consumption_database_2.db", 2);
        db.open();
        // Rows go in out of date order, so the order of the lists comes from the dates and not
        // from insertion.
        DataPoint b = insert(db, "W-1", "2024-02-01 08:00:00", 200);
        DataPoint a = insert(db, "W-1", "2024-01-01 08:00:00", 100);
        DataPoint c = insert(db, "W-1", "2024-03-01 08:00:00", 300);
        // A second counter, which must not appear in the W-1 lists.
        insert(db, "X-2", "2024-02-15 08:00:00", 7);
        // A limit of -1 returns all rows; 2 keeps only the newest two.
        assertOrder(db.listWithConversion("W-1", -1, 0, false, "", ""), 300, 200, 100);
        assertOrder(db.listWithConversion("W-1", 2, 0, false, "", ""), 300, 200);

        String[] april = ChartUtils.splitDateTime("2024-04-01 08:00:00");
        // Moving the January reading to April with value 400 makes it the newest.
        DataPoint moved = db.updateRecordById(a.getRowId(), april[0], april[1], "W-1", 400, "kWh", 0, "", "", 0, 0, "");
        assertEquals("2024-04-01 08:00:00", moved.getDateTime());
        assertOrder(db.listWithConversion("W-1", -1, 0, false, "", ""), 400, 300, 200);

        db.deleteById(c.getRowId());
        // A deleted id is no longer found.
        assertNull(db.findById(c.getRowId()));
        assertOrder(db.listWithConversion("W-1", -1, 0, false, "", ""), 400, 200);
        // listAll spans all counters oldest first: 1 Feb (200), 15 Feb (7), 1 Apr (400).
        assertOrder(db.listAll(), 200, 7, 400);
        assertEquals(b.getRowId(), db.findById(b.getRowId()).getRowId());
        db.close();
    }

    @Test
    public void saveRefusesEachFaultyInputWithItsOwnMessage() {
        // AsyncTask work runs on the calling thread, so each Save has finished before its error is
        // read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // editState is static, so a value left by another test would carry over.
        RecordDataActivity.editState = 0;
        TestData.counterWithReadings(app);
        // MainActivity's setup starts RecordDataActivity; the test builds that activity from the
        // intent it sent.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        RecordDataActivity activity = Robolectric.buildActivity(RecordDataActivity.class, next).setup().get();
        RecordJobsTest.settle();
        // 20 Feb lies between 1400 on 10 Feb and 1700 on 11 Mar, so 1300 is below the previous
        // reading and 1800 is above the next.
        String day = ChartUtils.splitDateTime("2024-02-20 08:00:00")[0];
        // Same day and time as the 11 Jan reading, so Save reports that the time exists.
        String taken = ChartUtils.splitDateTime("2024-01-11 08:00:00")[0];
        // date, time, value; the field that tells; its message (readings: 1100 on 11 Jan, 1400 on 10 Feb, 1700 on 11 Mar)
        Object[][] cases = {
            {"", "08:00", "1500", R.id.date, R.string.date_missing},
            {day, "", "1500", R.id.time, R.string.time_missing},
            {taken, "08:00", "1150", R.id.time, R.string.time_exists},
            {day, "08:00", "1.2.3", R.id.keypad_value, R.string.value_incorrect},
            {day, "08:00", "1300", R.id.keypad_value, R.string.value_below_previous},
            {day, "08:00", "1800", R.id.keypad_value, R.string.value_above_next},
            {day, "08:00", "1500.12345", R.id.keypad_value, R.string.value_too_many_decimals},
        };
        for (Object[] input : cases) {
            ((TextView) activity.findViewById(R.id.date)).setText((String) input[0]);
            ((TextView) activity.findViewById(R.id.time)).setText((String) input[1]);
            ((TextView) activity.findViewById(R.id.remark_old_keypad)).setText((String) input[2]);
            RecordJobsTest.click(activity, R.id.save_button);
            // Each case must show its own message on the field named in the case.
            assertEquals(activity.getString((Integer) input[4]), RecordJobsTest.error(activity, (Integer) input[3]));
        }
        ConsumptionDatabase db = new ConsumptionDatabase(app, "consumption_database_1.db", 2);
        db.open();
        // Four rows must remain after the seven refused Saves, so any row written by one of them
        // would change the count.
        assertEquals(4, db.listAll().size());
        db.close();
    }

    @Test
    public void squareLayoutTakesTheWidthWhereTheHeightIsOpen() {
        SquareRelativeLayout square = new SquareRelativeLayout(app, null);
        int width = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY);
        // With the width exact at 100 and the height only capped at 500, the height follows the
        // width.
        square.measure(width, MeasureSpec.makeMeasureSpec(500, MeasureSpec.AT_MOST));
        assertEquals(100, square.getMeasuredHeight());
        square.measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(100, square.getMeasuredHeight());
        // An exact height of 60 sets the width to 60 as well.
        square.measure(width, MeasureSpec.makeMeasureSpec(60, MeasureSpec.EXACTLY));
        assertEquals(60, square.getMeasuredWidth());
    }
}
