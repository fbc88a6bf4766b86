/*
 * Loads one counter's readings, reshapes them for the chosen chart type and draws them in a
 * ConsumptionChartView, with tap zooming, long-press area selection, attention dialogs and PDF
 * export. startLoading runs loadDiagram on a new thread. That thread rereads and transforms
 * entries when redrawPending is set, settles the diagram settings, computes per-series and overall
 * ranges, and posts the final step to a Handler made on the calling thread, which dismisses the
 * progress dialog and redraws. Almost all data and view state sits in static fields, so it
 * outlives one activity instance; onPause clears loadingActive and joins the loader before
 * onResume starts the next load. Open dialogs are recorded in fields, saved in the instance bundle
 * and shown again in onResume.
 */
package cool.ms.consumptionmanagerpro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.pdf.PdfDocument;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class AnalyseDataActivity extends AppCompatActivity {
    /**
     * Set to the activity in onCreate and onResume and set to null in onPause. The loader's posted
     * progress dialog and the segment builders use whatever value it holds at the moment they run.
     */
    private static Context appContext;
    /**
     * notesLayout, diagramPanel and zoomView are looked up in onResume and set to null in onPause.
     * The posted result step therefore checks the first two for null before touching them.
     */
    public static LinearLayout notesLayout;
    public static LinearLayout diagramPanel;
    public static View zoomView;
    /**
     * Created on the main thread by the runnable loadDiagram posts when not silent. Either the
     * posted result step or onPause dismisses it and sets it to null, whichever comes first, and
     * the percent updates skip it once it is null.
     */
    private static ProgressDialog progressDialog;
    /**
     * Cleared by startLoading and set again only when a load started with applyResult true has
     * been applied. exportPdf refuses to write while it is false, so no half-loaded diagram is
     * exported.
     */
    public static boolean dataLoaded;
    /**
     * Cancellation flag for the loader thread. loadDiagram tests it between its phases and inside
     * the tariff and minute loops; onPause clears it, and the posted result step clears it when
     * finished. It is one shared flag, so startLoading setting it true also lets an older loader
     * that is still running carry on.
     */
    public static boolean loadingActive;
    /** The thread of the latest load; onPause waits for it, so a resume never runs a second one beside it. */
    private static Thread loaderThread;
    /**
     * Holds the running zoom animation from animateZoomFrom; both its end and its cancel set it
     * back to null.
     */
    public static Animator zoomAnimator;
    /**
     * Opened in onCreate from file 1, 2 or 3, chosen by the settings' database number, or null for
     * any other number. onResume opens it and onPause closes it, so the loader reads it while the
     * activity is resumed.
     */
    public static ConsumptionDatabase database;
    /**
     * Database file 4. loadDiagram opens and closes it around each use to read tariffs, the
     * pending settings record and the backup record; onCreate reads the item list from it.
     */
    public static ConsumptionDatabase notesDatabase;
    /**
     * When true the loader rereads and transforms entries from storage; when false a load only
     * recomputes ranges over the lists it already holds. onCreate sets it and only an applied
     * result clears it, so a load cancelled before applying leaves it set and the next onResume
     * rereads.
     */
    public static boolean redrawPending;
    public static ConsumptionChartView diagramView;
    /**
     * The date picker now on screen. onPause dismisses it and records in datePickerShowing whether
     * it was attached, so its state can be saved.
     */
    public static DatePickerFragment shownDatePicker;
    /**
     * onCreate replaces this instance with the application context cast to DiagramSettings, so the
     * live settings are the application object itself.
     */
    public static DiagramSettings settings = new DiagramSettings();
    /**
     * Holds the diagram settings dialog's unsaved per-series dates, series checkboxes and display
     * switches. onCreate copies them from ChartUtils.cachedView, and onResume rewrites its dates
     * when the date format changes.
     */
    public static DiagramSettings tempSettings = new DiagramSettings();
    public static SelectionGrid settingsHolder = new SelectionGrid();
    /**
     * The current counter's records, newest first: index 0 is the latest reading and the last
     * index the oldest, which spanMinutes and the tariff search rely on. A reload may replace the
     * list with a transformed copy for the chart type.
     */
    public static List<DataPoint> entries = new ArrayList<>();
    /**
     * Per-series lists cut from entries by period, indices 0 to 2. A slot is only filled when its
     * series is enabled, so unused slots can stay null.
     */
    public static List<DataPoint>[] entriesByCounter = new List[3];
    /**
     * Other items' record lists, each possibly extended at both ends by regression points. They
     * are built for chart type 0 of diagram type 4 when several items exist.
     */
    public static ArrayList<List<DataPoint>> groupedEntries = new ArrayList<>();
    /**
     * Number of oldest entries skipped per series, 0 or 1. The difference chart types 1 and 5 set
     * it to 1 when the oldest entry lies on the period start.
     */
    public static int[] entryIndex = new int[3];
    public static int counterCount = 0;
    /**
     * Slots 0 to 2 hold each series' figures. Slot 3 of the four-element arrays holds the combined
     * range of groupedEntries; it is set to the marker 12345.09876 before each calculation and
     * counts as empty while it keeps that value.
     */
    public static double[] timeSpans = new double[4];
    public static double[] valueSpans = new double[4];
    public static double[] rateSpans = new double[3];
    public static double[] maxValues = new double[4];
    public static double[] maxRates = new double[3];
    public static double[] minValues = new double[4];
    public static double[] minRates = new double[3];
    /**
     * Amount subtracted from a chart type 3 series' values, so its min and max are measured from
     * the series start.
     */
    public static double[] offsetValues = new double[3];
    /**
     * Epoch minutes of the oldest counted entry, from oldestMinutes; it is written for each series
     * with data, so the last one written wins.
     */
    public static double firstTimeStamp = -1.0;
    /**
     * These hold the widest time span and value span and the lowest and highest value and rate
     * over all series with data. They are filled in the hasData block of loadDiagram; the rate
     * fields start at 12345.09876 and keep it when no series has a trend.
     */
    public static double maxTimeSpan = -1.0;
    public static double maxValueSpan = -1.0;
    public static double minValue = -1.0;
    public static double maxValue = -1.0;
    public static double minRate = -1.0;
    public static double maxRate = -1.0;
    public static double maxRateSpan = -1.0;
    /**
     * Set when a series' trend range widened its value range under a shared scale.
     */
    public static boolean minChanged = false;
    public static boolean maxChanged = false;
    /**
     * Result objects of the min/max helpers: one per series, plus index 3 for the grouped items.
     */
    public static ValueRange[] valueStats = new ValueRange[4];
    public static ValueRange[] rateStats = new ValueRange[4];
    /**
     * Descriptive data of the selected counter, copied from its ConsumptionStats item in onCreate;
     * chainRootNumber comes from ChartUtils.getRootCounterNumber.
     */
    public static String counterNumber = "---";
    public static String chainRootNumber = "---";
    public static boolean counterEnabled = false;
    public static String counterLabel = "---";
    public static String subCategory = "---";
    public static String currentReading = "---";
    public static String previousReading = "---";
    /**
     * Filled from the item's rank and group values in onCreate.
     */
    public static int valueDecimalPlaces = 4;
    public static int rateDecimalPlaces = 4;
    public static boolean extendedCategory = false;
    public static long counterId = -1L;
    public static String counterName = "---";
    public static String counterLocation = "---";
    /**
     * Category index taken from the counter's tariff index. Values 1, 3 and 5 pick the transform
     * in filterEntries, and 4 switches loading to cached records. Values 2 and 5 change some PDF
     * titles and the cost start amounts.
     */
    public static int diagramType = 0;
    public static boolean hasData = false;
    /**
     * Set from a string resource in onResume and passed to loadCounterRecords on every reload.
     */
    static String dateFormatText = "";
    /**
     * Clip rectangle of the diagram, -1 when unset. It is saved across recreation and reset when a
     * single tap starts a new zoom.
     */
    public static int clipX1 = -1;
    public static int clipWidth = -1;
    public static int clipY1 = -1;
    public static int clipHeight = -1;
    /**
     * Saved to and restored from the bundle together with the clip values.
     */
    public static boolean reverseHeatMap = false;
    public static boolean zoomPending = false;
    public static boolean canZoom = false;
    public static boolean averagesHidden = false;
    public static float touchStartX = -1.0F;
    public static float touchStartY = -1.0F;
    /**
     * Saved under the cursor key in onSaveInstanceState, and onCreate reads that key back into
     * selectedPosition.
     */
    public static int cursorPosition = -1;
    /**
     * When this is not -1 and canZoom holds, an applied load sets zoomPending again.
     */
    public static int selectedPosition = -1;
    /**
     * Sign of a horizontal drag: 1 rightwards and -1 leftwards; a tap zoom sets it to 0.
     */
    public static int dragDirection = 0;
    /**
     * While true, single taps place area borders instead of starting a zoom; a long press toggles
     * it.
     */
    public static boolean areaSelectionActive = false;
    /**
     * Area borders in view x coordinates. -1 means unset, and a right border of -2 means only the
     * left one has been placed.
     */
    public static float areaLeftBorder = -1.0F;
    public static float areaRightBorder = -1.0F;
    /**
     * The touch handler reads indices 0 to 3 as left, top, right and bottom: areaBounds for
     * applying an area and selectionBounds for the partial-week dialog.
     */
    public static float[] areaBounds = new float[5];
    public static float[] selectionBounds = new float[4];
    /**
     * The fields below record which dialogs were open, and with what input, so onCreate can
     * restore them from the bundle after recreation.
     */
    public static boolean datePickerShowing = false;
    public static String datePickerDate = "";
    public static int datePickerId = -1;
    public static boolean datePickerOpen = false;
    public static boolean settingsDialogShowing = false;
    public static boolean diagramSettingsShowing = false;
    public static boolean resetSettingsShowing = false;
    public static boolean highlightShowing = false;
    public static boolean filterShowing = false;
    /**
     * Per-dialog state saved as ints. periodMonth, periodQuarter and periodYear are only saved and
     * restored while periodShowing is above 0.
     */
    public static int notesPeriodShowing = 0;
    public static int diagramTypeShowing = 0;
    public static int colorsShowing = 0;
    public static int periodShowing = 0;
    public static int periodMonth = 1;
    public static int periodQuarter = 1;
    public static int periodYear = 1;
    public static int smartDiagramShowing = -2;
    public static boolean scalingDialogShowing = false;
    public static boolean scalingActive = false;
    public static int yMinAuto = 0;
    public static String yMinValue = "";
    public static int yMaxAuto = 0;
    public static String yMaxValue = "";
    public static boolean updateDataList = false;
    public static boolean errorShowing = false;
    /**
     * showPdfSettingsDialog also uses this field for the chosen PDF format while that dialog is
     * open, and it is saved with it.
     */
    public static int errorNumber = 0;
    public static int dataSetNumber = 0;
    public static int loadSettingsShowing = 0;
    public static int loadSettingsSelection = -1;
    public static boolean editSettingsShowing = false;
    public static String[] editSettingsFields = {"", ""};
    public static boolean deleteSettingsShowing = false;
    public static long deleteSettingsId = -1L;
    /**
     * Finger position at ACTION_DOWN. ACTION_UP compares against it to tell a tap, under 5 px in
     * both axes, from a drag.
     */
    private static int touchDownX = 0;
    private static int touchDownY = 0;
    /**
     * Touch bookkeeping kept across events. lastTapTime is when the pending single tap began, and
     * it opens the 500 ms window for a double tap.
     */
    private static int tapCount = 0;
    private static long lastTapTime = 0L;
    /**
     * attentionTitle decides what onResume reopens: -2 the PDF settings dialog, -1 the notice
     * dialog, any other value an attention dialog built from attentionMessage and attentionIcon.
     * The PDF dialog also uses message and icon for its own options.
     */
    private boolean attentionShowing = false;
    private int attentionTitle = 0;
    private int attentionMessage = 0;
    private int attentionIcon = 0;
    /**
     * The dialog now on screen. onSaveInstanceState dismisses it so it can be rebuilt from the
     * fields above on resume.
     */
    private AlertDialog currentDialog = null;
    /**
     * Guards the click handlers. onClickSettingsPdf leaves it set until the PDF dialog is
     * cancelled.
     */
    private boolean busy = false;
    /**
     * Receives the folder chosen with the document tree picker and passes its URI to exportPdf.
     */
    private final ActivityResultLauncher<Intent> pdfLauncher;

    /**
     * registerForActivityResult must be called before the activity reaches the created state, so
     * it runs in the constructor; -1 is Activity.RESULT_OK. An OK result without a URI ends
     * silently, and any other result shows a failure toast.
     */
    public AnalyseDataActivity() {
        pdfLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == -1) {
                if (result.getData() != null && result.getData().getData() != null) {
                    exportPdf(result.getData().getData());
                }
                return;
            }
            ChartUtils.showToastMessage(this, getString(2131690835), Gravity.CENTER, -100);
        });
    }

    /**
     * Replaces entries according to type, which is diagramType at every call here. Values 1 and 3
     * build difference lists, with the second flag false and true; 5 accumulates in reverse; any
     * other value leaves the list untouched.
     */
    public static void filterEntries(int type) {
        if (type == 1) {
            entries = ChartUtils.computeDifferenceList(entries, false);
        } else if (type == 3) {
            entries = ChartUtils.computeDifferenceList(entries, true);
        } else if (type == 5) {
            entries = ChartUtils.accumulateReversed(entries);
        }
    }

    /**
     * Minutes between the oldest counted entry and the newest one of a newest-first list. offset
     * skips that many of the oldest entries and must be smaller than the list size. Example: the
     * entry at index size-1-offset at minute 0 and index 0 at minute 150 give 150.0. An empty list
     * or an unparsable date gives -1.
     */
    static float spanMinutes(List<DataPoint> list, int offset) {
        if (!list.isEmpty()) {
            String startDateTime = list.get(list.size() - 1 - offset).getDateTime();
            String endDateTime = list.get(0).getDateTime();
            Date endDate = null;
            Date startDate = null;
            try {
                // A parse failure leaves a date null, and the method falls through to -1.
                startDate = ChartUtils.dbDateTimeParser.parse(startDateTime);
                endDate = ChartUtils.dbDateTimeParser.parse(endDateTime);
            } catch (ParseException e) {
            }
            if (startDate != null && endDate != null) {
                return (endDate.getTime() - startDate.getTime()) / 60000.0F;
            }
        }
        return -1.0F;
    }

    /**
     * Epoch minutes of the series' oldest counted entry, skipping entryIndex[series] of the
     * oldest. A missing or empty list or an unparsable date gives -1.
     */
    static float oldestMinutes(int series) {
        List<DataPoint> list = entriesByCounter[series];
        if (list != null && !list.isEmpty()) {
            String endDateTime = list.get(list.size() - 1 - entryIndex[series]).getDateTime();
            Date endDate = null;
            try {
                endDate = ChartUtils.dbDateTimeParser.parse(endDateTime);
            } catch (ParseException e) {
            }
            if (endDate != null) {
                return endDate.getTime() / 60000.0F;
            }
        }
        return -1.0F;
    }

    /**
     * Runs on the loader thread in stages. It optionally shows a progress dialog. When
     * redrawPending is set it rereads and transforms entries. While loadingActive holds, it
     * settles and stores the diagram settings and series averages, then computes series ranges and
     * overall extremes, and finally posts the result step. UI work is only done through handler.
     * silent skips the dialog; applyResult decides whether the result is shown or only the series
     * lists are freed.
     */
    private static void loadDiagram(boolean silent, Handler handler, DiagramSettings diagramSettings, boolean applyResult) {
        // The dialog is built inside a posted runnable because a Dialog needs a Looper thread, and
        // the loader has none.
        if (!silent) {
            handler.post(() -> {
                progressDialog = ProgressDialog.show(appContext, null, null);
                // Layout design 1, 2 and any other value each select their own layout, here and in
                // the dialogs below.
                int layoutSize = ChartUtils.settings.getLayoutDesign();
                if (layoutSize != 1) {
                    if (layoutSize != 2) {
                        progressDialog.setContentView(2131427649);
                    } else {
                        progressDialog.setContentView(2131427651);
                    }
                } else {
                    progressDialog.setContentView(2131427650);
                }
                progressDialog.setCancelable(false);
                TextView titleView = (TextView) progressDialog.findViewById(2131231991);
                if (titleView != null) {
                    titleView.setText(2131690738);
                }
                // Only chart types 3 and 7 run the minute-by-minute cost loop that reports
                // progress, so only they show the percent text.
                if ((diagramSettings.getChartType() == 3) | (diagramSettings.getChartType() == 7)) {
                    TextView percentView = (TextView) progressDialog.findViewById(2131231946);
                    if (percentView != null) {
                        percentView.setVisibility(View.VISIBLE);
                    }
                }
                Window window = progressDialog.getWindow();
                if (window != null) {
                    // A transparent window background leaves only the inflated layout visible, and
                    // a dim of 0.8 darkens the screen behind it.
                    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    WindowManager.LayoutParams attributes = window.getAttributes();
                    attributes.dimAmount = 0.8F;
                    window.setAttributes(attributes);
                }
            });
        }
        // The old lists are emptied first because the reload below replaces the list objects.
        if (redrawPending) {
            ChartUtils.clearList(entries);
            ChartUtils.clearList(entriesByCounter[0]);
            ChartUtils.clearList(entriesByCounter[1]);
            ChartUtils.clearList(entriesByCounter[2]);
            // Diagram type 4 reads its records through ChartUtils.readCachedRecords instead of the
            // counter database.
            if (diagramType == 4) {
                entries = ChartUtils.readCachedRecords(appContext, counterId, counterNumber, counterLabel);
                // With chart type 0 and more than one item, each item with a non-zero average gets
                // its own record list in groupedEntries.
                if (diagramSettings.getChartType() == 0 && ChartUtils.settings.getItems().size() > 1) {
                    // Removing from the front while clearing each inner list empties the old
                    // groups before they are rebuilt.
                    while (!groupedEntries.isEmpty()) {
                        ChartUtils.clearList(groupedEntries.get(0));
                        groupedEntries.remove(0);
                    }
                    int itemIndex = 0;
                    while (true) {
                        AppSettings appSettings = ChartUtils.settings;
                        if (itemIndex >= appSettings.getItems().size()) {
                            break;
                        }
                        ConsumptionStats counterStats = (ConsumptionStats) appSettings.getItems().get(itemIndex);
                        // Null items and items whose average is exactly 0.0 are skipped.
                        if (counterStats != null && counterStats.getAverage() != 0.0) {
                            List<DataPoint> counterRecords = ChartUtils.loadCounterRecords(database,
                                    counterStats.getCounterNumber(), counterStats.getCounterNumber(),
                                    counterStats.getRecordId(), ChartUtils.emptyString(),
                                    diagramSettings.getDatabaseNumber());
                            // The regression needs at least two records; items with fewer stay out
                            // of groupedEntries.
                            if (counterRecords.size() > 1) {
                                // The last record's timestamp in minutes becomes the reference
                                // minute of the item's line.
                                double lastMinutes = counterRecords.get(counterRecords.size() - 1).getTimestamp() / 60000.0;
                                double[] regressionParams = ChartUtils.linearRegression(counterRecords, 0, 4, 0.0, lastMinutes, 0.0, 1);
                                // The item's minimum, maximum and median fields are reused to hold
                                // a line: minimum is the reference minute, maximum the value there
                                // and median the change per minute. A point at minute t gets
                                // maximum + median × (t − minimum); with 1000, 50 and 0.01, minute
                                // 1600 gets 50 + 0.01 × 600 = 56.
                                counterStats.setMinimum(lastMinutes);
                                counterStats.setMaximum(regressionParams[0]);
                                counterStats.setMedian(regressionParams[1]);
                                // Extend the counter's series to the start and end of the main series
                                double firstTimestamp = entries.get(0).getTimestamp();
                                // When the item's first record is earlier than entries' first
                                // record, a copy of it is put in front at that record's time, with
                                // the line's value there, so both lists share that end.
                                if (counterRecords.get(0).getTimestamp() < firstTimestamp) {
                                    DataPoint first = counterRecords.get(0);
                                    DataPoint startRecord = new DataPoint(entries.get(0).getDateTime(),
                                            first.getCounterNumber(), first.getValueTwo(), first.getUnit(),
                                            first.getValue(), first.getCounterType(), first.getEncodedValue(),
                                            first.getFlag(), first.getConsumption24h(), first.getRemark(), 0L);
                                    startRecord.setValueTwo(counterStats.getMaximum()
                                            + counterStats.getMedian() * (firstTimestamp / 60000.0 - counterStats.getMinimum()));
                                    startRecord.setDivisor(99.0);
                                    counterRecords.add(0, startRecord);
                                }
                                // In the same way, a record at entries' last time is appended when
                                // the item's last record is later.
                                double lastTimestamp = entries.get(entries.size() - 1).getTimestamp();
                                if (counterRecords.get(counterRecords.size() - 1).getTimestamp() > lastTimestamp) {
                                    DataPoint last = counterRecords.get(counterRecords.size() - 1);
                                    DataPoint endRecord = new DataPoint(
                                            entries.get(entries.size() - 1).getDateTime(), last.getCounterNumber(),
                                            last.getValueTwo(), last.getUnit(), last.getValue(), last.getCounterType(),
                                            last.getEncodedValue(), last.getFlag(), last.getConsumption24h(),
                                            last.getRemark(), 0L);
                                    endRecord.setValueTwo(counterStats.getMaximum()
                                            + counterStats.getMedian() * (lastTimestamp / 60000.0 - counterStats.getMinimum()));
                                    endRecord.setDivisor(99.0);
                                    counterRecords.add(endRecord);
                                }
                                // The item's average travels with its list in the first record's
                                // multiplier.
                                counterRecords.get(0).setMultiplier(counterStats.getAverage());
                                groupedEntries.add(counterRecords);
                            }
                        }
                        itemIndex++;
                    }
                }
            } else if (diagramSettings.getChartType() == 9) {
                entries = ChartUtils.loadCounterRecords(database, chainRootNumber, counterNumber, counterId, dateFormatText, 0);
            } else {
                entries = ChartUtils.loadCounterRecords(database, chainRootNumber, counterNumber, counterId, dateFormatText,
                        diagramSettings.getDatabaseNumber());
            }
            // Types 1, 4 and 6 only apply filterEntries. Types 2 and 10 then build monthly
            // segments, 8 builds yearly segments, 5 builds rates, and 3 and 7 replace entries with
            // cost records. Types 0 and 9, and any other type, keep entries unchanged.
            switch (diagramSettings.getChartType()) {
                case 1:
                case 4:
                case 6:
                    filterEntries(diagramType);
                    break;
                case 2:
                case 10:
                    filterEntries(diagramType);
                    entries = ChartUtils.buildMonthlySegments(appContext, entries);
                    break;
                case 3:
                case 7: {
                    // The percent text is reset before the cost loop posts its first value.
                    handler.post(() -> {
                        if (progressDialog != null) {
                            TextView percentView = (TextView) progressDialog.findViewById(2131231946);
                            if (percentView != null) {
                                percentView.setText("0 %");
                            }
                        }
                    });
                    filterEntries(diagramType);
                    // The period dates are settled first because the cost span below is read from
                    // the settings' start and end dates.
                    ChartUtils.applyDateRange(diagramSettings, database, counterNumber, chainRootNumber, counterId);
                    if (entries != null && !entries.isEmpty()) {
                        // Tariff records come from notesDatabase for this counter. With none,
                        // entries is emptied below, so the cost chart has no records.
                        List<DataPoint> tariffs = ChartUtils.loadChainedRecords(notesDatabase, counterId);
                        if (!tariffs.isEmpty()) {
                            // notesDatabase is opened once for the whole cost build and closed at
                            // the end of this block.
                            notesDatabase.open();
                            if (notesDatabase.isOpen()) {
                                Calendar calendar = Calendar.getInstance();
                                Date fromDate = null;
                                try {
                                    // fromDate starts at the settings' start date and moves to the
                                    // oldest reading when that reading is later, so costs never
                                    // start before the first reading.
                                    fromDate = ChartUtils.dateFormat.parse(diagramSettings.getStartDate());
                                } catch (ParseException e) {
                                }
                                Date recordDate;
                                if (fromDate != null) {
                                    recordDate = null;
                                    try {
                                        recordDate = ChartUtils.dbDateTimeParser.parse(entries.get(entries.size() - 1).getDateTime());
                                    } catch (ParseException e) {
                                    }
                                    if (recordDate != null && recordDate.getTime() > fromDate.getTime()) {
                                        fromDate = recordDate;
                                    }
                                } else {
                                    recordDate = null;
                                }
                                Date toDate = null;
                                try {
                                    toDate = ChartUtils.dateFormat.parse(diagramSettings.getEndDate());
                                } catch (ParseException e) {
                                }
                                if (toDate != null) {
                                    calendar.setTime(toDate);
                                    // The end date counts up to 23:59 of its day. It is then
                                    // capped at the newest reading.
                                    calendar.set(Calendar.HOUR_OF_DAY, 23);
                                    calendar.set(Calendar.MINUTE, 59);
                                    calendar.set(Calendar.SECOND, 0);
                                    toDate = calendar.getTime();
                                    try {
                                        recordDate = ChartUtils.dbDateTimeParser.parse(entries.get(0).getDateTime());
                                    } catch (ParseException e) {
                                    }
                                    if (recordDate != null && recordDate.getTime() < toDate.getTime()) {
                                        toDate = recordDate;
                                    }
                                }
                                // Both ends of the period are required; without them entries is
                                // emptied.
                                if (fromDate != null && toDate != null) {
                                    List<DataPoint> costRecords = new ArrayList<>();
                                    // Tariffs are searched from the oldest, at the last index,
                                    // toward the newest. Example with tariffs at minutes 300, 100
                                    // and 0 in indices 0 to 2 and fromDate 150: indices 2 and 1
                                    // pass, index 0 stops the loop, and the step back below
                                    // selects index 1, the tariff of minute 100. If the oldest
                                    // tariff is already after fromDate, boundaryDate stays null
                                    // and no cost records are made.
                                    int tariffIndex = tariffs.size() - 1;
                                    int recordIndex = entries.size() - 1;
                                    Date boundaryDate = null;
                                    // Find the tariff valid at the start of the period
                                    boolean searchDone = false;
                                    while (!searchDone && loadingActive) {
                                        Date tariffDate = null;
                                        try {
                                            tariffDate = ChartUtils.dbDateTimeParser.parse(tariffs.get(tariffIndex).getDateTime());
                                        } catch (ParseException e) {
                                        }
                                        if (tariffDate != null && tariffDate.getTime() <= fromDate.getTime()) {
                                            if (tariffIndex > 0) {
                                                tariffIndex--;
                                                boundaryDate = tariffDate;
                                                continue;
                                            }
                                            boundaryDate = tariffDate;
                                            // The newest tariff passed too: the step back below
                                            // lands on it again.
                                            tariffIndex--;
                                        }
                                        searchDone = true;
                                    }
                                    // Here boundaryDate only marks that some tariff started on or
                                    // before fromDate; later it holds the time of the next
                                    // reading.
                                    if (boundaryDate != null) {
                                        if (tariffIndex < tariffs.size() - 1) {
                                            tariffIndex++;
                                        }
                                        Date tariffDate = null;
                                        try {
                                            tariffDate = ChartUtils.dbDateTimeParser.parse(tariffs.get(tariffIndex).getDateTime());
                                        } catch (ParseException e) {
                                        }
                                        if (tariffDate != null) {
                                            // nextTariffDate is when the following, newer tariff
                                            // starts. It is null when the current tariff is the
                                            // newest or that date cannot be parsed.
                                            Date nextTariffDate;
                                            if (tariffIndex > 0) {
                                                try {
                                                    nextTariffDate = ChartUtils.dbDateTimeParser.parse(tariffs.get(tariffIndex - 1).getDateTime());
                                                } catch (ParseException e) {
                                                    nextTariffDate = null;
                                                }
                                            } else {
                                                nextTariffDate = null;
                                            }
                                            // Each minute the total grows by basePrice /
                                            // minutesInMonth plus rate × unitPrice. Example:
                                            // basePrice 12, a month value of 43200, rate 0.01 and
                                            // unitPrice 0.30 add 0.000278 + 0.003 = 0.003278 per
                                            // minute, about 4.72 per 1440 minutes.
                                            double basePrice = tariffs.get(tariffIndex).getValue();
                                            double unitPrice = tariffs.get(tariffIndex).getConsumption24h()
                                                    * tariffs.get(tariffIndex).getMultiplier()
                                                    * tariffs.get(tariffIndex).getDivisor();
                                            // Cost records carry the negated tariff row id in
                                            // their row id field.
                                            long tariffId = tariffs.get(tariffIndex).getRowId();
                                            calendar.setTime(tariffDate);
                                            calendar.setTime(fromDate);
                                            double total;
                                            // Chart type 7 starts from the tariff's valueTwo, a
                                            // one-off amount that both types also add when a newer
                                            // tariff takes over.
                                            if (diagramSettings.getChartType() == 7) {
                                                total = tariffs.get(tariffIndex).getValueTwo() + 0.0;
                                            } else {
                                                total = 0.0;
                                            }
                                            // For diagram type 5, the reading at recordIndex
                                            // priced at unitPrice is part of the starting total.
                                            if (diagramType == 5) {
                                                total += entries.get(recordIndex).getValueTwo() * unitPrice;
                                            }
                                            // The first cost record sits at fromDate and holds the
                                            // starting total.
                                            costRecords.add(new DataPoint(
                                                    ChartUtils.dbDateTimeParser.format(fromDate.getTime()),
                                                    ChartUtils.emptyString(), total, ChartUtils.emptyString(), 0.0,
                                                    entries.get(recordIndex).getCounterType(), ChartUtils.emptyString(),
                                                    entries.get(recordIndex).getFlag(), 0.0, "", -tariffId));
                                            // This outer loop runs once; continue searchLoop only
                                            // repeats the search for the start reading.
                                            // recordIndex walks from the oldest entry toward newer
                                            // ones while readings are before fromDate, then steps
                                            // back one. It ends on the last reading before
                                            // fromDate, or on the oldest when none is earlier.
                                            searchLoop:
                                            while (true) {
                                                for (int pass = 0; pass == 0 && loadingActive; pass = 1) {
                                                    recordDate = null;
                                                    try {
                                                        recordDate = ChartUtils.dbDateTimeParser.parse(entries.get(recordIndex).getDateTime());
                                                    } catch (ParseException e) {
                                                    }
                                                    if (recordDate != null) {
                                                        if (recordDate.getTime() < fromDate.getTime()) {
                                                            recordIndex--;
                                                            continue searchLoop;
                                                        }
                                                        if (recordIndex < entries.size() - 1) {
                                                            recordIndex++;
                                                        }
                                                    }
                                                }
                                                if (loadingActive) {
                                                    double rate;
                                                    // rate is the slope from the reading at recordIndex
                                                    // to the next newer one, whose time becomes
                                                    // boundaryDate. Example: values 100 and 130, 1500
                                                    // minutes apart, give 0.02 per minute. It is 0 at
                                                    // the newest reading, on a parse failure, or when
                                                    // the newer reading is not later.
                                                    if (recordIndex > 0) {
                                                        recordDate = null;
                                                        try {
                                                            recordDate = ChartUtils.dbDateTimeParser.parse(entries.get(recordIndex).getDateTime());
                                                        } catch (ParseException e) {
                                                        }
                                                        if (recordDate != null) {
                                                            boundaryDate = null;
                                                            try {
                                                                boundaryDate = ChartUtils.dbDateTimeParser.parse(entries.get(recordIndex - 1).getDateTime());
                                                            } catch (ParseException e) {
                                                            }
                                                            if (boundaryDate != null && recordDate.getTime() < boundaryDate.getTime()) {
                                                                double minutes = (boundaryDate.getTime() - recordDate.getTime()) / 60000.0;
                                                                rate = (entries.get(recordIndex - 1).getValueTwo()
                                                                        - entries.get(recordIndex).getValueTwo()) / minutes;
                                                            } else {
                                                                rate = 0.0;
                                                            }
                                                        } else {
                                                            rate = 0.0;
                                                        }
                                                    } else {
                                                        rate = 0.0;
                                                    }
                                                    String counterType = ChartUtils.emptyString();
                                                    calendar.setTime(fromDate);
                                                    int month = calendar.get(Calendar.MONTH);
                                                    // minutesInMonth is the ChartUtils.minutesInMonth
                                                    // value for fromDate's month, and it is refreshed at
                                                    // each month change.
                                                    double minutesInMonth = ChartUtils.minutesInMonth(fromDate);
                                                    long endTime = toDate.getTime();
                                                    long currentTime = calendar.getTime().getTime();
                                                    double totalMinutes = (endTime - currentTime) / 60000.0;
                                                    int flag = 0;
                                                    // lastPercent makes sure an update is posted only
                                                    // when the whole percent rises, so there are at most
                                                    // about a hundred posts.
                                                    int lastPercent = 0;
                                                    // Accumulate the costs minute by minute
                                                    while (currentTime < endTime && loadingActive) {
                                                        calendar.add(12, 1);
                                                        currentTime = calendar.getTime().getTime();
                                                        total += basePrice / minutesInMonth + rate * unitPrice;
                                                        // Example: 1000 minutes in all with 250 left gives
                                                        // 100 − 25 = 75 %.
                                                        int percent = (int) (100.0 - (endTime - currentTime) / 60000L / totalMinutes * 100.0);
                                                        if (percent > lastPercent) {
                                                            // The text is built in a local so the posted lambda
                                                            // captures a fixed value.
                                                            String percentText = ChartUtils.longToString(percent) + " %";
                                                            handler.post(() -> {
                                                                Dialog dialog = progressDialog;
                                                                if (dialog != null) {
                                                                    TextView percentView = (TextView) dialog.findViewById(2131231946);
                                                                    if (percentView != null) {
                                                                        percentView.setText(percentText);
                                                                    }
                                                                }
                                                            });
                                                            lastPercent = percent;
                                                        }
                                                        // When the minute reaches the next reading, a record
                                                        // is written at it with that reading's counter type
                                                        // and flag. If a tariff change falls on the same
                                                        // minute, no record is written here; type and flag
                                                        // are kept for the tariff record below.
                                                        if (boundaryDate != null && currentTime == boundaryDate.getTime()) {
                                                            if (recordIndex > 0) {
                                                                int previousIndex = recordIndex - 1;
                                                                counterType = entries.get(previousIndex).getCounterType();
                                                                flag = entries.get(previousIndex).getFlag();
                                                            } else {
                                                                counterType = ChartUtils.emptyString();
                                                                flag = 0;
                                                            }
                                                            if (nextTariffDate != null) {
                                                                if (currentTime != nextTariffDate.getTime()) {
                                                                    costRecords.add(new DataPoint(
                                                                            ChartUtils.dbDateTimeParser.format(boundaryDate.getTime()),
                                                                            ChartUtils.emptyString(), total, ChartUtils.emptyString(), 0.0,
                                                                            counterType, ChartUtils.emptyString(), flag, 0.0, "", -tariffId));
                                                                    counterType = ChartUtils.emptyString();
                                                                    flag = 0;
                                                                }
                                                            } else {
                                                                costRecords.add(new DataPoint(
                                                                        ChartUtils.dbDateTimeParser.format(boundaryDate.getTime()),
                                                                        ChartUtils.emptyString(), total, ChartUtils.emptyString(), 0.0,
                                                                        counterType, ChartUtils.emptyString(), flag, 0.0, "", -tariffId));
                                                                counterType = ChartUtils.emptyString();
                                                                flag = 0;
                                                            }
                                                            // With a reading after the boundary, the rate is
                                                            // recomputed for the next interval and the indices
                                                            // move one reading on. Otherwise recordDate takes
                                                            // the boundary and rate keeps its value; toDate is
                                                            // never later than the newest reading, so the loop
                                                            // ends there.
                                                            if (recordIndex > 1) {
                                                                int previousIndex = recordIndex - 1;
                                                                Date followingDate = null;
                                                                try {
                                                                    followingDate = ChartUtils.dbDateTimeParser.parse(entries.get(recordIndex - 2).getDateTime());
                                                                } catch (ParseException e) {
                                                                }
                                                                if (followingDate != null
                                                                        && boundaryDate.getTime() < followingDate.getTime()) {
                                                                    double minutes = (followingDate.getTime() - boundaryDate.getTime()) / 60000.0;
                                                                    rate = (entries.get(recordIndex - 2).getValueTwo()
                                                                            - entries.get(previousIndex).getValueTwo()) / minutes;
                                                                    recordDate = boundaryDate;
                                                                    boundaryDate = followingDate;
                                                                    recordIndex = previousIndex;
                                                                } else {
                                                                    recordDate = boundaryDate;
                                                                    boundaryDate = followingDate;
                                                                    recordIndex = previousIndex;
                                                                    rate = 0.0;
                                                                }
                                                            } else {
                                                                recordDate = boundaryDate;
                                                            }
                                                        }
                                                        // At a month change, minutesInMonth switches to the
                                                        // new month. A record is written one minute back, at
                                                        // the end of the old month, if that minute is after
                                                        // the last reading passed; 23:59 gets
                                                        // MainActivity.endOfDayMark. fromDate keeps that
                                                        // minute, so the tariff code below does not write a
                                                        // second record at the same time.
                                                        int currentMonth = calendar.get(Calendar.MONTH);
                                                        if (currentMonth != month) {
                                                            minutesInMonth = ChartUtils.minutesInMonth(calendar.getTime());
                                                            calendar.add(12, -1);
                                                            fromDate = calendar.getTime();
                                                            if (recordDate != null && fromDate.getTime() > recordDate.getTime()) {
                                                                String mark = calendar.get(Calendar.HOUR_OF_DAY) == 23 && calendar.get(Calendar.MINUTE) == 59
                                                                        ? MainActivity.endOfDayMark : ChartUtils.emptyString();
                                                                costRecords.add(new DataPoint(
                                                                        ChartUtils.dbDateTimeParser.format(fromDate.getTime()),
                                                                        ChartUtils.emptyString(), total, ChartUtils.emptyString(), 0.0,
                                                                        ChartUtils.emptyString(), mark, flag, 0.0, "", -tariffId));
                                                                counterType = ChartUtils.emptyString();
                                                            }
                                                            calendar.add(12, 1);
                                                        }
                                                        month = currentMonth;
                                                        // Switch to the next tariff
                                                        if (nextTariffDate != null && currentTime == nextTariffDate.getTime()) {
                                                            // One minute back, the old total is recorded with
                                                            // the tariff change mark, unless that minute already
                                                            // has a month-end record or matches a reading time.
                                                            // The increment just added for the change minute is
                                                            // taken back, the new tariff's prices are loaded and
                                                            // its one-off valueTwo is added. Chart type 7
                                                            // records the total before that amount; type 3
                                                            // records it after.
                                                            calendar.add(12, -1);
                                                            if (calendar.getTime().getTime() != fromDate.getTime()) {
                                                                fromDate = calendar.getTime();
                                                                if (recordDate != null) {
                                                                    if (fromDate.getTime() != recordDate.getTime()
                                                                            && currentTime != recordDate.getTime()) {
                                                                        costRecords.add(new DataPoint(
                                                                                ChartUtils.dbDateTimeParser.format(fromDate.getTime()),
                                                                                ChartUtils.emptyString(), total, ChartUtils.emptyString(), 0.0,
                                                                                ChartUtils.emptyString(), MainActivity.tariffChangeMark, flag, 0.0,
                                                                                "", -tariffId));
                                                                    }
                                                                } else {
                                                                    costRecords.add(new DataPoint(
                                                                            ChartUtils.dbDateTimeParser.format(fromDate.getTime()),
                                                                            ChartUtils.emptyString(), total, ChartUtils.emptyString(), 0.0,
                                                                            ChartUtils.emptyString(), MainActivity.tariffChangeMark, flag, 0.0,
                                                                            "", -tariffId));
                                                                }
                                                            }
                                                            calendar.add(12, 1);
                                                            double previousTotal = total - (basePrice / minutesInMonth + unitPrice * rate);
                                                            int newTariffIndex = tariffIndex - 1;
                                                            basePrice = tariffs.get(newTariffIndex).getValue();
                                                            unitPrice = tariffs.get(newTariffIndex).getConsumption24h()
                                                                    * tariffs.get(newTariffIndex).getMultiplier()
                                                                    * tariffs.get(newTariffIndex).getDivisor();
                                                            tariffId = tariffs.get(newTariffIndex).getRowId();
                                                            if (diagramSettings.getChartType() == 7) {
                                                                costRecords.add(new DataPoint(
                                                                        ChartUtils.dbDateTimeParser.format(nextTariffDate.getTime()),
                                                                        ChartUtils.emptyString(), previousTotal, ChartUtils.emptyString(), 0.0,
                                                                        counterType, MainActivity.tariffChangeMark, flag, 0.0, "", -tariffId));
                                                                total = previousTotal + tariffs.get(newTariffIndex).getValueTwo();
                                                            } else {
                                                                total = previousTotal + tariffs.get(newTariffIndex).getValueTwo();
                                                                costRecords.add(new DataPoint(
                                                                        ChartUtils.dbDateTimeParser.format(nextTariffDate.getTime()),
                                                                        ChartUtils.emptyString(), total, ChartUtils.emptyString(), 0.0,
                                                                        counterType, MainActivity.tariffChangeMark, flag, 0.0, "", -tariffId));
                                                            }
                                                            if (newTariffIndex > 0) {
                                                                try {
                                                                    // tariffIndex still holds the old index here, so
                                                                    // index − 2 is the tariff after the new one.
                                                                    nextTariffDate = ChartUtils.dbDateTimeParser.parse(tariffs.get(tariffIndex - 2).getDateTime());
                                                                    tariffIndex = newTariffIndex;
                                                                } catch (ParseException e) {
                                                                    tariffIndex = newTariffIndex;
                                                                    nextTariffDate = null;
                                                                }
                                                            } else {
                                                                tariffIndex = newTariffIndex;
                                                                nextTariffDate = null;
                                                            }
                                                        }
                                                    }
                                                    // A closing record at toDate is added unless toDate
                                                    // is the last reading passed, which already has one.
                                                    if (loadingActive && recordDate != null && toDate.getTime() != recordDate.getTime()) {
                                                        calendar.setTime(toDate);
                                                        String mark = calendar.get(Calendar.HOUR_OF_DAY) == 23 && calendar.get(Calendar.MINUTE) == 59
                                                                ? MainActivity.endOfDayMark : ChartUtils.emptyString();
                                                        costRecords.add(new DataPoint(
                                                                ChartUtils.dbDateTimeParser.format(toDate.getTime()),
                                                                ChartUtils.emptyString(), total, ChartUtils.emptyString(), 0.0,
                                                                ChartUtils.emptyString(), mark, flag, 0.0, "", -tariffId));
                                                    }
                                                }
                                                // Leaves the one-pass outer loop.
                                                break;
                                            }
                                        }
                                    }
                                    // The newest cost record takes the unit of tariffs.get(0), the
                                    // newest tariff.
                                    if (!costRecords.isEmpty()) {
                                        costRecords.get(costRecords.size() - 1).setUnit(tariffs.get(0).getUnit());
                                    }
                                    // costRecords run oldest first; adding them backwards keeps
                                    // entries newest first, like the database lists.
                                    ChartUtils.clearList(entries);
                                    for (int index = costRecords.size() - 1; index >= 0; index--) {
                                        entries.add(costRecords.get(index));
                                    }
                                    ChartUtils.clearList(costRecords);
                                    // Chart type 7 then groups the cost records into monthly
                                    // segments.
                                    if (diagramSettings.getChartType() == 7) {
                                        entries = ChartUtils.buildMonthlySegments(appContext, entries);
                                    }
                                } else {
                                    ChartUtils.clearList(entries);
                                }
                            } else {
                                ChartUtils.clearList(entries);
                            }
                            notesDatabase.close();
                            ChartUtils.clearList(tariffs);
                            break;
                        }
                        ChartUtils.clearList(entries);
                    }
                    break;
                }
                case 5:
                    filterEntries(diagramType);
                    entries = ChartUtils.computeRatesForList(entries);
                    break;
                case 8:
                    filterEntries(diagramType);
                    entries = ChartUtils.buildYearlySegments(appContext, entries);
                    break;
                default:
                    break;
            }
        }
        // Settings stage; it is skipped once the load is cancelled.
        if (loadingActive) {
            // The chart type is saved because loading or resetting the settings below can
            // overwrite it; it is restored afterwards.
            int chartType = diagramSettings.getChartType();
            // Settings that are not yet initialized, with no reset requested, are filled from the
            // pending settings record in notesDatabase. The parse result decides whether they
            // count as initialized. The y scaling fields are copied to the static copies that are
            // saved with the scaling dialog state.
            if (!diagramSettings.isInitialized() && !ChartUtils.settings.isResetDiagramSettings()) {
                notesDatabase.open();
                if (notesDatabase.isOpen()) {
                    long recordId = notesDatabase.getPendingId();
                    if (recordId > -1L) {
                        diagramSettings.setInitialized(ChartUtils.parseDiagramSettingsString(notesDatabase.findById(recordId), diagramSettings));
                        yMinAuto = diagramSettings.getYMinAuto();
                        yMinValue = diagramSettings.getYMinValue();
                        yMaxAuto = diagramSettings.getYMaxAuto();
                        yMaxValue = diagramSettings.getYMaxValue();
                    }
                    notesDatabase.close();
                }
            }
            // Without a usable record, or when a reset is requested, the settings are reset from
            // the counter's data and marked initialized. Otherwise only the date range is
            // refreshed.
            if (!diagramSettings.isInitialized()) {
                ChartUtils.resetDiagramSettings(diagramSettings, database, notesDatabase, counterNumber, chainRootNumber, counterId, false);
                diagramSettings.setInitialized(true);
                yMinAuto = diagramSettings.getYMinAuto();
                yMinValue = diagramSettings.getYMinValue();
                yMaxAuto = diagramSettings.getYMaxAuto();
                yMaxValue = diagramSettings.getYMaxValue();
            } else {
                ChartUtils.applyDateRange(diagramSettings, database, counterNumber, chainRootNumber, counterId);
            }
            diagramSettings.setChartType(chartType);
            // A load that applies its result also stores the current settings as a backup record
            // with valueTwo -1.0. It updates the pending record when there is one and inserts a
            // copy otherwise.
            if (applyResult) {
                notesDatabase.open();
                if (notesDatabase.isOpen()) {
                    long recordId = notesDatabase.getPendingId();
                    DataPoint settingsRecord = ChartUtils.createBackupRecord(appContext);
                    settingsRecord.setRowId(recordId);
                    settingsRecord.setValueTwo(-1.0);
                    if (recordId == -1L) {
                        notesDatabase.insertCopy(settingsRecord);
                    } else {
                        notesDatabase.updateRecord(settingsRecord);
                    }
                    notesDatabase.close();
                }
            }
            // Series averages are computed for every chart type except 2, 7, 8 and 10. Diagram
            // type 4 uses averagePositiveValue instead of averageValue.
            if (diagramSettings.getChartType() != 2 && diagramSettings.getChartType() != 7
                    && diagramSettings.getChartType() != 8 && diagramSettings.getChartType() != 10) {
                for (int series = 0; series < 3; series++) {
                    if (diagramSettings.isSeriesEnabled(series)) {
                        List<DataPoint> list = ChartUtils.filterRecordsForPeriod(diagramSettings, entries, series, false, -1.0, -1.0, 0);
                        if (diagramType == 4) {
                            diagramSettings.setSeriesAverage(series, ChartUtils.averagePositiveValue(list));
                        } else {
                            diagramSettings.setSeriesAverage(series, ChartUtils.averageValue(list));
                        }
                        ChartUtils.clearList(list);
                    }
                }
            }
        }
        // Range stage. minCount is the fewest records a series needs to count as having data: 3
        // for types 1 and 5, 1 for 2, 7, 8 and 10, and 2 for the rest.
        if (loadingActive) {
            hasData = false;
            int chartType = diagramSettings.getChartType();
            int minCount;
            if (chartType != 1) {
                if (chartType != 2) {
                    if (chartType == 5) {
                        minCount = 3;
                    } else if (chartType != 10 && chartType != 7 && chartType != 8) {
                        minCount = 2;
                    } else {
                        minCount = 1;
                    }
                } else {
                    minCount = 1;
                }
            } else {
                minCount = 3;
            }
            // Tariffs are only used below for the chart type 3 offsets.
            List<DataPoint> tariffs = ChartUtils.loadChainedRecords(notesDatabase, counterId);
            // hasData and counterCount are rebuilt from scratch on each load.
            counterCount = 0;
            for (int series = 0; series < 3; series++) {
                diagramSettings.setSeriesHasData(series, false);
                diagramSettings.setSeriesHasTrend(series, false);
                if (diagramSettings.isSeriesEnabled(series)) {
                    // Chart type 10 keeps only the first enabled series with data: later enabled
                    // series are switched off in the settings themselves.
                    if (diagramSettings.getChartType() == 10 && hasData) {
                        diagramSettings.setSeriesEnabled(series, false);
                    }
                    if (diagramSettings.isSeriesEnabled(series)) {
                        entriesByCounter[series] = ChartUtils.filterRecordsForPeriod(diagramSettings, entries, series, false, -1.0, -1.0, 0);
                        // A series with too few records keeps seriesHasData false, and the loops
                        // below ignore its old range values.
                        if (entriesByCounter[series].size() >= minCount) {
                            diagramSettings.setSeriesHasData(series, true);
                            counterCount++;
                            hasData = true;
                            entryIndex[series] = 0;
                            // Difference charts skip the oldest entry when it matches the range
                            // start or the first stored date of the root counter, so no difference
                            // is taken against an entry outside the period.
                            if ((diagramSettings.getChartType() == 5) | (diagramSettings.getChartType() == 1)) {
                                List<DataPoint> seriesEntries = entriesByCounter[series];
                                if (diagramType == 4) {
                                    if (seriesEntries.get(seriesEntries.size() - 1).formatDate().equals(diagramSettings.getStartDate())) {
                                        entryIndex[series] = 1;
                                    }
                                } else {
                                    if (seriesEntries.get(seriesEntries.size() - 1).getDateTime().equals(database.getMinDateTimeRaw(chainRootNumber))) {
                                        entryIndex[series] = 1;
                                    }
                                }
                            }
                            // entryIndex is passed on, so a skipped oldest entry does not count
                            // toward the time span.
                            timeSpans[series] = spanMinutes(entriesByCounter[series], entryIndex[series]);
                            firstTimeStamp = oldestMinutes(series);
                            switch (diagramSettings.getChartType()) {
                                case 0:
                                case 4:
                                case 6:
                                case 9:
                                    // Mode 1 of computeMinMaxValues measures values and mode 2 the
                                    // trend. The trend only counts when neither of its extremes is
                                    // the 12345.09876 marker.
                                    valueStats[series] = ChartUtils.computeMinMaxValues(entriesByCounter[series], 1);
                                    maxValues[series] = valueStats[series].getMax();
                                    minValues[series] = valueStats[series].getMin();
                                    valueSpans[series] = maxValues[series] - minValues[series];
                                    if (diagramSettings.isTrendEnabled()) {
                                        rateStats[series] = ChartUtils.computeMinMaxValues(entriesByCounter[series], 2);
                                        maxRates[series] = rateStats[series].getMax();
                                        minRates[series] = rateStats[series].getMin();
                                        rateSpans[series] = maxRates[series] - minRates[series];
                                        if (maxRates[series] != 12345.09876 && minRates[series] != 12345.09876) {
                                            diagramSettings.setSeriesHasTrend(series, true);
                                        }
                                    }
                                    break;
                                case 1:
                                case 5:
                                    // Difference types leave out the skipped oldest entry when
                                    // taking their range.
                                    valueStats[series] = ChartUtils.getMinMaxRange(entriesByCounter[series], entryIndex[series]);
                                    maxValues[series] = valueStats[series].getMax();
                                    minValues[series] = valueStats[series].getMin();
                                    valueSpans[series] = maxValues[series] - minValues[series];
                                    break;
                                case 2:
                                case 7:
                                case 8:
                                    // A span under 0.005 sets the minimum to 0. Example: every
                                    // segment at 4.2 gives min 4.2, max 4.2 and span 0, which
                                    // becomes min 0 and span 4.2, so flat data still has a height.
                                    valueStats[series] = ChartUtils.getQuantityRange(entriesByCounter[series], true);
                                    maxValues[series] = valueStats[series].getMax();
                                    minValues[series] = valueStats[series].getMin();
                                    valueSpans[series] = maxValues[series] - minValues[series];
                                    if (valueSpans[series] < 0.005) {
                                        valueStats[series].setMin(0.0);
                                        minValues[series] = valueStats[series].getMin();
                                        valueSpans[series] = maxValues[series] - minValues[series];
                                    }
                                    break;
                                case 3:
                                    // A cost series is measured from its start. The offset is the
                                    // oldest record's value, or 0 for diagram type 5, and is
                                    // lowered by the valueTwo of each tariff that starts on the
                                    // series' start day.
                                    if (diagramType != 5) {
                                        List<DataPoint> seriesEntries = entriesByCounter[series];
                                        offsetValues[series] = seriesEntries.get(seriesEntries.size() - 1).getValueTwo();
                                    } else {
                                        offsetValues[series] = 0.0;
                                    }
                                    if (!tariffs.isEmpty()) {
                                        Calendar seriesStart = Calendar.getInstance();
                                        Date startDate = null;
                                        try {
                                            // The series start date is a day in display format, so
                                            // midnight is appended; tariff dates are cut to
                                            // midnight before comparing.
                                            startDate = ChartUtils.localDateTimeParser.parse(diagramSettings.getSeriesStartDate(series) + " 00:00:00");
                                        } catch (ParseException e) {
                                        }
                                        if (startDate != null) {
                                            seriesStart.setTime(startDate);
                                            Calendar tariffDay = Calendar.getInstance();
                                            for (int index = tariffs.size() - 1; index >= 0; index--) {
                                                Date tariffDate = null;
                                                try {
                                                    tariffDate = ChartUtils.dbDateTimeParser.parse(tariffs.get(index).getDateTime());
                                                } catch (ParseException e) {
                                                }
                                                if (tariffDate != null) {
                                                    tariffDay.setTime(tariffDate);
                                                    tariffDay.set(Calendar.HOUR_OF_DAY, 0);
                                                    tariffDay.set(Calendar.MINUTE, 0);
                                                    tariffDay.set(Calendar.SECOND, 0);
                                                    if (seriesStart.getTime().getTime() == tariffDay.getTime().getTime()) {
                                                        offsetValues[series] -= tariffs.get(index).getValueTwo();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // The span is taken before the offset, since subtracting the
                                    // same offset from both ends leaves it unchanged.
                                    valueStats[series] = ChartUtils.computeMinMaxValues(entriesByCounter[series], 1);
                                    valueSpans[series] = valueStats[series].getMax() - valueStats[series].getMin();
                                    maxValues[series] = valueStats[series].getMax() - offsetValues[series];
                                    minValues[series] = valueStats[series].getMin() - offsetValues[series];
                                    break;
                                case 10:
                                    valueStats[series] = ChartUtils.getQuantityRange(entriesByCounter[series], false);
                                    maxValues[series] = valueStats[series].getMax();
                                    minValues[series] = valueStats[series].getMin();
                                    valueSpans[series] = maxValues[series] - minValues[series];
                                    if (valueSpans[series] < 0.005) {
                                        valueStats[series].setMin(0.0);
                                        minValues[series] = valueStats[series].getMin();
                                        valueSpans[series] = maxValues[series] - minValues[series];
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            ChartUtils.clearList(tariffs);
            // With the main curve hidden only trends are drawn, so the diagram has data only if
            // some enabled series has a trend.
            if (!diagramSettings.isMainCurveVisible()) {
                boolean anyTrend = false;
                for (int series = 0; !anyTrend && series < 3; series++) {
                    if (diagramSettings.isSeriesEnabled(series)) {
                        anyTrend = diagramSettings.seriesHasTrend(series);
                    }
                }
                if (!anyTrend) {
                    hasData = false;
                }
            }
            // Slot 3 is reset to the marker before the grouped items are folded in.
            timeSpans[3] = 12345.09876;
            valueSpans[3] = 12345.09876;
            maxValues[3] = 12345.09876;
            minValues[3] = 12345.09876;
            boolean groupMode;
            // Grouped items are shown only for diagram type 4 with chart type 0 and exactly one
            // series with data.
            if (diagramType == 4) {
                groupMode = diagramSettings.getChartType() == 0 && counterCount == 1;
            } else {
                groupMode = false;
            }
            if (groupMode) {
                // The time bounds of the first non-empty series limit each grouped list:
                // lastTimestamp from its oldest record and firstTimestamp from its newest.
                double lastTimestamp = -1.0;
                double firstTimestamp = -1.0;
                for (int series = 0; series < 3; series++) {
                    if (lastTimestamp == -1.0) {
                        List<DataPoint> seriesEntries = entriesByCounter[series];
                        if (seriesEntries != null && !seriesEntries.isEmpty()) {
                            lastTimestamp = seriesEntries.get(seriesEntries.size() - 1).getTimestamp();
                            firstTimestamp = entriesByCounter[series].get(0).getTimestamp();
                        }
                    }
                }
                // Each grouped list is replaced by its part within the first selected period, and
                // its spans and extremes are merged into slot 3. The first value replaces the
                // marker; later values only widen it.
                for (int size = groupedEntries.size(); size > 0; size--) {
                    int activeSeries = ChartUtils.getFirstSelectedPeriod(diagramSettings);
                    int groupIndex = size - 1;
                    if (activeSeries != -1) {
                        groupedEntries.set(groupIndex, ChartUtils.filterRecordsForPeriod(diagramSettings, groupedEntries.get(groupIndex),
                                activeSeries, true, lastTimestamp, firstTimestamp, diagramSettings.getDatabaseNumber()));
                    }
                    if (!groupedEntries.get(groupIndex).isEmpty()) {
                        double timeSpan = spanMinutes(groupedEntries.get(groupIndex), 0);
                        maxTimeSpan = timeSpan;
                        double currentTimeSpan = timeSpans[3];
                        if (currentTimeSpan == 12345.09876) {
                            timeSpans[3] = timeSpan;
                        } else if (timeSpan > currentTimeSpan) {
                            timeSpans[3] = timeSpan;
                        }
                        valueStats[3] = ChartUtils.computeMinMaxValues(groupedEntries.get(groupIndex), 1);
                        double valueSpan = valueStats[3].getMax() - valueStats[3].getMin();
                        maxValueSpan = valueSpan;
                        double currentValueSpan = valueSpans[3];
                        if (currentValueSpan == 12345.09876) {
                            valueSpans[3] = valueSpan;
                        } else if (valueSpan > currentValueSpan) {
                            valueSpans[3] = valueSpan;
                        }
                        double max = valueStats[3].getMax();
                        maxValueSpan = max;
                        double currentMax = maxValues[3];
                        if (currentMax == 12345.09876) {
                            maxValues[3] = max;
                        } else if (max > currentMax) {
                            maxValues[3] = max;
                        }
                        double min = valueStats[3].getMin();
                        maxValueSpan = min;
                        double currentMin = minValues[3];
                        if (currentMin == 12345.09876) {
                            minValues[3] = min;
                        } else if (min < currentMin) {
                            minValues[3] = min;
                        }
                    }
                }
            }
            // Overall extremes start from the last series with data and then widen over all series
            // with data. The rate extremes start from the marker and from the last series with a
            // trend.
            if (hasData) {
                int type = diagramSettings.getChartType();
                // These are the types that computed trend ranges above.
                boolean trendChart = (type == 0) | (type == 4) | (type == 6) | (type == 9);
                minRate = 12345.09876;
                maxRate = 12345.09876;
                maxRateSpan = 12345.09876;
                minChanged = false;
                maxChanged = false;
                for (int series = 0; series < 3; series++) {
                    if (diagramSettings.seriesHasData(series)) {
                        maxTimeSpan = timeSpans[series];
                        minValue = minValues[series];
                        maxValue = maxValues[series];
                        maxValueSpan = valueSpans[series];
                    }
                    if (trendChart && diagramSettings.seriesHasTrend(series)) {
                        minRate = minRates[series];
                        maxRate = maxRates[series];
                        maxRateSpan = rateSpans[series];
                    }
                }
                for (int series = 0; series < 3; series++) {
                    if (diagramSettings.seriesHasData(series)) {
                        if (timeSpans[series] > maxTimeSpan) {
                            maxTimeSpan = timeSpans[series];
                        }
                        if (trendChart && diagramSettings.seriesHasTrend(series)) {
                            // Share one scale between the values and the trend
                            if (diagramSettings.isMainCurveVisible() && !diagramSettings.isTrendScaleSeparate()) {
                                double seriesMinRate = minRates[series];
                                if (seriesMinRate != 12345.09876) {
                                    double seriesMin = minValues[series];
                                    if (seriesMinRate < seriesMin) {
                                        minValues[series] = seriesMinRate;
                                        minChanged = true;
                                    } else {
                                        minRates[series] = seriesMin;
                                    }
                                }
                                double seriesMaxRate = maxRates[series];
                                if (seriesMaxRate != 12345.09876) {
                                    double seriesMax = maxValues[series];
                                    if (seriesMaxRate > seriesMax) {
                                        maxValues[series] = seriesMaxRate;
                                        maxChanged = true;
                                    } else {
                                        maxRates[series] = seriesMax;
                                    }
                                }
                                valueSpans[series] = maxValues[series] - minValues[series];
                                rateSpans[series] = maxRates[series] - minRates[series];
                            }
                            if (minRates[series] < minRate) {
                                minRate = minRates[series];
                            }
                            if (maxRates[series] > maxRate) {
                                maxRate = maxRates[series];
                            }
                            if (rateSpans[series] > maxRateSpan) {
                                maxRateSpan = rateSpans[series];
                            }
                        }
                        if (minValues[series] < minValue) {
                            minValue = minValues[series];
                        }
                        if (maxValues[series] > maxValue) {
                            maxValue = maxValues[series];
                        }
                        if (valueSpans[series] > maxValueSpan) {
                            maxValueSpan = valueSpans[series];
                        }
                    }
                }
                // Grouped items widen the overall range only when slot 3 received real spans.
                if (groupMode) {
                    double groupTimeSpan = timeSpans[3];
                    if (groupTimeSpan != 12345.09876) {
                        double groupValueSpan = valueSpans[3];
                        if (groupValueSpan != 12345.09876) {
                            if (groupTimeSpan > maxTimeSpan) {
                                maxTimeSpan = groupTimeSpan;
                            }
                            if (groupValueSpan > maxValueSpan) {
                                maxValueSpan = groupValueSpan;
                            }
                            if (maxValues[3] > maxValue) {
                                maxValue = maxValues[3];
                            }
                            if (minValues[3] < minValue) {
                                minValue = minValues[3];
                            }
                        }
                    }
                }
            }
        }
        if (loadingActive) {
            // The loader thread's identity is captured so the posted step can tell whether a newer
            // load has replaced it.
            Thread loader = Thread.currentThread();
            // Applying the results on the main thread keeps the lists and views from changing
            // during a draw. A result that a pause or a newer load has overtaken is dropped; the
            // resume loads again.
            handler.post(() -> {
                if (!loadingActive || loader != loaderThread) {
                    return;
                }
                // The next load reuses entries until redrawPending is set again.
                redrawPending = false;
                Dialog dialog = progressDialog;
                if (dialog != null) {
                    dialog.dismiss();
                    progressDialog = null;
                }
                if (applyResult) {
                    dataLoaded = true;
                    // A fixed y limit that would leave no data visible is dropped. Example: a
                    // minimum of 500 with a data maximum of 320 resets yMinAuto to 0.
                    if (diagramSettings.getYMinAuto() > 0 && ChartUtils.parseDecimal(diagramSettings.getYMinValue()) > maxValue) {
                        diagramSettings.setYMinAuto(0);
                        yMinAuto = diagramSettings.getYMinAuto();
                    }
                    if (diagramSettings.getYMaxAuto() > 0 && ChartUtils.parseDecimal(diagramSettings.getYMaxValue()) < minValue) {
                        diagramSettings.setYMaxAuto(0);
                        yMaxAuto = diagramSettings.getYMaxAuto();
                    }
                    // A cursor position kept from before is zoomed to again.
                    if (canZoom && selectedPosition != -1) {
                        zoomPending = true;
                    }
                    // The database number is stored so onCreate can tell when it changed and reset
                    // the y scaling.
                    ChartUtils.saveConsumableType(appContext, diagramSettings.getDatabaseNumber());
                    // 8 and 0 are View.GONE and View.VISIBLE. Chart type 10 shows only the third
                    // notes row; other types show only the first two.
                    int heatMapRowVisibility = 8;
                    if (hasData) {
                        if (diagramPanel != null) {
                            diagramPanel.setVisibility(View.VISIBLE);
                        }
                        if (notesLayout != null) {
                            if (ChartUtils.settings.isNotesShown()) {
                                int rowVisibility;
                                if (settings.getChartType() == 10) {
                                    rowVisibility = 8;
                                } else {
                                    rowVisibility = 0;
                                }
                                View firstRow = notesLayout.findViewById(2131231620);
                                if (firstRow != null) {
                                    firstRow.setVisibility(rowVisibility);
                                }
                                View secondRow = notesLayout.findViewById(2131231621);
                                if (secondRow != null) {
                                    secondRow.setVisibility(rowVisibility);
                                }
                                if (settings.getChartType() == 10) {
                                    heatMapRowVisibility = 0;
                                }
                                View heatMapRow = notesLayout.findViewById(2131231622);
                                if (heatMapRow != null) {
                                    heatMapRow.setVisibility(heatMapRowVisibility);
                                }
                                notesLayout.setVisibility(View.VISIBLE);
                            } else {
                                notesLayout.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (diagramPanel != null) {
                            diagramPanel.setVisibility(View.GONE);
                        }
                        if (notesLayout != null) {
                            notesLayout.setVisibility(View.GONE);
                        }
                    }
                    // Redraws the diagram with the new ranges.
                    diagramView.invalidate();
                } else {
                    // A load without applyResult keeps its computed statistics but frees the
                    // per-series lists, and leaves dataLoaded false.
                    for (int series = 0; series < 3; series++) {
                        ChartUtils.clearList(entriesByCounter[series]);
                    }
                }
                loadingActive = false;
            });
        }
    }

    /**
     * Shows zoomView centred on the touch point, growing from scale 0 to 1 over 400 ms. The X and
     * Y animators have equal start and end values, so they only pin the position during the run.
     * zoomView must be set, which onResume does before touches can arrive.
     */
    public static void animateZoomFrom(float x, float y) {
        float left = x - zoomView.getWidth() * 0.5F;
        float top = y - zoomView.getHeight() * 0.5F;
        zoomView.setVisibility(View.VISIBLE);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(zoomView, View.X, left, left))
                .with(ObjectAnimator.ofFloat(zoomView, View.Y, top, top))
                .with(ObjectAnimator.ofFloat(zoomView, View.SCALE_X, 0.0F, 1.0F))
                .with(ObjectAnimator.ofFloat(zoomView, View.SCALE_Y, 0.0F, 1.0F));
        animatorSet.setDuration(400L);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animator) {
                AnalyseDataActivity.zoomAnimator = null;
                // The view keeps its layout space so the next animation can reuse it.
                AnalyseDataActivity.zoomView.setVisibility(View.INVISIBLE);
                AnalyseDataActivity.zoomView.clearAnimation();
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                AnalyseDataActivity.zoomAnimator = null;
                AnalyseDataActivity.zoomView.setVisibility(View.INVISIBLE);
                AnalyseDataActivity.zoomView.clearAnimation();
            }
        });
        animatorSet.start();
        zoomAnimator = animatorSet;
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this has to run on the main thread
     * for the posted dialog and view work. The new thread replaces loaderThread. An older loader
     * still running finishes its work, but the posted step drops its result.
     */
    public static void startLoading(DiagramSettings diagramSettings, boolean applyResult, boolean silent) {
        loadingActive = true;
        dataLoaded = false;
        Handler handler = new Handler();
        loaderThread = new Thread(() -> loadDiagram(silent, handler, diagramSettings, applyResult));
        loaderThread.start();
    }

    /**
     * Builds a dialog in the current layout design with one button that cancels it, so both that
     * button and the back key pass through the cancel listener. title and message are numbers that
     * ChartUtils turns into texts; icons 1 and 2 pick an image, plus a matching background in
     * layout design 1. The call's values are stored only once the dialog shows, so onResume can
     * rebuild it.
     */
    public void showAttentionDialog(int title, int message, int icon) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AppSettings appSettings = ChartUtils.settings;
        int layoutSize = appSettings.getLayoutDesign();
        View view;
        if (layoutSize != 1) {
            if (layoutSize != 2) {
                view = LayoutInflater.from(this).inflate(2131427366, null);
            } else {
                view = LayoutInflater.from(this).inflate(2131427371, null);
            }
        } else {
            view = LayoutInflater.from(this).inflate(2131427370, null);
        }
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setOnCancelListener(dialogInterface -> {
            attentionShowing = false;
            currentDialog = null;
            dialogInterface.dismiss();
            // The listed title and message pairs are dialogs the touch handler shows when no
            // series has data; closing them opens the diagram settings.
            if ((title == 21 && message == 17) | (title == 22 && message == 18) | (title == 23 && message == 19)
                    | (title == 28 && message == 24) | (title == 30 && message == 25)) {
                showDiagramSettings();
            }
        });
        // This view is hidden, so 2131230931 is the only button that gets a handler.
        view.findViewById(2131230891).setVisibility(View.INVISIBLE);
        Button button = (Button) view.findViewById(2131230931);
        button.setText(getString(2131689580));
        button.setOnClickListener(clickedView -> dialog.cancel());
        ImageView imageView = (ImageView) view.findViewById(2131231100);
        if (icon == 1) {
            imageView.setImageResource(2131165514);
            if (appSettings.getLayoutDesign() == 1) {
                View gradientView = view.findViewById(2131232056);
                if (gradientView != null) {
                    gradientView.setBackgroundResource(2131165453);
                }
            }
        } else if (icon == 2) {
            imageView.setImageResource(2131165536);
            if (appSettings.getLayoutDesign() == 1) {
                View gradientView = view.findViewById(2131232056);
                if (gradientView != null) {
                    gradientView.setBackgroundResource(2131165454);
                }
            }
        }
        ((TextView) view.findViewById(2131231991)).setText(ChartUtils.getCounterTypeName(this, title));
        ((TextView) view.findViewById(2131231906)).setText(ChartUtils.getCategoryName(this, message));
        dialog.show();
        if (dialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = title;
            attentionMessage = message;
            attentionIcon = icon;
            currentDialog = dialog;
        }
    }

    /**
     * A one-button notice dialog, shown from the options menu for chart types without their own
     * dialog. attentionTitle -1 makes onResume show it again.
     */
    public void showNoticeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AppSettings appSettings = ChartUtils.settings;
        int layoutSize = appSettings.getLayoutDesign();
        View view;
        if (layoutSize != 1) {
            if (layoutSize != 2) {
                view = LayoutInflater.from(this).inflate(2131427395, null);
            } else {
                view = LayoutInflater.from(this).inflate(2131427397, null);
            }
        } else {
            view = LayoutInflater.from(this).inflate(2131427396, null);
        }
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setOnCancelListener(dialogInterface -> {
            attentionShowing = false;
            attentionTitle = 0;
            currentDialog = null;
            dialogInterface.dismiss();
        });
        view.findViewById(2131230897).setOnClickListener(clickedView -> dialog.cancel());
        if (appSettings.getLayoutDesign() > 0) {
            ImageView imageView = (ImageView) view.findViewById(2131231100);
            if (imageView != null) {
                imageView.setImageResource(2131165536);
            }
            TextView textView = (TextView) view.findViewById(2131231991);
            if (textView != null) {
                textView.setText(getString(2131690633));
            }
        }
        dialog.show();
        if (dialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = -1;
            currentDialog = dialog;
        }
    }

    /**
     * The arguments are the current export options: zoom, displaySizeMode, pdfBackground (page and margin code), hint
     * text and pdfCounterDetails flag. While the dialog is open the values live in errorNumber,
     * attentionMessage, attentionIcon, datePickerDate and datePickerId, which are also saved on
     * recreation.
     */
    public void showPdfSettingsDialog(int zoom, int displaySizeMode, int pdfBackground, String hint, int pdfCounterDetails) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        AppSettings appSettings = ChartUtils.settings;
        int layoutSize = appSettings.getLayoutDesign();
        CompoundButton marginButton = null;
        View view;
        if (layoutSize != 1) {
            if (layoutSize != 2) {
                view = LayoutInflater.from(this).inflate(2131427524, null);
            } else {
                view = LayoutInflater.from(this).inflate(2131427526, null);
            }
        } else {
            view = LayoutInflater.from(this).inflate(2131427525, null);
        }
        builder.setView(view);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // Cancel, from either button, clears busy and each field the dialog used, so the saved
        // attention state reads as closed.
        dialog.setOnCancelListener(dialogInterface -> {
            busy = false;
            attentionShowing = false;
            attentionTitle = 0;
            errorNumber = 0;
            attentionMessage = 0;
            attentionIcon = 0;
            datePickerDate = ChartUtils.emptyString();
            datePickerId = -1;
            currentDialog = null;
            MainActivity.dialogView = null;
            dialogInterface.dismiss();
        });
        view.findViewById(2131230852).setOnClickListener(clickedView -> dialog.cancel());
        Button okButton = (Button) view.findViewById(2131230912);
        okButton.setText(2131689587);
        View contentView = view;
        // OK first reads the text field and checkbox, which have no listeners. It then writes all
        // five options to the app settings and saves them before closing.
        okButton.setOnClickListener(clickedView -> {
            EditText dateText = (EditText) contentView.findViewById(2131231050);
            if (dateText != null) {
                datePickerDate = dateText.getText().toString();
            }
            CompoundButton dateCheckBox = contentView.findViewById(2131230977);
            if (dateCheckBox != null) {
                datePickerId = ChartUtils.boolToInt(dateCheckBox.isChecked());
            }
            AppSettings currentSettings = ChartUtils.settings;
            currentSettings.setPdfFormat(errorNumber);
            currentSettings.setDisplaySizeMode(attentionMessage == 1);
            currentSettings.setPdfBackground(attentionIcon);
            currentSettings.setPdfTitle(datePickerDate);
            currentSettings.setPdfCounterDetails(datePickerId == 1);
            ChartUtils.saveSettingsRecord(this, true, true);
            dialog.cancel();
        });
        ((RadioGroup) view.findViewById(2131231531)).setOnCheckedChangeListener((group, checkedId) -> {
            // The format buttons map to 0, 1 and 2 in errorNumber.
            if (checkedId == 2131231508) {
                errorNumber = 0;
                return;
            }
            if (checkedId == 2131231503) {
                errorNumber = 1;
                return;
            }
            if (checkedId == 2131231485) {
                errorNumber = 2;
            }
        });
        ((RadioGroup) view.findViewById(2131231532)).setOnCheckedChangeListener((group, checkedId) -> {
            // The size buttons map to 0 and 1 in attentionMessage.
            if (checkedId == 2131231505) {
                attentionMessage = 0;
                return;
            }
            if (checkedId == 2131231506) {
                attentionMessage = 1;
            }
        });
        ((RadioGroup) view.findViewById(2131231530)).setOnCheckedChangeListener((group, checkedId) -> {
            // This group and the next share attentionIcon as a two-part code, and each listener
            // changes only its own part. Example: from 0, checking 2131231501 gives -3, then
            // checking 2131231478 gives -1; from 0, checking 2131231478 alone gives -2.
            if (checkedId == 2131231501) {
                if (attentionIcon == 0) {
                    attentionIcon = -3;
                    return;
                }
                attentionIcon = -1;
                return;
            }
            if (checkedId == 2131231502) {
                if (attentionIcon == -1) {
                    attentionIcon = -2;
                    return;
                }
                attentionIcon = 0;
            }
        });
        ((RadioGroup) view.findViewById(2131231529)).setOnCheckedChangeListener((group, checkedId) -> {
            if (checkedId == 2131231478) {
                if (attentionIcon == 0) {
                    attentionIcon = -2;
                    return;
                }
                attentionIcon = -1;
                return;
            }
            if (checkedId == 2131231479) {
                if (attentionIcon == -1) {
                    attentionIcon = -3;
                    return;
                }
                attentionIcon = 0;
            }
        });
        // zoom values 0, 1 and 2 check the matching format button; any other value checks none.
        CompoundButton zoomButton;
        if (zoom != 0) {
            if (zoom != 1) {
                if (zoom != 2) {
                    zoomButton = null;
                } else {
                    zoomButton = (RadioButton) view.findViewById(2131231485);
                }
            } else {
                zoomButton = (RadioButton) view.findViewById(2131231503);
            }
        } else {
            zoomButton = (RadioButton) view.findViewById(2131231508);
        }
        if (zoomButton != null) {
            zoomButton.setChecked(true);
        }
        CompoundButton animatingButton;
        if (displaySizeMode != 0) {
            if (displaySizeMode != 1) {
                animatingButton = null;
            } else {
                animatingButton = (RadioButton) view.findViewById(2131231506);
            }
        } else {
            animatingButton = (RadioButton) view.findViewById(2131231505);
        }
        if (animatingButton != null) {
            animatingButton.setChecked(true);
        }
        // pdfBackground is split back into its two parts: -3 and -1 check 2131231501, -2 and 0
        // check 2131231502, -2 and -1 check 2131231478, and -3 and 0 check 2131231479.
        CompoundButton pageButton;
        if (pdfBackground != -3) {
            if (pdfBackground != -2) {
                if (pdfBackground == -1) {
                    pageButton = (RadioButton) view.findViewById(2131231501);
                } else if (pdfBackground != 0) {
                    pageButton = null;
                } else {
                    pageButton = (RadioButton) view.findViewById(2131231502);
                }
            } else {
                pageButton = (RadioButton) view.findViewById(2131231502);
            }
        } else {
            pageButton = (RadioButton) view.findViewById(2131231501);
        }
        if (pageButton != null) {
            pageButton.setChecked(true);
        }
        if (pdfBackground != -3) {
            if (pdfBackground == -2 || pdfBackground == -1) {
                marginButton = (RadioButton) view.findViewById(2131231478);
            } else if (pdfBackground == 0) {
                marginButton = (RadioButton) view.findViewById(2131231479);
            }
        } else {
            marginButton = (RadioButton) view.findViewById(2131231479);
        }
        if (marginButton != null) {
            marginButton.setChecked(true);
        }
        TextView hintView = view.findViewById(2131231050);
        if (hintView != null) {
            hintView.setText(hint);
        }
        CompoundButton readyCheckBox = view.findViewById(2131230977);
        if (readyCheckBox != null) {
            readyCheckBox.setChecked(pdfCounterDetails == 1);
        }
        // Focus goes to the title, so the hint field does not take it when the dialog opens.
        TextView titleView = (TextView) view.findViewById(2131231991);
        if (titleView != null) {
            titleView.setFocusable(true);
            titleView.setFocusableInTouchMode(true);
            titleView.requestFocus();
        }
        if (appSettings.getLayoutDesign() > 0) {
            ImageView imageView = (ImageView) view.findViewById(2131231100);
            if (imageView != null) {
                imageView.setImageResource(2131165539);
            }
            if (titleView != null) {
                titleView.setText(getString(2131690120));
            }
        }
        dialog.show();
        // The width is set after show because the dialog window applies its own size when it is
        // shown.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The setChecked calls above already ran the listeners and changed the fields, so they are
        // set back to the passed values here. MainActivity.dialogView lets onSaveInstanceState
        // read the unsaved text.
        if (dialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = -2;
            errorNumber = zoom;
            attentionMessage = displaySizeMode;
            attentionIcon = pdfBackground;
            datePickerDate = hint;
            datePickerId = pdfCounterDetails;
            currentDialog = dialog;
            MainActivity.dialogView = view;
        }
    }

    /**
     * Opens the diagram settings fragment on the saved settings (use_temporary_diagram_settings
     * false) unless settingsDialogShowing is already set. After recreation, onResume reopens it on
     * the temporary copy.
     */
    void showDiagramSettings() {
        if (!settingsDialogShowing) {
            settingsDialogShowing = true;
            DiagramSettingsFragment fragment = DiagramSettingsFragment.newInstance();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            Bundle bundle = new Bundle();
            bundle.putBoolean("use_temporary_diagram_settings", false);
            fragment.setArguments(bundle);
            fragment.show(getSupportFragmentManager(), "fragment_diagram_settings");
            diagramSettingsShowing = true;
        }
    }

    /**
     * Writes the diagram as a one-page PDF into the chosen folder. Each failure breaks out of the
     * exportFailed block to the failure toast; only a finished write reaches the success path,
     * which counts the document and saves the settings.
     */
    public void exportPdf(Uri uri) {
        exportFailed:
        {
            if (dataLoaded && uri != null) {
                try {
                    DocumentFile folder = DocumentFile.fromTreeUri(this, uri);
                    if (folder == null) {
                        break exportFailed;
                    }
                    String title = ChartUtils.emptyString();
                    // The title follows the chart type and, for several types, diagramType; chart
                    // types without a case leave it empty.
                    switch (settings.getChartType()) {
                        case 0:
                        case 9:
                            title = getResources().getString(2131689731);
                            break;
                        case 1: {
                            int type = diagramType;
                            title = type != 2
                                    ? type != 5 ? getResources().getString(2131689733)
                                    : getResources().getString(2131689735) : getResources().getString(2131689734);
                            break;
                        }
                        case 2:
                            title = diagramType == 2 ? getResources().getString(2131689737) : getResources().getString(2131689736);
                            break;
                        case 3:
                            title = diagramType == 2 ? getResources().getString(2131689739) : getResources().getString(2131689738);
                            break;
                        case 4:
                            title = getResources().getString(2131689743);
                            break;
                        case 5: {
                            int type = diagramType;
                            title = type != 2
                                    ? type != 5 ? getResources().getString(2131689744)
                                    : getResources().getString(2131689746) : getResources().getString(2131689745);
                            break;
                        }
                        case 6:
                            title = getResources().getString(2131689747);
                            break;
                        case 7:
                            title = diagramType == 2 ? getResources().getString(2131689749) : getResources().getString(2131689748);
                            break;
                        case 8:
                            title = diagramType == 2 ? getResources().getString(2131689753) : getResources().getString(2131689752);
                            break;
                        case 10:
                            title = getResources().getString(2131689757);
                            break;
                        default:
                            break;
                    }
                    // The file name is the current time in database format plus the title, with
                    // every space turned into an underscore.
                    String fileName = (ChartUtils.dbDateTimeParser.format(System.currentTimeMillis()) + " " + title).replace(" ", "_");
                    // A file of the same name is reused, and mode rwt truncates it before writing.
                    DocumentFile file = folder.findFile(fileName);
                    if (file == null) {
                        // createFile takes its MIME type from this string resource.
                        file = folder.createFile(getString(2131689689), fileName);
                    }
                    if (file == null) {
                        break exportFailed;
                    }
                    Uri fileUri = file.getUri();
                    OutputStream outputStream = getContentResolver().openOutputStream(fileUri, "rwt");
                    if (outputStream == null) {
                        throw new IOException();
                    }
                    PdfDocument pdfDocument = new PdfDocument();
                    // The stream and the document are closed, and print mode and the cursor
                    // restored, also when drawing or writing fails.
                    try {
                        // The page has the size that ChartUtils.getDiagramSize reports.
                        int[] diagramSize = ChartUtils.getDiagramSize(this);
                        PdfDocument.Page page = pdfDocument.startPage(new PdfDocument.PageInfo.Builder(diagramSize[0], diagramSize[1], 1)
                                .create());
                        // Print mode is turned on, zoom and area selection are switched off and
                        // the cursor is hidden while drawing to the PDF canvas. Print mode and the
                        // cursor are restored afterwards; the zoom and area flags are not.
                        settings.setPrintMode(true);
                        zoomPending = false;
                        canZoom = false;
                        areaSelectionActive = false;
                        boolean cursorVisible = settings.isCursorVisible();
                        settings.setCursorVisible(false);
                        try {
                            diagramView.draw(page.getCanvas());
                        } finally {
                            settings.setPrintMode(false);
                            settings.setCursorVisible(cursorVisible);
                            // The page must be finished before writeTo, even when drawing failed.
                            pdfDocument.finishPage(page);
                        }
                        pdfDocument.writeTo(outputStream);
                        outputStream.flush();
                    } finally {
                        outputStream.close();
                        pdfDocument.close();
                    }
                } catch (Exception e) {
                    break exportFailed;
                }
                AppSettings appSettings = ChartUtils.settings;
                appSettings.setPdfDocumentCount(appSettings.getPdfDocumentCount() + 1);
                ChartUtils.saveSettingsRecord(this, false, false);
                ChartUtils.showToastMessage(this, getString(2131690837), Gravity.CENTER, -100);
                return;
            }
        }
        ChartUtils.showToastMessage(this, getString(2131690836), Gravity.CENTER, -100);
    }

    /**
     * Hides the notes panel and records that in the app settings; onResume shows it again.
     */
    public void onClickNotes(View view) {
        if (!busy) {
            busy = true;
            AppSettings appSettings = ChartUtils.settings;
            if (appSettings.isNotesShown()) {
                appSettings.setNotesShown(false);
                View layout = notesLayout;
                if (layout != null) {
                    layout.setVisibility(View.GONE);
                }
            }
            busy = false;
        }
    }

    /**
     * Lets the user pick a folder when a diagram view exists; the result arrives in pdfLauncher's
     * callback set up in the constructor.
     */
    public void onClickSaveAsPdf(View view) {
        if (!busy) {
            busy = true;
            if (diagramView != null) {
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
                pdfLauncher.launch(intent);
            }
            busy = false;
        }
    }

    /**
     * busy stays set here; the PDF settings dialog's cancel listener clears it, so the other click
     * handlers do nothing until that dialog closes.
     */
    public void onClickSettingsPdf(View view) {
        if (!busy) {
            busy = true;
            AppSettings appSettings = ChartUtils.settings;
            showPdfSettingsDialog(appSettings.getPdfFormat(), ChartUtils.boolToInt(appSettings.isDisplaySizeMode()),
                    appSettings.getPdfBackground(), appSettings.getPdfTitle(), ChartUtils.boolToInt(appSettings.isPdfCounterDetails()));
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        // Sets the window colours, resets the diagram's interaction state and restores dialog
        // state from the bundle. It then opens the databases and, on a launch with extras, loads
        // the chosen counter and chart type.
        super.onCreate(bundle);
        appContext = this;
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(ChartUtils.settings.getBackground());
        }
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            AppSettings appSettings = ChartUtils.settings;
            window.setStatusBarColor(appSettings.getStatusBarTint());
            window.setNavigationBarColor(appSettings.getNavigationBarTint());
            if (Build.VERSION.SDK_INT >= 28) {
                window.setNavigationBarDividerColor(getResources().getColor(2131034170, getTheme()));
            }
        }
        setContentView(2131427356);
        findViewById(2131231207).setBackgroundColor(ChartUtils.settings.getStatusBarTint());
        // The application object is the DiagramSettings instance, so the settings keep their
        // values across activity instances.
        settings = (DiagramSettings) getApplicationContext();
        clipX1 = -1;
        clipWidth = -1;
        clipY1 = -1;
        clipHeight = -1;
        reverseHeatMap = false;
        selectedPosition = -1;
        areaSelectionActive = false;
        areaLeftBorder = -1.0F;
        areaRightBorder = -1.0F;
        dataLoaded = false;
        // The first load after creation rereads the data from storage.
        redrawPending = true;
        if (bundle != null) {
            clipX1 = bundle.getInt("diagram_x1_saved");
            clipWidth = bundle.getInt("diagram_width_saved");
            clipY1 = bundle.getInt("diagram_y1_saved");
            clipHeight = bundle.getInt("diagram_height_saved");
            reverseHeatMap = bundle.getBoolean("reverse_heat_map_scale");
            selectedPosition = bundle.getInt("user_cursor_position");
            areaSelectionActive = bundle.getBoolean("area_selection_is_active");
            areaLeftBorder = bundle.getFloat("area_selection_left_border");
            areaRightBorder = bundle.getFloat("area_selection_right_border");
            datePickerShowing = bundle.getBoolean("date_picker_is_showing");
            datePickerDate = bundle.getString("date_picker_date_str");
            datePickerId = bundle.getInt("date_picker_id");
            diagramSettingsShowing = bundle.getBoolean("dialog_diagram_settings_is_showing");
            resetSettingsShowing = bundle.getBoolean("dialog_reset_diagram_settings_is_showing");
            highlightShowing = bundle.getBoolean("dialog_diagram_settings_highlight_is_showing");
            filterShowing = bundle.getBoolean("dialog_diagram_settings_filter_is_showing");
            notesPeriodShowing = bundle.getInt("dialog_diagram_settings_notes_display_period_is_showing");
            diagramTypeShowing = bundle.getInt("dialog_diagram_settings_diagram_type_is_showing");
            colorsShowing = bundle.getInt("dialog_diagram_settings_diagram_colors_is_showing");
            smartDiagramShowing = bundle.getInt("dialog_diagram_settings_smart_diagram_is_showing");
            periodShowing = bundle.getInt("dialog_diagram_settings_period_is_showing");
            // The period numbers are only saved while periodShowing is above 0, so they are only
            // read then.
            if (periodShowing > 0) {
                periodMonth = bundle.getInt("dialog_diagram_settings_period_is_showing_month_number");
                periodQuarter = bundle.getInt("dialog_diagram_settings_period_is_showing_quarter_number");
                periodYear = bundle.getInt("dialog_diagram_settings_period_is_showing_year_number");
            }
            // scalingActive starts false after recreation, whatever was saved.
            scalingActive = false;
            updateDataList = bundle.getBoolean("diagram_settings_update_diagram_data_list");
            loadSettingsShowing = bundle.getInt("dialog_load_diagram_settings_is_showing");
            loadSettingsSelection = bundle.getInt("dialog_load_diagram_settings_is_showing_selection");
            deleteSettingsShowing = bundle.getBoolean("dialog_delete_diagram_settings_is_showing");
            deleteSettingsId = bundle.getLong("dialog_delete_diagram_settings_is_showing_id");
            editSettingsShowing = bundle.getBoolean("dialog_edit_diagram_settings_is_showing");
            editSettingsFields[0] = bundle.getString("dialog_edit_diagram_settings_description");
            editSettingsFields[1] = bundle.getString("dialog_edit_diagram_settings_remark");
            attentionShowing = bundle.getBoolean("dialog_attention_is_showing");
            attentionTitle = bundle.getInt("dialog_attention_title");
            attentionMessage = bundle.getInt("dialog_attention_message");
            attentionIcon = bundle.getInt("dialog_attention_icon_number");
            errorShowing = bundle.getBoolean("dialog_error_is_showing");
            errorNumber = bundle.getInt("dialog_error_error_number");
            dataSetNumber = bundle.getInt("dialog_error_data_set_number");
        }
        // When the diagram settings dialog was open, its widgets' current states are copied from
        // the cached view into tempSettings. The fragment that onResume reopens on the temporary
        // settings then shows the unsaved edits.
        if (diagramSettingsShowing && ChartUtils.cachedView != null) {
            int[] seriesStartIds = {2131231807, 2131231809, 2131231811};
            int[] seriesEndIds = {2131231816, 2131231818, 2131231820};
            int[] checkBoxIds = {2131230950, 2131230958, 2131230966};
            for (int series = 0; series < 3; series++) {
                TextView startDateField = ChartUtils.cachedView.findViewById(seriesStartIds[series]);
                tempSettings.setSeriesStartDate(series, startDateField.getText().toString());
                TextView endDateField = ChartUtils.cachedView.findViewById(seriesEndIds[series]);
                tempSettings.setSeriesEndDate(series, endDateField.getText().toString());
                CompoundButton checkBox = ChartUtils.cachedView.findViewById(checkBoxIds[series]);
                tempSettings.setSeriesEnabled(series, checkBox.isChecked());
            }
            tempSettings.setShowTitle(((CheckBox) ChartUtils.cachedView.findViewById(2131230982)).isChecked());
            tempSettings.setShowSubtitle(((CheckBox) ChartUtils.cachedView.findViewById(2131230983)).isChecked());
            tempSettings.setShowGrid(((CheckBox) ChartUtils.cachedView.findViewById(2131230979)).isChecked());
            tempSettings.setCursorVisible(((CheckBox) ChartUtils.cachedView.findViewById(2131230978)).isChecked());
            tempSettings.setShowValues(((CheckBox) ChartUtils.cachedView.findViewById(2131230981)).isChecked());
            tempSettings.setShowNotes(((CheckBox) ChartUtils.cachedView.findViewById(2131230943)).isChecked());
        }
        // Database numbers 1 to 3 select a database file; any other number leaves database null,
        // which onResume and onPause skip.
        int databaseNumber = settings.getDatabaseNumber();
        if (databaseNumber != 1) {
            if (databaseNumber != 2) {
                if (databaseNumber != 3) {
                    database = null;
                } else {
                    database = new ConsumptionDatabase(this, "consumption_database_3.db", 2);
                }
            } else {
                database = new ConsumptionDatabase(this, "consumption_database_2.db", 2);
            }
        } else {
            database = new ConsumptionDatabase(this, "consumption_database_1.db", 2);
        }
        notesDatabase = new ConsumptionDatabase(this, "consumption_database_4.db", 2);
        // Extras are present only when the activity is started with them. setIntent(new Intent())
        // at the end removes them, so a recreated activity keeps its state instead of loading the
        // counter again.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            if (notesDatabase != null) {
                AppSettings appSettings = ChartUtils.settings;
                // The item list is reloaded from notesDatabase and the counter labels rebuilt
                // before the position is looked up.
                ChartUtils.clearList(appSettings.getItems());
                notesDatabase.open();
                appSettings.setItems(notesDatabase.listEntries(getString(2131690838)));
                notesDatabase.close();
                ChartUtils.rebuildCounterLabels();
            }
            int position = extras.getInt("active_counter_position");
            AppSettings appSettings = ChartUtils.settings;
            // A position outside the item list falls back to item 0.
            int counterPosition = ((position < 0) | (position >= appSettings.getItems().size())) ? 0 : position;
            ConsumptionStats consumptionStats = (ConsumptionStats) appSettings.getItems().get(counterPosition);
            if (consumptionStats != null) {
                counterNumber = consumptionStats.getCounterNumber();
                counterLabel = consumptionStats.getCounterLabel();
                counterEnabled = consumptionStats.isEnabled();
                subCategory = consumptionStats.getSubCategory();
                currentReading = consumptionStats.getCurrentReading();
                previousReading = consumptionStats.getPreviousReading();
                // An empty previous reading is replaced by a string resource.
                if (previousReading.isEmpty()) {
                    previousReading = getString(2131689969);
                }
                valueDecimalPlaces = consumptionStats.getRank();
                rateDecimalPlaces = consumptionStats.getGroup();
                counterId = consumptionStats.getRecordId();
                diagramType = ChartUtils.getCategoryIndex(consumptionStats.getTariffIndex(true));
                extendedCategory = ChartUtils.isExtendedKind(consumptionStats.getTariffIndex(true));
                counterName = consumptionStats.getReference();
                counterLocation = consumptionStats.getLocation();
                // Diagram type 4 resets the ChartUtils counter values and loads the item's stored
                // summary into them.
                if (diagramType == 4) {
                    ChartUtils.resetCounterValues();
                    ChartUtils.applyStoredValues(consumptionStats.getSummary());
                }
            }
            chainRootNumber = ChartUtils.getRootCounterNumber(counterId);
            int chartType = extras.getInt("diagram_type");
            // Chart types outside 0 to 10 fall back to 0.
            if ((chartType < 0) | (chartType > 10)) {
                chartType = 0;
            }
            int storedDatabaseNumber = ChartUtils.loadConsumableType(appContext);
            // A change of database or chart type since the last applied load sets both y auto
            // values to 0 and refreshes the static copies.
            if ((storedDatabaseNumber != settings.getDatabaseNumber()) | (settings.getChartType() != chartType)) {
                settings.setYMinAuto(0);
                settings.setYMaxAuto(0);
                yMinAuto = settings.getYMinAuto();
                yMinValue = settings.getYMinValue();
                yMaxAuto = settings.getYMaxAuto();
                yMaxValue = settings.getYMaxValue();
            }
            settings.setChartType(chartType);
            setIntent(new Intent());
        }
        View saveButton = findViewById(2131230907);
        if (saveButton != null) {
            saveButton.setOnClickListener(this::onClickSaveAsPdf);
        }
        View settingsButton = findViewById(2131230898);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(this::onClickSettingsPdf);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(2131492864, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // The shared static lists are emptied when the activity is destroyed.
        ChartUtils.clearList(entries);
        for (int series = 0; series < 3; series++) {
            ChartUtils.clearList(entriesByCounter[series]);
        }
        while (!groupedEntries.isEmpty()) {
            ChartUtils.clearList(groupedEntries.get(0));
            groupedEntries.remove(0);
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The first item returns RESULT_OK and closes the activity, the second opens the diagram
        // settings, and the third shows a dialog chosen by chart type.
        if (menuItem.getItemId() == 2131231424) {
            setResult(RESULT_OK);
            finish();
        } else if (menuItem.getItemId() == 2131231426) {
            showDiagramSettings();
        } else if (menuItem.getItemId() == 2131231425) {
            switch (settings.getChartType()) {
                case 1:
                    showAttentionDialog(25, 21, 2);
                    break;
                case 2:
                case 7:
                    showAttentionDialog(26, 22, 2);
                    break;
                case 3:
                    if (diagramType == 2) {
                        showAttentionDialog(31, 26, 2);
                    } else {
                        showAttentionDialog(27, 23, 2);
                    }
                    break;
                case 8:
                    showAttentionDialog(33, 30, 2);
                    break;
                case 10:
                    showAttentionDialog(34, 31, 2);
                    break;
                default:
                    showNoticeDialog();
                    break;
            }
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the background loader at its next check and waits for it, then closes the database
        // that onResume opens, and removes the progress dialog before the window goes away.
        loadingActive = false;
        // A loader inside the minute loop stops at its next minute; one inside a database read is
        // waited for until it finishes. An interrupt during the wait keeps the thread's interrupt
        // status.
        if (loaderThread != null) {
            try {
                loaderThread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        if (database != null) {
            database.close();
        }
        Dialog dialog = progressDialog;
        if (dialog != null) {
            dialog.dismiss();
            progressDialog = null;
        }
        // Records whether the date picker was attached before it is dismissed, so the saved state
        // can reopen it.
        datePickerShowing = false;
        Fragment fragment = shownDatePicker;
        if (fragment != null) {
            if (fragment.isAdded()) {
                datePickerShowing = true;
            }
            shownDatePicker.dismiss();
            shownDatePicker = null;
        }
        // The static view references are dropped so they do not keep this activity's views while
        // it is paused; the loader's result step checks them for null.
        appContext = null;
        diagramPanel = null;
        notesLayout = null;
        zoomView = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fetches the views again, rewrites stored dates when the date format changed, opens the
        // database, reopens recorded dialogs, creates the chart view once and starts a load.
        appContext = this;
        diagramPanel = (LinearLayout) findViewById(2131231233);
        if ((notesLayout = (LinearLayout) findViewById(2131231311)) != null) {
            AppSettings appSettings = ChartUtils.settings;
            // The notes panel is shown again on each resume.
            appSettings.setNotesShown(true);
            notesLayout.setBackgroundColor(appSettings.getBackgroundColor());
            notesLayout.setOnClickListener(this::onClickNotes);
        }
        zoomView = findViewById(2131232080);
        SimpleDateFormat oldDateFormat = ChartUtils.dateFormat;
        ChartUtils.initDateFormats(getApplicationContext());
        SimpleDateFormat newDateFormat = ChartUtils.dateFormat;
        // Dates are kept as text in the display format, so a changed format needs every stored
        // date rewritten from the old format to the new one.
        if (!newDateFormat.equals(oldDateFormat)) {
            settings.setStartDate(ChartUtils.reformatDate(settings.getStartDate(), oldDateFormat, newDateFormat));
            settings.setEndDate(ChartUtils.reformatDate(settings.getEndDate(), oldDateFormat, newDateFormat));
            for (int series = 0; series < 3; series++) {
                settings.setSeriesStartDate(series, ChartUtils.reformatDate(settings.getSeriesStartDate(series), oldDateFormat, newDateFormat));
                settings.setSeriesEndDate(series, ChartUtils.reformatDate(settings.getSeriesEndDate(series), oldDateFormat, newDateFormat));
                tempSettings.setSeriesStartDate(series, ChartUtils.reformatDate(tempSettings.getSeriesStartDate(series), oldDateFormat, newDateFormat));
                tempSettings.setSeriesEndDate(series, ChartUtils.reformatDate(tempSettings.getSeriesEndDate(series), oldDateFormat, newDateFormat));
            }
        }
        for (int day = 0; day < 7; day++) {
            ChartUtils.settings.setDayLabel(day, ChartUtils.getIntervalName(this, day + 1));
        }
        ChartUtils.updateConsumableNames(this);
        ConsumptionDatabase consumptionDatabase = database;
        if (consumptionDatabase != null) {
            consumptionDatabase.open();
        }
        // The fragment manager restores a dialog fragment that was showing, so a new one is only
        // created when none with that tag exists.
        if (diagramSettingsShowing && getSupportFragmentManager().findFragmentByTag("fragment_diagram_settings") == null) {
            DiagramSettingsFragment fragment = DiagramSettingsFragment.newInstance();
            fragment.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
            Bundle bundle = new Bundle();
            bundle.putBoolean("use_temporary_diagram_settings", true);
            fragment.setArguments(bundle);
            fragment.show(getSupportFragmentManager(), "fragment_diagram_settings");
        }
        // -2 and -1 reopen the PDF settings and notice dialogs with their saved values; any other
        // title reopens the attention dialog.
        if (attentionShowing) {
            int title = attentionTitle;
            if (title == -2) {
                showPdfSettingsDialog(errorNumber, attentionMessage, attentionIcon, datePickerDate, datePickerId);
            } else if (title == -1) {
                showNoticeDialog();
            } else {
                showAttentionDialog(title, attentionMessage, attentionIcon);
            }
        }
        LinearLayout layout = (LinearLayout) findViewById(2131231212);
        // The chart view is created only when the container is empty, as after recreation. The
        // listeners are installed in a post, so they attach once the view has been laid out.
        if (layout.getChildCount() == 0) {
            layout.addView(diagramView = new ConsumptionChartView(this));
            layout.post(() -> {
                if (layout.getChildCount() > 0) {
                    tapCount = 0;
                    View chartChild = layout.getChildAt(0);
                    if (chartChild != null) {
                        chartChild.setOnTouchListener((touchedView, event) -> {
                            // tapCount states: -2 double tap, -1 long press already handled, 1 one
                            // tap pending.
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                // A second tap within 500 ms counts as a double tap
                                if (System.currentTimeMillis() - lastTapTime < 500L) {
                                    tapCount = -2;
                                } else {
                                    tapCount++;
                                }
                                // Example: from 0, a first tap makes tapCount 1 and stamps
                                // lastTapTime, and a second down 300 ms later makes it -2. After a
                                // long press (-1), the increment gives 0, which becomes 1.
                                int taps = tapCount;
                                if (taps == 0) {
                                    tapCount = 1;
                                } else if (taps == 1) {
                                    lastTapTime = System.currentTimeMillis();
                                }
                                touchDownX = (int) event.getX();
                                touchDownY = (int) event.getY();
                            }
                            // The release that ends a long press is ignored; otherwise less than 5
                            // px of movement in both axes counts as a tap.
                            if (event.getAction() == MotionEvent.ACTION_UP && tapCount != -1) {
                                int x = (int) event.getX();
                                int y = (int) event.getY();
                                if (Math.abs(x - touchDownX) < 5 && Math.abs(y - touchDownY) < 5) {
                                    // performClick keeps accessibility click handling working
                                    // while this listener handles taps.
                                    chartChild.performClick();
                                    int taps = tapCount;
                                    // A double tap cancels a pending zoom and redraws.
                                    if (taps == -2) {
                                        zoomPending = false;
                                        diagramView.invalidate();
                                        tapCount = 0;
                                        return false;
                                    }
                                    if (taps == 1) {
                                        tapCount = 0;
                                        if (hasData) {
                                            boolean handled;
                                            // The partial-week dialog applies only to chart types
                                            // other than 2, 3, 7, 8 and 10, and only when the tap
                                            // lands inside selectionBounds.
                                            if (settings.getChartType() != 2 && settings.getChartType() != 3
                                                    && settings.getChartType() != 7 && settings.getChartType() != 8
                                                    && settings.getChartType() != 10) {
                                                handled = false;
                                                for (int series = 0; series < 3; series++) {
                                                    if (settings.isSeriesEnabled(series)) {
                                                        handled |= ChartUtils.hasPartialWeek(series);
                                                    }
                                                }
                                                if (handled) {
                                                    float touchX = x;
                                                    float[] bounds = selectionBounds;
                                                    if (touchX > bounds[0] && touchX < bounds[2]) {
                                                        float touchY = y;
                                                        if (touchY > bounds[1] && touchY < bounds[3]) {
                                                            showAttentionDialog(1, 15, 1);
                                                            handled = true;
                                                        } else {
                                                            handled = false;
                                                        }
                                                    } else {
                                                        handled = false;
                                                    }
                                                }
                                            } else {
                                                handled = false;
                                            }
                                            if (!handled) {
                                                // With exactly one series selected a single tap
                                                // starts a zoom at the touch point, or, during area
                                                // selection, sets the borders. A tap inside the
                                                // area applies it.
                                                if (ChartUtils.countSelectedPeriods() == 1) {
                                                    if (!areaSelectionActive) {
                                                        selectedPosition = -1;
                                                        dragDirection = 0;
                                                        touchStartX = x;
                                                        touchStartY = y;
                                                        zoomPending = true;
                                                        clipX1 = -1;
                                                        clipWidth = -1;
                                                        clipY1 = -1;
                                                        clipHeight = -1;
                                                        diagramView.invalidate();
                                                        animateZoomFrom(touchStartX, touchStartY);
                                                        return false;
                                                    }
                                                    // Area selection: a tap inside areaBounds copies the
                                                    // area, held as series 3's dates, to the first
                                                    // selected period, recomputes its average, ends area
                                                    // mode and reloads silently.
                                                    float touchX = x;
                                                    float touchY = y;
                                                    float[] bounds = areaBounds;
                                                    boolean applySelection;
                                                    if (touchX > bounds[0] && touchX < bounds[2] && touchY > bounds[1] && touchY < bounds[3]) {
                                                        if (!settings.getSeriesStartDate(3).isEmpty() && !settings.getSeriesEndDate(3).isEmpty()) {
                                                            int activeSeries = ChartUtils.getFirstSelectedPeriod(settings);
                                                            if (activeSeries != -1) {
                                                                settings.setSeriesStartDate(activeSeries, settings.getSeriesStartDate(3));
                                                                settings.setSeriesEndDate(activeSeries, settings.getSeriesEndDate(3));
                                                                List<DataPoint> list = ChartUtils.filterRecordsForPeriod(settings,
                                                                        entries, activeSeries, false, -1.0, -1.0, 0);
                                                                if (diagramType == 4) {
                                                                    settings.setSeriesAverage(activeSeries, ChartUtils.averagePositiveValue(list));
                                                                } else {
                                                                    settings.setSeriesAverage(activeSeries, ChartUtils.averageValue(list));
                                                                }
                                                                ChartUtils.clearList(list);
                                                            }
                                                        }
                                                        applySelection = true;
                                                    } else {
                                                        applySelection = false;
                                                    }
                                                    if (!applySelection) {
                                                        // Outside the area, the first tap sets the left
                                                        // border and marks the right one with -2; later taps
                                                        // move the border on their side of the midpoint.
                                                        // Example: left 100 and right 300 give a midpoint of
                                                        // 200, so a tap at 250 moves the right border. With
                                                        // right still -2 and left 100, the midpoint is 49.
                                                        if (areaLeftBorder == -1.0F && areaRightBorder == -1.0F) {
                                                            areaLeftBorder = touchX;
                                                            areaRightBorder = -2.0F;
                                                        } else {
                                                            float eventX = event.getX();
                                                            float left = areaLeftBorder;
                                                            if (eventX > left + (areaRightBorder - left) / 2.0F) {
                                                                areaRightBorder = touchX;
                                                            } else {
                                                                areaLeftBorder = touchX;
                                                            }
                                                        }
                                                    } else {
                                                        areaSelectionActive = false;
                                                        areaLeftBorder = -1.0F;
                                                        areaRightBorder = -1.0F;
                                                        startLoading(settings, true, true);
                                                    }
                                                    diagramView.invalidate();
                                                    return false;
                                                }
                                                // A single tap without exactly one selected period
                                                // shows an attention dialog instead.
                                                showAttentionDialog(1, 16, 1);
                                                return false;
                                            }
                                        } else if (ChartUtils.countSelectedPeriods() > 0) {
                                            switch (settings.getChartType()) {
                                                case 0:
                                                case 6:
                                                case 9:
                                                    showAttentionDialog(21, 17, 1);
                                                    return false;
                                                case 1:
                                                case 5:
                                                    showAttentionDialog(22, 18, 1);
                                                    return false;
                                                case 2:
                                                case 7:
                                                case 10:
                                                    showAttentionDialog(23, 19, 1);
                                                    return false;
                                                case 3:
                                                    if (diagramType == 2) {
                                                        showAttentionDialog(32, 27, 1);
                                                        return false;
                                                    }
                                                    showAttentionDialog(28, 24, 1);
                                                    return false;
                                                case 4:
                                                    showAttentionDialog(30, 25, 1);
                                                    return false;
                                                case 8:
                                                    showAttentionDialog(24, 29, 1);
                                                    return false;
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                } else if (tapCount == 1) {
                                    tapCount = 0;
                                    if (canZoom && settings.getChartType() != 10) {
                                        int startX = touchDownX;
                                        if (startX < x) {
                                            dragDirection = 1;
                                        } else {
                                            dragDirection = -1;
                                        }
                                        touchStartX = startX;
                                        touchStartY = touchDownY;
                                        diagramView.invalidate();
                                    }
                                }
                            }
                            // Returning false lets the view's own touch handling run too, which is
                            // what fires the long-click listener below.
                            return false;
                        });
                        chartChild.setOnLongClickListener(clickedView -> {
                            // -1 makes the touch listener ignore the release that ends this long
                            // press.
                            tapCount = -1;
                            if (settings.getChartType() != 10) {
                                // A long press toggles area selection when exactly one period is
                                // selected; switching it on clears a pending zoom and both
                                // borders.
                                if (ChartUtils.countSelectedPeriods() == 1) {
                                    boolean wasActive = areaSelectionActive;
                                    areaSelectionActive = !wasActive;
                                    if (!wasActive) {
                                        zoomPending = false;
                                        areaLeftBorder = -1.0F;
                                        areaRightBorder = -1.0F;
                                    }
                                    diagramView.invalidate();
                                    return false;
                                }
                                showAttentionDialog(1, 14, 1);
                                return false;
                            }
                            showAttentionDialog(1, 32, 1);
                            return false;
                        });
                    }
                }
            });
        }
        // The date format text is refreshed before each load, and each resume starts a load that
        // shows the progress dialog.
        dateFormatText = getString(2131689712);
        startLoading(settings, true, false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Saves the diagram and dialog state that onCreate reads back, captures unsaved text from
        // open dialogs and dismisses the current dialog.
        bundle.putInt("diagram_x1_saved", clipX1);
        bundle.putInt("diagram_width_saved", clipWidth);
        bundle.putInt("diagram_y1_saved", clipY1);
        bundle.putInt("diagram_height_saved", clipHeight);
        bundle.putBoolean("reverse_heat_map_scale", reverseHeatMap);
        bundle.putInt("user_cursor_position", cursorPosition);
        bundle.putBoolean("area_selection_is_active", areaSelectionActive);
        bundle.putFloat("area_selection_left_border", areaLeftBorder);
        bundle.putFloat("area_selection_right_border", areaRightBorder);
        bundle.putBoolean("dialog_diagram_settings_is_showing", diagramSettingsShowing);
        bundle.putBoolean("dialog_reset_diagram_settings_is_showing", resetSettingsShowing);
        bundle.putBoolean("dialog_diagram_settings_highlight_is_showing", highlightShowing);
        bundle.putBoolean("dialog_diagram_settings_filter_is_showing", filterShowing);
        bundle.putInt("dialog_diagram_settings_notes_display_period_is_showing", notesPeriodShowing);
        bundle.putInt("dialog_diagram_settings_diagram_type_is_showing", diagramTypeShowing);
        bundle.putInt("dialog_diagram_settings_diagram_colors_is_showing", colorsShowing);
        bundle.putInt("dialog_diagram_settings_smart_diagram_is_showing", smartDiagramShowing);
        bundle.putInt("dialog_diagram_settings_period_is_showing", periodShowing);
        if (periodShowing > 0) {
            bundle.putInt("dialog_diagram_settings_period_is_showing_month_number", periodMonth);
            bundle.putInt("dialog_diagram_settings_period_is_showing_quarter_number", periodQuarter);
            bundle.putInt("dialog_diagram_settings_period_is_showing_year_number", periodYear);
        }
        bundle.putBoolean("dialog_diagram_settings_scaling_is_showing", scalingActive);
        // The y scaling copies are saved only while scaling is active.
        if (scalingActive) {
            bundle.putInt("dialog_diagram_settings_scaling_is_showing_y_min_auto", yMinAuto);
            bundle.putString("dialog_diagram_settings_scaling_is_showing_y_min_value", yMinValue);
            bundle.putInt("dialog_diagram_settings_scaling_is_showing_y_max_auto", yMaxAuto);
            bundle.putString("dialog_diagram_settings_scaling_is_showing_y_max_value", yMaxValue);
        }
        // A pending reload or active scaling marks the data list for update after recreation.
        if (redrawPending | scalingActive) {
            updateDataList = true;
        }
        bundle.putBoolean("diagram_settings_update_diagram_data_list", updateDataList);
        bundle.putInt("dialog_load_diagram_settings_is_showing", loadSettingsShowing);
        bundle.putInt("dialog_load_diagram_settings_is_showing_selection", loadSettingsSelection);
        bundle.putBoolean("dialog_delete_diagram_settings_is_showing", deleteSettingsShowing);
        bundle.putLong("dialog_delete_diagram_settings_is_showing_id", deleteSettingsId);
        bundle.putBoolean("dialog_edit_diagram_settings_is_showing", editSettingsShowing);
        // The edit dialog's current texts are read from MainActivity.dialogView; a field that is
        // missing is saved as an empty string.
        if (editSettingsShowing) {
            View dialogView = MainActivity.dialogView;
            if (dialogView != null) {
                EditText descriptionText = (EditText) dialogView.findViewById(2131231041);
                if (descriptionText != null) {
                    editSettingsFields[0] = descriptionText.getText().toString();
                } else {
                    editSettingsFields[0] = ChartUtils.emptyString();
                }
                bundle.putString("dialog_edit_diagram_settings_description", editSettingsFields[0]);
                EditText remarkText = (EditText) MainActivity.dialogView.findViewById(2131231052);
                if (remarkText != null) {
                    editSettingsFields[1] = remarkText.getText().toString();
                } else {
                    editSettingsFields[1] = ChartUtils.emptyString();
                }
                bundle.putString("dialog_edit_diagram_settings_remark", editSettingsFields[1]);
            }
        }
        bundle.putBoolean("dialog_attention_is_showing", attentionShowing);
        bundle.putInt("dialog_attention_title", attentionTitle);
        bundle.putInt("dialog_attention_message", attentionMessage);
        bundle.putInt("dialog_attention_icon_number", attentionIcon);
        // For the PDF settings dialog, the unsaved hint text and checkbox state are captured here,
        // since they have no listeners.
        if (attentionShowing && attentionTitle == -2) {
            View dialogView = MainActivity.dialogView;
            if (dialogView != null) {
                EditText dateText = (EditText) dialogView.findViewById(2131231050);
                if (dateText != null) {
                    datePickerDate = dateText.getText().toString();
                }
                CompoundButton checkBox = MainActivity.dialogView.findViewById(2131230977);
                if (checkBox != null) {
                    datePickerId = ChartUtils.boolToInt(checkBox.isChecked());
                }
            }
        }
        bundle.putBoolean("date_picker_is_showing", datePickerShowing);
        bundle.putString("date_picker_date_str", datePickerDate);
        bundle.putInt("date_picker_id", datePickerId);
        bundle.putBoolean("dialog_error_is_showing", errorShowing);
        bundle.putInt("dialog_error_error_number", errorNumber);
        bundle.putInt("dialog_error_data_set_number", dataSetNumber);
        // dismiss does not run the cancel listener, so the attention fields stay set and onResume
        // rebuilds the dialog.
        Dialog dialog = currentDialog;
        if (dialog != null) {
            dialog.dismiss();
            currentDialog = null;
        }
        super.onSaveInstanceState(bundle);
    }
}
