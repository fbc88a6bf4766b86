package cool.ms.consumptionmanagerpro;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

/**
 * Diagram settings of the analysis screen: start date, end date and enable box of the three
 * series, and the title, subtitle, grid, cursor, values and notes boxes. Closing the dialog writes
 * the values into AnalyseDataActivity.settings and reloads the chart.
 */
public class DiagramSettingsFragment extends DialogFragment {

    private static final int[] startDateIds = {2131231807, 2131231809, 2131231811};
    private static final int[] endDateIds = {2131231816, 2131231818, 2131231820};
    private static final int[] checkBoxIds = {2131230950, 2131230958, 2131230966};

    @SuppressWarnings("RedundantNoArgConstructor")
    public DiagramSettingsFragment() {
        // Required empty public constructor
    }

    public static DiagramSettingsFragment newInstance() {
        return new DiagramSettingsFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When the activity shows the dialog again after a pause, the values typed so far are in
        // tempSettings.
        DiagramSettings diagramSettings = getArguments() != null && getArguments().getBoolean("use_temporary_diagram_settings")
                ? AnalyseDataActivity.tempSettings : AnalyseDataActivity.settings;
        View view = inflater.inflate(R.layout.fragment_diagram_settings, container, false);
        ChartUtils.cachedView = view;
        for (int series = 0; series < 3; series++) {
            TextView startDateView = view.findViewById(startDateIds[series]);
            startDateView.setText(diagramSettings.getSeriesStartDate(series));
            startDateView.setOnClickListener(clickedView -> showDatePicker(clickedView.getId(), ((TextView) clickedView).getText().toString()));
            TextView endDateView = view.findViewById(endDateIds[series]);
            endDateView.setText(diagramSettings.getSeriesEndDate(series));
            endDateView.setOnClickListener(clickedView -> showDatePicker(clickedView.getId(), ((TextView) clickedView).getText().toString()));
            ((CheckBox) view.findViewById(checkBoxIds[series])).setChecked(diagramSettings.isSeriesEnabled(series));
        }
        ((CheckBox) view.findViewById(2131230982)).setChecked(diagramSettings.isShowTitle());
        ((CheckBox) view.findViewById(2131230983)).setChecked(diagramSettings.isShowSubtitle());
        ((CheckBox) view.findViewById(2131230979)).setChecked(diagramSettings.isShowGrid());
        ((CheckBox) view.findViewById(2131230978)).setChecked(diagramSettings.isCursorVisible());
        ((CheckBox) view.findViewById(2131230981)).setChecked(diagramSettings.isShowValues());
        ((CheckBox) view.findViewById(2131230943)).setChecked(diagramSettings.isShowNotes());
        // Apply closes the dialog the way back does, which applies the values.
        view.findViewById(R.id.button_apply).setOnClickListener(clickedView -> requireDialog().cancel());
        // The activity dismissed an open date picker in onPause; it is opened again here.
        if (AnalyseDataActivity.datePickerShowing) {
            AnalyseDataActivity.datePickerShowing = false;
            showDatePicker(AnalyseDataActivity.datePickerId, AnalyseDataActivity.datePickerDate);
        }
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is not left to the fragment manager: the values are kept in tempSettings and
        // the activity shows the dialog again in onResume, as diagramSettingsShowing stays set.
        writeSettings(AnalyseDataActivity.tempSettings);
        dismiss();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        writeSettings(AnalyseDataActivity.settings);
        AnalyseDataActivity.diagramSettingsShowing = false;
        AnalyseDataActivity.settingsDialogShowing = false;
        ChartUtils.cachedView = null;
        AnalyseDataActivity.startLoading(AnalyseDataActivity.settings, true, false);
    }

    private void writeSettings(DiagramSettings diagramSettings) {
        View view = requireView();
        for (int series = 0; series < 3; series++) {
            diagramSettings.setSeriesStartDate(series, ((TextView) view.findViewById(startDateIds[series])).getText().toString());
            diagramSettings.setSeriesEndDate(series, ((TextView) view.findViewById(endDateIds[series])).getText().toString());
            diagramSettings.setSeriesEnabled(series, ((CheckBox) view.findViewById(checkBoxIds[series])).isChecked());
        }
        diagramSettings.setShowTitle(((CheckBox) view.findViewById(2131230982)).isChecked());
        diagramSettings.setShowSubtitle(((CheckBox) view.findViewById(2131230983)).isChecked());
        diagramSettings.setShowGrid(((CheckBox) view.findViewById(2131230979)).isChecked());
        diagramSettings.setCursorVisible(((CheckBox) view.findViewById(2131230978)).isChecked());
        diagramSettings.setShowValues(((CheckBox) view.findViewById(2131230981)).isChecked());
        diagramSettings.setShowNotes(((CheckBox) view.findViewById(2131230943)).isChecked());
    }

    private void showDatePicker(int viewId, String date) {
        // One picker at a time; DatePickerFragment clears the flag when it ends.
        if (!AnalyseDataActivity.datePickerOpen) {
            AnalyseDataActivity.datePickerOpen = true;
            AnalyseDataActivity.datePickerId = viewId;
            AnalyseDataActivity.datePickerDate = date;
            DatePickerFragment datePicker = DatePickerFragment.newInstance();
            Bundle args = new Bundle();
            args.putString("date", date);
            // -1: no time or value field goes with these dates.
            args.putString("id", ChartUtils.longToString(viewId));
            args.putString("id_time", "-1");
            args.putString("id_value", "-1");
            args.putBoolean("updateDataHasBeenChanged", false);
            datePicker.setArguments(args);
            datePicker.show(getParentFragmentManager(), "fragment_date_picker");
            AnalyseDataActivity.shownDatePicker = datePicker;
        }
    }
}
