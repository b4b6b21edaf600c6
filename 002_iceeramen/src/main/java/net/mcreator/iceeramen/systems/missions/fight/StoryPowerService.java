/*
 * Computes the power a player brings to story fights: their progression level plus a kit bonus
 * built from owned unlocks. compute reads the level and asks each helper for one kit part. It
 * keeps only the positive parts, in a fixed order in a LinkedHashMap, and wraps them in Power,
 * which sums them and caps the sum at MAX_KIT_BONUS. Each read of player state goes through has,
 * safe or a local try. A lookup that throws a RuntimeException therefore yields a fallback (level
 * 1, not owned, or the count so far) rather than aborting the computation.
 */
package net.mcreator.iceeramen.systems.missions.fight;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.jutsu.SageModeSystem;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastFormProgression;
import net.mcreator.iceeramen.systems.kage.KageClanAccessService;
import net.mcreator.iceeramen.systems.progression.JutsuTreeNode;
import net.mcreator.iceeramen.systems.progression.JutsuTreeRegistry;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.RinneganPathProgression;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.TailedBeastCollectionService;
import net.mcreator.iceeramen.systems.progression.TailedBeastDefinitionRegistry;
import net.mcreator.iceeramen.systems.progression.TailedBeastMasterySystem;
import net.mcreator.iceeramen.systems.progression.UchihaEmsProgression;
import net.minecraft.entity.player.ServerPlayerEntity;

/**
 * The effective shinobi power story fights are balanced against.
 *
 * <pre>
 * effective power p = level + kit
 * kit  = eternal-mangekyo +3, mangekyo +3, susanoo 1..5, sage +4,
 *        rinnegan +3..6, tenseigan chakra mode +4, tailed beast 0..4,
 *        kekkei genkai 0..3, kage access +2 — capped to 25
 * </pre>
 */
public final class StoryPowerService {
    private StoryPowerService() {
    }

    /**
     * Caps the summed kit parts; the level itself is not capped.
     */
    public static final int MAX_KIT_BONUS = 25;

    public static final class Power {
        public final int level;
        /** The non-zero kit parts, in insertion order. */
        public final Map<String, Integer> parts;
        /** Total kit bonus, already capped. */
        public final int kitBonus;

        /**
         * Sums the raw parts before capping, so the parts can add up to more than kitBonus. For
         * example, parts totalling 34 keep their values while kitBonus becomes 25.
         */
        Power(int level, Map<String, Integer> parts) {
            this.level = level;
            int bonus = 0;
            for (int v : parts.values()) {
                bonus += v;
            }
            this.kitBonus = Math.min(MAX_KIT_BONUS, bonus);
            this.parts = parts;
        }

        /**
         * For example, level 40 with a capped kit of 25 gives 65.
         */
        public int effectivePower() {
            return level + kitBonus;
        }
    }

    /**
     * Recomputes every part from the player on each call; nothing is cached.
     */
    public static int effectivePower(ServerPlayerEntity player) {
        return compute(player).effectivePower();
    }

    /**
     * Index i holds stage i + 1, and susanooStage relies on this order.
     */
    private static final String[] SUSANOO_STAGES = {
            "iceeramen:susanoo_stage_1_unlock", "iceeramen:susanoo_stage_2_unlock",
            "iceeramen:susanoo_stage_3_unlock", "iceeramen:susanoo_stage_4_unlock",
            "iceeramen:susanoo_stage_5_unlock"
    };

    /** Wood release is read from its branch unlocks rather than from the jutsu tree. */
    private static final String[] WOOD_BRANCHES = {"iceeramen:senju_wood_branch",
            "iceeramen:senju_hashirama_wood_branch"};

    public static Power compute(ServerPlayerEntity player) {
        int level;
        // A level read that throws falls back to 1 and logs a warning, so the kit can still be
        // computed.
        try {
            level = ProgressionSystem.getLevel(player);
        } catch (RuntimeException ignored) {
            level = 1;
            IceeramenMod.LOGGER.warn("Story power: unreadable level for {}",
                    player.func_200200_C_().getString());
        }
        // Insertion order fixes the order in which parts are reported, and put skips zero values,
        // so the map lists only what the player owns.
        Map<String, Integer> parts = new LinkedHashMap<>();
        // kekkei genkai: +1 per owned release cluster, capped at 3
        put(parts, "kekkei_genkai", Math.min(3, kekkeiGenkaiReleases(player)));
        // the eternal Mangekyo also counts as a Mangekyo
        boolean mk = safe(() -> UchihaEmsProgression.ownsSupportedMangekyo(player));
        boolean eternal = safe(() -> UchihaEmsProgression.ownsEms(player));
        // Eternal alone gives mangekyo 3 plus eternal_mangekyo 3, six in all, while a plain
        // Mangekyo gives 3.
        put(parts, "mangekyo", mk || eternal ? 3 : 0);
        put(parts, "eternal_mangekyo", eternal ? 3 : 0);
        // eternal is passed on so the Susanoo check can drop stages 4 and 5 without it.
        put(parts, "susanoo", susanooStage(player, eternal));
        put(parts, "sage_mode", ownsAnySageMode(player) ? 4 : 0);
        put(parts, "rinnegan", rinneganBonus(player));
        // Both the evolved Byakugan and the chakra mode unlock are needed for the +4.
        put(parts, "tenseigan_chakra_mode",
                has(player, "iceeramen:byakugan_evolved")
                        && has(player, "iceeramen:tenseigan_chakra_mode_unlock") ? 4 : 0);
        put(parts, "tailed_beast", tailedBeastTier(player));
        put(parts, "kage", safe(() -> KageClanAccessService.hasAnyAccess(player)) ? 2 : 0);
        return new Power(level, parts);
    }

