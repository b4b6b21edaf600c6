package net.mcreator.iceeramen.entity.kurama;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;
import net.mcreator.iceeramen.systems.bosses.KuramaWorldBossSystem;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.economy.EconomyLedger;
import net.mcreator.iceeramen.systems.jutsu.LavaJutsuImpactNetwork;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.monster.MonsterEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.BossInfo;
import net.minecraft.world.server.ServerBossInfo;
import net.minecraft.world.server.ServerWorld;

public final class KuramaBossEntity extends MonsterEntity {
 /** Death tick at which the corpse collapse starts. */
 private static final int DEATH_COLLAPSE_RUNTIME_TICK =
 KuramaBossTuning.runtimeTicksForAuthored(50.0D);
 /** Death tick at which the dissolve effect is spawned. */
 private static final int DEATH_DISSOLVE_RUNTIME_TICK =
 KuramaBossTuning.runtimeTicksForAuthored(90.0D);
 /** Death tick at which the body is removed once rewards are settled. */
 private static final int DEATH_REMOVE_RUNTIME_TICK =
 KuramaBossTuning.runtimeTicksForAuthored(110.0D);
 private static final DataParameter<Integer> ACTION_ID =
 EntityDataManager.func_187226_a(KuramaBossEntity.class,
 DataSerializers.field_187192_b);
 private static final DataParameter<Integer> ACTION_START_TICK =
 EntityDataManager.func_187226_a(KuramaBossEntity.class,
 DataSerializers.field_187192_b);
 private static final DataParameter<Integer> SKYFALL_LANDING_TICK =
 EntityDataManager.func_187226_a(KuramaBossEntity.class,
 DataSerializers.field_187192_b);
 private static final DataParameter<Boolean> REWARD_SETTLED =
 EntityDataManager.func_187226_a(KuramaBossEntity.class,
 DataSerializers.field_187198_h);

 private final ServerBossInfo bossInfo = new ServerBossInfo(
 new StringTextComponent(KuramaBossEntity.PHASE_NAMES[1]),
 BossInfo.Color.YELLOW, BossInfo.Overlay.PROGRESS);
 private final EnumMap<KuramaBossAction, Integer> cooldowns = new EnumMap<>(KuramaBossAction.class);
 private final Map<UUID, Integer> actionHitCounts = new LinkedHashMap<>();
 /**
  * Each new entity starts with a random encounter UUID, which is replaced when reward state is
  * loaded.
  */
 private final KuramaBossRewardState rewardState = new KuramaBossRewardState(UUID.randomUUID());

 private boolean introComplete;
 private boolean returningToAnchor;
 private boolean dormantWaiting;
 private int phasePlayerCount = 1;
 private int pendingPhase;
 private int recoveryTicks;
 private int noTargetTicks;
 private int returnTicks;
 private int nullPathTicks;
 private int noPathTicks;
 private int noProgressTicks;
 private int meleePressureTicks;
 private int targetPressureTicks;
 private int actionsOnPressureTarget;
 private int facingReadyTicks;
 private int actionSetupTicks;
 private int combatActivityTicks;
 private int rootClipTicks;
 private int plannedActionId = -1;
 private int plannedVisualSeed;
 private int encounterEpoch = 1;
 /** Last two combat actions, persisted with the entity. */
 private int previousCombatAction = -1;
 private int secondPreviousCombatAction = -1;
 private long actionEventMask;
 /** Processed action tick saved while suspended; -1 when unset. */
 private int suspendedActionElapsed = -1;
 private boolean managedPersistenceStateCoherent = true;
 /** Forces the dissolve effect to be spawned again on the next death tick. */
 private boolean pendingDeathDissolveRestore;
 private Vector3d anchor = Vector3d.field_186680_a;
 private Vector3d actionOrigin = Vector3d.field_186680_a;
 private Vector3d lastRepathTarget = Vector3d.field_186680_a;
 private Vector3d plannedEndpoint = Vector3d.field_186680_a;
 private boolean rootMotionStopped;
 @Nullable private UUID committedTargetUuid;
 @Nullable private UUID pressureTargetUuid;
 @Nullable private UUID temporarilyUnreachableTargetUuid;
 private long unreachableTargetUntilTick;
 @Nullable private UUID pendingGrabUuid;
 private long lastRewardSettlementAttemptTick = Long.MIN_VALUE;
 private boolean pendingRewardStateReset;

