/*
 * Declares the mod's client key mappings as static constants, each built by one private factory
 * that gives it the same in-game conflict context, keyboard key type and shared category. Only the
 * default key codes differ between them.
 */
package dev.prirato.uniquesoul.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

/**
 * Клавиши мода.
 */
public final class KeyBindings {

    /**
     * Category translation key shared by every mapping below, so they all appear under one heading
     * in the controls list.
     */
    public static final String CATEGORY = "key.categories.uniquesoul";

    /** [U] меню души. */
    public static final KeyMapping SOUL_MENU = key("key.uniquesoul.menu", InputConstants.KEY_U);
    /** [R] призыв души. */
    public static final KeyMapping SUMMON = key("key.uniquesoul.summon", InputConstants.KEY_R);
    /**
     * Slot keys default to V, B and N; only the defaults are set here, so players can still rebind
     * them.
     */
    public static final KeyMapping SLOT_1 = key("key.uniquesoul.slot1", InputConstants.KEY_V);
    public static final KeyMapping SLOT_2 = key("key.uniquesoul.slot2", InputConstants.KEY_B);
    public static final KeyMapping SLOT_3 = key("key.uniquesoul.slot3", InputConstants.KEY_N);
    /** [G] переключение режима: мирное ↔ боевое. */
    public static final KeyMapping MODE = key("key.uniquesoul.mode", InputConstants.KEY_G);

    /** [H] таланты. */
    public static final KeyMapping TALENT = key("key.uniquesoul.talent", InputConstants.KEY_H);
    /** [K] отклонения. */
    public static final KeyMapping DEVIATION = key("key.uniquesoul.deviation", InputConstants.KEY_K);
    /** [J] "Та, на которую не влияют". */
    public static final KeyMapping TUO = key("key.uniquesoul.tuo", InputConstants.KEY_J);

    /** [C] согласие. */
    public static final KeyMapping CONSENT = key("key.uniquesoul.consent", InputConstants.KEY_C);
    /** [M] Зеркальные условия. */
    public static final KeyMapping MIRROR = key("key.uniquesoul.mirror", InputConstants.KEY_M);
    /** [Y] журнал. */
    public static final KeyMapping JOURNAL = key("key.uniquesoul.journal", InputConstants.KEY_Y);

    /**
     * Private constructor keeps the class a holder of constants with no instances.
     */
    private KeyBindings() {}

    /**
     * Every constant goes through this factory, so changing the context or category here changes
     * all of them at once.
     */
    private static KeyMapping key(String name, int code) {
        // IN_GAME limits conflict checks to other in-game keys, and KEYSYM makes the code a
        // keyboard key rather than a mouse button.
        return new KeyMapping(name, KeyConflictContext.IN_GAME,
                InputConstants.Type.KEYSYM, code, CATEGORY);
    }
}
