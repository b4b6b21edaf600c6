/*
 * Works out and carries out the epoch-1 prestige reset on a player's saved NBT data, and reports
 * on it. plan reads the persistent data into a Plan and changes nothing; apply writes a backup,
 * marks the prestige record "applying", runs the component resets, then builds a fresh Plan to
 * check what is still owned, and logs the run. The prestige record's epoch and state fields link
 * runs together: they decide whether a call starts fresh, resumes an interrupted reset or only
 * retries the Ryo payment. report and reportJson turn many Plans into dry-run output, and each
 * migration log line embeds the same Plan JSON.
 */
package net.mcreator.iceeramen.systems.progression;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionPathDefinition;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionPathRegistry;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.kage.KageClanAccessService;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleProgress;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.world.storage.FolderName;

/**
 * The epoch-1 prestige reset.
 *
 *  - A plan describes, without changing anything, what the reset would do for one player.
 *  - Moves in the relock categories are relocked unless they are derived, Tailed Beast or
 *    Rinnegan moves, or every use requirement is a kept unlock.
 *  - Power unlocks, story progress, points, forge upgrades and mode mastery are reset; the
 *    level is set back to 1 with a Veteran Ryo reward for the level reached.
 *  - Every decision is logged, and a backup of the player's data is written before the
 *    first change.
 */
public final class PrestigeMigration {

    /** The epoch being applied. */
    public static final int EPOCH = 1;

    /** Source id of the Veteran Ryo grant. */
    public static final String RYO_SOURCE = "prestige_veteran";
    /** Bonuses for a shinobi reset from level 100. */
    public static final int LEVEL_100_STAT_POINTS = 5;
    /**
     * Paid at most once per player: apply guards the boost grant with the boosts_paid flag in the
     * prestige record, but adds the stat points on every run that reaches that step.
     */
    public static final int LEVEL_100_XP_BOOSTS = 5;
    /** Ryo for each 10-level bracket, Veteran I through X. */
    static final long[] VETERAN_BRACKET_RYO =
            {2_000, 3_000, 4_500, 6_000, 8_000, 10_000, 12_500, 15_000, 18_000, 21_000};
    /**
     * Indexed by tier minus one and the same length as VETERAN_BRACKET_RYO, so tier 1 is "I" and
     * tier 10 is "X".
     */
    private static final String[] ROMAN =
            {"I", "II", "III", "IV", "V", "VI", "VII", "VIII", "IX", "X"};
    /**
     * Keys of compounds in the player's persistent data. Plan reads these five, and they are also
     * the first five entries of MOD_ROOTS.
     */
    static final String PROFILE_ROOT = "iceeramen_shinobi_profile";
    static final String BUILD_ROOT = "iceeramen_shinobi_build";
    static final String UNLOCK_ROOT = "iceeramen_unlock_store";
    static final String DNA_ROOT = "iceeramen_dna";
    static final String XP_BOOST_ROOT = "iceeramen_xp_boost";

    /** Every player-data root this migration touches; used for the pre-apply backup. */
    static final String[] MOD_ROOTS = {PROFILE_ROOT, BUILD_ROOT, UNLOCK_ROOT, DNA_ROOT,
            XP_BOOST_ROOT, "iceeramen_currency", "iceeramen_tailed_beast_collection",
            "iceeramen_tailed_beast_mastery", "iceeramen_status_controller"};

    /** Move categories whose moves may be relocked. */
    static final Set<String> RELOCK_CATEGORIES;
    /** Power unlocks revoked by the reset, mapped to the key recorded for each. */
    static final Map<String, String> POWER_UNLOCKS;

    /** Build roots holding forge upgrade tiers, cleared by the reset. */
    static final String[] FORGE_UPGRADE_ROOTS;
    /** Clan mission paths reset when the player has completed missions on them. */
    static final String[] CLAN_PATHS;

