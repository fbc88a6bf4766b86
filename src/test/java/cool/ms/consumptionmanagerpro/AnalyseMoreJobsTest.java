/*
 * Drives the analysis screen through six user jobs under Robolectric: diagram settings, PDF export
 * into a picked folder, PDF options, the notes panel, the back menu item and recreation. Each test
 * calls open(), which seeds a counter with readings and opens the chart the way the record screen
 * does, keeping the controller so a11 can recreate the activity. Assertions read the screen's
 * static fields and ChartUtils.settings, which outlive one activity and are shared by every test
 * in the JVM, so a8 resets the PDF options it changes. The nested Folder provider serves the
 * document-tree picker from a temporary directory, so the exported PDF can be read back from disk.
 */
package cool.ms.consumptionmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsProvider;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Jobs A6-A11 of the analysis screen, started as the record screen starts it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AnalyseMoreJobsTest {

    /**
     * Kept by open() so a test can drive the lifecycle afterwards; a11 calls recreate() on it.
     */
    private ActivityController<AnalyseDataActivity> controller;

    /** MainActivity's start-up, then the analysis screen with the record screen's extras, loaded. */
    private AnalyseDataActivity open() throws Exception {
        // Writes the counter and its readings first, because the chart loads them as soon as it
        // opens.
        TestData.counterWithReadings(RuntimeEnvironment.getApplication());
        controller = TestData.openChart(0, 0);
        return controller.get();
    }

    /**
     * Month is a zero-based Calendar constant here, unlike the one-based helper in ChartRulesTest;
     * the text comes out in the chart's own date format, so it can be compared with what the
     * screen shows.
     */
    private static String date(int year, int month, int day) {
        return ChartUtils.dateFormat.format(new GregorianCalendar(year, month, day).getTime());
    }

    @Test
    public void a6DiagramSettingsSetSeriesDatesAndBoxesAndReloadTheChart() throws Exception {
        AnalyseDataActivity activity = open();
        // Before any settings change, series 0 holds all four seeded readings.
        assertEquals(4, AnalyseDataActivity.entriesByCounter[0].size());
        shadowOf(activity).clickMenuItem(2131231426);
        ShadowLooper.idleMainLooper();
        // The menu click shows the settings as a fragment; it is looked up by tag to reach its
        // views.
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_diagram_settings");
        View view = fragment.requireView();
        // Clicking the start-date field opens a DatePickerDialog, picked up below as the latest
        // dialog.
        view.findViewById(2131231807).performClick();
        ShadowLooper.idleMainLooper();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2024, Calendar.JANUARY, 11);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming the picker writes the chosen day back into the field in display format.
        assertEquals(date(2024, Calendar.JANUARY, 11), ((TextView) view.findViewById(2131231807)).getText().toString());
        ((CheckBox) view.findViewById(2131230958)).setChecked(true);
        ((CheckBox) view.findViewById(2131230982)).setChecked(false);
        ((CheckBox) view.findViewById(2131230979)).setChecked(false);
        ((CheckBox) view.findViewById(2131230943)).setChecked(true);

        // Cancelling is how the settings are applied here: it stores them and starts a reload,
        // which awaitChartLoad waits for.
        fragment.requireDialog().cancel();
        TestData.awaitChartLoad();

        DiagramSettings settings = AnalyseDataActivity.settings;
        assertEquals(date(2024, Calendar.JANUARY, 11), settings.getSeriesStartDate(0));
        assertFalse(settings.isShowTitle());
        assertFalse(settings.isShowGrid());
        assertTrue(settings.isShowNotes());
        assertFalse(AnalyseDataActivity.diagramSettingsShowing);
        // Reloaded: the first reading lies before the new start of series 0.
        assertEquals(3, AnalyseDataActivity.entriesByCounter[0].size());
        assertTrue(settings.isSeriesEnabled(1));
        // Series 1 keeps all four readings, so only series 0's start date filtered anything.
        assertEquals(4, AnalyseDataActivity.entriesByCounter[1].size());
    }

    @Test
    public void a7SaveAsPdfWritesOnePageIntoThePickedFolder() throws Exception {
        // A fresh temporary directory, so the export must be the only file in it afterwards.
        File folder = Files.createTempDirectory("pdf").toFile();
        // Set before the provider is built; Folder resolves every document against this static
        // root.
        Folder.root = folder;
        ProviderInfo info = new ProviderInfo();
        info.authority = Folder.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // The provider is registered with the document-management permission on both read and
        // write, as a documents provider is expected to declare.
        info.readPermission = "android.permission.MANAGE_DOCUMENTS";
        info.writePermission = "android.permission.MANAGE_DOCUMENTS";
        Robolectric.buildContentProvider(Folder.class).create(info);
        AnalyseDataActivity activity = open();
        // The export count before the click, so the test checks an increase of one rather than an
        // absolute number.
        int exports = ChartUtils.settings.getPdfDocumentCount();

        activity.findViewById(2131230907).performClick();
        // The export button first asks for a folder with ACTION_OPEN_DOCUMENT_TREE; the test
        // answers that request itself.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // A tree URI on the test authority with root document "root", which Folder reports as a
        // directory.
        Uri tree = DocumentsContract.buildTreeDocumentUri(Folder.AUTHORITY, "root");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        ShadowLooper.idleMainLooper();

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // The file name ends with a string resource whose spaces are replaced by underscores.
        assertTrue(files[0].getName().endsWith(activity.getString(2131689731).replace(" ", "_")));
        try (PDDocument pdf = Loader.loadPDF(files[0])) {
            assertEquals(1, pdf.getNumberOfPages());
            int[] size = ChartUtils.getDiagramSize(activity);
            // The single page has exactly the width and height reported by getDiagramSize.
            assertEquals(size[0], pdf.getPage(0).getMediaBox().getWidth(), 0);
            assertEquals(size[1], pdf.getPage(0).getMediaBox().getHeight(), 0);
        }
        assertEquals(exports + 1, ChartUtils.settings.getPdfDocumentCount());
        assertEquals(activity.getString(2131690837), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void a8PdfOptionsAreSavedInTheSettingsRecord() throws Exception {
        AnalyseDataActivity activity = open();
        // Database 4 holds the settings record; an empty record of kind -3 is inserted first,
        // since saving writes into that record only when one exists (see ChartRulesTest).
        ConsumptionDatabase notes = new ConsumptionDatabase(activity, "consumption_database_4.db", 2);
        notes.open();
        notes.insertRecord("", "", "", 0, "", 0, "", "", -3, 0, "");
        notes.close();

        activity.findViewById(2131230898).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(2131231485).performClick();
        dialog.findViewById(2131231505).performClick();
        dialog.findViewById(2131231501).performClick();
        dialog.findViewById(2131231478).performClick();
        ((EditText) dialog.findViewById(2131231050)).setText("Cellar meter");
        ((CheckBox) dialog.findViewById(2131230977)).setChecked(false);
        // The confirm button closes the dialog and saves the options to the settings record.
        dialog.findViewById(2131230912).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertEquals("Cellar meter", ChartUtils.settings.getPdfTitle());
        notes.open();
        String backup = notes.findSettingsRecord().getEncodedValue();
        notes.close();
        String nl = MainActivity.lineSeparator;
        // The saved text holds the four PDF keys in this order, each line ending with the platform
        // line separator.
        assertTrue(backup, backup.contains("Pdf_page_format=2" + nl + "Pdf_page_size=0" + nl + "Pdf_page_background=-1" + nl
                + "Pdf_show_counter_details=0" + nl));
        // After these options the diagram width becomes 631.
        assertEquals(631, ChartUtils.getDiagramSize(activity)[0]);
        // Back to the defaults for the tests that follow in this JVM.
        ChartUtils.settings.setPdfFormat(0);
        // ChartUtils.settings is static, so without this reset the changed PDF options would leak
        // into later tests in the same JVM.
        ChartUtils.settings.setDisplaySizeMode(true);
        ChartUtils.settings.setPdfBackground(0);
        ChartUtils.settings.setPdfCounterDetails(true);
    }

    @Test
    public void a9TappingTheNotesPanelHidesIt() throws Exception {
        AnalyseDataActivity activity = open();
        // With the seeded data the notes panel starts visible.
        View notes = activity.findViewById(2131231311);
        assertEquals(View.VISIBLE, notes.getVisibility());
        notes.performClick();
        assertEquals(View.GONE, notes.getVisibility());
        // Hiding the panel is also recorded in the app settings, not only in the view.
        assertFalse(ChartUtils.settings.isNotesShown());
    }

    @Test
    public void a10BackMenuItemFinishesWithResultOk() throws Exception {
        AnalyseDataActivity activity = open();
        // The back menu item ends the screen with RESULT_OK rather than leaving the result unset.
        shadowOf(activity).clickMenuItem(2131231424);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void a11RecreationRestoresZoomSelectionAndTheOpenDialog() throws Exception {
        AnalyseDataActivity activity = open();
        View chart = AnalyseDataActivity.diagramView;
        // A single tap at the horizontal centre of the chart, which makes it select a point.
        tap(chart, chart.getWidth() / 2f);
        // The chart is drawn once into an offscreen bitmap before the selected position is read.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        int zoomedPoint = AnalyseDataActivity.selectedPosition;
        assertTrue(zoomedPoint >= 0);
        // A long click followed by a tap at one third of the width starts an area selection with a
        // positive left border.
        chart.performLongClick();
        tap(chart, chart.getWidth() / 3f);
        float leftBorder = AnalyseDataActivity.areaLeftBorder;
        assertTrue(leftBorder > 0);
        // Opens the dialog whose view MainActivity.dialogView holds; the typed text must survive
        // recreation.
        activity.findViewById(2131230898).performClick();
        ((EditText) MainActivity.dialogView.findViewById(2131231050)).setText("Typed");

        // Kept to check that the first instance's database is closed once the activity has been
        // recreated.
        ConsumptionDatabase paused = AnalyseDataActivity.database;
        controller.recreate();
        TestData.awaitChartLoad();

        // The old screen closed its database when it paused; the new one reads through its own.
        assertFalse(paused.isOpen());
        assertTrue(AnalyseDataActivity.database.isOpen());
        // Selection, area border and dialog text are compared with the values read before
        // recreation, so each must be restored unchanged.
        assertEquals(zoomedPoint, AnalyseDataActivity.selectedPosition);
        assertTrue(AnalyseDataActivity.areaSelectionActive);
        assertEquals(leftBorder, AnalyseDataActivity.areaLeftBorder, 0);
        assertTrue(MainActivity.dialogView.isShown());
        assertEquals("Typed", ((EditText) MainActivity.dialogView.findViewById(2131231050)).getText().toString());
    }

    /**
     * Sends one ACTION_DOWN and one ACTION_UP at mid-height at the given x, then runs pending
     * main-looper work.
     */
    private static void tap(View view, float x) throws InterruptedException {
        // The screen counts a tap within 500 ms (wall clock) of the last one as a double tap.
        Thread.sleep(600);
        // Event times come from the uptime clock; the UP follows 50 ms after the DOWN.
        long now = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** A folder the document-tree picker answers with: documents are the files of root, by name. */
    public static class Folder extends DocumentsProvider {
        static final String AUTHORITY = "test.folders";
        static File root;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor queryRoots(String[] projection) {
            // Returns no roots, only the column, since the test hands the tree URI to the screen
            // directly.
            return new MatrixCursor(new String[] {DocumentsContract.Root.COLUMN_ROOT_ID});
        }

        @Override
        public Cursor queryDocument(String documentId, String[] projection) {
            // Any ID is answered with itself as display name; only "root" is a directory,
            // everything else is reported as a PDF.
            MatrixCursor cursor = new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                    DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_MIME_TYPE});
            cursor.addRow(new Object[] {documentId, documentId,
                    documentId.equals("root") ? DocumentsContract.Document.MIME_TYPE_DIR : "application/pdf"});
            return cursor;
        }

        @Override
        public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID});
            // Lists the files of root whatever parent is asked for, so there is no nesting.
            for (String name : root.list()) {
                cursor.addRow(new Object[] {name});
            }
            return cursor;
        }

        @Override
        public String createDocument(String parentDocumentId, String mimeType, String displayName) {
            // The file itself is made when the new document is opened for writing.
            return displayName;
        }

        @Override
        public boolean isChildDocument(String parentDocumentId, String documentId) {
            return true;
        }

        @Override
        public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
            // parseMode turns the mode string into ParcelFileDescriptor flags; "w" includes create
            // and truncate, so writing the new ID creates the file.
            return ParcelFileDescriptor.open(new File(root, documentId), ParcelFileDescriptor.parseMode(mode));
        }
    }
}
