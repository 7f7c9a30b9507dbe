// Stand-in for Minecraft's EntitySelector (not the real game): only what Unique Soul calls.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

/** A parsed player name or selector, resolved against the source's server when the command runs. */
public class EntitySelector {
    private static final SimpleCommandExceptionType SELECTORS_NOT_ALLOWED =
            new SimpleCommandExceptionType(new LiteralMessage("Selector not allowed"));
    private final String playerName;
    private final char kind;

    public EntitySelector(String playerName, char kind) {
        this.playerName = playerName;
        this.kind = kind;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.get(0);
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> online = new ArrayList<>(source.getServer().getPlayerList().getPlayers());
        if (playerName != null) {
            return online.stream().filter(p -> p.getGameProfile().getName().equalsIgnoreCase(playerName)).limit(1).toList();
        }
        // The refusal message here is plain literal text, whereas the game's is a translatable
        // message; also only the selector letter is read, so bracketed arguments such as limit,
        // sort or distance have no effect.
        if (!source.hasPermission(2)) throw SELECTORS_NOT_ALLOWED.create();
        switch (kind) {
            case 's':
                return source.getEntity() instanceof ServerPlayer self ? List.of(self) : List.of();
            case 'p':
                // The origin is the executing entity's position, or the world origin when there is
                // none; the game measures from the command source's own position, such as a
                // command block's.
                Vec3 origin = source.getEntity() != null ? source.getEntity().position() : Vec3.ZERO;
                return online.stream().min(Comparator.comparingDouble(p -> p.position().distanceToSqr(origin)))
                        .map(List::of).orElse(List.of());
            case 'r':
                return online.isEmpty() ? List.of() : List.of(online.get(ThreadLocalRandom.current().nextInt(online.size())));
            default:
                return online;
        }
    }
}
