package com.alsalor.sablecleanup.actions;

import dev.ryanhcode.sable.api.SubLevelHelper;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.SubLevel;

import java.util.LinkedHashSet;
import java.util.Set;

/** Finds sub-levels attached to a target. */
final class SubLevelAttachmentCheck {

    private SubLevelAttachmentCheck() {
    }

    /**
     * Everything attached to {@code subLevel}: its own connected chain, plus
     * every other sub-level whose connected chain contains it. Excludes the
     * target itself.
     */
    static Set<SubLevel> findAttached(SubLevelContainer container, SubLevel subLevel) {
        // The set keeps the chain's order and removes duplicates. The target is taken out because
        // callers want only the others.
        Set<SubLevel> attached = new LinkedHashSet<>(SubLevelHelper.getConnectedChain(subLevel));
        attached.remove(subLevel);
        // Attachment can be one-sided, so every sub-level's chain is scanned; this costs one chain
        // walk per sub-level in the container.
        for (SubLevel other : container.getAllSubLevels()) {
            if (other == subLevel || attached.contains(other)) {
                continue;
            }
            // `other`'s chain contains the target: `other` is attached to the
            // target even though the target's own chain doesn't say so.
            if (SubLevelHelper.getConnectedChain(other).contains(subLevel)) {
                attached.add(other);
            }
        }
        return attached;
    }
}
