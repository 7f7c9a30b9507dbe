// Stand-in for Brigadier's Message (not the real library): only what Unique Soul calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
