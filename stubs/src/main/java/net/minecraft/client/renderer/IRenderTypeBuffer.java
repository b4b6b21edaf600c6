// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.IRenderTypeBuffer, only the members the mod calls.
package net.minecraft.client.renderer;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.blaze3d.vertex.IVertexBuilder;

/** Hands out a vertex builder per render type. */
public interface IRenderTypeBuffer {
	IVertexBuilder getBuffer(RenderType type);

	static IRenderTypeBuffer.Impl func_228455_a_(BufferBuilder fallback) { return func_228456_a_(new HashMap<>(), fallback); }
	static IRenderTypeBuffer.Impl func_228456_a_(Map<RenderType, BufferBuilder> fixed, BufferBuilder fallback) { return new Impl(fallback, fixed); }

	/** Buffers per render type: fixed ones from the map, the rest share the fallback. Finishing a type ends its batch (drawing does nothing). */
	class Impl implements IRenderTypeBuffer {
		protected final BufferBuilder field_228457_a_;
		protected final Map<RenderType, BufferBuilder> field_228458_b_;
		protected Optional<RenderType> field_228459_c_ = Optional.empty();

		protected Impl(BufferBuilder fallback, Map<RenderType, BufferBuilder> fixed) { this.field_228457_a_ = fallback; this.field_228458_b_ = fixed; }

		@Override
		public IVertexBuilder getBuffer(RenderType type) {
			Optional<RenderType> current = Optional.of(type);
			BufferBuilder builder = field_228458_b_.getOrDefault(type, field_228457_a_);
			if (!field_228459_c_.equals(current)) {
				if (field_228459_c_.isPresent() && !field_228458_b_.containsKey(field_228459_c_.get())) func_228462_a_(field_228459_c_.get());
				if (!builder.func_227834_j_()) builder.func_181668_a(type.func_228664_q_(), type.func_228663_p_());
				field_228459_c_ = current;
			}
			return builder;
		}
		/** Finishes every batch. */
		public void func_228461_a_() {
			field_228459_c_.ifPresent(type -> { if (getBuffer(type) == field_228457_a_) func_228462_a_(type); });
			for (RenderType type : field_228458_b_.keySet()) func_228462_a_(type);
		}
		/** Finishes the batch of one render type. */
		public void func_228462_a_(RenderType type) {
			BufferBuilder builder = field_228458_b_.getOrDefault(type, field_228457_a_);
			boolean current = field_228459_c_.equals(Optional.of(type));
			if (current || builder != field_228457_a_) {
				if (builder.func_227834_j_()) type.func_228631_a_(builder, 0, 0, 0);
				if (current) field_228459_c_ = Optional.empty();
			}
		}
	}
}
