/*
 * Turns player events and a staggered periodic tick into tracker counters and recorded moments in
 * each player's SoulData. A per-player Runtime is created on first use and dropped at logout. It
 * is never saved, and it carries the lava-escape, low-health, damage-burst and stationary-anchor
 * state between handlers. onTick checks lava every tick but runs the heavier work only once per
 * configured interval, offset per player: position and biome counters, the anchor, the low-health
 * check, stat-threshold moments and snapshots. onDamage writes lowHealthAt and the burst totals
 * that the tick and later hits read, and onDeath reads the anchor that the tick keeps.
 */
package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.profile.MomentDef;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.StatType;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.AdvancementEvent;
import net.neoforged.neoforge.event.entity.player.ItemEntityPickupEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/** Event observers and the periodic tracker tick. */
public final class TrackerEvents {
    /**
     * Prefix of the per-biome tracker that is set to 1 once a poll finds the player standing in
     * that biome.
     */
    public static final String VISITED_BIOME = "visited_biome:";

    /**
     * 6000 ticks, five minutes, that the anchor must hold before a kill counts as stationary.
     */
    private static final long STATIONARY_TICKS = 300L * 20;
    /**
     * Radius in blocks around the anchor that still counts as standing still.
     */
    private static final double STATIONARY_RADIUS = 3.0;
    private static final int LOW_HEALTH_DELAY = 200; // 10s "survived low health"
    private static final int BURST_WINDOW = 100; // 5s damage-burst window
    /**
     * Damage that must pile up within one burst window for it to count as a burst.
     */
    private static final float BURST_DAMAGE = 20.0F;

    /**
     * Lost on logout and never saved, so counts in progress start over after a relog.
     */
    private final Map<UUID, Runtime> runtime = new ConcurrentHashMap<>();
    /**
     * Parsed tag keys cached by their id string, so each is built once.
     */
    private final Map<String, TagKey<Biome>> biomeTags = new HashMap<>();

    /**
     * anchor and anchorTime give where and since when the player has stayed within
     * STATIONARY_RADIUS; lowHealthAt is the game time of the last hit that left 2 health or less,
     * -1 for none; the burst fields describe the current fixed damage window.
     */
    private static final class Runtime {
        Vec3 anchor;
        long anchorTime;
        long lowHealthAt = -1;
        /**
         * Set while in lava once health drops to 4 or below, and kept until an escape, respawn or
         * logout.
         */
        boolean lavaDanger;
        /**
         * Consecutive ticks out of lava since lavaDanger was set.
         */
        int outOfLavaTicks;
        long burstStart = -1;
        float burstDamage;
        boolean burstCounted;
    }

    private Runtime state(ServerPlayer player) {
        return runtime.computeIfAbsent(player.getUUID(), u -> new Runtime());
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SoulService.ensureCore(player);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // A later tick rebuilds a fresh entry through state.
        runtime.remove(event.getEntity().getUUID());
    }

