/*
 * Carries the summary figures for one counter: descriptive fields set through the constructor and
 * setters, three comparison values with matching percent changes, and average, minimum, maximum
 * and median set from outside. updateChanges fills the comparison arrays. It loads recent records
 * from a ConsumptionDatabase and compares the newest value against the previous record and against
 * two rates from ChartUtils.computeRatePerDay, using record offsets from ChartUtils.settings.
 * Callers then read the results through getValueAt and getPercentChangeAt, which both take an
 * index of 0, 1 or 2.
 */
package cool.ms.consumptionmanagerpro;

import java.util.List;

@SuppressWarnings("WeakerAccess")
public class ConsumptionStats {

    private long recordId;
    private String counterNumber;
    private String counterLabel;
    private String previousReading;
    private String currentReading;
    private boolean enabled;
    private String periodLabel;
    private String category;
    private String subCategory;
    private String reference;
    private String location;
    private String description;
    private int tariffIndex;

    private int periodCount;
    private boolean paid;
    private boolean verified;
    private long createdAt;
    private boolean archived;
    private String summary;
    private int rank;
    private int group;
    private int mode;
    private String version;

    /**
     * Slot 0 holds the previous record's value, and slots 1 and 2 hold the two rate baselines;
     * percentChanges uses the same slots for the newest value's change against each.
     */
    private final double[] values = new double[3];
    private final double[] percentChanges = new double[3];

    private double average;
    private double minimum;
    private double maximum;
    private double median;

    private int sortOrder;

    /**
     * description starts empty, mode at 0 and version at "1"; none of the three is a constructor
     * argument.
     */
    ConsumptionStats(
            long recordId, // 0
            String counterNumber, // 1
            String counterLabel, // 2
            String previousReading, // 3
            String currentReading, // 4
            boolean enabled, // 5
            String periodLabel, // 6
            String category, // 7
            String subCategory, // 8
            String reference, // 9
            String location, // 10
            int tariffIndex, // 11
            int periodCount, // 12
            int sortOrder, // 13
            boolean paid, // 14
            boolean verified, // 15
            long createdAt, // 16
            boolean archived, // 17
            String summary, // 18
            int rank, // 19
            int group) { // 20

        this.recordId = recordId;
        this.counterNumber = counterNumber;
        this.counterLabel = counterLabel;
        this.previousReading = previousReading;
        this.currentReading = currentReading;
        this.enabled = enabled;
        this.periodLabel = periodLabel;
        this.category = category;
        this.subCategory = subCategory;
        this.reference = reference;
        this.location = location;
        this.description = "";
        this.tariffIndex = tariffIndex;
        this.periodCount = periodCount;
        this.sortOrder = sortOrder;
        this.paid = paid;
        this.verified = verified;
        this.createdAt = createdAt;
        this.archived = archived;
        this.summary = summary;
        this.rank = rank;
        this.group = group;
        this.mode = 0;
        this.version = "1";

        // Both arrays start at 12345.09876, the same value updateChanges writes back when a
        // comparison has too few records, so an untouched slot and a skipped one look alike.
        for (int i = 0; i < 3; i++) {
            values[i] = 12345.09876;
            percentChanges[i] = 12345.09876;
        }
        // The four aggregate figures start at zero and change only through their setters.
        average = 0.00;
        minimum = 0.00;
        maximum = 0.00;
        median = 0.00;
    }

    /**
     * index must be 0, 1 or 2; any other value throws ArrayIndexOutOfBoundsException.
     */
    double getValueAt(int index) {
        return values[index];
    }

    double getMaximum() {
        return maximum;
    }

    double getMedian() {
        return median;
    }

    double getMinimum() {
        return minimum;
    }

    void setTariffIndex(int tariffIndex) {
        this.tariffIndex = tariffIndex;
    }

