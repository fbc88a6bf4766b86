/*
 * Relative layout made square by measuring itself and its children with one spec for both sides,
 * chosen from the width and height specs it receives.
 */
package cool.ms.consumptionmanagerpro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SquareRelativeLayout extends RelativeLayout
{
    public SquareRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // measure both sides with the spec of the smaller side; an unspecified side sets no bound
        boolean heightSmaller = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                || MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED
                && MeasureSpec.getSize(heightMeasureSpec) < MeasureSpec.getSize(widthMeasureSpec);
        // For example, a width spec AT_MOST 600 with a height spec EXACTLY 400 picks the height
        // spec, so both sides measure against 400. When both specs are unspecified, the height
        // spec is used.
        int width = heightSmaller ? heightMeasureSpec : widthMeasureSpec;
        super.onMeasure(width, width);
    }
}
