// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.RedirectModifier, only the members the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;

/** Turns the source reaching a redirecting node into the sources the target subtree runs for. */
@FunctionalInterface
public interface RedirectModifier<S> {
	Collection<S> apply(CommandContext<S> context) throws CommandSyntaxException;
}
