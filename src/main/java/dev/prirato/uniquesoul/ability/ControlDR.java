package dev.prirato.uniquesoul.ability;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/** Diminishing-returns bookkeeping for hard crowd control on players:
 *  within a 10 s window, successive control durations are scaled 100% / 50% / 25%, and after
 *  the third control the target is immune for 3 s once that control ends. */
public final class ControlDR {
    /** DR window: the counter resets once this many ticks have passed since the window opened (10 s). */
    public static final int WINDOW = 200;
    /** Immunity granted after the third control in a window (3 s). */
    public static final int PROTECTION = 60;

    private static final double[] FACTORS = {1.0, 0.5, 0.25};

    private static final Map<UUID, State> STATES = new HashMap<>();

    private static final class State {
        int count;
        long windowEnd;
        long controlEnd;
        long immuneUntil;
    }

    private ControlDR() {}

    /** Factor applied to the nth (0-based) control inside the current DR window. */
    public static double factor(int n) {
        return n < FACTORS.length ? FACTORS[n] : 0;
    }

    /** Applies diminishing returns to a control just applied to {@code player} and returns
     *  the effective ticks (0 while protected). */
    public static int apply(Player player, int ticks) {
        if (ticks <= 0) {
            return 0;
        }
        long now = player.level().getGameTime();
        State s = STATES.computeIfAbsent(player.getUUID(), id -> new State());
        if (now < s.immuneUntil) {
            return 0;
        }
        if (now < s.controlEnd) {
            // Already controlled — overlapping CC neither resets the window nor extends it.
            return (int) Math.min(ticks, s.controlEnd - now);
        }
        if (now >= s.windowEnd) {
            s.count = 0;
            s.windowEnd = now + WINDOW;
        }
        int result = (int) Math.round(ticks * factor(s.count));
        s.count++;
        s.controlEnd = now + result;
        if (s.count >= FACTORS.length) {
            s.immuneUntil = s.controlEnd + PROTECTION;
        }
        return result;
    }

    /** True while {@code player} is inside the control immunity. */
    public static boolean protectedNow(Player player) {
        State s = STATES.get(player.getUUID());
        return s != null && player.level().getGameTime() < s.immuneUntil;
    }

    public static void forget(UUID player) {
        STATES.remove(player);
    }

    public static void clear() {
        STATES.clear();
    }
}
