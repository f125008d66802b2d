/*
 * Builds a DefaultScheduler from five providers. create stores the providers, and get() reads a
 * value from each one and passes the values to newInstance, which calls the DefaultScheduler
 * constructor directly. Whether repeated get() calls share dependencies depends entirely on what
 * the providers return.
 */
package solronex;

import h0.i_2;

import java.util.concurrent.Executor;

public final class DefaultSchedulerFactory implements c0.b_2<DefaultScheduler> {
    private final h4.a_2<b0.e_2> backendRegistryProvider;
    private final h4.a_2<j0.b_2> criticalSectionProvider;
    private final h4.a_2<Executor> executorProvider;
    private final h4.a_2<i_2> eventStoreProvider;
    private final h4.a_2<i0.d_2> synchronizerProvider;

    /**
     * The parameter order differs from the field declaration order: executor first, then backend
     * registry, event store, synchronizer, and critical section last. Callers must follow the
     * parameter order.
     */
    public DefaultSchedulerFactory(h4.a_2<Executor> executorProvider, h4.a_2<b0.e_2> backendRegistryProvider, h4.a_2<i_2> eventStoreProvider, h4.a_2<i0.d_2> synchronizerProvider, h4.a_2<j0.b_2> criticalSectionProvider) {
        this.executorProvider = executorProvider;
        this.backendRegistryProvider = backendRegistryProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.synchronizerProvider = synchronizerProvider;
        this.criticalSectionProvider = criticalSectionProvider;
    }

    public static DefaultSchedulerFactory create(h4.a_2<Executor> executorProvider, h4.a_2<b0.e_2> backendRegistryProvider, h4.a_2<i_2> eventStoreProvider, h4.a_2<i0.d_2> synchronizerProvider, h4.a_2<j0.b_2> criticalSectionProvider) {
        return new DefaultSchedulerFactory(executorProvider, backendRegistryProvider, eventStoreProvider, synchronizerProvider, criticalSectionProvider);
    }

    /**
     * Takes its arguments in exactly the DefaultScheduler constructor's order, so it can be used
     * without any providers.
     */
    public static DefaultScheduler newInstance(Executor executor, b0.e_2 backendRegistry, i_2 eventStore, i0.d_2 synchronizer, j0.b_2 criticalSection) {
        return new DefaultScheduler(executor, backendRegistry, eventStore, synchronizer, criticalSection);
    }

    @Override
    public DefaultScheduler get() {
        // Reads the providers in parameter order on every call and returns a new DefaultScheduler
        // each time.
        return newInstance(this.executorProvider.get(), this.backendRegistryProvider.get(), this.eventStoreProvider.get(), this.synchronizerProvider.get(), this.criticalSectionProvider.get());
    }
}
