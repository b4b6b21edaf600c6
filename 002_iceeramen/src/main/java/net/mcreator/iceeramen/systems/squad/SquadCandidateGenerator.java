/*
 * Builds recruitable squad candidates as NBT compounds and repairs saved ones. generate rolls a
 * tier, then a clan whose minimum can raise that tier, then a role, a stat profile and a nature
 * set. From these it builds a level-keyed unlock schedule, derives the level-1 loadout, and writes
 * labels, text, rank stats and per-attribute stats into one tag, falling back to a fixed candidate
 * after 24 unsuccessful attempts. loadoutFrom, recruitCost and applyCurrentSkinPool read or adjust
 * existing tags. The nested enums hold the weighted tables the rolls draw from, and every skin
 * comparison goes through one path normaliser so differently written paths compare equal.
 */
package net.mcreator.iceeramen.systems.squad;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

import net.mcreator.iceeramen.systems.missions.NpcJutsuDefinition;
import net.mcreator.iceeramen.systems.missions.NpcJutsuRegistry;
import net.mcreator.iceeramen.systems.progression.ShinobiRollRarity;
import net.mcreator.iceeramen.systems.progression.ShinobiRollService;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;

/**
 * Generates and repairs the shinobi pool candidate objects.
 */
final class SquadCandidateGenerator {
	static final int VERSION = 4;
	static final int SKIN_POOL_VERSION = 3;
	/**
	 * Stored as template_id on both rolled and fallback candidates.
	 */
	static final String GENERATED_TEMPLATE_ID = "squad_generated_member";
	/**
	 * Written as max_level on every candidate; candidates start at level 1 with zero experience.
	 */
	static final int MAX_SQUAD_LEVEL = 100;
	private static final String SKIN_PREFIX = "textures/entity/shinobi_imported/";

	/**
	 * Attribute names in the order used by the six-slot base, bonus and growth arrays in
	 * putPlayerStats: index 0 is strength, 2 fortitude, 4 genjutsu and 5 medical. Reordering this
	 * array re-labels every index-based adjustment below.
	 */
	private static final String[] STAT_KEYS = {"strength", "agility", "fortitude", "chakra", "genjutsu", "medical"};
	/**
	 * Default skin pool, used for clans without their own pool, for a null clan, and as the last
	 * resort whenever a picked skin is not recognised; its first entry is the final fallback in
	 * pickFrom.
	 */
	private static final String[] LEAF_SKINS = {
			"textures/entity/shinobi_imported/leaf1.png",
			"textures/entity/shinobi_imported/leaf2.png",
			"textures/entity/shinobi_imported/leaf3.png",
			"textures/entity/shinobi_imported/femaleleaf1.png",
			"textures/entity/shinobi_imported/femaleleaf2.png",
			"textures/entity/shinobi_imported/femaleleaf3.png",
			"textures/entity/shinobi_imported/konohamaru.png",
			"textures/entity/shinobi_imported/sakura_kid.png",
			"textures/entity/shinobi_imported/ino.png",
			"textures/entity/shinobi_imported/tenten.png",
			"textures/entity/shinobi_imported/sai.png"
	};
	/**
	 * Per-clan skin pools chosen by skinPool from the clan root and branch ids; isKnownSquadSkin
	 * accepts a path only if it appears in one of these pools or the leaf pool.
	 */
	private static final String[] NARA_SKINS = {
			"textures/entity/shinobi_imported/shikamaru_kid.png",
			"textures/entity/shinobi_imported/shikaku.png"
	};
	private static final String[] ABURAME_SKINS = {
			"textures/entity/shinobi_imported/shino.png"
	};
	private static final String[] IBURI_SKINS = {
			"textures/entity/shinobi_imported/shiore.png",
			"textures/entity/shinobi_imported/anko.png"
	};
	private static final String[] KAGUYA_SKINS = {
			"textures/entity/shinobi_imported/kimimaro.png",
			"textures/entity/shinobi_imported/kimimaro_stage1.png",
			"textures/entity/shinobi_imported/kimimaro_stage2.png",
			"textures/entity/shinobi_imported/kimimaro_stage3.png"
	};
	private static final String[] HYUGA_SKINS = {
			"textures/entity/shinobi_imported/neji.png",
			"textures/entity/shinobi_imported/neji_chunin_finals.png",
			"textures/entity/shinobi_imported/hinata.png",
			"textures/entity/shinobi_imported/hizashi_edo.png"
	};
	private static final String[] SENJU_HASHIRAMA_WOOD_SKINS = {
			"textures/entity/shinobi_imported/hashirama_edo.png",
			"textures/entity/shinobi_imported/hashiramaix.png",
			"textures/entity/shinobi_imported/hashiramasagemode.png"
	};
	private static final String[] SENJU_YAMATO_SKINS = {
			"textures/entity/shinobi_imported/yamato.png"
	};
	private static final String[] RED_HAIR_UZUMAKI_SKINS = {
			"textures/entity/shinobi_imported/kushina.png",
			"textures/entity/shinobi_imported/karin.png"
	};
	private static final String[] NARUTO_UZUMAKI_SKINS = {
			"textures/entity/shinobi_imported/naruto_kid.png",
			"textures/entity/shinobi_imported/naruto_chunin_finals.png",
			"textures/entity/shinobi_imported/narutoshippuden.png",
			"textures/entity/shinobi_imported/dark_naruto.png"
	};
	private static final String[] SASUKE_UCHIHA_SKINS = {
			"textures/entity/shinobi_imported/sasuke_kid.png",
			"textures/entity/shinobi_imported/sasuke_chunin_finals.png",
			"textures/entity/shinobi_imported/sasukeshippuden.png"
	};
	private static final String[] ITACHI_UCHIHA_SKINS = {
			"textures/entity/shinobi_imported/itachi1.png",
			"textures/entity/shinobi_imported/itachi_edo.png",
			"textures/entity/shinobi_imported/itachi_raid_phase1.png",
			"textures/entity/shinobi_imported/itachi_raid_phase2.png"
	};
	/**
	 * Only first names are drawn at random; the surname always comes from the rolled clan.
	 */
	private static final String[] FIRST_NAMES = {"Aki", "Ren", "Hana", "Sora", "Daichi", "Mika", "Taro", "Yui", "Kaito", "Reina", "Shun", "Emi", "Koharu", "Isamu", "Nami", "Riku"};
	private static final String[] LAST_NAMES = {"Sarutobi", "Namikaze", "Mori", "Amano", "Kisaragi", "Inoue", "Hayashi", "Takeda", "Fujita", "Yamato", "Mitarashi", "Kurama", "Kamizuki"};
	/**
	 * Elemental natures for candidates without a kekkei genkai; NatureProfile.roll draws distinct
	 * entries from here.
	 */
	private static final String[] NATURES = {"fire", "water", "wind", "earth", "lightning"};

	private SquadCandidateGenerator() {
	}

