/*
 * Keeps each entity's chakra color as a base id plus an optional override id and source. The
 * server stores these through ShinobiProfile, and the client reads them back from mirrored
 * persistent-data strings. A missing base is filled with a color picked deterministically from the
 * entity UUID, and any id read back is checked against ChakraColor, so an unknown id throws.
 * Server mutators compare against the stored values first, and only on a real change call
 * ProgressionSystem.syncProfile followed by IceeMenuNetwork.sendSnapshot. Client reads depend on
 * updateClientSyncMirror having stored the values that createSyncMirror packs on the server, and
 * migrateLegacyChakraColors moves older player-variable data into the profile.
 */
package net.mcreator.iceeramen.systems.progression;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.entity.Entity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

public final class ChakraColorService {
	/**
	 * Source tag that setDiscordBlackOverride writes, and that clearOverride must match, so
	 * turning the Discord flag off removes only its own override.
	 */
	public static final String DISCORD_OVERRIDE_SOURCE = "discord";

	private static final String LEGACY_BASE_KEY = "chakra_color_base";
	private static final String LEGACY_OVERRIDE_KEY = "chakra_color_override";
	private static final String LEGACY_OVERRIDE_SOURCE_KEY = "chakra_color_override_source";
	/**
	 * Keys under which updateClientSyncMirror writes, and the client-side getters read, the three
	 * synced values in the entity's persistent data.
	 */
	private static final String CLIENT_BASE_MIRROR_KEY = "iceeramen_chakra_color_base_client_mirror";
	private static final String CLIENT_OVERRIDE_MIRROR_KEY = "iceeramen_chakra_color_override_client_mirror";
	private static final String CLIENT_OVERRIDE_SOURCE_MIRROR_KEY = "iceeramen_chakra_color_override_source_client_mirror";
	/**
	 * NBT type id for strings, used by the type check in requireLegacyString.
	 */
	private static final int TAG_STRING = 8;

	/**
	 * Pool for automatic base assignment. BLACK is left out, so an assigned base is never black;
	 * black only arrives as an override or an explicit base.
	 */
	private static final ChakraColor[] RANDOM_POOL = new ChakraColor[] {
			ChakraColor.WHITE,
			ChakraColor.YELLOW,
			ChakraColor.GREEN,
			ChakraColor.RED,
			ChakraColor.DARK_BLUE,
			ChakraColor.PURPLE,
			ChakraColor.PINK
	};

	private ChakraColorService() {
	}

	/**
	 * When all three presence flags are false it returns with nothing changed. Once any key
	 * exists, all three must pass the string check or it throws before anything is written. An
	 * empty legacy base keeps the profile base as is, while an empty legacy override clears the
	 * profile override. A source with no override color throws instead of migrating.
	 */
	public static void migrateLegacyChakraColors(Entity owner, CompoundNBT playerVariablesNbt) {
		if (owner == null)
			throw new IllegalArgumentException("Chakra color migration requires a player owner.");
		if (playerVariablesNbt == null)
			throw new IllegalArgumentException("Chakra color migration requires player variable NBT.");

		boolean hasBase = playerVariablesNbt.func_74764_b(LEGACY_BASE_KEY);
		boolean hasOverride = playerVariablesNbt.func_74764_b(LEGACY_OVERRIDE_KEY);
		boolean hasOverrideSource = playerVariablesNbt.func_74764_b(LEGACY_OVERRIDE_SOURCE_KEY);
		if (!hasBase && !hasOverride && !hasOverrideSource)
			return;

		requireLegacyString(playerVariablesNbt, LEGACY_BASE_KEY);
		requireLegacyString(playerVariablesNbt, LEGACY_OVERRIDE_KEY);
		requireLegacyString(playerVariablesNbt, LEGACY_OVERRIDE_SOURCE_KEY);

		String baseId = playerVariablesNbt.func_74779_i(LEGACY_BASE_KEY);
		String overrideId = playerVariablesNbt.func_74779_i(LEGACY_OVERRIDE_KEY);
		String overrideSource = playerVariablesNbt.func_74779_i(LEGACY_OVERRIDE_SOURCE_KEY);

		if (!baseId.isEmpty()) {
			ChakraColor.requireById(baseId, "legacy base chakra color");
			ShinobiProfile.setChakraColorBaseId(owner, baseId);
		}

		if (!overrideId.isEmpty()) {
			ChakraColor.requireById(overrideId, "legacy override chakra color");
			ShinobiProfile.setChakraColorOverride(owner, overrideId, overrideSource);
		} else {
			if (!overrideSource.isEmpty())
				throw new IllegalStateException("Legacy chakra color override source exists without an override color.");
			ShinobiProfile.clearChakraColorOverride(owner);
		}
	}

