// Stand-in for the game's NbtOps (not served by any registry): DynamicOps over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.LongStream;
import java.util.stream.Stream;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createNumeric(Number value) {
        // The game's NbtOps.createNumeric always gives a DoubleTag and leaves exact types to
        // createInt, createLong and the like, while this stub picks the tag from the boxed class,
        // so an Integer becomes an IntTag.
        if (value instanceof Integer i) return IntTag.valueOf(i);
        if (value instanceof Long l) return LongTag.valueOf(l);
        if (value instanceof Short s) return ShortTag.valueOf(s);
        if (value instanceof Byte b) return ByteTag.valueOf(b);
        if (value instanceof Float f) return FloatTag.valueOf(f);
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        // A stream of IntTag or LongTag elements becomes a plain ListTag here, while the game's
        // NbtOps collects such streams into an IntArrayTag or LongArrayTag.
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createLongList(LongStream values) {
        return new LongArrayTag(values.toArray());
    }

    @Override
    public Tag createMap(Map<Tag, Tag> entries) {
        CompoundTag c = new CompoundTag();
        entries.forEach((k, v) -> c.put(k.getAsString(), v));
        return c;
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag l) return DataResult.success(l.stream());
        if (input instanceof IntArrayTag a) return DataResult.success(java.util.Arrays.stream(a.getAsArray()).mapToObj(IntTag::valueOf));
        if (input instanceof LongArrayTag a) return DataResult.success(java.util.Arrays.stream(a.getAsArray()).mapToObj(LongTag::valueOf));
        // A ByteArrayTag falls through to this error, while the game's NbtOps streams it as
        // ByteTag elements like the other array tags.
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<LongStream> getLongStream(Tag input) {
        if (input instanceof LongArrayTag a) return DataResult.success(java.util.Arrays.stream(a.getAsArray()));
        return getStream(input).flatMap(s -> {
            Tag[] tags = s.toArray(Tag[]::new);
            long[] out = new long[tags.length];
            for (int i = 0; i < tags.length; i++) {
                if (!(tags[i] instanceof NumericTag n)) return DataResult.error(() -> "Not a long list: " + input);
                out[i] = n.getAsLong();
            }
            return DataResult.success(java.util.Arrays.stream(out));
        });
    }

    @Override
    public DataResult<Map<Tag, Tag>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag c)) return DataResult.error(() -> "Not a map: " + input);
        Map<Tag, Tag> m = new LinkedHashMap<>();
        for (String k : c.getAllKeys()) m.put(StringTag.valueOf(k), c.get(k));
        return DataResult.success(m);
    }

    @Override
    public DataResult<Tag> get(Tag input, String key) {
        if (input instanceof CompoundTag c && c.contains(key)) return DataResult.success(c.get(key));
        return DataResult.error(() -> "No key " + key + " in " + input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
