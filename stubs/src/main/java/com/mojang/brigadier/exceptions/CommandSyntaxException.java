// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.exceptions.CommandSyntaxException, only the members the mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A parse or command failure carrying a message and, when known, the input and the cursor it happened at. */
public class CommandSyntaxException extends Exception {
	public static final int CONTEXT_AMOUNT = 10;
	public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();
	private final CommandExceptionType type;
	private final Message message;
	private final String input;
	private final int cursor;

	public CommandSyntaxException(CommandExceptionType type, Message message) {
		this(type, message, null, -1);
	}

	public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
		super(message.getString());
		this.type = type;
		this.message = message;
		this.input = input;
		this.cursor = cursor;
	}

	/** The message, followed by where in the input it went wrong when that is known. */
	@Override
	public String getMessage() {
		String text = message.getString();
		String context = getContext();
		return context == null ? text : text + " at position " + cursor + ": " + context;
	}

	public Message getRawMessage() {
		return message;
	}

	/** Up to ten characters before the cursor, marked with "<--[HERE]"; null without input. */
	public String getContext() {
		if (input == null || cursor < 0) return null;
		int at = Math.min(input.length(), cursor);
		StringBuilder out = new StringBuilder();
		if (at > CONTEXT_AMOUNT) out.append("...");
		out.append(input, Math.max(0, at - CONTEXT_AMOUNT), at);
		out.append("<--[HERE]");
		return out.toString();
	}

	public CommandExceptionType getType() {
		return type;
	}

	public String getInput() {
		return input;
	}

	public int getCursor() {
		return cursor;
	}
}
