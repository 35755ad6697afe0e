// Stand-in for the loader's ModelData (not served by any registry): an immutable map of model properties.
package net.neoforged.neoforge.client.model.data;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = properties;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) properties.get(property);
    }

    public boolean has(ModelProperty<?> property) {
        return properties.containsKey(property);
    }

    /** A builder starting from this data; the original stays unchanged. */
    public Builder derive() {
        return new Builder(properties);
    }

    public static Builder builder() {
        return new Builder(Map.of());
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties = new IdentityHashMap<>();

        private Builder(Map<ModelProperty<?>, Object> from) {
            properties.putAll(from);
        }

        /**
         * This stub stores any value without a check, whereas NeoForge's builder rejects a value
         * that fails the property's own test.
         */
        public <T> Builder with(ModelProperty<T> property, T value) {
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return new ModelData(new IdentityHashMap<>(properties));
        }
    }
}
