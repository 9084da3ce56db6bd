// Stand-in for the telemetry runtime's transport context: backend name, extras and priority.
package com.google.android.datatransport.runtime;

import com.google.android.datatransport.d;

public final class p {
    final String backendName;
    final byte[] extras;
    final d priority;

    private p(String backendName, byte[] extras, d priority) {
        this.backendName = backendName;
        this.extras = extras;
        this.priority = priority;
    }

    public static a a() {
        return new a();
    }

    public p f(d priority) {
        return new p(backendName, extras, priority);
    }

    public static final class a {
        private String backendName;
        private byte[] extras;

        public a b(String backendName) {
            this.backendName = backendName;
            return this;
        }

        public a c(byte[] extras) {
            this.extras = extras;
            return this;
        }

        public p a() {
            return new p(backendName, extras, d.DEFAULT);
        }
    }
}
