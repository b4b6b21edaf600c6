/*
 * Client-side rendering for the Rinnegan jutsu entities: register() hooks a handler onto the mod
 * event bus, and when models are registered that handler binds each entity type to one of the
 * nested renderers. The Almighty Push and charge-visual renderers draw a translucent "pressure
 * sphere" shell. The shell uses one of three unit-sphere meshes, built once and shared, with the
 * mesh picked from the camera's squared distance. The public renderWhitePressureSphere and
 * renderTintedPressureSphere let other code draw the same shell. Ring, ribbon and ground-following
 * helpers all emit their geometry through drawQuad and vertex into the custom translucent,
 * untextured render type defined at the end.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.rinnegan.AlmightyPushVisualPlan;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.RinneganJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.RinneganStoryTells;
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
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

/**
 * Holds only static state and nested classes; every mesh and the render type are created once when
 * the class loads and are then shared by all renderers.
 */
@OnlyIn(Dist.CLIENT)
public final class RinneganJutsuEntityRenderer {
	/**
	 * Returned as the entity texture by every renderer here; the sphere and ring geometry itself
	 * goes into a render type that uses no texture.
	 */
	private static final ResourceLocation WHITE_TEXTURE =
			new ResourceLocation("minecraft", "textures/block/white_concrete.png");
	/**
	 * The sorting flag is true, so this buffer is built with the sorting option enabled; every
	 * shell and ring in this file is written into this one buffer.
	 */
	private static final RenderType PRESSURE_SPHERE_RENDER = RinneganRenderTypes.translucentNoTexture(
			"iceeramen_rinnegan_almighty_push_pressure_sphere", true);
	private static final int FULL_LIGHT = 0x00F000F0;
	private static final float TWO_PI = (float) (Math.PI * 2.0D);

	/**
	 * Three detail levels, as (latitude bands, longitude slices): 14×56 gives 784 cells, 8×32
	 * gives 256 and 5×20 gives 100, each cell drawn as one quad.
	 */
	private static final PressureSphereMesh PRESSURE_SPHERE_FULL_MESH =
			PressureSphereMesh.create(14, 56);
	private static final PressureSphereMesh PRESSURE_SPHERE_HALF_MESH =
			PressureSphereMesh.create(8, 32);
	private static final PressureSphereMesh PRESSURE_SPHERE_QUARTER_MESH =
			PressureSphereMesh.create(5, 20);

	private RinneganJutsuEntityRenderer() {
	}

	/**
	 * Must run before the mod event bus fires ModelRegistryEvent; otherwise none of the renderers
	 * below gets bound to its entity type.
	 */
	public static void register() {
		FMLJavaModLoadingContext.get().getModEventBus().register(new ModelRegisterHandler());
	}

	/**
	 * Subscribed as an instance, so registerModels is an instance method rather than a static one.
	 */
	public static final class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			// Each call supplies a factory, so the renderer is built later from the manager the
			// game passes in, not here.
			RenderingRegistry.registerEntityRenderingHandler(
					RinneganJutsuEntities.UNIVERSAL_PULL,
					manager -> new UniversalPullRenderer(manager));

			RenderingRegistry.registerEntityRenderingHandler(
					RinneganJutsuEntities.ALMIGHTY_PUSH,
					manager -> new AlmightyPushRenderer(manager));

			RenderingRegistry.registerEntityRenderingHandler(
					RinneganJutsuEntities.ALMIGHTY_PUSH_CHARGE_VISUAL,
					manager -> new AlmightyPushChargeVisualRenderer(manager));

