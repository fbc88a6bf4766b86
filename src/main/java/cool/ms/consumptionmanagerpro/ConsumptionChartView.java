/*
 * Draws the consumption analysis charts straight onto a Canvas, reading almost all of its input
 * from static state in AnalyseDataActivity and ChartUtils. Each onDraw pass works out text sizes,
 * margins, the plot rectangle and column geometry, then paints the background bands and grid. It
 * then hands each counter's entries to drawChart, drawSeries or drawMonthlyHeatmap, and draws axis
 * and summary text on top with drawLabels, drawSummaryBar and drawLabel. All helpers share one
 * Paint, one scratch Rect for text measuring and the layout fields, so every caller sets colour,
 * style and text size before drawing, and several helpers keep the caller's colour in savedColor.
 * Touch, zoom and area-selection state is both read from and written back to AnalyseDataActivity,
 * for example the selected index, the clip frame and the area bounds.
 */
package cool.ms.consumptionmanagerpro;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.ColorUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/*
 * Custom view that draws the consumption charts directly on a Canvas.
 */
public class ConsumptionChartView extends View {

	/**
	 * Total drawing width in pixels. onSizeChanged stores it, and onDraw resets it each pass from
	 * the settings, or in print mode from ChartUtils.getDiagramSize. Comparing it with chartHeight
	 * chooses the landscape layouts, such as five columns instead of three.
	 */
	int chartWidth; // view width
	// Размер по вертикали в пикселях
	int chartHeight; // view height
	// Цвет текста заголовка
	int titleTextColor;
	/**
	 * Rounded box of the last tooltip or note drawn. drawMonthlyHeatmap and drawChart replace it
	 * each time they draw a selection box.
	 */
	RectF bubbleRect;
	// layout members are initialised from integer resources
	int plotLeft      = -1;
	/**
	 * Top edge of the plot area. It starts as -1, is seeded from an integer resource in
	 * onSizeChanged, and is rebuilt in onDraw from the title line count, the print hint, the
	 * counter details and the rate caption row.
	 */
	int plotTop       = -1;
	/**
	 * Space right of the plot. onDraw widens it for a separate rate scale, or for the rotated
	 * overflow note on column charts.
	 */
	int rightMargin   = -1;
	/**
	 * Space below the plot. onDraw sets it to one row of 1.5 text heights per counter plus one
	 * text height, and adds 1.75 text heights in print mode for the footer.
	 */
	int bottomMargin  = -1;
	// Высота шапки над диаграммой
	int headerHeight  = 0;
	// Horizontal offset of the plotted data
	int columnsOffset = 0;
	/**
	 * Size of the title and badge text. onDraw sets it to 1.3 times smallTextSize once the small
	 * size has been fitted.
	 */
	int labelTextSize       = -1;
	/**
	 * Size of axis labels and row text. onDraw starts it from a resource and shrinks it one step
	 * at a time until a sample count label fits the window.
	 */
	int smallTextSize      = -1;
	/**
	 * Stroke width for data lines and dashed lines. It comes from integer resources that depend on
	 * print mode and display-size mode.
	 */
	int lineWidth           = -1;
	/**
	 * Thin stroke width, used for the frame, grid, crosshairs and the plot masks.
	 */
	int strokeWidth         = -1;
	/**
	 * Half length of a crosshair arm in pixels. It also decides whether crosshairs are shown at
	 * all, by comparing the plot size with the largest entry count.
	 */
	int crossSize           = -1;
	/**
	 * Width of regression lines, and the base radius for note dots and the selection circle.
	 */
	int axisLineWidth       = -1;
	/**
	 * Width of the plot area: chartWidth minus plotLeft minus rightMargin. Every x value from the
	 * helpers is a fraction of this width.
	 */
	private int plotWidth       = -1;
	/**
	 * Height of the plot area: chartHeight minus plotTop minus bottomMargin. Table mode takes off
	 * three more text heights for the month names and legend.
	 */
	private int plotHeight      = -1;
	/**
	 * True only when the shorter plot side, divided by 1.1 times crossSize, exceeds the largest
	 * entry count. Example: a 440 px side with crossSize 10 gives 40, so up to 39 entries get
	 * crosshairs.
	 */
	private boolean showCrosshairs = false;
	/**
	 * Scratch colour shared by drawDot, drawSelectionMarker, drawBadge, drawCrosshair and the
	 * dashed separators, which save and restore the paint colour through it. drawMonthlyHeatmap
	 * also stores a colour-set colour here before using it for the grid.
	 */
	int savedColor     = -1;
	// Line styles
	final DashPathEffect dashedEffect = new DashPathEffect(new float[]{20, 12}, 0);
	/**
	 * Dot pattern of 3 px on and 4 px off. drawChart uses it for segments that touch a record
	 * whose divisor is 99.
	 */
	final DashPathEffect dottedEffect = new DashPathEffect(new float[]{3, 4}, 0);
	/**
	 * The single Paint that every method draws with. Colour, style, shader, colour filter, text
	 * size and alignment carry over from one call to the next, so each drawing step sets what it
	 * needs first.
	 */
	Paint paint               = new Paint();
	/**
	 * Scratch bounds for every text measurement. Some code reads it well after it was filled, such
	 * as the empty-data message, which uses the height left by onDraw's font-fitting loop.
	 */
	Rect textBounds           = new Rect();
	/**
	 * Pixel width of the count label for counters 0 to 2. onDraw fills it, and the widest value is
	 * passed to drawLabels to space the bottom row.
	 */
	int[] countLabelWidths       = {0, 0, 0};
	/**
	 * Pixel width of each counter's buildSummaryText result, filled next to countLabelWidths for
	 * the same spacing.
	 */
	int[] summaryLabelWidths         = {0, 0, 0};
	/**
	 * Title parts: [0] a chart-type caption, [1] the consumable name in brackets, [2] the counter
	 * number. Only chart types 0, 4, 6 and 9 set [3], which is reused as the value caption in
	 * tooltips and above the axis.
	 */
	String[] labels           = new String[4];
	/**
	 * Width of one month or year column in pixels. onDraw sets it only when maxSpan is positive.
	 * drawChart draws bars only when it is above zero, and the heatmap divides its grid by it.
	 */
	double columnWidth        = -1;
	/**
	 * Height of the strip at the plot bottom that column charts keep free under their bars. It is
	 * 0.8 × columnWidth / counterCount, so 180 px columns with two counters give 72 px.
	 */
	double baselineOffset     = -1;
	/**
	 * Height of one year row in table mode: the table height divided by the number of whole years,
	 * with at least one row.
	 */
	double rowHeight          = -1;
	/**
	 * True for chart types 0, 4, 6 and 9. It enables drawSeries, the rate captions and the
	 * secondary text colour.
	 */
	boolean showUsageLines    = false;
	/**
	 * True when neither minRate nor maxRate holds the missing-value marker 12345.09876, that is,
	 * when a second rate scale has data.
	 */
	boolean showRateScale   = false;
	/**
	 * True for chart types 2 and 7. Column labels then add a month name, and the rotated note
	 * picks its overflow text from it.
	 */
	boolean monthColumns    = false;
	// Bars span whole years instead of months
	boolean yearColumns     = false;
	/**
	 * Set in onDraw for chart types 2, 7 and 8. It selects drawChart's column-bar path, the
	 * baselineOffset strip, the band stepping by calendar months and the year or month titles.
	 */
	boolean isLineChart       = false;
	/**
	 * Set in onDraw when any counter's first entry has a reference value below its bar value.
	 * drawLabels draws the hatched note once and clears it, so only the first counter's call shows
	 * it.
	 */
	boolean belowReference    = false;
	/**
	 * True for chart types 3 and 7. It fixes the starting decimals at 2 and takes the unit caption
	 * from the first entry instead of currentReading.
	 */
	boolean compactLabels     = false;
	/**
	 * True only for chart type 10, the month-by-year table that drawMonthlyHeatmap and
	 * drawSummaryBar draw.
	 */
	boolean tableMode           = false;
	/**
	 * computeMonthSpan writes it, and drawChart also calls computeMonthSpan once per counter.
	 * After a draw it therefore holds the span of the last counter drawn, not the layout maximum.
	 */
	int monthSpan = -1; // number of months spanned by the chart
	/**
	 * Zero-based like Calendar.MONTH. The band and column formulas subtract it from each record's
	 * month to get a column offset.
	 */
	int startMonth = -1; // first month of the chart (zero-based)
	/**
	 * Used with startMonth as the origin of every column index, and as the bottom row of the
	 * heatmap.
	 */
	int startYear = -1; // first year of the chart

	/**
	 * The only constructor. The layout fields keep their -1 start values until onSizeChanged and
	 * the first onDraw fill them.
	 */
	public ConsumptionChartView(Context context) {
		super(context);
	}

	/**
	 * Outline built by buildBubble and drawn at once by drawLabel. It is replaced on every call.
	 */
	Path bubble;
	/**
	 * Scratch rectangle for the two end arcs of the bubble outline.
	 */
	RectF bubbleArcRect;
	
	// builds a rounded label outline centered at (x, y)
	private void buildBubble(float x, float y, float width, float height) {
		// The outline reaches a full line height above and below y, with straight edges from x −
		// rx to x + rx joined by half circles of radius 2·ry. Example: width 100 and height 20 at
		// (200, 50) give edges at y 30 and 70 from x 150 to 250, capped by circles of radius 20.
		float rx = width/2, ry = height/2;
		this.bubble = new Path();
		this.bubble.moveTo(x-rx,y-ry*2);
		this.bubble.lineTo(x+rx,y-ry*2);
		// Right cap: the arc starts at the top (−90°) and sweeps 180° clockwise to the bottom,
		// carrying on from the top edge.
		this.bubbleArcRect = new RectF(x+rx-ry*2,y-ry*2,x+rx+ry*2,y+ry*2);
		this.bubble.arcTo(bubbleArcRect,-90,180);
		this.bubble.lineTo(x-rx,y+ry*2);  
		// Left cap: the arc starts at the bottom (90°) and sweeps 180° back to the top, so close()
		// joins it to the start point.
		this.bubbleArcRect = new RectF(x-rx-ry*2,y-ry*2,x-rx+ry*2,y+ry*2);
		this.bubble.arcTo(bubbleArcRect,90,180);
		this.bubble.close();
	} // buildBubble()
	
	/**
	 * Draws one group's pill label at that group's last entry, showing the counter number and the
	 * accumulated multiplier. It runs only for chart types 0 and 9 with a non-negative index.
	 * onDraw calls it for each non-empty group in the special display, after the curves.
	 */
	public void drawLabel(Canvas canvas, int index, double timeSpanMinutes, double firstMinute, double valueScale, double startY) {
		double offset = 0; double pointX = 0;
		double bubbleCenterX = 0; double bubbleCenterY = 0;

		if (((AnalyseDataActivity.settings.getChartType() == 0) | (AnalyseDataActivity.settings.getChartType() == 9)) && (index >= 0)) {
			// The group's first entry supplies the multiplier shown as the accumulated value. The
			// last entry supplies the position, the counter number and the y value.
			DataPoint firstEntry = AnalyseDataActivity.groupedEntries.get(index).get(0);
			if (firstEntry != null) {
				offset = firstEntry.getMultiplier();
				DataPoint lastEntry = AnalyseDataActivity.groupedEntries.get(index).get(AnalyseDataActivity.groupedEntries.get(index).size() - 1);
				if (lastEntry != null) {
					Date endDate = null;
					try {
						endDate = ChartUtils.dbDateTimeParser.parse(lastEntry.getDateTime());
					} catch(ParseException ex) { }
					// If the last entry's date does not parse, endDate stays null and nothing is
					// drawn for this group.
					if (endDate != null) {
						this.paint.setTextSize(this.labelTextSize);
						// The height of "0" at title size serves as the line height for the pill's
						// size and the text baseline.
						this.paint.getTextBounds("0", 0, 1, this.textBounds);
						float lineHeight = this.textBounds.height();
						String text = lastEntry.getCounterNumber() + " (" + this.getResources().getString(R.string.accumulated) + ": " +
								ChartUtils.formatPlainNumber(offset) + ")";
						this.paint.getTextBounds(text, 0, text.length(), this.textBounds);
						// Horizontal position of the last entry: its time in minutes since the
						// epoch, minus the chart start firstMinute, as a fraction of the span timeSpanMinutes,
						// scaled to the plot width. For example, 30 minutes into a 120-minute span
						// on a 400-pixel plot gives 100.
						pointX = (endDate.getTime() / 60000.0 - firstMinute) / timeSpanMinutes * this.plotWidth;
						// The pill is centred half the text width plus 1.5 line heights right of
						// the point, so its left cap starts just past the plotted point.
						bubbleCenterX = this.plotLeft + pointX + this.textBounds.width() / 2.0F + lineHeight * 1.5F;
						// Fraction of the value range above startY. The next line turns it into a
						// canvas y measured down from the plot top.
						bubbleCenterY = (lastEntry.getValueTwo() - startY) / valueScale;
						bubbleCenterY = this.plotTop + this.plotHeight - bubbleCenterY * this.plotHeight;
						// Index + 4 gives group colours (types 4 to 12, then the default). Counter
						// mode 1 leaves the colour unchanged.
						this.setTypePaintColor(index + 4, 1, false, false);
						this.buildBubble((float)bubbleCenterX,(float)bubbleCenterY,this.textBounds.width(),lineHeight);
						canvas.drawPath(this.bubble,this.paint);
						// White text on the filled pill. The baseline is lowered by height / 2.1
						// so the text sits about centred on y.
						this.paint.setColor(Color.WHITE);
						canvas.drawText(text, (float) (bubbleCenterX - this.textBounds.width() / 2.0F), (float) (bubbleCenterY + lineHeight / 2.1F), this.paint);
					} 
				}
			}
		}
	} // drawLabel()

    /**
     * Draws the unit-price (rate) line of one counter, walking from its last element toward index
     * 0. Time is measured from the last element's date, and xScale minutes shift the line right.
     * Values map to the plot with scaleMin at the bottom and scaleMin + scaleRange at the top. On
     * reaching index 0 it can add the regression line and redraw the frame.
     */
    public void drawSeries(Canvas canvas, List<DataPoint> currentData,
                                 int seriesType, double unit,
                                 double xScale, double scaleRange, double scaleMin) {

        // Only chart types 0, 4, 6 and 9 carry rate lines, so other types return before drawing.
        if (!showUsageLines) {
            return;
        }
        // 12345.09876 marks a missing value
        int count = currentData.size();
        // Elements from the end that have no unit price are dropped, so the line starts at the
        // last element that has one.
        while (count > 0 && currentData.get(count - 1).getUnitPrice() == 12345.09876) {
            --count;
        }
        // With no priced element left there is nothing to connect.
        if (count <= 0) {
            return;
        }

        Date originDate = null;
        try {
            // The x origin is the very last element, even if it has no price, so the rate line
            // shares its time origin with the value curve that drawChart draws from the same list.
            originDate = ChartUtils.dbDateTimeParser.parse(currentData.get(currentData.size() - 1).getDateTime());
        } catch (ParseException e) {
        }
        if (originDate == null) {
            return;
        }

        Date dateCount = null;
        try {
            // First point of the line: the last priced element found above.
            dateCount = ChartUtils.dbDateTimeParser.parse(currentData.get(count - 1).getDateTime());
        } catch (ParseException e) {
        }
        if (dateCount == null) {
            return;
        }
        double lastUnitPrice = currentData.get(count - 1).getUnitPrice();
        double coordinateAdjust = plotWidth * (xScale / unit);
        // Minutes since originDate as a fraction of unit, scaled to the plot width and shifted by
        // xScale/unit of the width. Example: unit 1440 and 720 minutes put the point at half the
        // width plus the shift.
        double lastX = (dateCount.getTime() - originDate.getTime()) / 60000.0 / unit * plotWidth + coordinateAdjust;
        // A value of scaleMin maps to y 0 and scaleMin + scaleRange to plotHeight; canvas y is inverted
        // later by subtracting from plotTop + plotHeight. A zero range puts it on the bottom edge,
        // as for the later points.
        double lastY = scaleRange != 0 ? (lastUnitPrice - scaleMin) / scaleRange * plotHeight : 0;
        double nextX = 0, nextY = 0;
        // Counter mode 2 picks the secondary shade, darkened for the rate line.
        setTypePaintColor(seriesType, 2, false, false);
        // Each priced element is joined to the priced element before it, so unpriced elements in
        // between are bridged by one straight segment.
        for (int i = count - 2; i >= 0; i--) {
            if (currentData.get(i).getUnitPrice() != 12345.09876) {
                Date segmentDate = null;
                try {
                    segmentDate = ChartUtils.dbDateTimeParser.parse(currentData.get(i).getDateTime());
                } catch (ParseException e) {
                }
                if (segmentDate != null) {
                    // Rate value of this element, mapped with the same scaleMin and scaleRange as
                    // the first point.
                    double pointPrice = currentData.get(i).getUnitPrice();
                    nextX = coordinateAdjust + (segmentDate.getTime() - originDate.getTime()) / 60000.0 / unit * plotWidth;
                    if (scaleRange != 0) {
                        nextY = (pointPrice - scaleMin) / scaleRange * plotHeight;
                    } else {
                        nextY = 0;
                    }
                    // Set again for each segment because drawCrosshair and the regression drawing
                    // change the stroke width.
                    paint.setStrokeWidth(lineWidth);

                    canvas.drawLine((float) (plotLeft + lastX), (float) (plotTop + plotHeight - lastY),
                            (float) (plotLeft + nextX), (float) (plotTop + plotHeight - nextY), paint);

                    if (showCrosshairs) {
                        drawCrosshair(canvas, nextX, nextY);
                    }

                    //Linear regression
                    if (currentData.size() > 1 && i == 0) {
                        // Regression runs once, at index 0, and only if that element is priced and
                        // parsed and the range is not zero, so the y mapping below can divide by
                        // it.
                        if (AnalyseDataActivity.settings.isRegressionShown() && scaleRange != 0) {
                            // Returns intercept and slope in value units per minute over the list.
                            // The last argument 2 asks for the rate variant, where drawChart
                            // passes 1.
                            double[] linearRegression = ChartUtils.linearRegression(currentData,
                                    AnalyseDataActivity.settings.getChartType(), seriesType, originDate.getTime(), xScale, 0, 2);
                            double regA = linearRegression[0], regB = linearRegression[1];

                            double regPointX1 = plotLeft, regPointY1 = regA;
                            // The line runs over the full 'unit' minutes, from plot left
                            // (intercept) to plot right (intercept + slope·unit).
                            double regPointX2 = plotLeft + plotWidth, regPointY2 = regA + regB * unit;

                            //clamp to the visible range
                            if (regPointY1 > scaleMin + scaleRange) {
                                // Clamping moves the endpoint along the line to where it meets the
                                // top edge, solving regA + regB*unit*t = scaleMin + scaleRange for the
                                // fraction t of plotWidth. Example: regA 0, regB 2, unit 1, top 1
                                // gives t = 0.5, the middle of the plot. A zero regB divides by
                                // zero here.
                                regPointX1 = plotLeft + plotWidth * ((scaleMin + scaleRange - regA) / regB / unit);
                                regPointY1 = scaleMin + scaleRange;
                            }
                            // Lower clamp, the same solution as above with scaleMin as the target
                            // value.
                            if (regPointY1 < scaleMin) {
                                regPointX1 = plotLeft + plotWidth * ((scaleMin - regA) / regB / unit);
                                regPointY1 = scaleMin;
                            }
                            // The right end is clamped the same way, moving its x inward along the
                            // line.
                            if (regPointY2 > scaleMin + scaleRange) {
                                regPointX2 = plotLeft + plotWidth * ((scaleMin + scaleRange - regA) / regB / unit);
                                regPointY2 = scaleMin + scaleRange;
                            }
                            if (regPointY2 < scaleMin) {
                                regPointX2 = plotLeft + plotWidth * ((scaleMin - regA) / regB / unit);
                                regPointY2 = scaleMin;
                            }

                            //draw linear regression line
                            final int posY = plotTop + plotHeight;
                            paint.setStrokeWidth(axisLineWidth);
                            // Drawn twice: first wide in the plot-area colour as a halo, then in
                            // the translucent series colour on top.
                            setBarPaintColor(true, false);
                            canvas.drawLine(
                                    (float) regPointX1, (float) (posY - (regPointY1 - scaleMin) / scaleRange * plotHeight),
                                    (float) regPointX2, (float) (posY - (regPointY2 - scaleMin) / scaleRange * plotHeight),
                                    paint);
                            setTypePaintColor(seriesType, 2, true, false);
                            canvas.drawLine(
                                    (float) regPointX1, (float) (posY - (regPointY1 - scaleMin) / scaleRange * plotHeight),
                                    (float) regPointX2, (float) (posY - (regPointY2 - scaleMin) / scaleRange * plotHeight),
                                    paint);

                            //draw plot area border
                            paint.setColor(Color.BLACK);
                            // The frame is redrawn because the halo line can paint over it at the
                            // clamped ends.
                            paint.setStrokeWidth(strokeWidth);
                            canvas.drawLine(plotLeft, plotTop, plotLeft, plotTop + plotHeight, paint);
                            canvas.drawLine(plotLeft + plotWidth, plotTop, plotLeft + plotWidth, plotTop + plotHeight, paint);
                            canvas.drawLine(plotLeft, plotTop, plotLeft + plotWidth, plotTop, paint);
                            canvas.drawLine(plotLeft, plotTop + plotHeight, plotLeft + plotWidth, plotTop + plotHeight, paint);
                            // Restores the solid secondary colour for the remaining segments.
                            setTypePaintColor(seriesType, 2, false, false);
                        }
                    }
                }
                // The previous point moves on only past priced elements, so gaps stay bridged.
                lastX = nextX;
                lastY = nextY;
            }
        }
    }

