package cool.ms.consumptionmanagerpro;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.List;

/**
 * The list, adapters, store, progress bar, handler and context are static so that the static
 * LoadImageTask can read and update them without holding a reference to an activity instance.
 */
public class RecordDataActivity
        extends AppCompatActivity
{
    private static ItemAdapter itemAdapter = null;
    private static SummaryAdapter summaryAdapter = null;
    /**
     * Shared by every load. LoadImageTask only appends to it, so entries from an earlier run
     * remain unless the list is cleared before the task starts.
     */
    private static final List<ConsumptionRecord> recordList = new ArrayList<>();
    private static double balance;
    private static long selectedId = -1L;
    private static String placeholder = "---";
    private static String counterName = "---";
    private static int actionMode = 0;
    private static String filterKey = "";
    public static int editState = 0;
    public static int editRecordShowing = 0;
    private static int dialogState = 0;
    private static AlertDialog secondaryDialog = null;
    private static ConsumptionDatabase recordStore;
    private static ProgressBar progressBar;
    private static UiHandler uiHandler;
    private static Context appContext;
    private int colorMuted;
    private boolean hasChanges;
    private LoadImageTask loadTask = null;
    private double totalValue;
    private DiagramSettings diagramSettings = new DiagramSettings();
    private final List<ConsumptionStats> applianceEntries = new ArrayList<>();
    private final List<ConsumptionStats> filteredRecords = new ArrayList<>();
    private String displayName = "---";
    private boolean locked = false;
    private int maxItems = 4;
    private int defaultGroup = 1;
    private boolean isDirty = false;
    private boolean busy2 = false;
    private int activeInputField = 0;
    private boolean counterDialogShowing = false;
    private int counterSelection = -1;
    private long editRecordId = 0L;
    private final String[] fieldValues = {"", "", "", "", ""};
    
    /**
     * Marks the screen as edited on the first user change and can mirror the field's text into a
     * caption. An EditText whose tag is set is treated as changed by code, not by the user.
     */
    private class SyncTextWatcher implements TextWatcher {
        private final EditText editText;
        private final TextView label;
        
        SyncTextWatcher(EditText field, TextView caption) {
            this.editText = field;
            this.label = caption;
        }
        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable editable) {
            if (this.label != null) {
                String text = this.editText.getText().toString();
                this.label.setText(text);
            }
            // a null tag marks a change made by the user, a set tag a programmatic one
            if (this.editText.getTag() == null) {
                // Header update runs only on the first user edit. Once editState is 2 or higher,
                // further typing leaves it unchanged.
                if (RecordDataActivity.editState < 2) {
                    RecordDataActivity.editState = 2;
                    ConsumptionUtils.cachedView = RecordDataActivity.this.findViewById(android.R.id.content);
                    ConsumptionUtils.updateHeaderTitle(RecordDataActivity.this);
                }
            } else {
                // Clearing the tag means only the one programmatic change after setTag is ignored.
                // The next change counts as a user edit again.
                this.editText.setTag(null);
            }
        }
    }
    
    /**
     * Same edit tracking as SyncTextWatcher, without a caption to mirror.
     */
    private class ChangeTextWatcher implements TextWatcher {
        private final EditText editText;
        
        ChangeTextWatcher(EditText field) {
            this.editText = field;
        }
        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {}
        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {}
        @Override
        public void afterTextChanged(Editable editable) {
            if (this.editText.getTag() == null) {
                if (RecordDataActivity.editState < 2) {
                    RecordDataActivity.editState = 2;
                    ConsumptionUtils.cachedView = RecordDataActivity.this.findViewById(android.R.id.content);
                    ConsumptionUtils.updateHeaderTitle(RecordDataActivity.this);
                }
            } else {
                this.editText.setTag(null);
            }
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
                        switch (ConsumptionUtils.settings.getColorScheme()) {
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
                        switch (ConsumptionUtils.settings.getColorScheme()) {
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
                        switch (ConsumptionUtils.settings.getColorScheme()) {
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
                    String text = RecordDataActivity.this.getString(2131690809) + " " + ConsumptionUtils.longToText(item.getSortOrder());
                    holder.timeView.setText(text);
                }
                ConsumptionUtils.setIconForCounterType(holder.iconView, ConsumptionUtils.getLevelOfCode(item.getTariffIndex(true)));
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
    
    private static class ChartHolder {
        TextView dateView;
        TextView nameView;
        TextView costView;
        TextView rateView;
        ImageView chartIcon;
        TextView averageView;
        TextView amountView;
        TextView categoryView;
        TextView badgeView;
        TextView idView;
        TextView labelView;
        TextView averageView2;
        TextView amountView2;
        TextView scaledAmountView;
        TextView deltaView;
        TextView deltaAmountView;
        TextView monthView;
        LinearLayout barLayout;
        RelativeLayout legendContainer;
    }
    
    private static class RecordCardHolder {
        TextView dateView;
        TextView titleView;
        TextView countView;
        TextView amountView;
        TextView countView2;
        TextView subtitleView;
        TextView averageView;
        TextView dateView2;
        TextView categoryView;
        TextView badgeView;
        TextView deltaAmountView;
        TextView averageView2;
        TextView amountView2;
        TextView noteView;
        LinearLayout barLayout;
        ImageView iconView;
        RelativeLayout detailContainer;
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
            ConsumptionRecord point;
            String statusLabel;
            String dateLabel;
            List<ConsumptionRecord> loadedData;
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
            if (actionMode != 4) {
                this.totalSteps = RecordDataActivity.recordStore.countByCounterNumber(placeholder);
                loadedData = RecordDataActivity.recordStore.listWithConversion(placeholder,-1,0.0,false,"","");
                recordList.addAll(loadedData);
                // Only the temporary list is emptied. Its records are still referenced from
                // recordList.
                ConsumptionUtils.clearList(loadedData);
                if (recordList.size() > 1) {
                    // Runs from the end down to index 1, so each entry gets its differences
                    // against the entry that follows it. The last entry keeps whatever values it
                    // was created with.
                    for (int g = recordList.size() - 1; g > 0; g--) {
                        metrics = ConsumptionUtils.computeDifferences(recordList.get(g - 1).getDateTime(), recordList.get(g - 1).getValueTwo(), recordList.get(g - 1).getValue(), recordList.get(g).getDateTime(), recordList.get(g).getValueTwo(), recordList.get(g).getValue());
                        recordList.get(g - 1).setSecondaryChange(metrics[0]);
                        recordList.get(g - 1).setPercentChange(metrics[1]);
                        recordList.get(g - 1).setCostShare(metrics[2]);
                    }
                }
            } else {
                boolean hasBackup = false;
                if (ConsumptionUtils.backupFileExists(RecordDataActivity.appContext)) {
                    loadedData = ConsumptionUtils.loadVersionBackup(RecordDataActivity.appContext, selectedId, placeholder, counterName);
                    if (loadedData != null) {
                        hasBackup = true;
                        recordList.addAll(loadedData);
                        ConsumptionUtils.clearList(loadedData);
                        // With a backup, progress is counted in backup entries and no combined
                        // series is built below.
                        this.totalSteps = recordList.size();
                    }
                }
                List<ConsumptionStats> counters = ConsumptionUtils.settings.getCounterList();
                if (!counters.isEmpty()) {
                    ConsumptionUtils.resetCounterValues();
                    ConsumptionUtils.applyStoredValues(filterKey);
                    for (int l = 0; l < counters.size(); l++) {
                        counterStats = counters.get(l);
                        // A counter whose average is 0.0 is skipped here and in every later loop.
                        // The average is the weight applied to its values, so a zero weight would
                        // add nothing.
                        if (counterStats != null && counterStats.getAverage() != 0.0) {
                            statusLabel = counterStats.getCounterNumber();
                            dateLabel = counterStats.getTimestamp();
                            periodType = counterStats.getTariffIndex(false);
                            loadedData = ConsumptionUtils.loadCounterHistory(RecordDataActivity.recordStore,statusLabel,statusLabel,dateLabel, ConsumptionUtils.emptyString(),periodType);
                            // A regression needs at least two readings. Counters with fewer keep
                            // the minimum, maximum and median they had before this loop.
                            if (loadedData.size() > 1) {
                                durationMinutes = loadedData.get(loadedData.size() - 1).getTimestamp() / 60000.0;
                                metrics = ConsumptionUtils.linearRegression(loadedData,0,4,0.0,durationMinutes,0.0,1);
                                ConsumptionUtils.clearList(loadedData);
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
                    activeCounters = ConsumptionUtils.settings.getCounterList();
                    // With no counters there is nothing to merge. A cancelled run still discards
                    // its partial list before returning.
                    if (activeCounters.isEmpty()) {
                        if (isCancelled()) {
                            ConsumptionUtils.clearList(recordList);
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
                            long maxTimestamp = ConsumptionUtils.parseMillis(RecordDataActivity.recordStore.getMaxDateTimeRaw(counterStats.getCounterNumber()));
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
                            final ConsumptionRecord syntheticRec = new ConsumptionRecord(ConsumptionUtils.formatDateTime(nextBoundary), placeholder, 0.0, counterName, 0.0, "", "", 0, 0.0, "", 0L);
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
                                        if (ConsumptionUtils.isNumeric(counterStats.getCategory())) {
                                            activeAdd = ConsumptionUtils.parseDecimal(counterStats.getCategory());
                                        } else {
                                            activeAdd = 1;
                                        }
                                        counterStats.setPeriodLabel(counterStats.getPeriodLabel().replace(',', '.'));
                                        if (ConsumptionUtils.isNumeric(counterStats.getPeriodLabel())) {
                                            subAdd = ConsumptionUtils.parseDecimal(counterStats.getPeriodLabel());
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
                                            ConsumptionRecord previousPoint = RecordDataActivity.recordStore.findLastBefore(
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
                            syntheticRec.setCounterType(ConsumptionUtils.longToText(countersApplied) + " " + statusLabel);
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
                                endpointRate = ConsumptionUtils.computeRatePerDay(4, syntheticRec.getDateTime(), syntheticRec.getValueTwo(),
                                    recordList.get(0).getDateTime(), recordList.get(0).getValueTwo());
                                syntheticRec.setValue(endpointRate);
                                metrics = ConsumptionUtils.computeDifferences(syntheticRec.getDateTime(), syntheticRec.getValueTwo(), syntheticRec.getValue(),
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
            // A cancelled run discards whatever was collected, so no partial series is shown.
            if (isCancelled()) {
                ConsumptionUtils.clearList(recordList);
                if (RecordDataActivity.itemAdapter != null) {
                    RecordDataActivity.itemAdapter.notifyDataSetChanged();
                }
                if (RecordDataActivity.summaryAdapter != null) {
                    RecordDataActivity.summaryAdapter.notifyDataSetChanged();
                }
            }
            return null;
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
                if (actionMode == 0 || actionMode == 4) {
                    balance = ConsumptionUtils.computeRatePerDay(RecordDataActivity.actionMode, RecordDataActivity.recordList.get(recordList.size()-1).getDateTime(), RecordDataActivity.recordList.get(recordList.size()-1).getValueTwo(),
                            RecordDataActivity.recordList.get(0).getDateTime(), RecordDataActivity.recordList.get(0).getValueTwo());
                } else {
                    balance = ConsumptionUtils.averagePositiveValue(recordList);
                }
            } else {
                balance = 0.0;
            }
            if (RecordDataActivity.balance == 12345.09876) {
                RecordDataActivity.balance = 0.0;
            }
            // Round-tripping through the three-decimal text keeps the stored value equal to what
            // is displayed.
            RecordDataActivity.balance = ConsumptionUtils.parseDecimal(ConsumptionUtils.formatThreeDecimals(RecordDataActivity.balance));
            // Rounding can yield -0.0, which compares equal to 0.0. Math.abs turns it into
            // positive zero.
            if (RecordDataActivity.balance == 0.0) {
                RecordDataActivity.balance = Math.abs(RecordDataActivity.balance);
            }
            Message messageSummary = Message.obtain();
            messageSummary.what = 1;
            // what=1 carries the action mode so the handler can pick the summary to show.
            messageSummary.arg1 = RecordDataActivity.actionMode;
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
}
