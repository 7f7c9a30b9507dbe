/*
 * Builds the NBT payload for the journal screen from one player's soul data, growth data, world
 * data and profile. The public method reads these through SoulService and related helpers and
 * copies them into a single CompoundTag under fixed keys. The private strings helper turns string
 * collections into list tags. Nothing here changes player state.
 */
package dev.prirato.uniquesoul.world;

import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.player.GrowthData;
import dev.prirato.uniquesoul.player.SoulData;
import dev.prirato.uniquesoul.player.SoulService;
import dev.prirato.uniquesoul.player.SoulSpecCache;
import dev.prirato.uniquesoul.player.WorldData;
import dev.prirato.uniquesoul.profile.Axis;
import dev.prirato.uniquesoul.profile.JournalScales;
import dev.prirato.uniquesoul.profile.Profile;

import java.util.Collection;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Journal screen payload: soul spec, name history, latest moments, axis
 * levels, world state and deviation evidence progress.
 */
public final class JournalService {
    /**
     * Upper bound on moment ids sent to the screen; with 60 recorded moments, only 48 are
     * included.
     */
    public static final int MOMENTS = 48;

    private JournalService() {
    }

    public static CompoundTag journal(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        GrowthData g = data.growth();
        WorldData w = data.world();
        CompoundTag t = new CompoundTag();
        t.putString("screen", "journal");
        t.putString("stage", data.stage().name());

        // When no spec is available, path, first_name and both spark keys are left out entirely,
        // so the screen must cope with their absence.
        SoulSpec spec = SoulSpecCache.get(data);
        if (spec != null) {
            t.putString("path", spec.path());
            t.putString("first_name", data.firstName());
            t.putString("spark_param", spec.spark().param());
            t.putString("spark_to", spec.spark().to());
        }
        ListTag names = new ListTag();
        data.nameHistory().forEach(n -> names.add(StringTag.valueOf(n)));
        t.put("names", names);

        ListTag moments = new ListTag();
        List<SoulData.MomentRecord> list = data.moments();
        // Walks backwards from the last entry and stops once MOMENTS ids are added, so a list of
        // 10 yields all 10 reversed and a list of 60 yields entries 59 down to 12.
        for (int i = list.size() - 1; i >= 0 && moments.size() < MOMENTS; i--) {
            moments.add(StringTag.valueOf(list.get(i).id()));
        }
        t.put("moments", moments);

        t.putString("mastery", g.masterySource);
        // Awareness is true exactly when an ultimate is set.
        t.putBoolean("awareness", g.ultimate != null);
        Profile profile = SoulService.profile(player);
        CompoundTag axes = new CompoundTag();
        for (Axis axis : Axis.values()) {
            // Each axis's share of the profile is turned into a display level by JournalScales and
            // stored under the axis id.
            axes.putInt(axis.id(), JournalScales.level(profile.share(axis)));
        }
        t.put("axes", axes);

        t.put("visited", strings(w.visited));
        t.put("paths", strings(w.paths));
        t.putInt("records", w.records);
        t.put("artifacts", ArtifactService.collection(player).getList("artifacts", Tag.TAG_COMPOUND));
        t.putBoolean("schematic", w.schematic);
        t.putInt("explored", w.explored.size());
        t.putString("last_hint", w.lastHint);
        // The condition tag is sent only once it is known, and it is copied so that edits to the
        // payload cannot reach the stored world data.
        if (w.conditionKnown()) {
            t.put("condition", w.condition.copy());
        }

        ListTag deviations = new ListTag();
        for (String id : g.deviations()) {
            CompoundTag d = new CompoundTag();
            d.putString("id", id);
            d.putInt("evidence", OvercomeService.evidenceFound(g, id));
            d.putBoolean("transformed", g.transformed.contains(id));
            // The total is 3 when the content defines an evidence set for this deviation and 0
            // otherwise, which matches the three found pieces that transform accepts without the
            // weight.
            d.putInt("evidence_total", SoulContent.get().evidence().containsKey(id) ? 3 : 0);
            deviations.add(d);
        }
        t.put("deviations", deviations);
        return t;
    }

    private static ListTag strings(Collection<String> values) {
        ListTag list = new ListTag();
        values.forEach(v -> list.add(StringTag.valueOf(v)));
        return list;
    }
}