 private boolean administrativeTerminal;

protected void func_70609_aI() {
 // While the world-boss lifecycle is suspended on the server, the death counter does not advance
 // and the boss bar is hidden.
 if (!field_70170_p.field_72995_K && isWorldBossLifecycleSuspended()) {
 func_213317_d(Vector3d.field_186680_a);
 updatePartPositions();
 bossInfo.func_186758_d(false);
 return;
 }
 ++field_70725_aQ;
 if (!field_70170_p.field_72995_K) {
 attemptRewardSettlement(false);
 }
 func_213317_d(Vector3d.field_186680_a);
 updatePartPositions();

 if (field_70725_aQ == DEATH_COLLAPSE_RUNTIME_TICK) {
 field_70180_af.func_187227_b(ACTION_ID, KuramaBossAction.CORPSE.getId());
 field_70180_af.func_187227_b(ACTION_START_TICK,
 (int) field_70170_p.func_82737_E());
 resetProcessedActionClock();
 // The shake and sounds play only on the server. The shake seed is the visual seed XORed with a
 // fixed constant, so it differs from the seed used for the dissolve.
 if (!field_70170_p.field_72995_K && field_70170_p instanceof ServerWorld) {
 Vector3d collapse = func_213303_ch().func_72441_c(0.0D, 1.0D, 0.0D);
 LavaJutsuImpactNetwork.sendImpactShake(
 field_70170_p, collapse, 32.0D, 0.35F, 8,
 getVisualSeed() ^ 0x434F5250);
 field_70170_p.func_184148_a(null, collapse.field_72450_a,
 collapse.field_72448_b, collapse.field_72449_c,
 SoundEvents.field_187539_bB, SoundCategory.HOSTILE,
 1.4F, 0.48F);
 field_70170_p.func_184148_a(null, collapse.field_72450_a,
 collapse.field_72448_b, collapse.field_72449_c,
 SoundEvents.field_187525_aO, SoundCategory.HOSTILE,
 0.85F, 0.42F);
 }
 }
 // The dissolve is shortened by however far past its tick it is restored. Restored 20 ticks late
 // gives 45 - 20 = 25 ticks, and 50 ticks late gives 1, never less.
 if (field_70725_aQ == DEATH_DISSOLVE_RUNTIME_TICK
 || pendingDeathDissolveRestore) {
 if (!field_70170_p.field_72995_K
 && field_70170_p instanceof ServerWorld) {
 int dissolveElapsed =
 Math.max(0, field_70725_aQ - DEATH_DISSOLVE_RUNTIME_TICK);
 spawnDeathDissolve(Math.max(1, 45 - dissolveElapsed));
 }
 pendingDeathDissolveRestore = false;
 }
 if (field_70725_aQ >= DEATH_REMOVE_RUNTIME_TICK) {
 // Hold the corpse until the rewards are settled.
 if (!field_70180_af.func_187225_a(REWARD_SETTLED)) {
 // Parking one tick short means the next tick raises the counter back to the removal tick and
 // checks again. The collapse and dissolve steps match exact ticks, so they do not repeat while
 // the corpse waits.
 field_70725_aQ = DEATH_REMOVE_RUNTIME_TICK - 1;
 return;
 }
 removeOwnedEffects();
 bossInfo.func_186758_d(false);
 func_70106_y();
 }
 }

