/*
 * Creates the event store as an h0.c_2 from the context, synchronizer and schema manager.
 */
package solronex;

import android.content.Context;

import h0.i_2;

public abstract class EventStoreModule {
    static i_2 createEventStore(Context context, i0.d_2 synchronizer, h0.d_2 schemaManager, k0.a_2 clock) {
        return new h0.c_2(context, synchronizer, schemaManager);
    }
}
