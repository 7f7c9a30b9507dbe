/*
 * Handles a player's soul search in the world on the server. `use` dispatches block interactions
 * to resonance objects, pattern sockets, signal stones, sanctuaries and the synthesis vessel, and
 * `tick` polls structures, trial timers, conditions and evidence every 40 ticks. Progress lives in
 * the per-player WorldData from `SoulService.data`, and most changes end with `promoteSearch`,
 * which lifts the stage, and with the `onChanged` hook. Trials, personal conditions and synthesis
 * all finish through `completePath`, which records the path and asks the installed `awaken` or
 * `awakenSynthesis` hook whether it counts. Those hooks default to returning false, so nothing
 * awakens until they are installed. The time of each player's last damage is kept in a shared
 * concurrent map keyed by UUID.
 */
package dev.prirato.uniquesoul.world;

import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.generator.AwakeningPath;
import dev.prirato.uniquesoul.generator.ContentSet;
import dev.prirato.uniquesoul.generator.Form;
import dev.prirato.uniquesoul.generator.SoulGenerator;
import dev.prirato.uniquesoul.player.DeviationEffects;
import dev.prirato.uniquesoul.player.GrowthData;
import dev.prirato.uniquesoul.player.GrowthService;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.WorldData;
import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.profile.Profile;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

/** Searching and synthesis: structures, resonance objects, records, evidence and the
 * completion paths. It never grants awakening itself: completePath hands the
 * result to the awaken hooks. */
public final class WorldService {

    /**
     * No instances are made; all state is in the static fields here and in each player's
     * WorldData.
     */
    private WorldService() {}

    // --- completion hooks installed from outside this package ----
    public static Consumer<ServerPlayer> onChanged = p -> {};
    /** opens the client screen described by an info tag (sanctuary menu, synthesis). */
    public static BiConsumer<ServerPlayer, CompoundTag> openScreen = (p, t) -> {};
    /** completePath routes non-synthesis paths here; returns success. */
    public static BiFunction<ServerPlayer, AwakeningPath, Boolean> awaken = (p, h) -> false;
    /** synthesis forms route here. */
    public static BiFunction<ServerPlayer, Form, Boolean> awakenSynthesis = (p, f) -> false;

    // --- constants ------------------------------
    public static final List<String> STRUCTURES = List.of("hall", "court", "workshop");

    /** pattern socket: one of these six materials, picked per soul. */
    public static final List<Item> PATTERN_MATERIALS = List.of(
            Items.AMETHYST_SHARD, Items.COPPER_INGOT, Items.LAPIS_LAZULI,
            Items.QUARTZ, Items.GLOW_INK_SAC, Items.PRISMARINE_SHARD);
    /**
     * Serves three purposes: the number of restored sockets a large sanctuary needs, the cap that
     * restoredNear reports, and the total sent to clients in socket messages.
     */
    public static final int PATTERN_ELEMENTS = 3;
    /**
     * Center-to-center distance in blocks within which a restored socket counts toward a pedestal.
     */
    public static final double PATTERN_RADIUS = 12.0;

    /**
     * Trial length in game ticks; at the standard 20 ticks per second this is two minutes.
     */
    public static final int TRIAL_TICKS = 2400;
    public static final double TRIAL_RADIUS = 24.0;
    /**
     * Longest gap in ticks allowed between two consecutive signal stones before the sequence
     * breaks.
     */
    public static final int SIGNAL_WINDOW = 400;
    /**
     * Ticks a player must go without recorded damage before safe returns true.
     */
    public static final int SAFE_TICKS = 200;
    /**
     * Number of recorded moments that lets tick reveal the condition during the search stage.
     */
    public static final int MOMENTS_FOR_HINT = 3;
    public static final double RITUAL_RADIUS = 6.0;
    /**
     * Number of resonance hint texts; explore picks one with floorMod, so the key suffix is always
     * 0 to 5.
     */
    public static final int HINTS = 6;
    /**
     * Number of record texts; readRecord cycles through them.
     */
    public static final int RECORD_TEXTS = 6;

    /** vessel materials. */
    public static final Map<Item, Integer> VESSEL_MATERIALS = new LinkedHashMap<>();
    static {
        // LinkedHashMap insertion order fixes the material order in the synthesis screen and in
        // synthesize; the synthetic core is appended separately with a count of 1.
        VESSEL_MATERIALS.put(Items.COPPER_INGOT, 8);
        VESSEL_MATERIALS.put(Items.AMETHYST_SHARD, 4);
    }

    /** last damage tick per player — feeds the condition safety check. */
    private static final Map<UUID, Long> LAST_HURT = new ConcurrentHashMap<>();

    // --- block use ----------------------------------------------------------------

