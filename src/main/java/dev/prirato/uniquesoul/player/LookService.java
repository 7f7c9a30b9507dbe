/*
 * Decides what a player's look editor may offer and whether a look edit may be applied or saved.
 * Per-block counts from the soul's stats are mapped to material classes and sorted into a capped
 * library. check tests the material, detail slots, spark colour and palette against the generated
 * spec, and apply and savePreset both run it before storing a cleaned tag. Combat state is a
 * shared map of last-hurt game times per player, filled by hurt, emptied by forget and read when
 * an edit is applied. editorData bundles library, fitting details, presets and config for the
 * editor.
 */
package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.data.ContentParser;
import dev.prirato.uniquesoul.data.LookDetails;
import dev.prirato.uniquesoul.data.SoulContent;
import dev.prirato.uniquesoul.embodiment.EmbodimentService;
import dev.prirato.uniquesoul.embodiment.LookTags;
import dev.prirato.uniquesoul.generator.SoulGenerator;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.net.SoulRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;

/** What the look editor offers and which edits may apply. */
public final class LookService {

    /**
     * Upper bound on entries returned by library; the rest are dropped after sorting.
     */
    public static final int LIBRARY_SIZE = 48;
    /**
     * A hurt at game time 1000 keeps inCombat true through 1099 and false from 1100 on.
     */
    public static final int COMBAT_TICKS = 100;

    private LookService() {}

    public record Material(String block, String materialClass, long count, boolean open, boolean allowed) {}

    /**
     * Concurrent map keyed by player UUID; an entry stays until forget removes it, but stops
     * counting once COMBAT_TICKS have passed.
     */
    private static final Map<UUID, Long> LAST_HURT = new ConcurrentHashMap<>();

    public static void hurt(ServerPlayer player) {
        LAST_HURT.put(player.getUUID(), player.serverLevel().getGameTime());
    }

    public static boolean inCombat(ServerPlayer player) {
        Long last = LAST_HURT.get(player.getUUID());
        return last != null && player.serverLevel().getGameTime() - last < COMBAT_TICKS;
    }

    public static void forget(UUID player) {
        LAST_HURT.remove(player);
    }

    /** Mined blocks plus blocks used, keyed by block id. */
    static Map<String, Long> blockCounts(ServerPlayer player) {
        Map<String, Map<String, Long>> stats = SoulService.raw(player).stats();
        // Copies the mined counts so merging used counts never changes the stored stats map.
        Map<String, Long> blocks = new HashMap<>(stats.getOrDefault("mined", Map.of()));
        stats.getOrDefault("used", Map.of()).forEach((id, count) -> {
            // Used stats are keyed by item id: unparsable ids and non-block items are skipped,
            // block items are counted under their block id, so 10 stone mined plus 5 stone placed
            // gives 15.
            ResourceLocation key = ResourceLocation.tryParse(id);
            if (key == null) return;
            Item item = BuiltInRegistries.ITEM.get(key);
            if (item instanceof BlockItem blockItem) {
                blocks.merge(BuiltInRegistries.BLOCK.getKey(blockItem.getBlock()).toString(), count, Long::sum);
            }
        });
        return blocks;
    }

    /** The material class a block belongs to — first match in content order, or null. */
    public static String materialClass(String block) {
        // Classes are tried in content order and, within each class, its block list before its
        // tags, so an earlier class claims a block through a tag before a later class's explicit
        // list is seen.
        for (ContentParser.MaterialClass c : SoulContent.get().materials()) {
            if (c.blocks().contains(block)) return c.id();
            if (c.tags().stream().anyMatch(tag -> GameTags.INSTANCE.blockIn(block, tag))) return c.id();
        }
        return null;
    }

    public static boolean classAllowed(String materialClass) {
        List<? extends String> allowed = SoulConfig.ALLOWED_CUSTOM_MATERIALS.get();
        // A "*" entry in the config allows every class.
        return allowed.contains("*") || allowed.contains(materialClass);
    }

