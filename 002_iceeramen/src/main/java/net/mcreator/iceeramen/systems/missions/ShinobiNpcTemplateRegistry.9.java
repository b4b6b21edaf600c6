package net.mcreator.iceeramen.systems.missions;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ShinobiNpcTemplateRegistry {
	// Forest encounter metadata kept beside the templates, keyed by template id:
	// the forest spawn weight and the village the template belongs to ("rogue" when none is given).
	private static final Map<String, Double> FOREST_WEIGHTS = new LinkedHashMap<>();
	private static final Map<String, String> FOREST_VILLAGES = new LinkedHashMap<>();

	private static ShinobiNpcTemplate nightUchiha(int profileCode, String displayName, ShinobiRankTier tier,
			String skinName, String archetype, ShinobiNpcDojutsuVisual dojutsuVisual, double health, double attack,
			double speed, String... loadout) {
		return ShinobiNpcTemplate.builder(nightOfTragedyTemplateId(profileCode), displayName, tier, skin(skinName))
				.archetype(archetype).clan("uchiha").village("leaf").loadout(loadout)
				.dojutsuVisual(dojutsuVisual).stats(health, attack, speed).weight(0.0).inactiveForSpawning().build();
	}

	private static void addMissionEscortTemplate(String village, String role, String displayName, ShinobiRankTier tier,
			String skinName, double health, double speed) {
		// The id joins village and role, so each pair needs its own template; attack is fixed at
		// 0.1.
		add(ShinobiNpcTemplate.builder("mission_escort_" + village + "_" + role, displayName, tier, skin(skinName))
				.archetype("mission_escort").village(village).noLoadout().stats(health, 0.1, speed).weight(0.0).build());
	}

	/**
	 * Forest metadata is recorded only after add returns, so a template that add rejects gets no
	 * weight or village entry.
	 */
	private static void addForest(ShinobiNpcTemplate template, String village, double forestWeight) {
		add(template);
		// A negative forest weight is clamped to 0.0, never stored as negative.
		FOREST_WEIGHTS.put(template.getId(), Math.max(0.0, forestWeight));
		FOREST_VILLAGES.put(template.getId(),
				village == null || village.trim().isEmpty() ? "rogue" : village.trim());
	}

	private static void validateTemplate(ShinobiNpcTemplate template) {
		if (template.getId() == null || template.getId().trim().isEmpty()) {
			throw new IllegalStateException("NPC template is missing an id.");
		}
		if (template.getDisplayName() == null || template.getDisplayName().trim().isEmpty()) {
			throw new IllegalStateException("NPC template " + template.getId() + " is missing a display name.");
		}
		if (template.getTier() == null) {
			throw new IllegalStateException("NPC template " + template.getId() + " is missing a rank tier.");
		}
		String skinPath = template.getSkinPath();
		if (skinPath == null || skinPath.trim().isEmpty()) {
			throw new IllegalStateException("NPC template " + template.getId() + " is missing a skin path.");
		}
		// Backslashes become forward slashes before the prefix and suffix checks, so Windows-style
		// separators still pass, while the error message shows the path as given.
		String normalizedSkin = skinPath.trim().replace('\\', '/');
		if (!normalizedSkin.startsWith("textures/entity/shinobi_imported/") || !normalizedSkin.endsWith(".png")) {
			throw new IllegalStateException("NPC template " + template.getId() + " has invalid skin path " + skinPath
					+ ".");
		}
	}

	private static String skin(String name) {
		if (name == null || name.trim().isEmpty()) {
			throw new IllegalArgumentException("NPC skin name is empty.");
		}
		// The name is not trimmed here.
		return "textures/entity/shinobi_imported/" + name;
	}

}
