// Stand-in for the telemetry runtime's generated component: builds t once, from a wall clock, an
// uptime clock, the stand-in scheduler, an uploader and a work initializer.
package com.google.android.datatransport.runtime;

import android.content.Context;
import android.os.SystemClock;

import com.google.android.datatransport.runtime.scheduling.KeepingScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.w;

final class f implements u {
    private final t runtime;

    private f() {
        this.runtime = new t(System::currentTimeMillis, SystemClock::elapsedRealtime, new KeepingScheduler(),
                new com.google.android.datatransport.runtime.scheduling.jobscheduling.u(), new w());
    }

    static u.a c() {
        return new Builder();
    }

    @Override
    public t b() {
        return runtime;
    }

    // The stand-ins need nothing from the context that the builder is handed.
    private static final class Builder implements u.a {
        @Override
        public u.a b(Context context) {
            return this;
        }

        @Override
        public u a() {
            return new f();
        }
    }
}