    /** The top of the player's own list: open first, then by count. */
    public static List<Material> library(ServerPlayer player) {
        int threshold = SoulConfig.MATERIAL_UNLOCK_COUNT.get();
        List<Material> result = new ArrayList<>();
        for (Map.Entry<String, Long> e : blockCounts(player).entrySet()) {
            String c = materialClass(e.getKey());
            // Blocks with no material class or a non-positive count are left out of the library.
            if (c == null || e.getValue() <= 0) continue;
            result.add(new Material(e.getKey(), c, e.getValue(),
                    e.getValue() >= threshold, classAllowed(c)));
        }
        // Open entries come first, then higher counts; allowed plays no part in the order.
        result.sort((a, b) -> a.open != b.open ? (a.open ? -1 : 1) : Long.compare(b.count, a.count));
        // The sublist is copied so the caller gets an independent list rather than a view.
        return result.size() > LIBRARY_SIZE ? new ArrayList<>(result.subList(0, LIBRARY_SIZE)) : result;
    }

    public static boolean materialOpen(ServerPlayer player, String block) {
        String c = materialClass(block);
        // Unlike the library's open flag, this also requires the class to be allowed by config.
        return c != null && classAllowed(c)
                && blockCounts(player).getOrDefault(block, 0L) >= SoulConfig.MATERIAL_UNLOCK_COUNT.get();
    }

    /** Why this edit may not apply, or null when it may. */
    public static String check(ServerPlayer player, CompoundTag look, boolean apply) {
        SoulData data = SoulService.data(player);
        SoulSpec spec = SoulSpecCache.get(data);
        if (!data.isAwakened() || spec == null) return "not_awakened";
        // Combat only blocks applying; saving a preset passes false and skips this test.
        if (apply && inCombat(player)) return "in_combat";

        String material = look.getString("material");
        // An empty material or the soul's own generated material needs no unlock.
        if (!material.isEmpty() && !material.equals(spec.look().materialBlock())
                && !materialOpen(player, material)) return "material_locked";

        List<LookDetails.Detail> details = SoulContent.get().details();
        for (LookDetails.Slot slot : LookDetails.Slot.values()) {
            if (!look.contains(slot.id())) continue;
            int variant = look.getInt(slot.id());
            // The generated mask or ornament variant passes even when no detail entry matches it.
            boolean generated = (slot == LookDetails.Slot.MASK && variant == spec.look().mask())
                    || (slot == LookDetails.Slot.ORNAMENT && variant == spec.look().ornament());
            LookDetails.Detail d = LookDetails.find(details, slot, variant, spec.form());
            // Any other variant must exist for this slot, variant and form and be available to the
            // player.
            if (!generated && (d == null || !available(player, d))) return "detail_locked";
        }
        if (look.contains("spark_color")) {
            int spark = look.getInt("spark_color");
            // The spark colour must be the soul's own or a known swatch.
            if (spark != spec.look().sparkColor() && !SoulRules.SWATCHES.contains(spark)) return "palette_unknown";
            // Even the soul's own spark colour is refused when it lies too close to the cost
            // colour.
            if (SoulGenerator.colorDistance(spark, SoulGenerator.COST_COLOR) < SoulGenerator.COST_COLOR_MIN_DISTANCE) return "palette_cost";
        }
        int[] palette = look.getIntArray("palette");
        if (palette.length == 3) {
            // A row left at the soul's own colour passes, as the spark colour does: a swatch stands in for it
            int[] own = {spec.look().primaryColor(), spec.look().secondaryColor(), spec.look().glowColor()};
            int[] rows = palette.clone();
            for (int i = 0; i < 3; i++) if (rows[i] == own[i]) rows[i] = SoulRules.SWATCHES.get(0);
            return SoulRules.checkPalette(rows[0], rows[1], rows[2]);
        }
        // A missing palette reads as an empty array and passes; any length other than 0 or 3 is
        // refused.
        return palette.length == 0 ? null : "palette_unknown";
    }

    public static boolean available(ServerPlayer player, LookDetails.Detail d) {
        // An open detail is always available; otherwise it needs a structure id and an unlock of
        // kind STRUCTURE (visited) or ARTIFACT (collected), any other kind being refused.
        if (d.open()) return true;
        if (d.structure().isEmpty()) return false;
        return switch (d.unlock()) {
            case STRUCTURE -> SoulService.data(player).world().visited.contains(d.structure());
            case ARTIFACT -> SoulService.data(player).world().artifacts.contains(d.structure());
            default -> false;
        };
    }

