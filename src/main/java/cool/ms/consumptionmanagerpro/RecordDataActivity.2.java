package cool.ms.consumptionmanagerpro;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import java.util.List;

/**
 * Activity state that must outlive one dialog is static, so every instance of this activity shares
 * it.
 */
public class RecordDataActivity extends AppCompatActivity {
    private static int actionMode = 0;
    private static String placeholder = "---";
    public static int editRecordShowing = 0;
    public static int listScrollPosition = 0;
    public static int editState = 0;
    private static ConsumptionDatabase recordStore;
    private static int dialogState = 0;
    private static AlertDialog activeDialog = null;
    private static AlertDialog secondaryDialog = null;
    private DiagramSettings diagramSettings = new DiagramSettings();
    private int columnCount = 4;
    private boolean busy2 = false;
    private long entryRecordId = -1L;
    private boolean counterDialogShowing = false;
    private long editRecordId = 0L;
    private int attentionTitle = 0;
    private Bitmap photoBitmap = null;
    private boolean hasPickedFile = false;
    private boolean dataChanged = false;

    /**
     * Colours a list row by item type, with the styling picked by the getMaxRows setting. Styles 0
     * and 2 set backgrounds, and style 1 sets view1's text colour plus drawable backgrounds. Any
     * other style or type value changes nothing, and null views are skipped.
     */
    private void tintRowViews(TextView view1, View view2, View view3, int type) {
        switch (ChartUtils.settings.getMaxRows()) {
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
    private void showDiscardChangesDialog(int pendingAction, long pendingRecordId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customView;
        AppSettings settings = ChartUtils.settings;
        int rows = settings.getMaxRows();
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
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(0));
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
                ChartUtils.updateHeaderTitle(this);
            }
            // Run the action that was waiting for the confirmation
            switch (pendingAction) {
                case 1: {
                    View titleView = (TextView) findViewById(R.id.saveChangesView);
                    titleView.requestFocus();
                    onTitleClick(titleView);
                    refreshRecordView();
                    break;
                }
                case 2:
                    finish();
                    break;
                case 3:
                    onListClick(null);
                    break;
                case 4:
                    onFindClick(null);
                    break;
                case 5:
                    onSortClick(null);
                    break;
                case 6:
                    onDiagramClick(null);
                    break;
                case 7:
                    onSettingsClick(null);
                    break;
                case 8:
                    onHelpClick(null);
                    break;
                case 9:
                    onShareClick(null);
                    break;
                case 10:
                    openRecord(pendingRecordId);
                    break;
                case 11:
                    onExportClick(null);
                    break;
                case 12:
                    onImportClick(null);
                    break;
                case 13:
                    onNewRecordClick(null);
                    break;
                case 14:
                    ChartUtils.cachedView = findViewById(android.R.id.content);
                    // Marked as changed so finishWithResult reports the edits as not kept.
                    dataChanged = true;
                    finishWithResult();
                    break;
                default:
                    break;
            }
        });
        ImageView imageView = customView.findViewById(R.id.saveActionView);
        if (imageView != null) {
            imageView.setImageResource(R.drawable.notification_icon16);
        }
        if (settings.getMaxRows() == 1) {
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
        ChartUtils.placeDialog(this, dialog, false, 80);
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
            set.f(listLayout);
            TextView description = list_item.findViewById(R.id.descriptionView2);
            if (hasPickedFile) {
                // With a picked file, the image panel is pinned to the parent's top-left corner.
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
            set.c(listLayout);
        }
    }

    /**
     * Confirms and performs deletion of one record, keeping the stored 24h rate of the record
     * before it consistent.
     */
    private void showDeleteDialog(long recordId) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View customView;
        AppSettings settings = ChartUtils.settings;
        int rows = settings.getMaxRows();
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
        if (window != null) window.setBackgroundDrawable(new ColorDrawable(0));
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
                    hit = dataPointList.get(m).getId() == recordId;
                    if (!hit) {
                        m++;
                    }
                }
                if (hit) {
                    // Because size > 1, m - 1 is a valid index here. Deleting the last of 3
                    // records (m = 2) leaves record 1 as the newest, and it gets a 24h rate of
                    // 0.0.
                    if (m == dataPointList.size() - 1) {
                        recordStore.updateConsumption24h(0.0, dataPointList.get(m - 1).getId()); // The previous record becomes the last one
                    }
                    else if (m > 0) { // Recalculate 24h consumption of the previous record against the next one
                        double old24h;
                        // In mode 5 the next record's value is passed as 0.0, so only its date
                        // counts.
                        if (actionMode == 5) {
                            old24h = ChartUtils.computeRatePerDay(actionMode, dataPointList.get(m - 1).getDateText(), dataPointList.get(m - 1).getValue(), dataPointList.get(m + 1).getDateText(), 0.0);
                        } else {
                            old24h = ChartUtils.computeRatePerDay(actionMode, dataPointList.get(m - 1).getDateText(), dataPointList.get(m - 1).getValue(), dataPointList.get(m + 1).getDateText(), dataPointList.get(m + 1).getValue());
                        }
                        recordStore.updateConsumption24h(old24h, dataPointList.get(m - 1).getId());
                    }
                }
            }
            ChartUtils.clearList(dataPointList);
            // The delete runs after the neighbour update, which needs this record still in the
            // list.
            recordStore.deleteById(recordId); // Delete data point from database
            // Any diagram and scroll position built on the old data are dropped.
            diagramSettings.setEnabled(false);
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
                ChartUtils.updateHeaderTitle(this);
            }
            // -1 selects no record.
            refreshCounters(-1L);
        });
        ImageView imageView = customView.findViewById(R.id.saveActionView);
        if (imageView != null) {
            imageView.setImageResource(R.drawable.notification_icon16);
        }
        if (settings.getMaxRows() == 1) {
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
        // 1 marks the delete dialog, and showDiscardChangesDialog uses 4.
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
            int count = recordStore.countRecords(placeholder);
            if (count > 0) {
                countView.setText(ChartUtils.formatCount(count));
                countLayout.setVisibility(View.VISIBLE);
                countDivider.setVisibility(View.VISIBLE);
                return;
            }
            countLayout.setVisibility(View.GONE);
            countDivider.setVisibility(View.GONE);
        }
    }
}
