/*
 * Draws a client-side fire impact for the VFX entity: warped spheres, flash disks, ground rings,
 * flame ribbons and smoke quads that grow, pulse and fade as the entity's progress runs from 0 to
 * 1. CustomRender turns progress into one shared alpha. For vfx type 0 it then builds the impact
 * three times, and each pass keeps vertices for only one of three render types: opaque body,
 * additive fire or translucent smoke. The draw helpers all end in drawQuad or vertex, which emit
 * full-bright vertices in the matrix stack's current space. Placement jitter comes from random01
 * hashed on the entity's visual seed, so every frame rebuilds the same layout.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.FireStyleVfxEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class FireStyleVfxRenderer {
	/**
	 * Packed light value given to every vertex and to the base render call, in place of the light
	 * passed into the render method.
	 */
	private static final int FULL_LIGHT = 15728880;

	/**
	 * Boost on the layer alpha for fire geometry, capped at 1: alpha 0.5 gives 0.825, and any
	 * alpha above about 0.61 saturates.
	 */
	private static final float GREAT_FIREBALL_IMPACT_VISIBILITY = 1.65F;
	/**
	 * Up to this progress the opaque body keeps its full size. It shrinks between here and the
	 * fade end.
	 */
	private static final float GREAT_FIREBALL_SOLID_BODY_HOLD = 0.62F;
	/**
	 * Progress at which solidPresence reaches 0. The body stops drawing just before this point,
	 * once presence drops to 0.02 or less.
	 */
	private static final float GREAT_FIREBALL_SOLID_BODY_FADE_END = 0.82F;
	private static final float GREAT_FIREBALL_SOLID_BODY_MAX_SCALE = 0.74F;
	private static final float GREAT_FIREBALL_IMPACT_SMOKE_ALPHA = 0.12F;
	/**
	 * Progress at which smoke starts to fade in. It reaches full strength 0.26 later, at 0.74.
	 */
	private static final float GREAT_FIREBALL_IMPACT_SMOKE_DELAY = 0.48F;

	/**
	 * Binds the VFX entity type to a factory that builds one CustomRender for each renderer
	 * manager.
	 */
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(FireStyleVfxEntity.entity, renderManager -> new CustomRender(renderManager));
		}
	}

	/**
	 * Entity renderer that turns the entity's progress and vfx type into the layered impact
	 * geometry.
	 */
	@OnlyIn(Dist.CLIENT)
	public static class CustomRender extends EntityRenderer<FireStyleVfxEntity.CustomEntity> {
		/**
		 * Accepts vertices and keeps none. Stands in for the layers not drawn in a given pass.
		 */
		private static final IVertexBuilder DISCARD = new IVertexBuilder() {
			@Override
			public IVertexBuilder func_225582_a_(double x, double y, double z) {
				return this;
			}

			@Override
			public IVertexBuilder func_225586_a_(int red, int green, int blue, int alpha) {
				return this;
			}

			@Override
			public IVertexBuilder func_225583_a_(float u, float v) {
				return this;
			}

			@Override
			public IVertexBuilder func_225585_a_(int u, int v) {
				return this;
			}

			@Override
			public IVertexBuilder func_225587_b_(int u, int v) {
				return this;
			}

			@Override
			public IVertexBuilder func_225584_a_(float x, float y, float z) {
				return this;
			}

			@Override
			public void func_181675_d() {
			}
		};

		public CustomRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0.0F;
		}

		/**
		 * Fades the effect in over the first 8% of progress and out over the last 30%, then builds
		 * the impact once for each render type.
		 */
		@Override
		public void func_225623_a_(FireStyleVfxEntity.CustomEntity entityIn, float entityYaw, float partialTicks, MatrixStack matrixStackIn, IRenderTypeBuffer bufferIn, int packedLightIn) {
			float progress = entityIn.getProgress(partialTicks);
			// Example: progress 0.04 gives a ratio of 0.5, which smoothstep leaves at 0.5. From
			// progress 0.08 on, appear is 1.
			float appear = smoothstep(MathHelper.func_76131_a(progress / 0.08F, 0.0F, 1.0F));
			// Linear fade-out that is continuous at 0.70, where (1 - 0.70) / 0.30 = 1. Progress
			// 0.85 gives 0.5, and progress 1 gives 0.
			float fade = progress < 0.70F ? 1.0F : MathHelper.func_76131_a((1.0F - progress) / 0.30F, 0.0F, 1.0F);
			float alpha = appear * fade;
			// Nearly invisible frames return before any geometry is built, which also skips the
			// base renderer call below.
			if (alpha <= 0.01F)
				return;
			// Only vfx type 0 builds geometry here. Other types reach just the base call.
			if (entityIn.getVfxType() == 0) {
				// One pass per layer, so each buffer is finished before the next one is requested.
				renderGreatFireballImpact(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(FireRenderTypes.FIRE_SOLID_BODY_RENDER), DISCARD, DISCARD);
				// The second pass routes only the additive fire geometry, and the third pass
				// routes only the smoke.
				renderGreatFireballImpact(entityIn, progress, alpha, matrixStackIn, DISCARD, bufferIn.getBuffer(FireRenderTypes.FIRE_RENDER), DISCARD);
				renderGreatFireballImpact(entityIn, progress, alpha, matrixStackIn, DISCARD, DISCARD, bufferIn.getBuffer(FireRenderTypes.SMOKE_RENDER));
			}
			// The base call gets FULL_LIGHT rather than the packedLightIn passed to this method.
			super.func_225623_a_(entityIn, entityYaw, partialTicks, matrixStackIn, bufferIn, FULL_LIGHT);
		}

		/**
		 * Returns the same plain block texture that the solid and fire render types are built
		 * with.
		 */
		@Override
		public ResourceLocation func_110775_a(FireStyleVfxEntity.CustomEntity entity) {
			return FireRenderTypes.CLEAN_LIGHT_TEXTURE;
		}

		/**
		 * Builds the whole impact from progress and writes each piece to one of three builders.
		 * Callers pass DISCARD for the layers they are not drawing in that pass, so all timing
		 * values are recomputed each pass and stay identical across passes. Coordinates are
		 * relative to the entity's matrix stack, with Y up.
		 */
		private static void renderGreatFireballImpact(FireStyleVfxEntity.CustomEntity entity, float progress, float alpha, MatrixStack stack, IVertexBuilder solidBody, IVertexBuilder fire,
				IVertexBuilder smoke) {
			float radius = entity.getRadius();
			int seed = entity.getVisualSeed();
			// Impact axis is the direction from origin to end. If the two points coincide, it
			// falls back to straight up.
			Vector3d normal = safeNormalize(entity.getEndVec().func_178788_d(entity.getOriginVec()), new Vector3d(0.0D, 1.0D, 0.0D));
			// Horizontal part of the axis, used as the zero angle for rotated pieces. A vertical
			// axis leaves nothing horizontal, so it falls back to +Z.
			Vector3d flatForward = safeNormalize(new Vector3d(normal.field_72450_a, 0.0D, normal.field_72449_c), new Vector3d(0.0D, 0.0D, 1.0D));
			// bloom reaches 1 at progress 0.44, and fastBloom reaches 1 at 0.24. Both start at 0.
			float bloom = smoothstep(MathHelper.func_76131_a(progress / 0.44F, 0.0F, 1.0F));
			float fastBloom = smoothstep(MathHelper.func_76131_a(progress / 0.24F, 0.0F, 1.0F));
			// flash stays at 1 up to progress 0.02 and reaches 0 at 0.24.
			float flash = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.02F) / 0.22F, 0.0F, 1.0F));
			// Four pulses centred at 0.06, 0.22, 0.39 and 0.575, each wider than the last.
			// Example: at progress 0.26 the second pulse is 0.04 from its centre, the ratio is
			// 0.04 / 0.085 ≈ 0.47, smoothstep gives ≈ 0.46, and the pulse is ≈ 0.54.
			float flashOne = flashPulse(progress, 0.060F, 0.075F);
			float flashTwo = flashPulse(progress, 0.220F, 0.085F);
			float flashThree = flashPulse(progress, 0.390F, 0.095F);
			float flashFour = flashPulse(progress, 0.575F, 0.115F);
			// Strongest pulse at this moment, with later pulses weighted down (0.92, 0.80, 0.70)
			// so each flash is dimmer than the one before.
			float flashSequence = Math.max(Math.max(flashOne, flashTwo * 0.92F), Math.max(flashThree * 0.80F, flashFour * 0.70F));
			// Flames hold full strength until progress 0.48 and are gone at 0.90.
			float flameFade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.48F) / 0.42F, 0.0F, 1.0F));
			float smokeIn = smoothstep(MathHelper.func_76131_a((progress - GREAT_FIREBALL_IMPACT_SMOKE_DELAY) / 0.26F, 0.0F, 1.0F));
			float visibleAlpha = Math.min(1.0F, alpha * GREAT_FIREBALL_IMPACT_VISIBILITY);
			// Example: progress 0.72 is halfway through the 0.62 to 0.82 window, so presence is
			// 0.5.
			float solidPresence = 1.0F - smoothstep(MathHelper.func_76131_a((progress - GREAT_FIREBALL_SOLID_BODY_HOLD) / (GREAT_FIREBALL_SOLID_BODY_FADE_END - GREAT_FIREBALL_SOLID_BODY_HOLD),
					0.0F, 1.0F));
			// Centre is nudged 0.12 along the axis and raised by at least 0.34. A radius of 5
			// lifts it 0.5, while any radius up to 3.4 keeps the 0.34 floor.
			Vector3d center = normal.func_186678_a(0.12D).func_72441_c(0.0D, Math.max(0.34D, radius * 0.10D), 0.0D);
			// Opaque body goes first in the list, but because of the per-pass builders it only
			// reaches the solid-body buffer.
			drawSolidFireImpactMass(stack, solidBody, center, flatForward, normal, radius, fastBloom, flashSequence, solidPresence, seed, progress);

			// Writes to both the solid and the fire builders, so it adds geometry in both the
			// first and second passes.
			drawHotCenterBurst(stack, solidBody, fire, center, flatForward, normal, radius, fastBloom, flashOne, flashTwo, flashThree, flashFour, solidPresence, visibleAlpha, seed, progress);

			float centerFlash = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.18F, 0.0F, 1.0F));
			// The 1.40 multiplier can push alpha past 1. vertex clamps the alpha byte at 255, so
			// the early moments saturate.
			drawFireSphere(stack, fire, center.func_72441_c(0.0D, 0.05D, 0.0D), radius * (0.18F + fastBloom * 0.42F), 255, 255, 226, visibleAlpha * centerFlash * 1.40F, seed ^ 5,
					progress * 0.40F);
			// Four flash disks, one per pulse, each larger and warmer in colour. The later two
			// grow with the slower bloom.
			drawImpactFlashDisk(stack, fire, center, radius * (0.18F + fastBloom * 0.66F), 0.090F, 255, 252, 214, visibleAlpha * flashOne * 1.20F);
			drawImpactFlashDisk(stack, fire, center.func_72441_c(0.0D, 0.05D, 0.0D), radius * (0.28F + fastBloom * 0.82F), 0.070F, 255, 186, 56, visibleAlpha * flashTwo);
			drawImpactFlashDisk(stack, fire, center.func_72441_c(0.0D, 0.04D, 0.0D), radius * (0.36F + bloom * 0.96F), 0.056F, 255, 94, 14, visibleAlpha * flashThree * 0.82F);
			drawImpactFlashDisk(stack, fire, center.func_72441_c(0.0D, 0.03D, 0.0D), radius * (0.42F + bloom * 1.02F), 0.050F, 255, 226, 92, visibleAlpha * flashFour * 0.74F);

			drawFireBurstPetals(stack, fire, center, flatForward, normal, radius, fastBloom, progress, visibleAlpha, seed);

			// White core, orange mid shell and red outer shell. The outer shells fade with
			// flameFade, and opposite scroll signs make their ripples move in opposite directions.
			drawFireSphere(stack, fire, center, radius * (0.14F + fastBloom * 0.38F), 255, 252, 204, visibleAlpha * Math.max(flash, flashSequence) * 1.10F, seed ^ 0x0B, progress * 0.35F);
			drawFireSphere(stack, fire, center.func_72441_c(0.0D, 0.08D, 0.0D), radius * (0.24F + fastBloom * 0.50F), 255, 148, 26, visibleAlpha * flameFade * 0.62F, seed ^ 0x1D,
					-progress * 0.22F);
			drawFireSphere(stack, fire, center.func_72441_c(0.0D, 0.16D, 0.0D), radius * (0.34F + fastBloom * 0.58F), 255, 70, 8, visibleAlpha * flameFade * 0.34F, seed ^ 0x29,
					progress * 0.16F);

			// Both crater rings sit around the local origin, not around center.
			drawCraterRing(stack, fire, radius * (0.18F + fastBloom * 1.06F), 0.130F + fastBloom * 0.095F, 255, 204, 62, visibleAlpha * Math.max(flameFade, flashThree * 0.78F));
			drawCraterRing(stack, fire, radius * (0.12F + fastBloom * 0.82F), 0.064F + fastBloom * 0.052F, 255, 252, 198, visibleAlpha * Math.max(flash, flashSequence) * 1.12F);
			drawGroundFlameShockRing(stack, fire, radius, fastBloom, progress, visibleAlpha * Math.max(flashSequence, flameFade * 0.78F), seed);
			// The smoke ring uses raw alpha rather than visibleAlpha, so the visibility boost does
			// not brighten smoke.
			drawCraterRing(stack, smoke, radius * (0.42F + bloom * 1.12F), 0.240F, 122, 92, 70, alpha * smokeIn * fadeLate(progress) * 0.10F);

			drawRadialBlastStreaks(stack, fire, center, flatForward, normal, radius, fastBloom, visibleAlpha * Math.max(flameFade, flashSequence * 0.80F), seed, progress);
			drawUpwardFireLicks(stack, fire, center, radius, fastBloom, visibleAlpha * Math.max(flameFade, flashTwo * 0.60F), seed);

			// 56 thick ribbons from just above the origin out to about 0.3 to 1.7 radii. Each is
			// tilted upward along the axis before normalising.
			for (int i = 0; i < 56; i++) {
				double angle = random01(seed, i, 80.0D) * Math.PI * 2.0D;
				double length = radius * (0.42D + random01(seed, i, 81.0D) * 1.26D) * (0.72D + fastBloom * 0.62D);
				Vector3d dir = flatDirection((float) angle).func_178787_e(normal.func_186678_a(0.18D + random01(seed, i, 82.0D) * 0.26D));
				dir = safeNormalize(dir, flatForward);
				Vector3d from = normal.func_186678_a(0.10D).func_72441_c(0.0D, 0.16D + random01(seed, i, 83.0D) * 0.34D, 0.0D);
				Vector3d to = dir.func_186678_a(length).func_72441_c(0.0D, 0.22D + random01(seed, i, 84.0D) * radius * 0.22D, 0.0D);
				float localAlpha = visibleAlpha * flameFade * (0.48F + (float) random01(seed, i, 85.0D) * 0.62F);
				drawLayeredRibbon(stack, fire, from, to, 0.036F + (float) random01(seed, i, 86.0D) * 0.034F, 255, 68, 8, 255, 232, 128, localAlpha);
			}

			// 44 thin flat ribbons that start a small distance out from the origin, so they read
			// as an outer spray.
			for (int i = 0; i < 44; i++) {
				double angle = random01(seed, i, 120.0D) * Math.PI * 2.0D;
				double length = radius * (0.56D + random01(seed, i, 121.0D) * 0.98D);
				Vector3d dir = flatDirection((float) angle);
				Vector3d from = dir.func_186678_a(radius * (0.08D + random01(seed, i, 122.0D) * 0.12D)).func_72441_c(0.0D, 0.12D + random01(seed, i, 123.0D) * 0.18D, 0.0D);
				Vector3d to = dir.func_186678_a(length).func_72441_c(0.0D, 0.12D + random01(seed, i, 124.0D) * 0.42D, 0.0D);
				drawLayeredRibbon(stack, fire, from, to, 0.012F + (float) random01(seed, i, 125.0D) * 0.014F, 255, 96, 14, 255, 240, 154, visibleAlpha * flameFade * 0.68F);
			}

			// 18 smoke quads scattered outward and upward by bloom. At bloom 0 they all sit above
			// the origin at height 0.45.
			for (int i = 0; i < 18; i++) {
				double angle = random01(seed, i, 150.0D) * Math.PI * 2.0D;
				double distance = radius * (0.28D + random01(seed, i, 151.0D) * 0.86D) * bloom;
				Vector3d pos = flatDirection((float) angle).func_186678_a(distance).func_72441_c(0.0D, 0.45D + bloom * (0.45D + random01(seed, i, 152.0D) * 0.92D), 0.0D);
				drawBillboard(stack, smoke, pos, radius * (0.10F + (float) random01(seed, i, 153.0D) * 0.13F), radius * (0.22F + (float) random01(seed, i, 154.0D) * 0.28F), 132, 102, 80,
						alpha * smokeIn * fadeLate(progress) * 0.12F);
			}
		}

		/**
		 * Opaque fire mass built from three spheres and nine random lobes. The solid render type
		 * turns blending off, so the mass shrinks with presence instead of fading, and it stops
		 * drawing at presence 0.02.
		 */
		private static void drawSolidFireImpactMass(MatrixStack stack, IVertexBuilder solidBody, Vector3d center, Vector3d flatForward, Vector3d normal, float radius, float bloom, float flash,
				float presence, int seed, float progress) {
			if (presence <= 0.02F)
				return;
			// Scale runs from 1 at full presence down to 0.35. Example: presence 0.5 gives 0.675.
			float fadeScale = 0.35F + presence * 0.65F;
			float mainScale = (0.20F + bloom * 0.54F) * fadeScale;
			// Alpha is always 1 here, since this builder is drawn without blending.
			drawFireSphere(stack, solidBody, center, radius * mainScale, 255, 148, 28, 1.0F, seed ^ 0xCF, progress * 0.16F);
			drawFireSphere(stack, solidBody, center.func_178787_e(normal.func_186678_a(0.12D)).func_72441_c(0.0D, 0.05D, 0.0D), radius * (0.13F + bloom * 0.25F + flash * 0.06F) * fadeScale,
					255, 244, 148, 1.0F, seed ^ 0xD3, progress * 0.34F);
			drawFireSphere(stack, solidBody, center.func_178787_e(flatForward.func_186678_a(-0.10D)).func_72441_c(0.0D, 0.08D, 0.0D), radius * (0.17F + bloom * 0.26F) * fadeScale, 210, 54, 10,
					1.0F, seed ^ 0xDF, -progress * 0.12F);
			// Lobes are offset by up to 0.14 radius times bloom and lifted 0.02 to 0.22, which
			// roughens the outline.
			for (int i = 0; i < 9; i++) {
				float angle = (float) (random01(seed, i, 191.0D) * Math.PI * 2.0D);
				Vector3d direction = rotateFlat(flatForward, angle);
				double lift = 0.02D + random01(seed, i, 192.0D) * 0.20D;
				double offset = radius * (0.04D + random01(seed, i, 193.0D) * 0.10D) * bloom;
				float lobeScale = (0.12F + bloom * (0.16F + (float) random01(seed, i, 194.0D) * 0.08F)) * fadeScale;
				// Red ranges from 235 to 254 and green from 66 to 135, so the lobes vary between
				// red-orange and orange.
				int red = 235 + (int) (random01(seed, i, 195.0D) * 20.0D);
				int green = 66 + (int) (random01(seed, i, 196.0D) * 70.0D);
				// Each lobe gets its own seed and scroll rate, so their surface ripples do not
				// move in step.
				drawFireSphere(stack, solidBody, center.func_178787_e(direction.func_186678_a(offset)).func_72441_c(0.0D, lift, 0.0D), radius * lobeScale, red, green, 12, 1.0F, seed ^ (i * 37 + 239),
						progress * (0.08F + i * 0.015F));
			}
		}

		/**
		 * Bright centre: two opaque cores sized by presence, two additive flares driven by the
		 * pulses, and a burst of rising columns.
		 */
		private static void drawHotCenterBurst(MatrixStack stack, IVertexBuilder solidBody, IVertexBuilder fire, Vector3d center, Vector3d flatForward, Vector3d normal, float radius, float bloom,
				float flashOne, float flashTwo, float flashThree, float flashFour, float presence, float alpha, int seed, float progress) {
			// Uses its own weights for the pulses (0.86, 0.62, 0.48), which are steeper than the
			// main flashSequence.
			float flash = Math.max(Math.max(flashOne, flashTwo * 0.86F), Math.max(flashThree * 0.62F, flashFour * 0.48F));
			// Returns only when both the pulses and the opaque body have died out, because either
			// one alone still draws something.
			if (flash <= 0.01F && presence <= 0.02F)
				return;
			// Scale is 0 once presence is 0, so the opaque cores stop together with the main mass.
			float solidScale = Math.max(0.0F, presence) * (0.10F + bloom * 0.20F + flash * 0.10F);
			if (solidScale > 0.01F) {
				drawFireSphere(stack, solidBody, center.func_72441_c(0.0D, 0.06D, 0.0D), radius * solidScale, 255, 250, 172, 1.0F, seed ^ 0x22D, -progress * 0.36F);
				drawFireSphere(stack, solidBody, center.func_178787_e(normal.func_186678_a(0.18D)).func_72441_c(0.0D, 0.12D, 0.0D), radius * (solidScale * 0.72F), 255, 184, 48, 1.0F, seed ^ 0x233,
						progress * 0.28F);
			}
			// The flash is scaled by 1.25 before capping, so a pulse at 0.8 or more already gives
			// the full flare.
			float flareAlpha = alpha * Math.min(1.0F, flash * 1.25F);
			drawFireSphere(stack, fire, center.func_72441_c(0.0D, 0.08D, 0.0D), radius * (0.22F + bloom * 0.42F + flash * 0.22F), 255, 255, 222, flareAlpha * 1.18F, seed ^ 0x239,
					progress * 0.30F);
			drawFireSphere(stack, fire, center.func_72441_c(0.0D, 0.24D, 0.0D), radius * (0.14F + bloom * 0.24F), 255, 196, 72, alpha * Math.max(flashOne, flashTwo) * 0.95F, seed ^ 0x23B,
					-progress * 0.20F);
			// The fourth pulse does not feed the columns, so they end after the third pulse.
			float columnAlpha = alpha * (flashOne * 0.75F + flashTwo * 0.62F + flashThree * 0.40F);
			if (columnAlpha <= 0.01F)
				return;
			// 12 columns rising from near the centre to between 0.36 and 0.74 radii. Each tip
			// leans inward to 0.42 of its base offset.
			for (int i = 0; i < 12; i++) {
				float angle = (float) (random01(seed, i, 511.0D) * Math.PI * 2.0D);
				Vector3d side = rotateFlat(flatForward, angle).func_186678_a(radius * (0.03D + random01(seed, i, 512.0D) * 0.13D));
				Vector3d base = center.func_178787_e(side).func_72441_c(0.0D, 0.06D, 0.0D);
				Vector3d tip = center.func_178787_e(side.func_186678_a(0.42D)).func_72441_c(0.0D, radius * (0.36D + random01(seed, i, 513.0D) * 0.38D), 0.0D);
				drawLayeredRibbon(stack, fire, base, tip, 0.026F + (float) random01(seed, i, 514.0D) * 0.022F, 255, 82, 6, 255, 246, 176,
						columnAlpha * (0.58F + (float) random01(seed, i, 515.0D) * 0.34F));
			}
		}

		/**
		 * Flat double cone made of 48 segments. The top apex sits height above center and the
		 * bottom apex 0.35 × height below it.
		 */
		private static void drawImpactFlashDisk(MatrixStack stack, IVertexBuilder builder, Vector3d center, float radius, float height, int r, int g, int b, float alpha) {
			if (radius <= 0.02F || alpha <= 0.01F)
				return;
			int segments = 48;
			Vector3d top = center.func_72441_c(0.0D, height, 0.0D);
			Vector3d bottom = center.func_72441_c(0.0D, -height * 0.35D, 0.0D);
			for (int i = 0; i < segments; i++) {
				// Angles for one segment. The last segment ends at 2π, closing the ring.
				float a0 = (float) i / segments * ((float) Math.PI * 2.0F);
				float a1 = (float) (i + 1) / segments * ((float) Math.PI * 2.0F);
				Vector3d p0 = center.func_72441_c(MathHelper.func_76134_b(a0) * radius, 0.0D, MathHelper.func_76126_a(a0) * radius);
				Vector3d p1 = center.func_72441_c(MathHelper.func_76134_b(a1) * radius, 0.0D, MathHelper.func_76126_a(a1) * radius);
				// Corner order is bottom apex, rim point, top apex, next rim point, so each quad
				// spans both halves of the cone.
				drawQuad(stack, builder, bottom, p0, top, p1, r, g, b, alpha, 0.0F, 1.0F, 0.0F);
			}
		}

		/**
		 * 64 straight streaks from near the centre outward, tilted slightly up the impact axis.
		 * They fade with alpha and also on their own between progress 0.66 and 0.96.
		 */
		private static void drawRadialBlastStreaks(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d flatForward, Vector3d normal, float radius, float bloom, float alpha,
				int seed, float progress) {
			if (alpha <= 0.01F)
				return;
			for (int i = 0; i < 64; i++) {
				float angle = (float) (random01(seed, i, 301.0D) * Math.PI * 2.0D);
				Vector3d direction = rotateFlat(flatForward, angle).func_178787_e(normal.func_186678_a(0.08D + random01(seed, i, 302.0D) * 0.18D));
				direction = safeNormalize(direction, flatForward);
				double start = radius * (0.06D + random01(seed, i, 303.0D) * 0.10D);
				double length = radius * (0.76D + random01(seed, i, 304.0D) * 0.94D) * (0.66D + bloom * 0.58D);
				Vector3d from = direction.func_186678_a(start).func_72441_c(0.0D, 0.16D + random01(seed, i, 305.0D) * 0.18D, 0.0D);
				Vector3d to = direction.func_186678_a(length).func_72441_c(0.0D, 0.24D + random01(seed, i, 306.0D) * radius * 0.22D, 0.0D);
				float width = 0.024F + (float) random01(seed, i, 307.0D) * 0.030F;
				// The random factor ranges up to 1.30, so some streaks are brighter than the alpha
				// passed in, before vertex clamps them.
				float local = alpha * (0.72F + (float) random01(seed, i, 308.0D) * 0.58F)
						* (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.66F) / 0.30F, 0.0F, 1.0F)));
				// Even streaks get a slightly greener core than odd ones.
				int coreG = (i % 2 == 0) ? 255 : 238;
				drawLayeredRibbon(stack, builder, center.func_178787_e(from), center.func_178787_e(to), width, 255, 84, 8, 255, coreG, 178, local);
			}
		}

		/**
		 * 30 two-segment flames rising from the centre. bloom spreads them sideways only, so at
		 * bloom 0 they still rise but stay on the vertical line through center.
		 */
		private static void drawUpwardFireLicks(MatrixStack stack, IVertexBuilder builder, Vector3d center, float radius, float bloom, float alpha, int seed) {
			if (alpha <= 0.01F)
				return;
			for (int i = 0; i < 30; i++) {
				float angle = (float) (random01(seed, i, 331.0D) * Math.PI * 2.0D);
				// The first 11 flames are central: they start closer in, rise higher (tip base
				// height 1.22 against 0.74) and are wider and brighter.
				boolean central = i < 11;
				double baseRadius = central ? 0.04D + random01(seed, i, 332.0D) * 0.13D : 0.15D + random01(seed, i, 332.0D) * 0.24D;
				double tipRadius = central ? 0.08D + random01(seed, i, 334.0D) * 0.20D : 0.20D + random01(seed, i, 334.0D) * 0.30D;
				// Base, mid and tip each use their own angle jitter, so a flame bends as it rises.
				Vector3d base = flatDirection(angle).func_186678_a(radius * baseRadius * bloom).func_72441_c(0.0D, 0.12D, 0.0D);
				Vector3d mid = flatDirection(
						(float) (angle + (random01(seed, i, 333.0D) - 0.5D) * 0.42D)).func_186678_a(radius * tipRadius * bloom).func_72441_c(0.0D,
								(central ? 0.74D : 0.48D) + random01(seed, i, 335.0D) * radius * 0.28D, 0.0D);
				Vector3d tip = flatDirection((float) (angle + (random01(seed, i, 338.0D) - 0.5D) * (central ? 0.48D : 1.08D))).func_186678_a(radius * (tipRadius + 0.08D) * bloom)
						.func_72441_c(0.0D, (central ? 1.22D : 0.74D) + random01(seed, i, 339.0D) * radius * 0.42D, 0.0D);
				float width = (central ? 0.030F : 0.020F) + (float) random01(seed, i, 336.0D) * 0.024F;
				float local = alpha * (central ? 0.86F : 0.58F) * (0.78F + (float) random01(seed, i, 337.0D) * 0.42F);
				drawLayeredRibbon(stack, builder, center.func_178787_e(base), center.func_178787_e(mid), width, 255, 70, 8, 255, 232, 120, local);
				// The upper segment is 0.72 times as wide and 0.82 times as bright, so each flame
				// tapers and dims toward the tip.
				drawLayeredRibbon(stack, builder, center.func_178787_e(mid), center.func_178787_e(tip), width * 0.72F, 255, 82, 10, 255, 242, 150, local * 0.82F);
			}
		}

		/**
		 * Ring of 44 tapered petals flaring out and up from the centre. They fade between progress
		 * 0.55 and 0.75, in addition to alpha.
		 */
		private static void drawFireBurstPetals(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d flatForward, Vector3d normal, float radius, float bloom, float progress,
				float alpha, int seed) {
			float fade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.55F) / 0.20F, 0.0F, 1.0F));
			if (alpha <= 0.01F || fade <= 0.01F)
				return;
			for (int i = 0; i < 44; i++) {
				// Petals are evenly spaced, 2π/44 apart, with up to 0.24 rad of jitter so the ring
				// is not regular.
				float angle = i / 44.0F * ((float) Math.PI * 2.0F) + (float) random01(seed, i, 360.0D) * 0.24F;
				Vector3d dir = rotateFlat(flatForward, angle);
				Vector3d tangent = rotateFlat(dir, (float) (Math.PI / 2.0D));
				double inner = radius * (0.10D + random01(seed, i, 361.0D) * 0.10D) * bloom;
				double outer = radius * (0.38D + random01(seed, i, 362.0D) * 0.46D) * bloom;
				double lift = 0.12D + random01(seed, i, 363.0D) * radius * 0.14D;
				double width = radius * (0.045D + random01(seed, i, 364.0D) * 0.058D);
				Vector3d base = center.func_178787_e(dir.func_186678_a(inner)).func_178787_e(normal.func_186678_a(0.04D)).func_72441_c(0.0D, lift, 0.0D);
				Vector3d tip = center.func_178787_e(dir.func_186678_a(outer)).func_178787_e(normal.func_186678_a(0.12D))
						.func_72441_c(0.0D, lift + 0.08D + random01(seed, i, 365.0D) * radius * 0.10D, 0.0D);
				Vector3d side = tangent.func_186678_a(width);
				float local = alpha * fade * (0.34F + (float) random01(seed, i, 366.0D) * 0.32F);
				// The tip is 0.42 as wide as the base. Every third petal (i = 0, 3, 6…) is paler,
				// at (255, 236, 104), while the rest are deep orange.
				drawQuad(stack, builder, base.func_178788_d(side), base.func_178787_e(side), tip.func_178787_e(side.func_186678_a(0.42D)), tip.func_178788_d(side.func_186678_a(0.42D)), 255,
						(i % 3 == 0) ? 236 : 136, (i % 3 == 0) ? 104 : 16, local, 0.0F, 1.0F, 0.0F);
			}
		}

		/**
		 * Thin bright ring plus 36 outward spikes along the ground. They fade between progress
		 * 0.46 and 0.74.
		 */
		private static void drawGroundFlameShockRing(MatrixStack stack, IVertexBuilder builder, float radius, float bloom, float progress, float alpha, int seed) {
			float fade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.46F) / 0.28F, 0.0F, 1.0F));
			if (alpha <= 0.01F || fade <= 0.01F)
				return;
			// Same radius formula as the first crater ring, so the shock ring lies on top of it.
			float ringRadius = radius * (0.18F + bloom * 1.06F);
			drawCraterRing(stack, builder, ringRadius, 0.052F + bloom * 0.040F, 255, 244, 170, alpha * fade * 0.92F);
			// Each spike runs from inside the ring (0.72 to 0.82 of its radius) to just past it
			// (0.98 to 1.20), rising slightly as it goes.
			for (int i = 0; i < 36; i++) {
				float angle = i / 36.0F * ((float) Math.PI * 2.0F) + (float) random01(seed, i, 620.0D) * 0.18F;
				Vector3d dir = flatDirection(angle);
				Vector3d from = dir.func_186678_a(ringRadius * (0.72D + random01(seed, i, 621.0D) * 0.10D)).func_72441_c(0.0D, 0.065D, 0.0D);
				Vector3d to = dir.func_186678_a(ringRadius * (0.98D + random01(seed, i, 622.0D) * 0.22D)).func_72441_c(0.0D, 0.095D + random01(seed, i, 623.0D) * 0.18D, 0.0D);
				drawLayeredRibbon(stack, builder, from, to, 0.014F + (float) random01(seed, i, 624.0D) * 0.020F, 255, 76, 8, 255, 238, 142,
						alpha * fade * (0.44F + (float) random01(seed, i, 625.0D) * 0.30F));
			}
		}
	}

	/**
	 * Late fade: 1 until progress 0.78 and 0 at 1.0. Example: 0.89 gives 0.5.
	 */
	private static float fadeLate(float progress) {
		return 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.78F) / 0.22F, 0.0F, 1.0F));
	}

	/**
	 * Bump of height 1 at center that falls smoothly to 0 once progress is width or more away. The
	 * width floor of 0.001 keeps the division finite when width is 0.
	 */
	private static float flashPulse(float progress, float center, float width) {
		return 1.0F - smoothstep(MathHelper.func_76131_a(Math.abs(progress - center) / Math.max(0.001F, width), 0.0F, 1.0F));
	}

	/**
	 * Latitude-longitude sphere of 18 × 40 = 720 quads. Each quad's corners are placed by
	 * spherePoint, so the surface ripples. At 0.003 × 255 the alpha byte already truncates to 0,
	 * so below that threshold the sphere is skipped.
	 */
	private static void drawFireSphere(MatrixStack stack, IVertexBuilder builder, Vector3d center, float radius, int r, int g, int b, float alpha, int seed, float scroll) {
		if (alpha <= 0.003F || radius <= 0.01F)
			return;
		int latSegments = 18;
		int lonSegments = 40;
		// The pose and normal matrices are read once and reused for all 2880 vertices.
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		for (int lat = 0; lat < latSegments; lat++) {
			float v0 = (float) lat / latSegments;
			float v1 = (float) (lat + 1) / latSegments;
			float phi0 = v0 * (float) Math.PI;
			float phi1 = v1 * (float) Math.PI;
			for (int lon = 0; lon < lonSegments; lon++) {
				float u0 = (float) lon / lonSegments;
				float u1 = (float) (lon + 1) / lonSegments;
				float theta0 = u0 * ((float) Math.PI * 2.0F);
				float theta1 = u1 * ((float) Math.PI * 2.0F);
				Vector3d p00 = spherePoint(radius, phi0, theta0, seed, scroll);
				Vector3d p10 = spherePoint(radius, phi1, theta0, seed, scroll);
				Vector3d p11 = spherePoint(radius, phi1, theta1, seed, scroll);
				Vector3d p01 = spherePoint(radius, phi0, theta1, seed, scroll);
				// Corners are emitted in the order p00, p10, p11, p01 to form one quad. u follows
				// longitude and v follows latitude.
				sphereVertex(builder, matrix, normal, center, p00, u0, v0, r, g, b, alpha);
				sphereVertex(builder, matrix, normal, center, p10, u0, v1, r, g, b, alpha);
				sphereVertex(builder, matrix, normal, center, p11, u1, v1, r, g, b, alpha);
				sphereVertex(builder, matrix, normal, center, p01, u1, v0, r, g, b, alpha);
			}
		}
	}

	/**
	 * Point on a sphere with Y up: phi 0 is the top and phi π is the bottom. The radius is
	 * modulated by a travelling sine.
	 */
	private static Vector3d spherePoint(float radius, float phi, float theta, int seed, float scroll) {
		float sinPhi = MathHelper.func_76126_a(phi);
		float cosPhi = MathHelper.func_76134_b(phi);
		float cosTheta = MathHelper.func_76134_b(theta);
		float sinTheta = MathHelper.func_76126_a(theta);
		// Warp changes the radius by at most ±8%. scroll moves the ripples as progress advances,
		// and the low seven seed bits shift their phase.
		float warp = MathHelper.func_76126_a(theta * 4.0F + phi * 3.0F + scroll * ((float) Math.PI * 2.0F) + (seed & 0x7F) * 0.017F) * 0.08F;
		float r = radius * (1.0F + warp);
		return new Vector3d(cosTheta * sinPhi * r, cosPhi * r, sinTheta * sinPhi * r);
	}

	/**
	 * Flat ring of 72 quads at height 0.045 around the local origin, spanning radius ± width.
	 */
	private static void drawCraterRing(MatrixStack stack, IVertexBuilder builder, float radius, float width, int r, int g, int b, float alpha) {
		if (radius <= 0.02F || width <= 0.002F || alpha <= 0.003F)
			return;
		int segments = 72;
		// The inner edge is kept at least 0.01. Example: radius 0.1 with width 0.24 gives inner
		// 0.01 and outer 0.34, which is close to a filled disk.
		float inner = Math.max(0.01F, radius - width);
		float outer = radius + width;
		for (int i = 0; i < segments; i++) {
			float a0 = (float) i / segments * ((float) Math.PI * 2.0F);
			float a1 = (float) (i + 1) / segments * ((float) Math.PI * 2.0F);
			drawQuad(stack, builder, new Vector3d(MathHelper.func_76134_b(a0) * inner, 0.045D, MathHelper.func_76126_a(a0) * inner),
					new Vector3d(MathHelper.func_76134_b(a1) * inner, 0.045D, MathHelper.func_76126_a(a1) * inner),
					new Vector3d(MathHelper.func_76134_b(a1) * outer, 0.045D, MathHelper.func_76126_a(a1) * outer),
					new Vector3d(MathHelper.func_76134_b(a0) * outer, 0.045D, MathHelper.func_76126_a(a0) * outer), r, g, b, alpha, 0.0F, 1.0F, 0.0F);
		}
	}

	/**
	 * Three stacked ribbons: a wide faint halo, a fixed orange middle and a narrow full-strength
	 * core. Example: width 0.04 gives widths 0.136, 0.054 and 0.02 at alphas 0.22, 0.52 and 1.
	 */
	private static void drawLayeredRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, float width, int haloR, int haloG, int haloB, int coreR, int coreG, int coreB,
			float alpha) {
		drawRibbon(stack, builder, from, to, width * 3.40F, haloR, haloG, haloB, alpha * 0.22F);
		drawRibbon(stack, builder, from, to, width * 1.35F, 255, 132, 28, alpha * 0.52F);
		drawRibbon(stack, builder, from, to, width * 0.50F, coreR, coreG, coreB, alpha);
	}

	/**
	 * Single tapered quad from from to to. The end at to is 0.35 times as wide as the start.
	 * Zero-length or invisible ribbons are skipped.
	 */
	private static void drawRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, float width, int r, int g, int b, float alpha) {
		Vector3d dir = to.func_178788_d(from);
		if (dir.func_189985_c() < 1.0E-6D || alpha <= 0.003F)
			return;
		// The side vector is horizontal and perpendicular to the ribbon. A vertical ribbon has no
		// horizontal perpendicular, so safeRight falls back to the X axis.
		Vector3d side = safeRight(dir.func_72432_b()).func_186678_a(width);
		drawQuad(stack, builder, from.func_178787_e(side), from.func_178788_d(side), to.func_178788_d(side.func_186678_a(0.35D)), to.func_178787_e(side.func_186678_a(0.35D)), r, g, b, alpha, 0.0F,
				1.0F, 0.0F);
	}

	/**
	 * Axis-aligned quad in the local XY plane, centred on center with the given half extents. It
	 * does not turn toward the camera.
	 */
	private static void drawBillboard(MatrixStack stack, IVertexBuilder builder, Vector3d center, float halfWidth, float halfHeight, int r, int g, int b, float alpha) {
		if (alpha <= 0.003F)
			return;
		Vector3d right = new Vector3d(halfWidth, 0.0D, 0.0D);
		Vector3d up = new Vector3d(0.0D, halfHeight, 0.0D);
		drawQuad(stack, builder, center.func_178788_d(right).func_178788_d(up), center.func_178787_e(right).func_178788_d(up), center.func_178787_e(right).func_178787_e(up),
				center.func_178788_d(right).func_178787_e(up), r, g, b, alpha, 0.0F, 1.0F, 0.0F);
	}

	/**
	 * Turns a sphere-local point into a world-local vertex and uses the point's own direction as
	 * its normal. A point at the centre gets an up normal.
	 */
	private static void sphereVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d center, Vector3d localPoint, float u, float v, int r, int g, int b, float alpha) {
		Vector3d normalVec = safeNormalize(localPoint, new Vector3d(0.0D, 1.0D, 0.0D));
		vertex(builder, matrix, normal, center.func_178787_e(localPoint), u, v, r, g, b, alpha, (float) normalVec.field_72450_a, (float) normalVec.field_72448_b, (float) normalVec.field_72449_c);
	}

	/**
	 * Emits one quad with the texture corners fixed at (0,1), (1,1), (1,0), (0,0). The current
	 * pose is read on every call.
	 */
	private static void drawQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2, Vector3d p3, Vector3d p4, int r, int g, int b, float alpha, float normalX, float normalY,
			float normalZ) {
		Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
		Matrix3f normal = stack.func_227866_c_().func_227872_b_();
		vertex(builder, matrix, normal, p1, 0.0F, 1.0F, r, g, b, alpha, normalX, normalY, normalZ);
		vertex(builder, matrix, normal, p2, 1.0F, 1.0F, r, g, b, alpha, normalX, normalY, normalZ);
		vertex(builder, matrix, normal, p3, 1.0F, 0.0F, r, g, b, alpha, normalX, normalY, normalZ);
		vertex(builder, matrix, normal, p4, 0.0F, 0.0F, r, g, b, alpha, normalX, normalY, normalZ);
	}

	/**
	 * Writes one full vertex: position, colour, texture coordinate, overlay, FULL_LIGHT and
	 * normal.
	 */
	private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v, int r, int g, int b, float alpha, float normalX, float normalY, float normalZ) {
		// Alpha is scaled to a byte and clamped. Example: 1.4 gives 357, which becomes 255, and
		// negative values become 0.
		builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c).func_225586_a_(r, g, b, MathHelper.func_76125_a((int) (alpha * 255.0F), 0, 255))
				.func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT).func_227887_a_(normal, normalX, normalY, normalZ).func_181675_d();
	}

	/**
	 * Unit vector in the XZ plane. Angle 0 is +X and π/2 is +Z.
	 */
	private static Vector3d flatDirection(float angle) {
		return new Vector3d(MathHelper.func_76134_b(angle), 0.0D, MathHelper.func_76126_a(angle));
	}

	/**
	 * Rotates the horizontal part of forward about the Y axis. If forward has no horizontal part,
	 * +Z is used.
	 */
	private static Vector3d rotateFlat(Vector3d forward, float radians) {
		Vector3d flat = safeNormalize(new Vector3d(forward.field_72450_a, 0.0D, forward.field_72449_c), new Vector3d(0.0D, 0.0D, 1.0D));
		double cos = MathHelper.func_76134_b(radians);
		double sin = MathHelper.func_76126_a(radians);
		return safeNormalize(new Vector3d(flat.field_72450_a * cos - flat.field_72449_c * sin, 0.0D, flat.field_72450_a * sin + flat.field_72449_c * cos), flat);
	}

	/**
	 * Horizontal perpendicular (-z, 0, x) of dir, normalised. It falls back to +X when dir is
	 * vertical.
	 */
	private static Vector3d safeRight(Vector3d dir) {
		Vector3d side = new Vector3d(-dir.field_72449_c, 0.0D, dir.field_72450_a);
		if (side.func_189985_c() < 1.0E-6D)
			side = new Vector3d(1.0D, 0.0D, 0.0D);
		return side.func_72432_b();
	}

	/**
	 * Normalises value. If value is null or its squared length is below 1e-6, it uses the fallback
	 * instead, and if the fallback is also null or too short, it returns +Z.
	 */
	private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		if (value == null || value.func_189985_c() < 1.0E-6D)
			return fallback != null && !(fallback.func_189985_c() < 1.0E-6D) ? fallback.func_72432_b() : new Vector3d(0.0D, 0.0D, 1.0D);
		return value.func_72432_b();
	}

	/**
	 * Deterministic hash of seed, index and salt that gives a number in [0, 1). Distinct salts
	 * give independent values for the same seed and index. Salts are scaled by 1000 before
	 * truncation, so salts closer than 0.001 can collide. Integer multiplies wrap under Java int
	 * rules.
	 */
	private static double random01(int seed, int index, double salt) {
		int hash = seed;
		hash ^= index * -1640531527;
		hash ^= ((int) (salt * 1000.0D)) * -2048144789;
		hash ^= hash >>> 16;
		hash *= 0x7FEB352D;
		hash ^= hash >>> 15;
		hash *= -2073254261;
		hash ^= hash >>> 16;
		// Keeps the low 24 bits and divides by 2^24 = 16777216, so the result is never 1.
		return (hash & 0xFFFFFF) / 1.6777216E7D;
	}

	/**
	 * Cubic ease for inputs in [0, 1]: 0 maps to 0, 1 to 1 and 0.5 to 0.5, while 0.25 gives
	 * 0.15625.
	 */
	private static float smoothstep(float progress) {
		return progress * progress * (3.0F - 2.0F * progress);
	}

	/**
	 * Subclass of RenderType so that the render state builder and the state fields can be used to
	 * define the three layers.
	 */
	private static class FireRenderTypes extends RenderType {
		private static final ResourceLocation CLEAN_LIGHT_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
		private static final ResourceLocation SMOKE_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/great_fireball_smoke_3.png");

		/**
		 * Additive blend: each source colour, weighted by its alpha, is added to the destination,
		 * so overlapping fire brightens. The clear step turns blending off and restores the
		 * default function.
		 */
		private static final TransparencyState ADDITIVE_TRANSPARENCY = new TransparencyState("iceeramen_fire_vfx_additive_transparency", () -> {
			RenderSystem.enableBlend();
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		}, () -> {
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		});

		/**
		 * Ordinary alpha blending for colour, with a separate function for the destination alpha
		 * channel.
		 */
		private static final TransparencyState TRANSLUCENT_TRANSPARENCY = new TransparencyState("iceeramen_fire_vfx_translucent_transparency", () -> {
			RenderSystem.enableBlend();
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
					GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		}, () -> {
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		});

		/**
		 * Opaque layer: setup only turns blending off, so vertex alpha has no blending effect
		 * here.
		 */
		private static final TransparencyState SOLID_TRANSPARENCY = new TransparencyState("iceeramen_fire_vfx_solid_transparency", () -> RenderSystem.disableBlend(), () -> {
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		});

		/**
		 * The two layers built on the plain block texture use unsorted buffers. Only the smoke
		 * layer, which uses its own particle texture, requests sorting.
		 */
		private static final RenderType FIRE_SOLID_BODY_RENDER = solidBody("iceeramen_fire_style_impact_solid_body", CLEAN_LIGHT_TEXTURE, false);
		private static final RenderType FIRE_RENDER = additive("iceeramen_fire_style_impact_fire", CLEAN_LIGHT_TEXTURE, false);
		private static final RenderType SMOKE_RENDER = translucent("iceeramen_fire_style_impact_smoke", SMOKE_TEXTURE, true);

		/**
		 * Pass-through constructor, needed only to extend RenderType.
		 */
		private FireRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		/**
		 * Builds a render type with the shared vertex format and state chain. It differs from
		 * solidBody in its transparency state and in one later state argument.
		 */
		private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting, RenderType.State.func_228694_a_()
					.func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(ADDITIVE_TRANSPARENCY).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
					.func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_).func_228728_a_(true));
		}

		private static RenderType solidBody(String name, ResourceLocation texture, boolean sorting) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting, RenderType.State.func_228694_a_()
					.func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(SOLID_TRANSPARENCY).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
					.func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228495_E_).func_228728_a_(true));
		}

		private static RenderType translucentBody(String name, ResourceLocation texture, boolean sorting) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting, RenderType.State.func_228694_a_()
					.func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(TRANSLUCENT_TRANSPARENCY).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
					.func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_).func_228728_a_(true));
		}

		private static RenderType translucent(String name, ResourceLocation texture, boolean sorting) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting, RenderType.State.func_228694_a_()
					.func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(TRANSLUCENT_TRANSPARENCY).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_)
					.func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_).func_228728_a_(true));
		}
	}
}