	/**
	 * Produces one candidate tag. The order of rolls matters: the tier is raised to the clan
	 * minimum before the role and nature rolls, so an Uchiha candidate (minimum MYTHIC) also gets
	 * mythic healer weighting and mythic kekkei genkai odds.
	 */
	static CompoundNBT generate(ServerPlayerEntity player) {
		// With no player a fresh unseeded Random is used; otherwise the Random returned by the
		// player drives every roll below.
		Random random = player == null ? new Random() : player.func_70681_au();

			// Each attempt rerolls everything from scratch; the loop returns on the first attempt
			// whose level-1 loadout is non-empty, and fallbackCandidate is used only after 24
			// attempts.
			for (int attempt = 0; attempt < 24; attempt++) {
				CandidateTier tier = CandidateTier.roll(random);
				ClanProfile clan = ClanProfile.roll(random);
				// The clan minimum wins when it is higher: a COMMON roll with HYUGA becomes RARE,
				// while a LEGENDARY roll with NARA stays LEGENDARY.
				tier = CandidateTier.max(tier, clan.minimumTier);
				SquadRole role = SquadRole.roll(random, tier);
				// Applied after the role roll so that only red-haired Uzumaki keep SUPPORT_HEALER.
				role = normalizeRoleForClan(random, role, clan);
				StatProfile profile = StatProfile.roll(random, role);
				NatureProfile nature = NatureProfile.roll(random, tier);
				List<String> synergyTags = new ArrayList<String>();
				// Uchiha candidates must carry fire; forcing it before the schedule is built means
				// the fire unlocks are included.
				if ("uchiha".equals(clan.rootId))
					nature = nature.withRequiredNature("fire");
				ListNBT unlockSchedule = createUnlockSchedule(role, clan, nature, tier);
				// Only entries unlocked at level 1 go into the starting loadout, with melee always
				// first.
				List<String> validated = loadoutAtLevel(unlockSchedule, 1);
				if (!validated.isEmpty()) {
					CompoundNBT tag = new CompoundNBT();
					tag.func_74778_a("candidate_id", UUID.randomUUID().toString());
				tag.func_74778_a("name", randomName(random, clan));
				tag.func_74778_a("template_id", GENERATED_TEMPLATE_ID);
				tag.func_74778_a("skin", pickSkin(random, clan));
				tag.func_74778_a("tier", tier.id);
				tag.func_74778_a("tier_label", tier.label);
				tag.func_74768_a("tier_color", tier.color);
				tag.func_74778_a("role", role.id);
				tag.func_74778_a("role_label", role.label);
				tag.func_74778_a("stat_profile", profile.id);
				tag.func_74778_a("stat_profile_label", profile.label);
					// Both clan and clan_root hold the root id; the branch id is what separates
					// the Uzumaki, Uchiha and Senju variants, and skinPool reads both later.
					tag.func_74778_a("clan", clan.rootId);
					tag.func_74778_a("clan_root", clan.rootId);
					tag.func_74778_a("clan_branch", clan.branchId);
					tag.func_74778_a("clan_branch_label", clan.branchLabel);
					tag.func_74778_a("clan_label", clan.label);
					tag.func_74778_a("kekkei_genkai", nature.kgId);
					tag.func_74778_a("kekkei_genkai_label", nature.kgLabel);
					// Archetype repeats the role id and label; archetype_tag is the separate,
					// coarser grouping.
					tag.func_74778_a("archetype", role.id);
					tag.func_74778_a("archetype_label", role.label);
					tag.func_74778_a("archetype_tag", archetypeTag(role, clan, nature));
					tag.func_74778_a("description", description(role, clan, nature, profile));
					tag.func_74778_a("summary", summary(clan, nature));
					// Natures and their labels are stored in the same order, so index i of one
					// matches index i of the other.
					putStringList(tag, "natures", nature.natures);
					putStringList(tag, "nature_labels", natureLabels(nature.natures));
						tag.func_218657_a("unlock_schedule", unlockSchedule);
						putStringList(tag, "loadout", validated);
						putStringList(tag, "kit_preview", kitPreview(nature));
					// Synergy tags are de-duplicated, with the role tag first.
					putStringList(tag, "synergy_tags", uniqueTags(synergyTags, role, clan, nature));
					tag.func_74768_a("recruit_cost", recruitCost(tier.id));
					// Written last; it also sets level, experience and max_level, and draws
					// further random values for the rank base and attribute bonuses.
					putStats(tag, tier, role, profile, random);
					return tag;
				}
			}

		return fallbackCandidate(random);
	}

	/**
	 * Rebuilds a candidate's usable loadout. A stored unlock schedule wins and is evaluated at the
	 * saved level, with values below 1 treated as 1, so levelling up exposes later jutsu without
	 * rewriting the loadout key. Tags without a schedule fall back to the saved loadout, keeping
	 * only ids the jutsu registry still resolves; if nothing survives, the result is melee alone.
	 * A null tag yields an empty list, not melee.
	 */
	static List<String> loadoutFrom(CompoundNBT tag) {
		ArrayList<String> out = new ArrayList<String>();
		if (tag == null)
			return out;

		ListNBT unlocks = tag.func_150295_c("unlock_schedule", 10);
		if (!unlocks.isEmpty())
			return loadoutAtLevel(unlocks, Math.max(1, tag.func_74762_e("level")));

		ListNBT saved = tag.func_150295_c("loadout", 8);
		for (int i = 0; i < saved.size(); i++) {
			String id = saved.func_150307_f(i);
			if (!id.isEmpty() && NpcJutsuRegistry.find(id) != null)
				out.add(id);
		}
		if (out.isEmpty())
			out.add("melee");
		return out;
	}

	/**
	 * A null tag costs the minimum of 1; otherwise the stored tier id is priced by the string
	 * overload.
	 */
	static int recruitCost(CompoundNBT tag) {
		return tag == null ? 1 : recruitCost(tag.func_74779_i("tier"));
	}

	/**
	 * Keeps a saved skin only when its normalised path is a known squad skin and belongs to the
	 * pool for the tag's clan root and branch, writing the normalised form back so older spellings
	 * are replaced. Otherwise a new skin is drawn from that pool. For example, a Hyuga candidate
	 * stored with leaf1.png fails the pool check and is re-rolled from the Hyuga skins. A null
	 * tag, or one for which the "empty" check passes, is left unchanged.
	 */
	static void applyCurrentSkinPool(CompoundNBT tag, Random random) {
		if (tag == null || tag.func_74767_n("empty"))
			return;
		String skin = normalizeSkinPath(tag.func_74779_i("skin"));
		if (isSkinValidFor(tag, skin)) {
			tag.func_74778_a("skin", skin);
			return;
		}
		tag.func_74778_a("skin", pickSkin(random, tag.func_74779_i("clan_root"), tag.func_74779_i("clan_branch")));
	}

	/**
	 * Case-insensitive price table that doubles per tier from rare upward: rare 2, epic 4,
	 * legendary 8, mythic or unique 16. Common, unknown and null tiers all cost 1.
	 */
	static int recruitCost(String tier) {
		String id = tier == null ? "" : tier.toLowerCase(Locale.ROOT);
		if ("unique".equals(id) || "mythic".equals(id))
			return 16;
		if ("legendary".equals(id))
			return 8;
		if ("epic".equals(id))
			return 4;
		if ("rare".equals(id))
			return 2;
		return 1;
	}

	/**
	 * The three steps append to one list, and addUnlock's duplicate check means an ability named
	 * by more than one step keeps the level from the earliest step (nature, then clan, then kekkei
	 * genkai).
	 */
	private static ListNBT createUnlockSchedule(SquadRole role, ClanProfile clan, NatureProfile nature, CandidateTier tier) {
		ListNBT out = new ListNBT();
		applyNatureUnlocks(out, nature);
		applyClanUnlocks(out, clan, tier);
		applyKgUnlocks(out, nature);
		return out;
	}

	/**
	 * For red-haired Uzumaki, a rolled healer stays a healer, and any other role becomes a healer
	 * with probability 0.62, so that clan is a healer at least 62% of the time. For every other
	 * clan, a healer roll is replaced by BACKLINE_CASTER or CONTROLLER with equal odds. Non-healer
	 * roles pass through unchanged.
	 */
	private static SquadRole normalizeRoleForClan(Random random, SquadRole role, ClanProfile clan) {
		if (clan == ClanProfile.RED_HAIR_UZUMAKI) {
			if (role == SquadRole.SUPPORT_HEALER || random.nextDouble() < 0.62)
				return SquadRole.SUPPORT_HEALER;
		}
		if (role == SquadRole.SUPPORT_HEALER)
			return random.nextBoolean() ? SquadRole.BACKLINE_CASTER : SquadRole.CONTROLLER;
		return role;
	}

	/**
	 * Walks the nature ids in order, so the first nature contributes its unlocks first. Each
	 * recognised element adds one level-1 ability plus one or two later ones; unrecognised ids add
	 * nothing.
	 */
	private static void applyNatureUnlocks(ListNBT out, NatureProfile nature) {
		for (String id : nature.natures) {
			if ("fire".equals(id)) {
				addUnlock(out, 1, "fire_phoenix_flower", "Fire");
				addUnlock(out, 15, "fire_great_fireball", "Fire");
				addUnlock(out, 35, "fire_destroyer_flame", "Fire");
			} else if ("water".equals(id)) {
				addUnlock(out, 1, "water_release_shark_bullet", "Water");
				addUnlock(out, 25, "water_release_water_dragon", "Water");
			} else if ("wind".equals(id)) {
				addUnlock(out, 1, "wind_release_vacuum_wave", "Wind");
				addUnlock(out, 25, "wind_release_breakthrough", "Wind");
			} else if ("earth".equals(id)) {
				addUnlock(out, 1, "earth_release_earth_spikes", "Earth");
				addUnlock(out, 20, "earth_release_rock_armor", "Earth");
			} else if ("lightning".equals(id)) {
				addUnlock(out, 1, "lightning_release_lightning_ball", "Lightning");
				addUnlock(out, 20, "lightning_release_static_force", "Lightning");
			}
		}
	}

