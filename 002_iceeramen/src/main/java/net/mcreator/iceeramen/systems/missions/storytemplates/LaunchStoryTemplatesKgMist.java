/*
 * Builds nine Mist-related NPC templates and hands each to the caller's consumer: registerIce adds
 * the ice, hunter-nin and local ones first, then registerBoil adds the boil ones. PENDING_SKINS
 * maps seven of the ids to separately imported skin files. It is read both by the registration
 * code and by missingSkin, which probes SKIN_ROOT on the classpath to report which of those files
 * are absent. TEMPLATE_IDS mirrors the registration order. Adding a template means touching the
 * constant, the list and a register helper, plus the map when its skin is imported.
 */
package net.mcreator.iceeramen.systems.missions.storytemplates;

import static net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesOther.profile;
import static net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesOther.skin;
import static net.mcreator.iceeramen.systems.missions.storytemplates.LaunchStoryTemplatesOther.story;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.NpcCombatProfile;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplate;
import net.mcreator.iceeramen.systems.missions.ShinobiRankTier;

/**
 * Mist story templates — ice kekkei genkai (Haku line), Bloody Mist
 * hunter-nin and boil kekkei genkai (Mei, Han).
 */
public final class LaunchStoryTemplatesKgMist {

	public static final String HAKU_EDO = "story_haku_edo";
	public static final String HAKU_MOTHER = "story_haku_mother";
	public static final String RAHYO = "story_rahyo";
	public static final String KAHYO = "story_kahyo";
	public static final String HARDLINER = "story_bloody_mist_hardliner";
	public static final String CAPTAIN = "story_bloody_mist_captain";
	public static final String HAMLET_ELDER = "story_snow_hamlet_elder";
	public static final String MEI = "story_mei";
	public static final String HAN = "story_han";

	/** Classpath folder holding the imported story skins. */
	private static final String SKIN_ROOT = "/assets/iceeramen/textures/entity/shinobi_imported/";

	/** Skin file names for templates whose textures are imported separately. */
	public static final Map<String, String> PENDING_SKINS;
	static {
		// Insertion order is kept. HAMLET_ELDER and MEI are left out because register names their
		// skins directly, so missingSkin never reports them.
		Map<String, String> pending = new LinkedHashMap<>();
		pending.put(HAKU_EDO, "haku_edo.png");
		pending.put(HAKU_MOTHER, "haku_mother.png");
		pending.put(RAHYO, "rahyo.png");
		pending.put(KAHYO, "kahyo.png");
		pending.put(HARDLINER, "bloody_mist_hardliner.png");
		pending.put(CAPTAIN, "bloody_mist_captain.png");
		pending.put(HAN, "han.png");
		// Read-only view over a map no other code can reach, so the entries are fixed after class
		// initialisation.
		PENDING_SKINS = Collections.unmodifiableMap(pending);
	}

