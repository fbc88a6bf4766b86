/*
 * Text view that runs the normal text measurement, then sets both its measured width and height to
 * the heightMeasureSpec value, so its width follows its height.
 */
package cool.ms.consumptionmanagerpro;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class SquareHeightTextView extends AppCompatTextView  {
    public SquareHeightTextView(Context context, AttributeSet attr) {
        super(context, attr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(heightMeasureSpec, heightMeasureSpec);
    }
}
