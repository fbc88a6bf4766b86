/*
 * Drives the record screen as a user reaches it. Each test seeds readings through TestData, starts
 * MainActivity and opens RecordDataActivity with the intent the launcher started. It then clicks
 * views and answers dialogs, and checks both the widgets and what ConsumptionDatabase holds
 * afterwards. RecordMoreJobsTest reuses the static helpers here (settle, tap, click, pickDate,
 * text, latest). settle() follows every interaction, so posted work and the list's layout finish
 * before the next assertion.
 */
package cool.ms.consumptionmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Jobs R1-R7 of the record screen, reached as the launcher reaches it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordJobsTest {
    /**
     * Separator of the fields packed into a remark string, taken from the app so the tests build
     * the same format.
     */
    private static final String SEP = MainActivity.SEPARATOR;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can pause and resume the screen after it starts another activity.
     */
    private ActivityController<RecordDataActivity> controller;

    @Before
    public void setUp() {
        // The list loader runs where it is started; its result is posted to the main looper as usual.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // These static fields outlive one activity instance; without this reset, one test's edit
        // state would leak into the next.
        RecordDataActivity.editState = 0;
        RecordDataActivity.editRecordShowing = 0;
        RecordDataActivity.listScrollPosition = 0;
    }

    /** The launcher's start-up, then the record screen it opens, laid out. */
    private RecordDataActivity launch() {
        // setup() takes the launcher through create, start and resume; the intent it starts next
        // carries the extras the record screen is opened with.
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        controller = Robolectric.buildActivity(RecordDataActivity.class, next).setup();
        settle();
        return controller.get();
    }

    /** Runs posted work and the next frames (layout of the list). */
    static void settle() {
        // Advances the paused main looper by 100 ms of simulated time. This runs tasks posted now
        // and those due within that window, which includes the list's layout pass.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.id_ListView_Summary);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(Dialog dialog, int id) {
        return text(dialog.getWindow().getDecorView(), id);
    }

    static String error(Activity activity, int id) {
        CharSequence error = ((TextView) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    static void tap(ListView list, int position) {
        // Child views are indexed by visible slot, not adapter position, so the first visible
        // position is subtracted; for example, position 5 with row 3 at the top is child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
        settle();
    }

    static void longPress(ListView list, int position) {
        // The listener is called directly, with the view, position and id that a real long press
        // on that row would pass.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position - list.getFirstVisiblePosition()),
                position, list.getItemIdAtPosition(position));
        settle();
    }

    static void click(Activity activity, int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
            // Settling after each click lets that click's posted work finish before the next view
            // is clicked.
            settle();
        }
    }

    static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    /** Answers the date picker that is showing. */
    static void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) latest();
        // DatePickerDialog counts months from zero, so month 2 is March.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** Display date and time of a database date-time. */
    static String[] shown(String dbDateTime) {
        // Turns a stored date-time into the [date, time] pair the screen displays, so expectations
        // follow the current display format.
        return ChartUtils.splitDateTime(dbDateTime);
    }

    private List<DataPoint> stored(String counter) {
        ConsumptionDatabase db = new ConsumptionDatabase(app, "consumption_database_1.db", 2);
        db.open();
        // Index 0 of the returned list is the newest reading, as the tests below use it.
        List<DataPoint> list = db.listWithConversion(counter, -1, 0.0, false, "", "");
        db.close();
        return list;
    }

    /** A counter definition of consumable 1 as the app finds it in database 4 ("1…" paid, "0…" not). */
    private void counter(String number, long id, String remark) {
        ConsumptionDatabase notes = new ConsumptionDatabase(app, "consumption_database_4.db", 2);
        notes.open();
        // Writes one definition into database 4, where the screen's counter list is read; the long
        // id is narrowed to int for the record.
        notes.insertRecord("", "", number, 1, "Gas", 0, remark, "+++Yard", (int) id, 0, "");
        notes.close();
    }

    @Test
    public void r1ListShowsEveryReadingWithCountAndDailyAverages() {
        TestData.counterWithReadings(app);
        RecordDataActivity activity = launch();
        ListView list = list(activity);

        // The adapter holds all four readings, and more than one row must be laid out, which shows
        // that settle() ran the layout.
        assertEquals(4, list.getAdapter().getCount());
        assertTrue(list.getChildCount() > 1);
        View newest = list.getChildAt(0);
        // Newest row: 1700 read 30 days after 1400 gives a difference of 300 and a daily average
        // of 300 / 30 = 10.
        assertEquals("1700.0000", text(newest, R.id.text_row_value2));
        assertEquals("\u2205 10.00", text(newest, R.id.text_row_diff));
        assertEquals("\u0394 30.00 days", text(newest, R.id.text_row_per_diem));
        assertEquals("\u0394 300.0000", text(newest, R.id.text_row_percent));
        assertEquals("Readings: 4 / 24h-\u2205: 10.000", text(activity, R.id.text_count_average));
    }

    @Test
    public void r2EnteredReadingIsSavedWithItsDailyRate() {
        TestData.counterWithReadings(app);
        RecordDataActivity activity = launch();

        click(activity, R.id.date);
        // The picker is set to the 20th of month index 2, which is March; next_day then moves the
        // date one day on, to the 21st.
        pickDate(2024, 2, 20);
        click(activity, R.id.next_day);
        assertEquals(shown("2024-03-21 08:00:00")[0], text(activity, R.id.date));
        ((TextView) activity.findViewById(R.id.time)).setText("");
        click(activity, R.id.button_enter_menu);
        assertEquals(ChartUtils.getNowDateAndTime()[1], text(activity, R.id.time));
        click(activity, R.id.time);
        TimePickerDialog timePicker = (TimePickerDialog) latest();
        timePicker.updateTime(8, 0);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        // Clear followed by 2 0 0 0 enters 2000 as the reading; the next line types 1 through the
        // identifier toggle, which is saved as the unit price.
        click(activity, R.id.keypad_value, R.id.key_clear, R.id.key_2, R.id.key_0, R.id.key_0, R.id.key_0, R.id.buttons_for_counter_yes);
        click(activity, R.id.toggle_identifier, R.id.key_1, R.id.buttons_for_counter_yes);
        ((EditText) activity.findViewById(R.id.remark)).setText("checked");
        click(activity, R.id.diagram_6_menu_three, R.id.save_button);

        assertEquals(activity.getString(R.string.new_value_saved), ShadowToast.getTextOfLatestToast());
        DataPoint saved = stored(TestData.COUNTER).get(0);
        assertEquals("2024-03-21 08:00:00", saved.getDateTime());
        // The remark typed below is read back through getCounterType, and the reading through
        // getValueTwo.
        assertEquals(2000.0, saved.getValueTwo(), 1e-9);
        assertEquals(1.0, saved.getUnitPrice(), 1e-9);
        assertEquals("checked", saved.getCounterType());
        assertEquals(1001, saved.getFlag());
        assertEquals(30.0, saved.getValue(), 1e-9); // 300 in 10 days
        // After the save, the summary count rises from 4 to 5.
        assertTrue(text(activity, R.id.text_count_average).startsWith("Readings: 5 "));
    }

    @Test
    public void r3TappedRowFillsTheFieldsAfterTheDiscardQuestion() {
        TestData.counterWithReadings(app);
        RecordDataActivity activity = launch();
        ListView list = list(activity);

        // Row 2 is the third-newest reading, 1100; loading it sets editState to 1.
        tap(list, 2);
        assertEquals(shown("2024-01-11 08:00:00")[0], text(activity, R.id.date));
        assertEquals("08:00", text(activity, R.id.time));
        assertEquals("1100.0000", text(activity, R.id.keypad_value));
        assertEquals(1, RecordDataActivity.editState);

        ((EditText) activity.findViewById(R.id.remark)).setText("unsaved");
        // With an unsaved remark, tapping another row only opens the discard question, and the
        // fields keep row 2's values until Yes is pressed.
        tap(list, 1);
        Dialog question = latest();
        assertTrue(question.isShowing());
        assertEquals("1100.0000", text(activity, R.id.keypad_value));
        question.findViewById(R.id.buttonYes).performClick();
        settle();
        assertEquals(shown("2024-02-10 08:00:00")[0], text(activity, R.id.date));
        assertEquals("1400.0000", text(activity, R.id.keypad_value));
        // Yes loads row 1 (1400) and clears the typed remark.
        assertEquals("", text(activity, R.id.remark));
    }

    @Test
    public void r4LongPressEditsThroughValidationCancelsAndDeletes() {
        TestData.counterWithReadings(app);
        RecordDataActivity activity = launch();
        ListView list = list(activity);

        longPress(list, 0);
        Dialog edit = latest();
        assertEquals(shown("2024-03-11 08:00:00")[0], text(edit, R.id.text_date));
        EditText value = edit.findViewById(R.id.percentage_edit_notOne);
        assertEquals("1700.0000", value.getText().toString());
        // 1300 is below the previous reading of 1400, so OK is refused with an error and the
        // dialog stays open.
        value.setText("1300");
        edit.findViewById(R.id.btnOk).performClick();
        assertTrue(edit.isShowing());
        assertEquals(activity.getString(R.string.value_below_previous), value.getError().toString());
        value.setText("1750");
        edit.findViewById(R.id.btnOk).performClick();
        settle();
        assertFalse(edit.isShowing());
        assertEquals(1750.0, stored(TestData.COUNTER).get(0).getValueTwo(), 1e-9);
        // 1750 - 1400 = 350 over the 30 days between the two readings.
        assertEquals(350.0 / 30, stored(TestData.COUNTER).get(0).getValue(), 1e-9);

        longPress(list, 0);
        edit = latest();
        ((EditText) edit.findViewById(R.id.percentage_edit_notOne)).setText("1760");
        // Cancel drops the typed 1760, so the stored value stays 1750.
        edit.findViewById(R.id.btnCancel).performClick();
        settle();
        assertFalse(edit.isShowing());
        assertEquals(1750.0, stored(TestData.COUNTER).get(0).getValueTwo(), 1e-9);

        longPress(list, 1);
        edit = latest();
        // Delete first asks for confirmation in a second dialog, which latest() then returns.
        edit.findViewById(R.id.btnDelete).performClick();
        Dialog question = latest();
        assertEquals(activity.getString(R.string.remove_record), text(question, R.id.saveChangesView));
        question.findViewById(R.id.buttonYes).performClick();
        settle();
        assertFalse(edit.isShowing());
        List<DataPoint> left = stored(TestData.COUNTER);
        // Removing row 1 leaves 3 readings, both in the database and in the adapter.
        assertEquals(3, left.size());
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(650.0 / 60, left.get(0).getValue(), 1e-9); // 1750 over the 1100 of 60 days before
    }

    @Test
    public void r5ChosenCounterRefreshesTheScreenWithItsSummaryRows() {
        TestData.counterWithReadings(app);
        long id = ChartUtils.lastSavedTime + 2;
        // Not paid; uses conversion (field 6 = 1) with offset 0.5 and factor 2.
        counter("G-200", id, "0+a+4+b+Yard" + SEP + SEP + SEP + "1" + SEP + "0" + SEP + "v" + SEP + "1" + SEP + "0.5" + SEP
                + "2" + SEP + "m3" + SEP + "x");
        // Two readings two days apart: 54 - 50 = 4 over 2 days gives the daily average of 2.000
        // checked below.
        TestData.readings(app, 1, "G-200", new String[] {"2024-01-01 08:00:00", "2024-01-03 08:00:00"},
                new double[] {50.0, 54.0});
        RecordDataActivity activity = launch();
        // The screen opens on TestData.COUNTER, which the title names.
        assertTrue(text(activity, R.id.text_view_title).contains("[#" + TestData.COUNTER + "]"));

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        settle();
        Dialog chooser = latest();
        ListView entries = chooser.findViewById(R.id.list_entries);
        assertEquals(2, entries.getAdapter().getCount());
        // This test does not fix the chooser's order, so it looks up the position of G-200 before
        // clicking it.
        int g = ((ConsumptionStats) entries.getItemAtPosition(0)).getCounterNumber().equals("G-200") ? 0 : 1;
        entries.performItemClick(null, g, g);
        settle();

        assertFalse(chooser.isShowing());
        assertTrue(text(activity, R.id.text_view_title).contains("[#G-200]"));
        assertTrue(text(activity, R.id.text_count_average).startsWith("Readings: 2 / 24h-\u2205: 2.000"));
        View newest = list(activity).getChildAt(0);
        assertEquals("54.0000", text(newest, R.id.text_row_value2));
        // Row values of this counter go through the offset and factor set in its definition.
        assertEquals("109.0000", text(newest, R.id.text_row_balance)); // 2 x (54 + 0.5)
        ConsumptionDatabase notes = new ConsumptionDatabase(app, "consumption_database_4.db", 2);
        notes.open();
        // After the choice, listEntries must report G-200 as paid and every other entry as not
        // paid.
        for (ConsumptionStats entry : notes.listEntries(SEP)) {
            assertEquals(entry.getCounterNumber().equals("G-200"), entry.isPaid());
        }
        notes.close();

        // A remark that ends with the marker lists its counter with the default rank.
        counter("W-300", id + 1, "1+a+");
        notes.open();
        // Index 2 is taken to be the entry just added, after the two earlier definitions.
        ConsumptionStats bare = notes.listEntries(SEP).get(2);
        notes.close();
        assertTrue(bare.isPaid());
        assertEquals(4, bare.getRank());
    }

    @Test
    public void r6NavigationMovesToLastFirstAndChosenDate() {
        ChartUtils.initDisplayFormats(app);
        TestData.counter(app, 1, TestData.COUNTER, "Power");
        String[] dates = new String[8];
        double[] values = new double[8];
        for (int i = 0; i < 8; i++) {
            // Builds first-of-month dates for months 1 to 8, with values 1000 to 1700; for
            // example, i = 7 gives month 08 and 1700. The single "0" prefix only works while the
            // month has one digit.
            dates[i] = "2024-0" + (i + 1) + "-01 08:00:00";
            values[i] = 1000 + 100 * i;
        }
        TestData.readings(app, 1, TestData.COUNTER, dates, values);
        RecordDataActivity activity = launch();
        ListView list = list(activity);

        click(activity, R.id.reload_sheet);
        // reload_sheet opens the navigation dialog; Last scrolls to the oldest reading, which is
        // position 7 of the eight rows in the newest-first list.
        latest().findViewById(R.id.radioButton_Last).performClick();
        latest().findViewById(R.id.ok_button).performClick();
        settle();
        assertEquals(7, list.getLastVisiblePosition());

        click(activity, R.id.reload_sheet);
        // OK with no radio button clicked must bring position 0, the newest row, back to the top.
        latest().findViewById(R.id.ok_button).performClick();
        settle();
        assertEquals(0, list.getFirstVisiblePosition());

        click(activity, R.id.reload_sheet);
        Dialog navigation = latest();
        navigation.findViewById(R.id.radioButton_Select).performClick();
        navigation.findViewById(R.id.text_date).performClick();
        settle();
        // The dialog's date field opens a date picker; day 15 of month index 2 is 15 March.
        pickDate(2024, 2, 15);
        assertEquals(ChartUtils.splitDateTime("2024-03-15 08:00:00")[0], text(navigation, R.id.text_date));
        navigation.findViewById(R.id.ok_button).performClick();
        settle();
        assertEquals(4, list.getFirstVisiblePosition()); // 1 April, the first reading from 15 March on
    }

    @Test
    public void r7DiagramButtonsOpenTheAnalysisOrShowTheVersionNotice() {
        TestData.counterWithReadings(app);
        RecordDataActivity activity = launch();
        int[] buttons = {R.id.diagram_0_continued, R.id.diagram_1_continued, R.id.diagram_2_continued,
                R.id.diagram_3_continued, R.id.diagram_4_continued, R.id.diagram_4_show_activity, R.id.diagram_5_continued,
                R.id.diagram_7_continued, R.id.diagram_8_continued, R.id.diagram_9_continued, R.id.diagram_10_continued};
        // The sign of each entry says what its button must do. A value of zero or more must open
        // the analysis and is passed as diagram_type, while a negative value must show the notice.
        // The size of a negative value is never checked.
        int[] types = {0, 1, -2, -3, 4, 4, -5, -7, -8, 9, -10};
        for (int i = 0; i < buttons.length; i++) {
            click(activity, buttons[i]);
            // getNextStartedActivity consumes the intent it returns, so each button is checked
            // against a new value.
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (types[i] < 0) {
                assertNull(started);
                Dialog notice = latest();
                assertTrue(notice.isShowing());
                assertEquals(ChartUtils.getCategoryName(activity, 114), text(notice, 2131231906));
                // The notice is cancelled so that latest() returns the next dialog, not this one.
                notice.cancel();
            } else {
                assertEquals(AnalyseDataActivity.class.getName(), started.getComponent().getClassName());
                // The active counter is passed at position 0.
                assertEquals(0, started.getIntExtra("active_counter_position", -1));
                assertEquals(types[i], started.getIntExtra("diagram_type", -1));
                // Pausing and resuming brings the screen back to the foreground after the analysis
                // was started, before the next button is clicked.
                controller.pause().resume();
                settle();
            }
        }
    }
}
