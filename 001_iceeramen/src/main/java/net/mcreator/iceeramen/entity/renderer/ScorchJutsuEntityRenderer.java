/*
 * Draws the client-side visuals for the scorch jutsu entities as layered, camera-facing textured
 * quads rather than models. A registration handler binds four entity types to renderers. The orb
 * and blast renderers turn entity state into a radius and glow and opacity factors, then pass them
 * to renderScorchOrb. The impact renderer draws either a steam burst or an explosion with a
 * shockwave sphere. Every shape ends in drawCameraQuad or drawWorldQuad, which write full-bright
 * vertices into render types built by the nested ScorchRenderTypes, and a seeded hash keeps each
 * entity's random-looking layout the same from frame to frame.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.ScorchJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public final class ScorchJutsuEntityRenderer {
	/**
	 * Written as the light value of every vertex and passed to the base renderer in place of the
	 * world light each render call receives, so the effects look the same in darkness and
	 * daylight.
	 */
	private static final int FULL_LIGHT = 0x00F000F0;

	private static final ResourceLocation CORE = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_core.png");
	private static final ResourceLocation GLOW = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_glow.png");
	private static final ResourceLocation HALO = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_halo.png");
	private static final ResourceLocation LOBE = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_lobe.png");
	private static final ResourceLocation SMEAR = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_smear.png");
	private static final ResourceLocation STEAM = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_steam_puff.png");

	/**
	 * Additive types add colour weighted by alpha, so overlapping layers only brighten. The
	 * translucent core body and steam types blend normally and can cover what is behind them.
	 * Every type here is created with sorting set to true.
	 */
	private static final RenderType CORE_RENDER = ScorchRenderTypes.additive("iceeramen_scorch_core", CORE, true);
	private static final RenderType CORE_BODY_RENDER = ScorchRenderTypes.translucent("iceeramen_scorch_core_body", CORE, true);
	private static final RenderType GLOW_RENDER = ScorchRenderTypes.additive("iceeramen_scorch_glow", GLOW, true);
	private static final RenderType HALO_RENDER = ScorchRenderTypes.additive("iceeramen_scorch_halo", HALO, true);
	private static final RenderType LOBE_RENDER = ScorchRenderTypes.additive("iceeramen_scorch_lobe", LOBE, true);
	private static final RenderType SMEAR_RENDER = ScorchRenderTypes.additive("iceeramen_scorch_smear", SMEAR, true);
	private static final RenderType STEAM_RENDER = ScorchRenderTypes.translucent("iceeramen_scorch_steam", STEAM, true);
	/**
	 * Has no texture state, so shell and ring quads take their colour from vertex colour alone.
	 */
	private static final RenderType SHOCKWAVE_RENDER = ScorchRenderTypes.translucentNoTexture("iceeramen_scorch_shockwave", true);

	private ScorchJutsuEntityRenderer() {
	}

	/**
	 * Its instance method listens for the model registry event and binds each scorch entity type
	 * to a renderer factory.
	 */
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// The controller entity gets a renderer that adds no geometry of its own.
			RenderingRegistry.registerEntityRenderingHandler(ScorchJutsuEntities.SCORCH_ORB_CONTROLLER,
					renderManager -> new NoopRender<>(renderManager));
			RenderingRegistry.registerEntityRenderingHandler(ScorchJutsuEntities.SCORCH_ORB, ScorchOrbRender::new);
			RenderingRegistry.registerEntityRenderingHandler(ScorchJutsuEntities.GREAT_STEAMING_BLAST, GreatSteamingBlastRender::new);
			RenderingRegistry.registerEntityRenderingHandler(ScorchJutsuEntities.SCORCH_IMPACT_VFX, ScorchImpactRender::new);
		}
	}

	/**
	 * Adds no geometry beyond what the base renderer does; the returned texture is only there to
	 * satisfy the abstract method.
	 */
	@OnlyIn(Dist.CLIENT)
	private static class NoopRender<T extends Entity> extends EntityRenderer<T> {
		private NoopRender(EntityRendererManager renderManager) {
			super(renderManager);
			// Zeroes the shadow size so no ground shadow is drawn under the entity; each renderer
			// below does the same.
			this.field_76989_e = 0F;
		}

		@Override
		public ResourceLocation func_110775_a(T entity) {
			return CORE;
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class ScorchOrbRender extends EntityRenderer<ScorchJutsuEntities.ScorchOrbEntity> {
		public ScorchOrbRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0F;
		}

		@Override
		public void func_225623_a_(ScorchJutsuEntities.ScorchOrbEntity entity, float entityYaw, float partialTicks, MatrixStack matrixStack,
				IRenderTypeBuffer buffer, int packedLight) {
			// Adding the partial tick lets sine-driven animation move smoothly between game ticks
			// instead of stepping once per tick.
			float age = entity.field_70173_aa + partialTicks;
			// Damage progress 0 keeps full size; progress 1 gives 1 - 0.62 = 0.38, so about 0.55 *
			// 0.38 = 0.21 before the pulse.
			float damageShrink = 1F - entity.getDamageProgress() * 0.62F;
			// Pulses by up to 4.5% either way; adding the orb index as a phase keeps several orbs
			// from pulsing in step.
			float pulse = 1F + MathHelper.func_76126_a(age * 0.34F + entity.getOrbIndex()) * 0.045F;
			// With damage 0 and pulse 1 this gives 0.55, while the 0.16 floor stops any
			// combination of inputs from shrinking the orb further.
			float radius = Math.max(0.16F, 0.55F * damageShrink * pulse);
			boolean attacking = entity.getState() == 1;
			boolean combining = entity.getState() == 3;
			Vector3d visualOffset = entity.getClientVisualRenderOffset(partialTicks);

			// Push before translating so the visual offset applies only to the orb and is undone
			// before the base render call.
			matrixStack.func_227860_a_();
			matrixStack.func_227861_a_(visualOffset.field_72450_a, visualOffset.field_72448_b, visualOffset.field_72449_c);
			// State 1 counts as attacking, which enables the motion smear and uses full lobe alpha
			// with opacity 1.27; state 3 raises glow to 1.18; other states draw a static orb at
			// lobe alpha 0.9 and opacity 1.4.
			renderScorchOrb(matrixStack, buffer, Vector3d.field_186680_a, radius, age, entity.getVisualSeed(), attacking, combining ? 1.18F : 1F,
					attacking ? 1F : 0.9F, attacking ? 1.27F : 1.4F, entity.func_213322_ci());
			matrixStack.func_227865_b_();
			super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(ScorchJutsuEntities.ScorchOrbEntity entity) {
			return CORE;
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class GreatSteamingBlastRender extends EntityRenderer<ScorchJutsuEntities.GreatSteamingBlastEntity> {
		public GreatSteamingBlastRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0F;
		}

		@Override
		public void func_225623_a_(ScorchJutsuEntities.GreatSteamingBlastEntity entity, float entityYaw, float partialTicks,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
			// In state 2 nothing is drawn at all, not even the base renderer's output.
			if (entity.getState() == 2)
				return;

			float age = entity.field_70173_aa + partialTicks;
			float combine = entity.getCombineProgress(partialTicks);
			float charge = entity.getChargeProgress(partialTicks);
			float critical = entity.isCriticalGlowPhase() ? 1F : 0F;
			boolean projectile = entity.getState() == 1;
			// While charging, the radius eases from 0.42 to 1.08 with combine progress; for
			// example combine 0.5 gives smoothstep 0.5 and a radius of 0.75. As a projectile it
			// stays at 1.12.
			float radius = projectile ? 1.12F : MathHelper.func_219799_g(smoothstep(combine), 0.42F, 1.08F);
			// A 3.5% wobble whose rate rises from 0.28 to 0.72 per tick during the critical glow
			// phase.
			radius *= 1F + 0.035F * MathHelper.func_76126_a(age * (critical > 0F ? 0.72F : 0.28F));
			// Ranges from 1.12 up to 1.12 + 0.52 + 0.28 = 1.92 when fully charged and in the
			// critical phase.
			float glowBoost = 1.12F + charge * 0.52F + critical * 0.28F;
			float opacityBoost = 1.18F + smoothstep(combine) * 0.34F + critical * 0.18F;
			Vector3d visualOffset = entity.getClientVisualRenderOffset(partialTicks);

			matrixStack.func_227860_a_();
			matrixStack.func_227861_a_(visualOffset.field_72450_a, visualOffset.field_72448_b, visualOffset.field_72449_c);
			renderScorchOrb(matrixStack, buffer, Vector3d.field_186680_a, radius, age, entity.getVisualSeed(), true, glowBoost, 1F, opacityBoost,
					entity.func_213322_ci());
			// Heat band alpha is 130 normally and 130 + 105 = 235 in the critical phase; bands are
			// drawn inside the same pushed offset as the orb.
			renderHeatBands(matrixStack, buffer.getBuffer(SMEAR_RENDER), radius, age, critical, 130 + Math.round(105F * critical));
			matrixStack.func_227865_b_();
			super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(ScorchJutsuEntities.GreatSteamingBlastEntity entity) {
			return CORE;
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class ScorchImpactRender extends EntityRenderer<ScorchJutsuEntities.ScorchImpactVfxEntity> {
		public ScorchImpactRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0F;
		}

		@Override
		public void func_225623_a_(ScorchJutsuEntities.ScorchImpactVfxEntity entity, float entityYaw, float partialTicks, MatrixStack matrixStack,
				IRenderTypeBuffer buffer, int packedLight) {
			float progress = entity.getProgress(partialTicks);
			// Type 1 selects the explosion effect; any other value falls back to the steam burst.
			if (entity.getVfxType() == 1) {
				renderExplosionImpact(entity, progress, entity.field_70173_aa + partialTicks, matrixStack, buffer);
			} else {
				renderHitSteam(entity, progress, entity.field_70173_aa + partialTicks, matrixStack, buffer);
			}
			super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(ScorchJutsuEntities.ScorchImpactVfxEntity entity) {
			return STEAM;
		}
	}

	/**
	 * Layers go from wide and faint to small and bright: halo, glow, five lobes, an optional
	 * motion smear, two translucent core-body quads, then two additive core quads. Each has its
	 * own spin rate and direction, so the layers turn against each other.
	 */
	private static void renderScorchOrb(MatrixStack matrixStack, IRenderTypeBuffer buffer, Vector3d center, float radius, float age,
			int seed, boolean moving, float glowBoost, float lobeAlpha, float opacityBoost, Vector3d motion) {
		// The low five bits of the seed give a phase from 0 to 31, so orbs flicker out of step;
		// flicker stays between 0.76 and 1.0.
		float flicker = 0.88F + 0.12F * MathHelper.func_76126_a(age * 0.51F + (seed & 31));

		// Each layer's builder is fetched just before it is drawn: the buffer source ends a batch
		// when another render type is fetched, and these types share its one builder.
		IVertexBuilder halo = buffer.getBuffer(HALO_RENDER);
		drawCameraQuad(matrixStack, halo, center, radius * 2.18F * glowBoost, radius * 2.18F * glowBoost, age * 10F, 255, 48, 8,
				clampAlpha(78F * flicker * opacityBoost));
		IVertexBuilder glow = buffer.getBuffer(GLOW_RENDER);
		drawCameraQuad(matrixStack, glow, center, radius * 1.34F * glowBoost, radius * 1.34F * glowBoost, -age * 18F, 255, 84, 12,
				clampAlpha(185F * flicker * opacityBoost));

		IVertexBuilder lobe = buffer.getBuffer(LOBE_RENDER);
		// Each lobe gets a seeded base angle plus a slow drift that is faster for higher indices.
		// It sits 0.15 to 0.33 radii from the centre and is flattened vertically to 0.42 of that
		// offset.
		for (int i = 0; i < 5; i++) {
			float angle = (float) (random01(seed, i, 17) * Math.PI * 2D) + age * (0.025F + i * 0.006F);
			float offset = radius * (0.15F + (float) random01(seed, i, 19) * 0.18F);
			Vector3d lobeCenter = center.func_72441_c(
					MathHelper.func_76134_b(angle) * offset,
					MathHelper.func_76126_a(angle * 0.7F) * offset * 0.42F,
					MathHelper.func_76126_a(angle) * offset);
			float sx = radius * (1.28F + (float) random01(seed, i, 23) * 0.58F) * glowBoost;
			float sy = radius * (0.70F + (float) random01(seed, i, 29) * 0.36F) * glowBoost;
			drawCameraQuad(matrixStack, lobe, lobeCenter, sx, sy, age * (14F + i * 7F), 255, 76, 10,
					clampAlpha(96F * lobeAlpha * flicker * opacityBoost));
		}

		// The smear is drawn only while moving faster than about 0.077 blocks per tick (squared
		// speed 0.006); it sits 0.56 radii opposite the motion direction.
		if (moving && motion.func_189985_c() > 0.006D) {
			Vector3d trail = safeNormalize(motion.func_186678_a(-1D), Vector3d.field_186680_a);
			Vector3d smearCenter = center.func_178787_e(trail.func_186678_a(radius * 0.56D));
			drawCameraQuad(matrixStack, buffer.getBuffer(SMEAR_RENDER), smearCenter, radius * 1.72F, radius * 0.52F, age * 21F,
					255, 58, 8, clampAlpha(120F * lobeAlpha * opacityBoost));
		}

		// The translucent body is drawn before the additive core so the bright core adds light on
		// top of an already opaque-looking centre.
		IVertexBuilder coreBody = buffer.getBuffer(CORE_BODY_RENDER);
		drawCameraQuad(matrixStack, coreBody, center, radius * 0.86F, radius * 0.86F, age * 22F, 255, 238, 196, clampAlpha(236F * opacityBoost));
		drawCameraQuad(matrixStack, coreBody, center, radius * 0.55F, radius * 0.55F, -age * 34F, 255, 250, 226, clampAlpha(255F * opacityBoost));
		IVertexBuilder core = buffer.getBuffer(CORE_RENDER);
		drawCameraQuad(matrixStack, core, center, radius * 0.78F, radius * 0.78F, age * 32F, 255, 250, 218, clampAlpha(255F * opacityBoost));
		// The innermost quad has fixed alpha 255, ignoring flicker and opacity boost.
		drawCameraQuad(matrixStack, core, center, radius * 0.42F, radius * 0.42F, -age * 46F, 255, 255, 255, 255);
	}

	/**
	 * Steam burst: a glow that widens from 0.32 to 0.72 of the radius, plus 14 puffs that drift
	 * outward and upward as progress runs from 0 to 1, all fading with 1 - smoothstep(progress).
	 */
	private static void renderHitSteam(ScorchJutsuEntities.ScorchImpactVfxEntity entity, float progress, float age,
			MatrixStack matrixStack, IRenderTypeBuffer buffer) {
		float fade = 1F - smoothstep(progress);
		IVertexBuilder glow = buffer.getBuffer(GLOW_RENDER);
		float radius = entity.getRadius();
		drawCameraQuad(matrixStack, glow, Vector3d.field_186680_a, radius * (0.32F + progress * 0.40F), radius * (0.32F + progress * 0.40F),
				age * 20F, 255, 118, 34, clampAlpha(118F * fade));
		IVertexBuilder steam = buffer.getBuffer(STEAM_RENDER);

		for (int i = 0; i < 14; i++) {
			double angle = random01(entity.getVisualSeed(), i, 41) * Math.PI * 2D;
			// Horizontal distance grows linearly with progress, up to 0.24 to 0.98 radii depending
			// on each puff's seeded value.
			double distance = radius * progress * (0.24D + random01(entity.getVisualSeed(), i, 43) * 0.74D);
			Vector3d pos = new Vector3d(Math.cos(angle) * distance,
					progress * (0.20D + random01(entity.getVisualSeed(), i, 47) * 0.70D), Math.sin(angle) * distance);
			// Puffs start at 0.72 of their base size and reach 1.46 times it at progress 1.
			float size = radius * (0.16F + (float) random01(entity.getVisualSeed(), i, 53) * 0.18F)
					* (0.72F + progress * 0.74F);
			drawCameraQuad(matrixStack, steam, pos, size, size, age * 9F + i * 13F, 236, 228, 216, clampAlpha(92F * fade));
		}
	}

	private static void renderExplosionImpact(ScorchJutsuEntities.ScorchImpactVfxEntity entity, float progress, float age,
			MatrixStack matrixStack, IRenderTypeBuffer buffer) {
		float radius = entity.getRadius();
		// The flash covers the first 42% of progress; for example progress 0.21 maps to 0.5,
		// smoothstep 0.5, flash 0.5. From 0.42 onward the flash is 0, so the core quad's alpha
		// becomes 0 and it is skipped.
		float flash = 1F - smoothstep(MathHelper.func_76131_a(progress / 0.42F, 0F, 1F));
		float expansion = smoothstep(progress);
		IVertexBuilder halo = buffer.getBuffer(HALO_RENDER);

		// Halo and glow alphas carry a flash bonus and then scale by 1 - progress, reaching 0 at
		// the end of the effect.
		drawCameraQuad(matrixStack, halo, Vector3d.field_186680_a, radius * (0.16F + expansion * 0.72F), radius * (0.16F + expansion * 0.72F),
				age * 3F, 255, 70, 8, clampAlpha((175F + flash * 95F) * (1F - progress)));
		IVertexBuilder glow = buffer.getBuffer(GLOW_RENDER);
		drawCameraQuad(matrixStack, glow, Vector3d.field_186680_a, radius * (0.11F + expansion * 0.48F), radius * (0.11F + expansion * 0.48F),
				-age * 5F, 255, 118, 22, clampAlpha((215F + flash * 70F) * (1F - progress)));
		IVertexBuilder core = buffer.getBuffer(CORE_RENDER);
		drawCameraQuad(matrixStack, core, Vector3d.field_186680_a, radius * (0.055F + flash * 0.18F), radius * (0.055F + flash * 0.18F),
				age * 10F, 255, 255, 238, clampAlpha(255F * flash));

		// The camera position is passed in entity-local terms so shell and ring geometry can be
		// shaded and widened relative to the viewer.
		renderShockwaveSphere(matrixStack, buffer.getBuffer(SHOCKWAVE_RENDER), radius, progress, getCameraLocal(entity));
		// Passing 1 - progress as intensity makes the bands stop once progress passes 0.99.
		renderHeatBands(matrixStack, buffer.getBuffer(SMEAR_RENDER), radius * (0.34F + expansion * 0.42F), age,
				1F - progress, clampAlpha(92F * (1F - progress)));
	}

	/**
	 * Six horizontal streaks stacked around the centre. They are skipped entirely for non-positive
	 * alpha or near-zero intensity.
	 */
	private static void renderHeatBands(MatrixStack matrixStack, IVertexBuilder builder, float radius, float age,
			float intensity, int alpha) {
		if (alpha <= 0 || intensity <= 0.01F)
			return;
		for (int i = 0; i < 6; i++) {
			// Band centres run from -0.45 to +0.45 radii in steps of 0.18, each with a small sine
			// sway.
			float y = (i - 2.5F) * radius * 0.18F + MathHelper.func_76126_a(age * 0.05F + i) * radius * 0.025F;
			float width = radius * (1.78F + i * 0.42F);
			float height = radius * (0.065F + i * 0.018F);
			// Lower bands are wider and more opaque: the alpha factor falls from 0.62 for band 0
			// to 0.245 for band 5, so alpha 130 gives about 81 down to 32.
			drawCameraQuad(matrixStack, builder, new Vector3d(0D, y, 0D), width, height, age * (3.0F + i * 1.7F), 255, 76, 8,
					clampAlpha(alpha * (0.62F - i * 0.075F)));
		}
	}

	/**
	 * Runs only during the first 30% of progress; at exactly 0 or after that point nothing is
	 * drawn.
	 */
	private static void renderShockwaveSphere(MatrixStack matrixStack, IVertexBuilder builder, float maxRadius,
			float progress, Vector3d cameraLocal) {
		float shockProgress = MathHelper.func_76131_a(progress / 0.30F, 0F, 1F);
		if (shockProgress <= 0F || shockProgress >= 1F)
			return;

		// Cubic ease-out; at shock progress 0.5 expansion is 1 - 0.125 = 0.875, giving a radius of
		// 0.865 times the maximum and alpha 0.25 * 0.46 = 0.115.
		float expansion = 1F - (float) Math.pow(1F - shockProgress, 3D);
		float radius = maxRadius * (0.06F + 0.92F * expansion);
		float alpha = (1F - shockProgress) * (1F - shockProgress) * 0.46F;
		// Ring half-width is 0.6% of the radius but held between 0.035 and 0.13, so rings under
		// about 5.8 blocks all use 0.035.
		float width = MathHelper.func_76131_a(radius * 0.006F, 0.035F, 0.13F);

		drawShockwaveShell(matrixStack, builder, radius, cameraLocal, alpha * 0.24F);
		// Three great circles in the XZ, XY and YZ planes, each slightly smaller, thinner and
		// fainter than the previous one.
		drawShockwaveRing(matrixStack, builder, Vector3d.field_186680_a, new Vector3d(1D, 0D, 0D), new Vector3d(0D, 0D, 1D),
				radius, 72, cameraLocal, width, 255, 204, 122, alpha);
		drawShockwaveRing(matrixStack, builder, Vector3d.field_186680_a, new Vector3d(1D, 0D, 0D), new Vector3d(0D, 1D, 0D),
				radius * 0.98F, 72, cameraLocal, width * 0.88F, 255, 145, 58, alpha * 0.58F);
		drawShockwaveRing(matrixStack, builder, Vector3d.field_186680_a, new Vector3d(0D, 1D, 0D), new Vector3d(0D, 0D, 1D),
				radius * 0.96F, 72, cameraLocal, width * 0.78F, 255, 145, 58, alpha * 0.46F);

		// Four extra horizontal rings at latitudes ±0.31 and ±0.62 radians; their height and
		// radius come from sin and cos, so they lie on the sphere's surface.
		for (int i = -2; i <= 2; i++) {
			if (i == 0)
				continue;
			double latitude = i * 0.31D;
			double y = Math.sin(latitude) * radius;
			float ringRadius = (float) (Math.cos(latitude) * radius);
			drawShockwaveRing(matrixStack, builder, new Vector3d(0D, y, 0D), new Vector3d(1D, 0D, 0D), new Vector3d(0D, 0D, 1D),
					ringRadius, 72, cameraLocal, width * 0.62F, 255, 188, 100, alpha * 0.34F);
		}
	}

	/**
	 * An 8 by 32 grid of latitude and longitude cells, 256 quads, covering the whole sphere.
	 */
	private static void drawShockwaveShell(MatrixStack matrixStack, IVertexBuilder builder, float radius,
			Vector3d cameraLocal, float alpha) {
		if (radius <= 0.01F || alpha <= 0.003F)
			return;

		int latitudes = 8;
		int longitudes = 32;
		for (int lat = 0; lat < latitudes; lat++) {
			double theta0 = -Math.PI / 2D + Math.PI * lat / latitudes;
			double theta1 = -Math.PI / 2D + Math.PI * (lat + 1) / latitudes;
			for (int lon = 0; lon < longitudes; lon++) {
				double phi0 = Math.PI * 2D * lon / longitudes;
				double phi1 = Math.PI * 2D * (lon + 1) / longitudes;
				Vector3d p1 = spherePoint(radius, theta0, phi0);
				Vector3d p2 = spherePoint(radius, theta0, phi1);
				Vector3d p3 = spherePoint(radius, theta1, phi1);
				Vector3d p4 = spherePoint(radius, theta1, phi0);
				// Because the sphere is centred at the origin, the direction of the cell's corner
				// average is its outward normal.
				Vector3d normal = safeNormalize(p1.func_178787_e(p2).func_178787_e(p3).func_178787_e(p4).func_186678_a(0.25D), new Vector3d(0D, 1D, 0D));
				// Compares the normal with the direction from the cell to the camera; 1 means
				// facing the viewer and 0 means edge-on.
				float facing = MathHelper.func_76131_a((float) Math.abs(normal.func_72430_b(
						safeNormalize(cameraLocal.func_178788_d(p1.func_178787_e(p3).func_186678_a(0.5D)), normal))), 0F, 1F);
				// Edge-on cells get alpha times 1.08 and facing cells alpha times 0.36, so the
				// shell reads as a bright rim around a faint interior.
				float cellAlpha = alpha * (0.36F + (1F - facing) * 0.72F);
				drawWorldQuad(matrixStack, builder, p1, p2, p3, p4, 255, 178, 86,
						clampAlpha(cellAlpha * 255F), normal);
			}
		}
	}

	/**
	 * Theta is latitude from -π/2 (bottom) to π/2 (top) and phi is longitude around the Y axis.
	 */
	private static Vector3d spherePoint(float radius, double theta, double phi) {
		double cosTheta = Math.cos(theta);
		return new Vector3d(
				Math.cos(phi) * cosTheta * radius,
				Math.sin(theta) * radius,
				Math.sin(phi) * cosTheta * radius);
	}

	/**
	 * Approximates a circle spanned by two axes with straight segments, drawing each segment as
	 * its own ribbon quad.
	 */
	private static void drawShockwaveRing(MatrixStack matrixStack, IVertexBuilder builder, Vector3d center,
			Vector3d axisA, Vector3d axisB, float radius, int segments, Vector3d cameraLocal, float halfWidth,
			int r, int g, int b, float alpha) {
		if (radius <= 0.01F || alpha <= 0.003F)
			return;

		Vector3d a = safeNormalize(axisA, new Vector3d(1D, 0D, 0D));
		Vector3d c = safeNormalize(axisB, new Vector3d(0D, 0D, 1D));
		for (int i = 0; i < segments; i++) {
			double angle = Math.PI * 2D * i / segments;
			double nextAngle = Math.PI * 2D * (i + 1) / segments;
			Vector3d p1 = center.func_178787_e(a.func_186678_a(Math.cos(angle) * radius)).func_178787_e(c.func_186678_a(Math.sin(angle) * radius));
			Vector3d p2 = center.func_178787_e(a.func_186678_a(Math.cos(nextAngle) * radius)).func_178787_e(c.func_186678_a(Math.sin(nextAngle) * radius));
			drawWorldRibbon(matrixStack, builder, p1, p2, cameraLocal, halfWidth, r, g, b, alpha);
		}
	}

	/**
	 * Draws a segment as a flat strip of width 2 * halfWidth. It skips segments that are almost
	 * zero length, strips that are too thin and strips that are nearly invisible.
	 */
	private static void drawWorldRibbon(MatrixStack matrixStack, IVertexBuilder builder, Vector3d start, Vector3d end,
			Vector3d cameraLocal, float halfWidth, int r, int g, int b, float alpha) {
		Vector3d line = end.func_178788_d(start);
		if (line.func_189985_c() < 0.000001D || halfWidth <= 0.001F || alpha <= 0.003F)
			return;

		Vector3d midpoint = start.func_178787_e(end).func_186678_a(0.5D);
		Vector3d view = safeNormalize(cameraLocal.func_178788_d(midpoint), new Vector3d(0D, 0D, 1D));
		// The cross product of the segment with the view direction is perpendicular to both, so
		// the strip widens sideways as seen from the camera instead of edge-on.
		Vector3d side = safeNormalize(line.func_72431_c(view), new Vector3d(0D, 1D, 0D)).func_186678_a(halfWidth);
		Vector3d p1 = start.func_178788_d(side);
		Vector3d p2 = end.func_178788_d(side);
		Vector3d p3 = end.func_178787_e(side);
		Vector3d p4 = start.func_178787_e(side);
		drawWorldQuad(matrixStack, builder, p1, p2, p3, p4, r, g, b, clampAlpha(alpha * 255F), view);
	}

	/**
	 * Writes four corners in the given order with UVs running from (0,1) to (0,0); all four share
	 * one normal, taken from the given direction or straight up if that is zero.
	 */
	private static void drawWorldQuad(MatrixStack matrixStack, IVertexBuilder builder, Vector3d p1, Vector3d p2,
			Vector3d p3, Vector3d p4, int r, int g, int b, int alpha, Vector3d normalDirection) {
		MatrixStack.Entry entry = matrixStack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		Vector3d n = safeNormalize(normalDirection, new Vector3d(0D, 1D, 0D));
		vertex(builder, matrix, normal, p1, 0F, 1F, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
		vertex(builder, matrix, normal, p2, 1F, 1F, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
		vertex(builder, matrix, normal, p3, 1F, 0F, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
		vertex(builder, matrix, normal, p4, 0F, 0F, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
	}

	/**
	 * Builds a billboard: it translates to the centre, turns to match the camera, spins about the
	 * facing axis, and then writes a rectangle in that local plane. Push and pop leave the
	 * caller's matrix unchanged, and the quad is skipped when it is invisible or too small.
	 */
	private static void drawCameraQuad(MatrixStack matrixStack, IVertexBuilder vb, Vector3d center, float halfWidth,
			float halfHeight, float rotationDegrees, int r, int g, int b, int a) {
		if (a <= 0 || halfWidth <= 0.001F || halfHeight <= 0.001F)
			return;

		matrixStack.func_227860_a_();
		matrixStack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		// Applying the camera's orientation makes the quad's local XY plane face the viewer from
		// any direction.
		matrixStack.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
		matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rotationDegrees));

		MatrixStack.Entry entry = matrixStack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		// The bottom edge maps to v = 1 and the top edge to v = 0, so textures appear upright
		// before rotation.
		vertex(vb, matrix, normal, -halfWidth, -halfHeight, 0F, 0F, 1F, r, g, b, a);
		vertex(vb, matrix, normal, halfWidth, -halfHeight, 0F, 1F, 1F, r, g, b, a);
		vertex(vb, matrix, normal, halfWidth, halfHeight, 0F, 1F, 0F, r, g, b, a);
		vertex(vb, matrix, normal, -halfWidth, halfHeight, 0F, 0F, 0F, r, g, b, a);
		matrixStack.func_227865_b_();
	}

	/**
	 * Used for billboards; every vertex gets a fixed up normal run through the normal matrix.
	 */
	private static void vertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v,
			int r, int g, int b, int a) {
		vb.func_227888_a_(matrix, x, y, z).func_225586_a_(r, g, b, a).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(FULL_LIGHT).func_227887_a_(normal, 0F, 1F, 0F).func_181675_d();
	}

	private static void vertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v,
			int r, int g, int b, int a, float normalX, float normalY, float normalZ) {
		vb.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c).func_225586_a_(r, g, b, a).func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT).func_227887_a_(normal, normalX, normalY, normalZ).func_181675_d();
	}

	/**
	 * Camera position minus the entity position, in the same entity-relative space the geometry is
	 * built in.
	 */
	private static Vector3d getCameraLocal(Entity entity) {
		Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
		return camera.func_178788_d(entity.func_213303_ch());
	}

	/**
	 * Vectors with a squared length under 1e-6 are replaced by the normalized fallback, and by
	 * straight up if the fallback is also null or too short.
	 */
	private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		if (value == null || value.func_189985_c() < 0.000001D)
			return fallback == null || fallback.func_189985_c() < 0.000001D ? new Vector3d(0D, 1D, 0D)
					: fallback.func_72432_b();
		return value.func_72432_b();
	}

	/**
	 * Clamps the input to 0..1, then eases in and out; 0.25 gives 0.0625 * 2.5 = 0.15625 and 0.5
	 * stays 0.5.
	 */
	private static float smoothstep(float value) {
		float clamped = MathHelper.func_76131_a(value, 0F, 1F);
		return clamped * clamped * (3F - 2F * clamped);
	}

	/**
	 * Rounds first, then clamps; for example 78 * 1.4 = 109.2 gives 109, and 255 * 1.4 = 357 gives
	 * 255.
	 */
	private static int clampAlpha(float value) {
		return MathHelper.func_76125_a(Math.round(value), 0, 255);
	}

	/**
	 * A deterministic hash into the range 0 to 1. The same seed, index and salt always return the
	 * same value, and different salts give independent-looking values for one element's angle,
	 * size and so on.
	 */
	private static double random01(int seed, int index, double salt) {
		double value = Math.sin(seed * 12.9898D + index * 78.233D + salt * 37.719D) * 43758.5453D;
		return value - Math.floor(value);
	}

	/**
	 * Extends RenderType so the factories below can reach its protected type factory, state
	 * builder and shared state constants.
	 */
	@OnlyIn(Dist.CLIENT)
	private static class ScorchRenderTypes extends RenderType {
		/**
		 * Source colour is scaled by its alpha and added to what is already drawn; clearing
		 * restores the default blend so later render types are unaffected.
		 */
		private static final RenderState.TransparencyState ADDITIVE_TRANSPARENCY = new RenderState.TransparencyState(
				"iceeramen_scorch_additive_transparency", () -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				}, () -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		private static final RenderState.TransparencyState TRANSLUCENT_TRANSPARENCY = new RenderState.TransparencyState(
				"iceeramen_scorch_translucent_transparency", () -> {
					RenderSystem.enableBlend();
					// Normal alpha blending for colour; the separate alpha factors keep coverage
					// accumulating in the target's alpha channel.
					RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				}, () -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		private ScorchRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
				boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		/**
		 * The three factories differ only in texture and transparency state; every other state
		 * setting is identical.
		 */
		private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true,
					sorting, RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(ADDITIVE_TRANSPARENCY).func_228716_a_(RenderType.field_228533_y_)
							.func_228713_a_(RenderType.field_228517_i_).func_228714_a_(RenderType.field_228491_A_)
							.func_228719_a_(RenderType.field_228529_u_).func_228722_a_(RenderType.field_228531_w_)
							.func_228727_a_(RenderType.field_228496_F_).func_228728_a_(true));
		}

		private static RenderType translucent(String name, ResourceLocation texture, boolean sorting) {
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true,
					sorting, RenderType.State.func_228694_a_()
							.func_228724_a_(new RenderState.TextureState(texture, false, false))
							.func_228726_a_(TRANSLUCENT_TRANSPARENCY).func_228716_a_(RenderType.field_228533_y_)
							.func_228713_a_(RenderType.field_228517_i_).func_228714_a_(RenderType.field_228491_A_)
							.func_228719_a_(RenderType.field_228529_u_).func_228722_a_(RenderType.field_228531_w_)
							.func_228727_a_(RenderType.field_228496_F_).func_228728_a_(true));
		}

		private static RenderType translucentNoTexture(String name, boolean sorting) {
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true,
					sorting, RenderType.State.func_228694_a_()
							.func_228724_a_(RenderType.field_228523_o_)
							.func_228726_a_(TRANSLUCENT_TRANSPARENCY).func_228716_a_(RenderType.field_228533_y_)
							.func_228713_a_(RenderType.field_228517_i_).func_228714_a_(RenderType.field_228491_A_)
							.func_228719_a_(RenderType.field_228529_u_).func_228722_a_(RenderType.field_228531_w_)
							.func_228727_a_(RenderType.field_228496_F_).func_228728_a_(true));
		}
	}
}
