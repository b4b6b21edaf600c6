/*
 * Persists one clan-wave session record per server, stored on the Overworld so every dimension
 * shares one copy: the active session id, the final boss bound to it, and a rotation index that
 * picks the next bodyguard pair. Callers obtain it through get, open a session with beginSession,
 * may then bind one boss with bindFinalBoss, and end it with clearSession; each change marks the
 * data for saving. Loading and saving both reject a boss without a session and a negative rotation
 * index.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundNBT;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraft.world.storage.WorldSavedData;

public final class EnhancedClanWaveSavedData extends WorldSavedData {
    public static final String DATA_NAME = "iceeramen_enhanced_clan_wave";
    /**
     * Loading throws unless the stored version equals this exact value, so any change to the tag
     * layout must raise it.
     */
    public static final int SCHEMA_VERSION = 1;

    /**
     * NBT type ids for byte and int tags, used by requireTag to check each field's type as well as
     * its presence; booleans are stored as bytes.
     */
    private static final int TAG_BYTE = 1;
    private static final int TAG_INT = 3;

    @Nullable private UUID activeSessionId;
    @Nullable private UUID finalBossEncounterId;
    /**
     * Never negative; beginSession keeps it below the pairCount it was last given, but it may
     * exceed a later, smaller count and is wrapped on use.
     */
    private int nextBodyguardRotationIndex;

    public EnhancedClanWaveSavedData() { super(DATA_NAME); }
    /**
     * Takes and discards a name so the class can also be built from a string; the name is always
     * DATA_NAME.
     */
    public EnhancedClanWaveSavedData(String ignored) { this(); }

    /**
     * Validates everything before assigning any field, so a tag that fails any check throws and
     * leaves the current state as it was. Required tags are checked by type, so a key holding the
     * wrong type counts as missing.
     */
    @Override public void func_76184_a(CompoundNBT nbt) {
        requireTag(nbt, "SchemaVersion", TAG_INT); requireTag(nbt, "NextBodyguardRotationIndex", TAG_INT);
        requireTag(nbt, "HasActiveSession", TAG_BYTE); requireTag(nbt, "HasFinalBossEncounter", TAG_BYTE);
        int version = nbt.func_74762_e("SchemaVersion");
        if (version != SCHEMA_VERSION) throw new IllegalStateException("Enhanced clan wave schema " + version + " is not supported by schema " + SCHEMA_VERSION + ".");
        int rotation = nbt.func_74762_e("NextBodyguardRotationIndex"); if (rotation < 0) throw new IllegalStateException("Enhanced clan wave rotation index cannot be negative.");
        boolean hasSession = nbt.func_74767_n("HasActiveSession"); boolean hasBoss = nbt.func_74767_n("HasFinalBossEncounter");
        UUID session = readOptionalUuid(nbt, "ActiveSessionId", hasSession); UUID boss = readOptionalUuid(nbt, "FinalBossEncounterId", hasBoss);
        if (hasBoss && !hasSession) throw new IllegalStateException("Enhanced clan wave save binds a boss without an active session.");
        activeSessionId = session; finalBossEncounterId = boss; nextBodyguardRotationIndex = rotation;
    }

    /**
     * Runs validateState first, so an inconsistent in-memory state throws instead of being
     * written.
     */
    @Override public CompoundNBT func_189551_b(CompoundNBT nbt) {
        if (nbt == null) throw new IllegalArgumentException("Enhanced clan wave save requires an output tag.");
        validateState(); nbt.func_74768_a("SchemaVersion", SCHEMA_VERSION); nbt.func_74768_a("NextBodyguardRotationIndex", nextBodyguardRotationIndex);
        nbt.func_74757_a("HasActiveSession", activeSessionId != null); nbt.func_74757_a("HasFinalBossEncounter", finalBossEncounterId != null);
        // Removing both UUID keys first matters when the given tag already holds them: a stale id
        // left under a key whose flag is false would make the next load fail in readOptionalUuid.
        nbt.func_82580_o("ActiveSessionId"); nbt.func_82580_o("FinalBossEncounterId");
        if (activeSessionId != null) nbt.func_186854_a("ActiveSessionId", activeSessionId);
        if (finalBossEncounterId != null) nbt.func_186854_a("FinalBossEncounterId", finalBossEncounterId);
        return nbt;
    }

    /**
     * Returns the pair index for the new session. Example: stored index 4 with pairCount 3 gives
     * assigned 1 and stores 2; stored index 2 with pairCount 3 gives assigned 2 and wraps the
     * stored index to 0. Any leftover boss id is cleared.
     */
    public int beginSession(UUID sessionId, int pairCount) {
        UUID next = requireUuid(sessionId, "wave session"); if (pairCount <= 0) throw new IllegalArgumentException("Enhanced clan wave requires at least one bodyguard pair.");
        if (activeSessionId != null) throw new IllegalStateException("Enhanced clan wave session " + activeSessionId + " is already active.");
        // Hand out the current pair and advance the rotation, wrapping at pairCount.
        int assigned = Math.floorMod(nextBodyguardRotationIndex, pairCount); activeSessionId = next; finalBossEncounterId = null;
        nextBodyguardRotationIndex = assigned + 1 == pairCount ? 0 : assigned + 1; func_76185_a(); return assigned;
    }

    /**
     * Only the active session may bind; binding the same boss again returns without marking for
     * saving, while a different boss throws.
     */
    public void bindFinalBoss(UUID sessionId, UUID bossId) {
        requireMatchingSession(sessionId, "final boss binding"); UUID boss = requireUuid(bossId, "final boss binding");
        if (finalBossEncounterId != null) {
            if (finalBossEncounterId.equals(boss)) return;
            throw new IllegalStateException("Enhanced clan wave session already owns final boss " + finalBossEncounterId + ".");
        }
        finalBossEncounterId = boss; func_76185_a();
    }

    /**
     * Returns false and changes nothing when the id is not the active one, so a stale caller
     * cannot end a newer session; a null id throws.
     */
    public boolean clearSession(UUID sessionId) {
        UUID expected = requireUuid(sessionId, "wave session clear"); if (!expected.equals(activeSessionId)) return false;
        activeSessionId = null; finalBossEncounterId = null; func_76185_a(); return true;
    }

    public boolean hasActiveSession() { return activeSessionId != null; }
    @Nullable public UUID getActiveSessionId() { return activeSessionId; }
    @Nullable public UUID getFinalBossEncounterId() { return finalBossEncounterId; }
    public int getNextBodyguardRotationIndex() { return nextBodyguardRotationIndex; }
    public boolean matchesSession(@Nullable UUID sessionId) { return sessionId != null && sessionId.equals(activeSessionId); }
    /**
     * True only when both ids are non-null and match the active session and its bound boss.
     */
    public boolean matchesFinalBoss(@Nullable UUID sessionId, @Nullable UUID bossId) { return matchesSession(sessionId) && bossId != null && bossId.equals(finalBossEncounterId); }

    /**
     * Always reads from the Overworld's storage whatever world is passed, creating an empty
     * instance under DATA_NAME when none exists yet.
     */
    public static EnhancedClanWaveSavedData get(ServerWorld world) {
        if (world == null || world.func_73046_m() == null) throw new IllegalArgumentException("Enhanced clan wave data requires a server world.");
        MinecraftServer server = world.func_73046_m(); ServerWorld overworld = server.func_71218_a(World.field_234918_g_);
        if (overworld == null) throw new IllegalStateException("Enhanced clan wave data requires the Overworld.");
        return overworld.func_217481_x().func_215752_a(EnhancedClanWaveSavedData::new, DATA_NAME);
    }

    private void requireMatchingSession(UUID claimedSessionId, String operation) {
        UUID expected = requireUuid(claimedSessionId, operation); if (!expected.equals(activeSessionId)) throw new IllegalStateException("Enhanced clan wave " + operation + " does not match the active session.");
    }
    private void validateState() {
        if (nextBodyguardRotationIndex < 0) throw new IllegalStateException("Enhanced clan wave rotation index cannot be negative.");
        if (activeSessionId == null && finalBossEncounterId != null) throw new IllegalStateException("Enhanced clan wave final boss has no owning session.");
    }
    // The UUID must be present exactly when its flag says so; when absent, the key must not hold any other value.
    @Nullable private static UUID readOptionalUuid(CompoundNBT nbt, String key, boolean required) {
        // The second check catches a key that exists but does not hold a UUID.
        boolean present = nbt.func_186855_b(key); if (present != required || !present && nbt.func_74764_b(key)) throw new IllegalStateException("Enhanced clan wave save has inconsistent UUID field '" + key + "'.");
        return present ? nbt.func_186857_a(key) : null;
    }
    private static void requireTag(CompoundNBT nbt, String key, int type) {
        if (nbt == null || !nbt.func_150297_b(key, type)) throw new IllegalStateException("Enhanced clan wave save is missing field '" + key + "'.");
    }
    private static UUID requireUuid(@Nullable UUID value, String operation) {
        if (value == null) throw new IllegalArgumentException("Enhanced clan wave " + operation + " requires a UUID."); return value;
    }
}
