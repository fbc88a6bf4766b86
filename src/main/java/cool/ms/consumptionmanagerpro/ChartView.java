package cool.ms.consumptionmanagerpro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import androidx.core.content.ContextCompat;

import j$.time.LocalDateTime;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/*
 * Custom view that draws the consumption charts directly on a Canvas.
 */
public class ChartView extends View {
    int chartCount;
    int chartRows;
    RectF bubbleRect;
    int plotLeft = -1;
    int plotTop = -1;
    int axisLineWidth = -1;
    // Horizontal offset of the plotted data
    int dragState = 0;
    int labelTextSize = -1;
    int labelTextSize2 = -1;
    int lineWidth = -1;
    int strokeWidth = -1;
    int trendLineWidth = -1;
    private int plotWidth = -1;
    private int plotHeight = -1;
    private boolean denseLabels = false;
    int savedColor = -1;
    // Line styles
    final DashPathEffect dashedEffect = new DashPathEffect(new float[]{20.0F, 12.0F}, 0.0F);
    final DashPathEffect dottedEffect = new DashPathEffect(new float[]{3.0F, 4.0F}, 0.0F);
    Paint paint = new Paint();
    Rect textBounds = new Rect();
    String[] labels = new String[4];
    double columnWidth = -1.0;
    double baselineOffset = -1.0;
    boolean hasSecondaryValues = false;
    boolean isBarMode = false;
    // Bars span whole years instead of months
    boolean isPercentMode = false;
    boolean isLineChart = false;
    boolean denseLabels2 = false;
    int startMonth = -1;
    int startYear = -1;

