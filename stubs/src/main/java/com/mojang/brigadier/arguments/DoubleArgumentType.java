// Stand-in for Mojang library (small working replacement): com.mojang.brigadier.arguments.DoubleArgumentType, only the members the mod calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Arrays;
import java.util.Collection;

/** A double between two inclusive bounds. */
public class DoubleArgumentType implements ArgumentType<Double> {
	private final double minimum;
	private final double maximum;

	private DoubleArgumentType(double minimum, double maximum) {
		this.minimum = minimum;
		this.maximum = maximum;
	}

	public static DoubleArgumentType doubleArg() {
		return doubleArg(-Double.MAX_VALUE);
	}

	public static DoubleArgumentType doubleArg(double min) {
		return doubleArg(min, Double.MAX_VALUE);
	}

	public static DoubleArgumentType doubleArg(double min, double max) {
		return new DoubleArgumentType(min, max);
	}

	public static double getDouble(CommandContext<?> context, String name) {
		return context.getArgument(name, double.class);
	}

	public double getMinimum() {
		return minimum;
	}

	public double getMaximum() {
		return maximum;
	}

	/** Reads the number; one outside the bounds fails with the cursor back at its start. */
	@Override
	public Double parse(StringReader reader) throws CommandSyntaxException {
		int start = reader.getCursor();
		double result = reader.readDouble();
		if (result < minimum) {
			reader.setCursor(start);
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.doubleTooLow().createWithContext(reader, result, minimum);
		}
		if (result > maximum) {
			reader.setCursor(start);
			throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.doubleTooHigh().createWithContext(reader, result, maximum);
		}
		return result;
	}

	@Override
	public Collection<String> getExamples() {
		return Arrays.asList("0", "1.2", ".5", "-1", "-.5", "-1234.56");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DoubleArgumentType && ((DoubleArgumentType) o).minimum == minimum && ((DoubleArgumentType) o).maximum == maximum;
	}

	@Override
	public int hashCode() {
		return 31 * Double.hashCode(minimum) + Double.hashCode(maximum);
	}

	/**
	 * The stub always writes both bounds, while Brigadier leaves out a bound that is at its
	 * default, so doubleArg() shows both -Double.MAX_VALUE and Double.MAX_VALUE here.
	 */
	@Override
	public String toString() {
		return "doubleArg(" + minimum + ", " + maximum + ")";
	}
}
