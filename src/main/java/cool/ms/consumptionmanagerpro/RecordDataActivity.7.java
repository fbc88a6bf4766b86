package cool.ms.consumptionmanagerpro;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class RecordDataActivity extends AppCompatActivity {
    private final ActivityResultLauncher<Intent> documentPicker;

    /**
     * Static, so the list and the selection fields below outlive this activity instance and are
     * shared by all instances.
     */
    private static final List<ConsumptionRecord> recordList = new ArrayList<>();
    private DiagramSettings diagramSettings = new DiagramSettings();
    private LoadTask loadTask = null;
    private String noteText = "---";
    private DatePickerFragment datePicker;
    private TimePickerFragment timePicker;
    private boolean locked = false, autoCalc = true, isDirty = false, busy2 = false;
    private long entryRecordId = -1L;
    private static long selectedId = -1L;
    private static String placeholder = "---", counterName = "---";
    private static int selectedPosition = -1, actionMode = 0;
    private static AlertDialog activeDialog = null;
    public static int editState = 0;  // 1 = new record saved; 2 = unsaved changes

    private int recordColor = Color.WHITE;
    private Uri photoUri = null;
    private String photoName = "";
    private Bitmap photoBitmap = null;
    private int photoRotation = 0;
    private boolean hasPickedFile = false;
    private long recordId = -1L, fileSize = 0;
    private boolean isIncome = true;
    private byte[] photoBytes = null;
    private boolean busy = false;
    private static ConsumptionDatabase recordStore;

    private boolean dataChanged = false, hasFileError = false;

    private void onClickReset(View view) {
        EditText note = this.findViewById(R.id.edit_text_remarks);
        if (!note.getText().toString().isEmpty())
            note.setText(ConsumptionUtils.emptyString());
        // Only a colour change marks unsaved changes. Clearing the remarks text does not.
        if (recordColor != Color.WHITE) {
            if (!locked) editState = 2;
            recordColor = Color.WHITE;
            setColorBackground(note, Color.WHITE);
        }

        ConsumptionUtils.cachedView = findViewById(android.R.id.content);
        ConsumptionUtils.updateHeaderTitle(this);
    }

    private void onClickNewRecord(View view) {
        resetLayout();
        resetPhotoState();

        togglePanel(null, true);
    }

    private void onClickCycleRow(View view) {
        if (!locked) {
            final EditText colorPicker = this.findViewById(R.id.edit_text_remarks);
            if (colorPicker != null) {
                int color = this.nextStep(recordColor);
                // The state is touched only when nextStep returns a different colour.
                if (color != recordColor) {
                    recordColor = color;
                    setColorBackground(colorPicker, recordColor);
                    editState = 2;

                    ConsumptionUtils.cachedView = findViewById(android.R.id.content);
                    ConsumptionUtils.updateHeaderTitle(this);
                }
            }
        }
    }

    private void onClickTextDateEdit(View view) {
        if (view != null) {
            ConsumptionUtils.cachedView = view;

            DatePickerFragment newFragment = DatePickerFragment.newInstance();
            TextView dateView = view.findViewById(R.id.text_date);
            Bundle args = new Bundle();

            args.putString("date", dateView.getText().toString());
            // View ids are passed as text so the picker can locate the date, time and value
            // fields.
            args.putString("id", ConsumptionUtils.longToText(R.id.text_date));
            args.putString("id_time", ConsumptionUtils.longToText(R.id.text_time));
            args.putString("id_value", ConsumptionUtils.longToText(R.id.edit_text_value));
            args.putBoolean("updateDataHasBeenChanged", false);
            newFragment.setArguments(args);
            newFragment.show(getSupportFragmentManager(), "fragment_date_picker");
            datePicker = newFragment;
        }
    }

    private void onClickTextTimeEdit(View view) {
        if (view != null) {
            ConsumptionUtils.cachedView = view;

            TimePickerFragment newFragment = TimePickerFragment.newInstance();
            TextView timeView = view.findViewById(R.id.text_time);
            Bundle args = new Bundle();

            args.putString("time", timeView.getText().toString());
            args.putString("id", ConsumptionUtils.longToText(R.id.text_time));
            // The time picker gets "updateDataHasBeenChanged" true only while no unsaved changes
            // exist. The date picker always gets false.
            args.putBoolean("updateDataHasBeenChanged", editState < 2);
            newFragment.setArguments(args);
            newFragment.show(getSupportFragmentManager(), "fragment_time_picker");
            timePicker = newFragment;
        }
    }

    private void onClickSelectExpense(View view) {
        dataChanged = true;
        isIncome = false;
        // The cached root view is updated, not the clicked view.
        updateIncomeSelection(ConsumptionUtils.cachedView, false);
    }

    private void onClickSelectIncome(View view) {
        dataChanged = true;
        isIncome = true;
        updateIncomeSelection(ConsumptionUtils.cachedView, false);
    }

    private void onClickRefresh(View view) {
        // busy2 guards against re-entry while the dialog is being shown. It is cleared as soon as
        // the call returns.
        if (!busy2) {
            busy2 = true;
            showExitDialog2();
            busy2 = false;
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
        // busy2 is left set after a successful start.
        busy2 = true;

        return true;
    }

    private void onClickAddPhoto(View view) {
        // Check image settings
        if (ConsumptionUtils.settings.getMaxRows() != 2) {
            showExitDialog();
        } else if (editState == 2) {
            showActionDialog(14,-1l);
        } else {
            ConsumptionUtils.cachedView = findViewById(android.R.id.content);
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
        String folder = ConsumptionUtils.settings.getSummary();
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
                    if (ConsumptionUtils.settings.getMaxRows() == 1) {
                        imageView.setImageResource(R.drawable.ic_oneline_collapse_wht);
                    } else {
                        imageView.setImageResource(R.drawable.ic_collapse_wht);
                    }
                } else {
                    if (ConsumptionUtils.settings.getMaxRows() == 1) {
                        imageView.setImageResource(R.drawable.ic_oneline_collapse_reverse_wht);
                    } else {
                        imageView.setImageResource(R.drawable.ic_collapse_reverse_wht);
                    }
                }
                if (backgroundPicker != null) backgroundPicker.setVisibility(View.VISIBLE);
                if (textView != null) textView.setText(getString(R.string.addmedatacaption));

                // isDirty is cleared when the input panel opens and set when it closes.
                isDirty = false;
            } else {
                // Collapse layout
                fieldLayout.setVisibility(View.GONE);
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (ConsumptionUtils.settings.getMaxRows() == 1) {
                        imageView.setImageResource(R.drawable.ic_oneline_expand_wht);
                    } else {
                        imageView.setImageResource(R.drawable.ic_expand_wht);
                    }
                } else {
                    if (ConsumptionUtils.settings.getMaxRows() == 1) {
                        imageView.setImageResource(R.drawable.ic_oneline_expand_reverse_wht);
                    } else {
                        imageView.setImageResource(R.drawable.ic_expand_reverse_wht);
                    }
                }
                if (backgroundPicker != null) backgroundPicker.setVisibility(View.GONE);
                if (textView != null) textView.setText(getString(R.string.addmedatarequestcaption));

                isDirty = true;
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
                date = ConsumptionUtils.dateFormat.parse(dateCaption);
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
            ConsumptionUtils.setTextFieldError(dateView, getString(R.string.date_missing), true, dateLayout);
        }

        ///////////////// TIME /////////////////

        String timeCaption = timeView.getText().toString();
        if (timeCaption.isEmpty()) {
            // Time missing
            valid = false;
            ConsumptionUtils.setTextFieldError(timeView, getString(R.string.time_missing), true, timeLayout);
        }
        // A free date/time slot is required for a new record. An edit may reuse a taken slot only
        // if it is the record's own, unchanged date and time.
        if (valid) {
            // Check date and time existance
            if (!recordStore.existsAt(dateCaption, timeCaption, placeholder)) {

                // Check last date stamp
                String counter = ConsumptionUtils.getCounterName(selectedId);
                if (!counter.isEmpty()) {
                    // Get last record date
                    String caption = recordStore.getMaxDateTimeRaw(counter);
                    // "---" means the counter has no stored record, so there is nothing to compare
                    // against.
                    if (!caption.equals("---")) {
                        Date dbDate = null, date = null;
                        try {
                            dbDate = ConsumptionUtils.dbDateTimeParser.parse(caption);
                            // The time is expected as hours and minutes. ":00" supplies the
                            // seconds the parser needs. If either parse fails, the ordering check
                            // is silently skipped.
                            date = ConsumptionUtils.localDateTimeParser.parse(dateCaption + " " + timeCaption + ":00");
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
                    ConsumptionUtils.setTextFieldError(dateView, ConsumptionUtils.emptyString(), false, dateLayout);
                    ConsumptionUtils.setTextFieldError(timeView, ConsumptionUtils.emptyString(), false, timeLayout);
                }
            } else {
                // Test for row changed
                if (id != -1L) {
                    ConsumptionRecord record = recordStore.findById(id);
                    if (record != null) {
                        String[] caption = ConsumptionUtils.splitDateTime(record.getDateTime());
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
                    ConsumptionUtils.setTextFieldError(timeView, getString(R.string.time_exists), true, timeLayout);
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
                    if (ConsumptionUtils.isNumeric(caption)) {
                        measuredValue = ConsumptionUtils.parseDecimal(caption);
                        // The length limit applies to the value formatted with four decimals, not
                        // to the text typed.
                        if (ConsumptionUtils.formatFourDecimals(measuredValue).length() > getResources().getInteger(R.integer.measuredvaluemaxlength)) {
                            errorCode = 6;
                        } else if (recordStore.existsValue(caption, placeholder) && id != -1) {
                            ConsumptionRecord record = recordStore.findById(id);
                            if (record != null && measuredValue == record.getValueTwo()) {
                                errorCode = 0;
                            }
                        }

                        // Compare with neighbouring records
                        if (errorCode == 0 && autoCalc) {
                            int neighbourCode = recordStore.compareWithNeighbours(id, dateCaption, timeCaption, measuredValue, placeholder);
                            // A neighbour result of 1 or 2 maps to error 3 (below previous) or 4
                            // (above next).
                            if (neighbourCode > 0) errorCode = neighbourCode + 2;
                        }

                    } else {
                        errorCode = 1;
                    }
                } else {
                    errorCode = 5;
                }
            } else {
                errorCode = 1;
            }
        }
        // Mark error
        LinearLayout valueLayout = findViewById(R.id.layout_input_value);
        // Error 7 marks only the time field. The value field keeps whatever error state it had.
        if (errorCode > 0) {
            switch (errorCode) {
                case 1:
                    ConsumptionUtils.setFieldErrorState(fieldValue1, getString(R.string.value_missing), true, valueLayout, false);
                    ConsumptionUtils.setTextFieldError(targetField, getString(R.string.value_missing), true, null);
                    break;
                case 2:
                    ConsumptionUtils.setFieldErrorState(fieldValue1, getString(R.string.value_incorrect), true, valueLayout, false);
                    ConsumptionUtils.setTextFieldError(targetField, getString(R.string.value_incorrect), true, null);
                    break;
                case 3:
                    ConsumptionUtils.setFieldErrorState(fieldValue1, getString(R.string.value_below_previous), true, valueLayout, false);
                    ConsumptionUtils.setTextFieldError(targetField, getString(R.string.value_below_previous), true, null);
                    break;
                case 4:
                    ConsumptionUtils.setFieldErrorState(fieldValue1, getString(R.string.value_above_next), true, valueLayout, false);
                    ConsumptionUtils.setTextFieldError(targetField, getString(R.string.value_above_next), true, null);
                    break;
                case 5:
                    ConsumptionUtils.setFieldErrorState(fieldValue1, getString(R.string.value_too_many_decimals), true, valueLayout, false);
                    ConsumptionUtils.setTextFieldError(targetField, getString(R.string.value_too_many_decimals), true, null);
                    break;
                case 6:
                    ConsumptionUtils.setFieldErrorState(fieldValue1, getValueTooLongMessage(), true,
                        valueLayout, false);
                    ConsumptionUtils.setTextFieldError(targetField, getValueTooLongMessage(), true, null);
                    break;
                case 7:
                    ConsumptionUtils.setTextFieldError(timeView, getString(R.string.date_invalid), true, timeLayout);
                    break;
                default:
                    break;
            }
        } else {
            ConsumptionUtils.setFieldErrorState(fieldValue1, ConsumptionUtils.emptyString(), false, valueLayout, false);
            ConsumptionUtils.setTextFieldError(targetField, ConsumptionUtils.emptyString(), false, null);
        }

        ///////////////// CLEANUP /////////////////

        if (valid && errorCode == 0) {
            ConsumptionUtils.setTextFieldError(timeView, ConsumptionUtils.emptyString(), false, timeLayout);

            // Remarks
            String remarks = fieldRemarks.getText().toString();

            // Attach photo
            if (photoUri != null) {
                // Photo details go into the remarks when editing an existing record, or for a new
                // record only when a file with a non-zero size was picked.
                if ((id > -1L) | (id == -1L && fileSize > 0)) {
                    // Handle rotation
                    if (photoRotation >= 1000) photoRotation = photoRotation - 1000;
                    // The remarks become text, URI, rotation and file name joined by the field
                    // separator. Readers of the remarks must split on the same separator.
                    remarks = remarks + MainActivity.fieldSeparator + photoUri + MainActivity.fieldSeparator + ConsumptionUtils.longToText(photoRotation) + MainActivity.fieldSeparator + photoName;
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
                fileSize = 0;
            }

            // Store data
            String secondValue = fieldValue2.getText().toString().replace(",", ".") + MainActivity.fieldSeparator + noteText;

            long savedId = -1L;
            ConsumptionRecord record;
            if (id == -1L) {
                record = recordStore.insertRecord(dateCaption, timeCaption, placeholder, measuredValue, counterName, 12345.09876, remarks, secondValue, action, -1.0, "");
                savedId = record.getRowId();
            } else {

                // Get existing record
                ConsumptionRecord row = recordStore.findById(id);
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
                        String imageDate = ConsumptionUtils.formatDateTime(fileSize);
                        recordStore.updateImage(photoBytes, imageDate, record.getRowId());
                        busy = false;
                    }
                }
                photoBytes = null;
                fileSize = 0;
            } else {
                // With no photo pending, the saved row's image is overwritten with a single zero
                // byte.
                recordStore.updateImage(new byte[]{0}, "", record.getRowId());
            }

            // Update consumption rates of record and neighbours
            List<ConsumptionRecord> rateList = recordStore.listWithConversion(placeholder, -1, 0d, false, "", "");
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
                            rate = actionMode == 5 ?
                                ConsumptionUtils.computeRatePerDay(actionMode, rateList.get(count).getDateTime(), rateList.get(count).getValueTwo(), rateList.get(count + 1).getDateTime(), 0.0) :
                                ConsumptionUtils.computeRatePerDay(actionMode, rateList.get(count).getDateTime(), rateList.get(count).getValueTwo(), rateList.get(count + 1).getDateTime(), rateList.get(count + 1).getValueTwo());
                        } else {
                            rate = 0d;
                        }
                        // Mode 2 clamps a negative rate for the saved row to 0.
                        if (actionMode == 2 && rate < 0d) rate = 0d;
                        recordStore.updateConsumption24h(rate, record.getRowId());
                    } else {
                        // The last record has no following record, so its own rate is 0.
                        if (count == rateList.size() - 1) {
                            // Last record
                            rate = 0d;
                        } else {
                            // In between
                            rate = actionMode == 5 ?
                                ConsumptionUtils.computeRatePerDay(actionMode, rateList.get(count).getDateTime(), rateList.get(count).getValueTwo(), rateList.get(count + 1).getDateTime(), 0.0) :
                                ConsumptionUtils.computeRatePerDay(actionMode, rateList.get(count).getDateTime(), rateList.get(count).getValueTwo(), rateList.get(count + 1).getDateTime(), rateList.get(count + 1).getValueTwo());
                        }
                        if (actionMode == 2 && rate < 0d) rate = 0d;
                        recordStore.updateConsumption24h(rate, record.getRowId());

                        // Recalculate rate of neighbour on the left
                        rate = actionMode == 5 ?
                            ConsumptionUtils.computeRatePerDay(actionMode, rateList.get(count - 1).getDateTime(), rateList.get(count - 1).getValueTwo(), rateList.get(count).getDateTime(), 0.0) :
                            ConsumptionUtils.computeRatePerDay(actionMode, rateList.get(count - 1).getDateTime(), rateList.get(count - 1).getValueTwo(), rateList.get(count).getDateTime(), rateList.get(count).getValueTwo());
                        recordStore.updateConsumption24h(rate, rateList.get(count - 1).getRowId());
                    }
                }
            }
            ConsumptionUtils.clearList(rateList);

            // Finish processing
            measureCaption.setFocusable(true);
            measureCaption.setFocusableInTouchMode(true);
            measureCaption.requestFocus();
            hideKeyboard(measureCaption);

            diagramSettings.setUpToDate(false);
            TextView diagramCaption = findViewById(R.id.text_diagram_caption);
            diagramCaption.setText(R.string.diagram_caption);

            // savedId stays -1 for updates, because only an insert sets it.
            refreshCounters(savedId);

            // After a new record, editState 1 and the new row id allow follow-up edits of the
            // entry just saved.
            if (id == -1) {  // New data was saved
                ConsumptionUtils.showToastMessage(this, getString(R.string.new_value_saved), Gravity.CENTER, -100);
                editState = 1;
                entryRecordId = record.getRowId();

                ConsumptionUtils.cachedView = findViewById(android.R.id.content);
                ConsumptionUtils.updateHeaderTitle(this);
            } else {
                ConsumptionUtils.showToastMessage(this, getString(R.string.updatesaved), Gravity.CENTER, -100);
            }
            updateTotalVisibility();

            ConsumptionUtils.changeCount++;
            ConsumptionUtils.saveChangeCounters(this);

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
        photoName = ConsumptionUtils.emptyString();
        photoBitmap = null;
        photoBytes = null;

        photoRotation = 0;
        hasPickedFile = false;
        fileSize = 0;
        busy = false;
    }

    private void onClickNextDay(View view) {
        TextView startDateView = this.findViewById(R.id.text_start_date);
        LinearLayout linearLayout = findViewById(R.id.layout_input_start_date);
        ConsumptionUtils.setTextFieldError(startDateView, ConsumptionUtils.emptyString(), false, linearLayout);

        boolean valid = true;
        TextView endDateView = this.findViewById(R.id.text_end_date);
        linearLayout = findViewById(R.id.layout_input_end_date);
        ConsumptionUtils.setTextFieldError(endDateView, ConsumptionUtils.emptyString(), false, linearLayout);

        String endDateCaption = endDateView.getText().toString();
        if (!endDateCaption.isEmpty()) {
            Date endDate = null;
            try {
                endDate = ConsumptionUtils.dateFormat.parse(endDateCaption);
            } catch (ParseException exDate) { /* date to be stored later */ }
            if (endDate != null) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(endDate);
                // Calendar rolls over months and years, e.g. the last day of December becomes the
                // first of January.
                calendar.add(Calendar.DATE, 1);
                String caption = ConsumptionUtils.dateFormat.format(calendar.getTime());
                endDateView.setText(caption);
                // editState turns to unsaved only when the text really changed and the record is
                // not locked.
                if (!caption.equals(endDateCaption) && !locked) {
                    editState = 2;

                    ConsumptionUtils.cachedView = findViewById(android.R.id.content);
                    ConsumptionUtils.updateHeaderTitle(this);
                }
            } else {
                valid = false;
            }
        } else {
            valid = false;
        }

        if (!valid) {
            // Date missing error
            ConsumptionUtils.setTextFieldError(endDateView, getString(R.string.date_missing), true, null);
        }
    }

    private void resetLayout() {
        View view = findViewById(R.id.layout_action_buttons);
        if (view != null) view.setVisibility(View.GONE);

        view = findViewById(R.id.layout_photo_panel);
        if (view != null) {
            // The file error flag is reset only when the photo panel exists in the layout.
            hasFileError = false;
            view.setVisibility(View.GONE);
        }

        view = findViewById(R.id.view_input_marker);
        if (view != null) view.setVisibility(View.INVISIBLE);

        view = findViewById(R.id.border_exit);
        if (view != null) view.setVisibility(View.VISIBLE);

        if (ConsumptionUtils.settings.getMaxRows() == 2) {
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
        fileSize = 0;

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
        ImageView imageView = findViewById(R.id.image_view_photo);
        if (imageView != null) {
            if (photoBitmap != null) {
                int rotation = photoRotation;
                // With the 1000 marker, the angle is taken out and the marker kept, e.g. 1090
                // turns one step into 1180.
                if (photoRotation >= 1000) {
                    rotation = photoRotation - 1000;
                    photoRotation = 1000;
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

}
