/*
 * Shows a date picker dialog whose start date and target views come from the fragment arguments,
 * then writes the chosen date into a view found in ChartUtils.cachedView. onCreateDialog reads the
 * arguments and builds the dialog. onDateSet later updates the date text, flags
 * AnalyseDataActivity for a redraw, optionally marks RecordDataActivity as edited, and clears the
 * error states on the related time and value fields. onDestroy resets
 * AnalyseDataActivity.datePickerOpen.
 */
package cool.ms.consumptionmanagerpro;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

@SuppressWarnings("WeakerAccess")
public class DatePickerFragment extends DialogFragment
        implements DatePickerDialog.OnDateSetListener {

    /**
     * These view IDs are parsed from the id, id_time and id_value arguments; onDateSet skips the
     * time and value IDs when they hold -1.
     */
    private int dateViewId;
    private int timeViewId;
    private int valueViewId;
    /**
     * Copied from updateDataHasBeenChanged; when true, a new date also sets
     * RecordDataActivity.editState to 2.
     */
    private boolean changed;

    @SuppressWarnings("RedundantNoArgConstructor")
    public DatePickerFragment() {
        // Required empty public constructor
    }

    public static DatePickerFragment newInstance() {
        return new DatePickerFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        AnalyseDataActivity.datePickerOpen = false;
    }

    /**
     * @noinspection DrawAllocation
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        setCancelable(true);

        Calendar c = Calendar.getInstance();
        // Without arguments the picker opens on today's date and all three view IDs stay 0.
        if (getArguments() != null) {
            String date = getArguments().getString("date");

            dateViewId = ChartUtils.parseIntOrZero(getArguments().getString("id"));
            timeViewId = ChartUtils.parseIntOrZero(getArguments().getString("id_time"));
            valueViewId = ChartUtils.parseIntOrZero(getArguments().getString("id_value"));
            changed = getArguments().getBoolean("updateDataHasBeenChanged");

            // An empty, missing or unparsable date leaves the Calendar at the current date.
            if (date != null && !date.isEmpty()) {
                try {
                    c.setTime(ChartUtils.dateFormat.parse(date));
                } catch (ParseException ignore) {
                    // keep the current date
                }
            }
        }

        int day = c.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH is zero-based, as is the month that DatePickerDialog takes, so it is
        // passed unchanged; March is 2.
        int month = c.get(Calendar.MONTH);
        int year = c.get(Calendar.YEAR);

        DatePickerDialog datePickerDialog;
        // The themed dialog is used only above Lollipop and when getLayoutDesign returns 2; otherwise
        // the platform default is used.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP
                && ChartUtils.settings.getLayoutDesign() == 2) {
            datePickerDialog = new DatePickerDialog(requireContext(),
                    R.style.DateTimePickerTheme, this, year, month, day);
            Window window = datePickerDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawableResource(R.drawable.card_background);
            }
        } else {
            datePickerDialog = new DatePickerDialog(requireContext(), this, year, month, day);
        }

        // Touching outside the dialog does not dismiss it, though setCancelable(true) above still
        // lets the back button cancel it.
        datePickerDialog.setCanceledOnTouchOutside(false);
        return datePickerDialog;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {

        // Only a picker that is still on screen updates the views.
        if (view.isShown()) {
            // GregorianCalendar also takes a zero-based month, so the dialog's value is used
            // directly.
            Calendar c = new GregorianCalendar(year, month, day);
            String date = ChartUtils.dateFormat.format(c.getTime());

            TextView dateText = ChartUtils.cachedView.findViewById(dateViewId);
            ChartUtils.setTextViewErrorState(dateText, ChartUtils.emptyString(), false, null);

            // Because the new date is compared with the current text, picking the same date again
            // sets no redraw or edit flag.
            if (!date.equals(dateText.getText().toString())) {
                dateText.setText(date);

                AnalyseDataActivity.redrawPending = true;
                if (changed) {
                    RecordDataActivity.editState = 2;
                    ChartUtils.updateRecordModeView(getContext());
                }
            }

            if (timeViewId != -1) {
                TextView timeText = ChartUtils.cachedView.findViewById(timeViewId);
                ChartUtils.setTextViewErrorState(timeText, ChartUtils.emptyString(), false, null);
            }

            if (valueViewId != -1) {
                EditText valueText = ChartUtils.cachedView.findViewById(valueViewId);
                ChartUtils.setFieldErrorState(valueText, ChartUtils.emptyString(), false, null, true);
            }
        }
    }
}
