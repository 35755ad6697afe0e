package com.alsalor.sablecleanup.diagram;

import com.alsalor.sablecleanup.SableCleanupTools;

import dev.ryanhcode.sable.companion.math.BoundingBox3ic;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4d;
import org.joml.Vector3d;

/** Reads live Create contraptions inside a sub-level's plot, reflectively
 *  (Create stays optional). Each contraption yields its local-to-plot transform
 *  and block count, and when blocks are requested also a structure template of
 *  its blocks and its joint. */
final class CreateContraptionCapture {

	/** One captured contraption: a key ("c:" + entity UUID), its blocks as
	 *  template NBT (null when blocks weren't requested), the matrix from its
	 *  template space to plot space, its joint (null when there is none or
	 *  blocks weren't requested) and its block count. */
	record Captured(String key, CompoundTag templateNbt, Matrix4d localToPlot,
					Joint joint, int blockCount) {
	}

	/** A part's articulation. {@link #axis} is a unit direction (the spin axis
	 *  for rotating parts, the slide direction for sliders); {@link #pivot} is a
	 *  point on that axis. */
	record Joint(Vector3d pivot, Vector3d axis, boolean slider) {}

	private CreateContraptionCapture() {
	}

	/** Captures with blocks. */
	static List<Captured> capture(ServerLevel level, BoundingBox3ic plotBounds) {
		return capture(level, plotBounds, true);
	}

	// ---- Create (optional) reflection, resolved once ----------------------

	private record CreateApi(Class<?> entityClass, Method getContraption, Method toGlobalVector,
							 Method getBlocks, Class<?> controlled, Field controllerPos,
							 Method getRotationAxis, Field anchor) {
	}

	/** Null when Create is absent or its API couldn't be resolved; capture then
	 *  finds nothing. */
	private static final CreateApi CREATE = lookupCreate();

	private static CreateApi lookupCreate() {
		try {
			Class<?> entityClass = Class.forName(
					"com.simibubi.create.content.contraptions.AbstractContraptionEntity");
			Class<?> contraption = Class.forName(
					"com.simibubi.create.content.contraptions.Contraption");
			Class<?> controlled = Class.forName(
					"com.simibubi.create.content.contraptions.ControlledContraptionEntity");
			Field controllerPos = controlled.getDeclaredField("controllerPos");
			controllerPos.setAccessible(true);
			return new CreateApi(
					entityClass,
					entityClass.getMethod("getContraption"),
					entityClass.getMethod("toGlobalVector", Vec3.class, float.class),
					contraption.getMethod("getBlocks"),
					controlled,
					controllerPos,
					controlled.getMethod("getRotationAxis"),
					contraption.getField("anchor"));
		} catch (ReflectiveOperationException | LinkageError e) {
			return null;
		}
	}

	/** Every contraption entity within the plot bounds (inflated by two blocks)
	 *  that has blocks. With {@code withBlocks} false, {@code templateNbt} and
	 *  {@code joint} are null. */
	static List<Captured> capture(ServerLevel level, BoundingBox3ic plotBounds, boolean withBlocks) {
		if (CREATE == null) {
			return List.of();
		}
		Class<?> entityClass = CREATE.entityClass();
		Method getContraption = CREATE.getContraption();
		Method toGlobalVector = CREATE.toGlobalVector();
		Method getBlocks = CREATE.getBlocks();

		// Block bounds are inclusive, so max gets +1 to cover the last block; the extra two blocks
		// catch entities whose position sits just outside the plot.
		AABB area = new AABB(plotBounds.minX(), plotBounds.minY(), plotBounds.minZ(),
				plotBounds.maxX() + 1, plotBounds.maxY() + 1, plotBounds.maxZ() + 1)
				.inflate(2.0);
		List<Captured> out = new ArrayList<>();
		// Any failure on one entity is logged and skipped, so one broken contraption never drops
		// the rest.
		for (Entity entity : level.getEntities((Entity) null, area, entityClass::isInstance)) {
			try {
				Object contraption = getContraption.invoke(entity);
				@SuppressWarnings("unchecked")
				Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks =
						(Map<BlockPos, StructureTemplate.StructureBlockInfo>) getBlocks.invoke(contraption);
				if (blocks == null || blocks.isEmpty()) {
					continue;
				}
				// contraption-local space -> plot space via Create's own pose
				// transform sampled on unit axes, shifted so template coordinates
				// (block positions minus min) map correctly
				BlockPos min = minCorner(blocks.keySet());
				// Worked example: a pose that only translates by (10, 64, 5) with min (-1, 0, 2)
				// maps template origin to plot (9, 64, 7).
				Matrix4d localToPlot = CreateContraptionCapture.affineFrom(
						(Vec3 v) -> (Vec3) toGlobalVector.invoke(entity, v, 1.0F))
						.translate(min.getX(), min.getY(), min.getZ());
				out.add(new Captured(
						"c:" + entity.getUUID(),
						withBlocks ? toTemplateNbt(blocks, min) : null,
						localToPlot,
						withBlocks ? joint(entity, contraption) : null,
						blocks.size()));
			} catch (ReflectiveOperationException | RuntimeException e) {
				SableCleanupTools.LOGGER.warn("Couldn't capture Create contraption {} for the diagram", entity, e);
			}
		}
		return out;
	}

