/*
 * Stand-in for Google Mobile Ads' AdSize (Play services are served by no registry here). The
 * field BANNER is the standard banner, whose height and width in dp the app reads.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** Height in dp. */
    public int getHeight() {
        return height;
    }

    /** Width in dp. */
    public int getWidth() {
        return width;
    }
}
