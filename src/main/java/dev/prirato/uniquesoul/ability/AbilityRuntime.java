/*
 * Runs the stasis, holding, link and repeat principles on the server for combat, ultimate and
 * peaceful casts, and routes every other principle, plus combat casts aimed at SOUND, to
 * CatalogRuntime. A cast returns null when it goes through or a short reason key when it does not,
 * and usually leaves a record in one of the static maps or lists: frozen bodies, zones, holding
 * windows, links, tethers, repeats, last placements or scheduled actions. The event hooks feed
 * those records as damage, knockback, falls, projectiles and block placements arrive, and tick()
 * pins, expires, resolves and drains them before ticking the catalog runtime, traces and temporary
 * blocks. deliver() and schedule() defer effects through the SCHEDULED queue, which only tick()
 * runs. clearAll() and onOwnerGone() release state, and each reaches a different subset of it.
 */
package dev.prirato.uniquesoul.ability;

import dev.prirato.uniquesoul.embodiment.EmbodimentEntity;
import dev.prirato.uniquesoul.embodiment.EmbodimentService;
import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.Condition;
import dev.prirato.uniquesoul.generator.ContentSet;
import dev.prirato.uniquesoul.generator.Form;
import dev.prirato.uniquesoul.generator.ObjectKind;
import dev.prirato.uniquesoul.generator.Principle;
import dev.prirato.uniquesoul.generator.Range;
import dev.prirato.uniquesoul.player.DeviationEffects;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.profile.Element;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.EventHooks;

/**
 * Runtime for the principles stasis, holding, link and repeat.
 *
 * <p>Combat, ultimate and peaceful casts of other principles are handed to {@code CatalogRuntime}.</p>
 */
public final class AbilityRuntime {

    /**
     * All state and behaviour are static, so the class is never instantiated.
     */
    private AbilityRuntime() {
    }

    // ======================================================================== Combat / ultimate

    public static final int PLAYER_STOP_TICKS = 10;
    /**
     * Caps the owner hits a frozen body counts. onDamagePost, the ultimate stasis release and the
     * ultimate holding release all clamp to it.
     */
    public static final int MAX_STASIS_HITS = 10;
    /**
     * Ticks before a GAZE effect fires. At 20 ticks a second this is half a second.
     */
    public static final int GAZE_PREPARATION = 10;
    /**
     * Ticks before a DELAY effect fires, which is 1.5 seconds. deliver() also draws a smaller ring
     * halfway through.
     */
    public static final int DELAY_PREPARATION = 30;
    /**
     * Ticks between the owner's hit and the replay of a non-ultimate repeat.
     */
    public static final int REPEAT_DELAY = 30;
    /**
     * Once a PROJECTILE holding window has caught this many, onProjectileImpact lets further
     * projectiles through.
     */
    public static final int MAX_HELD_PROJECTILES = 4;

    /** Routes by declared principle; delegates the other principles to the catalog runtime. */
    static String combat(AbilityContext ctx) {
        // A null return from this method means the cast went through. Any string names the reason
        // it did not.
        AbilitySpec a = ctx.ability();
        // The chime plays before routing, so casts handed to the catalog runtime get it too. The
        // pitch varies between 0.7 and 1.1.
        ElementEffects.ownerSound(ctx.owner(), SoundEvents.AMETHYST_BLOCK_CHIME, 0.7f + ctx.level().random.nextFloat() * 0.4f);
        // SOUND objects always go to the catalog runtime, even under one of the four principles
        // handled here.
        if (a.object() == ObjectKind.SOUND || !OWN_PRINCIPLES.contains(a.principle())) {
            return CatalogRuntime.combat(ctx);
        }
        return switch (a.principle()) {
            case STASIS -> stasis(ctx);
            case HOLDING -> holding(ctx, false);
            case LINK -> link(ctx);
            case REPEAT -> repeat(ctx);
            // Only principles outside OWN_PRINCIPLES could reach this branch, and the check above
            // has already routed those away.
            default -> "invalid";
        };
    }

    /**
     * This set decides which casts combat, ultimate and peaceful keep here and which they hand to
     * CatalogRuntime.
     */
    private static final Set<Principle> OWN_PRINCIPLES = EnumSet.of(
            Principle.STASIS, Principle.HOLDING, Principle.LINK, Principle.REPEAT);

    /**
     * Converts a link or tether duration to ticks and lengthens it by a quarter when the owner's
     * growth talents contain "t09". For example, 4 seconds gives 80 ticks, or 100 ticks with the
     * talent.
     */
    private static int linkTicks(AbilityContext ctx, double seconds) {
        boolean knot = SoulService.data(ctx.owner())
                .growth().talents.contains("t09");
        return ticks(seconds * (knot ? 1.25 : 1.0));
    }

    /**
     * Ultimates act at once and do not go through deliver(), so they have no preparation delay and
     * cannot be cancelled with cancelPending. Unlike combat, there is no SOUND check here.
     */
    static String ultimate(AbilityContext ctx) {
        AbilitySpec a = ctx.ability();
        ServerPlayer owner = ctx.owner();
        if (!OWN_PRINCIPLES.contains(a.principle())) {
            return CatalogRuntime.ultimate(ctx);
        }
        // CLOSE ultimates center on the bearer. All others center on the aim point.
        Vec3 center = a.range() == Range.CLOSE
                ? ctx.bearer().position() : aimPoint(ctx);
        ElementEffects.ownerSound(owner, SoundEvents.BEACON_POWER_SELECT, 0.6f);
        switch (a.principle()) {
            case STASIS -> {
                // Lasts at least one second. For example, stopSeconds 0.3 still gives 20 ticks.
                int ticks = ticks(Math.max(1.0, a.stopSeconds()));
                SoulFx.dome(ctx.level(), center.add(0, 0.5, 0), a.radius(),
                        ctx.palette().glow(), ctx.palette().spark(), SoulParticleOptions.RUNE, 80);
                ElementEffects.zone(ctx, center, a.radius());
                // Players other than the owner are frozen only in true mode, through TimeStop, and
                // are not passed through Targeting.harmable. Other living entities must be
                // harmable and are frozen with resolve set, so resolveStasis runs on their
                // release.
                boolean trueStop = TimeStop.trueMode(ctx.level());
                // The box query is squared off, so the distance check trims it to a sphere of the
                // radius.
                for (LivingEntity e : ctx.level().getEntitiesOfClass(LivingEntity.class,
                        new AABB(center, center).inflate(a.radius()),
                        e -> e != owner && e.position().distanceTo(center) <= a.radius())) {
                    if (e instanceof ServerPlayer p) {
                        if (trueStop) {
                            TimeStop.freeze(ctx, p, ticks);
                        }
                    } else if (Targeting.harmable(owner, e)) {
                        freeze(ctx, e, ticks, true);
                    }
                }
                // Outside true mode, an open cube from TimeStop is placed instead of freezing
                // players.
                if (!trueStop) {
                    TimeStop.openCube(ctx, center, a.radius(), ticks);
                }
                // the zone also stops projectiles entering it for the same time
                ZONES.add(new Zone(ctx, center, a.radius(), ctx.level().getGameTime() + ticks,
                        ZoneKind.PROJECTILES));
            }
            case HOLDING -> {
                // One holding window per owner. This check answers before the holding() call can.
                if (HOLDING.containsKey(owner.getUUID())) {
                    return "busy";
                }
                // The ultimate flag makes onIncomingDamage store 80% of the damage, and
                // resolveHolding releases it on everything around the owner.
                return holding(ctx, false, true);
            }
            case LINK -> {
                List<LivingEntity> members = Targeting.zone(owner, center, a.radius(), a.targets());
                // A link needs at least two members, so a single entity in range fails.
                if (members.size() < 2) {
                    return "no_target";
                }
                ElementEffects.zone(ctx, center, a.radius());
                Link link = new Link(ctx, members, ctx.level().getGameTime() + linkTicks(ctx, a.durationSeconds()), false);
                // A share set here overrides the default formula in onLinkedDamage. The conductor
                // branch there uses 1.0 either way.
                link.share = "conductor".equals(a.resonance()) ? 1.0 : 0.7;
                LINKS.add(link);
                for (LivingEntity m : members) {
                    ElementEffects.onTransfer(ctx, m);
                    m.addEffect(new MobEffectInstance(MobEffects.GLOWING,
                            ticks(a.durationSeconds()), 0, false, false, false));
                }
            }
            case REPEAT -> {
                // An ultimate repeat has no nodes. onOwnerHit does not consume it, so it fires on
                // every hit until tick() expires it.
                REPEATS.put(owner.getUUID(), new Repeat(ctx, ctx.level().getGameTime()
                        + ticks(a.durationSeconds()), List.of(), true));
                ElementEffects.echo(ctx, owner.position());
                SoulFx.shockwave(ctx.level(), owner.position(), 0.5,
                        ctx.palette().secondary(), ctx.palette().spark(), SoulParticleOptions.RING);
            }
            default -> {
                return "invalid";
            }
        }
        // Reached by the STASIS, LINK and REPEAT branches once their effects are in place.
        return null;
    }

