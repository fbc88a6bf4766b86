/*
 * Checks the computations behind the chart without opening any screen: monthly and yearly
 * projections, min/max and quantity ranges, linear regression, the diagram-settings record
 * round-tripped through the notes database, the app settings record, token scrambling and the
 * reading and tariff queries. Data is built with small DataPoint helpers, with NONE as the value
 * that means "no value", and dates are formatted through ChartUtils.dateFormat, which formats()
 * prepares before each test. Tests that touch the database use database 1 for readings and
 * database 4 for notes, settings and tariffs. Several checks read or change static state in
 * ChartUtils and AnalyseDataActivity.
 */
package cool.ms.consumptionmanagerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the chart rests on: segments, ranges, regression, the stored settings and the chart's queries. */
@RunWith(RobolectricTestRunner.class)
public class ChartRulesTest {
    /**
     * The value the chart code uses for a missing entry; assertions expect it where no value
     * exists.
     */
    private static final double NONE = 12345.09876;
    /**
     * Seconds in a day; the expected fractions below are in seconds, with 60 for one minute.
     */
    private static final double DAY = 86400.0;
    private static final String SEP = MainActivity.SEPARATOR;
    private Application app;

    @Before
    public void formats() {
        app = RuntimeEnvironment.getApplication();
        // Sets up the date and number formats that date() and the chart code rely on.
        ChartUtils.initDisplayFormats(app);
    }

    /** A point at a database date-time with a reading, a rate, a quantity and a unit price text. */
    private static DataPoint point(String dateTime, double reading, double rate, double quantity, String price) {
        // Every point belongs to counter "E-100" in kWh; the price text carries the trend value in
        // its first field, as in "3.5" followed by the separator.
        return new DataPoint(dateTime, "E-100", reading, "kWh", rate, "", price, 0, quantity, "", 0L);
    }

    private static DataPoint reading(String dateTime, double reading) {
        return point(dateTime, reading, 0, 0, "");
    }

    private static String date(int year, int month, int day) {
        // Month is one-based here and converted for GregorianCalendar.
        return ChartUtils.dateFormat.format(new GregorianCalendar(year, month - 1, day).getTime());
    }

    @Test
    public void monthlySegmentsProjectEachMonthFromTheReadingsAroundIt() {
        // 2 units a day throughout: a month of n days projects 2n.
        List<DataPoint> readings = new ArrayList<>(Arrays.asList(reading("2024-03-16 00:00:00", 150),
                reading("2024-03-01 00:00:00", 120), reading("2024-02-01 00:00:00", 62),
                reading("2024-01-16 00:00:00", 30), reading("2024-01-01 00:00:00", 0)));

        // Readings are passed newest first at 2 units a day: 0 on 1 Jan, 30 on 16 Jan, 62 on 1
        // Feb, 120 on 1 Mar and 150 on 16 Mar. The list is used up by the call.
        List<DataPoint> months = ChartUtils.buildMonthlySegments(app, readings);

        assertTrue(readings.isEmpty());
        assertEquals(3, months.size());
        // March, the newest: 1 to 16 March of 31 days, so far 15 days + 1 minute of consumption.
        assertEquals("2024-03-16 00:00:00", months.get(0).getDateTime());
        // March projects 2 × 31 = 62 from the 30 units between 1 and 16 March.
        assertEquals(62, months.get(0).getConsumption24h(), 1e-6);
        // Value is the share of the month covered: 15 of 31 days.
        assertEquals(15 / 31.0, months.get(0).getValue(), 1e-9);
        // ValueTwo scales the 30 units so far by (15 days + 60 s) / 15 days.
        assertEquals(30 * (15 * DAY + 60) / (15 * DAY), months.get(0).getValueTwo(), 1e-6);
        assertEquals("kWh", months.get(0).getUnit());
        // February runs from its first reading to the first of March; January from 1 January to 1 February.
        assertEquals("2024-02-01 00:00:00", months.get(1).getDateTime());
        // February is complete: 1 Feb to 1 Mar is 29 days at 2 a day, 58 units, and its share is
        // 29 days minus one minute over 29 days.
        assertEquals(58, months.get(1).getConsumption24h(), 1e-6);
        assertEquals((29 * DAY - 60) / (29 * DAY), months.get(1).getValue(), 1e-9);
        // Only the newest month has a partial value; older months carry NONE.
        assertEquals(NONE, months.get(1).getValueTwo(), 0);
        // January is dated by its last reading in the month, 16 Jan, and projects 62 for its 31
        // days.
        assertEquals("2024-01-16 00:00:00", months.get(2).getDateTime());
        assertEquals(62, months.get(2).getConsumption24h(), 1e-6);
        assertEquals((31 * DAY - 60) / (31 * DAY), months.get(2).getValue(), 1e-9);
    }

