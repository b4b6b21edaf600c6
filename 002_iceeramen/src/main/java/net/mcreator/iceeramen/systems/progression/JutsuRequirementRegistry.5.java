package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.jutsu.AnimalKind;
import net.mcreator.iceeramen.systems.jutsu.AsuraBalance;
import net.mcreator.iceeramen.systems.jutsu.ChibakuLifecycle;
import net.mcreator.iceeramen.systems.jutsu.KingOfHellLifecycle;
import net.mcreator.iceeramen.systems.jutsu.OuterPathRules;
import net.mcreator.iceeramen.systems.jutsu.SusanooWeaponRegistry;

/**
 * This registry holds the requirement entries: costs, unlock gates, slots, icons and cooldowns.
 * Visibility unlocks control whether an entry is shown, and use unlocks control whether it can be
 * cast.
 */
public final class JutsuRequirementRegistry {
	/**
	 * Visibility needs the Senju clan and the Hashirama branch, and use also needs the Wood Dragon
	 * unlock. At 20 ticks per second, the 1200-tick cooldown is 60 seconds.
	 */
	private static void registerHashiramaWoodDragon() {
		register(JutsuRequirement.builder("senju_wood_dragon", "Wood Dragon")
				.chakra(350.0).selectedMove("Wood Dragon")
				.learnSource("Hashirama Senju progression")
				.unlockSource("Deep Forest Emergence progression")
				.visibilityUnlock("iceeramen:senju", "Senju clan").visibilityUnlock("iceeramen:senju_hashirama_wood_branch", "Hashirama Senju branch")
				.useUnlock("iceeramen:senju", "Senju clan").useUnlock("iceeramen:senju_hashirama_wood_branch", "Hashirama Senju branch").useUnlock("iceeramen:wood_dragon_unlock", "Wood Dragon")
				.category("clan").slotType("jutsu").releaseKey("senju_hashirama_wood").iconTexture("textures/items/nature_icon_wood.png")
				.cooldownTicks(1200).scalingStat("chakra").tier("Clan branch").build());
	}

