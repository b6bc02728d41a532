/*
 * Adapts an rc1 callback for l00. On success it passes the g00 result's a field, together with the
 * callback, to owner.a. On failure it forwards the throwable to the callback first and then calls
 * owner.c.
 */
package com.google.android.gms.internal.ads;

final class o00 implements rc1 {
    private final rc1 callback;
    private final l00 owner;

    o00(l00 owner, rc1 callback) {
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void a(Object obj) {
        this.owner.a(((g00) obj).a, this.callback);
    }

    @Override
    public final void a(Throwable th) {
        this.callback.a(th);
        this.owner.c();
    }
}
