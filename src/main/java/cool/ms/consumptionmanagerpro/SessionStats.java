/*
 * Stores one set of timestamps, double values and range month indexes in fixed arrays with
 * index-based accessors, plus a reference string and an updated flag. The constructor gives every
 * timestamp and range month index -1 and every value a placeholder, so an untouched slot reads as
 * one of those rather than 0.
 */
package cool.ms.consumptionmanagerpro;

/**
 * Fixed-size record: 8 timestamps, 6 values and 2 range month indexes. Indices outside those sizes
 * throw.
 */
class SessionStats {
    private final long[] timestamps = new long[8];
    private final double[] values = new double[6];
    private final long[] rangeMonthIndexes = new long[2];
    private String reference;
    private boolean isUpdated;

    SessionStats() {
        // One loop fills all three arrays: i runs to 8 for the timestamps, and the guards stop
        // values at 6 and range indexes at 2.
        for (int i = 0; i < 8; ++i) {
            timestamps[i] = -1;
            if (i < 6) values[i] = 12345.09876; //initial dummy value
            if (i < 2) rangeMonthIndexes[i] = -1;
        }
        // reference starts as ChartUtils.emptyString() rather than null.
        reference = ChartUtils.emptyString();
        // Stays false until setUpdated is called, since nothing else in the class changes it.
        isUpdated = false;
    }

    long getTimestamp(int index) {
        return timestamps[index];
    }

    void setTimestamp(int index, long value) {
        this.timestamps[index] = value;
    }

    long getRangeMonthIndex(int index) { return rangeMonthIndexes[index]; }

    void setRangeMonthIndex(int index, long value) { this.rangeMonthIndexes[index] = value; }

    double getValue(int index) {
        return values[index];
    }

    void setValue(int index, double value) {
        this.values[index] = value;
    }

    String getReference() {
        return reference;
    }

    void setReference(String reference) {
        this.reference = reference;
    }

    boolean isUpdated() {
        return isUpdated;
    }

    void setUpdated(boolean updated) {
        isUpdated = updated;
    }

}
