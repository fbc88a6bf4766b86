package cool.ms.consumptionmanagerpro;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity for viewing and editing meter-reading records. The database manager, record list,
 * adapters, selected position and edit dialog are static, so every instance of this activity
 * shares them.
 */
public class RecordDataActivity extends AppCompatActivity {

    // selects the summary adapter instead of the item adapter
    private boolean hasChanges;
    // controls access
    private boolean locked = false;
    // modus
    public static int editState = 0;     // 1 = selected record editable, 3 = selected record read only
    // precision
    private int precision = 4;
    // precision of the unit price
    private int defaultGroup = 1;
    // active input field
    private int activeInputField = 0;   // 1 = meter reading, 2 = unit price
    // active record id
    private long entryRecordId = -1;
    // active record color
    private int recordColor = -1;

    // date navigation:
    // 1 : first entry
    // 2 : last entry
    // 3 : entry of the selected date
    private int navigateShowing = 0;
    /**
     * True while one of the attention dialogs is open. It is set only after show() succeeded and
     * cleared by that dialog's cancel listener. attentionTitle then holds -2 for quit, -3 for save
     * and -5 for delete.
     */
    private boolean attentionShowing = false;
    // which attention dialog is showing
    private int attentionTitle = 0;

    // date navigation dialog
    private AlertDialog confirmDialog = null;
    // attention dialog
    private AlertDialog confirmDialog2 = null;
    private AlertDialog messageDialog = null;

    // データベースアクセスオブジェクト
    private static DatabaseManager recordStore;
    /**
     * The one list instance handed to every adapter that setAdapter builds. It is final, so it is
     * never null.
     */
    private static final List<Record> recordList = new ArrayList<>();
    // list adapters
    private static ItemAdapter itemAdapter = null;
    /**
     * After setAdapter at most one of itemAdapter and summaryAdapter is non-null.
     */
    private static SummaryAdapter summaryAdapter = null;
    /**
     * Starts at -1 and is passed to ChartUtils.getBaseValue in refreshItemNames.
     */
    private static int selectedPosition = -1;

    // メモ画像イメージ関連
    private Uri smartImage;
    private String imageDesc = "";
    /**
     * Set from the third NOTE_SEPARATOR part of the counter type in loadRecord.
     */
    private int selectedRot = 0;

    // 編集データキー番号
    private long editKey = -1;
    /**
     * Reset to true each time loadRecord loads a record.
     */
    private boolean isIncome = true;
    /**
     * Reset to 0 in loadRecord just before fillRecordView runs.
     */
    private long fileLength = 0L;

    private static AlertDialog editDialog;

    /**
     * Both adapter fields are cleared first, so only the adapter built here is live. The summary
     * adapter is offered only when getRows() is 2 and hasChanges is set. getMaxRows() 1 and 2 pick
     * their own layouts, and any other value uses the default one. Nothing happens if the summary
     * ListView is not in the current layout.
     */
    private void setAdapter() {
        itemAdapter = null;
        summaryAdapter = null;
        ListView listViewSummary = findViewById(R.id.id_ListView_Summary);
        if(listViewSummary != null) {
            int which = ChartUtils.settings.getRows();
            if (which == 2) {
                switch (ChartUtils.settings.getMaxRows()) {
                    default:
                        if (!hasChanges) {
                            itemAdapter = new ItemAdapter(this, R.layout.entry_row_adapter_scrollable, recordList);
                        } else {
                            summaryAdapter = new SummaryAdapter(this, R.layout.table_row_adapter_scrollable, recordList);
                        }
                        break;
                    case 1:
                        if (!hasChanges) {
                            itemAdapter = new ItemAdapter(this, R.layout.entry_row_adapter_horizontal, recordList);
                        } else {
                            summaryAdapter = new SummaryAdapter(this, R.layout.table_row_adapter_horizontal, recordList);
                        }
                        break;
                    case 2:
                        if (!hasChanges) {
                            itemAdapter = new ItemAdapter(this, R.layout.entry_row_adapter_wide, recordList);
                        } else {
                            summaryAdapter = new SummaryAdapter(this, R.layout.table_row_adapter_wide, recordList);
                        }
                        break;
                }
            } else {
                switch (ChartUtils.settings.getMaxRows()) {
                    default:
                        itemAdapter = new ItemAdapter(this, R.layout.entry_row_adapter, recordList);
                        break;
                    case 1:
                        itemAdapter = new ItemAdapter(this, R.layout.entry_row_adapter_large, recordList);
                        break;
                    case 2:
                        itemAdapter = new ItemAdapter(this, R.layout.entry_row_adapter_xlarge, recordList);
                        break;
                }
            }
            // set list adapter
            if(itemAdapter != null) {
                listViewSummary.setAdapter(itemAdapter);
            } else {
                listViewSummary.setAdapter(summaryAdapter);
            }
            listViewSummary.setEmptyView(findViewById(R.id.id_ListView_Empty));
        }
    }