    /** Keep only the editor-controlled tags; everything else is rejected by construction. */
    static CompoundTag clean(CompoundTag look) {
        // Builds a fresh tag holding only material, detail keys from LookTags.DETAILS, spark_color
        // and a three-entry palette.
        CompoundTag t = new CompoundTag();
        if (!look.getString("material").isEmpty()) t.putString("material", look.getString("material"));
        for (String key : LookTags.DETAILS) if (look.contains(key)) t.putInt(key, look.getInt(key));
        if (look.contains("spark_color")) t.putInt("spark_color", look.getInt("spark_color"));
        if (look.getIntArray("palette").length == 3) t.putIntArray("palette", look.getIntArray("palette"));
        return t;
    }

    /** Apply an edit; returns why it was refused, or null. */
    public static String apply(ServerPlayer player, CompoundTag look) {
        String problem = check(player, look, true);
        if (problem != null) return problem;
        SoulData data = SoulService.data(player);
        CompoundTag clean = clean(look);
        int[] palette = clean.getIntArray("palette");
        // The palette is stored apart from the override; an edit without one clears it with an
        // empty array.
        data.setPalette(palette.length == 3 ? palette : new int[0]);
        // Removed so the stored look override carries no palette of its own.
        clean.remove("palette");
        data.setLookOverride(clean);
        // Runs after both data updates so the refreshed embodiment sees the new look.
        EmbodimentService.refresh(player);
        return null;
    }

    public static String savePreset(ServerPlayer player, int index, CompoundTag look) {
        // Index must fall in 0 to SoulData.PRESETS minus one.
        if (index < 0 || index >= SoulData.PRESETS) return "invalid";
        String problem = check(player, look, false);
        if (problem != null) return problem;
        // Unlike apply, the preset keeps its palette inside the cleaned tag.
        SoulService.data(player).setPreset(index, clean(look));
        return null;
    }

    /** Everything the editor shows. */
    public static CompoundTag editorData(ServerPlayer player) {
        SoulData data = SoulService.data(player);
        SoulSpec spec = SoulSpecCache.get(data);
        CompoundTag t = new CompoundTag();
        // Sent so the editor can show how far each block is from unlocking.
        t.putInt("threshold", SoulConfig.MATERIAL_UNLOCK_COUNT.get());

        ListTag materials = new ListTag();
        for (Material m : library(player)) {
            CompoundTag mt = new CompoundTag();
            mt.putString("block", m.block());
            mt.putString("class", m.materialClass());
            mt.putLong("count", m.count());
            mt.putBoolean("open", m.open());
            mt.putBoolean("allowed", m.allowed());
            materials.add(mt);
        }
        t.put("materials", materials);

        ListTag details = new ListTag();
        // Without a generated spec no details are listed.
        if (spec != null) {
            for (LookDetails.Detail d : SoulContent.get().details()) {
                if (!d.fits(spec.form())) continue;
                CompoundTag dt = new CompoundTag();
                dt.putString("id", d.id());
                dt.putString("slot", d.slot().id());
                dt.putInt("variant", d.variant());
                // Shows "open" when the player may use the detail, otherwise the id of the unlock
                // kind still needed.
                dt.putString("unlock", available(player, d) ? "open" : d.unlock().id());
                details.add(dt);
            }
        }
        t.put("details", details);

        ListTag presets = new ListTag();
        for (int i = 0; i < SoulData.PRESETS; i++) {
            CompoundTag p = data.preset(i);
            // Empty slots become empty tags and stored presets are copied, keeping the list at
            // PRESETS entries.
            presets.add(p == null ? new CompoundTag() : p.copy());
        }
        t.put("presets", presets);

        ListTag allowed = new ListTag();
        SoulConfig.ALLOWED_CUSTOM_MATERIALS.get().forEach(c -> allowed.add(StringTag.valueOf(c)));
        t.put("allowed", allowed);
        // Lets the editor show that applying would be refused while the player is in combat.
        t.putBoolean("in_combat", inCombat(player));
        return t;
    }
}