    static {
        // Checked by relocks against the move's category. A move with no category becomes ""
        // there, which is not in this set, so it is never relocked.
        RELOCK_CATEGORIES = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
                "basic_nature", "advanced_release", "clan", "mode")));
        // A linked map keeps insertion order, so Plan.powers and revokePowers follow the order
        // below. The map ends up with 27 entries.
        Map<String, String> powers = new LinkedHashMap<>();
        powers.put("iceeramen:sasuke_ms_unlock", "ms:sasuke");
        powers.put("iceeramen:itachi_ms_unlock", "ms:itachi");
        powers.put("iceeramen:uchiha_obito_mangekyo_unlock", "ms:obito");
        powers.put("iceeramen:uchiha_kakashi_mangekyo_unlock", "ms:kakashi");
        powers.put("iceeramen:mangekyo_sharingan_unlocked", "ms:marker");
        powers.put("iceeramen:itachi_ms_boss_drop", "itachi_ms_boss_drop");
        powers.put("iceeramen:sasuke_ms_boss_drop", "sasuke_ms_boss_drop");
        powers.put("iceeramen:eternal_mangekyo_sharingan_unlock", "ems_eye_drop");
        powers.put("iceeramen:imperfect_toad_unlock", "sage:imperfect_toad");
        powers.put("iceeramen:toad_sage_mode_unlock", "sage:perfect_toad");
        powers.put("iceeramen:snake_sage_mode_unlock", "sage:snake");
        powers.put("iceeramen:hashirama_sage_mode_unlock", "sage:hashirama");
        powers.put("iceeramen:become_the_dragon", "sage:dragon");
        // Adds seven entries, one per path, e.g. iceeramen:rinnegan_deva_path recorded under the
        // key rinnegan:deva.
        for (String path : new String[]{"deva", "asura", "human", "animal", "preta", "naraka", "outer"})
            powers.put("iceeramen:rinnegan_" + path + "_path", "rinnegan:" + path);
        powers.put("iceeramen:tenseigan_chakra_mode_unlock", "tcm");
        powers.put("iceeramen:susanoo_awakened", "susanoo:awakened");
        powers.put("iceeramen:susanoo_stage_1_unlock", "susanoo:1");
        powers.put("iceeramen:susanoo_stage_2_unlock", "susanoo:2");
        powers.put("iceeramen:susanoo_stage_3_unlock", "susanoo:3");
        powers.put("iceeramen:susanoo_stage_4_unlock", "susanoo:4");
        powers.put("iceeramen:susanoo_stage_5_unlock", "susanoo:5");
        POWER_UNLOCKS = Collections.unmodifiableMap(powers);
        // Plan reads the tiers compound under each root into forgeUpgrades, and clearForgeUpgrades
        // removes each root whole.
        FORGE_UPGRADE_ROOTS = new String[]{"iceeramen_nature_jutsu_upgrades", "iceeramen_kekkei_jutsu_upgrades"};
        // Plan counts completed missions only on these two paths, and apply resets only those with
        // a count above zero.
        CLAN_PATHS = new String[]{"iceeramen:sasuke_uchiha", "iceeramen:itachi_uchiha"};
    }

    /** Acquisition types whose moves are never relocked. */
    static final Set<String> DERIVED_ACQUISITIONS = Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(
            "hybrid_clans",
            "rinnegan_base_technique",
            "yamato_rolls")));

    /**
     * Holds only static members; no instance is ever made.
     */
    private PrestigeMigration() {
    }

    // ------------------------------------------------------------------ //
    //  Rewards
    // ------------------------------------------------------------------ //

    /** Veteran tier for a level: one per ten full levels, up to tier X. */
    public static int veteranTier(int level) {
        // Integer division floors to full decades, then the result is clamped to 0..10. Level 9
        // gives 0, 57 gives 5, 100 and above give 10, and a negative level gives 0.
        return Math.max(0, Math.min(VETERAN_BRACKET_RYO.length, level / 10));
    }

    /** Sum of the bracket Ryo for every Veteran tier reached. */
    public static long veteranRyo(int level) {
        // Sums the first veteranTier(level) brackets. Level 57 gives 2,000+3,000+4,500+6,000+8,000
        // = 23,500 Ryo, level 100 gives all ten, which is 100,000, and below level 10 the loop
        // never runs, giving 0.
        long total = 0;
        for (int tier = 0; tier < veteranTier(level); tier++) {
            total += VETERAN_BRACKET_RYO[tier];
        }
        return total;
    }

    /** "Veteran VII" and so on; empty for no veteran tier. */
    public static String veteranTitle(int tier) {
        // Tiers above ten are capped at "X" by the Math.min, e.g. tier 12 gives index 9. Zero and
        // negative tiers give "", which summary and the chat message use to leave the title out.
        return tier <= 0 ? "" : "Veteran " + ROMAN[Math.min(ROMAN.length, tier) - 1];
    }

    // ------------------------------------------------------------------ //
    //  Planning
    // ------------------------------------------------------------------ //

    /** Lazily built index of non-visual tree nodes by requirement id. */
    private static volatile Map<String, JutsuTreeNode> nodesByRequirement;

    /**
     * The tree node for a requirement, if the two are linked.
     *
     * <p>A direct lookup by the requirement id is used only when that node really links to the
     * requirement; otherwise the nodes are indexed by their requirement id (or their own id when
     * they have none).</p>
     */
    @Nullable
    static JutsuTreeNode nodeFor(String requirementId) {
        // The fast path accepts a node found under the requirement id only if it is not
        // visual-only and names this exact requirement. Otherwise the lookup falls through to the
        // index.
        JutsuTreeNode direct = requirementId == null ? null : JutsuTreeRegistry.get(requirementId);
        if (direct != null && !direct.isVisualOnly() && requirementId.equals(direct.getRequirementId()))
            return direct;
        // Read the volatile field once into a local so the null check and the lookup below use the
        // same map.
        Map<String, JutsuTreeNode> map = nodesByRequirement;
        if (map == null) {
            map = new HashMap<>();
            // Visual-only nodes are skipped. A node with no requirement id is indexed under its
            // own id. If two nodes share a key, the one seen later in the registry wins.
            for (JutsuTreeNode node : JutsuTreeRegistry.all().values()) {
                if (node == null || node.isVisualOnly()) continue;
                map.put(node.getRequirementId() == null ? node.getId() : node.getRequirementId(), node);
            }
            // Published only after it is fully filled. It is built once and is not rebuilt later,
            // so nodes registered after the first call are missing from it.
            nodesByRequirement = map;
        }
        // A null id gets null rather than a lookup, even once the index exists.
        return requirementId == null ? null : map.get(requirementId);
    }

    /**
     * A move is relocked when its category is in {@code RELOCK_CATEGORIES}, it is not a derived,
     * Tailed Beast or Rinnegan move, and either it has no use requirement or at least one of its
     * use requirements is not a kept unlock.
     */
    static boolean relocks(JutsuRequirement req) {
        // Checks run from cheapest exemption to the dependency scan. Any exemption returns false
        // before the use unlocks are looked at.
        if (req == null) return false;
        String category = req.getCategory() == null ? "" : req.getCategory();
        if (!RELOCK_CATEGORIES.contains(category)) return false;
        JutsuTreeNode node = nodeFor(req.getId());
        // A move whose tree node is acquired as hybrid_clans, rinnegan_base_technique or
        // yamato_rolls is exempt. A move without a node cannot be exempted this way.
        if (node != null && DERIVED_ACQUISITIONS.contains(node.getAcquisitionType())) return false;
        // Tailed Beast moves are never relocked.
        if (TailedBeastModeSystem.isTailedBeastRequirement(req.getId())) return false;
        // The Rinnegan move itself is kept.
        if ("rinnegan".equals(req.getId())) return false;
        // Tracks whether any non-null use requirement was seen. For example, a clan move needing
        // one kept and one non-kept unlock returns true at the second, while one whose use unlocks
        // are all kept returns false.
        boolean any = false;
        for (JutsuRequirement.UnlockRequirement dependency : req.getUseUnlocks()) {
            if (dependency == null) continue;
            any = true;
            if (!isKeptUnlock(dependency.getId())) return true;
        }
        // Reached only when no non-kept dependency was found. If the list had no non-null entries
        // at all, the move is relocked.
        return !any;
    }

    /** Unlocks that the reset leaves in place. */
    static boolean isKeptUnlock(String unlock) {
        // A null unlock id counts as kept. After that, the identity set is checked, then the
        // Tailed Beast, Kage authority and summoning-contract predicates, and the first match
        // keeps the unlock.
        return unlock == null || keptIdentityUnlocks().contains(unlock)
                || TailedBeastCollectionService.isTailedBeastUnlockId(unlock)
                || KageClanAccessService.isAuthorityManagedUnlock(unlock)
                || SummoningContractCatalog.isContractUnlock(unlock);
    }

    /** The identity unlocks kept untouched, cached after the first call. */
    static Set<String> keptIdentityUnlocks() {
        // Reads the volatile cache once. Two threads racing here may both build the set, and each
        // build gives the same contents.
        Set<String> cached = keptIdentities;
        if (cached != null) return cached;
        // Starts from a copy of the admin tool's identity list and adds four more ids, so later
        // changes to the source list do not reach the cache.
        Set<String> set = new LinkedHashSet<>(ProgressionAdminTools.identityUnlocks());
        set.add("iceeramen:byakugan_evolved");
        set.add("iceeramen:tensigan_clan_unlock");
        set.add("iceeramen:yamato_wood_clone_passive_unlock");
        set.add("iceeramen:rinnegan_unlock");
        return keptIdentities = Collections.unmodifiableSet(set);
    }

    private static volatile Set<String> keptIdentities;

    // ------------------------------------------------------------------ //
    //  Plan
    // ------------------------------------------------------------------ //

    /** Everything a prestige reset would do for one player. Pure: computing it mutates nothing. */
    public static final class Plan {
        /**
         * The player's UUID, also the fallback for name when no name is given.
         */
        public final UUID id;
        public final String name;

        /** Where this shinobi is in the migration ladder. */
        public final int appliedEpoch;
        /**
         * True only for a saved epoch at or above EPOCH whose state is still "applying". apply
         * then skips the backup and the record header and goes straight to the resets.
         */
        public final boolean interrupted;

        // -- state before the reset
        public final int level;
        public final double experience;
        public final int veteranTier;
        public final long veteranRyo;
        /**
         * Derived from the clamped level, so it is true only for exactly 100.
         */
        public final boolean levelOneHundred;
        public final String storyRank;
        public final String loreRank;

        // -- owned moves, relocked or kept, grouped by category
        public final Map<String, List<String>> relock = new TreeMap<>();
        public final Map<String, List<String>> kept = new TreeMap<>();
        /**
         * Power unlock ids from POWER_UNLOCKS that the unlock store has set, in that map's order.
         */
        public final List<String> powers = new ArrayList<>();
        /** key -> value recorded in the prestige record. */
        public final Map<String, Integer> keys = new LinkedHashMap<>();
        /** lock id -> value recorded in the prestige record. */
        public final Map<String, Integer> locks = new LinkedHashMap<>();
        /** clan path -> completed missions, for each path that is reset. */
        public final Map<String, Integer> clanPathMissions = new LinkedHashMap<>();

        /**
         * Which of genin_exam, chunin_exam and jonin_trial still have a non-empty entry in the
         * story data; listed by report as cleared.
         */
        public final List<String> legacyExams = new ArrayList<>();
        /**
         * Number of entries under chronicle.missions, shown in the report as missions forgotten.
         */
        public final int chronicleMissions;
        public final boolean chronicleActive;

        /**
         * JP and SP totals are copied only for the report and JSON; apply does not use them.
         */
        public final double jpEarned;
        public final double jpSpent;
        public final double spEarned;
        public final double statsAllocated;
        public final int susanooKills;

        /**
         * The boost count before the reset. report adds LEVEL_100_XP_BOOSTS to it for level-100
         * players to show the count after.
         */
        public final int xpBoosts;
        public final int prestigeStatPoints;
        public final Map<String, Integer> forgeUpgrades = new TreeMap<>();
        public final Map<String, Integer> modeMastery = new TreeMap<>();
        public final List<String> warnings = new ArrayList<>();

        /** requirement id -> how it was acquired, for owned moves with a tree node. */
        public final Map<String, String> how = new LinkedHashMap<>();

        Plan(UUID id, String name, CompoundNBT root) {
            this.id = id;
            // An empty or null name falls back to the UUID string, so summaries and logs always
            // have a label.
            this.name = name != null && !name.isEmpty() ? name : String.valueOf(id);

            // Each root is read even when absent, and the reads below then fall back to defaults:
            // 0, "" or empty, which is how a missing profile gives epoch 0 and level 1.
            CompoundNBT profile = root.func_74775_l(PROFILE_ROOT);
            CompoundNBT build = root.func_74775_l(BUILD_ROOT);
            CompoundNBT unlocks = root.func_74775_l(UNLOCK_ROOT).func_74775_l("unlocks");
            CompoundNBT dna = root.func_74775_l(DNA_ROOT);

            // State. An epoch whose state is still "applying" is an interrupted reset.
            this.appliedEpoch = profile.func_74775_l("prestige").func_74762_e("epoch");
            // Both conditions are needed: an epoch below EPOCH means the reset never started here,
            // whatever the state says.
            this.interrupted = appliedEpoch >= PrestigeMigration.EPOCH && "applying".equals(profile.func_74775_l("prestige").func_74779_i("state"));

            // Level and the reward that accompanies it.
            double rawLevel = profile.func_150297_b("level", 99)
                    ? profile.func_74769_h("level") : 1.0D;
            // Floors, then clamps to 1..100. For example, 73.9 gives 73, 150 gives 100, and 0.5
            // gives 1. Tier and Ryo below are worked out from this clamped value.
            this.level = Math.max(1, Math.min(100, (int) Math.floor(rawLevel)));
            this.experience = profile.func_74769_h("experience");
            this.veteranTier = PrestigeMigration.veteranTier(level);
            this.veteranRyo = PrestigeMigration.veteranRyo(level);
            this.levelOneHundred = level >= 100;

            // Ranks, exams and the chronicle.
            CompoundNBT story = build.func_74775_l("story");
            // An empty story rank is shown as ACADEMY_STUDENT and an empty lore rank as "none", so
            // summaries never print a blank rank.
            this.storyRank = story.func_74779_i("story_rank").isEmpty()
                    ? "ACADEMY_STUDENT" : story.func_74779_i("story_rank");
            this.loreRank = build.func_74779_i("lore_rank").isEmpty()
                    ? "none" : build.func_74779_i("lore_rank");

            for (String exam : new String[]{"genin_exam", "chunin_exam", "jonin_trial"}) {
                // An exam counts only when its entry passes the typed check and is not empty, so
                // an empty leftover compound is not listed.
                if (story.func_150297_b(exam, 10) && !story.func_74775_l(exam).isEmpty()) {
                    legacyExams.add(exam);
                }
            }

            CompoundNBT chronicle = build.func_74775_l("chronicle");
            this.chronicleMissions = chronicle.func_74775_l("missions").func_186856_d();
            this.chronicleActive = chronicle.func_150297_b("active", 10);

            // Points and stats.
            this.jpEarned = build.func_74769_h("jutsu_points_earned");
            this.jpSpent = build.func_74769_h("jutsu_points_spent");
            this.spEarned = build.func_74769_h("earned_build_points");
            // Negative stat values are counted as 0 so they cannot lower the total.
            double allocated = 0.0D;
            for (String stat : ShinobiBuildSystem.getStatKeys()) {
                allocated += Math.max(0.0D, build.func_74769_h("stat_" + stat));
            }
            this.statsAllocated = allocated;

            this.prestigeStatPoints = build.func_74762_e("prestige_build_point_bonus");
            this.susanooKills = build.func_74775_l("uchiha_susanoo_progression").func_74762_e("eligible_kills");
            this.xpBoosts = root.func_74775_l(XP_BOOST_ROOT).func_74762_e("boost_count");
            // Only tiers above zero are recorded, and tier ids from both roots share one map, so
            // an id present in both keeps the value from the second root.
            for (String forgeRoot : PrestigeMigration.FORGE_UPGRADE_ROOTS) {
                CompoundNBT tiers = build.func_74775_l(forgeRoot).func_74775_l("tiers");
                for (String tierId : tiers.func_150296_c()) {
                    int tier = tiers.func_74762_e(tierId);
                    if (tier > 0) {
                        forgeUpgrades.put(tierId, tier);
                    }
                }
            }
            CompoundNBT mastery = build.func_74775_l("mode_mastery");
            for (String modeId : mastery.func_150296_c()) {
                // The xp is read before the typed check on the entry itself. An entry that fails
                // the check, or has xp of 0 or less, is left out.
                int total = mastery.func_74775_l(modeId).func_74762_e("xp");
                if (mastery.func_150297_b(modeId, 10) && total > 0) {
                    modeMastery.put(modeId, total);
                }
            }
            CompoundNBT clanMissions = build.func_74775_l("clan_missions").func_74775_l("missions");
            for (String pathId : PrestigeMigration.CLAN_PATHS) {
                // A path missing from the registry counts 0 missions, so it is not listed and
                // apply never resets it.
                ClanMissionPathDefinition path = ClanMissionPathRegistry.get(pathId);
                int owned = 0;
                if (path != null) {
                    for (ClanMissionPathDefinition.MissionDefinition mission : path.getMissions()) {
                        // A mission counts as completed when its id is present as a key in the
                        // missions compound, whatever its value.
                        if (clanMissions.func_74764_b(mission.getId())) {
                            owned++;
                        }
                    }
                }
                if (owned > 0) {
                    clanPathMissions.put(pathId, owned);
                }
            }

            // Move tree: split owned moves into relocked and kept.
            classifyMoves(build.func_74775_l("jutsu_tree_unlocked"), unlocks);

            // Powers: each held power unlock is listed and its key recorded.
            for (Map.Entry<String, String> entry : POWER_UNLOCKS.entrySet()) {
                // Each held power adds its recorded key with value 1, e.g. holding
                // iceeramen:sasuke_ms_unlock records ms:sasuke = 1.
                if (unlocks.func_74767_n(entry.getKey())) {
                    powers.add(entry.getKey());
                    keys.put(entry.getValue(), 1);
                }
            }

            // Counters from the DNA data that are recorded as keys and locks.
            int hyugaRolls = dna.func_74762_e("hyuga_roll_count");
            // Ten or more Hyuga rolls records the count as a key and adds a tenseigan_chakra_mode
            // lock with value 1. Nine records nothing.
            if (hyugaRolls >= 10) {
                keys.put("hyuga_rolls", hyugaRolls);
                locks.put("tenseigan_chakra_mode", 1);
            }
            int tsuchigumoTier = dna.func_74762_e("tsuchigumo_upgrade_tier");
            // Tier 2 or above records the tier and a tsuchigumo_tier lock. Tiers 0 and 1 record
            // nothing.
            if (tsuchigumoTier >= 2) {
                keys.put("tsuchigumo_tier", tsuchigumoTier);
                locks.put("tsuchigumo_tier", 1);
            }
            if (susanooKills > 0) {
                keys.put("susanoo_kills", susanooKills);
            }

            // A newer saved epoch also counts as alreadyApplied unless it is interrupted, so the
            // plan only warns and apply leaves it alone.
            if (appliedEpoch > PrestigeMigration.EPOCH) {
                warnings.add("saved prestige epoch " + appliedEpoch + " is newer than " + PrestigeMigration.EPOCH);
            }
        }

        /**
         * Walks every registered requirement, not only the ones in the tree data, so moves
         * unlocked purely through the unlock store are found too.
         */
        private void classifyMoves(CompoundNBT tree, CompoundNBT unlocks) {
            for (JutsuRequirement req : JutsuRequirementRegistry.all().values()) {
                JutsuTreeNode node = PrestigeMigration.nodeFor(req.getId());
                // A move is owned when every use requirement is unlocked, or when its tree node is unlocked.
                boolean usable = !req.getUseUnlocks().isEmpty();
                for (JutsuRequirement.UnlockRequirement dependency : req.getUseUnlocks()) {
                    if (dependency == null || !unlocks.func_74767_n(dependency.getId())) {
                        usable = false;
                    }
                }
                // && binds tighter than ||, so this reads as usable or (has a node and that node's
                // id is set in the tree data).
                boolean acquired = usable || node != null && tree.func_74767_n(node.getId());
                if (!acquired) continue;

                if (node != null) {
                    String type = node.getAcquisitionType() == null ? "" : node.getAcquisitionType();
                    // Plain JP purchases, and nodes with no acquisition type, are shown by cost,
                    // e.g. cost 3 gives "3 JP". Every other type is shown by its name.
                    how.put(req.getId(), "jutsu_points".equals(type) || type.isEmpty()
                            ? node.getCost() + " JP" : type);
                }
                String category = req.getCategory() == null ? "" : req.getCategory();
                // relocks only accepts categories in RELOCK_CATEGORIES, so the relock bucket never
                // gets an empty key. Only kept moves can lack a category, and they are filed under
                // "uncategorised".
                if (PrestigeMigration.relocks(req)) {
                    add(relock, category, req.getId());
                } else {
                    add(kept, category.isEmpty() ? "uncategorised" : category, req.getId());
                }
            }
        }

        /**
         * Creates the list for a category the first time it is used, then appends. Order within a
         * category follows the registry walk.
         */
        private static void add(Map<String, List<String>> bucket, String category, String id) {
            List<String> ids = bucket.get(category);
            if (ids == null) bucket.put(category, ids = new ArrayList<>());
            ids.add(id);
        }

        public boolean alreadyApplied() {
            // A finished reset at this epoch or a later one. An interrupted reset is not applied,
            // so apply resumes it.
            return appliedEpoch >= PrestigeMigration.EPOCH && !interrupted;
        }

        /**
         * Counts moves across all categories; report uses the per-category sizes instead.
         */
        public int relockCount() {
            int total = 0;
            for (List<String> ids : relock.values()) total += ids.size();
            return total;
        }

        public String summary() {
            if (alreadyApplied())
                return name + ": already reset (epoch " + appliedEpoch + ")";
            if (interrupted)
                return name + ": reset interrupted part-way; it resumes at the next apply or login";
            // Optional parts are either empty or begin with ", ". For example, a level-57 player
            // with no extras prints "level 57 -> 1, Veteran V, 23,500 Ryo, N moves relocked, ...".
            // The %,d flag groups digits with commas under Locale.ROOT.
            return String.format(Locale.ROOT, "%s: level %d -> 1, %s %,d Ryo%s, %d moves relocked, %d powers, rank %s -> ACADEMY_STUDENT%s%s%s",
                    name, level,
                    veteranTier > 0 ? veteranTitle(veteranTier) + "," : "no Veteran tier,",
                    veteranRyo, levelOneHundred ? ", +" + LEVEL_100_STAT_POINTS + " SP, +" + LEVEL_100_XP_BOOSTS + " 2x XP boosts" : "",
                    relockCount(), powers.size(), storyRank,
                    clanPathMissions.isEmpty() ? "" : ", Sasuke/Itachi path reset",
                    forgeUpgrades.isEmpty() ? "" : ", " + forgeUpgrades.size() + " forge upgrades cleared",
                    modeMastery.isEmpty() ? "" : ", " + modeMastery.size() + " mode masteries cleared");
        }

        /**
         * Field names here are the schema of both reportJson and each migration log line's plan
         * object. Renaming one changes both outputs.
         */
        public JsonObject toJson() {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", String.valueOf(id));
            o.addProperty("name", name);
            o.addProperty("already_applied", alreadyApplied());
            o.addProperty("level", level);
            o.addProperty("experience", experience);
            o.addProperty("veteran_tier", veteranTier);
            o.addProperty("veteran_title", veteranTitle(veteranTier));
            o.addProperty("veteran_ryo", veteranRyo);
            o.addProperty("level_100_bonus", levelOneHundred);
            o.addProperty("story_rank", storyRank);
            o.addProperty("lore_rank_kept", loreRank);
            o.addProperty("jp_earned", jpEarned);
            o.addProperty("jp_spent", jpSpent);
            o.addProperty("sp_earned", spEarned);
            o.addProperty("stats_allocated", statsAllocated);
            o.addProperty("xp_boosts_before", xpBoosts);
            o.addProperty("chronicle_missions", chronicleMissions);
            o.add("legacy_exams", strings(legacyExams));
            o.add("relock", lists(relock));
            o.add("kept", lists(kept));
            // Shows only the moves that had a tree node. Moves without one are absent from
            // acquired_by even though they appear in relock or kept.
            JsonObject annotated = new JsonObject();
            for (Map.Entry<String, String> e : how.entrySet()) annotated.addProperty(e.getKey(), e.getValue());
            o.add("acquired_by", annotated);
            o.add("powers", strings(powers));
            o.add("keys", ints(keys));
            o.add("locks", ints(locks));
            o.add("clan_paths_reset", ints(clanPathMissions));
            o.add("forge_upgrades_cleared", ints(forgeUpgrades));
            o.add("mode_mastery_cleared", ints(modeMastery));
            o.add("warnings", strings(warnings));
            return o;
        }
    }

    public static Plan plan(UUID id, String name, CompoundNBT world) {
        // A null data compound is replaced by an empty one, which gives a level-1, epoch-0 plan
        // with nothing to relock.
        return new Plan(id, name, world == null ? new CompoundNBT() : world);
    }

    // ------------------------------------------------------------------ //
    //  Apply
    // ------------------------------------------------------------------ //

    public enum Outcome {
        /** The reset ran now. */
        APPLIED,
        /** Already at this epoch and finished. */
        ALREADY_APPLIED,
        /** Something failed; see Result.notes. The backup (if written) is intact. */
        FAILED
    }

    /**
     * notes is the same list apply filled and logged; callers get it as is.
     */
    public static final class Result {
        public final Outcome outcome;
        public final Plan plan;
        public final List<String> notes;

        Result(Outcome outcome, Plan plan, List<String> notes) {
            this.outcome = outcome;
            this.plan = plan;
            this.notes = notes;
        }
    }

    /**
     * The whole reset, in order: backup first (refusing to proceed without one), then the
     * component resets, then verification. The prestige record stays in the "applying" state
     * until the end, so an interruption is resumed on the next run.
     */
    public static synchronized Result apply(ServerPlayerEntity player, String appliedBy) {
        // Collects what happened; each exit path logs these notes or returns them.
        List<String> notes = new ArrayList<>();
        // Initializes progression first so the plan reads data set up the same way the reset steps
        // will see it.
        ProgressionSystem.ensureInitialized(player);
        Plan plan = plan(player.func_110124_au(), player.func_195047_I_(), player.getPersistentData());
        if (plan.alreadyApplied()) {
            // A finished reset may still owe the Veteran Ryo.
            retryVeteranRyo(player);
            return new Result(Outcome.ALREADY_APPLIED, plan, notes);
        }

        MinecraftServer server = player.func_184102_h();
        // The prestige record is read before any write. On a resume it still holds pre_level,
        // veteran_tier and veteran_ryo from the first attempt.
        CompoundNBT prestige = PrestigePowerLocks.root(player);
        if (plan.interrupted) {
            notes.add("resumed an interrupted reset");
        } else {
            // The backup must succeed before anything is written. On failure the epoch has not
            // been set, so the next apply starts fresh and tries the backup again.
            try {
                backup(server, player);
            } catch (IOException | RuntimeException e) {
                IceeramenMod.LOGGER.error("Prestige reset for {} aborted: the backup failed ({}).",
                        plan.name, e.getMessage());
                notes.add("backup failed: " + e.getMessage());
                log(server, "aborted", plan, notes, appliedBy);
                return new Result(Outcome.FAILED, plan, notes);
            }
            // Sets the epoch together with the "applying" state, which is what makes the next Plan
            // see an interrupted reset until state becomes "done".
            prestige.func_74768_a("epoch", EPOCH);
            prestige.func_74778_a("state", "applying");
            prestige.func_74772_a("applied_at_ms", System.currentTimeMillis());
            prestige.func_74778_a("applied_by", appliedBy == null ? "" : appliedBy);
            // The level and rewards from before the reset are frozen here. A resumed run skips
            // this block and reads them back below, because its own plan may already show level 1.
            prestige.func_74768_a("pre_level", plan.level);
            prestige.func_74778_a("pre_story_rank", plan.storyRank);
            prestige.func_74768_a("veteran_tier", plan.veteranTier);
            prestige.func_74778_a("veteran_title", veteranTitle(plan.veteranTier));
            prestige.func_74772_a("veteran_ryo", plan.veteranRyo);
        }

        // Record the plan's keys and locks in the prestige record.
        CompoundNBT keys = prestige.func_74775_l("keys");
        for (Map.Entry<String, Integer> e : plan.keys.entrySet()) keys.func_74768_a(e.getKey(), e.getValue());
        prestige.func_218657_a("keys", keys);

        CompoundNBT locks = prestige.func_74775_l("locks");
        for (Map.Entry<String, Integer> e : plan.locks.entrySet()) locks.func_74768_a(e.getKey(), e.getValue());
        prestige.func_218657_a("locks", locks);
        // The record is stored back into the profile before any reset step runs, so an exception
        // below still leaves the "applying" state saved.
        ShinobiProfile.getData(player).func_218657_a("prestige", prestige);

        // Read from the record, not the plan, so a resumed run pays rewards by the level the first
        // attempt saw.
        int preLevel = prestige.func_74762_e("pre_level");
        boolean levelOneHundred = preLevel >= 100;
        int veteranTierValue = prestige.func_74762_e("veteran_tier");
        long veteranRyoValue = prestige.func_74763_f("veteran_ryo");

        try {
            // Runs first, before any unlock is taken away.
            JutsuCombatService.cancelActiveModernChannels(player);
            for (String clanPathId : plan.clanPathMissions.keySet()) {
                // A path that resetPathForCommand declines is noted, and the reset carries on.
                if (!ClanMissionSystem.resetPathForCommand(player, clanPathId))
                    notes.add("clan path " + clanPathId + " left as is");
            }
            // Powers are revoked and the Susanoo counters zeroed both before and after the move
            // relock; the changes from both passes are added into one count for the notes.
            int derivedMovesChanged = revokePowers(player);
            resetSusanooCounters(player);

            derivedMovesChanged += relock(player);
            // Powers are revoked again after the relock.
            derivedMovesChanged += revokePowers(player);
            resetSusanooCounters(player);
            notes.add(derivedMovesChanged + " move and power changes");

            // Both clear steps take the build data fetched here and remove whole roots from it.
            clearForgeUpgrades(ShinobiBuildSystem.getData(player));
            clearModeMastery(ShinobiBuildSystem.getData(player));

            resetStory(player);
            ProgressionSystem.resetProgression(player);
            ProgressionSystem.resetLevelMilestoneRewardsForPrestige(player);
            JutsuTreeSystem.resetPointLedgerForPrestige(player);
            // Level-100 bonus: permanent stat points, and the XP boosts paid only once.
            if (levelOneHundred) {
                ShinobiBuildSystem.raisePrestigeBuildPointBonus(player, LEVEL_100_STAT_POINTS);
                if (!prestige.func_74767_n("boosts_paid")) {
                    // The flag is set and stored before the boosts are added, so a failure after
                    // this point cannot pay the boosts twice when the reset resumes.
                    prestige.func_74757_a("boosts_paid", true);
                    ShinobiProfile.getData(player).func_218657_a("prestige", prestige);
                    XpBoostService.addBoostCount(player, LEVEL_100_XP_BOOSTS);
                }
            }

            // Runs initialization again after the resets, then pays the Veteran Ryo; epoch is
            // already EPOCH, so the retry's guard lets it through.
            ProgressionSystem.ensureInitialized(player);
            retryVeteranRyo(player);
            // Read again before writing "done" so the write starts from the record as the earlier
            // steps left it, including any veteran_ryo_paid flag.
            prestige = PrestigePowerLocks.root(player);
            prestige.func_74778_a("state", "done");
            ShinobiProfile.getData(player).func_218657_a("prestige", prestige);
        } catch (RuntimeException e) {
            // Not rolled back; the backup holds the data from before the reset.
            IceeramenMod.LOGGER.error("Prestige reset for {} failed part-way; the backup is in the world's "
                    + "iceeramen/prestige/backup folder.", plan.name, e);
            // State stays "applying", so the next apply or login resumes from the top of the reset
            // steps without a new backup.
            notes.add("failed part-way: " + e);
            log(server, "failed", plan, notes, appliedBy);
            return new Result(Outcome.FAILED, plan, notes);
        }

        // Verification: anything still relockable or a power still held is reported.
        Plan after = plan(player.func_110124_au(), player.func_195047_I_(), player.getPersistentData());
        for (Map.Entry<String, List<String>> e : after.relock.entrySet()) {
            notes.add("still owned after reconcile (" + e.getKey() + "): " + e.getValue());
        }
        for (String power : after.powers) {
            notes.add("power still held after reconcile: " + power);
        }

        ProgressionSystem.sync(player);
        IceeMenuNetwork.sendSnapshot(player, false, "prestige reset");
        // The Ryo and level-100 parts of the message come from the stored record values, so a
        // resumed reset still shows the original rewards.
        player.func_146105_b(new StringTextComponent("The Shinobi Chronicle begins: your shinobi starts again at level 1."
                + (veteranTierValue > 0 ? " " + veteranTitle(veteranTierValue) + ": +" + veteranRyoValue + " Ryo." : "")
                + (levelOneHundred ? " +" + LEVEL_100_STAT_POINTS + " permanent Stat Points and " + LEVEL_100_XP_BOOSTS + " double-XP boosts." : ""))
                .func_240699_a_(TextFormatting.GOLD), false);

        // Logged only after the chat message, so the log line carries the verification notes too.
        log(server, "applied", plan, notes, appliedBy);
        return new Result(Outcome.APPLIED, plan, notes);
    }

    /**
     * Pays the owed Veteran Ryo once the economy accepts the grant; until then it stays owed and
     * is tried again.
     */
    static void retryVeteranRyo(ServerPlayerEntity player) {
        CompoundNBT prestige = PrestigePowerLocks.root(player);
        // A player whose record has no Ryo owed, is below the epoch, or is already marked paid
        // returns before any grant is tried.
        long owed = prestige.func_74763_f("veteran_ryo");
        if (prestige.func_74762_e("epoch") < EPOCH || owed <= 0L || prestige.func_74767_n("veteran_ryo_paid")) return;
        // Only a true return marks the Ryo paid. On false nothing is stored, so the same amount is
        // tried on the next call.
        if (BossDropEconomyService.grantProgressionRyo(
                player.func_184102_h(), player.func_110124_au(), RYO_SOURCE, "epoch_1", owed)) {
            prestige.func_74757_a("veteran_ryo_paid", true);
            ShinobiProfile.getData(player).func_218657_a("prestige", prestige);
        } else {
            IceeramenMod.LOGGER.warn("Veteran Ryo for {} could not be paid yet; it retries at the next login.",
                    player.func_195047_I_());
        }
    }

    /**
     * Relocks every move that {@link #relocks} selects, leaving the kept unlocks in place.
     */
    private static int relock(ServerPlayerEntity player) {
        // Starts from the identity unlocks and adds every kept dependency id from the use, learn
        // and visibility lists of every requirement. This set is passed as the ids the relock must
        // not remove.
        Set<String> exempt = new LinkedHashSet<>(keptIdentityUnlocks());
        // Collect every kept dependency before anything is removed.
        for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
            for (List<JutsuRequirement.UnlockRequirement> dependencies : Arrays.asList(
                    requirement.getUseUnlocks(), requirement.getLearnUnlocks(), requirement.getVisibilityUnlocks())) {
                // A null list or a null entry is skipped, so requirements with missing lists do
                // not stop the scan.
                if (dependencies == null) continue;
                for (JutsuRequirement.UnlockRequirement dependency : dependencies)
                    if (dependency != null && isKeptUnlock(dependency.getId()))
                        exempt.add(dependency.getId());
            }
        }
        // The same predicate Plan uses, so what is relocked matches what the dry run reported.
        Predicate<JutsuRequirement> relocks = PrestigeMigration::relocks;
        return ProgressionAdminTools.relockForPrestige(player, relocks, exempt);
    }

    /** Revokes every held power unlock; returns how many were revoked. */
    private static int revokePowers(ServerPlayerEntity player) {
        int changed = 0;
        // Checks the live unlock service, not saved NBT, so a second call right after the first
        // finds nothing left and returns 0.
        for (String granted : POWER_UNLOCKS.keySet()) {
            if (ShinobiUnlockService.hasUnlock(player, granted)) {
                ShinobiUnlockService.revokeUnlock(player, granted);
                changed++;
            }
        }
        return changed;
    }

    /** Zeroes the Susanoo kill counters, if the player has any. */
    private static void resetSusanooCounters(ServerPlayerEntity player) {
        // Players without a Susanoo progression entry are skipped, so no empty entry is created
        // for them.
        CompoundNBT build = ShinobiBuildSystem.getData(player);
        if (!build.func_150297_b("uchiha_susanoo_progression", 10)) return;
        CompoundNBT susanoo = build.func_74775_l("uchiha_susanoo_progression");
        // Only the two kill counters are zeroed; any other keys in the entry are kept.
        susanoo.func_74768_a("eligible_kills", 0);
        susanoo.func_74768_a("perfect_uchiha_player_kills", 0);
        build.func_218657_a("uchiha_susanoo_progression", susanoo);
    }

    /** Removes the forge upgrade roots from the build data. */
    static void clearForgeUpgrades(CompoundNBT build) {
        // Removing a missing root does nothing, so repeated calls are harmless.
        for (String forgeRoot : FORGE_UPGRADE_ROOTS) build.func_82580_o(forgeRoot);
    }

    /** Removes the per-mode mastery XP from the build data. */
    static void clearModeMastery(CompoundNBT build) {
        // Removes every mode's mastery entry at once.
        build.func_82580_o("mode_mastery");
    }

    /** A fresh chronicle that keeps only the chosen village and the seals of the old one. */
    static CompoundNBT freshChronicle(CompoundNBT old) {
        CompoundNBT fresh = new CompoundNBT();
        // An empty village is not copied, so the fresh chronicle has no village key at all.
        if (!old.func_74779_i("village").isEmpty()) fresh.func_74778_a("village", old.func_74779_i("village"));
        if (old.func_150297_b("seals", 10) && !old.func_74775_l("seals").isEmpty())
            fresh.func_218657_a("seals", old.func_74775_l("seals").func_74737_b());
        return fresh;
    }

    private static void resetStory(ServerPlayerEntity player) {
        // The chronicle is abandoned and each exam's story data reset before the rank and
        // chronicle are rewritten below.
        ChronicleProgress.abandon(player, "prestige reset");
        GeninExamStorySystem.resetStoryDataForCommand(player);
        ChuninExamStorySystem.resetStoryDataForCommand(player);
        JoninTrialStorySystem.resetStoryDataForCommand(player);

        CompoundNBT build = ShinobiBuildSystem.getData(player);
        CompoundNBT story = build.func_74775_l("story");
        // Only story_rank is overwritten; other keys in the story entry stay as they were.
        story.func_74778_a("story_rank", "ACADEMY_STUDENT");
        build.func_218657_a("story", story);
        build.func_218657_a("chronicle", freshChronicle(build.func_74775_l("chronicle")));
        // Drop the chronicle's XP and JP reward receipts.
        ProgressionSystem.retainExperienceRewardReceipts(player, "chronicle", Collections.emptySet());
        JutsuTreeSystem.retainJutsuPointRewardReceipts(player, "chronicle", Collections.emptySet());
    }

    // ------------------------------------------------------------------ //
    //  Backup and audit trail
    // ------------------------------------------------------------------ //

    /** The folder holding backups and the migration log. */
    static Path folder(MinecraftServer server) {
        // Backups go under backup/ in this folder and the log goes in it as migration.log.
        return server.func_240776_a_(FolderName.field_237253_i_).resolve("iceeramen").resolve("prestige");
    }

    /**
     * One backup of the player's mod data roots, named by uuid, taken before the first change.
     * Existing backups are never overwritten. A failure here aborts the reset.
     */
    private static void backup(MinecraftServer server, ServerPlayerEntity player) throws IOException {
        // Only roots the player has are copied, as deep copies, so later changes to live data do
        // not reach the snapshot.
        CompoundNBT snapshot = new CompoundNBT();
        CompoundNBT data = player.getPersistentData();
        for (String root : MOD_ROOTS) {
            if (data.func_74764_b(root)) {
                snapshot.func_218657_a(root, data.func_74781_a(root).func_74737_b());
            }
        }
        snapshot.func_74778_a("name", player.func_195047_I_());
        snapshot.func_74772_a("saved_at_ms", System.currentTimeMillis());

        Path directory = folder(server).resolve("backup");
        Files.createDirectories(directory);
        // The file is named by UUID and epoch, e.g. <uuid>.epoch1.dat, so each player has one
        // backup per epoch.
        Path file = directory.resolve(player.func_110124_au() + ".epoch" + EPOCH + ".dat");
        // Returning here counts as success, so a retried fresh run keeps the earlier, older
        // backup.
        if (Files.exists(file)) return;
        CompressedStreamTools.func_244264_a(snapshot, file.toFile());
    }

    /** One JSON line per decision, appended to the migration log. */
    static void log(MinecraftServer server, String what, Plan plan, List<String> notes, String appliedBy) {
        // Each line carries the time, event, epoch, actor, full plan JSON and notes.
        JsonObject line = new JsonObject();
        line.addProperty("at_ms", System.currentTimeMillis());
        line.addProperty("event", what);
        line.addProperty("epoch", EPOCH);
        line.addProperty("actor", appliedBy == null ? "" : appliedBy);
        line.add("plan", plan.toJson());
        line.add("notes", strings(notes));
        // Also written to the server log, so the decision is recorded even if the file write below
        // fails.
        IceeramenMod.LOGGER.info("Prestige reset {} for {}: {} {}", what, plan.name, plan.summary(), notes);
        try {
            Path directory = folder(server);
            Files.createDirectories(directory);
            // CREATE with APPEND adds one newline-ended JSON line per call, creating the file on
            // first use.
            Files.write(directory.resolve("migration.log"),
                    (line.toString() + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException | RuntimeException e) {
            IceeramenMod.LOGGER.error("Prestige migration log could not be written: {}", e.getMessage());
        }
    }

    // ------------------------------------------------------------------ //
    //  Reporting
    // ------------------------------------------------------------------ //

    /** Human-readable report for the dry-run command. */
    public static String report(List<Plan> plans) {
        // Totals count only players still to reset. The summary lines below list every plan,
        // already-reset ones included.
        StringBuilder sb = new StringBuilder();
        int pending = 0;
        long ryo = 0;
        int hundreds = 0;
        Map<String, Integer> relocks = new TreeMap<>();
        for (Plan p : plans) {
            if (p.alreadyApplied()) continue;
            pending++;
            ryo += p.veteranRyo;
            if (p.levelOneHundred) hundreds++;
            // Adds per-category counts across players, e.g. clan 3 and clan 2 give clan=5, and the
            // TreeMap prints the categories sorted.
            for (Map.Entry<String, List<String>> e : p.relock.entrySet()) {
                Integer n = relocks.get(e.getKey());
                relocks.put(e.getKey(), (n == null ? 0 : n) + e.getValue().size());
            }
        }
        sb.append(String.format(Locale.ROOT,
                "Prestige reset dry run (epoch %d): %d player(s), %d to reset, %d at level 100, %,d Veteran Ryo in total. Moves relocked by category: %s%n%n",
                EPOCH, plans.size(), pending, hundreds, ryo, relocks));
        for (Plan p : plans) sb.append(p.summary()).append(System.lineSeparator());
        sb.append(System.lineSeparator());
        for (Plan p : plans) {
            if (p.alreadyApplied()) continue;
            sb.append("== ").append(p.name).append(" (").append(p.id).append(")").append(System.lineSeparator());
            // The XP boost figure shows the count after the reset, e.g. 2 boosts at level 100
            // print "2 -> 7".
            sb.append(String.format(Locale.ROOT,
                    "  level %d (%.0f XP) -> 1; JP earned %.0f / spent %.0f -> 0; SP earned %.0f, allocated %.0f -> level-1 entitlement (stats unallocated); lore rank %s kept; XP boosts %d -> %d%n",
                    p.level, p.experience, p.jpEarned, p.jpSpent, p.spEarned, p.statsAllocated,
                    p.loreRank, p.xpBoosts, p.xpBoosts + (p.levelOneHundred ? LEVEL_100_XP_BOOSTS : 0)));
            sb.append(String.format(Locale.ROOT, "  Veteran: %s, %,d Ryo%s%n",
                    p.veteranTier > 0 ? veteranTitle(p.veteranTier) : "none", p.veteranRyo,
                    p.levelOneHundred ? "; +" + LEVEL_100_STAT_POINTS + " permanent SP, +" + LEVEL_100_XP_BOOSTS + " 2x XP boosts" : ""));
            sb.append("  story rank ").append(p.storyRank)
                    .append(" -> ACADEMY_STUDENT; legacy exams cleared ").append(p.legacyExams)
                    .append("; Chronicle missions forgotten ").append(p.chronicleMissions)
                    .append(System.lineSeparator());
            for (Map.Entry<String, List<String>> e : p.relock.entrySet()) {
                sb.append("  relock ").append(e.getKey()).append(" (").append(e.getValue().size())
                        .append("): ").append(annotated(p, e.getValue())).append(System.lineSeparator());
            }
            for (Map.Entry<String, List<String>> e : p.kept.entrySet()) {
                sb.append("  keep ").append(e.getKey()).append(" (").append(e.getValue().size())
                        .append("): ").append(annotated(p, e.getValue())).append(System.lineSeparator());
            }
            if (!p.powers.isEmpty()) {
                sb.append("  powers relocked: ").append(p.powers).append(System.lineSeparator());
            }
            if (!p.keys.isEmpty()) {
                sb.append("  keys recorded: ").append(p.keys).append(System.lineSeparator());
            }
            if (!p.locks.isEmpty()) {
                sb.append("  power locks: ").append(p.locks).append(System.lineSeparator());
            }
            if (!p.clanPathMissions.isEmpty()) {
                sb.append("  clan paths reset: ").append(p.clanPathMissions).append(System.lineSeparator());
            }
            if (!p.forgeUpgrades.isEmpty()) {
                sb.append("  forge upgrades cleared: ").append(p.forgeUpgrades).append(System.lineSeparator());
            }
            if (!p.modeMastery.isEmpty()) {
                sb.append("  mode mastery cleared (XP): ").append(p.modeMastery).append(System.lineSeparator());
            }
            for (String warning : p.warnings) {
                sb.append("  WARN ").append(warning).append(System.lineSeparator());
            }
        }
        return sb.toString();
    }

    /**
     * Adds the acquisition note where Plan.how has one, e.g. "id (3 JP)". Ids without a note print
     * bare.
     */
    private static String annotated(Plan p, List<String> ids) {
        List<String> out = new ArrayList<>();
        for (String id : ids) out.add(p.how.containsKey(id) ? id + " (" + p.how.get(id) + ")" : id);
        return out.toString();
    }

    /**
     * One Plan JSON object per plan, already-applied plans included.
     */
    public static JsonArray reportJson(List<Plan> plans) {
        JsonArray array = new JsonArray();
        for (Plan p : plans) array.add(p.toJson());
        return array;
    }

    private static JsonArray strings(List<String> values) {
        JsonArray array = new JsonArray();
        for (String value : values) array.add(value);
        return array;
    }

    private static JsonObject lists(Map<String, List<String>> bucket) {
        JsonObject object = new JsonObject();
        for (Map.Entry<String, List<String>> e : bucket.entrySet()) object.add(e.getKey(), strings(e.getValue()));
        return object;
    }

    private static JsonObject ints(Map<String, Integer> bucket) {
        JsonObject object = new JsonObject();
        for (Map.Entry<String, Integer> e : bucket.entrySet()) object.addProperty(e.getKey(), e.getValue());
        return object;
    }

    @Nullable
    static String nameOf(MinecraftServer server, UUID id) {
        // Returns null when there is no server, no profile cache, or no cached profile for the
        // UUID.
        if (server == null || server.func_152358_ax() == null) return null;
        GameProfile profile = server.func_152358_ax().func_152652_a(id);
        return profile == null ? null : profile.getName();
    }
}
