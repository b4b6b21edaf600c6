package net.mcreator.iceeramen.entity.kurama;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.jutsu.ElementalJutsuDamage;
import net.mcreator.iceeramen.systems.jutsu.JutsuEffectContext;
import net.mcreator.iceeramen.systems.jutsu.JutsuRadialCombat;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuImpactNetwork;
import net.mcreator.iceeramen.systems.jutsu.MultipartCombatTargets;
import net.mcreator.iceeramen.systems.jutsu.SaiInkFlushSystem;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodClonePassiveSystem;
import net.mcreator.iceeramen.systems.jutsu.YamatoWoodLockingWallCastHelper;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

public final class KuramaBossEntity extends MonsterEntity {
	/**
	 * This holds the network id of the held entity, with -1 meaning none held.
	 */
	private static final DataParameter<Integer> GRABBED_TARGET_ID = EntityDataManager.func_187226_a(KuramaBossEntity.class,
			DataSerializers.field_187192_b);

	private final Map<String, Vector3d> previousSockets = new HashMap<>();
	/**
	 * Nine slots match the nine zone bits tested against 0x1ff.
	 */
	private final List<Vector3d> tailfallZones = new ArrayList<>(9);
	private long actionEventMask;
	private Vector3d actionOrigin = Vector3d.field_186680_a;
	@Nullable
	private UUID committedTargetUuid;
	@Nullable
	private UUID pendingGrabUuid;
	private int pendingGrabResolveTicks;

	private void tickTailfall(int runtimeElapsed) {
		int firstRuntimeImpact = tailfallImpactTick(0);
		int lastRuntimeImpact = tailfallImpactTick(8);
		// Before the first impact nothing fires. After the last impact, ticks keep running until
		// all nine low mask bits are set, so a late tick still lands every zone.
		if (runtimeElapsed < firstRuntimeImpact || runtimeElapsed > lastRuntimeImpact) {
			// Past the last impact tick, keep resolving until all nine zone events have fired.
			if (runtimeElapsed < firstRuntimeImpact || (actionEventMask & 0x1ffL) == 0x1ffL) {
				return;
			}
		}
		if (tailfallZones.isEmpty()) {
			return;
		}
		for (int zoneIndex = 0; zoneIndex < tailfallZones.size(); zoneIndex++) {
			// Zone impacts are two authored ticks apart: zone 0 at 54 and zone 8 at 70.
			int authoredImpactTick = 54 + zoneIndex * 2;
			if (fireEventAtAuthoredTick(zoneIndex, runtimeElapsed, authoredImpactTick))
				resolveTailfallImpact(zoneIndex);
		}
	}

	private void resolveTailfallImpact(int zoneIndex) {
		Vector3d zone = tailfallZones.get(zoneIndex);
		if (field_70170_p instanceof ServerWorld serverWorld) {
			int seed = tailfallVisualSeed(getVisualSeed(), zoneIndex);
			KuramaBossVfxEntity.spawn(serverWorld, 2, zone, zone.func_72441_c(0.0D, 3.0D, 0.0D), 2.35F, 20, seed, this);
			LavaJutsuImpactNetwork.sendImpactShake(serverWorld, zone, 28.0D, 0.24F, 5, seed);
			serverWorld.func_184148_a(null, zone.field_72450_a, zone.field_72448_b, zone.field_72449_c,
					SoundEvents.field_187539_bB, SoundCategory.HOSTILE, 1.55F, 0.58F);
			serverWorld.func_184148_a(null, zone.field_72450_a, zone.field_72448_b + 0.35D, zone.field_72449_c,
					SoundEvents.field_187606_E, SoundCategory.HOSTILE, 0.82F, 0.54F);
		}
		// Center and edge damage are both 12, so the falloff leaves tailfall damage flat across
		// the zone.
		damageRadius(zone, 2.35D, 12.0F, 12.0F, KuramaBossAction.NINEFOLD_TAILFALL, 2, 0.90D);
	}

