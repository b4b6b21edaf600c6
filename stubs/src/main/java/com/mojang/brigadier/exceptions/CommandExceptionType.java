// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.exceptions.CommandExceptionType, only the members the mod calls.
package com.mojang.brigadier.exceptions;

/** Marker for the kinds of syntax error; an exception remembers the type that made it. */
public interface CommandExceptionType {
}
