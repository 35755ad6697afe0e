/*
 * Defines operator switches as enum constants, each carrying its config key, panel label,
 * description and default. The static block builds their NeoForge spec and gives each constant its
 * BooleanValue handle. An enum's static block runs only after every constant is constructed, which
 * is why the handle is assigned there rather than in the constructor. enabled and set read and
 * persist through that handle, byId maps panel ids back to constants, and snapshot merges all
 * switches with SableLimits' two editable limits into one id-to-number map for the panel.
 */
package com.alsalor.sablecleanup.config;

import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * A behaviour switch operators can turn on or off in the config or from the in-world
 * Rules panel. Each rule is a boolean under the {@code rules} section.
 */
public enum SableRule {
    PROTECT_DISASSEMBLE_DESTINATION("protectDisassembleDestination", "Protect occupied blocks",
            "Disassemble refuses if any block would land where a block already is. Turn off to let disassemble replace what's there.", false),

    NOTIFY_OWNERS("notifyOwners", "Tell owners about actions",
            "When staff delete, disassemble, freeze, boot, move or rename a sub-level, the player who assembled it gets a chat message "
                    + "(on their next login if they're offline).", true),

    FLATTEN_SCHEMATICS("flattenSchematics", "Flatten saved schematics",
            "Save Schematic folds rotors on swivel bearings into plain blocks, as if their bearings were disassembled, "
                    + "giving a normal Create schematic. Turn off to keep attached sub-levels as separate sub-levels inside the schematic.", true),

    TRUST_GUESSED_OWNERS("trustGuessedOwners", "Cleanup trusts guessed owners",
            "Abandoned-build cleanup judges a build by how long its owner has been away. Turn off to only do that for owners known "
                    + "for certain (who pulled the lever, inherited, placed the machine); builds with a guessed owner are then judged by "
                    + "their own age instead.", true),

    DISABLE_EASTER_EGG("disableEasterEgg", "Disable easter egg", "", false);

    public static final ModConfigSpec SPEC;

    public final String id;
    public final String label;
    public final String description;
    private final boolean defaultValue;

    /**
     * Not final, because it can only be filled in by the static block once the builder exists; the
     * constructor leaves it null.
     */
    private ModConfigSpec.BooleanValue value;

    SableRule(final String id, final String label, final String description, final boolean defaultValue) {
        this.id = id;
        this.label = label;
        this.description = description;
        this.defaultValue = defaultValue;
    }

    /**
     * Reads the current config value each time instead of caching it, so edits from the panel or
     * the file are seen on the next call.
     */
    public boolean enabled() {
        return value.get();
    }

    public void set(final boolean enabled) {
        value.set(enabled);
        // set() alone doesn't persist; save() writes the change to the file.
        value.save();
    }

    /**
     * Returns null for an unknown id; the search is linear over the five constants.
     */
    public static SableRule byId(final String id) {
        for (final SableRule rule : values()) if (rule.id.equals(id)) return rule;
        return null;
    }

    /** Everything the Rules panel edits, switches (1 on, 0 off) and limits alike. */
    public static Map<String, Integer> snapshot() {
        // LinkedHashMap keeps insertion order: rules in declaration order, then RENDER_WARNING and
        // RENDER_CAP. With the defaults, the map begins protectDisassembleDestination=0,
        // notifyOwners=1 and ends renderWarningBlocks=25000, maxRenderBlocks=250000. A rule id
        // equal to a limit id would be overwritten by the limit.
        final Map<String, Integer> out = new LinkedHashMap<>();
        for (final SableRule rule : values()) {
            out.put(rule.id, rule.enabled() ? 1 : 0);
        }
        for (final SableLimits.Editable editable : SableLimits.Editable.values()) {
            out.put(editable.id, editable.get());
        }
        return out;
    }

    static {
        final ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("rules");
        for (final SableRule rule : values()) {
            // An empty description, as DISABLE_EASTER_EGG has, is replaced by a fixed string, so
            // every key still gets a comment line in the file.
            rule.value = b.comment(rule.description.isEmpty() ? "¯\\_(ツ)_/¯" : rule.description).define(rule.id, rule.defaultValue);
        }
        b.pop();
        SPEC = b.build();
    }
}
