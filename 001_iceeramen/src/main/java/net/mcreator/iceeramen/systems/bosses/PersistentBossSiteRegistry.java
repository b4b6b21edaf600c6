/*
 * Holds a fixed, load-time table of boss arena sites keyed by site id, plus a reverse index from
 * each boss template id to the one site that owns it. The static block registers all six sites
 * through register, which rejects duplicate site ids, template ids unknown to
 * ShinobiNpcTemplateRegistry, and templates claimed by two sites. It then runs
 * validateArenaSeparation over every pair of arenas, and any failure aborts class initialization.
 * Lookups by site or template trim and lowercase their input before reading the maps.
 */
package net.mcreator.iceeramen.systems.bosses;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.missions.ShinobiNpcTemplateRegistry;
import net.minecraft.util.math.BlockPos;

public final class PersistentBossSiteRegistry {
	public static final String ENHANCED_CLAN = "enhanced_clan";
	public static final String KG_DUST = "kg_dust";
	public static final String KG_LAVA = "kg_lava";
	public static final String KG_ICE = "kg_ice";
	public static final String KG_SCORCH = "kg_scorch";
	public static final String KG_BOIL = "kg_boil";

	private static final double ACTIVATION_RADIUS = 32.0D;
	private static final double ARENA_RADIUS = 64.0D;
	private static final int RESPAWN_TICKS = 6000;

	/**
	 * Both maps must be declared above the static block, because static initializers run in
	 * textual order and register writes to them. LinkedHashMap keeps registration order, which
	 * all() and siteIds() expose.
	 */
	private static final Map<String, PersistentBossSiteDefinition> SITES = new LinkedHashMap<>();
	private static final Map<String, PersistentBossSiteDefinition> BY_TEMPLATE = new LinkedHashMap<>();

	static {
		// Unlike the sites built by site(), this one passes a second name that differs from its id
		// and takes its template list from ShinobiNpcTemplateRegistry. It also sets the multi-boss
		// flag to true whatever the list length.
		register(new PersistentBossSiteDefinition(ENHANCED_CLAN, "enhanced_clan_world", new BlockPos(708, 67, 1328), ACTIVATION_RADIUS, ARENA_RADIUS, RESPAWN_TICKS, ShinobiNpcTemplateRegistry.enhancedClanBossIds(), true));
		register(site(KG_DUST, new BlockPos(-5597, 60, -3065), "kg_world_boss_onoki", "kg_world_boss_mu"));
		register(site(KG_LAVA, new BlockPos(-3701, 48, -3233), "kg_world_boss_roshi"));
		register(site(KG_ICE, new BlockPos(2151, 54, -268), "kg_world_boss_haku"));
		register(site(KG_SCORCH, new BlockPos(2137, 43, 4260), "kg_world_boss_pakura"));
		register(site(KG_BOIL, new BlockPos(-418, 77, -3042), "kg_world_boss_mei"));
		// Runs last so every site is present; with six sites it checks 15 pairs.
		validateArenaSeparation();
	}

	private PersistentBossSiteRegistry() {
	}

	public static List<PersistentBossSiteDefinition> all() {
		// Copies the values into a new list, so callers get a snapshot in registration order that
		// later map changes won't alter.
		return Collections.unmodifiableList(new ArrayList<>(SITES.values()));
	}

	public static List<String> siteIds() {
		return Collections.unmodifiableList(new ArrayList<>(SITES.keySet()));
	}

	@Nullable
	public static PersistentBossSiteDefinition find(String siteId) {
		// Null input yields null instead of an exception. Other input is trimmed and lowercased
		// with Locale.ROOT, so " KG_ICE " finds the kg_ice site.
		return siteId == null ? null : SITES.get(siteId.trim().toLowerCase(Locale.ROOT));
	}

	public static PersistentBossSiteDefinition get(String siteId) {
		PersistentBossSiteDefinition result = find(siteId);
		if (result == null)
			throw new IllegalArgumentException("Unknown persistent boss site " + siteId + ".");
		return result;
	}

	@Nullable
	public static PersistentBossSiteDefinition forTemplate(String templateId) {
		// Normalizes input the same way as find, and returns null for a template that no site
		// reserves.
		return templateId == null ? null : BY_TEMPLATE.get(templateId.trim().toLowerCase(Locale.ROOT));
	}

	public static boolean isReservedTemplate(String templateId) {
		return forTemplate(templateId) != null;
	}

	// Sites with more than one boss template are marked as multi-boss sites.
	private static PersistentBossSiteDefinition site(String siteId, BlockPos anchor, String... templates) {
		return new PersistentBossSiteDefinition(siteId, siteId, anchor, ACTIVATION_RADIUS, ARENA_RADIUS, RESPAWN_TICKS, Arrays.asList(templates), templates.length > 1);
	}

	private static void register(PersistentBossSiteDefinition site) {
		// Uses put's returned previous value to detect a duplicate in one map access.
		if (SITES.put(site.getSiteId(), site) != null)
			throw new IllegalStateException("Duplicate persistent boss site " + site.getSiteId() + ".");
		for (String templateId : site.getTemplateIds()) {
			if (ShinobiNpcTemplateRegistry.find(templateId) == null)
				throw new IllegalStateException("Persistent boss site " + site.getSiteId() + " references unknown template " + templateId + ".");
			if (BY_TEMPLATE.put(templateId, site) != null)
				throw new IllegalStateException("Persistent boss template belongs to more than one site: " + templateId + ".");
		}
	}

	// Fails when any two arenas overlap on the horizontal plane.
	private static void validateArenaSeparation() {
		List<PersistentBossSiteDefinition> sites = all();
		for (int first = 0; first < sites.size(); first++) {
			for (int second = first + 1; second < sites.size(); second++) {
				PersistentBossSiteDefinition left = sites.get(first);
				PersistentBossSiteDefinition right = sites.get(second);
				// The squared distance is compared with the squared radius sum, which avoids a
				// square root. With both radii at 64, the anchors must be more than 128 blocks
				// apart, and a distance of exactly 128 still fails because of <=.
				double minimum = left.getArenaRadius() + right.getArenaRadius();
				double dx = left.getAnchor().func_177958_n() - right.getAnchor().func_177958_n();
				double dz = left.getAnchor().func_177952_p() - right.getAnchor().func_177952_p();
				if (dx * dx + dz * dz <= minimum * minimum)
					throw new IllegalStateException("Persistent boss arenas overlap: " + left.getSiteId() + " and " + right.getSiteId() + ".");
			}
		}
	}
}
