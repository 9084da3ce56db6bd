package com.google.android.datatransport.runtime;

import android.content.Context;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.w;
import com.google.android.datatransport.runtime.time.a;

import java.util.Collections;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Holds the static component e, which f creates once and c reads.
 */
@Singleton
public class t implements s {
    private static volatile u e = null;
    private final a a;
    private final a b_3;
    private final com.google.android.datatransport.runtime.scheduling.e c;
    private final com.google.android.datatransport.runtime.scheduling.jobscheduling.u d;

    @Inject
    t(a firstClock, a secondClock, com.google.android.datatransport.runtime.scheduling.e scheduler,
            com.google.android.datatransport.runtime.scheduling.jobscheduling.u jobHandler, w jobInitializer) {
        this.a = firstClock;
        this.b_3 = secondClock;
        this.c = scheduler;
        this.d = jobHandler;
        // The constructor calls jobInitializer.a(), so building t always runs it.
        jobInitializer.a();
    }

    /**
     * Copies request fields into a j, along with this.a.a() and this.b_3.a() read at the time of
     * the call.
     */
    private j b(o request) {
        j.a builder = j.a();
        builder.i(this.a.a());
        builder.k(this.b_3.a());
        builder.j(request.g());
        builder.h(new i(request.b(), request.d()));
        builder.g(request.c().a());
        return builder.d();
    }

    /**
     * f(Context) must have run first; otherwise this throws IllegalStateException.
     */
    public static t c() {
        u component = e;
        if (component != null) {
            return component.b();
        }
        throw new IllegalStateException("Not initialized!");
    }

    /**
     * An h supplies its own set, wrapped read-only. Any other destination gets only "proto".
     */
    private static Set<com.google.android.datatransport.b> d(g destination) {
        if (destination instanceof h) {
            return Collections.unmodifiableSet(((h) destination).a());
        }
        return Collections.singleton(com.google.android.datatransport.b.b("proto"));
    }

    /**
     * Double-checked locking. It is correct only because e is volatile, and repeated calls keep
     * the first component.
     */
    public static void f(Context context) {
        if (e == null) {
            synchronized (t.class) {
                if (e == null) {
                    u.a builder = f.c();
                    builder.b(context);
                    e = builder.a();
                }
            }
        }
    }

    @Override
    public void a(o request, com.google.android.datatransport.h callback) {
        this.c.a(request.f().f(request.c().c()), b(request), callback);
    }

    public com.google.android.datatransport.runtime.scheduling.jobscheduling.u e() {
        return this.d;
    }

    public com.google.android.datatransport.g g(g destination) {
        Set<com.google.android.datatransport.b> encodings = d(destination);
        p.a builder = p.a();
        builder.b(destination.getName());
        builder.c(destination.b());
        return new q(encodings, builder.a(), this);
    }
}