    @Test
    public void yearlySegmentsProjectEachYearFromTheReadingsAroundIt() {
        // Again 2 units a day: 0 on 1 July 2023, 368 on 1 Jan 2024 (184 days later) and 732 on 1
        // July 2024 (182 days on).
        List<DataPoint> readings = new ArrayList<>(Arrays.asList(reading("2024-07-01 00:00:00", 732),
                reading("2024-01-01 00:00:00", 368), reading("2023-07-01 00:00:00", 0)));

        List<DataPoint> years = ChartUtils.buildYearlySegments(app, readings);

        assertTrue(readings.isEmpty());
        assertEquals(2, years.size());
        assertEquals("2024-07-01 00:00:00", years.get(0).getDateTime());
        assertEquals(732, years.get(0).getConsumption24h(), 1e-6);
        // 2024 is a leap year: 182 of 366 days covered, and the projection is 2 × 366 = 732.
        assertEquals(182 / 366.0, years.get(0).getValue(), 1e-9);
        // 364 units so far plus one minute's worth at 2 a day.
        assertEquals(364 + 60 * 2 / DAY, years.get(0).getValueTwo(), 1e-6);
        // 2023 reaches from 1 July to the first reading of 2024.
        assertEquals("2023-07-01 00:00:00", years.get(1).getDateTime());
        assertEquals(730, years.get(1).getConsumption24h(), 1e-6);
        // 2023 projects 2 × 365 = 730; its share is 184 days minus one minute over 365.
        assertEquals((184 * DAY - 60) / (365 * DAY), years.get(1).getValue(), 1e-9);
        assertEquals(NONE, years.get(1).getValueTwo(), 0);
    }

    @Test
    public void minMaxRangesOfReadingsRatesTrendsAndQuantities() {
        List<DataPoint> list = Arrays.asList(point("2024-01-03 00:00:00", 5, 4, 10, "3.5" + SEP),
                point("2024-01-02 00:00:00", 2, 1, NONE, ""), point("2024-01-01 00:00:00", 9, 7, 4, "1.5" + SEP),
                point("2023-12-31 00:00:00", NONE, 0.5, NONE, ""));
        List<DataPoint> readings = list.subList(0, 3);
        // Mode 1 takes the readings 5, 2 and 9 of the three newest points.
        ValueRange values = ChartUtils.computeMinMaxValues(readings, 1);
        assertEquals(2, values.getMin(), 0);
        assertEquals(9, values.getMax(), 0);
        // Mode 2 takes the trend values in the price text; points with an empty price are skipped,
        // leaving 1.5 and 3.5.
        ValueRange trend = ChartUtils.computeMinMaxValues(list, 2);
        assertEquals(1.5, trend.getMin(), 0);
        assertEquals(3.5, trend.getMax(), 0);
        // A list where no point has a trend value gives NONE as its maximum.
        assertEquals(NONE, ChartUtils.computeMinMaxValues(list.subList(1, 2), 2).getMax(), 0);
        // An empty list gives -1 as its maximum.
        assertEquals(-1, ChartUtils.computeMinMaxValues(new ArrayList<>(), 1).getMax(), 0);

        // Rates without the last entry (the one before the period).
        ValueRange rates = ChartUtils.getMinMaxRange(list, 1);
        // The rates are 4, 1 and 7; the oldest point's 0.5 is left out.
        assertEquals(1, rates.getMin(), 0);
        assertEquals(7, rates.getMax(), 0);

        // Quantities 10 and 4 count, the two NONE entries are skipped, so the total is 14.
        ValueRange quantities = ChartUtils.getQuantityRange(list, false);
        assertEquals(4, quantities.getMin(), 0);
        assertEquals(10, quantities.getMax(), 0);
        assertEquals(14, quantities.getTotal(), 0);
        // With the flag true the minimum becomes 2 for these four points and 0 for the newest
        // point alone; with no points the total is NONE.
        assertEquals(2, ChartUtils.getQuantityRange(list, true).getMin(), 0);
        assertEquals(0, ChartUtils.getQuantityRange(list.subList(0, 1), true).getMin(), 0);
        assertEquals(NONE, ChartUtils.getQuantityRange(new ArrayList<>(), true).getTotal(), 0);
    }