	private void tickExecution(int runtimeElapsed, int authoredElapsed, @Nullable LivingEntity selectedTarget) {
		LivingEntity grabbed = getGrabbedTarget();
		if (grabbed == null && authoredElapsed >= 40 && authoredElapsed <= 48) {
			Vector3d mouth = getMouthSocketWorld(0.0F);
			LivingEntity candidate = selectedTarget;
			Vector3d targetCenter = candidate == null ? mouth : candidate.func_213303_ch().func_72441_c(0.0D,
					candidate.func_213302_cg() * 0.5D, 0.0D);
			if (candidate != null && candidate.field_70170_p == field_70170_p && isEligibleExecutionTarget(candidate)
					&& isMouthContactReachable(mouth, candidate)) {
				var placementInterception = YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(this,
						candidate, "kurama_predators_judgment_capture");
				// A consumed control attempt skips both the damage and the capture.
				if (placementInterception.consumesControlAttempt())
					return;
				DamageSource judgmentDamage = ElementalJutsuDamage.kuramaAttack("kurama_predators_judgment", this);
				boolean damaged = ShinobiDamageFeedbackAttribution.attack(this, candidate, judgmentDamage,
						KuramaBossTuning.scaleOutgoingDamage(candidate.func_110138_aP() * 0.05F));
				// Damage is applied before capture. A capture that is blocked, protected or
				// refused still leaves the 5% max-health hit in place.
				if (!damaged || YamatoWoodClonePassiveSystem.isProtected(candidate)
						|| YamatoWoodClonePassiveSystem.consumeDamagingControlTransactionOutcome(candidate,
								judgmentDamage, "kurama_predators_judgment_capture") || !captureTarget(candidate))
					return;
				if (field_70170_p instanceof ServerWorld serverWorld)
					KuramaBossVfxEntity.spawn(serverWorld, 11, mouth, targetCenter, 2.0F, 14, getVisualSeed(),
							this);
				field_70170_p.func_184148_a(null, mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c,
						SoundEvents.field_219632_dv, SoundCategory.HOSTILE, 2.0F, 0.60F);
				field_70170_p.func_184148_a(null, mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c,
						SoundEvents.field_219644_fd, SoundCategory.HOSTILE, 1.35F, 0.72F);
			}
		}
		// This is read again because a capture earlier in this same tick may have set it.
		grabbed = getGrabbedTarget();
		if (grabbed != null && grabbed.func_70089_S() && grabbed.field_70170_p == field_70170_p
				&& fireEventAtAuthoredTick(0, runtimeElapsed, 88)) {
			Vector3d mouth = getMouthSocketWorld(0.0F);
			Vector3d targetCenter = grabbed.func_213303_ch().func_72441_c(0.0D, grabbed.func_213302_cg() * 0.5D,
					0.0D);
			// This deals half the target's max health before tuning scales it.
			grabbed.func_70097_a(ElementalJutsuDamage.kuramaExecution(this),
					KuramaBossTuning.scaleOutgoingDamage(grabbed.func_110138_aP() * 0.50F));
			if (field_70170_p instanceof ServerWorld serverWorld) {
				KuramaBossVfxEntity.spawn(serverWorld, 12, mouth, targetCenter, 4.0F, 20, getVisualSeed(), this);
				LavaJutsuImpactNetwork.sendImpactShake(serverWorld, targetCenter, 32.0D, 0.55F, 10,
						getVisualSeed());
			}
			field_70170_p.func_184148_a(null, mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c,
					SoundEvents.field_219644_fd, SoundCategory.HOSTILE, 2.8F, 0.44F);
			field_70170_p.func_184148_a(null, mouth.field_72450_a, mouth.field_72448_b, mouth.field_72449_c,
					SoundEvents.field_187539_bB, SoundCategory.HOSTILE, 1.8F, 0.58F);
		}
		// Release runs on every tick from 89 onward. With nothing held, it only clears the id and
		// pending UUID.
		if (authoredElapsed >= 89)
			releaseGrabbedTarget();
	}