	/**
	 * Maps each clan profile to its clan abilities. Only the Hashirama wood branch gains one at
	 * level 1; every other clan's first clan ability arrives at level 10 or later. Clans without a
	 * branch here add nothing.
	 */
	private static void applyClanUnlocks(ListNBT out, ClanProfile clan, CandidateTier tier) {
		if (clan == ClanProfile.UCHIHA_SASUKE) {
			addUnlock(out, 30, "uchiha_sasuke_genjutsu", "Sasuke Uchiha");
		} else if (clan == ClanProfile.UCHIHA_ITACHI) {
			addUnlock(out, 30, "uchiha_itachi_crow_genjutsu", "Itachi Uchiha");
		} else if (clan == ClanProfile.UZUMAKI_NARUTO) {
			addUnlock(out, 35, "naruto_uzumaki_rasengan", "Naruto Uzumaki");
			addUnlock(out, 65, "rasenshuriken", "Naruto Uzumaki");
		} else if (clan == ClanProfile.RED_HAIR_UZUMAKI) {
			addUnlock(out, 25, "red_hair_uzumaki_sealing_chains", "Red-Hair Uzumaki");
		} else if (clan == ClanProfile.NARA) {
			addUnlock(out, 10, "nara_shadow_possession", "Nara");
			addUnlock(out, 35, "nara_shadow_strangle", "Nara");
		} else if (clan == ClanProfile.ABURAME) {
			addUnlock(out, 10, "shino_aburame_kikaichu_sphere", "Aburame");
		} else if (clan == ClanProfile.IBURI) {
			addUnlock(out, 15, "iburi_smoke_fist", "Iburi");
			addUnlock(out, 35, "iburi_smoke_form", "Iburi");
		} else if (clan == ClanProfile.KAGUYA) {
			addUnlock(out, 10, "kaguya_finger_bullets", "Kaguya");
			addUnlock(out, 25, "kaguya_bone_armor", "Kaguya");
			addUnlock(out, 55, "kaguya_bone_armor_curse_mark", "Kaguya");
		} else if (clan == ClanProfile.HYUGA) {
			addUnlock(out, 10, "byakugan", "Hyuga");
			addUnlock(out, 25, "hyuga_air_palm", "Hyuga");
		} else if (clan == ClanProfile.SENJU_YAMATO) {
			addUnlock(out, 30, "wood_arm_extension", "Yamato");
		} else if (clan == ClanProfile.SENJU_HASHIRAMA_WOOD) {
			addUnlock(out, 1, "deep_forest_emergence", "Hashirama Senju");
		}
	}

	/**
	 * Nothing is added for candidates without a kekkei genkai. Every kekkei genkai ability here
	 * unlocks at level 35 or later, so none appears in a fresh candidate's loadout.
	 */
	private static void applyKgUnlocks(ListNBT out, NatureProfile nature) {
		if (nature.kgId.isEmpty())
			return;
		if ("lava".equals(nature.kgId)) {
			addUnlock(out, 35, "lava_release_scorching_stream_rock", "Lava");
			addUnlock(out, 55, "lava_release_quicklime_congealing", "Lava");
		} else if ("boil".equals(nature.kgId)) {
			addUnlock(out, 35, "boil_steam_explosion", "Boil");
			addUnlock(out, 55, "boil_skilled_mist", "Boil");
		} else if ("ice".equals(nature.kgId)) {
			addUnlock(out, 35, "ice_shattering_ice_spear", "Ice");
			addUnlock(out, 50, "ice_sword", "Ice");
			addUnlock(out, 75, "ice_demonic_ice_mirrors", "Ice");
		} else if ("scorch".equals(nature.kgId)) {
			addUnlock(out, 45, "scorch_extremely_steaming_murder", "Scorch");
			addUnlock(out, 70, "scorch_great_steaming_blast", "Scorch");
		} else if ("dust".equals(nature.kgId)) {
			addUnlock(out, 50, "dust_primitive_world_cube", "Dust");
			addUnlock(out, 75, "dust_primitive_world_cylinder", "Dust");
			addUnlock(out, 90, "dust_primitive_world_drill", "Dust");
		}
	}

	/**
	 * Ability ids missing from NpcJutsuRegistry are skipped silently, as are ids already in the
	 * list, so the first call for an id fixes its level. Levels below 1 are raised to 1, and the
	 * display name is copied from the registry definition when the entry is created.
	 */
	private static void addUnlock(ListNBT out, int level, String abilityId, String source) {
		NpcJutsuDefinition def = abilityId == null || abilityId.isEmpty() ? null : NpcJutsuRegistry.find(abilityId);
		if (def == null || containsUnlock(out, abilityId))
			return;
		CompoundNBT entry = new CompoundNBT();
		entry.func_74768_a("level", Math.max(1, level));
		entry.func_74778_a("id", abilityId);
		entry.func_74778_a("name", def.getDisplayName());
		entry.func_74778_a("source", source == null ? "" : source);
		out.add(entry);
	}

	/**
	 * Linear scan comparing each entry's id; abilityId must be non-null, which addUnlock ensures
	 * before calling.
	 */
	private static boolean containsUnlock(ListNBT source, String abilityId) {
		for (int i = 0; i < source.size(); i++) {
			if (abilityId.equals(source.func_150305_b(i).func_74779_i("id")))
				return true;
		}
		return false;
	}

	/**
	 * Starts with melee, then walks the schedule in stored order, keeping ids whose level is at or
	 * below the requested one and that the registry still resolves, and skipping repeats. The
	 * schedule is not sorted: with entries phoenix flower (1), great fireball (15) and shadow
	 * possession (10), level 20 gives melee, phoenix flower, great fireball, shadow possession.
	 * Melee is always present.
	 */
	private static List<String> loadoutAtLevel(ListNBT schedule, int level) {
		ArrayList<String> out = new ArrayList<String>();
		out.add("melee");
		int currentLevel = Math.max(1, level);
		for (int i = 0; i < schedule.size(); i++) {
			CompoundNBT entry = schedule.func_150305_b(i);
			String id = entry.func_74779_i("id");
			if (entry.func_74762_e("level") <= currentLevel && id != null && !id.isEmpty()
				&& NpcJutsuRegistry.find(id) != null && !out.contains(id))
				out.add(id);
		}
		return out;
	}

	/**
	 * One line for the natures and, only when a kekkei genkai is present, a second one, for
	 * example "Natures: Water + Wind" and then "KG: Ice Release".
	 */
	private static List<String> kitPreview(NatureProfile nature) {
		ArrayList<String> out = new ArrayList<String>();
		out.add("Natures: " + natureLabelText(nature.natures));
		if (!nature.kgLabel.isEmpty())
			out.add("KG: " + nature.kgLabel);
		return out;
	}

