// Stand-in for the telemetry runtime's transport factory type, which t.g(destination) returns.
package com.google.android.datatransport;

public interface g {
}
