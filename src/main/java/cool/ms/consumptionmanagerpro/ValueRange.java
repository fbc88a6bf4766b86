package cool.ms.consumptionmanagerpro;

/**
 * Minimum, maximum and a third value of a list: the sum for quantities, otherwise -1.
 */
public class ValueRange {
    private double min;
    private final double max;
    private final double total;

    public ValueRange(double min, double max, double total) {
        this.min = min;
        this.max = max;
        this.total = total;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public double getTotal() {
        return total;
    }
}
