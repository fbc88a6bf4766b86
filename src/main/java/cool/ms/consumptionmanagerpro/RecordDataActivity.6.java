package cool.ms.consumptionmanagerpro;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;

import j$.time.LocalDateTime;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class RecordDataActivity extends AppCompatActivity {

    /**
     * Static fields are shared by every instance of this activity. A new instance sees the list,
     * adapters, store and progress bar left by the previous one.
     */
    private final static List<DataPoint> recordList = new ArrayList<>();
    private static ItemAdapter itemAdapter = null;
    private static SummaryAdapter summaryAdapter = null;
    private static RecordStore recordStore;
    private LoadImageTask loadTask = null;
    private static ProgressBar progressBar=null;
    private static int actionMode = 0;
    /**
     * Public and static, so other classes can read and reset it. The value 2 is set here when date
     * or time inputs change.
     */
    public static int editState = 0;
    private boolean hasChanges;
    private int selectedIndex = -1;
    private boolean locked = false;
    private static int colorHint;
    private boolean busy2 = false;
    private Uri photoUri = null;
    private String photoName = "";
    private Bitmap photoBitmap = null;
    private int photoRotation = 0;
    private long recordId = -1L;
    private boolean isIncome = true;
    private byte[] photoBytes = null;
    private long fileSize = 0L;
    private String fileMime = "";

    private boolean busy = false;
    private boolean dataChanged = false;
    private boolean hasFileError = false;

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
        if (settings.isVisible()){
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
        if (settings.getMaxRows()==1) progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progress_bar_mixed));
        else if (settings.getMaxRows()==2) progressBar.setProgressDrawable(ContextCompat.getDrawable(this, R.drawable.progress_bar_spent));

        loadTask = new LoadImageTask();
        loadTask.execute(id);
    }

    private String buildTitle() {
        return getString(R.string.record_row)+" ("+ChartUtils.longToText(getResources().getInteger(R.integer.photo_card))+").";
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
        ImageView iv = context.findViewById(R.id.imageView);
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
            // is on and no file error was recorded.
            if (!emptyPanel && ChartUtils.settings.isSorted() && !hasFileError){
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
                if (isIncome) tvInputStatus.setText(getString(R.string.status_no_attachment));
                else tvInputStatus.setText(getString(R.string.text_not_usable));
                tvInputStatus.setVisibility(View.VISIBLE);
            }
            View v = context.findViewById(R.id.spacerLine);
            if (v!=null) v.setVisibility(View.VISIBLE);
            v = context.findViewById(R.id.spacerFuel);
            if (v!=null) v.setVisibility(View.VISIBLE);

            // For income records, fileMime is cleared so the metadata step below rebuilds it from
            // the current file.
            if (isIncome) fileMime = ChartUtils.emptyString();

            // Same as isIncome || !dataChanged. When a non-income record has changed data, the
            // file is not decoded again, and photoBitmap keeps its previous value.
            if (isIncome | (!isIncome &! dataChanged)) {
                try {
                    // A missing file or denied access leaves photoBitmap null, which leads to the
                    // empty-image branch further down. Other exceptions are not caught here.
                    photoBitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(photoUri));
                } catch (SecurityException ex){
                    photoBitmap = null;
                } catch (FileNotFoundException ex){
                    photoBitmap = null;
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
                    // changed. Switching isIncome to false makes the steps below show the stored
                    // bytes instead.
                    if (wasFound &! dataChanged) {
                        isIncome = false;
                    }
                }
            }

            if (!emptyPanel){
                ToggleButton photo = context.findViewById(R.id.togglePhoto);
                ToggleButton plusSign = context.findViewById(R.id.togglePlus);
                if (photo!=null && plusSign!=null) {
                    photo.setChecked(isIncome);
                    plusSign.setChecked(!isIncome);
                }
            } else {
                TextView statusValue = context.findViewById(R.id.statusFive);
                if (statusValue!=null){
                    if (isIncome) statusValue.setText(R.string.text_plus_photo);
                    else statusValue.setText(R.string.text_minus_photo);
                }
            }

            // Non-income records always take their bytes from the database when one is stored,
            // even if the file was decoded.
            if (!isIncome && photoBytes==null && wasFound) photoBytes = recordStore.getImage(recordId);

            // Non-short-circuit OR. Income records need a decoded file before stored bytes are
            // shown, while non-income records try the bytes in any case.
            if ((isIncome && photoBitmap!=null) | !isIncome) {
                // Show thumb for raw data as well if image is opened from db.
                if (photoBytes!=null) {
                    Bitmap thumb = BitmapFactory.decodeByteArray(photoBytes, 0, photoBytes.length);
                    if (thumb!=null) {
                        if (infoText != null) {
                            // Example: a 1920 x 1080 thumbnail from 524288 bytes gives 512.0
                            // before formatWhole, shown as width x height; size Kbytes.
                            String imgInfo = ChartUtils.longToText(thumb.getWidth()) + " x " + ChartUtils.longToText(thumb.getHeight()) + "; " +
                                    ChartUtils.formatWhole(photoBytes.length / 1024.0) + " " + getString(R.string.Kbytes);
                            infoText.setText(imgInfo);
                            if (emptyPanel && isIncome)   infoText.setBackgroundResource(R.drawable.drawable_square_background);
                            else if (wasFound) infoText.setBackgroundResource(R.drawable.drawable_square_background_round);
                            else infoText.setBackgroundResource(R.drawable.drawable_long_info);
                            infoText.setVisibility(View.VISIBLE);

                            if (fileInfoText != null){
                                fileInfoText.setText(imgInfo);
                                if (wasFound | (!wasFound && isIncome && emptyPanel))  fileInfoText.setBackgroundResource(R.drawable.drawable_square_background_round);
                                else  fileInfoText.setBackgroundResource(R.drawable.drawable_long_info);
                            }
                            if (loMoreInfo !=null) {
                                loMoreInfo.setVisibility(View.VISIBLE);
                            }
                        }
                        // For non-income records, the image decoded from stored bytes becomes the
                        // displayed bitmap, so the branch below runs even without a readable file.
                        if (!isIncome) photoBitmap = thumb;
                    }
                }
            }
            if (photoBitmap!=null) {
                if (!isIncome && !emptyPanel && !fileMime.isEmpty()){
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

                // Metadata from the URI is read for income records and for records without a
                // stored image. Records with a stored image take their date and time from the
                // database instead.
                if (isIncome | (!isIncome && !wasFound)){
                    FileUtils.ImageMetadata meta = FileUtils.ImageMetadata.fromUri(this,photoUri);
                    if (meta!=null && meta.isReadable()) {
                        if (tvValue!=null) {
                            // fileMime is built only when empty, so a value set earlier is kept.
                            // Example: a 4000 x 3000 bitmap with meta size 2048000 gives 2000.0
                            // before formatWhole, then the Kbytes label.
                            if (fileMime.isEmpty()) {
                                fileMime = ChartUtils.longToText(photoBitmap.getWidth()) + " x " + ChartUtils.longToText(photoBitmap.getHeight()) + "; " +
                                        ChartUtils.formatWhole(meta.getSize() / 1024.0) + " " + getString(R.string.Kbytes);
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
                            if (isIncome | (!isIncome && !emptyPanel)) {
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
                        // fileSize receives the metadata timestamp, not a byte count. The fileSize
                        // > 0 test further down is therefore true only when a timestamp was found.
                        fileSize = timestamp;
                        if (timestamp>0) {
                            String builder = ChartUtils.formatDateValue(timestamp);
                            String builder2 = ChartUtils.formatTime(fileSize);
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
                                    // updateHeaderTitle runs.
                                    if (editState==2){
                                        ChartUtils.cachedViewOfCurrentActivity = findViewById(android.R.id.content);
                                        ChartUtils.updateHeaderTitle(this);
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
                if (fileSize >0 && ChartUtils.settings.getMaxRows()==2){
                    Button HelpButton = context.findViewById(R.id.helpButton);
                    if (HelpButton!=null) HelpButton.setText(getString(R.string.text_btn_text_length));
                }
            } else {
                // Everything in this branch, including showing the info and search buttons,
                // depends on the status view existing in this layout.
                if (tvInputStatus!=null) {
                    if (isIncome) tvInputStatus.setText(getString(R.string.text_empty_image_plus));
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
        // All diagram openers do nothing while busy2 is set. The edit code passed to tryStartEdit
        // differs from the diagram_type extra sent to AnalyseDataActivity.
        if (!busy2){
            // This diagram opens only when the two string resources are equal, otherwise
            // showVersionNotice is called.
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                if (tryStartEdit(6)) {
                    Intent w = new Intent(this, AnalyseDataActivity.class);
                    w.putExtra("active_counter_position", selectedIndex);
                    w.putExtra("diagram_type", 5);
                    startActivity(w);
                }
            } else showVersionNotice(1, 114, 1);
        }
    }

    private void openDiagram8(View view) {
        if (!busy2) {
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                if (tryStartEdit(11)) {
                    Intent w = new Intent(this, AnalyseDataActivity.class);
                    w.putExtra("active_counter_position", selectedIndex);
                    w.putExtra("diagram_type", 8);
                    startActivity(w);
                }
            } else showVersionNotice(1, 114, 1);
        }
    }

    /**
     * tryStartEdit always gets 4. The diagram type is 6 when actionMode is 5, and 4 for every
     * other mode.
     */
    private void openDiagram4Or6(View view) {
        if (!busy2) {
            if (tryStartEdit(4)) {
                int i = 4;
                if (actionMode==5) i=6;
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
        if (!busy2) {
            if (tryStartEdit(5)) {
                Intent w = new Intent(this, AnalyseDataActivity.class);
                w.putExtra("active_counter_position", selectedIndex);
                w.putExtra("diagram_type", 1);
                startActivity(w);
            }
        }
    }

    private void openDiagram3(View view){
        if (!busy2) {
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                if (tryStartEdit(8)) {
                    Intent w = new Intent(this, AnalyseDataActivity.class);
                    w.putExtra("active_counter_position", selectedIndex);
                    w.putExtra("diagram_type", 3);
                    startActivity(w);
                }
            } else showVersionNotice(1, 114, 1);
        }
    }

    /**
     * busy2 is held for the whole toggle, so click handlers that check it do nothing meanwhile.
     * The purchases and simple panels are never shown together.
     */
    private void togglePrimaryPanel(View view){
        if (!busy2) {
            busy2 = true;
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
                        if (hasChanges) {
                            thirdLayout.setVisibility(View.VISIBLE);
                        } else thirdLayout.setVisibility(View.GONE);
                    }
                }
            } else showVersionNotice(1, 114, 1);
            busy2 = false;
        }
    }

    private void openDiagram0(View context){
        if (!busy2) {
            if (tryStartEdit(3)) {
                Intent w = new Intent(this, AnalyseDataActivity.class);
                w.putExtra("active_counter_position", selectedIndex);
                w.putExtra("diagram_type", 0);
                startActivity(w);
            }
        }
    }

    private void openDiagram10(View view){
        if (!busy2) {
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                if (tryStartEdit(13)) {
                    Intent w = new Intent(this, AnalyseDataActivity.class);
                    w.putExtra("active_counter_position", selectedIndex);
                    w.putExtra("diagram_type", 10);
                    startActivity(w);
                }
            } else showVersionNotice(1, 114, 1);
        }
    }

    private void openDiagram2(View context){
        if (!busy2) {
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                if (tryStartEdit(7)) {
                    Intent w = new Intent(this, AnalyseDataActivity.class);
                    w.putExtra("active_counter_position", selectedIndex);
                    w.putExtra("diagram_type", 2);
                    startActivity(w);
                }
            } else showVersionNotice(1, 114, 1);
        }
    }

    private void openDiagram7(View view) {
        if (!busy2) {
            if (getString(R.string.text_status_open).equals(getString(R.string.text_intent_label))) {
                if (tryStartEdit(9)) {
                    Intent w = new Intent(this, AnalyseDataActivity.class);
                    w.putExtra("active_counter_position", selectedIndex);
                    w.putExtra("diagram_type", 7);
                    startActivity(w);
                }
            } else showVersionNotice(1, 114, 1);
        }
    }

    /**
     * Mirror of togglePrimaryPanel for the simple panel, with the same busy2 guard and
     * string-resource check.
     */
    private void toggleSecondaryPanel(View view){
        if (!busy2) {
            busy2 = true;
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
                        // Same rule as the purchases panel: actionLayout follows hasChanges only
                        // when this panel opens.
                        if (hasChanges) {
                            thirdLayout.setVisibility(View.VISIBLE);
                        } else thirdLayout.setVisibility(View.GONE);
                    }
                }
            } else showVersionNotice(1, 114, 1);
            busy2 = false;
        }
    }

    private void openDiagram9(View context){
        if (!busy2) {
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
}
