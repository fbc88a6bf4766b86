package cool.ms.consumptionmanagerpro;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import androidx.core.content.ContextCompat;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

public class ConsumptionChartView extends View {

    int chartWidth;
    int chartCount;
    int tempSize;
    RectF bubbleRect;
    int plotLeft = -1;
    int plotTop = -1;
    int gap = -1;
    int bottomMargin = -1;
    int labelTextSize2 = -1;
    int lineWidth = -1;
    int strokeWidth = -1;
    int axisLineWidth = -1;
    private int plotWidth = -1;
    private int plotHeight = -1;
    private boolean denseLabels = false;
    int savedColor = -1;
    Paint paint = new Paint();
    Rect textBounds = new Rect();
    double baselineOffset = -1.0;
    boolean isBarMode = false;
    boolean isLineMode = false;
    boolean isPercentMode = false;
    boolean isLineChart = false;
    boolean hasOutOfRange = false;

    public void drawSeries(Canvas canvas, List<DataPoint> currentData,
                                 int seriesType, double unit,
                                 double xScale, double cutOff, double cutOff2) {

        // Series lines are drawn only in bar mode; otherwise nothing is painted.
        if (!isBarMode) {
            return;
        }
        // 12345.09876 marks a missing value
        int count = currentData.size();
        // Trailing entries holding the missing-value marker are skipped, so count is the number of
        // entries up to and including the last real one. Example: five entries whose last two are
        // markers give count 3.
        while (count > 0 && currentData.get(count - 1).getUnitPrice() == 12345.09876) {
            --count;
        }
        // Nothing is drawn when every entry is a missing value.
        if (count <= 0) {
            return;
        }

        Date date0 = null;
        try {
            // The x origin is the date of the last list entry, even when that entry is a missing
            // value, so all x offsets are measured from it.
            date0 = ProUtil.dbDateTimeParser.parse(currentData.get(currentData.size() - 1).getDateTime());
        } catch (ParseException e) {
        }
        if (date0 == null) {
            return;
        }

        Date dateCount = null;
        try {
            dateCount = ProUtil.dbDateTimeParser.parse(currentData.get(count - 1).getDateTime());
        } catch (ParseException e) {
        }
        if (dateCount == null) {
            return;
        }
        double lastUnitPrice = currentData.get(count - 1).getUnitPrice();
        double coordinateAdjust = plotWidth * (xScale / unit);
        // Minutes since date0 as a fraction of unit, scaled to the plot width and shifted by
        // xScale/unit of the width. Example: unit 1440 and 720 minutes put the point at half the
        // width plus the shift.
        double lastX = (dateCount.getTime() - date0.getTime()) / 60000.0 / unit * plotWidth + coordinateAdjust;
        // A value of cutOff2 maps to y 0 and cutOff2 + cutOff to plotHeight; canvas y is inverted
        // later by subtracting from plotTop + plotHeight.
        double lastY = (lastUnitPrice - cutOff2) / cutOff * plotHeight;
        double nextX = 0, nextY = 0;
        setTypePaintColor(seriesType, 2, false, false);
        // Walks toward index 0, joining each real point to the previous real one; marker entries
        // are skipped and do not break the line.
        for (int i = count - 2; i >= 0; i--) {
            if (currentData.get(i).getUnitPrice() != 12345.09876) {
                Date date2 = null;
                try {
                    date2 = ProUtil.dbDateTimeParser.parse(currentData.get(i).getDateTime());
                } catch (ParseException e) {
                }
                if (date2 != null) {
                    double unitPrice2 = currentData.get(i).getUnitPrice();
                    nextX = coordinateAdjust + (date2.getTime() - date0.getTime()) / 60000.0 / unit * plotWidth;
                    // With a zero range every point lies on the bottom edge, which avoids dividing
                    // by zero.
                    if (cutOff != 0) {
                        nextY = (unitPrice2 - cutOff2) / cutOff * plotHeight;
                    } else {
                        nextY = 0;
                    }
                    paint.setStrokeWidth(lineWidth);

                    canvas.drawLine((float) (plotLeft + lastX), (float) (plotTop + plotHeight - lastY),
                            (float) (plotLeft + nextX), (float) (plotTop + plotHeight - nextY), paint);

                    if (denseLabels) {
                        drawCrosshair(canvas, nextX, nextY);
                    }

                    //Linear regression
                    if (currentData.size() > 1 && i == 0) {
                        if (AnalyseDataActivity.settings.isRegressionShown() && cutOff != 0) {
                            double[] linearRegression = ProUtil.linearRegression(currentData,
                                    AnalyseDataActivity.settings.getChartType(), seriesType, date0.getTime(), xScale, 0, 2);
                            double regA = linearRegression[0], regB = linearRegression[1];

                            double regPointX1 = plotLeft, regPointY1 = regA;
                            double regPointX2 = plotLeft + plotWidth, regPointY2 = regA + regB * unit;

                            //clamp to the visible range
                            if (regPointY1 > cutOff2 + cutOff) {
                                // Clamping moves the endpoint along the line to where it meets the
                                // top edge, solving regA + regB*unit*t = cutOff2 + cutOff for the
                                // fraction t of plotWidth. Example: regA 0, regB 2, unit 1, top 1
                                // gives t = 0.5, the middle of the plot. A zero regB divides by
                                // zero here.
                                regPointX1 = plotLeft + plotWidth * ((cutOff2 + cutOff - regA) / regB / unit);
                                regPointY1 = cutOff2 + cutOff;
                            }
                            // Runs after the top check, so a start point clamped to the top is
                            // tested again against the bottom edge.
                            if (regPointY1 < cutOff2) {
                                regPointX1 = plotLeft + plotWidth * ((cutOff2 - regA) / regB / unit);
                                regPointY1 = cutOff2;
                            }
                            if (regPointY2 > cutOff2 + cutOff) {
                                regPointX2 = plotLeft + plotWidth * ((cutOff2 + cutOff - regA) / regB / unit);
                                regPointY2 = cutOff2 + cutOff;
                            }
                            if (regPointY2 < cutOff2) {
                                regPointX2 = plotLeft + plotWidth * ((cutOff2 - regA) / regB / unit);
                                regPointY2 = cutOff2;
                            }

                            //draw linear regression line
                            final int posY = plotTop + plotHeight;
                            paint.setStrokeWidth(axisLineWidth);
                            setBarPaintColor(true, false);
                            canvas.drawLine(
                                    (float) regPointX1, (float) (posY - (regPointY1 - cutOff2) / cutOff * plotHeight),
                                    (float) regPointX2, (float) (posY - (regPointY2 - cutOff2) / cutOff * plotHeight),
                                    paint);
                            setTypePaintColor(seriesType, 2, true, false);
                            // The regression line is stroked twice at the same coordinates: first
                            // in the bar color, then in the series color, so the second pass lands
                            // on top of the first.
                            canvas.drawLine(
                                    (float) regPointX1, (float) (posY - (regPointY1 - cutOff2) / cutOff * plotHeight),
                                    (float) regPointX2, (float) (posY - (regPointY2 - cutOff2) / cutOff * plotHeight),
                                    paint);

                            //draw plot area border
                            paint.setColor(Color.BLACK);
                            paint.setStrokeWidth(strokeWidth);
                            canvas.drawLine(plotLeft, plotTop, plotLeft, plotTop + plotHeight, paint);
                            canvas.drawLine(plotLeft + plotWidth, plotTop, plotLeft + plotWidth, plotTop + plotHeight, paint);
                            canvas.drawLine(plotLeft, plotTop, plotLeft + plotWidth, plotTop, paint);
                            canvas.drawLine(plotLeft, plotTop + plotHeight, plotLeft + plotWidth, plotTop + plotHeight, paint);
                            // Restores the normal series color so later segments are not drawn
                            // with the highlight color.
                            setTypePaintColor(seriesType, 2, false, false);
                        }
                    }
                }
                // Only points whose date parsed move the line start, so an unparsable entry is
                // bridged by the next segment.
                lastX = nextX;
                lastY = nextY;
            }
        }
    }

