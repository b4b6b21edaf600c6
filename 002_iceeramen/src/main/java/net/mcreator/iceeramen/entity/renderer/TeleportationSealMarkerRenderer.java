/*
 * Draws each teleportation-seal marker as one textured quad with a pulsing alpha: turned toward
 * the camera when the seal is attached to a player, or laid flat just above the ground otherwise.
 * When the local player owns the seal, a second quad is drawn on a render type without depth
 * testing, raised by a height offset from the indicator geometry, so the owner can find the mark
 * through walls. The culling override keeps owned markers rendering even when the base check would
 * skip them.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.systems.jutsu.TeleportationSealIndicatorGeometry;
import net.mcreator.iceeramen.systems.jutsu.TeleportationSealMarkerEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Quad renderer for {@link TeleportationSealMarkerEntity}: a camera-facing mark
 * on players or a flat mark on the ground, plus a through-wall indicator shown
 * to the seal's owner.
 */
@OnlyIn(Dist.CLIENT)
public final class TeleportationSealMarkerRenderer extends EntityRenderer<TeleportationSealMarkerEntity> {

	/**
	 * Packed light given to every vertex, so the quads do not take their brightness from the world
	 * around the marker.
	 */
	private static final int FULL_LIGHT = 0xF000F0;
	/** UV bounds of the mark on the seal texture. */
	private static final float U_MIN = 0.44140625F;
	private static final float U_MAX = 0.5625F;
	private static final float V_MIN = 0.27929688F;
	private static final float V_MAX = 0.6328125F;
	/**
	 * Half sizes in local units: the quad is 0.4 wide and 1.1 tall (or deep, when lying on the
	 * ground).
	 */
	private static final float HALF_WIDTH = 0.2F;
	private static final float HALF_HEIGHT = 0.55F;
	// Translucent, unlit and without depth test, so the owner sees the mark through walls.
	private static final RenderType THROUGH_WALL_INDICATOR = ThroughWallIndicatorRenderType.create(TeleportationSealMarkerEntity.MARK_TEXTURE);

	public TeleportationSealMarkerRenderer(EntityRendererManager renderManager) {
		super(renderManager);
		// Sets the base renderer's shadow size to zero, so no shadow is cast under the marker.
		this.field_76989_e = 0F;
	}

	@Override
	public void func_225623_a_(TeleportationSealMarkerEntity entity, float yaw, float partialTicks, MatrixStack poseStack, IRenderTypeBuffer bufferSource, int packedLight) {
		float age = entity.field_70173_aa + partialTicks;
		// Sine pulse between 0.8 and 1.0; at age 0 it is 0.9, and one full cycle takes about 35
		// ticks (2π / 0.18).
		float alpha = 0.9F + MathHelper.func_76126_a(age * 0.18F) * 0.1F;
		IVertexBuilder physicalVertices = bufferSource.getBuffer(RenderType.func_228644_e_(this.func_110775_a(entity)));
		poseStack.func_227860_a_();
		if (entity.isPlayerAttached()) {
			// The camera orientation rotates the local XY plane to face the viewer, and the small
			// z push then moves the quad toward the camera.
			poseStack.func_227863_a_(this.field_76990_c.func_229098_b_());
			poseStack.func_227861_a_(0, 0, 0.025D);
			drawVertical(poseStack, physicalVertices, alpha);
		} else {
			// Ground seals lie flat just above the floor.
			poseStack.func_227861_a_(0, 0.0125D, 0);
			drawGround(poseStack, physicalVertices, alpha);
		}
		poseStack.func_227865_b_();
		// Drawn in a second push/pop pass so the physical mark's transforms do not carry over; the
		// height offset is applied before the camera rotation, so it moves the indicator along
		// world y.
		if (isOwnedByLocalPlayer(entity)) {
			IVertexBuilder indicatorVertices = bufferSource.getBuffer(THROUGH_WALL_INDICATOR);
			poseStack.func_227860_a_();
			poseStack.func_227861_a_(0, TeleportationSealIndicatorGeometry.heightOffset(entity.isPlayerAttached()), 0);
			poseStack.func_227863_a_(this.field_76990_c.func_229098_b_());
			poseStack.func_227861_a_(0, 0, 0.025D);
			drawVertical(poseStack, indicatorVertices, alpha);
			poseStack.func_227865_b_();
		}
		// Runs after both quads are queued, so the base renderer's own drawing still takes place.
		super.func_225623_a_(entity, yaw, partialTicks, poseStack, bufferSource, packedLight);
	}

	@Override
	public boolean func_225626_a_(TeleportationSealMarkerEntity entity, ClippingHelper frustum, double camX, double camY, double camZ) {
		// Owned markers skip the base class's frustum and distance check, which keeps the raised
		// indicator drawing when the entity's own box is off screen.
		if (entity != null && isOwnedByLocalPlayer(entity))
			return true;
		return super.func_225626_a_(entity, frustum, camX, camY, camZ);
	}

