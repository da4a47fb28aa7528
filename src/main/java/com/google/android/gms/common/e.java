/*
 * Static two-element d array pairing an f and a g, each built from d.a.
 */
package com.google.android.gms.common;

final class e {
    static final d[] a = new d[] {
        new f(
            com.google.android.gms.common.d
                .a("")
        ),
        new g(
            com.google.android.gms.common.d
                .a("")
        )
    };
}
