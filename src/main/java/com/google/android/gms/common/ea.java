/*
 * Static two-element d array of an eb and an ec, each from its own d.a call.
 */
package com.google.android.gms.common;

final class ea {
    static final d[] a = new d[] {
        new eb(
            com.google.android.gms.common.d
                .a("")
        ),
        new ec(
            com.google.android.gms.common.d
                .a("")
        )
    };
}