    @Test
    public void linearRegressionFitsReadingsRatesAndTrendValues() {
        List<DataPoint> list = Arrays.asList(point("2024-01-01 00:00:00", 1, 2, 0, "1" + SEP),
                point("2024-01-01 00:01:00", 3, 4, 0, ""), point("2024-01-01 00:02:00", 5, 6, 0, "5" + SEP),
                point("2024-01-01 00:03:00", 7, 100, 0, "7" + SEP));
        // The epoch-millisecond timestamp of the first point, which the calls below use as their
        // time anchor.
        double start = list.get(0).getTimestamp();

        // Group curves: readings against minutes from the anchor, every point counts.
        double[] readings = ChartUtils.linearRegression(list, 0, 4, 0.0, start / 60000.0, 0.0, 1);
        assertEquals(1, readings[0], 1e-9);
        assertEquals(2, readings[1], 1e-9);
        // Differences chart: rates, the last point left out.
        double[] rates = ChartUtils.linearRegression(list, 1, 0, start, 0.0, 0.0, 1);
        assertEquals(2, rates[0], 1e-9);
        assertEquals(2, rates[1], 1e-9);
        // Trend values, points without one skipped.
        double[] trend = ChartUtils.linearRegression(list, 0, 0, start, 0.0, 0.0, 2);
        assertEquals(1, trend[0], 1e-9);
        assertEquals(2, trend[1], 1e-9);
    }

