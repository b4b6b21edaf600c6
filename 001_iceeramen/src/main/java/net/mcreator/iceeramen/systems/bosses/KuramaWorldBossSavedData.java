/*
 * Stores the server's single Kurama world-boss lifecycle in the overworld's saved data. That state
 * covers the active generation and entity ids, an optional recovery snapshot, the respawn
 * cooldown, the last completed and terminal ids, and a progression-policy shutdown. Callers obtain
 * it through get and move it through beginEncounter, optional snapshot and missing-actor updates,
 * and then finishEncounter or a recorded cooldown; changes made through the public methods mark
 * the data for saving. Loading checks every field and the rules between fields, and calls disable
 * at the first violation, which wipes all identities and stops spawning. Once either disable flag
 * is set, lifecycle changes throw via requireEnabled; only the policy methods and disable skip
 * that check.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.kurama.KuramaBossEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

/**
 * Durable one-entity world-boss lifecycle. NBT schema is explicit; malformed
 * active identities are quarantined instead of weakening the singleton.
 */
public final class KuramaWorldBossSavedData extends WorldSavedData {
        public static final String DATA_NAME = "iceeramen_kurama_world_boss";
        public static final int SCHEMA_VERSION = 2;
        private static final int LEGACY_SCHEMA_VERSION = 1;
        /**
         * Passed as the expected tag type when checking that SchemaVersion and the tick fields are
         * present before they are read.
         */
        private static final int TAG_NUMBER = 99;
        /**
         * Caps the stored disable reason; disable truncates longer text to this many characters.
         */
        private static final int MAX_DISABLED_REASON_LENGTH = 256;

        /**
         * The active generation and entity ids are set and cleared together; hasActiveEncounter
         * and the save path need both, and load rejects a save carrying only one.
         */
        @Nullable private UUID activeGenerationId;
        @Nullable private UUID activeEntityId;
        /**
         * Generation that was active when the last encounter was closed by finishEncounter or a
         * policy cancellation; compared by hasCompletedGeneration.
         */
        @Nullable private UUID lastCompletedGenerationId;
        /**
         * Encounter id last recorded by finishEncounter or recordTerminalCooldown; compared by
         * hasProcessedTerminal.
         */
        @Nullable private UUID lastTerminalEncounterId;
        /**
         * Recovery snapshot of the active actor, kept only while an encounter is active and always
         * validated against its generation.
         */
        @Nullable private CompoundNBT activeActorSnapshot;
        /**
         * Tick at which the next spawn may happen: 0 while an encounter is active, Long.MAX_VALUE
         * once the lifecycle is disabled or closed by policy.
         */
        private long nextRespawnTick;
        /**
         * -1 means the active actor is not marked missing; otherwise it is the first tick it was
         * marked missing.
         */
        private long missingSinceTick = -1L;
        /**
         * Set only by disable; while true, requireEnabled rejects lifecycle changes, and the
         * reason is saved alongside.
         */
        private boolean disabled;
        private String disabledReason = "";
        /**
         * Progression-policy shutdown, kept apart from the invalid-state disable; with an active
         * encounter, policyPendingCancellationId holds that generation until
         * completeProgressionPolicyCancellation closes it.
         */
        private boolean policyDisabled;
        private long policyDisabledSinceTick = -1L;
        @Nullable private UUID policyPendingCancellationId;

        public KuramaWorldBossSavedData() {
                super(DATA_NAME);
        }

        /**
         * The argument is discarded; the instance always registers under DATA_NAME.
         */
        public KuramaWorldBossSavedData(String ignoredName) {
                this();
        }