	/**
	 * The Rinnegan itself costs no chakra and occupies the dojutsu slot. Unlike the techniques
	 * below, even learning it requires the Rinnegan unlock.
	 */
	private static void registerRinneganPath() {
		register(JutsuRequirement.builder("rinnegan", "Rinnegan")
				.chakra(0.0)
				.learnSource("Uchiha and either Yamato or Hashirama Senju hybrid progression")
				.unlockSource("Own Uchiha and either Yamato or Hashirama Senju")
				.learnUnlock("iceeramen:rinnegan_unlock", "Rinnegan awakened through Uchiha and either Yamato or Hashirama Senju")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.category("clan").slotType("dojutsu").releaseKey("rinnegan").iconTexture("textures/items/rinnegan.png")
				.cooldownTicks(160).scalingStat("genjutsu").tier("Hybrid clan path")
				.build());

		// Every Rinnegan technique requires the base Rinnegan unlock plus its own unlock before it
		// can be used.
		register(JutsuRequirement.builder("rinnegan_universal_pull", "Universal Pull")
				.chakra(150.0).selectedMove("Universal Pull")
				.learnSource("Rinnegan progression")
				.unlockSource("Rinnegan progression")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock("iceeramen:rinnegan_universal_pull_unlock", "Universal Pull")
				.category("clan").slotType("jutsu").releaseKey("rinnegan").iconTexture(RinneganPathProgression.icon("rinnegan_almighty_pull.png"))
				.cooldownTicks(480).scalingStat("chakra").tier("Hybrid clan path").build());

		register(JutsuRequirement.builder("rinnegan_almighty_push", "Almighty Push")
				.chakra(250.0).selectedMove("Almighty Push")
				.learnSource("Rinnegan progression")
				.unlockSource("Rinnegan progression")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock("iceeramen:rinnegan_almighty_push_unlock", "Almighty Push")
				.category("clan").slotType("jutsu").releaseKey("rinnegan").iconTexture(RinneganPathProgression.icon("rinnegan_almighty_push.png"))
				.cooldownTicks(1600).scalingStat("chakra").tier("Hybrid clan path").build());

		// Path techniques additionally require their path unlock, for example Preta Path, for both
		// visibility and use. The release key names the path rather than plain "rinnegan".
		register(JutsuRequirement.builder("rinnegan_chakra_absorption", "Chakra Absorption")
				.chakra(50.0).selectedMove("Chakra Absorption")
				.learnSource("Preta Path progression")
				.unlockSource("Preta Path progression")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock("iceeramen:rinnegan_preta_path", "Preta Path")
				.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock("iceeramen:rinnegan_preta_path", "Preta Path")
				.useUnlock("iceeramen:rinnegan_chakra_absorption_unlock", "Chakra Absorption")
				.category("clan").slotType("jutsu").releaseKey("rinnegan_preta_path").iconTexture(RinneganPathProgression.icon("chakra_absorbtion_rinnegan.png"))
				.cooldownTicks(900).scalingStat("chakra").tier("Preta Path").build());

		register(JutsuRequirement.builder("rinnegan_soul_removal", "Soul Removal")
				.chakra(200.0).selectedMove("Soul Removal")
				.learnSource("Human Path progression")
				.unlockSource("Human Path progression")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock("iceeramen:rinnegan_human_path", "Human Path")
				.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock("iceeramen:rinnegan_human_path", "Human Path")
				.useUnlock("iceeramen:rinnegan_soul_removal_unlock", "Soul Removal")
				.category("clan").slotType("jutsu").releaseKey("rinnegan_human_path").iconTexture(RinneganPathProgression.icon("soul_removal_rinnegan.png"))
				.cooldownTicks(1800).scalingStat("chakra").tier("Human Path").build());
		// Tengai Shinsei passes the Rinnegan unlock as owner, so it gets no extra path unlock and
		// keeps the plain "rinnegan" release key.
		registerRinneganGravityTechnique("rinnegan_tengai_shinsei", "Tengai Shinsei", "rinnegan", "iceeramen:rinnegan_unlock",
				RinneganPathProgression.icon("tengai_shinsei_rinnegan.png"));

		for (RinneganPathProgression.PathDefinition path : RinneganPathProgression.getPaths()) {
			for (RinneganPathProgression.AbilityDefinition ability : path.getAbilities()) {
				// These abilities were registered individually above.
				if ("rinnegan_universal_pull".equals(ability.getId())
						|| "rinnegan_almighty_push".equals(ability.getId())
						|| "rinnegan_chakra_absorption".equals(ability.getId())
						|| "rinnegan_soul_removal".equals(ability.getId())) {
					continue;
				}
				// This technique is matched before the Outer Path rules, so its fixed 1500 chakra
				// and 12000-tick cooldown apply instead of OuterPathRules values.
				if ("rinnegan_six_paths_technique".equals(ability.getId())) {
					register(JutsuRequirement.builder(ability.getId(), ability.getDisplayName())
							.chakra(1500.0).selectedMove(ability.getDisplayName())
							.learnSource("Outer Path progression")
							.unlockSource("Outer Path progression")
							.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock(path.getUnlockId(), path.getDisplayName())
							.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock(path.getUnlockId(), path.getDisplayName()).useUnlock(ability.getUnlockId(), ability.getDisplayName())
							.category("clan").slotType("jutsu").releaseKey(path.getId()).iconTexture(ability.getIconTexturePath())
							.cooldownTicks(12000).scalingStat("chakra").tier("Outer Path").build());
					continue;
				}
				// Chibaku Tensei takes the shared gravity setup, so its own unlock is the derived
				// "iceeramen:<id>_unlock" rather than ability.getUnlockId(). Because its owner is
				// the path unlock, it also needs the Deva Path unlock.
				if ("rinnegan_chibaku_tensei".equals(ability.getId())) {
					registerRinneganGravityTechnique(ability.getId(), ability.getDisplayName(), path.getId(),
							path.getUnlockId(), ability.getIconTexturePath());
					continue;
				}
				// The checks run in a fixed order: Naraka, Animal, Outer Path, Asura. The first
				// match registers the ability and skips the rest. Reordering them changes which
				// cost and cooldown apply to an id that more than one check accepts.
				KingOfHellLifecycle.Variant naraka = KingOfHellLifecycle.Variant.forId(ability.getId());
				if (naraka != null) {
					register(JutsuRequirement.builder(ability.getId(), ability.getDisplayName())
							.chakra(naraka.chakra).selectedMove(ability.getDisplayName())
							.learnSource("Naraka Path progression")
							.unlockSource("Naraka Path progression")
							.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock(path.getUnlockId(), "Naraka Path")
							.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock(path.getUnlockId(), "Naraka Path").useUnlock(ability.getUnlockId(), ability.getDisplayName())
							.category("clan").slotType("jutsu").releaseKey(path.getId()).iconTexture(ability.getIconTexturePath())
							.cooldownTicks(naraka.cooldown).scalingStat("chakra").tier("Rinnegan path").build());
					continue;
				}
				AnimalKind animal = AnimalKind.forId(ability.getId());
				if (animal != null) {
					register(JutsuRequirement.builder(ability.getId(), ability.getDisplayName())
							.chakra(100.0).selectedMove(ability.getDisplayName())
							.learnSource("Animal Path progression")
							.unlockSource("Animal Path progression")
							.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock(path.getUnlockId(), "Animal Path")
							.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock(path.getUnlockId(), "Animal Path").useUnlock(ability.getUnlockId(), ability.getDisplayName())
							.category("clan").slotType("jutsu").releaseKey(path.getId()).iconTexture(ability.getIconTexturePath())
							.cooldownTicks(animal.cooldown).scalingStat("chakra").tier("Rinnegan path").build());
					continue;
				}
				if (OuterPathRules.ability(ability.getId())) {
					register(JutsuRequirement.builder(ability.getId(), ability.getDisplayName())
							.chakra(OuterPathRules.cost(ability.getId())).selectedMove(ability.getDisplayName())
							.learnSource("Outer Path progression")
							.unlockSource("Outer Path progression")
							.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock(path.getUnlockId(), "Outer Path")
							.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock(path.getUnlockId(), "Outer Path").useUnlock(ability.getUnlockId(), ability.getDisplayName())
							.category("clan").slotType("jutsu").releaseKey(path.getId()).iconTexture(ability.getIconTexturePath())
							.cooldownTicks(OuterPathRules.cooldown(ability.getId())).scalingStat("chakra").tier("Rinnegan path").build());
					continue;
				}
				if (AsuraBalance.isAbility(ability.getId())) {
					register(JutsuRequirement.builder(ability.getId(), ability.getDisplayName())
							.chakra(AsuraBalance.cost(ability.getId())).selectedMove(ability.getDisplayName())
							.learnSource("Asura Path progression")
							.unlockSource("Asura Path progression")
							.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan").visibilityUnlock(path.getUnlockId(), "Asura Path")
							.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan").useUnlock(path.getUnlockId(), "Asura Path").useUnlock(ability.getUnlockId(), ability.getDisplayName())
							.category("clan").slotType("rinnegan_asura_mode".equals(ability.getId()) ? "mode" : "jutsu")
							.releaseKey(path.getId()).iconTexture(ability.getIconTexturePath())
							.cooldownTicks(AsuraBalance.cooldown(ability.getId())).scalingStat("chakra").tier("Rinnegan path").build());
					continue;
				}
				// Any ability that no check above claims is still registered, as a zero-cost
				// placeholder, so every path ability has an entry.
				registerRinneganPlaceholder(ability.getId(), ability.getDisplayName(), path.getId(), path.getUnlockId(), ability.getIconTexturePath());
			}
		}
	}

