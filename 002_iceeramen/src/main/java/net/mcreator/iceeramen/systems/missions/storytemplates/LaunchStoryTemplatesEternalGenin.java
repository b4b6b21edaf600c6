/*
 * Registers eleven story templates covering Leaf taijutsu masters, Mist swordsmen and Leaf genin,
 * and hands each built template to the caller's consumer in the order templateIds reports. There
 * is no skin root or helper here: every template starts from LaunchStoryTemplatesOther.story. All
 * but Might Duy take their combat profile from the five-argument
 * LaunchStoryTemplatesOther.profile. Might Duy builds its profile inline so it can add settings
 * those calls do not pass.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

/** Leaf and Mist story templates: strong-fist masters, Mist swordsmen and Leaf genin. */
public final class LaunchStoryTemplatesEternalGenin {
	/** Template ids. */
	public static final String MIGHT_DUY = "story_might_duy";
	public static final String FUGUKI = "story_fuguki";
	public static final String JININ = "story_jinin";
	public static final String KUSHIMARU = "story_kushimaru";
	public static final String JUZO = "story_juzo";
	public static final String SHIBUKI_WIELDER = "story_shibuki_swordsman";
	public static final String HIRAMEKAREI_WIELDER = "story_hiramekarei_swordsman";
	public static final String EBISU = "story_ebisu";
	public static final String GENMA = "story_genma";
	public static final String ACADEMY_PROCTOR = "story_academy_proctor";
	public static final String MIGHT_GUY_WAR = "story_might_guy_war";

