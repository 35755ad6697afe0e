package com.alsalor.sablecleanup.remote;

import dev.ryanhcode.sable.api.physics.PhysicsPipeline;
import dev.ryanhcode.sable.api.physics.constraint.PhysicsConstraintHandle;
import dev.ryanhcode.sable.sublevel.ServerSubLevel;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.joml.Quaterniondc;
import org.joml.Vector3dc;

/**
 * Adds FREE constraints through Sable API looked up by reflection: the config
 * class is searched under api.physics.constraint and api.physics.constraint.free,
 * and addConstraint is found by name and arity. Everything sits behind a
 * supported() probe, so missing API makes free() return null instead of crashing.
 */
final class SableConstraints {

    /**
     * Resolved once during class init; null when neither package holds the class.
     */
    private static final Constructor<?> FREE = findFree();
    private static final Method ADD = findAdd();

    private SableConstraints() {}

    static boolean supported() {
        return FREE != null && ADD != null;
    }

    private static Constructor<?> findFree() {
        for (String path : new String[] {
                "constraint.FreeConstraintConfiguration",
                "constraint.free.FreeConstraintConfiguration"}) {
            try {
                return Class.forName("dev.ryanhcode.sable.api.physics." + path)
                        .getConstructor(Vector3dc.class, Vector3dc.class, Quaterniondc.class);
            } catch (ReflectiveOperationException | LinkageError ignored) {
            }
        }
        return null;
    }

    /** The pipeline's three-parameter addConstraint, or null when there is none. */
    private static Method findAdd() {
        try {
            for (Method m : PhysicsPipeline.class.getMethods()) {
                // Matched by name and arity only, so the first public three-argument overload
                // found is used, whatever its parameter types are.
                if (m.getName().equals("addConstraint") && m.getParameterCount() == 3)
                    return m;
            }
            return null;
        } catch (LinkageError e) {
            return null;
        }
    }

    /** Ties {@code body} to the world (first body null) with a free constraint; null when unsupported. */
    static PhysicsConstraintHandle free(
            PhysicsPipeline pipeline, ServerSubLevel body, Vector3dc worldAnchor,
            Vector3dc plotAnchor, Quaterniondc orientation) {
        if (!supported()) return null;
        try {
            return (PhysicsConstraintHandle)
                    ADD.invoke(pipeline, null, body,
                            FREE.newInstance(worldAnchor, plotAnchor, orientation));
        } catch (InvocationTargetException e) {
            // The cause from inside Sable is unwrapped, so the real failure shows instead of the
            // reflective wrapper.
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
