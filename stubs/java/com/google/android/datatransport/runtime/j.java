// Stand-in for the telemetry runtime's internal event, made by its builder a.
package com.google.android.datatransport.runtime;

public final class j {
    final long eventMillis;
    final long uptimeMillis;
    final String transportName;
    final i payload;
    final Integer code;

    private j(a builder) {
        eventMillis = builder.eventMillis;
        uptimeMillis = builder.uptimeMillis;
        transportName = builder.transportName;
        payload = builder.payload;
        code = builder.code;
    }

    public static a a() {
        return new a();
    }

    public static final class a {
        private long eventMillis;
        private long uptimeMillis;
        private String transportName;
        private i payload;
        private Integer code;

        public a i(long eventMillis) {
            this.eventMillis = eventMillis;
            return this;
        }

        public a k(long uptimeMillis) {
            this.uptimeMillis = uptimeMillis;
            return this;
        }

        public a j(String transportName) {
            this.transportName = transportName;
            return this;
        }

        public a h(i payload) {
            this.payload = payload;
            return this;
        }

        public a g(Integer code) {
            this.code = code;
            return this;
        }

        public j d() {
            return new j(this);
        }
    }
}
