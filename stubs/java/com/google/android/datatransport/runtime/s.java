// Stand-in for the telemetry runtime's interface that t implements: sends one request.
package com.google.android.datatransport.runtime;

public interface s {
    void a(o request, com.google.android.datatransport.h callback);
}
