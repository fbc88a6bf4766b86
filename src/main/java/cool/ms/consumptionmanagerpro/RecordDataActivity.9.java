package cool.ms.consumptionmanagerpro;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

/**
 * Entry screen for the records of the selected counter. Static fields outlive a single instance
 * and are shared with other classes through the public ones.
 */
public class RecordDataActivity extends AppCompatActivity {

    private static ConsumptionDatabase recordStore;
    private static int activeTextColor;
    private static int colorHint;
    private static UiHandler uiHandler;
    private static String counterName = "---";
    /**
     * Starts at -1. List taps and long-presses are ignored while it is 10000 or more.
     */
    private static int selectedPosition = -1;
    public static int listScrollPosition = 0;
    public static int editState = 0;
    public static int editRecordShowing = 0;
    private static int dialogState = 0;
    private static AlertDialog alertDialog = null;
    private static AlertDialog confirmDialog2 = null;
    private int colorHighlight;
    private int colorMuted;
    private DiagramSettings diagramSettings = new DiagramSettings();
    private String noteText = "---";
    private String displayName = "---";
    private boolean isLocked = false;
    private boolean focusChanged = true;
    private boolean isDirty = false;
    private int activeInputField = 0;
    /**
     * Defaults to -1, but restoring from a bundle without the key sets it to 0.
     */
    private long entryRecordId = -1L;
    private int recordColor = -1;
    private int pickerShowing = 0;
    private boolean counterDialogShowing = false;
    private int counterSelection = -1;
    private long editRecordId = 0L;
    private final String[] fieldValues = {"", "", "", "", ""};
    private int editRecordColor = -1;
    private int navigateShowing = 0;
    private String navigateDate = "";
    private int speechBubbleShowing = 0;
    private boolean attentionShowing = false;
    private int attentionTitle = 0;
    private int attentionMessage = 0;
    private int attentionIcon = 0;
    private AlertDialog currentDialog = null;
    private AlertDialog secondaryDialog = null;
    private Uri photoUri = null;
    private String photoName = "";
    private Bitmap photoBitmap = null;
    private int photoRotation = 0;
    private long recordId = -1L;
    private boolean isIncome = true;
    private String fileMime = "";
    private boolean busy = false;
    private boolean hasFileError = false;

    // ── TextWatchers ──────────────────────────────────────────────────────────

    /**
     * Syncs an EditText's text into a companion TextView and marks the record as edited.
     * The companion TextView reference may be null.
     */
    private class SyncTextWatcher implements TextWatcher {

        private final EditText editText;
        private final TextView label;          // The display-only TextView to mirror the input (nullable).

