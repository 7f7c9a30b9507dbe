package dev.prirato.uniquesoul.player;

import dev.prirato.uniquesoul.profile.Axis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/**
 * The growth state of a player's soul: awakening history, the loadout
 * (second power, ultimate, 3 ability slots with load), the talents, the
 * deviations and their overcoming, and form reawakening. Saved as one nested
 * CompoundTag. Pure state + NBT; logic lives in GrowthService.
 */
public final class GrowthData {

    /** The permanent base-soul power. */
    public static final String PRIMARY = "primary";
    public static final String SECOND = "second";
    public static final String ULTIMATE = "ultimate";
    /** Active slots: empty strings or stable ability ids. */
    public final String[] slots = {PRIMARY, "", ""};
    /** Accumulated ability uses. */
    public int abilityUses;
    /** Situations met so far. */
    public final Set<String> situations = new LinkedHashSet<>();
    /** Moments counted after awakening completed. */
    public int momentsAfterAwakening;
    /** The record of the completed awakening. */
    public Snapshot awakeningSnapshot;
    /** The second power, as saved ability NBT; null when none. */
    public CompoundTag second;
    /** The ultimate, as saved ability NBT; null when none. */
    public CompoundTag ultimate;
    /** Accumulated load. */
    public double load;
    /** The ultimate's last use tick. */
    public long lastUltimateTick = -100000;

    /** Talents learned, and the one active at a time. */
    public final List<String> talents = new ArrayList<>();
    /**
     * Empty when no talent is active.
     */
    public String activeTalent = "";
    /** Per axis, how many talent thresholds have been offered. */
    public final int[] offered = new int[Axis.COUNT];
    /** Per axis, the talent left unchosen, carried to its next offer. */
    public final Map<Axis, String> carried = new EnumMap<>(Axis.class);

    /** Pending talent offer, not yet decided. */
    public record Offer(Axis axis, List<String> ids) {}
    public final List<Offer> offers = new ArrayList<>();

    /** Deviations in two lists, innate and acquired; {@code enabled}
     *  holds the ids toggled on. */
    public final List<String> innate = new ArrayList<>();
    public final List<String> acquired = new ArrayList<>();
    public final Set<String> enabled = new LinkedHashSet<>();
    /** Deviations whose brink warning has been given. */
    public final Set<String> brink = new LinkedHashSet<>();
    /** Deviation counters by key. */
    public final Map<String, Long> counters = new HashMap<>();
    /** The form offer being presented (a form name), empty when none. */
    public String pendingForm = "";
    /** Play hours at the last form offer; -1 before any. */
    public double lastFormOfferHours = -1;
    /** "don't ask again". */
    public boolean formOffersOff;
    /** One token per accepted reawakening, "from>to@hours". */
    public final List<String> formHistory = new ArrayList<>();
    /** Vote lines, one per ~30 minutes of play. */
    public final List<int[]> formVotes = new ArrayList<>(); // [hours x 100, form ordinal x 100000 + ratio x 1000]
    /**
     * At one line per 0.5 h of play, 48 lines cover about 24 hours of play.
     */
    public static final int MAX_VOTES = 48;

    /** Ids of the evidence found. */
    public final Set<String> evidence = new LinkedHashSet<>();
    /** Per deviation, the game time its suppression ends, in ticks. */
    public final Map<String, Long> suppressed = new HashMap<>();
    /** Deviations whose transformation is done. */
    public final Set<String> transformed = new LinkedHashSet<>();
    /** What grew the second power at mastery, as "key|arg"; empty before. */
    public String masterySource = "";

    /**
     * Returns a new list with innate entries first. An id present in both lists appears twice.
     */
    public List<String> deviations() {
        List<String> all = new ArrayList<>(innate);
        all.addAll(acquired);
        return all;
    }

    public boolean hasDeviation(String id) {
        return innate.contains(id) || acquired.contains(id);
    }

    /** Shape input for any generation: talents + deviations. */
    public List<String> tuo() {
        List<String> all = new ArrayList<>(talents);
        all.addAll(deviations());
        return all;
    }

    /**
     * second and ultimate are copied, so later edits to the returned tag do not alter this state.
     */
    public CompoundTag save() {
        CompoundTag t = new CompoundTag();
        t.putInt("uses", abilityUses);
        t.put("situations", strings(situations));
        t.putInt("moments_after", momentsAfterAwakening);
        if (awakeningSnapshot != null) t.put("awakening_snapshot", awakeningSnapshot.save());
        if (second != null) t.put("second", second.copy());
        if (ultimate != null) t.put("ultimate", ultimate.copy());
        t.put("slots", strings(List.of(slots)));
        t.putDouble("load", load);
        t.putLong("last_ultimate", lastUltimateTick);
        t.put("talents", strings(talents));
        t.putString("active_talent", activeTalent);
        // Cloned so the stored array does not share the live per-axis counts.
        t.putIntArray("offered", offered.clone());
        CompoundTag carriedTag = new CompoundTag();
        carried.forEach((axis, id) -> carriedTag.putString(axis.id(), id));
        t.put("carried", carriedTag);
        ListTag offerList = new ListTag();
        for (Offer o : offers) {
            CompoundTag ot = new CompoundTag();
            ot.putString("axis", o.axis().id());
            ot.put("ids", strings(o.ids()));
            offerList.add(ot);
        }
        t.put("offers", offerList);
        t.put("innate", strings(innate));
        t.put("acquired", strings(acquired));
        t.put("enabled", strings(enabled));
        t.put("brink", strings(brink));
        CompoundTag counterTag = new CompoundTag();
        counters.forEach(counterTag::putLong);
        t.put("counters", counterTag);
        t.put("evidence", strings(evidence));
        CompoundTag sup = new CompoundTag();
        suppressed.forEach(sup::putLong);
        t.put("suppressed", sup);
        t.put("transformed", strings(transformed));
        t.putString("mastery_source", masterySource);
        t.putString("pending_form", pendingForm);
        t.putDouble("last_form_offer", lastFormOfferHours);
        t.putBoolean("form_offers_off", formOffersOff);
        t.put("form_history", strings(formHistory));
        // NBT stores the vote lines as two parallel int arrays, where index i of each belongs to
        // the same line.
        int[] hours = new int[formVotes.size()];
        int[] packed = new int[formVotes.size()];
        for (int i = 0; i < formVotes.size(); i++) {
            hours[i] = formVotes.get(i)[0];
            packed[i] = formVotes.get(i)[1];
        }
        t.putIntArray("vote_hours", hours);
        t.putIntArray("votes", packed);
        return t;
    }

