package cool.ms.consumptionmanagerpro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.LinearLayout;

/**
 * Hides its layout once the animation finishes, so the view stays in place while it animates.
 */
class RecordDataActivity$HideFirstLayoutListener extends AnimatorListenerAdapter {
    final RecordDataActivity activity;
    final LinearLayout layout;

    RecordDataActivity$HideFirstLayoutListener(RecordDataActivity recorddataactivity, LinearLayout linearlayout) {
        super();
        this.activity = recorddataactivity;
        this.layout = linearlayout;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // 8 is View.GONE, so the layout also gives up its space in the parent.
        this.layout.setVisibility(8);
    }
}
