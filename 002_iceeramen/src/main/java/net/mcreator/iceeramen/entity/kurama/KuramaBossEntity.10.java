package net.mcreator.iceeramen.entity.kurama;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.bosses.EnhancedClanBossSystem;
import net.mcreator.iceeramen.systems.bosses.KuramaWorldBossSystem;
import net.minecraft.entity.Entity;
import net.minecraft.entity.MoverType;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;

public final class KuramaBossEntity extends MonsterEntity {
	private static final DataParameter<Integer> ACTION_ID = EntityDataManager.func_187226_a(KuramaBossEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> ACTION_START_TICK = EntityDataManager.func_187226_a(KuramaBossEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> SKYFALL_LANDING_TICK = EntityDataManager.func_187226_a(KuramaBossEntity.class,
			DataSerializers.field_187192_b);

	private final ServerBossInfo bossInfo = new ServerBossInfo(new StringTextComponent(PHASE_NAMES[1]), BossInfo.Color.YELLOW,
			BossInfo.Overlay.PROGRESS);
	private final KuramaBossPartEntity headPart;
	private final KuramaBossPartEntity leftForelimbPart;
	private final KuramaBossPartEntity rightForelimbPart;
	private final KuramaBossPartEntity leftHindlimbPart;
	private final KuramaBossPartEntity rightHindlimbPart;
	private final KuramaBossPartEntity leftTailFanPart;
	private final KuramaBossPartEntity centerTailFanPart;
	private final KuramaBossPartEntity rightTailFanPart;
	private final KuramaBossRewardState rewardState = new KuramaBossRewardState(UUID.randomUUID());
	@Nullable
	private KuramaRigSampler rigSampler;
	private boolean rigLoadAttempted;
	private boolean cleanupInProgress;
	private int pendingPhase;
	private int rootClipTicks;
	private int encounterEpoch = 1;
	private long actionEventMask;
	private boolean skipRestoredRootMotionTick;
	private Vector3d actionOrigin = Vector3d.field_186680_a;
	private boolean rootMotionStopped;
	private boolean administrativeTerminal;

	/**
	 * Matches an existing mode-1 effect with the same owner and seed whose origin lies within 0.25
	 * blocks of the zone (0.0625 is 0.25 squared), so the same warning is not spawned twice.
	 */
	private static boolean hasMatchingTailfallWarning(List<KuramaBossVfxEntity> effects, UUID ownerId, Vector3d zone, int seed) {
		for (KuramaBossVfxEntity effect : effects)
			if (effect.getMode() == 1 && seed == effect.getVisualSeed()
					&& ownerId.equals(effect.getOwnerId()) && effect.getOrigin().func_72436_e(zone) < 0.0625D)
				return true;
		return false;
	}

	/**
	 * Same match as the tailfall check, but for any mode; the distance limit is again 0.25 blocks.
	 */
	private static boolean hasMatchingOwnedVfx(List<KuramaBossVfxEntity> effects, UUID ownerId, int mode, Vector3d origin,
			int seed) {
		for (KuramaBossVfxEntity effect : effects)
			if (mode == effect.getMode() && seed == effect.getVisualSeed() && ownerId.equals(effect.getOwnerId())
					&& effect.getOrigin().func_72436_e(origin) < 0.0625D)
				return true;
		return false;
	}

	/**
	 * Zones land two authored ticks apart from authored tick 54, so zone 3 lands at authored tick
	 * 60 before the runtime conversion.
	 */
	private static int tailfallImpactTick(int zoneIndex) {
		return KuramaBossTuning.runtimeTicksForAuthored(54 + zoneIndex * 2);
	}

	/**
	 * Each zone's seed is offset by 31 per index, e.g. action seed 100 gives 100, 131, 162. The
	 * duplicate checks compare against these values.
	 */
	private static int tailfallVisualSeed(int actionSeed, int zoneIndex) {
		return actionSeed + zoneIndex * 31;
	}

	/**
	 * The fixed seed rebuilds the same nine zones for a given action seed, so the zones line up
	 * with warnings already spawned. Angles are 40 degrees apart with up to 0.17 rad of jitter, at
	 * 2.5 to 9 blocks out. If any zone has no valid ground, the result is empty rather than
	 * partial.
	 */
	private List<Vector3d> buildTailfallZones(Vector3d center, int seed) {
		List<Vector3d> zones = new ArrayList<>(9);
		Random deterministic = new Random(seed ^ 0x6a09e667f3bcc909L);
		for (int i = 0; i < 9; i++) {
			double angle = Math.PI * 2.0D * i / 9.0D
					+ (deterministic.nextDouble() - 0.5D) * 0.34D;
			double distance = 2.5D + deterministic.nextDouble() * 6.5D;
			double x = center.field_72450_a + Math.cos(angle) * distance;
			double z = center.field_72449_c + Math.sin(angle) * distance;
			Double groundY = findValidTelegraphGroundY(x, center.field_72448_b, z);
			if (groundY == null)
				return Collections.emptyList();
			zones.add(new Vector3d(x, groundY.doubleValue(), z));
		}
		return zones;
	}

	/**
	 * Falls back to preferredY when no standing spot is found.
	 */
	private double findTelegraphGroundY(double x, double preferredY, double z) {
		Double groundY = findValidTelegraphGroundY(x, preferredY, z);
		return groundY == null ? preferredY : groundY.doubleValue();
	}

	/**
	 * Scans down from 6 blocks above preferredY to 18 below, clamped to the world height minus 2
	 * and to y 1. Cells that are not loaded are skipped.
	 */
	@Nullable
	private Double findValidTelegraphGroundY(double x, double preferredY, double z) {
		final int blockX = MathHelper.func_76128_c(x);
		final int blockZ = MathHelper.func_76128_c(z);
		int top = Math.min(this.field_70170_p.func_217301_I() - 2, MathHelper.func_76128_c(preferredY) + 6);
		int bottom = Math.max(1, MathHelper.func_76128_c(preferredY) - 18);
		for (int y = top; y >= bottom; y--) {
			BlockPos feet = new BlockPos(blockX, y, blockZ);
			BlockPos ground = feet.func_177977_b();
			if (!this.field_70170_p.func_175667_e(feet) || !this.field_70170_p.func_175667_e(ground))
				continue;
			// Wants an empty, fluid-free cell over a solid, fluid-free block. The result is raised
			// 0.03 so it sits just above the surface.
			if (this.field_70170_p.func_180495_p(feet).func_196952_d(this.field_70170_p, feet).func_197766_b()
					&& this.field_70170_p.func_180495_p(feet).func_204520_s().func_206888_e()
					&& !this.field_70170_p.func_180495_p(ground).func_196952_d(this.field_70170_p, ground).func_197766_b()
					&& this.field_70170_p.func_180495_p(ground).func_204520_s().func_206888_e())
				return y + 0.03D;
		}
		return null;
	}

	private void applyAuthoredRootMotion(KuramaBossAction action, int runtimeElapsed) {
		if (!isServerRootMotionAction(action) || runtimeElapsed <= 0 || this.rootMotionStopped)
			return;
		// This flag swallows exactly one tick and then clears itself.
		if (this.skipRestoredRootMotionTick) {
			this.skipRestoredRootMotionTick = false;
			return;
		}
		double authoredElapsed = KuramaBossTuning.authoredTicks(runtimeElapsed);
		// Pounce and skyfall steer toward an absolute warped position each tick and then zero
		// velocity, so ordinary motion does not add to the warp.
		if (action == KuramaBossAction.POUNCE) {
			if (authoredElapsed <= 36.3D) {
				Vector3d desired = pounceWarpPosition(this.actionOrigin, getLockedTarget(), authoredElapsed);
				applyCollisionClippedRootDelta(action, desired.func_178788_d(func_213303_ch()));
				func_213317_d(Vector3d.field_186680_a);
			}
			return;
		}
		if (action == KuramaBossAction.SKYFALL_CRUSH) {
			// Skyfall stops warping once a landing tick (0 or more) has been recorded.
			if (authoredElapsed <= 91.3D
					&& this.field_70180_af.func_187225_a(SKYFALL_LANDING_TICK).intValue() < 0) {
				Vector3d desired = skyfallWarpPosition(this.actionOrigin, getLockedTarget(), authoredElapsed);
				applyCollisionClippedRootDelta(action, desired.func_178788_d(func_213303_ch()));
				func_213317_d(Vector3d.field_186680_a);
			}
			return;
		}
		if (action == KuramaBossAction.CYCLONE_CHARGE) {
			// Cyclone only moves between authored ticks 10 and 51.3, and keeps its velocity.
			if (authoredElapsed < 10.0D
					|| authoredElapsed > 51.3D)
				return;
			double direction = cycloneDirection(getVisualSeed());
			Vector3d desired = cycloneArcPosition(this.actionOrigin, getLockedTarget(), authoredElapsed, direction);
			applyCollisionClippedRootDelta(action, desired.func_178788_d(func_213303_ch()));
			return;
		}
		// Other actions move by the clip's root change between the previous tick and this one, at
		// 20 ticks per second.
		double currentSeconds = authoredElapsed / 20.0D;
		double previousSeconds = KuramaBossTuning.authoredTicks(runtimeElapsed - 1) / 20.0D;
		Vector3d current = sampleActionRootDisplacement(currentSeconds);
		Vector3d previous = sampleActionRootDisplacement(previousSeconds);
		Vector3d localDelta = projectServerConsumedRoot(action,
				KuramaBossTuning.scaleModelVector(current.func_178788_d(previous)));
		if (!KuramaBossEncounterRules.isUsableRootDelta(localDelta.field_72450_a, localDelta.field_72448_b, localDelta.field_72449_c))
			return;
		applyCollisionClippedRootDelta(action, modelVectorToWorld(localDelta, this.getLockedFacing()));
	}

	/**
	 * The move is collision-checked, then only the share of the requested horizontal move actually
	 * achieved is measured. Example: asking for 1 block east but moving 0.3 gives progress 0.3,
	 * which counts as clipped.
	 */
	private void applyCollisionClippedRootDelta(KuramaBossAction action, Vector3d requestedWorldDelta) {
		if (requestedWorldDelta == null || requestedWorldDelta.func_189985_c() < 1.0E-10D)
			return;
		Vector3d before = func_213303_ch();
		func_213315_a(MoverType.SELF, requestedWorldDelta);
		Vector3d actual = func_213303_ch().func_178788_d(before);
		double requestedHorizontal = requestedWorldDelta.field_72450_a * requestedWorldDelta.field_72450_a
				+ requestedWorldDelta.field_72449_c * requestedWorldDelta.field_72449_c;
		double progress = requestedHorizontal <= 1.0E-8D ? 1.0D
				: (actual.field_72450_a * requestedWorldDelta.field_72450_a
						+ actual.field_72449_c * requestedWorldDelta.field_72449_c) / requestedHorizontal;
		// Clipped ticks add one and good ticks remove one, so isolated bumps don't build up. Three
		// net clipped ticks end root motion, release the grab and finish the action. Purely
		// vertical requests always count as full progress.
		if (requestedHorizontal > 1.0E-6D && progress < 0.45D)
			this.rootClipTicks++;
		else
			this.rootClipTicks = Math.max(0, this.rootClipTicks - 1);
		if (this.rootClipTicks < 3)
			return;
		this.rootMotionStopped = true;
		func_213317_d(Vector3d.field_186680_a);
		releaseGrabbedTarget();
		finishAction();
	}

	private static boolean isServerRootMotionAction(KuramaBossAction action) {
		return action == KuramaBossAction.CLAW_SWEEP || action == KuramaBossAction.RENDING_BITE
				|| action == KuramaBossAction.POUNCE || action == KuramaBossAction.CYCLONE_CHARGE
				|| action == KuramaBossAction.PREDATORS_JUDGMENT || action == KuramaBossAction.SKYFALL_CRUSH;
	}

	private static Vector3d projectServerConsumedRoot(KuramaBossAction action, Vector3d authored) {
		// A missing sample means no motion.
		if (authored == null)
			return Vector3d.field_186680_a;
		if (action != KuramaBossAction.CLAW_SWEEP && action != KuramaBossAction.RENDING_BITE
				&& action != KuramaBossAction.CYCLONE_CHARGE && action != KuramaBossAction.PREDATORS_JUDGMENT)
			return authored;
		// These actions consume only the horizontal root component; elevation stays in the model pose.
		return new Vector3d(authored.field_72450_a, 0.0D, authored.field_72449_c);
	}

	/**
	 * Skyfall spans two clips: cloudjump for the first 30 ticks (1.5 s), then the end of cloudjump
	 * plus cloudjumpfallstart. The result holds still after 60 ticks. Any sampling failure yields
	 * zero motion.
	 */
	private Vector3d sampleActionRootDisplacement(double seconds) {
		KuramaRigSampler rig = getRigSampler();
		if (rig == null)
			return Vector3d.field_186680_a;
		try {
			if (getAction() != KuramaBossAction.SKYFALL_CRUSH)
				return rig.getRootDisplacement(getAction().getClipName(), seconds, false);
			double ticks = seconds * 20.0D;
			if (ticks <= 30.0D)
				return rig.getRootDisplacement("cloudjump", seconds, false);
			Vector3d takeoff = rig.getRootDisplacement("cloudjump", 1.5D, false);
			if (ticks <= 60.0D)
				return takeoff.func_178787_e(rig.getRootDisplacement("cloudjumpfallstart", seconds - 1.5D, false));
			return takeoff.func_178787_e(rig.getRootDisplacement("cloudjumpfallstart", 1.5D, false));
		} catch (RuntimeException ignored) {
			return Vector3d.field_186680_a;
		}
	}

	@Nullable
	private KuramaRigSampler getRigSampler() {
		// Loading is tried once per entity. A failure stays cached as null, so it is not retried
		// every tick.
		if (!this.rigLoadAttempted) {
			this.rigLoadAttempted = true;
			try {
				this.rigSampler = KuramaRigSampler.getBundled();
			} catch (RuntimeException ignored) {
				this.rigSampler = null;
			}
		}
		return this.rigSampler;
	}

	@Nullable
	private Vector3d sampleModelSocket(String nodeName, float partialTicks) {
		KuramaRigSampler rig = getRigSampler();
		if (rig == null)
			return null;
		try {
			return rig.sample(getAnimationClipName(), getAnimationTimeSeconds(partialTicks), getAction().isLooping())
					.getWorldPosition(nodeName);
		} catch (RuntimeException ignored) {
			return null;
		}
	}

	private Vector3d getSocketWorld(String nodeName, float partialTicks) {
		Vector3d model = sampleModelSocket(nodeName, partialTicks);
		// Falls back to the mouth socket when the rig cannot supply the node.
		return model == null ? getMouthSocketWorld(partialTicks) : animatedModelToWorld(model, partialTicks);
	}

	private Vector3d modelToWorld(Vector3d modelPosition) {
		// This fixed offset is applied in model units before scaling.
		modelPosition = modelPosition.func_72441_c(0.02474625D, -0.025566875D, -1.660475625D);
		return func_213303_ch().func_178787_e(modelVectorToWorld(KuramaBossTuning.scaleModelVector(modelPosition), this.field_70177_z));
	}

	private Vector3d animatedModelToWorld(Vector3d modelPosition, float partialTicks) {
		modelPosition = modelPosition.func_72441_c(0.02474625D, -0.025566875D, -1.660475625D);
		// Root motion already applied to the entity position is subtracted so it is not counted
		// twice.
		Vector3d local = KuramaBossTuning.scaleModelVector(modelPosition)
				.func_178788_d(getConsumedRootMotion(partialTicks));
		return func_213303_ch().func_178787_e(modelVectorToWorld(local, this.field_70177_z));
	}

	private static Vector3d modelVectorToWorld(Vector3d local, float entityYaw) {
		// Rotates about Y by 180 minus yaw. At yaw 0 this gives a cosine of -1, so local x and z
		// both flip sign.
		double radians = Math.toRadians(180.0D - entityYaw);
		double cosine = Math.cos(radians);
		double sine = Math.sin(radians);
		return new Vector3d(local.field_72450_a * cosine + local.field_72449_c * sine, local.field_72448_b,
				-local.field_72450_a * sine + local.field_72449_c * cosine);
	}

	private static Vector3d yawForward(float yaw) {
		double radians = Math.toRadians(yaw);
		return new Vector3d(-Math.sin(radians), 0.0D, Math.cos(radians));
	}

	private static Vector3d horizontalDirection(Vector3d origin, Vector3d target, Vector3d fallback) {
		Vector3d horizontal = new Vector3d(target.field_72450_a - origin.field_72450_a, 0.0D,
				target.field_72449_c - origin.field_72449_c);
		// The fallback is used when the target is almost straight above or below the origin.
		return horizontal.func_189985_c() < 1.0E-8D ? fallback : horizontal.func_72432_b();
	}

	private void updatePartPositions() {
		positionPart(this.headPart, "head", new Vector3d(0.0D, 2.8D, -3.2D));
		positionPart(this.leftForelimbPart, "leftfingers", new Vector3d(1.7D, 0.9D, -1.8D));
		positionPart(this.rightForelimbPart, "rightfingers", new Vector3d(-1.7D, 0.9D, -1.8D));
		positionPart(this.leftHindlimbPart, "leftankle", new Vector3d(1.7D, 0.8D, 1.5D));
		positionPart(this.rightHindlimbPart, "rightankle", new Vector3d(-1.7D, 0.8D, 1.5D));
		List<Vector3d> tails = new ArrayList<>(9);
		// The sockets taildown2 to taildown10 give nine points. Without the rig they fall back to
		// a row 0.45 apart from -1.8 to +1.8.
		for (int index = 2; index <= 10; index++) {
			Vector3d model = sampleModelSocket("taildown" + index, 0.0F);
			tails.add(model == null ? modelToWorld(new Vector3d((index - 6) * 0.45D, 2.1D, 4.2D))
					: animatedModelToWorld(model, 0.0F));
		}
		Vector3d right = modelVectorToWorld(new Vector3d(1.0D, 0.0D, 0.0D), this.field_70177_z);
		final Vector3d center = func_213303_ch();
		// Sorting along the entity's right axis, then splitting into thirds, gives the left,
		// centre and right fans.
		Collections.sort(tails, new Comparator<Vector3d>() {
			@Override
			public int compare(Vector3d first, Vector3d second) {
				return Double.compare(first.func_178788_d(center).func_72430_b(right),
						second.func_178788_d(center).func_72430_b(right));
			}
		});
		setPartPosition(this.leftTailFanPart, average(tails, 0, 3));
		setPartPosition(this.centerTailFanPart, average(tails, 3, 6));
		setPartPosition(this.rightTailFanPart, average(tails, 6, 9));
	}

	private void positionPart(KuramaBossPartEntity part, String node, Vector3d fallbackModel) {
		Vector3d model = sampleModelSocket(node, 0.0F);
		setPartPosition(part, model == null ? modelToWorld(fallbackModel) : animatedModelToWorld(model, 0.0F));
	}

	private void setPartPosition(KuramaBossPartEntity part, Vector3d position) {
		// The given point is the part's centre, so half the part height is subtracted to place its
		// base.
		part.func_70107_b(position.field_72450_a, position.field_72448_b - part.func_213302_cg() * 0.5D, position.field_72449_c);
	}

	private static Vector3d average(List<Vector3d> points, int start, int end) {
		Vector3d sum = Vector3d.field_186680_a;
		for (int index = start; index < end; index++)
			sum = sum.func_178787_e(points.get(index));
		return sum.func_186678_a(1.0D / Math.max(1, end - start));
	}

	private void removeOwnedEffects() {
		// The flag stops re-entry if removing an effect leads back here. The finally block always
		// clears it.
		if (this.field_70170_p.field_72995_K || this.cleanupInProgress)
			return;
		this.cleanupInProgress = true;
		try {
			AxisAlignedBB bounds = func_174813_aQ().func_186662_g(192.0D);
			List<Entity> owned = this.field_70170_p.func_175647_a(Entity.class, bounds,
					entity -> entity != this && isOwnedEffectTarget(entity));
			for (Entity entity : owned)
				entity.func_70106_y();
		} finally {
			this.cleanupInProgress = false;
		}
	}

	@Override
	public void func_70645_a(DamageSource cause) {
		// The order matters: prevention first, then an already-dying boss is ignored, then reward
		// eligibility.
		if (tryPreventPrematureDeath(cause))
			return;
		if (getAction() == KuramaBossAction.DYING || getAction() == KuramaBossAction.CORPSE)
			return;
		ServerPlayerEntity killer = null;
		// Out-of-world damage is an administrative kill; it skips the eligibility check.
		boolean forcedNoRewardTerminal = cause == DamageSource.field_76380_i;
		this.administrativeTerminal = forcedNoRewardTerminal;
		if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld) {
			killer = EnhancedClanBossSystem.resolveContributionPlayer(cause, this, (ServerWorld) this.field_70170_p);
			// If the killer is not reward eligible, the boss refuses to die and stays at 1 health.
			if (!forcedNoRewardTerminal && !this.isRewardEligible(killer)) {
				func_70606_j(1.0F);
				bossInfo.func_186735_a(MathHelper.func_76131_a(func_110143_aJ() / Math.max(1.0F, func_110138_aP()),
						0.0F, 1.0F));
				return;
			}
		}
		super.func_70645_a(cause);
		// If the base handler did not mark the boss dead, it is kept alive at 1 health.
		if (!this.field_70729_aU) {
			if (func_110143_aJ() <= 0.0F) {
				func_70606_j(1.0F);
				bossInfo.func_186735_a(MathHelper.func_76131_a(func_110143_aJ() / Math.max(1.0F, func_110138_aP()),
						0.0F, 1.0F));
			}
			return;
		}
		// The reward snapshot is frozen before state is reset. With no killer, the eligible list
		// is empty.
		if (!this.field_70170_p.field_72995_K)
			this.rewardState.freeze(killer == null ? null : killer.func_110124_au(),
					killer == null ? Collections.emptyList() : this.collectRewardEligiblePlayers(),
					this.field_70170_p.func_82737_E());
		// The epoch wraps to 1 instead of overflowing, so it never becomes 0 or negative.
		this.encounterEpoch = this.encounterEpoch == Integer.MAX_VALUE ? 1 : this.encounterEpoch + 1;
		this.pendingPhase = 0;
		this.releaseGrabbedTarget();
		this.clearCombatCommitment();
		this.actionEventMask = 0L;
		this.removeOwnedEffects();
		func_70661_as().func_75499_g();
		this.field_70180_af.func_187227_b(ACTION_ID, KuramaBossAction.DYING.getId());
		this.field_70180_af.func_187227_b(ACTION_START_TICK, (int) this.field_70170_p.func_82737_E());
		this.resetProcessedActionClock();
		bossInfo.func_186735_a(0.0F);
		// Settlement only runs on the server, and only once the reward state is frozen.
		if (!this.field_70170_p.field_72995_K && this.rewardState.isFrozen()) {
			KuramaWorldBossSystem.onManagedBossStateChanged(this);
			this.attemptRewardSettlement(true);
		}
	}

}
