/*
 * Plain view that, after default measurement, sets both measured sides to the widthMeasureSpec
 * value, so its height follows its width.
 */
package cool.ms.consumptionmanagerpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SquareWidthView extends View  {
    public SquareWidthView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, widthMeasureSpec);
    }
}
