// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.context.SuggestionContext, only the members the mod calls.
package com.mojang.brigadier.context;

import com.mojang.brigadier.tree.CommandNode;

/** The node whose children may complete the input at a cursor, and where that completion starts. */
public class SuggestionContext<S> {
	public final CommandNode<S> parent;
	public final int startPos;

	public SuggestionContext(CommandNode<S> parent, int startPos) {
		this.parent = parent;
		this.startPos = startPos;
	}
}
