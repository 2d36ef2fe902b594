/*
 * Stand-in for Google Mobile Ads' AdError: the error a failed ad hands to its callback.
 */
package com.google.android.gms.ads;

public class AdError {
    public AdError(int code, String message, String domain) {
    }
}