	private static boolean isOwnedByLocalPlayer(TeleportationSealMarkerEntity entity) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// Removed markers and the case where no local player exists both give false.
		return entity != null && !entity.field_70128_L && minecraft.field_71439_g != null && TeleportationSealIndicatorGeometry
				.isVisibleToOwner(minecraft.field_71439_g.func_110124_au(), entity.getOwnerUuid());
	}

	private static void drawVertical(MatrixStack poseStack, IVertexBuilder vertices, float alpha) {
		MatrixStack.Entry pose = poseStack.func_227866_c_();
		Matrix4f matrix = pose.func_227870_a_();
		Matrix3f normal = pose.func_227872_b_();
		// Bottom corners take V_MAX and top corners V_MIN, because texture v grows downward, so
		// the mark stands upright.
		vertex(vertices, matrix, normal, -HALF_WIDTH, -HALF_HEIGHT, 0F, U_MIN, V_MAX, alpha, 0F, 0F, 1F);
		vertex(vertices, matrix, normal, HALF_WIDTH, -HALF_HEIGHT, 0F, U_MAX, V_MAX, alpha, 0F, 0F, 1F);
		vertex(vertices, matrix, normal, HALF_WIDTH, HALF_HEIGHT, 0F, U_MAX, V_MIN, alpha, 0F, 0F, 1F);
		vertex(vertices, matrix, normal, -HALF_WIDTH, HALF_HEIGHT, 0F, U_MIN, V_MIN, alpha, 0F, 0F, 1F);
	}

	private static void drawGround(MatrixStack poseStack, IVertexBuilder vertices, float alpha) {
		MatrixStack.Entry pose = poseStack.func_227866_c_();
		Matrix4f matrix = pose.func_227870_a_();
		Matrix3f normal = pose.func_227872_b_();
		// Lies in the XZ plane with an upward normal; the +z edge takes V_MAX, so the mark's
		// bottom faces +z.
		vertex(vertices, matrix, normal, -HALF_WIDTH, 0F, HALF_HEIGHT, U_MIN, V_MAX, alpha, 0F, 1F, 0F);
		vertex(vertices, matrix, normal, HALF_WIDTH, 0F, HALF_HEIGHT, U_MAX, V_MAX, alpha, 0F, 1F, 0F);
		vertex(vertices, matrix, normal, HALF_WIDTH, 0F, -HALF_HEIGHT, U_MAX, V_MIN, alpha, 0F, 1F, 0F);
		vertex(vertices, matrix, normal, -HALF_WIDTH, 0F, -HALF_HEIGHT, U_MIN, V_MIN, alpha, 0F, 1F, 0F);
	}

	private static void vertex(IVertexBuilder vertices, Matrix4f matrix, Matrix3f normal, float x, float y, float z, float u, float v, float alpha, float normalX, float normalY,
			float normalZ) {
		// Each call supplies one element in the entity vertex format's order: position, colour (a
		// pale blue-white tint with the pulsing alpha), texture uv, no overlay, fixed light and
		// normal; the final call ends the vertex.
		vertices.func_227888_a_(matrix, x, y, z).func_227885_a_(0.92F, 0.98F, 1F, alpha).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, normalX, normalY, normalZ).func_181675_d();
	}

	@Override
	public ResourceLocation func_110775_a(TeleportationSealMarkerEntity entity) {
		return TeleportationSealMarkerEntity.MARK_TEXTURE;
	}

	/**
	 * Extends RenderType only so that create can use its protected factory and state fields;
	 * nothing here constructs an instance.
	 */
	private static final class ThroughWallIndicatorRenderType extends RenderType {
		private ThroughWallIndicatorRenderType(String name, VertexFormat format, int glMode, int bufferSize, boolean hasCrumbling, boolean translucent, Runnable setupState,
				Runnable clearState) {
			super(name, format, glMode, bufferSize, hasCrumbling, translucent, setupState, clearState);
		}

		/**
		 * Buffer size 256 with crumbling and translucent sorting enabled; the state chain binds
		 * the mark texture without blur or mipmaps and turns lighting and depth testing off, as
		 * the comment on the field describes.
		 */
		private static RenderType create(ResourceLocation texture) {
			// draw mode 7 = quads
			return func_228633_a_("iceeramen:namikaze_seal_owner_indicator", DefaultVertexFormats.field_227849_i_, 7, 256, true, true,
					RenderType.State.func_228694_a_().func_228724_a_(new RenderState.TextureState(texture, false, false)).func_228726_a_(field_228515_g_).func_228716_a_(
							field_228533_y_).func_228713_a_(field_228517_i_).func_228715_a_(field_228492_B_).func_228714_a_(field_228491_A_).func_228719_a_(
									field_228528_t_).func_228722_a_(field_228530_v_).func_228727_a_(field_228496_F_).func_228728_a_(true));
		}
	}

	public static final class ModelRegisterHandler {
		@SubscribeEvent
		public void registerModels(ModelRegistryEvent event) {
			// Each renderer for the marker entity type is built through the constructor, with the
			// manager supplied by the registry.
			RenderingRegistry.registerEntityRenderingHandler(TeleportationSealMarkerEntity.TYPE, TeleportationSealMarkerRenderer::new);
		}
	}
}
