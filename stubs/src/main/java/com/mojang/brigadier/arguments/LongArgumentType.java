// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.arguments.LongArgumentType, only the members the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Arrays;
import java.util.Collection;

/** A long between two inclusive bounds. */
public class LongArgumentType implements ArgumentType<Long> {
	private final long minimum;
	private final long maximum;

	private LongArgumentType(long minimum, long maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static LongArgumentType longArg() {
		return longArg(Long.MIN_VALUE);
	}

	public static LongArgumentType longArg(long min) {
		return longArg(min, Long.MAX_VALUE);
	}

	public static LongArgumentType longArg(long min, long max) {
		return new LongArgumentType(min, max);
	}

	public static long getLong(CommandContext<?> context, String name) {
		return context.getArgument(name, long.class);
	}

	public long getMinimum() {
		return minimum;
	}

	public long getMaximum() {
		return maximum;
	}

	/** Reads the number; one outside the bounds fails with the cursor back at its start. */
	@Override
	public Long parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		long result = reader.readLong();
		if (result < minimum) {
			reader.setCursor(start);
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.longTooLow().createWithContext(reader, result, minimum);
		}
		if (result > maximum) {
			reader.setCursor(start);
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.longTooHigh().createWithContext(reader, result, maximum);
		}
		return result;
	}

	@Override
	public Collection<String> getExamples() {
		return Arrays.asList("0", "123", "-123");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof LongArgumentType && ((LongArgumentType) o).minimum == minimum && ((LongArgumentType) o).maximum == maximum;
	}

	@Override
	public int hashCode() {
		return 31 * Long.hashCode(minimum) + Long.hashCode(maximum);
	}

	/**
	 * The stub always writes both bounds, while Brigadier leaves out bounds at their defaults:
	 * longArg() gives "longArg()" there but "longArg(-9223372036854775808, 9223372036854775807)"
	 * here.
	 */
	@Override
	public String toString() {
		return "longArg(" + minimum + ", " + maximum + ")";
	}
}
