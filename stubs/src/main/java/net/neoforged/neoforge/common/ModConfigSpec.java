// Stand-in for NeoForge's ModConfigSpec (not the real loader): only what Unique Soul calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A set of config values. Each value answers its default until {@link #load} finds it in the file; a value that
 * does not parse or lies outside its range is replaced by the default, as NeoForge's correction does.
 */
public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    @Override
    public void load(Map<String, String> raw) {
        for (ConfigValue<?> value : values) {
            value.loadFrom(raw.get(value.key()));
        }
        loaded = true;
    }

    /** Each value's comment and default under its section, values without a section first (as NeoForge writes). */
    @Override
    public List<String> defaultLines() {
        Map<String, List<String>> sections = new LinkedHashMap<>(Map.of("", new ArrayList<>()));
        for (ConfigValue<?> value : values) {
            List<String> path = value.getPath();
            List<String> lines = sections.computeIfAbsent(String.join(".", path.subList(0, path.size() - 1)), s -> new ArrayList<>());
            value.getComment().lines().forEach(line -> lines.add("#" + line));
            lines.add(path.get(path.size() - 1) + " = " + toml(value.getDefault()));
        }
        List<String> out = new ArrayList<>();
        sections.forEach((section, lines) -> {
            if (!section.isEmpty()) out.addAll(List.of("", "[" + section + "]"));
            out.addAll(lines);
        });
        return out;
    }

    private static String toml(Object value) {
        if (value instanceof List<?> list) return list.stream().map(ModConfigSpec::toml).toList().toString();
        return value instanceof String || value instanceof Enum ? "\"" + value + "\"" : String.valueOf(value);
    }

    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment = "";

        /**
         * A comment() still pending at push stays here for the next defined value, while
         * NeoForge's builder attaches it to the new section.
         */
        public Builder push(String name) {
            path.addAll(List.of(name.split("\\.")));
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            for (int i = 0; i < count; i++) path.remove(path.size() - 1);
            return this;
        }

        public Builder comment(String... lines) {
            comment = String.join("\n", lines);
            return this;
        }

        private <V, C extends ConfigValue<V>> C add(C value) {
            values.add(value);
            comment = "";
            return value;
        }

        private List<String> pathOf(String name) {
            List<String> full = new ArrayList<>(path);
            full.addAll(List.of(name.split("\\.")));
            return full;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(pathOf(name), comment, defaultValue));
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return add(new ConfigValue<>(pathOf(name), comment, defaultValue, null));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(pathOf(name), comment, defaultValue, min, max));
        }

        public LongValue defineInRange(String name, long defaultValue, long min, long max) {
            return add(new LongValue(pathOf(name), comment, defaultValue, min, max));
        }

        public DoubleValue defineInRange(String name, double defaultValue, double min, double max) {
            return add(new DoubleValue(pathOf(name), comment, defaultValue, min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String name, V defaultValue) {
            return add(new EnumValue<>(pathOf(name), comment, defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String name, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            // The newElementSupplier argument is ignored in this stub, while NeoForge keeps it for
            // making new list elements.
            return add(new ListValue<T>(pathOf(name), comment, defaultValue, elementValidator, false));
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            return add(new ListValue<T>(pathOf(name), comment, defaultValue, elementValidator, true));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private final Predicate<Object> validator;
        private T value;

        ConfigValue(List<String> path, String comment, T defaultValue, Predicate<Object> validator) {
            this.path = List.copyOf(path);
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        String key() {
            return String.join(".", path);
        }

        public String getComment() {
            return comment;
        }

        @Override
        public T get() {
            // Before load, or when the file lacks the key, this answers the default, while
            // NeoForge's get throws as long as the config is not loaded.
            return value != null ? value : defaultValue;
        }

        public T getDefault() {
            return defaultValue;
        }

        public void set(T newValue) {
            value = newValue;
        }

        /** Takes the file's text for this value (null: not in the file, so the default). */
        void loadFrom(String text) {
            value = text == null ? null : parseChecked(text);
        }

        T parseChecked(String text) {
            try {
                T parsed = parse(text.trim());
                return parsed != null && (validator == null || validator.test(parsed)) ? parsed : null;
            } catch (RuntimeException e) {
                return null;
            }
        }

        @SuppressWarnings("unchecked")
        T parse(String text) {
            Object d = defaultValue;
            Object out;
            // Only String, Boolean, Integer, Long and Double defaults are read here. Any other
            // type parses to null, so the value keeps its default, while NeoForge reads such
            // values from the file.
            if (d instanceof String) out = unquote(text);
            else if (d instanceof Boolean) out = parseBoolean(text);
            else if (d instanceof Integer) out = Integer.valueOf(text);
            else if (d instanceof Long) out = Long.valueOf(text);
            else if (d instanceof Double) out = Double.valueOf(text);
            else out = null;
            return (T) out;
        }
    }

    static String unquote(String s) {
        s = s.trim();
        if (s.length() >= 2 && (s.startsWith("\"") && s.endsWith("\"") || s.startsWith("'") && s.endsWith("'"))) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    static Boolean parseBoolean(String s) {
        return switch (s.toLowerCase(Locale.ROOT)) {
            case "true" -> Boolean.TRUE;
            case "false" -> Boolean.FALSE;
            default -> null;
        };
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue, null);
        }

        public boolean getAsBoolean() {
            return get();
        }

        public boolean isTrue() {
            return get();
        }

        public boolean isFalse() {
            return !get();
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue, o -> o instanceof Integer i && i >= min && i <= max);
        }

        public int getAsInt() {
            return get();
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, String comment, long defaultValue, long min, long max) {
            super(path, comment, defaultValue, o -> o instanceof Long l && l >= min && l <= max);
        }

        public long getAsLong() {
            return get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue, o -> o instanceof Double v && v >= min && v <= max);
        }

        public double getAsDouble() {
            return get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        EnumValue(List<String> path, String comment, T defaultValue) {
            super(path, comment, defaultValue, null);
        }

        @Override
        T parse(String text) {
            String name = unquote(text);
            for (T constant : getDefault().getDeclaringClass().getEnumConstants()) {
                if (constant.name().equalsIgnoreCase(name)) return constant;
            }
            return null;
        }
    }

    static final class ListValue<T> extends ConfigValue<List<? extends T>> {
        private final Predicate<Object> elementValidator;
        private final boolean allowEmpty;

        ListValue(List<String> path, String comment, List<? extends T> defaultValue, Predicate<Object> elementValidator,
                boolean allowEmpty) {
            super(path, comment, defaultValue, null);
            this.elementValidator = elementValidator;
            this.allowEmpty = allowEmpty;
        }

        /** Reads {@code ["a", "b"]}: strings, booleans, whole numbers and decimals. */
        @Override
        @SuppressWarnings("unchecked")
        List<? extends T> parse(String text) {
            if (!text.startsWith("[") || !text.endsWith("]")) return null;
            List<Object> out = new ArrayList<>();
            for (String part : splitTopLevel(text.substring(1, text.length() - 1))) {
                String item = part.trim();
                if (item.isEmpty()) continue;
                Object element;
                if (item.startsWith("\"") || item.startsWith("'")) element = unquote(item);
                else if (parseBoolean(item) != null) element = parseBoolean(item);
                else if (item.matches("[-+]?\\d+")) element = Integer.valueOf(item);
                else element = Double.valueOf(item);
                // One element that fails the validator sends the whole list back to its default
                // here, while NeoForge's correction removes just that element.
                if (elementValidator != null && !elementValidator.test(element)) return null;
                out.add(element);
            }
            if (out.isEmpty() && !allowEmpty) return null;
            return (List<? extends T>) Collections.unmodifiableList(out);
        }

        private static List<String> splitTopLevel(String body) {
            List<String> parts = new ArrayList<>();
            StringBuilder current = new StringBuilder();
            char quote = 0;
            for (char c : body.toCharArray()) {
                if (quote != 0) {
                    if (c == quote) quote = 0;
                } else if (c == '"' || c == '\'') {
                    quote = c;
                } else if (c == ',') {
                    parts.add(current.toString());
                    current.setLength(0);
                    continue;
                }
                current.append(c);
            }
            parts.add(current.toString());
            return parts;
        }
    }
}
