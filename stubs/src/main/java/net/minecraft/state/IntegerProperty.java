// Stand-in for Minecraft (host, not rebuilt): net.minecraft.state.IntegerProperty, only the members the mod calls.
package net.minecraft.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class IntegerProperty extends Property<Integer> {
	private final List<Integer> values = new ArrayList<>();

	/**
	 * Any bounds are accepted here; the game throws for a min below 0 or a max not above min.
	 */
	protected IntegerProperty(String name, int min, int max) { super(name, Integer.class); for (int i = min; i <= max; i++) values.add(i); }
	public static IntegerProperty func_177719_a(String name, int min, int max) { return new IntegerProperty(name, min, max); }
	@Override public Collection<Integer> func_177700_c() { return values; }
	@Override public String func_177702_a(Integer value) { return value.toString(); }
	@Override public Optional<Integer> func_185929_b(String value) {
		try { Integer v = Integer.valueOf(value); return values.contains(v) ? Optional.of(v) : Optional.empty(); } catch (NumberFormatException e) { return Optional.empty(); }
	}
}
