/*
 * Holds the mutable state of one mining facility: its identity, owner, resource, tier and health,
 * lifecycle, two counters, and the production, raid and loot sub-states. create starts a new
 * facility and validates it. The restore overloads rebuild one without validating, and two of them
 * derive the lifecycle from health. validate ties the fields together: awaiting repair needs a
 * fully settled defeat, and zero health while operational is allowed only inside an unresolved
 * vulnerable raid. revision rises on an upgrade or an owner change, and tierEpoch rises on each
 * real tier change.
 */
package net.mcreator.iceeramen.systems.facilities;

import java.util.UUID;

public final class MiningFacilityDomainState {
    private final UUID facilityId;
    private final String ownerVillageId;
    private final UUID placerId;
    private final MiningFacilityResource resource;
    private MiningFacilityTier tier;
    private double health;
    private MiningFacilityLifecycleState lifecycleState;
    /**
     * Raised by incrementRevision and by withOwnerIdentity when the owner actually changes; both
     * use Math.addExact, so overflow throws instead of wrapping.
     */
    private long revision;
    /**
     * Rises only when setTier receives a tier different from the current one.
     */
    private long tierEpoch;
    private final MiningFacilityProductionState productionState;
    private final MiningFacilityRaidState raidState;
    private final MiningFacilityLootContributions lootContributions;

    private MiningFacilityDomainState(UUID facilityId, String ownerVillageId, UUID placerId,
            MiningFacilityResource resource, MiningFacilityTier tier, double health,
            MiningFacilityLifecycleState lifecycleState, long revision, long tierEpoch,
            MiningFacilityProductionState productionState, MiningFacilityRaidState raidState,
            MiningFacilityLootContributions lootContributions) {
        this.facilityId = facilityId;
        // Canonicalized here, so every construction path, including restore and copy, stores the
        // canonical form that validate then checks.
        this.ownerVillageId = MiningFacilityOwnership.canonicalizeStateIdentity(ownerVillageId);
        this.placerId = placerId;
        this.resource = resource;
        this.tier = tier;
        this.health = health;
        this.lifecycleState = lifecycleState;
        this.revision = revision;
        this.tierEpoch = tierEpoch;
        this.productionState = productionState;
        this.raidState = raidState;
        this.lootContributions = lootContributions;
    }

    /**
     * Starts at TIER_I with that tier's maximum health, OPERATIONAL, revision and epoch at 0,
     * fresh production and raid states seeded with initialGameTick, and no loot. validate runs
     * before the state is returned, so bad arguments throw IllegalStateException.
     */
    public static MiningFacilityDomainState create(
            UUID facilityId, String ownerVillageId, UUID placerId, MiningFacilityResource resource, long initialGameTick) {
        MiningFacilityDomainState state = new MiningFacilityDomainState(
                facilityId,
                ownerVillageId,
                placerId,
                resource,
                MiningFacilityTier.TIER_I,
                MiningFacilityBalance.stats(MiningFacilityTier.TIER_I).getMaximumHealth(),
                MiningFacilityLifecycleState.OPERATIONAL,
                0L,
                0L,
                MiningFacilityProductionState.create(initialGameTick),
                MiningFacilityRaidState.create(initialGameTick),
                new MiningFacilityLootContributions());
        state.validate();
        return state;
    }

    static MiningFacilityDomainState restore(UUID facilityId, String ownerVillageId, UUID placerId,
            MiningFacilityResource resource, MiningFacilityTier tier, double health, long revision,
            MiningFacilityProductionState productionState, MiningFacilityRaidState raidState,
            MiningFacilityLootContributions lootContributions) {
        // Health of 0 or less gives AWAITING_REPAIR and anything higher gives OPERATIONAL;
        // tierEpoch is 0 in this overload.
        return restore(facilityId, ownerVillageId, placerId, resource, tier, health,
                health <= 0.0D
                        ? MiningFacilityLifecycleState.AWAITING_REPAIR
                        : MiningFacilityLifecycleState.OPERATIONAL,
                revision, 0L, productionState, raidState, lootContributions);
    }