    @Test
    public void diagramSettingsRecordIsWrittenAndReadBackThroughTheNotesDatabase() {
        DiagramSettings written = new DiagramSettings();
        written.setSeriesStartDate(0, date(2024, 1, 1));
        written.setSeriesEndDate(0, date(2024, 3, 11));
        written.setSeriesStartDate(1, date(2023, 12, 24));
        written.setSeriesEndDate(1, date(2024, 2, 29));
        written.setSeriesEnabled(1, true);
        written.setTrendEnabled(true);
        written.setShowValues(true);
        written.setWeekdayFilterEnabled(true);
        written.setWeekdayEnabled(2, 6, true);
        written.setLineWidth(12);
        written.setFontSize(14);
        written.setShowAxes(true);
        written.setImageOption(2);
        written.setImageName("meter.jpg");
        written.setSecondImageOption(1);
        written.setChartType(8);
        written.setDiagramVariant(2);
        // createBackupRecord reads the settings from this static field, so it must be set first.
        AnalyseDataActivity.settings = written;
        ConsumptionDatabase notes = new ConsumptionDatabase(app, "consumption_database_4.db", 2);
        notes.open();
        // No pending record yet: -1 until one is stored.
        assertEquals(-1L, notes.getPendingId());
        DataPoint record = ChartUtils.createBackupRecord(app);
        // ValueTwo -1 marks the record that getPendingId then finds.
        record.setValueTwo(-1.0);
        notes.insertCopy(record);
        long id = notes.getPendingId();

        DiagramSettings read = new DiagramSettings();
        // Returns true when the record was applied; the lists below check every field against what
        // was written.
        assertTrue(ChartUtils.parseDiagramSettingsString(notes.findById(id), read));
        assertEquals(Arrays.asList(date(2024, 1, 1), date(2024, 3, 11), date(2023, 12, 24), date(2024, 2, 29), "", ""),
                Arrays.asList(read.getSeriesStartDate(0), read.getSeriesEndDate(0), read.getSeriesStartDate(1),
                        read.getSeriesEndDate(1), read.getSeriesStartDate(2), read.getSeriesEndDate(2)));
        // Order: series 0 to 2, trend, values, grid, weekday filter, weekday (2, 6), weekday (2,
        // 5), axes, legend. Fields never set come back false.
        assertEquals(Arrays.asList(false, true, false, true, true, false, true, true, false, true, false),
                Arrays.asList(read.isSeriesEnabled(0), read.isSeriesEnabled(1), read.isSeriesEnabled(2), read.isTrendEnabled(),
                        read.isShowValues(), read.isShowGrid(), read.isWeekdayFilterEnabled(), read.isWeekdayEnabled(2, 6),
                        read.isWeekdayEnabled(2, 5), read.isShowAxes(), read.isShowLegend()));
        // Bar width was never set and reads back as 0.
        assertEquals(Arrays.asList(12, 0, 14, 2, 1, 8, 2), Arrays.asList(read.getLineWidth(), read.getBarWidth(),
                read.getFontSize(), read.getImageOption(), read.getSecondImageOption(), read.getChartType(), read.getDiagramVariant()));
        assertEquals("meter.jpg", read.getImageName());

        // The next load updates the same record.
        written.setChartType(2);
        DataPoint again = ChartUtils.createBackupRecord(app);
        // Reusing the row ID makes this an update, so the pending ID stays the same and the chart
        // type changes from 8 to 2.
        again.setRowId(id);
        again.setValueTwo(-1.0);
        notes.updateRecord(again);
        assertEquals(id, notes.getPendingId());
        ChartUtils.parseDiagramSettingsString(notes.findById(id), read);
        notes.close();
        assertEquals(2, read.getChartType());
    }

    @Test
    public void olderAndDamagedSettingsRecordsAreReadOnlyAsFarAsTheyHold() {
        // Seven fields separated by semicolons: start and end of series 0, the rest empty.
        String dates = "2024-01-01 00:00:00;2024-03-11 00:00:00;;;;;";
        // Seven flags followed by 21 weekday flags make 28 fields; only the last weekday flag is
        // 0.
        StringBuilder flags = new StringBuilder("1;1;0;0;0;1;0;");
        for (int i = 0; i < 21; i++) {
            flags.append(i == 20 ? "0;" : "1;");
        }
        DiagramSettings read = new DiagramSettings();
        read.setLineWidth(7);
        read.setImageName("old.jpg");

        // A record of another kind, and dates with a field missing, are not applied.
        assertFalse(ChartUtils.parseDiagramSettingsString(new DataPoint("", "", -1, dates, 4, "", flags.toString(), -3, 0, "", 1L), read));
        assertFalse(ChartUtils.parseDiagramSettingsString(new DataPoint("", "", -1, "2024-01-01 00:00:00;;;;;", 4, "",
                flags.toString(), -2, 0, "", 1L), read));
        assertEquals("", read.getSeriesStartDate(0));
        // The first 28-field layout sets flags and weekdays, keeps the line width and clears the images.
        assertTrue(ChartUtils.parseDiagramSettingsString(new DataPoint("", "", -1, dates, 4, "", flags.toString(), -2, 1, "", 1L), read));
        assertEquals(date(2024, 3, 11), read.getSeriesEndDate(0));
        assertTrue(read.isSeriesEnabled(1));
        assertTrue(read.isShowGrid());
        assertTrue(read.isWeekdayEnabled(0, 0));
        assertFalse(read.isWeekdayEnabled(2, 6));
        assertEquals(7, read.getLineWidth());
        assertEquals("", read.getImageName());
        assertEquals(4, read.getChartType());
        // Another number of fields is refused.
        assertFalse(ChartUtils.parseDiagramSettingsString(new DataPoint("", "", -1, dates, 5, "", flags + "3;", -2, 1, "", 1L), read));
        assertEquals(4, read.getChartType());
    }

