/*
 * Places the Susanoo weapon models on a player's Susanoo shell and bends the shell's arms to match
 * the weapon. applyActionPose reads the owner's weapon snapshot from SusanooWeaponClientState and
 * returns the pose with arm rotations for equipped tools or the bow. render resolves the weapon
 * definition from the same snapshot and builds its geo asset. It then either passes equipment to
 * renderSwords, which samples one model per hand and places each through renderSwordCopy and
 * applyGrip, or mounts a bow-style model on the rig's left weapon bone. Each drawing path pushes
 * the matrix stack and pops it in a finally block, so the caller's stack comes back as it was.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponActionSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponDefinition;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponRegistry;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.mcreator.iceeramen.systems.progression.SusanooPilotedRigProfile;
import net.mcreator.iceeramen.systems.progression.SusanooType;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.LivingRenderer;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.Hand;
import net.minecraft.util.HandSide;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
final class SusanooWeaponGeoRenderer {
	/**
	 * Uniform scale for the bow-style model in render; the translation after it is measured in the
	 * scaled units.
	 */
	private static final float AUTHORED_THIRD_PERSON_SCALE = 0.58F;
	private static final double GEO_MODEL_ANCHOR_Y = 24.0;
	private static final double BOW_MOUNT_X = 0.0;
	private static final double BOW_MOUNT_Y = 2.825;
	private static final double BOW_MOUNT_Z = -5.6125;
	/**
	 * Scale applied in applyGrip to every weapon except the Yata mirror.
	 */
	private static final float SWORD_THIRD_PERSON_SCALE = 1.21F;
	private static final double SWORD_SOCKET_RECESS = 0.0625;
	/**
	 * Model-space grip point; applyGrip subtracts it after scaling so the grip sits at the hand
	 * origin.
	 */
	private static final double SWORD_GRIP_X = -0.003076875;
	private static final double SWORD_GRIP_Y = 1.129640625;
	private static final double SWORD_GRIP_Z = 0.00324375;
	/**
	 * Degrees of rotation applied after the -90 degree turn in the fallback sword placement.
	 */
	private static final float SWORD_GEO_ALIGNMENT_Z = 180.0F;
	private SusanooWeaponGeoRenderer() {}

	/**
	 * Never returns null: a null pose becomes the identity pose, and the pose comes back unchanged
	 * without an owner, a snapshot or a usable definition. Equipped equipment gets fixed arm
	 * angles chosen by hand policy, a bow gets both arms raised along the head rotation, and
	 * anything else is left as it is.
	 */
	static SusanooBipedPose applyActionPose(@Nullable PlayerEntity owner, SusanooBipedPose pose) {
		SusanooBipedPose posed = pose == null ? SusanooBipedPose.identity() : pose;
		SusanooWeaponClientState.Snapshot snapshot = owner == null ? null : SusanooWeaponClientState.get(owner.func_145782_y());
		if (owner == null || snapshot == null) {
			return posed;
		}
		SusanooWeaponDefinition definition = SusanooWeaponClientState.resolveUsable(owner, snapshot.weaponStage);
		if (definition == null)
			return posed;
		if (definition.isEquipment() && snapshot.phase == SusanooWeaponActionSystem.Phase.EQUIPPED) {
			// Hands that already carry an animated weapon transform keep their pose.
			boolean leftMain = owner.func_184591_cq() == HandSide.LEFT;
			// An off-hand tool flips the holding side, so a right-handed player raises the left
			// arm.
			if (definition.getHandPolicy() == SusanooWeaponDefinition.HandPolicy.OFF_HAND_TOOL)
				leftMain = !leftMain;
			// Dual tools count as handled only when both arms already carry a weapon transform; a
			// single tool needs only the holding arm.
			boolean handled = definition.getHandPolicy() == SusanooWeaponDefinition.HandPolicy.DUAL_TOOLS
					? posed.hasWeaponTransform(false) && posed.hasWeaponTransform(true)
					: posed.hasWeaponTransform(leftMain);
			if (handled)
				return posed;
			if (definition.getHandPolicy() == SusanooWeaponDefinition.HandPolicy.DUAL_TOOLS)
				return posed.withArmRotations(-0.85F, -0.18F, 0.08F, -0.85F, 0.18F, -0.08F);
			// A single non-sword tool raises only the holding arm and leaves the other at zero; a
			// shield raises it further, -1.10 instead of -0.85.
			if (!definition.isSword()) {
				boolean twoHanded = definition.hasShield();
				return leftMain
						? posed.withArmRotations(0.0F, 0.0F, 0.0F, twoHanded ? -1.10F : -0.85F, 0.15F, -0.08F)
						: posed.withArmRotations(twoHanded ? -1.10F : -0.85F, -0.15F, 0.08F, 0.0F, 0.0F, 0.0F);
			}
			// Swords raise both arms, and the two angle triples swap between the arms depending on
			// leftMain.
			return leftMain
					? posed.withArmRotations(-1.15F, -0.55F, 0.0F, -1.20F, 0.20F, 0.0F)
					: posed.withArmRotations(-1.20F, -0.20F, 0.0F, -1.15F, 0.55F, 0.0F);
		}
		// Equipment outside the EQUIPPED phase also reaches this check, so it returns the pose
		// unchanged unless the weapon is the bow.
		if (definition.getKind() != SusanooWeaponDefinition.Kind.BOW_OF_SUSANOO) {
			return posed;
		}
		// Both arms raised toward the aim, following the head rotation.
		return posed.withArmRotations(
				-1.4707963F + posed.headX, -0.3F + posed.headY, 0.0F,
				-1.4707963F + posed.headX, 0.6F + posed.headY, 0.0F);
	}

	/**
	 * Draws nothing when there is no owner, when first-person view hides the weapon, when the
	 * clamped alpha is zero, or when the snapshot or a usable definition is missing. Alpha is
	 * first clamped to 0..1, so 1.4 becomes 1.
	 */
	static void render(GeoRenderSnapshot shell, SusanooBipedPose pose, MatrixStack matrices,
			IRenderTypeBuffer buffers, @Nullable PlayerEntity owner, SusanooPilotedRigProfile rig, SusanooType type,
			SusanooColorValue color, long seed, float partialTicks, boolean firstPersonHidden, float alpha) {
		float formationAlpha = Math.max(0F, Math.min(1F, alpha));
		if (owner == null || firstPersonHidden || formationAlpha <= 0F)
			return;
		SusanooWeaponClientState.Snapshot snapshot = SusanooWeaponClientState.get(owner.func_145782_y());
		if (snapshot == null)
			return;
		SusanooWeaponDefinition definition = SusanooWeaponRegistry.resolve(type, snapshot.weaponStage);
		if (definition == null || !SusanooWeaponClientState.isUsable(owner, definition)) {
			return;
		}
		// The asset is built before the push so the catch block can report failures against it.
		GeoModelAsset asset = definition.isStaticGeometry()
				? GeoModelAsset.staticModel(definition.getGeometry(), definition.getGeometryIdentifier())
				: GeoModelAsset.animatedModel(definition.getGeometry(), definition.getGeometryIdentifier(),
						definition.getAnimation());
		matrices.func_227860_a_();
		try {
			// Yasaka beads draw no model here; this return still runs the finally pop.
			if (definition.getKind() == SusanooWeaponDefinition.Kind.YASAKA_BEADS) {
				return;
			}
			// Equipment draws only in the EQUIPPED phase and never falls through to the bow path.
			if (definition.isEquipment()) {
				if (snapshot.phase == SusanooWeaponActionSystem.Phase.EQUIPPED) {
					renderSwords(shell, pose, matrices, buffers, owner, rig, color, seed, partialTicks,
							definition, asset, formationAlpha);
				}
				return;
			}
			GeoAnimationPlayback playback = GeoAnimationPlayback.staticPose();
			// While shooting, the clip time is the elapsed ticks divided by 20, capped at 0.2917
			// s. For example, 3 ticks plus a 0.5 partial gives 0.175 s, and from about 5.8 ticks
			// on the clip holds at 0.2917. In any other phase the model uses its static pose.
			if (snapshot.phase == SusanooWeaponActionSystem.Phase.SHOOTING) {
				double elapsed = (double) (owner.field_70170_p.func_82737_E() - snapshot.animationStartTick) + partialTicks;
				playback = GeoAnimationPlayback.clip(definition.getAnimationClip(), Math.max(0, Math.min(0.2917, elapsed / 20.0)));
			}
			// The bow always mounts on the left weapon bone, on the lower arm segment when the
			// shell has one.
			String bone = rig.getLeftWeaponBoneName();
			boolean lowerArm = shell.hasLowerSegmentAttachment(bone);
			if (lowerArm)
				shell.applyLowerSegmentAttachment(matrices, bone);
			else
				shell.applyAttachment(matrices, bone);
			// Order matters: rotate, shift, scale, then shift again, so the last offset is
			// multiplied by 0.58.
			matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(90F));
			matrices.func_227861_a_(0D, -0.1875D, -0.125D);
			matrices.func_227862_a_(AUTHORED_THIRD_PERSON_SCALE, AUTHORED_THIRD_PERSON_SCALE, AUTHORED_THIRD_PERSON_SCALE);
			matrices.func_227861_a_(-0.0D, -1.3234375D, 0.35078125D);
			GeoRenderSnapshot weapon = GeoModelRenderer.INSTANCE.sample(asset, playback,
					GeoRenderOptions.defaults());
			SusanooWeaponMaterialRenderer.render(weapon, matrices, buffers, definition.getTexture(),
					definition.getOpaqueMask(), color, owner.field_70170_p.func_82737_E(), partialTicks, seed,
					LivingRenderer.func_229117_c_(owner, 0F), formationAlpha);
		} catch (GeoAssetException exception) {
			// Asset failures from either path, including those thrown by renderSwords, are
			// reported and not rethrown, so one bad model does not stop the rest of the frame.
			GeoModelRenderer.INSTANCE.reportFailure(asset, exception);
		} finally {
			// Balances the push made before the try, including on the early returns.
			matrices.func_227865_b_();
		}
	}

	/**
	 * Visits both hands and skips any hand the definition gives no item. For TOTSUKA_AND_YATA the
	 * off hand draws the registry's ITACHI stage-4 definition instead of the selected one.
	 * Animated models play by world ticks divided by 20, so they loop continuously and do not
	 * restart with the action. The main hand maps to the player's main arm side and the off hand
	 * to the other. GeoAssetException propagates to render.
	 */
	private static void renderSwords(GeoRenderSnapshot shell, SusanooBipedPose pose, MatrixStack matrices,
			IRenderTypeBuffer buffers, PlayerEntity owner, SusanooPilotedRigProfile rig, SusanooColorValue color,
			long seed, float partialTicks, SusanooWeaponDefinition selectedDefinition, GeoModelAsset selectedAsset,
			float alpha) throws GeoAssetException {
		boolean leftMain = owner.func_184591_cq() == HandSide.LEFT;
		for (Hand hand : Hand.values()) {
			if (selectedDefinition.itemForHand(hand) == null) continue;
			SusanooWeaponDefinition definition = selectedDefinition.getKind() == SusanooWeaponDefinition.Kind.TOTSUKA_AND_YATA && hand == Hand.OFF_HAND
					? SusanooWeaponRegistry.resolve(SusanooType.ITACHI, 4) : selectedDefinition;
			GeoModelAsset asset = definition.isStaticGeometry()
					? GeoModelAsset.staticModel(definition.getGeometry(), definition.getGeometryIdentifier())
					: GeoModelAsset.animatedModel(definition.getGeometry(), definition.getGeometryIdentifier(), definition.getAnimation());
			GeoAnimationPlayback playback = definition.isStaticGeometry()
					? GeoAnimationPlayback.staticPose()
					: GeoAnimationPlayback.clip(definition.getAnimationClip(), ((double) owner.field_70170_p.func_82737_E() + partialTicks) / 20.0D);
			GeoRenderSnapshot sword = GeoModelRenderer.INSTANCE.sample(asset, playback, GeoRenderOptions.defaults());
			renderSwordCopy(shell, pose, matrices, buffers, owner, rig, color, seed, partialTicks, definition, sword,
					hand == Hand.MAIN_HAND ? leftMain : !leftMain, alpha);
		}
	}

	/**
	 * Places one weapon copy in one of three ways: the Yata mirror moves to the hand point only,
	 * an animated tool transform from the pose replaces the bone attachment, and otherwise the
	 * bone attachment is followed by fixed rotations and an offset. After placement it applies the
	 * grip, draws the model and, for Totsuka kinds, emits particles.
	 */
	private static void renderSwordCopy(GeoRenderSnapshot shell, SusanooBipedPose pose, MatrixStack matrices,
			IRenderTypeBuffer buffers, PlayerEntity owner, SusanooPilotedRigProfile rig, SusanooColorValue color,
			long seed, float partialTicks, SusanooWeaponDefinition definition, GeoRenderSnapshot sword, boolean left,
			float alpha) {
		matrices.func_227860_a_();
		try {
			boolean yata = definition.getKind() == SusanooWeaponDefinition.Kind.YATA_MIRROR;
			Matrix4f animatedTool = pose == null ? null : pose.getWeaponTransform(left);
			String attachment = left ? rig.getLeftWeaponBoneName() : rig.getRightWeaponBoneName();
			// The lower arm segment is considered only for the mirror or when no animated
			// transform exists.
			boolean lowerArm = (yata || animatedTool == null) && shell.hasLowerSegmentAttachment(attachment);
			if (yata) {
				// Only the attachment point's position is used, so the mirror keeps an unrotated orientation.
				MatrixStack handMatrices = new MatrixStack();
				if (lowerArm) shell.applyLowerSegmentAttachment(handMatrices, attachment);
				else shell.applyAttachment(handMatrices, attachment);
				// The hand point is offset ±0.0625 by side, 0.375 on the lower segment or 0.625 on
				// the full bone, and -0.125 deep. A w of 1 lets the matrix's translation apply.
				Vector4f handCenter = new Vector4f(left ? -0.0625F : 0.0625F, lowerArm ? 0.375F : 0.625F, -0.125F, 1F);
				// The point is carried through the scratch stack's matrix, and only the resulting
				// position is added to the real stack.
				handCenter.func_229372_a_(handMatrices.func_227866_c_().func_227870_a_());
				matrices.func_227861_a_(handCenter.func_195910_a(), handCenter.func_195913_b(), handCenter.func_195914_c());
			} else if (animatedTool != null) {
				SusanooPilotRenderer.applyCompleteToolTransform(matrices, animatedTool);
			} else {
				if (lowerArm) shell.applyLowerSegmentAttachment(matrices, attachment);
				else shell.applyAttachment(matrices, attachment);
				// The fallback reuses the mirror's offsets (±0.0625, 0.375 or 0.625), but here
				// they apply after the two rotations.
				matrices.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-90F));
				matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(SWORD_GEO_ALIGNMENT_Z));
				matrices.func_227861_a_(left ? -0.0625D : 0.0625D, 0.125D, (lowerArm ? -0.375D : -0.625D));
			}
			applyGrip(matrices, definition);
			SusanooWeaponMaterialRenderer.render(sword, matrices, buffers, definition.getTexture(),
					definition.getOpaqueMask(), color, owner.field_70170_p.func_82737_E(), partialTicks, seed,
					LivingRenderer.func_229117_c_(owner, 0F), alpha);
			// Particles use the matrices after applyGrip so they follow the blade, and they are
			// scaled by the rig's runtime scale.
			if (definition.getKind() == SusanooWeaponDefinition.Kind.TOTSUKA_BLADE || definition.getKind() == SusanooWeaponDefinition.Kind.TOTSUKA_AND_YATA) {
				TotsukaChakraParticles.emit(owner, sword, matrices, color, (float) rig.getRuntimeScale(), partialTicks, alpha);
			}
		} finally {
			matrices.func_227865_b_();
		}
	}

	/**
	 * The Yata mirror only moves down 1.5 units. Other weapons tilt 1 degree, scale by 1.21 and
	 * turn 180 degrees, then the grip point is subtracted; because that translation follows the
	 * scale, the grip offset is in model units.
	 */
	static void applyGrip(MatrixStack matrices, SusanooWeaponDefinition definition) {
		if (definition.getKind() == SusanooWeaponDefinition.Kind.YATA_MIRROR) {
			matrices.func_227861_a_(0.0D, -1.5D, 0.0D);
			return;
		}
		matrices.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(1.0F));
		matrices.func_227862_a_(SWORD_THIRD_PERSON_SCALE, SWORD_THIRD_PERSON_SCALE, SWORD_THIRD_PERSON_SCALE);
		matrices.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(180F));
		matrices.func_227861_a_(-SWORD_GRIP_X, -SWORD_GRIP_Y, -SWORD_GRIP_Z);
	}
}
