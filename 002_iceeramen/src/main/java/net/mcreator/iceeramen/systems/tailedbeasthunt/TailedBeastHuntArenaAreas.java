/*
 * Decides whether a circular tailed beast hunt arena at a given center and radius may be placed,
 * using map bounds and rectangular exclusions read from a JSON file in the config folder.
 * settings() loads that file on first use and caches the result in static state until
 * clearRuntime() drops it. allowed() rejects a circle for any of these reasons: it leaves the
 * configured bounds or the world border, or it overlaps boss sites, mission positions, village
 * warps, the world spawn, a fixed circle or any configured exclusion in the same dimension. After
 * a failed load, allowed() rejects every circle.
 */
package net.mcreator.iceeramen.systems.tailedbeasthunt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.bosses.HourlySageBossSystem;
import net.mcreator.iceeramen.systems.bosses.KuramaWorldBossSystem;
import net.mcreator.iceeramen.systems.bosses.PersistentBossSiteDefinition;
import net.mcreator.iceeramen.systems.bosses.PersistentBossSiteRegistry;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.integration.VillageWarpRegistry;
import net.mcreator.iceeramen.systems.squad.ShinobiWorldBossSystem;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.loading.FMLPaths;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TailedBeastHuntArenaAreas {
	private static final Logger LOGGER = LogManager.getLogger(TailedBeastHuntArenaAreas.class);
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Cached file contents, null until the first settings() call and again after clearRuntime().
	 */
	private static Settings settings;
	/**
	 * Set when the file could not be read, parsed or validated; while true, allowed() refuses
	 * every arena even though settings still holds a value.
	 */
	private static boolean invalid;

	private TailedBeastHuntArenaAreas() {
	}

	public static Settings settings() {
		if (settings == null) {
			load();
		}
		return settings;
	}

	/**
	 * Clearing both fields makes the next settings() call reread the file, so edits to it take
	 * effect, and any earlier load failure is forgotten.
	 */
	public static void clearRuntime() {
		settings = null;
		invalid = false;
	}

	public static boolean allowed(ServerWorld world, int centerX, int centerZ, int radius) {
		Settings configured = settings();
		// settings() runs first so that a load attempted during this call has already set the
		// invalid flag before it is tested.
		if (invalid || world == null || configured == null || radius < 1) {
			return false;
		}
		// The whole bounding square of the circle must lie within the bounds: with the defaults
		// minX -6500 and maxX 5000, center X 4800 with radius 300 reaches 5100 and is refused.
		if (centerX - radius < configured.minX || centerX + radius > configured.maxX
				|| centerZ - radius < configured.minZ || centerZ + radius > configured.maxZ) {
			return false;
		}
		// Only the two opposite corners of the bounding square are tested against the world
		// border.
		if (!world.func_175723_af().func_177746_a(new BlockPos(centerX - radius, 0, centerZ - radius))
				|| !world.func_175723_af().func_177746_a(new BlockPos(centerX + radius, 0, centerZ + radius))) {
			return false;
		}
		// The dungeon exclusion radius is passed as the minimum clearance kept around every boss
		// and mission anchor.
		if (bossAreaOverlaps(centerX, centerZ, radius, TailedBeastHuntConfig.dungeonExclusionRadius())) {
			return false;
		}
		for (String village : VillageWarpRegistry.villageNames()) {
			VillageWarpRegistry.VillageWarp warp = VillageWarpRegistry.get(village);
			// Each village warp point is treated as a circle of the village exclusion radius, so
			// the arena center must stay more than its radius plus that distance away.
			if (TailedBeastHuntArenaGeometry.circlesOverlap(centerX, centerZ, radius, warp.x, warp.z,
					TailedBeastHuntConfig.villageExclusionRadius())) {
				return false;
			}
		}
		// Fixed circle of radius 100 that no arena may touch.
		if (TailedBeastHuntArenaGeometry.circlesOverlap(centerX, centerZ, radius, -5571.0D, 5774.0D, 100.0D)) {
			return false;
		}
		BlockPos spawn = world.func_241135_u_();
		if (TailedBeastHuntArenaGeometry.circlesOverlap(centerX, centerZ, radius,
				spawn.func_177958_n(), spawn.func_177952_p(),
				TailedBeastHuntConfig.spawnExclusionRadius())) {
			return false;
		}
		// Dimension id as text, compared exactly with each exclusion's dimension string.
		String dimension = world.func_234923_W_().func_240901_a_().toString();
		for (Exclusion exclusion : configured.exclusions) {
			// Exclusions of kind dungeon, in any letter case, are widened on every side by the
			// dungeon exclusion radius. With the default 400, a rectangle spanning X 100 to 200
			// blocks X -300 to 600. Other kinds use their rectangle as written.
			int extra = "dungeon".equalsIgnoreCase(exclusion.kind)
					? TailedBeastHuntConfig.dungeonExclusionRadius() : 0;
			if (dimension.equals(exclusion.dimension)
					&& TailedBeastHuntArenaGeometry.intersectsRectangle(centerX, centerZ, radius,
							(double) exclusion.minX - extra, (double) exclusion.minZ - extra,
							(double) exclusion.maxX + extra, (double) exclusion.maxZ + extra)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns true at the first anchor the arena circle reaches. Each anchor uses the larger of
	 * the given exclusion radius and its own minimum: the site's arena radius for registered
	 * sites, 64 for the two fixed bosses, and 128 for squad boss and clan mission positions. With
	 * the default 400, the 64 and 128 minimums never apply, so an arena of radius 300 must stay
	 * more than 700 blocks from those anchors.
	 */
	public static boolean bossAreaOverlaps(double centerX, double centerZ, double radius, double exclusionRadius) {
		for (PersistentBossSiteDefinition site : PersistentBossSiteRegistry.all()) {
			if (overlapsAnchor(centerX, centerZ, radius, site.getAnchor(),
					Math.max(exclusionRadius, site.getArenaRadius()))) {
				return true;
			}
		}
		if (overlapsAnchor(centerX, centerZ, radius, HourlySageBossSystem.FIXED_ANCHOR,
				Math.max(exclusionRadius, 64.0D))
				|| overlapsAnchor(centerX, centerZ, radius, KuramaWorldBossSystem.SPAWN_ANCHOR,
						Math.max(exclusionRadius, 64.0D))) {
			return true;
		}
		for (BlockPos anchor : ShinobiWorldBossSystem.spawnAnchors()) {
			if (overlapsAnchor(centerX, centerZ, radius, anchor,
					Math.max(exclusionRadius, 128.0D))) {
				return true;
			}
		}
		for (BlockPos anchor : new BlockPos[] {
				ClanMissionSystem.SOUND_BASE_POS,
				ClanMissionSystem.PRISONER_YARD_POS,
				ClanMissionSystem.SEVERING_BONDS_POS,
				ClanMissionSystem.SURPASSING_SERPENT_POS,
				ClanMissionSystem.HUNT_DEIDARA_POS,
				ClanMissionSystem.HUNT_ITACHI_POS,
				ClanMissionSystem.FATED_BROTHERS_ITACHI_POS,
				ClanMissionSystem.ITACHI_ANBU_POS,
				ClanMissionSystem.ITACHI_SHISUI_CLIFF_POS}) {
			if (overlapsAnchor(centerX, centerZ, radius, anchor,
					Math.max(exclusionRadius, 128.0D))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Adds 0.5 to the anchor's X and Z so distances are measured from the block's center rather
	 * than its corner.
	 */
	private static boolean overlapsAnchor(double centerX, double centerZ, double arenaRadius,
			BlockPos anchor, double exclusionRadius) {
		return TailedBeastHuntArenaGeometry.circlesOverlap(centerX, centerZ, arenaRadius,
				anchor.func_177958_n() + 0.5D, anchor.func_177952_p() + 0.5D, exclusionRadius);
	}

	/**
	 * If the file is missing, the defaults are written out and used. If it exists, it is parsed
	 * with Gson and checked by valid(). Any read, write, parse or validation failure marks the
	 * areas invalid and is logged.
	 */
	private static void load() {
		Settings result = new Settings();
		Path file = FMLPaths.CONFIGDIR.get().resolve("iceeramen").resolve("tailed-beast-hunt-areas.json");
		try {
			if (Files.exists(file)) {
				try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
					// Fields absent from the JSON keep the initial values of Settings and
					// Exclusion; an empty file yields null, which valid() rejects.
					result = GSON.fromJson(reader, Settings.class);
				}
				if (!valid(result)) {
					throw new IOException("Invalid arena map bounds or exclusion coordinates");
				}
			} else {
				Files.createDirectories(file.getParent());
				try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
					GSON.toJson(result, writer);
				}
			}
		} catch (IOException | RuntimeException exception) {
			invalid = true;
			LOGGER.error("Tailed beast hunts cannot choose a safe arena: {}", file, exception);
		}
		// Even after a failure, settings is never left null, so settings() does not retry the load
		// on each call; a non-null parsed value is kept even when it failed validation.
		settings = result == null ? new Settings() : result;
	}

	/**
	 * Requires strictly ordered map bounds within plus or minus 29,000,000 and a non-null
	 * exclusion list. Each exclusion needs a non-empty dimension and min not above max, so a
	 * zero-width exclusion passes while zero-width map bounds do not.
	 */
	private static boolean valid(Settings result) {
		if (result == null || result.minX >= result.maxX || result.minZ >= result.maxZ
				|| result.minX < -29_000_000 || result.maxX > 29_000_000
				|| result.minZ < -29_000_000 || result.maxZ > 29_000_000
				|| result.exclusions == null) {
			return false;
		}
		for (Exclusion exclusion : result.exclusions) {
			if (exclusion == null || exclusion.dimension == null || exclusion.dimension.isEmpty()
					|| exclusion.minX > exclusion.maxX || exclusion.minZ > exclusion.maxZ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shape of the JSON file; the initial values are the defaults written when no file exists.
	 */
	public static final class Settings {
		public int minX = -6500;
		public int maxX = 5000;
		public int minZ = -5000;
		public int maxZ = 6500;
		public List<Exclusion> exclusions = new ArrayList<>();
	}

	/**
	 * One rectangle in block coordinates, edges included, that arenas in the named dimension must
	 * not intersect.
	 */
	public static final class Exclusion {
		public String name = "Dungeon";
		public String kind = "dungeon";
		public String dimension = "minecraft:overworld";
		public int minX;
		public int minZ;
		public int maxX;
		public int maxZ;
	}
}
