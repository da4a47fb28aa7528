// Stand-in for an internal class of Google Play Services' common package, which can't be had here.
package com.google.android.gms.common;

final class g extends eg {
    @Override
    protected byte[] b() {
        return com.google.android.gms.common.d
                .a("");
    }

    g(
            byte[] key) {
        super(key);
    }
}