    // -------------------------------------------------------------------- shared acquisition

    /** Targets for an ability, at most {@code limit}; a swarm is further capped by its living units. */
    static List<LivingEntity> acquire(AbilityContext ctx, int limit) {
        // Targets come from the zone around center() for unfocused ZONE arts, otherwise from
        // aimTarget(), and a swarm may add neighbours of the chosen target.
        AbilitySpec a = ctx.ability();
        int cap = limit;
        if (ctx.spec().swarm()) {
            // A swarm's cap follows its living units but never drops below one. For example, limit
            // 5 with 2 alive units gives 2, and with 0 alive units gives 1.
            cap = Math.max(1, Math.min(limit, EmbodimentService.aliveUnits(ctx.owner())));
        }
        // ZONE arts without a focus take everything in the area around the center
        if (a.condition() == Condition.ZONE && ctx.focus() == null) {
            // The zone radius is at least 1.5 blocks, so a radius-0 ability still catches adjacent
            // targets.
            return Targeting.zone(ctx.owner(), center(ctx), Math.max(1.5, a.radius()), cap);
        }
        LivingEntity target = aimTarget(ctx);
        if (target == null) {
            // No target gives an empty list, which callers turn into "no_target".
            return List.of();
        }
        if (ctx.spec().swarm() && cap > 1) {
            List<LivingEntity> result = new ArrayList<>(List.of(target));
            // Neighbours within 4 blocks of the target are added, excluding the target itself. The
            // break below keeps the total at the cap. For example, cap 3 gives the target plus at
            // most two neighbours.
            for (LivingEntity near : Targeting.zone(ctx.owner(), target.position(),
                    4.0, cap, e -> e != target && Targeting.harmable(ctx.owner(), e))) {
                if (result.size() >= cap) {
                    break;
                }
                result.add(near);
            }
            return result;
        }
        return List.of(target);
    }

    /**
     * Tries sources in a fixed order: a live focus, then the focus point, then the remote
     * embodiment, then a bearer other than the owner, then the owner's own ray. It returns null
     * when the chosen source finds nothing.
     */
    static LivingEntity aimTarget(AbilityContext ctx) {
        AbilitySpec a = ctx.ability();
        if (ctx.focus() != null && ctx.focus().isAlive()) {
            return ctx.focus();
        }
        if (ctx.focusPoint() != null) {
            // Takes the first entity Targeting.zone reports within at least 2 blocks of the focus
            // point.
            return Targeting.zone(ctx.owner(), ctx.focusPoint(), Math.max(2.0, a.radius()), 1).stream()
                    .findFirst().orElse(null);
        }
        if (ctx.remote()) {
            // the looked-at entity if it is within reach of the embodiment, else the nearest one to it
            Vec3 from = ctx.embodiment().position();
            // The ray always runs 48 blocks from the owner. Reach is measured from the embodiment,
            // not from the owner.
            LivingEntity looked = Targeting.ray(ctx.owner(), 48.0);
            if (looked != null && looked.position().distanceTo(from) <= a.reach()) {
                return looked;
            }
            return Targeting.zone(ctx.owner(), from, a.reach(), 1).stream().findFirst().orElse(null);
        }
        LivingEntity bearer = ctx.bearer();
        // When someone other than the owner bears the ability, the target is looked for around the
        // bearer within at least 3 blocks.
        if (bearer != ctx.owner()) {
            return Targeting.zone(ctx.owner(), bearer.position(), Math.max(3.0, a.reach()), 1)
                    .stream().findFirst().orElse(null);
        }
        return Targeting.ray(ctx.owner(), a.reach());
    }

    /**
     * Follows the same preference order as aimTarget() but yields a position. In remote mode with
     * no target, it falls back on the embodiment's own position.
     */
    static Vec3 aimPoint(AbilityContext ctx) {
        AbilitySpec a = ctx.ability();
        if (ctx.focus() != null && ctx.focus().isAlive()) {
            return ctx.focus().position();
        }
        if (ctx.focusPoint() != null) {
            return ctx.focusPoint();
        }
        if (ctx.remote()) {
            LivingEntity target = aimTarget(ctx);
            return target != null ? target.position() : ctx.embodiment().position();
        }
        if (ctx.bearer() != ctx.owner()) {
            return ctx.bearer().position();
        }
        // Without a focus or another bearer, the point is where the owner's look meets the world
        // within reach.
        return Targeting.lookPoint(ctx.owner(), a.reach());
    }

    /**
     * Picks the center for area effects. An explicit focus wins, then a remote embodiment, then
     * the look point for item-delivered zones. Other zones sit on the bearer, and non-zone
     * abilities use aimPoint().
     */
    static Vec3 center(AbilityContext ctx) {
        if (ctx.focus() != null || ctx.focusPoint() != null) {
            return aimPoint(ctx);
        }
        if (ctx.remote()) {
            return ctx.embodiment().position();
        }
        // an item-delivered zone is centered where the owner looks
        if (ctx.ability().delivery() == Form.ITEM
                && ctx.ability().condition() == Condition.ZONE) {
            return Targeting.lookPoint(ctx.owner(), ctx.ability().reach());
        }
        return ctx.ability().condition() == Condition.ZONE ? ctx.bearer().position() : aimPoint(ctx);
    }

    // ------------------------------------------------------------- shape + time

    /**
     * Delivers the ability's shape at {@code at} then runs the effect.
     * GAZE = preparation + beam, DELAY = preparation + bloom + effect,
     * ZONE / TARGET = immediate shape + effect.
     */
    static void deliver(AbilityContext ctx, Vec3 at, Runnable action) {
        // Draws the shape now and runs the action either inline or after the preparation plus
        // deviation delay. A delayed action is registered in PENDING so cancelPending can drop it.
        AbilitySpec a = ctx.ability();
        // preparation windows by condition
        int prep = a.condition() == Condition.GAZE ? GAZE_PREPARATION
                : a.condition() == Condition.DELAY ? DELAY_PREPARATION : 0;
        // embodied units gesture toward the target while the effect forms
        if (ctx.embodiment() != null && a.delivery() != Form.FORMLESS && a.delivery() != Form.ARMOR) {
            // Formless and armor deliveries make no gesture. The other forms move toward a point
            // based on the target.
            Vec3 approach = at;
            if (a.delivery() == Form.HUMANOID) {
                Vec3 d = ctx.embodiment().position().subtract(at);
                // A HUMANOID stops one block short of the target on its own side. If it is within
                // a block already, it aims at the target itself.
                approach = d.lengthSqr() > 1 ? at.add(d.normalize().scale(1.0)) : at;
            }
            if (a.delivery() == Form.BLOCK) {
                approach = ctx.embodiment().position();
            }
            // The gesture lasts the preparation plus 6 ticks for GAZE (16 in total), or plus 10
            // otherwise. For example, DELAY gives 40 and TARGET gives 10.
            ctx.embodiment().gesture(approach.add(0, 0.2, 0), prep + (a.condition() == Condition.GAZE ? 6 : 10));
        }
        if (ctx.spec().swarm()) {
            for (EmbodimentEntity unit : EmbodimentService.units(ctx.owner())) {
                if (unit != ctx.embodiment() && !unit.downed() && a.delivery() != Form.BLOCK) {
                    // Each other unit gets an offset from its number: x is (unit % 3 − 1) × 0.6
                    // and z is ±0.3 by parity. For example, unit 4 gestures at x+0, z−0.3.
                    unit.gesture(at.add((unit.unit() % 3 - 1) * 0.6, 0.4, (unit.unit() % 2) * 0.6 - 0.3),
                            prep + 10);
                }
            }
        }
        // extra delay from the owner's deviation
        int delay = prep + DeviationEffects.delayTicks(ctx.owner());
        // A TARGET ability with no deviation delay draws no shape here and runs its action inline
        // below.
        if (a.condition() == Condition.GAZE) {
            ElementEffects.beam(ctx, ctx.origin(), at.add(0, 1, 0));
        } else if (a.condition() == Condition.ZONE) {
            ElementEffects.zone(ctx, at, Math.max(1.5, a.radius()));
        } else if (a.condition() == Condition.DELAY) {
            ElementEffects.zone(ctx, at, Math.max(1.0, a.radius()));
            // A second, smaller ring (60% of the radius, at least 0.6) appears halfway through the
            // preparation. For the 30-tick DELAY, that is at tick 15.
            schedule(ctx.level(), prep / 2, () -> ElementEffects.zone(ctx, at, Math.max(0.6, a.radius() * 0.6)));
        }
        // Only one pending entry per owner is kept, so a newer delayed cast replaces the older
        // entry and cancelPending can reach only the newest one.
        if (delay > 0) {
            UUID owner = ctx.owner().getUUID();
            Scheduled scheduled = schedule(ctx.level(), delay, () -> {
                // The identity check clears the entry only if it still belongs to this cast, so a
                // later cast's entry survives when an earlier action fires.
                PENDING.computeIfPresent(owner, (id, p) -> p.ctx == ctx ? null : p);
                action.run();
            });
            PENDING.put(owner, new Pending(scheduled, ctx));
        } else {
            action.run();
        }
    }

