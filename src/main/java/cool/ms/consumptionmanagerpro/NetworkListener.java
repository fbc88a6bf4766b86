/*
 * Callback contract for network work: exposes network info, delivers messages and signals
 * completion.
 */
package cool.ms.consumptionmanagerpro;

import android.net.NetworkInfo;

interface NetworkListener<T> {

    NetworkInfo getNetworkInfo();

    void onComplete();

    void onMessage(String result);
}
