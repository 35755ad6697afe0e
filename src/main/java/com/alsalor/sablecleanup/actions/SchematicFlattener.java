/*
 * Rewrites an exported schematic file so that folded sub-level groups become ordinary blocks and
 * entities in it. flattenFile captures each group's plot into a StructureTemplate and places it
 * relative to the schematic origin. It then reads the compressed file, hands the tag to merge and
 * writes it back. merge adds every piece's blocks and entities to the shared palette and lists and
 * resets swivel bearings. Finally it shifts everything so the smallest coordinate is zero and
 * grows size to fit.
 */
package com.alsalor.sablecleanup.actions;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

/**
 * Flattens folded sub-level groups into an exported .nbt schematic: each
 * group's blocks and entities are captured and merged in at their offset,
 * swivel bearing link blocks are dropped, assembled swivel bearings are reset
 * to unassembled, and the result is re-anchored so no position is negative.
 */
final class SchematicFlattener {
    /**
     * Block ids compared against a palette entry's Name: link blocks are left out of the merge,
     * and bearings are checked for their assembled property.
     */
    static final String SWIVEL_PLATE = "simulated:swivel_bearing_link_block";
    static final String SWIVEL_BEARING = "simulated:swivel_bearing";

    /**
     * A captured template tag and the position of its minimum corner inside the schematic.
     */
    record Piece(CompoundTag template, BlockPos at) {}

    private SchematicFlattener() {}

    static void flattenFile(Path file, ServerLevel level, BlockPos schematicOrigin, List<SubLevelGroups.Folded> folded)
            throws IOException {
        List<Piece> pieces = new ArrayList<>();
        for (SubLevelGroups.Folded piece : folded) {
            BoundingBox3ic box = piece.subLevel().getPlot().getBoundingBox();
            BlockPos min = new BlockPos(box.minX(), box.minY(), box.minZ());
            StructureTemplate captured = new StructureTemplate();
            // Bounding box limits are inclusive, hence the +1 per axis; true also captures
            // entities, and air is the block left out of the capture.
            captured.fillFromWorld(level, min,
                    new Vec3i(box.maxX() - box.minX() + 1, box.maxY() - box.minY() + 1, box.maxZ() - box.minZ() + 1),
                    true, Blocks.AIR);
            // Example: plot minimum (100, 64, 100), group offset (2, 0, 0) and origin (90, 60, 90)
            // give at = (12, 4, 10).
            pieces.add(new Piece(captured.save(new CompoundTag()), min.offset(piece.offset()).subtract(schematicOrigin)));
        }
        // The file must already exist as a compressed schematic; it is read with no size limit and
        // overwritten in place.
        CompoundTag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        merge(tag, pieces);
        NbtIo.writeCompressed(tag, file);
    }

