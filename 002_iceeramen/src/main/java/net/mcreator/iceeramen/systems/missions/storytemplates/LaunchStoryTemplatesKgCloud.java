package net.mcreator.iceeramen.systems.missions.storytemplates;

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
 * Cloud-village story templates. Templates listed in {@link #PENDING_SKINS} may still lack their skin image;
 * {@link #missingSkin(String)} reports whether it is absent.
 */
public final class LaunchStoryTemplatesKgCloud {
	/** Template ids. */
	public static final String C = "story_c";
	public static final String THIRD_RAIKAGE = "story_third_raikage";
	public static final String THUNDERHEAD_DESERTER = "story_thunderhead_deserter";
	public static final String THUNDERHEAD_CELL = "story_thunderhead_cell";
	public static final String DRILL_DUMMY = "story_drill_dummy";

	/**
	 * The leading slash makes Class.getResource resolve from the classpath root instead of this
	 * class's package. This root is only used by missingSkin().
	 */
	private static final String SKIN_ROOT = "/assets/iceeramen/textures/entity/shinobi_imported/";
	/** Template ids whose skin image may still be missing, mapped to the expected file name. */
	public static final Map<String, String> PENDING_SKINS;

	static {
		// LinkedHashMap keeps the insertion order, so iterating PENDING_SKINS lists the Raikage
		// first.
		Map<String, String> pending = new LinkedHashMap<>();
		pending.put(THIRD_RAIKAGE, "third_raikage.png");
		pending.put(THUNDERHEAD_DESERTER, "thunderhead_deserter.png");
		// Only the unmodifiable view is published, so callers cannot add or remove pending
		// entries.
		PENDING_SKINS = Collections.unmodifiableMap(pending);
	}

	/** Every id this file registers. */
	private static final List<String> TEMPLATE_IDS = Collections.unmodifiableList(Arrays.asList(
			C, THIRD_RAIKAGE, THUNDERHEAD_DESERTER, THUNDERHEAD_CELL, DRILL_DUMMY));

	private LaunchStoryTemplatesKgCloud() {
	}

	public static List<String> templateIds() {
		return TEMPLATE_IDS;
	}

	/** The missing PNG for a pending Cloud template when it is genuinely absent, otherwise {@code null}. */
	@Nullable
	public static String missingSkin(@Nullable String templateId) {
		// Returns null both for a null id and for any id that is not pending, such as C or
		// DRILL_DUMMY.
		String skin = templateId == null ? null : PENDING_SKINS.get(templateId);
		if (skin == null) {
			return null;
		}
		// A pending skin that is found on the classpath counts as present. For example, if
		// "third_raikage.png" is absent, the file name is returned. If it is found, null is
		// returned.
		return LaunchStoryTemplatesKgCloud.class.getResource(SKIN_ROOT + skin) != null ? null : skin;
	}

	/**
	 * The pending templates take their file names from PENDING_SKINS, so missingSkin() checks the
	 * same file that was registered. The Raikage and the dummy are built directly, with zero
	 * weight and no loadout.
	 */
	public static void register(Consumer<ShinobiNpcTemplate> add) {
		// --- C: lightning sensor. ---
		add.accept(LaunchStoryTemplatesOther.story(C, "C",
				ShinobiRankTier.A, "c_cloud.png")
				.archetype("story_kumo_sensor").village("cloud").nature("lightning")
				.loadout("melee", "lightning_release_lightning_ball")
				.stats(92, 7.0, 0.33)
				.combatProfile(LaunchStoryTemplatesOther.profile(
						NpcCombatProfile.Style.KITER, 0.33, 5.0, 12.0, 4.0))
				.build());

		// --- Third Raikage: non-combat, skin may still be pending. ---
		add.accept(ShinobiNpcTemplate.builder(THIRD_RAIKAGE, "The Third Raikage", ShinobiRankTier.S,
				LaunchStoryTemplatesOther.skin(PENDING_SKINS.get(THIRD_RAIKAGE))).archetype("story_noncombat").village("cloud")
				.nature("lightning").noLoadout().stats(300, 0.1, 0.30).weight(0.0).inactiveForSpawning().build());

		// --- Thunderhead deserters: the headliner's skin may still be pending; the foot cell has one already. ---
		add.accept(LaunchStoryTemplatesOther.story(THUNDERHEAD_DESERTER, "Thunderhead Deserter",
				ShinobiRankTier.A, PENDING_SKINS.get(THUNDERHEAD_DESERTER)).archetype("story_storm_deserter").village("cloud")
				.nature("lightning", "water").kg("storm")
				.loadout("melee",
						"npc_laser_circus", "water_release_water_dragon", "water_release_shark_bullet",
						"lightning_release_static_force")
				.stats(124, 9.2, 0.34)
				.combatProfile(LaunchStoryTemplatesOther.profile(
						NpcCombatProfile.Style.BALANCED, 0.34, 3.0, 12.0, 3.0))
				.build());
		// The foot cell reuses the display name "Thunderhead Deserter". Only the id and the B tier
		// tell it apart from the A-tier headliner.
		add.accept(LaunchStoryTemplatesOther.story(THUNDERHEAD_CELL, "Thunderhead Deserter",
				ShinobiRankTier.B, "cloud3.png").archetype("story_storm_deserter_cell").village("cloud")
				.nature("lightning", "water")
				.loadout("melee", "lightning_release_lightning_ball", "water_release_shark_bullet")
				.stats(74, 6.4, 0.34)
				.combatProfile(LaunchStoryTemplatesOther.profile(
						NpcCombatProfile.Style.HIT_AND_RUN, 0.34, 2.0, 9.0, 2.0))
				.build());

		// --- Training dummy. ---
		add.accept(ShinobiNpcTemplate.builder(DRILL_DUMMY, "Training Dummy",
				ShinobiRankTier.D, LaunchStoryTemplatesOther.skin("drill_hostage_dummy.png")).archetype("story_noncombat")
				.noLoadout().stats(40, 0.1, 0.20).weight(0.0).inactiveForSpawning().build());
	}
}
