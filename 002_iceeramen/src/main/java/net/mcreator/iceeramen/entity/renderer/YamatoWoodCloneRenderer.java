/*
 * Registers and draws the client-side look of the wood clone entity as a player-shaped model. It
 * draws the clone's snapshot skin, held items, armour and mode layers, then a translucent wood
 * overlay whose opacity follows the clone's wood progress. It also draws a burst of six wooden
 * branches built from textured boxes. Both player models and the overlay models are set up by one
 * shared helper, which reads the clone's skin-part bits, crouch flag and snapshot arm poses. The
 * renderer draws nothing until the clone reports it is committed.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import net.mcreator.iceeramen.client.render.mode.YamatoWoodCloneBodyItemLayer;
import net.mcreator.iceeramen.client.render.mode.YamatoWoodCloneModeArmorLayer;
import net.mcreator.iceeramen.client.render.mode.YamatoWoodCloneModeTextureLayer;
import net.mcreator.iceeramen.client.render.mode.YamatoWoodCloneVisualResolver;
import net.mcreator.iceeramen.entity.YamatoWoodCloneEntity;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodCloneEntities;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.entity.IEntityRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.entity.layers.BipedArmorLayer;
import net.minecraft.client.renderer.entity.layers.HeldItemLayer;
import net.minecraft.client.renderer.entity.layers.LayerRenderer;
import net.minecraft.client.renderer.entity.model.BipedModel;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

@OnlyIn(Dist.CLIENT)
public final class YamatoWoodCloneRenderer {
	public static final ResourceLocation WOOD_TEXTURE = new ResourceLocation("iceeramen", "textures/effects/yamato_stylized_wood.png");
	/**
	 * Built once from WOOD_TEXTURE and shared by the overlay layer and the branch geometry, so
	 * both pull vertices from the same buffer type.
	 */
	private static final RenderType WOOD_RENDER = RenderType.func_228644_e_(WOOD_TEXTURE);
	/**
	 * Packed light value given to the wood overlay and every branch vertex in place of the
	 * packedLight passed to the renderer.
	 */
	private static final int FULL_LIGHT = 15728880;
	private static final int LOCAL_BRANCH_COUNT = 6;

	private YamatoWoodCloneRenderer() {
	}

	public static void register() {
		// A new handler instance goes on the mod event bus, so registerModels runs when
		// ModelRegistryEvent fires.
		FMLJavaModLoadingContext.get().getModEventBus().register(new ModelRegisterHandler());
	}

	public static final class ModelRegisterHandler {
		@SubscribeEvent
		@OnlyIn(Dist.CLIENT)
		public void registerModels(ModelRegistryEvent event) {
			RenderingRegistry.registerEntityRenderingHandler(YamatoWoodCloneEntities.WOOD_CLONE,
					manager -> new YamatoWoodClonePlayerRenderer(manager));
		}
	}

	/**
	 * Holds a default-arm and a slim-arm model and swaps one into field_77045_g for each frame.
	 * The model handed to super is only the starting value of that field.
	 */
	private static final class YamatoWoodClonePlayerRenderer extends LivingRenderer<YamatoWoodCloneEntity, PlayerModel<YamatoWoodCloneEntity>> {
		private final PlayerModel<YamatoWoodCloneEntity> defaultModel;
		private final PlayerModel<YamatoWoodCloneEntity> slimModel;

		private YamatoWoodClonePlayerRenderer(EntityRendererManager manager) {
			super(manager, new PlayerModel<>(0, false), 0.42F);
			defaultModel = new PlayerModel<>(0, false);
			slimModel = new PlayerModel<>(0, true);
			// Layers run in the order they are added here, so the wood overlay is drawn after the
			// held items, body items, armour and mode layers.
			func_177094_a(new HeldItemLayer<>(this));
			func_177094_a(new YamatoWoodCloneBodyItemLayer(this));
			func_177094_a(new YamatoWoodCloneEquipmentArmorLayer(this));
			func_177094_a(new YamatoWoodCloneModeTextureLayer(this));
			func_177094_a(new YamatoWoodCloneModeArmorLayer(this));
			func_177094_a(new WoodenTransformationLayer(this));
		}

		@Override
		public void func_225623_a_(YamatoWoodCloneEntity clone, float entityYaw, float partialTicks,
				MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight) {
			if (!clone.isCommitted())
				return;
			// The shared model field is swapped for this frame and restored in the finally block.
			// The restore still happens if super or the branch drawing throws.
			PlayerModel<YamatoWoodCloneEntity> previousModel = field_77045_g;
			field_77045_g = clone.isSlimModel() ? slimModel : defaultModel;
			configurePlayerModel(field_77045_g, clone);
			try {
				super.func_225623_a_(clone, entityYaw, partialTicks, matrixStack, buffer, packedLight);
				// Branches are drawn after super returns, with the same matrix stack and buffer.
				renderLocalArmEmergence(clone, partialTicks, matrixStack, buffer);
			} finally {
				field_77045_g = previousModel;
			}
		}

		@Override
		public ResourceLocation func_110775_a(YamatoWoodCloneEntity clone) {
			return YamatoWoodCloneVisualResolver.getSnapshotSkin(clone);
		}

		@Override
		protected boolean func_177070_b(YamatoWoodCloneEntity clone) {
			return false;
		}

		@Override
		public Vector3d func_225627_b_(YamatoWoodCloneEntity clone, float partialTicks) {
			// When func_213453_ef is true the model drops by 0.125. The same flag drives
			// field_228270_o_ in configurePlayerModel.
			return clone != null && clone.func_213453_ef() ? new Vector3d(0.0D, -0.125D, 0.0D)
					: super.func_225627_b_(clone, partialTicks);
		}

		@Override
		protected void func_225620_a_(YamatoWoodCloneEntity clone, MatrixStack matrixStack, float partialTicks) {
			super.func_225620_a_(clone, matrixStack, partialTicks);
			// Fade shrinks the clone, with a floor of 0.18 on the fade factor. Fade 0 gives
			// 0.9375, and fade 0.5 gives 0.9375 × 0.59 ≈ 0.553. The floor only applies once fade
			// passes 1.
			float fadeScale = 1.0F - clone.getFadeProgress(partialTicks) * 0.82F;
			float scale = 0.9375F * Math.max(0.18F, fadeScale);
			matrixStack.func_227862_a_(scale, scale, scale);
		}

		@Override
		protected float func_77044_a(YamatoWoodCloneEntity clone, float partialTicks) {
			// Animation age comes from the clone's snapshot, not from partialTicks, so the pose
			// follows whatever age the clone stores.
			return clone.getSnapshotAnimationAge();
		}
	}

	public static final class YamatoWoodCloneEquipmentArmorLayer extends BipedArmorLayer<YamatoWoodCloneEntity,
			PlayerModel<YamatoWoodCloneEntity>, BipedModel<YamatoWoodCloneEntity>> {
		private YamatoWoodCloneEquipmentArmorLayer(YamatoWoodClonePlayerRenderer renderer) {
			// Two armour models are inflated by 0.5 and 1.0, the usual sizes for the inner and
			// outer armour layers.
			super(renderer, new BipedModel<>(0.5F), new BipedModel<>(1.0F));
		}
	}

	private static final class WoodenTransformationLayer extends LayerRenderer<YamatoWoodCloneEntity,
			PlayerModel<YamatoWoodCloneEntity>> {
		/**
		 * A 0.025 inflation places the wood shell just outside the skin so the two surfaces do not
		 * overlap.
		 */
		private final PlayerModel<YamatoWoodCloneEntity> defaultOverlay = new PlayerModel<>(0.025F, false);
		private final PlayerModel<YamatoWoodCloneEntity> slimOverlay = new PlayerModel<>(0.025F, true);

		private WoodenTransformationLayer(IEntityRenderer<YamatoWoodCloneEntity,
				PlayerModel<YamatoWoodCloneEntity>> renderer) {
			super(renderer);
		}

		@Override
		public void func_225628_a_(MatrixStack matrixStack, IRenderTypeBuffer buffer, int packedLight,
				YamatoWoodCloneEntity clone, float limbSwing, float limbSwingAmount, float partialTicks,
				float ageInTicks, float netHeadYaw, float headPitch) {
			float wood = clone.getWoodProgress(partialTicks);
			if (!clone.isCommitted() || wood <= 0.0F || clone.func_82150_aj())
				return;
			PlayerModel<YamatoWoodCloneEntity> overlay = clone.isSlimModel() ? slimOverlay : defaultOverlay;
			// Pose is copied from the parent model into the overlay. The five outer parts then
			// copy their matching inner parts, so the shell follows the animated limbs.
			func_215332_c().func_217148_a(overlay);
			overlay.field_178734_a.func_217177_a(overlay.field_178724_i);
			overlay.field_178732_b.func_217177_a(overlay.field_178723_h);
			overlay.field_178733_c.func_217177_a(overlay.field_178722_k);
			overlay.field_178731_d.func_217177_a(overlay.field_178721_j);
			overlay.field_178730_v.func_217177_a(overlay.field_78115_e);
			configurePlayerModel(overlay, clone);
			IVertexBuilder vertices = buffer.getBuffer(WOOD_RENDER);
			// Opacity is the wood progress clamped to 0–1, so wood 0.4 draws the shell at 40 %
			// alpha.
			overlay.func_225598_a_(matrixStack, vertices, FULL_LIGHT,
					LivingRenderer.func_229117_c_(clone, 0.0F), 1.0F, 1.0F, 1.0F, MathHelper.func_76131_a(wood, 0.0F, 1.0F));
		}
	}

	/**
	 * Each visibility flag comes from one bit of the skin-parts mask; bit 1 is never read. For
	 * example, mask 6 (bits 2 and 4) shows field_178730_v and field_178734_a and hides the other
	 * four parts.
	 */
	private static void configurePlayerModel(PlayerModel<YamatoWoodCloneEntity> model, YamatoWoodCloneEntity clone) {
		model.func_178719_a(true);
		int parts = clone.getSkinPartsMask();
		model.field_178730_v.field_78806_j = (parts & 2) != 0;
		model.field_178734_a.field_78806_j = (parts & 4) != 0;
		model.field_178732_b.field_78806_j = (parts & 8) != 0;
		model.field_178733_c.field_78806_j = (parts & 16) != 0;
		model.field_178731_d.field_78806_j = (parts & 32) != 0;
		model.field_178720_f.field_78806_j = (parts & 64) != 0;
		model.field_228270_o_ = clone.func_213453_ef();
		BipedModel.ArmPose main = armPose(clone.getSnapshotArmPose(Hand.MAIN_HAND));
		BipedModel.ArmPose off = armPose(clone.getSnapshotArmPose(Hand.OFF_HAND));
		// While the main hand holds a bow or crossbow pose, the stored off-hand pose is ignored.
		// The off hand becomes EMPTY or ITEM, depending on func_190926_b of the stack from
		// func_184592_cb.
		if (main == BipedModel.ArmPose.BOW_AND_ARROW || main == BipedModel.ArmPose.CROSSBOW_CHARGE
				|| main == BipedModel.ArmPose.CROSSBOW_HOLD) {
			off = clone.func_184592_cb().func_190926_b() ? BipedModel.ArmPose.EMPTY : BipedModel.ArmPose.ITEM;
		}
		// When func_184591_cq is LEFT, the main-hand pose goes to field_187075_l; otherwise it
		// goes to field_187076_m.
		if (clone.func_184591_cq() == HandSide.LEFT) {
			model.field_187075_l = main;
			model.field_187076_m = off;
		} else {
			model.field_187076_m = main;
			model.field_187075_l = off;
		}
	}

	/**
	 * Maps the clone's stored pose codes 1–6 to model poses; 0 and any unknown code give EMPTY.
	 */
	private static BipedModel.ArmPose armPose(int pose) {
		switch (pose) {
		case 1:
			return BipedModel.ArmPose.ITEM;
		case 2:
			return BipedModel.ArmPose.BLOCK;
		case 3:
			return BipedModel.ArmPose.BOW_AND_ARROW;
		case 4:
			return BipedModel.ArmPose.THROW_SPEAR;
		case 5:
			return BipedModel.ArmPose.CROSSBOW_CHARGE;
		case 6:
			return BipedModel.ArmPose.CROSSBOW_HOLD;
		default:
			return BipedModel.ArmPose.EMPTY;
		}
	}

	/**
	 * Draws six branches radiating around the direction from the retaliation origin toward the arm
	 * target. The points are local to the matrix, starting 0.95 above it. The origin only sets the
	 * direction.
	 */
	private static void renderLocalArmEmergence(YamatoWoodCloneEntity clone, float partialTicks,
			MatrixStack matrixStack, IRenderTypeBuffer buffer) {
		float progress = clone.getArmEmergenceProgress(partialTicks);
		if (progress <= 0.0F)
			return;
		float alphaScale = 1.0F - clone.getFadeProgress(partialTicks);
		// Alpha falls as the clone fades. Fade 0.25 gives (int)(255 × 0.75) = 191, and nothing is
		// drawn once it reaches 0.
		int alpha = MathHelper.func_76125_a((int) (255.0F * alphaScale), 0, 255);
		if (alpha <= 0)
			return;
		Vector3d origin = clone.getRetaliationOrigin();
		Vector3d desired = clone.getArmPresentationTarget().func_178788_d(origin);
		// If origin and target coincide, the body's facing from field_70761_aq is used instead.
		Vector3d forward = safeNormalize(desired, yawForward(clone.field_70761_aq));
		// The cross products build side and up axes at right angles to forward. The fallbacks
		// cover a forward that points straight up or down.
		Vector3d side = safeNormalize(forward.func_72431_c(new Vector3d(0, 1, 0)), new Vector3d(1, 0, 0));
		Vector3d up = safeNormalize(side.func_72431_c(forward), new Vector3d(0, 1, 0));
		IVertexBuilder vertices = buffer.getBuffer(WOOD_RENDER);
		int segments = 5;
		for (int branch = 0; branch < LOCAL_BRANCH_COUNT; branch++) {
			// The six branches sit 60° apart around forward.
			double angle = Math.PI * 2.0D * branch / LOCAL_BRANCH_COUNT;
			Vector3d radial = side.func_186678_a(Math.cos(angle)).func_178787_e(up.func_186678_a(Math.sin(angle)));
			Vector3d previous = localArmPoint(forward, radial, 0.0D);
			for (int segment = 1; segment <= segments; segment++) {
				// Segments reach only as far as progress allows: at progress 0.5 the fifth segment
				// ends at t = 0.5. The radius comes from t, with 0.120 and 0.065 as its bounds.
				double t = (double) (progress * segment) / segments;
				Vector3d next = localArmPoint(forward, radial, t);
				float radius = MathHelper.func_219799_g((float) t, 0.120F, 0.065F);
				// Because branch + segment is passed as the offset, the shade of neighbouring
				// segments alternates.
				drawSegment(matrixStack, vertices, previous, next, radius, side, up, alpha, branch + segment);
				previous = next;
			}
		}
	}

	private static Vector3d localArmPoint(Vector3d forward, Vector3d radial, double t) {
		// Smoothstep easing moves slowly at both ends, so t = 0.5 gives 0.5 and t = 1 gives 1. The
		// spread peaks at 0.47 at t = 0.5 and returns to 0.13 at t = 1, so the branches bow
		// outward and then draw back in.
		double eased = t * t * (3.0D - 2.0D * t);
		double spread = 0.13D + Math.sin(Math.PI * t) * 0.34D;
		return new Vector3d(0.0D, 0.95D, 0.0D)
				.func_178787_e(forward.func_186678_a(eased * 1.35D))
				.func_178787_e(radial.func_186678_a(spread));
	}

	private static void drawSegment(MatrixStack matrixStack, IVertexBuilder builder, Vector3d start, Vector3d end,
			float halfSize, Vector3d preferredSide, Vector3d preferredUp, int alpha, int textureOffset) {
		Vector3d forward = safeNormalize(end.func_178788_d(start), new Vector3d(0, 0, 1));
		// Removes the part of the preferred side that runs along this segment, so the box
		// cross-section stays square to its own axis.
		Vector3d side = preferredSide.func_178788_d(forward.func_186678_a(preferredSide.func_72430_b(forward)));
		side = safeNormalize(side, new Vector3d(1, 0, 0)).func_186678_a(halfSize);
		Vector3d up = safeNormalize(forward.func_72431_c(side), preferredUp).func_186678_a(halfSize * 0.88F);
		Vector3d s0 = start.func_178788_d(side).func_178788_d(up);
		Vector3d s1 = start.func_178787_e(side).func_178788_d(up);
		Vector3d s2 = start.func_178787_e(side).func_178787_e(up);
		Vector3d s3 = start.func_178788_d(side).func_178787_e(up);
		Vector3d e0 = end.func_178788_d(side).func_178788_d(up);
		Vector3d e1 = end.func_178787_e(side).func_178788_d(up);
		Vector3d e2 = end.func_178787_e(side).func_178787_e(up);
		Vector3d e3 = end.func_178788_d(side).func_178787_e(up);
		// The bottom face takes 255 or 232 by parity. Branch 0, segment 1 gives 1, which is odd,
		// so 232. Each other face has a fixed shade for a simple faceted look.
		int shade = textureOffset % 2 == 0 ? 255 : 232;
		drawQuad(matrixStack, builder, s0, e0, e1, s1, shade, alpha, up.func_186678_a(-1.0D));
		drawQuad(matrixStack, builder, s2, e2, e3, s3, 255, alpha, up);
		drawQuad(matrixStack, builder, s3, e3, e0, s0, 220, alpha, side.func_186678_a(-1.0D));
		drawQuad(matrixStack, builder, s1, e1, e2, s2, 244, alpha, side);
		drawQuad(matrixStack, builder, s0, s1, s2, s3, 214, alpha, forward.func_186678_a(-1.0D));
		// Both end caps are drawn on every segment, including where segments meet inside a branch.
		drawQuad(matrixStack, builder, e0, e3, e2, e1, 240, alpha, forward);
	}

	private static void drawQuad(MatrixStack matrixStack, IVertexBuilder builder, Vector3d corner0, Vector3d corner1,
			Vector3d corner2, Vector3d corner3, int shade, int alpha, Vector3d normalDirection) {
		// Vertices use the top matrix entry as it stands; nothing here pushes or pops.
		MatrixStack.Entry entry = matrixStack.func_227866_c_();
		Matrix4f matrix = entry.func_227870_a_();
		Matrix3f normal = entry.func_227872_b_();
		Vector3d n = safeNormalize(normalDirection, new Vector3d(0, 1, 0));
		// The UVs run 0–1 on every quad, so each face shows the whole wood texture.
		vertex(builder, matrix, normal, corner0, 0.0F, 1.0F, shade, alpha, n);
		vertex(builder, matrix, normal, corner1, 1.0F, 1.0F, shade, alpha, n);
		vertex(builder, matrix, normal, corner2, 1.0F, 0.0F, shade, alpha, n);
		vertex(builder, matrix, normal, corner3, 0.0F, 0.0F, shade, alpha, n);
	}

	private static void vertex(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, Vector3d point,
			float u, float v, int shade, int alpha, Vector3d n) {
		// Writes one vertex. The same shade goes on all three colour channels with the given
		// alpha, followed by UV, the default overlay, FULL_LIGHT and the normal.
		builder.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
				.func_225586_a_(shade, shade, shade, alpha).func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_)
				.func_227886_a_(FULL_LIGHT)
				.func_227887_a_(normal, (float) n.field_72450_a, (float) n.field_72448_b, (float) n.field_72449_c)
				.func_181675_d();
	}

	private static Vector3d yawForward(float yaw) {
		double radians = Math.toRadians(yaw);
		// Yaw 0 gives (0, 0, 1), and yaw 90 gives (−1, 0, 0).
		return new Vector3d(-Math.sin(radians), 0.0D, Math.cos(radians));
	}

	private static Vector3d safeNormalize(Vector3d vector, Vector3d fallback) {
		// A null vector or one with func_189985_c below 1e-7 is replaced by the normalized
		// fallback, so a zero-length vector is never normalized.
		return vector == null || vector.func_189985_c() < 1.0E-7D ? fallback.func_72432_b() : vector.func_72432_b();
	}

}
