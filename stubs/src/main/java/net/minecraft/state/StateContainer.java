// Stand-in for Minecraft (host, not rebuilt): net.minecraft.state.StateContainer, only the members the mod calls.
package net.minecraft.state;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class StateContainer<O, S> {
	private final O owner;
	private final S baseState;
	private final List<Property<?>> properties;

	private StateContainer(O owner, List<Property<?>> properties, Function<StateContainer<O, S>, S> factory) {
		// One state only; the game makes one per combination of values.
		this.owner = owner; this.properties = Collections.unmodifiableList(properties); this.baseState = factory.apply(this);
	}
	public S func_177621_b() { return baseState; }
	public List<Property<?>> func_177623_d() { return properties; }
	public Property<?> func_185920_a(String name) { for (Property<?> p : properties) if (p.func_177701_a().equals(name)) return p; return null; }

	public static class Builder<O, S> {
		private final O owner;
		private final List<Property<?>> properties = new ArrayList<>();

		public Builder(O owner) { this.owner = owner; }
		/**
		 * Repeats are dropped; the game throws on a repeated name.
		 */
		public Builder<O, S> func_206894_a(Property<?>... props) { for (Property<?> p : props) if (!properties.contains(p)) properties.add(p); return this; }
		public StateContainer<O, S> func_235882_a_(Function<StateContainer<O, S>, S> factory) { return new StateContainer<>(owner, properties, factory); }
	}
}