	/**
	 * Same order as registerIce followed by registerBoil adds them.
	 */
	private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(
			HAKU_EDO, HAKU_MOTHER, RAHYO, KAHYO, HARDLINER, CAPTAIN, HAMLET_ELDER, MEI, HAN));

	private LaunchStoryTemplatesKgMist() {
	}

	/**
	 * Every call returns the same shared read-only list.
	 */
	public static List<String> templateIds() {
		return TEMPLATE_IDS;
	}

	/**
	 * Returns the pending skin file name if its texture is not on the classpath,
	 * otherwise null.
	 */
	@Nullable
	public static String missingSkin(@Nullable String templateId) {
		// A null id, or an id without a pending entry, short-circuits to null. For example,
		// missingSkin(MEI) returns null even though Mei has a skin.
		String skin = templateId == null ? null : PENDING_SKINS.get(templateId);
		if (skin == null)
			return null;
		// The leading slash in SKIN_ROOT makes getResource resolve from the classpath root rather
		// than this class's package. Example: missingSkin(HAN) probes
		// /assets/iceeramen/textures/entity/shinobi_imported/han.png and returns "han.png" only
		// when that resource is absent, otherwise null.
		return LaunchStoryTemplatesKgMist.class.getResource(SKIN_ROOT + skin) != null ? null : skin;
	}

	public static void register(Consumer<ShinobiNpcTemplate> add) {
		// Ice templates are added before boil ones, so the consumer sees the same sequence as
		// TEMPLATE_IDS.
		registerIce(add);
		registerBoil(add);
	}

	private static void registerIce(Consumer<ShinobiNpcTemplate> add) {
		// The profile's second argument, 0.37, repeats the third stats value; each combat template
		// in this class keeps that pairing.
		add.accept(story(HAKU_EDO, "Haku (Reanimated)", ShinobiRankTier.S, PENDING_SKINS.get(HAKU_EDO))
				.archetype("story_reanimated_ice").village("mist")
				.nature("water", "wind").kg("ice")
				.loadout("melee", "ice_sword", "ice_shattering_ice_spear", "ice_demonic_ice_mirrors")
				.stats(178, 9.8, 0.37)
				.combatProfile(profile(NpcCombatProfile.Style.KITER, 0.37, 6, 14, 4))
				.build());

		// Noncombat templates go through ShinobiNpcTemplate.builder with skin(...) instead of
		// story(...). They set no combat profile and pair weight 0 with inactiveForSpawning.
		add.accept(ShinobiNpcTemplate.builder(HAKU_MOTHER, "Haku's Mother", ShinobiRankTier.C,
				skin(PENDING_SKINS.get(HAKU_MOTHER)))
				.archetype("story_noncombat").village("mist")
				.nature("water", "wind")
				.noLoadout().stats(40, 0.1, 0.26).weight(0.0).inactiveForSpawning()
				.build());

		// Single-technique brawler: only ice_sword, with a BRAWLER profile whose trailing numbers
		// are small (1, 4, 0).
		add.accept(story(RAHYO, "Rahyo", ShinobiRankTier.A, PENDING_SKINS.get(RAHYO))
				.archetype("story_ice_brawler").village("mist")
				.nature("water", "wind").kg("ice")
				.loadout("melee", "ice_sword")
				.stats(112, 8.2, 0.34)
				.combatProfile(profile(NpcCombatProfile.Style.BRAWLER, 0.34, 1, 4, 0))
				.build());

		// Keeps the ice kg tag and its nature pair even though it has no loadout and is never
		// spawned.
		add.accept(ShinobiNpcTemplate.builder(KAHYO, "Kahyo", ShinobiRankTier.C, skin(PENDING_SKINS.get(KAHYO)))
				.archetype("story_noncombat").village("mist").nature("water", "wind").kg("ice")
				.noLoadout().stats(60, 0.1, 0.30).weight(0.0).inactiveForSpawning()
				.build());

		add.accept(story(HARDLINER, "Bloody Mist Hardliner", ShinobiRankTier.A, PENDING_SKINS.get(HARDLINER))
				.archetype("story_hunter_nin").village("mist")
				.nature("water", "lightning")
				.loadout("melee", "water_release_shark_bullet", "water_release_water_dragon",
						"lightning_release_static_force", "npc_hidden_mist", "npc_water_whip")
				.stats(104, 7.6, 0.34)
				.combatProfile(profile(NpcCombatProfile.Style.CONTROLLER, 0.34, 4, 12, 3))
				.build());
		// Same techniques as the Hardliner plus npc_silent_killing, with higher stats and a
		// BALANCED profile instead of CONTROLLER.
		add.accept(story(CAPTAIN, "Bloody Mist Hunter Captain", ShinobiRankTier.A, PENDING_SKINS.get(CAPTAIN))
				.archetype("story_hunter_nin").village("mist")
				.nature("water", "lightning")
				.loadout("melee", "water_release_shark_bullet", "water_release_water_dragon",
						"lightning_release_static_force", "npc_hidden_mist", "npc_water_whip",
						"npc_silent_killing")
				.stats(126, 8.4, 0.35)
				.combatProfile(profile(NpcCombatProfile.Style.BALANCED, 0.35, 3, 10, 2))
				.build());

		// Weight-0 noncombat local, never spawned.
		add.accept(ShinobiNpcTemplate.builder(HAMLET_ELDER, "Old Villager", ShinobiRankTier.C,
				skin("ferryman.png"))
				.archetype("story_noncombat").village("mist")
				.noLoadout().stats(70, 0.1, 0.24).weight(0.0).inactiveForSpawning()
				.build());
	}

	private static void registerBoil(Consumer<ShinobiNpcTemplate> add) {
		// Mei's skin file is passed literally and has no PENDING_SKINS entry. She is the only
		// template here with two kg tags, boil and lava.
		add.accept(story(MEI, "Mei Terumi", ShinobiRankTier.S, "mizukage.png")
				.archetype("story_boil_kage").village("mist")
				.nature("water", "fire", "earth").kg("boil", "lava")
				.loadout("melee",
						"boil_skilled_mist", "water_release_water_dragon",
						"water_release_shark_bullet", "lava_release_quicklime_congealing")
				.stats(196, 10.2, 0.32)
				.combatProfile(profile(NpcCombatProfile.Style.ATTRITION, 0.32, 7, 14, 5))
				.build());

		// Registered from this class although its village is stone. The JUGGERNAUT profile passes
		// a fractional 1.5 where every other profile here passes whole numbers.
		add.accept(story(HAN, "Han", ShinobiRankTier.S, PENDING_SKINS.get(HAN))
				.archetype("story_steam_ninja").village("stone")
				.nature("fire", "water", "earth").kg("boil")
				.loadout("melee", "boil_steam_explosion", "earth_release_rock_armor")
				.stats(228, 11.2, 0.31)
				.combatProfile(profile(NpcCombatProfile.Style.JUGGERNAUT, 0.31, 1.5, 6, 0))
				.build());
	}
}
