/*
 * Casts two shadow jutsu, Shadow Possession and Shadow Strangle, and tracks each player's live
 * shadow by storing its entity id in the player's persistent NBT. A cast validates its context and
 * stops if a live shadow of that kind exists or the player is silenced. It then spends chakra,
 * spawns and configures the entity, records its id and sets the cooldown. The clear methods drop a
 * record only when it matches the ending entity, and lookups drop records whose entity is gone. A
 * separate per-target expiry tick marks a short combo window after possession, capped at 70 ticks.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;

public final class NaraJutsuCastHelper {
	public static final String SHADOW_POSSESSION_REQUIREMENT_ID = "nara_shadow_possession";
	public static final double SHADOW_POSSESSION_COST = 70.0D;
	public static final int SHADOW_POSSESSION_COOLDOWN_TICKS = 150;
	public static final String SHADOW_POSSESSION_SELECTED_MOVE = "Shadow Possession";
	public static final String SHADOW_STRANGLE_REQUIREMENT_ID = "nara_shadow_strangle";
	public static final double SHADOW_STRANGLE_COST = 90.0D;
	public static final int SHADOW_STRANGLE_COOLDOWN_TICKS = 150;
	public static final String SHADOW_STRANGLE_SELECTED_MOVE = "Shadow Strangle";

	/**
	 * Player NBT keys holding the positive entity id of the caster's live possession or strangle
	 * shadow; an absent key means none is recorded.
	 */
	private static final String ACTIVE_SHADOW_POSSESSION_KEY = "iceeramen_active_shadow_possession";
	private static final String ACTIVE_SHADOW_STRANGLE_KEY = "iceeramen_active_shadow_strangle";
	/**
	 * Target NBT key holding the absolute game tick at which the possession combo window closes.
	 */
	private static final String SHADOW_POSSESSION_COMBO_UNTIL_KEY = "iceeramen_shadow_possession_combo_until";
	/**
	 * NBT type id that matches any numeric tag in a typed contains check, so int, long and double
	 * values all pass it.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	/**
	 * Upper bound on a combo window in ticks: marking rejects longer windows, and reading clamps
	 * stored ones down to it.
	 */
	private static final int MAX_SHADOW_POSSESSION_COMBO_TICKS = 70;

	private NaraJutsuCastHelper() {
	}

	public static boolean castShadowPossession(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Shadow Possession cast", SHADOW_POSSESSION_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// The lookup validates the stored id and clears it when the entity is dead or missing, so
		// a stale record does not block recasting.
		if (hasActive(player)) {
			return false;
		}
		// Silence blocks the cast before any chakra is spent.
		if (CombatControlStatusSystem.isJutsuSilenced(player)) {
			sendSilenced(player);
			return false;
		}
		// Cost and cooldown come from the registered requirement for this jutsu.
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			return false;
		}
		// The entity is added to the world and its id is then recorded as the active shadow; only
		// a cast that gets this far sets the cooldown.
		NaraJutsuEntities.ShadowPossessionEntity shadow = new NaraJutsuEntities.ShadowPossessionEntity(NaraJutsuEntities.SHADOW_POSSESSION, player.field_70170_p);
		shadow.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
		player.field_70170_p.func_217376_c(shadow);
		setActive(player, shadow);
		castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
		JutsuSoundHelper.playShadowCast(player);
		return true;
	}

	public static boolean castShadowStrangle(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Shadow Strangle cast", SHADOW_STRANGLE_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// Possession and strangle are tracked under separate keys, so a live possession does not
		// block a strangle or the reverse.
		if (hasActiveShadowStrangle(player)) {
			return false;
		}
		// Silence blocks the cast before any chakra is spent.
		if (CombatControlStatusSystem.isJutsuSilenced(player)) {
			sendSilenced(player);
			return false;
		}
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost())) {
			return false;
		}
		NaraJutsuEntities.ShadowStrangleEntity strangle = new NaraJutsuEntities.ShadowStrangleEntity(NaraJutsuEntities.SHADOW_STRANGLE, player.field_70170_p);
		strangle.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
		player.field_70170_p.func_217376_c(strangle);
		setActiveShadowStrangle(player, strangle);
		castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
		JutsuSoundHelper.playShadowCast(player);
		return true;
	}

	public static void cancelActiveShadows(ServerPlayerEntity player) {
		requireServerPlayer(player, "Nara shadow cancel");
		// Both records are dropped up front, then each loaded shadow of either kind in this world
		// that the player owns is cancelled.
		player.getPersistentData().func_82580_o(ACTIVE_SHADOW_POSSESSION_KEY);
		player.getPersistentData().func_82580_o(ACTIVE_SHADOW_STRANGLE_KEY);
		// Matches are collected into an array first, so cancelling does not run while the world's
		// entity stream is still being walked.
		Entity[] loaded = player.func_71121_q().getEntities().filter(loadedEntity -> loadedEntity instanceof NaraJutsuEntities.ShadowPossessionEntity || loadedEntity instanceof NaraJutsuEntities.ShadowStrangleEntity).toArray(Entity[]::new);
		for (Entity entity : loaded) {
			if (entity instanceof NaraJutsuEntities.ShadowPossessionEntity) {
				NaraJutsuEntities.ShadowPossessionEntity possession = (NaraJutsuEntities.ShadowPossessionEntity) entity;
				if (possession.isOwnedBy(player)) {
					possession.cancelImmediately();
				}
			} else {
				NaraJutsuEntities.ShadowStrangleEntity strangle = (NaraJutsuEntities.ShadowStrangleEntity) entity;
				if (strangle.isOwnedBy(player)) {
					strangle.cancelImmediately();
				}
			}
		}
		// Lifts the root and silence this player applied under the nara_shadow source.
		CombatControlStatusSystem.clearRootAndSilenceFrom(player, player.func_110124_au(), "nara_shadow");
	}

	/**
	 * Example: ticks 40 at game time 5000 stores 5040; ticks 0 or 71 throw, and a null target or a
	 * client world does nothing.
	 */
	public static void markShadowPossessed(LivingEntity target, int ticks) {
		if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
			return;
		}
		if (ticks <= 0) {
			throw new IllegalArgumentException("Shadow Possession combo window requires a positive duration, received " + ticks + ".");
		}
		// Reject windows longer than the supported maximum.
		if (ticks > MAX_SHADOW_POSSESSION_COMBO_TICKS) {
			throw new IllegalArgumentException("Shadow Possession combo window exceeds the supported duration: " + ticks + ".");
		}
		target.getPersistentData().func_74772_a(SHADOW_POSSESSION_COMBO_UNTIL_KEY, target.field_70170_p.func_82737_E() + ticks);
	}

	static void clearShadowPossessed(Entity target) {
		if (target == null || target.field_70170_p == null || target.field_70170_p.field_72995_K) {
			return;
		}
		target.getPersistentData().func_82580_o(SHADOW_POSSESSION_COMBO_UNTIL_KEY);
	}

	/**
	 * Reads the expiry through the validating reader, which may clamp it; an absent key reads as 0
	 * and means not possessed, and an expired tick is removed before returning false.
	 */
	public static boolean isShadowPossessed(Entity target) {
		if (target == null || target.field_70170_p == null) {
			return false;
		}
		long now = target.field_70170_p.func_82737_E();
		long expiresAt = readShadowPossessionComboUntil(target.getPersistentData(), now, "Shadow Possession combo window");
		if (expiresAt == 0L) {
			return false;
		}
		if (expiresAt <= now) {
			target.getPersistentData().func_82580_o(SHADOW_POSSESSION_COMBO_UNTIL_KEY);
			return false;
		}
		return true;
	}

	static void clearShadowPossession(LivingEntity owner, NaraJutsuEntities.ShadowPossessionEntity shadow) {
		if (!(owner instanceof ServerPlayerEntity) || shadow == null) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		// Clears only when the stored id matches this shadow, so a shadow ending late does not
		// erase the record of a newer one.
		if (getStoredActiveEntityId(player, ACTIVE_SHADOW_POSSESSION_KEY, "Shadow Possession active state") == shadow.func_145782_y()) {
			player.getPersistentData().func_82580_o(ACTIVE_SHADOW_POSSESSION_KEY);
		}
	}

	static void clearShadowStrangle(LivingEntity owner, NaraJutsuEntities.ShadowStrangleEntity strangle) {
		if (!(owner instanceof ServerPlayerEntity) || strangle == null) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		if (getStoredActiveEntityId(player, ACTIVE_SHADOW_STRANGLE_KEY, "Shadow Strangle active state") == strangle.func_145782_y()) {
			player.getPersistentData().func_82580_o(ACTIVE_SHADOW_STRANGLE_KEY);
		}
	}

	private static boolean hasActive(ServerPlayerEntity player) {
		return getActiveShadowPossession(player) != null;
	}

	private static void setActive(ServerPlayerEntity player, NaraJutsuEntities.ShadowPossessionEntity shadow) {
		requireServerPlayer(player, "Shadow Possession active state");
		if (shadow == null) {
			throw new IllegalArgumentException("Shadow Possession active state requires a shadow entity.");
		}
		setStoredActiveEntityId(player, ACTIVE_SHADOW_POSSESSION_KEY, shadow.func_145782_y(), "Shadow Possession active state");
	}

	private static boolean hasActiveShadowStrangle(ServerPlayerEntity player) {
		return getActiveShadowStrangle(player) != null;
	}

	private static void setActiveShadowStrangle(ServerPlayerEntity player, NaraJutsuEntities.ShadowStrangleEntity strangle) {
		requireServerPlayer(player, "Shadow Strangle active state");
		if (strangle == null) {
			throw new IllegalArgumentException("Shadow Strangle active state requires a strangle entity.");
		}
		setStoredActiveEntityId(player, ACTIVE_SHADOW_STRANGLE_KEY, strangle.func_145782_y(), "Shadow Strangle active state");
	}

	private static NaraJutsuEntities.ShadowPossessionEntity getActiveShadowPossession(ServerPlayerEntity player) {
		int entityId = getStoredActiveEntityId(player, ACTIVE_SHADOW_POSSESSION_KEY, "Shadow Possession active lookup");
		if (entityId == 0) {
			return null;
		}
		Entity entity = player.field_70170_p.func_73045_a(entityId);
		if (entity instanceof NaraJutsuEntities.ShadowPossessionEntity && entity.func_70089_S()) {
			return (NaraJutsuEntities.ShadowPossessionEntity) entity;
		}
		player.getPersistentData().func_82580_o(ACTIVE_SHADOW_POSSESSION_KEY);
		return null;
	}

	private static NaraJutsuEntities.ShadowStrangleEntity getActiveShadowStrangle(ServerPlayerEntity player) {
		int entityId = getStoredActiveEntityId(player, ACTIVE_SHADOW_STRANGLE_KEY, "Shadow Strangle active lookup");
		if (entityId == 0) {
			return null;
		}
		Entity entity = player.field_70170_p.func_73045_a(entityId);
		if (entity instanceof NaraJutsuEntities.ShadowStrangleEntity && entity.func_70089_S()) {
			return (NaraJutsuEntities.ShadowStrangleEntity) entity;
		}
		player.getPersistentData().func_82580_o(ACTIVE_SHADOW_STRANGLE_KEY);
		return null;
	}

	/**
	 * Returns 0 when nothing is stored; a present value that is not numeric, or is zero or
	 * negative, throws IllegalStateException rather than reading as absent. Example: a stored -3
	 * fails with "contains invalid entity id -3".
	 */
	private static int getStoredActiveEntityId(ServerPlayerEntity player, String key, String source) {
		requireServerPlayer(player, source);
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(key)) {
			return 0;
		}
		if (!data.func_150297_b(key, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " must store a numeric entity id.");
		}
		int entityId = data.func_74762_e(key);
		if (entityId <= 0) {
			throw new IllegalStateException(source + " contains invalid entity id " + entityId + ".");
		}
		return entityId;
	}

	private static void setStoredActiveEntityId(ServerPlayerEntity player, String key, int entityId, String source) {
		requireServerPlayer(player, source);
		if (entityId <= 0) {
			throw new IllegalArgumentException(source + " requires a positive entity id, received " + entityId + ".");
		}
		player.getPersistentData().func_74768_a(key, entityId);
	}

	private static long readShadowPossessionComboUntil(CompoundNBT data, long now, String source) {
		// Absent state reads as 0; any other malformed value fails loudly.
		if (!data.func_74764_b(SHADOW_POSSESSION_COMBO_UNTIL_KEY)) {
			return 0L;
		}
		if (!data.func_150297_b(SHADOW_POSSESSION_COMBO_UNTIL_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " must store a numeric expiry tick.");
		}
		// Read as a double first so fractional, negative, infinite or NaN values are caught: 12.5
		// fails here, while 1200 passes and is then read as a long.
		double value = data.func_74769_h(SHADOW_POSSESSION_COMBO_UNTIL_KEY);
		if (!Double.isFinite(value)
				|| Math.floor(value) != value
				|| value < 0.0D
				|| value > Long.MAX_VALUE) {
			throw new IllegalStateException(source + " must be a non-negative whole tick in long range: " + value + ".");
		}
		long expiresAt = data.func_74763_f(SHADOW_POSSESSION_COMBO_UNTIL_KEY);
		// Clamp a future tick beyond the supported window to the maximum and store it back.
		if (expiresAt > now && expiresAt - now > MAX_SHADOW_POSSESSION_COMBO_TICKS) {
			expiresAt = now + MAX_SHADOW_POSSESSION_COMBO_TICKS;
			data.func_74772_a(SHADOW_POSSESSION_COMBO_UNTIL_KEY, expiresAt);
		}
		return expiresAt;
	}

	private static void sendSilenced(ServerPlayerEntity player) {
		// The false flag sends the silence text as a chat message rather than to the action bar,
		// then the fizzle effect is spawned.
		player.func_146105_b(new StringTextComponent(CombatControlStatusSystem.getSilenceMessage(player)), false);
		CombatControlStatusSystem.spawnSilenceFizzle(player);
	}

	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		// Rejects a null player, a player with no world, and a client-side world.
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		}
	}

	/**
	 * Resolves a saved requirement id to its registered form; null or empty input throws, and an
	 * empty resolution counts as unregistered and throws too.
	 */
	static String requireRequirementId(String requirementId, String source) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
		}
		String resolvedRequirementId = JutsuRequirementRegistry.resolveSavedJutsuRequirementId(requirementId);
		if (resolvedRequirementId.isEmpty()) {
			throw new IllegalStateException(source + " received unregistered jutsu requirement id " + requirementId + ".");
		}
		return resolvedRequirementId;
	}
}