	private boolean captureTarget(LivingEntity target) {
		if (!isEligibleExecutionTarget(target) || target.field_70170_p != field_70170_p
				|| !isMouthContactReachable(getMouthSocketWorld(0.0F), target))
			return false;
		field_70180_af.func_187227_b(GRABBED_TARGET_ID, target.func_145782_y());
		// Setting the pending UUID is what lets getGrabbedTarget accept the new id. Without it,
		// the attachment call below would see no target and release at once.
		pendingGrabUuid = target.func_110124_au();
		pendingGrabResolveTicks = 0;
		tickGrabAttachment();
		return true;
	}

	private boolean isMouthContactReachable(Vector3d mouth, LivingEntity target) {
		AxisAlignedBB targetBounds = target.func_174813_aQ();
		var closest = closestPoint(mouth, targetBounds);
		// The limit is 2.4 squared (5.76), so the mouth must be within 2.4 blocks of the nearest
		// point of the target's box, not its centre, and also have a clear ray to it.
		return closest.func_72436_e(mouth) <= 5.760000000000002D && hasClearContactRay(mouth, target);
	}

	private void tickGrabAttachment() {
		LivingEntity grabbed = getGrabbedTarget();
		if (grabbed == null) {
			if (getGrabbedTargetId() >= 0)
				releaseGrabbedTarget();
			return;
		}
		if (!grabbed.func_70089_S() || grabbed.field_70170_p != field_70170_p
				|| getAction() != KuramaBossAction.PREDATORS_JUDGMENT) {
			releaseGrabbedTarget();
			return;
		}
		if (YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(this, grabbed)) {
			releaseGrabbedTarget();
			return;
		}
		if (YamatoWoodClonePassiveSystem.isHostileControlBlocked(this, grabbed)) {
			releaseGrabbedTarget();
			return;
		}
		Vector3d mouth = getMouthSocketWorld(0.0F);
		// The target hangs below the mouth by 45% of its height. Its velocity is zeroed and its
		// fall distance cleared, so the hold does not build up fall damage.
		grabbed.func_70634_a(mouth.field_72450_a, mouth.field_72448_b - grabbed.func_213302_cg() * 0.45D,
				mouth.field_72449_c);
		grabbed.func_213317_d(Vector3d.field_186680_a);
		grabbed.field_70133_I = true;
		grabbed.field_70143_R = 0.0F;
	}

	@Nullable
	private LivingEntity getGrabbedTarget() {
		int id = getGrabbedTargetId();
		if (id < 0)
			return null;
		Entity entity = field_70170_p.func_73045_a(id);
		if (!(entity instanceof LivingEntity target) || getAction() != KuramaBossAction.PREDATORS_JUDGMENT)
			return null;
		// The synced id alone is not trusted, since entity ids can be reused. The UUID must match
		// too, and a pending UUID takes priority over the committed one.
		UUID expectedTarget = pendingGrabUuid != null ? pendingGrabUuid : committedTargetUuid;
		return expectedTarget == null || !expectedTarget.equals(target.func_110124_au())
				|| target.field_70170_p != field_70170_p || !isEligibleExecutionTarget(target) ? null : target;
	}

	private void releaseGrabbedTarget() {
		LivingEntity grabbed = getGrabbedTarget();
		if (grabbed != null) {
			// Release adds a small upward push of 0.16 to whatever velocity the target has.
			grabbed.func_213317_d(grabbed.func_213322_ci().func_72441_c(0.0D, 0.16D, 0.0D));
			grabbed.field_70133_I = true;
		}
		field_70180_af.func_187227_b(GRABBED_TARGET_ID, -1);
		pendingGrabUuid = null;
		pendingGrabResolveTicks = 0;
	}

