// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.tree.ArgumentCommandNode, only the members the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.ParsedArgument;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/** A node that parses a typed value with its ArgumentType and stores it under its name. */
public class ArgumentCommandNode<S, T> extends CommandNode<S> {
	private final String name;
	private final ArgumentType<T> type;
	private final SuggestionProvider<S> customSuggestions;

	public ArgumentCommandNode(String name, ArgumentType<T> type, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect,
			RedirectModifier<S> modifier, boolean forks, SuggestionProvider<S> customSuggestions) {
		super(command, requirement, redirect, modifier, forks);
		this.name = name;
		this.type = type;
		this.customSuggestions = customSuggestions;
	}

	public ArgumentType<T> getType() {
		return type;
	}

	public SuggestionProvider<S> getCustomSuggestions() {
		return customSuggestions;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getUsageText() {
		return "<" + name + ">";
	}

	@Override
	public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException {
		int start = reader.getCursor();
		T result = type.parse(reader);
		contextBuilder.withArgument(name, new ParsedArgument<>(start, reader.getCursor(), result));
		contextBuilder.withNode(this, StringRange.between(start, reader.getCursor()));
	}

	/** The custom provider when one was given with suggests, otherwise the type's own suggestions. */
	@Override
	public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException {
		return customSuggestions == null ? type.listSuggestions(context, builder) : customSuggestions.getSuggestions(context, builder);
	}

	@Override
	public Collection<String> getExamples() {
		return type.getExamples();
	}

	/**
	 * Unlike Brigadier's ArgumentCommandNode, which defines equals and hashCode from name, type,
	 * children and command, this stub defines neither, so two nodes are equal only when they are
	 * the same object.
	 */
	@Override
	public String toString() {
		return "<argument " + name + ":" + type + ">";
	}
}
