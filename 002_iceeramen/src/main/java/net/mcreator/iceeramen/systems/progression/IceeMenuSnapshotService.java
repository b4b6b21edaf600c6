/*
 * Builds, on the server, one compound holding a player's progression, build, jutsu, economy,
 * mission, story and social state for the client menu. createSnapshot first runs several reconcile
 * calls, then captures a JutsuRequirementEvaluationContext that later steps reuse for level,
 * chakra, effective stats, unlock checks and requirement status. The player's build compound is
 * projected through copyBuildForClient and then has server-only entries removed before it is
 * attached. Groups of steps run inside named diagnostics scopes, all nested in one chronicle
 * availability scope, so timing is recorded per section. The build helpers throw
 * IllegalArgumentException on a null compound, while the upgrade helpers fall back to tier 0.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.diagnostics.IceeServerDiagnostics;
import net.mcreator.iceeramen.systems.economy.BossDropEconomyService;
import net.mcreator.iceeramen.systems.engagement.EngagementRewardsService;
import net.mcreator.iceeramen.systems.governance.VillageRogueService;
import net.mcreator.iceeramen.systems.integration.FastTravelSystem;
import net.mcreator.iceeramen.systems.integration.discord.DiscordIntegrationService;
import net.mcreator.iceeramen.systems.jutsu.TailedBeastModeSystem;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeCatalog;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeData;
import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeDefinition;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeCatalog;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeData;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeDefinition;
import net.mcreator.iceeramen.systems.jutsuforge.NatureJutsuUpgradeTier;
import net.mcreator.iceeramen.systems.kage.KageClanAccessService;
import net.mcreator.iceeramen.systems.kage.KageClanId;
import net.mcreator.iceeramen.systems.missions.ArenaPvpMissionSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiMissionEngine;
import net.mcreator.iceeramen.systems.missions.ShinobiPvpArenaSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyManager;
import net.mcreator.iceeramen.systems.squad.ShinobiSquadSystem;
import net.mcreator.iceeramen.systems.story.ChuninExamStorySystem;
import net.mcreator.iceeramen.systems.story.GeninExamStorySystem;
import net.mcreator.iceeramen.systems.story.JoninTrialStorySystem;
import net.mcreator.iceeramen.systems.story.StoryMissionTrackerSnapshot;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleProgress;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleSnapshot;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.INBT;
import net.minecraft.world.server.ServerWorld;

/**
 * Server-side menu snapshot composition.
 *
 * <p>This service does not own any domain state. It gathers read models from the subsystem
 * services into a single compound that is sent to the client menu.</p>
 */
public final class IceeMenuSnapshotService {
	/**
	 * Key of the build entry that copyBuildForClient skips; it is matched with equals, so the
	 * match is exact and case-sensitive.
	 */
	private static final String SQUAD_BUILD_KEY = "squad";

	/**
	 * The class has only static members, and this private constructor keeps it from being
	 * instantiated.
	 */
	private IceeMenuSnapshotService() {
	}

