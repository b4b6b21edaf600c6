/*
 * Draws the client-side wind visuals for a fan technique's effect entity, choosing one of several
 * meshes by the entity's kind and feeding them an age that includes the partial tick. The render
 * entry point picks a detail tier from a shared budget and the camera distance, pushes the pose,
 * and dispatches to a per-kind builder. Each builder places the pose (usually turned to the aim
 * yaw), then emits quads through the shared blade, cut and vertex helpers into one of two
 * translucent render types. The glide kind instead draws the war fan model at the owner's
 * position.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.item.TemariWarFanItemRenderer;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.TemariFanFx;
import net.mcreator.iceeramen.systems.jutsu.TemariSickleWeaselMath;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Renders {@link TemariFanFx} effects by kind:
 *
 * <ul>
 *   <li><b>GLIDE</b> — the {@link TemariWarFanItemRenderer war fan} held under the gliding
 *       owner, following their position and body yaw with a gentle roll swing;</li>
 *   <li><b>GUST</b> — a cluster of translucent wind arcs fanning out along the aim yaw;</li>
 *   <li><b>WAVE / BURST WAVE</b> — travelling wind arcs; bursts add extra blades, a low
 *       horizontal band and scattered cut marks;</li>
 *   <li><b>TORNADO</b> — rotating spiral bands plus two swirl disks near the ground;</li>
 *   <li><b>SNAP</b> — spinning blades and an expanding, decelerating ring.</li>
 * </ul>
 *
 * <p>The quality tier is the coarser of {@link JutsuVisualBudget#qualityTier()} and a
 * distance-based tier.</p>
 */
@OnlyIn(Dist.CLIENT)
public final class TemariFanFxRenderer extends EntityRenderer<TemariFanFx.FxEntity> {