	/**
	 * Returns true only when it had to pick and store a base, which also triggers a profile sync.
	 * A stored base is only validated, and an unknown stored id throws rather than being replaced.
	 */
	public static boolean ensureAssigned(Entity entity) {
		String baseId = ShinobiProfile.getChakraColorBaseId(entity);
		if (!baseId.isEmpty()) {
			ChakraColor.requireById(baseId, "base chakra color");
			return false;
		}

		ChakraColor assigned = chooseStableColor(entity);
		ShinobiProfile.setChakraColorBaseId(entity, assigned.getId());
		ProgressionSystem.syncProfile(entity, "chakra color assignment");
		return true;
	}

	/**
	 * On the client the mirror must already hold a base, or this throws. On the server the getter
	 * can write: a missing base is assigned and synced before being read back.
	 */
	public static ChakraColor getBaseColor(Entity entity) {
		if (isClientEntity(entity)) {
			String mirror = requireClientBaseMirror(entity);
			return ChakraColor.requireById(mirror, "client base chakra color");
		}
		ensureAssigned(entity);
		return ChakraColor.requireById(ShinobiProfile.getChakraColorBaseId(entity), "base chakra color");
	}

	/**
	 * An override, when present, wins over the base. For example, base GREEN with override 'black'
	 * yields BLACK, and clearing the override returns GREEN.
	 */
	public static ChakraColor getEffectiveColor(Entity entity) {
		if (isClientEntity(entity)) {
			String override = getClientOverrideMirror(entity);
			if (override.isEmpty())
				return getBaseColor(entity);
			return ChakraColor.requireById(override, "client override chakra color");
		}

		String override = ShinobiProfile.getChakraColorOverrideId(entity);
		if (override.isEmpty())
			return getBaseColor(entity);
		return ChakraColor.requireById(override, "override chakra color");
	}

	/**
	 * A null source is stored as an empty string. Returns false without syncing when both color id
	 * and source already match, so re-applying BLACK from 'discord' twice only syncs the first
	 * time.
	 */
	public static boolean setOverride(ServerPlayerEntity player, ChakraColor color, String source) {
		player = requireServerPlayer(player, "chakra color override");
		color = requireColor(color, "chakra color override");

		String colorId = color.getId();
		String safeSource = source == null ? "" : source;
		if (colorId.equals(ShinobiProfile.getChakraColorOverrideId(player))
				&& safeSource.equals(ShinobiProfile.getChakraColorOverrideSource(player))) {
			return false;
		}

		ShinobiProfile.setChakraColorOverride(player, colorId, safeSource);
		ProgressionSystem.syncProfile(player, "chakra color override");
		IceeMenuNetwork.sendSnapshot(player, false);
		return true;
	}

	/**
	 * Same pattern as setOverride: it returns false on an unchanged id, and otherwise stores the
	 * id, syncs the profile, then sends the menu snapshot.
	 */
	public static boolean setBaseColor(ServerPlayerEntity player, ChakraColor color) {
		player = requireServerPlayer(player, "base chakra color");
		color = requireColor(color, "base chakra color");

		if (color.getId().equals(ShinobiProfile.getChakraColorBaseId(player)))
			return false;

		ShinobiProfile.setChakraColorBaseId(player, color.getId());
		ProgressionSystem.syncProfile(player, "chakra color base");
		IceeMenuNetwork.sendSnapshot(player, false);
		return true;
	}