    /**
     * Every collection is cleared before it is filled, so loading into a used instance replaces
     * its state instead of merging. Missing keys read as 0, "" or empty lists.
     */
    public void load(CompoundTag t) {
        abilityUses = t.getInt("uses");
        situations.clear();
        situations.addAll(strings(t.getList("situations", Tag.TAG_STRING)));
        momentsAfterAwakening = t.getInt("moments_after");
        awakeningSnapshot = t.contains("awakening_snapshot")
                ? Snapshot.load(t.getCompound("awakening_snapshot")) : null;
        second = t.contains("second") ? t.getCompound("second").copy() : null;
        ultimate = t.contains("ultimate") ? t.getCompound("ultimate").copy() : null;
        List<String> s = strings(t.getList("slots", Tag.TAG_STRING));
        // Shorter saved lists are padded with "", and entries beyond the three slots are ignored.
        for (int i = 0; i < slots.length; i++) slots[i] = i < s.size() ? s.get(i) : "";
        // Slot 0 always comes back holding a power: an empty value becomes PRIMARY.
        if (slots[0].isEmpty()) slots[0] = PRIMARY;
        load = t.getDouble("load");
        // The contains check keeps the same default as the field. A bare getLong would give 0
        // instead.
        lastUltimateTick = t.contains("last_ultimate") ? t.getLong("last_ultimate") : -100000;
        talents.clear();
        talents.addAll(strings(t.getList("talents", Tag.TAG_STRING)));
        activeTalent = t.getString("active_talent");
        int[] o = t.getIntArray("offered");
        // Saved counts are matched to axes by index. Missing positions read as 0, and extra ones
        // are ignored.
        for (int i = 0; i < offered.length; i++) offered[i] = i < o.length ? o[i] : 0;
        carried.clear();
        CompoundTag carriedTag = t.getCompound("carried");
        // Only ids of the current axes are read back. Keys for any other id are dropped.
        for (Axis axis : Axis.values()) {
            if (carriedTag.contains(axis.id())) carried.put(axis, carriedTag.getString(axis.id()));
        }
        offers.clear();
        for (Tag tag : t.getList("offers", Tag.TAG_COMPOUND)) {
            CompoundTag ot = (CompoundTag) tag;
            offers.add(new Offer(Axis.byId(ot.getString("axis")), strings(ot.getList("ids", Tag.TAG_STRING))));
        }
        innate.clear();
        innate.addAll(strings(t.getList("innate", Tag.TAG_STRING)));
        acquired.clear();
        acquired.addAll(strings(t.getList("acquired", Tag.TAG_STRING)));
        enabled.clear();
        enabled.addAll(strings(t.getList("enabled", Tag.TAG_STRING)));
        brink.clear();
        brink.addAll(strings(t.getList("brink", Tag.TAG_STRING)));
        counters.clear();
        CompoundTag counterTag = t.getCompound("counters");
        for (String key : counterTag.getAllKeys()) counters.put(key, counterTag.getLong(key));
        evidence.clear();
        evidence.addAll(strings(t.getList("evidence", Tag.TAG_STRING)));
        suppressed.clear();
        CompoundTag sup = t.getCompound("suppressed");
        for (String key : sup.getAllKeys()) suppressed.put(key, sup.getLong(key));
        transformed.clear();
        transformed.addAll(strings(t.getList("transformed", Tag.TAG_STRING)));
        masterySource = t.getString("mastery_source");
        pendingForm = t.getString("pending_form");
        // Without the contains check, a missing value would read as 0 instead of -1.
        lastFormOfferHours = t.contains("last_form_offer") ? t.getDouble("last_form_offer") : -1;
        formOffersOff = t.getBoolean("form_offers_off");
        formHistory.clear();
        formHistory.addAll(strings(t.getList("form_history", Tag.TAG_STRING)));
        formVotes.clear();
        int[] hours = t.getIntArray("vote_hours");
        int[] packed = t.getIntArray("votes");
        // Lines are rebuilt by index up to the shorter array, so an unmatched tail in either array
        // is dropped.
        for (int i = 0; i < Math.min(hours.length, packed.length); i++) {
            formVotes.add(new int[] {hours[i], packed[i]});
        }
    }

    /**
     * Writes values in iteration order, so the order of the LinkedHashSet fields survives a save
     * and load.
     */
    private static ListTag strings(Collection<String> values) {
        ListTag list = new ListTag();
        values.forEach(v -> list.add(StringTag.valueOf(v)));
        return list;
    }

    private static List<String> strings(ListTag list) {
        List<String> values = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) values.add(list.getString(i));
        return values;
    }
}