    /**
     * Date navigation dialog. state 1 preselects first entry, 2 last entry and 3 a chosen date.
     * Any other value checks no option. The date field is enabled only for state 3.
     * navigateShowing and confirmDialog are set only if the dialog really shows, and every close
     * path resets both.
     */
    private void showEditDialog(int state, String aData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView;
        switch (ChartUtils.settings.getMaxRows()) {
            default:
                mView = LayoutInflater.from(this).inflate(R.layout.edit_date_dialog, null);
                break;
            case 1:
                mView = LayoutInflater.from(this).inflate(R.layout.edit_date_dialog_large, null);
                break;
            case 2:
                mView = LayoutInflater.from(this).inflate(R.layout.edit_date_dialog_xlarge, null);
                break;
        }
        builder.setView(mView);
        final AlertDialog dialog = builder.create();
        // Touching outside does not close it. It closes only by back/cancel, the Cancel button or
        // OK, and each of these clears the navigation state.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if(window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setOnCancelListener(dialog1 -> {
            navigateShowing = 0;
            confirmDialog = null;
            dialog1.dismiss();
        });

        final TextView textDay = mView.findViewById(R.id.id_TextView_DatePick_Selected);
        textDay.setHint(ChartUtils.getDatePatternLabel());
        textDay.setText(aData);
        textDay.setEnabled(state == 3);
        textDay.setOnClickListener(v -> onClickTextDateEdit(mView));
        // Focus opens the date editor only while the field shows no error, so a field flagged with
        // an error can hold focus without reopening the editor.
        textDay.setOnFocusChangeListener((v, hasFocus) -> {
            if(hasFocus && textDay.getError() == null) {
                onClickTextDateEdit(mView);
            }
        });

        RadioGroup radioGroup = mView.findViewById(R.id.radioGroupState);
        // Choosing an option sets navigateShowing to 1, 2 or 3. The date field is styled for the
        // current size and enabled only for the chosen-date option.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            TextView dateText = mView.findViewById(R.id.id_TextView_DatePick_Selected);
            if (checkedId == R.id.radioButton_Home) {
                dateText.setBackgroundResource(R.drawable.transparent_box);
                dateText.setTextColor(ContextCompat.getColor(RecordDataActivity.this, R.color.colorPrimaryDarkIndex));
                dateText.setHintTextColor(ContextCompat.getColor(RecordDataActivity.this, R.color.colorDisplay));
                dateText.setEnabled(false);
                navigateShowing = 1;
            } else if (checkedId == R.id.radioButton_Last) {
                dateText.setBackgroundResource(R.drawable.transparent_box);
                dateText.setTextColor(ContextCompat.getColor(RecordDataActivity.this, R.color.colorPrimaryDarkIndex));
                dateText.setHintTextColor(ContextCompat.getColor(RecordDataActivity.this, R.color.colorDisplay));
                dateText.setEnabled(false);
                navigateShowing = 2;
            } else if (checkedId == R.id.radioButton_Select) {
                int style = ChartUtils.settings.getMaxRows();
                switch (style) {
                    default:
                        dateText.setTextColor(ContextCompat.getColor(RecordDataActivity.this, R.color.colorPrimary));
                        dateText.setHintTextColor(ContextCompat.getColor(RecordDataActivity.this, R.color.colorHint));
                        dateText.setBackgroundResource(R.drawable.box);
                        break;
                    case 1:
                        dateText.setTextColor(ContextCompat.getColor(RecordDataActivity.this, R.color.colorTextColor));
                        dateText.setHintTextColor(ContextCompat.getColor(RecordDataActivity.this, R.color.colorWhite));
                        dateText.setBackgroundResource(R.drawable.button_default);
                        break;
                    case 2:
                        dateText.setTextColor(ContextCompat.getColor(RecordDataActivity.this, R.color.colorDifference));
                        dateText.setHintTextColor(ContextCompat.getColor(RecordDataActivity.this, R.color.colorDisplay));
                        dateText.setBackgroundResource(R.drawable.button_default_highlight2);
                        break;
                }
                dateText.setEnabled(true);
                navigateShowing = 3;
            }
        });

        // cancel dialog button
        Button cancelButton1 = mView.findViewById(R.id.cancel_button);
        cancelButton1.setOnClickListener(v -> {
            navigateShowing = 0;
            confirmDialog = null;
            dialog.dismiss();
        });

        // ok button
        Button okButton = mView.findViewById(R.id.ok_button);
        okButton.setText(R.string.ok_button);
        okButton.setOnClickListener(v -> {
            ListView listView = null;
            // Navigation runs only with more than one record. With zero or one record OK just
            // closes the dialog.
            if(recordList != null && recordList.size() > 1) {
            listView = findViewById(R.id.id_ListView_Summary);
            switch (navigateShowing) {
                case 1:
                    listView.setSelection(0);
                    break;
                case 2:
                    listView.setSelection(listView.getCount() - 1);
                    break;
                case 3:
                    boolean found = false;
                    boolean ended = false;
                    // The search starts at the last row.
                    int index = listView.getCount() - 1;
                    Date targetDate = null;
                    try {
                        targetDate = ChartUtils.dateFormat.parse(textDay.getText().toString());
                    } catch (ParseException e) {
                        // do nothing
                    }
                    // If the typed date cannot be parsed, the selection stays as it is, but the
                    // dialog still closes.
                    if(targetDate != null) {
                        Date recordDate = null;
                        // Walks backward and stops at the first record whose time is not earlier
                        // than the target. Index 0 is never compared. If the walk reaches it,
                        // ended makes row 0 the fallback. Example: with 5 records and no match,
                        // index goes 4, 3, 2, 1, 0 and row 0 is selected.
                        while ((index > 0) && !found) {
                            try {
                                recordDate = ChartUtils.dbDateTimeParser.parse(recordList.get(index).getDateTime());
                            } catch (ParseException e) {
                                // do nothing
                            }
                            if(recordDate != null) {
                                found = targetDate.getTime() <= recordDate.getTime();
                            }
                            if(!found) {
                                index--;
                            }
                        }
                        ended = index == 0;
                        found |= ended;
                        if(found) {
                            listView.setSelection(index);
                        }
                    }
                    break;
                default:
                case 0:
                    break;
            }
            }
            // Whatever was chosen, the navigation state is cleared and the dialog closed.
            navigateShowing = 0;
            confirmDialog = null;
            dialog.dismiss();
        });

        if(ChartUtils.settings.getMaxRows() > 0) {
            ImageView iconView = mView.findViewById(R.id.dialogIcon);
            if (iconView != null) {
                iconView.setImageResource(R.drawable.ic_select2);
                iconView.setPadding(8, 8, 8, 8);
            }
            TextView titleView = mView.findViewById(R.id.dialogTitle);
            if (titleView != null) {
                titleView.setText(getString(R.string.date_nav_caption));
            }
        }

        // Checking a button fires the group listener above, which styles the date field for that
        // option before the dialog is shown.
        RadioButton homeValue = mView.findViewById(R.id.radioButton_Home);
        homeValue.setChecked(state == 1);
        RadioButton lastValue = mView.findViewById(R.id.radioButton_Last);
        lastValue.setChecked(state == 2);
        RadioButton selectValue = mView.findViewById(R.id.radioButton_Select);
        selectValue.setChecked(state == 3);

        dialog.show();

        if (dialog.isShowing()) {
            navigateShowing = state;
            confirmDialog = dialog;
        }
    }

    /**
     * Ids below 0 are ignored. It does nothing if there is no database manager or the record is
     * not found, and it opens the database if it is closed. Each field's error state is cleared
     * before its new text is set. Only an unlocked screen gets editState 1 and a new
     * entryRecordId. A locked one gets editState 3 and keeps the previous entryRecordId.
     */
    private void loadRecord(long id) {
        if (id > -1) {
                editKey = id;
                isIncome = true;
                if(recordStore != null) {
                    if (!recordStore.isOpen()) {
                        recordStore.open();
                    }
                    Record dbObj = recordStore.findById(id);
                    if (dbObj != null) {
                        // Index 0 holds the date part and index 1 the time part.
                        String[] dateTime = ChartUtils.getSplitDateTime(dbObj.getDateTime());
                        TextView dateText = findViewById(R.id.id_Date_Editor);
                        LinearLayout layout = findViewById(R.id.id_Date_Layout);
                        ChartUtils.setTextFieldError(dateText, ChartUtils.emptyString(), false, layout);
                        dateText.setText(dateTime[0]);
                        TextView timeText = findViewById(R.id.id_Time_Editor);
                        LinearLayout layout2 = findViewById(R.id.id_Time_Layout);
                        ChartUtils.setTextFieldError(timeText, ChartUtils.emptyString(), false, layout2);
                        timeText.setText(dateTime[1]);
                        EditText beforeEdit = findViewById(R.id.id_Meter_Editor_Before);
                        ChartUtils.setFieldErrorState(beforeEdit, ChartUtils.emptyString(), false, null, false);
                        beforeEdit.setText(ChartUtils.formatWithPrecision(dbObj.getValueTwo(), precision));
                        TextView beforeText = findViewById(R.id.id_Meter_Text_Before);
                        LinearLayout layout3 = findViewById(R.id.id_Meter_Layout_Before);
                        ChartUtils.setTextFieldError(beforeText, ChartUtils.emptyString(), false, layout3);
                        beforeText.setText(ChartUtils.formatWithPrecision(dbObj.getValueTwo(), precision));
                        EditText priceEdit = findViewById(R.id.id_Meter_Editor_Price);
                        ChartUtils.setFieldErrorState(priceEdit, ChartUtils.emptyString(), false, null, false);
                        // A stored unit price of exactly 12345.09876 is shown as an empty field.
                        // The same test guards the price text and the digit display below.
                        if(dbObj.getUnitPrice() != 12345.09876) {
                            priceEdit.setText(ChartUtils.formatWithPrecision(dbObj.getUnitPrice(), defaultGroup));
                        } else {
                            priceEdit.setText(ChartUtils.emptyString());
                        }
                        TextView priceText = findViewById(R.id.id_Meter_Text_Price);
                        LinearLayout layout4 = findViewById(R.id.id_Meter_Layout_Price);
                        ChartUtils.setTextFieldError(priceText, ChartUtils.emptyString(), false, layout4);
                        if(dbObj.getUnitPrice() != 12345.09876) {
                            priceText.setText(ChartUtils.formatWithPrecision(dbObj.getUnitPrice(), defaultGroup));
                        } else {
                            priceText.setText(ChartUtils.emptyString());
                        }
                        TextView digitDisplay = findViewById(R.id.id_Meter_Digit_Display);
                        if(digitDisplay != null) {
                            // The digit display mirrors the active field, with the decimal point
                            // swapped for the comma_separator string that appendDigit treats as
                            // its decimal key. Field 0 or any unknown value leaves the display
                            // untouched.
                            switch (activeInputField) {
                                default:
                                case 0:
                                    break;
                                case 1:
                                    digitDisplay.setText(ChartUtils.formatWithPrecision(dbObj.getValueTwo(), precision)
                                            .replace(".", getString(R.string.comma_separator)));
                                    break;
                                case 2:
                                    if(dbObj.getUnitPrice() != 12345.09876) {
                                        digitDisplay.setText(ChartUtils.formatWithPrecision(dbObj.getUnitPrice(), defaultGroup)
                                                .replace(".", getString(R.string.comma_separator)));
                                    } else {
                                        digitDisplay.setText(ChartUtils.emptyString());
                                    }
                                    break;
                            }
                        }
                        EditText counterType = findViewById(R.id.id_Edit_Counter_Type);
                        // The counter type may carry extra parts joined by NOTE_SEPARATOR: name,
                        // image URI, rotation and an optional description. Only the text before
                        // the first separator is shown as the name. The image and rotation are
                        // taken only when there are at least three parts, and the description only
                        // with four. Example: name, URI and "90" give rotation 90 and an empty
                        // description. With fewer than three parts, smartImage and selectedRot
                        // keep their earlier values. Without any separator, imageDesc is left as
                        // it was.
                        final int pos = dbObj.getCounterType().indexOf(MainActivity.NOTE_SEPARATOR);
                        if(pos > -1) {
                            counterType.setText(dbObj.getCounterType().substring(0, pos));
                            String[] split = dbObj.getCounterType().split(MainActivity.NOTE_SEPARATOR);
                            if(split.length >= 3) {
                                smartImage = Uri.parse(split[1]);
                                selectedRot = ChartUtils.parseIntOrZero(split[2]);
                            }
                            if(split.length >= 4) {
                                imageDesc = split[3];
                            } else {
                                imageDesc = ChartUtils.emptyString();
                            }
                        } else {
                            counterType.setText(dbObj.getCounterType());
                        }
                        // The flag is kept in recordColor and drawn as the counter-type
                        // background.
                        recordColor = dbObj.getFlag();
                        setColorBackground(counterType, recordColor);
                        if(!locked) {
                            editState = 1;
                            entryRecordId = id;
                        } else {
                            editState = 3;
                        }
                        ChartUtils.cachedView = findViewById(android.R.id.content);
                        ChartUtils.updateHeaderTitle(this);
                        fileLength = 0L;
                        fillRecordView(findViewById(android.R.id.content), false);
                    }
                }
        }
    }

    /**
     * Quit notice. Its close button goes through cancel(), so the cancel listener clears the
     * attention state.
     */
    private void showExitDialog2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView;
        switch (ChartUtils.settings.getMaxRows()) {
            default:
                mView = LayoutInflater.from(this).inflate(R.layout.answer_dialog, null);
                break;
            case 1:
                mView = LayoutInflater.from(this).inflate(R.layout.answer_dialog_large, null);
                break;
            case 2:
                mView = LayoutInflater.from(this).inflate(R.layout.answer_dialog_xlarge, null);
                break;
        }
        builder.setView(mView);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setOnCancelListener(dialog1 -> {
            attentionShowing = false;
            attentionTitle = 0;
            confirmDialog2 = null;
            dialog1.dismiss();
        });

        // OK button
        Button okButton = mView.findViewById(R.id.close_button);
        okButton.setText(R.string.close_text);
        // cancel() rather than dismiss() makes the cancel listener run and reset attentionShowing,
        // attentionTitle and confirmDialog2.
        okButton.setOnClickListener(v -> dialog.cancel());

        if(ChartUtils.settings.getMaxRows() > 0) {
            ImageView iconView = mView.findViewById(R.id.dialogIcon);
            if (iconView != null) {
                iconView.setImageResource(R.drawable.ic_warning);
            }
        }

        TextView textHead = mView.findViewById(R.id.dialogTitle);
        textHead.setText(getString(R.string.alertTitle_Quit));

        TextView textView1 = mView.findViewById(R.id.dialogAnswer);
        textView1.setText(getString(R.string.AlertMessage_Quit));

        dialog.show();
        ChartUtils.sizeDialog(this, dialog, false, Gravity.BOTTOM);

        // The attention state is recorded only if the dialog actually showed.
        if (dialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = -2;
            confirmDialog2 = dialog;
        }
    }

    /**
     * Keypad input for the digit display. Clear gives zero. Back on one character gives zero, and
     * otherwise drops the last character. On a zero display a digit replaces the zero, while the
     * decimal key appends: "0" becomes "0,". The sign key removes a leading sign, or prepends one
     * while under max_digit. Any other key appends. A second decimal separator is dropped if a
     * comma or a dot is already there.
     */
    private void appendDigit(String button) {
        TextView digitDisplay = findViewById(R.id.id_Meter_Digit_Display);
        if(digitDisplay != null) {
            String readings = digitDisplay.getText().toString();
            if(button.equals(getString(R.string.clear_digit))) {
                // clear - reset to ZERO
                readings = getString(R.string.zero_digit);
            } else if(button.equals(getString(R.string.back_digit))) {
                // The display never goes empty. Removing its last character leaves the zero digit.
                if(readings.length() == 1) // first character only?
                    readings = getString(R.string.zero_digit);
                else // backspace - reduce the numeric string
                    readings = readings.substring(0, readings.length() - 1);
            } else if(readings.equals(getString(R.string.zero_digit))) {
                if(button.equals(getString(R.string.comma_separator)))
                    readings += button;
                else
                    readings = button;
            } else if (button.equals(getString(R.string.plus_signum))) {
                // toggle the leading sign
                if (readings.substring(0, 1).equals(button)) {
                    // Removing the sign from a lone sign leaves an empty string, which is turned
                    // back into zero.
                    readings = readings.substring(1);
                    if(readings.isEmpty())
                        readings = getString(R.string.zero_digit);
                } else if(readings.length() < getResources().getInteger(R.integer.max_digit))
                    readings = button + readings;
            } else {
                // only one decimal separator
                if (button.equals(getString(R.string.comma_separator)) && (readings.contains(",") | readings.contains(".")))
                    button = ChartUtils.emptyString();
                // Input stops growing at max_digit characters, counting any sign and separator.
                if(readings.length() < getResources().getInteger(R.integer.max_digit))
                    readings += button;
            }
            digitDisplay.setText(readings);
        }
    }

    /**
     * Delete notice, attentionTitle -5. The title is set only for layouts where getMaxRows() is
     * above 0, and no message text is set here. Closing goes through cancel() so the attention
     * state is cleared.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView;
        switch (ChartUtils.settings.getMaxRows()) {
            default:
                mView = LayoutInflater.from(this).inflate(R.layout.delete_dialog, null);
                break;
            case 1:
                mView = LayoutInflater.from(this).inflate(R.layout.delete_dialog_large, null);
                break;
            case 2:
                mView = LayoutInflater.from(this).inflate(R.layout.delete_dialog_xlarge, null);
                break;
        }
        builder.setView(mView);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setOnCancelListener(dialog1 -> {
            attentionShowing = false;
            attentionTitle = 0;
            confirmDialog2 = null;
            dialog1.dismiss();
        });

        // OK button
        Button okButton = mView.findViewById(R.id.close_button);
        okButton.setText(R.string.close_text);
        okButton.setOnClickListener(v -> dialog.cancel());

        if(ChartUtils.settings.getMaxRows() > 0) {
            ImageView iconView = mView.findViewById(R.id.dialogIcon);
            if (iconView != null) {
                iconView.setImageResource(R.drawable.ic_warning);
            }
            TextView textHead = mView.findViewById(R.id.dialogTitle);
            if (textHead != null) {
                textHead.setText(getString(R.string.alertTitle_Delete));
            }
        }

        dialog.show();

        // The attention state is recorded only if the dialog actually showed.
        if (dialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = -5;
            confirmDialog2 = dialog;
        }
    }

    /**
     * For each configured item whose tariff index matches the base value of selectedPosition,
     * stores the database's record count for its counter number as that item's sort order. It
     * opens the database if needed and skips everything if it still isn't open.
     */
    private void refreshItemNames() {
        if(recordStore != null) {
            if(!recordStore.isOpen()) {
                recordStore.open();
            }
            if(recordStore.isOpen()) {
                int baseValue = ChartUtils.getBaseValue(selectedPosition);
                for(int i = 0; i < ChartUtils.settings.getItems().size(); i++) {
                    if(ChartUtils.settings.getItems().get(i).getTariffIndex(false) == baseValue) {
                        String number = ChartUtils.settings.getItems().get(i).getCounterNumber();
                        ChartUtils.settings.getItems().get(i).setSortOrder(recordStore.countByCounterNumber(number));
                    }
                }
            }
        }
    }

    /**
     * Database-write notice, attentionTitle -3. It is built like the quit notice, including
     * cancel() on close and bottom placement.
     */
    private void showSaveDialog2() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView;
        switch (ChartUtils.settings.getMaxRows()) {
            default:
                mView = LayoutInflater.from(this).inflate(R.layout.answer_dialog, null);
                break;
            case 1:
                mView = LayoutInflater.from(this).inflate(R.layout.answer_dialog_large, null);
                break;
            case 2:
                mView = LayoutInflater.from(this).inflate(R.layout.answer_dialog_xlarge, null);
                break;
        }
        builder.setView(mView);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setOnCancelListener(dialog1 -> {
            attentionShowing = false;
            attentionTitle = 0;
            confirmDialog2 = null;
            dialog1.dismiss();
        });

        // OK button
        Button okButton = mView.findViewById(R.id.close_button);
        okButton.setText(R.string.close_text);
        okButton.setOnClickListener(v -> dialog.cancel());

        if(ChartUtils.settings.getMaxRows() > 0) {
            ImageView iconView = mView.findViewById(R.id.dialogIcon);
            if (iconView != null) {
                iconView.setImageResource(R.drawable.ic_warning);
            }
        }

        TextView textHead = mView.findViewById(R.id.dialogTitle);
        textHead.setText(getString(R.string.alertTitle_Write_DB));

        TextView textView1 = mView.findViewById(R.id.dialogAnswer);
        textView1.setText(getString(R.string.AlertMessage_Write_DB));

        dialog.show();
        ChartUtils.sizeDialog(this, dialog, false, Gravity.BOTTOM);

        if (dialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = -3;
            confirmDialog2 = dialog;
        }
    }

    /**
     * Background for a record colour flag in the current size. -1 gives the default select
     * background. 1001 to 1005 each map to their own colour drawable. Any other value leaves the
     * background unchanged, and a null view is ignored.
     */
    private void setColorBackground(View v, int iSet) {
        if(v != null) {
            int style = ChartUtils.settings.getMaxRows();
            switch(style) {
                default:
                    if(iSet == -1) {
                        v.setBackgroundResource(R.drawable.button_select);
                    } else {
                        switch (iSet) {
                            case 1001:
                                v.setBackgroundResource(R.drawable.color_1001);
                                break;
                            case 1002:
                                v.setBackgroundResource(R.drawable.color_1002);
                                break;
                            case 1003:
                                v.setBackgroundResource(R.drawable.color_1003);
                                break;
                            case 1004:
                                v.setBackgroundResource(R.drawable.color_1004);
                                break;
                            case 1005:
                                v.setBackgroundResource(R.drawable.color_1005);
                                break;
                            default:
                                // do nothing
                                break;
                        }
                    }
                    break;
                case 1:
                    if(iSet == -1) {
                        v.setBackgroundResource(R.drawable.button_select_large);
                    } else {
                        switch (iSet) {
                            case 1001:
                                v.setBackgroundResource(R.drawable.color_1001_large);
                                break;
                            case 1002:
                                v.setBackgroundResource(R.drawable.color_1002_large);
                                break;
                            case 1003:
                                v.setBackgroundResource(R.drawable.color_1003_large);
                                break;
                            case 1004:
                                v.setBackgroundResource(R.drawable.color_1004_large);
                                break;
                            case 1005:
                                v.setBackgroundResource(R.drawable.color_1005_large);
                                break;
                            default:
                                // do nothing
                                break;
                        }
                    }
                    break;
                case 2:
                    if(iSet == -1) {
                        v.setBackgroundResource(R.drawable.button_select_largest);
                    } else {
                        switch (iSet) {
                            case 1001:
                                v.setBackgroundResource(R.drawable.color_1001_xlarge);
                                break;
                            case 1002:
                                v.setBackgroundResource(R.drawable.color_1002_xlarge);
                                break;
                            case 1003:
                                v.setBackgroundResource(R.drawable.color_1003_xlarge);
                                break;
                            case 1004:
                                v.setBackgroundResource(R.drawable.color_1004_xlarge);
                                break;
                            case 1005:
                                v.setBackgroundResource(R.drawable.color_1005_xlarge);
                                break;
                            default:
                                // do nothing
                                break;
                        }
                    }
                    break;
            }
        }
    }

}
