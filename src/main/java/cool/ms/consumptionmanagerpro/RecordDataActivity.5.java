package cool.ms.consumptionmanagerpro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for entering a consumption record. Each dialog picks its layout from getMaxRows(): 1 and
 * 2 have their own layouts, and every other value uses the "0" variant.
 */
public class RecordDataActivity extends AppCompatActivity {

    /**
     * Static fields are shared by all instances of this activity and outlive a recreated activity
     * within the same process.
     */
    private static Context appContext;
    private static ConsumptionDatabase recordStore;

    private static String placeholder = "---";
    /**
     * Positions below 10000 show linearLayout_14 and allow isDirty to be reset after a counter is
     * chosen. Higher positions hide it.
     */
    private static int selectedPosition = -1;

    private static int actionMode = 0;

    public static int listScrollPosition = 0;

    /**
     * Values set in this class: 0 for a fresh record, 2 once edited, and 3 while locked.
     */
    public static int editState = 0;
    private static int dialogState = 0;

    private static AlertDialog activeDialog = null;
    private static AlertDialog secondaryDialog = null;

    private DiagramSettings diagramSettings = new DiagramSettings();
    private final List<ConsumptionStats> applianceEntries = new ArrayList<>();
    private int selectedIndex = -1;
    private String dateLabel = "---";
    private boolean locked = false;
    private int precision = 4;
    private boolean isDirty = false;
    private int activeInputField = 0;
    private boolean counterDialogShowing = false;
    private int counterSelection = -1;
    private final String[] fieldValues = {"", "", "", "", ""};
    private int navigateShowing = 0;
    private int speechBubbleShowing = 0;
    private boolean attentionShowing = false;
    private int attentionTitle = 0;
    private AlertDialog confirmDialog = null;
    private AlertDialog alertDialog = null;
    private AlertDialog confirmDialog2 = null;
    private AlertDialog attentionDialog = null;
    private DatePickerFragment datePicker;
    private TimePickerFragment timePicker;

