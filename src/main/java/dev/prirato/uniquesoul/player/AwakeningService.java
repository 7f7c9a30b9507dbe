/*
 * Turns a player's current personality profile into a stored soul and supplies the spec-rolling
 * pipeline that awakening and other callers share. Awakening first checks the soul's state, then
 * runs growth hooks before and after generation, saves the spec as NBT with the game time and a
 * name chosen by client language, and records the path taken. Generation reads the soul's snapshot
 * history and appends a new snapshot. It then reshapes the profile by path and by the older
 * baseline, weights it by deviation affinities, picks base materials from block stats, applies
 * price tweaks and hands everything to the generator.
 */
package dev.prirato.uniquesoul.player;

import com.mojang.logging.LogUtils;

import dev.prirato.uniquesoul.data.ContentParser;
import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.generator.AwakeningPath;
import dev.prirato.uniquesoul.generator.BudgetPrices;
import dev.prirato.uniquesoul.generator.Form;
import dev.prirato.uniquesoul.generator.GenerationInput;
import dev.prirato.uniquesoul.generator.PathShaping;
import dev.prirato.uniquesoul.generator.SoulGenerator;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.generator.SoulSpecNbt;
import dev.prirato.uniquesoul.profile.Profile;
import dev.prirato.uniquesoul.tuo.Tuo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

import org.slf4j.Logger;

/**
 * The one place where a soul is actually born: validate, roll the spec, store it, remember
 * the shape of the personality at that moment. Names ride along in both languages so each
 * locale gets its own even though the body is shared.
 */
public final class AwakeningService {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Cap on candidate blocks taken from the top of the stat ranking; the result can be shorter
     * when fewer blocks were touched or a top block fits no material class.
     */
    public static final int MATERIAL_CANDIDATES = 3;
    private AwakeningService() {}

    public enum Outcome { AWAKENED, ALREADY_AWAKENED, UNAVAILABLE }

    /** Temporary path, random form — the generator's choice. */
    public static Outcome awaken(ServerPlayer player) {
        return awaken(player, AwakeningPath.TEMPORARY, null);
    }

    public static Outcome awaken(ServerPlayer player, AwakeningPath path, Form chosenForm) {
        SoulData data = SoulService.ensureCore(player);
        // Checked before the awakened flag, so a preserved-future soul reports UNAVAILABLE even if
        // it is also awakened.
        if (data.isPreservedFuture()) return Outcome.UNAVAILABLE;
        if (data.isAwakened()) return Outcome.ALREADY_AWAKENED;
        Profile profile = SoulService.profile(player);
        // The two growth hooks bracket generation and storage; keep generate and data.awaken
        // between them.
        GrowthService.beforeAwakening(player, profile);
        SoulSpec spec = generate(player, profile, 1, path, chosenForm);
        // A fallback spec is only logged, then stored like any other.
        if (spec.fallback()) {
            LOGGER.warn("Unique Soul: generation for {} used the safe fallback for form {}",
                    player.getGameProfile().getName(), spec.form());
        }
        // Language codes are compared case-insensitively by prefix, so "ru_ru" picks the Russian
        // names and every other locale gets English.
        boolean ru = player.clientInformation().language().toLowerCase(Locale.ROOT).startsWith("ru");
        String localizedName = (ru ? spec.namesRu() : spec.namesEn()).getFirst();
        // Only the name for the awakening player's locale is stored here; the spec saved alongside
        // keeps both lists.
        data.awaken(SoulSpecNbt.save(spec), player.serverLevel().getGameTime(), localizedName);
        GrowthService.afterAwakening(player, profile);
        data.world().paths.add(path.id());
        LOGGER.info("Unique Soul: {} awakened a {} soul of {} ({}) by the {} path",
                player.getGameProfile().getName(), spec.form().id(), spec.principle().id(),
                spec.primaryElement() == null ? "pure" : spec.primaryElement().id(), path.id());
        return Outcome.AWAKENED;
    }

    /** Roll a spec for {@code stage} against the player's current profile and stats. */
    public static SoulSpec generate(ServerPlayer player, int stage) {
        return generate(player, SoulService.profile(player), stage);
    }

    public static SoulSpec generate(ServerPlayer player, Profile profile, int stage) {
        return generate(player, profile, stage, AwakeningPath.TEMPORARY, null);
    }

    /**
     * The latest snapshot taken at least three hours of play before now, otherwise the
     * oldest one; null when there are no snapshots.
     */
    static Profile recentBase(SoulData data, long nowTicks) {
        // Snapshots are walked in stored order and each one old enough overwrites the last, so the
        // final qualifying one wins.
        Snapshot old = null;
        for (Snapshot s : data.snapshots()) {
            // 72000 ticks is one hour at 20 ticks a second, so the gap must be 216000. With now
            // 300000 and snapshots at 50000, 80000, 200000, only the first two qualify and 80000
            // is chosen.
            if (nowTicks - s.playTicks() >= 72000L * 3) old = s;
        }
        if (old == null && !data.snapshots().isEmpty()) {
            old = data.snapshots().peekFirst();
        }
        if (old == null) return null;
        // The snapshot's shares fill both share arguments, play ticks become hours (144000 gives
        // 2.0), and the final map is left empty.
        return new Profile(old.shares(), old.shares(), old.rawAxes(), old.polarities(),
                old.breadth(), old.traces(), old.elementShares(), old.alpha(),
                old.playTicks() / 72000.0D, Map.of());
    }

