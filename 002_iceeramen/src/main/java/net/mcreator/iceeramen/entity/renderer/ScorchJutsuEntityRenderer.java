/*
 * Client-side drawing for the scorch jutsu entities, built from camera-facing textured cards and
 * camera-aware ribbons instead of models. Each renderer turns the entity's age, progress values
 * and visual seed into sizes and alphas. It then calls shared helpers: renderStyledOrb stacks
 * halo, glow, lobe, smear and core cards from an OrbVisualStyle, and the impact path adds steam
 * puffs, heat bands and an expanding shockwave sphere. All geometry ends in the two vertex
 * overloads, which write every vertex at FULL_LIGHT. Seeds feed random01, so an entity keeps the
 * same layout on every frame. Every matrix push in this code is popped in the same method, so
 * callers get their stack back unchanged.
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

/**
 * Only static state and nested renderers live here; the private constructor prevents instances.
 */
@OnlyIn(Dist.CLIENT)
public final class ScorchJutsuEntityRenderer {
	/**
	 * Packed light used for every vertex and for the base render call, so the look does not depend
	 * on the packedLight the engine passes in.
	 */
	private static final int FULL_LIGHT = 0x00F000F0;

	/**
	 * Scorch card textures; several back more than one render type, such as CORE, which is used by
	 * both an additive and a translucent type.
	 */
	private static final ResourceLocation CORE = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_core.png");
	private static final ResourceLocation GLOW = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_glow.png");
	private static final ResourceLocation HALO = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_halo.png");
	private static final ResourceLocation LOBE = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_lobe.png");
	private static final ResourceLocation SMEAR = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_smear.png");
	private static final ResourceLocation STEAM = new ResourceLocation("iceeramen", "textures/effects/scorch/scorch_steam_puff.png");
	/**
	 * Textures for the rebirth barrage orb, which reuses the scorch orb drawing with its own cards
	 * and colors.
	 */
	private static final ResourceLocation REBIRTH_CORE = new ResourceLocation("iceeramen", "textures/entity/tenseigan/rebirth_barrage_core.png");
	private static final ResourceLocation REBIRTH_GLOW = new ResourceLocation("iceeramen", "textures/entity/tenseigan/rebirth_barrage_glow.png");
	private static final ResourceLocation REBIRTH_HALO = new ResourceLocation("iceeramen", "textures/entity/tenseigan/rebirth_barrage_halo.png");
	private static final ResourceLocation REBIRTH_LOBE = new ResourceLocation("iceeramen", "textures/entity/tenseigan/rebirth_barrage_lobe.png");

	/**
	 * Render types are built once, when the class loads. Additive types can only brighten what
	 * lies behind them, while the translucent core body and steam types blend normally, so they
	 * can also cover it.
	 */
	private static final RenderType CORE_RENDER = ScorchRenderTypes.additive("iceeramen_scorch_core", CORE, true);
	private static final RenderType CORE_BODY_RENDER = ScorchRenderTypes.translucent("iceeramen_scorch_core_body", CORE, true);
	private static final RenderType GLOW_RENDER = ScorchRenderTypes.additive("iceeramen_scorch_glow", GLOW, true);
	private static final RenderType HALO_RENDER = ScorchRenderTypes.additive("iceeramen_scorch_halo", HALO, true);
	private static final RenderType LOBE_RENDER = ScorchRenderTypes.additive("iceeramen_scorch_lobe", LOBE, true);
	private static final RenderType SMEAR_RENDER = ScorchRenderTypes.additive("iceeramen_scorch_smear", SMEAR, true);
	private static final RenderType STEAM_RENDER = ScorchRenderTypes.translucent("iceeramen_scorch_steam", STEAM, true);
	private static final RenderType REBIRTH_CORE_RENDER = ScorchRenderTypes.additive("iceeramen_rebirth_barrage_core", REBIRTH_CORE, true);
	private static final RenderType REBIRTH_CORE_BODY_RENDER = ScorchRenderTypes.translucent("iceeramen_rebirth_barrage_core_body", REBIRTH_CORE, true);
	private static final RenderType REBIRTH_GLOW_RENDER = ScorchRenderTypes.additive("iceeramen_rebirth_barrage_glow", REBIRTH_GLOW, true);
	private static final RenderType REBIRTH_HALO_RENDER = ScorchRenderTypes.additive("iceeramen_rebirth_barrage_halo", REBIRTH_HALO, true);
	private static final RenderType REBIRTH_LOBE_RENDER = ScorchRenderTypes.additive("iceeramen_rebirth_barrage_lobe", REBIRTH_LOBE, true);
	/**
	 * Has no texture; the shockwave shell and rings drawn with it get their look from vertex color
	 * alone.
	 */
	private static final RenderType SHOCKWAVE_RENDER = ScorchRenderTypes.translucentNoTexture("iceeramen_scorch_shockwave", true);
	/**
	 * Deep orange outer layers that shift to near white toward the center; the shorter constructor
	 * turns on both spinning cards and the motion smear.
	 */
	private static final OrbVisualStyle SCORCH_ORB_STYLE = new OrbVisualStyle(
			CORE_RENDER,
			CORE_BODY_RENDER,
			GLOW_RENDER,
			HALO_RENDER,
			LOBE_RENDER,
			SMEAR_RENDER,
			new OrbColor(0xFF, 0x30, 0x08),
			new OrbColor(0xFF, 0x54, 0x0C),
			new OrbColor(0xFF, 0x4C, 0x0A),
			new OrbColor(0xFF, 0x3A, 0x08),
			new OrbColor(0xFF, 0xEE, 0xC4),
			new OrbColor(0xFF, 0xFA, 0xE2),
			new OrbColor(0xFF, 0xFA, 0xDA),
			new OrbColor(0xFF, 0xFF, 0xFF)
	);
	/**
	 * One teal for all outer layers and one near white for all core layers. The two false flags
	 * keep every card unrotated and skip the smear branch, so the null smear type is never
	 * fetched.
	 */
	private static final OrbVisualStyle REBIRTH_BARRAGE_STYLE = new OrbVisualStyle(
			REBIRTH_CORE_RENDER,
			REBIRTH_CORE_BODY_RENDER,
			REBIRTH_GLOW_RENDER,
			REBIRTH_HALO_RENDER,
			REBIRTH_LOBE_RENDER,
			null,
			new OrbColor(0x47, 0xCB, 0xA8),
			new OrbColor(0x47, 0xCB, 0xA8),
			new OrbColor(0x47, 0xCB, 0xA8),
			new OrbColor(0x47, 0xCB, 0xA8),
			new OrbColor(0xF4, 0xFE, 0xFD),
			new OrbColor(0xF4, 0xFE, 0xFD),
			new OrbColor(0xF4, 0xFE, 0xFD),
			new OrbColor(0xF4, 0xFE, 0xFD),
			false,
			false
	);

