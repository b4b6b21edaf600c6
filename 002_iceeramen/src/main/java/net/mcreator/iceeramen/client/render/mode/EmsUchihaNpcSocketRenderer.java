/*
 * Draws an owner's two held items on the hand sockets of a sampled Susanoo rig. The entry point
 * maps the main-hand and off-hand stacks onto the right and left sockets according to the owner's
 * main side. Each non-empty stack is placed in one of two ways: by a complete weapon matrix from
 * the biped pose, or, when the pose gives none, by the snapshot's socket bone plus a fixed
 * rotation and grip offset. The profile supplies the socket bone names and the item scale, and
 * each item is drawn inside its own pushed matrix entry.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.ItemRenderer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.model.ItemCameraTransforms;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class EmsUchihaNpcSocketRenderer {
	/**
	 * Used as the packed light of every socketed item in place of the owner's light, so held items
	 * keep the same brightness in any surroundings.
	 */
	private static final int FULL_LIGHT = 15728880;

	private EmsUchihaNpcSocketRenderer() {
	}

	static void render(GeoRenderSnapshot snapshot, SusanooBipedPose pose, MatrixStack matrices, IRenderTypeBuffer buffers,
	                   LivingEntity owner, SusanooPilotedRigProfile profile) {
		// Any missing argument skips both hands. A null pose is allowed and only turns off the
		// animated tool path.
		if (snapshot == null || matrices == null || buffers == null || owner == null || profile == null) {
			return;
		}
		HandSide mainSide = owner.func_184591_cq();
		ItemStack main = owner.func_184614_ca();
		ItemStack off = owner.func_184592_cb();
		// Sockets are fixed by side while stacks follow handedness: for a left-handed owner the
		// main-hand stack goes to the LEFT socket and the off-hand stack to the RIGHT one.
		renderItem(snapshot, pose, matrices, buffers, owner, profile,
			mainSide == HandSide.RIGHT ? main : off, HandSide.RIGHT);
		renderItem(snapshot, pose, matrices, buffers, owner, profile,
			mainSide == HandSide.LEFT ? main : off, HandSide.LEFT);
	}

	/**
	 * Throws rather than returning null, so a missing profile reaches callers as an
	 * IllegalArgumentException they can report.
	 */
	static String attachmentBone(SusanooPilotedRigProfile profile, HandSide side) {
		if (profile == null || side == null) {
			throw new IllegalArgumentException("EMS Susanoo item attachment requires a profile and hand side.");
		}
		return side == HandSide.LEFT ? profile.getLeftWeaponBoneName() : profile.getRightWeaponBoneName();
	}

	private static void renderItem(GeoRenderSnapshot snapshot, SusanooBipedPose pose, MatrixStack matrices,
	                               IRenderTypeBuffer buffers, LivingEntity owner,
	                               SusanooPilotedRigProfile profile, ItemStack item, HandSide side) {
		if (item == null || item.func_190926_b()) {
			return;
		}
		// Pushed before the try so the pop in finally always balances it, even when the attachment
		// lookup or item rendering throws.
		matrices.func_227860_a_();
		try {
			boolean left = side == HandSide.LEFT;
			Matrix4f animatedTool = pose == null ? null : pose.getWeaponTransform(left);
			String bone = attachmentBone(profile, side);
			// Checked only when the pose gives no tool matrix. The flag picks the socket lookup
			// and also the shorter grip depth below (-0.375 instead of -0.625).
			boolean lowerSegment = animatedTool == null && snapshot.hasLowerSegmentAttachment(bone);
			if (animatedTool != null) {
				// The pose supplies the item's full transform.
				applyCompleteToolTransform(matrices, animatedTool);
			} else {
				if (lowerSegment) snapshot.applyLowerSegmentAttachment(matrices, bone);
				else snapshot.applyAttachment(matrices, bone);
				// Turn the socket bone's axes into the held item's orientation.
				matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-90.0F));
				matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(180.0F));
				// Move the grip into the hand; lower-segment sockets sit closer.
				matrices.func_227861_a_(left ? -0.0625D : 0.0625D, 0.125D,
					lowerSegment ? -0.375D : -0.625D);
			}
			// Per-profile item scale in the socket's local space.
			float localScale = SusanooPilotRenderer.socketLocalItemScale(profile);
			// A scale within 0.000001 of 1 is skipped, which leaves the matrix untouched in the
			// usual unscaled case.
			if (Math.abs(localScale - 1.0F) > 0.000001F) {
				matrices.func_227862_a_(localScale, localScale, localScale);
			}
			ItemRenderer renderer = Minecraft.func_71410_x().func_175599_af();
			// The model is resolved with the owner's world and the owner, so item model overrides
			// can depend on them.
			IBakedModel model = renderer.func_184393_a(item, owner.field_70170_p, owner);
			renderer.func_229111_a_(item, left
				? ItemCameraTransforms.TransformType.THIRD_PERSON_LEFT_HAND
				: ItemCameraTransforms.TransformType.THIRD_PERSON_RIGHT_HAND,
				left, matrices, buffers, FULL_LIGHT, LivingRenderer.func_229117_c_(owner, 0.0F), model);
		} finally {
			matrices.func_227865_b_();
		}
	}

	private static void applyCompleteToolTransform(MatrixStack matrices, Matrix4f transform) {
		matrices.func_227866_c_().func_227870_a_().func_226595_a_(transform);
		// The normal matrix must be the inverse transpose of the 3x3 part so shading stays right
		// under non-uniform scale. A separate copy is inverted so that, if the matrix is singular
		// and inversion fails, the plain 3x3 copy is used instead.
		Matrix3f normal = new Matrix3f(transform);
		Matrix3f inverseTranspose = new Matrix3f(normal);
		if (inverseTranspose.func_226123_f_()) {
			inverseTranspose.func_226110_a_();
			normal = inverseTranspose;
		}
		matrices.func_227866_c_().func_227872_b_().func_226118_b_(normal);
	}
}
