package cool.ms.consumptionmanagerpro;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import dialogs.CustomAlertDialog;

/**
 * Dialog references and edit state are held in static fields, so they belong to the class rather
 * than to one activity instance; the cancel listeners below reset them.
 */
public class RecordDataActivity extends AppCompatActivity {
  private static ConsumptionDatabase ds1;
  private static long selectedCounterId = -1L;
  private static String counterNumber = "---";
  private static String counterLabel = "---";
  private static int tariffIndex = -1;
  private static int mode = 0;
  private static String summary = "";
  /**
   * editState is copied when the edit dialog opens; Cancel and Delete put that copy back, and OK
   * may reset it to 0.
   */
  public static int editState = 0;
  /**
   * 0 while no edit dialog is open, otherwise the shown counterID + 1, so counterID 0 still reads
   * as open.
   */
  public static int editRecordShowing = 0;
  /**
   * 0 when no info dialog is open, 2 while showInfoDialog is showing.
   */
  private static int dialogState = 0;
  /**
   * The open edit dialog, or null; showInfoDialog's Close button cancels it through this field.
   */
  private static AlertDialog dialog = null;
  private static AlertDialog dialog2 = null;

  private boolean useConversion;
  private double lastValue;
  private double nextValue;

  private DiagramSettings diagramSettings = new DiagramSettings();
  private int selectedIndex = -1; // selected counter
  private String lastDate = "---";
  private String previousReading = "---";
  private String lastValueTxt = "---";
  private boolean archived = false;
  private boolean validKind = true;
  private int rightBottomPrecision = 4; // reading format, default 4
  private int lastValuePrecision = 1; // unit price format, default 1
  private boolean recordItemsMode = false;
  private long selectedRecordId = -1L;
  private long shownRecordId = 0L; // record shown in the open edit dialog
  private final String[] nextFreeValue = {"", "", "", "", ""};
  private int outerValue = -1; // edit record color
  private int firstState = 0;
  private int secondState = 0;
  private Uri previewUri = null;
  private String uriPath = "";
  private Bitmap previewBitmap = null;
  private int imageAngle = 0;
  private boolean showImage = false;
  private long editRecordId = -1L; // edit record id
  private boolean thumbnailMode = true;
  private byte[] imageBytes = null;
  private long imageDataSize = 0L;
  private boolean imageChanged = false;
  private boolean toggleChanged = false;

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
    switch (ChartUtils.settings.getMaxRows()) {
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
      RecordDataActivity.dialog = null;
      dialogInterface.dismiss();
    });

    editRecordId = id;

    // editState as it was at open time, captured for the button handlers.
    int tmpI = editState;

    TextView textDate = v.findViewById(R.id.text_date_set);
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

    TextView textTime = v.findViewById(R.id.text_time_set);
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
          outerValue = -1;
          setColorBackground(editText, -1);
        }
      });
    }

    Button btnSetColor = v.findViewById(R.id.btnSetColor);
    btnSetColor.setOnClickListener(view -> {
      EditText editText = v.findViewById(R.id.edit_note);
      if (editText != null) {
        outerValue = nextStep(outerValue);
        setColorBackground(editText, outerValue);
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
        if (imageView != null && previewBitmap != null) {
          // Strips a 1000 offset, then steps 0 → 90 → 180 → 270 → 0. For example 1090 becomes 90
          // and then 180.
          if (imageAngle >= 1000) imageAngle -= 1000;

          imageAngle += 90;
          if (imageAngle > 270) imageAngle = 0;

          Matrix matrix = new Matrix();
          // The full angle is always applied to the unrotated previewBitmap, so repeated taps do
          // not compound.
          matrix.postRotate(imageAngle);
          imageView.setImageBitmap(Bitmap.createBitmap(previewBitmap, 0, 0, previewBitmap.getWidth(), previewBitmap.getHeight(), matrix, true));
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
          if (showImage) {
            showImage = false;
            adjustPanelLayout(v);
          }

          imageView.setImageBitmap(null);
          resetPhotoState();

          TextView text_hint = v.findViewById(R.id.text_hint);
          if (text_hint != null) {
            text_hint.setText(RecordDataActivity.this.getString(R.string.message_choose_picture));
            text_hint.setVisibility(View.VISIBLE);
          }

          TextView fileSize = v.findViewById(R.id.textv_file_size);
          if (fileSize != null) {
            fileSize.setVisibility(View.INVISIBLE);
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
        thumbnailMode = !thumbnailMode;
        toggleChanged = true;
        fillRecordView(v, false);
      });
    }

    Button btnCancel = v.findViewById(R.id.btnCancel);
    btnCancel.setOnClickListener(view -> {
      // Restores the state captured at open time before closing.
      editState = tmpI;
      optionsDialog[0].cancel();
    });

    Button btnDelete = v.findViewById(R.id.btnDelete);
    btnDelete.setOnClickListener(view -> {
      // The dialog stays open here; only the state is restored before the delete prompt.
      editState = tmpI;

      showDeleteDialog(id);
    });

    Button btnOk = v.findViewById(R.id.btnOk);
    btnOk.setText(R.string.button_ok);
    btnOk.setOnClickListener(view -> {
      TextView percentage_edit_date = v.findViewById(R.id.text_date_set);
      TextView percentage_edit_time = v.findViewById(R.id.text_time_set);
      TextView titleView = v.findViewById(R.id.dialog_title);
      EditText percentage_edit_notOne = v.findViewById(R.id.percentage_edit_notOne);
      EditText percentage_edit_notTwo = v.findViewById(R.id.percentage_edit_notTwo);
      EditText percentage_edit_note = v.findViewById(R.id.edit_note);
      LinearLayout layout_one = v.findViewById(R.id.layout_one);
      LinearLayout layout_two = v.findViewById(R.id.layout_two);

      // The dialog closes only when validateAndSave returns true; otherwise the entries stay for
      // correction.
      if (validateAndSave(id, percentage_edit_date, percentage_edit_time, percentage_edit_notOne, percentage_edit_notTwo, percentage_edit_note, titleView, null, null, outerValue, layout_one, layout_two)) {
        optionsDialog[0].cancel();

        // Opened in state 1: it drops to 0 only if the edited record is the selected one. Any
        // other state is restored as captured.
        if (tmpI == 1) {
          if (selectedRecordId == id) {
            editState = 0;
          }
        } else {
          editState = tmpI;
        }

        // Points cachedView back at the activity content before the header is refreshed.
        ChartUtils.cachedView = findViewById(android.R.id.content);
        ChartUtils.updateHeaderTitle(RecordDataActivity.this);
      }
    });

    LinearLayout layout_help_number_format = v.findViewById(R.id.layout_help_number_format);
    layout_help_number_format.setOnClickListener(view -> showHelpDialog(1, 119, 1));

    if (ChartUtils.settings.getMaxRows() > 0) {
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
        if (previewUri != null) {
          if (previewBitmap != null) {
            showImage = !showImage;
            adjustPanelLayout(v);
            return;
          }
          if (thumbnailMode) {
            showFileNameDialog();
            return;
          }
          showNoticeDialog();
        }
      });
    }

    ImageView ivDeleteImg = v.findViewById(R.id.ivDeleteImg);
    if (ivDeleteImg != null) {
      ivDeleteImg.setOnClickListener(view -> showImageDeleteDialog());
    }

    // Layout 2 uses rowState for tinting; the others use row_state_seekBar.
    if (ChartUtils.settings.getMaxRows() == 2) {
      tintRowViews((TextView) v.findViewById(R.id.text_title), v.findViewById(R.id.rowState), v.findViewById(R.id.layoutTop), counterID);
    } else {
      tintRowViews((TextView) v.findViewById(R.id.text_title), v.findViewById(R.id.row_state_seekBar), v.findViewById(R.id.layoutTop), counterID);
    }

    ConsumptionRecord ch = ds1.findById(id);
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
        int intPos = note.indexOf(MainActivity.noteSeparator);
        if (intPos > -1) {
          editText.setText(note.substring(0, intPos));
          // Skipping 3 characters after intPos expects noteSeparator to be three characters long.
          String[] parts = note.substring(intPos + 3).split(MainActivity.noteSeparator);

          // Six parts are expected: uri, angle, thumbnail flag, show flag, changed flag, path. Any
          // other count leaves the image fields as they are.
          if (parts.length == 6) {
            imageAngle = ChartUtils.parseIntOrZero(parts[1]);
            thumbnailMode = parts[2].equals(MainActivity.trueMark);
            showImage = parts[3].equals(MainActivity.trueMark);
            imageChanged = parts[4].equals(MainActivity.trueMark);

            // With no current preview, the saved URI is adopted. A saved URI that differs from the
            // current preview drops the loaded image and marks it changed. The same URI only
            // refreshes the path.
            if (previewUri == null) {
              previewUri = Uri.parse(parts[0]);
              uriPath = parts[5];
            } else if (!Uri.parse(parts[0]).equals(previewUri)) {
              previewBitmap = null;
              imageBytes = null;
              imageAngle = 0;
              showImage = false;
              imageDataSize = 0L;
              imageChanged = true;
            } else {
              uriPath = parts[5];
            }
          }
        } else {
          editText.setText(note);
        }

        this.outerValue = noteColor;
        setColorBackground(editText, noteColor);
        fillRecordView(v, false);
        adjustPanelLayout(v);
      } else {
        // splitDateTime yields [date, time].
        String[] strArr = ChartUtils.splitDateTime(ch.getDateTime());
        textDate.setText(strArr[0]);
        textTime.setText(strArr[1]);
        EditText percentage_edit_notOne = v.findViewById(R.id.percentage_edit_notOne);
        percentage_edit_notOne.setText(ChartUtils.formatWithPrecision(ch.getValueTwo(), rightBottomPrecision));

        EditText percentage_edit_notTwo = v.findViewById(R.id.percentage_edit_notTwo);
        // A stored unit price equal to exactly this value is shown as an empty field.
        if (ch.getUnitPrice() != 12345.09876) {
          percentage_edit_notTwo.setText(ChartUtils.formatWithPrecision(ch.getUnitPrice(), lastValuePrecision));
        } else {
          percentage_edit_notTwo.setText(ChartUtils.emptyString());
        }

        EditText editText = v.findViewById(R.id.edit_note);
        // Stored form: note, then separator-split fields [1] uri, [2] angle, [3] path. With fewer
        // than 3 parts, previewUri is left unchanged; a missing path becomes empty.
        int intPos = ch.getCounterType().indexOf(MainActivity.noteSeparator);
        if (intPos > -1) {
          editText.setText(ch.getCounterType().substring(0, intPos));

          String[] parts = ch.getCounterType().split(MainActivity.noteSeparator);
          if (parts.length >= 3) {
            previewUri = Uri.parse(parts[1]);
            imageAngle = ChartUtils.parseIntOrZero(parts[2]);
          }
          if (parts.length >= 4) uriPath = parts[3];
          else uriPath = ChartUtils.emptyString();
        } else {
          editText.setText(ch.getCounterType());
        }
        outerValue = ch.getFlag();
        setColorBackground(editText, outerValue);

        // A fresh open always starts in thumbnail mode.
        thumbnailMode = true;

        fillRecordView(v, false);
      }

      TextView pCounter = v.findViewById(R.id.text_counter_nr);
      pCounter.setText(ch.getCounterNumber());

      // -1 means the counter was not found, and the summary lines are left as laid out.
      int pos = ChartUtils.indexOfCounter(ch.getCounterNumber(), counterID + 1);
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
      shownRecordId = id;
      RecordDataActivity.dialog = optionsDialog[0];
    }
  }

  /**
   * Reloads the cached fields for the first active counter at the diagram position. Nothing
   * changes when that index is -1 or beyond the item list.
   */
  private void refreshSelectedRecord() {
    selectedIndex = ChartUtils.findFirstActiveCounter(diagramSettings.getPosition());

    if (selectedIndex > -1 && selectedIndex < ChartUtils.settings.getItems().size()) {
      ConsumptionStats ls = ChartUtils.settings.getItems().get(selectedIndex);

      if (ls != null) {
        selectedCounterId = ls.getRecordId();

        counterNumber = ls.getCounterNumber();
        counterLabel = ls.getCounterLabel();

        // The assignment inside the condition stores the flag. Factor and offset accept a decimal
        // comma ("1,5" → 1.5). Non-numeric text, or a disabled counter, gives factor 1.0 and
        // offset 0.0.
        if (useConversion = ls.isEnabled()) {
          String factorText = ls.getCategory().replace(',', '.');

          if (ChartUtils.isNumeric(factorText)) {
            lastValue = ChartUtils.parseDecimal(factorText);
          } else {
            lastValue = 1.0;
          }

          String offsetText = ls.getPeriodLabel().replace(',', '.');

          if (ChartUtils.isNumeric(offsetText)) {
            nextValue = ChartUtils.parseDecimal(offsetText);
          } else {
            nextValue = 0.0;
          }
        } else {
          lastValue = 1.0;
          nextValue = 0.0;
        }

        lastDate = ls.getSubCategory();

        previousReading = ls.getPreviousReading();
        if (previousReading.isEmpty()) previousReading = getString(R.string.menu_empty);

        lastValueTxt = ls.getCurrentReading();
        tariffIndex = ls.getTariffIndex(true);

        mode = ChartUtils.getLevelOfCode(tariffIndex);
        archived = ls.isArchived();
        validKind = ChartUtils.isValidKind(ls.getTariffIndex(true));
        summary = ls.getSummary();
        rightBottomPrecision = ls.getValuePrecision();
        lastValuePrecision = ls.getPricePrecision();

        // Tariff indexes of 10000 and above switch to record items mode and its title.
        if (tariffIndex >= 10000) {
          recordItemsMode = true;
          setTitle(getResources().getString(R.string.menu_title_rec_items));
        } else {
          setTitle(getResources().getString(R.string.action_settings));
        }

        // top left icon follows the row type
        ImageView dType = findViewById(R.id.dType);
        // Row order values 0–3 pick an icon; any other value leaves the current one.
        switch (ChartUtils.settings.getRowOrder(ChartUtils.getBaseValue(tariffIndex) - 1)) {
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
        ChartUtils.setIconForCounterType(rIcon, ChartUtils.getLevelOfCode(ls.getTariffIndex(true)));

        RelativeLayout layoutRows1 = findViewById(R.id.layout_row_1);
        if (layoutRows1 != null) {
          // Modes 1 and 3 show row 1 and the info row and hide row 2; every other mode does the
          // reverse.
          if (mode == 1 || mode == 3) {
            layoutRows1.setVisibility(View.VISIBLE);
          } else {
            layoutRows1.setVisibility(View.GONE);
          }
        }

        RelativeLayout layoutRows2 = findViewById(R.id.layout_row_2);
        if (layoutRows2 != null) {
          if ((mode == 3) | (mode == 1)) {
            layoutRows2.setVisibility(View.GONE);
          } else {
            layoutRows2.setVisibility(View.VISIBLE);
          }
        }

        RelativeLayout layoutRowInfo = findViewById(R.id.layoutRowInfo);
        if (layoutRowInfo != null) {
          if (mode == 1 || mode == 3) {
            layoutRowInfo.setVisibility(View.VISIBLE);
          } else {
            layoutRowInfo.setVisibility(View.GONE);
          }
        }

        RelativeLayout layoutRowRepo = findViewById(R.id.layoutRowRepo);
        if (layoutRowRepo != null) {
          if (mode == 5) {
            layoutRowRepo.setVisibility(View.VISIBLE);
          } else {
            layoutRowRepo.setVisibility(View.GONE);
          }
        }

        TextView recordsCounter = findViewById(R.id.table_status);
        if (recordsCounter != null) {
          recordsCounter.setText((mode == 2 ? getString(R.string.messagePattern) : getString(R.string.header_24_months)) + " (" + ChartUtils.longToText(ChartUtils.countRecords(this, selectedCounterId)) + ")");
        }

        TextView text_row_3 = findViewById(R.id.textViewFirst);
        if (text_row_3 != null) {
          text_row_3.setText((mode == 2 ? getString(R.string.text_row_3_gas) : getString(R.string.text_row_3)));
        }

        TextView text_row_4 = findViewById(R.id.textViewLast);
        if (text_row_4 != null) {
          text_row_4.setText((mode == 2 ? getString(R.string.text_row_4_gas) : getString(R.string.text_row_4)));
        }

        TextView setNoteText = findViewById(R.id.setNoteText);
        String counterName = ChartUtils.getCounterName(selectedCounterId);

        if (!counterName.isEmpty()) {
          setNoteText.setText(getString(R.string.text_passNr) + " [#" + counterName + "]");
          setNoteText.setVisibility(View.VISIBLE);
        } else {
          setNoteText.setVisibility(View.GONE);
        }

        TextView txt_c_high = findViewById(R.id.txt_c_high);
        // If the home counter is not found, the line keeps its current visibility.
        if (archived) {
          ConsumptionStats chome = ChartUtils.findCounterById(ls.getCreatedAt());
          if (chome != null) {
            txt_c_high.setText(getString(R.string.note_c_high) + " [#" + chome.getCounterNumber() + "]");
            txt_c_high.setVisibility(View.VISIBLE);
          }
        } else {
          txt_c_high.setVisibility(View.GONE);
        }

        Button btnAddRow = findViewById(R.id.btnAddRow);
        // Archived counters cannot get new rows.
        btnAddRow.setEnabled(!archived);

        // Each array is indexed by row order, which must be 0–3. Layouts 1 and 2 use one resource
        // for all four entries.
        int[] filter = ChartUtils.settings.getMaxRows() == 1 ? new int[]{
            2131165437, 2131165437, 2131165437, 2131165437
        } : ChartUtils.settings.getMaxRows() == 2 ? new int[]{
            2131165438, 2131165438, 2131165438, 2131165438
        } : new int[]{
            2131165442, 2131165432, 2131165436, 2131165440
        };

        int[] orig = ChartUtils.settings.getMaxRows() == 1 ? new int[]{
            2131165433, 2131165433, 2131165433, 2131165433
        } : ChartUtils.settings.getMaxRows() == 2 ? new int[]{
            2131165434, 2131165434, 2131165434, 2131165434
        } : new int[]{
            2131165441, 2131165431, 2131165435, 2131165439
        };

        if (archived) {
          findViewById(R.id.recordsPanel).setBackgroundResource(filter[ChartUtils.settings.getRowOrder(diagramSettings.getPosition() - 1)]);
        } else {
          findViewById(R.id.recordsPanel).setBackgroundResource(orig[ChartUtils.settings.getRowOrder(diagramSettings.getPosition() - 1)]);
        }

        String s3 = getString(R.string.title_summary) + " [" + counterLabel + "]";
        TextView textSummary = findViewById(R.id.textSummary);
        if (textSummary != null) {
          textSummary.setText(s3);
        }

        s3 = previousReading + " [" + lastValueTxt + "]";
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
  public static void showInfoDialog(Context ctx) {
    final AlertDialog[] optionsDialog = new AlertDialog[1];

    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);

    View v;
    switch (ChartUtils.settings.getMaxRows()) {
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
      RecordDataActivity.dialog2 = null;
      dialogInterface.dismiss();
    });

    Button ok = v.findViewById(2131230891);
    ok.setOnClickListener(view -> optionsDialog[0].cancel());

    // closes this dialog and the open edit dialog
    Button close = v.findViewById(R.id.btnClose);
    close.setOnClickListener(view -> {
      optionsDialog[0].cancel();

      // The edit dialog's own cancel listener clears this field.
      if (dialog != null) dialog.cancel();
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
    ChartUtils.sizeDialog(ctx, optionsDialog[0], false, Gravity.BOTTOM);

    // Marks the info dialog as open; its cancel listener resets both fields.
    if (optionsDialog[0].isShowing()) {
      dialogState = 2;
      RecordDataActivity.dialog2 = optionsDialog[0];
    }
  }
}
