package net.mcreator.iceeramen.systems.bosses;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/** Overworld-owned record of the one Kurama world actor. */
public final class KuramaWorldBossSavedData extends WorldSavedData {
	public static final String DATA_NAME = "iceeramen_kurama_world_boss";

	/** Current Kurama world-boss save schema. */
	public static final int SCHEMA_VERSION = 2;

	/**
	 * Schema 1 saves load without the policy fields, so policy disable stays off. Every write
	 * stores SCHEMA_VERSION, so such saves are upgraded on their next write.
	 */
	private static final int LEGACY_SCHEMA_VERSION = 1;

	private static final int TAG_NUMBER = 99;
	/**
	 * In disable, longer reasons are cut to this many characters, which keeps the stored and
	 * reported reason bounded.
	 */
	private static final int MAX_DISABLED_REASON_LENGTH = 256;

	@Nullable
	private UUID activeGenerationId;
	@Nullable
	private UUID activeEntityId;
	@Nullable
	private UUID lastCompletedGenerationId;
	@Nullable
	private UUID lastTerminalEncounterId;
	@Nullable
	private CompoundNBT activeActorSnapshot;
	private long nextRespawnTick;
	/**
	 * -1 means the actor is not missing; a value of 0 or more is the tick when it was first
	 * recorded missing.
	 */
	private long missingSinceTick = -1L;
	private boolean disabled;
	private String disabledReason = "";
	private boolean policyDisabled;
	/**
	 * Stays -1 until a policy disable is requested, then holds the request tick clamped to 0 or
	 * more.
	 */
	private long policyDisabledSinceTick = -1L;
	@Nullable
	private UUID policyPendingCancellationId;

	public KuramaWorldBossSavedData() {
		super(DATA_NAME);
	}

	public KuramaWorldBossSavedData(String ignoredName) {
		this();
	}

