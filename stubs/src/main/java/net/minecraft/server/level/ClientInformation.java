// Stand-in for Minecraft's ClientInformation (not the real game): only what Unique Soul calls.
package net.minecraft.server.level;

public record ClientInformation(String language, int viewDistance, boolean chatColors, boolean textFilteringEnabled,
                                boolean allowsListing) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, true, false, false);
    }
}
