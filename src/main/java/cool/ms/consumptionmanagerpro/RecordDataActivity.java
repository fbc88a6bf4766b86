package cool.ms.consumptionmanagerpro;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import dialogs.CustomAlertDialog;
import storage.ImageMetadata;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Activity to enter, edit and store records to the database.
 *
 * Activity for viewing and editing meter-reading records. The database manager, record list,
 * adapters, selected position and edit dialog are static, so every instance of this activity
 * shares them.
 *
 * Entry screen for the records of the selected counter. Static fields outlive a single instance
 * and are shared with other classes through the public ones.
 *
 * Activity state that must outlive one dialog is static, so every instance of this activity shares
 * it.
 *
 * The list, adapters, store, progress bar, handler and context are static so that the static
 * LoadImageTask can read and update them without holding a reference to an activity instance.
 */
public class RecordDataActivity extends AppCompatActivity {

    /*
     * Static fields are shared by all instances of this activity and outlive a recreated activity
     * within the same process.
     *
     * Static fields are shared by every instance of this activity. A new instance sees the list,
     * adapters, store and progress bar left by the previous one.
     *
     * Static state shared by the handler and both adapters, so it outlives a single activity
     * instance.
     */
    /**
     * Context of the running activity, cleared on pause.
     */
    private static Context appContext = null;

    // データベースアクセスオブジェクト
    /**
     * Application record interface to the database.
     */
    private static ConsumptionDatabase recordStore = null;

    /**
     * List of records to be processed.
     *
     * The list object is never replaced, only changed in place, so every holder of this reference
     * sees the same records.
     *
     * Static, so the list and the selection fields below outlive this activity instance and are
     * shared by all instances.
     */
    private static final List<DataPoint> recordList = new ArrayList<>();

    // list adapters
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
     *
     * Compared against the root counter name in the handler; a name equal to this string disables
     * the history fallback.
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
     *
     * The adapters test for 0 (trend icons shown) and 2 (diff colors reversed).
     */
    private static int counterCategory = 0;

    /**
     * First visible list position, stored on pause.
     */
    public static int listScrollPosition = 0;

    // modus
    /**
     * Data change state; 2 means data has been changed, 1 the selected (or just saved) record is
     * editable and 3 it is read only. ChartUtils and the date and time pickers use it too.
     *
     * editState is copied when the edit dialog opens; Cancel and Delete put that copy back, and OK
     * may reset it to 0.
     *
     * Public and static, so other classes can read and reset it. The value 2 is set here when date
     * or time inputs change.
     */
    public static int editState = 0;

    /**
     * Edit record dialog is showing when greater than 0.
     *
     * 0 while no edit dialog is open, otherwise the shown counterID + 1, so counterID 0 still reads
     * as open.
     */
    public static int editRecordShowing = 0;
    /**
     * Which question dialog to restore: 1 delete, 2 record question, 3 overwrite, 4 action, 5
     * question.
     *
     * These dialog fields are static, so they are shared by every instance of this screen.
     */
    private static int dialogState = 0;
    /**
     * Edit record dialog; the restore and save code read its date, time, price and remark views.
     */
    private static AlertDialog activeDialog = null;
    private static AlertDialog secondaryDialog = null;

    /**
     * One handler for all instances; setActivity points it at the current one.
     */
    private static UiHandler uiHandler;

    /**
     * 24h average of the listed records, shown with the record count.
     */
    private static double balance;

    private static int activeTextColor;

    /**
     * Record id of the selected counter.
     */
    private static long selectedId = -1L;

    /**
     * Tariff index of the selected counter, -1 if none. Positions of 10000 and above are record
     * items: they hide linearLayout_14, and list taps and long-presses are ignored.
     *
     * Starts at -1. List taps and long-presses are ignored while it is 10000 or more.
     *
     * Starts at -1 and is passed to ChartUtils.getBaseValue in refreshItemNames.
     *
     * Positions below 10000 show linearLayout_14 and allow listExpanded to be reset after a counter is
     * chosen. Higher positions hide it.
     */
    private static int selectedPosition = -1;

    /**
     * While true, the 24h tip container in the handler stays hidden.
     */
    private static boolean tipBannerClosed = false;

    /**
     * Stored values of the selected counter, handed to applyStoredValues by the load task.
     */
    private static String storedValues = "";

    /**
     * Background task, cancelled on pause.
     */
    private LoadImageTask loadTask = null;

    private double conversionOffset;

    private int colorHighlight;
    private int colorMuted;

    // selects the summary adapter instead of the item adapter
    /**
     * The counter uses a conversion, so the summary adapter is offered.
     */
    private boolean usesConversion;

    private double conversionFactor;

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

    private final List<ConsumptionStats> applianceEntries = new ArrayList<>();
    private final List<ConsumptionStats> filteredRecords = new ArrayList<>();

    private String dateLabel = "---";

    private String displayName = "---";

    private String noteText = "---";

    // controls access
    private boolean locked = false;

    // compare a new value with its neighbouring records
    private boolean checkNeighbours = true;

    // precision
    private int precision = 4;

    // precision of the unit price
    private int priceDecimals = 1;

    /**
     * Set to true on resume when no picker is showing.
     */
    private boolean openPickerOnFocus = true;

    /**
     * List is expanded.
     */
    private boolean listExpanded = false;

    /**
     * Selects the message shown on pause.
     */
    private boolean screenBusy = false;

    // active input field
    /**
     * Keypad is showing, 0 if not.
     */
    private int activeInputField = 0;

    // active record id
    /**
     * Id of the record shown in the entry fields.
     *
     * Defaults to -1, but restoring from a bundle without the key sets it to 0.
     */
    private long entryRecordId = -1L;

    // active record color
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

    // date navigation:
    // 1 : first entry
    // 2 : last entry
    // 3 : entry of the selected date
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
     *
     * True while one of the attention dialogs is open. It is set only after show() succeeded and
     * cleared by that dialog's cancel listener. attentionTitle then holds -2 for quit, -3 for save
     * and -5 for delete.
     */
    private boolean attentionShowing = false;
    // which attention dialog is showing
    /**
     * Attention dialog title; negative values select fixed dialogs in onResume.
     */
    private int attentionTitle = 0;
    private int attentionMessage = 0;
    private int attentionIcon = 0;

    // date navigation dialog
    /**
     * Dialog navigate.
     */
    private AlertDialog navigateDialog = null;
    private AlertDialog alertDialog = null;
    // attention dialog
    private AlertDialog currentAttentionDialog = null;
    private AlertDialog counterDialog = null;

    // メモ画像イメージ関連
    /**
     * When set, the photo state is packed into the saved remark string.
     */
    private Uri photoUri = null;

    private String photoName = "";

    private Bitmap photoBitmap = null;

    private int photoRotation = 0;

    private boolean photoEnlarged = false;

    // 編集データキー番号
    private long recordId = -1L;

    /**
     * Reset to true each time loadRecord loads a record.
     */
    private boolean photoFromFile = true;

    private byte[] photoBytes = null;

    /**
     * Holds the image timestamp (epoch ms).
     *
     * Reset to 0 in loadRecord just before fillRecordView runs.
     */
    private long photoTimestamp = 0L;

    private String fileMime = "";

    private boolean busy = false;

    private boolean dataChanged = false;

    private boolean lockNoticeHidden = false;