        /**
         * label may be null. In that case only edit tracking runs.
         */
        SyncTextWatcher(EditText editText, TextView label) {
            this.editText = editText;
            this.label = label;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        /**
         * Mirrors the input text into the display label and, unless the field carries a tag,
         * marks the form as having unsaved changes.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (label != null) {
                String value = editText.getText().toString();
                label.setText(value);
            }

            // A set tag marks a change that is not counted as an edit.
            if (editText.getTag() == null) {
                // The header is refreshed only on the change into state 2, so later keystrokes do
                // not redo it. A value already above 2 is left unchanged.
                if (RecordDataActivity.editState < 2) {
                    RecordDataActivity.editState = 2;
                    ChartUtils.cachedView = RecordDataActivity.this.findViewById(android.R.id.content);
                    ChartUtils.updateHeaderTitle(RecordDataActivity.this);
                }
            } else {
                // Clear the tag so later edits update the state.
                editText.setTag(null);
            }
        }
    }

    /**
     * Marks the form as having unsaved changes when a text field is edited.
     */
    private class ChangeTextWatcher implements TextWatcher {

        /**
         * Same edit tracking as SyncTextWatcher, without mirroring the text into a label.
         */
        private final EditText editText;

        ChangeTextWatcher(EditText editText) {
            this.editText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) { }

        /**
         * Marks the form as edited unless the field carries a tag.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (editText.getTag() == null) {
                if (RecordDataActivity.editState < 2) {
                    RecordDataActivity.editState = 2;
                    ChartUtils.cachedView = RecordDataActivity.this.findViewById(android.R.id.content);
                    ChartUtils.updateHeaderTitle(RecordDataActivity.this);
                }
            } else {
                editText.setTag(null);
            }
        }
    }

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Handle the system back button / gesture.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Only editState 2 counts as unsaved. Any other value closes the screen without
                // asking.
                if (RecordDataActivity.editState == 2) {
                    // Unsaved changes exist: ask the user what to do.
                    showActionDialog(2, -1L);
                } else {
                    // No changes: close immediately.
                    RecordDataActivity.this.finish();
                }
            }
        });

        // Apply matching colours to the status bar and navigation bar.
        Window w = this.getWindow();
        if (w != null) {
            w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // The status bar takes getStartIndex() and the navigation bar takes getEndIndex(),
            // both passed directly as colour ints.
            AppSettings settings = ChartUtils.settings;
            w.setStatusBarColor(settings.getStartIndex());
            w.setNavigationBarColor(settings.getEndIndex());
            // setNavigationBarDividerColor exists only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                w.setNavigationBarDividerColor(getResources().getColor(R.color.colorPrimaryDark, getTheme()));
            }
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setBackgroundDrawable(ChartUtils.settings.getBackground());

        AppSettings appSettings = ChartUtils.settings;

        // Inflate the layout that matches the layout style setting.
        switch (appSettings.getMaxRows()) {
            case 1:  setContentView(R.layout.activity_record_data_single); break;
            case 2:  setContentView(R.layout.activity_record_data_month);  break;
            default: setContentView(R.layout.activity_record_data);        break;
        }

        // fab_container is used without a null check, so all three layouts must contain it.
        findViewById(R.id.fab_container).setBackgroundColor(appSettings.getStartIndex());

        // Create or re-attach the shared UiHandler to the current activity instance.
        if (uiHandler == null)
            uiHandler = new UiHandler(this);
        else
            uiHandler.setActivity(this);

        // The application object must be a DiagramSettings, or this cast throws
        // ClassCastException. It replaces the instance created by the field initializer.
        diagramSettings = (DiagramSettings) getApplicationContext();

        // Restore transient state from the previous instance bundle.
        if (savedInstanceState != null) {

            // These keys must match the keys the state is saved under. A missing key gives 0,
            // false or null, not the field defaults. For example, entryRecordId becomes 0 rather
            // than -1.
            listScrollPosition    = savedInstanceState.getInt("position");
            isDirty               = savedInstanceState.getBoolean("list_is_expanded");
            activeInputField   = savedInstanceState.getInt("keypad_is_showing");
            recordColor           = savedInstanceState.getInt("record_color");
            focusChanged          = savedInstanceState.getBoolean("focus_changed");
            pickerShowing               = savedInstanceState.getInt("date_or_time_picker_is_showing");
            // editState is static, but the bundle value replaces whatever the previous instance
            // left in it.
            editState              = savedInstanceState.getInt("data_has_been_changed");
            entryRecordId               = savedInstanceState.getLong("entry_fields_record_id");
            counterDialogShowing = savedInstanceState.getBoolean("dialog_select_counter_is_showing");
            counterSelection = savedInstanceState.getInt("dialog_select_counter_selection");
            editRecordShowing   = savedInstanceState.getInt("dialog_edit_record_is_showing");
            editRecordId            = savedInstanceState.getLong("dialog_edit_record_is_showing_id");
            editRecordColor         = savedInstanceState.getInt("dialog_edit_record_is_showing_color");

            // fieldValues slots 0..4 hold date, time, value, second value and remark, and only
            // while the edit-record dialog is showing. Otherwise slot 4 carries the packed photo
            // state. getString returns null for a missing key.
            if (editRecordShowing > 0) {
                // Edit-record dialog: read each field individually.
                fieldValues[0] = savedInstanceState.getString("dialog_edit_record_is_showing_date");
                fieldValues[1] = savedInstanceState.getString("dialog_edit_record_is_showing_time");
                fieldValues[2] = savedInstanceState.getString("dialog_edit_record_is_showing_value");
                fieldValues[3] = savedInstanceState.getString("dialog_edit_record_is_showing_value_second");
                fieldValues[4] = savedInstanceState.getString("dialog_edit_record_is_showing_remark");
            } else {
                // Otherwise the remark holds the serialised photo state.
                fieldValues[4] = savedInstanceState.getString("dialog_edit_record_is_showing_remark");

                if (fieldValues[4] != null) {
                    // split treats VALUE_SEPARATOR as a regular expression and drops trailing
                    // empty strings. A state that ends in an empty name therefore yields 6 tokens,
                    // and photoName keeps its current value. With fewer than 6 tokens, no photo
                    // field is restored.
                    String[] tokens = fieldValues[4].split(MainActivity.VALUE_SEPARATOR);
                    // Tokens: [uri, rotation, recordId, isIncome, fileMime, busy, name]
                    if (tokens.length >= 6) {
                        photoUri     = Uri.parse(tokens[0]);
                        photoRotation     = ChartUtils.parseIntOrZero(tokens[1]);
                        // recordId is a long, but it is parsed as an int, so ids outside the int
                        // range cannot be restored intact.
                        recordId     = ChartUtils.parseIntOrZero(tokens[2]);
                        // isIncome is true only on an exact match with VALUE_TRUE, so any other
                        // text turns it false even though the field starts true.
                        isIncome     = tokens[3].equals(MainActivity.VALUE_TRUE);
                        fileMime     = tokens[4];
                        busy         = tokens[5].equals(MainActivity.VALUE_TRUE);
                    }
                    if (tokens.length >= 7)
                        photoName  = tokens[6];
                }
            }

            dialogState = savedInstanceState.getInt("dialog_question_is_showing");

            // Restore the navigation dialog state if it was open.
            if ((navigateShowing = savedInstanceState.getInt("dialog_navigate_is_showing")) > 0)
                navigateDate = savedInstanceState.getString("dialog_navigate_is_showing_date");

            speechBubbleShowing    = savedInstanceState.getInt("dialog_speech_bubble_is_showing");
            attentionShowing     = savedInstanceState.getBoolean("dialog_attention_is_showing");
            attentionTitle       = savedInstanceState.getInt("dialog_attention_title");
            attentionMessage     = savedInstanceState.getInt("dialog_attention_message");
            attentionIcon = savedInstanceState.getInt("dialog_attention_icon_number");
        }

        // Only configure the UI when a counter is selected.
        if (diagramSettings.getSelectedCounter() != -1) {

            // Open the database file that matches the selected counter.
            switch (diagramSettings.getSelectedCounter()) {
                case 1: recordStore = new ConsumptionDatabase(this, "consumption_database_1.db", 2); break;
                case 2: recordStore = new ConsumptionDatabase(this, "consumption_database_2.db", 2); break;
                case 3: recordStore = new ConsumptionDatabase(this, "consumption_database_3.db", 2); break;
            }

            // The month layout shows a text label on the Save button; the others get padding.
            Button saveButton = findViewById(R.id.save_button);
            // 12 dp is converted to pixels and truncated: density 2.0 gives 24 px, and 2.625 gives
            // 31.5, which becomes 31 px.
            if (appSettings.getMaxRows() == 2) {
                saveButton.setText(getString(R.string.save));
            } else {
                final float density = getResources().getDisplayMetrics().density;
                int padPx = (int) (12 * density);
                saveButton.setPadding(padPx, padPx, padPx, padPx);
            }

            TextView titleText    = findViewById(R.id.date_header);
            TextView subtitleText = findViewById(R.id.time_header);

            // Pick the backgrounds that match the layout style; the month layout uses plain colours.
            int[] layerBgResources;

            // Each four-entry table is indexed by getRowOrder(selectedCounter - 1), so getRowOrder
            // must return 0..3 or the lookup throws. In the month layout (case 2) the table holds
            // colour ints, and in the others it holds drawable ids.
            switch (appSettings.getMaxRows()) {
                case 1: {
                    layerBgResources  = new int[]{R.drawable.background_style_theme,
                            R.drawable.background_style_orange,
                            R.drawable.background_style_magenta,
                            R.drawable.background_style_mint};

                    int[] buttonResources = new int[]{R.drawable.fancy_button_ripple_sky,
                            R.drawable.fancy_button_ripple_orange,
                            R.drawable.fancy_button_ripple_magenta,
                            R.drawable.fancy_button_ripple_lime};

                    int[] titleColors = new int[] {
                            ContextCompat.getColor(this, R.color.app_black_1_month),
                            ContextCompat.getColor(this, R.color.app_black_2_month),
                            ContextCompat.getColor(this, R.color.app_black_3_month),
                            ContextCompat.getColor(this, R.color.app_black_4_month)
                    };
                    // Counter 1..3 maps to row-order slot 0..2.
                    titleText.setTextColor(titleColors[appSettings.getRowOrder(diagramSettings.getSelectedCounter() - 1)]);
                    subtitleText.setTextColor(titleColors[appSettings.getRowOrder(diagramSettings.getSelectedCounter() - 1)]);
                    saveButton.setBackgroundResource(buttonResources[appSettings.getRowOrder(diagramSettings.getSelectedCounter() - 1)]);
                    break;
                }
                case 2: {
                    layerBgResources  = new int[] {
                            ContextCompat.getColor(this, R.color.app_white_1_month),
                            ContextCompat.getColor(this, R.color.app_white_2_month),
                            ContextCompat.getColor(this, R.color.app_white_3_month),
                            ContextCompat.getColor(this, R.color.app_white_4_month)
                    };
                    titleText.setTextColor(ContextCompat.getColor(this, R.color.textDark));
                    subtitleText.setTextColor(ContextCompat.getColor(this, R.color.textDark));

                    LinearLayout maxRowTitle = findViewById(R.id.record_data_header_month);
                    maxRowTitle.setBackgroundColor(layerBgResources[appSettings.getRowOrder(diagramSettings.getSelectedCounter() - 1)]);
                    break;
                }
                default: {
                    layerBgResources  = new int[]{R.drawable.rounded_corner_theme,
                            R.drawable.rounded_corner_orange,
                            R.drawable.rounded_corner_magenta,
                            R.drawable.rounded_corner_mint};
                    int[] buttonResources = new int[]{R.drawable.fancy_button_temple_gold_rum_sky,
                            R.drawable.fancy_button_copper_tone_orange,
                            R.drawable.fancy_button_dark_orchid_magenta,
                            R.drawable.fancy_button_pale_green_lime};
                    saveButton.setBackgroundResource(buttonResources[appSettings.getRowOrder(diagramSettings.getSelectedCounter() - 1)]);
                    break;
                }
            }

            // Style the detail-entry panel background according to the counter colour.
            LinearLayout detailPanel = findViewById(R.id.background_for_fields);
            // Whether setBackgroundColor or setBackgroundResource is used must follow the same
            // getMaxRows() == 2 test that filled layerBgResources. Passing a colour int as a
            // resource id, or the reverse, gives the wrong background or a missing-resource error.
            if (appSettings.getMaxRows() == 2) {
                detailPanel.setBackgroundColor(layerBgResources[appSettings.getRowOrder(diagramSettings.getSelectedCounter() - 1)]);
            } else {
                detailPanel.setBackgroundResource(layerBgResources[appSettings.getRowOrder(diagramSettings.getSelectedCounter() - 1)]);
            }

            // Style the input-panel background according to the counter colour.
            LinearLayout inputPanel = findViewById(R.id.background_for_counter);
            if (appSettings.getMaxRows() == 2) {
                inputPanel.setBackgroundColor(layerBgResources[appSettings.getRowOrder(diagramSettings.getSelectedCounter() - 1)]);
            } else {
                inputPanel.setBackgroundResource(layerBgResources[appSettings.getRowOrder(diagramSettings.getSelectedCounter() - 1)]);
            }

            // Only the month layout colours this panel.
            RelativeLayout listPanel02 = findViewById(R.id.main_layout_month);
            if (listPanel02 != null) {
                if (appSettings.getMaxRows() == 2) {
                    listPanel02.setBackgroundColor(layerBgResources[appSettings.getRowOrder(diagramSettings.getSelectedCounter() - 1)]);
                }
            }

            // Panel present only in the non-default layouts.
            if (appSettings.getMaxRows() > 0) {
                RelativeLayout listPanel03 = findViewById(R.id.relative_layout_identifier);
                if (listPanel03 != null) {
                    if (appSettings.getMaxRows() == 2) {
                        listPanel03.setBackgroundColor(layerBgResources[appSettings.getRowOrder(diagramSettings.getSelectedCounter() - 1)]);
                    } else {
                        listPanel03.setBackgroundResource(layerBgResources[appSettings.getRowOrder(diagramSettings.getSelectedCounter() - 1)]);
                    }
                }
            }

            setFieldVisibility(appSettings.isFiltered(),
                    appSettings.isPending());

            updateBackground(appSettings.isRepeat(), false);

            // Restore label texts from the saved bundle.
            if (savedInstanceState != null) {
                ((TextView) findViewById(R.id.date)).setText(savedInstanceState.getString("date"));
                ((TextView) findViewById(R.id.time)).setText(savedInstanceState.getString("time"));
                ((TextView) findViewById(R.id.keypad_text)).setText(savedInstanceState.getString("keypad_value"));
                EditText editRemark   = findViewById(R.id.remark);
                // recordColor was restored from the bundle above. It keeps -1 when the key is
                // missing from a non-null bundle.
                setColorBackground(editRemark, recordColor);
            }

            // Select themed colour constants based on the layout style.
            switch (appSettings.getMaxRows()) {
                case 1:
                    colorHighlight   = ContextCompat.getColor(this, 2131034189);
                    colorMuted   = ContextCompat.getColor(this, 2131034191);
                    activeTextColor     = ContextCompat.getColor(this, R.color.app_black_2_month);
                    colorHint     = ContextCompat.getColor(this, 2131034218);
                    break;
                case 2:
                    colorHighlight   = ContextCompat.getColor(this, R.color.entryListHighlightTextColor1);
                    colorMuted   = ContextCompat.getColor(this, R.color.entryListMutedText1);
                    activeTextColor     = ContextCompat.getColor(this, R.color.f_special);
                    colorHint     = ContextCompat.getColor(this, R.color.action_button_text_color);
                    break;
                default:
                    colorHighlight   = ContextCompat.getColor(this, R.color.entryListHighlightTextColor1);
                    colorMuted   = ContextCompat.getColor(this, R.color.entryListMutedText1);
                    activeTextColor     = ContextCompat.getColor(this, R.color.hint_text_color);
                    colorHint     = ContextCompat.getColor(this, R.color.action_button_text_color);
                    break;
            }

            // ── Date field ────────────────────────────────────────────────────
            TextView tvDate      = findViewById(R.id.date);
            tvDate.setOnClickListener(this::showDatePicker);
            tvDate.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                hideKeyboard(v);
                // The picker opens on focus only when focusChanged is true and the field shows no
                // error. Because focusChanged is reset to true afterwards, setting it false
                // suppresses exactly one focus-triggered picker. A click always opens the picker.
                if (hasFocus && focusChanged && tvDate.getError() == null) {
                    showDatePicker(v);
                }
                focusChanged = true;
            });

            // ── Time field ────────────────────────────────────────────────────
            TextView tvTime      = findViewById(R.id.time);
            tvTime.setOnClickListener(this::showTimePicker);
            tvTime.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                hideKeyboard(v);
                if (hasFocus && focusChanged && tvTime.getError() == null) {
                    showTimePicker(v);
                }
                focusChanged = true;
            });

            // ── Value field (opens the keypad) ────────────────────────────────
            TextView tvValue     = findViewById(R.id.keypad_value);
            // The keypad opens only while its panel is GONE. activeInputField records the field
            // being edited: 1 for the value, 2 for the second value and 0 for none.
            tvValue.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                hideKeyboard(v);
                if (hasFocus && focusChanged && tvValue.getError() == null) {
                    LinearLayout counterPanel = findViewById(R.id.buttons_for_counter);
                    if (null != counterPanel && counterPanel.getVisibility() == View.GONE) {
                        String title   = getString(R.string.value) + " [" + counterName + "]";
                        TextView tvTitle = findViewById(R.id.tv_keypad_title);
                        if (tvTitle != null) tvTitle.setText(title);
                        counterPanel.setVisibility(View.VISIBLE);
                        activeInputField = 1;
                        // Clear any previous error indicator.
                        TextView kv = findViewById(R.id.keypad_value);
                        LinearLayout kvLayout = findViewById(R.id.red_frame_for_keypad_value);
                        ChartUtils.setTextFieldError(kv, ChartUtils.emptyString(), false, kvLayout);
                        // Populate the keypad text field from the hidden value field.
                        String text    =  getString(R.string.zero);
                        EditText entry = findViewById(R.id.remark_old_keypad);
                        ChartUtils.setFieldErrorState(entry, ChartUtils.emptyString(),
                                false, kvLayout, false);
                        if (null != entry && !entry.getText().toString().isEmpty())
                            text = entry.getText().toString();
                        TextView tv = findViewById(R.id.keypad_text);
                        if (tv != null) tv.setText(text.replace(".", getString(R.string.dot)));
                        Button no = findViewById(R.id.buttons_for_counter_no);
                        if (no != null) no.setVisibility(View.VISIBLE);
                        Button yes = findViewById(R.id.buttons_for_counter_yes);
                        if (yes != null) yes.setVisibility(View.VISIBLE);
                    }
                }
                focusChanged = true;
            });
            tvValue.setOnClickListener(v -> {
                LinearLayout buttonsForCounterPanel = findViewById(R.id.buttons_for_counter);
                if (null != buttonsForCounterPanel && buttonsForCounterPanel.getVisibility() == View.GONE) {
                    String title = getString(R.string.value) + " [" + counterName + "]";
                    TextView tvTitle = findViewById(R.id.tv_keypad_title);
                    if (tvTitle != null) tvTitle.setText(title);
                    buttonsForCounterPanel.setVisibility(View.VISIBLE);
                    activeInputField = 1;
                    // Clear any previous error indicator.
                    TextView kv = findViewById(R.id.keypad_value);
                    LinearLayout kvLayout = findViewById(R.id.red_frame_for_keypad_value);
                    ChartUtils.setTextFieldError(kv, ChartUtils.emptyString(), false, kvLayout);
                    // Populate the keypad text field from the hidden value field.
                    String text    =  getString(R.string.zero);
                    EditText entry = findViewById(R.id.remark_old_keypad);
                    ChartUtils.setFieldErrorState(entry, ChartUtils.emptyString(),
                            false, kvLayout, false);
                    if (null != entry && !entry.getText().toString().isEmpty())
                        text = entry.getText().toString();
                    TextView tv = findViewById(R.id.keypad_text);
                    if (tv != null) tv.setText(text.replace(".", getString(R.string.dot)));
                    Button no = findViewById(R.id.buttons_for_counter_no);
                    if (no != null) no.setVisibility(View.VISIBLE);
                    Button yes = findViewById(R.id.buttons_for_counter_yes);
                    if (yes != null) yes.setVisibility(View.VISIBLE);
                }
            });

            // ── Value field frame (toggles the filtered setting) ──────────────
            LinearLayout redFrameVoid = findViewById(R.id.red_frame_for_keypad_value);
            redFrameVoid.setOnFocusChangeListener((v, hasFocus) -> {
                LinearLayout buttonsForCounterPanel = findViewById(R.id.buttons_for_counter);
                if (null != buttonsForCounterPanel && buttonsForCounterPanel.getVisibility() == View.GONE) {
                    hideKeyboard(v);
                    if (hasFocus && focusChanged) {
                        AppSettings settings = ChartUtils.settings;
                        settings.setFiltered(!settings.isFiltered());
                        ChartUtils.saveCurrentRecord(RecordDataActivity.this, false, false);
                        setFieldVisibility(settings.isFiltered(), settings.isPending());
                    }
                    // Here focusChanged is reset only while the keypad is hidden, unlike the date,
                    // time and value fields.
                    focusChanged = true;
                }
            });
            redFrameVoid.setOnClickListener(v -> {
                LinearLayout buttonsForCounterPanel = findViewById(R.id.buttons_for_counter);
                if (null != buttonsForCounterPanel && buttonsForCounterPanel.getVisibility() == View.GONE) {
                    hideKeyboard(v);
                    AppSettings settings = ChartUtils.settings;
                    settings.setFiltered(!settings.isFiltered());
                    ChartUtils.saveCurrentRecord(RecordDataActivity.this, false, false);
                    setFieldVisibility(settings.isFiltered(), settings.isPending());
                    focusChanged = true;
                }
            });

            // ── Second value field (opens the keypad) ─────────────────────────
            TextView tvVoid     = findViewById(R.id.toggle_identifier);
            tvVoid.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                hideKeyboard(v);
                if (hasFocus && focusChanged && tvVoid.getError() == null) {
                    LinearLayout counterPanel = findViewById(R.id.buttons_for_counter);
                    if (null != counterPanel && counterPanel.getVisibility() == View.GONE) {
                        String title   = noteText + " [" + displayName + "]";
                        TextView tvTitle = findViewById(R.id.tv_keypad_title);
                        if (tvTitle != null) tvTitle.setText(title);
                        counterPanel.setVisibility(View.VISIBLE);
                        activeInputField = 2;
                        // Clear any previous error indicator.
                        TextView kv = findViewById(R.id.toggle_identifier);
                        LinearLayout kvLayout = findViewById(R.id.red_frame_for_toggle_identifier);
                        ChartUtils.setTextFieldError(kv, ChartUtils.emptyString(), false, kvLayout);
                        // Populate the keypad text field from the hidden second value field.
                        String text    =  getString(R.string.zero);
                        EditText entry = findViewById(R.id.remark_old_for_toggle_identifier);
                        ChartUtils.setFieldErrorState(entry, ChartUtils.emptyString(),
                                false, kvLayout, false);
                        if (null != entry && !entry.getText().toString().isEmpty())
                            text = entry.getText().toString();
                        TextView tv = findViewById(R.id.keypad_text);
                        if (tv != null) tv.setText(text.replace(".", getString(R.string.dot)));
                        Button no = findViewById(R.id.buttons_for_counter_no);
                        if (no != null) no.setVisibility(View.VISIBLE);
                        Button yes = findViewById(R.id.buttons_for_counter_yes);
                        if (yes != null) yes.setVisibility(View.VISIBLE);
                    }
                }
                focusChanged = true;
            });
            tvVoid.setOnClickListener(v -> {
                LinearLayout buttonsForCounterPanel = findViewById(R.id.buttons_for_counter);
                if (null != buttonsForCounterPanel && buttonsForCounterPanel.getVisibility() == View.GONE) {
                    String title = noteText + " [" + displayName + "]";
                    TextView tvTitle = findViewById(R.id.tv_keypad_title);
                    if (tvTitle != null) tvTitle.setText(title);
                    buttonsForCounterPanel.setVisibility(View.VISIBLE);
                    activeInputField = 2;
                    // Clear any previous error indicator.
                    TextView kv = findViewById(R.id.toggle_identifier);
                    LinearLayout kvLayout = findViewById(R.id.red_frame_for_toggle_identifier);
                    ChartUtils.setTextFieldError(kv, ChartUtils.emptyString(), false, kvLayout);
                    // Populate the keypad text field from the hidden second value field.
                    String text    =  getString(R.string.zero);
                    EditText entry = findViewById(R.id.remark_old_for_toggle_identifier);
                    ChartUtils.setFieldErrorState(entry, ChartUtils.emptyString(),
                            false, kvLayout, false);
                    if (null != entry && !entry.getText().toString().isEmpty())
                        text = entry.getText().toString();
                    TextView tv = findViewById(R.id.keypad_text);
                    if (tv != null) tv.setText(text.replace(".", getString(R.string.dot)));
                    Button no = findViewById(R.id.buttons_for_counter_no);
                    if (no != null) no.setVisibility(View.VISIBLE);
                    Button yes = findViewById(R.id.buttons_for_counter_yes);
                    if (yes != null) yes.setVisibility(View.VISIBLE);
                }
            });

            // ── Second value field frame (toggles the pending setting) ────────
            LinearLayout redFramePending = findViewById(R.id.red_frame_for_toggle_identifier);
            redFramePending.setOnFocusChangeListener((v, hasFocus) -> {
                LinearLayout buttonsForCounterPanel = findViewById(R.id.buttons_for_counter);
                if (null != buttonsForCounterPanel && buttonsForCounterPanel.getVisibility() == View.GONE) {
                    hideKeyboard(v);
                    if (hasFocus && focusChanged) {
                        AppSettings settings = ChartUtils.settings;
                        settings.setPending(!settings.isPending());
                        ChartUtils.saveCurrentRecord(RecordDataActivity.this, false, false);
                        setFieldVisibility(settings.isFiltered(), settings.isPending());
                    }
                    focusChanged = true;
                }
            });
            redFramePending.setOnClickListener(v -> {
                LinearLayout buttonsForCounterPanel = findViewById(R.id.buttons_for_counter);
                if (null != buttonsForCounterPanel && buttonsForCounterPanel.getVisibility() == View.GONE) {
                    hideKeyboard(v);
                    AppSettings settings = ChartUtils.settings;
                    settings.setPending(!settings.isPending());
                    ChartUtils.saveCurrentRecord(RecordDataActivity.this, false, false);
                    setFieldVisibility(settings.isFiltered(), settings.isPending());
                    focusChanged = true;
                }
            });

            // ── Repeat toggle ─────────────────────────────────────────────────
            RelativeLayout repeatButton = findViewById(R.id.red_cycle_frame);
            repeatButton.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                hideKeyboard(v);
                if (hasFocus && focusChanged) {
                    AppSettings settings = ChartUtils.settings;
                    settings.setRepeat(!settings.isRepeat());
                    ChartUtils.saveCurrentRecord(RecordDataActivity.this, false, false);
                    updateBackground(settings.isRepeat(), true);
                }
                focusChanged = true;
            });
            // Unlike the two frames above, the repeat toggle works even while the keypad panel is
            // open.
            repeatButton.setOnClickListener(v -> {
                hideKeyboard(v);
                AppSettings settings = ChartUtils.settings;
                settings.setRepeat(!settings.isRepeat());
                ChartUtils.saveCurrentRecord(RecordDataActivity.this, false, false);
                updateBackground(settings.isRepeat(), true);
                focusChanged = true;
            });

            // ── Keypad buttons ───────────────────────────────────────────────
            ((Button) findViewById(2131230820)).setOnClickListener(
                    v -> appendDigit(getString(2131689504)));
            ((Button) findViewById(2131230825)).setOnClickListener(
                    v -> appendDigit(getString(2131689509)));
            ((Button) findViewById(2131230826)).setOnClickListener(
                    v -> appendDigit(getString(2131689512)));
            ((Button) findViewById(2131230827)).setOnClickListener(
                    v -> appendDigit(getString(2131689513)));
            ((Button) findViewById(2131230828)).setOnClickListener(
                    v -> appendDigit(getString(2131689514)));
            ((Button) findViewById(2131230829)).setOnClickListener(
                    v -> appendDigit(getString(2131689515)));
            ((Button) findViewById(2131230830)).setOnClickListener(
                    v -> appendDigit(getString(2131689516)));
            ((Button) findViewById(2131230831)).setOnClickListener(
                    v -> appendDigit(getString(2131689517)));
            ((Button) findViewById(2131230832)).setOnClickListener(
                    v -> appendDigit(getString(2131689518)));
            ((Button) findViewById(2131230819)).setOnClickListener(
                    v -> appendDigit(getString(R.string.zero)));
            ((Button) findViewById(2131230864)).setOnClickListener(
                    v -> appendDigit(getString(R.string.dot)));
            ((Button) findViewById(2131230885)).setOnClickListener(
                    v -> appendDigit(getString(2131689567)));
            ((Button) findViewById(2131230865)).setOnClickListener(
                    v -> appendDigit(getString(2131689542)));
            ((Button) findViewById(2131230855)).setOnClickListener(
                    v -> appendDigit(getString(2131689533)));

            // Closes the keypad panel without applying the value.
            ((Button) findViewById(R.id.buttons_for_counter_no)).setOnClickListener(v -> {
                // Cancel leaves both hidden value fields unchanged.
                v.setVisibility(View.GONE);
                LinearLayout buttonsForCounterPanel = findViewById(R.id.buttons_for_counter);
                if (null != buttonsForCounterPanel)
                    buttonsForCounterPanel.setVisibility(View.GONE);
                activeInputField = 0;
            });

            // Copies the keypad value into the active field and closes the keypad panel.
            ((Button) findViewById(R.id.buttons_for_counter_yes)).setOnClickListener(v -> {
                v.setVisibility(View.GONE);
                LinearLayout buttonsForCounterPanel = findViewById(R.id.buttons_for_counter);
                if (null != buttonsForCounterPanel) {
                    TextView tv      = findViewById(R.id.keypad_text);
                    if (tv != null) {
                        // The keypad shows R.string.dot in place of '.', and here ',' is turned
                        // back into '.', so the stored value always uses '.'. Any activeInputField
                        // other than 1, including 0, targets the second value field.
                        String txt = tv.getText().toString().replace(",", ".");
                        EditText entryField;
                        TextView targetDisplay;
                        if (activeInputField == 1) {
                            entryField = findViewById(R.id.remark_old_keypad);
                            targetDisplay = findViewById(R.id.keypad_value);
                        } else {
                            entryField = findViewById(R.id.remark_old_for_toggle_identifier);
                            targetDisplay = findViewById(R.id.toggle_identifier);
                        }
                        // Setting the hidden field fires its SyncTextWatcher. Unless the field is
                        // tagged, that mirrors the text into the display and marks the form as
                        // edited.
                        if (entryField != null) entryField.setText(txt);
                        if (targetDisplay != null) targetDisplay.setText(txt);
                    }
                    buttonsForCounterPanel.setVisibility(View.GONE);
                }
                activeInputField = 0;
            });

            // ── Hidden value field ────────────────────────────────────────────
            EditText remark = findViewById(R.id.remark_old_keypad);
            remark.setOnClickListener(v -> {
                EditText entry = findViewById(R.id.remark_old_keypad);
                LinearLayout kvLayout = findViewById(R.id.red_frame_for_keypad_value);
                ChartUtils.setFieldErrorState(entry, ChartUtils.emptyString(),
                        false, kvLayout, false);
                TextView tvError = findViewById(R.id.keypad_value);
                ChartUtils.setTextFieldError(tvError, ChartUtils.emptyString(), false, null);
            });
            TextView text = findViewById(R.id.keypad_value);
            remark.addTextChangedListener(new SyncTextWatcher(remark, text));
            // The tag is set after the watcher is attached, so the first text change on this
            // field, such as a restored or loaded value, only clears the tag and does not raise
            // editState to 2. Any non-null tag has this effect.
            remark.setTag(ChartUtils.emptyString()); // The next text change is not counted as an edit.

            // ── Hidden second value field ─────────────────────────────────────
            EditText voidEntry = findViewById(R.id.remark_old_for_toggle_identifier);
            voidEntry.setOnClickListener(v -> {
                EditText entry2 = findViewById(R.id.remark_old_for_toggle_identifier);
                LinearLayout kvLayout2 = findViewById(R.id.red_frame_for_toggle_identifier);
                ChartUtils.setFieldErrorState(entry2, ChartUtils.emptyString(),
                        false, kvLayout2, false);
                TextView tvError2 = findViewById(R.id.toggle_identifier);
                ChartUtils.setTextFieldError(tvError2, ChartUtils.emptyString(), false, null);
            });
            TextView textLabel = findViewById(R.id.toggle_identifier);
            voidEntry.addTextChangedListener(new SyncTextWatcher(voidEntry, textLabel));
            voidEntry.setTag(ChartUtils.emptyString());

            // ── Remark (notes) field ──────────────────────────────────────────
            EditText etRemark = findViewById(R.id.remark);
            etRemark.addTextChangedListener(new ChangeTextWatcher(etRemark));
            etRemark.setTag(ChartUtils.emptyString());

            // ── Info button ───────────────────────────────────────────────────
            ImageView info = findViewById(R.id.button_info);
            info.setOnClickListener(v -> showInfoDialog());

            ImageView fl = findViewById(R.id.button_floating);
            fl.setOnClickListener(v -> showSaveDialog2());

            // ── Record list-view ──────────────────────────────────────────────
            ListView recordList = findViewById(R.id.record_list_view);

            // Tap: load the selected record (or ask first if there are unsaved changes).
            recordList.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
                // List taps are ignored while selectedPosition is 10000 or more.
                if (selectedPosition < 10000) {
                    // Moving focus to the header takes it off the input fields before the keyboard
                    // is hidden and a record is loaded.
                    TextView focusLure = findViewById(R.id.date_header);
                    focusLure.requestFocus();
                    hideKeyboard(focusLure);
                    ConsumptionRecord record = (ConsumptionRecord) parent.getItemAtPosition(position);
                    // With unsaved changes (editState 2), the record id goes to action dialog 10
                    // instead of loading at once.
                    if (editState == 2)
                        showActionDialog(10, record.id());
                    else
                        loadRecord(record.id());
                }
            });

            // Long-press: open the edit-record dialog (if not locked).
            recordList.setOnItemLongClickListener((AdapterView<?> parent, View v, int position, long id) -> {
                // Before the edit dialog opens, all field errors are cleared and the keypad is
                // closed, so none of them show behind it.
                if (selectedPosition < 10000) {
                    ConsumptionRecord record = (ConsumptionRecord) parent.getItemAtPosition(position);
                    // Clear any error state before the dialog opens.
                    TextView dateNext        = findViewById(R.id.date);
                    LinearLayout dateLayout      = findViewById(R.id.red_frame_for_date);
                    ChartUtils.setTextFieldError(dateNext, ChartUtils.emptyString(), false, dateLayout);
                    TextView timeNext        = findViewById(R.id.time);
                    LinearLayout timeLayout      = findViewById(R.id.red_frame_for_time);
                    ChartUtils.setTextFieldError(timeNext, ChartUtils.emptyString(), false, timeLayout);
                    EditText kvNext      = findViewById(R.id.remark_old_keypad);
                    ChartUtils.setFieldErrorState(kvNext, ChartUtils.emptyString(),
                            false, null, false);
                    TextView tvNext      = findViewById(R.id.keypad_value);
                    LinearLayout kvLayoutNext    = findViewById(R.id.red_frame_for_keypad_value);
                    ChartUtils.setTextFieldError(tvNext, ChartUtils.emptyString(), false, kvLayoutNext);
                    EditText voNext      = findViewById(R.id.remark_old_for_toggle_identifier);
                    ChartUtils.setFieldErrorState(voNext, ChartUtils.emptyString(),
                            false, null, false);
                    TextView vtNext      = findViewById(R.id.toggle_identifier);
                    LinearLayout voLayoutNext    = findViewById(R.id.red_frame_for_toggle_identifier);
                    ChartUtils.setTextFieldError(vtNext, ChartUtils.emptyString(), false, voLayoutNext);
                    LinearLayout buttonsForCounterPanel = findViewById(R.id.buttons_for_counter);
                    if (null != buttonsForCounterPanel)
                        buttonsForCounterPanel.setVisibility(View.GONE);
                    activeInputField = 0;
                    TextView focusLure = findViewById(R.id.date_header);
                    focusLure.requestFocus();
                    hideKeyboard(focusLure);

                    // The scroll position is kept before the dialog opens. Empty strings and -1
                    // ask showRecordDialog to start from the stored record, not from restored
                    // field values.
                    if (!isLocked) {
                        listScrollPosition = recordList.getFirstVisiblePosition();
                        showRecordDialog(record.id(),
                                ChartUtils.settings.getRowOrder(
                                        diagramSettings.getSelectedCounter() - 1),
                                "",
                                "",
                                "",
                                "",
                                "", -1);
                        // Returning true consumes the long-press, so no item click (and no record
                        // load) follows it.
                        return true;
                    }
                    // A locked list refuses editing and shows the attention dialog instead.
                    showAttentionDialog(1, 105, 1);
                }
                // The long-press is also consumed when ignored or refused, so no item click
                // follows.
                return true;
            });

            findViewById(R.id.diagram_0_continued).setOnClickListener(v -> openDiagram0(v));
            findViewById(R.id.diagram_0_show_activity).setOnClickListener(v -> openDiagram0(v));
            findViewById(R.id.diagram_4_continued).setOnClickListener(v -> openDiagram4Or6(v));
            findViewById(R.id.diagram_4_show_activity).setOnClickListener(v -> openDiagram4Or6(v));
            findViewById(R.id.diagram_1_continued).setOnClickListener(v -> openDiagram1(v));
            findViewById(R.id.diagram_5_continued).setOnClickListener(v -> openDiagram5(v));
            findViewById(R.id.diagram_6_menu_one).setOnClickListener(v -> toggleSecondaryPanel(v));
            findViewById(R.id.diagram_2_continued).setOnClickListener(v -> openDiagram2(v));
            findViewById(R.id.diagram_8_continued).setOnClickListener(v -> openDiagram8(v));
            findViewById(R.id.diagram_10_continued).setOnClickListener(v -> openDiagram10(v));
            findViewById(R.id.diagram_9_continued).setOnClickListener(v -> openDiagram9(v));
            findViewById(R.id.diagrams_menu).setOnClickListener(v -> togglePrimaryPanel(v));
            findViewById(R.id.diagram_7_continued).setOnClickListener(v -> openDiagram7(v));
            findViewById(R.id.diagram_3_continued).setOnClickListener(v -> openDiagram3(v));
            findViewById(R.id.diagram_6_menu_continued).setOnClickListener(v -> onClickRefresh(v));
            findViewById(R.id.diagram_6_menu_three).setOnClickListener(v -> onClickCycleRow(v));
            findViewById(R.id.diagram_7_reset).setOnClickListener(v -> onClickReset(v));
            findViewById(R.id.today).setOnClickListener(v -> setTimeToNow(v));
            findViewById(R.id.next_day).setOnClickListener(v -> onClickNextDay(v));
            findViewById(R.id.button_enter_menu).setOnClickListener(v -> onClickConfirm(v));
            findViewById(R.id.diagram_7_menu_continued).setOnClickListener(v -> onClickApply(v));
            findViewById(R.id.save_button).setOnClickListener(v -> saveRecord(v));

            findViewById(R.id.time_header).setOnClickListener(v -> togglePanel(v, false));
            findViewById(R.id.fancy_button_toggle_menu).setOnClickListener(v -> togglePanel(v, false));
            findViewById(R.id.reload_sheet).setOnClickListener(v -> onClickReload(v));

            // ── Speech bubbles and new-record screen buttons ───────────────────
            findViewById(R.id.help_24hrs).setOnClickListener(this::onClick24hrsTip);
            findViewById(R.id.help_24hrs_not).setOnClickListener(this::onClick24hrsTipUnpin);

            View bubbleClose = findViewById(R.id.speech_bubble_new_record_lock_not);
            if (null != bubbleClose) bubbleClose.setOnClickListener(v -> {
                LinearLayout bubble = findViewById(R.id.screen_based_speech_bubble_new_record);
                if (null != bubble) {
                    // hasFileError is set before the fade starts, not when it ends.
                    hasFileError = true;
                    bubble.animate()
                            .alpha(0.0f)
                            .setDuration(1000)
                            .setListener(new CloseBubbleAnimationListener(this, bubble));
                }
            });

            Button photoAdd  = findViewById(R.id.new_record_add_file);
            if (null != photoAdd) photoAdd.setOnClickListener(v -> onClickAddPhoto(v));

            Button photoRot  = findViewById(R.id.new_record_rotate_file);
            if (null != photoRot) photoRot.setOnClickListener(v -> onClickRotatePhoto(v));

            Button photoNew  = findViewById(R.id.new_record_new_file);
            if (null != photoNew) photoNew.setOnClickListener(v -> onClickNewRecord(v));
            Button dateBtn = findViewById(R.id.new_record_date_income);
            if (null != dateBtn) dateBtn.setOnClickListener(v -> onClickSelectIncome(v));
            Button timeBtn = findViewById(R.id.new_record_time_expense);
            if (null != timeBtn) timeBtn.setOnClickListener(v -> onClickSelectExpense(v));
            Button photoImp  = findViewById(R.id.new_record_import_file);
            if (null != photoImp) photoImp.setOnClickListener(v -> showImportDialog());

            // ── Sorted-mode toggle button ─────────────────────────────────────
            Button sort  = findViewById(R.id.new_record_sort_file);
            // The sorted setting is toggled and saved even when record_warning is missing. In that
            // case only the on-screen feedback is skipped.
            if (null != sort) sort.setOnClickListener(v -> {
                AppSettings settings = ChartUtils.settings;
                settings.setSorted(!settings.isSorted());
                ChartUtils.saveCurrentRecord(RecordDataActivity.this, false, false);
                View imageView = findViewById(R.id.record_warning);
                if (null == imageView)
                    return;
                if (settings.isSorted()) {
                    imageView.setVisibility(View.INVISIBLE);
                    ChartUtils.showToastMessage(RecordDataActivity.this, getString(R.string.sorted_mode_ok), Gravity.CENTER, 0);
                    hasFileError = false;
                    View wd = findViewById(R.id.screen_based_speech_bubble_new_record);
                    if (null != wd) {
                        TextView titleView = wd.findViewById(R.id.screen_based_lock_new_record_title);
                        if (titleView != null) {
                            final String prefix = getString(R.string.photo_locked) + " ";
                            // An empty photoName shows the photo_not_used text after the prefix.
                            titleView.setText(!photoName.isEmpty() ? (prefix + photoName) : (prefix + getString(R.string.photo_not_used)));
                        }
                        wd.setAlpha(0f);
                        wd.setVisibility(View.VISIBLE);
                        wd.animate()
                                .alpha(1f)
                                .setDuration(1500)
                                .setListener(null);
                    }
                } else {
                    imageView.setVisibility(View.VISIBLE);
                    ChartUtils.showToastMessage(RecordDataActivity.this, getString(R.string.pending_mode_ok), Gravity.CENTER, 0);
                    hasFileError = true;
                    LinearLayout bubble = findViewById(R.id.screen_based_speech_bubble_new_record);
                    if (null != bubble) {
                        bubble.animate()
                                .alpha(0.0f)
                                .setDuration(1000)
                                .setListener(new UnlockBubbleAnimationListener(this, bubble));
                    }
                }
            });

            ImageView photoAddImage = findViewById(R.id.view_photo_add_image);
            if (null != photoAddImage) photoAddImage.setOnClickListener(v -> showFileNameDialog());

            // ── Photo image view ──────────────────────────────────────────────
            ImageView photoImage = findViewById(R.id.view_photo_image);
            // A tap does nothing without a photo URI. With a loaded bitmap it toggles the panel.
            // Otherwise it shows the notice dialog when isIncome is true, and the delete dialog
            // when it is false.
            if (null != photoImage) photoImage.setOnClickListener(v -> {
                if (photoUri != null) {
                    if (null != photoBitmap)
                        togglePanel(v, false);
                    else if (isIncome)
                        showNoticeDialog();
                    else
                        showDeleteDialog();
                }
            });
        }
    }
}
