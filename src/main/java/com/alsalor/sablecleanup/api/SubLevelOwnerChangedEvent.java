/*
 * Carries a sub-level owner change to NeoForge event bus listeners: the server level, the
 * sub-level's id, and the owners before and after the change. The constructor fixes all four
 * values in final fields, and the getters only return them, so a listener cannot alter what other
 * listeners see.
 */
package com.alsalor.sablecleanup.api;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.Event;

/**
 * Fired when a sub-level's owner changes. Not cancellable.
 */
public final class SubLevelOwnerChangedEvent extends Event {
    private final ServerLevel level;
    private final UUID subLevelId;
    private final SubLevelOwner previous;
    private final SubLevelOwner owner;

    public SubLevelOwnerChangedEvent(ServerLevel level, UUID subLevelId, SubLevelOwner previous, SubLevelOwner owner) {
        this.level = level;
        this.subLevelId = subLevelId;
        this.previous = previous;
        this.owner = owner;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public UUID getSubLevelId() {
        return subLevelId;
    }

    /** The previously recorded owner. */
    public SubLevelOwner getPrevious() {
        return previous;
    }

    public SubLevelOwner getOwner() {
        return owner;
    }
}
