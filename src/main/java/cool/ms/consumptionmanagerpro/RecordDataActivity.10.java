package cool.ms.consumptionmanagerpro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.app.AppCompatActivity;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Activity to enter, edit and store records to the database.
 */
public class RecordDataActivity extends AppCompatActivity {

    /**
     * Context of the running activity, cleared on pause.
     */
    private static Context appContext = null;

    /**
     * Application record interface to the database.
     */
    private static ConsumptionDatabase recordStore = null;

    /**
     * List of records to be processed.
     */
    private static final List<ConsumptionRecord> recordList = new ArrayList<>();

    /**
     * List item adapter, used to implement a dynamic list view.
     */
    private static ItemAdapter itemAdapter = null;

    /**
     * Summary item adapter, used to implement a dynamic list view.
     */
    private static SummaryAdapter summaryAdapter = null;

    /**
     * Progress bar of the activity, cleared on pause.
     */
    private static ProgressBar progressBar = null;

    /**
     * Label shown in the title after the selected index.
     */
    private static String placeholder = "---";

    /**
     * Label shown in the keypad title in keypad mode 1.
     */
    private static String counterName = "---";

    /**
     * Colour hint value, initially 0.
     */
    private static int colorHint = 0x000;

    /**
     * Activity mode; 4 shows the progress bar on resume.
     */
    private static int actionMode = 0;

    /**
     * First visible list position, stored on pause.
     */
    public static int listScrollPosition = 0;

    /**
     * Data change state; 2 means data has been changed.
     */
    public static int editState = 0;

    /**
     * Edit record dialog is showing when greater than 0.
     */
    public static int editRecordShowing = 0;
    /**
     * Which question dialog to restore: 1 delete, 2 record question, 3 overwrite, 4 action, 5
     * question.
     */
    private static int dialogState = 0;
    /**
     * Edit record dialog; the restore and save code read its date, time, price and remark views.
     */
    private static AlertDialog activeDialog = null;
    private static AlertDialog secondaryDialog = null;

    /**
     * Background task, cancelled on pause.
     */
    private LoadImageTask loadTask = null;

    private double totalValue;

    /**
     * Date picker fragment.
     */
    private DatePickerFragment datePicker;

    /**
     * Time picker fragment.
     */
    private TimePickerFragment timePicker;

    /**
     * Diagram settings to be processed.
     */
    private DiagramSettings diagramSettings = new DiagramSettings();

    /**
     * Selected index, -1 if none.
     */
    private int selectedIndex = -1;

    private String dateLabel = "---";

    private String displayName = "---";

    private String noteText = "---";

    private int rowLimit = 4;

    private int defaultGroup = 1;

    /**
     * Set to true on resume when no picker is showing.
     */
    private boolean focusChanged = true;

    /**
     * List is expanded.
     */
    private boolean isDirty = false;

    /**
     * Selects the message shown on pause.
     */
    private boolean busy2 = false;

    /**
     * Keypad is showing, 0 if not.
     */
    private int activeInputField = 0;

    /**
     * Id of the record shown in the entry fields.
     */
    private long entryRecordId = -1L;

    /**
     * Current record color.
     */
    private int recordColor = -1;

    /**
     * Date or time picker is showing. It is 0 if not, 1 for date and 2 for time picker.
     */
    private int pickerShowing = 0;

    /**
     * Counter selection dialog is showing.
     */
    private boolean counterDialogShowing = false;

    /**
     * Selection in the counter dialog.
     */
    private int counterSelection = -1;

    /**
     * Id of the record that is showing in a dialog.
     */
    private long editRecordId = 0;

    /**
     * Stored values of widgets in dialog Edit Record.
     */
    private final String[] fieldValues = new String[]{"", "", "", "", ""};

    /**
     * Stored color of dialog Edit Record.
     */
    private int editRecordColor = -1;

    /**
     * Dialog navigate is showing.
     */
    private int navigateShowing = 0;

    /**
     * Edit date for dialog navigate.
     */
    private String navigateDate = "";

