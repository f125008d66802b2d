/*
 * Holds a list of Message2 items. create wraps the list in a MessageBatch. builder returns a
 * ConfigSpec built with Setting.CONFIG that skips null values.
 */
package app.tracking;

import app.tracking.config.ConfigSpec;
import encoding.ConfigBuilder;
import com.google.auto.value.AutoValue;

import java.util.List;

@AutoValue
public abstract class TrackingBatch {

    public static TrackingBatch create(List<Message2> items) {
        return new MessageBatch(items);
    }

    public abstract List<Message2> getItems();

    public static ConfigSpec builder() {
        return new ConfigBuilder()
                .configure(Setting.CONFIG)
                .ignoreNullValues(true)
                .build();
    }

}
