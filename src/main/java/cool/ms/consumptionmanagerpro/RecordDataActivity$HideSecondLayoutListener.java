package cool.ms.consumptionmanagerpro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.LinearLayout;

/**
 * Same as the first listener but used for another layout, and it hides that layout when the
 * animation ends.
 */
class RecordDataActivity$HideSecondLayoutListener extends AnimatorListenerAdapter {
    final RecordDataActivity activity;
    final LinearLayout layout;

    RecordDataActivity$HideSecondLayoutListener(RecordDataActivity recorddataactivity, LinearLayout linearlayout) {
        super();
        this.activity = recorddataactivity;
        this.layout = linearlayout;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // 8 is View.GONE. The layout leaves the layout pass, not just the screen.
        this.layout.setVisibility(8);
    }
}
