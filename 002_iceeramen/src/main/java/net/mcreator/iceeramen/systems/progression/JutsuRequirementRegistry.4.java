package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.kage.KageClanId;
import net.mcreator.iceeramen.systems.kage.KageClanProgression;

/*
 * Builds and registers jutsu requirement entries for the Kakashi, Obito, Sage Mode, Tenseigan, Kage, and Senju progressions.
 */
public final class JutsuRequirementRegistry {

	/**
	 * Each Kakashi entry lists the Uchiha clan and the Kakashi branch under both visibility and
	 * use, then adds its own per-jutsu use unlock. Only the two dojutsu carry a genjutsu stat (15,
	 * then 30). Copy and Kamui set a scaling stat alone.
	 */
	private static void registerKakashiBranch() {
		register(JutsuRequirement.builder("uchiha_kakashi_sharingan", "Kakashi Sharingan").chakra(0).learnSource("Kakashi Uchiha branch").unlockSource("Kakashi Uchiha branch").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha_kakashi_sharingan_unlock", "Kakashi Sharingan").category("clan").slotType("dojutsu").releaseKey("uchiha_kakashi").iconTexture(texture("baseshariitem_copy.png")).cooldownTicks(160).stat("genjutsu", 15).scalingStat("genjutsu").tier("Clan branch").build());
		// Copy and Long Range Kamui set selectedMove and use slot type "jutsu"; the Sharingan and
		// Mangekyo entries use "dojutsu" and set no selected move.
		register(JutsuRequirement.builder("uchiha_kakashi_copy", "Sharingan Copy").chakra(0).selectedMove("Sharingan Copy").learnSource("Kakashi Uchiha tree").unlockSource("Kakashi Uchiha tree").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha_kakashi_copy_unlock", "Sharingan Copy Unlock").category("clan").slotType("jutsu").releaseKey("uchiha_kakashi").iconTexture("textures/jutsu/kakashi/sharingan_copy.png").cooldownTicks(600).scalingStat("genjutsu").tier("Mythic clan technique").build());
		register(JutsuRequirement.builder("uchiha_kakashi_mangekyo", "Kakashi Mangekyo Sharingan").chakra(0).learnSource("Kakashi Uchiha tree").unlockSource("Kakashi Uchiha tree").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha_kakashi_mangekyo_unlock", "Kakashi Mangekyo Sharingan").category("clan").slotType("dojutsu").releaseKey("uchiha_kakashi").iconTexture("textures/jutsu/kakashi/mangekyo_sharingan.png").cooldownTicks(240).stat("genjutsu", 30).scalingStat("genjutsu").tier("Clan branch").build());
		register(JutsuRequirement.builder("uchiha_kakashi_kamui", "Long Range Kamui").chakra(350).selectedMove("Long Range Kamui").learnSource("Kakashi Uchiha tree").unlockSource("Kakashi Uchiha tree").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha_kakashi_kamui_unlock", "Long Range Kamui Unlock").category("clan").slotType("jutsu").releaseKey("uchiha_kakashi").iconTexture("textures/jutsu/kakashi/kamui_long_range.png").cooldownTicks(1800).scalingStat("genjutsu").tier("Mythic clan technique").build());
	}

	/**
	 * This is the only entry gated on both the Obito and the Kakashi branches. Its use list holds
	 * both Mangekyo unlocks as well as its own combo unlock, and it has its own release key,
	 * "uchiha_kakashi_obito".
	 */
	private static void registerKakashiObitoCombo() {
		register(JutsuRequirement.builder("uchiha_kakashi_obito_mangekyo", "Kakashi/Obito Combo").chakra(0).learnSource("Kakashi and Obito Uchiha branches").unlockSource("Awakening both Kakashi and Obito Mangekyo").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").visibilityUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha_kakashi_branch", "Kakashi Uchiha branch").useUnlock("iceeramen:uchiha_obito_mangekyo_unlock", "Obito Mangekyo Sharingan").useUnlock("iceeramen:uchiha_kakashi_mangekyo_unlock", "Kakashi Mangekyo Sharingan").useUnlock("iceeramen:uchiha_kakashi_obito_combo_unlock", "Kakashi/Obito Combo").category("clan").slotType("dojutsu").releaseKey("uchiha_kakashi_obito").iconTexture("textures/jutsu/kakashi_obito/combo_mangekyo.png").cooldownTicks(240).stat("genjutsu", 30).scalingStat("genjutsu").tier("Clan branch").build());
	}

	/**
	 * These mirror the Kakashi entries under the Obito branch. The base Sharingan and Mangekyo
	 * match Kakashi's cooldowns and genjutsu stats (160/15 and 240/30 ticks/stat).
	 */
	private static void registerObitoBranchDojutsu() {
		register(JutsuRequirement.builder("uchiha_obito_sharingan", "Obito Sharingan").chakra(0).learnSource("Obito Uchiha branch").unlockSource("Obito Uchiha branch").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha_obito_sharingan_unlock", "Obito Sharingan").category("clan").slotType("dojutsu").releaseKey("uchiha_obito").iconTexture(texture("baseshariitem_copy.png")).cooldownTicks(160).stat("genjutsu", 15).scalingStat("genjutsu").tier("Clan branch").build());
		register(JutsuRequirement.builder("uchiha_obito_mangekyo", "Obito Mangekyo Sharingan").chakra(0).learnSource("Obito Uchiha tree").unlockSource("Obito Uchiha tree").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha_obito_mangekyo_unlock", "Obito Mangekyo Sharingan").category("clan").slotType("dojutsu").releaseKey("uchiha_obito").iconTexture("textures/jutsu/obito/mangekyo_sharingan.png").cooldownTicks(240).stat("genjutsu", 30).scalingStat("genjutsu").tier("Clan branch").build());
		register(JutsuRequirement.builder("uchiha_obito_kamui_intangibility", "Kamui Intangibility").chakra(120).selectedMove("Kamui Intangibility").learnSource("Obito Uchiha tree").unlockSource("Obito Uchiha tree").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha_obito_kamui_intangibility_unlock", "Kamui Intangibility Unlock").category("clan").slotType("jutsu").releaseKey("uchiha_obito").iconTexture("textures/jutsu/obito/kamui_intangibility.png").cooldownTicks(600).scalingStat("genjutsu").tier("Mythic clan technique").build());
		// At 2400 ticks (120 s at Minecraft's 20 ticks per second), teleportation has the longest
		// cooldown in the Uchiha entries.
		register(JutsuRequirement.builder("uchiha_obito_kamui_teleportation", "Kamui Teleportation").chakra(300).selectedMove("Kamui Teleportation").learnSource("Obito Uchiha tree").unlockSource("Obito Uchiha tree").visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:uchiha_obito_branch", "Obito Uchiha branch").useUnlock("iceeramen:uchiha_obito_kamui_teleportation_unlock", "Kamui Teleportation Unlock").category("clan").slotType("jutsu").releaseKey("uchiha_obito").iconTexture("textures/jutsu/obito/kamui_teleportation.png").cooldownTicks(2400).scalingStat("genjutsu").tier("Mythic clan technique").build());
	}

	/**
	 * The source strings mark these as unobtainable and kept for legacy saves. Unlike the other
	 * entries, each gates visibility and use on one caller-supplied unlock, with no clan or branch
	 * requirement.
	 */
	private static void registerDormantSageMode(String id, String displayName, String unlock, String unlockLabel, String iconTexture) {
		register(JutsuRequirement.builder(id, displayName).chakra(0).learnSource("Dormant legacy Sage Mode; not currently obtainable").unlockSource("Unavailable; retained only for legacy save compatibility").visibilityUnlock(unlock, unlockLabel).useUnlock(unlock, unlockLabel).category("mode").slotType("mode").releaseKey("sage").iconTexture(iconTexture).cooldownTicks(4800).scalingStat("chakra").tier("Modes and elite dojutsu").build());
	}

	/**
	 * The id "iceeramen:tenseigan_chakra_mode_unlock" also appears as the learn, visibility and
	 * use unlock of every rebirth jutsu below. Renaming it here means changing it there too.
	 */
	private static void registerTenseiganChakraMode() {
		register(JutsuRequirement.builder("tenseigan_chakra_mode", "Tenseigan Chakra Mode").chakra(0).learnSource("Ten lifetime Hyuga clan-roll awards").unlockSource("Award Hyuga from clan rolls ten times").visibilityUnlock("iceeramen:byakugan_evolved", "Tenseigan").useUnlock("iceeramen:byakugan_evolved", "Tenseigan").useUnlock("iceeramen:tenseigan_chakra_mode_unlock", "Ten Hyuga Rolls").category("mode").slotType("mode").releaseKey("tenseigan").iconTexture("textures/items/tenseiganchakramode.png").cooldownTicks(4800).scalingStat("chakra").tier("Modes and elite dojutsu").build());
	}

	/**
	 * Each Kage clan gets exactly one passive and one active. The Raikage active is the only one
	 * registered with slot type "mode", and its 4800-tick cooldown matches the other modes in this
	 * file.
	 */
	private static void registerKageClanRequirements() {
		registerKagePassive(KageClanId.HOKAGE, "kage_will_of_fire", "Will of Fire");
		registerKageJutsu(KageClanId.HOKAGE, "kage_purple_lightning_cutter", "Purple Lightning Cutter", 150.0D, 800, "jutsu");
		registerKagePassive(KageClanId.KAZEKAGE, "kage_heart_of_the_desert", "Heart of the Desert");
		registerKageJutsu(KageClanId.KAZEKAGE, "kage_desert_suspension", "Desert Suspension", 0.0D, 1000, "jutsu");
		registerKagePassive(KageClanId.MIZUKAGE, "kage_blood_emperor", "Blood Emperor");
		registerKageJutsu(KageClanId.MIZUKAGE, "kage_water_mirror", "Water Release: Water Mirror", 150.0D, 1200, "jutsu");
		registerKagePassive(KageClanId.RAIKAGE, "kage_king_of_the_sky", "King of the Sky");
		registerKageJutsu(KageClanId.RAIKAGE, "kage_lightning_chakra_mode", "Lightning Release: Lightning Chakra Mode", 0.0D, 4800, "mode");
		registerKagePassive(KageClanId.TSUCHIKAGE, "kage_the_fence_sitter", "The Fence Sitter");
		registerKageJutsu(KageClanId.TSUCHIKAGE, "kage_earth_release_boulder_jutsu", "Earth Release: Boulder Jutsu", 100.0D, 800, "jutsu");
	}

	/**
	 * Passives never call chakra(), so their cost is whatever the builder defaults to. They use
	 * slot "none", cooldown 0 and passiveOnly().
	 */
	private static void registerKagePassive(KageClanId clan, String id, String displayName) {
		// The per-node unlock comes from KageClanProgression.unlockId(id), so changing a passive's
		// id also changes the unlock it waits for.
		register(JutsuRequirement.builder(id, displayName).learnSource(clan.getTitle() + " progression").unlockSource(displayName + " progression node").visibilityUnlock(clan.getAccessUnlockId(), clan.getTitle() + " title").useUnlock(clan.getAccessUnlockId(), clan.getTitle() + " title").useUnlock(KageClanProgression.unlockId(id), displayName).category("kage_clan").slotType("none").releaseKey(clan.getId()).iconTexture(clan.getIconTexture()).cooldownTicks(0).scalingStat("chakra").tier("Kage passive").passiveOnly().build());
	}

	/**
	 * The cooldown is in ticks; for example, 800 gives 40 s at 20 ticks per second. The chakra
	 * cost is a double so rebirth-style fractional costs fit the same builder call.
	 */
	private static void registerKageJutsu(KageClanId clan, String id, String displayName, double chakra, int cooldown, String slotType) {
		register(JutsuRequirement.builder(id, displayName).chakra(chakra).selectedMove(displayName).learnSource(clan.getTitle() + " progression").unlockSource(displayName + " progression node").visibilityUnlock(clan.getAccessUnlockId(), clan.getTitle() + " title").useUnlock(clan.getAccessUnlockId(), clan.getTitle() + " title").useUnlock(KageClanProgression.unlockId(id), displayName).category("kage_clan").slotType(slotType).releaseKey(clan.getId()).iconTexture(clan.getIconTexture()).cooldownTicks(cooldown).scalingStat("chakra").tier("Kage ability").build());
	}

	private static void registerTenseiganRebirthJutsus() {
		registerTenseiganRebirthJutsu("tenseigan_rebirth_barrage", "Rebirth Barrage", 50.0D, 600, "iceeramen:tenseigan_rebirth_barrage_unlock");
		registerTenseiganRebirthJutsu("tenseigan_silver_wheel_rebirth", "Silver Wheel Rebirth", 100.0D, 200, "iceeramen:tenseigan_silver_wheel_rebirth_unlock");
		// 27.27272727272727 equals 300/11 at double precision.
		registerTenseiganRebirthJutsu("tenseigan_golden_wheel_rebirth", "Golden Wheel Rebirth", 27.27272727272727D, 800, "iceeramen:tenseigan_golden_wheel_rebirth_unlock");
	}

	/**
	 * The parameter name marks the chakra value as a one-second cost. These are the only entries
	 * here with a learnUnlock, tied to Tenseigan Chakra Mode.
	 */
	private static void registerTenseiganRebirthJutsu(String requirementId, String displayName, double oneSecondChakraCost, int cooldownTicks, String abilityUnlockId) {
		// The icon path is built from sanitize(displayName), so renaming a rebirth jutsu changes
		// the texture file it looks for.
		register(JutsuRequirement.builder(requirementId, displayName).chakra(oneSecondChakraCost).selectedMove(displayName).learnSource("Tenseigan Chakra Mode progression").unlockSource(displayName + " progression node").learnUnlock("iceeramen:tenseigan_chakra_mode_unlock", "Tenseigan Chakra Mode").visibilityUnlock("iceeramen:byakugan_evolved", "Tenseigan").visibilityUnlock("iceeramen:tenseigan_chakra_mode_unlock", "Tenseigan Chakra Mode").useUnlock("iceeramen:byakugan_evolved", "Tenseigan").useUnlock("iceeramen:tenseigan_chakra_mode_unlock", "Tenseigan Chakra Mode").useUnlock(abilityUnlockId, displayName).category("clan").slotType("jutsu").releaseKey("tenseigan").iconTexture("textures/jutsu/icons/tcm_" + sanitize(displayName) + ".png").cooldownTicks(cooldownTicks).scalingStat("chakra").tier("Tenseigan Chakra Mode").build());
	}

	/**
	 * Both Yamato actives share release key "senju_wood" and require the Senju clan and the
	 * "senju_wood_branch" unlock. They differ only in chakra (125 vs 60) and their own unlock.
	 */
	private static void registerSenjuWoodArmExtension() {
		register(JutsuRequirement.builder("wood_arm_extension", "Wood Arm Extension").chakra(125).selectedMove("Wood Arm Extension").learnSource("Yamato Senju progression").unlockSource("Yamato Senju branch").visibilityUnlock("iceeramen:senju", "Senju clan").visibilityUnlock("iceeramen:senju_wood_branch", "Yamato Senju branch").useUnlock("iceeramen:senju", "Senju clan").useUnlock("iceeramen:senju_wood_branch", "Yamato Senju branch").useUnlock("iceeramen:wood_arm_extension_unlock", "Wood Arm Extension").category("clan").slotType("jutsu").releaseKey("senju_wood").iconTexture("textures/jutsu/icons/wood_arm_extension.png").cooldownTicks(800).scalingStat("chakra").tier("Clan branch").build());
	}

	private static void registerYamatoWoodLockingWall() {
		register(JutsuRequirement.builder("wood_locking_wall", "Wood Locking Wall").chakra(60).selectedMove("Wood Locking Wall").learnSource("Yamato Senju progression").unlockSource("Yamato Senju branch").visibilityUnlock("iceeramen:senju", "Senju clan").visibilityUnlock("iceeramen:senju_wood_branch", "Yamato Senju branch").useUnlock("iceeramen:senju", "Senju clan").useUnlock("iceeramen:senju_wood_branch", "Yamato Senju branch").useUnlock("iceeramen:wood_locking_wall_unlock", "Wood Locking Wall").category("clan").slotType("jutsu").releaseKey("senju_wood").iconTexture("textures/jutsu/icons/wood_locking_wall.png").cooldownTicks(800).scalingStat("chakra").tier("Clan branch").build());
	}

	/**
	 * Unlike the Yamato actives, this passive is gated on the wood branch alone, with no
	 * "iceeramen:senju" clan unlock. It keeps a 1200-tick cooldown even though the Kage passives
	 * use 0.
	 */
	private static void registerYamatoWoodClonePassive() {
		register(JutsuRequirement.builder("yamato_wood_clone_passive", "Wood Clone").learnSource("Second finalized Yamato clan roll").unlockSource("Roll Yamato twice").visibilityUnlock("iceeramen:senju_wood_branch", "Yamato Senju branch").useUnlock("iceeramen:senju_wood_branch", "Yamato Senju branch").useUnlock("iceeramen:yamato_wood_clone_passive_unlock", "Wood Clone passive").category("clan").slotType("none").releaseKey("senju_wood").iconTexture("textures/jutsu/icons/wood_clone_passive.png").cooldownTicks(1200).scalingStat("chakra").tier("Clan passive").passiveOnly().build());
	}

	/**
	 * Hashirama uses its own branch unlock and release key, "senju_hashirama_wood", so it is
	 * tracked apart from the Yamato entries even though it also requires the Senju clan.
	 */
	private static void registerDeepForestEmergence() {
		register(JutsuRequirement.builder("deep_forest_emergence", "Deep Forest Emergence").chakra(350).selectedMove("Deep Forest Emergence").learnSource("Hashirama Senju progression").unlockSource("Hashirama Senju branch").visibilityUnlock("iceeramen:senju", "Senju clan").visibilityUnlock("iceeramen:senju_hashirama_wood_branch", "Hashirama Senju branch").useUnlock("iceeramen:senju", "Senju clan").useUnlock("iceeramen:senju_hashirama_wood_branch", "Hashirama Senju branch").useUnlock("iceeramen:deep_forest_emergence_unlock", "Deep Forest Emergence").category("clan").slotType("jutsu").releaseKey("senju_hashirama_wood").iconTexture("textures/jutsu/icons/wood_deep_forest_emergence.png").cooldownTicks(1800).scalingStat("chakra").tier("Clan branch").build());
	}

}