    @Test
    public void settingsRecordTakesTheBackupTextOnlyWhereItExists() {
        Context context = app;
        AppSettings appSettings = ChartUtils.settings;
        for (int slot = 0; slot < 10; slot++) {
            // Only slot 2 of ten is visible, which User_flag encodes below.
            appSettings.setSlotVisible(slot, slot == 2);
        }
        appSettings.setTertiaryText("Saved from the chart");
        int changes = ChartUtils.changeCount;

        // With no settings record in database 4, saving shows a different message and leaves the
        // change count as it was.
        ChartUtils.saveSettingsRecord(context, true, true);
        assertEquals(context.getString(2131690843), ShadowToast.getTextOfLatestToast().toString());
        assertEquals(changes, ChartUtils.changeCount);

        ConsumptionDatabase notes = new ConsumptionDatabase(context, "consumption_database_4.db", 2);
        notes.open();
        // An empty record of kind -3 is what saveSettingsRecord writes into.
        notes.insertRecord("", "", "", 0, "", 0, "", "", -3, 0, "");
        ChartUtils.saveSettingsRecord(context, true, true);
        DataPoint record = notes.findSettingsRecord();
        notes.close();
        assertEquals(context.getString(2131690844), ShadowToast.getTextOfLatestToast().toString());
        // A successful save raises number_of_changes in the shared preferences by one.
        assertEquals(changes + 1, context.getSharedPreferences(context.getPackageName() + ".shared", 0).getInt("number_of_changes", -1));
        assertEquals("Saved from the chart", record.getCounterType());
        // The record holds one key=value pair per line, each key at most once.
        String[] lines = record.getEncodedValue().split(MainActivity.lineSeparator);
        assertEquals("App_version=1.11.2", lines[0]);
        List<String> keys = new ArrayList<>();
        for (String line : lines) {
            String key = line.substring(0, line.indexOf('='));
            String value = line.substring(line.indexOf('=') + 1);
            assertFalse(key, keys.contains(key));
            keys.add(key);
            if (key.equals("Puzzle_progress")) {
                assertEquals("0", ChartUtils.decodeToken(context, value));
            } else if (key.equals("User_flag")) {
                // The visibility flags of the ten slots, one digit each: only index 2 is 1.
                assertEquals("0010000000", ChartUtils.decodeToken(context, value));
            }
        }
        // These keys, including the PDF options, must appear among the lines.
        assertTrue(keys.containsAll(Arrays.asList("Pdf_page_format", "Pdf_page_size", "Pdf_page_background",
                "Pdf_show_counter_details", "Pdf_number_of_created_documents", "Consumable_3_symbol")));
    }

    @Test
    public void tokensComeBackUnchangedFromTheirScrambledForm() {
        for (String token : new String[] {"7", "-1", "1234567890", "0010000000", "1712000000000"}) {
            // Whatever unscrambleToken returns is a different, non-empty text that decodeToken
            // turns back into the original.
            String scrambled = ChartUtils.unscrambleToken(app, token);
            assertFalse(scrambled.isEmpty());
            assertNotEquals(token, scrambled);
            assertEquals(token, ChartUtils.decodeToken(app, scrambled));
        }
    }

