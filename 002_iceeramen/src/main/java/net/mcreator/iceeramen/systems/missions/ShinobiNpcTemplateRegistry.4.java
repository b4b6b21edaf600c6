package net.mcreator.iceeramen.systems.missions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import net.mcreator.iceeramen.systems.bosses.HourlySageBossDefinition;
import net.mcreator.iceeramen.systems.bosses.HourlySageBossDefinitionRegistry;

public final class ShinobiNpcTemplateRegistry {
	/**
	 * Each KG world boss is cloned into a story boss that keeps its jutsu-only flag. Pakura also
	 * serves as a facility-defense boss prototype.
	 */
	private static final String[] KG_WORLD_BOSS_TEMPLATE_IDS = {
			"kg_world_boss_onoki", "kg_world_boss_mu", "kg_world_boss_roshi",
			"kg_world_boss_haku", "kg_world_boss_pakura", "kg_world_boss_mei"
	};
	private static final String[] FACILITY_DEFENSE_GUARD_TEMPLATE_IDS = {
			"facility_defense_guard_nature", "facility_defense_guard_elemental",
			"facility_defense_guard_clan", "facility_defense_guard_boiling",
			"facility_defense_guard_ice", "facility_defense_guard_sage"
	};
	private static final String[] FACILITY_DEFENSE_BOSS_TEMPLATE_IDS = {
			"facility_defense_boss_haku", "facility_defense_boss_mei",
			"facility_defense_boss_pakura", "facility_defense_boss_dust",
			"facility_defense_boss_sage"
	};
	/**
	 * Insertion order is kept, so ids() and activeIds() list templates in registration order.
	 */
	private static final Map<String, ShinobiNpcTemplate> TEMPLATES = new LinkedHashMap<>();
	private static final Map<String, String> STORY_CLONE_SOURCES = new LinkedHashMap<>();
	/**
	 * These sources are cloned with keepJutsuOnly false. The same order is exposed by
	 * storyFightCloneSourceIds.
	 */
	private static final String[] STORY_FIGHT_CLONE_SOURCE_IDS = {
			"tazuna_bridge_zabuza", "tazuna_bridge_haku", "iruka_sensei",
			"chunin_finals_naruto", "chunin_finals_neji", "mission_rain_storm_elite",
			"leaf_mentor_kurenai", "konoha_crush_kabuto"
	};
	private static final String[] STORY_COURIER_TEMPLATE_IDS = {
			"story_courier_leaf_anbu", "story_baki", "story_akatsuchi", "story_darui",
			"story_ao", "story_rain_officer"
	};

	private static void requireRandom(Random random, String operation) {
		// A null source is rejected rather than replaced, so every weighted pick uses a
		// caller-supplied Random.
		if (random == null)
			throw new IllegalArgumentException(operation + " requires an explicit random source.");
	}

	private static double requireSelectionWeight(ShinobiNpcTemplate template) {
		double weight = template.getSpawnWeight();
		// Zero is allowed and means the template is never picked by weight. NaN, infinity and
		// negatives fail loudly instead of skewing a weighted pick.
		if (Double.isNaN(weight) || Double.isInfinite(weight) || weight < 0.0) {
			throw new IllegalStateException("NPC template " + template.getId() + " has invalid spawn weight " + weight + '.');
		}
		return weight;
	}

	public static List<String> ids() {
		// Returns a new list on each call, so changes by the caller never reach the registry.
		return new ArrayList<>(TEMPLATES.keySet());
	}

	public static List<String> activeIds() {
		List<String> result = new ArrayList<>();
		for (ShinobiNpcTemplate template : TEMPLATES.values()) {
			if (template.isActiveForSpawning())
				result.add(template.getId());
		}
		return result;
	}

	private static void validateTemplateLoadouts() {
		for (ShinobiNpcTemplate template : TEMPLATES.values()) {
			// Stormsteel defender templates are skipped by this jutsu lookup. Null entries are
			// skipped too, although add never stores one.
			if (template == null || isStormsteelDefenderTemplate(template.getId())) {
				continue;
			}
			for (String jutsuId : template.getLoadout()) {
				if (jutsuId == null || jutsuId.trim().isEmpty()) {
					throw new IllegalStateException("NPC template " + template.getId() + " has an empty jutsu loadout id.");
				}
				if (NpcJutsuRegistry.find(jutsuId) == null) {
					throw new IllegalStateException("NPC template " + template.getId() + " references missing NPC jutsu " + jutsuId);
				}
			}
		}
	}

