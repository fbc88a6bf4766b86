package cool.ms.consumptionmanagerpro;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

/** Consumption chart view */
public class ConsumptionChartView extends View {
    // layout members are initialised from integer resources
    int plotLeft = -1;
    int plotTop = -1;
    int levelIndexF = -1;
    int bottomMargin = -1;
    int chartWidth; // view width
    int chartCount; // view height

    int dragState = 0;

    int lineWidth = -1;
    private int plotWidth = -1;
    private int plotHeight = -1;
    private boolean denseLabels = false;

    int savedColor = -1;
    final DashPathEffect dashedEffect = new DashPathEffect(new float[]{20, 12}, 0);
    Paint paint = new Paint();

    int counterCount;
    int leftPadding = -1; // number of months spanned by the chart
    int startMonth = -1; // first month of the chart (zero-based)
    int startYear = -1; // first year of the chart

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        chartWidth = w;
        chartCount = h;

        // The new size is passed on to the shared settings before the layout values are read.
        AnalyseDataActivity.settings.setViewWidth(chartWidth);
        AnalyseDataActivity.settings.setViewHeight(chartCount);

        // get layout settings
        plotLeft = getResources().getInteger(2131296273);
        plotTop = getResources().getInteger(2131296275);
        levelIndexF = getResources().getInteger(2131296274);
        bottomMargin = getResources().getInteger(2131296276);

