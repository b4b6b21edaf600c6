/*
 * Holds the saveable runtime state of one accepted village mission: a snapshot of its definition,
 * progress counters, participants, per-actor tracking and a prepare-then-commit procurement
 * turn-in record. toNbt writes all of this into one compound, and fromNbt rebuilds it. When a save
 * has no actor states, fromNbt builds them from the plain health and kill lists, then scopes kill
 * keys to objectives and marks actors in unsupported places as missing. After loading, bad
 * objective or turn-in data cancels the mission, and a non-terminal mission that was not active,
 * or is live or competitive, enters recovery. Actor state is stored under an objective-plus-key
 * identity, and lookups fall back to plain keys so state can carry over between objectives.
 */
package net.mcreator.iceeramen.systems.villagemissions;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionScope;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.MissionState;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.ObjectiveType;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionTypes.ParticipantState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;

/**
 * Callers read and write most fields directly; only the turn-in fields are private and change only
 * through prepareTurnIn, commitTurnIn and abandonPreparedTurnIn.
 */
public final class VillageMissionInstance {
	/**
	 * Every save records this value, fromNbt rejects formats outside 1 to this value, and the
	 * TurnIn entry is read only from format 2 on.
	 */
	public static final int PERSISTENCE_FORMAT = 2;
	public final UUID instanceId;
	public final VillageMissionDefinition definition;
	public final long acceptedAtMillis;
	/**
	 * Fixed when the instance is built and saved on its own, so a reload keeps this amount and
	 * does not take the reward from the definition snapshot unless the saved entry is absent.
	 */
	public final long lockedRyoReward;
	public long activatedAtMillis;
	public long activeTicks;
	public long lastTickMillis;
	public MissionState state;
	/**
	 * Index into definition.objectives; fromNbt cancels the mission unless it is below the
	 * objective count while running, or at most that count once terminal.
	 */
	public int objectiveIndex;
	public int objectiveProgress;
	public int routeIndex;
	public int wave;
	public int materializationCursor;
	public boolean waveSpawned;
	public boolean objectiveActivated;
	public long lockedVillagePoints;
	public boolean villagePointsLocked;
	public long lastEscortProgressTick;
	public boolean protectedActorKilled;
	public boolean escortWaitingForParticipants;
	public String winnerVillage = "";
	public long recoveryDeadlineMillis;
	public long recoveryReadySinceMillis;
	/**
	 * The turn-in fields only mean something while turnInPrepared is true; abandonPreparedTurnIn
	 * resets them to empty strings, -1, 0 and null.
	 */
	private String turnInReceipt = "";
	private String turnInObjectiveId = "";
	private int turnInObjectiveIndex = -1;
	private UUID turnInOwnerId;
	private int turnInDefinitionRevision;
	private String turnInRequirementDigest = "";
	private long turnInRequestId;
	private long turnInPreparedAtMillis;
	private long turnInCommittedAtMillis;
	private boolean turnInPrepared;
	private boolean turnInCommitted;
	/**
	 * Keyed by player id, and the LinkedHashMap keeps insertion order, which is the order
	 * participants are saved and reloaded.
	 */
	public final Map<UUID, Participant> participants = new LinkedHashMap<>();
	public final List<UUID> actors = new ArrayList<>();
	/**
	 * Holds scoped identities from actorIdentity and, for kills that could not be tied to an
	 * objective, plain actor keys.
	 */
	public final Set<String> killedActorKeys = new LinkedHashSet<>();
	/**
	 * fromNbt reads this per-key health only to build actor states when the save has none of its
	 * own.
	 */
	public final Map<String, Float> actorHealth = new LinkedHashMap<>();
	/**
	 * Keyed by actorIdentity(objectiveId, key); the two actorState methods search this map and can
	 * move an entry to a new identity.
	 */
	public final Map<String, MissionActorState> actorStates = new LinkedHashMap<>();
	public enum ActorLifecycle { UNSPAWNED, ACTIVE, MISSING, DEAD }
	/**
	 * Tracks one mission actor across spawns and reloads. Fields marked transient are not written
	 * by toNbt, so after fromNbt they hold their declared defaults, such as -1 for the tick
	 * markers and "following" for the escort status.
	 */
	public static final class MissionActorState {
		public final String key;
		public String objectiveId = "";
		public String templateId = "";
		public String role = "";
		public ActorLifecycle lifecycle = ActorLifecycle.UNSPAWNED;
		public UUID entityId;
		public float health;
		public String dimension = "";
		public double x;
		public double y;
		public double z;
		public int checkpoint;
		public long lastSeenTick;
		public long lastProgressTick;
		/**
		 * Starts at Double.MAX_VALUE and is set back to it when a save has no BestDistance entry.
		 */
		public double bestDistance = Double.MAX_VALUE;
		public int recoveryStage;
		public int missingChecks;
		public int generation;
		public int spawnAttempts;
		public long nextSpawnAttemptTick;
		public long eligiblePendingTicks;
		/**
		 * -1 marks these tick markers as unset.
		 */
		public transient long lastEligibilityTick = -1L;
		public transient long strandedSinceTick = -1L;
		public transient double strandedX;
		public transient double strandedY;
		public transient double strandedZ;
		public transient float strandedHealth;
		public transient float strandedTargetHealth;
		public transient int strandedAttackTick;
		public transient int strandedRevengeTick;
		public transient UUID strandedTargetId;
		public transient UUID escortGuideId;
		public transient long escortFarSince = -1L;
		public transient long escortNextCatchUpTick;
		public transient int escortCatchUpAttempts;
		public transient double escortGuideDistance;
		public transient String escortFollowStatus = "following";
		public transient String escortCatchUpBlocker = "";