    static MiningFacilityDomainState restore(UUID facilityId, String ownerVillageId, UUID placerId,
            MiningFacilityResource resource, MiningFacilityTier tier, double health, long revision,
            long tierEpoch,
            MiningFacilityProductionState productionState, MiningFacilityRaidState raidState,
            MiningFacilityLootContributions lootContributions) {
        return restore(facilityId, ownerVillageId, placerId, resource, tier, health,
                health <= 0.0D
                        ? MiningFacilityLifecycleState.AWAITING_REPAIR
                        : MiningFacilityLifecycleState.OPERATIONAL,
                revision, tierEpoch, productionState, raidState, lootContributions);
    }

    /**
     * Used by copy and withOwnerIdentity. It never validates, so callers that need the invariants
     * must call validate themselves.
     */
    static MiningFacilityDomainState restore(UUID facilityId, String ownerVillageId, UUID placerId,
            MiningFacilityResource resource, MiningFacilityTier tier, double health,
            MiningFacilityLifecycleState lifecycleState, long revision, long tierEpoch,
            MiningFacilityProductionState productionState, MiningFacilityRaidState raidState,
            MiningFacilityLootContributions lootContributions) {
        return new MiningFacilityDomainState(facilityId, ownerVillageId, placerId, resource, tier, health,
                lifecycleState, revision, tierEpoch, productionState, raidState, lootContributions);
    }

    public UUID getFacilityId() {
        return facilityId;
    }

    public String getOwnerVillageId() {
        return ownerVillageId;
    }

    public UUID getPlacerId() {
        return placerId;
    }

    public MiningFacilityResource getResource() {
        return resource;
    }

    public MiningFacilityTier getTier() {
        return tier;
    }

    public double getHealth() {
        return health;
    }

    public double getMaximumHealth() {
        // Read from the current tier on every call rather than stored, so setTier changes it at
        // once.
        return MiningFacilityBalance.stats(tier).getMaximumHealth();
    }

    public MiningFacilityLifecycleState getLifecycleState() {
        return lifecycleState;
    }

    public boolean isAwaitingRepair() {
        return lifecycleState == MiningFacilityLifecycleState.AWAITING_REPAIR;
    }

    /** Returns the settled raid generation for defeat, or {@code -1} when not awaiting repair. */
    public long getAwaitingRepairGeneration() {
        return isAwaitingRepair() ? raidState.getLastResolvedRaidGeneration() : -1L;
    }

    public long getRevision() {
        return revision;
    }

    public long getTierEpoch() {
        return tierEpoch;
    }

    public MiningFacilityProductionState getProductionState() {
        return productionState;
    }

    public MiningFacilityRaidState getRaidState() {
        return raidState;
    }

    public MiningFacilityLootContributions getLootContributions() {
        return lootContributions;
    }

    /**
     * Health rises by the gap between the two tiers' maxima, capped at the new maximum: 300 health
     * going from a maximum of 500 to 800 ends at 600.
     */
    public MiningFacilityTier upgradeToNextTier() {
        if (isAwaitingRepair()) {
            throw new IllegalStateException("A disabled facility must be repaired before it can be upgraded.");
        }
        if (raidState.getPhase().locksManagement()) {
            throw new IllegalStateException("A facility cannot be upgraded during an active raid.");
        }
        MiningFacilityTier source = tier;
        MiningFacilityTier target = source.nextTier();
        double maximumIncrease = MiningFacilityBalance.stats(target).getMaximumHealth()
                - MiningFacilityBalance.stats(source).getMaximumHealth();
        // setTier comes before the health line so that getMaximumHealth already reports the new
        // tier's cap.
        setTier(target);
        health = Math.min(getMaximumHealth(), health + maximumIncrease);
        incrementRevision();
        validate();
        return target;
    }

    public MiningFacilityDomainState copy() {
        // The three sub-states are copied with their own copy methods; revision and tierEpoch
        // carry over unchanged.
        return restore(facilityId, ownerVillageId, placerId, resource, tier, health, lifecycleState, revision, tierEpoch,
                productionState.copy(), raidState.copy(), lootContributions.copy());
    }

