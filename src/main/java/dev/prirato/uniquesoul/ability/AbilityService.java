/*
 * Gate between ability presses or triggers and the ability runtime. run checks, in order,
 * unlocking, liveness, blocking states, summoning, the coop partner, the cooldown and the ultimate
 * load limit. It then builds a power multiplier and applies the use condition, which can end the
 * press early, and dispatches to UndersideRuntime or AbilityRuntime. Only after a successful cast
 * does it write the cooldown end, load, growth stats and last-use tick, and send the cooldowns to
 * the client. The static LAST_USE map and the applying flag are shared state, the flag being
 * raised while hurtWith delivers ability damage.
 */
package dev.prirato.uniquesoul.ability;

import dev.prirato.uniquesoul.core.BalanceStats;
import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.embodiment.EmbodimentService;
import dev.prirato.uniquesoul.embodiment.LookTags;
import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.Manner;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.net.ModNetwork;
import dev.prirato.uniquesoul.net.Payloads;
import dev.prirato.uniquesoul.player.DeviationEffects;
import dev.prirato.uniquesoul.player.GrowthService;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.SoulSpecCache;
import dev.prirato.uniquesoul.player.TalentEffects;
import dev.prirato.uniquesoul.tuo.LoadMath;
import dev.prirato.uniquesoul.tuo.Tuo;
import dev.prirato.uniquesoul.world.CoopService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Cooldown / overstrain / overload gate around the ability runtime.
 * Cooldowns are stored as absolute game-tick end times.
 */
public final class AbilityService {
    /**
     * Also the cooldown key of the primary ability; run treats this key and "second" as the combat
     * abilities.
     */
    public static final String COMBAT = "primary";
    /**
     * Matches the key run builds for a peaceful press of the primary ability, COMBAT plus
     * "_peaceful".
     */
    public static final String PEACEFUL = "primary_peaceful";

    /** Pause between uses after which the precise manner gets its power bonus. */
    private static final long PRECISE_PAUSE = 100L;

    /**
     * Game tick of each player's last successful run, read by the precise-manner bonus and
     * lastUse, and dropped by forget.
     */
    private static final Map<UUID, Long> LAST_USE = new ConcurrentHashMap<>();
    /**
     * True only while hurtWith is delivering damage; hurtWith saves and restores the earlier
     * value, so nested hits keep it raised.
     */
    private static boolean applying;

    private AbilityService() {}

    /**
     * Successful results also carry a code, such as "marked" or "armed" when a press only set up
     * its condition without casting.
     */
    public record Result(boolean ok, String reason) {
        static Result fail(String reason) {
            return new Result(false, reason);
        }
    }

    /** A press of one of the three ability slots. */
    public static Result use(ServerPlayer player, int slotIndex, boolean peaceful) {
        return use(player, slotIndex, peaceful, false);
    }

    /** The overstrain-capable entry point — only that press may go past the load limit. */
    public static Result use(ServerPlayer player, int slotIndex, boolean peaceful, boolean overstrain) {
        var d = SoulService.data(player);
        if (!d.isAwakened()) return Result.fail("not_awakened");
        if (slotIndex < 0 || slotIndex > 2) return Result.fail("invalid");
        return run(player, d.growth().slots[slotIndex], peaceful, overstrain, null, null, false);
    }

    /** Triggered use of the primary ability against the given target. */
    public static Result useAuto(ServerPlayer player, LivingEntity target) {
        if (!SoulService.data(player).isAwakened()) return Result.fail("not_awakened");
        return run(player, COMBAT, false, false, target, null, true);
    }

    /** Triggered use of the coop ability against the given target. */
    public static Result useShared(ServerPlayer partner, LivingEntity target) {
        if (!SoulService.data(partner).isAwakened()) return Result.fail("not_awakened");
        return run(partner, "coop", false, false, target, null, true);
    }