    // Draws one chart: the data series, the tooltip of the selected point and the area selection
    public void drawChart(Canvas canvas, List<DataPoint> records, int chartIndex, double totalSpan, double startOffset,
            double valueRange, double valueMin, double baseValue, int displayMode, int decimals, int recordOffset) {
        Calendar calendar = Calendar.getInstance();
        Date startDate = null;
        try {
            // The reference start date is the record recordOffset places before the end; an empty
            // list or a recordOffset of records.size() or more throws here before any drawing.
            startDate = ChartUtils.dbDateTimeParser.parse(records.get(records.size() - 1 - recordOffset).getDateTime());
        } catch (ParseException e) {}
        // Every x position is measured from this date, so an unparsable date skips the whole
        // chart, tooltip and area selection.
        if (startDate != null) {
            // Last entry that has a unit price
            int lastPriced;
            for (lastPriced = records.size() - 1; lastPriced > 0
                    && records.get(lastPriced).getUnitPrice() == 12345.09876; lastPriced--) {}
            boolean zoomPending = AnalyseDataActivity.zoomPending;
            double nearestDistance = -1.0;
            int selectedIndex;
            float touchX;
            float touchY;
            // A touch is only resolved for the first charts (chartIndex below 4); later charts
            // never show a tooltip.
            if (zoomPending && chartIndex < 4) {
                selectedIndex = AnalyseDataActivity.selectedPosition;
                // selectedPosition -1 means no point is chosen yet, so the nearest point to the
                // touch is searched during the loop below.
                if (selectedIndex == -1) {
                    touchX = AnalyseDataActivity.touchStartX;
                    touchY = AnalyseDataActivity.touchStartY;
                    if (displayMode == 1) {
                        // Start distance for the nearest search in mode 1 is the signed offset of
                        // the touch from the first point; a touch left of it gives a negative
                        // value that no real distance can beat, so the start record stays
                        // selected.
                        nearestDistance = touchX - this.plotLeft - startOffset / totalSpan * this.plotWidth;
                        selectedIndex = records.size() - 1 - recordOffset;
                    } else {
                        Date lastDate = null;
                        try {
                            lastDate = ChartUtils.dbDateTimeParser.parse(records.get(lastPriced).getDateTime());
                        } catch (ParseException e) {}
                        if (lastDate != null) {
                            // Minutes from the start date to the last priced record, scaled to
                            // pixels; e.g. 30000 minutes of a 60000 minute span on a 600 px plot
                            // gives 300 px.
                            double lastX = (lastDate.getTime() - startDate.getTime()) / 60000.0 / totalSpan
                                    * this.plotWidth;
                            // This distance seeds the search so that only points nearer than the
                            // last priced record can replace it.
                            nearestDistance = Math.abs(touchX - (this.plotLeft + this.dragState) - lastX);
                        }
                        selectedIndex = lastPriced;
                    }
                } else {
                    // With a point already selected the touch is not searched; touchX 0 keeps the
                    // later tooltip block enabled, which skips only on -1.
                    touchX = 0.0F;
                    touchY = -1.0F;
                }
            } else {
                selectedIndex = -1;
                touchX = -1.0F;
                touchY = -1.0F;
            }
            float[] borderX = new float[2];
            double[] borderDistance = new double[2];
            double[] currentBorderDistance = new double[2];
            int[] borderIndex = new int[2];
            if (AnalyseDataActivity.areaSelectionActive) {
                float leftBorder = AnalyseDataActivity.areaLeftBorder;
                if (leftBorder >= 0.0F) {
                    // Converts the stored border from the previous clip frame into this view's
                    // pixels; e.g. border 150, clipX1 50, clipWidth 200, plotWidth 400, plotLeft
                    // 20 gives 220.
                    borderX[0] = (leftBorder - AnalyseDataActivity.clipX1) * this.plotWidth
                            / AnalyseDataActivity.clipWidth + this.plotLeft;
                } else {
                    // Negative borders are flags, not positions: -1 means unset and -2 means the
                    // right border runs to the plot end (resolved after the loop).
                    borderX[0] = leftBorder;
                }
                float rightBorder = AnalyseDataActivity.areaRightBorder;
                if (rightBorder >= 0.0F) {
                    borderX[1] = (rightBorder - AnalyseDataActivity.clipX1) * this.plotWidth
                            / AnalyseDataActivity.clipWidth + this.plotLeft;
                } else {
                    borderX[1] = rightBorder;
                }
                for (int n = 0; n < 2; n++) {
                    float border = borderX[n];
                    // Only real positions are clamped into the plot; the -1 and -2 flags pass
                    // through unchanged.
                    if (border != -1.0F && border != -2.0F) {
                        if (border > this.plotLeft + this.plotWidth) {
                            borderX[n] = this.plotWidth + this.plotLeft;
                        }
                        if (borderX[n] < this.plotLeft) {
                            borderX[n] = this.plotLeft;
                        }
                    }
                }
                // The clamped borders are written back so the activity's next pass starts from
                // in-range values.
                float left = AnalyseDataActivity.areaLeftBorder = borderX[0];
                AnalyseDataActivity.areaRightBorder = borderX[1];
                // Same seeding as the touch search: the left border starts bound to the start
                // record, the right one to index 0 with a distance of one full plot width.
                borderDistance[0] = left - this.plotLeft - startOffset / totalSpan * this.plotWidth;
                borderIndex[0] = records.size() - 1 - recordOffset;
                borderDistance[1] = this.plotWidth;
                borderIndex[1] = 0;
            }
            double startFraction = startOffset / totalSpan;
            // previousX starts at the start offset's share of the plot width, e.g. startOffset 600
            // of totalSpan 6000 on 500 px gives 50 px.
            double previousX = this.plotWidth * startFraction;
            this.setTypePaintColor(chartIndex, 1, false, false);

            // Hatch bitmap repeated in both directions; it is drawn over the part of a bar above
            // its second value.
            Bitmap barHighlight = BitmapFactory.decodeResource(this.getResources(), 2131165398);
            BitmapShader barHighlightShader = new BitmapShader(barHighlight, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);

            // Tints the hatch pattern with the current paint color
            float[] squareBitmap = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
                    0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f };
            // Indices 4, 9 and 14 are the additive offsets of the red, green and blue rows; the
            // matrix is built after setTypePaintColor so it uses the series colour.
            squareBitmap[4] = Color.red(this.paint.getColor());
            squareBitmap[9] = Color.green(this.paint.getColor());
            squareBitmap[14] = Color.blue(this.paint.getColor());
            ColorMatrixColorFilter barHighlightFilter = new ColorMatrixColorFilter(squareBitmap);

            // Line charts begin one record later (at size-1-recordOffset) because each bar is
            // drawn from its own record, while a line segment also needs the record after it as
            // its left end.
            int lastIndex = records.size() - 2 - recordOffset;
            int index;
            if (this.isLineChart) {
                index = lastIndex + 1;
            } else {
                index = lastIndex;
            }

            Rect boxBounds = new Rect();
            double selectedY = 0.0;
            long lastGroupId = 0L;
            double value = -1.0;
            double currentX = 0.0;
            double currentY = 0.0;
            double previousY = 0.0;
            double markerX = 0.0;
            double markerRadius = 0.0;
            double fallbackRange;
            while (true) {
                // fallbackRange is reset each turn and stands in for a zero valueRange in the bar
                // position of the selected point.
                fallbackRange = 1.0;
                // Records are walked from newest index down to 0; index counts toward older
                // positions drawn to the right.
                if (index < 0) {
                    break;
                }
                Date pointDate;
                try {
                    pointDate = ChartUtils.dbDateTimeParser.parse(records.get(index).getDateTime());
                } catch (ParseException e) {
                    pointDate = null;
                }
                // A record whose date cannot be parsed draws nothing and is skipped in both
                // nearest searches, but the previous point is still overwritten below.
                if (pointDate != null) {
                    if (displayMode == 1) {
                        if (!this.isLineChart) {
                            switch (AnalyseDataActivity.settings.getChartType()) {
                                case 0:
                                case 4:
                                case 6:
                                case 9:
                                    // On the first segment previousY comes from the record after
                                    // the first drawn one, which is otherwise never visited.
                                    if (index == lastIndex) {
                                        // A zero valueRange places every point on the baseline
                                        // instead of dividing by zero.
                                        if (valueRange != 0.0) {
                                            previousY = (records.get(index + 1).getValueTwo() - valueMin) / valueRange
                                                    * this.plotHeight;
                                        } else {
                                            previousY = 0.0;
                                        }
                                    }
                                    value = records.get(index).getValueTwo();
                                    break;
                                case 1:
                                case 5:
                                    // Totals
                                    if (index == lastIndex) {
                                        if (valueRange != 0.0) {
                                            previousY = (records.get(index + 1).getValue() - valueMin) / valueRange
                                                    * this.plotHeight;
                                        } else {
                                            previousY = 0.0;
                                        }
                                    }
                                    value = records.get(index).getValue();
                                    break;
                                case 3:
                                    if (index == lastIndex) {
                                        if (valueRange != 0.0) {
                                            // Chart type 3 plots values relative to baseValue, so
                                            // both ends subtract it.
                                            previousY = (records.get(index + 1).getValueTwo() - valueMin - baseValue)
                                                    / valueRange * this.plotHeight;
                                        } else {
                                            previousY = 0.0;
                                        }
                                    }
                                    value = records.get(index).getValueTwo() - baseValue;
                                    break;
                                default:
                                    break;
                            }
                            if (index == lastIndex) {
                                if (chartIndex > 3) {
                                    // For chartIndex above 3, x is measured from the epoch in
                                    // minutes minus startOffset instead of from the start date.
                                    previousX = (startDate.getTime() / 60000.0 - startOffset) / totalSpan * this.plotWidth;
                                }
                                if (this.denseLabels) {
                                    this.drawCrosshair(canvas, previousX, previousY);
                                }
                                if (AnalyseDataActivity.settings.showNotes() && chartIndex < 4) {
                                    int next = index + 1;
                                    String counterType = records.get(next).getCounterType();
                                    // Only the text before remarkSeparator counts as a note; a
                                    // blank note after removing spaces gets no dot.
                                    int separatorIndex = counterType.indexOf(MainActivity.remarkSeparator);
                                    if (separatorIndex > -1) {
                                        counterType = counterType.substring(0, separatorIndex);
                                    }
                                    if (!counterType.replace(" ", "").isEmpty()) {
                                        this.drawDot(canvas, previousX, previousY, false, records.get(next).getFlag());
                                    }
                                }
                            }
                            if (chartIndex > 3) {
                                currentX = (pointDate.getTime() / 60000.0 - startOffset) / totalSpan * this.plotWidth;
                            } else {
                                // Minutes between this point and the start date as a fraction of
                                // totalSpan, then shifted by the start offset; e.g. 1500 of 6000
                                // minutes on 400 px with startFraction 0.1 gives 100 + 40 = 140
                                // px.
                                double relative = (pointDate.getTime() - startDate.getTime()) / 60000.0 / totalSpan;
                                currentX = relative * this.plotWidth + this.plotWidth * startFraction;
                            }
                            if (valueRange != 0.0) {
                                currentY = (value - valueMin) / valueRange * this.plotHeight;
                            } else {
                                currentY = 0.0;
                            }
                            if (AnalyseDataActivity.settings.getChartType() == 3) {
                                // lastGroupId starts at 0, so the first record only records its
                                // group; a separator is drawn only while the stored id is negative
                                // and then changes.
                                if (lastGroupId < 0L) {
                                    if (records.get(index).getGroupId() != lastGroupId) {
                                        // Dashed separator where the group changes
                                        this.paint.setStyle(Paint.Style.STROKE);
                                        this.paint.setStrokeWidth(this.lineWidth);
                                        this.paint.setPathEffect(this.dashedEffect);
                                        // The series colour is saved and restored around the
                                        // separator because setTypePaintColor overwrites it.
                                        this.savedColor = this.paint.getColor();
                                        this.setTypePaintColor(chartIndex, 1, true, false);
                                        canvas.drawLine((float) (this.plotLeft + currentX), this.plotTop,
                                                (float) (this.plotLeft + currentX), this.plotTop + this.plotHeight,
                                                this.paint);
                                        this.paint.setColor(this.savedColor);
                                        this.paint.setPathEffect(null);
                                        this.paint.setStyle(Paint.Style.FILL);
                                        lastGroupId = records.get(index).getGroupId();
                                    }
                                } else {
                                    lastGroupId = records.get(index).getGroupId();
                                }
                            }
                            this.paint.setStrokeWidth(this.lineWidth);
                            boolean dotted;
                            if (index == 0) {
                                // A status of 99 marks a dotted segment: at index 0 either end may
                                // carry it, otherwise only the segment whose later record is the
                                // last one.
                                dotted = records.get(index).getStatus() == 99.0
                                        | records.get(index + 1).getStatus() == 99.0;
                            } else {
                                dotted = index == records.size() - 2 && records.get(index + 1).getStatus() == 99.0;
                            }
                            if (dotted) {
                                this.paint.setStyle(Paint.Style.STROKE);
                                this.paint.setPathEffect(this.dottedEffect);
                            }
                            canvas.drawLine((float) (this.plotLeft + previousX),
                                    (float) (this.plotTop + this.plotHeight - previousY),
                                    (float) (this.plotLeft + currentX), (float) (this.plotTop + this.plotHeight - currentY),
                                    this.paint);
                            // Path effect and style are reset right after the line so the next
                            // fill draws are not dashed.
                            if (dotted) {
                                this.paint.setPathEffect(null);
                                this.paint.setStyle(Paint.Style.FILL);
                            }
                            if (this.denseLabels) {
                                this.drawCrosshair(canvas, currentX, currentY);
                            }
                            if (AnalyseDataActivity.settings.showNotes() && chartIndex < 4) {
                                String counterType = records.get(index).getCounterType();
                                int separatorIndex = counterType.indexOf(MainActivity.remarkSeparator);
                                if (separatorIndex > -1) {
                                    counterType = counterType.substring(0, separatorIndex);
                                }
                                if (!counterType.replace(" ", "").isEmpty()) {
                                    this.drawDot(canvas, currentX, currentY, false, records.get(index).getFlag());
                                }
                            }
                            if (AnalyseDataActivity.settings.getChartType() == 3
                                    && records.get(index + 1).getFormattedDate().equals(MainActivity.markerFlag)) {
                                this.drawDot(canvas, previousX, previousY, true, 0);
                            }
                            // Work done once per chart is tied to the last loop turn, index 0, so
                            // it is drawn over the series.
                            if (records.size() > 1 && index == 0) {
                                if (AnalyseDataActivity.settings.getChartType() == 3
                                        && records.get(index).getFormattedDate().length() == 1) {
                                    this.drawDot(canvas, currentX, currentY, true, 0);
                                }
                                if (AnalyseDataActivity.settings.getChartType() == 1 && chartIndex < 4) {
                                    if (valueRange != 0.0) {
                                        // The reference line uses chartIndex-1, so chartIndex must
                                        // be at least 1 here.
                                        markerRadius = (AnalyseDataActivity.settings.getReferenceValue(chartIndex - 1)
                                                - valueMin) / valueRange * this.plotHeight;
                                    } else {
                                        markerRadius = 0.0;
                                    }
                                    this.paint.setStyle(Paint.Style.STROKE);
                                    this.paint.setStrokeWidth(this.lineWidth);
                                    this.paint.setPathEffect(this.dashedEffect);
                                    canvas.drawLine(this.plotLeft,
                                            (float) (this.plotTop + this.plotHeight - markerRadius),
                                            this.plotLeft + this.plotWidth,
                                            (float) (this.plotTop + this.plotHeight - markerRadius), this.paint);
                                    this.paint.setPathEffect(null);
                                    this.paint.setStyle(Paint.Style.FILL);
                                }
                                if (AnalyseDataActivity.settings.showTrend() && valueRange != 0.0) {
                                    // Trend line, clipped to the plot area
                                    double[] trend = ChartUtils.computeTrend(records,
                                            AnalyseDataActivity.settings.getChartType(), chartIndex,
                                            startDate.getTime(), startOffset, baseValue, 1);
                                    double trendStart = trend[0];
                                    double trendSlope = trend[1];
                                    double lineStartX = this.plotLeft;
                                    double lineEndX = this.plotLeft + this.plotWidth;
                                    // Trend value at the right edge: start value plus slope per
                                    // minute times the span.
                                    double trendEnd = trendStart + trendSlope * totalSpan;
                                    double valueMax = valueMin + valueRange;
                                    double trendStartClipped;
                                    // Each end outside the value range is moved along the line to
                                    // where it meets the top or bottom edge; e.g. start 120, max
                                    // 100, slope -0.01, span 4000 on 400 px gives x = plotLeft +
                                    // 200.
                                    if (trendStart > valueMax) {
                                        // A zero slope with an out-of-range start divides by zero
                                        // here, giving an infinite x.
                                        lineStartX = this.plotLeft
                                                + (valueMax - trendStart) / trendSlope / totalSpan * this.plotWidth;
                                        trendStartClipped = valueMax;
                                    } else {
                                        trendStartClipped = trendStart;
                                    }
                                    if (trendStartClipped < valueMin) {
                                        lineStartX = this.plotLeft
                                                + this.plotWidth * ((valueMin - trendStart) / trendSlope / totalSpan);
                                        trendStartClipped = valueMin;
                                    }
                                    if (trendEnd > valueMax) {
                                        lineEndX = this.plotLeft
                                                + (valueMax - trendStart) / trendSlope / totalSpan * this.plotWidth;
                                        trendEnd = valueMax;
                                    }
                                    if (trendEnd < valueMin) {
                                        lineEndX = this.plotLeft
                                                + (valueMin - trendStart) / trendSlope / totalSpan * this.plotWidth;
                                        trendEnd = valueMin;
                                    }
                                    this.paint.setStrokeWidth(this.trendLineWidth);
                                    // Drawn twice: first in the bar colour, then in the series
                                    // colour over it.
                                    this.setBarPaintColor(true, false);
                                    float startX = (float) lineStartX;
                                    float startY = (float) (this.plotTop + this.plotHeight
                                            - (trendStartClipped - valueMin) / valueRange * this.plotHeight);
                                    float endX = (float) lineEndX;
                                    float endY = (float) (this.plotTop + this.plotHeight
                                            - (trendEnd - valueMin) / valueRange * this.plotHeight);
                                    canvas.drawLine(startX, startY, endX, endY, this.paint);
                                    this.setTypePaintColor(chartIndex, 1, true, false);
                                    canvas.drawLine(startX, startY, endX, endY, this.paint);
                                    // Redraw the plot frame over the trend line
                                    this.paint.setColor(-16777216);
                                    this.paint.setStrokeWidth(this.strokeWidth);
                                    canvas.drawLine(this.plotLeft, this.plotTop, this.plotLeft,
                                            this.plotTop + this.plotHeight, this.paint);
                                    canvas.drawLine(this.plotLeft + this.plotWidth, this.plotTop,
                                            this.plotLeft + this.plotWidth, this.plotTop + this.plotHeight, this.paint);
                                    canvas.drawLine(this.plotLeft, this.plotTop, this.plotLeft + this.plotWidth,
                                            this.plotTop, this.paint);
                                    canvas.drawLine(this.plotLeft, this.plotTop + this.plotHeight,
                                            this.plotLeft + this.plotWidth, this.plotTop + this.plotHeight, this.paint);
                                    // Restores the series paint that the trend and frame drawing
                                    // overwrote.
                                    this.setTypePaintColor(chartIndex, 1, false, false);
                                }
                                if (AnalyseDataActivity.areaCounterCount > 1
                                        && AnalyseDataActivity.settings.showMarkerLines()) {
                                    this.paint.setStrokeWidth(this.strokeWidth);
                                    this.setTypePaintColor(chartIndex, 1, true, false);
                                    // A marker line is skipped when the point sits within 3 px of
                                    // the right edge.
                                    if (currentX < this.plotWidth - 3) {
                                        switch (AnalyseDataActivity.settings.getChartType()) {
                                            case 3:
                                                canvas.drawLine((float) (this.plotLeft + currentX),
                                                        (float) (this.plotTop + this.plotHeight - currentY),
                                                        (float) (this.plotLeft + currentX),
                                                        this.plotTop + this.plotHeight, this.paint);
                                                break;
                                            case 1:
                                            case 5:
                                                canvas.drawLine((float) (this.plotLeft + currentX), this.plotTop,
                                                        (float) (this.plotLeft + currentX),
                                                        this.plotTop + this.plotHeight, this.paint);
                                                break;
                                            case 0:
                                            case 4:
                                            case 6:
                                            case 9:
                                                if (AnalyseDataActivity.diagramType == 2) {
                                                    canvas.drawLine((float) (this.plotLeft + currentX), this.plotTop,
                                                            (float) (this.plotLeft + currentX),
                                                            this.plotTop + this.plotHeight, this.paint);
                                                } else {
                                                    canvas.drawLine((float) (this.plotLeft + currentX),
                                                            (float) (this.plotTop + this.plotHeight - currentY),
                                                            (float) (this.plotLeft + currentX),
                                                            this.plotTop + this.plotHeight, this.paint);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    int chartType = AnalyseDataActivity.settings.getChartType();
                                    if (chartType == 0 || chartType == 6 || chartType == 9 || chartType == 3
                                            || chartType == 4) {
                                        int counter;
                                        // Chart indexes above 4 share the fourth reference value;
                                        // counter is then made zero-based, so chartIndex 0 would
                                        // index -1.
                                        if (chartIndex > 4) {
                                            counter = 4;
                                        } else {
                                            counter = chartIndex;
                                        }
                                        double[] referenceValues = AnalyseDataActivity.referenceValues;
                                        counter--;
                                        // Exact double comparison: only a value equal to the
                                        // stored reference gets the horizontal line.
                                        if (value == referenceValues[counter]) {
                                            if (currentY < this.plotHeight - 3 && AnalyseDataActivity.diagramType != 2) {
                                                canvas.drawLine(this.plotLeft,
                                                        (float) (this.plotTop + this.plotHeight - currentY),
                                                        (float) (this.plotLeft + currentX),
                                                        (float) (this.plotTop + this.plotHeight - currentY), this.paint);
                                            }
                                        }
                                    }
                                }
                            }
                        } else if (this.columnWidth > 0.0) {
                            // Bar mode: the month span is computed once when the loop reaches the
                            // newest record, before any column is placed.
                            if (index == records.size() - 1) {
                                DataPoint lastRecord = records.get(records.size() - 1);
                                DataPoint firstRecord = records.get(0);
                                DiagramSettings settings = AnalyseDataActivity.settings;
                                int counter = chartIndex - 1;
                                this.computeMonthSpan(lastRecord, firstRecord, settings.getCounterLabel(counter),
                                        AnalyseDataActivity.settings.getCounterUnit(counter));
                            }
                            value = records.get(index).getPercentChange();
                            double valueTwo = records.get(index).getValueTwo();
                            calendar.setTime(pointDate);
                            int year = calendar.get(Calendar.YEAR);
                            int column;
                            if (this.isPercentMode) {
                                // Column index counts years in percent mode, else months from
                                // startYear/startMonth; e.g. March 2021 from January 2020 gives 12
                                // + 2 = 14.
                                column = year - this.startYear;
                            } else {
                                int monthOffset = calendar.get(Calendar.MONTH) - this.startMonth;
                                column = (year - this.startYear) * 12 + monthOffset;
                            }
                            double width = this.columnWidth;
                            double columnPosition = column + 0.5;
                            // A bar fills 80 % of its column, 0.4 width either side of the centre
                            // at column+0.5.
                            double barLeft = width * columnPosition - 0.4 * width;
                            double barRight = width * columnPosition + 0.4 * width;
                            double columnCenter = columnPosition * width;
                            double halfBarWidth = 0.2 * width;
                            // Bars of several counters share one column; previousX and currentX hold the bar edges
                            int counterCount = AnalyseDataActivity.areaCounterCount;
                            // For 1 counter one wide bar; for 2 each takes a half of the 80 %; for
                            // 3 each takes a third (0.1333 width per half-third). Other counts
                            // keep the previous edges.
                            if (counterCount != 1) {
                                if (counterCount != 2) {
                                    if (counterCount == 3) {
                                        double thirdBarWidth = 0.1333 * width;
                                        if (chartIndex != 1) {
                                            if (chartIndex != 2) {
                                                if (chartIndex == 3) {
                                                    previousX = columnCenter + thirdBarWidth;
                                                    markerX = columnCenter + 0.2667 * width;
                                                    currentX = barRight;
                                                }
                                            } else {
                                                previousX = columnCenter - thirdBarWidth;
                                                currentX = columnCenter + thirdBarWidth;
                                                markerX = columnCenter;
                                            }
                                        } else {
                                            currentX = columnCenter - thirdBarWidth;
                                            markerX = columnCenter - 0.2667 * width;
                                            previousX = barLeft;
                                        }
                                        markerRadius = width * 0.083;
                                    }
                                } else {
                                    // With 2 counters, chart 1 takes the left half and chart 2 too
                                    // when its rate is enabled; otherwise the right half.
                                    if (chartIndex == 1 || chartIndex != 3 && chartIndex == 2
                                            && AnalyseDataActivity.settings.isRateEnabled(2)) {
                                        markerX = columnCenter - halfBarWidth;
                                        currentX = columnCenter;
                                        previousX = barLeft;
                                    } else {
                                        previousX = columnCenter;
                                        currentX = barRight;
                                        markerX = columnCenter + halfBarWidth;
                                    }
                                    markerRadius = this.columnWidth * 0.125;
                                }
                            } else {
                                markerRadius = width * 0.25;
                                markerX = columnCenter;
                                previousX = barLeft;
                                currentX = barRight;
                            }
                            double range;
                            if (valueRange != 0.0) {
                                range = valueRange;
                            } else {
                                range = 1.0;
                            }
                            double barTop;
                            // 12345.09876 is the no-value sentinel; then the bar is a single
                            // rectangle.
                            if (valueTwo != 12345.09876) {
                                // When the second value is below the bar value, the lower part is
                                // plain and the part between is hatched.
                                if (valueTwo < value) {
                                    // y grows downward: baselineOffset raises the bar floor and
                                    // the value scales over the remaining height.
                                    currentY = this.plotHeight - (valueTwo - valueMin) / range
                                            * (this.plotHeight - this.baselineOffset) - this.baselineOffset;
                                    canvas.drawRect((float) (this.plotLeft + this.dragState + previousX),
                                            (float) (this.plotTop + currentY),
                                            (float) (this.plotLeft + this.dragState + currentX),
                                            (float) ((double) this.plotTop + this.plotHeight), this.paint);
                                    // Hatch the part of the bar above the second value
                                    this.paint.setShader(barHighlightShader);
                                    this.paint.setColorFilter(barHighlightFilter);
                                    barTop = this.plotHeight - (value - valueMin) / range
                                            * (this.plotHeight - this.baselineOffset) - this.baselineOffset;
                                    canvas.drawRect((float) (this.plotLeft + this.dragState + previousX),
                                            (float) (this.plotTop + barTop),
                                            (float) (this.plotLeft + this.dragState + currentX),
                                            (float) (this.plotTop + currentY), this.paint);
                                    // Shader and filter are cleared at once so later fills are not
                                    // hatched.
                                    this.paint.setShader(null);
                                    this.paint.setColorFilter(null);
                                } else {
                                    barTop = this.plotHeight - (value - valueMin) / range
                                            * (this.plotHeight - this.baselineOffset) - this.baselineOffset;
                                    currentY = this.plotHeight;
                                    canvas.drawRect((float) (this.plotLeft + this.dragState + previousX),
                                            (float) (this.plotTop + barTop),
                                            (float) (this.plotLeft + this.dragState + currentX),
                                            (float) (this.plotTop + currentY), this.paint);
                                }
                            } else {
                                barTop = this.plotHeight - (value - valueMin) / range
                                        * (this.plotHeight - this.baselineOffset) - this.baselineOffset;
                                currentY = this.plotHeight;
                                canvas.drawRect((float) (this.plotLeft + this.dragState + previousX),
                                        (float) (this.plotTop + barTop),
                                        (float) (this.plotLeft + this.dragState + currentX),
                                        (float) (this.plotTop + currentY), this.paint);
                            }
                            // The marker colour steps at 0.9 and 0.7 of the record's value.
                            int markerColor = records.get(index).getValue() >= 0.9
                                    ? ContextCompat.getColor(this.getContext(), 2131034219)
                                    : records.get(index).getValue() >= 0.7
                                            ? ContextCompat.getColor(this.getContext(), 2131034225)
                                            : ContextCompat.getColor(this.getContext(), 2131034221);
                            this.paint.setColor(markerColor);
                            canvas.drawCircle((float) (this.plotLeft + this.dragState + markerX),
                                    (float) (this.plotTop + barTop
                                            + this.columnWidth / AnalyseDataActivity.areaCounterCount * 0.4F),
                                    (float) markerRadius, this.paint);
                            int rows;
                            if (this.denseLabels2) {
                                rows = 2;
                            } else {
                                rows = AnalyseDataActivity.chartRows;
                            }
                            this.paint.setTextAlign(Paint.Align.LEFT);
                            this.paint.setTextSize(this.labelTextSize2);
                            String str = ChartUtils.formatWithPrecision(
                                    ChartUtils.roundNegligibleToZero(records.get(index).getPercentChange()), rows);
                            this.paint.getTextBounds(str, 0, str.length(), this.textBounds);
                            LocalDateTime localDateTime = LocalDateTime.parse(records.get(index).getDateTime(),
                                    ChartUtils.dbDateTimeFormatter);
                            String dateText = str + ChartUtils.longToText(localDateTime.getYear());
                            if (this.isBarMode) {
                                dateText = dateText + " "
                                        + ChartUtils.getCategoryName(this.getContext(), localDateTime.getMonthValue() - 1);
                            }
                            this.paint.getTextBounds(dateText, 0, dateText.length(), boxBounds);
                            // Labels are drawn only when the text height times 1.2 fits in one
                            // bar's width.
                            if (this.textBounds.height() * 1.2F < this.columnWidth / AnalyseDataActivity.areaCounterCount) {
                                // Labels rotated by -90 degrees along the bar
                                canvas.save();
                                // After rotating -90 degrees, x runs up the screen as negative
                                // numbers and y runs right, so the label position uses negated
                                // heights.
                                canvas.rotate(-90.0F);
                                markerRadius = -boxBounds.width() - this.plotTop - barTop
                                        - this.columnWidth / AnalyseDataActivity.areaCounterCount * 0.4F - markerRadius
                                        - this.textBounds.height();
                                // If the label fits below the bar top inside the plot it is drawn
                                // inside the bar, otherwise above it with the other colour.
                                if (-markerRadius < this.plotHeight + this.plotTop - this.baselineOffset) {
                                    this.setTypePaintColor(chartIndex, 1, false, true);
                                    this.paint.setTypeface(Typeface.DEFAULT_BOLD);
                                    String boldText = ChartUtils.formatWithPrecision(
                                            ChartUtils.roundNegligibleToZero(records.get(index).getPercentChange()), rows);
                                    this.paint.getTextBounds(boldText, 0, boldText.length(), this.textBounds);
                                    canvas.drawText(boldText,
                                            (float) (markerRadius + boxBounds.width() + this.textBounds.height() * 0.5F
                                                    - this.textBounds.width()),
                                            (float) (this.textBounds.height() * 0.5F + this.plotLeft + this.dragState
                                                    + markerX - 1.0),
                                            this.paint);
                                    this.paint.setTypeface(Typeface.DEFAULT);
                                    canvas.drawText((this.isBarMode
                                            ? ChartUtils.getCategoryName(this.getContext(),
                                                    localDateTime.getMonthValue() - 1) + " "
                                            : ChartUtils.emptyString()) + ChartUtils.longToText(localDateTime.getYear()),
                                            (float) (markerRadius - this.textBounds.height() * 0.5F),
                                            (float) (this.textBounds.height() * 0.5F + this.plotLeft + this.dragState
                                                    + markerX - 1.0),
                                            this.paint);
                                } else {
                                    markerRadius = -this.plotTop - barTop + this.textBounds.height();
                                    this.setTypePaintColor(chartIndex, 1, false, false);
                                    this.paint.setTypeface(Typeface.DEFAULT_BOLD);
                                    String boldText = ChartUtils.formatWithPrecision(
                                            ChartUtils.roundNegligibleToZero(records.get(index).getPercentChange()), rows);
                                    this.paint.getTextBounds(boldText, 0, boldText.length(), this.textBounds);
                                    canvas.drawText(boldText, (float) (markerRadius - this.textBounds.height() * 0.5F),
                                            (float) (this.textBounds.height() * 0.5F + this.plotLeft + this.dragState
                                                    + markerX - 1.0),
                                            this.paint);
                                    this.paint.setTypeface(Typeface.DEFAULT);
                                    canvas.drawText((this.isBarMode
                                            ? ChartUtils.getCategoryName(this.getContext(),
                                                    localDateTime.getMonthValue() - 1) + " "
                                            : ChartUtils.emptyString()) + ChartUtils.longToText(localDateTime.getYear()),
                                            (float) (this.textBounds.width() + markerRadius
                                                    + this.textBounds.height() * 0.5F),
                                            (float) (this.textBounds.height() * 0.5F + this.plotLeft + this.dragState
                                                    + markerX - 1.0),
                                            this.paint);
                                }
                                // Restores the canvas rotation before any later drawing.
                                canvas.restore();
                            }
                            this.setTypePaintColor(chartIndex, 1, false, false);
                            // currentX is set to the column centre so the nearest searches treat
                            // the bar as one point.
                            currentX = columnCenter;
                        }
                    } else {
                        double relative = (pointDate.getTime() - startDate.getTime()) / 60000.0 / totalSpan;
                        currentX = relative * this.plotWidth + this.plotWidth * startFraction;
                    }

                    // Track the point nearest to the touch position
                    if (AnalyseDataActivity.zoomPending && chartIndex < 4 && AnalyseDataActivity.selectedPosition == -1
                            && AnalyseDataActivity.selectionStep == 0 && touchX != -1.0F) {
                        // Unpriced records are skipped in the search except in mode 1.
                        if (records.get(index).getUnitPrice() != 12345.09876 | displayMode == 1) {
                            double distance = Math.abs(touchX - (this.plotLeft + this.dragState) - currentX);
                            // Strict less-than keeps the first found point on ties.
                            if (distance < nearestDistance) {
                                nearestDistance = distance;
                                selectedIndex = index;
                            }
                        }
                    }

                    // Track the points nearest to the area borders
                    if (AnalyseDataActivity.areaSelectionActive) {
                        for (int n = 0; n < 2; n++) {
                            float border = borderX[n];
                            // Flagged borders (-1, -2) take no part in the search.
                            if (border >= 0.0F) {
                                double distance = Math.abs(border - (this.plotLeft + this.dragState) - currentX);
                                currentBorderDistance[n] = distance;
                                if (distance < borderDistance[n]) {
                                    borderDistance[n] = distance;
                                    borderIndex[n] = index;
                                }
                            }
                        }
                    }
                }
                // The current point becomes the previous one
                previousY = currentY;
                index--;
                previousX = currentX;
                currentY = previousY;
            }
            // canZoom is only set back to true once a tooltip has been drawn.
            AnalyseDataActivity.canZoom = false;
            if (AnalyseDataActivity.zoomPending && chartIndex < 4 && touchX != -1.0F) {
                int selected;
                // A non-zero selectionStep moves the last selection one step instead of using the
                // touch: 1 toward index 0, -1 toward the newest record, skipping unpriced records
                // outside mode 1.
                if (AnalyseDataActivity.selectionStep != 0) {
                    selected = AnalyseDataActivity.lastSelectedPosition;
                    if (selected != -1) {
                        int step = AnalyseDataActivity.selectionStep;
                        if (step != -1) {
                            if (step == 1) {
                                // Stepping stops at the ends rather than wrapping.
                                if (selected > 0) {
                                    selected--;
                                }
                                selectedIndex = selected;
                                if (displayMode == 2) {
                                    for (selected = selectedIndex; selected > 0
                                            && records.get(selected).getUnitPrice() == 12345.09876; selected--) {}
                                } else {
                                    selected = selectedIndex;
                                }
                            }
                        } else if (displayMode != 1) {
                            if (selected < lastPriced) {
                                selected++;
                            }
                            for (; selected < lastPriced
                                    && records.get(selected).getUnitPrice() == 12345.09876; selected++) {}
                        } else if (selected < records.size() - 1 - recordOffset) {
                            selectedIndex = selected + 1;
                            selected = selectedIndex;
                        }
                    } else {
                        selected = selectedIndex;
                    }
                } else {
                    selected = selectedIndex;
                }
                Date selectedDate = null;
                try {
                    selectedDate = ChartUtils.dbDateTimeParser.parse(records.get(selected).getDateTime());
                } catch (ParseException e) {}
                if (selectedDate != null) {
                    switch (AnalyseDataActivity.settings.getChartType()) {
                        case 0:
                        case 4:
                        case 6:
                        case 9: {
                            double selectedValue = displayMode == 1 ? records.get(selected).getValueTwo()
                                    : records.get(selected).getUnitPrice();
                            // Here x adds startOffset to the minutes from the start date, unlike
                            // the loop's positioning.
                            currentX = ((selectedDate.getTime() - startDate.getTime()) / 60000.0 + startOffset)
                                    / totalSpan * this.plotWidth;
                            if (valueRange != 0.0) {
                                selectedY = (selectedValue - valueMin) / valueRange * this.plotHeight;
                            }
                            break;
                        }
                        case 1:
                        case 5: {
                            double total = records.get(selected).getValue();
                            currentX = ((selectedDate.getTime() - startDate.getTime()) / 60000.0 + startOffset)
                                    / totalSpan * this.plotWidth;
                            if (valueRange != 0.0) {
                                selectedY = (total - valueMin) / valueRange * this.plotHeight;
                            }
                            break;
                        }
                        case 2:
                        case 7:
                        case 8: {
                            double percentChange = records.get(selected).getPercentChange();
                            calendar.setTime(selectedDate);
                            int dbyear = calendar.get(Calendar.YEAR);
                            int column;
                            if (this.isPercentMode) {
                                column = dbyear - this.startYear;
                            } else {
                                int monthOffset = calendar.get(Calendar.MONTH) - this.startMonth;
                                column = (dbyear - this.startYear) * 12 + monthOffset;
                            }
                            double width = this.columnWidth;
                            currentX = width * (column + 0.5);
                            double relativeValue = (percentChange - valueMin) / (valueRange != 0.0 ? valueRange : fallbackRange);
                            int height = this.plotHeight;
                            // The selected bar's y keeps 0.8 width clear at the bottom and is
                            // capped at the plot height.
                            selectedY = relativeValue * ((float) height - (float) (width * 0.8F))
                                    + (float) (width * 0.8F);
                            if (selectedY > height) {
                                selectedY = height;
                            }
                            break;
                        }
                        case 3: {
                            double autonomy = records.get(selected).getValueTwo() - baseValue;
                            currentX = ((selectedDate.getTime() - startDate.getTime()) / 60000.0 + startOffset)
                                    / totalSpan * this.plotWidth;
                            if (valueRange != 0.0) {
                                selectedY = (autonomy - valueMin) / valueRange * this.plotHeight;
                            }
                            break;
                        }
                        default:
                            selectedY = currentY;
                            break;
                    }
                    touchX = (float) (currentX + this.plotLeft + this.dragState);
                    touchY = (float) (this.plotTop + this.plotHeight - selectedY);
                }
                // The tooltip is only drawn when the selected point lies inside the plot area
                if (touchX >= this.plotLeft && touchX <= this.plotLeft + this.plotWidth + 0.001F) {
                    if (touchY >= this.plotTop && touchY <= this.plotTop + this.plotHeight) {
                        this.drawSelectionMarker(canvas, touchX, touchY);
                        this.paint.setTextSize(this.labelTextSize2);
                        this.paint.getTextBounds("Ag", 0, 2, this.textBounds);
                        float textHeight = this.textBounds.height();
                        // Tooltip height is six text lines, with 1.5 more when both primary and
                        // secondary values show.
                        float boxHeight = 6.0F * textHeight;
                        if (AnalyseDataActivity.settings.showPrimary() && AnalyseDataActivity.settings.showSecondary()
                                && this.hasSecondaryValues
                                && AnalyseDataActivity.settings.isSecondaryEnabled(chartIndex - 1)) {
                            boxHeight += 1.5F * textHeight;
                        }
                        String valueText = ChartUtils.getSelectedCounterName(AnalyseDataActivity.settings);
                        if (!valueText.isEmpty()) {
                            valueText = " " + valueText;
                        }
                        switch (AnalyseDataActivity.settings.getChartType()) {
                            case 0:
                            case 4:
                            case 6:
                            case 9:
                                if (AnalyseDataActivity.settings.showPrimary()) {
                                    valueText = this.labels[3] + ": " + ChartUtils.formatWithPrecision(
                                            ChartUtils.roundNegligibleToZero(records.get(selected).getValueTwo()),
                                            decimals) + valueText;
                                    break;
                                }
                                valueText = ChartUtils.emptyString();
                                break;
                            case 1:
                            case 5:
                                valueText = this.getResources().getString(2131690909) + ": "
                                        + ChartUtils.formatWithPrecision(
                                                ChartUtils.roundNegligibleToZero(records.get(selected).getValue()),
                                                decimals)
                                        + valueText;
                                break;
                            case 2:
                            case 7:
                            case 8:
                                valueText = this.getResources().getString(2131690909) + ": "
                                        + ChartUtils.formatWithPrecision(records.get(selected).getPercentChange(), decimals)
                                        + valueText;
                                break;
                            case 3:
                                valueText = this.getResources().getString(2131690909) + ": "
                                        + ChartUtils.formatTwoDecimals(ChartUtils.roundNegligibleToZero(
                                                records.get(selected).getValueTwo() - baseValue))
                                        + valueText;
                                break;
                            default:
                                break;
                        }
                        this.paint.getTextBounds(valueText, 0, valueText.length(), this.textBounds);
                        float maxWidth = this.textBounds.width();
                        if (AnalyseDataActivity.settings.showSecondary()
                                && AnalyseDataActivity.settings.isSecondaryEnabled(chartIndex - 1)
                                && records.get(selected).getUnitPrice() != 12345.09876) {
                            String secondaryUnit = AnalyseDataActivity.secondaryUnit;
                            String unitText = !secondaryUnit.isEmpty() ? " " + secondaryUnit : secondaryUnit;
                            String secondaryText = AnalyseDataActivity.secondaryLabel + ": "
                                    + ChartUtils.formatWithPrecision(
                                            ChartUtils.roundNegligibleToZero(records.get(selected).getUnitPrice()),
                                            AnalyseDataActivity.chartCols)
                                    + unitText;
                            this.paint.getTextBounds(secondaryText, 0, secondaryText.length(), this.textBounds);
                            if (this.textBounds.width() > maxWidth) {
                                maxWidth = this.textBounds.width();
                            }
                        }
                        String titleText;
                        if (!this.isLineChart) {
                            titleText = records.get(selected).getCounterNumber() + "  "
                                    + records.get(selected).getFormattedDateShort() + " "
                                    + this.getResources().getString(2131690579);
                        } else {
                            String shareText = this.getResources().getString(2131690739) + ": "
                                    + ChartUtils.formatOneDecimal(records.get(selected).getValue() * 100.0) + " %";
                            this.paint.getTextBounds(shareText, 0, shareText.length(), this.textBounds);
                            if (this.textBounds.width() > maxWidth) {
                                maxWidth = this.textBounds.width();
                            }
                            if (this.isPercentMode) {
                                titleText = this.formatYear(records.get(selected));
                            } else {
                                titleText = this.formatMonthYear(records.get(selected), false);
                            }
                        }
                        this.paint.getTextBounds(titleText, 0, titleText.length(), this.textBounds);
                        float contentWidth = this.textBounds.width() > maxWidth ? this.textBounds.width() : maxWidth;
                        float padding = textHeight * 2.0F;
                        float boxWidth = contentWidth + padding;
                        // Place the tooltip above or below and left or right of the point, where it fits
                        float boxCenterY;
                        // The box goes above the point when it fits under the plot top, otherwise
                        // below.
                        if (touchY > this.plotTop + boxHeight + padding) {
                            boxCenterY = touchY - boxHeight / 2.0F - textHeight;
                        } else {
                            boxCenterY = touchY + boxHeight / 2.0F + textHeight;
                        }
                        float boxCenterX;
                        // Right of the point when there is room or when the left side would go
                        // past 0.
                        if (touchX < this.plotLeft + this.plotWidth - boxWidth - padding
                                | touchX - boxWidth - padding < 0.0F) {
                            boxCenterX = touchX + (boxWidth / 2.0F + textHeight);
                        } else {
                            boxCenterX = touchX - (boxWidth / 2.0F + textHeight);
                        }
                        float halfHeight = boxHeight / 2.0F;
                        float boxTop = boxCenterY - halfHeight;
                        this.paint.setColor(ContextCompat.getColor(this.getContext(), 2131034202));
                        this.bubbleRect = new RectF(boxCenterX - boxWidth / 2.0F, boxTop,
                                boxWidth / 2.0F + boxCenterX, boxCenterY + halfHeight);
                        float cornerRadius = 1.25F * textHeight;
                        canvas.drawRoundRect(this.bubbleRect, cornerRadius, cornerRadius, this.paint);
                        float textOffset = textHeight / 6.0F;
                        this.paint.setTextAlign(Paint.Align.LEFT);
                        this.paint.setColor(-1);
                        float textX = boxCenterX - (boxWidth - padding) / 2.0F - 1.0F;
                        float textY = boxCenterY - (halfHeight - padding + textOffset);
                        canvas.drawText(titleText, textX, textY, this.paint);
                        if (!this.isLineChart) {
                            String dateTime = records.get(selected).getDateTime();
                            Date weekdayDate = null;
                            try {
                                weekdayDate = ChartUtils.dbDateTimeParser.parse(dateTime);
                            } catch (ParseException e) {}
                            String weekdayName;
                            if (weekdayDate != null) {
                                calendar.setTime(weekdayDate);
                                weekdayName = ChartUtils.settings.formatWeekday(calendar.get(Calendar.DAY_OF_WEEK) - 1);
                            } else {
                                weekdayName = "---";
                            }
                            canvas.drawText(weekdayName, textX, textHeight * 3.0F / 2.0F + textY, this.paint);
                        } else {
                            canvas.drawText(this.getResources().getString(2131690739) + ": "
                                    + ChartUtils.formatOneDecimal(records.get(selected).getValue() * 100.0) + " %",
                                    textX, textHeight * 3.0F + textY, this.paint);
                        }
                        String counterUnitSuffix = ChartUtils.getSelectedCounterName(AnalyseDataActivity.settings);
                        if (!counterUnitSuffix.isEmpty()) {
                            counterUnitSuffix = " " + counterUnitSuffix;
                        }
                        switch (AnalyseDataActivity.settings.getChartType()) {
                            case 0:
                            case 4:
                            case 6:
                            case 9: {
                                boolean secondary = AnalyseDataActivity.settings.showSecondary();
                                boolean showSecondary = secondary
                                        ? AnalyseDataActivity.settings.isSecondaryEnabled(chartIndex - 1) : secondary;
                                if (AnalyseDataActivity.settings.showPrimary() && showSecondary) {
                                    canvas.drawText(this.labels[3] + ": " + ChartUtils.formatWithPrecision(
                                            ChartUtils.roundNegligibleToZero(records.get(selected).getValueTwo()),
                                            decimals) + counterUnitSuffix, textX, textHeight * 3.0F + textY, this.paint);
                                    String secondaryValueText;
                                    if (records.get(selected).getUnitPrice() != 12345.09876) {
                                        String secondaryUnit = AnalyseDataActivity.secondaryUnit;
                                        String unitText = !secondaryUnit.isEmpty() ? " " + secondaryUnit : secondaryUnit;
                                        secondaryValueText = ChartUtils.formatWithPrecision(
                                                ChartUtils.roundNegligibleToZero(records.get(selected).getUnitPrice()),
                                                AnalyseDataActivity.chartCols) + unitText;
                                    } else {
                                        secondaryValueText = ChartUtils.emptyString();
                                    }
                                    canvas.drawText(AnalyseDataActivity.secondaryLabel + ": " + secondaryValueText,
                                            textX, textY + textHeight * 9.0F / 2.0F, this.paint);
                                    break;
                                }
                                if (AnalyseDataActivity.settings.showPrimary()) {
                                    canvas.drawText(this.labels[3] + ": " + ChartUtils.formatWithPrecision(
                                            ChartUtils.roundNegligibleToZero(records.get(selected).getValueTwo()),
                                            decimals) + counterUnitSuffix, textX, textY + textHeight * 3.0F, this.paint);
                                    break;
                                }
                                String secondaryValueText;
                                if (records.get(selected).getUnitPrice() != 12345.09876) {
                                    String secondaryUnit = AnalyseDataActivity.secondaryUnit;
                                    String unitText = !secondaryUnit.isEmpty() ? " " + secondaryUnit : secondaryUnit;
                                    secondaryValueText = ChartUtils.formatWithPrecision(
                                            ChartUtils.roundNegligibleToZero(records.get(selected).getUnitPrice()),
                                            AnalyseDataActivity.chartCols) + unitText;
                                } else {
                                    secondaryValueText = ChartUtils.emptyString();
                                }
                                canvas.drawText(AnalyseDataActivity.secondaryLabel + ": " + secondaryValueText, textX,
                                        textY + textHeight * 3.0F, this.paint);
                                break;
                            }
                            case 1:
                            case 5:
                                canvas.drawText(this.getResources().getString(2131690909) + ": "
                                        + ChartUtils.formatWithPrecision(
                                                ChartUtils.roundNegligibleToZero(records.get(selected).getValue()),
                                                decimals)
                                        + counterUnitSuffix, textX, textY + textHeight * 3.0F, this.paint);
                                break;
                            case 2:
                            case 8:
                                canvas.drawText(this.getResources().getString(2131690909) + ": "
                                        + ChartUtils.formatWithPrecision(records.get(selected).getPercentChange(), decimals)
                                        + counterUnitSuffix, textX, textY + textHeight * 3.0F / 2.0F, this.paint);
                                break;
                            case 3:
                                canvas.drawText(this.getResources().getString(2131690909) + ": "
                                        + ChartUtils.formatTwoDecimals(ChartUtils.roundNegligibleToZero(
                                                records.get(selected).getValueTwo() - baseValue))
                                        + counterUnitSuffix, textX, textY + textHeight * 3.0F, this.paint);
                                break;
                            case 7:
                                canvas.drawText(this.getResources().getString(2131690909) + ": "
                                        + ChartUtils.formatTwoDecimals(records.get(selected).getPercentChange())
                                        + counterUnitSuffix, textX, textY + textHeight * 3.0F / 2.0F, this.paint);
                                break;
                            default:
                                break;
                        }
                        boolean showNotes = AnalyseDataActivity.settings.showNotes();
                        boolean lineChart = this.isLineChart;
                        if (showNotes | lineChart) {
                            String remarkStr;
                            if (lineChart) {
                                remarkStr = records.get(selected).getFormattedDate();
                            } else {
                                remarkStr = records.get(selected).getCounterType();
                                int separatorIndex = remarkStr.indexOf(MainActivity.remarkSeparator);
                                if (separatorIndex > -1) {
                                    remarkStr = remarkStr.substring(0, separatorIndex);
                                }
                            }
                            if (!remarkStr.replace(" ", "").isEmpty()) {
                                String measuredRemark;
                                // A leading space is measured with a dot in front so its width is
                                // counted.
                                if (remarkStr.indexOf(" ") == 0) {
                                    measuredRemark = "." + remarkStr;
                                } else {
                                    measuredRemark = remarkStr;
                                }
                                this.paint.getTextBounds(measuredRemark, 0, measuredRemark.length(), this.textBounds);
                                float remarkWidth = this.textBounds.width() + padding;
                                float remarkHeight = textHeight * 3.0F;
                                // Too wide a note is measured as the overflow text instead; the
                                // note itself is still drawn.
                                if (remarkWidth + padding > this.plotWidth) {
                                    String notesOverflow = this.getResources().getString(2131689863);
                                    this.paint.getTextBounds(notesOverflow, 0, notesOverflow.length(), this.textBounds);
                                    remarkWidth = this.textBounds.width() + padding;
                                }
                                // The remark box goes to the top unless the point or the tooltip is there
                                float remarkCenterY;
                                // The note box sits at the top unless the point or the tooltip box
                                // is within its height.
                                if (touchY > this.plotTop + remarkHeight + padding
                                        && boxTop > this.plotTop + remarkHeight + padding) {
                                    remarkCenterY = this.plotTop + remarkHeight / 2.0F + textHeight;
                                } else {
                                    remarkCenterY = this.plotTop + this.plotHeight - remarkHeight / 2.0F - textHeight;
                                }
                                if (this.isLineChart | AnalyseDataActivity.diagramType == 4) {
                                    this.paint.setColor(ContextCompat.getColor(this.getContext(), 2131034202));
                                } else {
                                    this.setRemarkPaintColor(records.get(selected).getFlag());
                                }
                                canvas.drawRoundRect(this.bubbleRect = new RectF(this.plotLeft + textHeight,
                                        remarkCenterY - remarkHeight / 2.0F, this.plotLeft + remarkWidth + textHeight,
                                        remarkHeight / 2.0F + remarkCenterY), cornerRadius, cornerRadius, this.paint);
                                this.paint.setColor(-1);
                                canvas.drawText(remarkStr, this.plotLeft + padding - 2.0F,
                                        remarkCenterY + textHeight / 2.0F - textOffset, this.paint);
                            }
                        }
                        // Storing the selection keeps later redraws on the same point and ends any
                        // stepping.
                        AnalyseDataActivity.lastSelectedPosition = selected;
                        AnalyseDataActivity.selectedPosition = selected;
                        AnalyseDataActivity.selectionStep = 0;
                        AnalyseDataActivity.canZoom = true;
                    }
                }
            }
            if (AnalyseDataActivity.areaSelectionActive) {
                String areaTitle = this.getResources().getString(2131689729);
                this.paint.setTextSize(this.labelTextSize);
                this.paint.getTextBounds(areaTitle, 0, areaTitle.length(), this.textBounds);
                float titleWidth = this.textBounds.width() + this.textBounds.height();
                // Title box centred over the plot, one text height wider than the title and from 2
                // to 5 text heights below the top.
                AnalyseDataActivity.areaBounds[0] = this.plotLeft + this.plotWidth * 0.5F - titleWidth / 2.0F
                        - this.textBounds.height() * 0.5F + 2.0F;
                AnalyseDataActivity.areaBounds[1] = this.plotTop + this.textBounds.height() * 2;
                AnalyseDataActivity.areaBounds[2] = this.plotLeft + this.plotWidth * 0.5F + titleWidth / 2.0F
                        + this.textBounds.height() * 0.5F + 2.0F;
                AnalyseDataActivity.areaBounds[3] = this.plotTop + this.textBounds.height() * 5;
                AnalyseDataActivity.areaBounds[4] = this.textBounds.height();
                if (borderX[0] != -1.0F && borderX[1] != -1.0F) {
                    // A -2 right border is resolved to the plot's right edge and stored.
                    if (borderX[1] == -2.0F) {
                        AnalyseDataActivity.areaRightBorder = borderX[1] = this.plotLeft + this.plotWidth;
                    }
                    this.paint.setColor(ContextCompat.getColor(this.getContext(), 2131034203));
                    canvas.drawRect(borderX[0], this.plotTop + 1, borderX[1], this.plotTop + this.plotHeight - 1,
                            this.paint);
                    this.paint.setColor(ContextCompat.getColor(this.getContext(), 2131034204));
                    this.paint.setStrokeWidth(this.lineWidth * 1.25F);
                    canvas.drawLine(borderX[0], this.plotTop + 1, borderX[0], this.plotTop + this.plotHeight - 1,
                            this.paint);
                    canvas.drawLine(borderX[1], this.plotTop + 1, borderX[1], this.plotTop + this.plotHeight - 1,
                            this.paint);
                    // The centre line is drawn only when the right border lies right of the left
                    // one.
                    if (borderX[1] - borderX[0] > 0.0F) {
                        // Center line of the selected area
                        borderX[0] = (borderX[1] - borderX[0]) / 2.0F + borderX[0];
                        this.paint.setColor(ContextCompat.getColor(this.getContext(), 2131034205));
                        this.paint.setStrokeWidth(this.strokeWidth * 2.0F);
                        canvas.drawLine(borderX[0], this.plotTop + 1, borderX[0], this.plotTop + this.plotHeight - 1,
                                this.paint);
                    }
                }
                this.paint.setColor(ContextCompat.getColor(this.getContext(), 2131034206));
                canvas.drawRect(AnalyseDataActivity.areaBounds[0], AnalyseDataActivity.areaBounds[1],
                        AnalyseDataActivity.areaBounds[2], AnalyseDataActivity.areaBounds[3], this.paint);
                this.paint.setColor(-1);
                this.paint.setStrokeWidth(this.lineWidth * 1.25F);
                this.paint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(AnalyseDataActivity.areaBounds[0], AnalyseDataActivity.areaBounds[1],
                        AnalyseDataActivity.areaBounds[2], AnalyseDataActivity.areaBounds[3], this.paint);
                this.paint.setStyle(Paint.Style.FILL);
                this.paint.setTextAlign(Paint.Align.LEFT);
                this.paint.setColor(-1);
                this.paint.setTextSize(this.labelTextSize);
                canvas.drawText(areaTitle, AnalyseDataActivity.areaBounds[0] + AnalyseDataActivity.areaBounds[4] - 2.0F,
                        AnalyseDataActivity.areaBounds[1] + AnalyseDataActivity.areaBounds[4] * 2.0F - 2.0F, this.paint);
                this.paint.setTextSize(this.labelTextSize2);
                // The label fields are sized for a date-like sample of ten characters.
                this.paint.getTextBounds("00-00-0000", 0, 10, this.textBounds);
                float boundsHeight = AnalyseDataActivity.areaBounds[3] - AnalyseDataActivity.areaBounds[1];
                this.paint.setColor(ContextCompat.getColor(this.getContext(), 2131034206));
                float gap = 8;
                float halfBoundsHeight = boundsHeight / 2.0F;
                // Rounded label fields left and right of the title box
                canvas.drawCircle(AnalyseDataActivity.areaBounds[0] - this.textBounds.width() - gap,
                        AnalyseDataActivity.areaBounds[3] - halfBoundsHeight, halfBoundsHeight, this.paint);
                canvas.drawRect(AnalyseDataActivity.areaBounds[0] - this.textBounds.width() - gap,
                        AnalyseDataActivity.areaBounds[1], AnalyseDataActivity.areaBounds[0] - gap,
                        AnalyseDataActivity.areaBounds[3], this.paint);
                canvas.drawCircle(AnalyseDataActivity.areaBounds[2] + this.textBounds.width() + gap,
                        AnalyseDataActivity.areaBounds[3] - halfBoundsHeight, halfBoundsHeight, this.paint);
                canvas.drawRect(AnalyseDataActivity.areaBounds[2] + gap, AnalyseDataActivity.areaBounds[1],
                        AnalyseDataActivity.areaBounds[2] + this.textBounds.width() + gap,
                        AnalyseDataActivity.areaBounds[3], this.paint);
                // Left border of the area
                if (AnalyseDataActivity.areaLeftBorder > 0.0F) {
                    String label = records.get(borderIndex[0]).getCounterNumber();
                    // The border labels are stored as annotations before being replaced by a year
                    // or month text for display.
                    AnalyseDataActivity.settings.setAnnotation(3, label);
                    if (this.isPercentMode) {
                        label = this.formatYear(records.get(borderIndex[0]));
                    } else if (this.isBarMode) {
                        label = this.formatMonthYear(records.get(borderIndex[0]), true);
                    }
                    this.paint.setTextSize(this.labelTextSize2);
                    this.paint.getTextBounds(label, 0, label.length(), this.textBounds);
                    this.paint.setColor(-1);
                    canvas.drawText(label,
                            AnalyseDataActivity.areaBounds[0] - this.textBounds.width() - this.textBounds.height() - gap,
                            AnalyseDataActivity.areaBounds[3] - halfBoundsHeight + this.textBounds.height() / 2.0F,
                            this.paint);
                }
                // Right border of the area
                if (AnalyseDataActivity.areaRightBorder > 0.0F) {
                    String label = records.get(borderIndex[1]).getCounterNumber();
                    AnalyseDataActivity.settings.setAnnotationRight(3, label);
                    if (this.isPercentMode) {
                        label = this.formatYear(records.get(borderIndex[1]));
                    } else if (this.isBarMode) {
                        label = this.formatMonthYear(records.get(borderIndex[1]), true);
                    }
                    this.paint.setTextSize(this.labelTextSize2);
                    this.paint.getTextBounds(label, 0, label.length(), this.textBounds);
                    this.paint.setColor(-1);
                    canvas.drawText(label, AnalyseDataActivity.areaBounds[2] + this.textBounds.height() + gap - 3.0F,
                            AnalyseDataActivity.areaBounds[3] - halfBoundsHeight + this.textBounds.height() / 2.0F,
                            this.paint);
                }
                // The current plot frame is saved so the next redraw can convert the stored
                // borders back.
                AnalyseDataActivity.clipX1 = this.plotLeft;
                AnalyseDataActivity.clipWidth = this.plotWidth;
            }
        }
    }
}