	/**
	 * Turning the flag off only clears an override whose source is 'discord', so an override set
	 * under another source survives.
	 */
	public static boolean setDiscordBlackOverride(ServerPlayerEntity player, boolean active) {
		if (active)
			return setOverride(player, ChakraColor.BLACK, DISCORD_OVERRIDE_SOURCE);
		return clearOverride(player, DISCORD_OVERRIDE_SOURCE);
	}

	/**
	 * An empty or null source clears any override. A non-empty source clears only when it equals
	 * the stored one, so clearOverride(player, "admin") returns false while a 'discord' override
	 * is in place. It also returns false when neither an override id nor a source is stored.
	 */
	public static boolean clearOverride(ServerPlayerEntity player, String source) {
		player = requireServerPlayer(player, "chakra color override clear");
		String safeSource = source == null ? "" : source;
		String override = ShinobiProfile.getChakraColorOverrideId(player);
		String overrideSource = ShinobiProfile.getChakraColorOverrideSource(player);
		if (!safeSource.isEmpty() && !safeSource.equals(overrideSource))
			return false;
		if (override.isEmpty() && overrideSource.isEmpty())
			return false;

		ShinobiProfile.clearChakraColorOverride(player);
		ProgressionSystem.syncProfile(player, "chakra color override clear");
		IceeMenuNetwork.sendSnapshot(player, false);
		return true;
	}

	/**
	 * Builds the server-side payload for client mirrors, assigning a missing base first so the
	 * mirror always carries a valid base id. The override may be empty, but a source without an
	 * override throws.
	 */
	public static ChakraColorMirror createSyncMirror(Entity entity) {
		if (entity == null)
			throw new IllegalArgumentException("Chakra color sync mirror requires an entity.");
		ensureAssignedForSync(entity);
		String base = ShinobiProfile.getChakraColorBaseId(entity);
		String override = ShinobiProfile.getChakraColorOverrideId(entity);
		String source = ShinobiProfile.getChakraColorOverrideSource(entity);
		ChakraColor.requireById(base, "base chakra color sync");
		if (!override.isEmpty())
			ChakraColor.requireById(override, "override chakra color sync");
		else if (!source.isEmpty())
			throw new IllegalStateException("Chakra color override source exists without an override color.");
		return new ChakraColorMirror(base, override, source);
	}

	/**
	 * Client-side counterpart of createSyncMirror. Nulls become empty strings, and the same
	 * validity rules run before anything is written, so a rejected payload leaves the previous
	 * mirror in place.
	 */
	public static void updateClientSyncMirror(Entity entity, String base, String override, String source) {
		if (entity == null)
			throw new IllegalArgumentException("Chakra color client mirror requires an entity.");
		String safeBase = base == null ? "" : base;
		String safeOverride = override == null ? "" : override;
		String safeSource = source == null ? "" : source;
		if (safeBase.isEmpty())
			throw new IllegalStateException("Chakra color client mirror is missing a base color.");
		ChakraColor.requireById(safeBase, "client base chakra color mirror");
		if (!safeOverride.isEmpty())
			ChakraColor.requireById(safeOverride, "client override chakra color mirror");
		else if (!safeSource.isEmpty())
			throw new IllegalStateException("Chakra color client mirror has an override source without an override color.");

		CompoundNBT data = entity.getPersistentData();
		data.func_74778_a(CLIENT_BASE_MIRROR_KEY, safeBase);
		data.func_74778_a(CLIENT_OVERRIDE_MIRROR_KEY, safeOverride);
		data.func_74778_a(CLIENT_OVERRIDE_SOURCE_MIRROR_KEY, safeSource);
	}

