package dev.prirato.uniquesoul.embodiment;

import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.core.SoulProfiler;
import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.generator.Form;
import dev.prirato.uniquesoul.generator.Manner;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.Vec3;

/**
 * A soul's embodied creature: {@link Manner} drives how it moves and {@link Form} how it looks.
 * The server moves it around its owner; trail particles are spawned on the client.
 */
public class EmbodimentEntity extends Entity {

    /** Share of an intercepted hit that is passed on to the owner. */
    public static final float HIT_TRANSFER = 0.5f;
    /** Leash for autonomous creatures: beyond it they are sent back home. */
    public static final double AUTONOMOUS_LEASH = 48;

    private static final EntityDataAccessor<Optional<UUID>> OWNER =
            SynchedEntityData.defineId(EmbodimentEntity.class, EntityDataSerializers.OPTIONAL_UUID);
    /** Appearance snapshot synced to the client. */
    private static final EntityDataAccessor<CompoundTag> LOOK =
            SynchedEntityData.defineId(EmbodimentEntity.class, EntityDataSerializers.COMPOUND_TAG);
    /** Gesture — the value is the starting tick plus one; a non-zero value starts the gesture on the client. */
    private static final EntityDataAccessor<Integer> GESTURE =
            SynchedEntityData.defineId(EmbodimentEntity.class, EntityDataSerializers.INT);
    /** Cast unit: 0 = main, 1..units-1 = volley copies. */
    private static final EntityDataAccessor<Integer> UNIT =
            SynchedEntityData.defineId(EmbodimentEntity.class, EntityDataSerializers.INT);
    /** knockOut: the creature is down until the server's timer runs out. */
    private static final EntityDataAccessor<Boolean> DOWNED =
            SynchedEntityData.defineId(EmbodimentEntity.class, EntityDataSerializers.BOOLEAN);
    /** Armor: open seams, 0..3. */
    private static final EntityDataAccessor<Integer> SEAMS =
            SynchedEntityData.defineId(EmbodimentEntity.class, EntityDataSerializers.INT);
    /** ARMOR: the wearer's UUID — present only while worn. */
    private static final EntityDataAccessor<Optional<UUID>> WEARER =
            SynchedEntityData.defineId(EmbodimentEntity.class, EntityDataSerializers.OPTIONAL_UUID);

    // movement and gesture state
    private Vec3 gestureTarget;
    /**
     * Counts down one per server tick. Gesture movement lasts while it is positive and a target is
     * set.
     */
    private int gestureTicks;
    private Vec3 lastThreat;
    /**
     * Set to 40 by noticeThreat. It is consumed only while the manner is REACTIVE.
     */
    private int threatTicks;
    /** The post. null = follow the owner; non-null = hold this position. */
    private Vec3 station;
    /** knockOut: the game time at which the creature wakes up. */
    private long downedUntil;
    /** Knockout duration, ticks. */
    private int downedTicks = 100;
    /** Preview hologram flag. */
    private boolean preview;

    public EmbodimentEntity(EntityType<? extends EmbodimentEntity> type, Level level) {
        super(type, level);
        // Position is set directly each tick, so physics and gravity would only fight the
        // movement.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    public static EmbodimentEntity create(ServerLevel level, ServerPlayer owner, CompoundTag look, String name) {
        return create(level, owner, look, name, 0, null);
    }

    public static EmbodimentEntity create(ServerLevel level, ServerPlayer owner, CompoundTag look,
                                          String name, int unit, Vec3 station) {
        EmbodimentEntity entity = new EmbodimentEntity(ModRegistries.EMBODIMENT.get(), level);
        entity.entityData.set(OWNER, Optional.of(owner.getUUID()));
        // Stores a copy, so later changes to the caller's tag are neither seen nor synced.
        entity.entityData.set(LOOK, look.copy());
        entity.entityData.set(UNIT, unit);
        if (unit == 0) {
            entity.setCustomName(Component.literal(name));
            entity.setCustomNameVisible(true);
        }
        entity.station = station;
        // Set before anchor() below, so worn armor starts on the owner.
        if (entity.form() == Form.ARMOR) entity.entityData.set(WEARER, Optional.of(owner.getUUID())); // initially worn
        // Anchor reads UNIT, LOOK and station, so it must come after they are set.
        Vec3 start = entity.anchor(owner);
        entity.moveTo(start.x, start.y, start.z, owner.getYRot(), 0);
        return entity;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(OWNER, Optional.empty());
        builder.define(LOOK, new CompoundTag());
        builder.define(GESTURE, 0);
        builder.define(UNIT, 0);
        builder.define(DOWNED, false);
        builder.define(SEAMS, 0);
        builder.define(WEARER, Optional.empty());
    }

