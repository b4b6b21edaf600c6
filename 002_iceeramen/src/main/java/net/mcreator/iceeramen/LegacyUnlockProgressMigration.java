/*
 * Imports completed legacy advancement progress as modern unlocks, once per server player, when
 * that player's data loads. migrate checks the profile's migrated flag and reads the world's
 * advancements JSON for the player's UUID. It keeps iceeramen: entries judged complete, filters
 * them against the registered known unlocks, grants each remaining id through
 * ShinobiUnlockService, and then sets the flag. Both reading and filtering pass ids through
 * normalizeLegacyProgressId, which also maps the legacy death_repaer id to death_reaper. A read or
 * parse failure throws IllegalStateException before the flag is set, so a later load runs the
 * import again.
 */
package net.mcreator.iceeramen;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.TailedBeastCollectionService;
import net.mcreator.iceeramen.systems.progression.UnlockStore;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.entity.player.PlayerEvent;

/**
 * Imports completed legacy IceeRamen advancement progress into the unlock store.
 */
final class LegacyUnlockProgressMigration {
	private static final String PROGRESS_DIRECTORY_NAME = "advancements";
	private static final String ICEERAMEN_PREFIX = "iceeramen:";
	/**
	 * Legacy id that normalizeLegacyProgressId rewrites to DEATH_REAPER_UNLOCK_ID, so old progress
	 * stored under it still grants the modern unlock.
	 */
	private static final String LEGACY_DEATH_REAPER_UNLOCK_ID = ICEERAMEN_PREFIX + "death_repaer";
	private static final String DEATH_REAPER_UNLOCK_ID = ICEERAMEN_PREFIX + "death_reaper";

	private LegacyUnlockProgressMigration() {
	}

	/**
	 * Players that are not ServerPlayerEntity are skipped without touching the flag. Grants follow
	 * LinkedHashSet order, which is the order the keys appeared in the JSON file.
	 */
	static void migrate(PlayerEvent.LoadFromFile event) {
		if (event == null) {
			throw new IllegalArgumentException("Legacy unlock progress migration requires a load event.");
		}

		PlayerEntity player = event.getPlayer();
		if (!(player instanceof ServerPlayerEntity)) {
			return;
		}

		ServerPlayerEntity serverPlayer = (ServerPlayerEntity) player;
		// Returning here keeps the import from granting the same unlocks again on later loads.
		if (ShinobiProfile.hasMigratedLegacyUnlockProgress(serverPlayer)) {
			return;
		}

		Set<String> modernUnlockIds = filterKnownModernUnlockIds(
				readCompletedLegacyProgressIds(event.getPlayerDirectory(), event.getPlayerUUID()));
		for (String unlockId : modernUnlockIds) {
			ShinobiUnlockService.grantUnlock(serverPlayer, unlockId);
		}

		// JutsuTreeSystem.ensureInitialized runs only when something was granted, so a player with
		// no matching legacy progress leaves the tree untouched.
		if (!modernUnlockIds.isEmpty()) {
			JutsuTreeSystem.ensureInitialized(serverPlayer);
		}

		// Mark the player after a successful import/check so the migration runs only once.
		ShinobiProfile.markLegacyUnlockProgressMigrated(serverPlayer);
	}

	/**
	 * A missing file yields an empty set, which lets migrate mark the player as done. IO and JSON
	 * errors are wrapped as IllegalStateException and name only the file, not its full path.
	 */
	static Set<String> readCompletedLegacyProgressIds(File playerDirectory, String playerUuid) {
		File progressFile = getLegacyProgressFile(playerDirectory, playerUuid);
		if (!progressFile.isFile()) {
			return Collections.emptySet();
		}

		try {
			Reader reader = new InputStreamReader(new FileInputStream(progressFile), StandardCharsets.UTF_8);
			try {
				return readCompletedLegacyProgressIds(reader);
			} finally {
				// Closing in finally releases the stream even when parsing throws.
				reader.close();
			}
		} catch (IOException exception) {
			throw new IllegalStateException("Failed to read legacy IceeRamen progress file "
					+ progressFile.getName() + '.', exception);
		} catch (JsonParseException exception) {
			throw new IllegalStateException("Legacy IceeRamen progress file " + progressFile.getName()
					+ " is not valid JSON.", exception);
		}
	}

