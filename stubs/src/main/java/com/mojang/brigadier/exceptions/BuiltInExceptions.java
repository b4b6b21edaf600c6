// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.exceptions.BuiltInExceptions, only the members the mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/** The errors the reader, the argument types and the dispatcher raise themselves. */
public class BuiltInExceptions {
	private static Dynamic2CommandExceptionType bound(String what, String relation) {
		return new Dynamic2CommandExceptionType((found, limit) -> new LiteralMessage(what + " must not be " + relation + " " + limit + ", found " + found));
	}

	private static DynamicCommandExceptionType invalid(String what) {
		return new DynamicCommandExceptionType(value -> new LiteralMessage("Invalid " + what + " '" + value + "'"));
	}

	private static SimpleCommandExceptionType simple(String text) {
		return new SimpleCommandExceptionType(new LiteralMessage(text));
	}

	private static final Dynamic2CommandExceptionType DOUBLE_TOO_LOW = bound("Double", "less than");
	private static final Dynamic2CommandExceptionType DOUBLE_TOO_HIGH = bound("Double", "more than");
	private static final Dynamic2CommandExceptionType FLOAT_TOO_LOW = bound("Float", "less than");
	private static final Dynamic2CommandExceptionType FLOAT_TOO_HIGH = bound("Float", "more than");
	private static final Dynamic2CommandExceptionType INTEGER_TOO_LOW = bound("Integer", "less than");
	private static final Dynamic2CommandExceptionType INTEGER_TOO_HIGH = bound("Integer", "more than");
	private static final Dynamic2CommandExceptionType LONG_TOO_LOW = bound("Long", "less than");
	private static final Dynamic2CommandExceptionType LONG_TOO_HIGH = bound("Long", "more than");
	private static final DynamicCommandExceptionType LITERAL_INCORRECT = new DynamicCommandExceptionType(expected -> new LiteralMessage("Expected literal " + expected));
	private static final SimpleCommandExceptionType READER_EXPECTED_START_OF_QUOTE = simple("Expected quote to start a string");
	private static final SimpleCommandExceptionType READER_EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
	private static final DynamicCommandExceptionType READER_INVALID_ESCAPE = new DynamicCommandExceptionType(c -> new LiteralMessage("Invalid escape sequence '" + c + "' in quoted string"));
	private static final DynamicCommandExceptionType READER_INVALID_BOOL = invalid("bool, expected true or false but found");
	private static final DynamicCommandExceptionType READER_INVALID_INT = invalid("integer");
	private static final SimpleCommandExceptionType READER_EXPECTED_INT = simple("Expected integer");
	private static final DynamicCommandExceptionType READER_INVALID_LONG = invalid("long");
	private static final SimpleCommandExceptionType READER_EXPECTED_LONG = simple("Expected long");
	private static final DynamicCommandExceptionType READER_INVALID_DOUBLE = invalid("double");
	private static final SimpleCommandExceptionType READER_EXPECTED_DOUBLE = simple("Expected double");
	private static final DynamicCommandExceptionType READER_INVALID_FLOAT = invalid("float");
	private static final SimpleCommandExceptionType READER_EXPECTED_FLOAT = simple("Expected float");
	private static final SimpleCommandExceptionType READER_EXPECTED_BOOL = simple("Expected bool");
	private static final DynamicCommandExceptionType READER_EXPECTED_SYMBOL = new DynamicCommandExceptionType(symbol -> new LiteralMessage("Expected '" + symbol + "'"));
	/**
	 * The library words this error as just "Unknown command", so text matched against the
	 * library's message will not match this stub's.
	 */
	private static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_COMMAND = simple("Unknown or incomplete command");
	private static final SimpleCommandExceptionType DISPATCHER_UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
	private static final SimpleCommandExceptionType DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR = simple("Expected whitespace to end one argument, but found trailing data");
	private static final DynamicCommandExceptionType DISPATCHER_PARSE_EXCEPTION = new DynamicCommandExceptionType(message -> new LiteralMessage("Could not parse command: " + message));

	public Dynamic2CommandExceptionType doubleTooLow() { return DOUBLE_TOO_LOW; }
	public Dynamic2CommandExceptionType doubleTooHigh() { return DOUBLE_TOO_HIGH; }
	public Dynamic2CommandExceptionType floatTooLow() { return FLOAT_TOO_LOW; }
	public Dynamic2CommandExceptionType floatTooHigh() { return FLOAT_TOO_HIGH; }
	public Dynamic2CommandExceptionType integerTooLow() { return INTEGER_TOO_LOW; }
	public Dynamic2CommandExceptionType integerTooHigh() { return INTEGER_TOO_HIGH; }
	public Dynamic2CommandExceptionType longTooLow() { return LONG_TOO_LOW; }
	public Dynamic2CommandExceptionType longTooHigh() { return LONG_TOO_HIGH; }
	public DynamicCommandExceptionType literalIncorrect() { return LITERAL_INCORRECT; }
	public SimpleCommandExceptionType readerExpectedStartOfQuote() { return READER_EXPECTED_START_OF_QUOTE; }
	public SimpleCommandExceptionType readerExpectedEndOfQuote() { return READER_EXPECTED_END_OF_QUOTE; }
	public DynamicCommandExceptionType readerInvalidEscape() { return READER_INVALID_ESCAPE; }
	public DynamicCommandExceptionType readerInvalidBool() { return READER_INVALID_BOOL; }
	public DynamicCommandExceptionType readerInvalidInt() { return READER_INVALID_INT; }
	public SimpleCommandExceptionType readerExpectedInt() { return READER_EXPECTED_INT; }
	public DynamicCommandExceptionType readerInvalidLong() { return READER_INVALID_LONG; }
	public SimpleCommandExceptionType readerExpectedLong() { return READER_EXPECTED_LONG; }
	public DynamicCommandExceptionType readerInvalidDouble() { return READER_INVALID_DOUBLE; }
	public SimpleCommandExceptionType readerExpectedDouble() { return READER_EXPECTED_DOUBLE; }
	public DynamicCommandExceptionType readerInvalidFloat() { return READER_INVALID_FLOAT; }
	public SimpleCommandExceptionType readerExpectedFloat() { return READER_EXPECTED_FLOAT; }
	public SimpleCommandExceptionType readerExpectedBool() { return READER_EXPECTED_BOOL; }
	public DynamicCommandExceptionType readerExpectedSymbol() { return READER_EXPECTED_SYMBOL; }
	public SimpleCommandExceptionType dispatcherUnknownCommand() { return DISPATCHER_UNKNOWN_COMMAND; }
	public SimpleCommandExceptionType dispatcherUnknownArgument() { return DISPATCHER_UNKNOWN_ARGUMENT; }
	public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() { return DISPATCHER_EXPECTED_ARGUMENT_SEPARATOR; }
	public DynamicCommandExceptionType dispatcherParseException() { return DISPATCHER_PARSE_EXCEPTION; }
}