    /**
     * Every check before the cast returns without changing state, except a missed rhythm beat with
     * the o09 deviation, which extends the cooldown.
     */
    private static Result run(ServerPlayer player, String key, boolean peaceful, boolean overstrain,
                              LivingEntity focus, Vec3 focusPoint, boolean triggered) {
        var d = SoulService.data(player);
        var g = d.growth();
        var raw = GrowthService.ability(d, key);
        if (raw == null) return Result.fail("locked");
        if (!player.isAlive() || player.isSpectator()) return Result.fail("unavailable");
        if (TimeStop.blocksAbilities(player)) return Result.fail("frozen");
        if (UndersideRuntime.silenced(player)) return Result.fail("silenced");
        if (!EmbodimentService.isSummoned(player)) return Result.fail("not_summoned");

        boolean coop = "coop".equals(key);
        ServerPlayer coopPartner = null;
        // During an answer run no partner is required, and none is answered afterwards.
        if (coop && !CoopService.answering()) {
            coopPartner = CoopService.partner(player);
            if (coopPartner == null) return Result.fail("no_partner");
        }

        boolean combat = COMBAT.equals(key) || "second".equals(key);
        // Peaceful use exists only for the two combat abilities.
        if (peaceful && !combat) return Result.fail("no_peaceful");

        var embodiment = EmbodimentService.active(player);
        var spec = SoulSpecCache.get(d);
        long now = player.server.overworld().getGameTime();
        // Peaceful and normal uses of one ability keep separate cooldowns.
        String cdKey = peaceful ? key + "_peaceful" : key;

        var buff = UndersideRuntime.buff(player);
        // The free-cooldown buff lets only combat abilities ignore a running cooldown.
        if (d.cooldownEnd(cdKey) > now && !(buff.freeCooldown && combat)) {
            return Result.fail("cooldown");
        }

        boolean ultimate = raw.isUltimate();
        boolean overstrained = false;
        double cost = 0.0;
        if (ultimate) {
            boolean fractured = g.hasDeviation("o13");
            // A free-ultimate buff waives the load cost.
            cost = buff.freeUltimate ? 0.0 : raw.loadCost();
            // If the load limit is exceeded, an enabled overstrain that LoadMath allows still
            // needs the overstrain press; otherwise the caller gets "overload_confirm" and can ask
            // again. The cost is added only after a successful cast.
            if (!LoadMath.canUse(g.load, cost, fractured)) {
                boolean can = SoulConfig.OVERSTRAIN_ENABLED.get()
                        && LoadMath.canOverstrain(g.load, cost, fractured);
                if (!can) return Result.fail("overload");
                if (!overstrain) return Result.fail("overload_confirm");
                overstrained = true;
            }
        }

        // The precise manner hits harder after a pause since the last use.
        double power = DeviationEffects.powerMultiplier(player, raw) * buff.multiplier;
        power *= CoopService.multiplier(player, coop);
        var lastUse = LAST_USE.get(player.getUUID());
        // No recorded use counts as a long pause; with now 500 and a last use at 420 the gap is
        // 80, under 100, so there is no bonus.
        if (spec.manner() == Manner.PRECISE && (lastUse == null || now - lastUse >= PRECISE_PAUSE)) {
            power *= 1.1;
        }

        AbilitySpec ability = DeviationEffects.adjust(player, raw);
        // Use conditions apply only to manual presses of the ordinary abilities.
        if (!peaceful && !triggered && combat && !ability.isUnderside()) {
            switch (ability.condition()) {
                case STILLNESS -> {
                    if (!Conditions.still(player)) return Result.fail("not_still");
                    power *= 1.1; // bonus for standing still
                }
                case RHYTHM -> {
                    // START and NEXT end the press successfully without casting or starting a
                    // cooldown; only the remaining beat result casts, with the 1.15 bonus.
                    var beat = Conditions.rhythm(player, key, now);
                    switch (beat) {
                        case START -> { return new Result(true, "rhythm_start"); }
                        case NEXT -> { return new Result(true, "rhythm_beat"); }
                        case MISS -> {
                            double fragile = DeviationEffects.strength(player, "o09");
                            if (fragile > 0) {
                                // The penalty counts from the later of the current end and now; a
                                // strength of 0.5 adds round(160 × 0.5) = 80 ticks.
                                d.setCooldownEnd(cdKey, Math.max(d.cooldownEnd(cdKey), now)
                                        + Math.round(160 * fragile));
                                syncCooldowns(player);
                            }
                            return Result.fail("rhythm_miss");
                        }
                        default -> power *= 1.15; // bonus for completing the rhythm
                    }
                }
                case MARK -> {
                    // The search radius is at least 16: reach 5 gives 16, reach 10 gives 20.
                    var consumed = MarkService.consumeCondition(player,
                            Math.max(16, ability.reach() * 2));
                    if (consumed == null) {
                        // No mark yet: place one on the aimed entity or point; a later press consumes it.
                        var ahead = Targeting.ray(player, Math.max(8, ability.reach()));
                        Vec3 anchor = ahead != null ? ahead.position()
                                : MarkService.placement(player, Math.max(8, ability.reach()));
                        MarkService.place(player, MarkService.Kind.CONDITION, anchor, ahead,
                                MarkService.DEFAULT_LIFETIME, 0.0, null, AbilityService.palette(spec, d));
                        return new Result(true, "marked");
                    }
                    // The consumed mark becomes the focus.
                    focus = consumed.entity();
                    // An entity mark focuses on the entity, and the point is only used when the
                    // mark has none.
                    focusPoint = consumed.entity() == null ? consumed.position() : null;
                }
                case RESPONSE -> {
                    // Arming returns at once; onOwnerHurt later disarms it and runs the ability as
                    // a triggered use against the attacker.
                    Conditions.arm(player, key, now);
                    // A small zone shows that the response is armed.
                    ElementEffects.zone(new AbilityContext(player, player.serverLevel(), spec,
                            ability, embodiment, power, AbilityService.palette(spec, d)),
                            player.position(), 1.2);
                    return new Result(true, "armed");
                }
                default -> {}
            }
        }

        var ctx = new AbilityContext(player, player.serverLevel(), spec, ability, embodiment, power,
                palette(spec, d)).withFocus(focus, focusPoint);

        // The finally block clears the quiet flag even if the cast throws, so later effects are
        // not left silenced.
        SoulFx.quiet = DeviationEffects.giftOn(player, "o12");
        String err;
        try {
            if (ability.isUnderside()) err = UndersideRuntime.cast(ctx);
            else if ("ultimate".equals(key)) err = AbilityRuntime.ultimate(ctx);
            else err = peaceful ? AbilityRuntime.peaceful(ctx) : AbilityRuntime.combat(ctx);
        } finally {
            SoulFx.quiet = false;
        }
        // A runtime error ends the press before any cooldown, load or stats are written.
        if (err != null) return Result.fail(err);
        if (coopPartner != null) CoopService.answer(player, coopPartner, ctx.focus());

        // Example: 200 ticks, element_pure gives round(190), and a deviation multiplier of 1.2
        // gives 228.
        int cooldown = peaceful ? ability.peacefulCooldownTicks() : ability.cooldownTicks();
        if (spec.passives().contains("element_pure")) {
            cooldown = (int) Math.round(cooldown * 0.95);
        }
        cooldown = (int) Math.round(cooldown * DeviationEffects.cooldownMultiplier(player, ability));
        // The buff's free cooldown is used up here; the catalog's free cooldown is only consumed
        // when the buff did not apply.
        if (buff.freeCooldown && combat) { cooldown = 0; buff.freeCooldown = false; }
        else if (CatalogRuntime.consumeFreeCooldown(player)) cooldown = 0;
        // Stored as an absolute overworld tick, the same clock the cooldown check reads.
        d.setCooldownEnd(cdKey, now + cooldown);
        BalanceStats.cast(now, cooldown, ultimate, coop);
        // Non-underside abilities use up the power multiplier buff.
        if (buff.multiplier != 1.0 && !ability.isUnderside()) buff.multiplier = 1.0;

        // The fracture roll happens only on an overstrained cast, after the load has grown by the
        // cost.
        if (ultimate) {
            if (buff.freeUltimate) buff.freeUltimate = false;
            g.load += cost;
            g.lastUltimateTick = player.serverLevel().getGameTime();
            if (overstrained
                    && player.getRandom().nextDouble() < SoulConfig.OVERSTRAIN_FRACTURE_CHANCE.get()) {
                GrowthService.acquire(player, "o13");
            }
        }
        // Only the primary ability counts toward use totals and recorded situations.
        if (COMBAT.equals(key)) {
            g.abilityUses++;
            g.situations.add(situation(player, ability, peaceful));
        }
        LAST_USE.put(player.getUUID(), now);
        TalentEffects.danger(player);
        syncCooldowns(player);
        if (ultimate) GrowthService.onChanged.accept(player);
        return new Result(true, peaceful ? "used_peaceful" : "used");
    }

