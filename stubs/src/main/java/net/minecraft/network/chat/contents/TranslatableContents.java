// Stand-in for Minecraft's TranslatableContents (not the real game): only what Unique Soul calls.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.network.chat.Component;

/**
 * A translation key with its arguments. The text comes from the English language files: the mod's
 * {@code assets/<namespace>/lang/en_us.json} on the class path, else under {@code src/main/resources}
 * (read once, on first use). A missing key shows the fallback, else the key itself.
 */
public class TranslatableContents {
    public static final Object[] NO_ARGS = new Object[0];
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");
    private static final String[] NAMESPACES = {"minecraft", "uniquesoul"};
    private static volatile Map<String, String> language;
    private final String key;
    private final String fallback;
    private final Object[] args;

    public TranslatableContents(String key, String fallback, Object[] args) {
        this.key = key;
        this.fallback = fallback;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public String getFallback() {
        return fallback;
    }

    public Object[] getArgs() {
        return args;
    }

    /** The text: the translation with its arguments filled in. */
    public String resolve() {
        String format = language().get(key);
        if (format == null) {
            format = fallback != null ? fallback : key;
        }
        return format(format, args);
    }

    static String format(String format, Object[] args) {
        Matcher m = FORMAT.matcher(format);
        StringBuilder out = new StringBuilder();
        int next = 0;
        int last = 0;
        try {
            while (m.find()) {
                out.append(format, last, m.start());
                last = m.end();
                String type = m.group(2);
                if ("%".equals(type) && "%%".equals(m.group())) {
                    out.append('%');
                    continue;
                }
                if (!"s".equals(type) && !"d".equals(type)) {
                    throw new IllegalArgumentException("Unsupported format: '" + m.group() + "'");
                }
                int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                out.append(argText(args[index]));
            }
            out.append(format, last, format.length());
            return out.toString();
        } catch (RuntimeException e) {
            return format;
        }
    }

    private static String argText(Object arg) {
        if (arg instanceof Component c) {
            return c.getString();
        }
        return String.valueOf(arg);
    }

    private static Map<String, String> language() {
        Map<String, String> lang = language;
        if (lang == null) {
            synchronized (TranslatableContents.class) {
                if (language == null) {
                    language = load();
                }
                lang = language;
            }
        }
        return lang;
    }

    /**
     * The game takes its text from the active Language of the chosen locale, but this reads only
     * en_us.json. It first tries the minecraft and uniquesoul files on the class path. Only if
     * neither parses does it scan every namespace folder under src/main/resources/assets, then
     * ../src/main/resources/assets, stopping after the first root that yields a file. Later files
     * overwrite earlier keys, and the map is never reloaded.
     */
    private static Map<String, String> load() {
        Map<String, String> map = new HashMap<>();
        boolean found = false;
        for (String ns : NAMESPACES) {
            InputStream in = TranslatableContents.class.getResourceAsStream("/assets/" + ns + "/lang/en_us.json");
            if (in != null) {
                found |= read(in, map);
            }
        }
        if (!found) {
            for (Path root : new Path[] {Path.of("src/main/resources/assets"), Path.of("../src/main/resources/assets")}) {
                if (!Files.isDirectory(root)) {
                    continue;
                }
                try (DirectoryStream<Path> dirs = Files.newDirectoryStream(root)) {
                    for (Path dir : dirs) {
                        Path file = dir.resolve("lang/en_us.json");
                        if (Files.isRegularFile(file)) {
                            found |= read(Files.newInputStream(file), map);
                        }
                    }
                } catch (Exception e) {
                    System.err.println("[lang] cannot read " + root + ": " + e);
                }
                if (found) {
                    break;
                }
            }
        }
        return map;
    }

    private static boolean read(InputStream in, Map<String, String> map) {
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : json.entrySet()) {
                map.put(e.getKey(), e.getValue().getAsString());
            }
            return true;
        } catch (Exception e) {
            System.err.println("[lang] cannot read a language file: " + e);
            return false;
        }
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof TranslatableContents t && key.equals(t.key)
                && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }

    @Override
    public int hashCode() {
        return Objects.hash(key, fallback, Arrays.hashCode(args));
    }

    @Override
    public String toString() {
        return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}";
    }
}
