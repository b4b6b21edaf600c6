/*
 * Builds crack-overlay render types and wraps their buffers in
 * PlayerSusanooEnergyRenderType.GlobalProjectedUvVertexBuilder, so UVs come from positions rather
 * than from the model. builder checks its arguments, derives U and V offsets from the visual seed,
 * inverts the model root, and fetches or creates the cached render type. textureForTier gives the
 * texture for tier 1 to 5, and alphaForShell scales a shell alpha for the overlay.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Dedicated material for Susanoo damage-crack overlays.
 *
 * <p>One render type is cached per mask texture and crack tier. UVs are projected through the
 * inverse model root with a seeded offset and a global scale.</p>
 */
@OnlyIn(Dist.CLIENT)
final class PlayerSusanooCrackRenderType extends RenderType {
	/** Uniform scale applied to the projected crack UVs. */
	static final float GLOBAL_CRACK_SCALE = 0.20F;

	/** Fraction of the shell's alpha used for the crack overlay. */
	static final float SHELL_ALPHA_MULTIPLIER = 0.30F;

	/**
	 * Passed as the buffer size to every render type made by create.
	 */
	private static final int BUFFER_SIZE = 65536;
	/**
	 * Indexed by tier − 1, so the valid tier range is tied to this array's length of 5.
	 */
	private static final ResourceLocation[] TIER_TEXTURES = {
			texture(1), texture(2), texture(3), texture(4), texture(5)
	};
	/**
	 * computeIfAbsent on this map creates each key's render type at most once, even when builder
	 * is called from several threads.
	 */
	private static final Map<MaterialKey, RenderType> BY_MASK_AND_TIER = new ConcurrentHashMap<MaterialKey, RenderType>();

	private PlayerSusanooCrackRenderType(String name, VertexFormat format, int drawMode, int bufferSize,
			boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
		super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
	}

	static IVertexBuilder builder(IRenderTypeBuffer buffers, int crackTier, long visualSeed,
			ResourceLocation maskTexture, Matrix4f modelRoot, boolean authoredModelCoordinates) {
		if (buffers == null || maskTexture == null || modelRoot == null)
			throw new IllegalArgumentException("Susanoo crack material requires a buffer, mask, and model root.");
		if (crackTier < 1 || crackTier > TIER_TEXTURES.length)
			throw new IllegalArgumentException("Susanoo crack tier must be between 1 and 5.");
		// XOR with two different constants gives separate U and V offsets from one seed. The same
		// seed always yields the same offsets.
		float uOffset = PlayerSusanooEnergyRenderType.phase(visualSeed ^ 0x8CB92BA72F3D8DD7L);
		float vOffset = PlayerSusanooEnergyRenderType.phase(visualSeed ^ 0xDB4F0B9175AE2165L);
		// The key uses mask and tier, so two masks at the same tier get separate render types.
		MaterialKey material = new MaterialKey(maskTexture, crackTier);
		return new PlayerSusanooEnergyRenderType.GlobalProjectedUvVertexBuilder(buffers.getBuffer(
				BY_MASK_AND_TIER.computeIfAbsent(material, PlayerSusanooCrackRenderType::create)),
				uOffset, vOffset, GLOBAL_CRACK_SCALE, inverse(modelRoot), authoredModelCoordinates);
	}

	static ResourceLocation textureForTier(int crackTier) {
		if (crackTier < 1 || crackTier > TIER_TEXTURES.length)
			throw new IllegalArgumentException("Susanoo crack tier must be between 1 and 5.");
		return TIER_TEXTURES[crackTier - 1];
	}

	/**
	 * For example, a shell alpha of 0.8 gives 0.24.
	 */
	static float alphaForShell(float shellAlpha) {
		return shellAlpha * SHELL_ALPHA_MULTIPLIER;
	}

	private static Matrix4f inverse(Matrix4f modelRoot) {
		// If the func_226600_c_ check on the inverse fails, builder throws
		// IllegalArgumentException.
		Matrix4f inverse = modelRoot.func_226601_d_();
		if (!inverse.func_226600_c_())
			throw new IllegalArgumentException("Susanoo model root must be invertible for crack projection.");
		return inverse;
	}

	/**
	 * The name combines the tier with the mask location from renderTypeSuffix, so each key gets
	 * its own name. The bound texture is the tier texture.
	 */
	private static RenderType create(MaterialKey material) {
		return func_228633_a_("iceeramen:susanoo_cracks_tier_" + material.tier + "_"
				+ renderTypeSuffix(material.maskTexture), DefaultVertexFormats.field_227849_i_, 7, BUFFER_SIZE, true,
				true,
				RenderType.State.func_228694_a_()
						.func_228724_a_(new RenderState.TextureState(texture(material.tier), false, false))
						.func_228726_a_(field_228515_g_).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
						.func_228715_a_(field_228493_C_).func_228714_a_(field_228534_z_).func_228719_a_(field_228528_t_)
						.func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_).func_228728_a_(true));
	}

	private static ResourceLocation texture(int tier) {
		return new ResourceLocation("iceeramen", "textures/entities/susanoo_cracks_tier_" + tier + ".png");
	}

	/**
	 * Joins func_110624_b and func_110623_a with an underscore and turns every '/' and '.' into
	 * '_'; for example, "a/b.c" becomes "a_b_c".
	 */
	private static String renderTypeSuffix(ResourceLocation texture) {
		return (texture.func_110624_b() + "_" + texture.func_110623_a()).replace('/', '_').replace('.', '_');
	}

	/**
	 * Equality and hash both use mask and tier; builder rejects a null mask before a key is made.
	 */
	private static final class MaterialKey {
		private final ResourceLocation maskTexture;
		private final int tier;

		private MaterialKey(ResourceLocation maskTexture, int tier) {
			this.maskTexture = maskTexture;
			this.tier = tier;
		}

		@Override
		public boolean equals(Object value) {
			if (this == value)
				return true;
			if (!(value instanceof MaterialKey))
				return false;
			MaterialKey other = (MaterialKey) value;
			return tier == other.tier && maskTexture.equals(other.maskTexture);
		}

		@Override
		public int hashCode() {
			return 31 * maskTexture.hashCode() + tier;
		}
	}
}
