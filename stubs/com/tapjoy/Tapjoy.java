// Stand-in for Tapjoy's SDK, which no registry here serves. There is no Tapjoy service here to connect to:
// a connect fails through its listener, and what an action would report goes to the app's log.
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public final class Tapjoy {
    private static final String TAG = "Tapjoy";

    public static void connect(Context context, String sdkKey, Hashtable<String, Object> connectFlags, TJConnectListener listener) {
        Log.i(TAG, "No Tapjoy service to connect to with SDK key " + sdkKey + " and flags " + connectFlags);
        listener.onConnectFailure();
    }

    public static void actionComplete(String actionId) {
        Log.i(TAG, "Action complete: " + actionId);
    }
}
