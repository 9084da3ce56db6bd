// Stand-in for the telemetry runtime's encoded payload: an encoding and the bytes.
package com.google.android.datatransport.runtime;

import com.google.android.datatransport.b;

public final class i {
    final b encoding;
    final byte[] bytes;

    public i(b encoding, byte[] bytes) {
        this.encoding = encoding;
        this.bytes = bytes;
    }
}