 private void attemptRewardSettlement(boolean immediate) {
 if (field_70170_p.field_72995_K
 || !(field_70170_p instanceof ServerWorld)
 || !rewardState.isFrozen()
 || rewardState.isSettled()) {
 return;
 }
 long now = field_70170_p.func_82737_E();
 // The sentinel check must come first. Without it, now minus Long.MIN_VALUE overflows to a
 // negative number, which is below 20, so the first attempt would always be skipped. Non-immediate
 // attempts run at most once every 20 game ticks.
 if (!immediate && lastRewardSettlementAttemptTick != Long.MIN_VALUE
 && now - lastRewardSettlementAttemptTick < 20L) {
 return;
 }
 lastRewardSettlementAttemptTick = now;
 ServerWorld serverWorld = (ServerWorld) field_70170_p;
 try {
 // A terminal record that already exists is accepted as settled. That way a repeated attempt never
 // settles or cancels the encounter a second time.
 EconomyLedger.PersistentBossTerminalSnapshot terminal =
 BossDropEconomyService.getPersistentBossRewardTerminal(
 serverWorld.func_73046_m(),
 rewardState.getEncounterId(), rewardSiteId());
 if (terminal != null) {
 markRewardSettled();
 return;
 }
 UUID killerId = rewardState.getFinalKillerId();
 // Rewards are paid only with a final killer and positive total damage. Otherwise the encounter is
 // cancelled without a killer.
 if (killerId != null && rewardState.getTotalDamageUnits() > 0L) {
 List<EconomyLedger.PersistentBossParticipantRow> participants =
 new ArrayList<>();
 for (Map.Entry<UUID, Long> entry :
 rewardState.getFrozenParticipants().entrySet()) {
 participants.add(new EconomyLedger.PersistentBossParticipantRow(
 entry.getKey(), entry.getValue()));
 }
 terminal = BossDropEconomyService.settlePersistentBossRewards(
 serverWorld.func_73046_m(),
 rewardState.getEncounterId(), rewardSiteId(), killerId,
 rewardState.getTotalDamageUnits(), participants,
 rewardState.getLethalGameTick());
 } else {
 terminal = BossDropEconomyService.cancelPersistentBossRewardTerminal(
 serverWorld.func_73046_m(),
 rewardState.getEncounterId(), rewardSiteId(), null,
 rewardState.getLethalGameTick());
 }
 // A null result leaves the reward unsettled, so the corpse keeps waiting and the next attempt
 // retries.
 if (terminal != null) markRewardSettled();
 } catch (EconomyLedger.EconomyException exception) {
 // Only STORAGE_FAILURE and READ_ONLY count as transient. They leave the state unsettled for the
 // next throttled attempt. Any other code, or any runtime exception, cancels the reward instead.
 if (!isTransientRewardSettlementFailure(exception)) {
 cancelRewardAfterDeterministicFailure(serverWorld);
 }
 } catch (RuntimeException deterministicFailure) {
 cancelRewardAfterDeterministicFailure(serverWorld);
 }
 }

 /**
  * This checks for an existing terminal before cancelling, so a settlement recorded by the failed
  * call is kept rather than replaced.
  */
 private void cancelRewardAfterDeterministicFailure(ServerWorld world) {
 try {
 EconomyLedger.PersistentBossTerminalSnapshot terminal =
 BossDropEconomyService.getPersistentBossRewardTerminal(
 world.func_73046_m(), rewardState.getEncounterId(),
 rewardSiteId());
 if (terminal == null) {
 terminal = BossDropEconomyService.cancelPersistentBossRewardTerminal(
 world.func_73046_m(), rewardState.getEncounterId(),
 rewardSiteId(), null, rewardState.getLethalGameTick());
 }
 if (terminal != null) {
 markRewardSettled();
 }
 } catch (EconomyLedger.EconomyException ignored) {
 // Left unsettled; the boss stays alive and settlement is retried later.
 } catch (RuntimeException ignored) {
 // Same as above for unexpected failures.
 }
 }

 /**
  * The synced flag releases the held corpse on both server and client.
  */
 private void markRewardSettled() {
 rewardState.markSettled();
 field_70180_af.func_187227_b(REWARD_SETTLED, true);
 KuramaWorldBossSystem.onRewardSettlementComplete(
 this, rewardState.getLethalGameTick());
 }

