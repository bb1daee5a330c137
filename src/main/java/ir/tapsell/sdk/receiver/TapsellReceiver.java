/*
 * Broadcast receiver that logs every delivered intent at error level, then passes the context and
 * intent unchanged to NetworkTrafficReceiver.collectTraffic.
 */
package ir.tapsell.sdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ir.tapsell.sdk.NoProguardUnity;
import ir.tapsell.sdk.log.Logger;
import ir.tapsell.sdk.traffic.NetworkTrafficReceiver;

public class TapsellReceiver extends BroadcastReceiver implements NoProguardUnity {
    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.error("onReceive");
        NetworkTrafficReceiver.collectTraffic(context, intent);
    }
}
