/*
 * Holds the live state of one pasture: its identity, canonical owner, placer, tier, primary
 * species and health, three counters, and the production, raid and loot sub-states it owns. New
 * pastures come from create and stored ones from restore. The public mutators refuse to run while
 * the raid phase locks management, change their fields, bump revision and then call validate,
 * which throws IllegalStateException when any rule is broken. Species and tier changes also
 * advance livestockGeneration, and tier changes advance tierEpoch. An owner change never alters
 * this instance; withOwnerIdentity returns a separate validated copy.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.UUID;

/**
 * Versioned, cloneable source of truth for one pasture.
 */
public final class PastureDomainState {
    private final UUID pastureId;
    /**
     * Persistent canonical owner: either a personal player identity or a
     * village identity.
     */
    private final String ownerId;
    /**
     * Original placer. It may differ from the current owner after the pasture
     * has been reassigned.
     */
    private final UUID placerId;
    private PastureTier tier;
    private PastureSpecies primarySpecies;
    /**
     * Kept between zero and the current tier's maximum health by validate; setHealth itself does
     * not check this.
     */
    private double health;
    /**
     * Counts accepted changes; each mutator and each owner reassignment bumps it, while copy
     * carries it over unchanged.
     */
    private long revision;
    /**
     * Advances only when setTier receives a tier different from the current one.
     */
    private long tierEpoch;
    /**
     * Advances by one on each primary species change and on each tier change.
     */
    private long livestockGeneration;
    private final PastureProductionState productionState;
    private final PastureRaidState raidState;
    private final PastureLootContributions lootContributions;

    private PastureDomainState(
            UUID pastureId,
            String ownerId,
            UUID placerId,
            PastureTier tier,
            PastureSpecies primarySpecies,
            double health,
            long revision,
            long tierEpoch,
            long livestockGeneration,
            PastureProductionState productionState,
            PastureRaidState raidState,
            PastureLootContributions lootContributions) {
        this.pastureId = pastureId;
        // Canonicalizing here means create, restore, copy and withOwnerIdentity all store the same
        // form, so the equality check in withOwnerIdentity compares like with like.
        this.ownerId = PastureOwnership.canonicalizeStateIdentity(ownerId);
        this.placerId = placerId;
        this.tier = tier;
        this.primarySpecies = primarySpecies;
        this.health = health;
        this.revision = revision;
        this.tierEpoch = tierEpoch;
        this.livestockGeneration = livestockGeneration;
        this.productionState = productionState;
        this.raidState = raidState;
        this.lootContributions = lootContributions;
    }

    /**
     * Starts at TIER_I with no primary species and health at TIER_I's maximum, with all counters
     * at zero and the sub-states started at initialGameTick. Because the species is null,
     * isSpeciesActive returns false for every species until selectPrimarySpecies is called.
     */
    public static PastureDomainState create(UUID pastureId, String ownerId, UUID placerId, long initialGameTick) {
        PastureDomainState state = new PastureDomainState(
                pastureId,
                ownerId,
                placerId,
                PastureTier.TIER_I,
                null,
                PastureBalance.stats(PastureTier.TIER_I).getMaximumHealth(),
                0L,
                0L,
                0L,
                PastureProductionState.create(initialGameTick),
                PastureRaidState.create(initialGameTick),
                new PastureLootContributions());
        state.validate();
        return state;
    }

    /**
     * Rebuilds a state from stored values without calling validate; callers that need the rules
     * checked call validate themselves, as withOwnerIdentity does.
     */
    static PastureDomainState restore(
            UUID pastureId,
            String ownerId,
            UUID placerId,
            PastureTier tier,
            PastureSpecies primarySpecies,
            double health,
            long revision,
            long tierEpoch,
            long livestockGeneration,
            PastureProductionState productionState,
            PastureRaidState raidState,
            PastureLootContributions lootContributions) {
        return new PastureDomainState(
                pastureId,
                ownerId,
                placerId,
                tier,
                primarySpecies,
                health,
                revision,
                tierEpoch,
                livestockGeneration,
                productionState,
                raidState,
                lootContributions);
    }

    public UUID getPastureId() {
        return pastureId;
    }

    /**
     * The facility id and the pasture id are the same value.
     */
    public UUID getFacilityId() {
        return pastureId;
    }

    /** Canonical personal or village owner identity. */
    public String getOwnerId() {
        return ownerId;
    }

    /** Alias of {@link #getOwnerId()}. */
    public String getOwnerVillageId() {
        return ownerId;
    }

    /** Original placer of the pasture. */
    public UUID getPlacerId() {
        return placerId;
    }

    public PastureTier getTier() {
        return tier;
    }

    public PastureSpecies getPrimarySpecies() {
        return primarySpecies;
    }

    public double getHealth() {
        return health;
    }

    /**
     * Derived from the current tier, so it changes as soon as setTier changes the tier.
     */
    public double getMaximumHealth() {
        return PastureBalance.stats(tier).getMaximumHealth();
    }

    public long getRevision() {
        return revision;
    }

    public long getTierEpoch() {
        return tierEpoch;
    }

    public long getLivestockGeneration() {
        return livestockGeneration;
    }

    public PastureProductionState getProductionState() {
        return productionState;
    }

    public PastureRaidState getRaidState() {
        return raidState;
    }

    public PastureLootContributions getLootContributions() {
        return lootContributions;
    }

    /**
     * Only the selected primary species is active, unless the current tier
     * supports both species.
     */
    public boolean isSpeciesActive(PastureSpecies species) {
        if (species == null || primarySpecies == null) {
            return false;
        }
        // Example: with primary species A, asking about A returns true, while asking about B
        // returns true only if the current tier's stats support both species.
        return species == primarySpecies || PastureBalance.stats(tier).supportsBothSpecies();
    }

