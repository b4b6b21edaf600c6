// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.tree.LiteralCommandNode, only the members the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/** A node matching one exact word. */
public class LiteralCommandNode<S> extends CommandNode<S> {
	private final String literal;

	public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement, CommandNode<S> redirect, RedirectModifier<S> modifier, boolean forks) {
		super(command, requirement, redirect, modifier, forks);
		this.literal = literal;
	}

	public String getLiteral() {
		return literal;
	}

	@Override
	public String getName() {
		return literal;
	}

	/** Consumes the word if the input has it here as a whole word, otherwise fails without moving. */
	@Override
	public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException {
		int start = reader.getCursor();
		int end = start + literal.length();
		String input = reader.getString();
		if (end <= input.length() && input.startsWith(literal, start) && (end == input.length() || input.charAt(end) == ' ')) {
			reader.setCursor(end);
			contextBuilder.withNode(this, StringRange.between(start, end));
			return;
		}
		throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.literalIncorrect().createWithContext(reader, literal);
	}

	@Override
	public CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) {
		if (literal.toLowerCase(Locale.ROOT).startsWith(builder.getRemainingLowerCase())) return builder.suggest(literal).buildFuture();
		return Suggestions.empty();
	}

	@Override
	public String getUsageText() {
		return literal;
	}

	@Override
	public Collection<String> getExamples() {
		return Collections.singleton(literal);
	}

	/**
	 * Brigadier's LiteralCommandNode defines equals and hashCode from the literal, children and
	 * command; this stub defines neither, so separately built nodes for the same word are never
	 * equal.
	 */
	@Override
	public String toString() {
		return "<literal " + literal + ">";
	}
}
