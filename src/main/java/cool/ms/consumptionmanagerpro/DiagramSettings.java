/*
 * Keeps every option that the analysis screen's chart is drawn with, together with the chosen
 * consumption database. As the Application class it lives for the whole process, which is why
 * MainActivity can cast getApplicationContext() to this type. Each accessor reads or writes
 * exactly one field, with no range check, conversion, persistence or change notice. Per-series
 * values sit in parallel arrays indexed by series, and weekday flags sit in a SelectionGrid. The
 * remaining options are plain fields whose declared initial values are the defaults.
 */
package cool.ms.consumptionmanagerpro;

import android.app.Application;

/**
 * Application object holding the diagram settings of the analysis screen and the selected
 * consumable. Series index 3 holds the area selection.
 */
public class DiagramSettings extends Application {
    // Chart type 0 to 10 (the "diagram_type" extra).
    private int chartType;
    // 1 = month, 2 = quarter, 3 = year.
    private int diagramVariant;
    // Consumption database 1 to 3; -1 until chosen.
    private int databaseNumber = -1;
    /**
     * The four-slot arrays are parallel: slot n of each belongs to the same series. An index
     * outside 0 to 3 throws ArrayIndexOutOfBoundsException in the accessors below. Dates start as
     * "", so these getters return "" rather than null until a date is set.
     */
    private final String[] seriesStartDates = {"", "", "", ""};
    private final String[] seriesEndDates = {"", "", "", ""};
    /**
     * All flags start false, so no series counts as enabled, with data or with a trend until a
     * caller sets it.
     */
    private final boolean[] seriesEnabled = new boolean[4];
    private final boolean[] seriesHasData = new boolean[4];
    private final boolean[] seriesHasTrend = new boolean[4];
    /**
     * Averages start at 0.0 until setSeriesAverage stores one.
     */
    private final double[] seriesAverage = new double[4];
    /**
     * Indices 0 to 2 only; setAxisLimit throws for any other index.
     */
    private final double[] axisLimits = new double[3];
    private String startDate = "";
    private String endDate = "";
    /**
     * Only a switch: isWeekdayEnabled reports the grid's flag whether or not this switch is on, so
     * callers must check both.
     */
    private boolean weekdayFilterEnabled;
    // Weekday flags per period (row 0 to 2), Sunday first (column 0 to 6).
    private final SelectionGrid weekdays = new SelectionGrid();
    private boolean trendEnabled;
    /**
     * mainCurveVisible, showTitle, showSubtitle and cursorVisible are the only booleans here that
     * start true; every other flag starts false.
     */
    private boolean mainCurveVisible = true;
    private boolean trendScaleSeparate;
    private boolean showValues;
    private boolean showGrid;
    private boolean showTitle = true;
    private boolean showSubtitle = true;
    private boolean showNotes;
    private boolean showLegend;
    private boolean showAxes;
    private boolean combinedView;
    private boolean regressionShown;
    private boolean dataDates;
    private boolean trimmedToData;
    private boolean highlightEnabled;
    private boolean trackingEnabled;
    private boolean markerLines;
    /**
     * Both start at 0.0, and this class offers only getters for them.
     */
    private double horizontalLines;
    private double verticalLines;
    private int lineWidth;
    private int pointSize;
    private int barWidth;
    private int fontSize;
    private int imageOption;
    private String imageName = "";
    private int secondImageOption;
    private String secondImageName = "";
    // Y axis: auto 1 means the typed value applies.
    private int yMinAuto;
    private int yMaxAuto;
    /**
     * The typed Y bounds are kept as text and never parsed here; they start as "" and have only
     * getters in this class.
     */
    private String yMinValue = "";
    private String yMaxValue = "";
    /**
     * Starts false; this class neither reads nor sets it except through its own accessors.
     */
    private boolean initialized;
    private boolean printMode;
    private boolean cursorVisible = true;
    /**
     * Pixel size of the chart, 0 until a caller stores one.
     */
    private int chartWidth;
    private int chartHeight;

    /**
     * Android creates the Application class through a public no-argument constructor, so this
     * constructor must stay public and parameterless.
     */
    public DiagramSettings() {
    }

    public int getChartType() { return chartType; }

    public void setChartType(int chartType) { this.chartType = chartType; }

    public int getDiagramVariant() { return diagramVariant; }

    public void setDiagramVariant(int diagramVariant) { this.diagramVariant = diagramVariant; }

    public int getDatabaseNumber() { return databaseNumber; }

    public void setDatabaseNumber(int databaseNumber) { this.databaseNumber = databaseNumber; }

    /**
     * series must be 0 to 3; the same range holds for every per-series accessor below.
     */
    public String getSeriesStartDate(int series) { return seriesStartDates[series]; }

    public void setSeriesStartDate(int series, String date) { seriesStartDates[series] = date; }

    public String getSeriesEndDate(int series) { return seriesEndDates[series]; }

    public void setSeriesEndDate(int series, String date) { seriesEndDates[series] = date; }

    public boolean isSeriesEnabled(int series) { return seriesEnabled[series]; }

    public void setSeriesEnabled(int series, boolean enabled) { seriesEnabled[series] = enabled; }

    public boolean seriesHasData(int series) { return seriesHasData[series]; }

