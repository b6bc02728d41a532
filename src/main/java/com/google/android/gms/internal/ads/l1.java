package com.google.android.gms.internal.ads;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;

/**
 * Snapshot of an image taken once at construction; every getter returns the cached value and never
 * calls the source again.
 */
public final class l1 extends com.google.android.gms.ads.formats.a_2.b_2 {
    private final Drawable b;
    private final int f;
    private final double d;
    private final k1 a;
    private final Uri c_4;
    private final int e;

    public l1(k1 source) {
        Drawable drawable;
        this.a = source;
        Uri uri = null;
        drawable = null;
        try {
            // A null wrapper leaves the drawable null rather than failing.
            c.b.b.a.a.a_2 wrapper = this.a.k2();
            drawable = wrapper != null ? (Drawable) c.b.b.a.a.b_2.O(wrapper) : drawable;
        } catch (RemoteException e) {
            gm.b("", e);
        }
        this.b = drawable;
        try {
            uri = this.a.p();
        } catch (RemoteException e) {
            gm.b("", e);
        }
        this.c_4 = uri;
        // Defaults to a scale of 1.0 when the remote call fails.
        double scale = 1.0d;
        try {
            scale = this.a.L0();
        } catch (RemoteException e) {
            gm.b("", e);
        }
        this.d = scale;
        // Width and height fall back to -1, meaning unknown, when the remote call fails.
        int width = -1;
        try {
            width = this.a.getWidth();
        } catch (RemoteException e) {
            gm.b("", e);
        }
        this.e = width;
        int height = -1;
        try {
            height = this.a.getHeight();
        } catch (RemoteException e) {
            gm.b("", e);
        }
        this.f = height;
    }

    @Override
    public final Drawable a() {
        return this.b;
    }

    @Override
    public final int b() {
        return this.f;
    }

    @Override
    public final double c() {
        return this.d;
    }

    @Override
    public final Uri d() {
        return this.c_4;
    }

    @Override
    public final int e() {
        return this.e;
    }
}
