// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.arguments.BoolArgumentType, only the members the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;

/** true or false. */
public class BoolArgumentType implements ArgumentType<Boolean> {
	private BoolArgumentType() {
	}

	public static BoolArgumentType bool() {
		return new BoolArgumentType();
	}

	public static boolean getBool(CommandContext<?> context, String name) {
		return context.getArgument(name, Boolean.class);
	}

	@Override
	public Boolean parse(StringReader reader) throws CommandSyntaxException {
		return reader.readBoolean();
	}

	/** Whichever of true and false starts with what is typed. */
	@Override
	public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		if ("true".startsWith(builder.getRemainingLowerCase())) builder.suggest("true");
		if ("false".startsWith(builder.getRemainingLowerCase())) builder.suggest("false");
		return builder.buildFuture();
	}

	@Override
	public Collection<String> getExamples() {
		return Arrays.asList("true", "false");
	}

	@Override
	public String toString() {
		return "bool()";
	}
}