        /**
         * Rebuilds state from a save by checking fields in a fixed order and calling disable at
         * the first violation, so a bad save ends with no active identity and a Long.MAX_VALUE
         * cooldown rather than partly loaded state.
         */
        @Override
        public void func_76184_a(CompoundNBT nbt) {
                // Starts from defaults so fields absent from the save, such as the policy block of
                // a schema-1 save, never keep values from earlier state.
                resetFields();
                // A missing or non-numeric schema version is treated as unreadable, not as a fresh
                // world.
                if (nbt == null || !nbt.func_150297_b("SchemaVersion", TAG_NUMBER)) {
                        disable("Kurama world-boss save has no schema version.");
                        return;
                }
                int schema = nbt.func_74762_e("SchemaVersion");
                // Only schemas 1 and 2 are accepted; schema 1 has no policy fields and is read
                // without them.
                if (schema != LEGACY_SCHEMA_VERSION && schema != SCHEMA_VERSION) {
                        disable("Unsupported Kurama world-boss schema " + schema + ".");
                        return;
                }
                // A save written while disabled stays disabled with its stored reason; a blank
                // reason falls back to disable's default text.
                if (nbt.func_74767_n("Disabled")) {
                        disable(nbt.func_74779_i("DisabledReason"));
                        return;
                }
                // The cooldown must be a non-negative number and is required even when an
                // encounter is active.
                if (!nbt.func_150297_b("NextRespawnTick", TAG_NUMBER) || nbt.func_74763_f("NextRespawnTick") < 0L) {
                        disable("Kurama world-boss cooldown is missing or invalid.");
                        return;
                }
                nextRespawnTick = nbt.func_74763_f("NextRespawnTick");

                // Each UUID is checked twice, as a complete UUID and as a raw key, so a key stored
                // in another form counts as malformed rather than absent.
                boolean hasGeneration = nbt.func_186855_b("ActiveGeneration");
                boolean hasEntity = nbt.func_186855_b("ActiveEntity");
                if (hasGeneration != hasEntity
                                || hasMalformedUuid(nbt, "ActiveGeneration", hasGeneration)
                                || hasMalformedUuid(nbt, "ActiveEntity", hasEntity)) {
                        disable("Kurama world-boss active identity is incomplete.");
                        return;
                }
                if (hasGeneration) {
                        // An active encounter must have a zero cooldown, matching what
                        // beginEncounter writes; any other value mixes an open encounter with a
                        // respawn wait.
                        if (nextRespawnTick != 0L) {
                                disable("Active Kurama world-boss save also has a respawn cooldown.");
                                return;
                        }
                        activeGenerationId = nbt.func_186857_a("ActiveGeneration");
                        activeEntityId = nbt.func_186857_a("ActiveEntity");
                        // Missing time is optional; when absent the actor stays at -1, not
                        // missing.
                        if (nbt.func_150297_b("MissingSinceTick", TAG_NUMBER)) {
                                long missing = nbt.func_74763_f("MissingSinceTick");
                                if (missing < 0L) {
                                        disable("Kurama world-boss missing-actor time is invalid.");
                                        return;
                                }
                                missingSinceTick = missing;
                        }
                        // A snapshot key of the wrong type quarantines the save instead of being
                        // ignored.
                        if (nbt.func_74764_b("ActiveActorSnapshot")
                                        && !nbt.func_150297_b("ActiveActorSnapshot", 10)) {
                                disable("Kurama world-boss recovery snapshot has the wrong tag type.");
                                return;
                        }
                        if (nbt.func_150297_b("ActiveActorSnapshot", 10)) {
                                // The copy is validated against the generation just read, so a
                                // snapshot from another generation quarantines the save.
                                CompoundNBT snapshot = nbt.func_74775_l("ActiveActorSnapshot").func_74737_b();
                                if (!isValidActorSnapshot(snapshot, activeGenerationId)) {
                                        disable("Kurama world-boss recovery snapshot is invalid.");
                                        return;
                                }
                                activeActorSnapshot = snapshot;
                        }
                } else if (nbt.func_150297_b("MissingSinceTick", TAG_NUMBER)) {
                        disable("Kurama world-boss save tracks a missing actor without an active encounter.");
                        return;
                } else if (nbt.func_74764_b("ActiveActorSnapshot")) {
                        disable("Kurama world-boss save has a recovery snapshot without an active encounter.");
                        return;
                }
                // Completed and terminal ids are optional but must be well-formed when present;
                // they are read for both active and idle saves.
                boolean hasCompletedGeneration = nbt.func_186855_b("LastCompletedGeneration");
                if (hasMalformedUuid(nbt, "LastCompletedGeneration", hasCompletedGeneration)) {
                        disable("Kurama world-boss completed generation is malformed.");
                        return;
                }
                if (hasCompletedGeneration) {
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
                // Policy state is required from schema 2 on; schema-1 saves keep policyDisabled
                // false from resetFields and are written back as schema 2.
                if (schema >= SCHEMA_VERSION) {
                        if (!nbt.func_150297_b("PolicyDisabled", 1)) {
                                disable("Kurama world-boss save has no progression-policy state.");
                                return;
                        }
                        policyDisabled = nbt.func_74767_n("PolicyDisabled");
                        // A policy-disabled save needs a non-negative disable tick, and its
                        // cancellation receipt, if the key exists, must be a valid UUID.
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
                                // Only two policy states are accepted: an active encounter whose
                                // receipt equals the active generation, or an idle lifecycle with
                                // no receipt and a Long.MAX_VALUE cooldown, which is how
                                // completeProgressionPolicyCancellation and
                                // finishProgressionPolicyDisableWithoutEncounter leave it.
                                if (hasActiveEncounter()) {
                                        if (policyPendingCancellationId == null
                                                        || !policyPendingCancellationId.equals(activeGenerationId)) {
                                                disable("Policy-disabled Kurama authority has no matching cancellation receipt.");
                                                return;
                                        }
                                } else if (policyPendingCancellationId != null
                                                || nextRespawnTick != Long.MAX_VALUE) {
                                        disable("Completed Kurama policy disable is not terminal.");
                                        return;
                                }
                        }
                }
        }

