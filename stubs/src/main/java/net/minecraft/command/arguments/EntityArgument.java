// Stand-in for Minecraft (host, not rebuilt): net.minecraft.command.arguments.EntityArgument, only the members the mod calls.
package net.minecraft.command.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.arguments.ArgumentType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.command.CommandSource;
import net.minecraft.command.ISuggestionProvider;
import net.minecraft.entity.player.ServerPlayerEntity;

/** A player or entity target, one or many. */
public class EntityArgument implements ArgumentType<EntitySelector> {
	private final boolean single, playersOnly;

	protected EntityArgument(boolean single, boolean playersOnly) { this.single = single; this.playersOnly = playersOnly; }

	public static EntityArgument func_197094_d() { return new EntityArgument(false, true); }
	public static EntityArgument func_197096_c() { return new EntityArgument(true, true); }

	public static ServerPlayerEntity func_197089_d(CommandContext<CommandSource> ctx, String name) throws CommandSyntaxException {
		return ctx.getArgument(name, EntitySelector.class).func_197347_c(ctx.getSource());
	}
	public static Collection<ServerPlayerEntity> func_197090_e(CommandContext<CommandSource> ctx, String name) throws CommandSyntaxException {
		List<ServerPlayerEntity> list = ctx.getArgument(name, EntitySelector.class).func_197342_d(ctx.getSource());
		if (list.isEmpty()) throw EntitySelector.NO_PLAYER.create();
		return list;
	}

	@Override public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		EntitySelector s = new EntitySelectorParser(reader).func_201345_m();
		if (s.limit > 1 && single) { reader.setCursor(start); throw (playersOnly ? EntitySelector.TOO_MANY_PLAYERS : EntitySelector.TOO_MANY_ENTITIES).createWithContext(reader); }
		if (s.includesEntities && playersOnly && !s.self) { reader.setCursor(start); throw EntitySelector.ONLY_PLAYERS.createWithContext(reader); }
		return s;
	}
	/**
	 * This stub offers the selector names to every source and never completes bracket options.
	 * Minecraft offers selectors only to sources with permission level 2 and also suggests the
	 * options inside brackets.
	 */
	@Override public <S> CompletableFuture<Suggestions> listSuggestions(CommandContext<S> ctx, SuggestionsBuilder builder) {
		List<String> names = new ArrayList<>();
		if (ctx.getSource() instanceof ISuggestionProvider) names.addAll(((ISuggestionProvider) ctx.getSource()).func_197011_j());
		names.add("@p"); names.add("@a"); names.add("@r"); names.add("@s");
		if (!playersOnly) names.add("@e");
		return ISuggestionProvider.func_197005_b(names, builder);
	}
}
