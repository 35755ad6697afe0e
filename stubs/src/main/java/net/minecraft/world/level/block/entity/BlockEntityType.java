// Stand-in for the game's BlockEntityType (not served by any registry): a named kind of block entity.
package net.minecraft.world.level.block.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BlockEntityType<T extends BlockEntity> {
    private static final Map<String, BlockEntityType<?>> BY_ID = new ConcurrentHashMap<>();

    private final String id;

    private BlockEntityType(String id) {
        this.id = id;
    }

    /** The type with this id ("namespace:path"), made on first use. */
    public static BlockEntityType<?> of(String id) {
        return BY_ID.computeIfAbsent(id, BlockEntityType::new);
    }

    public String id() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
