/*
 * Builds the full menu snapshot for one server player as a single CompoundNBT. It first reconciles
 * tailed-beast lore, Hyuga roll and hybrid clan state, then captures one
 * JutsuRequirementEvaluationContext. That one context supplies the level, chakra, effective stats,
 * unlock flags and per-requirement statuses. The other subtrees come from each system's own
 * createSnapshot or putSnapshot call, and story data is regrouped under one "story" tag.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.integration.FastTravelSystem;
import net.mcreator.iceeramen.systems.integration.discord.DiscordIntegrationService;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionEngine;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.mcreator.iceeramen.systems.story.StoryMissionTrackerSnapshot;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

public final class IceeMenuSnapshotService {
    private IceeMenuSnapshotService() {
    }

    public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
        if (player == null) {
            throw new IllegalArgumentException("Icee menu snapshot requires a server player.");
        }

        // These reconcile calls run before the capture, so the evaluation and every subtree below
        // see the updated state.
        TailedBeastCollectionService.reconcileLoreAuthority(player);
        ShinobiDnaService.reconcileHyugaRollMilestones(player);
        HybridClanProgressionService.reconcile(player);

        // One capture serves the whole snapshot, so the level, chakra, effective stats, unlocks
        // and requirement flags all come from the same state.
        JutsuRequirementEvaluationContext evaluation = JutsuRequirementEvaluationContext.capture(player);
        double level = evaluation.getLevelValue();

        CompoundNBT root = new CompoundNBT();
        root.func_74780_a("level", level);
        root.func_74780_a("experience", ProgressionSystem.getExperience(player, "icee menu snapshot experience"));
        // Computed from the level the evaluation captured, so it matches the "level" value.
        root.func_74780_a("max_experience", ProgressionSystem.getMaxExperienceForLevel(level));
        root.func_74780_a("SP", ShinobiBuildSystem.getBuildPoints(player));
        root.func_74780_a("earned_build_points", ShinobiBuildSystem.getEarnedBuildPoints(player));
        root.func_74780_a("allocated_build_points", ShinobiBuildSystem.getPositiveAllocated(player));
        root.func_74780_a("sacrifice_credits", ShinobiBuildSystem.getSacrificeCredits(player));
        // A fixed 40.0, not a value read from ShinobiBuildSystem.
        root.func_74780_a("sacrifice_credit_cap", 40.0);
        root.func_74768_a("stat_reset_tokens", ShinobiBuildSystem.getStatResetTokens(player));
        root.func_74780_a("current_chakra", evaluation.getChakra());
        root.func_74780_a("max_chakra", ShinobiBuildSystem.getMaxChakra(player));
        root.func_74780_a("rock_armor_current", RockArmorSystem.getCurrent(player));
        root.func_74780_a("rock_armor_max", RockArmorSystem.getMax(player));
        root.func_74768_a("rock_armor_formation_tick", RockArmorSystem.getFormationTick(player));
        root.func_74768_a("rock_armor_hit_tick", RockArmorSystem.getHitTick(player));
        // clan_missions is taken out of the build copy; clan mission data goes out under its own
        // root key further down.
        CompoundNBT clientBuild = ShinobiBuildSystem.copyData(player);
        clientBuild.func_82580_o("clan_missions");
        root.func_218657_a("build", clientBuild);
        root.func_218657_a("mode_mastery", ModeMasterySystem.createSnapshot(player));
        root.func_218657_a("susanoo_progression", UchihaSusanooProgression.createSnapshot(player));
        root.func_218657_a("tailed_beasts", TailedBeastCollectionService.createSnapshot(player));
        JutsuTreeSystem.putSnapshot(player, root, evaluation);

        CompoundNBT stats = new CompoundNBT();
        for (String statKey : ShinobiBuildSystem.getStatKeys()) {
            putStat(stats, statKey, ShinobiBuildSystem.getStat(player, statKey));
        }
        root.func_218657_a("stats", stats);
        // committed_stats holds a copy of the same stored values as stats, while effective_stats
        // below holds the evaluated values.
        root.func_218657_a("committed_stats", stats.func_74737_b());
        CompoundNBT effectiveStats = new CompoundNBT();
        for (String statKey : ShinobiBuildSystem.getStatKeys()) {
            putStat(effectiveStats, statKey, evaluation.getEffectiveStat(statKey));
        }
        root.func_218657_a("effective_stats", effectiveStats);

        CompoundNBT unlocks = new CompoundNBT();
        // Registers the known unlocks before they are listed, so the list read next is filled.
        ShinobiUnlockService.registerKnownUnlocks();
        for (String unlockId : UnlockStore.getKnownUnlocks()) {
            unlocks.func_74757_a(unlockId, evaluation.hasUnlock(unlockId));
        }
        // Adds unlock ids that requirements reference but that are not in the known list;
        // putUnlocks leaves any id already present as it is.
        for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
            putUnlocks(evaluation, unlocks, requirement.getLearnUnlocks());
            putUnlocks(evaluation, unlocks, requirement.getUseUnlocks());
            putUnlocks(evaluation, unlocks, requirement.getVisibilityUnlocks());
        }
        root.func_218657_a("unlocks", unlocks);

        CompoundNBT requirements = new CompoundNBT();
        // Read once; it gates every tailed-beast requirement in the loop.
        boolean hasTailedBeastLoreAuthority = TailedBeastModeSystem.hasLoreAuthorizedSelection(player);
        for (Map.Entry<String, JutsuRequirement> entry : JutsuRequirementRegistry.all().entrySet()) {
            JutsuRequirement requirement = entry.getValue();
            CompoundNBT status = new CompoundNBT();
            // A requirement that is not a tailed-beast requirement is always authorized, and a
            // tailed-beast one needs the player's lore authority.
            boolean loreAuthorized = !TailedBeastModeSystem.isTailedBeastRequirement(requirement.getId())
                    || hasTailedBeastLoreAuthority;
            boolean learnReady = loreAuthorized && evaluation.areRequirementUnlocksDone(requirement.getLearnUnlocks());
            boolean learned = loreAuthorized && evaluation.areRequirementUnlocksDone(requirement.getUseUnlocks());
            // Visible when no visibility unlocks are listed, when they are all done, or once the
            // jutsu is learned, and only if authorized.
            boolean visible = loreAuthorized && (requirement.getVisibilityUnlocks().isEmpty()
                    || evaluation.areRequirementUnlocksDone(requirement.getVisibilityUnlocks())
                    || learned);
            status.func_74757_a("learnReady", learnReady);
            status.func_74757_a("learned", learned);
            status.func_74757_a("visible", visible);
            // statsReady is the one flag that lore authority does not gate. Without authority, a
            // tailed-beast requirement shows all other flags false but may still show statsReady
            // true.
            status.func_74757_a("statsReady", evaluation.meetsNonUnlockRequirements(requirement));
            status.func_74757_a("usable", loreAuthorized && evaluation.canUse(requirement));
            status.func_74778_a("slotType", requirement.getSlotType());
            status.func_74778_a("category", requirement.getCategory());
            status.func_74778_a("releaseKey", requirement.getReleaseKey());
            requirements.func_218657_a(entry.getKey(), status);
        }
        root.func_218657_a("requirements", requirements);
        ShinobiCurrencyService.putSnapshot(player, root);
        ShinobiDnaService.putSnapshot(player, root);
        ShinobiCcShopService.putSnapshot(player, root);
        root.func_218657_a("boss_drops", BossDropEconomyService.createSnapshot(player));
        root.func_218657_a("missions", ShinobiMissionEngine.createSnapshot(player));
        root.func_218657_a("clan_missions", ClanMissionSystem.createSnapshot(player));
        CompoundNBT genin = GeninExamStorySystem.createSnapshot(player);
        CompoundNBT story = new CompoundNBT();
        // Rank and rank label are copied from the Genin snapshot to the top of the story tag.
        story.func_74778_a("story_rank", genin.func_74779_i("story_rank"));
        story.func_74778_a("story_rank_label", genin.func_74779_i("story_rank_label"));
        story.func_218657_a("genin_exam", genin.func_74775_l("genin_exam"));
        story.func_218657_a("chunin_exam", ChuninExamStorySystem.createSnapshot(player));
        story.func_218657_a("jonin_trial", JoninTrialStorySystem.createSnapshot(player));
        // Built after the three exam subtrees are in place, since it is created from the story tag
        // itself.
        story.func_218657_a("tracker", StoryMissionTrackerSnapshot.create(story));
        root.func_218657_a("story", story);
        root.func_218657_a("squad", ShinobiSquadSystem.createSnapshot(player));
        root.func_218657_a("combat_burnout", JutsuBurnoutSystem.createSnapshot(player));
        root.func_218657_a("pvp_arena", ShinobiPvpArenaSystem.createSnapshot(player));
        root.func_218657_a("party", ShinobiPartyManager.createSnapshot(player));
        root.func_218657_a("fast_travel", FastTravelSystem.createSnapshot(player));
        root.func_218657_a("discord", DiscordIntegrationService.createSnapshot(player));
        root.func_218657_a("tutorial", ShinobiTutorialSystem.createSnapshot(player));
        return root;
    }

    private static void putStat(CompoundNBT stats, String key, double value) {
        stats.func_74780_a(key, value);
    }

    private static void putUnlocks(JutsuRequirementEvaluationContext evaluation, CompoundNBT unlocks,
            List<JutsuRequirement.UnlockRequirement> requirements) {
        // Runs over the learn, use and visibility lists in turn, so an id listed in more than one
        // is set once.
        for (JutsuRequirement.UnlockRequirement unlock : requirements) {
            String unlockId = requireSnapshotUnlockId(unlock);
            // The first value written for an id is kept.
            if (!unlocks.func_74764_b(unlockId)) {
                unlocks.func_74757_a(unlockId, evaluation.hasUnlock(unlockId));
            }
        }
    }

    /**
     * Throws on a null entry and checks the id with ShinobiProfile.validateId before it becomes a
     * tag key.
     */
    private static String requireSnapshotUnlockId(JutsuRequirement.UnlockRequirement unlock) {
        if (unlock == null) {
            throw new IllegalStateException("Icee menu snapshot contains a null jutsu unlock requirement.");
        }
        String unlockId = unlock.getId();
        ShinobiProfile.validateId(unlockId, "snapshot jutsu unlock");
        return unlockId;
    }
}
