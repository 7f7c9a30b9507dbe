/*
 * Converts SoulSpec and AbilitySpec to and from CompoundTag. save and load must use the same keys,
 * and the two ability methods handle the primary ability stored under "primary". Enums are stored
 * by constant name and read back with valueOf. Nullable elements and resonance become empty
 * strings. Arrays and string lists go into ListTags through the private helpers, and spark and
 * look get their own nested compounds.
 */
package dev.prirato.uniquesoul.generator;

import dev.prirato.uniquesoul.profile.Element;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * Сохранение и загрузка SoulSpec и AbilitySpec в NBT.
 */
public final class SoulSpecNbt {
    private SoulSpecNbt() {
    }

    /**
     * These key names are the storage format, and each one must match the key that load reads.
     */
    public static CompoundTag save(SoulSpec s) {
        CompoundTag t = new CompoundTag();
        t.putInt("generator_version", s.generatorVersion());
        t.putLong("seed", s.seed());
        t.putInt("awakening", s.awakeningIndex());
        t.putString("path", s.path());
        t.put("in_shares", doubles(s.inputShares()));
        t.put("in_polarities", doubles(s.inputPolarities()));
        t.putDouble("in_breadth", s.inputBreadth());
        t.put("in_elements", doubles(s.inputElementShares()));

        // Enums are stored by name(), not by the lowercase id that canonical uses, so renaming a
        // constant makes old data unreadable.
        t.putString("form", s.form().name());
        t.putBoolean("swarm", s.swarm());
        t.putDouble("swarm_chance", s.swarmChance());
        t.putInt("swarm_units", s.swarmUnits());
        t.putString("range", s.range().name());

        t.putString("principle", s.principle().name());
        t.putString("object", s.object().name());
        // An empty string stands for no element, and element() turns it back into null.
        t.putString("element1", s.primaryElement() == null ? "" : s.primaryElement().name());
        t.putString("element2", s.secondElement() == null ? "" : s.secondElement().name());
        t.putString("condition", s.condition().name());
        t.putString("manner", s.manner().name());
        CompoundTag spark = new CompoundTag();
        spark.putString("param", s.spark().param());
        spark.putString("from", s.spark().from());
        spark.putString("to", s.spark().to());
        spark.put("lower", strings(s.spark().lowerHalf()));
        spark.putLong("detail", s.spark().detail());
        t.put("spark", spark);
        t.put("primary", ability(s.primary()));
        t.put("passives", strings(s.passives()));

        LookSpec l = s.look();
        CompoundTag look = new CompoundTag();
        look.putString("material", l.materialBlock());
        look.putString("material_class", l.materialClass());
        look.putInt("primary", l.primaryColor());
        look.putInt("secondary", l.secondaryColor());
        look.putInt("glow", l.glowColor());
        look.putInt("mask", l.mask());
        look.putInt("ornament", l.ornament());
        look.putInt("item_shape", l.itemShape());
        look.putInt("spark_part", l.sparkPart());
        look.putInt("spark_color", l.sparkColor());
        look.putDouble("idle", l.idleTempo());
        t.put("look", look);

        t.put("names_ru", strings(s.namesRu()));
        t.put("names_en", strings(s.namesEn()));
        t.putInt("attempts", s.attempts());
        t.putBoolean("fallback", s.fallback());
        return t;
    }

    public static SoulSpec load(CompoundTag t) {
        CompoundTag spark = t.getCompound("spark");
        CompoundTag look = t.getCompound("look");
        // Each Enum.valueOf throws IllegalArgumentException when the stored name matches no
        // constant, an empty string included. So a missing or renamed enum value makes the whole
        // load fail. Array lengths come from the stored lists, not from Axis.COUNT or
        // Element.COUNT.
        return new SoulSpec(
                t.getInt("generator_version"),
                t.getLong("seed"),
                t.getInt("awakening"),
                t.getString("path"),
                doubles(t.getList("in_shares", Tag.TAG_DOUBLE)),
                doubles(t.getList("in_polarities", Tag.TAG_DOUBLE)),
                t.getDouble("in_breadth"),
                doubles(t.getList("in_elements", Tag.TAG_DOUBLE)),
                Form.valueOf(t.getString("form")),
                t.getBoolean("swarm"),
                t.getDouble("swarm_chance"),
                t.getInt("swarm_units"),
                Range.valueOf(t.getString("range")),
                Principle.valueOf(t.getString("principle")),
                ObjectKind.valueOf(t.getString("object")),
                element(t.getString("element1")),
                element(t.getString("element2")),
                Condition.valueOf(t.getString("condition")),
                Manner.valueOf(t.getString("manner")),
                new SparkInfo(spark.getString("param"), spark.getString("from"), spark.getString("to"),
                        strings(spark.getList("lower", Tag.TAG_STRING)), spark.getLong("detail")),
                ability(t.getCompound("primary")),
                strings(t.getList("passives", Tag.TAG_STRING)),
                new LookSpec(look.getString("material"), look.getString("material_class"),
                        look.getInt("primary"), look.getInt("secondary"), look.getInt("glow"),
                        look.getInt("mask"), look.getInt("ornament"), look.getInt("item_shape"),
                        look.getInt("spark_part"), look.getInt("spark_color"), look.getDouble("idle")),
                strings(t.getList("names_ru", Tag.TAG_STRING)),
                strings(t.getList("names_en", Tag.TAG_STRING)),
                t.getInt("attempts"),
                t.getBoolean("fallback"));
    }