    void setCategory(String category) {
        this.category = category;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setPeriodLabel(String periodLabel) {
        this.periodLabel = periodLabel;
    }

    void setSubCategory(String subCategory) {
        this.subCategory = subCategory;
    }

    void setSummary(String summary) {
        this.summary = summary;
    }

    void setArchived(boolean archived) {
        this.archived = archived;
    }

    void setRecordId(long recordId) {
        this.recordId = recordId;
    }

    void setPaid(boolean paid) {
        this.paid = paid;
    }

    void setVerified(boolean verified) {
        this.verified = verified;
    }

    void setPeriodCount(int periodCount) {
        this.periodCount = periodCount;
    }

    void setReference(String reference) {
        this.reference = reference;
    }

    void setPreviousReading(String previousReading) {
        this.previousReading = previousReading;
    }

    void setCounterNumber(String counterNumber) {
        this.counterNumber = counterNumber;
    }

    void setLocation(String location) {
        this.location = location;
    }

    void setDescription(String description) {
        this.description = description;
    }

    void setVersion(String version) {
        this.version = version;
    }

    void setCurrentReading(String currentReading) {
        this.currentReading = currentReading;
    }

    void setCounterLabel(String counterLabel) {
        this.counterLabel = counterLabel;
    }

    void setAverage(double average) {
        this.average = average;
    }

    void setRank(int rank) {
        this.rank = rank;
    }

    void setGroup(int group) {
        this.group = group;
    }

    /**
     * Does nothing when database is null. Otherwise it loads records matching this counter's
     * number, enabled flag, category and period label. Each slot is recomputed only if the first
     * record's value is not negative; a negative first value leaves all six array entries as they
     * were. dataRow is passed on as dataRow - 1 for the settings lookup.
     */
    void updateChanges(ConsumptionDatabase database, int dataRow) {

        if (database != null) {

            // Each offset is used below as an index into the loaded list, picking the starting
            // record for one rate baseline.
            int[] trendOffsets = new int[2];
            trendOffsets[0] = ChartUtils.settings.getTrendRecordOffset(dataRow - 1, 0);
            trendOffsets[1] = ChartUtils.settings.getTrendRecordOffset(dataRow - 1, 1);

            // The second argument is the larger offset plus one (offsets 3 and 7 give 8), which
            // matches the highest index read below.
            List<DataPoint> records = database.listWithConversion(counterNumber,
                    Math.max(trendOffsets[0], trendOffsets[1]) + 1, 0.00,
                    enabled, category, periodLabel);

            if (!records.isEmpty()) {
                // Record 0 holds the value being compared; record 1 is the baseline for slot 0 and
                // the end point of both rate calculations.
                if (records.get(0).getValue() >= 0) {

                    // value change
                    if (records.size() > 1) {
                        values[0] = records.get(1).getValue();
                        if (values[0] > 0) {
                            // This is a percent change with 0.00005 added before scaling: a
                            // previous value of 100 and a newest value of 110 give 100 * (0.00005
                            // + 0.1) = 10.005.
                            percentChanges[0] = 100 * (0.00005 + (records.get(0).getValue()
                                    - values[0]) / values[0]);
                        } else {
                            // With a zero baseline the ratio is undefined, so the result is 0.00
                            // if the newest value is also zero and 100.00 otherwise. A negative
                            // baseline matches neither case and leaves percentChanges[0]
                            // unchanged.
                            if (records.get(1).getValue() == 0) {
                                if (records.get(0).getValue() == 0) {
                                    percentChanges[0] = 0.00;
                                } else {
                                    percentChanges[0] = 100.00;
                                }
                            }
                        }
                    } else {
                        // With only one record there is no baseline, so the percent change is
                        // reset to the starting value while values[0] keeps its old content.
                        percentChanges[0] = 12345.09876;
                    }

                    // Valid first grid reference
                    if (records.size() > trendOffsets[0]) {
                        // The rate comes from ChartUtils.computeRatePerDay over the record at
                        // trendOffsets[0] and record 1, using each record's date string and
                        // getValueTwo; the size check above keeps trendOffsets[0] in range.
                        values[1] = ChartUtils.computeRatePerDay(0, records.get(trendOffsets[0]).getDateTime(),
                                records.get(trendOffsets[0]).getValueTwo(), records.get(1).getDateTime(),
                                records.get(1).getValueTwo());
                        // Same formula and zero handling as slot 0, but against the rate: a rate
                        // of 4.0 and a newest value of 5.0 give 100 * (0.00005 + 0.25) = 25.005.
                        if (values[1] > 0) {
                            percentChanges[1] = 100 * (0.00005 + (records.get(0).getValue()
                                    - values[1]) / values[1]);
                        } else {
                            if (values[1] == 0) {
                                if (records.get(0).getValue() == 0) {
                                    percentChanges[1] = 0.00;
                                } else {
                                    percentChanges[1] = 100.00;
                                }
                            }
                        }
                    } else {
                        // There are too few records for this offset, so only the percent change is
                        // reset and values[1] keeps whatever it held.
                        percentChanges[1] = 12345.09876;
                    }

                    // Valid second grid reference
                    if (records.size() > trendOffsets[1]) {
                        // Slot 2 repeats the slot 1 computation, with trendOffsets[1] as the
                        // starting record.
                        values[2] = ChartUtils.computeRatePerDay(0, records.get(trendOffsets[1]).getDateTime(),
                                records.get(trendOffsets[1]).getValueTwo(), records.get(1).getDateTime(),
                                records.get(1).getValueTwo());
                        if (values[2] > 0) {
                            percentChanges[2] = 100 * (0.00005 + (records.get(0).getValue()
                                    - values[2]) / values[2]);
                        } else {
                            if (values[2] == 0) {
                                if (records.get(0).getValue() == 0) {
                                    percentChanges[2] = 0.00;
                                } else {
                                    percentChanges[2] = 100.00;
                                }
                            }
                        }
                    } else {
                        percentChanges[2] = 12345.09876;
                    }
                }
            }

            // The list is passed to ChartUtils.clearList whether or not any slot was computed.
            ChartUtils.clearList(records);
        }
    }

    void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * With rawValue false the stored index is passed through ChartUtils.getBaseValue; with
     * rawValue true it is returned as stored.
     */
    int getTariffIndex(boolean rawValue) {
        int tariff = tariffIndex;
        if (!rawValue) {
            tariff = ChartUtils.getBaseValue(tariff);
        }
        return tariff;
    }

    void setCreatedAt(long createdAt) {
        this.createdAt = createdAt;
    }

    String getCategory() {
        return category;
    }

    void setMaximum(double maximum) {
        this.maximum = maximum;
    }

    boolean isEnabled() {
        return enabled;
    }

    void setMedian(double median) {
        this.median = median;
    }

    String getPeriodLabel() {
        return periodLabel;
    }

    void setMinimum(double minimum) {
        this.minimum = minimum;
    }

    String getSubCategory() {
        return subCategory;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    @SuppressWarnings("unused")
    String getSummary() {
        return summary;
    }

    @SuppressWarnings("unused")
    boolean isArchived() {
        return archived;
    }

    long getRecordId() {
        return recordId;
    }

    @SuppressWarnings("unused")
    boolean isPaid() {
        return paid;
    }

    @SuppressWarnings("unused")
    boolean isVerified() {
        return verified;
    }

    @SuppressWarnings("unused")
    int getPeriodCount() {
        return periodCount;
    }

    String getReference() {
        return reference;
    }

    String getPreviousReading() {
        return previousReading;
    }

    String getCounterNumber() {
        return counterNumber;
    }

    @SuppressWarnings("unused")
    String getLocation() {
        return location;
    }

    @SuppressWarnings("unused")
    String getDescription() {
        return description;
    }

    String getVersion() {
        return version;
    }

    String getCurrentReading() {
        return currentReading;
    }

    String getCounterLabel() {
        return counterLabel;
    }

    double getAverage() {
        return average;
    }

    int getRank() {
        return rank;
    }

    int getGroup() {
        return group;
    }

    int getSortOrder() {
        return sortOrder;
    }

    @SuppressWarnings("unused")
    long getCreatedAt() {
        return createdAt;
    }

    /**
     * Takes the same index range as getValueAt; a slot reads 12345.09876 until updateChanges
     * computes it.
     */
    double getPercentChangeAt(int index) {
        return percentChanges[index];
    }
}