    /**
     * Runs when the document picker returns. A cancelled pick, a missing intent or a missing URI
     * returns early and leaves every field unchanged.
     */
    private final ActivityResultLauncher<Intent> documentPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() != Activity.RESULT_OK) return;
        final Intent data = result.getData();
        if (data == null) return;

        photoUri = data.getData();
        if (photoUri == null) return;

        // The URI string goes into the settings summary and is saved right away, before the file
        // name is read.
        ChartUtils.settings.setImageFolder(photoUri.toString());
        ChartUtils.saveSettingsRecord(this, false, false);
        // Keeps read access to the picked document so the stored URI can be opened again after a
        // restart.
        getContentResolver().takePersistableUriPermission(photoUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (Cursor cursor = getContentResolver().query(photoUri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getColumnIndex gives -1 when the provider has no display name column.
                // photoName then keeps its previous value, as it does for an empty column.
                if (nameIndex > -1 && !cursor.isNull(nameIndex)) photoName = cursor.getString(nameIndex);
            }
        }
        // Resets the per-file state so the next refresh starts on the new document: no cached
        // bytes, size 0, no selected item, and the input is opened too.
        photoRotation = 1000;
        recordId = -1;
        photoTimestamp = 0;
        photoBytes = null;
        busy = true;
        lockNoticeHidden = false;
        photoFromFile = true;
    });

    /**
     * Mirrors an EditText into an optional label and marks the data as changed when the text came
     * from the user.
     *
     * Marks the screen as edited on the first user change and can mirror the field's text into a
     * caption. An EditText whose tag is set is treated as changed by code, not by the user.
     *
     * Copies each change of the EditText into its label, if there is one, and marks the record
     * edited only for changes made by the user.
     *
     * Syncs an EditText's text into a companion TextView and marks the record as edited.
     * The companion TextView reference may be null.
     */
    private class SyncTextWatcher implements TextWatcher {
        private final EditText editText;
        private final TextView label;

        /**
         * label may be null. In that case only edit tracking runs.
         */
        SyncTextWatcher(EditText edt, TextView lbl) {
            editText = edt;
            label = lbl;
        }

        /**
         * Mirrors the input text into the display label and, unless the field carries a tag,
         * marks the form as having unsaved changes.
         */
        @Override
        public void afterTextChanged(Editable s) {
            // Synchronize the text views to the edit fields
            if (label != null) {
                String text = editText.getText().toString();

                label.setText(text);
            }

            /* Mark data as changed, but only if it was user input */
            // The tag is a one-shot marker. A non-null tag means the change came from code, so the
            // watcher consumes it here and the following change is treated as a user edit again.
            if (editText.getTag() == null) {
                // the text was changed by the user, so mark the record as edited
                // editState stays at 2 once reached, so the header is refreshed only on the first
                // user change, not on every keystroke.
                if (editState < 2) {
                    editState = 2;
                    ChartUtils.cachedView = findViewById(android.R.id.content);

                    // Update header widgets
                    ChartUtils.updateRecordModeView(RecordDataActivity.this);
                }
            } else {
                /* The Tag identifies the view has been updated and is not input from the user */
                // a programmatic text-change to the EditText is running, so we don't wish to respond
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

    /**
     * Marks the form as having unsaved changes when a text field is edited.
     *
     * Same edit tracking as SyncTextWatcher, without a caption to mirror.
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
            // a null tag marks a change made by the user, a set tag a programmatic one
            // A set tag marks a change that is not counted as an edit.
            if (editText.getTag() == null) {
                // Header update runs only on the first user edit. Once editState is 2 or higher,
                // further typing leaves it unchanged.
                // The header is refreshed only on the change into state 2, so later keystrokes do
                // not redo it. A value already above 2 is left unchanged.
                if (RecordDataActivity.editState < 2) {
                    RecordDataActivity.editState = 2;
                    ChartUtils.cachedView = RecordDataActivity.this.findViewById(android.R.id.content);
                    ChartUtils.updateRecordModeView(RecordDataActivity.this);
                }
            } else {
                // Clearing the tag means only the one programmatic change after setTag is ignored.
                // The next change counts as a user edit again.
                // Clear the tag so later edits update the state.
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
            // The status bar takes getStatusBarTint() and the navigation bar takes getNavigationBarTint(),
            // both passed directly as colour ints.
            AppSettings settings = ChartUtils.settings;
            w.setStatusBarColor(settings.getStatusBarTint());
            w.setNavigationBarColor(settings.getNavigationBarTint());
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
        switch (appSettings.getLayoutDesign()) {
            case 1:  setContentView(R.layout.activity_record_data_single); break;
            case 2:  setContentView(R.layout.activity_record_data_month);  break;
            default: setContentView(R.layout.activity_record_data);        break;
        }

        // fab_container is used without a null check, so all three layouts must contain it.
        findViewById(R.id.fab_container).setBackgroundColor(appSettings.getStatusBarTint());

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
            listExpanded               = savedInstanceState.getBoolean("list_is_expanded");
            activeInputField   = savedInstanceState.getInt("keypad_is_showing");
            recordColor           = savedInstanceState.getInt("record_color");
            openPickerOnFocus          = savedInstanceState.getBoolean("focus_changed");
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
                    // split treats MainActivity.SEPARATOR as a regular expression and drops trailing
                    // empty strings. A state that ends in an empty name therefore yields 6 tokens,
                    // and photoName keeps its current value. With fewer than 6 tokens, no photo
                    // field is restored.
                    String[] tokens = fieldValues[4].split(MainActivity.SEPARATOR);
                    // Tokens: [uri, rotation, recordId, photoFromFile, fileMime, busy, name]
                    if (tokens.length >= 6) {
                        photoUri     = Uri.parse(tokens[0]);
                        photoRotation     = ChartUtils.parseIntOrZero(tokens[1]);
                        // recordId is a long, but it is parsed as an int, so ids outside the int
                        // range cannot be restored intact.
                        recordId     = ChartUtils.parseIntOrZero(tokens[2]);
                        // photoFromFile is true only on an exact match with MainActivity.trueFlag, so any other
                        // text turns it false even though the field starts true.
                        photoFromFile     = tokens[3].equals(MainActivity.trueFlag);
                        fileMime     = tokens[4];
                        busy         = tokens[5].equals(MainActivity.trueFlag);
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
        if (diagramSettings.getDatabaseNumber() != -1) {

            // Open the database file that matches the selected counter.
            switch (diagramSettings.getDatabaseNumber()) {
                case 1: recordStore = new ConsumptionDatabase(this, "consumption_database_1.db", 2); break;
                case 2: recordStore = new ConsumptionDatabase(this, "consumption_database_2.db", 2); break;
                case 3: recordStore = new ConsumptionDatabase(this, "consumption_database_3.db", 2); break;
            }

            // The month layout shows a text label on the Save button; the others get padding.
            Button saveButton = findViewById(R.id.save_button);
            // 12 dp is converted to pixels and truncated: density 2.0 gives 24 px, and 2.625 gives
            // 31.5, which becomes 31 px.
            if (appSettings.getLayoutDesign() == 2) {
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

            // Each four-entry table is indexed by getConsumableSymbolNumber(getDatabaseNumber() - 1), so getConsumableSymbolNumber
            // must return 0..3 or the lookup throws. In the month layout (case 2) the table holds
            // colour ints, and in the others it holds drawable ids.
            switch (appSettings.getLayoutDesign()) {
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
                    titleText.setTextColor(titleColors[appSettings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
                    subtitleText.setTextColor(titleColors[appSettings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
                    saveButton.setBackgroundResource(buttonResources[appSettings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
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
                    maxRowTitle.setBackgroundColor(layerBgResources[appSettings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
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
                    saveButton.setBackgroundResource(buttonResources[appSettings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
                    break;
                }
            }

            // Style the detail-entry panel background according to the counter colour.
            LinearLayout detailPanel = findViewById(R.id.background_for_fields);
            // Whether setBackgroundColor or setBackgroundResource is used must follow the same
            // getLayoutDesign() == 2 test that filled layerBgResources. Passing a colour int as a
            // resource id, or the reverse, gives the wrong background or a missing-resource error.
            if (appSettings.getLayoutDesign() == 2) {
                detailPanel.setBackgroundColor(layerBgResources[appSettings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
            } else {
                detailPanel.setBackgroundResource(layerBgResources[appSettings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
            }

            // Style the input-panel background according to the counter colour.
            LinearLayout inputPanel = findViewById(R.id.background_for_counter);
            if (appSettings.getLayoutDesign() == 2) {
                inputPanel.setBackgroundColor(layerBgResources[appSettings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
            } else {
                inputPanel.setBackgroundResource(layerBgResources[appSettings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
            }

            // Only the month layout colours this panel.
            RelativeLayout listPanel02 = findViewById(R.id.main_layout_month);
            if (listPanel02 != null) {
                if (appSettings.getLayoutDesign() == 2) {
                    listPanel02.setBackgroundColor(layerBgResources[appSettings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
                }
            }

            // Panel present only in the non-default layouts.
            if (appSettings.getLayoutDesign() > 0) {
                RelativeLayout listPanel03 = findViewById(R.id.relative_layout_identifier);
                if (listPanel03 != null) {
                    if (appSettings.getLayoutDesign() == 2) {
                        listPanel03.setBackgroundColor(layerBgResources[appSettings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
                    } else {
                        listPanel03.setBackgroundResource(layerBgResources[appSettings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
                    }
                }
            }

            setFieldVisibility(appSettings.isKeypadUsed(),
                    appSettings.isSecondKeypadUsed());

            updateBackground(appSettings.isAutofillHighest(), false);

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
            switch (appSettings.getLayoutDesign()) {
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
                // The picker opens on focus only when openPickerOnFocus is true and the field shows no
                // error. Because openPickerOnFocus is reset to true afterwards, setting it false
                // suppresses exactly one focus-triggered picker. A click always opens the picker.
                if (hasFocus && openPickerOnFocus && tvDate.getError() == null) {
                    showDatePicker(v);
                }
                openPickerOnFocus = true;
            });

            // ── Time field ────────────────────────────────────────────────────
            TextView tvTime      = findViewById(R.id.time);
            tvTime.setOnClickListener(this::showTimePicker);
            tvTime.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                hideKeyboard(v);
                if (hasFocus && openPickerOnFocus && tvTime.getError() == null) {
                    showTimePicker(v);
                }
                openPickerOnFocus = true;
            });

            // ── Value field (opens the keypad) ────────────────────────────────
            TextView tvValue     = findViewById(R.id.keypad_value);
            // The keypad opens only while its panel is GONE. activeInputField records the field
            // being edited: 1 for the value, 2 for the second value and 0 for none.
            tvValue.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                hideKeyboard(v);
                if (hasFocus && openPickerOnFocus && tvValue.getError() == null) {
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
                        ChartUtils.setTextViewErrorState(kv, ChartUtils.emptyString(), false, kvLayout);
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
                openPickerOnFocus = true;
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
                    ChartUtils.setTextViewErrorState(kv, ChartUtils.emptyString(), false, kvLayout);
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
            LinearLayout valueFrame = findViewById(R.id.red_frame_for_keypad_value);
            valueFrame.setOnFocusChangeListener((v, hasFocus) -> {
                LinearLayout buttonsForCounterPanel = findViewById(R.id.buttons_for_counter);
                if (null != buttonsForCounterPanel && buttonsForCounterPanel.getVisibility() == View.GONE) {
                    hideKeyboard(v);
                    if (hasFocus && openPickerOnFocus) {
                        AppSettings settings = ChartUtils.settings;
                        settings.setKeypadUsed(!settings.isKeypadUsed());
                        ChartUtils.saveSettingsRecord(RecordDataActivity.this, false, false);
                        setFieldVisibility(settings.isKeypadUsed(), settings.isSecondKeypadUsed());
                    }
                    // Here openPickerOnFocus is reset only while the keypad is hidden, unlike the date,
                    // time and value fields.
                    openPickerOnFocus = true;
                }
            });
            valueFrame.setOnClickListener(v -> {
                LinearLayout buttonsForCounterPanel = findViewById(R.id.buttons_for_counter);
                if (null != buttonsForCounterPanel && buttonsForCounterPanel.getVisibility() == View.GONE) {
                    hideKeyboard(v);
                    AppSettings settings = ChartUtils.settings;
                    settings.setKeypadUsed(!settings.isKeypadUsed());
                    ChartUtils.saveSettingsRecord(RecordDataActivity.this, false, false);
                    setFieldVisibility(settings.isKeypadUsed(), settings.isSecondKeypadUsed());
                    openPickerOnFocus = true;
                }
            });

            // ── Second value field (opens the keypad) ─────────────────────────
            TextView tvSecondValue     = findViewById(R.id.toggle_identifier);
            tvSecondValue.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                hideKeyboard(v);
                if (hasFocus && openPickerOnFocus && tvSecondValue.getError() == null) {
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
                        ChartUtils.setTextViewErrorState(kv, ChartUtils.emptyString(), false, kvLayout);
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
                openPickerOnFocus = true;
            });
            tvSecondValue.setOnClickListener(v -> {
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
                    ChartUtils.setTextViewErrorState(kv, ChartUtils.emptyString(), false, kvLayout);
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
                    if (hasFocus && openPickerOnFocus) {
                        AppSettings settings = ChartUtils.settings;
                        settings.setSecondKeypadUsed(!settings.isSecondKeypadUsed());
                        ChartUtils.saveSettingsRecord(RecordDataActivity.this, false, false);
                        setFieldVisibility(settings.isKeypadUsed(), settings.isSecondKeypadUsed());
                    }
                    openPickerOnFocus = true;
                }
            });
            redFramePending.setOnClickListener(v -> {
                LinearLayout buttonsForCounterPanel = findViewById(R.id.buttons_for_counter);
                if (null != buttonsForCounterPanel && buttonsForCounterPanel.getVisibility() == View.GONE) {
                    hideKeyboard(v);
                    AppSettings settings = ChartUtils.settings;
                    settings.setSecondKeypadUsed(!settings.isSecondKeypadUsed());
                    ChartUtils.saveSettingsRecord(RecordDataActivity.this, false, false);
                    setFieldVisibility(settings.isKeypadUsed(), settings.isSecondKeypadUsed());
                    openPickerOnFocus = true;
                }
            });

            // ── Repeat toggle ─────────────────────────────────────────────────
            RelativeLayout repeatButton = findViewById(R.id.red_cycle_frame);
            repeatButton.setOnFocusChangeListener((View v, boolean hasFocus) -> {
                hideKeyboard(v);
                if (hasFocus && openPickerOnFocus) {
                    AppSettings settings = ChartUtils.settings;
                    settings.setAutofillHighest(!settings.isAutofillHighest());
                    ChartUtils.saveSettingsRecord(RecordDataActivity.this, false, false);
                    updateBackground(settings.isAutofillHighest(), true);
                }
                openPickerOnFocus = true;
            });
            // Unlike the two frames above, the repeat toggle works even while the keypad panel is
            // open.
            repeatButton.setOnClickListener(v -> {
                hideKeyboard(v);
                AppSettings settings = ChartUtils.settings;
                settings.setAutofillHighest(!settings.isAutofillHighest());
                ChartUtils.saveSettingsRecord(RecordDataActivity.this, false, false);
                updateBackground(settings.isAutofillHighest(), true);
                openPickerOnFocus = true;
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
                ChartUtils.setTextViewErrorState(tvError, ChartUtils.emptyString(), false, null);
            });
            TextView text = findViewById(R.id.keypad_value);
            remark.addTextChangedListener(new SyncTextWatcher(remark, text));
            // The tag is set after the watcher is attached, so the first text change on this
            // field, such as a restored or loaded value, only clears the tag and does not raise
            // editState to 2. Any non-null tag has this effect.
            remark.setTag(ChartUtils.emptyString()); // The next text change is not counted as an edit.

            // ── Hidden second value field ─────────────────────────────────────
            EditText secondValueEntry = findViewById(R.id.remark_old_for_toggle_identifier);
            secondValueEntry.setOnClickListener(v -> {
                EditText entry2 = findViewById(R.id.remark_old_for_toggle_identifier);
                LinearLayout kvLayout2 = findViewById(R.id.red_frame_for_toggle_identifier);
                ChartUtils.setFieldErrorState(entry2, ChartUtils.emptyString(),
                        false, kvLayout2, false);
                TextView tvError2 = findViewById(R.id.toggle_identifier);
                ChartUtils.setTextViewErrorState(tvError2, ChartUtils.emptyString(), false, null);
            });
            TextView textLabel = findViewById(R.id.toggle_identifier);
            secondValueEntry.addTextChangedListener(new SyncTextWatcher(secondValueEntry, textLabel));
            secondValueEntry.setTag(ChartUtils.emptyString());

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
            ListView recordList = findViewById(R.id.id_ListView_Summary);

            // Tap: load the selected record (or ask first if there are unsaved changes).
            recordList.setOnItemClickListener((AdapterView<?> parent, View v, int position, long id) -> {
                // List taps are ignored while selectedPosition is 10000 or more.
                if (selectedPosition < 10000) {
                    // Moving focus to the header takes it off the input fields before the keyboard
                    // is hidden and a record is loaded.
                    TextView focusLure = findViewById(R.id.date_header);
                    focusLure.requestFocus();
                    hideKeyboard(focusLure);
                    DataPoint record = (DataPoint) parent.getItemAtPosition(position);
                    // With unsaved changes (editState 2), the record id goes to action dialog 10
                    // instead of loading at once.
                    if (editState == 2)
                        showActionDialog(10, record.getRowId());
                    else
                        loadRecord(record.getRowId());
                }
            });

            // Long-press: open the edit-record dialog (if not locked).
            recordList.setOnItemLongClickListener((AdapterView<?> parent, View v, int position, long id) -> {
                // Before the edit dialog opens, all field errors are cleared and the keypad is
                // closed, so none of them show behind it.
                if (selectedPosition < 10000) {
                    DataPoint record = (DataPoint) parent.getItemAtPosition(position);
                    // Clear any error state before the dialog opens.
                    TextView dateNext        = findViewById(R.id.date);
                    LinearLayout dateLayout      = findViewById(R.id.red_frame_for_date);
                    ChartUtils.setTextViewErrorState(dateNext, ChartUtils.emptyString(), false, dateLayout);
                    TextView timeNext        = findViewById(R.id.time);
                    LinearLayout timeLayout      = findViewById(R.id.red_frame_for_time);
                    ChartUtils.setTextViewErrorState(timeNext, ChartUtils.emptyString(), false, timeLayout);
                    EditText kvNext      = findViewById(R.id.remark_old_keypad);
                    ChartUtils.setFieldErrorState(kvNext, ChartUtils.emptyString(),
                            false, null, false);
                    TextView tvNext      = findViewById(R.id.keypad_value);
                    LinearLayout kvLayoutNext    = findViewById(R.id.red_frame_for_keypad_value);
                    ChartUtils.setTextViewErrorState(tvNext, ChartUtils.emptyString(), false, kvLayoutNext);
                    EditText voNext      = findViewById(R.id.remark_old_for_toggle_identifier);
                    ChartUtils.setFieldErrorState(voNext, ChartUtils.emptyString(),
                            false, null, false);
                    TextView vtNext      = findViewById(R.id.toggle_identifier);
                    LinearLayout voLayoutNext    = findViewById(R.id.red_frame_for_toggle_identifier);
                    ChartUtils.setTextViewErrorState(vtNext, ChartUtils.emptyString(), false, voLayoutNext);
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
                    if (!locked) {
                        listScrollPosition = recordList.getFirstVisiblePosition();
                        showRecordDialog(record.getRowId(),
                                ChartUtils.settings.getConsumableSymbolNumber(
                                        diagramSettings.getDatabaseNumber() - 1),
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
                    // lockNoticeHidden is set before the fade starts, not when it ends.
                    lockNoticeHidden = true;
                    bubble.animate()
                            .alpha(0.0f)
                            .setDuration(1000)
                            .setListener(new HideFirstLayoutListener(this, bubble));
                }
            });

            Button photoAdd  = findViewById(R.id.new_record_add_file);
            if (null != photoAdd) photoAdd.setOnClickListener(v -> onClickAddPhoto(v));

            Button photoRot  = findViewById(R.id.new_record_rotate_file);
            if (null != photoRot) photoRot.setOnClickListener(v -> onClickRotatePhoto(v));

            Button photoNew  = findViewById(R.id.new_record_new_file);
            if (null != photoNew) photoNew.setOnClickListener(v -> onClickNewRecord(v));
            Button filePhotoButton = findViewById(R.id.new_record_date_income);
            if (null != filePhotoButton) filePhotoButton.setOnClickListener(v -> onClickUseFilePhoto(v));
            Button storedPhotoButton = findViewById(R.id.new_record_time_expense);
            if (null != storedPhotoButton) storedPhotoButton.setOnClickListener(v -> onClickUseStoredPhoto(v));
            Button photoImp  = findViewById(R.id.new_record_import_file);
            if (null != photoImp) photoImp.setOnClickListener(v -> showImportDialog());

            // ── Sorted-mode toggle button ─────────────────────────────────────
            Button sort  = findViewById(R.id.new_record_sort_file);
            // The sorted setting is toggled and saved even when record_warning is missing. In that
            // case only the on-screen feedback is skipped.
            if (null != sort) sort.setOnClickListener(v -> {
                AppSettings settings = ChartUtils.settings;
                settings.setSorted(!settings.isSorted());
                ChartUtils.saveSettingsRecord(RecordDataActivity.this, false, false);
                View imageView = findViewById(R.id.record_warning);
                if (null == imageView)
                    return;
                if (settings.isSorted()) {
                    imageView.setVisibility(View.INVISIBLE);
                    ChartUtils.showToastMessage(RecordDataActivity.this, getString(R.string.sorted_mode_ok), Gravity.CENTER, 0);
                    lockNoticeHidden = false;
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
                    lockNoticeHidden = true;
                    LinearLayout bubble = findViewById(R.id.screen_based_speech_bubble_new_record);
                    if (null != bubble) {
                        bubble.animate()
                                .alpha(0.0f)
                                .setDuration(1000)
                                .setListener(new HideFirstLayoutListener(this, bubble));
                    }
                }
            });

            ImageView photoAddImage = findViewById(R.id.view_photo_add_image);
            if (null != photoAddImage) photoAddImage.setOnClickListener(v -> showFileNameDialog());

            // ── Photo image view ──────────────────────────────────────────────
            ImageView photoImage = findViewById(R.id.imgIcon);
            // A tap does nothing without a photo URI. With a loaded bitmap it toggles the panel.
            // Otherwise it shows the notice dialog when photoFromFile is true, and the delete dialog
            // when it is false.
            if (null != photoImage) photoImage.setOnClickListener(v -> {
                if (photoUri != null) {
                    if (null != photoBitmap)
                        togglePanel(v, false);
                    else if (photoFromFile)
                        showNoticeDialog();
                    else
                        showDeleteDialog();
                }
            });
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
        ListView listView = (ListView) findViewById(R.id.id_ListView_Summary);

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
            if (screenBusy == true) {
                textViewMessage.setText(R.string.debug_on_pause);
            } else {
                textViewMessage.setText(R.string.code_message_runs_in_background);
            }
        }
        // screenBusy selects the message for a single pause only.
        screenBusy = false;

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
        TextView textView1 = (TextView) findViewById(R.id.date);
        LinearLayout linearLayout1 = (LinearLayout) findViewById(R.id.red_frame_for_date);

        ChartUtils.setTextViewErrorState(textView1, ChartUtils.emptyString(), false, linearLayout1);

        TextView textView2 = (TextView) findViewById(R.id.time);
        LinearLayout linearLayout2 = (LinearLayout) findViewById(R.id.red_frame_for_time);

        ChartUtils.setTextViewErrorState(textView2, ChartUtils.emptyString(), false, linearLayout2);

        EditText inputField3 = (EditText) findViewById(R.id.remark_old_keypad);

        ChartUtils.setFieldErrorState(inputField3, ChartUtils.emptyString(), false, null, false);

        EditText inputField4 = (EditText) findViewById(R.id.remark_old_for_toggle_identifier);

        ChartUtils.setFieldErrorState(inputField4, ChartUtils.emptyString(), false, null, false);

        TextView textView5 = (TextView) findViewById(R.id.keypad_value);
        LinearLayout linearLayout3 = (LinearLayout) findViewById(R.id.red_frame_for_keypad_value);

        ChartUtils.setTextViewErrorState(textView5, ChartUtils.emptyString(), false, linearLayout3);

        TextView textView6 = (TextView) findViewById(R.id.toggle_identifier);
        LinearLayout linearLayout4 = (LinearLayout) findViewById(R.id.red_frame_for_toggle_identifier);

        ChartUtils.setTextViewErrorState(textView6, ChartUtils.emptyString(), false, linearLayout4);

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
            TextView textViewDate = (TextView) findViewById(R.id.date);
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
                diagramSettings.setSeriesStartDate(idx, ChartUtils.reformatDate

                        (diagramSettings.getSeriesStartDate(idx), lastDateFormat, currentDateFormat));

                diagramSettings.setSeriesEndDate(idx, ChartUtils.reformatDate

                        (diagramSettings.getSeriesEndDate(idx), lastDateFormat, currentDateFormat));
            }
        }

        // Retrieve the current consumable names
        for (idx = 0; idx < 7; idx++) {
            // Day labels are 0-based, while consumable type numbers start at 1: label 0 gets type
            // 1, label 6 gets type 7.
            ChartUtils.settings.setDayLabel(idx, ChartUtils.getIntervalName(this, idx + 1));
        }

        ChartUtils.updateConsumableNames(this);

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

        if (ChartUtils.settings.isAutofillHighest()) {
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
        // Row numbers 1 to 3 map to row titles 0 to 2, for example row 2 uses getShownConsumableName(1). Any
        // other value adds no row tag.
        if (diagramSettings.getDatabaseNumber() >= 1 && diagramSettings.getDatabaseNumber() <= 3) {
            headerTitle = headerTitle + " [" + ChartUtils.settings.getShownConsumableName(diagramSettings.getDatabaseNumber() - 1) + "]";
        }
        if (selectedIndex != -1) {
            headerTitle = headerTitle + " [#" + placeholder + "]";
        }

        TextView textViewTitle = (TextView) findViewById(R.id.text_view_title);

        textViewTitle.setText(headerTitle);

        TextView textViewMessage = (TextView) findViewById(R.id.text_view_message);
        textViewMessage.setText(R.string.debug_on_restore);

        LinearLayout keyboardLayout = (LinearLayout) findViewById(R.id.buttons_for_counter);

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

                TextView textView = (TextView) findViewById(R.id.tv_keypad_title);

                if (textView != null) {
                    textView.setText(text);
                }

                keyboardLayout.setVisibility(View.VISIBLE);
            } else {
                keyboardLayout.setVisibility(View.GONE);
            }
        }

        // Any non-zero action mode hides the image button.
        if (counterCategory != 0) {
            ImageView imageView = (ImageView) findViewById(R.id.image_view_button);
            if (imageView != null) {
                imageView.setVisibility(View.GONE);
            }
        }

        // Refresh the header and update views
        ChartUtils.cachedView = findViewById(android.R.id.content);
        ChartUtils.updateRecordModeView(this);

        if (recordStore != null) {
            // From here the database stays open until onPause closes it.
            recordStore.open();

            updateTotalVisibility();

            setupListAdapter();

            if (counterCategory == 4) {
                LinearLayout progressBarLayout = (LinearLayout) findViewById(R.id.layout_progress_bar);

                if (progressBarLayout != null) {
                    progressBarLayout.setVisibility(View.VISIBLE);
                }
            }

            textViewMessage = (TextView) findViewById(R.id.text_view_message);
            textViewMessage.setText(R.string.debug_updating_list);

            refreshCounters(-1L);
        }

        TextView textView2 = (TextView) findViewById(R.id.date);

        textView2.setHint(ChartUtils.getDatePatternLabel());

        if (pickerShowing == 0) {
            // openPickerOnFocus is left alone while a picker is being restored.
            openPickerOnFocus = true;
        }

        if (editRecordShowing == 0) {
            // The entry fields are refilled only when no edit record dialog is being restored.
            fillRecordView(ChartUtils.cachedView, dataChanged);
        }

        TextView textView3 = (TextView) findViewById(R.id.text_view_highlight);

        if (textView3 != null) {
            if (listExpanded == true) {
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
        if (diagramSettings.getDatabaseNumber() != -1) {
            if (editRecordShowing > 0) {
                showRecordDialog
                        (editRecordId,
                                ChartUtils.settings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1),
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
                showImportDialog();

                flagEdit = true;
            }

            if (navigateShowing > 0) {
                showEditDialog(navigateShowing, navigateDate);

                flagEdit = true;
            }

            // The date picker reattaches to the field it came from: first the edit record dialog,
            // then the navigate dialog, else the main date field. It reads activeDialog and
            // navigateDialog, so it must run after those dialogs are reopened above.
            if (pickerShowing == 1) {
                if (editRecordShowing > 0) {
                    onClickTextDateEdit(activeDialog.findViewById(R.id.text_date));
                } else {
                    if (navigateShowing > 0) {
                        onClickTextDateEdit(navigateDialog.findViewById(R.id.text_date));
                    } else {
                        showDatePicker(null);
                    }
                }

                flagEdit = true;
            }

            if (pickerShowing == 2) {
                if (editRecordShowing > 0) {
                    onClickTextTimeEdit(activeDialog.findViewById(R.id.text_time));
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
                    if (ChartUtils.settings.isOptionsTipEnabled() == true) {
                        if (ChartUtils.settings.isOptionsTipSeen() == false) {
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
            if (datePicker.isAdded()) {
                pickerShowing = 1;
            }

            // The pickers are closed and dropped here; onResume reopens them from pickerShowing.
            datePicker.dismiss();

            datePicker = null;
        }

        if (timePicker != null) {
            if (timePicker.isAdded()) {
                pickerShowing = 2;
            }

            timePicker.dismiss();

            timePicker = null;
        }

        textView = (TextView) findViewById(R.id.date);
        if (textView != null) {
            state.putString("date", textView.getText().toString());
        } else {
            state.putString("date", ChartUtils.emptyString());
        }

        textView = (TextView) findViewById(R.id.time);
        if (textView != null) {
            state.putString("time", textView.getText().toString());
        } else {
            state.putString("time", ChartUtils.emptyString());
        }

        textView = (TextView) findViewById(R.id.keypad_text);
        if (textView != null) {
            state.putString("keypad_value", textView.getText().toString());
        } else {
            state.putString("keypad_value", ChartUtils.emptyString());
        }

        state.putInt("position", listScrollPosition);
        state.putBoolean("list_is_expanded", listExpanded);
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
                textView = (TextView) dialog.findViewById(R.id.text_date);
                if (textView != null) {
                    fieldValues[0] = textView.getText().toString();
                }
            }
            state.putString("dialog_edit_record_is_showing_date", fieldValues[0]);

            fieldValues[1] = "";
            dialog = activeDialog;
            if (dialog != null) {
                textView = (TextView) dialog.findViewById(R.id.text_time);
                if (textView != null) {
                    fieldValues[1] = textView.getText().toString();
                }
            }
            state.putString("dialog_edit_record_is_showing_time", fieldValues[1]);

            fieldValues[2] = "";
            dialog = activeDialog;
            if (dialog != null) {
                textView = (TextView) dialog.findViewById(R.id.percentage_edit_notOne);
                if (textView != null) {
                    fieldValues[2] = textView.getText().toString();
                }
            }
            state.putString("dialog_edit_record_is_showing_value", fieldValues[2]);

            fieldValues[3] = "";
            dialog = activeDialog;
            if (dialog != null) {
                textView = (TextView) dialog.findViewById(R.id.percentage_edit_notTwo);
                if (textView != null) {
                    fieldValues[3] = textView.getText().toString();
                }
            }
            state.putString("dialog_edit_record_is_showing_value_second", fieldValues[3]);

            fieldValues[4] = "";
            dialog = activeDialog;
            if (dialog != null) {
                textView = (TextView) dialog.findViewById(R.id.edit_note);
                if (textView != null) {
                    fieldValues[4] = textView.getText().toString();
                }
            }

            if (photoUri != null) {
                // Photo state is joined to the remark with MainActivity.SEPARATOR in this order: remark,
                // uri, rotation, photoFromFile, photoEnlarged, busy, photoName. With remark "a" and
                // separator "|", that gives "a|uri|rotation|...|name".
                fieldValues[4] = fieldValues[4] + MainActivity.SEPARATOR + photoUri
                        + MainActivity.SEPARATOR + ChartUtils.longToString(photoRotation)
                        + MainActivity.SEPARATOR + ChartUtils.boolToString(photoFromFile)
                        + MainActivity.SEPARATOR + ChartUtils.boolToString(photoEnlarged)
                        + MainActivity.SEPARATOR + ChartUtils.boolToString(busy)
                        + MainActivity.SEPARATOR + photoName;
            }

            state.putString("dialog_edit_record_is_showing_remark", fieldValues[4]);
        } else {
            if (photoUri != null) {
                // Without the edit dialog the layout is different: uri, rotation, recordId,
                // photoFromFile, fileMime, busy, photoName. Readers must use editRecordShowing to tell
                // the two layouts apart.
                fieldValues[4] = photoUri + MainActivity.SEPARATOR + ChartUtils.longToString(photoRotation)
                        + MainActivity.SEPARATOR + ChartUtils.longToString(recordId)
                        + MainActivity.SEPARATOR + ChartUtils.boolToString(photoFromFile)
                        + MainActivity.SEPARATOR + fileMime
                        + MainActivity.SEPARATOR + ChartUtils.boolToString(busy)
                        + MainActivity.SEPARATOR + photoName;

                // In this branch the remark key is written only when a photo uri exists.
                state.putString("dialog_edit_record_is_showing_remark", fieldValues[4]);
            }
        }

        if (navigateShowing > 0) {
            navigateDate = "";
            dialog = navigateDialog;
            if (dialog != null) {
                textView = (TextView) dialog.findViewById(R.id.text_date);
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

        if (navigateDialog != null) {
            navigateDialog.dismiss();
            navigateDialog = null;
        }

        if (currentAttentionDialog != null) {
            currentAttentionDialog.dismiss();
            currentAttentionDialog = null;
        }

        if (counterDialog != null) {
            counterDialog.dismiss();
            counterDialog = null;
        }

        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }

        // super is called last, after every value has been put into the bundle.
        super.onSaveInstanceState(state);
    }

    /**
     * The layout is picked by getLayoutDesign(). Values 1 and 2 have their own variants; any other
     * value uses the default one.
     */
    private void showOverwriteDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecordDataActivity.this);
        final View winDialog;
        switch (ChartUtils.settings.getLayoutDesign()) {
            case 1:
                winDialog = LayoutInflater.from(RecordDataActivity.this).inflate(2131427542, null);
                break;
            case 2:
                winDialog = LayoutInflater.from(RecordDataActivity.this).inflate(2131427543, null);
                break;
            default:
                winDialog = LayoutInflater.from(RecordDataActivity.this).inflate(2131427541, null);
                break;
        }
        builder.setView(winDialog);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        final Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Cancel, from a button or from back, clears dialogState and secondaryDialog so no dialog
        // counts as open.
        dialog.setOnCancelListener(dialogInterface -> {
            dialogState = 0;
            secondaryDialog = null;
            dialogInterface.dismiss();
        });
        ((Button) winDialog.findViewById(2131230891)).setOnClickListener(v -> {
            ChartUtils.tipClosingCount = 0;
            ChartUtils.saveChangeCounters(getApplication().getBaseContext());
            RelativeLayout layout = findViewById(2131231204);
            if (layout != null) layout.setVisibility(View.INVISIBLE);
            dialog.cancel();
        });
        ((Button) winDialog.findViewById(2131230931)).setOnClickListener(v -> {
            View banner = findViewById(2131231202);
            if (banner != null) {
                banner.setVisibility(View.GONE);
                ChartUtils.tipClosingCount = 0;
                ChartUtils.saveChangeCounters(getApplication().getBaseContext());
            }
            ChartUtils.settings.setShowDayTip(false);
            ChartUtils.saveSettingsRecord(RecordDataActivity.this, false, false);
            dialog.cancel();
        });
        // Made invisible rather than gone, so it keeps its space in the layout.
        Button button = winDialog.findViewById(2131230895);
        if (button != null) button.setVisibility(View.INVISIBLE);

        // Icon and title are replaced only when getLayoutDesign() is above 0. At 0 the layout's own
        // icon and title stay.
        if (ChartUtils.settings.getLayoutDesign() > 0) {
            ImageView iconView = winDialog.findViewById(2131231100);
            if (iconView != null) iconView.setImageResource(2131165545);
            TextView textView = winDialog.findViewById(2131231991);
            if (textView != null) textView.setText(2131690743);
        }
        dialog.show();

        // Sizing follows show() so it applies to the window as displayed.
        ChartUtils.setDialogSize(this, dialog, false, Gravity.BOTTOM);
        // The dialog is recorded as open only if it is actually showing; dialogState 3 marks
        // this dialog.
        if (dialog.isShowing()) {
            dialogState = 3;
            secondaryDialog = dialog;
        }
    }

    /**
     * The fragment gets the date, time and value view ids as text and looks them up under
     * ChartUtils.cachedView, which is set just before.
     */
    private void showDatePicker(View view) {
        hideKeyboard(view);
        ChartUtils.cachedView = findViewById(android.R.id.content);
        final DatePickerFragment datePicker = DatePickerFragment.newInstance();
        final TextView dateField = findViewById(2131231954);
        final Bundle bundle = new Bundle();
        bundle.putString("date", dateField.getText().toString());
        bundle.putString("id", ChartUtils.longToString(2131231954L));
        bundle.putString("id_time", ChartUtils.longToString(2131231955L));
        bundle.putString("id_value", ChartUtils.longToString(2131231061L));
        // True while editState is below 2, that is, before this screen has marked the entry as
        // changed.
        bundle.putBoolean("updateDataHasBeenChanged", (editState < 2));
        datePicker.setArguments(bundle);
        datePicker.show(getSupportFragmentManager(), "fragment_date_picker");
        this.datePicker = datePicker;
    }

    /**
     * object selects the title label and action selects the message label. icon 1 or 2 swaps the
     * icon; any other value keeps the layout's icon.
     */
    private void showAttentionDialog(int object, int action, int icon) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecordDataActivity.this);
        final View winDialog;
        switch (ChartUtils.settings.getLayoutDesign()) {
            case 1:
                winDialog = LayoutInflater.from(RecordDataActivity.this).inflate(2131427370, null);
                break;
            case 2:
                winDialog = LayoutInflater.from(RecordDataActivity.this).inflate(2131427371, null);
                break;
            default:
                winDialog = LayoutInflater.from(RecordDataActivity.this).inflate(2131427366, null);
                break;
        }
        builder.setView(winDialog);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        final Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // Clears the open-dialog state first, so a chained dialog can record its own state.
        dialog.setOnCancelListener(dialogInterface -> {
            attentionShowing = false;
            attentionTitle = 0;
            currentAttentionDialog = null;
            dialogInterface.dismiss();
            // this message is followed by a second one
            if (object == 20 && action == 114) {
                showAttentionDialog(29, 117, 1);
            }
        });
        ImageView iconView = winDialog.findViewById(2131231100);

        switch (icon) {
            case 1:
                iconView.setImageResource(2131165514);
                // The frame above the icon is recoloured only in the getLayoutDesign() == 1 layout.
                if (ChartUtils.settings.getLayoutDesign() == 1) {
                    View aboveFrame = winDialog.findViewById(2131232056);
                    if (aboveFrame != null) aboveFrame.setBackgroundResource(2131165453);
                }
                break;

            case 2:
                iconView.setImageResource(2131165536);
                if (ChartUtils.settings.getLayoutDesign() == 1) {
                    View aboveFrame = winDialog.findViewById(2131232056);
                    if (aboveFrame != null) aboveFrame.setBackgroundResource(2131165454);
                }
                break;
        }

        ((TextView) winDialog.findViewById(2131231991)).setText(ChartUtils.getCounterTypeName(this, object));
        ((TextView) winDialog.findViewById(2131231906)).setText(ChartUtils.getCategoryName(this, action));
        ((Button) winDialog.findViewById(2131230891)).setVisibility(View.INVISIBLE);

        // Single-button dialog: the other button is hidden and this one only closes it.
        Button button = winDialog.findViewById(2131230931);
        button.setText(getString(2131689580));
        button.setOnClickListener(v -> dialog.cancel());

        dialog.show();

        ChartUtils.setDialogSize(this, dialog, false, Gravity.BOTTOM);
        // The parameters are stored only once the dialog shows, so they always describe the dialog
        // that is open.
        if (dialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = object;
            attentionMessage = action;
            attentionIcon = icon;
            currentAttentionDialog = dialog;
        }
    }

    /**
     * Same scheme as the date picker, but only the time field id is passed.
     */
    private void showTimePicker(View view) {
        hideKeyboard(view);
        ChartUtils.cachedView = findViewById(android.R.id.content);
        final TimePickerFragment timePicker = TimePickerFragment.newInstance();
        TextView timeField = (TextView) this.findViewById(2131231955);
        final Bundle bundle = new Bundle();
        bundle.putString("time", timeField.getText().toString());
        bundle.putString("id", ChartUtils.longToString(2131231955L));
        bundle.putBoolean("updateDataHasBeenChanged", (editState < 2));
        timePicker.setArguments(bundle);
        timePicker.show(getSupportFragmentManager(), "fragment_time_picker");
        this.timePicker = timePicker;
    }

    /**
     * Records state -4 while shown. The third button sets -5 before cancelling, so the cancel
     * listener then opens the entry window instead of only closing.
     */
    private void showExitDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecordDataActivity.this);
        final View winDialog;
        if (ChartUtils.settings.getLayoutDesign() != 1) {
            winDialog = LayoutInflater.from(RecordDataActivity.this).inflate(2131427381, null);
        } else {
            winDialog = LayoutInflater.from(RecordDataActivity.this).inflate(2131427384, null);
        }
        builder.setView(winDialog);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        final Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setOnCancelListener(dialogInterface -> {
            // Only -4 is cleared here; -5 must survive until the check below.
            if (attentionTitle == -4) attentionTitle = 0;
            attentionShowing = false;
            currentAttentionDialog = null;
            dialogInterface.dismiss();
            // open data input
            if (attentionTitle == -5) openEntryWin();
        });
        Button button = winDialog.findViewById(2131230931);
        button.setText(2131689534);
        button.setOnClickListener(v -> dialog.cancel());
        Button exitButton = winDialog.findViewById(2131230891);
        exitButton.setText(2131689549);
        // Cancels first so the dialog state is cleared before leaving. With an edited entry
        // (editState 2), showActionDialog takes over and finish() is not called here.
        exitButton.setOnClickListener(v -> {
            dialog.cancel();
            MainActivity.resumeAction = 9;
            if (editState == 2) {
                showActionDialog(2, -1L);
                return;
            }
            finish();
        });
        ((Button) winDialog.findViewById(2131230895)).setOnClickListener(v -> {
            attentionTitle = -5;
            dialog.cancel();
        });

        if (ChartUtils.settings.getLayoutDesign() > 0) {
            ImageView iconView = winDialog.findViewById(2131231100);
            if (iconView != null) iconView.setImageResource(2131165514);
            TextView textView = winDialog.findViewById(2131231991);
            if (textView != null) textView.setText(getString(2131690788));
        }
        dialog.show();

        ChartUtils.setDialogSize(this, dialog, false, Gravity.BOTTOM);
        if (dialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = -4;
            currentAttentionDialog = dialog;
        }
    }

    /**
     * Opens the data input panel, as chosen with the exit dialog's third button.
     */
    private void openEntryWin() {
        togglePanel(null, true);
    }

    /**
     * Both fields lose their highlight first. The date is written only if it differs from today,
     * so a second tap on the same day marks nothing as changed. locked suppresses the change
     * marking entirely.
     */
    private void setTimeToNow(View view) {
        final TextView timeField = findViewById(2131231955);
        final LinearLayout timeFrame = findViewById(2131231286);
        ChartUtils.setTextViewErrorState(timeField, ChartUtils.emptyString(), false, timeFrame);
        final TextView dateField = findViewById(2131231954);
        final LinearLayout dateFrame = findViewById(2131231285);
        ChartUtils.setTextViewErrorState(dateField, ChartUtils.emptyString(), false, dateFrame);
        final String today = ChartUtils.dateFormat.format(Long.valueOf(System.currentTimeMillis()));
        if (!today.equals(dateField.getText().toString())) {
            dateField.setText(today);
            if (!locked) {
                editState = 2;
                ChartUtils.cachedView = findViewById(android.R.id.content);
                ChartUtils.updateRecordModeView(this);
            }
        }
    }

    /**
     * Stored in a static field so the position outlives this activity instance. It falls back to 0
     * when the list view is not in the layout.
     */
    private void saveListPosition() {
        final ListView listView = this.findViewById(2131231392);
        if (listView != null) listScrollPosition = listView.getFirstVisiblePosition();
        else listScrollPosition = 0;
    }

    /**
     * Records state -8. The message depends on whether the database already holds records under
     * placeholder (count 0 or not).
     */
    private void showSaveDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecordDataActivity.this);
        final View winDialog = LayoutInflater.from(RecordDataActivity.this).inflate(2131427446, null);
        builder.setView(winDialog);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        final Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setOnCancelListener(dialogInterface -> {
            attentionShowing = false;
            attentionTitle = 0;
            currentAttentionDialog = null;
            dialogInterface.dismiss();
        });
        ((Button) winDialog.findViewById(2131230897)).setOnClickListener(v -> dialog.cancel());

        if (ChartUtils.settings.getLayoutDesign() > 0) {
            ImageView iconView = winDialog.findViewById(2131231100);
            if (iconView != null) iconView.setImageResource(2131165514);
        }
        TextView textView = winDialog.findViewById(2131231991);
        textView.setText(getString(2131690755));
        textView = winDialog.findViewById(2131231906);
        if (recordStore.countByCounterNumber(placeholder) == 0)
            textView.setText(getText(2131690753));
        else textView.setText(getText(2131690754));
        dialog.show();

        ChartUtils.setDialogSize(this, dialog, false, Gravity.BOTTOM);
        if (dialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = -8;
            currentAttentionDialog = dialog;
        }
    }

    /**
     * Writes to the app's private file; MODE_PRIVATE replaces any earlier contents. Nothing is
     * written when id is negative or the list is null or empty, and the file is then left as it
     * was.
     */
    private static void exportDataFile(long id, List<DataPoint> list) {
        String newLine = System.getProperty("line.separator");
        if (id > -1 && list != null && !list.isEmpty()) try (FileOutputStream fileOutputStream = appContext.openFileOutput("consumptiondatamanager_vc.dat", Context.MODE_PRIVATE)) {
            // If no counter matches the id, the file has already been opened and ends up empty.
            if (ChartUtils.findCounterById(id) != null) {
                // File layout: the id on the first line, then seven lines per record, then
                // MainActivity.endMarker. A reader must keep this order. For two records that is 1
                // + 14 + 1 = 16 lines.
                fileOutputStream.write((ChartUtils.longToString(id) + newLine).getBytes());

                for (int i = 0; i < list.size(); i++) {
                    DataPoint resultCursor = list.get(i);
                    // Null entries are skipped, so the record count is the number of lines between
                    // header and marker divided by seven.
                    if (resultCursor != null) {
                        // Field order per record: date-time, second value, value, counter type,
                        // flag, secondary change, percent change.
                        fileOutputStream.write((resultCursor.getDateTime() + newLine).getBytes());
                        fileOutputStream.write((ChartUtils.formatPlainNumber(resultCursor.getValueTwo()) + newLine).getBytes());
                        fileOutputStream.write((ChartUtils.formatPlainNumber(resultCursor.getValue()) + newLine).getBytes());
                        fileOutputStream.write((resultCursor.getCounterType() + newLine).getBytes());
                        fileOutputStream.write((ChartUtils.longToString(resultCursor.getFlag()) + newLine).getBytes());
                        fileOutputStream.write((ChartUtils.formatPlainNumber(resultCursor.getSecondaryChange()) + newLine).getBytes());
                        fileOutputStream.write((ChartUtils.formatPlainNumber(resultCursor.getPercentChange()) + newLine).getBytes());
                    }
                }
                fileOutputStream.write((MainActivity.endMarker + newLine).getBytes());
            }
        } catch (IOException e) {
            // A failed write leaves no partial file: readers then find no cached series, as
            // backupFileExists tells them.
            ChartUtils.deleteBackupFile(appContext);
        }
    }

    /**
     * Records state -7 while open. Outside touches are ignored, so it closes through its single
     * button or back.
     */
    private void showNoticeDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecordDataActivity.this);
        final View winDialog = LayoutInflater.from(RecordDataActivity.this).inflate(2131427383, null);
        builder.setView(winDialog);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        final Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setOnCancelListener(dialogInterface -> {
            attentionShowing = false;
            attentionTitle = 0;
            currentAttentionDialog = null;
            dialogInterface.dismiss();
        });
        final Button button = winDialog.findViewById(2131230897);
        button.setText(2131689534);
        button.setOnClickListener(v -> dialog.cancel());

        if (ChartUtils.settings.getLayoutDesign() > 0) {
            TextView textView = winDialog.findViewById(2131231991);
            if (textView != null) textView.setText(getString(2131690760));
        }
        dialog.show();

        if (dialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = -7;
            currentAttentionDialog = dialog;
        }
    }

    /**
     * backGround picks between two sets of drawables, each set chosen by getLayoutDesign(). scrollY
     * adds a matching toast. Nothing changes when the layout is absent.
     */
    private void updateBackground(boolean backGround, boolean scrollY) {
        RelativeLayout layout = (RelativeLayout) findViewById(2131231215);
        if (layout == null) return;

        if (backGround) {
            switch (ChartUtils.settings.getLayoutDesign()) {
                case 1:
                    layout.setBackgroundResource(2131165278);
                    break;
                case 2:
                    layout.setBackgroundResource(2131165279);
                    break;
                default:
                    layout.setBackgroundResource(2131165277);
                    break;
            }
            if (scrollY) ChartUtils.showToastMessage(this, getString(2131690748), Gravity.CENTER, 0);
        }
        else {
            switch (ChartUtils.settings.getLayoutDesign()) {
                case 1:
                    layout.setBackgroundResource(2131165281);
                    break;
                case 2:
                    layout.setBackgroundResource(2131165282);
                    break;
                default:
                    layout.setBackgroundResource(2131165280);
                    break;
            }
            if (scrollY) ChartUtils.showToastMessage(this, getString(2131690747), Gravity.CENTER, 0);
        }
    }

    private void showFileNameDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecordDataActivity.this);
        final View winDialog = LayoutInflater.from(RecordDataActivity.this).inflate(2131427385, null);
        builder.setView(winDialog);
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        final Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.setOnCancelListener(dialogInterface -> {
            attentionShowing = false;
            attentionTitle = 0;
            currentAttentionDialog = null;
            dialogInterface.dismiss();
        });
        final Button button = winDialog.findViewById(2131230897);
        button.setText(2131689534);
        button.setOnClickListener(v -> dialog.cancel());

        if (ChartUtils.settings.getLayoutDesign() > 0) {
            TextView textView = winDialog.findViewById(2131231991);
            if (textView != null) textView.setText(getString(2131690768));
        }
        // show document file name
        if (photoUri != null) {
            TextView textView = winDialog.findViewById(2131231742);
            if (textView != null) {
                if (!photoName.isEmpty()) textView.setText(photoName);
                else textView.setText(getString(2131690769));
            }
        }
        dialog.show();

        // Records state -6 while shown.
        if (dialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = -6;
            currentAttentionDialog = dialog;
        }
    }

    /**
     * Colours a list row by item type, with the styling picked by the getLayoutDesign setting. Styles 0
     * and 2 set backgrounds, and style 1 sets view1's text colour plus drawable backgrounds. Any
     * other style or type value changes nothing, and null views are skipped.
     */
    private void tintRowViews(TextView view1, View view2, View view3, int type) {
        switch (ChartUtils.settings.getLayoutDesign()) {
            case 0:
                // Style 0 touches view1 and view3 only, so view2 keeps its colour here.
                if (type != 0) {
                    switch (type) {
                        case 1:
                            if (view1 != null) {
                                view1.setBackgroundColor(ContextCompat.getColor(this, 2131034288));
                            }
                            if (view3 != null) {
                                view3.setBackgroundColor(ContextCompat.getColor(this, 2131034288));
                            }
                            break;
                        case 2:
                            if (view1 != null) {
                                view1.setBackgroundColor(ContextCompat.getColor(this, 2131034294));
                            }
                            if (view3 != null) {
                                view3.setBackgroundColor(ContextCompat.getColor(this, 2131034294));
                            }
                            break;
                        case 3:
                            if (view1 != null) {
                                view1.setBackgroundColor(ContextCompat.getColor(this, 2131034295));
                            }
                            if (view3 != null) {
                                view3.setBackgroundColor(ContextCompat.getColor(this, 2131034295));
                            }
                            break;
                    }
                } else {
                    if (view1 != null) {
                        view1.setBackgroundColor(ContextCompat.getColor(this, 2131034296));
                    }
                    if (view3 != null) {
                        view3.setBackgroundColor(ContextCompat.getColor(this, 2131034296));
                    }
                }
                break;
            case 1:
                // Style 1 sets view1's text colour rather than its background, and puts a drawable
                // behind view2 and view3.
                if (type != 0) {
                    switch (type) {
                        case 1:
                            if (view1 != null) {
                                view1.setTextColor(ContextCompat.getColor(this, 2131034288));
                            }
                            if (view3 != null) {
                                view3.setBackgroundResource(2131165640);
                            }
                            if (view2 != null) {
                                view2.setBackgroundResource(2131165640);
                            }
                            break;
                        case 2:
                            if (view1 != null) {
                                view1.setTextColor(ContextCompat.getColor(this, 2131034294));
                            }
                            if (view3 != null) {
                                view3.setBackgroundResource(2131165643);
                            }
                            if (view2 != null) {
                                view2.setBackgroundResource(2131165643);
                            }
                            break;
                        case 3:
                            if (view1 != null) {
                                view1.setTextColor(ContextCompat.getColor(this, 2131034295));
                            }
                            if (view3 != null) {
                                view3.setBackgroundResource(2131165644);
                            }
                            if (view2 != null) {
                                view2.setBackgroundResource(2131165644);
                            }
                            break;
                    }
                } else {
                    if (view1 != null) {
                        view1.setTextColor(ContextCompat.getColor(this, 2131034296));
                    }
                    if (view3 != null) {
                        view3.setBackgroundResource(2131165645);
                    }
                    if (view2 != null) {
                        view2.setBackgroundResource(2131165645);
                    }
                }
                break;
            case 2:
                // Style 2 touches view1 and view2 only, so view3 keeps its colour here.
                if (type != 0) {
                    switch (type) {
                        case 1:
                            if (view1 != null) {
                                view1.setBackgroundColor(ContextCompat.getColor(this, 2131034275));
                            }
                            if (view2 != null) {
                                view2.setBackgroundColor(ContextCompat.getColor(this, 2131034275));
                            }
                            break;
                        case 2:
                            if (view1 != null) {
                                view1.setBackgroundColor(ContextCompat.getColor(this, 2131034277));
                            }
                            if (view2 != null) {
                                view2.setBackgroundColor(ContextCompat.getColor(this, 2131034277));
                            }
                            break;
                        case 3:
                            if (view1 != null) {
                                view1.setBackgroundColor(ContextCompat.getColor(this, 2131034278));
                            }
                            if (view2 != null) {
                                view2.setBackgroundColor(ContextCompat.getColor(this, 2131034278));
                            }
                            break;
                    }
                } else {
                    if (view1 != null) {
                        view1.setBackgroundColor(ContextCompat.getColor(this, 2131034279));
                    }
                    if (view2 != null) {
                        view2.setBackgroundColor(ContextCompat.getColor(this, 2131034279));
                    }
                }
                break;
        }
    }

    /**
     * Asks before dropping unsaved edits. pendingAction names the action to run once confirmed (1
     * to 14), and pendingRecordId is used only by action 10.
     */
    private void showActionDialog(int pendingAction, long pendingRecordId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customView;
        AppSettings settings = ChartUtils.settings;
        int rows = settings.getLayoutDesign();
        // Setting values 1 and 2 have their own layouts, and every other value uses the default
        // layout.
        if (rows == 1) {
            customView = LayoutInflater.from(this).inflate(R.layout.confirm_dialog_layout1, null);
        } else if (rows == 2) {
            customView = LayoutInflater.from(this).inflate(R.layout.confirm_dialog_layout2, null);
        } else {
            customView = LayoutInflater.from(this).inflate(R.layout.confirm_dialog_layout, null);
        }
        builder.setView(customView);
        AlertDialog dialog = builder.create();
        // A tap outside does not close the dialog, but Back still cancels it and runs the cancel
        // listener.
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        // A fully transparent window lets the custom layout's own shape form the dialog's outline.
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Both buttons end here through cancel(), so the recorded dialog state is always cleared
        // before any pending action runs.
        dialog.setOnCancelListener(dialogInterface -> {
            dialogState = 0;
            attentionTitle = 0;
            editRecordId = -1L;
            secondaryDialog = null;
            dialogInterface.dismiss();
        });
        Button cancel_button = customView.findViewById(R.id.buttonNo);
        cancel_button.setOnClickListener(v -> dialog.cancel());
        Button confirm_button = customView.findViewById(R.id.buttonYes);
        confirm_button.setOnClickListener(v -> {
            // cancel() runs the listener above, which resets editRecordId and attentionTitle. The
            // lambda still holds pendingAction and pendingRecordId as captured parameters, so the
            // switch below is unaffected.
            dialog.cancel();
            // Closing the activity (action 2) skips the edit-state reset and header refresh.
            if (pendingAction != 2) {
                editState = 0;
                ChartUtils.cachedView = findViewById(android.R.id.content);
                ChartUtils.updateRecordModeView(this);
            }
            // Run the action that was waiting for the confirmation
            switch (pendingAction) {
                case 1: {
                    View titleView = (TextView) findViewById(R.id.saveChangesView);
                    titleView.requestFocus();
                    hideKeyboard(titleView);
                    showEntryListDialog();
                    break;
                }
                case 2:
                    finish();
                    break;
                case 3:
                    openDiagram0(null);
                    break;
                case 4:
                    openDiagram4Or6(null);
                    break;
                case 5:
                    openDiagram1(null);
                    break;
                case 6:
                    openDiagram5(null);
                    break;
                case 7:
                    openDiagram2(null);
                    break;
                case 8:
                    openDiagram3(null);
                    break;
                case 9:
                    openDiagram7(null);
                    break;
                case 10:
                    loadRecord(pendingRecordId);
                    break;
                case 11:
                    openDiagram8(null);
                    break;
                case 12:
                    openDiagram9(null);
                    break;
                case 13:
                    openDiagram10(null);
                    break;
                case 14:
                    ChartUtils.cachedView = findViewById(android.R.id.content);
                    // Marked as changed, as onClickAddPhoto does before it opens the picker.
                    dataChanged = true;
                    openDocumentPicker();
                    break;
                default:
                    break;
            }
        });
        ImageView imageView = customView.findViewById(R.id.saveActionView);
        if (imageView != null) {
            imageView.setImageResource(R.drawable.notification_icon16);
        }
        if (settings.getLayoutDesign() == 1) {
            View secondaryLayout = customView.findViewById(R.id.secondaryLayout);
            if (secondaryLayout != null) {
                secondaryLayout.setBackgroundResource(R.drawable.button3_shape5);
            }
        }
        TextView confirmTitle = customView.findViewById(R.id.saveChangesView);
        confirmTitle.setText(getString(2131689993));
        TextView confirmButton = customView.findViewById(R.id.buttonYesView);
        confirmButton.setText(getString(2131689992));
        dialog.show();
        ChartUtils.setDialogSize(this, dialog, false, 80);
        // The state is recorded only if the dialog actually appeared, so a failed show leaves the
        // previous state untouched.
        if (dialog.isShowing()) {
            dialogState = 4;
            attentionTitle = pendingAction;
            editRecordId = pendingRecordId;
            secondaryDialog = dialog;
        }
    }

    /**
     * Does nothing without a photo bitmap. The anchor constants are the ConstraintSet sides: 3
     * top, 4 bottom, 6 start, 7 end.
     */
    private void adjustPanelLayout(View list_item) {
        if (photoBitmap != null) {
            ConstraintLayout listLayout = list_item.findViewById(R.id.dialogLayout);
            ConstraintSet set = new ConstraintSet();
            set.clone(listLayout);
            TextView description = list_item.findViewById(R.id.descriptionView2);
            if (photoEnlarged) {
                // With photoEnlarged set, the image panel is pinned to the parent's top-left corner.
                set.connect(R.id.imagePanel, 6, ConstraintLayout.LayoutParams.PARENT_ID, 6, 0);
                set.connect(R.id.imagePanel, 3, ConstraintLayout.LayoutParams.PARENT_ID, 3, 0);
                if (description != null) {
                    description.setText(getString(R.string.photo_not_available));
                }
            }
            else {
                // Otherwise the panel sits after the floating buttons. It goes below the edit
                // layout only when that layout exists in this view.
                set.connect(R.id.imagePanel, 6, R.id.floatingButtonLayout, 7, 0);
                if (list_item.findViewById(R.id.recordEditLayout) != null) {
                    set.connect(R.id.imagePanel, 3, R.id.recordEditLayout, 4, 0);
                }
                if (description != null) {
                    description.setText(getString(R.string.no_photo_to_show_long));
                }
            }
            set.applyTo(listLayout);
        }
    }

    /**
     * Confirms and performs deletion of one record, keeping the stored 24h rate of the record
     * before it consistent.
     */
    private void showDeleteRecordDialog(long recordId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customView;
        AppSettings settings = ChartUtils.settings;
        int rows = settings.getLayoutDesign();
        if (rows == 1) {
            customView = LayoutInflater.from(this).inflate(R.layout.confirm_dialog_layout1, null);
        } else if (rows == 2) {
            customView = LayoutInflater.from(this).inflate(R.layout.confirm_dialog_layout2, null);
        } else {
            customView = LayoutInflater.from(this).inflate(R.layout.confirm_dialog_layout, null);
        }
        builder.setView(customView);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setOnCancelListener(dialogInterface -> {
            // Cancelling the delete also closes any open edit dialog, so the record being deleted
            // is never left half-edited.
            if (editRecordShowing > 0) {
                activeDialog.dismiss();
                editRecordShowing = 0;
                activeDialog = null;
            }
            dialogState = 0;
            secondaryDialog = null;
            dialogInterface.dismiss();
            ChartUtils.showToastMessage(this, getString(R.string.canceled_txt), Gravity.CENTER, -100);
        });
        Button cancel_button = customView.findViewById(R.id.buttonNo);
        cancel_button.setOnClickListener(v -> dialog.cancel());
        Button save_changes_button = customView.findViewById(R.id.buttonYes);
        save_changes_button.setOnClickListener(v -> {
            // The list is read before the delete, so the deleted record's neighbours can still be
            // found by position.
            List<DataPoint> dataPointList = recordStore.listWithConversion(placeholder, -1, 0.0, false, "", "");
            // With a single record there is no neighbour to update. A record id not in the list
            // still gets deleted below, with no rate update.
            if (dataPointList.size() > 1) { // Find the position of the record in the list
                boolean hit = false;
                int m = 0;
                while (m < dataPointList.size() && !hit) {
                    hit = dataPointList.get(m).getRowId() == recordId;
                    if (!hit) {
                        m++;
                    }
                }
                if (hit) {
                    // Because size > 1, m - 1 is a valid index here. Deleting the last of 3
                    // records (m = 2) leaves record 1 as the newest, and it gets a 24h rate of
                    // 0.0.
                    if (m == dataPointList.size() - 1) {
                        recordStore.updateConsumption24h(0.0, dataPointList.get(m - 1).getRowId()); // The previous record becomes the last one
                    }
                    else if (m > 0) { // Recalculate 24h consumption of the previous record against the next one
                        double old24h;
                        // In mode 5 the next record's value is passed as 0.0, so only its date
                        // counts.
                        if (counterCategory == 5) {
                            old24h = ChartUtils.computeRatePerDay(counterCategory, dataPointList.get(m - 1).getDateTime(), dataPointList.get(m - 1).getValueTwo(), dataPointList.get(m + 1).getDateTime(), 0.0);
                        } else {
                            old24h = ChartUtils.computeRatePerDay(counterCategory, dataPointList.get(m - 1).getDateTime(), dataPointList.get(m - 1).getValueTwo(), dataPointList.get(m + 1).getDateTime(), dataPointList.get(m + 1).getValueTwo());
                        }
                        recordStore.updateConsumption24h(old24h, dataPointList.get(m - 1).getRowId());
                    }
                }
            }
            ChartUtils.clearList(dataPointList);
            // The delete runs after the neighbour update, which needs this record still in the
            // list.
            recordStore.deleteById(recordId); // Delete data point from database
            // Any diagram and scroll position built on the old data are dropped.
            diagramSettings.setInitialized(false);
            listScrollPosition = 0;
            if (editRecordShowing > 0) {
                activeDialog.dismiss();
                editRecordShowing = 0;
                activeDialog = null;
            }
            resetPhotoState();
            dialogState = 0;
            secondaryDialog = null;
            dialog.dismiss(); // Dismiss confirm dialog
            ChartUtils.showToastMessage(this, getString(R.string.deleted_but_save), Gravity.CENTER, -100);
            updateTotalVisibility();
            // The change counter is persisted at once so the pending change is still known after a
            // restart.
            ChartUtils.changeCount++;
            ChartUtils.saveChangeCounters(getApplication().getBaseContext());
            TextView diagramTitle = findViewById(R.id.diagramPeriodView);
            diagramTitle.setText(R.string.no_data_txt);
            // If the deleted record was the one being entered, edit mode ends, since nothing is
            // left to save.
            if (editState == 1 && entryRecordId == recordId) {
                editState = 0;
                ChartUtils.cachedView = findViewById(android.R.id.content);
                ChartUtils.updateRecordModeView(this);
            }
            // -1 selects no record.
            refreshCounters(-1L);
        });
        ImageView imageView = customView.findViewById(R.id.saveActionView);
        if (imageView != null) {
            imageView.setImageResource(R.drawable.notification_icon16);
        }
        if (settings.getLayoutDesign() == 1) {
            View secondaryLayout = customView.findViewById(R.id.secondaryLayout);
            if (secondaryLayout != null){
                secondaryLayout.setBackgroundResource(R.drawable.button3_shape5);
            }
        }
        TextView deleteConfirmTitle = customView.findViewById(R.id.saveChangesView);
        deleteConfirmTitle.setText(getString(R.string.remove_record)); // Change title
        TextView deleteButton = customView.findViewById(R.id.buttonYesView);
        deleteButton.setText(getString(R.string.delete_this_record_long));
        dialog.show();
        // 1 marks the delete dialog, and showActionDialog uses 4.
        if (dialog.isShowing()) {
            dialogState = 1; // The delete confirm dialog is open
            secondaryDialog = dialog;
        }
    }

    /**
     * Shows the record count only when all three views exist in the current layout. With zero
     * records, the layout and divider are hidden and the old count text is left as it was.
     */
    private void updateTotalVisibility() {
        View countLayout = findViewById(2131231261);
        View countDivider = findViewById(2131231260);
        TextView countView = findViewById(2131231739);
        if (countLayout != null && countDivider != null && countView != null) {
            int count = recordStore.countByCounterNumber(placeholder);
            if (count > 0) {
                countView.setText(ChartUtils.formatGrouped(count));
                countLayout.setVisibility(View.VISIBLE);
                countDivider.setVisibility(View.VISIBLE);
                return;
            }
            countLayout.setVisibility(View.GONE);
            countDivider.setVisibility(View.GONE);
        }
    }

  /**
   * Opens the edit dialog for record id. When editRecordShowing > 0, the date, lastV (time text),
   * lastVDevider, unitPriceText, note and noteColor arguments refill the fields. Otherwise the
   * fields are loaded from the stored record. Nothing is filled when id is not found.
   */
  private void showRecordDialog(long id, int counterID, String date, String lastV, String lastVDevider, String unitPriceText, String note, int noteColor) {
    // A one-element array lets the listeners below reach the dialog they belong to.
    final AlertDialog[] optionsDialog = new AlertDialog[1];

    optionsDialog[0] = new CustomAlertDialog(this);

    View v;
    // maxRows 1 and 2 pick their own layouts; every other value uses the _600 layout.
    switch (ChartUtils.settings.getLayoutDesign()) {
      case 1:
        v = LayoutInflater.from(this).inflate(R.layout.edit_record_dialog, null);
        break;
      case 2:
        v = LayoutInflater.from(this).inflate(R.layout.edit_record_dialog_700, null);
        break;
      default:
        v = LayoutInflater.from(this).inflate(R.layout.edit_record_dialog_600, null);
    }

    optionsDialog[0].setView(v);
    // The dialog closes only through its buttons, never by back press or an outside tap.
    optionsDialog[0].setCancelable(false);
    optionsDialog[0].setCanceledOnTouchOutside(false);

    Window window = optionsDialog[0].getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    // Cancel and OK both end in cancel(), so this is the one place that clears photo state,
    // editRecordShowing and the static dialog reference.
    optionsDialog[0].setOnCancelListener(dialogInterface -> {
      resetPhotoState();
      editRecordShowing = 0;
      RecordDataActivity.activeDialog = null;
      dialogInterface.dismiss();
    });

    recordId = id;

    // editState as it was at open time, captured for the button handlers.
    int editStateBefore = editState;

    TextView textDate = v.findViewById(R.id.text_date);
    textDate.setHint(ChartUtils.getDatePatternLabel());
    textDate.setOnClickListener(view -> onClickTextDateEdit(v));
    textDate.setOnFocusChangeListener((view, hasFocus) -> {
      if (hasFocus) {
        // No picker opens while the field shows a validation error, so focusing a flagged field
        // only shows the error.
        if (textDate.getError() == null) {
          onClickTextDateEdit(v);
        }
      }
    });

    TextView textTime = v.findViewById(R.id.text_time);
    textTime.setOnClickListener(view -> onClickTextTimeEdit(v));
    textTime.setOnFocusChangeListener((view, hasFocus) -> {
      if (hasFocus) {
        if (textTime.getError() == null) {
          onClickTextTimeEdit(v);
        }
      }
    });

    Button btnDelColor = v.findViewById(R.id.btnDelColor);
    if (btnDelColor != null) {
      btnDelColor.setOnClickListener(view -> {
        EditText editText = v.findViewById(R.id.edit_note);
        if (editText != null) {
          editText.setText(ChartUtils.emptyString());

          // -1 means no note color.
          editRecordColor = -1;
          setColorBackground(editText, -1);
        }
      });
    }

    Button btnSetColor = v.findViewById(R.id.btnSetColor);
    btnSetColor.setOnClickListener(view -> {
      EditText editText = v.findViewById(R.id.edit_note);
      if (editText != null) {
        editRecordColor = nextStep(editRecordColor);
        setColorBackground(editText, editRecordColor);
      }
    });

    Button btnAddPhoto = v.findViewById(R.id.btnAddPhoto);
    if (btnAddPhoto != null) {
      btnAddPhoto.setOnClickListener(view -> {
        ChartUtils.cachedView = v;
        openDocumentPicker();
      });
    }

    Button btnRotatePhoto = v.findViewById(R.id.btnRotatePhoto);
    if (btnRotatePhoto != null) {
      btnRotatePhoto.setOnClickListener(view -> {
        ImageView imageView = v.findViewById(R.id.imgIcon);
        if (imageView != null && photoBitmap != null) {
          // Strips a 1000 offset, then steps 0 → 90 → 180 → 270 → 0. For example 1090 becomes 90
          // and then 180.
          if (photoRotation >= 1000) photoRotation -= 1000;

          photoRotation += 90;
          if (photoRotation > 270) photoRotation = 0;

          Matrix matrix = new Matrix();
          // The full angle is always applied to the unrotated photoBitmap, so repeated taps do
          // not compound.
          matrix.postRotate(photoRotation);
          imageView.setImageBitmap(Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true));
        }
      });
    }

    Button btnRemovePhoto = v.findViewById(R.id.btnRemovePhoto);
    if (btnRemovePhoto != null) {
      btnRemovePhoto.setOnClickListener(view -> {
        ImageView imageView = v.findViewById(R.id.imgIcon);
        if (imageView != null) {
          // Leaves the enlarged view first, so the panel layout is adjusted before the image views
          // are hidden.
          if (photoEnlarged) {
            photoEnlarged = false;
            adjustPanelLayout(v);
          }

          imageView.setImageBitmap(null);
          resetPhotoState();

          TextView text_hint = v.findViewById(R.id.text_hint);
          if (text_hint != null) {
            text_hint.setText(RecordDataActivity.this.getString(R.string.message_choose_picture));
            text_hint.setVisibility(View.VISIBLE);
          }

          TextView fileSizeView = v.findViewById(R.id.textv_file_size);
          if (fileSizeView != null) {
            fileSizeView.setVisibility(View.INVISIBLE);
          }

          TextView imgRes = v.findViewById(R.id.textv_img_res);
          if (imgRes != null) {
            imgRes.setVisibility(View.INVISIBLE);
          }

          TextView dateText = v.findViewById(R.id.textv_date);
          if (dateText != null) {
            dateText.setVisibility(View.INVISIBLE);
          }

          View discFrame = v.findViewById(R.id.discFrame);
          if (discFrame != null) {
            discFrame.setVisibility(View.GONE);
          }

          View imgFrame = v.findViewById(R.id.imgFrame);
          if (imgFrame != null) {
            imgFrame.setVisibility(View.GONE);
          }

          Button rotateButton = v.findViewById(R.id.btnRotatePhoto);
          if (rotateButton != null) {
            rotateButton.setEnabled(false);
          }

          Button recToggle = v.findViewById(R.id.btnRecToggle);
          if (recToggle != null) {
            recToggle.setVisibility(View.INVISIBLE);
          }
        }
      });
    }

    Button btnRecToggle = v.findViewById(R.id.btnRecToggle);
    if (btnRecToggle != null) {
      btnRecToggle.setOnClickListener(view -> {
        photoFromFile = !photoFromFile;
        dataChanged = true;
        fillRecordView(v, false);
      });
    }

    Button btnCancel = v.findViewById(R.id.btnCancel);
    btnCancel.setOnClickListener(view -> {
      // Restores the state captured at open time before closing.
      editState = editStateBefore;
      optionsDialog[0].cancel();
    });

    Button btnDelete = v.findViewById(R.id.btnDelete);
    btnDelete.setOnClickListener(view -> {
      // The dialog stays open here; only the state is restored before the delete prompt.
      editState = editStateBefore;

      showDeleteRecordDialog(id);
    });

    Button btnOk = v.findViewById(R.id.btnOk);
    btnOk.setText(R.string.button_ok);
    btnOk.setOnClickListener(view -> {
      TextView percentage_edit_date = v.findViewById(R.id.text_date);
      TextView percentage_edit_time = v.findViewById(R.id.text_time);
      TextView titleView = v.findViewById(R.id.dialog_title);
      EditText percentage_edit_notOne = v.findViewById(R.id.percentage_edit_notOne);
      EditText percentage_edit_notTwo = v.findViewById(R.id.percentage_edit_notTwo);
      EditText percentage_edit_note = v.findViewById(R.id.edit_note);
      LinearLayout layout_one = v.findViewById(R.id.layout_one);
      LinearLayout layout_two = v.findViewById(R.id.layout_two);

      // The dialog closes only when validateAndSave returns true; otherwise the entries stay for
      // correction.
      if (validateAndSave(id, percentage_edit_date, percentage_edit_time, percentage_edit_notOne, percentage_edit_notTwo, percentage_edit_note, titleView, null, null, editRecordColor, layout_one, layout_two)) {
        optionsDialog[0].cancel();

        // Opened in state 1: it drops to 0 only if the edited record is the selected one. Any
        // other state is restored as captured.
        if (editStateBefore == 1) {
          if (entryRecordId == id) {
            editState = 0;
          }
        } else {
          editState = editStateBefore;
        }

        // Points cachedView back at the activity content before the header is refreshed.
        ChartUtils.cachedView = findViewById(android.R.id.content);
        ChartUtils.updateRecordModeView(RecordDataActivity.this);
      }
    });

    LinearLayout layout_help_number_format = v.findViewById(R.id.layout_help_number_format);
    layout_help_number_format.setOnClickListener(view -> showAttentionDialog(1, 119, 1));

    if (ChartUtils.settings.getLayoutDesign() > 0) {
      ImageView percentage_icon = v.findViewById(R.id.percentage_icon);
      if (percentage_icon != null) {
        percentage_icon.setImageResource(R.drawable.ic_yellow_star_disc);
      }

      TextView titleView = v.findViewById(R.id.dialog_title);
      if (titleView != null) {
        titleView.setText(getString(R.string.text_notif_title_2));
      }
    }

    ImageView imgIcon = v.findViewById(R.id.imgIcon);
    if (imgIcon != null) {
      imgIcon.setOnClickListener(view -> {
        // A tap does nothing without a picture URI. With a loaded bitmap it toggles the enlarged
        // view. Without one, it shows the file name dialog in thumbnail mode and the notice dialog
        // otherwise.
        if (photoUri != null) {
          if (photoBitmap != null) {
            photoEnlarged = !photoEnlarged;
            adjustPanelLayout(v);
            return;
          }
          if (photoFromFile) {
            showFileNameDialog();
            return;
          }
          showNoticeDialog();
        }
      });
    }

    ImageView ivDeleteImg = v.findViewById(R.id.ivDeleteImg);
    if (ivDeleteImg != null) {
      ivDeleteImg.setOnClickListener(view -> showDeleteDialog());
    }

    // Layout 2 uses rowState for tinting; the others use row_state_seekBar.
    if (ChartUtils.settings.getLayoutDesign() == 2) {
      tintRowViews((TextView) v.findViewById(R.id.text_title), v.findViewById(R.id.rowState), v.findViewById(R.id.layoutTop), counterID);
    } else {
      tintRowViews((TextView) v.findViewById(R.id.text_title), v.findViewById(R.id.row_state_seekBar), v.findViewById(R.id.layoutTop), counterID);
    }

    DataPoint ch = recordStore.findById(id);
    if (ch != null) {
      if (editRecordShowing > 0) {
        // restore the values entered before the dialog was recreated
        textDate.setText(date);
        textTime.setText(lastV);
        EditText percentage_edit_notOne = v.findViewById(R.id.percentage_edit_notOne);
        percentage_edit_notOne.setText(lastVDevider);
        EditText percentage_edit_notTwo = v.findViewById(R.id.percentage_edit_notTwo);
        percentage_edit_notTwo.setText(unitPriceText);

        EditText editText = v.findViewById(R.id.edit_note);
        // the note text may be followed by separator-delimited image data
        int intPos = note.indexOf(MainActivity.SEPARATOR);
        if (intPos > -1) {
          editText.setText(note.substring(0, intPos));
          // Skipping 3 characters after intPos expects MainActivity.SEPARATOR to be three characters long.
          String[] parts = note.substring(intPos + 3).split(MainActivity.SEPARATOR);

          // Six parts are expected: uri, angle, thumbnail flag, show flag, changed flag, path. Any
          // other count leaves the image fields as they are.
          if (parts.length == 6) {
            photoRotation = ChartUtils.parseIntOrZero(parts[1]);
            photoFromFile = parts[2].equals(MainActivity.trueFlag);
            photoEnlarged = parts[3].equals(MainActivity.trueFlag);
            busy = parts[4].equals(MainActivity.trueFlag);

            // With no current preview, the saved URI is adopted. A saved URI that differs from the
            // current preview drops the loaded image and marks it changed. The same URI only
            // refreshes the path.
            if (photoUri == null) {
              photoUri = Uri.parse(parts[0]);
              photoName = parts[5];
            } else if (!Uri.parse(parts[0]).equals(photoUri)) {
              photoBitmap = null;
              photoBytes = null;
              photoRotation = 0;
              photoEnlarged = false;
              photoTimestamp = 0L;
              busy = true;
            } else {
              photoName = parts[5];
            }
          }
        } else {
          editText.setText(note);
        }

        this.editRecordColor = noteColor;
        setColorBackground(editText, noteColor);
        fillRecordView(v, false);
        adjustPanelLayout(v);
      } else {
        // splitDateTime yields [date, time].
        String[] strArr = ChartUtils.splitDateTime(ch.getDateTime());
        textDate.setText(strArr[0]);
        textTime.setText(strArr[1]);
        EditText percentage_edit_notOne = v.findViewById(R.id.percentage_edit_notOne);
        percentage_edit_notOne.setText(ChartUtils.formatWithPrecision(ch.getValueTwo(), precision));

        EditText percentage_edit_notTwo = v.findViewById(R.id.percentage_edit_notTwo);
        // A stored unit price equal to exactly this value is shown as an empty field.
        if (ch.getUnitPrice() != 12345.09876) {
          percentage_edit_notTwo.setText(ChartUtils.formatWithPrecision(ch.getUnitPrice(), priceDecimals));
        } else {
          percentage_edit_notTwo.setText(ChartUtils.emptyString());
        }

        EditText editText = v.findViewById(R.id.edit_note);
        // Stored form: note, then separator-split fields [1] uri, [2] angle, [3] path. With fewer
        // than 3 parts, photoUri is left unchanged; a missing path becomes empty.
        int intPos = ch.getCounterType().indexOf(MainActivity.SEPARATOR);
        if (intPos > -1) {
          editText.setText(ch.getCounterType().substring(0, intPos));

          String[] parts = ch.getCounterType().split(MainActivity.SEPARATOR);
          if (parts.length >= 3) {
            photoUri = Uri.parse(parts[1]);
            photoRotation = ChartUtils.parseIntOrZero(parts[2]);
          }
          if (parts.length >= 4) photoName = parts[3];
          else photoName = ChartUtils.emptyString();
        } else {
          editText.setText(ch.getCounterType());
        }
        editRecordColor = ch.getFlag();
        setColorBackground(editText, editRecordColor);

        // A fresh open always starts in thumbnail mode.
        photoFromFile = true;

        fillRecordView(v, false);
      }

      TextView pCounter = v.findViewById(R.id.text_counter_nr);
      pCounter.setText(ch.getCounterNumber());

      // -1 means the counter was not found, and the summary lines are left as laid out.
      int pos = ChartUtils.findCounterIndex(ch.getCounterNumber(), counterID + 1);
      if (pos != -1) {
        String summaryText = getString(R.string.title_summary) + " [" + ChartUtils.settings.getItems().get(pos).getCounterLabel() + "]";
        TextView textSummary = v.findViewById(R.id.textSummary);
        if (textSummary != null) {
          textSummary.setText(summaryText);
        }

        String c_low = ChartUtils.settings.getItems().get(pos).getPreviousReading();
        // Shown as "previous [current]", for example "12.5 [14.0]". An empty previous reading
        // shows the menu_empty text instead.
        if (c_low.isEmpty()) c_low = getString(R.string.menu_empty);
        c_low = c_low + " [" + ChartUtils.settings.getItems().get(pos).getCurrentReading() + "]";
        TextView txt_c_low = v.findViewById(R.id.txt_c_low);
        if (txt_c_low != null) {
          txt_c_low.setText(c_low);
        }

        TextView note_c_low = v.findViewById(R.id.note_c_low);
        note_c_low.setText(ChartUtils.settings.getItems().get(pos).getReference());
      }
    }

    TextView dialog_title_ = v.findViewById(R.id.dialog_title);

    // Initial focus goes to the title, keeping it off the date and time fields, whose focus
    // listeners open pickers.
    dialog_title_.setFocusable(true);
    dialog_title_.setFocusableInTouchMode(true);
    dialog_title_.requestFocus();

    optionsDialog[0].show();
    // Sized after show(); the width fills the screen.
    optionsDialog[0].getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    // Registered only if actually shown, so the static references never point at a dialog that
    // failed to appear.
    if (optionsDialog[0].isShowing()) {
      editRecordShowing = counterID + 1;
      editRecordId = id;
      RecordDataActivity.activeDialog = optionsDialog[0];
    }
  }

  /**
   * Reloads the cached fields for the first active counter at the diagram position. Nothing
   * changes when that index is -1 or beyond the item list.
   */
  private void refreshSelectedRecord() {
    selectedIndex = ChartUtils.findActiveCounterIndex(diagramSettings.getDatabaseNumber());

    if (selectedIndex > -1 && selectedIndex < ChartUtils.settings.getItems().size()) {
      ConsumptionStats ls = ChartUtils.settings.getItems().get(selectedIndex);

      if (ls != null) {
        selectedId = ls.getRecordId();

        placeholder = ls.getCounterNumber();
        counterName = ls.getCounterLabel();

        // The assignment inside the condition stores the flag. Factor and offset accept a decimal
        // comma ("1,5" → 1.5). Non-numeric text, or a disabled counter, gives factor 1.0 and
        // offset 0.0.
        if (usesConversion = ls.isEnabled()) {
          String factorText = ls.getCategory().replace(',', '.');

          if (ChartUtils.isNumeric(factorText)) {
            conversionFactor = ChartUtils.parseDecimal(factorText);
          } else {
            conversionFactor = 1.0;
          }

          String offsetText = ls.getPeriodLabel().replace(',', '.');

          if (ChartUtils.isNumeric(offsetText)) {
            conversionOffset = ChartUtils.parseDecimal(offsetText);
          } else {
            conversionOffset = 0.0;
          }
        } else {
          conversionFactor = 1.0;
          conversionOffset = 0.0;
        }

        dateLabel = ls.getSubCategory();

        displayName = ls.getPreviousReading();
        if (displayName.isEmpty()) displayName = getString(R.string.menu_empty);

        noteText = ls.getCurrentReading();
        selectedPosition = ls.getTariffIndex(true);

        counterCategory = ChartUtils.getCategoryIndex(selectedPosition);
        locked = ls.isArchived();
        checkNeighbours = ChartUtils.isValidKind(ls.getTariffIndex(true));
        storedValues = ls.getSummary();
        precision = ls.getRank();
        priceDecimals = ls.getGroup();

        // Tariff indexes of 10000 and above switch to record items mode and its title.
        if (selectedPosition >= 10000) {
          listExpanded = true;
          setTitle(getResources().getString(R.string.menu_title_rec_items));
        } else {
          setTitle(getResources().getString(R.string.action_settings));
        }

        // top left icon follows the row type
        ImageView dType = findViewById(R.id.dType);
        // Row order values 0–3 pick an icon; any other value leaves the current one.
        switch (ChartUtils.settings.getConsumableSymbolNumber(ChartUtils.getBaseValue(selectedPosition) - 1)) {
          case 0:
            dType.setImageResource(R.drawable.ic_wind_large);
            break;
          case 1:
            dType.setImageResource(R.drawable.ic_lightning_vc);
            break;
          case 2:
            dType.setImageResource(R.drawable.ic_gas_large);
            break;
          case 3:
            dType.setImageResource(R.drawable.ic_large_bb);
            break;
        }

        ImageView rIcon = findViewById(R.id.rIcon);
        ChartUtils.setIconForCounterType(rIcon, ChartUtils.getCategoryIndex(ls.getTariffIndex(true)));

        RelativeLayout layoutRows1 = findViewById(R.id.layout_row_1);
        if (layoutRows1 != null) {
          // Modes 1 and 3 show row 1 and the info row and hide row 2; every other mode does the
          // reverse.
          if (counterCategory == 1 || counterCategory == 3) {
            layoutRows1.setVisibility(View.VISIBLE);
          } else {
            layoutRows1.setVisibility(View.GONE);
          }
        }

        RelativeLayout layoutRows2 = findViewById(R.id.layout_row_2);
        if (layoutRows2 != null) {
          if ((counterCategory == 3) | (counterCategory == 1)) {
            layoutRows2.setVisibility(View.GONE);
          } else {
            layoutRows2.setVisibility(View.VISIBLE);
          }
        }

        RelativeLayout layoutRowInfo = findViewById(R.id.layoutRowInfo);
        if (layoutRowInfo != null) {
          if (counterCategory == 1 || counterCategory == 3) {
            layoutRowInfo.setVisibility(View.VISIBLE);
          } else {
            layoutRowInfo.setVisibility(View.GONE);
          }
        }

        RelativeLayout layoutRowRepo = findViewById(R.id.layoutRowRepo);
        if (layoutRowRepo != null) {
          if (counterCategory == 5) {
            layoutRowRepo.setVisibility(View.VISIBLE);
          } else {
            layoutRowRepo.setVisibility(View.GONE);
          }
        }

        TextView recordsCounter = findViewById(R.id.table_status);
        if (recordsCounter != null) {
          recordsCounter.setText((counterCategory == 2 ? getString(R.string.messagePattern) : getString(R.string.header_24_months)) + " (" + ChartUtils.longToString(ChartUtils.countRecords(this, selectedId)) + ")");
        }

        TextView text_row_3 = findViewById(R.id.textViewFirst);
        if (text_row_3 != null) {
          text_row_3.setText((counterCategory == 2 ? getString(R.string.text_row_3_gas) : getString(R.string.text_row_3)));
        }

        TextView text_row_4 = findViewById(R.id.textViewLast);
        if (text_row_4 != null) {
          text_row_4.setText((counterCategory == 2 ? getString(R.string.text_row_4_gas) : getString(R.string.text_row_4)));
        }

        TextView setNoteText = findViewById(R.id.setNoteText);
        String passNumber = ChartUtils.getChildCounterNumber(selectedId);

        if (!passNumber.isEmpty()) {
          setNoteText.setText(getString(R.string.text_passNr) + " [#" + passNumber + "]");
          setNoteText.setVisibility(View.VISIBLE);
        } else {
          setNoteText.setVisibility(View.GONE);
        }

        TextView txt_c_high = findViewById(R.id.txt_c_high);
        // If the home counter is not found, the line keeps its current visibility.
        if (locked) {
          ConsumptionStats referencedCounter = ChartUtils.findCounterById(ls.getCreatedAt());
          if (referencedCounter != null) {
            txt_c_high.setText(getString(R.string.note_c_high) + " [#" + referencedCounter.getCounterNumber() + "]");
            txt_c_high.setVisibility(View.VISIBLE);
          }
        } else {
          txt_c_high.setVisibility(View.GONE);
        }

        Button btnAddRow = findViewById(R.id.btnAddRow);
        // Archived counters cannot get new rows.
        btnAddRow.setEnabled(!locked);

        // Each array is indexed by row order, which must be 0–3. Layouts 1 and 2 use one resource
        // for all four entries.
        int[] filter = ChartUtils.settings.getLayoutDesign() == 1 ? new int[]{
            2131165437, 2131165437, 2131165437, 2131165437
        } : ChartUtils.settings.getLayoutDesign() == 2 ? new int[]{
            2131165438, 2131165438, 2131165438, 2131165438
        } : new int[]{
            2131165442, 2131165432, 2131165436, 2131165440
        };

        int[] orig = ChartUtils.settings.getLayoutDesign() == 1 ? new int[]{
            2131165433, 2131165433, 2131165433, 2131165433
        } : ChartUtils.settings.getLayoutDesign() == 2 ? new int[]{
            2131165434, 2131165434, 2131165434, 2131165434
        } : new int[]{
            2131165441, 2131165431, 2131165435, 2131165439
        };

        if (locked) {
          findViewById(R.id.recordsPanel).setBackgroundResource(filter[ChartUtils.settings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
        } else {
          findViewById(R.id.recordsPanel).setBackgroundResource(orig[ChartUtils.settings.getConsumableSymbolNumber(diagramSettings.getDatabaseNumber() - 1)]);
        }

        String s3 = getString(R.string.title_summary) + " [" + counterName + "]";
        TextView textSummary = findViewById(R.id.textSummary);
        if (textSummary != null) {
          textSummary.setText(s3);
        }

        s3 = displayName + " [" + noteText + "]";
        TextView txt_c_low = findViewById(R.id.txt_c_low);
        if (txt_c_low != null) {
          txt_c_low.setText(s3);
        }
      }
    }
  }

  /**
   * Help dialog. Its Close button also cancels the open edit dialog, if any.
   */
  public static void showRecordQuestionDialog(Context ctx) {
    final AlertDialog[] optionsDialog = new AlertDialog[1];

    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

    View v;
    switch (ChartUtils.settings.getLayoutDesign()) {
      case 1:
        v = LayoutInflater.from(ctx).inflate(R.layout.info_dialog, null);
        break;
      case 2:
        v = LayoutInflater.from(ctx).inflate(R.layout.info_dialog_700, null);
        break;
      default:
        v = LayoutInflater.from(ctx).inflate(R.layout.info_dialog_600, null);
    }

    builder.setView(v);

    optionsDialog[0] = builder.create();
    // Back press still cancels; only outside taps are ignored.
    optionsDialog[0].setCanceledOnTouchOutside(false);

    Window window = optionsDialog[0].getWindow();
    if (window != null) {
      window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    optionsDialog[0].setOnCancelListener(dialogInterface -> {
      dialogState = 0;
      RecordDataActivity.secondaryDialog = null;
      dialogInterface.dismiss();
    });

    Button ok = v.findViewById(2131230891);
    ok.setOnClickListener(view -> optionsDialog[0].cancel());

    // closes this dialog and the open edit dialog
    Button close = v.findViewById(R.id.btnClose);
    close.setOnClickListener(view -> {
      optionsDialog[0].cancel();

      // The edit dialog's own cancel listener clears this field.
      if (activeDialog != null) activeDialog.cancel();
    });

    TextView dialog_title = v.findViewById(R.id.dialog_title);
    if (dialog_title != null) {
      dialog_title.setText(ctx.getString(R.string.message_help));
    }

    TextView textView_L = v.findViewById(R.id.textView_L);
    if (textView_L != null) {
      textView_L.setText(ctx.getString(R.string.hint_long_press_3));
    }

    TextView textView_R = v.findViewById(R.id.textView_R);
    if (textView_R != null) {
      textView_R.setText(ctx.getString(R.string.hint_short_press_10));
    }

    optionsDialog[0].show();
    // Sized after show() and anchored at the bottom.
    ChartUtils.setDialogSize(ctx, optionsDialog[0], false, Gravity.BOTTOM);

    // Marks the info dialog as open; its cancel listener resets both fields.
    if (optionsDialog[0].isShowing()) {
      dialogState = 2;
      RecordDataActivity.secondaryDialog = optionsDialog[0];
    }
  }

    /**
     * Both adapter fields are cleared first, so only the adapter built here is live. The summary
     * adapter is offered only when getRecordListStyle() is 2 and usesConversion is set. getLayoutDesign() 1 and 2 pick
     * their own layouts, and any other value uses the default one. Nothing happens if the summary
     * ListView is not in the current layout.
     */
    private void setupListAdapter() {
        itemAdapter = null;
        summaryAdapter = null;
        ListView listViewSummary = findViewById(R.id.id_ListView_Summary);
        if(listViewSummary != null) {
            int which = ChartUtils.settings.getRecordListStyle();
            if (which == 2) {
                switch (ChartUtils.settings.getLayoutDesign()) {
                    default:
                        if (!usesConversion) {
                            itemAdapter = new ItemAdapter(this, R.layout.entry_row_adapter_scrollable, recordList);
                        } else {
                            summaryAdapter = new SummaryAdapter(this, R.layout.table_row_adapter_scrollable, recordList);
                        }
                        break;
                    case 1:
                        if (!usesConversion) {
                            itemAdapter = new ItemAdapter(this, R.layout.entry_row_adapter_horizontal, recordList);
                        } else {
                            summaryAdapter = new SummaryAdapter(this, R.layout.table_row_adapter_horizontal, recordList);
                        }
                        break;
                    case 2:
                        if (!usesConversion) {
                            itemAdapter = new ItemAdapter(this, R.layout.entry_row_adapter_wide, recordList);
                        } else {
                            summaryAdapter = new SummaryAdapter(this, R.layout.table_row_adapter_wide, recordList);
                        }
                        break;
                }
            } else {
                switch (ChartUtils.settings.getLayoutDesign()) {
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
     * navigateShowing and navigateDialog are set only if the dialog really shows, and every close
     * path resets both.
     */
    private void showEditDialog(int state, String aData) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView;
        switch (ChartUtils.settings.getLayoutDesign()) {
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
            navigateDialog = null;
            dialog1.dismiss();
        });

        final TextView textDay = mView.findViewById(R.id.text_date);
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
            TextView dateText = mView.findViewById(R.id.text_date);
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
                int style = ChartUtils.settings.getLayoutDesign();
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
            navigateDialog = null;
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
            navigateDialog = null;
            dialog.dismiss();
        });

        if(ChartUtils.settings.getLayoutDesign() > 0) {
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
            navigateDialog = dialog;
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
                recordId = id;
                photoFromFile = true;
                if(recordStore != null) {
                    if (!recordStore.isOpen()) {
                        recordStore.open();
                    }
                    DataPoint dbObj = recordStore.findById(id);
                    if (dbObj != null) {
                        // Index 0 holds the date part and index 1 the time part.
                        String[] dateTime = ChartUtils.splitDateTime(dbObj.getDateTime());
                        TextView dateText = findViewById(R.id.date);
                        LinearLayout layout = findViewById(R.id.red_frame_for_date);
                        ChartUtils.setTextViewErrorState(dateText, ChartUtils.emptyString(), false, layout);
                        dateText.setText(dateTime[0]);
                        TextView timeText = findViewById(R.id.time);
                        LinearLayout layout2 = findViewById(R.id.red_frame_for_time);
                        ChartUtils.setTextViewErrorState(timeText, ChartUtils.emptyString(), false, layout2);
                        timeText.setText(dateTime[1]);
                        EditText beforeEdit = findViewById(R.id.remark_old_keypad);
                        ChartUtils.setFieldErrorState(beforeEdit, ChartUtils.emptyString(), false, null, false);
                        beforeEdit.setText(ChartUtils.formatWithPrecision(dbObj.getValueTwo(), precision));
                        TextView beforeText = findViewById(R.id.keypad_value);
                        LinearLayout layout3 = findViewById(R.id.red_frame_for_keypad_value);
                        ChartUtils.setTextViewErrorState(beforeText, ChartUtils.emptyString(), false, layout3);
                        beforeText.setText(ChartUtils.formatWithPrecision(dbObj.getValueTwo(), precision));
                        EditText priceEdit = findViewById(R.id.remark_old_for_toggle_identifier);
                        ChartUtils.setFieldErrorState(priceEdit, ChartUtils.emptyString(), false, null, false);
                        // A stored unit price of exactly 12345.09876 is shown as an empty field.
                        // The same test guards the price text and the digit display below.
                        if(dbObj.getUnitPrice() != 12345.09876) {
                            priceEdit.setText(ChartUtils.formatWithPrecision(dbObj.getUnitPrice(), priceDecimals));
                        } else {
                            priceEdit.setText(ChartUtils.emptyString());
                        }
                        TextView priceText = findViewById(R.id.toggle_identifier);
                        LinearLayout layout4 = findViewById(R.id.red_frame_for_toggle_identifier);
                        ChartUtils.setTextViewErrorState(priceText, ChartUtils.emptyString(), false, layout4);
                        if(dbObj.getUnitPrice() != 12345.09876) {
                            priceText.setText(ChartUtils.formatWithPrecision(dbObj.getUnitPrice(), priceDecimals));
                        } else {
                            priceText.setText(ChartUtils.emptyString());
                        }
                        TextView digitDisplay = findViewById(R.id.keypad_text);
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
                                        digitDisplay.setText(ChartUtils.formatWithPrecision(dbObj.getUnitPrice(), priceDecimals)
                                                .replace(".", getString(R.string.comma_separator)));
                                    } else {
                                        digitDisplay.setText(ChartUtils.emptyString());
                                    }
                                    break;
                            }
                        }
                        EditText counterType = findViewById(R.id.remark);
                        // The counter type may carry extra parts joined by MainActivity.SEPARATOR: name,
                        // image URI, rotation and an optional description. Only the text before
                        // the first separator is shown as the name. The image and rotation are
                        // taken only when there are at least three parts, and the description only
                        // with four. Example: name, URI and "90" give rotation 90 and an empty
                        // description. With fewer than three parts, photoUri and photoRotation
                        // keep their earlier values. Without any separator, photoName is left as
                        // it was.
                        final int pos = dbObj.getCounterType().indexOf(MainActivity.SEPARATOR);
                        if(pos > -1) {
                            counterType.setText(dbObj.getCounterType().substring(0, pos));
                            String[] split = dbObj.getCounterType().split(MainActivity.SEPARATOR);
                            if(split.length >= 3) {
                                photoUri = Uri.parse(split[1]);
                                photoRotation = ChartUtils.parseIntOrZero(split[2]);
                            }
                            if(split.length >= 4) {
                                photoName = split[3];
                            } else {
                                photoName = ChartUtils.emptyString();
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
                        ChartUtils.updateRecordModeView(this);
                        photoTimestamp = 0L;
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
        switch (ChartUtils.settings.getLayoutDesign()) {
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
            currentAttentionDialog = null;
            dialog1.dismiss();
        });

        // OK button
        Button okButton = mView.findViewById(R.id.close_button);
        okButton.setText(R.string.close_text);
        // cancel() rather than dismiss() makes the cancel listener run and reset attentionShowing,
        // attentionTitle and currentAttentionDialog.
        okButton.setOnClickListener(v -> dialog.cancel());

        if(ChartUtils.settings.getLayoutDesign() > 0) {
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
        ChartUtils.setDialogSize(this, dialog, false, Gravity.BOTTOM);

        // The attention state is recorded only if the dialog actually showed.
        if (dialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = -2;
            currentAttentionDialog = dialog;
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
        TextView digitDisplay = findViewById(R.id.keypad_text);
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
     * Delete notice, attentionTitle -5. The title is set only for layouts where getLayoutDesign() is
     * above 0, and no message text is set here. Closing goes through cancel() so the attention
     * state is cleared.
     */
    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View mView;
        switch (ChartUtils.settings.getLayoutDesign()) {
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
            currentAttentionDialog = null;
            dialog1.dismiss();
        });

        // OK button
        Button okButton = mView.findViewById(R.id.close_button);
        okButton.setText(R.string.close_text);
        okButton.setOnClickListener(v -> dialog.cancel());

        if(ChartUtils.settings.getLayoutDesign() > 0) {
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
            currentAttentionDialog = dialog;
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
        switch (ChartUtils.settings.getLayoutDesign()) {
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
            currentAttentionDialog = null;
            dialog1.dismiss();
        });

        // OK button
        Button okButton = mView.findViewById(R.id.close_button);
        okButton.setText(R.string.close_text);
        okButton.setOnClickListener(v -> dialog.cancel());

        if(ChartUtils.settings.getLayoutDesign() > 0) {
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
        ChartUtils.setDialogSize(this, dialog, false, Gravity.BOTTOM);

        if (dialog.isShowing()) {
            attentionShowing = true;
            attentionTitle = -3;
            currentAttentionDialog = dialog;
        }
    }

    /**
     * Background for a record colour flag in the current size. -1 gives the default select
     * background. 1001 to 1005 each map to their own colour drawable. Any other value leaves the
     * background unchanged, and a null view is ignored.
     */
    private void setColorBackground(View v, int colorFlag) {
        if(v != null) {
            int style = ChartUtils.settings.getLayoutDesign();
            switch(style) {
                default:
                    if(colorFlag == -1) {
                        v.setBackgroundResource(R.drawable.button_select);
                    } else {
                        switch (colorFlag) {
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
                    if(colorFlag == -1) {
                        v.setBackgroundResource(R.drawable.button_select_large);
                    } else {
                        switch (colorFlag) {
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
                    if(colorFlag == -1) {
                        v.setBackgroundResource(R.drawable.button_select_largest);
                    } else {
                        switch (colorFlag) {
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

    private void showInfoDialog() {

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(RecordDataActivity.this);
        View dialogView = null;
        AppSettings settings = ChartUtils.settings;

        int maxReserveRows = settings.getLayoutDesign();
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
            currentAttentionDialog = null;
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
        if (settings.getLayoutDesign() > 0) {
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
            currentAttentionDialog = alertDialog;
        }
    }

    /**
     * Codes 1001 to 1005 and -1 are mapped per row setting. -1 gets the same resource in all three
     * variants, and any other code leaves the background unchanged.
     */
    private void applyCellBackground(View cell, int code) {
        if (cell == null) return;
        switch (ChartUtils.settings.getLayoutDesign()) {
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

        int maxReserveRows = settings.getLayoutDesign();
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
            counterDialog = null;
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

                // listExpanded has to be settled before updateLayoutVisibility reads it. Positions of
                // 10000 and above keep their current value.
                if (selectedPosition < 10000) {
                    listExpanded = false;
                }

                updateLayoutVisibility();

                String headerText = getString(R.string.message_default);
                // Only row indices 1 to 3 add a title, shifted to 0-based. For example, database number 2
                // appends getShownConsumableName(1).
                if (diagramSettings.getDatabaseNumber() >= 1 && diagramSettings.getDatabaseNumber() <= 3) {
                    headerText = headerText + " [" + ChartUtils.settings.getShownConsumableName(diagramSettings.getDatabaseNumber() - 1) + "]";
                }
                if (selectedIndex != -1) {
                    headerText = headerText + " [#" + placeholder + "]";
                }
                TextView tvMsg = findViewById(R.id.text_view_title);
                tvMsg.setText(headerText);

                // Action mode 4 removes the backup file and shows the trigger row. All other modes
                // hide it.
                if (counterCategory == 4) {
                    ChartUtils.deleteBackupFile(appContext);
                }

                setupListAdapter();

                LinearLayout trigger = findViewById(R.id.linearLayout_13);
                if (trigger != null) {
                    if (counterCategory == 4) {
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
                ChartUtils.updateRecordModeView(this);
                updateTotalVisibility();
            }

            // This runs whether or not the clicked item resolved. Dismiss does not fire the cancel
            // listener, so the same reset it performs is repeated here.
            ChartUtils.clearList(applianceEntries);
            counterDialogShowing = false;
            counterSelection = -1;
            counterDialog = null;
            alertDialog.dismiss();

            // clear all form fields
            TextView tv1 = findViewById(R.id.date);
            LinearLayout linearLayout1 = findViewById(R.id.red_frame_for_date);
            ChartUtils.setTextViewErrorState(tv1, ChartUtils.emptyString(), false, linearLayout1);
            tv1.setText(ChartUtils.emptyString());

            TextView tv2 = findViewById(R.id.time);
            LinearLayout linearLayout2 = findViewById(R.id.red_frame_for_time);
            ChartUtils.setTextViewErrorState(tv2, ChartUtils.emptyString(), false, linearLayout2);
            tv2.setText(ChartUtils.emptyString());

            EditText et1 = findViewById(R.id.remark_old_keypad);
            ChartUtils.setFieldErrorState(et1, ChartUtils.emptyString(), false, null, false);
            // The placeholder tag makes the following setText count as a change made by code, not
            // by the user.
            et1.setTag(ChartUtils.getPlaceholder());
            et1.setText(ChartUtils.emptyString());

            TextView tv3 = findViewById(R.id.keypad_value);
            LinearLayout linearLayout3 = findViewById(R.id.red_frame_for_keypad_value);
            ChartUtils.setTextViewErrorState(tv3, ChartUtils.emptyString(), false, linearLayout3);
            tv3.setText(ChartUtils.emptyString());

            EditText et2 = findViewById(R.id.remark_old_for_toggle_identifier);
            ChartUtils.setFieldErrorState(et2, ChartUtils.emptyString(), false, null, false);
            et2.setTag(ChartUtils.getPlaceholder());
            et2.setText(ChartUtils.emptyString());

            TextView tv4 = findViewById(R.id.toggle_identifier);
            LinearLayout linearLayout4 = findViewById(R.id.red_frame_for_toggle_identifier);
            ChartUtils.setTextViewErrorState(tv4, ChartUtils.emptyString(), false, linearLayout4);
            tv4.setText(ChartUtils.emptyString());

            EditText et3 = findViewById(R.id.remark);
            et3.setTag(ChartUtils.getPlaceholder());
            et3.setText(ChartUtils.emptyString());
            setColorBackground(et3, -1);

            // Both timestamp labels were just emptied, so both are refilled with the current time.
            // Passing false for setEdited keeps the cleared form from counting as edited.
            updateTimestamps(true, false);

            // The duration field is refilled only when the repeat setting is on.
            if (ChartUtils.settings.isAutofillHighest()) {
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

        if (settings.getLayoutDesign() > 0) {
            ImageView ivSign = dialogView.findViewById(R.id.imageView);
            if (ivSign != null) {
                ivSign.setImageResource(R.drawable.symbol_entries_flip);
            }
        }
        TextView tvMsg = dialogView.findViewById(R.id.tv_2);
        tvMsg.setText(this.getString(R.string.label_list_text_entries));

        TextView tv1 = dialogView.findViewById(R.id.textView_16);
        String head = this.getString(R.string.message_list_header_entries)
                + " " + ChartUtils.longToString(actualReserve);
        tv1.setText(head + "  [" + settings.getShownConsumableName(actualReserve-1) + "]");

        LinearLayout ll1 = dialogView.findViewById(R.id.ll_2);
        LinearLayout ll2 = dialogView.findViewById(R.id.ll_3);
        tintRowViews(tv1, ll1, ll2, settings.getConsumableSymbolNumber(actualReserve-1));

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
        switch (ChartUtils.settings.getLayoutDesign()) {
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
        ChartUtils.setDialogSize(this, alertDialog, false, Gravity.BOTTOM);
        if (alertDialog.isShowing()) {
            counterDialogShowing = true;
            counterDialog = alertDialog;
        }
    }

    // shows the read-only labels instead of the input fields when the flags are set
    private void setFieldVisibility(boolean monthVisible, boolean volumeVisible)
    {
        // INVISIBLE keeps the space of the hidden view, so swapping the field and its label does
        // not shift the layout.
        EditText valueEdit = findViewById(R.id.remark_old_keypad);
        TextView valueTextView = findViewById(R.id.keypad_value);
        if (valueEdit != null && valueTextView != null) {
            if (monthVisible) {
                valueEdit.setVisibility(View.INVISIBLE);
                valueTextView.setVisibility(View.VISIBLE);
            } else {
                valueEdit.setVisibility(View.VISIBLE);
                valueTextView.setVisibility(View.INVISIBLE);
            }
        }
        EditText secondValueEdit = findViewById(R.id.remark_old_for_toggle_identifier);
        TextView secondValueTextView = findViewById(R.id.toggle_identifier);
        if (secondValueEdit != null && secondValueTextView != null) {
            if (volumeVisible) {
                secondValueEdit.setVisibility(View.INVISIBLE);
                secondValueTextView.setVisibility(View.VISIBLE);
            } else {
                secondValueEdit.setVisibility(View.VISIBLE);
                secondValueTextView.setVisibility(View.INVISIBLE);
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
        int maxReserveRows = ChartUtils.settings.getLayoutDesign();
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
            settings.setOptionsTipSeen(true);

            CheckBox cb = (CheckBox) finalView.findViewById(R.id.checkBox);
            if (cb != null) {
                if (cb.isChecked()) {
                    settings.setOptionsTipEnabled(false);
                    ChartUtils.saveSettingsRecord(RecordDataActivity.this, false, false);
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
        ChartUtils.setDialogSize(this, alertDialog, false, Gravity.BOTTOM);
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
        EditText curEditText = findViewById(R.id.remark_old_keypad);
        ChartUtils.setFieldErrorState(curEditText, ChartUtils.emptyString(), false, null, false);

        // recordStore must already be set, and the value is formatted with the current precision
        // (4 by default).
        String text = ChartUtils.formatWithPrecision(recordStore.getMaxValue(placeholder), precision);
        // A formatted value longer than the volume_length resource is not written into any field.
        // Only a red toast is shown, and the error state of curEditText has already been cleared at
        // that point.
        if (text.length() > getResources().getInteger(R.integer.volume_length)) {
            SpannableString spannableString = new SpannableString(getValueTooLongMessage());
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
                    ChartUtils.updateRecordModeView(this);
                }
            }
        }
        TextView tvKeypadValue = findViewById(R.id.keypad_value);
        LinearLayout valueFrameLayout = findViewById(R.id.red_frame_for_keypad_value);
        ChartUtils.setTextViewErrorState(tvKeypadValue, ChartUtils.emptyString(), false, valueFrameLayout);
        if (tvKeypadValue != null) {
            // The label is overwritten when it is empty or when setAnyway is set. Its mirror shows
            // the localized decimal symbol, for example "1.5000" becomes "1,5000" when that symbol
            // is a comma.
            boolean overwriteLabel = setAnyway | tvKeypadValue.getText().toString().isEmpty();
            if (overwriteLabel) {
                tvKeypadValue.setText(text);
                TextView tvKeypadText = findViewById(R.id.keypad_text);
                if (tvKeypadText != null)
                {
                    tvKeypadText.setText(text.replace(".", this.getString(R.string.symbol_decimal_point)));
                }
            }
        }
    }

    // parameter description:
    // updateAnyway: indicates whether the timestamp views are updated even if they already hold a value
    // setEdited: mark the record as edited when the value has changed
    private void updateTimestamps(boolean updateAnyway, boolean setEdited) {
        TextView tvTime = findViewById(R.id.time);
        LinearLayout linearLayout1 = findViewById(R.id.red_frame_for_time);
        ChartUtils.setTextViewErrorState(tvTime, ChartUtils.emptyString(), false, linearLayout1);

        String compareString = tvTime.getText().toString();
        String readyText = compareString;
        // The label is refreshed when it is empty or when updateAnyway is set. Otherwise its
        // existing text is kept for the comparison below.
        boolean valueChanged = compareString.isEmpty() | updateAnyway;
        if (valueChanged) {
            long timeInMillis = System.currentTimeMillis();
            readyText = ChartUtils.timeFormat.format(timeInMillis);
            tvTime.setText(readyText);
        }
        // set record edited here
        if (setEdited && updateAnyway && !readyText.equals(compareString)) {
            if (!locked) {
                editState = 2;
                ChartUtils.cachedView = findViewById(android.R.id.content);
                ChartUtils.updateRecordModeView(this);
            }
        }
        // fill the second timestamp view only if it is empty
        TextView tvDate = findViewById(R.id.date);
        ChartUtils.setTextViewErrorState(tvDate, ChartUtils.emptyString(), false, null);
        // This label is filled only while it is empty. Neither updateAnyway nor setEdited affects
        // it.
        if (tvDate.getText().toString().isEmpty()) {
            long timeInMillis = System.currentTimeMillis();
            String dateString = ChartUtils.dateFormat.format(timeInMillis);
            tvDate.setText(dateString);
        }
    }

    private void updateLayoutVisibility() {

        View layoutInfo = findViewById(R.id.linearLayout_8);
        final ImageView ivInfoExpand = findViewById(R.id.imageView_6);
        View view_9 = findViewById(R.id.linearLayout_21);

        if(listExpanded)
        {
            layoutInfo.setVisibility(View.GONE);

            // Only a row setting of exactly 1 picks the "one" icons. Every other value falls back
            // to the "two" icons.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (ChartUtils.settings.getLayoutDesign() == 1)
                    ivInfoExpand.setImageResource(R.drawable.icon5_v_one_holder);
                else
                    ivInfoExpand.setImageResource(R.drawable.icon5_v_two_holder);
            } else if (ChartUtils.settings.getLayoutDesign() == 1)
                ivInfoExpand.setImageResource(R.drawable.icon5_h_one_holder);
            else
                ivInfoExpand.setImageResource(R.drawable.icon5_h_two_holder);

            if (view_9 != null) { view_9.setVisibility(View.GONE); }
        }
        else
        {
            layoutInfo.setVisibility(View.VISIBLE);

            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (ChartUtils.settings.getLayoutDesign() == 1)
                    ivInfoExpand.setImageResource(R.drawable.icon5_v_one);
                else
                    ivInfoExpand.setImageResource(R.drawable.icon5_v_two);
            } else if (ChartUtils.settings.getLayoutDesign() == 1)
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
        if (counterCategory == 4) {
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
     * Clears the shared record list, disables every action control, greys the labels with
     * colorHint, then starts a LoadImageTask for the given id.
     */
    private void refreshCounters(long id) {
        ChartUtils.clearList(recordList);
        if (itemAdapter != null ) itemAdapter.notifyDataSetChanged();
        if (summaryAdapter != null ) summaryAdapter.notifyDataSetChanged();

        AppSettings settings = ChartUtils.settings;
        // tvSum is hidden only when the visible setting is on, and may be absent.
        if (settings.isShowDayTip()){
            View textView = findViewById(R.id.tvSum);
            if (textView != null) textView.setVisibility(View.GONE);
        }

        // These lookups are not null-checked, so the current layout must contain every one of
        // these ids.
        Button iv = findViewById(R.id.incomePlusIcon);
        iv.setEnabled(false);
        TextView tv = findViewById(R.id.incomePlusText);
        tv.setTextColor(colorHint);
        iv = findViewById(R.id.incomePlusRec);
        iv.setEnabled(false);
        tv = findViewById(R.id.incomePlusRecText);
        tv.setTextColor(colorHint);
        iv = findViewById(R.id.incomeMinusIcon);
        iv.setEnabled(false);
        tv = findViewById(R.id.incomeMinusText);
        tv.setTextColor(colorHint);
        iv = findViewById(R.id.btnTransfer);
        iv.setEnabled(false);
        tv = findViewById(R.id.transferText);
        tv.setTextColor(colorHint);
        iv = findViewById(R.id.btnConsumption);
        iv.setEnabled(false);
        tv = findViewById(R.id.consumptionText);
        tv.setTextColor(colorHint);
        iv = findViewById(R.id.btnCosts);
        iv.setEnabled(false);
        tv = findViewById(R.id.costsText);
        tv.setTextColor(colorHint);
        iv = findViewById(R.id.btnSimple);
        iv.setEnabled(false);
        tv = findViewById(R.id.simpleText);
        tv.setTextColor(colorHint);
        iv = findViewById(R.id.btnFilter);
        iv.setEnabled(false);
        iv = findViewById(R.id.btnSort);
        iv.setEnabled(false);
        iv = findViewById(R.id.btnDutch);
        iv.setEnabled(false);
        iv = findViewById(R.id.btnGifts);
        iv.setEnabled(false);
        iv = findViewById(R.id.purchaseButton);
        iv.setEnabled(false);
        tv = findViewById(R.id.purchaseText);
        tv.setTextColor(colorHint);

        ImageView deleteIcon = findViewById(R.id.btnDeleteColor);
        deleteIcon.setVisibility(View.INVISIBLE);
        iv = findViewById(R.id.contactsButton);
        iv.setEnabled(false);
        iv = findViewById(R.id.btnDeleteMono);
        iv.setEnabled(false);

        progressBar = findViewById(R.id.progressBar);
        // Only max-rows values 1 and 2 change the drawable. Any other value keeps the current one.
        if (settings.getLayoutDesign()==1) progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progress_bar_mixed));
        else if (settings.getLayoutDesign()==2) progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progress_bar_spent));

        loadTask = new LoadImageTask();
        loadTask.execute(id);
    }

    private String getValueTooLongMessage() {
        return getString(R.string.record_row)+" ("+ChartUtils.longToString(getResources().getInteger(R.integer.photo_card))+").";
    }

    /** Steps from -1 to 1001 and on up to 1005; after 1005 it returns -1. */
    private int nextStep(int current){
        // Any other value below 1005 just goes up by one, for example 0 gives 1 and -5 gives -4.
        // Values of 1005 and above always give -1.
        if (current==-1) return 1001;
        else if (current<1005) return current+1;
        else return -1;
    }

    /**
     * A null view is ignored. Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
     */
    private void hideKeyboard(View context){
        if (context!=null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (inputMethodManager!=null)
                inputMethodManager.hideSoftInputFromWindow(context.getWindowToken(), 2);
        }
    }


    /** Fill the given record view with the photo and its file details. */
    private void fillRecordView(View context, boolean resetDateInput){
        // Fills whichever record layout is passed in. Every lookup is null-checked because the
        // views present differ between layouts.
        ImageView iv = context.findViewById(R.id.imgIcon);
        if (iv!=null && photoUri!=null) {
            iv.setImageBitmap(null);
            boolean wasFound = false;
            // Non-short-circuit AND with !busy. The database is queried only for a saved record
            // (id above -1) while no other work is flagged busy.
            if (recordId>-1 &! busy) wasFound = recordStore.hasImage(recordId); // Look for image in database.

            // emptyPanel stays true only when this layout has no fuel panel. That decides whether
            // info goes to tvValue or tvAttributes, and which constraints and toggles apply.
            boolean emptyPanel = true;
            View lo = context.findViewById(R.id.loFuelData);
            if (lo!=null) {
                lo.setVisibility(View.GONE);
                emptyPanel = false;
            }

            lo = context.findViewById(R.id.loNoPhotoGui);
            if (lo!=null) {
                lo.setVisibility(View.GONE);
            }

            // The file-name row appears only in layouts with a fuel panel, when the sorted setting
            // is on and lockNoticeHidden is false.
            if (!emptyPanel && ChartUtils.settings.isSorted() && !lockNoticeHidden){
                View li = context.findViewById(R.id.linearListInfo);
                if (li!=null) {
                    TextView tv = context.findViewById(R.id.tvFilePPath);
                    if (tv!=null){
                        String builder = getString(R.string.text_filename) + " ";
                        if (!photoName.isEmpty())   builder += photoName;
                        else   builder += getString(R.string.text_no_info_yet);
                        tv.setText(builder);
                    }

                    // The row fades in over 1500 ms on the first fill or on a reset. After a data
                    // change with no reset, it appears at once.
                    if (!dataChanged || resetDateInput) {
                        li.setAlpha(0);
                        li.setVisibility(View.VISIBLE);
                        li.animate().alpha(1.0f).setDuration(1500).setListener(null);
                    } else {
                        li.setAlpha(1.0f);
                        li.setVisibility(View.VISIBLE);
                    }
                }
            }

            TextView tvTime = context.findViewById(R.id.tvActionDateTime);
            TextView tvClock = context.findViewById(R.id.tvActionTime);
            TextView tvInputStatus = context.findViewById(R.id.statusOne);
            TextView tvValue = context.findViewById(R.id.value);
            TextView tvInputStatus2 = context.findViewById(R.id.statusTwo);
            TextView fileInfoText = context.findViewById(R.id.tvFileInfo);
            TextView infoText;
            if (emptyPanel) infoText = tvValue;
            else infoText = context.findViewById(R.id.tvAttributes);
            View loTextInfo = context.findViewById(R.id.linearPhotoWith);
            View loMoreInfo = context.findViewById(R.id.loMoreInfo);
            if (tvValue!=null) {
                tvValue.setText(ChartUtils.getPlaceholder());
                tvValue.setVisibility(View.INVISIBLE);
            }
            if (tvInputStatus2!=null) {
                tvInputStatus2.setText(ChartUtils.getPlaceholder());
            }
            if (infoText!=null) {
                infoText.setText(ChartUtils.getPlaceholder());
                infoText.setVisibility(View.INVISIBLE);
            }
            if (fileInfoText!=null) {
                fileInfoText.setText(ChartUtils.getPlaceholder());
            }
            if (tvTime!=null) {
                tvTime.setText(ChartUtils.getPlaceholder());
            }
            if (tvClock!=null) {
                tvClock.setText(ChartUtils.getPlaceholder());
            }
            if (loTextInfo!=null) {
                loTextInfo.setVisibility(View.GONE);
            }
            if (loMoreInfo!=null) {
                loMoreInfo.setVisibility(View.GONE);
            }
            View buttonInfo = context.findViewById(R.id.buttonInfo);
            if (buttonInfo!=null) buttonInfo.setVisibility(View.GONE);
            View buttonSearch = context.findViewById(R.id.buttonSearch);
            if (buttonSearch!=null) buttonSearch.setVisibility(View.GONE);
            View llContainer = context.findViewById(R.id.linearSubPhoto);
            if (llContainer!=null) llContainer.setVisibility(View.VISIBLE);
            // Without a fuel panel, the camera button's end is tied to the image frame's start.
            // This needs a ConstraintLayout with id cl in the layout.
            if (emptyPanel) {
                ConstraintLayout cl = context.findViewById(R.id.cl);
                ConstraintSet set = new ConstraintSet();
                set.clone(cl);
                set.connect(R.id.cameraButton, ConstraintSet.END, R.id.imageFrame, ConstraintSet.START,0);
                set.applyTo(cl);
            }

            if (tvInputStatus!=null) {
                if (photoFromFile) tvInputStatus.setText(getString(R.string.status_no_attachment));
                else tvInputStatus.setText(getString(R.string.text_not_usable));
                tvInputStatus.setVisibility(View.VISIBLE);
            }
            View v = context.findViewById(R.id.spacerLine);
            if (v!=null) v.setVisibility(View.VISIBLE);
            v = context.findViewById(R.id.spacerFuel);
            if (v!=null) v.setVisibility(View.VISIBLE);

            // With photoFromFile set, fileMime is cleared so the metadata step below rebuilds it from
            // the current file.
            if (photoFromFile) fileMime = ChartUtils.emptyString();

            // Same as photoFromFile || !dataChanged. When photoFromFile is false and data changed, the
            // file is not decoded again, and photoBitmap keeps its previous value.
            if (photoFromFile | (!photoFromFile &! dataChanged)) {
                try (InputStream stream = getContentResolver().openInputStream(photoUri)) {
                    // A missing file or denied access leaves photoBitmap null, which leads to the
                    // empty-image branch further down. Other exceptions are not caught here.
                    photoBitmap = BitmapFactory.decodeStream(stream);
                } catch (SecurityException ex){
                    photoBitmap = null;
                } catch (FileNotFoundException ex){
                    photoBitmap = null;
                } catch (IOException ex) {
                    // Only closing the stream failed; the decoded bitmap stays.
                }
                if (photoBitmap!=null){
                    // photoBytes is filled once and then reused. It is read from the database when
                    // an image is stored there, and otherwise comes from compressPhoto.
                    if (photoBytes==null){
                        if (wasFound) photoBytes = recordStore.getImage(recordId);
                        else compressPhoto();
                    }
                } else {
                    // The file could not be decoded, but the database holds an image and nothing
                    // changed. Switching photoFromFile to false makes the steps below show the stored
                    // bytes instead.
                    if (wasFound &! dataChanged) {
                        photoFromFile = false;
                    }
                }
            }

            if (!emptyPanel){
                ToggleButton photo = context.findViewById(R.id.togglePhoto);
                ToggleButton plusSign = context.findViewById(R.id.togglePlus);
                if (photo!=null && plusSign!=null) {
                    photo.setChecked(photoFromFile);
                    plusSign.setChecked(!photoFromFile);
                }
            } else {
                TextView statusValue = context.findViewById(R.id.statusFive);
                if (statusValue!=null){
                    if (photoFromFile) statusValue.setText(R.string.text_plus_photo);
                    else statusValue.setText(R.string.text_minus_photo);
                }
            }

            // Without photoFromFile, the bytes always come from the database when one is stored,
            // even if the file was decoded.
            if (!photoFromFile && photoBytes==null && wasFound) photoBytes = recordStore.getImage(recordId);

            // Non-short-circuit OR. With photoFromFile a decoded file is needed before stored bytes are
            // shown; without it the bytes are tried in any case.
            if ((photoFromFile && photoBitmap!=null) | !photoFromFile) {
                // Show thumb for raw data as well if image is opened from db.
                if (photoBytes!=null) {
                    Bitmap thumb = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                    if (thumb!=null) {
                        if (infoText != null) {
                            // Example: a 1920 x 1080 thumbnail from 524288 bytes gives 512.0
                            // before formatNoDecimals, shown as width x height; size Kbytes.
                            String imgInfo = ChartUtils.longToString(thumb.getWidth()) + " x " + ChartUtils.longToString(thumb.getHeight()) + "; " +
                                    ChartUtils.formatNoDecimals(photoBytes.length / 1024.0) + " " + getString(R.string.Kbytes);
                            infoText.setText(imgInfo);
                            if (emptyPanel && photoFromFile)   infoText.setBackgroundResource(R.drawable.drawable_square_background);
                            else if (wasFound) infoText.setBackgroundResource(R.drawable.drawable_square_background_round);
                            else infoText.setBackgroundResource(R.drawable.drawable_long_info);
                            infoText.setVisibility(View.VISIBLE);

                            if (fileInfoText != null){
                                fileInfoText.setText(imgInfo);
                                if (wasFound | (!wasFound && photoFromFile && emptyPanel))  fileInfoText.setBackgroundResource(R.drawable.drawable_square_background_round);
                                else  fileInfoText.setBackgroundResource(R.drawable.drawable_long_info);
                            }
                            if (loMoreInfo !=null) {
                                loMoreInfo.setVisibility(View.VISIBLE);
                            }
                        }
                        // Without photoFromFile, the image decoded from stored bytes becomes the
                        // displayed bitmap, so the branch below runs even without a readable file.
                        if (!photoFromFile) photoBitmap = thumb;
                    }
                }
            }
            if (photoBitmap!=null) {
                if (!photoFromFile && !emptyPanel && !fileMime.isEmpty()){
                    if (tvValue!=null) {
                        tvValue.setText(fileMime);
                        tvValue.setVisibility(View.VISIBLE);
                    }
                    if (tvInputStatus2!=null) {
                        tvInputStatus2.setText(fileMime);
                    }
                    if (loTextInfo!=null) {
                        loTextInfo.setVisibility(View.VISIBLE);
                    }
                }

                // Rotation values of 1000 and above mark a photo rotated by the user.
                int index = photoRotation;
                // Rotation values of 1000 and above also flag a user rotation. For example, 1090
                // sets wasRotated and turns 90 degrees, plain 90 turns 90 without the flag, and 0
                // or 1000 draw the bitmap unturned. Only a positive remainder rotates, so negative
                // values are drawn as they are.
                boolean wasRotated = index>=1000;
                if (wasRotated) index = photoRotation-1000;
                if (index>0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(index);
                    iv.setImageBitmap(Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true));
                } else iv.setImageBitmap(photoBitmap);

                if (tvInputStatus!=null) tvInputStatus.setVisibility(View.INVISIBLE);

                Button saveButton = context.findViewById(R.id.ibCameraOrSave);
                // Non-short-circuit OR. Saving is allowed when a date reset was requested, when
                // the layout has no fuel panel, or when the user rotated the photo.
                if (saveButton!=null) saveButton.setEnabled(resetDateInput | emptyPanel | wasRotated);

                // Metadata from the URI is read with photoFromFile set and for records without a
                // stored image. Records with a stored image take their date and time from the
                // database instead.
                if (photoFromFile | (!photoFromFile && !wasFound)){
                    ImageMetadata meta = ImageMetadata.fromUri(this,photoUri);
                    if (meta!=null && meta.isAvailable()) {
                        if (tvValue!=null) {
                            // fileMime is built only when empty, so a value set earlier is kept.
                            // Example: a 4000 x 3000 bitmap with meta size 2048000 gives 2000.0
                            // before formatNoDecimals, then the Kbytes label.
                            if (fileMime.isEmpty()) {
                                fileMime = ChartUtils.longToString(photoBitmap.getWidth()) + " x " + ChartUtils.longToString(photoBitmap.getHeight()) + "; " +
                                        ChartUtils.formatNoDecimals(meta.getSize() / 1024.0) + " " + getString(R.string.Kbytes);
                            }
                            if (photoName.isEmpty()) {
                                String name = meta.getName();
                                photoName = name;
                                if (name != null && !name.isEmpty()) {
                                    TextView tv = context.findViewById(R.id.tvFilePPath);
                                    if (tv != null) {
                                        tv.setText(getString(R.string.text_filename) + " " + photoName);
                                    }
                                }
                            }
                            if (photoFromFile | (!photoFromFile && !emptyPanel)) {
                                tvValue.setText(fileMime);
                                tvValue.setVisibility(View.VISIBLE);
                                if (tvInputStatus2!=null) {
                                    tvInputStatus2.setText(fileMime);
                                }
                                if (loTextInfo!=null) {
                                    loTextInfo.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        long timestamp = meta.getTimestamp();
                        // The photoTimestamp > 0 test further down is true only when a timestamp was found.
                        photoTimestamp = timestamp;
                        if (timestamp>0) {
                            String builder = ChartUtils.formatDate(timestamp);
                            String builder2 = ChartUtils.formatTime(photoTimestamp);
                            if (tvTime!=null && tvClock!=null) {
                                tvTime.setText(builder);
                                tvClock.setText(builder2+" "+getString(R.string.text_local_time));
                            }
                            // Date and time inputs are overwritten only when a reset is requested
                            // and the record is not locked. editState 2 is set only if a field
                            // actually differs.
                            if (resetDateInput && !locked) {
                                TextView pDate = context.findViewById(R.id.dateActionOneAct);
                                TextView pTime = context.findViewById(R.id.dateActionTwoAct);
                                if (pDate!=null && pTime!=null) {
                                    if (!builder.equals(pDate.getText().toString())) {
                                        editState = 2;
                                        pDate.setText(builder);
                                    }
                                    if (!builder2.equals(pTime.getText().toString())) {
                                        editState = 2;
                                        pTime.setText(builder2);
                                    }
                                    // The header title is refreshed only after a change. The
                                    // content view must be cached in ChartUtils before
                                    // updateRecordModeView runs.
                                    if (editState==2){
                                        ChartUtils.cachedView = findViewById(android.R.id.content);
                                        ChartUtils.updateRecordModeView(this);
                                    }
                                }
                            }
                        }
                    }
                } else if (tvTime!=null && tvClock!=null){
                    if (recordId>-1) {
                        String dateTimeInfo = recordStore.getImageDateTime(recordId);
                        if (!dateTimeInfo.isEmpty()) {
                            // The stored text must match dbDateTimeFormatter, otherwise parse
                            // throws. An empty string skips the date display entirely.
                            LocalDateTime date = LocalDateTime.parse(dateTimeInfo, ChartUtils.dbDateTimeFormatter);
                            String builder = ChartUtils.localDateFormatter.format(date);
                            String builder2 = ChartUtils.timeFormatter.format(date);
                            tvTime.setText(builder);
                            tvClock.setText(builder2+" "+getString(R.string.text_local_time));
                        }
                    }
                }
                // A help button label changes only when a timestamp is known and the max-rows
                // setting is 2.
                if (photoTimestamp >0 && ChartUtils.settings.getLayoutDesign()==2){
                    Button HelpButton = context.findViewById(R.id.helpButton);
                    if (HelpButton!=null) HelpButton.setText(getString(R.string.text_btn_text_length));
                }
            } else {
                // Everything in this branch, including showing the info and search buttons,
                // depends on the status view existing in this layout.
                if (tvInputStatus!=null) {
                    if (photoFromFile) tvInputStatus.setText(getString(R.string.text_empty_image_plus));
                    else tvInputStatus.setText(getString(R.string.text_empty_image_minus));
                    if (tvTime!=null && tvClock!=null) {
                        tvTime.setText(ChartUtils.getPlaceholder());
                        tvClock.setText(ChartUtils.getPlaceholder());
                    }

                    View infoButton = context.findViewById(R.id.buttonInfo);
                    if (infoButton!=null) infoButton.setVisibility(View.VISIBLE);
                    View searchButton = context.findViewById(R.id.buttonSearch);
                    if (searchButton!=null) searchButton.setVisibility(View.VISIBLE);

                    View loPhoto = context.findViewById(R.id.linearSubPhoto);
                    if (loPhoto!=null) loPhoto.setVisibility(View.INVISIBLE);
                    Button saveButton = context.findViewById(R.id.ibCameraOrSave);
                    if (saveButton!=null) saveButton.setEnabled(false);
                }
            }
        } else {
            // With no image view or no photo URI, only the spacers are hidden and all other views
            // keep their state.
            View spacer = context.findViewById(R.id.spacerFuel);
            if (spacer!=null) spacer.setVisibility(View.GONE);
            spacer = context.findViewById(R.id.spacerLine);
            if (spacer!=null) spacer.setVisibility(View.GONE);
        }
        // Runs on every path, so a data change affects only a single fill.
        dataChanged = false;
    }


    // #############################################################################################
    // ################################<Click methods>##############################################
    // #############################################################################################

    private void openDiagram5(View view) {
        // All diagram openers do nothing while screenBusy is set. The edit code passed to tryStartEdit
        // differs from the diagram_type extra sent to AnalyseDataActivity.
        if (!screenBusy){
            // This diagram opens only when the two string resources are equal, otherwise
            // showAttentionDialog is called.
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                if (tryStartEdit(6)) {
                    Intent w = new Intent(this, AnalyseDataActivity.class);
                    w.putExtra("active_counter_position", selectedIndex);
                    w.putExtra("diagram_type", 5);
                    startActivity(w);
                }
            } else showAttentionDialog(1, 114, 1);
        }
    }

    private void openDiagram8(View view) {
        if (!screenBusy) {
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                if (tryStartEdit(11)) {
                    Intent w = new Intent(this, AnalyseDataActivity.class);
                    w.putExtra("active_counter_position", selectedIndex);
                    w.putExtra("diagram_type", 8);
                    startActivity(w);
                }
            } else showAttentionDialog(1, 114, 1);
        }
    }

    /**
     * tryStartEdit always gets 4. The diagram type is 6 when counterCategory is 5, and 4 for every
     * other mode.
     */
    private void openDiagram4Or6(View view) {
        if (!screenBusy) {
            if (tryStartEdit(4)) {
                int i = 4;
                if (counterCategory==5) i=6;
                Intent w = new Intent(this, AnalyseDataActivity.class);
                w.putExtra("active_counter_position", selectedIndex);
                w.putExtra("diagram_type", i);
                startActivity(w);
            }
        }
    }

    /**
     * Not gated by the string-resource check, unlike most other openers. The same holds for
     * diagrams 0, 9 and 4 or 6.
     */
    private void openDiagram1(View context){
        if (!screenBusy) {
            if (tryStartEdit(5)) {
                Intent w = new Intent(this, AnalyseDataActivity.class);
                w.putExtra("active_counter_position", selectedIndex);
                w.putExtra("diagram_type", 1);
                startActivity(w);
            }
        }
    }

    private void openDiagram3(View view){
        if (!screenBusy) {
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                if (tryStartEdit(8)) {
                    Intent w = new Intent(this, AnalyseDataActivity.class);
                    w.putExtra("active_counter_position", selectedIndex);
                    w.putExtra("diagram_type", 3);
                    startActivity(w);
                }
            } else showAttentionDialog(1, 114, 1);
        }
    }

    /**
     * screenBusy is held for the whole toggle, so click handlers that check it do nothing meanwhile.
     * The purchases and simple panels are never shown together.
     */
    private void togglePrimaryPanel(View view){
        if (!screenBusy) {
            screenBusy = true;
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                LinearLayout firstLayout = findViewById(R.id.layoutPanelPurchases);
                LinearLayout secondLayout = findViewById(R.id.layoutPanelSimple);
                LinearLayout thirdLayout = findViewById(R.id.actionLayout);
                ToggleButton purchaseButton = findViewById(R.id.purchaseButton);
                ToggleButton simpleButton = findViewById(R.id.btnSimple);
                if (purchaseButton!=null && simpleButton!=null && firstLayout!=null && secondLayout!=null && thirdLayout!=null){
                    if (firstLayout.getVisibility()==View.VISIBLE) {
                        firstLayout.setVisibility(View.GONE);
                        purchaseButton.setChecked(false);
                    } else {
                        secondLayout.setVisibility(View.GONE);
                        firstLayout.setVisibility(View.VISIBLE);
                        purchaseButton.setChecked(true);
                        simpleButton.setChecked(false);
                        // actionLayout is shown only when there are changes, and only as the
                        // purchases panel opens. Closing the panel leaves it as it was.
                        if (usesConversion) {
                            thirdLayout.setVisibility(View.VISIBLE);
                        } else thirdLayout.setVisibility(View.GONE);
                    }
                }
            } else showAttentionDialog(1, 114, 1);
            screenBusy = false;
        }
    }

    private void openDiagram0(View context){
        if (!screenBusy) {
            if (tryStartEdit(3)) {
                Intent w = new Intent(this, AnalyseDataActivity.class);
                w.putExtra("active_counter_position", selectedIndex);
                w.putExtra("diagram_type", 0);
                startActivity(w);
            }
        }
    }

    private void openDiagram10(View view){
        if (!screenBusy) {
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                if (tryStartEdit(13)) {
                    Intent w = new Intent(this, AnalyseDataActivity.class);
                    w.putExtra("active_counter_position", selectedIndex);
                    w.putExtra("diagram_type", 10);
                    startActivity(w);
                }
            } else showAttentionDialog(1, 114, 1);
        }
    }

    private void openDiagram2(View context){
        if (!screenBusy) {
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                if (tryStartEdit(7)) {
                    Intent w = new Intent(this, AnalyseDataActivity.class);
                    w.putExtra("active_counter_position", selectedIndex);
                    w.putExtra("diagram_type", 2);
                    startActivity(w);
                }
            } else showAttentionDialog(1, 114, 1);
        }
    }

    private void openDiagram7(View view) {
        if (!screenBusy) {
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                if (tryStartEdit(9)) {
                    Intent w = new Intent(this, AnalyseDataActivity.class);
                    w.putExtra("active_counter_position", selectedIndex);
                    w.putExtra("diagram_type", 7);
                    startActivity(w);
                }
            } else showAttentionDialog(1, 114, 1);
        }
    }

    /**
     * Mirror of togglePrimaryPanel for the simple panel, with the same screenBusy guard and
     * string-resource check.
     */
    private void toggleSecondaryPanel(View view){
        if (!screenBusy) {
            screenBusy = true;
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                View secondLayout = findViewById(R.id.layoutPanelSimple);
                View firstLayout = findViewById(R.id.layoutPanelPurchases);
                View thirdLayout = findViewById(R.id.actionLayout);
                ToggleButton simpleButton = findViewById(R.id.btnSimple);
                ToggleButton purchaseButton = findViewById(R.id.purchaseButton);
                if (simpleButton!=null && purchaseButton!=null && secondLayout!=null && firstLayout!=null && thirdLayout!=null) {
                    if (secondLayout.getVisibility() == View.VISIBLE) {
                        secondLayout.setVisibility(View.GONE);
                        simpleButton.setChecked(false);
                    } else {
                        firstLayout.setVisibility(View.GONE);
                        secondLayout.setVisibility(View.VISIBLE);
                        simpleButton.setChecked(true);
                        purchaseButton.setChecked(false);
                        // Same rule as the purchases panel: actionLayout follows usesConversion only
                        // when this panel opens.
                        if (usesConversion) {
                            thirdLayout.setVisibility(View.VISIBLE);
                        } else thirdLayout.setVisibility(View.GONE);
                    }
                }
            } else showAttentionDialog(1, 114, 1);
            screenBusy = false;
        }
    }

    private void openDiagram9(View context){
        if (!screenBusy) {
            if (tryStartEdit(12)) {
                Intent w = new Intent(this, AnalyseDataActivity.class);
                w.putExtra("active_counter_position", selectedIndex);
                w.putExtra("diagram_type", 9);
                startActivity(w);
            }
        }
    }

    // #############################################################################################
    // ################################</Click methods>#############################################
    // #############################################################################################

    private void onClickReset(View view) {
        EditText note = this.findViewById(R.id.remark);
        if (!note.getText().toString().isEmpty())
            note.setText(ChartUtils.emptyString());
        // Only a colour change marks unsaved changes. Clearing the remarks text does not.
        if (recordColor != Color.WHITE) {
            if (!locked) editState = 2;
            recordColor = Color.WHITE;
            setColorBackground(note, Color.WHITE);
        }

        ChartUtils.cachedView = findViewById(android.R.id.content);
        ChartUtils.updateRecordModeView(this);
    }

    private void onClickNewRecord(View view) {
        resetLayout();
        resetPhotoState();

        togglePanel(null, true);
    }

    private void onClickCycleRow(View view) {
        if (!locked) {
            final EditText colorPicker = this.findViewById(R.id.remark);
            if (colorPicker != null) {
                int color = this.nextStep(recordColor);
                // The state is touched only when nextStep returns a different colour.
                if (color != recordColor) {
                    recordColor = color;
                    setColorBackground(colorPicker, recordColor);
                    editState = 2;

                    ChartUtils.cachedView = findViewById(android.R.id.content);
                    ChartUtils.updateRecordModeView(this);
                }
            }
        }
    }

    private void onClickTextDateEdit(View view) {
        if (view != null) {
            ChartUtils.cachedView = view;

            DatePickerFragment newFragment = DatePickerFragment.newInstance();
            TextView dateView = view.findViewById(R.id.text_date);
            Bundle args = new Bundle();

            args.putString("date", dateView.getText().toString());
            // View ids are passed as text so the picker can locate the date, time and value
            // fields.
            args.putString("id", ChartUtils.longToString(R.id.text_date));
            args.putString("id_time", ChartUtils.longToString(R.id.text_time));
            args.putString("id_value", ChartUtils.longToString(R.id.edit_text_value));
            args.putBoolean("updateDataHasBeenChanged", false);
            newFragment.setArguments(args);
            newFragment.show(getSupportFragmentManager(), "fragment_date_picker");
            datePicker = newFragment;
        }
    }

    private void onClickTextTimeEdit(View view) {
        if (view != null) {
            ChartUtils.cachedView = view;

            TimePickerFragment newFragment = TimePickerFragment.newInstance();
            TextView timeView = view.findViewById(R.id.text_time);
            Bundle args = new Bundle();

            args.putString("time", timeView.getText().toString());
            args.putString("id", ChartUtils.longToString(R.id.text_time));
            // The time picker gets "updateDataHasBeenChanged" true only while no unsaved changes
            // exist. The date picker always gets false.
            args.putBoolean("updateDataHasBeenChanged", editState < 2);
            newFragment.setArguments(args);
            newFragment.show(getSupportFragmentManager(), "fragment_time_picker");
            timePicker = newFragment;
        }
    }

    private void onClickUseStoredPhoto(View view) {
        dataChanged = true;
        photoFromFile = false;
        // The cached root view is updated, not the clicked view.
        fillRecordView(ChartUtils.cachedView, false);
    }

    private void onClickUseFilePhoto(View view) {
        dataChanged = true;
        photoFromFile = true;
        fillRecordView(ChartUtils.cachedView, false);
    }

    private void onClickRefresh(View view) {
        // screenBusy guards against re-entry while the dialog is being shown. It is cleared as soon as
        // the call returns.
        if (!screenBusy) {
            screenBusy = true;
            showExitDialog2();
            screenBusy = false;
        }
    }

    private void onClickApply(View view) {

        updateDurationField(true, true);
    }

    private boolean tryStartEdit(int position) {
        // With unsaved changes the edit is not started. A dialog for the position is shown
        // instead.
        if (editState == 2 ) {
            showActionDialog(position, -1L);
            return false;
        }

        saveListPosition();
        AnalyseDataActivity.zoomPending = false;
        AnalyseDataActivity.redrawPending = true;
        // screenBusy is left set after a successful start.
        screenBusy = true;

        return true;
    }

    private void onClickAddPhoto(View view) {
        // Check image settings
        if (ChartUtils.settings.getLayoutDesign() != 2) {
            showExitDialog();
        } else if (editState == 2) {
            showActionDialog(14,-1l);
        } else {
            ChartUtils.cachedView = findViewById(android.R.id.content);
            dataChanged = true;
            openDocumentPicker();
        }
    }

    private void openDocumentPicker() {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

        // Filter to only show results that can be opened
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        // Filter to only show results of a specific type
        intent.setType(getString(R.string.promptforfilemime));
        intent.putExtra("android.content.extra.SHOW_ADVANCED", true);

        // Start folder of the file manager
        String folder = ChartUtils.settings.getImageFolder();
        // The picker starts in the stored folder only when one is set. An empty setting leaves the
        // start location to the system.
        if (!folder.isEmpty()) {
            Uri startUri = Uri.parse(folder);
            intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, startUri);
        }

        documentPicker.launch(intent);
    }

    private void togglePanel(View view, boolean force) {
        // Panel toggling is skipped for selected positions of 10000 and above.
        if (selectedPosition < 10000) {

            View fieldLayout = findViewById(R.id.layout_input_values);

            // Toggle visibility
            ImageView imageView = findViewById(R.id.image_toggle_layout);
            View backgroundPicker = findViewById(R.id.color_picker_background);
            TextView textView = findViewById(R.id.text_add_measurements_caption);

            // With force set, the panel is always expanded, whatever its current visibility.
            if (force | (fieldLayout.getVisibility() == View.GONE)) {
                // Expand layout
                fieldLayout.setVisibility(View.VISIBLE);
                // The icon depends on both orientation and the one-row setting, so all four
                // combinations must be kept in step.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (ChartUtils.settings.getLayoutDesign() == 1) {
                        imageView.setImageResource(R.drawable.ic_oneline_collapse_wht);
                    } else {
                        imageView.setImageResource(R.drawable.ic_collapse_wht);
                    }
                } else {
                    if (ChartUtils.settings.getLayoutDesign() == 1) {
                        imageView.setImageResource(R.drawable.ic_oneline_collapse_reverse_wht);
                    } else {
                        imageView.setImageResource(R.drawable.ic_collapse_reverse_wht);
                    }
                }
                if (backgroundPicker != null) backgroundPicker.setVisibility(View.VISIBLE);
                if (textView != null) textView.setText(getString(R.string.addmedatacaption));

                // listExpanded is cleared when the input panel opens and set when it closes.
                listExpanded = false;
            } else {
                // Collapse layout
                fieldLayout.setVisibility(View.GONE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (ChartUtils.settings.getLayoutDesign() == 1) {
                        imageView.setImageResource(R.drawable.ic_oneline_expand_wht);
                    } else {
                        imageView.setImageResource(R.drawable.ic_expand_wht);
                    }
                } else {
                    if (ChartUtils.settings.getLayoutDesign() == 1) {
                        imageView.setImageResource(R.drawable.ic_oneline_expand_reverse_wht);
                    } else {
                        imageView.setImageResource(R.drawable.ic_expand_reverse_wht);
                    }
                }
                if (backgroundPicker != null) backgroundPicker.setVisibility(View.GONE);
                if (textView != null) textView.setText(getString(R.string.addmedatarequestcaption));

                listExpanded = true;
            }

            TextView captionView = this.findViewById(R.id.text_header_caption);
            // Focus moves to the header so that no input field keeps focus after toggling.
            captionView.requestFocus();

        }
    }

    private boolean validateAndSave(long id, TextView dateView, TextView timeView, EditText fieldValue1, EditText fieldValue2, EditText fieldRemarks,
                                    TextView measureCaption, TextView targetField, TextView measureField, int action,
                                    LinearLayout dateLayout, LinearLayout timeLayout) {

        int errorCode = 0;
        double measuredValue = 0d;
        boolean valid = true;

        ///////////////// DATE /////////////////

        String dateCaption = dateView.getText().toString();

        // Date format check
        if (!dateCaption.isEmpty()) {
            Date date = null;
            try {
                date = ChartUtils.dateFormat.parse(dateCaption);
            } catch (ParseException exDate1) { /* invalid date entered */ }
            if (date != null) {
                dateView.setText(dateCaption);
            } else {
                valid = false;
            }
        } else {
            valid = false;
        }
        if (!valid) {
            ChartUtils.setTextViewErrorState(dateView, getString(R.string.date_missing), true, dateLayout);
        }

        ///////////////// TIME /////////////////

        String timeCaption = timeView.getText().toString();
        if (timeCaption.isEmpty()) {
            // Time missing
            valid = false;
            ChartUtils.setTextViewErrorState(timeView, getString(R.string.time_missing), true, timeLayout);
        }
        // A free date/time slot is required for a new record. An edit may reuse a taken slot only
        // if it is the record's own, unchanged date and time.
        if (valid) {
            // Check date and time existance
            if (!recordStore.existsAt(dateCaption, timeCaption, placeholder)) {

                // Check last date stamp
                String counter = ChartUtils.getChildCounterNumber(selectedId);
                if (!counter.isEmpty()) {
                    // Get last record date
                    String caption = recordStore.getMaxDateTimeRaw(counter);
                    // "---" means the counter has no stored record, so there is nothing to compare
                    // against.
                    if (!caption.equals("---")) {
                        Date dbDate = null, date = null;
                        try {
                            dbDate = ChartUtils.dbDateTimeParser.parse(caption);
                            // The time is expected as hours and minutes. ":00" supplies the
                            // seconds the parser needs. If either parse fails, the ordering check
                            // is silently skipped.
                            date = ChartUtils.localDateTimeParser.parse(dateCaption + " " + timeCaption + ":00");
                        } catch (ParseException exDate2) { /* invalid time*/ }
                        if (dbDate != null && date != null) {
                            // A record dated before the counter's latest stored date/time is
                            // rejected with error 7.
                            if (dbDate.getTime() > date.getTime()) {
                                errorCode = 7;
                            }
                        }
                    }
                }
                if (errorCode == 0) {
                    ChartUtils.setTextViewErrorState(dateView, ChartUtils.emptyString(), false, dateLayout);
                    ChartUtils.setTextViewErrorState(timeView, ChartUtils.emptyString(), false, timeLayout);
                }
            } else {
                // Test for row changed
                if (id != -1L) {
                    DataPoint record = recordStore.findById(id);
                    if (record != null) {
                        String[] caption = ChartUtils.splitDateTime(record.getDateTime());
                        if (!caption[0].equals(dateCaption) || !caption[1].equals(timeCaption)) {
                            valid = false;
                        }
                    } else {
                        valid = false;
                    }
                } else {
                    valid = false;
                }
                if (!valid) {
                    ChartUtils.setTextViewErrorState(timeView, getString(R.string.time_exists), true, timeLayout);
                }
            }
        }

        ///////////////// VALUE /////////////////

        if (errorCode == 0) {
            // Validate measurement values
            String caption = fieldValue1.getText().toString().replace(",", ".");
            // A value made only of spaces counts as missing.
            if (!caption.replace(" ", "").isEmpty()) {
                // Pattern: xxx.xxxx
                int decimalPosition = caption.indexOf(".");
                // More than four digits after the decimal point are rejected. For "1.23456" the
                // point is at 1 and the length is 7, so 7 − 1 = 6 > 5 gives error 5. "1.2345"
                // gives 5 and passes.
                if (!(decimalPosition > -1 && caption.length() - decimalPosition > 5)) {
                    if (ChartUtils.isNumeric(caption)) {
                        measuredValue = ChartUtils.parseDecimal(caption);
                        // The length limit applies to the value formatted with four decimals, not
                        // to the text typed.
                        if (ChartUtils.formatFourDecimals(measuredValue).length() > getResources().getInteger(R.integer.measuredvaluemaxlength)) {
                            errorCode = 6;
                        } else if (recordStore.existsValue(caption, placeholder) && id != -1) {
                            DataPoint record = recordStore.findById(id);
                            if (record != null && measuredValue == record.getValueTwo()) {
                                errorCode = 0;
                            }
                        }

                        // Compare with neighbouring records
                        if (errorCode == 0 && checkNeighbours) {
                            int neighbourCode = recordStore.compareWithNeighbours(id, dateCaption, timeCaption, measuredValue, placeholder);
                            // A neighbour result of 1 or 2 maps to error 3 (below previous) or 4
                            // (above next).
                            if (neighbourCode > 0) errorCode = neighbourCode + 2;
                        }

                    } else {
                        errorCode = 2;
                    }
                } else {
                    errorCode = 5;
                }
            } else {
                errorCode = 1;
            }
        }
        // Mark error
        LinearLayout valueLayout = findViewById(R.id.red_frame_for_keypad_value);
        // Error 7 marks only the time field. The value field keeps whatever error state it had.
        if (errorCode > 0) {
            switch (errorCode) {
                case 1:
                    ChartUtils.setFieldErrorState(fieldValue1, getString(R.string.value_missing), true, valueLayout, false);
                    ChartUtils.setTextViewErrorState(targetField, getString(R.string.value_missing), true, null);
                    break;
                case 2:
                    ChartUtils.setFieldErrorState(fieldValue1, getString(R.string.value_incorrect), true, valueLayout, false);
                    ChartUtils.setTextViewErrorState(targetField, getString(R.string.value_incorrect), true, null);
                    break;
                case 3:
                    ChartUtils.setFieldErrorState(fieldValue1, getString(R.string.value_below_previous), true, valueLayout, false);
                    ChartUtils.setTextViewErrorState(targetField, getString(R.string.value_below_previous), true, null);
                    break;
                case 4:
                    ChartUtils.setFieldErrorState(fieldValue1, getString(R.string.value_above_next), true, valueLayout, false);
                    ChartUtils.setTextViewErrorState(targetField, getString(R.string.value_above_next), true, null);
                    break;
                case 5:
                    ChartUtils.setFieldErrorState(fieldValue1, getString(R.string.value_too_many_decimals), true, valueLayout, false);
                    ChartUtils.setTextViewErrorState(targetField, getString(R.string.value_too_many_decimals), true, null);
                    break;
                case 6:
                    ChartUtils.setFieldErrorState(fieldValue1, getValueTooLongMessage(), true,
                        valueLayout, false);
                    ChartUtils.setTextViewErrorState(targetField, getValueTooLongMessage(), true, null);
                    break;
                case 7:
                    ChartUtils.setTextViewErrorState(timeView, getString(R.string.date_invalid), true, timeLayout);
                    break;
                default:
                    break;
            }
        } else {
            ChartUtils.setFieldErrorState(fieldValue1, ChartUtils.emptyString(), false, valueLayout, false);
            ChartUtils.setTextViewErrorState(targetField, ChartUtils.emptyString(), false, null);
        }

        ///////////////// CLEANUP /////////////////

        if (valid && errorCode == 0) {
            ChartUtils.setTextViewErrorState(timeView, ChartUtils.emptyString(), false, timeLayout);

            // Remarks
            String remarks = fieldRemarks.getText().toString();

            // Attach photo
            if (photoUri != null) {
                // Photo details go into the remarks when editing an existing record, or for a new
                // record only when a file with a non-zero size was picked.
                if ((id > -1L) | (id == -1L && photoTimestamp > 0)) {
                    // Handle rotation
                    if (photoRotation >= 1000) photoRotation = photoRotation - 1000;
                    // The remarks become text, URI, rotation and file name joined by the field
                    // separator. Readers of the remarks must split on the same separator.
                    remarks = remarks + MainActivity.SEPARATOR + photoUri + MainActivity.SEPARATOR + ChartUtils.longToString(photoRotation) + MainActivity.SEPARATOR + photoName;
                    // A one-byte array marks "photo already stored". It skips the image write
                    // below, which needs more than one byte, and also skips the clearing branch,
                    // so the stored image is left as it is.
                    if (photoBytes == null) photoBytes = new byte[]{0};
                }
                // Cleared so the same photo is not appended to the remarks again on the next save.
                photoUri = null;
            } else {
                // No photo to be saved
                photoBytes = null;
                photoTimestamp = 0;
            }

            // Store data
            String secondValue = fieldValue2.getText().toString().replace(",", ".") + MainActivity.SEPARATOR + noteText;

            long savedId = -1L;
            DataPoint record;
            if (id == -1L) {
                record = recordStore.insertRecord(dateCaption, timeCaption, placeholder, measuredValue, counterName, 12345.09876, remarks, secondValue, action, -1.0, "");
                savedId = record.getRowId();
            } else {

                // Get existing record
                DataPoint row = recordStore.findById(id);
                // An update keeps the stored 24h rate and remark. The rates are recomputed below
                // once the row's position in the list is known.
                double rateOld = row.getConsumption24h();
                String remarkOld = row.getRemark();
                record = recordStore.updateRecordById(id, dateCaption, timeCaption, placeholder, measuredValue, counterName, 12345.09876, remarks, secondValue, action, rateOld, remarkOld);
            }

            if (photoBytes != null) {
                if (photoBytes.length > 1) {
                    // The image is written only if busy is already set, or if recordId has no
                    // stored image yet. The write always targets the row just saved, not recordId.
                    if (!busy && recordId > -1) {
                        busy = !recordStore.hasImage(recordId);
                    }
                    if (busy) {
                        String imageDate = ChartUtils.formatDbDateTime(photoTimestamp);
                        recordStore.updateImage(photoBytes, imageDate, record.getRowId());
                        busy = false;
                    }
                }
                photoBytes = null;
                photoTimestamp = 0;
            } else {
                // With no photo pending, the saved row's image is overwritten with a single zero
                // byte.
                recordStore.updateImage(new byte[]{0}, "", record.getRowId());
            }

            // Update consumption rates of record and neighbours
            List<DataPoint> rateList = recordStore.listWithConversion(placeholder, -1, 0d, false, "", "");
            // The saved row's index is found by a linear search on row id. If the row is not in
            // the list, no rate is recalculated.
            if (!rateList.isEmpty()) {
                int count = 0;
                boolean foundIndex = false;
                while (count < rateList.size() && !foundIndex) {
                    foundIndex = rateList.get(count).getRowId() == record.getRowId();
                    if (!foundIndex) count++;
                }
                if (foundIndex) {
                    double rate;
                    // The first record's rate is measured towards the next record. A lone record
                    // gets 0.
                    if (count == 0) {
                        // First record
                        if (rateList.size() > 1) {
                            // Mode 5 passes 0.0 instead of the next record's value to the rate
                            // calculation.
                            rate = counterCategory == 5 ?
                                ChartUtils.computeRatePerDay(counterCategory, rateList.get(count).getDateTime(), rateList.get(count).getValueTwo(), rateList.get(count + 1).getDateTime(), 0.0) :
                                ChartUtils.computeRatePerDay(counterCategory, rateList.get(count).getDateTime(), rateList.get(count).getValueTwo(), rateList.get(count + 1).getDateTime(), rateList.get(count + 1).getValueTwo());
                        } else {
                            rate = 0d;
                        }
                        // Mode 2 clamps a negative rate for the saved row to 0.
                        if (counterCategory == 2 && rate < 0d) rate = 0d;
                        recordStore.updateConsumption24h(rate, record.getRowId());
                    } else {
                        // The last record has no following record, so its own rate is 0.
                        if (count == rateList.size() - 1) {
                            // Last record
                            rate = 0d;
                        } else {
                            // In between
                            rate = counterCategory == 5 ?
                                ChartUtils.computeRatePerDay(counterCategory, rateList.get(count).getDateTime(), rateList.get(count).getValueTwo(), rateList.get(count + 1).getDateTime(), 0.0) :
                                ChartUtils.computeRatePerDay(counterCategory, rateList.get(count).getDateTime(), rateList.get(count).getValueTwo(), rateList.get(count + 1).getDateTime(), rateList.get(count + 1).getValueTwo());
                        }
                        if (counterCategory == 2 && rate < 0d) rate = 0d;
                        recordStore.updateConsumption24h(rate, record.getRowId());

                        // Recalculate rate of neighbour on the left
                        rate = counterCategory == 5 ?
                            ChartUtils.computeRatePerDay(counterCategory, rateList.get(count - 1).getDateTime(), rateList.get(count - 1).getValueTwo(), rateList.get(count).getDateTime(), 0.0) :
                            ChartUtils.computeRatePerDay(counterCategory, rateList.get(count - 1).getDateTime(), rateList.get(count - 1).getValueTwo(), rateList.get(count).getDateTime(), rateList.get(count).getValueTwo());
                        recordStore.updateConsumption24h(rate, rateList.get(count - 1).getRowId());
                    }
                }
            }
            ChartUtils.clearList(rateList);

            // Finish processing
            measureCaption.setFocusable(true);
            measureCaption.setFocusableInTouchMode(true);
            measureCaption.requestFocus();
            hideKeyboard(measureCaption);

            diagramSettings.setInitialized(false);
            TextView diagramCaption = findViewById(R.id.text_diagram_caption);
            diagramCaption.setText(R.string.diagram_caption);

            // savedId stays -1 for updates, because only an insert sets it.
            refreshCounters(savedId);

            // After a new record, editState 1 and the new row id allow follow-up edits of the
            // entry just saved.
            if (id == -1) {  // New data was saved
                ChartUtils.showToastMessage(this, getString(R.string.new_value_saved), Gravity.CENTER, -100);
                editState = 1;
                entryRecordId = record.getRowId();

                ChartUtils.cachedView = findViewById(android.R.id.content);
                ChartUtils.updateRecordModeView(this);
            } else {
                ChartUtils.showToastMessage(this, getString(R.string.updatesaved), Gravity.CENTER, -100);
            }
            updateTotalVisibility();

            ChartUtils.changeCount++;
            ChartUtils.saveChangeCounters(this);

            return true;

        } else {
            return false;
        }
    }

    private void onClickReload(View view) {
        // A reload is ignored while the load task is running, and needs more than one record.
        if (loadTask != null && loadTask.getStatus() == AsyncTask.Status.RUNNING) {
            return;
        }

        if (recordList != null && recordList.size() > 1) {
            this.showEditDialog(1, "");
        }
    }

    private void resetPhotoState() {
        photoUri = null;
        photoName = ChartUtils.emptyString();
        photoBitmap = null;
        photoBytes = null;

        photoRotation = 0;
        photoEnlarged = false;
        photoTimestamp = 0;
        busy = false;
    }

    private void onClickNextDay(View view) {
        TextView startDateView = this.findViewById(R.id.time);
        LinearLayout linearLayout = findViewById(R.id.red_frame_for_time);
        ChartUtils.setTextViewErrorState(startDateView, ChartUtils.emptyString(), false, linearLayout);

        boolean valid = true;
        TextView endDateView = this.findViewById(R.id.date);
        linearLayout = findViewById(R.id.red_frame_for_date);
        ChartUtils.setTextViewErrorState(endDateView, ChartUtils.emptyString(), false, linearLayout);

        String endDateCaption = endDateView.getText().toString();
        if (!endDateCaption.isEmpty()) {
            Date endDate = null;
            try {
                endDate = ChartUtils.dateFormat.parse(endDateCaption);
            } catch (ParseException exDate) { /* date to be stored later */ }
            if (endDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                // Calendar rolls over months and years, e.g. the last day of December becomes the
                // first of January.
                calendar.add(Calendar.DATE, 1);
                String caption = ChartUtils.dateFormat.format(calendar.getTime());
                endDateView.setText(caption);
                // editState turns to unsaved only when the text really changed and the record is
                // not locked.
                if (!caption.equals(endDateCaption) && !locked) {
                    editState = 2;

                    ChartUtils.cachedView = findViewById(android.R.id.content);
                    ChartUtils.updateRecordModeView(this);
                }
            } else {
                valid = false;
            }
        } else {
            valid = false;
        }

        if (!valid) {
            // Date missing error
            ChartUtils.setTextViewErrorState(endDateView, getString(R.string.date_missing), true, null);
        }
    }

    private void resetLayout() {
        View view = findViewById(R.id.layout_action_buttons);
        if (view != null) view.setVisibility(View.GONE);

        view = findViewById(R.id.layout_photo_panel);
        if (view != null) {
            // lockNoticeHidden is reset only when the photo panel exists in the layout.
            lockNoticeHidden = false;
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.view_input_marker);
        if (view != null) view.setVisibility(View.INVISIBLE);

        view = findViewById(R.id.border_exit);
        if (view != null) view.setVisibility(View.VISIBLE);

        if (ChartUtils.settings.getLayoutDesign() == 2) {
            Button button = findViewById(R.id.button_add_image);
            button.setText(getString(R.string.attachimagessymbol));
        }
    }

    private void onClickConfirm(View view) {

        updateTimestamps(true, true);
    }

    private void compressPhoto() {
        // Reset first, so that without a bitmap no stale bytes or size from an earlier photo stay
        // behind.
        photoBytes = null;
        photoTimestamp = 0;

        if (photoBitmap != null) {
            double maxLongSide = getResources().getInteger(R.integer.maxlongphotosize);
            int compress = getResources().getInteger(R.integer.photocompress);
            double longSide = photoBitmap.getHeight();
            double shortSide = photoBitmap.getWidth();
            Bitmap bitmap = photoBitmap;
            // The bitmap height is treated as the long side. If either side exceeds the limit, the
            // image is scaled so the longer side equals the limit. With a limit of 1600, a height
            // of 4000 and a width of 3000 give a ratio of 1.333, so the result is 1200 × 1600.
            if (longSide > maxLongSide | shortSide > maxLongSide) {
                double ratio = longSide / shortSide;
                if (ratio > 1) {
                    bitmap = Bitmap.createScaledBitmap(photoBitmap, (int) (maxLongSide / ratio),
                        (int) maxLongSide, false);
                } else {
                    // For a landscape photo the ratio is ≤ 1. A width of 4000 and a height of 3000
                    // give 1600 × 1200. The int casts truncate any fraction.
                    bitmap = Bitmap.createScaledBitmap(photoBitmap, (int) maxLongSide,
                        (int) (maxLongSide * ratio), false);
                }
            }
            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, compress, baos);
                photoBytes = baos.toByteArray();
            }
        }
    }

    private void onClickRotatePhoto(View view) {
        // Rotate photo
        ImageView imageView = findViewById(R.id.imgIcon);
        if (imageView != null) {
            if (photoBitmap != null) {
                int rotation = photoRotation;
                // With the 1000 marker, the angle is taken out and the marker kept, e.g. 1090
                // turns one step into 1180.
                if (photoRotation >= 1000) {
                    rotation = photoRotation - 1000;
                    photoRotation = 1000;
                } else {
                    photoRotation = 0;
                }
                rotation += 90;
                // Angles cycle 90 → 180 → 270 → 0.
                if (rotation > 270) rotation = 0;
                photoRotation += rotation;
                Matrix matrix = new Matrix();
                // The matrix rotates the original bitmap, so the shown image is at the absolute
                // angle, not rotated again on top of the previous view.
                matrix.postRotate(rotation);
                Bitmap rotatedBitmap = Bitmap.createBitmap(photoBitmap, 0, 0, photoBitmap.getWidth(), photoBitmap.getHeight(), matrix, true);
                imageView.setImageBitmap(rotatedBitmap);
            }
        }
    }


    private void collectAndSortItems(int baseKey) {
        // Both lists are cleared first, so repeated calls never pile up old entries.
        ChartUtils.clearList(applianceEntries);
        ChartUtils.clearList(filteredRecords);
        for (int i = 0; i < ChartUtils.settings.getItems().size(); i++) {
            ConsumptionStats item = ChartUtils.settings.getItems().get(i);
            if(item != null) {
                // Null items, verified items, and items whose tariff index differs from the base
                // value for baseKey are left out.
                if (item.getTariffIndex(false) == ChartUtils.getBaseValue(baseKey) && !item.isVerified()) {
                    filteredRecords.add(item);
                }
            }
        }
        // order the matching items by ascending period count
        while (!filteredRecords.isEmpty()) {
            ConsumptionStats item = filteredRecords.get(0);
            int idx = 0;
            // Only a strictly smaller period count replaces the current pick, so items with equal
            // counts keep their original order. The whole pass is quadratic in the number of
            // matches.
            for(int i = 0; i < filteredRecords.size() - 1; i++) {
                if( filteredRecords.get(i + 1).getPeriodCount() < item.getPeriodCount()) {
                 item = filteredRecords.get(i + 1);
                 idx = i + 1;
                }
            }
            applianceEntries.add(item);
            filteredRecords.remove(idx);
        }
        ChartUtils.clearList(filteredRecords);
    }

    private void saveRecord(View view) {
        TextView dateField = (TextView) findViewById(R.id.date);
        TextView timeField = (TextView) findViewById(R.id.time);

        TextView titleView = (TextView) findViewById(R.id.text_view_title);

        TextView totalLabel = (TextView) findViewById(R.id.keypad_value);
        TextView totalField = (TextView) findViewById(R.id.toggle_identifier);

        EditText amountField = (EditText) findViewById(R.id.remark_old_keypad);
        EditText costField = (EditText) findViewById(R.id.remark_old_for_toggle_identifier);
        EditText noteField = (EditText) findViewById(R.id.remark);

        LinearLayout warningBanner = (LinearLayout) findViewById(R.id.red_frame_for_date);
        LinearLayout totalBanner = (LinearLayout) findViewById(R.id.red_frame_for_time);

        // move the focus away from the input fields and hide the keyboard
        titleView.requestFocus();
        hideKeyboard(titleView);

        // The scroll position and layout are reset only when validation succeeds; on failure the
        // entered values stay on screen.
        if (validateAndSave(-1, dateField, timeField, amountField, costField, noteField, titleView, totalLabel, totalField, recordColor, warningBanner, totalBanner)) {
            listScrollPosition = 0;
            resetLayout();
        }

    }

    public void showImportDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        View importDialogView = inflater.inflate(R.layout.import_dialog_layout, null);

        builder.setView(importDialogView);
        AlertDialog importDialog = builder.create();
        // A touch outside cannot close the dialog, so it closes only through a cancel path that
        // resets the state.
        importDialog.setCanceledOnTouchOutside(false);

        Window window = importDialog.getWindow();
        // The window background is transparent, so only the inflated layout's own background is
        // visible.
        if (window != null) {window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));}

        // Every way of closing the dialog (the cancel button, back, or the import finishing)
        // passes through here, so the shared dialog state is always reset.
        importDialog.setOnCancelListener(dialog -> {
            dialogState = 0;
            secondaryDialog = null;
            dialog.dismiss();
        });

        Button cancelButton = importDialogView.findViewById(R.id.import_dialog_cancel);
        cancelButton.setOnClickListener(v -> importDialog.cancel());

        Button importButton = importDialogView.findViewById(R.id.import_dialog_import);
        importButton.setOnClickListener(v -> {
            List<DataPoint> dataPoints = recordStore.listRemarkMatches(placeholder);

            if(dataPoints != null && !dataPoints.isEmpty()) {
                for (int i = 0; i < dataPoints.size(); i++) {
                    // The photo fields are cleared for each record so that a photo from an earlier
                    // record is never written onto this one.
                    resetPhotoState();
                    DataPoint tmp = dataPoints.get(i);
                    if(tmp != null) {
                        String caption = tmp.getCounterType();
                        if(!caption.isEmpty()) {

                            if(caption.indexOf(MainActivity.SEPARATOR) > -1) {
                                photoUri = null;
                                // parse the photo URI if present
                                String[] splitCaption = caption.split(MainActivity.SEPARATOR);
                                // split takes a regular expression and drops trailing empty parts.
                                // A remark ending in an empty name therefore splits into only
                                // three parts, and photoName is set empty below.
                                if (splitCaption.length >= 3) {
                                    photoUri = Uri.parse(splitCaption[1]);
                                }
                                if (splitCaption.length >= 4) {
                                    photoName = splitCaption[3];
                                } else {
                                    photoName = ChartUtils.emptyString();
                                }
                                // if there is a photo URI, decode the bitmap and read its metadata
                                if(photoUri != null) {
                                    // get the photo
                                    try (InputStream stream = getContentResolver().openInputStream(photoUri)) {
                                        // If the stream cannot be opened or access is refused, the
                                        // bitmap stays null and this record is left unchanged.
                                        photoBitmap = BitmapFactory.decodeStream(stream);
                                    } catch (FileNotFoundException e) {
                                        photoBitmap = null;
                                    } catch (SecurityException e) {
                                        photoBitmap = null;
                                    } catch (IOException e) {
                                        // Only closing the stream failed; the decoded bitmap stays.
                                    }

                                    if(photoBitmap != null) {
                                        compressPhoto();
                                        // obtain metadata
                                        ImageMetadata metadata = ImageMetadata.fromUri(this, photoUri);
                                        if (metadata != null && metadata.isAvailable()){
                                            // fill in a missing photo name and store it with the remark
                                            if(photoName.isEmpty()) {
                                                photoName = metadata.getName();
                                                // This index is safe because photoUri is non-null
                                                // only when the split gave at least three parts, so
                                                // splitCaption[2] exists. The rebuilt remark keeps
                                                // the first three parts and appends the found name,
                                                // so later imports read the name from part 3.
                                                String updatedRemark = splitCaption[0] + MainActivity.SEPARATOR + splitCaption[1] + MainActivity.SEPARATOR + splitCaption[2] + MainActivity.SEPARATOR + photoName;
                                                recordStore.updateRemark(updatedRemark, tmp.getRowId());
                                            }
                                            // set the image timestamp (kept in photoTimestamp)
                                            photoTimestamp = metadata.getTimestamp();
                                        }
                                        // The image and its timestamp caption are stored only when
                                        // there are bytes to write. The caption variable is reused
                                        // for the formatted timestamp.
                                        if(photoBytes != null) {
                                            caption = ChartUtils.formatDbDateTime(photoTimestamp);
                                            recordStore.updateImage(photoBytes, caption, tmp.getRowId());
                                        }
                                    }

                                }
                            }

                        }
                    }
                }
                dataPoints.clear();
            }
            resetPhotoState();
            // Cancelling runs the cancel listener, which clears dialogState and secondaryDialog
            // before the screen is refreshed.
            importDialog.cancel();

            ((TextView) findViewById(2131231890)).setText(2131690673);
            refreshCounters(-1L);
            listScrollPosition = 0;
            ChartUtils.cachedView = findViewById(android.R.id.content);
            ChartUtils.updateRecordModeView(this);
            updateTotalVisibility();
            showSaveDialog();
        });

        if(ChartUtils.settings.getLayoutDesign() > 0) {
            ImageView icon = importDialogView.findViewById(R.id.import_dialog_icon);
            if(icon != null) {
                icon.setImageResource(R.drawable.ic_import);
            }
        }

        TextView title = importDialogView.findViewById(R.id.dtp_title);
        if(title != null) {
            title.setText(getString(R.string.title_opt_import));
        }

        TextView dateInfo = importDialogView.findViewById(R.id.import_dialog_date);
        if(dateInfo != null) {
            dateInfo.setText(ChartUtils.longToString(recordStore.countRemarkMatches(placeholder)));
        }

        importDialog.show();

        // The state is recorded only if show() really displayed the dialog.
        if(importDialog.isShowing()) {
            // 5 marks the import dialog as the open one
            dialogState = 5;
            secondaryDialog = importDialog;
        }

    }

    public void onClick24hrsTip(View view) {
        View tipPanel = findViewById(R.id.layout_tip_banner);
        if(tipPanel != null) {
            tipBannerClosed = true;
            tipPanel.setVisibility(View.GONE);
            // The count of closed tips is saved right away, so it persists across restarts.
            ++ChartUtils.tipClosingCount;
            ChartUtils.saveChangeCounters(this);
        }
    }
    public void onClick24hrsTipUnpin(View view) {
        showOverwriteDialog();
    }


    /**
     * Static nested handler holding the activity only through a WeakReference, so queued messages
     * do not keep a destroyed activity alive. It reads only the outer class's static fields, which
     * is why it can be static.
     */
    private static class UiHandler extends Handler {
        private WeakReference<RecordDataActivity> activityReference;

        /**
         * Rebinds the shared handler to a new activity instance, dropping the old reference first.
         * Messages handled afterwards update the new instance's views.
         */
        private void setActivity(RecordDataActivity activity) {
            activityReference.clear();
            activityReference = new WeakReference<>(activity);
        }

        private UiHandler(RecordDataActivity activity) {
            activityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message message) {
            String recordCount;
            TextView textView;
            final int messageCommand = message.what;
            final int messageType = message.arg1;
            long whichRow;

            // Messages that arrive after the activity has been collected are ignored.
            RecordDataActivity activity = activityReference.get();
            if (activity == null) {
                return;
            }

            // Command 1 refreshes the screen state in this order: container visibility, enabled
            // state and label color of each action button, the record count text, the saved list
            // position, and the list title.
            if (messageCommand == 1) {
                // Type 4 skips the container block. It only hides that row, and only when the list
                // is empty.
                if (messageType != 4) {
                    if (ChartUtils.settings.isShowDayTip()) {
                    if (ChartUtils.settings.getRecordListStyle() == 1) {
                        View documentContainer = activityReference.get().findViewById(2131231202);
                        if (documentContainer != null) {
                            // The container is shown only for a non-empty list while tipBannerClosed
                            // is false. An empty list or a closed tip banner hides it with GONE.
                            if (!recordList.isEmpty()) {
                                if (!tipBannerClosed) {
                                    documentContainer.setVisibility(View.VISIBLE);
                                    View warningLayout = (RelativeLayout) activityReference.get().findViewById(2131231204);
                                    if (warningLayout != null) {
                                        // Counters are reloaded before tipClosingCount is read.
                                        // The warning appears only when the count is above 1.
                                        // INVISIBLE keeps its space in the layout.
                                        ChartUtils.loadChangeCounters(activityReference.get());
                                        if (ChartUtils.tipClosingCount > 1) {
                                            warningLayout.setVisibility(View.VISIBLE);
                                        } else {
                                            warningLayout.setVisibility(View.INVISIBLE);
                                        }
                                    }
                                } else {
                                    documentContainer.setVisibility(View.GONE);
                                }
                            } else {
                                documentContainer.setVisibility(View.GONE);
                            }
                        }
                    }
                    } // End if
                } else if (recordList.isEmpty()) {
                    View emptyRow = (LinearLayout) activityReference.get().findViewById(2131231299);
                    if (emptyRow != null) {
                        emptyRow.setVisibility(View.GONE);
                    }
                }

                int totalRecords = 0;
                totalRecords = recordList.size();
                // Edit buttons need more than one record, or exactly one record of an extended
                // kind at selectedPosition.
                boolean bShowEditButtons = (totalRecords > 1)
                        | (totalRecords == 1 && ChartUtils.isExtendedKind(selectedPosition));
                // fall back to the history of the counter the selected row belongs to
                if (bShowEditButtons == false) {
                    // Fallback when the visible list alone does not justify the edit buttons. If
                    // the selected row's root counter name is not the placeholder, its full
                    // history is loaded and its size replaces totalRecords. That size then also
                    // drives every ">1" and ">2" button below. Example: one non-extended row shown
                    // and a history of 3 enables the edit buttons and the ">2" buttons.
                    String nameShortString = ChartUtils.getRootCounterNumber(selectedId);
                    if (nameShortString.equals(placeholder) == false) {
                        List<DataPoint> collectionCache = ChartUtils.loadCounterRecords(recordStore, nameShortString, placeholder,
                                selectedId, "", ChartUtils.getBaseValue(selectedPosition));
                        totalRecords = (int) (collectionCache.size());
                        // The history is needed only for its size, so it is emptied right after
                        // counting.
                        collectionCache.clear();
                        bShowEditButtons = (totalRecords > 1)
                                | (totalRecords == 1 && ChartUtils.isExtendedKind(selectedPosition));
                    }
                }


                //-------------------------------------------------------------------------------------------------------
                // enable or disable the action buttons depending on the number of rows
                //-------------------------------------------------------------------------------------------------------
                Button buttonResource;
                // Each button is paired with a label whose color follows the same condition as the
                // button's enabled state. Edit buttons use bShowEditButtons. The others need more
                // than one or more than two records.
                buttonResource = (Button) activityReference.get().findViewById(2131230845);
                if (buttonResource != null) {
                    buttonResource.setEnabled(bShowEditButtons);
                    textView = (TextView) activityReference.get().findViewById(2131231678);
                    setLabelColor(textView, bShowEditButtons);
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230841);
                if (buttonResource != null) {
                    buttonResource.setEnabled((totalRecords > 1));
                    textView = (TextView) activityReference.get().findViewById(2131231674);
                    setLabelColor(textView, (totalRecords > 1));
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230840);
                if (buttonResource != null) {
                    buttonResource.setEnabled((totalRecords > 1));
                    textView = (TextView) activityReference.get().findViewById(2131231673);
                    setLabelColor(textView, (totalRecords > 1));
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230851);
                if (buttonResource != null) {
                    buttonResource.setEnabled((totalRecords > 1));
                    textView = (TextView) activityReference.get().findViewById(2131231684);
                    setLabelColor(textView, (totalRecords > 1));
                }
                // This button and the next need at least three records.
                buttonResource = (Button) activityReference.get().findViewById(2131230842);
                if (buttonResource != null) {
                    buttonResource.setEnabled((totalRecords > 2));
                    textView = (TextView) activityReference.get().findViewById(2131231675);
                    setLabelColor(textView, (totalRecords > 2));
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230838);
                if (buttonResource != null) {
                    buttonResource.setEnabled((totalRecords > 2));
                    textView = (TextView) activityReference.get().findViewById(2131231671);
                    setLabelColor(textView, (totalRecords > 2));
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230849);
                if (buttonResource != null) {
                    buttonResource.setEnabled(bShowEditButtons);
                    textView = (TextView) activityReference.get().findViewById(2131231682);
                    setLabelColor(textView, bShowEditButtons);
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230850);
                if (buttonResource != null) {
                    buttonResource.setEnabled(bShowEditButtons);
                    textView = (TextView) activityReference.get().findViewById(2131231683);
                    setLabelColor(textView, bShowEditButtons);
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230846);
                if (buttonResource != null) {
                    buttonResource.setEnabled(bShowEditButtons);
                    textView = (TextView) activityReference.get().findViewById(2131231679);
                    setLabelColor(textView, bShowEditButtons);
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230839);
                if (buttonResource != null) {
                    buttonResource.setEnabled(bShowEditButtons);
                    textView = (TextView) activityReference.get().findViewById(2131231672);
                    setLabelColor(textView, bShowEditButtons);
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230847);
                if (buttonResource != null) {
                    buttonResource.setEnabled(bShowEditButtons);
                    textView = (TextView) activityReference.get().findViewById(2131231680);
                    setLabelColor(textView, bShowEditButtons);
                }
                boolean bRecordsAvailable;
                // These buttons also need countRecords for selectedId to be positive, besides more
                // than one record.
                if (totalRecords > 1 && ChartUtils.countRecords(activity, selectedId) > 0) {
                    bRecordsAvailable = true;
                } else {
                    bRecordsAvailable = false;
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230844);
                if (buttonResource != null) {
                    buttonResource.setEnabled(bRecordsAvailable);
                    textView = (TextView) activityReference.get().findViewById(2131231677);
                    setLabelColor(textView, bRecordsAvailable);
                }
                ImageView imageButton = (ImageView) activityReference.get().findViewById(2131231140);
                if (imageButton != null) {
                    if (ChartUtils.countRecords(activity, selectedId) > 0) {
                        // invisible buttons will stay the same size as non-invisible buttons
                        imageButton.setVisibility(View.INVISIBLE);
                    } else {
                        imageButton.setVisibility(View.VISIBLE);
                    }
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230843);
                if (buttonResource != null) {
                    buttonResource.setEnabled((totalRecords > 1) && ChartUtils.countRecords(activity, selectedId) > 0);
                    textView = (TextView) activityReference.get().findViewById(2131231676);
                    setLabelColor(textView, (totalRecords > 1) && ChartUtils.countRecords(activity, selectedId) > 0);
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230848);
                if (buttonResource != null) {
                    buttonResource.setEnabled((totalRecords > 1) && ChartUtils.countRecords(activity, selectedId) > 0);
                    textView = (TextView) activityReference.get().findViewById(2131231681);
                    setLabelColor(textView, (totalRecords > 1) && ChartUtils.countRecords(activity, selectedId) > 0);
                }

                //-------------------------------------------------------------------------------------------------------
                // update record count
                //-------------------------------------------------------------------------------------------------------
                recordCount = ChartUtils.longToString(recordList.size());
                recordCount = activityReference.get().getString(2131690809) + " " + recordCount;
                // show N rows and the 24h average
                recordCount += " / 24h-\u2205: " + ChartUtils.formatThreeDecimals(balance);
                textView = (TextView) activityReference.get().findViewById(2131231897);
                if (textView != null) {
                    textView.setText(recordCount);
                }
                // restore the list position
                ListView listView;
                listView = (ListView) activityReference.get().findViewById(2131231392);
                if (listView != null) {
                    // listScrollPosition is static and also set by command 2, so the last scroll
                    // target survives list reloads.
                    listView.setSelection(listScrollPosition);
                }
                // display proper list title
                textView = (TextView) activityReference.get().findViewById(2131231890);
                if (textView != null) {
                    textView.setText(2131690675);
                }
            } else if (messageCommand == 2) {
                // Command 2 scrolls to a row. arg1 carries the row ID and must be non-negative. It
                // is an int compared with the long row ID, so a row whose ID is beyond int range
                // can never be matched.
                if (messageType > -1) {
                    // we have a valid list ID
                    ListView listView = (ListView) activityReference.get().findViewById(2131231392);
                    if (listView == null) {
                        return;
                    }
                    if (recordList.isEmpty()) {
                        return;
                    }
                    // look for the row with the given ID and scroll to it
                    int itemCount;
                    int recordStart = 0; // set once the row is found
                    // recordStart acts as a found flag and the loop stops at the first matching
                    // row. Null entries are skipped. If no row matches, listScrollPosition keeps
                    // its old value and nothing scrolls.
                    for (itemCount = 0; (recordStart == 0) && (itemCount < recordList.size()); itemCount++) {
                        DataPoint record = recordList.get(itemCount);
                        if (record != null) {
                            whichRow = record.getRowId();
                            if (whichRow == messageType) {
                                recordStart++;
                            }
                        }
                        if (recordStart == 0) {
                            continue;
                        }
                        listScrollPosition = itemCount;
                        listView.setSelection(listScrollPosition);
                        break;
                    }
                }
            }
        }

        /**
         * convert boolean to text color
         */
        private void setLabelColor(TextView label, boolean condition) {

            if (label != null) {
                if (condition) {
                    label.setTextColor(activeTextColor);
                } else {
                    label.setTextColor(colorHint);
                }
            }

        }
    }

    /**
     * View holder for SummaryAdapter. Any view missing from the inflated layout stays null, and
     * every use checks for null. This holder also has balance and avg_daily, which
     * RecordCardHolder lacks.
     */
    private static class ChartHolder {
        TextView reading_index;
        TextView date_short;
        TextView date_long;
        TextView comment;
        TextView value2;
        TextView units;
        TextView price;
        TextView grid_charge;
        TextView balance;
        TextView avg_daily;
        TextView diff;
        TextView per_diem;
        TextView percent;
        TextView interval;
        TextView exp_days;
        TextView label;
        LinearLayout layout_date;
        RelativeLayout layout_label;
        ImageView image_icon;
    }

    /**
     * View holder for ItemAdapter: the same fields as ChartHolder without balance and avg_daily.
     */
    private static class RecordCardHolder {
        TextView reading_index;
        TextView date_short;
        TextView date_long;
        TextView comment;
        TextView value2;
        TextView units;
        TextView price;
        TextView grid_charge;
        TextView diff;
        TextView per_diem;
        TextView percent;
        TextView interval;
        TextView exp_days;
        TextView label;
        LinearLayout layout_date;
        RelativeLayout layout_label;
        ImageView image_icon;
    }

    /**
     * custom adapter showing the records together with their computed values
     */
    private class SummaryAdapter extends ArrayAdapter<DataPoint> {
        String scratchText;
        int i;
        double lastAmount;
        private final int layoutResId;
        private final List<DataPoint> items;
        private final LayoutInflater inflater;

        SummaryAdapter(Context context, int textViewResourceId, List<DataPoint> objects) {
            super(context, textViewResourceId, objects);
            layoutResId = textViewResourceId;
            items = objects;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public DataPoint getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh holder is made on every call, but a recycled view replaces it with the one
            // stored in its tag.
            ChartHolder holder = new ChartHolder();
            DataPoint record;
            double trendLimit;


            if (convertView == null) {
                convertView = this.inflater.inflate(layoutResId, null);
                holder.reading_index = (TextView) convertView.findViewById(2131231804);
                holder.date_short = (TextView) convertView.findViewById(2131231981);
                holder.date_long = (TextView) convertView.findViewById(2131231828);
                holder.comment = (TextView) convertView.findViewById(2131231750);
                holder.value2 = (TextView) convertView.findViewById(2131232029);
                holder.units = (TextView) convertView.findViewById(2131232019);
                holder.price = (TextView) convertView.findViewById(2131232034);
                holder.grid_charge = (TextView) convertView.findViewById(2131232022);
                holder.balance = (TextView) convertView.findViewById(2131232032);
                holder.avg_daily = (TextView) convertView.findViewById(2131232020);
                holder.diff = (TextView) convertView.findViewById(2131231707);
                holder.per_diem = (TextView) convertView.findViewById(2131231985);
                holder.percent = (TextView) convertView.findViewById(2131232033);
                holder.interval = (TextView) convertView.findViewById(2131231956);
                holder.exp_days = (TextView) convertView.findViewById(2131231856);
                holder.label = (TextView) convertView.findViewById(2131231862);
                holder.layout_date = (LinearLayout) convertView.findViewById(2131231328);
                holder.layout_label = (RelativeLayout) convertView.findViewById(2131231368);
                holder.image_icon = (ImageView) convertView.findViewById(2131231187);
                convertView.setTag(holder);

            } else {
                // Recycled views must come from this adapter; a tag of another holder type fails
                // the cast.
                holder = (ChartHolder) convertView.getTag();
            }

            record = (DataPoint) getItem(position);
            if (record != null) {

                //--------------------------- data content
                if (holder.reading_index != null) {
                    holder.reading_index.setText(record.formatDate());
                }

                if (holder.date_short != null) {
                    // getText returns a CharSequence; concatenating it with a String keeps only
                    // the plain text.
                    scratchText = record.formatDateShort() + " " + getText(2131690579);
                    holder.date_short.setText(scratchText);
                }

                if (holder.date_long != null) {
                    holder.date_long.setText(record.formatDateLong());
                }
                if (holder.comment != null) {
                    scratchText = "#" + record.getCounterNumber();
                    holder.comment.setText(scratchText);
                }
                if (holder.value2 != null) {
                    scratchText = ChartUtils.formatWithPrecision(record.getValueTwo(), precision);
                    holder.value2.setText(scratchText);
                }

                if (holder.units != null) {
                    holder.units.setText(record.getUnit());
                }

                if (holder.price != null) {
                    // A unit price of exactly 12345.09876 shows an empty price field.
                    if (record.getUnitPrice() != 12345.09876) {
                        // The price uses priceDecimals as its precision (1 unless changed); the
                        // other values use precision (4 unless changed).
                        scratchText = ChartUtils.formatWithPrecision(record.getUnitPrice(), priceDecimals);
                    } else {
                        scratchText = ChartUtils.emptyString();
                    }
                    holder.price.setText(scratchText);
                }
                if (holder.grid_charge != null) {
                    holder.grid_charge.setText(record.getUnitSuffix());
                }

                if (holder.balance != null) {
                    // lastAmount is an adapter field reused as scratch across rows and columns.
                    lastAmount = record.getValueTwo();
                    // Balance column is conversionFactor × (valueTwo + conversionOffset). Example: 2 × (3 +
                    // 0.5) = 7.
                    lastAmount = conversionFactor * (lastAmount + conversionOffset);
                    scratchText = ChartUtils.formatWithPrecision(lastAmount, precision);
                    holder.balance.setText(scratchText);
                }

                if (holder.avg_daily != null) {

                    holder.avg_daily.setText(dateLabel);
                }

                if (holder.diff != null) {
                    lastAmount = record.getValue();
                    scratchText = "\u2205 " + ChartUtils.formatTwoDecimals(lastAmount);
                    holder.diff.setText(scratchText);
                    // color depends on whether the value is above the average
                    if (lastAmount > balance) {
                        if (counterCategory == 2) {
                            holder.diff.setTextColor(colorHighlight);
                        } else {
                            holder.diff.setTextColor(colorMuted);
                        }
                    } else {
                        if (counterCategory == 2) {
                            holder.diff.setTextColor(colorMuted);
                        } else {
                            holder.diff.setTextColor(colorHighlight);
                        }
                    }
                }
                // show delta
                if (holder.per_diem != null) {
                    scratchText = ChartUtils.formatTwoDecimals(record.getSecondaryChange()) + " " + getString(2131690425);
                    scratchText = "\u0394 " + scratchText;
                    holder.per_diem.setText(scratchText);
                }
                // show delta
                if (holder.percent != null) {
                    scratchText = ChartUtils.formatWithPrecision(record.getPercentChange(), precision);
                    scratchText = "\u0394 " + scratchText;
                    holder.percent.setText(scratchText);
                }

                //-----counters names / labels and icons
                if (holder.interval != null) {
                    // Only the part of the counter type before MainActivity.SEPARATOR is
                    // shown. The extra field is visible only when the delimiter is present. When
                    // getLayoutDesign() is 2, its background depends on whether getImageSize for the
                    // row exceeds 1.
                    i = record.getCounterType().indexOf(MainActivity.SEPARATOR);
                    if (i > -1) {
                        scratchText = record.getCounterType().substring(0, i);
                        if (holder.exp_days != null) {
                            if (ChartUtils.settings.getLayoutDesign() == 2) {
                                i = recordStore.getImageSize(record.getRowId());
                                // check if > 1
                                if (i > 1) {
                                    holder.exp_days.setBackgroundResource(2131165663);
                                } else {
                                    holder.exp_days.setBackgroundResource(2131165664);
                                }
                            }
                            holder.exp_days.setVisibility(View.VISIBLE);
                        }
                    } else {
                        scratchText = record.getCounterType();
                        // don't show if no delimiter was found
                        if (holder.exp_days != null) {
                            holder.exp_days.setVisibility(View.GONE);
                        }
                    }
                    holder.interval.setText(scratchText);
                }
                if (holder.layout_label != null) {
                    // The trend area is visible only in counterCategory 0. Other modes hide it with
                    // GONE.
                    if (counterCategory == 0) {
                        if (holder.image_icon != null) {
                            // A cost share within 2% of the value's magnitude counts as no change.
                            // Example: value 250 gives a limit of 5, so 4 shows the no-change icon
                            // and 6 the positive one. For value 0, only a cost share of exactly 0
                            // counts as no change.
                            trendLimit = Math.abs(record.getValue() / 100.0 * 2.0);
                            if (Math.abs(record.getCostShare()) <= trendLimit) {
                                // no change
                                holder.image_icon.setImageResource(2131165485);
                            } else if (record.getCostShare() > 0) {
                                holder.image_icon.setImageResource(2131165487);

                            } else {
                                holder.image_icon.setImageResource(2131165482);
                            }
                        }
                        holder.layout_label.setVisibility(View.VISIBLE);
                    } else {
                        holder.layout_label.setVisibility(View.GONE);
                    }
                }

                //-----position
                if (holder.layout_date != null) {
                    // Background of the date area is chosen from the record's flag.
                    applyCellBackground(holder.layout_date, record.getFlag());
                }
                //-----label
                if (holder.label != null) {
                    holder.label.setText(ChartUtils.formatSixDigits(record.getRowId()));
                }
            }
            return convertView;
        }
    }


    /**
     * create a custom layout adapter to show fetched items
     */
    private class ItemAdapter extends ArrayAdapter<DataPoint> {
        int i;
        String scratchText = "";
        private final int layoutResId;
        private final List<DataPoint> items;
        private final LayoutInflater inflater;

        ItemAdapter(Context context, int textViewResourceId, List<DataPoint> objects) {
            super(context, textViewResourceId, objects);
            layoutResId = textViewResourceId;
            items = objects;

            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public DataPoint getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RecordCardHolder holder = new RecordCardHolder();
            DataPoint record;
            double trendLimit;


            if (convertView == null) {
                convertView = this.inflater.inflate(layoutResId, null);
                holder.reading_index = (TextView) convertView.findViewById(2131231804);
                holder.date_short = (TextView) convertView.findViewById(2131231981);
                holder.date_long = (TextView) convertView.findViewById(2131231828);
                holder.comment = (TextView) convertView.findViewById(2131231750);
                holder.value2 = (TextView) convertView.findViewById(2131232029);
                holder.units = (TextView) convertView.findViewById(2131232019);
                holder.price = (TextView) convertView.findViewById(2131232034);
                holder.grid_charge = (TextView) convertView.findViewById(2131232022);
                holder.diff = (TextView) convertView.findViewById(2131231707);
                holder.per_diem = (TextView) convertView.findViewById(2131231985);
                holder.percent = (TextView) convertView.findViewById(2131232033);
                holder.interval = (TextView) convertView.findViewById(2131231956);
                holder.exp_days = (TextView) convertView.findViewById(2131231856);
                holder.label = (TextView) convertView.findViewById(2131231862);
                holder.layout_date = (LinearLayout) convertView.findViewById(2131231328);
                holder.layout_label = (RelativeLayout) convertView.findViewById(2131231368);
                holder.image_icon = (ImageView) convertView.findViewById(2131231187);
                convertView.setTag(holder);
            } else {
                holder = (RecordCardHolder) convertView.getTag();
            }

            record = (DataPoint) getItem(position);

            if (record != null) {
                //--------------------------- data content
                if (holder.reading_index != null) {
                    holder.reading_index.setText(record.formatDate());
                }

                if (holder.date_short != null) {
                    scratchText = record.formatDateShort() + " " + getText(2131690579);
                    holder.date_short.setText(scratchText);
                }

                if (holder.date_long != null) {
                    holder.date_long.setText(record.formatDateLong());
                }
                if (holder.comment != null) {
                    scratchText = "#" + record.getCounterNumber();
                    holder.comment.setText(scratchText);
                }
                if (holder.value2 != null) {
                    scratchText = ChartUtils.formatWithPrecision(record.getValueTwo(), precision);
                    holder.value2.setText(scratchText);
                }

                if (holder.units != null) {
                    holder.units.setText(record.getUnit());
                }

                if (holder.price != null) {
                    if (record.getUnitPrice() != 12345.09876) {
                        scratchText = ChartUtils.formatWithPrecision(record.getUnitPrice(), priceDecimals);
                    } else {
                        scratchText = ChartUtils.emptyString();
                    }
                    holder.price.setText(scratchText);
                }
                if (holder.grid_charge != null) {
                    holder.grid_charge.setText(record.getUnitSuffix());
                }

                if (holder.diff != null) {
                    // A local is used here where SummaryAdapter reuses its lastAmount field; the
                    // coloring rule is the same.
                    double recordValue = record.getValue();
                    scratchText = "\u2205 " + ChartUtils.formatTwoDecimals(recordValue);
                    holder.diff.setText(scratchText);
                    // color depends on whether the value is above the average
                    if (recordValue > balance) {
                        if (counterCategory == 2) {
                            holder.diff.setTextColor(colorHighlight);
                        } else {
                            holder.diff.setTextColor(colorMuted);
                        }
                    } else {
                        if (counterCategory == 2) {
                            holder.diff.setTextColor(colorMuted);
                        } else {
                            holder.diff.setTextColor(colorHighlight);
                        }
                    }
                }
                // show delta
                if (holder.per_diem != null) {
                    scratchText = ChartUtils.formatTwoDecimals(record.getSecondaryChange()) + " " + getString(2131690425);
                    scratchText = "\u0394 " + scratchText;
                    holder.per_diem.setText(scratchText);
                }
                // show delta
                if (holder.percent != null) {
                    scratchText = ChartUtils.formatWithPrecision(record.getPercentChange(), precision);
                    scratchText = "\u0394 " + scratchText;
                    holder.percent.setText(scratchText);
                }

                //-----counters names / labels and icons
                if (holder.interval != null) {
                    // Same split rule as in SummaryAdapter: only the text before the delimiter is
                    // shown, and the extra field is hidden when the delimiter is absent.
                    i = record.getCounterType().indexOf(MainActivity.SEPARATOR);
                    if (i > -1) {
                        scratchText = record.getCounterType().substring(0, i);
                        if (holder.exp_days != null) {
                            if (ChartUtils.settings.getLayoutDesign() == 2) {
                                i = recordStore.getImageSize(record.getRowId());
                                // check if > 1
                                if (i > 1) {
                                    holder.exp_days.setBackgroundResource(2131165663);
                                } else {
                                    holder.exp_days.setBackgroundResource(2131165664);
                                }
                            }
                            holder.exp_days.setVisibility(View.VISIBLE);
                        }
                    } else {
                        scratchText = record.getCounterType();
                        // don't show if no delimiter was found
                        if (holder.exp_days != null) {
                            holder.exp_days.setVisibility(View.GONE);
                        }
                    }
                    holder.interval.setText(scratchText);
                }
                if (holder.layout_label != null) {
                    if (counterCategory == 0) {
                        if (holder.image_icon != null) {
                            // The 2% no-change threshold must match SummaryAdapter so both lists
                            // show the same icons.
                            trendLimit = Math.abs(record.getValue() / 100.0 * 2.0);
                            if (Math.abs(record.getCostShare()) <= trendLimit) {
                                // no change
                                holder.image_icon.setImageResource(2131165485);
                            } else if (record.getCostShare() > 0) {
                                holder.image_icon.setImageResource(2131165487);

                            } else {
                                holder.image_icon.setImageResource(2131165482);
                            }
                        }
                        holder.layout_label.setVisibility(View.VISIBLE);
                    } else {
                        holder.layout_label.setVisibility(View.GONE);
                    }
                }

                //-----position
                if (holder.layout_date != null) {
                    applyCellBackground(holder.layout_date, record.getFlag());
                }
                //-----label
                if (holder.label != null) {
                    holder.label.setText(ChartUtils.formatSixDigits(record.getRowId()));
                }
            }
            return convertView;
        }
    }

    private class ApplianceAdapter extends ArrayAdapter<ConsumptionStats> {
        private final int rowLayoutRes;
        private final List<ConsumptionStats> itemList;
        private final LayoutInflater layoutInflater;
        
        ApplianceAdapter(Context context, int rowLayout, List<ConsumptionStats> items) {
            super(context, rowLayout, items);
            this.rowLayoutRes = rowLayout;
            this.itemList = items;
            this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        @Override
        public ConsumptionStats getItem(int position) {
            return this.itemList.get(position);
        }
        
        @Override
        public int getCount() {
            return this.itemList.size();
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RecordDataActivity.RowHolder holder = new RecordDataActivity.RowHolder();
            if (convertView == null) {
                // Inflating with a null parent means the row root's own layout parameters are not
                // applied.
                convertView = this.layoutInflater.inflate(this.rowLayoutRes, null);
                holder.rowContainer = convertView.findViewById(R.id.layoutRow);
                holder.detailContainer = convertView.findViewById(R.id.layoutDetail);
                holder.titleView = convertView.findViewById(R.id.textTitle);
                holder.dateView = convertView.findViewById(R.id.textDate);
                holder.valueView = convertView.findViewById(R.id.textValue);
                holder.unitView = convertView.findViewById(R.id.textUnit);
                holder.timeView = convertView.findViewById(R.id.textTime);
                holder.warningView = convertView.findViewById(R.id.infoText);
                holder.badgeView = convertView.findViewById(R.id.infoText2);
                holder.flagView = convertView.findViewById(R.id.infoText3);
                holder.tagView = convertView.findViewById(R.id.infoText4);
                holder.iconView = convertView.findViewById(R.id.iconImage);
                convertView.setTag(holder);
            } else {
                holder = (RecordDataActivity.RowHolder) convertView.getTag();
            }
            ConsumptionStats item = this.getItem(position);
            if (item != null) {
                if (holder.titleView != null) {
                    holder.titleView.setText(item.getCounterNumber());
                    // The selected row's background wins over the archived background, which wins
                    // over the normal one. Each has one variant per colour scheme, with the
                    // default branch for any scheme other than 1 or 2.
                    if (RecordDataActivity.this.counterSelection == position) {
                        switch (ChartUtils.settings.getLayoutDesign()) {
                            case 1:
                                holder.rowContainer.setBackgroundResource(2131165585);
                                break;
                            case 2:
                                holder.rowContainer.setBackgroundResource(2131165586);
                                break;
                            default:
                                holder.rowContainer.setBackgroundResource(2131165583);
                                break;
                        }
                    } else if (item.isArchived()) {
                        switch (ChartUtils.settings.getLayoutDesign()) {
                            case 1:
                                holder.rowContainer.setBackgroundResource(2131165595);
                                break;
                            case 2:
                                holder.rowContainer.setBackgroundResource(2131165596);
                                break;
                            default:
                                holder.rowContainer.setBackgroundResource(2131165594);
                                break;
                        }
                    } else {
                        switch (ChartUtils.settings.getLayoutDesign()) {
                            case 1:
                                holder.rowContainer.setBackgroundResource(2131165588);
                                break;
                            case 2:
                                holder.rowContainer.setBackgroundResource(2131165591);
                                break;
                            default:
                                holder.rowContainer.setBackgroundResource(2131165587);
                                break;
                        }
                    }
                }
                if (item.isPaid()) {
                    holder.warningView.setVisibility(View.VISIBLE);
                } else {
                    holder.warningView.setVisibility(View.GONE);
                }
                if (item.isArchived()) {
                    holder.badgeView.setVisibility(View.VISIBLE);
                } else {
                    holder.badgeView.setVisibility(View.GONE);
                }
                if (item.isVerified()) {
                    holder.flagView.setVisibility(View.VISIBLE);
                } else {
                    holder.flagView.setVisibility(View.GONE);
                }
                if (item.isEnabled()) {
                    holder.tagView.setVisibility(View.VISIBLE);
                } else {
                    holder.tagView.setVisibility(View.GONE);
                }
                if (item.getTariffIndex(true) < 10000) {
                    holder.detailContainer.setVisibility(View.VISIBLE);
                } else {
                    holder.detailContainer.setVisibility(View.GONE);

                }
                if (holder.dateView != null) {
                    holder.dateView.setText(item.getCounterLabel());
                }
                if (holder.valueView != null) {
                    holder.valueView.setText(item.getReference());
                }
                if (holder.unitView != null) {
                    holder.unitView.setText(item.getLocation());
                }
                if (holder.timeView != null) {
                    String text = RecordDataActivity.this.getString(2131690809) + " " + ChartUtils.longToString(item.getSortOrder());
                    holder.timeView.setText(text);
                }
                ChartUtils.setIconForCounterType(holder.iconView, ChartUtils.getCategoryIndex(item.getTariffIndex(true)));
            }
            return convertView;
        }
    }
    
    private static class RowHolder {
        TextView titleView;
        TextView dateView;
        TextView valueView;
        TextView unitView;
        TextView timeView;
        ImageView iconView;
        LinearLayout rowContainer;
        LinearLayout detailContainer;
        TextView warningView;
        TextView badgeView;
        TextView flagView;
        TextView tagView;
    }
    
    /**
     * Loads the records for the current counter into recordList in the background. In action mode
     * 4 it instead restores a backup or builds a combined series from all counters, weighted by
     * each counter's average.
     */
    public static class LoadImageTask
            extends AsyncTask<Long, Void, Void>
    {
        int totalSteps = 0;
        int completedSteps = 0;
        double progressPercent;
        long selectedTimestamp = -1L;
        
        @Override
        protected void onPreExecute() {}
        
        @Override
        protected Void doInBackground(Long... args) {
            double[] metrics;
            DataPoint point;
            String statusLabel;
            long counterRowId;
            List<DataPoint> loadedData;
            int periodType;
            List<ConsumptionStats> activeCounters;
            double durationMinutes;
            double interpolated;
            ConsumptionStats counterStats;
            double endpointRate;
            // With no argument, selectedTimestamp stays -1 and onPostExecute sends no record
            // message.
            if (args.length == 1) {
                this.selectedTimestamp = args[0];
            }
            if (counterCategory != 4) {
                this.totalSteps = RecordDataActivity.recordStore.countByCounterNumber(placeholder);
                loadedData = RecordDataActivity.recordStore.listWithConversion(placeholder,-1,0.0,false,"","");
                recordList.addAll(loadedData);
                // Only the temporary list is emptied. Its records are still referenced from
                // recordList.
                ChartUtils.clearList(loadedData);
                if (recordList.size() > 1) {
                    // Runs from the end down to index 1, so each entry gets its differences
                    // against the entry that follows it. The last entry keeps whatever values it
                    // was created with.
                    for (int g = recordList.size() - 1; g > 0; g--) {
                        metrics = ChartUtils.computeDifferences(recordList.get(g - 1).getDateTime(), recordList.get(g - 1).getValueTwo(), recordList.get(g - 1).getValue(), recordList.get(g).getDateTime(), recordList.get(g).getValueTwo(), recordList.get(g).getValue());
                        recordList.get(g - 1).setSecondaryChange(metrics[0]);
                        recordList.get(g - 1).setPercentChange(metrics[1]);
                        recordList.get(g - 1).setCostShare(metrics[2]);
                    }
                }
            } else {
                boolean hasBackup = false;
                if (ChartUtils.backupFileExists(RecordDataActivity.appContext)) {
                    loadedData = ChartUtils.readCachedRecords(RecordDataActivity.appContext, selectedId, placeholder, counterName);
                    if (loadedData != null) {
                        hasBackup = true;
                        recordList.addAll(loadedData);
                        ChartUtils.clearList(loadedData);
                        // With a backup, progress is counted in backup entries and no combined
                        // series is built below.
                        this.totalSteps = recordList.size();
                    }
                }
                List<ConsumptionStats> counters = ChartUtils.settings.getItems();
                if (!counters.isEmpty()) {
                    ChartUtils.resetCounterValues();
                    ChartUtils.applyStoredValues(storedValues);
                    for (int l = 0; l < counters.size(); l++) {
                        counterStats = counters.get(l);
                        // A counter whose average is 0.0 is skipped here and in every later loop.
                        // The average is the weight applied to its values, so a zero weight would
                        // add nothing.
                        if (counterStats != null && counterStats.getAverage() != 0.0) {
                            statusLabel = counterStats.getCounterNumber();
                            counterRowId = counterStats.getRecordId();
                            periodType = counterStats.getTariffIndex(false);
                            loadedData = ChartUtils.loadCounterRecords(RecordDataActivity.recordStore,statusLabel,statusLabel,counterRowId, ChartUtils.emptyString(),periodType);
                            // A regression needs at least two readings. Counters with fewer keep
                            // the minimum, maximum and median they had before this loop.
                            if (loadedData.size() > 1) {
                                durationMinutes = loadedData.get(loadedData.size() - 1).getTimestamp() / 60000.0;
                                metrics = ChartUtils.linearRegression(loadedData,0,4,0.0,durationMinutes,0.0,1);
                                ChartUtils.clearList(loadedData);
                                // These three fields are reused as the extrapolation line: minimum
                                // is the last history timestamp in minutes, maximum the value
                                // there, median the change per minute. Example: maximum 1200,
                                // median 0.01 and a target 600 minutes after minimum give 1200 +
                                // 0.01 × 600 = 1206.
                                counterStats.setMinimum(durationMinutes);
                                counterStats.setMaximum(metrics[0]);
                                counterStats.setMedian(metrics[1]);
                            }
                        }
                    }
                }
                if (!hasBackup) {
                    activeCounters = ChartUtils.settings.getItems();
                    // With no counters there is nothing to merge. A cancelled run still discards
                    // its partial list before returning.
                    if (activeCounters.isEmpty()) {
                        if (isCancelled()) {
                            ChartUtils.clearList(recordList);
                            if (RecordDataActivity.itemAdapter != null) {
                                RecordDataActivity.itemAdapter.notifyDataSetChanged();
                            }
                            if (RecordDataActivity.summaryAdapter != null) {
                                RecordDataActivity.summaryAdapter.notifyDataSetChanged();
                            }
                        }
                        return null;
                    }
                    metrics = new double[3];
                    long latestTimestamp = 0L;
                    for (int j = 0; j < activeCounters.size(); j++) {
                        counterStats = activeCounters.get(j);
                        if (counterStats != null && counterStats.getAverage() != 0.0) {
                            this.totalSteps += RecordDataActivity.recordStore.countByCounterNumber(counterStats.getCounterNumber());
                            long maxTimestamp = ChartUtils.parseMillis(RecordDataActivity.recordStore.getMaxDateTimeRaw(counterStats.getCounterNumber()));
                            // latestTimestamp ends as the newest last reading over all weighted
                            // counters and bounds the loop below.
                            if (latestTimestamp == 0 || maxTimestamp > latestTimestamp) {
                                latestTimestamp = maxTimestamp;
                            }
                        }
                    }
                    long currentStart = 0L;
                    // step through the earliest next reading of all counters and build a summed record for each
                    while (currentStart <= latestTimestamp) {
                        if (isCancelled()) {
                            break;
                        }
                        long nextBoundary = 0L;
                        for (int k = 0; k < activeCounters.size(); k++) {
                            counterStats = activeCounters.get(k);
                            if (counterStats != null && counterStats.getAverage() != 0.0) {
                                point = RecordDataActivity.recordStore.findFirstAfter(
                                        counterStats.getCounterNumber(),
                                        currentStart);
                                if (point != null) {
                                    // Zero means no boundary found yet, so a reading whose
                                    // timestamp is 0 would be treated as none.
                                    if (nextBoundary == 0) {
                                        nextBoundary = point.getTimestamp();
                                    } else if (point.getTimestamp() < nextBoundary) {
                                        nextBoundary = point.getTimestamp();
                                    }
                                }
                            }
                        }
                        if (nextBoundary > 0) {
                            // valueTwo starts at 0 and collects each counter's weighted value at
                            // this boundary.
                            final DataPoint syntheticRec = new DataPoint(ChartUtils.formatDbDateTime(nextBoundary), placeholder, 0.0, counterName, 0.0, "", "", 0, 0.0, "", 0L);
                            int countersApplied = 0;
                            for (int m = 0; m < activeCounters.size(); m++) {
                                counterStats = activeCounters.get(m);
                                if (counterStats != null && counterStats.getAverage() != 0.0) {
                                    point = RecordDataActivity.recordStore.findFirstAfter(counterStats.getCounterNumber(), currentStart);
                                    double activeAdd = 1;
                                    double subAdd = 0;
                                    // Only enabled counters get a factor and an offset. A comma
                                    // decimal separator is turned into a point first, and that
                                    // change is written back to the counter. A non-numeric text
                                    // gives 1 for both.
                                    if (counterStats.isEnabled()) {
                                        counterStats.setCategory(counterStats.getCategory().replace(',', '.'));
                                        if (ChartUtils.isNumeric(counterStats.getCategory())) {
                                            activeAdd = ChartUtils.parseDecimal(counterStats.getCategory());
                                        } else {
                                            activeAdd = 1;
                                        }
                                        counterStats.setPeriodLabel(counterStats.getPeriodLabel().replace(',', '.'));
                                        if (ChartUtils.isNumeric(counterStats.getPeriodLabel())) {
                                            subAdd = ChartUtils.parseDecimal(counterStats.getPeriodLabel());
                                        } else {
                                            subAdd = 1;
                                        }
                                    }
                                    if (point != null) {
                                        if (point.getTimestamp() == syntheticRec.getTimestamp()) {
                                            // Factor and offset are applied only to readings that
                                            // fall exactly on the boundary. Example: reading 100,
                                            // offset 0.5, factor 2 and average 1 add 2 × 100.5 × 1
                                            // = 201.
                                            interpolated = activeAdd * (point.getValueTwo() + subAdd);
                                            syntheticRec.setValueTwo(syntheticRec.getValueTwo() + interpolated * counterStats.getAverage());
                                            countersApplied++;
                                            this.completedSteps++;
                                        } else if (point.getTimestamp() > syntheticRec.getTimestamp()) {
                                            // Linear interpolation between the last reading before
                                            // currentStart and the next reading. Example: 100 at
                                            // t=0 and 150 at t=10 give 100 + 0.4 × 50 = 120 at
                                            // t=4.
                                            DataPoint previousPoint = RecordDataActivity.recordStore.findLastBefore(
                                                    counterStats.getCounterNumber(),
                                                    currentStart);
                                            if (previousPoint != null) {
                                                interpolated = (double) (syntheticRec.getTimestamp() - previousPoint.getTimestamp());
                                                interpolated = interpolated / (double) (point.getTimestamp() - previousPoint.getTimestamp());
                                                interpolated = interpolated * (point.getValueTwo() - previousPoint.getValueTwo()) + previousPoint.getValueTwo();
                                                syntheticRec.setValueTwo(syntheticRec.getValueTwo() + interpolated * counterStats.getAverage());
                                            } else {
                                                interpolated = counterStats.getMaximum() + counterStats.getMedian() * ((double) nextBoundary / 60000.0 - counterStats.getMinimum());
                                                syntheticRec.setValueTwo(syntheticRec.getValueTwo() + interpolated * counterStats.getAverage());
                                            }
                                        }
                                    } else {
                                        interpolated = counterStats.getMaximum() + counterStats.getMedian() * ((double) nextBoundary / 60000.0 - counterStats.getMinimum());
                                        syntheticRec.setValueTwo(syntheticRec.getValueTwo() + interpolated * counterStats.getAverage());
                                    }
                                }
                            }
                            // countersApplied counts only exact hits, not interpolated or
                            // extrapolated counters. It picks the singular or plural label for the
                            // type text.
                            if (countersApplied == 1) {
                                statusLabel = RecordDataActivity.appContext.getString(2131690745);
                            } else {
                                statusLabel = RecordDataActivity.appContext.getString(2131690746);
                            }
                            syntheticRec.setCounterType(ChartUtils.longToString(countersApplied) + " " + statusLabel);
                            // The flag is 0 for more than five exact hits, otherwise the hit count
                            // plus 1000. For example, three hits give 1003.
                            if (countersApplied > 5) {
                                countersApplied = 0;
                            } else {
                                countersApplied += 1000;
                            }
                            syntheticRec.setFlag(countersApplied);
                            // recordList.get(0) is the previous combined record, since each new
                            // one is inserted at the front. The first combined record gets no rate
                            // or differences.
                            if (!recordList.isEmpty()) {
                                endpointRate = ChartUtils.computeRatePerDay(4, syntheticRec.getDateTime(), syntheticRec.getValueTwo(),
                                    recordList.get(0).getDateTime(), recordList.get(0).getValueTwo());
                                syntheticRec.setValue(endpointRate);
                                metrics = ChartUtils.computeDifferences(syntheticRec.getDateTime(), syntheticRec.getValueTwo(), syntheticRec.getValue(),
                                    recordList.get(0).getDateTime(), recordList.get(0).getValueTwo(), recordList.get(0).getValue());
                                syntheticRec.setSecondaryChange(metrics[0]);
                                syntheticRec.setPercentChange(metrics[1]);
                                syntheticRec.setCostShare(metrics[2]);
                            }
                            // Inserting at the front leaves the list newest first, the same order
                            // the difference loop above assumes.
                            recordList.add(0, syntheticRec);
                            // The loop advances only if findFirstAfter returns a reading later
                            // than currentStart. A reading at exactly currentStart would repeat
                            // the same boundary.
                            currentStart = nextBoundary;
                        } else {
                            // No counter has a later reading, so this ends the loop.
                            currentStart = latestTimestamp + 1;
                        }
                        this.publishProgress();
                    }
                    if (!isCancelled()) {
                        if (!recordList.isEmpty()) {
                            RecordDataActivity.exportDataFile(selectedId, recordList);
                        }
                    }
                }
            }
            return null;
        }

        /**
         * A cancelled run discards whatever was collected, so no partial series is shown. It runs on
         * the main thread, where the lists may be told.
         */
        @Override
        protected void onCancelled(Void param) {
            ChartUtils.clearList(recordList);
            if (RecordDataActivity.itemAdapter != null) {
                RecordDataActivity.itemAdapter.notifyDataSetChanged();
            }
            if (RecordDataActivity.summaryAdapter != null) {
                RecordDataActivity.summaryAdapter.notifyDataSetChanged();
            }
        }
        
        @Override
        protected void onProgressUpdate(Void... param ) {
            super.onProgressUpdate();
            if (RecordDataActivity.progressBar != null) {
                // With totalSteps 0 the quotient is NaN or infinite. The int cast then gives 0 or
                // Integer.MAX_VALUE, and setProgress clamps the value to the bar's range.
                this.progressPercent = (double)this.completedSteps / (double)this.totalSteps * 100.0;
                RecordDataActivity.progressBar.setProgress((int)this.progressPercent);
            }
        }
        
        @Override
        protected void onPostExecute(Void param) {
            super.onPostExecute(param);
            if (RecordDataActivity.itemAdapter != null) {
                RecordDataActivity.itemAdapter.notifyDataSetChanged();
            }
            if (RecordDataActivity.summaryAdapter != null) {
                RecordDataActivity.summaryAdapter.notifyDataSetChanged();
            }
            // Modes 0 and 4 use the rate between the last and first entries of the list. Other
            // modes average the positive values. Fewer than two entries give 0.
            if (recordList.size() > 1) {
                if (counterCategory == 0 || counterCategory == 4) {
                    balance = ChartUtils.computeRatePerDay(RecordDataActivity.counterCategory, RecordDataActivity.recordList.get(recordList.size()-1).getDateTime(), RecordDataActivity.recordList.get(recordList.size()-1).getValueTwo(),
                            RecordDataActivity.recordList.get(0).getDateTime(), RecordDataActivity.recordList.get(0).getValueTwo());
                } else {
                    balance = ChartUtils.averagePositiveValue(recordList);
                }
            } else {
                balance = 0.0;
            }
            if (RecordDataActivity.balance == 12345.09876) {
                RecordDataActivity.balance = 0.0;
            }
            // Round-tripping through the three-decimal text keeps the stored value equal to what
            // is displayed.
            RecordDataActivity.balance = ChartUtils.parseDecimal(ChartUtils.formatThreeDecimals(RecordDataActivity.balance));
            // Rounding can yield -0.0, which compares equal to 0.0. Math.abs turns it into
            // positive zero.
            if (RecordDataActivity.balance == 0.0) {
                RecordDataActivity.balance = Math.abs(RecordDataActivity.balance);
            }
            Message messageSummary = Message.obtain();
            messageSummary.what = 1;
            // what=1 carries the action mode so the handler can pick the summary to show.
            messageSummary.arg1 = RecordDataActivity.counterCategory;
            uiHandler.sendMessage(messageSummary);
            if (this.selectedTimestamp > -1L) {
                Message messageRecord = Message.obtain();
                messageRecord.what = 2;
                // Message.arg1 is an int, so only the low 32 bits of the selected value are sent.
                messageRecord.arg1 = (int) this.selectedTimestamp;
                RecordDataActivity.uiHandler.sendMessage(messageRecord);
            }
        }
    }

    /**
     * Hides its layout once the animation finishes, so the view stays in place while it animates.
     */
    private static class HideFirstLayoutListener extends AnimatorListenerAdapter {
        final RecordDataActivity activity;
        final LinearLayout layout;

        HideFirstLayoutListener(RecordDataActivity recorddataactivity, LinearLayout linearlayout) {
            super();
            this.activity = recorddataactivity;
            this.layout = linearlayout;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            // GONE: the layout also gives up its space in the parent.
            this.layout.setVisibility(View.GONE);
        }
    }
}
