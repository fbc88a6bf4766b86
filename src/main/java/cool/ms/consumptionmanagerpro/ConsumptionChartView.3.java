package cool.ms.consumptionmanagerpro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import j$.time.LocalDateTime;
import java.util.List;

public class ConsumptionChartView extends View {

    int plotLeft = -1;
    int plotTop = -1;
    int levelIndexF = -1;
    int labelTextSize2 = -1;
    int strokeWidth = -1;
    int axisLineWidth = -1;
    private int plotWidth = -1;
    private int plotHeight = -1;
    int selectedIndex;
    RectF bubbleRect;
    int savedColor = -1;
    Paint paint = new Paint();
    Rect textBounds = new Rect();
    double columnWidth = -1;
    double rowHeight = -1;
    boolean hasData = false;
    int startYear = -1;

    public void drawMonthlyHeatmap(Canvas canvas, int level, List<DataPoint> values, int totalMonths, double minVal, double range, int decArg){
        if (hasData == false) return;

        int yearCount = 0;
        // One grid row per full year of months, never fewer than one: 30 months give 2 rows and 6
        // months give 1 row.
        yearCount = totalMonths / 12;
        if (yearCount == 0) yearCount++;

        // color matrix that darkens the grid lines
        float[] matrx = {1,0,0,0,0,
                0,1,0,0,0,
                0,0,1,0,0,
                0,0,0,1,0
        };
        switch (ChartUtils.settings.getThemeIndex()) {
            case 0: savedColor = ContextCompat.getColor(getContext(), 2131034199); break;
            case 1: savedColor = ContextCompat.getColor(getContext(), 2131034200); break;
        }

        paint.setColor(savedColor);
        // The identity matrix keeps the colour, and these offsets subtract 30 from red, green and
        // blue, so the grid lines are drawn darker than the theme colour.
        matrx[4] = -30; matrx[9] = -30; matrx[14] = -30;
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrx);
        paint.setColorFilter(filter);

        // draw vertical grid
        for (int i = 1; i < 12; i++) {
            canvas.drawLine((float) (plotLeft + columnWidth * i),
                    plotTop + strokeWidth, (float) (plotLeft + columnWidth * i),
                    plotTop + plotHeight - strokeWidth, paint);
        }

        if (yearCount > 1) {
            // draw horizontal grid
            for (int i = 1; i < yearCount; i++) {
                canvas.drawLine(plotLeft + strokeWidth, (float) (plotTop + rowHeight * i),
                        plotLeft + plotWidth - strokeWidth, (float) (plotTop + rowHeight * i), paint);
            }
        }

        // Clear the filter so the hatches and labels below keep their real colours.
        paint.setColorFilter(null);

        // get touch coordinates
        float touchX = AnalyseDataActivity.touchX;
        float touchY = AnalyseDataActivity.touchY;

        int touchMonth = -1;
        int touchYear = -1;

        if (AnalyseDataActivity.touchActive && level < 4) {
            // Touch coordinates from a view of another size are rescaled into this plot's space,
            // relative to that view's left and top edges.
            if (plotWidth != AnalyseDataActivity.touchViewWidth) touchX = (touchX - AnalyseDataActivity.touchViewLeft) *
                    ((float) plotWidth / (float) AnalyseDataActivity.touchViewWidth) + plotLeft;
            if (plotHeight != AnalyseDataActivity.touchViewHeight) touchY = (touchY - AnalyseDataActivity.touchViewTop) *
                    ((float) plotHeight / (float) AnalyseDataActivity.touchViewHeight) + plotTop;

            // get month number
            if (touchX >= plotLeft && touchX <= plotLeft + plotWidth) touchMonth = (int) ((touchX - plotLeft) / plotWidth * 12.0f) + 1;
            // get year number
            if (touchY >= plotTop && touchY <= plotTop + plotHeight)
                touchYear = (int) (yearCount - (touchY - plotTop) / plotHeight * yearCount);
        }

