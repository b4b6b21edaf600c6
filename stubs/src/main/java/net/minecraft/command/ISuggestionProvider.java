// Stand-in for Minecraft (host, not rebuilt): net.minecraft.command.ISuggestionProvider, only the members the mod calls.
package net.minecraft.command;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface ISuggestionProvider {
	Collection<String> func_197011_j();

	/** Suggests each candidate that starts with what has been typed (ignoring case). */
	static CompletableFuture<Suggestions> func_197005_b(Iterable<String> candidates, SuggestionsBuilder builder) {
		String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
		for (String s : candidates) if (s.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(s);
		return builder.buildFuture();
	}
	static CompletableFuture<Suggestions> func_197013_a(Stream<String> candidates, SuggestionsBuilder builder) {
		String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
		candidates.filter(s -> s.toLowerCase(Locale.ROOT).startsWith(typed)).forEach(builder::suggest);
		return builder.buildFuture();
	}
	static CompletableFuture<Suggestions> func_197008_a(String[] candidates, SuggestionsBuilder builder) { return func_197005_b(Arrays.asList(candidates), builder); }
}
