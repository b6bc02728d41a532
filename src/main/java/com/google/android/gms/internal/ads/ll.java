/*
 * Extends ByteArrayOutputStream so that its backing array comes from the r7 held in pool through
 * a(int) and goes back to it through a(byte[]). Before each write, expand takes a larger array
 * when needed, copies the bytes written so far and hands the old array back. close and finalize
 * also hand the current array back.
 */
package com.google.android.gms.internal.ads;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class ll extends ByteArrayOutputStream {
    private final r7 pool;

    public ll(r7 pool, int size) {
        this.pool = pool;
        // Asks for at least 256 bytes: a requested size of 100 asks pool for 256.
        this.buf = pool.a(Math.max(size, 256));
    }

    private final void expand(int extra) {
        if (this.count + extra > this.buf.length) {
            // Asks for twice the needed total: with count 300 and 50 extra bytes, it asks for (300
            // + 50) << 1 = 700.
            byte[] grown = this.pool.a((this.count + extra) << 1);
            System.arraycopy(this.buf, 0, grown, 0, this.count);
            this.pool.a(this.buf);
            this.buf = grown;
        }
    }

    @Override
    public final void close() throws IOException {
        this.pool.a(this.buf);
        this.buf = null;
        super.close();
    }

    @Override
    public final void finalize() {
        this.pool.a(this.buf);
    }

    @Override
    public final synchronized void write(int value) {
        expand(1);
        super.write(value);
    }

    @Override
    public final synchronized void write(byte[] bytes, int offset, int length) {
        expand(length);
        super.write(bytes, offset, length);
    }
}
