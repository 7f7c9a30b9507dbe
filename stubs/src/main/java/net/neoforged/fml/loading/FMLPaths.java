// Stand-in for NeoForge's FMLPaths (not the real loader): only what Unique Soul calls.
package net.neoforged.fml.loading;

import java.nio.file.Path;

/**
 * Game folders. The game folder is the system property {@code standin.gamedir} (default {@code ./run});
 * the config folder may be moved on its own with {@code standin.configdir}.
 */
public enum FMLPaths {
    GAMEDIR(null),
    MODSDIR("mods"),
    CONFIGDIR("config"),
    FMLCONFIG("config/fml.toml");

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        if (this == CONFIGDIR && System.getProperty("standin.configdir") != null) {
            return Path.of(System.getProperty("standin.configdir")).toAbsolutePath().normalize();
        }
        Path game = Path.of(System.getProperty("standin.gamedir", "run")).toAbsolutePath().normalize();
        return relative == null ? game : game.resolve(relative);
    }
}
