/*
 * Static two-element d array holding an ee and an ef, each made from d.a.
 */
package com.google.android.gms.common;

final class ed {
    static final d[] a = new d[] {
        new ee(
            com.google.android.gms.common.d
                .a("")
        ),
        new ef(
            com.google.android.gms.common.d
                .a("")
        )
    };
}
