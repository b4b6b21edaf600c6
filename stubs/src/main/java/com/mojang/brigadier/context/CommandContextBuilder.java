// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.context.CommandContextBuilder, only the members the mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.RedirectModifier;
import com.mojang.brigadier.tree.CommandNode;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Collects what parsing matches; build(input) turns it into the CommandContext a command runs with. */
public class CommandContextBuilder<S> {
	private final Map<String, ParsedArgument<S, ?>> arguments = new LinkedHashMap<>();
	private final CommandNode<S> rootNode;
	private final List<ParsedCommandNode<S>> nodes = new ArrayList<>();
	private final CommandDispatcher<S> dispatcher;
	private S source;
	private Command<S> command;
	private CommandContextBuilder<S> child;
	private StringRange range;
	private RedirectModifier<S> modifier;
	private boolean forks;

	public CommandContextBuilder(CommandDispatcher<S> dispatcher, S source, CommandNode<S> rootNode, int start) {
		this.dispatcher = dispatcher;
		this.source = source;
		this.rootNode = rootNode;
		this.range = StringRange.at(start);
	}

	public CommandContextBuilder<S> withSource(S source) {
		this.source = source;
		return this;
	}

	public S getSource() {
		return source;
	}

	public CommandNode<S> getRootNode() {
		return rootNode;
	}

	public CommandContextBuilder<S> withArgument(String name, ParsedArgument<S, ?> argument) {
		arguments.put(name, argument);
		return this;
	}

	public Map<String, ParsedArgument<S, ?>> getArguments() {
		return arguments;
	}

	public CommandContextBuilder<S> withCommand(Command<S> command) {
		this.command = command;
		return this;
	}

	/** Records a matched node; the context's span grows to cover it and takes over its redirect behaviour. */
	public CommandContextBuilder<S> withNode(CommandNode<S> node, StringRange range) {
		nodes.add(new ParsedCommandNode<>(node, range));
		this.range = StringRange.encompassing(this.range, range);
		this.modifier = node.getRedirectModifier();
		this.forks = node.isFork();
		return this;
	}

	public CommandContextBuilder<S> copy() {
		CommandContextBuilder<S> copy = new CommandContextBuilder<>(dispatcher, source, rootNode, range.getStart());
		copy.command = command;
		copy.arguments.putAll(arguments);
		copy.nodes.addAll(nodes);
		copy.child = child;
		copy.range = range;
		copy.forks = forks;
		copy.modifier = modifier;
		return copy;
	}

	public CommandContextBuilder<S> withChild(CommandContextBuilder<S> child) {
		this.child = child;
		return this;
	}

	public CommandContextBuilder<S> getChild() {
		return child;
	}

	public CommandContextBuilder<S> getLastChild() {
		CommandContextBuilder<S> last = this;
		while (last.child != null) last = last.child;
		return last;
	}

	public Command<S> getCommand() {
		return command;
	}

	public List<ParsedCommandNode<S>> getNodes() {
		return nodes;
	}

	public CommandDispatcher<S> getDispatcher() {
		return dispatcher;
	}

	public StringRange getRange() {
		return range;
	}

	public CommandContext<S> build(String input) {
		return new CommandContext<>(source, input, new LinkedHashMap<>(arguments), command, rootNode, new ArrayList<>(nodes), range,
				child == null ? null : child.build(input), modifier, forks);
	}

	/**
	 * Finds the node whose children complete the input at cursor: the last node that ends before
	 * the cursor (completion starts one past its end, after the separator), or the node in front of
	 * the one the cursor sits in (completion starts where that one starts).
	 */
	public SuggestionContext<S> findSuggestionContext(int cursor) {
		if (cursor < range.getStart()) throw new IllegalArgumentException("Can't find node before cursor");
		if (cursor > range.getEnd()) {
			if (child != null) return child.findSuggestionContext(cursor);
			if (nodes.isEmpty()) return new SuggestionContext<>(rootNode, range.getStart());
			ParsedCommandNode<S> last = nodes.get(nodes.size() - 1);
			return new SuggestionContext<>(last.getNode(), last.getRange().getEnd() + 1);
		}
		CommandNode<S> before = rootNode;
		for (ParsedCommandNode<S> parsed : nodes) {
			StringRange span = parsed.getRange();
			if (span.getStart() <= cursor && cursor <= span.getEnd()) return new SuggestionContext<>(before, span.getStart());
			before = parsed.getNode();
		}
		if (before == null) throw new IllegalArgumentException("Can't find node before cursor");
		return new SuggestionContext<>(before, range.getStart());
	}
}