    public static void use(ServerPlayer player, BlockPos pos, BlockState state, WorldBlocks.Role role,
                           ItemStack held) {
        // The core is ensured before any role is handled, so every branch below can read the soul
        // data.
        SoulService.ensureCore(player);
        switch (role) {
            case RESONANCE_OBJECT -> explore(player, pos);
            case PATTERN_SOCKET -> socket(player, pos, state, held);
            case PEDESTAL -> openSanctuary(player, pos, false);
            case SMALL_SANCTUARY -> {
                // This config check only guards opening the small sanctuary; startTrial repeats it
                // in case a trial is started while the option is off.
                if (!SoulConfig.SMALL_SANCTUARY_ENABLED.get()) {
                    tell(player, "uniquesoul.world.small_off", ChatFormatting.GRAY);
                    return;
                }
                openSanctuary(player, pos, true);
            }
            // The stone's index comes from its block state; the signal sequence expects indices 0
            // to 3.
            case SIGNAL_STONE -> signal(player, pos, state.getValue(WorldBlocks.INDEX));
            case ARTIFACT_PLACE -> ArtifactService.place(player, state.getValue(WorldBlocks.KIND));
            // Using the vessel only opens the screen; materials are checked and taken later in
            // synthesize.
            case SYNTHESIS_VESSEL -> openScreen.accept(player, synthesisInfo(player, pos));
        }
    }

    // --- resonance ----------------------------------------------------

    static void explore(ServerPlayer player, BlockPos pos) {
        SoulData data = SoulService.data(player);
        WorldData w = data.world();
        // The hint key depends only on the position's hash, so revisiting an object shows the same
        // hint. A hash of -7, for example, gives floorMod(-7, 6) = 5.
        String hintKey = "uniquesoul.resonance_hint." + Math.floorMod(pos.hashCode(), HINTS);
        // Everything in this block runs only the first time a position is added; repeat visits get
        // just the message at the end.
        if (w.explored.add(pos.asLong())) {
            data.addTracker("explored_resonance", 1);
            w.lastHint = hintKey;
            // the first explored object gives a resonance shard
            if (w.explored.size() == 1) {
                give(player, new ItemStack(ModRegistries.RESONANCE_SHARD.get()));
            }
            promoteSearch(player);
            SoulFx.spiral(player.serverLevel(), Vec3.atBottomCenterOf(pos), 0.6, 1.6,
                    0x35CFCC, 0xF8D769, SoulParticleOptions.RUNE);
            ArtifactService.onExplore(player, pos);
            // Evidence is checked after the explored set grew, so EXPLORE_RESONANCE entries see
            // the new total.
            checkEvidence(player);
            onChanged.accept(player);
        }
        player.sendSystemMessage(
                Component.translatable("uniquesoul.world.explored",
                        Component.translatable(hintKey)).withStyle(ChatFormatting.AQUA));
    }

    // --- pattern sockets ------------------------------------------------------

    /** the material a socket variant asks of a player — stable per soul and variant. */
    public static Item socketMaterial(ServerPlayer player, int variant) {
        // floorMod keeps negative seeds in range, and variants walk the list from the soul's own
        // start. Seed 13 gives start 1, so variant 2 picks index 3 (QUARTZ); seed -1 gives start
        // 5.
        int start = Math.floorMod(SoulService.data(player).seed(), PATTERN_MATERIALS.size());
        return PATTERN_MATERIALS.get((start + variant) % PATTERN_MATERIALS.size());
    }

    static void socket(ServerPlayer player, BlockPos pos, BlockState state, ItemStack held) {
        WorldData w = SoulService.data(player).world();
        // An already restored socket only reports the nearby count and consumes nothing.
        if (w.sockets.contains(pos.asLong())) {
            player.displayClientMessage(Component.translatable("uniquesoul.world.socket_done",
                            restoredNear(player, pos)), true);
            return;
        }
        Item need = socketMaterial(player, state.getValue(WorldBlocks.VARIANT));
        // The held stack must be exactly the material for this soul and variant, otherwise the
        // message names the needed item.
        if (!held.is(need)) {
            player.displayClientMessage(Component.translatable("uniquesoul.world.socket_need",
                            Component.translatable(need.getDescriptionId())), true);
            return;
        }
        // One item is consumed, except in creative mode, where none is taken.
        if (!player.getAbilities().instabuild) held.shrink(1);
        // The socket is recorded before restoredNear runs below, so the reported count includes
        // this one.
        w.sockets.add(pos.asLong());
        SoulFx.ringFor(player, player.serverLevel(), Vec3.atBottomCenterOf(pos).add(0, 1.05, 0),
                0.4, 0x35CFCC, 0xF8D769, SoulParticleOptions.STAR);
        player.displayClientMessage(Component.translatable("uniquesoul.world.socket_restored",
                        restoredNear(player, pos), PATTERN_ELEMENTS), true);
        promoteSearch(player);
        onChanged.accept(player);
    }

