// Stand-in for the telemetry runtime's clock.
package com.google.android.datatransport.runtime.time;

public interface a {
    long a();
}
