// Stand-in for the physics add-on's block-entity actor hook (not served by any registry).
package dev.ryanhcode.sable.api.block;

import dev.ryanhcode.sable.sublevel.SubLevel;

/** Block entities in a plot that tie other sub-levels to theirs. */
public interface BlockEntitySubLevelActor {
    /** The sub-levels this block entity holds on to, or null for none. */
    default Iterable<SubLevel> sable$getConnectionDependencies() {
        return null;
    }
}
