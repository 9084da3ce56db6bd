// Stand-in for the telemetry runtime's encoding type, written from t.java's calls: a payload
// format known by its name.
package com.google.android.datatransport;

public final class b {
    private final String name;

    private b(String name) {
        this.name = name;
    }

    public static b b(String name) {
        return new b(name);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof b && ((b) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
