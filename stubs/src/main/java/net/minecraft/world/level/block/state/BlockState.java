// Stand-in for the game's BlockState (not served by any registry): a block plus property values, interned per block.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.TagFiles;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    /** {Name: block id, Properties: {name: value}}; unknown property names or values are skipped when reading. */
    public static final Codec<BlockState> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<BlockState> parse(DynamicOps<T> ops, T input) {
            return ops.get(input, "Name").flatMap(ops::getStringValue).flatMap(name -> {
                ResourceLocation id = ResourceLocation.tryParse(name);
                Block found = id == null ? null : BuiltInRegistries.BLOCK.getOptional(id).orElse(null);
                if (found == null) return DataResult.error(() -> "Unknown block " + name);
                BlockState state = found.defaultBlockState();
                DataResult<Map<T, T>> props = ops.get(input, "Properties").flatMap(ops::getMapValues);
                for (Map.Entry<T, T> e : props.result().orElse(Map.of()).entrySet()) {
                    String key = ops.getStringValue(e.getKey()).result().orElse(null);
                    String value = ops.getStringValue(e.getValue()).result().orElse(null);
                    Property<?> property = key == null ? null : found.getStateDefinition().getProperty(key);
                    if (property != null && value != null) state = withValue(state, property, value);
                }
                return DataResult.success(state);
            });
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockState state) {
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("Name"), ops.createString(BuiltInRegistries.BLOCK.getKey(state.block).toString()));
            if (!state.values.isEmpty()) {
                Map<T, T> props = new LinkedHashMap<>();
                state.values.forEach((p, v) -> props.put(ops.createString(p.getName()),
                        ops.createString(((Property) p).getName((Comparable) v))));
                map.put(ops.createString("Properties"), ops.createMap(props));
            }
            return DataResult.success(ops.createMap(map));
        }
    };

    private final Block block;
    private final Map<Property<?>, Comparable<?>> values;

    BlockState(Block block, Map<Property<?>, Comparable<?>> values) {
        this.block = block;
        this.values = Collections.unmodifiableMap(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /** Whether the block is listed in the tag's {@code data/<ns>/tags/block/<path>.json} on the classpath. */
    public boolean is(TagKey<Block> tag) {
        return TagFiles.contains("block", tag.location(), BuiltInRegistries.BLOCK.getKey(block));
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + block);
        return property.getValueClass().cast(value);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + block);
        }
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + block);
        }
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        return block.getStateDefinition().lookup(next);
    }

    /** The per-position seed for picking model variants. */
    public long getSeed(BlockPos pos) {
        long seed = (long) (pos.getX() * 3129871) ^ (long) pos.getZ() * 116129781L ^ (long) pos.getY();
        seed = seed * seed * 42317861L + seed * 11L;
        return seed >> 16;
    }

    /**
     * Always empty here; in the game water, lava and waterlogged states return their fluid.
     */
    public FluidState getFluidState() {
        return FluidState.EMPTY;
    }

    /**
     * Only air is invisible here and every other state is a model; the game lets each block
     * choose, so chests, for one, render through their block entity.
     */
    public RenderShape getRenderShape() {
        return isAir() ? RenderShape.INVISIBLE : RenderShape.MODEL;
    }

    private static <V extends Comparable<V>> BlockState withValue(BlockState state, Property<V> property, String text) {
        return property.getValue(text).map(v -> state.setValue(property, v)).orElse(state);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public String toString() {
        if (values.isEmpty()) return block.toString();
        return block + values.entrySet().stream()
                .map(e -> e.getKey().getName() + "=" + ((Property) e.getKey()).getName((Comparable) e.getValue()))
                .collect(Collectors.joining(",", "[", "]"));
    }
}