	/**
	 * Like ensureAssigned, but it does not call ProgressionSystem.syncProfile and does not report
	 * whether it assigned a base.
	 */
	private static void ensureAssignedForSync(Entity entity) {
		String baseId = ShinobiProfile.getChakraColorBaseId(entity);
		if (baseId.isEmpty()) {
			ShinobiProfile.setChakraColorBaseId(entity, chooseStableColor(entity).getId());
			return;
		}
		ChakraColor.requireById(baseId, "base chakra color sync");
	}

	/**
	 * The result depends only on the UUID. The prefixed UUID string is hashed into a name-based
	 * UUID, its two 64-bit halves are XORed and truncated to int, and floorMod maps that into
	 * 0..6. floorMod keeps negatives in range: an int of -3 gives index 4, DARK_BLUE, where %
	 * would give -3.
	 */
	private static ChakraColor chooseStableColor(Entity entity) {
		if (entity == null)
			throw new IllegalArgumentException("Chakra color assignment requires an entity.");
		UUID uuid = entity.func_110124_au();
		UUID seed = UUID.nameUUIDFromBytes(("iceeramen:chakra_color:" + uuid.toString()).getBytes(StandardCharsets.UTF_8));
		int index = Math.floorMod((int) (seed.getLeastSignificantBits() ^ seed.getMostSignificantBits()), RANDOM_POOL.length);
		return RANDOM_POOL[index];
	}

	/**
	 * A null entity or a null field_70170_p counts as not client, which sends the color getters
	 * down the server path.
	 */
	private static boolean isClientEntity(Entity entity) {
		return entity != null && entity.field_70170_p != null && entity.field_70170_p.field_72995_K;
	}

	private static String requireClientBaseMirror(Entity entity) {
		if (entity == null)
			throw new IllegalArgumentException("Client chakra color mirror requires an entity.");
		String base = entity.getPersistentData().func_74779_i(CLIENT_BASE_MIRROR_KEY);
		if (base == null || base.isEmpty())
			throw new IllegalStateException("Client base chakra color mirror is missing.");
		return base;
	}

	/**
	 * Returns an empty string when no override is mirrored, but throws if a source was mirrored on
	 * its own.
	 */
	private static String getClientOverrideMirror(Entity entity) {
		if (entity == null)
			throw new IllegalArgumentException("Client chakra color mirror requires an entity.");
		String override = entity.getPersistentData().func_74779_i(CLIENT_OVERRIDE_MIRROR_KEY);
		String source = entity.getPersistentData().func_74779_i(CLIENT_OVERRIDE_SOURCE_MIRROR_KEY);
		if (override == null || override.isEmpty()) {
			if (source != null && !source.isEmpty())
				throw new IllegalStateException("Client chakra color override source exists without an override color.");
			return override == null ? "" : override;
		}
		return override;
	}

	private static ServerPlayerEntity requireServerPlayer(ServerPlayerEntity player, String action) {
		if (player == null)
			throw new IllegalArgumentException(action + " requires a server player.");
		return player;
	}

	private static ChakraColor requireColor(ChakraColor color, String action) {
		if (color == null)
			throw new IllegalArgumentException(action + " requires a chakra color.");
		return color;
	}

	/**
	 * Called for all three legacy keys once any one is present. Each key must pass the TAG_STRING
	 * type check, or migration throws before anything is written.
	 */
	private static void requireLegacyString(CompoundNBT nbt, String key) {
		if (!nbt.func_150297_b(key, TAG_STRING))
			throw new IllegalStateException("Legacy chakra color field '" + key + "' must be a string.");
	}

	/**
	 * Immutable carrier of the three validated ids; the private constructor means only
	 * createSyncMirror builds one. override and source may be empty strings.
	 */
	public static final class ChakraColorMirror {
		public final String base;
		public final String override;
		public final String source;

		private ChakraColorMirror(String base, String override, String source) {
			this.base = base;
			this.override = override;
			this.source = source;
		}
	}
}
