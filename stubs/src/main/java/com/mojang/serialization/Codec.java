// Stand-in for Mojang library (small working replacement): com.mojang.serialization.Codec, only the members the mod calls.
package com.mojang.serialization;

import java.util.Map;
import java.util.function.Function;

/**
 * Converts a value to and from plain data: numbers stay numbers, records become maps of field
 * name to plain data. Malformed data throws IllegalArgumentException.
 */
public interface Codec<A> {
	Codec<Integer> INT = number(Number::intValue);
	Codec<Float> FLOAT = number(Number::floatValue);

	A decode(Object data);

	Object encode(A value);

	/** This codec stored under name in a record. */
	default MapCodec<A> fieldOf(String name) {
		Codec<A> self = this;
		return new MapCodec<A>() {
			@Override
			public A decode(Map<String, ?> data) {
				if (!data.containsKey(name)) throw new IllegalArgumentException("No key " + name + " in " + data);
				return self.decode(data.get(name));
			}

			@Override
			public void encode(A value, Map<String, Object> out) {
				out.put(name, self.encode(value));
			}
		};
	}

	private static <N extends Number> Codec<N> number(Function<Number, N> convert) {
		return new Codec<N>() {
			@Override
			public N decode(Object data) {
				if (!(data instanceof Number)) throw new IllegalArgumentException("Not a number: " + data);
				return convert.apply((Number) data);
			}

			@Override
			public Object encode(N value) {
				return value;
			}
		};
	}
}