		// Clears the transient escort-follow state; persisted fields stay unchanged.
		public void resetEscortFollowing() {
			escortGuideId = null;
			escortFarSince = -1;
			escortNextCatchUpTick = 0;
			escortCatchUpAttempts = 0;
			escortGuideDistance = 0;
			escortFollowStatus = "following";
			escortCatchUpBlocker = "";
		}
		/**
		 * These fields are written by toNbt even though they are declared after the escort reset
		 * method.
		 */
		public long missingSinceTick;
		public long materializedAtTick;
		public String lastSpawnFailure = "";
		/**
		 * Trims the key and turns null into an empty string; fromNbt drops states whose key ends
		 * up empty.
		 */
		private MissionActorState(String key) { this.key = key == null ? "" : key.trim(); }

		/**
		 * Builds a state outside any instance, so it is not added to any actorStates map.
		 */
		public static MissionActorState standalone(String key) { return new MissionActorState(key); }

		/**
		 * Writes every field that is not transient; the Entity entry is left out when no entity id
		 * is set.
		 */
		private CompoundNBT toNbt() {
			CompoundNBT compound = new CompoundNBT();
			compound.func_74778_a("Key", key);
			compound.func_74778_a("Objective", objectiveId);
			compound.func_74778_a("Template", templateId);
			compound.func_74778_a("Role", role);
			compound.func_74778_a("Lifecycle", lifecycle.name());
			if(entityId != null) compound.func_186854_a("Entity", entityId);
			compound.func_74776_a("Health", health);
			compound.func_74778_a("Dimension", dimension);
			compound.func_74780_a("X", x); compound.func_74780_a("Y", y); compound.func_74780_a("Z", z);
			compound.func_74768_a("Checkpoint", checkpoint); compound.func_74772_a("LastSeenTick", lastSeenTick);
			compound.func_74772_a("LastProgressTick", lastProgressTick); compound.func_74780_a("BestDistance", bestDistance);
			compound.func_74768_a("RecoveryStage", recoveryStage);
			compound.func_74768_a("MissingChecks", missingChecks);
			compound.func_74768_a("Generation", generation);
			compound.func_74768_a("SpawnAttempts", spawnAttempts);
			compound.func_74772_a("NextSpawnAttemptTick", nextSpawnAttemptTick);
			compound.func_74772_a("EligiblePendingTicks", eligiblePendingTicks);
			compound.func_74772_a("MissingSinceTick", missingSinceTick);
			compound.func_74772_a("MaterializedAtTick", materializedAtTick);
			compound.func_74778_a("LastSpawnFailure", lastSpawnFailure);
			return compound;
		}

		/**
		 * Reads the same keys toNbt writes, forcing counters and ticks to zero or more through
		 * Math.max.
		 */
		private static MissionActorState fromNbt(CompoundNBT compound) {
			MissionActorState actor = new MissionActorState(compound.func_74779_i("Key"));
			actor.objectiveId = compound.func_74779_i("Objective"); actor.templateId = compound.func_74779_i("Template"); actor.role = compound.func_74779_i("Role");
			// Any lifecycle name that valueOf cannot match, including an empty string, throws and
			// falls back to UNSPAWNED.
			try { actor.lifecycle = ActorLifecycle.valueOf(compound.func_74779_i("Lifecycle")); } catch(RuntimeException ignored) { actor.lifecycle = ActorLifecycle.UNSPAWNED; }
			// entityId stays null unless the Entity test passes.
			if(compound.func_186855_b("Entity")) actor.entityId = compound.func_186857_a("Entity");
			actor.health = compound.func_74760_g("Health"); actor.dimension = compound.func_74779_i("Dimension");
			actor.x = compound.func_74769_h("X"); actor.y = compound.func_74769_h("Y"); actor.z = compound.func_74769_h("Z");
			actor.checkpoint = Math.max(0, compound.func_74762_e("Checkpoint"));
			actor.lastSeenTick = compound.func_74763_f("LastSeenTick"); actor.lastProgressTick = compound.func_74763_f("LastProgressTick");
			// Falls back to Double.MAX_VALUE when the BestDistance test fails, matching the field
			// default instead of zero.
			actor.bestDistance = compound.func_74764_b("BestDistance") ? compound.func_74769_h("BestDistance") : Double.MAX_VALUE;
			actor.recoveryStage = Math.max(0, compound.func_74762_e("RecoveryStage"));
			actor.missingChecks = Math.max(0, compound.func_74762_e("MissingChecks"));
			actor.generation = Math.max(0, compound.func_74762_e("Generation"));
			actor.spawnAttempts = Math.max(0, compound.func_74762_e("SpawnAttempts"));
			actor.nextSpawnAttemptTick = Math.max(0L, compound.func_74763_f("NextSpawnAttemptTick"));
			actor.eligiblePendingTicks = Math.max(0L, compound.func_74763_f("EligiblePendingTicks"));
			actor.missingSinceTick = Math.max(0L, compound.func_74763_f("MissingSinceTick"));
			actor.materializedAtTick = Math.max(0L, compound.func_74763_f("MaterializedAtTick"));
			actor.lastSpawnFailure = compound.func_74779_i("LastSpawnFailure");
			return actor;
		}
	}
	/**
	 * Per-player record of a mission participant: progress, reward bookkeeping and the place to
	 * return the player to.
	 */
	public static final class Participant {
		public final UUID playerId;
		public String name;
		public final String village;
		public ParticipantState state = ParticipantState.ACTIVE;
		public long activeTicks;
		public long disconnectedAtMillis;
		public double damage;
		public int meaningfulActions;
		public boolean rewarded;
		public boolean ryoRewardPrepared;
		public boolean ryoQualified;
		public int ryoPriorRepeats;
		public long finalRyoReward;
		public String ryoOutcome = "";
		public String ryoRewardReceipt = "";
		/**
		 * Default return point dimension; fromNbt overwrites it with whatever string was saved.
		 */
		public String returnDimension = "minecraft:overworld";
		public double returnX;
		public double returnY;
		public double returnZ;
		public int boundaryStrikes;