	/**
	 * Rolls a base rank of baseRank plus 0 to rankVariance, adds the profile and role modifier for
	 * each stat, and clamps each to 1..10. Example: EPIC base 5 with a roll of 1 gives 6; TANK
	 * (+2) with TANKY (+2) makes health 10, so health_base is 42 + 10 * 3.4 + 3 * 3 = 85.0.
	 */
	private static void putStats(CompoundNBT tag, CandidateTier tier, SquadRole role, StatProfile profile, Random random) {
		int base = tier.baseRank + random.nextInt(Math.max(1, tier.rankVariance + 1));
		int health = clampRank(base + profile.health + role.health);
		int damage = clampRank(base + profile.damage + role.damage);
		int speed = clampRank(base + profile.speed + role.speed);
		int cooldown = clampRank(base + profile.cooldown + role.cooldown);

		tag.func_74768_a("health", health);
		tag.func_74768_a("damage", damage);
		tag.func_74768_a("speed", speed);
		tag.func_74768_a("cooldown", cooldown);
		tag.func_74780_a("health_base", 42.0D + health * 3.4D + tier.rankIndex * 3.0D);
		tag.func_74780_a("attack_base", 4.4D + damage * 0.48D + tier.rankIndex * 0.22D);
		// Each speed rank adds 0.008 to a 0.30 base, so rank 5 gives 0.34.
		tag.func_74780_a("speed_base", Math.min(0.46D, 0.30D + speed * 0.008D));
		// Each cooldown rank above 1 shortens cooldowns by 3.5%, floored at 0.70: rank 1 gives
		// 1.0, rank 4 gives 0.895, and rank 10 would give 0.685, which is lifted to 0.70.
		tag.func_74780_a("cooldown_scale", Math.max(0.70D, 1.0D - ((cooldown - 1) * 0.035D)));
		tag.func_74768_a("level", 1);
		tag.func_74768_a("experience", 0);
		tag.func_74768_a("max_level", MAX_SQUAD_LEVEL);
		putPlayerStats(tag, tier, role, profile, random);
	}

	/**
	 * Fills the six attribute slots in STAT_KEYS order. Every candidate starts at base 1 in the
	 * first four slots and 0 in genjutsu and medical. Role and profile then adjust bonus and
	 * growth, RARE and higher tiers add to the role's primary attribute, and each of the first
	 * four slots gains a random 0 or 1.
	 */
	private static void putPlayerStats(CompoundNBT tag, CandidateTier tier, SquadRole role, StatProfile profile, Random random) {
		int[] base = {1, 1, 1, 1, 0, 0};
		int[] bonus = {0, 0, 0, 0, 0, 0};
		int[] growth = {16, 16, 16, 16, 16, 10};
		applyRoleStats(role, bonus, growth);
		applyProfileStats(profile, bonus, growth);
		if (tier.rankIndex >= CandidateTier.RARE.rankIndex)
			addToPrimaryStats(role, bonus, Math.max(1, tier.rankIndex - 1));
		bonus[0] += random.nextInt(2);
		bonus[1] += random.nextInt(2);
		bonus[2] += random.nextInt(2);
		bonus[3] += random.nextInt(2);
		for (int i = 0; i < STAT_KEYS.length; i++) {
			int bounded = Math.max(0, base[i]);
			// Bonus is clamped to -3..12 before storing; a MYTHIC tank with the TANKY profile
			// reaches fortitude 8 + 3 + 4 plus the random 0 or 1, which is 15 or 16, and is stored
			// as 12.
			int boundedBonus = Math.max(-3, Math.min(12, bonus[i]));
			tag.func_74768_a("stat_" + STAT_KEYS[i], bounded);
			tag.func_74768_a("bonus_" + STAT_KEYS[i], boundedBonus);
			tag.func_74768_a("growth_" + STAT_KEYS[i], Math.max(1, growth[i]));
			// Effective is the base clamped to 0..60 plus the clamped bonus, so it can go
			// negative: a glass-cannon role with the GLASS profile has fortitude bonus -4 or -3,
			// stored as -3, giving effective 1 - 3 = -2. Projected assumes a base of 60 plus the
			// same bonus.
			tag.func_74768_a("effective_" + STAT_KEYS[i], Math.max(0, Math.min(60, bounded)) + boundedBonus);
			tag.func_74768_a("projected_" + STAT_KEYS[i], 60 + boundedBonus);
		}
	}

	/**
	 * Role modifiers use the STAT_KEYS indices; each role raises the bonus and growth of one or
	 * two attributes, and GLASS_CANNON also lowers fortitude by 2. VANGUARD, for instance, adds 4
	 * fortitude, 3 strength and 1 agility.
	 */
	private static void applyRoleStats(SquadRole role, int[] bonus, int[] growth) {
		if (role == SquadRole.TANK) {
			bonus[2] += 8;
			bonus[0] += 1;
			growth[2] += 18;
			growth[0] += 4;
		} else if (role == SquadRole.VANGUARD) {
			bonus[2] += 4;
			bonus[0] += 3;
			bonus[1] += 1;
			growth[0] += 8;
			growth[2] += 10;
		} else if (role == SquadRole.STRIKER) {
			bonus[0] += 5;
			bonus[1] += 3;
			growth[0] += 14;
			growth[1] += 8;
		} else if (role == SquadRole.GLASS_CANNON) {
			bonus[0] += 7;
			bonus[1] += 4;
			bonus[2] -= 2;
			growth[0] += 18;
			growth[1] += 10;
		} else if (role == SquadRole.CONTROLLER) {
			bonus[4] += 5;
			bonus[3] += 3;
			growth[4] += 16;
			growth[3] += 8;
		} else if (role == SquadRole.BACKLINE_CASTER) {
			bonus[3] += 5;
			bonus[0] += 2;
			growth[3] += 16;
			growth[0] += 6;
		} else if (role == SquadRole.SCOUT) {
			bonus[1] += 6;
			bonus[3] += 2;
			growth[1] += 18;
			growth[3] += 5;
		} else if (role == SquadRole.SUPPORT_HEALER) {
			bonus[5] += 8;
			bonus[3] += 3;
			growth[5] += 20;
			growth[3] += 8;
		}
	}

	/**
	 * Profile modifiers stack on top of the role's; BALANCED has no branch and leaves the arrays
	 * unchanged.
	 */
	private static void applyProfileStats(StatProfile profile, int[] bonus, int[] growth) {
		if (profile == StatProfile.TANKY) {
			bonus[2] += 3;
			bonus[1] -= 1;
			growth[2] += 8;
		} else if (profile == StatProfile.GLASS) {
			bonus[0] += 3;
			bonus[1] += 2;
			bonus[2] -= 2;
			growth[0] += 8;
		} else if (profile == StatProfile.QUICK) {
			bonus[1] += 3;
			bonus[3] += 1;
			growth[1] += 8;
		} else if (profile == StatProfile.POWER) {
			bonus[0] += 3;
			bonus[1] -= 1;
			growth[0] += 8;
		} else if (profile == StatProfile.LOW_COOLDOWN) {
			bonus[1] += 1;
			bonus[3] += 3;
			growth[3] += 8;
		} else if (profile == StatProfile.DURABLE_SUPPORT) {
			bonus[2] += 2;
			bonus[5] += 3;
			growth[5] += 8;
		}
	}

	/**
	 * Primary attribute per role: medical for healers, genjutsu for controllers, agility for
	 * scouts, chakra for casters, fortitude for tanks, and strength for vanguard, striker and
	 * glass cannon.
	 */
	private static void addToPrimaryStats(SquadRole role, int[] bonus, int amount) {
		if (role == SquadRole.SUPPORT_HEALER)
			bonus[5] += amount;
		else if (role == SquadRole.CONTROLLER)
			bonus[4] += amount;
		else if (role == SquadRole.SCOUT)
			bonus[1] += amount;
		else if (role == SquadRole.BACKLINE_CASTER)
			bonus[3] += amount;
		else if (role == SquadRole.TANK)
			bonus[2] += amount;
		else
			bonus[0] += amount;
	}

	/**
	 * Rank stats stay within 1..10: a sum of 12 becomes 10 and a negative sum becomes 1.
	 */
	private static int clampRank(int value) {
		return Math.max(1, Math.min(10, value));
	}

	/**
	 * The surname is always the clan's surname, so candidates from both Uchiha branches are named
	 * "<first> Uchiha".
	 */
	private static String randomName(Random random, ClanProfile clan) {
		String first = FIRST_NAMES[random.nextInt(FIRST_NAMES.length)];
		return first + " " + clan.surname;
	}

