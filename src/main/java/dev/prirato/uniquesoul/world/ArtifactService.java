/*
 * Tracks, per player, a set of artifacts. Progress toward each is read from the player's WorldData
 * history. Granting stores a state compound under the artifact id (issue, charges, broken, used,
 * tuned_until) and hands over a stack bonded to the owner's UUID and the current issue. Reclaiming
 * raises the issue, so older stacks stop counting as bound. useItem checks the bond, then
 * dispatches to each artifact's action. Two in-memory maps sit beside the saved state: bell boost
 * end times, and stacks held from keepOnDeath until respawned drains them.
 */
package dev.prirato.uniquesoul.world;

import com.mojang.datafixers.util.Pair;

import dev.prirato.uniquesoul.ability.Targeting;
import dev.prirato.uniquesoul.consent.ConsentService;
import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.embodiment.EmbodimentService;
import dev.prirato.uniquesoul.fx.SoulFx;
import dev.prirato.uniquesoul.fx.SoulParticleOptions;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.Needle;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.generator.SoulSpecNbt;
import dev.prirato.uniquesoul.player.GrowthData;
import dev.prirato.uniquesoul.player.GrowthService;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.SoulSpecCache;
import dev.prirato.uniquesoul.player.WorldData;
import dev.prirato.uniquesoul.profile.Element;
import dev.prirato.uniquesoul.tuo.Tuo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.phys.Vec3;

/** Artifacts: earned through the engine's own systems, bound to their
 *  owner, broken and reclaimed by issue. */
public final class ArtifactService {
    private ArtifactService() {}

    /**
     * Key for the bond compound inside a stack's custom data; item() writes under it and bond()
     * reads it back.
     */
    public static final String TAG = "uniquesoul_artifact";
    /** Opens the mirror screen for a player. */
    public static Consumer<ServerPlayer> openMirror = p -> {};
    /** Player UUID → game time the bell's boost ends. */
    private static final Map<UUID, Long> BELL = new HashMap<>();
    /** Bonded artifact stacks held back across death. */
    private static final Map<UUID, List<ItemStack>> KEPT = new HashMap<>();

    /**
     * For an artifact never granted or adopted this yields an empty compound that is not stored in
     * artifacts, so its reads come back as 0 or false.
     */
    public static CompoundTag state(WorldData w, Artifact a) { return w.artifacts.getCompound(a.id()); }

    /**
     * Ownership is just the presence of the id key, whatever the broken or used flags say.
     */
    public static boolean owned(ServerPlayer p, Artifact a) { return SoulService.data(p).world().artifacts.contains(a.id()); }

    /** Usable now: owned, not broken, not used up, charges remaining. */
    public static boolean usable(ServerPlayer p, Artifact a) {
        // Every artifact check in this class that needs "can act now" goes through here;
        // needleApply and weightReady rely on it for charge counting.
        if (!owned(p, a)) return false;
        CompoundTag s = state(SoulService.data(p).world(), a);
        // An artifact whose charges() is 0 has no charge limit. Otherwise the stored count must be
        // positive; a needle at 0 charges is unusable even when intact.
        return !s.getBoolean("broken") && !s.getBoolean("used")
                && (a.charges() == 0 || s.getInt("charges") > 0);
    }

    /** Progress toward an ownable artifact, from the engine's own history. */
    public record Progress(int have, int need, String key) {
        /**
         * Met once have reaches need; the progress cases cap have so it never shows more than
         * need.
         */
        public boolean met() { return have >= need; }
    }

    /**
     * Each case adds up flags or counts from WorldData into have/need. Example for MIRROR: 5
     * records and no sanctuary path gives min(3,5)+0 = 3 of 4.
     */
    public static Progress progress(ServerPlayer p, Artifact a) {
        WorldData w = SoulService.data(p).world();
        // Either sanctuary path counts for the mirror's fourth point.
        boolean sanctuary = w.paths.contains("sanctuary") || w.paths.contains("small_sanctuary");
        return switch (a) {
            case MIRROR -> new Progress(Math.min(3, w.records) + (sanctuary ? 1 : 0), 4,
                    "uniquesoul.artifact.req.mirror");
            case NEEDLE -> new Progress((w.paths.contains("court") ? 1 : 0)
                    + ((w.conditionDone || w.paths.contains("condition")) ? 1 : 0), 2,
                    "uniquesoul.artifact.req.needle");
            // bell_ready is a marker compound stored in artifacts by bellSignal once the sequence
            // is tuned, not a real artifact entry.
            case BELL -> new Progress((w.paths.contains("court") ? 1 : 0)
                    + (w.artifacts.contains("bell_ready") ? 1 : 0), 2,
                    "uniquesoul.artifact.req.bell");
            // Counts distinct structure ids ever explored inside, capped at three.
            case COMPASS -> new Progress(Math.min(3, w.exploredIn.size()), 3,
                    "uniquesoul.artifact.req.compass");
            // have is capped at the current need, which is 2 or 3 depending on allies nearby at
            // this moment.
            case CROWN -> new Progress(Math.min(crownNeed(p), anchorsFresh(p)), crownNeed(p),
                    "uniquesoul.artifact.req.crown");
            case WEIGHT -> new Progress((w.visited.contains("workshop") ? 1 : 0)
                    + (w.schematic ? 1 : 0) + (w.paths.contains("synthesis") ? 1 : 0), 3,
                    "uniquesoul.artifact.req.weight");
        };
    }

