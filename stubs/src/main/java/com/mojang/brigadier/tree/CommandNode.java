// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.tree.CommandNode, only the members the mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

/** A node of the command tree: a literal word or a typed argument, with its children by name. */
public abstract class CommandNode<S> {
	private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();
	private final Map<String, LiteralCommandNode<S>> literals = new LinkedHashMap<>();
	private final Map<String, ArgumentCommandNode<S, ?>> arguments = new LinkedHashMap<>();
	private final Predicate<S> requirement;
	private final CommandNode<S> redirect;
	private final RedirectModifier<S> modifier;
	private final boolean forks;
	private Command<S> command;

	protected CommandNode(Command<S> command, Predicate<S> requirement, CommandNode<S> redirect, RedirectModifier<S> modifier, boolean forks) {
		this.command = command;
		this.requirement = requirement;
		this.redirect = redirect;
		this.modifier = modifier;
		this.forks = forks;
	}

	public Command<S> getCommand() {
		return command;
	}

	public Collection<CommandNode<S>> getChildren() {
		return children.values();
	}

	public CommandNode<S> getChild(String name) {
		return children.get(name);
	}

	public CommandNode<S> getRedirect() {
		return redirect;
	}

	public RedirectModifier<S> getRedirectModifier() {
		return modifier;
	}

	public boolean isFork() {
		return forks;
	}

	public Predicate<S> getRequirement() {
		return requirement;
	}

	public boolean canUse(S source) {
		return requirement.test(source);
	}

	/**
	 * Adds a child; a child with the same name already there absorbs the new one instead (its
	 * command, if any, and its children), so registering "a b" after "a c" gives one "a".
	 */
	public void addChild(CommandNode<S> node) {
		if (node instanceof RootCommandNode) throw new UnsupportedOperationException("Cannot add a RootCommandNode as a child to any other CommandNode");
		CommandNode<S> existing = children.get(node.getName());
		if (existing != null) {
			if (node.getCommand() != null) existing.command = node.getCommand();
			for (CommandNode<S> grandchild : node.getChildren()) existing.addChild(grandchild);
			return;
		}
		children.put(node.getName(), node);
		if (node instanceof LiteralCommandNode) literals.put(node.getName(), (LiteralCommandNode<S>) node);
		else if (node instanceof ArgumentCommandNode) arguments.put(node.getName(), (ArgumentCommandNode<S, ?>) node);
	}

	/**
	 * The children worth trying at the reader: a literal equal to the next word wins alone;
	 * otherwise every argument child.
	 */
	public Collection<? extends CommandNode<S>> getRelevantNodes(StringReader input) {
		if (!literals.isEmpty()) {
			int end = input.getCursor();
			while (end < input.getTotalLength() && input.getString().charAt(end) != ' ') end++;
			LiteralCommandNode<S> literal = literals.get(input.getString().substring(input.getCursor(), end));
			if (literal != null) return Collections.singleton(literal);
		}
		return arguments.values();
	}

	public abstract String getName();

	public abstract String getUsageText();

	public abstract void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException;

	public abstract CompletableFuture<Suggestions> listSuggestions(CommandContext<S> context, SuggestionsBuilder builder) throws CommandSyntaxException;

	public abstract Collection<String> getExamples();
}
