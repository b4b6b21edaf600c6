/*
 * Draws the water prison entity as an animated translucent sphere with foam decorations. The
 * entity renderer's render call only adds the entity to a static queue. A world-last render
 * handler then draws each queued entity that passes the liveness check and is in the client's
 * current world, using one shared builder and render type, flushes the batch and empties the
 * queue. drawPrison works out the age-based growth and fade and the camera-relative centre, then
 * passes a transform to the shell, spiral, ripple, highlight and bubble helpers, which all emit
 * quads through quad and vertex.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.WaterPrisonEntities;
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
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders the Water Prison as a translucent, gently wobbling water shell
 * with foam spirals, ripples toward the owner, a highlight and rising
 * bubbles. The mesh is drawn after the world has rendered.
 */
@OnlyIn(Dist.CLIENT)
public final class WaterPrisonRenderer extends EntityRenderer<WaterPrisonEntities.WaterPrisonEntity> {

	/** Neutral texture; vertex colour carries the palette. */
	private static final ResourceLocation WHITE = new ResourceLocation("minecraft", "textures/block/white_concrete.png");
	/**
	 * Written as the light value on every vertex, so brightness is the same across the whole mesh.
	 */
	private static final int FULL_LIGHT = 0x00F000F0;
	/**
	 * Shared between the per-entity render call, which fills it, and the late handler, which
	 * empties it after each pass or when no world is loaded.
	 */
	private static final List<WaterPrisonEntities.WaterPrisonEntity> QUEUED = new ArrayList<>();

	/**
	 * Ticks for raw formation progress to reach 1. With easeOut, age 4.5 gives a raw value of 0.5,
	 * which eases to 0.875.
	 */
	private static final float FORM_TICKS = 9f;
	/**
	 * Length of the fade-out that ends at age 80. The factor (80 - age) / 6 is 1 at age 74 and 0
	 * at age 80.
	 */
	private static final float FADE_TICKS = 6f;

	// Surface tessellation.
	private static final int LAT = 16;
	/**
	 * Latitude bands from pole to pole and longitude slices around, giving 16 x 32 = 512 shell
	 * quads per prison.
	 */
	private static final int LON = 32;

	// Spiral foam bands.
	private static final int SPIRALS = 5;
	private static final int SPIRAL_STEPS = 44;

	// Ripple rings.
	private static final int RINGS = 3;
	/**
	 * Quads per ripple ring.
	 */
	private static final int RING_STEPS = 28;

	// Rising bubbles.
	private static final int BUBBLES = 7;

	// Palette.
	private static final int[] DEEP = {0x22, 0x8A, 0xCC};
	private static final int[] RIM = {0xA8, 0xE8, 0xFF};
	private static final int[] FOAM = {0xF0, 0xFD, 0xFF};
	/**
	 * Shell alpha factor where the surface faces the camera. The rim term in ballVertex adds up to
	 * 0.46 more at the silhouette.
	 */
	private static final double CENTER_ALPHA = 0.34;
	private static final double RIM_ALPHA = 0.80;
	/**
	 * Flat alpha factor used for every shell vertex when the camera is inside the sphere.
	 */
	private static final double INSIDE_ALPHA = 0.46;

	/**
	 * Private. Instances are created only through the constructor reference registered below.
	 */
	private WaterPrisonRenderer(EntityRendererManager manager) {
		super(manager);
		this.field_76989_e = 0.0F;
	}