			RenderingRegistry.registerEntityRenderingHandler(
					RinneganJutsuEntities.CHAKRA_ABSORPTION,
					PretaChakraAbsorptionRenderer::new);
			RenderingRegistry.registerEntityRenderingHandler(
					RinneganJutsuEntities.SOUL_REMOVAL,
					SoulRemovalRenderer::new);
		}
	}

	/**
	 * Renders nothing for the pull entity; it exists so the entity type has a renderer bound to
	 * it.
	 */
	private static final class UniversalPullRenderer
			extends EntityRenderer<RinneganJutsuEntities.UniversalPullEntity> {
		private UniversalPullRenderer(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(RinneganJutsuEntities.UniversalPullEntity entity, float entityYaw,
				float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
			// Universal Pull has no visual.
		}

		@Override
		public ResourceLocation func_110775_a(RinneganJutsuEntities.UniversalPullEntity entity) {
			return WHITE_TEXTURE;
		}
	}

	/**
	 * Draws the expanding push front as one shell whose radius and alpha come from the entity's
	 * progress and fade at the current partial tick.
	 */
	private static final class AlmightyPushRenderer
			extends EntityRenderer<RinneganJutsuEntities.AlmightyPushEntity> {
		private AlmightyPushRenderer(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(RinneganJutsuEntities.AlmightyPushEntity entity, float entityYaw,
				float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
			// Progress and fade are both sampled at partialTicks, so the shell grows smoothly
			// between game ticks.
			float progress = entity.getProgress(partialTicks);
			float fade = entity.getFade(partialTicks);
			float radius = AlmightyPushVisualPlan.frontRadius(
					(float) entity.getMaximumRadius(), progress);

			// Skips nearly invisible shells before fetching the buffer; drawPressureSphereShell
			// applies its own lower limits (radius 0.01, alpha 0.003) as well.
			if (radius > 0.02F && fade > 0.01F) {
				// The camera position relative to the entity serves twice: its squared length
				// selects the mesh detail, and per cell it sets how head-on that cell is viewed.
				Vector3d cameraLocal = cameraLocal(entity, partialTicks);
				int meshSegments = AlmightyPushVisualPlan.meshSegments(
						cameraLocal.func_189985_c());
				drawPressureSphereShell(stack,
						buffers.getBuffer(PRESSURE_SPHERE_RENDER),
						radius,
						cameraLocal,
						AlmightyPushVisualPlan.pressureSphereAlpha(fade),
						pressureSphereMesh(meshSegments));
			}

			// Passes FULL_LIGHT instead of the packedLight it received.
			super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(RinneganJutsuEntities.AlmightyPushEntity entity) {
			return WHITE_TEXTURE;
		}
	}

	/**
	 * Draws a pulsing shell around the owner while the push charges, plus ground rings when the
	 * owner is a shinobi NPC.
	 */
	private static final class AlmightyPushChargeVisualRenderer
			extends EntityRenderer<RinneganJutsuEntities.AlmightyPushChargeVisualEntity> {
		private AlmightyPushChargeVisualRenderer(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(RinneganJutsuEntities.AlmightyPushChargeVisualEntity entity,
				float entityYaw, float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers,
				int packedLight) {
			// Draws nothing when there is no owner, when either of the owner's two status checks
			// fails, or when the owner is in a different world from this entity.
			LivingEntity owner = entity.getOwnerLiving();
			if (owner == null || !owner.func_70089_S() || owner.field_70128_L
					|| owner.field_70170_p != entity.field_70170_p) {
				return;
			}

			// The matrix stack starts at this entity's render position, so the owner's offset from
			// it is needed to move the shell onto the owner.
			Vector3d visualCenter = interpolatedPosition(entity, partialTicks);
			// The owner centre is raised by half of the owner's height value, so the shell sits
			// around mid-body instead of at the feet.
			Vector3d ownerCenter = interpolatedPosition(owner, partialTicks)
					.func_72441_c(0.0D, owner.func_213302_cg() * 0.5D, 0.0D);
			Vector3d ownerOffset = ownerCenter.func_178788_d(visualCenter);
			float pulseTicks = entity.getPulseTicks(partialTicks);
			// The same 120.0F constant goes to both radius and alpha, so the two stay in step over
			// one pulse.
			float radius = AlmightyPushVisualPlan.chargingPulseRadius(pulseTicks, 120.0F);
			float alpha = AlmightyPushVisualPlan.chargingPulseAlpha(pulseTicks, 120.0F);

			// Measured from ownerCenter, not from the entity, so mesh detail and cell shading
			// match the translated shell.
			Vector3d cameraLocal = cameraLocal(ownerCenter);
			// The push and pop bracket both the shell and the story rings, so both are drawn at
			// the owner's centre and the translation does not reach the super call.
			stack.func_227860_a_();
			stack.func_227861_a_(ownerOffset.field_72450_a, ownerOffset.field_72448_b,
					ownerOffset.field_72449_c);
			drawPressureSphereShell(stack, buffers.getBuffer(PRESSURE_SPHERE_RENDER),
					radius, cameraLocal, alpha, pressureSphereMesh(
							AlmightyPushVisualPlan.meshSegments(
									cameraLocal.func_189985_c())));
			// Ground-level range rings for shinobi NPC owners.
			if (owner instanceof ShinobiNpcEntity.CustomEntity) {
				// chargeTicks for the rings is the same pulseTicks value that drives the shell.
				drawStoryPushReach(stack, buffers.getBuffer(PRESSURE_SPHERE_RENDER), owner,
						pulseTicks);
			}
			// Must pair with the push above; an unbalanced stack would shift everything rendered
			// afterwards.
			stack.func_227865_b_();

			super.func_225623_a_(entity, entityYaw, partialTicks, stack, buffers, FULL_LIGHT);
		}

		@Override
		public ResourceLocation func_110775_a(RinneganJutsuEntities.AlmightyPushChargeVisualEntity entity) {
			return WHITE_TEXTURE;
		}
	}

	/**
	 * Draws the shell in plain white (255, 255, 255).
	 */
	private static void drawPressureSphereShell(MatrixStack stack, IVertexBuilder builder,
			float radius, Vector3d cameraLocal, float alpha, PressureSphereMesh mesh) {
		drawPressureSphereShell(stack, builder, radius, cameraLocal, alpha, mesh, 255, 255, 255);
	}

	private static void drawPressureSphereShell(MatrixStack stack, IVertexBuilder builder,
			float radius, Vector3d cameraLocal, float alpha, PressureSphereMesh mesh,
			int red, int green, int blue) {
		// Returns early on a tiny radius, a near-zero alpha or a null mesh, so degenerate shells
		// never reach the buffer.
		if (radius <= 0.01F || alpha <= 0.003F || mesh == null) {
			return;
		}

		// The pose is read once for the whole shell; every cell is emitted in the same local frame
		// with its centre at the stack origin.
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normalMatrix = entry.func_227872_b_();
		// Mesh coordinates lie on the unit sphere and are scaled by radius here, which lets one
		// cached mesh serve shells of any size.
		for (PressureSphereCell cell : mesh.cells) {
			double midpointX = (double) cell.midpointX * radius;
			double midpointY = (double) cell.midpointY * radius;
			double midpointZ = (double) cell.midpointZ * radius;
			// Vector from the scaled cell midpoint to the camera, both in sphere-local space.
			double viewX = cameraLocal.field_72450_a - midpointX;
			double viewY = cameraLocal.field_72448_b - midpointY;
			double viewZ = cameraLocal.field_72449_c - midpointZ;
			double viewLength = Math.sqrt(viewX * viewX + viewY * viewY + viewZ * viewZ);
			// facing is the absolute cosine between the cell normal and the view direction, so
			// cells seen straight on, front or back, give 1 and cells seen edge-on give 0; a
			// camera at the midpoint counts as 1.
			float facing = viewLength < 1.0E-6D
					? 1.0F
					: MathHelper.func_76131_a((float) Math.abs(
							(cell.normalX * viewX + cell.normalY * viewY + cell.normalZ * viewZ)
									/ viewLength), 0.0F, 1.0F);
			// Per-cell alpha runs from 0.78×alpha for head-on cells to the full alpha at grazing
			// angles; with alpha 1, a head-on cell gets round(198.9) = 199 and an edge-on cell
			// 255, which brightens the outline.
			int cellAlpha = MathHelper.func_76125_a(
					Math.round(alpha * (0.78F + (1.0F - facing) * 0.22F) * 255.0F),
					0, 255);
			// Corners go out in mesh order 1→2→3→4 with u/v (0,1),(1,1),(1,0),(0,0), one quad per
			// cell, all four sharing the cell's flat normal.
			pressureSphereVertex(builder, matrix, normalMatrix,
					cell.x1 * radius, cell.y1 * radius, cell.z1 * radius, 0.0F, 1.0F,
					red, green, blue, cellAlpha,
					cell.normalX, cell.normalY, cell.normalZ);
			pressureSphereVertex(builder, matrix, normalMatrix,
					cell.x2 * radius, cell.y2 * radius, cell.z2 * radius, 1.0F, 1.0F,
					red, green, blue, cellAlpha,
					cell.normalX, cell.normalY, cell.normalZ);
			pressureSphereVertex(builder, matrix, normalMatrix,
					cell.x3 * radius, cell.y3 * radius, cell.z3 * radius, 1.0F, 0.0F,
					red, green, blue, cellAlpha,
					cell.normalX, cell.normalY, cell.normalZ);
			pressureSphereVertex(builder, matrix, normalMatrix,
					cell.x4 * radius, cell.y4 * radius, cell.z4 * radius, 0.0F, 0.0F,
					red, green, blue, cellAlpha,
					cell.normalX, cell.normalY, cell.normalZ);
		}
	}

	/**
	 * Draws a white pressure sphere.
	 *
	 * <p>The {@code stack} position must represent the sphere center. The mesh detail is chosen
	 * from the camera distance, and cells facing away from the camera are drawn more opaque.</p>
	 */
	public static void renderWhitePressureSphere(MatrixStack stack, IRenderTypeBuffer buffers,
			float radius, Vector3d cameraLocal, float alpha) {
		renderTintedPressureSphere(stack, buffers, radius, cameraLocal, alpha,
				255, 255, 255);
	}

	/** Tinted variant of the shared pressure sphere; alpha and color channels are clamped. */
	public static void renderTintedPressureSphere(MatrixStack stack, IRenderTypeBuffer buffers,
			float radius, Vector3d cameraLocal, float alpha, int red, int green, int blue) {
		// Null arguments draw nothing instead of throwing.
		if (stack == null || buffers == null || cameraLocal == null) {
			return;
		}
		// Picks the mesh from the camera's squared distance, as the entity renderers do.
		int meshSegments = AlmightyPushVisualPlan.meshSegments(cameraLocal.func_189985_c());
		drawPressureSphereShell(stack, buffers.getBuffer(PRESSURE_SPHERE_RENDER),
				radius, cameraLocal, MathHelper.func_76131_a(alpha, 0.0F, 1.0F),
				pressureSphereMesh(meshSegments),
				MathHelper.func_76125_a(red, 0, 255),
				MathHelper.func_76125_a(green, 0, 255),
				MathHelper.func_76125_a(blue, 0, 255));
	}

	/**
	 * Thresholds on the segment count: 64 or more gives the full mesh, 40–63 the half mesh and
	 * anything lower the quarter mesh; for example 50 picks the 8×32 mesh.
	 */
	private static PressureSphereMesh pressureSphereMesh(int meshSegments) {
		return meshSegments >= 64
				? PRESSURE_SPHERE_FULL_MESH
				: meshSegments >= 40
						? PRESSURE_SPHERE_HALF_MESH : PRESSURE_SPHERE_QUARTER_MESH;
	}

	/** Constant-width ribbon quad between two points. */
	private static void drawRibbon(MatrixStack stack, IVertexBuilder builder, Vector3d start, Vector3d end,
			Vector3d axis, float halfWidth, int red, int green, int blue, int alpha) {
		// A null or near-zero axis falls back to +X; the normalized axis is scaled to halfWidth
		// and offsets both ends to either side.
		Vector3d side = safeNormalize(axis, new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(halfWidth);
		// Corners run start−side, end−side, end+side, start+side, and the normal is built from the
		// segment direction and the side vector.
		drawQuad(stack, builder,
				start.func_178788_d(side),
				end.func_178788_d(side),
				end.func_178787_e(side),
				start.func_178787_e(side),
				red, green, blue, alpha,
				end.func_178788_d(start).func_72431_c(side));
	}

	/** Flat ring in the plane spanned by the two axes. */
	private static void drawRing(MatrixStack stack, IVertexBuilder builder, Vector3d center, Vector3d axisA,
			Vector3d axisB, float radius, int segments, int red, int green, int blue, int alpha) {
		// The band widens with radius but never drops below 0.018: radius 10 gives a half width of
		// 0.12, radius 1 gives 0.018.
		float halfWidth = Math.max(0.018F, radius * 0.012F);
		Vector3d a = safeNormalize(axisA, new Vector3d(1.0D, 0.0D, 0.0D));
		Vector3d b = safeNormalize(axisB, new Vector3d(0.0D, 0.0D, 1.0D));
		// Each segment adds one quad spanning angle0..angle1; with 96 segments each covers 3.75
		// degrees.
		for (int index = 0; index < segments; index++) {
			float angle0 = TWO_PI * index / segments;
			float angle1 = TWO_PI * (index + 1) / segments;
			Vector3d radial0 = a.func_186678_a(MathHelper.func_76134_b(angle0))
					.func_178787_e(b.func_186678_a(MathHelper.func_76126_a(angle0)));
			Vector3d radial1 = a.func_186678_a(MathHelper.func_76134_b(angle1))
					.func_178787_e(b.func_186678_a(MathHelper.func_76126_a(angle1)));
			// Inner and outer edges sit halfWidth inside and outside the radius along the same
			// radial direction, so neighbouring quads share edges exactly.
			Vector3d inner0 = center.func_178787_e(radial0.func_186678_a(radius - halfWidth));
			Vector3d outer0 = center.func_178787_e(radial0.func_186678_a(radius + halfWidth));
			Vector3d inner1 = center.func_178787_e(radial1.func_186678_a(radius - halfWidth));
			Vector3d outer1 = center.func_178787_e(radial1.func_186678_a(radius + halfWidth));
			drawQuad(stack, builder, inner0, inner1, outer1, outer0, red, green, blue, alpha,
					a.func_72431_c(b));
		}
	}

	/** Horizontal ring, plus a fainter, smaller and raised inner ring when the band is wide. */
	private static void drawBand(MatrixStack stack, IVertexBuilder builder, Vector3d center, float radius,
			float width, int segments, int red, int green, int blue, int alpha) {
		// Both rings lie in the horizontal plane spanned by X and Z.
		drawRing(stack, builder, center, new Vector3d(1.0D, 0.0D, 0.0D), new Vector3d(0.0D, 0.0D, 1.0D),
				radius, segments, red, green, blue, alpha);
		// For example, width 1.0 at radius 5 adds a ring raised 0.25 with radius 4.65; its alpha
		// is halved by integer division, so 255 becomes 127, and its radius is floored at 0.01.
		if (width > 0.03F) {
			drawRing(stack, builder, center.func_72441_c(0.0D, width * 0.25D, 0.0D),
					new Vector3d(1.0D, 0.0D, 0.0D), new Vector3d(0.0D, 0.0D, 1.0D),
					Math.max(0.01F, radius - width * 0.35F), segments, red, green, blue, alpha / 2);
		}
	}

	/** Outer ring at the push reach and an inner ring that repeatedly gathers inward while charging. */
	private static void drawStoryPushReach(MatrixStack stack, IVertexBuilder builder, LivingEntity owner,
			float chargeTicks) {
		// Charge progress reaches 1 after 40 ticks and stays there, so the outer ring brightens
		// from round(76.5) = 77 alpha to round(191.25) = 191 and then holds.
		float progress = MathHelper.func_76131_a(chargeTicks / 40.0F, 0.0F, 1.0F);
		float reach = (float) RinneganStoryTells.PUSH_REACH;
		// Relative to the owner centre set by the caller's translation: half the height down puts
		// it at the feet, and the extra 0.06 lifts it just above them.
		Vector3d feet = new Vector3d(0.0D, -owner.func_213302_cg() * 0.5D + 0.06D, 0.0D);
		Vector3d axisA = new Vector3d(1.0D, 0.0D, 0.0D);
		Vector3d axisB = new Vector3d(0.0D, 0.0D, 1.0D);
		int outerAlpha = MathHelper.func_76125_a(Math.round((0.30F + progress * 0.45F) * 255.0F), 0, 255);
		drawRing(stack, builder, feet, axisA, axisB, reach, 96, 226, 232, 255, outerAlpha);
		// (progress×2) mod 1 runs twice through 0..1 during the charge, so the inner ring
		// contracts from reach toward 1.4 twice; at progress 0.25 the eased value is 0.5 and the
		// ring sits halfway. At full charge the remainder is 0, so it rests on the outer ring.
		float gather = reach - (reach - 1.4F) * smoothstepUnit((progress * 2.0F) % 1.0F);
		// A constant alpha: round(140.25) = 140.
		int innerAlpha = MathHelper.func_76125_a(Math.round(0.55F * 255.0F), 0, 255);
		drawRing(stack, builder, feet, axisA, axisB, gather, 72, 236, 240, 255, innerAlpha);
	}

	/**
	 * Hermite ease on an input clamped to 0..1: 0→0, 0.5→0.5, 1→1, with zero slope at both ends.
	 */
	private static float smoothstepUnit(float value) {
		float x = MathHelper.func_76131_a(value, 0.0F, 1.0F);
		return x * x * (3.0F - 2.0F * x);
	}

	/** Ring that follows the sampled ground height around the push. */
	private static void drawGroundAnnulus(RinneganJutsuEntities.AlmightyPushEntity entity, MatrixStack stack,
			IVertexBuilder builder, Vector3d center, float radius, float halfWidth, int segments,
			int red, int green, int blue, int alpha) {
		// The inner edge is floored at zero, so a half width larger than the radius makes a filled
		// disc instead of an inverted band.
		float innerRadius = Math.max(0.0F, radius - halfWidth);
		float outerRadius = radius + halfWidth;
		// Every quad uses a straight-up normal.
		Vector3d normal = new Vector3d(0.0D, 1.0D, 0.0D);
		// Heights are sampled once per call and then interpolated by angle, so segments and
		// samples need not match in count.
		double[] heights =
				sampleGroundHeights(entity, radius, AlmightyPushVisualPlan.terrainSamples(segments));
		for (int index = 0; index < segments; index++) {
			float angle0 = TWO_PI * index / segments;
			float angle1 = TWO_PI * (index + 1) / segments;
			// Sampled heights carry +0.04 and this subtracts 0.08, so each edge sits 0.04 below
			// the found ground top, measured relative to center.
			double y0 = sampledHeight(heights, angle0) + center.field_72448_b - 0.08D;
			double y1 = sampledHeight(heights, angle1) + center.field_72448_b - 0.08D;
			// Inner and outer corners at the same angle share one height, so the band tilts only
			// along the ring and never across its width.
			Vector3d radial0 = new Vector3d(MathHelper.func_76134_b(angle0), 0.0D, MathHelper.func_76126_a(angle0));
			Vector3d radial1 = new Vector3d(MathHelper.func_76134_b(angle1), 0.0D, MathHelper.func_76126_a(angle1));
			drawQuad(stack, builder,
					new Vector3d(center.field_72450_a + radial0.field_72450_a * innerRadius, y0,
							center.field_72449_c + radial0.field_72449_c * innerRadius),
					new Vector3d(center.field_72450_a + radial1.field_72450_a * innerRadius, y1,
							center.field_72449_c + radial1.field_72449_c * innerRadius),
					new Vector3d(center.field_72450_a + radial1.field_72450_a * outerRadius, y1,
							center.field_72449_c + radial1.field_72449_c * outerRadius),
					new Vector3d(center.field_72450_a + radial0.field_72450_a * outerRadius, y0,
							center.field_72449_c + radial0.field_72449_c * outerRadius),
					red, green, blue, alpha, normal);
		}
	}

	/** Radial ground streaks around the push front; fewer at lower mesh detail. */
	private static void drawGroundStreaks(RinneganJutsuEntities.AlmightyPushEntity entity, MatrixStack stack,
			IVertexBuilder builder, Vector3d center, float radius, int seed, int alpha, int meshSegments) {
		if (radius < 0.45F) {
			return;
		}
		// The same thresholds as pressureSphereMesh, giving 12, 8 or 5 streaks.
		int streakCount =
				meshSegments >= 64 ? 12
						: meshSegments >= 40 ? 8 : 5;
		for (int index = 0; index < streakCount; index++) {
			double angle = AlmightyPushVisualPlan.sampleAngle(seed, 0, index);
			Vector3d radial = new Vector3d(Math.cos(angle), 0.0D, Math.sin(angle));
			// The radial vector turned 90 degrees in the XZ plane; the ribbon's width is laid out
			// along it, across the streak.
			Vector3d tangent = new Vector3d(-radial.field_72449_c, 0.0D, radial.field_72450_a);
			// Each streak runs from 1.15 inside the front (floored at 0) to 0.28 beyond it, and
			// each end follows the ground height at its own spot.
			Vector3d start = groundPoint(entity, center, radial, Math.max(0.0F, radius - 1.15F));
			Vector3d end = groundPoint(entity, center, radial, radius + 0.28F);
			// Half widths cycle 0.025, 0.033, 0.041 by index, and alpha is a third of the input
			// but at least 1; alpha 200 gives 66.
			drawRibbon(stack, builder, start, end, tangent,
					0.025F + (index % 3) * 0.008F, 238, 241, 248, Math.max(1, alpha / 3));
		}
	}

	private static double[] sampleGroundHeights(RinneganJutsuEntities.AlmightyPushEntity entity,
			float radius, int sampleCount) {
		// At least 4 samples, evenly spaced around a full turn starting at angle 0.
		double[] heights = new double[Math.max(4, sampleCount)];
		Vector3d origin = entity.func_213303_ch();
		for (int index = 0; index < heights.length; index++) {
			double angle = 2.0D * Math.PI * index / heights.length;
			double x = origin.field_72450_a + Math.cos(angle) * radius;
			double z = origin.field_72449_c + Math.sin(angle) * radius;
			// Stored relative to the entity's origin Y plus 0.04, so callers add their own
			// render-space centre height.
			heights[index] = findGroundY(entity, x, z) - origin.field_72448_b + 0.04D;
		}
		return heights;
	}

	private static double sampledHeight(double[] heights, double angle) {
		// Wraps any angle into 0..1 turns, including negative angles and angles past 2π.
		double normalized = angle / (Math.PI * 2.0D);
		normalized -= Math.floor(normalized);
		double sample = normalized * (double) heights.length;
		// For example, 8 samples at angle 0.3 turns gives sample 2.4: first 2, second 3, fraction
		// 0.4; at first 7 the second index wraps to 0, closing the loop.
		int first = MathHelper.func_76128_c(sample) % heights.length;
		int second = (first + 1) % heights.length;
		double fraction = sample - Math.floor(sample);
		return heights[first] + (heights[second] - heights[first]) * fraction;
	}

	/**
	 * The ground is looked up at a world position taken from the entity origin, but the point is
	 * placed around the render-space center, so the two frames differ only by translation.
	 */
	private static Vector3d groundPoint(RinneganJutsuEntities.AlmightyPushEntity entity, Vector3d center,
			Vector3d radial, float radius) {
		Vector3d origin = entity.func_213303_ch();
		double x = origin.field_72450_a + radial.field_72450_a * radius;
		double z = origin.field_72449_c + radial.field_72449_c * radius;
		// The height offset matches the annulus: the result sits 0.04 below the ground top.
		return new Vector3d(center.field_72450_a + radial.field_72450_a * radius,
				findGroundY(entity, x, z) - origin.field_72448_b + center.field_72448_b - 0.04D,
				center.field_72449_c + radial.field_72449_c * radius);
	}

	// Top of the first non-empty block shape from two blocks above to five below the entity;
	// falls back to the entity's Y when nothing is found or the chunk isn't loaded.
	private static double findGroundY(RinneganJutsuEntities.AlmightyPushEntity entity, double x, double z) {
		// The scan starts from the block row that holds the entity's own Y, not from any height at
		// (x, z).
		int blockX = MathHelper.func_76128_c(x);
		int blockZ = MathHelper.func_76128_c(z);
		int fallbackY = MathHelper.func_76128_c(entity.func_226278_cu_());
		BlockPos.Mutable position = new BlockPos.Mutable();
		position.func_181079_c(blockX, fallbackY, blockZ);
		// The chunk check is repeated for every block in the scan, and any failure returns the
		// entity's Y immediately.
		if (!entity.field_70170_p.func_175667_e(position)) {
			return entity.func_226278_cu_();
		}
		// Checks 8 levels, from two above the entity's block row down to five below, and takes the
		// first one with a non-empty shape.
		for (int blockY = fallbackY + 2; blockY >= fallbackY - 5; blockY--) {
			position.func_181079_c(blockX, blockY, blockZ);
			if (!entity.field_70170_p.func_175667_e(position)) {
				return entity.func_226278_cu_();
			}
			VoxelShape shape =
					entity.field_70170_p.func_180495_p(position).func_196952_d(entity.field_70170_p, position);
			// For example, a shape at row 63 whose top reaches 0.5 gives 63.5.
			if (!shape.func_197766_b()) {
				return blockY + shape.func_197758_c(Direction.Axis.Y);
			}
		}
		return entity.func_226278_cu_();
	}

	private static double cameraDistanceSquared(RinneganJutsuEntities.AlmightyPushEntity entity, float partialTicks) {
		return cameraLocal(entity, partialTicks).func_189985_c();
	}

	private static Vector3d cameraLocal(Entity entity, float partialTicks) {
		return cameraLocal(interpolatedPosition(entity, partialTicks));
	}

	/**
	 * The result is the camera position minus the render centre, i.e. the camera in the shell's
	 * local frame, which matches the unit mesh scaled about the stack origin.
	 */
	private static Vector3d cameraLocal(Vector3d renderCenter) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// Without a camera, fall back to the zero vector (highest mesh detail).
		return minecraft != null && minecraft.field_71460_t != null
				&& minecraft.field_71460_t.func_215316_n() != null
				? minecraft.field_71460_t.func_215316_n().func_216785_c().func_178788_d(renderCenter)
				: Vector3d.field_186680_a;
	}

	/**
	 * A null or near-zero normal direction falls back to straight up; the given vector is
	 * normalized before use.
	 */
	private static void drawQuad(MatrixStack stack, IVertexBuilder builder, Vector3d p0, Vector3d p1, Vector3d p2,
			Vector3d p3, int red, int green, int blue, int alpha, Vector3d normalDirection) {
		MatrixStack.Entry entry = stack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		Vector3d n = safeNormalize(normalDirection, new Vector3d(0.0D, 1.0D, 0.0D));
		// The four points are emitted in the given order with u/v (0,1),(1,1),(1,0),(0,0),
		// matching the sphere cells.
		vertex(builder, matrix, normal, p0, 0.0F, 1.0F, red, green, blue, alpha, n);
		vertex(builder, matrix, normal, p1, 1.0F, 1.0F, red, green, blue, alpha, n);
		vertex(builder, matrix, normal, p2, 1.0F, 0.0F, red, green, blue, alpha, n);
		vertex(builder, matrix, normal, p3, 0.0F, 0.0F, red, green, blue, alpha, n);
	}

	/**
	 * Writes the matrix-transformed position, RGBA colour, u/v, the default overlay, FULL_LIGHT
	 * and the normal through the normal matrix, in one fixed chain order, then finishes the
	 * vertex.
	 */
	private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d point,
			float u, float v, int red, int green, int blue, int alpha, Vector3d n) {
		builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b,
				(float) point.field_72449_c)
				.func_225586_a_(red, green, blue, alpha)
				.func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c)
				.func_181675_d();
	}

	/**
	 * Same chain as vertex, but it takes raw floats, so the sphere loop allocates no Vector3d per
	 * corner.
	 */
	private static void pressureSphereVertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, float x,
			float y, float z, float u, float v, int red, int green, int blue, int alpha,
			float normalX, float normalY, float normalZ) {
		builder.func_227888_a_(matrix, x, y, z)
				.func_225586_a_(red, green, blue, alpha)
				.func_225583_a_(u, v)
				.func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, normalX, normalY, normalZ)
				.func_181675_d();
	}

	/**
	 * Each axis is interpolated by partialTicks between the entity's stored earlier coordinate and
	 * its current one, so shells follow smoothly between ticks.
	 */
	private static Vector3d interpolatedPosition(Entity entity, float partialTicks) {
		return new Vector3d(MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
				MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
	}

	/**
	 * Vectors with a squared length under 1e-7, or null ones, are swapped for the fallback, which
	 * is normalized too.
	 */
	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		return vector != null && !(vector.func_189985_c() < 1.0E-7D)
				? vector.func_72432_b()
				: fallback.func_72432_b();
	}

	/**
	 * Holds only the cell array; meshes are immutable once built and shared by every draw.
	 */
	private static final class PressureSphereMesh {
		private final PressureSphereCell[] cells;

		private PressureSphereMesh(PressureSphereCell[] cells) {
			this.cells = cells;
		}

		/**
		 * Latitude bands run from −π/2 to π/2 and longitudes around a full turn; create(8, 32)
		 * makes 256 cells, each π/8 tall and 2π/32 wide.
		 */
		private static PressureSphereMesh create(int latitudes, int longitudes) {
			PressureSphereCell[] cells = new PressureSphereCell[latitudes * longitudes];
			int cellIndex = 0;
			for (int latitude = 0; latitude < latitudes; latitude++) {
				// Band edges are computed from the index, so the last band ends exactly at the top
				// pole.
				double theta0 = -Math.PI / 2.0D + Math.PI * latitude / latitudes;
				double theta1 = -Math.PI / 2.0D + Math.PI * (latitude + 1) / latitudes;
				for (int longitude = 0; longitude < longitudes; longitude++) {
					double phi0 = Math.PI * 2.0D * longitude / longitudes;
					double phi1 = Math.PI * 2.0D * (longitude + 1) / longitudes;
					cells[cellIndex++] = new PressureSphereCell(theta0, theta1, phi0, phi1);
				}
			}
			return new PressureSphereMesh(cells);
		}
	}

	private static final class PressureSphereCell {
		private final float x1;
		private final float y1;
		private final float z1;
		private final float x2;
		private final float y2;
		private final float z2;
		private final float x3;
		private final float y3;
		private final float z3;
		private final float x4;
		private final float y4;
		private final float z4;
		private final float midpointX;
		private final float midpointY;
		private final float midpointZ;
		private final float normalX;
		private final float normalY;
		private final float normalZ;

		/**
		 * Corners 1 and 2 lie on the lower latitude theta0, corners 3 and 4 on theta1, and the
		 * 1→2→3→4 order runs around the cell's edge.
		 */
		private PressureSphereCell(double theta0, double theta1, double phi0, double phi1) {
			double cosTheta0 = Math.cos(theta0);
			double cosTheta1 = Math.cos(theta1);
			// Standard latitude/longitude to unit-sphere conversion, with Y as the vertical axis.
			x1 = (float) (cosTheta0 * Math.cos(phi0));
			y1 = (float) Math.sin(theta0);
			z1 = (float) (cosTheta0 * Math.sin(phi0));
			x2 = (float) (cosTheta0 * Math.cos(phi1));
			y2 = y1;
			z2 = (float) (cosTheta0 * Math.sin(phi1));
			x3 = (float) (cosTheta1 * Math.cos(phi1));
			y3 = (float) Math.sin(theta1);
			z3 = (float) (cosTheta1 * Math.sin(phi1));
			x4 = (float) (cosTheta1 * Math.cos(phi0));
			y4 = y3;
			z4 = (float) (cosTheta1 * Math.sin(phi0));

			// The corner average lies a little inside the sphere; normalizing it gives the cell's
			// outward radial normal, which draw-time shading compares with the view direction.
			midpointX = (x1 + x2 + x3 + x4) * 0.25F;
			midpointY = (y1 + y2 + y3 + y4) * 0.25F;
			midpointZ = (z1 + z2 + z3 + z4) * 0.25F;
			float length = MathHelper.func_76129_c(
					midpointX * midpointX + midpointY * midpointY + midpointZ * midpointZ);
			// Keeps the normal finite when the averaged midpoint falls near the origin.
			if (length < 1.0E-6F) {
				normalX = 0.0F;
				normalY = 1.0F;
				normalZ = 0.0F;
			} else {
				normalX = midpointX / length;
				normalY = midpointY / length;
				normalZ = midpointZ / length;
			}
		}
	}

	/**
	 * Untextured translucent quad render type with its own blend state.
	 */
	@OnlyIn(Dist.CLIENT)
	private static final class RinneganRenderTypes extends RenderType {
		/**
		 * Colour is blended by source alpha; the alpha channel is combined separately (ONE,
		 * ONE_MINUS_SRC_ALPHA). The clear task turns blending off and restores the default blend
		 * function after drawing.
		 */
		private static final RenderState.TransparencyState TRANSLUCENT_TRANSPARENCY = new RenderState.TransparencyState(
				"iceeramen_rinnegan_translucent",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFuncSeparate(
							GlStateManager.SourceFactor.SRC_ALPHA,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
							GlStateManager.SourceFactor.ONE,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				},
				() -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		private RinneganRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize,
				boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		/**
		 * The sorting argument is passed in the slot that the superclass constructor here names
		 * needsSorting.
		 */
		private static RenderType translucentNoTexture(String name, boolean sorting) {
			return func_228633_a_(name,
					DefaultVertexFormats.field_227849_i_,
					7,
					65536,
					true,
					sorting,
					RenderType.State.func_228694_a_()
							.func_228724_a_(field_228523_o_)
							.func_228726_a_(TRANSLUCENT_TRANSPARENCY)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228496_F_)
							.func_228728_a_(true));
		}
	}

}