		public Participant(UUID playerId, String name, String village) {
			this.playerId = playerId;
			this.name = name;
			this.village = village;
		}

		/**
		 * Writes every field under its own key; the read in fromNbt below uses the same keys.
		 */
		private CompoundNBT toNbt() {
			CompoundNBT compound = new CompoundNBT();
			compound.func_186854_a("PlayerId", playerId);
			compound.func_74778_a("Name", name);
			compound.func_74778_a("Village", village);
			compound.func_74778_a("State", state.name());
			compound.func_74772_a("ActiveTicks", activeTicks);
			compound.func_74772_a("DisconnectedAt", disconnectedAtMillis);
			compound.func_74780_a("Damage", damage);
			compound.func_74768_a("Actions", meaningfulActions);
			compound.func_74757_a("Rewarded", rewarded);
			compound.func_74757_a("RyoRewardPrepared", ryoRewardPrepared);
			compound.func_74757_a("RyoQualified", ryoQualified); compound.func_74768_a("RyoPriorRepeats", ryoPriorRepeats);
			compound.func_74772_a("FinalRyoReward", finalRyoReward); compound.func_74778_a("RyoOutcome", ryoOutcome);
			compound.func_74778_a("RyoRewardReceipt", ryoRewardReceipt);
			compound.func_74778_a("ReturnDimension", returnDimension);
			compound.func_74780_a("ReturnX", returnX);
			compound.func_74780_a("ReturnY", returnY);
			compound.func_74780_a("ReturnZ", returnZ);
			compound.func_74768_a("BoundaryStrikes", boundaryStrikes);
			return compound;
		}

