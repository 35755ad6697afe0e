// Stand-in for the game's PalettedContainer (not served by any registry): a 16x16x16 section of values stored as a
// palette plus indices packed into longs, with the codec that reads and writes that {palette, data} form.
package net.minecraft.world.level.chunk;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.LongStream;
import net.minecraft.core.IdMapper;

public class PalettedContainer<T> {
    public enum Strategy {
        /**
         * Only the block-state strategy exists in this stub; the game also has one for biomes.
         */
        SECTION_STATES(4);

        private final int sizeBits;

        Strategy(int sizeBits) {
            this.sizeBits = sizeBits;
        }

        public int size() {
            return 1 << sizeBits * 3;
        }

        int index(int x, int y, int z) {
            return (y << sizeBits | z) << sizeBits | x;
        }
    }

    private final Strategy strategy;
    /**
     * This stub holds one value per cell rather than a palette over packed indices, unlike the
     * game's container. A palette and packed bits exist here only inside the codec, for reading
     * and writing.
     */
    private final Object[] values;

    /**
     * The registry argument is ignored here, while the game's container uses it for its global
     * palette.
     */
    public PalettedContainer(IdMapper<T> registry, T value, Strategy strategy) {
        this.strategy = strategy;
        this.values = new Object[strategy.size()];
        java.util.Arrays.fill(values, value);
    }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) {
        return (T) values[strategy.index(x, y, z)];
    }

    public void set(int x, int y, int z, T value) {
        // Nothing guards against use from several threads here, unlike the game's container, which
        // detects such access and fails.
        values[strategy.index(x, y, z)] = value;
    }

    /** Reads and writes {palette: [entries], data: [longs]}; data is left out when the palette has one entry. */
    public static <T> Codec<PalettedContainer<T>> codecRW(IdMapper<T> registry, Codec<T> codec, Strategy strategy, T defaultValue) {
        return new Codec<>() {
            @Override
            public <O> DataResult<PalettedContainer<T>> parse(DynamicOps<O> ops, O input) {
                DataResult<List<T>> palette = ops.get(input, "palette").flatMap(ops::getStream).flatMap(stream -> {
                    List<T> out = new ArrayList<>();
                    for (O entry : (Iterable<O>) stream::iterator) {
                        DataResult<T> value = codec.parse(ops, entry);
                        if (value.isError()) return DataResult.error(() -> "Bad palette entry: " + value.errorMessage().orElse(""));
                        out.add(value.getOrThrow());
                    }
                    return DataResult.success(out);
                });
                if (palette.isError()) return DataResult.error(() -> palette.errorMessage().orElse("no palette"));
                List<T> entries = palette.getOrThrow();
                if (entries.isEmpty()) return DataResult.error(() -> "Empty palette");
                PalettedContainer<T> container = new PalettedContainer<>(registry, entries.get(0), strategy);
                if (entries.size() == 1) return DataResult.success(container);
                DataResult<LongStream> data = ops.get(input, "data").flatMap(ops::getLongStream);
                if (data.isError()) return DataResult.error(() -> "Missing data for a palette of " + entries.size());
                long[] longs = data.getOrThrow().toArray();
                int bits = bitsFor(entries.size());
                int perLong = 64 / bits;
                int size = strategy.size();
                if (longs.length != (size + perLong - 1) / perLong) {
                    return DataResult.error(() -> "Data of " + longs.length + " longs doesn't fit " + size + " values of " + bits + " bits");
                }
                long mask = (1L << bits) - 1;
                for (int i = 0; i < size; i++) {
                    int index = (int) (longs[i / perLong] >>> (i % perLong) * bits & mask);
                    if (index >= entries.size()) return DataResult.error(() -> "Palette index " + index + " out of range");
                    container.values[i] = entries.get(index);
                }
                return DataResult.success(container);
            }

            @Override
            @SuppressWarnings("unchecked")
            public <O> DataResult<O> encodeStart(DynamicOps<O> ops, PalettedContainer<T> container) {
                Map<T, Integer> index = new LinkedHashMap<>();
                for (Object v : container.values) index.putIfAbsent((T) v, index.size());
                List<O> palette = new ArrayList<>();
                for (T v : index.keySet()) {
                    DataResult<O> encoded = codec.encodeStart(ops, v);
                    if (encoded.isError()) return encoded;
                    palette.add(encoded.getOrThrow());
                }
                Map<O, O> map = new LinkedHashMap<>();
                map.put(ops.createString("palette"), ops.createList(palette.stream()));
                if (index.size() > 1) {
                    int bits = bitsFor(index.size());
                    int perLong = 64 / bits;
                    long[] longs = new long[(container.values.length + perLong - 1) / perLong];
                    for (int i = 0; i < container.values.length; i++) {
                        longs[i / perLong] |= (long) index.get((T) container.values[i]) << (i % perLong) * bits;
                    }
                    map.put(ops.createString("data"), ops.createLongList(LongStream.of(longs)));
                }
                return DataResult.success(ops.createMap(map));
            }
        };
    }

    private static int bitsFor(int paletteSize) {
        return Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
    }
}
