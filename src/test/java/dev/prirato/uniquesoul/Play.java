package dev.prirato.uniquesoul;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import standin.Game;

/** Plays console lines on this JVM's one stand-in game (standin.Game), as a player of the test's own. */
public final class Play {
    /**
     * "Dev" is pre-added so that name is never joined again.
     */
    private static final Set<String> JOINED = ConcurrentHashMap.newKeySet();

    static {
        JOINED.add("Dev");
    }

    private Play() {}

    public static Game game() {
        return Game.get();
    }

    /** Logs the player in once (permission level 4, survival) and puts it at the keyboard; then runs the lines. */
    public static String as(String player, String... lines) {
        Game game = Game.get();
        // add returns false for a known name, so join runs once per JVM.
        if (JOINED.add(player)) game.join(player, 4);
        game.switchTo(player);
        return run(lines);
    }

    /** Runs the lines for the player at the keyboard; returns all they printed. */
    public static String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(Game.get().run(line));
        return out.toString();
    }
}
