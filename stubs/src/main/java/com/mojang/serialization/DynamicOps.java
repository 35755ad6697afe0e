// Stand-in for datafixerupper's DynamicOps (not served by any registry): builds and reads one serialized form (e.g. NBT).
package com.mojang.serialization;

import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public interface DynamicOps<T> {
    T empty();

    T createString(String value);

    T createNumeric(Number value);

    T createBoolean(boolean value);

    T createList(Stream<T> values);

    T createLongList(LongStream values);

    /** A map/object; keys must be strings of this form. */
    T createMap(Map<T, T> entries);

    DataResult<String> getStringValue(T input);

    DataResult<Number> getNumberValue(T input);

    DataResult<Stream<T>> getStream(T input);

    DataResult<LongStream> getLongStream(T input);

    /** The entries of a map/object, in order. */
    DataResult<Map<T, T>> getMapValues(T input);

    /** One field of a map/object. */
    DataResult<T> get(T input, String key);
}
