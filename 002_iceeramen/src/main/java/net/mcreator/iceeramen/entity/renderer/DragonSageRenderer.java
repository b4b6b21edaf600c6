/*
 * Draws an entity as a static model posed each frame and turned by a flight orientation quaternion
 * about a pivot above its origin. Nothing is drawn while the entity is materializing. The
 * transforms are applied in order (pivot, rotation, floor offset, flip and scale, then lowering),
 * and the model is drawn with the incoming light.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.systems.jutsu.DragonSageEntity;
import net.mcreator.iceeramen.systems.jutsu.DragonSageRig;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooFlightOrientation;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.vector.Quaternion;

public final class DragonSageRenderer extends EntityRenderer<DragonSageEntity> {
	private static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/dragon_sage.png");
	private static final GeoModelAsset MODEL = GeoModelAsset.staticModel(new ResourceLocation("iceeramen", "geo/dragon_sage.geo.json"), DragonSageRig.MODEL.geometry);
	public DragonSageRenderer(EntityRendererManager manager) { super(manager); field_76989_e = 0; }
	@Override public ResourceLocation func_110775_a(DragonSageEntity e) { return TEXTURE; }

	/**
	 * Applies the orientation's x, y, z and w as a quaternion rotation on top of the stack,
	 * narrowing each from double to float.
	 */
	public static void frame(MatrixStack stack, PerfectSusanooFlightOrientation frame) {
		stack.func_227863_a_(new Quaternion((float) frame.getX(), (float) frame.getY(), (float) frame.getZ(), (float) frame.getW()));
	}

	@Override
	public void func_225623_a_(DragonSageEntity entity, float yaw, float partial, MatrixStack stack, IRenderTypeBuffer buffers, int light) {
		if (entity.materializing()) return;
		// The push and the pop in finally keep the caller's stack balanced even if drawing throws.
		stack.func_227860_a_();
		try {
			// Rotate the rig about a point six blocks above the body origin, then move back down to the floor.
			stack.func_227861_a_(0.0, 6.0, 0.0);
			frame(stack, entity.frame(partial));
			// With an identity rotation the net vertical shift is FLOOR: up 6, then FLOOR - 6.
			stack.func_227861_a_(0.0, DragonSageRig.FLOOR - 6.0, 0.0);
			// SCALE with Y and Z negated gives the same upright flip as the other geo models; the
			// model is then lowered 1.5.
			stack.func_227862_a_(DragonSageRig.SCALE, -DragonSageRig.SCALE, -DragonSageRig.SCALE);
			stack.func_227861_a_(0.0, -1.5, 0.0);
			// Unlike the planet burst, this uses the incoming packed light, so the model is lit by
			// its surroundings.
			GeoModelRenderer.INSTANCE.sample(MODEL, GeoAnimationPlayback.staticPose(), AnimalSummonRenderer.options(entity.pose(partial)))
					.render(stack, buffers.getBuffer(RenderType.func_228640_c_(TEXTURE)), light, OverlayTexture.field_229196_a_, 1, 1, 1, 1);
		} finally { stack.func_227865_b_(); }
		// Called after the pop so the base renderer gets the untouched stack.
		super.func_225623_a_(entity, yaw, partial, stack, buffers, light);
	}
}
