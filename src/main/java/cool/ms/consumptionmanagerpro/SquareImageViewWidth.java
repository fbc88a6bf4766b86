/*
 * Image view made square from its width. After normal measurement it copies the measured width
 * into the height and also caps the view's maximum width at that value.
 */
package cool.ms.consumptionmanagerpro;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageViewWidth extends AppCompatImageView
{
    public SquareImageViewWidth(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        setMeasuredDimension(width, width);
        setMaxWidth(width);
    }
}
