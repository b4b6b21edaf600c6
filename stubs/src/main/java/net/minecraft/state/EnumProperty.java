// Stand-in for Minecraft (host, not rebuilt): net.minecraft.state.EnumProperty, only the members the mod calls.
package net.minecraft.state;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class EnumProperty<T extends Enum<T>> extends Property<T> {
	private final List<T> values;

	protected EnumProperty(String name, Class<T> valueClass, Collection<T> values) { super(name, valueClass); this.values = new ArrayList<>(values); }
	public static <T extends Enum<T>> EnumProperty<T> func_177709_a(String name, Class<T> clazz) { return new EnumProperty<>(name, clazz, Arrays.asList(clazz.getEnumConstants())); }
	@Override public Collection<T> func_177700_c() { return values; }
	/**
	 * Values are named by the lower-cased constant name; the game uses each value's
	 * IStringSerializable name and rejects duplicate names.
	 */
	@Override public String func_177702_a(T value) { return value.name().toLowerCase(); }
	@Override public Optional<T> func_185929_b(String value) { for (T v : values) if (func_177702_a(v).equals(value)) return Optional.of(v); return Optional.empty(); }
}
