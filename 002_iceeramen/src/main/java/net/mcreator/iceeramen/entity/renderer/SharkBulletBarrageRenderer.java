/*
 * Client-side renderer for the shark bullet barrage entity, registered as the entity's renderer
 * factory when ModelRegistryEvent fires. On each frame it builds a right/up/forward basis from the
 * entity's locked direction and computes a global fade from the entity's age. For each hero arc it
 * then derives an ArcState for timing, rebuilds a cubic Bezier path from the visual seed,
 * evaluates position and tangent there, and draws the shark geo model along that tangent. All
 * randomness comes from the pure random01 hash, so the same seed, arc and direction give the same
 * path on every frame. The only shared mutable state is the lazily cached shark asset.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.entity.SharkBulletBarrageEntity;
import net.mcreator.iceeramen.systems.jutsu.SharkBulletCastHelper;
import net.mcreator.iceeramen.systems.jutsu.WaterSharkRig;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Barrage of sharks swimming along randomized Bezier paths. Timeline:
 *   0-6   the barrage fades in.
 *   6+    each arc starts in turn and travels its path over 11 ticks.
 *   38-46 the whole barrage fades out.
 */
@OnlyIn(Dist.CLIENT)
public class SharkBulletBarrageRenderer {
	/**
	 * Bound to the render buffer for every shark, and also returned as the entity texture.
	 */
	private static final ResourceLocation SHARK_TEXTURE =
			new ResourceLocation("iceeramen", "textures/entities/water_shark.png");
	private static final ResourceLocation SHARK_GEOMETRY =
			new ResourceLocation("iceeramen", "geo/water_shark.geo.json");
	/**
	 * Passed to every shark draw in place of the entity's packedLight, so sharks are lit at this
	 * fixed level whatever their surroundings.
	 */
	private static final int FULL_LIGHT = 0xF000F0;
	/**
	 * Only used for spacing in arcState: 32 / 24 gives about 1.333 ticks between the start times
	 * of successive arc indices.
	 */
	private static final int ARC_COUNT = 24;
	/**
	 * The arc index also picks the path style through arc % 9 in buildPath, e.g. 10 maps to style
	 * 1 and 22 to style 4.
	 */
	private static final int[] HERO_ARCS = {0, 2, 4, 7, 8, 10, 13, 16, 17, 19, 21, 22};
	private static final float ARC_TRAVEL_TICKS = 11.0F;
	/**
	 * Once travel finishes, the shark stays parked at the path end for this many extra ticks, then
	 * disappears.
	 */
	private static final float ARC_HOLD_TICKS = 1.5F;
	/**
	 * Base lengths for the three size buckets in getHeroSharkLength, before the 0.92 to 1.08
	 * variance factor.
	 */
	private static final float SMALL_LENGTH = 2.3F;
	private static final float MEDIUM_LENGTH = 2.9F;
	private static final float LARGE_LENGTH = 3.7F;
	/**
	 * Filled on first use by sharkAsset and reused afterwards; volatile so a built asset written
	 * by one thread is seen by others.
	 */
	private static volatile GeoModelAsset sharkAsset;

