package com.google.android.datatransport.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.google.android.datatransport.b;
import com.google.android.datatransport.c;
import com.google.android.datatransport.d;
import com.google.android.datatransport.runtime.scheduling.KeepingScheduler;
import com.google.android.datatransport.runtime.scheduling.jobscheduling.w;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class TransportRuntimeTest {
    private static g destination(String name) {
        return new g() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public byte[] b() {
                return null;
            }
        };
    }

    @Test
    public void initialisesOnceMakesFactoriesAndSendsToItsScheduler() {
        assertEquals("Not initialized!", assertThrows(IllegalStateException.class, t::c).getMessage());
        t.f(RuntimeEnvironment.getApplication());
        t runtime = t.c();
        t.f(RuntimeEnvironment.getApplication());
        assertSame(runtime, t.c());

        b json = b.b("json");
        q own = (q) runtime.g(new h() {
            @Override
            public Set<b> a() {
                return Collections.singleton(json);
            }

            @Override
            public String getName() {
                return "backend";
            }

            @Override
            public byte[] b() {
                return null;
            }
        });
        assertEquals(Collections.singleton(json), own.encodings);
        assertEquals("backend", own.context.backendName);
        assertEquals(Collections.singleton(b.b("proto")), ((q) runtime.g(destination("plain"))).encodings);

        KeepingScheduler scheduler = new KeepingScheduler();
        t sender = new t(() -> 1000L, () -> 7L, scheduler, new com.google.android.datatransport.runtime.scheduling.jobscheduling.u(), new w());
        byte[] bytes = {1, 2};
        List<Exception> heard = new ArrayList<Exception>();
        sender.a(new o(own.context, "transport", new c(42, d.HIGHEST), json, bytes), heard::add);

        assertEquals(Collections.singletonList(null), heard);
        assertEquals(d.HIGHEST, scheduler.contexts.get(0).priority);
        assertEquals("backend", scheduler.contexts.get(0).backendName);
        j event = scheduler.events.get(0);
        assertEquals("transport", event.transportName);
        assertEquals(json, event.payload.encoding);
        assertArrayEquals(bytes, event.payload.bytes);
        assertEquals(Integer.valueOf(42), event.code);
        assertEquals(1000L, event.eventMillis);
        assertEquals(7L, event.uptimeMillis);
    }
}