        // The superclass call comes last, after all fields have been updated.
        super.onSizeChanged(w, h, ow, oh);
    }

    /**
     * Computes the first month, first year and number of months spanned by the entries and the range limits
     *
     * @param pointBegin first entry in range
     * @param pointEnd   last entry in range
     * @param begin      range's first date
     * @param end        range's last date
     */
    void computeMonthSpan(DataPoint pointBegin, DataPoint pointEnd, String begin, String end) {
        Date limitBegin = null;
        if (!begin.isEmpty()) {
            try {
                // The range start is taken from the beginning of its day and the range end below
                // from its last second, so entries on both boundary days fall inside the range. A
                // blank or unparsable limit stays null and is ignored.
                limitBegin = ChartUtils.localDateTimeParser.parse(begin + " 00:00:00");
            } catch (ParseException ignored) {
            }
        }
        Date limitEnd = null;
        if (!end.isEmpty()) {
            try {
                limitEnd = ChartUtils.localDateTimeParser.parse(end + " 23:59:59");
            } catch (ParseException ignored) {
            }
        }

        Date beginDate;
        Date endDate = null;
        int monthEnd;
        // With a missing entry at either end, or an unparsable begin date, none of startMonth,
        // startYear or leftPadding is updated and they keep earlier values.
        if (pointBegin != null && pointEnd != null) {
            // set month range : begin
            beginDate = null;
            try {
                beginDate = ChartUtils.dbDateTimeParser.parse(pointBegin.getDateTime());
            } catch (ParseException ignored) {
            }
            if (beginDate != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(beginDate);
                // Usage types 8 and 10 always start the span in January of the first entry's year,
                // ignoring any range limit, so the chart covers whole years.
                if (AnalyseDataActivity.settings.getUsageType() == 8 ||
                        AnalyseDataActivity.settings.getUsageType() == 10)
                    startMonth = Calendar.JANUARY;
                else {
                    // The range limit only widens the span, never narrows it: it is used when
                    // trimming is off and the limit lies before the first entry. The year below is
                    // then also taken from the limit.
                    if (!AnalyseDataActivity.settings.isTrimmedToData() &&
                            limitBegin != null && limitBegin.getTime() < beginDate.getTime())
                        cal.setTime(limitBegin);
                    startMonth = cal.get(Calendar.MONTH); // zero-based
                }
                startYear = cal.get(Calendar.YEAR);

                // last entry
                try {
                    endDate = ChartUtils.dbDateTimeParser.parse(pointEnd.getDateTime());
                } catch (ParseException ignored) {
                }
                if (endDate != null) {
                    cal.setTime(endDate);
                    // For usage types 8 and 10 the span always ends in December, so with the
                    // January start whole years are counted, e.g. two years give 24 months.
                    if (AnalyseDataActivity.settings.getUsageType() == 8 ||
                            AnalyseDataActivity.settings.getUsageType() == 10)
                        monthEnd = Calendar.DECEMBER;
                    else {
                        // As for the start, the end limit is used only when trimming is off and it
                        // lies after the last entry.
                        if (!AnalyseDataActivity.settings.isTrimmedToData() &&
                                limitEnd != null && limitEnd.getTime() > endDate.getTime())
                            cal.setTime(limitEnd);
                        monthEnd = cal.get(Calendar.MONTH); // zero-based
                    }
                    int yearEnd = cal.get(Calendar.YEAR);

                    // set display range
                    if (yearEnd >= startYear)
                        leftPadding = (yearEnd - startYear) * 12 + (monthEnd - startMonth) + 1;
                }
            }
        }
    }

    /**
     * Gets minutes between the counter's start date and its selected entry
     *
     * @param counter counter index
     * @return minutes between the counter's start date and its selected entry, or -1
     */
    public float getDurationMinutes2(int counter) {
        Date dateBegin = null, dateEnd = null;
        DataPoint entryBegin;
        String sBegin = AnalyseDataActivity.settings.getCounterStartDate(counter) + " 00:00:00";
        try {
            dateBegin = ChartUtils.localDateTimeParser.parse(sBegin);
            // entryIndex counts back from the newest entry: index 0 selects the last element of
            // the counter's list.
            entryBegin = AnalyseDataActivity.entriesByCounter[counter].get(
                    AnalyseDataActivity.entriesByCounter[counter].size() - 1 -
                            AnalyseDataActivity.entryIndex[counter]);
            // Both dates must parse for a result; a parse failure in either leaves a null date and
            // makes the method return -1.
            dateEnd = ChartUtils.dbDateTimeParser.parse(entryBegin.getDateTime());
        } catch (ParseException ignored) {
        }
        return dateBegin != null && dateEnd != null
                ? (float) (dateEnd.getTime() - dateBegin.getTime()) / 60000.0F
                : -1;
    }

    /**
     * Gets the year of p as string label
     *
     * @param p entry data
     * @return year of p as string label, or "---"
     */
    public String formatYear(DataPoint p) {
        // Returned when p is null or its date cannot be parsed.
        String ts = "---";
        if (p != null) {
            Date dt = null;
            try {
                dt = ChartUtils.dbDateTimeParser.parse(p.getDateTime()); // string --> date
            } catch (ParseException ignored) {
            }
            if (dt != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(dt); // get time into calendar
                ts = ChartUtils.longToText(cal.get(Calendar.YEAR));
            }
        }
        return ts;
    }

    /**
     * Sets bar paint color for normal or negative usage / regular day
     *
     * @param negative if true mark negative usage
     * @param todayRegular marks regular day
     */
    void setBarPaintColor(boolean negative, boolean todayRegular) {
        // Highlighting overrides the normal colors only for non-negative bars, when it is enabled
        // and the page index is 0 or -2; negative bars always use the style colors.
        boolean checkCond = !negative && AnalyseDataActivity.settings.isHighlightEnabled()
                && (ChartUtils.settings.getPageIndex() == 0
                || ChartUtils.settings.getPageIndex() == -2);
        if (!checkCond) {
            // Only style indexes 0 and 1 set a color; any other index leaves the paint color
            // unchanged.
            switch (ChartUtils.settings.getIndex()) {
                case 1:
                    if (negative)
                        if (todayRegular)
                            paint.setColor(ContextCompat.getColor(getContext(), 2131034198));
                        else
                            paint.setColor(ContextCompat.getColor(getContext(), 2131034200));
                    else if (AnalyseDataActivity.diagramType == 4)
                        paint.setColor(ContextCompat.getColor(getContext(), 2131034160));
                    else
                        paint.setColor(ContextCompat.getColor(getContext(), 2131034159));
                    break;
                case 0:
                    if (negative)
                        if (todayRegular)
                            paint.setColor(ContextCompat.getColor(getContext(), 2131034197));
                        else
                            paint.setColor(ContextCompat.getColor(getContext(), 2131034199));
                    else if (AnalyseDataActivity.diagramType == 4)
                        paint.setColor(ContextCompat.getColor(getContext(), 2131034160));
                    else
                        paint.setColor(ContextCompat.getColor(getContext(), 2131034158));
                    break;
            }
        } else
            paint.setColor(ContextCompat.getColor(getContext(), 2131034298));
    }

    // set remark paint color by marker code
    public void setRemarkPaintColor(int marker) {
        // Diagram type 4 never shows remark markers, so every marker falls through to the default
        // color.
        if (AnalyseDataActivity.diagramType == 4)
            marker = 0; // no marker

        // Codes outside 1001 to 1005, including the forced 0, use the default color.
        switch (marker) {
            case 1001:
                paint.setColor(ContextCompat.getColor(getContext(), 2131034178));
                break;
            case 1002:
                paint.setColor(ContextCompat.getColor(getContext(), 2131034182));
                break;
            case 1003:
                paint.setColor(ContextCompat.getColor(getContext(), 2131034176));
                break;
            case 1004:
                paint.setColor(ContextCompat.getColor(getContext(), 2131034184));
                break;
            case 1005:
                paint.setColor(ContextCompat.getColor(getContext(), 2131034180));
                break;
            default:
                paint.setColor(ContextCompat.getColor(getContext(), 2131034187));
                break;
        }
    }

    /**
     * Sets type paint color depending on type and chart style
     *
     * @param type       type index
     * @param counter    counter index
     * @param incomplete marks incomplete data
     * @param regular    marks regular day
     */
    void setTypePaintColor(int type, int counter, boolean incomplete, boolean regular) {
        // Stays 0, a fully transparent color, for types 1 to 3 when the style index is neither 0
        // nor 1.
        int color = 0;
        switch (type) {
            case 1:
                switch (ChartUtils.settings.getIndex()) {
                    case 1:
                        color = ContextCompat.getColor(getContext(), 2131034161);
                        break;

                    case 0:
                        color = ContextCompat.getColor(getContext(), 2131034171);
                        break;
                }
                break;

            case 2:
                switch (ChartUtils.settings.getIndex()) {
                    case 1:
                        color = ContextCompat.getColor(getContext(), 2131034162);
                        break;

                    case 0:
                        color = ContextCompat.getColor(getContext(), 2131034260);
                        break;
                }
                break;

            case 3:
                switch (ChartUtils.settings.getIndex()) {
                    case 1:
                        color = ContextCompat.getColor(getContext(), 2131034163);
                        break;
                    case 0:
                        color = ContextCompat.getColor(getContext(), 2131034271);
                        break;
                }
                break;

            case 4:
                if (incomplete)
                    color = ContextCompat.getColor(getContext(), 2131034241);
                else color = ContextCompat.getColor(getContext(), 2131034240);
                break;

            case 5:
                if (incomplete)
                    color = ContextCompat.getColor(getContext(), 2131034243);
                else color = ContextCompat.getColor(getContext(), 2131034242);
                break;

            case 6:
                if (incomplete) color = ContextCompat.getColor(getContext(), 2131034245);
                else color = ContextCompat.getColor(getContext(), 2131034244);
                break;

            case 7:
                if (incomplete) color = ContextCompat.getColor(getContext(), 2131034247);
                else color = ContextCompat.getColor(getContext(), 2131034246);
                break;

            case 8:
                if (incomplete)
                    color = ContextCompat.getColor(getContext(), 2131034249);
                else color = ContextCompat.getColor(getContext(), 2131034248);
                break;

            case 9:
                if (incomplete)
                    color = ContextCompat.getColor(getContext(), 2131034251);
                else color = ContextCompat.getColor(getContext(), 2131034250);
                break;

            case 10:
                if (incomplete)
                    color = ContextCompat.getColor(getContext(), 2131034253);
                else color = ContextCompat.getColor(getContext(), 2131034252);
                break;

            case 11:
                if (incomplete) color = ContextCompat.getColor(getContext(), 2131034255);
                else color = ContextCompat.getColor(getContext(), 2131034254);
                break;

            case 12:
                if (incomplete)
                    color = ContextCompat.getColor(getContext(), 2131034257);
                else color = ContextCompat.getColor(getContext(), 2131034256);
                break;

            default:
                if (incomplete) color = ContextCompat.getColor(getContext(), 2131034259);
                else color = ContextCompat.getColor(getContext(), 2131034258);
                break;
        }

        // Only types 1 to 3 are adjusted here; types 4 and up already choose a separate color for
        // incomplete data in the switch above, and regular and counter have no effect on them.
        if (type < 4) { // adjust the colors of the first three types
            if (incomplete)
                color = ColorUtils.setAlphaComponent(color, 64);
            if (regular)
                color = ChartUtils.lightenColor(color);
            // Every counter other than 1 gets the darker shade so it can be told apart from
            // counter 1.
            if (counter != 1)
                color = ChartUtils.darkenColor(color);
        }
        paint.setColor(color);
    }

    /**
     * Tests for the special display of diagram type 4 with usage type 0 and a single counter
     *
     * @return True if the special display applies, False otherwise
     */
    boolean isSpecialDisplay() {
        // All three conditions must hold: diagram type 4, usage type 0, and exactly one counter.
        return AnalyseDataActivity.diagramType == 4 &&
                AnalyseDataActivity.settings.getUsageType() == 0 &&
                AnalyseDataActivity.counterCount == 1;
    }
}