	@Override
	public void func_76184_a(CompoundNBT nbt) {
		// Fields are reset before parsing so a reload never keeps values from the previous state.
		// Each check below returns right after disable, leaving every other field at its disabled
		// defaults.
		resetFields();
		if (nbt == null || !nbt.func_150297_b("SchemaVersion", TAG_NUMBER)) {
			disable("Kurama world-boss save has no schema version.");
			return;
		}
		int schemaVersion = nbt.func_74762_e("SchemaVersion");
		if (schemaVersion != LEGACY_SCHEMA_VERSION && schemaVersion != SCHEMA_VERSION) {
			disable("Unsupported Kurama world-boss schema " + schemaVersion + ".");
			return;
		}
		if (nbt.func_74767_n("Disabled")) {
			disable(nbt.func_74779_i("DisabledReason"));
			return;
		}
		// A respawn tick is required even when an encounter is active, where it must be 0;
		// negative values are rejected.
		if (!nbt.func_150297_b("NextRespawnTick", TAG_NUMBER) || nbt.func_74763_f("NextRespawnTick") < 0L) {
			disable("Kurama world-boss cooldown is missing or invalid.");
			return;
		}
		nextRespawnTick = nbt.func_74763_f("NextRespawnTick");

		boolean hasGeneration = nbt.func_186855_b("ActiveGeneration");
		boolean hasEntity = nbt.func_186855_b("ActiveEntity");
		// Generation and entity ids must come as a pair. A lone id, or a key that is present but
		// unreadable as a UUID, quarantines the save.
		if (hasGeneration != hasEntity || hasMalformedUuid(nbt, "ActiveGeneration", hasGeneration)
				|| hasMalformedUuid(nbt, "ActiveEntity", hasEntity)) {
			disable("Kurama world-boss active identity is incomplete.");
			return;
		}
		if (hasGeneration) {
			// An active encounter always carries nextRespawnTick 0, as beginEncounter writes it;
			// any other value means the active and cooldown states overlap.
			if (nextRespawnTick != 0L) {
				disable("Active Kurama world-boss save also has a respawn cooldown.");
				return;
			}
			activeGenerationId = nbt.func_186857_a("ActiveGeneration");
			activeEntityId = nbt.func_186857_a("ActiveEntity");
			if (nbt.func_150297_b("MissingSinceTick", TAG_NUMBER)) {
				long value = nbt.func_74763_f("MissingSinceTick");
				if (value < 0L) {
					disable("Kurama world-boss missing-actor time is invalid.");
					return;
				}
				missingSinceTick = value;
			}
			// A snapshot key of the wrong type is rejected rather than ignored. A valid one is
			// copied and checked against the active generation before it is kept.
			if (nbt.func_74764_b("ActiveActorSnapshot") && !nbt.func_150297_b("ActiveActorSnapshot", 10)) {
				disable("Kurama world-boss recovery snapshot has the wrong tag type.");
				return;
			}
			if (nbt.func_150297_b("ActiveActorSnapshot", 10)) {
				CompoundNBT snapshot = nbt.func_74775_l("ActiveActorSnapshot").func_74737_b();
				if (!isValidActorSnapshot(snapshot, activeGenerationId)) {
					disable("Kurama world-boss recovery snapshot is invalid.");
					return;
				}
				activeActorSnapshot = snapshot;
			}
		} else if (nbt.func_150297_b("MissingSinceTick", TAG_NUMBER)) {
			// Without an active encounter a missing time has nothing to belong to; the next branch
			// treats a stray snapshot the same way.
			disable("Kurama world-boss save tracks a missing actor without an active encounter.");
			return;
		} else if (nbt.func_74764_b("ActiveActorSnapshot")) {
			disable("Kurama world-boss save has a recovery snapshot without an active encounter.");
			return;
		}

		boolean hasCompleted = nbt.func_186855_b("LastCompletedGeneration");
		if (hasMalformedUuid(nbt, "LastCompletedGeneration", hasCompleted)) {
			disable("Kurama world-boss completed generation is malformed.");
			return;
		}
		if (hasCompleted) {
			lastCompletedGenerationId = nbt.func_186857_a("LastCompletedGeneration");
		}
		boolean hasTerminal = nbt.func_186855_b("LastTerminalEncounter");
		if (hasMalformedUuid(nbt, "LastTerminalEncounter", hasTerminal)) {
			disable("Kurama world-boss terminal identity is malformed.");
			return;
		}
		if (hasTerminal) {
			lastTerminalEncounterId = nbt.func_186857_a("LastTerminalEncounter");
		}
		// Schema 2 needs an explicit PolicyDisabled flag, while schema 1 skips this block and
		// keeps the reset default of false.
		if (schemaVersion >= SCHEMA_VERSION) {
			if (!nbt.func_150297_b("PolicyDisabled", 1)) {
				disable("Kurama world-boss save has no progression-policy state.");
				return;
			}
			policyDisabled = nbt.func_74767_n("PolicyDisabled");
			if (policyDisabled) {
				if (!nbt.func_150297_b("PolicyDisabledSinceTick", TAG_NUMBER)
						|| nbt.func_74763_f("PolicyDisabledSinceTick") < 0L) {
					disable("Kurama progression-policy disable time is invalid.");
					return;
				}
				policyDisabledSinceTick = nbt.func_74763_f("PolicyDisabledSinceTick");
				if (nbt.func_186855_b("PolicyPendingCancellation")) {
					policyPendingCancellationId = nbt.func_186857_a("PolicyPendingCancellation");
				} else if (nbt.func_74764_b("PolicyPendingCancellation")) {
					disable("Kurama policy cancellation identity is malformed.");
					return;
				}
				// A reloaded policy state must match one of the two shapes the mutators produce.
				// One is an active encounter with a pending cancellation equal to its generation.
				// The other is no encounter, no pending id and a respawn tick of Long.MAX_VALUE.
				// For example, active generation G with pending id G loads, but G with no pending
				// id is quarantined.
				if (hasActiveEncounter()) {
					if (policyPendingCancellationId == null
							|| !policyPendingCancellationId.equals(activeGenerationId)) {
						disable("Policy-disabled Kurama authority has no matching cancellation receipt.");
					}
				} else if (policyPendingCancellationId != null || nextRespawnTick != Long.MAX_VALUE) {
					disable("Completed Kurama policy disable is not terminal.");
				}
			}
		}
	}

	@Override
	public CompoundNBT func_189551_b(CompoundNBT nbt) {
		// Active ids are written only as a pair, and policy details only while policy disable is
		// set, matching the shapes the load method accepts.
		nbt.func_74768_a("SchemaVersion", SCHEMA_VERSION);
		nbt.func_74772_a("NextRespawnTick", nextRespawnTick);
		nbt.func_74757_a("Disabled", disabled);
		nbt.func_74757_a("PolicyDisabled", policyDisabled);
		if (policyDisabled) {
			nbt.func_74772_a("PolicyDisabledSinceTick", policyDisabledSinceTick);
			if (policyPendingCancellationId != null)
				nbt.func_186854_a("PolicyPendingCancellation", policyPendingCancellationId);
		}
		if (disabled)
			nbt.func_74778_a("DisabledReason", disabledReason);
		if (activeGenerationId != null && activeEntityId != null) {
			nbt.func_186854_a("ActiveGeneration", activeGenerationId);
			nbt.func_186854_a("ActiveEntity", activeEntityId);
			if (missingSinceTick >= 0L)
				nbt.func_74772_a("MissingSinceTick", missingSinceTick);
			if (activeActorSnapshot != null)
				nbt.func_218657_a("ActiveActorSnapshot", activeActorSnapshot.func_74737_b());
		}
		if (lastTerminalEncounterId != null)
			nbt.func_186854_a("LastTerminalEncounter", lastTerminalEncounterId);
		if (lastCompletedGenerationId != null)
			nbt.func_186854_a("LastCompletedGeneration", lastCompletedGenerationId);
		return nbt;
	}

