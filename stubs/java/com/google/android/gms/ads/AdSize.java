/*
 * Stand-in for Google Mobile Ads' AdSize (Play services are served by no registry here). The
 * field g is the standard banner, whose a() and b() the app reads as its height and width in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize g = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Height in dp. */
    public int a() {
        return height;
    }

    /** Width in dp. */
    public int b() {
        return width;
    }
}
