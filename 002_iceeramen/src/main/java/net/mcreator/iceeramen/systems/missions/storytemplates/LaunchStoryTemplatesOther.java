/*
 * Builds the NPC templates for a fixed set of story characters and hands each one to a
 * caller-supplied consumer, grouped by village and then by the Akatsuki entry. The id constants
 * feed both the static id list and the registration calls. The story helper marks every template
 * it starts as a story boss that is inactive for spawning and shows a boss bar. The profile and
 * skin helpers build the combat profile and the full texture path. StorySageClones contributes its
 * ids and templates after this class's own, both in templateIds and in register.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcDojutsuVisual;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

public final class LaunchStoryTemplatesOther {
	/**
	 * skin() prepends this to every file name, so "kurotsuchi.png" becomes
	 * "textures/entity/shinobi_imported/kurotsuchi.png".
	 */
	private static final String SKIN_ROOT = "textures/entity/shinobi_imported/";

	// Stone Village.
	public static final String KUROTSUCHI = "story_kurotsuchi";
	public static final String KITSUCHI = "story_kitsuchi";
	public static final String GARI = "story_gari";
	public static final String JIBACHI = "story_kamizuru_jibachi";
	public static final String KUROBACHI = "story_kamizuru_kurobachi";
	// Cloud Village.
	public static final String RAIKAGE_A = "story_raikage_a";
	public static final String KILLER_B = "story_killer_b";
	public static final String YUGITO = "story_yugito";
	public static final String SAMUI = "story_samui";
	public static final String OMOI = "story_omoi";
	public static final String KARUI = "story_karui";
	public static final String KUMO_ENVOY = "story_kumo_envoy";
	// Mist Village.
	public static final String YAGURA = "story_yagura";
	public static final String CHOJURO = "story_chojuro";
	public static final String RAIGA = "story_raiga";
	public static final String KIRI_HUNTER = "story_kiri_hunter_nin";
	public static final String KAGUYA_RAIDER = "story_kaguya_raider";
	public static final String KAGUYA_ELITE = "story_kaguya_elite";
	// Rain Village.
	public static final String HANZO = "story_hanzo";
	public static final String AME_SHINOBI = "story_ame_shinobi";
	public static final String KONAN = "story_konan";
	// Akatsuki Story.
	public static final String WHITE_ZETSU = "story_white_zetsu";

	// Template ids mapped to their pending skin files.
	public static final Map<String, String> PENDING_SKINS;
	/**
	 * Holds the 22 ids in the same order that register emits them. Adding a character means adding
	 * a constant, an entry here and an add call, because nothing ties the three together.
	 */
	private static final List<String> TEMPLATE_IDS;
	static {
		// LinkedHashMap keeps insertion order, so iterating PENDING_SKINS yields Yugito first and
		// then White Zetsu. Each value is the same file name that entry passes to story().
		Map<String, String> p = new LinkedHashMap<>();
		p.put(YUGITO, "yugito.png");
		p.put(WHITE_ZETSU, "white_zetsu.png");
		PENDING_SKINS = Collections.unmodifiableMap(p);
		// Arrays.asList gives a fixed-size list, and the unmodifiable wrapper also blocks set().
		// characterTemplateIds hands out this shared instance directly.
		TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(KUROTSUCHI, KITSUCHI,
				GARI, JIBACHI, KUROBACHI, RAIKAGE_A, KILLER_B, YUGITO, SAMUI, OMOI, KARUI,
				KUMO_ENVOY, YAGURA, CHOJURO, RAIGA, KIRI_HUNTER, KAGUYA_RAIDER, KAGUYA_ELITE,
				HANZO, AME_SHINOBI, KONAN, WHITE_ZETSU));
	}

	/**
	 * Only static members are used, so the class has no instances.
	 */
	private LaunchStoryTemplatesOther() {
	}

	/**
	 * Copies the 22 local ids into a fresh list and then appends the sage clone ids, so local ids
	 * always come first. A new list is built on every call.
	 */
	public static List<String> templateIds() {
		List<String> out = new ArrayList<>(TEMPLATE_IDS);
		out.addAll(StorySageClones.templateIds());
		return Collections.unmodifiableList(out);
	}
	/**
	 * Covers only this class's characters and excludes the sage clones. It returns the shared
	 * unmodifiable list without copying.
	 */
	public static List<String> characterTemplateIds() {
		return TEMPLATE_IDS;
	}

	/**
	 * Calls the consumer once per template in the same group order as TEMPLATE_IDS, with the sage
	 * clones last. If skin() throws partway through, the templates already passed stay with the
	 * consumer.
	 */
	public static void register(Consumer<ShinobiNpcTemplate> add) {
		addStone(add);
		addCloud(add);
		addMist(add);
		addRain(add);
		addAkatsuki(add);
		StorySageClones.register(add);
	}

	/**
	 * In every entry below, the third stats argument repeats the sprint value given to profile(),
	 * for example 0.34 for Kurotsuchi. Change both together to keep them matching.
	 */
	private static void addStone(Consumer<ShinobiNpcTemplate> add) {
		add.accept(story(KUROTSUCHI, "Kurotsuchi", ShinobiRankTier.B, "kurotsuchi.png")
				.archetype("story_lava_rival").village("stone").nature("earth", "water", "fire").kg("lava")
				.loadout("melee", "lava_release_quicklime_congealing", "water_release_shark_bullet",
						"earth_release_earth_spikes", "earth_release_rock_armor")
				.stats(84.0, 6.4, 0.34).combatProfile(profile(NpcCombatProfile.Style.CONTROLLER,
						0.34, 6.0, 14.0, 4.0)).build());
		add.accept(story(KITSUCHI, "Kitsuchi", ShinobiRankTier.A, "kitsuchi.png")
				.archetype("story_earth_commander").village("stone").nature("earth")
				.loadout("melee", "earth_release_rock_armor", "earth_release_earth_spikes")
				.stats(142.0, 8.8, 0.27).combatProfile(profile(NpcCombatProfile.Style.JUGGERNAUT,
						0.27, 2.0, 10.0, 0.0)).build());
		add.accept(story(GARI, "Gari", ShinobiRankTier.A, "gari.png")
				.archetype("story_explosion_corps").village("stone").nature("earth", "lightning")
				.loadout("melee", "npc_explosive_tag")
				.stats(108.0, 8.2, 0.33).combatProfile(profile(NpcCombatProfile.Style.BRAWLER,
						0.33, 1.0, 5.0, 0.0)).build());
		// Jibachi and Kurobachi share an archetype and an identical ATTRITION profile with a range
		// of 8 to 16 and a retreat of 5. They differ only in loadout and stats, and neither sets a
		// nature.
		add.accept(story(JIBACHI, "Jibachi", ShinobiRankTier.B, "kamizuru_jibachi.png")
				.archetype("story_kamizuru_bee_user").village("stone")
				.loadout("melee", "npc_bee_bomb", "npc_explosive_tag", "npc_beeswax_clone")
				.stats(64.0, 5.8, 0.30).combatProfile(profile(NpcCombatProfile.Style.ATTRITION,
						0.30, 8.0, 16.0, 5.0)).build());
		add.accept(story(KUROBACHI, "Kurobachi", ShinobiRankTier.B, "kamizuru_kurobachi.png")
				.archetype("story_kamizuru_bee_user").village("stone")
				.loadout("melee", "npc_bee_bomb", "npc_thousand_bee_stings")
				.stats(60.0, 5.6, 0.30).combatProfile(profile(NpcCombatProfile.Style.ATTRITION,
						0.30, 8.0, 16.0, 5.0)).build());
	}

	private static void addCloud(Consumer<ShinobiNpcTemplate> add) {
		// story() also passes the display name to bossBar, so the bar text reads "A (Fourth
		// Raikage)".
		add.accept(story(RAIKAGE_A, "A (Fourth Raikage)", ShinobiRankTier.S, "raikage.png")
				.archetype("story_lightning_wrestler").village("cloud")
				.nature("lightning", "earth", "water")
				.loadout("melee", "lightning_release_static_force",
						"lightning_release_lightning_ball")
				.stats(204.0, 11.6, 0.40).combatProfile(profile(NpcCombatProfile.Style.BRAWLER,
						0.40, 1.0, 4.0, 0.0)).build());
		add.accept(story(KILLER_B, "Killer B", ShinobiRankTier.S, "killer_bee.png")
				.archetype("story_eight_tails_jinchuriki").village("cloud")
				.nature("lightning", "water")
				.loadout("melee", "lightning_release_static_force",
						"lightning_release_lightning_ball")
				.stats(210.0, 10.6, 0.36).combatProfile(profile(NpcCombatProfile.Style.DUELIST,
						0.36, 2.0, 6.0, 1.5)).build());
		// yugito.png is also listed in PENDING_SKINS.
		add.accept(story(YUGITO, "Yugito Nii", ShinobiRankTier.A, "yugito.png")
				.archetype("story_two_tails_jinchuriki").village("cloud").nature("fire")
				.loadout("melee", "fire_phoenix_flower", "fire_great_fireball")
				.stats(126.0, 8.6, 0.38).combatProfile(profile(NpcCombatProfile.Style.HIT_AND_RUN,
						0.38, 2.0, 10.0, 2.0)).build());
		add.accept(story(SAMUI, "Samui", ShinobiRankTier.A, "samui.png")
				.archetype("story_kumo_tanto_leader").village("cloud").nature("lightning")
				.loadout("melee", "lightning_release_lightning_ball")
				.stats(98.0, 7.4, 0.33).combatProfile(profile(NpcCombatProfile.Style.DUELIST,
						0.33, 2.0, 6.0, 2.0)).build());
		add.accept(story(OMOI, "Omoi", ShinobiRankTier.C, "omoi.png")
				.archetype("story_kumo_katana_genin").village("cloud").nature("lightning")
				.loadout("melee", "lightning_release_static_force")
				.stats(46.0, 5.2, 0.32).combatProfile(profile(NpcCombatProfile.Style.DUELIST,
						0.32, 2.0, 5.0, 1.5)).build());
		add.accept(story(KARUI, "Karui", ShinobiRankTier.C, "karui.png")
				.archetype("story_kumo_katana_genin").village("cloud").nature("lightning")
				.loadout("melee", "lightning_release_lightning_ball")
				.stats(50.0, 5.6, 0.34).combatProfile(profile(NpcCombatProfile.Style.BRAWLER,
						0.34, 1.0, 3.0, 0.0)).build());
		add.accept(story(KUMO_ENVOY, "Kumo Envoy", ShinobiRankTier.A, "cloud_jonin.png")
				.archetype("story_kumo_envoy").village("cloud").nature("lightning", "wind", "earth")
				.loadout("melee", "lightning_release_lightning_ball",
						"lightning_release_static_force", "wind_release_breakthrough",
						"earth_release_earth_spikes")
				.stats(104.0, 8.8, 0.34).combatProfile(profile(NpcCombatProfile.Style.HIT_AND_RUN,
						0.34, 4.0, 12.0, 3.0)).build());
	}

	private static void addMist(Consumer<ShinobiNpcTemplate> add) {
		// Yagura is the only template in this class that sets a dojutsu visual.
		add.accept(story(YAGURA, "Yagura", ShinobiRankTier.S, "yagura.png")
				.archetype("story_three_tails_jinchuriki").village("mist").nature("water", "wind")
				.loadout("melee", "water_release_shark_bullet", "wind_release_breakthrough")
				.dojutsuVisual(ShinobiNpcDojutsuVisual.BASE_SHARINGAN)
				.stats(200.0, 10.4, 0.31).combatProfile(profile(NpcCombatProfile.Style.DUELIST,
						0.31, 3.0, 8.0, 2.0)).build());
		add.accept(story(CHOJURO, "Chojuro", ShinobiRankTier.A, "chojuro.png")
				.archetype("story_mist_swordsman").village("mist").nature("water")
				.loadout("melee", "water_release_shark_bullet")
				.stats(118.0, 9.0, 0.32).combatProfile(profile(NpcCombatProfile.Style.DUELIST,
						0.32, 2.0, 5.0, 1.5)).build());
		// Raiga is the only template here that uses the ALTERNATING style.
		add.accept(story(RAIGA, "Raiga Kurosuki", ShinobiRankTier.S, "raiga.png")
				.archetype("story_thunder_swordsman").village("mist").nature("lightning", "water")
				.loadout("melee", "lightning_release_lightning_ball",
						"lightning_release_static_force", "npc_hidden_mist")
				.stats(190.0, 11.0, 0.33).combatProfile(profile(NpcCombatProfile.Style.ALTERNATING,
						0.33, 3.0, 10.0, 2.0)).build());
		// With five loadout entries after "melee", this carries the longest loadout in the class.
		add.accept(story(KIRI_HUNTER, "Kiri Hunter-nin", ShinobiRankTier.B, "mist1.png")
				.archetype("story_hunter_nin").village("mist").nature("water", "lightning")
				.loadout("melee", "water_release_shark_bullet", "water_release_water_dragon",
						"lightning_release_static_force", "npc_hidden_mist", "npc_water_whip")
				.stats(72.0, 6.4, 0.33).combatProfile(profile(NpcCombatProfile.Style.BALANCED,
						0.33, 4.0, 12.0, 3.0)).build());
		// Raider and Elite share the kaguya_clan.png skin and the archetype. Only the Elite sets
		// the kaguya clan and adds techniques beyond "melee".
		add.accept(story(KAGUYA_RAIDER, "Kaguya Raider", ShinobiRankTier.B, "kaguya_clan.png")
				.archetype("story_kaguya_berserker").village("mist")
				.loadout("melee").stats(64.0, 6.8, 0.34).combatProfile(profile(
						NpcCombatProfile.Style.BRAWLER, 0.34, 1.0, 4.0, 0.0)).build());
		add.accept(story(KAGUYA_ELITE, "Kaguya Bone-Blooded Elite", ShinobiRankTier.A,
				"kaguya_clan.png")
				.archetype("story_kaguya_berserker").village("mist").clan("kaguya")
				.loadout("melee", "kaguya_finger_bullets", "kaguya_bone_armor")
				.stats(98.0, 7.8, 0.32).combatProfile(profile(NpcCombatProfile.Style.BRAWLER,
						0.32, 1.0, 4.0, 0.0)).build());
	}

	/**
	 * Konan is built straight from ShinobiNpcTemplate.builder instead of story(). That means it
	 * gets no storyBoss or bossBar call, no combat profile, and uses noLoadout.
	 */
	private static void addRain(Consumer<ShinobiNpcTemplate> add) {
		add.accept(story(HANZO, "Hanzo of the Salamander", ShinobiRankTier.S, "hanzo.png")
				.archetype("story_salamander_warlord").village("rain").nature("fire", "water")
				.loadout("melee", "npc_explosive_tag")
				.stats(200.0, 10.0, 0.30).combatProfile(profile(NpcCombatProfile.Style.CONTROLLER,
						0.30, 5.0, 12.0, 3.0)).build());
		add.accept(story(AME_SHINOBI, "Amegakure Shinobi", ShinobiRankTier.B, "rain_shinobi.png")
				.archetype("story_ame_irregular").village("rain").nature("water", "wind")
				.loadout("melee", "water_release_shark_bullet", "wind_release_vacuum_wave",
						"npc_hidden_mist", "npc_senbon_shower")
				.stats(58.0, 5.8, 0.32).combatProfile(profile(NpcCombatProfile.Style.KITER,
						0.32, 6.0, 16.0, 4.5)).build());
		// Konan has zero weight and is inactive for spawning.
		add.accept(ShinobiNpcTemplate.builder(KONAN, "Konan", ShinobiRankTier.S,
				skin("konan.png"))
				.archetype("story_paper_angel").village("rain").nature("wind", "water")
				.noLoadout().stats(150.0, 0.1, 0.30).weight(0.0).inactiveForSpawning().build());
	}

	/**
	 * White Zetsu sets a clan but no village, unlike every other entry in this class.
	 */
	private static void addAkatsuki(Consumer<ShinobiNpcTemplate> add) {
		add.accept(story(WHITE_ZETSU, "White Zetsu", ShinobiRankTier.B, "white_zetsu.png")
				.archetype("story_white_zetsu").clan("senju_wood")
				.loadout("melee", "wood_arm_extension")
				.stats(62.0, 4.6, 0.30).combatProfile(profile(NpcCombatProfile.Style.BRAWLER,
						0.30, 0.0, 6.0, 0.0)).build());
	}

	/**
	 * Every template in this class except Konan starts here. The returned builder is still open,
	 * so callers chain their own settings and must finish with build(). Its package-private access
	 * lets other classes in this package reuse it.
	 */
	static ShinobiNpcTemplate.Builder story(String id, String name, ShinobiRankTier tier,
			String file) {
		return ShinobiNpcTemplate.builder(id, name, tier, skin(file))
				.storyBoss().inactiveForSpawning().bossBar(name);
	}

	/**
	 * This maps its arguments in order onto the builder: style and sprint, then the preferred
	 * range from min to max, then the retreat distance. For example, Kurotsuchi's
	 * profile(CONTROLLER, 0.34, 6.0, 14.0, 4.0) keeps a range of 6 to 14 and retreats inside 4. In
	 * every call in this class min is no greater than max and the retreat is no greater than min.
	 */
	static NpcCombatProfile profile(NpcCombatProfile.Style style, double sprint, double min,
			double max, double retreat) {
		return NpcCombatProfile.builder(style, sprint).preferredRange(min, max)
				.retreatInside(retreat).build();
	}

	/**
	 * A null or whitespace-only name throws while templates are being registered, which stops
	 * register partway through. Names that are not blank are used untrimmed, so a leading space
	 * stays in the path.
	 */
	static String skin(String file) {
		if (file == null || file.trim().isEmpty()) {
			throw new IllegalArgumentException("NPC skin name is empty.");
		}
		return SKIN_ROOT + file;
	}
}
