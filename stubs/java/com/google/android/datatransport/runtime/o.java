// Stand-in for the telemetry runtime's send request: where an event goes and its encoded bytes.
package com.google.android.datatransport.runtime;

import com.google.android.datatransport.b;
import com.google.android.datatransport.c;

public final class o {
    private final p context;
    private final String transportName;
    private final c event;
    private final b encoding;
    private final byte[] bytes;

    public o(p context, String transportName, c event, b encoding, byte[] bytes) {
        this.context = context;
        this.transportName = transportName;
        this.event = event;
        this.encoding = encoding;
        this.bytes = bytes;
    }

    public String g() {
        return transportName;
    }

    public b b() {
        return encoding;
    }

    public byte[] d() {
        return bytes;
    }

    public c c() {
        return event;
    }

    public p f() {
        return context;
    }
}