	private ScorchJutsuEntityRenderer() {
	}

	/**
	 * When models are registered, maps each of the four scorch entity types to a renderer factory;
	 * the orb controller gets a renderer that adds no drawing of its own.
	 */
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(ScorchJutsuEntities.SCORCH_ORB_CONTROLLER, manager -> new NoopRender<>(manager));
			RenderingRegistry.registerEntityRenderingHandler(ScorchJutsuEntities.SCORCH_ORB, ScorchOrbRender::new);
			RenderingRegistry.registerEntityRenderingHandler(ScorchJutsuEntities.GREAT_STEAMING_BLAST, GreatSteamingBlastRender::new);
			RenderingRegistry.registerEntityRenderingHandler(ScorchJutsuEntities.SCORCH_IMPACT_VFX, ScorchImpactRender::new);
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static class NoopRender<T extends Entity> extends EntityRenderer<T> {
		private NoopRender(EntityRendererManager manager) {
			super(manager);
			// A zero shadow size means no ground shadow is drawn under the entity.
			this.field_76989_e = 0.0F;
		}

		@Override
		public ResourceLocation func_110775_a(T entity) {
			// EntityRenderer requires a texture; none of the drawing in this file reads it.
			return CORE;
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class ScorchOrbRender extends EntityRenderer<ScorchJutsuEntities.ScorchOrbEntity> {
		public ScorchOrbRender(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(ScorchJutsuEntities.ScorchOrbEntity entity, float entityYaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
			// Age in ticks plus the partial tick, so sine-driven motion stays smooth between
			// ticks.
			float age = entity.field_70173_aa + partialTicks;
			// Damage shrinks the orb by up to 62%; a damage progress of 0.5 gives a factor of 1 -
			// 0.31 = 0.69.
			float damageShrink = 1.0F - entity.getDamageProgress() * 0.62F;
			// The orb index shifts the phase of the ±4.5% pulse, so orbs with different indices do
			// not pulse in step.
			float pulse = 1.0F + MathHelper.func_76126_a(age * 0.34F + entity.getOrbIndex()) * 0.045F;
			// At damage progress 1 and the lowest pulse, 0.55 × 0.38 × 0.955 ≈ 0.20, so the 0.16
			// floor only takes hold once damage progress is above about 1.12.
			float radius = Math.max(0.16F, 0.55F * damageShrink * pulse);
			// State 1 counts as attacking and state 3 as combining; any other value uses the idle
			// settings below.
			boolean attacking = entity.getState() == 1;
			boolean combining = entity.getState() == 3;
			Vector3d visualOffset = entity.getClientVisualRenderOffset(partialTicks);
			stack.func_227860_a_();
			// Moves the drawing to the client-side visual position before the orb is built around
			// the local origin.
			stack.func_227861_a_(visualOffset.field_72450_a, visualOffset.field_72448_b, visualOffset.field_72449_c);
			// Arguments: attacking enables the smear, combining raises glowBoost to 1.18, and an
			// idle orb gets lobeAlpha 0.90 with the higher opacityBoost of 1.40.
			renderScorchOrb(stack, buffer, Vector3d.field_186680_a, radius, age, entity.getVisualSeed(), attacking, combining ? 1.18F : 1.0F, attacking ? 1.0F : 0.90F, attacking ? 1.27F : 1.40F, entity.func_213322_ci());
			stack.func_227865_b_();
			// The base call gets FULL_LIGHT rather than the world light passed in.
			super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(ScorchJutsuEntities.ScorchOrbEntity entity) {
			return CORE;
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class GreatSteamingBlastRender extends EntityRenderer<ScorchJutsuEntities.GreatSteamingBlastEntity> {
		public GreatSteamingBlastRender(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(ScorchJutsuEntities.GreatSteamingBlastEntity entity, float entityYaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
			// State 2 draws nothing; the return comes before any push, so the stack stays
			// balanced.
			if (entity.getState() == 2) {
				return;
			}
			float age = entity.field_70173_aa + partialTicks;
			float combine = entity.getCombineProgress(partialTicks);
			float charge = entity.getChargeProgress(partialTicks);
			float critical = entity.isCriticalGlowPhase() ? 1.0F : 0.0F;
			boolean projectile = entity.getState() == 1;
			// In projectile state the radius is fixed at 1.12. Otherwise the eased combine
			// progress blends from 0.42 to 1.08, for example combine 0.5 gives smoothstep 0.5 and
			// a radius of 0.75.
			float radius = projectile ? 1.12F : MathHelper.func_219799_g(smoothstep(combine), 0.42F, 1.08F);
			// A ±3.5% wobble that runs faster during the critical phase.
			radius *= 1.0F + 0.035F * MathHelper.func_76126_a(age * (critical > 0.0F ? 0.72F : 0.28F));
			// Full charge during the critical phase gives 1.12 + 0.52 + 0.28 = 1.92, nearly
			// doubling the outer cards.
			float glowBoost = 1.12F + charge * 0.52F + critical * 0.28F;
			float opacityBoost = 1.18F + smoothstep(combine) * 0.34F + critical * 0.18F;
			Vector3d visualOffset = entity.getClientVisualRenderOffset(partialTicks);
			stack.func_227860_a_();
			stack.func_227861_a_(visualOffset.field_72450_a, visualOffset.field_72448_b, visualOffset.field_72449_c);
			renderScorchOrb(stack, buffer, Vector3d.field_186680_a, radius, age, entity.getVisualSeed(), true, glowBoost, 1.0F, opacityBoost, entity.func_213322_ci());
			// Outside the critical phase the intensity is 0 and renderHeatBands returns at once,
			// so bands appear only when critical, at a base alpha of 130 + 105 = 235.
			renderHeatBands(stack, buffer.getBuffer(SMEAR_RENDER), radius, age, critical, 130 + Math.round(105.0F * critical));
			stack.func_227865_b_();
			super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(ScorchJutsuEntities.GreatSteamingBlastEntity entity) {
			return CORE;
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class ScorchImpactRender extends EntityRenderer<ScorchJutsuEntities.ScorchImpactVfxEntity> {
		public ScorchImpactRender(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(ScorchJutsuEntities.ScorchImpactVfxEntity entity, float entityYaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
			float progress = entity.getProgress(partialTicks);
			// Vfx type 1 draws the explosion; every other value draws the hit steam.
			if (entity.getVfxType() == 1) {
				renderExplosionImpact(entity, progress, entity.field_70173_aa + partialTicks, stack, buffer);
			} else {
				renderHitSteam(entity, progress, entity.field_70173_aa + partialTicks, stack, buffer);
			}
			super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffer, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(ScorchJutsuEntities.ScorchImpactVfxEntity entity) {
			return STEAM;
		}
	}

	/**
	 * Draws with the scorch palette, passing every tuning value through unchanged.
	 */
	private static void renderScorchOrb(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float radius, float age, int seed, boolean moving, float glowBoost, float lobeAlpha, float opacityBoost, Vector3d motion) {
		renderStyledOrb(stack, buffer, center, radius, age, seed, moving, glowBoost, lobeAlpha, opacityBoost, motion, SCORCH_ORB_STYLE);
	}

	/**
	 * Package-visible entry for the rebirth style, with all boosts at 1 and moving false.
	 */
	static void renderRebirthBarrageOrb(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float radius, float age, int seed, Vector3d motion) {
		renderStyledOrb(stack, buffer, center, radius, age, seed, false, 1.0F, 1.0F, 1.0F, motion, REBIRTH_BARRAGE_STYLE);
	}

	/**
	 * Draws cards from the largest and faintest to the smallest and brightest: halo, glow, five
	 * lobes, an optional smear, two core-body cards and two core cards. Each card is a
	 * camera-facing quad centered on center and sized in multiples of radius.
	 */
	private static void renderStyledOrb(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d center, float radius, float age, int seed, boolean moving, float glowBoost, float lobeAlpha, float opacityBoost, Vector3d motion, OrbVisualStyle style) {
		// Flicker stays between 0.76 and 1.0; seed & 31 gives each seed a phase offset from 0 to
		// 31, negative seeds included.
		float flicker = 0.88F + 0.12F * MathHelper.func_76126_a(age * 0.51F + (seed & 31));
		// With animateCards off, this rotation and every other one below is 0.
		float haloRotation = style.animateCards ? age * 10.0F : 0.0F;
		float glowRotation = style.animateCards ? -age * 18.0F : 0.0F;

		// Each layer's builder is fetched just before it is drawn: the buffer source ends a batch
		// when another render type is fetched, and these types share its one builder.
		IVertexBuilder halo = buffer.getBuffer(style.haloRender);
		// The halo reaches 2.18 × radius × glowBoost. At flicker 1 and opacityBoost 1.4 its alpha
		// is 78 × 1.4 = 109.2, which rounds to 109.
		drawCameraQuad(stack, halo, center, radius * 2.18F * glowBoost, radius * 2.18F * glowBoost, haloRotation, style.haloColor.r, style.haloColor.g, style.haloColor.b, clampAlpha(78.0F * flicker * opacityBoost));
		IVertexBuilder glow = buffer.getBuffer(style.glowRender);
		drawCameraQuad(stack, glow, center, radius * 1.34F * glowBoost, radius * 1.34F * glowBoost, glowRotation, style.glowColor.r, style.glowColor.g, style.glowColor.b, clampAlpha(185.0F * flicker * opacityBoost));

		IVertexBuilder lobe = buffer.getBuffer(style.lobeRender);
		// The salts 17, 19, 23 and 29 pull separate random values from the same seed and index, so
		// each lobe's angle, offset and two sizes vary on their own.
		for (int i = 0; i < 5; i++) {
			float angle = (float) (random01(seed, i, 17.0D) * Math.PI * 2.0D);
			if (style.animateCards) {
				// Later lobes drift around the orb a little faster than earlier ones.
				angle += age * (0.025F + i * 0.006F);
			}
			float offset = radius * (0.15F + (float) random01(seed, i, 19.0D) * 0.18F);
			// The lobe sits on a flattened loop around the center: the vertical part uses 0.7 ×
			// angle and 0.42 of the offset.
			Vector3d lobeCenter = center.func_72441_c(MathHelper.func_76134_b(angle) * offset, MathHelper.func_76126_a(angle * 0.7F) * offset * 0.42F, MathHelper.func_76126_a(angle) * offset);
			// Lobes are wider than tall: width runs from 1.28 to 1.86 radius, height from 0.70 to
			// 1.06 radius, both times glowBoost.
			float sx = radius * (1.28F + (float) random01(seed, i, 23.0D) * 0.58F) * glowBoost;
			float sy = radius * (0.70F + (float) random01(seed, i, 29.0D) * 0.36F) * glowBoost;
			float lobeRotation = style.animateCards ? age * (14.0F + i * 7.0F) : 0.0F;
			drawCameraQuad(stack, lobe, lobeCenter, sx, sy, lobeRotation, style.lobeColor.r, style.lobeColor.g, style.lobeColor.b, clampAlpha(96.0F * lobeAlpha * flicker * opacityBoost));
		}

		// Needs a squared speed above 0.006, about 0.077 blocks per tick, so slow drift leaves no
		// smear.
		if (style.drawMotionSmear && moving && motion.func_189985_c() > 0.006D) {
			// Points opposite the motion, so the smear trails behind the orb; the zero-vector
			// fallback leaves it centered if normalizing fails.
			Vector3d trail = safeNormalize(motion.func_186678_a(-1.0D), Vector3d.field_186680_a);
			Vector3d smearCenter = center.func_178787_e(trail.func_186678_a(radius * 0.56D));
			drawCameraQuad(stack, buffer.getBuffer(style.smearRender), smearCenter, radius * 1.72F, radius * 0.52F, age * 21.0F, style.smearColor.r, style.smearColor.g, style.smearColor.b, clampAlpha(120.0F * lobeAlpha * opacityBoost));
		}

		float coreRotation = style.animateCards ? age * 22.0F : 0.0F;
		// The four core cards shrink from 0.86 to 0.42 radius. Their alphas are multiplied by
		// opacityBoost and clamped, so boosts above about 1.08 saturate at 255, and the last card
		// is always drawn at 255.
		IVertexBuilder coreBody = buffer.getBuffer(style.coreBodyRender);
		drawCameraQuad(stack, coreBody, center, radius * 0.86F, radius * 0.86F, coreRotation, style.outerCoreColor.r, style.outerCoreColor.g, style.outerCoreColor.b, clampAlpha(236.0F * opacityBoost));
		drawCameraQuad(stack, coreBody, center, radius * 0.55F, radius * 0.55F, style.animateCards ? -age * 34.0F : 0.0F, style.middleCoreColor.r, style.middleCoreColor.g, style.middleCoreColor.b, clampAlpha(255.0F * opacityBoost));
		IVertexBuilder core = buffer.getBuffer(style.coreRender);
		drawCameraQuad(stack, core, center, radius * 0.78F, radius * 0.78F, style.animateCards ? age * 32.0F : 0.0F, style.innerCoreColor.r, style.innerCoreColor.g, style.innerCoreColor.b, clampAlpha(255.0F * opacityBoost));
		drawCameraQuad(stack, core, center, radius * 0.42F, radius * 0.42F, style.animateCards ? -age * 46.0F : 0.0F, style.centerColor.r, style.centerColor.g, style.centerColor.b, 255);
	}

	/**
	 * Draws a fading orange glow plus a ring of steam puffs that spread out and rise as progress
	 * grows.
	 */
	private static void renderHitSteam(ScorchJutsuEntities.ScorchImpactVfxEntity entity, float progress, float age, MatrixStack stack, IRenderTypeBuffer buffer) {
		// Fade is 1 at progress 0 and eases to 0 at progress 1, so every card vanishes by the end.
		float fade = 1.0F - smoothstep(progress);
		IVertexBuilder glow = buffer.getBuffer(GLOW_RENDER);
		float radius = entity.getRadius();
		// The glow card grows from 0.32 to 0.72 radius over the effect.
		drawCameraQuad(stack, glow, Vector3d.field_186680_a, radius * (0.32F + progress * 0.40F), radius * (0.32F + progress * 0.40F), age * 20.0F, 0xFF, 0x76, 0x22, clampAlpha(118.0F * fade));
		IVertexBuilder steam = buffer.getBuffer(STEAM_RENDER);
		// Distance and height are both scaled by progress, so all fourteen puffs start at the
		// origin and spread from there.
		for (int i = 0; i < 14; i++) {
			double angle = random01(entity.getVisualSeed(), i, 41.0D) * Math.PI * 2.0D;
			double distance = radius * progress * (0.24D + random01(entity.getVisualSeed(), i, 43.0D) * 0.74D);
			Vector3d pos = new Vector3d(Math.cos(angle) * distance, progress * (0.20D + random01(entity.getVisualSeed(), i, 47.0D) * 0.70D), Math.sin(angle) * distance);
			// Each puff's own size factor of 0.16 to 0.34 radius is scaled from 0.72 up to 1.46 as
			// progress goes from 0 to 1.
			float size = radius * (0.16F + (float) random01(entity.getVisualSeed(), i, 53.0D) * 0.18F) * (0.72F + progress * 0.74F);
			drawCameraQuad(stack, steam, pos, size, size, age * 9.0F + i * 13.0F, 0xEC, 0xE4, 0xD8, clampAlpha(92.0F * fade));
		}
	}

	/**
	 * Draws a brief white flash inside an expanding halo and glow, plus the shockwave sphere and
	 * heat bands.
	 */
	private static void renderExplosionImpact(ScorchJutsuEntities.ScorchImpactVfxEntity entity, float progress, float age, MatrixStack stack, IRenderTypeBuffer buffer) {
		float radius = entity.getRadius();
		// The flash uses only the first 42% of progress; progress 0.21 maps to 0.5 and gives a
		// flash of 0.5, and from 0.42 on the flash is 0.
		float flash = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.42F, 0.0F, 1.0F));
		float expansion = smoothstep(progress);
		IVertexBuilder halo = buffer.getBuffer(HALO_RENDER);
		// The final factor 1 - progress brings the halo's alpha to 0 at the end whatever the flash
		// adds.
		drawCameraQuad(stack, halo, Vector3d.field_186680_a, radius * (0.16F + expansion * 0.72F), radius * (0.16F + expansion * 0.72F), age * 3.0F, 0xFF, 0x46, 0x08, clampAlpha((175.0F + flash * 95.0F) * (1.0F - progress)));
		IVertexBuilder glow = buffer.getBuffer(GLOW_RENDER);
		drawCameraQuad(stack, glow, Vector3d.field_186680_a, radius * (0.11F + expansion * 0.48F), radius * (0.11F + expansion * 0.48F), -age * 5.0F, 0xFF, 0x76, 0x16, clampAlpha((215.0F + flash * 70.0F) * (1.0F - progress)));
		IVertexBuilder core = buffer.getBuffer(CORE_RENDER);
		drawCameraQuad(stack, core, Vector3d.field_186680_a, radius * (0.055F + flash * 0.18F), radius * (0.055F + flash * 0.18F), age * 10.0F, 0xFF, 0xFF, 0xEE, clampAlpha(255.0F * flash));
		// Shell and ring shading need the camera position in the same entity-local space as the
		// geometry built around the origin.
		renderShockwaveSphere(stack, buffer.getBuffer(SHOCKWAVE_RENDER), radius, progress, getCameraLocal(entity));
		// Heat bands widen from 0.34 to 0.76 radius while both their intensity and their alpha
		// fall with 1 - progress.
		renderHeatBands(stack, buffer.getBuffer(SMEAR_RENDER), radius * (0.34F + expansion * 0.42F), age, 1.0F - progress, clampAlpha(92.0F * (1.0F - progress)));
	}

	/**
	 * Draws six thin, stacked, slowly rotating bands around the origin, each wider and fainter
	 * than the one before.
	 */
	private static void renderHeatBands(MatrixStack stack, IVertexBuilder builder, float radius, float age, float intensity, int alpha) {
		// Zero alpha or a very small intensity draws nothing, which is what hides the bands
		// outside the critical phase.
		if (alpha <= 0 || intensity <= 0.01F) {
			return;
		}
		for (int i = 0; i < 6; i++) {
			// Base heights run from -0.45 to 0.45 radius, spaced 0.18 radius apart, with a small
			// sine sway on top.
			float y = (i - 2.5F) * radius * 0.18F + MathHelper.func_76126_a(age * 0.05F + i) * radius * 0.025F;
			float width = radius * (1.78F + i * 0.42F);
			float height = radius * (0.065F + i * 0.018F);
			// The alpha factor falls from 0.62 for the first band to 0.245 for the sixth.
			drawCameraQuad(stack, builder, new Vector3d(0.0D, y, 0.0D), width, height, age * (3.0F + i * 1.7F), 0xFF, 0x4C, 0x08, clampAlpha(alpha * (0.62F - i * 0.075F)));
		}
	}

	/**
	 * Draws a translucent sphere shell with three great-circle rings and four latitude rings, all
	 * expanding during the first 42% of progress.
	 */
	private static void renderShockwaveSphere(MatrixStack stack, IVertexBuilder builder, float maxRadius, float progress, Vector3d cameraLocal) {
		float shockProgress = MathHelper.func_76131_a(progress / 0.42F, 0.0F, 1.0F);
		// The open interval skips drawing at the exact start and for the whole rest of the effect.
		if (shockProgress <= 0.0F || shockProgress >= 1.0F) {
			return;
		}
		// Cubic ease-out; shockProgress 0.5 gives 1 - 0.125 = 0.875 and a radius of 0.9525 ×
		// maxRadius.
		float expansion = 1.0F - (float) Math.pow(1.0F - shockProgress, 3.0D);
		float radius = maxRadius * (0.06F + expansion * 1.02F);
		// Quadratic fade: at shockProgress 0.5 the alpha is 0.25 × 0.68 = 0.17.
		float alpha = (1.0F - shockProgress) * (1.0F - shockProgress) * 0.68F;
		// Ring half-width follows the radius but stays between 0.05 and 0.24; a radius of 10 gives
		// 0.08.
		float width = MathHelper.func_76131_a(radius * 0.008F, 0.050F, 0.24F);
		drawShockwaveShell(stack, builder, radius, cameraLocal, alpha * 0.42F);
		// The three great circles lie in the XZ, XY and YZ planes, each a little smaller and
		// fainter than the last.
		drawShockwaveRing(stack, builder, Vector3d.field_186680_a, new Vector3d(1.0D, 0.0D, 0.0D), new Vector3d(0.0D, 0.0D, 1.0D), radius, 72, cameraLocal, width, 0xFF, 0x7A, 0x1A, alpha);
		drawShockwaveRing(stack, builder, Vector3d.field_186680_a, new Vector3d(1.0D, 0.0D, 0.0D), new Vector3d(0.0D, 1.0D, 0.0D), radius * 0.98F, 72, cameraLocal, width * 0.88F, 0xFF, 0x52, 0x0C, alpha * 0.68F);
		drawShockwaveRing(stack, builder, Vector3d.field_186680_a, new Vector3d(0.0D, 1.0D, 0.0D), new Vector3d(0.0D, 0.0D, 1.0D), radius * 0.96F, 72, cameraLocal, width * 0.78F, 0xFF, 0x52, 0x0C, alpha * 0.56F);
		// Latitudes ±0.31 and ±0.62 radians; at 0.62 the ring sits 0.58 radius above or below
		// center with a radius of 0.81.
		for (int i = -2; i <= 2; i++) {
			if (i == 0) {
				continue;
			}
			double latitude = i * 0.31D;
			double y = Math.sin(latitude) * radius;
			float ringRadius = (float) (Math.cos(latitude) * radius);
			drawShockwaveRing(stack, builder, new Vector3d(0.0D, y, 0.0D), new Vector3d(1.0D, 0.0D, 0.0D), new Vector3d(0.0D, 0.0D, 1.0D), ringRadius, 72, cameraLocal, width * 0.62F, 0xFF, 0x6C, 0x16, alpha * 0.42F);
		}
	}

	/**
	 * Tiles the sphere into latitude and longitude cells and shades each by how edge-on it is to
	 * the camera.
	 */
	private static void drawShockwaveShell(MatrixStack stack, IVertexBuilder builder, float radius, Vector3d cameraLocal, float alpha) {
		if (radius <= 0.01F || alpha <= 0.003F) {
			return;
		}
		// 8 × 32 gives 256 quads per frame.
		int latitudes = 8;
		int longitudes = 32;
		for (int lat = 0; lat < latitudes; lat++) {
			double theta0 = -Math.PI / 2.0D + Math.PI * lat / latitudes;
			double theta1 = -Math.PI / 2.0D + Math.PI * (lat + 1) / latitudes;
			for (int lon = 0; lon < longitudes; lon++) {
				double phi0 = Math.PI * 2.0D * lon / longitudes;
				double phi1 = Math.PI * 2.0D * (lon + 1) / longitudes;
				Vector3d p1 = spherePoint(radius, theta0, phi0);
				Vector3d p2 = spherePoint(radius, theta0, phi1);
				Vector3d p3 = spherePoint(radius, theta1, phi1);
				Vector3d p4 = spherePoint(radius, theta1, phi0);
				// The averaged corners point outward from the origin, so normalizing them gives
				// the cell's outward normal.
				Vector3d normal = safeNormalize(p1.func_178787_e(p2).func_178787_e(p3).func_178787_e(p4).func_186678_a(0.25D), new Vector3d(0.0D, 1.0D, 0.0D));
				// Facing is 1 when the camera looks straight along the cell normal and 0 when the
				// cell is seen edge-on; the absolute value treats front and back alike.
				float facing = MathHelper.func_76131_a((float) Math.abs(normal.func_72430_b(safeNormalize(cameraLocal.func_178788_d(p1.func_178787_e(p3).func_186678_a(0.5D)), normal))), 0.0F, 1.0F);
				// Edge-on cells get up to 1.08 × alpha and head-on cells 0.36 × alpha, so the
				// outline of the sphere reads brighter than its middle.
				float cellAlpha = alpha * (0.36F + (1.0F - facing) * 0.72F);
				drawWorldQuad(stack, builder, p1, p2, p3, p4, 0xFF, 0x68, 0x12, clampAlpha(cellAlpha * 255.0F), normal);
			}
		}
	}

	/**
	 * Theta is latitude from -π/2 at the bottom pole to π/2 at the top; phi goes around the Y
	 * axis.
	 */
	private static Vector3d spherePoint(float radius, double theta, double phi) {
		double cosTheta = Math.cos(theta);
		return new Vector3d(Math.cos(phi) * cosTheta * radius, Math.sin(theta) * radius, Math.sin(phi) * cosTheta * radius);
	}

	/**
	 * Draws a circle from straight ribbon segments in the plane of the two axes.
	 */
	private static void drawShockwaveRing(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d axisA, Vector3d axisB, float radius, int segments, Vector3d cameraLocal, float halfWidth, int r, int g, int b, float alpha) {
		if (radius <= 0.01F || alpha <= 0.003F) {
			return;
		}
		// Normalizing the axes keeps radius in blocks even when the axes passed in are not unit
		// length.
		Vector3d a = safeNormalize(axisA, new Vector3d(1.0D, 0.0D, 0.0D));
		Vector3d c = safeNormalize(axisB, new Vector3d(0.0D, 0.0D, 1.0D));
		for (int i = 0; i < segments; i++) {
			double angle = Math.PI * 2.0D * i / segments;
			double nextAngle = Math.PI * 2.0D * (i + 1) / segments;
			Vector3d p1 = center.func_178787_e(a.func_186678_a(Math.cos(angle) * radius)).func_178787_e(c.func_186678_a(Math.sin(angle) * radius));
			Vector3d p2 = center.func_178787_e(a.func_186678_a(Math.cos(nextAngle) * radius)).func_178787_e(c.func_186678_a(Math.sin(nextAngle) * radius));
			drawWorldRibbon(stack, builder, p1, p2, cameraLocal, halfWidth, r, g, b, alpha);
		}
	}

	/**
	 * Draws one segment as a flat strip turned toward the camera, so a thin line still shows from
	 * any angle.
	 */
	private static void drawWorldRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end, Vector3d cameraLocal, float halfWidth, int r, int g, int b, float alpha) {
		Vector3d line = end.func_178788_d(start);
		// Returns early for zero-length segments and for width or alpha too small to see.
		if (line.func_189985_c() < 0.000001D || halfWidth <= 0.001F || alpha <= 0.003F) {
			return;
		}
		Vector3d midpoint = start.func_178787_e(end).func_186678_a(0.5D);
		Vector3d view = safeNormalize(cameraLocal.func_178788_d(midpoint), new Vector3d(0.0D, 0.0D, 1.0D));
		// Crossing the segment with the view direction gives a sideways vector that is
		// perpendicular to both, so the strip faces the viewer.
		Vector3d side = safeNormalize(line.func_72431_c(view), new Vector3d(0.0D, 1.0D, 0.0D)).func_186678_a(halfWidth);
		drawWorldQuad(stack, builder, start.func_178788_d(side), end.func_178788_d(side), end.func_178787_e(side), start.func_178787_e(side), r, g, b, clampAlpha(alpha * 255.0F), view);
	}

	/**
	 * Unlike the camera cards, takes the four corners as given under the current matrix, with no
	 * camera rotation.
	 */
	private static void drawWorldQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p1, Vector3d p2, Vector3d p3, Vector3d p4, int r, int g, int b, int alpha, Vector3d normalDirection) {
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		// The same normal is used for all four corners, so lighting across the quad is flat.
		Vector3d n = safeNormalize(normalDirection, new Vector3d(0.0D, 1.0D, 0.0D));
		vertex(builder, matrix, normal, p1, 0.0F, 1.0F, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
		vertex(builder, matrix, normal, p2, 1.0F, 1.0F, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
		vertex(builder, matrix, normal, p3, 1.0F, 0.0F, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
		vertex(builder, matrix, normal, p4, 0.0F, 0.0F, r, g, b, alpha, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c);
	}

	/**
	 * Builds a card whose plane faces the camera, spun about the view axis by rotationDegrees, and
	 * restores the stack before returning.
	 */
	private static void drawCameraQuad(MatrixStack stack, IVertexBuilder vb, Vector3d center, float halfWidth, float halfHeight, float rotationDegrees, int r, int g, int b, int a) {
		// Returns before pushing, so skipped cards never touch the stack.
		if (a <= 0 || halfWidth <= 0.001F || halfHeight <= 0.001F) {
			return;
		}
		stack.func_227860_a_();
		stack.func_227861_a_(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		// Applying the camera's orientation turns the card's local XY plane to face the viewer.
		stack.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
		// Roll about the local Z axis, which after the step above points along the line of sight.
		stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(rotationDegrees));
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		// Corners go in counter-clockwise order with the texture's top row at +halfHeight.
		vertex(vb, matrix, normal, -halfWidth, -halfHeight, 0.0F, 0.0F, 1.0F, r, g, b, a);
		vertex(vb, matrix, normal, halfWidth, -halfHeight, 0.0F, 1.0F, 1.0F, r, g, b, a);
		vertex(vb, matrix, normal, halfWidth, halfHeight, 0.0F, 1.0F, 0.0F, r, g, b, a);
		vertex(vb, matrix, normal, -halfWidth, halfHeight, 0.0F, 0.0F, 0.0F, r, g, b, a);
		stack.func_227865_b_();
	}

	/**
	 * Writes one vertex with color, UV, the no-overlay value, FULL_LIGHT and an upward normal.
	 */
	private static void vertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, int r, int g, int b, int a) {
		vb.func_227888_a_(matrix, x, y, z).func_225586_a_(r, g, b, a).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT).func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
	}

	/**
	 * Same as the other overload, except that it takes a point and a caller-supplied normal for
	 * world-space quads.
	 */
	private static void vertex(IVertexBuilder vb, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v, int r, int g, int b, int a, float normalX, float normalY, float normalZ) {
		vb.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c).func_225586_a_(r, g, b, a).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT).func_227887_a_(normal, normalX, normalY, normalZ).func_181675_d();
	}

	private static Vector3d getCameraLocal(Entity entity) {
		// Subtracting the entity's position gives the camera position relative to the entity
		// origin.
		Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
		return camera.func_178788_d(entity.func_213303_ch());
	}

	/**
	 * Vectors shorter than 0.001 count as zero and return the normalized fallback, and (0, 1, 0)
	 * if the fallback is also zero or null, so callers never get a zero-length direction back.
	 */
	private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
		if (value == null || value.func_189985_c() < 0.000001D) {
			return fallback == null || fallback.func_189985_c() < 0.000001D ? new Vector3d(0.0D, 1.0D, 0.0D) : fallback.func_72432_b();
		}
		return value.func_72432_b();
	}

	/**
	 * Clamps to [0, 1] and then eases in and out; 0.25 maps to 0.0625 × 2.5 = 0.15625.
	 */
	private static float smoothstep(float value) {
		float clamped = MathHelper.func_76131_a(value, 0.0F, 1.0F);
		return clamped * clamped * (3.0F - 2.0F * clamped);
	}

	/**
	 * Rounds, then clamps to 0–255; 330.4 becomes 255 and -3 becomes 0.
	 */
	private static int clampAlpha(float value) {
		return MathHelper.func_76125_a(Math.round(value), 0, 255);
	}

	/**
	 * One RGB color with channels from 0 to 255, passed straight to the vertex color.
	 */
	private static final class OrbColor {
		private final int r;
		private final int g;
		private final int b;

		private OrbColor(int r, int g, int b) {
			this.r = r;
			this.g = g;
			this.b = b;
		}
	}

	/**
	 * Bundles everything that differs between orb looks, so renderStyledOrb can draw both palettes
	 * with one body.
	 */
	private static final class OrbVisualStyle {
		private final RenderType coreRender;
		private final RenderType coreBodyRender;
		private final RenderType glowRender;
		private final RenderType haloRender;
		private final RenderType lobeRender;
		/**
		 * May be null only if drawMotionSmear is false, because the type is fetched only inside
		 * that branch.
		 */
		private final RenderType smearRender;
		private final OrbColor haloColor;
		private final OrbColor glowColor;
		private final OrbColor lobeColor;
		private final OrbColor smearColor;
		private final OrbColor outerCoreColor;
		private final OrbColor middleCoreColor;
		private final OrbColor innerCoreColor;
		private final OrbColor centerColor;
		/**
		 * When false, every card rotation is 0 and the lobes do not drift.
		 */
		private final boolean animateCards;
		private final boolean drawMotionSmear;

		/**
		 * Turns on both the card animation and the motion smear.
		 */
		private OrbVisualStyle(RenderType coreRender, RenderType coreBodyRender, RenderType glowRender, RenderType haloRender, RenderType lobeRender, RenderType smearRender, OrbColor haloColor, OrbColor glowColor, OrbColor lobeColor, OrbColor smearColor, OrbColor outerCoreColor, OrbColor middleCoreColor, OrbColor innerCoreColor, OrbColor centerColor) {
			this(coreRender, coreBodyRender, glowRender, haloRender, lobeRender, smearRender, haloColor, glowColor, lobeColor, smearColor, outerCoreColor, middleCoreColor, innerCoreColor, centerColor, true, true);
		}

		private OrbVisualStyle(RenderType coreRender, RenderType coreBodyRender, RenderType glowRender, RenderType haloRender, RenderType lobeRender, RenderType smearRender, OrbColor haloColor, OrbColor glowColor, OrbColor lobeColor, OrbColor smearColor, OrbColor outerCoreColor, OrbColor middleCoreColor, OrbColor innerCoreColor, OrbColor centerColor, boolean animateCards, boolean drawMotionSmear) {
			this.coreRender = coreRender;
			this.coreBodyRender = coreBodyRender;
			this.glowRender = glowRender;
			this.haloRender = haloRender;
			this.lobeRender = lobeRender;
			this.smearRender = smearRender;
			this.haloColor = haloColor;
			this.glowColor = glowColor;
			this.lobeColor = lobeColor;
			this.smearColor = smearColor;
			this.outerCoreColor = outerCoreColor;
			this.middleCoreColor = middleCoreColor;
			this.innerCoreColor = innerCoreColor;
			this.centerColor = centerColor;
			this.animateCards = animateCards;
			this.drawMotionSmear = drawMotionSmear;
		}
	}

	/**
	 * Returns the fractional part of a large scaled sine, a value in [0, 1) that is fixed for each
	 * seed, index and salt, so layouts repeat on every frame.
	 */
	private static double random01(int seed, int index, double salt) {
		double value = Math.sin(seed * 12.9898D + index * 78.233D + salt * 37.719D) * 43758.5453D;
		return value - Math.floor(value);
	}

	@OnlyIn(Dist.CLIENT)
	private static class ScorchRenderTypes extends RenderType {
		private static final RenderState.TransparencyState ADDITIVE_TRANSPARENCY = new RenderState.TransparencyState("iceeramen_scorch_additive_transparency", () -> {
			RenderSystem.enableBlend();
			// Alpha-weighted additive blending: overlapping cards add their light, and zero alpha
			// adds nothing.
			RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
		}, () -> {
			RenderSystem.disableBlend();
			// Resets blending once the batch is drawn, so later render types start from the
			// default state.
			RenderSystem.defaultBlendFunc();
		});

		private static final RenderState.TransparencyState TRANSLUCENT_TRANSPARENCY = new RenderState.TransparencyState("iceeramen_scorch_translucent_transparency", () -> {
			RenderSystem.enableBlend();
			// Standard alpha blending for color, with a separate alpha rule for the destination
			// alpha.
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		}, () -> {
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		});

		private ScorchRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
			// Additive types and translucent types differ only in the transparency state, and all
			// are created with a buffer size of 65536 and the given sorting flag.
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting, RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(ADDITIVE_TRANSPARENCY).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_).func_228728_a_(true));
		}

		private static RenderType translucent(String name, ResourceLocation texture, boolean sorting) {
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting, RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(TRANSLUCENT_TRANSPARENCY).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_).func_228728_a_(true));
		}

		private static RenderType translucentNoTexture(String name, boolean sorting) {
			// Same settings as the translucent types but with no texture state, so the quads show
			// vertex color alone.
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting, RenderType.State.func_228694_a_().func_228724_a_(field_228523_o_).func_228726_a_(TRANSLUCENT_TRANSPARENCY).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_).func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_).func_228727_a_(field_228496_F_).func_228728_a_(true));
		}
	}
}
