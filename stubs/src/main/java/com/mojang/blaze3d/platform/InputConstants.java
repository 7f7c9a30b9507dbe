// Stand-in for Mojang's InputConstants (not the real game): only what Unique Soul calls.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

public final class InputConstants {
    public static final int KEY_0 = 48, KEY_1 = 49, KEY_2 = 50, KEY_3 = 51, KEY_4 = 52, KEY_5 = 53, KEY_6 = 54,
        KEY_7 = 55, KEY_8 = 56, KEY_9 = 57;
    public static final int KEY_A = 65, KEY_B = 66, KEY_C = 67, KEY_D = 68, KEY_E = 69, KEY_F = 70, KEY_G = 71,
        KEY_H = 72, KEY_I = 73, KEY_J = 74, KEY_K = 75, KEY_L = 76, KEY_M = 77, KEY_N = 78, KEY_O = 79, KEY_P = 80,
        KEY_Q = 81, KEY_R = 82, KEY_S = 83, KEY_T = 84, KEY_U = 85, KEY_V = 86, KEY_W = 87, KEY_X = 88, KEY_Y = 89,
        KEY_Z = 90;
    public static final int KEY_SPACE = 32, KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_TAB = 258, KEY_BACKSPACE = 259,
        KEY_DELETE = 261, KEY_RIGHT = 262, KEY_LEFT = 263, KEY_DOWN = 264, KEY_UP = 265, KEY_HOME = 268, KEY_END = 269;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    private InputConstants() {}

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, c -> new Key(this, c));
        }
    }

    public static final class Key {
        private final Type type;
        private final int value;

        private Key(Type type, int value) {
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
            // In this stub the name comes from the label, so keys outside the short label list get
            // names like key.keyboard.key 261, and mouse button 0 gets key.mouse.1; the game uses
            // fixed names such as key.keyboard.delete and key.mouse.left.
            return type == Type.MOUSE ? "key.mouse." + (value + 1) : "key.keyboard." + label().toLowerCase();
        }

        public Component getDisplayName() {
            return Component.literal(label());
        }

        private String label() {
            if (type == Type.MOUSE) return "Mouse " + (value + 1);
            if ((value >= KEY_A && value <= KEY_Z) || (value >= KEY_0 && value <= KEY_9)) return String.valueOf((char) value);
            return switch (value) {
                case KEY_SPACE -> "Space";
                case KEY_ESCAPE -> "Escape";
                case KEY_RETURN -> "Enter";
                case KEY_TAB -> "Tab";
                case -1 -> "Not bound";
                default -> "Key " + value;
            };
        }

        @Override
        public String toString() {
            return getName();
        }
    }
}
