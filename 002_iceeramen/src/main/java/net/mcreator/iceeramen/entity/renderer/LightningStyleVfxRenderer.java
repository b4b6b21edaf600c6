/*
 * Draws client-side lightning, static-force and Kirin effects for two entity types by building
 * every quad by hand each frame into custom render types. The registration handler gives both
 * entity types one CustomRender, whose render method reads the entity's vfx type and progress,
 * works out a shared appear and fade alpha, and hands off to one builder per type. Builders share
 * deterministic hashes keyed by seed, index and salt, so a given entity seed always yields the
 * same shapes. The Kirin impact also ray-traces nearby terrain into a topology of ground and air
 * paths. It caches a current and a next topology per entity id and cross-fades them as refresh
 * windows pass. Two public static entry points let other renderers draw a zap or a blade aura into
 * a buffer they already hold.
 */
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
import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Map;
import net.mcreator.iceeramen.systems.jutsu.KirinTiming;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;
import net.minecraft.client.Minecraft;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;

/**
 * Client-only holder for the render types and the static geometry helpers. Nothing here keeps
 * per-frame state except the Kirin topology cache inside CustomRender. Every shape is rebuilt from
 * the seed on each call.
 */
@OnlyIn(Dist.CLIENT)
public class LightningStyleVfxRenderer {
	/**
	 * Packed light written by addVertex into every int-coloured vertex, and passed as packedLight
	 * by every float-colour caller in this class. The light value the renderer is given is never
	 * used for these quads.
	 */
	private static final int FULL_LIGHT = 15728880;
	/**
	 * Multiplies the Panther tick alpha in renderStaticForce, and the product is capped at 1. A
	 * base alpha of 0.7 gives 1.12, which becomes 1.0, so the effect stays at full strength
	 * through most of its life.
	 */
	private static final float PANTHER_IMPACT_VISIBILITY_BOOST = 1.6f;
	/**
	 * Same role for the lightning-ball impact. An alpha of 0.6 becomes 0.87, and anything above
	 * about 0.69 is capped at 1.
	 */
	private static final float LIGHTNING_BALL_IMPACT_VISIBILITY = 1.45f;
	/**
	 * Impact progress at which the opaque solid body starts to shrink away. The fade then runs
	 * over 0.21 of progress, up to the fade-end value 0.76. For example, progress 0.655 is halfway
	 * and gives presence 1 - smoothstep(0.5) = 0.5.
	 */
	private static final float LIGHTNING_BALL_SOLID_BODY_HOLD = 0.55f;
	private static final float LIGHTNING_BALL_SOLID_BODY_FADE_END = 0.76f;
	private static final float LIGHTNING_BALL_SOLID_BODY_MAX_SCALE = 0.62f;
	private static final float PANTHER_ORGANIC_WAVE_JITTER = 0.22f;
	/**
	 * Tick length of the Panther impact's own timeline: impactProgress = age / 32, clamped to
	 * 0..1. At age 16 the pulse spheres are halfway through their expansion.
	 */
	private static final float PANTHER_IMPACT_FIELD_VISUAL_TICKS = 32.0f;
	private static final float STATIC_FORCE_ORGANIC_WAVE_JITTER = 0.22f;
	/**
	 * Growth factor for the Panther echo sphere, whose radius goes from 0.32r to 0.32r + 1.28r.
	 * The outer displacement sphere grows by 1.14 times this value.
	 */
	private static final float STATIC_FORCE_IMPACT_ECHO_SCALE = 1.28f;
	/**
	 * Colour triplets in the 0..1 range for the float-colour vertex path, which clamps each
	 * channel. Black and dust tint smoke sheets and curtains, while teal and bone tint the
	 * additive energy spheres and sheets.
	 */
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
			// Both entity types get the same renderer class. Which effect is drawn depends only on
			// the entity's vfx type, never on which of the two types it is.
			RenderingRegistry.registerEntityRenderingHandler(LightningStyleVfxEntity.entity, renderManager -> new CustomRender(renderManager));
			RenderingRegistry.registerEntityRenderingHandler(LightningStyleVfxEntity.kirinImpactEntity, renderManager -> new CustomRender(renderManager));
		}
	}
	/**
	 * Vanilla block texture bound by the energy, core, solid-body and ball-arc render types. It is
	 * also the entity texture reported for types 4 to 12, so their look comes from the vertex
	 * colours.
	 */
	private static final ResourceLocation CLEAN_LIGHT_TEXTURE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
	/**
	 * Four smoke frames, each with its own render type, so the dust wall can cycle builders by
	 * index (i % 3) and the compression ring can alternate smoke and energy.
	 */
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
	/**
	 * Built once at class load through makeDustRenderType. Each one needs a distinct name, and the
	 * names also prefix the transparency state names.
	 */
	private static final RenderType PANTHER_SMOKE_RENDER_0 = makeDustRenderType("iceeramen_static_force_panther_smoke_0", PANTHER_SMOKE_0);
	private static final RenderType PANTHER_SMOKE_RENDER_1 = makeDustRenderType("iceeramen_static_force_panther_smoke_1", PANTHER_SMOKE_1);
	private static final RenderType PANTHER_SMOKE_RENDER_2 = makeDustRenderType("iceeramen_static_force_panther_smoke_2", PANTHER_SMOKE_2);
	private static final RenderType PANTHER_SMOKE_RENDER_3 = makeDustRenderType("iceeramen_static_force_panther_smoke_3", PANTHER_SMOKE_3);
	private static final RenderType PANTHER_STAMP_RENDER = makeDustRenderType("iceeramen_static_force_panther_stamp", PANTHER_STAMP);
	/**
	 * The energy type adds colour instead of blending it, so the bone and teal Panther spheres
	 * brighten whatever lies behind them.
	 */
	private static final RenderType PANTHER_ENERGY_RENDER = makeEnergyRenderType("iceeramen_static_force_panther_energy", CLEAN_LIGHT_TEXTURE);
	/**
	 * The Kirin sky and channel arcs share this additive type. The haze variant below is the only
	 * Kirin type created with sorting set to true.
	 */
	private static final RenderType KIRIN_ARC_RENDER = LightningRenderTypes.additive("iceeramen_kirin_vfx_arc", KIRIN_ARC_TEXTURE, false);
	private static final RenderType KIRIN_HAZE_RENDER = LightningRenderTypes.additive("iceeramen_kirin_vfx_haze", KIRIN_HAZE_TEXTURE, true);
	/**
	 * The impact arcs use the generic lightning arc texture rather than the Kirin one, although
	 * entity texture lookup maps type 3 to the same texture.
	 */
	private static final RenderType KIRIN_IMPACT_ARC_RENDER = LightningRenderTypes.additive("iceeramen_kirin_impact_arc", LIGHTNING_ARC_TEXTURE, false);
	/**
	 * The dominant strike's white core is written here rather than into the arc buffer. This type
	 * differs from additive only in buffer size and in one state slot, which it shares with
	 * solidBody.
	 */
	private static final RenderType KIRIN_DOMINANT_CORE_RENDER = LightningRenderTypes.additiveDepth("iceeramen_kirin_dominant_core", CLEAN_LIGHT_TEXTURE, false);
	/**
	 * Blending is disabled for this type, so the ball-impact mass is drawn opaque. That is why
	 * drawSolidLightningImpactMass shrinks its spheres instead of lowering their alpha.
	 */
	private static final RenderType LIGHTNING_BALL_SOLID_BODY_RENDER = LightningRenderTypes.solidBody("iceeramen_lightning_ball_vfx_solid_body", CLEAN_LIGHT_TEXTURE, false);
	private static final RenderType LIGHTNING_BALL_ARC_RENDER = LightningRenderTypes.additive("iceeramen_lightning_ball_vfx_arc", CLEAN_LIGHT_TEXTURE, false);
	private static final RenderType LIGHTNING_BALL_HAZE_RENDER = LightningRenderTypes.additive("iceeramen_lightning_ball_vfx_haze", LIGHTNING_HAZE_TEXTURE, true);

	/**
	 * Public entry for a one-shot chain zap. A golden bolt runs from the current pose origin to
	 * localEnd, and a shock burst plays at localEnd. The caller supplies age and duration in
	 * ticks, and each part stops once its own progress reaches 1.
	 */
	public static void renderLightningZap(Vector3d localEnd, float chainRadius, float targetRadius, int seed, float age, int duration, MatrixStack stack, IRenderTypeBuffer buffer) {
		// The chain lives only for the first 5 ticks, whatever the duration. At age 2.5 the chain
		// is at 0.5 progress, and with duration 10 the target shock is at 0.25.
		float chainProgress = MathHelper.func_76131_a(age / 5.0f, 0.0f, 1.0f);
		float targetProgress = MathHelper.func_76131_a(age / duration, 0.0f, 1.0f);
		if (chainProgress < 1.0f) {
			// effectAlpha gives the chain an eased fade-in over the first 18% and a linear
			// fade-out over the last 26% of its 5-tick life.
			CustomRender.renderLightningBallChain(localEnd, chainRadius, seed, chainProgress, effectAlpha(chainProgress), stack, buffer.getBuffer(LIGHTNING_BALL_ARC_RENDER), buffer.getBuffer(LIGHTNING_BALL_HAZE_RENDER));
		}
		if (targetProgress < 1.0f) {
			// The shock builder draws around its own origin, so the pose is pushed and moved to
			// localEnd first. Without the matching pop below, everything the caller draws
			// afterwards would be offset too.
			stack.func_227860_a_();
			stack.func_227861_a_(localEnd.field_72450_a, localEnd.field_72448_b, localEnd.field_72449_c);
			// Xoring the seed gives the shock a random pattern unrelated to the chain's, even
			// though both come from one seed.
			CustomRender.renderLightningBallTargetShock(targetRadius, seed ^ 0x4f2, targetProgress, effectAlpha(targetProgress), stack, buffer.getBuffer(LIGHTNING_BALL_ARC_RENDER), buffer.getBuffer(LIGHTNING_BALL_HAZE_RENDER));
			stack.func_227865_b_();
		}
	}

	/**
	 * Public entry that wraps a fixed blade-shaped column in model space with crackling arcs. It
	 * returns quietly on a null stack or buffer, or on a non-finite age. All geometry goes into
	 * the ball arc type, whose additive blending lets overlapping arcs glow.
	 */
	public static void renderKibaBladeAura(int seed, float age, boolean attacking, MatrixStack stack, IRenderTypeBuffer buffer) {
		if (stack == null || buffer == null || !Float.isFinite(age))
			return;
		// Only the arc buffer is requested. Each bolt's halo and core layers come from
		// drawLayeredBolt, not from a separate haze buffer.
		IVertexBuilder arcs = buffer.getBuffer(LIGHTNING_BALL_ARC_RENDER);
		// The shape is re-rolled in steps: frame = floor(age * 0.55) rises by one about every 1.8
		// ticks, so at age 10 the frame is 5.
		int frame = MathHelper.func_76141_d(age * 0.55f);
		// Multiplication binds before xor, so this is seed ^ (frame * 73244475). Each frame gets a
		// fresh seed, and every random01 call below changes with it.
		int animatedSeed = seed ^ frame * 73244475;
		// The sine keeps brightness in 0.64..1.0. Adding the seed's low five bits shifts the
		// phase, so blades with different seeds do not pulse together.
		float pulse = 0.82f + 0.18f * MathHelper.func_76126_a(age * 0.73f + (seed & 31));
		// Attacking raises every arc's alpha by 24% and, below, adds two forks and lengthens their
		// reach.
		float attackBoost = attacking ? 1.24f : 1.0f;
		// Long vertical spine, offset nodes and small forks around the blade.
		Vector3d base = new Vector3d(0.569, 0.12, 0.516);
		// The tip is 1.86 above the base at the same x and z, so the spine is vertical.
		Vector3d tip = new Vector3d(0.569, 1.98, 0.516);
		// Three near-parallel spine channels. Channel n gets width 0.013 + 0.0035n and alpha
		// factor 0.72 + 0.10n, so the third is the thickest and brightest.
		for (int channel = 0; channel < 3; channel++) {
			// The lateral offset lies in ±0.0375. The base takes 35% of it and the tip takes the
			// negated full value, so each channel leans across the centre line.
			double x = (random01(animatedSeed, channel, 812.0) - 0.5) * 0.075;
			double z = (random01(animatedSeed, channel, 829.0) - 0.5) * 0.075;
			Vector3d from = base.func_72441_c(x * 0.35, channel * 0.035, z * 0.35);
			Vector3d to = tip.func_72441_c(-x, -channel * 0.025, -z);
			// Xoring in a per-channel multiple gives each channel its own jagged pattern, even
			// within one frame.
			drawLayeredBolt(stack, arcs, from, to, 0.013f + channel * 0.0035f, animatedSeed ^ channel * 1831565813, pulse * attackBoost * (0.72f + channel * 0.10f));
		}
		// Fork count sets both the loop and the spacing. At least one fork is assumed, and
		// Math.max below guards the divisor for a single fork.
		int forks = attacking ? 9 : 7;
		for (int index = 0; index < forks; index++) {
			// Forks are spaced evenly from 8% to 92% up the spine. With 7 forks, index 3 sits at
			// 0.08 + 0.5 * 0.84 = 0.50.
			double along = 0.08 + index / (double) Math.max(1, forks - 1) * 0.84;
			double y = base.field_72448_b + (tip.field_72448_b - base.field_72448_b) * along;
			// Even forks turn at +0.16 rad per tick and odd ones at -0.13, so neighbouring forks
			// sweep in opposite directions.
			double angle = random01(animatedSeed, index, 853.0) * Math.PI * 2.0 + age * (index % 2 == 0 ? 0.16 : -0.13);
			// Reach is 0.10..0.30 when attacking and 0.10..0.24 otherwise. Each branch also tilts
			// up or down by up to 0.10.
			double reach = 0.10 + random01(animatedSeed, index, 877.0) * (attacking ? 0.20 : 0.14);
			Vector3d foot = new Vector3d(base.field_72450_a, y, base.field_72449_c);
			Vector3d branchTip = foot.func_72441_c(Math.cos(angle) * reach, (random01(animatedSeed, index, 883.0) - 0.5) * 0.20, Math.sin(angle) * reach);
			drawLayeredBolt(stack, arcs, foot, branchTip, 0.010f + (float) random01(animatedSeed, index, 907.0) * 0.009f, animatedSeed ^ index * 668265261, pulse * attackBoost * (0.58f + (float) random01(animatedSeed, index, 919.0) * 0.30f));
		}
		// Three horizontal crossbars at fixed heights. The top one (index 2) is wider, spanning
		// 0.32 in x against 0.26, with z shifted by 42% of the spread.
		double[] nodes = new double[] {0.30, 0.56, 1.76};
		for (int index = 0; index < nodes.length; index++) {
			double spread = index == 2 ? 0.16 : 0.13;
			Vector3d left = new Vector3d(base.field_72450_a - spread, nodes[index], base.field_72449_c - spread * 0.42);
			Vector3d right = new Vector3d(base.field_72450_a + spread, nodes[index], base.field_72449_c + spread * 0.42);
			drawLayeredBolt(stack, arcs, left, right, 0.012f, animatedSeed ^ (index + 17) * 374761393, pulse * attackBoost * 0.72f);
		}
	}

	// Fades in over the first 18% of progress and out over the last 26%.
	private static float effectAlpha(float progress) {
		// The fade-in is eased: progress 0.09 gives 0.09 / 0.18 = 0.5, which smoothstep keeps at
		// 0.5, while 0.045 gives 0.25, eased to about 0.156.
		float appear = smoothstep(MathHelper.func_76131_a(progress / 0.18f, 0.0f, 1.0f));
		// The fade-out is linear, not eased: progress 0.87 gives (1 - 0.87) / 0.26 = 0.5.
		float fade = progress < 0.74f ? 1.0f : MathHelper.func_76131_a((1.0f - progress) / 0.26f, 0.0f, 1.0f);
		return appear * fade;
	}

	/**
	 * Blend state for the smoke and stamp types. Colour uses ordinary alpha blending, and the
	 * alpha channel accumulates with source factor ONE. Teardown turns blending off and restores
	 * the default blend function, so later render types start from a known state.
	 */
	private static RenderType makeDustRenderType(String name, ResourceLocation texture) {
		RenderState.TransparencyState transparency = new RenderState.TransparencyState(name + "_transparency", () -> {
			RenderSystem.enableBlend();
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		}, () -> {
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		});
		// Buffer size 512 and lightmap enabled. Sorting is always off in translucentColorOnly,
		// whatever is passed.
		return LightningRenderTypes.translucentColorOnly(name, texture, 512, transparency, true);
	}

	private static RenderType makeEnergyRenderType(String name, ResourceLocation texture) {
		// Color is blended additively, while alpha blends normally.
		RenderState.TransparencyState transparency = new RenderState.TransparencyState(name + "_transparency", () -> {
			RenderSystem.enableBlend();
			// Destination factor ONE is what makes colour additive. The alpha half matches the
			// dust blend.
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		}, () -> {
			RenderSystem.disableBlend();
			RenderSystem.defaultBlendFunc();
		});
		// Same recipe as the dust type but with buffer size 256. Only PANTHER_ENERGY_RENDER is
		// built with it.
		return LightningRenderTypes.translucentColorOnly(name, texture, 256, transparency, true);
	}

	/**
	 * Entity renderer for all vfx types. Each frame it reads progress and type from the entity and
	 * calls one static builder. The builders keep no state apart from the Kirin topology cache, so
	 * two entities with the same seed and type look identical.
	 */
	public static class CustomRender extends EntityRenderer<LightningStyleVfxEntity.CustomEntity> {
		/**
		 * Upper bound on the authored Kirin age. Every tick window below is measured on this
		 * clamped clock, so nothing in the impact changes after tick 40.
		 */
		private static final float KIRIN_IMPACT_DURATION_TICKS = 40.0f;
		private static final float KIRIN_DOMINANT_HEIGHT = 48.0f;
		/**
		 * The dominant bolt has 24 segments and 25 points. renderKirinCanopy depends on this count
		 * when it picks fork points 1 to 22 along the same path.
		 */
		private static final int KIRIN_DOMINANT_SEGMENTS = 24;
		/**
		 * Half-width of the dominant core ribbon. The layered segment widens it 3.45× for the
		 * outer glow, and the traveling surge uses about 52% of it.
		 */
		private static final float KIRIN_DOMINANT_WIDTH = 0.275f;
		/**
		 * Macro jitter shifts the dominant bolt's control knots by up to ±2 blocks sideways. Fine
		 * jitter adds up to ±0.28 per point, and both are scaled down toward the pinned ends.
		 */
		private static final double KIRIN_DOMINANT_MACRO_JITTER = 2.0;
		private static final double KIRIN_DOMINANT_FINE_JITTER = 0.28;
		/**
		 * Timeline for the impact layers. Each layer is at full strength until its FULL_END tick
		 * and eases out by its FADE_END tick: the column is full to tick 2 and gone at 8, and the
		 * companions and canopy are gone at 10.
		 */
		private static final float KIRIN_COLUMN_FULL_END_TICK = 2.0f;
		private static final float KIRIN_COLUMN_FADE_END_TICK = 8.0f;
		private static final float KIRIN_COMPANION_FULL_END_TICK = 2.0f;
		private static final float KIRIN_COMPANION_FADE_END_TICK = 10.0f;
		private static final float KIRIN_CANOPY_FULL_END_TICK = 2.0f;
		private static final float KIRIN_CANOPY_FADE_END_TICK = 10.0f;
		/**
		 * Up to tick 10 the ground trunks grow outward as one-shot lines. From 10 to 18 they show
		 * whole with flicker, and after 18 they are no longer drawn.
		 */
		private static final float KIRIN_TRUNK_TRAVEL_END_TICK = 10.0f;
		private static final float KIRIN_TRUNK_FLICKER_END_TICK = 18.0f;
		/**
		 * Forks ease in over ticks 2..4. Their fade-out is written in code as ticks 16..20, which
		 * ends at FORK_END.
		 */
		private static final float KIRIN_FORK_START_TICK = 2.0f;
		private static final float KIRIN_FORK_END_TICK = 20.0f;
		/**
		 * Residual surges fade in over ticks 12..14 and out over 28..32. The 28 is written in
		 * code, and 32 is the end tick here.
		 */
		private static final float KIRIN_RESIDUAL_START_TICK = 12.0f;
		private static final float KIRIN_RESIDUAL_END_TICK = 32.0f;
		/**
		 * From tick 32 the terrain field, upward discharges and residuals are multiplied by a
		 * cleanup factor that reaches 0 at tick 40.
		 */
		private static final float KIRIN_FIELD_FADE_START_TICK = 32.0f;
		/**
		 * Upward discharges hold until tick 2 and are gone by 10. Their ember surges run from 8
		 * (eased in over 2 ticks), start fading at 26 and end at 32.
		 */
		private static final float KIRIN_UPWARD_PRIMARY_HOLD_END_TICK = 2.0f;
		private static final float KIRIN_UPWARD_PRIMARY_END_TICK = 10.0f;
		private static final float KIRIN_UPWARD_RESIDUAL_START_TICK = 8.0f;
		private static final float KIRIN_UPWARD_RESIDUAL_FADE_START_TICK = 26.0f;
		private static final float KIRIN_UPWARD_RESIDUAL_END_TICK = 32.0f;
		/**
		 * Offshoots fade in over ticks 2..4 and out over 16..24. The fade-out span of 8 ticks is
		 * written in code.
		 */
		private static final float KIRIN_UPWARD_OFFSHOOT_FADE_IN_START_TICK = 2.0f;
		private static final float KIRIN_UPWARD_OFFSHOOT_FULL_START_TICK = 4.0f;
		private static final float KIRIN_UPWARD_OFFSHOOT_FADE_OUT_START_TICK = 16.0f;
		private static final float KIRIN_UPWARD_OFFSHOOT_END_TICK = 24.0f;
		/**
		 * Offshoot roots sit 35%..62% of the way along the parent discharge, measured by arc
		 * length. The code adds a random share of 0.27, which is MAX minus MIN.
		 */
		private static final double KIRIN_UPWARD_OFFSHOOT_ROOT_MIN = 0.35;
		private static final double KIRIN_UPWARD_OFFSHOOT_ROOT_MAX = 0.62;
		/**
		 * Offshoot reach as a fraction of radius: 0.14..0.26 outward and 0.10..0.22 up. The code
		 * writes the 0.12 span of each range directly.
		 */
		private static final double KIRIN_UPWARD_OFFSHOOT_HORIZONTAL_MIN = 0.14;
		private static final double KIRIN_UPWARD_OFFSHOOT_HORIZONTAL_MAX = 0.26;
		private static final double KIRIN_UPWARD_OFFSHOOT_VERTICAL_MIN = 0.10;
		private static final double KIRIN_UPWARD_OFFSHOOT_VERTICAL_MAX = 0.22;
		/**
		 * Offshoots have 4 segments and jitter of 3.5% and 1.2% of radius, so they stay short and
		 * fairly straight next to the discharges.
		 */
		private static final int KIRIN_UPWARD_OFFSHOOT_SEGMENTS = 4;
		private static final double KIRIN_UPWARD_OFFSHOOT_MACRO_JITTER = 0.035;
		private static final double KIRIN_UPWARD_OFFSHOOT_FINE_JITTER = 0.012;
		private static final float KIRIN_UPWARD_OFFSHOOT_WIDTH = 0.060f;
		private static final float KIRIN_UPWARD_OFFSHOOT_INTENSITY = 0.78f;
		/**
		 * Echo crawls fade in over ticks 4..6 and out over 18..24. Each crawl's surge phase is
		 * also delayed per index.
		 */
		private static final float KIRIN_ECHO_CRAWL_FADE_IN_START_TICK = 4.0f;
		private static final float KIRIN_ECHO_CRAWL_FULL_START_TICK = 6.0f;
		private static final float KIRIN_ECHO_CRAWL_FADE_OUT_START_TICK = 18.0f;
		private static final float KIRIN_ECHO_CRAWL_END_TICK = 24.0f;
		/**
		 * Echo width depends on the source path: trunk echoes are more than twice as wide as
		 * echoes along fine paths.
		 */
		private static final float KIRIN_ECHO_CRAWL_TRUNK_WIDTH = 0.058f;
		private static final float KIRIN_ECHO_CRAWL_FINE_WIDTH = 0.026f;
		private static final float KIRIN_ECHO_CRAWL_BASE_INTENSITY = 0.55f;
		/**
		 * Discharge heights as fractions of field radius. With radius 4, a vertical discharge
		 * rises 4.4..7.2 blocks and an angled one 3.6..6.0.
		 */
		private static final double KIRIN_VERTICAL_DISCHARGE_HEIGHT_MIN = 1.1;
		private static final double KIRIN_VERTICAL_DISCHARGE_HEIGHT_MAX = 1.8;
		private static final double KIRIN_ANGLED_DISCHARGE_HEIGHT_MIN = 0.9;
		private static final double KIRIN_ANGLED_DISCHARGE_HEIGHT_MAX = 1.5;
		/**
		 * Horizontal displacement from the foot: vertical discharges drift only 2%..6% of radius,
		 * while angled ones reach 14%..32%.
		 */
		private static final double KIRIN_VERTICAL_DISCHARGE_DRIFT_MIN = 0.02;
		private static final double KIRIN_VERTICAL_DISCHARGE_DRIFT_MAX = 0.06;
		private static final double KIRIN_ANGLED_DISCHARGE_REACH_MIN = 0.14;
		private static final double KIRIN_ANGLED_DISCHARGE_REACH_MAX = 0.32;
		/**
		 * The kink joint sits at 38%..58% of the discharge height. The code adds a random share of
		 * 0.2, which is MAX minus MIN.
		 */
		private static final double KIRIN_DISCHARGE_JOINT_HEIGHT_MIN = 0.38;
		private static final double KIRIN_DISCHARGE_JOINT_HEIGHT_MAX = 0.58;
		/**
		 * Segments per leg; a joined discharge has twice this many. joinKirinAirLegs uses the
		 * count to tell whether the first leg was cut short.
		 */
		private static final int KIRIN_VERTICAL_DISCHARGE_SEGMENTS_PER_LEG = 5;
		private static final int KIRIN_ANGLED_DISCHARGE_SEGMENTS_PER_LEG = 4;
		/**
		 * Jitter as fractions of radius, passed to buildKirinSanitizedAirLeg. Their sum, times
		 * radius, also sets that method's corridor radius.
		 */
		private static final double KIRIN_VERTICAL_DISCHARGE_MACRO_JITTER = 0.085;
		private static final double KIRIN_VERTICAL_DISCHARGE_FINE_JITTER = 0.024;
		private static final double KIRIN_ANGLED_DISCHARGE_MACRO_JITTER = 0.11;
		private static final double KIRIN_ANGLED_DISCHARGE_FINE_JITTER = 0.028;
		/**
		 * Base ribbon widths. While embers are showing, ember surges use 72% of these.
		 */
		private static final float KIRIN_VERTICAL_DISCHARGE_WIDTH = 0.125f;
		private static final float KIRIN_ANGLED_DISCHARGE_WIDTH = 0.100f;
		private static final int KIRIN_UPWARD_CORRIDOR_BLOCK_LIMIT = 256;
		/**
		 * Ray-trace budget for one sampler. A sampler is built once per cache miss and shared by
		 * both topologies of the pair, so past 192 clipLocal calls further clips return null and
		 * those paths are dropped.
		 */
		private static final int KIRIN_TERRAIN_SAMPLE_LIMIT = 192;
		/**
		 * The cache keeps at most 64 entity entries. Beyond that, removeEldestEntry drops the
		 * least recently used one.
		 */
		private static final int KIRIN_TOPOLOGY_CACHE_LIMIT = 64;

		// Impact topology for one refresh window together with the one it blends into.
		private static final class KirinImpactTopologyPair {
			/**
			 * Index of the refresh window this pair starts at. It is one of the five values that
			 * must all match for a cache hit.
			 */
			private final long state;

			/**
			 * LOD level the pair was generated for. Moving between distance bands forces a
			 * rebuild, because array sizes depend on the LOD.
			 */
			private final int lodLevel;

			private final int seed;

			/**
			 * Block position at generation time. If the entity moves into another block, the
			 * cached terrain paths no longer match and are rebuilt.
			 */
			private final BlockPos originBlock;

			/**
			 * Held weakly so the cache does not keep a world reachable, and compared by identity
			 * with the entity's current world. A cleared reference never matches, which forces a
			 * rebuild.
			 */
			private final WeakReference<World> worldIdentity;

			/**
			 * Drawn with weight 1 - blend, and blend rises from 0 to 1 across the window.
			 */
			private final KirinImpactTopology current;

			/**
			 * Built for state + 1 and drawn with weight blend, so at the window's end the next
			 * topology is fully visible.
			 */
			private final KirinImpactTopology next;

			private KirinImpactTopologyPair(long state, int lodLevel, int seed, BlockPos originBlock, World world,
					KirinImpactTopology current, KirinImpactTopology next) {
				this.state = state;
				this.lodLevel = lodLevel;
				this.seed = seed;
				this.originBlock = originBlock;
				// Only the world reference is wrapped. The other fields are held strongly for as
				// long as the entry stays in the cache.
				worldIdentity = new WeakReference<>(world);
				this.current = current;
				this.next = next;
			}
		}

		/**
		 * Constructor order is terrainTrunks, forksPerTrunk, fineBranches, crosslinks, vertical,
		 * angled, canopy, companion, offshoots, echoes, ringSegments, targetVertices. The near
		 * level therefore has 8 trunks × 2 forks = 16 forks, 18 fine paths, 10 crosslinks and 10
		 * discharges.
		 */
		private static final KirinImpactLod KIRIN_NEAR_IMPACT = new KirinImpactLod(8, 2, 18, 10, 6, 4, 8, 3, 4, 6, 36,
				14000);

		/**
		 * The mid level has 6 trunks, 12 forks, 10 fine paths, 6 crosslinks and 6 discharges, with
		 * about a quarter fewer ring segments.
		 */
		private static final KirinImpactLod KIRIN_MID_IMPACT = new KirinImpactLod(6, 2, 10, 6, 4, 2, 6, 3, 3, 4, 24,
				8500);

		/**
		 * The far level has 4 trunks with a single fork each, which generate sends straight along
		 * the trunk direction, and no crosslinks at all.
		 */
		private static final KirinImpactLod KIRIN_FAR_IMPACT = new KirinImpactLod(4, 1, 6, 0, 2, 2, 4, 2, 2, 3, 16,
				4500);

		// Access-ordered cache that drops the least recently used entry beyond 64 entries.
		private static final Map<Integer, KirinImpactTopologyPair> KIRIN_IMPACT_TOPOLOGY_CACHE = new LinkedHashMap<Integer, KirinImpactTopologyPair>(16,
				0.75F, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<Integer, KirinImpactTopologyPair> eldest) {
				// Because the map is in access order, each get by a live entity moves its entry to
				// the back. Entities that stopped rendering age out once more than 64 entries
				// exist. No code here removes entries directly.
				return size() > KIRIN_TOPOLOGY_CACHE_LIMIT;
			}
		};

		public CustomRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0;
		}

		/**
		 * Works out one alpha from progress, returns if it is negligible, and otherwise calls the
		 * builder for the entity's vfx type. Unknown type numbers draw nothing and still reach the
		 * super call.
		 */
		@Override
		public void func_225623_a_(LightningStyleVfxEntity.CustomEntity entityIn, float entityYaw, float partialTicks,
				MatrixStack matrixStackIn, IRenderTypeBuffer bufferIn, int packedLightIn) {
			// Progress is taken from the entity with partialTicks, so motion stays smooth between
			// ticks.
			float progress = entityIn.getProgress(partialTicks);
			int type = entityIn.getVfxType();
			float appear;
			float fade;
			float alpha;
			// Types 0, 3, 10, 11 and 12 skip the shared fade-in. All of them except 11 run their
			// own tick-based timelines.
			if (type == 3 || type == 11 || type == 0 || type == 10 || type == 12) {
				appear = 1.0f;
			} else {
				// For example, progress 0.09 gives 0.5 / 1 = 0.5, which smoothstep keeps at 0.5.
				appear = LightningStyleVfxRenderer.smoothstep(MathHelper.func_76131_a(progress / 0.18f, 0.0f, 1.0f));
			}
			// Type 11 is absent from this list, so the Kiba melee chain still uses the shared
			// linear fade-out.
			if (type == 3 || type == 0 || type == 10 || type == 12) {
				fade = 1.0f;
			} else {
				// Progress 0.87 gives a fade of (0.13 / 0.26) = 0.5. Any progress up to 0.74 keeps
				// it at 1.
				fade = progress < 0.74f ? 1.0f : MathHelper.func_76131_a((1.0f - progress) / 0.26f, 0.0f, 1.0f);
			}
			alpha = appear * fade;
			// Returning here also skips the super call below, so a fully faded entity draws
			// nothing else.
			if (alpha <= 0.01f) return;
			// Each branch asks for only the buffers its builder writes. Types 0, 10 and 12 get the
			// whole buffer source and pick their own render types.
			if (type == 0) {
				renderStaticForce(entityIn, partialTicks, matrixStackIn, bufferIn);
			} else if (type == 1) {
				renderKirinSky(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.KIRIN_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.KIRIN_HAZE_RENDER));
			} else if (type == 2) {
				renderKirinChannel(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.KIRIN_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.KIRIN_HAZE_RENDER));
			} else if (type == 3) {
				renderKirinImpact(entityIn, partialTicks, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.KIRIN_IMPACT_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.KIRIN_DOMINANT_CORE_RENDER));
			} else if (type == 4) {
				renderLightningBallMuzzle(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			} else if (type == 5) {
				renderLightningBallImpact(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_SOLID_BODY_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			} else if (type == 6) {
				renderLightningBallPulse(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			} else if (type == 7) {
				renderLightningBallChain(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			} else if (type == 8) {
				renderLightningBallTargetShock(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			} else if (type == 9) {
				renderLightningBallFieldCast(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			} else if (type == 10) {
				// Types 10 and 12 hand the entity to ChidoriJutsuEntityRenderer and differ only in
				// the final flag.
				ChidoriJutsuEntityRenderer.renderImpact(entityIn, partialTicks, matrixStackIn, bufferIn, false);
			} else if (type == 12) {
				ChidoriJutsuEntityRenderer.renderImpact(entityIn, partialTicks, matrixStackIn, bufferIn, true);
			} else if (type == 11) {
				renderKibaMeleeChain(entityIn, progress, alpha, matrixStackIn, bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_ARC_RENDER), bufferIn.getBuffer(LightningStyleVfxRenderer.LIGHTNING_BALL_HAZE_RENDER));
			}
			// The base renderer gets FULL_LIGHT instead of packedLightIn.
			super.func_225623_a_(entityIn, entityYaw, partialTicks, matrixStackIn, bufferIn, FULL_LIGHT);
		}

		/**
		 * Panther static-force impact. It runs on the entity's tick age and duration rather than
		 * on progress, builds a horizontal forward and right frame, and draws five layers, each at
		 * its own share of one capped alpha.
		 */
		private static void renderStaticForce(LightningStyleVfxEntity.CustomEntity entity, float partialTicks,
				MatrixStack stack, IRenderTypeBuffer buffer) {
			// Ramps up over the first 3 ticks and down over the last 8. If the entity outlives its
			// duration the value is 0 and nothing is drawn.
			float baseAlpha = getPantherImpactAlpha(entity, partialTicks);
			if (baseAlpha <= 0.01f) {
				return;
			}
			float radius = entity.getRadius();
			// Age includes partialTicks, so every timeline below moves smoothly between ticks.
			float age = entity.field_70173_aa + partialTicks;
			// impactProgress is 0..1 over 32 ticks, independent of the entity's duration.
			float impactProgress = MathHelper.func_76131_a(age / PANTHER_IMPACT_FIELD_VISUAL_TICKS, 0.0f, 1.0f);
			// Raising the fade curve by 1.6 keeps full strength longer: base 0.5 already gives
			// 0.8.
			float impactAlpha = Math.min(1.0f, baseAlpha * PANTHER_IMPACT_VISIBILITY_BOOST);
			Vector3d rawForward = entity.getEndVec().func_178788_d(entity.getOriginVec());
			// The vertical part is dropped so ground layers stay flat when the end is above or
			// below the origin. A purely vertical offset falls back to +Z.
			Vector3d impactForward = LightningStyleVfxRenderer.safeNormalize(new Vector3d(rawForward.field_72450_a, 0.0D, rawForward.field_72449_c), new Vector3d(0.0D, 0.0D, 1.0D));
			// (-z, 0, x) is forward turned 90° in the XZ plane. The three-argument pulse-sphere
			// helpers ignore it, but compression and residual electricity take it as a parameter.
			Vector3d impactRight = new Vector3d(-impactForward.field_72449_c, 0.0D, impactForward.field_72450_a);
			// The spheres and core flash take impactProgress, while the remaining layers take raw
			// age.
			LightningStyleVfxRenderer.renderStaticForceImpactPulseSpheres(entity, stack, buffer, impactProgress, radius, impactAlpha);
			LightningStyleVfxRenderer.renderStaticForceImpactCoreFlash(stack, buffer, impactProgress, radius, impactAlpha);
			// Compression gets 56% of the alpha and the dust wall 78%, so the additive spheres and
			// electricity stay the brightest parts.
			LightningStyleVfxRenderer.renderStaticForceImpactCoreCompression(entity, stack, buffer, impactForward, impactRight, age, radius, impactAlpha * 0.56f);
			LightningStyleVfxRenderer.renderStaticForceDustWall(entity, stack, buffer, impactForward, age, radius, impactAlpha * 0.78f);
			LightningStyleVfxRenderer.renderStaticForceResidualElectricity(entity, stack, buffer, impactForward, impactRight, age, radius, impactAlpha);
		}

		/**
		 * Returns min(fadeIn, fadeOut), floored at 0. With duration 40: age 1.5 gives fadeIn 0.5,
		 * and age 36 gives fadeOut (40 - 36) / 8 = 0.5.
		 */
		private static float getPantherImpactAlpha(LightningStyleVfxEntity.CustomEntity entity, float partialTicks) {
			float age = entity.field_70173_aa + partialTicks;
			float duration = entity.getDurationTicks();
			float fadeIn = Math.min(1.0f, age / 3.0f);
			float fadeOut = Math.min(1.0f, Math.max(0.0f, (duration - age) / 8.0f));
			// A duration shorter than 8 ticks never lets fadeOut reach 1, so the effect never
			// reaches full alpha.
			return Math.max(0.0f, Math.min(fadeIn, fadeOut));
		}

		/**
		 * Kirin sky: three horizontal rings that widen with progress, plus 30 bolts that drop from
		 * a scattered disc toward a point below and turned from each start. The rings' alpha bytes
		 * come straight from alpha × 64, 185 and 220.
		 */
		private static void renderKirinSky(LightningStyleVfxEntity.CustomEntity entity, float progress, float alpha,
				MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			float radius = entity.getRadius();
			int seed = entity.getVisualSeed();
			// Haze ring from 0.72r to 0.96r, thick (width 0.44) and faint. The two arc rings below
			// are thinner and brighter and expand faster.
			LightningStyleVfxRenderer.drawHorizontalRing(stack, haze, radius * (0.72f + progress * 0.24f), 0.44f, 42, 80, 150, (int) (alpha * 64.0f));
			LightningStyleVfxRenderer.drawHorizontalRing(stack, arc, radius * (0.42f + progress * 0.28f), 0.08f, 150, 220, 255, (int) (alpha * 185.0f));
			LightningStyleVfxRenderer.drawHorizontalRing(stack, arc, radius * (0.16f + progress * 0.72f), 0.038f, 230, 252, 255, (int) (alpha * 220.0f));
			// Thirty bolts, each with its own angle, distance and tilt from random01 with salts 10
			// to 13. All keep the same seed, so the pattern holds for the whole effect.
			for (int index = 0; index < 30; index++) {
				double angle = LightningStyleVfxRenderer.random01(seed, index, 10.0d) * Math.PI * 2.0d;
				// Start distance is 0.12r..1.04r from the centre, at a height within ±0.6.
				double distance = radius * (0.12d + LightningStyleVfxRenderer.random01(seed, index, 11.0d) * 0.92d);
				Vector3d from = new Vector3d(Math.cos(angle) * distance, (LightningStyleVfxRenderer.random01(seed, index, 12.0d) - 0.5d) * 1.2d, Math.sin(angle) * distance);
				// Each end is turned 0.5 rad and pulled in to 44% of the start distance, and it
				// sinks from -0.8 to -2.6 as progress runs 0..1.
				Vector3d to = new Vector3d(Math.cos(angle + 0.5d) * distance * 0.44d, -0.8d - progress * 1.8d, Math.sin(angle + 0.5d) * distance * 0.44d);
				LightningStyleVfxRenderer.drawLayeredBolt(stack, arc, from, to, 0.035f + (float) LightningStyleVfxRenderer.random01(seed, index, 13.0d) * 0.026f, seed ^ index * 0x47, alpha * 0.76f);
			}
		}

		/**
		 * Kirin channel: three bolts from near the origin to near the end, ten short side
		 * fragments along the span, and a faint haze quad at the midpoint. Everything is placed
		 * relative to the origin vector.
		 */
		private static void renderKirinChannel(LightningStyleVfxEntity.CustomEntity entity, float progress, float alpha,
				MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			Vector3d origin = entity.getOriginVec();
			Vector3d end = entity.getEndVec();
			// The end relative to the origin. A zero-length span makes drawLayeredBolt return
			// without drawing the main bolts.
			Vector3d localEnd = end.func_178788_d(origin);
			int seed = entity.getVisualSeed();
			// The main bolt is the widest (0.18) and slightly brighter than alpha. The 1.02 factor
			// is absorbed when alpha bytes are clamped to 0..255.
			LightningStyleVfxRenderer.drawLayeredBolt(stack, arc, Vector3d.field_186680_a, localEnd, 0.18f, seed, alpha * 1.02f);
			// The two side bolts start offset from the origin and end offset from the end, so
			// together they form a loose braid around the main bolt.
			LightningStyleVfxRenderer.drawLayeredBolt(stack, arc, new Vector3d(0.55d, 0.0d, 0.1d), localEnd.func_72441_c(-0.35d, 0.0d, 0.42d), 0.09f, seed ^ 0x5d, alpha * 0.8f);
			LightningStyleVfxRenderer.drawLayeredBolt(stack, arc, new Vector3d(-0.42d, 0.0d, -0.26d), localEnd.func_72441_c(0.5d, 0.0d, -0.32d), 0.075f, seed ^ 0xab, alpha * 0.7f);
			// Ten fragments, each covering a random sub-range of the span with sideways scatter.
			// The end scatter (±0.55) is wider than the start scatter (±0.35).
			for (int index = 0; index < 10; index++) {
				// Start fraction 0..0.86, and stop = start + 0.08..0.26 capped at 1. For example,
				// start 0.8 with length 0.2 is cut to stop 1.0.
				double start = LightningStyleVfxRenderer.random01(seed, index, 40.0d) * 0.86d;
				double stop = Math.min(1.0d, start + 0.08d + LightningStyleVfxRenderer.random01(seed, index, 41.0d) * 0.18d);
				Vector3d from = localEnd.func_186678_a(start).func_72441_c((LightningStyleVfxRenderer.random01(seed, index, 42.0d) - 0.5d) * 0.7d, (LightningStyleVfxRenderer.random01(seed, index, 43.0d) - 0.5d) * 0.2d, (LightningStyleVfxRenderer.random01(seed, index, 44.0d) - 0.5d) * 0.7d);
				Vector3d to = localEnd.func_186678_a(stop).func_72441_c((LightningStyleVfxRenderer.random01(seed, index, 45.0d) - 0.5d) * 1.1d, (LightningStyleVfxRenderer.random01(seed, index, 46.0d) - 0.5d) * 0.3d, (LightningStyleVfxRenderer.random01(seed, index, 47.0d) - 0.5d) * 1.1d);
				LightningStyleVfxRenderer.drawLayeredBolt(stack, arc, from, to, 0.045f, seed ^ index * 0xc1, alpha * 0.58f);
			}
			// Halfway along the span, where the haze quad is centred.
			Vector3d mid = localEnd.func_186678_a(0.5d);
			// The height is at least 2 blocks, otherwise 52% of the span length. drawBillboard
			// offsets only x and y, so this quad lies in the local XY plane and does not turn
			// toward the camera.
			LightningStyleVfxRenderer.drawBillboard(stack, haze, mid, 1.55f + progress * 0.8f, (float) Math.max(2.0d, localEnd.func_72433_c() * 0.52d), 72, 138, 255, (int) (alpha * 48.0f));
		}

		/**
		 * Kirin impact: puts age on a 0..40 clock, chooses an LOD by distance, gets or builds the
		 * cached terrain topology pair for the current refresh window, and draws six layers. The
		 * sky strike layers use alpha directly, and the three terrain layers use the
		 * cleanup-scaled fieldAlpha.
		 */
		private static void renderKirinImpact(LightningStyleVfxEntity.CustomEntity entity, float partialTicks, float alpha, MatrixStack stack, IVertexBuilder arc, IVertexBuilder dominantCore) {
			// Age passes through KirinTiming.authoredTicks before clamping, so the tick windows
			// below apply to that converted value rather than to raw entity ticks.
			float age = MathHelper.func_76131_a(KirinTiming.authoredTicks(entity.field_70173_aa + partialTicks), 0.0f, KIRIN_IMPACT_DURATION_TICKS);
			float radius = entity.getRadius();
			int seed = entity.getVisualSeed();
			// LOD 0, 1 or 2 picks the near, mid or far count table. The level is also part of the
			// cache key.
			int lod = getEffectLod(entity);
			KirinImpactLod lodSpec = lod == 0 ? KIRIN_NEAR_IMPACT : lod == 1 ? KIRIN_MID_IMPACT : KIRIN_FAR_IMPACT;
			// Refresh period of 4..7 ticks, fixed per seed.
			int topologyPeriod = kirinTopologyPeriod(seed);
			// Window index. With period 5 and age 12.5, the state is 2.
			long topologyState = (long)Math.floor(age / (float)topologyPeriod);
			// Eased position inside the window. Age 12.5 with period 5 is 0.5 of the way from tick
			// 10 to 15, giving blend 0.5, so current and next show at half weight each.
			float topologyBlend = LightningStyleVfxRenderer.smoothstep(MathHelper.func_76131_a((age - (float)(topologyState * topologyPeriod)) / (float)topologyPeriod, 0.0f, 1.0f));
			// A cache hit returns the same pair each frame within a window, so ray tracing runs
			// only when the window, LOD, seed, block or world changes.
			KirinImpactTopologyPair topology = getKirinImpactTopology(entity, lod, lodSpec, topologyState, seed);
			// The terrain field fades out over the last 8 ticks of the 40-tick impact.
			float cleanup = 1.0f - LightningStyleVfxRenderer.smoothstep(MathHelper.func_76131_a((age - KIRIN_FIELD_FADE_START_TICK) / 8.0f, 0.0f, 1.0f));
			// Only the terrain field, upward discharges and residual field use fieldAlpha. The
			// strike, canopy and contact layers have already faded out by tick 10.
			float fieldAlpha = alpha * cleanup;
			// Order of these calls only sets the order of quads within each buffer. The layers
			// share the arc buffer apart from the dominant core.
			renderKirinDominantStrike(stack, arc, dominantCore, age, alpha, seed, lodSpec);
			renderKirinCanopy(stack, arc, age, alpha, seed, lodSpec);
			renderKirinContactFlash(stack, arc, radius, age, alpha, seed, lodSpec);
			// Terrain-bound layers take the topology pair plus the window blend, so they
			// cross-fade between the two pre-built shapes.
			renderKirinTerrainField(stack, arc, topology, radius, age, topologyBlend, fieldAlpha, seed, lodSpec);
			renderKirinUpwardDischarges(stack, arc, topology, age, topologyBlend, fieldAlpha, seed, lodSpec);
			renderKirinResidualField(stack, arc, topology, age, topologyBlend, fieldAlpha, seed, lodSpec);
		}

		/**
		 * The dominant strike: one main bolt from 48 blocks up down to the contact point, and a
		 * ring of companion bolts that fade out more slowly. Between them, the two ease-outs
		 * settle when the whole layer is skipped.
		 */
		private static void renderKirinDominantStrike(MatrixStack stack, IVertexBuilder arc, IVertexBuilder dominantCore,
				float age, float alpha, int seed, KirinImpactLod lod) {
			// Full until tick 2, then eased out over 6 ticks: tick 5 gives 1 - smoothstep(0.5) =
			// 0.5, and tick 8 gives 0.
			float mainAlpha = age <= KIRIN_COLUMN_FULL_END_TICK ? 1.0f : 1.0f - LightningStyleVfxRenderer.smoothstep(MathHelper.func_76131_a((age - KIRIN_COLUMN_FULL_END_TICK) / 6.0f, 0.0f, 1.0f));
			// The companions use the same start tick over 8 ticks, so they are still at 0.5 at
			// tick 6.
			float sideAlpha = age <= KIRIN_COMPANION_FULL_END_TICK ? 1.0f : 1.0f - LightningStyleVfxRenderer.smoothstep(MathHelper.func_76131_a((age - KIRIN_COMPANION_FULL_END_TICK) / 8.0f, 0.0f, 1.0f));
			if (mainAlpha <= 0.01f && sideAlpha <= 0.01f) {
				return;
			}
			// Target point just above ground. Companion bolts land on a small ring around it.
			Vector3d center = new Vector3d(0.0d, 0.12d, 0.0d);
			if (mainAlpha > 0.01f) {
				// The top drifts up to ±1.25 horizontally and ±0.325 vertically, moving smoothly
				// between refresh windows.
				Vector3d top = kirinDynamicEndpoint(new Vector3d(0.0d, 48.0d, 0.0d), seed ^ 0x39a71, age, 1.25d);
				// These seeds and arguments must stay identical to the ones in renderKirinCanopy,
				// which rebuilds this same path to hang its branches on.
				Vector3d[] path = buildKirinRealLightningPath(top, center, seed ^ 0x61f27, KIRIN_DOMINANT_SEGMENTS, age, KIRIN_DOMINANT_MACRO_JITTER, KIRIN_DOMINANT_FINE_JITTER);
				drawKirinDominantPath(stack, arc, dominantCore, path, KIRIN_DOMINANT_WIDTH, alpha * mainAlpha);
				// After tick 2 a surge also runs down the fading column at about 52% of the core
				// width, so the bolt keeps moving light while it dims.
				if (age > KIRIN_COLUMN_FULL_END_TICK) {
					drawKirinTravelingPath(stack, arc, path, 0.14299999f, alpha * mainAlpha * 0.76f, age,
							seed ^ 0x17c53);
				}
			}
			// Companion count comes from the LOD. The angles are spread evenly around the circle,
			// each shifted by up to 0.7 rad.
			for (int branch = 0; branch < lod.companionBolts; branch++) {
				double angle = (double) branch / Math.max(1, lod.companionBolts) * Math.PI * 2.0d + LightningStyleVfxRenderer.random01(seed, branch, 902.0d) * 0.7d;
				// Start distance is 1.25..2.8 blocks from the axis. Each later companion starts
				// 1.2 blocks lower than the one before.
				double distance = 1.25d + LightningStyleVfxRenderer.random01(seed, branch, 903.0d) * 1.55d;
				// Per-branch seeds keep each companion's drift independent of the main top's.
				Vector3d top = kirinDynamicEndpoint(new Vector3d(Math.cos(angle) * distance, 46.5d - branch * 1.2d, Math.sin(angle) * distance), seed ^ branch * 20253, age, 0.82d);
				// Companions land on a 0.34-block ring turned 0.4 rad from their start angle, so
				// they spiral inward slightly.
				Vector3d target = center.func_72441_c(Math.cos(angle + 0.4d) * 0.34d, 0.02d, Math.sin(angle + 0.4d) * 0.34d);
				Vector3d[] path = buildKirinRealLightningPath(top, target, seed ^ branch * 31281, 20, age, 1.05d, 0.19d);
				// Width drops by 0.014 per branch: 0.115, 0.101, 0.087 for the three near-LOD
				// companions.
				drawKirinNormalPath(stack, arc, path, 0.115f - branch * 0.014f, alpha * sideAlpha * 0.76f);
			}
		}

		/**
		 * Canopy: horizontal limbs that fork off the upper part of the dominant bolt and sweep
		 * 12..22 blocks outward, drawn as traveling surges. Alive until tick 2 and gone by 10.
		 */
		private static void renderKirinCanopy(MatrixStack ms, IVertexBuilder buffer, float liveAge, float alpha,
				int lightningSeed, KirinImpactLod lod) {
			// Same ease-out shape as the companions: full until tick 2, 0.5 at tick 6, 0 at tick
			// 10.
			float alive = liveAge <= KIRIN_CANOPY_FULL_END_TICK ? 1.0F
					: 1.0F - smoothstep(MathHelper.func_76131_a((liveAge - KIRIN_CANOPY_FULL_END_TICK) / 8.0F, 0.0F, 1.0F));
			if (alive <= 0.01F)
				return;
			// Uses the same contact and top points as renderKirinDominantStrike.
			Vector3d glance = new Vector3d(0.0D, 0.12D, 0.0D);
			// The same seed and amount as the dominant top, so the canopy follows the visible
			// strike exactly.
			Vector3d stormHeight = kirinDynamicEndpoint(new Vector3d(0.0D, 48.0D, 0.0D), lightningSeed ^ 0x39A71,
					liveAge, 1.25D);
			// Rebuilt with the same seed and age as the dominant path, so limbs start on the drawn
			// bolt and not on a copy that wanders elsewhere.
			Vector3d[] canopyBase = buildKirinRealLightningPath(stormHeight, glance, lightningSeed ^ 0x61F27, KIRIN_DOMINANT_SEGMENTS,
					liveAge, KIRIN_DOMINANT_MACRO_JITTER, KIRIN_DOMINANT_FINE_JITTER);
			// Limb count is set by the LOD.
			for (int canopyIndex = 0; canopyIndex < lod.canopyBranches; canopyIndex++) {
				// Erosion 0.60..0.90 selects how far down from the top a limb forks off.
				double canopyErosion = 0.60D + random01(lightningSeed, canopyIndex, 911.0D) * 0.30D;
				// The index is round((1 - erosion) × 24), clamped to 1..22. Erosion 0.75 gives
				// point 6, and overall the range is points 2..10 from the top of the 25-point
				// path.
				int canopyForkIndex = MathHelper.func_76125_a((int) Math.round((1.0D - canopyErosion) * 24.0D), 1, 22);
				Vector3d forkPoint = canopyBase[canopyForkIndex];
				double canopyAngle = random01(lightningSeed, canopyIndex, 912.0D) * Math.PI * 2.0D;
				// Reach is 12..22 blocks horizontally, with a vertical spread of ±3.5 around the
				// fork point.
				double canopyReach = 12.0D + random01(lightningSeed, canopyIndex, 913.0D) * 10.0D;
				Vector3d canopyTargetBase = forkPoint.func_72441_c(Math.cos(canopyAngle) * canopyReach,
						(random01(lightningSeed, canopyIndex, 914.0D) - 0.5D) * 7.0D,
						Math.sin(canopyAngle) * canopyReach);
				// Limb ends drift by up to ±1.1 between refresh windows.
				Vector3d canopyTarget = kirinDynamicEndpoint(canopyTargetBase, lightningSeed ^ (canopyIndex * 23593),
						liveAge, 1.10D);
				Vector3d[] canopyLimb = buildKirinRealLightningPath(forkPoint, canopyTarget,
						lightningSeed ^ (canopyIndex * 28987), 12, liveAge, 1.45D, 0.23D);
				// Each limb gets its own surge seed, so limbs flash out of phase.
				drawKirinTravelingPath(ms, buffer, canopyLimb, 0.054F, alpha * alive * 0.84F, liveAge,
						lightningSeed ^ (canopyIndex * 10007));
			}
		}

		/**
		 * Contact flash: six short arcs radiating from just above the strike point. It grows for 2
		 * ticks and fades out by tick 8.
		 */
		private static void renderKirinContactFlash(MatrixStack ms, IVertexBuilder buffer, float radius,
				float liveAge, float alpha, int lightningSeed, KirinImpactLod lod) {
			// Full for 2 ticks, then eased to 0 over ticks 2..8.
			float flashFade = liveAge <= 2.0F ? 1.0F
					: 1.0F - smoothstep(MathHelper.func_76131_a((liveAge - 2.0F) / 6.0F, 0.0F, 1.0F));
			if (flashFade <= 0.01F)
				return;

			float visibleAlpha = alpha * flashFade;
			// Size grows from 0.14r to 0.21r over the first 2 ticks. With radius 4 at tick 2 it is
			// 0.84, so terminals land 1.134 blocks out.
			float contactSize = radius
					* (0.14F + smoothstep(MathHelper.func_76131_a(liveAge / 2.0F, 0.0F, 1.0F)) * 0.07F);
			// Arcs start slightly higher than the 0.12 contact of the strike paths.
			Vector3d strikePoint = new Vector3d(0.0D, 0.18D, 0.0D);
			// Six arcs spaced evenly, each shifted by up to 0.18 rad.
			for (int contactIndex = 0; contactIndex < 6; contactIndex++) {
				double contactAngle = (contactIndex / 6.0D) * Math.PI * 2.0D
						+ random01(lightningSeed, contactIndex, 921.0D) * 0.18D;
				// Heights alternate 0.08 and 0.20 by index parity, giving a slightly uneven crown.
				Vector3d contactTerminal = new Vector3d(Math.cos(contactAngle) * contactSize * 1.35D,
						0.08D + (contactIndex & 1) * 0.12D, Math.sin(contactAngle) * contactSize * 1.35D);
				// Short five-segment paths with small jitter, so the arcs stay close to straight
				// spokes.
				Vector3d[] contactArc = buildKirinRealLightningPath(strikePoint, contactTerminal,
						lightningSeed ^ (contactIndex * 6449), 5, liveAge, 0.20D, 0.07D);
				drawKirinNormalPath(ms, buffer, contactArc, 0.045F, visibleAlpha * 0.92F);
			}
		}

		/**
		 * Draws the ground trunks, forks, fine branches and crosslinks of both topologies,
		 * weighted by the window blend, then adds echo crawls.
		 */
		private static void renderKirinTerrainField(MatrixStack ms, IVertexBuilder buffer,
				KirinImpactTopologyPair topology, float radius, float liveAge, float morph, float alpha,
				int lightningSeed, KirinImpactLod lod) {
			// Returns when no pair is cached or when the cleanup fade has finished.
			if (topology == null || alpha <= 0.01F)
				return;
			// With morph 0 only the current topology shows, and with morph 1 only the next. In
			// between both are partly visible, which hides the change of shape.
			renderKirinTerrainTopology(ms, buffer, topology.current, radius, liveAge, alpha * (1.0F - morph),
					lightningSeed, lod);
			// The xored seed gives the next topology's surges a different timing from the
			// current's.
			renderKirinTerrainTopology(ms, buffer, topology.next, radius, liveAge, alpha * morph,
					lightningSeed ^ 0x6a09e667, lod);
			// Echo crawls get the whole pair and morph and do their own split.
			renderKirinEchoCrawls(ms, buffer, topology, liveAge, morph, alpha, lightningSeed, lod);
		}

		/**
		 * Draws one topology. Trunks grow out as one-shot lines, then flicker and fade. Forks and
		 * crosslinks run as traveling surges, and fine branches grow with the trunks.
		 */
		private static void renderKirinTerrainTopology(MatrixStack ms, IVertexBuilder buffer, KirinImpactTopology topology,
				float radius, float liveAge, float alpha, int lightningSeed, KirinImpactLod lod) {
			if (topology == null || alpha <= 0.01F)
				return;
			// Head position 0..1 for the growing lines: eased over the first 10 ticks, so at tick
			// 5 the head is halfway along each trunk.
			float originBurst = smoothstep(MathHelper.func_76131_a(liveAge / KIRIN_TRUNK_TRAVEL_END_TICK, 0.0F, 1.0F));
			// Fades the trunks and fine branches over ticks 10..18.
			float terrainFade = 1.0F - smoothstep(MathHelper.func_76131_a((liveAge - KIRIN_TRUNK_TRAVEL_END_TICK) / 8.0F, 0.0F, 1.0F));
			// The sine is clamped at 0 before scaling, so flicker holds at 0.58 for half of each
			// cycle and peaks at 1.0.
			float arcFlicker = 0.58F + 0.42F * MathHelper
					.func_76131_a(MathHelper.func_76126_a(liveAge * 2.4F + (lightningSeed & 31)), 0.0F, 1.0F);

			// 先画主树干。
			for (int trunkIndex = 0; trunkIndex < lod.terrainTrunks; trunkIndex++) {
				// A trunk that hit an obstacle or ran out of budget is null and is skipped.
				Vector3d[] trunkPath = topology.trunkPath[trunkIndex];
				if (trunkPath == null)
					continue;
				// Up to tick 10 the trunk is drawn from the origin to the head, with a trail 0.56
				// behind it, so the near end drops away once the head passes 0.56.
				if (liveAge <= KIRIN_TRUNK_TRAVEL_END_TICK) {
					drawKirinOneShotPath(ms, buffer, trunkPath, 0.105F, alpha, originBurst, 0.56F);
				} else if (liveAge < KIRIN_TRUNK_FLICKER_END_TICK) {
					drawKirinNormalPath(ms, buffer, trunkPath, 0.105F, alpha * terrainFade * arcFlicker);
				}
			}

			// Ease-in over ticks 2..4 times ease-out over 16..20.
			float branchFade = smoothstep(MathHelper.func_76131_a((liveAge - KIRIN_FORK_START_TICK) / 2.0F, 0.0F, 1.0F))
					* (1.0F - smoothstep(MathHelper.func_76131_a((liveAge - 16.0F) / 4.0F, 0.0F, 1.0F)));
			for (int trunkIndex = 0; trunkIndex < lod.terrainTrunks; trunkIndex++) {
				for (int forkIndex = 0; forkIndex < lod.forksPerTrunk; forkIndex++) {
					// Forks are stored flat, as trunkIndex × forksPerTrunk + forkIndex, the same
					// layout generateKirinImpactTopology uses when writing them.
					int branchIndex = trunkIndex * lod.forksPerTrunk + forkIndex;
					Vector3d[] forkPath = topology.trunkForkPath[branchIndex];
					// Each fork's surge seed differs, and null fork paths are ignored by
					// drawKirinVisiblePath.
					drawKirinTravelingPath(ms, buffer, forkPath, 0.0475F, alpha * branchFade, liveAge,
							lightningSeed ^ (branchIndex * 13417));
				}
			}
			// Fine paths begin with a whole trunk path, so sharing the trunks' head makes them
			// grow out with the trunk and then past it.
			for (int branchIndex = 0; branchIndex < lod.fineBranches; branchIndex++) {
				Vector3d[] branchPath = topology.finePath[branchIndex];
				// Trail 0.50 rather than 0.56, so fine branches keep slightly more of their near
				// end lit.
				drawKirinOneShotPath(ms, buffer, branchPath, 0.0425F, alpha * terrainFade * 0.72F, originBurst,
						0.50F);
			}
			// The far LOD has no crosslinks, so this loop does nothing there.
			for (int crossIndex = 0; crossIndex < lod.crosslinks; crossIndex++) {
				Vector3d crossFrom = topology.crossFrom[crossIndex];
				Vector3d crossTo = topology.crossTo[crossIndex];
				// Crosslinks are straight two-point lines from the clipped visible segment. Either
				// end missing gives null, which drawing ignores.
				Vector3d[] crossPath = crossFrom != null && crossTo != null
						? new Vector3d[]{crossFrom, crossTo}
						: null;
				// Crosslinks are at 66% of the fork brightness.
				drawKirinTravelingPath(ms, buffer, crossPath, 0.0325F, alpha * branchFade * 0.66F, liveAge, lightningSeed ^ (crossIndex * 20919));
			}
		}

		/**
		 * Adds faint surges that crawl along existing trunk and fine paths, offset in time, from
		 * tick 4 to 24.
		 */
		private static void renderKirinEchoCrawls(MatrixStack ms, IVertexBuilder buffer,
				KirinImpactTopologyPair topology, float liveAge, float morph, float alpha, int lightningSeed,
				KirinImpactLod lod) {
			// Ease-in over ticks 4..6 times ease-out over 18..24.
			float echoFade = smoothstep(MathHelper.func_76131_a((liveAge - KIRIN_ECHO_CRAWL_FADE_IN_START_TICK) / 2.0F, 0.0F, 1.0F))
					* (1.0F - smoothstep(MathHelper.func_76131_a((liveAge - KIRIN_ECHO_CRAWL_FADE_OUT_START_TICK) / 6.0F, 0.0F, 1.0F)));
			// The product is checked, so the echoes stop before both topologies are drawn once the
			// fade leaves nothing to show.
			if (topology == null || alpha * echoFade <= 0.01F)
				return;
			renderKirinEchoTopology(ms, buffer, topology.current, liveAge, alpha * echoFade * (1.0F - morph), lightningSeed, lod);
			renderKirinEchoTopology(ms, buffer, topology.next, liveAge, alpha * echoFade * morph, lightningSeed ^ 0x6a09e667,
					lod);
		}

		/**
		 * Echo crawls for one topology. Indices alternate between trunk and fine paths, and each
		 * has its own blink and start delay.
		 */
		private static void renderKirinEchoTopology(MatrixStack ms, IVertexBuilder buffer, KirinImpactTopology topology,
				float liveAge, float alpha, int lightningSeed, KirinImpactLod lod) {
			if (topology == null || alpha <= 0.01F)
				return;
			for (int echoIndex = 0; echoIndex < lod.echoCrawls; echoIndex++) {
				// Even indices follow trunks and odd indices follow fine paths.
				boolean trunkEcho = (echoIndex & 1) == 0;
				// Both arrays are sized by the LOD, so neither is empty at any of the three
				// levels.
				Vector3d[][] echoSource = trunkEcho ? topology.trunkPath : topology.finePath;
				// Index / 2 walks each array in turn, wrapping around. echoIndex 5 uses fine path
				// 2.
				Vector3d[] echoPath = echoSource[(echoIndex / 2) % Math.max(1, echoSource.length)];
				// Mixing in the topology's own seed makes the current and next echoes blink
				// differently.
				int echoSeed = topology.seed ^ lightningSeed ^ (echoIndex * 0x6D2B79F5);
				// A sine with a per-echo phase, mapped to 0..1 and eased, keeps each echo between
				// 66% and 100% brightness.
				float blink = 0.66F + 0.34F * smoothstep(MathHelper.func_76131_a(
						(MathHelper.func_76126_a(liveAge * 2.37F + (float) (random01(echoSeed, echoIndex, 889.0D) * Math.PI * 2.0D))
								+ 1.0F) * 0.5F,
						0.0F, 1.0F));
				// The delay is 1.75 ticks per index plus 0..2 random ticks. It shifts the surge
				// clock, so echoes move along their paths at staggered times.
				float echoDelay = echoIndex * 1.75F + (float) random01(echoSeed, echoIndex, 890.0D) * 2.0F;
				float echoWidth = trunkEcho ? KIRIN_ECHO_CRAWL_TRUNK_WIDTH : KIRIN_ECHO_CRAWL_FINE_WIDTH;
				// The delayed age goes only to the surge timing. The fade above still uses the
				// real age.
				drawKirinTravelingPath(ms, buffer, echoPath, echoWidth, alpha * KIRIN_ECHO_CRAWL_BASE_INTENSITY * blink, liveAge + echoDelay, echoSeed);
			}
		}

		/**
		 * Upward discharges from the ground: a first one-shot bolt, later ember surges and small
		 * offshoots, each on its own window, for both topologies of the pair.
		 */
		private static void renderKirinUpwardDischarges(MatrixStack ms, IVertexBuilder buffer,
				KirinImpactTopologyPair topology, float liveAge, float morph, float alpha, int lightningSeed,
				KirinImpactLod lod) {
			if (topology == null || alpha <= 0.01F)
				return;
			// Full until tick 2 and gone by tick 10.
			float fireCoreFade = liveAge <= KIRIN_UPWARD_PRIMARY_HOLD_END_TICK ? 1.0F
					: 1.0F - smoothstep(MathHelper.func_76131_a((liveAge - KIRIN_UPWARD_PRIMARY_HOLD_END_TICK) / 8.0F, 0.0F, 1.0F));
			// Head of the first bolt, rising from foot to tip over the first 2 ticks.
			float fireCoreHead = smoothstep(MathHelper.func_76131_a(liveAge / 2.0F, 0.0F, 1.0F));
			// Embers ease in over ticks 8..10 and out over 26..32.
			float embers = smoothstep(MathHelper.func_76131_a((liveAge - KIRIN_UPWARD_RESIDUAL_START_TICK) / 2.0F, 0.0F, 1.0F))
					* (1.0F - smoothstep(MathHelper.func_76131_a((liveAge - KIRIN_UPWARD_RESIDUAL_FADE_START_TICK) / 6.0F, 0.0F, 1.0F)));
			// Offshoots ease in over ticks 2..4 and out over 16..24.
			float childFade = smoothstep(MathHelper.func_76131_a((liveAge - KIRIN_UPWARD_OFFSHOOT_FADE_IN_START_TICK) / 2.0F, 0.0F, 1.0F))
					* (1.0F - smoothstep(MathHelper.func_76131_a((liveAge - KIRIN_UPWARD_OFFSHOOT_FADE_OUT_START_TICK) / 8.0F, 0.0F, 1.0F)));
			// Returns early when all three windows are closed, which skips the topology loops.
			if (fireCoreFade <= 0.01F && embers <= 0.01F && childFade <= 0.01F)
				return;
			// Each topology gets its share of the alpha. All of the window values pass through
			// unchanged.
			renderKirinUpwardTopology(ms, buffer, topology.current, liveAge, alpha * (1.0F - morph), fireCoreFade, fireCoreHead,
					embers, childFade, lightningSeed, lod);
			renderKirinUpwardTopology(ms, buffer, topology.next, liveAge, alpha * morph, fireCoreFade, fireCoreHead,
					embers, childFade, lightningSeed ^ 0x6a09e667, lod);
		}

		/**
		 * Draws one topology's discharges and offshoots. The discharge path comes from
		 * generateKirinImpactTopology and is cut where it meets terrain.
		 */
		private static void renderKirinUpwardTopology(MatrixStack ms, IVertexBuilder buffer, KirinImpactTopology topology,
				float liveAge, float alpha, float dischargeFade, float dischargeHead, float embers, float childFade,
				int lightningSeed, KirinImpactLod lod) {
			if (topology == null || alpha <= 0.01F)
				return;
			for (int dischargeIndex = 0; dischargeIndex < lod.upwardDischarges; dischargeIndex++) {
				Vector3d[] dischargePath = topology.upwardPath[dischargeIndex];
				if (dischargePath == null)
					continue;
				// Because upwardDischarges = vertical + angled, this is true for every index from
				// verticalDischarges upward. With the near LOD that is discharges 6 to 9.
				boolean angledDischarge = dischargeIndex >= lod.verticalDischarges
						&& dischargeIndex < lod.verticalDischarges + lod.angledDischarges;
				float dischargeWidth = angledDischarge ? KIRIN_ANGLED_DISCHARGE_WIDTH : KIRIN_VERTICAL_DISCHARGE_WIDTH;
				// Angled discharges are 16% dimmer and 20% narrower than vertical ones.
				float dischargeIntensity = angledDischarge ? 0.84F : 1.0F;
				// One-shot draw with a long trail of 0.72, so the foot goes dark once the head
				// passes 72% of the path.
				if (dischargeFade > 0.01F)
					drawKirinOneShotPath(ms, buffer, dischargePath, dischargeWidth, alpha * dischargeFade * dischargeIntensity,
							dischargeHead, 0.72F);
				// A per-discharge sine on a different rate for each kind. (sin + 0.18) / 1.18 is 0
				// for sine values below -0.18, so each ember surge has dark gaps.
				float fadeWave = smoothstep(MathHelper.func_76131_a((MathHelper.func_76126_a(liveAge
						* (angledDischarge ? 1.72F : 1.94F)
						+ (float) (random01(lightningSeed, dischargeIndex, 874.0D) * Math.PI * 2.0D)) + 0.18F) / 1.18F, 0.0F, 1.0F));
				// Drawn only above 0.18, which turns the ember surges on and off instead of
				// letting them dim smoothly.
				if (embers * fadeWave > 0.18F)
					drawKirinTravelingPath(ms, buffer, dischargePath, dischargeWidth * 0.72F, alpha * embers * fadeWave * dischargeIntensity,
							liveAge,
							lightningSeed ^ (dischargeIndex * 25643));
			}
			// Offshoots are static paths with no surge. Null entries are ignored by
			// drawKirinNormalPath.
			if (childFade > 0.01F) {
				for (int childIndex = 0; childIndex < lod.upwardOffshoots; childIndex++)
					drawKirinNormalPath(ms, buffer, topology.upwardOffshootPath[childIndex], KIRIN_UPWARD_OFFSHOOT_WIDTH, alpha * childFade * KIRIN_UPWARD_OFFSHOOT_INTENSITY);
			}
		}

		/**
		 * Faint surges along every fine path between ticks 12 and 32, with a slow flicker and the
		 * current/next split.
		 */
		private static void renderKirinResidualField(MatrixStack ms, IVertexBuilder buffer,
				KirinImpactTopologyPair topology, float liveAge, float morph, float alpha, int lightningSeed,
				KirinImpactLod lod) {
			// Ease-in over ticks 12..14 times ease-out over 28..32.
			float fieldFade = smoothstep(MathHelper.func_76131_a((liveAge - KIRIN_RESIDUAL_START_TICK) / 2.0F, 0.0F, 1.0F))
					* (1.0F - smoothstep(MathHelper.func_76131_a((liveAge - 28.0F) / 4.0F, 0.0F, 1.0F)));
			if (topology == null || alpha * fieldFade <= 0.01F)
				return;
			// Clamped sine at 1.83 rad per tick. The seed's low four bits set the phase, so
			// brightness holds at 0.46 for half of each cycle and peaks at 1.
			float powerFlicker = 0.46F + 0.54F * MathHelper
					.func_76131_a(MathHelper.func_76126_a(liveAge * 1.83F + (lightningSeed & 15)), 0.0F, 1.0F);
			// The shared flicker multiplies both topologies, so they pulse together while
			// cross-fading.
			renderKirinResidualTopology(ms, buffer, topology.current, liveAge, alpha * fieldFade * powerFlicker * (1.0F - morph),
					lightningSeed, lod);
			renderKirinResidualTopology(ms, buffer, topology.next, liveAge, alpha * fieldFade * powerFlicker * morph,
					lightningSeed ^ 0x6a09e667, lod);
		}

		/**
		 * One thin surge per fine path. Its seed depends on the index, so surges do not travel in
		 * step.
		 */
		private static void renderKirinResidualTopology(MatrixStack ms, IVertexBuilder buffer, KirinImpactTopology topology,
				float liveAge, float alpha, int lightningSeed, KirinImpactLod lod) {
			if (topology == null || alpha <= 0.01F)
				return;
			for (int residualIndex = 0; residualIndex < lod.fineBranches; residualIndex++) {
				drawKirinTravelingPath(ms, buffer, topology.finePath[residualIndex], 0.020F, alpha * 0.58F, liveAge,
						lightningSeed ^ (residualIndex * 29351));
			}
		}

		/**
		 * Builds a jagged bolt path from start to end with pinned endpoints. The shape comes from
		 * noise that morphs smoothly between refresh frames. Macro noise is interpolated between a
		 * few control knots and fine noise varies per point, and both scale by sin(πt), so the
		 * ends stay on the straight line.
		 */
		private static Vector3d[] buildKirinRealLightningPath(Vector3d start, Vector3d end,
				int lightningSeed, int rawSegmentCount, float liveAge, double macroAmplitude,
				double microAmplitude) {
			// The count is limited to 2..32, and the array holds one more point than segments.
			int segmentCount = MathHelper.func_76125_a(rawSegmentCount, 2, 32);
			Vector3d[] points = new Vector3d[segmentCount + 1];
			Vector3d span = end.func_178788_d(start);
			// A zero-length span falls back to straight down, which gives the frame a valid
			// direction.
			Vector3d forward = safeNormalize(span, new Vector3d(0.0D, -1.0D, 0.0D));
			// When the bolt is within about 35° of vertical, world X replaces world Y as the
			// helper, so the cross product below does not shrink to nothing.
			Vector3d worldHelper = Math.abs(forward.field_72448_b) > 0.82D ? new Vector3d(1.0D, 0.0D, 0.0D)
					: new Vector3d(0.0D, 1.0D, 0.0D);
			// Lateral and vertical form a frame perpendicular to the bolt. Noise along them never
			// moves points along the bolt itself.
			Vector3d lateral = safeNormalize(forward.func_72431_c(worldHelper), new Vector3d(0.0D, 0.0D, 1.0D));
			Vector3d vertical = safeNormalize(lateral.func_72431_c(forward), new Vector3d(1.0D, 0.0D, 0.0D));
			// The period comes from this path's own seed, so different paths refresh on different
			// clocks.
			int topologyPeriod = kirinTopologyPeriod(lightningSeed);
			// Negative ages count as 0. With period 6 and age 13, the frame is 2.
			int topologyFrame = (int) Math.floor(Math.max(0.0F, liveAge) / topologyPeriod);
			// eased blend between the current and the next noise frame
			float topologyBlend = smoothstep(MathHelper
					.func_76131_a((Math.max(0.0F, liveAge) - topologyFrame * topologyPeriod) / topologyPeriod, 0.0F, 1.0F));
			// One control section per four segments, with at least 3. For 24 segments that is 6
			// sections, and point 10 (progress 0.417) falls in section 2 with blend
			// smoothstep(0.5) = 0.5.
			int controlSectionCount = Math.max(3, segmentCount / 4);
			// At the last point controlProgress equals the section count. The cap below keeps the
			// index at sections - 1, and the blend of 1 then uses the final knot.
			for (int pointIndex = 0; pointIndex <= segmentCount; pointIndex++) {
				double progress = pointIndex / (double) segmentCount;
				double controlProgress = progress * controlSectionCount;
				// The cap stops the right-hand knot index from passing the section count.
				int controlIndex = Math.min(controlSectionCount - 1, (int) Math.floor(controlProgress));
				// smoothstep-eased interpolation between macro control knots
				double controlBlend = smoothstep((float) (controlProgress - controlIndex));
				// Salts 961 and 962 give independent side and vertical noise for the same knot.
				double macroSideLeft = morphNoise(lightningSeed, controlIndex, topologyFrame, 961.0D,
						topologyBlend);
				double macroSideRight = morphNoise(lightningSeed, controlIndex + 1, topologyFrame, 961.0D,
						topologyBlend);
				double macroVerticalLeft = morphNoise(lightningSeed, controlIndex, topologyFrame, 962.0D,
						topologyBlend);
				double macroVerticalRight = morphNoise(lightningSeed, controlIndex + 1, topologyFrame, 962.0D,
						topologyBlend);
				// Knot noise is blended between the left and right knots with the eased fraction,
				// which gives the large kinks their smooth bends.
				double macroSide = macroSideLeft + (macroSideRight - macroSideLeft) * controlBlend;
				double macroVertical = macroVerticalLeft + (macroVerticalRight - macroVerticalLeft)
						* controlBlend;
				// Fine noise is per point, with salts 963 and 964, and is scaled by the smaller
				// amplitude.
				double microSide = morphNoise(lightningSeed, pointIndex, topologyFrame, 963.0D,
						topologyBlend);
				double microVertical = morphNoise(lightningSeed, pointIndex, topologyFrame, 964.0D,
						topologyBlend);
				// 0 at both ends and 1 at the midpoint. Both noise terms are scaled by it, so a
				// bolt is widest in its middle third.
				double envelope = Math.sin(Math.PI * progress);
				// Point = start + span × progress + lateral × side noise + vertical × vertical
				// noise. The noise is in -1..1 times the amplitudes.
				points[pointIndex] = start.func_178787_e(span.func_186678_a(progress))
						.func_178787_e(lateral.func_186678_a((macroSide * macroAmplitude + microSide * microAmplitude) * envelope))
						.func_178787_e(vertical.func_186678_a(
								(macroVertical * macroAmplitude + microVertical * microAmplitude) * envelope));
			}
			// Setting both ends exactly removes rounding drift, so paths that chain into each
			// other or meet at a point join without gaps.
			points[0] = start;
			points[segmentCount] = end;
			return points;
		}

		/**
		 * Builds a jagged leg from start toward requestedEnd and keeps only the part that stays in
		 * open air. It returns null when the sampler or an endpoint is missing, or when fewer than
		 * two points survive.
		 */
		private static Vector3d[] buildKirinSanitizedAirLeg(KirinTerrainSampler sampler, Vector3d start,
				Vector3d requestedEnd, int lightningSeed, int segmentCount, double macroAmplitude,
				double microAmplitude) {
			// Missing input gives null, which joinKirinAirLegs and the draw helpers treat as no
			// path.
			if (sampler == null || start == null || requestedEnd == null)
				return null;
			// 只保留从起点开始、完全处于空气中的那一段路径。
			Vector3d[] source = buildKirinRealLightningPath(start, requestedEnd, lightningSeed, segmentCount, 0.0F,
					macroAmplitude, microAmplitude);
			// Scratch array as long as the full path. Only the first visibleCount entries are
			// copied out.
			Vector3d[] buffer = new Vector3d[source.length];
			buffer[0] = start;
			int visibleCount = 1;
			// The corridor is the combined jitter amplitude, at least 0.04. With macro 0.34 and
			// fine 0.096 it is 0.436.
			double boundaryRadius = Math.max(0.04D, macroAmplitude + microAmplitude);
			for (int pointIndex = 1; pointIndex < source.length; pointIndex++) {
				// Points are first pulled back into the corridor, so no noise spike can poke
				// through a wall that the straight line clears.
				Vector3d candidate = boundKirinPointToLegCorridor(source[pointIndex], start, requestedEnd,
						boundaryRadius);
				// The first blocked step ends the leg. Points past an obstacle are never kept, so
				// the path always stays connected to start.
				if (!sampler.isOpenAirSubsegment(buffer[visibleCount - 1], candidate))
					break;
				buffer[visibleCount++] = candidate;
			}
			// Only the start survived, meaning the very first step was blocked.
			if (visibleCount < 2)
				return null;
			Vector3d[] visible = new Vector3d[visibleCount];
			System.arraycopy(buffer, 0, visible, 0, visibleCount);
			return visible;
		}

		/**
		 * Clamps a point to a capsule of corridorRadius around the segment. The point is projected
		 * onto the segment, clamped to its ends, and its offset is shortened if it is too long.
		 * For start (0,0,0), end (0,4,0), point (1,2,0) and radius 0.5, the result is (0.5,2,0).
		 */
		private static Vector3d boundKirinPointToLegCorridor(Vector3d point, Vector3d start, Vector3d end,
				double corridorRadius) {
			Vector3d leg = end.func_178788_d(start);
			double lengthSq = leg.func_189985_c();
			// A zero-length leg cannot define a corridor, so everything collapses to start.
			if (lengthSq < 1.0E-8D)
				return start;
			// Fraction of the leg closest to the point, clamped, so points beyond either end are
			// measured from that end.
			double along = MathHelper.func_151237_a(point.func_178788_d(start).func_72430_b(leg) / lengthSq, 0.0D,
					1.0D);
			// The nearest point on the leg.
			Vector3d center = start.func_178787_e(leg.func_186678_a(along));
			Vector3d offset = point.func_178788_d(center);
			double offsetLengthSq = offset.func_189985_c();
			double radiusSq = corridorRadius * corridorRadius;
			// pull points that stray outside the corridor back onto its surface
			if (offsetLengthSq <= radiusSq || offsetLengthSq < 1.0E-8D)
				return point;
			// Scales the offset to exactly the corridor radius, keeping its direction.
			return center.func_178787_e(offset.func_186678_a(corridorRadius / Math.sqrt(offsetLengthSq)));
		}


		/**
		 * Joins the two discharge legs at their shared joint. A null first leg gives null. A first
		 * leg that was cut short, or a missing second leg, returns the first leg alone, so the
		 * fork never continues from a point the path did not reach.
		 */
		private static Vector3d[] joinKirinAirLegs(Vector3d[] firstLeg, Vector3d[] secondLeg, int expectedSegmentsPerLeg) {
			// With no first leg there is nothing to attach the second to, so the whole discharge
			// is dropped.
			if (firstLeg == null) {
				return null;
			}
			// A full leg has expectedSegmentsPerLeg + 1 points. Fewer means terrain cut it, and
			// its end is not the joint the second leg starts from.
			if (firstLeg.length != expectedSegmentsPerLeg + 1 || secondLeg == null) {
				return firstLeg;
			}
			// The second leg begins at the joint that ends the first. Dropping that duplicate
			// turns 6 + 6 points into 11.
			Vector3d[] joined = new Vector3d[firstLeg.length + secondLeg.length - 1];
			System.arraycopy(firstLeg, 0, joined, 0, firstLeg.length);
			// Copies from index 1 on.
			System.arraycopy(secondLeg, 1, joined, firstLeg.length, secondLeg.length - 1);
			return joined;
		}

		/**
		 * Moves a fixed point by smoothly morphing noise: up to ±amount in x and z and ±0.26 ×
		 * amount in y. It changes every 4..7 ticks and blends across windows.
		 */
		private static Vector3d kirinDynamicEndpoint(Vector3d base, int seed, float age, double amount) {
			// The refresh clock is taken from this endpoint's seed, so the top of the strike and
			// each canopy end drift on their own schedules.
			int refresh = kirinTopologyPeriod(seed);
			int frame = (int) Math.floor(Math.max(0F, age) / refresh);
			float blend = smoothstep(net.minecraft.util.math.MathHelper
					.func_76131_a((Math.max(0F, age) - frame * refresh) / refresh, 0F, 1F));
			// Point index 0 and salts 971..973 give three independent axes from one seed.
			return base.func_72441_c(
					morphNoise(seed, 0, frame, 971D, blend) * amount,
					morphNoise(seed, 0, frame, 972D, blend) * amount * 0.26D,
					morphNoise(seed, 0, frame, 973D, blend) * amount);
		}

		/**
		 * Noise in -1..1 that morphs from frame to frame without jumps. The value at blend 1 uses
		 * seed (frame + 1), the same seed the next frame uses at blend 0.
		 */
		private static double morphNoise(int seed, int point, int frame, double salt, float blend) {
			// frame × 0x6D2B79F5 scrambles the seed per frame. The int product may wrap, which
			// only alters the seed.
			double a = random01(seed ^ (frame * 0x6D2B79F5), point, salt) * 2D - 1D;
			double b = random01(seed ^ ((frame + 1) * 0x6D2B79F5), point, salt) * 2D - 1D;
			// Linear blend. The callers' smoothstep makes the change ease in and out within each
			// window.
			return a + (b - a) * blend;
		}

		/**
		 * Draws every segment of a path as a layered ribbon. A null path or an alpha of 0.01 or
		 * less draws nothing.
		 */
		private static void drawKirinNormalPath(MatrixStack stack, IVertexBuilder builder, Vector3d[] path,
				float width, float alpha) {
			if (path == null || alpha <= 0.01F) {
				return;
			}
			for (int i = 1; i < path.length; i++) {
				drawKirinLayeredSegment(stack, builder, path[i - 1], path[i], width, alpha);
			}
		}

		/**
		 * Like drawKirinNormalPath, except the white core layer goes to the depth-core buffer.
		 */
		private static void drawKirinDominantPath(MatrixStack stack, IVertexBuilder arc, IVertexBuilder depthCore,
				Vector3d[] path, float width, float alpha) {
			if (path == null || alpha <= 0.01F) {
				return;
			}
			for (int i = 1; i < path.length; i++) {
				drawKirinDominantSegment(stack, arc, depthCore, path[i - 1], path[i], width, alpha);
			}
		}

		/**
		 * A bolt growing along a path once. Head is the lit front, and trail is trailLength behind
		 * it. For head 0.5 and length 0.56 the span is 0..0.5, and for head 1 it is 0.44..1.
		 */
		private static void drawKirinOneShotPath(MatrixStack stack, IVertexBuilder builder, Vector3d[] path,
				float width, float alpha, float head, float trailLength) {
			// The head is at least 0.035, so a sliver shows on the first frame instead of nothing.
			float clampedHead = net.minecraft.util.math.MathHelper.func_76131_a(head, 0.035F, 1F);
			// The trail never goes negative, so the start stays lit until the head has moved past
			// trailLength.
			float trail = Math.max(0F, clampedHead - trailLength);
			drawKirinVisiblePath(stack, builder, path, width, alpha, clampedHead, trail);
		}

		/**
		 * A surge that repeats, travelling along a path and then clearing. Each cycle lasts 8..10
		 * ticks, and the head moves during the first 68% of it. After that the trail catches up
		 * with the head and the path goes dark until the next cycle.
		 */
		private static void drawKirinTravelingPath(MatrixStack stack, IVertexBuilder builder, Vector3d[] path,
				float width, float alpha, float age, int seed) {
			// Cycle length in ticks, taken from the seed.
			int duration = kirinSurgePeriod(seed);
			// A seed-derived start offset of 0..duration-1 ticks puts surges on different paths
			// out of step.
			float shifted = Math.max(0F, age + java.lang.Math.floorMod(seed ^ 0x4CF5AD43, duration));
			// Position inside the cycle, from 0 to 1.
			float phase = (shifted % (float) duration) / (float) duration;
			// While phase < 0.68 the head eases from 0 to 1. With an 8-tick cycle and phase 0.34,
			// the head is smoothstep(0.5) = 0.5.
			float head = phase < 0.68F
					? smoothstep(net.minecraft.util.math.MathHelper.func_76131_a(phase / 0.68F, 0F, 1F)) : 1F;
			// During the run the trail stays 0.48 behind the head, giving 0.02 at head 0.5. In the
			// last 32% it eases up to 1 and erases the path from its start.
			float trail = phase < 0.68F
					? Math.max(0F, head - 0.48F)
					: smoothstep(net.minecraft.util.math.MathHelper.func_76131_a((phase - 0.68F) / 0.32F, 0F, 1F));
			drawKirinVisiblePath(stack, builder, path, width, alpha, head, trail);
		}

		/**
		 * Draws the part of a path between trail and head, both given as fractions of segment
		 * count rather than of length. Segments near the head are wider and brighter, and segments
		 * just past the trail fade in.
		 */
		private static void drawKirinVisiblePath(MatrixStack stack, IVertexBuilder builder, Vector3d[] path,
				float width, float alpha, float head, float trail) {
			// An empty range (head ≤ trail) draws nothing.
			if (path == null || alpha <= 0.01F || head <= trail) {
				return;
			}
			// The fraction is per segment, so long and short segments get equal shares.
			int count = path.length - 1;
			for (int i = 1; i < path.length; i++) {
				// With 4 segments, trail 0.3 and head 0.6: segment 2 covers 0.25..0.5 and is drawn
				// from its local 0.2 to 1.
				float start = (float) (i - 1) / (float) count;
				float end = (float) i / (float) count;
				// Segments entirely outside the range are skipped.
				if (end <= trail || start >= head) {
					continue;
				}
				// The local fractions cut the segment where the trail and head cross it, and the
				// 0.0001 floor guards the divide.
				float localStart = (Math.max(start, trail) - start) / Math.max(0.0001F, end - start);
				float localEnd = (Math.min(end, head) - start) / Math.max(0.0001F, end - start);
				Vector3d from = lerp(path[i - 1], path[i], localStart);
				Vector3d to = lerp(path[i - 1], path[i], localEnd);
				// 1 for segments ending at the head, dropping to 0 at 0.22 behind it. It adds up
				// to 26% width and 0.28 alpha.
				float lead = 1F - net.minecraft.util.math.MathHelper
						.func_76131_a((head - Math.min(end, head)) / 0.22F, 0F, 1F);
				// 0 at the trail and 1 from 0.18 past it, so the back edge fades in instead of
				// cutting off sharply.
				float tail = net.minecraft.util.math.MathHelper
						.func_76131_a((Math.min(end, head) - trail) / 0.18F, 0F, 1F);
				// Alpha runs from 0.38 for a plain segment up to 1.10 for one fully lit at the
				// head.
				drawKirinLayeredSegment(stack, builder, from, to,
						width * (1F + lead * 0.26F), alpha * (0.38F + tail * 0.44F + lead * 0.28F));
			}
		}

		/**
		 * Builds a path between two points and plays it once.
		 */
		private static void drawKirinOneShotEndpoints(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to,
				int seed, int segments, double jitter, float width, float alpha, float head, float trail) {
			if (from == null || to == null) {
				return;
			}
			// Age is set to head × 10, so the noise frames step forward as the head advances. The
			// trail argument is passed on as the trail length.
			drawKirinOneShotPath(stack, builder,
					buildKirinRealLightningPath(from, to, seed, segments, head * 10F, jitter, jitter * 0.22D), width, alpha,
					head, trail);
		}

		/**
		 * Builds a path between two points and runs a repeating surge along it. Age drives both
		 * the noise morph and the surge clock.
		 */
		private static void drawKirinTravelingEndpoints(MatrixStack stack, IVertexBuilder builder,
				Vector3d from, Vector3d to, int seed, int segments, double jitter, float width, float alpha, float age) {
			if (from == null || to == null) {
				return;
			}
			// The fine jitter is always 22% of the jitter passed in.
			drawKirinTravelingPath(stack, builder,
					buildKirinRealLightningPath(from, to, seed, segments, age, jitter, jitter * 0.22D),
					width, alpha, age, seed);
		}

		/**
		 * Glowing core at the contact point: a haze quad, three crossing axis segments, and a ring
		 * at 1.24 core radius with half the LOD's ring segments, at least 10.
		 */
		private static void drawKirinImpactCore(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze,
				float radius, float age, float alpha, KirinImpactLod lod) {
			if (alpha <= 0.01F) {
				return;
			}
			// Pulses between 0.64 and 1.0 at 2.35 rad per tick.
			float pulse = 0.82F + 0.18F * MathHelper.func_76126_a(age * 2.35F);
			// The core grows from 0.055r to 0.13r over 4 ticks.
			float coreRadius = radius * (0.055F + smoothstep(net.minecraft.util.math.MathHelper.func_76131_a(age / 4F, 0F, 1F)) * 0.075F);
			// The haze centre is raised by 72% of the core radius. Like every drawBillboard quad,
			// it lies in the local XY plane.
			drawBillboard(stack, haze, new Vector3d(0D, coreRadius * 0.72D, 0D), coreRadius * 2.9F,
					coreRadius * 3.8F, 46, 148, 255, alpha255(alpha * 0.58F));
			// The centre sits at least 0.16 above ground.
			Vector3d center = new Vector3d(0D, Math.max(0.16D, coreRadius * 0.58D), 0D);
			drawKirinLayeredSegment(stack, arc, center.func_72441_c(-coreRadius, 0D, 0D), center.func_72441_c(coreRadius, 0D, 0D),
					coreRadius * 0.17F, alpha * pulse);
			drawKirinLayeredSegment(stack, arc, center.func_72441_c(0D, -coreRadius, 0D), center.func_72441_c(0D, coreRadius, 0D),
					coreRadius * 0.15F, alpha * pulse);
			drawKirinLayeredSegment(stack, arc, center.func_72441_c(0D, 0D, -coreRadius), center.func_72441_c(0D, 0D, coreRadius),
					coreRadius * 0.17F, alpha * pulse);
			// Ring segments are halved because the ring is much smaller than the impact rings.
			drawKirinTripleRing(stack, arc, coreRadius * 1.24F, coreRadius * 0.18F,
					Math.max(10, lod.ringSegments / 2), alpha * 0.92F);
		}

		/**
		 * Three ground rings that reach full size at ticks 6, 9 and 12, plus a wider faint haze
		 * ring. For radius 4 at tick 3 the inner ring is at 4 × (0.08 + 0.5 × 0.43) = 1.18.
		 */
		private static void drawKirinImpactRings(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze,
				float radius, float age, float alpha, KirinImpactLod lod) {
			if (alpha <= 0.01F) {
				return;
			}
			// Each ring has its own ease time, so the rings spread apart as they grow.
			float inner = smoothstep(net.minecraft.util.math.MathHelper.func_76131_a(age / 6F, 0F, 1F));
			float middle = smoothstep(net.minecraft.util.math.MathHelper.func_76131_a(age / 9F, 0F, 1F));
			float outer = smoothstep(net.minecraft.util.math.MathHelper.func_76131_a(age / 12F, 0F, 1F));
			// Later rings are thinner and dimmer: widths 0.095, 0.075 and 0.060, alphas 1, 0.88
			// and 0.76.
			drawKirinTripleRing(stack, arc, radius * (0.08F + inner * 0.43F), 0.095F, lod.ringSegments, alpha);
			drawKirinTripleRing(stack, arc, radius * (0.10F + middle * 0.68F), 0.075F, lod.ringSegments, alpha * 0.88F);
			drawKirinTripleRing(stack, arc, radius * (0.12F + outer * 0.88F), 0.060F, lod.ringSegments, alpha * 0.76F);
			// The haze ring follows the outer ring's growth and uses 30% alpha.
			drawKirinHazeRing(stack, haze, radius * (0.15F + outer * 0.92F), 0.38F, lod.ringSegments, 52, 128, 255, alpha255(alpha * 0.30F));
		}

		/**
		 * Column of bolts from high above down to the ground. Each bolt morphs between two random
		 * variants per refresh window, and all fade out over ticks 6..12.
		 */
		private static void drawKirinVerticalChannel(MatrixStack stack, IVertexBuilder arc, float radius, float age,
				float alpha, int seed, KirinImpactLod lod) {
			// Holds at 1 until tick 6, then eases to 0 by tick 12.
			float hold = 1F - smoothstep(net.minecraft.util.math.MathHelper
					.func_76131_a((age - 6F) / 6F, 0F, 1F));
			if (alpha * hold <= 0.01F) {
				return;
			}
			// Height is at least 13.5 blocks, or 1.45 × radius when larger.
			double height = Math.max(13.5D, radius * 1.45D);
			// Period of 4..7 ticks from the seed, separate from the topology period.
			int period = 4 + java.lang.Math.floorMod(seed ^ 0x4D91, 4);
			long state = (long) Math.floor(age / period);
			float blend = smoothstep(net.minecraft.util.math.MathHelper
					.func_76131_a((age - state * period) / period, 0F, 1F));
			// Bolt count per LOD. Start points lie on a small circle whose radius varies with i %
			// 3.
			for (int i = 0; i < lod.columnBolts; i++) {
				double angle = (double) i / lod.columnBolts * Math.PI * 2D;
				// Three radius steps, 0.035r, 0.053r and 0.071r, repeat around the circle.
				double offset = radius * (0.035D + (i % 3) * 0.018D);
				Vector3d fromA = new Vector3d(Math.cos(angle) * offset, height, Math.sin(angle) * offset);
				Vector3d toA = new Vector3d(Math.cos(angle + 0.34D) * offset * 0.36D, 0.10D, Math.sin(angle + 0.34D) * offset * 0.36D);
				// Variant B shifts A's start by up to ±0.21 and its end by up to ±0.09 using the
				// next state's seed, so blending A into B moves the bolt smoothly.
				Vector3d fromB = fromA.func_72441_c((random01(seed ^ (int) (state + 1), i, 401D) - 0.5D) * 0.42D, 0D,
						(random01(seed ^ (int) (state + 1), i, 402D) - 0.5D) * 0.42D);
				Vector3d toB = toA.func_72441_c((random01(seed ^ (int) (state + 1), i, 403D) - 0.5D) * 0.18D, 0D,
						(random01(seed ^ (int) (state + 1), i, 404D) - 0.5D) * 0.18D);
				// Seed A uses state and seed B uses state + 1, so when the window advances, B's
				// shape becomes the new A.
				drawKirinMorphedBolt(stack, arc, fromA, toA, seed ^ (i * 131) ^ (int) state, fromB, toB,
						seed ^ (i * 131) ^ (int) (state + 1), 14, radius * 0.055D, blend, 0.11F, alpha * hold);
			}
		}

		/**
		 * Repeating surges from the contact point out to each trunk's end (major) and each fine
		 * end, morphed between the current and next topologies.
		 */
		private static void drawKirinRadialSurges(MatrixStack stack, IVertexBuilder arc,
				KirinImpactTopologyPair topology, float radius, float age, float blend, float alpha, int seed,
				KirinImpactLod lod) {
			if (alpha <= 0.01F || topology == null) {
				return;
			}
			// Shared start for every surge, at the contact height.
			Vector3d center = new Vector3d(0D, 0.18D, 0D);
			// major and fine have one slot per trunk and per fine branch. Null ends are skipped
			// inside renderKirinProgressiveSurge.
			for (int i = 0; i < lod.majorSurges; i++) {
				renderKirinProgressiveSurge(stack, arc, center,
						topology.current.major[i], topology.next.major[i],
						topology.current.seed ^ (i * 197), topology.next.seed ^ (i * 197), 12,
						radius * 0.055D, blend, 0.060F + (float) random01(seed, i, 510D) * 0.024F,
						alpha, age, seed ^ (i * 431));
			}
			// Fine surges are thinner, with fewer segments and 72% alpha.
			for (int i = 0; i < lod.fineSurges; i++) {
				renderKirinProgressiveSurge(stack, arc, center,
						topology.current.fine[i], topology.next.fine[i],
						topology.current.seed ^ (i * 223), topology.next.seed ^ (i * 223), 8,
						radius * 0.026D, blend, 0.024F + (float) random01(seed, i, 520D) * 0.014F,
						alpha * 0.72F, age, seed ^ (i * 521) ^ 0x71C3);
			}
		}

		/**
		 * Crosslinks and fork bolts drawn as morphed bolts between the current and next
		 * topologies. Missing ends in either topology skip that bolt.
		 */
		private static void drawKirinCrosslinksAndForks(MatrixStack stack, IVertexBuilder arc,
				KirinImpactTopologyPair topology, float radius, float age, float blend, float alpha, int seed,
				KirinImpactLod lod) {
			if (alpha <= 0.01F || topology == null) {
				return;
			}
			// With the far LOD's zero crosslinks this loop does nothing.
			for (int i = 0; i < lod.crosslinks; i++) {
				drawKirinMorphedBolt(stack, arc, topology.current.crossFrom[i], topology.current.crossTo[i],
						topology.current.seed ^ (i * 269), topology.next.crossFrom[i], topology.next.crossTo[i],
						topology.next.seed ^ (i * 269), 7, radius * 0.024D, blend, 0.021F, alpha * 0.62F);
			}
			// Fork feet and tips are the upward discharges' foot and clipped tip.
			for (int i = 0; i < lod.upwardDischarges; i++) {
				drawKirinMorphedBolt(stack, arc, topology.current.forkFoot[i], topology.current.forkTip[i],
						topology.current.seed ^ (i * 307), topology.next.forkFoot[i], topology.next.forkTip[i],
						topology.next.seed ^ (i * 307), 7, radius * 0.022D, blend, 0.026F,
						alpha * (0.54F + (float) random01(seed, i, 530D) * 0.25F));
			}
		}

		/**
		 * Residual field: a broken ring, a faint haze ring, morphed filaments, and a rotating few
		 * static bolts on pulse peaks.
		 */
		private static void drawKirinResidualField(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze,
				KirinImpactTopologyPair topology, float radius, float age, float blend, float alpha, int seed,
				KirinImpactLod lod) {
			if (alpha <= 0.01F || topology == null) {
				return;
			}
			// Clamped sine keeps pulse in 0.48..1.0, at 0.48 for half of each cycle.
			float pulse = 0.48F + 0.52F * net.minecraft.util.math.MathHelper
					.func_76131_a(MathHelper.func_76126_a(age * 1.72F + (seed & 15)), 0F, 1F);
			// Cast binds first, so the seed term is seed ^ (((int) age / 3) × 733): the gaps in
			// the broken ring reshuffle every 3 ticks. Its radius swings ±0.18r slowly.
			drawKirinBrokenRing(stack, arc, radius * (0.72F + 0.18F * MathHelper.func_76126_a(age * 0.09F)), 0.026F,
					lod.ringSegments, seed ^ (int) age / 3 * 733, alpha * 0.68F);
			drawKirinHazeRing(stack, haze, radius * 0.82F, 0.46F, lod.ringSegments, 34, 92, 220, alpha255(alpha * 0.16F));
			// Filament count equals fineBranches, and missing ends skip the filament.
			for (int i = 0; i < lod.residualFilaments; i++) {
				drawKirinMorphedBolt(stack, arc, topology.current.residualFrom[i], topology.current.residualTo[i],
						topology.current.seed ^ (i * 347), topology.next.residualFrom[i], topology.next.residualTo[i],
						topology.next.seed ^ (i * 347), 5, radius * 0.014D, blend, 0.016F, alpha * (0.38F + pulse * 0.48F));
			}
			// A third of the discharges, at least 2. The near LOD gives 3.
			int staticCount = Math.max(2, lod.upwardDischarges / 3);
			// Static bolts appear only while pulse is above 0.68, which is the brightest part of
			// each cycle.
			if (pulse > 0.68F) {
				for (int i = 0; i < staticCount; i++) {
					// Steps 3 apart and moves the whole set every 3 ticks. floorMod keeps the
					// index inside the discharge count.
					int index = java.lang.Math.floorMod(i * 3 + (int) age / 3, lod.upwardDischarges);
					drawKirinMorphedBolt(stack, arc, topology.current.forkFoot[index], topology.current.forkTip[index],
							topology.current.seed ^ (index * 383), topology.next.forkFoot[index],
							topology.next.forkTip[index], topology.next.seed ^ (index * 383), 6,
							radius * 0.018D, blend, 0.020F, alpha * pulse * 0.64F);
				}
			}
		}

		/**
		 * Refresh period of 4..7 ticks. floorMod keeps the offset at 0..3 for negative seeds too.
		 */
		private static int kirinTopologyPeriod(int seed) {
			return 4 + java.lang.Math.floorMod(seed ^ 0x53A91D, 4);
		}

		/**
		 * Surge cycle of 8..10 ticks.
		 */
		private static int kirinSurgePeriod(int seed) {
			return 8 + java.lang.Math.floorMod(seed ^ 0x28F36B, 3);
		}

		/**
		 * A repeating surge along a path morphed from one start to two alternative ends. The
		 * clipping matches drawKirinVisiblePath but with a shorter trail gap (0.42), a wider head
		 * glow (0.24), and a random start offset.
		 */
		private static void renderKirinProgressiveSurge(MatrixStack stack, IVertexBuilder builder, Vector3d from,
				Vector3d toA, Vector3d toB, int seedA, int seedB, int segments, double jitter, float blend,
				float width, float alpha, float age, int surgeSeed) {
			if (toA == null || toB == null || from == null || alpha <= 0.01F) {
				return;
			}
			// Both variants share the start point, so only the far end and the jitter move as
			// blend changes.
			Vector3d[] path = buildKirinMorphedPath(from, toA, seedA, from, toB, seedB, segments, jitter, blend);
			int period = kirinSurgePeriod(surgeSeed);
			// Offset of 0..period ticks from random01, so surges with different seeds start at
			// different points of their cycle.
			float offset = (float) random01(surgeSeed, 0, 601D) * period;
			// Phase is the fractional part of the cycle count and stays in 0..1 for any age.
			float cycle = (age + offset) / period;
			float phase = cycle - (float) Math.floor(cycle);
			// The head eases forward over the first 68% of the cycle.
			float head = phase < 0.68F
					? smoothstep(net.minecraft.util.math.MathHelper.func_76131_a(phase / 0.68F, 0F, 1F)) : 1F;
			// Then the tail sweeps up over the last 32% and clears the path.
			float tail = phase < 0.68F
					? Math.max(0F, head - 0.42F)
					: smoothstep(net.minecraft.util.math.MathHelper.func_76131_a((phase - 0.68F) / 0.32F, 0F, 1F));
			// Segments are clipped as in drawKirinVisiblePath, using fractions of segment count.
			int segmentCount = path.length - 1;
			for (int i = 1; i < path.length; i++) {
				float start = (float) (i - 1) / segmentCount;
				float end = (float) i / segmentCount;
				if (end <= tail || start >= head) {
					continue;
				}
				float visibleStart = Math.max(start, tail);
				float visibleEnd = Math.min(end, head);
				float startFraction = (visibleStart - start) / Math.max(0.0001F, end - start);
				float endFraction = (visibleEnd - start) / Math.max(0.0001F, end - start);
				Vector3d segmentStart = lerp(path[i - 1], path[i], startFraction);
				Vector3d segmentEnd = lerp(path[i - 1], path[i], endFraction);
				// The head glow adds up to 34% width and 0.34 alpha within 0.24 of the head.
				float headGlow = 1F - net.minecraft.util.math.MathHelper
						.func_76131_a((head - visibleEnd) / 0.24F, 0F, 1F);
				float trailFade = net.minecraft.util.math.MathHelper
						.func_76131_a((visibleEnd - tail) / 0.18F, 0F, 1F);
				drawKirinLayeredSegment(stack, builder, segmentStart, segmentEnd,
						width * (1F + headGlow * 0.34F),
						alpha * (0.34F + trailFade * 0.48F + headGlow * 0.34F));
			}
		}

		/**
		 * Draws a bolt whose every point is a blend of two jittered paths, A and B. Any missing
		 * endpoint, or alpha of 0.01 or less, draws nothing.
		 */
		private static void drawKirinMorphedBolt(MatrixStack stack, IVertexBuilder builder,
				Vector3d fromA, Vector3d toA, int seedA, Vector3d fromB, Vector3d toB, int seedB,
				int segments, double jitter, float blend, float width, float alpha) {
			if (fromA == null || toA == null || fromB == null || toB == null || alpha <= 0.01F) {
				return;
			}
			// The blend is linear per point. Callers ease it with smoothstep.
			Vector3d[] path = buildKirinMorphedPath(fromA, toA, seedA, fromB, toB, seedB, segments, jitter, blend);
			for (int i = 1; i < path.length; i++) {
				drawKirinLayeredSegment(stack, builder, path[i - 1], path[i], width, alpha);
			}
		}

		/**
		 * Result of clipLocal: from is returned unchanged and to is either the requested end or
		 * the point just before the first hit.
		 */
		private static final class KirinVisibleSegment {
			private final Vector3d from;
			private final Vector3d to;

			private KirinVisibleSegment(Vector3d from, Vector3d to) {
				this.from = from;
				this.to = to;
			}
		}

		/*
		 * Builds two jittered paths point by point and blends them into one morphed path.
		 */
		private static Vector3d[] buildKirinMorphedPath(Vector3d fromA, Vector3d toA, int seedA,
				Vector3d fromB, Vector3d toB, int seedB, int segments, double jitter,
				float blend) {
			// Segments are limited to 2..18.
			int safeSegments = MathHelper.func_76125_a(segments, 2, 18);
			Vector3d[] path = new Vector3d[safeSegments + 1];
			for (int index = 0; index <= safeSegments; index++) {
				// Both paths use the same t and index, so point n of A blends with point n of B.
				double t = (double) index / safeSegments;
				Vector3d a = kirinPathPoint(fromA, toA, seedA, index, t, jitter);
				Vector3d b = kirinPathPoint(fromB, toB, seedB, index, t, jitter);
				// lerp clamps blend to 0..1, so an out-of-range blend just selects A or B.
				path[index] = lerp(a, b, blend);
			}
			return path;
		}

		/**
		 * One point of a jittered straight path: position along the segment plus side and up noise
		 * scaled by sin(πt). The noise depends on seed, index and salts 730/731.
		 */
		private static Vector3d kirinPathPoint(Vector3d from, Vector3d to, int seed, int index,
				double t, double jitter) {
			Vector3d delta = to.func_178788_d(from);
			Vector3d direction = safeNormalize(delta, new Vector3d(0.0D, 0.0D, 1.0D));
			// Near-vertical segments switch the reference axis to X, so the side vector stays well
			// defined.
			Vector3d reference = Math.abs(direction.field_72448_b) > 0.82D
					? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
			// Side and up are perpendicular to the segment and to each other.
			Vector3d side = safeNormalize(direction.func_72431_c(reference),
					new Vector3d(1.0D, 0.0D, 0.0D));
			Vector3d up = safeNormalize(side.func_72431_c(direction),
					new Vector3d(0.0D, 1.0D, 0.0D));
			// Pin endpoints and keep the noise symmetric around the true centerline.
			double envelope = Math.sin(Math.PI * t);
			// Side offset is ±jitter × envelope. At t = 0.5 it can reach the full jitter.
			double sideOffset = (random01(seed, index, 730.0D) - 0.5D) * 2.0D
					* jitter * envelope;
			double upOffset = (random01(seed, index, 731.0D) - 0.5D) * 2.0D
					* jitter * envelope;
			// Base point along the segment, then the two perpendicular offsets.
			return from.func_178787_e(delta.func_186678_a(t))
					.func_178787_e(side.func_186678_a(sideOffset))
					.func_178787_e(up.func_186678_a(upOffset));
		}

		/**
		 * Three camera-facing ribbons from wide and faint to narrow and white. For alpha 1 the
		 * bytes are 88, 205 and 255 at 3.2×, 1.45× and 0.48× width.
		 */
		private static void drawKirinLayeredSegment(MatrixStack stack, IVertexBuilder builder,
				Vector3d from, Vector3d to, float width, float alpha) {
			// Alpha is scaled by 88/255 before conversion, so the outer glow never passes byte 88.
			drawKirinCameraFacingRibbon(stack, builder, from, to, width * 3.20F, 65, 184, 255,
					alpha255(alpha * 88.0F / 255.0F));
			drawKirinCameraFacingRibbon(stack, builder, from, to, width * 1.45F, 143, 224, 255,
					alpha255(alpha * 205.0F / 255.0F));
			// The core uses the full alpha and the smallest width, so overlapping layers read
			// brightest along the centre line.
			drawKirinCameraFacingRibbon(stack, builder, from, to, width * 0.48F, 239, 253, 255,
					alpha255(alpha));
		}

		/**
		 * Like drawKirinLayeredSegment with slightly wider, brighter layers. The core goes to the
		 * separate depthCore buffer.
		 */
		private static void drawKirinDominantSegment(MatrixStack stack, IVertexBuilder arc,
				IVertexBuilder depthCore, Vector3d from, Vector3d to, float width, float alpha) {
			drawKirinCameraFacingRibbon(stack, arc, from, to, width * 3.45F, 47, 174, 255,
					alpha255(alpha * 104.0F / 255.0F));
			drawKirinCameraFacingRibbon(stack, arc, from, to, width * 1.70F, 119, 221, 255,
					alpha255(alpha * 232.0F / 255.0F));
			// Only this core ribbon uses the dominant-core render type.
			drawKirinCameraFacingRibbon(stack, depthCore, from, to, width * 0.68F, 249, 255, 255,
					alpha255(alpha));
		}

		/**
		 * A flat quad along from→to, widened sideways toward the camera. Segments shorter than
		 * about 0.0003, widths of 0.0005 or less and alpha bytes of 0 or less draw nothing.
		 */
		private static void drawKirinCameraFacingRibbon(MatrixStack stack, IVertexBuilder builder,
				Vector3d from, Vector3d to, float width, int r, int g, int b, int a) {
			Vector3d line = to.func_178788_d(from);
			// Squared length below 1e-7 counts as zero length, since no direction can be
			// normalized from it.
			if (line.func_189985_c() < 1.0E-7D || width <= 0.0005F || a <= 0) {
				return;
			}
			Matrix4f inverse = stack.func_227866_c_().func_227870_a_().func_226601_d_();
			// World X and Y are the defaults, kept when the camera condition below fails.
			Vector3d cameraRight = new Vector3d(1.0D, 0.0D, 0.0D);
			Vector3d cameraUp = new Vector3d(0.0D, 1.0D, 0.0D);
			Minecraft minecraft = Minecraft.func_71410_x();
			// Camera axes are taken through the inverse pose, which already holds the camera's
			// view rotation, so the ribbon faces the camera in local space. If the pose is not
			// invertible or no render manager exists, world X and Y are used instead.
			if (minecraft != null && minecraft.func_175598_ae() != null && inverse.func_226600_c_()) {
				// w = 0 makes these direction vectors, so translation in the matrix does not shift
				// them.
				Vector4f right = new Vector4f(1.0F, 0.0F, 0.0F, 0.0F);
				Vector4f up = new Vector4f(0.0F, 1.0F, 0.0F, 0.0F);
				right.func_229372_a_(inverse);
				up.func_229372_a_(inverse);
				cameraRight = new Vector3d(right.func_195910_a(), right.func_195913_b(),
						right.func_195914_c());
				cameraUp = new Vector3d(up.func_195910_a(), up.func_195913_b(),
						up.func_195914_c());
			}
			// Unit direction along the segment.
			Vector3d direction = line.func_72432_b();
			// Removing cameraRight's component along the segment leaves a sideways vector. For a
			// segment along local Y with cameraRight (1,0,0), it stays (1,0,0).
			Vector3d projected = cameraRight.func_178788_d(direction.func_186678_a(
					cameraRight.func_72430_b(direction)));
			// When the segment lies along cameraRight, almost nothing is left, so cameraUp is used
			// instead.
			if (projected.func_189985_c() < 1.0E-6D) {
				projected = cameraUp.func_178788_d(direction.func_186678_a(
						cameraUp.func_72430_b(direction)));
			}
			// Extrude perpendicular to the segment, facing the camera.
			Vector3d side = safeNormalize(projected, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(width);
			// The corners go from-side, to-side, to+side, from+side, so the ribbon is 2 × width
			// across.
			addQuad(stack, builder, from.func_178788_d(side), to.func_178788_d(side),
					to.func_178787_e(side), from.func_178787_e(side), r, g, b, a);
		}

		/**
		 * Three stacked ground rings at one radius: a wide blue glow, a mid band and a white core,
		 * at 40%, 86% and 100% of alpha.
		 */
		private static void drawKirinTripleRing(MatrixStack stack, IVertexBuilder builder,
				float radius, float width, int segments, float alpha) {
			drawKirinRingLayer(stack, builder, radius, width * 3.25F, segments, 38, 132, 255,
					alpha255(alpha * 0.40F));
			drawKirinRingLayer(stack, builder, radius, width * 1.48F, segments, 88, 218, 255,
					alpha255(alpha * 0.86F));
			drawKirinRingLayer(stack, builder, radius, width * 0.48F, segments, 242, 254, 255,
					alpha255(alpha));
		}

		/**
		 * Flat ring of quads between radius - width and radius + width. Radius ≤ 0.02, width ≤
		 * 0.002 or alpha ≤ 0 draws nothing.
		 */
		private static void drawKirinRingLayer(MatrixStack stack, IVertexBuilder builder,
				float radius, float width, int segments, int r, int g, int b, int a) {
			if (radius <= 0.02F || width <= 0.002F || a <= 0) {
				return;
			}
			// The inner edge is at least 0.01, so a band wider than its radius becomes a disc
			// instead of turning inside out.
			float inner = Math.max(0.01F, radius - width);
			float outer = radius + width;
			// Ring quads sit slightly above the ground plane.
			for (int index = 0; index < segments; index++) {
				float a0 = (float) index / segments * 6.2831855F;
				float a1 = (float) (index + 1) / segments * 6.2831855F;
				addQuad(stack, builder,
						new Vector3d(MathHelper.func_76134_b(a0) * inner, 0.045D,
								MathHelper.func_76126_a(a0) * inner),
						new Vector3d(MathHelper.func_76134_b(a1) * inner, 0.045D,
								MathHelper.func_76126_a(a1) * inner),
						new Vector3d(MathHelper.func_76134_b(a1) * outer, 0.045D,
								MathHelper.func_76126_a(a1) * outer),
						new Vector3d(MathHelper.func_76134_b(a0) * outer, 0.045D,
								MathHelper.func_76126_a(a0) * outer),
						r, g, b, a);
			}
		}

		/**
		 * Same as drawKirinRingLayer. Callers pass the haze buffer and colour.
		 */
		private static void drawKirinHazeRing(MatrixStack stack, IVertexBuilder builder,
				float radius, float width, int segments, int r, int g, int b, int a) {
			drawKirinRingLayer(stack, builder, radius, width, segments, r, g, b, a);
		}

		/**
		 * A ring of layered segments with random gaps. Segments whose hash for salt 750 is below
		 * 0.34 are left out, so the seed sets the gap pattern.
		 */
		private static void drawKirinBrokenRing(MatrixStack stack, IVertexBuilder builder,
				float radius, float width, int segments, int seed, float alpha) {
			for (int index = 0; index < segments; index++) {
				// The same seed and index always give the same gaps. Callers change the seed over
				// time to move them.
				if (random01(seed, index, 750.0D) < 0.34D) {
					continue;
				}
				double a0 = (double) index / segments * Math.PI * 2.0D;
				double a1 = (double) (index + 1) / segments * Math.PI * 2.0D;
				Vector3d from = new Vector3d(Math.cos(a0) * radius, 0.075D,
						Math.sin(a0) * radius);
				Vector3d to = new Vector3d(Math.cos(a1) * radius, 0.075D,
						Math.sin(a1) * radius);
				drawKirinLayeredSegment(stack, builder, from, to, width, alpha);
			}
		}

		/**
		 * Linear interpolation with the amount clamped to 0..1, so lerp never extrapolates past
		 * either point.
		 */
		private static Vector3d lerp(Vector3d a, Vector3d b, double amount) {
			double t = Math.max(0.0D, Math.min(1.0D, amount));
			return a.func_186678_a(1.0D - t).func_178787_e(b.func_186678_a(t));
		}

		/**
		 * Returns the cached pair when every key part matches. Otherwise it builds one sampler,
		 * generates the current topology for state and the next for state + 1, and stores the pair
		 * under the entity id, replacing any older entry.
		 */
		private static KirinImpactTopologyPair getKirinImpactTopology(
				LightningStyleVfxEntity.CustomEntity entity, int lodLevel, KirinImpactLod lod,
				long state, int seed) {
			int entityId = entity.func_145782_y();
			BlockPos originBlock = entity.func_233580_cy_();
			// Cache lookup by entity id. The get also refreshes the entry's place in the access
			// order.
			KirinImpactTopologyPair cached = KIRIN_IMPACT_TOPOLOGY_CACHE.get(entityId);
			// State, LOD, seed and block position are compared by value, and the world by
			// identity.
			if (cached != null && cached.state == state && cached.lodLevel == lodLevel
					&& cached.seed == seed && cached.originBlock.equals(originBlock)
					&& cached.worldIdentity.get() == entity.field_70170_p) {
				return cached;
			}
			// The two topologies share one ray-trace budget. Current is generated first, so next
			// only gets what current leaves.
			KirinTerrainSampler terrain = new KirinTerrainSampler(entity, KIRIN_TERRAIN_SAMPLE_LIMIT);
			// Generation is deterministic for a given state, seed, terrain and remaining budget.
			KirinImpactTopology current = generateKirinImpactTopology(entity, lod, state, seed, terrain);
			// When the window advances, this pair is rebuilt. The topology for the new state is
			// generated again rather than taken from the old next.
			KirinImpactTopology next = generateKirinImpactTopology(entity, lod, state + 1L, seed, terrain);
			KirinImpactTopologyPair created = new KirinImpactTopologyPair(state, lodLevel, seed,
					originBlock, entity.field_70170_p, current, next);
			// Overwrites the entity's previous entry. The put may evict the least recently used
			// entry once there are more than 64.
			KIRIN_IMPACT_TOPOLOGY_CACHE.put(entityId, created);
			return created;
		}

		/**
		 * Builds one topology: ground trunks from the contact point, forks off each trunk end,
		 * fine branches extending trunks, upward discharges from fine ends, offshoots, and
		 * crosslinks. Every path is clipped against terrain, and any that fail stay null.
		 */
		private static KirinImpactTopology generateKirinImpactTopology(
				LightningStyleVfxEntity.CustomEntity entity, KirinImpactLod lod, long state,
				int visualSeed, KirinTerrainSampler terrain) {
			// stateSeed changes with each window while visualSeed stays fixed. Values drawn from
			// visualSeed stay put across windows, and values from stateSeed only wobble, so shapes
			// drift instead of jumping.
			int stateSeed = visualSeed ^ (int) (state * 2654435769L);
			float radius = entity.getRadius();
			KirinImpactTopology topology = new KirinImpactTopology(stateSeed, lod);
			// Ground paths start slightly above the local origin.
			Vector3d contact = new Vector3d(0.0D, 0.18D, 0.0D);

			// Trunk directions are spread around the circle by generateGroundPolyline. Each trunk
			// reaches 0.40..0.72 of radius before the morph factor and the 0.99 cap.
			for (int trunk = 0; trunk < lod.terrainTrunks; trunk++) {
				Vector3d[] trunkPath = generateGroundPolyline(terrain, contact, radius, visualSeed,
						stateSeed, trunk, lod.terrainTrunks, 0.40D, 0.32D, 810.0D);
				topology.trunkPath[trunk] = trunkPath;
				// A trunk that failed to reach ground gives a null joint, and its forks are
				// skipped.
				Vector3d joint = pathEnd(trunkPath);
				topology.trunkJoint[trunk] = joint;
				// The trunk end also serves as the major surge target.
				topology.major[trunk] = joint;
				if (joint == null) {
					continue;
				}
				// Forks take the trunk's outward angle as their base.
				double jointAngle = Math.atan2(joint.field_72449_c, joint.field_72450_a);
				for (int fork = 0; fork < lod.forksPerTrunk; fork++) {
					int forkIndex = trunk * lod.forksPerTrunk + fork;
					// A single fork goes straight out. Otherwise fork 0 bends to one side and
					// every other fork to the other, so two forks make a V.
					double side = lod.forksPerTrunk == 1 ? 0.0D : fork == 0 ? -1.0D : 1.0D;
					// The bend is 0.24..0.58 rad from the trunk direction and changes slightly
					// with each window.
					double forkAngle = jointAngle
							+ side * (0.24D + random01(stateSeed, forkIndex, 814.0D) * 0.34D);
					// Forks reach 76%..99% of radius from the centre, ending further out than most
					// trunks.
					double forkRadius = radius
							* (0.76D + random01(visualSeed, forkIndex, 815.0D) * 0.23D);
					// Fork ground paths start at the joint, and their end is given in coordinates
					// measured from the origin.
					Vector3d[] forkPath = generateGroundPolylineTo(terrain, joint,
							Math.cos(forkAngle) * forkRadius, Math.sin(forkAngle) * forkRadius,
							stateSeed ^ forkIndex * 0x46D1,
							820.0D);
					topology.trunkForkPath[forkIndex] = forkPath;
					topology.trunkFork[forkIndex] = pathEnd(forkPath);
				}
			}

			// Fine branch n follows trunk n % trunkCount and then adds one more ground point.
			for (int branch = 0; branch < lod.fineBranches; branch++) {
				// With 18 fine branches over 8 trunks, trunks 0 and 1 carry three fine branches
				// each and the rest carry two.
				Vector3d[] prefix = topology.trunkPath[branch % Math.max(1, topology.trunkPath.length)];
				Vector3d prefixEnd = pathEnd(prefix);
				// Extension angles are spread around the full circle by branch index, independent
				// of the trunk direction, and the distance is 0.20..0.96 of radius before capping.
				Vector3d end = generateGroundExtension(terrain, prefixEnd, radius, visualSeed,
						stateSeed, branch, lod.fineBranches, 0.20D, 0.76D, 830.0D);
				// A null prefix or end gives a null fine path. The fine end then stays null and
				// cannot serve as a discharge foot.
				Vector3d[] path = appendPathPoint(prefix, end);
				topology.finePath[branch] = path;
				topology.fine[branch] = pathEnd(path);
			}

			// Each discharge rises from one fine branch's end and kinks at a joint partway up. The
			// shared leg and the fork leg are each cut to open air.
			for (int discharge = 0; discharge < lod.upwardDischarges; discharge++) {
				// Feet step through fine ends 7 apart. With 18 fines the near LOD uses 2, 9, 16,
				// 5, 12, 1, 8, 15, 4 and 11.
				Vector3d foot = topology.fine[(discharge * 7 + 2)
						% Math.max(1, topology.fine.length)];
				if (foot == null) {
					continue;
				}
				// The same split as in rendering: indices from verticalDischarges on are angled.
				boolean isAngled = discharge >= lod.verticalDischarges
						&& discharge < lod.verticalDischarges + lod.angledDischarges;
				double radialAngle = Math.atan2(foot.field_72449_c, foot.field_72450_a);
				double minimumHeight = isAngled ? KIRIN_ANGLED_DISCHARGE_HEIGHT_MIN : KIRIN_VERTICAL_DISCHARGE_HEIGHT_MIN;
				double maximumHeight = isAngled ? KIRIN_ANGLED_DISCHARGE_HEIGHT_MAX : KIRIN_VERTICAL_DISCHARGE_HEIGHT_MAX;
				// Height is radius × the min..max range for the discharge kind.
				double height = radius * (minimumHeight + random01(stateSeed, discharge, 851.0D)
						* (maximumHeight - minimumHeight));
				double minimumReach = isAngled ? KIRIN_ANGLED_DISCHARGE_REACH_MIN : KIRIN_VERTICAL_DISCHARGE_DRIFT_MIN;
				double maximumReach = isAngled ? KIRIN_ANGLED_DISCHARGE_REACH_MAX : KIRIN_VERTICAL_DISCHARGE_DRIFT_MAX;
				// Vertical discharges barely drift and angled ones lean outward.
				double horizontalReach = radius * (minimumReach
						+ random01(stateSeed, discharge, 852.0D) * (maximumReach - minimumReach));
				// The lean direction is the foot's outward angle ±0.35 rad.
				double reachAngle = radialAngle + (random01(stateSeed, discharge, 853.0D) - 0.5D) * 0.70D;
				Vector3d reach = new Vector3d(Math.cos(reachAngle) * horizontalReach, 0.0D,
						Math.sin(reachAngle) * horizontalReach);
				// Joint height is 38%..58% of the total. 0.19999… is MAX minus MIN.
				double jointFraction = KIRIN_DISCHARGE_JOINT_HEIGHT_MIN + random01(stateSeed, discharge, 854.0D) * 0.19999999999999996D;
				// A random sign decides which side of the lean the kink falls on.
				double kinkSign = random01(stateSeed, discharge, 855.0D) < 0.5D ? -1.0D : 1.0D;
				double kinkAngle = reachAngle + kinkSign * (0.34D + random01(stateSeed, discharge, 856.0D) * 0.30D);
				// The joint is 48%..68% of the horizontal reach out, turned 0.34..0.64 rad from
				// the lean.
				double jointReach = horizontalReach * (0.48D + random01(stateSeed, discharge, 857.0D) * 0.20D);
				Vector3d desiredJoint = foot.func_72441_c(Math.cos(kinkAngle) * jointReach, height * jointFraction,
						Math.sin(kinkAngle) * jointReach);
				// clipAirFrom returns the joint, or the point just before terrain, or null.
				Vector3d airJoint = terrain.clipAirFrom(foot, desiredJoint);
				// Without a joint the whole discharge is skipped, and its path, foot and tip stay
				// null.
				if (airJoint == null) {
					continue;
				}
				// The tip is the foot plus the full lean plus the full height.
				Vector3d desiredTip = foot.func_178787_e(reach).func_72441_c(0.0D, height, 0.0D);
				// May be null. The second leg is then null and joinKirinAirLegs returns the shared
				// leg alone.
				Vector3d tip = terrain.clipAirFrom(airJoint, desiredTip);
				int segments = isAngled ? KIRIN_ANGLED_DISCHARGE_SEGMENTS_PER_LEG : KIRIN_VERTICAL_DISCHARGE_SEGMENTS_PER_LEG;
				double macroJitter = radius * (isAngled ? KIRIN_ANGLED_DISCHARGE_MACRO_JITTER : KIRIN_VERTICAL_DISCHARGE_MACRO_JITTER);
				double fineJitter = radius * (isAngled ? KIRIN_ANGLED_DISCHARGE_FINE_JITTER : KIRIN_VERTICAL_DISCHARGE_FINE_JITTER);
				// Different seed mixes for the two legs keep their jitter unrelated.
				Vector3d[] sharedPath = buildKirinSanitizedAirLeg(terrain, foot, airJoint,
						stateSeed ^ discharge * 0x45D9F3B ^ 0x2B4D91, segments, macroJitter, fineJitter);
				Vector3d[] forkPath = buildKirinSanitizedAirLeg(terrain, airJoint, tip,
						stateSeed ^ discharge * 0x119DE1F3 ^ 0x6C8E9CF5, segments, macroJitter, fineJitter);
				// A blocked shared leg means the fork leg is dropped.
				topology.upwardPath[discharge] = joinKirinAirLegs(sharedPath, forkPath, segments);
				topology.upwardFoot[discharge] = foot;
				topology.upwardTip[discharge] = tip;
				topology.forkFoot[discharge] = foot;
				topology.forkTip[discharge] = tip;
			}
			// Offshoots need the discharge paths just stored, so they must be generated after this
			// loop.
			generateKirinUpwardOffshoots(topology, lod, terrain, radius, stateSeed);
			// Crosslinks join trunk ends to fine ends around the field.
			for (int cross = 0; cross < lod.crosslinks; cross++) {
				// From trunk cross % trunkCount, to fine (cross × 5 + 3) % fineCount.
				Vector3d from = topology.trunkJoint[cross % Math.max(1, topology.trunkJoint.length)];
				Vector3d to = topology.fine[(cross * 5 + 3) % Math.max(1, topology.fine.length)];
				// A clip that fails or ends very close to the start leaves both slots null, so
				// drawing skips the crosslink.
				KirinVisibleSegment visibleCross = terrain.clipLocal(from, to);
				if (visibleCross != null) {
					topology.crossFrom[cross] = visibleCross.from;
					topology.crossTo[cross] = visibleCross.to;
				}
			}
			return topology;
		}

		/*
		 * Adds short air offshoots that branch from points along existing upward discharge paths.
		 */
		private static void generateKirinUpwardOffshoots(KirinImpactTopology topology,
				KirinImpactLod lod, KirinTerrainSampler terrain, float radius, int stateSeed) {
			// With no discharge slots there is nothing to branch from.
			if (topology == null || terrain == null || topology.upwardPath.length == 0) {
				return;
			}
			for (int offshoot = 0; offshoot < lod.upwardOffshoots; offshoot++) {
				Vector3d[] source = null;
				// The search starts at (offshoot × 5 + 1) % count. For 10 discharges that is 1, 6,
				// 1, 6, so offshoots 0 and 2 share a parent but differ in position and direction.
				int start = Math.floorMod(offshoot * 5 + 1, topology.upwardPath.length);
				// Takes the first usable path from that start, wrapping around, so offshoots still
				// appear when some discharges are missing.
				for (int search = 0; search < topology.upwardPath.length; search++) {
					Vector3d[] candidate = topology.upwardPath[(start + search) % topology.upwardPath.length];
					if (candidate != null && candidate.length >= 2) {
						source = candidate;
						break;
					}
				}
				if (source == null) {
					continue;
				}
				// Root at 35%..62% of the parent's length.
				double sourceFraction = KIRIN_UPWARD_OFFSHOOT_ROOT_MIN + random01(stateSeed, offshoot, 881.0D) * 0.27D;
				Vector3d origin = pointAlongKirinPath(source, sourceFraction);
				double angle = random01(stateSeed, offshoot, 882.0D) * Math.PI * 2.0D;
				// Outward reach and lift are fractions of radius, in the ranges set by the
				// offshoot constants.
				double outward = radius * (KIRIN_UPWARD_OFFSHOOT_HORIZONTAL_MIN + random01(stateSeed, offshoot, 883.0D) * 0.12D);
				double lift = radius * (KIRIN_UPWARD_OFFSHOOT_VERTICAL_MIN + random01(stateSeed, offshoot, 884.0D) * 0.12D);
				Vector3d target = origin.func_72441_c(Math.cos(angle) * outward, lift,
						Math.sin(angle) * outward);
				// Cut to open air like the discharge legs, so a null result means the offshoot is
				// simply not drawn.
				topology.upwardOffshootPath[offshoot] = buildKirinSanitizedAirLeg(terrain, origin, target,
						stateSeed ^ offshoot * 0x27D4EB2D ^ 0x4B1D5A77, KIRIN_UPWARD_OFFSHOOT_SEGMENTS,
						radius * KIRIN_UPWARD_OFFSHOOT_MACRO_JITTER, radius * KIRIN_UPWARD_OFFSHOOT_FINE_JITTER);
			}
		}

		// Point at the given fraction of the polyline's total length.
		private static Vector3d pointAlongKirinPath(Vector3d[] path, double fraction) {
			// Null or single-point paths have no length to measure.
			if (path == null || path.length < 2) {
				return null;
			}
			double totalLength = 0.0D;
			for (int i = 1; i < path.length; i++) {
				totalLength += path[i].func_72438_d(path[i - 1]);
			}
			// A path whose points all coincide returns its first point.
			if (totalLength < 1.0E-8D) {
				return path[0];
			}
			// For points (0,0,0), (0,1,0), (0,3,0) and fraction 0.5: total 3, target 1.5, which
			// lands 0.25 into the second segment at (0,1.5,0).
			double targetLength = totalLength * MathHelper.func_151237_a(fraction, 0.0D, 1.0D);
			double traversed = 0.0D;
			for (int i = 1; i < path.length; i++) {
				double segmentLength = path[i].func_72438_d(path[i - 1]);
				// The first segment whose running length reaches the target contains the point.
				if (traversed + segmentLength >= targetLength) {
					return lerp(path[i - 1], path[i], (targetLength - traversed) / Math.max(1.0E-8D, segmentLength));
				}
				traversed += segmentLength;
			}
			// Reached only through rounding, and then gives the last point.
			return path[path.length - 1];
		}

		/**
		 * Ground path from start to a point at a given angle slot and distance. The angle spreads
		 * the index over the circle with a random share of up to 0.72 of a slot, plus ±0.11 rad of
		 * window wobble. The distance is capped at 0.99 of radius.
		 */
		private static Vector3d[] generateGroundPolyline(KirinTerrainSampler terrain, Vector3d start, float radius,
				int visualSeed, int stateSeed, int index, int count, double minimumRadius, double radiusSpan,
				double salt) {
			// With count 8, index 2 and a random value of 0.5, the base angle is (2.36 / 8) × 2π ≈
			// 1.85 rad.
			double baseAngle = (index + random01(visualSeed, index, salt) * 0.72D)
					/ Math.max(1, count) * 3.141592653589793D * 2.0D;
			// The window wobble comes from stateSeed, so the same trunk shifts slightly each
			// window.
			double angle = baseAngle + (random01(stateSeed, index, salt + 1.0D) - 0.5D) * 0.22D;
			// The fixed part of the distance comes from visualSeed. The 0.93..1.07 window factor
			// below scales it.
			double fixedRadius = minimumRadius + random01(visualSeed, index, salt + 2.0D) * radiusSpan;
			double morphRadius = 0.93D + random01(stateSeed, index, salt + 3.0D) * 0.14D;
			// The 0.99 cap keeps every end inside the field radius.
			double distance = Math.min(0.99D, fixedRadius * morphRadius) * radius;
			return generateGroundPolylineTo(terrain, start, Math.cos(angle) * distance, Math.sin(angle) * distance,
					stateSeed ^ index * 13481, salt + 4.0D);
		}

		/**
		 * Same angle and distance recipe as generateGroundPolyline but returns one ground point.
		 * The target is set from the field origin and reached by clipping from start, and a null
		 * start gives null.
		 */
		private static Vector3d generateGroundExtension(KirinTerrainSampler terrain, Vector3d start, float radius,
				int visualSeed, int stateSeed, int index, int count, double minimumRadius, double radiusSpan,
				double salt) {
			if (start == null) {
				return null;
			}
			double baseAngle = (index + random01(visualSeed, index, salt) * 0.72D)
					/ Math.max(1, count) * 3.141592653589793D * 2.0D;
			double angle = baseAngle + (random01(stateSeed, index, salt + 1.0D) - 0.5D) * 0.22D;
			double fixedRadius = minimumRadius + random01(visualSeed, index, salt + 2.0D) * radiusSpan;
			double morphRadius = 0.93D + random01(stateSeed, index, salt + 3.0D) * 0.14D;
			double distance = Math.min(0.99D, fixedRadius * morphRadius) * radius;
			// The local x and z are measured from the origin, not from start, so the extension can
			// cross the field.
			return terrain.sampleGroundAndClipFrom(start, Math.cos(angle) * distance, Math.sin(angle) * distance);
		}

		/**
		 * Copies prefix and adds one point. A missing prefix, a prefix of fewer than 2 points, or
		 * a null point gives null.
		 */
		private static Vector3d[] appendPathPoint(Vector3d[] prefix, Vector3d point) {
			if (prefix == null || prefix.length < 2 || point == null) {
				return null;
			}
			Vector3d[] result = new Vector3d[prefix.length + 1];
			System.arraycopy(prefix, 0, result, 0, prefix.length);
			result[prefix.length] = point;
			return result;
		}

		/**
		 * Three-point ground path: start, a bent midpoint, and the end. Each point is dropped to
		 * the ground under it and clipped from the previous point, and any failure gives null.
		 */
		private static Vector3d[] generateGroundPolylineTo(KirinTerrainSampler terrain, Vector3d start, double endX,
				double endZ, int seed, double salt) {
			if (start == null) {
				return null;
			}
			double dx = endX - start.field_72450_a;
			double dz = endZ - start.field_72449_c;
			// Horizontal length only. The heights come from the ground samples.
			double length = Math.sqrt(dx * dx + dz * dz);
			// Midpoint pushed sideways from the straight line by a random bend.
			double bend = (random01(seed, 0, salt) - 0.5D) * Math.min(1.1D, length * 0.18D);
			// The midpoint moves along (-dz, dx) / length, which is perpendicular to the path. The
			// bend is at most ±0.55, and ±0.09 × length for short paths, so a 5-block path bends
			// up to ±0.45.
			double midpointX = start.field_72450_a + dx * 0.5D - (length < 1.0E-5D ? 0.0D : dz / length * bend);
			double midpointZ = start.field_72449_c + dz * 0.5D + (length < 1.0E-5D ? 0.0D : dx / length * bend);
			// The midpoint is placed on the ground, then cut at the first block between start and
			// it.
			Vector3d midpoint = terrain.sampleGroundAndClipFrom(start, midpointX, midpointZ);
			if (midpoint == null) {
				return null;
			}
			// The endpoint is sampled from the clipped midpoint, so the path never passes through
			// a wall between the two.
			Vector3d endpoint = terrain.sampleGroundAndClipFrom(midpoint, endX, endZ);
			return endpoint == null ? null : new Vector3d[]{start, midpoint, endpoint};
		}

		/**
		 * Paths with fewer than two points count as missing and give null.
		 */
		private static Vector3d pathEnd(Vector3d[] path) {
			return path != null && path.length >= 2 ? path[path.length - 1] : null;
		}

		/**
		 * Same distribution as generateGroundPolyline but sampled straight from just above the
		 * origin, giving one point.
		 */
		private static Vector3d radialGroundPoint(KirinTerrainSampler terrain, float radius, int visualSeed,
				int stateSeed, int index, int count, double minimumRadius, double radiusSpan, double salt) {
			double baseAngle = (index + random01(visualSeed, index, salt) * 0.72D)
					/ Math.max(1, count) * 3.141592653589793D * 2.0D;
			double angle = baseAngle + (random01(stateSeed, index, salt + 1.0D) - 0.5D) * 0.22D;
			double fixedRadius = minimumRadius + random01(visualSeed, index, salt + 2.0D) * radiusSpan;
			double morphRadius = 0.93D + random01(stateSeed, index, salt + 3.0D) * 0.14D;
			double distance = Math.min(0.99D, fixedRadius * morphRadius) * radius;
			return terrain.sampleGroundAndClip(Math.cos(angle) * distance, Math.sin(angle) * distance);
		}

		/**
		 * Terrain access for one topology build. It keeps the entity's world and position, works
		 * in coordinates relative to that position, and counts ray traces against a fixed budget.
		 * Unloaded positions make every query fail.
		 */
		private static final class KirinTerrainSampler {

			private final LightningStyleVfxEntity.CustomEntity entity;

			private final World world;

			private final Vector3d origin;

			private final int rayTraceLimit;
			private int rayTraceCount;

			/**
			 * The position is taken once, so all samples in one build share a frame even if the
			 * entity moves.
			 */
			private KirinTerrainSampler(LightningStyleVfxEntity.CustomEntity entity, int rayTraceLimit) {
				this.entity = entity;
				this.world = entity.field_70170_p;
				// Every local coordinate is added to this origin to get world space.
				this.origin = entity.func_213303_ch();
				this.rayTraceLimit = rayTraceLimit;
			}

			/**
			 * Samples from a point just above the centre.
			 */
			private Vector3d sampleGroundAndClip(double localX, double localZ) {
				return sampleGroundAndClipFrom(new Vector3d(0.0D, 0.2D, 0.0D), localX, localZ);
			}

			/**
			 * Finds the ground under (localX, localZ) and returns the point where a ray from
			 * `from` toward it first stops. Gives null when `from` is unloaded, no ground is
			 * found, or no ray traces remain.
			 */
			private Vector3d sampleGroundAndClipFrom(Vector3d from, double localX, double localZ) {
				if (from == null) {
					return null;
				}
				// An unloaded start would make the ray trace meaningless.
				if (!isLoadedLocal(from)) {
					return null;
				}
				double worldX = this.origin.field_72450_a + localX;
				double worldZ = this.origin.field_72449_c + localZ;
				// Ground is searched in a fixed vertical band around the origin, not around
				// `from`.
				Vector3d ground = findLoadedGround(worldX, worldZ);
				// Clipping stops the point at the first obstacle, so the returned point may fall
				// short of the ground target.
				KirinVisibleSegment visible = ground == null ? null : clipLocal(from, ground);
				return visible == null ? null : visible.to;
			}

			/**
			 * Ground height at one world column. Returns null if any block scanned is unloaded or
			 * no box covers the column in the band.
			 */
			private Vector3d findLoadedGround(double worldX, double worldZ) {
				// Scan downward from above the origin for the first collision box under the column.
				int lookupStart = MathHelper.func_76128_c(this.origin.field_72448_b + 4.5D);
				int lookupMinimum = MathHelper.func_76128_c(this.origin.field_72448_b - 6.0D);
				// Position inside the block, used to pick the boxes that lie under the column.
				double fractionalX = worldX - MathHelper.func_76128_c(worldX);
				double fractionalZ = worldZ - MathHelper.func_76128_c(worldZ);
				// Walks down, so the first block with a box under the column wins, whatever lies
				// below it.
				for (int y = lookupStart; y >= lookupMinimum; y--) {
					BlockPos ownerPos = new BlockPos(worldX, y, worldZ);
					// An unloaded block stops the search instead of being skipped.
					if (!isLoadedImpactPoint(this.world, ownerPos)) {
						return null;
					}
					VoxelShape shape = this.world.func_180495_p(ownerPos).func_196952_d(this.world, ownerPos);
					if (shape.func_197766_b()) {
						continue;
					}
					double topY = Double.NEGATIVE_INFINITY;
					for (AxisAlignedBB box : shape.func_197756_d()) {
						// Boxes that do not cover the column's position inside the block are
						// ignored, with 1e-5 slack. A slab or fence post only counts where it
						// actually sits.
						if (fractionalX + 1.0E-5D < box.field_72340_a
								|| fractionalX - 1.0E-5D > box.field_72336_d
								|| fractionalZ + 1.0E-5D < box.field_72339_c
								|| fractionalZ - 1.0E-5D > box.field_72334_f) {
							continue;
						}
						// The highest covering box top in this block.
						topY = Math.max(topY, box.field_72337_e);
					}
					if (topY == Double.NEGATIVE_INFINITY) {
						continue;
					}
					// The result is 0.075 above the surface and expressed relative to the origin.
					// On a bottom slab, whose box top is 0.5, it sits at y + 0.575.
					return new Vector3d(worldX - this.origin.field_72450_a,
							y + topY + 0.075D - this.origin.field_72448_b, worldZ - this.origin.field_72449_c);
				}
				return null;
			}

			/**
			 * Ray-traces from one local point toward another and returns the visible part, ending
			 * just before any hit. Gives null when a point is missing, the budget is spent, a
			 * point is unloaded, or the visible part is very short.
			 */
			private KirinVisibleSegment clipLocal(Vector3d fromLocal, Vector3d toLocal) {
				if (fromLocal == null || toLocal == null) {
					return null;
				}
				// The budget slot is used before the load checks, so a call that later fails still
				// counts.
				if (!reserveRayTrace()) {
					return null;
				}
				if (!isLoadedLocal(fromLocal) || !isLoadedLocal(toLocal)) {
					return null;
				}
				// Both ends are raised 0.055 for the trace, so points lying right on the ground do
				// not hit the surface they rest on.
				Vector3d fromWorld = this.origin.func_178787_e(fromLocal).func_72441_c(0.0D, 0.055D, 0.0D);
				Vector3d toWorld = this.origin.func_178787_e(toLocal).func_72441_c(0.0D, 0.055D, 0.0D);
				// COLLIDER with fluids set to NONE: only solid collision shapes stop the ray, and
				// the entity is given as the context entity.
				RayTraceResult hit = this.world.func_217299_a(new RayTraceContext(fromWorld, toWorld,
						RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this.entity));
				// On a miss the full requested end is kept.
				Vector3d clippedTo = toLocal;
				if (hit.func_216346_c() != RayTraceResult.Type.MISS) {
					// Stop slightly before the hit so the end stays outside the block.
					Vector3d direction = safeNormalize(toWorld.func_178788_d(fromWorld), new Vector3d(0.0D, 0.0D, 1.0D));
					// Steps 0.035 back along the ray from the hit, returns to local space, and
					// removes the 0.055 raise again.
					clippedTo = hit.func_216347_e().func_178788_d(direction.func_186678_a(0.035D))
							.func_178788_d(this.origin).func_72441_c(0.0D, -0.055D, 0.0D);
				}
				// A visible part within this threshold of the start is treated as blocked.
				if (clippedTo.func_72436_e(fromLocal) < 0.020D) {
					return null;
				}
				return new KirinVisibleSegment(fromLocal, clippedTo);
			}

			/**
			 * Only the end of clipLocal's result, or null.
			 */
			private Vector3d clipAirFrom(Vector3d from, Vector3d to) {
				KirinVisibleSegment visible = clipLocal(from, to);
				return visible == null ? null : visible.to;
			}

			// True when the segment, widened by a small clearance, touches no collision box.
			private boolean isOpenAirSubsegment(Vector3d fromLocal, Vector3d toLocal) {
				// A missing endpoint counts as blocked.
				if (fromLocal == null || toLocal == null) {
					return false;
				}
				Vector3d fromWorld = this.origin.func_178787_e(fromLocal);
				Vector3d toWorld = this.origin.func_178787_e(toLocal);
				double collisionClearance = 0.015D;
				// The block range covered by the segment's box, grown by the 0.015 clearance on
				// every side.
				int minX = MathHelper.func_76128_c(Math.min(fromWorld.field_72450_a, toWorld.field_72450_a) - collisionClearance);
				int minY = MathHelper.func_76128_c(Math.min(fromWorld.field_72448_b, toWorld.field_72448_b) - collisionClearance);
				int minZ = MathHelper.func_76128_c(Math.min(fromWorld.field_72449_c, toWorld.field_72449_c) - collisionClearance);
				int maxX = MathHelper.func_76128_c(Math.max(fromWorld.field_72450_a, toWorld.field_72450_a) + collisionClearance);
				int maxY = MathHelper.func_76128_c(Math.max(fromWorld.field_72448_b, toWorld.field_72448_b) + collisionClearance);
				int maxZ = MathHelper.func_76128_c(Math.max(fromWorld.field_72449_c, toWorld.field_72449_c) + collisionClearance);
				// Segments spanning too many blocks are treated as blocked.
				long candidateBlocks = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
				// A segment spanning 7 × 7 × 6 = 294 cells is refused. Legs are built from short
				// subsegments, so this is reached only by long steps.
				if (candidateBlocks > 256L) {
					return false;
				}
				// Each cell in range is tested against the segment.
				for (int x = minX; x <= maxX; x++) {
					for (int y = minY; y <= maxY; y++) {
						for (int z = minZ; z <= maxZ; z++) {
							// A quick test against the whole grown cell skips shape lookups for
							// cells the segment does not reach.
							if (!kirinSegmentIntersectsBox(fromWorld, toWorld,
									x - collisionClearance, y - collisionClearance, z - collisionClearance,
									x + 1.0D + collisionClearance, y + 1.0D + collisionClearance, z + 1.0D + collisionClearance)) {
								continue;
							}
							BlockPos pos = new BlockPos(x, y, z);
							// An unloaded cell blocks the segment.
							if (!isLoadedImpactPoint(this.world, pos)) {
								return false;
							}
							VoxelShape shape = this.world.func_180495_p(pos).func_196952_d(this.world, pos);
							// Each collision box, grown by the clearance, is tested. Touching any
							// one blocks the segment.
							for (AxisAlignedBB box : shape.func_197756_d()) {
								if (kirinSegmentIntersectsBox(fromWorld, toWorld,
										x + box.field_72340_a - collisionClearance, y + box.field_72338_b - collisionClearance, z + box.field_72339_c - collisionClearance,
										x + box.field_72336_d + collisionClearance, y + box.field_72337_e + collisionClearance, z + box.field_72334_f + collisionClearance)) {
									return false;
								}
							}
						}
					}
				}
				// Every box was missed, so the segment is in open air.
				return true;
			}

			// Slab test of the segment against an axis-aligned box.
			private static boolean kirinSegmentIntersectsBox(Vector3d from, Vector3d to,
					double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
				// Entry and exit parameters along the segment start at 0 and 1 and narrow on each
				// axis.
				double minimum = 0.0D;
				double maximum = 1.0D;
				double delta = to.field_72450_a - from.field_72450_a;
				// A segment parallel to this axis either lies inside the slab all along or misses
				// the box.
				if (Math.abs(delta) < 1.0E-8D) {
					if (from.field_72450_a < minX || from.field_72450_a > maxX) {
						return false;
					}
				} else {
					// Parameters where the segment crosses the two planes, in either order, since
					// delta can be negative.
					double first = (minX - from.field_72450_a) / delta;
					double second = (maxX - from.field_72450_a) / delta;
					minimum = Math.max(minimum, Math.min(first, second));
					maximum = Math.min(maximum, Math.max(first, second));
					// An empty interval means the slabs do not overlap along the segment. From
					// (0,.5,.5) to (2,.5,.5) against box (1,0,0)-(2,1,1), x gives [0.5,1] and the
					// other axes keep it, so the test is true.
					if (minimum > maximum) {
						return false;
					}
				}
				delta = to.field_72448_b - from.field_72448_b;
				if (Math.abs(delta) < 1.0E-8D) {
					if (from.field_72448_b < minY || from.field_72448_b > maxY) {
						return false;
					}
				} else {
					double first = (minY - from.field_72448_b) / delta;
					double second = (maxY - from.field_72448_b) / delta;
					minimum = Math.max(minimum, Math.min(first, second));
					maximum = Math.min(maximum, Math.max(first, second));
					if (minimum > maximum) {
						return false;
					}
				}
				delta = to.field_72449_c - from.field_72449_c;
				if (Math.abs(delta) < 1.0E-8D) {
					// For the last axis a parallel segment just checks its coordinate.
					return from.field_72449_c >= minZ && from.field_72449_c <= maxZ;
				}
				double first = (minZ - from.field_72449_c) / delta;
				double second = (maxZ - from.field_72449_c) / delta;
				minimum = Math.max(minimum, Math.min(first, second));
				maximum = Math.min(maximum, Math.max(first, second));
				return minimum <= maximum;
			}

			/**
			 * A null point counts as unloaded. Otherwise the block at origin + local is checked.
			 */
			private boolean isLoadedLocal(Vector3d local) {
				return local != null && isLoadedImpactPoint(this.world, new BlockPos(this.origin.func_178787_e(local)));
			}

			/**
			 * Post-increment: the first rayTraceLimit calls see counts 0 to limit - 1 and succeed,
			 * and every later call fails. The counter keeps rising past the limit.
			 */
			private boolean reserveRayTrace() {
				return this.rayTraceCount++ < this.rayTraceLimit;
			}
		}

		/**
		 * A null world or position counts as not loaded. Otherwise both world queries must accept
		 * the position.
		 */
		private static boolean isLoadedImpactPoint(World world, BlockPos pos) {
			return world != null && pos != null && world.func_175723_af().func_177746_a(pos) && world.func_175667_e(pos);
		}

		/**
		 * All paths and points of one topology. Array sizes come from the LOD, so renderer loops
		 * using the same LOD stay in range. Slots whose generation failed stay null, and the
		 * drawing helpers return early on null.
		 */
		private static final class KirinImpactTopology {

			/**
			 * stateSeed of the window this topology was built for. Echo seeds and the radial and
			 * crosslink surge seeds mix it in.
			 */
			private final int seed;

			/**
			 * One ground polyline per trunk: start, midpoint, end.
			 */
			private final Vector3d[][] trunkPath;

			/**
			 * Flat array indexed trunk × forksPerTrunk + fork.
			 */
			private final Vector3d[][] trunkForkPath;

			/**
			 * Trunk path plus one extension point. Used for growing branches, residual surges and
			 * echoes.
			 */
			private final Vector3d[][] finePath;

			/**
			 * Joined discharge legs from foot upward, possibly cut short by terrain.
			 */
			private final Vector3d[][] upwardPath;

			/**
			 * Short air offshoots rooted on discharge paths.
			 */
			private final Vector3d[][] upwardOffshootPath;

			/**
			 * The end of each trunk, where its forks start.
			 */
			private final Vector3d[] trunkJoint;

			private final Vector3d[] trunkFork;

			/**
			 * Surge targets. Filled with the trunk joints, with one slot per trunk.
			 */
			private final Vector3d[] major;

			/**
			 * Fine path ends. Used as discharge feet, crosslink ends and fine surge targets.
			 */
			private final Vector3d[] fine;

			/**
			 * The clipped crosslink's start and end, or null for both.
			 */
			private final Vector3d[] crossFrom;

			private final Vector3d[] crossTo;

			/**
			 * Foot and clipped tip per discharge. forkFoot and forkTip hold the same points for
			 * the morphed fork bolts.
			 */
			private final Vector3d[] upwardFoot;

			private final Vector3d[] upwardTip;

			private final Vector3d[] forkFoot;

			private final Vector3d[] forkTip;

			/**
			 * Endpoints for residual filaments, sized by residualFilaments.
			 */
			private final Vector3d[] residualFrom;

			private final Vector3d[] residualTo;

			/**
			 * Sizes come only from the LOD. The tables above give the near level arrays of 8, 16,
			 * 18 and 10.
			 */
			private KirinImpactTopology(int seed, KirinImpactLod lod) {
				this.seed = seed;
				this.trunkPath = new Vector3d[lod.terrainTrunks][];
				this.trunkForkPath = new Vector3d[lod.terrainTrunks * lod.forksPerTrunk][];
				this.finePath = new Vector3d[lod.fineBranches][];
				this.upwardPath = new Vector3d[lod.upwardDischarges][];
				this.upwardOffshootPath = new Vector3d[lod.upwardOffshoots][];
				this.trunkJoint = new Vector3d[lod.terrainTrunks];
				this.trunkFork = new Vector3d[lod.terrainTrunks * lod.forksPerTrunk];
				this.upwardFoot = new Vector3d[lod.upwardDischarges];
				this.upwardTip = new Vector3d[lod.upwardDischarges];
				this.major = new Vector3d[lod.majorSurges];
				this.fine = new Vector3d[lod.fineSurges];
				this.crossFrom = new Vector3d[lod.crosslinks];
				this.crossTo = new Vector3d[lod.crosslinks];
				this.forkFoot = new Vector3d[lod.upwardDischarges];
				this.forkTip = new Vector3d[lod.upwardDischarges];
				this.residualFrom = new Vector3d[lod.residualFilaments];
				this.residualTo = new Vector3d[lod.residualFilaments];
			}
		}

		/**
		 * Per-distance counts for the impact. Several counts are derived rather than passed in:
		 * major surges = trunks, fine surges and residual filaments = fine branches, upward
		 * discharges = vertical + angled, column bolts = companions.
		 */
		private static final class KirinImpactLod {

			private final int terrainTrunks;
			private final int forksPerTrunk;
			private final int fineBranches;
			private final int canopyBranches;
			private final int companionBolts;
			private final int majorSurges;
			private final int fineSurges;
			private final int crosslinks;
			private final int verticalDischarges;
			private final int angledDischarges;
			private final int upwardDischarges;
			private final int upwardOffshoots;
			private final int echoCrawls;
			private final int residualFilaments;
			private final int ringSegments;
			private final int columnBolts;
			private final int targetVertices;

			/**
			 * The constructor's argument order differs from the field order. The LOD tables follow
			 * the argument order.
			 */
			private KirinImpactLod(int terrainTrunks, int forksPerTrunk, int fineBranches, int crosslinks,
					int verticalDischarges, int angledDischarges, int canopyBranches, int companionBolts,
					int upwardOffshoots, int echoCrawls, int ringSegments, int targetVertices) {
				this.terrainTrunks = terrainTrunks;
				this.forksPerTrunk = forksPerTrunk;
				this.fineBranches = fineBranches;
				this.canopyBranches = canopyBranches;
				this.companionBolts = companionBolts;
				// Major surges always match trunk count, because major[] is filled with trunk
				// joints.
				this.majorSurges = terrainTrunks;
				this.fineSurges = fineBranches;
				this.crosslinks = crosslinks;
				this.verticalDischarges = verticalDischarges;
				this.angledDischarges = angledDischarges;
				// Total discharges. Indices below verticalDischarges are vertical and the rest are
				// angled.
				this.upwardDischarges = verticalDischarges + angledDischarges;
				this.upwardOffshoots = upwardOffshoots;
				this.echoCrawls = echoCrawls;
				this.residualFilaments = fineBranches;
				this.ringSegments = ringSegments;
				// Column bolts reuse the companion count.
				this.columnBolts = companionBolts;
				this.targetVertices = targetVertices;
			}
		}

		/**
		 * Distance band of the effect. Distance minus the effect radius is measured from the
		 * field's edge: up to 24 blocks gives 0, up to 48 gives 1, beyond that 2.
		 */
		private static int getEffectLod(LightningStyleVfxEntity.CustomEntity entity) {
			Minecraft minecraft = Minecraft.func_71410_x();
			// Missing client state, or no entity, picks the cheapest level.
			if (minecraft == null || minecraft.field_71439_g == null || entity == null) {
				return 2;
			}
			double distance = Math.sqrt(minecraft.field_71439_g.func_70068_e(entity));
			// Floored at 0, so anything inside the field counts as distance 0. For distance 30 and
			// radius 8 the edge distance is 22, which is near.
			double distanceToField = Math.max(0.0D, distance - entity.getRadius());
			return distanceToField <= 24.0D ? 0 : (distanceToField <= 48.0D ? 1 : 2);
		}

		/**
		 * Lightning-ball muzzle: haze just ahead, nine bolts from behind the origin to scattered
		 * points ahead, and a widening electric ring. Bolt brightness drops by 35% over the
		 * effect.
		 */
		private static void renderLightningBallMuzzle(LightningStyleVfxEntity.CustomEntity entity, float progress,
				float alpha, MatrixStack ms, IVertexBuilder arcLayer, IVertexBuilder hazeLayer) {
			// Forward is from origin to end, falling back to +Z when they coincide.
			Vector3d direction = safeNormalize(entity.getEndVec().func_178788_d(entity.getOriginVec()),
					new Vector3d(0.0D, 0.0D, 1.0D));
			float r = entity.getRadius();
			int seed = entity.getVisualSeed();
			// The haze is 0.18 ahead and widens from 0.42r to 0.60r. Its alpha byte is alpha × 42.
			drawBillboard(ms, hazeLayer, direction.func_186678_a(0.18D), r * (0.42F + progress * 0.18F), r * 0.32F, 58,
					138, 255, (int) (alpha * 42.0F));

			// Nine bolts with random angles, distances of 0.35r..0.91r and heights within ±0.175r.
			for (int index = 0; index < 9; index++) {
				double angle = random01(seed, index, 70.0D) * Math.PI * 2.0D;
				double distance = r * (0.35D + random01(seed, index, 71.0D) * 0.56D);
				Vector3d side = new Vector3d(Math.cos(angle) * distance,
						(random01(seed, index, 72.0D) - 0.5D) * r * 0.35D, Math.sin(angle) * distance);
				// Each bolt starts 0.08 behind the origin and ends 0.28 ahead plus a sideways
				// offset, so the burst fans forward.
				drawLayeredBolt(ms, arcLayer, direction.func_186678_a(-0.08D),
						direction.func_186678_a(0.28D).func_178787_e(side),
						0.024F + (float) random01(seed, index, 73.0D) * 0.020F, seed ^ (index * 47),
						alpha * (1.0F - progress * 0.35F));
			}

			// The ring grows from 0.18r to 0.70r.
			drawElectricRing(ms, arcLayer, hazeLayer, r * (0.18F + progress * 0.52F), 0.028F, alpha * 0.72F);
		}

		/**
		 * Lightning-ball impact: an opaque core mass, staggered flash disks, sphere shells, rings,
		 * arc cage, radial streaks, spikes and crawling static. Most layers run on their own
		 * windows cut from progress.
		 */
		private static void renderLightningBallImpact(LightningStyleVfxEntity.CustomEntity entity, float progress,
				float alpha, MatrixStack ms, IVertexBuilder solidBody, IVertexBuilder arcLayer,
				IVertexBuilder hazeLayer) {
			// The direction falls back to up, so a zero-length impact still has a frame.
			Vector3d direction = safeNormalize(entity.getEndVec().func_178788_d(entity.getOriginVec()),
					new Vector3d(0.0D, 1.0D, 0.0D));
			float r = entity.getRadius();
			int seed = entity.getVisualSeed();
			// Flattened forward gives the ground-layer orientation, with fallback +Z for vertical
			// impacts.
			Vector3d flatForward = safeNormalize(new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c),
					new Vector3d(0.0D, 0.0D, 1.0D));

			// Expansion covers 54% of progress and the opener only 26%, so inner layers open
			// faster than outer ones.
			float expansion = smoothstep(MathHelper.func_76131_a(progress / 0.54F, 0.0F, 1.0F));
			float opener = smoothstep(MathHelper.func_76131_a(progress / 0.26F, 0.0F, 1.0F));
			// The flash holds until progress 0.04 and eases out by 0.30.
			float flash = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.04F) / 0.26F, 0.0F, 1.0F));
			// Four flash pulses at 0.035, 0.16, 0.32 and 0.46, each wider than the one before.
			float flashPulseA = flashPulse(progress, 0.035F, 0.050F);
			float flashPulseB = flashPulse(progress, 0.160F, 0.075F);
			float flashPulseC = flashPulse(progress, 0.320F, 0.090F);
			float flashPulseD = flashPulse(progress, 0.460F, 0.100F);
			// Later pulses count for less (0.88, 0.74, 0.58). At progress 0.16 only pulse B is
			// lit, giving 0.88.
			float flashBurst = Math.max(Math.max(flashPulseA, flashPulseB * 0.88F),
					Math.max(flashPulseC * 0.74F, flashPulseD * 0.58F));
			// Aftershock eases in over 0.22..0.46, and aftershockFade eases out over 0.72..1.
			float aftershock = smoothstep(MathHelper.func_76131_a((progress - 0.22F) / 0.24F, 0.0F, 1.0F));
			float aftershockFade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.72F) / 0.28F, 0.0F, 1.0F));
			float visibleAlpha = Math.min(1.0F, alpha * LIGHTNING_BALL_IMPACT_VISIBILITY);
			// 0.20999998 is FADE_END minus HOLD, so the body is gone by progress 0.76.
			float solidPresence = 1.0F
					- smoothstep(MathHelper.func_76131_a((progress - LIGHTNING_BALL_SOLID_BODY_HOLD) / 0.20999998F, 0.0F, 1.0F));
			// The centre sits at least 0.30 up, or 0.16r for large radii.
			Vector3d center = new Vector3d(0.0D, Math.max(0.30D, r * 0.16D), 0.0D);

			// Drawn first into the opaque solid-body buffer.
			drawSolidLightningImpactMass(ms, solidBody, center, flatForward, r, opener, flashBurst, solidPresence, seed,
					progress);

			// Each flash disk is tied to one pulse, so the four disks flare one after another as
			// progress passes each pulse centre.
			drawImpactFlashDisk(ms, arcLayer, center, r * (0.14F + opener * 0.46F), 0.060F, 240, 255, 255,
					visibleAlpha * flashPulseA);
			drawImpactFlashDisk(ms, arcLayer, center.func_72441_c(0.0D, 0.035D, 0.0D),
					r * (0.22F + opener * 0.64F), 0.044F, 112, 224, 255, visibleAlpha * flashPulseB * 0.88F);
			drawImpactFlashDisk(ms, arcLayer, center.func_72441_c(0.0D, 0.025D, 0.0D),
					r * (0.30F + expansion * 0.76F), 0.034F, 236, 255, 255, visibleAlpha * flashPulseC * 0.70F);
			drawImpactFlashDisk(ms, arcLayer, center.func_72441_c(0.0D, 0.020D, 0.0D),
					r * (0.34F + expansion * 0.82F), 0.030F, 158, 236, 255, visibleAlpha * flashPulseD * 0.62F);

			// Two haze shells and two arc shells. Their scroll values drift with progress, so the
			// surface noise pattern appears to move.
			drawStaticForceSphereSurface(ms, hazeLayer, center, r * (0.24F + opener * 0.68F), 20, 42, 110, 214, 255,
					alpha255(visibleAlpha * (0.18F + flashBurst * 0.12F)), seed ^ 0x709, progress * 0.16F,
					-progress * 0.06F);
			drawStaticForceSphereSurface(ms, hazeLayer, center.func_72441_c(0.0D, 0.02D, 0.0D),
					r * (0.36F + expansion * 0.78F), 18, 38, 22, 76, 170,
					alpha255(visibleAlpha * aftershockFade * 0.035F), seed ^ 0x713, -progress * 0.09F, expansion * 0.04F);
			drawStaticForceSphereSurface(ms, arcLayer, center.func_72441_c(0.0D, 0.04D, 0.0D),
					r * (0.12F + opener * 0.44F), 18, 36, 242, 255, 255,
					alpha255(visibleAlpha * Math.max(flash, flashBurst) * 0.92F), seed ^ 0x719, progress * 0.26F, 0.0F);
			drawStaticForceSphereSurface(ms, arcLayer, center.func_72441_c(0.0D, 0.06D, 0.0D),
					r * (0.30F + opener * 0.70F), 22, 44, 126, 232, 255,
					alpha255(visibleAlpha * (1.0F - progress * 0.34F) * 0.34F), seed ^ 0x727, -progress * 0.20F,
					opener * 0.09F);

			// The outer ring spans 0.16r..1.14r and stays bright until late. The inner ring
			// follows the flash.
			drawElectricRing(ms, arcLayer, hazeLayer, r * (0.16F + opener * 0.98F), 0.064F,
					visibleAlpha * Math.max(1.0F - progress * 0.10F, flashPulseC * 0.90F));
			drawElectricRing(ms, arcLayer, hazeLayer, r * (0.08F + opener * 0.56F), 0.034F,
					visibleAlpha * Math.max(flash, flashBurst) * 1.05F);
			// Segmented ground rings just above the floor. Rings with more than 24 segments draw
			// only even segments, so the 40-segment ring shows 20.
			drawSegmentedGroundRing(ms, arcLayer, Vector3d.field_186680_a.func_72441_c(0.0D, 0.072D, 0.0D), flatForward,
					r * (0.20F + opener * 0.74F), 40, r * 0.13F, 0.082F, 236, 254, 255,
					alpha255(visibleAlpha * aftershockFade * 0.58F));
			drawSegmentedGroundRing(ms, hazeLayer, Vector3d.field_186680_a.func_72441_c(0.0D, 0.036D, 0.0D), flatForward,
					r * (0.34F + expansion * 0.80F), 30, r * 0.17F, 0.15F, 60, 148, 255,
					alpha255(visibleAlpha * aftershockFade * 0.28F));

			// The cage, streaks, spikes and inner static each apply their own windows on top of
			// visibleAlpha.
			drawElectricArcCage(ms, arcLayer, center, flatForward, r, opener, progress, visibleAlpha, seed);
			drawRadialBlastStreaks(ms, arcLayer, center, flatForward, r, opener,
					visibleAlpha * Math.max(flashBurst, 1.0F - progress * 0.50F), seed, progress);
			drawElectricPressureSpikes(ms, arcLayer, center, flatForward, r,
					Math.max(flashBurst * 0.72F, aftershock * aftershockFade), visibleAlpha, seed, progress);
			drawInnerStaticField(ms, arcLayer, center, flatForward, r, aftershock, aftershockFade, visibleAlpha, seed,
					progress);

			// 44 bolts from just behind and above the centre to spots out to 1.34r, pushed outward
			// further as the opener grows.
			for (int index = 0; index < 44; index++) {
				double angle = random01(seed, index, 80.0D) * Math.PI * 2.0D;
				double distance = r * (0.32D + random01(seed, index, 81.0D) * 1.02D);
				// The distance scales from 62% to 132% as the opener goes 0 to 1.
				distance *= (0.62D + opener * 0.70D);
				Vector3d lateral = new Vector3d(Math.cos(angle) * distance,
						(random01(seed, index, 82.0D) - 0.5D) * r * 0.36D, Math.sin(angle) * distance);
				Vector3d from = direction.func_186678_a(-0.08D).func_72441_c(0.0D, 0.12D, 0.0D);
				Vector3d to = direction.func_186678_a(0.18D + random01(seed, index, 83.0D) * 0.40D).func_178787_e(lateral)
						.func_72441_c(0.0D, 0.18D + random01(seed, index, 84.0D) * r * 0.28D, 0.0D);
				// The factor 1.34 - 0.24 × progress exceeds 1, and the bytes in drawLayeredBolt
				// clamp at 255.
				drawLayeredBolt(ms, arcLayer, from, to, 0.034F + (float) random01(seed, index, 85.0D) * 0.034F,
						seed ^ (index * 89), visibleAlpha * (1.34F - progress * 0.24F));
			}

			// The aftershock loops are skipped while aftershock is still near 0.
			if (aftershock > 0.01F) {
				// 32 short crawling bolts whose angles turn 0.72 rad over the effect. Their ends
				// are capped at 0.98r.
				for (int index = 0; index < 32; index++) {
					double baseAngle = random01(seed, index, 120.0D) * Math.PI * 2.0D;
					double angle = baseAngle + progress * 0.72D;
					double startDistance = r * (0.10D + random01(seed, index, 121.0D) * 0.74D);
					double length = r * (0.05D + random01(seed, index, 122.0D) * 0.18D);
					double bend = (random01(seed, index, 123.0D) - 0.5D) * 1.00D;
					Vector3d from = flatDirection((float) angle).func_186678_a(startDistance)
							.func_72441_c(0.0D, 0.08D + random01(seed, index, 124.0D) * 0.16D, 0.0D);
					Vector3d to = flatDirection((float) (angle + bend))
							.func_186678_a(Math.min(r * 0.98D, startDistance + length))
							.func_72441_c(0.0D, 0.09D + random01(seed, index, 125.0D) * 0.22D, 0.0D);
					drawResidualElectricBolt(ms, arcLayer, from, to,
							0.012F + (float) random01(seed, index, 126.0D) * 0.016F, seed ^ (index * 149),
							visibleAlpha * aftershock * aftershockFade * 1.02F);
				}

				// 12 upright bolts rising 0.28 plus up to max(0.70, 0.24r) from feet within
				// 0.18r..0.88r.
				for (int index = 0; index < 12; index++) {
					double angle = random01(seed, index, 150.0D) * Math.PI * 2.0D;
					double distance = r * (0.18D + random01(seed, index, 151.0D) * 0.70D);
					double height = 0.28D + random01(seed, index, 152.0D) * Math.max(0.70D, r * 0.24D);
					Vector3d foot = flatDirection((float) angle).func_186678_a(distance)
							.func_72441_c(0.0D, 0.08D, 0.0D);
					Vector3d tip = foot.func_72441_c((random01(seed, index, 153.0D) - 0.5D) * 0.18D, height,
							(random01(seed, index, 154.0D) - 0.5D) * 0.18D);
					drawResidualElectricBolt(ms, arcLayer, foot, tip,
							0.016F + (float) random01(seed, index, 155.0D) * 0.014F, seed ^ (index * 191),
							visibleAlpha * aftershock * aftershockFade * 0.92F);
				}
			}

		}

		/**
		 * Lightning-ball pulse: a ring expanding to the full radius, a quick inner snap ring, a
		 * ground ring, a haze shell, 28 outward crawlers and 10 upright bolts.
		 */
		private static void renderLightningBallPulse(LightningStyleVfxEntity.CustomEntity entity, float progress,
				float alpha, MatrixStack ms, IVertexBuilder arcLayer, IVertexBuilder hazeLayer) {
			float r = entity.getRadius();
			int seed = entity.getVisualSeed();
			Vector3d direction = safeNormalize(entity.getEndVec().func_178788_d(entity.getOriginVec()),
					new Vector3d(0.0D, 1.0D, 0.0D));
			Vector3d flatForward = safeNormalize(new Vector3d(direction.field_72450_a, 0.0D, direction.field_72449_c),
					new Vector3d(0.0D, 0.0D, 1.0D));

			// Growth covers 62% of progress, the snap fades over 0.08..0.42, and the general fade
			// runs from 0.58 to the end.
			float grow = smoothstep(MathHelper.func_76131_a(progress / 0.62F, 0.0F, 1.0F));
			float snap = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.08F) / 0.34F, 0.0F, 1.0F));
			float fade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.58F) / 0.42F, 0.0F, 1.0F));
			// Boosted 55% and capped at 1, then scaled by the fade.
			float visibleAlpha = Math.min(1.0F, alpha * fade * 1.55F);
			Vector3d center = new Vector3d(0.0D, 0.12D, 0.0D);
			// The ring spans 0.12r..1.0r.
			float ringRadius = r * (0.12F + grow * 0.88F);

			drawElectricRing(ms, arcLayer, hazeLayer, ringRadius, 0.066F - progress * 0.018F,
					visibleAlpha * (0.92F + snap * 0.38F));
			drawElectricRing(ms, arcLayer, hazeLayer, r * (0.06F + grow * 0.48F), 0.032F,
					visibleAlpha * snap * 1.08F);
			drawSegmentedGroundRing(ms, arcLayer, center.func_72441_c(0.0D, -0.04D, 0.0D), flatForward,
					ringRadius * 0.95F, 42, r * 0.12F, 0.080F, 238, 254, 255, alpha255(visibleAlpha * 0.72F));
			drawStaticForceSphereSurface(ms, hazeLayer, center.func_72441_c(0.0D, 0.16D, 0.0D),
					r * (0.16F + grow * 0.56F), 18, 36, 34, 116, 230, alpha255(visibleAlpha * 0.18F), seed ^ 0xA29,
					progress * 0.16F, -progress * 0.06F);

			// Crawlers start close in (0.08r..0.30r) and end at 0.38r plus up to 1.0r × grow, with
			// heights up to max(0.70, 0.22r).
			for (int index = 0; index < 28; index++) {
				double angle = random01(seed, index, 260.0D) * Math.PI * 2.0D;
				double startDistance = r * (0.08D + random01(seed, index, 261.0D) * 0.22D);
				double finalDistance = r * (0.38D + grow * (0.42D + random01(seed, index, 262.0D) * 0.58D));
				Vector3d from = center.func_178787_e(flatDirection((float) angle).func_186678_a(startDistance))
						.func_72441_c(0.0D, 0.04D + random01(seed, index, 263.0D) * 0.16D, 0.0D);
				Vector3d horizontal = flatDirection(
						(float) (angle + (random01(seed, index, 264.0D) - 0.5D) * 0.48D));
				Vector3d to = center.func_178787_e(horizontal.func_186678_a(finalDistance)).func_72441_c(0.0D,
						0.06D + random01(seed, index, 265.0D) * Math.max(0.70D, r * 0.22D), 0.0D);
				// Per-bolt brightness 0.46..1.04, raised further while snap is active.
				float local = visibleAlpha * (0.46F + (float) random01(seed, index, 266.0D) * 0.58F) * (0.76F + snap * 0.42F);
				drawResidualElectricBolt(ms, arcLayer, from, to,
						0.014F + (float) random01(seed, index, 267.0D) * 0.018F, seed ^ (index * 401), local);
			}

			// Upright bolts spread outward with grow, never closer than 24% of their full
			// distance.
			for (int index = 0; index < 10; index++) {
				double angle = random01(seed, index, 280.0D) * Math.PI * 2.0D;
				double distance = r * (0.22D + random01(seed, index, 281.0D) * 0.66D) * Math.max(0.24D, grow);
				Vector3d foot = center.func_178787_e(flatDirection((float) angle).func_186678_a(distance));
				Vector3d tip = foot.func_72441_c((random01(seed, index, 282.0D) - 0.5D) * 0.22D,
						0.44D + random01(seed, index, 283.0D) * Math.max(0.90D, r * 0.32D),
						(random01(seed, index, 284.0D) - 0.5D) * 0.22D);
				drawResidualElectricBolt(ms, arcLayer, foot, tip,
						0.018F + (float) random01(seed, index, 285.0D) * 0.016F, seed ^ (index * 431),
						visibleAlpha * 0.66F);
			}
		}

		/**
		 * Chain from the entity's origin to its end, via the shared overload.
		 */
		private static void renderLightningBallChain(LightningStyleVfxEntity.CustomEntity entity, float progress,
				float alpha, MatrixStack ms, IVertexBuilder arcLayer, IVertexBuilder hazeLayer) {
			Vector3d localEnd = entity.getEndVec().func_178788_d(entity.getOriginVec());
			renderLightningBallChain(localEnd, entity.getRadius(), entity.getVisualSeed(), progress, alpha, ms, arcLayer,
					hazeLayer);
		}
		/**
		 * Golden chain bolt between the origin and localEnd: a main bolt, a thinner parallel bolt,
		 * side branches, and a midpoint haze. Shared with renderLightningZap. A zero-length chain
		 * draws nothing.
		 */
		private static void renderLightningBallChain(Vector3d localEnd, float radius, int seed, float progress, float alpha, MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			if (localEnd.func_189985_c() < 1.0E-5) {
				return;
			}
			// The parallel bolt and branches hold until progress 0.1, then ease out over the rest.
			float snap = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.1F) / 0.9F, 0.0F, 1.0F));
			// The flash eases out over the first 45%, widening and brightening the main bolt early
			// on.
			float flash = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.45F, 0.0F, 1.0F));
			// Width scales with radius: for radius 1 it starts at 0.092 × 1.44 ≈ 0.132 and settles
			// at 0.081.
			float width = 0.092F * radius * (0.88F + flash * 0.56F);
			drawGoldenLayeredBolt(stack, arc, Vector3d.field_186680_a, localEnd, width, seed, alpha * (1.28F + flash * 0.58F));
			drawGoldenLayeredBolt(stack, arc, new Vector3d(0.0, 0.06, 0.0), localEnd.func_72441_c(0.0, -0.04, 0.0), width * 0.7F, seed ^ 21930, alpha * 0.82F * snap);
			// Branch count grows with radius: radius 1 gives 3 and radius 2.6 gives 5.
			int branches = 2 + Math.round(radius);
			for (int i = 0; i < branches; i++) {
				// Branch roots lie between 18% and 80% along the chain.
				double t = 0.18 + random01(seed, i, 500.0) * 0.62;
				Vector3d anchor = localEnd.func_186678_a(t);
				// Horizontal perpendicular to the chain. A vertical chain uses the (1,0,0)
				// fallback.
				Vector3d side = right(safeNormalize(localEnd, new Vector3d(0.0, 0.0, 1.0)));
				Vector3d lift = new Vector3d(0.0, 1.0, 0.0);
				// The sideways spread is ±0.425. The lift factor (random - 0.2) × 0.55 ranges
				// -0.11..0.44, so branches lean upward.
				Vector3d branch = side.func_186678_a((random01(seed, i, 501.0) - 0.5) * 0.85).func_178787_e(lift.func_186678_a((random01(seed, i, 502.0) - 0.2) * 0.55));
				drawGoldenLayeredBolt(stack, arc, anchor, anchor.func_178787_e(branch), width * 0.48F, seed ^ i * 97, alpha * snap * (0.44F + (float) random01(seed, i, 503.0) * 0.38F));
			}
			// The haze length grows with chain length, and its alpha follows the flash only.
			drawBillboard(stack, haze, localEnd.func_186678_a(0.5), 0.48F + (float) localEnd.func_72433_c() * 0.085F, 0.18F, 255, 244, 146, alpha255(alpha * flash * 0.18F));
		}

		/**
		 * Target shock sized by the entity radius, via the shared overload.
		 */
		private static void renderLightningBallTargetShock(LightningStyleVfxEntity.CustomEntity entity, float progress, float alpha, MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			renderLightningBallTargetShock(entity.getRadius(), entity.getVisualSeed(), progress, alpha, stack, arc, haze);
		}

		/**
		 * Golden shock around the local origin: haze quad, expanding ring and ten short bolts
		 * around the body. The radius is at least 0.38, so very small targets still show a
		 * readable burst.
		 */
		private static void renderLightningBallTargetShock(float rawRadius, int seed, float progress, float alpha, MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			float radius = Math.max(0.38F, rawRadius);
			float flash = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.62F, 0.0F, 1.0F));
			// Eases out over the whole progress, reaching 0 exactly at 1.
			float fade = 1.0F - smoothstep(progress);
			drawBillboard(stack, haze, new Vector3d(0.0, 0.12, 0.0), radius * (0.78F + progress * 0.26F), radius * (0.78F + progress * 0.26F), 255, 246, 150, alpha255(alpha * fade * 0.34F));
			drawHorizontalRing(stack, arc, radius * (0.26F + progress * 0.7F), 0.032F + flash * 0.022F, 255, 252, 178, alpha255(alpha * fade * 0.82F));
			for (int i = 0; i < 10; i++) {
				double angle = random01(seed, i, 520.0) * Math.PI * 2.0;
				// Bolt heights run from -0.55r to +0.90r, so bolts wrap the whole body rather than
				// only its top.
				double height = -radius * 0.55 + random01(seed, i, 521.0) * radius * 1.45;
				Vector3d from = new Vector3d(Math.cos(angle) * radius * 0.34, height, Math.sin(angle) * radius * 0.34);
				// Bolts run from 0.34r out to 0.62r..0.94r, turned 0.45 rad, with a vertical step
				// of up to ±0.25r.
				Vector3d to = new Vector3d(Math.cos(angle + 0.45) * radius * (0.62 + random01(seed, i, 522.0) * 0.32), height + (random01(seed, i, 523.0) - 0.5) * radius * 0.5, Math.sin(angle + 0.45) * radius * (0.62 + random01(seed, i, 524.0) * 0.32));
				drawGoldenLayeredBolt(stack, arc, from, to, 0.018F + flash * 0.02F, seed ^ i * 67, alpha * fade * (0.44F + flash * 0.5F));
			}
		}

		/**
		 * Kiba melee chain: a blue-white bolt bundle from origin to the hit point with many
		 * branches around its axis, glow nodes along it, an impact flash with rings at the end,
		 * and an arc cage there.
		 */
		private static void renderKibaMeleeChain(LightningStyleVfxEntity.CustomEntity entity, float progress,
				float alpha, MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			Vector3d localEnd = entity.getEndVec().func_178788_d(entity.getOriginVec());
			// A zero-length chain has no direction and draws nothing.
			if (localEnd.func_189985_c() < 1.0E-5) {
				return;
			}
			// Radius is at least 1, so widths and reaches never collapse for small hits.
			float radius = Math.max(1.0F, entity.getRadius());
			int seed = entity.getVisualSeed();
			Vector3d forward = safeNormalize(localEnd, new Vector3d(0.0, 0.0, 1.0));
			Vector3d side = right(forward);
			// up = forward × side completes the frame. For a vertical chain, side falls back to
			// (1,0,0) and up is still perpendicular.
			Vector3d up = safeNormalize(forward.func_72431_c(side), new Vector3d(0.0, 1.0, 0.0));
			// The flash eases out over 42% of progress. Hold stays full until 0.48 and eases out
			// by 1.
			float flash = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.42F, 0.0F, 1.0F));
			float hold = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.48F) / 0.52F, 0.0F, 1.0F));
			// A fast sine, 58 rad per unit of progress, with seed phase, keeps the secondary bolts
			// flickering in 0.68..1.0.
			float pulse = 0.84F + 0.16F * MathHelper.func_76126_a(progress * 58.0F + (seed & 15));
			float width = radius * (0.068F + flash * 0.034F);

			// The main bolt runs exactly origin to end. The two side bolts are offset sideways and
			// up so the bundle looks thick.
			drawKibaLayeredBolt(stack, arc, Vector3d.field_186680_a, localEnd, width, seed,
					alpha * hold * (1.18F + flash * 0.42F));
			drawKibaLayeredBolt(stack, arc, side.func_186678_a(radius * 0.055), localEnd.func_178787_e(up.func_186678_a(radius * 0.035)),
					width * 0.70F, seed ^ 0x35A7, alpha * hold * pulse * 0.92F);
			drawKibaLayeredBolt(stack, arc, up.func_186678_a(-radius * 0.045), localEnd.func_178787_e(side.func_186678_a(-radius * 0.050)),
					width * 0.62F, seed ^ 0x6C19, alpha * hold * (1.02F - pulse * 0.16F));

			// Branch count is 10 + round(3r): radius 1 gives 13 and radius 2 gives 16.
			int branches = 10 + Math.round(radius * 3.0F);
			for (int index = 0; index < branches; index++) {
				double along = 0.08 + random01(seed, index, 730.0) * 0.84;
				Vector3d anchor = localEnd.func_186678_a(along);
				double angle = random01(seed, index, 731.0) * Math.PI * 2.0;
				double reach = radius * (0.24 + random01(seed, index, 732.0) * 0.46);
				// The branch direction lies in the side/up plane, so branches stick out radially
				// around the chain axis.
				Vector3d branchDirection = side.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
				// Tips also slide up to ±0.09r along the chain.
				Vector3d tip = anchor.func_178787_e(branchDirection.func_186678_a(reach))
						.func_178787_e(forward.func_186678_a((random01(seed, index, 733.0) - 0.5) * radius * 0.18));
				drawKibaLayeredBolt(stack, arc, anchor, tip, width * (0.28F + (float) random01(seed, index, 734.0) * 0.22F),
						seed ^ index * 73_244_475, alpha * hold * pulse * (0.62F + (float) random01(seed, index, 735.0) * 0.42F));
			}

			// Four glow nodes at 20%, 40%, 60% and 80% of the chain.
			for (int node = 1; node <= 4; node++) {
				float nodeScale = radius * (0.18F + flash * 0.07F);
				drawBillboard(stack, haze, localEnd.func_186678_a(node / 5.0), nodeScale, nodeScale, 76, 190, 255,
						alpha255(alpha * hold * (0.18F + flash * 0.20F)));
			}

			// The impact haze and rings grow with eased progress, independent of the flash.
			float impactGrow = smoothstep(progress);
			drawBillboard(stack, haze, localEnd, radius * (0.72F + impactGrow * 0.34F),
					radius * (0.82F + impactGrow * 0.38F), 82, 198, 255, alpha255(alpha * (0.36F + flash * 0.42F)));
			drawContactFlash(stack, arc, localEnd, radius * (0.42F + flash * 0.22F), seed ^ 0x51C3,
					alpha * hold * (0.82F + flash * 0.44F));
			// The rings are drawn around their own origin, so the pose is moved to the hit point
			// between a push and a pop.
			stack.func_227860_a_();
			stack.func_227861_a_(localEnd.field_72450_a, localEnd.field_72448_b, localEnd.field_72449_c);
			drawHorizontalRing(stack, haze, radius * (0.26F + impactGrow * 0.78F), radius * 0.16F, 42, 142, 255,
					alpha255(alpha * hold * 0.34F));
			drawHorizontalRing(stack, arc, radius * (0.22F + impactGrow * 0.88F), radius * (0.036F + flash * 0.018F),
					190, 242, 255, alpha255(alpha * hold * (0.72F + flash * 0.28F)));
			stack.func_227865_b_();

			// Fourteen bolts around the hit point in the side/up plane, from 0.12r out to
			// 0.64r..1.16r, with a vertical shift of -0.59r..+0.76r.
			int cageArcs = 14;
			for (int index = 0; index < cageArcs; index++) {
				double angle = random01(seed, index, 750.0) * Math.PI * 2.0;
				double vertical = (random01(seed, index, 751.0) - 0.44) * radius * 1.35;
				Vector3d radial = side.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
				Vector3d from = localEnd.func_178787_e(radial.func_186678_a(radius * 0.12));
				Vector3d to = localEnd.func_178787_e(radial.func_186678_a(radius * (0.64 + random01(seed, index, 752.0) * 0.52)))
						.func_72441_c(0.0, vertical, 0.0);
				drawKibaLayeredBolt(stack, arc, from, to,
						width * (0.30F + (float) random01(seed, index, 753.0) * 0.20F),
						seed ^ index * 668_265_261, alpha * hold * (0.64F + flash * 0.48F));
			}
		}

		/**
		 * Golden field cast: haze and arc rings expanding to the radius, a glow quad 0.85 up, and
		 * 18 bolts fanning outward and upward.
		 */
		private static void renderLightningBallFieldCast(LightningStyleVfxEntity.CustomEntity entity, float progress, float alpha, MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze) {
			float radius = entity.getRadius();
			int seed = entity.getVisualSeed();
			float expand = smoothstep(progress);
			// Full until progress 0.52, then eased out.
			float fade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.52F) / 0.48F, 0.0F, 1.0F));
			float localAlpha = alpha * fade;
			drawHorizontalRing(stack, haze, radius * (0.16F + expand * 0.78F), 0.24F, 255, 246, 136, alpha255(localAlpha * 0.16F));
			drawHorizontalRing(stack, arc, radius * (0.14F + expand * 0.86F), 0.066F, 255, 252, 178, alpha255(localAlpha * 0.92F));
			drawBillboard(stack, haze, new Vector3d(0.0, 0.85, 0.0), radius * (0.30F + expand * 0.16F), radius * (0.30F + expand * 0.16F), 255, 250, 180, alpha255(localAlpha * 0.34F));
			for (int i = 0; i < 18; i++) {
				double angle = random01(seed, i, 540.0) * Math.PI * 2.0;
				double inner = radius * (0.08 + random01(seed, i, 541.0) * 0.22);
				// Inner ends are at 0.08r..0.30r. Outer ends reach 0.35r plus up to 0.88r ×
				// expand.
				double outer = radius * (0.35 + expand * (0.44 + random01(seed, i, 542.0) * 0.44));
				Vector3d from = flatDirection((float) angle).func_186678_a(inner).func_72441_c(0.0, 0.12 + random01(seed, i, 543.0) * 0.80, 0.0);
				Vector3d to = flatDirection((float) (angle + (random01(seed, i, 544.0) - 0.5) * 0.58)).func_186678_a(outer).func_72441_c(0.0, 0.18 + random01(seed, i, 545.0) * 1.35, 0.0);
				drawGoldenLayeredBolt(stack, arc, from, to, 0.020F + (float) random01(seed, i, 546.0) * 0.016F, seed ^ i * 109, localAlpha * 0.66F);
			}
		}

		/**
		 * Opaque core mass of several warped spheres. It shrinks instead of fading, because these
		 * spheres use alpha 255 in the render type with blending disabled.
		 */
		private static void drawSolidLightningImpactMass(MatrixStack stack, IVertexBuilder solidBody, Vector3d center,
				Vector3d flatForward, float radius, float expansion, float flash, float presence, int seed, float progress) {
			// Below 0.02 presence nothing is drawn.
			if (presence <= 0.02F) {
				return;
			}
			// Size scale drops from 1 to 0.36 as presence goes 1 to 0.
			float fadeScale = 0.36F + presence * 0.64F;
			float outerScale = (0.18F + expansion * 0.44F) * fadeScale;
			// Outer sphere up to 0.62r at full expansion, with a slowly scrolling surface.
			drawStaticForceSphereSurface(stack, solidBody, center, radius * outerScale, 22, 44,
					56, 190, 255, 255, seed ^ 0x076D, progress * 0.08F, -progress * 0.04F);
			drawStaticForceSphereSurface(stack, solidBody, center.func_72441_c(0.0, 0.035, 0.0),
					radius * (0.13F + expansion * 0.28F + flash * 0.04F) * fadeScale, 18, 36, 214, 252, 255, 255,
					seed ^ 0x0773, -progress * 0.12F, expansion * 0.06F);
			drawStaticForceSphereSurface(stack, solidBody,
					center.func_178787_e(flatForward.func_186678_a(0.10)).func_72441_c(0.0, 0.04, 0.0),
					radius * (0.08F + expansion * 0.16F + flash * 0.10F) * fadeScale, 14, 30, 250, 255, 255, 255,
					seed ^ 0x0779, progress * 0.24F, 0.0F);
			// Five small blobs scattered around the centre, pushed out with expansion and lifted
			// 0.015..0.135.
			for (int i = 0; i < 5; i++) {
				float angle = (float) (random01(seed, i, 201.0) * Math.PI * 2.0);
				Vector3d direction = rotateFlat(flatForward, angle);
				double offset = radius * (0.045 + random01(seed, i, 202.0) * 0.10) * expansion;
				double lift = 0.015 + random01(seed, i, 203.0) * 0.12;
				float scale = (0.07F + expansion * (0.08F + (float) random01(seed, i, 204.0) * 0.055F)) * fadeScale;
				// Green channel 210..247 gives each blob a slightly different tint.
				int green = 210 + (int) (random01(seed, i, 205.0) * 38.0);
				drawStaticForceSphereSurface(stack, solidBody,
						center.func_178787_e(direction.func_186678_a(offset)).func_72441_c(0.0, lift, 0.0),
						radius * scale, 12, 26, 36, green, 255, 255, seed ^ i * 53 + 1_931,
						progress * (0.07F + i * 0.018F), -progress * 0.04F);
			}
		}

		/**
		 * A flat double cone: 48 wedges, each a quad joining a point below the centre, two rim
		 * points and a point above. Radius ≤ 0.02 or alpha ≤ 0.01 draws nothing.
		 */
		private static void drawImpactFlashDisk(MatrixStack stack, IVertexBuilder builder, Vector3d center, float radius,
				float height, int r, int g, int b, float alpha) {
			if (radius <= 0.02F || alpha <= 0.01F) {
				return;
			}
			int segments = 48;
			Vector3d top = center.func_72441_c(0.0, height, 0.0);
			// The lower apex is 35% as far below as the upper one is above, so the disk bulges
			// upward.
			Vector3d bottom = center.func_72441_c(0.0, -height * 0.35, 0.0);
			for (int i = 0; i < segments; i++) {
				float startAngle = (float) i / segments * (float) (Math.PI * 2.0);
				float endAngle = (float) (i + 1) / segments * (float) (Math.PI * 2.0);
				Vector3d rimStart = center.func_72441_c(MathHelper.func_76134_b(startAngle) * radius, 0.0,
						MathHelper.func_76126_a(startAngle) * radius);
				Vector3d rimEnd = center.func_72441_c(MathHelper.func_76134_b(endAngle) * radius, 0.0,
						MathHelper.func_76126_a(endAngle) * radius);
				// Quad order is bottom, rim, top, next rim, so each wedge spans both apexes.
				addQuad(stack, builder, bottom, rimStart, top, rimEnd, r, g, b, alpha255(alpha));
			}
		}

		/**
		 * 34 blast streaks from near the centre outward, lengthening with expansion.
		 */
		private static void drawRadialBlastStreaks(MatrixStack stack, IVertexBuilder builder, Vector3d center,
				Vector3d flatForward, float radius, float expansion, float alpha, int seed, float progress) {
			if (alpha <= 0.01F) {
				return;
			}
			for (int i = 0; i < 34; i++) {
				float angle = (float) (random01(seed, i, 310.0) * Math.PI * 2.0);
				Vector3d direction = rotateFlat(flatForward, angle);
				double start = radius * (0.05 + random01(seed, i, 311.0) * 0.08);
				// Length is 0.70r..1.56r, scaled from 60% to 122% by expansion.
				double length = radius * (0.70 + random01(seed, i, 312.0) * 0.86) * (0.60 + expansion * 0.62);
				Vector3d from = center.func_178787_e(direction.func_186678_a(start)).func_72441_c(0.0,
						0.14 + random01(seed, i, 313.0) * 0.12, 0.0);
				Vector3d to = center.func_178787_e(direction.func_186678_a(length)).func_72441_c(0.0,
						0.18 + random01(seed, i, 314.0) * radius * 0.22, 0.0);
				drawLayeredBolt(stack, builder, from, to, 0.032F + (float) random01(seed, i, 315.0) * 0.028F,
						seed ^ i * 239, alpha * (0.70F + (float) random01(seed, i, 316.0) * 0.56F));
			}
		}
		/**
		 * Reports one texture per vfx type. Type 0 gives the first smoke frame, 1 and 2 the Kirin
		 * arc, 4 to 12 the clean light texture, and 3 and any other type the lightning arc.
		 */
		@Override
		public ResourceLocation func_110775_a(LightningStyleVfxEntity.CustomEntity entity) {
			int type = entity.getVfxType();
			if (type == 0)
				return PANTHER_SMOKE_0;
			if (type == 1 || type == 2)
				return KIRIN_ARC_TEXTURE;
			if (type == 3)
				return LIGHTNING_ARC_TEXTURE;
			if (type == 4
					|| type == 5
					|| type == 6
					|| type == 7
					|| type == 8
					|| type == 9
					|| type == 10
					|| type == 11
					|| type == 12)
				return CLEAN_LIGHT_TEXTURE;
			return LIGHTNING_ARC_TEXTURE;
		}

		/**
		 * 28 leaning upright spikes whose brightness follows the pulse argument, fade out after
		 * progress 0.70, and flicker quickly per spike.
		 */
		private static void drawElectricPressureSpikes(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d flatForward, float radius, float pulse, float alpha, int seed, float progress) {
			float localAlpha = alpha * pulse * (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.70F) / 0.30F, 0.0F, 1.0F)));
			if (localAlpha <= 0.01F)
				return;
			for (int i = 0; i < 28; i++) {
				float angle = (float) (random01(seed, i, 340.0) * Math.PI * 2.0);
				double distance = radius * (0.10 + random01(seed, i, 341.0) * 0.74);
				Vector3d foot = center.func_178787_e(rotateFlat(flatForward, angle).func_186678_a(distance)).func_72441_c(0.0, 0.08, 0.0);
				Vector3d lean = rotateFlat(flatForward, (float) (angle + (random01(seed, i, 342.0) - 0.5) * 0.75)).func_186678_a(0.10 + random01(seed, i, 343.0) * 0.28);
				// Height is 0.40 plus up to max(0.92, 0.38r).
				Vector3d tip = foot.func_178787_e(lean).func_72441_c(0.0, 0.40 + random01(seed, i, 344.0) * Math.max(0.92, radius * 0.38), 0.0);
				// Flicker runs 0.48..1.0 at 42 rad per unit of progress, with a per-spike phase.
				float flicker = 0.74F + 0.26F * MathHelper.func_76126_a(progress * 42.0F + (float) random01(seed, i, 347.0) * 6.2831855F);
				drawResidualElectricBolt(stack, builder, foot, tip, 0.018F + (float) random01(seed, i, 345.0) * 0.020F, seed ^ i * 257, localAlpha * flicker * (0.64F + (float) random01(seed, i, 346.0) * 0.54F));
			}
		}

		/**
		 * Twelve cage bands around the centre, each two bolts from one side over a raised midpoint
		 * to the opposite side. Bands rotate with progress and exist only between the fade-in and
		 * fade-out edges of the window.
		 */
		private static void drawElectricArcCage(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d flatForward, float radius, float expansion, float progress, float alpha, int seed) {
			// The window eases in over the first 8% of progress and out over 0.55..0.77.
			float window = (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.55F) / 0.22F, 0.0F, 1.0F))) * smoothstep(MathHelper.func_76131_a(progress / 0.08F, 0.0F, 1.0F));
			if (alpha <= 0.01F || window <= 0.01F)
				return;
			int bands = 12;
			for (int i = 0; i < bands; i++) {
				// Bands are spaced 30° apart plus up to 0.28 rad, and each turns at its own
				// 0.80..1.50 rad over the effect.
				float angle = (float) i / bands * 6.2831855F + (float) random01(seed, i, 370.0) * 0.28F + progress * (0.80F + (float) random01(seed, i, 371.0) * 0.70F);
				Vector3d side = rotateFlat(flatForward, angle);
				Vector3d tangent = rotateFlat(side, 1.5707964F);
				double cageRadius = radius * (0.22 + expansion * (0.35 + random01(seed, i, 372.0) * 0.12));
				Vector3d a = center.func_178787_e(side.func_186678_a(cageRadius)).func_72441_c(0.0, 0.18 + random01(seed, i, 373.0) * radius * 0.18, 0.0);
				Vector3d mid = center.func_178787_e(tangent.func_186678_a((random01(seed, i, 374.0) - 0.5) * cageRadius * 0.55)).func_72441_c(0.0, 0.44 + random01(seed, i, 375.0) * radius * 0.30, 0.0);
				// The far end lies on the opposite side at 82%..108% of the cage radius, so each
				// band crosses the centre.
				Vector3d b = center.func_178788_d(side.func_186678_a(cageRadius * (0.82 + random01(seed, i, 376.0) * 0.26))).func_72441_c(0.0, 0.16 + random01(seed, i, 377.0) * radius * 0.20, 0.0);
				float width = 0.020F + (float) random01(seed, i, 378.0) * 0.018F;
				float local = alpha * window * (0.56F + (float) random01(seed, i, 379.0) * 0.44F);
				drawResidualElectricBolt(stack, builder, a, mid, width, seed ^ i * 311, local);
				drawResidualElectricBolt(stack, builder, mid, b, width * 0.88F, seed ^ i * 337, local * 0.90F);
			}
		}

		/**
		 * 30 short crawling bolts inside the impact, active only during the aftershock window and
		 * gone by the end.
		 */
		private static void drawInnerStaticField(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d flatForward, float radius, float residual, float residualFade, float alpha, int seed, float progress) {
			// The aftershock ease times its fade, further cut over progress 0.85..1.
			float window = residual * residualFade * (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.85F) / 0.15F, 0.0F, 1.0F)));
			if (alpha <= 0.01F || window <= 0.01F)
				return;
			for (int i = 0; i < 30; i++) {
				float angle = (float) (random01(seed, i, 390.0) * Math.PI * 2.0 + progress * (0.90 + random01(seed, i, 391.0)));
				double startRadius = radius * (0.08 + random01(seed, i, 392.0) * 0.58);
				double length = radius * (0.05 + random01(seed, i, 393.0) * 0.18);
				Vector3d dir = rotateFlat(flatForward, angle);
				Vector3d bend = rotateFlat(dir, (float) ((random01(seed, i, 394.0) - 0.5) * 1.4));
				Vector3d from = center.func_178787_e(dir.func_186678_a(startRadius)).func_72441_c(0.0, 0.12 + random01(seed, i, 395.0) * radius * 0.18, 0.0);
				Vector3d to = center.func_178787_e(bend.func_186678_a(Math.min(radius * 0.76, startRadius + length))).func_72441_c(0.0, 0.14 + random01(seed, i, 396.0) * radius * 0.22, 0.0);
				// Flicker 0.10..1.0 at 54 rad per unit of progress.
				float flicker = 0.55F + 0.45F * MathHelper.func_76126_a(progress * 54.0F + (float) random01(seed, i, 397.0) * 6.2831855F);
				drawResidualElectricBolt(stack, builder, from, to, 0.010F + (float) random01(seed, i, 398.0) * 0.012F, seed ^ i * 353, alpha * window * flicker * 0.72F);
			}
		}
	}

	/**
	 * Flat ring of 56 quads at height 0.03 between radius ± width. Small radius, thin width or
	 * zero alpha draws nothing.
	 */
	private static void drawHorizontalRing(MatrixStack stack, IVertexBuilder builder, float radius, float width, int r, int g, int b, int a) {
		if (radius <= 0.02F || width <= 0.002F || a <= 0)
			return;
		int segments = 56;
		// The inner edge is at least 0.01, so wide bands become discs instead of turning inside
		// out.
		float inner = Math.max(0.01F, radius - width);
		float outer = radius + width;
		for (int i = 0; i < segments; i++) {
			float a0 = (float) i / segments * 6.2831855F;
			float a1 = (float) (i + 1) / segments * 6.2831855F;
			Vector3d p0 = new Vector3d(MathHelper.func_76134_b(a0) * inner, 0.03D, MathHelper.func_76126_a(a0) * inner);
			Vector3d p1 = new Vector3d(MathHelper.func_76134_b(a1) * inner, 0.03D, MathHelper.func_76126_a(a1) * inner);
			Vector3d p2 = new Vector3d(MathHelper.func_76134_b(a1) * outer, 0.03D, MathHelper.func_76126_a(a1) * outer);
			Vector3d p3 = new Vector3d(MathHelper.func_76134_b(a0) * outer, 0.03D, MathHelper.func_76126_a(a0) * outer);
			addQuad(stack, builder, p0, p1, p2, p3, r, g, b, a);
		}
	}

	/**
	 * Three ring layers at one radius: a wide haze band and two arc bands. Alpha bytes are alpha ×
	 * 46, 118 and 245, clamped.
	 */
	private static void drawElectricRing(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze, float radius, float coreWidth, float alpha) {
		if (radius <= 0.02F || alpha <= 0.01F)
			return;
		drawHorizontalRing(stack, haze, radius, coreWidth * 3.30F, 44, 124, 230, MathHelper.func_76125_a((int) (alpha * 46.0F), 0, 255));
		drawHorizontalRing(stack, arc, radius, coreWidth * 1.80F, 68, 184, 255, MathHelper.func_76125_a((int) (alpha * 118.0F), 0, 255));
		drawHorizontalRing(stack, arc, radius, coreWidth * 0.56F, 232, 252, 255, MathHelper.func_76125_a((int) (alpha * 245.0F), 0, 255));
	}

	/**
	 * Panther pulse spheres in the energy buffer, float colours: two base shells fading after
	 * 0.58, an echo shell growing from about 0.11 progress, and a faint outer shell from 0.42.
	 */
	private static void renderStaticForceImpactPulseSpheres(LightningStyleVfxEntity.CustomEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, float impactProgress, float radius, float baseAlpha) {
		IVertexBuilder energy = buffer.getBuffer(PANTHER_ENERGY_RENDER);
		// The centre sits at least 0.62 up, or 0.2r for large radii.
		Vector3d center = new Vector3d(0.0D, Math.max(0.62D, radius * 0.20D), 0.0D);
		float expansion = smoothstep(impactProgress);
		float impactFade = 1.0F - smoothstep(MathHelper.func_76131_a((impactProgress - 0.58F) / 0.42F, 0.0F, 1.0F));
		// The echo lags slightly: it starts from impactProgress ≈ 0.056 and completes at about
		// 0.98.
		float echoProgress = smoothstep(MathHelper.func_76131_a(impactProgress * 1.08F - 0.06F, 0.0F, 1.0F));
		float echoScale = STATIC_FORCE_IMPACT_ECHO_SCALE;
		float echoRadius = radius * (0.32F + echoProgress * echoScale);
		float outerRadius = radius * (0.52F + expansion * (echoScale * 1.14F));
		drawReiatsuSphereSurface(stack, energy, center, radius, 28, 56, PANTHER_BONE_R, PANTHER_BONE_G, PANTHER_BONE_B, baseAlpha * impactFade * 0.34F, impactProgress * 0.28F, expansion * 0.20F, FULL_LIGHT);
		drawReiatsuSphereSurface(stack, energy, center.func_72441_c(0.0D, 0.06D, 0.0D), radius * 0.92F, 24, 48, PANTHER_TEAL_R, PANTHER_TEAL_G, PANTHER_TEAL_B, baseAlpha * impactFade * 0.26F, -impactProgress * 0.22F, expansion * 0.12F, FULL_LIGHT);
		// Skipped until the echo's ease exceeds 0.01, at impactProgress of about 0.11.
		if (echoProgress > 0.01F) {
			float echoAlpha = baseAlpha * (1.0F - smoothstep(MathHelper.func_76131_a((impactProgress - 0.66F) / 0.34F, 0.0F, 1.0F)));
			drawReiatsuSphereSurface(stack, energy, center.func_72441_c(0.0D, 0.12D, 0.0D), echoRadius, 22, 44, 0.0656F, 0.49880F, 0.57040F, echoAlpha * 0.080F, impactProgress * 0.12F, -echoProgress * 0.14F, FULL_LIGHT);
		}
		// The outer shell exists only in the second half, fading as airDisplacement grows.
		if (impactProgress > 0.42F) {
			float airDisplacement = smoothstep(MathHelper.func_76131_a((impactProgress - 0.42F) / 0.58F, 0.0F, 1.0F));
			float outerAlpha = baseAlpha * (1.0F - airDisplacement) * 0.055F;
			drawReiatsuSphereSurface(stack, energy, center.func_72441_c(0.0D, 0.20D, 0.0D), outerRadius, 20, 44, 0.0496F, 0.39440F, 0.44640F, outerAlpha, -impactProgress * 0.08F, airDisplacement * 0.10F, FULL_LIGHT);
		}
	}

	/**
	 * Panther core flash: two shells that bloom over the first 28% and flare out by 34% of
	 * impactProgress.
	 */
	private static void renderStaticForceImpactCoreFlash(MatrixStack stack, IRenderTypeBuffer buffer, float impactProgress, float radius, float baseAlpha) {
		IVertexBuilder energy = buffer.getBuffer(PANTHER_ENERGY_RENDER);
		float flare = 1.0F - smoothstep(MathHelper.func_76131_a(impactProgress / 0.34F, 0.0F, 1.0F));
		float bloom = smoothstep(MathHelper.func_76131_a(impactProgress / 0.28F, 0.0F, 1.0F));
		if (flare <= 0.01F)
			return;
		Vector3d center = new Vector3d(0.0D, Math.max(0.42D, radius * 0.12D), 0.0D);
		drawReiatsuSphereSurface(stack, energy, center, radius * (0.12F + bloom * 0.36F), 16, 32, PANTHER_BONE_R, PANTHER_BONE_G, PANTHER_BONE_B, baseAlpha * flare * 0.72F, impactProgress * 0.30F, 0.0F, FULL_LIGHT);
		drawReiatsuSphereSurface(stack, energy, center.func_72441_c(0.0D, 0.04D, 0.0D), radius * (0.20F + bloom * 0.58F), 18, 36, PANTHER_TEAL_R, PANTHER_TEAL_G, PANTHER_TEAL_B, baseAlpha * flare * 0.46F, -impactProgress * 0.24F, bloom * 0.10F, FULL_LIGHT);
	}

	/**
	 * Panther ground compression: two irregular arcs and a rotating ring of ten sheets. They grow
	 * over ticks 0..8 and fade from tick 16 to the entity duration.
	 */
	private static void renderStaticForceImpactCoreCompression(LightningStyleVfxEntity.CustomEntity entity, MatrixStack stack, IRenderTypeBuffer buffer, Vector3d forward, Vector3d right, float age, float radius, float baseAlpha) {
		IVertexBuilder smoke0 = buffer.getBuffer(PANTHER_SMOKE_RENDER_0);
		IVertexBuilder smoke2 = buffer.getBuffer(PANTHER_SMOKE_RENDER_2);
		IVertexBuilder energy = buffer.getBuffer(PANTHER_ENERGY_RENDER);
		// phase with start 0 and end 8 gives age / 8, clamped.
		float grow = smoothstep(phase(age, 0, 8));
		// The fade end is the entity's duration, so longer effects keep the ring longer.
		float fade = 1.0F - smoothstep(phase(age, 16, entity.getDurationTicks()));
		if (grow <= 0.01F || fade <= 0.01F)
			return;
		int seed = entity.getVisualSeed();
		drawIrregularGroundArc(stack, smoke0, new Vector3d(0.0D, 0.030D, 0.0D), forward, seed, 501, radius * (0.30F + grow * 0.22F), 17, Math.max(0.46F, radius * 0.18F), 0.28F, PANTHER_BLACK_R, PANTHER_BLACK_G, PANTHER_BLACK_B, baseAlpha * fade * 0.26F, FULL_LIGHT, 0.22F);
		drawIrregularGroundArc(stack, energy, new Vector3d(0.0D, 0.070D, 0.0D), forward, seed, 523, radius * (0.18F + grow * 0.26F), 15, Math.max(0.38F, radius * 0.15F), 0.16F, PANTHER_TEAL_R, PANTHER_TEAL_G, PANTHER_TEAL_B, baseAlpha * fade * 0.32F, FULL_LIGHT, 0.187F);
		// Ring of ground sheets alternating between smoke and energy
		for (int i = 0; i < 10; i++) {
			// 0.628 rad is one tenth of a turn. The ring turns 0.03 rad per tick.
			float angle = i * 0.62831855F + age * 0.03F;
			Vector3d dir = rotateFlat(forward, angle);
			Vector3d tangent = rotateFlat(dir, 1.5707964F);
			Vector3d center = dir.func_186678_a(radius * (0.30F + grow * 0.36F)).func_72441_c(0.0D, 0.052D, 0.0D);
			// Sheets sit 0.30r..0.66r out, and each lies along the tangent, so the ring reads as a
			// band.
			drawGroundSheet(stack, i % 2 == 0 ? smoke2 : energy, center, tangent, dir, radius * 0.20F, 0.16F + grow * 0.06F, i % 2 == 0 ? PANTHER_BLACK_R : PANTHER_BONE_R, i % 2 == 0 ? PANTHER_BLACK_G : PANTHER_BONE_G, i % 2 == 0 ? PANTHER_BLACK_B : PANTHER_BONE_B, baseAlpha * fade * 0.18F, FULL_LIGHT);
		}
	}

    /**
     * Dust wall: 28 vertical smoke curtains across a ±0.72 rad arc facing forward. They rise and
     * move out over ticks 2..9 and fade from 14 to the duration.
     */
    private static void renderStaticForceDustWall(LightningStyleVfxEntity.CustomEntity entity, MatrixStack stack,
                                                  IRenderTypeBuffer buffer, Vector3d forward, float age,
                                                  float radius, float baseAlpha) {
        IVertexBuilder smoke1 = buffer.getBuffer(PANTHER_SMOKE_RENDER_1);
        IVertexBuilder smoke2 = buffer.getBuffer(PANTHER_SMOKE_RENDER_2);
        IVertexBuilder smoke3 = buffer.getBuffer(PANTHER_SMOKE_RENDER_3);
        float rise = smoothstep(LightningStyleVfxRenderer.phase(age, 2.0F, 9.0F));
        float fade = 1.0F - smoothstep(LightningStyleVfxRenderer.phase(age, 14.0F, (float)entity.getDurationTicks()));
        if (rise <= 0.01F || fade <= 0.01F) {
            return;
        }
        int seed = entity.getVisualSeed();
        for (int i = 0; i < 28; i++) {
            // Base angles step from -0.72 to +0.72 in 27 steps of 0.0533, each shifted up to
            // ±0.06.
            float angle = -0.72F + i * 0.053333335F + (randomUnit(seed, i, 101) - 0.5F) * 0.12F;
            Vector3d dir = rotateFlat(forward, angle);
            Vector3d tangent = rotateFlat(dir, 1.5707964F);
            // Distance grows with rise: 0.36r..0.94r at full rise, and zero at the start.
            float dist = radius * (0.36F + randomUnit(seed, i, 107) * 0.58F) * rise;
            Vector3d center = dir.func_186678_a((double)dist).func_72441_c(0.0, 0.22 + rise * 0.34, 0.0);
            // Width follows radius but is limited to 0.62..2.4 blocks.
            float width = MathHelper.func_76131_a(radius * (0.08F + randomUnit(seed, i, 109) * 0.08F), 0.62F, 2.4F);
            float height = 0.52F + rise * (0.55F + randomUnit(seed, i, 113) * 0.7F);
            // Curtains cycle through three smoke textures by index.
            IVertexBuilder builder = (i % 3 == 0) ? smoke1 : ((i % 3 == 1) ? smoke2 : smoke3);
            drawDustCurtain(stack, builder, center, tangent, width, height, PANTHER_DUST_R, PANTHER_DUST_G, PANTHER_DUST_B, baseAlpha * fade * (0.11F + rise * 0.08F), FULL_LIGHT);
        }
    }

    /**
     * Residual Panther electricity from tick 12: three drifting energy rings, 44 crawling ground
     * bolts and 18 leaning upright bolts. All fade over the last 10 ticks, and tiny radii draw
     * nothing.
     */
    private static void renderStaticForceResidualElectricity(LightningStyleVfxEntity.CustomEntity entity,
                                                             MatrixStack stack, IRenderTypeBuffer buffer,
                                                             Vector3d forward, Vector3d right, float age,
                                                             float radius, float baseAlpha) {
        // Eases in over ticks 12..20.
        float residual = smoothstep(LightningStyleVfxRenderer.phase(age, 12.0F, 20.0F));
        float fade = 1.0F - smoothstep(LightningStyleVfxRenderer.phase(age, entity.getDurationTicks() - 10.0F, entity.getDurationTicks()));
        float alpha = baseAlpha * residual * fade;
        if (alpha <= 0.01F || radius <= 0.1F) {
            return;
        }
        IVertexBuilder energy = buffer.getBuffer(PANTHER_ENERGY_RENDER);
        int seed = entity.getVisualSeed();
        Vector3d baseForward = safeNormalize(forward, new Vector3d(0.0, 0.0, 1.0));
        for (int ring = 0; ring < 3; ring++) {
            // Drift wraps 0..1, so each ring expands, fades and starts small again. Age 20, ring 0
            // and a random value of 0.3 give drift 0.8, radius 0.716r and ringFade about 0.10.
            float drift = (float)((age * (0.025 + ring * 0.006) + LightningStyleVfxRenderer.random01(seed, ring, 631.0)) % 1.0);
            float ringRadius = radius * (0.30F + drift * (0.52F + ring * 0.08F));
            float ringFade = 1.0F - smoothstep(drift);
            drawIrregularGroundArc(stack, energy, new Vector3d(0.0, 0.076 + ring * 0.018, 0.0),
                    baseForward, seed ^ ring * 97, 641 + ring * 11,
                    ringRadius, 18 + ring * 4, radius * (0.075F + ring * 0.012F),
                    0.052F + ring * 0.012F, 0.82F, 0.98F, 1.0F,
                    alpha * ringFade * 0.46F, FULL_LIGHT, 0.34F);
        }
        for (int i = 0; i < 44; i++) {
            // Per-bolt flicker in 0.08..1.0 at its own rate and phase.
            float flicker = 0.54F + 0.46F * MathHelper.func_76126_a(age * (0.52F + (float)LightningStyleVfxRenderer.random01(seed, i, 653.0) * 0.42F) + (float)LightningStyleVfxRenderer.random01(seed, i, 654.0) * 6.2831855F);
            // Bolts below 0.28 are skipped, so they vanish briefly instead of only dimming.
            if (flicker < 0.28F) {
                continue;
            }
            double angle = LightningStyleVfxRenderer.random01(seed, i, 661.0) * Math.PI * 2.0 + age * (0.012 + LightningStyleVfxRenderer.random01(seed, i, 662.0) * 0.018);
            double startRadius = radius * (0.10 + LightningStyleVfxRenderer.random01(seed, i, 663.0) * 0.74);
            double length = radius * (0.06 + LightningStyleVfxRenderer.random01(seed, i, 664.0) * 0.19);
            double bend = (LightningStyleVfxRenderer.random01(seed, i, 665.0) - 0.5) * 1.15;
            // Bolts circle slowly, with their angle rising by 0.012..0.030 rad per tick.
            Vector3d from = LightningStyleVfxRenderer.flatDirection((float)angle).func_186678_a(startRadius).func_72441_c(0.0, 0.09 + LightningStyleVfxRenderer.random01(seed, i, 666.0) * 0.10, 0.0);
            Vector3d to = LightningStyleVfxRenderer.flatDirection((float)(angle + bend)).func_186678_a(Math.min(radius * 0.96, startRadius + length)).func_72441_c(0.0, 0.10 + LightningStyleVfxRenderer.random01(seed, i, 667.0) * 0.14, 0.0);
            drawResidualElectricBolt(stack, energy, from, to, 0.010F + (float)LightningStyleVfxRenderer.random01(seed, i, 668.0) * 0.016F,
                    seed ^ i * 173, alpha * flicker * 0.74F);
        }
        for (int i = 0; i < 18; i++) {
            // Upright bolts flicker in -0.08..1.0 and are skipped below 0.22.
            float flicker = 0.46F + 0.54F * MathHelper.func_76126_a(age * (0.66F + (float)LightningStyleVfxRenderer.random01(seed, i, 681.0) * 0.55F) + (float)LightningStyleVfxRenderer.random01(seed, i, 682.0) * 6.2831855F);
            if (flicker < 0.22F) {
                continue;
            }
            double angle = LightningStyleVfxRenderer.random01(seed, i, 691.0) * Math.PI * 2.0;
            double distance = radius * (0.12 + LightningStyleVfxRenderer.random01(seed, i, 692.0) * 0.70);
            double height = 0.34 + LightningStyleVfxRenderer.random01(seed, i, 693.0) * Math.max(0.8, radius * 0.22);
            Vector3d center = LightningStyleVfxRenderer.flatDirection((float)angle).func_186678_a(distance).func_72441_c(0.0, height, 0.0);
            Vector3d lean = rotateFlat(baseForward, (float)(angle * 0.25 + LightningStyleVfxRenderer.random01(seed, i, 694.0) * 0.8)).func_186678_a(0.16 + LightningStyleVfxRenderer.random01(seed, i, 695.0) * 0.42);
            drawResidualElectricBolt(stack, energy, center.func_178788_d(lean).func_178786_a(0.0, 0.12, 0.0),
                    center.func_178787_e(lean).func_72441_c(0.0, 0.18 + LightningStyleVfxRenderer.random01(seed, i, 696.0) * 0.42, 0.0),
                    0.014F + (float)LightningStyleVfxRenderer.random01(seed, i, 697.0) * 0.018F, seed ^ i * 211, alpha * flicker * 0.62F);
        }
    }

    /**
     * Three jagged layers from wide blue to thin white. Each layer's seed is xored differently, so
     * the layers zigzag apart and look frayed.
     */
    private static void drawResidualElectricBolt(MatrixStack stack, IVertexBuilder builder, Vector3d from,
                                                 Vector3d to, float width, int seed, float alpha) {
        drawJaggedBolt(stack, builder, from, to, width * 3.2F, seed, 30, 150, 255, MathHelper.func_76125_a((int)(alpha * 92.0F), 0, 255));
        drawJaggedBolt(stack, builder, from, to, width * 1.35F, seed ^ 0x2F, 118, 222, 255, MathHelper.func_76125_a((int)(alpha * 176.0F), 0, 255));
        drawJaggedBolt(stack, builder, from, to, width * 0.55F, seed ^ 0x53, 235, 252, 255, MathHelper.func_76125_a((int)(alpha * 250.0F), 0, 255));
    }

    /**
     * Same timeline as the float pulse-sphere helper above, written to separate arc and haze
     * buffers with int colours and noise-warped shells, plus an extra haze shell.
     */
    private static void renderStaticForceImpactPulseSpheres(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze,
                                                            float impactProgress, float radius, float baseAlpha,
                                                            int seed) {
        Vector3d center = new Vector3d(0.0, Math.max(0.62, radius * 0.20), 0.0);
        float expansion = smoothstep(impactProgress);
        float impactFade = 1.0F - smoothstep(MathHelper.func_76131_a((impactProgress - 0.58F) / 0.42F, 0.0F, 1.0F));
        float echoProgress = smoothstep(MathHelper.func_76131_a(impactProgress * 1.08F - 0.06F, 0.0F, 1.0F));
        float echoRadius = radius * (0.32F + echoProgress * 1.28F);
        // 1.4591999 is 1.28 × 1.14, matching the growth of the float variant's outer sphere.
        float outerRadius = radius * (0.52F + expansion * 1.4591999F);

        drawStaticForceSphereSurface(stack, arc, center, radius,
                28, 56, 232, 252, 255,
                alpha255(baseAlpha * impactFade * 0.34F), seed ^ 0x2BD,
                impactProgress * 0.28F, expansion * 0.20F);
        drawStaticForceSphereSurface(stack, arc, center.func_72441_c(0.0, 0.06, 0.0), radius * 0.92F,
                24, 48, 82, 205, 255,
                alpha255(baseAlpha * impactFade * 0.30F), seed ^ 0x2CF,
                -impactProgress * 0.22F, expansion * 0.12F);
        drawStaticForceSphereSurface(stack, haze, center.func_72441_c(0.0, 0.02, 0.0), radius * 1.04F,
                22, 44, 12, 42, 110,
                alpha255(baseAlpha * impactFade * 0.18F), seed ^ 0x2DD,
                impactProgress * 0.12F, -expansion * 0.08F);

        if (echoProgress > 0.01F) {
            float echoAlpha = baseAlpha * (1.0F - smoothstep(MathHelper.func_76131_a((impactProgress - 0.66F) / 0.34F, 0.0F, 1.0F)));
            drawStaticForceSphereSurface(stack, arc, center.func_72441_c(0.0, 0.12, 0.0), echoRadius,
                    22, 44, 70, 190, 255,
                    alpha255(echoAlpha * 0.11F), seed ^ 0x2EF,
                    impactProgress * 0.12F, -echoProgress * 0.14F);
        }
        if (impactProgress > 0.42F) {
            float airDisplacement = smoothstep(MathHelper.func_76131_a((impactProgress - 0.42F) / 0.58F, 0.0F, 1.0F));
            float outerAlpha = baseAlpha * (1.0F - airDisplacement) * 0.07F;
            drawStaticForceSphereSurface(stack, haze, center.func_72441_c(0.0, 0.20, 0.0), outerRadius,
                    20, 44, 26, 82, 180,
                    alpha255(outerAlpha), seed ^ 0x301,
                    -impactProgress * 0.08F, airDisplacement * 0.10F);
        }
    }

    /**
     * Int-colour core flash with an extra haze shell, on the same flare and bloom timing as the
     * float variant.
     */
    private static void renderStaticForceImpactCoreFlash(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze,
                                                         float impactProgress, float radius, float baseAlpha,
                                                         int seed) {
        float flare = 1.0F - smoothstep(MathHelper.func_76131_a(impactProgress / 0.34F, 0.0F, 1.0F));
        float bloom = smoothstep(MathHelper.func_76131_a(impactProgress / 0.28F, 0.0F, 1.0F));
        if (flare <= 0.01F) {
            return;
        }
        Vector3d center = new Vector3d(0.0, Math.max(0.42, radius * 0.12), 0.0);
        drawStaticForceSphereSurface(stack, arc, center, radius * (0.12F + bloom * 0.36F),
                16, 32, 236, 252, 255,
                alpha255(baseAlpha * flare * 0.82F), seed ^ 0x313,
                impactProgress * 0.30F, 0.0F);
        drawStaticForceSphereSurface(stack, arc, center.func_72441_c(0.0, 0.04, 0.0), radius * (0.20F + bloom * 0.58F),
                18, 36, 74, 198, 255,
                alpha255(baseAlpha * flare * 0.52F), seed ^ 0x329,
                -impactProgress * 0.24F, bloom * 0.10F);
        drawStaticForceSphereSurface(stack, haze, center.func_72441_c(0.0, 0.02, 0.0), radius * (0.28F + bloom * 0.68F),
                16, 34, 16, 52, 130,
                alpha255(baseAlpha * flare * 0.22F), seed ^ 0x337,
                impactProgress * 0.12F, -bloom * 0.08F);
    }

    /**
     * Int-colour compression on a fixed 16..30 tick fade, with added segmented rings. Odd sheets
     * go to the arc buffer and even ones to haze.
     */
    private static void renderStaticForceImpactCoreCompression(MatrixStack stack, IVertexBuilder arc,
                                                               IVertexBuilder haze, Vector3d forward,
                                                               Vector3d right, float age, float radius,
                                                               float baseAlpha, int seed) {
        float grow = smoothstep(LightningStyleVfxRenderer.phase(age, 0.0F, 8.0F));
        float fade = 1.0F - smoothstep(LightningStyleVfxRenderer.phase(age, 16.0F, 30.0F));
        if (grow <= 0.01F || fade <= 0.01F) {
            return;
        }
        drawIrregularGroundArc(stack, haze, new Vector3d(0.0, 0.030, 0.0),
                forward, seed, 501, radius * (0.30F + grow * 0.22F), 17,
                Math.max(0.46F, radius * 0.18F), 0.28F, 8, 24, 58,
                alpha255(baseAlpha * fade * 0.30F), 0.22F);
        drawIrregularGroundArc(stack, arc, new Vector3d(0.0, 0.070, 0.0),
                forward, seed, 523, radius * (0.18F + grow * 0.26F), 15,
                Math.max(0.38F, radius * 0.15F), 0.16F, 86, 205, 255,
                alpha255(baseAlpha * fade * 0.40F), 0.187F);
        drawSegmentedGroundRing(stack, haze, new Vector3d(0.0, 0.035, 0.0), forward, radius * (0.26F + grow * 0.64F),
                34, Math.max(0.48F, radius * 0.17F), 0.22F,
                13, 35, 72, alpha255(baseAlpha * fade * 0.16F));
        drawSegmentedGroundRing(stack, arc, new Vector3d(0.0, 0.080, 0.0), forward, radius * (0.18F + grow * 0.72F),
                38, Math.max(0.36F, radius * 0.13F), 0.12F,
                232, 252, 255, alpha255(baseAlpha * fade * 0.30F));

        for (int i = 0; i < 10; i++) {
            float angle = i * 0.62831855F + age * 0.03F;
            Vector3d dir = rotateFlat(forward, angle);
            Vector3d tangent = rotateFlat(dir, 1.5707964F);
            Vector3d center = dir.func_186678_a((double)(radius * (0.30F + grow * 0.36F))).func_72441_c(0.0, 0.052, 0.0);
            boolean hot = (i % 2) != 0;
            drawGroundSheet(stack, hot ? arc : haze, center, tangent, dir, radius * 0.20F,
                    0.16F + grow * 0.06F,
                    hot ? 232 : 10, hot ? 252 : 34, hot ? 255 : 88,
                    alpha255(baseAlpha * fade * (hot ? 0.26F : 0.18F)));
        }
    }

    /**
     * Arc and haze pressure wall with the same layout as the dust wall. Every fourth curtain is
     * bright and goes to the arc buffer.
     */
    private static void renderStaticForcePressureWall(MatrixStack stack, IVertexBuilder arc, IVertexBuilder haze,
                                                      Vector3d forward, float age, float radius, float baseAlpha,
                                                      int seed) {
        float rise = smoothstep(phase(age, 2.0F, 9.0F));
        float fade = 1.0F - smoothstep(phase(age, 14.0F, 30.0F));
        if (rise <= 0.01F || fade <= 0.01F) {
            return;
        }
        for (int i = 0; i < 28; i++) {
            float angle = -0.72F + i * 0.053333335F + ((float)random01(seed, i, 101.0) - 0.5F) * 0.12F;
            Vector3d dir = rotateFlat(forward, angle);
            Vector3d tangent = rotateFlat(dir, 1.5707964F);
            float distance = radius * (0.36F + (float)random01(seed, i, 107.0) * 0.58F) * rise;
            Vector3d center = dir.func_186678_a((double)distance).func_72441_c(0.0, 0.22 + rise * 0.34, 0.0);
            float width = MathHelper.func_76131_a(radius * (0.08F + (float)random01(seed, i, 109.0) * 0.08F), 0.62F, 2.4F);
            float height = 0.52F + rise * (0.55F + (float)random01(seed, i, 113.0) * 0.70F);
            boolean bright = i % 4 == 0;
            drawStaticForcePressureCurtain(stack, bright ? arc : haze, center, tangent, width, height,
                    bright ? 180 : 10, bright ? 235 : 32, bright ? 255 : 82,
                    alpha255(baseAlpha * fade * (bright ? 0.14F + rise * 0.10F : 0.11F + rise * 0.08F)));
        }
    }

    /**
     * Noise-warped sphere of quads with scrolling UVs. Latitude runs from the top (phi 0) to the
     * bottom, at least 10 bands and 16 slices, and equator bands are drawn more opaque than polar
     * ones.
     */
    private static void drawStaticForceSphereSurface(MatrixStack stack, IVertexBuilder builder, Vector3d center,
                                                     float radius, int latSegments, int lonSegments,
                                                     int r, int g, int b, int alpha, int seed,
                                                     float uScroll, float vScroll) {
        if (radius <= 0.001F || alpha <= 0) {
            return;
        }
        // The minimum counts keep coarse requests from turning into a faceted blob.
        int safeLat = Math.max(10, latSegments);
        int safeLon = Math.max(16, lonSegments);
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        for (int lat = 0; lat < safeLat; lat++) {
            float v0 = (float)lat / (float)safeLat;
            float v1 = (float)(lat + 1) / (float)safeLat;
            float phi0 = v0 * 3.1415927F;
            float phi1 = v1 * 3.1415927F;
            float mid = ((float)lat + 0.5F) / (float)safeLat;
            // Fill runs from 0.72 at the poles to 1.0 at the equator. With 10 bands, band 0 has
            // mid 0.05 and fill 0.748.
            float latitudeFill = 0.72F + (1.0F - Math.abs(mid * 2.0F - 1.0F)) * 0.28F;
            int localAlpha = MathHelper.func_76125_a((int)(alpha * latitudeFill), 0, 255);
            for (int lon = 0; lon < safeLon; lon++) {
                float u0 = (float)lon / (float)safeLon;
                float u1 = (float)(lon + 1) / (float)safeLon;
                float theta0 = u0 * 6.2831855F;
                float theta1 = u1 * 6.2831855F;
                // Each corner uses its own lat/lon index, so quads sharing an edge compute the
                // same warped vertex and leave no cracks.
                Vector3d p00 = staticForceSpherePoint(radius, phi0, theta0, seed, lat, lon, uScroll);
                Vector3d p10 = staticForceSpherePoint(radius, phi1, theta0, seed, lat + 1, lon, uScroll);
                Vector3d p11 = staticForceSpherePoint(radius, phi1, theta1, seed, lat + 1, lon + 1, uScroll);
                Vector3d p01 = staticForceSpherePoint(radius, phi0, theta1, seed, lat, lon + 1, uScroll);
                // The scroll offsets move the UVs, so a textured surface slides while the shape
                // holds still.
                addSphereVertex(builder, matrix, normal, center, p00, u0 + uScroll, v0 + vScroll, r, g, b, localAlpha);
                addSphereVertex(builder, matrix, normal, center, p10, u0 + uScroll, v1 + vScroll, r, g, b, localAlpha);
                addSphereVertex(builder, matrix, normal, center, p11, u1 + uScroll, v1 + vScroll, r, g, b, localAlpha);
                addSphereVertex(builder, matrix, normal, center, p01, u1 + uScroll, v0 + vScroll, r, g, b, localAlpha);
            }
        }
    }

    /**
     * Point on a sphere with y = cos(phi), its radius warped by ±2.8% from a sine of theta, the
     * latitude index, the scroll phase and the seed's low nine bits.
     */
    private static Vector3d staticForceSpherePoint(float radius, float phi, float theta, int seed, int lat, int lon,
                                                   float warpPhase) {
        double sinPhi = Math.sin(phi);
        // Theta is multiplied by 3, a whole number, so theta = 0 and theta = 2π give the same
        // noise and the seam closes.
        float noise = MathHelper.func_76126_a(theta * 3.0F + lat * 0.62F + warpPhase * 5.0F + (seed & 0x1FF) * 0.012F) * 0.028F;
        float warped = radius * (1.0F + noise);
        return new Vector3d(Math.cos(theta) * sinPhi * warped, Math.cos(phi) * warped, Math.sin(theta) * sinPhi * warped);
    }

    /**
     * Writes one sphere vertex. The normal points out from the centre, with an up fallback for a
     * zero offset.
     */
    private static void addSphereVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d center,
                                        Vector3d localPoint, float u, float v, int r, int g, int b, int alpha) {
        Vector3d normalVec = safeNormalize(localPoint, new Vector3d(0.0, 1.0, 0.0));
        addVertex(builder, matrix, normal, center.func_178787_e(localPoint), u, v, r, g, b, alpha,
                (float)normalVec.field_72450_a, (float)normalVec.field_72448_b, (float)normalVec.field_72449_c);
    }

	/**
	 * Vertical quad along `horizontal`, extending 35% of the height below the centre and 65%
	 * above.
	 */
	private static void drawStaticForcePressureCurtain(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d horizontal, float width,
			float height, int red, int green, int blue, int alpha) {
		if (alpha <= 0 || width <= 0.01F || height <= 0.01F)
			return;
		Vector3d offset = safeNormalize(horizontal, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(width * 0.5D);
		Vector3d base = center.func_178786_a(0.0D, height * 0.35D, 0.0D);
		Vector3d top = center.func_72441_c(0.0D, height * 0.65D, 0.0D);
		addQuad(matrixStack, buffer, base.func_178788_d(offset), base.func_178787_e(offset), top.func_178787_e(offset), top.func_178788_d(offset), red, green,
				blue, alpha);
	}

	/**
	 * Maps 0..1 alpha to a byte: 0.5 gives 127, and values above 1 clamp to 255.
	 */
	private static int alpha255(float alpha) {
		return MathHelper.func_76125_a((int) (alpha * 255.0F), 0, 255);
	}

	/**
	 * Float-colour ring of ground sheets. Unlike the int overload, it draws every segment and
	 * keeps whatever light the caller passes.
	 */
	private static void drawSegmentedGroundRing(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d forward, float radius, int segments,
			float segmentLength, float segmentWidth, float red, float green, float blue, float alpha, int packedLight) {
		if (alpha <= 0.003F || segments <= 0)
			return;

		float safeRadius = Math.max(0.0F, radius);
		for (int i = 0; i < segments; i++) {
			float angle = i * 6.2831855F / segments;
			Vector3d direction = rotateFlat(forward, angle);
			Vector3d tangent = rotateFlat(direction, 1.5707964F);
			Vector3d segmentCenter = center.func_178787_e(direction.func_186678_a(safeRadius));
			drawGroundSheet(matrixStack, buffer, segmentCenter, tangent, direction, segmentLength, segmentWidth, red, green, blue, alpha, packedLight);
		}
	}

	/**
	 * Float-colour irregular arc. The jitter matches the int overload, except randomUnit replaces
	 * random01 and the alpha is left as a float.
	 */
	private static void drawIrregularGroundArc(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d forward, int seed, int salt, float radius,
			int arcs, float segmentLength, float segmentWidth, float red, float green, float blue, float alpha, int packedLight, float breakup) {
		if (alpha <= 0.003F || arcs <= 0)
			return;

		float safeBreakup = Math.max(0.0F, breakup);
		for (int i = 0; i < arcs; i++) {
			float baseAngle = i * 6.2831855F / arcs;
			// The angle jitter is ±1.3 × breakup rad. With breakup 0.22 that is ±0.286.
			float angle = baseAngle + (randomUnit(seed, i, salt) - 0.5F) * safeBreakup * 2.6F;
			float radialScale = 1.0F + (randomUnit(seed, i, salt + 3) - 0.5F) * safeBreakup;
			float lengthScale = 0.75F + randomUnit(seed, i, salt + 7) * 0.62F;
			float widthScale = 0.78F + randomUnit(seed, i, salt + 11) * 0.56F;
			float localAlpha = alpha * (0.7F + randomUnit(seed, i, salt + 13) * 0.45F);
			Vector3d direction = rotateFlat(forward, angle);
			Vector3d tangent = rotateFlat(direction, 1.5707964F + (randomUnit(seed, i, salt + 17) - 0.5F) * 0.18F);
			Vector3d arcCenter = center.func_178787_e(direction.func_186678_a(radius * radialScale))
					.func_72441_c(0.0D, (randomUnit(seed, i, salt + 19) - 0.5D) * 0.035D, 0.0D);
			drawGroundSheet(matrixStack, buffer, arcCenter, tangent, direction, segmentLength * lengthScale, segmentWidth * widthScale, red, green, blue, localAlpha,
					packedLight);
		}
	}

	/**
	 * Smooth sphere with float colours and a caller-given light. The surface has no noise. UV
	 * offsets slide the texture.
	 */
	private static void drawReiatsuSphereSurface(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, float radius, int latSegments, int lonSegments,
			float red, float green, float blue, float alpha, float uOffset, float vOffset, int packedLight) {
		if (alpha <= 0.003F || radius <= 0.001F)
			return;

		int safeLat = Math.max(10, latSegments);
		int safeLon = Math.max(16, lonSegments);
		MatrixStack.Entry entry = matrixStack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();

		for (int lat = 0; lat < safeLat; lat++) {
			float v0 = lat / (float) safeLat;
			float v1 = (lat + 1) / (float) safeLat;
			float phi0 = v0 * 3.1415927F;
			float phi1 = v1 * 3.1415927F;
			for (int lon = 0; lon < safeLon; lon++) {
				float u0 = lon / (float) safeLon;
				float u1 = (lon + 1) / (float) safeLon;
				float theta0 = u0 * 6.2831855F;
				float theta1 = u1 * 6.2831855F;
				Vector3d p00 = reiatsuSpherePoint(radius, phi0, theta0);
				Vector3d p10 = reiatsuSpherePoint(radius, phi1, theta0);
				Vector3d p11 = reiatsuSpherePoint(radius, phi1, theta1);
				Vector3d p01 = reiatsuSpherePoint(radius, phi0, theta1);
				sphereVertex(buffer, matrix, normal, center, p00, u0 + uOffset, v0 + vOffset, red, green, blue, alpha, packedLight);
				sphereVertex(buffer, matrix, normal, center, p10, u0 + uOffset, v1 + vOffset, red, green, blue, alpha, packedLight);
				sphereVertex(buffer, matrix, normal, center, p11, u1 + uOffset, v1 + vOffset, red, green, blue, alpha, packedLight);
				sphereVertex(buffer, matrix, normal, center, p01, u1 + uOffset, v0 + vOffset, red, green, blue, alpha, packedLight);
			}
		}
	}

	/**
	 * Plain sphere point with y = cos(phi), so the top is at phi 0.
	 */
	private static Vector3d reiatsuSpherePoint(float radius, float phi, float theta) {
		double sinPhi = Math.sin(phi);
		return new Vector3d(Math.cos(theta) * sinPhi * radius, Math.cos(phi) * radius, Math.sin(theta) * sinPhi * radius);
	}

	/**
	 * Float-colour sphere vertex whose normal points outward from the centre.
	 */
	private static void sphereVertex(IVertexBuilder buffer, Matrix4f matrix, Matrix3f normal, Vector3d center, Vector3d localPoint, float u, float v, float red,
			float green, float blue, float alpha, int packedLight) {
		Vector3d normalVec = safeNormalize(localPoint, new Vector3d(0.0D, 1.0D, 0.0D));
		vertex(buffer, matrix, normal, center.func_178787_e(localPoint), u, v, red, green, blue, alpha, packedLight, (float) normalVec.field_72450_a,
				(float) normalVec.field_72448_b, (float) normalVec.field_72449_c);
	}

	/**
	 * Float-colour flat sheet. Alpha ≤ 0.003 draws nothing.
	 */
	private static void drawGroundSheet(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d forward, Vector3d right, float length,
			float width, float red, float green, float blue, float alpha, int packedLight) {
		if (alpha <= 0.003F)
			return;
		drawSheet(matrixStack, buffer, center, forward, right, length, width, red, green, blue, alpha, packedLight);
	}

	/**
	 * Float-colour upright sheet: the second axis is world up.
	 */
	private static void drawVerticalSheet(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d forward, float width, float height, float red,
			float green, float blue, float alpha, int packedLight) {
		if (alpha <= 0.003F)
			return;
		drawSheet(matrixStack, buffer, center, forward, new Vector3d(0.0D, 1.0D, 0.0D), width, height, red, green, blue, alpha, packedLight);
	}

	/**
	 * Quad centred on `center` with half-extents along two normalized axes. The normal is always
	 * up, whatever the orientation.
	 */
	private static void drawSheet(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d axisA, Vector3d axisB, float length, float width,
			float red, float green, float blue, float alpha, int packedLight) {
		if (alpha <= 0.003F)
			return;
		Vector3d a = safeNormalize(axisA, new Vector3d(0.0D, 0.0D, 1.0D)).func_186678_a(length * 0.5D);
		Vector3d b = safeNormalize(axisB, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(width * 0.5D);
		Vector3d p00 = center.func_178788_d(b).func_178788_d(a);
		Vector3d p10 = center.func_178787_e(b).func_178788_d(a);
		Vector3d p11 = center.func_178787_e(b).func_178787_e(a);
		Vector3d p01 = center.func_178788_d(b).func_178787_e(a);
		drawQuad(matrixStack, buffer, p00, p10, p11, p01, red, green, blue, alpha, packedLight, 0.0F, 1.0F, 0.0F);
	}

	/**
	 * Float-colour vertical curtain, 35% of its height below the centre and 65% above, using the
	 * float vertex path.
	 */
	private static void drawDustCurtain(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d center, Vector3d horizontal, float width, float height, float red,
			float green, float blue, float alpha, int packedLight) {
		if (alpha <= 0.003F)
			return;
		Vector3d offset = safeNormalize(horizontal, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(width * 0.5D);
		Vector3d base = center.func_178786_a(0.0D, height * 0.35D, 0.0D);
		Vector3d top = center.func_72441_c(0.0D, height * 0.65D, 0.0D);
		drawQuad(matrixStack, buffer, base.func_178788_d(offset), base.func_178787_e(offset), top.func_178787_e(offset),
				top.func_178788_d(offset), red, green, blue, alpha, packedLight, 0.0F, 1.0F, 0.0F);
	}

	/**
	 * Writes four float-colour vertices with UV corners (0,1), (1,1), (1,0) and (0,0), matching
	 * addQuad's layout.
	 */
	private static void drawQuad(MatrixStack matrixStack, IVertexBuilder buffer, Vector3d p00, Vector3d p10, Vector3d p11, Vector3d p01, float red, float green,
			float blue, float alpha, int packedLight, float nx, float ny, float nz) {
		Matrix4f matrix = matrixStack.func_227866_c_().func_227870_a_();
		Matrix3f normal = matrixStack.func_227866_c_().func_227872_b_();
		vertex(buffer, matrix, normal, p00, 0.0F, 1.0F, red, green, blue, alpha, packedLight, nx, ny, nz);
		vertex(buffer, matrix, normal, p10, 1.0F, 1.0F, red, green, blue, alpha, packedLight, nx, ny, nz);
		vertex(buffer, matrix, normal, p11, 1.0F, 0.0F, red, green, blue, alpha, packedLight, nx, ny, nz);
		vertex(buffer, matrix, normal, p01, 0.0F, 0.0F, red, green, blue, alpha, packedLight, nx, ny, nz);
	}

	/**
	 * Clamps each colour channel to 0..1 before writing, so boosted alphas such as 1.6× still give
	 * valid values.
	 */
	private static void vertex(IVertexBuilder buffer, Matrix4f matrix, Matrix3f normal, Vector3d point, float u, float v, float red, float green, float blue,
			float alpha, int packedLight, float nx, float ny, float nz) {
		buffer.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
				.func_227885_a_(MathHelper.func_76131_a(red, 0.0F, 1.0F), MathHelper.func_76131_a(green, 0.0F, 1.0F),
						MathHelper.func_76131_a(blue, 0.0F, 1.0F), MathHelper.func_76131_a(alpha, 0.0F, 1.0F))
				.func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(packedLight).func_227887_a_(normal, nx, ny, nz).func_181675_d();
	}

	/**
	 * Panther ground field on progress: two start rings that vanish as the field starts, four
	 * staggered expanding ring pairs, and 24 scattered sheets.
	 */
	private static void drawStaticForcePantherGroundField(MatrixStack matrixStack, IVertexBuilder arcBuffer, IVertexBuilder hazeBuffer, float radius, float progress,
			float alpha, int seed) {
		float startup = smoothstep(MathHelper.func_76131_a(progress / 0.22F, 0.0F, 1.0F));
		float fade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.74F) / 0.26F, 0.0F, 1.0F));
		Vector3d groundCenter = Vector3d.field_186680_a.func_72441_c(0.0D, 0.025D, 0.0D);
		Vector3d forward = new Vector3d(0.0D, 0.0D, 1.0D);

		// The start rings are weighted by 1 - startup, so they fade out over the first 22%.
		drawSegmentedGroundRing(matrixStack, hazeBuffer, groundCenter, forward, radius * (0.18F + progress * 0.12F), 22, radius * 0.12F, 0.28F, 13, 35, 72,
				(int) (alpha * (1.0F - startup) * 72.0F));
		drawSegmentedGroundRing(matrixStack, arcBuffer, Vector3d.field_186680_a.func_72441_c(0.0D, 0.058D, 0.0D), forward, radius * (0.24F + progress * 0.18F),
				26, radius * 0.11F, 0.12F, 226, 252, 255, (int) (alpha * (1.0F - startup) * 220.0F));

		for (int i = 0; i < 4; i++) {
			// Ring i starts at progress 0.05 + 0.10i and lasts 0.58. Ring 3 runs from 0.35 to
			// 0.93.
			float localT = MathHelper.func_76131_a((progress - (0.05F + i * 0.10F)) / 0.58F, 0.0F, 1.0F);
			// A ring is drawn only while inside its window.
			if (localT <= 0.0F || localT >= 1.0F)
				continue;
			float eased = smoothstep(localT);
			float ringFade = fade * (1.0F - smoothstep(MathHelper.func_76131_a((localT - 0.62F) / 0.38F, 0.0F, 1.0F)));
			float ringRadius = radius * (0.30F + eased * (0.72F + i * 0.08F));
			int segments = 28 + i * 4;
			Vector3d center = Vector3d.field_186680_a.func_72441_c(0.0D, 0.030D + i * 0.006D, 0.0D);
			int blue = i % 2 == 0 ? 255 : 230;
			drawSegmentedGroundRing(matrixStack, hazeBuffer, center, forward, ringRadius, segments, radius * (0.14F + i * 0.018F), 0.22F, 18, 62, 122,
					(int) (alpha * ringFade * 48.0F));
			drawSegmentedGroundRing(matrixStack, arcBuffer, Vector3d.field_186680_a.func_72441_c(0.0D, 0.070D + i * 0.008D, 0.0D), forward,
					ringRadius * (0.96F + i * 0.015F), segments, radius * (0.105F + i * 0.012F), 0.10F, i == 1 ? 232 : 86, i == 1 ? 252 : 192, blue,
					(int) (alpha * ringFade * (i == 1 ? 180.0F : 132.0F)));
		}

		for (int i = 0; i < 24; i++) {
			float angle = (float) (random01(seed, i, 210.0D) * 3.141592653589793D * 2.0D + progress * 0.28D);
			Vector3d radial = flatDirection(angle);
			Vector3d tangent = flatDirection(angle + 1.5707964F + (float) (random01(seed, i, 211.0D) - 0.5D) * 0.18F);
			double segmentRadius = radius * (0.16D + random01(seed, i, 212.0D) * 0.74D) * (0.50D + progress * 0.72D);
			Vector3d center = radial.func_186678_a(segmentRadius).func_72441_c(0.0D, 0.050D, 0.0D);
			int segmentAlpha = MathHelper.func_76125_a((int) (alpha * fade * (34.0D + random01(seed, i, 213.0D) * 54.0D)), 0, 255);
			float length = radius * (0.085F + (float) random01(seed, i, 214.0D) * 0.12F);
			float width = 0.11F + (float) random01(seed, i, 215.0D) * 0.08F;
			drawGroundSheet(
					matrixStack, i % 3 == 0 ? hazeBuffer : arcBuffer, center, tangent, radial, length, width, i % 3 == 0 ? 18 : 80, i % 3 == 0 ? 52 : 190,
					i % 3 == 0 ? 112 : 255, segmentAlpha);
		}
	}

	/**
	 * Three sphere phases on progress: entry shells fading out over the first 18%, arrival shells
	 * over 0.12..0.70, and an aftershock shell after 0.48.
	 */
	private static void drawStaticForcePressureSpheres(MatrixStack matrixStack, IVertexBuilder arcBuffer, IVertexBuilder hazeBuffer, float radius, float progress,
			float alpha, int seed) {
		float entry = MathHelper.func_76131_a(progress / 0.18F, 0.0F, 1.0F);
		float compressFade = 1.0F - smoothstep(entry);
		if (compressFade > 0.01F) {
			Vector3d entryCenter = new Vector3d(0.0D, Math.max(0.75D, radius * 0.13D), 0.0D);
			drawLightningSphereSurface(matrixStack, hazeBuffer, entryCenter, radius * (0.18F + progress * 0.18F), 14, 30, 40, 125, 255,
					(int) (alpha * compressFade * 72.0F), seed ^ 0x137, progress * 0.18F);
			drawLightningSphereSurface(matrixStack, arcBuffer, entryCenter, radius * (0.10F + progress * 0.24F), 12, 26, 235, 252, 255,
					(int) (alpha * compressFade * 118.0F), seed ^ 0x14B, -progress * 0.14F);
		}

		float arrive = MathHelper.func_76131_a((progress - 0.12F) / 0.58F, 0.0F, 1.0F);
		if (arrive > 0.0F && arrive < 1.0F) {
			float arriveEase = smoothstep(arrive);
			float arriveFade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.58F) / 0.28F, 0.0F, 1.0F));
			float sphereRadius = radius * (0.28F + arriveEase * 0.78F);
			Vector3d center = new Vector3d(0.0D, Math.max(0.72D, sphereRadius * 0.22D), 0.0D);
			drawLightningSphereSurface(matrixStack, hazeBuffer, center, sphereRadius * 1.08F, 18, 42, 30, 90, 210, (int) (alpha * arriveFade * 58.0F),
					seed ^ 0x161, arriveEase * 0.22F);
			drawLightningSphereSurface(matrixStack, arcBuffer, center, sphereRadius, 18, 44, 100, 210, 255, (int) (alpha * arriveFade * 96.0F), seed ^ 0x16F,
					-arriveEase * 0.20F);
			drawLightningSphereSurface(matrixStack, arcBuffer, center.func_72441_c(0.0D, 0.08D, 0.0D), sphereRadius * 0.72F, 14, 34, 232, 252, 255,
					(int) (alpha * arriveFade * 62.0F), seed ^ 0x175, arriveEase * 0.12F);
		}

		float aftershock = MathHelper.func_76131_a((progress - 0.48F) / 0.52F, 0.0F, 1.0F);
		if (aftershock <= 0.0F)
			return;
		float shockEase = smoothstep(aftershock);
		float shockFade = 1.0F - smoothstep(aftershock);
		float shockRadius = radius * (0.62F + shockEase * 0.66F);
		Vector3d shockCenter = new Vector3d(0.0D, Math.max(0.82D, shockRadius * 0.18D), 0.0D);
		drawLightningSphereSurface(matrixStack, hazeBuffer, shockCenter, shockRadius, 16, 38, 24, 70, 165, (int) (alpha * shockFade * 42.0F), seed ^ 0x185,
				shockEase * 0.16F);
	}

	/**
	 * Upright pillar sheets around the centre, rising between 0.14 and 0.46 progress and fading
	 * between 0.62 and 0.96, plus two crossed central sheets.
	 */
	private static void drawStaticForceImpactBeacon(MatrixStack matrixStack, IVertexBuilder arcBuffer, IVertexBuilder hazeBuffer, float radius, float progress,
			float alpha, int seed) {
		float pillarIn = smoothstep(MathHelper.func_76131_a((progress - 0.14F) / 0.32F, 0.0F, 1.0F));
		float pillarOut = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.62F) / 0.34F, 0.0F, 1.0F));
		if (pillarIn <= 0.01F || pillarOut <= 0.01F)
			return;

		float height = radius * (0.22F + pillarIn * 0.34F);
		for (int i = 0; i < 9; i++) {
			float angle = (float) (6.283185307179586D * i / 9.0D + (random01(seed, i, 240.0D) - 0.5D) * 0.34D + progress * 0.42D);
			Vector3d radial = flatDirection(angle);
			Vector3d center = radial.func_186678_a(radius * (0.08D + random01(seed, i, 241.0D) * 0.18D)).func_72441_c(0.0D,
					0.42D + random01(seed, i, 242.0D) * 0.26D, 0.0D);
			int segmentAlpha = MathHelper.func_76125_a((int) (alpha * pillarOut * (72.0D + random01(seed, i, 243.0D) * 70.0D)), 0, 255);
			drawVerticalSheet(
					matrixStack, i % 2 == 0 ? arcBuffer : hazeBuffer, center, radial,
					radius * (0.08F + (float) random01(seed, i, 244.0D) * 0.08F),
					height * (0.7F + (float) random01(seed, i, 245.0D) * 0.5F), i % 2 == 0 ? 180 : 20, i % 2 == 0 ? 240 : 70, 255, segmentAlpha);
		}
		drawVerticalSheet(matrixStack, arcBuffer, new Vector3d(0.0D, 0.70D + pillarIn * 0.24D, 0.0D), new Vector3d(1.0D, 0.0D, 0.0D), radius * 0.18F,
				height * 1.18F, 236, 252, 255, (int) (alpha * pillarOut * 120.0F));
		drawVerticalSheet(matrixStack, arcBuffer, new Vector3d(0.0D, 0.66D + pillarIn * 0.22D, 0.0D), new Vector3d(0.0D, 0.0D, 1.0D), radius * 0.16F,
				height, 72, 184, 255, (int) (alpha * pillarOut * 112.0F));
	}

	/**
	 * 34 ground-hugging arcs that spread outward with the main emission and clean up after
	 * progress 0.74.
	 */
	private static void drawStaticForceCrawlingArcs(MatrixStack poseStack, IVertexBuilder arc, float radius,
													float progress, float alpha, int seed) {
		float mainEmission = smoothstep(MathHelper.func_76131_a((progress - 0.16F) / 0.64F, 0.0F, 1.0F));
		float cleanup = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.74F) / 0.26F, 0.0F, 1.0F));
		if (mainEmission <= 0.01F || cleanup <= 0.01F)
			return;

		for (int i = 0; i < 34; i++) {
			float start = (float) (random01(seed, i, 260.0) * Math.PI * 2.0);
			double startRadius = radius * (0.2 + random01(seed, i, 261.0) * 0.62) * (0.55 + mainEmission * 0.52);
			double length = radius * (0.08 + random01(seed, i, 262.0) * 0.2);
			double bend = (random01(seed, i, 263.0) - 0.5) * 1.25;
			Vector3d from = flatDirection(start).func_186678_a(startRadius).func_72441_c(0.0, 0.075, 0.0);
			Vector3d to = flatDirection(start + (float) bend).func_186678_a(startRadius + length)
					.func_72441_c(0.0, 0.085 + random01(seed, i, 264.0) * 0.04, 0.0);
			drawLayeredBolt(poseStack, arc, from, to, 0.016F + (float) random01(seed, i, 265.0) * 0.018F, seed ^ i * 149,
					alpha * cleanup * 0.82F);
		}
	}

	/**
	 * Int-colour ring of ground sheets facing outward. Radius ≤ 0.02, no segments or zero alpha
	 * draws nothing.
	 */
	private static void drawSegmentedGroundRing(MatrixStack poseStack, IVertexBuilder builder, Vector3d center,
												Vector3d forward, float radius, int segmentCount, float length,
												float width, int red, int green, int blue, int alpha) {
		if (radius <= 0.02F || segmentCount <= 0 || alpha <= 0)
			return;

		Vector3d baseForward = safeNormalize(forward, new Vector3d(0.0, 0.0, 1.0));
		for (int i = 0; i < segmentCount; i++) {
			// dense rings only draw every other segment
			if ((i & 1) != 0 && segmentCount > 24)
				continue;
			float angle = (float) i / segmentCount * ((float) Math.PI * 2.0F);
			Vector3d direction = rotateFlat(baseForward, angle);
			Vector3d out = rotateFlat(direction, ((float) Math.PI / 2.0F));
			drawGroundSheet(poseStack, builder, center.func_178787_e(direction.func_186678_a(radius)), out, direction,
					length, width, red, green, blue, alpha);
		}
	}

	/**
	 * Int-colour ring of sheets with jittered angle, radius, size, tilt, height and alpha. With
	 * irregularity 0.22 the angles move by up to ±0.286 rad and the radius by ±11%.
	 */
	private static void drawIrregularGroundArc(MatrixStack poseStack, IVertexBuilder builder, Vector3d center,
											   Vector3d forward, int seed, int salt, float radius, int count,
											   float length, float width, int red, int green, int blue, int alpha,
											   float irregularity) {
		if (radius <= 0.02F || count <= 0 || alpha <= 0)
			return;

		float safeIrregularity = Math.max(0.0F, irregularity);
		for (int i = 0; i < count; i++) {
			float spacing = i * ((float) Math.PI * 2.0F) / count;
			float angle = spacing
					+ ((float) random01(seed, i, salt) - 0.5F) * safeIrregularity * 2.6F;
			float localRadius = 1.0F + ((float) random01(seed, i, salt + 3) - 0.5F) * safeIrregularity;
			float localLength = 0.75F + (float) random01(seed, i, salt + 7) * 0.62F;
			float localWidth = 0.78F + (float) random01(seed, i, salt + 11) * 0.56F;
			// Alpha factor 0.7..1.15, clamped to 255 when converted.
			float localAlpha = 0.7F + (float) random01(seed, i, salt + 13) * 0.45F;
			Vector3d direction = rotateFlat(forward, angle);
			Vector3d out = rotateFlat(direction,
					((float) Math.PI / 2.0F) + ((float) random01(seed, i, salt + 17) - 0.5F) * 0.18F);
			Vector3d position = center.func_178787_e(direction.func_186678_a(radius * localRadius))
					.func_72441_c(0.0, (random01(seed, i, salt + 19) - 0.5) * 0.035, 0.0);
			drawGroundSheet(poseStack, builder, position, out, direction, length * localLength, width * localWidth, red, green, blue,
					MathHelper.func_76125_a((int) (alpha * localAlpha), 0, 255));
		}
	}

	/**
	 * Int-colour flat sheet. Zero alpha or a size of 0.01 or less draws nothing.
	 */
	private static void drawGroundSheet(MatrixStack poseStack, IVertexBuilder builder, Vector3d center, Vector3d xAxis,
										Vector3d zAxis, float xSize, float zSize, int red, int green, int blue,
										int alpha) {
		if (alpha <= 0 || xSize <= 0.01F || zSize <= 0.01F)
			return;
		drawSheet(poseStack, builder, center, xAxis, zAxis, xSize, zSize, red, green, blue, alpha);
	}

	/**
	 * Int-colour upright sheet standing along world up.
	 */
	private static void drawVerticalSheet(MatrixStack poseStack, IVertexBuilder builder, Vector3d center, Vector3d xAxis,
										  float xSize, float ySize, int red, int green, int blue, int alpha) {
		if (alpha <= 0 || xSize <= 0.01F || ySize <= 0.01F)
			return;
		drawSheet(poseStack, builder, center, xAxis, new Vector3d(0.0, 1.0, 0.0), xSize, ySize, red, green,
				blue, alpha);
	}

	/**
	 * Int quad centred on `center`, spanning xSize by zSize along the two normalized axes.
	 */
	private static void drawSheet(MatrixStack poseStack, IVertexBuilder builder, Vector3d center, Vector3d xAxis,
								  Vector3d zAxis, float xSize, float zSize, int red, int green, int blue, int alpha) {
		Vector3d x = safeNormalize(xAxis, new Vector3d(1.0, 0.0, 0.0)).func_186678_a(xSize * 0.5);
		Vector3d z = safeNormalize(zAxis, new Vector3d(0.0, 0.0, 1.0)).func_186678_a(zSize * 0.5);
		addQuad(poseStack, builder, center.func_178788_d(x).func_178788_d(z),
				center.func_178787_e(x).func_178788_d(z),
				center.func_178787_e(x).func_178787_e(z),
				center.func_178788_d(x).func_178787_e(z), red, green, blue, alpha);
	}

	/**
	 * Sphere of quads with latitude from the bottom (phi -π/2) to the top, radius warped by noise.
	 * It is written straight through addQuad, so every vertex has an up normal.
	 */
	private static void drawLightningSphereSurface(MatrixStack poseStack, IVertexBuilder builder, Vector3d center,
												   float radius, int latitudeSegments, int longitudeSegments, int red,
												   int green, int blue, int baseAlpha, int seed, float jitter) {
		if (radius <= 0.02F || baseAlpha <= 0)
			return;
		int safeLatitude = Math.max(8, latitudeSegments);
		int safeLongitude = Math.max(16, longitudeSegments);
		for (int lat = 0; lat < safeLatitude; lat++) {
			float v0 = (float) lat / safeLatitude;
			float v1 = (float) (lat + 1) / safeLatitude;
			float phi0 = -((float) Math.PI / 2.0F) + (float) Math.PI * v0;
			float phi1 = -((float) Math.PI / 2.0F) + (float) Math.PI * v1;
			float latMix = (lat + 0.5F) / safeLatitude;
			// bands near the poles are drawn fainter than the equator
			float latitudeFade = 0.42F + (1.0F - Math.abs(latMix * 2.0F - 1.0F)) * 0.58F;
			int alpha = MathHelper.func_76125_a((int) (baseAlpha * latitudeFade), 0, 255);
			for (int lon = 0; lon < safeLongitude; lon++) {
				float t0 = lon / (float) safeLongitude * ((float) Math.PI * 2.0F);
				float t1 = (lon + 1) / (float) safeLongitude * ((float) Math.PI * 2.0F);
				Vector3d p0 = lightningSpherePoint(center, radius, phi0, t0, seed, lat, lon, jitter);
				Vector3d p1 = lightningSpherePoint(center, radius, phi0, t1, seed, lat, lon + 1, jitter);
				Vector3d p2 = lightningSpherePoint(center, radius, phi1, t1, seed, lat + 1, lon + 1, jitter);
				Vector3d p3 = lightningSpherePoint(center, radius, phi1, t0, seed, lat + 1, lon, jitter);
				addQuad(poseStack, builder, p0, p1, p2, p3, red, green, blue, alpha);
			}
		}
	}

	/**
	 * Sphere point with y = sin(phi), radius warped by ±3.5% from a sine of theta, latitude,
	 * jitter and the seed's low nine bits.
	 */
	private static Vector3d lightningSpherePoint(Vector3d center, float radius, float phi, float theta, int seed,
												 int lat, int lon, float jitter) {
		float noise = MathHelper.func_76126_a(theta * 3.0F + lat * 0.82F + jitter * 5.0F + (seed & 511) * 0.012F)
				* 0.035F;
		float r = radius * (1.0F + noise);
		float xz = MathHelper.func_76134_b(phi) * r;
		return center.func_72441_c(MathHelper.func_76134_b(theta) * xz, MathHelper.func_76126_a(phi) * r,
				MathHelper.func_76126_a(theta) * xz);
	}

	/**
	 * Brief start-up burst: two rings and 12 outward bolts, fading over the first 18% of progress.
	 */
	private static void drawStaticForceCompression(MatrixStack poseStack, IVertexBuilder arc, IVertexBuilder haze,
												   float radius, float progress, float alpha, int seed) {
		float compress = 1.0F - smoothstep(MathHelper.func_76131_a(progress / 0.18F, 0.0F, 1.0F));
		if (compress <= 0.01F)
			return;

		drawHorizontalRing(poseStack, haze, radius * (0.2F + progress * 0.18F), 0.38F, 36, 104, 240,
				(int) (alpha * compress * 72.0F));
		drawHorizontalRing(poseStack, arc, radius * (0.1F + progress * 0.36F), 0.08F, 236, 252, 255,
				(int) (alpha * compress * 238.0F));
		for (int i = 0; i < 12; i++) {
			double angle = random01(seed, i, 90.0) * Math.PI * 2.0;
			double length = radius * (0.12 + random01(seed, i, 91.0) * 0.34);
			Vector3d from = new Vector3d(Math.cos(angle) * length * 0.24, 0.22, Math.sin(angle) * length * 0.24);
			Vector3d to = new Vector3d(Math.cos(angle) * length, 0.28 + random01(seed, i, 92.0) * 0.76,
					Math.sin(angle) * length);
			drawLayeredBolt(poseStack, arc, from, to, 0.032F, seed ^ i * 29, alpha * compress);
		}
	}

	/**
	 * Three staggered bands, each expanding over 0.58 of progress from delays of 0.08, 0.24 and
	 * 0.40, drawn as a solid ring plus a gapped bolt ring.
	 */
	private static void drawStaticForcePulseRings(MatrixStack poseStack, IVertexBuilder arc, IVertexBuilder haze,
												  float radius, float progress, float alpha, int seed) {
		for (int band = 0; band < 3; band++) {
			float delay = 0.08F + band * 0.16F;
			float local = MathHelper.func_76131_a((progress - delay) / 0.58F, 0.0F, 1.0F);
			if (local <= 0.0F || local >= 1.0F)
				continue;
			float eased = smoothstep(local);
			float fade = 1.0F - smoothstep(MathHelper.func_76131_a((local - 0.68F) / 0.32F, 0.0F, 1.0F));
			float ringRadius = radius * (0.1F + eased * (0.86F + band * 0.06F));
			drawElectricRing(poseStack, arc, haze, ringRadius, 0.06F - band * 0.006F,
					alpha * fade * (0.9F - band * 0.12F));
			drawSegmentedElectricRing(poseStack, arc, ringRadius * (0.86F + band * 0.05F), 0.026F, seed ^ band * 191,
					alpha * fade * 0.72F);
		}
	}

	/**
	 * Dome surge: a raised ring pair that rises and widens between progress 0.14 and 0.82, plus 24
	 * bolts arcing upward from low inner points to higher outer ones.
	 */
	private static void drawStaticForceDomeSurge(MatrixStack poseStack, IVertexBuilder arc, IVertexBuilder haze,
												 float radius, float progress, float alpha, int seed) {
		float dome = smoothstep(MathHelper.func_76131_a((progress - 0.14F) / 0.68F, 0.0F, 1.0F));
		float domeRadius = radius * (0.28F + dome * 0.58F);
		float domeAlpha = alpha * (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.64F) / 0.36F, 0.0F, 1.0F)));
		if (domeAlpha <= 0.01F || domeRadius <= 0.08F)
			return;

		// Push and translate lift the rings; the pop restores the pose before the bolts, which are
		// placed directly.
		poseStack.func_227860_a_();
		poseStack.func_227861_a_(0.0, 0.58 + dome * 0.92F, 0.0);
		drawHorizontalRing(poseStack, haze, domeRadius * 0.76F, 0.22F, 45, 120, 240, (int) (domeAlpha * 36.0F));
		drawSegmentedElectricRing(poseStack, arc, domeRadius, 0.03F, seed ^ 0x19B, domeAlpha * 0.65F);
		poseStack.func_227865_b_();

		for (int i = 0; i < 24; i++) {
			double side = random01(seed, i, 1.0) * Math.PI * 2.0;
			double turn = (random01(seed, i, 2.0) - 0.5) * 1.5;
			double r0 = domeRadius * (0.14 + random01(seed, i, 3.0) * 0.28);
			double r1 = domeRadius * (0.72 + random01(seed, i, 4.0) * 0.3);
			double y0 = 0.18 + random01(seed, i, 5.0) * 0.42;
			double y1 = 0.62 + random01(seed, i, 6.0) * 1.72;
			Vector3d from = new Vector3d(Math.cos(side) * r0, y0, Math.sin(side) * r0);
			Vector3d to = new Vector3d(Math.cos(side + turn) * r1, y1, Math.sin(side + turn) * r1);
			float width = 0.026F + (float) random01(seed, i, 7.0) * 0.024F;
			drawLayeredBolt(poseStack, arc, from, to, width, seed + i * 37,
					domeAlpha * (0.7F + (float) random01(seed, i, 8.0) * 0.34F));
		}
	}

	/**
	 * 42 ground filaments spreading with the field between progress 0.16 and 0.78, fading after
	 * 0.72.
	 */
	private static void drawStaticForceGroundFilaments(MatrixStack poseStack, IVertexBuilder arc, float radius,
													   int seed, float progress, float alpha) {
		float spread = smoothstep(MathHelper.func_76131_a((progress - 0.16F) / 0.62F, 0.0F, 1.0F));
		float current = radius * (0.22F + spread * 0.86F);
		if (current <= 0.08F || alpha <= 0.01F)
			return;

		for (int i = 0; i < 42; i++) {
			double angle = random01(seed, i, 11.0) * Math.PI * 2.0;
			double length = current * (0.11 + random01(seed, i, 12.0) * 0.24);
			double start = current * (0.28 + random01(seed, i, 13.0) * 0.68);
			double sweep = (random01(seed, i, 14.0) - 0.5) * 1.08;
			Vector3d from = new Vector3d(Math.cos(angle) * start, 0.06, Math.sin(angle) * start);
			Vector3d to = new Vector3d(Math.cos(angle + sweep) * (start + length), 0.075 + random01(seed, i, 15.0) * 0.05,
					Math.sin(angle + sweep) * (start + length));
			float fade = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.72F) / 0.28F, 0.0F, 1.0F));
			drawLayeredBolt(poseStack, arc, from, to, 0.014F + (float) random01(seed, i, 16.0) * 0.014F, seed ^ i * 113,
					alpha * fade * 0.78F);
		}
	}

	/**
	 * 24 upright spikes in a crest window: in over 0.18..0.42, out over 0.62..0.90.
	 */
	private static void drawStaticForcePressureSpikes(MatrixStack poseStack, IVertexBuilder arc, float radius,
													  int seed, float progress, float alpha) {
		float crest = smoothstep(MathHelper.func_76131_a((progress - 0.18F) / 0.24F, 0.0F, 1.0F))
				* (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.62F) / 0.28F, 0.0F, 1.0F)));
		if (crest <= 0.01F)
			return;

		for (int i = 0; i < 24; i++) {
			double angle = random01(seed, i, 101.0) * Math.PI * 2.0;
			double start = radius * (0.28 + random01(seed, i, 102.0) * 0.66);
			double height = 0.62 + random01(seed, i, 103.0) * 1.8;
			Vector3d from = new Vector3d(Math.cos(angle) * start, 0.08, Math.sin(angle) * start);
			Vector3d to = new Vector3d(Math.cos(angle + (random01(seed, i, 104.0) - 0.5) * 0.2) * start, height,
					Math.sin(angle) * start);
			drawLayeredBolt(poseStack, arc, from, to, 0.026F + (float) random01(seed, i, 105.0) * 0.02F, seed ^ i * 67,
					alpha * crest * 0.88F);
		}
	}

	/**
	 * 14 small three-axis flashes scattered over the field, fading from progress 0.58.
	 */
	private static void drawStaticForceContactFlashes(MatrixStack poseStack, IVertexBuilder arc, float radius,
													  int seed, float progress, float alpha) {
		float flash = 1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.58F) / 0.42F, 0.0F, 1.0F));
		if (radius <= 0.1F || alpha <= 0.01F || flash <= 0.01F)
			return;
		for (int i = 0; i < 14; i++) {
			double angle = random01(seed, i, 21.0) * Math.PI * 2.0;
			double r = radius * (0.34 + random01(seed, i, 22.0) * 0.56);
			Vector3d center = new Vector3d(Math.cos(angle) * r, 0.38 + random01(seed, i, 23.0) * 1.15,
					Math.sin(angle) * r);
			float size = 0.16F + (float) random01(seed, i, 24.0) * 0.19F;
			drawContactFlash(poseStack, arc, center, size, seed + i * 59, alpha * flash * 0.95F);
		}
	}

	/**
	 * Late ring pair that grows from 0.7r to 1.05r and fades over the last 38% of progress.
	 */
	private static void drawStaticForceAftershock(MatrixStack poseStack, IVertexBuilder arc, IVertexBuilder haze,
												  float radius, float progress, float alpha) {
		float local = MathHelper.func_76131_a((progress - 0.62F) / 0.38F, 0.0F, 1.0F);
		if (local <= 0.0F)
			return;
		float fade = 1.0F - smoothstep(local);
		float r = radius * (0.7F + smoothstep(local) * 0.35F);
		drawHorizontalRing(poseStack, haze, r, 0.46F, 42, 110, 235, (int) (alpha * fade * 34.0F));
		drawHorizontalRing(poseStack, arc, r, 0.032F, 214, 248, 255, (int) (alpha * fade * 158.0F));
	}

	/**
	 * 24 bolt segments around a circle with jittered ends and heights.
	 */
	private static void drawSegmentedElectricRing(MatrixStack poseStack, IVertexBuilder arc, float radius,
												  float coreWidth, int seed, float alpha) {
		if (radius <= 0.04F || alpha <= 0.01F)
			return;

		int segments = 24;
		for (int i = 0; i < segments; i++) {
			// randomly leave gaps in the ring
			if (random01(seed, i, 120.0) < 0.22)
				continue;
			double start = i / (double) segments * Math.PI * 2.0 + (random01(seed, i, 121.0) - 0.5) * 0.1;
			double end = (i + 1) / (double) segments * Math.PI * 2.0 + (random01(seed, i, 122.0) - 0.5) * 0.13;
			Vector3d from = new Vector3d(Math.cos(start) * radius, 0.075 + random01(seed, i, 123.0) * 0.045,
					Math.sin(start) * radius);
			Vector3d to = new Vector3d(Math.cos(end) * radius, 0.075 + random01(seed, i, 124.0) * 0.045,
					Math.sin(end) * radius);
			drawLayeredBolt(poseStack, arc, from, to, coreWidth, seed ^ i * 41, alpha);
		}
	}

	/**
	 * Sphere shell without noise, 8 latitude bands and 28 slices, built from sin/cos with y =
	 * sin(phi).
	 */
	private static void drawSphericalShell(MatrixStack poseStack, IVertexBuilder consumer, float radius, int red,
										   int green, int blue, int alpha) {
		if (radius <= 0.02F || alpha <= 0)
			return;
		int steps = 8;
		int longitude = 28;
		// starts at 1, so the lowest band is left open
		for (int lat = 1; lat < steps; lat++) {
			float v0 = (float) lat / steps;
			float v1 = (float) (lat + 1) / steps;
			float phi0 = -((float) Math.PI / 2.0F) + (float) Math.PI * v0;
			float phi1 = -((float) Math.PI / 2.0F) + (float) Math.PI * v1;
			for (int lon = 0; lon < longitude; lon++) {
				float theta0 = (float) lon / longitude * ((float) Math.PI * 2.0F);
				float theta1 = (float) (lon + 1) / longitude * ((float) Math.PI * 2.0F);
				Vector3d a = new Vector3d(MathHelper.func_76134_b(theta0) * MathHelper.func_76134_b(phi0) * radius,
						MathHelper.func_76126_a(phi0) * radius,
						MathHelper.func_76126_a(theta0) * MathHelper.func_76134_b(phi0) * radius);
				Vector3d b = new Vector3d(MathHelper.func_76134_b(theta1) * MathHelper.func_76134_b(phi0) * radius,
						MathHelper.func_76126_a(phi0) * radius,
						MathHelper.func_76126_a(theta1) * MathHelper.func_76134_b(phi0) * radius);
				Vector3d c = new Vector3d(MathHelper.func_76134_b(theta1) * MathHelper.func_76134_b(phi1) * radius,
						MathHelper.func_76126_a(phi1) * radius,
						MathHelper.func_76126_a(theta1) * MathHelper.func_76134_b(phi1) * radius);
				Vector3d d = new Vector3d(MathHelper.func_76134_b(theta0) * MathHelper.func_76134_b(phi1) * radius,
						MathHelper.func_76126_a(phi1) * radius,
						MathHelper.func_76126_a(theta0) * MathHelper.func_76134_b(phi1) * radius);
				addQuad(poseStack, consumer, a, b, c, d, red, green, blue, alpha);
			}
		}
	}

    /**
     * Eight fixed bolts descending from 4.6..5.72 blocks to near the ground around the centre,
     * fading after progress 0.42. Their seeds depend only on the index, so every entity shows the
     * same column.
     */
    private static void drawVerticalStrikeColumn(MatrixStack stack, IVertexBuilder arc, float radius, float progress, float alpha) {
        float columnAlpha = alpha * (1.0F - smoothstep(MathHelper.func_76131_a((progress - 0.42F) / 0.58F, 0.0F, 1.0F)));
        if (columnAlpha <= 0.01F) {
            return;
        }
        for (int i = 0; i < 8; i++) {
            double angle = i / 8.0 * Math.PI * 2.0;
            double offset = radius * (0.08 + (i % 3) * 0.035);
            Vector3d from = new Vector3d(Math.cos(angle) * offset, 4.6 + i * 0.16, Math.sin(angle) * offset);
            Vector3d to = new Vector3d(Math.cos(angle + 0.24) * offset * 0.6, 0.06, Math.sin(angle + 0.24) * offset * 0.6);
            drawLayeredBolt(stack, arc, from, to, 0.08F, i * 37 + 17, columnAlpha);
        }
    }

    /**
     * Three crossing bolts along x, y and z through `center`. The y arm is 80% as long, and each
     * arm is slightly dimmer than the one before.
     */
    private static void drawContactFlash(MatrixStack stack, IVertexBuilder builder, Vector3d center, float size, int seed, float alpha) {
        Vector3d xAxis = new Vector3d(size, 0.0, 0.0);
        Vector3d yAxis = new Vector3d(0.0, size * 0.8, 0.0);
        Vector3d zAxis = new Vector3d(0.0, 0.0, size);
        drawLayeredBolt(stack, builder, center.func_178788_d(xAxis), center.func_178787_e(xAxis), size * 0.11F, seed, alpha);
        drawLayeredBolt(stack, builder, center.func_178788_d(yAxis), center.func_178787_e(yAxis), size * 0.09F, seed ^ 0x1F, alpha * 0.86F);
        drawLayeredBolt(stack, builder, center.func_178788_d(zAxis), center.func_178787_e(zAxis), size * 0.10F, seed ^ 0x47, alpha * 0.78F);
    }

    /**
     * Two jagged layers: a halo 2.65× wide at alpha × 112 and a core at alpha × 245. Both bytes
     * are clamped, so alpha above 1 saturates rather than overflowing.
     */
    private static void drawLayeredBolt(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, float width, int seed, float alpha) {
        int haloAlpha = MathHelper.func_76125_a((int) (alpha * 112F), 0, 255);
        int coreAlpha = MathHelper.func_76125_a((int) (alpha * 245F), 0, 255);
        drawJaggedBolt(stack, builder, from, to, width * 2.65F, seed, 54, 164, 255, haloAlpha);
        drawJaggedBolt(stack, builder, from, to, width, seed + 17, 235, 252, 255, coreAlpha);
    }

    /**
     * Three layers, blue halo, body and white core, at 4.2×, 1.9× and 0.62× width.
     */
    private static void drawKibaLayeredBolt(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, float width, int seed, float alpha) {
        int haloAlpha = MathHelper.func_76125_a((int) (alpha * 118F), 0, 255);
        int bodyAlpha = MathHelper.func_76125_a((int) (alpha * 224F), 0, 255);
        int coreAlpha = MathHelper.func_76125_a((int) (alpha * 255F), 0, 255);
        drawJaggedBolt(stack, builder, from, to, width * 4.2F, seed, 20, 104, 255, haloAlpha);
        drawJaggedBolt(stack, builder, from, to, width * 1.9F, seed + 17, 72, 202, 255, bodyAlpha);
        drawJaggedBolt(stack, builder, from, to, width * 0.62F, seed + 37, 236, 253, 255, coreAlpha);
    }

    /**
     * Three golden layers, the core pure white, at 3.55×, 1.70× and 0.66× width.
     */
    private static void drawGoldenLayeredBolt(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, float width, int seed, float alpha) {
        int haloAlpha = MathHelper.func_76125_a((int) (alpha * 138F), 0, 255);
        int bodyAlpha = MathHelper.func_76125_a((int) (alpha * 238F), 0, 255);
        int coreAlpha = MathHelper.func_76125_a((int) (alpha * 255F), 0, 255);
        drawJaggedBolt(stack, builder, from, to, width * 3.55F, seed, 255, 238, 116, haloAlpha);
        drawJaggedBolt(stack, builder, from, to, width * 1.70F, seed + 17, 255, 252, 170, bodyAlpha);
        drawJaggedBolt(stack, builder, from, to, width * 0.66F, seed + 37, 255, 255, 255, coreAlpha);
    }

    /**
     * Zigzag bolt from `from` to `to` built from tapered ribbon pieces. Segment count and jitter
     * scale with length: a 4-block bolt gets 9 segments and up to 0.52 jitter. Very short bolts,
     * hairline widths and zero alpha draw nothing.
     */
    private static void drawJaggedBolt(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, float width,
                                       int seed, int r, int g, int b, int a) {
        Vector3d delta = to.func_178788_d(from);
        if (delta.func_189985_c() < 1.0e-5 || width <= 0.001F || a <= 0) {
            return;
        }
        Vector3d dir = delta.func_72432_b();
        // Horizontal perpendicular. For a vertical bolt right() falls back to (1,0,0).
        Vector3d side = right(dir);
        Vector3d up = safeNormalize(side.func_72431_c(dir), new Vector3d(0, 1, 0));
        double length = delta.func_72433_c();
        // 2.35 segments per block, limited to 5..18.
        int segments = MathHelper.func_76125_a((int) (length * 2.35), 5, 18);
        // Jitter is 13% of length, limited to 0.10..0.72.
        double maxJitter = MathHelper.func_76131_a((float) (length * 0.13), 0.10F, 0.72F);
        Vector3d previous = from;
        for (int i = 1; i <= segments; i++) {
            double t = (double) i / segments;
            Vector3d center = from.func_178787_e(delta.func_186678_a(t));
            // Envelope 1 at the middle and 0.64 at each end, so the ends still zigzag, only less.
            double envelope = 1.0 - Math.abs(t - 0.5) * 0.72;
            double sideJitter = (random01(seed, i, 730) - 0.5) * 2.0 * maxJitter * envelope;
            double upJitter = (random01(seed, i, 731) - 0.5) * 1.45 * maxJitter * envelope;
            // The last point is pinned to `to`. The first needs no pinning, since `previous`
            // starts at `from`.
            if (i == segments) {
                sideJitter = 0.0;
                upJitter = 0.0;
            }
            center = center.func_178787_e(side.func_186678_a(sideJitter)).func_178787_e(up.func_186678_a(upJitter));
            // Width shrinks to 82% and alpha to 80% toward the end, so the bolt thins away from
            // its source.
            drawRibbonSegment(stack, builder, previous, center, width * (1.0F - (float) t * 0.18F), r, g, b,
                    MathHelper.func_76125_a((int) (a * (1.0F - (float) t * 0.20F)), 0, 255));
            previous = center;
        }
    }

    /**
     * Axis-aligned quad in the local XY plane around `center`. It does not turn toward the camera,
     * so it is seen edge-on from along X.
     */
    private static void drawBillboard(MatrixStack stack, IVertexBuilder builder, Vector3d center, float halfWidth, float halfHeight,
                                      int r, int g, int b, int a) {
        if (halfWidth <= 0.01F || halfHeight <= 0.01F || a <= 0) {
            return;
        }
        Vector3d p0 = center.func_72441_c(-halfWidth, -halfHeight, 0.0);
        Vector3d p1 = center.func_72441_c(halfWidth, -halfHeight, 0.0);
        Vector3d p2 = center.func_72441_c(halfWidth, halfHeight, 0.0);
        Vector3d p3 = center.func_72441_c(-halfWidth, halfHeight, 0.0);
        addQuad(stack, builder, p0, p1, p2, p3, r, g, b, a);
    }

    /**
     * Tapered quad from `from` to `to`. The end is 62% as wide as the start, and the widening
     * direction is the horizontal perpendicular from right().
     */
    private static void drawRibbonSegment(MatrixStack stack, IVertexBuilder builder, Vector3d from, Vector3d to, float width,
                                          int r, int g, int b, int a) {
        Vector3d dir = to.func_178788_d(from);
        if (dir.func_189985_c() < 1.0e-5) {
            return;
        }
        Vector3d side = right(dir.func_72432_b()).func_186678_a(width);
        addQuad(stack, builder,
                from.func_178787_e(side),
                from.func_178788_d(side),
                to.func_178788_d(side.func_186678_a(0.62)),
                to.func_178787_e(side.func_186678_a(0.62)),
                r, g, b, a);
    }

    /**
     * Unit vector in the XZ plane, measured from +X toward +Z.
     */
    private static Vector3d flatDirection(float radians) {
        return new Vector3d(MathHelper.func_76134_b(radians), 0.0, MathHelper.func_76126_a(radians));
    }

    /**
     * Rotates the flattened forward around Y. Forward (0,0,1) turned by π/2 gives (-1,0,0), and a
     * vertical forward counts as +Z.
     */
    private static Vector3d rotateFlat(Vector3d forward, float radians) {
        Vector3d flat = safeNormalize(new Vector3d(forward.field_72450_a, 0.0, forward.field_72449_c), new Vector3d(0.0, 0.0, 1.0));
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        return safeNormalize(new Vector3d(flat.field_72450_a * cos - flat.field_72449_c * sin,
                0.0,
                flat.field_72450_a * sin + flat.field_72449_c * cos), flat);
    }

    /**
     * (-z, 0, x) normalized: forward turned +90° in XZ. (0,0,1) gives (-1,0,0), and a vertical
     * direction falls back to (1,0,0).
     */
    private static Vector3d right(Vector3d dir) {
        return safeNormalize(new Vector3d(-dir.field_72449_c, 0.0, dir.field_72450_a), new Vector3d(1.0, 0.0, 0.0));
    }

    /**
     * Normalizes unless the squared length is below 1e-6. In that case it uses the normalized
     * fallback, or +Z if the fallback is also degenerate.
     */
    private static Vector3d safeNormalize(Vector3d value, Vector3d fallback) {
        if (value == null || value.func_189985_c() < 1.0e-6) {
            return fallback == null || fallback.func_189985_c() < 1.0e-6 ? new Vector3d(0, 0, 1) : fallback.func_72432_b();
        }
        return value.func_72432_b();
    }

    /**
     * Cubic ease 3t² - 2t³ for t in 0..1. For example, 0.25 gives 0.156. The input is not clamped
     * here, so callers clamp it first.
     */
    private static float smoothstep(float progress) {
        return progress * progress * (3.0F - 2.0F * progress);
    }

    /**
     * Peaks at 1 at `center` and eases to 0 at `width` away. Centre 0.16, width 0.075 and progress
     * 0.1975 give 0.5, and the width floor avoids dividing by zero.
     */
    private static float flashPulse(float progress, float center, float width) {
        return 1.0F - smoothstep(MathHelper.func_76131_a(Math.abs(progress - center) / Math.max(0.001F, width), 0.0F, 1.0F));
    }

    /**
     * Position of value between start and end, clamped to 0..1. phase(5, 2, 9) = 3/7 ≈ 0.43. An
     * empty or reversed window acts as a step at end.
     */
    private static float phase(float value, float start, float end) {
        if (end <= start) {
            return value >= end ? 1.0F : 0.0F;
        }
        return MathHelper.func_76131_a((value - start) / (end - start), 0.0F, 1.0F);
    }

    /**
     * Deterministic value in [0,1) from the fractional part of a scaled sine. The same seed, index
     * and salt always give the same value, and distinct salts give separate streams for one index.
     */
    private static double random01(int seed, int index, double salt) {
        double value = Math.sin(seed * 12.9898 + index * 78.233 + salt * 37.719) * 43758.5453;
        return value - Math.floor(value);
    }

    // Integer hash of the inputs, mapped to [0, 1].
    private static float randomUnit(int seed, int index, int salt) {
        // Int arithmetic wraps, so the same inputs give the same bits on every platform.
        int h = seed ^ (index * 0x45D9F3B) ^ (salt * 0x119DE1F3);
        h ^= (h >>> 16);
        h *= 0x7FEB352D;
        h ^= (h >>> 15);
        h *= 0x846CA68B;
        h ^= (h >>> 16);
        // Only the low 24 bits are used, divided by their maximum, so 0 and 1 are both possible.
        return (h & 0x00FFFFFF) / (float) 0x00FFFFFF;
    }

    /**
     * Writes one quad with UV corners (0,1), (1,1), (1,0) and (0,0) and int colour. The vertices
     * go in the order given, so callers choose the winding.
     */
    private static void addQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3,
                                int r, int g, int b, int a) {
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normal = entry.func_227872_b_();
        // The short addVertex overload writes an up normal for every vertex.
        addVertex(builder, matrix, normal, p0, 0, 1, r, g, b, a);
        addVertex(builder, matrix, normal, p1, 1, 1, r, g, b, a);
        addVertex(builder, matrix, normal, p2, 1, 0, r, g, b, a);
        addVertex(builder, matrix, normal, p3, 0, 0, r, g, b, a);
    }

    /**
     * Int-colour vertex with an up normal.
     */
    private static void addVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d pos,
                                  float u, float v, int r, int g, int b, int a) {
        addVertex(builder, matrix, normal, pos, u, v, r, g, b, a, 0.0F, 1.0F, 0.0F);
    }

    private static void addVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d pos,
                                  float u, float v, int r, int g, int b, int a,
                                  float normalX, float normalY, float normalZ) {
        // The chained calls fill position, colour, UV, overlay, light and normal in the element
        // order of the vertex format the render types declare. Changing the order or skipping a
        // call breaks vertex assembly.
        builder.func_227888_a_(matrix, (float) pos.field_72450_a, (float) pos.field_72448_b, (float) pos.field_72449_c)
                .func_225586_a_(r, g, b, a)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normal, normalX, normalY, normalZ)
                .func_181675_d();
    }

    /**
     * Extends RenderType only to reach its protected factory and state fields. The private
     * constructor just satisfies the superclass, and every render type here comes from the static
     * factory methods.
     */
    @OnlyIn(Dist.CLIENT)
    private static class LightningRenderTypes extends RenderType {

        private LightningRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        private static RenderType additive(String name, ResourceLocation texture, boolean sorting) {
            // Mode 7 with buffer size 65536. The factories differ only in transparency, buffer
            // size, the caller's sorting flag, and the state slot set by the last-but-one call.
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(ADDITIVE_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * Like additive with half the buffer size, and with the same last-but-one state slot as
         * solidBody.
         */
        private static RenderType additiveDepth(String name, ResourceLocation texture, boolean sorting) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 32768, true, sorting,
                    RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(ADDITIVE_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228495_E_)
                            .func_228728_a_(true));
        }

        /**
         * Uses SOLID_TRANSPARENCY, which disables blending, so alpha does not blend. Otherwise it
         * matches additiveDepth apart from buffer size.
         */
        private static RenderType solidBody(String name, ResourceLocation texture, boolean sorting) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(SOLID_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228495_E_)
                            .func_228728_a_(true));
        }

        /**
         * Normal alpha blending with the colour-only state slot, like the dust types.
         */
        private static RenderType translucentBody(String name, ResourceLocation texture, boolean sorting) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sorting,
                    RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(TRANSLUCENT_TRANSPARENCY)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * The caller supplies the blend state and buffer size. The lightmap flag picks between two
         * lighting states, and sorting is always off here.
         */
        private static RenderType translucentColorOnly(String name, ResourceLocation texture, int bufferSize,
                                                       RenderState.TransparencyState transparency, boolean lightmap) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, bufferSize, true, false,
                    RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(transparency)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228719_a_(lightmap ? field_228528_t_ : field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(true));
        }

        /**
         * Colour is added to the destination scaled by source alpha, so overlapping layers
         * brighten and black adds nothing. Teardown restores default blending.
         */
        private static final RenderState.TransparencyState ADDITIVE_TRANSPARENCY = new RenderState.TransparencyState("iceeramen_lightning_additive_transparency",
                () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                },
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * Ordinary alpha blending for colour, with alpha accumulated by ONE / ONE_MINUS_SRC_ALPHA.
         */
        private static final RenderState.TransparencyState TRANSLUCENT_TRANSPARENCY = new RenderState.TransparencyState("iceeramen_lightning_body_translucent_transparency",
                () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
                },
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * Setup only turns blending off. Teardown also restores the default blend function for
         * whatever draws next.
         */
        private static final RenderState.TransparencyState SOLID_TRANSPARENCY = new RenderState.TransparencyState("iceeramen_lightning_solid_transparency",
                () -> RenderSystem.disableBlend(),
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });
    }
}
