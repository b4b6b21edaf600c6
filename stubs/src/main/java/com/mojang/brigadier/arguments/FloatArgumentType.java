// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.arguments.FloatArgumentType, only the members the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Arrays;
import java.util.Collection;

/** A float between two inclusive bounds. */
public class FloatArgumentType implements ArgumentType<Float> {
	private final float minimum;
	private final float maximum;

	private FloatArgumentType(float minimum, float maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static FloatArgumentType floatArg() {
		return floatArg(-Float.MAX_VALUE);
	}

	public static FloatArgumentType floatArg(float min) {
		return floatArg(min, Float.MAX_VALUE);
	}

	public static FloatArgumentType floatArg(float min, float max) {
		return new FloatArgumentType(min, max);
	}

	public static float getFloat(CommandContext<?> context, String name) {
		return context.getArgument(name, float.class);
	}

	public float getMinimum() {
		return minimum;
	}

	public float getMaximum() {
		return maximum;
	}

	/** Reads the number; one outside the bounds fails with the cursor back at its start. */
	@Override
	public Float parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		float result = reader.readFloat();
		if (result < minimum) {
			reader.setCursor(start);
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.floatTooLow().createWithContext(reader, result, minimum);
		}
		if (result > maximum) {
			reader.setCursor(start);
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.floatTooHigh().createWithContext(reader, result, maximum);
		}
		return result;
	}

	@Override
	public Collection<String> getExamples() {
		return Arrays.asList("0", "1.2", ".5", "-1", "-.5", "-1234.56");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FloatArgumentType && ((FloatArgumentType) o).minimum == minimum && ((FloatArgumentType) o).maximum == maximum;
	}

	@Override
	public int hashCode() {
		return 31 * Float.hashCode(minimum) + Float.hashCode(maximum);
	}

	/**
	 * The stub always writes both bounds, while Brigadier leaves out a bound that is at its
	 * default, so floatArg() shows both -Float.MAX_VALUE and Float.MAX_VALUE here.
	 */
	@Override
	public String toString() {
		return "floatArg(" + minimum + ", " + maximum + ")";
	}
}