    /**
     * Speech bubble is showing.
     */
    private int speechBubbleShowing = 0;

    /**
     * Attention dialog is showing.
     */
    private boolean attentionShowing = false;
    /**
     * Attention dialog title; negative values select fixed dialogs in onResume.
     */
    private int attentionTitle = 0;
    private int attentionMessage = 0;
    private int attentionIcon = 0;

    /**
     * Dialog navigate.
     */
    private AlertDialog confirmDialog = null;
    private AlertDialog alertDialog = null;
    private AlertDialog confirmDialog2 = null;
    private AlertDialog attentionDialog = null;

    /**
     * When set, the photo state is packed into the saved remark string.
     */
    private Uri photoUri = null;

    private String photoName = "";

    private Bitmap photoBitmap = null;

    private int photoRotation = 0;

    private boolean hasPickedFile = false;

    private long recordId = -1L;

    private boolean isIncome = true;

    private String fileMime = "";

    private boolean busy = false;

    private boolean dataChanged = false;

    /**
     * Mirrors an EditText into an optional label and marks the data as changed when the text came
     * from the user.
     */
    private class SyncTextWatcher implements TextWatcher {
        private final EditText editText;
        private final TextView label;

        SyncTextWatcher(EditText edt, TextView lbl) {
            editText = edt;
            label = lbl;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Synchronize the text views to the edit fields
            if (label != null) {
                String text = editText.getText().toString();

                label.setText(text);
            }

            /* Mark data as changed, but only if it was user input */
            if (editText.getTag() == null) {
                // editState stays at 2 once reached, so the header is refreshed only on the first
                // user change, not on every keystroke.
                if (editState < 2) {
                    editState = 2;
                    ChartUtils.cachedView = findViewById(android.R.id.content);

                    // Update header widgets
                    ChartUtils.updateHeaderTitle(RecordDataActivity.this);
                }
            } else {
                /* The Tag identifies the view has been updated and is not input from the user */
                editText.setTag(null);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            // Settings are ignored while the load task is running.
            if (loadTask == null || loadTask.getStatus() != AsyncTask.Status.RUNNING) {
                // With unsaved changes (editState 2), action dialog 1 is shown instead of the
                // entry list.
                if (editState == 2) {
                    showActionDialog(1, -1L);
                } else {
                    TextView appTitle = (TextView) findViewById(R.id.text_view_title);

                    // The title takes focus before the keyboard is hidden and the search and sort
                    // panels are collapsed, so the entry list dialog opens over a plain screen.
                    appTitle.requestFocus();
                    hideKeyboard(appTitle);

                    LinearLayout searchPanel = (LinearLayout) findViewById(R.id.search_panel);

                    if (searchPanel != null) {
                        searchPanel.setVisibility(View.GONE);
                    }

                    LinearLayout sortPanel = (LinearLayout) findViewById(R.id.sort_panel);

                    if (sortPanel != null) {
                        sortPanel.setVisibility(View.GONE);
                    }

                    showEntryListDialog();
                }
            }
        } else if (id == R.id.action_exit | id == android.R.id.home) {
            // With unsaved changes, exit goes through action dialog 2 instead of finishing
            // directly.
            if (editState == 2) {
                showActionDialog(2, -1L);
            } else {
                finish();
            }
        }

        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Store scroll position of list
        ListView listView = (ListView) findViewById(R.id.list_view_records);

        if (listView != null) {
            listScrollPosition = listView.getFirstVisiblePosition();
        }

        // Temp interrupt the background tasks if any
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(false) does not interrupt a running thread; the task stops only where it
            // checks for cancellation.
            loadTask.cancel(false);
        }

        // Set progress bar invisible
        LinearLayout progressBarLayout = (LinearLayout) findViewById(R.id.layout_progress_bar);
        if (progressBarLayout != null) {
            progressBarLayout.setVisibility(View.GONE);
        }

