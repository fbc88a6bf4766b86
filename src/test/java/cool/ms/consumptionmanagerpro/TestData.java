package cool.ms.consumptionmanagerpro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Puts counters and readings into the app's databases through ConsumptionDatabase, as the app finds them. */
final class TestData {
    static final String COUNTER = "E-100";

    private TestData() {
    }

    /** A paid (active) counter of consumable 1 with id 1 in database 4, and readings in database 1. */
    static void counterWithReadings(Context context) {
        ChartUtils.initDisplayFormats(context);
        counter(context, 1, COUNTER, "Power");
        readings(context, 1, COUNTER, new String[] {"2024-01-01 08:00:00", "2024-01-11 08:00:00", "2024-02-10 08:00:00",
                "2024-03-11 08:00:00"}, new double[] {1000.0, 1100.0, 1400.0, 1700.0});
    }

    /** A counter definition (reserve_2 = id > 0) of the given consumable kind, marked paid ("1…+a+4"). */
    static void counter(Context context, int kind, String counterNumber, String label) {
        String sep = MainActivity.SEPARATOR;
        ConsumptionDatabase notes = new ConsumptionDatabase(context, "consumption_database_4.db", 2);
        notes.open();
        notes.insertRecord("", "", counterNumber, kind, label, 0, "1+a+4+b+Cellar" + sep + "" + sep + "" + sep + "1" + sep
                + "0", "+++House", (int) (ChartUtils.lastSavedTime + 1), 0, "");
        notes.close();
    }

    /** Readings (db date-times) with their 24-hour rates worked out as the record screen stores them. */
    static void readings(Context context, int database, String counterNumber, String[] dbDateTimes, double[] values) {
        ConsumptionDatabase db = new ConsumptionDatabase(context, "consumption_database_" + database + ".db", 2);
        db.open();
        for (int i = 0; i < values.length; i++) {
            String[] dateAndTime = ChartUtils.splitDateTime(dbDateTimes[i]);
            double rate = i == 0 ? 0 : ChartUtils.computeRatePerDay(0, dbDateTimes[i], values[i], dbDateTimes[i - 1], values[i - 1]);
            db.insertRecord(dateAndTime[0], dateAndTime[1], counterNumber, values[i], "kWh", rate, "", "", 0, 0, "");
        }
        db.close();
    }

    /** The activity that the given one started last, created and resumed, or the given one. */
    static Activity follow(Activity activity) throws ClassNotFoundException {
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            return activity;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    /** MainActivity's start-up, then the chart screen as the record screen's diagram buttons open it; the load finished. */
    static ActivityController<AnalyseDataActivity> openChart(int position, int type) throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        // What the record screen's tryStartEdit sets before it starts the chart screen.
        AnalyseDataActivity.zoomPending = false;
        AnalyseDataActivity.redrawPending = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AnalyseDataActivity.class);
        intent.putExtra("active_counter_position", position);
        intent.putExtra("diagram_type", type);
        ActivityController<AnalyseDataActivity> controller = Robolectric.buildActivity(AnalyseDataActivity.class, intent).setup();
        awaitChartLoad();
        return controller;
    }

    /** Runs the main looper until the chart screen's background load has finished. */
    static void awaitChartLoad() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        } while ((AnalyseDataActivity.loadingActive || !AnalyseDataActivity.dataLoaded) && System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
        assertTrue("background load finished", AnalyseDataActivity.dataLoaded);
    }
}
