// Stand-in for Forge (host, not rebuilt): net.minecraftforge.common.capabilities.Capability, only the members the mod calls.
package net.minecraftforge.common.capabilities;

import java.util.function.Supplier;
import net.minecraftforge.common.util.LazyOptional;

// A named kind of attachable data; orEmpty hands out the instance when asked for this capability.
public class Capability<T> {
	private final String name;

	public Capability(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) {
		return this == toCheck ? inst.cast() : LazyOptional.empty();
	}

	public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, Supplier<T> inst) {
		return orEmpty(toCheck, LazyOptional.of(inst));
	}
}