    public Optional<UUID> ownerId() { return entityData.get(OWNER); }
    public CompoundTag look() { return entityData.get(LOOK); }
    /** Replaces the look; changing {@link #look()} in place would not be synced to the client. */
    public void setLook(CompoundTag look) { entityData.set(LOOK, look.copy()); }
    public int unit() { return entityData.get(UNIT); }
    public boolean preview() { return preview; }
    public void markPreview() { this.preview = true; }
    /** A swarm has {@code units} > 0 in its look. */
    public boolean swarm() { return look().getInt("units") > 0; }

    /** Knocked out: hidden, does not follow or gesture. */
    public boolean downed() { return entityData.get(DOWNED); }
    /** Armor, open seams 0..3. */
    public int seams() { return entityData.get(SEAMS); }
    /**
     * Out-of-range values are clamped. Setting 5 stores 3.
     */
    public void setSeams(int seams) { entityData.set(SEAMS, Mth.clamp(seams, 0, 3)); }
    /** Acts on its own by {@link #manner()} instead of only following. */
    public boolean autonomous() { return "AUTONOMOUS".equals(look().getString("range")); }
    public Vec3 station() { return station; }
    public void setStation(Vec3 station) { this.station = station; }
    /** Knockout duration in server ticks (at least 40); used by the next {@code knockOut()}. */
    public void setDownedTicks(int ticks) { this.downedTicks = Math.max(40, ticks); }
    /** Client tick at which the last synced gesture started; -1000 = none yet. */
    private int clientGestureStart = -1000;
    public int clientGestureStart() { return clientGestureStart; }
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // The client resets its gesture clock only when GESTURE changes to a non-zero value. The
        // server stores tickCount + 1 so that a gesture at tick 0 still differs from the default
        // 0. A second gesture in the same server tick writes the same value and does not restart
        // the client's effect.
        if (GESTURE.equals(key) && level().isClientSide && entityData.get(GESTURE) != 0) {
            clientGestureStart = tickCount;
        }
    }

    public Form form() {
        try {
            // A missing or unknown form name falls back to HUMANOID.
            return Form.valueOf(look().getString("form"));
        } catch (IllegalArgumentException ignored) {
            return Form.HUMANOID;
        }
    }

    public Manner manner() {
        try {
            // A missing or unknown manner name falls back to PRECISE.
            return Manner.valueOf(look().getString("manner"));
        } catch (IllegalArgumentException ignored) {
            return Manner.PRECISE;
        }
    }

    public ServerPlayer owner() {
        // Returns null on the client and when the owner is not online.
        if (!(level() instanceof ServerLevel serverLevel)) return null;
        return ownerId().map(id -> serverLevel.getServer().getPlayerList().getPlayer(id)).orElse(null);
    }

    /** ARMOR: the wearing player, looked up by the synced UUID. */
    public LivingEntity wearer() {
        Optional<UUID> id = entityData.get(WEARER);
        if (id.isEmpty()) return null;
        if (level() instanceof ServerLevel serverLevel) {
            return serverLevel.getServer().getPlayerList().getPlayer(id.get());
        }
        return level().getPlayerByUUID(id.get()); // client: look up among the loaded players
    }

    /** ARMOR: UUID of the wearer. */
    public Optional<UUID> wearerId() { return entityData.get(WEARER); }
    /**
     * Passing null clears the wearer.
     */
    public void setWearer(UUID id) { entityData.set(WEARER, Optional.ofNullable(id)); }

    /** Ability gesture: move toward {@code target} for {@code ticks} and signal the client. */
    public void gesture(Vec3 target, int ticks) {
        if (downed()) return; // no gestures while knocked out
        this.gestureTarget = target;
        this.gestureTicks = ticks;
        entityData.set(GESTURE, tickCount + 1);
    }

    /** A threat was noticed — a REACTIVE creature turns toward it. */
    public void noticeThreat(Vec3 source) {
        this.lastThreat = source;
        this.threatTicks = 40;
    }

    /** Knocks the creature out for {@code downedTicks} with a particle burst; the server wakes it afterwards. */
    public void knockOut() {
        // This runs only on the server. A creature that is already down is not knocked out again,
        // so repeated hits do not extend the timer.
        if (level().isClientSide || downed()) return;
        entityData.set(DOWNED, true);
        // The wake time is absolute game time. With the default 100 ticks, a knockout at game time
        // 5000 ends at 5100.
        downedUntil = level().getGameTime() + downedTicks;
        if (level() instanceof ServerLevel sl) {
            CompoundTag l = look();
            SoulFx.burst(sl, position().add(0, 0.6, 0), l.getInt("glow"), l.getInt("secondary"), SoulParticleOptions.SHARD, 10, 0.2);
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide) {
            clientTrail();
            return;
        }

        // The profiler sees only server ticks, not client trail work.
        long profilerStart = System.nanoTime();
        serverTick();
        SoulProfiler.add(System.nanoTime() - profilerStart);
    }

    private void serverTick() {
        ServerPlayer owner = owner();
        // An owner who is offline, dead or in another level ends the creature. This check runs
        // before anything reads the owner.
        if (owner == null || !owner.isAlive() || owner.level() != level()) {
            remove();
            return;
        }
        ServerLevel serverLevel = (ServerLevel) level();
        double distance = owner.distanceTo(this);
        // An autonomous creature beyond the leash is moved home and keeps ticking. Any other
        // creature is removed once it is past the configured distance.
        if (autonomous()) {
            // Autonomous creatures are pulled back home instead of being removed.
            if (distance > AUTONOMOUS_LEASH) returnHome(owner);
        } else if (distance > SoulConfig.EMBODIMENT_MAX_DISTANCE.get()) {
            remove();
            return;
        }
        // The creature removes itself when its block is outside entity-ticking chunks, instead of
        // waiting there.
        if (!serverLevel.isPositionEntityTicking(blockPosition())) {
            remove();
            return;
        }

        // While downed the creature skips the AI, movement and turning. On waking it snaps
        // straight to its anchor rather than drifting in from where it fell.
        if (downed()) {
            if (serverLevel.getGameTime() >= downedUntil) {
                entityData.set(DOWNED, false);
                Vec3 back = anchor(owner);
                setPos(back.x, back.y, back.z);
            }
            return; // still knocked out
        }

        // The AI runs every 10 ticks and only on the main unit. Copies just follow their anchors.
        if (autonomous() && unit() == 0 && tickCount % 10 == 0) { // AI on the base unit; copies follow along
            AutonomousRule.tick(this, owner);
        }

        Vec3 desired;
        double lerp;
        if (gestureTicks > 0 && gestureTarget != null) {
            gestureTicks--;
            desired = gestureTarget;
            // items move faster than other forms
            lerp = form() == Form.ITEM ? 0.6 : 0.45;
        } else {
            desired = anchor(owner);
            lerp = switch (form()) {
                case BLOCK -> 1.0; // block snaps straight to its anchor
                case ARMOR -> 0.9; // armor follows the wearer almost instantly
                default -> switch (manner()) {
                    case INERTIAL -> 0.08; // heavy: drifts behind
                    case PRECISE -> 0.35;
                    case REACTIVE -> 0.3;
                    default -> 0.2;
                };
            };
        }
        Vec3 pos = position();
        // Moves a fixed share of the remaining distance each tick. With lerp 0.35 and the target 2
        // blocks away, the step is 0.7 blocks. A lerp of 1.0 lands exactly on the target.
        Vec3 next = pos.add(desired.subtract(pos).scale(lerp));
        setPos(next.x, next.y, next.z);

        float targetYaw;
        if (threatTicks > 0 && lastThreat != null && manner() == Manner.REACTIVE) {
            threatTicks--;
            Vec3 d = lastThreat.subtract(position());
            // Converts radians to degrees, then subtracts 90 to match Minecraft yaw, where 0 faces
            // +Z. A target straight along +Z gives atan2 = 90°, so the yaw is 0.
            targetYaw = (float) (Mth.atan2(d.z, d.x) * 57.2957763671875) - 90;
        } else if (gestureTicks > 0 && gestureTarget != null) {
            Vec3 d = gestureTarget.subtract(position());
            targetYaw = (float) (Mth.atan2(d.z, d.x) * 57.2957763671875) - 90;
        } else {
            // ARMOR turns with its wearer, everything else with the owner.
            targetYaw = (form() == Form.ARMOR && wearer() != null) ? wearer().getYRot() : owner.getYRot();
        }
        // rotLerp turns 30% of the way along the shortest arc, so turning across ±180° takes the
        // short way round.
        setYRot(Mth.rotLerp(0.3f, getYRot(), targetYaw));
    }

    /** Sends the creature back to its owner and drops its post. */
    public void returnHome(ServerPlayer owner) {
        // Dropping the post makes anchor() fall back to the owner.
        station = null;
        gestureTicks = 0;
        Vec3 home = anchor(owner);
        setPos(home.x, home.y, home.z);
        AutonomousRule.returned(this);
    }

    private void remove() {
        // Unregisters before discarding, so the service holds no discarded entity.
        EmbodimentService.forget(this);
        discard();
    }

    /** Client-side trail particles: every tick right after a gesture, otherwise every 4th tick (8th for copies). */
    private void clientTrail() {
        CompoundTag look = look();
        if (look.isEmpty() || downed()) return;
        // clientGestureStart starts at -1000, so no trail burst appears before the first synced
        // gesture.
        boolean afterGesture = tickCount - clientGestureStart < 12; // recent gesture: the trail thickens
        // Outside a gesture, the main unit emits every 4th tick and copies every 8th. Within 12
        // ticks of a gesture, every tick emits.
        int gate = afterGesture ? 1 : (unit() > 0 ? 8 : 4); // the copy is thinner and rarer
        if (tickCount % gate != 0) return;
        int glow = look.getInt("glow");
        int spark = look.getInt("spark_color");
        int accent = look.getInt("secondary");
        // scattered around the body rather than from a single point
        double spread = form() == Form.ARMOR ? 0.9 : 0.6;
        double x = getX() + (random.nextDouble() - 0.5) * spread;
        double y = getY() + 0.4 + random.nextDouble() * (form() == Form.FORMLESS ? 1.2 : form() == Form.BLOCK ? 0.6 : 1.4);
        double z = getZ() + (random.nextDouble() - 0.5) * spread;
        int variant = afterGesture ? SoulParticleOptions.STAR : trailVariant(look.getInt("trail"));
        // About one particle in four uses the spark color and the rest use glow.
        level().addParticle(new SoulParticleOptions(random.nextInt(4) == 0 ? spark : glow, accent,
                afterGesture ? 1.3f : 0.8f, variant, afterGesture ? 10 : 18), x, y, z, 0, 0.01, 0);
    }

    /** Maps the look's trail style to a SoulParticleOptions variant. */
    private static int trailVariant(int trail) {
        return switch (trail) {
            case 1 -> SoulParticleOptions.STAR;
            case 2 -> SoulParticleOptions.RUNE;
            case 3 -> SoulParticleOptions.WISP;
            case 4 -> SoulParticleOptions.FLAKE;
            case 5 -> SoulParticleOptions.RING;
            default -> SoulParticleOptions.MOTE;
        };
    }

    /**
     * Formations of item copies: LINK = a shallow V above and behind the owner, REPEAT = a row in front,
     * anything else = a ring.
     */
    private Vec3 itemFormation(Vec3 base, Vec3 forward, Vec3 right, int unit, int units, double bob) {
        double swirl = tickCount * 0.04;
        // Centers the copies 1..units-1 on the owner. With units = 4, copies 1, 2 and 3 get s =
        // -1, 0 and 1.
        double s = unit - units / 2.0; // offset from the center, negative = left
        return switch (formation(look())) {
            case 1 -> base
                    .add(right.scale(s * 0.42))
                    .add(forward.scale(-0.45 - Math.abs(s) * 0.12))
                    .add(0, 1.9 + Math.sin(swirl * 2 + unit) * 0.1, 0);
            case 2 -> base
                    .add(right.scale(s * 0.45))
                    .add(forward.scale(0.9))
                    .add(0, 1.3 + Math.sin(swirl * 3 - unit * 0.9) * 0.1, 0);
            default -> {
                // TWO_PI is a float, so TWO_PI * unit is computed first and the division by units
                // is not integer division.
                double angle = swirl + Mth.TWO_PI * unit / units;
                yield base.add(Math.cos(angle) * 1.1, 1.2 + bob, Math.sin(angle) * 1.1);
            }
        };
    }

    /** Formation from the look's principle: 1 = link, 2 = repeat, 0 = ring. */
    public static int formation(CompoundTag l) {
        return switch (l.getString("principle")) {
            case "link" -> 1;
            case "repeat" -> 2;
            default -> 0;
        };
    }

    /** Where the creature should hover: on the wearer for ARMOR, around its post, or near the owner by manner; copies spread out. */
    Vec3 anchor(Player owner) {
        int unit = unit();
        // At least 1, so a look without "units" cannot divide by zero in the angle formulas below.
        int units = Math.max(1, look().getInt("units"));
        double bob = Math.sin(tickCount * 0.08 + unit) * 0.08;
        // ARMOR sits on its wearer (or the owner).
        if (form() == Form.ARMOR) {
            // The client never resolves the wearer, so there armor anchors on the owner.
            LivingEntity bearer = level().isClientSide ? null : wearer();
            Entity fit = bearer != null ? bearer : owner;
            if (!swarm()) return fit.position();
            double angle = tickCount * 0.06 + Mth.TWO_PI * unit / units;
            // Swarm armor pieces orbit at 0.9 blocks, at heights cycling 0.5, 0.95 and 1.4 by unit
            // % 3.
            return fit.position().add(Math.cos(angle) * 0.9, 0.5 + (unit % 3) * 0.45, Math.sin(angle) * 0.9);
        }
        if (station != null) {
            // At a post: the main unit holds it, copies ring around it.
            if (unit == 0) return station;
            double angle = Mth.TWO_PI * unit / units;
            double radius = form() == Form.BLOCK ? 1.2 : 1.6;
            return station.add(
                    Math.cos(angle) * radius,
                    form() == Form.BLOCK ? 0 : 0.3 + bob,
                    Math.sin(angle) * radius);
        }
        // Yaw 0 gives forward (0, 0, 1) and right (-1, 0, 0), which is the owner's right-hand side
        // when facing +Z.
        float yaw = owner.getYRot() * Mth.DEG_TO_RAD;
        Vec3 forward = new Vec3(-Mth.sin(yaw), 0, Mth.cos(yaw));
        Vec3 right = new Vec3(-forward.z, 0, forward.x);
        Vec3 base = owner.position();
        // Item copies line up in the formation of their principle.
        if (unit > 0 && form() == Form.ITEM) {
            return itemFormation(base, forward, right, unit, units, bob);
        }
        if (unit > 0) { // copies circle the owner evenly
            double angle = tickCount * 0.04 + Mth.TWO_PI * unit / units;
            double r = form() == Form.ITEM ? 1.1 : 1.7;
            return base.add(Math.cos(angle) * r, (form() == Form.ITEM ? 1.2 : 0.3) + bob, Math.sin(angle) * r);
        }
        // Main unit: a spot near the owner chosen by manner
        return switch (manner()) {
            case INERTIAL -> base.add(forward.scale(-1.6)).add(right.scale(-0.9)).add(0, 0.2 + bob, 0);
            case REACTIVE -> base.add(forward.scale(-0.8)).add(right.scale(1.1)).add(0, 0.3 + bob, 0);
            case GUARDING -> base.add(forward.scale(1.2)).add(right.scale(0.6)).add(0, 0.1 + bob, 0);
            case SWARMING -> {
                double angle = tickCount * 0.05;
                yield base.add(Math.cos(angle) * 1.4, 0.4 + bob, Math.sin(angle) * 1.4);
            }
            default -> base.add(forward.scale(-0.9)).add(right.scale(0.9)).add(0, 0.25 + bob, 0);
        };
    }

    /**
     * The creature intercepted a hit. Only blows from another living entity count: a swarm is knocked out,
     * otherwise the owner takes {@link #HIT_TRANSFER} of the damage.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        // While downed, hits are rejected, as they are on the client and for sources this entity
        // is invulnerable to.
        if (level().isClientSide || this.isInvulnerableTo(source) || downed()) return false;
        ServerPlayer owner = owner();
        Entity attacker = source.getEntity();
        // Only a living attacker other than the owner or the creature itself counts. Environmental
        // damage and hits from non-living or missing attackers are ignored.
        if (owner == null || attacker == null || attacker == owner || attacker == this
                || !(attacker instanceof LivingEntity)) {
            return false;
        }
        // The owner takes the hit under the original source. An 8-point blow costs the owner 4.
        if (swarm()) knockOut(); else owner.hurt(source, amount * HIT_TRANSFER);
        return true;
    }

    @Override
    public boolean isPickable() {
        // Downed creatures and armor cannot be targeted by the crosshair.
        return !isRemoved() && !downed() && form() != Form.ARMOR; // worn armor can't be targeted
    }

    /** Knocked out = invisible. */
    @Override
    public boolean isInvisible() {
        return downed() || super.isInvisible();
    }

    /** Worn armor can't be attacked. */
    public boolean isAttackable() { return form() != Form.ARMOR; }
    @Override public boolean canBeCollidedWith() { return false; }
    @Override public boolean isPushable() { return false; }
    @Override public PushReaction getPistonPushReaction() { return PushReaction.IGNORE; }
    /** Renders up to 128 blocks away. */
    @Override public boolean shouldRenderAtSqrDistance(double distanceSqr) { return distanceSqr < 16384; }

    /**
     * This class saves and loads none of its own fields. The station, knockout timer and preview
     * flag do not survive a reload.
     */
    @Override protected void readAdditionalSaveData(CompoundTag tag) {}
    @Override protected void addAdditionalSaveData(CompoundTag tag) {}
}
