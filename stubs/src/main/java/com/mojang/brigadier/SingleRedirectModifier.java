// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.SingleRedirectModifier, only the members the mod calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface SingleRedirectModifier<S> {
	S apply(CommandContext<S> context) throws CommandSyntaxException;
}
