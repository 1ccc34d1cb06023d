// Stand-in for Tapjoy's SDK, which no registry here serves: the listener that a connect answers through.
package com.tapjoy;

public interface TJConnectListener {
    void onConnectSuccess();

    void onConnectFailure();
}