	/**
	 * Creates a complete status snapshot for the supplied player. Progression is reconciled first,
	 * then each domain is written into its own child compound.
	 */
	public static CompoundNBT createSnapshot(ServerPlayerEntity player) {
		// The null check runs before any diagnostics scope opens, so a null player records no
		// timing at all.
		if (player == null) {
			throw new IllegalArgumentException("Icee menu snapshot requires a server player.");
		}
		// The world is handed to diagnostics only when the player's world field is a ServerWorld,
		// otherwise null. Every scope here closes through try-with-resources, so timings end even
		// if a subsystem call throws.
		try (IceeServerDiagnostics.Scope ignored = IceeServerDiagnostics.begin("menu.snapshot.total", 1L,
				player.field_70170_p instanceof ServerWorld ? (ServerWorld) player.field_70170_p : null)) {
			// This availability scope stays open until the root is returned, so every subsystem
			// call below, including the chronicle snapshot and tracker, runs inside it.
			try (ChronicleProgress.AvailabilityScope availability = ChronicleProgress.reuseAvailability()) {
				JutsuRequirementEvaluationContext evaluation;
				// Capture comes last in this block, so whatever the reconcile calls change is
				// already in place when the evaluation context is taken.
				try (IceeServerDiagnostics.Scope reconcile = IceeServerDiagnostics.begin("menu.snapshot.progression_reconcile", 1L)) {
					TailedBeastCollectionService.reconcileLoreAuthority(player);
					ShinobiDnaService.reconcileHyugaRollMilestones(player);
					ShinobiDnaService.reconcileYamatoRollMilestone(player);
					HybridClanProgressionService.reconcile(player);
					UchihaKakashiObitoCombo.reconcile(player);
					evaluation = JutsuRequirementEvaluationContext.capture(player);
				}
				// The level comes from the captured context, and the same value feeds
				// max_experience, so the level and its experience cap always agree.
				double level = evaluation.getLevelValue();
				CompoundNBT root = new CompoundNBT();

				// Experience values are doubles; they are sent at full precision.
				root.func_74780_a("level", level);
				root.func_74780_a("experience", ProgressionSystem.getExperience(player,
						"icee menu snapshot experience"));
				root.func_74780_a("max_experience", ProgressionSystem.getMaxExperienceForLevel(level));
				ShinobiMastery.putSnapshot(player, root);
				root.func_74780_a("SP", ShinobiBuildSystem.getBuildPoints(player));
				root.func_74780_a("earned_build_points", ShinobiBuildSystem.getEarnedBuildPoints(player));
				root.func_74780_a("allocated_build_points",
						ShinobiBuildSystem.getPositiveAllocated(player));
				root.func_74780_a("sacrifice_credits", ShinobiBuildSystem.getSacrificeCredits(player));
				// The cap is a fixed 40.0 written here; it is not read from ShinobiBuildSystem.
				root.func_74780_a("sacrifice_credit_cap", 40.0D);
				root.func_74768_a("stat_reset_tokens", ShinobiBuildSystem.getStatResetTokens(player));
				// Current chakra comes from the evaluation context, while max chakra is read live
				// from ShinobiBuildSystem.
				root.func_74780_a("current_chakra", evaluation.getChakra());
				root.func_74780_a("max_chakra", ShinobiBuildSystem.getMaxChakra(player));
				root.func_74780_a("rock_armor_current", RockArmorSystem.getCurrent(player));
				root.func_74780_a("rock_armor_max", RockArmorSystem.getMax(player));
				root.func_74768_a("rock_armor_formation_tick", RockArmorSystem.getFormationTick(player));
				root.func_74768_a("rock_armor_hit_tick", RockArmorSystem.getHitTick(player));
				// The removals below act on the new compound made by copyBuildForClient, not on
				// the compound returned by getData.
				CompoundNBT clientBuild = copyBuildForClient(ShinobiBuildSystem.getData(player));

				// These two keys are overwritten with the computed point totals, replacing any
				// value the stored build held under the same keys.
				clientBuild.func_74780_a("earned_build_points",
						ShinobiBuildSystem.getEarnedBuildPoints(player));
				clientBuild.func_74780_a("build_points", ShinobiBuildSystem.getBuildPoints(player));
				removeServerOnlySusanooProgression(clientBuild);
				// Mission and upgrade entries are dropped from the build; mission state reaches
				// the client in its own root blocks, and upgrade tiers are sent as
				// nature_jutsu_upgrades and kekkei_jutsu_upgrades.
				clientBuild.func_82580_o("clan_missions");
				clientBuild.func_82580_o("arena_pvp_missions");
				clientBuild.func_82580_o("single_player_missions");
				clientBuild.func_82580_o("iceeramen_nature_jutsu_upgrades");
				clientBuild.func_82580_o("iceeramen_kekkei_jutsu_upgrades");
				// Chronicle state reaches the client only through the story block below.
				clientBuild.func_82580_o("chronicle");
				root.func_218657_a("build", clientBuild);
				root.func_218657_a("nature_jutsu_upgrades",
						createNatureJutsuUpgradeSnapshot(NatureJutsuUpgradeData.read(player)));
				root.func_218657_a("kekkei_jutsu_upgrades",
						createKekkeiJutsuUpgradeSnapshot(KekkeiJutsuUpgradeData.read(player)));
				root.func_218657_a("mode_mastery", ModeMasterySystem.createSnapshot(player));
				root.func_218657_a("tenseigan_appearance", TenseiganAppearanceSettings.createSnapshot(player));
				root.func_218657_a("susanoo_progression", UchihaSusanooProgression.createSnapshot(player));
				root.func_218657_a("tailed_beasts", TailedBeastCollectionService.createSnapshot(player));
				// JutsuTreeSystem writes straight into root and is given the same evaluation
				// context, so its output agrees with the requirement statuses below.
				JutsuTreeSystem.putSnapshot(player, root, evaluation);
				CompoundNBT stats = new CompoundNBT();

				// stats holds the values from ShinobiBuildSystem.getStat, while effective_stats
				// below uses the context's getEffectiveStat over the same key list.
				for (String key : ShinobiBuildSystem.getStatKeys()) {
					putStat(stats, key, ShinobiBuildSystem.getStat(player, key));
				}

				root.func_218657_a("stats", stats);
				// committed_stats is filled from the stats compound through func_74737_b instead
				// of running the stat loop a second time.
				root.func_218657_a("committed_stats", stats.func_74737_b());

				CompoundNBT effectiveStats = new CompoundNBT();

				for (String key : ShinobiBuildSystem.getStatKeys()) {
					putStat(effectiveStats, key, evaluation.getEffectiveStat(key));
				}

				root.func_218657_a("effective_stats", effectiveStats);
				CompoundNBT unlocks = new CompoundNBT();

				// Registration runs before the known list is read, so getKnownUnlocks sees
				// whatever registerKnownUnlocks adds.
				ShinobiUnlockService.registerKnownUnlocks();

				for (String unlockId : UnlockStore.getKnownUnlocks()) {
					// The retired-branch skip applies only to this loop; putUnlocks below has no
					// such check, so an id that some requirement lists is still written.
					if (SenjuClanProgression.isRetiredBranchUnlock(unlockId)) {
						continue;
					}
					unlocks.func_74757_a(unlockId, evaluation.hasUnlock(unlockId));
				}

				// This pass adds unlock ids referenced by requirements that are not among the
				// known unlocks; because putUnlocks skips ids already present, each id is
				// evaluated only once.
				for (JutsuRequirement requirement : JutsuRequirementRegistry.all().values()) {
					putUnlocks(evaluation, unlocks, requirement.getLearnUnlocks());
					putUnlocks(evaluation, unlocks, requirement.getUseUnlocks());
					putUnlocks(evaluation, unlocks, requirement.getVisibilityUnlocks());
				}

				root.func_218657_a("unlocks", unlocks);
				CompoundNBT requirements = new CompoundNBT();
				// Computed once before the loop because it depends only on the player, not on the
				// requirement.
				boolean hasTailedBeastLoreAuthority =
						TailedBeastModeSystem.hasLoreAuthorizedSelection(player);

				for (Map.Entry<String, JutsuRequirement> entry : JutsuRequirementRegistry.all().entrySet()) {
					JutsuRequirement requirement = entry.getValue();
					CompoundNBT status = new CompoundNBT();
					// Requirements that are not tailed-beast ones are always authorized;
					// tailed-beast ones need lore authority. When this is false, learnReady,
					// learned, visible and usable are all false, but statsReady is still
					// evaluated.
					boolean loreAuthorized =
							!TailedBeastModeSystem.isTailedBeastRequirement(requirement.getId())
									|| hasTailedBeastLoreAuthority;
					boolean learnReady = loreAuthorized
							&& evaluation.areRequirementUnlocksDone(requirement.getLearnUnlocks());
					boolean learned = loreAuthorized
							&& evaluation.areRequirementUnlocksDone(requirement.getUseUnlocks());
					// Example: with no visibility unlocks, an authorized requirement is visible;
					// with unmet visibility unlocks but finished use unlocks, it is still visible
					// because learned is true.
					boolean visible = loreAuthorized
							&& (requirement.getVisibilityUnlocks().isEmpty()
							|| evaluation.areRequirementUnlocksDone(requirement.getVisibilityUnlocks()) || learned);

					status.func_74757_a("learnReady", learnReady);
					status.func_74757_a("learned", learned);
					status.func_74757_a("visible", visible);
					status.func_74757_a("statsReady", evaluation.meetsNonUnlockRequirements(requirement));
					status.func_74757_a("usable",
							loreAuthorized && evaluation.canUse(requirement));
					status.func_74778_a("slotType", requirement.getSlotType());
					status.func_74778_a("category", requirement.getCategory());
					status.func_74778_a("releaseKey", requirement.getReleaseKey());
					requirements.func_218657_a(entry.getKey(), status);
				}

				root.func_218657_a("requirements", requirements);
				CompoundNBT kageClans = new CompoundNBT();

				// The overall flag is true when the player has access to any clan; the per-clan
				// flags that follow are keyed by each clan's id.
				kageClans.func_74757_a("visible", KageClanAccessService.hasAnyAccess(player));

				for (KageClanId clan : KageClanId.values()) {
					kageClans.func_74757_a(clan.getId(),
							KageClanAccessService.hasAccess(player, clan));
				}

				root.func_218657_a("kage_clans", kageClans);
				try (IceeServerDiagnostics.Scope economy = IceeServerDiagnostics.begin("menu.snapshot.economy", 1L)) {
					ShinobiCurrencyService.putSnapshot(player, root);
					ShinobiDnaService.putSnapshot(player, root);
					ShinobiCcShopService.putSnapshot(player, root);
					root.func_218657_a("boss_drops", BossDropEconomyService.createSnapshot(player));
					root.func_218657_a("engagement_rewards",
							EngagementRewardsService.createClientSnapshot(player));
				}
				try (IceeServerDiagnostics.Scope missions = IceeServerDiagnostics.begin("menu.snapshot.missions_story", 1L)) {
					root.func_218657_a("missions", ShinobiMissionEngine.createSnapshot(player));
					root.func_218657_a("clan_missions", ClanMissionSystem.createSnapshot(player));
					root.func_218657_a("pvp_missions", ArenaPvpMissionSystem.createSnapshot(player));
					// Only story_rank, story_rank_label and the genin_exam child are taken from
					// the Genin snapshot; any other entries in it are not copied.
					CompoundNBT genin = GeninExamStorySystem.createSnapshot(player);
					CompoundNBT story = new CompoundNBT();
					// Genin, Chunin and Jonin progress are kept as separate child compounds.
					story.func_74778_a("story_rank", genin.func_74779_i("story_rank"));
					story.func_74778_a("story_rank_label", genin.func_74779_i("story_rank_label"));
					story.func_218657_a("genin_exam", genin.func_74775_l("genin_exam"));
					story.func_218657_a("chunin_exam", ChuninExamStorySystem.createSnapshot(player));
					story.func_218657_a("jonin_trial", JoninTrialStorySystem.createSnapshot(player));
					story.func_218657_a("chronicle", ChronicleSnapshot.create(player));
					// The fallback is built from the story compound after the exams and chronicle
					// are added, so it sees all of them, and it is created even when trackerOr
					// does not use it.
					story.func_218657_a("tracker", ChronicleSnapshot.trackerOr(player,
							StoryMissionTrackerSnapshot.create(story)));
					root.func_218657_a("story", story);
				}
				try (IceeServerDiagnostics.Scope social = IceeServerDiagnostics.begin("menu.snapshot.social_runtime", 1L)) {
					root.func_218657_a("squad", ShinobiSquadSystem.createSnapshot(player));
					root.func_218657_a("combat_burnout", JutsuBurnoutSystem.createSnapshot(player));
					root.func_218657_a("pvp_arena", ShinobiPvpArenaSystem.createSnapshot(player));
					root.func_218657_a("party", ShinobiPartyManager.createSnapshot(player));
					root.func_218657_a("fast_travel", FastTravelSystem.createSnapshot(player));
					root.func_218657_a("discord", DiscordIntegrationService.createSnapshot(player));
					root.func_218657_a("tutorial", ShinobiTutorialSystem.createSnapshot(player));
					root.func_218657_a("rogue", VillageRogueService.createSnapshot(player));
				}
				return root;
			}
		}
	}

