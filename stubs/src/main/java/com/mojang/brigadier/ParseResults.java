// Stand-in for Brigadier's ParseResults (not the real library): only what Unique Soul calls.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.Map;

/** How far a typed line was parsed: the argument values, the command reached and the errors met. */
public class ParseResults<S> {
    final S source;
    final Map<String, Object> arguments;
    final Command<S> command;
    final int depth;
    private final StringReader reader;
    private final Map<CommandNode<S>, CommandSyntaxException> exceptions;

    ParseResults(S source, Map<String, Object> arguments, Command<S> command, int depth, StringReader reader,
                 Map<CommandNode<S>, CommandSyntaxException> exceptions) {
        this.source = source;
        this.arguments = arguments;
        this.command = command;
        this.depth = depth;
        this.reader = reader;
        this.exceptions = exceptions;
    }

    public StringReader getReader() { return reader; }

    public Map<CommandNode<S>, CommandSyntaxException> getExceptions() { return exceptions; }

    public S getSource() { return source; }
}
