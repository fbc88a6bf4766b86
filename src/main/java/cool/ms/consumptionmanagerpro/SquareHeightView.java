/*
 * Plain view that, after default measurement, sets both measured sides to the heightMeasureSpec
 * value, so its width follows its height.
 */
package cool.ms.consumptionmanagerpro;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class SquareHeightView extends View  {
    public SquareHeightView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);
    }
}
