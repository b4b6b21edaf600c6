// Stand-in for Mojang library (small working replacement): com.mojang.serialization.MapCodec, only the members the mod calls.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/** Reads and writes a value as entries of a map (one field, or a whole record). */
public abstract class MapCodec<A> {
	public abstract A decode(Map<String, ?> data);

	public abstract void encode(A value, Map<String, Object> out);

	/** This field of a record of type O, read from the record with getter. */
	public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
		return new RecordCodecBuilder<>(getter, this);
	}

	/** A codec whose plain data is the map itself. */
	public Codec<A> codec() {
		MapCodec<A> self = this;
		return new Codec<A>() {
			@Override
			@SuppressWarnings("unchecked")
			public A decode(Object data) {
				if (!(data instanceof Map)) throw new IllegalArgumentException("Not a map: " + data);
				return self.decode((Map<String, ?>) data);
			}

			@Override
			public Object encode(A value) {
				Map<String, Object> out = new LinkedHashMap<>();
				self.encode(value, out);
				return out;
			}
		};
	}
}
