/*
 * Keeps short-lived talent timing per player in three static concurrent maps keyed by UUID, runs a
 * once-per-second talent tick, and dispatches the player's selected active talent. tick shortens
 * running cooldowns while the player is calm, toggles a knockback-resistance modifier and records
 * when another player was within 20 blocks, which aloneTicks reads. danger feeds calm, and the t03
 * branch of useActive opens a soft-fall window that softFall later uses up once. useActive starts
 * the talent cooldown only when the chosen effect returns null, and forget drops a player's
 * entries from all three maps.
 */
package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.ability.AbilityRuntime;
import dev.prirato.uniquesoul.ability.ElementEffects;
import dev.prirato.uniquesoul.ability.MarkService;
import dev.prirato.uniquesoul.ability.Targeting;
import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.tuo.Tuo;
import dev.prirato.uniquesoul.world.WorldService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Full-game talent context, cooldowns and active behavior. */
public final class TalentEffects {
    /**
     * 100 ticks, five seconds at 20 ticks per second, that must pass after the last danger call
     * before calm returns true.
     */
    public static final int CALM_TICKS = 5 * 20;
    /**
     * Length of the soft-fall window opened by talent t03: 60 ticks, three seconds.
     */
    public static final int SOFT_FALL_TICKS = 3 * 20;
    /**
     * Blocks of fall distance that softFall subtracts before returning the rest.
     */
    public static final float SOFT_FALL_BLOCKS = 10.0F;

    /**
     * Fixed id for the footing modifier, so tick updates or removes the same modifier instead of
     * stacking new ones.
     */
    private static final ResourceLocation FOOTING = ResourceLocation.fromNamespaceAndPath("uniquesoul", "talent_footing");
    /**
     * Game time of each player's last danger call.
     */
    private static final Map<UUID, Long> LAST_DANGER = new ConcurrentHashMap<>();
    /**
     * Game time at which each player's soft-fall window ends; an expired entry stays until forget
     * runs or a later t03 use overwrites it.
     */
    private static final Map<UUID, Long> SOFT_FALL = new ConcurrentHashMap<>();
    /**
     * Game time of the last tick pass that found another non-spectator player within 20 blocks.
     */
    private static final Map<UUID, Long> LAST_PLAYER_NEAR = new ConcurrentHashMap<>();
    /**
     * Furthest distance in blocks between the player and their latest mark at which t04 still
     * draws a trail.
     */
    public static final double TRAIL_RANGE = 256.0;

    private TalentEffects() {}

    public static boolean has(ServerPlayer player, String id) {
        return SoulService.data(player).growth().talents.contains(id);
    }

    /**
     * A player with no recorded danger falls back to -10000, so at game time 50 the gap is 10050
     * and they count as calm.
     */
    public static boolean calm(ServerPlayer player) {
        long now = player.serverLevel().getGameTime();
        long last = LAST_DANGER.getOrDefault(player.getUUID(), -10_000L);
        return now - last >= CALM_TICKS;
    }

    public static void danger(ServerPlayer player) {
        LAST_DANGER.put(player.getUUID(), player.serverLevel().getGameTime());
    }

    /**
     * Ticks since another player was last seen nearby; with no record the base is -100000, so at
     * game time 2000 this returns 102000.
     */
    public static long aloneTicks(ServerPlayer player) {
        return player.serverLevel().getGameTime()
                - LAST_PLAYER_NEAR.getOrDefault(player.getUUID(), -100_000L);
    }

    /**
     * Does its work only when the player's tickCount is a multiple of 20, so everything below
     * refreshes once per second.
     */
    public static void tick(ServerPlayer player) {
        if (player.tickCount % 20 != 0) {
            return;
        }
        SoulData data = SoulService.data(player);
        GrowthData growth = data.growth();
        long now = player.server.overworld().getGameTime();
        // Talent t05 while calm takes 4 ticks off every cooldown still running, not only talent
        // cooldowns; with this pass every 20 ticks a cooldown drains 24 ticks per second, and an
        // end 100 ticks away becomes 96.
        if (growth.talents.contains("t05") && calm(player)) {
            data.cooldownEnds().replaceAll((id, end) -> end > now ? end - 4L : end);
        }
        var knockback = player.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        // The attribute lookup can return null, in which case the modifier is left alone.
        if (knockback != null) {
            // Talent t02 adds 0.15 knockback resistance while on the ground; because this runs
            // once per second the bonus can last up to 20 ticks after leaving the ground, and any
            // other case removes it.
            if (growth.talents.contains("t02") && player.onGround()) {
                knockback.addOrUpdateTransientModifier(new AttributeModifier(
                        FOOTING, 0.15, AttributeModifier.Operation.ADD_VALUE));
            } else {
                knockback.removeModifier(FOOTING);
            }
        }
        // The first qualifying player is enough to refresh the time; when none is within 20 blocks
        // the old value stays and aloneTicks keeps growing.
        for (Player other : player.level().players()) {
            if (other != player && !other.isSpectator() && other.distanceTo(player) <= 20.0F) {
                LAST_PLAYER_NEAR.put(player.getUUID(), player.serverLevel().getGameTime());
                break;
            }
        }
    }

