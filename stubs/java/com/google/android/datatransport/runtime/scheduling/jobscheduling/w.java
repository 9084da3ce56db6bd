// Stand-in for the telemetry runtime's work initializer, which t's constructor runs. The stand-in
// scheduler keeps no pending work, so there is nothing to start.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public class w {
    public void a() {
    }
}