    private void showInfoDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RecordDataActivity.this);
        View dialogView = null;
        AppSettings settings = ChartUtils.settings;

        int maxReserveRows = settings.getMaxRows();
        switch (maxReserveRows) {
            case 1: {
                dialogView = LayoutInflater.from(RecordDataActivity.this).inflate(R.layout.entries_layout_dialog_info, null);
                break;
            }
            case 2: {
                dialogView = LayoutInflater.from(RecordDataActivity.this).inflate(R.layout.entries_layout_dialog2_info, null);
                break;
            }
            default:
                dialogView = LayoutInflater.from(RecordDataActivity.this).inflate(R.layout.entries_layout_dialog0_info, null);

        }

        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        Window alertWindow = alertDialog.getWindow();
        if (alertWindow != null) {
            alertWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        // Cancelling resets the attention tracking fields, so they only describe a dialog that is
        // really on screen.
        alertDialog.setOnCancelListener(dialogInterface -> {
            attentionShowing = false;
            attentionTitle = 0;
            confirmDialog2 = null;
            dialogInterface.dismiss();
        });

        Button btnClose = dialogView.findViewById(R.id.button_4);
        btnClose.setText(R.string.btn_close);
        btnClose.setOnClickListener(view ->
        {
            alertDialog.cancel();
        });

        // Icon and message are replaced only for a positive row setting. The default layout keeps
        // its own content.
        if (settings.getMaxRows() > 0) {
            ImageView ivSign = dialogView.findViewById(R.id.imageView);
            if (ivSign != null) {
                ivSign.setImageResource(R.drawable.symbol_user_notify);
            }
            TextView tvMsg = dialogView.findViewById(R.id.tv_2);
            if (tvMsg != null) {
                tvMsg.setText(this.getString(R.string.message_date_picker_info));
            }
        }
        alertDialog.show();

        // The tracking fields are set only if show() actually displayed the dialog.
        if (alertDialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = -1;
            confirmDialog2 = alertDialog;
        }
    }

    /**
     * Codes 1001 to 1005 and -1 are mapped per row setting. -1 gets the same resource in all three
     * variants, and any other code leaves the background unchanged.
     */
    private void applyCellBackground(View cell, int code) {
        if (cell == null) return;
        switch (ChartUtils.settings.getMaxRows()) {
            case 1: {
                switch (code) {
                    case 1001:
                        cell.setBackgroundResource(2131165557);
                        break;
                    case 1002:
                        cell.setBackgroundResource(2131165560);
                        break;
                    case 1003:
                        cell.setBackgroundResource(2131165563);
                        break;
                    case 1004:
                        cell.setBackgroundResource(2131165566);
                        break;
                    case 1005:
                        cell.setBackgroundResource(2131165569);
                        break;
                    case -1:
                        cell.setBackgroundResource(2131034273);
                        break;
                }
                break;
            }
            case 2: {
                switch (code) {
                    case 1001:
                        cell.setBackgroundResource(2131165558);
                        break;
                    case 1002:
                        cell.setBackgroundResource(2131165561);
                        break;
                    case 1003:
                        cell.setBackgroundResource(2131165564);
                        break;
                    case 1004:
                        cell.setBackgroundResource(2131165567);
                        break;
                    case 1005:
                        cell.setBackgroundResource(2131165570);
                        break;
                    case -1:
                        cell.setBackgroundResource(2131034273);
                        break;
                }
                break;
            }
            default:
                switch (code) {
                    case 1001:
                        cell.setBackgroundResource(2131165556);
                        break;
                    case 1002:
                        cell.setBackgroundResource(2131165559);
                        break;
                    case 1003:
                        cell.setBackgroundResource(2131165562);
                        break;
                    case 1004:
                        cell.setBackgroundResource(2131165565);
                        break;
                    case 1005:
                        cell.setBackgroundResource(2131165568);
                        break;
                    case -1:
                        cell.setBackgroundResource(2131034273);
                        break;
                }
        }
    }

    private void showEntryListDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RecordDataActivity.this);
        View dialogView = null;
        AppSettings settings = ChartUtils.settings;

        int maxReserveRows = settings.getMaxRows();
        switch (maxReserveRows) {
            case 1: {
                dialogView = LayoutInflater.from(RecordDataActivity.this).inflate(R.layout.entries_layout_dialog_consumption, null);
                break;
            }
            case 2: {
                dialogView = LayoutInflater.from(RecordDataActivity.this).inflate(R.layout.entries_layout_dialog2_consumption, null);
                break;
            }
            default:
                dialogView = LayoutInflater.from(RecordDataActivity.this).inflate(R.layout.entries_layout_dialog0_consumption, null);

        }

        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        Window alertWindow = alertDialog.getWindow();
        if (alertWindow != null) {
            alertWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        alertDialog.setOnCancelListener(dialogInterface -> {
            ChartUtils.clearList(applianceEntries);
            counterDialogShowing = false;
            counterSelection = -1;
            attentionDialog = null;
            dialogInterface.dismiss();
        });

        ListView lvEntries = dialogView.findViewById(2131231386);
        lvEntries.setOnItemClickListener((parent, view, position, id)->
        {
            // A null item skips the update block but still closes the dialog and clears the form
            // below.
            ConsumptionStats current = (ConsumptionStats) lvEntries.getItemAtPosition(position);
            if (current != null) {
                resetLayout();

                // mark the entries of the chosen counter number as paid, all others of this tariff as unpaid
                ConsumptionDatabase databaseStore = new ConsumptionDatabase(this,"consumption_database_4.db",2);
                // The paid flags in memory and in the database are changed inside the same open
                // check. If the database does not open, neither is touched, so the two stay in
                // step.
                databaseStore.open();
                if (databaseStore.isOpen()) {
                    int tariffIndex = ChartUtils.getBaseValue(selectedPosition); 
                    String counterNumber = current.getCounterNumber();
                    // Only entries whose tariff index matches the chosen one are touched. Exactly
                    // one counter number ends up paid, and every other entry of that tariff is
                    // explicitly set unpaid. The clicked entry's counter number must not be null.
                    for (int i=ChartUtils.settings.getItems().size()-1; i>=0;i--) {
                        ConsumptionStats entry = ChartUtils.settings.getItems().get(i);
                        if (entry != null && entry.getTariffIndex(false)==tariffIndex) {
                            if (counterNumber.equals(entry.getCounterNumber())) {
                                entry.setPaid(true);
                                // flag counter # as payed in the database
                                databaseStore.updateReserve2Remark(entry.getRecordId(),true);
                            }
                            else {
                                entry.setPaid(false);
                                databaseStore.updateReserve2Remark(entry.getRecordId(),false);
                            }
                        }
                    }
                    databaseStore.close();
                }
                refreshSelectedRecord();

                // isDirty has to be settled before updateLayoutVisibility reads it. Positions of
                // 10000 and above keep their current value.
                if (selectedPosition < 10000) {
                    isDirty = false;
                }

                updateLayoutVisibility();

                String headerText = getString(R.string.message_default);
                // Only row indices 1 to 3 add a title, shifted to 0-based. For example, rowIndex 2
                // appends getRowTitle(1).
                if (diagramSettings.getRowIndex() >= 1 && diagramSettings.getRowIndex() <= 3) {
                    headerText = headerText + " [" + ChartUtils.settings.getRowTitle(diagramSettings.getRowIndex() - 1) + "]";
                }
                if (selectedIndex != -1) {
                    headerText = headerText + " [#" + placeholder + "]";
                }
                TextView tvMsg = findViewById(R.id.tv_2);
                tvMsg.setText(headerText);

                // Action mode 4 removes the backup file and shows the trigger row. All other modes
                // hide it.
                if (actionMode == 4) {
                    ChartUtils.deleteBackupFile(appContext);
                }

                setupListAdapter();

                LinearLayout trigger = findViewById(R.id.linearLayout_13);
                if (trigger != null) {
                    if (actionMode == 4) {
                        trigger.setVisibility(View.VISIBLE);
                    }
                    else {
                        trigger.setVisibility(View.GONE);
                    }
                }

                TextView tv17 = findViewById(R.id.textView_17);
                tv17.setText(R.string.message_empty_list);

                refreshCounters(-1);

                // A locked record starts in state 3, so SyncTextWatcher cannot mark it edited.
                if (!locked) {
                    editState = 0;
                }
                else {
                    editState = 3;
                }

                listScrollPosition = 0;

                ChartUtils.cachedView = findViewById(android.R.id.content);
                ChartUtils.updateHeaderTitle(this);
                updateTotalVisibility();
            }

            // This runs whether or not the clicked item resolved. Dismiss does not fire the cancel
            // listener, so the same reset it performs is repeated here.
            ChartUtils.clearList(applianceEntries);
            counterDialogShowing = false;
            counterSelection = -1;
            attentionDialog = null;
            alertDialog.dismiss();

            // clear all form fields
            TextView tv1 = findViewById(R.id.textView_18);
            LinearLayout linearLayout1 = findViewById(R.id.linearLayout_6);
            ChartUtils.setTextFieldError(tv1, ChartUtils.emptyString(), false, linearLayout1);
            tv1.setText(ChartUtils.emptyString());

            TextView tv2 = findViewById(R.id.textView_19);
            LinearLayout linearLayout2 = findViewById(R.id.linearLayout_7);
            ChartUtils.setTextFieldError(tv2, ChartUtils.emptyString(), false, linearLayout2);
            tv2.setText(ChartUtils.emptyString());

            EditText et1 = findViewById(R.id.editText1);
            ChartUtils.setFieldErrorState(et1, ChartUtils.emptyString(), false, null, false);
            // The placeholder tag makes the following setText count as a change made by code, not
            // by the user.
            et1.setTag(ChartUtils.getPlaceholder());
            et1.setText(ChartUtils.emptyString());

            TextView tv3 = findViewById(R.id.textView_22);
            LinearLayout linearLayout3 = findViewById(R.id.linearLayout_5);
            ChartUtils.setTextFieldError(tv3, ChartUtils.emptyString(), false, linearLayout3);
            tv3.setText(ChartUtils.emptyString());

            EditText et2 = findViewById(R.id.editText2);
            ChartUtils.setFieldErrorState(et2, ChartUtils.emptyString(), false, null, false);
            et2.setTag(ChartUtils.getPlaceholder());
            et2.setText(ChartUtils.emptyString());

            TextView tv4 = findViewById(R.id.textView_23);
            LinearLayout linearLayout4 = findViewById(R.id.linearLayout_4);
            ChartUtils.setTextFieldError(tv4, ChartUtils.emptyString(), false, linearLayout4);
            tv4.setText(ChartUtils.emptyString());

            EditText et3 = findViewById(R.id.editText3);
            et3.setTag(ChartUtils.getPlaceholder());
            et3.setText(ChartUtils.emptyString());
            setColorBackground(et3, -1);

            // Both timestamp labels were just emptied, so both are refilled with the current time.
            // Passing false for setEdited keeps the cleared form from counting as edited.
            updateTimestamps(true, false);

            // The duration field is refilled only when the repeat setting is on.
            if (ChartUtils.settings.isRepeat()) {
                updateDurationField(true, false);
            }
        });

        Button btnClose = dialogView.findViewById(R.id.button_1);
        btnClose.setOnClickListener(view ->
        {
            alertDialog.cancel();
        });

        Button btnCancel = dialogView.findViewById(R.id.button_5);
        btnCancel.setVisibility(View.GONE);

        // headline container texts
        int actualReserve = ChartUtils.getBaseValue(selectedPosition);

        if (settings.getMaxRows() > 0) {
            ImageView ivSign = dialogView.findViewById(R.id.imageView);
            if (ivSign != null) {
                ivSign.setImageResource(R.drawable.symbol_entries_flip);
            }
        }
        TextView tvMsg = dialogView.findViewById(R.id.tv_2);
        tvMsg.setText(this.getString(R.string.label_list_text_entries));

        TextView tv1 = dialogView.findViewById(R.id.textView_16);
        String head = this.getString(R.string.message_list_header_entries)
                + " " + ChartUtils.longToText(actualReserve);
        tv1.setText(head + "  [" + settings.getRowTitle(actualReserve-1) + "]");

        LinearLayout ll1 = dialogView.findViewById(R.id.ll_2);
        LinearLayout ll2 = dialogView.findViewById(R.id.ll_3);
        tintRowViews(tv1, ll1, ll2, settings.getRowOrder(actualReserve-1));

        refreshItemNames();
        collectAndSortItems(selectedPosition);

        // select the last entry that is marked as paid
        counterSelection = applianceEntries.size()-1;
        boolean found = false;
        while (!found && counterSelection > -1) {
            ConsumptionStats selectedData = applianceEntries.get(counterSelection);
            if (selectedData != null)
                found = selectedData.isPaid();

            if (!found)
                counterSelection--;
        }

        ArrayAdapter<ConsumptionStats> counterSetAdapter = null;
        switch (ChartUtils.settings.getMaxRows()) {
            case 1: {
                counterSetAdapter = new ApplianceAdapter(RecordDataActivity.this, R.layout.entries_flip_row_sub1, applianceEntries);
                break;
            }
            case 2: {
                counterSetAdapter = new ApplianceAdapter(RecordDataActivity.this, R.layout.entries_flip_row_sub2, applianceEntries);
                break;
            }
            default:
                counterSetAdapter = new ApplianceAdapter(RecordDataActivity.this, R.layout.entries_flip_row_sub0, applianceEntries);
        }
        // The empty view replaces the list whenever the adapter holds no entries.
        lvEntries.setEmptyView(dialogView.findViewById(R.id.textView_17));

        lvEntries.setAdapter(counterSetAdapter);

        alertDialog.show();

        // Sizing happens after show(), once the dialog window exists.
        ChartUtils.sizeDialog(this, alertDialog, false, Gravity.BOTTOM);
        if (alertDialog.isShowing()) {
            counterDialogShowing = true;
            attentionDialog = alertDialog;
        }
    }

    // shows the read-only labels instead of the input fields when the flags are set
    private void setFieldVisibility(boolean monthVisible, boolean volumeVisible)
    {
        // INVISIBLE keeps the space of the hidden view, so swapping the field and its label does
        // not shift the layout.
        EditText monthEdit = findViewById(R.id.editText1);
        TextView monthText = findViewById(R.id.textView_22);
        if (monthEdit != null && monthText != null) {
            if (monthVisible) {
                monthEdit.setVisibility(View.INVISIBLE);
                monthText.setVisibility(View.VISIBLE);
            } else {
                monthEdit.setVisibility(View.VISIBLE);
                monthText.setVisibility(View.INVISIBLE);
            }
        }
        EditText volumeEdit = findViewById(R.id.editText2);
        TextView volumeText = findViewById(R.id.textView_23);
        if (volumeEdit != null && volumeText != null) {
            if (volumeVisible) {
                volumeEdit.setVisibility(View.INVISIBLE);
                volumeText.setVisibility(View.VISIBLE);
            } else {
                volumeEdit.setVisibility(View.VISIBLE);
                volumeText.setVisibility(View.INVISIBLE);
            }
        }
        LinearLayout linearLayout15 = findViewById(R.id.linearLayout_15);
        if (linearLayout15 != null) {
            // The row is shown only while an input field is active (a value above 0).
            if (activeInputField > 0) {
                linearLayout15.setVisibility(View.VISIBLE);
            } else {
                linearLayout15.setVisibility(View.GONE);
            }
        }
    }

    private void showOptionsDialog()
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RecordDataActivity.this);
        int maxReserveRows = ChartUtils.settings.getMaxRows();
        View dialogView = null;
        switch (maxReserveRows) {
            case 1: {
                dialogView = LayoutInflater.from(RecordDataActivity.this).inflate(R.layout.entries_layout_dialog_user, null);
                break;
            }
            case 2: {
                dialogView = LayoutInflater.from(RecordDataActivity.this).inflate(R.layout.entries_layout_dialog2_user, null);
                break;
            }
            default:
                dialogView = LayoutInflater.from(RecordDataActivity.this).inflate(R.layout.entries_layout_dialog0_user, null);
        }

        dialogBuilder.setView(dialogView);
        final AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        Window alertWindow = alertDialog.getWindow();

        if (alertWindow != null) {
            alertWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            alertWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = alertWindow.getAttributes();
            params.gravity = Gravity.TOP | Gravity.END;
            TypedArray obtainValue = RecordDataActivity.this.obtainStyledAttributes( new int[]{ 2130903045 });
            // The dialog is pushed down by 90% of a themed dimension, truncated to whole pixels.
            // For example, a 56 px value gives y = 50.
            params.y = (int)(0.9f * obtainValue.getDimensionPixelSize(0, -1));
            // A TypedArray must be recycled after use. It is released right after its single read.
            obtainValue.recycle();
        }

        final View finalView = dialogView;
        alertDialog.setOnCancelListener(dialogInterface -> {

            AppSettings settings = ChartUtils.settings;
            // The footer flag is set on every cancel. The header flag changes, and the record is
            // saved, only when the checkbox is ticked.
            settings.setShowFooter(true);

            CheckBox cb = (CheckBox) finalView.findViewById(R.id.checkBox);
            if (cb != null) {
                if (cb.isChecked()) {
                    settings.setShowHeader(false);
                    ChartUtils.saveCurrentRecord(RecordDataActivity.this, false, false);
                }
            }

            speechBubbleShowing = 0;
            // The local dialog variable shadows the field of the same name, so the field is
            // cleared through the outer instance.
            RecordDataActivity.this.alertDialog = null;
            dialogInterface.dismiss();
        });

        TextView tvDummy = dialogView.findViewById(R.id.tv_3);
        tvDummy.setOnClickListener(view ->
        {
            alertDialog.cancel();
        });

        alertDialog.show();
        ChartUtils.sizeDialog(this, alertDialog, false, Gravity.BOTTOM);
        if (alertDialog.isShowing()) {
            // The field is stored only when show() succeeded, so a dialog that never appeared is
            // not tracked.
            this.alertDialog = alertDialog;
        }
    }

    // parameter description:
    // setAnyway: update the views even if they already hold a value
    // setEdited: mark the record as edited when the value has changed
    private void updateDurationField(boolean setAnyway, boolean setEdited) {
        EditText curEditText = findViewById(R.id.editText1);
        ChartUtils.setFieldErrorState(curEditText, ChartUtils.emptyString(), false, null, false);

        // recordStore must already be set, and the value is formatted with the current precision
        // (4 by default).
        String text = ChartUtils.formatWithPrecision(recordStore.getMaxValue(placeholder), precision);
        // A formatted value longer than the volume_length resource is not written into any field.
        // Only a red toast is shown, and the error state of editText1 has already been cleared at
        // that point.
        if (text.length() > getResources().getInteger(R.integer.volume_length)) {
            SpannableString spannableString = new SpannableString(buildTitle());
            ForegroundColorSpan line_max2 = new ForegroundColorSpan(ContextCompat.getColor(this, R.color.lightRed));
            spannableString.setSpan(line_max2, 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            ChartUtils.showSpannableToast(this, spannableString, Gravity.CENTER, -100);
            return;
        }

        if (curEditText != null) {
            String compareString = curEditText.getText().toString();
            boolean valueChanged = compareString.isEmpty() | setAnyway;
            if (valueChanged) {
                // A non-null tag makes SyncTextWatcher skip the edited flag for this one change.
                // Resetting it to null afterwards means the next user keystroke counts as an edit,
                // even if no watcher ran for this setText.
                curEditText.setTag(ChartUtils.getPlaceholder()); // causing afterTextChanged event to be bypassed
                curEditText.setText(text);
                if (curEditText.hasFocus()) {
                    curEditText.setSelection(text.length());
                }
                curEditText.setTag(null);
            }
            // set record edited here
            if (setEdited && setAnyway && !text.equals(compareString)) {
                if (!locked) {
                    editState = 2;
                    ChartUtils.cachedView = findViewById(android.R.id.content);
                    ChartUtils.updateHeaderTitle(this);
                }
            }
        }
        TextView tvMonth = findViewById(R.id.textView_22);
        LinearLayout linearLayoutM = findViewById(R.id.linearLayout_5);
        ChartUtils.setTextFieldError(tvMonth, ChartUtils.emptyString(), false, linearLayoutM);
        if (tvMonth != null) {
            // The label is overwritten when it is empty or when setAnyway is set. Its mirror shows
            // the localized decimal symbol, for example "1.5000" becomes "1,5000" when that symbol
            // is a comma.
            boolean rts = setAnyway | tvMonth.getText().toString().isEmpty();
            if (rts) {
                tvMonth.setText(text);
                TextView tvMonth5 = findViewById(R.id.textView_43);
                if (tvMonth5 != null)
                {
                    tvMonth5.setText(text.replace(".", this.getString(R.string.symbol_decimal_point)));
                }
            }
        }
    }

    // parameter description:
    // updateAnyway: indicates whether the timestamp views are updated even if they already hold a value
    // setEdited: mark the record as edited when the value has changed
    private void updateTimestamps(boolean updateAnyway, boolean setEdited) {
        TextView tvDate = findViewById(R.id.textView_19);
        LinearLayout linearLayout1 = findViewById(R.id.linearLayout_7);
        ChartUtils.setTextFieldError(tvDate, ChartUtils.emptyString(), false, linearLayout1);

        String compareString = tvDate.getText().toString();
        String readyText = compareString;
        // The label is refreshed when it is empty or when updateAnyway is set. Otherwise its
        // existing text is kept for the comparison below.
        boolean valueChanged = compareString.isEmpty() | updateAnyway;
        if (valueChanged) {
            long timeInMillis = System.currentTimeMillis();
            readyText = ChartUtils.timeFormat.format(timeInMillis);
            tvDate.setText(readyText);
        }
        // set record edited here
        if (setEdited && updateAnyway && !readyText.equals(compareString)) {
            if (!locked) {
                editState = 2;
                ChartUtils.cachedView = findViewById(android.R.id.content);
                ChartUtils.updateHeaderTitle(this);
            }
        }
        // fill the second timestamp view only if it is empty
        TextView tvTime = findViewById(R.id.textView_18);
        ChartUtils.setTextFieldError(tvTime, ChartUtils.emptyString(), false, null);
        // This label is filled only while it is empty. Neither updateAnyway nor setEdited affects
        // it.
        if (tvTime.getText().toString().isEmpty()) {
            long timeInMillis = System.currentTimeMillis();
            String dateString = ChartUtils.dateFormat.format(timeInMillis);
            tvTime.setText(dateString);
        }
    }

    private void updateLayoutVisibility() {

        View layoutInfo = findViewById(R.id.linearLayout_8);
        final ImageView ivInfoExpand = findViewById(R.id.imageView_6);
        View view_9 = findViewById(R.id.linearLayout_21);

        if(isDirty)
        {
            layoutInfo.setVisibility(View.GONE);

            // Only a row setting of exactly 1 picks the "one" icons. Every other value falls back
            // to the "two" icons.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (ChartUtils.settings.getMaxRows() == 1)
                    ivInfoExpand.setImageResource(R.drawable.icon5_v_one_holder);
                else
                    ivInfoExpand.setImageResource(R.drawable.icon5_v_two_holder);
            } else if (ChartUtils.settings.getMaxRows() == 1)
                ivInfoExpand.setImageResource(R.drawable.icon5_h_one_holder);
            else
                ivInfoExpand.setImageResource(R.drawable.icon5_h_two_holder);

            if (view_9 != null) { view_9.setVisibility(View.GONE); }
        }
        else
        {
            layoutInfo.setVisibility(View.VISIBLE);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (ChartUtils.settings.getMaxRows() == 1)
                    ivInfoExpand.setImageResource(R.drawable.icon5_v_one);
                else
                    ivInfoExpand.setImageResource(R.drawable.icon5_v_two);
            } else if (ChartUtils.settings.getMaxRows() == 1)
                ivInfoExpand.setImageResource(R.drawable.icon5_h_one);
            else
                ivInfoExpand.setImageResource(R.drawable.icon5_h_two);

            if (view_9 != null) { view_9.setVisibility(View.VISIBLE); }
        }

        View linearLayout14 = findViewById(R.id.linearLayout_14);
        if (selectedPosition < 10000) {
            linearLayout14.setVisibility(View.VISIBLE);
        }
        else {
            linearLayout14.setVisibility(View.GONE);
        }

        int setVisibility = View.VISIBLE;
        // Action mode 4 hides both the top and the bottom bar, and every other mode shows them.
        if (actionMode == 4) {
            setVisibility = View.GONE;
        }

        View topBar = this.findViewById(R.id.linearLayout_39);
        if (topBar != null) {
            topBar.setVisibility(setVisibility);
        }

        View bottomBar = this.findViewById(R.id.includedLayout_1);
        if (bottomBar != null) {
            bottomBar.setVisibility(setVisibility);
        }
    }

    /**
     * Copies each change of the EditText into its label, if there is one, and marks the record
     * edited only for changes made by the user.
     */
    private class SyncTextWatcher implements TextWatcher {
        private final EditText editText;
        private final TextView label;

        SyncTextWatcher(EditText editText, TextView label) {
            this.editText = editText;
            this.label = label;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void afterTextChanged(Editable editable)
        {
            if (label != null) {
                String text = editText.getText().toString();
                label.setText(text);
            }

            // The tag is a one-shot marker. A non-null tag means the change came from code, so the
            // watcher consumes it here and the following change is treated as a user edit again.
            if (editText.getTag() == null) {
                // the text was changed by the user, so mark the record as edited
                if (editState < 2) {
                    editState = 2;
                    ChartUtils.cachedView = findViewById(android.R.id.content);
                    ChartUtils.updateHeaderTitle(RecordDataActivity.this);
                }
            } else {
                // a programmatic text-change to the EditText is running, so we don't wish to respond
                editText.setTag(null);
            }
        }
    }
}
