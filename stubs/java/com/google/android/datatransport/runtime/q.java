// Stand-in for the telemetry runtime's transport factory: the encodings a destination takes, its
// transport context and the runtime that sends for it.
package com.google.android.datatransport.runtime;

import com.google.android.datatransport.b;

import java.util.Set;

final class q implements com.google.android.datatransport.g {
    final Set<b> encodings;
    final p context;
    final t runtime;

    q(Set<b> encodings, p context, t runtime) {
        this.encodings = encodings;
        this.context = context;
        this.runtime = runtime;
    }
}
