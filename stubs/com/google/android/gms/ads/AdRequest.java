/*
 * Stand-in for Google Mobile Ads' AdRequest (not served by any registry here). It carries nothing:
 * every load made with it answers "no ad".
 */
package com.google.android.gms.ads;

public class AdRequest {
}
