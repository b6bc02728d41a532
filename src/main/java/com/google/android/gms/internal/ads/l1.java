/*
 * Wraps a k1 source as an image description. The constructor reads the drawable, URI, scale, width
 * and height from the source once and keeps them in final fields, which the five getters return
 * unchanged. Each read sits in its own try block. A RemoteException on one read is passed to gm.b
 * and leaves only that field at its default: null drawable or URI, scale 1.0, width or height -1.
 * The other fields still load.
 */
package com.google.android.gms.internal.ads;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.RemoteException;

public final class l1 extends com.google.android.gms.ads.formats.a_2.b_2 {
    private final Drawable drawable;
    private final int height;
    private final double scale;
    private final k1 source;
    private final Uri uri;
    private final int width;

    public l1(k1 source) {
        Drawable drawable;
        this.source = source;
        Uri uri = null;
        drawable = null;
        try {
            c.b.b.a.a.a_2 wrapper = this.source.k2();
            // The source returns a wrapper object, which is unwrapped through c.b.b.a.a.b_2.O; a
            // null wrapper leaves the drawable null instead of being unwrapped.
            drawable = wrapper != null ? (Drawable) c.b.b.a.a.b_2.O(wrapper) : drawable;
        } catch (RemoteException e) {
            gm.b("", e);
        }
        this.drawable = drawable;
        try {
            uri = this.source.p();
        } catch (RemoteException e) {
            gm.b("", e);
        }
        this.uri = uri;
        double scale = 1.0d;
        try {
            scale = this.source.L0();
        } catch (RemoteException e) {
            gm.b("", e);
        }
        this.scale = scale;
        int width = -1;
        try {
            width = this.source.getWidth();
        } catch (RemoteException e) {
            gm.b("", e);
        }
        this.width = width;
        int height = -1;
        try {
            height = this.source.getHeight();
        } catch (RemoteException e) {
            gm.b("", e);
        }
        this.height = height;
    }

    @Override
    public final Drawable a() {
        return this.drawable;
    }

    /**
     * Getter names do not follow field order: b returns the height and e returns the width.
     */
    @Override
    public final int b() {
        return this.height;
    }

    @Override
    public final double c() {
        return this.scale;
    }

    @Override
    public final Uri d() {
        return this.uri;
    }

    @Override
    public final int e() {
        return this.width;
    }
}