    /** Abilities whose effect is scheduled but has not run yet, by owner. */
    private static final Map<UUID, Pending> PENDING = new HashMap<>();

    /** Cancels the owner's pending ability, if any, and sets a quarter of its cooldown. */
    public static boolean cancelPending(ServerPlayer owner) {
        // The entry is removed from PENDING first. Cancelling succeeds only if the action is still
        // in SCHEDULED, and tick() takes it out of SCHEDULED before running it.
        Pending pending = PENDING.remove(owner.getUUID());
        if (pending != null && SCHEDULED.remove(pending.scheduled)) {
            String key = pending.ctx.ability().slot();
            SoulData data = SoulService.data(owner);
            long now = owner.server.overworld().getGameTime();
            // The cooldown is set from now, using integer division and overworld time. For
            // example, a 200-tick cooldown becomes 50 ticks.
            data.setCooldownEnd(key, now + pending.ctx.ability().cooldownTicks() / 4); // a shortened cooldown
            AbilityService.syncCooldowns(owner);
            ElementEffects.echo(pending.ctx, owner.position());
            return true;
        }
        return false;
    }

    /**
     * Pairs the queued action with the cast, so cancelPending can find the slot and cooldown.
     */
    private record Pending(Scheduled scheduled, AbilityContext ctx) {
    }

    // ----------------------------------------------------------------------- STASIS

    private static String stasis(AbilityContext ctx) {
        // Projectile objects make a stopping zone and space objects make a trap. Everything else
        // freezes the first target and slows and hits the rest.
        AbilitySpec a = ctx.ability();
        // a zone that stops incoming projectiles
        if (a.object() == ObjectKind.PROJECTILE) {
            // Zone-condition casts sit at center(). Other casts sit at the aim point, evaluated
            // once at cast time.
            Vec3 at = a.condition() == Condition.ZONE ? center(ctx) : aimPoint(ctx);
            // The game time is read inside the action, so the zone's lifetime starts when the
            // preparation ends, not when the cast is made.
            deliver(ctx, at, () -> ZONES.add(new Zone(ctx, at, Math.max(1.5, a.radius()),
                    ctx.level().getGameTime() + ticks(a.durationSeconds()), ZoneKind.PROJECTILES)));
            return null;
        }
        // a trap that freezes the first target to enter it
        if (a.object() == ObjectKind.SPACE) {
            Vec3 at = a.condition() == Condition.ZONE ? center(ctx) : aimPoint(ctx);
            deliver(ctx, at, () -> ZONES.add(new Zone(ctx, at, Math.max(1.5, a.radius()),
                    ctx.level().getGameTime() + ticks(Math.max(2.0, a.durationSeconds())), ZoneKind.TRAP)));
            return null;
        }
        // a BLOCK stasis takes only grounded targets in the area
        List<LivingEntity> targets = a.object() == ObjectKind.BLOCK
                ? Targeting.zone(ctx.owner(), center(ctx), Math.max(1.5, a.radius()),
                        Math.max(1, a.targets()),
                        e -> Targeting.harmable(ctx.owner(), e) && standing(e))
                : acquire(ctx, Math.max(1, a.targets()));
        // Both target sources can come back empty, and the cast then fails without using
        // deliver().
        if (targets.isEmpty()) {
            return "no_target";
        }
        // The list order decides who is frozen. Only the first target gets the stasis, and the
        // rest are merely slowed and hit.
        LivingEntity first = targets.get(0);
        deliver(ctx, first.position(), () -> {
            // The first target may die during the preparation, and freezing it is then skipped.
            // The others are still hit.
            if (first.isAlive()) {
                // Freezes for at least half a second (10 ticks), with resolve set so the release
                // triggers resolveStasis.
                freeze(ctx, first, ticks(Math.max(0.5, a.stopSeconds())), true);
            }
            for (int i = 1; i < targets.size(); i++) {
                // The secondary targets are slowed for at least one second and take the ability
                // damage through onHit.
                ElementEffects.slow(targets.get(i), ticks(Math.max(1.0, a.controlSeconds())), 1);
                ElementEffects.onHit(ctx, targets.get(i), a.damage());
            }
        });
        return null;
    }

    /** On the ground or standing right above a solid block. */
    static boolean standing(Entity e) {
        // The block probed is 0.1 below the feet, so a body standing on solid ground counts even
        // when onGround() is false.
        return e.onGround() || e.level().getBlockState(
                BlockPos.containing(e.getX(), e.getY() - 0.1, e.getZ())).isSolid();
    }

    /** A frozen entity with the state to restore when it is released. */
    private static final class Frozen {
        /**
         * The cast that caused the freeze. It is null when freeze() was called without one, and
         * then no dome is drawn and nothing is resolved.
         */
        final AbilityContext ctx;
        final Entity entity;
        /**
         * The anchor position. tick() moves a non-player back here whenever anything shifts it.
         */
        final Vec3 pos;
        final Vec3 savedVelocity;
        /**
         * The flag values from before the freeze. unfreeze() puts them back.
         */
        final boolean savedNoGravity;
        final boolean savedNoAi;
        final long end;
        /**
         * Whether resolveStasis runs on release. clearAll() turns it off.
         */
        boolean resolve;
        /**
         * Counts the owner's direct hits while frozen, up to MAX_STASIS_HITS. The count raises the
         * release damage.
         */
        int hits;

        Frozen(AbilityContext ctx, Entity entity, Vec3 pos, Vec3 savedVelocity, boolean savedNoGravity, boolean savedNoAi, long end, boolean resolve) {
            this.ctx = ctx;
            this.entity = entity;
            this.pos = pos;
            this.savedVelocity = savedVelocity;
            this.savedNoGravity = savedNoGravity;
            this.savedNoAi = savedNoAi;
            this.end = end;
            this.resolve = resolve;
        }
    }

    /** A stasis area: stops projectiles, or freezes the first target that enters it. */
    private static final class Zone {
        final AbilityContext ctx;
        final Vec3 center;
        final double radius;
        /**
         * Not final, because a trap that springs shortens its lifetime to ten more ticks.
         */
        long end;
        final ZoneKind kind;
        /**
         * Set once a trap has caught its target, so it never springs twice.
         */
        boolean triggered;

        Zone(AbilityContext ctx, Vec3 center, double radius, long end, ZoneKind kind) {
            this.ctx = ctx;
            this.center = center;
            this.radius = radius;
            this.end = end;
            this.kind = kind;
        }
    }

    /**
     * Key in the entity's persistent data holding the saved AI and gravity flags. onEntityJoin
     * reads it when the in-memory record is gone.
     */
    static final String FROZEN_TAG = "uniquesoul_frozen";
    /**
     * Keyed by entity UUID, so an entity holds at most one freeze at a time.
     */
    private static final Map<UUID, Frozen> FROZEN = new HashMap<>();
    /**
     * Every live stasis zone, for any owner. tick() scans and expires them.
     */
    private static final List<Zone> ZONES = new ArrayList<>();

