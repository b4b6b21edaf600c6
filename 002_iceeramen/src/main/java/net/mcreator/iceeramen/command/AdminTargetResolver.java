/*
 * Turns a comma-separated target string into a list of player targets without duplicates, plus one
 * failure message for each entry that does not resolve. Each entry is tried in a fixed order: as a
 * selector if it starts with '@', then as an online name, then as a cached profile name, and last
 * as a UUID. Offline targets are accepted only when a .dat file already exists for them, and
 * editOffline later rewrites that same file. splitTopLevel and currentSegmentStart share the same
 * bracket, quote and escape rules, so both agree on where one entry ends and the next begins.
 */
package net.mcreator.iceeramen.command;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.command.CommandSource;
import net.minecraft.command.arguments.EntitySelector;
import net.minecraft.command.arguments.EntitySelectorParser;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.CompressedStreamTools;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.storage.FolderName;

/**
 * Target resolution for the admin commands. It accepts Minecraft selectors,
 * plain names and UUIDs, collecting one failure message per unresolved entry.
 * Offline players resolve through the server's profile cache and must already
 * have playerdata.
 */
public final class AdminTargetResolver {
	/**
	 * NBT type id for a compound tag, so the ForgeData check rejects a key that holds any other
	 * tag type.
	 */
	private static final int TAG_COMPOUND = 10;

	private AdminTargetResolver() {
	}

	public static Resolution resolve(CommandSource source, String raw) {
		if (source == null || raw == null)
			return new Resolution(Collections.emptyList(), Collections.singletonList("Target list is missing."));
		MinecraftServer server = source.func_197028_i();
		Map<UUID, Target> targets = new LinkedHashMap<>();
		List<String> failures = new ArrayList<>();
		for (String token : splitTopLevel(raw)) {
			String trimmed = token.trim();
			// Produced by input such as "a,,b" or a trailing comma, and reported as its own
			// failure.
			if (trimmed.isEmpty()) {
				failures.add("Empty target entry.");
				continue;
			}
			if (trimmed.charAt(0) == '@') {
				try {
					// The boolean from the source's level-2 check is passed to the parser. Any
					// CommandSyntaxException from parsing or from evaluating the selector lands in
					// the catch below as one failure for this entry.
					EntitySelector selector = new EntitySelectorParser(new StringReader(trimmed),
							source.func_197034_c(2)).func_201345_m();
					Collection<ServerPlayerEntity> players = selector.func_197342_d(source);
					if (players.isEmpty())
						failures.add(trimmed + ": selector matched no players.");
					for (ServerPlayerEntity player : players) {
						// putIfAbsent keeps whichever Target was added first for a UUID, so later
						// entries for the same player are ignored.
						targets.putIfAbsent(player.func_110124_au(), Target.online(player));
					}
				} catch (CommandSyntaxException e) {
					failures.add(trimmed + ": " + e.getRawMessage().getString());
				}
				continue;
			}

			// Online players are checked before the profile cache.
			ServerPlayerEntity online = server.func_184103_al().func_152612_a(trimmed);
			if (online != null) {
				targets.putIfAbsent(online.func_110124_au(), Target.online(online));
				continue;
			}
			GameProfile cached = server.func_152358_ax().func_152655_a(trimmed);
			if (cached != null && cached.getId() != null) {
				addOfflineIfKnown(server, targets, failures, trimmed, cached);
				continue;
			}
			// UUID.fromString throws IllegalArgumentException for text that is not a UUID. A token
			// that is neither a known name nor a UUID therefore ends as "unknown player profile".
			try {
				UUID uuid = UUID.fromString(trimmed);
				ServerPlayerEntity onlineByUuid = server.func_184103_al().func_177451_a(uuid);
				if (onlineByUuid != null) {
					targets.putIfAbsent(uuid, Target.online(onlineByUuid));
					continue;
				}
				// When the cache has no profile for the UUID, the token itself becomes the profile
				// name. getName then shows the UUID text.
				GameProfile byUuid = server.func_152358_ax().func_152652_a(uuid);
				if (byUuid == null)
					byUuid = new GameProfile(uuid, trimmed);
				addOfflineIfKnown(server, targets, failures, trimmed, byUuid);
			} catch (IllegalArgumentException ignored) {
				failures.add(trimmed + ": unknown player profile.");
			}
		}
		// Targets appear in first-seen order. Both lists can be non-empty at once, since failures
		// do not stop later entries.
		return new Resolution(new ArrayList<>(targets.values()), failures);
	}

	/**
	 * Adds the offline target only when its player data file already exists. Otherwise the entry
	 * is reported as a failure and no target is returned for it.
	 */
	private static void addOfflineIfKnown(MinecraftServer server, Map<UUID, Target> targets, List<String> failures,
			String token, GameProfile profile) {
		Path path = playerDataPath(server, profile.getId());
		if (!Files.isRegularFile(path)) {
			failures.add(token + ": no existing player data was found.");
			return;
		}
		targets.putIfAbsent(profile.getId(), Target.offline(profile, path));
	}

