// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.RenderType, only the members the mod calls.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;

/** A named render state: vertex format, draw mode, buffer size and the states set up around a draw. */
public abstract class RenderType extends RenderState {
	private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
	private final VertexFormat field_228590_V_;
	private final int field_228591_W_;
	private final int field_228592_X_;
	private final boolean field_228593_Y_;
	private final boolean field_228594_Z_;

	public RenderType(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setup, Runnable clear) {
		super(name, setup, clear);
		this.field_228590_V_ = format; this.field_228591_W_ = drawMode; this.field_228592_X_ = bufferSize;
		this.field_228593_Y_ = useDelegate; this.field_228594_Z_ = needsSorting;
	}

	public static RenderType.Type func_228633_a_(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, RenderType.State state) {
		return new Type(name, format, drawMode, bufferSize, useDelegate, needsSorting, state);
	}
	public static RenderType.Type func_228632_a_(String name, VertexFormat format, int drawMode, int bufferSize, RenderType.State state) {
		return func_228633_a_(name, format, drawMode, bufferSize, false, false, state);
	}
	private static RenderType entity(String name, ResourceLocation texture, boolean sorting, TransparencyState transparency) {
		// Entity types are cached by name and texture, and only the texture, transparency, sorting
		// and outline flag are set. The lighting, overlay and cull states stay at the builder
		// defaults. So in this stub a no_cull or z_offset type draws with the same states as a
		// plain cutout one, unlike Minecraft, whose entity types set those states for each kind.
		return CACHE.computeIfAbsent(name + ":" + texture, k -> func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 256, true, sorting,
				State.func_228694_a_().func_228724_a_(new TextureState(texture, false, false)).func_228726_a_(transparency).func_228728_a_(true)));
	}
	private static RenderType block(String name) {
		// Every block layer gets the same buffer size and default states, with no sorting, unlike
		// Minecraft, where translucent blocks are blended and sorted and each layer has its own
		// buffer size.
		return CACHE.computeIfAbsent(name, k -> func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 2097152, true, false, State.func_228694_a_().func_228728_a_(true)));
	}

	public static RenderType func_228639_c_() { return block("solid"); }
	public static RenderType func_228641_d_() { return block("cutout_mipped"); }
	public static RenderType func_228643_e_() { return block("cutout"); }
	public static RenderType func_228645_f_() { return block("translucent"); }
	public static RenderType func_228634_a_(ResourceLocation texture) { return entity("entity_solid", texture, false, field_228510_b_); }
	public static RenderType func_228638_b_(ResourceLocation texture) { return entity("entity_cutout", texture, false, field_228510_b_); }
	public static RenderType func_228640_c_(ResourceLocation texture) { return entity("entity_cutout_no_cull", texture, false, field_228510_b_); }
	public static RenderType func_228642_d_(ResourceLocation texture) { return entity("entity_cutout_no_cull_z_offset", texture, false, field_228510_b_); }
	public static RenderType func_228644_e_(ResourceLocation texture) { return entity("entity_translucent", texture, true, field_228515_g_); }
	public static RenderType func_228647_g_(ResourceLocation texture) { return entity("entity_smooth_cutout", texture, false, field_228510_b_); }
	public static RenderType func_228650_h_(ResourceLocation texture) { return entity("eyes", texture, false, field_228511_c_); }
	public static RenderType func_228652_i_(ResourceLocation texture) { return entity("entity_translucent_cull", texture, true, field_228515_g_); }
	public static RenderType func_239263_a_(ResourceLocation texture) { return entity("armor_cutout_no_cull", texture, false, field_228510_b_); }
	public static RenderType func_239267_e_(ResourceLocation texture) { return entity("entity_translucent_cull", texture, true, field_228515_g_); }

	public static RenderType func_239268_f_(ResourceLocation texture) { return entity("item_entity_translucent_cull", texture, true, field_228515_g_); }

	public VertexFormat func_228663_p_() { return field_228590_V_; }
	public int func_228664_q_() { return field_228591_W_; }
	public int func_228662_o_() { return field_228592_X_; }
	public boolean func_230041_s_() { return field_228594_Z_; }
	public boolean isUseDelegate() { return field_228593_Y_; }
	/** Draws the finished buffer (drawing does nothing; the batch is taken out of the builder). */
	public void func_228631_a_(BufferBuilder buffer, int cameraX, int cameraY, int cameraZ) {
		if (buffer.func_227834_j_()) {
			buffer.func_178977_d();
			func_228547_a_();
			WorldVertexBufferUploader.func_181679_a(buffer);
			func_228549_b_();
		}
	}
	@Override public boolean equals(Object o) { return this == o; }
	@Override public int hashCode() { return System.identityHashCode(this); }

	/** A render type built from a State. */
	public static final class Type extends RenderType {
		private final State state;

		Type(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, State state) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting,
					() -> state.states.forEach(RenderState::func_228547_a_), () -> state.states.forEach(RenderState::func_228549_b_));
			this.state = state;
		}
		public State getState() { return state; }
		@Override public String toString() { return "RenderType[" + field_228509_a_ + ":" + state + "]"; }
	}

	/** The set of states of a render type, made with its builder. */
	public static final class State {
		final java.util.List<RenderState> states;
		final boolean outline;

		State(java.util.List<RenderState> states, boolean outline) { this.states = states; this.outline = outline; }
		public static Builder func_228694_a_() { return new Builder(); }
		@Override public boolean equals(Object o) { return o instanceof State && ((State) o).states.equals(states) && ((State) o).outline == outline; }
		@Override public int hashCode() { return Objects.hash(states, outline); }
		@Override public String toString() { return "CompositeState" + states; }

		public static class Builder {
			private TextureState texture = field_228523_o_;
			private TransparencyState transparency = field_228510_b_;
			private DiffuseLightingState diffuse = field_228533_y_;
			private ShadeModelState shade = field_228519_k_;
			private AlphaState alpha = field_228516_h_;
			private DepthTestState depth = field_228494_D_;
			private CullState cull = field_228534_z_;
			private LightmapState lightmap = field_228529_u_;
			private OverlayState overlay = field_228531_w_;
			private FogState fog = field_228499_I_;
			private LayerState layer = field_228501_K_;
			private TargetState target = field_228504_N_;
			private TexturingState texturing = field_228524_p_;
			private WriteMaskState writeMask = field_228495_E_;
			private LineState line = field_228527_s_;

			public Builder func_228724_a_(TextureState s) { texture = s; return this; }
			public Builder func_228726_a_(TransparencyState s) { transparency = s; return this; }
			public Builder func_228716_a_(DiffuseLightingState s) { diffuse = s; return this; }
			public Builder func_228723_a_(ShadeModelState s) { shade = s; return this; }
			public Builder func_228713_a_(AlphaState s) { alpha = s; return this; }
			public Builder func_228715_a_(DepthTestState s) { depth = s; return this; }
			public Builder func_228714_a_(CullState s) { cull = s; return this; }
			public Builder func_228719_a_(LightmapState s) { lightmap = s; return this; }
			public Builder func_228722_a_(OverlayState s) { overlay = s; return this; }
			public Builder func_228718_a_(FogState s) { fog = s; return this; }
			public Builder func_228717_a_(LayerState s) { layer = s; return this; }
			public Builder func_228721_a_(TargetState s) { target = s; return this; }
			public Builder func_228725_a_(TexturingState s) { texturing = s; return this; }
			public Builder func_228727_a_(WriteMaskState s) { writeMask = s; return this; }
			public Builder func_228720_a_(LineState s) { line = s; return this; }
			/** Builds the state; the flag says whether it draws into the outline pass. */
			public State func_228728_a_(boolean outline) {
				return new State(java.util.Arrays.asList(texture, transparency, diffuse, shade, alpha, depth, cull, lightmap, overlay, fog, layer, target, texturing, writeMask, line), outline);
			}
		}
	}
}
