/*
 * Creates a javax.crypto.Mac for the named algorithm. It uses the given provider when one is
 * passed and the default provider lookup when provider is null. An unknown algorithm throws
 * NoSuchAlgorithmException.
 */
package com.google.android.gms.internal.ads;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.Mac;

public final class ll1 implements il1 {
    @Override
    public final Object a(String algorithm, Provider provider) throws NoSuchAlgorithmException {
        return provider == null ? Mac.getInstance(algorithm) : Mac.getInstance(algorithm, provider);
    }
}
