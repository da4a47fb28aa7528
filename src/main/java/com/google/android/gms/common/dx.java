/*
 * Static two-element d array of a dy and a dz, each built from a d.a result.
 */
package com.google.android.gms.common;

final class dx {
    static final d[] a = new d[] {
        new dy(
            com.google.android.gms.common.d
                .a("")
        ),
        new dz(
            com.google.android.gms.common.d
                .a("")
        )
    };
}
