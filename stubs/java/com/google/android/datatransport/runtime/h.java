// Stand-in for the telemetry runtime's destination that names its own encodings.
package com.google.android.datatransport.runtime;

import java.util.Set;

public interface h extends g {
    Set<com.google.android.datatransport.b> a();
}
