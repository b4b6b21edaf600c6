/*
 * Draws the Asura form on an Epic Fight-animated player by turning the animated joint matrices
 * into segmented bone poses for the Asura model. renderLayer gives the current attack animation
 * and its elapsed time to AsuraVisualState, then builds GeoRenderOptions from AsuraPlayerLayer and
 * adds one two-segment pose for the head, body, each arm and each leg. The first-person instance
 * hides everything except the arms, and rendering is then passed to AsuraPlayerLayer.renderPose.
 */
package net.mcreator.iceeramen.client.render.asura;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.client.render.geo.GeoBoneSegmentPose;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.tsuchigumo.TsuchigumoCreationBodyRenderSupport;
import net.mcreator.iceeramen.systems.jutsu.AsuraPathJutsu;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.model.PlayerModel;
import net.minecraft.util.math.vector.Matrix4f;

import yesman.epicfight.api.animation.AnimationPlayer;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.api.animation.types.DynamicAnimation;
import yesman.epicfight.api.client.model.ClientModel;
import yesman.epicfight.api.client.model.ClientModels;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.PatchedLayer;
import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;
import yesman.epicfight.gameasset.Models;

public final class AsuraPatchedLayer
		extends PatchedLayer<AbstractClientPlayerEntity, AbstractClientPlayerPatch<AbstractClientPlayerEntity>,
				PlayerModel<AbstractClientPlayerEntity>, AsuraPlayerLayer> {
	private final boolean firstPerson;

	public AsuraPatchedLayer(boolean firstPerson) {
		this.firstPerson = firstPerson;
	}

	/**
	 * Draws nothing if the player is invisible, the jutsu is inactive, the patch or poses are
	 * missing, or the armature is missing. The third-person instance also stops when
	 * TsuchigumoCreationBodyRenderSupport.shouldSkipFirstPersonOwner is true for the player.
	 */
	@Override
	public void renderLayer(AbstractClientPlayerPatch<AbstractClientPlayerEntity> patch, AbstractClientPlayerEntity player,
			AsuraPlayerLayer original, MatrixStack stack, IRenderTypeBuffer buffers, int light,
			OpenMatrix4f[] poses, float yaw, float pitch, float partial) {
		if (player == null || player.func_82150_aj() || !AsuraPathJutsu.isActive(player) || patch == null
				|| poses == null || (!this.firstPerson && TsuchigumoCreationBodyRenderSupport.shouldSkipFirstPersonOwner(player))) return;
		ClientModel model = (ClientModel) (Object) patch.getEntityModel((Models) ClientModels.LOGICAL_CLIENT);
		if (model == null || model.getArmature() == null) return;
		AnimationPlayer animationPlayer = patch.getClientAnimator().baseLayer.animationPlayer;
		DynamicAnimation animation = animationPlayer.getAnimation().getRealAnimation();
		// A non-attack animation is passed as null, still with the base layer's elapsed time.
		AsuraVisualState.epicAttack(player, animation instanceof AttackAnimation ? (AttackAnimation) animation : null,
				animationPlayer.getElapsedTime());
		GeoRenderOptions options = AsuraPlayerLayer.animatedOptions(player, partial);
		// For each bone, the arguments are the Asura bone, the upper and lower Epic Fight joints,
		// a pivot x, y, z and a seam height. For example, the right arm pivots at (-5, 18, 0) with
		// its seam at 18.
		options = part(options, model, poses, "Head", "Head", "Head", 0, 24, 0, 24);
		options = part(options, model, poses, "Body", "Chest", "Torso", 0, 18, 0, 18);
		options = part(options, model, poses, "RightArm", "Arm_R", "Hand_R", -5, 18, 0, 18);
		options = part(options, model, poses, "LeftArm", "Arm_L", "Hand_L", 5, 18, 0, 18);
		options = part(options, model, poses, "RightLeg", "Thigh_R", "Leg_R", -2, 6, 0, 6);
		options = part(options, model, poses, "LeftLeg", "Thigh_L", "Leg_L", 2, 6, 0, 6);
		if (this.firstPerson) options = options.hideSubtree("Head").hideSubtree("Body")
				.hideSubtree("RightLeg").hideSubtree("LeftLeg");
		AsuraPlayerLayer.renderPose(stack, buffers, light, player, options, !this.firstPerson);
	}

	/**
	 * If the lower joint cannot be used, it falls back to a copy of the upper matrix, so that limb
	 * moves as one rigid piece.
	 */
	public static GeoRenderOptions part(GeoRenderOptions options, ClientModel model, OpenMatrix4f[] poses,
			String bone, String upper, String lower, float x, float y, float z, float seam) {
		Matrix4f upperMatrix = matrix(model, poses, upper, null);
		Matrix4f lowerMatrix = matrix(model, poses, lower, upperMatrix);
		return options.withSegmentedBonePose(bone,
				GeoBoneSegmentPose.atHorizontalSeamMatrices(x, y, z, seam, upperMatrix, lowerMatrix));
	}

	/**
	 * The conversion moves the origin up 1.5 and negates x and y. The exported pose is then
	 * multiplied by it, and a null pose is treated as an identity matrix.
	 */
	public static Matrix4f skinningMatrix(OpenMatrix4f skinning) {
		// Converts Epic Fight model space into the Minecraft model space
		MatrixStack conversion = new MatrixStack();
		conversion.func_227861_a_(0, 1.5, 0);
		conversion.func_227862_a_(-1.0F, -1.0F, 1.0F);
		Matrix4f result = OpenMatrix4f.exportToMojangMatrix(skinning == null ? new OpenMatrix4f() : skinning);
		result.func_226595_a_(conversion.func_227866_c_().func_227870_a_());
		return result;
	}

	/**
	 * A joint is used only when it exists, its id is inside poses and its entry is non-null.
	 * Otherwise the result is a copy of fallback, so the caller's matrix is never shared, or the
	 * converted identity when there is no fallback.
	 */
	private static Matrix4f matrix(ClientModel model, OpenMatrix4f[] poses, String name, Matrix4f fallback) {
		Joint joint = model.getArmature().searchJointByName(name);
		if (joint != null && joint.getId() >= 0 && joint.getId() < poses.length && poses[joint.getId()] != null) {
			return skinningMatrix(poses[joint.getId()]);
		}
		return fallback == null ? skinningMatrix(null) : new Matrix4f(fallback);
	}
}