	/**
	 * Strips the server-only Susano'o progression entry from a client build projection.
	 */
	static void removeServerOnlySusanooProgression(CompoundNBT clientBuild) {
		if (clientBuild == null) {
			throw new IllegalArgumentException("Client build projection requires a build compound.");
		}
		// Only this one key is removed; every other entry of the projection is left as it is.
		clientBuild.func_82580_o("uchiha_susanoo_progression");
	}

	/**
	 * Produces a client projection of the build compound by copying every entry except the squad
	 * entry.
	 */
	static CompoundNBT copyBuildForClient(CompoundNBT build) {
		if (build == null) {
			throw new IllegalArgumentException("Client build projection requires a build compound.");
		}
		CompoundNBT clientBuild = new CompoundNBT();
		// Each entry is copied through func_74737_b into the new compound, so later removals on
		// the projection do not touch the stored build's key set.
		for (String key : build.func_150296_c()) {
			if (SQUAD_BUILD_KEY.equals(key)) {
				// Squad data stays on the server.
				continue;
			}
			INBT value = build.func_74781_a(key);
			// A key whose value reads back as null is left out of the projection instead of being
			// written.
			if (value != null) {
				clientBuild.func_218657_a(key, value.func_74737_b());
			}
		}
		return clientBuild;
	}