	/** Recovers an affine point map from map(0) and the images of the unit axes
	 *  (translation + three columns). */
	static Matrix4d affineFrom(VecMap map) throws ReflectiveOperationException {
		Vec3 o = map.apply(Vec3.ZERO);
		Vec3 x = map.apply(new Vec3(1, 0, 0)).subtract(o);
		Vec3 y = map.apply(new Vec3(0, 1, 0)).subtract(o);
		Vec3 z = map.apply(new Vec3(0, 0, 1)).subtract(o);
		return new Matrix4d(
				x.x, x.y, x.z, 0.0,
				y.x, y.y, y.z, 0.0,
				z.x, z.y, z.z, 0.0,
				o.x, o.y, o.z, 1.0);
	}

	interface VecMap {
		Vec3 apply(Vec3 local) throws ReflectiveOperationException;
	}

	/**
	 * Callers pass a non-empty set; an empty one would return MAX_VALUE on every axis.
	 */
	private static BlockPos minCorner(Iterable<BlockPos> positions) {
		int x = Integer.MAX_VALUE;
		int y = Integer.MAX_VALUE;
		int z = Integer.MAX_VALUE;
		for (BlockPos p : positions) {
			x = Math.min(x, p.getX());
			y = Math.min(y, p.getY());
			z = Math.min(z, p.getZ());
		}
		return new BlockPos(x, y, z);
	}

	private static CompoundTag toTemplateNbt(Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks, BlockPos min) {
		Map<BlockState, Integer> paletteIndex = new HashMap<>();
		ListTag palette = new ListTag();
		ListTag blockList = new ListTag();
		// Start at zero, not MIN_VALUE: positions are already relative to min, so none is
		// negative.
		int maxX = 0;
		int maxY = 0;
		int maxZ = 0;
		for (StructureTemplate.StructureBlockInfo info : blocks.values()) {
			// Each distinct state is written to the palette once, in first-seen order, and its
			// index is reused for later blocks.
			int index = paletteIndex.computeIfAbsent(info.state(), state -> {
				palette.add(NbtUtils.writeBlockState(state));
				return palette.size() - 1;
			});
			BlockPos pos = info.pos().subtract(min);
			maxX = Math.max(maxX, pos.getX());
			maxY = Math.max(maxY, pos.getY());
			maxZ = Math.max(maxZ, pos.getZ());
			CompoundTag block = new CompoundTag();
			block.put("pos", intList(pos.getX(), pos.getY(), pos.getZ()));
			block.putInt("state", index);
			if (info.nbt() != null) {
				block.put("nbt", info.nbt());
			}
			blockList.add(block);
		}
		CompoundTag tag = new CompoundTag();
		// Size is max offset + 1 per axis, e.g. offsets up to (3, 0, 1) give a 4x1x2 template.
		tag.put("size", intList(maxX + 1, maxY + 1, maxZ + 1));
		tag.put("palette", palette);
		tag.put("blocks", blockList);
		// the template carries no entities
		tag.put("entities", new ListTag());
		// Stamped with the running data version so the template loader can upgrade it later.
		return NbtUtils.addCurrentDataVersion(tag);
	}

	private static ListTag intList(int... values) {
		ListTag list = new ListTag();
		for (int v : values) {
			list.add(IntTag.valueOf(v));
		}
		return list;
	}

	/** The joint of a controlled contraption, derived from its controller and
	 *  anchor positions and its rotation axis. Null for uncontrolled
	 *  contraptions, missing positions, or an anchor on the controller. */
	private static Joint joint(Entity entity, Object contraption) throws ReflectiveOperationException {
		if (!CREATE.controlled().isInstance(entity)) {
			return null;
		}
		BlockPos controller = (BlockPos) CREATE.controllerPos().get(entity);
		BlockPos anchor = (BlockPos) CREATE.anchor().get(contraption);
		if (controller == null || anchor == null) {
			return null;
		}
		Vector3d toward = new Vector3d(
				anchor.getX() - controller.getX(),
				anchor.getY() - controller.getY(),
				anchor.getZ() - controller.getZ());
		// An anchor on the controller gives no direction to normalize, so there is no joint.
		if (toward.lengthSquared() == 0.0) {
			return null;
		}
		toward.normalize();
		Direction.Axis axis = (Direction.Axis) CREATE.getRotationAxis().invoke(entity);
		Vector3d centre = new Vector3d(controller.getX() + 0.5, controller.getY() + 0.5, controller.getZ() + 0.5);
		if (axis == null) {
			// no rotation axis: the part slides along the controller->anchor line
			return new Joint(new Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5), toward, true);
		}
		Vector3d along = new Vector3d(axis == Direction.Axis.X ? 1 : 0, axis == Direction.Axis.Y ? 1 : 0,
				axis == Direction.Axis.Z ? 1 : 0);
		// rotation axis points at the anchor: pivot half a block out from the
		// controller's centre, spinning about the controller->anchor line
		if (Math.abs(along.dot(toward)) > 0.9) {
			return new Joint(centre.fma(0.5, toward), toward, false);
		}
		// Otherwise the part swings about its own axis through the anchor block's centre.
		return new Joint(new Vector3d(anchor.getX() + 0.5, anchor.getY() + 0.5, anchor.getZ() + 0.5), along, false);
	}
}
