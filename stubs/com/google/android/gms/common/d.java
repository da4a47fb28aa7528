// Stand-in for an internal class of Google Play Services' common package, which can't be had here.
package com.google.android.gms.common;

import java.nio.charset.StandardCharsets;

class d {
    final byte[] bytes;

    d(byte[] bytes) {
        this.bytes = bytes;
    }

    static byte[] a(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }
}