	public boolean isDisabled() {
		return disabled;
	}

	public String getDisabledReason() {
		return disabledReason;
	}

	public boolean isPolicyDisabled() {
		return policyDisabled;
	}

	public long getPolicyDisabledSinceTick() {
		return policyDisabledSinceTick;
	}

	@Nullable
	public UUID getPolicyPendingCancellationId() {
		return policyPendingCancellationId;
	}

	public boolean hasActiveEncounter() {
		return activeGenerationId != null && activeEntityId != null;
	}

	@Nullable
	public UUID getActiveGenerationId() {
		return activeGenerationId;
	}

	@Nullable
	public UUID getActiveEntityId() {
		return activeEntityId;
	}

	public long getNextRespawnTick() {
		return nextRespawnTick;
	}

	public long getMissingSinceTick() {
		return missingSinceTick;
	}

	@Nullable
	public CompoundNBT getActiveActorSnapshot() {
		// Returns a copy, so callers cannot change the stored snapshot.
		return activeActorSnapshot == null ? null : activeActorSnapshot.func_74737_b();
	}

	@Nullable
	public UUID getLastTerminalEncounterId() {
		return lastTerminalEncounterId;
	}

	/**
	 * Returns the last generation retired by finishing an encounter or by a
	 * progression-policy cancellation.
	 */
	@Nullable
	public UUID getLastCompletedGenerationId() {
		return lastCompletedGenerationId;
	}

	public boolean hasCompletedGeneration(UUID generationId) {
		return generationId != null && generationId.equals(lastCompletedGenerationId);
	}

	public boolean hasProcessedTerminal(UUID encounterId) {
		return encounterId != null && encounterId.equals(lastTerminalEncounterId);
	}

	/**
	 * Starting an encounter sets the cooldown to 0 and clears the missing time, which is the shape
	 * load needs for an active save. A previous active generation is replaced without being
	 * recorded as completed.
	 */
	public void beginEncounter(UUID generationId, UUID entityId) {
		requireEnabled();
		if (generationId == null || entityId == null)
			throw new IllegalArgumentException("Kurama world-boss identity cannot be null.");
		activeGenerationId = generationId;
		activeEntityId = entityId;
		activeActorSnapshot = null;
		nextRespawnTick = 0L;
		missingSinceTick = -1L;
		func_76185_a();
	}

	public void beginEncounter(UUID generationId, UUID entityId, CompoundNBT snapshot) {
		requireEnabled();
		if (generationId == null || entityId == null)
			throw new IllegalArgumentException("Kurama world-boss identity cannot be null.");
		// The snapshot must be valid for this very generation. A copy is stored, so later changes
		// by the caller do not reach the saved data.
		if (!isValidActorSnapshot(snapshot, generationId)) {
			throw new IllegalArgumentException("Kurama recovery snapshot is malformed or belongs to another generation.");
		}
		activeGenerationId = generationId;
		activeEntityId = entityId;
		activeActorSnapshot = snapshot.func_74737_b();
		nextRespawnTick = 0L;
		missingSinceTick = -1L;
		func_76185_a();
	}

	/**
	 * Rebinds the active generation to another entity id and clears the missing time. The
	 * generation and snapshot stay unchanged.
	 */
	public void bindRecoveredEntity(UUID generationId, UUID entityId) {
		requireEnabled();
		if (generationId == null || entityId == null || activeGenerationId == null
				|| !activeGenerationId.equals(generationId)) {
			throw new IllegalArgumentException("Recovered Kurama actor does not match the active generation.");
		}
		activeEntityId = entityId;
		missingSinceTick = -1L;
		func_76185_a();
	}