    /** how many of the three nearby sockets are restored (caps at 3). */
    public static int restoredNear(ServerPlayer player, BlockPos pedestal) {
        int n = 0;
        // Counts every restored socket of the player within the radius, not three specific ones.
        // For example, four sockets inside 12 blocks report 3, and one at 12.5 blocks is not
        // counted.
        for (long key : SoulService.data(player).world().sockets) {
            if (Vec3.atCenterOf(BlockPos.of(key)).distanceTo(Vec3.atCenterOf(pedestal)) <= PATTERN_RADIUS) n++;
        }
        return Math.min(PATTERN_ELEMENTS, n);
    }

    // --- signal stones -----------------------------------------------

    static void signal(ServerPlayer player, BlockPos pos, int index) {
        WorldData w = SoulService.data(player).world();
        long now = player.serverLevel().getGameTime();
        // once the court is done and the bell is neither ready nor owned, stones feed the bell
        if (w.paths.contains("court") && !w.artifacts.contains("bell_ready")
                && !ArtifactService.owned(player, Artifact.BELL)) {
            SoulFx.ringFor(player, player.serverLevel(), Vec3.atBottomCenterOf(pos).add(0, 1.05, 0),
                    0.5, 0x6B5BD6, 0x35CFCC, SoulParticleOptions.NOTE);
            ArtifactService.bellSignal(player, index);
            return;
        }
        // A press is accepted when it is the expected index and either starts the run (index 0) or
        // comes within 400 ticks of the previous press. Pressing 0, 1 and 2, then 3 after 500
        // ticks, falls into the reset branch.
        if (index == w.signalNext && (index == 0 || now - w.signalTime <= SIGNAL_WINDOW)) {
            w.signalNext++;
            w.signalTime = now;
            SoulFx.ring(player.serverLevel(), Vec3.atBottomCenterOf(pos).add(0, 1.05, 0),
                    0.6, 0xE9AC36, 0xF8D769, SoulParticleOptions.RING, true);
            // The fourth accepted stone completes the court. The counter goes back to 0, so the
            // sequence can be played again.
            if (w.signalNext >= 4) {
                w.signalNext = 0;
                w.paths.add("court");
                tell(player, "uniquesoul.world.court_done", ChatFormatting.GOLD);
                revealCondition(player);
            } else {
                player.displayClientMessage(Component.translatable("uniquesoul.world.signal",
                        w.signalNext, 4), true);
            }
        } else {
            // On a wrong press, stone 0 still counts as a fresh first step, leaving signalNext at
            // 1; any other stone resets it to 0. With signalNext at 2, pressing 0 gives 1.
            w.signalNext = index == 0 ? 1 : 0;
            w.signalTime = now;
            player.displayClientMessage(Component.translatable("uniquesoul.world.signal_reset"), true);
        }
        // Every press outside the bell branch, including wrong ones, counts as search activity.
        promoteSearch(player);
    }

    // --- tick: structures, timers, OVERCOME hooks -------------------------------------

    /** called every player tick; cheap checks throttled internally. */
    public static void tick(ServerPlayer player) {
        // The 40-tick throttle means the nested checks below fire only on multiples of both
        // numbers: every 200 ticks and every 120 ticks.
        if (player.tickCount % 40 != 0) return;
        SoulData data = SoulService.data(player);
        // Players without a core, or with a preserved future, are skipped entirely.
        if (!data.hasCore() || data.isPreservedFuture()) return;
        WorldData w = data.world();
        ServerLevel level = player.serverLevel();

        for (String structure : STRUCTURES) {
            // The visited check comes first, so the structure lookup is skipped after a structure
            // is found, and each structure is announced once.
            if (!w.visited.contains(structure) && inside(level, player.blockPosition(), structure)) {
                w.visited.add(structure);
                player.sendSystemMessage(
                        Component.translatable("uniquesoul.world.found",
                                Component.translatable("uniquesoul.structure." + structure))
                                .withStyle(ChatFormatting.LIGHT_PURPLE));
                promoteSearch(player);
                onChanged.accept(player);
            }
        }

        // trial timing
        long now = level.getGameTime();
        // The timeout is cleared before the travel check, so an expired travel trial cannot
        // complete in the same pass.
        if (!w.trialAction.isEmpty() && now > w.trialEnd) {
            w.trialAction = "";
            tell(player, "uniquesoul.world.trial_timeout", ChatFormatting.GRAY);
            onChanged.accept(player);
        }
        // A travel trial completes on its own once the player is 20 blocks from the pedestal
        // center; action exempts travel from TRIAL_RADIUS.
        if (!w.trialAction.isEmpty() && "travel".equals(w.trialAction)
                && Vec3.atCenterOf(BlockPos.of(w.trialPedestal)).distanceTo(player.position()) >= 20.0) {
            action(player, "travel");
        }

        // three moments while searching reveal the personal condition
        if (!w.conditionKnown() && data.stage().atLeast(SoulData.Stage.SEARCH)
                && !data.isAwakened() && data.moments().size() >= MOMENTS_FOR_HINT) {
            revealCondition(player);
        }

        // personal condition progress
        ConditionTracker.periodic(player, w, now);

        // tickCount is already a multiple of 40 here, so this block runs every 200 ticks.
        if (player.tickCount % 200 == 0) {
            checkEvidence(player);
            OvercomeService.expireSuppression(player, now);
            ArtifactService.checkAuto(player);
        }
        // Runs every 120 ticks, and only while the o01 gift is on.
        if (player.tickCount % 120 == 0 && DeviationEffects.giftOn(player, "o01")) {
            glassEcho(player);
        }
    }

