// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.context.ParsedArgument, only the members the mod calls.
package com.mojang.brigadier.context;

/** The value an argument node parsed, with where it was in the input. */
public class ParsedArgument<S, T> {
	private final StringRange range;
	private final T result;

	public ParsedArgument(int start, int end, T result) {
		this.range = StringRange.between(start, end);
		this.result = result;
	}

	public StringRange getRange() {
		return range;
	}

	public T getResult() {
		return result;
	}
}
