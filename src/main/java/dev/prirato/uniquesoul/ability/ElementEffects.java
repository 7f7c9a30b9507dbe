/*
 * Turns an ability's element into gameplay effects and particles: onHit, onResolve and onTransfer
 * each switch on one slot of ElementFill.of(element) and apply damage through AbilityService,
 * status effects, pushes or teleports. Slows all go through slow(), which shortens them with
 * ControlDR for players at amplifier 2 or more. The trace slot either places temporary blocks
 * through TempBlocks or adds a TraceZone to the static TRACES list. That list is shared by trace,
 * tickTraces, onVibration and clearTraces, and tickTraces must run every tick for zones to act and
 * expire. The remaining public methods are particle helpers on SoulFx, coloured by the context's
 * palette and the element's style.
 */
package dev.prirato.uniquesoul.ability;

import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.generator.ElementFill;
import dev.prirato.uniquesoul.profile.Element;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The visual/auxiliary effects each {@link ElementFill} names: a bound element's slots translate into
 * exactly these moves, with no per-element code.
 */
public final class ElementEffects {

    /**
     * Only static members; the class is never instantiated.
     */
    private ElementEffects() {}

    /** Resonance flourish on a hit; only non-builtin resonances with a named flourish apply one. */
    static void flourish(AbilityContext ctx, LivingEntity target) {
        var id = ctx.ability().resonance();
        if (id == null) return;
        // An id that is missing from the loaded content yields null here and ends the flourish
        // below, as do builtin resonances and an empty flourish name.
        var r = SoulContent.get().content().resonanceDef(id);
        if (r == null || r.builtin() || r.flourish().isEmpty()) return;
        switch (r.flourish()) {
            // 80 ticks of Glowing at amplifier 0, not ambient and with particles hidden.
            case "glow" -> target.addEffect(new MobEffectInstance(
                    MobEffects.GLOWING, 80, 0, false, false));
            case "lift" -> {
                target.push(0, 0.4, 0);
                // Marks the entity so the server sends its changed velocity to clients; without it
                // the push may not show.
                target.hurtMarked = true;
            }
            case "pull" -> {
                // The pull points from the target toward the owner, normalized to a fixed 0.35
                // horizontal speed whatever the distance; if both stand on the same spot the
                // vector is zero and only the 0.1 lift remains.
                var pull = ctx.owner().position().subtract(target.position()).normalize().scale(0.35);
                target.push(pull.x, 0.1, pull.z);
                target.hurtMarked = true;
            }
            case "weakness" -> target.addEffect(new MobEffectInstance(
                    MobEffects.WEAKNESS, 60, 0, false, true));
            // Amplifier 0, so this slow never passes through ControlDR.
            case "slow" -> slow(target, 30, 0);
            default -> {}
        }
    }

    /** Strike effects from the element */
    public static void onHit(AbilityContext ctx, LivingEntity target, double strength) {
        // The resonance flourish runs before the element's own strike effect.
        flourish(ctx, target);
        switch (ElementFill.of(ctx.ability().element()).strike()) {
            case BURN -> target.igniteForSeconds(3);
            case SLOW -> {
                // a short freeze on top of the slow
                target.setTicksFrozen(Math.min(target.getTicksRequiredToFreeze() + 40, target.getTicksFrozen() + 60));
                slow(target, 40, 0);
            }
            case JOLT -> {
                slow(target, 10, 1);
                // Arcs to up to 3 others; at strength 10 each takes 3, while at strength 2 the 0.6
                // is floored to 1.
                chain(ctx, target, 2, (float) Math.max(1, strength * 0.3));
            }
            case KNOCKBACK -> {
                // Pushes away from the owner at a fixed 0.6 horizontally plus 0.35 up.
                var push = target.position().subtract(ctx.owner().position()).normalize().scale(0.6);
                target.push(push.x, 0.35, push.z);
                target.hurtMarked = true;
            }
            case PUSH_DOUSE -> {
                var push = target.position().subtract(ctx.owner().position()).normalize().scale(0.45);
                target.push(push.x, 0.15, push.z);
                target.hurtMarked = true;
                target.clearFire();
            }
            case ARMOR_BREAK -> {
                // bonus damage scaled by the target's armor, capped
                float extra = (float) Math.min(4, target.getArmorValue() * 0.15);
                if (extra > 0) AbilityService.hurt(ctx, target, extra);
            }
            case ENTANGLE -> slow(target, 40, 3);
            case REVEAL -> {
                // This six-argument form also hides the effect icon.
                target.addEffect(new MobEffectInstance(
                        MobEffects.GLOWING, 80, 0, false, false, false));
                // The mob forgets its current target.
                if (target instanceof Mob m) m.setTarget(null);
            }
            // Strength 10 gives 2 magic damage; strength 1 gives 0.2, raised to the 0.5 floor.
            case PIERCE -> AbilityService.hurtWith(ctx, target, (float) Math.max(0.5, strength * 0.2),
                    ctx.level().damageSources().magic()); // the armor-bypassing sliver of a hit
            default -> {}
        }
        // Ten element-styled particles at the target's body centre.
        hit(ctx, center(target), 10);
    }

