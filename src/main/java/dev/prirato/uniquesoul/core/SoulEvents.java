/*
 * Routes NeoForge server-side events into the mod's services. It registers the reload listener and
 * commands, and ties the player lifecycle (login, logout, dimension change, respawn, death) to
 * setting up or tearing down per-player state. It also feeds tick, damage, block, item and
 * interaction events to the ability, embodiment, world-tracking and condition services. Damage
 * goes through two stages: the incoming stage can cancel or rescale the amount, and the post stage
 * reacts to what was actually dealt. The instance itself holds only the guard cooldown map and the
 * set of fed animals. The AbilityService applying flag keeps hits caused by the mod's own effects
 * from re-entering the player-hit reactions.
 */
package dev.prirato.uniquesoul.core;

import dev.prirato.uniquesoul.ability.AbilityRuntime;
import dev.prirato.uniquesoul.ability.AbilityService;
import dev.prirato.uniquesoul.ability.CatalogRuntime;
import dev.prirato.uniquesoul.ability.Conditions;
import dev.prirato.uniquesoul.ability.ControlDR;
import dev.prirato.uniquesoul.ability.MarkService;
import dev.prirato.uniquesoul.ability.TempBlocks;
import dev.prirato.uniquesoul.ability.TimeStop;
import dev.prirato.uniquesoul.ability.UndersideRuntime;
import dev.prirato.uniquesoul.command.SoulCommands;
import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.embodiment.EmbodimentEntity;
import dev.prirato.uniquesoul.embodiment.EmbodimentService;
import dev.prirato.uniquesoul.embodiment.SoulArmor;
import dev.prirato.uniquesoul.generator.Manner;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.item.SoulItemData;
import dev.prirato.uniquesoul.item.SoulItems;
import dev.prirato.uniquesoul.net.ModNetwork;
import dev.prirato.uniquesoul.player.DeviationEffects;
import dev.prirato.uniquesoul.player.GrowthService;
import dev.prirato.uniquesoul.player.LookService;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.SoulSpecCache;
import dev.prirato.uniquesoul.player.TalentEffects;
import dev.prirato.uniquesoul.world.ArtifactService;
import dev.prirato.uniquesoul.world.ConditionTracker;
import dev.prirato.uniquesoul.world.CoopService;
import dev.prirato.uniquesoul.world.WorldService;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.PotionItem;
import net.minecraft.world.level.block.BeaconBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.BrewingStandBlock;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.ComparatorBlock;
import net.minecraft.world.level.block.DaylightDetectorBlock;
import net.minecraft.world.level.block.EnchantingTableBlock;
import net.minecraft.world.level.block.LecternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.RepeaterBlock;
import net.minecraft.world.level.block.piston.PistonStructureResolver;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.VanillaGameEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.ProjectileImpactEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.event.entity.player.PlayerContainerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.PlayerWakeUpEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.level.PistonEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Handlers are instance methods because guardUsed and careSeen are instance fields, so that state
 * belongs to whichever instance is registered on the event bus.
 */
public final class SoulEvents {

    /**
     * Cooldown in game ticks: 30 * 20 = 600, which is 30 seconds at 20 ticks per second.
     * onDamagePost compares it against the overworld game time.
     */
    private static final int GUARD_COOLDOWN = 30 * 20;

    /** Last guard activation per owner. */
    private final Map<UUID, Long> guardUsed = new HashMap<>();

    @SubscribeEvent
    public void onReload(AddReloadListenerEvent event) {
        // Adds a new SoulContent as a data-pack reload listener each time the event fires, so its
        // content loads along with the server's other resources.
        event.addListener(new SoulContent());
    }

    @SubscribeEvent
    public void onCommands(RegisterCommandsEvent event) {
        // Builds the command tree with the registry-aware build context that the event supplies.
        SoulCommands.register(event.getDispatcher(), event.getBuildContext());
    }