		/**
		 * An unreadable state becomes DISCONNECTED rather than ACTIVE; only the repeat count and
		 * final reward are clamped to zero or more, and other numbers load as stored.
		 */
		private static Participant fromNbt(CompoundNBT compound) {
			Participant participant = new Participant(compound.func_186857_a("PlayerId"), compound.func_74779_i("Name"), compound.func_74779_i("Village"));
			try { participant.state = ParticipantState.valueOf(compound.func_74779_i("State")); } catch(RuntimeException ignored) { participant.state = ParticipantState.DISCONNECTED; }
			participant.activeTicks = compound.func_74763_f("ActiveTicks");
			participant.disconnectedAtMillis = compound.func_74763_f("DisconnectedAt");
			participant.damage = compound.func_74769_h("Damage");
			participant.meaningfulActions = compound.func_74762_e("Actions");
			participant.rewarded = compound.func_74767_n("Rewarded");
			participant.ryoRewardPrepared = compound.func_74767_n("RyoRewardPrepared");
			participant.ryoQualified = compound.func_74767_n("RyoQualified");
			participant.ryoPriorRepeats = Math.max(0, compound.func_74762_e("RyoPriorRepeats"));
			participant.finalRyoReward = Math.max(0L, compound.func_74763_f("FinalRyoReward"));
			participant.ryoOutcome = compound.func_74779_i("RyoOutcome");
			participant.ryoRewardReceipt = compound.func_74779_i("RyoRewardReceipt");
			participant.returnDimension = compound.func_74779_i("ReturnDimension");
			participant.returnX = compound.func_74769_h("ReturnX");
			participant.returnY = compound.func_74769_h("ReturnY");
			participant.returnZ = compound.func_74769_h("ReturnZ");
			participant.boundaryStrikes = compound.func_74762_e("BoundaryStrikes");
			return participant;
		}
	}
	/**
	 * Locks the reward from the definition; a null definition passes 0, and the private
	 * constructor then throws IllegalArgumentException.
	 */
	public VillageMissionInstance(UUID instanceId, VillageMissionDefinition definition, long acceptedAtMillis) { this(instanceId, definition, acceptedAtMillis, definition == null ? 0L : definition.ryoReward); }
	/**
	 * Shared by new missions and fromNbt; activation time and last tick both start at the
	 * acceptance time, and the state starts as ACTIVE.
	 */
	private VillageMissionInstance(UUID instanceId, VillageMissionDefinition definition, long acceptedAtMillis, long lockedRyoReward) {
		if(definition == null) throw new IllegalArgumentException("A village mission definition is required.");
		// Only 0 through 1000000 is accepted, so a saved reward of 1000001 makes fromNbt throw as
		// well.
		if(lockedRyoReward < 0L || lockedRyoReward > 1000000L) throw new IllegalArgumentException("Locked village mission Ryo is outside the supported range.");
		this.instanceId = instanceId; this.definition = definition; this.acceptedAtMillis = acceptedAtMillis;
		this.lockedRyoReward = lockedRyoReward; this.activatedAtMillis = acceptedAtMillis;
		this.lastTickMillis = acceptedAtMillis; this.state = MissionState.ACTIVE;
	}
	/**
	 * RECOVERING and ACTIVE are not terminal; fromNbt relies on this to choose the objective bound
	 * and whether recovery applies.
	 */
	public boolean isTerminal() {
		return state == MissionState.COMPLETED || state == MissionState.FAILED || state == MissionState.CANCELLED;
	}
	/**
	 * Returns null when the index is out of range, for example a completed three-objective mission
	 * whose index is 3.
	 */
	public VillageMissionDefinition.Objective currentObjective() {
		return objectiveIndex >= 0 && objectiveIndex < definition.objectives.size()
			? definition.objectives.get(objectiveIndex) : null;
	}
	/**
	 * The definition is stored as a snapshot, and fromNbt rebuilds it from that snapshot. The
	 * TurnIn entry is only written while a turn-in is prepared.
	 */
	public CompoundNBT toNbt() {
		CompoundNBT compound = new CompoundNBT();
		compound.func_74768_a("Format", PERSISTENCE_FORMAT); compound.func_186854_a("InstanceId", instanceId);
		compound.func_218657_a("Definition", definition.toSnapshotNbt());
		compound.func_74772_a("AcceptedAt", acceptedAtMillis); compound.func_74772_a("ActivatedAt", activatedAtMillis);
		compound.func_74772_a("LockedRyoReward", lockedRyoReward);
		compound.func_74772_a("ActiveTicks", activeTicks); compound.func_74772_a("LastTick", lastTickMillis);
		compound.func_74778_a("State", state.name()); compound.func_74768_a("ObjectiveIndex", objectiveIndex);
		compound.func_74768_a("ObjectiveProgress", objectiveProgress); compound.func_74768_a("RouteIndex", routeIndex);
		compound.func_74768_a("Wave", wave); compound.func_74757_a("WaveSpawned", waveSpawned);
		compound.func_74768_a("MaterializationCursor", materializationCursor);
		compound.func_74757_a("ObjectiveActivated", objectiveActivated);
		compound.func_74772_a("LockedVillagePoints", lockedVillagePoints);
		compound.func_74757_a("VillagePointsLocked", villagePointsLocked);
		compound.func_74772_a("LastEscortProgressTick", lastEscortProgressTick);
		compound.func_74757_a("ProtectedActorKilled", protectedActorKilled);
		compound.func_74757_a("EscortWaiting", escortWaitingForParticipants);
		compound.func_74778_a("WinnerVillage", winnerVillage);
		compound.func_74772_a("RecoveryDeadline", recoveryDeadlineMillis);
		compound.func_74772_a("RecoveryReadySince", recoveryReadySinceMillis);
		// fromNbt treats the presence of this entry as proof of preparation and sets
		// turnInPrepared itself, so the flag is not stored.
		if(turnInPrepared) {
			CompoundNBT turn = new CompoundNBT();
			turn.func_74778_a("Receipt", turnInReceipt); turn.func_74778_a("ObjectiveId", turnInObjectiveId);
			turn.func_74768_a("ObjectiveIndex", turnInObjectiveIndex);
			if(turnInOwnerId != null) turn.func_186854_a("Owner", turnInOwnerId);
			turn.func_74768_a("DefinitionRevision", turnInDefinitionRevision);
			turn.func_74778_a("RequirementDigest", turnInRequirementDigest);
			turn.func_74772_a("RequestId", turnInRequestId);
			turn.func_74772_a("PreparedAt", turnInPreparedAtMillis);
			turn.func_74772_a("CommittedAt", turnInCommittedAtMillis);
			turn.func_74757_a("Committed", turnInCommitted);
			compound.func_218657_a("TurnIn", turn);
		}
		// Participant, actor, kill and health lists each wrap their items in a compound, in
		// collection order.
		ListNBT players = new ListNBT(); for(Participant participant : participants.values()) players.add(participant.toNbt()); compound.func_218657_a("Participants", players);
		ListNBT actorList = new ListNBT(); for(UUID actor : actors) { CompoundNBT tag = new CompoundNBT(); tag.func_186854_a("Uuid", actor); actorList.add(tag); } compound.func_218657_a("Actors", actorList);
		ListNBT killed = new ListNBT(); for(String key : killedActorKeys) { CompoundNBT tag = new CompoundNBT(); tag.func_74778_a("Key", key); killed.add(tag); } compound.func_218657_a("KilledActorKeys", killed);
		ListNBT health = new ListNBT(); for(Entry<String, Float> entry : actorHealth.entrySet()) { CompoundNBT tag = new CompoundNBT(); tag.func_74778_a("Key", entry.getKey()); tag.func_74776_a("Health", entry.getValue()); health.add(tag); } compound.func_218657_a("ActorHealth", health);
		ListNBT states = new ListNBT(); for(MissionActorState actor : actorStates.values()) states.add(actor.toNbt()); compound.func_218657_a("ActorStates", states);
		return compound;
	}
	/**
	 * Loads in a fixed order: format check, definition, core fields, turn-in, collections,
	 * actor-state rebuild and migration, then validation that may cancel or recover the mission.
	 */
	public static VillageMissionInstance fromNbt(CompoundNBT compound) {
		// If the Format test fails, format 1 is assumed.
		int format = compound.func_74764_b("Format") ? compound.func_74762_e("Format") : 1;
		// For example, format 0 or format 3 throws instead of loading partly.
		if(format < 1 || format > PERSISTENCE_FORMAT) throw new IllegalArgumentException("Unsupported village mission instance format " + format + ".");
		VillageMissionDefinition definition = VillageMissionDefinition.fromSnapshotNbt(compound.func_74775_l("Definition"));
		// When the LockedRyoReward test fails, the snapshot's reward is used, and it still passes
		// through the constructor's range check.
		long lockedReward = compound.func_74764_b("LockedRyoReward") ? compound.func_74763_f("LockedRyoReward") : definition.ryoReward;
		VillageMissionInstance instance = new VillageMissionInstance(compound.func_186857_a("InstanceId"), definition, compound.func_74763_f("AcceptedAt"), lockedReward);
		instance.activatedAtMillis = compound.func_74763_f("ActivatedAt"); instance.activeTicks = compound.func_74763_f("ActiveTicks"); instance.lastTickMillis = compound.func_74763_f("LastTick");
		// An unreadable state name becomes RECOVERING, which the checks below then handle as a
		// non-active, non-terminal mission.
		try { instance.state = MissionState.valueOf(compound.func_74779_i("State")); } catch(RuntimeException exception) { instance.state = MissionState.RECOVERING; }
		instance.objectiveIndex = compound.func_74762_e("ObjectiveIndex"); instance.objectiveProgress = compound.func_74762_e("ObjectiveProgress");
		instance.routeIndex = compound.func_74762_e("RouteIndex"); instance.wave = compound.func_74762_e("Wave");
		instance.waveSpawned = compound.func_74767_n("WaveSpawned");
		instance.materializationCursor = Math.max(0, compound.func_74762_e("MaterializationCursor"));
		instance.objectiveActivated = compound.func_74767_n("ObjectiveActivated");
		instance.lockedVillagePoints = compound.func_74763_f("LockedVillagePoints");
		instance.villagePointsLocked = compound.func_74767_n("VillagePointsLocked");
		instance.lastEscortProgressTick = compound.func_74763_f("LastEscortProgressTick");
		instance.protectedActorKilled = compound.func_74767_n("ProtectedActorKilled");
		instance.escortWaitingForParticipants = compound.func_74767_n("EscortWaiting");
		instance.winnerVillage = compound.func_74779_i("WinnerVillage");
		instance.recoveryDeadlineMillis = compound.func_74763_f("RecoveryDeadline");
		instance.recoveryReadySinceMillis = compound.func_74763_f("RecoveryReadySince");
		// A TurnIn entry in a format-1 save is ignored, leaving no turn-in prepared.
		if(format >= 2 && compound.func_150297_b("TurnIn", 10)) {
			CompoundNBT turn = compound.func_74775_l("TurnIn");
			instance.turnInReceipt = turn.func_74779_i("Receipt");
			instance.turnInObjectiveId = turn.func_74779_i("ObjectiveId");
			instance.turnInObjectiveIndex = turn.func_74762_e("ObjectiveIndex");
			instance.turnInOwnerId = turn.func_186855_b("Owner") ? turn.func_186857_a("Owner") : null;
			instance.turnInDefinitionRevision = turn.func_74762_e("DefinitionRevision");
			instance.turnInRequirementDigest = turn.func_74779_i("RequirementDigest");
			instance.turnInRequestId = turn.func_74763_f("RequestId");
			instance.turnInPreparedAtMillis = turn.func_74763_f("PreparedAt");
			instance.turnInCommittedAtMillis = turn.func_74763_f("CommittedAt");
			instance.turnInCommitted = turn.func_74767_n("Committed");
			instance.turnInPrepared = true;
		}
		// Participants must be loaded before validTurnInPersistence runs, since it requires the
		// turn-in owner to be one of them; a repeated player id keeps the last entry.
		ListNBT players = compound.func_150295_c("Participants", 10); for(int i = 0; i < players.size(); i++) { Participant participant = Participant.fromNbt(players.func_150305_b(i)); instance.participants.put(participant.playerId, participant); }
		// Actor entries that fail the Uuid test are skipped.
		ListNBT actors = compound.func_150295_c("Actors", 10); for(int i = 0; i < actors.size(); i++) if(actors.func_150305_b(i).func_186855_b("Uuid")) instance.actors.add(actors.func_150305_b(i).func_186857_a("Uuid"));
		// Empty kill keys are dropped, and the set merges duplicates.
		ListNBT killed = compound.func_150295_c("KilledActorKeys", 10); for(int i = 0; i < killed.size(); i++) { String key = killed.func_150305_b(i).func_74779_i("Key"); if(!key.isEmpty()) instance.killedActorKeys.add(key); }
		ListNBT health = compound.func_150295_c("ActorHealth", 10); for(int i = 0; i < health.size(); i++) { String key = health.func_150305_b(i).func_74779_i("Key"); if(!key.isEmpty()) instance.actorHealth.put(key, health.func_150305_b(i).func_74760_g("Health")); }
		ListNBT actorStates = compound.func_150295_c("ActorStates", 10);
		// Each state goes under its objective-scoped identity; entries whose trimmed key is empty
		// are dropped.
		for(int i = 0; i < actorStates.size(); i++) { MissionActorState actor = MissionActorState.fromNbt(actorStates.func_150305_b(i)); if(!actor.key.isEmpty()) instance.actorStates.put(actorIdentity(actor.objectiveId, actor.key), actor); }
		// With no saved states, states are built from the health and kill lists. Their objective
		// id is empty, so each identity is the plain key; for example health 0 for guard gives a
		// DEAD state under guard, and health 5 gives UNSPAWNED.
		if(instance.actorStates.isEmpty()) {
			for(Entry<String, Float> old : instance.actorHealth.entrySet()) { MissionActorState actor = new MissionActorState(old.getKey()); actor.health = old.getValue(); actor.lifecycle = old.getValue() > 0f ? ActorLifecycle.UNSPAWNED : ActorLifecycle.DEAD; instance.actorStates.put(actorIdentity(actor.objectiveId, actor.key), actor); }
			// The plain-key lookup works here because every rebuilt state has an empty objective
			// id; each listed kill ends as DEAD with zero health.
			for(String key : instance.killedActorKeys) { MissionActorState actor = instance.actorStates.get(key); if(actor == null) { actor = new MissionActorState(key); instance.actorStates.put(actorIdentity(actor.objectiveId, actor.key), actor); } actor.lifecycle = ActorLifecycle.DEAD; actor.health = 0f; }
		}
		// Runs after actorStates is filled so plain kill keys can be tied to objective-scoped
		// states.
		instance.migrateLegacyKilledActorKeys();
		instance.sanitizeActorDimensions();
		// With three objectives, a running mission needs an index from 0 to 2 and a terminal one
		// from 0 to 3.
		boolean validObjective = instance.objectiveIndex >= 0 && (instance.isTerminal()
			? instance.objectiveIndex <= instance.definition.objectives.size()
			: instance.objectiveIndex < instance.definition.objectives.size());
		// A bad index or turn-in record cancels the mission even if it was already COMPLETED or
		// FAILED.
		if(!validObjective || !instance.validTurnInPersistence()) instance.state = MissionState.CANCELLED; else {
			if(!instance.isTerminal() && !hasSupportedRuntimeDefinition(instance.definition, instance.objectiveIndex)) instance.state = MissionState.CANCELLED;
			else if(!instance.isTerminal() && (instance.state != MissionState.ACTIVE || instance.definition.liveEvent || instance.definition.scope == MissionScope.COMPETITIVE)) {
				// Non-active, live and competitive missions restart in recovery with a five-minute deadline.
				instance.state = MissionState.RECOVERING; instance.recoveryDeadlineMillis = System.currentTimeMillis() + 300000L; instance.recoveryReadySinceMillis = 0L;
			}
		}
		return instance;
	}
	/**
	 * True from prepareTurnIn until abandonPreparedTurnIn, including after commit.
	 */
	public boolean hasPreparedTurnIn() { return turnInPrepared; }
	/**
	 * Both flags are checked; a commit flag without preparation does not count.
	 */
	public boolean hasCommittedTurnIn() { return turnInPrepared && turnInCommitted; }
	public String getTurnInReceipt() { return turnInReceipt; }
	public String getTurnInObjectiveId() { return turnInObjectiveId; }
	public int getTurnInObjectiveIndex() { return turnInObjectiveIndex; }
	public UUID getTurnInOwnerId() { return turnInOwnerId; }
	public int getTurnInDefinitionRevision() { return turnInDefinitionRevision; }
	public String getTurnInRequirementDigest() { return turnInRequirementDigest; }
	public long getTurnInRequestId() { return turnInRequestId; }
	/**
	 * Either records a new turn-in or, if one exists, accepts a repeat with the same receipt,
	 * objective, index, owner, revision and digest. Receipt and digest must be 64 lowercase hex
	 * characters, the revision at least 1, and the request id and time positive.
	 */
	public void prepareTurnIn(String receipt, String objectiveId, int index, UUID owner, int revision, String digest, long requestId, long preparedAtMillis) {
		// matchesTurnIn ignores requestId and preparedAtMillis, so a repeat with a new request id
		// returns without changing the stored ones.
		if(turnInPrepared) { if(!matchesTurnIn(receipt, objectiveId, index, owner, revision, digest)) throw new IllegalStateException("A different procurement turn-in is already prepared."); return; }
		if(!isDigest(receipt) || objectiveId == null || objectiveId.trim().isEmpty() || index < 0 || owner == null || revision < 1 || !isDigest(digest) || requestId <= 0L || preparedAtMillis <= 0L) throw new IllegalArgumentException("The procurement turn-in intent is incomplete.");
		turnInReceipt = receipt; turnInObjectiveId = objectiveId; turnInObjectiveIndex = index; turnInOwnerId = owner;
		turnInDefinitionRevision = revision; turnInRequirementDigest = digest; turnInRequestId = requestId;
		turnInPreparedAtMillis = preparedAtMillis; turnInCommittedAtMillis = 0L; turnInPrepared = true; turnInCommitted = false;
	}
	/**
	 * Requires a prepared turn-in and a positive commit time no earlier than preparation; for
	 * example, prepared at 1000 and committed at 999 throws. A second commit returns quietly and
	 * keeps the first time.
	 */
	public void commitTurnIn(long committedAtMillis) {
		if(!turnInPrepared || committedAtMillis <= 0L || committedAtMillis < turnInPreparedAtMillis) throw new IllegalStateException("A procurement turn-in must be prepared before commit.");
		if(turnInCommitted) return;
		turnInCommitted = true; turnInCommittedAtMillis = committedAtMillis;
	}
	/**
	 * Clears the prepared record; turnInCommitted needs no reset because the method throws
	 * whenever it is true.
	 */
	public void abandonPreparedTurnIn() {
		if(turnInCommitted) throw new IllegalStateException("A committed procurement turn-in cannot be abandoned.");
		turnInReceipt = ""; turnInObjectiveId = ""; turnInObjectiveIndex = -1; turnInOwnerId = null;
		turnInDefinitionRevision = 0; turnInRequirementDigest = ""; turnInRequestId = 0L;
		turnInPreparedAtMillis = 0L; turnInCommittedAtMillis = 0L; turnInPrepared = false;
	}
	/**
	 * Clears the commit flag first, so the abandon call below cannot throw and the record is
	 * always removed.
	 */
	void discardUnverifiableTurnIn() { turnInCommitted = false; abandonPreparedTurnIn(); }
	/**
	 * Null strings compare as empty, the owner must be set and equal, and requestId and
	 * preparation time are not part of the match.
	 */
	public boolean matchesTurnIn(String receipt, String objectiveId, int index, UUID owner, int revision, String digest) {
		return turnInPrepared && turnInReceipt.equals(receipt == null ? "" : receipt)
			&& turnInObjectiveId.equals(objectiveId == null ? "" : objectiveId)
			&& turnInObjectiveIndex == index && turnInOwnerId != null && turnInOwnerId.equals(owner)
			&& turnInDefinitionRevision == revision && turnInRequirementDigest.equals(digest == null ? "" : digest);
	}
	/**
	 * Repeats prepareTurnIn's field checks, adds commit-time order, then requires the objective at
	 * the saved index to have the same id, be TURN_IN_ITEMS, match the definition revision and
	 * have the owner among participants.
	 */
	private boolean validTurnInPersistence() {
		if(!turnInPrepared) return true;
		if(!isDigest(turnInReceipt) || turnInObjectiveId.isEmpty() || turnInObjectiveIndex < 0 || turnInOwnerId == null
			|| turnInDefinitionRevision < 1 || !isDigest(turnInRequirementDigest) || turnInRequestId <= 0L
			|| turnInPreparedAtMillis <= 0L || (turnInCommitted && turnInCommittedAtMillis < turnInPreparedAtMillis)) return false;
		if(turnInObjectiveIndex >= definition.objectives.size()) return false;
		VillageMissionDefinition.Objective objective = definition.objectives.get(turnInObjectiveIndex);
		return turnInObjectiveId.equals(objective.id) && objective.type == ObjectiveType.TURN_IN_ITEMS
			&& definition.revision == turnInDefinitionRevision && participants.containsKey(turnInOwnerId);
	}
	/**
	 * Only exactly 64 lowercase hex characters pass; uppercase letters or a shorter string fail.
	 */
	private static boolean isDigest(String value) { return value != null && value.matches("[0-9a-f]{64}"); }
	/**
	 * Checks the current objective and all later ones, skipping earlier ones: a disabled
	 * definition, an index past the end or any unsupported point fails. A negative index is
	 * checked from 0.
	 */
	private static boolean hasSupportedRuntimeDefinition(VillageMissionDefinition definition, int objectiveIndex) {
		if(definition == null || !definition.enabled) return false;
		int first = Math.max(0, objectiveIndex);
		if(first >= definition.objectives.size()) return false;
		for(int objective = first; objective < definition.objectives.size(); objective++) {
			VillageMissionDefinition.Objective value = definition.objectives.get(objective);
			for(VillageMissionDefinition.Point point : value.route) if(!isSupportedRuntimePoint(point)) return false;
			for(VillageMissionDefinition.Point point : value.spawnPoints) if(!isSupportedRuntimePoint(point)) return false;
			for(VillageMissionDefinition.ActorSpec actor : value.actors) for(VillageMissionDefinition.Point point : actor.spawnPoints) if(!isSupportedRuntimePoint(point)) return false;
			// Every remaining objective must also pass NPC requirement validation.
			try {
				// Any RuntimeException from building or validating NPC requirements counts as
				// unsupported and returns false.
				List<VillageMissionSpawnRoster.Requirement> requirements = VillageMissionSpawnRoster.potentialRequirements(definition, value);
				VillageMissionContent.validateNpcRequirements(definition, value, requirements);
			} catch(RuntimeException invalid) { return false; }
		}
		return true;
	}
	/**
	 * The runtime point rule lives in VillageMissionSpawnRoster; this only delegates to it.
	 */
	private static boolean isSupportedRuntimePoint(VillageMissionDefinition.Point point) {
		return VillageMissionSpawnRoster.isSupportedRuntimePoint(point);
	}
	/**
	 * Finds without creating, in this order: exact identity for the current objective, any state
	 * with that key and objective, the current protected actor if its key is unique, the plain-key
	 * entry, then any unique state with the key. Blank, missing or ambiguous keys give null.
	 */
	public MissionActorState actorState(String key) {
		if(key == null || key.trim().isEmpty()) return null;
		String id = key.trim(); VillageMissionDefinition.Objective current = currentObjective();
		if(current != null) {
			MissionActorState exact = actorStates.get(actorIdentity(current.id, id)); if(exact != null) return exact;
			for(MissionActorState actor : actorStates.values()) if(id.equals(actor.key) && current.id.equals(actor.objectiveId)) return actor;
			// The protected actor of the current objective may be carried over under its plain key.
			if(id.equals(current.protectActor)) { MissionActorState carried = uniqueStateForKey(id); if(carried != null) return carried; }
		}
		MissionActorState carried = actorStates.get(id); return carried != null ? carried : uniqueStateForKey(id);
	}

