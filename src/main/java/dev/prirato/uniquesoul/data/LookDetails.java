package dev.prirato.uniquesoul.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.prirato.uniquesoul.generator.Form;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Appearance details: optional parts for the body of a form, each bound to
 * a slot, a variant number and the forms it fits, and either open or
 * unlocked by a structure or an artifact.
 */
public final class LookDetails {

    private LookDetails() {
    }

    /** Where a detail is placed on the body. */
    public enum Slot {
        MASK, ARMS, PLATES, ORNAMENT, TRAIL, IDLE;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }

        public static Slot byId(String id) {
            return valueOf(id.toUpperCase(Locale.ROOT));
        }
    }

    /** How a detail becomes a choice. */
    public enum Unlock {
        /** Open decisions. */
        OPEN,
        /** Unlocked through a structure. */
        STRUCTURE,
        /** Unlocked through an artifact. */
        ARTIFACT;

        public String id() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** One detail; structure holds the unlocking structure or artifact id, or is empty. */
    public record Detail(String id, Slot slot, Set<Form> forms, int variant, Unlock unlock, String structure) {

        /** Whether the detail fits this form. */
        public boolean fits(Form form) {
            return forms.contains(form);
        }

        /** Whether the detail is an open decision. */
        public boolean open() {
            return unlock == Unlock.OPEN;
        }
    }

    /** Reads the details file. */
    public static List<Detail> parse(JsonObject json) {
        List<Detail> result = new ArrayList<>();
        for (JsonElement e : json.getAsJsonArray("details")) {
            JsonObject o = e.getAsJsonObject();
            Set<Form> forms = EnumSet.noneOf(Form.class);
            for (JsonElement f : o.getAsJsonArray("forms")) {
                forms.add(Form.valueOf(f.getAsString().toUpperCase(Locale.ROOT)));
            }
            Unlock unlock = o.has("unlock")
                    ? Unlock.valueOf(o.get("unlock").getAsString().toUpperCase(Locale.ROOT))
                    : Unlock.OPEN;
            result.add(new Detail(
                    o.get("id").getAsString(),
                    Slot.byId(o.get("slot").getAsString()),
                    forms,
                    o.get("variant").getAsInt(),
                    unlock,
                    o.has("structure") ? o.get("structure").getAsString()
                            : o.has("artifact") ? o.get("artifact").getAsString() : ""));
        }
        return result;
    }

    /** The detail fitting a slot/variant/form, or null if none fits. */
    public static Detail find(List<Detail> details, Slot slot, int variant, Form form) {
        for (Detail d : details) {
            if (d.slot() == slot && d.variant() == variant && d.fits(form)) {
                return d;
            }
        }
        return null;
    }

    /** The slots that have at least one fitting detail for this form. */
    public static List<Slot> slots(List<Detail> details, Form form) {
        List<Slot> result = new ArrayList<>();
        for (Slot slot : Slot.values()) {
            if (details.stream().anyMatch(d -> d.slot() == slot && d.fits(form))) {
                result.add(slot);
            }
        }
        return result;
    }
}