	public void updateActorSnapshot(UUID generationId, UUID entityId, CompoundNBT snapshot) {
		requireEnabled();
		if (generationId == null || entityId == null || !generationId.equals(activeGenerationId)
				|| !entityId.equals(activeEntityId)) {
			throw new IllegalArgumentException("Kurama recovery snapshot does not match the active actor.");
		}
		if (!isValidActorSnapshot(snapshot, generationId)) {
			throw new IllegalArgumentException("Kurama recovery snapshot is malformed or belongs to another generation.");
		}
		// Comparing the copy with the stored snapshot skips flagging a save when nothing changed.
		CompoundNBT detached = snapshot.func_74737_b();
		if (!detached.equals(activeActorSnapshot)) {
			activeActorSnapshot = detached;
			func_76185_a();
		}
	}

	public void markMissing(long now) {
		requireEnabled();
		// Only the first call records a time, and later calls keep that start so the missing span
		// keeps growing. A negative tick is stored as 0.
		if (hasActiveEncounter() && missingSinceTick < 0L) {
			missingSinceTick = Math.max(0L, now);
			func_76185_a();
		}
	}

	public void clearMissing() {
		requireEnabled();
		if (missingSinceTick >= 0L) {
			missingSinceTick = -1L;
			func_76185_a();
		}
	}

	public boolean isMissingFor(long now, long duration) {
		// Both now and duration are clamped to 0 or more. Example: missing since 100, now 700 and
		// duration 600 give 600 >= 600, so true. While not missing (-1) the result is always
		// false.
		return missingSinceTick >= 0L && Math.max(0L, now) - missingSinceTick >= Math.max(0L, duration);
	}

	public void finishEncounter(long respawnTick) {
		finishEncounter(respawnTick, null);
	}

	public void finishEncounter(long respawnTick, @Nullable UUID terminalEncounterId) {
		requireEnabled();
		// The active generation, if any, becomes the last completed one before it is cleared, so
		// hasCompletedGeneration still recognizes it afterwards.
		if (activeGenerationId != null)
			lastCompletedGenerationId = activeGenerationId;
		activeGenerationId = null;
		activeEntityId = null;
		activeActorSnapshot = null;
		missingSinceTick = -1L;
		// A negative respawn tick is stored as 0. A null terminal id keeps the previously recorded
		// one.
		nextRespawnTick = Math.max(0L, respawnTick);
		if (terminalEncounterId != null)
			lastTerminalEncounterId = terminalEncounterId;
		func_76185_a();
	}

	/**
	 * Records a terminal identity while no encounter is active. The cooldown only
	 * ever moves later, never earlier.
	 */
	public void recordTerminalCooldown(UUID terminalEncounterId, long respawnTick) {
		requireEnabled();
		if (hasActiveEncounter()) {
			throw new IllegalStateException("Active Kurama encounter must be finished, not assigned a cooldown.");
		}
		if (terminalEncounterId == null)
			throw new IllegalArgumentException("Kurama reward terminal identity cannot be null.");
		// Example: a stored cooldown of 5000 with respawnTick 3000 stays 5000; a respawnTick of
		// -10 clamps to 0 and also leaves 5000.
		lastTerminalEncounterId = terminalEncounterId;
		nextRespawnTick = Math.max(nextRespawnTick, Math.max(0L, respawnTick));
		func_76185_a();
	}

	public void requestProgressionPolicyDisable(long now) {
		// A repeated request, or one after a fatal disable, changes nothing, so the first request
		// tick and pending id survive.
		if (disabled || policyDisabled)
			return;
		policyDisabled = true;
		policyDisabledSinceTick = Math.max(0L, now);
		// With an encounter running, its generation is parked as pending and must be retired
		// through completeProgressionPolicyCancellation. With none, the cooldown goes straight to
		// the terminal Long.MAX_VALUE.
		if (hasActiveEncounter()) {
			policyPendingCancellationId = activeGenerationId;
		} else {
			nextRespawnTick = Long.MAX_VALUE;
		}
		func_76185_a();
	}

	public void completeProgressionPolicyCancellation(UUID encounterId) {
		// There is no requireEnabled call here because this method must run while policy disable
		// is set. It accepts only the exact pending generation id and leaves the no-encounter
		// shape that load expects.
		if (!policyDisabled || encounterId == null || policyPendingCancellationId == null
				|| !encounterId.equals(policyPendingCancellationId)) {
			throw new IllegalArgumentException("Kurama policy cancellation does not match pending authority.");
		}
		if (activeGenerationId != null)
			lastCompletedGenerationId = activeGenerationId;
		activeGenerationId = null;
		activeEntityId = null;
		activeActorSnapshot = null;
		missingSinceTick = -1L;
		policyPendingCancellationId = null;
		nextRespawnTick = Long.MAX_VALUE;
		func_76185_a();
	}

