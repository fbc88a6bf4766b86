/*
 * Represents one stored measurement: its date string, counter, values, unit and related figures,
 * plus fields derived in the constructor. The constructor turns the date string into a millisecond
 * timestamp and splits encodedValue into a unit price and a suffix; setDateTime keeps the
 * timestamp in step afterwards. The format methods parse the same date string with
 * ChartUtils.dbDateTimeFormatter and render it with one of several ChartUtils formatters, storing
 * each result in one shared field. Most other members simply read or replace a field.
 */
package cool.ms.consumptionmanagerpro;

import java.time.LocalDateTime;

public class DataPoint {

    private long rowId;
    private String dateTime;
    private String unit;
    private double value;
    private double valueTwo;
    private double consumption24h;
    private double total;
    private double multiplier;
    private double divisor;

    private String formattedDate;
    /**
     * Every format method overwrites formattedDateTime, so it holds the result of the latest call
     * rather than that of any particular method.
     */
    private String formattedDateTime;
    private long timestamp;
    private double percentChange;
    private double secondaryChange;
    private String counterNumber;
    private String counterType;
    private String encodedValue;
    private double costShare;
    private String remark;
    private String note;
    private String reserve1;
    private String reserve2;
    private String reserve4;
    private byte[] image;
    private int flag;
    private double unitPrice;
    private String unitSuffix;
    private int status;

    /**
     * total, percentChange, secondaryChange and costShare start at 0, multiplier and divisor start
     * at 1, the reserve and note strings start empty, and image stays null. encodedValue must not
     * be null, because indexOf is called on it.
     */
    DataPoint(String dateTime, String counterNumber, double valueTwo, String unit, double value,
              String counterType, String encodedValue, int flag, double consumption24h, String remark,
              long rowId) {

        this.dateTime = dateTime;
        this.counterNumber = counterNumber;
        this.valueTwo = valueTwo;
        this.total = 0;
        this.unit = unit;
        this.value = value;
        this.counterType = counterType;
        this.encodedValue = encodedValue;
        this.flag = flag;
        this.consumption24h = consumption24h;
        this.reserve1 = "";
        this.reserve2 = "";
        this.remark = remark;
        this.image = null;
        this.note = "";
        this.multiplier = 1;
        this.divisor = 1;
        this.reserve4 = "";

        // The timestamp is derived from dateTime here and again in setDateTime, the only setter of
        // dateTime, so the two stay consistent.
        timestamp = ChartUtils.parseMillis(dateTime);
        formattedDate = ChartUtils.emptyString();
        formattedDateTime = ChartUtils.getPlaceholder();
        percentChange = 0;
        secondaryChange = 0;
        costShare = 0;
        this.rowId = rowId;

        // encodedValue is split at a three-character separator: the text before it is parsed as
        // the unit price and the text after it becomes the suffix. For example, P + separator + S
        // gives unitPrice = parseDecimal(P) and unitSuffix = S.
        int pos = encodedValue.indexOf("\u2296\u2296\u2296");
        // pos > 0 requires a non-empty price part, so a separator at index 0 and a missing
        // separator both fall through to the default below.
        if (pos > 0) {
            unitPrice = ChartUtils.parseDecimal(encodedValue.substring(0, pos));
            unitSuffix = encodedValue.substring(pos + 3);
        } else {
            // undefined unit price
            unitPrice = 12345.098_76;
            unitSuffix = ChartUtils.emptyString();
        }
        status = 0;
    }

    double getPercentChange() {
        return percentChange;
    }

    double getUnitPrice() {
        return unitPrice;
    }

    double getTotal() {
        return total;
    }

    void setValue(double value) {
        this.value = value;
    }

    void setCostShare(double costShare) {
        this.costShare = costShare;
    }

    void setCounterNumber(String counterNumber) {
        this.counterNumber = counterNumber;
    }

    void setNote(String note) {
        this.note = note;
    }

    /**
     * Re-derives the timestamp so that getTimestamp matches the new date string.
     */
    void setDateTime(String dateTime) {
        this.dateTime = dateTime;
        this.timestamp = ChartUtils.parseMillis(dateTime);
    }

