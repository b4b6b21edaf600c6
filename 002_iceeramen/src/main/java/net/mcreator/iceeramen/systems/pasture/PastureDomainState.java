/*
 * Holds the mutable state of one pasture facility: owner and placer identities, tier, chosen
 * species, health, lifecycle mode, defense components and the production, raid and loot
 * sub-states. Instances come from create for a fresh pasture or from the two restore overloads.
 * Public mutators check the management lock, bump counters and end with validate, which enforces
 * cross-field rules linking health, lifecycle, raid phase and loot contributions. The
 * package-private setters and reconstruction methods neither bump revision nor validate on their
 * own. copy and withOwnerIdentity call copy on each component rather than sharing them.
 */
package net.mcreator.iceeramen.systems.pasture;

import java.util.UUID;

import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseRuntimeState;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;

/**
 * Pasture facility domain state.
 *
 * <p>The immutable pasture id doubles as the facility id.</p>
 */
public final class PastureDomainState {
	private final UUID pastureId;

	private final String ownerId;
	private final UUID placerId;
	private PastureTier tier;
	private PastureSpecies primarySpecies;
	private double health;
	private PastureLifecycleState lifecycleState;
	/**
	 * Holds -1 when no repair deadline is set; validate requires exactly -1 outside
	 * AUTO_RECONSTRUCTING and a non-negative tick inside it.
	 */
	private long automaticReconstructionUntilGameTick;
	private final FacilityDefenseState defenseState;
	private final FacilityDefenseRuntimeState defenseRuntimeState;
	/**
	 * Grows by one on each accepted change made through selectPrimarySpecies, upgradeToNextTier,
	 * markDefenseStateChanged or an owner change.
	 */
	private long revision;
	/**
	 * Changes only in setTier, and only when the tier actually differs.
	 */
	private long tierEpoch;
	/**
	 * Grows on a species change, a tier change and on entering automatic reconstruction.
	 */
	private long livestockGeneration;
	private final PastureProductionState productionState;
	private final PastureRaidState raidState;
	private final PastureLootContributions lootContributions;

	private PastureDomainState(UUID pastureId, String ownerId, UUID placerId, PastureTier tier,
			PastureSpecies primarySpecies, double health, PastureLifecycleState lifecycleState,
			long automaticReconstructionUntilGameTick, FacilityDefenseState defenseState,
			FacilityDefenseRuntimeState defenseRuntimeState, long revision, long tierEpoch,
			long livestockGeneration, PastureProductionState productionState, PastureRaidState raidState,
			PastureLootContributions lootContributions) {
		this.pastureId = pastureId;
		// Canonicalizing here means the equals check in withOwnerIdentity and the personal-owner
		// check in validate compare one form of the identity.
		this.ownerId = PastureOwnership.canonicalizeStateIdentity(ownerId);
		this.placerId = placerId;
		this.tier = tier;
		this.primarySpecies = primarySpecies;
		this.health = health;
		this.lifecycleState = lifecycleState;
		this.automaticReconstructionUntilGameTick = automaticReconstructionUntilGameTick;
		this.defenseState = defenseState;
		this.defenseRuntimeState = defenseRuntimeState;
		this.revision = revision;
		this.tierEpoch = tierEpoch;
		this.livestockGeneration = livestockGeneration;
		this.productionState = productionState;
		this.raidState = raidState;
		this.lootContributions = lootContributions;
	}

	public static PastureDomainState create(UUID pastureId, String ownerId, UUID placerId,
			long initialGameTick) {
		PastureDomainState state = new PastureDomainState(pastureId, ownerId, placerId, PastureTier.TIER_I, null,
				PastureBalance.stats(PastureTier.TIER_I).getMaximumHealth(), PastureLifecycleState.OPERATIONAL, -1L,
				FacilityDefenseState.create(), FacilityDefenseRuntimeState.create(), 0L, 0L, 0L,
				PastureProductionState.create(initialGameTick),
				PastureRaidState.create(initialGameTick), new PastureLootContributions());
		state.validate();
		return state;
	}