	/**
	 * Finds or creates the state for an objective. When the exact identity is missing, a plain-key
	 * or unique state is reused if it has no objective, the same objective, or canCarryState
	 * allows it. It is then moved to the new identity, and objective, template and role are
	 * updated when given.
	 */
	public MissionActorState actorState(String key, String objectiveId, String definitionId, String actorRole) {
		if(key == null || key.trim().isEmpty()) throw new IllegalArgumentException("Mission actor state requires a stable key.");
		String stableKey = key.trim(); String objective = objectiveId == null ? "" : objectiveId.trim();
		String identity = actorIdentity(objective, stableKey); MissionActorState actor = actorStates.get(identity);
		if(actor == null) {
			MissionActorState carried = actorStates.get(stableKey); if(carried == null) carried = uniqueStateForKey(stableKey);
			// For example, escort under objective a moves to b when b directly follows a and a
			// retains its actor with an empty actorKey, since the reserved key is then escort.
			if(carried != null && (carried.objectiveId.isEmpty() || carried.objectiveId.equals(objective) || canCarryState(carried.objectiveId, objective, stableKey))) {
				actor = carried; removeStateMapping(actor);
			} else actor = new MissionActorState(stableKey);
			actorStates.put(identity, actor);
		}
		if(!objective.isEmpty()) actor.objectiveId = objective;
		if(definitionId != null && !definitionId.isEmpty()) actor.templateId = definitionId; if(actorRole != null && !actorRole.isEmpty()) actor.role = actorRole;
		return actor;
	}
	/**
	 * An empty objective gives just the trimmed key, for example guard; otherwise the objective
	 * and key are joined by the character with code 31.
	 */
	public static String actorIdentity(String objectiveId, String actorKey) {
		String key = actorKey == null ? "" : actorKey.trim(); String objective = objectiveId == null ? "" : objectiveId.trim();
		return objective.isEmpty() ? key : objective + String.valueOf((char)31) + key;
	}
	/**
	 * The raw key is also checked, so kills stored without an objective still count; that raw key
	 * is not trimmed.
	 */
	public boolean isActorKilled(String objectiveId, String actorKey) { String identity = actorIdentity(objectiveId, actorKey); return killedActorKeys.contains(identity) || killedActorKeys.contains(actorKey); }
	/**
	 * Returns true only when this identity was not already recorded.
	 */
	public boolean markActorKilled(String objectiveId, String actorKey) { return killedActorKeys.add(actorIdentity(objectiveId, actorKey)); }

