// Stand-in for Kochava's SDK, which no registry here serves: the listener that the tracker hands an attribution to.
package com.kochava.base;

public interface AttributionUpdateListener {
    void onAttributionUpdated(String attribution);
}
