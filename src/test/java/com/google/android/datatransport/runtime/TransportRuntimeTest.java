/*
 * Runs TransportRuntime end to end inside Robolectric. A fake discovery service is registered
 * first so the runtime can find KeepingBackendFactory under the name "backend". The test then
 * checks that initialisation happens only once, which encoding combinations each factory accepts,
 * and that a scheduled event reaches the backend's decorate step and leaves an upload job pending.
 * decorated is static state shared between the backend, which appends to it, and the test, which
 * reads it once the schedule callback has fired.
 */
package com.google.android.datatransport.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.datatransport.Encoding;
import com.google.android.datatransport.Event;
import com.google.android.datatransport.Priority;
import com.google.android.datatransport.Transformer;
import com.google.android.datatransport.TransportFactory;
import com.google.android.datatransport.runtime.backends.BackendFactory;
import com.google.android.datatransport.runtime.backends.BackendRequest;
import com.google.android.datatransport.runtime.backends.BackendResponse;
import com.google.android.datatransport.runtime.backends.CreationContext;
import com.google.android.datatransport.runtime.backends.TransportBackend;
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery;
import com.google.android.datatransport.runtime.util.PriorityMapping;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TransportRuntimeTest {
    /**
     * Written by the backend and read by the test thread; a copy-on-write list needs no locking
     * for that.
     */
    static final List<EventInternal> decorated = new CopyOnWriteArrayList<>();

    /** The backend "backend", as a host registers it: it keeps each event that it is handed. */
    public static class KeepingBackendFactory implements BackendFactory {
        @Override
        public TransportBackend create(CreationContext creationContext) {
            return new TransportBackend() {
                @Override
                public EventInternal decorate(EventInternal event) {
                    // Keeps the event unchanged so the test can inspect the fields the runtime
                    // filled in before handing it over.
                    decorated.add(event);
                    return event;
                }

                @Override
                public BackendResponse send(BackendRequest request) {
                    return BackendResponse.ok(0);
                }
            };
        }
    }

    @Test
    public void initialisesOnceMakesFactoriesAndSendsToItsScheduler() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ServiceInfo discovery = new ServiceInfo();
        discovery.packageName = app.getPackageName();
        discovery.name = TransportBackendDiscovery.class.getName();
        discovery.metaData = new Bundle();
        // The key is "backend:" followed by the factory class name, and its value is the backend
        // name that a destination's getName must match.
        discovery.metaData.putString("backend:" + KeepingBackendFactory.class.getName(), "backend");
        shadowOf(app.getPackageManager()).addOrUpdateService(discovery);

        // Before initialize, getInstance throws IllegalStateException with exactly this message.
        assertEquals("Not initialized!", assertThrows(IllegalStateException.class, TransportRuntime::getInstance).getMessage());
        TransportRuntime.initialize(app);
        TransportRuntime runtime = TransportRuntime.getInstance();
        // A repeated initialize must keep the first instance, as the assertSame below checks.
        TransportRuntime.initialize(app);
        assertSame(runtime, TransportRuntime.getInstance());

        Encoding json = Encoding.of("json");
        // Named "backend" so it reaches KeepingBackendFactory, with json as its only supported
        // encoding and no extras.
        TransportFactory own = runtime.newFactory(new EncodedDestination() {
            @Override
            public Set<Encoding> getSupportedEncodings() {
                return Collections.singleton(json);
            }

            @Override
            public String getName() {
                return "backend";
            }

            @Override
            public byte[] getExtras() {
                return null;
            }
        });
        TransportFactory plain = runtime.newFactory(new Destination() {
            @Override
            public String getName() {
                return "plain";
            }

            @Override
            public byte[] getExtras() {
                return null;
            }
        });
        Transformer<byte[], byte[]> same = bytes -> bytes;
        // A plain Destination accepts a transport only without an explicit encoding, while the
        // encoded destination rejects one without an encoding; both misuses throw
        // IllegalArgumentException.
        plain.getTransport("transport", byte[].class, same);
        assertThrows(IllegalArgumentException.class, () -> plain.getTransport("transport", byte[].class, json, same));
        assertThrows(IllegalArgumentException.class, () -> own.getTransport("transport", byte[].class, same));

        byte[] bytes = {1, 2};
        CompletableFuture<Exception> heard = new CompletableFuture<>();
        long before = System.currentTimeMillis();
        own.getTransport("transport", byte[].class, json, same).schedule(Event.ofUrgent(42, bytes), heard::complete);

        // A null result within ten seconds means scheduling succeeded; only after that is
        // decorated read, so its first entry is this event.
        assertNull(heard.get(10, TimeUnit.SECONDS));
        EventInternal event = decorated.get(0);
        assertEquals("transport", event.getTransportName());
        assertEquals(json, event.getEncodedPayload().getEncoding());
        assertArrayEquals(bytes, event.getEncodedPayload().getBytes());
        assertEquals(Integer.valueOf(42), event.getCode());
        // Event time must fall between the wall-clock readings taken before scheduling and now,
        // while uptime must equal elapsedRealtime exactly, which holds because Robolectric's
        // SystemClock does not move on its own during the test.
        assertTrue(event.getEventMillis() >= before && event.getEventMillis() <= System.currentTimeMillis());
        assertEquals(SystemClock.elapsedRealtime(), event.getUptimeMillis());
        // Scheduling must leave a pending JobScheduler job whose extras name the backend and carry
        // the priority as the integer PriorityMapping gives for HIGHEST.
        JobInfo upload = app.getSystemService(JobScheduler.class).getAllPendingJobs().get(0);
        assertEquals("backend", upload.getExtras().getString("backendName"));
        assertEquals(PriorityMapping.toInt(Priority.HIGHEST), upload.getExtras().getInt("priority"));
    }
}
