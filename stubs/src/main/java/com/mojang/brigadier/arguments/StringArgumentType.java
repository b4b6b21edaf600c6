// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.arguments.StringArgumentType, only the members the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;

/** Text: one unquoted word, a word or quoted phrase, or everything to the end of the line. */
public class StringArgumentType implements ArgumentType<String> {
	private final StringType type;

	private StringArgumentType(StringType type) {
		this.type = type;
	}

	public static StringArgumentType word() {
		return new StringArgumentType(StringType.SINGLE_WORD);
	}

	public static StringArgumentType string() {
		return new StringArgumentType(StringType.QUOTABLE_PHRASE);
	}

	public static StringArgumentType greedyString() {
		return new StringArgumentType(StringType.GREEDY_PHRASE);
	}

	public static String getString(CommandContext<?> context, String name) {
		return context.getArgument(name, String.class);
	}

	public StringType getType() {
		return type;
	}

	@Override
	public String parse(StringReader reader) throws CommandSyntaxException {
		switch (type) {
		case GREEDY_PHRASE:
			String rest = reader.getRemaining();
			reader.setCursor(reader.getTotalLength());
			return rest;
		case SINGLE_WORD:
			return reader.readUnquotedString();
		default:
			return reader.readString();
		}
	}

	@Override
	public Collection<String> getExamples() {
		return type.getExamples();
	}

	@Override
	public String toString() {
		return "string()";
	}

	public enum StringType {
		SINGLE_WORD("word", "words_with_underscores"),
		QUOTABLE_PHRASE("\"quoted phrase\"", "word", "\"\""),
		GREEDY_PHRASE("word", "words with spaces", "\"and symbols\"");

		private final Collection<String> examples;

		StringType(String... examples) {
			this.examples = java.util.Arrays.asList(examples);
		}

		public Collection<String> getExamples() {
			return examples;
		}
	}
}
