/*
 * Builds the schema manager by passing the clock to h0.d_2.f.
 */
package solronex;

public abstract class SchemaModule {
    static h0.d_2 createSchemaManager(k0.a_2 clock) {
        return h0.d_2.f(clock);
    }
}
