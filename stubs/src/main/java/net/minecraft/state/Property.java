// Stand-in for Minecraft (host, not rebuilt): net.minecraft.state.Property, only the members the mod calls.
package net.minecraft.state;

import java.util.Collection;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
	private final String name;
	private final Class<T> valueClass;

	protected Property(String name, Class<T> valueClass) { this.name = name; this.valueClass = valueClass; }
	public String func_177701_a() { return name; }
	public abstract Collection<T> func_177700_c();
	public abstract String func_177702_a(T value);
	public abstract Optional<T> func_185929_b(String value);
	@Override public String toString() { return name; }
}
