// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.multiplayer.ClientSuggestionProvider, only the members the mod calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

/** Asks the server for command suggestions: the requests are recorded and answered with no suggestions. */
public class ClientSuggestionProvider {
	private final List<String> requests = new ArrayList<>();

	public CompletableFuture<Suggestions> func_197009_a(CommandContext<?> context, SuggestionsBuilder builder) {
		requests.add(builder.getInput());
		return builder.buildFuture();
	}
	public List<String> requests() { return requests; }
}