	public static class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(SharkBulletBarrageEntity.entity, CustomRender::new);
		}
	}

	@OnlyIn(Dist.CLIENT)
	public static class CustomRender extends EntityRenderer<SharkBulletBarrageEntity.CustomEntity> {
		public CustomRender(EntityRendererManager renderManager) {
			super(renderManager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(SharkBulletBarrageEntity.CustomEntity entity, float entityYaw,
				float partialTicks, MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
			// Every arc path is laid out in this basis, so the whole barrage turns with the locked
			// cast direction; up falls back to world up if the cross product degenerates.
			Vector3d forward = entity.getLockedDirection();
			Vector3d right = rightFrom(forward);
			Vector3d up = safeNormalize(forward.func_72431_c(right), new Vector3d(0, 1, 0));
			// partialTicks makes timing continuous between ticks, so travel and swim motion
			// interpolate smoothly.
			float age = entity.field_70173_aa + partialTicks;
			float globalFade = computeGlobalFade(age);
			// Covers ages near 0 and anything past 46, where the fade reaches zero; e.g. age 0.05
			// gives about 0.0002 and is skipped. The super call is skipped too on this path.
			if (globalFade <= 0.01F) {
				return;
			}
			WaterSharkRig.Model rig = WaterSharkRig.model();
			// With no rig, no sharks are drawn, but the super call below still runs.
			if (rig != null) {
				IVertexBuilder shark = buffer.getBuffer(WaterJutsuRenderTypes.flatCutout(SHARK_TEXTURE));
				// The catch sits outside the loop, so one failing shark ends drawing for the
				// remaining arcs in this frame.
				try {
					// Only the 12 hero arcs (half of the barrage) are drawn as models.
					for (int i : HERO_ARCS) {
						ArcState state = arcState(entity.getVisualSeed(), i, age);
						// Zero visibility means the arc has not started yet or has already
						// finished its hold time.
						if (state.visibility <= 0.0F) continue;
						drawHeroShark(matrixStack, shark, rig, forward, right, up,
								entity.getRange(), i, state, entity.getVisualSeed(),
								globalFade);
					}
				} catch (GeoAssetException ignored) {
					// Keep render failure quiet.
				}
			}
			super.func_225623_a_(entity, entityYaw, partialTicks, matrixStack, buffer, packedLight);
		}

		@Override
		public ResourceLocation func_110775_a(SharkBulletBarrageEntity.CustomEntity entity) {
			return SHARK_TEXTURE;
		}
	}

	/**
	 * Smoothstep fade-in times smoothstep fade-out. Example: age 3 gives 3/6 = 0.5, which smooths
	 * to 0.5; age 42 gives fadeAge 4, 4/8 = 0.5, so the fade is 1 - 0.5 = 0.5; from age 46 on the
	 * product is 0.
	 */
	private static float computeGlobalFade(float age) {
		float startup = smooth(MathHelper.func_76131_a(age / 6.0F, 0.0F, 1.0F));
		float fadeAge = age - 38.0F;
		float fade = fadeAge <= 0.0F ? 1.0F : 1.0F - smooth(MathHelper.func_76131_a(fadeAge / 8.0F, 0.0F, 1.0F));
		return startup * fade;
	}

	/**
	 * Start tick is 6 + arc * 1.333 plus seeded jitter within ±0.29. E.g. arc 22 starts near 35.3
	 * and would end its hold near 47.8, after the global fade has reached zero. Visibility is 0.5
	 * during the first tick, 0.82 during the second, then 1.
	 */
	private static ArcState arcState(int seed, int arc, float age) {
		float spacing = 32.0F / ARC_COUNT;
		float startTick = 6.0F + arc * spacing + (float) (random01(seed, arc, 2) - 0.5) * 0.58F;
		float localAge = age - startTick;
		if (localAge < 0.0F) {
			return new ArcState(0.0F, 0.0F, localAge);
		}
		if (localAge > ARC_TRAVEL_TICKS + ARC_HOLD_TICKS) {
			return new ArcState(0.0F, 1.0F, localAge);
		}
		// Smoothstep easing makes each shark accelerate out of p0 and slow into p3.
		float travel = smooth(MathHelper.func_76131_a(localAge / ARC_TRAVEL_TICKS, 0.0F, 1.0F));
		float spawn = localAge < 1.0F ? 0.5F : localAge < 2.0F ? 0.82F : 1.0F;
		return new ArcState(spawn, travel, localAge);
	}

	private static void drawHeroShark(MatrixStack matrixStack, IVertexBuilder shark, WaterSharkRig.Model rig,
			Vector3d forward, Vector3d right, Vector3d up, float range, int arc, ArcState state, int seed, float globalFade) {
		// The path is rebuilt every frame; because it only depends on inputs and the hash, no
		// per-arc state needs storing.
		BezierPath path = buildPath(forward, right, up, range, arc, seed);
		Vector3d mouth = cubic(path.p0, path.p1, path.p2, path.p3, state.travel);
		// Falls back to forward when the derivative is near zero, which keeps the orientation
		// basis below well defined.
		Vector3d tangent = safeNormalize(cubicTangent(path.p0, path.p1, path.p2, path.p3, state.travel), forward);
		Vector3d pathRight = rightFrom(tangent);
		Vector3d pathUp = safeNormalize(tangent.func_72431_c(pathRight), up);
		// The fade factor runs from 0.7 to 1 and saturates once globalFade reaches 0.625. E.g.
		// globalFade 0.3 gives 0.48, so the factor is 0.7 + 0.144 = 0.844.
		float length = getHeroSharkLength(seed, arc) * state.visibility * (0.7F + 0.3F * MathHelper.func_76131_a(globalFade * 1.6F, 0.0F, 1.0F));
		// Sway of up to 0.07 sideways and bob of up to 0.03 vertically, at different frequencies.
		// Adding arc to the phase keeps neighbouring sharks from moving in step.
		float swim = (float) Math.sin(state.localAge * 1.05F + arc * 0.83F + seed * 0.001F);
		mouth = mouth.func_178787_e(pathRight.func_186678_a(swim * 0.07))
				.func_178787_e(pathUp.func_186678_a(Math.sin(state.localAge * 1.55F + arc) * 0.03));
		drawSharkModel(matrixStack, shark, rig, mouth, tangent, length, arc, seed, state.localAge);
	}

	/**
	 * Offsets are in the right/up/forward basis, so positive sideStart means starting to the right
	 * of the cast line. Style is arc % 9, and sideSign is +1 only for styles 1, 3, 6 and 8.
	 * Example: style 1 starts 5.2 to 6.0 to the right and up to 2 high, then ends near the centre
	 * line.
	 */
	private static BezierPath buildPath(Vector3d forward, Vector3d right, Vector3d up, float range, int arc, int seed) {
		int style = arc % 9;
		double sideSign = (style == 1 || style == 3 || style == 6 || style == 8) ? 1.0 : -1.0;
		double sideStart;
		double sideEnd;
		double heightStart;
		double heightEnd;
		double controlSide;
		double controlLift;
		// Styles 0/1 and 2/3 are mirrored pairs, high and low respectively. Styles 4 and 7 stay
		// near the centre line, and 5, 6 and default use sideSign to choose a side.
		switch (style) {
			case 0:
				sideStart = -5.2 - random01(seed, arc, 5) * 0.8;
				sideEnd = -0.6 + random01(seed, arc, 6) * 1.0;
				heightStart = 1.3 + random01(seed, arc, 7) * 0.7;
				heightEnd = 0.14 + random01(seed, arc, 8) * 0.36;
				controlSide = 1.8;
				controlLift = 0.44;
				break;
			case 1:
				sideStart = 5.2 + random01(seed, arc, 9) * 0.8;
				sideEnd = -0.4 + random01(seed, arc, 10) * 1.0;
				heightStart = 1.3 + random01(seed, arc, 11) * 0.7;
				heightEnd = 0.14 + random01(seed, arc, 12) * 0.36;
				controlSide = -1.8;
				controlLift = 0.44;
				break;
			case 2:
				sideStart = -4.5 - random01(seed, arc, 13) * 0.7;
				sideEnd = 0.7 + random01(seed, arc, 14) * 1.0;
				heightStart = -0.28 + random01(seed, arc, 15) * 0.18;
				heightEnd = -0.1 + random01(seed, arc, 16) * 0.26;
				controlSide = 2.6;
				controlLift = 0.26;
				break;
			case 3:
				sideStart = 4.5 + random01(seed, arc, 17) * 0.7;
				sideEnd = -1.7 + random01(seed, arc, 18) * 1.0;
				heightStart = -0.28 + random01(seed, arc, 19) * 0.18;
				heightEnd = -0.1 + random01(seed, arc, 20) * 0.26;
				controlSide = -2.6;
				controlLift = 0.26;
				break;
			case 4:
				sideStart = (random01(seed, arc, 21) - 0.5) * 1.4;
				sideEnd = (random01(seed, arc, 22) - 0.5) * 1.9;
				heightStart = -0.36 + random01(seed, arc, 23) * 0.18;
				heightEnd = 0.26 + random01(seed, arc, 24) * 0.32;
				controlSide = (random01(seed, arc, 25) - 0.5) * 1.1;
				controlLift = 0.42;
				break;
			case 5:
				sideStart = sideSign * (3.0 + random01(seed, arc, 26) * 2.0);
				sideEnd = -sideSign * (0.6 + random01(seed, arc, 27) * 1.5);
				heightStart = 0.42 + random01(seed, arc, 28) * 0.58;
				heightEnd = 0.08 + random01(seed, arc, 29) * 0.32;
				controlSide = -sideStart * 0.32;
				controlLift = 0.34;
				break;
			case 6:
				sideStart = sideSign * (3.8 + random01(seed, arc, 30) * 1.8);
				sideEnd = sideSign * (0.2 + random01(seed, arc, 31) * 1.0);
				heightStart = 0.6 + random01(seed, arc, 32) * 0.75;
				heightEnd = 0.0 + random01(seed, arc, 33) * 0.30;
				controlSide = -sideSign * 1.4;
				controlLift = 0.38;
				break;
			case 7:
				sideStart = (random01(seed, arc, 30) - 0.5) * 1.2;
				sideEnd = (random01(seed, arc, 31) - 0.5) * 0.62;
				heightStart = -0.16 + random01(seed, arc, 32) * 0.28;
				heightEnd = -0.04 + random01(seed, arc, 33) * 0.22;
				controlSide = (random01(seed, arc, 39) - 0.5) * 0.48;
				controlLift = 0.18;
				break;
			default:
				sideStart = sideSign * (0.55 + random01(seed, arc, 40) * 0.95);
				sideEnd = -sideSign * (random01(seed, arc, 41) * 0.55);
				heightStart = 0.08 + random01(seed, arc, 42) * 0.50;
				heightEnd = -0.02 + random01(seed, arc, 43) * 0.24;
				controlSide = -sideSign * (0.20 + random01(seed, arc, 44) * 0.46);
				controlLift = 0.24;
				break;
		}
		// endForward is at least 8 even for short ranges. E.g. range 20 gives a path end between
		// 14.8 and 19.0 ahead.
		double startForward = 0.45 + random01(seed, arc, 34) * 0.90;
		double endForward = Math.max(8.0, range * (0.74 + random01(seed, arc, 35) * 0.21));
		Vector3d p0 = right.func_186678_a(sideStart).func_178787_e(up.func_186678_a(heightStart)).func_178787_e(forward.func_186678_a(startForward));
		Vector3d p3 = right.func_186678_a(sideEnd).func_178787_e(up.func_186678_a(heightEnd)).func_178787_e(forward.func_186678_a(endForward));
		// p1 sits 20 to 28 percent along the path and p2 58 to 72 percent, both lifted by
		// controlLift and pushed sideways by controlSide, so each path bows up and across before
		// settling at p3.
		Vector3d p1 = right.func_186678_a(sideStart * 0.78 + controlSide).func_178787_e(up.func_186678_a(heightStart + controlLift)).func_178787_e(forward.func_186678_a(endForward * (0.20 + random01(seed, arc, 36) * 0.08)));
		Vector3d p2 = right.func_186678_a(sideEnd + controlSide * 0.54).func_178787_e(up.func_186678_a(heightEnd + controlLift * (0.42 + random01(seed, arc, 37) * 0.36))).func_178787_e(forward.func_186678_a(endForward * (0.58 + random01(seed, arc, 38) * 0.14)));
		return new BezierPath(p0, p1, p2, p3);
	}

	/**
	 * Scale maps the rig's native length to the requested length, so a rig of length 2 drawn at
	 * 2.9 scales by 1.45. The transforms apply to vertices in reverse order: offset, Y/Z flip,
	 * bite-point shift, scale, roll, pitch, yaw, then translate. This places the rig's bitePoint
	 * exactly on mouth.
	 */
	private static void drawSharkModel(MatrixStack matrixStack, IVertexBuilder builder, WaterSharkRig.Model rig,
			Vector3d mouth, Vector3d tangent, float length, int arc, int seed, float localAge) {
		float scale = length / (float) rig.length;
		if (scale <= 0.01F) return;
		// E.g. tangent (1, 0, 0) gives atan2(-1, 0), a yaw of -90 degrees.
		float yaw = (float) (MathHelper.func_181159_b(-tangent.field_72450_a, tangent.field_72449_c) * (180.0F / (float) Math.PI));
		float horizontal = MathHelper.func_76133_a(tangent.field_72450_a * tangent.field_72450_a + tangent.field_72449_c * tangent.field_72449_c);
		// Pitch is clamped to ±50 degrees so steep path segments never point the model straight up
		// or down.
		float pitch = MathHelper.func_76131_a((float) (MathHelper.func_181159_b(tangent.field_72448_b, horizontal) * (180.0F / (float) Math.PI)), -50.0F, 50.0F);
		// A fixed per-arc tilt within ±6 degrees, constant over the shark's life.
		float roll = (float) ((random01(seed, arc, 39) - 0.5) * 12.0);
		matrixStack.func_227860_a_();
		// The finally pop keeps the matrix stack balanced even when sampling throws
		// GeoAssetException up to the caller.
		try {
			matrixStack.func_227861_a_(mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c);
			matrixStack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-yaw));
			matrixStack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-pitch));
			matrixStack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(roll));
			matrixStack.func_227862_a_(scale, scale, scale);
			matrixStack.func_227861_a_(-rig.bitePoint[0], -rig.bitePoint[1], -rig.bitePoint[2]);
			matrixStack.func_227862_a_(1.0F, -1.0F, -1.0F);
			matrixStack.func_227861_a_(0.0, -1.5, 0.0);
			// A per-arc phase of 0 to 1.2, passed with localAge into rig.lane so the sharks do not
			// animate in unison.
			double phase = random01(seed, arc, 41) * 1.2;
			GeoModelRenderer.INSTANCE.sample(sharkAsset(rig), GeoAnimationPlayback.staticPose(),
							AnimalSummonRenderer.options(rig.lane(localAge, ARC_TRAVEL_TICKS, phase)))
					.render(matrixStack, builder, FULL_LIGHT, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
		} finally {
			matrixStack.func_227865_b_();
		}
	}

	/**
	 * The first call builds the asset from that rig's geometryId; later calls return the cached
	 * asset without consulting the rig.
	 */
	private static GeoModelAsset sharkAsset(WaterSharkRig.Model rig) {
		GeoModelAsset current = sharkAsset;
		if (current == null) {
			current = GeoModelAsset.staticModel(SHARK_GEOMETRY, rig.geometryId);
			sharkAsset = current;
		}
		return current;
	}

	/**
	 * Buckets split about 60 percent small, 28 percent medium and 12 percent large. E.g. bucket
	 * 0.7 and variance 0.5 give 2.9 * 1.0 = 2.9.
	 */
	private static float getHeroSharkLength(int seed, int arc) {
		double bucket = random01(seed, arc, 52);
		double variance = random01(seed, arc, 53);
		if (bucket < 0.60) {
			return SMALL_LENGTH * (0.92F + (float) variance * 0.16F);
		} else if (bucket < 0.88) {
			return MEDIUM_LENGTH * (0.92F + (float) variance * 0.16F);
		}
		return LARGE_LENGTH * (0.92F + (float) variance * 0.16F);
	}

	/**
	 * Bernstein form of the cubic: t = 0 returns p0 and t = 1 returns p3.
	 */
	private static Vector3d cubic(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, float t) {
		double u = 1.0 - t;
		double tt = (double) t * t;
		double uu = u * u;
		double uuu = uu * u;
		double ttt = tt * t;
		return p0.func_186678_a(uuu).func_178787_e(p1.func_186678_a(3.0 * uu * t)).func_178787_e(p2.func_186678_a(3.0 * u * tt)).func_178787_e(p3.func_186678_a(ttt));
	}

	/**
	 * Derivative of cubic; at t = 0 it equals 3(p1 - p0), so the shark leaves p0 heading toward
	 * p1.
	 */
	private static Vector3d cubicTangent(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3, float t) {
		double u = 1.0 - t;
		return p1.func_178788_d(p0).func_186678_a(3.0 * u * u)
				.func_178787_e(p2.func_178788_d(p1).func_186678_a(6.0 * u * t))
				.func_178787_e(p3.func_178788_d(p2).func_186678_a(3.0 * t * t));
	}

	/**
	 * (z, 0, -x) is perpendicular to the planar direction in the horizontal plane. When that
	 * vector is near zero length, +X is used instead.
	 */
	private static Vector3d rightFrom(Vector3d forward) {
		Vector3d planar = SharkBulletCastHelper.horizontalDirection(forward);
		Vector3d right = new Vector3d(planar.field_72449_c, 0.0, -planar.field_72450_a);
		if (right.func_189985_c() < 1.0E-6) right = new Vector3d(1.0, 0.0, 0.0);
		return right.func_72432_b();
	}

	/**
	 * The threshold is on squared length, so vectors shorter than 0.001 (or null) return the
	 * fallback, which is not normalized.
	 */
	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		if (vector == null || vector.func_189985_c() < 1.0E-6) return fallback;
		return vector.func_72432_b();
	}

	/**
	 * Smoothstep 3t² - 2t³ on the clamped input; e.g. 0.25 gives 0.15625.
	 */
	private static float smooth(float progress) {
		float t = MathHelper.func_76131_a(progress, 0.0F, 1.0F);
		return t * t * (3.0F - 2.0F * t);
	}

	/**
	 * Mixes seed, arc and salt, applies three xorshift steps, then keeps the low 24 bits scaled to
	 * [0, 1]. Equal inputs always give equal outputs, and each salt gives its own value per
	 * property.
	 */
	private static double random01(int seed, int arc, int salt) {
		int value = seed ^ (arc * 73428767) ^ (salt * 912931);
		value ^= value << 13;
		value ^= value >>> 17;
		value ^= value << 5;
		return (value & 0xFFFFFF) / 16777215.0;
	}

	/**
	 * visibility scales shark length, travel is the Bezier parameter, and localAge is ticks since
	 * the arc's start, driving swim and animation.
	 */
	private static class ArcState {
		private final float visibility;
		private final float travel;
		private final float localAge;

		private ArcState(float visibility, float travel, float localAge) {
			this.visibility = visibility;
			this.travel = travel;
			this.localAge = localAge;
		}
	}

	/**
	 * Control points are offsets from the render origin, built in the entity's direction basis.
	 */
	private static class BezierPath {
		private final Vector3d p0;
		private final Vector3d p1;
		private final Vector3d p2;
		private final Vector3d p3;

		private BezierPath(Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3) {
			this.p0 = p0;
			this.p1 = p1;
			this.p2 = p2;
			this.p3 = p3;
		}
	}

}
