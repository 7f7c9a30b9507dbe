/*
 * Freezes players in place and runs cube-shaped zones that slow players and projectiles, keeping
 * all state in static collections shared across every level. freeze records a Frozen snapshot,
 * storeDamage adds incoming damage to it, and tick, which is expected once per server tick, pins
 * frozen players and on expiry deals the banked total in one hit. tick then updates each cube,
 * slowing occupants and undoing the slow when they leave or the cube ends. release and clearAll
 * drop state outside that cycle, and onFreezeState receives an int array whose first entry is the
 * freeze length, or 0 when the freeze ends.
 */
package dev.prirato.uniquesoul.ability;

import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.core.SoulGameRules;
import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Time stop. Frozen targets are pinned in place and the damage they receive is
 * banked, then dealt at once on release; afterwards they cannot be frozen again
 * for PROTECTION_TICKS. Cubes slow non-exempt players and their projectiles
 * while they are inside.
 */
public final class TimeStop {

    /**
     * Game ticks after a release during which freeze refuses the player; released at time 1000,
     * freeze fails until 1060.
     */
    public static final int PROTECTION_TICKS = 60;

    /**
     * Position and both rotations are captured at freeze time so tick can snap the player back;
     * end is an absolute game time, and stored, source and hits grow through storeDamage.
     */
    private static final class Frozen {
        final ServerPlayer player;
        final AbilityContext ctx;
        final Vec3 pos;
        final float yRot;
        final float xRot;
        final long end;
        float stored;
        DamageSource source;
        int hits;

        Frozen(ServerPlayer player, AbilityContext ctx, long end) {
            this.player = player;
            this.ctx = ctx;
            this.pos = player.position();
            this.yRot = player.getYRot();
            this.xRot = player.getXRot();
            this.end = end;
        }
    }

    /**
     * center is the bottom middle of the zone and half is half its width, so the box rises 2*half
     * above center; inside holds UUIDs of players and projectiles found there on the last tick.
     */
    private record Cube(AbilityContext ctx, Vec3 center, double half, long end, Set<UUID> inside) {}

    private static final Map<UUID, Frozen> FROZEN = new HashMap<>();
    /**
     * Values are absolute game times; entries stay until clearAll, and stale ones simply compare
     * below the current time.
     */
    private static final Map<UUID, Long> PROTECTED = new HashMap<>();
    private static final List<Cube> CUBES = new ArrayList<>();

    private TimeStop() {}

    /** Notified when a player's freeze state changes. */
    public static BiConsumer<ServerPlayer, int[]> onFreezeState = (p, s) -> {};

    public static boolean trueMode(ServerLevel level) {
        return level.getGameRules().getBoolean(SoulGameRules.TRUE_TIMESTOP);
    }

    /**
     * Anyone matching here is never frozen and never counted as a cube occupant, so the owner is
     * unaffected by their own cubes.
     */
    public static boolean exempt(AbilityContext ctx, ServerPlayer target) {
        return target == ctx.owner()
                || ConsentService.allied(ctx.owner(), target)
                || target.isSpectator()
                || target.gameMode.isCreative();
    }

    public static boolean freeze(AbilityContext ctx, ServerPlayer target, int ticks) {
        long now = target.serverLevel().getGameTime();
        // An already frozen target is refused, so a second freeze never extends the first one's
        // end time.
        if (exempt(ctx, target) || FROZEN.containsKey(target.getUUID())
                || PROTECTED.getOrDefault(target.getUUID(), 0L) > now) {
            return false;
        }
        FROZEN.put(target.getUUID(), new Frozen(target, ctx, now + ticks));
        // Velocity is zeroed at once so momentum does not carry the player before the next tick
        // pins them.
        target.setDeltaMovement(Vec3.ZERO);
        onFreezeState.accept(target, new int[]{ticks, 1});
        return true;
    }

    public static void openCube(AbilityContext ctx, Vec3 center, double radius, int ticks) {
        // radius is stored as the half-width, and the end time comes from the context's level
        // clock rather than the target's.
        CUBES.add(new Cube(ctx, center, radius, ctx.level().getGameTime() + ticks, new HashSet<>()));
    }

    public static boolean isFrozen(ServerPlayer p) {
        return FROZEN.containsKey(p.getUUID());
    }

    /**
     * Cube membership comes from the last tick's inside sets, so a player counts as blocked until
     * the next tick notices they left.
     */
    public static boolean blocksAbilities(ServerPlayer p) {
        if (isFrozen(p)) {
            return true;
        }
        for (Cube c : CUBES) {
            if (c.inside().contains(p.getUUID())) {
                return true;
            }
        }
        return false;
    }

