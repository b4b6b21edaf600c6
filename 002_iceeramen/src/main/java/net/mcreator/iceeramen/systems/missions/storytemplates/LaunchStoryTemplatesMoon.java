/*
 * Builds six templates and passes them to the caller's consumer in the order TEMPLATE_IDS lists
 * them. Four go through the private story() helper, which joins the skin path by plain
 * concatenation and adds a story-boss flag, an inactive spawn state and a boss bar. Michiru and
 * Hikaru go through charge(), which marks them as inactive story bosses but adds no boss bar.
 * charge() also fixes their tier at C, their second stats value at 1.0 and their loadout to melee
 * only. Their duelist profile sets no range, so builder defaults apply.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

/**
 * Moon village story templates. Michiru and Hikaru are registered as weak
 * melee-only characters without a boss bar.
 */
public final class LaunchStoryTemplatesMoon {
	private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

	public static final String ISHIDATE = "story_ishidate";
	public static final String KARENBANA = "story_karenbana";
	public static final String KONGOU = "story_kongou";
	public static final String MOON_SOLDIER = "story_moon_soldier";
	public static final String MICHIRU = "story_michiru";
	public static final String HIKARU = "story_hikaru";

	/**
	 * The order matches the add calls in register and has to be kept in step with them by hand.
	 */
	private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(
			ISHIDATE, KARENBANA, KONGOU, MOON_SOLDIER, MICHIRU, HIKARU));

	private LaunchStoryTemplatesMoon() {
	}

	public static List<String> templateIds() {
		return TEMPLATE_IDS;
	}

	public static void register(Consumer<ShinobiNpcTemplate> add) {
		// Ishidate is the only entry here with a ranged window as well as a melee window and hop
		// cooldown. Its duelist profile prefers a range of 3 to 10 and retreats inside 2.
		add.accept(story(ISHIDATE, "Ishidate", ShinobiRankTier.S, "ishidate.png")
				.archetype("story_moon_mercenary_captain").village("moon").nature("earth")
				.loadout("melee", "npc_petrification_gauntlet", "npc_stone_levitation",
						"earth_release_earth_spikes", "npc_dulling_powder")
				.stats(236.0D, 11.2D, 0.33D)
				.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.DUELIST, 0.33D)
						.preferredRange(3.0D, 10.0D).retreatInside(2.0D)
						.meleeWindow(30, 48).rangedWindow(28, 44).hopCooldown(30, 44)
						.signatureMoveWeightMultiplier(2.2D).build())
				.build());
		// Karenbana sets only range, retreat distance and signature multiplier, leaving her
		// windows and cooldowns at builder defaults.
		add.accept(story(KARENBANA, "Karenbana", ShinobiRankTier.A, "karenbana.png")
				.archetype("story_moon_mercenary_kunoichi").village("moon").nature("wind")
				.loadout("melee", "npc_hundred_blooming_flowers", "npc_dulling_powder", "npc_smoke_bomb")
				.stats(112.0D, 8.8D, 0.38D)
				.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.HIT_AND_RUN, 0.38D)
						.preferredRange(2.0D, 8.0D).retreatInside(2.5D)
						.signatureMoveWeightMultiplier(1.8D).build())
				.build());
		// Kongō prefers a range of 1.5 to 5 and never retreats (retreatInside 0); only the melee
		// window is widened, to 34 to 52.
		add.accept(story(KONGOU, "Kongō", ShinobiRankTier.A, "kongou.png")
				.archetype("story_moon_mercenary_brawler").village("moon").nature("earth")
				.loadout("melee", "earth_release_rock_armor", "earth_release_earth_spikes", "npc_dulling_powder")
				.stats(158.0D, 9.4D, 0.29D)
				.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.BRAWLER, 0.29D)
						.preferredRange(1.5D, 5.0D).retreatInside(0.0D)
						.meleeWindow(34, 52).build())
				.build());
		add.accept(story(MOON_SOLDIER, "Moon Palace Guard", ShinobiRankTier.B, "moon_soldier.png")
				.archetype("story_moon_guard").village("moon")
				.loadout("melee", "npc_explosive_tag").stats(64.0D, 6.0D, 0.31D)
				.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.BRAWLER, 0.31D)
						.preferredRange(1.5D, 6.0D).retreatInside(0.0D).build())
				.build());
		// The two charge entries differ only in id, name, skin and the value passed as health, 90
		// against 60.
		add.accept(charge(MICHIRU, "Michiru Tsuki", "michiru.png", 90.0D));
		add.accept(charge(HIKARU, "Hikaru Tsuki", "hikaru.png", 60.0D));
	}

	/**
	 * Unlike story(), this returns a finished template rather than a builder, so register passes
	 * the result straight to the consumer. Only the first stats value varies between calls.
	 */
	private static ShinobiNpcTemplate charge(String id, String displayName, String skinFile, double health) {
		return ShinobiNpcTemplate.builder(id, displayName, ShinobiRankTier.C, SKIN_ROOT + skinFile)
				.storyBoss().inactiveForSpawning()
				.archetype("story_moon_royal").village("moon")
				.loadout("melee").stats(health, 1.0D, 0.26D)
				.combatProfile(NpcCombatProfile.builder(NpcCombatProfile.Style.DUELIST, 0.26D).build())
				.build();
	}

	/**
	 * Private here, and it adds no validation: skinFile is appended to SKIN_ROOT as it is.
	 */
	private static ShinobiNpcTemplate.Builder story(String id, String displayName, ShinobiRankTier tier,
			String skinFile) {
		return ShinobiNpcTemplate.builder(id, displayName, tier, SKIN_ROOT + skinFile)
				.storyBoss().inactiveForSpawning().bossBar(displayName);
	}
}
