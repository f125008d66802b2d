package app.tracking.config;

/**
 * The key under which a ParameterSink takes a value.
 */
public interface ParamKey {
}
