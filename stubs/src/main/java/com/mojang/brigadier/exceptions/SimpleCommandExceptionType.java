// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.exceptions.SimpleCommandExceptionType, only the members the mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

/** An error type with a fixed message. */
public class SimpleCommandExceptionType implements CommandExceptionType {
	private final Message message;

	public SimpleCommandExceptionType(Message message) {
		this.message = message;
	}

	public CommandSyntaxException create() {
		return new CommandSyntaxException(this, message);
	}

	public CommandSyntaxException createWithContext(StringReader reader) {
		return new CommandSyntaxException(this, message, reader.getString(), reader.getCursor());
	}

	@Override
	public String toString() {
		return message.getString();
	}
}
