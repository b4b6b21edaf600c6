package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.entity.LightningStyleVfxEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class LightningStyleVfxRenderer {
	/**
	 * This is packed light with block and sky light both at maximum (0xF000F0), so effects ignore
	 * world lighting.
	 */
	private static final int FULL_LIGHT = 15728880;
	private static final float PANTHER_IMPACT_VISIBILITY_BOOST = 1.6f;
	private static final float LIGHTNING_BALL_IMPACT_VISIBILITY = 1.45f;
	private static final float LIGHTNING_BALL_SOLID_BODY_HOLD = 0.55f;
	private static final float LIGHTNING_BALL_SOLID_BODY_FADE_END = 0.76f;
	private static final float LIGHTNING_BALL_SOLID_BODY_MAX_SCALE = 0.62f;
	private static final float PANTHER_ORGANIC_WAVE_JITTER = 0.22f;
	private static final float PANTHER_IMPACT_FIELD_VISUAL_TICKS = 32.0f;
	private static final float STATIC_FORCE_ORGANIC_WAVE_JITTER = 0.22f;
	private static final float STATIC_FORCE_IMPACT_ECHO_SCALE = 1.28f;
	private static final float PANTHER_BLACK_R = 0.025f;
	private static final float PANTHER_BLACK_G = 0.045f;
	private static final float PANTHER_BLACK_B = 0.05f;
	private static final float PANTHER_TEAL_R = 0.08f;
	private static final float PANTHER_TEAL_G = 0.58f;
	private static final float PANTHER_TEAL_B = 0.62f;
	private static final float PANTHER_BONE_R = 0.74f;
	private static final float PANTHER_BONE_G = 0.70f;
	private static final float PANTHER_BONE_B = 0.62f;
	private static final float PANTHER_DUST_R = 0.24f;
	private static final float PANTHER_DUST_G = 0.28f;
	private static final float PANTHER_DUST_B = 0.27f;
	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Both entity types share this renderer, so CustomRender must handle either one.
			RenderingRegistry.registerEntityRenderingHandler(LightningStyleVfxEntity.entity, renderManager -> new CustomRender(renderManager));
			RenderingRegistry.registerEntityRenderingHandler(LightningStyleVfxEntity.kirinImpactEntity, renderManager -> new CustomRender(renderManager));
		}
	}
	/**
	 * A plain white texture lets the vertex color alone set the hue.
	 */
	private static final ResourceLocation CLEAN_LIGHT_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
	private static final ResourceLocation PANTHER_SMOKE_0 = new ResourceLocation("iceeramen", "textures/particle/hollow_smash_smoke_0.png");
	private static final ResourceLocation PANTHER_SMOKE_1 = new ResourceLocation("iceeramen", "textures/particle/hollow_smash_smoke_1.png");
	private static final ResourceLocation PANTHER_SMOKE_2 = new ResourceLocation("iceeramen", "textures/particle/hollow_smash_smoke_2.png");
	private static final ResourceLocation PANTHER_SMOKE_3 = new ResourceLocation("iceeramen", "textures/particle/hollow_smash_smoke_3.png");
	private static final ResourceLocation PANTHER_STAMP = new ResourceLocation("iceeramen", "textures/particle/menos_stomp_dust_stamp_2.png");
	private static final ResourceLocation LIGHTNING_ARC_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/lightning_vfx_arc_1.png");
	private static final ResourceLocation LIGHTNING_HAZE_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/lightning_vfx_haze_1.png");
	private static final ResourceLocation STATIC_ARC_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/static_force_vfx_arc_1.png");
	private static final ResourceLocation STATIC_HAZE_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/static_force_vfx_haze_1.png");
	private static final ResourceLocation KIRIN_ARC_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/kirin_vfx_arc_1.png");
	private static final ResourceLocation KIRIN_HAZE_TEXTURE = new ResourceLocation("iceeramen", "textures/particle/kirin_vfx_haze_1.png");
	private static final RenderType PANTHER_SMOKE_RENDER_0 = makeDustRenderType("iceeramen_static_force_panther_smoke_0", PANTHER_SMOKE_0);
	private static final RenderType PANTHER_SMOKE_RENDER_1 = makeDustRenderType("iceeramen_static_force_panther_smoke_1", PANTHER_SMOKE_1);
	private static final RenderType PANTHER_SMOKE_RENDER_2 = makeDustRenderType("iceeramen_static_force_panther_smoke_2", PANTHER_SMOKE_2);
	private static final RenderType PANTHER_SMOKE_RENDER_3 = makeDustRenderType("iceeramen_static_force_panther_smoke_3", PANTHER_SMOKE_3);
	private static final RenderType PANTHER_STAMP_RENDER = makeDustRenderType("iceeramen_static_force_panther_stamp", PANTHER_STAMP);
	private static final RenderType PANTHER_ENERGY_RENDER = makeEnergyRenderType("iceeramen_static_force_panther_energy", CLEAN_LIGHT_TEXTURE);
	private static final RenderType KIRIN_ARC_RENDER = LightningRenderTypes.additive("iceeramen_kirin_vfx_arc", KIRIN_ARC_TEXTURE, false);
	private static final RenderType KIRIN_HAZE_RENDER = LightningRenderTypes.additive("iceeramen_kirin_vfx_haze", KIRIN_HAZE_TEXTURE, true);
	private static final RenderType KIRIN_IMPACT_ARC_RENDER = LightningRenderTypes.additive("iceeramen_kirin_impact_arc", LIGHTNING_ARC_TEXTURE, false);
	private static final RenderType KIRIN_DOMINANT_CORE_RENDER = LightningRenderTypes.additiveDepth("iceeramen_kirin_dominant_core", CLEAN_LIGHT_TEXTURE, false);
	private static final RenderType LIGHTNING_BALL_SOLID_BODY_RENDER = LightningRenderTypes.solidBody("iceeramen_lightning_ball_vfx_solid_body", CLEAN_LIGHT_TEXTURE, false);
	private static final RenderType LIGHTNING_BALL_ARC_RENDER = LightningRenderTypes.additive("iceeramen_lightning_ball_vfx_arc", CLEAN_LIGHT_TEXTURE, false);
	private static final RenderType LIGHTNING_BALL_HAZE_RENDER = LightningRenderTypes.additive("iceeramen_lightning_ball_vfx_haze", LIGHTNING_HAZE_TEXTURE, true);

	public static void renderLightningZap(Vector3d localEnd, float chainRadius, float targetRadius, int seed, float age, int duration, MatrixStack stack, IRenderTypeBuffer buffer) {
		// The chain is done after 5 ticks. At age 2.5 the progress is 0.5, and from age 5 on the
		// chain is skipped entirely.
		float chainProgress = MathHelper.func_76131_a(age / 5.0f, 0.0f, 1.0f);
		// This is float division, so the target shock lasts duration ticks independently of the
		// 5-tick chain. With age 12 and duration 20, the progress is 0.6.
		float targetProgress = MathHelper.func_76131_a(age / duration, 0.0f, 1.0f);
		if (chainProgress < 1.0f) {
			CustomRender.renderLightningBallChain(localEnd, chainRadius, seed, chainProgress, effectAlpha(chainProgress), stack, buffer.getBuffer(LIGHTNING_BALL_ARC_RENDER), buffer.getBuffer(LIGHTNING_BALL_HAZE_RENDER));
		}
		if (targetProgress < 1.0f) {
			// The shock is drawn around the chain's end point. The matching pop restores the
			// caller's matrix, so it must stay paired with this push.
			stack.func_227860_a_();
			stack.func_227861_a_(localEnd.field_72450_a, localEnd.field_72448_b, localEnd.field_72449_c);
			// XORing the seed gives the target shock a different random pattern from the chain
			// drawn with the same seed.
			CustomRender.renderLightningBallTargetShock(targetRadius, seed ^ 0x4f2, targetProgress, effectAlpha(targetProgress), stack, buffer.getBuffer(LIGHTNING_BALL_ARC_RENDER), buffer.getBuffer(LIGHTNING_BALL_HAZE_RENDER));
			stack.func_227865_b_();
		}
	}

	public static void renderKibaBladeAura(int seed, float age, boolean attacking, MatrixStack stack, IRenderTypeBuffer buffer) {
		// A NaN or infinite age would feed floor and sine with meaningless input, so nothing is
		// drawn.
		if (stack == null || buffer == null || !Float.isFinite(age))
			return;
		IVertexBuilder arcs = buffer.getBuffer(LIGHTNING_BALL_ARC_RENDER);
		// The bolt layout is re-rolled only when this floor steps, roughly every 1.8 ticks. For
		// example, age 3.7 gives frame 2 until age reaches about 5.45.
		int frame = MathHelper.func_76141_d(age * 0.55f);
		// Multiplication binds tighter than XOR, so this is seed ^ (frame * 73244475), with int
		// overflow wrapping. The pattern therefore changes whenever frame changes.
		int animatedSeed = seed ^ frame * 73244475;
		// The pulse swings between 0.64 and 1.0. Adding seed & 31 offsets the phase by 0 to 31
		// radians, so auras with different seeds do not flicker in step.
		float pulse = 0.82f + 0.18f * MathHelper.func_76126_a(age * 0.73f + (seed & 31));
		// Attacking scales the intensity of every bolt below by the same 1.24.
		float attackBoost = attacking ? 1.24f : 1.0f;
		// Long vertical spine, offset nodes and small forks around the blade.
		Vector3d base = new Vector3d(0.569, 0.12, 0.516);
		Vector3d tip = new Vector3d(0.569, 1.98, 0.516);
		for (int channel = 0; channel < 3; channel++) {
			// The base gets 35% of this offset and the tip gets its negative, so each channel
			// leans across the spine instead of running parallel to it.
			double x = (random01(animatedSeed, channel, 812.0) - 0.5) * 0.075;
			double z = (random01(animatedSeed, channel, 829.0) - 0.5) * 0.075;
			Vector3d from = base.func_72441_c(x * 0.35, channel * 0.035, z * 0.35);
			Vector3d to = tip.func_72441_c(-x, -channel * 0.025, -z);
			// Each later channel is wider and brighter. Widths are 0.013, 0.0165 and 0.020, with
			// intensity factors of 0.72, 0.82 and 0.92.
			drawLayeredBolt(stack, arcs, from, to, 0.013f + channel * 0.0035f, animatedSeed ^ channel * 1831565813, pulse * attackBoost * (0.72f + channel * 0.10f));
		}
		int forks = attacking ? 9 : 7;
		for (int index = 0; index < forks; index++) {
			// This spreads the forks evenly from 8% to 92% of the spine. With 7 forks the step is
			// 0.14, and index 3 lands at 0.50. Math.max keeps a single fork from dividing by zero.
			double along = 0.08 + index / (double) Math.max(1, forks - 1) * 0.84;
			double y = base.field_72448_b + (tip.field_72448_b - base.field_72448_b) * along;
			// Even-indexed forks turn one way at 0.16 rad per tick and odd-indexed forks turn the
			// other way at 0.13.
			double angle = random01(animatedSeed, index, 853.0) * Math.PI * 2.0 + age * (index % 2 == 0 ? 0.16 : -0.13);
			// The reach is 0.10 plus the random value scaled by 0.14, or by 0.20 while attacking.
			double reach = 0.10 + random01(animatedSeed, index, 877.0) * (attacking ? 0.20 : 0.14);
			Vector3d foot = new Vector3d(base.field_72450_a, y, base.field_72449_c);
			Vector3d branchTip = foot.func_72441_c(Math.cos(angle) * reach, (random01(animatedSeed, index, 883.0) - 0.5) * 0.20, Math.sin(angle) * reach);
			drawLayeredBolt(stack, arcs, foot, branchTip, 0.010f + (float) random01(animatedSeed, index, 907.0) * 0.009f, animatedSeed ^ index * 668265261, pulse * attackBoost * (0.58f + (float) random01(animatedSeed, index, 919.0) * 0.30f));
		}
		// These are fixed heights for the short crossbars. The top bar uses a wider spread.
		double[] nodes = new double[] {0.30, 0.56, 1.76};
		for (int index = 0; index < nodes.length; index++) {
			double spread = index == 2 ? 0.16 : 0.13;
			// The z offset is 0.42 of the x spread, so each crossbar runs diagonally through the
			// spine.
			Vector3d left = new Vector3d(base.field_72450_a - spread, nodes[index], base.field_72449_c - spread * 0.42);
			Vector3d right = new Vector3d(base.field_72450_a + spread, nodes[index], base.field_72449_c + spread * 0.42);
			drawLayeredBolt(stack, arcs, left, right, 0.012f, animatedSeed ^ (index + 17) * 374761393, pulse * attackBoost * 0.72f);
		}
	}

	// Fades in over the first 18% of progress and out over the last 26%.
	private static float effectAlpha(float progress) {
		float appear = smoothstep(MathHelper.func_76131_a(progress / 0.18f, 0.0f, 1.0f));
		// The fade only starts at 0.74. For example, progress 0.87 gives a fade of 0.5. Alpha is 0
		// at both progress 0 and progress 1.
		float fade = progress < 0.74f ? 1.0f : MathHelper.func_76131_a((1.0f - progress) / 0.26f, 0.0f, 1.0f);
		return appear * fade;
	}

	private static RenderType makeDustRenderType(String name, ResourceLocation texture) {
		RenderState.TransparencyState transparency = new RenderState.TransparencyState(name + "_transparency", () -> {
			RenderSystem.enableBlend();
			// Color is blended by normal alpha, so dust covers what is behind it instead of
			// brightening it as the energy type does.
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		}, () -> {
			// Restoring the default blend keeps this state from leaking into the render types
			// drawn afterwards.
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		});
		return LightningRenderTypes.translucentColorOnly(name, texture, 512, transparency, true);
	}

	private static RenderType makeEnergyRenderType(String name, ResourceLocation texture) {
		// Color is blended additively, while alpha blends normally.
		RenderState.TransparencyState transparency = new RenderState.TransparencyState(name + "_transparency", () -> {
			RenderSystem.enableBlend();
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		}, () -> {
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		});
		return LightningRenderTypes.translucentColorOnly(name, texture, 256, transparency, true);
	}

	public static class CustomRender extends EntityRenderer<LightningStyleVfxEntity.CustomEntity> {
		/**
		 * Every KIRIN *_TICK constant below uses this same age scale and falls within 40 ticks.
		 * The field fades from tick 32 to the end.
		 */
		private static final float KIRIN_IMPACT_DURATION_TICKS = 40.0f;
		private static final float KIRIN_DOMINANT_HEIGHT = 48.0f;
		private static final int KIRIN_DOMINANT_SEGMENTS = 24;
		private static final float KIRIN_DOMINANT_WIDTH = 0.275f;
		private static final double KIRIN_DOMINANT_MACRO_JITTER = 2.0;
		private static final double KIRIN_DOMINANT_FINE_JITTER = 0.28;
		private static final float KIRIN_COLUMN_FULL_END_TICK = 2.0f;
		private static final float KIRIN_COLUMN_FADE_END_TICK = 8.0f;
		private static final float KIRIN_COMPANION_FULL_END_TICK = 2.0f;
		private static final float KIRIN_COMPANION_FADE_END_TICK = 10.0f;
		private static final float KIRIN_CANOPY_FULL_END_TICK = 2.0f;
		private static final float KIRIN_CANOPY_FADE_END_TICK = 10.0f;
		private static final float KIRIN_TRUNK_TRAVEL_END_TICK = 10.0f;
		private static final float KIRIN_TRUNK_FLICKER_END_TICK = 18.0f;
		private static final float KIRIN_FORK_START_TICK = 2.0f;
		private static final float KIRIN_FORK_END_TICK = 20.0f;
		private static final float KIRIN_RESIDUAL_START_TICK = 12.0f;
		private static final float KIRIN_RESIDUAL_END_TICK = 32.0f;
		private static final float KIRIN_FIELD_FADE_START_TICK = 32.0f;
		private static final float KIRIN_UPWARD_PRIMARY_HOLD_END_TICK = 2.0f;
		private static final float KIRIN_UPWARD_PRIMARY_END_TICK = 10.0f;
		private static final float KIRIN_UPWARD_RESIDUAL_START_TICK = 8.0f;
		private static final float KIRIN_UPWARD_RESIDUAL_FADE_START_TICK = 26.0f;
		private static final float KIRIN_UPWARD_RESIDUAL_END_TICK = 32.0f;
		/**
		 * The offshoot envelope fades in from 2 to 4, holds full until 16, and is gone by 24. Each
		 * envelope's ticks must stay in ascending order.
		 */
		private static final float KIRIN_UPWARD_OFFSHOOT_FADE_IN_START_TICK = 2.0f;
		private static final float KIRIN_UPWARD_OFFSHOOT_FULL_START_TICK = 4.0f;
		private static final float KIRIN_UPWARD_OFFSHOOT_FADE_OUT_START_TICK = 16.0f;
		private static final float KIRIN_UPWARD_OFFSHOOT_END_TICK = 24.0f;
		private static final double KIRIN_UPWARD_OFFSHOOT_ROOT_MIN = 0.35;
		private static final double KIRIN_UPWARD_OFFSHOOT_ROOT_MAX = 0.62;
		private static final double KIRIN_UPWARD_OFFSHOOT_HORIZONTAL_MIN = 0.14;
		private static final double KIRIN_UPWARD_OFFSHOOT_HORIZONTAL_MAX = 0.26;
		private static final double KIRIN_UPWARD_OFFSHOOT_VERTICAL_MIN = 0.10;
		private static final double KIRIN_UPWARD_OFFSHOOT_VERTICAL_MAX = 0.22;
		private static final int KIRIN_UPWARD_OFFSHOOT_SEGMENTS = 4;
		private static final double KIRIN_UPWARD_OFFSHOOT_MACRO_JITTER = 0.035;
		private static final double KIRIN_UPWARD_OFFSHOOT_FINE_JITTER = 0.012;
		private static final float KIRIN_UPWARD_OFFSHOOT_WIDTH = 0.060f;
		private static final float KIRIN_UPWARD_OFFSHOOT_INTENSITY = 0.78f;
		private static final float KIRIN_ECHO_CRAWL_FADE_IN_START_TICK = 4.0f;
		private static final float KIRIN_ECHO_CRAWL_FULL_START_TICK = 6.0f;
		private static final float KIRIN_ECHO_CRAWL_FADE_OUT_START_TICK = 18.0f;
		private static final float KIRIN_ECHO_CRAWL_END_TICK = 24.0f;
		private static final float KIRIN_ECHO_CRAWL_TRUNK_WIDTH = 0.058f;
		private static final float KIRIN_ECHO_CRAWL_FINE_WIDTH = 0.026f;
		private static final float KIRIN_ECHO_CRAWL_BASE_INTENSITY = 0.55f;
		private static final double KIRIN_VERTICAL_DISCHARGE_HEIGHT_MIN = 1.1;
		private static final double KIRIN_VERTICAL_DISCHARGE_HEIGHT_MAX = 1.8;
		private static final double KIRIN_ANGLED_DISCHARGE_HEIGHT_MIN = 0.9;
		private static final double KIRIN_ANGLED_DISCHARGE_HEIGHT_MAX = 1.5;
		private static final double KIRIN_VERTICAL_DISCHARGE_DRIFT_MIN = 0.02;
		private static final double KIRIN_VERTICAL_DISCHARGE_DRIFT_MAX = 0.06;
		private static final double KIRIN_ANGLED_DISCHARGE_REACH_MIN = 0.14;
		private static final double KIRIN_ANGLED_DISCHARGE_REACH_MAX = 0.32;
		private static final double KIRIN_DISCHARGE_JOINT_HEIGHT_MIN = 0.38;
		private static final double KIRIN_DISCHARGE_JOINT_HEIGHT_MAX = 0.58;
		private static final int KIRIN_VERTICAL_DISCHARGE_SEGMENTS_PER_LEG = 5;
		private static final int KIRIN_ANGLED_DISCHARGE_SEGMENTS_PER_LEG = 4;
		private static final double KIRIN_VERTICAL_DISCHARGE_MACRO_JITTER = 0.085;
		private static final double KIRIN_VERTICAL_DISCHARGE_FINE_JITTER = 0.024;
		private static final double KIRIN_ANGLED_DISCHARGE_MACRO_JITTER = 0.11;
		private static final double KIRIN_ANGLED_DISCHARGE_FINE_JITTER = 0.028;
		private static final float KIRIN_VERTICAL_DISCHARGE_WIDTH = 0.125f;
		private static final float KIRIN_ANGLED_DISCHARGE_WIDTH = 0.100f;
		private static final int KIRIN_UPWARD_CORRIDOR_BLOCK_LIMIT = 256;
		private static final int KIRIN_TERRAIN_SAMPLE_LIMIT = 192;
		private static final int KIRIN_TOPOLOGY_CACHE_LIMIT = 64;
	}
}