	private static void validateEnhancedClanEncounterTemplates() {
		ArrayList<String> encounterTemplates = new ArrayList<>();
		encounterTemplates.add("enhanced_clan_wave_keeper");
		encounterTemplates.addAll(enhancedClanWaveCombatantTemplateIds());
		for (String id : encounterTemplates) {
			ShinobiNpcTemplate template = require(id, "Enhanced clan encounter template validation");
			// Encounter templates are spawned only by their encounter. Any active flag or nonzero
			// weight, even a tiny one, fails startup.
			if (template.isActiveForSpawning() || template.getSpawnWeight() != 0.0) {
				throw new IllegalStateException("Enhanced clan encounter template " + id
						+ " must remain reserved and inactive.");
			}
			NpcProgressionLoadoutValidator.requireValid(template, "Enhanced clan encounter template " + id);
		}
		for (String id : ENHANCED_CLAN_BOSS_TEMPLATE_IDS) {
			ShinobiNpcTemplate template = require(id, "Enhanced clan boss template validation");
			for (NpcCombatPhase phase : template.getCombatPhases()) {
				for (String loadoutId : phase.getLoadout()) {
					// The literal "melee" is accepted in boss phase loadouts without asking the
					// executable check.
					if ("melee".equals(loadoutId) || NpcProgressionLoadoutValidator.isNpcExecutable(loadoutId)) {
						continue;
					}
					throw new IllegalStateException("Enhanced clan boss template " + id
							+ " phase " + phase.getPhaseNumber()
							+ " references inactive or non-executable action " + loadoutId + '.');
				}
			}
		}
	}

	private static void add(ShinobiNpcTemplate template) {
		if (template == null)
			throw new IllegalArgumentException("Cannot register a null NPC template.");
		// Validation runs before the duplicate check, so an invalid template that repeats an id
		// reports the validation error first.
		validateTemplate(template);
		if (TEMPLATES.containsKey(template.getId())) {
			throw new IllegalStateException("Duplicate NPC template id registered: " + template.getId() + '.');
		}
		TEMPLATES.put(template.getId(), template);
	}

	private static void addMissionEscortTemplates() {
		String[] villages = {"leaf", "sand", "stone", "cloud", "mist", "rain"};
		String[] names = {"Leaf", "Sand", "Stone", "Cloud", "Mist", "Rain"};
		String[] skins = {"leaf2.png", "sand_shinobi.png", "stone1.png", "cloud1.png", "mist1.png", "rain_shinobi.png"};
		for (int i = 0; i < villages.length; i++) {
			String village = villages[i];
			String village_name = names[i];
			String skin = skins[i];
			// Six villages times five roles register 30 escort templates. villages, names and
			// skins are read with the same index and must stay the same length.
			addMissionEscortTemplate(village, "civilian", village_name + " Civilian", ShinobiRankTier.D, skin, 30.0, 0.250);
			addMissionEscortTemplate(village, "medic", village_name + " Field Medic", ShinobiRankTier.C, skin, 42.0, 0.270);
			addMissionEscortTemplate(village, "messenger", village_name + " Messenger", ShinobiRankTier.C, skin, 36.0, 0.300);
			addMissionEscortTemplate(village, "engineer", village_name + " Engineer", ShinobiRankTier.C, skin, 48.0, 0.260);
			addMissionEscortTemplate(village, "shinobi", village_name + " Protected Shinobi", ShinobiRankTier.B, skin, 68.0, 0.290);
		}
	}