    /**
     * Returns null on success or a problem key: "no_talent" when nothing owned is selected,
     * "cooldown" while the "talent:"+id cooldown runs, or whatever the talent's own effect
     * reports.
     */
    public static String useActive(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        GrowthData growth = data.growth();
        String id = growth.activeTalent;
        if (id.isEmpty() || !growth.talents.contains(id)) {
            return "no_talent";
        }
        Tuo.Talent talent = Tuo.TALENTS.get(id);
        long now = player.server.overworld().getGameTime();
        String cooldown = "talent:" + id;
        if (data.cooldownEnd(cooldown) > now) {
            return "cooldown";
        }

        // Each branch yields null on success or a problem key; t03 opens the soft-fall window and
        // plays a ring, t12 fails with "nothing_to_cancel" when AbilityRuntime has nothing
        // pending, and an id without a branch gives "no_talent".
        String problem = switch (id) {
            case "t03" -> {
                SOFT_FALL.put(player.getUUID(), player.serverLevel().getGameTime() + SOFT_FALL_TICKS);
                SoulFx.ring(player.serverLevel(), player.position(), 0.8, 0xCFF5E0, 0xF3EBC7, SoulParticleOptions.WISP, true);
                yield null;
            }
            case "t04" -> trail(player);
            case "t06" -> shield(player);
            case "t08" -> gather(player);
            case "t10" -> WorldService.secondLook(player);
            case "t12" -> AbilityRuntime.cancelPending(player) ? null : "nothing_to_cancel";
            default -> "no_talent";
        };
        // A failed use leaves the cooldown untouched, so the player can retry at once.
        if (problem == null) {
            data.setCooldownEnd(cooldown, now + talent.cooldownTicks());
        }
        return problem;
    }

    /**
     * Gives the first allied player hit by a 6-block ray a 200-tick Absorption effect, then sets
     * the absorption amount to 2.0, or 1.2 when that ally has deviation o06; the amount is set
     * after addEffect so it is the value that remains. Also counts one "ally_help" for the caster.
     */
    private static String shield(ServerPlayer player) {
        var ally = Targeting.ray(player, 6.0,
                entity -> entity instanceof ServerPlayer other && ConsentService.allied(player, other));
        if (!(ally instanceof ServerPlayer companion)) {
            return "no_ally";
        }
        float amount = SoulService.data(companion).growth().hasDeviation("o06") ? 1.2F : 2.0F;
        companion.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 200, 0, false, false, true));
        companion.setAbsorptionAmount(amount);
        SoulService.data(player).addTracker("ally_help", 1);
        SoulFx.beam(player.serverLevel(), player.position().add(0, 1, 0),
                ElementEffects.center(companion), 0x35CFCC, 0xF8D769, SoulParticleOptions.STAR, 4.0);
        return null;
    }

    /**
     * Draws up to 8 rune particles one block apart from chest height toward the latest mark, their
     * size falling from 1.7 at step 1 to 1.0 at step 8, and shows the rounded distance in the
     * action bar; a mark 5.6 blocks away gives 5 particles and the number 6. The range check uses
     * feet positions.
     */
    private static String trail(ServerPlayer player) {
        MarkService.Mark mark = MarkService.latest(player);
        if (mark == null || mark.position().distanceTo(player.position()) > TRAIL_RANGE) {
            return "no_mark";
        }
        Vec3 start = player.position().add(0, 1.2, 0);
        Vec3 delta = mark.position().add(0, 1, 0).subtract(start);
        double distance = delta.length();
        Vec3 step = delta.normalize();
        int steps = Math.min(8, (int) distance);
        for (int i = 1; i <= steps; i++) {
            SoulFx.important(player.serverLevel(),
                    SoulFx.options(0xF8D769, 0x35CFCC, 1.8F - i * 0.1F, SoulParticleOptions.RUNE, 40),
                    start.add(step.scale(i)), Vec3.ZERO);
        }
        player.displayClientMessage(Component.translatable(
                "uniquesoul.talent.t04.distance", (int) Math.round(distance)), true);
        return null;
    }

    /**
     * Pulls dropped items within 8 blocks of the player's box whose target is unset or is this
     * player, giving each a speed of 0.6 toward a point half a block above the player's feet.
     */
    private static String gather(ServerPlayer player) {
        List<ItemEntity> items = player.level().getEntitiesOfClass(ItemEntity.class,
                player.getBoundingBox().inflate(8.0),
                item -> item.getTarget() == null || item.getTarget().equals(player.getUUID()));
        if (items.isEmpty()) {
            return "no_target";
        }
        for (ItemEntity item : items) {
            Vec3 pull = player.position().add(0, 0.5, 0).subtract(item.position()).normalize().scale(0.6);
            item.setDeltaMovement(pull);
            // Flags the entity so the server sends its changed motion to clients.
            item.hurtMarked = true;
        }
        SoulFx.vortex(player.serverLevel(), player.position(), 3.0, 0xF3EBC7, 0x35CFCC, SoulParticleOptions.MOTE, 10, 0.0);
        return null;
    }

    /**
     * Returns -1 when no window is open or it has passed; otherwise removes the window, so only
     * one fall per use is softened, and returns the distance less 10 blocks, floored at zero: 14
     * becomes 4 and 6 becomes 0.
     */
    public static float softFall(ServerPlayer player, float distance) {
        Long until = SOFT_FALL.get(player.getUUID());
        if (until == null || player.serverLevel().getGameTime() > until) {
            return -1.0F;
        }
        SOFT_FALL.remove(player.getUUID());
        return Math.max(0.0F, distance - SOFT_FALL_BLOCKS);
    }

    public static void wokeUp(ServerPlayer player) {
        if (has(player, "t11")) {
            player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 400, 0, false, true, true));
        }
    }

    public static void forget(UUID player) {
        LAST_DANGER.remove(player);
        SOFT_FALL.remove(player);
        LAST_PLAYER_NEAR.remove(player);
    }
}
