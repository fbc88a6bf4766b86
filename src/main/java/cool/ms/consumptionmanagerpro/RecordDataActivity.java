package cool.ms.consumptionmanagerpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecordDataActivity extends AppCompatActivity {
    private static Context appContext;
    private static ProgressBar progressBar;
    private static ConsumptionDatabase dbHelper;
    private static double sumTotal;
    private static int listIndex;
    private static int listOffset;
    private static UiHandler handler;
    private static final List<ConsumptionRecord> resultListCursor = new ArrayList<>();
    private static ItemAdapter adapter = null;
    private static SummaryAdapter adapterTotals = null;
    private static long resultsId = -1;
    private static String applianceName = "---";
    private static String emptyDataFiller = "---";
    private static int positionSelect = -1;
    private static int atPosition = 0;
    private static String searchText = "";
    public static int listScrollPosition = 0;
    private static boolean createFile = false;
    public static int editIndicator = 0;
    public static int viewMode = 0;
    private static int dialogCounter = 0;
    private static AlertDialog pendingAlert = null;
    private static AlertDialog alertWin = null;
    private int textColor;
    private int backGroundColor;
    private boolean listReady;
    private double resultValue;
    private double resultInput;
    private DatePickerFragment newDatePicker;
    private TimePickerFragment newTimePicker;
    private LoadTask loadTask = null;
    private DiagramSettings settings = new DiagramSettings();
    private final List<ConsumptionStats> filteredList = new ArrayList<>();
    private final List<ConsumptionStats> statsList = new ArrayList<>();
    private int filterValue = -1;
    private String inputName = "---";
    private String valueBeforeEdit = "---";
    private String inputNameBeforeEdit = "---";
    private boolean doNotCheck = false;
    private boolean doubleClick = true;
    private int fieldColumns = 4;
    private int groupColumns = 1;
    private boolean isReady = true;
    private boolean scrollItems = false;
    private boolean multiRowCountersOnly = false;
    private int counterHeader = 0;
    private long keyId = -1;
    private int editId = -1;
    private int triple = 0;
    private boolean changesOccured = false;
    private int saveSelect = -1;
    private long inputId = 0;
    private final String[] fieldValues = {"", "", "", "", ""};
    private int selectedRow = -1;
    private int showSummaryTotals = 0;
    private String savedValuePossible = "";
    private int returnToDiagram = 0;
    private boolean infoDialogOpen = false;
    // title resource of the open info dialog, or a negative code for the other dialogs
    private int infoDialogState = 0;
    private int infoDialogMessage = 0;
    private int infoDialogIcon = 0;
    private AlertDialog entryDialog = null;
    private AlertDialog menuDialog = null;
    private AlertDialog infoDialog = null;
    private AlertDialog confirmDialog = null;
    private Uri datUri = null;
    private String datFileName = "";
    private Bitmap photoPreview = null;
    private int image = 0;
    private boolean useCamera = false;
    private long itemId = -1;
    private boolean refreshNeeded = true;
    private byte[] fileBytes = null;
    private long finalFileSize = 0;
    private String cacheMimeType = "";
    private boolean openFileInputToo = false;
    private boolean importFile = false;
    private boolean pickValue = false;

    /**
     * Runs when the document picker returns. A cancelled pick, a missing intent or a missing URI
     * returns early and leaves every field unchanged.
     */
    private final ActivityResultLauncher<Intent> documentPicker = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
        if (result.getResultCode() != Activity.RESULT_OK) return;
        final Intent data = result.getData();
        if (data == null) return;

        datUri = data.getData();
        if (datUri == null) return;

        // The URI string goes into the settings summary and is saved right away, before the file
        // name is read.
        ConsumptionUtils.settings.setSummary(datUri.toString());
        ConsumptionUtils.saveCurrentRecord(this, false, false);
        // Keeps read access to the picked document so the stored URI can be opened again after a
        // restart.
        getContentResolver().takePersistableUriPermission(datUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try (Cursor cursor = getContentResolver().query(datUri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // getColumnIndex gives -1 when the provider has no display name column.
                // datFileName then keeps its previous value.
                if (nameIndex > -1) datFileName = cursor.getString(nameIndex);
            }
        }
        // Resets the per-file state so the next refresh starts on the new document: no cached
        // bytes, size 0, no selected item, and the input is opened too.
        image = 1000;
        itemId = -1;
        finalFileSize = 0;
        fileBytes = null;
        openFileInputToo = true;
        pickValue = false;
        refreshNeeded = true;
    });

    /**
     * The layout is picked by getMaxRows(). Values 1 and 2 have their own variants; any other
     * value uses the default one.
     */
    private void showOverwriteDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecordDataActivity.this);
        final View winDialog;
        switch (ConsumptionUtils.settings.getMaxRows()) {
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

        // Cancel, from a button or from back, clears dialogCounter and alertWin so no dialog
        // counts as open.
        dialog.setOnCancelListener(dialogInterface -> {
            dialogCounter = 0;
            alertWin = null;
            dialogInterface.dismiss();
        });
        ((Button) winDialog.findViewById(2131230891)).setOnClickListener(v -> {
            ConsumptionUtils.bannerState = 0;
            ConsumptionUtils.storeBannerState(getApplication().getBaseContext());
            RelativeLayout layout = findViewById(2131231204);
            if (layout != null) layout.setVisibility(View.INVISIBLE);
            dialog.cancel();
        });
        ((Button) winDialog.findViewById(2131230931)).setOnClickListener(v -> {
            View banner = findViewById(2131231202);
            if (banner != null) {
                banner.setVisibility(View.GONE);
                ConsumptionUtils.bannerState = 0;
                ConsumptionUtils.storeBannerState(getApplication().getBaseContext());
            }
            ConsumptionUtils.settings.setBannerEnabled(false);
            ConsumptionUtils.saveCurrentRecord(RecordDataActivity.this, false, false);
            dialog.cancel();
        });
        // Made invisible rather than gone, so it keeps its space in the layout.
        Button button = winDialog.findViewById(2131230895);
        if (button != null) button.setVisibility(View.INVISIBLE);

        // Icon and title are replaced only when getMaxRows() is above 0. At 0 the layout's own
        // icon and title stay.
        if (ConsumptionUtils.settings.getMaxRows() > 0) {
            ImageView iconView = winDialog.findViewById(2131231100);
            if (iconView != null) iconView.setImageResource(2131165545);
            TextView textView = winDialog.findViewById(2131231991);
            if (textView != null) textView.setText(2131690743);
        }
        dialog.show();

        // Sizing follows show() so it applies to the window as displayed.
        ConsumptionUtils.sizeDialog(this, dialog, false, Gravity.BOTTOM);
        // The dialog is recorded as open only if it is actually showing; dialogCounter 3 marks
        // this dialog.
        if (dialog.isShowing()) {
            dialogCounter = 3;
            alertWin = dialog;
        }
    }

    /**
     * The fragment gets the date, time and value view ids as text and looks them up under
     * ConsumptionUtils.rootView, which is set just before.
     */
    private void showDatePicker(View view) {
        hideKeyboard(view);
        ConsumptionUtils.rootView = findViewById(android.R.id.content);
        final DatePickerFragment datePicker = DatePickerFragment.newInstance();
        final TextView dateField = findViewById(2131231954);
        final Bundle bundle = new Bundle();
        bundle.putString("date", dateField.getText().toString());
        bundle.putString("id", ConsumptionUtils.longToText(2131231954L));
        bundle.putString("id_time", ConsumptionUtils.longToText(2131231955L));
        bundle.putString("id_value", ConsumptionUtils.longToText(2131231061L));
        // True while editIndicator is below 2, that is, before this screen has marked the entry as
        // changed.
        bundle.putBoolean("updateDataHasBeenChanged", (editIndicator < 2));
        datePicker.setArguments(bundle);
        datePicker.show(getSupportFragmentManager(), "fragment_date_picker");
        newDatePicker = datePicker;
    }

    /**
     * object selects the title label and action selects the message label. icon 1 or 2 swaps the
     * icon; any other value keeps the layout's icon.
     */
    private void showInfoDialog(int object, int action, int icon) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecordDataActivity.this);
        final View winDialog;
        switch (ConsumptionUtils.settings.getMaxRows()) {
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
            infoDialogOpen = false;
            infoDialogState = 0;
            infoDialog = null;
            dialogInterface.dismiss();
            // this message is followed by a second one
            if (object == 20 && action == 114) {
                showInfoDialog(29, 117, 1);
            }
        });
        ImageView iconView = winDialog.findViewById(2131231100);

        switch (icon) {
            case 1:
                iconView.setImageResource(2131165514);
                // The frame above the icon is recoloured only in the getMaxRows() == 1 layout.
                if (ConsumptionUtils.settings.getMaxRows() == 1) {
                    View aboveFrame = winDialog.findViewById(2131232056);
                    if (aboveFrame != null) aboveFrame.setBackgroundResource(2131165453);
                }
                break;

            case 2:
                iconView.setImageResource(2131165536);
                if (ConsumptionUtils.settings.getMaxRows() == 1) {
                    View aboveFrame = winDialog.findViewById(2131232056);
                    if (aboveFrame != null) aboveFrame.setBackgroundResource(2131165454);
                }
                break;
        }

        ((TextView) winDialog.findViewById(2131231991)).setText(ConsumptionUtils.getTitleLabel(this, object));
        ((TextView) winDialog.findViewById(2131231906)).setText(ConsumptionUtils.getCounterTypeLabel(this, action));
        ((Button) winDialog.findViewById(2131230891)).setVisibility(View.INVISIBLE);

        // Single-button dialog: the other button is hidden and this one only closes it.
        Button button = winDialog.findViewById(2131230931);
        button.setText(getString(2131689580));
        button.setOnClickListener(v -> dialog.cancel());

        dialog.show();

        ConsumptionUtils.sizeDialog(this, dialog, false, Gravity.BOTTOM);
        // The parameters are stored only once the dialog shows, so they always describe the dialog
        // that is open.
        if (dialog.isShowing()) {
            infoDialogOpen = true;
            infoDialogState = object;
            infoDialogMessage = action;
            infoDialogIcon = icon;
            infoDialog = dialog;
        }
    }

    /**
     * Same scheme as the date picker, but only the time field id is passed.
     */
    private void showTimePicker(View view) {
        hideKeyboard(view);
        ConsumptionUtils.rootView = findViewById(android.R.id.content);
        final TimePickerFragment timePicker = TimePickerFragment.newInstance();
        TextView timeField = (TextView) this.findViewById(2131231955);
        final Bundle bundle = new Bundle();
        bundle.putString("time", timeField.getText().toString());
        bundle.putString("id", ConsumptionUtils.longToText(2131231955L));
        bundle.putBoolean("updateDataHasBeenChanged", (editIndicator < 2));
        timePicker.setArguments(bundle);
        timePicker.show(getSupportFragmentManager(), "fragment_time_picker");
        newTimePicker = timePicker;
    }

    /**
     * Records state -4 while shown. The third button sets -5 before cancelling, so the cancel
     * listener then opens the entry window instead of only closing.
     */
    private void showExitDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(RecordDataActivity.this);
        final View winDialog;
        if (ConsumptionUtils.settings.getMaxRows() != 1) {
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
            if (infoDialogState == -4) infoDialogState = 0;
            infoDialogOpen = false;
            infoDialog = null;
            dialogInterface.dismiss();
            // open data input
            if (infoDialogState == -5) openEntryWin();
        });
        Button button = winDialog.findViewById(2131230931);
        button.setText(2131689534);
        button.setOnClickListener(v -> dialog.cancel());
        Button exitButton = winDialog.findViewById(2131230891);
        exitButton.setText(2131689549);
        // Cancels first so the dialog state is cleared before leaving. With an edited entry
        // (editIndicator 2), closeEntry takes over and finish() is not called here.
        exitButton.setOnClickListener(v -> {
            dialog.cancel();
            MainActivity.resumeAction = 9;
            if (editIndicator == 2) {
                closeEntry(2, -1L);
                return;
            }
            finish();
        });
        ((Button) winDialog.findViewById(2131230895)).setOnClickListener(v -> {
            infoDialogState = -5;
            dialog.cancel();
        });

        if (ConsumptionUtils.settings.getMaxRows() > 0) {
            ImageView iconView = winDialog.findViewById(2131231100);
            if (iconView != null) iconView.setImageResource(2131165514);
            TextView textView = winDialog.findViewById(2131231991);
            if (textView != null) textView.setText(getString(2131690788));
        }
        dialog.show();

        ConsumptionUtils.sizeDialog(this, dialog, false, Gravity.BOTTOM);
        if (dialog.isShowing()) {
            infoDialogOpen = true;
            infoDialogState = -4;
            infoDialog = dialog;
        }
    }

    /**
     * Both fields lose their highlight first. The date is written only if it differs from today,
     * so a second tap on the same day marks nothing as changed. doNotCheck suppresses the change
     * marking entirely.
     */
    private void setCurrentDate(View view) {
        final TextView timeField = findViewById(2131231955);
        final LinearLayout timeFrame = findViewById(2131231286);
        ConsumptionUtils.setFieldHighlight(timeField, ConsumptionUtils.getNormalColor(), false, timeFrame);
        final TextView dateField = findViewById(2131231954);
        final LinearLayout dateFrame = findViewById(2131231285);
        ConsumptionUtils.setFieldHighlight(dateField, ConsumptionUtils.getNormalColor(), false, dateFrame);
        final String today = ConsumptionUtils.dateFormat.format(Long.valueOf(System.currentTimeMillis()));
        if (!today.equals(dateField.getText().toString())) {
            dateField.setText(today);
            if (!doNotCheck) {
                editIndicator = 2;
                ConsumptionUtils.rootView = findViewById(android.R.id.content);
                ConsumptionUtils.updateSaveState(this);
            }
        }
    }

    /**
     * Stored in a static field so the position outlives this activity instance. It falls back to 0
     * when the list view is not in the layout.
     */
    private void rememberImportFilePosition() {
        final ListView listView = this.findViewById(2131231392);
        if (listView != null) listScrollPosition = listView.getFirstVisiblePosition();
        else listScrollPosition = 0;
    }

    /**
     * Records state -8. The message depends on whether the database already holds records under
     * applianceName (count 0 or not).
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
            infoDialogOpen = false;
            infoDialogState = 0;
            infoDialog = null;
            dialogInterface.dismiss();
        });
        ((Button) winDialog.findViewById(2131230897)).setOnClickListener(v -> dialog.cancel());

        if (ConsumptionUtils.settings.getMaxRows() > 0) {
            ImageView iconView = winDialog.findViewById(2131231100);
            if (iconView != null) iconView.setImageResource(2131165514);
        }
        TextView textView = winDialog.findViewById(2131231991);
        textView.setText(getString(2131690755));
        textView = winDialog.findViewById(2131231906);
        if (dbHelper.countByName(applianceName) == 0)
            textView.setText(getText(2131690753));
        else textView.setText(getText(2131690754));
        dialog.show();

        ConsumptionUtils.sizeDialog(this, dialog, false, Gravity.BOTTOM);
        if (dialog.isShowing()) {
            infoDialogOpen = true;
            infoDialogState = -8;
            infoDialog = dialog;
        }
    }

    /**
     * Writes to the app's private file; MODE_PRIVATE replaces any earlier contents. Nothing is
     * written when id is negative or the list is null or empty, and the file is then left as it
     * was.
     */
    private static void exportDataFile(long id, List<ConsumptionRecord> list) {
        String newLine = System.getProperty("line.separator");
        if (id > -1 && list != null && !list.isEmpty()) try {
            FileOutputStream fileOutputStream = appContext.openFileOutput("consumptiondatamanager_vc.dat", Context.MODE_PRIVATE);
            // If no counter matches the id, the file has already been opened and ends up empty.
            if (ConsumptionUtils.findCounterById(id) != null) {
                // File layout: the id on the first line, then seven lines per record, then
                // MainActivity.endMarker. A reader must keep this order. For two records that is 1
                // + 14 + 1 = 16 lines.
                fileOutputStream.write((ConsumptionUtils.longToText(id) + newLine).getBytes());

                for (int i = 0; i < list.size(); i++) {
                    ConsumptionRecord resultCursor = list.get(i);
                    // Null entries are skipped, so the record count is the number of lines between
                    // header and marker divided by seven.
                    if (resultCursor != null) {
                        // Field order per record: date-time, second value, value, counter type,
                        // flag, secondary change, percent change.
                        fileOutputStream.write((resultCursor.getDateTime() + newLine).getBytes());
                        fileOutputStream.write((ConsumptionUtils.formatPlainNumber(resultCursor.getValueTwo()) + newLine).getBytes());
                        fileOutputStream.write((ConsumptionUtils.formatPlainNumber(resultCursor.getValue()) + newLine).getBytes());
                        fileOutputStream.write((resultCursor.getCounterType() + newLine).getBytes());
                        fileOutputStream.write((ConsumptionUtils.longToText(resultCursor.getFlag()) + newLine).getBytes());
                        fileOutputStream.write((ConsumptionUtils.formatPlainNumber(resultCursor.getSecondaryChange()) + newLine).getBytes());
                        fileOutputStream.write((ConsumptionUtils.formatPlainNumber(resultCursor.getPercentChange()) + newLine).getBytes());
                    }
                }
                fileOutputStream.write((MainActivity.endMarker + newLine).getBytes());
            }
            fileOutputStream.close();
        } catch (IOException ignored) {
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
            infoDialogOpen = false;
            infoDialogState = 0;
            infoDialog = null;
            dialogInterface.dismiss();
        });
        final Button button = winDialog.findViewById(2131230897);
        button.setText(2131689534);
        button.setOnClickListener(v -> dialog.cancel());

        if (ConsumptionUtils.settings.getMaxRows() > 0) {
            TextView textView = winDialog.findViewById(2131231991);
            if (textView != null) textView.setText(getString(2131690760));
        }
        dialog.show();

        if (dialog.isShowing()) {
            infoDialogOpen = true;
            infoDialogState = -7;
            infoDialog = dialog;
        }
    }

    /**
     * backGround picks between two sets of drawables, each set chosen by getMaxRows(). scrollY
     * adds a matching toast. Nothing changes when the layout is absent.
     */
    private void updateBackground(boolean backGround, boolean scrollY) {
        RelativeLayout layout = (RelativeLayout) findViewById(2131231215);
        if (layout == null) return;

        if (backGround) {
            switch (ConsumptionUtils.settings.getMaxRows()) {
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
            if (scrollY) ConsumptionUtils.showToastMessage(this, getString(2131690748), Gravity.CENTER, 0);
        }
        else {
            switch (ConsumptionUtils.settings.getMaxRows()) {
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
            if (scrollY) ConsumptionUtils.showToastMessage(this, getString(2131690747), Gravity.CENTER, 0);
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
            infoDialogOpen = false;
            infoDialogState = 0;
            infoDialog = null;
            dialogInterface.dismiss();
        });
        final Button button = winDialog.findViewById(2131230897);
        button.setText(2131689534);
        button.setOnClickListener(v -> dialog.cancel());

        if (ConsumptionUtils.settings.getMaxRows() > 0) {
            TextView textView = winDialog.findViewById(2131231991);
            if (textView != null) textView.setText(getString(2131690768));
        }
        // show document file name
        if (datUri != null) {
            TextView textView = winDialog.findViewById(2131231742);
            if (textView != null) {
                if (!datFileName.isEmpty()) textView.setText(datFileName);
                else textView.setText(getString(2131690769));
            }
        }
        dialog.show();

        // Records state -6 while shown.
        if (dialog.isShowing()) {
            infoDialogOpen = true;
            infoDialogState = -6;
            infoDialog = dialog;
        }
    }
}
