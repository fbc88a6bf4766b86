/*
 * Static helpers shared by the app's screens. They cover date parsing and formatting, counter
 * lookups in the shared settings list, and chart data preparation: period filtering, monthly and
 * yearly consumption segments, regression and averages. They also serialize diagram settings and
 * the settings backup, run a reversible text transform, and provide small UI and number helpers.
 * initDisplayFormats must run before the date helpers, because most of them dereference the
 * formatter fields it builds without a null check; parseMillis is the one with a fallback.
 * Counters live in settings.getItems(), and a counter whose getCreatedAt value equals another
 * counter's record id is the next link of that counter's chain; several methods follow these links
 * until no further counter matches. Throughout, 12345.09876 is the value compared against to mean
 * "not set", "---" is the text for a missing date, stored date-times use yyyy-MM-dd HH:mm:ss, and
 * displayed dates use the locale pattern chosen at init.
 */
package cool.ms.consumptionmanagerpro;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * All members are static, so the fields below act as process-wide state shared by every screen
 * that calls these helpers; values such as changeCount, the formatters and cachedView keep
 * whatever the last caller left in them.
 */
public class ChartUtils {
    /**
     * Shared application settings; its getItems() list is the counter table that every lookup in
     * this class scans linearly from position 0, returning the first match it meets, so duplicate
     * entries behind the first are never found.
     */
    public static final AppSettings settings = new AppSettings();
    /**
     * Reused text buffer: buildSettingsBackup empties and refills it, and saveSettingsRecord
     * stores its content right after building, so any other build in between would replace the
     * text that gets saved.
     */
    public static final StringBuilder backupBuilder = new StringBuilder();
    /**
     * Must be assigned before setFieldErrorState or setTextViewErrorState runs with has_error
     * true, since both dereference it; they also resize this one shared drawable on every call, so
     * it always carries the bounds of the last field that showed an error.
     */
    public static Drawable errorIcon;
    public static long lastSavedTime = 0;
    /**
     * Set by initDisplayFormats to "de" or "en" from the default locale.
     */
    public static String language;
    /**
     * Persisted in shared preferences by loadChangeCounters and saveChangeCounters;
     * saveSettingsRecord increments it when asked to count a change.
     */
    public static int changeCount = 0;
    public static int tipClosingCount = 0;
    /**
     * Root view searched by updateRecordModeView for the mode banner; callers assign it, and while
     * it is null that update does nothing.
     */
    public static View cachedView;
    /**
     * This and the other formatter and parser fields stay null until initDisplayFormats builds
     * them; most date helpers below use them without a null check, so that call must come first.
     */
    public static DateTimeFormatter dbDateTimeFormatter;
    public static SimpleDateFormat localDateTimeParser;
    public static DateTimeFormatter weekdayFormat;
    public static DateTimeFormatter localDateTimeFormatter;
    public static SimpleDateFormat dbDateTimeParser;
    public static SimpleDateFormat dateFormat;
    public static SimpleDateFormat timeFormat;
    public static DateTimeFormatter dbDateFormatter;
    public static DateTimeFormatter timeFormatter;
    public static DateTimeFormatter localDateFormatter;
    /**
     * These formats are built once at class load with the default locale's symbols, which is why
     * the format methods replace a comma decimal separator with a dot. DecimalFormat rounds
     * half-even by default, so twoDecimalFormat turns 0.125 into 0.12 rather than 0.13.
     */
    private static final DecimalFormat wholeNumberFormat = new DecimalFormat("0");
    private static final DecimalFormat oneDecimalFormat = new DecimalFormat("0.0");
    private static final DecimalFormat twoDecimalFormat = new DecimalFormat("0.00");
    private static final DecimalFormat threeDecimalFormat = new DecimalFormat("0.000");
    private static final DecimalFormat fourDecimalFormat = new DecimalFormat("0.0000");
    private static final DecimalFormat fiveDecimalFormat = new DecimalFormat("0.00000");
    private static final DecimalFormat sixDigitFormat = new DecimalFormat("000000");
    /**
     * The grouping separator comes from the default locale and formatGrouped leaves it as is,
     * unlike the decimal formats above.
     */
    private static final DecimalFormat groupedIntegerFormat = new DecimalFormat("#,##0");
    /**
     * Scratch array shared by lightenColor and darkenColor; Color.colorToHSV overwrites all three
     * entries on each call before they are read.
     */
    private static final float[] hsvBuffer = new float[3];
    /**
     * One of the three day/month/year patterns chosen by initDisplayFormats; getDatePatternLabel
     * reads it and every local parser and formatter is built from it.
     */
    private static String datePattern;

    /**
     * Returns {width, height} in pixels for a chart page: the real screen size in display-size
     * mode, otherwise a fixed size, and in both cases turned afterwards to the orientation the PDF
     * format setting asks for.
     */
    public static int[] getDiagramSize(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int[] diagram_size = new int[2];
        diagram_size[0] = size.x;
        diagram_size[1] = size.y;
        // Unless display-size mode is on, the screen size only decides the orientation: a portrait
        // screen gets 446 x 631 and a landscape or square one 631 x 446.
        if (!settings.isDisplaySizeMode()) {
            if (diagram_size[0] < diagram_size[1]) {
                diagram_size[0] = 446;
                diagram_size[1] = 631;
            } else {
                diagram_size[0] = 631;
                diagram_size[1] = 446;
            }
        }
        // PDF format 1 forces width not above height and format 2 forces width not below height,
        // by swapping the two values; any other format keeps the orientation found so far.
        // Example: display mode off on a 1080 x 2340 screen first gives 446 x 631, and format 2
        // turns it into 631 x 446.
        if ((settings.getPdfFormat() == 1 && diagram_size[0] > diagram_size[1]) ||
                (settings.getPdfFormat() == 2 && diagram_size[0] < diagram_size[1])) {
            int num = diagram_size[0];
            diagram_size[0] = diagram_size[1];
            diagram_size[1] = num;
        }
        return diagram_size;
    }

    /**
     * Sets no formatter field: it only writes the private file consumptiondatamanager_settings.dat
     * with a single Installation_id line, built by passing settings.getLastTime() as text through
     * unscrambleToken. Any IOException is dropped, which can leave the file missing or partly
     * written.
     */
    public static void initDateFormats(Context context) {
        String line_sep = System.getProperty("line.separator");
        try {
            // MODE_PRIVATE without the append mode replaces any earlier content of the file
            // instead of adding to it.
            FileOutputStream fileStream = context.openFileOutput("consumptiondatamanager_settings.dat", Context.MODE_PRIVATE);
            fileStream.write(("Installation_id=" + unscrambleToken(context, longToString(settings.getLastTime())) + line_sep).getBytes());
            fileStream.close();
        } catch (IOException ex) {
            // Ignore exception.
        }
    }