	/**
	 * Has no class-level subscriber annotation, so its instance method receives the event only
	 * after an instance is registered on a bus.
	 */
	public static final class ModelRegisterHandler {

		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(WaterPrisonEntities.WATER_PRISON, WaterPrisonRenderer::new);
		}

	}

	/** Queues the prison; its mesh is emitted later in {@link LateRender}. */
	@Override
	public void func_225623_a_(WaterPrisonEntities.WaterPrisonEntity entity, float entityYaw, float partialTick, MatrixStack matrixStack, net.minecraft.client.renderer.IRenderTypeBuffer buffer,
			int packedLight) {
		// Stops an entity from being drawn twice in one late pass.
		if (!QUEUED.contains(entity))
			QUEUED.add(entity);
	}

	/** Required by the entity renderer contract even though this is never drawn by the model pipeline. */
	@Override
	public ResourceLocation func_110775_a(WaterPrisonEntities.WaterPrisonEntity entity) {
		return WHITE;
	}

	/** Draws every queued prison in one translucent pass, then clears the queue. */
	@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "iceeramen")
	public static final class LateRender {

		private LateRender() {
		}

		@SubscribeEvent
		public static void onRenderWorldLast(RenderWorldLastEvent event) {
			// Nothing was rendered this frame, so no buffer is touched.
			if (QUEUED.isEmpty())
				return;
			Minecraft minecraft = Minecraft.func_71410_x();
			// With no world loaded, queued entities are dropped so the queue does not carry them
			// into a later frame.
			if (minecraft.field_71441_e == null) {
				QUEUED.clear();
				return;
			}
			// Subtracted from each prison's position in drawPrison, so all vertices are built
			// relative to the camera.
			Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
			IRenderTypeBuffer.Impl buffer = minecraft.func_228019_au_().func_228487_b_();
			// One builder collects every prison's quads, so the single finish call below submits
			// them together.
			IVertexBuilder builder = buffer.getBuffer(WaterPrisonRenderType.WATER);
			for (WaterPrisonEntities.WaterPrisonEntity entity : QUEUED) {
				// Skips entities that are no longer alive or now belong to a different world than
				// the client's.
				if (entity.func_70089_S() && entity.field_70170_p == minecraft.field_71441_e)
					drawPrison(entity, event.getPartialTicks(), camera, event.getMatrixStack(), builder);
			}
			// Must follow the loop so every prison is in the same submitted batch.
			buffer.func_228462_a_(WaterPrisonRenderType.WATER);
			QUEUED.clear();
		}
	}

	private static void drawPrison(WaterPrisonEntities.WaterPrisonEntity entity, float partialTick, Vector3d camera, MatrixStack matrixStack, IVertexBuilder builder) {
		// Fractional tick age, so the animation moves smoothly between ticks.
		float age = entity.field_70173_aa + partialTick;
		float formation = easeOut(MathHelper.func_76131_a(age / FORM_TICKS, 0f, 1f));
		float presence = MathHelper.func_76131_a(age / 3f, 0f, 1f);
		// Opacity ramps up over the first 3 ticks and down over the last 6 before age 80. For
		// example, age 1.5 gives 0.5 x 1 = 0.5, and age 77 gives 1 x 0.5 = 0.5.
		float opacity = presence * MathHelper.func_76131_a((80f - age) / FADE_TICKS, 0f, 1f);
		if (opacity <= 0.01f)
			return;
		double target = entity.getRadius();
		// Radius grows from 30% of the target to 100%. At formation 0.875 it is 0.30 + 0.6125 =
		// 0.9125 of the target.
		double radius = target * (0.30 + 0.70 * formation);
		// Interpolates between the previous and current tick positions.
		Vector3d target_center = new Vector3d(
				MathHelper.func_219803_d(partialTick, entity.field_70142_S, entity.func_226277_ct_()),
				MathHelper.func_219803_d(partialTick, entity.field_70137_T, entity.func_226278_cu_()),
				MathHelper.func_219803_d(partialTick, entity.field_70136_U, entity.func_226281_cx_()));
		// While forming, the shell grows upward from the bottom of its full size.
		Vector3d center = target_center.func_72441_c(0.0, radius - target, 0.0);
		// Two similar names: center is in world space and is used for the owner direction, while
		// centre is camera-relative and is used for drawing.
		Vector3d centre = center.func_178788_d(camera);
		// Pushed here and popped at the end of the method, so the translation does not leak into
		// other prisons.
		matrixStack.func_227860_a_();
		matrixStack.func_227861_a_(centre.field_72450_a, centre.field_72448_b, centre.field_72449_c);
		Matrix4f matrix = matrixStack.func_227866_c_().func_227870_a_();

		// Unit direction from the camera to the centre. When the camera sits at the centre, +Z is
		// used so normalisation never gets a zero vector.
		Vector3d view = centre.func_189985_c() < 1.0e-6 ? new Vector3d(0, 0, 1) : centre.func_72432_b();
		drawBall(builder, matrix, centre, radius, age, opacity);
		// Decorations use opacity x formation, so they fade in with growth, while the shell uses
		// opacity alone.
		drawSpirals(builder, matrix, centre, radius, age, opacity * formation);

		// Ripples spread from the side facing the owner's hand.
		Entity owner = entity.field_70170_p.func_73045_a(entity.getOwnerId());
		if (owner != null) {
			// Aim point at 70% of the owner's height, taken relative to the world-space center.
			Vector3d toward = owner.func_213303_ch().func_72441_c(0, owner.func_213302_cg() * 0.7, 0).func_178788_d(center);
			// Scales the vertical part by 0.35 to pull the ripple origin toward the horizontal.
			// For example, (0, 2, 1) becomes (0, 0.7, 1).
			Vector3d surface_toward = new Vector3d(toward.field_72450_a, toward.field_72448_b * 0.35, toward.field_72449_c);
			// A near-zero offset cannot be normalised into a direction, so ripples are skipped.
			if (surface_toward.func_189985_c() > 1.0e-4) {
				drawRipples(builder, matrix, centre, radius, surface_toward.func_72432_b(), age, opacity * formation);
			}
		}
		drawGlint(builder, matrix, view, radius, opacity * formation);
		drawBubbles(builder, matrix, view, radius, age, opacity * formation);
		matrixStack.func_227865_b_();
	}

	/** The water shell: a gently wobbling latitude/longitude sphere. */
	private static void drawBall(IVertexBuilder builder, Matrix4f matrix, Vector3d centre, double radius, float age, float opacity) {
		// Inside means closer to the centre than 97% of the radius. In that case every vertex uses
		// the flat INSIDE_ALPHA instead of rim-based alpha.
		boolean inside = centre.func_72433_c() < radius * 0.97;
		for (int latIdx = 0; latIdx < LAT; latIdx++) {
			for (int lonIdx = 0; lonIdx < LON; lonIdx++) {
				// Corners step down a latitude, across a longitude, then back, so each cell's
				// vertices wind in order. Neighbouring cells recompute shared corners.
				Vector3d p0 = ballPoint(latIdx, lonIdx, radius, age);
				Vector3d p1 = ballPoint(latIdx + 1, lonIdx, radius, age);
				Vector3d p2 = ballPoint(latIdx + 1, lonIdx + 1, radius, age);
				Vector3d p3 = ballPoint(latIdx, lonIdx + 1, radius, age);
				ballVertex(builder, matrix, centre, p0, opacity, inside);
				ballVertex(builder, matrix, centre, p1, opacity, inside);
				ballVertex(builder, matrix, centre, p2, opacity, inside);
				ballVertex(builder, matrix, centre, p3, opacity, inside);
			}
		}
	}

	private static Vector3d ballPoint(int latIdx, int lonIdx, double radius, float age) {
		// lonIdx equal to LON gives 2π, which matches lonIdx 0 even in the swell term (lon * 3),
		// so the seam closes.
		double lat = Math.PI * latIdx / LAT;
		double lon = Math.PI * 2.0 * lonIdx / LON;
		Vector3d nodeNormal = new Vector3d(Math.sin(lat) * Math.cos(lon), Math.cos(lat), Math.sin(lat) * Math.sin(lon));
		// Two sine waves change the radius by at most 0.022 + 0.012 = 0.034, keeping the shell
		// between 0.966 and 1.034 of the radius.
		double swell = 1.0 + 0.022 * Math.sin(age * 0.21 + nodeNormal.field_72448_b * 5.0 + lon * 3.0) + 0.012 * Math.sin(age * 0.37 - nodeNormal.field_72450_a * 7.0);
		return nodeNormal.func_186678_a(radius * swell);
	}

	private static void ballVertex(IVertexBuilder builder, Matrix4f matrix, Vector3d centre, Vector3d local, float opacity, boolean inside) {
		Vector3d localNormal = local.func_72432_b();
		// centre + local is the vertex position relative to the camera, so this points from the
		// camera to the vertex. facing is negative where the surface faces the camera, which is
		// why backFade dims positive values.
		Vector3d toEye = centre.func_178787_e(local).func_72432_b();
		double facing = localNormal.func_72430_b(toEye);
		// 0 where the surface faces the viewer squarely and 1 at the silhouette. For example, a
		// facing of 0.5 gives 0.5^1.6 ≈ 0.33.
		double rim = Math.pow(1.0 - Math.abs(facing), 1.6);
		double backFade = facing > 0.0 ? 0.7 : 1.0;
		// Ranges from 0.86 at the bottom to 1.02 at the top. Only RIM blue (255) can then exceed
		// 255, so only blue is capped.
		double relief = 0.86 + 0.16 * (localNormal.field_72448_b * 0.5 + 0.5);
		int red = (int) (MathHelper.func_219803_d(rim, DEEP[0], RIM[0]) * relief);
		int green = (int) (MathHelper.func_219803_d(rim, DEEP[1], RIM[1]) * relief);
		int blue = (int) Math.min(255, MathHelper.func_219803_d(rim, DEEP[2], RIM[2]) * relief);
		// Outside, at opacity 1, alpha runs from 255 x 0.34 ≈ 86 facing-on to 255 x 0.80 = 204 at
		// the silhouette, times 0.7 on the far side.
		int alpha = inside ? (int) (255.0 * opacity * INSIDE_ALPHA)
				: (int) (255.0 * opacity * backFade * (CENTER_ALPHA + 0.46 * Math.pow(rim, 1.3)));
		vertex(builder, matrix, local, red, green, blue, alpha);
	}

	/**
	 * Foam bands spiralling out from a few tilted axes, tapering toward their
	 * ends and drifting slowly with time.
	 */
	private static void drawSpirals(IVertexBuilder builder, Matrix4f matrix, Vector3d centre, double radius, float age, float opacity) {
		double coreHalfWidth = radius * 0.036;
		for (int index = 0; index < SPIRALS; index++) {
			// Spreads the axes evenly around the sphere and lets them drift slowly with age.
			double phaseOffset = Math.PI * 2.0 * index / SPIRALS + age * 0.011;
			// Alternate axes tilt above and below the equator.
			double axisLat = (index % 2 == 0 ? 0.28 : -0.22) + 0.05 * Math.sin(age * 0.05 + index);
			Vector3d axis = new Vector3d(Math.cos(axisLat) * Math.cos(phaseOffset), Math.sin(axisLat), Math.cos(axisLat) * Math.sin(phaseOffset));
			Vector3d[] frame = tangentFrame(axis);
			double spin = age * 0.06 + index * 1.7;
			Vector3d lastPoint = null;
			Vector3d lastRibbon = null;
			// Step 0 only records a start point. Each later step joins to the previous one, giving
			// SPIRAL_STEPS quads per band.
			for (int step = 0; step <= SPIRAL_STEPS; step++) {
				double u = (double) step / SPIRAL_STEPS;
				// Just over two turns, starting slightly off the axis pole.
				double sweep = u * Math.PI * 2.0 * 2.1;
				// Angular distance from the axis, in radians, growing from 0.07 to 0.85.
				double from_axis = 0.07 + 0.78 * u;
				Vector3d normal = onSphere(axis, frame, from_axis, sweep + spin);
				// Zero at the start, peaks at u ≈ 0.435, and returns to zero from u ≈ 0.87 onward,
				// leaving only the 0.004 width floor.
				double profile = Math.pow(Math.sin(Math.PI * Math.min(1.0, u * 1.15)), 0.6);
				Vector3d point = normal.func_186678_a(radius * 1.006);
				// A point slightly further along gives the band's direction.
				Vector3d ahead = onSphere(axis, frame, 0.07 + 0.78 * Math.min(1.0, u + 0.01),
						(u + 0.01) * Math.PI * 2.0 * 2.1 + spin).func_186678_a(radius * 1.006);
				// The cross product of the surface normal and the travel direction lies across the
				// band, so it offsets both edges of the strip.
				Vector3d ribbon = normal.func_72431_c(ahead.func_178788_d(point)).func_72432_b()
						.func_186678_a(coreHalfWidth * profile + 0.004);
				if (lastPoint != null) {
					// The last quarter tapers, with (1 - u) x 4 reaching 1 at u = 0.75. Segments
					// on the far side are cut to 25%.
					int alpha = (int) (255.0 * opacity * 0.92 * facingFade(centre, normal) * Math.min(1.0, (1.0 - u) * 4.0));
					quad(builder, matrix, lastPoint.func_178788_d(lastRibbon), lastPoint.func_178787_e(lastRibbon),
							point.func_178787_e(ribbon), point.func_178788_d(ribbon), FOAM, alpha);
				}
				lastPoint = point;
				lastRibbon = ribbon;
			}
		}
	}

	/** Foam rings spreading outward over the shell from the point facing the owner. */
	private static void drawRipples(IVertexBuilder builder, Matrix4f matrix, Vector3d centre, double radius, Vector3d toward, float age, float opacity) {
		Vector3d[] frame = tangentFrame(toward);
		for (int ring = 0; ring < RINGS; ring++) {
			// Cycles from 0 to 1 every 14 ticks, with rings a third apart. At age 7 the offsets
			// are 0.5, 0.833 and 0.167.
			double offset = (age / 14.0 + ring / 3.0) % 1.0;
			double latitude = 0.06 + offset * 0.62;
			// Narrows from 3% to 1.8% of the radius as the ring travels. Dividing by the radius
			// below turns this into an angle.
			double halfWidth = radius * (0.030 - 0.012 * offset);
			// Fades as (1 - offset)^1.4. facingFade is measured on the ripple axis, so a whole
			// ring fades together.
			int alpha = (int) (255.0 * opacity * 0.90 * Math.pow(1.0 - offset, 1.4) * facingFade(centre, toward));
			if (alpha <= 2)
				continue;
			for (int seg = 0; seg < RING_STEPS; seg++) {
				double from = Math.PI * 2.0 * seg / RING_STEPS;
				double to = Math.PI * 2.0 * (seg + 1) / RING_STEPS;
				double inner = latitude - halfWidth / radius;
				double outer = latitude + halfWidth / radius;
				Vector3d a = onSphere(toward, frame, inner, from).func_186678_a(radius * 1.008);
				Vector3d b = onSphere(toward, frame, outer, from).func_186678_a(radius * 1.008);
				Vector3d c = onSphere(toward, frame, inner, to).func_186678_a(radius * 1.008);
				Vector3d d = onSphere(toward, frame, outer, to).func_186678_a(radius * 1.008);
				// Corner order a, b, d, c walks around the segment's edge, not across it.
				quad(builder, matrix, a, b, d, c, FOAM, alpha);
			}
		}
	}

	/** Small crescent highlight on the shell. */
	private static void drawGlint(IVertexBuilder builder, Matrix4f matrix, Vector3d view, double radius, float opacity) {
		Vector3d side = view.func_72431_c(new Vector3d(0, 1, 0));
		// When the view is vertical, the cross product with up vanishes, so X is used instead.
		side = side.func_189985_c() < 1.0e-6 ? new Vector3d(1, 0, 0) : side.func_72432_b();
		Vector3d up = side.func_72431_c(view).func_72432_b();
		// Because view points from the camera to the centre, the negative term puts the highlight
		// on the near side, up and off to one side.
		Vector3d patch = view.func_186678_a(-0.72).func_178787_e(up.func_186678_a(0.52)).func_178788_d(side.func_186678_a(0.46)).func_72432_b();
		Vector3d[] frame = tangentFrame(patch);
		int steps = 14;
		for (int step = 0; step < steps; step++) {
			double a0 = (double) step / steps, a1 = (double) (step + 1) / steps;
			// A thin crescent, not a lens/disc.
			double w0 = 0.05 * Math.sin(Math.PI * a0), w1 = 0.05 * Math.sin(Math.PI * a1);
			// The arc covers 150° to 270° around the patch, 0.30 rad from its centre. Its width is
			// 0.05 rad at the middle and zero at the ends, which makes the crescent.
			double angle0 = Math.toRadians(150 + 120 * a0), angle1 = Math.toRadians(150 + 120 * a1);
			Vector3d d0 = onSphere(patch, frame, 0.30 - w0, angle0).func_186678_a(radius * 1.010);
			Vector3d d1 = onSphere(patch, frame, 0.30 + w0, angle0).func_186678_a(radius * 1.010);
			Vector3d d2 = onSphere(patch, frame, 0.30 - w1, angle1).func_186678_a(radius * 1.010);
			Vector3d d3 = onSphere(patch, frame, 0.30 + w1, angle1).func_186678_a(radius * 1.010);
			quad(builder, matrix, d0, d1, d3, d2, FOAM, (int) (255.0 * opacity * 0.60));
		}
	}

	/** Small camera-facing rings rising inside the shell like air bubbles. */
	private static void drawBubbles(IVertexBuilder builder, Matrix4f matrix, Vector3d view, double radius, float age, float opacity) {
		Vector3d side = view.func_72431_c(new Vector3d(0, 1, 0));
		side = side.func_189985_c() < 1.0e-6 ? new Vector3d(1, 0, 0) : side.func_72432_b();
		Vector3d up = side.func_72431_c(view).func_72432_b();
		for (int index = 0; index < BUBBLES; index++) {
			// Each bubble rises over 30 ticks, with its phase offset by 0.37 per index.
			double t = (age / 30.0 + index * 0.37) % 1.0;
			// (index x 7) % 3 takes the values 0, 1 and 2, giving widths of 0.035, 0.05 and 0.065.
			double width = 0.035 + 0.03 * ((index * 7) % 3) / 2.0;
			// Height runs from 15% to 85% of the radius above the centre. Sideways drift is fixed
			// at 0.22 and is not scaled by the radius.
			Vector3d position = new Vector3d(0.22 * Math.sin(index * 2.3 + age * 0.09), radius * (0.15 + 0.70 * t), 0.22 * Math.cos(index * 1.7 + age * 0.08));
			// Zero at the bottom and top of each rise and strongest halfway up.
			int alpha = (int) (255.0 * opacity * 0.7 * Math.sin(Math.PI * t));
			if (alpha <= 2)
				continue;
			// Eight segments of a ring whose inner edge is 62% of its width, lying in the side/up
			// plane so it faces the camera.
			for (int petal = 0; petal < 8; petal++) {
				double a = Math.PI * 2.0 * petal / 8;
				double b = Math.PI * 2.0 * (petal + 1) / 8;
				Vector3d around_a = side.func_186678_a(Math.cos(a)).func_178787_e(up.func_186678_a(Math.sin(a)));
				Vector3d around_b = side.func_186678_a(Math.cos(b)).func_178787_e(up.func_186678_a(Math.sin(b)));
				quad(builder, matrix, position.func_178787_e(around_a.func_186678_a(width * 0.62)), position.func_178787_e(around_a.func_186678_a(width)),
						position.func_178787_e(around_b.func_186678_a(width)), position.func_178787_e(around_b.func_186678_a(width * 0.62)), FOAM, alpha);
			}
		}
	}

	/** Full strength on the side facing the camera, faint on the far side. */
	private static double facingFade(Vector3d centre, Vector3d local) {
		// centre points from the camera outward, so a negative dot product means local faces back
		// toward the camera.
		return (local.func_72430_b(centre.func_72432_b()) < 0.0 ? 1.0 : 0.25);
	}

	private static Vector3d[] tangentFrame(Vector3d axis) {
		// Switches helpers when the axis is nearly vertical, so the cross product stays well away
		// from zero.
		Vector3d helper = Math.abs(axis.field_72448_b) > 0.9 ? new Vector3d(1, 0, 0) : new Vector3d(0, 1, 0);
		Vector3d u = axis.func_72431_c(helper).func_72432_b();
		Vector3d v = axis.func_72431_c(u).func_72432_b();
		return new Vector3d[] { u, v };
	}

	/**
	 * latitude is the angle away from the axis and longitude is the angle around it. Latitude 0
	 * returns the axis direction itself.
	 */
	private static Vector3d onSphere(Vector3d axis, Vector3d[] frame, double latitude, double longitude) {
		Vector3d tangent = frame[0].func_186678_a(Math.cos(longitude)).func_178787_e(frame[1].func_186678_a(Math.sin(longitude)));
		return axis.func_186678_a(Math.cos(latitude)).func_178787_e(tangent.func_186678_a(Math.sin(latitude))).func_72432_b();
	}

	private static float easeOut(float t) {
		float inverse = 1.0F - t;
		// Cubic ease-out that reaches 1 with zero slope. For example, 0.5 maps to 0.875.
		return 1.0F - inverse * inverse * inverse;
	}

	/** Emits one quad, skipping it when nearly invisible. */
	private static void quad(IVertexBuilder builder, Matrix4f matrix, Vector3d a, Vector3d b, Vector3d c, Vector3d d, int[] color, int alpha) {
		if (alpha <= 2)
			return;
		vertex(builder, matrix, a, color[0], color[1], color[2], alpha);
		vertex(builder, matrix, b, color[0], color[1], color[2], alpha);
		vertex(builder, matrix, c, color[0], color[1], color[2], alpha);
		vertex(builder, matrix, d, color[0], color[1], color[2], alpha);
	}

	private static void vertex(IVertexBuilder builder, Matrix4f matrix, Vector3d p, int red, int green, int blue, int alpha) {
		// Only alpha is clamped here, so callers must keep colour channels within 0 to 255. The
		// fixed UV of 0.5, 0.5 and the fixed up normal leave colour as the only per-vertex
		// variation.
		builder.func_227888_a_(matrix, (float) p.field_72450_a, (float) p.field_72448_b, (float) p.field_72449_c).func_225586_a_(red, green, blue, MathHelper.func_76125_a(alpha, 0, 255)).func_225583_a_(0.5F, 0.5F)
				.func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT).func_225584_a_(0, 1, 0).func_181675_d();
	}

	/** Translucent, double-sided render type for the prison's water surfaces. */
	private static final class WaterPrisonRenderType extends RenderType {

		/**
		 * Created when this nested class is first used, which is in onRenderWorldLast, and then
		 * shared by every prison.
		 */
		static final RenderType WATER = RenderType.func_228633_a_("iceeramen:water_prison", DefaultVertexFormats.field_227849_i_, 7, 65536, false, false, RenderType.State.func_228694_a_()
				.func_228724_a_(new RenderState.TextureState(WHITE, false, false)).func_228726_a_(field_228515_g_).func_228716_a_(field_228533_y_).func_228713_a_(field_228517_i_).func_228715_a_(field_228494_D_).func_228714_a_(field_228491_A_)
				.func_228719_a_(field_228528_t_).func_228722_a_(field_228530_v_).func_228727_a_(field_228496_F_).func_228728_a_(false));

		/**
		 * Never called. The subclass exists only to reach the protected state constants used
		 * above.
		 */
		private WaterPrisonRenderType(String name, VertexFormat format, int mode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setup, Runnable clear) {
			super(name, format, mode, bufferSize, useDelegate, needsSorting, setup, clear);
		}

	}

}