	/**
	 * Checks run in priority order, so tank and burst roles win over any clan. A red-haired
	 * Uzumaki controller reads Healer, a Nara scout reads Binder rather than Scout, and a Hyuga
	 * backline caster reads Scout rather than Caster.
	 */
	private static String archetypeTag(SquadRole role, ClanProfile clan, NatureProfile nature) {
		if (role == SquadRole.TANK || role == SquadRole.VANGUARD)
			return "Tank";
		if (role == SquadRole.GLASS_CANNON || role == SquadRole.STRIKER)
			return "Burst";
		if (role == SquadRole.SUPPORT_HEALER || clan == ClanProfile.RED_HAIR_UZUMAKI)
			return "Healer";
		if (clan == ClanProfile.NARA)
			return "Binder";
		if (role == SquadRole.CONTROLLER)
			return "Control";
		if (role == SquadRole.SCOUT || clan == ClanProfile.HYUGA)
			return "Scout";
		if (role == SquadRole.BACKLINE_CASTER)
			return "Caster";
		return clan == ClanProfile.ABURAME || !nature.kgId.isEmpty() ? "Zone" : "Duelist";
	}

	/**
	 * Example result: "Quick Scout from the Hyuga line with Water and no confirmed KG."
	 */
	private static String description(SquadRole role, ClanProfile clan, NatureProfile nature, StatProfile profile) {
		String kg = nature.kgLabel.isEmpty() ? "no confirmed KG" : nature.kgLabel;
		return profile.label + " " + role.label + " from the " + clan.label + " line with "
			+ natureLabelText(nature.natures) + " and " + kg + ".";
	}

	/**
	 * Pipe-separated, with the kekkei genkai part only when one exists: "Hyuga | Water + Wind |
	 * Ice Release" or "Nara | Fire".
	 */
	private static String summary(ClanProfile clan, NatureProfile nature) {
		return clan.label + " | " + natureLabelText(nature.natures) + (nature.kgLabel.isEmpty() ? "" : " | " + nature.kgLabel);
	}

	/**
	 * An empty nature array reads "No Nature"; otherwise the labels are joined with " + ".
	 */
	private static String natureLabelText(String[] natures) {
		List<String> labels = natureLabels(natures);
		return labels.isEmpty() ? "No Nature" : join(labels, " + ");
	}

	/**
	 * Null and empty entries are dropped, and each id is capitalised, so fire becomes Fire.
	 */
	private static List<String> natureLabels(String[] natures) {
		ArrayList<String> out = new ArrayList<String>();
		for (String nature : natures) {
			if (nature != null && !nature.isEmpty())
				out.add(capitalize(nature));
		}
		return out;
	}

	/**
	 * LinkedHashSet keeps first-insertion order and drops repeats, so the role tag always comes
	 * first and a trait equal to it appears once. Nara adds Openings, red-haired Uzumaki add
	 * Triage, and any kekkei genkai adds KG.
	 */
	private static List<String> uniqueTags(List<String> traits, SquadRole role, ClanProfile clan, NatureProfile nature) {
		LinkedHashSet<String> out = new LinkedHashSet<String>();
		out.add(role.tag);
		out.addAll(traits);
		if (clan == ClanProfile.NARA)
			out.add("Openings");
		else if (clan == ClanProfile.RED_HAIR_UZUMAKI)
			out.add("Triage");
		if (!nature.kgLabel.isEmpty())
			out.add("KG");
		return new ArrayList<String>(out);
	}

	/**
	 * Null and empty strings are dropped, so the stored list can be shorter than the input; the
	 * key is still written when the list ends up empty.
	 */
	private static void putStringList(CompoundNBT tag, String key, List<String> values) {
		ListNBT list = new ListNBT();
		for (String value : values) {
			if (value != null && !value.isEmpty())
				list.add(StringNBT.func_229705_a_(value));
		}
		tag.func_218657_a(key, list);
	}

	/**
	 * Array form for fixed lists, such as those in the fallback candidate.
	 */
	private static void putStringList(CompoundNBT tag, String key, String[] values) {
		putStringList(tag, key, Arrays.asList(values));
	}

	/**
	 * A null clan draws straight from the leaf pool; otherwise the clan's root and branch choose
	 * the pool.
	 */
	private static String pickSkin(Random random, ClanProfile clan) {
		return clan == null ? pickFrom(random, LEAF_SKINS) : pickSkin(random, clan.rootId, clan.branchId);
	}

	/**
	 * A pick that is not a known squad skin is replaced with a pick from the leaf pool.
	 */
	private static String pickSkin(Random random, String clanRoot, String clanBranch) {
		String[] pool = skinPool(clanRoot, clanBranch);
		String skin = pickFrom(random, pool);
		return isKnownSquadSkin(skin) ? skin : pickFrom(random, LEAF_SKINS);
	}

	/**
	 * Makes up to pool-length random draws with replacement and returns the first normalised path
	 * that is a known squad skin; if every draw fails, the first leaf skin is returned. A null or
	 * empty pool is treated as the leaf pool, and a null Random gets a fresh one.
	 */
	private static String pickFrom(Random random, String[] pool) {
		String[] safePool = pool == null || pool.length == 0 ? LEAF_SKINS : pool;
		Random safeRandom = random == null ? new Random() : random;
		for (int i = 0; i < safePool.length; i++) {
			String skin = normalizeSkinPath(safePool[safeRandom.nextInt(safePool.length)]);
			if (isKnownSquadSkin(skin))
				return skin;
		}
		return LEAF_SKINS[0];
	}

	/**
	 * Valid means non-empty, known, and a member of the pool for the tag's clan root and branch,
	 * so a known skin from another clan's pool still fails.
	 */
	private static boolean isSkinValidFor(CompoundNBT tag, String skin) {
		if (tag == null || skin.isEmpty() || !isKnownSquadSkin(skin))
			return false;
		String[] pool = skinPool(tag.func_74779_i("clan_root"), tag.func_74779_i("clan_branch"));
		return contains(pool, skin);
	}

	/**
	 * Root and branch compare case-insensitively. Senju needs an exact wood or hashirama_wood
	 * branch and otherwise falls through to the leaf pool. Uzumaki other than red_hair gets the
	 * Naruto pool, and Uchiha other than itachi gets the Sasuke pool. Unknown or null roots get
	 * the leaf pool.
	 */
	private static String[] skinPool(String clanRoot, String clanBranch) {
		String root = clanRoot == null ? "" : clanRoot.toLowerCase(Locale.ROOT);
		String branch = clanBranch == null ? "" : clanBranch.toLowerCase(Locale.ROOT);
		if ("nara".equals(root))
			return NARA_SKINS;
		if ("aburame".equals(root))
			return ABURAME_SKINS;
		if ("iburi".equals(root))
			return IBURI_SKINS;
		if ("kaguya".equals(root))
			return KAGUYA_SKINS;
		if ("hyuga".equals(root))
			return HYUGA_SKINS;
		if ("senju".equals(root) && "wood".equals(branch))
			return SENJU_YAMATO_SKINS;
		if ("senju".equals(root) && "hashirama_wood".equals(branch))
			return SENJU_HASHIRAMA_WOOD_SKINS;
		if ("uzumaki".equals(root))
			return "red_hair".equals(branch) ? RED_HAIR_UZUMAKI_SKINS : NARUTO_UZUMAKI_SKINS;
		if ("uchiha".equals(root))
			return "itachi".equals(branch) ? ITACHI_UCHIHA_SKINS : SASUKE_UCHIHA_SKINS;
		return LEAF_SKINS;
	}

	/**
	 * Brings paths to one form under textures/entity/shinobi_imported/. Example:
	 * iceeramen:textures\entities\shinobi_imported\ino.png has its backslashes turned to slashes,
	 * the namespace prefix removed and entities rewritten to entity, giving
	 * textures/entity/shinobi_imported/ino.png; a bare ino.png just gets the prefix. Null or blank
	 * input gives an empty string, and other paths already starting with textures/ are kept as
	 * they are.
	 */
	private static String normalizeSkinPath(String skin) {
		if (skin == null || skin.trim().isEmpty())
			return "";
		String out = skin.trim().replace('\\', '/');
		if (out.startsWith("iceeramen:"))
			out = out.substring("iceeramen:".length());
		if (out.startsWith("assets/iceeramen/"))
			out = out.substring("assets/iceeramen/".length());
		if (out.startsWith("textures/entities/shinobi_imported/"))
			out = "textures/entity/shinobi_imported/" + out.substring("textures/entities/shinobi_imported/".length());
		if (!out.startsWith("textures/"))
			out = "textures/entity/shinobi_imported/" + out;
		return out;
	}

