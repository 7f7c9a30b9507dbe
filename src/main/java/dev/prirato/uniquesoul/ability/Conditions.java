package dev.prirato.uniquesoul.ability;

import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.player.TalentEffects;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** Shared tracking state for soul conditions that aren't plain events: "standing still",
 *  the beat rhythm of repeated presses, and armed single-use upgrades. */
public final class Conditions {
    private Conditions() {}

    /** Ticks a player must stay still before {@link #still} counts. */
    public static final int STILL_TICKS = 20;
    /** Spacing of the rhythm beats, in ticks (0.6 s). */
    public static final int BEAT = 12;
    /** Number of beats in a rhythm measure. */
    public static final int BEATS = 3;
    /** Base tolerance for each rhythm beat, in ticks. */
    public static final double WINDOW = 3.0;
    /** How much t07 widens every rhythm timing window. */
    public static final double T07_FACTOR = 1.5;
    /** Ticks an armed upgrade stays live. */
    public static final int ARMED_TICKS = 100;

    private static final Map<UUID, Vec3> LAST_POS = new HashMap<>();
    private static final Map<UUID, Long> STILL_SINCE = new HashMap<>();
    private static final Map<UUID, Measure> MEASURES = new HashMap<>();
    private static final Map<UUID, Armed> ARMED = new HashMap<>();

    private record Measure(String id, long start, int beat) {}

    /** An armed single-use upgrade, kept until {@code until} (game tick). */
    private record Armed(String id, long until) {}

    /** Samples position for the still check and advances the player's rhythm measure. */
    public static void tick(ServerPlayer player) {
        Vec3 pos = player.position();
        Vec3 last = LAST_POS.put(player.getUUID(), pos);
        long now = player.serverLevel().getGameTime();
        // A squared distance of 0.0004 means any move over 0.02 blocks in a tick restarts the
        // still timer.
        if (last == null || last.distanceToSqr(pos) > 0.0004) {
            STILL_SINCE.put(player.getUUID(), now);
        }
        // Drop measures whose last beat has passed; otherwise show a ring on each beat.
        Measure m = MEASURES.get(player.getUUID());
        if (m != null) {
            long elapsed = now - m.start;
            // Keeps the measure until the last beat's window closes: with WINDOW 3, the last beat
            // is expected at 24 ticks and the measure is dropped from 29 elapsed; with t07 (4.5)
            // it is dropped from 30.
            if (elapsed > (BEATS - 1) * (long) BEAT + window(player) + 1) {
                MEASURES.remove(player.getUUID());
            } else if (elapsed > 0 && elapsed % BEAT == 0) {
                // Elapsed never exceeds the expiry limit here, so k is 1 or 2, and beat 2 gets the
                // star ring.
                int k = (int) (elapsed / BEAT);
                SoulFx.ring(player.serverLevel(), pos.add(0, 0.1, 0), 0.5 + 0.25 * k,
                        0xF8D769, 0x35CFCC, k == 2 ? SoulParticleOptions.STAR : SoulParticleOptions.RING, false);
            }
        }
    }

    /** True once the player has stood still for {@link #STILL_TICKS}. */
    public static boolean still(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        // A player with no sample yet counts as just moved, so this is false.
        return now - STILL_SINCE.getOrDefault(player.getUUID(), now) >= STILL_TICKS;
    }

    /** Rhythm timing window — {@link #WINDOW} ticks, or 1.5x of them with t07. */
    public static double window(ServerPlayer player) {
        return TalentEffects.has(player, "t07") ? WINDOW * T07_FACTOR : WINDOW;
    }

    public enum Beat { START, NEXT, MISS, DONE }

    /**
     * Feeds one press into the rhythm for {@code id}.
     * <ul>
     *     <li>{@link Beat#START} — fresh measure.</li>
     *     <li>{@link Beat#NEXT} — in-window beat; rhythm continues.</li>
     *     <li>{@link Beat#MISS} — out of window; the measure is dropped.</li>
     *     <li>{@link Beat#DONE} — third beat; measure complete.</li>
     * </ul>
     * Switching to another rhythm id mid-measure simply restarts with {@code id}.
     */
    public static Beat rhythm(ServerPlayer player, String id, long now) {
        Measure m = MEASURES.get(player.getUUID());
        if (m != null && m.id.equals(id)) {
            int next = m.beat + 1;
            long expected = m.start + BEAT * (long) next;
            // Example: a measure started at tick 100 expects the next press at 112, accepted from
            // 109 to 115 without t07.
            if (Math.abs(now - expected) > window(player)) {
                MEASURES.remove(player.getUUID());
                return Beat.MISS;
            }
            // The starting press is beat 0, so the third press (beat 2) completes the measure and
            // clears it.
            if (next >= BEATS - 1) {
                MEASURES.remove(player.getUUID());
                return Beat.DONE;
            }
            MEASURES.put(player.getUUID(), new Measure(id, m.start, next));
            return Beat.NEXT;
        }
        MEASURES.put(player.getUUID(), new Measure(id, now, 0));
        return Beat.START;
    }

    /** Arms a single-use upgrade (a rewritten ability id), replacing any previous one. */
    public static void arm(ServerPlayer player, String id, long now) {
        ARMED.put(player.getUUID(), new Armed(id, now + ARMED_TICKS));
    }

    /** Consumes the armed upgrade when it is still live, else {@code null}. */
    public static String disarm(ServerPlayer player, long now) {
        Armed a = ARMED.remove(player.getUUID());
        // An expired upgrade is still removed, so it cannot be consumed later.
        return a != null && now <= a.until ? a.id : null;
    }

    /** True while an armed upgrade is held. */
    public static boolean armed(ServerPlayer player) {
        // Stays true after the upgrade expires, until disarm or forget removes it.
        return ARMED.containsKey(player.getUUID());
    }

    /**
     * Entries in the static maps persist until this clears them.
     */
    public static void forget(UUID player) {
        LAST_POS.remove(player);
        STILL_SINCE.remove(player);
        MEASURES.remove(player);
        ARMED.remove(player);
    }
}
