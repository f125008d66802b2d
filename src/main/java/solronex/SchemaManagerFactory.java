/*
 * Supplies the schema manager from a clock provider. get() reads the clock,
 * SchemaModule.createSchemaManager builds the manager, and c0.d_2.c is applied with a null-return
 * message before the manager is returned.
 */
package solronex;

public final class SchemaManagerFactory implements c0.b_2<h0.d_2> {
    private final h4.a_2<k0.a_2> clockProvider;

    public SchemaManagerFactory(h4.a_2<k0.a_2> clockProvider) {
        this.clockProvider = clockProvider;
    }

    public static h0.d_2 provideSchemaManager(k0.a_2 clock) {
        return c0.d_2.c(SchemaModule.createSchemaManager(clock), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static SchemaManagerFactory create(h4.a_2<k0.a_2> clockProvider) {
        return new SchemaManagerFactory(clockProvider);
    }

    @Override
    public h0.d_2 get() {
        return provideSchemaManager(this.clockProvider.get());
    }
}