	private static void registerRinneganGravityTechnique(String id, String displayName, String releaseKey, String ownerUnlock, String iconTexture) {
		JutsuRequirement.Builder builder = JutsuRequirement.builder(id, displayName)
				.chakra(ChibakuLifecycle.cost(id)).selectedMove(displayName)
				.learnSource("Rinnegan progression")
				.unlockSource("Rinnegan progression")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock("iceeramen:" + id + "_unlock", displayName)
				.category("clan").slotType("jutsu").releaseKey(releaseKey).iconTexture(iconTexture)
				.cooldownTicks(ChibakuLifecycle.cooldown(id)).scalingStat("chakra").tier("Rinnegan path");
		// The Rinnegan unlock is already required above, so adding it again would only duplicate
		// it. Any other owner unlock is labelled "Deva Path" whatever path it belongs to.
		if (!"iceeramen:rinnegan_unlock".equals(ownerUnlock)) {
			builder.visibilityUnlock(ownerUnlock, "Deva Path").useUnlock(ownerUnlock, "Deva Path");
		}
		register(builder.build());
	}

	/**
	 * Placeholders cost no chakra, have no cooldown and no scaling stat, and are flagged
	 * placeholder(). They are still gated by the Rinnegan, the owning path and a derived
	 * per-ability unlock.
	 */
	private static void registerRinneganPlaceholder(String id, String displayName, String releaseKey, String ownerUnlock, String iconTexture) {
		register(JutsuRequirement.builder(id, displayName)
				.chakra(0.0).selectedMove(displayName)
				.learnSource("Rinnegan progression — work in progress")
				.unlockSource("Work in progress")
				.visibilityUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.visibilityUnlock(ownerUnlock, "Required Rinnegan path")
				.useUnlock("iceeramen:rinnegan_unlock", "Rinnegan")
				.useUnlock(ownerUnlock, "Required Rinnegan path")
				.useUnlock("iceeramen:" + id + "_unlock", displayName)
				.category("clan").slotType("jutsu").releaseKey(releaseKey).iconTexture(iconTexture)
				.cooldownTicks(0).tier("Rinnegan path — work in progress").placeholder().build());
	}