    /** Target kind + dimension + biome climate + peaceful or combat use. */
    static String situation(ServerPlayer player, AbilitySpec ability, boolean peaceful) {
        var target = Targeting.ray(player, Math.max(4, ability.reach()), e -> e instanceof LivingEntity && e != player);
        String targetKind = target == null ? "none"
                : target instanceof Player ? "player"
                : target instanceof Enemy ? "hostile" : "creature";
        String climate = player.level().getBiome(player.blockPosition())
                .is(TagKey.create(Registries.BIOME, ResourceLocation.parse("c:is_cold"))) ? "cold"
                : player.level().getBiome(player.blockPosition())
                .is(TagKey.create(Registries.BIOME, ResourceLocation.parse("c:is_hot"))) ? "hot" : "mild";
        return targetKind + "|" + player.level().dimension().location().getPath()
                + "/" + climate + "|" + (peaceful ? "peace" : "combat");
    }

    /** The soul's effect colours resolved from its look. */
    public static SoulFx.Palette palette(SoulSpec spec, SoulData d) {
        var tag = LookTags.build(spec, d.palette(), d.lookOverride());
        return new SoulFx.Palette(tag.getInt("glow"),
                tag.getInt("secondary"), tag.getInt("spark_color"));
    }

    /**
     * Each known ability sends [remaining, full] for both its normal and peaceful keys, with
     * remaining clamped at 0. The active talent uses the "talent:" cooldown key and a full length
     * of 0 when its definition is missing.
     */
    public static void syncCooldowns(ServerPlayer player) {
        var d = SoulService.data(player);
        var tag = new CompoundTag();
        long now = player.server.overworld().getGameTime();
        for (String key : GrowthService.knownAbilities(d)) {
            var ab = GrowthService.ability(d, key);
            if (ab == null) continue;
            tag.putIntArray(key, new int[]{(int) Math.max(0, d.cooldownEnd(key) - now), ab.cooldownTicks()});
            tag.putIntArray(key + "_peaceful", new int[]{
                    (int) Math.max(0, d.cooldownEnd(key + "_peaceful") - now), ab.peacefulCooldownTicks()});
        }
        String talent = d.growth().activeTalent;
        if (!talent.isEmpty()) {
            var def = Tuo.TALENTS.get(talent);
            tag.putIntArray("talent", new int[]{
                    (int) Math.max(0, d.cooldownEnd("talent:" + talent) - now),
                    def == null ? 0 : def.cooldownTicks()});
        }
        ModNetwork.send(player, new Payloads.CooldownSync(tag));
    }

