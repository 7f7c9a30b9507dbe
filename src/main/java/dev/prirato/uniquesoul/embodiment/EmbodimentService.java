package dev.prirato.uniquesoul.embodiment;

import dev.prirato.uniquesoul.ability.AbilityService;
import dev.prirato.uniquesoul.ability.ElementEffects;
import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.generator.Form;
import dev.prirato.uniquesoul.generator.Manner;
import dev.prirato.uniquesoul.generator.Range;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.item.SoulItems;
import dev.prirato.uniquesoul.net.ModNetwork;
import dev.prirato.uniquesoul.player.DeviationEffects;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.SoulSpecCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Cross-owner embodiment bookkeeping: at most one active embodiment entity per
 * player, attribute modifiers tied to the soul, and the per-owner swarm-unit
 * registry.
 */
public final class EmbodimentService {
    /**
     * Owner UUID to that owner's main unit (unit 0). An item-form summon has no entry here even
     * while it has swarm units.
     */
    private static final Map<UUID, EmbodimentEntity> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Owner UUID to all of that owner's units, main first when there is one. Lists are pruned of
     * removed entities as they are read.
     */
    private static final Map<UUID, List<EmbodimentEntity>> UNITS = new ConcurrentHashMap<>();

    private static final ResourceLocation FORM_MODIFIER = ResourceLocation.fromNamespaceAndPath("uniquesoul", "form_passive");
    private static final ResourceLocation MANNER_MODIFIER = ResourceLocation.fromNamespaceAndPath("uniquesoul", "manner_passive");
    private static final ResourceLocation ELEMENT_MODIFIER = ResourceLocation.fromNamespaceAndPath("uniquesoul", "element_passive");
    public static final double PLANT_REACH = 6.0;

    private EmbodimentService() {
    }

    /** The main embodiment (unit 0) of a player, or null. Heals the registry of stale refs. */
    public static EmbodimentEntity active(ServerPlayer player) {
        EmbodimentEntity entity = ACTIVE.get(player.getUUID());
        // A removed main, or one left behind in another level when the owner changed dimension,
        // ends the whole summon, including the swarm units and the passives.
        if (entity != null && (entity.isRemoved() || entity.level() != player.level())) {
            ACTIVE.remove(player.getUUID());
            discardUnits(player.getUUID());
            removeModifiers(player);
            return null;
        }
        return entity;
    }

    /** Every live unit the player owns (main first). */
    public static List<EmbodimentEntity> units(ServerPlayer player) {
        List<EmbodimentEntity> list = UNITS.get(player.getUUID());
        if (list == null) return List.of();
        // Prunes the registered list itself, so later reads also skip dead units. Callers get an
        // immutable snapshot.
        list.removeIf(Entity::isRemoved);
        return List.copyOf(list);
    }

    /** Units not currently down — the ones that still get orders. */
    public static int aliveUnits(ServerPlayer player) {
        int alive = 0;
        for (EmbodimentEntity e : units(player)) if (!e.downed()) alive++;
        // A summoned item body counts as one more alive unit.
        if (SoulService.data(player).itemSummonId() != 0L) alive++;
        return alive;
    }

    /**
     * Counts across all owners. This total feeds the server-wide swarm cap in unitBudget.
     */
    public static int serverUnitCount() {
        int n = 0;
        for (List<EmbodimentEntity> list : UNITS.values()) {
            for (EmbodimentEntity e : list) if (!e.isRemoved()) n++;
        }
        return n;
    }

    public static boolean isSummoned(ServerPlayer player) {
        if (active(player) != null) return true;
        // An item-form summon keeps state on the held copy, not an entity.
        SoulData data = SoulService.data(player);
        // A leftover item id counts only while the current spec is ITEM form.
        return data.itemSummonId() != 0L && isItemForm(data);
    }

    private static boolean isItemForm(SoulData data) {
        SoulSpec spec = SoulSpecCache.get(data);
        return spec != null && spec.form() == Form.ITEM;
    }