	public void removeActorState(MissionActorState actor) { removeStateMapping(actor); }

	/**
	 * Returns null when no state has the key or when two different objects do; one object stored
	 * under two entries counts once.
	 */
	private MissionActorState uniqueStateForKey(String stableKey) {
		MissionActorState found = null;
		for(MissionActorState candidate : actorStates.values()) {
			if(!stableKey.equals(candidate.key)) continue;
			if(found != null && found != candidate) return null;
			found = candidate;
		}
		return found;
	}

	/**
	 * Removes every entry that points to this exact object, compared by reference and not by key.
	 */
	private void removeStateMapping(MissionActorState actor) {
		if(actor == null) return;
		Iterator<Entry<String, MissionActorState>> iterator = actorStates.entrySet().iterator();
		while(iterator.hasNext()) if(iterator.next().getValue() == actor) iterator.remove();
	}

	/**
	 * Carrying is allowed for the target's protected actor, for the source's reserved key when it
	 * retains its actor and the target comes next, or when an earlier persistent spec has the key
	 * or a key_ prefix, for example guard allowing guard_2.
	 */
	private boolean canCarryState(String fromObjectiveId, String toObjectiveId, String key) {
		if(toObjectiveId == null || toObjectiveId.isEmpty() || key == null || key.isEmpty()) return false;
		VillageMissionDefinition.Objective target = objective(toObjectiveId);
		if(target != null && key.equals(target.protectActor)) return true;
		VillageMissionDefinition.Objective source = objective(fromObjectiveId); if(source == null) return false;
		// An unknown target gives index -1, so neither the next-objective test nor the
		// persistent-spec loop can succeed.
		int sourceIndex = definition.objectives.indexOf(source); int targetIndex = definition.objectives.indexOf(target);
		if(source.retainActor && targetIndex == sourceIndex + 1) {
			String reservedKey = source.actorKey.isEmpty() ? "escort" : source.actorKey;
			if(key.equals(reservedKey)) return true;
		}
		for(int index = 0; index < targetIndex; index++) for(VillageMissionDefinition.ActorSpec actor : definition.objectives.get(index).actors) if(actor.persistent && (key.equals(actor.key) || key.startsWith(actor.key + "_"))) return true;
		return false;
	}
	/**
	 * Returns the first objective with this id, or null for a null, empty or unknown id.
	 */
	private VillageMissionDefinition.Objective objective(String id) {
		if(id == null || id.isEmpty()) return null;
		for(VillageMissionDefinition.Objective value : definition.objectives) if(id.equals(value.id)) return value;
		return null;
	}

