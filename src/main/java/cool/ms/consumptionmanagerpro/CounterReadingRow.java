/*
 * Holds one counter reading. The date, counter number, unit, reading, consumption and active flag
 * are fixed at construction, while the previous reading, comment, note, category, status and
 * synced flag can be changed through setters. The two reading getters return the stored number
 * either as is or passed through ChartUtils.getBaseValue.
 */
package cool.ms.consumptionmanagerpro;

class CounterReadingRow {

    /**
     * These six fields are final, so changing any of them means building a new row.
     */
    private final String dateTime;
    private final String counterNumber;
    private final String unit;
    private final int reading;
    private final int consumption;
    private final boolean active;
    private int previousReading;

    private String comment;
    private String note;
    private String category;
    private int status;
    private boolean synced;

    CounterReadingRow(String dateTime, String counterNumber, String unit, int reading,
                      int consumption, boolean active, String comment, String note, String category,
                      int previousReading, int status, boolean synced) {

        this.dateTime = dateTime;
        this.counterNumber = counterNumber;
        this.unit = unit;

        this.reading = reading;
        this.consumption = consumption;
        this.active = active;
        this.comment = comment;
        this.note = note;
        this.category = category;
        this.previousReading = previousReading;
        this.status = status;
        this.synced = synced;
    }

    /**
     * rawValue true returns the stored reading and false returns ChartUtils.getBaseValue of it, so
     * callers choose per call and the stored field never changes.
     */
    int getReading(boolean rawValue) {
        int i = reading;
        if (!rawValue) {
            i = ChartUtils.getBaseValue(i);
        }
        return i;
    }

    /**
     * Makes the same raw-or-base choice as getReading, applied to previousReading, which unlike
     * reading can be replaced through setPreviousReading.
     */
    int getPreviousReading(boolean rawValue) {
        int i = previousReading;
        if (!rawValue) {
            i = ChartUtils.getBaseValue(i);
        }
        return i;
    }

    boolean isActive() {
        return active;
    }

    boolean isSynced() {
        return synced;
    }

    String getCounterNumber() {
        return counterNumber;
    }

    String getNote() {
        return note;
    }

    String getDateTime() {
        return dateTime;
    }

    String getComment() {
        return comment;
    }

    String getUnit() {
        return unit;
    }

    String getCategory() {
        return category;
    }

    int getConsumption() {
        return consumption;
    }

    int getStatus() {
        return status;
    }

    void setPreviousReading(int previousReading) {
        this.previousReading = previousReading;
    }

    void setSynced(boolean synced) {
        this.synced = synced;
    }

    void setNote(String note) {
        this.note = note;
    }

    void setComment(String comment) {
        this.comment = comment;
    }

    void setCategory(String category) {
        this.category = category;
    }

    void setStatus(int status) {
        this.status = status;
    }
}
