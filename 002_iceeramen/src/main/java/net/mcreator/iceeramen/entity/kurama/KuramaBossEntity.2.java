package net.mcreator.iceeramen.entity.kurama;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.entity.CreatureAttribute;
import net.minecraft.entity.Entity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.Difficulty;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.common.util.ITeleporter;

public final class KuramaBossEntity extends MonsterEntity {
	private static final DataParameter<Integer> PHASE = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> ACTION_ID = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);
	private static final DataParameter<Integer> ACTION_START_TICK = EntityDataManager.func_187226_a(KuramaBossEntity.class, DataSerializers.field_187192_b);

	/**
	 * The bar starts with the phase 1 name from PHASE_NAMES.
	 */
	private final ServerBossInfo bossInfo = new ServerBossInfo(new StringTextComponent(PHASE_NAMES[1]), BossInfo.Color.YELLOW, BossInfo.Overlay.PROGRESS);
	private final Map<String, Vector3d> previousSockets = new HashMap<>();
	private final KuramaBossRewardState rewardState = new KuramaBossRewardState(UUID.randomUUID());
	private boolean initialStateEstablished;
	private int phasePlayerCount = 1;
	private int pendingPhase;
	private int suspendedActionElapsed = -1;
	private int lastProcessedActionId = -1;
	private int lastProcessedActionElapsed;
	private boolean managedPersistenceStateCoherent = true;
	private boolean pendingTailfallWarningRestore;
	private int restoredTailfallElapsed;
	private boolean pendingActionVfxRestore;
	private int restoredActionElapsed;
	private boolean skipRestoredRootMotionTick;
	private Vector3d previousTickPosition = Vector3d.field_186680_a;
	private boolean administrativeTerminal;

	private boolean isEncounterInvulnerable(DamageSource source) {
		// Either persistent key only has to be present, whatever its value, for peaceful to count
		// as managed.
		boolean managedPeaceful = this.field_70170_p.func_175659_aa() == Difficulty.PEACEFUL && (this.getPersistentData().func_74764_b("iceeramen_kurama_world_boss") || this.getPersistentData().func_74764_b("iceeramen_kurama_world_boss_generation"));
		if (managedPeaceful) {
			return true;
		}
		// Managed peaceful blocks every source, field_76380_i included. Otherwise field_76380_i is
		// the only source that still lands during the intro, a pending phase change, dying, corpse
		// or a dead actor.
		return source != DamageSource.field_76380_i && (getAction() == KuramaBossAction.INTRO || pendingPhase != 0 || getAction() == KuramaBossAction.DYING || getAction() == KuramaBossAction.CORPSE || !this.func_70089_S());
	}

	@Override
	public boolean func_180431_b(DamageSource source) {
		return isEncounterInvulnerable(source) || super.func_180431_b(source);
	}

	@Override
	public boolean func_70687_e(EffectInstance effect) {
		if (effect != null && (effect.func_188419_a() == Effects.field_76421_d || effect.func_188419_a() == Effects.field_188424_y))
			return false;
		return super.func_70687_e(effect);
	}

	@Override
	public void func_70015_d(int seconds) {
		// Any attempt to set fire time stores 0 instead.
		super.func_241209_g_(0);
	}

	@Override
	public void func_241209_g_(int ticks) {
		super.func_241209_g_(0);
	}

	public boolean func_90999_ad() {
		return false;
	}

	@Override
	public void func_233627_a_(float strength, double ratioX, double ratioZ) {
	}

	@Override
	public boolean func_70104_M() {
		return false;
	}

	@Override
	public boolean func_184220_m(Entity entityIn) {
		return false;
	}

	@Override
	public boolean func_184205_a(Entity entityIn, boolean force) {
		return false;
	}

	protected boolean func_184228_n(Entity entityIn) {
		return false;
	}

	@Override
	public boolean func_70067_L() {
		// Suspended, dying, corpse and dead actors drop out of func_70067_L.
		return !isWorldBossLifecycleSuspended() && this.func_70089_S() && getAction() != KuramaBossAction.DYING && getAction() != KuramaBossAction.CORPSE;
	}

	@Override
	public AxisAlignedBB func_184177_bl() {
		return KuramaBossTuning.renderBounds(this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), getAction() == KuramaBossAction.INTRO);
	}

	public boolean func_213397_c(double distanceToClosestPlayer) {
		return false;
	}

	public boolean func_213392_I() {
		return true;
	}

	@Override
	public boolean func_184222_aU() {
		return false;
	}

	/**
	 * Both dimension-change paths return the same actor, so it stays in its current world.
	 */
	public Entity func_241206_a_(ServerWorld server) {
		return this;
	}

	public Entity changeDimension(ServerWorld server, ITeleporter teleporter) {
		return this;
	}

	protected boolean func_146066_aG() {
		return false;
	}

	protected int func_70693_a(PlayerEntity player) {
		return 0;
	}

	public CreatureAttribute func_70668_bt() {
		return CreatureAttribute.field_223222_a_;
	}

	protected SoundEvent func_184639_G() {
		return null;
	}

	@Nullable
	protected SoundEvent func_184601_bQ(DamageSource source) {
		return null;
	}

	protected SoundEvent func_184615_bR() {
		return SoundEvents.field_187522_aL;
	}

	@Override
	public void func_184178_b(ServerPlayerEntity player) {
		super.func_184178_b(player);
		// The boss bar follows the players the actor is tracked by.
		this.bossInfo.func_186760_a(player);
	}

	@Override
	public void func_184203_c(ServerPlayerEntity player) {
		super.func_184203_c(player);
		this.bossInfo.func_186761_b(player);
	}

	public int getPhase() {
		// The synced value is clamped to 1..3 before requirePhase, so a stray value such as 0 or 7
		// reads as 1 or 3 rather than reaching the check.
		return KuramaBossEncounterRules.requirePhase(MathHelper.func_76125_a(this.field_70180_af.func_187225_a(PHASE), 1, 3));
	}

	public int getPhasePlayerCount() {
		return this.phasePlayerCount;
	}

	public float getPhaseDamageDivisor() {
		return KuramaBossEncounterRules.damageDivisorForPlayers(this.phasePlayerCount);
	}

	public int getActionId() {
		return this.field_70180_af.func_187225_a(ACTION_ID);
	}

	public KuramaBossAction getAction() {
		return KuramaBossAction.byId(getActionId());
	}

	public boolean hasFrozenRewardOutcome() {
		return rewardState.isFrozen();
	}

	public boolean hasAdministrativeTerminalOutcome() {
		return administrativeTerminal;
	}

	public boolean isRewardSettlementComplete() {
		return rewardState.isSettled();
	}

	public long getRewardLethalGameTick() {
		return rewardState.getLethalGameTick();
	}

	public UUID getRewardEncounterId() {
		return rewardState.getEncounterId();
	}

	/**
	 * Captures the actor's full saved state as a validated recovery checkpoint. Server side only.
	 */
	public CompoundNBT createWorldBossRecoverySnapshot() {
		// Checkpoints are only taken on the server, and never from an incoherent state.
		if (this.field_70170_p.field_72995_K)
			throw new IllegalStateException("Kurama world-boss recovery state is server-owned.");
		if (!this.managedPersistenceStateCoherent)
			throw new IllegalStateException("Kurama cannot checkpoint an incoherent managed persistence state.");
		CompoundNBT snapshot = new CompoundNBT();
		this.func_213281_b(snapshot);
		// The version stamp is written after func_213281_b, so the validator below only accepts
		// compounds produced by this method.
		snapshot.func_74768_a("KuramaWorldBossRecoveryVersion", 1);
		// The snapshot is validated against this actor's own encounter id, so a checkpoint never
		// leaves here in a state a restore would reject.
		if (!isValidWorldBossRecoverySnapshot(snapshot, getRewardEncounterId()))
			throw new IllegalStateException("Kurama produced an invalid world-boss recovery snapshot.");
		return snapshot;
	}

	/**
	 * Restores a checkpoint only onto authoritative actor state for the same administrative generation.
	 */
	public void restoreWorldBossRecoverySnapshot(UUID expectedGenerationId, @Nullable CompoundNBT snapshot) {
		// The actor must already carry the managed flag and the same generation id as the caller
		// before any snapshot is read.
		if (this.field_70170_p.field_72995_K || expectedGenerationId == null || !this.getPersistentData().func_74767_n("iceeramen_kurama_world_boss")
				|| !this.getPersistentData().func_186855_b("iceeramen_kurama_world_boss_generation")
				|| !expectedGenerationId.equals(this.getPersistentData().func_186857_a("iceeramen_kurama_world_boss_generation")))
			throw new IllegalArgumentException("Recovered Kurama is missing its authoritative generation.");
		if (snapshot == null)
			throw new IllegalArgumentException("Active Kurama recovery requires a coherent actor snapshot.");
		// Validation and loading work on a copy, so the caller's compound is left as it was.
		CompoundNBT detached = snapshot.func_74737_b();
		if (!isValidWorldBossRecoverySnapshot(detached, expectedGenerationId))
			throw new IllegalArgumentException("Kurama recovery snapshot is invalid or belongs to another generation.");
		this.func_70037_a(detached);
		// Loading may clear the coherence flag, so it is checked again after func_70037_a.
		if (!this.managedPersistenceStateCoherent)
			throw new IllegalStateException("Recovered Kurama snapshot could not produce a coherent encounter state.");
		if (!expectedGenerationId.equals(getRewardEncounterId()))
			throw new IllegalStateException("Recovered Kurama reward identity changed generations.");
		// A frozen reward outcome always comes back at zero health in DYING or CORPSE. A forced
		// DYING starts at the current game tick with a fresh processed clock.
		if (hasFrozenRewardOutcome()) {
			this.func_70606_j(0.0F);
			if (getAction() != KuramaBossAction.DYING && getAction() != KuramaBossAction.CORPSE) {
				this.field_70180_af.func_187227_b(ACTION_ID, KuramaBossAction.DYING.getId());
				this.field_70180_af.func_187227_b(ACTION_START_TICK, (int) this.field_70170_p.func_82737_E());
				resetProcessedActionClock();
			}
		} else if (!this.func_70089_S() || getAction() == KuramaBossAction.DYING || getAction() == KuramaBossAction.CORPSE)
			throw new IllegalStateException("Active Kurama recovery snapshot contains terminal actor state.");
		// Resetting the last position avoids a jump between the old position and the restored one
		// on the first tick.
		this.previousTickPosition = this.func_213303_ch();
		updateBossBarStyle();
	}

	public boolean isManagedPersistenceStateCoherent() {
		return this.managedPersistenceStateCoherent;
	}

	/** Initializes the encounter once, only for the authoritative managed world boss on the server. */
	public void establishManagedWorldBossEncounter() {
		// The managed generation must match the reward encounter id. Fresh setup then runs at most
		// once.
		if (this.field_70170_p.field_72995_K || !this.getPersistentData().func_74767_n("iceeramen_kurama_world_boss")
				|| !this.getPersistentData().func_186855_b("iceeramen_kurama_world_boss_generation")
				|| !this.getPersistentData().func_186857_a("iceeramen_kurama_world_boss_generation").equals(this.getRewardEncounterId()))
			throw new IllegalStateException("Only the authoritative managed Kurama can initialize the public encounter.");
		if (!initialStateEstablished)
			establishFreshEncounter();
	}

	public static boolean isValidWorldBossRecoverySnapshot(@Nullable CompoundNBT snapshot, @Nullable UUID expectedGenerationId) {
		// Tag type 99 accepts any numeric tag, 10 a compound, 9 a list and 1 a byte.
		if (snapshot == null || expectedGenerationId == null || !snapshot.func_150297_b("KuramaWorldBossRecoveryVersion", 99)
				|| snapshot.func_74762_e("KuramaWorldBossRecoveryVersion") != 1
				|| !snapshot.func_150297_b("KuramaVersion", 99)
				|| snapshot.func_150297_b("ManagedPersistenceCoherent", 1) && !snapshot.func_74767_n("ManagedPersistenceCoherent")
				|| !snapshot.func_150297_b("Health", 99) || !snapshot.func_150297_b("Phase", 99)
				|| !snapshot.func_150297_b("PendingPhase", 99) || !snapshot.func_150297_b("Action", 99)
				|| !snapshot.func_150297_b("ActionElapsed", 99) || !snapshot.func_150297_b("ActionEventMask", 99)
				|| !snapshot.func_150297_b("KuramaReward", 10))
			return false;
		int version = snapshot.func_74762_e("KuramaVersion");
		if (version != 1 && version != 2 && version != 3)
			return false;
		CompoundNBT reward = snapshot.func_74775_l("KuramaReward");
		if (!reward.func_186855_b("Encounter") || !expectedGenerationId.equals(reward.func_186857_a("Encounter"))
				|| !isValidPersistedRewardSnapshot(reward, expectedGenerationId))
			return false;

		float health = snapshot.func_74760_g("Health");
		int phase = snapshot.func_74762_e("Phase");
		int pendingPhase = snapshot.func_74762_e("PendingPhase");
		int actionId = snapshot.func_74762_e("Action");
		if (!Float.isFinite(health) || health < 0.0F || health > 1000.0F || phase < 1 || phase > 3
				|| pendingPhase < 0 || pendingPhase > 3 || !KuramaBossAction.isKnownId(actionId))
			return false;
		KuramaBossAction action = KuramaBossAction.byId(actionId);
		// The elapsed time captured at suspension takes precedence over the saved ActionElapsed.
		int elapsed = snapshot.func_150297_b("SuspendedActionElapsed", 99) ? snapshot.func_74762_e("SuspendedActionElapsed") : snapshot.func_74762_e("ActionElapsed");
		// -1 means no landing tick was stored.
		int landingTick = snapshot.func_150297_b("SkyfallLanding", 99) ? snapshot.func_74762_e("SkyfallLanding") : -1;
		long eventMask = snapshot.func_74763_f("ActionEventMask");
		boolean legacy = version < 3;

		boolean frozenReward = reward.func_74767_n("Frozen");
		boolean administrativeTerminal = snapshot.func_74767_n("AdministrativeTerminal");
		// A lethal or frozen phase 1 or 2 boss that is neither settled nor administratively
		// terminal is accepted here, before any elapsed, mask, transition or combat checks run.
		boolean repairablePhaseBoundary = phase < 3 && !administrativeTerminal && !reward.func_74767_n("Settled")
				&& (health <= 0.0F || snapshot.func_74765_d("DeathTime") > 0 || frozenReward);
		if (repairablePhaseBoundary)
			return true;
		boolean terminal = administrativeTerminal || frozenReward || phase >= 3 && (health <= 0.0F || snapshot.func_74765_d("DeathTime") > 0);
		boolean recognizableTransition = !terminal && isRecognizablePersistedTransition(phase, pendingPhase, action);
		boolean elapsedValid = elapsed >= 0 && (legacy ? action.isValidLegacyPersistedElapsed(elapsed) : isValidPersistedActionElapsed(action, elapsed, landingTick));
		boolean maskValid = elapsedValid && isPersistedEventMaskConsistent(action, elapsed, eventMask, landingTick, legacy);
		// A bad elapsed time or event mask is tolerated only for a non-terminal, recognizable
		// phase transition.
		if ((!elapsedValid || !maskValid) && !recognizableTransition)
			return false;

		if (!isValidPersistedTransition(phase, pendingPhase, action))
			return false;
		if (action == KuramaBossAction.INTRO && snapshot.func_74767_n("IntroComplete"))
			return false;
		if (!terminal && (action == KuramaBossAction.DYING || action == KuramaBossAction.CORPSE))
			return false;
		boolean transitionAction = pendingPhase != 0;
		if (action.isCombatAction()) {
			if (!action.isAvailableInPhase(phase) || !hasFiniteVector(snapshot, "Locked") || !hasFiniteVector(snapshot, "ActionOrigin")
					|| !snapshot.func_150297_b("LockedYaw", 99) || !Float.isFinite(snapshot.func_74760_g("LockedYaw"))
					|| (version >= 2 && snapshot.func_74767_n("RootMotionStopped"))
					|| (version >= 2 && !transitionAction && requiresLiveCommittedTarget(action, elapsed) && !snapshot.func_186855_b("CommittedTarget")))
				return false;
		}
		// A live boss below phase 3 at 1 health or less must be moving to a later phase. For
		// example, phase 2 with pending 0 is rejected, while phase 2 with pending 3 passes.
		if (!terminal && pendingPhase <= phase && phase != 3 && health <= 1.0F)
			return false;
		return true;
	}

	private static boolean isValidPersistedRewardSnapshot(CompoundNBT reward, UUID expectedGenerationId) {
		// Restoring into a throwaway state checks the reward rules without touching the live
		// rewardState. Any RuntimeException counts as invalid.
		try {
			if (!reward.func_150297_b("TotalDamageUnits", 99) || !reward.func_150297_b("Frozen", 1)
					|| !reward.func_150297_b("Settled", 1) || !reward.func_150297_b("LethalGameTick", 99)
					|| !reward.func_150297_b("Contributions", 9) || !reward.func_150297_b("Participants", 9))
				return false;
			// The casts hold because both keys were just checked as list tags (type 9).
			ListNBT contributionRows = (ListNBT) reward.func_74781_a("Contributions");
			ListNBT participantRows = (ListNBT) reward.func_74781_a("Participants");
			// Element type is only checked on non-empty lists, so an empty list passes whatever
			// type it reports.
			if (contributionRows == null || participantRows == null
					|| (!contributionRows.isEmpty() && contributionRows.func_230528_d__() != 10)
					|| (!participantRows.isEmpty() && participantRows.func_230528_d__() != 10))
				return false;
			// Contribution rows are read with a limit of 64, participant rows with 5.
			Map<UUID, Long> contributions = readRewardRows(contributionRows, 64);
			Map<UUID, Long> participants = readRewardRows(participantRows, 5);
			KuramaBossRewardState validation = new KuramaBossRewardState(expectedGenerationId);
			validation.restore(expectedGenerationId, reward.func_74763_f("TotalDamageUnits"), contributions,
					reward.func_74767_n("Frozen"), reward.func_186855_b("FinalKiller") ? reward.func_186857_a("FinalKiller") : null,
					reward.func_74763_f("LethalGameTick"), participants, reward.func_74767_n("Settled"));
			return true;
		} catch (RuntimeException invalidReward) {
			return false;
		}
	}

	private String rewardSiteId() {
		return this.getPersistentData().func_74767_n("iceeramen_kurama_world_boss") ? "kurama_world" : "kurama";
	}

	public boolean isWorldBossLifecycleSuspended() {
		return getPersistentData().func_74767_n("iceeramen_kurama_world_boss_suspended");
	}

	/** Pauses the boss without tearing down its telegraphs, grabs or effects. */
	public void suspendWorldBossLifecycleLocal() {
		// The elapsed time is captured before the suspended flag is set. A capture is kept until
		// cleared, so repeated suspends never overwrite the first frozen value.
		captureSuspendedActionElapsed();
		getPersistentData().func_74757_a("iceeramen_kurama_world_boss_suspended", true);
		func_70624_b(null);
		this.func_70661_as().func_75499_g();
		this.func_213317_d(Vector3d.field_186680_a);
		this.func_94061_f(true);
		this.func_184224_h(true);
		bossInfo.func_186758_d(false);
	}

	public void suspendWorldBossLifecycle() {
		suspendWorldBossLifecycleLocal();
		// Teardown runs once per suspension. The deep flag is set last and is what tells resume to
		// rebuild the visuals.
		if (!getPersistentData().func_74767_n("iceeramen_kurama_world_boss_deep_suspended")) {
			KuramaBossAction active = getAction();
			removeActionTelegraphs(active);
			releaseGrabbedTarget();
			removeOwnedEffects();
			previousSockets.clear();
			pendingTailfallWarningRestore = false;
			restoredTailfallElapsed = 0;
			pendingActionVfxRestore = false;
			restoredActionElapsed = 0;
			skipRestoredRootMotionTick = false;
			this.getPersistentData().func_74757_a("iceeramen_kurama_world_boss_deep_suspended", true);
		}
	}

	public void resumeWorldBossLifecycle() {
		boolean wasSuspended = isWorldBossLifecycleSuspended();
		boolean wasDeepSuspended = getPersistentData().func_74767_n("iceeramen_kurama_world_boss_deep_suspended");
		// Without a captured value, the live clock is used instead.
		int frozenElapsed = suspendedActionElapsed >= 0 ? suspendedActionElapsed : liveActionElapsedTicks();
		getPersistentData().func_82580_o("iceeramen_kurama_world_boss_suspended");
		getPersistentData().func_82580_o("iceeramen_kurama_world_boss_deep_suspended");
		this.func_94061_f(false);
		this.func_184224_h(false);
		bossInfo.func_186758_d(true);
		if (wasSuspended)
			this.field_70180_af.func_187227_b(ACTION_START_TICK, (int) this.field_70170_p.func_82737_E() - frozenElapsed);
		// Visuals are only restored after a deep suspension, because only that path removed them.
		// Dead or frozen-reward actors get none.
		if (wasDeepSuspended && this.func_70089_S() && !hasFrozenRewardOutcome()) {
			KuramaBossAction action = getAction();
			if (action.isCombatAction() || action == KuramaBossAction.INTRO) {
				pendingActionVfxRestore = true;
				restoredActionElapsed = frozenElapsed;
				if (action == KuramaBossAction.NINEFOLD_TAILFALL) {
					rebuildTailfallZones();
					pendingTailfallWarningRestore = true;
					restoredTailfallElapsed = frozenElapsed;
				}
			}
		}
		clearSuspendedActionElapsed();
	}

	/** Shifts the action clock past the suspension without resuming the rest of the lifecycle. */
	public void resumeWorldBossClockForCheckpoint() {
		// Only the plain suspended flag is cleared here. The deep flag and the suspended AI,
		// invulnerability and hidden bar stay as they are.
		if (!isWorldBossLifecycleSuspended())
			return;
		int frozenElapsed = suspendedActionElapsed >= 0 ? suspendedActionElapsed : processedActionElapsedForPersistence();
		getPersistentData().func_82580_o("iceeramen_kurama_world_boss_suspended");
		this.field_70180_af.func_187227_b(ACTION_START_TICK, (int) this.field_70170_p.func_82737_E() - frozenElapsed);
		clearSuspendedActionElapsed();
	}

	private void captureSuspendedActionElapsed() {
		if (suspendedActionElapsed < 0)
			suspendedActionElapsed = processedActionElapsedForPersistence();
	}

	private void clearSuspendedActionElapsed() {
		suspendedActionElapsed = -1;
	}

	private int liveActionElapsedTicks() {
		// Clamped to 0, so a start tick ahead of the world time never yields a negative elapsed
		// value.
		return Math.max(0, (int) this.field_70170_p.func_82737_E() - getActionStartGameTick());
	}

	private void resetProcessedActionClock() {
		lastProcessedActionId = getActionId();
		lastProcessedActionElapsed = 0;
	}

	private void markActionClockProcessed() {
		lastProcessedActionId = getActionId();
		lastProcessedActionElapsed = liveActionElapsedTicks();
	}

}
