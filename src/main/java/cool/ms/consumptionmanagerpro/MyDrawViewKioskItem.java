/*
 * Paints a card-like backdrop split into four equal rows. onSizeChanged fixes rowCount at 4 and
 * derives rowHeight, with a stroke one tenth of it. onDraw fills the whole view, then at each of
 * the three inner row boundaries draws a full-width divider just above the boundary, a shorter
 * line just below it, and four corner dots. Colours come from getResources().getColor with integer
 * literals.
 */
package cool.ms.consumptionmanagerpro;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class MyDrawViewKioskItem extends View {
    Paint paint = new Paint();
    private int width;
    private int height;
    private float strokeWidth;
    private float rowHeight;
    private float rowCount;

    public MyDrawViewKioskItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(getResources().getColor(2131034276));
        canvas.drawRect(0, 0, width, height, paint);
        // rowCount-1 visits the three inner boundaries. With a height of 400, rowHeight is 100 and
        // the stroke is 10, so dividers sit at y 90, 190 and 290 and the shorter lines at 110, 210
        // and 310.
        for(int i=0; i<rowCount-1; i++) { //i=行数，i+1=行の底→描画位置は係数*行i+1番目
            // 行毎に繰り返し線を描画する．
            float lineY = rowHeight*(i+1)-strokeWidth;
            paint.setColor(getResources().getColor(2131034259));
            canvas.drawLine(0,lineY, width, lineY, paint);
            lineY = rowHeight*(i+1)+strokeWidth;
            paint.setColor(getResources().getColor(2131034257));
            float dotInset = 0;
            // Even boundaries get a line from 10% to 50% of the width, and odd ones from 15% to
            // 65%.
            if (i%2==0) canvas.drawLine(0.1f*width,lineY, 0.5f*width, lineY, paint);
            else canvas.drawLine(0.15f*width,lineY, 0.65f*width, lineY, paint);
            float dotRadius = strokeWidth*2;
            dotInset = 4*strokeWidth;
            paint.setColor(getResources().getColor(2131034187));
            // The dots have a radius of two strokes and sit four strokes in from each corner.
            // Their positions do not depend on i.
            canvas.drawCircle(dotInset, dotInset, dotRadius, paint);
            canvas.drawCircle(dotInset, height-dotInset, dotRadius, paint);
            canvas.drawCircle(width-dotInset, dotInset, dotRadius, paint);
            canvas.drawCircle(width-dotInset, height-dotInset, dotRadius, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh){
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
        rowCount = 4;
        rowHeight = (float)height/rowCount;
        strokeWidth = 0.1f*rowHeight;
    }
}
