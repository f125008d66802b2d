package app.encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import app.tracking.config.Encoder;
import app.tracking.config.EncodingException;
import app.tracking.config.ValueEncoder;

/**
 * ObjectEncoder writes objects to an output stream using the encoders registered for their types.
 *
 * @see ValueEncoder
 * @see Encoder
 */
public class ObjectEncoder {

    private final Map<Class<?>, Encoder<?>> objectEncoders;
    private final Map<Class<?>, ValueEncoder<?>> valueEncoders;
    private final Encoder<Object> fallbackEncoder;

    ObjectEncoder(Map<Class<?>, Encoder<?>> objectEncoders,
            Map<Class<?>, ValueEncoder<?>> valueEncoders, Encoder<Object> fallbackEncoder) {
        this.objectEncoders = objectEncoders;
        this.valueEncoders = valueEncoders;
        this.fallbackEncoder = fallbackEncoder;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public void encode(Object object, OutputStream output) throws IOException {
        // Each call gets a fresh context, so no context state carries over between encode calls.
        new ObjectEncoderContext(output, objectEncoders, valueEncoders, fallbackEncoder).encode(object);
    }

    public byte[] encodeToBytes(Object object) {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        try {
            encode(object, byteArrayOutputStream);
        } catch (IOException e) {
            // ByteArrayOutputStream does not throw IOException.
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * ObjectEncoder builder.
     */
    public static final class Builder implements app.encoder.config.ConfigBuilder<Builder> {

        /**
         * The default fallback always throws EncodingException naming the object's canonical class
         * name. For anonymous or local classes that name is null.
         */
        private static final Encoder<Object> DEFAULT_FALLBACK = (o, context) -> {
            throw new EncodingException("Couldn't find encoder for type " + o.getClass().getCanonicalName());
        };

        private final Map<Class<?>, Encoder<?>> objectEncoders = new HashMap<>();
        private final Map<Class<?>, ValueEncoder<?>> valueEncoders = new HashMap<>();
        private Encoder<Object> fallbackEncoder = DEFAULT_FALLBACK;

        /**
         * Builds the ObjectEncoder that can convert objects to byte streams.
         *
         * @return the object encoder
         */
        public ObjectEncoder build() {
            // The maps are copied, so registrations made on this builder after build do not change
            // encoders already built. The encoder instances themselves are shared.
            return new ObjectEncoder(new HashMap<Class<?>, Encoder<?>>(objectEncoders),
                    new HashMap<Class<?>, ValueEncoder<?>>(valueEncoders), fallbackEncoder);
        }

        public Builder configure(app.encoder.config.Configurator configurator) {
            // The configurator mutates this same builder, which is then returned for chaining.
            configurator.configure(this);
            return this;
        }

        /**
         * Register an object encoder in the provided builder for the provided class type. Any value encoder
         * registered for the same class is removed.
         *
         * @param clazz the base class of the objects the encoder will handle
         * @param encoder the encoder to process the objects
         * @param <U> the type for which the encoder will be registered
         * @return the instance of the builder for further configuration
         */
        @Override
        public <U> Builder registerEncoder(Class<U> clazz, Encoder<? super U> encoder) {
            // A second registration for the same class replaces the first.
            objectEncoders.put(clazz, encoder);
            valueEncoders.remove(clazz);
            return this;
        }
    }

}