    public void drawLabels(Canvas canvas, List<DataPoint> currentData, int loop,
                                    float verticalOffset, double unit, double cutOff, double min, double max,
                                    double initL, int biggerSize, int smallerSize, int maxType,
                                    int biggerDecimal, int j) {

        float lineCount = 1.5f * verticalOffset;
        // k is the row index for this series' labels. Hidden series before it give up their rows,
        // so visible labels stack without gaps.
        int k = loop;
        if (loop == 2) {
            if (!AnalyseDataActivity.settings.isSeriesShown(0)) {
                k--;
            }
        } else if (loop == 3) {

            if (!AnalyseDataActivity.settings.isSeriesShown(0)) {
                k--;
            }
            if (!AnalyseDataActivity.settings.isSeriesShown(1)) {
                k--;
            }
        }

        //labels bottom
        paint.setTextSize(labelTextSize2);
        String text = AnalyseDataActivity.settings.usesDataDates()
                ? currentData.get(currentData.size() - 1 - j).formatDate()
                : AnalyseDataActivity.settings.getStartLabel(loop - 1);
        if (isLineChart) {
            text = isPercentMode
                    ? formatYear(currentData.get(currentData.size() - 1))
                    : formatMonthYear(currentData.get(currentData.size() - 1), true);
        } else if (AnalyseDataActivity.settings.getChartType() != 3 && ProUtil.hasPartialWeek(loop - 1)) {
            if (maxType == 1 ||
                    (maxType == 2 && !(AnalyseDataActivity.settings.isDualAxis()))) {
                paint.getTextBounds(text, 0, text.length(), textBounds);
                setTypePaintColor(loop, 1, true, false);
                canvas.drawRect(plotLeft + 3, plotTop + plotHeight + k * lineCount - textBounds.height() - 2, plotLeft + (float) textBounds.width() + 10, plotTop + plotHeight + k * lineCount + 4, paint);
            }
            float[] selectionBounds = AnalyseDataActivity.selectionBounds;
            // The selection bounds are set only the first time, while still -1; later calls leave
            // the stored rectangle as it is.
            if (selectionBounds[0] == -1) {
                selectionBounds[0] = plotLeft - 6;
                // Uses textBounds from whatever text was last measured, which may be the label
                // measured just above.
                selectionBounds[1] = plotTop + plotHeight + lineCount - textBounds.height() - 5;
                selectionBounds[2] = plotLeft + plotWidth + 6;
                selectionBounds[3] = plotTop + plotHeight + bottomMargin - 4;
            }
        }
        paint.setTextAlign(Paint.Align.LEFT);
        setTypePaintColor(loop, 1, false, false);
        canvas.drawText(text, plotLeft + 6, plotTop + plotHeight + k * lineCount, paint);
        text = AnalyseDataActivity.settings.usesDataDates()
                ? currentData.get(0).formatDate()
                : AnalyseDataActivity.settings.getEndLabel(loop - 1);
        if (isLineChart) {
            setTypePaintColor(loop, 1, true, false);
            double baseline = plotTop + plotHeight - baselineOffset;
            canvas.drawRect(plotLeft, (float) baseline, plotLeft + plotWidth, plotTop + plotHeight, paint);
            // Half the stroke width moves the tick onto the baseline rectangle's edge.
            float baselineLine = (float) (baseline + strokeWidth * 0.5f);
            // Goes left from the plot edge to 20% of plotLeft, into the left margin.
            canvas.drawLine(plotLeft, baselineLine, 0.2f * plotLeft, baselineLine, paint);
            text = isPercentMode
                    ? formatYear(currentData.get(0))
                    : formatMonthYear(currentData.get(0), true);
        } else if (AnalyseDataActivity.settings.getChartType() != 3 && ProUtil.hasPartialWeek(loop - 1)
                && (maxType == 1 ||
                (maxType == 2 && !(AnalyseDataActivity.settings.isDualAxis())))) {
            paint.getTextBounds(text, 0, text.length(), textBounds);
            setTypePaintColor(loop, 1, true, false);
            canvas.drawRect(plotLeft + plotWidth - textBounds.width() - 10, plotTop + plotHeight + k * lineCount - textBounds.height() - 2, plotLeft + plotWidth - 3, plotTop + plotHeight + k * lineCount + 4, paint);
        }
        paint.setTextAlign(Paint.Align.RIGHT);
        setTypePaintColor(loop, 1, false, false);
        canvas.drawText(text, plotLeft + plotWidth - 6, plotTop + plotHeight + k * lineCount, paint);

        //labels top, bottom max value and difference
        if (isBarMode && maxType == 2 && AnalyseDataActivity.settings.isDualAxis()
                && AnalyseDataActivity.settings.isRightScaleShown()) {
            paint.setTextAlign(Paint.Align.LEFT);
            setTypePaintColor(loop, maxType, false, false);
            canvas.drawText(ProUtil.formatWithPrecision(ProUtil.roundNegligibleToZero(max - initL), AnalyseDataActivity.chartCols),
                    plotLeft + plotWidth + 8, plotTop + k * lineCount - verticalOffset / 2, paint);

            double begin = isLineChart
                    ? plotTop + plotHeight + k * lineCount - baselineOffset
                    : plotTop + plotHeight + (k - 1) * lineCount;

            canvas.drawText(ProUtil.formatWithPrecision(ProUtil.roundNegligibleToZero(min - initL), AnalyseDataActivity.chartCols),
                    plotLeft + plotWidth + 8, (float) begin,
                    paint);
            canvas.drawText("\u0394 " + ProUtil.formatWithPrecision(cutOff, AnalyseDataActivity.chartCols),
                    plotLeft + plotWidth + 8, (int) (plotTop + plotHeight * 0.5f + k * lineCount - verticalOffset),
                    paint);

        } else {
            paint.setTextAlign(Paint.Align.RIGHT);
            if (isBarMode) {
                setTypePaintColor(loop, maxType, false, false);
            } else {
                setTypePaintColor(loop, 1, false, false);
            }

            canvas.drawText(ProUtil.formatWithPrecision(ProUtil.roundNegligibleToZero(max - initL), biggerDecimal), plotLeft - 8, plotTop + k * lineCount - verticalOffset / 2, paint);

            double begin = isLineChart
                    ? plotTop + plotHeight + k * lineCount - baselineOffset
                    : plotTop + plotHeight + (k - 1) * lineCount;

            canvas.drawText(ProUtil.formatWithPrecision(ProUtil.roundNegligibleToZero(min - initL), biggerDecimal), plotLeft - 8, (float) begin, paint);
            double base = isLineChart
                    ? baselineOffset
                    : 0;
            canvas.drawText("\u0394 " + ProUtil.formatWithPrecision(cutOff, biggerDecimal),
                    plotLeft - 8, (int) (plotTop + (plotHeight - base) * 0.5 + k * lineCount - verticalOffset), paint);

        }

        //data set count
        text = currentData.get(currentData.size() - 1 - j).formatDate();
        paint.getTextBounds(text, 0, text.length(), textBounds);
        // The space left after two date labels and the two text widths is split into three equal
        // gaps between the four bottom texts.
        int labelDistance = (plotWidth - textBounds.width() * 2 - biggerSize - smallerSize) / 3;
        text = getResources().getString(R.string.Anzahl) + " " + ProUtil.longToText(currentData.size() - j);

        paint.setTextAlign(Paint.Align.LEFT);
        setTypePaintColor(loop, 1, false, false);
        canvas.drawText(text, plotLeft + textBounds.width() + labelDistance, plotTop + plotHeight + k * lineCount, paint);
        text = buildSummaryText(currentData, loop - 1);
        canvas.drawText(text, plotLeft + textBounds.width() + biggerSize + 2 * labelDistance, plotTop + plotHeight + k * lineCount, paint);

        //Annual consumption/costs rotated
        if (maxType == 1) {
            int chartType = AnalyseDataActivity.settings.getChartType();
            if (chartType == 0 || chartType == 1 || chartType == 4
                    || chartType == 5 || chartType == 6 || chartType == 9) {
                text = AnalyseDataActivity.diagramType != 2 ? getResources().getString(R.string.Verbrauch) : getResources().getString(R.string.kosten);
                double value = currentData.get(currentData.size() - 1 - j).getValueTwo();
                // The value difference per unit of minutes, scaled to a year: 1440 minutes a day
                // times 365 days.
                value = (currentData.get(0).getValueTwo() - value) / unit * 1440 * 365;
                text = text + ": " + ProUtil.formatOneDecimal(value);
                paint.getTextBounds(text, 0, text.length(), textBounds);
                canvas.save();
                // After a -90 degree rotation, x runs upward along the screen, so a negative x
                // places text below plotTop and y measures distance to the right; the text reads
                // bottom to top beside the axis.
                canvas.rotate(-90);
                canvas.drawText(text, -textBounds.width() - plotTop - 8, textBounds.height() + plotLeft + 6 + (k - 1) * lineCount, paint);
                canvas.restore();
            }
        }

        //hatch overflow or underflow area
        if (isLineChart) {
            if (hasOutOfRange) {
                // Reset after use, so the overflow note is drawn only once until the flag is set
                // again.
                hasOutOfRange = false;
                // With more width than entries the note is split over two rotated lines, otherwise
                // it goes on one line, and the hatched box is sized to match.
                if (chartWidth > chartCount) {
                    text = getResources().getString(R.string.Ueberlauf);
                } else {
                    text = getResources().getString(R.string.ueber_an) + " " + getResources().getString(R.string.Ueberlauf);
                }
                paint.getTextBounds(text, 0, text.length(), textBounds);
                double space = -plotTop - textBounds.width();
                paint.setColor(ContextCompat.getColor(getContext(), R.color.OVERFLOW));
                paint.setTextAlign(Paint.Align.LEFT);
                canvas.save();
                canvas.rotate(-90);
                if (chartWidth > chartCount) {
                    canvas.drawText(getResources().getString(R.string.ueber_an)
                            , (float) space, plotLeft + plotWidth + lineCount * 1.2f, paint);
                    canvas.drawText(isLineMode ?
                                    getResources().getString(R.string.Ueberlauf) :
                                    getResources().getString(R.string.Unterlauf)
                            , (float) space, plotLeft + plotWidth + lineCount * 2f, paint);
                } else {
                    canvas.drawText(isLineMode ?
                                    getResources().getString(R.string.ueber_an) + " " + getResources().getString(R.string.Ueberlauf) :
                                    getResources().getString(R.string.ueber_an) + " " + getResources().getString(R.string.Unterlauf)
                            , (float) space, plotLeft + plotWidth + lineCount * 1.2f, paint);
                }
                // The rotation is undone before the hatch rectangle, which is given in normal
                // screen coordinates.
                canvas.restore();
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.hatching);
                BitmapShader mShader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                paint.setShader(mShader);
                if (chartWidth > chartCount) {
                    canvas.drawRect(plotLeft + plotWidth + lineCount * 0.4f
                            , plotTop + (float) textBounds.width() + lineCount * 0.8f
                            , plotLeft + plotWidth + lineCount * 2.2f
                            , plotTop + (float) textBounds.width() + lineCount * 3, paint);
                } else {
                    canvas.drawRect(plotLeft + plotWidth + lineCount * 0.4f
                            , plotTop + (float) textBounds.width() + lineCount * 0.8f
                            , plotLeft + plotWidth + lineCount * 1.4f
                            , plotTop + (float) textBounds.width() + lineCount * 3, paint);
                }

                // The shader is cleared so later drawing with this shared paint uses plain colors
                // again.
                paint.setShader(null);
            }
        }
    }

}
