// Stand-in for the game's InputConstants (not served by any registry): key identities and names.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_RETURN = 257;
    public static final int KEY_NUMPADENTER = 335;
    public static final int KEY_A = 65;
    public static final int KEY_RIGHT = 262;
    public static final int KEY_LEFT = 263;
    public static final int KEY_C = 67;
    private static final Map<Integer, String> NAMES = Map.ofEntries(
            Map.entry(32, "space"), Map.entry(256, "escape"), Map.entry(257, "enter"), Map.entry(258, "tab"),
            Map.entry(259, "backspace"), Map.entry(261, "delete"), Map.entry(262, "right"), Map.entry(263, "left"),
            Map.entry(264, "down"), Map.entry(265, "up"), Map.entry(340, "left.shift"),
            Map.entry(341, "left.control"), Map.entry(342, "left.alt"), Map.entry(344, "right.shift"),
            Map.entry(345, "right.control"), Map.entry(346, "right.alt"));
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private static final java.util.Set<Integer> DOWN = new java.util.HashSet<>();

    /**
     * The window handle is ignored: the answer comes only from the shared DOWN set that setKeyDown
     * fills. The game instead asks GLFW whether the key is pressed in that window.
     */
    public static boolean isKeyDown(long window, int key) {
        return DOWN.contains(key);
    }

    /** Host input: marks a keyboard key held or released. */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        public String getName() {
            return switch (type) {
                case MOUSE -> value == 0 ? "key.mouse.left" : value == 1 ? "key.mouse.right"
                        : value == 2 ? "key.mouse.middle" : "key.mouse." + (value + 1);
                case SCANCODE -> "scancode." + value;
                case KEYSYM -> "key.keyboard." + keyName();
            };
        }

        private String keyName() {
            if (value == -1) return "unknown";
            if (value >= 65 && value <= 90 || value >= 48 && value <= 57) return String.valueOf((char) value).toLowerCase();
            if (value >= 290 && value <= 314) return "f" + (value - 289);
            return NAMES.getOrDefault(value, String.valueOf(value));
        }

        /** A readable name: "Tab", "Left Shift", "A", "Right Button". */
        public Component getDisplayName() {
            // The game returns a translatable or layout-based key name. This stub instead builds
            // plain English text from keyName by capitalising each dot-separated word, so 340
            // ("left.shift") becomes "Left Shift" and 65 becomes "A". UNKNOWN (-1) gives empty
            // text, and mouse buttons get fixed English labels.
            String n = getName();
            if (type == Type.MOUSE) {
                n = value == 0 ? "Left Button" : value == 1 ? "Right Button" : value == 2 ? "Middle Button" : "Button " + (value + 1);
            } else if (type == Type.KEYSYM) {
                StringBuilder b = new StringBuilder();
                for (String w : keyName().split("\\.")) {
                    if (!b.isEmpty()) b.append(' ');
                    b.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
                }
                n = value == -1 ? "" : b.toString();
            }
            return Component.literal(n);
        }
    }
}
