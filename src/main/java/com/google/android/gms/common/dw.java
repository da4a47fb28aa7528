/*
 * Same shape as dv: b recomputes via d.a each call; key is passed to eg.
 */
package com.google.android.gms.common;

final class dw extends eg {
    @Override
    protected byte[] b() {
        return com.google.android.gms.common.d
                .a("");
    }

    dw(
            byte[] key) {
        super(key);
    }
}
