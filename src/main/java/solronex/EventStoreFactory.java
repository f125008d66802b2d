/*
 * Builds the i_2 event store from four providers. newInstance calls
 * EventStoreModule.createEventStore and passes the result through c0.d_2.c, together with a
 * message about null returns from a non-@Nullable @Provides method.
 */
package solronex;

import android.content.Context;

import h0.i_2;

public final class EventStoreFactory implements c0.b_2<i_2> {
    private final h4.a_2<k0.a_2> clockProvider;
    private final h4.a_2<Context> contextProvider;
    private final h4.a_2<h0.d_2> schemaManagerProvider;
    private final h4.a_2<i0.d_2> synchronizerProvider;

    /**
     * The parameter order is context, synchronizer, schema manager, clock, and get() reads the
     * providers in that same order.
     */
    public EventStoreFactory(h4.a_2<Context> contextProvider, h4.a_2<i0.d_2> synchronizerProvider, h4.a_2<h0.d_2> schemaManagerProvider, h4.a_2<k0.a_2> clockProvider) {
        this.contextProvider = contextProvider;
        this.synchronizerProvider = synchronizerProvider;
        this.schemaManagerProvider = schemaManagerProvider;
        this.clockProvider = clockProvider;
    }

    public static EventStoreFactory create(h4.a_2<Context> contextProvider, h4.a_2<i0.d_2> synchronizerProvider, h4.a_2<h0.d_2> schemaManagerProvider, h4.a_2<k0.a_2> clockProvider) {
        return new EventStoreFactory(contextProvider, synchronizerProvider, schemaManagerProvider, clockProvider);
    }

    public static i_2 newInstance(Context context, i0.d_2 synchronizer, h0.d_2 schemaManager, k0.a_2 clock) {
        return c0.d_2.c(EventStoreModule.createEventStore(context, synchronizer, schemaManager, clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    @Override
    public i_2 get() {
        // Reads each provider on every call and builds the store again through newInstance.
        return newInstance(this.contextProvider.get(), this.synchronizerProvider.get(), this.schemaManagerProvider.get(), this.clockProvider.get());
    }
}
