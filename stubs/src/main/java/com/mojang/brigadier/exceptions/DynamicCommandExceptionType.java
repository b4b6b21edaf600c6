// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.exceptions.DynamicCommandExceptionType, only the members the mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;
import java.util.function.Function;

/** An error type whose message is made from one value. */
public class DynamicCommandExceptionType implements CommandExceptionType {
	private final Function<Object, Message> function;

	public DynamicCommandExceptionType(Function<Object, Message> function) {
		this.function = function;
	}

	public CommandSyntaxException create(Object arg) {
		return new CommandSyntaxException(this, function.apply(arg));
	}

	public CommandSyntaxException createWithContext(StringReader reader, Object arg) {
		return new CommandSyntaxException(this, function.apply(arg), reader.getString(), reader.getCursor());
	}
}
