/*
 * Schedules an event on the supplied executor. send asks backendRegistry.a for a backend keyed by
 * transportContext.b(), passes the event through that backend's b method, and then, inside
 * criticalSection.a, calls synchronizer.j with the context and the result, followed by
 * eventStore.b with the context and 1. The callback receives null once that work returns, or the
 * exception when the backend is missing or any step throws.
 */
package solronex;

import a0.o_2;
import a0.s_2;

import b0.m_2;

import h0.i_2;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import y.h_2;

public class DefaultScheduler implements Scheduler {
    /**
     * Logs under the name of class s_2, not this class, so log filtering must use that name.
     */
    private static final Logger LOGGER = Logger.getLogger(s_2.class.getName());

    private final b0.e_2 backendRegistry;
    private final j0.b_2 criticalSection;
    private final Executor executor;
    private final i_2 eventStore;
    private final i0.d_2 synchronizer;

    public DefaultScheduler(Executor executor, b0.e_2 backendRegistry, i_2 eventStore, i0.d_2 synchronizer, j0.b_2 criticalSection) {
        this.executor = executor;
        this.backendRegistry = backendRegistry;
        this.eventStore = eventStore;
        this.synchronizer = synchronizer;
        this.criticalSection = criticalSection;
    }

    @Override // solronex.Scheduler
    public void send(o_2 transportContext, a0.i_2 eventInternal, h_2 transportCallback) {
        // All the work runs on the executor, so send returns before the backend lookup, and
        // failures reach the caller only through the callback.
        this.executor.execute(() -> {
            try {
                m_2 transportBackend = this.backendRegistry.a(transportContext.b());
                // With no backend, the callback gets an IllegalArgumentException and neither the
                // synchronizer nor the event store is called.
                if (transportBackend == null) {
                    String format = String.format("Transport backend '%s' is not registered", transportContext.b());
                    LOGGER.warning(format);
                    transportCallback.a(new IllegalArgumentException(format));
                    return;
                }
                a0.i_2 decorate = transportBackend.b(eventInternal);
                // Both calls run inside a single criticalSection.a call, in this order. An
                // exception from either one skips the success callback and goes to the catch.
                this.criticalSection.a(() -> {
                    this.synchronizer.j(transportContext, decorate);
                    this.eventStore.b(transportContext, 1);
                    return null;
                });
                transportCallback.a(null);
            } catch (Exception e) {
                // Logs only the exception message, not the stack trace.
                LOGGER.warning("Error scheduling event " + e.getMessage());
                transportCallback.a(e);
            }
        });
    }
}
