/*
 * Stand-in for the legacy AdMob SDK's AdRequest; the app uses only its ErrorCode type.
 */
package com.google.ads;

public class AdRequest {

    public enum ErrorCode { }
}
