// Stand-in for the telemetry runtime's uploader, which t only holds and hands out. The stand-in
// uploads nothing.
package com.google.android.datatransport.runtime.scheduling.jobscheduling;

public class u {
}
