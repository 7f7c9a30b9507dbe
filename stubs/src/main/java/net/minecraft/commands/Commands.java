// Stand-in for Minecraft's Commands (not the real game): only what Unique Soul calls.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/** The server's command tree, and running a typed line on it with the game's error reports. */
public class Commands {
    public static final int LEVEL_ALL = 0;
    public static final int LEVEL_MODERATORS = 1;
    public static final int LEVEL_GAMEMASTERS = 2;
    public static final int LEVEL_ADMINS = 3;
    public static final int LEVEL_OWNERS = 4;
    private static final Logger LOGGER = LogUtils.getLogger();
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Registers only /gamerule and ignores both arguments; the game registers all its commands and
     * uses the selection to add the dedicated-server ones.
     */
    public Commands(CommandSelection selection, CommandBuildContext context) {
        // The game's own /gamerule <rule> [value] (the stand-in takes the value as a word).
        dispatcher.register(literal("gamerule").requires(s -> s.hasPermission(LEVEL_GAMEMASTERS))
                .then(argument("rule", com.mojang.brigadier.arguments.StringArgumentType.word()).executes(c -> gamerule(c, null))
                        .then(argument("value", com.mojang.brigadier.arguments.StringArgumentType.word())
                                .executes(c -> gamerule(c, com.mojang.brigadier.arguments.StringArgumentType.getString(c, "value"))))));
    }

    private static int gamerule(com.mojang.brigadier.context.CommandContext<CommandSourceStack> c, String value) {
        String name = com.mojang.brigadier.arguments.StringArgumentType.getString(c, "rule");
        net.minecraft.world.level.GameRules.Value<?> rule = c.getSource().getServer().getGameRules().getRule(name);
        // Reached for any unknown word; in the game each rule is its own literal, so a bad name
        // fails while parsing.
        if (rule == null) {
            c.getSource().sendFailure(Component.literal("Incorrect argument for command: " + name));
            return 0;
        }
        // Any word is passed to the rule; the game parses the value by the rule's type, as a
        // boolean or an integer, and rejects a value that does not fit.
        if (value != null) rule.deserialize(value);
        c.getSource().sendSuccess(() -> Component.literal(value == null ? "Gamerule " + name + " is currently set to: " + rule
                : "Gamerule " + name + " is now set to: " + rule), true);
        return 1;
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return dispatcher; }

    public void performPrefixedCommand(CommandSourceStack source, String command) {
        command = command.startsWith("/") ? command.substring(1) : command;
        performCommand(dispatcher.parse(command, source), command);
    }

    public void performCommand(ParseResults<CommandSourceStack> parse, String command) {
        CommandSourceStack source = parse.getSource();
        try {
            dispatcher.execute(parse);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getRawMessage().getString()));
            if (e.getInput() != null && e.getCursor() >= 0) {
                int at = Math.min(e.getInput().length(), e.getCursor());
                // Keeps the game's layout with 10 characters before the cursor, so an error at
                // cursor 15 shows "..." and then characters 5 to 14; the game also styles the
                // parts, which plain text drops.
                source.sendFailure(Component.literal((at > 10 ? "..." : "")
                        + e.getInput().substring(Math.max(0, at - 10), at) + e.getInput().substring(at) + "<--[HERE]"));
            }
        } catch (Exception e) {
            LOGGER.error("Command exception: /{}", command, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    public enum CommandSelection {
        ALL, DEDICATED, INTEGRATED
    }
}