	/**
	 * A skin is known only if its normalised path sits under the imported prefix, is not excluded,
	 * and appears in at least one of the pools above.
	 */
	private static boolean isKnownSquadSkin(String skin) {
		String clean = normalizeSkinPath(skin);
		if (!clean.startsWith("textures/entity/shinobi_imported/") || isExcludedSkin(clean))
			return false;
		return contains(LEAF_SKINS, clean)
			|| contains(NARA_SKINS, clean)
			|| contains(ABURAME_SKINS, clean)
			|| contains(IBURI_SKINS, clean)
			|| contains(KAGUYA_SKINS, clean)
			|| contains(HYUGA_SKINS, clean)
			|| contains(SENJU_YAMATO_SKINS, clean)
			|| contains(SENJU_HASHIRAMA_WOOD_SKINS, clean)
			|| contains(RED_HAIR_UZUMAKI_SKINS, clean)
			|| contains(NARUTO_UZUMAKI_SKINS, clean)
			|| contains(SASUKE_UCHIHA_SKINS, clean)
			|| contains(ITACHI_UCHIHA_SKINS, clean);
	}

	/**
	 * Suffix match on the normalised path, so these files are refused whatever prefix they were
	 * stored with.
	 */
	private static boolean isExcludedSkin(String skin) {
		String clean = normalizeSkinPath(skin);
		return clean.endsWith("/orochimaru.png")
			|| clean.endsWith("/orochimaru_kazekage.png")
			|| clean.endsWith("/kabuto1.png")
			|| clean.endsWith("/jugo.png")
			|| clean.endsWith("/minato.png");
	}

	/**
	 * Pool entries are normalised before comparison, so the value must already be normalised to
	 * match; a null pool or value gives false.
	 */
	private static boolean contains(String[] pool, String value) {
		if (pool == null || value == null)
			return false;
		for (String candidate : pool) {
			if (value.equals(normalizeSkinPath(candidate)))
				return true;
		}
		return false;
	}

	/**
	 * The separator goes only between items; an empty list gives an empty string.
	 */
	private static String join(List<String> values, String separator) {
		StringBuilder out = new StringBuilder();
		for (String value : values) {
			if (out.length() > 0)
				out.append(separator);
			out.append(value);
		}
		return out.toString();
	}

	/**
	 * The first character is upper-cased and the rest lower-cased in the root locale: lightning
	 * becomes Lightning, and FIRE becomes Fire.
	 */
	private static String capitalize(String value) {
		if (value == null || value.isEmpty())
			return "";
		return value.substring(0, 1).toUpperCase(Locale.ROOT) + value.substring(1).toLowerCase(Locale.ROOT);
	}

	/**
	 * Fixed common Nara vanguard with fire, returned when generate runs out of attempts. Rank
	 * stats and derived bases are literal values rather than rolled, while the skin pick and the
	 * random 0-or-1 attribute bonuses still draw from the Random. Schedule entries pass through
	 * addUnlock, so abilities missing from the registry are silently absent and the level-1
	 * loadout may be melee alone.
	 */
	private static CompoundNBT fallbackCandidate(Random random) {
		CompoundNBT tag = new CompoundNBT();
		tag.func_74778_a("candidate_id", UUID.randomUUID().toString());
		tag.func_74778_a("name", "Aki Nara");
		tag.func_74778_a("template_id", GENERATED_TEMPLATE_ID);
		tag.func_74778_a("skin", pickSkin(random, "nara", "nara"));
		tag.func_74778_a("tier", "common");
		tag.func_74778_a("tier_label", "Common");
		tag.func_74768_a("tier_color", CandidateTier.COMMON.color);
		tag.func_74778_a("role", "vanguard");
		tag.func_74778_a("role_label", "Vanguard");
		tag.func_74778_a("stat_profile", "balanced");
		tag.func_74778_a("stat_profile_label", "Balanced");
		tag.func_74778_a("clan", "nara");
		tag.func_74778_a("clan_root", "nara");
		tag.func_74778_a("clan_branch", "nara");
		tag.func_74778_a("clan_branch_label", "Nara");
		tag.func_74778_a("clan_label", "Nara");
		tag.func_74778_a("kekkei_genkai", "");
		tag.func_74778_a("kekkei_genkai_label", "");
		tag.func_74778_a("archetype", "vanguard");
		tag.func_74778_a("archetype_label", "Vanguard");
		tag.func_74778_a("archetype_tag", "Tank");
		tag.func_74778_a("description", "Balanced Vanguard from the Nara line with Fire and no confirmed KG.");
		tag.func_74778_a("summary", "Nara | Fire");
		putStringList(tag, "natures", new String[]{"fire"});
		putStringList(tag, "nature_labels", new String[]{"Fire"});
			// Entries keep this insertion order rather than being sorted by level, and
			// loadoutAtLevel preserves that order.
			ListNBT unlockSchedule = new ListNBT();
			addUnlock(unlockSchedule, 1, "fire_phoenix_flower", "Fire");
			addUnlock(unlockSchedule, 15, "fire_great_fireball", "Fire");
			addUnlock(unlockSchedule, 10, "nara_shadow_possession", "Nara");
			addUnlock(unlockSchedule, 35, "nara_shadow_strangle", "Nara");
			tag.func_218657_a("unlock_schedule", unlockSchedule);
			putStringList(tag, "loadout", loadoutAtLevel(unlockSchedule, 1));
			putStringList(tag, "kit_preview", new String[]{"Natures: Fire"});
		putStringList(tag, "synergy_tags", new String[]{"Frontline", "Bind"});
		tag.func_74768_a("recruit_cost", recruitCost("common"));
		tag.func_74768_a("health", 3);
		tag.func_74768_a("damage", 3);
		tag.func_74768_a("speed", 3);
		tag.func_74768_a("cooldown", 3);
		tag.func_74780_a("health_base", 52.0D);
		tag.func_74780_a("attack_base", 5.2D);
		tag.func_74780_a("speed_base", 0.33D);
		tag.func_74780_a("cooldown_scale", 0.93D);
		// COMMON is below RARE, so no primary boost applies: only the VANGUARD role modifiers and
		// the random 0-or-1 bonuses change the arrays, and BALANCED adds nothing.
		putPlayerStats(tag, CandidateTier.COMMON, SquadRole.VANGUARD, StatProfile.BALANCED, random);
		return tag;
	}

	/**
	 * Rarity tiers in ascending order. rankIndex is the ordinal, so every tier comparison in this
	 * file depends on declaration order. Roll weights sum to 1000, giving COMMON 45% and MYTHIC
	 * 0.5%.
	 */
	private enum CandidateTier {
		COMMON("common", "Common", -6642774, 450, 2, 2, 4),
		UNCOMMON("uncommon", "Uncommon", -13321656, 280, 3, 2, 4),
		RARE("rare", "Rare", -13060353, 160, 4, 2, 5),
		EPIC("epic", "Epic", -6658049, 75, 5, 3, 6),
		LEGENDARY("legendary", "Legendary", -1523456, 30, 7, 2, 7),
		MYTHIC("mythic", "Mythic", -1951174, 5, 8, 2, 8);

		private final String id;
		private final String label;
		private final int color;
		private final int weight;
		private final int baseRank;
		private final int rankVariance;
		private final int kitBudget;
		private final int rankIndex;

		CandidateTier(String id, String label, int color, int weight, int baseRank, int rankVariance, int kitBudget) {
			this.id = id;
			this.label = label;
			this.color = color;
			this.weight = weight;
			this.baseRank = baseRank;
			this.rankVariance = rankVariance;
			this.kitBudget = kitBudget;
			this.rankIndex = ordinal();
		}

		/**
		 * Weighted pick: each weight is subtracted from a roll in 0..total-1 until the roll goes
		 * negative. With a roll of 500, COMMON leaves 50 and UNCOMMON takes it to -230, so
		 * UNCOMMON is chosen.
		 */
		private static CandidateTier roll(Random random) {
			int total = 0;
			for (CandidateTier tier : values())
				total += tier.weight;
			int roll = random.nextInt(Math.max(1, total));
			for (CandidateTier tier : values()) {
				roll -= tier.weight;
				if (roll < 0)
					return tier;
			}
			return COMMON;
		}

