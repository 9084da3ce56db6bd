// Stand-in for the telemetry runtime's schedule callback: told null on success, else the Exception.
package com.google.android.datatransport;

public interface h {
    void a(Exception error);
}
