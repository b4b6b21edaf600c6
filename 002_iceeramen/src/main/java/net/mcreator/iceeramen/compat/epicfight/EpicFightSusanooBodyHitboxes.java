/*
 * Converts Epic Fight's server-side animation pose into the Perfect Susanoo hitbox layout and
 * routes attack hits on body parts to their parent pilot. sample builds a pair of skinning
 * matrices per layout part once per call. It then returns a Pose lambda that captures those
 * matrices plus head yaw and pitch and maps each authored point on demand. resolveTargets is
 * independent of sampling: it rewrites a candidate target list so body-part hits land on the pilot
 * exactly once.
 */
package net.mcreator.iceeramen.compat.epicfight;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.entity.SusanooBodyPartEntity;
import net.mcreator.iceeramen.entity.SusanooPilotEntity;
import net.mcreator.iceeramen.systems.jutsu.PerfectSusanooHitboxLayout;
import net.mcreator.iceeramen.systems.jutsu.SusanooPilotCombatOwnership;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

import yesman.epicfight.api.animation.Animator;
import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.animation.types.StaticAnimation;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.model.Model;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.gameasset.Animations;
import yesman.epicfight.gameasset.Models;
import yesman.epicfight.world.capabilities.EpicFightCapabilities;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Optional-dependency boundary that translates Epic Fight's sampled armature into the Perfect
 * Susanoo hitbox layout. Incomplete Epic Fight state returns null.
 */
public final class EpicFightSusanooBodyHitboxes {

	private EpicFightSusanooBodyHitboxes() {
	}

	/**
	 * Samples the current pose of the proxy or its owner and returns a transform from authored
	 * hitbox coordinates into posed coordinates, or null when the pose cannot be sampled.
	 */
	public static PerfectSusanooHitboxLayout.Pose sample(final SusanooPilotEntity proxy) {
		final PlayerEntity owner = proxy.getOwnerPlayer();
		// Stage 4 and perfect flight pose from the proxy itself; otherwise the owner's pose is used.
		final LivingEntity poseOwner = proxy.getLogicalStage() == 4 || proxy.isPerfectFlightActive()
				? proxy : owner;
		if (poseOwner == null)
			return null;
		final Object raw = poseOwner.getCapability(EpicFightCapabilities.CAPABILITY_ENTITY).orElse(null);
		if (!(raw instanceof LivingEntityPatch))
			return null;
		final LivingEntityPatch<?> patch = (LivingEntityPatch<?>) raw;
		final Animator animator = patch.getAnimator();
		final Model model = patch.getEntityModel(Models.LOGICAL_SERVER);
		if (animator == null || model == null || model.getArmature() == null
				|| patch.getEntityState() == null)
			return null;

		final Armature armature = model.getArmature();
		Pose pose = animator.getPose(1.0F);
		// Baseline mode applies when the proxy's world flag is false and the patch's state is not
		// inaction; the animator's pose is then replaced by a looping living animation picked from
		// movement.
		final boolean baseline = !proxy.field_70170_p.field_72995_K
				&& !patch.getEntityState().inaction();
		if (baseline) {
			final StaticAnimation living = livingAnimation(proxy);
			if (living == null || living.getTotalTime() <= 0.0F)
				return null;
			// The proxy's counter is scaled by 0.05 and wrapped by the total time; for example,
			// 130 gives 6.5, and with a total of 2.0 that samples at 0.5.
			final float elapsed = (proxy.field_70173_aa * 0.05F)
					% living.getTotalTime();
			pose = living.getPoseByTime(patch, elapsed, 1.0F);
		}
		final Map<PerfectSusanooHitboxLayout.Part, OpenMatrix4f[]> transforms =
				new EnumMap<>(PerfectSusanooHitboxLayout.Part.class);
		// Rows are looked up by Part ordinal, so the table needs a row for each Part in
		// declaration order. Each row names the upper and lower joint; the head row uses Head
		// twice.
		final String[][] joints = {{"Head", "Head"}, {"Chest", "Torso"}, {"Arm_R", "Hand_R"},
				{"Arm_L", "Hand_L"}, {"Thigh_R", "Leg_R"}, {"Thigh_L", "Leg_L"}};
		for (PerfectSusanooHitboxLayout.Part part : PerfectSusanooHitboxLayout.Part.values()) {
			final OpenMatrix4f[] pair = new OpenMatrix4f[2];
			for (int j = 0; j < pair.length; j++) {
				final Joint joint = armature.searchJointByName(joints[part.ordinal()][j]);
				if (joint == null)
					return null;
				// Same skinning form as elsewhere: posed joint transform times the inverse bind
				// transform. Any missing joint abandons the whole sample rather than returning a
				// partial layout.
				pair[j] = OpenMatrix4f.mul(Animator.getBindedJointTransformByName(pose, armature,
						joint.getName()), joint.getInversedModelTransform(), null);
			}
			transforms.put(part, pair);
		}

		final boolean flight = proxy.isPerfectFlightActive();
		// Head yaw is the difference between the owner's and proxy's angle fields, passed with
		// bounds -85 and 85 and then converted to radians. Both yaw and pitch are zero without an
		// owner or during perfect flight.
		final double yaw = owner != null && !flight
				? Math.toRadians(MathHelper.func_76131_a(
						MathHelper.func_76142_g(owner.field_70759_as - proxy.field_70761_aq),
						-85.0F, 85.0F))
				: 0.0D;
		final double pitch = owner != null && !flight ? -Math.toRadians(owner.field_70125_A) : 0.0D;
		// During flight, the head is left neutral in baseline mode or when the animator's current
		// real animation is BIPED_FLYING.
		final boolean neutralFlightHead = flight && (baseline
				|| animator.getPlayerFor(null).getAnimation().getRealAnimation()
						== Animations.BIPED_FLYING);
		// Only HEAD points are rotated about part.pivot by the captured pitch and yaw; a neutral
		// flight head returns that point unskinned, and since flight zeroes both angles it is the
		// authored point.
		return (part, authored) -> {
			final Vector3d point = part == PerfectSusanooHitboxLayout.Part.HEAD
					? PerfectSusanooHitboxLayout.rotate(authored.func_178788_d(part.pivot),
							pitch, yaw, 0.0D).func_178787_e(part.pivot)
					: authored;
			if (part == PerfectSusanooHitboxLayout.Part.HEAD && neutralFlightHead)
				return point;
			// For non-head parts, points below part.splitHeight() use pair[1], the lower joint;
			// everything else uses pair[0], the upper joint.
			final OpenMatrix4f matrix = transforms.get(part)[part != PerfectSusanooHitboxLayout.Part.HEAD
					&& authored.field_72448_b < part.splitHeight() ? 1 : 0];
			return transformAuthored(matrix, point);
		};
	}