	/** Every id this file registers. */
	private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(
			MIGHT_DUY, FUGUKI, JININ, KUSHIMARU, JUZO, SHIBUKI_WIELDER,
			HIRAMEKAREI_WIELDER, EBISU, GENMA, ACADEMY_PROCTOR, MIGHT_GUY_WAR));

	private LaunchStoryTemplatesEternalGenin() {
	}

	/**
	 * Returns the shared unmodifiable list. Its eleven ids are kept in step with register by hand.
	 */
	public static List<String> templateIds() {
		return TEMPLATE_IDS;
	}

	/**
	 * add is invoked eleven times, once per built template, in TEMPLATE_IDS order. In every
	 * template the third stats value repeats the speed given to its combat profile, for example
	 * 0.37 for Might Duy and 0.39 for Might Guy.
	 */
	public static void register(Consumer<ShinobiNpcTemplate> add) {
		// This inline profile keeps the brawler close, with a preferred range of 1.0 to 3.0 and
		// retreatInside 0.0. meleeWindow(20, 36), hopCooldown(24, 40) and a 2.0 signature-move
		// weight multiplier appear nowhere else in this file.
		add.accept(LaunchStoryTemplatesOther.story(MIGHT_DUY, "Might Duy", ShinobiRankTier.A, "might_duy.png")
				.archetype("story_strong_fist_master").village("leaf").loadout("melee", "npc_leaf_hurricane")
				.stats(168, 9.6, 0.37).combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.BRAWLER, 0.37)
						.preferredRange(1.0, 3.0).retreatInside(0.0).meleeWindow(20, 36).hopCooldown(24, 40)
						.signatureMoveWeightMultiplier(2.0).build())
				.build());

		// Fuguki and Juzo are the only Mist swordsmen here with a water nature. Jinin, Kushimaru
		// and the two blade wielders carry none.
		add.accept(LaunchStoryTemplatesOther.story(FUGUKI, "Fuguki Suikazan", ShinobiRankTier.S, "fuguki.png")
				.archetype("story_mist_swordsman").village("mist").nature("water").loadout("melee")
				.stats(205, 10.4, 0.30).combatProfile(LaunchStoryTemplatesOther.profile(
						NpcCombatProfile.Style.JUGGERNAUT, 0.30, 1.0, 4.0, 0.0))
				.build());
		add.accept(LaunchStoryTemplatesOther.story(JININ, "Jinin Akebino", ShinobiRankTier.S, "jinin.png")
				.archetype("story_mist_swordsman").village("mist").loadout("melee")
				.stats(176, 11.4, 0.34).combatProfile(LaunchStoryTemplatesOther.profile(
						NpcCombatProfile.Style.BRAWLER, 0.34, 1.0, 4.0, 0.0))
				.build());
		add.accept(LaunchStoryTemplatesOther.story(KUSHIMARU, "Kushimaru Kuriarare", ShinobiRankTier.S, "kushimaru.png")
				.archetype("story_mist_swordsman").village("mist").loadout("melee")
				.stats(170, 10.8, 0.36).combatProfile(LaunchStoryTemplatesOther.profile(
						NpcCombatProfile.Style.DUELIST, 0.36, 2.0, 5.0, 1.5))
				.build());
		add.accept(LaunchStoryTemplatesOther.story(JUZO, "Juzo Biwa", ShinobiRankTier.S, "juzo.png")
				.archetype("story_mist_swordsman").village("mist").nature("water")
				.loadout("melee", "npc_water_clone", "npc_hidden_mist", "npc_silent_killing")
				.stats(196, 11.2, 0.33).combatProfile(LaunchStoryTemplatesOther.profile(
						NpcCombatProfile.Style.HIT_AND_RUN, 0.33, 2.0, 8.0, 2.0))
				.build());
		// --- Blade wielders. ---
		add.accept(LaunchStoryTemplatesOther.story(SHIBUKI_WIELDER, "Shibuki's Wielder", ShinobiRankTier.A, "shibuki_swordsman.png")
				.archetype("story_mist_swordsman").village("mist")
				.loadout("melee")
				.stats(150, 10.0, 0.32)
				.combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.JUGGERNAUT, 0.32, 2.0, 5.0, 0.0))
				.build());
		// Both blade wielders share the story_mist_swordsman archetype with the four swordsmen
		// above, but they are rank A. Their first stats values, 150 and 146, sit below the 170 to
		// 205 of those four.
		add.accept(LaunchStoryTemplatesOther.story(HIRAMEKAREI_WIELDER, "Hiramekarei's Wielder", ShinobiRankTier.A, "hiramekarei_swordsman.png")
				.archetype("story_mist_swordsman").village("mist")
				.loadout("melee", "npc_hiramekarei_release", "npc_hiramekarei_hammer", "npc_hiramekarei_greatsword")
				.stats(146, 9.8, 0.34)
				.combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.BALANCED, 0.34, 2.0, 6.0, 1.0))
				.build());

		// --- Leaf genin and masters. ---
		add.accept(LaunchStoryTemplatesOther.story(EBISU, "Ebisu", ShinobiRankTier.C, "ebisu.png")
				.archetype("story_leaf_genin_teammate").village("leaf")
				.loadout("melee")
				.stats(80, 5.4, 0.33)
				.combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.BALANCED, 0.33, 1.0, 5.0, 1.0))
				.build());
		add.accept(LaunchStoryTemplatesOther.story(GENMA, "Genma Shiranui", ShinobiRankTier.C, "genma.png")
				.archetype("story_leaf_genin_teammate").village("leaf")
				.loadout("melee")
				.stats(84, 5.8, 0.34)
				.combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.DUELIST, 0.34, 1.0, 4.0, 1.0))
				.build());
		// Uses the generic leaf1.png skin. Its second stats value of 3.0 is the lowest in this
		// file, against 5.4 to 11.4 for every other template.
		add.accept(LaunchStoryTemplatesOther.story(ACADEMY_PROCTOR, "Academy Proctor", ShinobiRankTier.C, "leaf1.png")
				.archetype("story_academy_proctor").village("leaf")
				.loadout("melee")
				.stats(70, 3.0, 0.30)
				.combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.DUELIST, 0.30, 1.0, 4.0, 2.0))
				.build());
		// Shares the strong-fist archetype with Might Duy but takes the helper profile instead. It
		// is hit-and-run at speed 0.39, the highest here, holding 4.5 to 9.0 and retreating inside
		// 4.0.
		add.accept(LaunchStoryTemplatesOther.story(MIGHT_GUY_WAR, "Might Guy", ShinobiRankTier.S, "might_guy.png")
				.archetype("story_strong_fist_master").village("leaf")
				.loadout("melee")
				.stats(196, 10.8, 0.39)
				.combatProfile(LaunchStoryTemplatesOther.profile(NpcCombatProfile.Style.HIT_AND_RUN, 0.39, 4.5, 9.0, 4.0))
				.build());
	}
}
