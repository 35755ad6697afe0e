/*
 * Enumerates the actions a SubLevelActionPayload can carry; that payload's codec sends each
 * constant by its name.
 */
package com.alsalor.sablecleanup.network;

public enum SubLevelAction {
    TELEPORT, TELEPORT_TO_PLOT, MOVE_SUBLEVEL_TO_PLAYER,
    DELETE, TOGGLE_FREEZE, SAVE_SCHEMATIC, DISASSEMBLE,
    TOGGLE_BOOT,
    TOGGLE_IGNORE,
    TOGGLE_SAFEGUARD,
    RESET_MOMENTUM
}
