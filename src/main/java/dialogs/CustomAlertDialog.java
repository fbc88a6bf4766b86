package dialogs;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Plain AlertDialog that the caller fills with its own view.
 */
public class CustomAlertDialog extends AlertDialog {

    public CustomAlertDialog(Context context) {
        super(context);
    }
}