	private static void addHourlySageBossTemplates() {
		for (HourlySageBossDefinition definition : HourlySageBossDefinitionRegistry.definitions()) {
			// Every hourly sage boss gets the same S-tier stats and duelist profile. Only id,
			// name, skin and loadout come from its definition. The profile speed 0.408 matches the
			// stats speed.
			add(ShinobiNpcTemplate.builder(definition.getTemplateId(), definition.getDisplayName(),
					ShinobiRankTier.S, skin(definition.getSkinName()))
							.archetype("hourly_sage_world_boss")
							.loadout(definition.getLoadout())
							.stats(1024.0, 18.0, 0.408)
							.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.DUELIST, 0.408)
									.preferredRange(3.0, 14.0).retreatInside(2.0).meleeWindow(34, 48).rangedWindow(42, 60)
									.hopCooldown(28, 40).signatureMoveWeightMultiplier(1.5).build())
							.scales(1.35F, 1.20F)
							.storyBoss()
							.bossBar(definition.getDisplayName())
							.inactiveForSpawning()
							.build());
		}
	}

	private static void validateStormsteelDefenderLoadouts() {
		for (String templateId : STORMSTEEL_DEFENDER_TEMPLATE_IDS) {
			ShinobiNpcTemplate template = TEMPLATES.get(templateId);
			if (template == null) {
				throw new IllegalStateException("Missing reserved Stormsteel defender template " + templateId + '.');
			}
		}
		// Only the Stormsteel safe fallback has its loadout checked against progression rules. The
		// other defender ids are only required to exist.
		NpcProgressionLoadoutValidator.requireValid(TEMPLATES.get("stormsteel_rain_safe_fallback"),
				"Stormsteel facility safe fallback");
	}

	private static void validateFacilityDefenseTemplates() {
		for (String templateId : FACILITY_DEFENSE_GUARD_TEMPLATE_IDS) {
			requireFacilityDefenseTemplate(templateId);
		}
		for (String templateId : FACILITY_DEFENSE_BOSS_TEMPLATE_IDS) {
			ShinobiNpcTemplate template = requireFacilityDefenseTemplate(templateId);
			// Guards need no boss bar, but bosses must have one on top of the shared three-phase
			// rule.
			if (!template.hasBossBar() || template.getCombatPhases().size() < 3) {
				throw new IllegalStateException("Facility-defense boss template " + templateId
						+ " requires a boss bar and at least three phases.");
			}
		}
		NpcProgressionLoadoutValidator.requireValid(require(
				"facility_defense_guard_safe_fallback", "Facility-defense safe fallback"),
				"Facility-defense safe fallback");
	}

	private static ShinobiNpcTemplate requireFacilityDefenseTemplate(String templateId) {
		ShinobiNpcTemplate template = TEMPLATES.get(templateId);
		if (template == null) {
			throw new IllegalStateException("Missing reserved facility-defense template " + templateId + '.');
		}
		// Facility-defense clones never call inactiveForSpawning, so they must stay active, yet
		// carry weight exactly 0.0. Each must also be a boss with at least three combat phases
		// inherited from its prototype.
		if (!template.isActiveForSpawning() || template.getSpawnWeight() != 0.0
				|| !template.isBoss() || template.getCombatPhases().size() < 3) {
			throw new IllegalStateException("Facility-defense template " + templateId
					+ " is not an active, zero-weight, phased service actor.");
		}
		return template;
	}

	private static void addFacilityDefenseTemplates() {
		// The stormsteel_rain_safe_fallback template must already be registered. The
		// facility-defense fallback is checked by validateFacilityDefenseTemplates.
		cloneFacilityDefenseTemplate("facility_defense_guard_safe_fallback",
				"Facility Guard Reserve", "stormsteel_rain_safe_fallback",
				"facility_defense_safe_fallback", false);
		String[] names = {
				"Hired Nature Guard", "Hired Elemental Guard", "Hired Clan Tactician",
				"Hired Boil Warden", "Hired Ice Vanguard", "Hired Sage Sentinel"
		};
		for (int i = 0; i < FACILITY_DEFENSE_GUARD_TEMPLATE_IDS.length; i++) {
			// Guard i is cloned from STORMSTEEL_DEFENDER_TEMPLATE_IDS[i], so names, guard ids and
			// the first six defender ids must stay in the same order. The boss clones below also
			// read defender indexes 3 to 6.
			cloneFacilityDefenseTemplate(FACILITY_DEFENSE_GUARD_TEMPLATE_IDS[i], names[i],
					STORMSTEEL_DEFENDER_TEMPLATE_IDS[i], "facility_defense_guard", false);
		}
		cloneFacilityDefenseTemplate(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS[0],
				"Haku, Frostbound Commander", STORMSTEEL_DEFENDER_TEMPLATE_IDS[4],
				"facility_defense_boss", true);
		cloneFacilityDefenseTemplate(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS[1],
				"Mei, Boiling-Mist Warden", STORMSTEEL_DEFENDER_TEMPLATE_IDS[3],
				"facility_defense_boss", true);
		// This prototype is a KG world boss, so the KG templates must be registered before this
		// method runs, or require throws.
		cloneFacilityDefenseTemplate(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS[2],
				"Pakura, Scorchfront Commander", "kg_world_boss_pakura",
				"facility_defense_boss", true);
		cloneFacilityDefenseTemplate(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS[3],
				"Mu, Particle Bastion", STORMSTEEL_DEFENDER_TEMPLATE_IDS[6],
				"facility_defense_boss", true);
		cloneFacilityDefenseTemplate(FACILITY_DEFENSE_BOSS_TEMPLATE_IDS[4],
				"Fukasaku, Sage Watchkeeper", STORMSTEEL_DEFENDER_TEMPLATE_IDS[5],
				"facility_defense_boss", true);
	}

	private static void cloneFacilityDefenseTemplate(String templateId, String displayName,
			String sourceId, String archetype, boolean heavyBoss) {
		ShinobiNpcTemplate source = require(sourceId, "Facility-defense template prototype");
		ShinobiNpcTemplate.Builder builder = ShinobiNpcTemplate.builder(templateId,
				displayName, source.getTier(), source.getSkinPath())
				.archetype(archetype)
				.loadout(source.getLoadout().toArray(new String[source.getLoadout().size()]))
				.stats(source.getHealthBase(), source.getAttackBase(), source.getSpeed())
				.weight(0.0)
				.combatProfile(source.getCombatProfile())
				.combatPhases(source.getCombatPhases().toArray(
						new NpcCombatPhase[source.getCombatPhases().size()]))
				.scales(source.getVisualScale(), source.getCollisionScale())
				.storyBoss();
		// Each trait list is passed to the builder only when the source has entries.
		if (!source.getNatures().isEmpty()) {
			builder.nature(source.getNatures().toArray(new String[source.getNatures().size()]));
		}
		if (!source.getKgs().isEmpty()) {
			builder.kg(source.getKgs().toArray(new String[source.getKgs().size()]));
		}
		if (!source.getClans().isEmpty()) {
			builder.clan(source.getClans().toArray(new String[source.getClans().size()]));
		}
		if (!source.getModes().isEmpty()) {
			builder.mode(source.getModes().toArray(new String[source.getModes().size()]));
		}
		for (Map.Entry<String, Integer> stat : source.getProgressionStats().entrySet()) {
			builder.progressionStat(stat.getKey(), stat.getValue());
		}
		// Only the five bosses pass true. They get a boss bar, which
		// validateFacilityDefenseTemplates demands. Their chakra and genjutsu are set to 100 after
		// the copied stats.
		if (heavyBoss) {
			builder.progressionStat("chakra", 100)
					.progressionStat("genjutsu", 100)
					.bossBar(displayName);
		}
		add(builder.build());
	}

	private static void addStoryCloneTemplates() {
		for (String id : KG_WORLD_BOSS_TEMPLATE_IDS) {
			cloneStoryTemplate(id);
		}
		for (String id : ENHANCED_CLAN_BOSS_TEMPLATE_IDS) {
			cloneStoryTemplate(id);
		}
		for (String id : STORY_FIGHT_CLONE_SOURCE_IDS) {
			cloneStoryTemplate(id, false);
		}
	}

	public static List<String> storyFightCloneSourceIds() {
		// The unmodifiable view wraps the private array, so callers cannot change the source list.
		return Collections.unmodifiableList(Arrays.asList(STORY_FIGHT_CLONE_SOURCE_IDS));
	}

	private static void cloneStoryTemplate(String sourceId) {
		cloneStoryTemplate(sourceId, true);
	}

	private static void cloneStoryTemplate(String sourceId, boolean keepJutsuOnly) {
		ShinobiNpcTemplate source = require(sourceId, "Story clone prototype");
		// Clone ids add "story_" to the source id, so "kg_world_boss_haku" becomes
		// "story_kg_world_boss_haku". A clash with any registered id, such as a story courier id,
		// makes add throw.
		String cloneId = "story_" + source.getId();
		String displayName = storyCloneDisplayName(source.getDisplayName());
		ShinobiNpcTemplate.Builder builder = ShinobiNpcTemplate.builder(cloneId, displayName,
				source.getTier(), source.getSkinPath())
				.archetype(source.getArchetype())
				.village(source.getVillage())
				.loadout(source.getLoadout().toArray(new String[source.getLoadout().size()]))
				.stats(source.getHealthBase(), source.getAttackBase(), source.getSpeed())
				.weight(0.0)
				.combatProfile(source.getCombatProfile())
				.combatPhases(source.getCombatPhases().toArray(
						new NpcCombatPhase[source.getCombatPhases().size()]))
				.scales(source.getVisualScale(), source.getCollisionScale())
				.dojutsuVisual(source.getDojutsuVisual())
				.storyBoss()
				.inactiveForSpawning()
				.bossBar(displayName);
		if (!source.getReservedMoves().isEmpty()) {
			builder.reservedMoves(source.getReservedMoves().toArray(new String[source.getReservedMoves().size()]));
		}
		// The jutsu-only flag survives only for KG and enhanced-clan boss clones. Story fight
		// clones (keepJutsuOnly false) lose it even if their source has it.
		if (source.isJutsuOnly() && keepJutsuOnly)
			builder.jutsuOnly();
		if (!source.getNatures().isEmpty())
			builder.nature(source.getNatures().toArray(new String[source.getNatures().size()]));
		if (!source.getKgs().isEmpty())
			builder.kg(source.getKgs().toArray(new String[source.getKgs().size()]));
		if (!source.getClans().isEmpty())
			builder.clan(source.getClans().toArray(new String[source.getClans().size()]));
		if (!source.getModes().isEmpty())
			builder.mode(source.getModes().toArray(new String[source.getModes().size()]));
		for (Map.Entry<String, Integer> stat : source.getProgressionStats().entrySet()) {
			builder.progressionStat(stat.getKey(), stat.getValue());
		}
		add(builder.build());
		// The source link is recorded only after add succeeds, so validateStoryCloneTemplates sees
		// only registered clones.
		STORY_CLONE_SOURCES.put(cloneId, source.getId());
	}

	static String storyCloneDisplayName(String sourceDisplayName) {
		// Splits on the spaced em dash and keeps the part before it, so "Haku — Ice Mirror"
		// becomes "Haku". A separator at index 0 is ignored and the whole name is kept, trimmed. A
		// null name throws.
		int separator = sourceDisplayName.indexOf(" — ");
		return separator > 0 ? sourceDisplayName.substring(0, separator).trim() : sourceDisplayName.trim();
	}

	private static void validateStoryCloneTemplates() {
		for (Map.Entry<String, String> clone : STORY_CLONE_SOURCES.entrySet()) {
			ShinobiNpcTemplate cloned = require(clone.getKey(), "Story clone validation");
			ShinobiNpcTemplate source = require(clone.getValue(), "Story clone source validation");
			// Kit identity here means an equal loadout and the same number of phases. The phase
			// contents are not compared.
			if (cloned.isActiveForSpawning() || cloned.getSpawnWeight() != 0.0 || !cloned.isBoss()
					|| !cloned.getLoadout().equals(source.getLoadout())
					|| cloned.getCombatPhases().size() != source.getCombatPhases().size()) {
				throw new IllegalStateException("Story clone " + clone.getKey()
						+ " must stay inactive, zero-weight and kit-identical to " + clone.getValue() + '.');
			}
		}
	}

	public static List<String> storyCourierIds() {
		return immutableIdList(STORY_COURIER_TEMPLATE_IDS);
	}

	public static boolean isStoryCourierTemplate(String templateId) {
		return contains(STORY_COURIER_TEMPLATE_IDS, templateId);
	}

	private static void addStoryCourierTemplates() {
		add(storyCourier(STORY_COURIER_TEMPLATE_IDS[0], "ANBU Courier",
				ShinobiRankTier.A, skin("anbu_courier.png"))
				.archetype("story_anbu_courier").village("leaf").nature("fire")
				.loadout("melee", "fire_phoenix_flower", "fire_great_fireball")
				.stats(84.0, 7.4, 0.340)
				.combatProfile(storyCourierProfile(NpcCombatProfile.Style.HIT_AND_RUN, 0.340, 3.0, 10.0, 3.0))
				.build());
		add(storyCourier(STORY_COURIER_TEMPLATE_IDS[1], "Baki",
				ShinobiRankTier.A, skin("baki.png"))
				.archetype("story_wind_duelist").village("sand").nature("wind")
				.loadout("melee", "wind_release_vacuum_wave")
				.stats(112.0, 8.4, 0.330)
				.combatProfile(storyCourierProfile(NpcCombatProfile.Style.DUELIST, 0.330, 2.0, 6.0, 2.0))
				.build());
		add(storyCourier(STORY_COURIER_TEMPLATE_IDS[2], "Akatsuchi",
				ShinobiRankTier.A, skin("akatsuchi.png"))
				.archetype("story_earth_bodyguard").village("stone").nature("earth")
				.loadout("melee", "earth_release_earth_spikes", "earth_release_rock_armor")
				.stats(132.0, 7.0, 0.290)
				.combatProfile(storyCourierProfile(NpcCombatProfile.Style.BRAWLER, 0.290, 1.0, 5.0, 1.0))
				.build());
		add(storyCourier(STORY_COURIER_TEMPLATE_IDS[3], "Darui",
				ShinobiRankTier.A, skin("darui.png"))
				.archetype("story_storm_bodyguard").village("cloud").nature("lightning", "water")
				.loadout("melee", "lightning_release_lightning_ball", "lightning_release_static_force",
						"water_release_shark_bullet", "water_release_water_dragon")
				.stats(118.0, 9.0, 0.330)
				.combatProfile(storyCourierProfile(NpcCombatProfile.Style.BALANCED, 0.330, 3.0, 12.0, 3.0))
				.build());
		add(storyCourier(STORY_COURIER_TEMPLATE_IDS[4], "Ao",
				ShinobiRankTier.A, skin("ao.png"))
				.archetype("story_hunter_sensor").village("mist").nature("water")
				.loadout("melee", "water_release_shark_bullet", "water_release_water_dragon")
				.stats(120.0, 8.2, 0.330)
				.combatProfile(storyCourierProfile(NpcCombatProfile.Style.BALANCED, 0.330, 3.0, 9.0, 3.0))
				.build());
		add(storyCourier(STORY_COURIER_TEMPLATE_IDS[5], "Rain Officer",
				ShinobiRankTier.C, skin("rain_officer.png"))
				.archetype("story_rain_officer").village("rain").nature("water", "wind")
				.loadout("melee", "water_release_shark_bullet", "water_release_water_dragon", "wind_release_vacuum_wave")
				.stats(72.0, 6.4, 0.320)
				.combatProfile(storyCourierProfile(NpcCombatProfile.Style.KITER, 0.320, 6.0, 16.0, 4.5))
				.build());
	}

	/**
	 * Every courier starts as an inactive story boss whose boss bar shows its display name. The
	 * stats, loadout and profile are added by the caller.
	 */
	private static ShinobiNpcTemplate.Builder storyCourier(String id, String displayName,
			ShinobiRankTier tier, String skin) {
		return ShinobiNpcTemplate.builder(id, displayName, tier, skin)
				.storyBoss()
				.inactiveForSpawning()
				.bossBar(displayName);
	}

	private static NpcCombatProfile missionEnemyProfile(NpcCombatProfile.Style style, double speed,
			double optimumMinimum, double optimumMaximum, double retreatInside) {
		return NpcCombatProfile.builder(style, speed)
				.preferredRange(optimumMinimum, optimumMaximum)
				.retreatInside(retreatInside)
				.build();
	}

	private static NpcCombatProfile storyCourierProfile(NpcCombatProfile.Style style, double speed,
			double optimumMinimum, double optimumMaximum, double retreatInside) {
		return NpcCombatProfile.builder(style, speed)
				.preferredRange(optimumMinimum, optimumMaximum)
				.retreatInside(retreatInside)
				.build();
	}

	private static void validateStoryCourierTemplates() {
		for (String id : STORY_COURIER_TEMPLATE_IDS) {
			ShinobiNpcTemplate template = require(id, "Story courier validation");
			// Couriers must have no boss reward unlock, a non-empty village and a non-empty
			// loadout. They must also be inactive with weight exactly 0.0.
			if (template.isActiveForSpawning() || template.getSpawnWeight() != 0.0 || !template.isBoss()
					|| !template.getBossRewardUnlock().isEmpty() || template.getVillage().isEmpty()
					|| template.getLoadout().isEmpty()) {
				throw new IllegalStateException("Story courier " + id
						+ " must stay an inactive, zero-weight, rewardless story template with a village and a loadout.");
			}
			NpcProgressionLoadoutValidator.requireValid(template, "Story courier " + id);
		}
	}
}
