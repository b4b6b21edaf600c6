/*
 * Registers and implements client renderers for two entity types from SageJutsuEntities.
 * FrogCallRenderer draws up to six rings that travel along the entity's render direction; each
 * ring is a pale inner ribbon set between two green additive bands, and the renderer culls by
 * distance and by a box around the travelled segment. FrogKumiteImpactRenderer draws a white
 * translucent sphere whose radius eases out and whose alpha falls as visual progress rises. Both
 * write position-and-colour quads into render types built by FrogCallRenderTypes.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.SageJutsuEntities;
import net.mcreator.iceeramen.systems.jutsu.SageJutsuEntities.FrogCallController;
import net.mcreator.iceeramen.systems.jutsu.SageJutsuEntities.FrogKumiteImpactEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public final class SageJutsuEntityRenderer {
	private SageJutsuEntityRenderer() {
	}

	/**
	 * registerModels is an instance method, so an instance of this handler has to be registered on
	 * the bus that posts ModelRegistryEvent.
	 */
	public static final class ModelRegisterHandler {
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(SageJutsuEntities.FROG_CALL,
					FrogCallRenderer::new);
			RenderingRegistry.registerEntityRenderingHandler(SageJutsuEntities.FROG_KUMITE_IMPACT,
					FrogKumiteImpactRenderer::new);
		}
	}

	public static final class FrogCallRenderer extends EntityRenderer<FrogCallController> {
		/**
		 * Both renderers return this as the entity texture; the geometry itself carries only
		 * vertex colours.
		 */
		private static final ResourceLocation EMPTY = new ResourceLocation(
				"minecraft", "textures/block/white_concrete.png");
		private static final int SEGMENTS = 40;
		private static final int RING_COUNT = 6;
		/**
		 * A ring covers the 12-unit cycle in 12/0.5175 ≈ 23.2 ticks.
		 */
		private static final float RING_TRAVEL_PER_TICK = 0.5175F;
		private static final float VISUAL_START_RADIUS = 0.2125F;
		private static final float VISUAL_SCALE_RATE = 0.7F;
		private static final float INNER_LINE_WIDTH = 0.045F;
		private static final float HALO_TOTAL_WIDTH = 0.16F;
		private static final double DISTANCE_FADE_POWER = 1.5;
		/**
		 * 128 squared: the cut-off distance is 128 blocks.
		 */
		private static final double MAX_RENDER_DISTANCE_SQ = 64.0 * 64.0 * 4.0;
		private static final RenderType HALO = FrogCallRenderTypes.additive("iceeramen_frog_call_halo");
		private static final RenderType INNER_LINE = FrogCallRenderTypes.translucent("iceeramen_frog_call_inner_line");

		public FrogCallRenderer(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(FrogCallController entity, float yaw, float partialTicks,
		                           MatrixStack matrices, IRenderTypeBuffer buffers, int packedLight) {
			Vector3d direction = entity.getRenderDirection(partialTicks);
			// When |direction.y| > 0.92 (within about 23° of vertical), X replaces Y as the
			// reference, so the reference is never nearly parallel to direction when right and up
			// are built from it.
			Vector3d reference = Math.abs(direction.field_72448_b) > 0.92
					? new Vector3d(1.0, 0.0, 0.0) : new Vector3d(0.0, 1.0, 0.0);
			Vector3d right = reference.func_72431_c(direction).func_72432_b();
			Vector3d up = direction.func_72431_c(right).func_72432_b();
			float range = entity.getRenderRange(partialTicks);
			float age = entity.getRenderAge(partialTicks);
			Matrix4f matrix = matrices.func_227866_c_().func_227870_a_();
			IVertexBuilder haloBuilder = buffers.getBuffer(HALO);
			IVertexBuilder lineBuilder = buffers.getBuffer(INNER_LINE);
			for (int index = 0; index < RING_COUNT; index++) {
				// Rings are 2 units apart in phase and wrap every 12, so six rings fill the cycle.
				// At age 10, ring 0 has phase 5.175, ring 3 has 11.175, and ring 4 has 13.175 % 12
				// = 1.175.
				float unwrappedPhase = (float) (age * RING_TRAVEL_PER_TICK + index * 2.0);
				float phase = (float) (unwrappedPhase % 12.0);
				// emissionAge is when this ring left the origin. Rings emitted after a
				// non-negative gameplay end age are skipped, as are rings past the current range
				// or within 0.08 of the origin.
				float emissionAge = age - phase / RING_TRAVEL_PER_TICK;
				int gameplayEndAge = entity.getGameplayEndAge();
				if ((gameplayEndAge >= 0 && emissionAge > gameplayEndAge + 0.001F)
						|| phase > range || phase < 0.08F) {
					continue;
				}
				// Phase stays below 12, so progress*0.7 stays below 0.7, and the value blended
				// between VISUAL_START_RADIUS and 4.0 never reaches its end.
				float progress = phase / 12.0F;
				float scaleProgress = MathHelper.func_76131_a(progress * VISUAL_SCALE_RATE, 0.0F, 1.0F);
				float radius = MathHelper.func_219799_g(scaleProgress, VISUAL_START_RADIUS, 4.0F);
				// The fade falls as (1-progress)^1.5 and is scaled by age/4 up to 1. For example,
				// at progress 0.5, 0.5^1.5 ≈ 0.354, which gives halo alpha (int)(92·0.354) = 32.
				float fade = (float) Math.pow(MathHelper.func_76131_a(1.0F - progress, 0.0F, 1.0F),
						DISTANCE_FADE_POWER) * MathHelper.func_76131_a(age / 4.0F, 0.0F, 1.0F);
				// The ring centre lies phase units along direction from the entity origin.
				Vector3d center = direction.func_186678_a(phase);
				// Green additive outer halo around a pale yellow inner line.
				haloBuilder = buffers.getBuffer(HALO);
				drawSeparatedHalo(haloBuilder, matrix, center, right, up, radius,
						72, 222, 112, Math.max(8, (int) (92.0F * fade)));
				lineBuilder = buffers.getBuffer(INNER_LINE);
				drawRibbon(lineBuilder, matrix, center, right, up, radius,
						INNER_LINE_WIDTH, 255, 255, 214, Math.max(14, (int) (235.0F * fade)));
			}
			super.func_225623_a_(entity, yaw, partialTicks, matrices, buffers, packedLight);
		}

		@Override
		public boolean func_225626_a_(FrogCallController entity, ClippingHelper camera,
		                               double cameraX, double cameraY, double cameraZ) {
			// Null entities and entities more than 128 blocks from the camera are never drawn.
			if (entity == null || entity.func_70092_e(cameraX, cameraY, cameraZ) > MAX_RENDER_DISTANCE_SQ) {
				return false;
			}
			Vector3d origin = entity.func_213303_ch();
			// The box spans from origin to the point range units along direction, passed through
			// func_186662_g(4.5), before the camera test.
			Vector3d endpoint = origin.func_178787_e(entity.getRenderDirection(1.0F)
					.func_186678_a((double) entity.getRenderRange(1.0F)));
			AxisAlignedBB coneBounds = new AxisAlignedBB(origin, endpoint)
					.func_186662_g(4.5);
			return camera.func_228957_a_(coneBounds);
		}

		@SuppressWarnings("deprecation")
		private static void drawRibbon(IVertexBuilder builder, Matrix4f matrix, Vector3d center,
		                               Vector3d right, Vector3d up, float radius, float width,
		                               int red, int green, int blue, int alpha) {
			// The ring is a strip of SEGMENTS quads in the right/up plane. inner is clamped at 0,
			// so when radius < width/2 the ring becomes a filled disc instead of folding over.
			float inner = Math.max(0.0F, radius - width * 0.5F);
			float outer = radius + width * 0.5F;
			for (int segment = 0; segment < SEGMENTS; segment++) {
				// For the last segment a1 is exactly 2π, which closes the ring; each quad runs
				// inner, outer, outer, inner.
				double a0 = Math.PI * 2.0 * segment / SEGMENTS;
				double a1 = Math.PI * 2.0 * (segment + 1) / SEGMENTS;
				Vector3d radial0 = right.func_186678_a(Math.cos(a0))
						.func_178787_e(up.func_186678_a(Math.sin(a0)));
				Vector3d radial1 = right.func_186678_a(Math.cos(a1))
						.func_178787_e(up.func_186678_a(Math.sin(a1)));
				vertex(builder, matrix, center.func_178787_e(radial0.func_186678_a(inner)), red, green, blue, alpha);
				vertex(builder, matrix, center.func_178787_e(radial0.func_186678_a(outer)), red, green, blue, alpha);
				vertex(builder, matrix, center.func_178787_e(radial1.func_186678_a(outer)), red, green, blue, alpha);
				vertex(builder, matrix, center.func_178787_e(radial1.func_186678_a(inner)), red, green, blue, alpha);
			}
		}

		/**
		 * Draws two bands on either side of the given radius, leaving a gap between them.
		 */
		private static void drawSeparatedHalo(IVertexBuilder builder, Matrix4f matrix, Vector3d center,
		                                      Vector3d right, Vector3d up, float radius,
		                                      int red, int green, int blue, int alpha) {
			// centerOffset = 0.05125, so each band's near edge is 0.0225 from radius. That leaves
			// a 0.045 gap equal to INNER_LINE_WIDTH, which the inner line fills, and the outer
			// edges reach ±0.08, a total of 0.16 like HALO_TOTAL_WIDTH.
			float bandWidth = 0.057499997F;
			float centerOffset = 0.0225F + bandWidth * 0.5F;
			drawRibbon(builder, matrix, center, right, up,
					Math.max(0.0F, radius - centerOffset), bandWidth, red, green, blue, alpha);
			drawRibbon(builder, matrix, center, right, up,
					radius + centerOffset, bandWidth, red, green, blue, alpha);
		}

		private static void vertex(IVertexBuilder builder, Matrix4f matrix, Vector3d point,
		                           int red, int green, int blue, int alpha) {
			builder.func_227888_a_(matrix, (float) point.field_72450_a,
					(float) point.field_72448_b, (float) point.field_72449_c)
					.func_225586_a_(red, green, blue, alpha)
					.func_181675_d();
		}

		@Override
		public ResourceLocation func_110775_a(FrogCallController entity) {
			return EMPTY;
		}
	}

	public static final class FrogKumiteImpactRenderer
			extends EntityRenderer<FrogKumiteImpactEntity> {
		private static final int LATITUDE_SEGMENTS = 12;
		private static final int LONGITUDE_SEGMENTS = 24;
		private static final RenderType SHOCKWAVE = FrogCallRenderTypes.translucent(
				"iceeramen_frog_kumite_white_shockwave");

		public FrogKumiteImpactRenderer(EntityRendererManager manager) {
			super(manager);
			this.field_76989_e = 0.0F;
		}

		@Override
		public void func_225623_a_(FrogKumiteImpactEntity entity, float yaw,
		                           float partialTicks, MatrixStack matrices,
		                           IRenderTypeBuffer buffers, int packedLight) {
			float progress = entity.getVisualProgress(partialTicks);
			// expansion = 1-(1-p)²: p = 0.5 gives 0.75, so three quarters of the growth from 0.12
			// to 1.08 happens in the first half, and the radius is 0.12 + 0.75·0.96 = 0.84.
			float expansion = 1.0F - (1.0F - progress) * (1.0F - progress);
			// Ease-out growth of the shell radius.
			float radius = MathHelper.func_219799_g(expansion, 0.12F, 1.08F);
			// At p = 0.5, alpha is 0.13, which is 33 of 255. The sphere is skipped once alpha
			// drops below 0.005 (p above about 0.90), and Math.max keeps drawn alpha at least 1.
			float alpha = 0.52F * (1.0F - progress) * (1.0F - progress);
			if (alpha > 0.005F) {
				drawSphere(buffers.getBuffer(SHOCKWAVE), matrices.func_227866_c_().func_227870_a_(),
						radius, Math.max(1, (int) (255.0F * alpha)));
			}
			super.func_225623_a_(entity, yaw, partialTicks, matrices, buffers, packedLight);
		}

		private static void drawSphere(IVertexBuilder builder, Matrix4f matrix,
		                               float radius, int alpha) {
			// Latitude runs from -π/2 up to π/2 in 12 rows and longitude in 24 columns, giving 288
			// quads. The pole rows have ring radius cos(±π/2) ≈ 0, so their quads collapse toward
			// triangles.
			for (int latitude = 0; latitude < LATITUDE_SEGMENTS; latitude++) {
				double latitude0 = -Math.PI / 2.0
						+ Math.PI * latitude / LATITUDE_SEGMENTS;
				double latitude1 = -Math.PI / 2.0
						+ Math.PI * (latitude + 1) / LATITUDE_SEGMENTS;
				double y0 = Math.sin(latitude0) * radius;
				double y1 = Math.sin(latitude1) * radius;
				double ring0 = Math.cos(latitude0) * radius;
				double ring1 = Math.cos(latitude1) * radius;
				for (int longitude = 0; longitude < LONGITUDE_SEGMENTS; longitude++) {
					double angle0 = Math.PI * 2.0 * longitude / LONGITUDE_SEGMENTS;
					double angle1 = Math.PI * 2.0 * (longitude + 1) / LONGITUDE_SEGMENTS;
					// Each quad's corners go (angle0, lower), (angle0, upper), (angle1, upper),
					// (angle1, lower).
					impactVertex(builder, matrix, new Vector3d(
							Math.cos(angle0) * ring0, y0, Math.sin(angle0) * ring0),
							255, 255, 255, alpha);
					impactVertex(builder, matrix, new Vector3d(
							Math.cos(angle0) * ring1, y1, Math.sin(angle0) * ring1),
							255, 255, 255, alpha);
					impactVertex(builder, matrix, new Vector3d(
							Math.cos(angle1) * ring1, y1, Math.sin(angle1) * ring1),
							255, 255, 255, alpha);
					impactVertex(builder, matrix, new Vector3d(
							Math.cos(angle1) * ring0, y0, Math.sin(angle1) * ring0),
							255, 255, 255, alpha);
				}
			}
		}

		private static void impactVertex(IVertexBuilder builder, Matrix4f matrix,
		                                 Vector3d point, int red, int green,
		                                 int blue, int alpha) {
			builder.func_227888_a_(matrix, (float) point.field_72450_a,
					(float) point.field_72448_b, (float) point.field_72449_c)
					.func_225586_a_(red, green, blue, alpha)
					.func_181675_d();
		}

		@Override
		public ResourceLocation func_110775_a(FrogKumiteImpactEntity entity) {
			return FrogCallRenderer.EMPTY;
		}
	}

	/**
	 * Subclassing RenderType gives access to its protected state constants and TransparencyState;
	 * the constructor only passes its arguments on.
	 */
	private static final class FrogCallRenderTypes extends RenderType {
		private static final TransparencyState TRANSLUCENCY = new TransparencyState(
				"iceeramen_frog_call_translucency",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA,
							GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
							GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
				},
				() -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});
		/**
		 * Additive blending (SRC_ALPHA, ONE) only adds light, so the halo brightens whatever lies
		 * behind it.
		 */
		private static final TransparencyState ADDITIVE = new TransparencyState(
				"iceeramen_frog_call_additive",
				() -> {
					RenderSystem.enableBlend();
					RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
				},
				() -> {
					RenderSystem.disableBlend();
					RenderSystem.defaultBlendFunc();
				});

		private FrogCallRenderTypes(String name, VertexFormat format, int drawMode, int bufferSize,
		                            boolean useDelegate, boolean needsSorting, Runnable setupTask,
		                            Runnable clearTask) {
			super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}

		@SuppressWarnings("deprecation")
		private static RenderType translucent(String name) {
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_181706_f, 7, 65536,
					false, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(field_228523_o_)
							.func_228726_a_(TRANSLUCENCY)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228715_a_(field_228494_D_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228495_E_)
							.func_228728_a_(false));
		}

		@SuppressWarnings("deprecation")
		private static RenderType additive(String name) {
			// Same states as translucent except that transparency uses ADDITIVE.
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_181706_f, 7, 65536,
					false, true,
					RenderType.State.func_228694_a_()
							.func_228724_a_(field_228523_o_)
							.func_228726_a_(ADDITIVE)
							.func_228716_a_(field_228533_y_)
							.func_228713_a_(field_228517_i_)
							.func_228715_a_(field_228494_D_)
							.func_228714_a_(field_228491_A_)
							.func_228719_a_(field_228529_u_)
							.func_228722_a_(field_228531_w_)
							.func_228727_a_(field_228495_E_)
							.func_228728_a_(false));
		}
	}
}
