/*
 * Stand-in for Google Analytics v2's GAServiceManager, the hit dispatcher. The stand-in sends
 * nothing, so the dispatch period has no use. Members are those the app calls.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {

    private static GAServiceManager instance;

    private GAServiceManager() {
    }

    public static synchronized GAServiceManager getInstance() {
        if (instance == null) {
            instance = new GAServiceManager();
        }
        return instance;
    }

    public void setDispatchPeriod(int seconds) {
    }
}
