// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.exceptions.Dynamic2CommandExceptionType, only the members the mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

/** An error type whose message is made from two values. */
public class Dynamic2CommandExceptionType implements CommandExceptionType {
	private final Function function;

	public Dynamic2CommandExceptionType(Function function) {
		this.function = function;
	}

	public CommandSyntaxException create(Object a, Object b) {
		return new CommandSyntaxException(this, function.apply(a, b));
	}

	public CommandSyntaxException createWithContext(StringReader reader, Object a, Object b) {
		return new CommandSyntaxException(this, function.apply(a, b), reader.getString(), reader.getCursor());
	}

	@FunctionalInterface
	public interface Function {
		Message apply(Object a, Object b);
	}
}