    /**
     * Leaving the End through its exit portal also fires this event, and that case keeps the
     * state.
     */
    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        Runtime rt = runtime.get(event.getEntity().getUUID());
        if (rt != null && !event.isEndConquered()) { // a death ends the lava danger and the low-health wait
            rt.lavaDanger = false;
            rt.lowHealthAt = -1;
        }
    }

    @SubscribeEvent
    public void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.isSpectator()) {
            return;
        }
        Runtime rt = state(player);
        long now = player.serverLevel().getGameTime();

        // Runs every tick, before the interval gate, so the 40-tick count is exact; the counter
        // advances only while lavaDanger is set, re-entering lava resets it, and escape_lava is
        // recorded after 40 ticks out of lava while alive, two seconds.
        if (player.isInLava()) {
            rt.outOfLavaTicks = 0;
            rt.lavaDanger |= player.getHealth() <= 4;
        } else if (rt.lavaDanger && ++rt.outOfLavaTicks >= 40 && player.isAlive()) {
            SoulService.recordMoments(player, "escape_lava", "");
            rt.lavaDanger = false;
        }

        int interval = SoulConfig.TRACKER_INTERVAL_TICKS.get();
        // Adds the low 8 bits of the UUID hash, 0 to 255, to spread players over different ticks;
        // with interval 100 and an offset of 37 the work runs at tickCount 63, 163 and so on.
        if ((player.tickCount + (player.getUUID().hashCode() & 0xFF)) % interval != 0) {
            return;
        }
        SoulData data = SoulService.ensureCore(player);
        // Data in the preserved-future state gets no periodic tracking; the lava check above has
        // already run.
        if (data.isPreservedFuture()) {
            return;
        }

        // Each poll adds the whole interval to the time counters, so they grow in interval-sized
        // steps based on where the player is at poll time.
        pollPosition(player, data, interval);

        Vec3 pos = player.position();
        // The anchor resets only when the player is more than 3 blocks from the anchor itself, not
        // from the last poll, so slow drift inside that circle keeps the timer running.
        if (rt.anchor == null || rt.anchor.distanceTo(pos) > STATIONARY_RADIUS) {
            rt.anchor = pos;
            rt.anchorTime = now;
        }
        // Settled on the first poll at least 200 ticks after the last low hit, so the real wait
        // can run up to one interval longer; each new low hit restarts it, and a respawn after
        // death clears it.
        if (rt.lowHealthAt >= 0 && now - rt.lowHealthAt >= LOW_HEALTH_DELAY) {
            rt.lowHealthAt = -1;
            if (player.isAlive()) {
                SoulService.recordMoments(player, "survive_low_health", "");
            }
        }

        // ---- stat thresholds ----
        for (MomentDef def : SoulService.momentDefs().values()) {
            // Only stat_threshold moments not yet recorded are checked, so a recorded one is
            // skipped on later polls.
            if ("stat_threshold".equals(def.trigger()) && !data.hasMoment(def.id())) {
                if (statValue(player, def.target()) >= def.threshold()) {
                    SoulService.recordMoment(player, def);
                }
            }
        }

        // ---- long-interval snapshot ----
        long play = StatReader.playTicks(player);
        // Config minutes times 1200 ticks per minute: a setting of 30 takes a snapshot once 36000
        // play ticks have passed since the last one.
        if (play - data.lastSnapshotPlayTicks()
                >= SoulConfig.SNAPSHOT_INTERVAL_MINUTES.get() * 1200L) {
            SoulService.snapshot(player);
        }
    }

    /**
     * Adds interval ticks to the counters for the player's current biome tags, biome, dimension,
     * height band and company, all sampled only at this poll.
     */
    private void pollPosition(ServerPlayer player, SoulData data, int interval) {
        Holder<Biome> biome = player.level().getBiome(player.blockPosition());
        SoulContent.Loaded content = SoulContent.get();
        for (String tagId : content.trackedBiomeTags()) {
            TagKey<Biome> tag = biomeTags.computeIfAbsent(tagId, id ->
                    TagKey.create(Registries.BIOME, ResourceLocation.parse(id)));
            // A biome in several tracked tags adds to each of them.
            if (biome.is(tag)) {
                data.addTracker("time_in_biome_tag:" + tagId, interval);
            }
        }
        // A biome holder without a registry key is counted neither as visited nor for time.
        biome.unwrapKey().ifPresent(key -> {
            String id = key.location().toString();
            data.setTracker(VISITED_BIOME + id, 1);
            if (content.trackedBiomes().contains(id)) {
                data.addTracker("time_in_biome:" + id, interval);
            }
        });
        data.addTracker("time_in_dimension:" + player.level().dimension().location(), interval);
        // Heights from 0 to 150 inclusive count toward neither band.
        double y = player.getY();
        if (y < 0) {
            data.addTracker("time_below_y0", interval);
        } else if (y > 150) {
            data.addTracker("time_above_y150", interval);
        }
        boolean nearPlayers = false;
        for (Player other : player.level().players()) {
            // 1024 is 32 squared, so this means within 32 blocks.
            if (other != player && !other.isSpectator() && other.distanceToSqr(player) <= 1024) {
                nearPlayers = true;
                break;
            }
        }
        if (nearPlayers) {
            data.addTracker("near_players", interval);
        }
        AABB area = player.getBoundingBox().inflate(16);
        // Any villager, or a tamed animal owned by this player, within 16 blocks of the player's
        // box counts as company.
        boolean company = !player.level().getEntitiesOfClass(LivingEntity.class, area,
                e -> e instanceof AbstractVillager
                        || (e instanceof TamableAnimal pet && pet.isOwnedBy(player))).isEmpty();
        if (company) {
            data.addTracker("near_villagers_or_pets", interval);
        }
    }

    @SubscribeEvent
    public void onDamage(LivingDamageEvent.Post event) {
        float damage = event.getNewDamage();
        DamageSource source = event.getSource();
        if (event.getEntity() instanceof ServerPlayer player && damage > 0) {
            SoulData data = SoulService.ensureCore(player);
            source.typeHolder().unwrapKey().ifPresent(key ->
                    data.addTracker("damage_type:" + key.location(), Math.round(damage * 10)));
            if (source.is(DamageTypes.STARVE)) {
                data.addTracker("starvation_damage", Math.round(damage * 10));
            }
            Runtime rt = state(player);
            long now = player.serverLevel().getGameTime();
            // The window is fixed from its first hit, not sliding: hits of 8 at tick 0, 7 at 50
            // and 6 at 90 total 21 and count one burst, while a hit at tick 101 starts a new
            // window.
            if (rt.burstStart < 0 || now - rt.burstStart > BURST_WINDOW) {
                rt.burstStart = now;
                rt.burstDamage = 0;
                rt.burstCounted = false;
            }
            rt.burstDamage += damage;
            // Only a living player counts, so a killing hit never records a burst.
            if (!rt.burstCounted && rt.burstDamage >= BURST_DAMAGE && player.isAlive()) {
                rt.burstCounted = true; // once per 5s window
                data.addTracker("damage_bursts", 1);
            }
            // A hit that leaves 2 health or less starts or restarts the low-health wait.
            if (player.isAlive() && player.getHealth() <= 2.0F) {
                rt.lowHealthAt = now;
            }
        }
        // Self-inflicted damage is not credited to the attacker.
        if (source.getEntity() instanceof ServerPlayer attacker
                && attacker != event.getEntity() && damage > 0) {
            // Damage delivered through another entity, such as a projectile, counts as ranged; a
            // hit with no direct entity counts as melee.
            boolean ranged = source.getDirectEntity() != null
                    && source.getDirectEntity() != attacker;
            SoulService.ensureCore(attacker).addTracker(
                    ranged ? "dealt_ranged" : "dealt_melee", Math.round(damage * 10));
        }
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        LivingEntity victim = event.getEntity();
        // Only kills of non-player entities by a player are tracked.
        if (event.getSource().getEntity() instanceof ServerPlayer killer && !(victim instanceof Player)) {
            Runtime rt = state(killer);
            long now = killer.serverLevel().getGameTime();
            String type = BuiltInRegistries.ENTITY_TYPE.getKey(victim.getType()).toString();
            SoulData data = SoulService.ensureCore(killer);
            // Needs an anchor held for at least 6000 ticks and the killer still within 3 blocks of
            // it now, which also catches movement since the last poll.
            if (rt.anchor != null && now - rt.anchorTime >= STATIONARY_TICKS
                    && rt.anchor.distanceTo(killer.position()) <= STATIONARY_RADIUS) {
                data.addTracker("kills_stationary", 1);
                data.addTracker("kills_stationary:" + type, 1);
            }
            SoulService.recordMoments(killer, "first_kill", type);
        }
    }

    @SubscribeEvent
    public void onPickup(ItemEntityPickupEvent.Post event) {
        // Credits the player who owns the dropped item when someone else picks it up.
        if (event.getItemEntity().getOwner() instanceof ServerPlayer giver
                && giver != event.getPlayer()) {
            // Counts only what actually moved into the picker's inventory: a stack of 64 that
            // leaves 20 behind credits 44.
            int taken = event.getOriginalStack().getCount() - event.getCurrentStack().getCount();
            if (taken > 0) {
                SoulService.ensureCore(giver).addTracker("items_given", taken);
            }
        }
    }

    @SubscribeEvent
    public void onAdvancement(AdvancementEvent.AdvancementEarnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SoulService.recordMoments(player, "advancement",
                    event.getAdvancement().id().toString());
        }
    }

    @SubscribeEvent
    public void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            SoulService.recordMoments(player, "first_enter_dimension",
                    event.getTo().location().toString());
        }
    }

    /** Resolve "stat_type:id" (e.g. mined:minecraft:diamond_ore) to a stat value. */
    @SuppressWarnings({"rawtypes", "unchecked"})
    static long statValue(ServerPlayer player, String target) {
        // Splits at the first colon: "mined:minecraft:diamond_ore" gives stat type "mined", looked
        // up in the default namespace, and id "minecraft:diamond_ore"; a target with no colon
        // reads 0.
        int colon = target.indexOf(':');
        if (colon < 0) {
            return 0;
        }
        String statTypeName = target.substring(0, colon);
        ResourceLocation id = ResourceLocation.tryParse(target.substring(colon + 1));
        StatType type = BuiltInRegistries.STAT_TYPE.get(ResourceLocation.withDefaultNamespace(statTypeName));
        // An unknown stat type or an id that fails to parse reads 0.
        if (type == null || id == null) {
            return 0;
        }
        Object value = type.getRegistry().get(id);
        // An id missing from the stat type's own registry reads 0; otherwise type.get gives the
        // stat for that value and the player's current count for it is returned.
        return value == null ? 0 : player.getStats().getValue(type.get(value));
    }
}