	/**
	 * Forces OPERATIONAL, clears the deadline and builds fresh defense states, whatever was saved
	 * for them; it does not validate.
	 */
	static PastureDomainState restore(UUID pastureId, String ownerId, UUID placerId, PastureTier tier,
			PastureSpecies primarySpecies, double health, long revision, long tierEpoch, long livestockGeneration,
			PastureProductionState productionState, PastureRaidState raidState,
			PastureLootContributions lootContributions) {
		return new PastureDomainState(pastureId, ownerId, placerId, tier, primarySpecies, health,
				PastureLifecycleState.OPERATIONAL, -1L, FacilityDefenseState.create(),
				FacilityDefenseRuntimeState.create(), revision, tierEpoch, livestockGeneration,
				productionState, raidState, lootContributions);
	}

	/**
	 * Takes every field as given with no validation; copy and withOwnerIdentity build on it.
	 */
	static PastureDomainState restore(UUID pastureId, String ownerId, UUID placerId, PastureTier tier,
			PastureSpecies primarySpecies, double health, PastureLifecycleState lifecycleState,
			long automaticReconstructionUntilGameTick, FacilityDefenseState defenseState,
			FacilityDefenseRuntimeState defenseRuntimeState, long revision, long tierEpoch,
			long livestockGeneration, PastureProductionState productionState, PastureRaidState raidState,
			PastureLootContributions lootContributions) {
		return new PastureDomainState(pastureId, ownerId, placerId, tier, primarySpecies, health, lifecycleState,
				automaticReconstructionUntilGameTick, defenseState, defenseRuntimeState, revision, tierEpoch,
				livestockGeneration, productionState, raidState, lootContributions);
	}

	/** Unique facility identity; never derived from mutable pasture state. */
	public UUID getPastureId() {
		return pastureId;
	}

	/**
	 * Returns the same UUID as getPastureId.
	 */
	public UUID getFacilityId() {
		return pastureId;
	}

	/** Canonical owner identity: a village identity or a personal owner identity. */
	public String getOwnerId() {
		return ownerId;
	}

	/**
	 * Returns the same canonical identity as getOwnerId, whether it is a village or a personal
	 * identity.
	 */
	public String getOwnerVillageId() {
		return ownerId;
	}

	/** Player who placed the pasture. */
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
	 * Derived from the current tier, so it changes as soon as setTier runs.
	 */
	public double getMaximumHealth() {
		return PastureBalance.stats(tier).getMaximumHealth();
	}

	public PastureLifecycleState getLifecycleState() {
		return lifecycleState;
	}

	public boolean isAutoReconstructing() {
		return lifecycleState == PastureLifecycleState.AUTO_RECONSTRUCTING;
	}

	public long getAutomaticReconstructionUntilGameTick() {
		return automaticReconstructionUntilGameTick;
	}

	public FacilityDefenseState getDefenseState() {
		return defenseState;
	}