    /**
     * Does nothing if already owned, so repeated calls cannot reset issue or charges. A fresh
     * record starts at issue 1 with full charges, and the stack given carries issue 1 to match it.
     */
    public static void grant(ServerPlayer p, Artifact a) {
        WorldData w = SoulService.data(p).world();
        if (w.artifacts.contains(a.id())) return;
        CompoundTag s = new CompoundTag();
        s.putInt("issue", 1);
        s.putInt("charges", a.charges());
        w.artifacts.put(a.id(), s);
        WorldService.give(p, item(p, a, 1));
        p.sendSystemMessage(Component.translatable("uniquesoul.artifact.earned",
                Component.translatable("item.uniquesoul." + a.id())).withStyle(ChatFormatting.GOLD));
        SoulFx.spiral(p.serverLevel(), p.position(), 0.8, 2.2, 0xF8D769, 0x35CFCC, SoulParticleOptions.STAR);
        // Notifies listeners of WorldService that the player's world data changed; every
        // state-changing path here ends with this call.
        WorldService.onChanged.accept(p);
    }

    /** Bonded artifact stack (owner + issue in a tag). */
    public static ItemStack item(ServerPlayer p, Artifact a, int issue) {
        // The switch must cover every artifact, so adding an artifact requires a registry item
        // here.
        Item item = switch (a) {
            case MIRROR -> ModRegistries.FACELESS_MIRROR.get();
            case NEEDLE -> ModRegistries.FIRST_NAME_NEEDLE.get();
            case BELL -> ModRegistries.UNSPOKEN_BELL.get();
            case COMPASS -> ModRegistries.LOST_STEP_COMPASS.get();
            case CROWN -> ModRegistries.EMPTY_CROWN.get();
            case WEIGHT -> ModRegistries.LAST_WORD_WEIGHT.get();
        };
        ItemStack stack = new ItemStack(item);
        // The bond replaces all custom data on the new stack: owner UUID, issue number and the
        // owner's profile name under TAG.
        CompoundTag bond = new CompoundTag();
        bond.putUUID("owner", p.getUUID());
        bond.putInt("issue", issue);
        bond.putString("owner_name", p.getGameProfile().getName());
        CompoundTag root = new CompoundTag();
        root.put(TAG, bond);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(root));
        return stack;
    }

    /**
     * copyTag hands back a copy, so editing the result never changes the stack. A stack with no
     * custom data or no TAG gives an empty compound, so hasUUID("owner") is false.
     */
    public static CompoundTag bond(ItemStack stack) {
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        return cd == null ? new CompoundTag() : cd.copyTag().getCompound(TAG);
    }

    /** Binds an unbound artifact stack to the player holding it. Without an
     *  owned record only a creative player gets one written; anyone else
     *  leaves the stack unbound. */
    public static void adopt(ServerPlayer p, ItemStack stack, Artifact a) {
        // Any stack that already names an owner is left alone, including one naming another
        // player.
        if (bond(stack).hasUUID("owner")) return; // someone else's, or already ours
        WorldData w = SoulService.data(p).world();
        // Without an owned record only creative (instabuild) players get one created, starting at
        // issue 1 with full charges like grant.
        if (!w.artifacts.contains(a.id())) {
            if (!p.getAbilities().instabuild) return;
            CompoundTag s = new CompoundTag();
            s.putInt("issue", 1);
            s.putInt("charges", a.charges());
            w.artifacts.put(a.id(), s);
        }
        // The bond takes the current issue from state, so the adopted stack passes bound() right
        // away.
        ItemStack bound = item(p, a, state(w, a).getInt("issue"));
        stack.set(DataComponents.CUSTOM_DATA, bound.get(DataComponents.CUSTOM_DATA));
        WorldService.onChanged.accept(p);
    }

    /** Bound: bonded to the caller AND this issue is current. A stale bond
     *  (player reclaimed another issue) is simply not us. */
    public static boolean bound(ServerPlayer p, ItemStack stack, Artifact a) {
        // Example: state at issue 2 and a stack bonded to this player at issue 1 fails here, which
        // useItem reports as stale.
        CompoundTag b = bond(stack);
        return b.hasUUID("owner") && b.getUUID("owner").equals(p.getUUID())
                && owned(p, a) && b.getInt("issue") == state(SoulService.data(p).world(), a).getInt("issue");
    }

    private static boolean carries(ServerPlayer p, Artifact a) { return carried(p, a) != null; }

    /** The bonded carried item of this exact artifact, if any. */
    public static ItemStack carried(ServerPlayer p, Artifact a) {
        // Main inventory is searched before the offhand, and the first bound match wins; armor
        // slots are not searched.
        for (ItemStack s : p.getInventory().items)
            if (s.getItem() instanceof ArtifactItem item && item.artifact() == a && bound(p, s, a)) return s;
        for (ItemStack s : p.getInventory().offhand)
            if (s.getItem() instanceof ArtifactItem item && item.artifact() == a && bound(p, s, a)) return s;
        return null;
    }

    /** Auto-grant the progress-driven artifacts. */
    public static void checkAuto(ServerPlayer p) {
        // Only these three are granted automatically; the others are granted through place() once
        // progress is met.
        for (Artifact a : new Artifact[]{Artifact.NEEDLE, Artifact.COMPASS, Artifact.CROWN})
            if (!owned(p, a) && progress(p, a).met()) grant(p, a);
    }

    // -- artifact places -------------------------------------------------------

    public static void place(ServerPlayer p, WorldBlocks.ArtifactKind kind) {
        // forPlace may give null for a place kind with no artifact, and then nothing happens.
        Artifact a = Artifact.forPlace(kind);
        if (a == null) return;
        Component name = Component.translatable("item.uniquesoul." + a.id());
        // Owning player at the place: either told they already carry it, or a reclaim is
        // attempted.
        if (owned(p, a)) {
            // An intact bonded copy is already carried: say so instead of
            // silently doing nothing.
            if (carries(p, a)
                    && !state(SoulService.data(p).world(), a).getBoolean("broken")) {
                p.displayClientMessage(Component.translatable(
                        "uniquesoul.artifact.already", name), true);
                return;
            }
            // Since the artifact is owned here, a non-null problem can only be need_shards, so the
            // cost message is the one shown.
            String problem = reclaim(p, a); // new card, issue N+1
            if (problem != null)
                p.displayClientMessage(Component.translatable(
                        "uniquesoul.artifact.reclaim_cost", name,
                        Artifact.RECLAIM_SHARDS), true);
            return;
        }
        // Not owned: grant on met progress, otherwise show have/need through the artifact's
        // requirement key.
        Progress pr = progress(p, a);
        if (pr.met()) grant(p, a);
        else p.sendSystemMessage(Component.translatable(pr.key(), pr.have(), pr.need())
                .withStyle(ChatFormatting.GRAY));
    }

    /** Reclaim: for four resonance shards (free in creative) a new card is
     *  issued and the break is cleared; the old card's bond goes stale. */
    public static String reclaim(ServerPlayer p, Artifact a) {
        // Returns an error key or null on success. Creative players skip both the shard check and
        // the spending.
        if (!owned(p, a)) return "not_owned";
        int have = p.getInventory().countItem(ModRegistries.RESONANCE_SHARD.get());
        if (!p.getAbilities().instabuild && have < Artifact.RECLAIM_SHARDS) return "need_shards";
        if (!p.getAbilities().instabuild) {
            int left = Artifact.RECLAIM_SHARDS;
            // Shards are taken slot by slot in index order until RECLAIM_SHARDS are gone. Example
            // with a cost of 4: slots holding 3 and 2 shards give 3 and then 1, leaving 1.
            for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
                ItemStack s = p.getInventory().getItem(i);
                if (left <= 0) break;
                if (!s.is(ModRegistries.RESONANCE_SHARD.get())) continue;
                int n = Math.min(left, s.getCount());
                s.shrink(n);
                left -= n;
            }
        }
        CompoundTag s = state(SoulService.data(p).world(), a);
        // Raising the issue makes every earlier stack fail the issue test in bound(). Only issue
        // and broken change here; charges and used stay as stored.
        s.putInt("issue", s.getInt("issue") + 1);
        s.putBoolean("broken", false);
        // The new stack is bonded with the raised issue, so it is the only bound copy.
        WorldService.give(p, item(p, a, s.getInt("issue")));
        p.sendSystemMessage(Component.translatable("uniquesoul.artifact.reclaimed",
                Component.translatable("item.uniquesoul." + a.id()))
                .withStyle(ChatFormatting.AQUA));
        WorldService.onChanged.accept(p);
        return null;
    }

    // -- anchors: structures explored within the last three days -------------

    /** A structure counts as an anchor only while the player stands inside
     *  it, not merely near it. */
    public static void onExplore(ServerPlayer p, BlockPos pos) {
        // Each known structure whose bounds contain pos is stored with the current game time. That
        // feeds both the compass count (exploredIn) and the crown's freshness window (anchors).
        WorldData w = SoulService.data(p).world();
        for (String id : WorldService.STRUCTURES)
            if (WorldService.inside(p.serverLevel(), pos, id)) {
                w.exploredIn.add(id);
                w.anchors.putLong(id, p.serverLevel().getGameTime());
            }
        // _last is stamped on every call, even when pos is inside no structure; crownNeed reads it
        // from allies.
        w.anchors.putLong("_last", p.serverLevel().getGameTime());
        // Exploring can complete compass or crown progress, so auto-grants are rechecked right
        // away.
        checkAuto(p);
    }

    /**
     * An anchor is fresh while no more than CROWN_WINDOW ticks have passed since it was last
     * stamped.
     */
    static int anchorsFresh(ServerPlayer p) {
        WorldData w = SoulService.data(p).world();
        long now = p.serverLevel().getGameTime();
        int n = 0;
        for (String id : WorldService.STRUCTURES)
            if (w.anchors.contains(id) && now - w.anchors.getLong(id) <= Artifact.CROWN_WINDOW) n++;
        return n;
    }

    /** Three anchors, or two when a nearby ally explored within the last minute. */
    static int crownNeed(ServerPlayer p) {
        // 1200 ticks is one minute at 20 ticks per second. The first nearby ally with a recent
        // _last lowers the need to 2.
        long now = p.serverLevel().getGameTime();
        for (ServerPlayer a : WorldService.alliesNear(p))
            if (SoulService.data(a).world().anchors.contains("_last")
                    && now - SoulService.data(a).world().anchors.getLong("_last") <= 1200L) return 2;
        return 3;
    }

    // -- the unspoken bell ---------------------------------------------------

    /** Signals must come in the order 3, 2, 1, 0, each within 400 ticks of
     *  the previous one. A wrong signal after the start resets the sequence
     *  and risks a deviation. */
    public static void bellSignal(ServerPlayer p, int index) {
        // bellNext counts down 3, 2, 1, 0; the step after 0 drops it to -1, which marks the bell
        // as tuned.
        WorldData w = SoulService.data(p).world();
        // Once tuned or owned, further signals are ignored.
        if (w.artifacts.contains("bell_ready") || owned(p, Artifact.BELL)) return;
        long now = p.serverLevel().getGameTime();
        // The warning shows only when starting from the top with signal 3.
        if (w.bellNext == 3 && index == 3)
            p.sendSystemMessage(Component.translatable("uniquesoul.artifact.bell_risk")
                    .withStyle(ChatFormatting.LIGHT_PURPLE));
        // Signal 3 has no time limit. Each later signal must match bellNext and come within
        // SIGNAL_WINDOW ticks of the previous accepted one. Example: after 3 and 2 are accepted,
        // bellNext is 1, so signal 1 in time advances and signal 0 resets.
        if (index == w.bellNext && (index == 3 || now - w.bellTime <= WorldService.SIGNAL_WINDOW)) {
            w.bellNext--;
            w.bellTime = now;
            if (w.bellNext < 0) {
                w.artifacts.put("bell_ready", new CompoundTag());
                p.sendSystemMessage(Component.translatable("uniquesoul.artifact.bell_tuned")
                        .withStyle(ChatFormatting.GOLD));
            } else p.displayClientMessage(Component.translatable(
                    "uniquesoul.artifact.bell_step", 3 - w.bellNext, 4), true);
        } else if (w.bellNext < 3) { // started and wrong: reset
            w.bellNext = 3;
            p.displayClientMessage(Component.translatable("uniquesoul.artifact.bell_broken"), true);
            // Hands o12 and 0.15 to GrowthService.brinkOrRoll on every broken sequence.
            GrowthService.brinkOrRoll(p, "o12", 0.15);
        }
        WorldService.onChanged.accept(p);
    }

    // -- item use: the held artifact acts ------------------------------------

    public static void useItem(ServerPlayer p, ItemStack stack, Artifact a) {
        // An unbound stack and one bonded to someone else both get the foreign message. Only the
        // caller's own stack with an outdated issue is called stale.
        if (!bound(p, stack, a)) {
            p.displayClientMessage(Component.translatable(
                    bond(stack).hasUUID("owner") && bond(stack).getUUID("owner").equals(p.getUUID())
                            ? "uniquesoul.artifact.stale" : "uniquesoul.artifact.foreign"), true);
            return;
        }
        CompoundTag s = state(SoulService.data(p).world(), a);
        // Only the broken flag is checked here. Charge and used checks are left to the action that
        // needs them, such as mirrorRead and needleApply.
        if (s.getBoolean("broken")) {
            p.displayClientMessage(Component.translatable("uniquesoul.artifact.broken"), true);
            return;
        }
        switch (a) {
            case MIRROR -> openMirror.accept(p);
            case NEEDLE -> WorldService.openScreen.accept(p, needleInfo(p, null));
            case BELL -> ring(p);
            case COMPASS -> point(p);
            case CROWN -> crown(p);
            case WEIGHT -> WorldService.openScreen.accept(p, OvercomeService.info(p));
        }
    }

    // -- the mirror -----------------------------------------------------------

    public static String mirrorRead(ServerPlayer p, boolean force) {
        // Returns an error key, or null when a reading was shown.
        if (!usable(p, Artifact.MIRROR)) return "no_mirror";
        WorldData w = SoulService.data(p).world();
        CompoundTag s = state(w, Artifact.MIRROR);
        long now = p.serverLevel().getGameTime();
        // While tuning runs, a normal read is refused. A forced read risks a crack with chance
        // MIRROR_CRACK, and a forced read that does not crack goes on to a normal reading.
        if (s.getLong("tuned_until") > now) {
            if (!force) return "mirror_tuning";
            if (p.getRandom().nextDouble() < Artifact.MIRROR_CRACK) {
                // A crack sets broken, which blocks useItem until a reclaim, and acquires o08
                // through GrowthService.
                s.putBoolean("broken", true); // o08
                p.sendSystemMessage(Component.translatable("uniquesoul.artifact.mirror_cracked")
                        .withStyle(ChatFormatting.DARK_PURPLE));
                GrowthService.acquire(p, "o08");
                WorldService.onChanged.accept(p);
                return "mirror_cracked";
            }
        }
        // Each reading restarts the tuning timer from now.
        s.putLong("tuned_until", now + Artifact.MIRROR_TUNING);
        p.sendSystemMessage(hiddenReading(p).copy().withStyle(ChatFormatting.AQUA));
        WorldService.onChanged.accept(p);
        return null;
    }

    /** What the mirror sees: signs of what the player is becoming. */
    static Component hiddenReading(ServerPlayer p) {
        // Three tiers in order. First, the first talent or deviation whose affinity element
        // matches the spec's primary or second element. Next, the first deviation not yet
        // transformed, with its evidence found. Otherwise the quiet reading.
        SoulData d = SoulService.data(p);
        GrowthData g = d.growth();
        SoulSpec spec = SoulSpecCache.get(d);
        Map<String, Element> affinities = SoulContent.get().affinities();
        // With no cached spec the affinity tier is skipped entirely.
        if (spec != null) for (String id : g.tuo()) {
            Element e = affinities.get(id);
            if (e != null && (e == spec.primaryElement() || e == spec.secondElement()))
                return Component.translatable("uniquesoul.artifact.reading.affinity",
                        Component.translatable(id.startsWith("t") ? "uniquesoul.talent." + id : "uniquesoul.deviation." + id),
                        Component.translatable("uniquesoul.element." + e.id()));
        }
        for (String dev : g.deviations()) // untransformed deviations only
            if (!g.transformed.contains(dev))
                return Component.translatable("uniquesoul.artifact.reading.transform",
                        Component.translatable("uniquesoul.deviation." + dev),
                        OvercomeService.evidenceFound(g, dev));
        return Component.translatable("uniquesoul.artifact.reading.quiet");
    }

    // -- the needle -----------------------------------------------------------

    /** Screen data for the needle: charges, options per parameter and the current spec. */
    public static CompoundTag needleInfo(ServerPlayer p, CompoundTag preview) {
        // Without a cached spec the screen gets only the screen id, charges and any preview, with
        // no options or current values.
        SoulData d = SoulService.data(p);
        SoulSpec spec = SoulSpecCache.get(d);
        // The second ability is rebuilt from the growth NBT each call; null when the player has
        // none.
        AbilitySpec second = d.growth().second == null ? null : SoulSpecNbt.ability(d.growth().second);
        CompoundTag t = new CompoundTag();
        t.putString("screen", "needle");
        t.putInt("charges", state(d.world(), Artifact.NEEDLE).getInt("charges"));
        if (spec != null) {
            CompoundTag opts = new CompoundTag();
            // One list of allowed string values per Needle parameter, keyed by the parameter's
            // enum name.
            for (Needle.Param param : Needle.Param.values()) {
                ListTag list = new ListTag();
                Needle.options(param, spec, second, SoulContent.get().content())
                        .forEach(v -> list.add(StringTag.valueOf(v)));
                opts.put(param.name(), list);
            }
            t.put("options", opts);
            t.putString("condition", spec.condition().id());
            t.putString("manner", spec.manner().id());
            t.putString("element2", spec.secondElement() == null ? "none" : spec.secondElement().id());
            t.putString("second_object", second == null ? "" : second.object().id());
        }
        if (preview != null) t.put("preview", preview);
        return t;
    }

    /**
     * Computes the edited spec with the same content and price tables for preview and apply; this
     * method stores nothing itself.
     */
    public static Needle.Result needleResult(ServerPlayer p, Needle.Param param, String value) {
        SoulData d = SoulService.data(p);
        SoulSpec spec = SoulSpecCache.get(d);
        AbilitySpec second = d.growth().second == null ? null : SoulSpecNbt.ability(d.growth().second);
        return Needle.apply(spec, second, param, value, SoulContent.get().content(),
                SoulContent.get().prices());
    }

    public static CompoundTag needlePreview(ServerPlayer p, Needle.Param param, String value) {
        Needle.Result r = needleResult(p, param, value); // may throw IllegalArgumentException for an invalid value
        // Carries the changed field and the resulting primary, second, form and principle so the
        // screen can show them before committing.
        CompoundTag t = new CompoundTag();
        t.putString("param", param.name());
        t.putString("value", value);
        t.put("primary", SoulSpecNbt.ability(r.spec().primary()));
        if (r.second() != null) t.put("second", SoulSpecNbt.ability(r.second()));
        t.putString("form", r.spec().form().id());
        t.putString("principle", r.spec().principle().id());
        return t;
    }

    /** Applies one field under the guard. Returns an error reason, or null. */
    public static String needleApply(ServerPlayer p, Needle.Param param, String value) {
        // Any failure of usable (not owned, broken, or no charges left) is reported as no_charges.
        if (!usable(p, Artifact.NEEDLE)) return "no_charges";
        SoulData d = SoulService.data(p);
        if (!d.isAwakened()) return "not_awakened";
        Needle.Result r;
        // An invalid value is rejected before anything is stored, so it never costs a charge.
        try { r = needleResult(p, param, value); } catch (IllegalArgumentException e) { return "invalid"; }
        // The spec is replaced and the second ability updated before the charge is spent; the
        // charge is spent only on success.
        d.replaceSpec(SoulSpecNbt.save(r.spec()));
        if (r.second() != null) d.growth().second = SoulSpecNbt.ability(r.second());
        CompoundTag s = state(d.world(), Artifact.NEEDLE);
        s.putInt("charges", s.getInt("charges") - 1);
        p.sendSystemMessage(Component.translatable("uniquesoul.artifact.needle_done", s.getInt("charges"))
                .withStyle(ChatFormatting.AQUA));
        // Embodiment is refreshed because the spec it draws from has just changed.
        EmbodimentService.refresh(p);
        WorldService.onChanged.accept(p);
        return null;
    }

    // -- the unspoken bell: a shared moment ---------------------------------

    @SuppressWarnings("unchecked")
    static void ring(ServerPlayer p) {
        SoulData d = SoulService.data(p);
        long now = p.serverLevel().getGameTime();
        // The ringer's own cooldown gates ringing; the shared cooldown below gates receiving the
        // boost.
        if (d.cooldownEnd("artifact:bell") > now) {
            p.displayClientMessage(Component.translatable("uniquesoul.reason.cooldown"), true);
            return;
        }
        // Other players in the same level within BELL_RADIUS who are allied by ConsentService. The
        // cast is only there to retype the filtered stream as a list of ServerPlayer.
        List<ServerPlayer> near = (List<ServerPlayer>) (List<?>) p.level().players().stream()
                .filter(pl -> pl instanceof ServerPlayer && pl != p
                        && pl.distanceTo(p) <= Artifact.BELL_RADIUS && ConsentService.allied(p, (ServerPlayer) pl))
                .collect(Collectors.toList());
        near.add(p);
        // The boost lasts 120 ticks (6 s at 20 ticks per second).
        long until = now + 120L;
        for (ServerPlayer a : near)
            if (SoulService.data(a).cooldownEnd("artifact:bell_shared") <= now) {
                BELL.put(a.getUUID(), until);
                SoulService.data(a).setCooldownEnd("artifact:bell_shared", now + Artifact.BELL_COOLDOWN);
            }
        // Set even when nobody received a boost.
        d.setCooldownEnd("artifact:bell", now + Artifact.BELL_COOLDOWN);
        SoulFx.ring(p.serverLevel(), p.position().add(0, 0.1, 0), Artifact.BELL_RADIUS, 0x35CFCC, 0xF8D769, SoulParticleOptions.NOTE, true);
        // The count includes players skipped for their shared cooldown.
        p.sendSystemMessage(Component.translatable("uniquesoul.artifact.bell_rung", near.size())
                .withStyle(ChatFormatting.AQUA));
    }

    /** +10% power while the bell's effect lasts. */
    public static double bellPower(ServerPlayer p) {
        // The end tick is inclusive. Entries stay in BELL until forget() but count only until they
        // expire.
        Long until = BELL.get(p.getUUID());
        return until != null && p.serverLevel().getGameTime() <= until ? Artifact.BELL_POWER : 1.0;
    }

    // -- the compass ----------------------------------------------------------

    static void point(ServerPlayer p) {
        SoulData d = SoulService.data(p);
        long now = p.serverLevel().getGameTime();
        // The cooldown is spent before searching, so a fruitless point still costs it.
        if (d.cooldownEnd("artifact:compass") > now) {
            p.displayClientMessage(Component.translatable("uniquesoul.reason.cooldown"), true);
            return;
        }
        d.setCooldownEnd("artifact:compass", now + Artifact.COMPASS_COOLDOWN);
        GrowthData g = d.growth();
        // Points at the first missing evidence of an untransformed deviation.
        for (String dev : g.deviations()) {
            // Deviations with no evidence set in content, or already transformed, are skipped.
            Evidence.Set3 set = SoulContent.get().evidence().get(dev);
            if (set == null || g.transformed.contains(dev)) continue;
            for (Evidence.Entry e : set.entries()) {
                if (g.evidence.contains(e.id())) continue;
                BlockPos target = locate(p, e);
                if (target != null) {
                    // Distance is horizontal only; more than 400 blocks reads as far.
                    Vec3 dir = Vec3.atCenterOf(target).subtract(p.position());
                    double dist = dir.horizontalDistance();
                    String side = side(dir);
                    p.displayClientMessage(Component.translatable("uniquesoul.artifact.compass_points",
                            Component.translatable("uniquesoul.side." + side),
                            Component.translatable(dist > 400 ? "uniquesoul.artifact.far" : "uniquesoul.artifact.near")), true);
                    // Six star particles at 1 to 6 blocks along the flattened direction, 1.2
                    // blocks above the player's position.
                    Vec3 u = dir.multiply(1, 0, 1).normalize();
                    for (int i = 1; i <= 6; i++)
                        SoulFx.important(p.serverLevel(), SoulFx.options(0xE9AC36, 0xF8D769, 1.6F, SoulParticleOptions.STAR, 30),
                                p.position().add(0, 1.2, 0).add(u.scale(i)), Vec3.ZERO);
                } else p.displayClientMessage(Component.translatable("uniquesoul.artifact.compass_hint",
                        Component.translatable("uniquesoul.evidence_hint." + e.type().name().toLowerCase(Locale.ROOT),
                                WorldService.evidenceValue(e), e.count())), true);
                // Only the first missing evidence entry is pointed at, whether or not it could be
                // located.
                return;
            }
        }
        p.displayClientMessage(Component.translatable("uniquesoul.artifact.compass_still"), true);
    }

    /** Where this clause can be *found*, if the terrain says so at all. */
    private static BlockPos locate(ServerPlayer p, Evidence.Entry e) {
        // Returns null for no bearing, which point() turns into a hint.
        ServerLevel level = p.serverLevel();
        try {
            switch (e.type()) {
                case VISIT_STRUCTURE -> {
                    // Structure ids are looked up in the uniquesoul namespace. The map search
                    // covers 64 chunks around the player and does not skip already-found
                    // structures.
                    var holder = level.registryAccess().registryOrThrow(Registries.STRUCTURE)
                            .getHolder(ResourceLocation.fromNamespaceAndPath("uniquesoul", e.value()));
                    if (holder.isEmpty()) return null;
                    Pair<BlockPos, Holder<Structure>> r =
                            level.getChunkSource().getGenerator().findNearestMapStructure(level,
                                    HolderSet.direct(holder.get()), p.blockPosition(), 64, false);
                    return r == null ? null : r.getFirst();
                }
                case VISIT_BIOME -> {
                    // The evidence value is parsed as a biome tag id. The 3D search reaches 3200
                    // blocks with horizontal and vertical steps of 64.
                    TagKey<Biome> tag = TagKey.create(Registries.BIOME, ResourceLocation.parse(e.value()));
                    var r = level.findClosestBiome3d(b -> b.is(tag), p.blockPosition(), 3200, 64, 64);
                    return r == null ? null : r.getFirst();
                }
                default -> { return null; } // location-free evidence: no true bearing
            }
        } catch (RuntimeException ex) {
            return null; // incomplete terrain is never a reason to crash the pointing
        }
    }

    private static String side(Vec3 d) {
        // atan2(-x, z) gives 0 for south and grows clockwise: due west (x = -1) gives 90.
        double angle = Math.toDegrees(Math.atan2(-d.x, d.z)); // 0 = south (+Z), clockwise
        String[] sides = {"south", "south_west", "west", "north_west", "north", "north_east", "east", "south_east"};
        // The angle is folded into 0..360 and rounded to the nearest 45° sector, and 337.5° and up
        // wraps back to south. Example: d = (1, 0, 1) gives -45°, then 315°, then index 7,
        // south_east.
        return sides[(int) Math.round(((angle % 360 + 360) % 360) / 45.0) % 8];
    }

    // -- the empty crown ------------------------------------------------------

    static void crown(ServerPlayer p) {
        SoulData d = SoulService.data(p);
        long now = p.serverLevel().getGameTime();
        if (d.cooldownEnd("artifact:crown") > now) {
            p.displayClientMessage(Component.translatable("uniquesoul.reason.cooldown"), true);
            return;
        }
        // Targets the allied player in the 8-block ray, if any; anything else hit counts as no
        // ally.
        LivingEntity ally = Targeting.ray(p, 8,
                e -> e instanceof ServerPlayer other && ConsentService.allied(p, other));
        // The cooldown is only spent when a partner was found, and both players get the message
        // naming the other.
        if (ally instanceof ServerPlayer partner) {
            CoopService.crown(p, partner, now + 600L); // 30 s
            d.setCooldownEnd("artifact:crown", now + Artifact.CROWN_COOLDOWN); // 5 min
            p.sendSystemMessage(Component.translatable("uniquesoul.artifact.crown_on",
                    partner.getGameProfile().getName(), Artifact.CROWN_SECONDS).withStyle(ChatFormatting.AQUA));
            partner.sendSystemMessage(Component.translatable("uniquesoul.artifact.crown_on",
                    p.getGameProfile().getName(), Artifact.CROWN_SECONDS).withStyle(ChatFormatting.AQUA));
            return;
        }
        p.displayClientMessage(Component.translatable("uniquesoul.reason.no_ally"), true);
    }

    // -- the last word's weight ----------------------------------------------

    public static boolean weightReady(ServerPlayer p) { return usable(p, Artifact.WEIGHT); }

    /**
     * Marks the weight used and empties its charges, so usable and weightReady turn false. reclaim
     * does not clear used.
     */
    public static void weightSpent(ServerPlayer p) {
        CompoundTag s = state(SoulService.data(p).world(), Artifact.WEIGHT);
        s.putBoolean("used", true);
        s.putInt("charges", 0);
        p.sendSystemMessage(Component.translatable("uniquesoul.artifact.weight_spent")
                .withStyle(ChatFormatting.GRAY));
    }

    // -- death: bonded artifacts are kept ------------------------------------

    /** True for the player's own artifact stacks (kept across death). */
    public static boolean keepOnDeath(ServerPlayer p, ItemStack stack) {
        // Only the issue-agnostic owner check is made, so the player's stale copies are kept too.
        if (!(stack.getItem() instanceof ArtifactItem) || !bond(stack).hasUUID("owner")
                || !bond(stack).getUUID("owner").equals(p.getUUID())) return false;
        // A copy is stored; several deaths before a respawn add to the same list.
        KEPT.computeIfAbsent(p.getUUID(), k -> new ArrayList<>()).add(stack.copy());
        return true;
    }

    public static void respawned(ServerPlayer p) {
        // Removing the entry first means each kept stack is handed back once.
        List<ItemStack> kept = KEPT.remove(p.getUUID());
        if (kept != null) kept.forEach(s -> WorldService.give(p, s));
    }

    // -- screen snapshot ------------------------------------------------------

    public static CompoundTag collection(ServerPlayer p) {
        // Snapshot for the artifacts screen: every artifact with progress, plus saved state and
        // carry status for owned ones.
        CompoundTag t = new CompoundTag();
        t.putString("screen", "artifacts");
        WorldData w = SoulService.data(p).world();
        long now = p.serverLevel().getGameTime();
        ListTag list = new ListTag();
        for (Artifact a : Artifact.values()) {
            CompoundTag e = new CompoundTag();
            e.putString("id", a.id());
            e.putBoolean("owned", owned(p, a));
            Progress pr = progress(p, a);
            e.putInt("have", pr.have());
            e.putInt("need", pr.need());
            if (owned(p, a)) {
                CompoundTag s = state(w, a);
                e.putBoolean("broken", s.getBoolean("broken"));
                e.putBoolean("used", s.getBoolean("used"));
                e.putInt("charges", s.getInt("charges"));
                e.putInt("max_charges", a.charges());
                // Remaining tuning in ticks, clamped at 0 once tuned_until has passed.
                e.putLong("tuning", Math.max(0, s.getLong("tuned_until") - now));
                e.putBoolean("carried", carries(p, a));
            }
            list.add(e);
        }
        t.put("artifacts", list);
        return t;
    }

    /**
     * Clears only the bell boost entry; KEPT is left as is.
     */
    public static void forget(UUID player) { BELL.remove(player); }

    /** Whether this id is a known talent or deviation. */
    static boolean known(String id) {
        // True when the id is a key of either Tuo table.
        return Tuo.TALENTS.containsKey(id) || Tuo.DEVIATIONS.containsKey(id);
    }
}