	/**
	 * Scales by 1/16 and negates x in and out around the matrix, with m30 to m32 as translation.
	 * With an identity matrix, authored (8, 16, 0) maps to itself.
	 */
	static Vector3d transformAuthored(final OpenMatrix4f matrix, final Vector3d authored) {
		final double x = -authored.field_72450_a / 16.0D;
		final double y = authored.field_72448_b / 16.0D;
		final double z = authored.field_72449_c / 16.0D;
		final double epicX = matrix.m00 * x + matrix.m10 * y + matrix.m20 * z + matrix.m30;
		final double epicY = matrix.m01 * x + matrix.m11 * y + matrix.m21 * z + matrix.m31;
		final double epicZ = matrix.m02 * x + matrix.m12 * y + matrix.m22 * z + matrix.m32;
		return new Vector3d(-epicX * 16.0D, epicY * 16.0D, epicZ * 16.0D);
	}

	/** Picks the living animation matching the proxy's movement state. */
	private static StaticAnimation livingAnimation(final SusanooPilotEntity proxy) {
		// The checks run in order and the first match wins, so flight overrides water and being
		// off the ground overrides sneaking. Movement counts only above 0.01, and upward motion
		// above 0.02 selects the jump animation over the fall animation.
		final boolean moving = proxy.field_70721_aZ > 0.01F;
		if (proxy.isPerfectFlightActive() || proxy.func_184613_cA())
			return Animations.BIPED_FLYING;
		if (proxy.func_70090_H())
			return moving ? Animations.BIPED_SWIM : Animations.BIPED_FLOAT;
		if (!proxy.func_233570_aj_())
			return proxy.func_213322_ci().field_72448_b > 0.02D
					? Animations.BIPED_JUMP : Animations.BIPED_FALL;
		if (proxy.func_225608_bj_())
			return moving ? Animations.BIPED_SNEAK : Animations.BIPED_KNEEL;
		return moving ? proxy.func_70051_ag() ? Animations.BIPED_RUN : Animations.BIPED_WALK
				: Animations.BIPED_IDLE;
	}

	/**
	 * Replaces collidable body part hits with their parent and leaves every non-Susanoo target
	 * untouched. The input list is never mutated.
	 */
	public static List<Entity> resolveTargets(final List<Entity> candidates, final Entity attacker) {
		// Null, empty, and lists with no Susanoo bodies are returned as the same list instance;
		// only the rewrite path allocates.
		if (candidates == null || candidates.isEmpty())
			return candidates;
		boolean hasBody = false;
		for (Entity candidate : candidates) {
			if (candidate instanceof SusanooBodyPartEntity
					|| candidate instanceof SusanooPilotEntity
							&& ((SusanooPilotEntity) candidate).hasActiveBodyHitboxes()) {
				hasBody = true;
				break;
			}
		}
		if (!hasBody)
			return candidates;

		final List<Entity> resolved = new ArrayList<>();
		for (Entity candidate : candidates) {
			if (candidate instanceof SusanooBodyPartEntity) {
				final SusanooBodyPartEntity part = (SusanooBodyPartEntity) candidate;
				if (!part.func_70067_L()
						// Skip parts that cannot collide and parts of the attacker's own pilot.
						|| SusanooPilotCombatOwnership.isOwnedPilotInteraction(attacker, part))
					continue;
				// recordBodyHit runs for every qualifying part before deduplication, so two parts
				// of one pilot record two hits even though the pilot is added once.
				part.getParent().recordBodyHit(part, attacker);
				candidate = part.getParent();
			} else if (candidate instanceof SusanooPilotEntity
					&& ((SusanooPilotEntity) candidate).hasActiveBodyHitboxes()) {
				// The proxy itself is skipped while its body parts take the hits.
				continue;
			}
			// Keeps first-seen order and drops repeats. Example: [partA, partB, zombie], with both
			// parts on pilot P, becomes [P, zombie].
			if (!resolved.contains(candidate))
				resolved.add(candidate);
		}
		return resolved;
	}
}
