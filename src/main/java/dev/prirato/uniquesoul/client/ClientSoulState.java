/*
 * Holds the client's copy of the soul snapshot sent by the server in static state that the HUD,
 * screens and key handlers share. update replaces the stored tag, decodes the spec and the ability
 * map from it, and increments version. Most getters read the stored tag or its "growth" subtag on
 * every call, so they always reflect the latest update. Cooldowns, refusals, the freeze and the
 * rhythm window are kept as absolute world ticks and compared against the current game time from
 * now(). clear resets most fields on logout.
 */
package dev.prirato.uniquesoul.client;

import dev.prirato.uniquesoul.generator.AbilitySpec;
import dev.prirato.uniquesoul.generator.SoulSpec;
import dev.prirato.uniquesoul.generator.SoulSpecNbt;
import dev.prirato.uniquesoul.tuo.LoadMath;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Клиентский срез души: присланное сервером состояние и кулдауны по времени мира. */
public final class ClientSoulState {
    /**
     * Never null: it starts empty and is only replaced with copies, so later changes to the
     * sender's tag do not reach it.
     */
    private static CompoundTag view = new CompoundTag();
    /**
     * Null whenever the snapshot is not awakened or has no spec; awakened() relies on this.
     */
    private static SoulSpec spec;
    /**
     * The LinkedHashMap keeps abilities in the order of the growth list; a duplicate id overwrites
     * the value but keeps its first position.
     */
    private static final Map<String, AbilitySpec> ABILITIES = new LinkedHashMap<>();
    /**
     * Each value is {end tick in world time, total ticks}.
     */
    private static final Map<String, long[]> COOLDOWNS = new HashMap<>();
    private static boolean peacefulMode;
    private static String lastReason = "";
    private static int lastReasonSlot = -1;
    /**
     * The start value of -1000 means no refusal counts as recent: now() is at least 0, so the age
     * is at least 1000 ticks, well past the 30-tick window.
     */
    private static long lastReasonTick = -1000;
    /**
     * -1 means not frozen, because frozen() needs frozenUntil > now() and now() is at least 0.
     */
    private static long frozenUntil = -1;
    private static int version;

    /** Растёт при каждом обновлении среза. */
    public static int version() { return version; }

    private ClientSoulState() {}

    public static void update(CompoundTag newView) {
        view = newView.copy();
        version++;
        // Спецификация есть только у пробуждённой души.
        spec = view.getBoolean("awakened") && view.contains("spec") ? SoulSpecNbt.load(view.getCompound("spec")) : null;
        ABILITIES.clear();
        for (Tag t : growth().getList("abilities", Tag.TAG_COMPOUND)) {
            // The cast holds because getList with TAG_COMPOUND returns only compound entries, or
            // an empty list when the stored type does not match.
            CompoundTag at = (CompoundTag) t;
            ABILITIES.put(at.getString("id"), SoulSpecNbt.ability(at));
        }
    }

    public static void clear() {
        view = new CompoundTag();
        spec = null;
        ABILITIES.clear();
        COOLDOWNS.clear();
        peacefulMode = false;
        frozenUntil = -1;
        lookData = new CompoundTag();
        rhythmStart = -1000;
    }

    public static boolean awakened() { return spec != null; }
    public static SoulSpec spec() { return spec; }
    public static boolean summoned() { return view.getBoolean("summoned"); }
    /**
     * Allowed by default: only an explicit false in the snapshot disables custom names.
     */
    public static boolean customNamesAllowed() { return !view.contains("custom_names") || view.getBoolean("custom_names"); }
    public static String name() { return view.getString("name"); }
    public static String firstName() { return view.getString("first_name"); }

    /** Прежние имена души. */
    public static List<String> history() {
        List<String> names = new ArrayList<>();
        view.getList("history", Tag.TAG_STRING).forEach(t -> names.add(t.getAsString()));
        return names;
    }

    /** Имя способности: заданное игроком или сгенерированное. */
    public static String abilityName() { return abilityName("primary"); }

