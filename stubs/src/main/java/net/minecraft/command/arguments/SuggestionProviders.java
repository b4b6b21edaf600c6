// Stand-in for Minecraft (host, not rebuilt): net.minecraft.command.arguments.SuggestionProviders, only the members the mod calls.
package net.minecraft.command.arguments;

import com.mojang.brigadier.suggestion.SuggestionProvider;
import net.minecraft.command.ISuggestionProvider;

public class SuggestionProviders {
	/** Marks an argument whose suggestions are asked of the server. */
	public static final SuggestionProvider<ISuggestionProvider> field_197502_a = (ctx, builder) -> builder.buildFuture();
}
