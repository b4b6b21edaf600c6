package net.mcreator.iceeramen.systems.progression;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.SusanooModeSystem;

public final class JutsuRequirementRegistry {
	/**
	 * Insertion-ordered, so all() reports entries in registration order.
	 */
	private static final Map<String, JutsuRequirement> BY_ID = new LinkedHashMap<>();

	private JutsuRequirementRegistry() {
	}

	public static JutsuRequirement get(String id) {
		return BY_ID.get(id);
	}

	/**
	 * A read-only view, not a copy, so later registrations are visible through it.
	 */
	public static Map<String, JutsuRequirement> all() {
		return Collections.unmodifiableMap(BY_ID);
	}

	/**
	 * Only real, non-placeholder entries with a slot can go on the battle bar. The alias ids
	 * folded by canonicalBattleBarRequirementId are rejected so that only their canonical entry
	 * appears.
	 */
	public static boolean isBattleBarAssignable(JutsuRequirement requirement) {
		if (requirement == null || !requirement.isImplemented() || requirement.isPlaceholder() || "none".equals(requirement.getSlotType()))
			return false;
		String id = requirement.getId();
		// A "mode" category entry also needs a cast registration. The check is on category, not
		// slot type, so clan entries in the "mode" slot skip it.
		if ("mode".equals(requirement.getCategory()) && JutsuCastRegistry.get(id) == null)
			return false;
		// Ice Dragon is always excluded here, whatever its other fields say.
		return !"ice_release_ice_dragon".equals(id) && !SusanooModeSystem.isLegacyStageRequirement(id) && !isAlternateBaseSharingan(id);
	}

	/**
	 * Maps a requirement to the id its battle-bar entry is stored under. Examples:
	 * "silver_wheel_reincarnation_explosion" gives "tenseigan_silver_wheel_rebirth",
	 * "base_sharingan_itachi" gives "base_sharingan", and a legacy Susanoo stage gives "susanoo".
	 * Other ids come back unchanged, and null gives "".
	 */
	public static String canonicalBattleBarRequirementId(String requirementId) {
		String tenseiganRebirthId = canonicalTenseiganRebirthRequirementId(requirementId);
		// The Tenseigan mapping turns null into "", so a null id leaves here as "".
		if (!tenseiganRebirthId.equals(requirementId))
			return tenseiganRebirthId;
		if (isAlternateBaseSharingan(requirementId))
			return "base_sharingan";
		return SusanooModeSystem.isLegacyStageRequirement(requirementId) ? "susanoo" : requirementId;
	}

	/**
	 * These six ids all share the single "base_sharingan" battle-bar entry.
	 */
	private static boolean isAlternateBaseSharingan(String requirementId) {
		return "base_sharingan_itachi".equals(requirementId) || "uchiha_obito_sharingan".equals(requirementId) || "uchiha_kakashi_sharingan".equals(requirementId) || "base_sharingan_obito".equals(requirementId) || "base_sharingan_beta".equals(requirementId) || "base_sharingan_one_eye".equals(requirementId);
	}

	public static String resolveSavedJutsuRequirementId(String savedRequirementId) {
		return resolveSavedRequirementId(savedRequirementId, "jutsu");
	}