    public void selectPrimarySpecies(PastureSpecies species) {
        if (species == null) {
            throw new IllegalArgumentException("Pasture species is required.");
        }
        // The lock check runs before the no-op check, so even reselecting the current species
        // throws during a locked raid phase.
        if (raidState.getPhase().locksManagement()) {
            throw new IllegalStateException("Pasture management is locked during a raid.");
        }
        // Reselecting the current species changes nothing: no new generation and no revision bump.
        if (primarySpecies == species) {
            return;
        }
        primarySpecies = species;
        // Changing the species starts a new livestock generation.
        livestockGeneration = Math.addExact(livestockGeneration, 1L);
        incrementRevision();
        validate();
    }

    /**
     * Raises the tier and adds the gained maximum health to the current health,
     * capped at the new maximum.
     */
    public PastureTier upgradeToNextTier() {
        if (raidState.getPhase().locksManagement()) {
            throw new IllegalStateException("Pasture management is locked during a raid.");
        }
        PastureTier source = tier;
        PastureTier target = source.nextTier();
        // The gain is taken before setTier because getMaximumHealth reads the current tier.
        // Example: with maximums of 100 and 150 for the two tiers, health 80 becomes min(150, 130)
        // = 130, while health 120 becomes min(150, 170) = 150.
        double increase = PastureBalance.stats(target).getMaximumHealth() - PastureBalance.stats(source).getMaximumHealth();
        // setTier also advances tierEpoch and livestockGeneration when the tier actually changes.
        setTier(target);
        health = Math.min(getMaximumHealth(), health + increase);
        incrementRevision();
        validate();
        return target;
    }

    /**
     * The sub-states are copied through their own copy methods, and ids and counters, revision
     * included, are carried over as they are; the copy is not validated.
     */
    public PastureDomainState copy() {
        return restore(
                pastureId,
                ownerId,
                placerId,
                tier,
                primarySpecies,
                health,
                revision,
                tierEpoch,
                livestockGeneration,
                productionState.copy(),
                raidState.copy(),
                lootContributions.copy());
    }

    PastureDomainState withOwnerIdentity(String ownerIdentity) {
        if (raidState.getPhase().locksManagement()) {
            throw new IllegalStateException("A pasture cannot be reassigned during an active raid.");
        }
        // Returns a validated copy with the canonical replacement owner; this
        // instance is left unchanged.
        String canonical = PastureOwnership.canonicalizeStateIdentity(ownerIdentity);
        if (!PastureOwnership.isValidStateIdentity(canonical)) {
            throw new IllegalArgumentException("A valid pasture owner identity is required.");
        }
        // Reassigning to the current owner returns a plain copy with the revision unchanged.
        if (ownerId.equals(canonical)) {
            return copy();
        }
        // The replacement carries a revision one higher. Its validate call rejects a personal
        // owner whose player id differs from the placer, so a pasture can become personal only for
        // the player who placed it.
        PastureDomainState replacement = restore(
                pastureId,
                canonical,
                placerId,
                tier,
                primarySpecies,
                health,
                Math.addExact(revision, 1L),
                tierEpoch,
                livestockGeneration,
                productionState.copy(),
                raidState.copy(),
                lootContributions.copy());
        replacement.validate();
        return replacement;
    }

    public void validate() {
        // Null checks come first so the owner and sub-state checks below can dereference these
        // fields.
        if (pastureId == null || placerId == null || tier == null
                || productionState == null || raidState == null || lootContributions == null) {
            throw new IllegalStateException("Pasture domain identity/components are incomplete.");
        }
        // A personal owner must resolve to the placer's id, while a village owner only has to pass
        // the identity check.
        if (!PastureOwnership.isValidStateIdentity(ownerId)
                || (PastureOwnership.isPersonal(ownerId)
                && !placerId.equals(PastureOwnership.personalPlayerId(ownerId)))) {
            throw new IllegalStateException("Pasture owner identity is invalid.");
        }
        // Example: at a tier whose maximum is 100, a health of 100 passes, while 100.5, -1 or NaN
        // fail.
        if (!Double.isFinite(health) || health < 0.0D || health > getMaximumHealth() || revision < 0L
                || tierEpoch < 0L || livestockGeneration < 0L) {
            throw new IllegalStateException("Pasture health or generations are invalid.");
        }
        // The production state receives the whole pasture, so its checks can read the tier and
        // other fields.
        productionState.validate(this);
        raidState.validate();
        lootContributions.validate();
        // A state that is back in IDLE with contributions still recorded fails, so contributions
        // have to be emptied by the time the phase returns to IDLE.
        if (raidState.getPhase() == PastureRaidPhase.IDLE && !lootContributions.isEmpty()) {
            throw new IllegalStateException("Idle pasture cannot retain raid damage contributions.");
        }
    }

    /**
     * Package-private and unvalidated: it neither bumps revision nor fits health to the new
     * maximum, so callers follow it with those steps, as upgradeToNextTier does.
     */
    void setTier(PastureTier value) {
        if (value == null) {
            throw new IllegalArgumentException("Pasture tier is required.");
        }
        if (tier != value) {
            tierEpoch = Math.addExact(tierEpoch, 1L);
            livestockGeneration = Math.addExact(livestockGeneration, 1L);
        }
        tier = value;
    }

    /**
     * Accepts any value; the range is enforced only on the next validate.
     */
    void setHealth(double value) {
        health = value;
    }

    /**
     * Throws ArithmeticException on overflow instead of wrapping.
     */
    void incrementRevision() {
        revision = Math.addExact(revision, 1L);
    }
}
