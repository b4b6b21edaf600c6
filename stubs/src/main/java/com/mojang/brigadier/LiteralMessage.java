// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.LiteralMessage, only the members the mod calls.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
	private final String string;

	public LiteralMessage(String string) {
		this.string = string;
	}

	@Override
	public String getString() {
		return string;
	}

	@Override
	public String toString() {
		return string;
	}
}
