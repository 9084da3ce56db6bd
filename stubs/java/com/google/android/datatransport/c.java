// Stand-in for the telemetry runtime's event type, written from t.java's calls: an event's code
// and its priority.
package com.google.android.datatransport;

public final class c {
    private final Integer code;
    private final d priority;

    public c(Integer code, d priority) {
        this.code = code;
        this.priority = priority;
    }

    public Integer a() {
        return code;
    }

    public d c() {
        return priority;
    }
}
