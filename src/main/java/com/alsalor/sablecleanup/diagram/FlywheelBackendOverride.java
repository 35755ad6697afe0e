package com.alsalor.sablecleanup.diagram;

import com.alsalor.sablecleanup.SableCleanupTools;

import java.lang.reflect.Field;

/** Temporarily switches Flywheel's backend off, reflectively, while diagrams
 *  are baked. */
final class FlywheelBackendOverride {

	private static final Field BACKEND_FIELD = resolveBackendField();
	private static final Object OFF_BACKEND = resolveOffBackend();

	private FlywheelBackendOverride() {
	}

	private static Field resolveBackendField() {
		try {
			Field field = Class.forName("dev.engine_room.flywheel.impl.BackendManagerImpl")
					.getDeclaredField("backend");
			field.setAccessible(true);
			return field;
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	private static Object resolveOffBackend() {
		try {
			return Class.forName("dev.engine_room.flywheel.impl.BackendManagerImpl")
					.getField("OFF_BACKEND").get(null);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}

	/** Runs {@code action} with Flywheel's backend set to off, restoring the
	 *  original in a {@code finally}. If the field couldn't be resolved or
	 *  toggled, {@code action} runs unchanged. */
	static void runWithBackendOff(Runnable action) {
		// Either reflective lookup failing means the backend can't be swapped, so the action runs
		// with Flywheel untouched.
		if (BACKEND_FIELD == null || OFF_BACKEND == null) {
			action.run();
			return;
		}
		final Object original;
		try {
			original = BACKEND_FIELD.get(null);
			// Original is read before the swap so the finally can put back exactly that value.
			BACKEND_FIELD.set(null, OFF_BACKEND);
		} catch (ReflectiveOperationException e) {
			SableCleanupTools.LOGGER.warn(
					"[sablecleanup] failed to toggle Flywheel's backend off for diagram baking", e);
			// A failed toggle still runs the action rather than dropping the bake.
			action.run();
			return;
		}
		try {
			action.run();
		} finally {
			try {
				// Restored even if the action throws, so rendering isn't left switched off.
				BACKEND_FIELD.set(null, original);
			} catch (ReflectiveOperationException e) {
				SableCleanupTools.LOGGER.error(
						"[sablecleanup] failed to restore Flywheel's backend after diagram baking "
								+ "- Create's kinetic rendering may be broken until the next resource reload", e);
			}
		}
	}
}
