// Stand-in for Mojang library (small working replacement): com.mojang.serialization.codecs.RecordCodecBuilder, only the members the mod calls.
package com.mojang.serialization.codecs;

import com.mojang.datafixers.util.Function5;
import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * One field of a record type O (its map codec and its getter). create() groups fields and a
 * constructor into a codec: decoding reads every field and calls the constructor, encoding writes
 * every field through its getter.
 */
public final class RecordCodecBuilder<O, F> {
	private final Function<O, F> getter;
	private final MapCodec<F> codec;

	public RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
		this.getter = getter;
		this.codec = codec;
	}

	public static <O> Codec<O> create(Function<Instance<O>, ? extends RecordCodecBuilder<O, O>> builder) {
		RecordCodecBuilder<O, O> record = builder.apply(new Instance<>());
		return record.codec.codec();
	}

	private static <O> RecordCodecBuilder<O, O> record(List<RecordCodecBuilder<O, ?>> fields, Function<Object[], O> constructor) {
		return new RecordCodecBuilder<>(Function.identity(), new MapCodec<O>() {
			// A field that fails makes its codec throw, ending the decode at once; the library's
			// decode returns failures in a DataResult instead.
			@Override
			public O decode(Map<String, ?> data) {
				Object[] values = new Object[fields.size()];
				for (int i = 0; i < values.length; i++) values[i] = fields.get(i).codec.decode(data);
				return constructor.apply(values);
			}

			@Override
			public void encode(O value, Map<String, Object> out) {
				for (RecordCodecBuilder<O, ?> field : fields) field.write(value, out);
			}
		});
	}

	private void write(O record, Map<String, Object> out) {
		codec.encode(getter.apply(record), out);
	}

	public static final class Instance<O> {
		/**
		 * This stub offers only five- and six-field groups, while the library's Instance has group
		 * for one to sixteen fields.
		 */
		public <T1, T2, T3, T4, T5> P5<O, T1, T2, T3, T4, T5> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
				RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5) {
			return new P5<>(Arrays.asList(t1, t2, t3, t4, t5));
		}

		public <T1, T2, T3, T4, T5, T6> P6<O, T1, T2, T3, T4, T5, T6> group(RecordCodecBuilder<O, T1> t1, RecordCodecBuilder<O, T2> t2,
				RecordCodecBuilder<O, T3> t3, RecordCodecBuilder<O, T4> t4, RecordCodecBuilder<O, T5> t5, RecordCodecBuilder<O, T6> t6) {
			return new P6<>(Arrays.asList(t1, t2, t3, t4, t5, t6));
		}
	}

	public static final class P5<O, T1, T2, T3, T4, T5> {
		private final List<RecordCodecBuilder<O, ?>> fields;

		P5(List<RecordCodecBuilder<O, ?>> fields) {
			this.fields = fields;
		}

		/**
		 * The instance argument goes unused here, unlike the library, where it combines the
		 * fields.
		 */
		@SuppressWarnings("unchecked")
		public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function5<T1, T2, T3, T4, T5, O> function) {
			return record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4]));
		}
	}

	public static final class P6<O, T1, T2, T3, T4, T5, T6> {
		private final List<RecordCodecBuilder<O, ?>> fields;

		P6(List<RecordCodecBuilder<O, ?>> fields) {
			this.fields = fields;
		}

		@SuppressWarnings("unchecked")
		public RecordCodecBuilder<O, O> apply(Instance<O> instance, Function6<T1, T2, T3, T4, T5, T6, O> function) {
			return record(fields, v -> function.apply((T1) v[0], (T2) v[1], (T3) v[2], (T4) v[3], (T5) v[4], (T6) v[5]));
		}
	}
}