    /**
     * Writes every ability field, the second element and load cost included, so the nested tag
     * holds more than canonical does.
     */
    public static CompoundTag ability(AbilitySpec a) {
        CompoundTag t = new CompoundTag();
        t.putString("slot", a.slot());
        t.putString("principle", a.principle().name());
        t.putString("object", a.object().name());
        t.putString("element1", a.element() == null ? "" : a.element().name());
        t.putString("element2", a.secondElement() == null ? "" : a.secondElement().name());
        t.putString("delivery", a.delivery().name());
        t.putString("range", a.range().name());
        t.putString("condition", a.condition().name());
        // A null resonance is stored as "". The reader maps "" back to null, so a resonance that
        // really was empty also comes back as null.
        t.putString("resonance", a.resonance() == null ? "" : a.resonance());
        t.putDouble("damage", a.damage());
        t.putDouble("stop", a.stopSeconds());
        t.putDouble("control", a.controlSeconds());
        t.putDouble("radius", a.radius());
        t.putDouble("duration", a.durationSeconds());
        t.putInt("targets", a.targets());
        t.putDouble("reach", a.reach());
        t.putInt("cooldown", a.cooldownTicks());
        t.putInt("peaceful_cooldown", a.peacefulCooldownTicks());
        t.putDouble("peaceful_duration", a.peacefulDurationSeconds());
        t.putDouble("peaceful_radius", a.peacefulRadius());
        t.putDouble("budget", a.budget());
        t.putDouble("spent", a.spent());
        t.put("tags", strings(a.limitTags()));
        t.putString("name_ru", a.nameRu());
        t.putString("name_en", a.nameEn());
        // load_cost is the last key, and ability(CompoundTag) reads it last too, so both methods
        // match the constructor order.
        t.putInt("load_cost", a.loadCost());
        return t;
    }

    public static AbilitySpec ability(CompoundTag t) {
        String resonance = t.getString("resonance");
        // The delivery key holds a Form constant name, so it is read with Form.valueOf. The rest
        // of the arguments follow the AbilitySpec component order, and moving a line would
        // silently assign values to the wrong fields.
        return new AbilitySpec(
                t.getString("slot"),
                Principle.valueOf(t.getString("principle")),
                ObjectKind.valueOf(t.getString("object")),
                element(t.getString("element1")),
                element(t.getString("element2")),
                Form.valueOf(t.getString("delivery")),
                Range.valueOf(t.getString("range")),
                Condition.valueOf(t.getString("condition")),
                resonance.isEmpty() ? null : resonance,
                t.getDouble("damage"), t.getDouble("stop"), t.getDouble("control"),
                t.getDouble("radius"), t.getDouble("duration"), t.getInt("targets"),
                t.getDouble("reach"), t.getInt("cooldown"),
                t.getInt("peaceful_cooldown"), t.getDouble("peaceful_duration"), t.getDouble("peaceful_radius"),
                t.getDouble("budget"), t.getDouble("spent"),
                strings(t.getList("tags", Tag.TAG_STRING)),
                t.getString("name_ru"), t.getString("name_en"),
                t.getInt("load_cost"));
    }

    private static Element element(String name) {
        // Any non-empty string must be an exact Element constant name, or valueOf throws.
        return name.isEmpty() ? null : Element.valueOf(name);
    }

    private static ListTag doubles(double[] values) {
        ListTag list = new ListTag();
        for (double v : values) {
            // Entries are added in array order, so list index i matches array index i when read
            // back.
            list.add(DoubleTag.valueOf(v));
        }
        return list;
    }

    private static double[] doubles(ListTag list) {
        double[] values = new double[list.size()];
        for (int i = 0; i < values.length; i++) {
            // Reads each entry by index from the list that load requested as TAG_DOUBLE.
            values[i] = list.getDouble(i);
        }
        return values;
    }

    private static ListTag strings(List<String> values) {
        ListTag list = new ListTag();
        // Entries keep list order. A null list throws NullPointerException at forEach.
        values.forEach(v -> list.add(StringTag.valueOf(v)));
        return list;
    }

    private static List<String> strings(ListTag list) {
        // Returns a mutable ArrayList. SoulSpec's constructor copies the passives and name lists
        // into unmodifiable ones.
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            values.add(list.getString(i));
        }
        return values;
    }
}