	/**
	 * Resolves an id from saved data to a registered id, or "" if it cannot. Blank or null input
	 * gives "". Known Tenseigan aliases are rewritten before the exact lookup. Then come the
	 * Aburame mapping and a token scan, both limited to the given slotType.
	 */
	public static String resolveSavedRequirementId(String savedRequirementId, String slotType) {
		if (savedRequirementId == null || savedRequirementId.trim().isEmpty())
			return "";
		String trimmed = canonicalTenseiganRebirthRequirementId(savedRequirementId.trim());
		JutsuRequirement direct = get(trimmed);
		if (direct != null)
			return slotType == null || slotType.isEmpty() || slotType.equals(direct.getSlotType()) ? trimmed : "";
		String normalizedSavedId = normalizeSavedRequirementToken(trimmed);
		if (normalizedSavedId.isEmpty())
			return "";
		// Checked before the general scan, so a historical Aburame match wins even where the scan
		// would find several candidates.
		String historicalAburameId = resolveHistoricalAburameRequirementId(normalizedSavedId, slotType);
		if (!historicalAburameId.isEmpty())
			return historicalAburameId;
		String matchedRequirementId = "";
		// Registry order cannot change the result. Any second distinct match returns "", so one
		// match or none is all that can come back.
		for (Map.Entry<String, JutsuRequirement> entry : BY_ID.entrySet()) {
			String modernRequirementId = entry.getKey();
			JutsuRequirement requirement = entry.getValue();
			if (slotType != null && !slotType.isEmpty() && !slotType.equals(requirement.getSlotType()))
				continue;
			if (!savedRequirementMatches(normalizedSavedId, modernRequirementId, requirement))
				continue;
			// more than one modern id fits the saved token: ambiguous, resolve to nothing
			if (!matchedRequirementId.isEmpty() && !matchedRequirementId.equals(modernRequirementId))
				return "";
			matchedRequirementId = modernRequirementId;
		}
		// "" when no entry in the requested slot matched the normalized token.
		return matchedRequirementId;
	}

	/**
	 * Both the misspelled "tensigan_" form and the unprefixed form map to the same rebirth id.
	 * Null becomes "".
	 */
	private static String canonicalTenseiganRebirthRequirementId(String requirementId) {
		if ("tensigan_silver_wheel_reincarnation_explosion".equals(requirementId) || "silver_wheel_reincarnation_explosion".equals(requirementId))
			return "tenseigan_silver_wheel_rebirth";
		if ("tensigan_golden_wheel_reincarnation_explosion".equals(requirementId) || "golden_wheel_reincarnation_explosion".equals(requirementId))
			return "tenseigan_golden_wheel_rebirth";
		return requirementId == null ? "" : requirementId;
	}

	/**
	 * Builds the id as sanitize(sourceKey) + "_" + sanitize(displayName). Category, slot, release
	 * key and scaling all come from sourceKey.
	 */
	private static void registerJutsu(String sourceKey, String displayName, double chakraCost, String... unlockIds) {
		String category = getCategoryForSourceKey(sourceKey);
		String slotType = getSlotTypeForCategory(category);
		String releaseKey = getReleaseKeyForSourceKey(sourceKey);
		JutsuRequirement.Builder builder = JutsuRequirement.builder(sanitize(sourceKey) + "_" + sanitize(displayName), displayName).chakra(chakraCost).selectedMove(displayName).learnSource(displayName + " Unlock").unlockSource(displayName + " Unlock").category(category).slotType(slotType).releaseKey(releaseKey)
				.iconTexture(firstNonEmpty(guessIconTexturePath(displayName), guessCategoryIconTexturePath(sourceKey))).cooldownTicks(guessCooldownTicks(displayName, sourceKey)).scalingStat(getScalingStat(category, sourceKey)).tier("Modern jutsu gate");
		// The first unlock id gates both visibility and use, and later ids only gate use. With no
		// unlock ids, no unlocks are added at all.
		for (int index = 0; index < unlockIds.length; index++) {
			String unlockId = unlockIds[index];
			String label = prettyUnlockName(unlockId);
			if (index == 0)
				builder.visibilityUnlock(unlockId, label);
			builder.useUnlock(unlockId, label);
		}
		// These run after the generic fields and unlocks are set, in this fixed order, and before
		// build.
		applyClanRework(builder, sourceKey, displayName);
		applyIburiModeOverrides(builder, sourceKey, displayName);
		applyHyugaDojutsuOverrides(builder, sourceKey, displayName);
		applyKaguyaModeOverrides(builder, sourceKey, displayName);
		register(builder.build());
	}

