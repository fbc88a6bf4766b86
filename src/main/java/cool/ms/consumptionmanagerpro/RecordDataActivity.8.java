package cool.ms.consumptionmanagerpro;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import storage.ImageMetadata;

public class RecordDataActivity extends AppCompatActivity {
    private static ConsumptionDatabase recordStore;

    private final List<ConsumptionStats> applianceEntries = new ArrayList<>();
    private final List<ConsumptionStats> filteredRecords = new ArrayList<>();
    private int columnCount = 4;

    private boolean isDirty = false;
    private static String placeholder = "---";

    private long entryRecordId = -1;
    private int recordColor = -1;

    private final String[] fieldValues = new String[]{ "", "", "", "", "" };

    private int editRecordColor = -1;

    private int attentionMessage = 0;

    private Uri photoUri = null;
    private String photoName = "";
    private Bitmap photoBitmap = null;

    private byte[] photoBytes = null;

    private long imageTimestamp = 0;

    public static int listScrollPosition = 0;

    private static boolean isExporting = false;

    /**
     * These dialog fields are static, so they are shared by every instance of this screen.
     */
    private static int dialogState = 0;
    private static AlertDialog activeDialog = null;
    private static AlertDialog secondaryDialog = null;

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
        TextView dateField = (TextView) findViewById(R.id.editedit_counter_date);
        TextView timeField = (TextView) findViewById(R.id.editedit_counter_time);

        TextView titleView = (TextView) findViewById(R.id.dtp_title);

        TextView totalLabel = (TextView) findViewById(R.id.add_edit_cost_total_label);
        TextView totalField = (TextView) findViewById(R.id.editedit_counter_cost_total);

        EditText amountField = (EditText) findViewById(R.id.editedit_counter_value);
        EditText costField = (EditText) findViewById(R.id.editedit_counter_cost);
        EditText noteField = (EditText) findViewById(R.id.editedit_counter_note);

        LinearLayout warningBanner = (LinearLayout) findViewById(R.id.editedit_tariff_warning_banner);
        LinearLayout totalBanner = (LinearLayout) findViewById(R.id.editedit_tariff_total_banner);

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
        if (window != null) {window.setBackgroundDrawable(new ColorDrawable(0));}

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
            List<DataPoint> dataPoints = recordStore.getRecords(placeholder);

            if(dataPoints != null && !dataPoints.isEmpty()) {
                for (int i = 0; i < dataPoints.size(); i++) {
                    // The photo fields are cleared for each record so that a photo from an earlier
                    // record is never written onto this one.
                    resetPhotoState();
                    DataPoint tmp = dataPoints.get(i);
                    if(tmp != null) {
                        String caption = tmp.counterTypeIndexToText();
                        if(!caption.isEmpty()) {

                            if(caption.indexOf(MainActivity.EXP_VALUES_CONTROL) > -1) {
                                photoUri = null;
                                // parse the photo URI if present
                                String[] splitCaption = caption.split(MainActivity.EXP_VALUES_CONTROL);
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
                                    try {
                                        // If the stream cannot be opened or access is refused, the
                                        // bitmap stays null and this record is left unchanged.
                                        photoBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(photoUri));
                                    } catch (FileNotFoundException e) {
                                        photoBitmap = null;
                                    } catch (SecurityException e) {
                                        photoBitmap = null;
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
                                                String updatedRemark = splitCaption[0] + MainActivity.EXP_VALUES_CONTROL + splitCaption[1] + MainActivity.EXP_VALUES_CONTROL + splitCaption[2] + MainActivity.EXP_VALUES_CONTROL + photoName;
                                                recordStore.updateRemark(updatedRemark, tmp.getRowId());
                                            }
                                            // set the imageTimestamp
                                            imageTimestamp = metadata.getTimestamp();
                                        }
                                        // The image and its timestamp caption are stored only when
                                        // there are bytes to write. The caption variable is reused
                                        // for the formatted timestamp.
                                        if(photoBytes != null) {
                                            caption = ChartUtils.formatDateTime(imageTimestamp);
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
            selectRecord(-1L);
            listScrollPosition = 0;
            ChartUtils.contentView = findViewById(android.R.id.content);
            ChartUtils.refreshActivity(this);
            refreshViews();
            showSaveDialog();
        });

        if(ChartUtils.settings.getMaxRows() > 0) {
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
            dateInfo.setText(ChartUtils.longToText(recordStore.getRecordDate(placeholder)));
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
        View tipPanel = findViewById(R.id.import_tip);
        if(tipPanel != null) {
            isExporting = true;
            tipPanel.setVisibility(View.GONE);
            // The count of closed tips is saved right away, so it persists across restarts.
            ++ChartUtils.tipClosingCount;
            ChartUtils.saveChangeCounters(this);
        }
    }
    public void onClick24hrsTipUnpin(View view) {
        showOverwriteDialog();
    }

}
