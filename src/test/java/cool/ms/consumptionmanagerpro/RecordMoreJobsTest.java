/*
 * Covers more of the record screen. The tests attach photos to entries through the document
 * picker, import photos named in remarks and read back the cached series of a combined counter.
 * They also check the tip banner, the questions that guard unsaved input, the input modes and
 * recreation. Photos is registered as a content provider serving JPEGs that photo() writes into
 * the cache directory, so picker results and imports read real image bytes. Several tests change
 * the static ChartUtils.settings object, and after each test its fields are set back to fixed
 * values.
 */
package cool.ms.consumptionmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Jobs R8-R14 of the record screen, started as MainActivity starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class RecordMoreJobsTest {
    private static final String SEP = MainActivity.SEPARATOR;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Holds the screen so tests can pause, resume, restart or recreate it, and so the cleanup can
     * pause it.
     */
    private ActivityController<RecordDataActivity> controller;

    @Before
    public void setUp() {
        // The list loader runs where it is started; its result is posted to the main looper as usual.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.setupContentProvider(Photos.class, Photos.AUTHORITY);
        // Static edit state outlives one activity instance and is reset so each test starts with
        // no pending edit.
        RecordDataActivity.editState = 0;
        RecordDataActivity.editRecordShowing = 0;
    }

    @After
    public void restoreSettings() {
        // Cancel listeners run from the looper: let them clear the screen's dialog state.
        ShadowLooper.idleMainLooper();
        if (controller != null) {
            // The screen is paused before the shared settings below are overwritten.
            controller.pause();
        }
        // ChartUtils.settings is static and shared by all tests; for example, r8 toggles sorting
        // and r13 turns the keypad on and autofill off, so each value is set back here.
        AppSettings settings = ChartUtils.settings;
        settings.setSorted(true);
        settings.setRecordListStyle(2);
        settings.setShowDayTip(true);
        settings.setKeypadUsed(false);
        settings.setAutofillHighest(true);
        settings.setImageFolder("");
        settings.setOptionsTipEnabled(true);
        settings.setOptionsTipSeen(true);
    }

    private RecordDataActivity open() {
        // Seeds TestData's counter and readings before the launcher runs.
        TestData.counterWithReadings(app);
        return start();
    }

    private RecordDataActivity start() {
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        controller = Robolectric.buildActivity(RecordDataActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // idleMainLooper runs only the tasks due now, unlike RecordJobsTest.settle, which also
        // advances time by 100 ms.
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    private static ListView list(Activity activity) {
        return activity.findViewById(R.id.id_ListView_Summary);
    }

    /** A long press on row position, as the list reports it. */
    private static void longPress(Activity activity, int position) {
        ListView list = list(activity);
        // The position is used as the child index directly, which holds only while the list is
        // scrolled to its top.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position,
                list.getItemIdAtPosition(position));
    }

    private static Dialog latest() {
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The photo shown in the edit dialog. */
    private static Bitmap shown(Dialog dialog) {
        // Reads the bitmap behind the dialog's image view; the cast expects a BitmapDrawable
        // there.
        return ((BitmapDrawable) ((ImageView) dialog.findViewById(R.id.imgIcon)).getDrawable()).getBitmap();
    }

    private ConsumptionDatabase readings() {
        ConsumptionDatabase db = new ConsumptionDatabase(app, "consumption_database_1.db", 2);
        // The caller must close the returned database.
        db.open();
        return db;
    }

    /** A JPEG of w x h served at content://AUTHORITY/name through Photos.openFile. */
    private Uri photo(String name, int w, int h) throws IOException {
        // The file goes in the cache directory because Photos looks up each URI's last path
        // segment there.
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a solid blue w x h JPEG at quality 90; the tests check its size after
            // decoding.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.parse("content://" + Photos.AUTHORITY + "/" + name);
    }

    @Test
    public void r8PhotoPickedForAnEntryIsShownRotatedCompressedStoredAndRemoved() throws Exception {
        Uri uri = photo("photo.jpg", 2048, 1024);
        RecordDataActivity activity = open();
        // Row id of the newest reading, used below to look the record up directly.
        long id = ((DataPoint) list(activity).getAdapter().getItem(0)).getRowId();
        longPress(activity, 0);
        latest().findViewById(R.id.btnAddPhoto).performClick();
        // The picker is started for a result, so the test takes its intent and answers it later.
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());

        // The picker covers the screen; its answer arrives when the screen comes back.
        controller.pause().stop().saveInstanceState(new Bundle());
        // The result arrives while the screen is stopped, and the dialog must come back with the
        // picked photo after the restart.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        controller.restart().resume();
        ShadowLooper.idleMainLooper();

        // The screen must persist a permission for the picked URI.
        assertEquals(uri, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        Dialog dialog = latest();
        assertTrue(dialog.isShowing());
        // The dialog previews the photo at its full width of 2048 pixels.
        assertEquals(2048, shown(dialog).getWidth());
        assertTrue(text(dialog, R.id.tvFilePPath).endsWith("photo.jpg"));
        dialog.findViewById(R.id.btnRotatePhoto).performClick();
        // A quarter turn swaps the sides, so the former width of 2048 is now the height.
        assertEquals(2048, shown(dialog).getHeight());
        dialog.findViewById(R.id.btnOk).performClick();
        assertFalse(dialog.isShowing());

        ConsumptionDatabase db = readings();
        // The remark gains the URI, the angle 90 and the file name, each behind a separator.
        assertTrue(db.findById(id).getCounterType().endsWith(SEP + uri + SEP + "90" + SEP + "photo.jpg"));
        byte[] stored = db.getImage(id);
        Bitmap jpeg = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The stored JPEG is half the size of the picked 2048 x 1024 photo and stays unrotated:
        // 1024 wide, 512 high.
        assertEquals(1024, jpeg.getWidth());
        assertEquals(512, jpeg.getHeight());
        // The image date comes from the document's last-modified column, which Photos fixes at
        // MODIFIED.
        assertEquals(ChartUtils.formatDbDateTime(Photos.MODIFIED), db.getImageDateTime(id));
        db.close();

        // Opened again, the entry shows its photo at the stored angle; removing it clears the record.
        ShadowLooper.idleMainLooper();
        longPress(activity, 0);
        dialog = latest();
        // The stored angle of 90 is applied again when the dialog reopens, so the height is 2048.
        assertEquals(2048, shown(dialog).getHeight());
        dialog.findViewById(R.id.btnRemovePhoto).performClick();
        assertNull(shown(dialog));
        dialog.findViewById(R.id.btnOk).performClick();
        db = readings();
        // Remove followed by OK deletes the image bytes and the photo fields, so no separator is
        // left in the remark.
        assertFalse(db.hasImage(id));
        assertFalse(db.findById(id).getCounterType().contains(SEP));
        db.close();
    }

    /** Enters digits as the reading and saves it. */
    private static void saveReading(Activity activity, int... keys) {
        // Taps the value field, clears it, types the digits and confirms, then saves through the
        // same two buttons that RecordJobsTest.r2 uses.
        RecordJobsTest.click(activity, R.id.keypad_value, R.id.key_clear);
        RecordJobsTest.click(activity, keys);
        RecordJobsTest.click(activity, R.id.buttons_for_counter_yes, R.id.diagram_6_menu_three, R.id.save_button);
    }

    @Test
    public void r8PhotoPickedAfterASaveGoesWithTheNextReadingAndLockedPhotoModeShowsItsState() throws Exception {
        Uri uri = photo("meter.jpg", 64, 48);
        RecordDataActivity activity = open();
        saveReading(activity, R.id.key_2, R.id.key_0, R.id.key_0, R.id.key_0);
        View add = activity.findViewById(R.id.new_record_add_file);
        // After a save, the entry panel shows the add-photo button.
        assertTrue(add.isShown());
        add.performClick();
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(pick.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        // A cancelled pick must not persist any permission, even though its result carries a URI.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_CANCELED, new Intent().setData(uri));
        assertTrue(app.getContentResolver().getPersistedUriPermissions().isEmpty());
        add.performClick();
        pick = shadowOf(activity).getNextStartedActivityForResult();
        // Before any successful pick, the picker gets no start location.
        assertNull(pick.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // The accepted pick persists a read permission.
        assertTrue(app.getContentResolver().getPersistedUriPermissions().get(0).isReadPermission());
        // Back from the picker, the panel shows the photo; Rotate turns it a quarter.
        controller.pause().resume();
        ImageView preview = activity.findViewById(R.id.imgIcon);
        assertEquals(64, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        activity.findViewById(R.id.new_record_rotate_file).performClick();
        // A quarter turn makes the 64-pixel side vertical.
        assertEquals(64, ((BitmapDrawable) preview.getDrawable()).getBitmap().getHeight());
        // The next pick starts where the last one was made.
        add.performClick();
        assertEquals(uri, shadowOf(activity).getNextStartedActivityForResult().intent
                .getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI));

        View lock = activity.findViewById(R.id.new_record_sort_file);
        View warning = activity.findViewById(R.id.record_warning);
        View bubble = activity.findViewById(R.id.screen_based_speech_bubble_new_record);
        // The lock button toggles settings.sorted: false shows the warning, and true hides it and
        // shows the bubble naming the locked photo.
        lock.performClick();
        assertFalse(ChartUtils.settings.isSorted());
        assertTrue(warning.isShown());
        lock.performClick();
        assertTrue(ChartUtils.settings.isSorted());
        assertEquals(View.INVISIBLE, warning.getVisibility());
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(activity.getString(R.string.photo_locked) + " meter.jpg",
                ((TextView) bubble.findViewById(R.id.screen_based_lock_new_record_title)).getText().toString());
        activity.findViewById(R.id.speech_bubble_new_record_lock_not).performClick();
        // The bubble closes only after a delay, so the looper is advanced by up to two seconds
        // before the test checks that it is gone.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, bubble.getVisibility());

        // The next reading saved, a day later, carries the photo at its angle.
        RecordJobsTest.click(activity, R.id.next_day);
        saveReading(activity, R.id.key_2, R.id.key_1, R.id.key_0, R.id.key_0);
        ConsumptionDatabase db = readings();
        DataPoint saved = db.listWithConversion(TestData.COUNTER, -1, 0.0, false, "", "").get(0);
        assertEquals(2100.0, saved.getValueTwo(), 1e-9);
        // The saved reading carries the locked photo's URI, its angle of 90 and its name.
        assertTrue(saved.getCounterType().endsWith(SEP + uri + SEP + "90" + SEP + "meter.jpg"));
        byte[] stored = db.getImage(saved.getRowId());
        // The bytes are stored at the photo's own width of 64; the 90° angle lives in the remark
        // and is not applied to the image.
        assertEquals(64, BitmapFactory.decodeByteArray(stored, 0, stored.length).getWidth());
        db.close();
        // The add button shows again after this save.
        assertTrue(add.isShown());

        // Loaded from the list, the photo turns on from its stored angle, and a reading a day later keeps it.
        RecordJobsTest.tap(list(activity), 0);
        // Loading the row restores the angle of 90, and one more turn gives 180, so the 64 x 48
        // photo lies landscape again and is 64 wide.
        activity.findViewById(R.id.new_record_rotate_file).performClick();
        assertEquals(64, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());
        // next_day followed by save stores a new reading one day later, which keeps the photo at
        // angle 180.
        RecordJobsTest.click(activity, R.id.next_day, R.id.save_button);
        db = readings();
        assertTrue(db.listWithConversion(TestData.COUNTER, -1, 0.0, false, "", "").get(0).getCounterType()
                .endsWith(SEP + uri + SEP + "180" + SEP + "meter.jpg"));
        db.close();
    }

    @Test
    public void r9ImportStoresTheReadablePhotosNamedByRecordsAndLeavesTheOthers() throws Exception {
        Uri uri = photo("tall.jpg", 1024, 2048);
        // No file is written for gone.jpg, so opening it through Photos fails.
        Uri gone = Uri.parse("content://" + Photos.AUTHORITY + "/gone.jpg");
        TestData.counterWithReadings(app);
        ConsumptionDatabase db = readings();
        List<DataPoint> rows = db.listWithConversion(TestData.COUNTER, -1, 0.0, false, "", "");
        long withPhoto = rows.get(0).getRowId();
        long withoutFile = rows.get(1).getRowId();
        // This remark names the photo by URI and angle but has no file name.
        db.updateRemark("Cellar" + SEP + uri + SEP + "0", withPhoto);
        db.updateRemark("Attic" + SEP + gone + SEP + "0" + SEP + "gone.jpg", withoutFile);
        db.close();
        RecordDataActivity activity = start();

        activity.findViewById(R.id.new_record_import_file).performClick();
        Dialog dialog = latest();
        // The import dialog counts 2 records whose remarks name a photo.
        assertEquals("2", text(dialog, R.id.import_dialog_date));
        dialog.findViewById(R.id.import_dialog_import).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(activity.getString(2131690755), text(latest(), R.id.dialog_title));

        db = readings();
        byte[] stored = db.getImage(withPhoto);
        Bitmap jpeg = BitmapFactory.decodeByteArray(stored, 0, stored.length);
        // The 1024 x 2048 photo is stored at half size, 512 x 1024, still upright.
        assertEquals(512, jpeg.getWidth());
        assertEquals(1024, jpeg.getHeight());
        assertEquals(ChartUtils.formatDbDateTime(Photos.MODIFIED), db.getImageDateTime(withPhoto));
        // Import appends the provider's display name to the remark as the file name.
        assertEquals("Cellar" + SEP + uri + SEP + "0" + SEP + "tall.jpg", db.findById(withPhoto).getCounterType());
        // The record that points at the missing file gets no image, while the other record's
        // import still succeeds.
        assertFalse(db.hasImage(withoutFile));
        db.close();
    }

    @Test
    public void r10CombinedSeriesIsCachedReadBackAndRebuiltWhenTheCounterIsChosen() throws Exception {
        ChartUtils.initDisplayFormats(app);
        // Counter 3 ("SUM") has a weights string naming the two single counters; the assertions
        // below expect its series to be their sum.
        counter(3, 10001, "SUM", "(1)[1];(2)[1];");
        counter(1, 1, "E-100", "");
        counter(2, 1, "E-200", "");
        String[] days = {"2024-01-01 08:00:00", "2024-01-11 08:00:00"};
        TestData.readings(app, 1, "E-100", days, new double[] {1000.0, 1100.0});
        TestData.readings(app, 1, "E-200", days, new double[] {500.0, 600.0});
        RecordDataActivity activity = start();
        // Two rows are listed, and row 0 must match the cached combined row checked below.
        assertEquals(2, list(activity).getAdapter().getCount());

        List<DataPoint> cached = ChartUtils.readCachedRecords(app, 3, "SUM", "");
        assertEquals(2, cached.size());
        DataPoint newest = (DataPoint) list(activity).getAdapter().getItem(0);
        assertEquals(newest.getDateTime(), cached.get(0).getDateTime());
        // The newest day sums to 1100 + 600 = 1700; the oldest, checked below, sums to 1000 + 500
        // = 1500.
        assertEquals(1700.0, cached.get(0).getValueTwo(), 1e-9);
        assertEquals(newest.getValue(), cached.get(0).getValue(), 1e-9);
        assertEquals(newest.getCounterType(), cached.get(0).getCounterType());
        assertEquals(1002, cached.get(0).getFlag());
        assertEquals(newest.getPercentChange(), cached.get(0).getPercentChange(), 1e-9);
        assertEquals(1500.0, cached.get(1).getValueTwo(), 1e-9);
        // Only the combined counter is cached; a single counter has no cache entry.
        assertNull(ChartUtils.readCachedRecords(app, 1, "E-100", ""));

        // New readings: the screen shows the cached series until the counter is chosen again.
        TestData.readings(app, 1, "E-100", new String[] {"2024-02-10 08:00:00"}, new double[] {1400.0});
        TestData.readings(app, 1, "E-200", new String[] {"2024-02-10 08:00:00"}, new double[] {800.0});
        // Resuming reads the cache back, so the new readings do not show yet and two rows remain.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(2, list(activity).getAdapter().getCount());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        ((ListView) latest().findViewById(2131231386)).performItemClick(null, 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(3, list(activity).getAdapter().getCount());
        // The rebuilt cache includes the new day: 1400 + 800 = 2200.
        assertEquals(2200.0, ChartUtils.readCachedRecords(app, 3, "SUM", "").get(0).getValueTwo(), 1e-9);
    }

    /** A paid counter definition of consumable 1 with the given id, tariff index and weights of other counters. */
    private void counter(int id, int tariff, String number, String weights) {
        ConsumptionDatabase notes = new ConsumptionDatabase(app, "consumption_database_4.db", 2);
        notes.open();
        notes.insertRecord("", "", number, tariff, number, 0, "1+a+4+b+Cellar" + SEP + SEP + SEP + "1" + SEP + "0",
                weights + "+++House", id, 0, "");
        notes.close();
    }

    @Test
    public void r11TipBannerIsShownClosedWithItsCountStoredAndDisabled() throws Exception {
        // The banner and the warning are checked under record list style 1, which is set before
        // the screen opens.
        ChartUtils.settings.setRecordListStyle(1);
        ChartUtils.tipClosingCount = 2;
        // Persists a closing count of 2, so the screen starts with that value.
        ChartUtils.saveChangeCounters(app);
        RecordDataActivity activity = open();
        View banner = activity.findViewById(R.id.layout_tip_banner);
        View warning = activity.findViewById(R.id.layout_unpin_warning);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(View.VISIBLE, warning.getVisibility());

        activity.findViewById(R.id.help_24hrs_not).performClick();
        // The dialog's first button hides only the unpin warning.
        latest().findViewById(R.id.dialog_button_first).performClick();
        assertEquals(View.INVISIBLE, warning.getVisibility());
        activity.findViewById(R.id.help_24hrs).performClick();
        assertEquals(View.GONE, banner.getVisibility());
        // Zeroing the count in memory before loading shows that the 1 read back comes from
        // storage, where it replaced the saved 2.
        ChartUtils.tipClosingCount = 0;
        ChartUtils.loadChangeCounters(app);
        assertEquals(1, ChartUtils.tipClosingCount);

        activity.findViewById(R.id.help_24hrs_not).performClick();
        Dialog dialog = latest();
        // The second button turns the day tip off in the settings and closes the dialog.
        dialog.findViewById(R.id.dialog_button_second).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(ChartUtils.settings.isShowDayTip());
    }

    @Test
    public void r12UnsavedEntryAsksBeforeBackAndExit() throws Exception {
        RecordDataActivity activity = open();
        EditText remark = activity.findViewById(R.id.remark);
        remark.append("N");
        remark.append("o");
        // Typing into the remark marks the entry as unsaved, which is editState 2.
        assertEquals(2, RecordDataActivity.editState);

        activity.getOnBackPressedDispatcher().onBackPressed();
        Dialog ask = latest();
        // No answers the back question by staying: the screen keeps running and the typed remark
        // is kept.
        ask.findViewById(R.id.buttonNo).performClick();
        assertFalse(ask.isShowing());
        assertFalse(activity.isFinishing());
        assertEquals("No", remark.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.action_exit);
        // Yes on the exit question finishes the activity.
        latest().findViewById(R.id.buttonYes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void r12ActionsThatLeaveTheEntryRunOnlyAfterTheQuestion() throws Exception {
        RecordDataActivity activity = open();
        EditText remark = activity.findViewById(R.id.remark);
        remark.append("N");
        remark.append("o");
        activity.findViewById(R.id.diagram_0_continued).performClick();
        // Leaving for the analysis waits for the question, and only Yes starts it.
        assertNull(shadowOf(activity).getNextStartedActivity());
        latest().findViewById(R.id.buttonYes).performClick();
        assertEquals(AnalyseDataActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // Each append makes the entry unsaved again after the previous Yes.
        remark.append("!");
        activity.findViewById(R.id.new_record_add_file).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        latest().findViewById(R.id.buttonYes).performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivity().getAction());

        remark.append("!");
        DataPoint row = (DataPoint) list(activity).getAdapter().getItem(1);
        // A plain row click, not tap(), so nothing is settled before the question shows.
        list(activity).performItemClick(null, 1, row.getRowId());
        // Until Yes is pressed, the remark still holds the unsaved text.
        assertEquals("No!!", remark.getText().toString());
        latest().findViewById(R.id.buttonYes).performClick();
        assertEquals(1, RecordDataActivity.editState);
        // Yes loads the row: editState becomes 1 and the row's reading shows with four decimals.
        assertEquals(ChartUtils.formatWithPrecision(row.getValueTwo(), 4),
                ((TextView) activity.findViewById(R.id.keypad_value)).getText().toString());
    }

    @Test
    public void r13InputModesKeypadOrKeyboardAutofillAndCollapse() throws Exception {
        RecordDataActivity activity = open();
        EditText value = activity.findViewById(R.id.remark_old_keypad);
        TextView label = activity.findViewById(R.id.keypad_value);
        String maximum = ChartUtils.formatWithPrecision(1700.0, 4);
        // Autofill is on: the value starts at the counter's maximum.
        assertEquals(maximum, value.getText().toString());
        assertEquals(maximum, label.getText().toString());

        assertEquals(View.VISIBLE, value.getVisibility());
        // The red frame switches to the keypad: the keyboard field becomes INVISIBLE, and the
        // label and the identifier toggle show.
        activity.findViewById(R.id.red_frame_for_keypad_value).performClick();
        assertTrue(ChartUtils.settings.isKeypadUsed());
        assertEquals(View.INVISIBLE, value.getVisibility());
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.remark_old_for_toggle_identifier).getVisibility());

        // The cycle frame turns autofill off.
        activity.findViewById(R.id.red_cycle_frame).performClick();
        assertFalse(ChartUtils.settings.isAutofillHighest());
        value.setTag("");
        value.setText("");
        activity.findViewById(R.id.diagram_7_menu_continued).performClick();
        // Even with autofill off and the field emptied, this button sets the label to the maximum
        // and marks the entry unsaved.
        assertEquals(maximum, label.getText().toString());
        assertEquals(2, RecordDataActivity.editState);

        View panel = activity.findViewById(R.id.layout_input_values);
        // Tapping the time header collapses the input panel and shows the add-measurements
        // caption; the menu toggle opens the panel again.
        activity.findViewById(R.id.time_header).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        assertEquals(activity.getString(R.string.addmedatarequestcaption),
                ((TextView) activity.findViewById(R.id.text_add_measurements_caption)).getText().toString());
        activity.findViewById(R.id.fancy_button_toggle_menu).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void r13TipAndInfoDialogs() throws Exception {
        // Because the options tip is marked unseen, the tip dialog shows when the screen opens.
        ChartUtils.settings.setOptionsTipSeen(false);
        RecordDataActivity activity = open();
        Dialog tip = latest();
        ((CheckBox) tip.findViewById(R.id.checkBox)).setChecked(true);
        // With the check box ticked, tv_3 closes the tip, turns it off and marks it seen.
        tip.findViewById(R.id.tv_3).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(tip.isShowing());
        assertFalse(ChartUtils.settings.isOptionsTipEnabled());
        assertTrue(ChartUtils.settings.isOptionsTipSeen());

        // The info button shows the date picker explanation, and button_4 closes it.
        activity.findViewById(R.id.button_info).performClick();
        Dialog info = latest();
        assertEquals(activity.getString(R.string.message_date_picker_info), text(info, R.id.tv_2));
        info.findViewById(R.id.button_4).performClick();
        assertFalse(info.isShowing());
        // The floating button shows a notice titled with alertTitle_Write_DB, which close_button
        // closes.
        activity.findViewById(R.id.button_floating).performClick();
        Dialog notice = latest();
        assertEquals(activity.getString(R.string.alertTitle_Write_DB), text(notice, R.id.dialogTitle));
        notice.findViewById(R.id.close_button).performClick();
        assertFalse(notice.isShowing());
    }

    @Test
    public void r14RecreationKeepsTheEntryAndReopensTheEditDialog() throws Exception {
        RecordDataActivity activity = open();
        TextView date = activity.findViewById(R.id.date);
        String today = date.getText().toString();
        // next_day moves the date so that the restored value can be told apart from today.
        activity.findViewById(R.id.next_day).performClick();
        String tomorrow = date.getText().toString();
        assertFalse(today.equals(tomorrow));
        longPress(activity, 0);
        ((EditText) latest().findViewById(R.id.percentage_edit_notOne)).setText("1111");

        // recreate() builds a new activity instance through saving and restoring the instance
        // state.
        controller.recreate();
        ShadowLooper.idleMainLooper();

        // The controller now returns the new instance, and the old reference no longer points at
        // the live screen.
        activity = controller.get();
        assertEquals(tomorrow, ((TextView) activity.findViewById(R.id.date)).getText().toString());
        // After recreation, editState stays 2 and the edit dialog shows again with the typed 1111.
        assertEquals(2, RecordDataActivity.editState);
        Dialog dialog = latest();
        assertTrue(dialog.isShowing());
        assertEquals("1111", text(dialog, R.id.percentage_edit_notOne));
    }

    /** Document provider of the picked photos: name, size and last-modified time of each. */
    public static class Photos extends ContentProvider {
        /**
         * The authority used by every photo URI in these tests, registered in setUp.
         */
        static final String AUTHORITY = "cool.ms.test.photos";
        /**
         * Fixed last-modified time that every document reports, so the stored image date can be
         * compared with formatDbDateTime(MODIFIED).
         */
        static final long MODIFIED = 1700000000000L;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The URI's last path segment is the file name in the cache directory.
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE,
                    DocumentsContract.Document.COLUMN_LAST_MODIFIED});
            // Returns one row whatever the projection asks for: the name, the file's length (0 for
            // a missing file, as File.length gives) and MODIFIED.
            cursor.addRow(new Object[] {uri.getLastPathSegment(), file.length(), MODIFIED});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Opens the cached file read-only; for a missing file such as gone.jpg,
            // ParcelFileDescriptor.open throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports the JPEG type.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