	private static void registerTsuchigumoJutsu() {
		// No chakra is spent on casting, but a chakra stat of 15 is still set for it.
		register(JutsuRequirement.builder("tsuchigumo_fury", "Fury").chakra(0.0).selectedMove("Fury").learnSource("Tsuchigumo clan tree").unlockSource("Tsuchigumo clan tree").visibilityUnlock("iceeramen:tsuchigumo", "Tsuchigumo clan").useUnlock("iceeramen:tsuchigumo", "Tsuchigumo clan").useUnlock("iceeramen:fury_unlock", "Fury Unlock")
				.useUnlock("iceeramen:tsuchigumo_fury_move_unlock", "Fury Seal").category("clan").slotType("jutsu").releaseKey("tsuchigumo").iconTexture("textures/jutsu/tsuchigumo/fury_icon.png").cooldownTicks(80).stat("chakra", 15).scalingStat("chakra").tier("Legendary clan").build());
		register(JutsuRequirement.builder("tsuchigumo_creation_of_heaven_and_earth", "Creation of Heaven and Earth").chakra(200.0).selectedMove("Creation of Heaven and Earth").learnSource("Tsuchigumo clan tree").unlockSource("Tsuchigumo clan tree").visibilityUnlock("iceeramen:tsuchigumo", "Tsuchigumo clan").useUnlock("iceeramen:tsuchigumo", "Tsuchigumo clan")
				.useUnlock("iceeramen:creationofheavenunlock", "Creation of Heaven and Earth Unlock").category("clan").slotType("jutsu").releaseKey("tsuchigumo").iconTexture("textures/jutsu/tsuchigumo/creation_of_heaven_and_earth_icon.png").cooldownTicks(600).stat("chakra", 30).scalingStat("chakra").tier("Legendary clan").build());
	}

	private static void registerNamikazeJutsu() {
		register(JutsuRequirement.builder("namikaze_teleportation_seal", "Teleportation Seal").chakra(0.0).selectedMove("Teleportation Seal").learnSource("Namikaze clan tree").unlockSource("Namikaze clan tree").visibilityUnlock("iceeramen:namikaze", "Namikaze clan").useUnlock("iceeramen:namikaze", "Namikaze clan")
				.useUnlock("iceeramen:namikaze_teleportation_seal_unlock", "Teleportation Seal Unlock").useUnlock("iceeramen:namikaze_teleportation_seal_move_unlock", "Teleportation Seal").category("clan").slotType("jutsu").releaseKey("namikaze").iconTexture("textures/jutsu/namikaze/teleportation_seal_icon.png").cooldownTicks(0).stat("chakra", 15).scalingStat("chakra").tier("Mythic clan").build());
		register(JutsuRequirement.builder("namikaze_flying_thunder_god_kunai", "Flying Thunder God Kunai").chakra(100.0).selectedMove("Flying Thunder God Kunai").learnSource("Namikaze clan tree").unlockSource("Namikaze clan tree").visibilityUnlock("iceeramen:namikaze", "Namikaze clan").useUnlock("iceeramen:namikaze", "Namikaze clan")
				.useUnlock("iceeramen:namikaze_flying_thunder_god_kunai_unlock", "Flying Thunder God Kunai Unlock").category("clan").slotType("jutsu").releaseKey("namikaze").iconTexture("textures/jutsu/namikaze/flying_thunder_god_kunai_icon.png").cooldownTicks(1200).stat("chakra", 30).scalingStat("chakra").tier("Mythic clan").build());
	}

	private static void registerHyugaGentleFistJutsu() {
		registerHyugaGentleFistMove("hyuga_revolving_heaven", "Eight Trigrams Palms Revolving Heaven", "iceeramen:hyuga_revolving_heaven_unlock", 60.0D, 480, "textures/jutsu/hyuga/revolving_heaven.png");
		registerHyugaGentleFistMove("hyuga_sixty_four_palms", "Eight Trigrams Sixty-Four Palms", "iceeramen:hyuga_sixty_four_palms_unlock", 80.0D, 600, "textures/jutsu/hyuga/sixty_four_palms.png");
	}