	/**
	 * Builds a fully-populated tier map for the menu. A missing or invalid state projects every
	 * definition as Tier 0.
	 */
	static CompoundNBT createNatureJutsuUpgradeSnapshot(NatureJutsuUpgradeData.State state) {
		CompoundNBT upgrades = new CompoundNBT();
		// Every catalog definition gets an entry, so the client map is complete; entries in the
		// state that the catalog lacks are not written. Example: with definitions A and B and a
		// null state, both A and B get the level of TIER_0.
		boolean valid = state != null && state.isValid();

		for (NatureJutsuUpgradeDefinition definition : NatureJutsuUpgradeCatalog.definitions()) {
			NatureJutsuUpgradeTier tier = valid
					? state.getTier(definition.getRequirementId())
					: NatureJutsuUpgradeTier.TIER_0;

			upgrades.func_74768_a(definition.getRequirementId(), tier.getLevel());
		}
		return upgrades;
	}

	/**
	 * Serializes the Kekkei Genkai tier map for the menu. A missing or invalid state projects every
	 * definition as tier 0 instead of throwing from a menu read.
	 */
	static CompoundNBT createKekkeiJutsuUpgradeSnapshot(KekkeiJutsuUpgradeData.State state) {
		CompoundNBT upgrades = new CompoundNBT();
		boolean valid = state != null && state.isValid();

		// Kekkei tiers are written as the int returned by the state, or 0 for every definition
		// when the state is missing or invalid.
		for (KekkeiJutsuUpgradeDefinition definition : KekkeiJutsuUpgradeCatalog.definitions()) {
			upgrades.func_74768_a(definition.getRequirementId(),
					valid ? state.getTier(definition.getRequirementId()) : 0);
		}
		return upgrades;
	}