    public static SoulSpec generate(ServerPlayer player, Profile profile, int stage,
                                    AwakeningPath path, Form chosenForm) {
        SoulData data = SoulService.ensureCore(player);
        // Taken before this call's snapshot is added, so the new snapshot can never serve as its
        // own baseline.
        Profile recentBase = recentBase(data, StatReader.playTicks(player));
        // The snapshot stores the profile before path shaping and affinity weighting.
        data.addSnapshot(Snapshot.of(
                profile, player.serverLevel().getGameTime(), StatReader.playTicks(player)));
        profile = PathShaping.shape(path, profile, recentBase);
        List<String> traits = data.growth().tuo();
        double[] affinityMultipliers = Tuo.affinityMultipliers(
                traits, SoulContent.get().affinities(), profile.traces());
        profile = Tuo.withAffinity(profile, affinityMultipliers);
        // input() fills placeholders (the "temporary" path and no traits); they are replaced with
        // the real path, traits, prices and chosen form when the final input is built below.
        GenerationInput base = input(data.seed(), profile, stage, materials(player));
        var bp = base.prices();
        // With base prices of 1.0, durationSecond becomes 0.85 and cooldownSecond 1.2; every other
        // price is copied unchanged.
        if (traits.contains("o07")) { // o07: duration is cheaper, cooldown dearer
            bp = new BudgetPrices(
                    bp.damage(), bp.controlSecond(), bp.stopSecond(), bp.radiusBlock(),
                    bp.reachPerFourBlocks(), bp.durationSecond() * 0.85,
                    bp.extraTarget(), bp.cooldownSecond() * 1.2, bp.primaryBudget(),
                    bp.passiveBudget(), bp.pureBonus());
        }
        return SoulGenerator.generate(new GenerationInput(
                base.seed(), profile, path.id(), traits, stage, base.content(),
                base.materials(), base.materialColors(), base.namesRu(), base.namesEn(),
                bp, chosenForm));
    }

    public static GenerationInput input(long seed, Profile profile, int stage,
                                        List<GenerationInput.MaterialCandidate> materials) {
        var content = SoulContent.get();
        Map<String, Integer> colors = new HashMap<>();
        // Colors are keyed by material class id; a repeated id keeps the last color.
        content.materials().forEach(m -> colors.put(m.id(), m.color()));
        return new GenerationInput(seed, profile, "temporary", List.of(), stage,
                content.content(), materials, colors, content.namesRu(), content.namesEn(),
                content.prices());
    }

    /** Candidate base materials from the player's live block stats, strongest first, class-tagged. */
    public static List<GenerationInput.MaterialCandidate> materials(ServerPlayer player) {
        Map<String, Map<String, Long>> live = SoulService.raw(player).stats();
        // Mined blocks plus every block item that was used.
        Map<String, Long> touched = new HashMap<>(live.getOrDefault("mined", Map.of()));
        live.getOrDefault("used", Map.of()).forEach((id, n) -> {
            ResourceLocation rl = ResourceLocation.tryParse(id);
            // Ids that do not parse are skipped.
            if (rl == null) return;
            Item item = BuiltInRegistries.ITEM.get(rl);
            // Only items that place a block count; their use is added to the block's mined count,
            // so 40 stone mined plus 10 stone placed ranks stone at 50.
            if (item instanceof BlockItem bi) {
                touched.merge(BuiltInRegistries.BLOCK
                        .getKey(bi.getBlock()).toString(), n, Long::sum);
            }
        });
        var ordered = new ArrayList<>(touched.entrySet());
        // Highest count first, ties broken by block id, so equal stats always give the same order.
        ordered.sort(Map.Entry.<String, Long>comparingByValue().reversed()
                .thenComparing(Map.Entry.comparingByKey()));
        List<GenerationInput.MaterialCandidate> result = new ArrayList<>();
        List<ContentParser.MaterialClass> classes = SoulContent.get().materials();
        // A top block that matches no class is dropped, not replaced by the next block down.
        for (int i = 0; i < Math.min(MATERIAL_CANDIDATES, ordered.size()); i++) {
            String block = ordered.get(i).getKey();
            // The first class in content order whose block list or tags match wins.
            for (ContentParser.MaterialClass cls : classes) {
                if (cls.blocks().contains(block)
                        || cls.tags().stream().anyMatch(t -> GameTags.INSTANCE.blockIn(block, t))) {
                    result.add(new GenerationInput.MaterialCandidate(block, cls.id()));
                    break;
                }
            }
        }
        return result;
    }

}