        TextView textViewMessage = (TextView) findViewById(R.id.text_view_message);
        if (textViewMessage != null) {
            if (busy2 == true) {
                textViewMessage.setText(R.string.debug_on_pause);
            } else {
                textViewMessage.setText(R.string.code_message_runs_in_background);
            }
        }
        // busy2 selects the message for a single pause only.
        busy2 = false;

        // Close the communication with the database
        if (recordStore != null) {
            // The database is closed while paused; onResume reopens it only when recordStore is
            // not null.
            recordStore.close();
        }

        // Clear record list
        ChartUtils.clearList(recordList);

        // Release list adapter
        if (itemAdapter != null) {
            // The adapter is notified after the list has been cleared, so the view drops its old
            // rows before the adapter is released.
            itemAdapter.notifyDataSetChanged();

            itemAdapter = null;
        }

        // Release summary adapter
        if (summaryAdapter != null) {
            summaryAdapter.notifyDataSetChanged();

            summaryAdapter = null;
        }

        // Clear input errors
        TextView textView1 = (TextView) findViewById(R.id.text_view_data);
        LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.layout_date);

        ChartUtils.setTextFieldError(textView1, ChartUtils.emptyString(), false, linearLayout1);

        TextView textView2 = (TextView) findViewById(R.id.text_view_time);
        LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.layout_time);

        ChartUtils.setTextFieldError(textView2, ChartUtils.emptyString(), false, linearLayout2);

        EditText inputField3 = (EditText) findViewById(R.id.edit_input_view_price);

        ChartUtils.setFieldErrorState(inputField3, ChartUtils.emptyString(), false, null, false);

        EditText inputField4 = (EditText) findViewById(R.id.edit_input_view_price2);

        ChartUtils.setFieldErrorState(inputField4, ChartUtils.emptyString(), false, null, false);

        TextView textView5 = (TextView) findViewById(R.id.text_view_amount);
        LinearLayout linearLayout3 = (LinearLayout) findViewById(R.id.layout_amount);

        ChartUtils.setTextFieldError(textView5, ChartUtils.emptyString(), false, linearLayout3);

        TextView textView6 = (TextView) findViewById(R.id.text_view_name);
        LinearLayout linearLayout4 = (LinearLayout) findViewById(R.id.layout_name);

        ChartUtils.setTextFieldError(textView6, ChartUtils.emptyString(), false, linearLayout4);

        // These fields are static, so they are cleared to stop them holding the paused activity
        // and its bitmap.
        appContext = null;
        progressBar = null;
        photoBitmap = null;
    }

    @Override
    protected void onResume() {
        super.onResume();

        View widget;
        boolean flagEdit = false;
        int idx;

        appContext = this;

        // Update date patterns if the format has changed
        SimpleDateFormat lastDateFormat = ChartUtils.dateFormat;

        ChartUtils.initDateFormats(getApplicationContext());

        SimpleDateFormat currentDateFormat = ChartUtils.dateFormat;

        if (!currentDateFormat.equals(lastDateFormat)) {
            // Date and time format pattern has changed
            TextView textViewDate = (TextView) findViewById(R.id.text_view_data);
            String dateString = textViewDate.getText().toString();

            // Every stored date string is still in the old pattern: the entry field, the navigate
            // date, the edit dialog date and the diagram dates. Each one is converted so later
            // parsing uses the new pattern.
            dateString = ChartUtils.reformatDate

                    (dateString, lastDateFormat, currentDateFormat);

            textViewDate.setText(dateString);

            navigateDate = ChartUtils.reformatDate

                    (navigateDate, lastDateFormat, currentDateFormat);

            fieldValues[0] = ChartUtils.reformatDate

                    (fieldValues[0], lastDateFormat, currentDateFormat);

            // Update dates of diagram settings
            diagramSettings.setStartDate(ChartUtils.reformatDate

                    (diagramSettings.getStartDate(), lastDateFormat, currentDateFormat));

            diagramSettings.setEndDate(ChartUtils.reformatDate

                    (diagramSettings.getEndDate(), lastDateFormat, currentDateFormat));

            // Diagram settings hold three date ranges, indexes 0 to 2.
            for (idx = 0; idx < 3; idx++) {
                diagramSettings.setRangeStartDate(idx, ChartUtils.reformatDate

                        (diagramSettings.getRangeStartDate(idx), lastDateFormat, currentDateFormat));

                diagramSettings.setRangeEndDate(idx, ChartUtils.reformatDate

                        (diagramSettings.getRangeEndDate(idx), lastDateFormat, currentDateFormat));
            }
        }

        // Retrieve the current consumable names
        for (idx = 0; idx < 7; idx++) {
            // Day labels are 0-based, while consumable type numbers start at 1: label 0 gets type
            // 1, label 6 gets type 7.
            ChartUtils.settings.setDayLabel(idx, ChartUtils.getConsumableTypeName(this, idx + 1));
        }

        ChartUtils.refreshConsumableNames(this);

        refreshSelectedRecord();

        updateLayoutVisibility();

        widget = findViewById(R.id.image_view_title);
        if (widget != null) {
            // INVISIBLE keeps the image's space in the layout, so the title does not shift when
            // sorting is on.
            if (ChartUtils.settings.isSorted()) {
                widget.setVisibility(View.INVISIBLE);
            } else {
                widget.setVisibility(View.VISIBLE);
            }
        }

        updateTimestamps(false, false);

        if (ChartUtils.settings.isRepeat()) {
            if (recordStore != null) {
                // In repeat mode the database is opened only for the duration update and closed
                // again; the main open happens further down.
                recordStore.open();

                updateDurationField(false, false);

                recordStore.close();
            }
        }

        // Show the title in the header bar
        String headerTitle = getString(R.string.app_name);
        // Row numbers 1 to 3 map to row titles 0 to 2, for example row 2 uses getRowTitle(1). Any
        // other value adds no row tag.
        if (diagramSettings.getRowNumber() >= 1 && diagramSettings.getRowNumber() <= 3) {
            headerTitle = headerTitle + " [" + ChartUtils.settings.getRowTitle(diagramSettings.getRowNumber() - 1) + "]";
        }
        if (selectedIndex != -1) {
            headerTitle = headerTitle + " [#" + placeholder + "]";
        }

        TextView textViewTitle = (TextView) findViewById(R.id.text_view_title);

        textViewTitle.setText(headerTitle);

        TextView textViewMessage = (TextView) findViewById(R.id.text_view_message);
        textViewMessage.setText(R.string.debug_on_restore);

        LinearLayout keyboardLayout = (LinearLayout) findViewById(R.id.layout_add_account);

        if (keyboardLayout != null) {
            // Keypad mode 1 titles the keypad with the counter name; any other positive mode uses
            // displayName and noteText.
            if (activeInputField > 0) {
                String text;

                if (activeInputField == 1) {
                    text = getString(R.string.label_edit_counter) + " [" + counterName + "]";
                } else {
                    text = displayName + " [" + noteText + "]";
                }

                TextView textView = (TextView) findViewById(R.id.text_view_keypad_title);

                if (textView != null) {
                    textView.setText(text);
                }

                keyboardLayout.setVisibility(View.VISIBLE);
            } else {
                keyboardLayout.setVisibility(View.GONE);
            }
        }

        // Any non-zero action mode hides the image button.
        if (actionMode != 0) {
            ImageView imageView = (ImageView) findViewById(R.id.image_view_button);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
        }

        // Refresh the header and update views
        ChartUtils.cachedView = findViewById(android.R.id.content);
        ChartUtils.updateHeaderTitle(this);

        if (recordStore != null) {
            // From here the database stays open until onPause closes it.
            recordStore.open();

            updateTotalVisibility();

            setupListAdapter();

            if (actionMode == 4) {
                LinearLayout progressBarLayout = (LinearLayout) findViewById(R.id.layout_progress_bar);

                if (progressBarLayout != null) {
                    progressBarLayout.setVisibility(View.VISIBLE);
                }
            }

            textViewMessage = (TextView) findViewById(R.id.text_view_message);
            textViewMessage.setText(R.string.debug_updating_list);

            refreshCounters(-1L);
        }

        TextView textView2 = (TextView) findViewById(R.id.text_view_data);

        textView2.setHint(ChartUtils.getDatePatternLabel());

        if (pickerShowing == 0) {
            // focusChanged is left alone while a picker is being restored.
            focusChanged = true;
        }

        if (editRecordShowing == 0) {
            // The entry fields are refilled only when no edit record dialog is being restored.
            fillRecordView(ChartUtils.cachedView, dataChanged);
        }

        TextView textView3 = (TextView) findViewById(R.id.text_view_highlight);

        if (textView3 != null) {
            if (isDirty == true) {
                textView3.setText(getString(R.string.label_sort_navigate));
            } else {
                textView3.setText(getString(R.string.label_hint_record));
            }
        }

        ToggleButton toggleButton = (ToggleButton) findViewById(R.id.toggle_button_search);

        if (toggleButton.isChecked()) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.search_panel);

            if (linearLayout != null) {
                linearLayout.setVisibility(View.VISIBLE);
            }
        }

        toggleButton = (ToggleButton) findViewById(R.id.toggle_button_sort);

        if (toggleButton.isChecked()) {
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.sort_panel);

            if (linearLayout != null) {
                linearLayout.setVisibility(View.VISIBLE);
            }
        }

        TextView textViewTitle2 = (TextView) findViewById(R.id.text_view_title);

        // The title takes focus so that no input field is focused when the screen resumes.
        textViewTitle2.setFocusable(true);
        textViewTitle2.setFocusableInTouchMode(true);
        textViewTitle2.requestFocus();

        // Dialogs are restored only when a row number is set; -1 means none. The order matters
        // because later steps read views from dialogs reopened here.
        if (diagramSettings.getRowNumber() != -1) {
            if (editRecordShowing > 0) {
                showRecordDialog
                        (editRecordId,
                                ChartUtils.settings.getRowOrder(diagramSettings.getRowNumber() - 1),
                                fieldValues[0], fieldValues[1], fieldValues[2], fieldValues[3],
                                fieldValues[4], editRecordColor);

                // The record question dialog is reopened after the edit dialog so it shows on top
                // of it.
                if (dialogState == 2) {
                    showRecordQuestionDialog(this);
                }

                flagEdit = true;
            }

            if (dialogState == 1) {
                // The delete dialog is restored only for a positive record id.
                if (editRecordId > 0) {
                    showDeleteRecordDialog(editRecordId);

                    flagEdit = true;
                }
            }

            if (dialogState == 3) {
                showOverwriteDialog();

                flagEdit = true;
            }

            if (dialogState == 4) {
                showActionDialog(attentionTitle, editRecordId);

                flagEdit = true;
            }

            if (dialogState == 5) {
                showQuestionDialog();

                flagEdit = true;
            }

            if (navigateShowing > 0) {
                showEditDialog(navigateShowing, navigateDate);

                flagEdit = true;
            }

            // The date picker reattaches to the field it came from: first the edit record dialog,
            // then the navigate dialog, else the main date field. It reads activeDialog and
            // confirmDialog, so it must run after those dialogs are reopened above.
            if (pickerShowing == 1) {
                if (editRecordShowing > 0) {
                    onClickTextDateEdit(activeDialog.findViewById(R.id.edit_view_date));
                } else {
                    if (navigateShowing > 0) {
                        onClickTextDateEdit(confirmDialog.findViewById(R.id.edit_view_date));
                    } else {
                        showDatePicker(null);
                    }
                }

                flagEdit = true;
            }

            if (pickerShowing == 2) {
                if (editRecordShowing > 0) {
                    onClickTextTimeEdit(activeDialog.findViewById(R.id.edit_view_time));
                } else {
                    showTimePicker(null);
                }

                flagEdit = true;
            }

            if (attentionShowing == true) {
                // Show the question that was shown for the given instance
                switch (attentionTitle) {
                    case -8:
                        showSaveDialog();
                        break;
                    case -7:
                        showNoticeDialog();
                        break;
                    case -6:
                        showFileNameDialog();
                        break;
                    case -5:
                        showDeleteDialog();
                        break;
                    case -4:
                        showExitDialog();
                        break;
                    case -3:
                        showSaveDialog2();
                        break;
                    case -2:
                        showExitDialog2();
                        break;
                    case -1:
                        showInfoDialog();
                        break;
                    default:
                        showAttentionDialog(attentionTitle, attentionMessage, attentionIcon);
                        break;
                }

                flagEdit = true;
            }

            if (counterDialogShowing) {
                showEntryListDialog();

                flagEdit = true;
            }

            // When nothing was restored, the options dialog shows if the speech bubble flag is 1,
            // or if the header is shown without the footer.
            if (flagEdit == false) {
                /* No dialog has been restored */
                if (speechBubbleShowing == 1) {
                    showOptionsDialog();
                } else {
                    if (ChartUtils.settings.isShowHeader() == true) {
                        if (ChartUtils.settings.isShowFooter() == false) {
                            showOptionsDialog();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle state) {
        TextView textView;
        Dialog dialog;

        // Temp interrupt the background tasks if any
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            loadTask.cancel(false);
        }

        /* Close the date or time picker fragment */
        pickerShowing = 0;

        if (datePicker != null) {
            if (datePicker.b0()) {
                pickerShowing = 1;
            }

            // The pickers are closed and dropped here; onResume reopens them from pickerShowing.
            datePicker.J1();

            datePicker = null;
        }

        if (timePicker != null) {
            if (timePicker.b0()) {
                pickerShowing = 2;
            }

            timePicker.J1();

            timePicker = null;
        }

        textView = (TextView) findViewById(R.id.text_view_data);
        if (textView != null) {
            state.putString("date", textView.getText().toString());
        } else {
            state.putString("date", ChartUtils.emptyString());
        }

        textView = (TextView) findViewById(R.id.text_view_time);
        if (textView != null) {
            state.putString("time", textView.getText().toString());
        } else {
            state.putString("time", ChartUtils.emptyString());
        }

        textView = (TextView) findViewById(R.id.text_view_input);
        if (textView != null) {
            state.putString("keypad_value", textView.getText().toString());
        } else {
            state.putString("keypad_value", ChartUtils.emptyString());
        }

        state.putInt("position", listScrollPosition);
        state.putBoolean("list_is_expanded", isDirty);
        state.putInt("keypad_is_showing", activeInputField);
        state.putInt("record_color", recordColor);
        state.putInt("data_has_been_changed", editState);
        state.putLong("entry_fields_record_id", entryRecordId);
        // focus_changed is always saved as false.
        state.putBoolean("focus_changed", false);
        state.putInt("date_or_time_picker_is_showing", pickerShowing);
        state.putBoolean("dialog_select_counter_is_showing", counterDialogShowing);
        state.putInt("dialog_select_counter_selection", counterSelection);
        state.putInt("dialog_edit_record_is_showing", editRecordShowing);
        state.putLong("dialog_edit_record_is_showing_id", editRecordId);
        state.putInt("dialog_edit_record_is_showing_color", editRecordColor);
        state.putInt("dialog_question_is_showing", dialogState);
        state.putInt("dialog_navigate_is_showing", navigateShowing);
        state.putInt("dialog_speech_bubble_is_showing", speechBubbleShowing);
        state.putBoolean("dialog_attention_is_showing", attentionShowing);
        state.putInt("dialog_attention_title", attentionTitle);
        state.putInt("dialog_attention_message", attentionMessage);
        state.putInt("dialog_attention_icon_number", attentionIcon);

        if (editRecordShowing > 0) {
            // Store the edit values
            fieldValues[0] = "";
            dialog = activeDialog;
            if (dialog != null) {
                textView = (TextView) dialog.findViewById(R.id.edit_view_date);
                if (textView != null) {
                    fieldValues[0] = textView.getText().toString();
                }
            }
            state.putString("dialog_edit_record_is_showing_date", fieldValues[0]);

            fieldValues[1] = "";
            dialog = activeDialog;
            if (dialog != null) {
                textView = (TextView) dialog.findViewById(R.id.edit_view_time);
                if (textView != null) {
                    fieldValues[1] = textView.getText().toString();
                }
            }
            state.putString("dialog_edit_record_is_showing_time", fieldValues[1]);

            fieldValues[2] = "";
            dialog = activeDialog;
            if (dialog != null) {
                textView = (TextView) dialog.findViewById(R.id.edit_input_view_price);
                if (textView != null) {
                    fieldValues[2] = textView.getText().toString();
                }
            }
            state.putString("dialog_edit_record_is_showing_value", fieldValues[2]);

            fieldValues[3] = "";
            dialog = activeDialog;
            if (dialog != null) {
                textView = (TextView) dialog.findViewById(R.id.edit_input_view_price2);
                if (textView != null) {
                    fieldValues[3] = textView.getText().toString();
                }
            }
            state.putString("dialog_edit_record_is_showing_value_second", fieldValues[3]);

            fieldValues[4] = "";
            dialog = activeDialog;
            if (dialog != null) {
                textView = (TextView) dialog.findViewById(R.id.edit_view_remark);
                if (textView != null) {
                    fieldValues[4] = textView.getText().toString();
                }
            }

            if (photoUri != null) {
                // Photo state is joined to the remark with fieldSeparator in this order: remark,
                // uri, rotation, isIncome, hasPickedFile, busy, photoName. With remark "a" and
                // separator "|", that gives "a|uri|rotation|...|name".
                fieldValues[4] = fieldValues[4] + MainActivity.fieldSeparator + photoUri
                        + MainActivity.fieldSeparator + ChartUtils.longToText(photoRotation)
                        + MainActivity.fieldSeparator + ChartUtils.boolToString(isIncome)
                        + MainActivity.fieldSeparator + ChartUtils.boolToString(hasPickedFile)
                        + MainActivity.fieldSeparator + ChartUtils.boolToString(busy)
                        + MainActivity.fieldSeparator + photoName;
            }

            state.putString("dialog_edit_record_is_showing_remark", fieldValues[4]);
        } else {
            if (photoUri != null) {
                // Without the edit dialog the layout is different: uri, rotation, recordId,
                // isIncome, fileMime, busy, photoName. Readers must use editRecordShowing to tell
                // the two layouts apart.
                fieldValues[4] = photoUri + MainActivity.fieldSeparator + ChartUtils.longToText(photoRotation)
                        + MainActivity.fieldSeparator + ChartUtils.longToText(recordId)
                        + MainActivity.fieldSeparator + ChartUtils.boolToString(isIncome)
                        + MainActivity.fieldSeparator + fileMime
                        + MainActivity.fieldSeparator + ChartUtils.boolToString(busy)
                        + MainActivity.fieldSeparator + photoName;

                // In this branch the remark key is written only when a photo uri exists.
                state.putString("dialog_edit_record_is_showing_remark", fieldValues[4]);
            }
        }

        if (navigateShowing > 0) {
            navigateDate = "";
            dialog = confirmDialog;
            if (dialog != null) {
                textView = (TextView) dialog.findViewById(R.id.edit_view_date);
                if (textView != null) {
                    navigateDate = textView.getText().toString();
                }
            }

            state.putString("dialog_navigate_is_showing_date", navigateDate);
        }

        /* Remove remaining dialogs if any */
        if (secondaryDialog != null) {
            secondaryDialog.dismiss();
            secondaryDialog = null;
        }

        if (activeDialog != null) {
            activeDialog.dismiss();
            activeDialog = null;
        }

        if (confirmDialog != null) {
            confirmDialog.dismiss();
            confirmDialog = null;
        }

        if (confirmDialog2 != null) {
            confirmDialog2.dismiss();
            confirmDialog2 = null;
        }

        if (attentionDialog != null) {
            attentionDialog.dismiss();
            attentionDialog = null;
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        // super is called last, after every value has been put into the bundle.
        super.onSaveInstanceState(state);
    }
}