    /**
     * Resolve effects from the element: damage scales with the accumulated stacks, the element flavors it.
     */
    public static void onResolve(AbilityContext ctx, LivingEntity target, int stacks, double baseDamage) {
        // Each stack adds 15% to the base: base 4 with 3 stacks gives 4 × 1.45 = 5.8; 0 stacks
        // leaves the base unchanged.
        double damage = baseDamage * (1 + 0.15 * stacks);
        switch (ElementFill.of(ctx.ability().element()).accumulation()) {
            case FORCE -> AbilityService.hurt(ctx, target, (float) (damage * 1.1));
            case FLARE -> {
                AbilityService.hurt(ctx, target, (float) damage);
                // Burn time grows with stacks: 3 stacks burn for 6 seconds.
                target.igniteForSeconds(3 + stacks);
            }
            case FREEZE -> {
                AbilityService.hurtWith(ctx, target, (float) damage, ctx.level().damageSources().freeze());
                // Sets frozen ticks past the threshold by 20 + 10 per stack.
                target.setTicksFrozen(target.getTicksRequiredToFreeze() + 20 + stacks * 10);
                // Integer division steps the amplifier: stacks 0–2 give 1, 3–5 give 2 and 6+ give
                // 3. From 2 upward, players get a ControlDR-reduced duration.
                slow(target, 60 + stacks * 10, Math.min(3, 1 + stacks / 3));
            }
            case DISCHARGE -> {
                AbilityService.hurt(ctx, target, (float) damage);
                // Stacks 0–2 arc to up to 3 others, and 6+ to up to 5; each arc deals 40% of the
                // resolve damage, at least 1.
                chain(ctx, target, 2 + Math.min(2, stacks / 3), (float) Math.max(1, damage * 0.4));
            }
            case WHIRL -> {
                AbilityService.hurt(ctx, target, (float) damage);
                // Launch speed rises 0.05 per stack: 4 stacks give 0.8.
                target.push(0, 0.6 + 0.05 * stacks, 0);
                target.hurtMarked = true;
            }
            case WAVE -> { // sweep + scatter the surrounding pack (and clear their fire)
                AbilityService.hurt(ctx, target, (float) damage);
                // Each entity the zone query returns around the struck target is pushed outward
                // from it; if the target itself is returned, its horizontal push is zero and it
                // only gets the 0.25 lift.
                for (LivingEntity n : Targeting.zone(ctx.owner(), target.position(), 3, 6)) {
                    var push = n.position().subtract(target.position()).normalize().scale(0.8);
                    n.push(push.x, 0.25, push.z);
                    n.hurtMarked = true;
                    n.clearFire();
                }
                SoulFx.shockwave(ctx.level(), target.position().add(0, 0.2, 0),
                        0.4, Element.FLOW.color(), ctx.palette().glow(), SoulParticleOptions.DROP);
            }
            case PRESS -> {
                AbilityService.hurt(ctx, target, (float) damage);
                // Keeps 20% of the horizontal velocity, zeroes the vertical part and replaces it
                // with a 1.2 downward slam.
                target.setDeltaMovement(target.getDeltaMovement().multiply(0.2, 0, 0.2).add(0, -1.2, 0));
                target.hurtMarked = true;
                // Amplifier 2, so player targets go through ControlDR.
                slow(target, 40 + stacks * 6, 2);
            }
            case ENTANGLE -> {
                AbilityService.hurt(ctx, target, (float) damage);
                slow(target, 60 + stacks * 6, 3);
                // The owner heals 1 + 0.5 per stack, up to 4: 2 stacks heal 2, and 6 or more heal
                // 4.
                ctx.owner().heal((float) Math.min(4, 1 + stacks * 0.5)); // draw off the bound target
            }
            case SONIC -> {
                AbilityService.hurtWith(ctx, target, (float) damage, ctx.level().damageSources().sonicBoom(ctx.owner()));
                // The push points away from the ability's origin, not from the owner's current
                // position.
                var away = target.position().subtract(ctx.origin()).normalize().scale(0.5);
                target.push(away.x, 0.1, away.z);
                target.hurtMarked = true;
            }
            case RIFT -> {
                AbilityService.hurt(ctx, target, (float) damage);
                // Stacks 0–1 give a shift of 2, and 4+ give 4, which is also shift's own cap.
                shift(ctx, target, 2 + Math.min(2, stacks / 2));
            }
            default -> {}
        }
        // 18 + 4 per stack particles, split in halves by shatter: 3 stacks give 30, or 15 per
        // burst.
        shatter(ctx, center(target), 18 + stacks * 4);
    }