	/**
	 * Stages are visible to Uchiha with the Mangekyo Sharingan. Using one also needs Susanoo
	 * Awakened and the stage's own unlock.
	 */
	private static void registerSusanooStage(String id, String displayName, int level, int genjutsu, int chakra) {
		JutsuRequirement.Builder builder = JutsuRequirement.builder(id, displayName)
				.chakra(chakra).selectedMove(displayName)
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:mangekyo_sharingan_unlocked", "Mangekyo Sharingan")
				.useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:mangekyo_sharingan_unlocked", "Mangekyo Sharingan")
				.useUnlock("iceeramen:susanoo_awakened", "Susanoo Awakened").useUnlock(getSusanooUnlockId(id), displayName + " Unlock")
				.category("clan").slotType("jutsu").releaseKey("uchiha_susanoo").iconTexture(getSusanooIconTexture(id)).cooldownTicks(9600)
				.level(level).stat("genjutsu", genjutsu).scalingStat("genjutsu").tier("Clan branch");
		// Stages 4 and 5 additionally require the Eternal Mangekyo Sharingan.
		if ("susanoo_stage_4".equals(id) || "susanoo_stage_5".equals(id)) {
			builder.useUnlock("iceeramen:eternal_mangekyo_sharingan_unlock", "Eternal Mangekyo Sharingan");
		}
		register(builder.build());
	}

	/**
	 * The Susanoo stage entry for the tier must be registered before this runs, because its
	 * display name is read back through get(stageId).
	 */
	private static void registerSusanooWeaponSlot(int weaponStage, int chakra, boolean placeholder) {
		String id = SusanooWeaponRegistry.requirementId(weaponStage);
		// Weapon stage 6 (Yasaka Beads) is tied to the stage 3 Susanoo.
		int tier = weaponStage == 6 ? 3 : weaponStage;
		String stageId = "susanoo_stage_" + tier;
		String label = weaponStage == 6 ? "Yasaka Beads" : "Susanoo Weapon Stage " + weaponStage;
		JutsuRequirement.Builder builder = JutsuRequirement.builder(id, label)
				.chakra(chakra).selectedMove(label)
				.learnSource("Susanoo Weaponry")
				.unlockSource(label + " Unlock")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan")
				.visibilityUnlock(getSusanooUnlockId(stageId), get(stageId).getDisplayName())
				.useUnlock("iceeramen:uchiha", "Uchiha clan")
				.useUnlock(getSusanooUnlockId(stageId), get(stageId).getDisplayName())
				.useUnlock(SusanooWeaponRegistry.unlockId(weaponStage), label + " Unlock")
				.category("clan").slotType("jutsu").releaseKey("uchiha_susanoo_weapon")
				.iconTexture(getSusanooIconTexture(stageId)).cooldownTicks(tier == 3 ? 800 : 0)
				.scalingStat("genjutsu").tier("Susanoo Weaponry");
		if (placeholder) builder.placeholder();
		register(builder.build());
	}

