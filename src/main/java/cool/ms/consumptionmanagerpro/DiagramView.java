package cool.ms.consumptionmanagerpro;
import android.graphics.Canvas;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;
import androidx.core.content.ContextCompat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DiagramView extends View
{
    Paint paint = new Paint();
    Rect textBounds = new Rect();

    private int plotWidth = -1;
    private int plotHeight = -1;

    int plotLeft = -1;
    int plotTop = -1;

    boolean isLineChart = false;

    /**
     * y is measured upward from the plot bottom and converted to canvas coordinates here. A
     * selected dot is drawn smaller and in the crosshair colour.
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
     * Unlike drawDot, x and y here are already canvas coordinates. A wide lightened stroke is
     * drawn first and a narrower full-colour stroke on top, which outlines the lines.
     */
    public void drawSelectionMarker(Canvas canvas, double x, double y)
    {
        savedColor = paint.getColor();

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Utils.lightenColor(ContextCompat.getColor(getContext(), R.color.indicatorColor)));
        paint.setStrokeWidth(lineWidth * 2.5f);

        canvas.drawLine(plotLeft, (float)y, plotLeft + plotWidth, (float)y, paint);
        canvas.drawLine((float)x, plotTop, (float)x, plotTop + plotHeight, paint);
        canvas.drawCircle((float)x, (float)y, axisLineWidth * 1.5f, paint);

        paint.setColor(ContextCompat.getColor(getContext(), R.color.indicatorColor));
        paint.setStrokeWidth(lineWidth * 1.25f);

        canvas.drawLine(plotLeft, (float)y, plotLeft + plotWidth, (float)y, paint);
        canvas.drawLine((float)x, plotTop, (float)x, plotTop + plotHeight, paint);
        canvas.drawCircle((float)x, (float)y, axisLineWidth * 1.5f, paint);

        // Restores FILL style, since other drawing on the shared paint expects it.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(savedColor);
    }

    int selectedIndex;

    /**
     * Formats a data point's month and year. It returns "---" for a null point or a date string
     * that fails to parse.
     */
    public String formatMonthYear(DataPoint dataPoint, boolean showFullCategoryName)
    {
        if(dataPoint == null)
            return "---";

        Date timeData = null;
        try
        {
            timeData = Utils.dbDateTimeParser.parse(dataPoint.getDateTime());
        }
        catch (ParseException ignored) {}

        if (timeData != null)
        {
            Calendar dateCalendar = Calendar.getInstance();
            dateCalendar.setTime(timeData);

            int category = dateCalendar.get(Calendar.MONTH);
            int year = dateCalendar.get(Calendar.YEAR);

            return showFullCategoryName ?
                    Utils.getCategoryName(getContext(), category) + " " + Utils.longToText(year) :
                    Utils.getShortCategoryName(getContext(), category) + " " + Utils.longToText(year);
        }

        return "---";
    }

    int firstVisibleIndex = 0;

    int dragState = 0;
    int originTimestamp = -1;
    int labelTextSize = -1;
    int labelTextSize2 = -1;

    int lineWidth = -1;
    int strokeWidth = -1;
    int crossSize = -1;
    int axisLineWidth = -1;
    int savedColor = -1;

    double columnWidth = -1;
    double rowHeight = -1;
    int startYear = -1;

    /**
     * Draws the month and year axis labels, the total and the total plus addend, optional
     * first/last badges, and a 10-step heatmap between the two values. The paint is left in FILL
     * style with the label size and colour last set.
     */
    public void drawSummaryBar(Canvas canvas, int diagramType, float dp, int spanMonths, double totalValue, double addendValue, int decimals, int hasFirstValue, int hasLastValue)
    {
        float strokeLineWidth = dp * 1.5f;

        // The 12 month names are centred in their columns, so column i is centred at plotLeft +
        // columnWidth*(i+0.5).
        float yearPosY = (float)plotTop + plotHeight + strokeLineWidth;

        paint.setTextSize(labelTextSize2);
        paint.setTextAlign(Paint.Align.CENTER);
        setTypePaintColor(diagramType, 1, false, false);

        // Draw the month names into the padding below the plot
        for (int i = 0; i < 12; i++)
        {
            String categoryStr = Utils.getCategoryName(getContext(), i);

            // noinspection SuspiciousNameCombination

            canvas.drawText(categoryStr,
                    (float) (plotLeft + columnWidth * (i + 0.5f)),
                    yearPosY,
                    paint);
        }

        // Draw year strings into the padding left of the plot
        int numberOfYears = (spanMonths / 12);
        // A span under 12 months still gets one year label. For example, spanMonths=8 gives 0 and
        // is raised to 1, while spanMonths=30 gives 2 and the remaining 6 months get no row.
        if(numberOfYears == 0)
            numberOfYears++;

        float posY = (float)plotTop + plotHeight + dp * 0.5f;

        paint.setTextAlign(Paint.Align.RIGHT);

        for (int i = 0; i < numberOfYears; i++)
        {
            double yearHeight = rowHeight;

            String text = Utils.longToText(startYear + i);

            // noinspection SuspiciousNameCombination
            canvas.drawText(text, plotLeft - 8, (float)(posY - (yearHeight * (i + 0.5f))), paint);
        }

        // Draw the diagram numbers and markers

        boolean drawFirstLast = (hasFirstValue > 0) || (hasLastValue > 0);

        float badgeSpaceW = 0.0f;

        // The badge width is measured only when a badge will be drawn. Otherwise badgeSpaceW stays
        // 0 and adds nothing to the offsets below.
        if(drawFirstLast)
        {
            String circleLabel = getResources().getString(R.string.text_first_last);

            paint.setTextSize(labelTextSize);
            paint.getTextBounds(circleLabel, 0, circleLabel.length(), textBounds);

            badgeSpaceW = textBounds.width();
        }

        float summaryPosY = (float)plotTop + plotHeight + 4 * dp;

        paint.setTextSize(labelTextSize2);
        paint.setTextAlign(Paint.Align.LEFT);
        String totalValueStr = Utils.formatWithPrecision(totalValue, decimals);
        paint.getTextBounds(totalValueStr, 0, totalValueStr.length(), textBounds);
        float totalValueWidth = textBounds.width();

        canvas.drawText(totalValueStr, plotLeft + 8, summaryPosY, paint);

        if(hasFirstValue > 0)
        {
            float circleX = plotLeft + 8 + totalValueWidth + 1.5f * badgeSpaceW;
            float circleY = summaryPosY - 0.45f * badgeSpaceW;

            drawBadge(canvas, circleX, circleY);
        }

        paint.setTextSize(labelTextSize2);
        paint.setTextAlign(Paint.Align.RIGHT);
        String tempString = Utils.formatWithPrecision(totalValue + addendValue, decimals);
        paint.getTextBounds(tempString, 0, tempString.length(), textBounds);
        float tempStringWidth = textBounds.width();

        canvas.drawText(tempString, plotLeft + plotWidth - 8, summaryPosY, paint);

        if(hasLastValue > 0)
        {
            float circleX = plotLeft + plotWidth - 8 - tempStringWidth - 1.5f * badgeSpaceW;
            float circleY = summaryPosY - 0.45f * badgeSpaceW;

            drawBadge(canvas, circleX, circleY);
        }

        // Draw heatmap between the two values

        float heatMapWidth = plotWidth - totalValueWidth - tempStringWidth - 3 * dp;

        ColorMatrixColorFilter cM;

        float heatMapX;

        if(hasFirstValue > 0 && hasLastValue > 0)
        {
            // Each drawn badge takes 2 badge widths from the heatmap, so with both badges it loses
            // 4 badge widths.
            heatMapWidth = heatMapWidth - 2 * badgeSpaceW - 2 * badgeSpaceW;
        }
        else
        {
            heatMapWidth = heatMapWidth - 2 * badgeSpaceW;
        }

        // A first-value badge sits left of the heatmap, so the heatmap start moves right by 2
        // badge widths to clear it.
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

        // Ten heatmap cells, each with the same offset added to R, G and B (matrix entries 4, 9,
        // 14). The offset is 200*(1 - i/9), so it runs from 200 at i=0 down to 0 at i=9 in steps
        // of about 22.2, which gives a light-to-full ramp of the current paint colour.
        for (int i = 0; i < 10; i++)
        {
            float value = 200 * (1.0f - i / 9.0f);

            matrix[4] = value;
            matrix[9] = value;
            matrix[14] = value;

            cM = new ColorMatrixColorFilter(matrix);

            paint.setColorFilter(cM);

            // When reversed, cell i is drawn in slot 9-i, so the full-colour cell (i=9) lands at
            // the left end instead of the right.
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

        // The colour filter must be cleared before the border is drawn, because the paint is
        // shared and every later draw on it would otherwise stay tinted.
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
     * The circle radius equals the label text height, and the label is drawn centred slightly
     * below topY.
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
     * Lays out a two-line period label centred in the column. It returns true only when the label
     * fits, and when draw is false it measures without drawing, so callers can test fit first.
     */
    public boolean drawPeriodLabel(Canvas canvas, double currentColumnLeft, double currentColumnRight, Calendar dateCalendar, float dp, boolean draw)
    {
        // draw first line, second line

        String line1 = Utils.emptyString();
        String line2;

        double currentColumnWidth = currentColumnRight - currentColumnLeft;
        double currentColumnCenter = currentColumnLeft + currentColumnWidth / 2;

        // The year line moves down by 0.25 dp, except when tracking is on and no base value is
        // set.
        double yearPos = 0.25;

        if(AnalyseDataActivity.settings.isTrackingEnabled() && !Utils.settings.hasBaseValue())
            yearPos = 0.0;

        // 1 = month, 2 = quarter, 3 = year
        switch (AnalyseDataActivity.settings.getPeriodKind())
        {
            case 1:
                line1 = Utils.getCategoryName(getContext(), dateCalendar.get(Calendar.MONTH));
                line2 = Utils.longToText(dateCalendar.get(Calendar.YEAR));

                paint.getTextBounds(line2, 0, line2.length(), textBounds);
                // The year is dropped when its text, widened by a 20% margin, is wider than the
                // column. The label then counts as not drawn.
                if(textBounds.width() * 1.2f > currentColumnWidth)
                {
                        line2 = Utils.emptyString();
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
                // Only quarter-start months get a name. For any other month line1 stays empty and
                // the method returns false.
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


                line2 = Utils.longToText(dateCalendar.get(Calendar.YEAR));

                paint.getTextBounds(line2, 0, line2.length(), textBounds);
                if(textBounds.width() * 1.2f > currentColumnWidth)
                {
                    line2 = Utils.emptyString();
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
            // Yearly periods show only the year, on the first line.
            case 3:
                line2 = Utils.longToText(dateCalendar.get(Calendar.YEAR));

                paint.getTextBounds(line2, 0, line2.length(), textBounds);
                if(textBounds.width() * 1.2f > currentColumnWidth)
                {
                        line2 = Utils.emptyString();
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

        // Any other period kind draws nothing and reports false.
        return false;
    }


    /**
     * Like drawDot, x and y are plot-relative with y upward. Each arm reaches crossSize from the
     * centre.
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
     * Returns an empty string for an empty list, and also when the current diagram type and
     * display mode have no summary.
     */
    public String buildSummaryText(List<DataPoint> bigDataPointList, int j)
    {
        String summaryString = Utils.emptyString();

        if(!bigDataPointList.isEmpty())
        {
            if(isLineChart)
            {
                summaryString = getResources().getString(R.string.text_statistics_total) + ": ";
                summaryString += Utils.formatOneDecimal(AnalyseDataActivity.valueStats[j].getCounterNumber());
            }
            else
            {
                if(!((AnalyseDataActivity.diagramType == 3 || AnalyseDataActivity.diagramType == 1)
                        && !(AnalyseDataActivity.settings.getDisplayMode() == 4)) &&
                        !((AnalyseDataActivity.settings.getDisplayMode() == 0 || AnalyseDataActivity.settings.getDisplayMode() == 9) && AnalyseDataActivity.diagramType == 2))
                {
                    // Rate per time between the last and the first data point
                    summaryString = getResources().getString(R.string.label_rate_per_time) + ": ";
                    // Uses the last point as the end and the first as the start, so the list is
                    // expected in ascending time order.
                    summaryString += Utils.formatOneDecimal(Utils.computeRatePerDay(0, bigDataPointList.get(bigDataPointList.size() - 1).getDateTime(), bigDataPointList.get(bigDataPointList.size() - 1).getValueTwo(), bigDataPointList.get(0).getDateTime(), bigDataPointList.get(0).getValueTwo()));
                    if (AnalyseDataActivity.settings.getDisplayMode() == 1)
                        summaryString += " (" + Utils.formatOneDecimal(AnalyseDataActivity.settings.getRateAt(j)) + ")";
                }
            }
        }

        return summaryString;
    }

    /**
     * Spans from 00:00:00 on the start date to 23:59:59 on the end date, in minutes. A single day
     * gives about 1439.98. It returns -1 if either date fails to parse.
     */
    public float getDurationMinutes(int j)
    {
        Date startTime = null;
        Date endTime = null;
        try
        {
            startTime = Utils.localDateTimeParser.parse(AnalyseDataActivity.settings.getStartDate(j) + " 00:00:00");
            endTime = Utils.localDateTimeParser.parse(AnalyseDataActivity.settings.getEndDate(j) + " 23:59:59");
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
}
