// Stand-in for Brigadier's CommandExceptionType (not the real library): only what Unique Soul calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