	/**
	 * Keys that normalize to an id without the iceeramen: prefix are skipped. Keys that normalize
	 * to the empty string, because they are blank or normalizeUnlockId rejected them, are skipped
	 * as well. Entries that isCompleteProgressEntry judges incomplete are skipped too.
	 */
	static Set<String> readCompletedLegacyProgressIds(Reader reader) {
		if (reader == null) {
			throw new IllegalArgumentException("Legacy unlock progress reader cannot be null.");
		}

		JsonElement root = new JsonParser().parse(reader);
		// A top-level array, primitive or JSON null is rejected rather than read as empty. A
		// corrupt file therefore blocks the migration instead of marking the player done.
		if (root == null || !root.isJsonObject()) {
			throw new IllegalStateException("Legacy IceeRamen progress file must contain a JSON object.");
		}

		Set<String> completedIds = new LinkedHashSet<>();
		JsonObject object = root.getAsJsonObject();
		for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
			String id = normalizeLegacyProgressId(entry.getKey());
			if (!id.startsWith(ICEERAMEN_PREFIX) || !isCompleteProgressEntry(entry.getValue())) {
				continue;
			}
			completedIds.add(id);
		}

		return completedIds;
	}

	/**
	 * Ids are normalized again here, so callers may pass raw keys as well. registerKnownUnlocks
	 * runs first so that getKnownUnlocks is populated before the lookup. Tailed beast unlock ids
	 * are excluded even when they are known, so this import never grants them. Ids that normalize
	 * to the same value collapse into one entry.
	 */
	static Set<String> filterKnownModernUnlockIds(Iterable<String> progressIds) {
		if (progressIds == null) {
			throw new IllegalArgumentException("Legacy unlock progress ids cannot be null.");
		}

		ShinobiUnlockService.registerKnownUnlocks();
		Set<String> knownUnlocks = UnlockStore.getKnownUnlocks();
		Set<String> modernUnlockIds = new LinkedHashSet<>();
		for (String progressId : progressIds) {
			String normalizedId = normalizeLegacyProgressId(progressId);
			if (normalizedId.isEmpty()
					|| !knownUnlocks.contains(normalizedId)
					|| TailedBeastCollectionService.isTailedBeastUnlockId(normalizedId)) {
				continue;
			}
			modernUnlockIds.add(normalizedId);
		}
		return modernUnlockIds;
	}

	private static File getLegacyProgressFile(File playerDirectory, String playerUuid) {
		if (playerDirectory == null) {
			throw new IllegalArgumentException("Legacy unlock progress migration requires a player data directory.");
		}
		if (playerUuid == null || playerUuid.trim().isEmpty()) {
			throw new IllegalArgumentException("Legacy unlock progress migration requires a player UUID.");
		}

		// The parent of the player directory is taken as the world directory. For example,
		// world/playerdata resolves to world/advancements/<uuid>.json. A directory with no parent
		// fails here rather than producing a relative path.
		File worldDirectory = playerDirectory.getParentFile();
		if (worldDirectory == null) {
			throw new IllegalStateException("Legacy unlock progress migration could not resolve the world directory.");
		}

		// Legacy progress lives in the world's vanilla advancements directory.
		return new File(new File(worldDirectory, PROGRESS_DIRECTORY_NAME), playerUuid + ".json");
	}

	/**
	 * Null or blank input, and input that UnlockStore.normalizeUnlockId rejects with
	 * IllegalArgumentException, returns the empty string. Both callers then skip it.
	 */
	private static String normalizeLegacyProgressId(String progressId) {
		if (progressId == null || progressId.trim().isEmpty()) {
			return "";
		}

		String trimmed = progressId.trim();
		try {
			String normalized = UnlockStore.normalizeUnlockId(trimmed);
			return LEGACY_DEATH_REAPER_UNLOCK_ID.equals(normalized) ? DEATH_REAPER_UNLOCK_ID : normalized;
		} catch (IllegalArgumentException exception) {
			return "";
		}
	}

	/**
	 * A done field that is present and not JSON null decides on its own: only a JSON boolean true
	 * counts, so the string "true" or the number 1 is incomplete. Without done, the entry needs a
	 * non-empty criteria object.
	 */
	private static boolean isCompleteProgressEntry(JsonElement element) {
		if (element == null || !element.isJsonObject()) {
			return false;
		}

		JsonObject object = element.getAsJsonObject();
		JsonElement done = object.get("done");
		if (done != null && !done.isJsonNull()) {
			return done.isJsonPrimitive()
					&& done.getAsJsonPrimitive().isBoolean()
					&& done.getAsBoolean();
		}

		JsonElement criteria = object.get("criteria");
		if (criteria == null || !criteria.isJsonObject()) {
			return false;
		}

		JsonObject criteriaObject = criteria.getAsJsonObject();
		if (criteriaObject.entrySet().isEmpty()) {
			return false;
		}

		// Every criterion must hold a value that is neither null nor a blank string. For example,
		// {"a":"x","b":""} is incomplete because b is blank, while any other non-null value such
		// as a number passes.
		for (Map.Entry<String, JsonElement> criterion : criteriaObject.entrySet()) {
			JsonElement value = criterion.getValue();
			if (value == null || value.isJsonNull()) {
				return false;
			}
			if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
					&& value.getAsString().trim().isEmpty()) {
				return false;
			}
		}
		return true;
	}
}