	/**
	 * Registers this renderer for the effect entity type when the model registry event fires; the
	 * package-private constructor is reached only through the method reference.
	 */
	public static final class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(TemariFanFx.FX, TemariFanFxRenderer::new);
		}
	}

	/**
	 * Texture for every wind ribbon; it is also reported as the entity texture, though the meshes
	 * bind it through their own render type.
	 */
	private static final ResourceLocation WIND = new ResourceLocation("iceeramen",
			"textures/effects/sickle_weasel_wind.png");
	private static final ResourceLocation CUT = new ResourceLocation("iceeramen",
			"textures/effects/sickle_weasel_cut.png");

	/**
	 * Both render types are built once, in static initialisation, so each texture keeps a single
	 * shared buffer type.
	 */
	private static final RenderType WIND_RENDER = WindType.wind("iceeramen_sickle_weasel_wind", WIND);
	private static final RenderType CUT_RENDER = WindType.wind("iceeramen_sickle_weasel_cut", CUT);

	/**
	 * Used as the light for every wind vertex, so ribbons ignore world lighting; only the glide
	 * fan samples real light.
	 */
	private static final int FULL_LIGHT = 15728880;

	TemariFanFxRenderer(EntityRendererManager manager) {
		super(manager);
		// Zeroing the inherited shadow size keeps the effect from casting a ground shadow.
		this.field_76989_e = 0.0F;
	}

	@Override
	public ResourceLocation func_110775_a(TemariFanFx.FxEntity entity) {
		return WIND;
	}

	/**
	 * Here x, y, z are the camera coordinates, so the squared distance is compared with 128
	 * squared (16384) without taking a square root; frustum culling is skipped.
	 */
	@Override
	public boolean func_225626_a_(TemariFanFx.FxEntity entity, ClippingHelper camera, double x, double y, double z) {
		// Effects are drawn out to 128 blocks from the camera.
		return entity.func_70092_e(x, y, z) < 128.0D * 128.0D;
	}

	@Override
	public void func_225623_a_(TemariFanFx.FxEntity entity, float yaw, float pt, MatrixStack ms,
			IRenderTypeBuffer buffers, int packedLight) {
		// Age is whole ticks lived plus a partial tick clamped to 0..1, so animations advance
		// smoothly between ticks.
		float age = entity.field_70173_aa + MathHelper.func_76131_a(pt, 0.0F, 1.0F);
		// The coarser of the budget tier and the distance tier wins: full detail inside 24
		// blocks, medium inside 56, coarse beyond.
		Vector3d camPos = this.field_76990_c.field_217783_c.func_216785_c();
		double camDist = camPos.func_72438_d(entity.func_213303_ch());
		// Example: a budget tier of 0 and a camera 30 blocks away give max(0, 1) = 1, the medium
		// tier.
		int quality = Math.max(JutsuVisualBudget.qualityTier(),
				camDist < 24.0D ? 0 : camDist < 56.0D ? 1 : 2);

		// Every builder rotates or translates freely; the finally block pops this push even if a
		// builder throws, so the caller's stack stays balanced.
		ms.func_227860_a_();
		try {
			switch (entity.kind()) {
				case 0:
					// The glide fan is drawn only while pose() returns 4; other poses of kind 0
					// draw nothing.
					if (entity.pose() == 4)
						this.glideFan(entity, pt, ms, buffers, age);
					break;
				case 1:
					this.gust(entity, ms, buffers, age, quality);
					break;
				case 2:
					this.wave(entity, ms, buffers, age, quality, false);
					break;
				case 3:
					this.wave(entity, ms, buffers, age, quality, true);
					break;
				case 4:
					this.tornado(entity, ms, buffers, age, quality);
					break;
				case 5:
					this.snap(entity, ms, buffers, age, quality);
					break;
				default:
					break;
			}
		} finally {
			ms.func_227865_b_();
		}
	}

	// ----------------------------------------------------------------------- Glide sweep

	/**
	 * Draws the war fan under the gliding owner, following their interpolated position and
	 * body yaw, scaled in on spawn and out after the end tick.
	 */
	private void glideFan(TemariFanFx.FxEntity fx, float pt, MatrixStack ms, IRenderTypeBuffer buffers, float age) {
		Entity owner = fx.ownerEntity();
		// Nothing is drawn if the owner is missing, not a living entity, or no longer alive.
		if (owner instanceof LivingEntity && owner.func_70089_S()) {
			LivingEntity living = (LivingEntity) owner;
			int endTick = fx.endTick();
			// A negative end tick means the glide has not ended and fade stays 1; otherwise the
			// fan shrinks to nothing over 3 ticks after the end tick.
			float fade = endTick < 0 ? 1.0F
					: 1.0F - MathHelper.func_76131_a((age - endTick) / 3.0F, 0.0F, 1.0F);
			// Grows in over the first 2 ticks; e.g. age 1 gives 0.5, and the smaller of grow and
			// fade scales the fan.
			float grow = MathHelper.func_76131_a(age / 2.0F, 0.0F, 1.0F);
			float scaleEnv = Math.min(grow, fade);
			if (scaleEnv <= 0.0F)
				return;

			// The pose origin sits at the effect entity's interpolated position, so offsetting by
			// (owner - effect) below moves the fan onto the owner, even though the two entities
			// can lag each other.
			Vector3d here = new Vector3d(
					MathHelper.func_219803_d(pt, fx.field_70142_S, fx.func_226277_ct_()),
					MathHelper.func_219803_d(pt, fx.field_70137_T, fx.func_226278_cu_()),
					MathHelper.func_219803_d(pt, fx.field_70136_U, fx.func_226281_cx_()));
			Vector3d now = new Vector3d(
					MathHelper.func_219803_d(pt, living.field_70142_S, living.func_226277_ct_()),
					MathHelper.func_219803_d(pt, living.field_70137_T, living.func_226278_cu_()),
					MathHelper.func_219803_d(pt, living.field_70136_U, living.func_226281_cx_()));
			// Body yaw is interpolated between its previous and current values with the same
			// partial tick, to match the owner model.
			float bodyYaw = MathHelper.func_219799_g(pt, living.field_70760_ar, living.field_70761_aq);
			// The extra 0.04 lowers the fan slightly below the owner's feet.
			ms.func_227861_a_(now.field_72450_a - here.field_72450_a,
					now.field_72448_b - here.field_72448_b - 0.04D, now.field_72449_c - here.field_72449_c);
			ms.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-bodyYaw));
			// Light side-dancing while soaring: a gentle roll swing keyed off the effect age.
			ms.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(MathHelper.func_76126_a(age * 0.35F) * 3.0F));
			// Shift the fan in front, then stand it up.
			ms.func_227861_a_(0.0D, 0.0D, -0.7D);
			// These two quarter turns stand the flat fan model up after it has been pushed 0.7
			// forward along local -Z.
			ms.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(90.0F));
			ms.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(-90.0F));
			ms.func_227862_a_(1.05F * scaleEnv, 1.05F * scaleEnv, 1.05F * scaleEnv);
			// Light is sampled half a block above the owner rather than at the effect entity.
			int light = WorldRenderer.func_228421_a_(fx.field_70170_p,
					new BlockPos(now.func_72441_c(0.0D, 0.5D, 0.0D)));
			TemariWarFanItemRenderer.drawFan(ms, buffers, light, OverlayTexture.field_229196_a_, 3.0F);
		}
	}

	// ----------------------------------------------------------------------- shared helpers

	private static float envelope(float age, float delay, float in, float outStart, float outEnd) {
		// Zero at or before delay and at or after outEnd; between, the result is the smaller of a
		// linear rise over in ticks and a linear fall from outStart to outEnd.
		if (age <= delay || age >= outEnd)
			return 0.0F;
		float up = in <= 0.0F ? 1.0F : Math.min(1.0F, (age - delay) / in);
		// Gust example envelope(age, 0, 1, 4, 9): age 0.5 gives up 0.5, down 1, result 0.5; age
		// 6.5 gives down 1 - 2.5/5 = 0.5.
		float down = age <= outStart ? 1.0F : 1.0F - (age - outStart) / (outEnd - outStart);
		return MathHelper.func_76131_a(Math.min(up, down), 0.0F, 1.0F);
	}

	/** Rotates the pose about Y to face the horizontal aim yaw. */
	private static void faceYaw(MatrixStack ms, float yaw) {
		// The gust and wave arcs are centred on azimuth 0, so this single rotation is what aims
		// them along the yaw.
		ms.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-(yaw + 90.0F)));
	}

	// ----------------------------------------------------------------------- GUST

	private void gust(TemariFanFx.FxEntity fx, MatrixStack ms, IRenderTypeBuffer buffers, float age, int quality) {
		// Visible from tick 0 to 9: full after 1 tick, fading out from tick 4.
		float strength = envelope(age, 0.0F, 1.0F, 4.0F, 9.0F);
		if (strength <= 0.0F)
			return;

		faceYaw(ms, fx.yaw());
		MatrixStack.Entry pose = ms.func_227866_c_();
		IVertexBuilder buf = buffers.getBuffer(WIND_RENDER);

		float reach = fx.reach();
		// Ease-out 1 - (1 - x)^2 over 5 ticks; at age 2.5, x = 0.5 and unfurl = 0.75, so with
		// reach 6 the radius is 0.6 + 5.4 * 0.75 = 4.65.
		float unfurl = 1.0F - (1.0F - MathHelper.func_76131_a(age / 5.0F, 0.0F, 1.0F))
				* (1.0F - MathHelper.func_76131_a(age / 5.0F, 0.0F, 1.0F));
		float radius = 0.6F + (reach - 0.6F) * unfurl;
		// Despite the name, this is the full span: blade runs from head - span to head, so head =
		// span / 2 centres the 110 degree arc on azimuth 0.
		float halfArc = (float) Math.toRadians(110.0D);
		int alpha = (int) (225.0F * strength);

		// Three stacked bands: each is 16% smaller in radius and thinner, and they sit at heights
		// -0.32, 0 and 0.32; their alpha is 225, 180 and 135 times strength.
		for (int band = 0; band < 3; band++) {
			float r = radius * (1.0F - band * 0.16F);
			float thickness = 0.34F - band * 0.07F;
			float rise = (band - 1) * 0.32F;
			this.blade(pose, buf, halfArc * 0.5F, halfArc * (1.0F - band * 0.12F),
					r - thickness, r, rise, rise + 0.12F, 0.0F, 0.0F, (int) (alpha * (1.0F - band * 0.2F)),
					quality);
		}
	}

	// ----------------------------------------------------------------------- WAVE / BURST WAVE

	private void wave(TemariFanFx.FxEntity fx, MatrixStack ms, IRenderTypeBuffer buffers, float age, int quality,
			boolean burst) {
		faceYaw(ms, fx.yaw());
		MatrixStack.Entry pose = ms.func_227866_c_();
		IVertexBuilder buf = buffers.getBuffer(WIND_RENDER);

		double arc = burst ? 38.0D : 28.0D;
		// Again the full span: 28 degrees doubled gives a 56 degree arc (76 for bursts), centred
		// on azimuth 0 by the head of half that.
		float halfArc = (float) Math.toRadians(arc * 2.0D);
		float reach = fx.reach();
		int blades = burst ? 3 : 1;

		for (int b = 0; b < blades; b++) {
			// Each blade index has its own front distance for this age; bursts get three, so their
			// fronts can be staggered.
			float front = (float) TemariSickleWeaselMath.frontAt(age, b);
			if (front < 0.2F)
				continue;
			// Fades in over the first 1.5 blocks and out over the last 4 before reach; with reach
			// 20 and front 18, the fade is 1 * (1 - 0.5) = 0.5.
			float fade = MathHelper.func_76131_a(front / 1.5F, 0.0F, 1.0F)
					* (1.0F - MathHelper.func_76131_a((front - (reach - 4.0F)) / 4.0F, 0.0F, 1.0F));
			if (fade <= 0.0F)
				continue;
			float thickness = burst ? 1.05F : 0.8F;
			int alpha = (int) (235.0F * fade);
			// Per-seed vertical offset: lets the burst's staggered leading blades read as a
			// curved front instead of one flat plane.
			float droop = burst ? ((fx.seed() >> (b * 3) & 7) * 0.012F - 0.04F) : 0.0F;

			// Three stacked bands trailing behind the front, thinner and fainter toward the back.
			for (int band = 0; band < 3; band++) {
				// Bands trail 0.55 blocks apart behind the front; a band that would fall inside
				// 0.3 blocks of the origin is skipped.
				float r = front - band * 0.55F;
				if (r <= 0.3F)
					continue;
				float th = thickness * (1.0F - band * 0.25F);
				float rise = burst ? 0.15F : 0.0F;
				// A tiltAt of pi/2 tilts the ribbon by droop at its ends and leaves the centre
				// flat, since the tilt uses cos(angle - tiltAt) times radius.
				this.blade(pose, buf, halfArc * 0.5F, halfArc * (1.0F - band * 0.08F),
						Math.max(0.1F, r - th), r, rise - band * 0.05F, rise + 0.22F - band * 0.05F,
						(float) (Math.PI * 0.5D), droop, (int) (alpha * (1.0F - band * 0.22F)), quality);
				if (burst) {
					// Burst: an extra low horizontal band under each vertical band.
					this.blade(pose, buf, halfArc * 0.5F, halfArc * (0.9F - band * 0.08F),
							Math.max(0.1F, r - th * 0.8F), r * 0.97F, -0.75F, -0.6F,
							0.0F, 0.0F, (int) (alpha * 0.75F * (1.0F - band * 0.22F)), quality);
				}
			}
		}

		// Burst: seeded cut marks scattered behind each blade front.
		if (burst && quality < 2) {
			IVertexBuilder cutBuf = buffers.getBuffer(CUT_RENDER);
			// Full detail gets 14 cuts per blade front, medium 8.
			int cuts = quality == 0 ? 14 : 8;
			for (int b = 0; b < blades; b++) {
				float front = (float) TemariSickleWeaselMath.frontAt(age, b);
				// Cuts appear only once a front has travelled 1.5 blocks and stop once it passes
				// the reach.
				if (front < 1.5F || front > reach)
					continue;
				float fade = 1.0F - MathHelper.func_76131_a((front - (reach - 4.0F)) / 4.0F, 0.0F, 1.0F);
				for (int i = 0; i < cuts; i++) {
					// Three hash channels per cut keep a given seed's marks fixed from frame to
					// frame; offsetting the index by 31 per blade gives each blade its own set.
					float h0 = CelImpactKit.hash01(fx.seed(), i + b * 31, 1);
					float h1 = CelImpactKit.hash01(fx.seed(), i + b * 31, 2);
					float h2 = CelImpactKit.hash01(fx.seed(), i + b * 31, 3);
					// With the hashes treated as fractions, cuts land within 45% of the half span,
					// 0.4 to 2.0 blocks behind the front, at heights from -0.8 to 1.1.
					float angle = (h0 * 2.0F - 1.0F) * halfArc * 0.45F;
					float r = front - 0.4F - h1 * 1.6F;
					if (r <= 0.5F)
						continue;
					float y = -0.8F + h2 * 1.9F;
					float length = 0.9F + h1 * 0.9F;
					float slant = (h2 - 0.5F) * 0.9F;
					cut(pose, cutBuf, angle, r, y, length, slant, (int) (240.0F * fade));
				}
			}
		}
	}

	// ----------------------------------------------------------------------- TORNADO

	private void tornado(TemariFanFx.FxEntity fx, MatrixStack ms, IRenderTypeBuffer buffers, float age, int quality) {
		// No faceYaw here: the funnel stands on the effect's origin and does not need aiming.
		float strength = TemariSickleWeaselMath.tornadoStrength(age);
		if (strength <= 0.0F)
			return;

		MatrixStack.Entry pose = ms.func_227866_c_();
		IVertexBuilder buf = buffers.getBuffer(WIND_RENDER);
		// Height runs from about 2.53 blocks at zero strength to 4.6 at full strength.
		float height = 4.6F * (0.55F + 0.45F * strength);
		// Fewer strands and segments at coarser tiers: 6/4/3 strands, and 24 segments except 14 at
		// the coarsest.
		int strands = quality >= 2 ? 3 : quality == 1 ? 4 : 6;
		int segments = quality >= 2 ? 14 : 24;
		float spin = age * 0.42F;

		for (int s = 0; s < strands; s++) {
			// Strands are spaced evenly around the circle, and the low three seed bits shift all
			// of them together so that separate tornadoes do not line up.
			float strandPhase = (float) s * (float) (Math.PI * 2.0D / strands) + (fx.seed() & 7) * 0.4F;
			float tilt = 0.1F * MathHelper.func_76126_a(age * 0.2F + s);
			float bandRadius = 0.16F + 0.05F * (s % 3);
			int alpha = (int) (200.0F * strength);
			for (int seg = 0; seg < segments; seg++) {
				float t0 = (float) seg / segments;
				float t1 = (float) (seg + 1) / segments;
				float ang0 = strandPhase + spin + t0 * 4.4F;
				float ang1 = strandPhase + spin + t1 * 4.4F;
				// Radius widens from 0.45 at the base to 0.45 + 1.55 + 0.2 = 2.2 at the top, while
				// the angle advances 4.4 radians along the height.
				float rad0 = 0.45F + 1.55F * t0 * t0 + 0.2F * t0;
				float rad1 = 0.45F + 1.55F * t1 * t1 + 0.2F * t1;
				float y0 = 0.05F + t0 * height;
				float y1 = 0.05F + t1 * height;
				float cx0 = MathHelper.func_76134_b(ang0) * rad0 + tilt * y0;
				float cz0 = MathHelper.func_76126_a(ang0) * rad0;
				float cx1 = MathHelper.func_76134_b(ang1) * rad1 + tilt * y1;
				float cz1 = MathHelper.func_76126_a(ang1) * rad1;
				// Fade toward both ends of the funnel.
				int a = (int) (alpha * Math.min(1.0F, (1.0F - t0) * 2.5F + 0.25F)
						* Math.min(1.0F, t0 * 6.0F + 0.35F));
				// Each segment is a vertical quad of twice bandRadius height spanning from t0 to
				// t1, with u following height along the funnel.
				vtx(buf, pose, cx0, y0 - bandRadius, cz0, t0, 1.0F, a);
				vtx(buf, pose, cx1, y1 - bandRadius, cz1, t1, 1.0F, a);
				vtx(buf, pose, cx1, y1 + bandRadius, cz1, t1, 0.0F, a);
				vtx(buf, pose, cx0, y0 + bandRadius, cz0, t0, 0.0F, a);
			}
		}
		// Two swirl disks near the ground, turning with the spiral.
		float diskAlpha = 170.0F * strength;
		float skirt = spin * 1.3F;
		for (int d = 0; d < 2; d++) {
			// The two disks are half a turn apart and spin 1.3 times as fast as the strands.
			this.blade(pose, buf, skirt + d * (float) Math.PI, (float) Math.toRadians(150.0D),
					0.9F + 0.3F * d, 1.7F + 0.3F * d, 0.05F, 0.3F, 0.0F, 0.0F, (int) diskAlpha, quality);
		}
	}

	// ----------------------------------------------------------------------- SNAP

	private void snap(TemariFanFx.FxEntity fx, MatrixStack ms, IRenderTypeBuffer buffers, float age, int quality) {
		MatrixStack.Entry pose = ms.func_227866_c_();
		IVertexBuilder buf = buffers.getBuffer(WIND_RENDER);

		// The ring front decelerates as it expands toward the reach.
		float t = MathHelper.func_76131_a(age / 8.0F, 0.0F, 1.0F);
		// Ease-out over 8 ticks: at age 4, t = 0.5 and decel = 0.75, so the ring covers three
		// quarters of the way from 0.8 to reach.
		float decel = 1.0F - (1.0F - t) * (1.0F - t);
		float reach = fx.reach();
		float radius = 0.8F + (reach - 0.8F) * decel;
		// Visible until tick 13; the blades use this envelope, but the ring's own alpha depends
		// only on t and reaches zero at tick 8.
		float strength = envelope(age, 0.0F, 1.0F, 6.0F, 13.0F);
		if (strength <= 0.0F)
			return;

		// Three spinning blades stacked above the ring.
		float spin = age * 0.25F;
		for (int ring = 0; ring < 3; ring++) {
			float r = radius * (1.0F - ring * 0.14F);
			// Each blade spans 300 degrees and is offset 2.1 radians from the one below, 0.4
			// blocks higher and 14% smaller.
			this.blade(pose, buf, spin + ring * 2.1F, (float) Math.toRadians(300.0D),
					r - 0.5F, r, 0.5F + 0.4F * ring, 0.62F + 0.4F * ring,
					0.0F, 0.0F, (int) (220.0F * strength * (1.0F - ring * 0.2F)), quality);
		}

		// The expanding shockwave ring.
		int segments = quality >= 2 ? 24 : 48;
		// The ring narrows from 0.28 to 0.14 as it expands.
		float ringWidth = 0.28F * (1.0F - 0.5F * t);
		int alpha = (int) (230.0F * (1.0F - t));
		for (int s = 0; s < segments; s++) {
			float a0 = 6.2831855F * s / segments;
			float a1 = 6.2831855F * (s + 1) / segments;
			float c0 = MathHelper.func_76134_b(a0), s0 = MathHelper.func_76126_a(a0);
			float c1 = MathHelper.func_76134_b(a1), s1 = MathHelper.func_76126_a(a1);
			// Ring quads slope from y 0.35 on the outer edge to 0.42 on the inner, and all of them
			// sample the texture strip u 0.92 to 0.97.
			vtx(buf, pose, c0 * (radius + ringWidth), 0.35F, s0 * (radius + ringWidth), 0.92F, 0.0F, alpha);
			vtx(buf, pose, c1 * (radius + ringWidth), 0.35F, s1 * (radius + ringWidth), 0.97F, 0.0F, alpha);
			vtx(buf, pose, c1 * radius, 0.42F, s1 * radius, 0.97F, 1.0F, alpha);
			vtx(buf, pose, c0 * radius, 0.42F, s0 * radius, 0.92F, 1.0F, alpha);
		}
	}

	// ----------------------------------------------------------------------- mesh primitives

	/**
	 * One curved ribbon blade: {@code span} radians of annulus ending at azimuth {@code head},
	 * with the inner radius bowing in toward the middle of the span. {@code tiltAt}/{@code tilt}
	 * skew the ribbon vertically.
	 */
	private static void blade(MatrixStack.Entry pose, IVertexBuilder buf, float head, float span,
			float rootR, float tipR, float rootY, float tipY, float tiltAt, float tilt, int alpha, int quality) {
		// Degenerate spans, invisible alpha or an inverted radius range draw nothing.
		if (span <= 0.01F || alpha <= 0 || tipR <= rootR)
			return;
		// Segment length in radians is 0.1, 0.16 or 0.24 by tier, with at least 6; e.g. a 1 radian
		// span gives 10 segments at full detail but max(6, 4) = 6 at the coarsest.
		int segments = Math.max(6, (int) (span / (quality >= 2 ? 0.24F : quality == 1 ? 0.16F : 0.1F)));
		for (int i = 0; i < segments; i++) {
			float t0 = (float) i / segments;
			float t1 = (float) (i + 1) / segments;
			float a0 = head - span + span * t0;
			float a1 = head - span + span * t1;
			float c0 = MathHelper.func_76134_b(a0), s0 = MathHelper.func_76126_a(a0);
			float c1 = MathHelper.func_76134_b(a1), s1 = MathHelper.func_76126_a(a1);
			float k0 = tilt * MathHelper.func_76134_b(a0 - tiltAt);
			float k1 = tilt * MathHelper.func_76134_b(a1 - tiltAt);
			// The ribbon is widest mid-span and narrows toward both ends.
			float b0 = MathHelper.func_76126_a((float) Math.PI * t0);
			float b1 = MathHelper.func_76126_a((float) Math.PI * t1);
			// At the ends sin is 0, so the inner edge sits only 15% of the way from tipR toward
			// rootR; at mid-span it reaches rootR, giving the ribbon its taper.
			float irRoot0 = tipR - (tipR - rootR) * Math.max(0.15F, b0);
			float irRoot1 = tipR - (tipR - rootR) * Math.max(0.15F, b1);
			// Quad order is outer edge then inner edge, with u along the span and v 0 outside, 1
			// inside.
			vtx(buf, pose, c0 * tipR, tipY + k0 * tipR, s0 * tipR, t0, 0.0F, alpha);
			vtx(buf, pose, c1 * tipR, tipY + k1 * tipR, s1 * tipR, t1, 0.0F, alpha);
			vtx(buf, pose, c1 * irRoot1, rootY + k1 * irRoot1, s1 * irRoot1, t1, 1.0F, alpha);
			vtx(buf, pose, c0 * irRoot0, rootY + k0 * irRoot0, s0 * irRoot0, t0, 1.0F, alpha);
		}
	}

	/**
	 * One short slanted cut quad at radius {@code r} and azimuth {@code angle}, running along
	 * the tangent of the circle.
	 */
	private static void cut(MatrixStack.Entry pose, IVertexBuilder buf, float angle, float r, float y, float length,
			float slant, int alpha) {
		if (alpha <= 0)
			return;
		float c = MathHelper.func_76134_b(angle);
		float s = MathHelper.func_76126_a(angle);
		// (tx, tz) is the unit tangent at this angle, so the cut lies across the radial direction,
		// centred on the circle.
		float tx = -s;
		float tz = c;
		float half = length * 0.5F;
		float thick = 0.07F;
		float x0 = c * r - tx * half;
		float z0 = s * r - tz * half;
		float x1 = c * r + tx * half;
		float z1 = s * r + tz * half;
		// Slant raises one end and lowers the other by slant * half; thick gives a fixed 0.14
		// block quad height.
		float y0 = y - slant * half;
		float y1 = y + slant * half;
		vtx(buf, pose, x0, y0 - thick, z0, 0.0F, 1.0F, alpha);
		vtx(buf, pose, x1, y1 - thick, z1, 1.0F, 1.0F, alpha);
		vtx(buf, pose, x1, y1 + thick, z1, 1.0F, 0.0F, alpha);
		vtx(buf, pose, x0, y0 + thick, z0, 0.0F, 0.0F, alpha);
	}

	private static void vtx(IVertexBuilder buf, MatrixStack.Entry pose, float x, float y, float z,
			float u, float v, int alpha) {
		// Vertices are white with clamped alpha, so the texture alone gives colour; the normal is
		// straight up, passed through the pose's normal matrix.
		buf.func_227888_a_(pose.func_227870_a_(), x, y, z)
				.func_225586_a_(255, 255, 255, MathHelper.func_76125_a(alpha, 0, 255))
				.func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
				.func_227887_a_(pose.func_227872_b_(), 0.0F, 1.0F, 0.0F)
				.func_181675_d();
	}

	// ----------------------------------------------------------------------- wind/cut buffer

	/** Translucent, sorted quad render type for the wind and cut textures. */
	private static final class WindType extends RenderType {
		private WindType(String name, VertexFormat format, int mode, int buffer, boolean flush,
				boolean sort, Runnable setup, Runnable clear) {
			super(name, format, mode, buffer, flush, sort, setup, clear);
		}

		static RenderType wind(String name, ResourceLocation texture) {
			// The texture is bound with blur and mipmapping both off; the remaining state entries
			// are shared base states set before the final flag.
			RenderType.State state = RenderType.State.func_228694_a_()
					.func_228724_a_(new RenderState.TextureState(texture, false, false))
					.func_228726_a_(field_228515_g_)
					.func_228716_a_(field_228533_y_)
					.func_228713_a_(field_228517_i_)
					.func_228714_a_(field_228491_A_)
					.func_228719_a_(field_228529_u_)
					.func_228722_a_(field_228531_w_)
					.func_228727_a_(field_228496_F_)
					.func_228728_a_(true);
			// Draw mode 7: quads.
			return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, true, state);
		}
	}
}
