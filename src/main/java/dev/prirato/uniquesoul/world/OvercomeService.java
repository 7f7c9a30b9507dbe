/*
 * Runs the server side of the Overcome screen for a player's deviations: it reports per-deviation
 * evidence and state, suppresses a deviation for a timed window, and permanently transforms one.
 * State lives in the player's GrowthData, where suppressed maps a deviation id to the game tick it
 * stays suppressed until, and transformed holds finished ids. suppress and transform return null
 * on success or an error suffix, and each successful change sends a chat message and notifies
 * WorldService.onChanged. strength and info read the same maps at the current game time.
 */
package dev.prirato.uniquesoul.world;

import dev.prirato.uniquesoul.core.ModRegistries;
import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.player.GrowthData;
import dev.prirato.uniquesoul.player.GrowthService;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.tuo.Transformation;
import dev.prirato.uniquesoul.tuo.Tuo;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The shadow's Overcome screen: evidence progress, underside previews,
 * suppression (consumes a stabilizer) and transformation. This only
 * manages state and player-facing messages.
 */
public final class OvercomeService {
    private OvercomeService() {
    }

    /** Deviation strength given its transformed and suppressed state. */
    public static double strength(GrowthData g, String id, long now) {
        return Transformation.strength(g.transformed.contains(id), suppressed(g, id, now));
    }

    public static boolean suppressed(GrowthData g, String id, long now) {
        // A deviation is suppressed while its stored end tick is strictly greater than now. An
        // absent entry reads as -1, which is below any non-negative game time, and at the end tick
        // itself the suppression already counts as over.
        return g.suppressed.getOrDefault(id, -1L) > now;
    }

    /**
     * Fires the "suppression has worn off" message exactly once: expired
     * entries are purged and the player is told.
     */
    static void expireSuppression(ServerPlayer player, long now) {
        GrowthData g = SoulService.data(player).growth();
        // removeIf returns true only if it dropped at least one entry, so the message and change
        // notification fire once per call however many suppressions ended together. The <= test
        // matches the strict comparison in suppressed.
        if (g.suppressed.values().removeIf(until -> until <= now)) {
            player.sendSystemMessage(Component
                    .translatable("uniquesoul.overcome.suppression_over")
                    .withStyle(ChatFormatting.GRAY));
            WorldService.onChanged.accept(player);
        }
    }

    /** Number of evidence entries for the deviation the player has found. */
    public static int evidenceFound(GrowthData g, String deviation) {
        Evidence.Set3 set = SoulContent.get().evidence().get(deviation);
        if (set == null) {
            return 0;
        }
        // Counts entries of the deviation's evidence set whose ids appear in the player's found
        // evidence; a deviation with no set in the content reports 0.
        return (int) set.entries().stream().filter(e -> g.evidence.contains(e.id())).count();
    }