 private static boolean isTransientRewardSettlementFailure(
 EconomyLedger.EconomyException exception) {
 return exception != null && (
 exception.getCode() == EconomyLedger.ErrorCode.STORAGE_FAILURE
 || exception.getCode() == EconomyLedger.ErrorCode.READ_ONLY);
 }

 private void spawnDeathDissolve(int duration) {
 Vector3d origin = func_213303_ch().func_72441_c(0.0D, 2.0D, 0.0D);
 KuramaBossVfxEntity.spawn((ServerWorld) field_70170_p, 5,
 origin, origin.func_72441_c(0.0D, 6.0D, 0.0D), 10.5F, duration,
 getVisualSeed(), null);
 }

/**
 * This returns false whenever either world-boss persistent-data key is present.
 */
protected boolean func_225511_J_() {
 return !getPersistentData().func_74764_b("iceeramen_kurama_world_boss")
 && !getPersistentData().func_74764_b(
 "iceeramen_kurama_world_boss_generation");
 }

 @Override
public void func_213281_b(CompoundNBT compound) {
 // Targets are reconciled only on the server for a live encounter. They are not reconciled once
 // rewards are frozen, the boss is administratively terminal, or it is dying or a corpse.
 if (!field_70170_p.field_72995_K
 && !rewardState.isFrozen() && !administrativeTerminal
 && getAction() != KuramaBossAction.DYING
 && getAction() != KuramaBossAction.CORPSE) {
 reconcileCombatTargets();
 }
 super.func_213281_b(compound);
 // This is the format number written with every save.
 compound.func_74768_a("KuramaVersion", 3);
 compound.func_74757_a("ManagedPersistenceCoherent",
 managedPersistenceStateCoherent);
 compound.func_74768_a("Phase", getPhase());
 compound.func_74768_a("PhasePlayers", phasePlayerCount);
 compound.func_74768_a("Action", getActionId());
 // A saved suspended elapsed tick takes priority over the live clock. It is also written
 // separately whenever suspension is active or a value is held.
 int persistedActionElapsed = suspendedActionElapsed >= 0
 ? suspendedActionElapsed : processedActionElapsedForPersistence();
 compound.func_74768_a("ActionElapsed", persistedActionElapsed);
 if (isWorldBossLifecycleSuspended() || suspendedActionElapsed >= 0) {
 compound.func_74768_a("SuspendedActionElapsed",
 persistedActionElapsed);
 }
 compound.func_74768_a("VisualSeed", getVisualSeed());
 compound.func_74772_a("ActionEventMask", actionEventMask);
 compound.func_74768_a("PendingPhase", pendingPhase);
 compound.func_74768_a("Recovery", recoveryTicks);
 compound.func_74768_a("NoTargetTicks", noTargetTicks);
 compound.func_74768_a("EncounterEpoch", encounterEpoch);
 compound.func_74757_a("AdministrativeTerminal", administrativeTerminal);
 compound.func_74757_a("IntroComplete", introComplete);
 compound.func_74757_a("Returning", returningToAnchor);
 compound.func_74757_a("DormantWaiting", dormantWaiting);
 writeRewardState(compound);
 compound.func_74768_a("ReturnTicks", returnTicks);
 compound.func_74768_a("NullPathTicks", nullPathTicks);
 compound.func_74768_a("NoPathTicks", noPathTicks);
 compound.func_74768_a("NoProgressTicks", noProgressTicks);
 compound.func_74768_a("MeleePressureTicks", meleePressureTicks);
 compound.func_74768_a("TargetPressureTicks", targetPressureTicks);
 compound.func_74768_a("ActionsOnPressureTarget", actionsOnPressureTarget);
 compound.func_74768_a("FacingReadyTicks", facingReadyTicks);
 compound.func_74768_a("ActionSetupTicks", actionSetupTicks);
 compound.func_74768_a("CombatActivityTicks", combatActivityTicks);
 compound.func_74768_a("RootClipTicks", rootClipTicks);
 compound.func_74757_a("RootMotionStopped", rootMotionStopped);
 compound.func_74768_a("PlannedAction", plannedActionId);
 compound.func_74768_a("PlannedVisualSeed", plannedVisualSeed);
 putVector(compound, "Anchor", anchor);
 putVector(compound, "ActionOrigin", actionOrigin);
 putVector(compound, "PlannedEndpoint", plannedEndpoint);
 putVector(compound, "LastRepathTarget", lastRepathTarget);
 if (committedTargetUuid != null) {
 compound.func_186854_a("CommittedTarget", committedTargetUuid);
 }
 if (pressureTargetUuid != null) {
 compound.func_186854_a("PressureTarget", pressureTargetUuid);
 }
 if (temporarilyUnreachableTargetUuid != null) {
 compound.func_186854_a("UnreachableTarget",
 temporarilyUnreachableTargetUuid);
 // The unreachable window is saved as remaining ticks, not absolute game time. With an end at 1200
 // and now at 1000 that is 200, and it never goes below 0.
 compound.func_74772_a("UnreachableRemaining",
 Math.max(0L, unreachableTargetUntilTick
 - field_70170_p.func_82737_E()));
 }
 compound.func_74776_a("LockedYaw", getLockedFacing());
 putVector(compound, "Locked", getLockedTarget());
 compound.func_74768_a("PreviousAction", previousCombatAction);
 compound.func_74768_a("SecondPreviousAction",
 secondPreviousCombatAction);
 compound.func_74768_a("SkyfallLanding",
 field_70180_af.func_187225_a(SKYFALL_LANDING_TICK));
 /* Persist only still-positive cooldowns. */
 CompoundNBT cooldownTag = new CompoundNBT();
 for (Map.Entry<KuramaBossAction, Integer> entry : cooldowns.entrySet()) {
 // Null, zero and negative cooldowns are dropped from the save.
 if (entry.getValue() != null && entry.getValue() > 0) {
 cooldownTag.func_74768_a(entry.getKey().name(), entry.getValue());
 }
 }
 compound.func_218657_a("Cooldowns", cooldownTag);
 /* Persist the per-target hit counts of the current action. */
 ListNBT hits = new ListNBT();
 for (Map.Entry<UUID, Integer> entry : actionHitCounts.entrySet()) {
 CompoundNBT hit = new CompoundNBT();
 hit.func_186854_a("Target", entry.getKey());
 hit.func_74768_a("Count", entry.getValue());
 hits.add(hit);
 }
 compound.func_218657_a("ActionHits", hits);
 // A live grabbed entity's UUID is saved first. Otherwise the pending grab UUID is kept, so a grab
 // not yet matched to an entity survives saving.
 LivingEntity grabbed = getGrabbedTarget();
 if (grabbed != null) {
 compound.func_186854_a("Grabbed", grabbed.func_110124_au());
 } else if (pendingGrabUuid != null) {
 compound.func_186854_a("Grabbed", pendingGrabUuid);
 }
 }

