/*
 * Decides which reactive move rules apply to the current target state and how they shape the next
 * move choice. matches tests one rule against a target snapshot, and fire rolls every matching
 * rule once against its chance. The resulting array lines up with the rule list index by index and
 * is passed to weight, preferred, combo and bark, so each of those must be given the same list
 * that produced it.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import java.util.List;
import java.util.Random;

import javax.annotation.Nullable;

/**
 * Shared evaluator for reactive NPC move rules. Boosts and suppressions only reweight candidates,
 * so the fight remains probabilistic.
 */
public final class NpcMoveRuleEngine {
    private NpcMoveRuleEngine() {}

    /**
     * Every condition that is set must hold, and a null flag field means any value is accepted.
     * The distance range is inclusive, but the health bounds are strict: target health must lie
     * strictly between targetHpAbove and targetHpBelow, and self health strictly below
     * selfHpBelow.
     */
    public static boolean matches(NpcFightSpec.RuleSpec rule, NpcTargetSnapshot snapshot) {
        if (snapshot.distance < rule.distanceMin || snapshot.distance > rule.distanceMax) return false;
        if (rule.targetGuarding != null && rule.targetGuarding != snapshot.guarding) return false;
        if (rule.targetAirborne != null && rule.targetAirborne != snapshot.airborne) return false;
        if (rule.targetInWater != null && rule.targetInWater != snapshot.inWater) return false;
        if (rule.targetRooted != null && rule.targetRooted != snapshot.rooted) return false;
        if (rule.lineOfSight != null && rule.lineOfSight != snapshot.lineOfSight) return false;
        if (snapshot.targetHealthRatio >= rule.targetHpBelow) return false;
        if (snapshot.targetHealthRatio <= rule.targetHpAbove) return false;
        if (snapshot.selfHealthRatio >= rule.selfHpBelow) return false;
        // A phase of 0 or less matches any phase.
        if (rule.phase > 0 && snapshot.phase != rule.phase) return false;
        // A cast window needs a recorded cast no older than the window; a cast-move filter matches
        // on the end of the cast id.
        if (rule.targetCastWithin > 0) {
            if (snapshot.lastCast == null || snapshot.lastCastAge > rule.targetCastWithin) return false;
            if (rule.targetCastMove != null && !snapshot.lastCast.endsWith(rule.targetCastMove)) return false;
        }
        return true;
    }

    /** Rolls each matching rule once against its chance; the result lines up with the rule list. */
    public static boolean[] fire(List<NpcFightSpec.RuleSpec> rules, NpcTargetSnapshot snapshot, Random rng) {
        boolean[] fired = new boolean[rules.size()];
        for (int i = 0; i < rules.size(); i++) {
            NpcFightSpec.RuleSpec rule = rules.get(i);
            // Because of the short-circuit, random numbers are drawn only for matching rules, so
            // which rules match changes the later rolls from the same rng.
            fired[i] = matches(rule, snapshot) && rng.nextDouble() < rule.chance;
        }
        return fired;
    }

    /**
     * Starts at 1 and multiplies in each fired boost for moveId, so fired boosts of 2 and 1.5 give
     * 3.0. Any fired suppression returns 0 at once, overriding boosts seen earlier.
     */
    public static double weight(List<NpcFightSpec.RuleSpec> rules, boolean[] fired, String moveId) {
        double weight = 1;
        for (int i = 0; i < rules.size(); i++) {
            if (!fired[i]) continue;
            NpcFightSpec.RuleSpec rule = rules.get(i);
            if (moveId.equals(rule.suppress)) return 0;
            if (moveId.equals(rule.boost)) weight *= rule.boostFactor;
        }
        return weight;
    }

    @Nullable
    public static String preferred(List<NpcFightSpec.RuleSpec> rules, boolean[] fired) {
        // The first fired rule in list order with a prefer value wins; combo and bark below choose
        // the same way.
        for (int i = 0; i < rules.size(); i++) if (fired[i] && rules.get(i).prefer != null) return rules.get(i).prefer;
        return null;
    }

    @Nullable
    public static String combo(List<NpcFightSpec.RuleSpec> rules, boolean[] fired) {
        for (int i = 0; i < rules.size(); i++) if (fired[i] && rules.get(i).combo != null) return rules.get(i).combo;
        return null;
    }

    @Nullable
    public static String bark(List<NpcFightSpec.RuleSpec> rules, boolean[] fired) {
        for (int i = 0; i < rules.size(); i++) if (fired[i] && rules.get(i).bark != null) return rules.get(i).bark;
        return null;
    }
}