    /** null on success, otherwise an error key suffix. */
    public static String suppress(ServerPlayer player, String id) {
        GrowthData g = SoulService.data(player).growth();
        long now = player.serverLevel().getGameTime();
        // Checks run in this order: unknown deviation, active suppression, then the stabilizer, so
        // nothing is consumed when an earlier check fails.
        if (!g.hasDeviation(id)) {
            return "invalid";
        }
        if (suppressed(g, id, now)) {
            return "already_suppressed";
        }
        ItemStack stabilizer = null;
        // Scans slots in index order and takes the first stabilizer stack it finds; only one item
        // from that stack is used.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack stack = player.getInventory().getItem(i);
            if (stack.is(ModRegistries.STABILIZER.get())) {
                stabilizer = stack;
                break;
            }
        }
        // Players in instant-build mode skip the item requirement and keep any stabilizer they
        // carry.
        if (stabilizer == null && !player.getAbilities().instabuild) {
            return "no_stabilizer";
        }
        if (stabilizer != null && !player.getAbilities().instabuild) {
            stabilizer.shrink(1);
        }
        // Durations are stored in game ticks at 1200 per minute: with 5 minutes configured and now
        // at 10000, the deviation stays suppressed until tick 16000.
        g.suppressed.put(id, now + SoulConfig.SUPPRESSION_DURATION_MINUTES.get() * 1200L);
        player.sendSystemMessage(Component
                .translatable("uniquesoul.overcome.suppressed",
                        Component.translatable("uniquesoul.deviation." + id),
                        SoulConfig.SUPPRESSION_DURATION_MINUTES.get())
                .withStyle(ChatFormatting.AQUA));
        WorldService.onChanged.accept(player);
        return null;
    }

    /** null on success, otherwise an error key suffix. */
    public static String transform(ServerPlayer player, String id) {
        GrowthData g = SoulService.data(player).growth();
        if (!g.hasDeviation(id)) {
            return "invalid";
        }
        if (g.transformed.contains(id)) {
            return "already_transformed";
        }
        int found = evidenceFound(g, id);
        // The weight may replace one missing evidence point (2/3 + weight)
        // and is spent only on success.
        boolean weight = found == 2 && ArtifactService.weightReady(player);
        // With three found pieces the weight is not needed and is not spent. With fewer than two,
        // even a ready weight does not help, so found = 1 returns evidence_missing.
        if (found < 3 && !weight) {
            return "evidence_missing";
        }
        // Without the weight, transformation needs a nearby ritual place.
        if (!weight && !WorldService.nearRitualPlace(player)) {
            return "no_ritual_place";
        }
        // Example: found = 2 with a ready weight skips the ritual-place check and spends the
        // weight here, while found = 3 needs a nearby ritual place and leaves the weight
        // untouched.
        if (weight) {
            ArtifactService.weightSpent(player);
        }
        g.transformed.add(id);
        // Any remaining suppression on this deviation is dropped together with the transformation.
        g.suppressed.remove(id);
        player.sendSystemMessage(Component
                .translatable("uniquesoul.overcome.transformed",
                        Component.translatable("uniquesoul.deviation." + id))
                .withStyle(ChatFormatting.AQUA));
        WorldService.onChanged.accept(player);
        return null;
    }

    /** Screen payload: per-deviation evidence/underside/state + interactions. */
    public static CompoundTag info(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        GrowthData g = data.growth();
        long now = player.serverLevel().getGameTime();
        CompoundTag t = new CompoundTag();
        t.putString("screen", "overcome");
        ListTag list = new ListTag();
        for (String id : g.deviations()) {
            CompoundTag d = new CompoundTag();
            d.putString("id", id);
            d.putBoolean("transformed", g.transformed.contains(id));
            // Ticks of suppression left, clamped at zero: an end tick of 1000 at now 400 gives
            // 600, and an absent or past entry gives 0.
            d.putLong("suppressed_left", Math.max(0L, g.suppressed.getOrDefault(id, 0L) - now));
            d.putDouble("strength", strength(g, id, now));
            ListTag ev = new ListTag();
            Evidence.Set3 set = SoulContent.get().evidence().get(id);
            if (set != null) {
                for (Evidence.Entry e : set.entries()) {
                    CompoundTag et = new CompoundTag();
                    et.putString("type", e.type().name().toLowerCase(Locale.ROOT));
                    et.putString("value", e.value());
                    et.putInt("count", e.count());
                    et.putBoolean("found", g.evidence.contains(e.id()));
                    ev.add(et);
                }
            }
            d.put("evidence", ev);
            // Underside preview next to its scarred counterpart, where the
            // shadow has one.
            AbilitySpec underside = GrowthService.undersideRaw(data, id);
            if (underside != null) {
                // The scar preview is derived from the underside with empty name arguments, and
                // only its numeric values are sent.
                AbilitySpec scar = Transformation.scar(underside, "", "");
                d.putDouble("under_damage", underside.damage());
                d.putDouble("under_duration", underside.durationSeconds());
                d.putDouble("scar_damage", scar.damage());
                d.putDouble("scar_duration", scar.durationSeconds());
                d.putString("under_ru", underside.nameRu());
                d.putString("under_en", underside.nameEn());
            }
            // A deviation is reported as enabled only when Tuo.DEVIATIONS has an entry for it
            // whose enabled flag is true; ids without an entry are sent as disabled.
            d.putBoolean("enabled", Tuo.DEVIATIONS.containsKey(id)
                    && Tuo.DEVIATIONS.get(id).enabled());
            list.add(d);
        }
        t.put("deviations", list);
        t.putBoolean("ritual_place", WorldService.nearRitualPlace(player));
        t.putBoolean("weight", ArtifactService.weightReady(player));
        // Counts stabilizers across the whole inventory, while suppress takes from a single stack.
        t.putInt("stabilizers", player.getInventory().countItem(ModRegistries.STABILIZER.get()));
        t.putInt("minutes", SoulConfig.SUPPRESSION_DURATION_MINUTES.get());
        return t;
    }
}
