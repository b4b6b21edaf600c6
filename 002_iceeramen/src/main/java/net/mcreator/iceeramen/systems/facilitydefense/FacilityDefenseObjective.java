/*
 * Holds one snapshot of a facility defense: the defended structure, its owner binding, the
 * attacking village and the attempt counters. The constructor rejects incomplete or contradictory
 * input, so every instance holds a valid combination of fields. matchesAttempt lets code holding
 * earlier-captured generation, start tick and village values check that they still describe this
 * same attempt.
 */
package net.mcreator.iceeramen.systems.facilitydefense;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.util.Direction;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;

/**
 * Immutable view of one facility-defense objective.
 *
 * <p>{@link #defenseGeneration}, {@link #attemptStartedAtGameTick} and the attacking village
 * together identify one attempt; {@link #matchesAttempt(long, long, String)} checks a previously
 * captured identity against them.</p>
 */
public final class FacilityDefenseObjective {
    /**
     * Resource domain of the defended facility.
     */
    public enum Kind {
        /**
         * parse matches these serialized names exactly, with case counting.
         */
        MINING("mining"),
        PASTURE("pasture");

        private final String serializedName;

        Kind(String serializedName) {
            this.serializedName = serializedName;
        }

        public String getSerializedName() {
            return serializedName;
        }

        /**
         * Returns null both for a null input and for any string that is not an exact serialized
         * name, so callers must handle null either way.
         */
        @Nullable
        public static Kind parse(String value) {
            if (value == null) {
                return null;
            }
            for (Kind kind : values()) {
                if (kind.serializedName.equals(value)) {
                    return kind;
                }
            }
            return null;
        }
    }

    private final Kind kind;
    private final UUID structureId;
    private final BlockPos root;
    private final Direction facing;
    private final AxisAlignedBB structureBounds;
    private final String ownerIdentity;
    @Nullable private final String attackingVillageId;
    private final long defenseGeneration;
    private final long attemptStartedAtGameTick;
    private final int guardTier;
    @Nullable private final String bossContractId;
    private final boolean active;
    private final long observedAtGameTick;
    /**
     * Unmodifiable copy taken in the constructor; it keeps the caller's iteration order and is
     * unaffected by later changes to the caller's set.
     */
    private final Set<UUID> participants;

    /**
     * Package-private, so instances are created only from this package.
     */
    FacilityDefenseObjective(Kind kind, UUID structureId, BlockPos root, Direction facing,
                             AxisAlignedBB structureBounds, String ownerIdentity,
                             @Nullable String attackingVillageId, long defenseGeneration,
                             long attemptStartedAtGameTick, int guardTier,
                             @Nullable String bossContractId, boolean active,
                             long observedAtGameTick, Set<UUID> participants) {
        // Rejects null references, an empty owner identity, negative generation or ticks, a guard
        // tier below 1 and a facing that fails the axis check. Any of these raises
        // IllegalArgumentException instead of producing a partial view.
        if (kind == null || structureId == null || root == null || facing == null
                || !facing.func_176740_k().func_176722_c() || structureBounds == null
                || ownerIdentity == null || ownerIdentity.isEmpty()
                || defenseGeneration < 0L || attemptStartedAtGameTick < 0L || guardTier < 1
                || observedAtGameTick < 0L || participants == null) {
            throw new IllegalArgumentException("A facility-defense objective view is incomplete.");
        }
        // An active defense must name its attacking village, which is what lets
        // getAttackingVillageId promise a non-empty value while active; an inactive one may have
        // none.
        if (active && (attackingVillageId == null || attackingVillageId.isEmpty())) {
            throw new IllegalArgumentException("An active facility defense requires an attacking village.");
        }
        this.kind = kind;
        this.structureId = structureId;
        this.root = root.func_185334_h();
        this.facing = facing;
        this.structureBounds = structureBounds;
        this.ownerIdentity = ownerIdentity;
        this.attackingVillageId = attackingVillageId;
        this.defenseGeneration = defenseGeneration;
        this.attemptStartedAtGameTick = attemptStartedAtGameTick;
        this.guardTier = guardTier;
        this.bossContractId = bossContractId;
        this.active = active;
        this.observedAtGameTick = observedAtGameTick;
        this.participants = Collections.unmodifiableSet(new LinkedHashSet<>(participants));
    }

    public Kind getKind() {
        return kind;
    }

    public UUID getStructureId() {
        return structureId;
    }

    public BlockPos getRoot() {
        return root;
    }

    public Direction getFacing() {
        return facing;
    }

    public AxisAlignedBB getStructureBounds() {
        return structureBounds;
    }

    /**
     * Opaque owner binding of the defended structure; never null or empty.
     */
    public String getOwnerIdentity() {
        return ownerIdentity;
    }

    /**
     * Guaranteed non-empty while the objective is active; may be null otherwise.
     */
    @Nullable
    public String getAttackingVillageId() {
        return attackingVillageId;
    }

    public long getDefenseGeneration() {
        return defenseGeneration;
    }

    public long getAttemptStartedAtGameTick() {
        return attemptStartedAtGameTick;
    }

    public int getGuardTier() {
        return guardTier;
    }

    @Nullable
    public String getBossContractId() {
        return bossContractId;
    }

    public boolean isActive() {
        return active;
    }

    public long getObservedAtGameTick() {
        return observedAtGameTick;
    }

    public Set<UUID> getParticipants() {
        return participants;
    }

    /**
     * A null id gives false instead of querying the set.
     */
    public boolean hasParticipant(UUID playerId) {
        return playerId != null && participants.contains(playerId);
    }

    /** Whether a previously captured attempt identity still names this exact defense. */
    public boolean matchesAttempt(long generation, long startedAt, String villageId) {
        // All three values must match, and a null attacking village never matches even when
        // villageId is also null. For example, generation 4 and start tick 1200 captured for a
        // village still fail against a later attempt with generation 5.
        return defenseGeneration == generation
                && attemptStartedAtGameTick == startedAt
                && attackingVillageId != null
                && attackingVillageId.equals(villageId);
    }
}
