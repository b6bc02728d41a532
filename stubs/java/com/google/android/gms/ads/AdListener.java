/*
 * Stand-in for Google Mobile Ads' AdListener (Play services are served by no registry here).
 */
package com.google.android.gms.ads;

/**
 * This stub declares no callbacks, unlike Google Mobile Ads, whose AdListener has onAdLoaded and
 * the other ad events.
 */
public abstract class AdListener {
}
