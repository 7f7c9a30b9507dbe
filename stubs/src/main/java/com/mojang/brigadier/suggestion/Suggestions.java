// Stand-in for Brigadier's Suggestions (not the real library): only what Unique Soul calls.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for the word being typed. */
public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) {
        this.list = List.copyOf(list);
    }

    public List<String> getList() { return list; }

    public boolean isEmpty() { return list.isEmpty(); }

    @Override
    public String toString() { return "Suggestions" + list; }
}
