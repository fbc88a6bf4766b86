package cool.ms.consumptionmanagerpro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Relative layout measured as a square, so its children are laid out within equal sides.
 */
public class SquareRelativeLayout extends RelativeLayout
{
    public SquareRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // measure both sides with the smaller of the two specs
        int width = Math.min(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(width, width);
    }
}
