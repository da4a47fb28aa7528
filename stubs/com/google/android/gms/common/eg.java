// Stand-in for an internal class of Google Play Services' common package, which can't be had here.
package com.google.android.gms.common;

abstract class eg extends d {
    eg(byte[] key) {
        super(key);
    }

    protected abstract byte[] b();
}
