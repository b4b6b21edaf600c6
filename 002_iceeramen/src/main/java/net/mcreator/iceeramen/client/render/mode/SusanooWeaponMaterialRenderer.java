/*
 * Draws one sampled weapon model as up to four stacked passes at full brightness: a tinted shell
 * base, a noise energy pass, a second energy layer and an optional opaque mask. The two shorter
 * overloads fix useRawBaseTint to false, and the first one also turns the mask on. Every pass
 * alpha is scaled by the clamped alpha, and the colors come from
 * SusanooPilotRenderer.Material.resolve.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Renders a Susanoo weapon snapshot with the chakra material layers. */
@OnlyIn(Dist.CLIENT)
public final class SusanooWeaponMaterialRenderer {
	/**
	 * Packed lightmap value passed to every pass, so the weapon does not take world light.
	 */
	private static final int FULL_LIGHT = 0x00F000F0;

	private SusanooWeaponMaterialRenderer() {}

	/**
	 * Draws the mask and uses the resolved base tint.
	 */
	public static void render(GeoRenderSnapshot snapshot, MatrixStack matrices, IRenderTypeBuffer buffers,
			ResourceLocation baseTexture, ResourceLocation opaqueMask, SusanooColorValue color, long gameTime,
			float partialTicks, long seed, int overlay, float alpha) {
		render(snapshot, matrices, buffers, baseTexture, opaqueMask, color, gameTime, partialTicks, seed, overlay,
				alpha, true, false);
	}

	public static void render(GeoRenderSnapshot snapshot, MatrixStack matrices, IRenderTypeBuffer buffers,
			ResourceLocation baseTexture, ResourceLocation opaqueMask, SusanooColorValue color, long gameTime,
			float partialTicks, long seed, int overlay, float alpha, boolean renderOpaqueMask) {
		render(snapshot, matrices, buffers, baseTexture, opaqueMask, color, gameTime, partialTicks, seed, overlay,
				alpha, renderOpaqueMask, false);
	}

	/**
	 * @param useRawBaseTint tints the base layer with the raw color instead of the resolved material, unless the color is black.
	 */
	public static void render(GeoRenderSnapshot snapshot, MatrixStack matrices, IRenderTypeBuffer buffers,
			ResourceLocation baseTexture, ResourceLocation opaqueMask, SusanooColorValue color, long gameTime,
			float partialTicks, long seed, int overlay, float alpha, boolean renderOpaqueMask, boolean useRawBaseTint) {
		// Each input is required, except that opaqueMask may be null when the mask pass is off.
		if (snapshot == null || matrices == null || buffers == null || baseTexture == null
				|| (renderOpaqueMask && opaqueMask == null) || color == null) {
			throw new IllegalArgumentException("Susanoo weapon material requires complete render inputs.");
		}
		// Clamped so -0.2 becomes 0 and 1.5 becomes 1; at 0 every pass is still submitted, fully
		// transparent.
		float material = Math.max(0F, Math.min(1F, alpha));
		SusanooPilotRenderer.Material resolved = SusanooPilotRenderer.Material.resolve(color, false);
		// The raw color is used only when requested and not black; black falls back to the
		// resolved base.
		float bodyRed = useRawBaseTint && !color.isBlack() ? color.getRed() : resolved.baseRed;
		float bodyGreen = useRawBaseTint && !color.isBlack() ? color.getGreen() : resolved.baseGreen;
		float bodyBlue = useRawBaseTint && !color.isBlack() ? color.getBlue() : resolved.baseBlue;
		// The base pass runs at 75% of the alpha, so an alpha of 0.8 gives 0.6.
		snapshot.render(matrices, buffers.getBuffer(PlayerSusanooShellRenderType.get(baseTexture)),
				FULL_LIGHT, overlay, bodyRed, bodyGreen, bodyBlue, 0.75F * material);
		// Both energy passes take the current top matrix and the default overlay, not the caller's
		// overlay.
		snapshot.render(matrices,
				PlayerSusanooEnergyRenderType.builder(buffers, gameTime, partialTicks, seed, baseTexture,
						matrices.func_227866_c_().func_227870_a_(), true), FULL_LIGHT, OverlayTexture.field_229196_a_,
				resolved.noiseRed, resolved.noiseGreen, resolved.noiseBlue, resolved.noiseAlpha * material);
		snapshot.render(matrices,
				PlayerSusanooEnergyRenderType.energyLayerBuilder(buffers, gameTime, partialTicks, seed, baseTexture,
						matrices.func_227866_c_().func_227870_a_(), true), FULL_LIGHT, OverlayTexture.field_229196_a_,
				resolved.energyRed, resolved.energyGreen, resolved.energyBlue, resolved.energyAlpha * material);
		// The render type's second argument is true only at full alpha.
		if (renderOpaqueMask) {
			snapshot.render(matrices,
					buffers.getBuffer(PlayerSusanooOpaqueFullbrightRenderType.get(opaqueMask, material >= 1F)),
					FULL_LIGHT, OverlayTexture.field_229196_a_, 1F, 1F, 1F, material);
		}
	}
}