		/**
		 * Returns the higher-ranked tier, skipping a null argument; two nulls give COMMON.
		 */
		private static CandidateTier max(CandidateTier a, CandidateTier b) {
			if (a == null)
				return b == null ? COMMON : b;
			if (b == null)
				return a;
			return a.rankIndex >= b.rankIndex ? a : b;
		}

		/**
		 * UNIQUE and MYTHIC both map to MYTHIC; anything unmatched, including null, maps to
		 * COMMON.
		 */
		private static CandidateTier fromRarity(ShinobiRollRarity rarity) {
			if (rarity == ShinobiRollRarity.UNIQUE || rarity == ShinobiRollRarity.MYTHIC)
				return MYTHIC;
			if (rarity == ShinobiRollRarity.LEGENDARY)
				return LEGENDARY;
			if (rarity == ShinobiRollRarity.EPIC)
				return EPIC;
			if (rarity == ShinobiRollRarity.RARE)
				return RARE;
			if (rarity == ShinobiRollRarity.UNCOMMON)
				return UNCOMMON;
			return COMMON;
		}

	}

	/**
	 * Role table: tag feeds the synergy tags, the four ints are the health, damage, speed and
	 * cooldown rank modifiers used by putStats, and the last value is the roll weight. Weights sum
	 * to 100.
	 */
	private enum SquadRole {
		VANGUARD("vanguard", "Vanguard", "Frontline", 1, 0, 0, 0, 16),
		STRIKER("striker", "Striker", "Combo", 0, 1, 1, 0, 16),
		TANK("tank", "Tank", "Guardian", 2, -1, -1, 0, 10),
		GLASS_CANNON("glass_cannon", "Glass Cannon", "Burst", -2, 2, 1, 1, 10),
		CONTROLLER("controller", "Controller", "Setup", 0, -1, 0, 2, 16),
		BACKLINE_CASTER("backline_caster", "Backline Caster", "Artillery", -1, 1, 0, 1, 12),
		SCOUT("scout", "Scout", "Peel", -1, 0, 2, 1, 12),
		SUPPORT_HEALER("support_healer", "Support Healer", "Healer", 1, -1, 0, 2, 8);

		private final String id;
		private final String label;
		private final String tag;
		private final int health;
		private final int damage;
		private final int speed;
		private final int cooldown;
		private final int weight;

		SquadRole(String id, String label, String tag, int health, int damage, int speed, int cooldown, int weight) {
			this.id = id;
			this.label = label;
			this.tag = tag;
			this.health = health;
			this.damage = damage;
			this.speed = speed;
			this.cooldown = cooldown;
			this.weight = weight;
		}

		/**
		 * Below RARE, the healer's weight drops from 8 to 1, so the total becomes 93 and a healer
		 * comes up about 1 time in 93 instead of 8 in 100.
		 */
		private static SquadRole roll(Random random, CandidateTier tier) {
			int total = 0;
			for (SquadRole role : values())
				total += role == SUPPORT_HEALER && tier.rankIndex < CandidateTier.RARE.rankIndex ? 1 : role.weight;
			int roll = random.nextInt(Math.max(1, total));
			for (SquadRole role : values()) {
				roll -= role == SUPPORT_HEALER && tier.rankIndex < CandidateTier.RARE.rankIndex ? 1 : role.weight;
				if (roll < 0)
					return role;
			}
			return VANGUARD;
		}
	}

	/**
	 * Profile modifiers for the same four rank stats. Weights sum to 96, and BALANCED, at 20, is
	 * the most common.
	 */
	private enum StatProfile {
		BALANCED("balanced", "Balanced", 0, 0, 0, 0, 20),
		TANKY("tanky", "Tanky", 2, -1, -1, 0, 14),
		GLASS("glass", "Glass Cannon", -2, 2, 2, 0, 12),
		QUICK("quick", "Quick", -1, 0, 2, 1, 14),
		POWER("power", "Heavy Hitter", 0, 2, -1, -1, 14),
		LOW_COOLDOWN("low_cooldown", "Low Cooldown", 0, -1, 0, 2, 12),
		DURABLE_SUPPORT("durable_support", "Durable Support", 1, -1, 0, 2, 10);

		private final String id;
		private final String label;
		private final int health;
		private final int damage;
		private final int speed;
		private final int cooldown;
		private final int weight;

		StatProfile(String id, String label, int health, int damage, int speed, int cooldown, int weight) {
			this.id = id;
			this.label = label;
			this.health = health;
			this.damage = damage;
			this.speed = speed;
			this.cooldown = cooldown;
			this.weight = weight;
		}

		/**
		 * Healers take DURABLE_SUPPORT outright 55% of the time. Otherwise, and for every other
		 * role, a plain weighted roll over all profiles is made, which can still yield
		 * DURABLE_SUPPORT.
		 */
		private static StatProfile roll(Random random, SquadRole role) {
			if (role == SquadRole.SUPPORT_HEALER && random.nextDouble() < 0.55D)
				return StatProfile.DURABLE_SUPPORT;
			int total = 0;
			for (StatProfile profile : values())
				total += profile.weight;
			int roll = random.nextInt(Math.max(1, total));
			for (StatProfile profile : values()) {
				roll -= profile.weight;
				if (roll < 0)
					return profile;
			}
			return BALANCED;
		}
	}

	/**
	 * Fixed clan and branch combinations the generator knows, each with a minimum tier; rootId and
	 * branchId are what get stored on the tag and later select skin pools.
	 */
	private enum ClanProfile {
		NARA("nara", "nara", "Nara", "nara", "Nara", "Nara", CandidateTier.COMMON),
		ABURAME("aburame", "aburame", "Aburame", "shino", "Aburame", "Aburame", CandidateTier.COMMON),
		IBURI("iburi", "iburi", "Iburi", "iburi", "Iburi", "Iburi", CandidateTier.COMMON),
		KAGUYA("kaguya", "kaguya", "Kaguya", "kaguya", "Kaguya", "Kaguya", CandidateTier.UNCOMMON),
		HYUGA("hyuga", "hyuga", "Hyuga", "hyuga", "Hyuga", "Hyuga", CandidateTier.RARE),
		RED_HAIR_UZUMAKI("uzumaki_red_hair", "uzumaki", "Red-Hair Uzumaki", "red_hair", "Red Hair", "Uzumaki", CandidateTier.LEGENDARY),
		UZUMAKI_NARUTO("uzumaki_rasengan", "uzumaki", "Naruto Uzumaki", "rasengan", "Naruto", "Uzumaki", CandidateTier.LEGENDARY),
		UCHIHA_SASUKE("uchiha_sasuke", "uchiha", "Sasuke Uchiha", "sasuke", "Sasuke", "Uchiha", CandidateTier.MYTHIC),
		UCHIHA_ITACHI("uchiha_itachi", "uchiha", "Itachi Uchiha", "itachi", "Itachi", "Uchiha", CandidateTier.MYTHIC),
		SENJU_YAMATO("senju_wood", "senju", "Yamato", "wood", "Yamato", "Senju", CandidateTier.MYTHIC),
		SENJU_HASHIRAMA_WOOD("senju_hashirama_wood", "senju", "Hashirama", "hashirama_wood", "Hashirama Senju", "Senju", CandidateTier.MYTHIC);

		private final String id;
		private final String rootId;
		private final String label;
		private final String branchId;
		private final String branchLabel;
		private final String surname;
		private final CandidateTier minimumTier;

		ClanProfile(String id, String rootId, String label, String branchId, String branchLabel, String surname, CandidateTier minimumTier) {
			this.id = id;
			this.rootId = rootId;
			this.label = label;
			this.branchId = branchId;
			this.branchLabel = branchLabel;
			this.surname = surname;
			// A null minimum is stored as COMMON.
			this.minimumTier = minimumTier == null ? CandidateTier.COMMON : minimumTier;
		}