        // plot hatches
        setTypePaintColor(level, 1, false, false);
        paint.setTextSize(labelTextSize2);
        paint.setTextAlign(Paint.Align.CENTER);

        int hitIndex = -1;
        int labelHeight = 0;

        int baseColor = paint.getColor();
        double val;
        int mon;
        int year;
        LocalDateTime curDate;

        // go through all values and draw hatches
        for (int i = values.size() - 1; i >= 0; i--) {
            // Entries that are null or whose date string has no time part are skipped, since
            // parsing uses the database date-time format.
            if ((values.get(i) != null) && (values.get(i).getDateTime().length() > 10)) {
                curDate = LocalDateTime.parse(values.get(i).getDateTime(),
                        ChartUtils.dbDateTimeFormatter);

                mon = curDate.getMonthValue();
                year = curDate.getYear();

                // Values outside the years shown in the grid are ignored.
                if (year >= startYear && year < startYear + yearCount) {
                    val = values.get(i).getConsumption24h() - minVal;

                    // Store selection data
                    if (year == startYear + touchYear && mon == touchMonth) hitIndex = i;

                    boolean markMin = false;
                    boolean markMax = false;
                    // A single value is never marked as minimum or maximum.
                    if (values.size() > 1) {
                        markMin = values.get(i).getConsumption24h() == AnalyseDataActivity.
                                minValues[level-1];
                        markMax = values.get(i).getConsumption24h() == AnalyseDataActivity.maxValues[level-1];
                    }
                    // Get hatch color shade and draw the hatch
                    if (val > range) val = range;
                    else if (val < 0) val = 0;
                    int shadeRange = 200;
                    // Each channel is lightened by up to 200. With val/range = 0.5 both modes add
                    // 100. At val = range the proportional mode adds 200 and the inverse mode adds
                    // 0.
                    if (AnalyseDataActivity.shadeProportional)
                        shadeRange = (int) (float) ((val / range) * shadeRange);
                    else shadeRange = (int) (float) ((1 - (val / range)) * shadeRange);

                    // Each channel is capped at 255 so Color.rgb gets a valid component.
                    int red = Math.min((baseColor >> 16 & 0xFF) + shadeRange, 255);
                    int green = Math.min((baseColor >> 8 & 0xFF) + shadeRange, 255);
                    int blue = Math.min((baseColor & 0xFF) + shadeRange, 255);
                    paint.setColor(Color.rgb(red, green, blue));

                    // The row for startYear sits at the bottom of the plot, and each cell is inset
                    // by strokeWidth on every side.
                    canvas.drawRect((float) (plotLeft + strokeWidth + columnWidth * (mon-1)), (float) (plotTop + strokeWidth + plotHeight - rowHeight * (year - startYear + 1)),
                                    (float) (plotLeft - strokeWidth + columnWidth * mon), (float) (plotTop - strokeWidth + plotHeight - rowHeight * (year - startYear)), paint);

                    // display min or max
                    if (markMin || markMax) {
                        // The label height is measured only once per draw and reused for every min
                        // or max label.
                        if (labelHeight == 0) {
                            // get the height of the string
                            String minLbl = getResources().getString(R.string.min_lbl);
                            paint.getTextBounds(minLbl, 0, minLbl.length(), textBounds);
                            labelHeight = textBounds.height();
                        }

                        // On a light hatch the label uses the base colour. On a dark hatch it uses
                        // the fully lightened colour so it stays readable.
                        if (ColorUtils.calculateLuminance(Color.rgb(red, green, blue)) > 0.35) paint.setColor(baseColor);
                        else {
                            red = Math.min((baseColor >> 16 & 0xFF) + 200, 255);
                            green = Math.min((baseColor >> 8 & 0xFF) + 200, 255);
                            blue = Math.min((baseColor & 0xFF) + 200, 255);
                            paint.setColor(Color.rgb(red, green, blue));
                        }

                        // When a value is both minimum and maximum, the max label is shown.
                        canvas.drawText(
                            markMin && !markMax ? getResources().getString(R.string.min_lbl) : getResources().getString(
                                    R.string.max_lbl),
                                (float) (plotLeft + columnWidth * (mon-1 + 0.5f)), (float) (plotTop + labelHeight * 0.5f
                                        + plotHeight - rowHeight * (year - startYear + 0.5f)), paint);

                    }
                }
            }
        }