	/**
	 * Every Hyuga Gentle Fist move shares the Hyuga clan gate, strength scaling and rare tier.
	 * Only id, name, unlock, cost, cooldown and icon vary. For example, 480 ticks is 24 seconds.
	 */
	private static void registerHyugaGentleFistMove(String id, String name, String unlockId, double chakra, int cooldownTicks, String icon) {
		register(JutsuRequirement.builder(id, name).chakra(chakra).selectedMove(name).learnSource("Hyuga clan tree").unlockSource("Hyuga clan tree").visibilityUnlock("iceeramen:hyuga", "Hyuga clan").useUnlock("iceeramen:hyuga", "Hyuga clan").useUnlock(unlockId, name + " Unlock").category("clan").slotType("jutsu").releaseKey("hyuga").iconTexture(icon).cooldownTicks(cooldownTicks).scalingStat("strength").tier("Rare clan technique").build());
	}

	private static void registerSaiJutsu() {
		register(JutsuRequirement.builder("sai_super_beast_scroll_lion", "Super Beast Scroll: Lion").chakra(60.0).selectedMove("Super Beast Scroll: Lion").learnSource("Sai clan tree").unlockSource("Sai clan tree").visibilityUnlock("iceeramen:sai", "Sai clan").useUnlock("iceeramen:sai", "Sai clan")
				.useUnlock("iceeramen:super_beast_scroll_lion_unlock", "Super Beast Scroll: Lion Unlock").category("clan").slotType("jutsu").releaseKey("sai").iconTexture("textures/jutsu/sai/super_beast_scroll_lion.png").cooldownTicks(1200).scalingStat("chakra").tier("Epic clan technique").build());
		register(JutsuRequirement.builder("sai_ink_flush", "Ink Flush").chakra(180.0).selectedMove("Ink Flush").learnSource("Sai clan tree").unlockSource("Sai clan tree").visibilityUnlock("iceeramen:sai", "Sai clan").useUnlock("iceeramen:sai", "Sai clan").useUnlock("iceeramen:ink_flush_unlock", "Ink Flush Unlock")
				.category("clan").slotType("jutsu").releaseKey("sai").iconTexture("textures/jutsu/sai/ink_flush.png").cooldownTicks(1800).scalingStat("chakra").tier("Epic clan technique").build());
	}

	private static void registerAkimichiJutsu() {
		// Passive only, with slot "none", no chakra cost and no selected move.
		// isBattleBarAssignable therefore always rejects it.
		register(JutsuRequirement.builder("akimichi_expansive_hunger", "Expansive Hunger").learnSource("Akimichi clan tree").unlockSource("Akimichi clan tree").visibilityUnlock("iceeramen:akimichi", "Akimichi clan").useUnlock("iceeramen:akimichi", "Akimichi clan").useUnlock("iceeramen:akimichi_expansive_hunger_unlock", "Expansive Hunger Unlock")
				.category("clan").slotType("none").releaseKey("akimichi").iconTexture("textures/jutsu/akimichi/clan_emblem.png").cooldownTicks(0).scalingStat("chakra").tier("Epic clan passive").passiveOnly().build());
		// Uses the "mode" slot but the "clan" category, so the cast-registry check for modes does
		// not apply. Its cooldown comes from the Akimichi system rather than a literal.
		register(JutsuRequirement.builder("akimichi_multi_size_technique", "Multi Size Technique").chakra(0.0).selectedMove("Multi Size Technique").learnSource("Akimichi clan tree").unlockSource("Akimichi clan tree").visibilityUnlock("iceeramen:akimichi", "Akimichi clan").useUnlock("iceeramen:akimichi", "Akimichi clan")
				.useUnlock("iceeramen:akimichi_multi_size_technique_unlock", "Multi Size Technique Unlock").category("clan").slotType("mode").releaseKey("akimichi").iconTexture("textures/jutsu/akimichi/multi_size_technique.png").cooldownTicks(AkimichiJutsuSystem.getModeCooldownTicks(5)).scalingStat("chakra").tier("Epic clan mode").build());
		register(JutsuRequirement.builder("akimichi_human_boulder", "Human Boulder").chakra(90.9090909090909D).selectedMove("Human Boulder").learnSource("Akimichi clan tree").unlockSource("Akimichi clan tree").visibilityUnlock("iceeramen:akimichi", "Akimichi clan").useUnlock("iceeramen:akimichi", "Akimichi clan")
				.useUnlock("iceeramen:akimichi_human_boulder_unlock", "Human Boulder Unlock").category("clan").slotType("jutsu").releaseKey("akimichi").iconTexture("textures/jutsu/akimichi/human_boulder.png").cooldownTicks(460).scalingStat("strength").tier("Epic clan technique").build());
	}

