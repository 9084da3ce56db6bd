// Stand-in for the telemetry runtime's destination: a backend name and its extras.
package com.google.android.datatransport.runtime;

public interface g {
    String getName();

    byte[] b();
}