    /** Merges captured groups into a vanilla-format schematic tag, in place. */
    static void merge(CompoundTag tag, List<Piece> pieces) {
        // The sub_levels section is removed because its groups are written into the main block
        // list instead.
        tag.remove("sub_levels");
        // getList yields a detached empty list when a key is absent, which is why all three lists
        // are put back into the tag at the end.
        ListTag palette = tag.getList("palette", Tag.TAG_COMPOUND);
        ListTag blocks = tag.getList("blocks", Tag.TAG_COMPOUND);
        ListTag entities = tag.getList("entities", Tag.TAG_COMPOUND);

        for (Piece piece : pieces) {
            ListTag piecePalette = piece.template().getList("palette", Tag.TAG_COMPOUND);
            for (Tag raw : piece.template().getList("blocks", Tag.TAG_COMPOUND)) {
                CompoundTag block = ((CompoundTag) raw).copy();
                // Piece blocks index their own palette, so each state is resolved there and
                // re-indexed into the shared one.
                CompoundTag state = piecePalette.getCompound(block.getInt("state"));
                if (SWIVEL_PLATE.equals(state.getString("Name"))) continue;
                // indexOf compares tags by content, so identical states share one palette entry
                // and only new states are appended.
                int index = palette.indexOf(state);
                if (index < 0) {
                    palette.add(state.copy());
                    index = palette.size() - 1;
                }
                block.putInt("state", index);
                block.put("pos", shiftInts(block.getList("pos", Tag.TAG_INT), piece.at()));
                blocks.add(block);
            }
            for (Tag raw : piece.template().getList("entities", Tag.TAG_COMPOUND)) {
                CompoundTag entity = ((CompoundTag) raw).copy();
                entity.put("pos", shiftDoubles(entity.getList("pos", Tag.TAG_DOUBLE), piece.at()));
                entity.put("blockPos", shiftInts(entity.getList("blockPos", Tag.TAG_INT), piece.at()));
                entities.add(entity);
            }
        }

        // Reset every assembled swivel bearing to unassembled and drop its
        // link to the bearing sub-level.
        for (Tag raw : blocks) {
            // This pass covers the schematic's original blocks as well as merged ones.
            CompoundTag block = (CompoundTag) raw;
            CompoundTag state = palette.getCompound(block.getInt("state"));
            if (!SWIVEL_BEARING.equals(state.getString("Name"))
                    || !"true".equals(state.getCompound("Properties").getString("assembled"))) continue;
            // The state is copied so that the assembled palette entry stays unchanged for other
            // blocks; getCompound on the copy edits the copy's own Properties.
            CompoundTag unassembled = state.copy();
            unassembled.getCompound("Properties").putString("assembled", "false");
            int index = palette.indexOf(unassembled);
            if (index < 0) {
                palette.add(unassembled);
                index = palette.size() - 1;
            }
            block.putInt("state", index);
            // The bearing's block entity data loses its sub-level and plate links, and its target
            // angle returns to 0.
            if (block.contains("nbt", Tag.TAG_COMPOUND)) {
                CompoundTag bearing = block.getCompound("nbt");
                bearing.remove("SubLevelID");
                bearing.remove("SwivelPlate");
                bearing.putDouble("TargetAngle", 0.0);
            }
        }

        ListTag size = tag.getList("size", Tag.TAG_INT);
        int[] min = {0, 0, 0};
        // Bounds start from the existing footprint (0 to size-1) and grow to include every block
        // position; entities do not affect them.
        int[] max = {size.getInt(0) - 1, size.getInt(1) - 1, size.getInt(2) - 1};
        for (Tag raw : blocks) {
            ListTag pos = ((CompoundTag) raw).getList("pos", Tag.TAG_INT);
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], pos.getInt(axis));
                max[axis] = Math.max(max[axis], pos.getInt(axis));
            }
        }
        // Example: size x 10 and a block at x = -3 give min -3, a shift of +3 and a new size x of
        // 9 - (-3) + 1 = 13.
        BlockPos shift = new BlockPos(-min[0], -min[1], -min[2]);
        if (!shift.equals(BlockPos.ZERO)) {
            for (Tag raw : blocks) {
                ((CompoundTag) raw).put("pos", shiftInts(((CompoundTag) raw).getList("pos", Tag.TAG_INT), shift));
            }
            for (Tag raw : entities) {
                // Entities get the same shift as blocks, so they stay aligned with them.
                CompoundTag entity = (CompoundTag) raw;
                entity.put("pos", shiftDoubles(entity.getList("pos", Tag.TAG_DOUBLE), shift));
                entity.put("blockPos", shiftInts(entity.getList("blockPos", Tag.TAG_INT), shift));
            }
        }
        tag.put("size", ints(max[0] - min[0] + 1, max[1] - min[1] + 1, max[2] - min[2] + 1));
        tag.put("palette", palette);
        tag.put("blocks", blocks);
        tag.put("entities", entities);
    }

    /**
     * Adds the offset to an integer x, y, z list and returns it as a new list.
     */
    private static ListTag shiftInts(ListTag pos, BlockPos by) {
        return ints(pos.getInt(0) + by.getX(), pos.getInt(1) + by.getY(), pos.getInt(2) + by.getZ());
    }

    /**
     * Same as shiftInts, but for entity coordinates stored as doubles.
     */
    private static ListTag shiftDoubles(ListTag pos, BlockPos by) {
        ListTag out = new ListTag();
        out.add(DoubleTag.valueOf(pos.getDouble(0) + by.getX()));
        out.add(DoubleTag.valueOf(pos.getDouble(1) + by.getY()));
        out.add(DoubleTag.valueOf(pos.getDouble(2) + by.getZ()));
        return out;
    }

    private static ListTag ints(int x, int y, int z) {
        ListTag out = new ListTag();
        out.add(IntTag.valueOf(x));
        out.add(IntTag.valueOf(y));
        out.add(IntTag.valueOf(z));
        return out;
    }
}
