package com.google.android.gms.internal.ads;

final class o00 implements rc1 {
    private final rc1 a;
    private final l00 b;

    o00(l00 owner, rc1 callback) {
        this.b = owner;
        this.a = callback;
    }

    @Override
    public final void a(Object obj) {
        this.b.a(((g00) obj).a, this.a);
    }

    @Override
    public final void a(Throwable th) {
        this.a.a(th);
        this.b.c();
    }
}