    /**
     * Never changes this instance. It returns a plain copy with the same revision when the
     * canonical id already matches; otherwise it returns a validated copy with the new owner and
     * revision plus one. It throws during a management-locking raid phase or for an invalid id.
     */
    MiningFacilityDomainState withOwnerIdentity(String ownerIdentity) {
        if (raidState.getPhase().locksManagement()) {
            throw new IllegalStateException("A facility cannot be reassigned during an active raid.");
        }
        String canonical = MiningFacilityOwnership.canonicalizeStateIdentity(ownerIdentity);
        if (!MiningFacilityOwnership.isValidStateIdentity(canonical)) {
            throw new IllegalArgumentException("A valid facility owner identity is required.");
        }
        if (ownerVillageId.equals(canonical)) {
            return copy();
        }
        MiningFacilityDomainState replacement = restore(facilityId, canonical, placerId, resource, tier, health,
                lifecycleState, Math.addExact(revision, 1L), tierEpoch, productionState.copy(),
                raidState.copy(), lootContributions.copy());
        replacement.validate();
        return replacement;
    }

    public void validate() {
        if (facilityId == null || placerId == null || resource == null || tier == null || productionState == null
                || raidState == null || lootContributions == null || lifecycleState == null) {
            throw new IllegalStateException("Mining facility domain state is missing required identity or components.");
        }
        // A personal owner identity must encode the placer: the player id taken from it has to
        // equal placerId.
        if (!MiningFacilityOwnership.isValidStateIdentity(ownerVillageId)
                || (MiningFacilityOwnership.isPersonal(ownerVillageId)
                        && !placerId.equals(MiningFacilityOwnership.personalPlayerId(ownerVillageId)))) {
            throw new IllegalStateException("Mining facility owner village or player identity is invalid.");
        }
        // Health must be finite and within 0..maximum for the current tier; NaN fails isFinite.
        if (!Double.isFinite(health) || health < 0.0D || health > getMaximumHealth() || revision < 0L
                || tierEpoch < 0L) {
            throw new IllegalStateException("Mining facility health or revision is invalid.");
        }
        productionState.validate(resource, tier);
        raidState.validate();
        lootContributions.validate();
        // A settled defeat means health exactly 0, the raid back to IDLE with its last resolved
        // generation equal to the current one, and no loot contributions left.
        if (isAwaitingRepair()) {
            if (health != 0.0D
                    || raidState.getPhase() != MiningFacilityRaidPhase.IDLE
                    || raidState.getLastResolvedRaidGeneration() != raidState.getRaidGeneration()
                    || !lootContributions.isEmpty()) {
                throw new IllegalStateException("A facility awaiting repair has inconsistent defeat state.");
            }
        } else if (health <= 0.0D
                && (raidState.getPhase() != MiningFacilityRaidPhase.VULNERABLE
                        || raidState.getLastResolvedRaidGeneration() == raidState.getRaidGeneration())) {
            // Reached by an operational facility at zero health, unless its raid is VULNERABLE and
            // the current generation is still unresolved, which is the only time that combination
            // is allowed.
            throw new IllegalStateException(
                    "Zero-health operational facilities must be awaiting unresolved raid settlement.");
        }
        // Damage contributions may exist only while a raid is in a phase other than IDLE.
        if (raidState.getPhase() == MiningFacilityRaidPhase.IDLE && !lootContributions.isEmpty()) {
            throw new IllegalStateException("Idle mining facilities cannot retain raid damage contributions.");
        }
    }

    void setTier(MiningFacilityTier value) {
        if (value == null) {
            throw new IllegalArgumentException("Mining facility tier is required.");
        }
        if (tier != value) {
            // addExact makes an overflow throw instead of wrapping to a negative value that
            // validate would reject.
            tierEpoch = Math.addExact(tierEpoch, 1L);
        }
        tier = value;
    }

    /**
     * Nothing is checked here; the range is enforced only the next time validate runs.
     */
    void setHealth(double value) {
        health = value;
    }

    void setLifecycleState(MiningFacilityLifecycleState value) {
        if (value == null) {
            throw new IllegalArgumentException("Mining facility lifecycle state is required.");
        }
        lifecycleState = value;
    }

    void incrementRevision() {
        // Throws ArithmeticException at Long.MAX_VALUE instead of wrapping into the negative range
        // that validate rejects.
        revision = Math.addExact(revision, 1L);
    }
}