    /**
     * Summon the embodiment. Returns null on success, otherwise a translation-key
     * fragment naming the reason.
     */
    public static String summon(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        // All refusals happen before any side effect, so a refused summon changes nothing.
        if (!data.isAwakened()) return "not_awakened";
        if (isSummoned(player)) return "busy";
        if (DeviationEffects.summonDelay(player) > 0) return "summon_delay";

        SoulSpec spec = SoulSpecCache.get(data);
        SoulFx.Palette palette = AbilityService.palette(spec, data);
        int units = unitBudget(player, spec);
        CompoundTag look = lookTag(spec, data);
        ServerLevel level = player.serverLevel();

        if (spec.form() == Form.ITEM) {
            // A body you carry: the item is the main unit, extra swarm units still spawn as entities.
            long id = player.getRandom().nextLong();
            // Zero is reserved for "no item summon", so a random zero is bumped to 1.
            if (id == 0L) id = 1L;
            data.setItemSummonId(id);
            if (!SoulItems.give(player, SoulItems.create(player, spec, data, id))) {
                // Resets the id so isSummoned does not report a summon that never happened.
                data.setItemSummonId(0L);
                return "inventory_full";
            }
            ElementEffects.spiral(level, player.position(), palette);
            List<EmbodimentEntity> list = new ArrayList<>();
            // Starts at 1 because the carried item is unit 0. With a budget of 1 no entity spawns
            // and UNITS is left untouched.
            for (int u = 1; u < units; u++) {
                list.add(spawn(level, player, look, data.currentName(), u, null, spec));
            }
            if (!list.isEmpty()) UNITS.put(player.getUUID(), new ArrayList<>(list));
        } else {
            // Validate the body's station before anything is spawned.
            Vec3 station = null;
            if (spec.form() == Form.ARMOR) {
                // The suit is put on before any entity exists, so a refusal leaves nothing to
                // clean up.
                String problem = SoulArmor.wear(player, player);
                if (problem != null) return problem;
            }
            if (spec.form() == Form.BLOCK) {
                station = plantPoint(player);
                if (station == null) return "no_place";
            }
            List<EmbodimentEntity> list = new ArrayList<>();
            EmbodimentEntity main = spawn(level, player, look, data.currentName(), 0, station, spec);
            list.add(main);
            for (int u = 1; u < Math.max(1, units); u++) {
                list.add(spawn(level, player, look, data.currentName(), u, station, spec));
            }
            // Registered only after every unit has spawned.
            ACTIVE.put(player.getUUID(), main);
            UNITS.put(player.getUUID(), new ArrayList<>(list));
            ElementEffects.spiral(level, main.position(), palette);
        }
        // Both branches get the passives. applyModifiers clears old ones first.
        applyModifiers(player, spec);
        return null;
    }

    private static EmbodimentEntity spawn(ServerLevel level, ServerPlayer player, CompoundTag look,
                                          String name, int unit, Vec3 station, SoulSpec spec) {
        EmbodimentEntity entity = EmbodimentEntity.create(level, player, look, name, unit, station);
        entity.setDownedTicks(spec.primary().cooldownTicks()); // spawn cooldown mirrors the primary's
        level.addFreshEntity(entity);
        return entity;
    }

    /** How many cooperating units a summon gets — swarms only, spec and config capped. */
    static int unitBudget(ServerPlayer player, SoulSpec spec) {
        // Non-swarm forms always get exactly one unit.
        if (!spec.swarm()) return 1;
        int wanted = Math.min(spec.swarmUnits(), SoulConfig.SWARM_UNITS_PER_OWNER_MAX.get());
        int left = SoulConfig.SWARM_UNITS_PER_SERVER_MAX.get() - serverUnitCount();
        // Never below 1, so a full server still allows one unit per summon. Example: wants 8,
        // owner cap 5, server cap 20 with 18 in use: min(5, 2) = 2.
        return Math.max(1, Math.min(wanted, left));
    }