    /** Transfer effects from the element, on the target or on the owner. */
    public static void onTransfer(AbilityContext ctx, LivingEntity target) {
        // This switch has no default, so any value not listed does nothing.
        switch (ElementFill.of(ctx.ability().element()).transfer()) {
            case IGNITE -> target.igniteForSeconds(2);
            case CHILL -> slow(target, 30, 0);
            case CHAIN -> {
                slow(target, 10, 1);
            }
            // The owner gets 40 ticks of Speed with the icon shown.
            case SPEED -> ctx.owner().addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SPEED, 40, 0, false, false, true));
            case STEADY -> steady(ctx.owner(), 60);
            case DOUSE -> {
                target.clearFire();
                ctx.owner().clearFire();
                // The owner gets 100 ticks of Water Breathing after both fires are cleared.
                ctx.owner().addEffect(new MobEffectInstance(
                        MobEffects.WATER_BREATHING, 100, 0, false, false, true));
            }
            case REGENERATE ->
                    ctx.owner().addEffect(new MobEffectInstance(
                            MobEffects.REGENERATION, 60, 0, false, false, true));
            case REVEAL -> target.addEffect(new MobEffectInstance(
                    MobEffects.GLOWING, 60, 0, false, false, false));
            // A 15-tick Levitation: a short hop rather than a float.
            case WEIGHTLESS -> target.addEffect(new MobEffectInstance(
                    MobEffects.LEVITATION, 15, 0, false, true, true));
        }
    }

    /**
     * Adds +0.6 knockback resistance under a fixed id, so a repeated call replaces the modifier
     * instead of stacking it.
     */
    private static void steady(ServerPlayer owner, int ticks) {
        var kb = owner.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        // An owner without the attribute gets nothing.
        if (kb == null) return;
        var id = ResourceLocation.fromNamespaceAndPath("uniquesoul", "steady");
        var modifier = new AttributeModifier(
                id, 0.6, AttributeModifier.Operation.ADD_VALUE);
        kb.addOrUpdateTransientModifier(modifier);
        // The identity check makes an older timer skip removal once a newer call has replaced the
        // modifier, so a refresh is not cut short.
        AbilityRuntime.schedule(owner.serverLevel(), ticks, () -> { if (kb.getModifier(id) == modifier) kb.removeModifier(id); });
    }

    /** Blink the target a few tiles to a free spot on the ground. */
    static void shift(AbilityContext ctx, LivingEntity target, double distance) {
        // Blinks are capped at 4 blocks.
        double d = Math.min(4, distance);
        // Starts at a random angle; six tries 60 degrees apart cover the full circle at the same
        // height.
        double angle = ctx.level().random.nextDouble() * Math.PI * 2;
        for (int i = 0; i < 6; i++) {
            var to = target.position().add(Math.cos(angle) * d, 0, Math.sin(angle) * d);
            var feet = BlockPos.containing(to);
            // A spot qualifies when the moved bounding box collides with nothing and the block
            // under the feet is not air.
            if (ctx.level().noCollision(target, target.getBoundingBox().move(to.subtract(target.position())))
                    && !ctx.level().getBlockState(feet.below()).isAir()) {
                // a little VOID poof at both ends of the blink
                SoulFx.burst(ctx.level(), center(target),
                        Element.VOID.color(), ctx.palette().glow(),
                        SoulParticleOptions.RING, 8, 0.12);
                // The VOID burst fires at the old spot before this teleport, and center(target) is
                // read again afterwards for the burst at the new spot.
                target.teleportTo(to.x, to.y, to.z);
                SoulFx.burst(ctx.level(), center(target),
                        Element.VOID.color(), ctx.palette().glow(),
                        SoulParticleOptions.RING, 8, 0.12);
                // The first valid spot wins; if none of the six qualifies, the target does not
                // move.
                return;
            }
            angle += Math.PI / 3;
        }
    }

    /**
     * Fill=trace — the element paints the ground. Persistent zones, ticked by {@link #tickTraces()}.
     */
    private static final List<TraceZone> TRACES = new ArrayList<>();

    /**
     * One ticked ground zone; tickTraces reads its fields and onVibration reads its SOUND_MARK
     * fields.
     */
    private static final class TraceZone {
        final AbilityContext ctx;
        final ElementFill.Trace kind;
        final Vec3 pos;
        final Vec3 pair; // rift exit: the owner's position when laid
        /**
         * Game time in the zone's level at which tickTraces drops the zone.
         */
        final long end;
        /**
         * Set once by a RIFT teleport or a SOUND_MARK strike, after which that zone only shows
         * particles until it expires.
         */
        boolean used;

        TraceZone(AbilityContext ctx, ElementFill.Trace kind, Vec3 pos, Vec3 pair, long end) {
            this.ctx = ctx;
            this.kind = kind;
            this.pos = pos;
            this.pair = pair;
            this.end = end;
        }
    }

    /** Lay a surface trace at the struck column: temporary blocks, or a ticked zone. */
    public static void trace(AbilityContext ctx, Vec3 at, int ticks) {
        var kind = ElementFill.of(ctx.ability().element()).trace();
        var owner = ctx.owner();
        // The block column containing the struck point, from which ground spots are searched.
        var base = BlockPos.containing(at);
        switch (kind) {
            case SNOW -> { // a light snow deposit over the struck column
                // Radius 1 gives up to 9 spots in a 3×3 square; columns with no surface are
                // skipped.
                for (var p : ground(ctx.level(), base, 1))
                    TempBlocks.place(owner, p, Blocks.SNOW.defaultBlockState(), ticks);
            }
            case WATER -> {
                var p = groundOne(ctx.level(), base);
                // Water at level 7, lasting at most 60 ticks whatever ticks asks for.
                if (p != null) TempBlocks.place(owner, p,
                        Blocks.WATER.defaultBlockState().setValue(
                                LiquidBlock.LEVEL, 7),
                        Math.min(ticks, 60));
            }
            case STONE -> { // scattered rubble
                for (var p : ground(ctx.level(), base, 1))
                    if (ctx.level().random.nextInt(3) == 0)
                        TempBlocks.place(owner, p, Blocks.COBBLESTONE.defaultBlockState(), ticks);
            }
            case REDSTONE -> { // a brief redstone block
                var p = groundOne(ctx.level(), base);
                // The redstone block always lasts 10 ticks, whatever ticks asks for.
                if (p != null) TempBlocks.place(owner, p, Blocks.REDSTONE_BLOCK.defaultBlockState(), 10);
            }
            case VINES -> { // a patch of leaves, and nearby targets are held
                var p = groundOne(ctx.level(), base);
                if (p != null) TempBlocks.place(owner, p,
                        Blocks.FLOWERING_AZALEA_LEAVES.defaultBlockState().setValue(
                                LeavesBlock.PERSISTENT, true), ticks);
                // Amplifier 3, so players here go through ControlDR.
                for (var e : Targeting.zone(owner, at, 2, 4)) slow(e, 40, 3); // the canopy grabs
            }
            // The owner's current position becomes the rift's exit.
            case RIFT -> TRACES.add(new TraceZone(ctx, kind, at, owner.position(), ctx.level().getGameTime() + ticks));
            // Every other kind becomes a ticked zone with no exit, ending ticks from now in game
            // time.
            default -> TRACES.add(new TraceZone(ctx, kind, at, null, ctx.level().getGameTime() + ticks));
        }
        // The burst plays even when no block was placed.
        var s = style(ctx);
        SoulFx.burst(ctx.level(), at.add(0, 0.3, 0), s.color(), s.fade(),
                s.variant(), 8, 0.08);
    }

    /** Ground spots in a square around the struck column. */
    private static List<BlockPos> ground(ServerLevel level,
                                                          BlockPos center, int radius) {
        // Searches (2·radius + 1)² columns and keeps only those where groundOne finds a surface.
        var result = new ArrayList<BlockPos>();
        for (int dx = -radius; dx <= radius; dx++)
            for (int dz = -radius; dz <= radius; dz++) {
                var p = groundOne(level, center.offset(dx, 0, dz));
                if (p != null) result.add(p);
            }
        return result;
    }

    /** The exposed surface at a column — air over a block with a sturdy top face, near the struck height. */
    private static BlockPos groundOne(ServerLevel level,
                                             BlockPos start) {
        var p = start;
        // Checks at most three cells: air over a sturdy top returns at once; otherwise air moves
        // the check down and a non-air cell moves it up. Starting two cells above a floor returns
        // on the second check. Air over a block without a sturdy top steps down into it and back
        // up, so such a column yields null.
        for (int i = 0; i < 3; i++) { // step down through air, up through solid blocks
            if (level.getBlockState(p).isAir() && level.getBlockState(p.below())
                    .isFaceSturdy(level, p.below(), Direction.UP)) return p;
            p = level.getBlockState(p).isAir() ? p.below() : p.above();
        }
        return null;
    }

    /** Per-tick zone effects; expired zones and zones of removed owners are dropped first. */
    public static void tickTraces() {
        // Skips the removal pass when there are no zones.
        if (TRACES.isEmpty()) return;
        // Expired zones and zones of removed owners are dropped before the loop, so no effect runs
        // for them; each zone compares against its own level's time.
        TRACES.removeIf(t -> t.ctx.level().getGameTime() >= t.end || t.ctx.owner().isRemoved());
        for (var t : TRACES) {
            var level = t.ctx.level();
            long now = level.getGameTime();
            var owner = t.ctx.owner();
            switch (t.kind) {
                case EMBERS -> { // the embers kindle what passes
                    // Every 10 ticks, entities from the zone query are set burning for 2 seconds.
                    if (now % 10 != 0) break;
                    for (var e : Targeting.zone(owner, t.pos, 1.5, 4)) e.igniteForSeconds(2);
                    SoulFx.burst(level, t.pos.add(0, 0.2, 0),
                            Element.FLAME.color(), 0xFFD84A, SoulParticleOptions.EMBER, 4, 0.04);
                }
                case UPDRAFT -> {
                    // A 2.4 × 6 × 2.4 box around the zone point. Every living entity in it, the
                    // owner included, is lifted each tick without a harmable check.
                    for (var e : level.getEntitiesOfClass(
                            LivingEntity.class,
                            new AABB(t.pos, t.pos).inflate(1.2, 3, 1.2))) {
                        // Upward speed is raised to at least 0.35, never lowered.
                        e.setDeltaMovement(e.getDeltaMovement().x,
                                Math.max(e.getDeltaMovement().y, 0.35), e.getDeltaMovement().z);
                        e.hurtMarked = true;
                        // Fall distance is cleared on each tick inside, so leaving the updraft
                        // starts the fall count again from zero.
                        e.fallDistance = 0;
                    }
                    if (now % 4 == 0)
                        SoulFx.one(level,
                                SoulFx.options(
                                Element.WIND.color(), t.ctx.palette().glow(), 1.4f, SoulParticleOptions.WISP, 18),
                                t.pos, new Vec3(0, 0.15, 0));
                }
                case RIFT -> { // the owner stepping in is whisked to the pair, once
                    // Every 8 ticks, rings mark both the entry and the exit.
                    if (now % 8 == 0) {
                        SoulFx.one(level,
                                SoulFx.options(
                                        Element.VOID.color(),
                                        t.ctx.palette().glow(), 2f, SoulParticleOptions.RING, 10), t.pos.add(0, 1, 0), Vec3.ZERO);
                        SoulFx.one(level,
                                SoulFx.options(
                                        Element.VOID.color(),
                                        t.ctx.palette().glow(), 2f, SoulParticleOptions.RING, 10), t.pair.add(0, 1, 0), Vec3.ZERO);
                    }
                    // Only the owner, in the same level and within 0.9 blocks of the entry,
                    // triggers the rift, and only once.
                    if (!t.used && owner.level() == level && owner.position().distanceTo(t.pos) < 0.9) {
                        t.used = true;
                        // owner-only: host-side teleport
                        owner.teleportTo(t.pair.x, t.pair.y, t.pair.z);
                    }
                }
                case SOUND_MARK -> { // an echo etched into the ground
                    // Every 20 ticks, a note ring shows the mark is armed.
                    if (now % 20 == 0)
                        SoulFx.ring(level, t.pos, 1.5,
                                Element.ECHO.color(),
                                t.ctx.palette().glow(), SoulParticleOptions.NOTE, false);
                }
                default -> { // a quiet ring marks the zone
                    // Kinds without their own case only show a rune ring every 10 ticks.
                    if (now % 10 == 0)
                        SoulFx.ring(level, t.pos, 0.8,
                                t.ctx.palette().glow(), t.ctx.palette().spark(), SoulParticleOptions.RUNE, false);
                }
            }
        }
    }

    /** A vibration landed: armed sound marks nearby strike a harmable source once. */
    public static void onVibration(ServerLevel level, Vec3 at,
                                   LivingEntity source) {
        // One vibration can set off every unused SOUND_MARK in the same level within 2 blocks, but
        // each mark fires once. A null source or one the mark's owner may not harm sets off
        // nothing.
        for (var t : TRACES) {
            if (t.kind == ElementFill.Trace.SOUND_MARK && !t.used && t.ctx.level() == level
                    && t.pos.distanceTo(at) <= 2 && source != null
                    && Targeting.harmable(t.ctx.owner(), source)) {
                t.used = true;
                // The source glows for 100 ticks and takes 1.5 sonic damage credited to the mark's
                // owner.
                source.addEffect(new MobEffectInstance(
                        MobEffects.GLOWING, 100, 0, false, false, false));
                AbilityService.hurtWith(t.ctx, source, 1.5f,
                        level.damageSources().sonicBoom(t.ctx.owner()));
                SoulFx.shockwave(level, t.pos, 0.35,
                        Element.ECHO.color(), t.ctx.palette().glow(), SoulParticleOptions.NOTE);
            }
        }
    }

    /**
     * Drops every zone at once, whatever its end time.
     */
    public static void clearTraces() { TRACES.clear(); }

    /** Arc to up to {@code count + 1} other harmable targets standing near the impact. */
    private static void chain(AbilityContext ctx, LivingEntity from, int count, float damage) {
        // The filter leaves out the origin entity and anything the owner may not harm.
        var near = Targeting.zone(ctx.owner(), from.position(), 4, count + 1,
                x -> x != from && Targeting.harmable(ctx.owner(), x));
        for (var next : near) {
            AbilityService.hurt(ctx, next, damage);
            // Each beam starts from the origin entity, so arcs fan out from it rather than hopping
            // from one target to the next.
            SoulFx.beam(ctx.level(), center(from), center(next),
                    Element.SPARK.color(), ctx.palette().spark(), SoulParticleOptions.STAR, 5.0);
        }
    }

    /** Slow, routed through Control diminishing returns for players at amplifier 2 and above. */
    public static void slow(LivingEntity target, int ticks, int amplifier) {
        // Only players at amplifier 2 or more have the duration reduced; everyone else gets the
        // full ticks.
        if (amplifier >= 2 && target instanceof Player player) {
            ticks = ControlDR.apply(player, ticks);
            // A duration that ControlDR cuts to zero or less applies no slow at all.
            if (ticks <= 0) return; // fully diminished
        }
        target.addEffect(new MobEffectInstance(
                MobEffects.MOVEMENT_SLOWDOWN, ticks, amplifier, false, true, true));
    }

    /**
     * Element colours, fade and particle variant for this ability, from the element and the
     * context's palette.
     */
    private static SoulFx.Style style(AbilityContext ctx) {
        return SoulFx.style(ctx.ability().element(), ctx.palette());
    }

    /**
     * A point 55% up the bounding box: for a 1.8-tall entity, 0.99 above its feet.
     */
    public static Vec3 center(Entity e) { return e.position().add(0, e.getBbHeight() * 0.55, 0); }

    public static void hit(AbilityContext ctx, Vec3 at, int count) {
        var s = style(ctx);
        // Burst spread 0.18, wider than the trace burst's 0.08.
        SoulFx.burst(ctx.level(), at, s.color(), s.fade(), s.variant(), count, 0.18);
    }

    /** A layered rupture — bright core flash + the element's material + a faint shockwave ring. */
    public static void shatter(AbilityContext ctx, Vec3 at, int count) {
        // Each burst gets count / 2 particles, so an odd count loses one and a count of 1 gives
        // none.
        var s = style(ctx);
        // hot core
        SoulFx.burst(ctx.level(), at, ctx.palette().glow(), ctx.palette().spark(),
                SoulParticleOptions.SHARD, count / 2, 0.30);
        // element's own material fragmenting outward
        SoulFx.burst(ctx.level(), at, s.color(), s.fade(), s.variant(), count / 2, 0.22);
        // a low expanding ring
        SoulFx.shockwave(ctx.level(), at.subtract(0, 0.5, 0), 0.35,
                ctx.palette().glow(), ctx.palette().secondary(), SoulParticleOptions.RUNE);
    }

    public static void beam(AbilityContext ctx, Vec3 from, Vec3 to) {
        var s = style(ctx);
        // Beam to the endpoint, then a rune ring one block below it.
        SoulFx.beam(ctx.level(), from, to, ctx.palette().glow(), s.color(), s.variant(), 4.0);
        SoulFx.ring(ctx.level(), to.subtract(0, 1, 0), 0.8,
                ctx.palette().glow(), ctx.palette().spark(), SoulParticleOptions.RUNE, false);
    }

    public static void thread(AbilityContext ctx, Vec3 from, Vec3 to) {
        // A palette-only beam that uses no element style.
        SoulFx.beam(ctx.level(), from, to, ctx.palette().glow(), ctx.palette().secondary(), SoulParticleOptions.MOTE, 3.0);
    }

    public static void pulse(AbilityContext ctx, Vec3 from, Vec3 to) {
        // style(ctx) is rebuilt on each of its three calls here.
        SoulFx.pulse(ctx.level(), from, to, ctx.palette().spark(), style(ctx).color());
        SoulFx.burst(ctx.level(), to, style(ctx).color(), ctx.palette().glow(),
                style(ctx).variant(), 5, 0.12);
    }

    public static void zone(AbilityContext ctx, Vec3 center, double radius) {
        SoulFx.ring(ctx.level(), center, radius, ctx.palette().glow(), style(ctx).color(), SoulParticleOptions.RUNE, true);
    }

    /** A bubble sized to the target. */
    public static void dome(AbilityContext ctx, Entity target) {
        // Width 0.6 gives 0.6 × 0.9 + 0.4 = 0.94; narrow targets still get at least 0.8.
        double radius = Math.max(0.8, target.getBbWidth() * 0.9 + 0.4);
        SoulFx.dome(ctx.level(), center(target), radius,
                ctx.palette().glow(), style(ctx).color(), SoulParticleOptions.RUNE, 26);
    }

    /** Three motes orbiting the target, driven by {@code time}. */
    public static void clock(ServerLevel level, Entity target,
                             SoulFx.Palette palette, long time) {
        // Width 0.6 gives 0.78; the radius is never under 0.7.
        double radius = Math.max(0.7, target.getBbWidth() * 0.8 + 0.3);
        var c = center(target);
        for (int i = 0; i < 3; i++) {
            // The three motes sit 120 degrees apart and turn 0.15 radians per time step, each
            // bobbing up to 0.3 blocks.
            double a = time * 0.15 + i * (Math.PI * 2 / 3);
            SoulFx.one(level,
                    SoulFx.options(palette.glow(), palette.spark(), 1.4f, SoulParticleOptions.RUNE, 12),
                    c.add(Math.cos(a) * radius, Math.sin(time * 0.1 + i) * 0.3, Math.sin(a) * radius), Vec3.ZERO);
        }
    }

    public static void vortex(AbilityContext ctx, Vec3 center, long time) {
        // The phase advances 0.2 per time step, so the swirl turns with game time.
        SoulFx.vortex(ctx.level(), center, 1.8, style(ctx).color(), ctx.palette().glow(),
                style(ctx).variant(), 8, time * 0.2);
    }

    public static void trail(AbilityContext ctx, Vec3 from, Vec3 to) {
        var s = style(ctx);
        // The element beam runs from start to end, with a star shockwave at the start.
        SoulFx.beam(ctx.level(), from, to, s.color(), ctx.palette().glow(), s.variant(), 6.0);
        SoulFx.shockwave(ctx.level(), from, 0.45, ctx.palette().glow(), s.color(), SoulParticleOptions.STAR);
    }

    public static void echo(AbilityContext ctx, Vec3 at) {
        for (int i = 0; i < 3; i++) {
            // Three concentric rings at radii 0.5, 0.95 and 1.4.
            SoulFx.ring(ctx.level(), at, 0.5 + i * 0.45,
                    ctx.palette().secondary(), ctx.palette().spark(), SoulParticleOptions.RING, false);
        }
    }

    public static void spiral(ServerLevel level, Vec3 base,
                              SoulFx.Palette palette) {
        // Radius 0.7 and height 2.0, coloured only by the palette.
        SoulFx.spiral(level, base, 0.7, 2.0, palette.glow(), palette.spark(), SoulParticleOptions.RUNE);
    }

    /**
     * Played at the owner's position at volume 0.8 in the players sound category.
     */
    public static void ownerSound(ServerPlayer owner, SoundEvent sound, float pitch) {
        // null player: everyone nearby hears it, the owner included
        owner.level().playSound(null, owner.getX(), owner.getY(), owner.getZ(), sound,
                SoundSource.PLAYERS, 0.8f, pitch);
    }
}