    /** Banks damage for a frozen player; returns false if the player is not frozen. */
    public static boolean storeDamage(ServerPlayer player, DamageSource source, float amount) {
        Frozen f = FROZEN.get(player.getUUID());
        if (f == null) {
            return false;
        }
        // The first source is kept, so the released hit is attributed to whoever hit first; true
        // tells the caller the damage was banked.
        f.stored += amount;
        f.hits++;
        if (f.source == null) {
            f.source = source;
        }
        SoulFx.burst(player.serverLevel(),
                player.position().add(0, 1, 0), f.ctx.palette().glow(), f.ctx.palette().spark(), SoulParticleOptions.SHARD, 4, 0.05);
        return true;
    }

    public static void tick() {
        // Standard frozen players.
        Iterator<Frozen> it = FROZEN.values().iterator();
        // Released entries are handled after the loop so hurt and the callback cannot change
        // FROZEN while it is being iterated; since the entry is already removed, the release
        // damage is not banked again by storeDamage.
        List<Frozen> released = new ArrayList<>();
        while (it.hasNext()) {
            Frozen f = it.next();
            ServerPlayer p = f.player;
            if (p.isRemoved() || !p.isAlive() || p.serverLevel().getGameTime() >= f.end) {
                it.remove();
                released.add(f);
                continue;
            }
            // The 0.0001 squared distance is a drift of 0.01 blocks; a pitch change alone does not
            // trigger a teleport.
            if (p.position().distanceToSqr(f.pos) > 0.0001 || p.getYRot() != f.yRot) {
                p.connection.teleport(f.pos.x, f.pos.y, f.pos.z, f.yRot, f.xRot);
            }
            p.setDeltaMovement(Vec3.ZERO);
            // Based on the player's own tickCount, the dome effect is drawn every fourth tick.
            if (p.tickCount % 4 == 0) {
                ElementEffects.dome(f.ctx, p);
            }
        }
        for (Frozen f : released) {
            ServerPlayer p = f.player;
            // Protection starts at release, including when release happens through death or
            // removal.
            PROTECTED.put(p.getUUID(), p.serverLevel().getGameTime() + PROTECTION_TICKS);
            onFreezeState.accept(p, new int[]{0, 1});
            if (p.isAlive() && f.stored > 0f) {
                // The applying flag is set around hurt and restored to its previous value in
                // finally, so a nested caller keeps its own state even if hurt throws.
                boolean was = AbilityService.isApplying();
                AbilityService.setApplying(true);
                try {
                    // Clearing the damage cooldown stops the banked hit from being ignored after a
                    // recent hit.
                    p.invulnerableTime = 0;
                    p.hurt(f.source != null ? f.source : p.damageSources().magic(), f.stored);
                } finally {
                    AbilityService.setApplying(was);
                }
                if (f.ctx.ability().element() != null) {
                    // The hit count passed on is capped at MAX_STASIS_HITS, so ten banked hits
                    // with a cap of five report five.
                    ElementEffects.onResolve(f.ctx, p, Math.min(AbilityRuntime.MAX_STASIS_HITS, f.hits), 0);
                }
            }
        }
        // Cubes: slow occupants and projectiles, draw edges, restore on expiry.
        Iterator<Cube> cubes = CUBES.iterator();
        while (cubes.hasNext()) {
            Cube c = cubes.next();
            var level = c.ctx().level();
            long now = level.getGameTime();
            // With center (0,64,0) and half 3 the box spans x and z from -3 to 3 and y from 64 to
            // 70.
            AABB box = new AABB(c.center().x - c.half(), c.center().y, c.center().z - c.half(),
                    c.center().x + c.half(), c.center().y + c.half() * 2, c.center().z + c.half());
            Set<UUID> nowInside = new HashSet<>();
            // Once the cube has ended nowInside stays empty, so the exit loop below restores every
            // previous occupant.
            if (now < c.end()) {
                // Slow non-exempt players inside.
                for (ServerPlayer p : level.getEntitiesOfClass(ServerPlayer.class, box,
                        p2 -> !exempt(c.ctx(), p2))) {
                    nowInside.add(p.getUUID());
                    slow(p, true);
                }
                // Projectiles of non-exempt owners are slowed once, then mostly held against gravity.
                for (Projectile proj : level.getEntitiesOfClass(
                        Projectile.class, box,
                        pr -> pr.getOwner() instanceof ServerPlayer owner && !exempt(c.ctx(), owner))) {
                    nowInside.add(proj.getUUID());
                    // add succeeds only the first time a projectile is seen by any cube, cutting
                    // it to 20% speed; later ticks add 80% of its gravity upward so it sinks
                    // slowly.
                    if (SLOWED_PROJECTILES.add(proj.getUUID())) {
                        proj.setDeltaMovement(proj.getDeltaMovement().scale(0.2));
                    } else {
                        proj.setDeltaMovement(proj.getDeltaMovement().add(0, proj.getGravity() * 0.8, 0));
                    }
                    // Marking the projectile makes the changed velocity reach clients.
                    proj.hurtMarked = true;
                }
                // Cube edges: 12 beam lines every 10 ticks.
                if (now % 10 == 0) {
                    edges(c);
                }
            }
            // Remove the slow from players and projectiles that left.
            for (UUID id : c.inside()) {
                // An id is first looked up as an online player; otherwise it is treated as a
                // projectile and multiplied by 5 only if it was still in SLOWED_PROJECTILES,
                // turning the 0.2 scale back to 1.0.
                if (!nowInside.contains(id)) {
                    ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                    if (p != null) {
                        slow(p, false);
                    } else if (SLOWED_PROJECTILES.remove(id) && level.getEntity(id) instanceof Projectile proj) {
                        proj.setDeltaMovement(proj.getDeltaMovement().scale(5.0));
                    }
                }
            }
            c.inside().clear();
            c.inside().addAll(nowInside);
            // Slowed projectiles still in the box when the cube expires are restored here and
            // removed from the shared set inside the filter.
            if (now >= c.end()) {
                cubes.remove();
                for (Projectile proj : level.getEntitiesOfClass(
                        Projectile.class, box,
                        pr -> SLOWED_PROJECTILES.remove(pr.getUUID()))) {
                    proj.setDeltaMovement(proj.getDeltaMovement().scale(5.0)); // 0.2 -> 1.0
                }
            }
        }
    }

