package dev.prirato.uniquesoul.net;

import dev.prirato.uniquesoul.core.SoulConfig;
import dev.prirato.uniquesoul.generator.SoulGenerator;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The pure rules of naming and of the palette's limits, with no dependence on the world.
 */
public final class SoulRules {

    private SoulRules() {
    }

    public static final int NAME_MAX = 32;

    /** The 16 allowed palette colors. */
    public static final List<Integer> SWATCHES = List.of(
            0xF3EBC7, 0xD8C2EC, 0x9F6CD0, 0x5B2F87, 0x35CFCC, 0x136B79,
            0x9FE6FF, 0x3D8BFF, 0xE9AC36, 0xF8D769, 0xFF8A2A, 0xE8789A,
            0x7BD148, 0x6D657C, 0x8C8A93, 0x2B2433);

    /**
     * Null = acceptable, else the translation key of the reason.
     */
    public static String checkPalette(int primary, int secondary, int glow) {
        // All three at -1 means no palette was chosen. Any mix of -1 with real colors fails the
        // swatch check below, since -1 is not a swatch.
        if (primary == -1 && secondary == -1
                && glow == -1) {
            return null;
        }
        if (!SWATCHES.contains(primary)
                || !SWATCHES.contains(secondary)
                || !SWATCHES.contains(glow)) {
            return "palette_unknown";
        }
        // A glow too close to this hue counts as too costly.
        if (SoulGenerator.colorDistance(glow, SoulGenerator.COST_COLOR) < SoulGenerator.COST_COLOR_MIN_DISTANCE) {
            return "palette_cost";
        }
        return null;
    }

    /** Null = acceptable, else the translation key of the reason. */
    public static String checkName(String name, List<String> suggested) {
        String trimmed = name.strip();
        if (trimmed.isEmpty()) {
            return "name_empty";
        }
        // Counts code points, so a surrogate pair counts as one character toward the limit of 32.
        if (trimmed.codePointCount(0, trimmed.length()) > NAME_MAX) {
            return "name_long";
        }
        for (int i = 0; i < trimmed.length(); ) {
            int cp = trimmed.codePointAt(i);
            // Steps by code point so supplementary characters are tested whole.
            i += Character.charCount(cp);
            if (Character.isISOControl(cp) || cp == '§'
                    || Character.getType(cp) == Character.FORMAT) {
                return "name_chars";
            }
        }
        // Suggested names return here, so they pass even when custom names are off or a blocklist
        // entry would match them.
        if (suggested.contains(trimmed)) {
            return null;
        }
        if (!SoulConfig.ALLOW_CUSTOM_NAMES.get()) {
            return "name_custom_off";
        }
        for (String entry : SoulConfig.NAME_BLOCKLIST.get()) {
            try {
                var pattern = Pattern.compile(entry,
                        Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                // find() blocks a name when the pattern matches any part of it, not just the whole
                // name.
                if (pattern.matcher(trimmed).find()) {
                    return "name_blocked";
                }
            } catch (PatternSyntaxException ignored) {
                // An invalid entry blocks no naming.
            }
        }
        return null;
    }
}
