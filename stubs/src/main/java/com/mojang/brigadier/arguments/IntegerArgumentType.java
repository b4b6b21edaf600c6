// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.arguments.IntegerArgumentType, only the members the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Arrays;
import java.util.Collection;

/** A int between two inclusive bounds. */
public class IntegerArgumentType implements ArgumentType<Integer> {
	private final int minimum;
	private final int maximum;

	private IntegerArgumentType(int minimum, int maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static IntegerArgumentType integer() {
		return integer(Integer.MIN_VALUE);
	}

	public static IntegerArgumentType integer(int min) {
		return integer(min, Integer.MAX_VALUE);
	}

	public static IntegerArgumentType integer(int min, int max) {
		return new IntegerArgumentType(min, max);
	}

	public static int getInteger(CommandContext<?> context, String name) {
		return context.getArgument(name, int.class);
	}

	public int getMinimum() {
		return minimum;
	}

	public int getMaximum() {
		return maximum;
	}

	/** Reads the number; one outside the bounds fails with the cursor back at its start. */
	@Override
	public Integer parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		int result = reader.readInt();
		if (result < minimum) {
			reader.setCursor(start);
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.integerTooLow().createWithContext(reader, result, minimum);
		}
		if (result > maximum) {
			reader.setCursor(start);
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.integerTooHigh().createWithContext(reader, result, maximum);
		}
		return result;
	}

	@Override
	public Collection<String> getExamples() {
		return Arrays.asList("0", "123", "-123");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IntegerArgumentType && ((IntegerArgumentType) o).minimum == minimum && ((IntegerArgumentType) o).maximum == maximum;
	}

	@Override
	public int hashCode() {
		return 31 * Integer.hashCode(minimum) + Integer.hashCode(maximum);
	}

	/**
	 * The stub always writes both bounds, while Brigadier leaves out bounds at their defaults:
	 * integer() gives "integer()" there but "integer(-2147483648, 2147483647)" here.
	 */
	@Override
	public String toString() {
		return "integer(" + minimum + ", " + maximum + ")";
	}
}
