package com.alsalor.sablecleanup.client.remote;

import com.alsalor.sablecleanup.client.SableListScreen;
import com.alsalor.sablecleanup.compat.CreateCompat;
import com.alsalor.sablecleanup.network.ReloadSubLevelListPayload;
import com.alsalor.sablecleanup.network.RemotePayloads;
import com.alsalor.sablecleanup.network.SubLevelAction;
import com.alsalor.sablecleanup.network.SubLevelActionPayload;

import dev.ryanhcode.sable.sublevel.ClientSubLevel;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The data behind the remote panel: what each button does, which ones work for
 * this build and this player, the armed-by-a-second-press lockouts, and what
 * every label on the LCD says right now.
 */
final class RemotePanel {
    /** The button grid, in order, with the ids the layout file wires each button to. */
    static final List<String> BUTTONS = List.of("power", "freeze", "guard",
            "boot", "goto", "here", "stop", "copy", "paste", "schematic",
            "disassemble", "delete");

    /** Labels the panel writes: the LCD readout and the live captions that
        change with state (freeze or not, guarded or not). */
    static final Set<String> DYNAMIC = Set.of("lcd-name", "lcd-owner",
            "lcd-state", "lcd-hint", "cap-freeze", "cap-guard", "cap-boot",
            "cap-delete", "cap-disassemble");

    /**
     * Three seconds at twenty ticks a second; the warning's re-arm doubles it to six.
     */
    private static final int CONFIRM_TICKS = 60;

    /** The build the remote is pointed at, or null. */
    final ClientSubLevel target;
    /** Cached id: the payloads want it and it never changes for a subLevel. */
    final UUID id;

    /** Destructive buttons want two presses in three seconds. Which one is armed. */
    private String armed = "";
    /**
     * Counts down in tick(); reaching zero disarms and clears the forced flag.
     */
    private int armedTicks;
    /** Second press on a size warning: go ahead and pause the server. */
    private boolean forceDisassemble;
    /** Shown on the LCD until another status arrives. */
    private String status = "";
    /**
     * Ticks since the last Look request; reaching 20 sends another and resets it.
     */
    private int age;
    /** A disassemble was sent; done() waits until the build is gone. */
    private boolean waitingForRemoval;

    RemotePanel(ClientSubLevel target) {
        this.target = target;
        // A null target still builds a panel, so every use of id checks for null first.
        this.id = target == null ? null : target.getUniqueId();
    }

    boolean has() {
        return target != null && !target.isRemoved();
    }

    RemotePayloads.Info info() {
        return RemoteClient.infoFor(id);
    }

    private boolean frozen() {
        RemotePayloads.Info i = info();
        return i != null && i.frozen();
    }

    /** With no info yet every perm reads as allowed; the server has the last word. */
    private boolean can(String perm) {
        RemotePayloads.Info i = info();
        return i == null || i.perms().contains(perm);
    }

    /** Schematic only shows when Create is loaded. */
    boolean visible(String button) {
        return !button.equals("schematic") || CreateCompat.LOADED;
    }

    boolean enabled(String button) {
        boolean has = has();
        RemotePayloads.Info i = info();
        boolean booted = i != null && i.booted();
        boolean guarded = i != null && i.guarded();
        return switch (button) {
            case "power" -> can("open");
            case "freeze" -> has && !booted && can("freeze");
            case "guard" -> has && can("guard");
            case "boot" -> has && can("boot");
            case "goto" -> has && can("teleport");
            case "here" -> has && !booted && can("move");
            case "stop" -> has && can("freeze");
            case "copy", "schematic" -> has && can("schematic");
            // Paste needs no target, only something copied, so it works with nothing pointed at.
            case "paste" -> RemoteClient.clipSize != null && can("restore");
            // Booted or guarded builds can't be broken up; the server still decides.
            case "disassemble" -> has && !booted && !guarded && can("disassemble");
            case "delete" -> has && !booted && !guarded && can("delete");
            default -> false;
        };
    }

    /** Returns true when the screen must close (Power hands off to the GUI). */
    boolean press(String button) {
        // A denied press plays a sound and leaves the armed state as it is.
        if (!enabled(button)) {
            RemoteSounds.play(RemoteSounds.DENY);
            return false;
        }
        RemoteSounds.play(RemoteSounds.BUTTON);
        switch (button) {
            case "power" -> {
                // Open the list with this build selected.
                SableListScreen.selectOnOpen = id;
                PacketDistributor.sendToServer(new ReloadSubLevelListPayload(RemoteClient.levelId()));
                return true;
            }
            case "freeze" -> {
                RemoteClient.toggleFreeze(id);
                // toggleFreeze has already flipped the cached info, so this reads the new state
                // (unfrozen while no info has come yet).
                status = frozen() ? "Frozen." : "Unfrozen.";
            }
            case "guard" -> act(SubLevelAction.TOGGLE_SAFEGUARD, false, "Guard changed.");
            case "boot" -> act(SubLevelAction.TOGGLE_BOOT, false, "Boot changed.");
            case "goto" -> {
                act(SubLevelAction.TELEPORT, false, "");
                return true;
            }
            case "here" -> {
                act(SubLevelAction.MOVE_SUBLEVEL_TO_PLAYER, false, "");
                return true;
            }
            case "stop" -> act(SubLevelAction.RESET_MOMENTUM, false, "Stopped.");
            case "copy" -> {
                ToolStatus.sent();
                PacketDistributor.sendToServer(new RemotePayloads.Copy(id));
                RemoteSounds.play(RemoteSounds.COPY);
                status = "Copied. Press Paste to place it.";
            }
            case "paste" -> {
                RemoteClient.startPasting();
                return true;
            }
            case "schematic" -> act(SubLevelAction.SAVE_SCHEMATIC, false, "Saving the schematic...");
            case "disassemble", "delete" -> {
                // A first press, or a press of the other destructive button, arms this one and
                // drops any forced disassemble.
                if (!armed.equals(button)) {
                    armed = button;
                    armedTicks = CONFIRM_TICKS;
                    forceDisassemble = false;
                    status = "Press " + (button.equals("delete") ? "Delete" : "Disassemble") + " again to be sure.";
                } else {
                    armed = "";
                    if (button.equals("delete")) {
                        act(SubLevelAction.DELETE, false, "");
                        return true; // the build is gone
                    }
                    // Sends force only when the press follows a size warning within its window.
                    act(SubLevelAction.DISASSEMBLE, forceDisassemble, "Disassembling...");
                    forceDisassemble = false;
                    // done() now reports true once the client sees the build removed.
                    waitingForRemoval = true;
                }
            }
        }
        return false;
    }