    /**
     * Picks the language code and a date pattern, then builds every parser and formatter field
     * from them. All of them capture Locale.getDefault() at the moment of the call, so after a
     * locale change this must run again for dates and weekday names to follow the new locale.
     */
    public static void initDisplayFormats(Context context) {
        // Reads the system's short date pattern; the cast assumes the platform hands back a
        // SimpleDateFormat, and the localized pattern text is what the contains checks below look
        // at.
        String date_format_pattern = ((SimpleDateFormat) android.text.format.DateFormat.getDateFormat(context)).toLocalizedPattern();
        // Only a locale string containing "de_", that is German with a region suffix, selects
        // German; a bare language code without region falls back to English.
        if (Locale.getDefault().toString().contains("de_")) {
            language = "de";
        } else {
            language = "en";
        }
        datePattern = "";
        // The three checks run in order and a later match overrides an earlier one. Example: a
        // short pattern such as M/d/yy contains M/d/y and yields MM/dd/yyyy, while a dotted
        // day-first pattern containing dd.MM.y yields dd.MM.yyyy.
        if (date_format_pattern.contains("M/d/y")) {
            datePattern = "MM/dd/yyyy";
        }
        if (date_format_pattern.contains("dd/MM/y")) {
            datePattern = "dd/MM/yyyy";
        }
        if (date_format_pattern.contains("dd.MM.y")) {
            datePattern = "dd.MM.yyyy";
        }
        // When the system pattern matched none of the three shapes, three specific locale strings
        // decide instead; everything else falls to dd/MM/yyyy below.
        if (datePattern.isEmpty()) {
            String current_locale = Locale.getDefault().toString();
            if (current_locale.contains("de_DE")) {
                datePattern = "dd.MM.yyyy";
            }
            if (current_locale.contains("en_GB")) {
                datePattern = "dd/MM/yyyy";
            }
            if (current_locale.contains("en_US")) {
                datePattern = "MM/dd/yyyy";
            }
        }
        if (datePattern.isEmpty()) {
            datePattern = "dd/MM/yyyy";
        }
        // The db parser and formatters use the fixed storage form yyyy-MM-dd HH:mm:ss, while the
        // local ones join the chosen date pattern with a 24-hour time; both old-style
        // SimpleDateFormat and java.time formatters are kept because different helpers use
        // different date types.
        dbDateTimeParser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        localDateTimeParser = new SimpleDateFormat(datePattern + " HH:mm:ss", Locale.getDefault());
        dateFormat = new SimpleDateFormat(datePattern, Locale.getDefault());
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        dbDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        dbDateFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.getDefault());
        localDateTimeFormatter = DateTimeFormatter.ofPattern(datePattern + " HH:mm:ss", Locale.getDefault());
        localDateFormatter = DateTimeFormatter.ofPattern(datePattern, Locale.getDefault());
        timeFormatter = DateTimeFormatter.ofPattern("HH:mm", Locale.getDefault());
        // EEEE gives the full weekday name in the default locale.
        weekdayFormat = DateTimeFormatter.ofPattern("EEEE", Locale.getDefault());
    }

    /**
     * Restores default diagram settings for a counter: all weekdays on, the date range from
     * applyDateRange and optionally widened by the backup database, the three series set to that
     * range with only the first enabled, and fixed display defaults. It ends by setting
     * AnalyseDataActivity's static zoom and redraw flags.
     */
    public static void resetDiagramSettings(DiagramSettings diagramSettings, ConsumptionDatabase databaseHandler, ConsumptionDatabase backupDatabaseHandler, String previousCounterNumber, String currentCounterNumber, long counterRecordId, boolean useDefaultPeriod) {
        // Period index 0..2 matches the three series; weekday index 0..6 uses the Sunday-first
        // numbering that filterRecordsForPeriod derives from Calendar.DAY_OF_WEEK minus 1.
        for (int weekday = 0; weekday < 7; weekday++) {
            for (int period = 0; period < 3; period++) {
                diagramSettings.setWeekdayEnabled(period, weekday, true);
            }
        }
        // Sets start and end dates from the main database first; the backup block below can only
        // move the start earlier and the end later, never narrow the range.
        applyDateRange(diagramSettings, databaseHandler, previousCounterNumber, currentCounterNumber, counterRecordId);
        if (backupDatabaseHandler != null) {
            // The backup database is opened and closed here; if it fails to open, the range stays
            // as applyDateRange left it and no close is attempted.
            backupDatabaseHandler.open();
            if (backupDatabaseHandler.isOpen()) {
                // The first date is taken from the chain's root counter, falling back to this
                // counter itself when the root has no records; "---" is the database's answer for
                // no date.
                long root_counter_id = findRootCounterId(counterRecordId);
                String first_line_day = backupDatabaseHandler.getMinDateTimeFormatted(longToString(root_counter_id), -1);
                if (first_line_day.equals("---")) {
                    first_line_day = backupDatabaseHandler.getMinDateTimeFormatted(longToString(counterRecordId), -1);
                }
                if (!first_line_day.equals("---")) {
                    boolean bad_db_date = false;
                    Date first_date = null;
                    try {
                        // The database returns dates in the local pattern, so they are parsed with
                        // localDateTimeParser at midnight; a parse failure on either side leaves
                        // the current range untouched.
                        first_date = localDateTimeParser.parse(first_line_day + " 00:00:00");
                    } catch (ParseException ex) {
                        bad_db_date = true;
                    }
                    Date diag_first_date = null;
                    try {
                        diag_first_date = localDateTimeParser.parse(diagramSettings.getStartDate() + " 00:00:00");
                    } catch (ParseException ex) {
                        bad_db_date = true;
                    }
                    // The backup start replaces the diagram start only when it is strictly
                    // earlier.
                    if (!bad_db_date && first_date != null && diag_first_date != null && first_date.getTime() < diag_first_date.getTime()) {
                        diagramSettings.setStartDate(first_line_day);
                    }
                    // The variable is reused for the latest pending date of this counter, not of
                    // the root; it replaces the end date only when strictly later, and a "---"
                    // answer fails to parse and changes nothing.
                    first_line_day = backupDatabaseHandler.getLatestPendingDateTime(longToString(counterRecordId));
                    bad_db_date = false;
                    Date last_date = null;
                    try {
                        last_date = localDateTimeParser.parse(first_line_day + " 00:00:00");
                    } catch (ParseException ex) {
                        bad_db_date = true;
                    }
                    Date diag_last_date = null;
                    try {
                        diag_last_date = localDateTimeParser.parse(diagramSettings.getEndDate() + " 00:00:00");
                    } catch (ParseException ex) {
                        bad_db_date = true;
                    }
                    if (!bad_db_date && last_date != null && diag_last_date != null && last_date.getTime() > diag_last_date.getTime()) {
                        diagramSettings.setEndDate(first_line_day);
                    }
                }
                backupDatabaseHandler.close();
            }
        }
        // Series 0..2 all get the full range and only series 0 is enabled; series 3 is given empty
        // dates.
        for (int index = 0; index < 3; index++) {
            diagramSettings.setSeriesStartDate(index, diagramSettings.getStartDate());
            diagramSettings.setSeriesEndDate(index, diagramSettings.getEndDate());
            diagramSettings.setSeriesEnabled(index, index == 0);
        }
        diagramSettings.setSeriesStartDate(3, emptyString());
        diagramSettings.setSeriesEndDate(3, emptyString());
        // The chart type is reset only when useDefaultPeriod is true; every other setting below is
        // reset regardless.
        if (useDefaultPeriod) {
            diagramSettings.setChartType(0);
        }
        diagramSettings.setCombinedView(true);
        diagramSettings.setShowLegend(true);
        diagramSettings.setShowAxes(true);
        // Trend lines are turned off only for diagram type 4.
        diagramSettings.setTrendEnabled(AnalyseDataActivity.diagramType != 4);
        diagramSettings.setShowValues(false);
        diagramSettings.setShowGrid(true);
        diagramSettings.setDiagramVariant(0);
        diagramSettings.setBarWidth(10);
        diagramSettings.setLineWidth(10);
        diagramSettings.setImageOption(0);
        diagramSettings.setImageName(emptyString());
        diagramSettings.setSecondImageOption(0);
        diagramSettings.setSecondImageName(emptyString());
        diagramSettings.setWeekdayFilterEnabled(false);
        // 12345.09876 is the value the file compares against to mean "not set", so all three axis
        // limits become unset here and are not applied.
        diagramSettings.setAxisLimit(0, 12345.09876);
        diagramSettings.setAxisLimit(1, 12345.09876);
        diagramSettings.setAxisLimit(2, 12345.09876);
        AnalyseDataActivity.zoomPending = false;
        AnalyseDataActivity.redrawPending = true;
    }

    /**
     * Splits a stored yyyy-MM-dd HH:mm:ss string into {local date, HH:mm}, dropping the seconds.
     * Strings of ten characters or fewer, such as a bare stored date, and unparseable ones give
     * two empty strings, never null, so callers can concatenate the parts without checks.
     */
    public static String[] splitDateTime(String epoch_string) {
        Date result_date;
        String[] result_array = {emptyString(), emptyString()};

        if (epoch_string.length() > 10) {
            result_date = null;

            try {
                result_date = dbDateTimeParser.parse(epoch_string);
            } catch (ParseException ex) {
                // No action.
            }

            if (result_date != null) {
                result_array[0] = dateFormat.format(result_date.getTime());
                result_array[1] = timeFormat.format(result_date.getTime());
            }
        }

        return result_array;
    }

    /**
     * Returns -1 when no type was ever saved. The preference file is named after the package plus
     * ".shared", shared with the three methods that follow.
     */
    public static int loadConsumableType(Context context) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".shared", Context.MODE_PRIVATE);
        return sp.getInt("consumable_type", -1);
    }

    /**
     * The current static values serve as defaults, so a key that was never saved leaves its
     * counter unchanged.
     */
    public static void loadChangeCounters(Context context) {
        SharedPreferences sp = context.getSharedPreferences(context.getPackageName() + ".shared", Context.MODE_PRIVATE);
        changeCount = sp.getInt("number_of_changes", changeCount);
        tipClosingCount = sp.getInt("number_of_24hrs_tip_closings", tipClosingCount);
    }

    public static void saveConsumableType(Context context, int consumableType) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + ".shared", Context.MODE_PRIVATE).edit();
        editor.putInt("consumable_type", consumableType);
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after sees the new value.
        editor.apply();
    }

    public static void saveChangeCounters(Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName() + ".shared", Context.MODE_PRIVATE).edit();
        editor.putInt("number_of_changes", changeCount);
        editor.putInt("number_of_24hrs_tip_closings", tipClosingCount);
        editor.apply();
    }

    /**
     * Returns {earliest first-entry millis, latest last-entry millis} over the counters that
     * receive a nonzero stored value from homeCounterNumber; 0 in a slot means no date was found.
     * It first resets every counter's average, so it rewrites the shared counter table as a side
     * effect.
     */
    public static long[] getEarliestAndLatestDates(String homeCounterNumber, ConsumptionDatabase databaseHandler) {
        long[] result_array = {0, 0};
        List<ConsumptionStats> counter_statistics_list = settings.getItems();

        if (!counter_statistics_list.isEmpty()) {
            resetCounterValues();
            // homeCounterNumber is parsed as "(id)[value];" groups by applyStoredValues; only
            // counters named there end up with a nonzero average, and only those are scanned
            // below.
            applyStoredValues(homeCounterNumber);
            for (int counter = 0; counter < counter_statistics_list.size(); counter++) {
                ConsumptionStats consumptionStats = counter_statistics_list.get(counter);
                if (consumptionStats != null && consumptionStats.getAverage() != 0) {
                    // parseMillis returns -1 for "---" or any unparseable text, which the > 0
                    // checks skip.
                    long first_entry_date = parseMillis(databaseHandler.getMinDateTimeRaw(consumptionStats.getCounterNumber()));
                    if (first_entry_date > 0) {
                        // 0 marks a slot not filled yet, so the first valid date is taken as is
                        // and after that only earlier ones replace it.
                        if (result_array[0] == 0) {
                            result_array[0] = first_entry_date;
                        } else if (first_entry_date < result_array[0]) {
                            result_array[0] = first_entry_date;
                        }
                    }
                    long last_entry_date = parseMillis(databaseHandler.getMaxDateTimeRaw(consumptionStats.getCounterNumber()));
                    if (last_entry_date > 0) {
                        if (result_array[1] == 0) {
                            result_array[1] = last_entry_date;
                        } else if (last_entry_date > result_array[1]) {
                            result_array[1] = last_entry_date;
                        }
                    }
                }
            }
        }

        return result_array;
    }

    /**
     * Maps section index 0..11 to a short label resource; any other index gives "---".
     * getCategoryTitle below uses the same indexes for the longer titles.
     */
    public static String getShortCategoryName(Context context, int section_index) {
        String short_category_name = "---";
        switch (section_index) {
            case 0:
                short_category_name = context.getString(2131690650);
                break;
            case 1:
                short_category_name = context.getString(2131690574);
                break;
            case 2:
                short_category_name = context.getString(2131690682);
                break;
            case 3:
                short_category_name = context.getString(2131689763);
                break;
            case 4:
                short_category_name = context.getString(2131690685);
                break;
            case 5:
                short_category_name = context.getString(2131690654);
                break;
            case 6:
                short_category_name = context.getString(2131690652);
                break;
            case 7:
                short_category_name = context.getString(2131689766);
                break;
            case 8:
                short_category_name = context.getString(2131690840);
                break;
            case 9:
                short_category_name = context.getString(2131690736);
                break;
            case 10:
                short_category_name = context.getString(2131690734);
                break;
            case 11:
                short_category_name = context.getString(2131689819);
                break;
        }
        return short_category_name;
    }

    public static String getCategoryTitle(Context context, int section_index) {
        String category_title = "---";
        switch (section_index) {
            case 0:
                category_title = context.getString(2131690649);
                break;
            case 1:
                category_title = context.getString(2131690573);
                break;
            case 2:
                category_title = context.getString(2131690681);
                break;
            case 3:
                category_title = context.getString(2131689762);
                break;
            case 4:
                category_title = context.getString(2131690684);
                break;
            case 5:
                category_title = context.getString(2131690653);
                break;
            case 6:
                category_title = context.getString(2131690651);
                break;
            case 7:
                category_title = context.getString(2131689765);
                break;
            case 8:
                category_title = context.getString(2131690839);
                break;
            case 9:
                category_title = context.getString(2131690735);
                break;
            case 10:
                category_title = context.getString(2131690733);
                break;
            case 11:
                category_title = context.getString(2131689818);
                break;
        }
        return category_title;
    }

    /**
     * Intervals 1..7 have labels; 0, negatives and higher values give "---".
     */
    public static String getIntervalName(Context context, int interval) {
        String interval_name = "---";
        switch (interval) {
            case 1:
                interval_name = context.getString(2131690886);
                break;
            case 2:
                interval_name = context.getString(2131690687);
                break;
            case 3:
                interval_name = context.getString(2131690900);
                break;
            case 4:
                interval_name = context.getString(2131690910);
                break;
            case 5:
                interval_name = context.getString(2131690887);
                break;
            case 6:
                interval_name = context.getString(2131690575);
                break;
            case 7:
                interval_name = context.getString(2131690834);
                break;
        }
        return interval_name;
    }

    /**
     * Switches an input between its error and normal look. With has_error the design-specific
     * error background and the shared errorIcon are shown and the helper row is hidden; without it
     * the error is cleared and the helper row shown again. A null input does nothing at all.
     */
    public static void setFieldErrorState(EditText input_element, String errorMessage, boolean has_error, LinearLayout helper_layout, boolean case_sensitive) {
        if (input_element != null) {
            if (has_error) {
                switch (settings.getLayoutDesign()) {
                    case 1:
                        input_element.setBackgroundResource(2131165704);
                        break;
                    case 2:
                        input_element.setBackgroundResource(2131165705);
                        break;
                    default:
                        input_element.setBackgroundResource(2131165703);
                }
                // The icon is a square as tall as the text area: view height minus top and bottom
                // padding, for example 120 - 20 - 20 = 80 pixels. Before the view has been laid
                // out its height is 0, which gives a zero-size icon.
                int icon_dimensions = input_element.getHeight() - input_element.getPaddingTop() - input_element.getPaddingBottom();
                errorIcon.setBounds(0, 0, icon_dimensions, icon_dimensions);
                input_element.setError(errorMessage, errorIcon);
                if (helper_layout != null) {
                    // INVISIBLE keeps the helper row's space, so the layout does not shift when
                    // the error toggles on and off.
                    helper_layout.setVisibility(View.INVISIBLE);
                }
            } else {
                // Enabled fields get the design's normal background; disabled ones get a separate
                // background only when case_sensitive is true, and otherwise keep whatever
                // background they had.
                if (input_element.isEnabled()) {
                    switch (settings.getLayoutDesign()) {
                        case 1:
                            input_element.setBackgroundResource(2131165719);
                            break;
                        case 2:
                            input_element.setBackgroundResource(2131165720);
                            break;
                        default:
                            input_element.setBackgroundResource(2131165686);
                    }
                } else if (case_sensitive) {
                    input_element.setBackgroundResource(2131165702);
                }
                input_element.setError(null);
                if (helper_layout != null) {
                    helper_layout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Same scheme as setFieldErrorState for a TextView, except that the normal background is set
     * whether or not the view is enabled and there is no case_sensitive branch.
     */
    public static void setTextViewErrorState(TextView text_element, String errorMessage, boolean has_error, LinearLayout helper_layout) {
        if (text_element != null) {
            if (has_error) {
                switch (settings.getLayoutDesign()) {
                    case 1:
                        text_element.setBackgroundResource(2131165673);
                        break;
                    case 2:
                        text_element.setBackgroundResource(2131165674);
                        break;
                    default:
                        text_element.setBackgroundResource(2131165672);
                }
                int icon_dimensions = text_element.getHeight() - text_element.getPaddingTop() - text_element.getPaddingBottom();
                errorIcon.setBounds(0, 0, icon_dimensions, icon_dimensions);
                text_element.setError(errorMessage, errorIcon);
                if (helper_layout != null) {
                    helper_layout.setVisibility(View.INVISIBLE);
                }
            } else {
                switch (settings.getLayoutDesign()) {
                    case 1:
                        text_element.setBackgroundResource(2131165675);
                        break;
                    case 2:
                        text_element.setBackgroundResource(2131165676);
                        break;
                    default:
                        text_element.setBackgroundResource(2131165670);
                }
                text_element.setError(null);
                if (helper_layout != null) {
                    helper_layout.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Types 1..5 each have their own image; 0, negative and higher values share the default image.
     * A null view is ignored.
     */
    public static void setIconForCounterType(ImageView imageView, int counterType) {
        if (imageView != null) {
            switch (counterType) {
                case 1:
                    imageView.setImageResource(2131165421);
                    break;
                case 2:
                    imageView.setImageResource(2131165425);
                    break;
                case 3:
                    imageView.setImageResource(2131165424);
                    break;
                case 4:
                    imageView.setImageResource(2131165426);
                    break;
                case 5:
                    imageView.setImageResource(2131165420);
                    break;
                default:
                    imageView.setImageResource(2131165422);
                    break;
            }
        }
    }

    /**
     * Restores diagram settings from a note entry in the layout createBackupRecord writes: the
     * unit holds six semicolon-terminated series dates and the encoded value holds flags, weekday
     * choices, sizes and image options. The dates are applied as soon as the unit has exactly six
     * separators, but true is returned only when the encoded value also has 28, 35 or 39
     * separators and was applied.
     */
    public static boolean parseDiagramSettingsString(DataPoint note_entry, DiagramSettings diagramSettings) {
        int value_index;
        boolean diagram_settings_set = false;
        if (note_entry != null) {
            // Only entries with flag -2 carry diagram settings; any other entry leaves
            // diagramSettings unchanged and returns false.
            if (note_entry.getFlag() == -2) {
                String info_string = note_entry.getUnit();
                // Separators are counted by removing them and comparing lengths: six ';' make the
                // string six characters longer. Each of the six fields is then cut at the next ';'
                // and turned from stored date-time into a local date; an unparseable field becomes
                // an empty string.
                if (!info_string.isEmpty() && info_string.length() - info_string.replace(";", "").length() == 6) {
                    value_index = info_string.indexOf(";");
                    diagramSettings.setSeriesStartDate(0, toLocalDate(info_string.substring(0, value_index)));
                    info_string = info_string.substring(value_index + 1);
                    value_index = info_string.indexOf(";");
                    diagramSettings.setSeriesEndDate(0, toLocalDate(info_string.substring(0, value_index)));
                    info_string = info_string.substring(value_index + 1);
                    value_index = info_string.indexOf(";");
                    diagramSettings.setSeriesStartDate(1, toLocalDate(info_string.substring(0, value_index)));
                    info_string = info_string.substring(value_index + 1);
                    value_index = info_string.indexOf(";");
                    diagramSettings.setSeriesEndDate(1, toLocalDate(info_string.substring(0, value_index)));
                    info_string = info_string.substring(value_index + 1);
                    value_index = info_string.indexOf(";");
                    diagramSettings.setSeriesStartDate(2, toLocalDate(info_string.substring(0, value_index)));
                    info_string = info_string.substring(value_index + 1);
                    value_index = info_string.indexOf(";");
                    diagramSettings.setSeriesEndDate(2, toLocalDate(info_string.substring(0, value_index)));
                    String settings_string = note_entry.getEncodedValue();
                    if (!settings_string.isEmpty()) {
                        int setting_index;
                        // The separator count selects the layout: 28 holds seven flags plus 21
                        // weekday flags, 35 adds line width, point size, bar width, font size and
                        // three view flags, and 39 adds two image option and name pairs. Any other
                        // count, for example from an image name containing ';', leaves the encoded
                        // part unused and returns false.
                        int setting_count = settings_string.length() - settings_string.replace(";", "").length();
                        if (setting_count == 28 | setting_count == 35 | setting_count == 39) {
                            diagram_settings_set = true;
                            // Flags are read by position: each flag is taken to be one character
                            // followed by ';', so flag n sits at offset 2n, and only a "1" there
                            // counts as true.
                            diagramSettings.setSeriesEnabled(0, settings_string.startsWith("1", 0));
                            diagramSettings.setSeriesEnabled(1, settings_string.startsWith("1", 2));
                            diagramSettings.setSeriesEnabled(2, settings_string.startsWith("1", 4));
                            diagramSettings.setTrendEnabled(settings_string.startsWith("1", 6));
                            diagramSettings.setShowValues(settings_string.startsWith("1", 8));
                            diagramSettings.setShowGrid(settings_string.startsWith("1", 10));
                            diagramSettings.setWeekdayFilterEnabled(settings_string.startsWith("1", 12));
                            setting_index = 12;
                            // Weekday flags follow at offsets 14, 16 and so on up to 54: period 0
                            // days 0..6, then periods 1 and 2. setting_index ends on 54, the last
                            // weekday flag.
                            for (int period_index = 0; period_index < 3; period_index++) {
                                for (int day_index = 0; day_index < 7; day_index++) {
                                    setting_index += 2;
                                    diagramSettings.setWeekdayEnabled(period_index, day_index, settings_string.startsWith("1", setting_index));
                                }
                            }
                            // Reset image options.
                            diagramSettings.setImageOption(0);
                            diagramSettings.setImageName(emptyString());
                            diagramSettings.setSecondImageOption(0);
                            diagramSettings.setSecondImageName(emptyString());
                            // Moves to offset 56, the first number field. Each number runs up to
                            // the next ';', searched from one past its start, so a number needs at
                            // least one character; non-integer text becomes 0. Example: "10;"
                            // starting at 56 gives line width 10, and the next field starts at 59.
                            if (setting_count == 39 | setting_count == 35) {
                                setting_index += 2;
                                value_index = settings_string.indexOf(";", setting_index + 1);
                                if (value_index > setting_index) {
                                    diagramSettings.setLineWidth(parseIntOrZero(settings_string.substring(setting_index, value_index)));
                                    setting_index = value_index + 1;
                                    value_index = settings_string.indexOf(";", setting_index + 1);
                                    if (value_index > setting_index) {
                                        diagramSettings.setPointSize(parseIntOrZero(settings_string.substring(setting_index, value_index)));
                                        setting_index = value_index + 1;
                                        value_index = settings_string.indexOf(";", setting_index + 1);
                                        if (value_index > setting_index) {
                                            diagramSettings.setBarWidth(parseIntOrZero(settings_string.substring(setting_index, value_index)));
                                            setting_index = value_index + 1;
                                            value_index = settings_string.indexOf(";", setting_index + 1);
                                            if (value_index > setting_index) {
                                                diagramSettings.setFontSize(parseIntOrZero(settings_string.substring(setting_index, value_index)));
                                            }
                                            // The three view flags follow the font size's ';':
                                            // combined view right after it, legend two further and
                                            // axes two further again; value_index is left on the
                                            // axes flag for the image fields.
                                            diagramSettings.setCombinedView(settings_string.startsWith("1", value_index + 1));
                                            diagramSettings.setShowLegend(settings_string.startsWith("1", value_index + 3));
                                            value_index += 5;
                                            diagramSettings.setShowAxes(settings_string.startsWith("1", value_index));
                                        }
                                    }
                                }
                                // The image fields start two past the axes flag. Option fields
                                // need at least one character before their ';', while name fields
                                // are searched from their own start with >=, so an empty image
                                // name is accepted.
                                if (setting_count == 39) {
                                    setting_index = value_index + 2;
                                    value_index = settings_string.indexOf(";", value_index + 3);
                                    if (value_index > setting_index) {
                                        diagramSettings.setImageOption(parseIntOrZero(settings_string.substring(setting_index, value_index)));
                                        setting_index = value_index + 1;
                                        value_index = settings_string.indexOf(";", setting_index);
                                        if (value_index >= setting_index) {
                                            diagramSettings.setImageName(settings_string.substring(setting_index, value_index));
                                            setting_index = value_index + 1;
                                            value_index = settings_string.indexOf(";", setting_index + 1);
                                            if (value_index > setting_index) {
                                                diagramSettings.setSecondImageOption(parseIntOrZero(settings_string.substring(setting_index, value_index)));
                                                setting_index = value_index + 1;
                                                value_index = settings_string.indexOf(";", setting_index);
                                                if (value_index >= setting_index) {
                                                    diagramSettings.setSecondImageName(settings_string.substring(setting_index, value_index));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Chart type and variant come from the entry's value and
                            // 24h-consumption fields, where createBackupRecord stores them; they
                            // are applied only when the encoded part was accepted.
                            diagramSettings.setChartType((int) note_entry.getValue());
                            diagramSettings.setDiagramVariant((int) note_entry.getConsumption24h());
                        }
                    }
                }
            }
        }

        return diagram_settings_set;
    }

    /**
     * Turns a reading list into one result per calendar month with an imputed monthly consumption.
     * Readings are grouped by month, a start and end point is chosen for each month among the
     * readings around its borders, and the linear rate between those points is scaled to the whole
     * month. The input is read from its last element to its first, which the slot logic treats as
     * oldest to newest; results come out newest month first, and the input list is emptied.
     */
    public static List<DataPoint> buildMonthlySegments(Context context, List<DataPoint> entry_list) {
        List<SessionStats> recording_session_list = new ArrayList<>();
        List<DataPoint> result_list = new ArrayList<>();
        if (entry_list != null && !entry_list.isEmpty()) {
            int[] month_list_positions = {-1, -1};
            int[] year_list_positions = {-1, -1};
            String unit_symbol = emptyString();
            LocalDateTime previous_date_time = null;
            double previous_value = 12345.09876;
            SessionStats session_stats = null;

            // Session time slots: 0 = last record before the month, 1 = first record in the month,
            // 2 = last record in the month, 3 = first record after the month, 4/5 = month borders,
            // 6/7 = chosen endpoints.
            for (int list_position = entry_list.size() - 1; list_position > -1 && !entry_list.isEmpty(); list_position--) {
                DataPoint result_entry = entry_list.get(list_position);
                if (result_entry != null && result_entry.getDateTime().length() > 10) {
                    LocalDateTime result_date_time = LocalDateTime.parse(result_entry.getDateTime(), dbDateTimeFormatter);
                    month_list_positions[0] = result_date_time.getMonthValue();
                    year_list_positions[0] = result_date_time.getYear();
                    if (month_list_positions[0] != month_list_positions[1] |
                            year_list_positions[0] != year_list_positions[1]) {
                        month_list_positions[1] = month_list_positions[0];
                        year_list_positions[1] = year_list_positions[0];
                        if (session_stats != null) {
                            // The reading that opens a month is also the first reading after the
                            // previous month, so it fills that month's slot 3.
                            session_stats.setTimestamp(3, result_date_time.toEpochSecond(ZoneOffset.UTC));
                            session_stats.setValue(3, result_entry.getValueTwo());
                        }
                        // Begin next month.
                        session_stats = new SessionStats();
                        // The most recent reading seen so far is the last one before this month;
                        // the unset check leaves slot 0 empty for the very first month.
                        if (previous_date_time != null && previous_value != 12345.09876) {
                            session_stats.setTimestamp(0, previous_date_time.toEpochSecond(ZoneOffset.UTC));
                            session_stats.setValue(0, previous_value);
                        }
                        // Month borders are UTC epoch seconds: day 1 at 00:00, and the last day at
                        // 23:59, found as day 1 at 23:59 plus one month minus one day, which lands
                        // on day 30 for a 30-day month.
                        session_stats.setTimestamp(4, LocalDateTime.of(year_list_positions[1], month_list_positions[1], 1,
                                0, 0, 0).toEpochSecond(ZoneOffset.UTC));
                        session_stats.setTimestamp(5, LocalDateTime.of(year_list_positions[1], month_list_positions[1], 1,
                                23, 59, 0).plusMonths(1L).minusDays(1L).toEpochSecond(ZoneOffset.UTC));
                        previous_date_time = LocalDateTime.parse(result_entry.getDateTime(), dbDateTimeFormatter);
                        session_stats.setTimestamp(1, previous_date_time.toEpochSecond(ZoneOffset.UTC));
                        session_stats.setValue(1, result_entry.getValueTwo());
                        session_stats.setTimestamp(2, previous_date_time.toEpochSecond(ZoneOffset.UTC));
                        session_stats.setValue(2, result_entry.getValueTwo());
                        // The updated mark is taken from the month's first reading only; it later
                        // decides which reading ends the month.
                        session_stats.setUpdated(result_entry.getFlag() == 1);
                        recording_session_list.add(session_stats);
                        previous_value = result_entry.getValueTwo();
                    } else {
                        // Later readings in the same month only move slot 2, the last reading in
                        // the month, and become the next month's slot 0 candidate.
                        if (session_stats != null) {
                            previous_date_time = LocalDateTime.parse(result_entry.getDateTime(), dbDateTimeFormatter);
                            session_stats.setTimestamp(2, previous_date_time.toEpochSecond(ZoneOffset.UTC));
                            session_stats.setValue(2, result_entry.getValueTwo());
                        } else {
                            previous_date_time = result_date_time;
                        }
                        previous_value = result_entry.getValueTwo();
                    }
                }
                // The unit symbol is read from index 0 while the list still holds it, because the
                // list is cleared right after the loop.
                if (list_position == 0) {
                    unit_symbol = entry_list.get(0).getUnit();
                }
            }

            // Empties the caller's list; from here on only the sessions are used.
            clearList(entry_list);

            // extended_measurement_range[0] and [1] become the chosen start and end times and [2]
            // is scratch; quantity_range holds the readings at those two times, with the unset
            // marker where none was found.
            long[] extended_measurement_range = new long[3];
            double[] quantity_range = new double[2];
            for (int segment_position = 0; segment_position < recording_session_list.size(); segment_position++) {
                SessionStats current_session = recording_session_list.get(segment_position);
                if (current_session != null) {
                    extended_measurement_range[0] = -1L;
                    extended_measurement_range[1] = -1L;
                    quantity_range[0] = 12345.09876;
                    quantity_range[1] = 12345.09876;

                    // Determine the start point.
                    if (current_session.getValue(0) != 12345.09876 && current_session.getValue(1) != 12345.09876) {
                        extended_measurement_range[1] = current_session.getTimestamp(4) - current_session.getTimestamp(0);
                        extended_measurement_range[2] = current_session.getTimestamp(1) - current_session.getTimestamp(4);
                        if (extended_measurement_range[1] <= extended_measurement_range[2]) {
                            extended_measurement_range[0] = current_session.getTimestamp(0);
                            quantity_range[0] = current_session.getValue(0);
                        } else {
                            if (current_session.getTimestamp(1) == current_session.getTimestamp(2)) {
                                extended_measurement_range[0] = current_session.getTimestamp(0);
                                quantity_range[0] = current_session.getValue(0);
                            } else {
                                extended_measurement_range[0] = current_session.getTimestamp(1);
                                quantity_range[0] = current_session.getValue(1);
                            }
                            extended_measurement_range[0] = current_session.getTimestamp(1);
                            quantity_range[0] = current_session.getValue(1);
                        }
                    } else if (current_session.getValue(0) != 12345.09876) {
                        extended_measurement_range[0] = current_session.getTimestamp(0);
                        quantity_range[0] = current_session.getValue(0);
                    } else if (current_session.getValue(1) != 12345.09876) {
                        extended_measurement_range[0] = current_session.getTimestamp(1);
                        quantity_range[0] = current_session.getValue(1);
                    }
                    current_session.setRangeMonthIndex(0, epochToMonthIndex(extended_measurement_range[0]));
                    current_session.setTimestamp(6, extended_measurement_range[0]);

                    // Determine the end point.
                    if (current_session.getValue(2) != 12345.09876 && current_session.getValue(3) != 12345.09876) {
                        extended_measurement_range[1] = current_session.getTimestamp(5) - current_session.getTimestamp(2);
                        extended_measurement_range[2] = current_session.getTimestamp(3) - current_session.getTimestamp(5);
                        if (extended_measurement_range[1] < extended_measurement_range[2] &&
                                current_session.getTimestamp(2) != extended_measurement_range[0]) {
                            extended_measurement_range[1] = current_session.getTimestamp(2);
                            quantity_range[1] = current_session.getValue(2);
                        } else {
                            // Otherwise a month marked updated ends at its own last reading, and
                            // any other month at the first reading after it.
                            if (current_session.isUpdated()) {
                                extended_measurement_range[1] = current_session.getTimestamp(2);
                                quantity_range[1] = current_session.getValue(2);
                            } else {
                                extended_measurement_range[1] = current_session.getTimestamp(3);
                                quantity_range[1] = current_session.getValue(3);
                            }
                            // A month with a single reading does not stretch to a next reading
                            // lying more than one month index past the start month; it ends at its
                            // own reading instead.
                            if (current_session.getTimestamp(1) == current_session.getTimestamp(2) &&
                                    epochToMonthIndex(current_session.getTimestamp(3)) > current_session.getRangeMonthIndex(0) + 1L) {
                                extended_measurement_range[1] = current_session.getTimestamp(2);
                                quantity_range[1] = current_session.getValue(2);
                            }
                        }
                    } else if (current_session.getValue(2) != 12345.09876) {
                        extended_measurement_range[1] = current_session.getTimestamp(2);
                        quantity_range[1] = current_session.getValue(2);
                    } else if (current_session.getValue(3) != 12345.09876) {
                        extended_measurement_range[1] = current_session.getTimestamp(3);
                        quantity_range[1] = current_session.getValue(3);
                    }
                    current_session.setRangeMonthIndex(1, epochToMonthIndex(extended_measurement_range[1]));
                    current_session.setTimestamp(7, extended_measurement_range[1]);

                    // Impute monthly consumption rates.
                    if (quantity_range[0] != 12345.09876 && quantity_range[1] != 12345.09876 &&
                            extended_measurement_range[0] != extended_measurement_range[1] &&
                            current_session.getRangeMonthIndex(0) != -1L && current_session.getRangeMonthIndex(1) != -1L &&
                            (current_session.getRangeMonthIndex(1) - current_session.getRangeMonthIndex(0) <= 1L ||
                                    current_session.getTimestamp(1) != current_session.getTimestamp(2))) {
                        // The rate is quantity per second. Only the last session, the newest
                        // month, gets slot 0 as the consumption from the month start to its end
                        // point plus 60 seconds; every other session gets the unset marker there.
                        double time_difference = extended_measurement_range[1] - extended_measurement_range[0];
                        double quantity_difference = quantity_range[1] - quantity_range[0];
                        if (segment_position == recording_session_list.size() - 1) {
                            current_session.setValue(0, (extended_measurement_range[1] + 60L - current_session.getTimestamp(4)) *
                                    (quantity_difference / time_difference));
                        } else {
                            current_session.setValue(0, 12345.09876);
                        }
                        // The month length adds back the 60 seconds missing from the 23:59 border:
                        // a 30-day month gives 2591940 + 60 = 2592000 seconds. Example: 3 units
                        // over 3 days is 1/86400 per second, so slot 4, the monthly amount,
                        // becomes 30.
                        double range_duration = current_session.getTimestamp(5) + 60L - current_session.getTimestamp(4);
                        current_session.setValue(4, quantity_difference / time_difference * range_duration);
                        // Slot 5 is the share of the month covered by the measured span: span over
                        // month length when both points lie inside, 1.0 when the span covers the
                        // whole month, otherwise the part from the month start to the end point or
                        // from the start point to the month end, each over the month length.
                        if (extended_measurement_range[0] >= current_session.getTimestamp(4) &&
                                extended_measurement_range[1] <= current_session.getTimestamp(5)) {
                            current_session.setValue(5, time_difference / range_duration);
                        } else if (extended_measurement_range[0] < current_session.getTimestamp(4) &&
                                extended_measurement_range[1] > current_session.getTimestamp(5)) {
                            current_session.setValue(5, 1.0);
                        } else if (extended_measurement_range[0] < current_session.getTimestamp(4)) {
                            current_session.setValue(5, (extended_measurement_range[1] - current_session.getTimestamp(4)) / range_duration);
                        } else {
                            current_session.setValue(5, (current_session.getTimestamp(5) - extended_measurement_range[0]) / range_duration);
                        }
                        // The reference text, start and end as local date and time joined by
                        // resource strings, also marks the session as usable: sessions left with
                        // an empty reference are skipped when the result is built.
                        String[] start_parts = splitDateTime(formatEpochSecond(extended_measurement_range[0]));
                        current_session.setReference(context.getString(2131689715) + " " + start_parts[0] + "  " + start_parts[1] + " "
                                + context.getString(2131690579) + " " + context.getString(2131689758) + " ");
                        String[] end_parts = splitDateTime(formatEpochSecond(extended_measurement_range[1]));
                        current_session.setReference(current_session.getReference() + end_parts[0] + "  " + end_parts[1] + " "
                                + context.getString(2131690579));
                    }
                }
            }

            // Create the result list.
            SessionStats next_session = null;
            // Walks sessions from newest to oldest. next_session is the newer neighbour; a session
            // whose start and end month indexes equal that neighbour's repeats it and is left out,
            // and so is one whose chosen span is shorter than 86400 seconds, one day.
            for (int segment_position = recording_session_list.size() - 1; segment_position > -1; segment_position--) {
                SessionStats current_session = recording_session_list.get(segment_position);
                if (segment_position < recording_session_list.size() - 1) {
                    next_session = recording_session_list.get(segment_position + 1);
                }
                if (current_session != null && !current_session.getReference().isEmpty()) {
                    boolean add_entry = !(next_session != null &&
                            current_session.getRangeMonthIndex(0) == next_session.getRangeMonthIndex(0) &&
                            current_session.getRangeMonthIndex(1) == next_session.getRangeMonthIndex(1));
                    if (add_entry) {
                        add_entry = current_session.getTimestamp(7) - current_session.getTimestamp(6) >= 86400L;
                    }
                    if (add_entry) {
                        // Each result carries the time of the month's last reading, slot 0
                        // (extrapolation or unset), slot 5 (coverage) and slot 4 (monthly amount)
                        // in its numeric arguments, and the reference as its note.
                        DataPoint result_entry = new DataPoint(formatEpochSecond(current_session.getTimestamp(2)), "",
                                current_session.getValue(0), "", current_session.getValue(5), "", "", 0,
                                current_session.getValue(4), "", -1L);
                        result_entry.setNote(current_session.getReference());
                        result_list.add(result_entry);
                    }
                }
                // Only the first result entry, the newest month, receives the unit symbol.
                if (segment_position == 0 && !result_list.isEmpty()) {
                    result_list.get(0).setUnit(unit_symbol);
                }
            }

            clearList(recording_session_list);
        }

        return result_list;
    }

    /**
     * Yearly counterpart of buildMonthlySegments with the same slots and choices: the borders are
     * the first day of the year at 00:00 and its last day at 23:59, and the month-index limits
     * become 12 instead of 1. It also empties the input list and returns newest year first.
     */
    public static List<DataPoint> buildYearlySegments(Context context, List<DataPoint> entry_list) {
        List<SessionStats> recording_session_list = new ArrayList<>();
        List<DataPoint> result_list = new ArrayList<>();
        if (entry_list != null && !entry_list.isEmpty()) {
            int[] list_positions = {-1, -1};
            String unit_symbol = emptyString();
            double previous_value = 12345.09876;
            SessionStats session_stats = null;
            LocalDateTime previous_date_time = null;

            // Session time slots as in buildMonthlySegments, with one session per year.
            for (int list_position = entry_list.size() - 1; list_position > -1; list_position--) {
                DataPoint result_entry = entry_list.get(list_position);
                if (result_entry != null && result_entry.getDateTime().length() > 10) {
                    LocalDateTime result_date_time = LocalDateTime.parse(result_entry.getDateTime(), dbDateTimeFormatter);
                    list_positions[0] = result_date_time.getYear();
                    // Only the year is compared here, so each calendar year opens exactly one
                    // session.
                    if (list_positions[0] != list_positions[1]) {
                        list_positions[1] = list_positions[0];
                        if (session_stats != null) {
                            session_stats.setTimestamp(3, result_date_time.toEpochSecond(ZoneOffset.UTC));
                            session_stats.setValue(3, result_entry.getValueTwo());
                        }
                        // Begin next year.
                        session_stats = new SessionStats();
                        if (previous_date_time != null && previous_value != 12345.09876) {
                            session_stats.setTimestamp(0, previous_date_time.toEpochSecond(ZoneOffset.UTC));
                            session_stats.setValue(0, previous_value);
                        }
                        session_stats.setTimestamp(4, LocalDateTime.of(list_positions[1], 1, 1, 0, 0, 0)
                                .toEpochSecond(ZoneOffset.UTC));
                        session_stats.setTimestamp(5, LocalDateTime.of(list_positions[1], 12, 31, 23, 59, 0)
                                .toEpochSecond(ZoneOffset.UTC));
                        previous_date_time = LocalDateTime.parse(result_entry.getDateTime(), dbDateTimeFormatter);
                        session_stats.setTimestamp(1, previous_date_time.toEpochSecond(ZoneOffset.UTC));
                        session_stats.setValue(1, result_entry.getValueTwo());
                        session_stats.setTimestamp(2, previous_date_time.toEpochSecond(ZoneOffset.UTC));
                        session_stats.setValue(2, result_entry.getValueTwo());
                        session_stats.setUpdated(result_entry.getFlag() == 1);
                        recording_session_list.add(session_stats);
                        previous_value = result_entry.getValueTwo();
                    } else {
                        if (session_stats != null) {
                            previous_date_time = LocalDateTime.parse(result_entry.getDateTime(), dbDateTimeFormatter);
                            session_stats.setTimestamp(2, previous_date_time.toEpochSecond(ZoneOffset.UTC));
                            session_stats.setValue(2, result_entry.getValueTwo());
                        } else {
                            previous_date_time = result_date_time;
                        }
                        previous_value = result_entry.getValueTwo();
                    }
                }
                if (list_position == 0) {
                    unit_symbol = entry_list.get(0).getUnit();
                }
            }

            clearList(entry_list);

            long[] extended_measurement_range = new long[3];
            double[] quantity_range = new double[2];
            for (int segment_position = 0; segment_position < recording_session_list.size(); segment_position++) {
                SessionStats current_session = recording_session_list.get(segment_position);
                if (current_session != null) {
                    extended_measurement_range[0] = -1L;
                    extended_measurement_range[1] = -1L;
                    quantity_range[0] = 12345.09876;
                    quantity_range[1] = 12345.09876;

                    // Determine the start point.
                    if (current_session.getValue(0) != 12345.09876 && current_session.getValue(1) != 12345.09876) {
                        extended_measurement_range[1] = current_session.getTimestamp(4) - current_session.getTimestamp(0);
                        extended_measurement_range[2] = current_session.getTimestamp(1) - current_session.getTimestamp(4);
                        if (extended_measurement_range[1] <= extended_measurement_range[2]) {
                            extended_measurement_range[0] = current_session.getTimestamp(0);
                            quantity_range[0] = current_session.getValue(0);
                        } else {
                            if (current_session.getTimestamp(1) == current_session.getTimestamp(2)) {
                                extended_measurement_range[0] = current_session.getTimestamp(0);
                                quantity_range[0] = current_session.getValue(0);
                            } else {
                                extended_measurement_range[0] = current_session.getTimestamp(1);
                                quantity_range[0] = current_session.getValue(1);
                            }
                            extended_measurement_range[0] = current_session.getTimestamp(1);
                            quantity_range[0] = current_session.getValue(1);
                        }
                    } else if (current_session.getValue(0) != 12345.09876) {
                        extended_measurement_range[0] = current_session.getTimestamp(0);
                        quantity_range[0] = current_session.getValue(0);
                    } else if (current_session.getValue(1) != 12345.09876) {
                        extended_measurement_range[0] = current_session.getTimestamp(1);
                        quantity_range[0] = current_session.getValue(1);
                    }
                    current_session.setRangeMonthIndex(0, epochToMonthIndex(extended_measurement_range[0]));
                    current_session.setTimestamp(6, extended_measurement_range[0]);

                    // Determine the end point.
                    if (current_session.getValue(2) != 12345.09876 && current_session.getValue(3) != 12345.09876) {
                        extended_measurement_range[1] = current_session.getTimestamp(5) - current_session.getTimestamp(2);
                        extended_measurement_range[2] = current_session.getTimestamp(3) - current_session.getTimestamp(5);
                        if (extended_measurement_range[1] < extended_measurement_range[2] &&
                                current_session.getTimestamp(2) != extended_measurement_range[0]) {
                            extended_measurement_range[1] = current_session.getTimestamp(2);
                            quantity_range[1] = current_session.getValue(2);
                        } else {
                            if (current_session.isUpdated()) {
                                extended_measurement_range[1] = current_session.getTimestamp(2);
                                quantity_range[1] = current_session.getValue(2);
                            } else {
                                extended_measurement_range[1] = current_session.getTimestamp(3);
                                quantity_range[1] = current_session.getValue(3);
                            }
                            // A year with a single reading ends at its own reading when the next
                            // reading lies more than 12 month indexes past the start month.
                            if (current_session.getTimestamp(1) == current_session.getTimestamp(2) &&
                                    epochToMonthIndex(current_session.getTimestamp(3)) > current_session.getRangeMonthIndex(0) + 12L) {
                                extended_measurement_range[1] = current_session.getTimestamp(2);
                                quantity_range[1] = current_session.getValue(2);
                            }
                        }
                    } else if (current_session.getValue(2) != 12345.09876) {
                        extended_measurement_range[1] = current_session.getTimestamp(2);
                        quantity_range[1] = current_session.getValue(2);
                    } else if (current_session.getValue(3) != 12345.09876) {
                        extended_measurement_range[1] = current_session.getTimestamp(3);
                        quantity_range[1] = current_session.getValue(3);
                    }
                    current_session.setRangeMonthIndex(1, epochToMonthIndex(extended_measurement_range[1]));
                    current_session.setTimestamp(7, extended_measurement_range[1]);

                    // Impute annual consumption rates.
                    if (quantity_range[0] != 12345.09876 && quantity_range[1] != 12345.09876 &&
                            extended_measurement_range[0] != extended_measurement_range[1] &&
                            current_session.getRangeMonthIndex(0) != -1L && current_session.getRangeMonthIndex(1) != -1L &&
                            (current_session.getRangeMonthIndex(1) - current_session.getRangeMonthIndex(0) <= 12L ||
                                    current_session.getTimestamp(1) != current_session.getTimestamp(2))) {
                        double time_difference = extended_measurement_range[1] - extended_measurement_range[0];
                        double quantity_difference = quantity_range[1] - quantity_range[0];
                        if (segment_position == recording_session_list.size() - 1) {
                            current_session.setValue(0, (extended_measurement_range[1] + 60L - current_session.getTimestamp(4)) *
                                    (quantity_difference / time_difference));
                        } else {
                            current_session.setValue(0, 12345.09876);
                        }
                        // Year length in seconds after adding back the final 60 seconds: 365 ×
                        // 86400 = 31536000, or one day more in a leap year.
                        double range_duration = current_session.getTimestamp(5) + 60L - current_session.getTimestamp(4);
                        current_session.setValue(4, quantity_difference / time_difference * range_duration);
                        if (extended_measurement_range[0] >= current_session.getTimestamp(4) &&
                                extended_measurement_range[1] <= current_session.getTimestamp(5)) {
                            current_session.setValue(5, time_difference / range_duration);
                        } else if (extended_measurement_range[0] < current_session.getTimestamp(4) &&
                                extended_measurement_range[1] > current_session.getTimestamp(5)) {
                            current_session.setValue(5, 1.0);
                        } else if (extended_measurement_range[0] < current_session.getTimestamp(4)) {
                            current_session.setValue(5, (extended_measurement_range[1] - current_session.getTimestamp(4)) / range_duration);
                        } else {
                            current_session.setValue(5, (current_session.getTimestamp(5) - extended_measurement_range[0]) / range_duration);
                        }
                        String[] start_parts = splitDateTime(formatEpochSecond(extended_measurement_range[0]));
                        current_session.setReference(context.getString(2131689715) + " " + start_parts[0] + "  " + start_parts[1] + " "
                                + context.getString(2131690579) + " " + context.getString(2131689758) + " ");
                        String[] end_parts = splitDateTime(formatEpochSecond(extended_measurement_range[1]));
                        current_session.setReference(current_session.getReference() + end_parts[0] + "  " + end_parts[1] + " "
                                + context.getString(2131690579));
                    }
                }
            }

            // Create the result list from the session stats.
            SessionStats next_session = null;
            for (int segment_position = recording_session_list.size() - 1; segment_position > -1; segment_position--) {
                SessionStats current_session = recording_session_list.get(segment_position);
                if (segment_position < recording_session_list.size() - 1) {
                    next_session = recording_session_list.get(segment_position + 1);
                }
                if (current_session != null && !current_session.getReference().isEmpty()) {
                    boolean add_entry = !(next_session != null &&
                            current_session.getRangeMonthIndex(0) == next_session.getRangeMonthIndex(0) &&
                            current_session.getRangeMonthIndex(1) == next_session.getRangeMonthIndex(1));
                    if (add_entry) {
                        add_entry = current_session.getTimestamp(7) - current_session.getTimestamp(6) >= 86400L;
                    }
                    if (add_entry) {
                        DataPoint result_entry = new DataPoint(formatEpochSecond(current_session.getTimestamp(2)), "",
                                current_session.getValue(0), "", current_session.getValue(5), "", "", 0,
                                current_session.getValue(4), "", -1L);
                        result_entry.setNote(current_session.getReference());
                        result_list.add(result_entry);
                    }
                }
                if (segment_position == 0 && !result_list.isEmpty()) {
                    result_list.get(0).setUnit(unit_symbol);
                }
            }
            clearList(recording_session_list);
        }
        return result_list;
    }

    /**
     * Collects the records of a counter followed by those of every counter chained after it,
     * walking findChainedCounter links, in that order. It opens and closes the database itself and
     * returns an empty list if the database does not open. The loop ends only when no counter
     * links to the last id, so the links must not form a cycle.
     */
    public static List<DataPoint> loadChainedRecords(ConsumptionDatabase databaseHandler, long counterRecordId) {
        List<DataPoint> record_list = new ArrayList<>();
        if (databaseHandler != null) {
            databaseHandler.open();
            if (databaseHandler.isOpen()) {
                ConsumptionStats chained_counter = findChainedCounter(counterRecordId);
                List<DataPoint> counter_records = databaseHandler.listWithConversion(longToString(counterRecordId), -2, 0.0, false, "", "");
                record_list.addAll(counter_records);
                while (chained_counter != null) {
                    long chained_id = chained_counter.getRecordId();
                    // addAll copied the element references, so clearing the fetched list leaves
                    // record_list intact.
                    clearList(counter_records);
                    counter_records = databaseHandler.listWithConversion(longToString(chained_id), -2, 0.0, false, "", "");
                    record_list.addAll(counter_records);
                    clearList(counter_records);
                    chained_counter = findChainedCounter(chained_id);
                }
                databaseHandler.close();
            }
        }
        return record_list;
    }

    public static int countChar(String text, char character) {
        int count = 0;
        for (int index = 0; index < text.length(); index++) {
            if (text.charAt(index) == character) {
                count++;
            }
        }
        return count;
    }

    /**
     * Loads a counter's records and, when it is not the chain root, appends the records of its
     * chained successors with values shifted so the series runs on across each join. For extended
     * counter kinds it then inserts month border entries. The list returned may be the database's
     * list itself or a newly built one.
     */
    public static List<DataPoint> loadCounterRecords(ConsumptionDatabase databaseHandler, String rootCounterNumber, String counterNumber, long counterRecordId, String info, int counterType) {
        List<DataPoint> result_list = new ArrayList<>();
        List<DataPoint> counter_records;
        // Counter type 0 loads without conversion settings; other types pass the stored counter's
        // enabled flag, category and period label when a matching counter is found.
        if (counterType == 0) {
            counter_records = databaseHandler.listWithConversion(counterNumber, -1, 0.0, false, "", "");
        } else {
            ConsumptionStats stats = findCounterByName(counterNumber, counterType);
            if (stats != null) {
                counter_records = databaseHandler.listWithConversion(counterNumber, -1, 0.0, stats.isEnabled(), stats.getCategory(), stats.getPeriodLabel());
            } else {
                counter_records = databaseHandler.listWithConversion(counterNumber, -1, 0.0, false, "", "");
            }
        }
        if (!rootCounterNumber.equals(counterNumber)) {
            // Append the records of all chained counters.
            String child_counter_number = emptyString();
            double factor = 1.0;
            while (child_counter_number.isEmpty()) {
                child_counter_number = getChildCounterNumber(counterRecordId);
                if (!child_counter_number.isEmpty()) {
                    // getChildFactor reads the linked counter's version text as a decimal, so
                    // non-numeric text makes the factor 0 for this and all later links.
                    factor *= getChildFactor(counterRecordId);
                    result_list = databaseHandler.listWithConversion(child_counter_number, -3, factor, false, "", "");
                    if (!result_list.isEmpty()) {
                        // Joins the series: the own list loses its last element, the child's
                        // records are appended, own values are shifted by child_first - child_last
                        // - last_value and child values by -child_last. Example: own 100, 80, 50
                        // and child 40, 10 give 80, 60, 30, 0, keeping each step size and ending
                        // at 0.
                        double last_value = !counter_records.isEmpty() ? counter_records.get(counter_records.size() - 1).getValueTwo() : 0.0;
                        double child_last_value = result_list.get(result_list.size() - 1).getValueTwo();
                        double child_first_value = result_list.get(0).getValueTwo();
                        if (!counter_records.isEmpty()) {
                            counter_records.remove(counter_records.size() - 1);
                        }
                        int own_size = counter_records.size();
                        while (!result_list.isEmpty()) {
                            counter_records.add(result_list.get(0));
                            result_list.remove(0);
                        }
                        clearList(result_list);
                        for (int index = 0; index < counter_records.size(); index++) {
                            if (index < own_size) {
                                counter_records.get(index).setValueTwo(child_first_value - child_last_value + counter_records.get(index).getValueTwo() - last_value);
                            } else {
                                counter_records.get(index).setValueTwo(counter_records.get(index).getValueTwo() - child_last_value);
                            }
                        }
                    }
                    // When no further counter links to this id, child_counter_number stays
                    // non-empty and the loop ends.
                    ConsumptionStats chained_counter = findChainedCounter(counterRecordId);
                    if (chained_counter != null) {
                        child_counter_number = emptyString();
                        counterRecordId = chained_counter.getRecordId();
                    }
                } else {
                    child_counter_number = "---";
                }
            }
        }
        if (!counter_records.isEmpty()) {
            // counterRecordId now names the last counter reached in the chain; its tariff index
            // decides whether month borders are inserted.
            ConsumptionStats stats = findCounterById(counterRecordId);
            if (stats != null && isExtendedKind(stats.getTariffIndex(true))) {
                // Insert month border entries.
                Calendar calendar = Calendar.getInstance();
                int year = -1;
                int month = -1;
                // For each parsable entry whose month number differs from the previous parsable
                // entry's, a border entry at 00:00 on day 1 of the previous entry's month is
                // inserted before it, with value 0 and the info text. Only the month number is
                // compared, not the year.
                for (int index = 0; index < counter_records.size(); index++) {
                    DataPoint entry = counter_records.get(index);
                    Date date;
                    if (entry.getDateTime().length() > 10) {
                        try {
                            date = dbDateTimeParser.parse(entry.getDateTime());
                        } catch (ParseException ex) {
                            date = null;
                        }
                    } else {
                        date = null;
                    }
                    if (date != null) {
                        if (index > 0) {
                            calendar.setTime(date);
                            if (month != calendar.get(Calendar.MONTH)) {
                                calendar = Calendar.getInstance();
                                calendar.set(Calendar.YEAR, year);
                                calendar.set(Calendar.MONTH, month);
                                calendar.set(Calendar.DAY_OF_MONTH, 1);
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                                result_list.add(new DataPoint(dbDateTimeParser.format(Long.valueOf(calendar.getTime().getTime())), emptyString(), 0.0, emptyString(),
                                        0.0, info, emptyString(), 1, 0.0, "", 0L));
                            }
                        }
                        calendar.setTime(date);
                        year = calendar.get(Calendar.YEAR);
                        month = calendar.get(Calendar.MONTH);
                    }
                    result_list.add(entry);
                    // After the last entry, a border at day 1 of that entry's own month is added.
                    // Entries whose date does not parse are copied over without any border.
                    if (index == counter_records.size() - 1 && date != null) {
                        calendar.set(Calendar.DAY_OF_MONTH, 1);
                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                        calendar.set(Calendar.MINUTE, 0);
                        calendar.set(Calendar.SECOND, 0);
                        calendar.set(Calendar.MILLISECOND, 0);
                        result_list.add(new DataPoint(dbDateTimeParser.format(Long.valueOf(calendar.getTime().getTime())), emptyString(), 0.0, emptyString(), 0.0, info,
                                emptyString(), 1, 0.0, "", 0L));
                    }
                }
                // The border version returns the new list; without borders the loaded list is
                // returned as it is.
                return result_list;
            }
        }
        return counter_records;
    }

    /**
     * Counts the enabled series among 0..2 in AnalyseDataActivity's settings, so the result lies
     * between 0 and 3.
     */
    public static int countSelectedPeriods() {
        int count = 0;
        for (int period_index = 0; period_index < 3; period_index++) {
            if (AnalyseDataActivity.settings.isSeriesEnabled(period_index)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Finds the first counter whose getCreatedAt value equals the given id, the same link
     * findChainedCounter follows, and returns its counter number, or an empty string when none
     * matches.
     */
    public static String getChildCounterNumber(long counter_record_id) {
        String counter_number = emptyString();
        for (int index = 0; index < settings.getItems().size() && counter_number.isEmpty(); index++) {
            ConsumptionStats stats = settings.getItems().get(index);
            if (stats != null && stats.getCreatedAt() == counter_record_id) {
                counter_number = stats.getCounterNumber();
            }
        }
        return counter_number;
    }

    /**
     * Edit states 1 and 2 have one background for design 1 and another for all other designs; any
     * other state returns 0, which setBackgroundResource treats as removing the background.
     */
    private static int getRecordModeBackground() {
        int record_mode = RecordDataActivity.editState;
        if (record_mode == 1) {
            return settings.getLayoutDesign() == 1 ? 2131165777 : 2131165779;
        }
        if (record_mode == 2) {
            return settings.getLayoutDesign() == 1 ? 2131165778 : 2131165780;
        }
        return 0;
    }

    /**
     * Returns a colour per edit state 1..3 and design; other states return 0, which as a colour is
     * fully transparent.
     */
    private static int getRecordModeColor(Context context) {
        int record_mode = RecordDataActivity.editState;
        if (record_mode == 1) {
            if (settings.getLayoutDesign() == 1) {
                return ContextCompat.getColor(context, 2131034189);
            }
            return ContextCompat.getColor(context, 2131034271);
        }
        if (record_mode == 2) {
            if (settings.getLayoutDesign() == 1) {
                return ContextCompat.getColor(context, 2131034191);
            }
            return ContextCompat.getColor(context, 2131034272);
        }
        if (record_mode == 3) {
            int design_number = settings.getLayoutDesign();
            if (design_number == 1) {
                return ContextCompat.getColor(context, 2131034218);
            }
            if (design_number == 2) {
                return ContextCompat.getColor(context, 2131034281);
            }
            return ContextCompat.getColor(context, 2131034187);
        }
        return 0;
    }

    /**
     * Returns the position of the first counter with this type and number, or -1 when there is
     * none. An empty number returns 0 rather than -1, pointing callers at the first position.
     * Items are read without a null check.
     */
    public static int findCounterIndex(String counterNumber, int counterType) {
        if (!counterNumber.isEmpty()) {
            boolean found = false;
            int index = 0;
            while (!found) {
                if (index >= settings.getItems().size()) {
                    break;
                }
                if (settings.getItems().get(index).getTariffIndex(false) == counterType && settings.getItems().get(index).getCounterNumber().equals(counterNumber)) {
                    found = true;
                }
                if (!found) {
                    index++;
                }
            }
            if (!found) {
                return -1;
            }
            return index;
        }
        return 0;
    }

    /**
     * Maps a section code to a category group 0..5 by stripping offsets: 10000 and above always
     * gives 4; otherwise 1000 and 100 are removed, then 50 and up is 5, 30 and up 3, 20 and up 2,
     * 10 and up 1. Example: 1123 becomes 123, then 23, which gives 2.
     */
    public static int getCategoryIndex(int section_index) {
        if (section_index >= 10000) {
            return 4;
        }
        if (section_index >= 1000) {
            section_index -= 1000;
        }
        if (section_index >= 100) {
            section_index -= 100;
        }
        if (section_index >= 50) {
            return 5;
        }
        if (section_index >= 30) {
            return 3;
        }
        if (section_index >= 20) {
            return 2;
        }
        if (section_index >= 10) {
            return 1;
        }
        return 0;
    }

    /**
     * Returns 1.0 when no counter links to the id, so an unchained lookup leaves the running
     * factor unchanged.
     */
    private static double getChildFactor(long counter_record_id) {
        double factor = 1.0;
        boolean found = false;
        for (int index = 0; index < settings.getItems().size() && !found; index++) {
            ConsumptionStats stats = settings.getItems().get(index);
            if (stats != null && stats.getCreatedAt() == counter_record_id) {
                factor = parseDecimal(stats.getVersion());
                found = true;
            }
        }
        return factor;
    }

    /**
     * Writes the six trend offsets as "a;b;c;d;e;f": two per series, separated by ';', with no
     * trailing ';'.
     */
    public static String buildTrendIntervals() {
        StringBuilder builder = new StringBuilder();
        for (int index = 0; index < 3; index++) {
            builder.append(longToString(settings.getTrendRecordOffset(index, 0)) + ";");
            builder.append(longToString(settings.getTrendRecordOffset(index, 1)));
            if (index < 2) {
                builder.append(";");
            }
        }
        return builder.toString();
    }

    /**
     * Returns the first counter with the given type and number, or null; null items are skipped,
     * and an empty number returns null at once.
     */
    public static ConsumptionStats findCounterByName(String counterNumber, int counterType) {
        if (!counterNumber.isEmpty()) {
            ConsumptionStats stats = null;
            int index = 0;
            while (stats == null) {
                if (index >= settings.getItems().size()) {
                    break;
                }
                stats = settings.getItems().get(index);
                if (stats != null && (stats.getTariffIndex(false) != counterType | !stats.getCounterNumber().equals(counterNumber))) {
                    stats = null;
                }
                if (stats == null) {
                    index++;
                }
            }
            return stats;
        }
        return null;
    }

    /**
     * Linear search by record id; ids of 0 or below always give null without scanning.
     */
    public static ConsumptionStats findCounterById(long counter_record_id) {
        ConsumptionStats consumptionStats = null;
        if (counter_record_id > 0) {
            for (int index = 0; index < settings.getItems().size() &&
                    consumptionStats == null; index++) {
                consumptionStats = settings.getItems().get(index);
                if (consumptionStats != null) {
                    if (consumptionStats.getRecordId() != counter_record_id) {
                        consumptionStats = null;
                    }
                }
            }
        }
        return consumptionStats;
    }

    /**
     * URL-encodes the output of unscrambleToken for text, but only when decodeToken turns that
     * output back into text exactly; otherwise, or when the encoded result is empty, a fallback
     * resource string is returned. Java always supports UTF-8, so the catch branch is not reached
     * in practice.
     */
    public static String encodeForUrl(Context context, String text) {
        String fallback_string = context.getString(2131689787);
        if (text.equals(decodeToken(context, unscrambleToken(context, text)))) {
            String scrambled_text = unscrambleToken(context, text);
            try {
                String encoded_text = URLEncoder.encode(scrambled_text, "UTF-8");
                if (!encoded_text.isEmpty()) {
                    return encoded_text;
                }
            } catch (UnsupportedEncodingException ex) {
                // Ignore exception.
            }
        }
        return fallback_string;
    }

    /**
     * Parses a date in the local pattern and returns its year; strings of three characters or
     * fewer and unparseable ones give -1.
     */
    public static int getYearOfDate(String date_string) {
        if (date_string.length() > 3) {
            Date date = null;
            try {
                date = dateFormat.parse(date_string);
            } catch (ParseException ex) {
                // Ignore exception.
            }
            if (date != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(date);
                return calendar.get(Calendar.YEAR);
            }
        }
        return -1;
    }

    /**
     * Converts a stored date-time to a local date without time; short or unparseable input gives
     * an empty string.
     */
    public static String toLocalDate(String dbTime) {
        String local_date = emptyString();
        if (dbTime.length() > 10) {
            Date date = null;
            try {
                date = dbDateTimeParser.parse(dbTime);
            } catch (ParseException ex) {
                // Ignore exception.
            }
            if (date != null) {
                local_date = dateFormat.format(Long.valueOf(date.getTime()));
            }
        }
        return local_date;
    }

    /**
     * Reads one counter's records from the private file consumptiondatamanager_vc.dat: a line
     * holding the counter id, then seven-line groups of date-time, valueTwo, value, counter type,
     * flag, secondary change and percent change. Returns null on a read error or when the id line
     * never appears, and an empty list when the id is found without a complete group.
     */
    public static List<DataPoint> readCachedRecords(Context context, long counterRecordId, String counterNumber, String info) {
        List<DataPoint> record_list = new ArrayList<>();
        // -1 until the header line of the counter is found, then the line position within a record.
        int line_position = -1;
        try {
            FileInputStream stream = context.openFileInput("consumptiondatamanager_vc.dat");
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
            DataPoint record = null;
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines and separator lines are skipped without using up any of the seven
                // positions.
                if (!line.isEmpty() && !line.equals(MainActivity.lineSeparator)) {
                    if (line_position != -1) {
                        switch (line_position) {
                            // continue skips the reset at the end of the loop body, so the next
                            // line fills the next position.
                            case 0:
                                record = new DataPoint(line, counterNumber, 0.0, info, 0.0, emptyString(), emptyString(), 0, 0.0, "", 0L);
                                line_position++;
                                continue;
                            case 1:
                                record.setValueTwo(parseDecimal(line));
                                line_position++;
                                continue;
                            case 2:
                                record.setValue(parseDecimal(line));
                                line_position++;
                                continue;
                            case 3:
                                record.setCounterType(line);
                                line_position++;
                                continue;
                            case 4:
                                record.setFlag(parseIntOrZero(line));
                                line_position++;
                                continue;
                            case 5:
                                record.setSecondaryChange(parseDecimal(line));
                                line_position++;
                                continue;
                            // The seventh line completes the record; break leaves the switch and
                            // falls through to the reset, so the next group starts at position 0.
                            // Every group after the id line up to the end of the file is read as
                            // this counter's record.
                            case 6:
                                record.setPercentChange(parseDecimal(line));
                                record_list.add(record);
                                break;
                            default:
                                continue;
                        }
                    } else if (parseLongOrZero(line) != counterRecordId) {
                        continue;
                    }
                    // Reached both by the matching id line and after each completed record.
                    line_position = 0;
                }
            }
            stream.close();
        } catch (IOException ex) {
            clearList(record_list);
            return null;
        }
        if (line_position == -1) {
            return null;
        }
        return record_list;
    }

    /**
     * Replaces each entry with a new one whose third constructor argument is the sum of
     * getValueTwo from that entry to the end of the list. Example: valueTwo 1, 2, 3 gives sums 6,
     * 5, 3. Lists with fewer than two entries, and null, are returned unchanged; null entries are
     * dropped.
     */
    public static List<DataPoint> accumulateReversed(List<DataPoint> entry_list) {

        List<DataPoint> accumulated_count_list = new ArrayList<>();
        DataPoint stat_entry;
        if (entry_list != null && entry_list.size() > 1) {
            double cumulative_idle_days = 0;
            for (int index = entry_list.size() - 1; index >= 0; index--) {
                stat_entry = entry_list.get(index);
                if (stat_entry != null) {
                    cumulative_idle_days += stat_entry.getValueTwo();
                    accumulated_count_list.add(new DataPoint(stat_entry.getDateTime(),
                            "",
                            cumulative_idle_days,
                            "",
                            stat_entry.getValue(),
                            stat_entry.getCounterType(),
                            stat_entry.getEncodedValue(),
                            0,
                            0,
                            "",
                            0L));
                }
            }
            // The caller's list object is emptied and refilled in its original order, so other
            // references to it see the new entries.
            clearList(entry_list);
            for (int index = accumulated_count_list.size() - 1; index >= 0; index--) {
                entry_list.add(accumulated_count_list.get(index));
            }
            clearList(accumulated_count_list);
        }
        return entry_list;
    }

    /**
     * Needs combined view and at least one hit; then a single hit always shows the diagram, while
     * more hits show it only for chart types 1, 2, 5, 7, 8 and 10.
     */
    public static boolean shouldShowDiagram(DiagramSettings diagramSettings, int type_quantity_hits) {
        boolean show_diagram = diagramSettings.isCombinedView() && type_quantity_hits > 0;
        if (show_diagram) {
            show_diagram = type_quantity_hits == 1 | diagramSettings.getChartType() == 1 |
                    diagramSettings.getChartType() == 5 |
                    diagramSettings.getChartType() == 2 |
                    diagramSettings.getChartType() == 7 | diagramSettings.getChartType() == 8
                    | diagramSettings.getChartType() == 10;
        }
        return show_diagram;
    }

    /**
     * Returns min and max of getValue over all entries except the last tail_value ones; the first
     * entry always counts. Example: values 5, 9, 2 with tail_value 1 give min 5 and max 9. An
     * empty or null list gives the unset marker for both, and the third field is always -1.
     */
    public static ValueRange getMinMaxRange(List<DataPoint> entry_list, int tail_value) {
        double max_range = 12345.09876;
        double min_range = 12345.09876;
        double tail_min_range = -1;

        if (entry_list != null && !entry_list.isEmpty()) {
            max_range = entry_list.get(0).getValue();
            min_range = entry_list.get(0).getValue();
            if (entry_list.size() > 1) {
                for (int index = 1; index < entry_list.size() - tail_value; index++) {
                    if (entry_list.get(index) != null) {
                        double current_value = entry_list.get(index).getValue();
                        if (current_value < min_range) {
                            min_range = current_value;
                        }
                        if (current_value > max_range) {
                            max_range = current_value;
                        }
                    }
                }
            }
        }

        return new ValueRange(min_range, max_range, tail_min_range);
    }

    /**
     * Returns {min, max, sum} of getConsumption24h, skipping unset markers; with include_values
     * the minimum also considers getValueTwo. A one-entry list reports min 0, an empty list
     * reports unset for all three, and so does null.
     */
    public static ValueRange getQuantityRange(List<DataPoint> entry_list, boolean include_values) {
        double min_value = 12345.09876;
        double result_min;
        double max_value;
        double sum_value;
        if (entry_list != null) {
            if (!entry_list.isEmpty()) {
                min_value = 12345.09876;
                max_value = 12345.09876;
                sum_value = 0.0;
                for (int index = 0; index < entry_list.size(); index++) {
                    DataPoint entry = entry_list.get(index);
                    if (entry != null) {
                        double quantity = entry.getConsumption24h();
                        if (quantity != 12345.09876) {
                            sum_value += quantity;
                            if (max_value == 12345.09876 || quantity > max_value) {
                                max_value = quantity;
                            }
                        }
                        double min_candidate = entry.getConsumption24h();
                        if (min_candidate != 12345.09876 && (min_value == 12345.09876 || min_candidate < min_value)) {
                            min_value = min_candidate;
                        }
                        if (include_values) {
                            double value = entry.getValueTwo();
                            if (value != 12345.09876 && (min_value == 12345.09876 || value < min_value)) {
                                min_value = value;
                            }
                        }
                    }
                }
            } else {
                max_value = 12345.09876;
                sum_value = 12345.09876;
            }
            // The size check runs after the loop, so a single entry overrides the computed minimum
            // with 0.
            result_min = entry_list.size() == 1 ? 0.0 : min_value;
        } else {
            result_min = 12345.09876;
            max_value = 12345.09876;
            sum_value = 12345.09876;
        }
        return new ValueRange(result_min, max_value, sum_value);
    }

    /**
     * Selects the entries inside series diagramType's date range, drops some by chart type and
     * weekday filter, and adds interpolated boundary points where a range edge falls between two
     * readings. min_range and max_range are millisecond times, and the boundary checks treat the
     * entry at index - 1 as the later neighbour.
     */
    public static List<DataPoint> filterRecordsForPeriod(DiagramSettings diagramSettings, List<DataPoint> entry_list, int diagramType, boolean is_special_diagram_type, double min_range, double max_range, int counterType) {
        List<DataPoint> diagram_entry_list = new ArrayList<>();
        Calendar weekday_calendar = Calendar.getInstance();
        double quantity_offset = 1;
        double boundary_time_min = 12345.09876;
        double boundary_quantity_offset = 12345.09876;
        double boundary_quantity_per_time = 12345.09876;
        // -2 means the counter's stats were not looked up yet; the lookup happens at most once per
        // call and is reused for every boundary point.
        int index = -2;
        DataPoint entry;
        DataPoint boundary_point;
        boolean has_entries;
        int has_entries_index = 0;
        boolean has_range_start;
        boolean has_range_end;
        Date date_parser_object;
        Date range_start_date = null;
        Date range_end_date = null;

        try {
            // The range runs from 00:00:00 on the start date to 23:59:59 on the end date; if
            // either fails to parse, the result is an empty list.
            range_start_date = localDateTimeParser.parse(diagramSettings.getSeriesStartDate(diagramType) + " 00:00:00");
            range_end_date = localDateTimeParser.parse(diagramSettings.getSeriesEndDate(diagramType) + " 23:59:59");
        } catch (ParseException ex) {
            // Ignore exception.
        }

        if (range_start_date != null && range_end_date != null) {
            // Loop through all counter data points and select those which belong to the selected period.
            for (int read_list_index = 0; read_list_index < entry_list.size(); read_list_index++) {
                entry = entry_list.get(read_list_index);

                if (entry != null) {
                    if (read_list_index == 0) {
                        // For special diagram types, the first entry's multiplier becomes the
                        // offset given to the first kept entry or to the boundary point placed
                        // before it.
                        if (is_special_diagram_type) {
                            quantity_offset = entry.getMultiplier();
                        }
                    }
                    has_range_start = false;
                    has_range_end = false;
                    date_parser_object = null;
                    if (entry.getDateTime().length() > 10) {
                        try {
                            date_parser_object = dbDateTimeParser.parse(entry.getDateTime());
                        } catch (ParseException ex) {
                            // Ignore exception.
                        }
                    }
                    if (date_parser_object != null) {
                        has_range_start = date_parser_object.getTime() >= range_start_date.getTime();
                        has_range_end = date_parser_object.getTime() <= range_end_date.getTime();
                        if (!(has_range_start && has_range_end)) {
                            // Adjust current period end date.
                            if (max_range == -1) {
                                max_range = entry.getTimestamp();
                            }
                        }
                    }

                    // Check if record should be shown.
                    has_entries = false;
                    if (has_range_start && has_range_end == true) {
                        has_entries = true;
                    }

                    if (has_entries == true) {
                        // For chart type 1 with diagram type 2, entries with value 0 are dropped,
                        // except the last entry of the list.
                        if (entry.getValue() == 0) {
                            if (diagramSettings.getChartType() == 1) {
                                if (AnalyseDataActivity.diagramType == 2) {
                                    if (read_list_index < entry_list.size() - 1) {
                                        has_entries = false;
                                    }
                                }
                            }
                        }
                    }

                    // Skip records on deselected weekdays.
                    if (has_entries == true) {
                        // The weekday filter applies to all chart types except 2, 3, 7 and 8.
                        // DAY_OF_WEEK runs from 1 for Sunday to 7, so index 0 is Sunday.
                        if (diagramSettings.getChartType() != 2 && diagramSettings.getChartType() != 3 &&
                                diagramSettings.getChartType() != 7 && diagramSettings.getChartType() != 8) {
                            if (diagramSettings.isWeekdayFilterEnabled()) {
                                weekday_calendar.setTime(date_parser_object);
                                if (!diagramSettings.isWeekdayEnabled(diagramType, weekday_calendar.get(Calendar.DAY_OF_WEEK) - 1)) {
                                    has_entries = false;
                                }
                            }
                        }
                    }

                    if (has_entries) {
                        // For the first kept entry of a special diagram: if it lies before
                        // max_range while its later neighbour lies after it, a boundary point at
                        // max_range is inserted first; if it lies at or after max_range it carries
                        // the offset itself.
                        if (diagram_entry_list.isEmpty() && is_special_diagram_type) {
                            if (entry.getTimestamp() < max_range) {
                                if (read_list_index > 0) {
                                    if (entry_list.get(read_list_index - 1).getTimestamp() > max_range) {
                                        boundary_point = new DataPoint(formatDbDateTime((long) max_range),
                                                entry.getCounterNumber(),
                                                0,
                                                entry.getUnit(),
                                                0,
                                                "",
                                                "",
                                                0,
                                                0,
                                                "",
                                                0L);
                                        boundary_point.setMultiplier(quantity_offset);
                                        // A neighbour with divisor 99.0 takes the boundary value
                                        // from the counter's stored line: (max_range / 60000 -
                                        // getMinimum) × getMedian + getMaximum. If the stats were
                                        // not found, the boundary's value is left as constructed.
                                        if (entry_list.get(read_list_index - 1).getDivisor() == 99.0) {
                                            boundary_point.setDivisor(99.0);

                                            if (index == -2) {
                                                index = findCounterIndex(entry.getCounterNumber(), counterType);
                                                if (index >= 0) {
                                                    ConsumptionStats stats = settings.getItems().get(index);
                                                    if (stats != null) {
                                                        boundary_time_min = stats.getMinimum();
                                                        boundary_quantity_offset = stats.getMaximum();
                                                        boundary_quantity_per_time = stats.getMedian();
                                                    }
                                                }
                                            }
                                            if (boundary_time_min != 12345.09876) {
                                                boundary_point.setValueTwo(((max_range / 60000.0) - boundary_time_min) * boundary_quantity_per_time + boundary_quantity_offset);
                                            }
                                        } else {
                                            // Linear interpolation between the entry and its later
                                            // neighbour. Example: times 0 and 100, values 10 and
                                            // 30 and a boundary at 25 give 0.25 × 20 + 10 = 15.
                                            boundary_point.setValueTwo(((max_range - entry.getTimestamp()) /
                                                    (entry_list.get(read_list_index - 1).getTimestamp() -
                                                            entry.getTimestamp())) *
                                                    (entry_list.get(read_list_index - 1).getValueTwo() -
                                                            entry.getValueTwo()) +
                                                    entry.getValueTwo());
                                        }
                                        diagram_entry_list.add(boundary_point);
                                    }
                                }
                            } else {
                                entry.setMultiplier(quantity_offset);
                            }
                        }
                        // Added after any boundary point, so in the output the boundary comes
                        // before the entry it was derived from.
                        diagram_entry_list.add(entry);
                        if (diagramSettings.getChartType() == 3) {
                            // Diagram type 3 counts only entries whose encoded value is neither the true
                            // flag nor the skip flag.
                            if (!entry.getEncodedValue().equals(MainActivity.trueFlag)) {
                                if (!entry.getEncodedValue().equals(MainActivity.skipFlag)) {
                                    has_entries_index++;
                                }
                            }
                        }
                    } else {
                        // Add a boundary point at the period start.
                        if (entry.getTimestamp() < min_range) {
                            if (read_list_index > 0) {
                                if (entry_list.get(read_list_index - 1).getTimestamp() > min_range) {
                                    boundary_point = new DataPoint(formatDbDateTime((long) min_range),
                                            entry.getCounterNumber(),
                                            0,
                                            entry.getUnit(),
                                            0,
                                            "",
                                            "",
                                            0,
                                            0,
                                            "",
                                            0L);
                                    // For counters with time markers, the value is determined from the trend.
                                    if (entry.getDivisor() == 99.0) {
                                        boundary_point.setDivisor(99.0);
                                        if (index == -2) {
                                            index = findCounterIndex(entry.getCounterNumber(), counterType);
                                            if (index >= 0) {
                                                ConsumptionStats stats = settings.getItems().get(index);
                                                if (stats != null) {
                                                    boundary_time_min = stats.getMinimum();
                                                    boundary_quantity_offset = stats.getMaximum();
                                                    boundary_quantity_per_time = stats.getMedian();
                                                }
                                            }
                                        }
                                        if (boundary_time_min != 12345.09876) {
                                            boundary_point.setValueTwo(((min_range / 60000.0) - boundary_time_min) * boundary_quantity_per_time + boundary_quantity_offset);
                                        }
                                    } else {
                                        // Compute the starting point from its neighbours.
                                        boundary_point.setValueTwo(((min_range - entry.getTimestamp()) /
                                                (entry_list.get(read_list_index - 1).getTimestamp() -
                                                        entry.getTimestamp())) *
                                                (entry_list.get(read_list_index - 1).getValueTwo() -
                                                        entry.getValueTwo()) +
                                                entry.getValueTwo());
                                    }
                                    diagram_entry_list.add(boundary_point);
                                }
                            }
                        }
                    }
                }
            }
            // Chart type 3 needs at least two counted entries; with fewer, the whole selection is
            // cleared.
            if (diagramSettings.getChartType() == 3) {
                if (has_entries_index < 2) {
                    clearList(diagram_entry_list);
                }
            }
        }

        return diagram_entry_list;
    }

    /**
     * True only when the weekday filter is on and at least one of the seven days of that series is
     * switched off.
     */
    public static boolean hasPartialWeek(int type_index) {
        boolean partial_week = AnalyseDataActivity.settings.isWeekdayFilterEnabled();
        if (partial_week) {
            int hit_count = 0;
            for (int day_index = 0; day_index < 7; day_index++) {
                if (AnalyseDataActivity.settings.isWeekdayEnabled(type_index, day_index)) {
                    hit_count++;
                }
            }
            if (hit_count == 7) {
                partial_week = false;
            }
        }
        return partial_week;
    }

    /**
     * Strips the 10000 and 1000 offsets and accepts remainders below 100. Example: 10050 becomes
     * 50, giving true; 1105 becomes 105, giving false.
     */
    public static boolean isValidKind(int section_index) {
        int main_section_index;
        // Account for extended categories.
        if (section_index >= 10000) {
            section_index = section_index - 10000;
        }
        // Account for counter types.
        if (section_index >= 1000) {
            main_section_index = section_index - 1000;
        } else {
            main_section_index = section_index;
        }

        return (main_section_index < 100) ? true : false;
    }

    /**
     * True when the code, after removing the 10000 offset, is 1000 or more. Example: 11020 becomes
     * 1020, giving true; 10020 becomes 20, giving false.
     */
    public static boolean isExtendedKind(int section_index) {
        // Account for extended categories.
        if (section_index >= 10000) {
            section_index = section_index - 10000;
        }
        return (section_index >= 1000) ? true : false;
    }

    /**
     * Chart types 3 and 7 take the unit of AnalyseDataActivity's first entry, type 9 takes its
     * counter number, and the rest take the chain root number when counterEnabled is set,
     * otherwise the counter number.
     */
    public static String getSelectedCounterName(DiagramSettings diagramSettings) {
        String selected_counter_number = emptyString();
        if (diagramSettings.getChartType() == 3 || diagramSettings.getChartType() == 7) {
            if (AnalyseDataActivity.entries != null && !AnalyseDataActivity.entries.isEmpty()) {
                selected_counter_number = AnalyseDataActivity.entries.get(0).getUnit();
            }
        } else if (diagramSettings.getChartType() == 9) {
            selected_counter_number = AnalyseDataActivity.counterNumber;
        } else {
            if (AnalyseDataActivity.counterEnabled) {
                selected_counter_number = AnalyseDataActivity.chainRootNumber;
            } else {
                selected_counter_number = AnalyseDataActivity.counterNumber;
            }
        }
        return selected_counter_number;
    }

    /**
     * Returns {days between, quantity difference, reset id difference}, each computed as home
     * minus neighbour. Example: times 36 hours apart give 1.5 days. If either time fails to parse,
     * all three stay 0.
     */
    public static double[] computeDifferences(String home_time_text,
                                              double home_consumedQuantity,
                                              double home_lastResetId,
                                              String neighbour_time_text,
                                              double neighbour_consumedQuantity,
                                              double neighbour_lastResetId) {
        double[] difference_array = {0, 0, 0};
        Date home_date_time = null;
        Date neighbour_date_time = null;

        try {
            home_date_time = dbDateTimeParser.parse(home_time_text);
        } catch (ParseException ex) {
            // Ignore exception.
        }
        try {
            neighbour_date_time = dbDateTimeParser.parse(neighbour_time_text);
        } catch (ParseException ex) {
            // Ignore exception.
        }
        if (home_date_time != null && neighbour_date_time != null) {
            difference_array[0] = (home_date_time.getTime() - neighbour_date_time.getTime()) / (24 * 60 * 60 * 1000.0);
            difference_array[1] = home_consumedQuantity - neighbour_consumedQuantity;
            difference_array[2] = home_lastResetId - neighbour_lastResetId;
        }
        return difference_array;
    }

    /**
     * Only values strictly between -0.005 and 0, which round to zero at two decimals, become 0;
     * -0.005 itself and all other values are returned unchanged.
     */
    public static double roundNegligibleToZero(double current_value) {
        if (current_value < 0 && current_value > -0.005) {
            current_value = 0;
        }
        return current_value;
    }

    /**
     * Returns {local date, HH:mm} for now; the two parts read the clock separately, so a call
     * right at midnight can pair one day's date with the next day's time.
     */
    public static String[] getNowDateAndTime() {
        return new String[]{dateFormat.format(Long.valueOf(System.currentTimeMillis())), timeFormat.format(Long.valueOf(System.currentTimeMillis()))};
    }

    public static String emptyString() {
        return "";
    }

    /**
     * Packs AnalyseDataActivity's diagram settings into a note entry that
     * parseDiagramSettingsString can read back: the unit gets the six series dates, the encoded
     * value the 39-separator layout, and the chart type and variant go into the value and
     * 24h-consumption fields.
     */
    public static DataPoint createBackupRecord(Context context) {
        DataPoint record_point = new DataPoint(formatDbDateTime(System.currentTimeMillis()),
                context.getResources().getString(2131689910),
                0,
                "",
                0,
                context.getResources().getString(2131689909),
                "",
                -2,
                0,
                "",
                -1L);
        StringBuilder diagram_settings_builder = new StringBuilder();
        for (int period_index = 0; period_index < 3; period_index++) {
            // Local series dates become stored date-times at 00:00:00; empty dates stay empty and
            // unparseable ones become "---", which toLocalDate later turns back into an empty
            // string.
            diagram_settings_builder.append(reformatDate(AnalyseDataActivity.settings.getSeriesStartDate(period_index), dateFormat, dbDateTimeParser));
            diagram_settings_builder.append(";");
            diagram_settings_builder.append(reformatDate(AnalyseDataActivity.settings.getSeriesEndDate(period_index), dateFormat, dbDateTimeParser));
            diagram_settings_builder.append(";");
        }
        record_point.setUnit(diagram_settings_builder.toString());
        diagram_settings_builder.setLength(0);
        diagram_settings_builder.append(boolToString(AnalyseDataActivity.settings.isSeriesEnabled(0)));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(boolToString(AnalyseDataActivity.settings.isSeriesEnabled(1)));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(boolToString(AnalyseDataActivity.settings.isSeriesEnabled(2)));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(boolToString(AnalyseDataActivity.settings.isTrendEnabled()));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(boolToString(AnalyseDataActivity.settings.isShowValues()));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(boolToString(AnalyseDataActivity.settings.isShowGrid()));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(boolToString(AnalyseDataActivity.settings.isWeekdayFilterEnabled()));
        diagram_settings_builder.append(";");
        for (int period_index = 0; period_index < 3; period_index++) {
            for (int day_index = 0; day_index < 7; day_index++) {
                diagram_settings_builder.append(boolToString(AnalyseDataActivity.settings.isWeekdayEnabled(period_index, day_index)));
                diagram_settings_builder.append(";");
            }
        }
        // Numbers are written without padding; the parser finds the end of each one by its
        // trailing ';'.
        diagram_settings_builder.append(longToString(AnalyseDataActivity.settings.getLineWidth()));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(longToString(AnalyseDataActivity.settings.getPointSize()));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(longToString(AnalyseDataActivity.settings.getBarWidth()));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(longToString(AnalyseDataActivity.settings.getFontSize()));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(boolToString(AnalyseDataActivity.settings.isCombinedView()));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(boolToString(AnalyseDataActivity.settings.isShowLegend()));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(boolToString(AnalyseDataActivity.settings.isShowAxes()));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(longToString(AnalyseDataActivity.settings.getImageOption()));
        diagram_settings_builder.append(";");
        // Image names are written as they are; a name containing ';' raises the separator count,
        // and the parser then rejects the whole settings string.
        diagram_settings_builder.append(AnalyseDataActivity.settings.getImageName());
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(longToString(AnalyseDataActivity.settings.getSecondImageOption()));
        diagram_settings_builder.append(";");
        diagram_settings_builder.append(AnalyseDataActivity.settings.getSecondImageName());
        diagram_settings_builder.append(";");
        record_point.setEncodedValue(diagram_settings_builder.toString());
        record_point.setValue(AnalyseDataActivity.settings.getChartType());
        record_point.setConsumption24h(AnalyseDataActivity.settings.getDiagramVariant());
        return record_point;
    }

    /**
     * Reformats a date string from one SimpleDateFormat into another. Strings of three characters
     * or fewer come back unchanged, and unparseable ones come back as "---".
     */
    public static String reformatDate(String date_string, SimpleDateFormat initialFormat, SimpleDateFormat localisedFormat) {
        String reformatted_date_string = date_string;
        if (date_string.length() > 3) {
            Date date_parse_result;
            date_parse_result = null;
            try {
                date_parse_result = initialFormat.parse(date_string);
            } catch (ParseException ex) {
                // Ignore exception.
            }
            if (date_parse_result != null) {
                reformatted_date_string = localisedFormat.format(date_parse_result.getTime());
            } else {
                reformatted_date_string = getPlaceholder();
            }
        }
        return reformatted_date_string;
    }

    /**
     * Builds random text from characters of the concatenation of three resource strings. The loop
     * bound random.nextInt(8) + 7 is drawn again at every check, so the length is at least 7 and
     * at most 14, with shorter lengths more likely.
     */
    public static String generateRandomToken(Context context) {
        String[] token_parts = {context.getString(2131689694), context.getString(2131689651), context.getString(2131689650)};
        token_parts[2] = token_parts[0] + token_parts[1] + token_parts[2];
        token_parts[0] = emptyString();
        Random random = new Random();
        for (int index = 0; index < random.nextInt(8) + 7; index++) {
            String token = token_parts[0];
            String characters = token_parts[2];
            token_parts[0] = token + characters.charAt(random.nextInt(characters.length()));
        }
        return token_parts[0];
    }

    /**
     * True when any counter's summary contains "(id)", the marker format that formatCounterValues
     * writes.
     */
    public static boolean isReferencedCounter(long counter_record_id) {
        boolean is_referenced = false;
        for (int index = 0; index < settings.getItems().size() && !is_referenced; index++) {
            ConsumptionStats stats = settings.getItems().get(index);
            if (stats != null) {
                is_referenced = stats.getSummary().contains("(" + longToString(counter_record_id) + ")");
            }
        }
        return is_referenced;
    }

    /**
     * For counters with a tariff index of 10000 or more, rebuilds label and description from the
     * summary: each ';'-separated part beginning with "(id)" is replaced by that counter's label,
     * repeats of earlier parts are dropped, and the rest are joined with " / " for the label and
     * line separators for the description. Example: "(3)[1];(7)[2]" with labels A and B gives "A /
     * B".
     */
    public static void rebuildCounterLabels() {
        String[] string_array;
        int separator_index;
        for (int index = settings.getItems().size() - 1; index > -1; index--) {
            ConsumptionStats stats = settings.getItems().get(index);
            if (stats != null) {
                if (stats.getTariffIndex(true) >= 10000) {
                    string_array = stats.getSummary().split(";");
                    for (int inner_index = 0; inner_index < string_array.length; inner_index++) {
                        int end_counter_record_id_marker = string_array[inner_index].indexOf(")");
                        // ')' must come after position 1 so the id has at least one digit; ids
                        // that don't parse, or are 0 or below, keep the raw part text.
                        if (end_counter_record_id_marker > 1) {
                            int counter_record_id = parseIntOrMinusOne(string_array[inner_index].substring(1, end_counter_record_id_marker));
                            if (counter_record_id > 0) {
                                string_array[inner_index] = getCounterLabel(counter_record_id);
                                separator_index = inner_index - 1;
                                while (separator_index > -1) {
                                    // A label equal to any earlier part is blanked, so each label
                                    // appears only once in the joined text.
                                    if (string_array[inner_index].equals(string_array[separator_index])) {
                                        string_array[inner_index] = emptyString();
                                        break;
                                    }
                                    separator_index--;
                                }
                            }
                        }
                    }
                    stats.setCounterLabel(emptyString());
                    stats.setDescription(emptyString());
                    for (separator_index = 0; separator_index < string_array.length; separator_index++) {
                        if (string_array[separator_index].isEmpty()) continue;
                        if (!stats.getCounterLabel().isEmpty()) {
                            stats.setCounterLabel(stats.getCounterLabel() + " / " + string_array[separator_index]);
                            stats.setDescription(stats.getDescription() + MainActivity.lineSeparator + string_array[separator_index]);
                        } else {
                            stats.setCounterLabel(string_array[separator_index]);
                            stats.setDescription(string_array[separator_index]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Sets every counter's average to 0; applyStoredValues then sets the ones named in a stored
     * string.
     */
    public static void resetCounterValues() {
        if (ChartUtils.settings.getItems() != null &&
                !ChartUtils.settings.getItems().isEmpty()) {
            for (int index = 0; index < ChartUtils.settings.getItems().size(); index++) {
                ConsumptionStats stats = ChartUtils.settings.getItems().get(index);
                if (stats != null) {
                    stats.setAverage(0.0);
                }
            }
        }
    }

    /**
     * Parses "(id)[value];" groups and sets each named counter's average. Example:
     * "(4)[2.5];(9)[1];" sets counter 4 to 2.5 and counter 9 to 1. Text after the last ';' is
     * ignored, and unknown ids are skipped.
     */
    public static void applyStoredValues(String value_string) {
        int start_marker, end_marker;
        int end_separator_position;
        if (!value_string.isEmpty()) {
            end_separator_position = value_string.indexOf(";");
            while (end_separator_position > -1) {
                // Extract subcounter ID.
                start_marker = value_string.indexOf("(");
                end_marker = value_string.indexOf(")");
                if (start_marker > -1 && end_marker > -1 && end_marker - 1 > start_marker) {
                    ConsumptionStats stats = findCounterById(parseIntOrZero(value_string.substring(start_marker + 1, end_marker)));
                    if (stats != null) {
                        start_marker = value_string.indexOf("[");
                        end_marker = value_string.indexOf("]");
                        if (start_marker > -1 && end_marker > -1 && end_marker - 1 > start_marker) {
                            stats.setAverage(parseDecimal(value_string.substring(start_marker + 1, end_marker)));
                        }
                    }
                }

                end_separator_position++;
                value_string = value_string.substring(end_separator_position);
                end_separator_position = value_string.indexOf(";");
            }
        }
    }

    /**
     * Returns the label of the counter with this record id, or an empty string when none matches
     * or the id is 0 or below.
     */
    public static String getCounterLabel(long counter_record_id) {
        String counter_label = emptyString();
        if (counter_record_id > 0) {
            ConsumptionStats counter_statistics_stats = null;
            for (int index = 0; index < settings.getItems().size() &&
                    counter_statistics_stats == null; index++) {
                counter_statistics_stats = settings.getItems().get(index);
                if (counter_statistics_stats != null) {
                    if (counter_statistics_stats.getRecordId() != counter_record_id) {
                        counter_statistics_stats = null;
                    } else {
                        counter_label = counter_statistics_stats.getCounterLabel();
                    }
                }
            }
        }
        return counter_label;
    }

    /**
     * Converts a stored date-time to epoch millis in the default time zone; -1 for ten characters
     * or fewer or unparseable text. It also works before initDisplayFormats by building its own
     * parser while the shared one is still null.
     */
    public static long parseMillis(String epoch_string) {
        long millis_timestamp = -1;
        if (epoch_string.length() > 10) {
            Date result_date = null;
            if (dbDateTimeParser == null) {
                SimpleDateFormat date_format_db = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                try {
                    result_date = date_format_db.parse(epoch_string);
                } catch (ParseException ex) {
                    // Ignore exception.
                }
            } else {
                try {
                    result_date = dbDateTimeParser.parse(epoch_string);
                } catch (ParseException ex) {
                    // Ignore exception.
                }
            }
            if (result_date != null) {
                millis_timestamp = result_date.getTime();
            }
        }
        return millis_timestamp;
    }

    /**
     * Local date at 00:00:00 to epoch millis; short or unparseable input gives -1.
     */
    public static long parseLocalDateMillis(String date_string) {
        if (date_string.length() > 3) {
            Date date = null;
            try {
                date = localDateTimeParser.parse(date_string + " 00:00:00");
            } catch (ParseException ex) {
                // Ignore exception.
            }
            if (date != null) {
                return date.getTime();
            }
        }
        return -1L;
    }

    /**
     * Formats epoch millis in the stored form, in the default time zone.
     */
    public static String formatDbDateTime(long UTC_millis) {
        return dbDateTimeParser.format(UTC_millis);
    }

    /**
     * Treats epoch seconds as UTC wall-clock time, matching the toEpochSecond(UTC) values built in
     * the segment methods, so a round trip gives back the same text whatever the device's time
     * zone.
     */
    public static String formatEpochSecond(long current_value) {
        LocalDateTime date_time = LocalDateTime.ofEpochSecond(current_value, 0, ZoneOffset.UTC);
        return dbDateTimeFormatter.format(date_time);
    }

    /**
     * Quantity change per day between two stored times: (home - neighbour) / minutes × 1440.
     * Example: 3 units over 2880 minutes gives 1.5. Zero minutes or an unparseable time gives 0.
     * Category 1 reports only decreases, as positive numbers; category 3 turns negatives into 0;
     * other categories keep the sign.
     */
    public static double computeRatePerDay(int category, String home_time_text,
                                           double home_consumedQuantity, String neighbour_time_text,
                                           double neighbour_consumedQuantity) {
        Date home_date_time = null;
        Date neighbour_date_time = null;

        try {
            home_date_time = dbDateTimeParser.parse(home_time_text);
        } catch (ParseException ex) {
            // Ignore exception.
        }
        try {
            neighbour_date_time = dbDateTimeParser.parse(neighbour_time_text);
        } catch (ParseException ex) {
            // Ignore exception.
        }
        double time_difference_millis;
        double time_difference_minutes;
        double time_difference_days = 0;
        if (home_date_time != null && neighbour_date_time != null) {
            time_difference_millis = home_date_time.getTime() - neighbour_date_time.getTime();
            time_difference_minutes = time_difference_millis / 60000;
            if (time_difference_minutes != 0) {
                double consumed_difference = home_consumedQuantity - neighbour_consumedQuantity;
                time_difference_days = consumed_difference / time_difference_minutes * (24 * 60);
                // Results between -0.005 and 0 become 0, the same rule as roundNegligibleToZero.
                if (time_difference_days < 0 && time_difference_days > -0.005) {
                    time_difference_days = 0;
                }
            }
        }
        switch (category) {
            case 1:
                if (time_difference_days > 0) {
                    time_difference_days = 0;
                } else {
                    time_difference_days = time_difference_days * -1;
                }
                break;
            case 3:
                if (time_difference_days < 0) {
                    time_difference_days = 0;
                }
                break;
        }

        return time_difference_days;
    }

    /**
     * End minus start in fractional minutes; the unset marker when either string is short or
     * unparseable. The Calendar copies give the same millis as the parsed dates.
     */
    public static double minutesBetween(String dbTime_start, String dbTime_end) {
        double minutes_between = 12345.09876;
        if (dbTime_start.length() > 10 && dbTime_end.length() > 10) {
            Date date_start, date_end;
            date_start = null;
            date_end = null;
            try {
                date_start = dbDateTimeParser.parse(dbTime_start);
            } catch (ParseException ex1) {
                // Ignore exception.
            }
            if (date_start != null) {
                try {
                    date_end = dbDateTimeParser.parse(dbTime_end);
                } catch (ParseException ex2) {
                    // Ignore exception.
                }
                if (date_end != null) {
                    Calendar calendar_start = Calendar.getInstance();
                    calendar_start.setTime(date_start);
                    Calendar calendar_end = Calendar.getInstance();
                    calendar_end.setTime(date_end);
                    minutes_between = ((double) calendar_end.getTimeInMillis() - calendar_start.getTimeInMillis()) / 60000;
                }
            }
        }
        return minutes_between;
    }

    /**
     * Minutes from day 1 at 00:00 to the last day at 23:59 of the date's month, plus one: a 30-day
     * month gives 43199 + 1 = 43200. The input's milliseconds stay in both ends and cancel out.
     * The default time zone is used, so a month with a daylight-saving change differs by 60. A
     * null date gives 0.
     */
    public static double minutesInMonth(Date date) {
        double minutes_in_month = 0;
        if (date != null) {
            Calendar temporary_calendar = Calendar.getInstance();
            temporary_calendar.setTime(date);
            temporary_calendar.set(Calendar.DAY_OF_MONTH, temporary_calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
            temporary_calendar.set(Calendar.HOUR_OF_DAY, 23);
            temporary_calendar.set(Calendar.MINUTE, 59);
            temporary_calendar.set(Calendar.SECOND, 0);
            Date last_date_of_month = temporary_calendar.getTime();
            temporary_calendar.set(Calendar.DAY_OF_MONTH, 1);
            temporary_calendar.set(Calendar.HOUR_OF_DAY, 0);
            temporary_calendar.set(Calendar.MINUTE, 0);
            temporary_calendar.set(Calendar.SECOND, 0);
            Date begin_of_month_date = temporary_calendar.getTime();
            minutes_in_month = (double) (last_date_of_month.getTime() - begin_of_month_date.getTime()) / 60000 + 1;
        }
        return minutes_in_month;
    }

    /**
     * Left-pads with zeros up to length; longer numbers come back unchanged. A minus sign counts
     * toward the length and the zeros go before it: -5 padded to length 3 gives "0-5".
     */
    public static String padWithZeros(int numberValue, int length) {
        String number_string = String.valueOf(numberValue);
        while (number_string.length() < length) {
            number_string = "0" + number_string;
        }
        return number_string;
    }

    /**
     * With setting 1, returns min and max of getValueTwo seeded from the first entry; otherwise
     * min and max of getUnitPrice, ignoring unset markers, with both unset if every price is
     * unset. An empty list gives -1 and -1, and the third field is always -1.
     */
    public static ValueRange computeMinMaxValues(List<DataPoint> list_parameter,
                                                 int checking_factor_setting) {
        double max_range = -1;
        double min_range = -1;
        double range_total = -1;
        int read_list_index;
        DataPoint entry;
        double current_value;

        if (!list_parameter.isEmpty()) {
            if (checking_factor_setting == 1) {
                max_range = list_parameter.get(0).getValueTwo();
                min_range = list_parameter.get(0).getValueTwo();
                if (list_parameter.size() > 1) {
                    for (read_list_index = 1; read_list_index < list_parameter.size(); read_list_index++) {
                        entry = list_parameter.get(read_list_index);
                        if (entry != null) {
                            current_value = entry.getValueTwo();
                            if (current_value < min_range) {
                                min_range = current_value;
                            }
                            if (current_value > max_range) {
                                max_range = current_value;
                            }
                        }
                    }
                }
            } else {
                max_range = 12345.09876;
                min_range = 12345.09876;
                for (read_list_index = 0; read_list_index < list_parameter.size(); read_list_index++) {
                    entry = list_parameter.get(read_list_index);
                    if (entry != null) {
                        current_value = entry.getUnitPrice();
                        if (current_value != 12345.09876) {
                            if (min_range == 12345.09876) {
                                min_range = current_value;
                            } else if (current_value < min_range) {
                                min_range = current_value;
                            }
                            if (max_range == 12345.09876) {
                                max_range = current_value;
                            } else if (current_value > max_range) {
                                max_range = current_value;
                            }
                        }
                    }
                }
            }
        }

        return new ValueRange(min_range, max_range, range_total);
    }

    /**
     * Least-squares line through (x, y) points, returning {intercept, slope}: slope = (mean(xy) -
     * mean(x)·mean(y)) / (mean(x²) - mean(x)²) and intercept = mean(y) - slope·mean(x). Example:
     * (0,1), (1,3), (2,5) give slope 2 and intercept 1.
     */
    public static double[] linearRegression(List<DataPoint> inputList,
                                            int checking_factor_setting,
                                            int baseQuantityId,
                                            double time_deviation,
                                            double xValueBase,
                                            double yValueBase,
                                            int valueStage) {

        double sum_time_deviation = 0;
        double sum_quantity_deviation = 0;
        double avg_time_deviation;
        double avg_quantity_deviation;
        double avg_time_deviation_by_quantity_deviation;
        double sum_quadratic_time_deviation = 0;
        double avg_quadratic_time_deviation;
        double regression_slope;
        int read_list_index;
        double transformed_time_value, transformed_quantity_value;
        double function_parameter;
        double sum_time_quantity_product = 0;

        // In value stage 1 the points come from the first n entries: the whole list for settings
        // 0, 3, 4 and 9, and all but the last entry otherwise.
        if (valueStage == 1) {
            if (checking_factor_setting == 0 |
                    checking_factor_setting == 9 |
                    checking_factor_setting == 3 |
                    checking_factor_setting == 4) {
                function_parameter = inputList.size();
            } else {
                function_parameter = inputList.size() - 1;
            }
            for (read_list_index = 0; read_list_index < function_parameter; read_list_index++) {
                // X value relative and scaled to the first entry time.
                if (baseQuantityId < 4) {
                    transformed_time_value = (inputList.get(read_list_index).getTimestamp() - time_deviation) / 60000.0 + xValueBase;
                } else {
                    // X value scaled in minutes.
                    transformed_time_value = inputList.get(read_list_index).getTimestamp() / 60000.0 - xValueBase;
                }
                sum_time_deviation += transformed_time_value;
                sum_quadratic_time_deviation += (transformed_time_value * transformed_time_value);
                // Y value.
                if (checking_factor_setting == 1 | checking_factor_setting == 5) {
                    transformed_quantity_value = inputList.get(read_list_index).getValue();
                } else {
                    transformed_quantity_value = inputList.get(read_list_index).getValueTwo() - yValueBase;
                }
                sum_quantity_deviation += transformed_quantity_value;
                sum_time_quantity_product = sum_time_quantity_product + transformed_time_value * transformed_quantity_value;
            }
        } else {
            // Other stages use only entries with a set unit price, which becomes y;
            // function_parameter counts those points.
            function_parameter = 0;
            for (read_list_index = 0; read_list_index < inputList.size(); read_list_index++) {
                // Y value (continuous record keeping).
                transformed_quantity_value = inputList.get(read_list_index).getUnitPrice();
                if (transformed_quantity_value != 12345.09876) {
                    // X value relative and scaled to the first entry time.
                    function_parameter++;
                    transformed_time_value = (inputList.get(read_list_index).getTimestamp() - time_deviation) / 60000.0 + xValueBase;
                    sum_quadratic_time_deviation += (transformed_time_value * transformed_time_value);
                    sum_time_quantity_product = sum_time_quantity_product + transformed_time_value * transformed_quantity_value;
                    sum_time_deviation += transformed_time_value;
                    sum_quantity_deviation += transformed_quantity_value;
                }
            }
        }

        // With no points the means are 0/0 and the result is NaN; with all x equal the slope's
        // denominator is 0.
        avg_time_deviation = (sum_time_deviation / function_parameter);
        avg_quantity_deviation = (sum_quantity_deviation / function_parameter);
        avg_time_deviation_by_quantity_deviation = (sum_time_quantity_product / function_parameter);
        avg_quadratic_time_deviation = (sum_quadratic_time_deviation / function_parameter);
        regression_slope = avg_time_deviation_by_quantity_deviation - avg_time_deviation * avg_quantity_deviation;
        regression_slope = regression_slope / (avg_quadratic_time_deviation - avg_time_deviation * avg_time_deviation);

        double regression_y_axis_offset =
                avg_quantity_deviation - avg_time_deviation * (regression_slope);
        return new double[]{regression_y_axis_offset, regression_slope};
    }

    /**
     * Mean of the nonzero getValue values; 0 when all are zero, and the unset marker for an empty
     * list.
     */
    public static double averageValue(List<DataPoint> entry_list) {
        double average_value = 12345.09876;
        double run_value = 0;
        int hit_count = 0;
        if (!entry_list.isEmpty()) {
            for (int list_index = 0; list_index < entry_list.size(); list_index++) {
                if (entry_list.get(list_index).getValue() != 0) {
                    run_value += entry_list.get(list_index).getValue();
                    hit_count++;
                }
            }
            if (hit_count > 0) {
                run_value = run_value / hit_count;
            }
            average_value = run_value;
        }
        return average_value;
    }

    /**
     * Same as averageValue, but only values above 0 count.
     */
    public static double averagePositiveValue(List<DataPoint> entry_list) {
        double average_value = 12345.09876;
        double run_value = 0;
        int hit_count = 0;
        if (!entry_list.isEmpty()) {
            for (int list_index = 0; list_index < entry_list.size(); list_index++) {
                if (entry_list.get(list_index).getValue() > 0) {
                    run_value += entry_list.get(list_index).getValue();
                    hit_count++;
                }
            }
            if (hit_count > 0) {
                run_value = run_value / hit_count;
            }
            average_value = run_value;
        }
        return average_value;
    }

    /**
     * Mean of the set getConsumption24h values; 0 when none is set and -1 for an empty list.
     */
    public static double averageQuantity(List<DataPoint> entry_list) {
        double average_quantity_value = -1;
        double quantity_value = 0;
        if (!entry_list.isEmpty()) {
            int hit_count = 0;
            for (int list_index = 0; list_index < entry_list.size(); list_index++) {
                if (entry_list.get(list_index).getConsumption24h() != 12345.09876) {
                    quantity_value += entry_list.get(list_index).getConsumption24h();
                    hit_count++;
                }
            }
            average_quantity_value = quantity_value;
            if (hit_count > 0) {
                average_quantity_value = quantity_value / hit_count;
            }
        }
        return average_quantity_value;
    }

    /**
     * Sets each entry's value to its rate per day against the last entry of the list, with
     * category 0 so the sign is kept; the last entry itself gets 0 because its time gap is zero.
     */
    public static List<DataPoint> computeRatesForList(List<DataPoint> entry_list) {
        String home_time_text, neighbour_time_text;
        double home_consumedQuantity, neighbour_consumedQuantity;
        double consumption_value;
        if (entry_list != null && !entry_list.isEmpty()) {
            int list_size = entry_list.size();
            for (int index = 0; index < list_size; index++) {
                home_time_text = entry_list.get(index).getDateTime();
                home_consumedQuantity = entry_list.get(index).getValueTwo();
                neighbour_time_text = entry_list.get(list_size - 1).getDateTime();
                neighbour_consumedQuantity = entry_list.get(list_size - 1).getValueTwo();
                consumption_value = computeRatePerDay(0, home_time_text,
                        home_consumedQuantity, neighbour_time_text,
                        neighbour_consumedQuantity);
                entry_list.get(index).setValue(consumption_value);
            }
        }
        return entry_list;
    }

    /**
     * Replaces the list with running totals of positive steps. Walking from the last entry to the
     * first, each entry is compared with the one at the next higher index: is_periodic takes entry
     * minus that neighbour, otherwise neighbour minus entry. Positive steps add to the total and
     * give a per-day rate; other steps give rate 0.
     */
    public static List<DataPoint> computeDifferenceList(List<DataPoint> entry_list, boolean is_periodic) {
        double cumulative_consumption_add = 0, consumption_per_day;
        List<DataPoint> history_list = new ArrayList<>();
        DataPoint entry;
        DataPoint previous_entry = null;

        if (entry_list != null && entry_list.size() > 1) {
            for (int index = entry_list.size() - 1; index >= 0; index--) {
                entry = entry_list.get(index);
                if (entry != null) {
                    if (index < entry_list.size() - 1 && previous_entry != null) {
                        double minuend;
                        double subtrahend;
                        if (is_periodic) {
                            minuend = entry.getValueTwo();
                            subtrahend = previous_entry.getValueTwo();
                        } else {
                            minuend = previous_entry.getValueTwo();
                            subtrahend = entry.getValueTwo();
                        }
                        // Example without is_periodic: neighbour 50 and entry 40 give 10, which is
                        // added to the total; with is_periodic the same pair gives -10 and is left
                        // out.
                        double difference = minuend - subtrahend;
                        if (difference > 0) {
                            cumulative_consumption_add += difference;
                            // The step is passed as the home quantity with 0 for the neighbour, so
                            // the result is the step per day over the time gap.
                            consumption_per_day = computeRatePerDay(0, entry.getDateTime(),
                                    difference, previous_entry.getDateTime(), 0.0);
                        } else {
                            consumption_per_day = 0;
                        }
                    } else {
                        consumption_per_day = 0;
                    }
                    history_list.add(new DataPoint(entry.getDateTime(),
                            emptyString(),
                            cumulative_consumption_add,
                            emptyString(),
                            consumption_per_day,
                            entry.getCounterType(),
                            entry.getEncodedValue(),
                            0,
                            0,
                            "",
                            0L));
                    previous_entry = entry;
                }
            }
            // The list is refilled in its original order only when more than one entry was built;
            // otherwise it is left empty.
            clearList(entry_list);
            if (history_list.size() > 1) {
                for (int index = history_list.size() - 1; index >= 0; index--) {
                    entry = history_list.get(index);
                    if (entry != null) {
                        entry_list.add(entry);
                    }
                }
            }
        }
        return entry_list;
    }

    /**
     * Formats millis with the local date pattern in the default time zone.
     */
    public static String formatDate(long UTC_time) {
        return dateFormat.format(UTC_time);
    }

    public static String formatTime(long unix_time) {
        return timeFormat.format(unix_time);
    }

    /**
     * Returns an upper-case label for each of the three patterns initDisplayFormats can pick, with
     * its own letters for dd.MM.yyyy; any other value gives an empty string. datePattern is
     * dereferenced, so initDisplayFormats must have run.
     */
    public static String getDatePatternLabel() {
        String pattern_label = emptyString();
        if (datePattern.equals("MM/dd/yyyy")) {
            pattern_label = "MM/DD/YYYY";
        } else if (datePattern.equals("dd/MM/yyyy")) {
            pattern_label = "DD/MM/YYYY";
        } else if (datePattern.equals("dd.MM.yyyy")) {
            pattern_label = "TT.MM.JJJJ";
        }
        return pattern_label;
    }

    /**
     * Keeps the hue, cuts saturation to 22.5% and sets full brightness. Example: a fully saturated
     * colour ends at saturation 0.225 and value 1. HSVToColor returns an opaque colour, so any
     * input alpha is lost.
     */
    public static int lightenColor(int color) {
        float hsv[];
        hsv = hsvBuffer;
        Color.colorToHSV(color, hsv);
        hsv[1] *= 0.225f;
        hsv[2] = 1.0f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Multiplies saturation by 0.9 and brightness by 0.7 while keeping the hue; the result is
     * opaque.
     */
    public static int darkenColor(int color) {
        float hsv[];
        hsv = hsvBuffer;
        Color.colorToHSV(color, hsv);
        hsv[1] *= 0.9f;
        hsv[2] *= 0.7f;
        return Color.HSVToColor(hsv);
    }

    /**
     * Sums countUnfinished over a counter and every counter chained after it. It opens and closes
     * its own database handle, and returns 0 when the database does not open.
     */
    public static int countRecords(Context context, long measured_quantity_record_id) {
        long neighbour_measured_quantity_record_id = -1;
        int record_count = 0;
        ConsumptionDatabase databaseHandler = new ConsumptionDatabase(context, "consumption_database_4.db", 2);
        databaseHandler.open();
        if (databaseHandler.isOpen()) {
            long target_measured_quantity_record_id = measured_quantity_record_id;
            while (neighbour_measured_quantity_record_id == -1) {
                // Get the counter number of the current measurement method.
                String search_item_string = longToString(target_measured_quantity_record_id);
                // Search all records.
                record_count = record_count + databaseHandler.countUnfinished(search_item_string);
                // Determine whether counter is neighbour to another counter.
                ConsumptionStats consumptionStats = findChainedCounter(target_measured_quantity_record_id);
                if (consumptionStats != null) {
                    target_measured_quantity_record_id = consumptionStats.getRecordId();
                } else {
                    neighbour_measured_quantity_record_id = target_measured_quantity_record_id;
                }
            }
            databaseHandler.close();
        }
        return record_count;
    }

    /**
     * Returns the first counter whose getCreatedAt value equals the given id, the link the chain
     * methods follow from one counter to the next; ids of 0 or below give null.
     */
    private static ConsumptionStats findChainedCounter(long label) {
        ConsumptionStats consumptionStats = null;
        if (label > 0) {
            for (int index = 0; index < settings.getItems().size() &&
                    consumptionStats == null; index++) {
                consumptionStats = settings.getItems().get(index);
                if (consumptionStats != null) {
                    if (consumptionStats.getCreatedAt() != label) {
                        consumptionStats = null;
                    }
                }
            }
        }
        return consumptionStats;
    }

    /**
     * Follows links until no counter points to the current id and returns that last id; a cycle of
     * links would keep the loop running forever.
     */
    private static long findRootCounterId(long counter_record_id) {
        long root_counter_id = -1L;
        while (root_counter_id == -1L) {
            ConsumptionStats chained_counter = findChainedCounter(counter_record_id);
            if (chained_counter != null) {
                counter_record_id = chained_counter.getRecordId();
                continue;
            }
            root_counter_id = counter_record_id;
        }
        return root_counter_id;
    }

    /**
     * Same walk, returning the number of the last counter reached. That id must belong to a known
     * counter, and the loop only ends once the number found is non-empty.
     */
    public static String getRootCounterNumber(long counter_record_id) {
        String counter_number = emptyString();
        while (counter_number.isEmpty()) {
            ConsumptionStats chained_counter = findChainedCounter(counter_record_id);
            if (chained_counter != null) {
                counter_record_id = chained_counter.getRecordId();
                continue;
            }
            counter_number = findCounterById(counter_record_id).getCounterNumber();
        }
        return counter_number;
    }

    /**
     * Diagram type 4 takes the range from AnalyseDataActivity's entries: the last entry's date
     * starts it and the first entry's ends it. Otherwise the database decides: start is the
     * current counter's first date and end the previous counter's last date, each falling back to
     * the other counter when "---". The counter with counterRecordId must exist, since its tariff
     * index is read.
     */
    public static void applyDateRange(DiagramSettings diagramSettings, ConsumptionDatabase databaseHandler, String previousCounterNumber, String currentCounterNumber, long counterRecordId) {
        if (AnalyseDataActivity.diagramType == 4) {
            List<DataPoint> entries = AnalyseDataActivity.entries;
            if (entries != null && !entries.isEmpty()) {
                diagramSettings.setStartDate(entries.get(entries.size() - 1).formatDate());
                diagramSettings.setEndDate(AnalyseDataActivity.entries.get(0).formatDate());
            }
            return;
        }
        ConsumptionStats stats = findCounterById(counterRecordId);
        String first_date = databaseHandler.getMinDateTimeFormatted(currentCounterNumber, stats.getTariffIndex(true));
        diagramSettings.setStartDate(first_date.equals("---") ? databaseHandler.getMinDateTimeFormatted(previousCounterNumber, stats.getTariffIndex(true)) : first_date);
        String last_date = databaseHandler.getMaxDateTime(previousCounterNumber);
        diagramSettings.setEndDate(last_date.equals("---") ? databaseHandler.getMaxDateTime(currentCounterNumber) : last_date);
    }

    /**
     * Writes "(id)[value];" for each counter with a nonzero average, the format applyStoredValues
     * reads back. formatPlainNumber avoids grouping and exponents, so an average of 2.5 for
     * counter 4 gives "(4)[2.5];".
     */
    public static String formatCounterValues(List<ConsumptionStats> list) {
        String formatted_internal_record_ids = emptyString();
        if (list != null && !list.isEmpty()) {
            for (int index = 0; index < list.size(); index++) {
                ConsumptionStats stats = list.get(index);
                if (stats != null && stats.getAverage() != 0.0) {
                    formatted_internal_record_ids = formatted_internal_record_ids + "(" + longToString(stats.getRecordId()) + ")[" + formatPlainNumber(stats.getAverage()) + "];";
                }
            }
        }
        return formatted_internal_record_ids;
    }

    /**
     * The same "---" text compared against database results above and returned by reformatDate for
     * bad input.
     */
    public static String getPlaceholder() {
        return "---";
    }

    /**
     * false gives "0" and true gives MainActivity.trueFlag; the settings parser reads a flag as
     * true only when it is "1".
     */
    public static String boolToString(boolean input_parameter) {
        String output_string = "0";
        if (input_parameter) {
            output_string = MainActivity.trueFlag;
        }
        return output_string;
    }

    /**
     * Empty strings and values outside the int range are not integers.
     */
    public static boolean isInteger(String source_string) {
        boolean is_integer = true;
        if (!source_string.isEmpty()) {
            try {
                Integer.parseInt(source_string);
            } catch (NumberFormatException ex) {
                is_integer = false;
            }
        } else {
            is_integer = false;
        }
        return is_integer;
    }

    public static boolean isLong(String source_string) {
        boolean is_long = true;
        if (!source_string.isEmpty()) {
            try {
                Long.parseLong(source_string);
            } catch (NumberFormatException ex) {
                is_long = false;
            }
        } else {
            is_long = false;
        }
        return is_long;
    }

    public static int boolToInt(boolean input_parameter) {
        int output_int = 0;
        if (input_parameter) {
            output_int = 1;
        }
        return output_int;
    }

    /**
     * Strips the 10000, 1000 and 100 offsets, then the category offset 50, 30, 20 or 10, leaving
     * the number within its category. Example: 11123 becomes 1123, 123, 23 and finally 3;
     * getCategoryIndex maps the same offsets to a group.
     */
    public static int getBaseValue(int base_value) {
        // Extended categories:
        if (base_value >= 10000) {
            base_value = base_value - 10000;
        }
        if (base_value >= 1000) {
            base_value = base_value - 1000;
        }
        if (base_value >= 100) {
            base_value = base_value - 100;
        }
        // Categories:
        if (base_value >= 50) {
            base_value = base_value - 50;
        } else if (base_value >= 30) {
            base_value = base_value - 30;
        } else if (base_value >= 20) {
            base_value = base_value - 20;
        } else if (base_value >= 10) {
            base_value = base_value - 10;
        }
        return base_value;
    }

    /**
     * Names for category numbers 1..32 and 50 and counter types 100..142; 6, 103, 110 and 120 give
     * "---", and any other number gets the default resource. Some names are joined from several
     * resource strings.
     */
    public static String getCategoryName(Context context, int category_number) {
        String category_name;
        switch (category_number) {
            case 1:
                category_name = context.getString(2131690678);
                break;
            case 2:
                category_name = context.getString(2131690082);
                break;
            case 3:
                category_name = context.getString(2131690083);
                break;
            case 4:
                category_name = context.getString(2131690102);
                break;
            case 5:
                category_name = context.getString(2131690098);
                break;
            case 6:
                category_name = "---";
                break;
            case 7:
                category_name = context.getString(2131690004);
                break;
            case 8:
                category_name = context.getString(2131690081);
                break;
            case 9:
                category_name = context.getString(2131689775);
                break;
            case 10:
                category_name = context.getString(2131689781);
                break;
            case 11:
                category_name = context.getString(2131690827);
                break;
            case 12:
                category_name = context.getString(2131690832);
                break;
            case 13:
                category_name = context.getString(2131690841);
                break;
            case 14:
                category_name = context.getString(2131689864);
                break;
            case 15:
                category_name = context.getString(2131689714);
                break;
            case 16:
                category_name = context.getString(2131689862);
                break;
            case 17:
                category_name = context.getString(2131690628);
                break;
            case 18:
                category_name = context.getString(2131690613);
                break;
            case 19:
                category_name = context.getString(2131690634) + context.getString(2131690635);
                break;
            case 20:
                category_name = context.getString(2131690679);
                break;
            case 21:
                category_name = context.getString(2131690614) + context.getString(2131690615);
                break;
            case 22:
                category_name = context.getString(2131690636) + " " + context.getString(2131690637)
                        + context.getString(2131690638) + context.getString(2131690639)
                        + context.getString(2131690640);
                break;
            case 23:
                category_name = context.getString(2131690620);
                break;
            case 24:
                category_name = context.getString(2131690618);
                break;
            case 25:
                category_name = context.getString(2131690626);
                break;
            case 26:
                category_name = context.getString(2131690621);
                break;
            case 27:
                category_name = context.getString(2131690619);
                break;
            case 28:
                category_name = context.getString(2131690680);
                break;
            case 29:
                category_name = context.getString(2131690604) + context.getString(2131690605);
                break;
            case 30:
                category_name = context.getString(2131690606) + " " + context.getString(2131690607)
                        + context.getString(2131690608) + context.getString(2131690609)
                        + context.getString(2131690610);
                break;
            case 31:
                category_name = context.getString(2131690641) + " " + context.getString(2131690642)
                        + context.getString(2131690643) + context.getString(2131690644);
                break;
            case 32:
                category_name = context.getString(2131689865);
                break;
            case 50:
                category_name = context.getString(2131690162);
                break;
            // Counter types:
            case 100:
                category_name = context.getString(2131690300);
                break;
            case 101:
                category_name = context.getString(2131690299);
                break;
            case 102:
                category_name = context.getString(2131690008);
                break;
            case 103:
            case 110:
            case 120:
                category_name = "---";
                break;
            case 104:
                category_name = context.getString(2131690302);
                break;
            case 105:
                category_name = context.getString(2131690799);
                break;
            case 106:
                category_name = context.getString(2131690531);
                break;
            case 107:
                category_name = context.getString(2131690557);
                break;
            case 108:
                category_name = context.getString(2131690580);
                break;
            case 109:
                category_name = context.getString(2131690283);
                break;
            case 111:
                category_name = context.getString(2131690285);
                break;
            case 112:
                category_name = context.getString(2131690384);
                break;
            case 113:
                category_name = context.getString(2131690099);
                break;
            case 114:
                category_name = context.getString(2131689820);
                break;
            case 115:
                category_name = context.getString(2131690688);
                break;
            case 116:
                category_name = context.getString(2131690689);
                break;
            case 117:
                category_name = context.getString(2131690907);
                break;
            case 118:
                category_name = context.getString(2131690288);
                break;
            case 119:
                category_name = context.getString(2131690028);
                break;
            case 121:
                category_name = context.getString(2131689940);
                break;
            case 122:
                category_name = context.getString(2131690376);
                break;
            case 123:
                category_name = context.getString(2131690101);
                break;
            case 124:
                category_name = context.getString(2131690440);
                break;
            case 125:
                category_name = context.getString(2131690428);
                break;
            case 126:
                category_name = context.getString(2131690372);
                break;
            case 127:
                category_name = context.getString(2131690003);
                break;
            case 128:
                category_name = context.getString(2131690370);
                break;
            case 129:
                category_name = context.getString(2131690289);
                break;
            case 130:
                category_name = context.getString(2131690290);
                break;
            case 131:
                category_name = context.getString(2131690139);
                break;
            case 132:
                category_name = context.getString(2131689926);
                break;
            case 133:
                category_name = context.getString(2131690176);
                break;
            case 134:
                category_name = context.getString(2131690398);
                break;
            case 135:
                category_name = context.getString(2131690291);
                break;
            case 136:
                category_name = context.getString(2131690292);
                break;
            case 137:
                category_name = context.getString(2131690403);
                break;
            case 138:
                category_name = context.getString(2131690402);
                break;
            case 139:
                category_name = context.getString(2131690411);
                break;
            case 140:
                category_name = context.getString(2131690413);
                break;
            case 141:
                category_name = context.getString(2131690412);
                break;
            case 142:
                category_name = context.getString(2131690414);
                break;
            default:
                category_name = context.getString(2131690669);
                break;
        }
        return category_name;
    }

    /**
     * Type names for 1..13, 20..34 and 100..102; any other number gets the same default resource
     * as getCategoryName.
     */
    public static String getCounterTypeName(Context context, int type_number) {
        String type_name;
        switch (type_number) {
            case 1:
                type_name = context.getString(2131690691);
                break;
            case 2:
                type_name = context.getString(2131690603);
                break;
            case 3:
                type_name = context.getString(2131690103);
                break;
            case 4:
                type_name = context.getString(2131690100);
                break;
            case 5:
                type_name = context.getString(2131690009);
                break;
            case 6:
                type_name = context.getString(2131690088);
                break;
            case 7:
                type_name = context.getString(2131690527);
                break;
            case 8:
                type_name = context.getString(2131690842);
                break;
            case 9:
                type_name = context.getString(2131690301);
                break;
            case 10:
                type_name = context.getString(2131690571);
                break;
            case 11:
                type_name = context.getString(2131689941);
                break;
            case 12:
                type_name = context.getString(2131689927);
                break;
            case 13:
                type_name = context.getString(2131690429);
                break;
            case 20:
                type_name = context.getString(2131689764);
                break;
            case 21:
                type_name = context.getString(2131690632);
                break;
            case 22:
                type_name = context.getString(2131690616);
                break;
            case 23:
                type_name = context.getString(2131690645);
                break;
            case 24:
                type_name = context.getString(2131690611);
                break;
            case 25:
                type_name = context.getString(2131690617);
                break;
            case 26:
                type_name = context.getString(2131690646);
                break;
            case 27:
                type_name = context.getString(2131690624);
                break;
            case 28:
                type_name = context.getString(2131690622);
                break;
            case 29:
                type_name = context.getString(2131690908);
                break;
            case 30:
                type_name = context.getString(2131690627);
                break;
            case 31:
                type_name = context.getString(2131690625);
                break;
            case 32:
                type_name = context.getString(2131690623);
                break;
            case 33:
                type_name = context.getString(2131690612);
                break;
            case 34:
                type_name = context.getString(2131690647);
                break;
            case 100:
                type_name = context.getString(2131690146);
                break;
            case 101:
                type_name = context.getString(2131690163);
                break;
            case 102:
                type_name = context.getString(2131690177);
                break;
            default:
                type_name = context.getString(2131690669);
                break;
        }
        return type_name;
    }

    /**
     * Default names for symbol numbers 0..3; any other number gives an empty string.
     */
    private static String getDefaultCounterName(Context context, int period_index) {
        String default_label = emptyString();
        switch (period_index) {
            case 0:
                default_label = context.getString(2131689563);
                break;
            case 1:
                default_label = context.getString(2131689564);
                break;
            case 2:
                default_label = context.getString(2131689565);
                break;
            case 3:
                default_label = context.getString(2131689566);
                break;
        }
        return default_label;
    }

    /**
     * Sets the shown name of each of the three consumables to the default for its symbol number,
     * or to its custom name when the standard-name option is off.
     */
    public static void updateConsumableNames(Context context) {
        for (int index = 0; index < 3; index++) {
            int symbol = settings.getConsumableSymbolNumber(index);
            if (settings.isStandardConsumableName(index)) {
                settings.setShownConsumableName(index, getDefaultCounterName(context, symbol));
            } else {
                settings.setShownConsumableName(index, settings.getCustomConsumableName(index));
            }
        }
    }

    /**
     * Counts months as year × 12 + month from UTC epoch seconds, so consecutive months differ by 1
     * across year ends too: December is 12·Y + 12 and the next January 12·Y + 13. -1 stays -1.
     */
    public static long epochToMonthIndex(long epoch_second) {
        long month_index = -1;
        if (epoch_second != -1) {
            LocalDateTime date_time = LocalDateTime.ofEpochSecond(epoch_second, 0, ZoneOffset.UTC);
            month_index = date_time.getMonthValue() + (date_time.getYear() * 12L);
        }
        return month_index;
    }

    /**
     * Checks the same file that readCachedRecords reads and deleteBackupFile removes.
     */
    public static boolean backupFileExists(Context context) {
        File file = new File(context.getFilesDir().getPath() + "/consumptiondatamanager_vc.dat");
        return file.exists();
    }

    public static void deleteBackupFile(Context context) {
        File file = new File(context.getFilesDir().getPath() + "/consumptiondatamanager_vc.dat");
        file.delete();
    }

    /**
     * Refills backupBuilder with key=value lines, each ending in MainActivity.lineSeparator.
     * Booleans go through boolToString and numbers through longToString, and two values pass
     * through unscrambleToken.
     */
    public static void buildSettingsBackup(Context context) {
        backupBuilder.setLength(0);
        backupBuilder.append("App_version=");
        backupBuilder.append("1.11.2");
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Background_style=");
        backupBuilder.append(longToString(settings.getBackgroundStyle()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Counter_record_list_style=");
        backupBuilder.append(longToString(settings.getRecordListStyle()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Backup_location=");
        backupBuilder.append(longToString(settings.getBackupLocation()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Show_welcome=");
        backupBuilder.append(boolToString(settings.isShowWelcome()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Show_tip=");
        backupBuilder.append(boolToString(settings.isShowTip()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Show_note_quick_counter_selection=");
        backupBuilder.append(boolToString(settings.isShowNoteQuickCounterSelection()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Show_note_counter_dashboard=");
        backupBuilder.append(boolToString(settings.isShowNoteCounterDashboard()));
        backupBuilder.append(MainActivity.lineSeparator);
        // Show_message is written only when its value is 2; other values leave the key out
        // entirely.
        if (settings.getShowMessage() == 2) {
            backupBuilder.append("Show_message=");
            backupBuilder.append(longToString(settings.getShowMessage()));
            backupBuilder.append(MainActivity.lineSeparator);
        }
        backupBuilder.append("Show_counter_dashboard=");
        backupBuilder.append(longToString(settings.getShowCounterDashboard()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Show_warning_before_exit=");
        backupBuilder.append(boolToString(settings.isShowWarningBeforeExit()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Show_counter_image_information=");
        backupBuilder.append(boolToString(settings.isShowCounterImageInformation()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Show_app_rating=");
        backupBuilder.append(longToString(settings.getShowAppRating()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Show_trends=");
        backupBuilder.append(boolToString(settings.isShowTrends()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Show_animation=");
        backupBuilder.append(boolToString(settings.isShowAnimation()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Show_new_button_style=");
        backupBuilder.append(longToString(settings.getShowNewButtonStyle()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Design_number_new=");
        backupBuilder.append(longToString(settings.getLayoutDesign()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Show_24hrs_tip=");
        backupBuilder.append(boolToString(settings.isShowDayTip()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Show_last_data_backup=");
        backupBuilder.append(boolToString(settings.isShowLastDataBackup()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Use_keypad=");
        backupBuilder.append(boolToString(settings.isKeypadUsed()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Use_second_keypad=");
        backupBuilder.append(boolToString(settings.isSecondKeypadUsed()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Autofill_highest_value=");
        backupBuilder.append(boolToString(settings.isAutofillHighest()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Reset_diagram_settings=");
        backupBuilder.append(boolToString(settings.isResetDiagramSettings()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Number_of_changes_for_reminder=");
        backupBuilder.append(longToString(settings.getNumberOfChangesForReminder()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Last_data_backup_on_this_device=");
        backupBuilder.append(settings.getLastLocalBackup());
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Last_data_backup_on_Google_Drive=");
        backupBuilder.append(settings.getLastDriveBackup());
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Reminder_record_frequency=");
        backupBuilder.append(longToString(settings.getReminderFrequency()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Reminder_record_time=");
        backupBuilder.append(settings.getReminderTime());
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Reminder_record_day=");
        backupBuilder.append(settings.getReminderDay());
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Puzzle_progress=");
        backupBuilder.append(unscrambleToken(context, longToString(settings.getPuzzleProgress())));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("User_flag=");
        String user_flag_info = emptyString();
        // The ten slot flags are concatenated into one string before it is transformed.
        for (int index = 0; index < 10; index++) {
            user_flag_info = user_flag_info + boolToString(settings.getSlotVisible(index));
        }
        backupBuilder.append(unscrambleToken(context, user_flag_info));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Trend_intervals=");
        backupBuilder.append(buildTrendIntervals());
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Pdf_page_format=");
        backupBuilder.append(longToString(settings.getPdfFormat()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Pdf_page_size=");
        backupBuilder.append(boolToString(settings.isDisplaySizeMode()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Pdf_page_background=");
        backupBuilder.append(longToString(settings.getPdfBackground()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Pdf_show_counter_details=");
        backupBuilder.append(boolToString(settings.isPdfCounterDetails()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Pdf_number_of_created_documents=");
        backupBuilder.append(longToString(settings.getPdfDocumentCount()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Diagram_color_set_number=");
        backupBuilder.append(longToString(settings.getColorSetNumber()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Lock_diagram_type=");
        backupBuilder.append(boolToString(settings.isLockDiagramType()));
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Backup_path=");
        backupBuilder.append(settings.getBackupFolder());
        backupBuilder.append(MainActivity.lineSeparator);
        backupBuilder.append("Image_path=");
        backupBuilder.append(settings.getImageFolder());
        backupBuilder.append(MainActivity.lineSeparator);
        // Consumable options:
        for (int index = 0; index < 3; index++) {
            String counter_number_string = longToString(index + 1);
            backupBuilder.append("Consumable_");
            backupBuilder.append(counter_number_string);
            backupBuilder.append("_name_is_standard=");
            backupBuilder.append(boolToString(settings.isStandardConsumableName(index)));
            backupBuilder.append(MainActivity.lineSeparator);
            // An empty custom name is replaced by "<empty>" in the settings themselves, not only
            // in the backup text.
            if (settings.getCustomConsumableName(index).isEmpty()) {
                settings.setCustomConsumableName(index, "<empty>");
            }
            backupBuilder.append("Consumable_");
            backupBuilder.append(counter_number_string);
            backupBuilder.append("_name_individual=");
            backupBuilder.append(settings.getCustomConsumableName(index));
            backupBuilder.append(MainActivity.lineSeparator);
            backupBuilder.append("Consumable_");
            backupBuilder.append(counter_number_string);
            backupBuilder.append("_symbol=");
            // The symbol number is appended as an int.
            backupBuilder.append(settings.getConsumableSymbolNumber(index));
            backupBuilder.append(MainActivity.lineSeparator);
        }
    }

    /**
     * Writes the current settings backup into the single settings record. The change counter is
     * increased only when the record exists.
     */
    public static void saveSettingsRecord(Context context, boolean show_message, boolean count_change) {
        ConsumptionDatabase databaseHandler = new ConsumptionDatabase(context, "consumption_database_4.db", 2);
        databaseHandler.open();
        // There is one settings record; when it is missing, nothing is written and only a coloured
        // message is shown if requested.
        DataPoint settings_record = databaseHandler.findSettingsRecord();
        if (settings_record != null) {
            // backupBuilder is rebuilt right before its text is stored, so the record always gets
            // the current settings.
            buildSettingsBackup(context);
            settings_record.setEncodedValue(backupBuilder.toString());
            settings_record.setCounterType(settings.getTertiaryText());
            databaseHandler.updateRecord(settings_record);
            if (show_message) {
                showToastMessage(context, context.getString(2131690844), Gravity.CENTER, -100);
            }
            if (count_change) {
                changeCount++;
                saveChangeCounters(context);
            }
        } else if (show_message) {
            SpannableString message = new SpannableString(context.getString(2131690843));
            message.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, 2131034191)), 0,
                    message.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            showSpannableToast(context, message, Gravity.CENTER, -100);
        }
        databaseHandler.close();
    }

    /**
     * Reversible text transform in three stages driven by five resource strings, with key_parts[4]
     * only as scratch: ten single characters are each replaced by a five-character sequence, every
     * character is shifted, then three single characters are each replaced by a six-character
     * sequence. decodeToken undoes the stages in reverse order, and encodeForUrl depends on that
     * round trip. Unexpected resource lengths give an empty result.
     */
    public static String unscrambleToken(Context context, String token) {
        String[] key_parts = {emptyString(), emptyString(), emptyString(), emptyString(), emptyString(), emptyString()};
        key_parts[0] = context.getString(2131689651);
        key_parts[1] = context.getString(2131689650);
        key_parts[2] = context.getString(2131689694);
        key_parts[3] = context.getString(2131690920);
        key_parts[5] = context.getString(2131689617);
        String prepared;
        // The length checks cover every charAt index used below; when they fail, prepared stays
        // empty.
        if (key_parts[0].length() == 26 && key_parts[1].length() == 26 && key_parts[2].length() == 10 && key_parts[3].length() == 27
                && key_parts[5].length() == 7) {
            // Replacements run left to right, so a later one also sees characters inserted by
            // earlier ones; decodeToken mirrors this order backwards, and the two chains have to
            // change together.
            prepared = token.replace(Character.toString(key_parts[1].charAt(17)), Character.toString(key_parts[2].charAt(9)) + key_parts[1].charAt(21)
                            + key_parts[1].charAt(6) + key_parts[2].charAt(6) + key_parts[0].charAt(10))
                    .replace(Character.toString(key_parts[1].charAt(2)), Character.toString(key_parts[1].charAt(22)) + key_parts[1].charAt(9)
                            + key_parts[2].charAt(5) + key_parts[0].charAt(0) + key_parts[0].charAt(19))
                    .replace(Character.toString(key_parts[1].charAt(16)), Character.toString(key_parts[1].charAt(8)) + key_parts[1].charAt(1)
                            + key_parts[0].charAt(15) + key_parts[2].charAt(1) + key_parts[0].charAt(18))
                    .replace(Character.toString(key_parts[5].charAt(0)), Character.toString(key_parts[2].charAt(8)) + key_parts[1].charAt(23)
                            + key_parts[1].charAt(18) + key_parts[0].charAt(2) + key_parts[1].charAt(8))
                    .replace(Character.toString(key_parts[5].charAt(1)), Character.toString(key_parts[1].charAt(12)) + key_parts[0].charAt(24)
                            + key_parts[1].charAt(15) + key_parts[2].charAt(4) + key_parts[2].charAt(1))
                    .replace(Character.toString(key_parts[5].charAt(2)), Character.toString(key_parts[0].charAt(19)) + key_parts[2].charAt(9)
                            + key_parts[2].charAt(4) + key_parts[0].charAt(0) + key_parts[1].charAt(7))
                    .replace(Character.toString(key_parts[5].charAt(3)), Character.toString(key_parts[2].charAt(1)) + key_parts[1].charAt(9)
                            + key_parts[0].charAt(5) + key_parts[1].charAt(25) + key_parts[1].charAt(21))
                    .replace(Character.toString(key_parts[3].charAt(22)), Character.toString(key_parts[2].charAt(5)) + key_parts[1].charAt(5)
                            + key_parts[0].charAt(19) + key_parts[2].charAt(8) + key_parts[1].charAt(11))
                    .replace(Character.toString(key_parts[3].charAt(23)), Character.toString(key_parts[1].charAt(24)) + key_parts[2].charAt(0)
                            + key_parts[0].charAt(3) + key_parts[1].charAt(22) + key_parts[2].charAt(1))
                    .replace(Character.toString(key_parts[3].charAt(24)), Character.toString(key_parts[0].charAt(22)) + key_parts[2].charAt(4)
                            + key_parts[2].charAt(1) + key_parts[1].charAt(13) + key_parts[1].charAt(9));
        } else {
            prepared = emptyString();
        }
        // Shift each character; the direction alternates every five characters.
        String result = emptyString();
        int sign = -1;
        int position = 0;
        int step = 0;
        // The shift is +2, +3, +4, +5, +6 over the first five characters, then -2 to -6 over the
        // next five, and so on: step resets to 1 at each group and is raised before use. Example:
        // 'a' at the first position becomes 'c', and 'f' at the sixth becomes 'd'.
        while (result.length() < prepared.length()) {
            if (position % 5 == 0) {
                sign = -sign;
                step = 1;
            }
            int next_position = position + 1;
            key_parts[4] = prepared.substring(position, next_position);
            char character = key_parts[4].charAt(0);
            step++;
            result = result + (char) (character + step * sign);
            position = next_position;
        }
        // The last resource isn't checked again here, but when it failed above the shifted text is
        // already empty, so the result is empty either way.
        if (key_parts[0].length() == 26 && key_parts[1].length() == 26 && key_parts[2].length() == 10 && key_parts[3].length() == 27) {
            return result.replace(Character.toString(key_parts[3].charAt(19)), Character.toString(key_parts[1].charAt(13)) + key_parts[0].charAt(10)
                            + key_parts[1].charAt(21) + key_parts[2].charAt(5) + key_parts[1].charAt(9) + key_parts[2].charAt(4))
                    .replace(Character.toString(key_parts[3].charAt(17)), Character.toString(key_parts[1].charAt(23)) + key_parts[1].charAt(4)
                            + key_parts[2].charAt(3) + key_parts[0].charAt(8) + key_parts[1].charAt(15) + key_parts[2].charAt(6))
                    .replace(Character.toString(key_parts[3].charAt(18)), Character.toString(key_parts[0].charAt(1)) + key_parts[2].charAt(9)
                            + key_parts[1].charAt(2) + key_parts[1].charAt(5) + key_parts[2].charAt(8) + key_parts[1].charAt(16));
        }
        return emptyString();
    }

    /**
     * Inverse of unscrambleToken: six-character sequences back to single characters, the shift
     * undone by subtracting the same steps, then five-character sequences back, each chain in the
     * reverse order of its counterpart. Returns an empty string when a resource length check
     * fails.
     */
    public static String decodeToken(Context context, String token) {
        String[] key_parts = {emptyString(), emptyString(), emptyString(), emptyString(), emptyString(), emptyString()};
        key_parts[0] = context.getString(2131689651);
        key_parts[1] = context.getString(2131689650);
        key_parts[2] = context.getString(2131689694);
        key_parts[3] = context.getString(2131690920);
        key_parts[5] = context.getString(2131689617);
        String prepared;
        if (key_parts[0].length() == 26 && key_parts[1].length() == 26 && key_parts[2].length() == 10 && key_parts[3].length() == 27
                && key_parts[5].length() == 7) {
            prepared = token.replace(Character.toString(key_parts[0].charAt(1)) + key_parts[2].charAt(9) + key_parts[1].charAt(2) + key_parts[1].charAt(5)
                            + key_parts[2].charAt(8) + key_parts[1].charAt(16), Character.toString(key_parts[3].charAt(18)))
                    .replace(Character.toString(key_parts[1].charAt(23)) + key_parts[1].charAt(4) + key_parts[2].charAt(3) + key_parts[0].charAt(8)
                            + key_parts[1].charAt(15) + key_parts[2].charAt(6), Character.toString(key_parts[3].charAt(17)))
                    .replace(Character.toString(key_parts[1].charAt(13)) + key_parts[0].charAt(10) + key_parts[1].charAt(21)
                            + key_parts[2].charAt(5) + key_parts[1].charAt(9) + key_parts[2].charAt(4), Character.toString(key_parts[3].charAt(19)));
        } else {
            prepared = emptyString();
        }
        // Shift each character back; the direction alternates every five characters.
        String result = emptyString();
        int sign = -1;
        int position = 0;
        int step = 0;
        // Subtracting step × sign undoes the shift: 'c' at the first position becomes 'a' again.
        while (result.length() < prepared.length()) {
            if (position % 5 == 0) {
                sign = -sign;
                step = 1;
            }
            int next_position = position + 1;
            key_parts[4] = prepared.substring(position, next_position);
            char character = key_parts[4].charAt(0);
            step++;
            result = result + (char) (character - step * sign);
            position = next_position;
        }
        if (key_parts[0].length() == 26 && key_parts[1].length() == 26 && key_parts[2].length() == 10 && key_parts[3].length() == 27
                && key_parts[5].length() == 7) {
            return result.replace(Character.toString(key_parts[0].charAt(22)) + key_parts[2].charAt(4) + key_parts[2].charAt(1)
                            + key_parts[1].charAt(13) + key_parts[1].charAt(9), Character.toString(key_parts[3].charAt(24)))
                    .replace(Character.toString(key_parts[1].charAt(24)) + key_parts[2].charAt(0) + key_parts[0].charAt(3) + key_parts[1].charAt(22)
                            + key_parts[2].charAt(1), Character.toString(key_parts[3].charAt(23)))
                    .replace(Character.toString(key_parts[2].charAt(5)) + key_parts[1].charAt(5) + key_parts[0].charAt(19) + key_parts[2].charAt(8)
                            + key_parts[1].charAt(11), Character.toString(key_parts[3].charAt(22)))
                    .replace(Character.toString(key_parts[2].charAt(1)) + key_parts[1].charAt(9) + key_parts[0].charAt(5) + key_parts[1].charAt(25)
                            + key_parts[1].charAt(21), Character.toString(key_parts[5].charAt(3)))
                    .replace(Character.toString(key_parts[0].charAt(19)) + key_parts[2].charAt(9) + key_parts[2].charAt(4) + key_parts[0].charAt(0)
                            + key_parts[1].charAt(7), Character.toString(key_parts[5].charAt(2)))
                    .replace(Character.toString(key_parts[1].charAt(12)) + key_parts[0].charAt(24) + key_parts[1].charAt(15)
                            + key_parts[2].charAt(4) + key_parts[2].charAt(1), Character.toString(key_parts[5].charAt(1)))
                    .replace(Character.toString(key_parts[2].charAt(8)) + key_parts[1].charAt(23) + key_parts[1].charAt(18) + key_parts[0].charAt(2)
                            + key_parts[1].charAt(8), Character.toString(key_parts[5].charAt(0)))
                    .replace(Character.toString(key_parts[1].charAt(8)) + key_parts[1].charAt(1) + key_parts[0].charAt(15) + key_parts[2].charAt(1)
                            + key_parts[0].charAt(18), Character.toString(key_parts[1].charAt(16)))
                    .replace(Character.toString(key_parts[1].charAt(22)) + key_parts[1].charAt(9) + key_parts[2].charAt(5) + key_parts[0].charAt(0)
                            + key_parts[0].charAt(19), Character.toString(key_parts[1].charAt(2)))
                    .replace(Character.toString(key_parts[2].charAt(9)) + key_parts[1].charAt(21) + key_parts[1].charAt(6) + key_parts[2].charAt(6)
                            + key_parts[0].charAt(10), Character.toString(key_parts[1].charAt(17)));
        }
        return emptyString();
    }

    /**
     * A positive percentage sets the width to that share of the screen (the height wraps its content), and a
     * negative one sets the height. Example: 80 on a 1080-pixel-wide screen gives 864. Screens of
     * 100 pixels or less leave the dialog unchanged.
     */
    public static void setDialogSize(Context context, Dialog dialog, boolean square_layout, int size_percentage) {
        if (dialog.getWindow() != null) {
            DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
            int width_pixels = displayMetrics.widthPixels;
            int height_pixels = displayMetrics.heightPixels;
            // A width or height of 100 pixels or less leaves the window size unchanged.
            if (width_pixels > 100 && height_pixels > 100) {
                if (size_percentage > 0) {
                    dialog.getWindow().setLayout((int) (width_pixels * size_percentage / 100.0F), ViewGroup.LayoutParams.WRAP_CONTENT);
                    return;
                }
                if (size_percentage < 0) {
                    // Example: -50 on a 2000-pixel-tall screen sets the height to 1000 and lets
                    // the width wrap its content.
                    dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, (int) (height_pixels * -1.0F * size_percentage / 100.0F));
                    return;
                }
                // With 0 and square_layout: a landscape screen uses a square of the height; a
                // portrait one takes height = width, or 1.15 × width for designs above 0; then 95%
                // of the width and 85% of the height are used. Example: 1080 × 2340 with design 1
                // gives height 1242 and a 1026 × 1055 window.
                if (square_layout) {
                    if (width_pixels > height_pixels) {
                        width_pixels = height_pixels;
                    } else if (settings.getLayoutDesign() > 0) {
                        height_pixels = (int) (width_pixels * 1.15);
                    } else {
                        height_pixels = width_pixels;
                    }
                    dialog.getWindow().setLayout((int) (width_pixels * 0.95), (int) (height_pixels * 0.85));
                    return;
                }
                // With 0 and no square layout: full screen width, height wrapping the content.
                dialog.getWindow().setLayout(width_pixels, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }
    }

    /**
     * Updates the mode banner inside cachedView to RecordDataActivity.editState: background, text
     * colour and text for states 1..3; other states remove the background and hide the text.
     * Nothing happens while cachedView is null.
     */
    public static void updateRecordModeView(Context context) {
        View root_view = cachedView;
        if (root_view != null) {
            View background_view = root_view.findViewById(2131231323);
            if (background_view != null) {
                background_view.setBackgroundResource(getRecordModeBackground());
            }
            TextView mode_text = cachedView.findViewById(2131231782);
            if (mode_text != null) {
                mode_text.setTextColor(getRecordModeColor(context));
                switch (RecordDataActivity.editState) {
                    case 1:
                        mode_text.setText(2131690805);
                        mode_text.setVisibility(View.VISIBLE);
                        break;
                    case 2:
                        mode_text.setText(2131690804);
                        mode_text.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        mode_text.setText(2131690749);
                        mode_text.setVisibility(View.VISIBLE);
                        break;
                    default:
                        mode_text.setText(emptyString());
                        // INVISIBLE keeps the text's space in the layout, so the banner does not
                        // shrink.
                        mode_text.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        }
    }

    /**
     * Shows styled text as a long toast at the given gravity and vertical offset.
     */
    public static void showSpannableToast(Context context, Spannable spannableText, int gravity, int y_offset) {
        Toast toast = Toast.makeText(context, spannableText, Toast.LENGTH_LONG);
        if (toast != null) {
            toast.setGravity(gravity, 0, y_offset);
            toast.show();
        }
    }

    public static void showToastMessage(Context context, String message, int gravity, int y_offset) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
        if (toast != null) {
            // Below Android 11 the message is centred and the gravity applied; from Android 11 on
            // the platform ignores gravity for text toasts and gives no view, so both steps are
            // skipped.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                if (toast.getView() != null) {
                    TextView textView = toast.getView().findViewById(android.R.id.message);
                    if (textView != null) {
                        textView.setGravity(Gravity.CENTER);
                    }
                }
                toast.setGravity(gravity, 0, y_offset);
            }
            toast.show();
        }
    }

    /**
     * Reports only the weekday filter switch; unlike hasPartialWeek, it does not check whether all
     * seven days are still on.
     */
    public static boolean hasPartialWeekSelection(DiagramSettings diagramSettings) {
        return diagramSettings.isWeekdayFilterEnabled();
    }

    /**
     * Returns the lowest enabled series index 0..2, or -1 when none is enabled.
     */
    public static int getFirstSelectedPeriod(DiagramSettings diagramSettings) {
        if (diagramSettings.isSeriesEnabled(0)) {
            return 0;
        }
        if (diagramSettings.isSeriesEnabled(1)) {
            return 1;
        }
        if (diagramSettings.isSeriesEnabled(2)) {
            return 2;
        }
        return -1;
    }

    /**
     * Position of the first counter of this type whose isPaid is true; -1 otherwise, including
     * when the item list is null.
     */
    static int findActiveCounterIndex(int counterType) {
        List<ConsumptionStats> counter_list = settings.getItems();
        boolean found = false;
        int index;
        if (counter_list != null) {
            index = 0;
            while (!found) {
                if (index >= settings.getItems().size()) {
                    break;
                }
                if (settings.getItems().get(index).getTariffIndex(false) == counterType && settings.getItems().get(index).isPaid()) {
                    found = true;
                }
                if (!found) {
                    index++;
                }
            }
        } else {
            index = 0;
        }
        if (!found) {
            return -1;
        }
        return index;
    }

    /**
     * Clears a list, accepting null; an empty list is left alone.
     */
    public static void clearList(List<?> list) {
        if (list != null && !list.isEmpty()) {
            list.clear();
        }
    }

    /**
     * Accepts a comma as decimal separator by turning it into a dot, then returns 0 for anything
     * Double.parseDouble rejects. Example: "1,5" gives 1.5, while "1.234,5" becomes "1.234.5" and
     * gives 0. Exponent forms such as "1e3" are accepted.
     */
    public static double parseDecimal(String input) {
        String text_to_parse;
        text_to_parse = input.replace(",", ".");
        if (isNumeric(text_to_parse)) {
            return Double.parseDouble(text_to_parse);
        } else {
            return 0;
        }

    }

    /**
     * Uses Double.parseDouble, so "NaN", "Infinity" and exponent forms count as numeric; the empty
     * string does not.
     */
    public static boolean isNumeric(String inputValue) {
        boolean is_numeric = true;
        if (!inputValue.isEmpty()) {
            try {
                Double.parseDouble(inputValue);
            } catch (NumberFormatException ex) {
                is_numeric = false;
            }
        } else {
            is_numeric = false;
        }
        return is_numeric;
    }

    /**
     * Returns 0 for empty, non-integer or out-of-range text.
     */
    public static int parseIntOrZero(String value) {
        if (isInteger(value)) {
            return Integer.parseInt(value);
        }
        return 0;
    }

    /**
     * Like parseIntOrZero but gives -1 for bad input, letting callers tell a failure from a real
     * 0.
     */
    public static int parseIntOrMinusOne(String value) {
        if (isInteger(value)) {
            return Integer.parseInt(value);
        }
        return -1;
    }

    /**
     * Returns 0 for empty, non-numeric or out-of-range text.
     */
    public static long parseLongOrZero(String value) {
        long value_long = 0;
        if (isLong(value)) {
            value_long = Long.parseLong(value);
        }
        return value_long;
    }

    public static String longToString(long value) {
        return String.valueOf(value);
    }

    /**
     * Half-even rounding: 2.5 gives "2" and 3.5 gives "4".
     */
    public static String formatNoDecimals(double value) {
        return wholeNumberFormat.format(value).replace(',', '.');
    }

    public static String formatOneDecimal(double value) {
        return oneDecimalFormat.format(value).replace(',', '.');
    }

    public static String formatTwoDecimals(double value) {
        return twoDecimalFormat.format(value).replace(',', '.');
    }

    public static String formatThreeDecimals(double value) {
        return threeDecimalFormat.format(value).replace(',', '.');
    }

    public static String formatFourDecimals(double value) {
        return fourDecimalFormat.format(value).replace(',', '.');
    }

    public static String formatFiveDecimals(double value) {
        return fiveDecimalFormat.format(value).replace(',', '.');
    }

    /**
     * Pads to six digits: 42 gives "000042"; longer numbers keep all their digits.
     */
    public static String formatSixDigits(long value) {
        return sixDigitFormat.format(value);
    }

    /**
     * Uses the default locale's grouping separator, for example 1,234,567 under an English locale.
     */
    public static String formatGrouped(long value) {
        return groupedIntegerFormat.format(value);
    }

    /**
     * Supports 0..4 decimals; any other count, 5 included, returns an empty string.
     */
    public static String formatWithPrecision(double value, int decimal_places) {
        String formatted_value = emptyString();
        switch (decimal_places) {
            case 0:
                return formatNoDecimals(value);
            case 1:
                return formatOneDecimal(value);
            case 2:
                return formatTwoDecimals(value);
            case 3:
                return formatThreeDecimals(value);
            case 4:
                return formatFourDecimals(value);
        }
        return formatted_value;
    }

    /**
     * Up to 15 fraction digits, with no grouping and no exponent: 2.5 gives "2.5" and 3.0 gives
     * "3". The comma-to-dot swap keeps the text readable by parseDecimal under any locale.
     */
    public static String formatPlainNumber(double value) {
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.getDefault()));
        format.setMaximumFractionDigits(15);
        return format.format(value).replace(",", ".");
    }
}
