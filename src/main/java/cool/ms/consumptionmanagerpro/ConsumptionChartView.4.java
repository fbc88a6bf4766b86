package cool.ms.consumptionmanagerpro;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class ConsumptionChartView extends View
{
	int chartWidth;
	// Размер по вертикали в пикселях
	int chartCount;
	// Цвет текста заголовка
	int selectedIndex;
	RectF bubbleSpec;
	int plotLeft      = -1;
	int plotTop       = -1;
	int rightMargin   = -1;
	int bottomMargin  = -1;
	// Высота шапки над диаграммой
	int headerHeight  = 0;
	int firstVisibleIndex = 0;
	int labelTextSize       = -1;
	int summaryTextSize     = -1;
	int lineThickness       = -1;
	int gridLineThickness   = -1;
	int hatchSpan           = -1;
	int axisThickness       = -1;
	private int plotWidth       = -1;
	private int plotHeight      = -1;
	private boolean denseLabels = false;
	int dragState      = -1;
	final DashPathEffect dashEffect = new DashPathEffect(new float[]{20, 12}, 0);
	final DashPathEffect dotEffect = new DashPathEffect(new float[]{3, 4}, 0);
	Paint paint               = new Paint();
	Rect bounds               = new Rect();
	int[] maxStartDateX       = {0, 0, 0};
	int[] maxEndDateX         = {0, 0, 0};
	String[] labels           = new String[4];
	double columnGap          = -1;
	double zoomBoost          = -1;
	double tickStep           = -1;
	boolean showUsageLines    = false;
	boolean showUpToChanged   = false;
	boolean validatePoints    = false;
	boolean compareRates      = false;
	boolean showQuantity      = false;
	boolean belowReference    = false;
	boolean compactLabels     = false;
	boolean hasData           = false;
	int leftPadding           = -1;
	int startMonth            = -1;
	int startYear             = -1;

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (AnalyseDataActivity.dataLoaded)
		{
			if (AnalyseDataActivity.settings.isPrintMode())
			{
				if (Utils.settings.isAnimating())
				{
					lineThickness = getResources().getInteger(R.integer.chart_line_anim);
					gridLineThickness = getResources().getInteger(R.integer.chart_line);
					hatchSpan = getResources().getInteger(R.integer.hatch_span_anim);
					axisThickness = getResources().getInteger(R.integer.chart_line_axis_anim);
				}
				else
				{
					lineThickness = getResources().getInteger(R.integer.chart_line_reg);
					gridLineThickness = getResources().getInteger(2131296266);
					hatchSpan = getResources().getInteger(R.integer.hatch_span_reg);
					axisThickness = getResources().getInteger(R.integer.chart_line_axis_reg);
				}
				int[] dims = Utils.getDiagramSize(getContext());
				chartWidth = dims[0];
				chartCount = dims[1];
			}
			else
			{
				lineThickness = getResources().getInteger(R.integer.chart_line_anim);
				gridLineThickness = getResources().getInteger(R.integer.chart_line);
				hatchSpan = getResources().getInteger(R.integer.hatch_span_anim);
				axisThickness = getResources().getInteger(R.integer.chart_line_axis_anim);
				// Геометрические параметры берутся из настроек
				chartWidth = AnalyseDataActivity.settings.getChartWidth();
				chartCount = AnalyseDataActivity.settings.getChartHeight();
			}
			int minType = AnalyseDataActivity.settings.getMinType();
			int maxType = AnalyseDataActivity.settings.getMaxType();
			belowReference = false;

			AnalyseDataActivity.selectionBounds[0] = -1.0F; // Признак отсутствия выбранного столбца
			labelTextSize = getResources().getInteger(2131296272);
			summaryTextSize = getResources().getInteger(R.integer.analyze_text2);
			paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
			paint.setAntiAlias(true);
			String sampleText = getResources().getString(R.string.analyze_count) + " 100000";
			// Уменьшаю размер шрифта, пока пробная надпись не уложится в долю размеров окна
			boolean bounded = false;
			// Shrinks the summary font one step at a time until the sample text is narrower than
			// 7.5 % of width plus height. For example, 1000 + 600 px allows up to 120 px. The last
			// bounds measured here also set corrHeight below.
			while (!bounded) {
				paint.setTextSize(summaryTextSize);
				paint.getTextBounds(sampleText, 0, sampleText.length(), bounds);
				bounded = (bounds.width() < (chartWidth + chartCount) * 0.075);
				if (!bounded) summaryTextSize--;
			}
			// Print mode takes one more step off the fitted size.
			if (AnalyseDataActivity.settings.isPrintMode()) summaryTextSize--;
			// The text height of the fitted sample is the base unit for row spacing, margins, tick
			// length and badge placement throughout the layout.
			float corrHeight = bounds.height();
			// Labels are 30 % larger than the summary text. For example, a summary size of 20
			// gives a label size of 26.
			labelTextSize = (int) (summaryTextSize * 1.3);

			if (Utils.settings.getMaxRows() > 0)
				selectedIndex = ContextCompat.getColor(this.getContext(), R.color.Evening);
			else
				selectedIndex = ContextCompat.getColor(this.getContext(), R.color.Blue);
			showUsageLines = (AnalyseDataActivity.settings.getChartType() == 0) | (AnalyseDataActivity.settings.getChartType() == 4) |
				(AnalyseDataActivity.settings.getChartType() == 6) | (AnalyseDataActivity.settings.getChartType() == 9);
			validatePoints = (AnalyseDataActivity.settings.getChartType() == 2) | (AnalyseDataActivity.settings.getChartType() == 7);
			boolean useCompareRates = (AnalyseDataActivity.settings.getChartType() == 8);
			compareRates = useCompareRates;
			showQuantity = useCompareRates | validatePoints;
			compactLabels = (AnalyseDataActivity.settings.getChartType() == 3) | (AnalyseDataActivity.settings.getChartType() == 7);
			hasData = AnalyseDataActivity.settings.getChartType() == 10;
			if (AnalyseDataActivity.hasEntries)
			{
				// In table mode (chart type 10), a pending zoom with no saved bounds and a touch
				// below the plot area flips the heat map direction and cancels the zoom. plotTop
				// and plotHeight here still hold the previous frame's values.
				if (hasData && AnalyseDataActivity.zoomPending && AnalyseDataActivity.savedPlotLeft == -1
						&& AnalyseDataActivity.selectStartY > plotTop + plotHeight)
				{
					AnalyseDataActivity.zoomPending = false;
					AnalyseDataActivity.canZoom = false;
					AnalyseDataActivity.reverseHeatMap = !AnalyseDataActivity.reverseHeatMap;
				}
				// The right-hand scale is used only when neither rate equals 12345.09876.
				showUpToChanged = AnalyseDataActivity.maxRate != 12345.09876 && AnalyseDataActivity.minRate != 12345.09876;
				// Zooming is turned off whenever more than one counter is drawn.
				if (AnalyseDataActivity.counterCount > 1)
				{
					AnalyseDataActivity.zoomPending = false;
					AnalyseDataActivity.canZoom = false;
				}
				// Число месяцев, охватываемых рядами
				int maxSpan = -1;
				if (hasData | showQuantity)
				{
					// maxSpan keeps the largest leftPadding that computeMonthSpan leaves for any
					// non-empty counter. It stays -1 when no counter has entries.
					for (int i = 0; i < 3; i++) {
						List<DataPoint> counterEntries = AnalyseDataActivity.entriesByCounter[i];
						if (counterEntries != null && !counterEntries.isEmpty()) {
							List<DataPoint> entries = AnalyseDataActivity.entriesByCounter[i];
							String sDate = AnalyseDataActivity.settings.getStartDate(i);
							String eDate = AnalyseDataActivity.settings.getEndDate(i);
							// The last entry is passed first and the first entry second, together
							// with that counter's start and end dates.
							computeMonthSpan(entries.get(entries.size() - 1), AnalyseDataActivity.entriesByCounter[i].get(0), sDate, eDate);
							if (maxSpan < leftPadding) maxSpan = leftPadding;
							// belowReference is set if, for any counter, the first entry's
							// reference value is not 12345.09876 and is below that entry's value.
							// It widens the right margin later.
							if (AnalyseDataActivity.entriesByCounter[i].get(0).getReferenceValue() != 12345.09876
									&& AnalyseDataActivity.entriesByCounter[i].get(0).getReferenceValue() < AnalyseDataActivity.entriesByCounter[i].get(0).getValue())
								belowReference = true;
						}
					}
				}
				// Custom min/max types are reset to 0 when Utils.shouldShowDiagram rejects the
				// current settings and counter count.
				if (((minType > 0) | (maxType > 0))
						&& !Utils.shouldShowDiagram(AnalyseDataActivity.settings, AnalyseDataActivity.counterCount)) {
					minType = 0;
					maxType = 0;
				}
				// Type 1 takes the limit typed in the settings. Any other type takes the bound
				// computed from the data.
				double yRangeMin = (minType == 1) ? Utils.parseDecimal(AnalyseDataActivity.settings.getMinValueText()) : AnalyseDataActivity.minValue;
				double yRangeMax = (maxType == 1) ? Utils.parseDecimal(AnalyseDataActivity.settings.getMaxValueText()) : AnalyseDataActivity.maxValue;
				double vDeltaRange = yRangeMax - yRangeMin;
				double lineOffset = 0.0;
				if (!AnalyseDataActivity.settings.isEntryMode())
				{
					// Нормировка: находим максимальную длительность по всем счётчикам
					AnalyseDataActivity.maxTimeSpan = 0.0;
					for (int i = 0; i < 3; i++) {
						if (AnalyseDataActivity.settings.isCounterIncluded(i)) {
							double maxSpan1 = getDurationMinutes(i);
							if (maxSpan1 > AnalyseDataActivity.maxTimeSpan) AnalyseDataActivity.maxTimeSpan = maxSpan1;
						}
					}
				}
				int decimalPlace;
				// Compact labels always start at 2 decimals. Otherwise the start comes from
				// chartRows or chartCols, depending on the fixed-scale flag.
				if (compactLabels) {
					decimalPlace = 2;
				}
				else {
					decimalPlace = ((AnalyseDataActivity.settings.isFixedScale()) ? AnalyseDataActivity.chartRows :
							AnalyseDataActivity.chartCols);
				}
				// Подбор точности подписей по диапазону значений
				boolean breakForced = (decimalPlace == 4);
				// Adds one decimal for each threshold the range fits under: 10, 1, 0.1 and 0.01,
				// up to 4. For example, a range of 0.5 starting at 0 passes 10 and 1, then stops
				// at 2 because 0.5 > 0.1. A start of 4 skips the loop.
				while (!breakForced)
				{
					double value = AnalyseDataActivity.settings.isFixedScale() ? (yRangeMax - yRangeMin)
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
						// Case 3 always ends the loop, so the precision never goes past 4.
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
					int entriesSize = counterEntries != null ? counterEntries.size() : 0;
					String sizeLabel = getResources().getString(R.string.analyze_count) + " " + Utils.longToText(entriesSize);
					paint.getTextBounds(sizeLabel, 0, sizeLabel.length(), bounds);
					maxStartDateX[i] = bounds.width();
					List<DataPoint> summaryEntries = AnalyseDataActivity.entriesByCounter[i];
					String aName;
					if (summaryEntries != null)
						aName = buildSummaryText(summaryEntries, i);
					else
						aName = "0";
					paint.getTextBounds(aName, 0, aName.length(), bounds);
					maxEndDateX[i] = bounds.width();
				}
				// Widest count text, widest summary text and largest entry count over all
				// counters. drawLabels uses the widths, and denseLabels uses the entry count.
				int maxEntries = 0;
				int maxCountWidth = 0;
				int maxSummaryWidth = 0;
				for (int i = 0; i < 3; i++)
				{
					if (maxStartDateX[i] > maxCountWidth) maxCountWidth = maxStartDateX[i];
					if (maxEndDateX[i] > maxSummaryWidth) maxSummaryWidth = maxEndDateX[i];
					List<DataPoint> counterEntries = AnalyseDataActivity.entriesByCounter[i];
					int entriesSize = counterEntries != null ? counterEntries.size() : 0;
					if (entriesSize > maxEntries) maxEntries = entriesSize;
				}
				int widthAxisValue;
				// Table mode reserves room for the max-value caption. The other modes reserve room
				// for the widest of the delta, min and max labels at the chosen precision.
				if (hasData)
				{
					String axisValueEntry = getResources().getString(R.string.max_value);
					paint.getTextBounds(axisValueEntry, 0, axisValueEntry.length(), bounds);
					widthAxisValue = bounds.width();
				}
				else
				{
					String axisValueEntry;
					if (AnalyseDataActivity.settings.isFixedScale()) {
						axisValueEntry = "\u0394 " + Utils.formatWithPrecision(vDeltaRange, decimalPlace);
					} else {
						axisValueEntry = "\u0394 " + Utils.formatWithPrecision(AnalyseDataActivity.maxDiff, decimalPlace);
					}
					paint.getTextBounds(axisValueEntry, 0, axisValueEntry.length(), bounds);
					widthAxisValue = bounds.width();
					String minValueText = (AnalyseDataActivity.settings.isFixedScale()) ?
							Utils.formatWithPrecision(yRangeMin, decimalPlace) :
							Utils.formatWithPrecision(AnalyseDataActivity.minRate, decimalPlace);
					paint.getTextBounds(minValueText, 0, minValueText.length(), bounds);
					if (bounds.width() > widthAxisValue) widthAxisValue = bounds.width();
					String maxValueText = (AnalyseDataActivity.settings.isFixedScale()) ?
							Utils.formatWithPrecision(yRangeMax, decimalPlace) :
							Utils.formatWithPrecision(AnalyseDataActivity.maxRate, decimalPlace);
					paint.getTextBounds(maxValueText, 0, maxValueText.length(), bounds);
					if (bounds.width() > widthAxisValue) widthAxisValue = bounds.width();
				}
				if (AnalyseDataActivity.settings.isFixedScale())
				{
					String activeCounterLabel = "[" + Utils.getSelectedCounterName(AnalyseDataActivity.settings) + "]";
					paint.getTextBounds(activeCounterLabel, 0, activeCounterLabel.length(), bounds);
					if (bounds.width() > widthAxisValue) widthAxisValue = bounds.width();
				}
				// Ширина подписей правой шкалы
				int rightLabelWidth;
				// With the right-hand scale on a fixed scale with a second axis, the rate labels
				// and unit get their own right margin. Otherwise the unit label only widens the
				// left axis text.
				if (showUpToChanged)
				{
					if (AnalyseDataActivity.settings.isFixedScale() & AnalyseDataActivity.settings.isSecondAxis())
					{
						// The rate labels use chartCols decimals, not the computed decimalPlace.
						String axisValueEntry2 = "\u0394 " + Utils.formatWithPrecision(AnalyseDataActivity.maxDiff, AnalyseDataActivity.chartCols);
						paint.getTextBounds(axisValueEntry2, 0, axisValueEntry2.length(), bounds);
						int axisValueWidth = bounds.width();
						String minRateText = Utils.formatWithPrecision(AnalyseDataActivity.minRate, AnalyseDataActivity.chartCols);
						paint.getTextBounds(minRateText, 0, minRateText.length(), bounds);
						if (bounds.width() > axisValueWidth) axisValueWidth = bounds.width();
						String maxRateText = Utils.formatWithPrecision(AnalyseDataActivity.maxRate, AnalyseDataActivity.chartCols);
						paint.getTextBounds(maxRateText, 0, maxRateText.length(), bounds);
						if (bounds.width() > axisValueWidth) axisValueWidth = bounds.width();
						String unitLabel = "[" + (compactLabels ? AnalyseDataActivity.entries.get(0).getUnitName() : AnalyseDataActivity.secondaryUnit) + "]";
						paint.getTextBounds(unitLabel, 0, unitLabel.length(), bounds);
						rightLabelWidth = (bounds.width() > axisValueWidth) ? bounds.width() : axisValueWidth;
					}
					else
					{
						String unitLabel = "[" + (compactLabels ? AnalyseDataActivity.entries.get(0).getUnitName() : AnalyseDataActivity.secondaryUnit) + "]";
						paint.getTextBounds(unitLabel, 0, unitLabel.length(), bounds);
						if (bounds.width() > widthAxisValue) widthAxisValue = bounds.width();
						rightLabelWidth = -1;
					}
				}
				else
					rightLabelWidth = -1;
				float axisLabelWidth = widthAxisValue;
				float rowStep = 1.5F * corrHeight;
				// The left edge sits 1.5 text heights past the widest axis label. For example, an
				// 80 px label with corrHeight 12 gives 80 + 18 = 98.
				plotLeft = (int) (axisLabelWidth + rowStep); // координатная ось чуть сдвигается относительно самой длинной подписи
				if (showUsageLines && showUpToChanged && AnalyseDataActivity.settings.isFixedScale() && AnalyseDataActivity.settings.isSecondAxis())
					rightMargin = (int) (rightLabelWidth + rowStep);
				else
				{
					int padding = getResources().getInteger(R.integer.analyze_graph_padding);
					rightMargin = padding;
					// Extra right margin when quantities are drawn above a reference: 3.2 text
					// heights in landscape, 2 in portrait.
					if (showQuantity && belowReference)
					{
						if (chartWidth > chartCount)
							rightMargin = padding + (int) (3.2F * corrHeight);
						else
							rightMargin = padding + (int) (corrHeight * 2.0F);
					}
				}
				// For example, 1000 − 98 − 20 = 882 px wide.
				plotWidth = chartWidth - plotLeft - rightMargin;
				if (maxSpan > 0)
				{
					switch (AnalyseDataActivity.settings.getChartType()) {
					case 8:
						// Chart type 8 counts columns in years: at least 36 months, raised to 60
						// in landscape. For example, 14 months becomes 36, giving 3 columns; in
						// landscape it becomes 60, giving 5 columns. firstVisibleIndex first holds
						// the real number of years.
						firstVisibleIndex = maxSpan / 12;
						if (maxSpan < 36) maxSpan = 36;
						if ((maxSpan == 36) && (chartWidth > chartCount)) maxSpan = 60;
						columnGap = (double) plotWidth / (maxSpan / 12);
						break;
					case 10:
						// The table always has 12 month columns.
						firstVisibleIndex = 12;
						columnGap = plotWidth / 12.0;
						break;
					default:
						// Other types count columns in months, at least 3, raised to 5 in
						// landscape when exactly 3.
						firstVisibleIndex = maxSpan;
						if (maxSpan < 3) maxSpan = 3;
						if ((maxSpan == 3) && (chartWidth > chartCount)) maxSpan = 5;
						columnGap = (double) plotWidth / maxSpan;
						break;
					}
					double gap = columnGap;
					// Bar width is 80 % of a column split among the shown counters. For example, a
					// 180 px column with 2 counters gives 72. The zero line and badges are lifted
					// by this amount.
					zoomBoost = 0.8 * gap / AnalyseDataActivity.counterCount;
					// firstVisibleIndex is reused as the left offset that centres the real
					// columns. For example, (900 − 2·180) / 2 = 270 px.
					firstVisibleIndex = (int) ((plotWidth - firstVisibleIndex * gap) * 0.5);
				}
				else
					firstVisibleIndex = 0;
				paint.setTextSize(labelTextSize);

				// labels[0] is the title text for the chart type and diagram type. labels[3] is
				// set only for types 0, 4, 6 and 9, whose left-axis caption uses it.
				switch (AnalyseDataActivity.settings.getChartType())
				{
					case 0:
						if (AnalyseDataActivity.useAltLabel)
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
				AppSettings appSettings = Utils.settings;
				labels[1] = "[" + appSettings.getRowTitle(AnalyseDataActivity.settings.getCounterNumber() - 1) + "]";
				labels[2] = "[#" + AnalyseDataActivity.currentCounterName + "]";
				// When the current counter is not the default one, the title says only active
				// entries are counted.
				if (!(AnalyseDataActivity.defaultCounterName.equals(AnalyseDataActivity.currentCounterName)))
					labels[2] = labels[2] + " " + getResources().getString(R.string.only_active);
				String fullLabelText = labels[0] + " " + labels[1] + " " + labels[2];
				int labelLineCount;
				paint.getTextBounds(fullLabelText, 0, fullLabelText.length(), bounds);
				// The title uses one line if all three parts fit the plot width, two lines if the
				// last two parts fit together, and three lines otherwise.
				if (bounds.width() < plotWidth)
					labelLineCount = 1;
				else {
					String shortLabelText = labels[1] + " " + labels[2];
					paint.getTextBounds(shortLabelText, 0, shortLabelText.length(), bounds);
					if (bounds.width() < plotWidth)
						labelLineCount = 2;
					else
						labelLineCount = 3;
				}
				// Расчёт высоты заголовка для отступа диаграммы
				paint.getTextBounds("Ag", 0, 2, bounds);
				float titleHeight = bounds.height();
				float titleRows = labelLineCount * 1.3F;
				// The header is 1.3 lines per title row plus 2.8 lines of padding. For example, 2
				// rows at 15 px gives (2.6 + 2.8) · 15 = 81.
				plotTop = (int) ((titleRows + 2.8F) * titleHeight);
				float textVO = 0.0F;
				if (AnalyseDataActivity.settings.isPrintMode())
				{
					if (!appSettings.getHint().isEmpty())
					{
						textVO = titleHeight * 1.8F;
						// A print hint adds 1.8 lines above the title. textVO moves every header
						// element down by the same amount.
						plotTop += (int) textVO;
					}
					// Two print info lines add 2.6 lines.
					if (appSettings.isReady()) plotTop += (int) (2.6F * titleHeight);
				}
				// headerHeight keeps the header end before plotTop is pushed down for the
				// right-scale caption. The header background is sized from it.
				headerHeight = plotTop;
				if (showUsageLines && showUpToChanged)
					plotTop = headerHeight + (int) (1.3F * titleHeight);
				// One legend row per shown counter plus one text height.
				bottomMargin = (int) (AnalyseDataActivity.counterCount * rowStep + corrHeight);
				if (AnalyseDataActivity.settings.isPrintMode())
					bottomMargin += (int) (1.75F * corrHeight);
				if (hasData)
				{
					// The table leaves three more text heights below for its labels. tickStep is
					// the height of one year row.
					int tableHeight = plotHeight = (int) (chartCount - plotTop - bottomMargin - 3.0F * corrHeight);
					int years = maxSpan / 12;
					// Fewer than 12 months gives 0 years, which is replaced by 1 to avoid dividing
					// by zero.
					tickStep = (float) tableHeight / (years == 0 ? years + 1 : years);
				}
				else
					plotHeight = chartCount - plotTop - bottomMargin;
				// Сохраняю границы для повторного входа
				if (AnalyseDataActivity.savedPlotLeft == -1) AnalyseDataActivity.savedPlotLeft = plotLeft;
				if (AnalyseDataActivity.savedPlotWidth == -1) AnalyseDataActivity.savedPlotWidth = plotWidth;
				if (AnalyseDataActivity.savedPlotTop == -1) AnalyseDataActivity.savedPlotTop = plotTop;
				if (AnalyseDataActivity.savedPlotHeight == -1) AnalyseDataActivity.savedPlotHeight = plotHeight;
				// True when the shorter plot side, divided by 1.1 hatch spans, is larger than the
				// largest entry count.
				denseLabels = Math.min(plotWidth, plotHeight) / (hatchSpan * 1.1F) > maxEntries;

				// Фон под диаграммой
				if (AnalyseDataActivity.settings.isPrintMode())
				{
					paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey));
					canvas.drawRect(0, 0, chartWidth, chartCount, paint);
				}
				// The whole view is filled first. Print mode leaves the bottom row grey for the
				// footer.
				setBarPaintColor(false, false);
				if (AnalyseDataActivity.settings.isPrintMode())
					canvas.drawRect(0, 0, chartWidth, chartCount - (int) rowStep, paint);
				else
					canvas.drawRect(0, 0, chartWidth, chartCount, paint);
				boolean addSubST = true;
				if (AnalyseDataActivity.settings.isPrintMode())
					addSubST = (appSettings.getPageIndex() == -1) | (appSettings.getPageIndex() == -2);
				// Раскраска фона по периодам (месяц, квартал, год)
				boolean sayApp = AnalyseDataActivity.settings.getPeriodType() > 0 && AnalyseDataActivity.counterCount == 1 && !hasData;
				if (sayApp && AnalyseDataActivity.settings.getChartType() == 8)
					sayApp = (AnalyseDataActivity.settings.getPeriodType() == 3);
				if (!sayApp)
				{
					if (addSubST)
						setBarPaintColor(true, false);
					else
						paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey));
					canvas.drawRect(plotLeft, plotTop, plotLeft + plotWidth, plotTop + plotHeight, paint);
				}
				else
				{
					Date startDate = null;
					// The start date comes from the last shown counter that parses. A parse
					// failure leaves the previous value, and with no date the plot stays unbanded.
					for (int i = 0; i < 3; i++) {
						if (AnalyseDataActivity.settings.isCounterShown(i)) {
							try {
								if (AnalyseDataActivity.settings.isEntryMode())
								{
									DateFormat parser = Utils.dbDateTimeParser;
									List<DataPoint> counterEntries = AnalyseDataActivity.entriesByCounter[i];
									// In entry mode the start is the entry entryIndex places
									// before the end of the list.
									startDate = parser.parse(counterEntries.get(counterEntries.size() - 1 - AnalyseDataActivity.entryIndex[i]).getDateText());
								}
								else
									startDate = Utils.localDateTimeParser.parse(AnalyseDataActivity.settings.getStartDate(i) + " 00:00:00");
							} catch (ParseException e) { /* ignore */ }
						}
					}
					if (startDate != null)
					{
						double startX = plotLeft;
						Calendar periodStart = Calendar.getInstance();
						Calendar periodEnd = Calendar.getInstance();
						paint.setTextAlign(Paint.Align.CENTER);
						paint.setTextSize(summaryTextSize - 1.0F);
						boolean startAlreadyReached;
						if (!showQuantity)
						{
							periodStart.setTime(startDate);
							periodEnd.setTime(startDate);
							// The first boundary is snapped to the first day of its month, quarter
							// (Jan/Apr/Jul/Oct) or January. The first band therefore runs from the
							// real start date to that boundary.
							periodEnd.set(Calendar.DATE, 1);
							if (AnalyseDataActivity.settings.getPeriodType() == 2) {
								if (periodEnd.get(Calendar.MONTH) < Calendar.APRIL) periodEnd.set(Calendar.MONTH, Calendar.JANUARY);
								else if (periodEnd.get(Calendar.MONTH) < Calendar.JULY) periodEnd.set(Calendar.MONTH, Calendar.APRIL);
								else if (periodEnd.get(Calendar.MONTH) < Calendar.OCTOBER) periodEnd.set(Calendar.MONTH, Calendar.JULY);
								else periodEnd.set(Calendar.MONTH, Calendar.OCTOBER);
							}
							if (AnalyseDataActivity.settings.getPeriodType() == 3) periodEnd.set(Calendar.MONTH, Calendar.JANUARY);
							double segStart = startX;
							boolean endReached = false;
							startAlreadyReached = true;
							// Advances one period at a time until the band reaches the right edge.
							while (startX < plotLeft + plotWidth)
							{
								switch (AnalyseDataActivity.settings.getPeriodType())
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
								// Band width is the period's length in minutes as a share of
								// maxTimeSpan. For example, a 43 200 min month out of 129 600 is
								// one third of the plot.
								double scaleFactor = (periodEnd.getTimeInMillis() / 60000L - startMinutes) / AnalyseDataActivity.maxTimeSpan;
								double estimEnd = scaleFactor * plotWidth + segStart;
								if (estimEnd > plotLeft + plotWidth)
									estimEnd = plotLeft + plotWidth;
								if (estimEnd - segStart > 0.0)
								{
									if (addSubST)
										setBarPaintColor(true, endReached);
									else if (endReached)
										paint.setColor(ContextCompat.getColor(this.getContext(), R.color.LiteGrey));
									else
										paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey));
									canvas.drawRect((float) segStart, plotTop, (float) estimEnd, plotTop + plotHeight, paint);
									// Colours alternate between neighbouring bands.
									endReached = !endReached;
									startX = segStart;
									// Labels are tried only for bands fully inside the plot. Once
									// drawPeriodLabel returns false, no more are tried in this
									// pass, and the label pass below is skipped.
									if (startAlreadyReached && segStart > plotLeft && estimEnd < plotLeft + plotWidth)
										startAlreadyReached = drawPeriodLabel(canvas, startX, estimEnd, periodStart, corrHeight, false);
								}
								else
									startX = segStart;
								periodStart.setTime(periodEnd.getTime());
								segStart = estimEnd;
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
									periodStart.set(Calendar.DATE, 1);
									if (AnalyseDataActivity.settings.getPeriodType() == 2) {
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
									else if (AnalyseDataActivity.settings.getPeriodType() == 3) month = Calendar.JANUARY;
									boolean endReached = false;
									int cycleCount = 0;
									startAlreadyReached = true;
									double segStart = startX;
									while (startX < plotLeft + plotWidth)
									{
										periodStart.set(Calendar.MONTH, month);
										periodStart.set(Calendar.YEAR, year);
										switch (AnalyseDataActivity.settings.getPeriodType())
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
											month -= 12;
											year++;
										}
										int left = plotLeft;
										// Band end is the month offset from the start divided by
										// leftPadding. For example, 2 months of 6 gives one third
										// of the width.
										double scaleFactor = (double) (month - startMonth + (year - startYear) * 12) / leftPadding;
										int width = plotWidth;
										double estimEnd = left + width * scaleFactor;
										if (estimEnd > left + width)
											estimEnd = left + width;
										if (estimEnd - segStart > 0.0)
										{
											if (addSubST)
												setBarPaintColor(true, endReached);
											else if (endReached)
												paint.setColor(ContextCompat.getColor(this.getContext(), R.color.LiteGrey));
											else
												paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey));
											// Три месяца растягиваются на пять столбцов
											if ((maxSpan == 5) && (leftPadding == 3))
											{
												if (cycleCount == 0)
												{
													estimEnd = (double) plotWidth / maxSpan * 2.0 + plotLeft;
												}
												else if (cycleCount == 1)
												{
													int blockLeft = plotLeft;
													int blockWidth = plotWidth;
													double columns = maxSpan;
													segStart = blockWidth / columns * 2.0 + blockLeft;
													estimEnd = blockWidth / columns * 3.0 + blockLeft;
												}
											}
											int top = plotTop;
											float bottom = top + plotHeight;
											startX = segStart;
											canvas.drawRect((float) segStart, top, (float) estimEnd, bottom, paint);
											endReached = !endReached;
											if (startAlreadyReached && startX > plotLeft && estimEnd < plotLeft + plotWidth)
												startAlreadyReached = drawPeriodLabel(canvas, startX, estimEnd, periodStart, corrHeight, false);
											segStart = estimEnd;
										}
										else
										{
											startX = segStart;
											segStart = estimEnd;
										}
										cycleCount++;
									}
								}
								else
									startAlreadyReached = true;
							}
							else
								startAlreadyReached = true;
						}
						// Подписи периодов
						if (startAlreadyReached)
						{
							if (addSubST)
								paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Green));
							else
								paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey3));
							double labelX = plotLeft;
							if (!showQuantity)
							{
								periodStart.setTime(startDate);
								periodEnd.setTime(startDate);
								periodEnd.set(Calendar.DATE, 1);
								if (AnalyseDataActivity.settings.getPeriodType() == 2) {
									if (periodEnd.get(Calendar.MONTH) < Calendar.APRIL) periodEnd.set(Calendar.MONTH, Calendar.JANUARY);
									else if (periodEnd.get(Calendar.MONTH) < Calendar.JULY) periodEnd.set(Calendar.MONTH, Calendar.APRIL);
									else if (periodEnd.get(Calendar.MONTH) < Calendar.OCTOBER) periodEnd.set(Calendar.MONTH, Calendar.JULY);
									else periodEnd.set(Calendar.MONTH, Calendar.OCTOBER);
								}
								if (AnalyseDataActivity.settings.getPeriodType() == 3) periodEnd.set(Calendar.MONTH, Calendar.JANUARY);
								double segStart = labelX;
								while (labelX < plotLeft + plotWidth) {
									switch (AnalyseDataActivity.settings.getPeriodType()) {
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
									double estimEnd = plotWidth * scaleFactor + segStart;
									if (estimEnd > plotLeft + plotWidth)
										estimEnd = plotLeft + plotWidth;
									if (estimEnd - segStart > 0.0)
										drawPeriodLabel(canvas, segStart, estimEnd, periodStart, corrHeight, true);
									periodStart.setTime(periodEnd.getTime());
									labelX = segStart;
									segStart = estimEnd;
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
										Calendar labelMonth = Calendar.getInstance();
										labelMonth.set(Calendar.DATE, 1);
										if (AnalyseDataActivity.settings.getPeriodType() == 2) {
											if (month == Calendar.FEBRUARY) month--;
											else if (month == Calendar.MARCH) month -= 2;
											else if (month == Calendar.MAY) month--;
											else if (month == Calendar.JUNE) month -= 2;
											else if (month == Calendar.AUGUST) month--;
											else if (month == Calendar.SEPTEMBER) month -= 2;
											else if (month == Calendar.NOVEMBER) month--;
											else if (month == Calendar.DECEMBER) month -= 2;
										}
										else if (AnalyseDataActivity.settings.getPeriodType() == 3) month = Calendar.JANUARY;
										int cycleCount = 0;
										double segStart = labelX;
										while (labelX < plotLeft + plotWidth)
										{
											labelMonth.set(Calendar.MONTH, month);
											labelMonth.set(Calendar.YEAR, year);
											switch (AnalyseDataActivity.settings.getPeriodType())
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
											int span = leftPadding;
											int width = plotWidth;
											double estimEnd = left + monthOffset / span * width;
											if (estimEnd > left + width)
												estimEnd = left + width;
											if (estimEnd - segStart > 0.0) {
												// In the 3-over-5 case, each of the first three
												// months gets one column, starting at column 1.
												// Later months jump to the right edge.
												if (maxSpan == 5 && span == 3) {
													if (cycleCount < 3) {
														labelX = (float) left + (double) width / maxSpan * (cycleCount + 1);
														estimEnd = (float) left + (double) width / maxSpan * (cycleCount + 2);
														drawPeriodLabel(canvas, labelX, estimEnd, labelMonth, corrHeight, true);
													}
													else
														labelX = left + width;
													segStart = estimEnd;
												}
												else {
													drawPeriodLabel(canvas, segStart, estimEnd, labelMonth, corrHeight, true);
													labelX = segStart;
													segStart = estimEnd;
												}
											}
											else
											{
												labelX = segStart;
												segStart = estimEnd;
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
				paint.setStrokeWidth(gridLineThickness);
				if (!hasData) {
					double hLines = AnalyseDataActivity.settings.getHorizontalLines();
					if (hLines > 0.0) {
						double bottomOffset;
						if (!showQuantity) {
							// Without quantities, n lines give n − 1 gaps, with the top line at i
							// = 0. With quantities, the zoomBoost strip above the bottom is left
							// out.
							if (hLines > 1.0) hLines -= 1.0;
							bottomOffset = 0.0;
						}
						else
							bottomOffset = zoomBoost;
						for (int i = 0; i < hLines; i++) {
							double yOffset = (plotHeight - bottomOffset) / hLines * i;
							// Rounds to the nearest pixel. For example, 37.6 becomes 38.
							double iHeight = (int) yOffset;
							if (yOffset - iHeight > 0.49) iHeight = (int) (yOffset + 1.0);
							canvas.drawLine(plotLeft, (float) (plotTop + iHeight), plotLeft + plotWidth, (float) (plotTop + iHeight), paint);
						}
					}
					double vLines = AnalyseDataActivity.settings.getVerticalLines();
					if (vLines > 0.0) {
						if (!showQuantity) {
							if (vLines > 1.0) vLines -= 1.0;
						}
						else
							lineOffset = zoomBoost;
						double lineBottom = plotHeight - lineOffset;
						for (int i = 0; i < vLines; i++) {
							double xOffset = plotWidth / vLines * i;
							double iWidthOffset = (int) xOffset;
							if (xOffset - iWidthOffset > 0.49) iWidthOffset = (int) (xOffset + 1.0);
							canvas.drawLine((float) (plotLeft + iWidthOffset), plotTop, (float) (plotLeft + iWidthOffset), (float) (plotTop + lineBottom), paint);
						}
					}
				}
				// Рамка поля диаграммы
				canvas.drawLine(plotLeft, plotTop, plotLeft + plotWidth, plotTop, paint);
				canvas.drawLine(plotLeft, plotTop + plotHeight, plotLeft + plotWidth, plotTop + plotHeight, paint);
				// The side edges reach half a text height below the plot as end ticks.
				float tickLength = corrHeight * 0.5F;
				canvas.drawLine(plotLeft, plotTop, plotLeft, plotTop + plotHeight + tickLength, paint);
				canvas.drawLine(plotLeft + plotWidth, plotTop, plotLeft + plotWidth, plotTop + plotHeight + tickLength, paint);

				// Линия нулей
				if (showQuantity) {
					// The zero line sits zoomBoost above the plot bottom, where bars start.
					double dy3 = plotHeight - zoomBoost;
					canvas.drawLine(plotLeft, (float) (plotTop + dy3), plotLeft + plotWidth, (float) (plotTop + dy3), paint);
				}
				// Диагональ для нарастающих рядов
				if (AnalyseDataActivity.settings.isEntryMode())
				{
					boolean diagonal;
					if (((AnalyseDataActivity.settings.getChartType() == 0) | (AnalyseDataActivity.settings.getChartType() == 9))
							&& AnalyseDataActivity.diagramType == 0 && AnalyseDataActivity.settings.isFixedScale())
						diagonal = true;
					else
						diagonal = false;
					if (!diagonal && ((AnalyseDataActivity.settings.getChartType() == 0) | (AnalyseDataActivity.settings.getChartType() == 9)))
						diagonal = AnalyseDataActivity.diagramType == 2 && !AnalyseDataActivity.sortDescending;
					if (!diagonal)
						diagonal = AnalyseDataActivity.settings.getChartType() == 3 && !AnalyseDataActivity.sortDescending;
					if (!diagonal)
						diagonal = AnalyseDataActivity.settings.getChartType() == 4 && AnalyseDataActivity.diagramType == 1;
					if (!diagonal)
						diagonal = AnalyseDataActivity.settings.getChartType() == 6 && AnalyseDataActivity.settings.isFixedScale();
					// With a second series shown, the diagonal stays only on a second axis. Any
					// custom min or max removes it.
					if (diagonal && AnalyseDataActivity.settings.isSeriesShown())
						diagonal = AnalyseDataActivity.settings.isSecondAxis();
					if (diagonal)
						diagonal = minType == 0 && maxType == 0;
					if (diagonal)
						canvas.drawLine(plotLeft, plotHeight + plotTop, plotLeft + plotWidth, plotTop, paint);
				}
				// Линии средних значений
				if (showQuantity)
				{
					for (int i = 0; i < 3; i++) {
						if (AnalyseDataActivity.settings.isCounterShown(i) && AnalyseDataActivity.entriesByCounter[i].size() > 1) {
							double average_quantity = Utils.averageQuantity(AnalyseDataActivity.entriesByCounter[i]);
							if (average_quantity > yRangeMin && average_quantity < yRangeMax)
							{
								int height = plotHeight;
								double baseStub = zoomBoost;
								// Maps the average into the area above the zoomBoost strip. For
								// example, the midpoint of the range on a 400 px plot with a 40 px
								// strip lands 180 + 40 px above the bottom.
								double dy = plotTop + height - (average_quantity - yRangeMin) / vDeltaRange * (height - baseStub) - baseStub;
								setTypePaintColor(i + 1, 1, false, false);
								paint.setStyle(Paint.Style.STROKE);
								paint.setStrokeWidth(lineThickness);
								paint.setPathEffect(dashEffect);
								canvas.drawLine(plotLeft, (float) dy, plotWidth + plotLeft, (float) dy, paint);
								paint.setPathEffect(null);
								paint.setStyle(Paint.Style.FILL);
							}
						}
					}
				}
				if (isCompareMode()) {
					// Groups are drawn from last to first, so group 0 ends up on top. Each group
					// uses colour index key + 3.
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
					// The counter graphs are drawn after the grid and bands, so they appear over
					// them.
					if (AnalyseDataActivity.settings.isCounterShown(counterIndex) && !AnalyseDataActivity.entriesByCounter[counterIndex].isEmpty()) {
						float durationOnGraph;
						if (!AnalyseDataActivity.settings.isEntryMode())
							durationOnGraph = getStartOffset(counterIndex);
						else
							durationOnGraph = 0.0F;
						switch (AnalyseDataActivity.settings.getChartType())
						{
							case 0:
							case 4:
							case 6:
							case 9:
								if (isCompareMode()) {
									drawChart(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
											AnalyseDataActivity.maxTimeSpan, 0.0,
											vDeltaRange, yRangeMin, 0.0,
											1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
									break;
								}
								// A fixed scale uses each counter's own min plus the shared
								// valueSpan, unless type 1 limits apply.
								if (AnalyseDataActivity.settings.isFixedScale())
								{
									double dVDeltaMin = (minType == 1) ? yRangeMin : AnalyseDataActivity.minValues[counterIndex];
									double dVDeltaMax = (maxType == 1) ? yRangeMax
											: AnalyseDataActivity.minValues[counterIndex] + AnalyseDataActivity.valueSpan;
									if (AnalyseDataActivity.settings.isSeriesShown() && AnalyseDataActivity.settings.hasSecondSeries(counterIndex))
									{
										if (AnalyseDataActivity.settings.isSecondAxis())
											drawSeries(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
													AnalyseDataActivity.maxTimeSpan, durationOnGraph,
													AnalyseDataActivity.maxDiff, AnalyseDataActivity.minRates[counterIndex]);
										else
											drawSeries(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
													AnalyseDataActivity.maxTimeSpan, durationOnGraph,
													dVDeltaMax - dVDeltaMin, dVDeltaMin);
									}
									drawChart(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
											AnalyseDataActivity.maxTimeSpan, durationOnGraph,
											dVDeltaMax - dVDeltaMin, dVDeltaMin, 0.0,
											1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
									break;
								}
								// Without a fixed scale, these types are drawn only when a second
								// series exists, against the rate range with mode 2.
								if (AnalyseDataActivity.settings.hasSecondSeries(counterIndex)) {
									List<DataPoint> counterEntries = AnalyseDataActivity.entriesByCounter[counterIndex];
									int counterNumber = counterIndex + 1;
									double timeSpan = AnalyseDataActivity.maxTimeSpan;
									double startOffset = durationOnGraph;
									drawSeries(canvas, counterEntries, counterNumber, timeSpan, startOffset,
											AnalyseDataActivity.maxDiff, AnalyseDataActivity.minRates[counterIndex]);
									drawChart(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterNumber,
											AnalyseDataActivity.maxTimeSpan, startOffset,
											AnalyseDataActivity.maxDiff, AnalyseDataActivity.minRates[counterIndex], 0.0,
											2, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
								}
								break;
							case 1:
							case 2:
							case 5:
							case 7:
							case 8:
								drawChart(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
										AnalyseDataActivity.maxTimeSpan, durationOnGraph,
										vDeltaRange, yRangeMin, 0.0,
										1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
								break;
							case 3:
								drawChart(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
										AnalyseDataActivity.maxTimeSpan, durationOnGraph,
										vDeltaRange, yRangeMin, AnalyseDataActivity.offsetValues[counterIndex],
										1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
								break;
							case 10:
								drawMonthTable(canvas, counterIndex + 1, AnalyseDataActivity.entriesByCounter[counterIndex],
										maxSpan, yRangeMin, vDeltaRange, decimalPlace);
								break;
							default:
								break;
						}
					}
				}

				// Часть диаграммы "штриховка" вокруг фона основного графика
				setBarPaintColor(false, false);
				canvas.drawRect(0.0F, 0.0F, chartWidth, plotTop - gridLineThickness / 2.0F,
						paint);                             // Прямоугольник сверху
				canvas.drawRect(0.0F, plotTop + plotHeight + gridLineThickness / 2.0F,
						chartWidth, chartCount, paint); // Прямоугольник снизу
				if (AnalyseDataActivity.settings.isPrintMode())
				{
					paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey));
					int height = chartCount;
					canvas.drawRect(0.0F, height - (int) rowStep, chartWidth, height, paint);
				}
				// Подписи рядов выводятся после графиков
				for (int counterIndex = 0; counterIndex < 3; counterIndex++) {
					if (AnalyseDataActivity.settings.isCounterShown(counterIndex) && !AnalyseDataActivity.entriesByCounter[counterIndex].isEmpty()) {
						switch (AnalyseDataActivity.settings.getChartType()) {
							case 0:
							case 4:
							case 6:
							case 9:
								if (isCompareMode()) {
									drawLabels(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
											corrHeight, AnalyseDataActivity.spanValues[counterIndex],
											vDeltaRange, yRangeMin, yRangeMax, 0.0,
											maxCountWidth, maxSummaryWidth,
											1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
									break;
								}
								if (AnalyseDataActivity.settings.isFixedScale())
								{
									// Here the upper bound is maxValues, while the graph above
									// used the min plus valueSpan.
									double dVDeltaMin = (minType == 1) ? yRangeMin : AnalyseDataActivity.minValues[counterIndex];
									double dVDeltaMax = (maxType == 1) ? yRangeMax : AnalyseDataActivity.maxValues[counterIndex];
									List<DataPoint> counterEntries = AnalyseDataActivity.entriesByCounter[counterIndex];
									double spanValue = AnalyseDataActivity.spanValues[counterIndex];
									int entryIndex = AnalyseDataActivity.entryIndex[counterIndex];
									int counterNumber = counterIndex + 1;
									drawLabels(canvas, counterEntries, counterNumber, corrHeight, spanValue,
											dVDeltaMax - dVDeltaMin, dVDeltaMin, dVDeltaMax, 0.0,
											maxCountWidth, maxSummaryWidth,
											1, decimalPlace, entryIndex);
									if (!AnalyseDataActivity.settings.isSeriesShown())
										break;
									if (AnalyseDataActivity.settings.hasSecondSeries(counterIndex) && AnalyseDataActivity.settings.isSecondAxis())
										drawLabels(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterNumber,
												corrHeight, AnalyseDataActivity.spanValues[counterIndex],
												AnalyseDataActivity.diffValues[counterIndex], AnalyseDataActivity.minRates[counterIndex],
												AnalyseDataActivity.maxRates[counterIndex], 0.0,
												maxCountWidth, maxSummaryWidth,
												2, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
								}
								else if (AnalyseDataActivity.settings.hasSecondSeries(counterIndex))
									drawLabels(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
											corrHeight, AnalyseDataActivity.spanValues[counterIndex],
											AnalyseDataActivity.diffValues[counterIndex], AnalyseDataActivity.minRates[counterIndex],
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
								double chartDataMin = minType == 1 ? yRangeMin : AnalyseDataActivity.valueStats[counterIndex].getMin();
								double chartDataMax = maxType == 1 ? yRangeMax : AnalyseDataActivity.valueStats[counterIndex].getMax();
								drawLabels(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
										corrHeight, AnalyseDataActivity.spanValues[counterIndex],
										chartDataMax - chartDataMin, chartDataMin, chartDataMax, 0.0,
										maxCountWidth, maxSummaryWidth,
										1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
								break;
							}
							case 3:
							{
								double graphMin = minType == 1 ? yRangeMin + AnalyseDataActivity.offsetValues[counterIndex]
										: AnalyseDataActivity.valueStats[counterIndex].getMin();
								double graphMax = maxType == 1 ? yRangeMax + AnalyseDataActivity.offsetValues[counterIndex]
										: AnalyseDataActivity.valueStats[counterIndex].getMax();
								drawLabels(canvas, AnalyseDataActivity.entriesByCounter[counterIndex], counterIndex + 1,
										corrHeight, AnalyseDataActivity.spanValues[counterIndex],
										graphMax - graphMin, graphMin, graphMax, AnalyseDataActivity.offsetValues[counterIndex],
										maxCountWidth, maxSummaryWidth,
										1, decimalPlace, AnalyseDataActivity.entryIndex[counterIndex]);
								break;
							}
							case 10:
								drawMonthTableLabels(canvas, counterIndex + 1, corrHeight, maxSpan, yRangeMin, vDeltaRange,
										decimalPlace, minType, maxType);
								break;
							default:
								break;
						}
					}
				}
				// Подписи счётчика и единиц измерения
				paint.setTextSize(summaryTextSize);
				boolean labelDrawn = false;
				int unitRow = 1;
				for (int i = 0; i < 3; i++) {
					// Only the first shown non-empty counter draws the unit captions. labelDrawn
					// stops the others.
					if (AnalyseDataActivity.settings.isCounterShown(i) && !AnalyseDataActivity.entriesByCounter[i].isEmpty() && !labelDrawn) {
						Paint.Align align = Paint.Align.RIGHT;
						paint.setTextAlign(align);
						double counterLabelYOffset = corrHeight * 1.5;
						if (!showUsageLines | AnalyseDataActivity.settings.isFixedScale()) {
							setTypePaintColor(i + 1, 1, false, false);
							if (hasData)
								canvas.drawText("[" + Utils.getSelectedCounterName(AnalyseDataActivity.settings) + "]", plotLeft - 8.0F,
										plotTop + plotHeight + 4.0F * corrHeight, paint);
							else
								canvas.drawText("[" + Utils.getSelectedCounterName(AnalyseDataActivity.settings) + "]", plotLeft - 8.0F,
										(float) (plotTop + (AnalyseDataActivity.counterCount + 1) * counterLabelYOffset), paint);
							if (showUsageLines && showUpToChanged)
							{
								paint.setTextAlign(Paint.Align.LEFT);
								canvas.drawText(labels[3], plotLeft - 8.0F - axisLabelWidth,
										(float) (plotTop - 0.9 * counterLabelYOffset), paint);
							}
						}
						if (showUsageLines && showUpToChanged)
						{
							String budget;
							if (compactLabels)
								budget = AnalyseDataActivity.entries.get(0).getUnitName();
							else
								budget = AnalyseDataActivity.secondaryUnit;
							setTypePaintColor(i + 1, 2, false, false);
							if (AnalyseDataActivity.settings.isFixedScale() && AnalyseDataActivity.settings.isSecondAxis())
							{
								paint.setTextAlign(align);
								canvas.drawText(AnalyseDataActivity.secondaryTitle, plotLeft + plotWidth + 8.0F + rightLabelWidth,
										(float) (plotTop - 0.9 * counterLabelYOffset), paint);
								paint.setTextAlign(Paint.Align.LEFT);
								canvas.drawText("[" + budget + "]", plotLeft + plotWidth + 8.0F,
										(float) (plotTop + (AnalyseDataActivity.counterCount + 1) * counterLabelYOffset), paint);
							}
							else
							{
								if (AnalyseDataActivity.settings.isFixedScale())
								{
									paint.setTextAlign(align);
									canvas.drawText(AnalyseDataActivity.secondaryTitle, plotLeft + plotWidth + 8.0F,
											(float) (plotTop - 0.9 * counterLabelYOffset), paint);
									// unitRow moves the unit one row down. The max badge below
									// uses the same offset.
									unitRow = 2;
								}
								else
								{
									paint.setTextAlign(Paint.Align.LEFT);
									canvas.drawText(AnalyseDataActivity.secondaryTitle, plotLeft - 8.0F - axisLabelWidth,
											(float) (plotTop - 0.9 * counterLabelYOffset), paint);
								}
								paint.setTextAlign(align);
								canvas.drawText("[" + budget + "]", plotLeft - 8.0F,
										(float) (plotTop + (AnalyseDataActivity.counterCount + unitRow) * counterLabelYOffset), paint);
							}
						}
						labelDrawn = true;
					}
				}

				if (isCompareMode())
				{
					paint.setTextAlign(Paint.Align.LEFT);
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
				if (showQuantity && !AnalyseDataActivity.canZoom && !AnalyseDataActivity.averagesHidden)
				{
					paint.setTextAlign(Paint.Align.CENTER);
					for (int i = 0; i < 3; i++) {
						if (AnalyseDataActivity.settings.isCounterShown(i) && AnalyseDataActivity.entriesByCounter[i].size() > 1) {
							double average_quantity = Utils.averageQuantity(AnalyseDataActivity.entriesByCounter[i]);
							if (average_quantity > yRangeMin && average_quantity < yRangeMax) {
								String averageText = "\u00d8 " + Utils.formatWithPrecision(average_quantity, AnalyseDataActivity.chartRows);
								paint.getTextBounds(averageText, 0, averageText.length(), bounds);
								double labelX = plotLeft + plotWidth * 0.5;
								int height = plotHeight;
								double baseStub = zoomBoost;
								double labelY = plotTop + height - (height - baseStub) * ((average_quantity - yRangeMin) / vDeltaRange) - baseStub;
								if (i == 1)
									labelX -= (double) (bounds.width() * 2);
								else if (i == 2)
									labelX += (double) (bounds.width() * 2);
								paint.setColor(ContextCompat.getColor(this.getContext(), 2131034290));
								canvas.drawRect((float) (labelX - bounds.width() * 0.5 - bounds.height() * 0.6),
										(float) (labelY - bounds.height() * 2.75),
										(float) (bounds.width() * 0.5 + labelX + bounds.height() * 0.6),
										(float) (labelY - bounds.height() * 0.75), paint);
								setTypePaintColor(i + 1, 1, false, false);
								canvas.drawText(averageText, (float) labelX, (float) (labelY - bounds.height() * 1.25), paint);
							}
						}
					}
				}
				// Заголовок
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setTextSize(labelTextSize);
				AppSettings headerSettings = Utils.settings;
				int counterStatus = headerSettings.getCounterStatus(AnalyseDataActivity.settings.getCounterNumber() - 1);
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
				// Statuses 0–3 colour the header band. Any other status draws none.
				if (headerColor != -1)
				{
					paint.setColor(headerColor);
					// The band ends one title height above headerHeight.
					canvas.drawRect(0.0F, textVO, chartWidth, headerHeight - titleHeight, paint);
				}
				paint.setColor(selectedIndex);
				if (AnalyseDataActivity.settings.isPrintMode() && !headerSettings.getHint().isEmpty())
					canvas.drawText(headerSettings.getHint(), chartWidth * 0.5F, 0.7F * textVO, paint);
				if (labelLineCount == 1)
				{
					canvas.drawText(labels[0] + " " + labels[1] + " " + labels[2], plotLeft + plotWidth * 0.5F, titleHeight * 2.0F + textVO, paint);
				}
				else if (labelLineCount == 2)
				{
					canvas.drawText(labels[0], plotLeft + plotWidth * 0.5F, titleHeight * 2.0F + textVO, paint);
					canvas.drawText(labels[1] + " " + labels[2], plotLeft + plotWidth * 0.5F, 3.3F * titleHeight + textVO, paint);
				}
				else if (labelLineCount == 3)
				{
					canvas.drawText(labels[0], plotLeft + plotWidth * 0.5F, titleHeight * 2.0F + textVO, paint);
					canvas.drawText(labels[1], plotLeft + plotWidth * 0.5F, 3.3F * titleHeight + textVO, paint);
					canvas.drawText(labels[2], plotLeft + plotWidth * 0.5F, 4.6F * titleHeight + textVO, paint);
				}
				if (AnalyseDataActivity.settings.isPrintMode() && headerSettings.isReady())
				{
					paint.setColor(ContextCompat.getColor(this.getContext(), 2131034230));
					String defaultFirstText = getResources().getString(2131690346);
					canvas.drawText(!AnalyseDataActivity.firstInfoText.isEmpty() && !AnalyseDataActivity.firstInfoText.equals(Utils.getPlaceholderText())
							? AnalyseDataActivity.firstInfoText : defaultFirstText,
							plotLeft + plotWidth * 0.5F, (titleRows + 2.0F) * titleHeight + textVO, paint);
					String defaultSecondText = getResources().getString(2131690351);
					canvas.drawText(!AnalyseDataActivity.secondInfoText.isEmpty() && !AnalyseDataActivity.secondInfoText.equals(Utils.getPlaceholderText())
							? AnalyseDataActivity.secondInfoText : defaultSecondText,
							plotLeft + plotWidth * 0.5F, titleHeight * (titleRows + 3.3F) + textVO, paint);
				}
				// Значок типа диаграммы
				Drawable typeIcon;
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
					typeIcon.setBounds((int) iconStart, (int) (iconStart + textVO), (int) iconEnd, (int) (iconEnd + textVO));
					typeIcon.setAlpha(180);
					typeIcon.draw(canvas);
				}
				// Нижняя строка при выводе на печать
				if (AnalyseDataActivity.settings.isPrintMode())
				{
					String footerStart = getResources().getString(2131689727) + " " + Utils.getAppInfo()[0] + " ";
					String footerVersion = footerStart + getResources().getString(2131689728) + " 1.11.2   ";
					String footerText = footerVersion + getResources().getString(2131690453);
					int footerTextSize = summaryTextSize;
					paint.setTextSize(footerTextSize);
					paint.getTextBounds(footerText, 0, footerText.length(), bounds);
					// The footer shrinks until it fits with 10 px to spare. If it reaches size 0,
					// it is not drawn.
					while (bounds.width() + 10.0F > chartWidth && footerTextSize > 0)
					{
						footerTextSize--;
						paint.setTextSize(footerTextSize);
						paint.getTextBounds(footerText, 0, footerText.length(), bounds);
					}
					if (footerTextSize > 0)
					{
						paint.setTextAlign(Paint.Align.LEFT);
						paint.setColor(ContextCompat.getColor(this.getContext(), R.color.Grey3));
						canvas.drawText(footerText, 5.0F, chartCount - (int) (corrHeight * 0.4F), paint);
					}
				}
				// A badge marks a custom maximum or minimum beside the axis, except in table mode.
				// Bar types place the min badge above the zoomBoost strip.
				if (maxType == 1 && AnalyseDataActivity.settings.getChartType() != 10)
					drawBadge(canvas, plotLeft - titleHeight - 2.0F,
							plotTop + titleHeight + (AnalyseDataActivity.counterCount + unitRow + 0.4F) * rowStep);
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
							drawBadge(canvas, plotLeft - titleHeight - 2.0F, plotTop + plotHeight - titleHeight - rowStep);
							break;
						case 2:
						case 7:
						case 8:
							drawBadge(canvas, plotLeft - titleHeight - 2.0F, (float) (plotTop + plotHeight - titleHeight - zoomBoost - 2.0));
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
				paint.setTextAlign(Paint.Align.CENTER);
				paint.setColor(selectedIndex);
				// With no entries, a centred hint and icon are shown, placed using the text bounds
				// last measured above.
				canvas.drawText(getResources().getString(R.string.analyze_initial), chartWidth * 0.5F, chartCount * 0.5F - bounds.height(), paint);
				Drawable enterLogbookIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.vec_enter_logbook, null);
				if (enterLogbookIcon != null)
				{
					enterLogbookIcon.setBounds((int) (chartWidth * 0.5F - bounds.height() * 1.3F),
							(int) (chartCount * 0.5F + bounds.height() * 2.0F),
							(int) (chartWidth * 0.5F + bounds.height() * 1.3F),
							(int) (chartCount * 0.5F + bounds.height() * 4.6F));
					enterLogbookIcon.draw(canvas);
				}
			}
		}
	}
}
