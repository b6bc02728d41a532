/*
 * Declares two accessors for implementers to supply: n returns a String and P returns an int.
 */
package com.google.android.gms.ads.r;

public interface b_2 {
    String n();

    int P();
}