    /**
     * Counts distinct cluster keys, so several unlocked nodes of the same cluster count once.
     */
    static int kekkeiGenkaiReleases(ServerPlayerEntity player) {
        Set<String> clusters = new LinkedHashSet<>();
        try {
            for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
                if (!"advanced_release".equals(node.getCategory()) || node.isVisualOnly()) {
                    continue;
                }
                if (JutsuTreeSystem.isNodeUnlocked(player, node)) {
                    clusters.add(node.getClusterKey());
                }
            }
        } catch (RuntimeException ignored) {
            // If the registry walk throws, the clusters found so far are returned and the wood
            // branches are not checked.
            return clusters.size();
        }
        // Either wood branch adds a single "wood" entry, and the set merges it with a tree cluster
        // keyed "wood" if there is one.
        for (String branch : WOOD_BRANCHES) {
            if (has(player, branch)) {
                clusters.add("wood");
                break;
            }
        }
        return clusters.size();
    }

    /** The highest owned Susanoo stage; stages 4 and 5 need the eternal Mangekyo. */
    static int susanooStage(ServerPlayerEntity player, boolean eternal) {
        int stage = 0;
        // Stages are checked independently, so owning stage 3 without stages 1 or 2 still gives 3.
        // Without eternal, owned stages 4 and 5 are skipped and the highest owned stage from 1 to
        // 3 stands.
        for (int i = 0; i < SUSANOO_STAGES.length; i++) {
            int level = i + 1;
            if (!has(player, SUSANOO_STAGES[i])) {
                continue;
            }
            if (level >= 4 && !eternal) {
                continue;
            }
            stage = level;
        }
        return Math.min(5, stage);
    }

    static boolean ownsAnySageMode(ServerPlayerEntity player) {
        try {
            // Any one owned definition is enough for the +4.
            for (SageModeSystem.Definition definition : SageModeSystem.definitions()) {
                if (has(player, definition.getUnlockId())) {
                    return true;
                }
            }
        } catch (RuntimeException ignored) {
            // an unreadable sage registry counts as no sage mode
        }
        return false;
    }

    static int rinneganBonus(ServerPlayerEntity player) {
        // Paths only count once the base Rinnegan is held.
        if (!safe(() -> RinneganPathProgression.hasBaseRinnegan(player))) {
            return 0;
        }
        // Zero or one path gives 3, two paths give 4, and four or more give 6.
        int paths = 0;
        try {
            for (RinneganPathProgression.PathDefinition path : RinneganPathProgression.getRollablePaths()) {
                if (has(player, path.getUnlockId())) {
                    paths++;
                }
            }
        } catch (RuntimeException ignored) {
            // A failing path list leaves just the base 3.
            paths = 0;
        }
        // the base Rinnegan gives 3, each owned path past the first adds 1, up to 6
        return Math.min(6, 3 + Math.max(0, paths - 1));
    }

    static int tailedBeastTier(ServerPlayerEntity player) {
        int tier = 0;
        try {
            // If any lookup throws, the loop ends and the best tier found so far is returned
            // without the 0 to 4 clamp.
            for (String beast : TailedBeastCollectionService.getOwnedIds(player)) {
                int tailNumber = TailedBeastDefinitionRegistry.require(beast).getTailNumber();
                // the mastered step is per beast; the highest form across all owned beasts counts
                int step = TailedBeastMasterySystem.maximumStep(tailNumber,
                        TailedBeastMasterySystem.getTicks(player, beast));
                tier = Math.max(tier, TailedBeastFormProgression.at(tailNumber, step).stage);
            }
        } catch (RuntimeException ignored) {
            return tier;
        }
        // Clamps the stage into the 0 to 4 range of the kit.
        return Math.max(0, Math.min(4, tier));
    }

    private static boolean has(ServerPlayerEntity player, String unlockId) {
        try {
            return ShinobiUnlockService.hasUnlock(player, unlockId);
        } catch (RuntimeException ignored) {
            // an unknown or invalid id simply isn't owned
            return false;
        }
    }

    /**
     * Wraps progression checks that may throw, and reads a RuntimeException as false.
     */
    private static boolean safe(BooleanSupplier check) {
        try {
            return check.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Drops zero and negative values, so only owned parts appear in Power.parts and feed its sum.
     */
    private static void put(Map<String, Integer> parts, String key, int value) {
        if (value > 0) {
            parts.put(key, value);
        }
    }
}
