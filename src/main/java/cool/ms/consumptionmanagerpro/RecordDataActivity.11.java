package cool.ms.consumptionmanagerpro;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class RecordDataActivity extends AppCompatActivity {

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
                    if (ConsumptionUtils.settings.isVisible()) {
                    if (ConsumptionUtils.settings.getRows() == 1) {
                        View documentContainer = activityReference.get().findViewById(2131231202);
                        if (documentContainer != null) {
                            // The container is shown only for a non-empty list while no export
                            // runs. An empty list or an export hides it with GONE.
                            if (!recordList.isEmpty()) {
                                if (!isExporting) {
                                    documentContainer.setVisibility(View.VISIBLE);
                                    View warningLayout = (RelativeLayout) activityReference.get().findViewById(2131231204);
                                    if (warningLayout != null) {
                                        // Counters are reloaded before tipClosingCount is read.
                                        // The warning appears only when the count is above 1.
                                        // INVISIBLE keeps its space in the layout.
                                        ConsumptionUtils.loadChangeCounters(activityReference.get());
                                        if (ConsumptionUtils.tipClosingCount > 1) {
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
                totalRecords = (int) recordList.size();
                // Edit buttons need more than one record, or exactly one record of an extended
                // kind at selectedPosition.
                boolean bShowEditButtons = (totalRecords > 1)
                        | (totalRecords == 1 && ConsumptionUtils.isExtendedKind(selectedPosition));
                // fall back to the history of the counter the selected row belongs to
                if (bShowEditButtons == false) {
                    // Fallback when the visible list alone does not justify the edit buttons. If
                    // the selected row's root counter name is not the placeholder, its full
                    // history is loaded and its size replaces totalRecords. That size then also
                    // drives every ">1" and ">2" button below. Example: one non-extended row shown
                    // and a history of 3 enables the edit buttons and the ">2" buttons.
                    String nameShortString = ConsumptionUtils.findRootCounterName(selectedId);
                    if (nameShortString.equals(placeholder) == false) {
                        List<ConsumptionRecord> collectionCache = ConsumptionUtils.loadCounterHistory(recordStore, nameShortString, placeholder,
                                selectedId, "", ConsumptionUtils.getBaseValue(selectedPosition));
                        totalRecords = (int) (collectionCache.size());
                        // The history is needed only for its size, so it is emptied right after
                        // counting.
                        collectionCache.clear();
                        bShowEditButtons = (totalRecords > 1)
                                | (totalRecords == 1 && ConsumptionUtils.isExtendedKind(selectedPosition));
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
                if (totalRecords > 1 && ConsumptionUtils.countRecords(activity, selectedId) > 0) {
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
                    if (ConsumptionUtils.countRecords(activity, selectedId) > 0) {
                        // invisible buttons will stay the same size as non-invisible buttons
                        imageButton.setVisibility(View.INVISIBLE);
                    } else {
                        imageButton.setVisibility(View.VISIBLE);
                    }
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230843);
                if (buttonResource != null) {
                    buttonResource.setEnabled((totalRecords > 1) && ConsumptionUtils.countRecords(activity, selectedId) > 0);
                    textView = (TextView) activityReference.get().findViewById(2131231676);
                    setLabelColor(textView, (totalRecords > 1) && ConsumptionUtils.countRecords(activity, selectedId) > 0);
                }
                buttonResource = (Button) activityReference.get().findViewById(2131230848);
                if (buttonResource != null) {
                    buttonResource.setEnabled((totalRecords > 1) && ConsumptionUtils.countRecords(activity, selectedId) > 0);
                    textView = (TextView) activityReference.get().findViewById(2131231681);
                    setLabelColor(textView, (totalRecords > 1) && ConsumptionUtils.countRecords(activity, selectedId) > 0);
                }

                //-------------------------------------------------------------------------------------------------------
                // update record count
                //-------------------------------------------------------------------------------------------------------
                recordCount = ConsumptionUtils.longToText(recordList.size());
                recordCount = activityReference.get().getString(2131690809) + " " + recordCount;
                // show N rows and the 24h average
                recordCount += " / 24h-\u2205: " + ConsumptionUtils.formatThreeDecimals(balance);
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
                        ConsumptionRecord record = recordList.get(itemCount);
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
     * Static state shared by the handler and both adapters, so it outlives a single activity
     * instance.
     */
    private static ConsumptionDatabase recordStore;
    private static double balance;

    private static int activeTextColor;
    private static int colorHint;

    /**
     * One handler for all instances; setActivity points it at the current one.
     */
    private static UiHandler uiHandler;

    /**
     * The list object is never replaced, only changed in place, so every holder of this reference
     * sees the same records.
     */
    private static final List<ConsumptionRecord> recordList = new ArrayList<>();
    private static long selectedId = -1L;
    /**
     * Compared against the root counter name in the handler; a name equal to this string disables
     * the history fallback.
     */
    private static String placeholder = "---";
    private static int selectedPosition = -1;
    /**
     * The adapters test for 0 (trend icons shown) and 2 (diff colors reversed).
     */
    private static int actionMode = 0;
    public static int listScrollPosition = 0;
    /**
     * While true, the container in the handler stays hidden.
     */
    private static boolean isExporting = false;
    public static int editState = 0;
    private static int dialogState = 0;
    private static AlertDialog activeDialog = null;

    private int colorHighlight;
    private int colorMuted;
    private double amountValue;
    private double totalValue;

    private LoadImageTask loadTask = null;
    private final List<ConsumptionStats> filteredRecords = new ArrayList<>();
    private String dateLabel = "---";
    private int valueDecimals = 4;
    private int defaultGroup = 1;
    private final String[] fieldValues = {"", "", "", "", ""};

    private boolean attentionShowing = false;
    private int attentionTitle = 0;
    private AlertDialog attentionDialog = null;
    private boolean stateChanged = false;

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
    private class SummaryAdapter extends ArrayAdapter<ConsumptionRecord> {
        String scratchText;
        int i;
        double lastAmount;
        private final int layoutResId;
        private final List<ConsumptionRecord> items;
        private final LayoutInflater inflater;

        SummaryAdapter(Context context, int textViewResourceId, List<ConsumptionRecord> objects) {
            super(context, textViewResourceId, objects);
            layoutResId = textViewResourceId;
            items = objects;

            LayoutInflater lnInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater = lnInflater;
        }

        @Override
        public ConsumptionRecord getItem(int position) {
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
            ConsumptionRecord record;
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

            record = (ConsumptionRecord) getItem(position);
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
                    scratchText = ConsumptionUtils.formatWithPrecision(record.getValueTwo(), valueDecimals);
                    holder.value2.setText(scratchText);
                }

                if (holder.units != null) {
                    holder.units.setText(record.getUnit());
                }

                if (holder.price != null) {
                    // A unit price of exactly 12345.09876 shows an empty price field.
                    if (record.getUnitPrice() != 12345.09876) {
                        // The price uses defaultGroup as its precision (1 unless changed); the
                        // other values use valueDecimals (4 unless changed).
                        scratchText = ConsumptionUtils.formatWithPrecision(record.getUnitPrice(), defaultGroup);
                    } else {
                        scratchText = ConsumptionUtils.emptyString();
                    }
                    holder.price.setText(scratchText);
                }
                if (holder.grid_charge != null) {
                    holder.grid_charge.setText(record.getUnitSuffix());
                }

                if (holder.balance != null) {
                    // lastAmount is an adapter field reused as scratch across rows and columns.
                    lastAmount = record.getValueTwo();
                    // Balance column is amountValue × (valueTwo + totalValue). Example: 2 × (3 +
                    // 0.5) = 7.
                    lastAmount = amountValue * (lastAmount + totalValue);
                    scratchText = ConsumptionUtils.formatWithPrecision(lastAmount, valueDecimals);
                    holder.balance.setText(scratchText);
                }

                if (holder.avg_daily != null) {

                    holder.avg_daily.setText(dateLabel);
                }

                if (holder.diff != null) {
                    lastAmount = record.getValue();
                    scratchText = "\u2205 " + ConsumptionUtils.formatTwoDecimals(lastAmount);
                    holder.diff.setText(scratchText);
                    // color depends on whether the value is above the average
                    if (lastAmount > balance) {
                        if (actionMode == 2) {
                            holder.diff.setTextColor(colorHighlight);
                        } else {
                            holder.diff.setTextColor(colorMuted);
                        }
                    } else {
                        if (actionMode == 2) {
                            holder.diff.setTextColor(colorMuted);
                        } else {
                            holder.diff.setTextColor(colorHighlight);
                        }
                    }
                }
                // show delta
                if (holder.per_diem != null) {
                    scratchText = ConsumptionUtils.formatTwoDecimals(record.getSecondaryChange()) + " " + getString(2131690425);
                    scratchText = "\u0394 " + scratchText;
                    holder.per_diem.setText(scratchText);
                }
                // show delta
                if (holder.percent != null) {
                    scratchText = ConsumptionUtils.formatWithPrecision(record.getPercentChange(), valueDecimals);
                    scratchText = "\u0394 " + scratchText;
                    holder.percent.setText(scratchText);
                }

                //-----counters names / labels and icons
                if (holder.interval != null) {
                    // Only the part of the counter type before MainActivity.counterDelimiter is
                    // shown. The extra field is visible only when the delimiter is present. When
                    // getMaxRows() is 2, its background depends on whether getImageSize for the
                    // row exceeds 1.
                    i = record.getCounterType().indexOf(MainActivity.counterDelimiter);
                    if (i > -1) {
                        scratchText = record.getCounterType().substring(0, i);
                        if (holder.exp_days != null) {
                            if (ConsumptionUtils.settings.getMaxRows() == 2) {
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
                    // The trend area is visible only in actionMode 0. Other modes hide it with
                    // GONE.
                    if (actionMode == 0) {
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
                    holder.label.setText(ConsumptionUtils.formatSixDigits(record.getRowId()));
                }
            }
            return convertView;
        }
    }


    /**
     * create a custom layout adapter to show fetched items
     */
    private class ItemAdapter extends ArrayAdapter<ConsumptionRecord> {
        int i;
        String scratchText = "";
        private final int layoutResId;
        private final List<ConsumptionRecord> items;
        private final LayoutInflater inflater;

        ItemAdapter(Context context, int textViewResourceId, List<ConsumptionRecord> objects) {
            super(context, textViewResourceId, objects);
            layoutResId = textViewResourceId;
            items = objects;

            LayoutInflater lnInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater = lnInflater;
        }

        @Override
        public ConsumptionRecord getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RecordCardHolder holder = new RecordCardHolder();
            ConsumptionRecord record;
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

            record = (ConsumptionRecord) getItem(position);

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
                    scratchText = ConsumptionUtils.formatWithPrecision(record.getValueTwo(), valueDecimals);
                    holder.value2.setText(scratchText);
                }

                if (holder.units != null) {
                    holder.units.setText(record.getUnit());
                }

                if (holder.price != null) {
                    if (record.getUnitPrice() != 12345.09876) {
                        scratchText = ConsumptionUtils.formatWithPrecision(record.getUnitPrice(), defaultGroup);
                    } else {
                        scratchText = ConsumptionUtils.emptyString();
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
                    scratchText = "\u2205 " + ConsumptionUtils.formatTwoDecimals(recordValue);
                    holder.diff.setText(scratchText);
                    // color depends on whether the value is above the average
                    if (recordValue > balance) {
                        if (actionMode == 2) {
                            holder.diff.setTextColor(colorHighlight);
                        } else {
                            holder.diff.setTextColor(colorMuted);
                        }
                    } else {
                        if (actionMode == 2) {
                            holder.diff.setTextColor(colorMuted);
                        } else {
                            holder.diff.setTextColor(colorHighlight);
                        }
                    }
                }
                // show delta
                if (holder.per_diem != null) {
                    scratchText = ConsumptionUtils.formatTwoDecimals(record.getSecondaryChange()) + " " + getString(2131690425);
                    scratchText = "\u0394 " + scratchText;
                    holder.per_diem.setText(scratchText);
                }
                // show delta
                if (holder.percent != null) {
                    scratchText = ConsumptionUtils.formatWithPrecision(record.getPercentChange(), valueDecimals);
                    scratchText = "\u0394 " + scratchText;
                    holder.percent.setText(scratchText);
                }

                //-----counters names / labels and icons
                if (holder.interval != null) {
                    // Same split rule as in SummaryAdapter: only the text before the delimiter is
                    // shown, and the extra field is hidden when the delimiter is absent.
                    i = record.getCounterType().indexOf(MainActivity.counterDelimiter);
                    if (i > -1) {
                        scratchText = record.getCounterType().substring(0, i);
                        if (holder.exp_days != null) {
                            if (ConsumptionUtils.settings.getMaxRows() == 2) {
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
                    if (actionMode == 0) {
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
                    holder.label.setText(ConsumptionUtils.formatSixDigits(record.getRowId()));
                }
            }
            return convertView;
        }
    }
}
