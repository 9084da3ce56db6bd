// Stand-in for the telemetry runtime's component: gives the one t, made through its builder a.
package com.google.android.datatransport.runtime;

import android.content.Context;

public interface u {
    t b();

    interface a {
        a b(Context context);

        u a();
    }
}