    public void setSeriesHasData(int series, boolean hasData) { seriesHasData[series] = hasData; }

    public boolean seriesHasTrend(int series) { return seriesHasTrend[series]; }

    public void setSeriesHasTrend(int series, boolean hasTrend) { seriesHasTrend[series] = hasTrend; }

    public double getSeriesAverage(int series) { return seriesAverage[series]; }

    public void setSeriesAverage(int series, double average) { seriesAverage[series] = average; }

    /**
     * index must be 0 to 2, the length of axisLimits.
     */
    public void setAxisLimit(int index, double limit) { axisLimits[index] = limit; }

    public String getStartDate() { return startDate; }

    public void setStartDate(String startDate) { this.startDate = startDate; }

    public String getEndDate() { return endDate; }

    public void setEndDate(String endDate) { this.endDate = endDate; }

    public boolean isWeekdayFilterEnabled() { return weekdayFilterEnabled; }

    public void setWeekdayFilterEnabled(boolean enabled) { this.weekdayFilterEnabled = enabled; }

    /**
     * Passes period and day straight to the SelectionGrid, with no check of their range here.
     */
    public boolean isWeekdayEnabled(int period, int day) { return weekdays.getCell(period, day); }

    public void setWeekdayEnabled(int period, int day, boolean enabled) { weekdays.setCell(period, day, enabled); }

    public boolean isTrendEnabled() { return trendEnabled; }

    public void setTrendEnabled(boolean trendEnabled) { this.trendEnabled = trendEnabled; }

    public boolean isMainCurveVisible() { return mainCurveVisible; }

    public boolean isTrendScaleSeparate() { return trendScaleSeparate; }

    public boolean isShowValues() { return showValues; }

    public void setShowValues(boolean showValues) { this.showValues = showValues; }

    public boolean isShowGrid() { return showGrid; }

    public void setShowGrid(boolean showGrid) { this.showGrid = showGrid; }

    public boolean isShowTitle() { return showTitle; }

    public void setShowTitle(boolean showTitle) { this.showTitle = showTitle; }

    public boolean isShowSubtitle() { return showSubtitle; }

    public void setShowSubtitle(boolean showSubtitle) { this.showSubtitle = showSubtitle; }

    public boolean isShowNotes() { return showNotes; }

    public void setShowNotes(boolean showNotes) { this.showNotes = showNotes; }

    public boolean isShowLegend() { return showLegend; }

    public void setShowLegend(boolean showLegend) { this.showLegend = showLegend; }

    public boolean isShowAxes() { return showAxes; }

    public void setShowAxes(boolean showAxes) { this.showAxes = showAxes; }

    public boolean isCombinedView() { return combinedView; }

    public void setCombinedView(boolean combinedView) { this.combinedView = combinedView; }

    public boolean isRegressionShown() { return regressionShown; }

    public boolean usesDataDates() { return dataDates; }

    public boolean isTrimmedToData() { return trimmedToData; }

    public boolean isHighlightEnabled() { return highlightEnabled; }

    public boolean isTrackingEnabled() { return trackingEnabled; }

    public boolean showMarkerLines() { return markerLines; }

    public double getHorizontalLines() { return horizontalLines; }

    public double getVerticalLines() { return verticalLines; }

    public int getLineWidth() { return lineWidth; }

    public void setLineWidth(int lineWidth) { this.lineWidth = lineWidth; }

    public int getPointSize() { return pointSize; }

    public void setPointSize(int pointSize) { this.pointSize = pointSize; }

    public int getBarWidth() { return barWidth; }

    public void setBarWidth(int barWidth) { this.barWidth = barWidth; }

    public int getFontSize() { return fontSize; }

    public void setFontSize(int fontSize) { this.fontSize = fontSize; }

    public int getImageOption() { return imageOption; }

    public void setImageOption(int imageOption) { this.imageOption = imageOption; }

    public String getImageName() { return imageName; }

    public void setImageName(String imageName) { this.imageName = imageName; }

    public int getSecondImageOption() { return secondImageOption; }

    public void setSecondImageOption(int option) { this.secondImageOption = option; }

    public String getSecondImageName() { return secondImageName; }

    public void setSecondImageName(String name) { this.secondImageName = name; }

    public int getYMinAuto() { return yMinAuto; }

    public void setYMinAuto(int yMinAuto) { this.yMinAuto = yMinAuto; }

    public int getYMaxAuto() { return yMaxAuto; }

    public void setYMaxAuto(int yMaxAuto) { this.yMaxAuto = yMaxAuto; }

    public String getYMinValue() { return yMinValue; }

    public String getYMaxValue() { return yMaxValue; }

    public boolean isInitialized() { return initialized; }

    public void setInitialized(boolean initialized) { this.initialized = initialized; }

    public boolean isPrintMode() { return printMode; }

    public void setPrintMode(boolean printMode) { this.printMode = printMode; }

    public boolean isCursorVisible() { return cursorVisible; }

    public void setCursorVisible(boolean cursorVisible) { this.cursorVisible = cursorVisible; }

    public int getChartWidth() { return chartWidth; }

    public void setChartWidth(int chartWidth) { this.chartWidth = chartWidth; }

    public int getChartHeight() { return chartHeight; }

    public void setChartHeight(int chartHeight) { this.chartHeight = chartHeight; }
}
