package com.alsalor.sablecleanup.api.client;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.Vec3i;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.joml.Matrix4fc;
import org.joml.Vector3fc;

/**
 * A sub-level as the viewer sees it: its blocks grouped into parts.
 */
public record ViewedSubLevel(UUID id, String name, boolean live, List<Part> parts) {

    /**
     * One assembled piece.
     *
     * @param toRoot maps this part's local grid coordinates onto the sub-level's root grid.
     * @param joint where this part hinges or slides, if known.
     */
    public record Part(String key, List<StructureTemplate.StructureBlockInfo> blocks, Vec3i size,
            Matrix4fc toRoot, Joint joint) {}

    /**
     * A joint driving a part, attached to the part named by {@code parentKey}. A {@code slider} moves
     * along {@code axis}; otherwise the part turns about {@code axis} through {@code pivot}.
     */
    public record Joint(String parentKey, Vector3fc pivot, Vector3fc axis, boolean slider) {}
}
