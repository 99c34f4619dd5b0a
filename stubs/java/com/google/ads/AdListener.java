/*
 * Stand-in for the legacy AdMob SDK's AdListener (shipped as a download jar, served by no registry),
 * with the callbacks the app implements.
 */
package com.google.ads;

public interface AdListener {
    void onReceiveAd();

    void onFailedToReceiveAd(AdRequest.ErrorCode error);

    void onPresentScreen();

    void onDismissScreen();

    void onLeaveApplication();
}