    /**
     * Writes one counter's row of text under the plot: start date, count, summary and end date. It
     * also writes max, min and delta labels beside the axis, an optional rotated yearly figure and
     * the column-chart overflow note. loop is the counter number 1 to 3, j is the number of newest
     * entries left out, and valueOffset is subtracted from min and max before formatting.
     */
    public void drawLabels(Canvas canvas, List<DataPoint> currentData, int loop,
                                    float verticalOffset, double unit, double scaleRange, double min, double max,
                                    double valueOffset, int countTextWidth, int summaryTextWidth, int seriesMode,
                                    int labelDecimals, int j) {

        // One text row is 1.5 text heights, and row k of the labels sits k rows below the plot
        // bottom.
        float rowSpacing = 1.5f * verticalOffset;
        // k starts at the counter number and drops by one for each earlier counter with no data,
        // so rows stay packed. Example: loop 3 with counter 0 empty and counter 1 present gives k
        // = 2.
        int k = loop;
        if (loop == 2) {
            if (!AnalyseDataActivity.settings.seriesHasData(0)) {
                k--;
            }
        } else if (loop == 3) {

            if (!AnalyseDataActivity.settings.seriesHasData(0)) {
                k--;
            }
            if (!AnalyseDataActivity.settings.seriesHasData(1)) {
                k--;
            }
        }

        //labels bottom
        paint.setTextSize(smallTextSize);
        // Left label: with data dates, the entry j places from the end; otherwise the series start
        // date from the settings.
        String text = AnalyseDataActivity.settings.usesDataDates()
                ? currentData.get(currentData.size() - 1 - j).formatDate()
                : AnalyseDataActivity.settings.getSeriesStartDate(loop - 1);
        // Column charts replace both end labels with the year (chart type 8) or the full month and
        // year of the list's end elements.
        if (isLineChart) {
            text = yearColumns
                    ? formatYear(currentData.get(currentData.size() - 1))
                    : formatMonthYear(currentData.get(currentData.size() - 1), true);
        } else if (AnalyseDataActivity.settings.getChartType() != 3 && ChartUtils.hasPartialWeek(loop - 1)) {
            if (seriesMode == 1 ||
                    (seriesMode == 2 && !(AnalyseDataActivity.settings.isMainCurveVisible()))) {
                paint.getTextBounds(text, 0, text.length(), textBounds);
                setTypePaintColor(loop, 1, true, false);
                canvas.drawRect(plotLeft + 3, plotTop + plotHeight + k * rowSpacing - textBounds.height() - 2, plotLeft + (float) textBounds.width() + 10, plotTop + plotHeight + k * rowSpacing + 4, paint);
            }
            // onDraw sets element 0 to -1 at the start of every frame, so the first counter
            // reaching this point stores the tappable strip from just under the plot down through
            // the bottom margin.
            float[] selectionBounds = AnalyseDataActivity.selectionBounds;
            if (selectionBounds[0] == -1) {
                selectionBounds[0] = plotLeft - 6;
                selectionBounds[1] = plotTop + plotHeight + rowSpacing - textBounds.height() - 5;
                selectionBounds[2] = plotLeft + plotWidth + 6;
                selectionBounds[3] = plotTop + plotHeight + bottomMargin - 4;
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
        // Text colour for the counter, without the alpha or shade changes.
        setTypePaintColor(loop, 1, false, false);
        canvas.drawText(text, plotLeft + 6, plotTop + plotHeight + k * rowSpacing, paint);
        // Right label: entry 0 with data dates, otherwise the configured series end date.
        text = AnalyseDataActivity.settings.usesDataDates()
                ? currentData.get(0).formatDate()
                : AnalyseDataActivity.settings.getSeriesEndDate(loop - 1);
        if (isLineChart) {
            setTypePaintColor(loop, 1, true, false);
            // Column charts fill the baselineOffset strip in the translucent series colour and
            // draw a short line from the axis out to 0.2·plotLeft at its top edge.
            double baseline = plotTop + plotHeight - baselineOffset;
            canvas.drawRect(plotLeft, (float) baseline, plotLeft + plotWidth, plotTop + plotHeight, paint);
            // Half a stroke lower so the line sits on the strip's top edge, not above it.
            float baselineLine = (float) (baseline + strokeWidth * 0.5f);
            canvas.drawLine(plotLeft, baselineLine, 0.2f * plotLeft, baselineLine, paint);
            text = yearColumns
                    ? formatYear(currentData.get(0))
                    : formatMonthYear(currentData.get(0), true);
        } else if (AnalyseDataActivity.settings.getChartType() != 3 && ChartUtils.hasPartialWeek(loop - 1)
                && (seriesMode == 1 ||
                (seriesMode == 2 && !(AnalyseDataActivity.settings.isMainCurveVisible())))) {
            // The same partial-week box, right-aligned behind the end label.
            paint.getTextBounds(text, 0, text.length(), textBounds);
            setTypePaintColor(loop, 1, true, false);
            canvas.drawRect(plotLeft + plotWidth - textBounds.width() - 10, plotTop + plotHeight + k * rowSpacing - textBounds.height() - 2, plotLeft + plotWidth - 3, plotTop + plotHeight + k * rowSpacing + 4, paint);
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        setTypePaintColor(loop, 1, false, false);
        canvas.drawText(text, plotLeft + plotWidth - 6, plotTop + plotHeight + k * rowSpacing, paint);

        //labels top, bottom max value and difference
        if (showUsageLines && seriesMode == 2 && AnalyseDataActivity.settings.isMainCurveVisible()
                && AnalyseDataActivity.settings.isTrendScaleSeparate()) {
            // With a separate rate scale in rate mode, the labels go right of the plot,
            // left-aligned, with rateDecimalPlaces digits.
            paint.setTextAlign(Paint.Align.LEFT);
            setTypePaintColor(loop, seriesMode, false, false);
            // Max label half a text height above row k's top line. roundNegligibleToZero keeps
            // tiny values from printing as a signed zero.
            canvas.drawText(ChartUtils.formatWithPrecision(ChartUtils.roundNegligibleToZero(max - valueOffset), AnalyseDataActivity.rateDecimalPlaces),
                    plotLeft + plotWidth + 8, plotTop + k * rowSpacing - verticalOffset / 2, paint);

            // Min label: column charts place it at row k above the strip, other charts one row
            // higher so it sits at the plot bottom for the first counter.
            double begin = isLineChart
                    ? plotTop + plotHeight + k * rowSpacing - baselineOffset
                    : plotTop + plotHeight + (k - 1) * rowSpacing;

            canvas.drawText(ChartUtils.formatWithPrecision(ChartUtils.roundNegligibleToZero(min - valueOffset), AnalyseDataActivity.rateDecimalPlaces),
                    plotLeft + plotWidth + 8, (float) begin,
                    paint);
            // Delta label near half the plot height, offset by the row so counters do not overlap.
            canvas.drawText("\u0394 " + ChartUtils.formatWithPrecision(scaleRange, AnalyseDataActivity.rateDecimalPlaces),
                    plotLeft + plotWidth + 8, (int) (plotTop + plotHeight * 0.5f + k * rowSpacing - verticalOffset),
                    paint);

        } else {
            // Otherwise the labels go left of the plot, right-aligned, with the caller's
            // labelDecimals.
            paint.setTextAlign(Paint.Align.RIGHT);
            // Rate mode uses the secondary shade when usage lines exist; other charts use the
            // primary shade.
            if (showUsageLines) {
                setTypePaintColor(loop, seriesMode, false, false);
            } else {
                setTypePaintColor(loop, 1, false, false);
            }

            // The max label minus valueOffset; chart type 3 passes the counter's offset, so values
            // read relative to the base.
            canvas.drawText(ChartUtils.formatWithPrecision(ChartUtils.roundNegligibleToZero(max - valueOffset), labelDecimals), plotLeft - 8, plotTop + k * rowSpacing - verticalOffset / 2, paint);

            double begin = isLineChart
                    ? plotTop + plotHeight + k * rowSpacing - baselineOffset
                    : plotTop + plotHeight + (k - 1) * rowSpacing;

            canvas.drawText(ChartUtils.formatWithPrecision(ChartUtils.roundNegligibleToZero(min - valueOffset), labelDecimals), plotLeft - 8, (float) begin, paint);
            // On column charts the delta label is centred on the part of the plot above the strip.
            double base = isLineChart
                    ? baselineOffset
                    : 0;
            canvas.drawText("\u0394 " + ChartUtils.formatWithPrecision(scaleRange, labelDecimals),
                    plotLeft - 8, (int) (plotTop + (plotHeight - base) * 0.5 + k * rowSpacing - verticalOffset), paint);

        }

        //data set count
        text = currentData.get(currentData.size() - 1 - j).formatDate();
        // The date text measured here gives the width of the dates at both ends of the row, for
        // spacing.
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // Splits the width left over into three equal gaps between date, count, summary and end
        // date. Example: plotWidth 800, date 100, count 120, summary 180 give (800 − 200 − 120 −
        // 180) / 3 = 100 px.
        int labelDistance = (plotWidth - textBounds.width() * 2 - countTextWidth - summaryTextWidth) / 3;
        // The count leaves out the j entries that were skipped.
        text = getResources().getString(R.string.Anzahl) + " " + ChartUtils.longToString(currentData.size() - j);

        paint.setTextAlign(Paint.Align.LEFT);
        setTypePaintColor(loop, 1, false, false);
        canvas.drawText(text, plotLeft + textBounds.width() + labelDistance, plotTop + plotHeight + k * rowSpacing, paint);
        // Summary text for this counter, drawn after the widest count label and a second gap, so
        // the columns line up across counters.
        text = buildSummaryText(currentData, loop - 1);
        canvas.drawText(text, plotLeft + textBounds.width() + countTextWidth + 2 * labelDistance, plotTop + plotHeight + k * rowSpacing, paint);

        //Annual consumption/costs rotated
        if (seriesMode == 1) {
            // The rotated yearly figure appears only in single mode for chart types 0, 1, 4, 5, 6
            // and 9.
            int chartType = AnalyseDataActivity.settings.getChartType();
            if (chartType == 0 || chartType == 1 || chartType == 4
                    || chartType == 5 || chartType == 6 || chartType == 9) {
                text = AnalyseDataActivity.diagramType != 2 ? getResources().getString(R.string.Verbrauch) : getResources().getString(R.string.kosten);
                double value = currentData.get(currentData.size() - 1 - j).getValueTwo();
                // Value change between entry 0 and the skipped-offset entry, per 'unit' minutes,
                // scaled to a year of 1440 × 365 minutes. Example: a change of 10 over 14400
                // minutes (10 days) gives 365.
                value = (currentData.get(0).getValueTwo() - value) / unit * 1440 * 365;
                text = text + ": " + ChartUtils.formatOneDecimal(value);
                paint.getTextBounds(text, 0, text.length(), textBounds);
                canvas.save();
                // After a −90° turn, a drawn point (x, y) lands at screen (y, −x). So x = −(width
                // + plotTop + 8) makes the text end 8 px below plotTop, reading upward, and y sets
                // its distance from the left edge per row.
                canvas.rotate(-90);
                canvas.drawText(text, -textBounds.width() - plotTop - 8, textBounds.height() + plotLeft + 6 + (k - 1) * rowSpacing, paint);
                canvas.restore();
            }
        }

        //hatch overflow or underflow area
        if (isLineChart) {
            // Cleared after the first use, so with several counters the note is drawn once per
            // frame.
            if (belowReference) {
                belowReference = false;
                // On a chart wider than high the note is split over two rotated lines, otherwise
                // it goes on one line, and the hatched box is sized to match.
                if (chartWidth > chartHeight) {
                    // Landscape splits the note over two rotated lines, so the shorter word is
                    // measured. Portrait measures the whole phrase on one line.
                    text = getResources().getString(R.string.Ueberlauf);
                } else {
                    text = getResources().getString(R.string.ueber_an) + " " + getResources().getString(R.string.Ueberlauf);
                }
                paint.getTextBounds(text, 0, text.length(), textBounds);
                // Rotated x that makes the note end at plotTop on screen: minus plotTop minus the
                // measured width.
                double space = -plotTop - textBounds.width();
                paint.setColor(ContextCompat.getColor(getContext(), R.color.OVERFLOW));
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.save();
                canvas.rotate(-90);
                if (chartWidth > chartHeight) {
                    // The note is placed right of the plot: rowSpacing × 1.2 (and × 2 for the
                    // second line) past the right edge, inside the widened rightMargin.
                    canvas.drawText(getResources().getString(R.string.ueber_an)
                            , (float) space, plotLeft + plotWidth + rowSpacing * 1.2f, paint);
                    canvas.drawText(monthColumns ?
                                    getResources().getString(R.string.Ueberlauf) :
                                    getResources().getString(R.string.Unterlauf)
                            , (float) space, plotLeft + plotWidth + rowSpacing * 2f, paint);
                } else {
                    canvas.drawText(monthColumns ?
                                    getResources().getString(R.string.ueber_an) + " " + getResources().getString(R.string.Ueberlauf) :
                                    getResources().getString(R.string.ueber_an) + " " + getResources().getString(R.string.Unterlauf)
                            , (float) space, plotLeft + plotWidth + rowSpacing * 1.2f, paint);
                }
                canvas.restore();
                // The hatch bitmap is decoded on each draw and tiled in both directions by the
                // shader.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hatching);
                BitmapShader hatchShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                paint.setShader(hatchShader);
                // A hatched swatch under the note, spanning 0.8 to 3 rows below its measured
                // length. It is 1.8 rows wide in landscape and 1 row in portrait.
                if (chartWidth > chartHeight) {
                    canvas.drawRect(plotLeft + plotWidth + rowSpacing * 0.4f
                            , plotTop + (float) textBounds.width() + rowSpacing * 0.8f
                            , plotLeft + plotWidth + rowSpacing * 2.2f
                            , plotTop + (float) textBounds.width() + rowSpacing * 3, paint);
                } else {
                    canvas.drawRect(plotLeft + plotWidth + rowSpacing * 0.4f
                            , plotTop + (float) textBounds.width() + rowSpacing * 0.8f
                            , plotLeft + plotWidth + rowSpacing * 1.4f
                            , plotTop + (float) textBounds.width() + rowSpacing * 3, paint);
                }

                // The shader is cleared so later fills are solid again.
                paint.setShader(null);
            }
        }
    }

    /**
     * Draws the month-by-year table for chart type 10: 12 columns by one row per year, with
     * startYear at the bottom. Each entry's cell is filled with the series colour, lightened by
     * how far its value lies from minVal within range, and min and max cells get a label. A touch
     * is mapped into the grid, and the matching cell gets a selection marker, a tooltip and an
     * optional note box.
     */
    public void drawMonthlyHeatmap(Canvas canvas, int seriesNumber, List<DataPoint> values, int totalMonths, double minVal, double range, int valuePrecision){
        if (tableMode == false) return;

        int yearCount = 0;
        // Whole years covered, with at least one row. Example: 24 months give 2 rows, 11 months
        // give 1.
        yearCount = totalMonths / 12;
        if (yearCount == 0) yearCount++;

        // color matrix that darkens the grid lines
        float[] darkenMatrix = {1,0,0,0,0,
                0,1,0,0,0,
                0,0,1,0,0,
                0,0,0,1,0
        };
        // Colour sets 0 and 1 load the grid colour into savedColor. Other sets leave whatever
        // savedColor held before.
        switch (ChartUtils.settings.getColorSetNumber()) {
            case 0: savedColor = ContextCompat.getColor(getContext(), 2131034199); break;
            case 1: savedColor = ContextCompat.getColor(getContext(), 2131034200); break;
        }

        paint.setColor(savedColor);
        // Offsets of −30 on red, green and blue darken the grid colour through the colour filter.
        darkenMatrix[4] = -30; darkenMatrix[9] = -30; darkenMatrix[14] = -30;
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(darkenMatrix);
        paint.setColorFilter(filter);

        // draw vertical grid
        for (int i = 1; i < 12; i++) {
            // 11 interior lines divide the 12 month columns, inset by the stroke width top and
            // bottom.
            canvas.drawLine((float) (plotLeft + columnWidth * i),
                    plotTop + strokeWidth, (float) (plotLeft + columnWidth * i),
                    plotTop + plotHeight - strokeWidth, paint);
        }

        if (yearCount > 1) {
            // draw horizontal grid
            for (int i = 1; i < yearCount; i++) {
                // Interior lines between year rows, only when there is more than one year.
                canvas.drawLine(plotLeft + strokeWidth, (float) (plotTop + rowHeight * i),
                        plotLeft + plotWidth - strokeWidth, (float) (plotTop + rowHeight * i), paint);
            }
        }

        // The filter is removed so the cells below get their computed colours exactly.
        paint.setColorFilter(null);

        // get touch coordinates
        float touchX = AnalyseDataActivity.touchStartX;
        // Touch position from the activity, still in the coordinates of the clip frame stored at
        // the first layout.
        float touchY = AnalyseDataActivity.touchStartY;

        int touchMonth = -1;
        int touchYear = -1;

        // Only counter series (number below 4) take part in the selection, and only while a zoom
        // tap is pending.
        if (AnalyseDataActivity.zoomPending && seriesNumber < 4) {
            // Rescales the touch from the stored clip frame into the current plot when the plot
            // size has changed since.
            if (plotWidth != AnalyseDataActivity.clipWidth) touchX = (touchX - AnalyseDataActivity.clipX1) *
                    ((float) plotWidth / (float) AnalyseDataActivity.clipWidth) + plotLeft;
            if (plotHeight != AnalyseDataActivity.clipHeight) touchY = (touchY - AnalyseDataActivity.clipY1) *
                    ((float) plotHeight / (float) AnalyseDataActivity.clipHeight) + plotTop;

            // get month number
            if (touchX >= plotLeft && touchX <= plotLeft + plotWidth) touchMonth = (int) ((touchX - plotLeft) / plotWidth * 12.0f) + 1;
            // get year number
            if (touchY >= plotTop && touchY <= plotTop + plotHeight)
                touchYear = (int) (yearCount - (touchY - plotTop) / plotHeight * yearCount);
        }

        // plot hatches
        setTypePaintColor(seriesNumber, 1, false, false);
        paint.setTextSize(smallTextSize);
        paint.setTextAlign(Paint.Align.CENTER);

        int hitIndex = -1;
        int labelHeight = 0;

        int baseColor = paint.getColor();
        double aboveMin;
        int cellMonth;
        int year;
        LocalDateTime curDate;

        // go through all values and draw hatches
        for (int i = values.size() - 1; i >= 0; i--) {
            // Entries with a missing date or one of 10 characters or fewer (no time part) are
            // skipped.
            if ((values.get(i) != null) && (values.get(i).getDateTime().length() > 10)) {
                curDate = LocalDateTime.parse(values.get(i).getDateTime(),
                        ChartUtils.dbDateTimeFormatter);

                cellMonth = curDate.getMonthValue();
                year = curDate.getYear();

                // Entries from years outside the grid are not drawn.
                if (year >= startYear && year < startYear + yearCount) {
                    aboveMin = values.get(i).getConsumption24h() - minVal;

                    // Store selection data
                    if (year == startYear + touchYear && cellMonth == touchMonth) hitIndex = i;

                    boolean markMin = false;
                    boolean markMax = false;
                    // Min and max are compared with the activity's arrays for this series. A
                    // single entry is not marked.
                    if (values.size() > 1) {
                        markMin = values.get(i).getConsumption24h() == AnalyseDataActivity.
                                minValues[seriesNumber-1];
                        markMax = values.get(i).getConsumption24h() == AnalyseDataActivity.maxValues[seriesNumber-1];
                    }
                    // Get hatch color shade and draw the hatch
                    if (aboveMin > range) aboveMin = range;
                    else if (aboveMin < 0) aboveMin = 0;
                    int shadeRange = 200;
                    // Each channel is lightened by up to 200. With aboveMin/range = 0.5 both modes add
                    // 100. At aboveMin = range the proportional mode adds 200 and the inverse mode adds
                    // 0.
                    if (AnalyseDataActivity.reverseHeatMap)
                        shadeRange = (int) (float) ((aboveMin / range) * shadeRange);
                    else shadeRange = (int) (float) ((1 - (aboveMin / range)) * shadeRange);

                    // Channels of the base colour with the shade added, capped at 255, so a large
                    // shade moves the cell toward white.
                    int red = Math.min((baseColor >> 16 & 0xFF) + shadeRange, 255);
                    int green = Math.min((baseColor >> 8 & 0xFF) + shadeRange, 255);
                    int blue = Math.min((baseColor & 0xFF) + shadeRange, 255);
                    paint.setColor(Color.rgb(red, green, blue));

                    // Cell for this month and year, inset by the stroke width on every side. Row
                    // year − startYear counts up from the bottom.
                    canvas.drawRect((float) (plotLeft + strokeWidth + columnWidth * (cellMonth-1)), (float) (plotTop + strokeWidth + plotHeight - rowHeight * (year - startYear + 1)),
                                    (float) (plotLeft - strokeWidth + columnWidth * cellMonth), (float) (plotTop - strokeWidth + plotHeight - rowHeight * (year - startYear)), paint);

                    // display min or max
                    if (markMin || markMax) {
                        // The height of the min label is measured once and reused to centre every
                        // min or max label.
                        if (labelHeight == 0) {
                            // get the height of the string
                            String minLbl = getResources().getString(R.string.min_lbl);
                            paint.getTextBounds(minLbl, 0, minLbl.length(), textBounds);
                            labelHeight = textBounds.height();
                        }

                        // Light cells (luminance above 0.35) get the plain base colour for text.
                        // Darker cells get the base colour lightened by 200 for contrast.
                        if (ColorUtils.calculateLuminance(Color.rgb(red, green, blue)) > 0.35) paint.setColor(baseColor);
                        else {
                            red = Math.min((baseColor >> 16 & 0xFF) + 200, 255);
                            green = Math.min((baseColor >> 8 & 0xFF) + 200, 255);
                            blue = Math.min((baseColor & 0xFF) + 200, 255);
                            paint.setColor(Color.rgb(red, green, blue));
                        }

                        // A cell that is both min and max shows the max label.
                        canvas.drawText(
                            markMin && !markMax ? getResources().getString(R.string.min_lbl) : getResources().getString(
                                    R.string.max_lbl),
                                (float) (plotLeft + columnWidth * (cellMonth-1 + 0.5f)), (float) (plotTop + labelHeight * 0.5f
                                        + plotHeight - rowHeight * (year - startYear + 0.5f)), paint);

                    }
                }
            }
        }

        // A tooltip is drawn only when the touch matched a cell in range.
        if (hitIndex > -1 && hitIndex < values.size()) {
            drawSelectionMarker(canvas, touchX, touchY);

            // Height of "Ag" at small size, the unit for the tooltip's padding and line spacing.
            paint.getTextBounds("Ag",0,2,textBounds);
            float height = textBounds.height();

            // Three lines at 1.5 heights apart plus padding give six heights.
            float bubbleHeight = height * 6; // room for three lines
            String counterLbl = ChartUtils.getSelectedCounterName(AnalyseDataActivity.settings);
            if (!counterLbl.isEmpty()) counterLbl = " " + counterLbl;
            String valueLabel = getResources().getString(R.string.total_header_lbl) + ": " + ChartUtils.formatWithPrecision(
                    values.get(hitIndex).getConsumption24h(),
                    valuePrecision) + counterLbl;
            paint.getTextBounds(valueLabel, 0, valueLabel.length(), textBounds);
            float width = textBounds.width();
            String pillsLabel = getResources().getString(R.string.number_lbl) + ": " + ChartUtils.formatOneDecimal(
                    values.get(hitIndex).getValue() * 100) + " %";
            paint.getTextBounds(pillsLabel, 0, pillsLabel.length(), textBounds);
            if (textBounds.width() > width) width = textBounds.width();

            String dateLabel = formatMonthYear(values.get(hitIndex), false);

            paint.getTextBounds(dateLabel, 0, dateLabel.length(), textBounds);
            if (textBounds.width() > width) width = textBounds.width();
            // The box is the widest of the three lines plus one line height of padding on each
            // side.
            width += height * 2;

            // vertical position
            float bubbleY, bubbleX;
            // The box goes above the touch if it fits below plotTop, otherwise below it.
            if (touchY > (bubbleHeight + height * 2 + plotTop))
                bubbleY = touchY - bubbleHeight / 2 - height;
            else bubbleY = touchY + bubbleHeight / 2 + height;
            // horizontal position
            if (touchX < (plotLeft + plotWidth - width - (height * 2)) | (touchX - width - (height * 2)) < 0)
                bubbleX = touchX + (width / 2 + height);
            else bubbleX = touchX - (width / 2 + height);

            float bubbleTop = bubbleY - bubbleHeight / 2;
            bubbleRect = new RectF(bubbleX - width / 2, bubbleTop,
                    width / 2 + bubbleX, bubbleY + bubbleHeight / 2);
            int unitColor = ContextCompat.getColor(getContext(), R.color.unitColor);
            paint.setColor(unitColor);
            canvas.drawRoundRect(bubbleRect, height * 1.25f, height * 1.25f, paint);

            //warning: assumes read from left to right
            bubbleX = bubbleX - (width - height * 2) / 2;

            float rectHeight = height / 6;
            // First baseline: the box top plus two line heights minus a sixth of a line.
            bubbleY = bubbleY - (bubbleHeight / 2 - height * 2 + rectHeight);

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(Color.WHITE);
            canvas.drawText(dateLabel, bubbleX - 1, bubbleY, paint);

            // Second line, 3 heights down: the entry's value as a percentage with one decimal.
            canvas.drawText(getResources().getString(R.string.number_lbl) + ": " + ChartUtils.formatOneDecimal(
                    values.get(hitIndex).getValue() * 100) + " %", bubbleX - 1, bubbleY + height * 3, paint);

            counterLbl = ChartUtils.getSelectedCounterName(AnalyseDataActivity.settings);
            if (!counterLbl.isEmpty()) counterLbl = " " + counterLbl;
            valueLabel = getResources().getString(R.string.total_header_lbl) + ": " + ChartUtils.formatWithPrecision(
                    values.get(hitIndex).getConsumption24h(), valuePrecision)
                    + counterLbl;

            // Value line, 1.5 heights down: the value with valuePrecision decimals and the counter
            // name.
            canvas.drawText(valueLabel, bubbleX - 1, bubbleY + height * 1.5f, paint);

            // show the note of the selected value on top
            if (AnalyseDataActivity.settings.isShowNotes()) {
                String note = values.get(hitIndex).getNote();
                // A note made only of spaces is not shown.
                if (!note.replace(" ", "").isEmpty()) {
                    String measuredNote;
                    // A leading space is measured as a dot so it counts toward the box width.
                    if (note.indexOf(" ") == 0) measuredNote = "." + note;
                    else measuredNote = note;
                    paint.getTextBounds(measuredNote, 0, measuredNote.length(), textBounds);
                    float noteWidth = textBounds.width() + height * 2;
                    // too wide: size the box for the fallback text instead
                    if (noteWidth + height * 2 > plotWidth) {
                        String fallbackLbl = getResources().getString(2131689863);
                        paint.getTextBounds(fallbackLbl, 0, fallbackLbl.length(), textBounds);
                        noteWidth = textBounds.width() + height * 2;
                    }

                    float noteY;
                    // The note box goes to the top of the plot unless the touch or the tooltip
                    // reaches into that area, in which case it goes to the bottom.
                    if (touchY > plotTop + height * 3 + height * 2 && bubbleTop > plotTop + height * 3 + height * 2)
                        noteY = plotTop + height * 1.5f + height;
                    else noteY = plotTop + plotHeight - height * 1.5f - height;

                    paint.setColor(ContextCompat.getColor(getContext(), R.color.unitColor));
                    bubbleRect = new RectF(plotLeft + height, noteY - height * 1.5f,
                            plotLeft + noteWidth + height, height * 1.5f + noteY);
                    canvas.drawRoundRect(bubbleRect, height * 1.25f, height * 1.25f, paint);
                    paint.setColor(Color.WHITE);
                    canvas.drawText(note, plotLeft + height * 2 - 2, noteY + height / 2 - rectHeight, paint);
                }
            }

            // The hit is written back so the activity knows the selected entry. Clearing
            // dragDirection and setting canZoom mark the selection as handled.
            AnalyseDataActivity.selectedPosition = hitIndex;
            AnalyseDataActivity.dragDirection = 0;
            AnalyseDataActivity.canZoom = true;
        }
    }

	/**
	 * Redraws the whole chart on each invalidate, in a fixed order: sizes and layout, background,
	 * bands, grid, curves, masks, labels, header, footer and badges. Nothing is drawn until the
	 * activity reports its data as loaded.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		if (AnalyseDataActivity.dataLoaded)
		{
			// Print mode chooses stroke sizes by display-size mode and takes the canvas size from
			// ChartUtils. Screen mode reads the size that onSizeChanged stored in the settings.
			if (AnalyseDataActivity.settings.isPrintMode())
			{
				if (ChartUtils.settings.isDisplaySizeMode())
				{
					lineWidth = getResources().getInteger(R.integer.chart_line_anim);
					strokeWidth = getResources().getInteger(R.integer.chart_line);
					crossSize = getResources().getInteger(R.integer.hatch_span_anim);
					axisLineWidth = getResources().getInteger(R.integer.chart_line_axis_anim);
				}
				else
				{
					lineWidth = getResources().getInteger(R.integer.chart_line_reg);
					strokeWidth = getResources().getInteger(2131296266);
					crossSize = getResources().getInteger(R.integer.hatch_span_reg);
					axisLineWidth = getResources().getInteger(R.integer.chart_line_axis_reg);
				}
				int[] dims = ChartUtils.getDiagramSize(getContext());
				chartWidth = dims[0];
				chartHeight = dims[1];
			}
			else
			{
				lineWidth = getResources().getInteger(R.integer.chart_line_anim);
				strokeWidth = getResources().getInteger(R.integer.chart_line);
				crossSize = getResources().getInteger(R.integer.hatch_span_anim);
				axisLineWidth = getResources().getInteger(R.integer.chart_line_axis_anim);
				// Геометрические параметры берутся из настроек
				chartWidth = AnalyseDataActivity.settings.getChartWidth();
				chartHeight = AnalyseDataActivity.settings.getChartHeight();
			}
			// A value of 1 means the user fixed the limit; any value above 0 is reset to 0 below
			// when ChartUtils rejects the settings.
			int minType = AnalyseDataActivity.settings.getYMinAuto();
			int maxType = AnalyseDataActivity.settings.getYMaxAuto();
			// Cleared each frame; it is set again below only for column charts and table mode.
			belowReference = false;

			AnalyseDataActivity.selectionBounds[0] = -1.0F; // Признак отсутствия выбранного столбца
			labelTextSize = getResources().getInteger(2131296272);
			smallTextSize = getResources().getInteger(R.integer.analyze_text2);
			paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			paint.setAntiAlias(true);
			// A count label with a six-digit number, used as a sample of the widest expected
			// bottom-row text.
			String sampleText = getResources().getString(R.string.analyze_count) + " 100000";
			// Уменьшаю размер шрифта, пока пробная надпись не уложится в долю размеров окна
			boolean bounded = false;
			while (!bounded) {
				paint.setTextSize(smallTextSize);
				paint.getTextBounds(sampleText, 0, sampleText.length(), textBounds);
				// The text must be narrower than 7.5% of width plus height. Example: 1080 + 1920 =
				// 3000 gives a 225 px limit.
				bounded = (textBounds.width() < (chartWidth + chartHeight) * 0.075);
				if (!bounded) smallTextSize--;
			}
			if (AnalyseDataActivity.settings.isPrintMode()) smallTextSize--;
			// Height of the fitted sample, the unit for rows, margins and offsets throughout the
			// layout.
			float corrHeight = textBounds.height();
			labelTextSize = (int) (smallTextSize * 1.3);

			if (ChartUtils.settings.getLayoutDesign() > 0)
				titleTextColor = ContextCompat.getColor(this.getContext(), R.color.Evening);
			else
				titleTextColor = ContextCompat.getColor(this.getContext(), R.color.Blue);
			// Chart types 0, 4, 6 and 9 carry usage lines, and types 2 and 7 use month columns.
			showUsageLines = (AnalyseDataActivity.settings.getChartType() == 0) | (AnalyseDataActivity.settings.getChartType() == 4) |
				(AnalyseDataActivity.settings.getChartType() == 6) | (AnalyseDataActivity.settings.getChartType() == 9);
			monthColumns = (AnalyseDataActivity.settings.getChartType() == 2) | (AnalyseDataActivity.settings.getChartType() == 7);
			boolean useCompareRates = (AnalyseDataActivity.settings.getChartType() == 8);
			// Chart type 8 alone uses year columns. Together with the month-column types it sets
			// isLineChart.
			yearColumns = useCompareRates;
			isLineChart = useCompareRates | monthColumns;
			compactLabels = (AnalyseDataActivity.settings.getChartType() == 3) | (AnalyseDataActivity.settings.getChartType() == 7);
			tableMode = AnalyseDataActivity.settings.getChartType() == 10;
			if (AnalyseDataActivity.hasData)
			{
				// In table mode, a tap below the plot (using last frame's plotTop and plotHeight,
				// not yet recomputed) flips the heatmap direction instead of selecting a cell.
				if (tableMode && AnalyseDataActivity.zoomPending && AnalyseDataActivity.clipX1 == -1
						&& AnalyseDataActivity.touchStartY > plotTop + plotHeight)
				{
					AnalyseDataActivity.zoomPending = false;
					AnalyseDataActivity.canZoom = false;
					AnalyseDataActivity.reverseHeatMap = !AnalyseDataActivity.reverseHeatMap;
				}
				showRateScale = AnalyseDataActivity.maxRate != 12345.09876 && AnalyseDataActivity.minRate != 12345.09876;
				// With more than one counter, touch selection is cancelled.
				if (AnalyseDataActivity.counterCount > 1)
				{
					AnalyseDataActivity.zoomPending = false;
					AnalyseDataActivity.canZoom = false;
				}
				// Число месяцев, охватываемых рядами
				int maxSpan = -1;
				// Month spans matter only for the table and column charts. Other charts leave
				// maxSpan at -1 and columnsOffset at 0.
				if (tableMode | isLineChart)
				{
					// maxSpan keeps the largest monthSpan that computeMonthSpan leaves for any
					// non-empty counter. It stays -1 when no counter has entries.
					for (int i = 0; i < 3; i++) {
						List<DataPoint> counterEntries = AnalyseDataActivity.entriesByCounter[i];
						if (counterEntries != null && !counterEntries.isEmpty()) {
							String seriesStartDate = AnalyseDataActivity.settings.getSeriesStartDate(i);
							String seriesEndDate = AnalyseDataActivity.settings.getSeriesEndDate(i);
							// The last element is passed as the begin entry and element 0 as the
							// end entry.
							computeMonthSpan(counterEntries.get(counterEntries.size() - 1), AnalyseDataActivity.entriesByCounter[i].get(0), seriesStartDate, seriesEndDate);
							if (maxSpan < monthSpan) maxSpan = monthSpan;
							// belowReference is set if, for any counter, the first entry's
							// reference value (valueTwo) is not 12345.09876 and is below its bar value.
							// It widens the right margin later.
							if (AnalyseDataActivity.entriesByCounter[i].get(0).getValueTwo() != 12345.09876
									&& AnalyseDataActivity.entriesByCounter[i].get(0).getValueTwo() < AnalyseDataActivity.entriesByCounter[i].get(0).getConsumption24h())
								belowReference = true;
						}
					}
				}
				// Custom min/max types are reset to 0 when ChartUtils.shouldShowDiagram rejects the
				// current settings and counter count.
				if (((minType > 0) | (maxType > 0))
						&& !ChartUtils.shouldShowDiagram(AnalyseDataActivity.settings, AnalyseDataActivity.counterCount)) {
					minType = 0;
					maxType = 0;
				}
				// Fixed limits are parsed from the settings text; otherwise the data extremes from
				// the activity are used.
				double yRangeMin = (minType == 1) ? ChartUtils.parseDecimal(AnalyseDataActivity.settings.getYMinValue()) : AnalyseDataActivity.minValue;
				double yRangeMax = (maxType == 1) ? ChartUtils.parseDecimal(AnalyseDataActivity.settings.getYMaxValue()) : AnalyseDataActivity.maxValue;
				double vDeltaRange = yRangeMax - yRangeMin;
				double lineOffset = 0.0;
				// Without data dates, the time axis spans the longest configured period of any
				// enabled series, in minutes, shared by all counters.
				if (!AnalyseDataActivity.settings.usesDataDates())
				{
					// Нормировка: находим максимальную длительность по всем счётчикам
					AnalyseDataActivity.maxTimeSpan = 0.0;
					for (int i = 0; i < 3; i++) {
						if (AnalyseDataActivity.settings.isSeriesEnabled(i)) {
							double counterSpan = getDurationMinutes(i);
							if (counterSpan > AnalyseDataActivity.maxTimeSpan) AnalyseDataActivity.maxTimeSpan = counterSpan;
						}
					}
				}
				int decimalPlace;
				// Compact labels always start at 2 decimals. Otherwise the start comes from
				// valueDecimalPlaces or rateDecimalPlaces, depending on the fixed-scale flag.
				if (compactLabels) {
					// Compact label types start at 2 decimals, and the loop below may still raise
					// this.
					decimalPlace = 2;
				}
				else {
					decimalPlace = ((AnalyseDataActivity.settings.isMainCurveVisible()) ? AnalyseDataActivity.valueDecimalPlaces :
							AnalyseDataActivity.rateDecimalPlaces);
				}
				// Подбор точности подписей по диапазону значений
				boolean breakForced = (decimalPlace == 4);
				while (!breakForced)
				{
					// Main curve mode tests the value range; rate mode tests the rate range.
					double value = AnalyseDataActivity.settings.isMainCurveVisible() ? (yRangeMax - yRangeMin)
							: (AnalyseDataActivity.maxRate - AnalyseDataActivity.minRate);
					switch (decimalPlace)
					{
					case 0:
						breakForced = !(value <= 10.0);
						if (!breakForced)
							decimalPlace++;
						break;
					case 1:
						breakForced = !(value <= 1.0);
						if (!breakForced)
							decimalPlace++;
						break;
					case 2:
						breakForced = !(value <= 0.1);
						if (!breakForced)
							decimalPlace++;
						break;
					case 3:
						// The last step may add a fourth decimal, then the loop ends either way.
						if (value <= 0.01)
							decimalPlace++;
						breakForced = true;
						break;
					default:
						break;
					}
				}
				// Запоминаю ширину надписей для размещения диаграммы в окне
				for (int i = 0; i < 3; i++)
				{
					List<DataPoint> counterEntries = AnalyseDataActivity.entriesByCounter[i];
					// A counter with no list counts as zero entries, and its summary text is "0".
					int entriesSize = counterEntries != null ? counterEntries.size() : 0;
					String sizeLabel = getResources().getString(R.string.analyze_count) + " " + ChartUtils.longToString(entriesSize);
					paint.getTextBounds(sizeLabel, 0, sizeLabel.length(), textBounds);
					countLabelWidths[i] = textBounds.width();
					List<DataPoint> summaryEntries = AnalyseDataActivity.entriesByCounter[i];
					String summaryLabel;
					if (summaryEntries != null)
						summaryLabel = buildSummaryText(summaryEntries, i);
					else
						summaryLabel = "0";
					paint.getTextBounds(summaryLabel, 0, summaryLabel.length(), textBounds);
					summaryLabelWidths[i] = textBounds.width();
				}
				// Widest count text, widest summary text and largest entry count over all
				// counters. drawLabels uses the widths, and showCrosshairs uses the entry count.
				int maxEntries = 0;
				int maxCountWidth = 0;
				int maxSummaryWidth = 0;
				for (int i = 0; i < 3; i++)
				{
					if (countLabelWidths[i] > maxCountWidth) maxCountWidth = countLabelWidths[i];
					if (summaryLabelWidths[i] > maxSummaryWidth) maxSummaryWidth = summaryLabelWidths[i];
					List<DataPoint> counterEntries = AnalyseDataActivity.entriesByCounter[i];
					int entriesSize = counterEntries != null ? counterEntries.size() : 0;
					if (entriesSize > maxEntries) maxEntries = entriesSize;
				}
				int widthAxisValue;
				// In table mode the left column holds the year numbers, so a fixed max-value
				// caption sets its width.
				if (tableMode)
				{
					String axisValueEntry = getResources().getString(R.string.max_value);
					paint.getTextBounds(axisValueEntry, 0, axisValueEntry.length(), textBounds);
					widthAxisValue = textBounds.width();
				}
				else
				{
					String axisValueEntry;
					if (AnalyseDataActivity.settings.isMainCurveVisible()) {
						// Otherwise the widest of the delta, min and max texts at the chosen
						// decimals sets the width of the left axis labels.
						axisValueEntry = "\u0394 " + ChartUtils.formatWithPrecision(vDeltaRange, decimalPlace);
					} else {
						axisValueEntry = "\u0394 " + ChartUtils.formatWithPrecision(AnalyseDataActivity.maxRateSpan, decimalPlace);
					}
					paint.getTextBounds(axisValueEntry, 0, axisValueEntry.length(), textBounds);
					widthAxisValue = textBounds.width();
					String minValueText = (AnalyseDataActivity.settings.isMainCurveVisible()) ?
							ChartUtils.formatWithPrecision(yRangeMin, decimalPlace) :
							ChartUtils.formatWithPrecision(AnalyseDataActivity.minRate, decimalPlace);
					paint.getTextBounds(minValueText, 0, minValueText.length(), textBounds);
					if (textBounds.width() > widthAxisValue) widthAxisValue = textBounds.width();
					String maxValueText = (AnalyseDataActivity.settings.isMainCurveVisible()) ?
							ChartUtils.formatWithPrecision(yRangeMax, decimalPlace) :
							ChartUtils.formatWithPrecision(AnalyseDataActivity.maxRate, decimalPlace);
					paint.getTextBounds(maxValueText, 0, maxValueText.length(), textBounds);
					if (textBounds.width() > widthAxisValue) widthAxisValue = textBounds.width();
				}
				if (AnalyseDataActivity.settings.isMainCurveVisible())
				{
					// The counter caption in brackets is drawn left of the plot, so it can widen
					// the label column too.
					String activeCounterLabel = "[" + ChartUtils.getSelectedCounterName(AnalyseDataActivity.settings) + "]";
					paint.getTextBounds(activeCounterLabel, 0, activeCounterLabel.length(), textBounds);
					if (textBounds.width() > widthAxisValue) widthAxisValue = textBounds.width();
				}
				// Ширина подписей правой шкалы
				int rightLabelWidth;
				if (showRateScale)
				{
					// A separate rate scale on the right needs its own width: the rate delta, min
					// and max, or the unit caption if that is wider.
					if (AnalyseDataActivity.settings.isMainCurveVisible() & AnalyseDataActivity.settings.isTrendScaleSeparate())
					{
						// The rate labels use rateDecimalPlaces decimals, not the computed decimalPlace.
						String rateDeltaText = "\u0394 " + ChartUtils.formatWithPrecision(AnalyseDataActivity.maxRateSpan, AnalyseDataActivity.rateDecimalPlaces);
						paint.getTextBounds(rateDeltaText, 0, rateDeltaText.length(), textBounds);
						int axisValueWidth = textBounds.width();
						String minRateText = ChartUtils.formatWithPrecision(AnalyseDataActivity.minRate, AnalyseDataActivity.rateDecimalPlaces);
						paint.getTextBounds(minRateText, 0, minRateText.length(), textBounds);
						if (textBounds.width() > axisValueWidth) axisValueWidth = textBounds.width();
						String maxRateText = ChartUtils.formatWithPrecision(AnalyseDataActivity.maxRate, AnalyseDataActivity.rateDecimalPlaces);
						paint.getTextBounds(maxRateText, 0, maxRateText.length(), textBounds);
						if (textBounds.width() > axisValueWidth) axisValueWidth = textBounds.width();
						String unitLabel = "[" + (compactLabels ? AnalyseDataActivity.entries.get(0).getUnit() : AnalyseDataActivity.currentReading) + "]";
						paint.getTextBounds(unitLabel, 0, unitLabel.length(), textBounds);
						rightLabelWidth = (textBounds.width() > axisValueWidth) ? textBounds.width() : axisValueWidth;
					}
					else
					{
						// Without a separate scale the unit caption shares the left column.
						String unitLabel = "[" + (compactLabels ? AnalyseDataActivity.entries.get(0).getUnit() : AnalyseDataActivity.currentReading) + "]";
						paint.getTextBounds(unitLabel, 0, unitLabel.length(), textBounds);
						if (textBounds.width() > widthAxisValue) widthAxisValue = textBounds.width();
						rightLabelWidth = -1;
					}
				}
				else
					rightLabelWidth = -1;
				float axisLabelWidth = widthAxisValue;
				float rowStep = 1.5F * corrHeight;
				plotLeft = (int) (axisLabelWidth + rowStep); // координатная ось чуть сдвигается относительно самой длинной подписи
				// The right margin holds the rate labels only when all four conditions hold;
				// otherwise it is the resource padding.
				if (showUsageLines && showRateScale && AnalyseDataActivity.settings.isMainCurveVisible() && AnalyseDataActivity.settings.isTrendScaleSeparate())
					rightMargin = (int) (rightLabelWidth + rowStep);
				else
				{
					int padding = getResources().getInteger(R.integer.analyze_graph_padding);
					rightMargin = padding;
					// Column charts with the overflow note get 3.2 text heights more in landscape
					// and 2 in portrait.
					if (isLineChart && belowReference)
					{
						if (chartWidth > chartHeight)
							rightMargin = padding + (int) (3.2F * corrHeight);
						else
							rightMargin = padding + (int) (corrHeight * 2.0F);
					}
				}
				// With plotLeft and rightMargin final, the plot width follows.
				plotWidth = chartWidth - plotLeft - rightMargin;
				// Column geometry is set only when some counter supplied a month span.
				if (maxSpan > 0)
				{
					switch (AnalyseDataActivity.settings.getChartType()) {
					case 8:
						// Chart type 8 counts columns in years: at least 36 months, raised to 60
						// in landscape. For example, 14 months becomes 36, giving 3 columns; in
						// landscape it becomes 60, giving 5 columns. columnsOffset first holds
						// the real number of years.
						columnsOffset = maxSpan / 12;
						if (maxSpan < 36) maxSpan = 36;
						if ((maxSpan == 36) && (chartWidth > chartHeight)) maxSpan = 60;
						// Integer division gives whole-year columns. Example: maxSpan 40 gives 3
						// columns.
						columnWidth = (double) plotWidth / (maxSpan / 12);
						break;
					case 10:
						columnsOffset = 12;
						// The table always has 12 month columns.
						columnWidth = plotWidth / 12.0;
						break;
					default:
						// Month columns: one per month, with at least 3, raised to 5 in landscape.
						// columnsOffset first holds the real month count.
						columnsOffset = maxSpan;
						if (maxSpan < 3) maxSpan = 3;
						if ((maxSpan == 3) && (chartWidth > chartHeight)) maxSpan = 5;
						columnWidth = (double) plotWidth / maxSpan;
						break;
					}
					double gap = columnWidth;
					baselineOffset = 0.8 * gap / AnalyseDataActivity.counterCount;
					// columnsOffset is reused as the left offset that centres the real
					// columns. For example, (900 − 2·180) / 2 = 270 px.
					columnsOffset = (int) ((plotWidth - columnsOffset * gap) * 0.5);
				}
				else
					columnsOffset = 0;
				// The title is measured at title size to decide on its line count.
				paint.setTextSize(labelTextSize);

				// labels[0] is a chart-type caption chosen by chart type and diagramType. Types 0,
				// 4, 6 and 9 also set the value caption labels[3].
				switch (AnalyseDataActivity.settings.getChartType())
				{
					case 0:
						if (AnalyseDataActivity.counterEnabled)
							labels[0] = getResources().getString(2131689756);
						else
							labels[0] = getResources().getString(2131689731);
						labels[3] = getResources().getString(2131689732);
						break;
					case 1:
						if (AnalyseDataActivity.diagramType == 2)
							labels[0] = getResources().getString(2131689734);
						else if (AnalyseDataActivity.diagramType == 5)
							labels[0] = getResources().getString(2131689735);
						else
							labels[0] = getResources().getString(2131689733);
						break;
					case 2:
						if (AnalyseDataActivity.diagramType == 2)
							labels[0] = getResources().getString(2131689737);
						else
							labels[0] = getResources().getString(2131689736);
						break;
					case 3:
						if (AnalyseDataActivity.diagramType == 2)
							labels[0] = getResources().getString(2131689739);
						else
							labels[0] = getResources().getString(2131689738);
						break;
					case 4:
						labels[0] = getResources().getString(2131689743);
						labels[3] = labels[0];
						break;
					case 5:
						if (AnalyseDataActivity.diagramType == 2)
							labels[0] = getResources().getString(2131689745);
						else if (AnalyseDataActivity.diagramType == 5)
							labels[0] = getResources().getString(2131689746);
						else
							labels[0] = getResources().getString(2131689744);
						break;
					case 6:
						labels[0] = getResources().getString(2131689747);
						labels[3] = labels[0];
						break;
					case 7:
						if (AnalyseDataActivity.diagramType == 2)
							labels[0] = getResources().getString(2131689749);
						else
							labels[0] = getResources().getString(2131689748);
						break;
					case 8:
						if (AnalyseDataActivity.diagramType == 2)
							labels[0] = getResources().getString(2131689753);
						else
							labels[0] = getResources().getString(2131689752);
						break;
					case 9:
						labels[0] = getResources().getString(2131689755);
						labels[3] = getResources().getString(2131689732);
						break;
					case 10:
						labels[0] = getResources().getString(2131689757);
						break;
					default:
						break;
				}
				AppSettings appSettings = ChartUtils.settings;
				// Consumable name for the diagram's database, whose number is 1-based.
				labels[1] = "[" + appSettings.getShownConsumableName(AnalyseDataActivity.settings.getDatabaseNumber() - 1) + "]";
				labels[2] = "[#" + AnalyseDataActivity.counterNumber + "]";
				// When the chain root differs from the shown counter, the counter label adds a
				// note that only the active one is shown.
				if (!(AnalyseDataActivity.chainRootNumber.equals(AnalyseDataActivity.counterNumber)))
					labels[2] = labels[2] + " " + getResources().getString(R.string.only_active);
				String fullLabelText = labels[0] + " " + labels[1] + " " + labels[2];
				int labelLineCount;
				paint.getTextBounds(fullLabelText, 0, fullLabelText.length(), textBounds);
				// The full title stays on one line if it fits the plot width. Otherwise the
				// caption moves to its own line, and the name and counter number split further if
				// they still do not fit.
				if (textBounds.width() < plotWidth)
					labelLineCount = 1;
				else {
					String shortLabelText = labels[1] + " " + labels[2];
					paint.getTextBounds(shortLabelText, 0, shortLabelText.length(), textBounds);
					if (textBounds.width() < plotWidth)
						labelLineCount = 2;
					else
						labelLineCount = 3;
				}
				// Расчёт высоты заголовка для отступа диаграммы
				paint.getTextBounds("Ag", 0, 2, textBounds);
				float titleHeight = textBounds.height();
				float titleRows = labelLineCount * 1.3F;
				// Title rows of 1.3 heights each plus 2.8 heights of space. Example: one line with
				// a 20 px height gives (1.3 + 2.8) × 20 = 82.
				plotTop = (int) ((titleRows + 2.8F) * titleHeight);
				float hintOffset = 0.0F;
				if (AnalyseDataActivity.settings.isPrintMode())
				{
					if (!appSettings.getPdfTitle().isEmpty())
					{
						hintOffset = titleHeight * 1.8F;
						// A print hint adds 1.8 lines above the title. hintOffset moves every header
						// element down by the same amount.
						plotTop += (int) hintOffset;
					}
					// Printing counter details adds 2.6 title heights for the name and location
					// lines.
					if (appSettings.isPdfCounterDetails()) plotTop += (int) (2.6F * titleHeight);
				}
				// The header band is drawn up to headerHeight minus one title height, before the
				// extra rate caption row is added.
				headerHeight = plotTop;
				if (showUsageLines && showRateScale)
					plotTop = headerHeight + (int) (1.3F * titleHeight);
				// One row per counter plus a text height. Example: 2 counters, rowStep 30 and
				// corrHeight 20 give 80.
				bottomMargin = (int) (AnalyseDataActivity.counterCount * rowStep + corrHeight);
				if (AnalyseDataActivity.settings.isPrintMode())
					bottomMargin += (int) (1.75F * corrHeight);
				if (tableMode)
				{
					// The table leaves three more text heights below for its labels. rowHeight is
					// the height of one year row.
					int tableHeight = plotHeight = (int) (chartHeight - plotTop - bottomMargin - 3.0F * corrHeight);
					// Whole years in the table, matching the heatmap's yearCount.
					int years = maxSpan / 12;
					rowHeight = (float) tableHeight / (years == 0 ? years + 1 : years);
				}
				else
					plotHeight = chartHeight - plotTop - bottomMargin;
				// Сохраняю границы для повторного входа
				if (AnalyseDataActivity.clipX1 == -1) AnalyseDataActivity.clipX1 = plotLeft;
				// Like clipX1, each clip value is set only while it is -1, so touches keep mapping
				// from the first layout until drawChart resets them.
				if (AnalyseDataActivity.clipWidth == -1) AnalyseDataActivity.clipWidth = plotWidth;
				if (AnalyseDataActivity.clipY1 == -1) AnalyseDataActivity.clipY1 = plotTop;
				if (AnalyseDataActivity.clipHeight == -1) AnalyseDataActivity.clipHeight = plotHeight;
				// Crosshairs are shown only when there is room for them at the largest entry
				// count.
				showCrosshairs = Math.min(plotWidth, plotHeight) / (crossSize * 1.1F) > maxEntries;

				// Фон под диаграммой
				if (AnalyseDataActivity.settings.isPrintMode())
				{
					// In print mode a grey backdrop fills the canvas first. The lower strip it
					// leaves stays grey for the footer.
					paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey));
					canvas.drawRect(0, 0, chartWidth, chartHeight, paint);
				}
				// Outer background colour. The plot area is painted over it next.
				setBarPaintColor(false, false);
				if (AnalyseDataActivity.settings.isPrintMode())
					canvas.drawRect(0, 0, chartWidth, chartHeight - (int) rowStep, paint);
				else
					canvas.drawRect(0, 0, chartWidth, chartHeight, paint);
				boolean inColour = true;
				// Prints use coloured bands only for the two PDF background settings −1 and −2;
				// any other setting prints grey shades.
				if (AnalyseDataActivity.settings.isPrintMode())
					inColour = (appSettings.getPdfBackground() == -1) | (appSettings.getPdfBackground() == -2);
				// Раскраска фона по периодам (месяц, квартал, год)
				boolean periodBands = AnalyseDataActivity.settings.getDiagramVariant() > 0 && AnalyseDataActivity.counterCount == 1 && !tableMode;
				// Period bands need a diagram variant (1 month, 2 quarter, 3 year), a single
				// counter and no table. Chart type 8 allows yearly bands only.
				if (periodBands && AnalyseDataActivity.settings.getChartType() == 8)
					periodBands = (AnalyseDataActivity.settings.getDiagramVariant() == 3);
				if (!periodBands)
				{
					if (inColour)
						setBarPaintColor(true, false);
					else
						paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey));
					// Without bands, the plot area is one solid fill.
					canvas.drawRect(plotLeft, plotTop, plotLeft + plotWidth, plotTop + plotHeight, paint);
				}
				else
				{
					Date startDate = null;
					// startDate ends up from the last counter that has data, since each match
					// overwrites it.
					for (int i = 0; i < 3; i++) {
						if (AnalyseDataActivity.settings.seriesHasData(i)) {
							try {
								if (AnalyseDataActivity.settings.usesDataDates())
								{
									DateFormat parser = ChartUtils.dbDateTimeParser;
									List<DataPoint> counterEntries = AnalyseDataActivity.entriesByCounter[i];
									// With data dates, the start is the entry at the counter's
									// selected offset from the end of its list.
									startDate = parser.parse(counterEntries.get(counterEntries.size() - 1 - AnalyseDataActivity.entryIndex[i]).getDateTime());
								}
								else
									startDate = ChartUtils.localDateTimeParser.parse(AnalyseDataActivity.settings.getSeriesStartDate(i) + " 00:00:00");
							} catch (ParseException e) { /* ignore */ }
						}
					}
					if (startDate != null)
					{
						double startX = plotLeft;
						Calendar periodStart = Calendar.getInstance();
						Calendar periodEnd = Calendar.getInstance();
						paint.setTextAlign(Paint.Align.CENTER);
						paint.setTextSize(smallTextSize - 1.0F);
						boolean labelsFit;
						// Time-based charts size each band by the minutes of its calendar period,
						// divided by maxTimeSpan.
						if (!isLineChart)
						{
							periodStart.setTime(startDate);
							periodEnd.setTime(startDate);
							// periodEnd moves back to the first of the month, quarter or year,
							// while periodStart keeps startDate, so the first band is the partial
							// period from the start date.
							periodEnd.set(Calendar.DATE, 1);
							if (AnalyseDataActivity.settings.getDiagramVariant() == 2) {
								if (periodEnd.get(Calendar.MONTH) < Calendar.APRIL) periodEnd.set(Calendar.MONTH, Calendar.JANUARY);
								else if (periodEnd.get(Calendar.MONTH) < Calendar.JULY) periodEnd.set(Calendar.MONTH, Calendar.APRIL);
								else if (periodEnd.get(Calendar.MONTH) < Calendar.OCTOBER) periodEnd.set(Calendar.MONTH, Calendar.JULY);
								else periodEnd.set(Calendar.MONTH, Calendar.OCTOBER);
							}
							if (AnalyseDataActivity.settings.getDiagramVariant() == 3) periodEnd.set(Calendar.MONTH, Calendar.JANUARY);
							double segStart = startX;
							boolean alternateBand = false;
							labelsFit = true;
							while (startX < plotLeft + plotWidth)
							{
								switch (AnalyseDataActivity.settings.getDiagramVariant())
								{
									case 1:
										periodEnd.add(Calendar.MONTH, 1);
										break;
									case 2:
										periodEnd.add(Calendar.MONTH, 3);
										break;
									case 3:
										periodEnd.add(Calendar.YEAR, 1);
										break;
								}
								long startMinutes = periodStart.getTimeInMillis() / 60000L;
								// Fraction of the time axis covered by this period. Example: a
								// 30-day month (43200 minutes) of a 129600-minute span on 900 px
								// is 300 px.
								double scaleFactor = (periodEnd.getTimeInMillis() / 60000L - startMinutes) / AnalyseDataActivity.maxTimeSpan;
								double bandEnd = scaleFactor * plotWidth + segStart;
								if (bandEnd > plotLeft + plotWidth)
									bandEnd = plotLeft + plotWidth;
								// Bands of zero width (at the right edge) are skipped, but the
								// loop still moves on.
								if (bandEnd - segStart > 0.0)
								{
									if (inColour)
										setBarPaintColor(true, alternateBand);
									else if (alternateBand)
										paint.setColor(ContextCompat.getColor(this.getContext(), R.color.LiteGrey));
									else
										paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey));
									// Bands alternate between two shades, so neighbouring periods
									// can be told apart.
									canvas.drawRect((float) segStart, plotTop, (float) bandEnd, plotTop + plotHeight, paint);
									alternateBand = !alternateBand;
									// The loop ends once a band starts at or past the right edge.
									// Clamping the last band to the edge makes the next band empty
									// and ends it.
									startX = segStart;
									// Labels are tried only on bands fully inside the plot. The
									// first one that does not fit stops further tries, and
									// labelsFit then suppresses all period labels.
									if (labelsFit && segStart > plotLeft && bandEnd < plotLeft + plotWidth)
										labelsFit = drawPeriodLabel(canvas, startX, bandEnd, periodStart, corrHeight, false);
								}
								else
									startX = segStart;
								// The next period starts where this one ended, so bands stay
								// contiguous.
								periodStart.setTime(periodEnd.getTime());
								segStart = bandEnd;
							}
						}
						else
						{
							// Column charts step through calendar months from startMonth and
							// startYear, and x comes from the month offset divided by monthSpan.
							int month = startMonth;
							if (month != -1)
							{
								int year = startYear;
								if (year != -1)
								{
									periodStart.set(Calendar.DATE, 1);
									// Quarters start in January, April, July or October (0, 3, 6,
									// 9), so the second or third month of a quarter moves back by
									// one or two.
									if (AnalyseDataActivity.settings.getDiagramVariant() == 2) {
										// Сдвиг к началу квартала
										if (month == Calendar.FEBRUARY) month--;
										else if (month == Calendar.MARCH) month -= 2;
										else if (month == Calendar.MAY) month--;
										else if (month == Calendar.JUNE) month -= 2;
										else if (month == Calendar.AUGUST) month--;
										else if (month == Calendar.SEPTEMBER) month -= 2;
										else if (month == Calendar.NOVEMBER) month--;
										else if (month == Calendar.DECEMBER) month -= 2;
									}
									else if (AnalyseDataActivity.settings.getDiagramVariant() == 3) month = Calendar.JANUARY;
									boolean alternateBand = false;
									int cycleCount = 0;
									labelsFit = true;
									double segStart = startX;
									while (startX < plotLeft + plotWidth)
									{
										// periodStart carries the month and year of the band being
										// drawn, for its label.
										periodStart.set(Calendar.MONTH, month);
										periodStart.set(Calendar.YEAR, year);
										switch (AnalyseDataActivity.settings.getDiagramVariant())
										{
											case 1:
												month++;
												break;
											case 2:
												month += 3;
												break;
											case 3:
												year++;
												break;
										}
										// Переход через границу года
										if (month > Calendar.DECEMBER) {
											// A month past December wraps to the next year.
											month -= 12;
											year++;
										}
										// Band end is the month offset from the start divided by
										// monthSpan. For example, 2 months of 6 gives one third
										// of the width.
										double scaleFactor = (double) (month - startMonth + (year - startYear) * 12) / monthSpan;
										// The band end, clamped to the right edge below.
										double bandEnd = plotLeft + plotWidth * scaleFactor;
										if (bandEnd > plotLeft + plotWidth)
											bandEnd = plotLeft + plotWidth;
										if (bandEnd - segStart > 0.0)
										{
											if (inColour)
												setBarPaintColor(true, alternateBand);
											else if (alternateBand)
												paint.setColor(ContextCompat.getColor(this.getContext(), R.color.LiteGrey));
											else
												paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey));
											// Три месяца растягиваются на пять столбцов
											if ((maxSpan == 5) && (monthSpan == 3))
											{
												// When 3 months are spread over 5 columns (the real
												// columns centred in columns 2 to 4), the first band
												// ends at 2/5 of the width and the second spans 2/5
												// to 3/5, matching the bars.
												if (cycleCount == 0)
												{
													bandEnd = (double) plotWidth / maxSpan * 2.0 + plotLeft;
												}
												else if (cycleCount == 1)
												{
													segStart = (double) plotWidth / maxSpan * 2.0 + plotLeft;
													bandEnd = (double) plotWidth / maxSpan * 3.0 + plotLeft;
												}
											}
											// The x of this band's start, used by the label check
											// below and by the loop test.
											startX = segStart;
											canvas.drawRect((float) segStart, plotTop, (float) bandEnd, plotTop + plotHeight, paint);
											alternateBand = !alternateBand;
											if (labelsFit && startX > plotLeft && bandEnd < plotLeft + plotWidth)
												labelsFit = drawPeriodLabel(canvas, startX, bandEnd, periodStart, corrHeight, false);
											segStart = bandEnd;
										}
										else
										{
											startX = segStart;
											segStart = bandEnd;
										}
										// Counts the bands tried, which selects the 3-in-5 special
										// cases.
										cycleCount++;
									}
								}
								else
									labelsFit = true;
							}
							else
								labelsFit = true;
						}
						// Подписи периодов
						if (labelsFit)
						{
							// Period labels are green in colour, or grey in prints without colour.
							if (inColour)
								paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Green));
							else
								paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey3));
							double labelX = plotLeft;
							if (!isLineChart)
							{
								// A second pass rebuilds the same bands and draws the labels, so
								// no band fill covers a label.
								periodStart.setTime(startDate);
								periodEnd.setTime(startDate);
								periodEnd.set(Calendar.DATE, 1);
								if (AnalyseDataActivity.settings.getDiagramVariant() == 2) {
									if (periodEnd.get(Calendar.MONTH) < Calendar.APRIL) periodEnd.set(Calendar.MONTH, Calendar.JANUARY);
									else if (periodEnd.get(Calendar.MONTH) < Calendar.JULY) periodEnd.set(Calendar.MONTH, Calendar.APRIL);
									else if (periodEnd.get(Calendar.MONTH) < Calendar.OCTOBER) periodEnd.set(Calendar.MONTH, Calendar.JULY);
									else periodEnd.set(Calendar.MONTH, Calendar.OCTOBER);
								}
								if (AnalyseDataActivity.settings.getDiagramVariant() == 3) periodEnd.set(Calendar.MONTH, Calendar.JANUARY);
								double segStart = labelX;
								while (labelX < plotLeft + plotWidth) {
									switch (AnalyseDataActivity.settings.getDiagramVariant()) {
										case 1:
											periodEnd.add(Calendar.MONTH, 1);
											break;
										case 2:
											periodEnd.add(Calendar.MONTH, 3);
											break;
										case 3:
											periodEnd.add(Calendar.YEAR, 1);
											break;
									}
									long startMinutes = periodStart.getTimeInMillis() / 60000L;
									double scaleFactor = (periodEnd.getTimeInMillis() / 60000L - startMinutes) / AnalyseDataActivity.maxTimeSpan;
									double bandEnd = plotWidth * scaleFactor + segStart;
									if (bandEnd > plotLeft + plotWidth)
										bandEnd = plotLeft + plotWidth;
									if (bandEnd - segStart > 0.0)
										drawPeriodLabel(canvas, segStart, bandEnd, periodStart, corrHeight, true);
									periodStart.setTime(periodEnd.getTime());
									labelX = segStart;
									segStart = bandEnd;
								}
							}
							else
							{
								int month = startMonth;
								if (month != -1)
								{
									int year = startYear;
									if (year != -1)
									{
										// A separate calendar for the label period, so the layout
										// calendars are left unchanged.
										Calendar labelMonth = Calendar.getInstance();
										labelMonth.set(Calendar.DATE, 1);
										if (AnalyseDataActivity.settings.getDiagramVariant() == 2) {
											if (month == Calendar.FEBRUARY) month--;
											else if (month == Calendar.MARCH) month -= 2;
											else if (month == Calendar.MAY) month--;
											else if (month == Calendar.JUNE) month -= 2;
											else if (month == Calendar.AUGUST) month--;
											else if (month == Calendar.SEPTEMBER) month -= 2;
											else if (month == Calendar.NOVEMBER) month--;
											else if (month == Calendar.DECEMBER) month -= 2;
										}
										else if (AnalyseDataActivity.settings.getDiagramVariant() == 3) month = Calendar.JANUARY;
										int cycleCount = 0;
										double segStart = labelX;
										while (labelX < plotLeft + plotWidth)
										{
											labelMonth.set(Calendar.MONTH, month);
											labelMonth.set(Calendar.YEAR, year);
											switch (AnalyseDataActivity.settings.getDiagramVariant())
											{
												case 1:
													month++;
													break;
												case 2:
													month += 3;
													break;
												case 3:
													year++;
													break;
											}
											if (month > Calendar.DECEMBER) {
												month -= 12;
												year++;
											}
											int left = plotLeft;
											double monthOffset = month - startMonth + (year - startYear) * 12;
											int span = monthSpan;
											int width = plotWidth;
											double bandEnd = left + monthOffset / span * width;
											if (bandEnd > left + width)
												bandEnd = left + width;
											if (bandEnd - segStart > 0.0) {
												// In the 3-in-5 layout, labels 1 to 3 sit in columns
												// 2 to 4, and later cycles jump labelX to the right
												// edge, which ends the loop.
												if (maxSpan == 5 && span == 3) {
													if (cycleCount < 3) {
														labelX = (float) left + (double) width / maxSpan * (cycleCount + 1);
														bandEnd = (float) left + (double) width / maxSpan * (cycleCount + 2);
														drawPeriodLabel(canvas, labelX, bandEnd, labelMonth, corrHeight, true);
													}
													else
														labelX = left + width;
													segStart = bandEnd;
												}
												else {
													// Normal case: the label goes centred over the band.
													drawPeriodLabel(canvas, segStart, bandEnd, labelMonth, corrHeight, true);
													labelX = segStart;
													segStart = bandEnd;
												}
											}
											else
											{
												labelX = segStart;
												segStart = bandEnd;
											}
											cycleCount++;
										}
									}
								}
							}
						}
					}
				}

				// Сетка
				paint.setColor(Color.BLACK);
				paint.setStrokeWidth(strokeWidth);
				if (!tableMode) {
					// Horizontal grid lines. Other charts use n − 1 gaps with the top line at i =
					// 0; column charts use n gaps over the part above the strip.
					double hLines = AnalyseDataActivity.settings.getHorizontalLines();
					if (hLines > 0.0) {
						double bottomOffset;
						if (!isLineChart) {
							// Without quantities, n lines give n − 1 gaps, with the top line at i
							// = 0. With quantities, the baselineOffset strip above the bottom is left
							// out.
							if (hLines > 1.0) hLines -= 1.0;
							bottomOffset = 0.0;
						}
						else
							bottomOffset = baselineOffset;
						for (int i = 0; i < hLines; i++) {
							double yOffset = (plotHeight - bottomOffset) / hLines * i;
							double lineY = (int) yOffset;
							// Positions are rounded to whole pixels, and a fractional part above
							// 0.49 rounds up.
							if (yOffset - lineY > 0.49) lineY = (int) (yOffset + 1.0);
							canvas.drawLine(plotLeft, (float) (plotTop + lineY), plotLeft + plotWidth, (float) (plotTop + lineY), paint);
						}
					}
					double vLines = AnalyseDataActivity.settings.getVerticalLines();
					if (vLines > 0.0) {
						if (!isLineChart) {
							// Vertical lines follow the same rule. Column charts stop them at the
							// strip top through lineOffset.
							if (vLines > 1.0) vLines -= 1.0;
						}
						else
							lineOffset = baselineOffset;
						double lineBottom = plotHeight - lineOffset;
						for (int i = 0; i < vLines; i++) {
							double xOffset = plotWidth / vLines * i;
							double lineX = (int) xOffset;
							if (xOffset - lineX > 0.49) lineX = (int) (xOffset + 1.0);
							canvas.drawLine((float) (plotLeft + lineX), plotTop, (float) (plotLeft + lineX), (float) (plotTop + lineBottom), paint);
						}
					}
				}
				// Рамка поля диаграммы
				canvas.drawLine(plotLeft, plotTop, plotLeft + plotWidth, plotTop, paint);
				// Top and bottom frame lines; the side lines below run half a text height past the
				// bottom as tick marks.
				canvas.drawLine(plotLeft, plotTop + plotHeight, plotLeft + plotWidth, plotTop + plotHeight, paint);
				float tickLength = corrHeight * 0.5F;
				canvas.drawLine(plotLeft, plotTop, plotLeft, plotTop + plotHeight + tickLength, paint);
				canvas.drawLine(plotLeft + plotWidth, plotTop, plotLeft + plotWidth, plotTop + plotHeight + tickLength, paint);

				// Линия нулей
				if (isLineChart) {
					// The zero line sits baselineOffset above the plot bottom, where bars start.
					double zeroLineY = plotHeight - baselineOffset;
					// Column charts get a line at the top of the strip, where bar values start.
					canvas.drawLine(plotLeft, (float) (plotTop + zeroLineY), plotLeft + plotWidth, (float) (plotTop + zeroLineY), paint);
				}
				// Диагональ для нарастающих рядов
				if (AnalyseDataActivity.settings.usesDataDates())
				{
					// The diagonal from bottom-left to top-right appears for cumulative views with
					// automatic limits: types 0 and 9 with diagramType 0 and the main curve, or
					// with diagramType 2 and no extended category. It also appears for type 3
					// without the extended category, type 4 with diagramType 1, and type 6 with
					// the main curve.
					boolean diagonal;
					if (((AnalyseDataActivity.settings.getChartType() == 0) | (AnalyseDataActivity.settings.getChartType() == 9))
							&& AnalyseDataActivity.diagramType == 0 && AnalyseDataActivity.settings.isMainCurveVisible())
						diagonal = true;
					else
						diagonal = false;
					if (!diagonal && ((AnalyseDataActivity.settings.getChartType() == 0) | (AnalyseDataActivity.settings.getChartType() == 9)))
						diagonal = AnalyseDataActivity.diagramType == 2 && !AnalyseDataActivity.extendedCategory;
					if (!diagonal)
						diagonal = AnalyseDataActivity.settings.getChartType() == 3 && !AnalyseDataActivity.extendedCategory;
					if (!diagonal)
						diagonal = AnalyseDataActivity.settings.getChartType() == 4 && AnalyseDataActivity.diagramType == 1;
					if (!diagonal)
						diagonal = AnalyseDataActivity.settings.getChartType() == 6 && AnalyseDataActivity.settings.isMainCurveVisible();
					// With trends enabled, the diagonal also needs the separate trend scale.
					if (diagonal && AnalyseDataActivity.settings.isTrendEnabled())
						diagonal = AnalyseDataActivity.settings.isTrendScaleSeparate();
					// A fixed min or max turns the diagonal off.
					if (diagonal)
						diagonal = minType == 0 && maxType == 0;
					if (diagonal)
						canvas.drawLine(plotLeft, plotHeight + plotTop, plotLeft + plotWidth, plotTop, paint);
				}
				// Линии средних значений
				if (isLineChart)
				{
					for (int i = 0; i < 3; i++) {
						// Average lines need at least two entries, and only averages strictly
						// inside the value range are drawn.
						if (AnalyseDataActivity.settings.seriesHasData(i) && AnalyseDataActivity.entriesByCounter[i].size() > 1) {
							double meanValue = ChartUtils.averageQuantity(AnalyseDataActivity.entriesByCounter[i]);
							if (meanValue > yRangeMin && meanValue < yRangeMax)
							{
								// Maps the average into the area above the baselineOffset strip. For
								// example, the midpoint of the range on a 400 px plot with a 40 px
								// strip lands 180 + 40 px above the bottom.
								double averageY = plotTop + plotHeight - (meanValue - yRangeMin) / vDeltaRange * (plotHeight - baselineOffset) - baselineOffset;
								setTypePaintColor(i + 1, 1, false, false);
								paint.setStyle(Paint.Style.STROKE);
								paint.setStrokeWidth(lineWidth);
								// A dashed line in the series colour; style and effect are reset
								// after it so later fills stay solid.
								paint.setPathEffect(dashedEffect);
								canvas.drawLine(plotLeft, (float) averageY, plotWidth + plotLeft, (float) averageY, paint);
								paint.setPathEffect(null);
								paint.setStyle(Paint.Style.FILL);
							}
						}
					}
				}
				if (isSpecialDisplay()) {
					// In the special display, groups are drawn from the last to the first with
					// chart index key + 3 (4 and above). The first timestamp as start offset puts
					// their x on absolute minutes.
					for (int key = AnalyseDataActivity.groupedEntries.size(); key > 0; key--)
					{
						ArrayList<List<DataPoint>> groups = AnalyseDataActivity.groupedEntries;
						int index = key - 1;
						if (!groups.get(index).isEmpty())
							drawChart(canvas, AnalyseDataActivity.groupedEntries.get(index), key + 3,
								AnalyseDataActivity.maxTimeSpan, AnalyseDataActivity.firstTimeStamp,
								vDeltaRange, yRangeMin, 0.0, 1, decimalPlace, 0);
					}
				}
				// Графики счётчиков
				for (int counterIndex = 0; counterIndex < 3; counterIndex++) {
					if (AnalyseDataActivity.settings.seriesHasData(counterIndex) && !AnalyseDataActivity.entriesByCounter[counterIndex].isEmpty()) {
						float durationOnGraph;
						if (!AnalyseDataActivity.settings.usesDataDates())
							durationOnGraph = getSelectedEntryMinutes(counterIndex);
						else
							durationOnGraph = 0.0F;
						switch (AnalyseDataActivity.settings.getChartType())
						{
							case 0:
							case 4:
							case 6:
							case 9:
								// In the special display, counter curves use the shared range with
								// no shift, and labels are handled by the group pass.
								if (isSpecialDisplay()) {
									drawChart(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
											AnalyseDataActivity.maxTimeSpan, 0.0,
											vDeltaRange, yRangeMin, 0.0,
											1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
									break;
								}
								// A fixed scale uses each counter's own min plus the shared
								// maxValueSpan, unless type 1 limits apply.
								if (AnalyseDataActivity.settings.isMainCurveVisible())
								{
									// A fixed limit overrides the counter's own min; otherwise
									// each counter's span is its own min plus the shared
									// maxValueSpan.
									double counterMin = (minType == 1) ? yRangeMin : AnalyseDataActivity.minValues[counterIndex];
									double counterMax = (maxType == 1) ? yRangeMax
											: AnalyseDataActivity.minValues[counterIndex] + AnalyseDataActivity.maxValueSpan;
									// With trends on for this counter, the rate line is drawn
									// first. It uses the rate scale when separate, otherwise the
									// counter's value scale.
									if (AnalyseDataActivity.settings.isTrendEnabled() && AnalyseDataActivity.settings.seriesHasTrend(counterIndex))
									{
										if (AnalyseDataActivity.settings.isTrendScaleSeparate())
											drawSeries(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
													AnalyseDataActivity.maxTimeSpan, durationOnGraph,
													AnalyseDataActivity.maxRateSpan, AnalyseDataActivity.minRates[counterIndex]);
										else
											drawSeries(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
													AnalyseDataActivity.maxTimeSpan, durationOnGraph,
													counterMax - counterMin, counterMin);
									}
									drawChart(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
											AnalyseDataActivity.maxTimeSpan, durationOnGraph,
											counterMax - counterMin, counterMin, 0.0,
											1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
									break;
								}
								// With the main curve hidden, only counters with a trend are
								// drawn, on the rate scale, with drawChart in mode 2 only placing
								// points for the touch search.
								if (AnalyseDataActivity.settings.seriesHasTrend(counterIndex)) {
									int counterNumber = counterIndex + 1;
									drawSeries(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterNumber, AnalyseDataActivity.maxTimeSpan, durationOnGraph,
											AnalyseDataActivity.maxRateSpan, AnalyseDataActivity.minRates[counterIndex]);
									drawChart(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterNumber,
											AnalyseDataActivity.maxTimeSpan, durationOnGraph,
											AnalyseDataActivity.maxRateSpan, AnalyseDataActivity.minRates[counterIndex], 0.0,
											2, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
								}
								break;
							case 1:
							case 2:
							case 5:
							case 7:
							case 8:
								// Total and column types share the one range from the layout.
								drawChart(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
										AnalyseDataActivity.maxTimeSpan, durationOnGraph,
										vDeltaRange, yRangeMin, 0.0,
										1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
								break;
							case 3:
								// Chart type 3 passes the counter's offset as the base value,
								// which drawChart subtracts from every value.
								drawChart(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
										AnalyseDataActivity.maxTimeSpan, durationOnGraph,
										vDeltaRange, yRangeMin, AnalyseDataActivity.offsetValues[counterIndex],
										1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
								break;
							case 10:
								// The table receives the layout's month span, min, range and
								// decimals.
								drawMonthlyHeatmap(canvas, counterIndex + 1, AnalyseDataActivity.entriesByCounter[counterIndex],
										maxSpan, yRangeMin, vDeltaRange, decimalPlace);
								break;
							default:
								break;
						}
					}
				}

				// Часть диаграммы "штриховка" вокруг фона основного графика
				setBarPaintColor(false, false);
				// Everything above the plot is covered with the background colour, which hides
				// lines and bars that overshoot the top. This happens before any labels are drawn.
				canvas.drawRect(0.0F, 0.0F, chartWidth, plotTop - strokeWidth / 2.0F,
						paint);                             // Прямоугольник сверху
				// The same below the plot, half a stroke clear of the frame.
				canvas.drawRect(0.0F, plotTop + plotHeight + strokeWidth / 2.0F,
						chartWidth, chartHeight, paint); // Прямоугольник снизу
				if (AnalyseDataActivity.settings.isPrintMode())
				{
					paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey));
					// In print mode the footer strip is painted grey again after the mask.
					canvas.drawRect(0.0F, chartHeight - (int) rowStep, chartWidth, chartHeight, paint);
				}
				// Подписи рядов выводятся после графиков
				for (int counterIndex = 0; counterIndex < 3; counterIndex++) {
					// Labels are drawn after the masks, so they stay visible.
					if (AnalyseDataActivity.settings.seriesHasData(counterIndex) && !AnalyseDataActivity.entriesByCounter[counterIndex].isEmpty()) {
						switch (AnalyseDataActivity.settings.getChartType()) {
							case 0:
							case 4:
							case 6:
							case 9:
								if (isSpecialDisplay()) {
									// The special display labels each counter with the shared
									// range.
									drawLabels(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
											corrHeight, AnalyseDataActivity.timeSpans[counterIndex],
											vDeltaRange, yRangeMin, yRangeMax, 0.0,
											maxCountWidth, maxSummaryWidth,
											1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
									break;
								}
								if (AnalyseDataActivity.settings.isMainCurveVisible())
								{
									// Here the upper bound is maxValues, while the graph above
									// used the min plus maxValueSpan.
									double counterMin = (minType == 1) ? yRangeMin : AnalyseDataActivity.minValues[counterIndex];
									// The labels use the counter's own maximum as the upper bound.
									double counterMax = (maxType == 1) ? yRangeMax : AnalyseDataActivity.maxValues[counterIndex];
									int counterNumber = counterIndex + 1;
									drawLabels(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterNumber, corrHeight, AnalyseDataActivity.timeSpans[counterIndex],
											counterMax - counterMin, counterMin, counterMax, 0.0,
											maxCountWidth, maxSummaryWidth,
											1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
									// Without trends, only the value labels are drawn for this
									// counter.
									if (!AnalyseDataActivity.settings.isTrendEnabled())
										break;
									// With a separate trend scale, a second label set in mode 2
									// goes on the right-hand rate axis.
									if (AnalyseDataActivity.settings.seriesHasTrend(counterIndex) && AnalyseDataActivity.settings.isTrendScaleSeparate())
										drawLabels(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterNumber,
												corrHeight, AnalyseDataActivity.timeSpans[counterIndex],
												AnalyseDataActivity.rateSpans[counterIndex], AnalyseDataActivity.minRates[counterIndex],
												AnalyseDataActivity.maxRates[counterIndex], 0.0,
												maxCountWidth, maxSummaryWidth,
												2, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
								}
								else if (AnalyseDataActivity.settings.seriesHasTrend(counterIndex))
									drawLabels(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
											corrHeight, AnalyseDataActivity.timeSpans[counterIndex],
											AnalyseDataActivity.rateSpans[counterIndex], AnalyseDataActivity.minRates[counterIndex],
											AnalyseDataActivity.maxRates[counterIndex], 0.0,
											maxCountWidth, maxSummaryWidth,
											2, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
								break;
							case 1:
							case 2:
							case 5:
							case 7:
							case 8:
							{
								// Total and column types label the counter's own statistics unless
								// a limit is fixed.
								double chartDataMin = minType == 1 ? yRangeMin : AnalyseDataActivity.valueStats[counterIndex].getMin();
								double chartDataMax = maxType == 1 ? yRangeMax : AnalyseDataActivity.valueStats[counterIndex].getMax();
								drawLabels(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
										corrHeight, AnalyseDataActivity.timeSpans[counterIndex],
										chartDataMax - chartDataMin, chartDataMin, chartDataMax, 0.0,
										maxCountWidth, maxSummaryWidth,
										1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
								break;
							}
							case 3:
							{
								// For chart type 3, fixed limits are shifted by the counter's
								// offset, so after drawLabels subtracts it again the label shows
								// the fixed value.
								double graphMin = minType == 1 ? yRangeMin + AnalyseDataActivity.offsetValues[counterIndex]
										: AnalyseDataActivity.valueStats[counterIndex].getMin();
								double graphMax = maxType == 1 ? yRangeMax + AnalyseDataActivity.offsetValues[counterIndex]
										: AnalyseDataActivity.valueStats[counterIndex].getMax();
								drawLabels(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
										corrHeight, AnalyseDataActivity.timeSpans[counterIndex],
										graphMax - graphMin, graphMin, graphMax, AnalyseDataActivity.offsetValues[counterIndex],
										maxCountWidth, maxSummaryWidth,
										1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
								break;
							}
							case 10:
								// Table mode draws the month names, years and legend. The
								// fixed-limit types are passed so badges can mark them.
								drawSummaryBar(canvas, counterIndex + 1, corrHeight, maxSpan, yRangeMin, vDeltaRange,
										decimalPlace, minType, maxType);
								break;
							default:
								break;
						}
					}
				}
				// Подписи счётчика и единиц измерения
				paint.setTextSize(smallTextSize);
				// Only the first counter with data gets the unit and caption texts, since
				// labelDrawn stops the loop from drawing them again.
				boolean labelDrawn = false;
				int unitRow = 1;
				for (int i = 0; i < 3; i++) {
					if (AnalyseDataActivity.settings.seriesHasData(i) && !AnalyseDataActivity.entriesByCounter[i].isEmpty() && !labelDrawn) {
						Paint.Align align = Paint.Align.RIGHT;
						paint.setTextAlign(align);
						double counterLabelYOffset = corrHeight * 1.5;
						// Captions in the counter colour appear on charts without usage lines, or
						// whenever the main curve is visible.
						if (!showUsageLines | AnalyseDataActivity.settings.isMainCurveVisible()) {
							setTypePaintColor(i + 1, 1, false, false);
							// In table mode the counter caption sits under the plot, four text
							// heights down; otherwise it sits below the last counter row at the
							// left axis.
							if (tableMode)
								canvas.drawText("[" + ChartUtils.getSelectedCounterName(AnalyseDataActivity.settings) + "]", plotLeft - 8.0F,
										plotTop + plotHeight + 4.0F * corrHeight, paint);
							else
								canvas.drawText("[" + ChartUtils.getSelectedCounterName(AnalyseDataActivity.settings) + "]", plotLeft - 8.0F,
										(float) (plotTop + (AnalyseDataActivity.counterCount + 1) * counterLabelYOffset), paint);
							if (showUsageLines && showRateScale)
							{
								paint.setTextAlign(Paint.Align.LEFT);
								// The value caption sits above the left axis, left-aligned at the
								// start of the label column.
								canvas.drawText(labels[3], plotLeft - 8.0F - axisLabelWidth,
										(float) (plotTop - 0.9 * counterLabelYOffset), paint);
							}
						}
						if (showUsageLines && showRateScale)
						{
							String unitCaption;
							if (compactLabels)
								unitCaption = AnalyseDataActivity.entries.get(0).getUnit();
							else
								unitCaption = AnalyseDataActivity.currentReading;
							setTypePaintColor(i + 1, 2, false, false);
							// With a separate scale, the rate caption is right-aligned over the
							// right label column and the unit caption is left-aligned on the right
							// side.
							if (AnalyseDataActivity.settings.isMainCurveVisible() && AnalyseDataActivity.settings.isTrendScaleSeparate())
							{
								paint.setTextAlign(align);
								canvas.drawText(AnalyseDataActivity.previousReading, plotLeft + plotWidth + 8.0F + rightLabelWidth,
										(float) (plotTop - 0.9 * counterLabelYOffset), paint);
								paint.setTextAlign(Paint.Align.LEFT);
								canvas.drawText("[" + unitCaption + "]", plotLeft + plotWidth + 8.0F,
										(float) (plotTop + (AnalyseDataActivity.counterCount + 1) * counterLabelYOffset), paint);
							}
							else
							{
								if (AnalyseDataActivity.settings.isMainCurveVisible())
								{
									// With a shared scale in value mode, the rate caption goes
									// right of the plot, and unitRow 2 moves the unit caption, and
									// the max badge after it, down one row.
									paint.setTextAlign(align);
									canvas.drawText(AnalyseDataActivity.previousReading, plotLeft + plotWidth + 8.0F,
											(float) (plotTop - 0.9 * counterLabelYOffset), paint);
									unitRow = 2;
								}
								else
								{
									paint.setTextAlign(Paint.Align.LEFT);
									canvas.drawText(AnalyseDataActivity.previousReading, plotLeft - 8.0F - axisLabelWidth,
											(float) (plotTop - 0.9 * counterLabelYOffset), paint);
								}
								paint.setTextAlign(align);
								// The unit caption on the left axis, one or two rows below the
								// counter rows.
								canvas.drawText("[" + unitCaption + "]", plotLeft - 8.0F,
										(float) (plotTop + (AnalyseDataActivity.counterCount + unitRow) * counterLabelYOffset), paint);
							}
						}
						labelDrawn = true;
					}
				}

				if (isSpecialDisplay())
				{
					paint.setTextAlign(Paint.Align.LEFT);
					// Group pills are drawn after every curve, so they stay on top.
					for (int key = AnalyseDataActivity.groupedEntries.size(); key > 0; key--)
					{
						ArrayList<List<DataPoint>> groups = AnalyseDataActivity.groupedEntries;
						int index = key - 1;
						if (!groups.get(index).isEmpty())
							drawLabel(canvas, index, AnalyseDataActivity.maxTimeSpan, AnalyseDataActivity.firstTimeStamp,
									vDeltaRange, yRangeMin);
					}
				}
				// Подписи средних значений
				if (isLineChart && !AnalyseDataActivity.canZoom && !AnalyseDataActivity.averagesHidden)
				{
					// Average labels on column charts appear only while no selection is active
					// (canZoom false) and averages are not hidden.
					paint.setTextAlign(Paint.Align.CENTER);
					for (int i = 0; i < 3; i++) {
						if (AnalyseDataActivity.settings.seriesHasData(i) && AnalyseDataActivity.entriesByCounter[i].size() > 1) {
							double meanValue = ChartUtils.averageQuantity(AnalyseDataActivity.entriesByCounter[i]);
							if (meanValue > yRangeMin && meanValue < yRangeMax) {
								String averageText = "\u00d8 " + ChartUtils.formatWithPrecision(meanValue, AnalyseDataActivity.valueDecimalPlaces);
								paint.getTextBounds(averageText, 0, averageText.length(), textBounds);
								double labelX = plotLeft + plotWidth * 0.5;
								// The same y mapping as the average lines, so each label sits just
								// above its line.
								double labelY = plotTop + plotHeight - (plotHeight - baselineOffset) * ((meanValue - yRangeMin) / vDeltaRange) - baselineOffset;
								// Counters 2 and 3 move left and right by twice the label width,
								// so the three labels do not overlap.
								if (i == 1)
									labelX -= (double) (textBounds.width() * 2);
								else if (i == 2)
									labelX += (double) (textBounds.width() * 2);
								paint.setColor(ContextCompat.getColor(this.getContext(), 2131034290));
								// A background box from 2.75 to 0.75 text heights above the line,
								// with the text baseline 1.25 heights above it.
								canvas.drawRect((float) (labelX - textBounds.width() * 0.5 - textBounds.height() * 0.6),
										(float) (labelY - textBounds.height() * 2.75),
										(float) (textBounds.width() * 0.5 + labelX + textBounds.height() * 0.6),
										(float) (labelY - textBounds.height() * 0.75), paint);
								setTypePaintColor(i + 1, 1, false, false);
								canvas.drawText(averageText, (float) labelX, (float) (labelY - textBounds.height() * 1.25), paint);
							}
						}
					}
				}
				// Заголовок
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(labelTextSize);
				AppSettings headerSettings = ChartUtils.settings;
				// Symbol numbers 0 to 3 each pick a header band colour; any other value leaves the
				// header without a band.
				int counterStatus = headerSettings.getConsumableSymbolNumber(AnalyseDataActivity.settings.getDatabaseNumber() - 1);
				int headerColor;
				if (counterStatus == 0)
					headerColor = ContextCompat.getColor(this.getContext(), 2131034296);
				else if (counterStatus == 1)
					headerColor = ContextCompat.getColor(this.getContext(), 2131034288);
				else if (counterStatus == 2)
					headerColor = ContextCompat.getColor(this.getContext(), 2131034294);
				else if (counterStatus == 3)
					headerColor = ContextCompat.getColor(this.getContext(), 2131034295);
				else
					headerColor = -1;
				if (headerColor != -1)
				{
					paint.setColor(headerColor);
					// The band runs from under the print hint to one title height above where the
					// plot header ends.
					canvas.drawRect(0.0F, hintOffset, chartWidth, headerHeight - titleHeight, paint);
				}
				paint.setColor(titleTextColor);
				// The PDF title is centred across the whole canvas at 0.7 of the hint offset.
				if (AnalyseDataActivity.settings.isPrintMode() && !headerSettings.getPdfTitle().isEmpty())
					canvas.drawText(headerSettings.getPdfTitle(), chartWidth * 0.5F, 0.7F * hintOffset, paint);
				// Title lines are centred over the plot at 2.0, 3.3 and 4.6 title heights, the
				// same count chosen when plotTop was computed.
				if (labelLineCount == 1)
				{
					canvas.drawText(labels[0] + " " + labels[1] + " " + labels[2], plotLeft + plotWidth * 0.5F, titleHeight * 2.0F + hintOffset, paint);
				}
				else if (labelLineCount == 2)
				{
					canvas.drawText(labels[0], plotLeft + plotWidth * 0.5F, titleHeight * 2.0F + hintOffset, paint);
					canvas.drawText(labels[1] + " " + labels[2], plotLeft + plotWidth * 0.5F, 3.3F * titleHeight + hintOffset, paint);
				}
				else if (labelLineCount == 3)
				{
					canvas.drawText(labels[0], plotLeft + plotWidth * 0.5F, titleHeight * 2.0F + hintOffset, paint);
					canvas.drawText(labels[1], plotLeft + plotWidth * 0.5F, 3.3F * titleHeight + hintOffset, paint);
					canvas.drawText(labels[2], plotLeft + plotWidth * 0.5F, 4.6F * titleHeight + hintOffset, paint);
				}
				if (AnalyseDataActivity.settings.isPrintMode() && headerSettings.isPdfCounterDetails())
				{
					paint.setColor(ContextCompat.getColor(this.getContext(), 2131034230));
					String defaultFirstText = getResources().getString(2131690346);
					// Name and location fall back to default strings when they are empty or equal
					// the placeholder.
					canvas.drawText(!AnalyseDataActivity.counterName.isEmpty() && !AnalyseDataActivity.counterName.equals(ChartUtils.getPlaceholder())
							? AnalyseDataActivity.counterName : defaultFirstText,
							plotLeft + plotWidth * 0.5F, (titleRows + 2.0F) * titleHeight + hintOffset, paint);
					String defaultSecondText = getResources().getString(2131690351);
					canvas.drawText(!AnalyseDataActivity.counterLocation.isEmpty() && !AnalyseDataActivity.counterLocation.equals(ChartUtils.getPlaceholder())
							? AnalyseDataActivity.counterLocation : defaultSecondText,
							plotLeft + plotWidth * 0.5F, titleHeight * (titleRows + 3.3F) + hintOffset, paint);
				}
				// Значок типа диаграммы
				Drawable typeIcon;
				// The icon in the header's top-left corner is chosen by diagramType, with its own
				// icon for the default case.
				switch (AnalyseDataActivity.diagramType)
				{
					case 1:
						typeIcon = ResourcesCompat.getDrawable(getResources(), 2131165421, null);
						break;
					case 2:
						typeIcon = ResourcesCompat.getDrawable(getResources(), 2131165425, null);
						break;
					case 3:
						typeIcon = ResourcesCompat.getDrawable(getResources(), 2131165424, null);
						break;
					case 4:
						typeIcon = ResourcesCompat.getDrawable(getResources(), 2131165426, null);
						break;
					case 5:
						typeIcon = ResourcesCompat.getDrawable(getResources(), 2131165420, null);
						break;
					default:
						typeIcon = ResourcesCompat.getDrawable(getResources(), 2131165422, null);
						break;
				}
				if (typeIcon != null)
				{
					float iconStart = 0.3F * titleHeight;
					float iconEnd = 2.8F * titleHeight;
					// A square from 0.3 to 2.8 title heights, moved down by the print hint, drawn
					// partly transparent.
					typeIcon.setBounds((int) iconStart, (int) (iconStart + hintOffset), (int) iconEnd, (int) (iconEnd + hintOffset));
					typeIcon.setAlpha(180);
					typeIcon.draw(canvas);
				}
				// Нижняя строка при выводе на печать
				if (AnalyseDataActivity.settings.isPrintMode())
				{
					// The footer joins a labelled current date, a labelled fixed release string
					// and a closing text.
					String footerStart = getResources().getString(2131689727) + " " + ChartUtils.getNowDateAndTime()[0] + " ";
					String footerVersion = footerStart + getResources().getString(2131689728) + " 1.11.2   ";
					String footerText = footerVersion + getResources().getString(2131690453);
					int footerTextSize = smallTextSize;
					paint.setTextSize(footerTextSize);
					paint.getTextBounds(footerText, 0, footerText.length(), textBounds);
					// The size shrinks until the text fits the width less 10 px. A size that
					// reaches 0 skips the footer.
					while (textBounds.width() + 10.0F > chartWidth && footerTextSize > 0)
					{
						footerTextSize--;
						paint.setTextSize(footerTextSize);
						paint.getTextBounds(footerText, 0, footerText.length(), textBounds);
					}
					if (footerTextSize > 0)
					{
						paint.setTextAlign(Paint.Align.LEFT);
						paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey3));
						canvas.drawText(footerText, 5.0F, chartHeight - (int) (corrHeight * 0.4F), paint);
					}
				}
				// A badge marks a custom maximum or minimum beside the axis, except in table mode.
				// Bar types place the min badge above the baselineOffset strip.
				if (maxType == 1 && AnalyseDataActivity.settings.getChartType() != 10)
					drawBadge(canvas, plotLeft - titleHeight - 2.0F,
							plotTop + titleHeight + (AnalyseDataActivity.counterCount + unitRow + 0.4F) * rowStep);
				// The min badge is placed by chart type and skipped for the table.
				if (minType == 1 && AnalyseDataActivity.settings.getChartType() != 10)
				{
					switch (AnalyseDataActivity.settings.getChartType())
					{
						case 0:
						case 1:
						case 3:
						case 4:
						case 5:
						case 6:
						case 9:
							// Line and total types place it one row above the plot bottom.
							drawBadge(canvas, plotLeft - titleHeight - 2.0F, plotTop + plotHeight - titleHeight - rowStep);
							break;
						case 2:
						case 7:
						case 8:
							drawBadge(canvas, plotLeft - titleHeight - 2.0F, (float) (plotTop + plotHeight - titleHeight - baselineOffset - 2.0));
							break;
						default:
							break;
					}
				}
			}
			else
			{
				// Информационное сообщение для момента, когда в таблице вообще не заполнено ни одной строки
				paint.setTextSize(labelTextSize);
				// Shown when no rows exist. The text height comes from the last measurement, the
				// font-fitting sample above.
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(titleTextColor);
				canvas.drawText(getResources().getString(R.string.analyze_initial), chartWidth * 0.5F, chartHeight * 0.5F - textBounds.height(), paint);
				Drawable enterLogbookIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.vec_enter_logbook, null);
				if (enterLogbookIcon != null)
				{
					// The icon is centred under the message, 2.6 text heights square, starting two
					// text heights below the centre line.
					enterLogbookIcon.setBounds((int) (chartWidth * 0.5F - textBounds.height() * 1.3F),
							(int) (chartHeight * 0.5F + textBounds.height() * 2.0F),
							(int) (chartWidth * 0.5F + textBounds.height() * 1.3F),
							(int) (chartHeight * 0.5F + textBounds.height() * 4.6F));
					enterLogbookIcon.draw(canvas);
				}
			}
		}
	}

    /**
     * Keeps the new size both in the fields and in the settings, which onDraw reads back outside
     * print mode. It also seeds the four margins from integer resources. onDraw replaces them, but
     * the table-mode tap test in onDraw reads plotTop before they are rebuilt.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight) {
        chartWidth = w;
        chartHeight = h;

        AnalyseDataActivity.settings.setChartWidth(chartWidth);
        AnalyseDataActivity.settings.setChartHeight(chartHeight);

        // get layout settings
        plotLeft = getResources().getInteger(2131296273);
        plotTop = getResources().getInteger(2131296275);
        rightMargin = getResources().getInteger(2131296274);
        bottomMargin = getResources().getInteger(2131296276);

        super.onSizeChanged(w, h, oldWidth, oldHeight);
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
        // No begin limit when the string is empty or fails to parse; the same holds for the end
        // limit below.
        Date limitBegin = null;
        if (!begin.isEmpty()) {
            try {
                // The begin limit covers the whole day from midnight.
                limitBegin = ChartUtils.localDateTimeParser.parse(begin + " 00:00:00");
            } catch (ParseException ignored) {
            }
        }
        Date limitEnd = null;
        if (!end.isEmpty()) {
            try {
                // The end limit runs to the last second of its day, so that day counts in full.
                limitEnd = ChartUtils.localDateTimeParser.parse(end + " 23:59:59");
            } catch (ParseException ignored) {
            }
        }

        Date beginDate;
        Date endDate = null;
        int monthEnd;
        // With a missing entry at either end, or an unparsable begin date, none of startMonth,
        // startYear or monthSpan is updated and they keep earlier values.
        if (pointBegin != null && pointEnd != null) {
            // set month range : begin
            beginDate = null;
            try {
                beginDate = ChartUtils.dbDateTimeParser.parse(pointBegin.getDateTime());
            } catch (ParseException ignored) {
            }
            // If the begin entry's date does not parse, startMonth, startYear and monthSpan keep
            // their earlier values.
            if (beginDate != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(beginDate);
                // Chart types 8 and 10 always start the span in January of the first entry's year,
                // ignoring any range limit, so the chart covers whole years.
                if (AnalyseDataActivity.settings.getChartType() == 8 ||
                        AnalyseDataActivity.settings.getChartType() == 10)
                    startMonth = Calendar.JANUARY;
                else {
                    // Unless the range is trimmed to the data, an earlier begin limit moves the
                    // span start back to it.
                    if (!AnalyseDataActivity.settings.isTrimmedToData() &&
                            limitBegin != null && limitBegin.getTime() < beginDate.getTime())
                        cal.setTime(limitBegin);
                    startMonth = cal.get(Calendar.MONTH); // zero-based
                }
                // The year comes from the same calendar, so it matches the month chosen above,
                // whether from the entry or the limit.
                startYear = cal.get(Calendar.YEAR);

                // last entry
                try {
                    endDate = ChartUtils.dbDateTimeParser.parse(pointEnd.getDateTime());
                } catch (ParseException ignored) {
                }
                // If the end date does not parse, only startMonth and startYear change.
                if (endDate != null) {
                    cal.setTime(endDate);
                    // For chart types 8 and 10 the span always ends in December, so with the
                    // January start whole years are counted, e.g. two years give 24 months.
                    if (AnalyseDataActivity.settings.getChartType() == 8 ||
                            AnalyseDataActivity.settings.getChartType() == 10)
                        monthEnd = Calendar.DECEMBER;
                    else {
                        // Unless trimmed, a later end limit extends the span to it.
                        if (!AnalyseDataActivity.settings.isTrimmedToData() &&
                                limitEnd != null && limitEnd.getTime() > endDate.getTime())
                            cal.setTime(limitEnd);
                        monthEnd = cal.get(Calendar.MONTH); // zero-based
                    }
                    // monthSpan counts both end months. Example: November 2022 (10) to February
                    // 2023 (1) gives 12 + (1 − 10) + 1 = 4. An end year before startYear leaves
                    // monthSpan unchanged.
                    int yearEnd = cal.get(Calendar.YEAR);

                    // set display range
                    if (yearEnd >= startYear)
                        monthSpan = (yearEnd - startYear) * 12 + (monthEnd - startMonth) + 1;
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
    public float getSelectedEntryMinutes(int counter) {
        // Minutes from midnight of the series start date to the entry at the counter's selected
        // offset from the end of its list. Example: an entry at 06:00 on the following day gives
        // 1800.
        Date dateBegin = null, dateEnd = null;
        DataPoint entryBegin;
        String sBegin = AnalyseDataActivity.settings.getSeriesStartDate(counter) + " 00:00:00";
        try {
            dateBegin = ChartUtils.localDateTimeParser.parse(sBegin);
            entryBegin = AnalyseDataActivity.entriesByCounter[counter].get(
                    AnalyseDataActivity.entriesByCounter[counter].size() - 1 -
                            AnalyseDataActivity.entryIndex[counter]);
            dateEnd = ChartUtils.dbDateTimeParser.parse(entryBegin.getDateTime());
        } catch (ParseException ignored) {
        }
        // Either parse failure gives −1.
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
        // "---" is returned for a null entry or a date that does not parse.
        String yearText = "---";
        if (p != null) {
            Date entryDate = null;
            try {
                entryDate = ChartUtils.dbDateTimeParser.parse(p.getDateTime()); // string --> date
            } catch (ParseException ignored) {
            }
            if (entryDate != null) {
                Calendar cal = Calendar.getInstance();
                cal.setTime(entryDate); // get time into calendar
                // The year is formatted with ChartUtils.longToString, like the other labels.
                yearText = ChartUtils.longToString(cal.get(Calendar.YEAR));
            }
        }
        return yearText;
    }

    /**
     * Sets bar paint color for normal or negative usage / regular day
     *
     * @param negative if true mark negative usage
     * @param todayRegular marks regular day
     */
    void setBarPaintColor(boolean negative, boolean todayRegular) {
        // The highlight colour replaces the normal one only for the outer background (negative
        // false) when highlighting is on and the PDF background setting is 0 or −2.
        boolean useHighlight = !negative && AnalyseDataActivity.settings.isHighlightEnabled()
                && (ChartUtils.settings.getPdfBackground() == 0
                || ChartUtils.settings.getPdfBackground() == -2);
        if (!useHighlight) {
            // Colour sets 0 and 1 have their own shades. Other sets leave the paint colour
            // unchanged.
            switch (ChartUtils.settings.getColorSetNumber()) {
                case 1:
                    // negative true gives the plot-area fill; todayRegular picks the alternate
                    // shade used for every second period band.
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
        // In diagramType 4 every marker falls back to the default colour.
        if (AnalyseDataActivity.diagramType == 4)
            marker = 0; // no marker

        // Marker codes 1001 to 1005 each have their own colour; anything else uses the default.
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
        // Types 1 to 3 are the counters, with shades from colour set 0 or 1. Types 4 to 12 are
        // groups with a pair of complete and incomplete colours. Higher types use the default
        // pair.
        int color = 0;
        switch (type) {
            case 1:
                switch (ChartUtils.settings.getColorSetNumber()) {
                    case 1:
                        color = ContextCompat.getColor(getContext(), 2131034161);
                        break;

                    case 0:
                        color = ContextCompat.getColor(getContext(), 2131034171);
                        break;
                }
                break;

            case 2:
                switch (ChartUtils.settings.getColorSetNumber()) {
                    case 1:
                        color = ContextCompat.getColor(getContext(), 2131034162);
                        break;

                    case 0:
                        color = ContextCompat.getColor(getContext(), 2131034260);
                        break;
                }
                break;

            case 3:
                switch (ChartUtils.settings.getColorSetNumber()) {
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

        // Only the counter colours are adjusted here; group colours already come as pairs.
        if (type < 4) { // adjust the colors of the first three types
            // Alpha 64 (about a quarter of full) gives the translucent fills for partial weeks,
            // trend overlays and strips.
            if (incomplete)
                color = ColorUtils.setAlphaComponent(color, 64);
            if (regular)
                color = ChartUtils.lightenColor(color);
            // Counter mode other than 1, the rate line, darkens the colour.
            if (counter != 1)
                color = ChartUtils.darkenColor(color);
        }
        paint.setColor(color);
    }

    /**
     * Tests for the special display of diagram type 4 with chart type 0 and a single counter
     *
     * @return True if the special display applies, False otherwise
     */
    boolean isSpecialDisplay() {
        // All three conditions must hold: diagram type 4, chart type 0, and exactly one counter.
        return AnalyseDataActivity.diagramType == 4 &&
                AnalyseDataActivity.settings.getChartType() == 0 &&
                AnalyseDataActivity.counterCount == 1;
    }

    // Draws one chart: the data series, the tooltip of the selected point and the area selection
    public void drawChart(Canvas canvas, List<DataPoint> records, int chartIndex, double totalSpan, double startOffset,
            double valueRange, double valueMin, double baseValue, int displayMode, int decimals, int recordOffset) {
        // One calendar reused for column indices and weekdays.
        Calendar calendar = Calendar.getInstance();
        Date startDate = null;
        try {
            // The record at recordOffset from the end is the time origin for counter curves. If
            // its date does not parse, nothing at all is drawn.
            startDate = ChartUtils.dbDateTimeParser.parse(records.get(records.size() - 1 - recordOffset).getDateTime());
        } catch (ParseException e) {}
        if (startDate != null) {
            // Last entry that has a unit price
            int lastPriced;
            // Highest index with a unit price, stopping at 0. Mode 2 uses it as the default
            // selection.
            for (lastPriced = records.size() - 1; lastPriced > 0
                    && records.get(lastPriced).getUnitPrice() == 12345.09876; lastPriced--) {}
            boolean zoomPending = AnalyseDataActivity.zoomPending;
            double nearestDistance = -1.0;
            int selectedIndex;
            float touchX;
            float touchY;
            // A pending zoom tap on a counter curve (index below 4) starts a nearest-point search
            // unless a selection already exists.
            if (zoomPending && chartIndex < 4) {
                selectedIndex = AnalyseDataActivity.selectedPosition;
                if (selectedIndex == -1) {
                    touchX = AnalyseDataActivity.touchStartX;
                    touchY = AnalyseDataActivity.touchStartY;
                    // In mode 1 the search starts from the curve's first point, at the
                    // start-offset x. The distance is signed here, so a touch left of it begins
                    // with a negative value that no point can beat.
                    if (displayMode == 1) {
                        nearestDistance = touchX - this.plotLeft - startOffset / totalSpan * this.plotWidth;
                        selectedIndex = records.size() - 1 - recordOffset;
                    } else {
                        Date lastDate = null;
                        try {
                            lastDate = ChartUtils.dbDateTimeParser.parse(records.get(lastPriced).getDateTime());
                        } catch (ParseException e) {}
                        if (lastDate != null) {
                            double lastX = (lastDate.getTime() - startDate.getTime()) / 60000.0 / totalSpan
                                    * this.plotWidth;
                            // In mode 2 the search starts from the last priced point.
                            nearestDistance = Math.abs(touchX - (this.plotLeft + this.columnsOffset) - lastX);
                        }
                        selectedIndex = lastPriced;
                    }
                } else {
                    // With an existing selection, touchX is not −1, so the tooltip code below runs
                    // for the stored cursor position instead of a touch.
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
            // Area borders are mapped from the stored clip frame into the current plot. The values
            // −1 and −2 pass through unchanged as flags; other values are clamped to the plot.
            if (AnalyseDataActivity.areaSelectionActive) {
                float leftBorder = AnalyseDataActivity.areaLeftBorder;
                if (leftBorder >= 0.0F) {
                    borderX[0] = (leftBorder - AnalyseDataActivity.clipX1) * this.plotWidth
                            / AnalyseDataActivity.clipWidth + this.plotLeft;
                } else {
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
                    if (border != -1.0F && border != -2.0F) {
                        if (border > this.plotLeft + this.plotWidth) {
                            borderX[n] = this.plotWidth + this.plotLeft;
                        }
                        if (borderX[n] < this.plotLeft) {
                            borderX[n] = this.plotLeft;
                        }
                    }
                }
                // The mapped and clamped borders are written back, so the next frame starts from
                // plot coordinates.
                float left = AnalyseDataActivity.areaLeftBorder = borderX[0];
                AnalyseDataActivity.areaRightBorder = borderX[1];
                // The left border search starts at the curve's first point; the right border
                // starts with the plot width as distance and index 0.
                borderDistance[0] = left - this.plotLeft - startOffset / totalSpan * this.plotWidth;
                borderIndex[0] = records.size() - 1 - recordOffset;
                borderDistance[1] = this.plotWidth;
                borderIndex[1] = 0;
            }
            // startOffset as a fraction of the time axis, used to shift every x.
            double startFraction = startOffset / totalSpan;
            double previousX = this.plotWidth * startFraction;
            // The series colour must be set before the tint matrix below reads it.
            this.setTypePaintColor(chartIndex, 1, false, false);

            // Pattern for the hatched part of a bar above its reference value.
            Bitmap barHighlight = BitmapFactory.decodeResource(this.getResources(), 2131165398);
            BitmapShader barHighlightShader = new BitmapShader(barHighlight, Shader.TileMode.REPEAT,
                    Shader.TileMode.REPEAT);

            // Tints the hatch pattern with the current paint color
            float[] tintMatrix = { 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f,
                    0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f };
            // The offsets add the series colour's red, green and blue to the pattern, shifting it
            // toward that colour.
            tintMatrix[4] = Color.red(this.paint.getColor());
            tintMatrix[9] = Color.green(this.paint.getColor());
            tintMatrix[14] = Color.blue(this.paint.getColor());
            ColorMatrixColorFilter barHighlightFilter = new ColorMatrixColorFilter(tintMatrix);

            // Line charts draw a segment from index + 1 to index, so they start one below the
            // first record. Column bars start at the first record itself.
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
            // Walks from the start record down to index 0. At each step currentX and currentY
            // become the previous point for the next segment.
            while (true) {
                fallbackRange = 1.0;
                if (index < 0) {
                    break;
                }
                Date pointDate;
                try {
                    pointDate = ChartUtils.dbDateTimeParser.parse(records.get(index).getDateTime());
                } catch (ParseException e) {
                    pointDate = null;
                }
                if (pointDate != null) {
                    // Mode 1 draws the curve or bars; mode 2 only places x for the touch search.
                    if (displayMode == 1) {
                        if (!this.isLineChart) {
                            switch (AnalyseDataActivity.settings.getChartType()) {
                                case 0:
                                case 4:
                                case 6:
                                case 9:
                                    // On the first step previousY is taken from the start record
                                    // (index + 1), using the value this chart type plots.
                                    if (index == lastIndex) {
                                        if (valueRange != 0.0) {
                                            previousY = (records.get(index + 1).getValueTwo() - valueMin) / valueRange
                                                    * this.plotHeight;
                                        } else {
                                            previousY = 0.0;
                                        }
                                    }
                                    // Types 0, 4, 6 and 9 plot valueTwo.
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
                                    // Total types plot the record's value.
                                    value = records.get(index).getValue();
                                    break;
                                case 3:
                                    if (index == lastIndex) {
                                        if (valueRange != 0.0) {
                                            previousY = (records.get(index + 1).getValueTwo() - valueMin - baseValue)
                                                    / valueRange * this.plotHeight;
                                        } else {
                                            previousY = 0.0;
                                        }
                                    }
                                    // Type 3 plots valueTwo minus the counter's base value.
                                    value = records.get(index).getValueTwo() - baseValue;
                                    break;
                                default:
                                    break;
                            }
                            if (index == lastIndex) {
                                if (chartIndex > 3) {
                                    // Group series measure x in absolute minutes since the epoch,
                                    // offset by startOffset (the first timestamp).
                                    previousX = (startDate.getTime() / 60000.0 - startOffset) / totalSpan * this.plotWidth;
                                }
                                if (this.showCrosshairs) {
                                    this.drawCrosshair(canvas, previousX, previousY);
                                }
                                // The start point of counter curves gets a note dot when notes are
                                // shown and the record carries one.
                                if (AnalyseDataActivity.settings.isShowNotes() && chartIndex < 4) {
                                    int next = index + 1;
                                    String counterType = records.get(next).getCounterType();
                                    // Only the text before SEPARATOR counts as a note; a
                                    // blank note after removing spaces gets no dot.
                                    int separatorIndex = counterType.indexOf(MainActivity.SEPARATOR);
                                    // Only the text before the SEPARATOR counts as the note.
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
                                // Counter curves measure minutes from the start record, plus the
                                // start-offset shift.
                                double relative = (pointDate.getTime() - startDate.getTime()) / 60000.0 / totalSpan;
                                currentX = relative * this.plotWidth + this.plotWidth * startFraction;
                            }
                            if (valueRange != 0.0) {
                                currentY = (value - valueMin) / valueRange * this.plotHeight;
                            } else {
                                currentY = 0.0;
                            }
                            if (AnalyseDataActivity.settings.getChartType() == 3) {
                                // The dashed vertical line is drawn only while the stored id is
                                // negative and the record's rowId differs. A non-negative stored
                                // id is simply replaced by the record's rowId.
                                if (lastGroupId < 0L) {
                                    if (records.get(index).getRowId() != lastGroupId) {
                                        // Dashed separator where the group changes
                                        this.paint.setStyle(Paint.Style.STROKE);
                                        this.paint.setStrokeWidth(this.lineWidth);
                                        this.paint.setPathEffect(this.dashedEffect);
                                        // The colour is saved because the separator uses the
                                        // translucent shade and the segment after it must use the
                                        // solid one.
                                        this.savedColor = this.paint.getColor();
                                        this.setTypePaintColor(chartIndex, 1, true, false);
                                        canvas.drawLine((float) (this.plotLeft + currentX), this.plotTop,
                                                (float) (this.plotLeft + currentX), this.plotTop + this.plotHeight,
                                                this.paint);
                                        this.paint.setColor(this.savedColor);
                                        this.paint.setPathEffect(null);
                                        this.paint.setStyle(Paint.Style.FILL);
                                        lastGroupId = records.get(index).getRowId();
                                    }
                                } else {
                                    lastGroupId = records.get(index).getRowId();
                                }
                            }
                            this.paint.setStrokeWidth(this.lineWidth);
                            boolean dotted;
                            if (index == 0) {
                                // A divisor of 99 (the added start and end points) marks a dotted segment: at index 0 either end may
                                // carry it, otherwise only the segment whose later record is the
                                // last one.
                                dotted = records.get(index).getDivisor() == 99.0
                                        | records.get(index + 1).getDivisor() == 99.0;
                            } else {
                                dotted = index == records.size() - 2 && records.get(index + 1).getDivisor() == 99.0;
                            }
                            if (dotted) {
                                this.paint.setStyle(Paint.Style.STROKE);
                                this.paint.setPathEffect(this.dottedEffect);
                            }
                            // The segment from the previous point to this one, with y measured up
                            // from the plot bottom.
                            canvas.drawLine((float) (this.plotLeft + previousX),
                                    (float) (this.plotTop + this.plotHeight - previousY),
                                    (float) (this.plotLeft + currentX), (float) (this.plotTop + this.plotHeight - currentY),
                                    this.paint);
                            if (dotted) {
                                this.paint.setPathEffect(null);
                                this.paint.setStyle(Paint.Style.FILL);
                            }
                            if (this.showCrosshairs) {
                                this.drawCrosshair(canvas, currentX, currentY);
                            }
                            if (AnalyseDataActivity.settings.isShowNotes() && chartIndex < 4) {
                                String counterType = records.get(index).getCounterType();
                                int separatorIndex = counterType.indexOf(MainActivity.SEPARATOR);
                                if (separatorIndex > -1) {
                                    counterType = counterType.substring(0, separatorIndex);
                                }
                                if (!counterType.replace(" ", "").isEmpty()) {
                                    this.drawDot(canvas, currentX, currentY, false, records.get(index).getFlag());
                                }
                            }
                            // A tariff change on the record after this one marks the previous
                            // point with a highlighted dot.
                            if (AnalyseDataActivity.settings.getChartType() == 3
                                    && records.get(index + 1).getEncodedValue().equals(MainActivity.tariffChangeMark)) {
                                this.drawDot(canvas, previousX, previousY, true, 0);
                            }
                            // The steps below run once, at index 0, which is the last record
                            // drawn.
                            if (records.size() > 1 && index == 0) {
                                if (AnalyseDataActivity.settings.getChartType() == 3
                                        && records.get(index).getEncodedValue().length() == 1) {
                                    // Type 3 marks the last point when its encoded value is a
                                    // single character.
                                    this.drawDot(canvas, currentX, currentY, true, 0);
                                }
                                if (AnalyseDataActivity.settings.getChartType() == 1 && chartIndex < 4) {
                                    if (valueRange != 0.0) {
                                        // markerRadius holds the y of the series average here;
                                        // type 1 draws it as a dashed line across the plot.
                                        markerRadius = (AnalyseDataActivity.settings.getSeriesAverage(chartIndex - 1)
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
                                // Trend line over the full time axis, clamped to the value range
                                // the same way as in drawSeries. A zero range skips it.
                                if (AnalyseDataActivity.settings.isRegressionShown() && valueRange != 0.0) {
                                    // Trend line, clipped to the plot area
                                    double[] trend = ChartUtils.linearRegression(records,
                                            AnalyseDataActivity.settings.getChartType(), chartIndex,
                                            startDate.getTime(), startOffset, baseValue, 1);
                                    double trendStart = trend[0];
                                    double trendSlope = trend[1];
                                    double lineStartX = this.plotLeft;
                                    double lineEndX = this.plotLeft + this.plotWidth;
                                    // The trend value after totalSpan minutes, at the plot's right
                                    // edge.
                                    double trendEnd = trendStart + trendSlope * totalSpan;
                                    double valueMax = valueMin + valueRange;
                                    double trendStartClipped;
                                    if (trendStart > valueMax) {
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
                                    this.paint.setStrokeWidth(this.axisLineWidth);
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
                                    this.setTypePaintColor(chartIndex, 1, false, false);
                                }
                                // With several counters and marker lines on, each counter's last
                                // point gets a drop line, unless it sits within 3 px of the right
                                // edge.
                                if (AnalyseDataActivity.counterCount > 1
                                        && AnalyseDataActivity.settings.showMarkerLines()) {
                                    this.paint.setStrokeWidth(this.strokeWidth);
                                    this.setTypePaintColor(chartIndex, 1, true, false);
                                    if (currentX < this.plotWidth - 3) {
                                        switch (AnalyseDataActivity.settings.getChartType()) {
                                            case 3:
                                                canvas.drawLine((float) (this.plotLeft + currentX),
                                                        (float) (this.plotTop + this.plotHeight - currentY),
                                                        (float) (this.plotLeft + currentX),
                                                        this.plotTop + this.plotHeight, this.paint);
                                                break;
                                            // Total types draw the line over the full plot height.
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
                                                // diagramType 2 also draws the full-height line;
                                                // otherwise it drops from the point to the bottom.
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
                                        // Group indices above 4 use the fourth slot, so the index
                                        // into maxValues stays between 0 and 3.
                                        if (chartIndex > 4) {
                                            counter = 4;
                                        } else {
                                            counter = chartIndex;
                                        }
                                        double[] referenceValues = AnalyseDataActivity.maxValues;
                                        counter--;
                                        if (value == referenceValues[counter]) {
                                            // A last value equal to the maximum also gets a
                                            // horizontal line back to the axis, unless it is near
                                            // the top or diagramType is 2.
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
                            // On the first record (recordOffset 0), the month span is recomputed
                            // for this counter so the column index below uses its own startMonth
                            // and startYear.
                            if (index == records.size() - 1) {
                                DataPoint lastRecord = records.get(records.size() - 1);
                                DataPoint firstRecord = records.get(0);
                                DiagramSettings settings = AnalyseDataActivity.settings;
                                int counter = chartIndex - 1;
                                this.computeMonthSpan(lastRecord, firstRecord, settings.getSeriesStartDate(counter),
                                        AnalyseDataActivity.settings.getSeriesEndDate(counter));
                            }
                            value = records.get(index).getConsumption24h();
                            double valueTwo = records.get(index).getValueTwo();
                            calendar.setTime(pointDate);
                            int year = calendar.get(Calendar.YEAR);
                            int column;
                            // Column index: years since startYear, or months since startMonth.
                            // Example: start November 2022 (10) and a record in February 2023 give
                            // 12 + (1 − 10) = 3.
                            if (this.yearColumns) {
                                column = year - this.startYear;
                            } else {
                                int monthOffset = calendar.get(Calendar.MONTH) - this.startMonth;
                                column = (year - this.startYear) * 12 + monthOffset;
                            }
                            double width = this.columnWidth;
                            double columnPosition = column + 0.5;
                            // A bar covers the middle 80% of its column. Example: width 100 and
                            // column 3 give centre 350 and a bar from 310 to 390.
                            double barLeft = width * columnPosition - 0.4 * width;
                            double barRight = width * columnPosition + 0.4 * width;
                            double columnCenter = columnPosition * width;
                            double halfBarWidth = 0.2 * width;
                            // Bars of several counters share one column; previousX and currentX hold the bar edges
                            int counterCount = AnalyseDataActivity.counterCount;
                            // One counter fills the whole bar. Two split it into halves of
                            // 0.4·width. Three use thirds of about 0.2667·width; previousX and
                            // currentX become the bar edges and markerX the marker centre.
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
                                    // With two counters, counter 1, or counter 2 when the third
                                    // slot has data, takes the left half; otherwise the right
                                    // half.
                                    if (chartIndex == 1 || chartIndex != 3 && chartIndex == 2
                                            && AnalyseDataActivity.settings.seriesHasData(2)) {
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
                            // A zero range is replaced by 1 to avoid dividing by zero.
                            if (valueRange != 0.0) {
                                range = valueRange;
                            } else {
                                range = 1.0;
                            }
                            double barTop;
                            if (valueTwo != 12345.09876) {
                                // When valueTwo lies below the value, the bar is solid up to
                                // valueTwo and hatched from there up to the value.
                                if (valueTwo < value) {
                                    currentY = this.plotHeight - (valueTwo - valueMin) / range
                                            * (this.plotHeight - this.baselineOffset) - this.baselineOffset;
                                    canvas.drawRect((float) (this.plotLeft + this.columnsOffset + previousX),
                                            (float) (this.plotTop + currentY),
                                            (float) (this.plotLeft + this.columnsOffset + currentX),
                                            (float) ((double) this.plotTop + this.plotHeight), this.paint);
                                    // Hatch the part of the bar above the second value
                                    this.paint.setShader(barHighlightShader);
                                    this.paint.setColorFilter(barHighlightFilter);
                                    // A value at valueMin lands on the strip top, and valueMin +
                                    // range at the plot top.
                                    barTop = this.plotHeight - (value - valueMin) / range
                                            * (this.plotHeight - this.baselineOffset) - this.baselineOffset;
                                    canvas.drawRect((float) (this.plotLeft + this.columnsOffset + previousX),
                                            (float) (this.plotTop + barTop),
                                            (float) (this.plotLeft + this.columnsOffset + currentX),
                                            (float) (this.plotTop + currentY), this.paint);
                                    // Shader and filter are cleared so the next fill is solid.
                                    this.paint.setShader(null);
                                    this.paint.setColorFilter(null);
                                } else {
                                    barTop = this.plotHeight - (value - valueMin) / range
                                            * (this.plotHeight - this.baselineOffset) - this.baselineOffset;
                                    currentY = this.plotHeight;
                                    canvas.drawRect((float) (this.plotLeft + this.columnsOffset + previousX),
                                            (float) (this.plotTop + barTop),
                                            (float) (this.plotLeft + this.columnsOffset + currentX),
                                            (float) (this.plotTop + currentY), this.paint);
                                }
                            } else {
                                barTop = this.plotHeight - (value - valueMin) / range
                                        * (this.plotHeight - this.baselineOffset) - this.baselineOffset;
                                currentY = this.plotHeight;
                                canvas.drawRect((float) (this.plotLeft + this.columnsOffset + previousX),
                                        (float) (this.plotTop + barTop),
                                        (float) (this.plotLeft + this.columnsOffset + currentX),
                                        (float) (this.plotTop + currentY), this.paint);
                            }
                            // The marker colour depends on the value share: at least 0.9, at least
                            // 0.7, or below.
                            int markerColor = records.get(index).getValue() >= 0.9
                                    ? ContextCompat.getColor(this.getContext(), 2131034219)
                                    : records.get(index).getValue() >= 0.7
                                            ? ContextCompat.getColor(this.getContext(), 2131034225)
                                            : ContextCompat.getColor(this.getContext(), 2131034221);
                            this.paint.setColor(markerColor);
                            // The marker centre sits 0.4 of the per-counter column width below the
                            // bar top.
                            canvas.drawCircle((float) (this.plotLeft + this.columnsOffset + markerX),
                                    (float) (this.plotTop + barTop
                                            + this.columnWidth / AnalyseDataActivity.counterCount * 0.4F),
                                    (float) markerRadius, this.paint);
                            int rows;
                            if (this.compactLabels) {
                                rows = 2;
                            } else {
                                rows = AnalyseDataActivity.valueDecimalPlaces;
                            }
                            this.paint.setTextAlign(Paint.Align.LEFT);
                            this.paint.setTextSize(this.smallTextSize);
                            String valueStr = ChartUtils.formatWithPrecision(
                                    ChartUtils.roundNegligibleToZero(records.get(index).getConsumption24h()), rows);
                            this.paint.getTextBounds(valueStr, 0, valueStr.length(), this.textBounds);
                            LocalDateTime localDateTime = LocalDateTime.parse(records.get(index).getDateTime(),
                                    ChartUtils.dbDateTimeFormatter);
                            // Value and year (and the month name for month columns) are joined
                            // only to measure the combined label length.
                            String dateText = valueStr + ChartUtils.longToString(localDateTime.getYear());
                            if (this.monthColumns) {
                                dateText = dateText + " "
                                        + ChartUtils.getCategoryTitle(this.getContext(), localDateTime.getMonthValue() - 1);
                            }
                            this.paint.getTextBounds(dateText, 0, dateText.length(), boxBounds);
                            // Labels are drawn only when the text height, plus 20%, fits across
                            // one counter's bar width.
                            if (this.textBounds.height() * 1.2F < this.columnWidth / AnalyseDataActivity.counterCount) {
                                // Labels rotated by -90 degrees along the bar
                                canvas.save();
                                canvas.rotate(-90.0F);
                                // In the −90° frame, −markerRadius is the screen y where the label
                                // ends when placed inside the bar under the marker.
                                markerRadius = -boxBounds.width() - this.plotTop - barTop
                                        - this.columnWidth / AnalyseDataActivity.counterCount * 0.4F - markerRadius
                                        - this.textBounds.height();
                                // If that end stays above the strip, the label is drawn inside the
                                // bar in the lightened colour; otherwise it goes just above the
                                // bar top in the normal colour.
                                if (-markerRadius < this.plotHeight + this.plotTop - this.baselineOffset) {
                                    this.setTypePaintColor(chartIndex, 1, false, true);
                                    this.paint.setTypeface(Typeface.DEFAULT_BOLD);
                                    String boldText = ChartUtils.formatWithPrecision(
                                            ChartUtils.roundNegligibleToZero(records.get(index).getConsumption24h()), rows);
                                    this.paint.getTextBounds(boldText, 0, boldText.length(), this.textBounds);
                                    canvas.drawText(boldText,
                                            (float) (markerRadius + boxBounds.width() + this.textBounds.height() * 0.5F
                                                    - this.textBounds.width()),
                                            (float) (this.textBounds.height() * 0.5F + this.plotLeft + this.columnsOffset
                                                    + markerX - 1.0),
                                            this.paint);
                                    this.paint.setTypeface(Typeface.DEFAULT);
                                    canvas.drawText((this.monthColumns
                                            ? ChartUtils.getCategoryTitle(this.getContext(),
                                                    localDateTime.getMonthValue() - 1) + " "
                                            : ChartUtils.emptyString()) + ChartUtils.longToString(localDateTime.getYear()),
                                            (float) (markerRadius - this.textBounds.height() * 0.5F),
                                            (float) (this.textBounds.height() * 0.5F + this.plotLeft + this.columnsOffset
                                                    + markerX - 1.0),
                                            this.paint);
                                } else {
                                    markerRadius = -this.plotTop - barTop + this.textBounds.height();
                                    this.setTypePaintColor(chartIndex, 1, false, false);
                                    this.paint.setTypeface(Typeface.DEFAULT_BOLD);
                                    String boldText = ChartUtils.formatWithPrecision(
                                            ChartUtils.roundNegligibleToZero(records.get(index).getConsumption24h()), rows);
                                    this.paint.getTextBounds(boldText, 0, boldText.length(), this.textBounds);
                                    canvas.drawText(boldText, (float) (markerRadius - this.textBounds.height() * 0.5F),
                                            (float) (this.textBounds.height() * 0.5F + this.plotLeft + this.columnsOffset
                                                    + markerX - 1.0),
                                            this.paint);
                                    this.paint.setTypeface(Typeface.DEFAULT);
                                    canvas.drawText((this.monthColumns
                                            ? ChartUtils.getCategoryTitle(this.getContext(),
                                                    localDateTime.getMonthValue() - 1) + " "
                                            : ChartUtils.emptyString()) + ChartUtils.longToString(localDateTime.getYear()),
                                            (float) (this.textBounds.width() + markerRadius
                                                    + this.textBounds.height() * 0.5F),
                                            (float) (this.textBounds.height() * 0.5F + this.plotLeft + this.columnsOffset
                                                    + markerX - 1.0),
                                            this.paint);
                                }
                                canvas.restore();
                            }
                            // The normal series colour is restored after the label colours.
                            this.setTypePaintColor(chartIndex, 1, false, false);
                            // The touch and area searches measure distance to the column centre.
                            currentX = columnCenter;
                        }
                    } else {
                        // Mode 2 only places x for the nearest-point search.
                        double relative = (pointDate.getTime() - startDate.getTime()) / 60000.0 / totalSpan;
                        currentX = relative * this.plotWidth + this.plotWidth * startFraction;
                    }

                    // Track the point nearest to the touch position
                    if (AnalyseDataActivity.zoomPending && chartIndex < 4 && AnalyseDataActivity.selectedPosition == -1
                            && AnalyseDataActivity.dragDirection == 0 && touchX != -1.0F) {
                        // Unpriced records count as candidates only in mode 1.
                        if (records.get(index).getUnitPrice() != 12345.09876 | displayMode == 1) {
                            double distance = Math.abs(touchX - (this.plotLeft + this.columnsOffset) - currentX);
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
                            if (border >= 0.0F) {
                                // Each set border tracks its nearest record. Negative border flags
                                // take no part.
                                double distance = Math.abs(border - (this.plotLeft + this.columnsOffset) - currentX);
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
            // Cleared here and set again only if a tooltip gets drawn.
            AnalyseDataActivity.canZoom = false;
            // The selection tooltip is drawn for counter curves when a tap or a drag step is
            // pending.
            if (AnalyseDataActivity.zoomPending && chartIndex < 4 && touchX != -1.0F) {
                int selected;
                // A non-zero dragDirection moves the last selection one step instead of using the
                // touch: 1 toward index 0, -1 toward the newest record, skipping unpriced records
                // outside mode 1.
                if (AnalyseDataActivity.dragDirection != 0) {
                    selected = AnalyseDataActivity.cursorPosition;
                    if (selected != -1) {
                        int step = AnalyseDataActivity.dragDirection;
                        if (step != -1) {
                            if (step == 1) {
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
                            // Stepping toward the newest record in mode 2 stops at lastPriced and
                            // skips unpriced records.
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
                    // The selected point is re-placed with the same mapping used for drawing, so
                    // the marker lands on the curve.
                    switch (AnalyseDataActivity.settings.getChartType()) {
                        case 0:
                        case 4:
                        case 6:
                        case 9: {
                            double selectedValue = displayMode == 1 ? records.get(selected).getValueTwo()
                                    : records.get(selected).getUnitPrice();
                            // startOffset minutes are added before scaling, which gives the same
                            // shift as startFraction in the drawing loop.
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
                            double barValue = records.get(selected).getConsumption24h();
                            calendar.setTime(selectedDate);
                            int pointYear = calendar.get(Calendar.YEAR);
                            int column;
                            if (this.yearColumns) {
                                column = pointYear - this.startYear;
                            } else {
                                int monthOffset = calendar.get(Calendar.MONTH) - this.startMonth;
                                column = (pointYear - this.startYear) * 12 + monthOffset;
                            }
                            double width = this.columnWidth;
                            currentX = width * (column + 0.5);
                            // Columns use a strip of 0.8 × columnWidth and cap the height at the
                            // plot.
                            double relativeValue = (barValue - valueMin) / (valueRange != 0.0 ? valueRange : fallbackRange);
                            int height = this.plotHeight;
                            selectedY = relativeValue * ((float) height - (float) (width * 0.8F))
                                    + (float) (width * 0.8F);
                            if (selectedY > height) {
                                selectedY = height;
                            }
                            break;
                        }
                        case 3: {
                            double valueAboveBase = records.get(selected).getValueTwo() - baseValue;
                            currentX = ((selectedDate.getTime() - startDate.getTime()) / 60000.0 + startOffset)
                                    / totalSpan * this.plotWidth;
                            if (valueRange != 0.0) {
                                selectedY = (valueAboveBase - valueMin) / valueRange * this.plotHeight;
                            }
                            break;
                        }
                        default:
                            selectedY = currentY;
                            break;
                    }
                    // The touch point is moved onto the selected point.
                    touchX = (float) (currentX + this.plotLeft + this.columnsOffset);
                    touchY = (float) (this.plotTop + this.plotHeight - selectedY);
                }
                // The tooltip is only drawn when the selected point lies inside the plot area
                if (touchX >= this.plotLeft && touchX <= this.plotLeft + this.plotWidth + 0.001F) {
                    if (touchY >= this.plotTop && touchY <= this.plotTop + this.plotHeight) {
                        this.drawSelectionMarker(canvas, touchX, touchY);
                        this.paint.setTextSize(this.smallTextSize);
                        this.paint.getTextBounds("Ag", 0, 2, this.textBounds);
                        float textHeight = this.textBounds.height();
                        // Six text heights hold three lines; a fourth rate line adds 1.5.
                        float boxHeight = 6.0F * textHeight;
                        if (AnalyseDataActivity.settings.isMainCurveVisible() && AnalyseDataActivity.settings.isTrendEnabled()
                                && this.showRateScale
                                && AnalyseDataActivity.settings.seriesHasTrend(chartIndex - 1)) {
                            boxHeight += 1.5F * textHeight;
                        }
                        String valueText = ChartUtils.getSelectedCounterName(AnalyseDataActivity.settings);
                        if (!valueText.isEmpty()) {
                            valueText = " " + valueText;
                        }
                        // The first value line is measured per chart type. Rate mode in types 0,
                        // 4, 6 and 9 measures an empty string.
                        switch (AnalyseDataActivity.settings.getChartType()) {
                            case 0:
                            case 4:
                            case 6:
                            case 9:
                                if (AnalyseDataActivity.settings.isMainCurveVisible()) {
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
                                        + ChartUtils.formatWithPrecision(records.get(selected).getConsumption24h(), decimals)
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
                        // A priced record with a trend adds a rate line, which may be the widest.
                        if (AnalyseDataActivity.settings.isTrendEnabled()
                                && AnalyseDataActivity.settings.seriesHasTrend(chartIndex - 1)
                                && records.get(selected).getUnitPrice() != 12345.09876) {
                            String secondaryUnit = AnalyseDataActivity.currentReading;
                            String unitText = !secondaryUnit.isEmpty() ? " " + secondaryUnit : secondaryUnit;
                            String secondaryText = AnalyseDataActivity.previousReading + ": "
                                    + ChartUtils.formatWithPrecision(
                                            ChartUtils.roundNegligibleToZero(records.get(selected).getUnitPrice()),
                                            AnalyseDataActivity.rateDecimalPlaces)
                                    + unitText;
                            this.paint.getTextBounds(secondaryText, 0, secondaryText.length(), this.textBounds);
                            if (this.textBounds.width() > maxWidth) {
                                maxWidth = this.textBounds.width();
                            }
                        }
                        String titleText;
                        // Time charts title the box with date, short date and a fixed word, with
                        // the weekday below. Column charts use the year or month and year, with
                        // the value share below.
                        if (!this.isLineChart) {
                            titleText = records.get(selected).formatDate() + "  "
                                    + records.get(selected).formatDateShort() + " "
                                    + this.getResources().getString(2131690579);
                        } else {
                            String shareText = this.getResources().getString(2131690739) + ": "
                                    + ChartUtils.formatOneDecimal(records.get(selected).getValue() * 100.0) + " %";
                            this.paint.getTextBounds(shareText, 0, shareText.length(), this.textBounds);
                            if (this.textBounds.width() > maxWidth) {
                                maxWidth = this.textBounds.width();
                            }
                            if (this.yearColumns) {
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
                        // The box goes above the point when there is room under plotTop, otherwise
                        // below.
                        if (touchY > this.plotTop + boxHeight + padding) {
                            boxCenterY = touchY - boxHeight / 2.0F - textHeight;
                        } else {
                            boxCenterY = touchY + boxHeight / 2.0F + textHeight;
                        }
                        float boxCenterX;
                        // The box goes right of the point unless it would pass the plot's right
                        // edge while the left side still fits.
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
                                // DAY_OF_WEEK runs from 1 (Sunday) to 7, so minus 1 gives an index
                                // from 0 to 6 into the day labels.
                                weekdayName = ChartUtils.settings.getDayLabel(calendar.get(Calendar.DAY_OF_WEEK) - 1);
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
                        // Value lines go 3 heights down. Column types use 1.5 heights because
                        // their share line sits at 3.
                        switch (AnalyseDataActivity.settings.getChartType()) {
                            case 0:
                            case 4:
                            case 6:
                            case 9: {
                                // The rate line at 4.5 heights appears only with the main curve
                                // visible and a trend for this counter.
                                boolean secondary = AnalyseDataActivity.settings.isTrendEnabled();
                                boolean showSecondary = secondary
                                        ? AnalyseDataActivity.settings.seriesHasTrend(chartIndex - 1) : secondary;
                                if (AnalyseDataActivity.settings.isMainCurveVisible() && showSecondary) {
                                    canvas.drawText(this.labels[3] + ": " + ChartUtils.formatWithPrecision(
                                            ChartUtils.roundNegligibleToZero(records.get(selected).getValueTwo()),
                                            decimals) + counterUnitSuffix, textX, textHeight * 3.0F + textY, this.paint);
                                    String secondaryValueText;
                                    if (records.get(selected).getUnitPrice() != 12345.09876) {
                                        String secondaryUnit = AnalyseDataActivity.currentReading;
                                        String unitText = !secondaryUnit.isEmpty() ? " " + secondaryUnit : secondaryUnit;
                                        secondaryValueText = ChartUtils.formatWithPrecision(
                                                ChartUtils.roundNegligibleToZero(records.get(selected).getUnitPrice()),
                                                AnalyseDataActivity.rateDecimalPlaces) + unitText;
                                    } else {
                                        secondaryValueText = ChartUtils.emptyString();
                                    }
                                    canvas.drawText(AnalyseDataActivity.previousReading + ": " + secondaryValueText,
                                            textX, textY + textHeight * 9.0F / 2.0F, this.paint);
                                    break;
                                }
                                if (AnalyseDataActivity.settings.isMainCurveVisible()) {
                                    canvas.drawText(this.labels[3] + ": " + ChartUtils.formatWithPrecision(
                                            ChartUtils.roundNegligibleToZero(records.get(selected).getValueTwo()),
                                            decimals) + counterUnitSuffix, textX, textY + textHeight * 3.0F, this.paint);
                                    break;
                                }
                                // In rate mode the rate value takes the value line's place.
                                String secondaryValueText;
                                if (records.get(selected).getUnitPrice() != 12345.09876) {
                                    String secondaryUnit = AnalyseDataActivity.currentReading;
                                    String unitText = !secondaryUnit.isEmpty() ? " " + secondaryUnit : secondaryUnit;
                                    secondaryValueText = ChartUtils.formatWithPrecision(
                                            ChartUtils.roundNegligibleToZero(records.get(selected).getUnitPrice()),
                                            AnalyseDataActivity.rateDecimalPlaces) + unitText;
                                } else {
                                    secondaryValueText = ChartUtils.emptyString();
                                }
                                canvas.drawText(AnalyseDataActivity.previousReading + ": " + secondaryValueText, textX,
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
                                        + ChartUtils.formatWithPrecision(records.get(selected).getConsumption24h(), decimals)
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
                                        + ChartUtils.formatTwoDecimals(records.get(selected).getConsumption24h())
                                        + counterUnitSuffix, textX, textY + textHeight * 3.0F / 2.0F, this.paint);
                                break;
                            default:
                                break;
                        }
                        boolean showNotes = AnalyseDataActivity.settings.isShowNotes();
                        // Column charts show the record's note; other charts show the text before
                        // the SEPARATOR, and only when notes are on.
                        if (showNotes | this.isLineChart) {
                            String remarkStr;
                            if (this.isLineChart) {
                                remarkStr = records.get(selected).getNote();
                            } else {
                                remarkStr = records.get(selected).getCounterType();
                                int separatorIndex = remarkStr.indexOf(MainActivity.SEPARATOR);
                                if (separatorIndex > -1) {
                                    remarkStr = remarkStr.substring(0, separatorIndex);
                                }
                            }
                            if (!remarkStr.replace(" ", "").isEmpty()) {
                                String measuredRemark;
                                if (remarkStr.indexOf(" ") == 0) {
                                    measuredRemark = "." + remarkStr;
                                } else {
                                    measuredRemark = remarkStr;
                                }
                                this.paint.getTextBounds(measuredRemark, 0, measuredRemark.length(), this.textBounds);
                                float remarkWidth = this.textBounds.width() + padding;
                                float remarkHeight = textHeight * 3.0F;
                                // Too wide a note is replaced by the overflow text, which the box
                                // is then measured for.
                                if (remarkWidth + padding > this.plotWidth) {
                                    String notesOverflow = this.getResources().getString(2131689863);
                                    remarkStr = notesOverflow;
                                    this.paint.getTextBounds(notesOverflow, 0, notesOverflow.length(), this.textBounds);
                                    remarkWidth = this.textBounds.width() + padding;
                                }
                                // The remark box goes to the top unless the point or the tooltip is there
                                float remarkCenterY;
                                // The note box goes to the top unless the point or the tooltip
                                // reaches into that area.
                                if (touchY > this.plotTop + remarkHeight + padding
                                        && boxTop > this.plotTop + remarkHeight + padding) {
                                    remarkCenterY = this.plotTop + remarkHeight / 2.0F + textHeight;
                                } else {
                                    remarkCenterY = this.plotTop + this.plotHeight - remarkHeight / 2.0F - textHeight;
                                }
                                // Column charts and diagramType 4 use the tooltip colour;
                                // otherwise the colour follows the record's marker flag.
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
                        // Both the cursor and the selection move to the drawn point, so a later
                        // drag steps from here.
                        AnalyseDataActivity.cursorPosition = selected;
                        AnalyseDataActivity.selectedPosition = selected;
                        AnalyseDataActivity.dragDirection = 0;
                        AnalyseDataActivity.canZoom = true;
                    }
                }
            }
            // Area selection shows a title box centred at the plot top. Its rectangle and text
            // height are stored in areaBounds[0..4] for hit testing by the activity.
            if (AnalyseDataActivity.areaSelectionActive) {
                String areaTitle = this.getResources().getString(2131689729);
                this.paint.setTextSize(this.labelTextSize);
                this.paint.getTextBounds(areaTitle, 0, areaTitle.length(), this.textBounds);
                float titleWidth = this.textBounds.width() + this.textBounds.height();
                AnalyseDataActivity.areaBounds[0] = this.plotLeft + this.plotWidth * 0.5F - titleWidth / 2.0F
                        - this.textBounds.height() * 0.5F + 2.0F;
                AnalyseDataActivity.areaBounds[1] = this.plotTop + this.textBounds.height() * 2;
                AnalyseDataActivity.areaBounds[2] = this.plotLeft + this.plotWidth * 0.5F + titleWidth / 2.0F
                        + this.textBounds.height() * 0.5F + 2.0F;
                AnalyseDataActivity.areaBounds[3] = this.plotTop + this.textBounds.height() * 5;
                AnalyseDataActivity.areaBounds[4] = this.textBounds.height();
                // The area is drawn when neither border is −1. A right border of −2 stretches to
                // the plot's right edge.
                if (borderX[0] != -1.0F && borderX[1] != -1.0F) {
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
                this.paint.setTextSize(this.smallTextSize);
                // A sample date sizes the round-ended fields left and right of the title box.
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
                    String label = records.get(borderIndex[0]).formatDate();
                    AnalyseDataActivity.settings.setSeriesStartDate(3, label);
                    if (this.yearColumns) {
                        label = this.formatYear(records.get(borderIndex[0]));
                    } else if (this.monthColumns) {
                        label = this.formatMonthYear(records.get(borderIndex[0]), true);
                    }
                    this.paint.setTextSize(this.smallTextSize);
                    this.paint.getTextBounds(label, 0, label.length(), this.textBounds);
                    this.paint.setColor(-1);
                    canvas.drawText(label,
                            AnalyseDataActivity.areaBounds[0] - this.textBounds.width() - this.textBounds.height() - gap,
                            AnalyseDataActivity.areaBounds[3] - halfBoundsHeight + this.textBounds.height() / 2.0F,
                            this.paint);
                }
                // Right border of the area
                if (AnalyseDataActivity.areaRightBorder > 0.0F) {
                    // The right date goes into slot 3 as the end date, formatted the same way.
                    String label = records.get(borderIndex[1]).formatDate();
                    AnalyseDataActivity.settings.setSeriesEndDate(3, label);
                    if (this.yearColumns) {
                        label = this.formatYear(records.get(borderIndex[1]));
                    } else if (this.monthColumns) {
                        label = this.formatMonthYear(records.get(borderIndex[1]), true);
                    }
                    this.paint.setTextSize(this.smallTextSize);
                    this.paint.getTextBounds(label, 0, label.length(), this.textBounds);
                    this.paint.setColor(-1);
                    canvas.drawText(label, AnalyseDataActivity.areaBounds[2] + this.textBounds.height() + gap - 3.0F,
                            AnalyseDataActivity.areaBounds[3] - halfBoundsHeight + this.textBounds.height() / 2.0F,
                            this.paint);
                }
                // The clip frame is reset to the current plot, so the next frame maps the borders
                // from this one.
                AnalyseDataActivity.clipX1 = this.plotLeft;
                AnalyseDataActivity.clipWidth = this.plotWidth;
            }
        }
    }

    /**
     * Selected-style dots are smaller (0.8 × axisLineWidth) in the crosshair colour, and note dots
     * use the marker colour. x and y are plot coordinates with y measured up, and the caller's
     * colour is restored.
     */
    public void drawDot(Canvas canvas, double x, double y, boolean isSelected, int valueSign)
    {
        savedColor = paint.getColor();

        if(isSelected)
        {
            paint.setColor(ContextCompat.getColor(getContext(), R.color.crosshairColor));
            canvas.drawCircle((float)(plotLeft + x), (float)(plotTop + plotHeight - y), axisLineWidth * 0.8f, paint);
        }
        else
        {
            setRemarkPaintColor(valueSign);
            canvas.drawCircle((float)(plotLeft + x), (float)(plotTop + plotHeight - y), axisLineWidth, paint);
        }

        paint.setColor(savedColor);
    }

    /**
     * Draws crossing lines through (x, y) across the whole plot and a ring at the point. A wide
     * pale pass goes under a narrower pass in the indicator colour. Unlike drawDot, x and y here
     * are canvas coordinates. Style and colour are restored to fill and the caller's colour.
     */
    public void drawSelectionMarker(Canvas canvas, double x, double y)
    {
        savedColor = paint.getColor();

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(ChartUtils.lightenColor(ContextCompat.getColor(getContext(), R.color.indicatorColor)));
        paint.setStrokeWidth(lineWidth * 2.5f);

        canvas.drawLine(plotLeft, (float)y, plotLeft + plotWidth, (float)y, paint);
        canvas.drawLine((float)x, plotTop, (float)x, plotTop + plotHeight, paint);
        canvas.drawCircle((float)x, (float)y, axisLineWidth * 1.5f, paint);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.indicatorColor));
        paint.setStrokeWidth(lineWidth * 1.25f);

        canvas.drawLine(plotLeft, (float)y, plotLeft + plotWidth, (float)y, paint);
        canvas.drawLine((float)x, plotTop, (float)x, plotTop + plotHeight, paint);
        canvas.drawCircle((float)x, (float)y, axisLineWidth * 1.5f, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(savedColor);
    }

    /**
     * Month names come from ChartUtils, full or short, followed by the year. A null entry or
     * unparsable date gives "---".
     */
    public String formatMonthYear(DataPoint dataPoint, boolean showFullCategoryName)
    {
        if(dataPoint == null)
            return "---";

        Date entryDate = null;
        try
        {
            entryDate = ChartUtils.dbDateTimeParser.parse(dataPoint.getDateTime());
        }
        catch (ParseException ignored) {}

        if (entryDate != null)
        {
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(entryDate);

            int category = dateCalendar.get(Calendar.MONTH);
            int year = dateCalendar.get(Calendar.YEAR);

            return showFullCategoryName ?
                    ChartUtils.getCategoryTitle(getContext(), category) + " " + ChartUtils.longToString(year) :
                    ChartUtils.getShortCategoryName(getContext(), category) + " " + ChartUtils.longToString(year);
        }

        return "---";
    }

    /**
     * Writes the table's month names under the columns and the years left of the rows. It also
     * draws a legend bar between the min value on the left and min plus range on the right.
     * hasFirstValue and hasLastValue above 0 add a badge beside the min or max text. totalValue is
     * the min and addendValue the range.
     */
    public void drawSummaryBar(Canvas canvas, int seriesNumber, float dp, int spanMonths, double totalValue, double addendValue, int decimals, int hasFirstValue, int hasLastValue)
    {
        float strokeLineWidth = dp * 1.5f;

        // Month names sit 1.5 units below the plot, inside the three text heights kept free in
        // table mode.
        float yearPosY = (float)plotTop + plotHeight + strokeLineWidth;

        paint.setTextSize(smallTextSize);
        paint.setTextAlign(Paint.Align.CENTER);
        setTypePaintColor(seriesNumber, 1, false, false);

        // Draw the month names into the padding below the plot
        for (int i = 0; i < 12; i++)
        {
            String categoryStr = ChartUtils.getCategoryTitle(getContext(), i);

            // noinspection SuspiciousNameCombination

            canvas.drawText(categoryStr,
                    (float) (plotLeft + columnWidth * (i + 0.5f)),
                    yearPosY,
                    paint);
        }

        // Draw year strings into the padding left of the plot
        int numberOfYears = (spanMonths / 12);
        if(numberOfYears == 0)
            numberOfYears++;

        // Years are right-aligned left of the plot at each row's centre, counting up from the
        // bottom.
        float posY = (float)plotTop + plotHeight + dp * 0.5f;

        paint.setTextAlign(Paint.Align.RIGHT);

        for (int i = 0; i < numberOfYears; i++)
        {
            double yearHeight = rowHeight;

            String text = ChartUtils.longToString(startYear + i);

            // noinspection SuspiciousNameCombination
            canvas.drawText(text, plotLeft - 8, (float)(posY - (yearHeight * (i + 0.5f))), paint);
        }

        // Draw the diagram numbers and markers

        boolean drawFirstLast = (hasFirstValue > 0) || (hasLastValue > 0);

        float badgeSpaceW = 0.0f;

        if(drawFirstLast)
        {
            String circleLabel = getResources().getString(R.string.text_first_last);

            paint.setTextSize(labelTextSize);
            paint.getTextBounds(circleLabel, 0, circleLabel.length(), textBounds);

            badgeSpaceW = textBounds.width();
        }

        float summaryPosY = (float)plotTop + plotHeight + 4 * dp;

        paint.setTextSize(smallTextSize);
        paint.setTextAlign(Paint.Align.LEFT);
        String totalValueStr = ChartUtils.formatWithPrecision(totalValue, decimals);
        paint.getTextBounds(totalValueStr, 0, totalValueStr.length(), textBounds);
        float totalValueWidth = textBounds.width();

        canvas.drawText(totalValueStr, plotLeft + 8, summaryPosY, paint);

        if(hasFirstValue > 0)
        {
            // The min badge follows the min text, 1.5 badge widths to the right.
            float circleX = plotLeft + 8 + totalValueWidth + 1.5f * badgeSpaceW;
            float circleY = summaryPosY - 0.45f * badgeSpaceW;

            drawBadge(canvas, circleX, circleY);
        }

        paint.setTextSize(smallTextSize);
        paint.setTextAlign(Paint.Align.RIGHT);
        String totalPlusAddendStr = ChartUtils.formatWithPrecision(totalValue + addendValue, decimals);
        paint.getTextBounds(totalPlusAddendStr, 0, totalPlusAddendStr.length(), textBounds);
        float totalPlusAddendWidth = textBounds.width();

        canvas.drawText(totalPlusAddendStr, plotLeft + plotWidth - 8, summaryPosY, paint);

        if(hasLastValue > 0)
        {
            float circleX = plotLeft + plotWidth - 8 - totalPlusAddendWidth - 1.5f * badgeSpaceW;
            float circleY = summaryPosY - 0.45f * badgeSpaceW;

            drawBadge(canvas, circleX, circleY);
        }

        // Draw heatmap between the two values

        float heatMapWidth = plotWidth - totalValueWidth - totalPlusAddendWidth - 3 * dp;

        ColorMatrixColorFilter cellFilter;

        float heatMapX;

        if(hasFirstValue > 0 && hasLastValue > 0)
        {
            heatMapWidth = heatMapWidth - 2 * badgeSpaceW - 2 * badgeSpaceW;
        }
        else
        {
            heatMapWidth = heatMapWidth - 2 * badgeSpaceW;
        }

        if(hasFirstValue > 0)
        {
            heatMapX = plotLeft + totalValueWidth + strokeLineWidth + 2 * badgeSpaceW;
        }
        else
        {
            heatMapX = plotLeft + totalValueWidth + strokeLineWidth;
        }

        float[] matrix = new float[]{
                1, 0, 0, 0, +0,
                0, 1, 0, 0, +0,
                0, 0, 1, 0, +0,
                0, 0, 0, 1, 0};

        for (int i = 0; i < 10; i++)
        {
            // Each of the 10 cells adds 200 × (1 − i/9) to every channel of the series colour:
            // cell 0 is the lightest, cell 9 unchanged. Example: i = 3 adds about 133.
            float value = 200 * (1.0f - i / 9.0f);

            matrix[4] = value;
            matrix[9] = value;
            matrix[14] = value;

            cellFilter = new ColorMatrixColorFilter(matrix);

            paint.setColorFilter(cellFilter);

            // Reversed mode mirrors the order, so the scale matches the cell shading rule in
            // drawMonthlyHeatmap.
            if(AnalyseDataActivity.reverseHeatMap)
            {
                canvas.drawRect(heatMapX + ((heatMapWidth / 10) * (9 - i)),
                        (float)plotTop + plotHeight + dp * 3,
                        heatMapX + ((heatMapWidth / 10) * (10 - i)),
                        (float)plotTop + plotHeight + dp * 4.2f,
                        paint);
            }
            else
            {
                canvas.drawRect(heatMapX + ((heatMapWidth / 10) * i),
                        (float) plotTop + plotHeight + dp * 3,
                        heatMapX + ((heatMapWidth / 10) * (i + 1)),
                        (float)plotTop + plotHeight + dp * 4.2f,
                        paint);
            }
        }

        // The filter is removed before the border, which is drawn as a stroke.
        paint.setColorFilter(null);
        paint.setColor(ContextCompat.getColor(getContext(), R.color.panelBorderColor));

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        canvas.drawRect(heatMapX,
                (float)plotTop + plotHeight + dp * 3,
                heatMapX + heatMapWidth,
                (float)plotTop + plotHeight + dp * 4.2f,
                paint);

        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * A filled circle of one text-height radius with the first-last text centred in it. topY is
     * the circle's centre less a small offset, and the caller's colour is restored.
     */
    public void drawBadge(Canvas canvas, float centerX, float topY)
    {
        savedColor = paint.getColor();

        String circleLabel = getResources().getString(R.string.text_first_last);

        paint.setTextSize(labelTextSize);
        paint.getTextBounds(circleLabel, 0, circleLabel.length(), textBounds);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.panelBorderColor));
        canvas.drawCircle(centerX, topY + textBounds.height() * 0.05f, textBounds.height(), paint);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.panelColor));
        paint.setTextAlign(Paint.Align.CENTER);
        canvas.drawText(circleLabel, centerX, topY + textBounds.height() * 0.5f, paint);

        paint.setColor(savedColor);
    }

    /**
     * Tells whether a band label fits, and draws it only when draw is true, so one method both
     * tests and paints. The label fits when the year text, with 20% spare, is no wider than the
     * band.
     */
    public boolean drawPeriodLabel(Canvas canvas, double currentColumnLeft, double currentColumnRight, Calendar dateCalendar, float dp, boolean draw)
    {
        // draw first line, second line

        String line1 = ChartUtils.emptyString();
        String line2;

        double currentColumnWidth = currentColumnRight - currentColumnLeft;
        double currentColumnCenter = currentColumnLeft + currentColumnWidth / 2;

        double yearPos = 0.25;

        // With tracking on and no base value, the year line moves up to 2.5 units; otherwise it
        // sits at 2.75.
        if(AnalyseDataActivity.settings.isTrackingEnabled() && !ChartUtils.settings.hasBaseValue())
            yearPos = 0.0;

        // 1 = month, 2 = quarter, 3 = year
        switch (AnalyseDataActivity.settings.getDiagramVariant())
        {
            case 1:
                line1 = ChartUtils.getCategoryTitle(getContext(), dateCalendar.get(Calendar.MONTH));
                line2 = ChartUtils.longToString(dateCalendar.get(Calendar.YEAR));

                paint.getTextBounds(line2, 0, line2.length(), textBounds);
                if(textBounds.width() * 1.2f > currentColumnWidth)
                {
                        line2 = ChartUtils.emptyString();
                }

                if (!line2.isEmpty() && !line1.isEmpty())
                {
                    if(draw)
                    {
                        canvas.drawText(line1, (float) currentColumnCenter, plotTop + 1.25f * dp, paint);
                        canvas.drawText(line2, (float) currentColumnCenter, (float) yearPos * dp + plotTop + 2.5f * dp, paint);
                    }

                    return true;
                }
                else
                {
                    return false;
                }

            case 2:
                // Only quarter-start months get a Q label. Any other month leaves line1 empty, and
                // the label does not fit.
                switch (dateCalendar.get(Calendar.MONTH))
                {
                    case Calendar.JANUARY:
                        line1 = "Q1";
                        break;
                    case Calendar.APRIL:
                        line1 = "Q2";
                        break;
                    case Calendar.JULY:
                        line1 = "Q3";
                        break;
                    case Calendar.OCTOBER:
                        line1 = "Q4";
                        break;
                }


                line2 = ChartUtils.longToString(dateCalendar.get(Calendar.YEAR));

                paint.getTextBounds(line2, 0, line2.length(), textBounds);
                if(textBounds.width() * 1.2f > currentColumnWidth)
                {
                    line2 = ChartUtils.emptyString();
                }

                if (!line2.isEmpty() && !line1.isEmpty())
                {
                    if(draw)
                    {
                        canvas.drawText(line1, (float) currentColumnCenter, plotTop + 1.25f * dp, paint);
                        canvas.drawText(line2, (float) currentColumnCenter, (float) yearPos * dp + plotTop + 2.5f * dp, paint);
                    }

                    return true;
                }
                else
                {
                    return false;
                }
            case 3:
                // Yearly bands show only the year, on the first line.
                line2 = ChartUtils.longToString(dateCalendar.get(Calendar.YEAR));

                paint.getTextBounds(line2, 0, line2.length(), textBounds);
                if(textBounds.width() * 1.2f > currentColumnWidth)
                {
                        line2 = ChartUtils.emptyString();
                }

                if (!line2.isEmpty())
                {
                    if(draw)
                        canvas.drawText(line2, (float)currentColumnCenter, plotTop + 1.25f * dp, paint);

                    return true;
                }
                else
                {
                    return false;
                }
        }

        // Diagram variants other than 1 to 3 have no label.
        return false;
    }


    /**
     * Draws a cross of crossSize each way at plot coordinates (x, y), with y measured up. The
     * caller's colour is restored, but the stroke width stays at strokeWidth.
     */
    public void drawCrosshair(Canvas canvas, double x, double y)
    {
        savedColor = paint.getColor();

        paint.setColor(ContextCompat.getColor(getContext(), R.color.crosshairColor));
        paint.setStrokeWidth(strokeWidth);

        canvas.drawLine((float)(plotLeft + x), (float)(plotTop + plotHeight - y - crossSize), (float)(plotLeft + x), (float)(plotTop + plotHeight - y + crossSize), paint);
        canvas.drawLine((float)(plotLeft + x - crossSize), (float)(plotTop + plotHeight - y), (float)(plotLeft + x + crossSize), (float)(plotTop + plotHeight - y), paint);

        paint.setColor(savedColor);
    }

    /**
     * Column charts show the counter's total from valueStats. Other charts show a rate per time
     * between the list's last and first entries, except for diagramType 3 or 1 outside chart type
     * 4, and for types 0 and 9 with diagramType 2, which get an empty string. Type 1 adds the
     * series average in brackets.
     */
    public String buildSummaryText(List<DataPoint> bigDataPointList, int j)
    {
        String summaryString = ChartUtils.emptyString();

        if(!bigDataPointList.isEmpty())
        {
            if(isLineChart)
            {
                summaryString = getResources().getString(R.string.text_statistics_total) + ": ";
                summaryString += ChartUtils.formatOneDecimal(AnalyseDataActivity.valueStats[j].getTotal());
            }
            else
            {
                if(!((AnalyseDataActivity.diagramType == 3 || AnalyseDataActivity.diagramType == 1)
                        && !(AnalyseDataActivity.settings.getChartType() == 4)) &&
                        !((AnalyseDataActivity.settings.getChartType() == 0 || AnalyseDataActivity.settings.getChartType() == 9) && AnalyseDataActivity.diagramType == 2))
                {
                    // Rate per time between the last and the first data point
                    summaryString = getResources().getString(R.string.label_rate_per_time) + ": ";
                    summaryString += ChartUtils.formatOneDecimal(ChartUtils.computeRatePerDay(0, bigDataPointList.get(bigDataPointList.size() - 1).getDateTime(), bigDataPointList.get(bigDataPointList.size() - 1).getValueTwo(), bigDataPointList.get(0).getDateTime(), bigDataPointList.get(0).getValueTwo()));
                    if (AnalyseDataActivity.settings.getChartType() == 1)
                        summaryString += " (" + ChartUtils.formatOneDecimal(AnalyseDataActivity.settings.getSeriesAverage(j)) + ")";
                }
            }
        }

        return summaryString;
    }

    /**
     * Counts the configured period in full days, from midnight of the start date to the last
     * second of the end date. Example: the same start and end day give 86399 s, about 1439.98
     * minutes. Either parse failure gives −1.
     */
    public float getDurationMinutes(int j)
    {
        Date startTime = null;
        Date endTime = null;
        try
        {
            startTime = ChartUtils.localDateTimeParser.parse(AnalyseDataActivity.settings.getSeriesStartDate(j) + " 00:00:00");
            endTime = ChartUtils.localDateTimeParser.parse(AnalyseDataActivity.settings.getSeriesEndDate(j) + " 23:59:59");
        }
        catch (ParseException ignored) {}

        if ((startTime != null) && (endTime != null))
        {
            return (endTime.getTime() - startTime.getTime()) / (1000.0f * 60.0f);
        }
        else
        {
            return -1;
        }
    }

} // public class ConsumptionChartView extends View
