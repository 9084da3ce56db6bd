// Stand-in scheduler for the telemetry runtime: keeps what it is handed and tells the callback of
// success. Nothing goes over the network.
package com.google.android.datatransport.runtime.scheduling;

import com.google.android.datatransport.runtime.j;
import com.google.android.datatransport.runtime.p;

import java.util.ArrayList;
import java.util.List;

public class KeepingScheduler implements e {
    public final List<p> contexts = new ArrayList<>();
    public final List<j> events = new ArrayList<>();

    @Override
    public synchronized void a(p context, j event, com.google.android.datatransport.h callback) {
        contexts.add(context);
        events.add(event);
        callback.a(null);
    }
}