 private void writeRewardState(CompoundNBT root) {
 CompoundNBT reward = new CompoundNBT();
 reward.func_186854_a("Encounter", rewardState.getEncounterId());
 reward.func_74772_a("TotalDamageUnits", rewardState.getTotalDamageUnits());
 reward.func_74757_a("Frozen", rewardState.isFrozen());
 reward.func_74757_a("Settled", rewardState.isSettled());
 reward.func_74772_a("LethalGameTick", rewardState.getLethalGameTick());
 if (rewardState.getFinalKillerId() != null)
 reward.func_186854_a("FinalKiller", rewardState.getFinalKillerId());
 reward.func_218657_a("Contributions",
 writeRewardRows(rewardState.getContributionDamage()));
 reward.func_218657_a("Participants",
 writeRewardRows(rewardState.getFrozenParticipants()));
 root.func_218657_a("KuramaReward", reward);
 }

 private static ListNBT writeRewardRows(Map<UUID, Long> values) {
 ListNBT rows = new ListNBT();
 for (Map.Entry<UUID, Long> entry : values.entrySet()) {
 CompoundNBT row = new CompoundNBT();
 row.func_186854_a("Player", entry.getKey());
 row.func_74772_a("DamageUnits", entry.getValue());
 rows.add(row);
 }
 return rows;
 }

