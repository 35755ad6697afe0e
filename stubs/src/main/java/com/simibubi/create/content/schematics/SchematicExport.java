// Stand-in for Create's SchematicExport (Create is not served by any registry): saves a box of the level as a structure .nbt.
package com.simibubi.create.content.schematics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public final class SchematicExport {
    private SchematicExport() {
    }

    public record SchematicExportResult(Path file, Path dir, String fileName, boolean overwritten, BlockPos origin,
                                        BlockPos bounds) {
    }

    /** Writes the blocks between the corners (air left out) to {@code dir/fileName.nbt}; without
     *  {@code overwrite} a taken name gets {@code _2}, {@code _3}, … Null when the file can't be written. */
    public static SchematicExportResult saveSchematic(Path dir, String fileName, boolean overwrite, Level level,
                                                      BlockPos first, BlockPos second) {
        BlockPos origin = new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()),
                Math.min(first.getZ(), second.getZ()));
        BlockPos bounds = new BlockPos(Math.abs(first.getX() - second.getX()) + 1, Math.abs(first.getY() - second.getY()) + 1,
                Math.abs(first.getZ() - second.getZ()) + 1);
        StructureTemplate structure = new StructureTemplate();
        structure.fillFromWorld(level, origin, bounds, true, Blocks.AIR);
        CompoundTag data = structure.save(new CompoundTag());

        String base = fileName.endsWith(".nbt") ? fileName.substring(0, fileName.length() - 4) : fileName;
        base = base.strip().replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
        if (base.isEmpty()) base = "schematic";
        String name = base + ".nbt";
        for (int n = 2; !overwrite && Files.exists(dir.resolve(name)); n++) name = base + "_" + n + ".nbt";
        Path file = dir.resolve(name).toAbsolutePath();
        try {
            Files.createDirectories(dir);
            boolean overwritten = Files.deleteIfExists(file);
            NbtIo.writeCompressed(data, file);
            return new SchematicExportResult(file, dir, name, overwritten, origin, bounds);
        } catch (IOException e) {
            return null;
        }
    }
}