    /**
     * Lookup order is the player-set name, then the ability map, then, for "primary" only, the
     * spec's primary ability; it returns "" when nothing matches.
     */
    public static String abilityName(String id) {
        CompoundTag names = view.getCompound("ability_names");
        if (names.contains(id)) return names.getString(id);
        AbilitySpec a = ABILITIES.get(id);
        if (a == null && "primary".equals(id) && spec != null) a = spec.primary();
        return a == null ? "" : (russian() ? a.nameRu() : a.nameEn());
    }

    /** Сгенерированное имя основной способности на языке игры. */
    public static String generatedAbilityName() {
        return spec == null ? "" : (russian() ? spec.primary().nameRu() : spec.primary().nameEn());
    }

    /** Предлагаемые имена на языке игры. */
    public static List<String> suggestedNames() {
        return spec == null ? List.of() : (russian() ? spec.namesRu() : spec.namesEn());
    }

    /** Палитра души. */
    public static int[] palette() { return view.getIntArray("palette"); }
    /** Переопределение облика. */
    public static CompoundTag lookOverride() { return view.getCompound("look_override"); }

    /** Предложенная форма, ждущая решения, или null. */
    public static SoulSpec formOffer() {
        CompoundTag g = growth();
        return g.contains("form_offer") ? SoulSpecNbt.load(g.getCompound("form_offer")) : null;
    }

    /** Прежние формы души. */
    public static List<String> formHistory() { return strings("form_history"); }

    /** Данные облика с сервера; версия растёт при каждом получении. */
    public static void lookData(CompoundTag data) { lookData = data.copy(); lookDataVersion++; }
    public static CompoundTag lookData() { return lookData; }
    public static int lookDataVersion() { return lookDataVersion; }

    private static CompoundTag lookData = new CompoundTag();
    private static int lookDataVersion;

    /** Тик мира, на котором начался ритмический каст. */
    private static long rhythmStart = -1000;
    /**
     * Stores the current world tick as the start of the window.
     */
    public static void rhythm() { rhythmStart = now(); }
    /** Тиков с начала ритма, либо -1 если ритма нет или окно вышло. */
    public static long rhythmTicks() { long t = now() - rhythmStart; return t > 36 ? -1 : t; }
    public static void endRhythm() { rhythmStart = -1000; }

    /** Выбран ли русский язык в настройках игры. */
    public static boolean russian() {
        // Compares only the language-code prefix, so every code that starts with "ru" counts.
        return Minecraft.getInstance().getLanguageManager().getSelected().toLowerCase(Locale.ROOT).startsWith("ru");
    }

    public static CompoundTag growth() { return view.getCompound("growth"); }
    public static String stage() { return growth().getString("stage"); }
    public static Map<String, AbilitySpec> abilities() { return ABILITIES; }
    public static AbilitySpec ability(String id) { return ABILITIES.get(id); }

    /** Три слота способностей; по умолчанию primary и два пустых. */
    public static String[] slots() {
        ListTag list = growth().getList("slots", Tag.TAG_STRING);
        // A stored list longer than three is cut to three; a shorter one leaves the later defaults
        // in place.
        String[] result = {"primary", "", ""};
        for (int i = 0; i < Math.min(3, list.size()); i++) result[i] = list.getString(i);
        return result;
    }

    public static double load() { return growth().getDouble("load"); }
    /**
     * Falls back to LoadMath.MAX when the server sent no ceiling.
     */
    public static double ceiling() { return growth().contains("ceiling") ? growth().getDouble("ceiling") : LoadMath.MAX; }
    public static boolean loadBar() { return growth().getBoolean("load_bar"); }

    /**
     * A missing key or a list of a different type gives an empty list.
     */
    public static List<String> strings(String key) {
        List<String> result = new ArrayList<>();
        growth().getList(key, Tag.TAG_STRING).forEach(t -> result.add(t.getAsString()));
        return result;
    }

    public static List<String> talents() { return strings("talents"); }

    public static String activeTalent() { return growth().getString("active_talent"); }

    public record Offer(String axis, List<String> ids) {}

