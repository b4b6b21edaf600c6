// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.RenderState, only the members the mod calls.
package net.minecraft.client.renderer;

import java.util.Optional;

import net.minecraft.util.ResourceLocation;

/** A named piece of render state with a setup and a clear action, run around a draw. */
public abstract class RenderState {
	protected final String field_228509_a_;
	private final Runnable field_228507_Q_;
	private final Runnable field_228508_R_;

	/**
	 * Every state in this stub has empty setup and clear actions, so setting up a render type
	 * changes no GL state. Minecraft's versions of these states switch blending, alpha and depth
	 * testing, culling, fog, textures and the like.
	 */
	public static final TransparencyState field_228510_b_ = new TransparencyState("no_transparency", () -> {}, () -> {});
	public static final TransparencyState field_228511_c_ = new TransparencyState("additive_transparency", () -> {}, () -> {});
	public static final TransparencyState field_228512_d_ = new TransparencyState("lightning_transparency", () -> {}, () -> {});
	public static final TransparencyState field_228513_e_ = new TransparencyState("glint_transparency", () -> {}, () -> {});
	public static final TransparencyState field_228514_f_ = new TransparencyState("crumbling_transparency", () -> {}, () -> {});
	public static final TransparencyState field_228515_g_ = new TransparencyState("translucent_transparency", () -> {}, () -> {});
	public static final AlphaState field_228516_h_ = new AlphaState(0.0F);
	public static final AlphaState field_228517_i_ = new AlphaState(0.003921569F);
	public static final AlphaState field_228518_j_ = new AlphaState(0.5F);
	public static final ShadeModelState field_228519_k_ = new ShadeModelState(false);
	public static final ShadeModelState field_228520_l_ = new ShadeModelState(true);
	public static final TextureState field_228521_m_ = new TextureState(AtlasLocations.BLOCKS, true, false);
	public static final TextureState field_228522_n_ = new TextureState(AtlasLocations.BLOCKS, false, false);
	public static final TextureState field_228523_o_ = new TextureState();
	public static final TexturingState field_228524_p_ = new TexturingState("default_texturing", () -> {}, () -> {});
	public static final LineState field_228527_s_ = new LineState(Optional.of(1.0));
	public static final LightmapState field_228528_t_ = new LightmapState(true);
	public static final LightmapState field_228529_u_ = new LightmapState(false);
	public static final OverlayState field_228530_v_ = new OverlayState(true);
	public static final OverlayState field_228531_w_ = new OverlayState(false);
	public static final DiffuseLightingState field_228532_x_ = new DiffuseLightingState(true);
	public static final DiffuseLightingState field_228533_y_ = new DiffuseLightingState(false);
	public static final CullState field_228534_z_ = new CullState(true);
	public static final CullState field_228491_A_ = new CullState(false);
	public static final DepthTestState field_228492_B_ = new DepthTestState("always", 519);
	public static final DepthTestState field_228493_C_ = new DepthTestState("==", 514);
	public static final DepthTestState field_228494_D_ = new DepthTestState("<=", 515);
	public static final WriteMaskState field_228495_E_ = new WriteMaskState(true, true);
	public static final WriteMaskState field_228496_F_ = new WriteMaskState(true, false);
	public static final WriteMaskState field_228497_G_ = new WriteMaskState(false, true);
	public static final FogState field_228498_H_ = new FogState("no_fog", () -> {}, () -> {});
	public static final FogState field_228499_I_ = new FogState("fog", () -> {}, () -> {});
	public static final FogState field_228500_J_ = new FogState("black_fog", () -> {}, () -> {});
	public static final LayerState field_228501_K_ = new LayerState("no_layering", () -> {}, () -> {});
	public static final LayerState field_228502_L_ = new LayerState("polygon_offset_layering", () -> {}, () -> {});
	public static final LayerState field_228503_M_ = new LayerState("view_offset_z_layering", () -> {}, () -> {});
	public static final TargetState field_228504_N_ = new TargetState("main_target", () -> {}, () -> {});
	public static final TargetState field_228505_O_ = new TargetState("outline_target", () -> {}, () -> {});
	public static final TargetState field_228506_P_ = new TargetState("translucent_target", () -> {}, () -> {});

	public RenderState(String name, Runnable setup, Runnable clear) {
		this.field_228509_a_ = name; this.field_228507_Q_ = setup; this.field_228508_R_ = clear;
	}
	/** Runs the setup action. */
	public void func_228547_a_() { field_228507_Q_.run(); }
	/** Runs the clear action. */
	public void func_228549_b_() { field_228508_R_.run(); }
	@Override public boolean equals(Object o) {
		return this == o || o != null && getClass() == o.getClass() && field_228509_a_.equals(((RenderState) o).field_228509_a_);
	}
	@Override public int hashCode() { return field_228509_a_.hashCode(); }
	@Override public String toString() { return field_228509_a_; }

	/** Holder for the atlas ids used by the block texture states. */
	static final class AtlasLocations {
		static final ResourceLocation BLOCKS = new ResourceLocation("textures/atlas/blocks.png");
	}

	public static class TransparencyState extends RenderState {
		public TransparencyState(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
	}
	public static class AlphaState extends RenderState {
		private final float field_228585_Q_;