	public void finishProgressionPolicyDisableWithoutEncounter(long now) {
		// A fatal disable has already pinned the cooldown, so nothing is done.
		if (disabled)
			return;
		// An open pending cancellation also blocks completion. When no request came first, the
		// policy flag is set here with now as its start.
		if (hasActiveEncounter() || policyPendingCancellationId != null) {
			throw new IllegalStateException("Active Kurama authority must be cancelled before policy completion.");
		}
		if (!policyDisabled) {
			policyDisabled = true;
			policyDisabledSinceTick = Math.max(0L, now);
		}
		nextRespawnTick = Long.MAX_VALUE;
		func_76185_a();
	}

	/**
	 * Policy state is cleared too, so a disabled save holds only the Disabled flag and reason.
	 * Load checks Disabled before anything else and calls this method again on the next read.
	 */
	void disable(String reason) {
		activeGenerationId = null;
		activeEntityId = null;
		activeActorSnapshot = null;
		lastCompletedGenerationId = null;
		lastTerminalEncounterId = null;
		missingSinceTick = -1L;
		nextRespawnTick = Long.MAX_VALUE;
		disabled = true;
		policyDisabled = false;
		policyDisabledSinceTick = -1L;
		policyPendingCancellationId = null;
		// A null or blank reason falls back to a generic message. Any other reason is trimmed,
		// then cut to 256 characters.
		String bounded = reason == null || reason.trim().isEmpty()
				? "Kurama world-boss lifecycle was disabled by invalid saved state."
				: reason.trim();
		disabledReason = bounded.length() > MAX_DISABLED_REASON_LENGTH
				? bounded.substring(0, MAX_DISABLED_REASON_LENGTH)
				: bounded;
		func_76185_a();
	}

	public static KuramaWorldBossSavedData get(ServerWorld world) {
		if (world == null || world.func_73046_m() == null)
			throw new IllegalArgumentException("Kurama world-boss data requires a server world.");
		MinecraftServer server = world.func_73046_m();
		ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
		if (overworld == null)
			throw new IllegalStateException("Kurama world-boss data requires the overworld.");
		// A one-element array lets the lambda count constructor calls. When the supplier is never
		// called the count stays 0, which the check also lets through.
		int[] constructionCount = {0};
		KuramaWorldBossSavedData data = overworld.func_217481_x().func_215752_a(() -> {
			constructionCount[0]++;
			return new KuramaWorldBossSavedData();
		}, DATA_NAME);
		return failClosedAfterLoad(data, constructionCount[0]);
	}

	/**
	 * More than one construction during a single lookup is taken to mean that a
	 * persisted payload existed but could not be loaded, so the returned instance
	 * is quarantined. A single construction is treated as a fresh domain.
	 */
	static KuramaWorldBossSavedData failClosedAfterLoad(KuramaWorldBossSavedData data, int constructionCount) {
		if (data == null)
			throw new IllegalStateException("Kurama world-boss saved data could not be created.");
		// Counts of 0 or 1 pass unchanged, and an instance that is already disabled keeps its own
		// reason.
		if (constructionCount > 1 && !data.isDisabled()) {
			data.disable("Kurama world-boss save could not be read; lifecycle remains quarantined.");
		}
		return data;
	}

	private static boolean hasMalformedUuid(CompoundNBT nbt, String key, boolean hasCompleteUuid) {
		// True when the key exists but cannot be read as a UUID. An absent key with
		// hasCompleteUuid false is not malformed.
		return nbt.func_74764_b(key) != hasCompleteUuid;
	}

	private static boolean isValidActorSnapshot(@Nullable CompoundNBT snapshot, @Nullable UUID generationId) {
		return KuramaBossEntity.isValidWorldBossRecoverySnapshot(snapshot, generationId);
	}

	private void requireEnabled() {
		// A policy disable reports the shared admin-summon message, and a fatal disable reports
		// its stored reason.
		if (disabled || policyDisabled)
			throw new IllegalStateException(policyDisabled ? KuramaWorldBossPolicy.DISABLED_MESSAGE
					: "Kurama world-boss lifecycle is disabled: " + disabledReason);
	}

	private void resetFields() {
		activeGenerationId = null;
		activeEntityId = null;
		activeActorSnapshot = null;
		lastCompletedGenerationId = null;
		lastTerminalEncounterId = null;
		// These values are the same defaults a new save starts with: no encounter and a respawn
		// tick of 0.
		nextRespawnTick = 0L;
		missingSinceTick = -1L;
		disabled = false;
		disabledReason = "";
		policyDisabled = false;
		policyDisabledSinceTick = -1L;
		policyPendingCancellationId = null;
	}
}