 private void readRewardState(CompoundNBT root) {
 pendingRewardStateReset = false;
 // Type 10 is a compound tag. A wrong-typed tag is treated the same as a missing one.
 if (!root.func_150297_b("KuramaReward", 10)) {
 /* A missing or unreadable reward tag never stops the boss from
  loading; the reward state is reset instead. */
 recoverUnreadableRewardState(root);
 return;
 }
 try {
 CompoundNBT reward = root.func_74775_l("KuramaReward");
 if (!reward.func_186855_b("Encounter")) {
 throw new IllegalArgumentException("Missing Kurama reward encounter UUID.");
 }
 Map<UUID, Long> contributions =
 readRewardRows(reward.func_150295_c("Contributions", 10), 64);
 Map<UUID, Long> participants =
 readRewardRows(reward.func_150295_c("Participants", 10), 5);
 boolean frozen = reward.func_74767_n("Frozen");
 rewardState.restore(reward.func_186857_a("Encounter"),
 reward.func_74763_f("TotalDamageUnits"), contributions, frozen,
 frozen && reward.func_186855_b("FinalKiller")
 ? reward.func_186857_a("FinalKiller") : null,
 reward.func_74763_f("LethalGameTick"), participants,
 reward.func_74767_n("Settled"));
 // Clearing the throttle lets the first tick after loading attempt settlement at once.
 lastRewardSettlementAttemptTick = Long.MIN_VALUE;
 field_70180_af.func_187227_b(REWARD_SETTLED, rewardState.isSettled());
 } catch (RuntimeException invalidRewardState) {
 recoverUnreadableRewardState(root);
 }
 }

 private void recoverUnreadableRewardState(CompoundNBT root) {
 UUID encounterId = null;
 // When the encounter UUID is still readable, it is kept, so ledger lookups keep matching this
 // encounter. Otherwise a fresh random one is used.
 if (root != null && root.func_150297_b("KuramaReward", 10)) {
 CompoundNBT reward = root.func_74775_l("KuramaReward");
 if (reward.func_186855_b("Encounter")) {
 encounterId = reward.func_186857_a("Encounter");
 }
 }
 rewardState.reset(encounterId == null ? UUID.randomUUID() : encounterId);
 lastRewardSettlementAttemptTick = Long.MIN_VALUE;
 field_70180_af.func_187227_b(REWARD_SETTLED, false);
 /* An already dying boss freezes without a killer so the reward is
  cancelled; otherwise the reset is deferred. */
 if (field_70725_aQ > 0) {
 rewardState.freeze(null, Collections.emptyList(),
  field_70170_p.func_82737_E());
 } else {
 pendingRewardStateReset = true;
 }
 }

 private static Map<UUID, Long> readRewardRows(ListNBT rows,
 int maximumRows) {
 if (rows.size() > maximumRows) {
 throw new IllegalArgumentException(
 "Too many persisted Kurama reward rows.");
 }
 Map<UUID, Long> result = new LinkedHashMap<>();
 for (int index = 0; index < rows.size(); ++index) {
 CompoundNBT row = rows.func_150305_b(index);
 // Every row needs a Player UUID and strictly positive damage units. A zero or negative value
 // rejects the whole tag.
 if (!row.func_186855_b("Player")
 || row.func_74763_f("DamageUnits") <= 0L) {
 throw new IllegalArgumentException(
 "Malformed persisted Kurama reward row.");
 }
 UUID playerId = row.func_186857_a("Player");
 // A repeated player UUID makes put return the earlier value, which rejects the tag instead of
 // silently merging rows.
 if (result.put(playerId, row.func_74763_f("DamageUnits"))
 != null) {
 throw new IllegalArgumentException(
 "Duplicate persisted Kurama reward row.");
 }
 }
 return result;
 }
}