    @SubscribeEvent
    public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        // Only server players are handled; the same check gates every player lifecycle handler
        // below.
        if (event.getEntity() instanceof ServerPlayer player) {
            // ensureCore runs before sync, so the data sent to the client reflects whatever
            // ensureCore set up.
            SoulService.ensureCore(player);
            ModNetwork.sync(player);
        }
    }

    @SubscribeEvent
    public void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Drops every per-player record keyed by this UUID across the services. This is the only
        // place a guardUsed entry is removed. The embodiment is dismissed first, while the player
        // object is still available. ConsentService gets false here, as it does on dimension
        // change.
        if (event.getEntity() instanceof ServerPlayer player) {
            EmbodimentService.dismiss(player);
            SoulArmor.wearerGone(player);
            AbilityRuntime.onOwnerGone(player.getUUID());
            AbilityService.forget(player.getUUID());
            ModNetwork.forget(player.getUUID());
            guardUsed.remove(player.getUUID());
            ConsentService.end(player, false);
            TimeStop.release(player);
            UndersideRuntime.forget(player.getUUID());
            TalentEffects.forget(player.getUUID());
            LookService.forget(player.getUUID());
            WorldService.forget(player.getUUID());
            ArtifactService.forget(player.getUUID());
            CoopService.forget(player.getUUID());
            ControlDR.forget(player.getUUID());
        }
    }

    @SubscribeEvent
    public void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Dismiss the embodiment and end owner-side states on dimension change.
            EmbodimentService.dismiss(player);
            // Only the owner-side runtime states end here. The records that logout forgets
            // (talents, look, world, artifacts, coop, control) are kept because the player stays
            // online.
            AbilityRuntime.onOwnerGone(player.getUUID());
            ConsentService.end(player, false);
            TimeStop.release(player);
            // Syncs after the teardown, so the client receives the dismissed state.
            ModNetwork.sync(player);
        }
    }

    @SubscribeEvent
    public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // respawned runs before sync, so the client is sent the state after artifacts are
            // handled.
            ArtifactService.respawned(player);
            ModNetwork.sync(player);
        }
    }

    @SubscribeEvent
    public void onDeath(LivingDeathEvent event) {
        // Kill credit goes only to a player who killed something other than themselves. The
        // boolean tells ConditionTracker whether the victim was a hostile Enemy.
        if (event.getSource().getEntity() instanceof ServerPlayer killer
                && event.getEntity() != killer) {
            ConditionTracker.onKill(killer, event.getEntity() instanceof Enemy);
        }
        if (event.getEntity() instanceof ServerPlayer dead) {
            ConditionTracker.onDeath(dead);
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            // Dying while summoned shortly after using an ability may trigger a growth roll.
            if (EmbodimentService.isSummoned(player)) {
                // The window is 60 game ticks, or 3 seconds. With an ability used at tick 1000, a
                // death at 1060 passes (60 <= 60) and a death at 1061 does not.
                long now = player.serverLevel().getGameTime();
                if (now - AbilityService.lastUse(player) <= 60L) {
                    GrowthService.brinkOrRoll(player, "o10", 0.15);
                }
            }
            // The embodiment does not outlive its owner.
            EmbodimentService.dismiss(player);
            AbilityRuntime.onOwnerGone(player.getUUID());
            // The flag is true when the death had a causing entity and false for deaths with none,
            // such as falling. Logout and dimension change always pass false.
            ConsentService.end(player, event.getSource().getEntity() != null);
            // TimeStop is released on all three exit paths: logout, dimension change and death.
            TimeStop.release(player);
        }
    }

    /** Waking after sleep. */
    @SubscribeEvent
    public void onWake(PlayerWakeUpEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // TalentEffects receives every server-side wake-up, with no check on how long the
            // player slept.
            TalentEffects.wokeUp(player);
        }
    }

    /** A frozen player cannot act on the world. */
    @SubscribeEvent
    public void onAttack(AttackEntityEvent event) {
        // Cancelling stops the melee hit before it lands. The right-click item, right-click block
        // and left-click block handlers use the same frozen check.
        if (event.getEntity() instanceof ServerPlayer player && TimeStop.isFrozen(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getEntity() instanceof ServerPlayer player && TimeStop.isFrozen(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && TimeStop.isFrozen(player)) {
            event.setCanceled(true);
            // The early return keeps a frozen player's click from counting as a mechanism or lore
            // action.
            return;
        }
        // Main hand only: this event fires for each hand, and the check keeps one click from being
        // counted twice.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getHand() == InteractionHand.MAIN_HAND) {
            BlockState state =
                    player.level().getBlockState(event.getPos());
            Block block = state.getBlock();
            // Registry key of the clicked block, such as minecraft:lever, used as the kind
            // reported to ConditionTracker.
            String id = BuiltInRegistries.BLOCK.getKey(block).toString();
            if (block instanceof LeverBlock
                    || block instanceof ButtonBlock
                    || block instanceof RepeaterBlock
                    || block instanceof ComparatorBlock
                    || block instanceof NoteBlock
                    || block instanceof DaylightDetectorBlock) {
                // Every button variant collapses to the single kind "button". The other mechanisms
                // keep their own id, such as minecraft:repeater.
                String kind = block instanceof ButtonBlock
                        ? "button" : id;
                WorldService.action(player, "mechanism");
                ConditionTracker.onRedstone(player, kind);
            } else if (block instanceof EnchantingTableBlock
                    || block instanceof BrewingStandBlock
                    || block instanceof LecternBlock
                    || block instanceof BeaconBlock) {
                // Lore blocks count only as a world action and make no ConditionTracker call.
                WorldService.action(player, "lore");
            }
        }
    }

    @SubscribeEvent
    public void onCare(PlayerInteractEvent.EntityInteract event) {
        // A feed counts only once per animal: careSeen.add returns false for a UUID already in the
        // set, so feeding the same animal again is ignored. The check only asks whether the held
        // item is that animal's food.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getHand() == InteractionHand.MAIN_HAND
                && event.getTarget() instanceof Animal animal
                && animal.isFood(event.getItemStack())
                && careSeen.add(animal.getUUID())) {
            WorldService.action(player, "care");
            ConditionTracker.onCare(player);
            // Past 512 entries the set is cleared in one go to bound its size. After a clear,
            // every animal can count once more.
            if (careSeen.size() > 512) careSeen.clear();
        }
    }

    /**
     * One set shared by all players, so an animal fed by one player does not count for another
     * until the set is cleared.
     */
    private final Set<UUID> careSeen = new HashSet<>();

    @SubscribeEvent
    public void onUseFinish(LivingEntityUseItemEvent.Finish event) {
        // Finish fires only when a use over time completes, so an interrupted drink does not
        // count.
        if (event.getEntity() instanceof ServerPlayer player
                && event.getItem().getItem() instanceof PotionItem) {
            WorldService.action(player, "lore");
            ConditionTracker.onPotion(player);
        }
    }

    @SubscribeEvent
    public void onLeftClickBlock(PlayerInteractEvent.LeftClickBlock event) {
        if (event.getEntity() instanceof ServerPlayer player && TimeStop.isFrozen(player)) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onServerTick(ServerTickEvent.Post event) {
        // Times all server-tick hooks as one span for SoulProfiler. Then endTick closes the tick,
        // after the level ticks in which the player-tick and vibration timings were added.
        long t0 = System.nanoTime();
        AbilityRuntime.tick();
        TimeStop.tick();
        UndersideRuntime.tick();
        ConsentService.tick(event.getServer());
        MarkService.tick(event.getServer());
        SoulProfiler.add(System.nanoTime() - t0);
        SoulProfiler.endTick();
    }

    /** Vibrations feed the catalog runtime. */
    @SubscribeEvent
    public void onVibration(VanillaGameEvent event) {
        // Only server levels and vibrations with a causing entity reach CatalogRuntime. Events
        // with no cause are ignored.
        if (event.getLevel() instanceof ServerLevel level
                && event.getCause() != null) {
            long t0 = System.nanoTime();
            CatalogRuntime.onVibration(level, event.getEventPosition(), event.getCause());
            SoulProfiler.add(System.nanoTime() - t0);
        }
    }

    /** The catalog runtime may keep an effect from being applied. */
    @SubscribeEvent
    public void onEffectApplicable(MobEffectEvent.Applicable event) {
        // This event also fires on the client; the early return keeps CatalogRuntime on the server
        // only.
        if (event.getEntity().level().isClientSide()) return;
        if (CatalogRuntime.onEffectApplicable(event.getEntity(), event.getEffectInstance(),
                event.getEffectSource())) {
            // DO_NOT_APPLY blocks the effect. When CatalogRuntime returns false, the default
            // result stays untouched.
            event.setResult(MobEffectEvent.Applicable
                    .Result.DO_NOT_APPLY);
        }
    }

    @SubscribeEvent
    public void onStopping(ServerStoppingEvent event) {
        // Ends embodiment, ability, time-stop, underside and consent state for everyone at once,
        // much as logout does for one player.
        EmbodimentService.dismissAll();
        AbilityRuntime.clearAll();
        TimeStop.clearAll();
        UndersideRuntime.clearAll();
        ConsentService.clear();
    }

    /** Ability runtime hook for entities joining a level. */
    @SubscribeEvent
    public void onEntityJoin(EntityJoinLevelEvent event) {
        // Entities joining on the client side are ignored.
        if (event.getLevel().isClientSide()) return;
        AbilityRuntime.onEntityJoin(event.getEntity());
    }

    @SubscribeEvent
    public void onDamagePost(LivingDamageEvent.Post event) {
        LivingEntity victim = event.getEntity();
        // Post fires after the damage is applied. getNewDamage is the final amount, including
        // changes made in onIncomingDamage.
        AbilityRuntime.onDamagePost(victim, event.getSource(), event.getNewDamage());

        // An inertial embodiment adds a push to its owner's direct hits.
        if (event.getSource().getDirectEntity() instanceof ServerPlayer owner
                && !AbilityService.isApplying()) {
            var spec = spec(owner);
            if (spec != null && spec.manner() == Manner.INERTIAL
                    && EmbodimentService.isSummoned(owner)) {
                // Pushes 0.3 horizontally away from the owner plus 0.05 upward; the normalized y
                // is ignored. For example, a victim due east gets (0.3, 0.05, 0). If the two
                // positions nearly coincide, normalize gives zero and only the upward part is
                // applied.
                Vec3 push = victim.position()
                        .subtract(owner.position()).normalize().scale(0.3);
                victim.push(push.x, 0.05, push.z);
                // hurtMarked tells the server to send the changed velocity to clients, so the push
                // is visible.
                victim.hurtMarked = true;
            }
        }
        // Uses the causing entity, so arrows a player shot also count as strikes. Self-damage does
        // not.
        if (event.getSource().getEntity() instanceof ServerPlayer striker
                && striker != victim && !AbilityService.isApplying()) {
            WorldService.action(striker, "strike");
        }
        // Only hits that dealt positive damage count as being hurt.
        if (victim instanceof ServerPlayer hurtPlayer && event.getNewDamage() > 0.0F) {
            WorldService.hurt(hurtPlayer);
            WorldService.action(hurtPlayer, "endure");
            ConditionTracker.onHurt(hurtPlayer, event.getNewDamage());
        }
        if (victim instanceof ServerPlayer hurt
                && event.getSource().getEntity() instanceof LivingEntity hitter
                && hitter != hurt && !AbilityService.isApplying()) {
            AbilityService.onOwnerHurt(hurt, hitter);
        }

        // When the owner is attacked, the embodiment notices the threat; a reactive one marks the
        // attacker, a guarding one shields the owner, limited by a cooldown.
        if (victim instanceof ServerPlayer owner
                && event.getSource().getEntity() instanceof LivingEntity attacker
                && attacker != owner) {
            // Both an awakened spec and an active embodiment are required. This return ends the
            // whole handler, and this block is its last step.
            var spec = spec(owner);
            EmbodimentEntity embodiment = EmbodimentService.active(owner);
            if (spec == null || embodiment == null) return;
            embodiment.noticeThreat(attacker.position());

            if (spec.manner() == Manner.REACTIVE) {
                // Glowing for 60 ticks (3 s) at amplifier 0, with particles, ambient flag and icon
                // all off.
                attacker.addEffect(new MobEffectInstance(MobEffects.GLOWING, 60, 0, false, false, false));
            } else if (spec.manner() == Manner.GUARDING) {
                // Reads the overworld clock whatever dimension the owner is in, so the cooldown
                // runs on one clock.
                long now = owner.server.overworld().getGameTime();
                Long last = guardUsed.get(owner.getUUID());
                // Example: a guard at tick 1000. A hit at 1599 (599 < 600) is ignored; a hit at
                // 1600 triggers again and stores 1600.
                if (last == null || now - last >= GUARD_COOLDOWN) {
                    guardUsed.put(owner.getUUID(), now);
                    // Raises absorption to at least 2, one heart, without lowering a larger amount
                    // already present.
                    owner.setAbsorptionAmount(Math.max(owner.getAbsorptionAmount(), 2.0F));
                    // The gesture target is one block from the owner toward the attacker, half a
                    // block up.
                    embodiment.gesture(owner.position()
                            .add(attacker.position().subtract(owner.position()).normalize())
                            .add(0.0, 0.5, 0.0), 10);
                }
            }
        }
    }

    @SubscribeEvent
    public void onIncomingDamage(LivingIncomingDamageEvent event) {
        // The underside runtime may hold back a direct hit entirely.
        if (event.getSource().getDirectEntity() instanceof ServerPlayer owner
                && !AbilityService.isApplying()
                && UndersideRuntime.holdHit(owner, event.getEntity(),
                        event.getSource(), event.getAmount())) {
            event.setCanceled(true);
            return;
        }
        // Otherwise it may scale the damage of the player's direct hits.
        if (event.getSource().getDirectEntity() instanceof ServerPlayer owner
                && !AbilityService.isApplying()) {
            // rhythmHit runs on every direct player hit that was not held back. strike then
            // returns the scaled amount, which replaces the event's amount.
            UndersideRuntime.rhythmHit(owner);
            event.setAmount(UndersideRuntime.strike(owner, event.getAmount()));
        }
        // A player victim then goes through the defensive chain, starting from the amount left by
        // the attacker stage.
        if (event.getEntity() instanceof ServerPlayer player) {
            // Runs before the TimeStop check, so it also sees hits that are then stored.
            LookService.hurt(player);
            // While TimeStop stores this damage, the event is cancelled so nothing lands now; no
            // later stage sees the hit.
            if (TimeStop.storeDamage(player, event.getSource(), event.getAmount())) {
                event.setCanceled(true);
                return;
            }
            TalentEffects.danger(player);
            // Each stage takes the previous stage's result: AbilityRuntime, then two deviation
            // modifiers, then the underside runtime. Reordering them can change the total when
            // they mix fixed and proportional changes.
            float dealt = AbilityRuntime.onIncomingDamage(player, event.getSource(), event.getAmount());
            dealt = DeviationEffects.incoming(player, dealt);
            dealt = DeviationEffects.ranged(player, event.getSource(), dealt);
            dealt = UndersideRuntime.incoming(player, dealt);
            // Part of a strike returns to its source.
            if (event.getSource().getEntity() instanceof LivingEntity attacker
                    && attacker != player && !AbilityService.isApplying()) {
                // The echo is computed from the amount left after all the stages above, before any
                // element reduction.
                float echo = DeviationEffects.echoBack(player, dealt);
                if (echo > 0.0F) {
                    // The applying flag is set around the hurt call, so the echo's own damage
                    // events skip the player-hit hooks and cannot echo back in turn. The finally
                    // block clears the flag even if hurt throws.
                    AbilityService.setApplying(true);
                    try {
                        attacker.hurt(player.damageSources().indirectMagic(player, player), echo);
                    } finally {
                        AbilityService.setApplying(false);
                    }
                }
            }
            // edge sees the amount before element reductions.
            UndersideRuntime.edge(player, event.getSource(), dealt);
            // Element passives against their type.
            var spec = spec(player);
            if (spec != null) {
                // Element reductions multiply onto the chained amount. For example, a fire hit
                // reduced to 8 by the stages above becomes 6.
                if (spec.passives().contains("element_flame")
                        && event.getSource().is(DamageTypeTags.IS_FIRE)) {
                    dealt *= 0.75F;
                }
                if (spec.passives().contains("element_spark")
                        && event.getSource().is(DamageTypes.LIGHTNING_BOLT)) {
                    dealt *= 0.5F;
                }
                if (spec.passives().contains("element_void")
                        && (event.getSource().is(DamageTypes.DRAGON_BREATH)
                        || event.getSource().is(DamageTypes.FELL_OUT_OF_WORLD))) {
                    dealt *= 0.5F;
                }
            }
            // The final amount is written back only for player victims. For other victims, only
            // the attacker stage changed it.
            event.setAmount(dealt);
        }
    }

    /** Mobs do not target a nameless player. */
    @SubscribeEvent
    public void onChangeTarget(LivingChangeTargetEvent event) {
        // Cancelling keeps the mob from switching its target to this player.
        if (event.getNewAboutToBeSetTarget() instanceof ServerPlayer player
                && UndersideRuntime.nameless(player)) {
            event.setCanceled(true);
        }
    }

    /** The immovable keep their ground against knockback. */
    @SubscribeEvent
    public void onKnockback(LivingKnockBackEvent event) {
        // AbilityRuntime is asked first. Because of the short-circuit, immovable is checked only
        // when AbilityRuntime returns false.
        if (AbilityRuntime.onKnockback(event.getEntity(), event.getStrength())
                || UndersideRuntime.immovable(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onFall(LivingFallEvent event) {
        // A negative result means no change. Zero or more replaces the damage multiplier outright.
        float mult = AbilityRuntime.onFall(event.getEntity(), event.getDistance());
        if (mult >= 0.0F) event.setDamageMultiplier(mult);
        if (event.getEntity() instanceof ServerPlayer player) {
            // Same rule: a negative value leaves the fall distance as it was.
            float soft = TalentEffects.softFall(player, event.getDistance());
            if (soft >= 0.0F) event.setDistance(soft);
            // The deviation and wind multipliers multiply onto the current value. For example, an
            // ability multiplier of 0.5, a deviation of 1.0 and wind 0.7 give 0.35.
            event.setDamageMultiplier(event.getDamageMultiplier()
                    * DeviationEffects.fallMultiplier(player));
            var spec = spec(player);
            if (spec != null && spec.passives().contains("element_wind")) {
                event.setDamageMultiplier(event.getDamageMultiplier() * 0.7F);
            }
        }
    }

    @SubscribeEvent
    public void onProjectile(ProjectileImpactEvent event) {
        // Projectile impacts are handled on the server only.
        if (event.getProjectile().level().isClientSide()) return;
        if (AbilityRuntime.onProjectileImpact(event.getProjectile(), event.getRayTraceResult())) {
            event.setCanceled(true);
        }
    }

    private void itemUpkeep(ServerPlayer player) {
        // Runs once every 10 ticks per player, keyed on each player's own tickCount.
        if (player.tickCount % 10 != 0) return;
        SoulData data = SoulService.data(player);
        SoulItems.cleanup(player);
        SoulArmor.upkeep(player);
        // An item summon is on record but no valid soul item is left: dismiss the embodiment.
        if (data.itemSummonId() != 0 && SoulItems.countValid(player) == 0) {
            EmbodimentService.dismiss(player);
            // Syncs right after dismissing, so the client drops the embodiment.
            ModNetwork.sync(player);
        }
    }

    /**
     * Soul items and soul armor never rest as dropped entities: the spawn is cancelled, and a soul
     * item goes back to its online owner if the owner holds no valid one.
     */
    @SubscribeEvent
    public void onItemEntity(EntityJoinLevelEvent event) {
        // Only server-side joins are filtered.
        if (event.getLevel().isClientSide()) return;
        // Soul armor entities are cancelled with nothing given back. Soul items go through
        // returnToOwner.
        if (event.getEntity() instanceof ItemEntity soulArmorEntity
                && SoulArmor.isSoulArmor(soulArmorEntity.getItem())) {
            event.setCanceled(true);
            return;
        }
        if (event.getEntity() instanceof ItemEntity item && SoulItems.isSoulItem(item.getItem())) {
            event.setCanceled(true);
            // A copy is passed, so the stack given out is separate from the cancelled entity's
            // stack.
            returnToOwner(event.getLevel().getServer(), item.getItem().copy());
        }
    }

    /**
     * Gives the stack only if the owner is online, the stack is valid for them, and they hold no
     * valid soul item. Otherwise nothing is given.
     */
    private static void returnToOwner(MinecraftServer server,
            ItemStack stack) {
        SoulItemData data = SoulItems.data(stack);
        // Returns when there is no server or the stack has no readable soul item data.
        if (server == null || data == null) return;
        ServerPlayer owner = server.getPlayerList().getPlayer(data.owner());
        if (owner != null && SoulItems.isValid(owner, stack)
                && SoulItems.countValid(owner) == 0) {
            SoulItems.give(owner, stack);
        }
    }

    /**
     * Soul items left in slots other than the player's own inventory are taken out when the
     * container closes and returned to their owner.
     */
    @SubscribeEvent
    public void onContainerClose(PlayerContainerEvent.Close event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        for (Slot slot : event.getContainer().slots) {
            // Never touch the player's live inventory slots.
            if (slot.container == player.getInventory()) continue;
            if (SoulItems.isSoulItem(slot.getItem())) {
                // Copies before clearing, since set(EMPTY) replaces what the slot holds.
                ItemStack stack = slot.getItem().copy();
                // The slot is emptied first, then the copy goes to returnToOwner.
                slot.set(ItemStack.EMPTY);
                returnToOwner(player.server, stack);
            }
        }
    }

    /** Soul items and soul armor are never dropped on death; artifacts may stay with a player. */
    @SubscribeEvent
    public void onDrops(LivingDropsEvent event) {
        // Applies to every living entity's drops, not only players'.
        event.getDrops().removeIf(drop -> SoulItems.isSoulItem(drop.getItem())
                || SoulArmor.isSoulArmor(drop.getItem()));
        if (event.getEntity() instanceof ServerPlayer player) {
            // ArtifactService decides each drop; any it keeps on death are taken out of the drop
            // list.
            event.getDrops().removeIf(drop -> ArtifactService.keepOnDeath(player, drop.getItem()));
        }
    }

    /** Soul items may not be handed to item frames, armor stands or allays. */
    @SubscribeEvent
    public void onEntityInteract(PlayerInteractEvent.EntityInteract event) {
        // Checks the stack in the interacting hand, so a soul item in either hand is refused. The
        // target types are item frames, armor stands and allays.
        if (SoulItems.isSoulItem(event.getItemStack())
                && (event.getTarget() instanceof ItemFrame
                || event.getTarget() instanceof ArmorStand
                || event.getTarget() instanceof Allay)) {
            event.setCanceled(true);
        }
    }

    /** Soul items may not be placed on armor stands. */
    @SubscribeEvent
    public void onEntityInteractSpecific(PlayerInteractEvent.EntityInteractSpecific event) {
        // EntityInteractSpecific carries the exact hit position, which is the interaction used to
        // place items on armor stands.
        if (SoulItems.isSoulItem(event.getItemStack())
                && event.getTarget() instanceof ArmorStand) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public void onPlayerTick(PlayerTickEvent.Post event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            long t0 = System.nanoTime();
            // The upkeep and service ticks run in this fixed order each player tick, and their
            // time is added to SoulProfiler.
            itemUpkeep(player);
            GrowthService.tick(player);
            TalentEffects.tick(player);
            DeviationEffects.tick(player);
            Conditions.tick(player);
            EmbodimentService.tick(player);
            WorldService.tick(player);
            // Every 40 ticks, which is 2 seconds.
            if (player.tickCount % 40 == 0) elementPassives(player);
            SoulProfiler.add(System.nanoTime() - t0);
        }
        // The frost passive runs every tick, outside the profiled span, and needs only the spec,
        // not a summoned embodiment. It resets frozen ticks while in powder snow, so freezing
        // never builds up.
        if (event.getEntity() instanceof ServerPlayer player
                && player.isInPowderSnow && player.getTicksFrozen() > 0) {
            var spec = spec(player);
            if (spec != null && spec.passives().contains("element_frost")) {
                player.setTicksFrozen(0);
            }
        }
    }

    /** Periodic element passives while the embodiment is summoned. */
    private static void elementPassives(ServerPlayer player) {
        var spec = spec(player);
        // Every passive here needs the embodiment summoned. The frost, wind and damage-type
        // passives elsewhere need only the spec.
        if (spec == null || !EmbodimentService.isSummoned(player)) return;
        if (spec.passives().contains("element_flow") && player.isInWater()) {
            // Dolphin's Grace lasts 60 ticks, outlasting the 40-tick period by 20, so it stays on
            // while the player is in water.
            player.addEffect(new MobEffectInstance(
                    MobEffects.DOLPHINS_GRACE, 60, 0, false, false, true));
        }
        // Heals 1 HP, half a heart, per run once more than 200 ticks (10 s) have passed since the
        // last mob hit. For example, after a hit at tick 1000, healing starts at tick 1240, the
        // first multiple of 40 after 1200.
        if (spec.passives().contains("element_sprout")
                && player.getHealth() < player.getMaxHealth()
                && player.tickCount - player.getLastHurtByMobTimestamp() > 200) {
            player.heal(1.0F);
        }
        if (spec.passives().contains("element_echo")) {
            // Covers mobs within the bounding box inflated by 8 blocks in each direction that
            // target this player. Their 50-tick glow outlasts the 40-tick period, so it stays
            // while they keep targeting.
            for (Mob mob : player.serverLevel().getEntitiesOfClass(
                    Mob.class,
                    player.getBoundingBox().inflate(8.0),
                    m -> m.getTarget() == player)) {
                mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, 50, 0, false, false, false));
            }
        }
    }

    @SubscribeEvent
    public void onPlace(BlockEvent.EntityPlaceEvent event) {
        // Only placements by server players are counted, starting with AbilityRuntime, then world
        // and condition tracking.
        if (event.getEntity() instanceof ServerPlayer player && !event.isCanceled()) {
            AbilityRuntime.onBlockPlaced(
                    player, event.getPos(), event.getPlacedBlock());
            WorldService.action(player, "build");
            ConditionTracker.onPlace(player,
                    BuiltInRegistries.BLOCK.getKey(event.getPlacedBlock().getBlock()).toString());
        }
    }

    @SubscribeEvent
    public void onBreak(BlockEvent.BreakEvent event) {
        // A temporary block is removed directly instead of broken. The break is cancelled, so no
        // drops or normal break handling follow, and the return keeps it from counting as mining.
        if (event.getLevel() instanceof ServerLevel level
                && TempBlocks.isTemporary(level, event.getPos())) {
            event.setCanceled(true);
            level.removeBlock(event.getPos(), false);
            return;
        }
        if (event.getPlayer() instanceof ServerPlayer miner
                && !event.getState().isAir()) {
            WorldService.action(miner, "mine");
        }
    }

    /** Pistons may not move temporary blocks. */
    @SubscribeEvent
    public void onPiston(PistonEvent.Pre event) {
        if (event.getLevel() instanceof ServerLevel level) {
            PistonStructureResolver resolver =
                    event.getStructureHelper();
            // resolve works out the blocks the piston would push. When it returns false the piston
            // cannot move, so nothing is checked.
            if (resolver != null && resolver.resolve()) {
                for (BlockPos pos : resolver.getToPush()) {
                    // Any single temporary block in the push list cancels the whole move.
                    if (TempBlocks.isTemporary(level, pos)) {
                        event.setCanceled(true);
                        return;
                    }
                }
            }
        }
    }

    /** Lets TempBlocks handle temporary blocks in an unloading chunk. */
    @SubscribeEvent
    public void onChunkUnload(ChunkEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            // Passes the chunk position so TempBlocks can deal with the temporary blocks inside it
            // before the chunk unloads.
            TempBlocks.onChunkUnload(
                    level, event.getChunk().getPos());
        }
    }

    private static SoulSpec spec(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        // Null unless the soul is awakened. Every caller checks for null before reading manner or
        // passives.
        return data.isAwakened() ? SoulSpecCache.get(data) : null;
    }
}