    private void act(SubLevelAction action, boolean force, String message) {
        // Without a target nothing is sent and the status stays as it was.
        if (id == null) return;
        ToolStatus.sent();
        PacketDistributor.sendToServer(
                new SubLevelActionPayload(id, RemoteClient.levelId(), action, force));
        if (!message.isEmpty()) status = message;
        // With age at 10, the next Look goes out after ten more ticks, about half a second.
        age = 10; // ask for fresh info sooner than the usual second
    }

    /** The server measured an oversized disassemble: offer the forced one. */
    void onDisassembleWarning(UUID subLevelId, int blocks, int estimateMs) {
        // Warnings for some other build are ignored.
        if (!subLevelId.equals(id)) return;
        this.waitingForRemoval = false; // the break didn't run
        this.armed = "disassemble";
        // Six seconds to decide, since this press pauses the server.
        this.armedTicks = CONFIRM_TICKS * 2;
        this.forceDisassemble = true;
        // Rounds to whole seconds with at least 1: 1,400 ms reads "~1s", 2,600 ms "~3s"; a
        // negative estimate drops the time.
        this.status = String.format("%,d blocks: pauses the server%s. Press again to go ahead.",
                blocks, estimateMs >= 0 ? " ~" + Math.max(1, Math.round(estimateMs / 1000f)) + "s" : "");
    }

    void tick() {
        // Decrements only while armed, so the disarm runs once, on the tick it hits zero.
        if (armedTicks > 0 && --armedTicks == 0) {
            armed = "";
            forceDisassemble = false;
        }
        // Ask the server about the target once a second so the LCD stays current.
        if (id != null && ++age >= 20) {
            age = 0;
            PacketDistributor.sendToServer(new RemotePayloads.Look(id));
        }
    }

    /** True once the disassembled build is actually gone from the client. */
    boolean done() {
        // Deletes close the screen at once, so only a sent disassemble sets the wait.
        return waitingForRemoval && target != null && target.isRemoved();
    }

    /** On opening, ask about the target rather than wait a second. */
    void ask() {
        if (id != null) PacketDistributor.sendToServer(new RemotePayloads.Look(id));
    }

    String text(String element) {
        RemotePayloads.Info i = info();
        boolean has = has();
        return switch (element) {
            case "lcd-name" -> has ? RemoteClient.name(target) : "No build";
            case "lcd-owner" -> !has
                    ? "Point the remote at one"
                    : i != null && !i.owner().isEmpty() ? "by " + i.owner() : "";
            case "lcd-state" -> {
                List<String> state = new ArrayList<>();
                if (i != null && has) {
                    // Booted hides Frozen; guarded is shown alongside either.
                    if (i.booted()) state.add("Booted");
                    else if (i.frozen()) state.add("Frozen");
                    if (i.guarded()) state.add("Guarded");
                }
                yield String.join("  ", state);
            }
            // Tool status wins over the panel's own status, which wins over the idle hints.
            case "lcd-hint" -> !ToolStatus.current().isEmpty() ? ToolStatus.current()
                    : !status.isEmpty() ? status
                    : !has && RemoteClient.clipSize != null ? "Paste still works."
                    : "Pick a button.";
            case "cap-freeze" -> frozen() ? "Unfreeze" : "Freeze";
            case "cap-guard" -> i != null && i.guarded() ? "Unguard" : "Guard";
            case "cap-boot" -> i != null && i.booted() ? "Un-boot" : "Boot";
            case "cap-disassemble" -> armed.equals("disassemble") ? "Sure?" : "Disassemble";
            case "cap-delete" -> armed.equals("delete") ? "Sure?" : "Delete";
            default -> "";
        };
    }

    /** Warning colors for the two armed buttons; the layout's color otherwise. */
    int color(String element, int layoutColor) {
        // Only the armed button's caption changes color; all others keep the layout's.
        if (element.equals("cap-disassemble") && armed.equals("disassemble")) return 0xF6D32D;
        if (element.equals("cap-delete") && armed.equals("delete")) return 0xFF6060;
        return layoutColor;
    }
}
