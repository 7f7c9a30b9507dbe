package dev.prirato.uniquesoul.player;

import com.mojang.logging.LogUtils;

import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.profile.CoreBias;
import dev.prirato.uniquesoul.profile.MomentDef;
import dev.prirato.uniquesoul.profile.Profile;
import dev.prirato.uniquesoul.profile.ProfileCalculator;
import dev.prirato.uniquesoul.profile.RawData;

import java.security.SecureRandom;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

/**
 * Gameplay logic over {@link SoulData}: lazy core creation with baseline capture,
 * reading the profile, snapshots and moments. Pure state mutation lives in
 * {@link SoulData}; this class talks to the server.
 */
public final class SoulService {

    private static final Logger LOGGER = LogUtils.getLogger();
    private static final SecureRandom SEEDS = new SecureRandom();

    private SoulService() {
    }

    public static SoulData data(ServerPlayer player) {
        return player.getData(ModRegistries.SOUL_DATA);
    }

    /**
     * Creates the core on first use (the sign). When pre-existing stats are excluded
     * the current readings become the baseline.
     */
    public static SoulData ensureCore(ServerPlayer player) {
        SoulData data = data(player);
        if (data.isPreservedFuture() || data.hasCore()) {
            return data;
        }
        long seed = SEEDS.nextLong();
        boolean innate = CoreBias.innateDeviation(seed, SoulConfig.INNATE_DEVIATION_CHANCE.get());
        data.createCore(seed, player.serverLevel().getGameTime(), innate);
        if (!SoulConfig.USE_PREEXISTING_STATS.get()) {
            Baselines.get(player.server).put(player.getUUID(),
                    new Baselines.Entry(StatReader.stats(player), StatReader.playTicks(player)));
        } else {
            Baselines.get(player.server).remove(player.getUUID());
        }
        LOGGER.info("Unique Soul: created a soul core for {}", player.getGameProfile().getName());
        return data;
    }

    /** Everything the player has done, with the pre-existing baseline subtracted. */
    public static RawData raw(ServerPlayer player) {
        SoulData data = ensureCore(player);
        RawData raw = new RawData(StatReader.stats(player), data.trackers(),
                StatReader.advancements(player), data.momentCounts(), StatReader.playTicks(player));
        Baselines.Entry baseline = Baselines.get(player.server).entry(player.getUUID());
        return baseline == null ? raw : raw.minus(baseline.stats(), baseline.playTicks());
    }

    public static Profile profile(ServerPlayer player) {
        SoulData data = ensureCore(player);
        return ProfileCalculator.compute(raw(player), SoulContent.get().sources(),
                GameTags.INSTANCE, CoreBias.fromSeed(data.seed()));
    }

    /** Computes the current identity, stores it as a snapshot and returns it. */
    public static Snapshot snapshot(ServerPlayer player) {
        Profile profile = profile(player);
        Snapshot snapshot = Snapshot.of(profile, player.serverLevel().getGameTime(), StatReader.playTicks(player));
        data(player).addSnapshot(snapshot);
        return snapshot;
    }

    /**
     * Records a moment unless not repeatable and already held. True when it was
     * recorded.
     */
    public static boolean recordMoment(ServerPlayer player, MomentDef def) {
        SoulData data = ensureCore(player);
        if (!def.repeatable() && data.hasMoment(def.id())) {
            return false;
        }
        data.addMoment(def.id(), player.serverLevel().getGameTime());
        return true;
    }

    /** Records every moment of the content that matches the trigger. */
    public static void recordMoments(ServerPlayer player, String trigger, String target) {
        for (MomentDef def : SoulContent.get().sources().moments().values()) {
            if (def.trigger().equals(trigger)
                    && (def.target().isEmpty() || def.target().equals(target))) {
                recordMoment(player, def);
            }
        }
    }

    /** The datapack's moment definitions. */
    public static Map<String, MomentDef> momentDefs() {
        return SoulContent.get().sources().moments();
    }
}