    /** Where a block-form embodiment takes root: the looked-at spot, else just ahead. */
    static Vec3 plantPoint(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        // The ray runs PLANT_REACH (6) blocks from the eyes along the look direction.
        Vec3 end = eye.add(player.getLookAngle().scale(PLANT_REACH));
        BlockHitResult hit = player.level().clip(new ClipContext(
                eye, end, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
        // On a block hit, the cell in front of the hit face is used. On a miss, the cell 2 blocks
        // ahead horizontally is used; looking straight up or down flattens the direction to zero,
        // so the player's own cell is used.
        BlockPos pos = hit.getType() == HitResult.Type.BLOCK
                ? hit.getBlockPos().relative(hit.getDirection())
                : BlockPos.containing(player.position().add(
                player.getLookAngle().multiply(1, 0, 1).normalize().scale(2.0)));
        // Let it take root on a surface: settle one block at a time.
        ServerLevel level = player.serverLevel();
        // Sinks at most 4 blocks. Over a deeper drop the point stays in the air.
        for (int i = 0; i < 4 && level.getBlockState(pos.below()).isAir(); i++) pos = pos.below();
        // Rejected (null) when the chunk is not entity-ticking or the cell has a collision shape.
        return level.isPositionEntityTicking(pos)
                && level.getBlockState(pos).getCollisionShape(level, pos).isEmpty()
                ? Vec3.atBottomCenterOf(pos) : null;
    }

    /** Dress the owner or an allied player in the armor body. */
    public static String dressArmor(ServerPlayer owner, Player target) {
        SoulData data = SoulService.data(owner);
        SoulSpec spec = SoulSpecCache.get(data);
        if (spec == null || spec.form() != Form.ARMOR) return "not_armor";
        if (active(owner) == null) return "not_summoned";
        // The owner never needs consent to wear their own suit.
        if (target != owner && !ConsentService.allied(owner, target)) return "no_consent";
        String problem = SoulArmor.wear(owner, target);
        if (problem != null) return problem;
        // The body follows whoever wears it.
        for (EmbodimentEntity e : units(owner)) e.setWearer(target.getUUID());
        return null;
    }

    /** Per-tick housekeeping: recalls strayed autonomous units, syncs seams, keeps the armor on a valid wearer. */
    public static void tick(ServerPlayer owner) {
        EmbodimentEntity main = active(owner);
        if (main == null && units(owner).isEmpty()) return; // an item body has units but no main
        // Autonomous units that wander get recalled to the owner.
        for (EmbodimentEntity e : units(owner)) {
            // Only autonomous units are leashed. Ordered units may stay far away.
            if (e.autonomous() && e.distanceTo(owner) > EmbodimentEntity.AUTONOMOUS_LEASH) e.returnHome(owner);
        }
        double load = SoulService.data(owner).growth().load;
        boolean armor = main != null && main.form() == Form.ARMOR;
        // The armor takes the hits: recent pain chips its seams, load frays them further.
        boolean hurtRecently = owner.getLastHurtByMobTimestamp() > 0
                && owner.tickCount - owner.getLastHurtByMobTimestamp() < 60;
        // Truncated and capped at 3. Example: load 80 with armor hit recently: 80/35 + 1 = 3.28,
        // giving 3. Load 50 without a hit gives 1.
        int seams = (int) Math.min(3, load / 35.0 + (armor && hurtRecently ? 1 : 0));
        for (EmbodimentEntity e : units(owner)) {
            // Written only on change, to avoid re-setting an unchanged value every tick.
            if (e.seams() != seams) e.setSeams(seams);
        }
        if (armor) SoulArmor.refresh(owner, seams);
        if (!armor) return;
        LivingEntity wearer = main.wearer();
        // The owner is always a valid wearer. Anyone else must be alive and still allied.
        boolean ok = wearer instanceof Player p && (p == owner || p.isAlive() && ConsentService.allied(owner, p));
        if (!ok) {
            // The wearer is gone, dead or no longer allied: the suit tries to come back to the owner.
            SoulArmor.strip(owner);
            // A non-null result means the suit could not go back on, so the summon ends with a
            // message.
            if (SoulArmor.wear(owner, owner) != null) {
                owner.displayClientMessage(Component.translatable(
                        "uniquesoul.reason.armor_back_no_room"), true);
                dismiss(owner);
                return;
            }
            for (EmbodimentEntity e : units(owner)) e.setWearer(owner.getUUID());
        } else if (!SoulArmor.wearing(owner)) {
            // The suit is no longer worn: dismiss the body.
            dismiss(owner);
        }
    }

    /** Remove every embodiment of this player, the vessel, and any worn suit. */
    public static void dismiss(ServerPlayer player) {
        // Must run before the state below is cleared, because isSummoned reads it.
        if (isSummoned(player)) DeviationEffects.recalled(player);
        EmbodimentEntity entity = ACTIVE.remove(player.getUUID());
        SoulData data = SoulService.data(player);
        // The burst is skipped for a body that is already gone or a soul that is no longer
        // awakened.
        if (entity != null && !entity.isRemoved() && data.isAwakened()) {
            SoulFx.Palette palette = AbilityService.palette(SoulSpecCache.get(data), data);
            SoulFx.burst(player.serverLevel(), entity.position().add(0, 1, 0), palette.glow(),
                    palette.secondary(), SoulParticleOptions.RUNE, 16, 0.12);
        }
        discardUnits(player.getUUID());
        SoulArmor.strip(player);
        // Clear the item summon id and remove every copy of the vessel.
        if (data.itemSummonId() != 0L) {
            data.setItemSummonId(0L);
            SoulItems.removeAll(player);
        }
        removeModifiers(player);
    }

    private static void discardUnits(UUID owner) {
        List<EmbodimentEntity> list = UNITS.remove(owner);
        if (list != null) list.forEach(Entity::discard);
        // Also drops the main unit, so callers that already removed it from ACTIVE are unaffected.
        EmbodimentEntity main = ACTIVE.remove(owner);
        if (main != null) main.discard();
    }

    /** Drops an entity from the registry; losing the main body ends the whole summon. */
    static void forget(EmbodimentEntity entity) {
        entity.ownerId().ifPresent(id -> {
            List<EmbodimentEntity> list = UNITS.get(id);
            if (list != null) list.remove(entity);
            // Only losing the main unit tears down the rest. A lost swarm unit just leaves the
            // list.
            if (ACTIVE.get(id) == entity) {
                ACTIVE.remove(id);
                discardUnits(id);
                ServerPlayer owner = entity.owner();
                if (owner != null) {
                    removeModifiers(owner);
                    SoulArmor.strip(owner); // the suit dissolves with the body
                    ModNetwork.sync(owner);
                }
            }
        });
    }

    /** Discard every registered entity and clear the registries. */
    public static void dismissAll() {
        UNITS.values().forEach(list -> list.forEach(Entity::discard));
        UNITS.clear();
        ACTIVE.values().forEach(Entity::discard);
        ACTIVE.clear();
        SoulArmor.clear();
    }

    /** Re-sync every active embodiment with the player's current look override. */
    public static void refresh(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        SoulSpec spec = SoulSpecCache.get(data);
        if (spec == null) return;
        CompoundTag look = lookTag(spec, data);
        for (EmbodimentEntity e : units(player)) {
            e.setLook(look);
            // Only the main unit shows the owner's name.
            if (e.unit() == 0) e.setCustomName(Component.literal(data.currentName()));
        }
        if (data.itemSummonId() != 0L) SoulItems.refresh(player, spec, data);
        SoulArmor.refresh(player, -1);
    }

    /** Spec + override → the look tag every embodiment carries. */
    public static CompoundTag lookTag(SoulSpec spec, SoulData data) {
        return LookTags.build(spec, data.palette(), data.lookOverride());
    }

    // --- attribute passives (server-side, transient) ---

    private static void applyModifiers(ServerPlayer player, SoulSpec spec) {
        // Cleared first so a form change leaves no passive from the previous form. Each slot uses
        // one fixed id per source.
        removeModifiers(player);
        // Form sets the envelope of the passive program.
        switch (spec.form()) {
            // Passives can stack on one attribute: a BLOCK form with element_stone gets 0.3 + 0.1
            // = 0.4 knockback resistance.
            case ITEM -> add(player, Attributes.BLOCK_INTERACTION_RANGE, FORM_MODIFIER, 0.5,
                    AttributeModifier.Operation.ADD_VALUE);
            case FORMLESS -> add(player, Attributes.MOVEMENT_SPEED, FORM_MODIFIER, 0.05,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
            case ARMOR -> {
                // No form passive for armor.
            }
            case BLOCK -> add(player, Attributes.KNOCKBACK_RESISTANCE, FORM_MODIFIER, 0.3,
                    AttributeModifier.Operation.ADD_VALUE);
            default -> add(player, Attributes.KNOCKBACK_RESISTANCE, FORM_MODIFIER, 0.2,
                    AttributeModifier.Operation.ADD_VALUE);
        }
        // Manner contributes a small behavioral passive.
        if (spec.manner() == Manner.SWARMING) {
            add(player, Attributes.ATTACK_SPEED, MANNER_MODIFIER, 0.05,
                    AttributeModifier.Operation.ADD_MULTIPLIED_BASE);
        }
        // Element sub-effect passive.
        if (spec.passives().contains("element_stone")) {
            add(player, Attributes.KNOCKBACK_RESISTANCE, ELEMENT_MODIFIER, 0.1,
                    AttributeModifier.Operation.ADD_VALUE);
        }
    }

    private static void add(ServerPlayer player, Holder<Attribute> attribute,
                            ResourceLocation id, double amount, AttributeModifier.Operation op) {
        AttributeInstance instance = player.getAttribute(attribute);
        // Attributes the player lacks are skipped silently.
        if (instance != null) instance.addOrUpdateTransientModifier(new AttributeModifier(id, amount, op));
    }

    public static void removeModifiers(ServerPlayer player) {
        // This list must include every attribute applyModifiers can touch, or a passive would
        // outlive the summon.
        for (Holder<Attribute> attribute : List.of(
                Attributes.BLOCK_INTERACTION_RANGE, Attributes.MOVEMENT_SPEED,
                Attributes.KNOCKBACK_RESISTANCE, Attributes.ATTACK_SPEED, Attributes.ARMOR)) {
            AttributeInstance instance = player.getAttribute(attribute);
            if (instance != null) {
                instance.removeModifier(FORM_MODIFIER);
                instance.removeModifier(MANNER_MODIFIER);
                instance.removeModifier(ELEMENT_MODIFIER);
            }
        }
    }

    /** True when the embodiment operates without being ordered (autonomous range). */
    public static boolean autonomous(SoulSpec spec) {
        // A null spec is never autonomous.
        return spec != null && spec.range() == Range.AUTONOMOUS;
    }
}
