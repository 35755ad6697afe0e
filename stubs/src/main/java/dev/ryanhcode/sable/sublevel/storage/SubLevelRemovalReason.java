// Stand-in for the physics add-on's removal reasons (not served by any registry).
package dev.ryanhcode.sable.sublevel.storage;

public enum SubLevelRemovalReason {
    /** Deleted for good. */
    REMOVED,
    /** Saved to storage and taken out of memory; it comes back when its chunk is held again. */
    UNLOADED
}