    public static List<Offer> offers() {
        List<Offer> result = new ArrayList<>();
        for (Tag t : growth().getList("offers", Tag.TAG_COMPOUND)) {
            CompoundTag otag = (CompoundTag) t;
            List<String> ids = new ArrayList<>();
            otag.getList("ids", Tag.TAG_STRING).forEach(x -> ids.add(x.getAsString()));
            result.add(new Offer(otag.getString("axis"), ids));
        }
        return result;
    }

    public record Deviation(String id, boolean innate, boolean toggleable, boolean enabled) {}

    public static List<Deviation> deviations() {
        List<Deviation> result = new ArrayList<>();
        for (Tag t : growth().getList("deviations", Tag.TAG_COMPOUND)) {
            CompoundTag d = (CompoundTag) t;
            result.add(new Deviation(d.getString("id"), d.getBoolean("innate"),
                d.getBoolean("toggleable"), d.getBoolean("enabled")));
        }
        return result;
    }

    public record Ally(UUID id, String name, boolean inRange) {}

    public static List<Ally> allies() {
        List<Ally> result = new ArrayList<>();
        for (Tag t : growth().getList("allies", Tag.TAG_COMPOUND)) {
            CompoundTag a = (CompoundTag) t;
            result.add(new Ally(a.getUUID("id"), a.getString("name"), a.getBoolean("in_range")));
        }
        return result;
    }

    public static boolean mirrorAccess() { return growth().getBoolean("mirror_access"); }

    /** Включена ли настоящая остановка времени (по умолчанию да). */
    public static boolean trueTimestop() { return !growth().contains("true_timestop") || growth().getBoolean("true_timestop"); }

    private static long now() {
        // Returns 0 outside a world, so every timer compares against tick 0 there.
        return Minecraft.getInstance().level == null ? 0 : Minecraft.getInstance().level.getGameTime();
    }

    /**
     * Each entry arrives as {remaining, total} and is stored with an absolute end tick. Example:
     * at tick 1000, [40, 100] becomes {1040, 100}, so remaining() returns 30 at tick 1010. Entries
     * with another length are dropped. The map is cleared first, so a key missing from the new tag
     * has no cooldown.
     */
    public static void cooldowns(CompoundTag tag) {
        long t = now();
        COOLDOWNS.clear();
        for (String key : tag.getAllKeys()) {
            int[] v = tag.getIntArray(key);
            if (v.length == 2) COOLDOWNS.put(key, new long[] {t + v[0], v[1]});
        }
    }

    /** Осталось/всего тиков кулдауна по ключу. */
    public static int remaining(String key) {
        long[] v = COOLDOWNS.get(key);
        // Clamped so that an expired entry reports 0, never a negative value.
        return v == null ? 0 : (int) Math.max(0, v[0] - now());
    }

    public static int total(String key) {
        long[] v = COOLDOWNS.get(key);
        return v == null ? 0 : (int) v[1];
    }

    /**
     * Peaceful mode reads the "primary_peaceful" key; combat mode reads "primary".
     */
    public static int remaining(boolean peaceful) { return remaining(peaceful ? "primary_peaceful" : "primary"); }
    public static int total(boolean peaceful) { return total(peaceful ? "primary_peaceful" : "primary"); }

    public static boolean peacefulMode() { return peacefulMode; }
    public static void togglePeaceful() { peacefulMode = !peacefulMode; }

    /** Запоминает причину последнего отказа, слот и тик мира. */
    public static void refusal(int slot, String reason) { lastReason = reason; lastReasonSlot = slot; lastReasonTick = now(); }

    /** Причина, если отказ ещё свеж для этого слота (иначе пусто — обычный HUD). */
    public static String recentRefusal(int slot) {
        // Only the most recent refusal is kept, and it shows only for its own slot for 30 ticks; a
        // refusal on another slot replaces it.
        return slot == lastReasonSlot && now() - lastReasonTick < 30 ? lastReason : "";
    }

    /** Заморозка до заданного тика мира; ticks <= 0 снимает её. */
    public static void freeze(int ticks) { frozenUntil = ticks <= 0 ? -1 : now() + ticks; }
    public static boolean frozen() { return frozenUntil > now(); }
    public static int frozenTicks() { return (int) Math.max(0, frozenUntil - now()); }
}