    @Test
    public void chartQueriesFindTheCounterRangeReadingsAndTariffs() {
        TestData.counterWithReadings(app);
        TestData.readings(app, 1, "E-1000", new String[] {"2023-05-05 08:00:00"}, new double[] {5});
        ConsumptionDatabase readings = new ConsumptionDatabase(app, "consumption_database_1.db", 2);
        readings.open();
        // The counter's first reading is at 08:00 on 1 Jan 2024; with argument 1 the formatted
        // result is that day.
        assertEquals(date(2024, 1, 1), readings.getMinDateTimeFormatted(TestData.COUNTER, 1));
        assertEquals(date(2024, 3, 11), readings.getMaxDateTime(TestData.COUNTER));
        assertEquals("2024-01-01 08:00:00", readings.getMinDateTimeRaw(TestData.COUNTER));
        // For counter E-1000, whose only reading is on 5 May 2023, argument 1001 gives 1 May.
        assertEquals(date(2023, 5, 1), readings.getMinDateTimeFormatted("E-1000", 1001));
        // A counter without readings gives "---".
        assertEquals("---", readings.getMaxDateTime("W-1"));
        List<DataPoint> newestFirst = readings.listWithConversion(TestData.COUNTER, -1, 0.0, false, "", "");
        // ValueTwo holds the readings newest first.
        assertEquals(Arrays.asList(1700.0, 1400.0, 1100.0, 1000.0), Arrays.asList(newestFirst.get(0).getValueTwo(),
                newestFirst.get(1).getValueTwo(), newestFirst.get(2).getValueTwo(), newestFirst.get(3).getValueTwo()));
        assertEquals(10.0, newestFirst.get(0).getValue(), 1e-9);
        // A counter's factor and offset: (reading + offset) * factor.
        assertEquals(3410.0, readings.listWithConversion(TestData.COUNTER, 1, 0.0, true, "2", "5").get(0).getValueTwo(), 1e-9);

        // Without tariff dates in database 4 the default settings span the readings, and database 4 is closed again.
        ConsumptionDatabase notes = new ConsumptionDatabase(app, "consumption_database_4.db", 2);
        notes.open();
        // The settings items come from database 4, and resetDiagramSettings uses the first item's
        // record ID.
        ChartUtils.settings.setItems(notes.listEntries(SEP));
        DiagramSettings chart = new DiagramSettings();
        ChartUtils.resetDiagramSettings(chart, readings, notes, TestData.COUNTER, TestData.COUNTER,
                ChartUtils.settings.getItems().get(0).getRecordId(), false);
        assertEquals(date(2024, 1, 1), chart.getStartDate());
        // resetDiagramSettings closes the notes database it was given.
        assertFalse(notes.isOpen());
        readings.close();

        // Tariffs of counter 1 in database 4: price, then multiplier, divisor and remark packed in reserve_1.
        notes.open();
        // Two tariffs for counter "1" and one for counter "2"; the January entry packs price 0.3,
        // multiplier 2, divisor 0.5 and remark "day" into one separated text.
        notes.insertRecord(date(2024, 1, 1), "00:00", "1", 12.5, "EUR", 0.3, "", "0.3" + SEP + "2" + SEP + "0.5" + SEP + "day", -1, 0, "");
        notes.insertRecord(date(2024, 2, 1), "00:00", "1", 13.0, "EUR", 0.4, "", "0.4" + SEP + SEP + SEP + "night", -1, 0, "");
        notes.insertRecord(date(2024, 2, 1), "00:00", "2", 9.0, "EUR", 0.2, "", "", -1, 0, "");
        notes.close();
        ChartUtils.settings.setItems(new ArrayList<>());
        // Only counter 1's two tariffs come back, the February one first.
        List<DataPoint> tariffs = ChartUtils.loadChainedRecords(notes, 1);
        assertEquals(2, tariffs.size());
        assertEquals("night", tariffs.get(0).getCounterType());
        // The February tariff's empty multiplier field reads as 1.0.
        assertEquals(1.0, tariffs.get(0).getMultiplier(), 0);
        // The January tariff keeps multiplier 2 and divisor 0.5 from its packed text, and 12.5 as
        // valueTwo.
        assertEquals(Arrays.asList(2.0, 0.5, 12.5), Arrays.asList(tariffs.get(1).getMultiplier(), tariffs.get(1).getDivisor(),
                tariffs.get(1).getValueTwo()));
    }
}