    /**
     * Shared by all cubes, so a projectile crossing between overlapping cubes is only scaled down
     * once.
     */
    private static final Set<UUID> SLOWED_PROJECTILES = new HashSet<>();

    private static final ResourceLocation SLOW_MOVE =
            ResourceLocation.fromNamespaceAndPath("uniquesoul", "timestop_move");
    private static final ResourceLocation SLOW_ATTACK =
            ResourceLocation.fromNamespaceAndPath("uniquesoul", "timestop_attack");

    /** Cube movement is capped at SLOW_FACTOR (20%) via transient attribute modifiers. */
    private static void slow(ServerPlayer p, boolean on) {
        // ADD_MULTIPLIED_TOTAL with -0.8 multiplies the final value by 0.2, turning speed 0.1 into
        // 0.02; reusing the same id makes per-tick calls replace rather than stack.
        var move = p.getAttribute(Attributes.MOVEMENT_SPEED);
        var attack = p.getAttribute(Attributes.ATTACK_SPEED);
        if (on) {
            move.addOrUpdateTransientModifier(new AttributeModifier(
                    SLOW_MOVE, SLOW_FACTOR - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            attack.addOrUpdateTransientModifier(new AttributeModifier(
                    SLOW_ATTACK, SLOW_FACTOR - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            move.removeModifier(SLOW_MOVE);
            attack.removeModifier(SLOW_ATTACK);
        }
    }

    public static final double SLOW_FACTOR = 0.2;

    private static void edges(Cube c) {
        double h = c.half();
        Vec3 o = c.center();
        int color = c.ctx().palette().glow();
        int fade = c.ctx().palette().secondary();
        // Corners are offsets from the center; the +h added below lifts them so the cube sits on
        // center.y like the box in tick.
        double[][] corners = {{-h, -h, -h}, {h, -h, -h}, {h, -h, h}, {-h, -h, h},
                {-h, h, -h}, {h, h, -h}, {h, h, h}, {-h, h, h}};
        // Each pair joins two corners: four bottom edges, four top edges and four verticals.
        int[][] lines = {{0, 1}, {1, 2}, {2, 3}, {3, 0}, {4, 5}, {5, 6}, {6, 7}, {7, 4},
                {0, 4}, {1, 5}, {2, 6}, {3, 7}};
        for (int[] l : lines) {
            Vec3 a = o.add(corners[l[0]][0], corners[l[0]][1] + h, corners[l[0]][2]);
            Vec3 b = o.add(corners[l[1]][0], corners[l[1]][1] + h, corners[l[1]][2]);
            SoulFx.beam(c.ctx().level(), a, b, color, fade, SoulParticleOptions.RUNE, 1.5);
        }
    }

    public static void release(ServerPlayer player) {
        // Ends a freeze without dealing the banked damage or starting protection.
        Frozen f = FROZEN.remove(player.getUUID());
        if (f != null) {
            onFreezeState.accept(player, new int[]{0, 1});
        }
        // The cube slow is removed even when the player was not frozen.
        slow(player, false);
    }

    public static void clearAll() {
        FROZEN.clear();
        PROTECTED.clear();
        CUBES.clear();
        SLOWED_PROJECTILES.clear();
    }
}