	/**
	 * Visibility hinges on the stage 1 (Ribcage) unlock, while use also needs the Mangekyo
	 * Sharingan and Susanoo Awakened. The values are level 55 and genjutsu 10.
	 */
	private static void registerSusanooAction() {
		register(JutsuRequirement.builder("susanoo", "Susanoo")
				.chakra(100.0).selectedMove("Susanoo")
				.visibilityUnlock("iceeramen:uchiha", "Uchiha clan").visibilityUnlock("iceeramen:susanoo_stage_1_unlock", "Susanoo Ribcage Unlock")
				.useUnlock("iceeramen:uchiha", "Uchiha clan").useUnlock("iceeramen:mangekyo_sharingan_unlocked", "Mangekyo Sharingan")
				.useUnlock("iceeramen:susanoo_awakened", "Susanoo Awakened").useUnlock("iceeramen:susanoo_stage_1_unlock", "Susanoo Ribcage Unlock")
				.category("clan").slotType("jutsu").releaseKey("uchiha_susanoo").iconTexture(getSusanooIconTexture("susanoo_stage_1")).cooldownTicks(9600)
				.level(55).stat("genjutsu", 10).scalingStat("genjutsu").tier("Clan branch")
				.build());
	}

	/**
	 * Every tailed beast stage is gated on the stage 1 unlock for both visibility and use. Only
	 * the icon and cooldown vary by id.
	 */
	private static void registerTailedBeastStage(String id, String displayName, int level, int tailedBeastLink) {
		register(JutsuRequirement.builder(id, displayName)
				.chakra(500.0).selectedMove(displayName)
				.learnSource("Server lore assignment").unlockSource("Tailed Beasts are assigned through server lore this season.")
				.visibilityUnlock("iceeramen:tailed_beast_stage_1_unlock", "Lore-assigned Tailed Beast")
				.useUnlock("iceeramen:tailed_beast_stage_1_unlock", "Lore-assigned Tailed Beast")
				.category("mode").slotType("mode")
				.releaseKey("tailed_beast")
				.iconTexture(getTailedBeastIconTexture(id))
				.cooldownTicks(getTailedBeastCooldownTicks(id)).scalingStat("chakra").tier("Modes and elite dojutsu")
				.build());
	}

	/**
	 * Gates 1 to 8 map to their unlock ids. Any other number gets an empty id.
	 */
	private static String getGateUnlockId(int gate) {
		switch (gate) {
			case 1: return "iceeramen:gate_of_opening_unlock";
			case 2: return "iceeramen:gate_of_healing_unlock";
			case 3: return "iceeramen:gate_of_life_unlock";
			case 4: return "iceeramen:gate_of_pain_unlock";
			case 5: return "iceeramen:gate_of_limit_unlock";
			case 6: return "iceeramen:gate_of_view_unlock";
			case 7: return "iceeramen:gate_of_wonder_unlock";
			case 8: return "iceeramen:gate_of_death_unlock";
			default: return "";
		}
	}

	private static String getGateUnlockLabel(int gate) {
		// Index 0 is blank so that the gate number indexes the array directly. Gate 0 and
		// out-of-range numbers fall back to the generic "Gate Unlock".
		String[] labels = {"", "Gate of Opening Unlock", "Gate of Healing Unlock", "Gate of Life Unlock", "Gate of Pain Unlock", "Gate of Limit Unlock", "Gate of View Unlock", "Gate of Wonder Unlock", "Gate of Death Unlock"};
		return gate > 0 && gate < labels.length ? labels[gate] : "Gate Unlock";
	}
}
