/*
 * Shows a time picker that starts from the time in the fragment arguments, then writes the chosen
 * hour and minute into a TextView found in ChartUtils.cachedView. onCreateDialog reads the
 * arguments and builds the dialog. onTimeSet updates the field and, when the arguments flagged it,
 * sets RecordDataActivity.editState to 2.
 */
package cool.ms.consumptionmanagerpro;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Window;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.util.Calendar;

public class TimePickerFragment extends DialogFragment
        implements TimePickerDialog.OnTimeSetListener {

    /**
     * Parsed from the id argument; unlike the date picker, this fragment has no second or third
     * target view.
     */
    private int targetViewId;
    private boolean changed;

    @SuppressWarnings("RedundantNoArgConstructor")
    public TimePickerFragment() {
        // Required empty public constructor
    }

    public static TimePickerFragment newInstance() {
        return new TimePickerFragment();
    }

    /**
     * @noinspection DrawAllocation
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        setCancelable(true);

        // Use the current time as the default values for the picker
        Calendar c = Calendar.getInstance();
        // Unlike the date picker, this assumes arguments are present; with none, getArguments()
        // returning null would throw here.
        String time = getArguments().getString("time");

        targetViewId = ChartUtils.parseIntOrZero(getArguments().getString("id"));
        changed = getArguments().getBoolean("updateDataHasBeenChanged");

        // An empty, missing or unparsable time keeps the current hour and minute from
        // Calendar.getInstance().
        if (time != null && !time.isEmpty()) {
            try {
                c.setTime(ChartUtils.timeFormat.parse(time));
            } catch (ParseException ignore) {
                // keep the current time
            }
        }

        int hour = c.get(Calendar.HOUR_OF_DAY);
        int minute = c.get(Calendar.MINUTE);

        @SuppressLint("DrawAllocation") TimePickerDialog pickerDialog;
        // Makes the same theme choice as the date picker: the styled dialog with a card background
        // is used only above Lollipop with layout design 2. Both branches follow the system
        // 24-hour setting.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
                && ChartUtils.settings.getLayoutDesign() == 2) {
            pickerDialog = new TimePickerDialog(getActivity(), R.style.DateTimePickerTheme,
                    this, hour, minute, DateFormat.is24HourFormat(getActivity()));
            Window window = pickerDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.card_background);
            }
        } else {
            // Create a new instance of TimePickerDialog
            pickerDialog = new TimePickerDialog(getActivity(), this, hour, minute,
                    DateFormat.is24HourFormat(getActivity()));
        }
        // Touching outside the dialog does not dismiss it, while the back button can still cancel
        // it.
        pickerDialog.setCanceledOnTouchOutside(false);
        return pickerDialog;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        if (view.isShown()) {
            // Each part is passed through ChartUtils.padWithZeros with width 2 before the two are
            // joined by a colon.
            String time = ChartUtils.padWithZeros(hourOfDay, 2) + ":" +
                    ChartUtils.padWithZeros(minute, 2);

            TextView textField = ChartUtils.cachedView.findViewById(targetViewId);
            ChartUtils.setTextViewErrorState(textField, ChartUtils.emptyString(), false, null);

            // An unchanged time writes nothing and sets no edit state; unlike onDateSet, this
            // method never sets a redraw flag.
            if (!time.equals(textField.getText().toString())) {
                textField.setText(time);

                if (changed) {
                    RecordDataActivity.editState = 2;
                    ChartUtils.updateRecordModeView(getContext());
                }
            }
        }
    }
}