	/** Splits top-level commas only outside NBT/selector brackets and quotes. */
	static List<String> splitTopLevel(String raw) {
		// Example: `@a[name="x,y"],Steve` gives ["@a[name=\"x,y\"]", "Steve"], because the first
		// comma is inside brackets and quotes. The result always has at least one element, so ""
		// gives [""]. An unmatched ']' never drives the depth below zero.
		List<String> values = new ArrayList<>();
		StringBuilder current = new StringBuilder();
		int squares = 0;
		boolean quoted = false;
		boolean escaped = false;
		for (int i = 0; i < raw.length(); ++i) {
			char c = raw.charAt(i);
			if (escaped) {
				current.append(c);
				escaped = false;
				continue;
			}
			// Escapes count only inside quotes. Both the backslash and the next character are kept
			// as written.
			if (c == '\\' && quoted) {
				current.append(c);
				escaped = true;
				continue;
			}
			// The quote is toggled before the bracket checks and is still appended, so quotes
			// survive in the entry.
			if (c == '"')
				quoted = !quoted;
			if (!quoted) {
				if (c == '[') {
					++squares;
				} else if (c == ']' && squares > 0) {
					--squares;
				} else if (c == ',' && squares == 0) {
					values.add(current.toString());
					current.setLength(0);
					continue;
				}
			}
			current.append(c);
		}
		values.add(current.toString());
		return values;
	}

	/** Start offset of the raw comma-separated fragment currently being typed. */
	static int currentSegmentStart(String raw) {
		// Uses the same scan as splitTopLevel. Example: for "Steve, Al" the comma at index 5 sets
		// start to 6, and the skipped space makes the result 7. If raw ends with a comma and
		// spaces, the result is raw.length().
		if (raw == null || raw.isEmpty())
			return 0;
		int start = 0;
		int squares = 0;
		boolean quoted = false;
		boolean escaped = false;
		for (int i = 0; i < raw.length(); ++i) {
			char c = raw.charAt(i);
			if (escaped) {
				escaped = false;
				continue;
			}
			if (c == '\\' && quoted) {
				escaped = true;
				continue;
			}
			if (c == '"')
				quoted = !quoted;
			if (!quoted) {
				if (c == '[')
					++squares;
				else if (c == ']' && squares > 0)
					--squares;
				else if (c == ',' && squares == 0)
					start = i + 1;
			}
		}
		while (start < raw.length() && Character.isWhitespace(raw.charAt(start)))
			++start;
		return start;
	}

	private static Path playerDataPath(MinecraftServer server, UUID uuid) {
		// The file is "<uuid>.dat" inside the server folder given by FolderName.field_237247_c_.
		return server.func_240776_a_(FolderName.field_237247_c_).resolve(uuid.toString() + ".dat");
	}

	/**
	 * Read-only wrapper around one resolve call. Both lists are unmodifiable views.
	 */
	public static final class Resolution {
		private final List<Target> targets;
		private final List<String> failures;

		private Resolution(List<Target> targets, List<String> failures) {
			this.targets = Collections.unmodifiableList(targets);
			this.failures = Collections.unmodifiableList(failures);
		}

		public List<Target> getTargets() {
			return targets;
		}

		/** One message per input entry that did not resolve. */
		public List<String> getFailures() {
			return failures;
		}
	}

	/**
	 * Receives the player's ForgeData compound and edits it in place. Throwing IOException aborts
	 * the edit before anything is written.
	 */
	public interface OfflineMutation {
		void apply(CompoundNBT forgeData) throws IOException;
	}

	/**
	 * The factories set exactly one of player and dataPath, so isOnline decides which of the two
	 * is usable.
	 */
	public static final class Target {
		private final GameProfile profile;
		private final ServerPlayerEntity player;
		private final Path dataPath;

		private Target(GameProfile profile, ServerPlayerEntity player, Path dataPath) {
			this.profile = profile;
			this.player = player;
			this.dataPath = dataPath;
		}

		private static Target online(ServerPlayerEntity player) {
			return new Target(player.func_146103_bH(), player, null);
		}

		private static Target offline(GameProfile profile, Path dataPath) {
			return new Target(profile, null, dataPath);
		}

		public UUID getId() {
			return profile.getId();
		}

		public String getName() {
			String name = profile.getName();
			// A null or blank profile name falls back to the UUID string.
			return name == null || name.trim().isEmpty() ? getId().toString() : name;
		}

		public boolean isOnline() {
			return player != null;
		}

		public ServerPlayerEntity getPlayer() {
			return player;
		}

		/**
		 * Applies the mutation to an offline player's ForgeData and replaces the
		 * save through a temporary file. Mutation failure leaves the original file
		 * untouched.
		 */
		public void editOffline(OfflineMutation mutation) throws IOException {
			if (isOnline())
				throw new IllegalStateException("Target is online.");
			CompoundNBT tag = CompressedStreamTools.func_244263_a(dataPath.toFile());
			// A null read result, or a ForgeData entry that is not a compound, aborts before any
			// file is created.
			if (tag == null || !tag.func_150297_b("ForgeData", TAG_COMPOUND)) {
				throw new IOException("Existing player data has no valid ForgeData compound.");
			}
			CompoundNBT forgeData = tag.func_74775_l("ForgeData");
			mutation.apply(forgeData);
			tag.func_218657_a("ForgeData", forgeData);
			// The temp file goes in the same directory as the save, so the move stays on one
			// filesystem and the atomic attempt can succeed.
			Path temporary = Files.createTempFile(dataPath.getParent(), getId().toString() + ".", ".dat.tmp");
			boolean moved = false;
			try {
				CompressedStreamTools.func_244264_a(tag, temporary.toFile());
				try {
					// Atomic replace is tried first. If the filesystem does not support it, a
					// plain replacing move is used instead.
					Files.move(temporary, dataPath, StandardCopyOption.ATOMIC_MOVE,
							StandardCopyOption.REPLACE_EXISTING);
				} catch (AtomicMoveNotSupportedException e) {
					Files.move(temporary, dataPath, StandardCopyOption.REPLACE_EXISTING);
				}
				moved = true;
			} finally {
				// If the write or the move throws, the temp file is deleted and the original save
				// keeps its previous contents.
				if (!moved)
					Files.deleteIfExists(temporary);
			}
		}
	}
}
