package net.mcreator.iceeramen.systems.facilities;

import java.util.UUID;

import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseRuntimeState;
import net.mcreator.iceeramen.systems.facilitydefense.FacilityDefenseState;

/**
 * Getters hand out the live component objects, so changes made through them leave revision
 * untouched unless followed by markDefenseRuntimeChanged, markPurchasedDefenseChanged or
 * incrementRevision. copy calls copy on each component and does not validate. withOwnerIdentity
 * also installs a fresh defense runtime state and adds one to revision. It rejects NPC-managed
 * facilities and raid phases that lock management. In upgradeToNextTier, health rises by the gap
 * between the two tiers' maximums, capped at the new maximum. With maximums of 100 and 150, health
 * 80 becomes 130.
 */
public final class MiningFacilityDomainState{
/**
 * revision counts committed changes, and addExact makes it throw rather than wrap. tierEpoch grows
 * only when setTier actually changes the tier. reconstructionEndsAtGameTick is 0 for no deadline;
 * validate allows a positive value only while awaiting repair or automatically reconstructing, and
 * requires one in the latter. The constructor stores every component reference as given, with no
 * copying or checks. It rewrites the owner through canonicalizeStateIdentity with the resource, so
 * create, restore and copy all store the canonical form. withOwnerIdentity canonicalizes once
 * without the resource and again here.
 */
private final UUID facilityId;private final String ownerVillageId;private final UUID placerId;private final MiningFacilityResource resource;private MiningFacilityTier tier;private double health;private MiningFacilityLifecycleState lifecycleState;private long revision;private long tierEpoch;private final FacilityDefenseState defenseState;private final FacilityDefenseRuntimeState defenseRuntimeState;private long reconstructionEndsAtGameTick;private final MiningFacilityProductionState productionState;private final MiningFacilityRaidState raidState;private final MiningFacilityLootContributions lootContributions;private MiningFacilityDomainState(UUID facilityId,String ownerVillageId,UUID placerId,MiningFacilityResource resource,MiningFacilityTier tier,double health,MiningFacilityLifecycleState lifecycleState,long revision,long tierEpoch,FacilityDefenseState defenseState,FacilityDefenseRuntimeState defenseRuntimeState,long reconstructionEndsAtGameTick,MiningFacilityProductionState productionState,MiningFacilityRaidState raidState,MiningFacilityLootContributions lootContributions){this.facilityId=facilityId;this.placerId=placerId;this.resource=resource;this.ownerVillageId=MiningFacilityOwnership.canonicalizeStateIdentity(resource,ownerVillageId);this.tier=tier;this.health=health;this.lifecycleState=lifecycleState;this.revision=revision;this.tierEpoch=tierEpoch;this.defenseState=defenseState;this.defenseRuntimeState=defenseRuntimeState;this.reconstructionEndsAtGameTick=reconstructionEndsAtGameTick;this.productionState=productionState;this.raidState=raidState;this.lootContributions=lootContributions;}
/**
 * Creates the validated initial state for a newly placed operational mining facility
 * at Tier I with full health.
 */
public static MiningFacilityDomainState create(UUID facilityId,String ownerVillageId,UUID placerId,MiningFacilityResource resource,long initialGameTick){MiningFacilityDomainState s=new MiningFacilityDomainState(facilityId,ownerVillageId,placerId,resource,MiningFacilityTier.TIER_I,MiningFacilityBalance.stats(MiningFacilityTier.TIER_I).getMaximumHealth(),MiningFacilityLifecycleState.OPERATIONAL,0L,0L,FacilityDefenseState.create(),FacilityDefenseRuntimeState.create(),0L,MiningFacilityProductionState.create(initialGameTick),MiningFacilityRaidState.create(initialGameTick),new MiningFacilityLootContributions());s.validate();return s;}
/**
 * Derives the lifecycle from health: any value at or below 0.0 restores as AWAITING_REPAIR,
 * anything above as OPERATIONAL. It fills tier epoch 0, newly created defense states and no
 * reconstruction deadline. A restored health of 0.0 therefore meets validate only if the raid is
 * idle, its last resolved generation equals the current one and loot contributions are empty.
 */
static MiningFacilityDomainState restore(UUID facilityId,String ownerVillageId,UUID placerId,MiningFacilityResource resource,MiningFacilityTier tier,double health,long revision,MiningFacilityProductionState productionState,MiningFacilityRaidState raidState,MiningFacilityLootContributions lootContributions){return restore(facilityId,ownerVillageId,placerId,resource,tier,health,health<=0.0?MiningFacilityLifecycleState.AWAITING_REPAIR:MiningFacilityLifecycleState.OPERATIONAL,revision,0L,FacilityDefenseState.create(),FacilityDefenseRuntimeState.create(),0L,productionState,raidState,lootContributions);}
/**
 * Restores a persisted shape with a tier epoch but no defense state.
 */
static MiningFacilityDomainState restore(UUID facilityId,String ownerVillageId,UUID placerId,MiningFacilityResource resource,MiningFacilityTier tier,double health,long revision,long tierEpoch,MiningFacilityProductionState productionState,MiningFacilityRaidState raidState,MiningFacilityLootContributions lootContributions){return restore(facilityId,ownerVillageId,placerId,resource,tier,health,health<=0.0?MiningFacilityLifecycleState.AWAITING_REPAIR:MiningFacilityLifecycleState.OPERATIONAL,revision,tierEpoch,FacilityDefenseState.create(),FacilityDefenseRuntimeState.create(),0L,productionState,raidState,lootContributions);}
/**
 * Restores a persisted shape with an explicit lifecycle state but no defense state.
 */
static MiningFacilityDomainState restore(UUID facilityId,String ownerVillageId,UUID placerId,MiningFacilityResource resource,MiningFacilityTier tier,double health,MiningFacilityLifecycleState lifecycleState,long revision,long tierEpoch,MiningFacilityProductionState productionState,MiningFacilityRaidState raidState,MiningFacilityLootContributions lootContributions){return restore(facilityId,ownerVillageId,placerId,resource,tier,health,lifecycleState,revision,tierEpoch,FacilityDefenseState.create(),FacilityDefenseRuntimeState.create(),0L,productionState,raidState,lootContributions);}
/**
 * Every other restore overload, copy and withOwnerIdentity end here. The passed components become
 * the instance's own state without copying, so the caller must not keep mutating them. No
 * validation runs, so callers that need a checked state must call validate themselves, as
 * withOwnerIdentity does.
 */
static MiningFacilityDomainState restore(UUID facilityId,String ownerVillageId,UUID placerId,MiningFacilityResource resource,MiningFacilityTier tier,double health,MiningFacilityLifecycleState lifecycleState,long revision,long tierEpoch,FacilityDefenseState defenseState,FacilityDefenseRuntimeState defenseRuntimeState,long reconstructionEndsAtGameTick,MiningFacilityProductionState productionState,MiningFacilityRaidState raidState,MiningFacilityLootContributions lootContributions){return new MiningFacilityDomainState(facilityId,ownerVillageId,placerId,resource,tier,health,lifecycleState,revision,tierEpoch,defenseState,defenseRuntimeState,reconstructionEndsAtGameTick,productionState,raidState,lootContributions);}
/**
 * Identity fields are final, and the owner returned is the canonical form stored by the
 * constructor. In the accessors that follow, getAwaitingRepairGeneration yields the raid's last
 * resolved generation only while awaiting repair, and -1 otherwise. hasFallbackAutoRepairScheduled
 * needs AWAITING_REPAIR and a positive deadline. The migration method validates before and after
 * turning AUTOMATIC_RECONSTRUCTION into AWAITING_REPAIR, clearing the deadline and closing the
 * defense attempt, and leaves revision unchanged. In any other state it returns false and touches
 * nothing.
 */
public UUID getFacilityId(){return facilityId;}public String getOwnerVillageId(){return ownerVillageId;}public UUID getPlacerId(){return placerId;}public MiningFacilityResource getResource(){return resource;}
/**
 * Returns the current tier, which determines the maximum health.
 */
public MiningFacilityTier getTier(){return tier;}public double getHealth(){return health;}public double getMaximumHealth(){return MiningFacilityBalance.stats(tier).getMaximumHealth();}public MiningFacilityLifecycleState getLifecycleState(){return lifecycleState;}public boolean isAwaitingRepair(){return lifecycleState==MiningFacilityLifecycleState.AWAITING_REPAIR;}public boolean isOperational(){return lifecycleState==MiningFacilityLifecycleState.OPERATIONAL;}public long getAwaitingRepairGeneration(){return isAwaitingRepair()?raidState.getLastResolvedRaidGeneration():-1L;}public long getRevision(){return revision;}public long getTierEpoch(){return tierEpoch;}public FacilityDefenseState getDefenseState(){return defenseState;}public FacilityDefenseRuntimeState getDefenseRuntimeState(){return defenseRuntimeState;}public void markDefenseRuntimeChanged(){defenseRuntimeState.validate();incrementRevision();validate();}public void markPurchasedDefenseChanged(){defenseState.validate(16);incrementRevision();validate();}public boolean isAutomaticReconstructionPending(){return lifecycleState==MiningFacilityLifecycleState.AUTOMATIC_RECONSTRUCTION;}
/**
 * True only when the facility is awaiting repair and has a fallback repair deadline.
 */
public boolean hasFallbackAutoRepairScheduled(){return isAwaitingRepair()&&reconstructionEndsAtGameTick>0L;}public boolean isFallbackAutoRepairScheduled(){return hasFallbackAutoRepairScheduled();}public long getReconstructionEndsAtGameTick(){return reconstructionEndsAtGameTick;}boolean migrateLegacyAutomaticReconstructionToAwaitingRepair(){if(!isAutomaticReconstructionPending())return false;validate();lifecycleState=MiningFacilityLifecycleState.AWAITING_REPAIR;reconstructionEndsAtGameTick=0L;defenseRuntimeState.closeAttempt();validate();return true;}public MiningFacilityProductionState getProductionState(){return productionState;}public MiningFacilityRaidState getRaidState(){return raidState;}public MiningFacilityLootContributions getLootContributions(){return lootContributions;}
/**
 * Advances the facility to the next tier and raises its health by the increase
 * in maximum health.
 *
 * @return the newly committed tier
 * @throws IllegalStateException if the facility is not operational or an active
 * raid locks management
 */
public MiningFacilityTier upgradeToNextTier(){if(!isOperational())throw new IllegalStateException("A disabled facility must finish recovery before it can be upgraded.");if(raidState.getPhase().locksManagement())throw new IllegalStateException("A facility cannot be upgraded during an active raid.");MiningFacilityTier source=tier;MiningFacilityTier target=source.nextTier();double maximumIncrease=MiningFacilityBalance.stats(target).getMaximumHealth()-MiningFacilityBalance.stats(source).getMaximumHealth();setTier(target);health=Math.min(getMaximumHealth(),health+maximumIncrease);incrementRevision();validate();return target;}public MiningFacilityDomainState copy(){return restore(facilityId,ownerVillageId,placerId,resource,tier,health,lifecycleState,revision,tierEpoch,defenseState.copy(),defenseRuntimeState.copy(),reconstructionEndsAtGameTick,productionState.copy(),raidState.copy(),lootContributions.copy());}
/**
 * Returns a validated copy assigned to a different facility owner, with a fresh
 * defense runtime state and an incremented revision. An unchanged owner yields
 * a plain copy.
 */
MiningFacilityDomainState withOwnerIdentity(String ownerIdentity){if(MiningFacilityOwnership.isNpcManaged(this))throw new IllegalStateException("A Rain NPC mining facility cannot be reassigned.");if(raidState.getPhase().locksManagement())throw new IllegalStateException("A facility cannot be reassigned during an active raid.");String canonical=MiningFacilityOwnership.canonicalizeStateIdentity(ownerIdentity);if(!MiningFacilityOwnership.isValidStateIdentity(canonical))throw new IllegalArgumentException("A valid facility owner identity is required.");if(ownerVillageId.equals(canonical))return copy();MiningFacilityDomainState replacement=restore(facilityId,canonical,placerId,resource,tier,health,lifecycleState,Math.addExact(revision,1L),tierEpoch,defenseState.copy(),FacilityDefenseRuntimeState.create(),reconstructionEndsAtGameTick,productionState.copy(),raidState.copy(),lootContributions.copy());replacement.validate();return replacement;}public void validate(){if(facilityId==null||placerId==null||resource==null||tier==null||productionState==null||raidState==null||lootContributions==null||lifecycleState==null||defenseState==null||defenseRuntimeState==null)throw new IllegalStateException("Mining facility domain state is missing required identity or components.");if(!MiningFacilityOwnership.isValidStateIdentity(ownerVillageId)||(MiningFacilityOwnership.isPersonal(ownerVillageId)&&!placerId.equals(MiningFacilityOwnership.personalPlayerId(ownerVillageId)))||(MiningFacilityOwnership.isNpcManaged(this)&&!MiningFacilityOwnership.RAIN_NPC_OWNER_ID.equals(ownerVillageId)))throw new IllegalStateException("Mining facility owner village or player identity is invalid.");if(!Double.isFinite(health)||health<0.0||health>getMaximumHealth()||revision<0L||tierEpoch<0L)throw new IllegalStateException("Mining facility health or revision is invalid.");productionState.validate(resource,tier);raidState.validate();lootContributions.validate();defenseState.validate(16);defenseRuntimeState.validate();
/*
 * Rain NPC facilities must not hold any player-purchased defense state.
 */
if(MiningFacilityOwnership.isNpcManaged(this)&&(defenseState.getGuardTier()!=0||defenseState.getGuardEpoch()!=0L||defenseState.hasBossContract()||defenseState.getBossContractEpoch()!=0L||defenseState.getBossReplacementAvailableAtGameTick()!=0L)){throw new IllegalStateException("Rain NPC facilities cannot contain player-purchased defense state.");}
// A facility awaiting repair needs health exactly 0.0, an idle raid whose last resolved generation
// equals the current one, no loot contributions and a non-negative deadline. NPC-managed
// facilities may not have a positive deadline. AUTOMATIC_RECONSTRUCTION has the same defeat rules
// but needs a positive deadline. An operational facility must have no deadline. At zero health it
// must sit in VULNERABLE with the raid still unresolved. Any idle raid must hold no loot
// contributions. setTier from TIER_I to TIER_I leaves tierEpoch alone. setHealth accepts any
// value, relying on a later validate.
if(isAwaitingRepair()){if(health!=0.0||raidState.getPhase()!=MiningFacilityRaidPhase.IDLE||raidState.getLastResolvedRaidGeneration()!=raidState.getRaidGeneration()||!lootContributions.isEmpty()||reconstructionEndsAtGameTick<0L)throw new IllegalStateException("A facility awaiting repair has inconsistent defeat state.");if(reconstructionEndsAtGameTick>0L&&MiningFacilityOwnership.isNpcManaged(this))throw new IllegalStateException("Rain NPC facilities cannot use player fallback repair.");}else if(isAutomaticReconstructionPending()){if(health!=0.0||reconstructionEndsAtGameTick<=0L||raidState.getPhase()!=MiningFacilityRaidPhase.IDLE||raidState.getLastResolvedRaidGeneration()!=raidState.getRaidGeneration()||!lootContributions.isEmpty())throw new IllegalStateException("An automatically reconstructing facility has inconsistent defeat state.");}else{if(reconstructionEndsAtGameTick!=0L)throw new IllegalStateException("Only a facility awaiting fallback repair may have a reconstruction deadline.");if(health<=0.0&&(raidState.getPhase()!=MiningFacilityRaidPhase.VULNERABLE||raidState.getLastResolvedRaidGeneration()==raidState.getRaidGeneration()))throw new IllegalStateException("Zero-health operational facilities must be awaiting unresolved raid settlement.");}if(raidState.getPhase()==MiningFacilityRaidPhase.IDLE&&!lootContributions.isEmpty())throw new IllegalStateException("Idle mining facilities cannot retain raid damage contributions.");}void setTier(MiningFacilityTier value){if(value==null)throw new IllegalArgumentException("Mining facility tier is required.");if(tier!=value)tierEpoch=Math.addExact(tierEpoch,1L);tier=value;}void setHealth(double value){health=value;}void setLifecycleState(MiningFacilityLifecycleState value){if(value==null)throw new IllegalArgumentException("Mining facility lifecycle state is required.");lifecycleState=value;}void setReconstructionEndsAtGameTick(long value){if(value<0L)throw new IllegalArgumentException("Mining facility reconstruction deadline cannot be negative.");reconstructionEndsAtGameTick=value;}void incrementRevision(){revision=Math.addExact(revision,1L);}
}