    /** o01 gift: marks resonance objects within a radius that grows with its strength. */
    static void glassEcho(ServerPlayer player) {
        // A strength of 0.5 gives radius 10, a cube of 21 × 21 × 21 = 9261 block states read per
        // pass; the cost grows with the cube of the radius.
        int radius = (int) Math.round(8.0 + 4.0 * DeviationEffects.strength(player, "o01"));
        BlockPos center = player.blockPosition();
        for (BlockPos pos : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius),
                center.offset(radius, radius, radius))) {
            if (player.level().getBlockState(pos).is(ModRegistries.RESONANCE_OBJECT.get())) {
                SoulFx.ringFor(player, player.serverLevel(), Vec3.atBottomCenterOf(pos).add(0, 0.5, 0),
                        0.7, 0x2FB3A6, 0x35CFCC, SoulParticleOptions.NOTE);
            }
        }
    }

    public static boolean inside(ServerLevel level, BlockPos pos, String structure) {
        // The structure is looked up by name under the uniquesoul namespace. An unregistered name
        // yields null and so false, while a missing registry throws.
        Structure s = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                .get(ResourceLocation.fromNamespaceAndPath("uniquesoul", structure));
        // True only when the position lies inside a piece of that structure, not merely in its
        // bounding region.
        return s != null && level.structureManager().getStructureWithPieceAt(pos, s).isValid();
    }

    /** the first concrete search fact moves the player to the search stage. */
    public static void promoteSearch(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        // Stages are ordered, so a player below SIGN is first signed and then moved to SEARCH; the
        // SIGN step is never skipped. Once the player is at SEARCH, later calls do nothing.
        if (!data.stage().atLeast(SoulData.Stage.SEARCH)) {
            if (!data.stage().atLeast(SoulData.Stage.SIGN)) {
                GrowthService.sign(player, SoulService.profile(player));
            }
            data.setStage(SoulData.Stage.SEARCH);
            tell(player, "uniquesoul.stage.search", ChatFormatting.LIGHT_PURPLE);
            onChanged.accept(player);
        }
    }

    // --- records and the schematic ---------------------------------------

    /** reading a record shows the next text in turn. */
    public static boolean readRecord(ServerPlayer player) {
        WorldData w = SoulService.data(player).world();
        // The counter keeps growing while the text index cycles: after seven reads, records is 7,
        // so the eighth read shows text 1.
        int index = w.records % RECORD_TEXTS;
        w.records++;
        player.sendSystemMessage(Component.translatable("uniquesoul.record." + index)
                .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        promoteSearch(player);
        checkEvidence(player);
        onChanged.accept(player);
        // Always reports success; callers get true for every read.
        return true;
    }

    /** studying the schematic marks it known; synthesis requires it. */
    public static void studySchematic(ServerPlayer player) {
        WorldData w = SoulService.data(player).world();
        // Only the first study changes state and can lift the stage; the message is sent every
        // time.
        if (!w.schematic) {
            w.schematic = true;
            promoteSearch(player);
            onChanged.accept(player);
        }
        tell(player, "uniquesoul.world.schematic", ChatFormatting.AQUA);
    }

    /** second look: repeats the last resonance hint. */
    public static String secondLook(ServerPlayer player) {
        WorldData w = SoulService.data(player).world();
        // lastHint is set only when a new resonance object is explored. As elsewhere in this
        // class, a returned string is a reason and null means success.
        if (w.lastHint.isEmpty()) return "no_hint";
        player.sendSystemMessage(Component.translatable("uniquesoul.world.explored",
                Component.translatable(w.lastHint)).withStyle(ChatFormatting.AQUA));
        return null;
    }

    // --- sanctuary / pedestal trials --------------------------------------------

    public static String trialAction(Axis leading) {
        // Exhaustive over Axis, so each axis has exactly one action name. These names are matched
        // against reports in action and form translation keys in startTrial.
        return switch (leading) {
            case ONSLAUGHT -> "strike";
            case ENDURANCE -> "endure";
            case CREATION -> "build";
            case MYSTERY -> "lore";
            case DEPTHS -> "mine";
            case MECHANISM -> "mechanism";
            case PATH -> "travel";
            case BOND -> "care";
        };
    }

    static void openSanctuary(ServerPlayer player, BlockPos pos, boolean small) {
        openScreen.accept(player, sanctuaryInfo(player, pos, small));
    }

    public static CompoundTag sanctuaryInfo(ServerPlayer player, BlockPos pos, boolean small) {
        SoulData data = SoulService.data(player);
        WorldData w = data.world();
        CompoundTag t = new CompoundTag();
        t.putString("screen", "sanctuary");
        t.putLong("pos", pos.asLong());
        t.putBoolean("small", small);
        // A small sanctuary needs no sockets, so it always reports a full pattern.
        t.putInt("pattern", small ? PATTERN_ELEMENTS : restoredNear(player, pos));
        t.putInt("pattern_need", PATTERN_ELEMENTS);
        Axis leading = SoulService.profile(player).leadingAxis();
        t.putString("reflection", leading.id());
        t.putString("action", trialAction(leading));
        // The trial flag is true only for a trial running at this exact pedestal; a trial
        // elsewhere shows as false.
        t.putBoolean("trial", !w.trialAction.isEmpty() && w.trialPedestal == pos.asLong());
        // Clamped at zero: with trialEnd 5000 at game time 5200, the screen gets 0 rather than
        // -200.
        t.putLong("trial_left", Math.max(0, w.trialEnd - player.serverLevel().getGameTime()));
        t.putBoolean("awakened", data.isAwakened());
        // Whether this is done depends on the path id of the sanctuary kind, not on this
        // particular block.
        t.putBoolean("done", w.paths.contains(small ? AwakeningPath.SMALL_SANCTUARY.id()
                : AwakeningPath.SANCTUARY.id()));
        // A fixed value per sanctuary kind, sent only to the screen.
        t.putInt("stability", small ? 80 : 100);
        return t;
    }

    /** begin the 2-minute trial; null, or a reason the screen shows. */
    public static String startTrial(ServerPlayer player, BlockPos pos, boolean small) {
        SoulData data = SoulService.data(player);
        // The large sanctuary requires all three sockets within PATTERN_RADIUS of this pedestal;
        // the small one skips that check.
        if (!small && restoredNear(player, pos) < PATTERN_ELEMENTS) return "pattern_incomplete";
        if (small && !SoulConfig.SMALL_SANCTUARY_ENABLED.get()) return "small_off";
        WorldData w = data.world();
        // Starting overwrites any running trial, including one at another pedestal, and restarts
        // the full timer.
        w.trialAction = trialAction(SoulService.profile(player).leadingAxis());
        w.trialEnd = player.serverLevel().getGameTime() + TRIAL_TICKS;
        w.trialPedestal = pos.asLong();
        w.trialSmall = small;
        promoteSearch(player);
        tell(player, "uniquesoul.trial.action." + w.trialAction, ChatFormatting.AQUA);
        onChanged.accept(player);
        return null;
    }

    /** routes client/back-end action reports to an active trial. */
    public static void action(ServerPlayer player, String action) {
        WorldData w = SoulService.data(player).world();
        // Only reports naming the current trial's action count; all others are ignored silently.
        if (w.trialAction.isEmpty() || !w.trialAction.equals(action)) return;
        long now = player.serverLevel().getGameTime();
        Vec3 at = Vec3.atCenterOf(BlockPos.of(w.trialPedestal));
        // Reports that arrive after the deadline are dropped even though tick has not yet cleared
        // the trial.
        if (now > w.trialEnd) return; // timeout ticks separately and clears it
        // Travel is exempt from the distance rule; every other action must be reported within 24
        // blocks of the pedestal center.
        if ("travel".equals(action) || at.distanceTo(player.position()) <= TRIAL_RADIUS) {
            AwakeningPath path = w.trialSmall ? AwakeningPath.SMALL_SANCTUARY : AwakeningPath.SANCTUARY;
            // The trial is cleared before completePath, so a second matching report cannot
            // complete it twice.
            w.trialAction = "";
            completePath(player, path, null);
        }
    }

    // --- awakening paths ---------------------------------------------------------

    /** a path finished; the awaken hooks decide what that means. */
    public static void completePath(ServerPlayer player, AwakeningPath path, Form form) {
        SoulData data = SoulService.data(player);
        WorldData w = data.world();
        // fresh is true when the path id was not yet recorded; it only picks the message for
        // already awakened players.
        boolean fresh = w.paths.add(path.id());
        // Artifact checks see the path as recorded even if the hook below denies it.
        ArtifactService.checkAuto(player);
        // For an awakened player the hooks are never called, and the path stays recorded.
        if (data.isAwakened()) {
            // already awakened: the path is only recorded
            tell(player, fresh ? "uniquesoul.world.path_again" : "uniquesoul.world.path_known",
                    ChatFormatting.AQUA);
            onChanged.accept(player);
            return;
        }
        // Only SYNTHESIS goes to awakenSynthesis, together with the form; every other path goes to
        // awaken, and form is null for those callers.
        boolean ok = path == AwakeningPath.SYNTHESIS
                ? awakenSynthesis.apply(player, form)
                : awaken.apply(player, path);
        // A denial removes the id even if it had been recorded before this call. With the default
        // hooks, which return false, every path is removed here.
        if (!ok) w.paths.remove(path.id()); // a denied awakening leaves the path repeatable
        onChanged.accept(player);
    }

    // --- personal conditions ------------------------------------------------

    /** reveals the personal condition for the leading axis and strongest element trace. */
    public static void revealCondition(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        WorldData w = data.world();
        // Once a condition is saved, further calls do nothing.
        if (w.conditionKnown()) return;
        Profile profile = SoulService.profile(player);
        Element dominant = null;
        double best = 0;
        // The dominant element is the one with the strictly greatest positive trace, and ties keep
        // the earlier element in Element.values(). If every trace is 0 or less, null is passed to
        // generate.
        for (Element e : Element.values()) {
            if (profile.trace(e) > best) {
                best = profile.trace(e);
                dominant = e;
            }
        }
        var condition = PersonalConditions.generate(SoulContent.get().conditions(),
                profile.leadingAxis(), dominant, data.seed());
        // With no condition, nothing is saved and conditionKnown stays false, so tick tries again
        // on later passes.
        if (condition == null) return;
        w.condition = ConditionTracker.save(condition);
        player.sendSystemMessage(Component.translatable("uniquesoul.world.condition_revealed",
                ConditionTracker.describe(condition)).withStyle(ChatFormatting.GOLD));
        onChanged.accept(player);
    }

    public static String startCondition(ServerPlayer player) {
        WorldData w = SoulService.data(player).world();
        // Returns a reason string, or null when tracking starts.
        if (!w.conditionKnown()) return "no_condition";
        if (w.conditionDone) return "condition_done";
        // Each call restarts tracking from scratch, wiping progress even if a run is already
        // active.
        w.conditionActive = true;
        w.conditionStart = player.serverLevel().getGameTime();
        w.progress = 0;
        w.distinct.clear();
        w.depthReached = false;
        onChanged.accept(player);
        return null;
    }

    public static void hurt(ServerPlayer player) {
        // Stores the game time of the latest damage. The map is static and shared by all players,
        // keyed by UUID.
        LAST_HURT.put(player.getUUID(), player.serverLevel().getGameTime());
    }

    public static boolean safe(ServerPlayer player) {
        Long last = LAST_HURT.get(player.getUUID());
        // A player never recorded, or forgotten, counts as safe. If hurt at tick 1000, the player
        // is unsafe at 1150 (150 ticks) and safe again at 1200.
        return last == null || player.serverLevel().getGameTime() - last >= SAFE_TICKS;
    }

    public static String confirmCondition(ServerPlayer player) {
        WorldData w = SoulService.data(player).world();
        if (!w.conditionDone) return "condition_not_done";
        // Completion is checked before safety, so an unfinished condition reports
        // condition_not_done even while the player is in combat.
        if (!safe(player)) return "not_safe";
        completePath(player, AwakeningPath.CONDITION, null);
        return null;
    }

    // --- synthesis ----------------------------------------------

    /** the three most compatible forms, ordered best-first; the rest stay locked. */
    public static List<Map.Entry<Form, Double>> compatibleForms(ServerPlayer player) {
        ContentSet content = SoulContent.get().content();
        Map<Form, Double> weights = SoulGenerator.formWeights(SoulService.profile(player), content);
        // Weights are normalized so the best form scores 1.0. The fallback of 1 applies only when
        // there are no weights, in which case the list is empty anyway.
        double best = weights.values().stream().mapToDouble(d -> d).max().orElse(1);
        List<Map.Entry<Form, Double>> list = new ArrayList<>();
        // Weights 2, 1, 0.5 and 0.2 become 1.0, 0.5, 0.25 and 0.1, and the first three are
        // returned after sorting.
        weights.forEach((f, w) -> list.add(Map.entry(f, w / best)));
        list.sort(Map.Entry.<Form, Double>comparingByValue().reversed());
        // Returns a view over a local list, holding at most three entries.
        return list.subList(0, Math.min(3, list.size()));
    }

    /** 0.6..0.95 by compatibility. */
    public static double stability(double compatibility) {
        // Compatibility is clamped to 0–1 first: 1.0 gives 0.95, 0.5 gives 0.775, and anything at
        // or below 0 gives 0.60.
        return 0.60 + 0.35 * Math.max(0, Math.min(1, compatibility));
    }

    public static CompoundTag synthesisInfo(ServerPlayer player, BlockPos pos) {
        SoulData data = SoulService.data(player);
        CompoundTag t = new CompoundTag();
        t.putString("screen", "synthesis");
        t.putLong("pos", pos.asLong());
        t.putBoolean("schematic", data.world().schematic);
        t.putBoolean("awakened", data.isAwakened());
        ListTag materials = new ListTag();
        for (Map.Entry<Item, Integer> e : VESSEL_MATERIALS.entrySet()) {
            materials.add(material(player, e.getKey(), e.getValue()));
        }
        // The core is appended after the vessel materials, matching exactly the set that
        // synthesize requires.
        materials.add(material(player, ModRegistries.SYNTHETIC_CORE.get(), 1));
        t.put("materials", materials);
        ListTag forms = new ListTag();
        for (Map.Entry<Form, Double> f : compatibleForms(player)) {
            CompoundTag ft = new CompoundTag();
            ft.putString("form", f.getKey().name());
            ft.putDouble("compat", f.getValue());
            // Both the normalized compatibility and the derived success chance go to the screen
            // for each offered form.
            ft.putDouble("stability", stability(f.getValue()));
            forms.add(ft);
        }
        t.put("forms", forms);
        // The fraction of materials lost on failure, shown so the screen matches what synthesize
        // returns.
        t.putDouble("loss", SoulConfig.SYNTHESIS_FAILURE_MATERIAL_LOSS.get());
        return t;
    }

    private static CompoundTag material(ServerPlayer player, Item item, int need) {
        CompoundTag t = new CompoundTag();
        t.putString("item", BuiltInRegistries.ITEM.getKey(item).toString());
        t.putInt("need", need);
        // Creative players are shown as having exactly what is needed, since synthesize takes
        // nothing from them.
        t.putInt("have", player.getAbilities().instabuild ? need
                : player.getInventory().countItem(item));
        return t;
    }

    public enum SynthesisOutcome { SUCCESS, FAILURE }

    /** the vessel ritual. {@code forcedRoll} replaces the random roll; null rolls randomly. */
    public static String synthesize(ServerPlayer player, Form form, SynthesisOutcome[] out,
                                    Double forcedRoll) {
        // On every early return, out is left untouched, so callers must check the returned reason
        // before reading out[0].
        if (!SoulService.data(player).world().schematic) return "no_schematic";
        // Only a form among the current top three is accepted; the others are treated as locked.
        var chosen = compatibleForms(player).stream()
                .filter(e -> e.getKey() == form).findFirst().orElse(null);
        if (chosen == null) return "incompatible_form";

        // materials are all taken up front; a failure returns all but the configured loss.
        Map<Item, Integer> needs = new LinkedHashMap<>(VESSEL_MATERIALS);
        needs.put(ModRegistries.SYNTHETIC_CORE.get(), 1);
        boolean creative = player.getAbilities().instabuild;
        // Every count is checked before anything is taken, so a shortfall consumes nothing.
        for (var e : needs.entrySet()) {
            if (!creative && player.getInventory().countItem(e.getKey()) < e.getValue()) {
                return "missing_material";
            }
        }
        if (!creative) needs.forEach((item, n) -> take(player, item, n));

        double stability = stability(chosen.getValue());
        // A forced roll makes the outcome deterministic: with stability 0.95, a forced 0.99 always
        // fails.
        double roll = forcedRoll != null ? forcedRoll : player.getRandom().nextDouble();
        // Success when roll < stability: with stability 0.775, a roll of 0.5 succeeds and 0.8
        // fails.
        if (roll < stability) {
            out[0] = SynthesisOutcome.SUCCESS;
            // A second, independent roll: its chance is 1 − stability, so 0.225 at stability
            // 0.775, and it is never forced.
            if (player.getRandom().nextDouble() < 1 - stability) {
                GrowthService.brinkOrRoll(player, "o02", 0.5); // unstable integration
            }
            completePath(player, AwakeningPath.SYNTHESIS, form);
        } else {
            out[0] = SynthesisOutcome.FAILURE;
            double loss = SoulConfig.SYNTHESIS_FAILURE_MATERIAL_LOSS.get();
            if (!creative) {
                needs.forEach((item, n) -> {
                    // Returns are floored per item. With loss 0.25, copper gives back 6 of 8,
                    // amethyst 3 of 4, and the single core 0.
                    int back = (int) Math.floor(n * (1 - loss));
                    if (back > 0) give(player, new ItemStack(item, back));
                });
            }
            tell(player, "uniquesoul.world.synthesis_failed", ChatFormatting.GOLD);
            // This growth roll also happens in creative mode, where no materials move.
            GrowthService.brinkOrRoll(player, "o02", 0.25); // synthesis failure
            onChanged.accept(player);
        }
        return null;
    }

    private static void take(ServerPlayer player, Item item, int count) {
        // Walks the inventory slots in index order, shrinking matching stacks until the count is
        // met.
        int left = count;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            // Stops once enough is taken; synthesize has already verified the totals, so the loop
            // is expected to reach zero.
            if (left <= 0) break;
            if (s.is(item)) {
                int n = Math.min(left, s.getCount());
                s.shrink(n);
                left -= n;
            }
        }
    }

    static void give(ServerPlayer player, ItemStack stack) {
        // If the inventory cannot take the stack, it is dropped in the world instead of being
        // lost.
        if (!player.getInventory().add(stack)) player.drop(stack, false);
    }

    // --- deviation evidence ----------------------------------------------------------

    public static void checkEvidence(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        GrowthData g = data.growth();
        WorldData w = data.world();
        boolean changed = false;
        // Transformed deviations, and deviations with no evidence set in the content, are skipped.
        for (String deviation : g.deviations()) {
            if (g.transformed.contains(deviation)) continue;
            Evidence.Set3 set = SoulContent.get().evidence().get(deviation);
            if (set == null) continue;
            for (Evidence.Entry e : set.entries()) {
                // Each evidence id is recorded and announced only once.
                if (g.evidence.contains(e.id())) continue;
                if (met(player, w, e)) {
                    g.evidence.add(e.id());
                    changed = true;
                    player.sendSystemMessage(Component.translatable("uniquesoul.overcome.found",
                            Component.translatable("uniquesoul.deviation." + deviation),
                            Component.translatable("uniquesoul.evidence."
                                    + e.type().name().toLowerCase(Locale.ROOT), evidenceValue(e)))
                            .withStyle(ChatFormatting.LIGHT_PURPLE));
                }
            }
        }
        // A single change notification covers every piece of evidence found in this pass.
        if (changed) onChanged.accept(player);
    }

    public static Component evidenceValue(Evidence.Entry e) {
        return switch (e.type()) {
            // The value is parsed as an item id and shown by its display name.
            case OBTAIN_ITEM -> Component.translatable(
                    BuiltInRegistries.ITEM.get(ResourceLocation.parse(e.value())).getDescriptionId());
            // Colons become dots to form a translation key: "ns:path" becomes
            // "uniquesoul.biome_tag.ns.path".
            case VISIT_BIOME -> Component.translatable("uniquesoul.biome_tag."
                    + e.value().replace(':', '.'));
            case VISIT_STRUCTURE -> Component.translatable("uniquesoul.structure." + e.value());
            case VISIT_DIMENSION -> Component.translatable("uniquesoul.dimension."
                    + e.value().replace(':', '.'));
            // Count-based types, such as explored objects and read records, show their required
            // count.
            default -> Component.literal(Integer.toString(e.count()));
        };
    }

    static boolean met(ServerPlayer player, WorldData w, Evidence.Entry e) {
        ServerLevel level = player.serverLevel();
        return switch (e.type()) {
            // Uses the total of explored objects ever recorded.
            case EXPLORE_RESONANCE -> w.explored.size() >= e.count();
            // Counts what is in the inventory now; matching items are not consumed, and losing
            // them later keeps the evidence.
            case OBTAIN_ITEM -> player.getInventory()
                    .countItem(BuiltInRegistries.ITEM.get(ResourceLocation.parse(e.value()))) >= e.count();
            case READ_RECORD -> w.records >= e.count();
            // Checks only the biome at the player's current position, so this entry is met only
            // while the player stands there during a check.
            case VISIT_BIOME -> level.getBiome(player.blockPosition())
                    .is(TagKey.create(Registries.BIOME, ResourceLocation.parse(e.value())));
            // Relies on the structure names that tick adds to visited.
            case VISIT_STRUCTURE -> w.visited.contains(e.value());
            // Compares the full dimension id string, namespace included.
            case VISIT_DIMENSION -> level.dimension().location().toString().equals(e.value());
        };
    }

    // --- helpers ----------------------------------------------------------------------

    static void tell(ServerPlayer player, String key, ChatFormatting style) {
        player.sendSystemMessage(Component.translatable(key).withStyle(style));
    }

    public static boolean nearRitualPlace(ServerPlayer player) {
        BlockPos center = player.blockPosition();
        // Scans a 13 × 13 area, 5 blocks high (845 blocks), around the player and stops at the
        // first ritual block.
        int r = (int) RITUAL_RADIUS;
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-r, -2, -r), center.offset(r, 2, r))) {
            Block b = player.level().getBlockState(p).getBlock();
            if (b == ModRegistries.SANCTUARY_PEDESTAL.get() || b == ModRegistries.SMALL_SANCTUARY.get()
                    || b == ModRegistries.SYNTHESIS_VESSEL.get()) {
                return true;
            }
        }
        return false;
    }

    public static void forget(UUID player) {
        // Drops the player's damage time, so safe reports true for that UUID afterwards.
        LAST_HURT.remove(player);
    }

    /** other allied players within 16 blocks. */
    static List<ServerPlayer> alliesNear(ServerPlayer player) {
        List<ServerPlayer> out = new ArrayList<>();
        for (Player other : player.level().players()) {
            // Counts only other server players within 16 blocks that ConsentService reports as
            // allied.
            if (other instanceof ServerPlayer sp && other != player
                    && other.distanceTo(player) <= 16 && ConsentService.allied(player, other)) {
                out.add(sp);
            }
        }
        return out;
    }
}
