/*
 * Image view made square from its height. After normal measurement it copies the measured height
 * into the width and also caps the view's maximum height at that value.
 */
package cool.ms.consumptionmanagerpro;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageViewHeight extends AppCompatImageView
{
    public SquareImageViewHeight(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int height = getMeasuredHeight();
        setMeasuredDimension(height, height);
        setMaxHeight(height);
    }
}
