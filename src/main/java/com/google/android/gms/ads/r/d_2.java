/*
 * Declares eight void callbacks, two of them overloads of a that take an int code or a b_2.
 */
package com.google.android.gms.ads.r;

public interface d_2 {
    void a(int code);

    void a(b_2 item);

    void h0();

    void j();

    void k();

    void l0();

    void m0();

    void u0();
}