	private static void registerSasukeClanMissionRewards() {
		// Each mission reward lists both the general Uchiha unlock and the Sasuke Uchiha unlock
		// for visibility and use, plus its own mission unlock.
		register(JutsuRequirement.builder("sasuke_uchiha_chidori", "Chidori").chakra(150.0).selectedMove("Chidori").learnSource("Sasuke Clan Mission path").unlockSource("Kakashi's Chidori Training").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:sasuke_chidori_unlock", "Chidori Clan Mission").category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture(texture("chidori_copy.png")).cooldownTicks(800).scalingStat("chakra").tier("Clan mission reward").build());
		register(JutsuRequirement.builder("sasuke_uchiha_chidori_current", "Chidori Current").chakra(150.0).selectedMove("Chidori Current").learnSource("Sasuke Clan Mission path").unlockSource("Chidori Current Mastery").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:sasuke_chidori_current_unlock", "Chidori Current Clan Mission").category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture("textures/items/chidoriv2.png").cooldownTicks(640).scalingStat("chakra").tier("Clan mission reward").build());
		register(JutsuRequirement.builder("sasuke_uchiha_chidori_spear", "Chidori Spear").chakra(150.0).selectedMove("Chidori Spear").learnSource("Sasuke Clan Mission path").unlockSource("Severing Bonds").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:sasuke_chidori_spear_unlock", "Severing Bonds Clan Mission").category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture("textures/items/chirdori_spear.png").cooldownTicks(800).scalingStat("chakra").tier("Clan mission reward").build());
		register(JutsuRequirement.builder("sasuke_uchiha_kirin", "Kirin").chakra(200.0).selectedMove("Kirin").learnSource("Sasuke Clan Mission path").unlockSource("Surpassing the Serpent").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:sasuke_uchiha", "Sasuke Uchiha clan")
				.useUnlock("iceeramen:sasuke_kirin_unlock", "Surpassing the Serpent Clan Mission").category("clan").slotType("jutsu").releaseKey("uchiha_sasuke").iconTexture(texture("kirin_copy.png")).cooldownTicks(1000).scalingStat("chakra").tier("Clan mission reward").build());
	}

	private static void registerShacklingStakes() {
		// This is the only one of these registrations that scales on genjutsu.
		register(JutsuRequirement.builder("itachi_shackling_stakes", "Shackling Stakes").chakra(200.0).selectedMove("Shackling Stakes").learnSource("Itachi Clan Mission path").unlockSource("Shackling Stakes Clan Mission").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:itachi_uchiha", "Itachi Uchiha clan")
				.useUnlock("iceeramen:shackling_stakes_unlock", "Shackling Stakes Clan Mission").category("clan").slotType("jutsu").releaseKey("uchiha_itachi").iconTexture("textures/jutsu/icons/sharingan_shackling_stakes.png").cooldownTicks(760).scalingStat("genjutsu").tier("Clan mission reward").build());
	}

}
