// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.context.ParsedCommandNode, only the members the mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** A node matched while parsing, with the span of input it consumed. */
public class ParsedCommandNode<S> {
	private final CommandNode<S> node;
	private final StringRange range;

	public ParsedCommandNode(CommandNode<S> node, StringRange range) {
		this.node = node;
		this.range = range;
	}

	public CommandNode<S> getNode() {
		return node;
	}

	public StringRange getRange() {
		return range;
	}

	@Override
	public String toString() {
		return node + "@" + range;
	}
}
