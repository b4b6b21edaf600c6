package net.mcreator.iceeramen.entity.kurama;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.entity.ai.controller.MovementController;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;

public final class KuramaBossEntity extends MonsterEntity {
	private static final DataParameter<Integer> PHASE = EntityDataManager.func_187226_a(KuramaBossEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> ACTION_ID = EntityDataManager.func_187226_a(KuramaBossEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> ACTION_START_TICK = EntityDataManager
			.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(KuramaBossEntity.class,
			DataSerializers.field_187192_b);
	private static final DataParameter<Integer> GRABBED_TARGET_ID = EntityDataManager
			.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> SKYFALL_LANDING_TICK = EntityDataManager
			.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);

	/**
	 * The zone list is sized for the nine Tailfall zones.
	 */
	private final EnumMap<KuramaBossAction, Integer> cooldowns = new EnumMap<>(KuramaBossAction.class);
	private final Map<UUID, ThreatRecord> threat = new HashMap<>();
	private final Map<UUID, ReachabilityRecord> reachability = new HashMap<>();
	/**
	 * Insertion order is kept for hit counts.
	 */
	private final Map<UUID, Integer> actionHitCounts = new LinkedHashMap<>();
	private final Map<String, Vector3d> previousSockets = new HashMap<>();
	private final List<Vector3d> tailfallZones = new ArrayList<>(9);

	private boolean initialStateEstablished;
	private boolean introComplete;
	private boolean returningToAnchor;
	private boolean dormantWaiting;
	private int phasePlayerCount = 1;
	private int pendingPhase;
	private int recoveryTicks;
	private int noTargetTicks;
	private int returnTicks;
	private int rootClipTicks;
	private int encounterEpoch = 1;
	/**
	 * -1 means no previous combat action.
	 */
	private int previousCombatAction = -1;
	private int secondPreviousCombatAction = -1;
	private long actionEventMask;
	private boolean pendingTailfallWarningRestore;
	private int restoredTailfallElapsed;
	private boolean pendingActionVfxRestore;
	private int restoredActionElapsed;
	private boolean skipRestoredRootMotionTick;
	private boolean pendingDeathDissolveRestore;
	private Vector3d anchor = Vector3d.field_186680_a;
	private Vector3d actionOrigin = Vector3d.field_186680_a;
	private Vector3d previousTickPosition = Vector3d.field_186680_a;
	private Vector3d lastRepathTarget = Vector3d.field_186680_a;
	private boolean rootMotionStopped;
	@Nullable
	private UUID temporarilyUnreachableTargetUuid;
	private long unreachableTargetUntilTick;
	@Nullable
	private UUID pendingGrabUuid;
	private int pendingGrabResolveTicks;
	private boolean administrativeTerminal;

	/**
	 * Puts the boss back into a complete phase-1 idle state with every encounter, threat and
	 * pending-restore field cleared. It anchors at the current position and locks a target 12
	 * blocks ahead along its yaw.
	 */
	private void restoreSafePersistedIdle() {
		clearSuspendedActionElapsed();
		resetRewardEncounter();
		this.field_70180_af.func_187227_b(PHASE, 1);
		this.field_70180_af.func_187227_b(ACTION_ID, KuramaBossAction.IDLE.getId());
		this.field_70180_af.func_187227_b(ACTION_START_TICK, (int) this.field_70170_p.func_82737_E());
		resetProcessedActionClock();
		this.field_70180_af.func_187227_b(VISUAL_SEED, 0);
		this.field_70180_af.func_187227_b(SKYFALL_LANDING_TICK, -1);
		this.field_70180_af.func_187227_b(GRABBED_TARGET_ID, -1);
		this.phasePlayerCount = 1;
		this.pendingPhase = 0;
		this.recoveryTicks = 0;
		this.noTargetTicks = 0;
		this.encounterEpoch = 1;
		this.introComplete = true;
		this.initialStateEstablished = true;
		this.returningToAnchor = false;
		this.dormantWaiting = false;
		this.returnTicks = 0;
		this.actionEventMask = 0L;
		this.pendingTailfallWarningRestore = false;
		this.restoredTailfallElapsed = 0;
		this.pendingActionVfxRestore = false;
		this.restoredActionElapsed = 0;
		this.skipRestoredRootMotionTick = false;
		this.pendingDeathDissolveRestore = false;
		this.field_70725_aQ = 0;
		this.administrativeTerminal = false;
		this.cooldowns.clear();
		this.threat.clear();
		this.reachability.clear();
		this.actionHitCounts.clear();
		this.previousSockets.clear();
		this.tailfallZones.clear();
		clearCombatCommitment();
		resetMovementPressure();
		resetPressureFor(null);
		this.temporarilyUnreachableTargetUuid = null;
		this.unreachableTargetUntilTick = 0L;
		this.pendingGrabUuid = null;
		this.pendingGrabResolveTicks = 0;
		this.previousCombatAction = -1;
		this.secondPreviousCombatAction = -1;
		this.rootClipTicks = 0;
		this.rootMotionStopped = false;
		this.anchor = this.func_213303_ch();
		this.actionOrigin = this.anchor;
		this.previousTickPosition = this.anchor;
		this.lastRepathTarget = this.anchor;
		setLockedTarget(this.anchor.func_178787_e(yawForward(this.field_70177_z).func_186678_a(12.0D)), this.field_70177_z);
		// A boss restored from a dead save is brought back to full health rather than left at
		// zero.
		if (this.func_110143_aJ() <= 0.0F) {
			this.func_70606_j(this.func_110138_aP());
		}
		updateBossBarStyle();
	}

	/**
	 * A pending phase of 0 means no transition is in progress. Otherwise only 1→2 carried by ROAR
	 * and 2→3 carried by CATACLYSM are accepted, so a saved pending phase can never skip a phase
	 * or ride on another action.
	 */
	private static boolean isValidPersistedTransition(int phase, int pendingPhase, KuramaBossAction action) {
		return pendingPhase == 0
				|| phase == 1 && pendingPhase == 2 && action == KuramaBossAction.ROAR
				|| phase == 2 && pendingPhase == 3 && action == KuramaBossAction.CATACLYSM;
	}

	private static boolean isRecognizablePersistedTransition(int phase, int pendingPhase,
			KuramaBossAction action) {
		return phase == 1 && pendingPhase == 2 && action == KuramaBossAction.ROAR
				|| phase == 2 && pendingPhase == 3 && action == KuramaBossAction.CATACLYSM;
	}

	/**
	 * Callers must first check the pair with isRecognizablePersistedTransition, since any other
	 * pair throws.
	 */
	private static KuramaBossAction transitionActionFor(int phase, int pendingPhase) {
		if (phase == 1 && pendingPhase == 2) {
			return KuramaBossAction.ROAR;
		}
		if (phase == 2 && pendingPhase == 3) {
			return KuramaBossAction.CATACLYSM;
		}
		throw new IllegalArgumentException("Unrecognized persisted Kurama phase transition.");
	}

	private static boolean isValidPersistedActionElapsed(KuramaBossAction action, int runtimeElapsed,
			int skyfallLandingTick) {
		if (action == KuramaBossAction.SKYFALL_CRUSH && skyfallLandingTick >= 0) {
			// Once Skyfall has landed, it stays valid for 20 authored ticks after the landing
			// tick, measured in runtime ticks. This replaces the action's normal duration check.
			int endingTick = skyfallLandingTick + KuramaBossTuning.runtimeTicksForAuthored(20.0D);
			return runtimeElapsed >= 0 && runtimeElapsed < endingTick;
		}
		return action.isValidPersistedElapsed(runtimeElapsed);
	}

	private static boolean requiresLiveCommittedTarget(KuramaBossAction action, int runtimeElapsed) {
		if (action == KuramaBossAction.PREDATORS_JUDGMENT) {
			return true;
		}
		// The bomb's first event fires at authored tick 18, so only the earlier wind-up needs a
		// live target. Negative elapsed values are clamped to 0 first.
		return action == KuramaBossAction.TAILED_BEAST_BOMB
				&& KuramaBossTuning.authoredTickFloor(Math.max(0, runtimeElapsed)) < 18;
	}

	/**
	 * Each mask bit is an event that must already have fired once the authored elapsed time
	 * reaches its tick. Legacy saves store authored ticks directly, and newer saves store runtime
	 * ticks that are floored to authored ticks here.
	 */
	private static boolean isPersistedEventMaskConsistent(KuramaBossAction action, int elapsed,
			long eventMask, int skyfallLandingTick, boolean legacyAuthoredPersistence) {
		int authoredElapsed = legacyAuthoredPersistence ? elapsed : KuramaBossTuning.authoredTickFloor(elapsed);
		long expected = 0L;
		switch (action) {
			case POUNCE:
				expected = authoredElapsed >= 35 ? 1L : 0L;
				break;
			case PREDATORS_JUDGMENT:
				// Only bit 0 may be set, and only from authored tick 88 on. It may still be clear
				// after 88.
				return (eventMask & ~1L) == 0L && ((eventMask & 1L) == 0L || authoredElapsed >= 88);
			case CYCLONE_CHARGE:
				expected = authoredElapsed >= 50 ? 1L : 0L;
				break;
			case SKYFALL_CRUSH:
				// The landing must fall in authored ticks 65–90 and cannot be later than the
				// elapsed time. Legacy saves compare in authored ticks, and newer saves compare in
				// runtime ticks.
				if (skyfallLandingTick != -1) {
					if (legacyAuthoredPersistence) {
						if (skyfallLandingTick < 65 || skyfallLandingTick > 90
								|| skyfallLandingTick > elapsed) {
							return false;
						}
					} else if (skyfallLandingTick < KuramaBossTuning.runtimeTicksForAuthored(65.0D)
							|| skyfallLandingTick > KuramaBossTuning.runtimeTicksForAuthored(90.0D)
							|| skyfallLandingTick > elapsed) {
						return false;
					}
				}
				// By authored tick 90 the landing must have happened.
				if (authoredElapsed >= 90 && skyfallLandingTick < 0) {
					return false;
				}
				expected = authoredElapsed >= 60 ? 1L : 0L;
				if (skyfallLandingTick >= 0) {
					expected |= 2L;
				}
				break;
			case CLAW_SWEEP:
				expected = authoredElapsed >= 10 ? 1L : 0L;
				break;
			case RENDING_BITE:
				expected = (authoredElapsed >= 10 ? 1L : 0L) | (authoredElapsed >= 46 ? 2L : 0L);
				break;
			case NINEFOLD_TAILFALL:
				// Zone i strikes at authored tick 54 + 2i, covering ticks 54 to 70. For example,
				// at elapsed 60 zones 0–3 have struck, so the mask is 0b1111 = 15.
				for (int zoneIndex = 0; zoneIndex < 9; zoneIndex++) {
					int authoredImpact = 54 + zoneIndex * 2;
					if (authoredElapsed >= authoredImpact) {
						expected |= 1L << zoneIndex;
					}
				}
				break;
			case ROAR:
				expected = authoredElapsed >= 54 ? 1L : 0L;
				break;
			case CATACLYSM:
				expected = (authoredElapsed >= 64 ? 1L : 0L)
						| (authoredElapsed >= 76 ? 2L : 0L) | (authoredElapsed >= 86 ? 4L : 0L);
				break;
			case TAILED_BEAST_BOMB:
				expected = (authoredElapsed >= 18 ? 1L : 0L) | (authoredElapsed >= 26 ? 2L : 0L);
				break;
			// Actions without tracked events must have an empty mask.
			default:
				break;
		}
		return eventMask == expected;
	}

	/**
	 * Returns 0 when no action is available in the phase.
	 */
	private static int maximumRecoveryTicks(int phase) {
		int maximum = 0;
		for (KuramaBossAction candidate : KuramaBossAction.values()) {
			if (candidate.isAvailableInPhase(phase)) {
				maximum = Math.max(maximum, candidate.getRecoveryTicks(phase));
			}
		}
		return maximum;
	}

	private static int sanitizeCombatActionId(int actionId) {
		if (!KuramaBossAction.isKnownId(actionId)) {
			return -1;
		}
		KuramaBossAction action = KuramaBossAction.byId(actionId);
		// Unknown ids, non-combat actions and CATACLYSM all become -1, which means "none", so they
		// never enter the action history.
		return action.isCombatAction() && action != KuramaBossAction.CATACLYSM ? actionId : -1;
	}

	private static boolean hasFiniteVector(CompoundNBT compound, String prefix) {
		// 99 is the NBT "any numeric" tag type. All three components must be present and finite.
		if (!compound.func_150297_b(prefix + "X", 99) || !compound.func_150297_b(prefix + "Y", 99)
				|| !compound.func_150297_b(prefix + "Z", 99)) {
			return false;
		}
		return Double.isFinite(compound.func_74769_h(prefix + "X"))
				&& Double.isFinite(compound.func_74769_h(prefix + "Y"))
				&& Double.isFinite(compound.func_74769_h(prefix + "Z"));
	}

	private static void putVector(CompoundNBT compound, String prefix, Vector3d value) {
		compound.func_74780_a(prefix + "X", value.field_72450_a);
		compound.func_74780_a(prefix + "Y", value.field_72448_b);
		compound.func_74780_a(prefix + "Z", value.field_72449_c);
	}

	/**
	 * This is all-or-nothing: a missing or non-finite component returns the fallback instead of a
	 * partial vector.
	 */
	private static Vector3d readVector(CompoundNBT compound, String prefix, Vector3d fallback) {
		if (!compound.func_150297_b(prefix + "X", 99) || !compound.func_150297_b(prefix + "Y", 99)
				|| !compound.func_150297_b(prefix + "Z", 99)) {
			return fallback;
		}
		double x = compound.func_74769_h(prefix + "X");
		double y = compound.func_74769_h(prefix + "Y");
		double z = compound.func_74769_h(prefix + "Z");
		return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
				? new Vector3d(x, y, z)
				: fallback;
	}

	/** Caps the body turn rate per tick and slows the boss down on sharp turns. */
	private static final class KuramaMovementController extends MovementController {
		private final KuramaBossEntity boss;

		private KuramaMovementController(KuramaBossEntity boss) {
			super(boss);
			this.boss = boss;
		}

		@Override
		public void func_75641_c() {
			float previousYaw = this.boss.field_70177_z;
			super.func_75641_c();
			float requestedYaw = this.boss.field_70177_z;
			// Wrapping to ±180 makes a turn from 350° to 10° count as 20°, not 340°.
			float turnMagnitude = Math.abs(MathHelper.func_76142_g(requestedYaw - previousYaw));
			// Yaw may change by at most 15.6° per tick, and the body yaw follows it so the model
			// does not lag behind.
			this.boss.field_70177_z = this.func_75639_a(previousYaw, requestedYaw, 15.6F);
			this.boss.field_70761_aq = this.boss.field_70177_z;
			if (turnMagnitude > 15.6F) {
				// The speed drops linearly past the cap and bottoms out at 0.65 from about 57.6°.
				// For example, a 45.6° turn gives 1 − 30/120 = 0.75.
				float turnScale = MathHelper.func_76131_a(1.0F - (turnMagnitude - 15.6F) / 120.0F, 0.65F, 1.0F);
				this.boss.func_70659_e(this.boss.func_70689_ay() * turnScale);
			}
		}
	}

	private static final class ThreatRecord {
		private double recent;
		private double total;
		private long lastDamageTick;
	}

	private static final class ReachabilityRecord {
		private final long checkedTick;
		private final Vector3d targetPosition;
		private final boolean reachable;

		private ReachabilityRecord(long checkedTick, Vector3d targetPosition, boolean reachable) {
			this.checkedTick = checkedTick;
			this.targetPosition = targetPosition;
			this.reachable = reachable;
		}
	}
}