		public AlphaState(float cutoff) {
			super("alpha", () -> {}, () -> {});
			this.field_228585_Q_ = cutoff;
		}
		public float getCutoff() { return field_228585_Q_; }
		@Override public boolean equals(Object o) { return o instanceof AlphaState && ((AlphaState) o).field_228585_Q_ == field_228585_Q_; }
		@Override public int hashCode() { return Float.hashCode(field_228585_Q_); }
		@Override public String toString() { return field_228509_a_ + "[" + field_228585_Q_ + "]"; }
	}
	public static class ShadeModelState extends RenderState {
		private final boolean smooth;

		public ShadeModelState(boolean smooth) { super("shade_model", () -> {}, () -> {}); this.smooth = smooth; }
		@Override public boolean equals(Object o) { return o instanceof ShadeModelState && ((ShadeModelState) o).smooth == smooth; }
		@Override public int hashCode() { return Boolean.hashCode(smooth); }
	}
	public static class TextureState extends RenderState {
		private final Optional<ResourceLocation> field_228602_Q_;
		private final boolean field_228603_R_;
		private final boolean field_228604_S_;

		public TextureState(ResourceLocation texture, boolean blur, boolean mipmap) {
			super("texture", () -> {}, () -> {});
			this.field_228602_Q_ = Optional.of(texture); this.field_228603_R_ = blur; this.field_228604_S_ = mipmap;
		}
		public TextureState() {
			super("texture", () -> {}, () -> {});
			this.field_228602_Q_ = Optional.empty(); this.field_228603_R_ = false; this.field_228604_S_ = false;
		}
		public Optional<ResourceLocation> texture() { return field_228602_Q_; }
		@Override public boolean equals(Object o) {
			if (!(o instanceof TextureState)) return false;
			TextureState t = (TextureState) o;
			return field_228602_Q_.equals(t.field_228602_Q_) && field_228603_R_ == t.field_228603_R_ && field_228604_S_ == t.field_228604_S_;
		}
		@Override public int hashCode() { return field_228602_Q_.hashCode(); }
		@Override public String toString() { return field_228509_a_ + "[" + field_228602_Q_ + "(blur=" + field_228603_R_ + ", mipmap=" + field_228604_S_ + ")]"; }
	}
	public static class TexturingState extends RenderState {
		public TexturingState(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
	}
	public static class BooleanState extends RenderState {
		private final boolean field_228619_Q_;

		public BooleanState(String name, Runnable setup, Runnable clear, boolean enabled) { super(name, setup, clear); this.field_228619_Q_ = enabled; }
		@Override public boolean equals(Object o) { return o != null && getClass() == o.getClass() && ((BooleanState) o).field_228619_Q_ == field_228619_Q_; }
		@Override public int hashCode() { return Boolean.hashCode(field_228619_Q_); }
		@Override public String toString() { return field_228509_a_ + "[" + field_228619_Q_ + "]"; }
	}
	public static class LightmapState extends BooleanState {
		public LightmapState(boolean enabled) { super("lightmap", () -> {}, () -> {}, enabled); }
	}
	public static class OverlayState extends BooleanState {
		public OverlayState(boolean enabled) { super("overlay", () -> {}, () -> {}, enabled); }
	}
	public static class DiffuseLightingState extends BooleanState {
		public DiffuseLightingState(boolean enabled) { super("diffuse_lighting", () -> {}, () -> {}, enabled); }
	}
	public static class CullState extends BooleanState {
		public CullState(boolean enabled) { super("cull", () -> {}, () -> {}, enabled); }
	}
	public static class DepthTestState extends RenderState {
		private final int func;

		public DepthTestState(String name, int func) { super("depth_test", () -> {}, () -> {}); this.func = func; }
		@Override public boolean equals(Object o) { return o instanceof DepthTestState && ((DepthTestState) o).func == func; }
		@Override public int hashCode() { return func; }
	}
	public static class WriteMaskState extends RenderState {
		private final boolean color;
		private final boolean depth;

		public WriteMaskState(boolean color, boolean depth) { super("write_mask_state", () -> {}, () -> {}); this.color = color; this.depth = depth; }
		@Override public boolean equals(Object o) { return o instanceof WriteMaskState && ((WriteMaskState) o).color == color && ((WriteMaskState) o).depth == depth; }
		@Override public int hashCode() { return (color ? 2 : 0) + (depth ? 1 : 0); }
	}
	public static class FogState extends RenderState {
		public FogState(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
	}
	public static class LayerState extends RenderState {
		public LayerState(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
	}
	public static class TargetState extends RenderState {
		public TargetState(String name, Runnable setup, Runnable clear) { super(name, setup, clear); }
	}
	public static class LineState extends RenderState {
		private final java.util.OptionalDouble width;

		public LineState(Optional<Double> width) {
			super("line_width", () -> {}, () -> {});
			this.width = width.isPresent() ? java.util.OptionalDouble.of(width.get()) : java.util.OptionalDouble.empty();
		}
		@Override public boolean equals(Object o) { return o instanceof LineState && ((LineState) o).width.equals(width); }
		@Override public int hashCode() { return width.hashCode(); }
	}
}
