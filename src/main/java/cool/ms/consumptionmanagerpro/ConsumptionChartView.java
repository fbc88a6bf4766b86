package cool.ms.consumptionmanagerpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;
import java.text.ParseException;
import java.util.Date;

public class ConsumptionChartView extends View {

	int viewWidth;
	int viewHeight;
	int axisLineWidth;
	int plotLeft = -1;
	int plotTop = -1;
	int levelIndexF = -1;
	int levelWidth = -1;
	int firstVisibleIndex = 0;
	int chartCount = 0;
	int bottomMargin = -1;
	int labelTextSize = -1;
	int labelTextSize2 = -1;
	int lineWidth = -1;
	int strokeWidth = -1;
	int crossSize = -1;
	private int plotWidth = -1;
	private int plotHeight = -1;
	private boolean dragging = false;
	int savedColor = -1;
	final DashPathEffect dashedEffect = new DashPathEffect(new float[] { 20.0f, 12.0f }, 0);
	final DashPathEffect dottedEffect = new DashPathEffect(new float[] { 3.0f, 4.0f }, 0);
	Paint paint = new Paint();

	Rect rect = new Rect();
	int[] counters = new int[] { 0, 0, 0 };
	int[] counters2 = new int[] { 0, 0, 0 };
	String[] dates = new String[4];
	double deltaX = -1;
	double startTimeX = -1;
	double scaleY = -1;
	boolean optionBar = false;
	boolean optionDelta = false;
	boolean optionLines = false;
	boolean optionPercent = false;
	boolean optionLineChart = false;
	boolean optionExtend = false;
	boolean twoLines = false;
	boolean twoDates = false;
	int leftMargin = -1;
	int monthV2 = -1;
	int periodV2 = -1;
	
	public ConsumptionChartView(Context context) {
		super(context);
	}

	Path bubble;
	RectF rectf;
	
	// builds a rounded label outline centered at (x, y)
	private void getBubble(float x, float y, float width, float height) {
		// The outline is a stadium: the straight top and bottom edges sit at y-height and y+height
		// (twice ry), and each end is a half circle of radius height around x±width/2, so the
		// shape extends height beyond the text on both sides.
		float rx = width/2, ry = height/2;
		this.bubble = new Path();
		this.bubble.moveTo(x-rx,y-ry*2);
		this.bubble.lineTo(x+rx,y-ry*2);
		this.rectf = new RectF(x+rx-ry*2,y-ry*2,x+rx+ry*2,y+ry*2);
		this.bubble.arcTo(rectf,-90,180);
		this.bubble.lineTo(x-rx,y+ry*2);  
		this.rectf = new RectF(x-rx-ry*2,y-ry*2,x-rx+ry*2,y+ry*2);
		this.bubble.arcTo(rectf,90,180);
		this.bubble.close();
	} // getBubble()
	
	public void drawLabel(Canvas canvas, int index, double deltaF, double timeF, double scaleF, double startY) {
		double offset = 0; double sizeT = 0;
		double sizeX = 0; double sizeY = 0;

		// Labels are drawn only in chart modes 0 and 9, and a negative index draws nothing.
		if (((AnalyseDataActivity.settings.getChartMode() == 0) | (AnalyseDataActivity.settings.getChartMode() == 9)) && (index >= 0)) {
			DataPoint keyEntry1 = AnalyseDataActivity.splitEntries.get(index).get(0);
			if (keyEntry1 != null) {
				offset = keyEntry1.getMultiplier();
				DataPoint keyEntry2 = AnalyseDataActivity.splitEntries.get(index).get(AnalyseDataActivity.splitEntries.get(index).size() - 1);
				if (keyEntry2 != null) {
					Date endDate = null;
					try {
						endDate = ChartUtils.dbDateTimeParser.parse(keyEntry2.getDateTime());
					} catch(ParseException ex) { }
					if (endDate != null) {
						this.paint.setTextSize(this.labelTextSize);
						this.paint.getTextBounds("0", 0, 1, this.rect);
						float lineHeight = this.rect.height();
						String text = keyEntry2.getCounterNumber() + " (" + this.getResources().getString(R.string.accumulated) + ": " +
								ChartUtils.formatPlainNumber(offset) + ")";
						this.paint.getTextBounds(text, 0, text.length(), this.rect);
						// Horizontal position of the last entry: its time in minutes since the
						// epoch, minus the chart start timeF, as a fraction of the span deltaF,
						// scaled to the plot width. For example, 30 minutes into a 120-minute span
						// on a 400-pixel plot gives 100.
						sizeT = (endDate.getTime() / 60000.0 - timeF) / deltaF * this.plotWidth;
						// The label is centered half its text width plus 1.5 line heights right of
						// the point, so the rounded left end clears the point.
						sizeX = this.plotLeft + sizeT + this.rect.width() / 2.0F + lineHeight * 1.5F;
						sizeY = (keyEntry2.getValueTwo() - startY) / scaleF;
						// Screen y grows downward, so the fraction of the value range is measured
						// up from the bottom of the plot.
						sizeY = this.plotTop + this.plotHeight - sizeY * this.plotHeight;
						this.setTypePaintColor(index + 4, 1, false, false);
						this.getBubble((float)sizeX,(float)sizeY,this.rect.width(),lineHeight);
						canvas.drawPath(this.bubble,this.paint);
						this.paint.setColor(Color.WHITE);
						// The text baseline is set about half a digit height below the center, so
						// the digits appear vertically centered in the bubble.
						canvas.drawText(text, (float) (sizeX - this.rect.width() / 2.0F), (float) (sizeY + lineHeight / 2.1F), this.paint);
					} 
				}
			}
		}
	} // drawLabel()

} // public class ConsumptionChartView extends View
