/*
 * Draws the Yasaka bead projectile as an animated Geo model on the client. Each frame the model is
 * rotated to the bead's interpolated yaw and pitch and scaled by its stage scale. It is then
 * shifted so the bead core sits on the entity origin. A looping clip is sampled at a time taken
 * from the tick count, and the result is passed to the Susanoo weapon material renderer with the
 * bead's colour and seed. A failed asset load is reported and the model is skipped for that frame.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.client.render.mode.SusanooWeaponMaterialRenderer;
import net.mcreator.iceeramen.systems.jutsu.YasakaBeadOrientation;
import net.mcreator.iceeramen.systems.jutsu.YasakaBeadProjectiles;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public final class YasakaBeadRenderer {
	/**
	 * Multiplies elapsed seconds, so the loop clip plays at twice real time.
	 */
	private static final double IDLE_ANIMATION_SPEED = 2.0D;

	private static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen",
			"textures/entities/susanoo_weapon_yasaka.png");
	private static final ResourceLocation WHITE_MASK = new ResourceLocation("iceeramen",
			"textures/entities/susanoo_weapon_yasaka_opaque_fullbright.png");
	/**
	 * Geometry and animation files are loaded as one asset, which is sampled anew every frame.
	 */
	private static final GeoModelAsset ASSET = GeoModelAsset.animatedModel(
			new ResourceLocation("iceeramen", "geo/susanoo_weapon_yasaka.geo.json"),
			"geometry.susanoo_weapon_yasaka",
			new ResourceLocation("iceeramen", "animations/susanoo_weapon_yasaka.animation.json"));

	/**
	 * Vertical origin of the Geo model, in model pixels (1/16 block).
	 */
	private static final double GEO_ANCHOR_Y = 24.0D;

	/**
	 * Center of the bead core in model pixels; the model is shifted so this
	 * point sits on the projectile anchor.
	 */
	private static final double CENTER_X = -2.633745D;
	private static final double CENTER_Y = 0.500000D;
	private static final double CENTER_Z = -0.937245D;

	private YasakaBeadRenderer() {
	}

	public static final class ModelRegisterHandler {
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(YasakaBeadProjectiles.YASAKA_BEAD,
					manager -> new CustomRender(manager));
		}
	}

	private static final class CustomRender extends EntityRenderer<YasakaBeadProjectiles.YasakaBeadProjectile> {
		private CustomRender(EntityRendererManager manager) {
			super(manager);
		}

		@Override
		public void func_225623_a_(YasakaBeadProjectiles.YasakaBeadProjectile bead, float entityYaw, float partialTicks,
			MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight) {
			// The push here is paired with the pop in the finally block, so the stack stays
			// balanced even if sampling or drawing throws.
			matrices.func_227860_a_();
			try {
				float yaw = YasakaBeadOrientation.interpolateDegrees(bead.field_70126_B, bead.field_70177_z, partialTicks);
				float pitch = MathHelper.func_219799_g(partialTicks, bead.field_70127_C, bead.field_70125_A);
				// Yaw is applied before pitch, so the pitch tilts the bead about its
				// already-turned axis.
				matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(yaw));
				matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-pitch));
				float scale = bead.getStageScale();
				matrices.func_227862_a_(scale, scale, scale);
				// Translation comes after scaling, so it is measured in scaled model units. The
				// values come to about 0.165 on X, (0.5 − 24) / 16 = −1.46875 on Y and about 0.059
				// on Z.
				matrices.func_227861_a_(-CENTER_X / 16.0D, (CENTER_Y - GEO_ANCHOR_Y) / 16.0D, -CENTER_Z / 16.0D);
				// At tick 30 with partialTicks 0.5, the time is 30.5 / 20 × 2 = 3.05 seconds into
				// the clip.
				double seconds = ((double) bead.field_70173_aa + partialTicks) / 20.0D * IDLE_ANIMATION_SPEED;
				try {
					GeoRenderSnapshot snapshot = GeoModelRenderer.INSTANCE.sample(ASSET,
							GeoAnimationPlayback.clip("yasaka_bead_loop", seconds), GeoRenderOptions.defaults());
					SusanooWeaponMaterialRenderer.render(snapshot, matrices, buffers, TEXTURE, WHITE_MASK,
							SusanooColorValue.ofPackedRgb(bead.getPackedColor()), bead.field_70170_p.func_82737_E(),
							partialTicks, bead.getVisualSeed(), 0, 1.0F);
				} catch (GeoAssetException exception) {
					// Only asset errors are caught here; that frame draws no model, but the stack
					// is still popped.
					GeoModelRenderer.INSTANCE.reportFailure(ASSET, exception);
				}
			} finally {
				matrices.func_227865_b_();
			}
			// Called after the pop, so the base renderer sees the matrix as it was passed in.
			super.func_225623_a_(bead, entityYaw, partialTicks, matrices, buffers, packedLight);
		}

		@Override
		public ResourceLocation func_110775_a(YasakaBeadProjectiles.YasakaBeadProjectile bead) {
			// Returns the same texture that is passed as the base material in the draw call.
			return TEXTURE;
		}
	}
}