    void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }

    void setDivisor(double divisor) {
        this.divisor = divisor;
    }

    void setRowId(long rowId) {
        this.rowId = rowId;
    }

    void setCounterType(String counterType) {
        this.counterType = counterType;
    }

    void setEncodedValue(String encodedValue) {
        this.encodedValue = encodedValue;
    }

    void setFlag(int flag) {
        this.flag = flag;
    }

    void setConsumption24h(double consumption) {
        this.consumption24h = consumption;
    }

    void setSecondaryChange(double secondaryChange) {
        this.secondaryChange = secondaryChange;
    }

    void setFormattedDate(String formattedDate) {
        this.formattedDate = formattedDate;
    }

    void setReserve4(String reserve4) {
        this.reserve4 = reserve4;
    }

    void setUnitSuffix(String unitSuffix) {
        this.unitSuffix = unitSuffix;
    }

    void setUnit(String unit) {
        this.unit = unit;
    }

    void setValueTwo(double valueTwo) {
        this.valueTwo = valueTwo;
    }

    void setPercentChange(double percentChange) {
        this.percentChange = percentChange;
    }

    double getValue() {
        return this.value;
    }

    double getCostShare() {
        return costShare;
    }

    String getCounterNumber() {
        return counterNumber;
    }

    String getNote() {
        return note;
    }

    /**
     * A date string of 10 characters or fewer yields ChartUtils.getPlaceholder(). A longer one
     * must match dbDateTimeFormatter, or LocalDateTime.parse throws DateTimeParseException.
     */
    String formatDate() {
        formattedDateTime = ChartUtils.getPlaceholder();
        if (dateTime.length() > 10) {
            LocalDateTime date = LocalDateTime.parse(dateTime,
                    ChartUtils.dbDateTimeFormatter);
            formattedDateTime = ChartUtils.localDateFormatter.format(date);
        }
        return formattedDateTime;
    }

    /**
     * Applies the same length check as formatDate but renders with timeFormatter; formatDateShort
     * produces identical output by the same steps.
     */
    String formatTime() {
        formattedDateTime = ChartUtils.getPlaceholder();
        if (dateTime.length() > 10) {
            LocalDateTime date = LocalDateTime.parse(dateTime,
                    ChartUtils.dbDateTimeFormatter);
            formattedDateTime = ChartUtils.timeFormatter.format(date);
        }
        return formattedDateTime;
    }

    long getTimestamp() {
        return timestamp;
    }

    String getDateTime() {
        return dateTime;
    }

    /**
     * Follows the same steps as formatDate but renders with ChartUtils.weekdayFormat.
     */
    String formatDateLong() {
        formattedDateTime = ChartUtils.getPlaceholder();
        if (dateTime.length() > 10) {
            LocalDateTime date = LocalDateTime.parse(dateTime,
                    ChartUtils.dbDateTimeFormatter);
            formattedDateTime = ChartUtils.weekdayFormat.format(date);
        }
        return formattedDateTime;
    }

    double getMultiplier() {
        return multiplier;
    }

    double getDivisor() {
        return divisor;
    }

    long getRowId() {
        return rowId;
    }

    String getRemark() {
        return remark;
    }

    String getCounterType() {
        return counterType;
    }

    String getEncodedValue() {
        return encodedValue;
    }

    int getFlag() {
        return flag;
    }

    double getConsumption24h() {
        return consumption24h;
    }

    String getReserve1() {
        return reserve1;
    }

    @SuppressWarnings("unused")
    String getReserve2() {
        return reserve2;
    }

    double getSecondaryChange() {
        return secondaryChange;
    }

    /**
     * Identical to formatTime, including the write to the shared field.
     */
    String formatDateShort() {
        formattedDateTime = ChartUtils.getPlaceholder();
        if (dateTime.length() > 10) {
            LocalDateTime date = LocalDateTime.parse(dateTime,
                    ChartUtils.dbDateTimeFormatter);
            formattedDateTime = ChartUtils.timeFormatter.format(date);
        }
        return formattedDateTime;
    }

    String getFormattedDate() {
        return formattedDate;
    }

    String getReserve4() {
        return reserve4;
    }

    @SuppressWarnings("unused")
    String getUnitSuffix() {
        return unitSuffix;
    }

    String getUnit() {
        return unit;
    }

    double getValueTwo() {
        return valueTwo;
    }
}