	/**
	 * Scoped keys, which contain the character with code 31, are kept; a plain key becomes one
	 * identity for each state with that key and an objective, so one key can become several.
	 */
	private void migrateLegacyKilledActorKeys() {
		Set<String> scoped = new LinkedHashSet<>();
		for(String key : killedActorKeys) {
			if(key.indexOf(31) >= 0) { scoped.add(key); continue; }
			boolean mapped = false;
			for(MissionActorState actor : actorStates.values()) if(key.equals(actor.key) && !actor.objectiveId.isEmpty()) { scoped.add(actorIdentity(actor.objectiveId, actor.key)); mapped = true; }
			if(!mapped) scoped.add(key); // Keys without a scoped actor state stay unscoped.
		}
		// The set is rebuilt in place because callers hold the final field.
		killedActorKeys.clear(); killedActorKeys.addAll(scoped);
	}


	/**
	 * Dead actors are skipped. Any other actor saved in a non-empty dimension other than the
	 * overworld, or active at an unsupported position, becomes MISSING with a new generation, no
	 * entity or dimension, reset spawn timers and a reason string.
	 */
	private void sanitizeActorDimensions() {
		for(MissionActorState actor : actorStates.values()) {
			if(actor.lifecycle == ActorLifecycle.DEAD) continue;
			// An empty dimension does not count as unsupported here.
			boolean oldDimension = !actor.dimension.isEmpty() && !"minecraft:overworld".equals(actor.dimension);
			boolean invalidLocation = actor.lifecycle == ActorLifecycle.ACTIVE && !VillageMissionSpawnRoster.isSupportedRuntimePosition(actor.dimension, actor.x, actor.y, actor.z);
			if(!oldDimension && !invalidLocation) continue;
			// Math.max makes the generation at least 1, so a state at generation 0 moves to 1.
			actor.lifecycle = ActorLifecycle.MISSING; actor.entityId = null; actor.generation = Math.max(1, actor.generation + 1);
			actor.dimension = ""; actor.missingChecks = 0; actor.nextSpawnAttemptTick = 0L; actor.missingSinceTick = 0L;
			actor.lastSpawnFailure = oldDimension ? "unsupported_dimension" : "invalid_saved_location";
		}
	}
}
