/*
 * Relays every broadcast it receives as a new broadcast with the
 * ReachabilityChangedFilterBroadcast action, copying no extras from the incoming intent.
 */
package nl.torvira.sscict.serviceinfo.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        context.sendBroadcast(new Intent("ReachabilityChangedFilterBroadcast"));
    }
}
