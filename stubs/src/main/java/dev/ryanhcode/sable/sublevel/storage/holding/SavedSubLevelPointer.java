// Stand-in for the physics add-on's pointer to one stored record in a holding chunk (not served by any registry).
package dev.ryanhcode.sable.sublevel.storage.holding;

import java.util.UUID;

public record SavedSubLevelPointer(int index, UUID id) {
}
