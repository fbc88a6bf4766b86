/*
 * Wraps a billing-library Purchase together with its order id, token, quantity and two status
 * flags, acknowledged and consumed, so one mutable object can track how a purchase has been
 * handled. Every field is given at construction. Afterwards the purchase, token, quantity and both
 * flags can be replaced through setters, while orderId has a getter only and keeps its constructor
 * value.
 */
package cool.ms.consumptionmanagerpro;

import com.android.billingclient.api.Purchase;

class PurchaseRecord {
    private Purchase purchase;
    private String orderId;
    private String token;
    private int quantity;
    private boolean acknowledged;
    private boolean consumed;

    /**
     * No argument is checked, so nulls go straight into the fields.
     */
    PurchaseRecord(final Purchase _purchase,
                  final String _orderId,
                  final String _token,
                  final int _quantity,
                  final boolean _acknowledged,
                  final boolean _consumed)
    {
        purchase = _purchase;
        orderId = _orderId;
        token = _token;
        quantity = _quantity;
        acknowledged = _acknowledged;
        consumed = _consumed;
    }

    boolean isAcknowledged() {
        return acknowledged;
    }

    void setAcknowledged(boolean acknowledged) {
        this.acknowledged = acknowledged;
    }

    boolean isConsumed() {
        return consumed;
    }

    void setConsumed(boolean consumed) {
        this.consumed = consumed;
    }

    String getToken() {
        return token;
    }

    void setToken(String _token) { this.token = _token; }

    String getOrderId() {
        return orderId;
    }

    Purchase getPurchase() {
        return purchase;
    }

    void setPurchase(Purchase _purchase) {
        this.purchase = _purchase;
    }

    int getQuantity() {
        return quantity;
    }

    void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
