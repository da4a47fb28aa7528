/*
 * Extends eg; b returns a new d.a result per call, and the constructor forwards key to eg.
 */
package com.google.android.gms.common;

final class ee extends eg {
    @Override
    protected byte[] b() {
        return com.google.android.gms.common.d
                .a("");
    }

    ee(
            byte[] key) {
        super(key);
    }
}
