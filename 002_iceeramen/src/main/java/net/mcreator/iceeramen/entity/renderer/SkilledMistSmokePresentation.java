/*
 * Client-only helper that draws smoke puffs as camera-facing quads with an eight-frame animated
 * texture. Each frame has its own texture and RenderType. A caller picks the RenderType for a
 * particle with renderType, gets that type's vertex buffer, and then calls drawBillboardPuff.
 * drawBillboardPuff turns the camera direction into a square quad, and drawQuad and vertex write
 * the quad's four corners in the entity vertex layout.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.SkilledMistSmokeAnimation;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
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

@OnlyIn(Dist.CLIENT)
final class SkilledMistSmokePresentation {
	/**
	 * Sets the length of both arrays, so any frame index from the animation must fall in 0 to
	 * FRAME_COUNT - 1.
	 */
	static final int FRAME_COUNT = 8;
	/**
	 * Packed lightmap value with block and sky light both at 240, so puffs draw at full brightness
	 * whatever the world light.
	 */
	private static final int FULL_LIGHT = 0x00F000F0;
	private static final ResourceLocation[] TEXTURES = createTextures();
	/**
	 * Must stay below TEXTURES, because createRenders reads TEXTURES while static fields are set
	 * up in order.
	 */
	private static final RenderType[] RENDERS = createRenders();
	private SkilledMistSmokePresentation() {
	}
	static RenderType renderType(int sprayIndex, float age, int particleIndex) {
		return RENDERS[frame(sprayIndex, age, particleIndex)];
	}
	static int frame(int sprayIndex, float age, int particleIndex) {
		return SkilledMistSmokeAnimation.frame(sprayIndex, age, particleIndex);
	}

	// Smoothstep easing from 40% to full size over fullGrowthTicks
	static float scaleGrowth(float age, float fullGrowthTicks) {
		// With fullGrowthTicks 20 and age 10, t is 0.5 and eased is 0.5, giving a scale of 0.7;
		// any age of 20 or more gives 1.0.
		float t = MathHelper.func_76131_a(age / fullGrowthTicks, 0.0F, 1.0F);
		float eased = t * t * (3.0F - 2.0F * t);
		return 0.40F + eased * 0.60F;
	}

	static void drawBillboardPuff(MatrixStack poseStack, IVertexBuilder buffer, Vector3d renderOrigin, Vector3d localCenter, float size, int red, int green, int blue, float alpha) {
		// Checked here as well so the camera lookup is skipped for puffs too faint or too small to
		// draw.
		if (alpha <= 0.003F || size <= 0.010F)
			return;
		Vector3d cameraPosition = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
		drawBillboardPuff(poseStack, buffer, renderOrigin, cameraPosition, localCenter, size, red, green, blue, alpha);
	}

	static void drawBillboardPuff(MatrixStack poseStack, IVertexBuilder buffer, Vector3d renderOrigin, Vector3d cameraPosition, Vector3d localCenter, float size, int red, int green, int blue, float alpha) {
		if (alpha <= 0.003F || size <= 0.010F)
			return;
		// Orientation is worked out in world space, but the corners below are built from
		// localCenter, so poseStack must already be placed at renderOrigin.
		Vector3d worldCenter = renderOrigin.func_178787_e(localCenter);
		Vector3d incomingToCamera = cameraPosition.func_178788_d(worldCenter);
		// If the camera sits on the puff centre, the puff faces +Z instead of normalizing a zero
		// vector.
		Vector3d normal = safeNormalize(incomingToCamera, new Vector3d(0.0D, 0.0D, 1.0D));
		// When the view is within about 15 degrees of vertical, world up is nearly parallel to the
		// normal, so the cross product would collapse; the X axis is used instead.
		Vector3d worldUp = Math.abs(normal.field_72448_b) > 0.965D ? new Vector3d(1.0D, 0.0D, 0.0D) : new Vector3d(0.0D, 1.0D, 0.0D);
		// The size scaling makes size the half-width, so each side of the quad spans twice size.
		Vector3d right = safeNormalize(worldUp.func_72431_c(normal), new Vector3d(1.0D, 0.0D, 0.0D)).func_186678_a(size);
		Vector3d up = safeNormalize(normal.func_72431_c(right), new Vector3d(0.0D, 1.0D, 0.0D)).func_186678_a(size);
		Vector3d leftTop = localCenter.func_178788_d(right).func_178788_d(up);
		Vector3d rightTop = localCenter.func_178787_e(right).func_178788_d(up);
		Vector3d rightBottom = localCenter.func_178787_e(right).func_178787_e(up);
		Vector3d leftBottom = localCenter.func_178788_d(right).func_178787_e(up);
		drawQuad(poseStack, buffer, leftTop, rightTop, rightBottom, leftBottom, red, green, blue, alpha, normal);
	}
	private static void drawQuad(MatrixStack poseStack, IVertexBuilder buffer, Vector3d leftTop, Vector3d rightTop, Vector3d rightBottom, Vector3d leftBottom, int red, int green, int blue, float alpha, Vector3d normal) {
		MatrixStack.Entry pose = poseStack.func_227866_c_();
		Matrix4f positionMatrix = pose.func_227870_a_();
		Matrix3f normalMatrix = pose.func_227872_b_();
		// For example, alpha 0.5 gives 127. The clamp keeps alpha above 1 within 255.
		int a = MathHelper.func_76125_a((int) (alpha * 255.0F), 0, 255);
		// Corners go in one winding order to suit the quad draw mode. Corners offset by minus up
		// get v of 1.
		vertex(buffer, positionMatrix, normalMatrix, leftTop, 0.0F, 1.0F, red, green, blue, a, normal);
		vertex(buffer, positionMatrix, normalMatrix, rightTop, 1.0F, 1.0F, red, green, blue, a, normal);
		vertex(buffer, positionMatrix, normalMatrix, rightBottom, 1.0F, 0.0F, red, green, blue, a, normal);
		vertex(buffer, positionMatrix, normalMatrix, leftBottom, 0.0F, 0.0F, red, green, blue, a, normal);
	}
	private static void vertex(IVertexBuilder buffer, Matrix4f positionMatrix, Matrix3f normalMatrix, Vector3d position, float u, float v, int red, int green, int blue, int alpha, Vector3d normal) {
		// Calls follow the element order of the entity vertex format: position, colour, texture,
		// overlay, light, normal.
		buffer.func_227888_a_(positionMatrix, (float) position.field_72450_a, (float) position.field_72448_b, (float) position.field_72449_c).func_225586_a_(red, green, blue, alpha).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT).func_227887_a_(normalMatrix, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c).func_181675_d();
	}
	private static ResourceLocation[] createTextures() {
		ResourceLocation[] result = new ResourceLocation[FRAME_COUNT];
		for (int i = 0; i < result.length; i++)
			result[i] = new ResourceLocation("iceeramen", "textures/particle/boil_vacuum_smoke_" + (i + 1) + ".png");
		return result;
	}
	private static RenderType[] createRenders() {
		RenderType[] result = new RenderType[FRAME_COUNT];
		for (int i = 0; i < result.length; i++)
			result[i] = SmokeRenderType.translucent("iceeramen_skilled_mist_smoke_" + (i + 1), TEXTURES[i], true);
		return result;
	}
	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		// Compares the squared length, so the cutoff is a length of 0.001.
		if (vector == null || vector.func_189985_c() < 1.0E-6D)
			return fallback.func_72432_b();
		return vector.func_72432_b();
	}
	/**
	 * Subclasses RenderType to reach its protected factory and stock render states.
	 */
	private static final class SmokeRenderType extends RenderType {
		private static final RenderState.TransparencyState TRANSLUCENT = new RenderState.TransparencyState("iceeramen_skilled_mist_translucency", () -> {
			RenderSystem.enableBlend();
			// Colour is blended by source alpha, while destination alpha is kept with weight one.
			RenderSystem.blendFuncSeparate(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA, GlStateManager.SourceFactor.ONE, GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA);
		}, () -> {
			RenderSystem.disableBlend();
			// Restores the default blend state after the batch so later render types are not
			// affected.
			RenderSystem.defaultBlendFunc();
		});
		private SmokeRenderType(String renderTypeName, VertexFormat vertexFormat, int drawMode, int bufferSize, boolean useDelegate, boolean needsSorting, Runnable setupTask, Runnable clearTask) {
			super(renderTypeName, vertexFormat, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
		}
		private static RenderType translucent(String name, ResourceLocation texture, boolean sortable) {
			// Draw mode 7 is quads, matching drawQuad's four vertices; blur and mipmapping are off
			// for the frame texture.
			return RenderType.func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536, true, sortable, RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(TRANSLUCENT).func_228716_a_(RenderType.field_228533_y_).func_228713_a_(RenderType.field_228517_i_).func_228714_a_(RenderType.field_228491_A_).func_228719_a_(RenderType.field_228529_u_).func_228722_a_(RenderType.field_228531_w_).func_228727_a_(RenderType.field_228496_F_).func_228728_a_(true));
		}
	}
}
