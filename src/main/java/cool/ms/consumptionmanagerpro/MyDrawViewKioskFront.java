/*
 * Paints a striped panel backdrop. onSizeChanged caches a row count, a row height and a stroke
 * width derived from the view size. onDraw uses those cached values to fill an inset rectangle,
 * then draws a framed band for each row with short accent lines at both ends. onDraw relies on
 * onSizeChanged having run first, since until then every size is zero.
 */
package cool.ms.consumptionmanagerpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MyDrawViewKioskFront extends View {
    Paint paint = new Paint();
    private int width;
    private int height;
    private float strokeWidth;
    private float rowHeight;
    private float rowCount;

    public MyDrawViewKioskFront(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        // The stroke width affects only the accent lines, because the rectangles are filled.
        paint.setStrokeWidth(strokeWidth*0.75f);
        paint.setColor(getResources().getColor(R.color.gray_outer));
        canvas.drawRect(strokeWidth, strokeWidth, width - strokeWidth, height - strokeWidth, paint);
        for(int i=0; i<rowCount; i++) { //i=行数，i+1=行の底→描画位置は係数*行i+1番目
            // 行毎に繰り返し背景を塗布する．
            paint.setColor(getResources().getColor(R.color.blue_outer));
            // The outer band stops 0.75 stroke above the row bottom, leaving a gap before the next
            // row. The inner fill is inset one stroke at the sides and top and ends 1.75 strokes
            // up, so a one-stroke border of the outer colour shows all round.
            canvas.drawRect(0, rowHeight*i, width, rowHeight*(i+1)-strokeWidth*0.75f, paint);
            paint.setColor(getResources().getColor(R.color.cream_outer));
            canvas.drawRect(strokeWidth, rowHeight*i+strokeWidth, width-strokeWidth, rowHeight*(i+1)-strokeWidth*1.75f, paint);
            float accentEndX = 0;
            // Even rows get accents reaching a quarter of the width in from each side, odd rows
            // 15%, so the lengths alternate down the panel.
            if (i%2==0) accentEndX = 0.25f*width;
            else accentEndX = 0.15f*width;
            float lineY = rowHeight*i+2*strokeWidth;
            paint.setColor(getResources().getColor(R.color.blue_outer));
            canvas.drawLine(strokeWidth*2,lineY, accentEndX, lineY, paint);
            canvas.drawLine(width-strokeWidth*2,lineY, width-accentEndX, lineY, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        // Portrait views get 20 rows, and landscape or square views get 14. A portrait view 1000
        // px tall gives a rowHeight of 50 and a strokeWidth of 5.
        if(height>width) rowCount = 20;
        else rowCount= 14;
        rowHeight = (float)height/rowCount;
        strokeWidth = 0.1f*rowHeight;
    }
}
