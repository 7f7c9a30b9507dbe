/*
 * Keeps per-player timed state for the Underside abilities in static collections, most of them
 * maps keyed by the owner's UUID, and lets combat code read that state through hooks. cast starts
 * an effect by storing an entry that carries an end game-time; outgoing, incoming, edge, holdHit,
 * rhythmHit, immovable and silenced consult those entries when other code calls them. tick, run
 * once per server tick, expires entries and fires the delayed parts: the Pain beam, the Mountain
 * pull, the Fold release and the Shadow strikes. forget drops one player's keyed entries, and
 * clearAll empties every collection.
 */
package dev.prirato.uniquesoul.ability;

import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.TalentEffects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Runtime for the Underside abilities (o01-o13). Timed state is exposed as
 * modifier hooks that the combat entry points apply: {@link #incoming},
 * {@link #outgoing}, {@link #immovable}.
 */
public final class UndersideRuntime {
    /**
     * Buffs are never expired by tick; an entry stays until forget or clearAll removes it.
     */
    private static final Map<UUID, Buff> BUFFS = new HashMap<>();
    /**
     * A list rather than a map, so one owner can hold several Silence zones at once; forget does
     * not touch it, and zones leave only through tick expiry or clearAll.
     */
    private static final List<Silence> SILENCES = new ArrayList<>();
    private static final Map<UUID, Marked> MARKED = new HashMap<>();
    private static final Map<UUID, Pain> PAIN = new HashMap<>();
    private static final Map<UUID, Long> MOUNTAIN = new HashMap<>();
    private static final Map<UUID, Delayed> DELAYED = new HashMap<>();
    private static final Map<UUID, Rhythm> RHYTHM = new HashMap<>();
    private static final Map<UUID, Shadow> SHADOWS = new HashMap<>();
    /**
     * Each array holds the end game-time at index 0 and the reflect multiplier, taken from the
     * ability's damage value, at index 1.
     */
    private static final Map<UUID, double[]> EDGE = new HashMap<>();
    /**
     * Each array holds the end game-time at index 0 and the damage bonus fraction at index 1,
     * consumed by strike.
     */
    private static final Map<UUID, double[]> NAMELESS = new HashMap<>();

    /** Pending buff for the owner's next cast. */
    public static final class Buff {
        public double multiplier = 1.0;
        public boolean freeCooldown;
        public boolean freeUltimate;
    }
    private record Silence(AbilityContext ctx, Vec3 center, double radius, long end) {}
    private record Marked(Set<UUID> targets, long end) {}
    private static final class Pain {
        final AbilityContext ctx; final long end; float stored;
        Pain(AbilityContext ctx, long end) { this.ctx = ctx; this.end = end; }
    }
    private static final class Delayed {
        /**
         * Each captured hit is stored as {target, damage source, amount}, and tick casts the
         * entries back in that order.
         */
        final AbilityContext ctx; final long expires; final List<Object[]> hits = new ArrayList<>();
        /**
         * -1 marks that no hit has been captured yet; the first captured hit sets the real release
         * time.
         */
        long releaseAt = -1;
        Delayed(AbilityContext ctx, long expires) { this.ctx = ctx; this.expires = expires; }
    }
    private static final class Rhythm {
        /**
         * Starting lastHit at -1000 makes the first hit's gap exceed any window, so the chain
         * begins at 1.
         */
        final long expires; long lastHit = -1000; int chain;
        Rhythm(long expires) { this.expires = expires; }
    }
    private record Shadow(AbilityContext ctx, long end) {}

    private UndersideRuntime() {}

    /** Returns the player's pending buff, creating it if absent. */
    public static Buff buff(ServerPlayer player) {
        return BUFFS.computeIfAbsent(player.getUUID(), id -> new Buff());
    }

    /** True if the player stands inside an active Silence zone in the same level. */
    public static boolean silenced(ServerPlayer player) {
        // Expired zones can still be in the list until the next tick removes them, which is why
        // now < end is checked here as well as the level identity and an inclusive radius test.
        long now = player.serverLevel().getGameTime();
        for (Silence s : SILENCES) {
            if (s.ctx.level() == player.level() && now < s.end
                && player.position().distanceTo(s.center) <= s.radius) return true;
        }
        return false;
    }

    /** Executes one Underside ability effect. Returns a failure key or null. */
    static String cast(AbilityContext ctx) {
        AbilitySpec a = ctx.ability();
        ServerPlayer owner = ctx.owner();
        long now = ctx.level().getGameTime();
        // The sound plays before the switch, so it is heard even when the cast then fails with a
        // key such as "hungry" or "unavailable".
        ElementEffects.ownerSound(owner, SoundEvents.AMETHYST_CLUSTER_BREAK, 0.6F);
        SoulFx.Palette pal = ctx.palette();
        switch (a.undersideId()) {
            case "o01" -> { // Through the Glass: insight
                Set<UUID> marked = new HashSet<>();
                // Marks at most 64 entities in the radius; the GLOWING time matches the mark's end
                // time, and both come from the same tick conversion.
                for (LivingEntity e : Targeting.zone(owner, owner.position(), a.radius(), 64, t -> t != owner)) {
                    e.addEffect(new MobEffectInstance(MobEffects.GLOWING, AbilityRuntime.ticks(a.durationSeconds()), 0, false, false, false));
                    marked.add(e.getUUID());
                }
                MARKED.put(owner.getUUID(), new Marked(marked, now + AbilityRuntime.ticks(a.durationSeconds())));
                SoulFx.shockwave(ctx.level(), owner.position(), 0.9, pal.glow(), 0xD8F6FF, SoulParticleOptions.SHARD);
            }
            case "o02" -> { // Feast: spend food to reset the cooldowns and gain a 1.5× boost
                FoodData food = owner.getFoodData();
                // Needs at least 6 food points; from 20 the level drops to 14, and at 5 the cast
                // fails with nothing spent.
                if (food.getFoodLevel() < 6) return "hungry";
                food.setFoodLevel(food.getFoodLevel() - 6);
                SoulData data = SoulService.data(owner);
                // Removing the end times for the "primary" and "second" cooldown keys makes both
                // usable again at once.
                data.cooldownEnds().remove("primary");
                data.cooldownEnds().remove("second");
                // Assigning 1.5 replaces any pending multiplier rather than stacking with it.
                buff(owner).multiplier = 1.5;
                SoulFx.vortex(ctx.level(), owner.position(), 2.2, 0xFF8A2A, pal.glow(), SoulParticleOptions.EMBER, 14, 0.0);
            }
            case "o03" -> { // Needle's Eye: a quick short-range shot (no wind-up)
                LivingEntity target = Targeting.ray(owner, a.reach());
                // Fails before any beam or damage when the ray finds no living target within
                // reach.
                if (target == null) return "no_target";
                SoulFx.beam(ctx.level(), ctx.origin(), ElementEffects.center(target), pal.spark(), pal.glow(), SoulParticleOptions.STAR, 3.0);
                AbilityService.hurtWith(ctx, target, (float) a.damage(), ctx.level().damageSources().indirectMagic(owner, owner));
                ElementEffects.onHit(ctx, target, a.damage());
            }
            case "o04" -> { // All the Pain Returned: pain record (the damage taken turns into beam damage when it ends)
                // Replaces any earlier Pain record, so damage stored by a previous cast that has
                // not yet released is discarded.
                PAIN.put(owner.getUUID(), new Pain(ctx, now + AbilityRuntime.ticks(a.durationSeconds())));
                ElementEffects.vortex(ctx, owner.position(), now);
            }
            case "o05" -> { // Mountain: damage reduction + a steady pull
                MOUNTAIN.put(owner.getUUID(), now + AbilityRuntime.ticks(a.durationSeconds()));
                SoulFx.ring(ctx.level(), owner.position(), a.radius(), 0xA89F91, pal.glow(), SoulParticleOptions.SHARD, false);
            }
            case "o06" -> { // Silence: a sealing zone
                SILENCES.add(new Silence(ctx, owner.position(), a.radius(), now + AbilityRuntime.ticks(a.durationSeconds())));
                SoulFx.ring(ctx.level(), owner.position(), a.radius(), 0x2B2433, pal.secondary(), SoulParticleOptions.RING, false);
            }
            case "o07" -> { // Belated Blow: a folded delay
                // The window for capturing a first hit is a fixed 100 ticks from the cast;
                // durationSeconds is used later by holdHit as the delay between that first hit and
                // the release.
                DELAYED.put(owner.getUUID(), new Delayed(ctx, now + 100));
                ElementEffects.echo(ctx, owner.position());
            }
            case "o08" -> { // Edge Inside Out: reflects projectiles
                EDGE.put(owner.getUUID(), new double[]{now + AbilityRuntime.ticks(a.durationSeconds()), a.damage()});
                SoulFx.dome(ctx.level(), owner.position(), 1.4, 0xE7F7FF, pal.glow(), SoulParticleOptions.SHARD, 24);
            }
            case "o12" -> { // Nameless: invisibility + lost aggro, a damage boost
                int ticks = AbilityRuntime.ticks(a.durationSeconds());
                NAMELESS.put(owner.getUUID(), new double[]{now + ticks, a.damage()});
                owner.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, ticks, 0, false, true, false));
                // Only mobs whose current target is the owner, inside the owner's box grown by the
                // radius, lose that target.
                for (Mob mob : ctx.level().getEntitiesOfClass(
                    Mob.class, owner.getBoundingBox().inflate(a.radius()),
                    e -> e.getTarget() == owner)) {
                    mob.setTarget(null);
                }
                SoulFx.important(ctx.level(), SoulFx.options(pal.glow(), 0x2B2433, 2.2F, SoulParticleOptions.RUNE, 16),
                    owner.position().add(0, 2.2, 0), Vec3.ZERO);
            }
            case "o09" -> { // Flawless Measure: a combo that reaches the threshold releases a bonus
                RHYTHM.put(owner.getUUID(), new Rhythm(now + AbilityRuntime.ticks(a.durationSeconds())));
                ElementEffects.echo(ctx, owner.position());
            }
            case "o10" -> { // The Shadow Stays: steady automatic strikes
                SHADOWS.put(owner.getUUID(), new Shadow(ctx, now + AbilityRuntime.ticks(a.durationSeconds())));
                SoulFx.spiral(ctx.level(), owner.position(), 0.8, 2.2, 0x2B2433, pal.glow(), SoulParticleOptions.WISP);
            }
            case "o11" -> { // Solitude: 1.5× while alone
                if (TalentEffects.aloneTicks(owner) < 400) return "not_alone";
                buff(owner).multiplier = 1.5;
                SoulFx.ring(ctx.level(), owner.position(), 1.2, pal.glow(), pal.spark(), SoulParticleOptions.RING, true);
            }
            case "o13" -> { // Over the Edge: a free ultimate
                buff(owner).freeUltimate = true;
                SoulFx.shockwave(ctx.level(), owner.position(), 0.6, 0xEF7895, pal.glow(), SoulParticleOptions.SHARD);
            }
            default -> {
                return "unavailable";
            }
        }
        return null;
    }

    /** Outgoing-damage modifier hook applying Marked/Nameless. */
    public static float outgoing(ServerPlayer owner, LivingEntity target, float amount) {
        // Nameless is applied and consumed first, then Marked multiplies the result; for example
        // 10 with a 0.5 Nameless bonus becomes 15, and 18 against a marked target.
        amount = strike(owner, amount);
        Marked m = MARKED.get(owner.getUUID());
        // The 1.2 bonus applies only to UUIDs captured when o01 was cast, not to entities entering
        // the zone later.
        if (m != null && owner.serverLevel().getGameTime() < m.end() && m.targets().contains(target.getUUID())) return amount * 1.2F;
        return amount;
    }

    /** Incoming-damage modifier hook applying Mountain/Pain. */
    public static float incoming(ServerPlayer owner, float amount) {
        long now = owner.serverLevel().getGameTime();
        Long m = MOUNTAIN.get(owner.getUUID());
        // Mountain cuts damage to 40% before Pain records it, so Pain stores the reduced value; a
        // hit of 10 becomes 4 and adds 4 to the stored total.
        if (m != null && now < m) amount *= 0.4F;
        Pain p = PAIN.get(owner.getUUID());
        if (p != null && now < p.end) p.stored += amount;
        return amount;
    }

    /** True while the owner's Nameless state is active. */
    public static boolean nameless(ServerPlayer owner) {
        double[] n = NAMELESS.get(owner.getUUID());
        return n != null && owner.serverLevel().getGameTime() < n[0];
    }

    /** Nameless amplifies the next outgoing strike, then ends. */
    public static float strike(ServerPlayer owner, float amount) {
        if (!nameless(owner)) return amount;
        // Removing the entry makes the bonus last for one strike only, however much time remains.
        double bonus = NAMELESS.remove(owner.getUUID())[1];
        // Removes the invisibility effect outright, whatever gave it.
        owner.removeEffect(MobEffects.INVISIBILITY);
        return (float) (amount * (1 + bonus));
    }

    /** Edge strikes back at the shooter of an incoming projectile. */
    public static void edge(ServerPlayer owner, DamageSource source, float amount) {
        double[] e = EDGE.get(owner.getUUID());
        // The isApplying check keeps the reflected hit from re-entering this hook or other ability
        // damage paths while it is being dealt.
        if (e == null || owner.serverLevel().getGameTime() >= e[0] || AbilityService.isApplying()) return;
        if (source.is(DamageTypeTags.IS_PROJECTILE)
                && source.getEntity() instanceof LivingEntity shooter && shooter != owner) {
            AbilityService.setApplying(true);
            try {
                // The shooter takes the incoming amount times the stored multiplier, for example 6
                // × 0.5 = 3; the owner's own damage is not changed here.
                shooter.hurt(owner.damageSources().indirectMagic(owner, owner), (float) (amount * e[1]));
            } finally { AbilityService.setApplying(false); }
            SoulFx.beam(owner.serverLevel(), owner.position().add(0, 1, 0), ElementEffects.center(shooter), 0xE7F7FF, 0x6B5BD6, SoulParticleOptions.SHARD, 3.0);
        }
    }

    /** True while the entity has an active Mountain. */
    public static boolean immovable(LivingEntity entity) {
        // Entries are keyed by the caster's UUID, so only an owner with an active Mountain reports
        // true.
        Long m = MOUNTAIN.get(entity.getUUID());
        return m != null && entity.level().getGameTime() < m;
    }

    /**
     * Intercepts a hit while Fold is active: stores it and defers the damage.
     * Returns true when intercepted.
     */
    public static boolean holdHit(ServerPlayer owner, LivingEntity target, DamageSource source, float amount) {
        Delayed d = DELAYED.get(owner.getUUID());
        long now = owner.serverLevel().getGameTime();
        // Refuses the hit once the capture window has passed (the expires tick itself still
        // counts), once the number of stored hits reaches the ability's targets value, or while
        // ability damage is being applied, which keeps released hits from being captured again.
        if (d == null || now > d.expires || d.hits.size() >= d.ctx.ability().targets()
            || AbilityService.isApplying()) return false;
        // The raw amount and the original source are kept unchanged, so the release deals the same
        // damage type later.
        d.hits.add(new Object[]{target, source, amount});
        // Only the first captured hit schedules the release; later hits join the same batch
        // without moving it.
        if (d.releaseAt < 0) d.releaseAt = now + AbilityRuntime.ticks(d.ctx.ability().durationSeconds());
        ElementEffects.hit(d.ctx, ElementEffects.center(target), 4);
        // A true result tells the caller this hit was taken over and its damage deferred.
        return true;
    }

    /** Rhythm counts chained hits; five in a row grant the buff. */
    public static void rhythmHit(ServerPlayer owner) {
        Rhythm r = RHYTHM.get(owner.getUUID());
        long now = owner.serverLevel().getGameTime();
        // An expired Rhythm entry is left in the map and simply ignored here.
        if (r == null || now > r.expires) return;
        int window = TalentEffects.has(owner, "t07") ? 38 : 25;
        // Gaps of up to 25 ticks, or 38 with talent t07, extend the chain; for example hits at
        // 100, 120, 140, 160 and 180 reach 5, while a 30-tick gap without the talent resets the
        // count to 1.
        r.chain = now - r.lastHit <= window ? r.chain + 1 : 1;
        r.lastHit = now;
        if (r.chain >= 5) {
            Buff b = buff(owner);
            b.freeCooldown = true;
            b.multiplier = 1.5;
            // The Rhythm entry is removed once the buff is granted, so a fresh cast is needed for
            // another chain.
            RHYTHM.remove(owner.getUUID());
            SoulFx.burst(owner.serverLevel(), owner.position().add(0, 1, 0), 0xFFD84A, 0x35CFCC, SoulParticleOptions.STAR, 16, 0.2);
        }
    }

    /** Per-server-tick upkeep for timed Underside states. */
    public static void tick() {
        // Skips all work when none of the maps that tick processes has entries; MARKED, RHYTHM,
        // EDGE and NAMELESS are only read by the hooks.
        if (BUFFS.isEmpty() && SILENCES.isEmpty() && PAIN.isEmpty() && MOUNTAIN.isEmpty()
            && DELAYED.isEmpty() && SHADOWS.isEmpty()) return;
        SILENCES.removeIf(s -> s.ctx.level().getGameTime() >= s.end);
        for (Silence s : SILENCES) {
            // Each zone's ring is redrawn every 10 ticks of its own level's game time.
            if (s.ctx.level().getGameTime() % 10 == 0) {
                SoulFx.ring(s.ctx.level(), s.center, s.radius, 0x2B2433, s.ctx.palette().secondary(), SoulParticleOptions.RING, true);
            }
        }
        // Pain: release accumulated-damage ray.
        var pit = PAIN.entrySet().iterator();
        while (pit.hasNext()) {
            Pain p = pit.next().getValue();
            if (p.ctx.level().getGameTime() >= p.end) {
                pit.remove();
                // The beam aims along the owner's view up to 16 blocks when the record ends; with
                // no target or no stored damage, the stored damage is lost.
                LivingEntity target = Targeting.ray(p.ctx.owner(), 16);
                if (target != null && p.stored > 0) {
                    // Capped at the ability's damage value; 30 stored against a damage value of 20
                    // deals 20.
                    float dmg = (float) Math.min(p.ctx.ability().damage(), p.stored);
                    SoulFx.beam(p.ctx.level(), p.ctx.origin(), ElementEffects.center(target), 0xEF7895, p.ctx.palette().glow(), SoulParticleOptions.SHARD, 4.0);
                    AbilityService.hurt(p.ctx, target, dmg);
                }
            }
        }
        // Mountain: pull nearby targets toward the owner.
        var mit = MOUNTAIN.entrySet().iterator();
        while (mit.hasNext()) {
            var e = mit.next();
            ServerPlayer owner = findOwner(e.getKey());
            // An owner who is no longer on the server loses the Mountain entry here.
            if (owner == null || owner.serverLevel().getGameTime() >= e.getValue()) { mit.remove(); continue; }
            for (LivingEntity near : owner.level().getEntitiesOfClass(LivingEntity.class,
                new AABB(owner.blockPosition()).inflate(5), e2 -> Targeting.harmable(owner, e2))) {
                // Each harmable entity within the owner's block box grown by 5 gets 0.15 of
                // velocity per tick toward the owner.
                Vec3 pull = owner.position().subtract(near.position()).normalize().scale(0.15);
                near.setDeltaMovement(near.getDeltaMovement().add(pull));
                // Setting hurtMarked makes the server send the changed velocity to clients.
                near.hurtMarked = true;
            }
        }
        // Fold: release deferred hits.
        var dit = DELAYED.entrySet().iterator();
        while (dit.hasNext()) {
            Delayed d = dit.next().getValue();
            long now = d.ctx.level().getGameTime();
            if (d.releaseAt >= 0 && now >= d.releaseAt) {
                dit.remove();
                for (Object[] h : d.hits) {
                    LivingEntity target = (LivingEntity) h[0];
                    // Targets that died before the release are skipped, and their stored hit is
                    // dropped.
                    if (!target.isAlive()) continue;
                    AbilityService.hurtWith(d.ctx, target, (float) h[2], (DamageSource) h[1]);
                    ElementEffects.shatter(d.ctx, ElementEffects.center(target), 10);
                }
            } else if (d.releaseAt < 0 && now > d.expires) {
                dit.remove(); // no hit ever came: expire quietly
            }
        }
        // Shadow: periodic weak strike on a zone target.
        var sit = SHADOWS.entrySet().iterator();
        while (sit.hasNext()) {
            Shadow sh = sit.next().getValue();
            long now = sh.ctx.level().getGameTime();
            if (now >= sh.end || sh.ctx.owner().isRemoved()) { sit.remove(); continue; }
            // The strike interval follows the level's absolute game time modulo 40, not the time
            // since the cast, so the first strike can come sooner than 40 ticks.
            if (now % 40 == 0) {
                AbilitySpec primary = sh.ctx.spec().primary();
                LivingEntity target = Targeting.zone(sh.ctx.owner(), sh.ctx.owner().position(), sh.ctx.ability().radius(), 1)
                    .stream().findFirst().orElse(null);
                if (target != null) {
                    // Damage is the primary ability's damage scaled by this ability's damage
                    // value, at least 1; a primary of 8 with a value of 0.25 deals 2.
                    float dmg = (float) Math.max(1, primary.damage() * sh.ctx.ability().damage());
                    SoulFx.beam(sh.ctx.level(), sh.ctx.owner().position().add(0, 1, 0),
                        ElementEffects.center(target), 0x2B2433, sh.ctx.palette().glow(), SoulParticleOptions.WISP, 4.0);
                    AbilityService.hurt(sh.ctx, target, dmg);
                    ElementEffects.hit(sh.ctx, ElementEffects.center(target), 6);
                }
            }
        }
    }

    private static ServerPlayer findOwner(UUID id) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // Returns null when no server is running or the player is not online.
        return server == null ? null : server.getPlayerList().getPlayer(id);
    }

    /**
     * Drops every entry keyed by this player; Silence zones are not keyed by owner and stay until
     * they expire.
     */
    public static void forget(UUID player) {
        BUFFS.remove(player); MARKED.remove(player); PAIN.remove(player);
        MOUNTAIN.remove(player); DELAYED.remove(player); RHYTHM.remove(player);
        SHADOWS.remove(player); EDGE.remove(player); NAMELESS.remove(player);
    }

    /**
     * Empties all ten collections, including Silence zones and pending buffs.
     */
    public static void clearAll() {
        BUFFS.clear(); SILENCES.clear(); MARKED.clear(); PAIN.clear();
        MOUNTAIN.clear(); DELAYED.clear(); RHYTHM.clear(); SHADOWS.clear();
        EDGE.clear(); NAMELESS.clear();
    }
}