	private static void putStat(CompoundNBT stats, String key, double value) {
		stats.func_74780_a(key, value);
	}

	private static void putUnlocks(
			JutsuRequirementEvaluationContext evaluation,
			CompoundNBT unlocks,
			List<JutsuRequirement.UnlockRequirement> requirements
	) {
		// A null entry in the list throws IllegalStateException from requireSnapshotUnlockId,
		// failing the whole snapshot rather than being skipped.
		for (JutsuRequirement.UnlockRequirement unlock : requirements) {
			String unlockId = requireSnapshotUnlockId(unlock);
			// Unlocks already written to the tag are not evaluated again.
			if (!unlocks.func_74764_b(unlockId)) {
				unlocks.func_74757_a(unlockId, evaluation.hasUnlock(unlockId));
			}
		}
	}

	private static String requireSnapshotUnlockId(JutsuRequirement.UnlockRequirement unlock) {
		if (unlock == null) {
			throw new IllegalStateException("Icee menu snapshot contains a null jutsu unlock requirement.");
		}

		String unlockId = unlock.getId();
		// Validation runs for every listed unlock, including ids already in the tag, so an id is
		// checked even when its value is not evaluated again.
		ShinobiProfile.validateId(unlockId, "snapshot jutsu unlock");
		return unlockId;
	}
}