		/**
		 * Weights come from the ShinobiRollService clan and branch chances: weight = clan% *
		 * branch% / 100, with each chance floored at 0.01. A clan at 20% with a branch at 50%
		 * weighs 10. Definitions with no matching profile are left out, and an empty table makes
		 * the roll fall through to NARA.
		 */
		private static ClanProfile roll(Random random) {
			List<WeightedClanProfile> options = new ArrayList<WeightedClanProfile>();
			for (ShinobiRollService.ClanDefinition clan : ShinobiRollService.getClanDefinitions()) {
				for (ShinobiRollService.ClanBranchDefinition branch : clan.getBranches()) {
					ClanProfile profile = fromRollDefinition(clan, branch);
					if (profile != null)
						options.add(new WeightedClanProfile(profile, Math.max(0.01D, clan.getChancePercent()) * Math.max(0.01D, branch.getChancePercent()) / 100.0D));
				}
			}
			double total = 0.0D;
			for (WeightedClanProfile option : options)
				total += option.weight;
			// The floor on total keeps the multiplier positive; the loop tests <= 0, so a roll
			// landing exactly on a boundary picks the current option.
			double roll = random.nextDouble() * Math.max(0.0001D, total);
			for (WeightedClanProfile option : options) {
				roll -= option.weight;
				if (roll <= 0.0D)
					return option.profile;
			}
			return NARA;
		}

		/**
		 * Matches on the clan id first. Uzumaki and Uchiha then choose by branch id, defaulting to
		 * red hair and Sasuke. Senju needs a recognised branch and otherwise yields null, which
		 * drops that option from the roll.
		 */
		private static ClanProfile fromRollDefinition(ShinobiRollService.ClanDefinition clan, ShinobiRollService.ClanBranchDefinition branch) {
			if (clan == null)
				return null;
			String clanId = clan.getId();
			String branchId = branch == null ? "" : branch.getId();
			if ("nara".equals(clanId))
				return NARA;
			if ("aburame".equals(clanId))
				return ABURAME;
			if ("iburi".equals(clanId))
				return IBURI;
			if ("kaguya".equals(clanId))
				return KAGUYA;
			if ("hyuga".equals(clanId))
				return HYUGA;
			if ("uzumaki".equals(clanId))
				return "rasengan".equals(branchId) ? UZUMAKI_NARUTO : RED_HAIR_UZUMAKI;
			if ("uchiha".equals(clanId))
				return "itachi".equals(branchId) ? UCHIHA_ITACHI : UCHIHA_SASUKE;
			if ("senju".equals(clanId)) {
				if ("wood".equals(branchId))
					return SENJU_YAMATO;
				if ("hashirama_wood".equals(branchId))
					return SENJU_HASHIRAMA_WOOD;
			}
			return null;
		}

			/**
			 * Pairs a profile with its computed roll weight for ClanProfile.roll.
			 */
			private static final class WeightedClanProfile {
				private final ClanProfile profile;
				private final double weight;

				private WeightedClanProfile(ClanProfile profile, double weight) {
					this.profile = profile;
					this.weight = weight;
				}
			}
		}

	/**
	 * Pairs nature ids with an optional kekkei genkai; an empty kgId and kgLabel mean none.
	 * KG_OPTIONS lists each kekkei genkai with its natures, roll weight and minimum tier.
	 */
	private static final class NatureProfile {
		private final String[] natures;
		private final String kgId;
		private final String kgLabel;
		private static final KgOption[] KG_OPTIONS = {
			new KgOption("boil", "Boil Release", new String[]{"fire", "water"}, 26.0D, CandidateTier.EPIC),
			new KgOption("lava", "Lava Release", new String[]{"fire", "earth"}, 4.5D, CandidateTier.EPIC),
			new KgOption("ice", "Ice Release", new String[]{"water", "wind"}, 4.5D, CandidateTier.EPIC),
			new KgOption("scorch", "Scorch Release", new String[]{"fire", "wind"}, 2.0D, CandidateTier.LEGENDARY),
			new KgOption("dust", "Dust Release", new String[]{"fire", "wind", "earth"}, 1.0D, CandidateTier.MYTHIC)
		};

		private NatureProfile(String[] natures, String kgId, String kgLabel) {
			this.natures = natures;
			this.kgId = kgId == null ? "" : kgId;
			this.kgLabel = kgLabel == null ? "" : kgLabel;
		}

		/**
		 * Returns a new profile when the nature is missing. The nature is appended when fewer than
		 * three are present and otherwise replaces the first: {water} becomes {water, fire}, and
		 * {water, wind, earth} becomes {fire, wind, earth}. The kekkei genkai is kept unchanged.
		 */
		private NatureProfile withRequiredNature(String nature) {
			if (nature == null || nature.isEmpty())
				return this;
			ArrayList<String> out = new ArrayList<String>(Arrays.asList(natures));
			if (out.contains(nature))
				return this;
			if (out.size() < 3)
				out.add(nature);
			else if (!out.isEmpty())
				out.set(0, nature);
			else
				out.add(nature);
			return new NatureProfile(out.toArray(new String[0]), this.kgId, this.kgLabel);
		}

		/**
		 * EPIC and higher tiers may take a kekkei genkai profile, whose natures come fixed from
		 * the option. Otherwise, one to three distinct natures are drawn, redrawing duplicates
		 * until the count is met.
		 */
		private static NatureProfile roll(Random random, CandidateTier tier) {
			double kgChance = kgChance(tier);
			if (random.nextDouble() < kgChance)
				return kgProfile(random, tier);

			int count = natureCount(random, tier);
			ArrayList<String> out = new ArrayList<String>();
			while (out.size() < count) {
				String nature = NATURES[random.nextInt(NATURES.length)];
				if (!out.contains(nature))
					out.add(nature);
			}
			return new NatureProfile(out.toArray(new String[0]), "", "");
		}

		/**
		 * Kekkei genkai chance by tier: 30% for EPIC, 45% for LEGENDARY, 70% for MYTHIC, and none
		 * below EPIC.
		 */
		private static double kgChance(CandidateTier tier) {
			if (tier == CandidateTier.EPIC)
				return 0.3D;
			if (tier == CandidateTier.LEGENDARY)
				return 0.45D;
			if (tier == CandidateTier.MYTHIC)
				return 0.7D;
			return 0.0D;
		}

		/**
		 * Two separate draws: LEGENDARY and MYTHIC get three natures 22% of the time; otherwise
		 * RARE and above get two with 45%; everything else gets one. For a LEGENDARY candidate,
		 * that makes two natures about 0.78 * 0.45 = 35% likely.
		 */
		private static int natureCount(Random random, CandidateTier tier) {
			if (tier.rankIndex >= CandidateTier.LEGENDARY.rankIndex && random.nextDouble() < 0.22D)
				return 3;
			if (tier.rankIndex >= CandidateTier.RARE.rankIndex && random.nextDouble() < 0.45D)
				return 2;
			return 1;
		}

		/**
		 * Weighted pick among the options the tier qualifies for. EPIC sees boil, lava and ice
		 * (total 35): a draw of 0.8 gives 28, boil takes it to 2 and lava to -2.5, so lava is
		 * chosen. LEGENDARY adds scorch, and MYTHIC adds dust.
		 */
		private static NatureProfile kgProfile(Random random, CandidateTier tier) {
			double total = 0.0D;
			for (KgOption option : KG_OPTIONS) {
				if (tier.rankIndex >= option.minimumTier.rankIndex)
					total += option.weight;
			}
			double roll = random.nextDouble() * Math.max(0.0001D, total);
			for (KgOption option : KG_OPTIONS) {
				if (tier.rankIndex < option.minimumTier.rankIndex)
					continue;
				roll -= option.weight;
				if (roll <= 0.0D)
					return new NatureProfile(option.natures, option.id, option.label);
			}
			return new NatureProfile(new String[]{"fire", "water"}, "boil", "Boil Release");
		}

		/**
		 * The natures array of an option is shared by every profile built from it;
		 * withRequiredNature copies it into a new list before changing anything.
		 */
		private static final class KgOption {
			private final String id;
			private final String label;
			private final String[] natures;
			private final double weight;
			private final CandidateTier minimumTier;

			private KgOption(String id, String label, String[] natures, double weight, CandidateTier minimumTier) {
				this.id = id;
				this.label = label;
				this.natures = natures;
				this.weight = weight;
				this.minimumTier = minimumTier;
			}
		}
	}
}
