/*
 * Stand-in for the legacy AdMob SDK's AdRequest; the app uses only its ErrorCode type.
 */
package com.google.ads;

public class AdRequest {

    public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }
}
