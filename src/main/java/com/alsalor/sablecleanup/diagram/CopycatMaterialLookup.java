package com.alsalor.sablecleanup.diagram;

import java.lang.reflect.Method;

import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Copycat material resolution.
 *
 *  Resolves {@code CopycatModel.getMaterial(ModelData)} reflectively so Create
 *  stays optional. When the class or method can't be found the lookup is
 *  simply unavailable and every call returns {@code null}. */
final class CopycatMaterialLookup {

	/**
	 * Resolved once at class load; null means Create's copycat model isn't present, so every
	 * lookup short-circuits.
	 */
	private static final Method GET_MATERIAL = resolveGetMaterial();

	private CopycatMaterialLookup() {
	}

	private static Method resolveGetMaterial() {
		try {
			Class<?> copycatModelClass = Class.forName(
					"com.simibubi.create.content.decoration.copycat.CopycatModel"
			);
			// getMethod only finds public methods, so a non-public getMaterial also leaves the
			// lookup unavailable.
			return copycatModelClass.getMethod("getMaterial", ModelData.class);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** Try to resolve the inner material via {@code CopycatModel.getMaterial}.
	 *  Returns {@code null} for any failure mode. */
	static BlockState tryGetMaterial(ModelData modelData) {
		if (GET_MATERIAL == null) {
			return null;
		}
		try {
			// Static invoke with a null receiver; a non-BlockState result would throw
			// ClassCastException, which is not caught here.
			return (BlockState) GET_MATERIAL.invoke(null, modelData);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