        /**
         * Always writes schema 2, the cooldown and both flags, and writes optional fields only
         * when set, so load's presence checks see the same shape; a disabled instance has no
         * identities and saves as Disabled with its reason and a Long.MAX_VALUE cooldown.
         */
        @Override
        public CompoundNBT func_189551_b(CompoundNBT nbt) {
                nbt.func_74768_a("SchemaVersion", SCHEMA_VERSION);
                nbt.func_74772_a("NextRespawnTick", nextRespawnTick);
                nbt.func_74757_a("Disabled", disabled);
                nbt.func_74757_a("PolicyDisabled", policyDisabled);
                if (policyDisabled) {
                        nbt.func_74772_a("PolicyDisabledSinceTick", policyDisabledSinceTick);
                        if (policyPendingCancellationId != null) {
                                nbt.func_186854_a("PolicyPendingCancellation", policyPendingCancellationId);
                        }
                }
                if (disabled) {
                        nbt.func_74778_a("DisabledReason", disabledReason);
                }
                // Identity and the fields that depend on it are written only as a complete pair,
                // matching load's rule that both or neither appear.
                if (activeGenerationId != null && activeEntityId != null) {
                        nbt.func_186854_a("ActiveGeneration", activeGenerationId);
                        nbt.func_186854_a("ActiveEntity", activeEntityId);
                        if (missingSinceTick >= 0L) {
                                nbt.func_74772_a("MissingSinceTick", missingSinceTick);
                        }
                        if (activeActorSnapshot != null) {
                                nbt.func_218657_a("ActiveActorSnapshot", activeActorSnapshot.func_74737_b());
                        }
                }
                if (lastTerminalEncounterId != null) {
                        nbt.func_186854_a("LastTerminalEncounter", lastTerminalEncounterId);
                }
                if (lastCompletedGenerationId != null) {
                        nbt.func_186854_a("LastCompletedGeneration", lastCompletedGenerationId);
                }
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

        @Nullable public UUID getActiveGenerationId() { return activeGenerationId; }
        @Nullable public UUID getActiveEntityId() { return activeEntityId; }
        public long getNextRespawnTick() { return nextRespawnTick; }
        public long getMissingSinceTick() { return missingSinceTick; }
        /**
         * Returns a copy, so callers cannot change the stored snapshot except through
         * updateActorSnapshot.
         */
        @Nullable public CompoundNBT getActiveActorSnapshot() {
                return activeActorSnapshot == null ? null : activeActorSnapshot.func_74737_b();
        }
        @Nullable public UUID getLastTerminalEncounterId() { return lastTerminalEncounterId; }
        @Nullable public UUID getLastCompletedGenerationId() { return lastCompletedGenerationId; }

        /**
         * Null never matches, even when no generation has been completed yet.
         */
        public boolean hasCompletedGeneration(UUID generationId) {
                return generationId != null && generationId.equals(lastCompletedGenerationId);
        }

        public boolean hasProcessedTerminal(UUID encounterId) {
                return encounterId != null && encounterId.equals(lastTerminalEncounterId);
        }

        /**
         * Overwrites any previous identity, snapshot and missing time, and sets the cooldown to 0
         * as load expects of an active save.
         */
        public void beginEncounter(UUID generationId, UUID entityId) {
                requireEnabled();
                if (generationId == null || entityId == null) {
                        throw new IllegalArgumentException("Kurama world-boss identity cannot be null.");
                }
                activeGenerationId = generationId;
                activeEntityId = entityId;
                activeActorSnapshot = null;
                nextRespawnTick = 0L;
                missingSinceTick = -1L;
                func_76185_a();
        }

        /**
         * Same as the two-argument form but stores a copy of the snapshot; validation runs before
         * any field changes, so a rejected snapshot leaves state as it was.
         */
        public void beginEncounter(UUID generationId, UUID entityId, CompoundNBT snapshot) {
                requireEnabled();
                if (generationId == null || entityId == null) {
                        throw new IllegalArgumentException("Kurama world-boss identity cannot be null.");
                }
                if (!isValidActorSnapshot(snapshot, generationId)) {
                        throw new IllegalArgumentException(
                                        "Kurama recovery snapshot is malformed or belongs to another generation.");
                }
                activeGenerationId = generationId;
                activeEntityId = entityId;
                activeActorSnapshot = snapshot.func_74737_b();
                nextRespawnTick = 0L;
                missingSinceTick = -1L;
                func_76185_a();
        }

        /**
         * Replaces the entity id of the current generation and clears missing time while keeping
         * the snapshot; a different or absent active generation throws.
         */
        public void bindRecoveredEntity(UUID generationId, UUID entityId) {
                requireEnabled();
                if (generationId == null || entityId == null || activeGenerationId == null
                                || !activeGenerationId.equals(generationId)) {
                        throw new IllegalArgumentException(
                                        "Recovered Kurama actor does not match the active generation.");
                }
                activeEntityId = entityId;
                missingSinceTick = -1L;
                func_76185_a();
        }

        /**
         * Both ids must match the active encounter and the snapshot must validate before anything
         * is stored.
         */
        public void updateActorSnapshot(UUID generationId, UUID entityId, CompoundNBT snapshot) {
                requireEnabled();
                if (generationId == null || entityId == null
                                || !generationId.equals(activeGenerationId)
                                || !entityId.equals(activeEntityId)) {
                        throw new IllegalArgumentException(
                                        "Kurama recovery snapshot does not match the active actor.");
                }
                if (!isValidActorSnapshot(snapshot, generationId)) {
                        throw new IllegalArgumentException(
                                        "Kurama recovery snapshot is malformed or belongs to another generation.");
                }
                CompoundNBT detached = snapshot.func_74737_b();
                // Marks for saving only when the copy differs from the stored snapshot, so
                // repeated identical updates cause no writes.
                if (!detached.equals(activeActorSnapshot)) {
                        activeActorSnapshot = detached;
                        func_76185_a();
                }
        }

        /**
         * Keeps only the first missing tick and ignores calls with no active encounter; negative
         * ticks clamp to 0. Example: marked at 1000, a later call at 1500 keeps 1000.
         */
        public void markMissing(long now) {
                requireEnabled();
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

        /**
         * Negative now or duration clamp to 0. Example: missing since 1000, now 1600, duration 600
         * gives 600 >= 600, so true; with missingSinceTick at -1 it is false.
         */
        public boolean isMissingFor(long now, long duration) {
                return missingSinceTick >= 0L
                                && Math.max(0L, now) - missingSinceTick >= Math.max(0L, duration);
        }

        public void finishEncounter(long respawnTick) {
                finishEncounter(respawnTick, null);
        }

        /**
         * The active generation, if any, becomes the last completed one; identity, snapshot and
         * missing time are cleared, the cooldown clamps negatives to 0, and the terminal id
         * changes only when one is given. It also runs with no active encounter.
         */
        public void finishEncounter(long respawnTick, @Nullable UUID terminalEncounterId) {
                requireEnabled();
                if (activeGenerationId != null) {
                        lastCompletedGenerationId = activeGenerationId;
                }
                activeGenerationId = null;
                activeEntityId = null;
                activeActorSnapshot = null;
                missingSinceTick = -1L;
                nextRespawnTick = Math.max(0L, respawnTick);
                if (terminalEncounterId != null) {
                        lastTerminalEncounterId = terminalEncounterId;
                }
                func_76185_a();
        }

        /**
         * Only allowed while idle, and the cooldown can only grow. Example: stored 5000 with
         * respawnTick 3000 keeps 5000, while 8000 replaces it.
         */
        public void recordTerminalCooldown(UUID terminalEncounterId, long respawnTick) {
                requireEnabled();
                if (hasActiveEncounter()) {
                        throw new IllegalStateException(
                                        "Active Kurama encounter must be finished, not assigned a cooldown.");
                }
                if (terminalEncounterId == null) {
                        throw new IllegalArgumentException("Kurama reward terminal identity cannot be null.");
                }
                lastTerminalEncounterId = terminalEncounterId;
                nextRespawnTick = Math.max(nextRespawnTick, Math.max(0L, respawnTick));
                func_76185_a();
        }

        /**
         * Skips requireEnabled and does nothing if either flag is already set. An active encounter
         * keeps running with its generation as the pending receipt; with none, the cooldown
         * becomes Long.MAX_VALUE. After this, requireEnabled blocks finishEncounter and the other
         * lifecycle methods.
         */
        public void requestProgressionPolicyDisable(long now) {
                if (disabled || policyDisabled) {
                        return;
                }
                policyDisabled = true;
                policyDisabledSinceTick = Math.max(0L, now);
                if (hasActiveEncounter()) {
                        policyPendingCancellationId = activeGenerationId;
                } else {
                        nextRespawnTick = Long.MAX_VALUE;
                }
                func_76185_a();
        }

        /**
         * Under policy shutdown this is the only way to close an encounter, and the id must equal
         * the pending receipt; it clears the encounter as finishEncounter does, leaves the
         * terminal id alone and sets the cooldown to Long.MAX_VALUE.
         */
        public void completeProgressionPolicyCancellation(UUID encounterId) {
                if (!policyDisabled || encounterId == null || policyPendingCancellationId == null
                                || !encounterId.equals(policyPendingCancellationId)) {
                        throw new IllegalArgumentException(
                                        "Kurama policy cancellation does not match pending authority.");
                }
                if (activeGenerationId != null) {
                        lastCompletedGenerationId = activeGenerationId;
                }
                activeGenerationId = null;
                activeEntityId = null;
                activeActorSnapshot = null;
                missingSinceTick = -1L;
                policyPendingCancellationId = null;
                nextRespawnTick = Long.MAX_VALUE;
                func_76185_a();
        }

        /**
         * Finishes policy shutdown while idle, entering it first if not yet requested; throws
         * while an encounter or receipt is pending, so cancellation must come first. A disabled
         * instance is left as it is.
         */
        public void finishProgressionPolicyDisableWithoutEncounter(long now) {
                if (disabled) {
                        return;
                }
                if (hasActiveEncounter() || policyPendingCancellationId != null) {
                        throw new IllegalStateException(
                                        "Active Kurama authority must be cancelled before policy completion.");
                }
                if (!policyDisabled) {
                        policyDisabled = true;
                        policyDisabledSinceTick = Math.max(0L, now);
                }
                nextRespawnTick = Long.MAX_VALUE;
                func_76185_a();
        }

        /**
         * Clears every identity and policy field, sets the cooldown to Long.MAX_VALUE, and stores
         * a trimmed, length-capped reason.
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
                String resolved = reason == null || reason.trim().isEmpty()
                                ? "Kurama world-boss lifecycle was disabled by invalid saved state."
                                : reason.trim();
                // Example: a 300-character reason keeps its first 256 characters.
                disabledReason = resolved.length() > MAX_DISABLED_REASON_LENGTH
                                ? resolved.substring(0, MAX_DISABLED_REASON_LENGTH)
                                : resolved;
                func_76185_a();
        }

        /**
         * Any server world resolves to the overworld's store, so all dimensions share one
         * instance; the supplier counts how often it runs during this lookup.
         */
        public static KuramaWorldBossSavedData get(ServerWorld world) {
                if (world == null || world.func_73046_m() == null) {
                        throw new IllegalArgumentException("Kurama world-boss data requires a server world.");
                }
                MinecraftServer server = world.func_73046_m();
                ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
                if (overworld == null) {
                        throw new IllegalStateException("Kurama world-boss data requires the overworld.");
                }
                int[] constructionCount = {0};
                KuramaWorldBossSavedData data = overworld.func_217481_x().func_215752_a(() -> {
                        constructionCount[0]++;
                        return new KuramaWorldBossSavedData();
                }, DATA_NAME);
                return failClosedAfterLoad(data, constructionCount[0]);
        }

        /**
         * A count of 0 or 1 returns the data unchanged; above 1 the supplier ran more than once in
         * one lookup, which the code treats as an unreadable save and disables unless already
         * disabled.
         */
        static KuramaWorldBossSavedData failClosedAfterLoad(
                        KuramaWorldBossSavedData data, int constructionCount) {
                if (data == null) {
                        throw new IllegalStateException("Kurama world-boss saved data could not be created.");
                }
                if (constructionCount > 1 && !data.isDisabled()) {
                        data.disable("Kurama world-boss save could not be read; lifecycle remains quarantined.");
                }
                return data;
        }

        /**
         * True when the raw key's presence disagrees with the complete-UUID check, e.g. key
         * present but not a complete UUID; both absent gives false.
         */
        private static boolean hasMalformedUuid(CompoundNBT nbt, String key, boolean hasCompleteUuid) {
                return nbt.func_74764_b(key) != hasCompleteUuid;
        }

        private static boolean isValidActorSnapshot(@Nullable CompoundNBT snapshot, @Nullable UUID generationId) {
                return KuramaBossEntity.isValidWorldBossRecoverySnapshot(snapshot, generationId);
        }

        /**
         * The policy message is used whenever policyDisabled is set; otherwise the stored disable
         * reason is appended.
         */
        private void requireEnabled() {
                if (disabled || policyDisabled) {
                        throw new IllegalStateException(policyDisabled
                                        ? "Kurama boss spawning is disabled by progression policy."
                                        : "Kurama world-boss lifecycle is disabled: " + disabledReason);
                }
        }

        /**
         * Defaults match a freshly constructed instance: enabled, no identities, cooldown 0 and
         * both tick markers at -1.
         */
        private void resetFields() {
                activeGenerationId = null;
                activeEntityId = null;
                activeActorSnapshot = null;
                lastCompletedGenerationId = null;
                lastTerminalEncounterId = null;
                nextRespawnTick = 0L;
                missingSinceTick = -1L;
                disabled = false;
                disabledReason = "";
                policyDisabled = false;
                policyDisabledSinceTick = -1L;
                policyPendingCancellationId = null;
        }
}
