/*
 * Extends eg; b calls d.a again on every call, and the key goes straight to eg.
 */
package com.google.android.gms.common;

final class dv extends eg {
    @Override
    protected byte[] b() {
        return com.google.android.gms.common.d
                .a("");
    }

    dv(
            byte[] key) {
        super(key);
    }
}
