package com.alsalor.sablecleanup.api;

import java.util.Locale;
import java.util.UUID;

/**
 * Who a sub-level belongs to, and how that was learned.
 */
public record SubLevelOwner(UUID playerId, String name, Source source) {
    public enum Source {
        ASSEMBLED, REPORTED, INHERITED, MACHINE_PLACER, GUESSED;

        public String label() {
            // Lower-cased with Locale.ROOT so the label does not shift under a Turkish or similar
            // default locale; MACHINE_PLACER becomes "machine placer".
            return name().toLowerCase(Locale.ROOT).replace('_', ' ');
        }
    }

    public SubLevelOwner withSource(Source newSource) {
        return new SubLevelOwner(playerId, name, newSource);
    }

    /** Same identity, ignoring how it was learned; falls back to the name when either id is missing. */
    public boolean samePlayer(SubLevelOwner other) {
        if (other == null) return false;
        // Ids are compared only when both sides have one; otherwise names decide,
        // case-insensitively, which throws if this owner's name is null.
        return playerId != null && other.playerId != null
                ? playerId.equals(other.playerId)
                : name.equalsIgnoreCase(other.name);
    }
}