    public static boolean isApplying() {
        return applying;
    }

    public static void setApplying(boolean value) {
        applying = value;
    }

    /** Ability damage through the outgoing-damage hook, as indirect magic from the owner. */
    public static void hurt(AbilityContext ctx, LivingEntity target, float amount) {
        // The embodiment, when present, is the direct entity of the damage, and the owner is
        // always the cause.
        hurtWith(ctx, target, amount, ctx.level().damageSources()
                .indirectMagic(ctx.owner(), ctx.embodiment() != null ? ctx.embodiment() : ctx.owner()));
    }

    /** Ability damage with the given source; skipped for non-positive amounts and unharmable targets. */
    public static void hurtWith(AbilityContext ctx, LivingEntity target, float amount,
                                DamageSource source) {
        if (amount <= 0 || !Targeting.harmable(ctx.owner(), target)) return;
        boolean was = applying;
        applying = true;
        try {
            // Clearing invulnerableTime lets repeated ability hits within the usual hurt window
            // still land.
            target.invulnerableTime = 0;
            target.hurt(source, UndersideRuntime.outgoing(ctx.owner(), target,
                    (float) (amount * ctx.power())));
        } finally {
            applying = was;
        }
    }

    public static long lastUse(ServerPlayer player) {
        // With no recorded use the default lies far in the past, so now minus it is a long pause.
        return LAST_USE.getOrDefault(player.getUUID(), -100_000L);
    }

    /** Clears the player's last-use and condition state. */
    public static void forget(UUID player) {
        LAST_USE.remove(player);
        Conditions.forget(player);
    }

    /** Fires an armed response ability at the attacker. */
    public static void onOwnerHurt(ServerPlayer owner, LivingEntity attacker) {
        // disarm yields the armed ability key or null; the triggered run skips the condition, and
        // the result is always replied to the owner.
        String id = Conditions.disarm(owner, owner.server.overworld().getGameTime());
        if (id == null || !Targeting.harmable(owner, attacker)) return;
        var r = run(owner, id, false, false, attacker, null, true);
        ModNetwork.reply(owner, -1, r.ok(), r.ok() ? "responded" : r.reason());
    }
}