    /** Freezes an entity in place. Players go through Control DR and are only slowed. */
    public static void freeze(AbilityContext ctx, Entity entity, int requested, boolean resolve) {
        // A second freeze on an entity already frozen is ignored rather than extended.
        if (FROZEN.containsKey(entity.getUUID())) {
            return;
        }
        // Only players pass through ControlDR. A result of zero or less means they are immune for
        // now, and nothing is recorded.
        int ticks = entity instanceof Player p ? ControlDR.apply(p, requested) : requested;
        if (ticks <= 0) {
            return;
        }
        long now = entity.level().getGameTime();
        // The state is captured before anything changes, so the saved flags and velocity are the
        // entity's own. Non-mobs save false for AI.
        Frozen f = new Frozen(ctx, entity, entity.position(), entity.getDeltaMovement(),
                entity.isNoGravity(), entity instanceof Mob m && m.isNoAi(), now + ticks, resolve);
        if (entity instanceof Player player) {
            // players are not held in place: a short heavy slow, then a lighter one
            int stop = Math.min(PLAYER_STOP_TICKS, ticks);
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, stop, 6, false, true, true));
            if (ticks > stop) {
                // The cast assumes the entity is in a server level, which all callers here
                // provide.
                schedule((ServerLevel) entity.level(), stop, () -> player.addEffect(new MobEffectInstance(
                        MobEffects.MOVEMENT_SLOWDOWN, ticks - stop, 1, false, true, true)));
            }
        } else {
            // Non-players are really held. AI and gravity are turned off and velocity is zeroed,
            // and tick() keeps re-pinning the position.
            if (entity instanceof Mob m2) {
                m2.setNoAi(true);
            }
            entity.setNoGravity(true);
            entity.setDeltaMovement(Vec3.ZERO);
            CompoundTag saved = new CompoundTag();
            saved.putBoolean("no_ai", f.savedNoAi);
            saved.putBoolean("no_gravity", f.savedNoGravity);
            entity.getPersistentData().put(FROZEN_TAG, saved); // lets the flags be restored after an unload
        }
        // Players are also recorded, so isFrozen, the hit counting and the release still apply to
        // them even though they are not pinned.
        FROZEN.put(entity.getUUID(), f);
        if (ctx != null) {
            ElementEffects.dome(ctx, entity);
        }
    }

    /**
     * Players had no flags changed, so only the resolution applies to them. Other entities get
     * their saved flags back and the persistent tag removed.
     */
    private static void unfreeze(Frozen f) {
        Entity e = f.entity;
        if (!(e instanceof Player)) {
            if (e instanceof Mob m) {
                m.setNoAi(f.savedNoAi);
            }
            e.setNoGravity(f.savedNoGravity);
            e.getPersistentData().remove(FROZEN_TAG);
            // a living body drifts awake gently
            e.setDeltaMovement(e instanceof Projectile ? Vec3.ZERO : f.savedVelocity.scale(0.2));
            // Marks the entity so the new velocity is sent to clients.
            e.hurtMarked = true;
        }
        // Resolution needs a live living entity, a cast, and resolve still set.
        if (f.resolve && f.ctx != null && e instanceof LivingEntity living && living.isAlive()) {
            resolveStasis(f.ctx, living, f.hits);
        }
    }

    /**
     * Turns the stored hit count into the release effect. Ultimates scale hardest, followed by the
     * frozen-time and still-fire resonances, and every other case goes to
     * ElementEffects.onResolve.
     */
    private static void resolveStasis(AbilityContext ctx, LivingEntity target, int hits) {
        AbilitySpec a = ctx.ability();
        // ultimate: damage grows with the hits stored while frozen
        if ("ultimate".equals(a.slot())) {
            int stored = Math.min(MAX_STASIS_HITS, hits);
            // Each stored hit adds the full base damage once more. For example, damage 4 with 3
            // hits gives 4 × 4 = 16, and the cap of 10 hits gives 44.
            double damage = a.damage() * (1 + stored * 1.0);
            if (a.element() == Element.FROST || ContentSet.FROZEN_TIME.equals(a.resonance())) {
                AbilityService.hurtWith(ctx, target, (float) damage, ctx.level().damageSources().freeze());
                // The freeze time is set beyond the amount needed to freeze, plus 60 ticks and 10
                // per hit. For example, 3 hits gives 90 extra ticks.
                target.setTicksFrozen(target.getTicksRequiredToFreeze()
                        + 60 + stored * 10);
            } else {
                AbilityService.hurt(ctx, target, (float) damage);
                ElementEffects.onHit(ctx, target, damage);
            }
            ElementEffects.slow(target, ticks(Math.max(2, a.controlSeconds())), 3);
            // The shatter count grows with the hits: 20 plus 6 per hit.
            ElementEffects.shatter(ctx, ElementEffects.center(target), 20 + stored * 6);
            return;
        }
        if (ContentSet.FROZEN_TIME.equals(a.resonance())) {
            // freeze damage grows with the stored hits, capped at 2.5x the ability damage
            double damage = Math.min(a.damage() * 2.5,
                    a.damage() * (0.6 + 0.3 * hits));
            AbilityService.hurtWith(ctx, target, (float) damage, ctx.level().damageSources().freeze());
            target.setTicksFrozen(target.getTicksRequiredToFreeze() + 40 + hits * 10);
            // The slow lasts half a second longer per hit, and its strength is 1 + hits / 3 in
            // integer division, capped at 3. Hits 0–2 give 1, 3–5 give 2 and 6 or more give 3.
            ElementEffects.slow(target, ticks(Math.max(2, a.controlSeconds()) + hits * 0.5), Math.min(3, 1 + hits / 3));
            ElementEffects.shatter(ctx, ElementEffects.center(target), 24 + hits * 6);
            ctx.level().playSound(null, target.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 0.8f, 1.4f);
        } else if ("still_fire".equals(a.resonance())) {
            // bursts into fire that damages and ignites the target and its neighbours
            for (LivingEntity near : Targeting.zone(ctx.owner(), target.position(), 3.0, 4)) {
                AbilityService.hurt(ctx, near, (float) (a.damage() * (near == target ? 1.0 + 0.2 * hits : 0.5)));
                near.igniteForSeconds(3 + hits / 2);
            }
            ElementEffects.shatter(ctx, ElementEffects.center(target), 36);
            ElementEffects.zone(ctx, target.position(), 3.0);
        } else {
            // The plain case slows only when the ability has control time. The rest goes to
            // onResolve with the raw hit count.
            if (a.controlSeconds() > 0) {
                ElementEffects.slow(target, ticks(a.controlSeconds()), 1);
            }
            ElementEffects.onResolve(ctx, target, hits, a.damage());
        }
    }

    // ------------------------------------------------------------------- HOLDING

    private static final class Holding {
        /**
         * A window in which the owner stores what comes at them. stored grows from damage,
         * knockback and falls, and projectiles counts caught projectiles. Both are spent by
         * resolveHolding.
         */
        final AbilityContext ctx;
        final boolean peaceful;
        final long end;
        double stored;
        int projectiles;
        /**
         * Set after construction by the ultimate overload. It changes both the absorption rate and
         * the release.
         */
        boolean ultimate;

        Holding(AbilityContext ctx, boolean peaceful, long end) {
            this.ctx = ctx;
            this.peaceful = peaceful;
            this.end = end;
        }
    }

    /**
     * One window per owner UUID, shared by combat, ultimate and peaceful casts.
     */
    private static final Map<UUID, Holding> HOLDING = new HashMap<>();

    /**
     * The combat and peaceful entry point, which never opens an ultimate window.
     */
    private static String holding(AbilityContext ctx, boolean peaceful) {
        return holding(ctx, peaceful, false);
    }

    private static String holding(AbilityContext ctx, boolean peaceful, boolean ultimate) {
        AbilitySpec a = ctx.ability();
        UUID id = ctx.owner().getUUID();
        if (HOLDING.containsKey(id)) {
            // An open window blocks a new one of any kind until tick() resolves the old one.
            return "busy"; // one holding window at a time
        }
        // Peaceful windows use their own duration with no floor. Combat windows last at least one
        // second.
        double seconds = peaceful ? a.peacefulDurationSeconds() : Math.max(1, a.durationSeconds());
        Holding window = new Holding(ctx, peaceful, ctx.level().getGameTime() + ticks(seconds));
        window.ultimate = ultimate;
        HOLDING.put(id, window);
        if (ctx.embodiment() != null) {
            ctx.embodiment().gesture(ctx.owner().position().add(0, 1.0, 0), 8);
        }
        // The opening vortex. tick() redraws it every fourth tick while the window stays open.
        ElementEffects.vortex(ctx, ctx.owner().position(), ctx.level().getGameTime());
        return null;
    }

    /**
     * Called by tick() after the window has left HOLDING, so a new window can be opened during the
     * release.
     */
    private static void resolveHolding(Holding h) {
        AbilityContext ctx = h.ctx;
        AbilitySpec a = ctx.ability();
        ServerPlayer owner = ctx.owner();
        // Peaceful windows release nothing. A dead owner's store is simply dropped.
        if (h.peaceful || !owner.isAlive()) {
            return;
        }
        // ultimate: the stored amount is released on everything around the owner
        if (h.ultimate) {
            // The released damage lies between 2 and the ability damage. For example, with damage
            // 10, stored 15 gives 10 and stored 1 gives 2. If the ability damage is below 2, it
            // wins.
            double damage = Math.min(a.damage(), Math.max(2, h.stored));
            ElementEffects.shatter(ctx, owner.position().add(0, 1, 0), 40);
            for (LivingEntity t : Targeting.zone(owner, owner.position(), a.radius(), a.targets())) {
                // The stored amount also becomes a hit count of half its value, capped at
                // MAX_STASIS_HITS, for the element's resolve effect.
                ElementEffects.onResolve(ctx, t, (int) Math.min(MAX_STASIS_HITS, h.stored / 2), damage);
                Vec3 push = t.position().subtract(owner.position()).normalize().scale(1.2);
                t.push(push.x, 0.4, push.z);
                t.hurtMarked = true;
            }
            return;
        }
        switch (a.object()) {
            // the caught projectiles are returned as one hit
            case PROJECTILE -> {
                if (h.projectiles == 0) {
                    return;
                }
                List<LivingEntity> targets = acquire(ctx, Math.max(1, a.targets()));
                // Every target takes the full total, which is not split between them. For example,
                // 3 projectiles at damage 5 give min(10, 15) = 10 each.
                double total = Math.min(a.damage() * 2, a.damage() * h.projectiles);
                for (LivingEntity t : targets) {
                    ElementEffects.trail(ctx, ctx.origin(), ElementEffects.center(t));
                    AbilityService.hurt(ctx, t, (float) total);
                    ElementEffects.onHit(ctx, t, total);
                }
            }
            // the stored impulse launches the owner
            case IMPULSE -> dash(ctx, Math.min(10, a.reach() + h.stored), a.damage() + Math.min(4, h.stored));
            // otherwise the stored damage returns on the targets;
            // "smoldering_shell" releases it as a dash
            default -> {
                if ("smoldering_shell".equals(a.resonance())) {
                    // The dash is 6 blocks, with damage clamped between 1 and the ability damage.
                    // The break leaves the switch before the targeted release.
                    dash(ctx, 6, Math.min(a.damage(), Math.max(1, h.stored)));
                    break;
                }
                double damage = Math.min(a.damage(), Math.max(1, h.stored));
                for (LivingEntity t : acquire(ctx, Math.max(1, a.targets()))) {
                    if (a.controlSeconds() > 0) {
                        ElementEffects.slow(t, ticks(a.controlSeconds()), 1);
                    }
                    // The hit count passed on is half the stored amount, capped at 5, lower than
                    // the ultimate's cap.
                    ElementEffects.onResolve(ctx, t, (int) Math.min(5, h.stored / 2), damage);
                }
            }
        }
    }

    /**
     * Launches the owner along their horizontal look and hits every harmable living entity in a
     * box between the start and the computed end, all at the moment of launch.
     */
    private static void dash(AbilityContext ctx, double distance, double damage) {
        ServerPlayer owner = ctx.owner();
        Vec3 dir = owner.getLookAngle().multiply(1, 0, 1).normalize();
        if (dir.lengthSqr() < 0.0001) {
            // Looking straight up or down leaves no horizontal component, so the body's yaw
            // supplies the direction.
            dir = Vec3.directionFromRotation(0, owner.getYRot());
        }
        Vec3 start = owner.position();
        Vec3 end = start.add(dir.scale(distance));
        // The launch speed is 0.35 per block, capped at 2.5, plus a small lift. For example, a
        // 6-block dash gives 2.1.
        owner.setDeltaMovement(dir.scale(Math.min(2.5, distance * 0.35)).add(0, 0.25, 0));
        owner.hurtMarked = true;
        // The box is inflated by 1.5 blocks around the straight line. Blocks in the way do not
        // shorten it.
        AABB path = new AABB(start, end).inflate(1.5);
        for (LivingEntity t : owner.level().getEntitiesOfClass(LivingEntity.class, path,
                e -> Targeting.harmable(owner, e))) {
            AbilityService.hurt(ctx, t, (float) damage);
            ElementEffects.onHit(ctx, t, damage);
            if ("smoldering_shell".equals(ctx.ability().resonance())) {
                t.igniteForSeconds(4f);
            }
        }
        ElementEffects.trail(ctx, start.add(0, 0.5, 0), end.add(0, 0.5, 0));
    }

    // ------------------------------------------------------------------- LINK

    // Linked entities share damage: a part of what one takes is dealt to the others.
    // A signal link pulses instead, at most once a second.
    private static final class Link {
        final AbilityContext ctx;
        final List<LivingEntity> members;
        final long end;
        final boolean signal;
        /**
         * Starts far in the past, so the first signal pulse is never throttled.
         */
        long lastPulse = -100;
        /**
         * Zero means onLinkedDamage derives the share from the ability damage. The ultimate sets
         * 0.7, or 1.0 for the conductor resonance.
         */
        double share;

        Link(AbilityContext ctx, List<LivingEntity> members, long end, boolean signal) {
            this.ctx = ctx;
            // The members are copied. Dead members stay in the list, and alive() filters them out
            // on each use.
            this.members = new ArrayList<>(members);
            this.end = end;
            this.signal = signal;
        }

        boolean contains(LivingEntity e) {
            return members.contains(e);
        }

        List<LivingEntity> alive() {
            return members.stream().filter(m -> m.isAlive() && !m.isRemoved()).toList();
        }
    }

    /**
     * Every live link, for any owner. Links never replace each other, so one owner can hold
     * several.
     */
    private static final List<Link> LINKS = new ArrayList<>();

    private static String link(AbilityContext ctx) {
        AbilitySpec a = ctx.ability();
        // Asks for at least two targets. A swarm or zone may still return only one, and then
        // neighbours are added below.
        List<LivingEntity> members = new ArrayList<>(acquire(ctx, Math.max(2, a.targets())));
        if (members.isEmpty()) {
            return "no_target";
        }
        if (a.condition() != Condition.ZONE) {
            // Non-zone links fill up with entities within 6 blocks of the first member. The
            // contains check keeps a member from being added twice.
            for (LivingEntity near : Targeting.zone(ctx.owner(), members.get(0).position(), 6.0, Math.max(2, a.targets()))) {
                if (members.size() >= Math.max(2, a.targets())) {
                    break;
                }
                if (!members.contains(near)) {
                    members.add(near);
                }
            }
        }
        if (members.size() < 2) {
            return "no_target";
        }
        LivingEntity first = members.get(0);
        deliver(ctx, first.position(), () -> {
            // The link is built inside the delivered action, so its lifetime starts when the
            // preparation ends. SIGNAL objects make it pulse instead of sharing damage.
            Link link = new Link(ctx, members, ctx.level().getGameTime() + linkTicks(ctx, Math.max(2, a.durationSeconds())), a.object() == ObjectKind.SIGNAL);
            LINKS.add(link);
            for (LivingEntity m : members) {
                ElementEffects.onTransfer(ctx, m);
                // The glow uses the plain duration, so with the "t09" bonus the link can outlast
                // the glow.
                m.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks(Math.max(2, a.durationSeconds())), 0, false, false, false));
            }
        });
        return null;
    }

    private static void onLinkedDamage(LivingEntity victim, float amount) {
        // Iterates a copy, so links added or removed while the shared damage is dealt do not
        // disturb the loop. A victim in several links passes damage along each one.
        for (Link link : new ArrayList<>(LINKS)) {
            if (!link.contains(victim)) {
                continue;
            }
            AbilityContext ctx = link.ctx;
            AbilitySpec a = ctx.ability();
            long now = ctx.level().getGameTime();
            if (link.signal) {
                // A signal link pulses at most once per 20 ticks, whatever the damage. Each other
                // member takes half the ability damage, at least 1.
                if (now - link.lastPulse < 20) {
                    continue;
                }
                link.lastPulse = now;
                for (LivingEntity other : link.alive()) {
                    if (other != victim) {
                        ElementEffects.slow(other, ticks(Math.max(1, a.controlSeconds())), 1);
                        AbilityService.hurt(ctx, other, (float) Math.max(1, a.damage() * 0.5));
                        ElementEffects.pulse(ctx, ElementEffects.center(victim), ElementEffects.center(other));
                        ElementEffects.onTransfer(ctx, other);
                    }
                }
                continue;
            }
            // "conductor" shares the whole amount with a higher cap
            boolean conductor = "conductor".equals(a.resonance());
            // The default share is 0.3 plus 0.05 per point of ability damage, at most 0.6. For
            // example, damage 4 gives 0.5 and damage 6 or more gives 0.6.
            double share = conductor ? 1.0 : (link.share > 0 ? link.share : Math.min(0.6, 0.3 + 0.05 * a.damage()));
            // The share is capped at the ability damage, or twice that for the conductor. For
            // example, taking 10 with share 0.5 and damage 4 passes on 4.
            float shared = (float) Math.min(amount * share, conductor ? a.damage() * 2 : a.damage());
            for (LivingEntity other : link.alive()) {
                if (other != victim) {
                    AbilityService.hurt(ctx, other, shared);
                    ElementEffects.pulse(ctx, ElementEffects.center(victim), ElementEffects.center(other));
                    ElementEffects.onTransfer(ctx, other);
                }
            }
        }
    }

    // ------------------------------------------------------------------------ REPEAT

    private static final List<Scheduled> SCHEDULED = new ArrayList<>();

    /**
     * The delay is counted in that level's game time. A delay of 0 runs on the next tick() call,
     * never inline.
     */
    static Scheduled schedule(ServerLevel level, int delay, Runnable action) {
        Scheduled s = new Scheduled(level, level.getGameTime() + delay, action);
        SCHEDULED.add(s);
        return s;
    }

    /** A stored repeat: the owner's next hit on a target replays the ability after a delay. */
    private static final class Repeat {
        final AbilityContext ctx;
        final long end;
        /**
         * Node positions for BLOCK repeats. They are empty for every other object kind.
         */
        final List<Vec3> nodes;
        final boolean ultimate;

        Repeat(AbilityContext ctx, long end, List<Vec3> nodes, boolean ultimate) {
            this.ctx = ctx;
            this.end = end;
            this.nodes = nodes;
            this.ultimate = ultimate;
        }
    }

    /**
     * One repeat per owner. A new repeat cast replaces the stored one.
     */
    private static final Map<UUID, Repeat> REPEATS = new HashMap<>();

    /**
     * The most blocks a peaceful repeat places in one cast.
     */
    public static final int MAX_REPEAT_PLACEMENT = 8;

    private static String repeat(AbilityContext ctx) {
        AbilitySpec a = ctx.ability();
        UUID id = ctx.owner().getUUID();
        List<Vec3> nodes = new ArrayList<>();
        if (a.object() == ObjectKind.BLOCK) {
            // nodes on a circle around the aim point
            Vec3 at = aimPoint(ctx);
            nodes.add(at);
            for (int i = 1; i < Math.max(1, a.targets()); i++) {
                double angle = Math.PI * 2 * i / Math.max(1, a.targets());
                nodes.add(at.add(Math.cos(angle) * 2.5, 0, Math.sin(angle) * 2.5));
            }
            nodes.forEach(n -> ElementEffects.echo(ctx, n));
        }
        // The repeat waits at least two seconds for a hit before tick() drops it.
        REPEATS.put(id, new Repeat(ctx, ctx.level().getGameTime() + ticks(Math.max(2, a.durationSeconds())), nodes, false));
        if (ctx.embodiment() != null) {
            ctx.embodiment().gesture(ctx.owner().position().add(0, 1.6, 0), 6);
        }
        return null;
    }

    /** The owner landed a hit: a stored repeat replays after its delay. */
    private static void onOwnerHit(ServerPlayer owner, LivingEntity target) {
        Repeat r = REPEATS.get(owner.getUUID());
        if (r == null) {
            return;
        }
        AbilityContext ctx = r.ctx;
        AbilitySpec a = ctx.ability();
        // The ultimate stays in REPEATS, so each hit while it lasts schedules two more area
        // bursts. The target's position is read when each burst fires.
        if (r.ultimate) {
            // two delayed area hits around the struck target
            for (int delay : new int[]{30, 50}) {
                schedule(ctx.level(), delay, () -> {
                    for (LivingEntity t : Targeting.zone(owner, target.position(), a.radius(), a.targets())) {
                        AbilityService.hurt(ctx, t, (float) a.damage());
                        ElementEffects.onHit(ctx, t, a.damage());
                        ElementEffects.echo(ctx, t.position());
                    }
                });
            }
            return;
        }
        // A normal repeat is spent on the first qualifying hit, before its delayed replay runs.
        REPEATS.remove(owner.getUUID());
        schedule(ctx.level(), REPEAT_DELAY, () -> {
            switch (a.object()) {
                // each node hits the nearest target to it
                case BLOCK -> {
                    // Each node looks for its own first entity within 6 blocks, so one body can be
                    // struck by several nodes.
                    for (Vec3 node : r.nodes) {
                        LivingEntity near = Targeting.zone(owner, node, 6.0, 1).stream().findFirst().orElse(null);
                        if (near != null) {
                            ElementEffects.beam(ctx, node.add(0, 0.5, 0), ElementEffects.center(near));
                            ElementEffects.echo(ctx, near.position());
                            AbilityService.hurt(ctx, near, (float) a.damage());
                            ElementEffects.onHit(ctx, near, a.damage());
                        }
                    }
                }
                // a signal chains from the struck target to its neighbours
                case SIGNAL -> {
                    LivingEntity from = target;
                    List<LivingEntity> chain = new ArrayList<>();
                    // The struck target leads the chain only if it still lives when the replay
                    // fires. The list is cut to the target count, and each pulse starts at the
                    // previous link.
                    if (target.isAlive()) {
                        chain.add(target);
                    }
                    chain.addAll(Targeting.zone(owner, target.position(), 5.0, Math.max(1, a.targets()),
                            e -> e != target && Targeting.harmable(owner, e)));
                    for (LivingEntity t : chain.subList(0, Math.min(chain.size(), Math.max(1, a.targets())))) {
                        ElementEffects.pulse(ctx, ElementEffects.center(from), ElementEffects.center(t));
                        AbilityService.hurt(ctx, t, (float) a.damage());
                        ElementEffects.onTransfer(ctx, t);
                        from = t;
                    }
                }
                // anything else hits the same target again
                default -> {
                    // The replay is dropped if the target has died during the delay.
                    if (target.isAlive()) {
                        if (ctx.embodiment() != null && !ctx.embodiment().isRemoved()) {
                            ctx.embodiment().gesture(target.position().add(0, 0.5, 0), 6);
                        }
                        AbilityService.hurt(ctx, target, (float) a.damage());
                        ElementEffects.onHit(ctx, target, a.damage());
                    }
                }
            }
        });
    }

    // ====================================================================== Peaceful

    static String peaceful(AbilityContext ctx) {
        AbilitySpec a = ctx.ability();
        ServerPlayer owner = ctx.owner();
        ElementEffects.ownerSound(owner, SoundEvents.AMETHYST_BLOCK_RESONATE, 1.2f);
        if (!OWN_PRINCIPLES.contains(a.principle())) {
            return CatalogRuntime.peaceful(ctx);
        }
        // One duration for every peaceful effect, in ticks.
        int ticks = ticks(a.peacefulDurationSeconds());
        switch (a.principle()) {
            case STASIS -> {
                // Looks at least 6 blocks out, whatever the reach. Unlike the combat stasis, it
                // has no harmable check.
                Vec3 at = Targeting.lookPoint(owner, Math.max(6.0, a.reach()));
                double r = a.peacefulRadius();
                List<Entity> found = owner.level().getEntities(owner, new AABB(at, at).inflate(r),
                        e -> e instanceof FallingBlockEntity || e instanceof Animal || e instanceof AbstractVillager || e instanceof AbstractGolem);
                if (found.isEmpty()) {
                    return "no_target";
                }
                ElementEffects.zone(ctx, at, r);
                // only falling blocks, animals, villagers and golems; nothing is resolved afterwards
                found.forEach(e -> freeze(ctx, e, ticks, false));
                return null;
            }
            case HOLDING -> {
                return holding(ctx, true);
            }
            case LINK -> {
                if (a.object() == ObjectKind.SIGNAL) {
                    // a temporary redstone block on the looked-at face
                    BlockHitResult hit = Targeting.lookBlock(owner, 6.0);
                    if (hit.getType() != HitResult.Type.BLOCK) {
                        return "no_target";
                    }
                    BlockPos pos = hit.getBlockPos().relative(hit.getDirection());
                    // Each TempBlocks outcome maps to null or to a reason key. The switch covers
                    // all four outcomes.
                    return switch (TempBlocks.place(owner, pos, Blocks.REDSTONE_BLOCK.defaultBlockState(), ticks)) {
                        case PLACED -> null;
                        case DISABLED -> "blocks_disabled";
                        case PROTECTED -> "protected";
                        case OCCUPIED -> "occupied";
                    };
                }
                // tethers a looked-at mob (not a player or boss) to the owner
                LivingEntity target = Targeting.ray(owner, Math.max(6.0, a.reach()),
                        e -> e instanceof Mob m && !(e instanceof Player) && m.isAlive()
                                && !(e instanceof WitherBoss) && !(e instanceof EnderDragon));
                if (target == null) {
                    return "no_target";
                }
                // The peaceful ticks go back to seconds so linkTicks can apply the talent bonus.
                // For example, 200 ticks become 250 with "t09".
                TETHERS.add(new Tether(ctx, target, ctx.level().getGameTime() + linkTicks(ctx, ticks / 20.0)));
                target.addEffect(new MobEffectInstance(MobEffects.GLOWING, ticks, 0, false, false, false));
                return null;
            }
            case REPEAT -> { // continues the owner's last block placement line
                return repeatPlacement(ctx);
            }
            default -> {
                return "invalid";
            }
        }
    }

    /**
     * A mob pulled toward the owner each tick until it dies, changes level or runs out of time.
     */
    private static final class Tether {
        final AbilityContext ctx;
        final LivingEntity entity;
        final long end;

        Tether(AbilityContext ctx, LivingEntity entity, long end) {
            this.ctx = ctx;
            this.entity = entity;
            this.end = end;
        }
    }

    private static final List<Tether> TETHERS = new ArrayList<>();

    /**
     * The owner's last placed block and the direction of the line it extends. repeatPlacement
     * reads it and moves it forward.
     */
    private record LastPlace(ServerLevel level, BlockPos pos, BlockState state, Direction direction) {
    }

    /**
     * Keyed by player UUID and updated by every block placement event.
     */
    private static final Map<UUID, LastPlace> LAST_PLACE = new HashMap<>();

    /**
     * Extends the last placement line by up to MAX_REPEAT_PLACEMENT blocks, using matching blocks
     * from the inventory, and moves the record to the last block placed.
     */
    private static String repeatPlacement(AbilityContext ctx) {
        ServerPlayer owner = ctx.owner();
        LastPlace last = LAST_PLACE.get(owner.getUUID());
        // The record must be in the same level and within 16 blocks of the player (squared
        // distance 256).
        if (last == null || last.level != owner.level() || last.pos.distSqr(owner.blockPosition()) > 256) {
            return "no_pattern";
        }
        Direction step = last.direction;
        BlockPos pos = last.pos;
        int placed = 0;
        ServerLevel level = owner.serverLevel();
        for (int i = 0; i < MAX_REPEAT_PLACEMENT; i++) {
            pos = pos.relative(step);
            BlockState existing = level.getBlockState(pos);
            // The line stops at the first space that is not replaceable, holds fluid, is
            // spawn-protected or may not be edited.
            if (!existing.canBeReplaced() || !existing.getFluidState().isEmpty()
                    || owner.server.isUnderSpawnProtection(level, pos, owner) || !level.mayInteract(owner, pos)) {
                break;
            }
            // The stack is looked up again for every block, so the line continues onto the next
            // stack when one runs out.
            ItemStack stack = findBlock(owner, last.state.getBlock());
            if (stack == null) {
                break;
            }
            // The snapshot is taken before the change, so a cancelled place event can restore the
            // old state and end the line.
            BlockSnapshot snapshot = BlockSnapshot.create(level.dimension(), level, pos);
            level.setBlock(pos, last.state, Block.UPDATE_ALL);
            if (EventHooks.onBlockPlace(owner, snapshot, step)) {
                level.setBlock(pos, existing, Block.UPDATE_ALL);
                break;
            }
            if (!owner.getAbilities().instabuild) {
                // Outside creative mode, each block placed uses one item.
                stack.shrink(1);
            }
            ElementEffects.hit(ctx, Vec3.atCenterOf(pos), 4);
            placed++;
        }
        if (placed == 0) {
            return "no_blocks";
        }
        // Moves the record forward by the number placed. For example, 5 placed blocks put last.pos
        // 5 steps along, so the next repeat continues from there.
        LAST_PLACE.put(owner.getUUID(), new LastPlace(level, last.pos.relative(step, placed), last.state, step));
        return null;
    }

    /**
     * Returns the first main-inventory stack whose item places this block, or null if there is
     * none. In creative mode, a copy of the empty stack stands in, and nothing is consumed from
     * it.
     */
    private static ItemStack findBlock(ServerPlayer owner, Block block) {
        if (owner.getAbilities().instabuild) {
            return ItemStack.EMPTY.copy();
        }
        for (ItemStack stack : owner.getInventory().items) {
            if (!stack.isEmpty() && stack.getItem() instanceof BlockItem item && item.getBlock() == block) {
                return stack;
            }
        }
        return null;
    }

    // ==================================================================================== events

    public static void onBlockPlaced(ServerPlayer player, BlockPos pos, BlockState state) {
        // A placement adjacent to the previous one sets the line direction. For example, going
        // from x=0 to x=1 gives EAST. Anything else falls back on the player's facing.
        LastPlace previous = LAST_PLACE.get(player.getUUID());
        Direction direction = previous != null && previous.level == player.level()
                && previous.pos.distManhattan(pos) == 1
                ? Direction.fromDelta(pos.getX() - previous.pos.getX(),
                        pos.getY() - previous.pos.getY(), pos.getZ() - previous.pos.getZ())
                : player.getDirection();
        LAST_PLACE.put(player.getUUID(), new LastPlace(player.serverLevel(), pos.immutable(),
                state, direction == null ? player.getDirection() : direction));
    }

    /**
     * Counts owner hits on frozen bodies, then passes real damage to links, repeats, marks and the
     * catalog runtime.
     */
    public static void onDamagePost(LivingEntity victim, DamageSource source, float amount) {
        Entity attacker = source.getEntity();
        Frozen frozen = FROZEN.get(victim.getUUID());
        // Only the freezing owner's hits count, and damage raised while
        // AbilityService.isApplying() is true is excluded.
        if (frozen != null && frozen.ctx != null && attacker == frozen.ctx.owner()
                && !AbilityService.isApplying()) {
            frozen.hits = Math.min(MAX_STASIS_HITS, frozen.hits + 1);
            ElementEffects.hit(frozen.ctx, ElementEffects.center(victim), 4 + frozen.hits * 2);
        }
        // Damage raised while an ability is being applied, or a zero amount, stops here, before
        // links, repeats and the catalog runtime see it.
        if (AbilityService.isApplying() || amount <= 0) {
            return;
        }
        if (!LINKS.isEmpty()) {
            onLinkedDamage(victim, amount);
        }
        // Any harmable hit by a player can set off that player's stored repeat and marks.
        if (attacker instanceof ServerPlayer owner && Targeting.harmable(owner, victim)) {
            onOwnerHit(owner, victim);
            MarkService.onOwnerHit(owner, victim);
        }
        CatalogRuntime.onDamagePost(victim, source, amount);
    }

    /** An impulse holding window absorbs knockback. */
    public static boolean onKnockback(LivingEntity entity, float strength) {
        // The catalog runtime answers first. A true result there means this runtime's window is
        // never consulted.
        if (CatalogRuntime.onKnockback(entity, strength)) {
            return true;
        }
        Holding h = HOLDING.get(entity.getUUID());
        if (h != null && !h.peaceful && h.ctx.ability().object() == ObjectKind.IMPULSE) {
            // Knockback is stored at twice its strength. For example, 0.4 adds 0.8 to the dash
            // distance.
            h.stored += strength * 2;
            return true; // the held body does not budge
        }
        return false;
    }

    /**
     * An impulse holding window stores fall distance; a peaceful one turns a fall into a jump boost.
     *
     * @return the damage to use, or -1 to leave the fall unchanged
     */
    public static float onFall(LivingEntity entity, float distance) {
        // A non-negative catalog result is returned as is.
        float reflected = CatalogRuntime.onFall(entity, distance);
        if (reflected >= 0) {
            return reflected;
        }
        Holding h = HOLDING.get(entity.getUUID());
        if (h == null) {
            return -1;
        }
        if (h.peaceful) {
            // Any fall is harmless while a peaceful window is open. Falls over 1.5 blocks also
            // grant jump boost at amplifier min(3, distance / 4) and close the window. For
            // example, 10 blocks gives amplifier 2.
            if (distance > 1.5f) {
                int amplifier = (int) Math.min(3, distance / 4f);
                entity.addEffect(new MobEffectInstance(MobEffects.JUMP, 120, amplifier, false, true, true));
                ElementEffects.trail(h.ctx, entity.position(), entity.position().add(0, 2.5, 0));
                HOLDING.remove(entity.getUUID());
            }
            return 0;
        }
        if (h.ctx.ability().object() == ObjectKind.IMPULSE) {
            // An impulse window stores a quarter of the fall distance and cancels the damage. For
            // example, 12 blocks adds 3.
            h.stored += distance / 4f;
            return 0;
        }
        return -1;
    }

    /** A STATE (or ultimate) holding window stores part of incoming damage; "smoldering_shell" takes all fire damage. */
    public static float onIncomingDamage(LivingEntity entity, DamageSource source, float amount) {
        // The catalog runtime adjusts the amount first, and the window stores part of what is
        // left.
        amount = CatalogRuntime.onIncomingDamage(entity, source, amount);
        Holding h = HOLDING.get(entity.getUUID());
        // Only STATE windows or ultimate windows take damage. Peaceful, impulse and projectile
        // windows let it pass.
        if (h == null || h.peaceful || (h.ctx.ability().object() != ObjectKind.STATE && !h.ultimate)) {
            return amount;
        }
        // With "smoldering_shell", fire damage is stored whole and none is taken.
        if ("smoldering_shell".equals(h.ctx.ability().resonance()) && source.is(DamageTypeTags.IS_FIRE)) {
            h.stored += amount;
            return 0f;
        }
        // the ultimate stores more of the damage
        float absorbed = (float) (amount * (h.ultimate ? 0.8 : 0.4));
        h.stored += absorbed;
        return amount - absorbed;
    }

    /** A PROJECTILE holding window catches projectiles that hit the owner. */
    public static boolean onProjectileImpact(Projectile projectile, HitResult hit) {
        if (CatalogRuntime.onProjectileImpact(projectile, hit)) {
            return true;
        }
        // Only hits on entities count. The window is looked up by the struck entity's UUID.
        if (!(hit instanceof EntityHitResult entityHit)) {
            return false;
        }
        Holding h = HOLDING.get(entityHit.getEntity().getUUID());
        if (h == null || h.peaceful || h.ctx.ability().object() != ObjectKind.PROJECTILE
                || h.projectiles >= MAX_HELD_PROJECTILES) {
            return false;
        }
        // A caught projectile adds to the count used by resolveHolding and is discarded.
        h.projectiles++;
        ElementEffects.hit(h.ctx, projectile.position(), 8);
        projectile.discard();
        return true;
    }

    public static void onOwnerGone(UUID owner) {
        // Frozen bodies, zones and pending or scheduled actions are not touched here. tick() drops
        // zones once their owner is no longer alive.
        CatalogRuntime.onOwnerGone(owner);
        MarkService.forget(owner);
        HOLDING.remove(owner);
        REPEATS.remove(owner);
        LINKS.removeIf(l -> l.ctx.owner().getUUID().equals(owner));
        TETHERS.removeIf(t -> t.ctx.owner().getUUID().equals(owner));
        LAST_PLACE.remove(owner);
    }

    /** Restores the AI and gravity flags of an entity that was frozen when it was unloaded. */
    public static void onEntityJoin(Entity entity) {
        // Acts only when no freeze is tracked for the entity. This happens, for example, after
        // FROZEN was lost while the entity kept its persistent tag.
        if (!FROZEN.containsKey(entity.getUUID()) && entity.getPersistentData().contains(FROZEN_TAG)) {
            CompoundTag saved = entity.getPersistentData().getCompound(FROZEN_TAG);
            if (entity instanceof Mob m) {
                m.setNoAi(saved.getBoolean("no_ai"));
            }
            entity.setNoGravity(saved.getBoolean("no_gravity"));
            entity.getPersistentData().remove(FROZEN_TAG);
        }
    }

    // ====================================================================================== tick

    public static void tick() {
        // ----- frozen bodies
        Iterator<Frozen> frozen = FROZEN.values().iterator();
        // Releases are collected and run after the loop, so resolutions that freeze again do not
        // change FROZEN while its iterator is open.
        List<Frozen> ended = new ArrayList<>();
        while (frozen.hasNext()) {
            Frozen f = frozen.next();
            Entity e = f.entity;
            // A removed entity is dropped without unfreezing. Its flags stay in the persistent tag
            // for onEntityJoin.
            if (e.isRemoved()) {
                frozen.remove();
                continue;
            }
            // Time is measured in the frozen entity's own level, against the end set at freeze
            // time.
            if (e.level().getGameTime() >= f.end) {
                frozen.remove();
                ended.add(f);
                continue;
            }
            if (!(e instanceof Player)) {
                e.setDeltaMovement(Vec3.ZERO);
                if (e.position().distanceToSqr(f.pos) > 0.0001) {
                    // anything that moved the body is undone
                    e.setPos(f.pos.x, f.pos.y, f.pos.z);
                }
                // Every fourth tick of the entity draws a clock. Freezes without a cast use the
                // default palette.
                if (e.tickCount % 4 == 0 && e.level() instanceof ServerLevel sl) {
                    ElementEffects.clock(sl, e, f.ctx != null ? f.ctx.palette() : SoulFx.Palette.DEFAULT,
                            e.level().getGameTime());
                }
            }
        }
        ended.forEach(AbilityRuntime::unfreeze);
        // ----- stasis zones
        Iterator<Zone> zones = ZONES.iterator();
        while (zones.hasNext()) {
            Zone z = zones.next();
            long now = z.ctx.level().getGameTime();
            // A zone ends when its time is up or its owner is no longer alive.
            if (now >= z.end || !z.ctx.owner().isAlive()) {
                zones.remove();
                continue;
            }
            // Redrawn every ten game ticks while the zone lasts.
            if (now % 10 == 0) {
                ElementEffects.zone(z.ctx, z.center, z.radius);
            }
            if (z.kind == ZoneKind.PROJECTILES) {
                // projectiles not fired by the owner stop for the rest of the zone's time
                for (Projectile p : z.ctx.level().getEntitiesOfClass(Projectile.class,
                        new AABB(z.center, z.center).inflate(z.radius),
                        p -> p.getOwner() != z.ctx.owner() && p.position().distanceTo(z.center) <= z.radius)) {
                    // Freezes each foreign projectile for the rest of the zone's time. The guard
                    // in freeze() ignores projectiles already held, so each one is frozen once.
                    freeze(z.ctx, p, (int) (z.end - now), false);
                }
            } else {
                // a trap springs once, on the first target inside it
                if (!z.triggered) {
                    // A trap takes one entity and freezes it with resolve set, using the same
                    // minimum half second as the single-target stasis.
                    List<LivingEntity> caught = Targeting.zone(z.ctx.owner(), z.center, z.radius, 1);
                    if (!caught.isEmpty()) {
                        z.triggered = true;
                        freeze(z.ctx, caught.get(0), ticks(Math.max(0.5, z.ctx.ability().stopSeconds())), true);
                        z.end = now + 10; // the zone lingers briefly after springing
                    }
                }
            }
        }
        // ----- holding windows
        Iterator<Map.Entry<UUID, Holding>> holdings = HOLDING.entrySet().iterator();
        // Windows are resolved after the loop, so releases run with HOLDING no longer being
        // iterated.
        List<Holding> released = new ArrayList<>();
        while (holdings.hasNext()) {
            Holding h = holdings.next().getValue();
            long now = h.ctx.level().getGameTime();
            // A removed owner closes the window at once. resolveHolding then ends early if the
            // owner is not alive.
            if (h.ctx.owner().isRemoved() || now >= h.end) {
                holdings.remove();
                released.add(h);
            } else if (now % 4 == 0) {
                ElementEffects.vortex(h.ctx, h.ctx.owner().position(), now);
            }
        }
        released.forEach(AbilityRuntime::resolveHolding);
        // A link ends when its time is up or fewer than two members are alive.
        LINKS.removeIf(l -> l.ctx.level().getGameTime() >= l.end || l.alive().size() < 2);
        for (Link l : LINKS) {
            // Every ten ticks, threads are drawn between consecutive live members, which forms a
            // chain rather than a full mesh.
            if (l.ctx.level().getGameTime() % 10 == 0) {
                List<LivingEntity> alive = l.alive();
                for (int i = 1; i < alive.size(); i++) {
                    ElementEffects.thread(l.ctx, ElementEffects.center(alive.get(i - 1)), ElementEffects.center(alive.get(i)));
                }
            }
        }
        Iterator<Tether> tethers = TETHERS.iterator();
        while (tethers.hasNext()) {
            Tether t = tethers.next();
            LivingEntity e = t.entity;
            ServerPlayer owner = t.ctx.owner();
            // A tether ends on the mob's death, the owner's removal, a level change or expiry.
            if (!e.isAlive() || owner.isRemoved() || e.level() != owner.level()
                    || e.level().getGameTime() >= t.end) {
                tethers.remove();
                continue;
            }
            double d = e.distanceTo(owner);
            // Beyond 3 blocks, the mob's velocity is halved and a pull of 0.08 per block is added,
            // at most 0.5. For example, at 5 blocks the pull is 0.4.
            if (d > 3) {
                Vec3 pull = owner.position().subtract(e.position()).normalize().scale(Math.min(0.5, d * 0.08));
                e.setDeltaMovement(e.getDeltaMovement().scale(0.5).add(pull));
                e.hurtMarked = true;
            }
            if (e.tickCount % 5 == 0) {
                ElementEffects.thread(t.ctx, t.ctx.origin(), ElementEffects.center(e));
            }
        }
        // Repeats expire by time or when their owner is removed, whether or not they were used.
        REPEATS.values().removeIf(r -> r.ctx.level().getGameTime() >= r.end || r.ctx.owner().isRemoved());
        // ----- scheduled actions
        if (!SCHEDULED.isEmpty()) {
            // Due actions are taken out before any run, so actions scheduled by them wait for the
            // next tick, and cancelPending can no longer reach them.
            List<Scheduled> due = new ArrayList<>();
            Iterator<Scheduled> it = SCHEDULED.iterator();
            while (it.hasNext()) {
                Scheduled s = it.next();
                if (s.level.getGameTime() >= s.at) {
                    due.add(s);
                    it.remove();
                }
            }
            due.forEach(s -> s.action.run());
        }
        // The catalog runtime and the shared helpers tick after this runtime's own state.
        CatalogRuntime.tick();
        ElementEffects.tickTraces();
        TempBlocks.tick();
    }

    /** Releases everything held by the runtime without resolving it. */
    public static void clearAll() {
        // Works on a copy and clears resolve, so every body is released with its flags restored
        // but without damage.
        new ArrayList<>(FROZEN.values()).forEach(f -> {
            f.resolve = false;
            unfreeze(f);
        });
        FROZEN.clear();
        ZONES.clear();
        HOLDING.clear();
        LINKS.clear();
        TETHERS.clear();
        REPEATS.clear();
        // PENDING is not cleared, but with SCHEDULED empty, cancelPending finds nothing to remove
        // and returns false.
        SCHEDULED.clear();
        LAST_PLACE.clear();
        CatalogRuntime.clearAll();
        MarkService.clearAll();
        ElementEffects.clearTraces();
        TempBlocks.clearAll();
    }

    /**
     * Players count as frozen too, because freeze() records them even though they are only slowed.
     */
    public static boolean isFrozen(Entity entity) {
        return FROZEN.containsKey(entity.getUUID());
    }

    // ============================================================================= shared helpers

    static int ticks(double seconds) {
        // Converts at 20 ticks a second, rounded to the nearest tick. For example, 0.33 seconds
        // gives 7 ticks.
        return (int) Math.round(seconds * 20);
    }

    /**
     * PROJECTILES zones stop foreign projectiles until they expire. TRAP zones freeze the first
     * target and then linger briefly.
     */
    private enum ZoneKind {
        PROJECTILES, TRAP
    }

    /**
     * An action to run once its level reaches the given game time.
     */
    private record Scheduled(ServerLevel level, long at, Runnable action) {
    }
}
