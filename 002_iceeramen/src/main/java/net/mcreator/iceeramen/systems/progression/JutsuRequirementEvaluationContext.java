/*
 * Takes one snapshot of an entity's progression through capture: level, raw chakra, the effective
 * value of each build stat, and the granted unlock ids. Requirement checks then compare a
 * JutsuRequirement against this fixed snapshot, so several checks see the same values. Two calls
 * still take the live entity: the equipment test and the effective chakra cost. canUse joins the
 * non-unlock gates with the use-unlock list.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponRegistry;
import net.minecraft.entity.Entity;

public final class JutsuRequirementEvaluationContext {
    private final Entity entity;
    private final double levelValue;
    private final int level;
    private final double chakra;
    private final Map<String, Double> effectiveStats;
    private final Set<String> unlocks;

    /**
     * The level is the floor of levelValue, so 4.9 gives 4. The maps are wrapped, not copied, and
     * capture passes in fresh ones.
     */
    private JutsuRequirementEvaluationContext(Entity entity, double levelValue, double chakra,
            Map<String, Double> effectiveStats, Set<String> unlocks) {
        this.entity = entity;
        this.levelValue = levelValue;
        this.level = (int) Math.floor(levelValue);
        this.chakra = chakra;
        this.effectiveStats = Collections.unmodifiableMap(effectiveStats);
        this.unlocks = Collections.unmodifiableSet(unlocks);
    }

    /**
     * ensureInitialized runs before any read. Every stat key is stored, so getEffectiveStat fails
     * only for names that are not stats.
     */
    public static JutsuRequirementEvaluationContext capture(Entity entity) {
        if (entity == null) throw new IllegalArgumentException("Requirement evaluation context requires an entity.");
        ProgressionSystem.ensureInitialized(entity);
        Map<String, Double> stats = new HashMap<>();
        for (String stat : ShinobiBuildSystem.getStatKeys()) {
            stats.put(stat, ShinobiBuildSystem.getEffectiveStat(entity, stat));
        }
        return new JutsuRequirementEvaluationContext(entity,
                ProgressionSystem.getLevelValue(entity, "requirement evaluation snapshot level"),
                JutsuCombatService.getRawChakra(entity, "requirement evaluation snapshot"), stats,
                UnlockStore.copyGrantedUnlockIds(entity));
    }

    public Entity getEntity() { return entity; }
    public int getLevel() { return level; }
    public double getLevelValue() { return levelValue; }
    public double getChakra() { return chakra; }

    /**
     * The name is normalized first, so any spelling that normalizeStat accepts finds the stored
     * key.
     */
    public double getEffectiveStat(String stat) {
        Double value = effectiveStats.get(ShinobiBuildSystem.normalizeStat(stat));
        if (value == null) throw new IllegalArgumentException("Unknown requirement stat: " + stat);
        return value;
    }

    /**
     * An id with no colon gets the "iceeramen:" prefix, so "x" and "iceeramen:x" match the same
     * grant. Null never matches.
     */
    public boolean hasUnlock(String unlockId) {
        if (unlockId == null) return false;
        return unlocks.contains(unlockId.indexOf(':') >= 0 ? unlockId : "iceeramen:" + unlockId);
    }

    /**
     * A null list fails, but an empty list passes. A null entry fails the whole list.
     */
    public boolean areRequirementUnlocksDone(List<JutsuRequirement.UnlockRequirement> requirements) {
        if (requirements == null) return false;
        for (JutsuRequirement.UnlockRequirement unlock : requirements) {
            if (unlock == null || !hasUnlock(unlock.getId())) return false;
        }
        return true;
    }

    public boolean areUnlockIdsDone(List<String> unlockIds) {
        if (unlockIds == null) return false;
        for (String unlockId : unlockIds) if (!hasUnlock(unlockId)) return false;
        return true;
    }

    /**
     * The chakra check is skipped for equipment requirements. Otherwise the snapshot chakra is
     * compared with the effective cost derived from the base cost. An unknown stat key throws
     * rather than returning false.
     */
    public boolean meetsNonUnlockRequirements(JutsuRequirement requirement) {
        if (requirement == null) return false;
        if (!SusanooWeaponRegistry.isEquipmentRequirement(entity, requirement.getId())) {
            if (chakra < JutsuCombatService.getEffectiveMoveChakraCost(entity, requirement.getChakraCost())) return false;
        }
        if (level < requirement.getRequiredLevel()) return false;
        for (Map.Entry<String, Integer> entry : requirement.getStatRequirements().entrySet()) {
            if (getEffectiveStat(entry.getKey()) < entry.getValue()) return false;
        }
        return true;
    }

    public boolean canUse(JutsuRequirement requirement) {
        return meetsNonUnlockRequirements(requirement) && areRequirementUnlocksDone(requirement.getUseUnlocks());
    }
}
