/*
 * A sink that takes values keyed by ParamKey; each setter returns the sink, so calls can be
 * chained.
 */
package app.tracking.config;

import java.io.IOException;

public interface ParameterSink {
    ParameterSink setValue(ParamKey key, Object value);

    ParameterSink setLongValue(ParamKey key, long value) throws IOException;
}