	private void resolvePersistedGrab() {
		// This runs only on the server, only while a UUID is pending and no synced id is set. That
		// is the state after the boss is loaded with a grab in progress.
		if (pendingGrabUuid == null || !(field_70170_p instanceof ServerWorld serverWorld)
				|| getGrabbedTargetId() >= 0)
			return;
		Entity resolved = serverWorld.func_217461_a(pendingGrabUuid);
		if (resolved instanceof LivingEntity target && isEligibleExecutionTarget(target)
				&& getAction() == KuramaBossAction.PREDATORS_JUDGMENT) {
			field_70180_af.func_187227_b(GRABBED_TARGET_ID, resolved.func_145782_y());
			pendingGrabUuid = null;
			pendingGrabResolveTicks = 0;
			return;
		}
		// Keep waiting for the persisted target while resolve ticks remain; then drop the
		// grab and end the action.
		if (--pendingGrabResolveTicks <= 0) {
			pendingGrabUuid = null;
			field_70180_af.func_187227_b(GRABBED_TARGET_ID, -1);
			if (getAction() == KuramaBossAction.PREDATORS_JUDGMENT)
				finishAction();
		}
	}

	private void damageSweptSocket(String nodeName, double radius, float damage, int maximumHits,
			KuramaBossAction action, double knockback) {
		Vector3d current = getSocketWorld(nodeName, 0.0F);
		// The box spans the socket's previous and current positions, so a fast limb still hits
		// targets it passed between ticks. On the first call both points are the same.
		Vector3d previous = previousSockets.put(nodeName, current);
		if (previous == null)
			previous = current;
		AxisAlignedBB bounds = new AxisAlignedBB(
				Math.min(previous.field_72450_a, current.field_72450_a),
				Math.min(previous.field_72448_b, current.field_72448_b),
				Math.min(previous.field_72449_c, current.field_72449_c),
				Math.max(previous.field_72450_a, current.field_72450_a),
				Math.max(previous.field_72448_b, current.field_72448_b),
				Math.max(previous.field_72449_c, current.field_72449_c))
				.func_186662_g(radius);
		try (var ignored = JutsuEffectContext.enterDirect(action.getSourceId(), UUID.randomUUID(), this)) {
			for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p, bounds,
					KuramaBossEntity::isEligibleTarget))
				if (JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, previous, target, bounds::func_72326_a)
						|| JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, current, target,
								bounds::func_72326_a))
					tryDamageTarget(target, damage, maximumHits, action, current, knockback);
		}
	}

	private void damageSweptBody(double radius, float damage, int maximumHits,
			KuramaBossAction action, double knockback) {
		Vector3d current = func_213303_ch().func_72441_c(0.0D, func_213302_cg() * 0.5D, 0.0D);
		// This shares the socket map, so no socket may be named "body_contact".
		Vector3d previous = previousSockets.put("body_contact", current);
		if (previous == null)
			previous = current;
		AxisAlignedBB bounds = new AxisAlignedBB(
				Math.min(previous.field_72450_a, current.field_72450_a),
				Math.min(previous.field_72448_b, current.field_72448_b),
				Math.min(previous.field_72449_c, current.field_72449_c),
				Math.max(previous.field_72450_a, current.field_72450_a),
				Math.max(previous.field_72448_b, current.field_72448_b),
				Math.max(previous.field_72449_c, current.field_72449_c))
				.func_186662_g(radius);
		try (var ignored = JutsuEffectContext.enterDirect(action.getSourceId(), UUID.randomUUID(), this)) {
			for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p, bounds,
					KuramaBossEntity::isEligibleTarget))
				if (JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, previous, target, bounds::func_72326_a)
						|| JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, current, target,
								bounds::func_72326_a))
					tryDamageTarget(target, damage, maximumHits, action, current, knockback);
		}
	}

	private boolean hasClearContactRay(Vector3d origin, LivingEntity target) {
		return JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, origin, target);
	}

	private static Vector3d closestPoint(Vector3d point, AxisAlignedBB bounds) {
		return new Vector3d(
				MathHelper.func_151237_a(point.field_72450_a, bounds.field_72340_a, bounds.field_72336_d),
				MathHelper.func_151237_a(point.field_72448_b, bounds.field_72338_b, bounds.field_72337_e),
				MathHelper.func_151237_a(point.field_72449_c, bounds.field_72339_c, bounds.field_72334_f));
	}

	private void damageRadius(Vector3d origin, double radius, float centerDamage, float edgeDamage,
			KuramaBossAction action, int maximumHits, double knockback) {
		// This does nothing on the client or when the action is null.
		if (!(field_70170_p instanceof ServerWorld) || action == null
				|| isAreaImpactSuppressed(origin, action))
			return;
		AxisAlignedBB bounds = new AxisAlignedBB(origin.field_72450_a - radius, origin.field_72448_b - radius,
				origin.field_72449_c - radius, origin.field_72450_a + radius, origin.field_72448_b + radius,
				origin.field_72449_c + radius);
		// The roar enters a direct effect scope; every other action enters a sphere scope
		// around the origin.
		JutsuEffectContext.Scope areaScope = action == KuramaBossAction.ROAR
				? JutsuEffectContext.enterDirect(action.getSourceId(), UUID.randomUUID(), this)
				: JutsuEffectContext.enterSphere((ServerWorld) field_70170_p,
						action.getSourceId(), this, origin, radius);
		try (var ignored = areaScope) {
			// An absorbed scope cancels the whole impact before any target is checked.
			if (JutsuEffectContext.current().tryAbsorb())
				return;
			for (LivingEntity target : MultipartCombatTargets.livingEntities(field_70170_p, bounds,
					KuramaBossEntity::isEligibleTarget)) {
				Vector3d body = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
				double distance = Math.sqrt(
						MultipartCombatTargets.centerDistanceSquared(target, origin, 0.50D));
				// The query box is a cube; this check trims it to a sphere.
				if (distance > radius)
					continue;
				if (!JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, origin, target,
						surface -> JutsuEffectContext.sphereIntersects(origin, radius, surface)))
					continue;
				float damage = KuramaBossEncounterRules.quadraticFalloff(distance, radius, centerDamage, edgeDamage);
				// Knockback falls linearly to 60% at the edge. For tailfall's 0.90 at radius 2.35,
				// that gives 0.54 at the rim.
				tryDamageTarget(target, damage, maximumHits, action, origin,
						knockback * (1.0D - (distance / radius) * 0.40D));
			}
		}
	}

	private void spawnCataclysmRupture(int index, double radius) {
		if (field_70170_p instanceof ServerWorld sai
				&& SaiInkFlushSystem.isEffectConsumed(sai, cataclysmAreaIdentity()))
			return;
		// Each rupture is offset by 101 so that successive ruptures get different visual seeds.
		int seed = getVisualSeed() + index * 101;
		// Any index of 2 or higher uses the third tier of 0.38 strength and a 38-block shake
		// radius.
		float strength = index == 0 ? 0.22F : index == 1 ? 0.30F : 0.38F;
		double shakeRadius = index == 0 ? 22.0D : index == 1 ? 30.0D : 38.0D;
		int shakeDuration = 5 + index;
		if (field_70170_p instanceof ServerWorld serverWorld) {
			// Later ruptures shake harder and wider and sound louder and deeper.
			KuramaBossVfxEntity.spawn(serverWorld, 7, actionOrigin, actionOrigin.func_72441_c(0.0D, 6.0D, 0.0D),
					(float) radius, 22, seed, this);
			LavaJutsuImpactNetwork.sendImpactShake(serverWorld, actionOrigin, shakeRadius, strength,
					shakeDuration, seed);
		}
		// At index 2, the first sound plays at volume 1.35 × 1.44 ≈ 1.94 and pitch 0.56.
		float scale = 1.0F + index * 0.22F;
		field_70170_p.func_184148_a(null, actionOrigin.field_72450_a, actionOrigin.field_72448_b,
				actionOrigin.field_72449_c, SoundEvents.field_187539_bB, SoundCategory.HOSTILE,
				1.35F * scale, 0.72F - index * 0.08F);
		field_70170_p.func_184148_a(null, actionOrigin.field_72450_a, actionOrigin.field_72448_b,
				actionOrigin.field_72449_c, SoundEvents.field_187606_E, SoundCategory.HOSTILE,
				0.70F * scale, 0.62F - index * 0.05F);
	}

}
