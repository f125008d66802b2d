/*
 * Lets a value encoder write exactly one string or boolean for the current field. The value goes
 * to the shared ObjectEncoderContext together with the stored field key and nesting flag. The
 * owner calls reset to target a new field. A second add before the next reset throws
 * EncodingException.
 */
package app.encoder;

import app.tracking.config.EncodingException;
import app.tracking.config.ParamKey;
import app.tracking.config.ValueEncoderContext;

/**
 * Value context allows you to manipulate the value that you need to encode
 */
class EncoderContext implements ValueEncoderContext {

    private final app.encoder.ObjectEncoderContext encoder;
    private ParamKey fieldDescriptor;
    private boolean valueWritten = false;
    private boolean nested = false;

    EncoderContext(app.encoder.ObjectEncoderContext encoder) {
        this.encoder = encoder;
    }

    private void checkNotWritten() {
        if (valueWritten) {
            throw new EncodingException("Cannot encode a second value in the ValueEncoderContext");
        }
        // The flag is set before the encoder call. A value therefore counts as written even if
        // that call then throws.
        valueWritten = true;
    }

    @Override
    public ValueEncoderContext addString(String value) {
        checkNotWritten();
        encoder.encodeString(fieldDescriptor, value, nested);
        return this;
    }

    @Override
    public ValueEncoderContext addBoolean(boolean value) {
        checkNotWritten();
        encoder.encodeBoolean(fieldDescriptor, value, nested);
        return this;
    }

    void reset(ParamKey fieldDescriptor, boolean nested) {
        this.valueWritten = false;
        this.fieldDescriptor = fieldDescriptor;
        this.nested = nested;
    }
}
