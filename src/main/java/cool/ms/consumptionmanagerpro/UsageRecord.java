/*
 * Mutable record of one day's figures, keyed by month and day: eight float amounts, a time split
 * into hours, minutes and seconds, and three counters. The constructor fills everything except the
 * counters, which start at zero and change only through their setters. Month, balance and discount
 * have no setter, so they keep their constructed values.
 */
package cool.ms.consumptionmanagerpro;

class UsageRecord {
    private int month,day;
    private float spent;
    private float budget;
    private float rate;
    private float limit;
    private float tax;
    private float discount;
    private float total;
    private float balance;
    private int hours,minutes,seconds;
    private int warnings,alerts,errors;

    /**
     * Arguments are stored exactly as given. Total and balance are taken as supplied, not computed
     * from spent, tax or discount, so callers must keep them consistent.
     */
    UsageRecord(int month, int day, float spent, float budget, float rate, float limit, float tax, float discount, float total, float balance, int hours, int minutes, int seconds)
    {
        this.month = month;
        this.day = day;
        this.spent = spent;
        this.budget = budget;
        this.rate = rate;
        this.limit = limit;
        this.tax = tax;
        this.discount = discount;
        this.total = total;
        this.balance = balance;
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
        // Counters are not constructor parameters, so a new record reports zero warnings, alerts
        // and errors until setWarnings, setAlerts or setErrors is called.
        this.warnings = 0;
        this.alerts = 0;
        this.errors = 0;
    }

    void setDay (int day)
    {
        this.day = day;
    }

    void setRate (float rate)
    {
        this.rate = rate;
    }

    void setTax (float tax)
    {
        this.tax = tax;
    }

    float getTotal()
    {
        return total;
    }

    float getSpent()
    {
        return spent;
    }

    float getBudget()
    {
        return budget;
    }

    int getHours()
    {
        return hours;
    }

    int getMinutes()
    {
        return minutes;
    }

    int getSeconds()
    {
        return seconds;
    }

    int getWarnings()
    {
        return warnings;
    }

    int getAlerts()
    {
        return alerts;
    }

    int getErrors()
    {
        return errors;
    }

    float getLimit()
    {
        return limit;
    }

    int getDay()
    {
        return day;
    }

    int getMonth () { return month; }

    float getRate()
    {
        return rate;
    }

    float getBalance() { return balance; }

    float getTax() { return tax; }

    float getDiscount() {   return discount; }

    void setTotal(float total) { this.total = total; }

    void setSpent(float spent) { this.spent = spent; }

    void setBudget(float budget) {this.budget = budget; }

    /**
     * Time parts are set independently with no carry: setting minutes to 75 stores 75 and leaves
     * hours unchanged.
     */
    void setHours(int hours) { this.hours = hours; }

    void setMinutes (int minutes) { this.minutes = minutes; }

    void setSeconds (int seconds) { this.seconds = seconds; }

    void setWarnings ( int warnings) { this.warnings = warnings; }

    void setAlerts (int alerts) { this.alerts = alerts; }

    void setErrors (int errors) {this.errors = errors; }

    void setLimit ( float limit ) { this.limit = limit; }
}
