// Stand-in for Brigadier's LiteralMessage (not the real library): only what Unique Soul calls.
package com.mojang.brigadier;

public record LiteralMessage(String getString) implements Message {
    @Override
    public String toString() { return getString; }
}