	public FacilityDefenseRuntimeState getDefenseRuntimeState() {
		return defenseRuntimeState;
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

	public boolean isSpeciesActive(PastureSpecies species) {
		// False for every species until a primary species is chosen; after that a tier whose stats
		// support both species activates either one.
		return species != null && primarySpecies != null
				&& (species == primarySpecies || PastureBalance.stats(tier).supportsBothSpecies());
	}

	public void selectPrimarySpecies(PastureSpecies species) {
		if (species == null)
			throw new IllegalArgumentException("Pasture species is required.");
		// The lock check runs before the equality check, so reselecting the current species still
		// throws while management is locked.
		if (locksManagement())
			throw new IllegalStateException("Pasture management is locked while the pasture is unavailable.");
		// Reselecting the current species returns without bumping any counter.
		if (primarySpecies == species)
			return;
		primarySpecies = species;
		// Math.addExact throws ArithmeticException instead of wrapping on overflow.
		livestockGeneration = Math.addExact(livestockGeneration, 1L);
		incrementRevision();
		validate();
	}

	public PastureTier upgradeToNextTier() {
		if (locksManagement())
			throw new IllegalStateException("Pasture management is locked while the pasture is unavailable.");
		PastureTier source = tier;
		PastureTier target = source.nextTier();
		// The gap is taken before setTier because getMaximumHealth reads the current tier. For
		// example, with maximums of 100 and 150, health 40 becomes min(150, 90) = 90, so damage
		// taken is kept.
		double increase = PastureBalance.stats(target).getMaximumHealth()
				- PastureBalance.stats(source).getMaximumHealth();
		setTier(target);
		health = Math.min(getMaximumHealth(), health + increase);
		incrementRevision();
		validate();
		return target;
	}

	public PastureDomainState copy() {
		return restore(pastureId, ownerId, placerId, tier, primarySpecies, health, lifecycleState,
				automaticReconstructionUntilGameTick, defenseState.copy(), defenseRuntimeState.copy(), revision,
				tierEpoch, livestockGeneration, productionState.copy(), raidState.copy(), lootContributions.copy());
	}

	/** Returns a copy owned by the given identity; defense runtime state is reset on an owner change. */
	PastureDomainState withOwnerIdentity(String ownerIdentity) {
		// The lock is checked before the new identity is parsed, so a locked pasture throws even
		// for an invalid identity.
		if (locksManagement())
			throw new IllegalStateException("A pasture cannot be reassigned during an active raid.");
		String canonical = PastureOwnership.canonicalizeStateIdentity(ownerIdentity);
		if (!PastureOwnership.isValidStateIdentity(canonical))
			throw new IllegalArgumentException("A valid pasture owner identity is required.");
		// An unchanged owner yields a plain copy with the same revision and defense runtime state.
		if (ownerId.equals(canonical))
			return copy();
		// The replacement has the new owner, a fresh defense runtime state and revision plus one,
		// while this instance is left untouched.
		PastureDomainState replacement = restore(pastureId, canonical, placerId, tier, primarySpecies, health,
				lifecycleState, automaticReconstructionUntilGameTick, defenseState.copy(),
				FacilityDefenseRuntimeState.create(), Math.addExact(revision, 1L),
				tierEpoch, livestockGeneration, productionState.copy(), raidState.copy(), lootContributions.copy());
		replacement.validate();
		return replacement;
	}

	public void validate() {
		// ownerId is checked separately below and primarySpecies may stay null.
		if (pastureId == null || placerId == null || tier == null || lifecycleState == null
				|| defenseState == null || defenseRuntimeState == null
				|| productionState == null || raidState == null || lootContributions == null)
			throw new IllegalStateException("Pasture domain identity/components are incomplete.");
		// A personal owner identity must resolve to the placer's UUID.
		if (!PastureOwnership.isValidStateIdentity(ownerId)
				|| (PastureOwnership.isPersonal(ownerId)
				&& !placerId.equals(PastureOwnership.personalPlayerId(ownerId))))
			throw new IllegalStateException("Pasture owner identity is invalid.");
		// Health must be finite and within zero and the current tier's maximum; -1 is the lowest
		// allowed deadline.
		if (!Double.isFinite(health) || health < 0.0D || health > getMaximumHealth()
				|| automaticReconstructionUntilGameTick < -1L || revision < 0L || tierEpoch < 0L
				|| livestockGeneration < 0L)
			throw new IllegalStateException("Pasture health or generations are invalid.");
		productionState.validate(this);
		raidState.validate();
		lootContributions.validate();
		defenseState.validate(16);
		defenseRuntimeState.validate();
		// Automatic repair requires a defeat that is fully settled: zero health, a tier other than
		// TIER_IV, a deadline, an idle raid whose last resolved generation equals the current one,
		// and no loot contributions.
		if (isAutoReconstructing()) {
			if (health != 0.0D || tier == PastureTier.TIER_IV
					|| automaticReconstructionUntilGameTick < 0L
					|| raidState.getPhase() != PastureRaidPhase.IDLE
					|| raidState.getLastResolvedRaidGeneration() < 0L
					|| raidState.getLastResolvedRaidGeneration() != raidState.getRaidGeneration()
					|| !lootContributions.isEmpty()) {
				throw new IllegalStateException("An automatically repairing pasture has inconsistent defeat state.");
			}
		} else if (automaticReconstructionUntilGameTick != -1L) {
			throw new IllegalStateException("An operational pasture retains an automatic repair deadline.");
		}
		// Contributions may exist only while a raid is active.
		if (raidState.getPhase() == PastureRaidPhase.IDLE && !lootContributions.isEmpty())
			throw new IllegalStateException("Idle pasture cannot retain raid damage contributions.");
	}

	/**
	 * Leaves health and revision alone; upgradeToNextTier supplies both afterward.
	 */
	void setTier(PastureTier value) {
		if (value == null)
			throw new IllegalArgumentException("Pasture tier is required.");
		if (tier != value) {
			tierEpoch = Math.addExact(tierEpoch, 1L);
			livestockGeneration = Math.addExact(livestockGeneration, 1L);
		}
		tier = value;
	}

	/**
	 * No range check; an out-of-range value surfaces at the next validate.
	 */
	void setHealth(double value) {
		health = value;
	}

	void beginAutomaticReconstruction(long deadline) {
		if (deadline < 0L)
			throw new IllegalArgumentException("Pasture automatic-repair deadline cannot be negative.");
		// Repeating the same deadline is a no-op, but a new deadline while already repairing bumps
		// livestockGeneration again.
		if (isAutoReconstructing() && automaticReconstructionUntilGameTick == deadline)
			return;
		lifecycleState = PastureLifecycleState.AUTO_RECONSTRUCTING;
		automaticReconstructionUntilGameTick = deadline;
		livestockGeneration = Math.addExact(livestockGeneration, 1L);
	}

	void completeAutomaticReconstruction(double healthFraction, long protectionUntilGameTick,
			long currentGameTick) {
		if (!isAutoReconstructing() || !Double.isFinite(healthFraction) || healthFraction <= 0.0D
				|| healthFraction > 1.0D || protectionUntilGameTick < 0L || currentGameTick < 0L)
			throw new IllegalArgumentException("Pasture automatic-repair completion is invalid.");
		// Health restarts as a share of the current tier's maximum; a fraction of 0.5 with a
		// maximum of 200 gives 100.
		health = getMaximumHealth() * healthFraction;
		lifecycleState = PastureLifecycleState.OPERATIONAL;
		automaticReconstructionUntilGameTick = -1L;
		// Math.max keeps any longer protection already in place from being shortened.
		raidState.setProtectionUntilGameTick(Math.max(raidState.getProtectionUntilGameTick(),
				protectionUntilGameTick));
		raidState.setLastProcessedGameTick(currentGameTick);
	}

	/**
	 * Moves the deadline without touching livestockGeneration, unlike
	 * beginAutomaticReconstruction.
	 */
	void rebaseAutomaticReconstructionDeadline(long deadline) {
		if (!isAutoReconstructing() || deadline < 0L)
			throw new IllegalArgumentException("Pasture automatic-repair rebase is invalid.");
		automaticReconstructionUntilGameTick = deadline;
	}

	void incrementRevision() {
		revision = Math.addExact(revision, 1L);
	}

	public boolean locksManagement() {
		return isAutoReconstructing() || isResolvedTierOneDestruction()
				|| raidState.getPhase().locksManagement();
	}

	public boolean isProtectedAt(long gameTick) {
		return isAutoReconstructing() || isResolvedTierOneDestruction()
				|| raidState.isProtectedAt(gameTick);
	}

	public boolean isResolvedTierOneDestruction() {
		return lifecycleState == PastureLifecycleState.OPERATIONAL
				&& tier == PastureTier.TIER_I
				&& health == 0.0D
				&& raidState.getPhase() == PastureRaidPhase.IDLE
				&& raidState.getLastResolvedRaidGeneration() >= 0L
				&& raidState.getLastResolvedRaidGeneration() == raidState.getRaidGeneration()
				&& lootContributions.isEmpty();
	}

	public void markDefenseStateChanged() {
		// The defense components are checked before the revision bump; the full validate then
		// checks the whole state.
		defenseState.validate(16);
		defenseRuntimeState.validate();
		incrementRevision();
		validate();
	}
}
