// Stand-in for the telemetry runtime's event priority.
package com.google.android.datatransport;

public enum d {
    DEFAULT, VERY_LOW, HIGHEST
}
