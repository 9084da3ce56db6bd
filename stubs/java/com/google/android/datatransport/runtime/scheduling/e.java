// Stand-in for the telemetry runtime's scheduler type: takes an event for a transport context.
package com.google.android.datatransport.runtime.scheduling;

import com.google.android.datatransport.runtime.j;
import com.google.android.datatransport.runtime.p;

public interface e {
    void a(p context, j event, com.google.android.datatransport.h callback);
}