        // A bubble is drawn only when a value lies under the touch.
        if (hitIndex > -1 && hitIndex < values.size()) {
            drawSelectionMarker(canvas, touchX, touchY);

            paint.getTextBounds("Ag",0,2,textBounds);
            float height = textBounds.height();

            // Six text heights leave room for three lines with a gap between each.
            float bubbleHeight = height * 6; // room for three lines
            String counterLbl = ChartUtils.getSelectedCounterName(AnalyseDataActivity.selectedCounter);
            if (!counterLbl.isEmpty()) counterLbl = " " + counterLbl;
            String valueLabel = getResources().getString(R.string.total_header_lbl) + ": " + ChartUtils.formatWithPrecision(
                    values.get(hitIndex).getConsumption24h(),
                    decArg) + counterLbl;
            paint.getTextBounds(valueLabel, 0, valueLabel.length(), textBounds);
            float width = textBounds.width();
            String pillsLabel = getResources().getString(R.string.number_lbl) + ": " + ChartUtils.formatOneDecimal(
                    values.get(hitIndex).getValue() * 100) + " %";
            paint.getTextBounds(pillsLabel, 0, pillsLabel.length(), textBounds);
            if (textBounds.width() > width) width = textBounds.width();

            String dateLabel = formatMonthYear(values.get(hitIndex), false);

            paint.getTextBounds(dateLabel, 0, dateLabel.length(), textBounds);
            if (textBounds.width() > width) width = textBounds.width();
            // Add one text height of padding on each side.
            width += height * 2;

            // vertical position
            float bubbleY, bubbleX;
            // The bubble goes above the touch when there is room below the plot top, otherwise
            // below it.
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
            // First baseline: two text heights below the bubble top, raised by a sixth of a
            // height.
            bubbleY = bubbleY - (bubbleHeight / 2 - height * 2 + rectHeight);

            paint.setTextAlign(Paint.Align.LEFT);
            paint.setColor(Color.WHITE);
            canvas.drawText(dateLabel, bubbleX - 1, bubbleY, paint);

            canvas.drawText(getResources().getString(R.string.number_lbl) + ": " + ChartUtils.formatOneDecimal(
                    values.get(hitIndex).getValue() * 100) + " %", bubbleX - 1, bubbleY + height * 3, paint);

            counterLbl = ChartUtils.getSelectedCounterName(AnalyseDataActivity.selectedCounter);
            if (!counterLbl.isEmpty()) counterLbl = " " + counterLbl;
            valueLabel = getResources().getString(R.string.total_header_lbl) + ": " + ChartUtils.formatWithPrecision(
                    values.get(hitIndex).getConsumption24h(), decArg)
                    + counterLbl;

            canvas.drawText(valueLabel, bubbleX - 1, bubbleY + height * 1.5f, paint);

            // show the note of the selected value on top
            if (AnalyseDataActivity.selectedCounter.showNotes()) {
                String note = values.get(hitIndex).getNote();
                if (!note.replace(" ", "").isEmpty()) {
                    String measuredNote;
                    // A note that starts with a space is measured with a leading '.', but the note
                    // itself is drawn unchanged.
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
                    // The note box goes at the top of the plot when both the touch and the bubble
                    // leave room there, otherwise at the bottom.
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

            // Publish the selection so the activity can refer to it.
            AnalyseDataActivity.selectedIndex = hitIndex;
            AnalyseDataActivity.selectionOffset = 0;
            AnalyseDataActivity.selectionShown = true;
        }
    }

}
