/*
 * Casts and stops the player's two swarm jutsu and makes sure each player has at most one live
 * swarm of each type. It does this by keeping the swarm's entity id in the player's persistent
 * NBT. A cast validates its context, checks the stored id, spends chakra, spawns and configures
 * the entity, and then records its id; the drain cast also sets a cooldown. A lookup resolves the
 * stored id in the player's world and removes the key when that entity is gone, not alive, of the
 * wrong type or not owned by the player. Every NBT path requires a server-side player, and a
 * malformed stored id throws instead of being ignored.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementRegistry;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;

/** Casting and stop ownership for shared Aburame swarm entities. */
public final class AburameJutsuCastHelper {
	/** Kikaichu Swarm requirement id. */
	public static final String KIKAICHU_SWARM_REQUIREMENT_ID = "shino_aburame_kikaichu_sphere";
	/** Chakra Drain Swarm requirement id. */
	public static final String CHAKRA_DRAIN_SWARM_REQUIREMENT_ID = "shino_aburame_chakra_drain_insect";
	/**
	 * Keys in the player's persistent data that hold the active swarm entity id for each swarm
	 * type; if a key is absent, that swarm type has no active swarm.
	 */
	private static final String ACTIVE_KIKAICHU_SWARM_KEY = "iceeramen_active_kikaichu_swarm";
	private static final String ACTIVE_CHAKRA_DRAIN_SWARM_KEY = "iceeramen_active_chakra_drain_swarm";
	/**
	 * Type id passed to the numeric-tag check, which in Minecraft NBT accepts any numeric tag type
	 * before the int read.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	private AburameJutsuCastHelper() {
	}

	/** Spends the no-upkeep cast and keeps at most one swarm alive for the player. */
	public static boolean startKikaichuSwarm(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Kikaichu Swarm cast",
				KIKAICHU_SWARM_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		// hasActive removes a stale id as a side effect, so a dead or foreign swarm never blocks a
		// new cast.
		if (hasActive(player))
			return false;
		// The cost is 0.0 and no cooldown is set later, but a false result still aborts before
		// anything spawns.
		if (!castContext.spendChakra(0.0))
			return false;
		AburameJutsuEntities.KikaichuSwarmEntity swarm = new AburameJutsuEntities.KikaichuSwarmEntity(
				AburameJutsuEntities.KIKAICHU_SWARM, player.field_70170_p);
		swarm.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
		player.field_70170_p.func_217376_c(swarm);
		// The id is recorded only after the entity is added to the world; setActive rejects a null
		// swarm or an id of 0 or less.
		setActive(player, swarm);
		return true;
	}

	/** Stops the player's active Kikaichu Swarm, if this authenticated cast owns one. */
	public static boolean stopKikaichuSwarm(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Kikaichu Swarm stop",
				KIKAICHU_SWARM_REQUIREMENT_ID);
		// Goes through the player overload, which only asks the swarm to stop and does not remove
		// the stored key.
		return stopKikaichuSwarm(castContext.getPlayer());
	}

	/** Validates, spends, and launches one Chakra Drain Swarm cast. */
	public static boolean castChakraDrainSwarm(JutsuCastContext context) {
		JutsuCastContext castContext = JutsuCastContext.require(context, "Chakra Drain Swarm cast",
				CHAKRA_DRAIN_SWARM_REQUIREMENT_ID);
		ServerPlayerEntity player = castContext.getPlayer();
		if (hasActiveDrain(player))
			return false;
		if (!castContext.spendChakra(castContext.getRequirement().getChakraCost()))
			return false;
		AburameJutsuEntities.ChakraDrainSwarmEntity swarm = new AburameJutsuEntities.ChakraDrainSwarmEntity(
				AburameJutsuEntities.CHAKRA_DRAIN_SWARM, player.field_70170_p);
		swarm.configure(player, castContext.getSlot(), castContext.getRequirement().getId());
		player.field_70170_p.func_217376_c(swarm);
		setActiveDrain(player, swarm);
		// The requirement's cooldown is applied only after the swarm has spawned and been
		// recorded; a refused cast leaves the cooldown unchanged.
		castContext.setCooldown(castContext.getRequirement().getCooldownTicks());
		return true;
	}

	/** Cancels the player's active Chakra Drain Swarm without its committed release effect. */
	public static void cancelChakraDrainSwarm(ServerPlayerEntity player) {
		requireServerPlayer(player, "Chakra Drain Swarm cancel");
		// The key is removed first. Then every loaded drain swarm owned by the player is
		// cancelled, not only the recorded one.
		player.getPersistentData().func_82580_o(ACTIVE_CHAKRA_DRAIN_SWARM_KEY);
		// The filtered stream is collected into an array, so cancellation runs over a fixed
		// snapshot of the entities.
		Entity[] loaded = player.func_71121_q().getEntities()
				.filter(candidate -> candidate instanceof AburameJutsuEntities.ChakraDrainSwarmEntity)
				.toArray(Entity[]::new);
		for (Entity entity : loaded) {
			AburameJutsuEntities.ChakraDrainSwarmEntity swarm = (AburameJutsuEntities.ChakraDrainSwarmEntity) entity;
			if (swarm.isOwnedBy(player))
				swarm.cancelImmediately();
		}
	}

	/** Direct service API without a manufactured cast authority. */
	public static boolean stopKikaichuSwarm(ServerPlayerEntity player) {
		requireServerPlayer(player, "Kikaichu Swarm stop");
		AburameJutsuEntities.KikaichuSwarmEntity swarm = getActive(player);
		if (swarm == null)
			return false;
		// The key stays in place here; a later getActive drops it once the entity is no longer
		// alive.
		swarm.requestStop();
		return true;
	}

	/**
	 * Cancels the player's active swarm immediately instead of requesting a normal stop.
	 */
	public static void cancelKikaichuSwarm(ServerPlayerEntity player) {
		requireServerPlayer(player, "Kikaichu Swarm exclusive cancel");
		player.getPersistentData().func_82580_o(ACTIVE_KIKAICHU_SWARM_KEY);
		Entity[] loaded = player.func_71121_q().getEntities()
				.filter(candidate -> candidate instanceof AburameJutsuEntities.KikaichuSwarmEntity)
				.toArray(Entity[]::new);
		for (Entity entity : loaded) {
			AburameJutsuEntities.KikaichuSwarmEntity swarm = (AburameJutsuEntities.KikaichuSwarmEntity) entity;
			if (swarm.isOwnedBy(player))
				swarm.cancelImmediately();
		}
	}

	/**
	 * Removes the key only when it still holds this swarm's id, so clearing an old swarm cannot
	 * erase a newer swarm's record. For example, stored 57 with swarm 57 clears the key; stored 60
	 * leaves it. Non-player owners and a null swarm are ignored.
	 */
	static void clearKikaichuSwarm(LivingEntity owner, AburameJutsuEntities.KikaichuSwarmEntity swarm) {
		if (!(owner instanceof ServerPlayerEntity) || swarm == null)
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		if (getStoredActiveEntityId(player, ACTIVE_KIKAICHU_SWARM_KEY,
				"Kikaichu Swarm active state") == swarm.func_145782_y())
			player.getPersistentData().func_82580_o(ACTIVE_KIKAICHU_SWARM_KEY);
	}

	static void clearChakraDrainSwarm(LivingEntity owner, AburameJutsuEntities.ChakraDrainSwarmEntity swarm) {
		if (!(owner instanceof ServerPlayerEntity) || swarm == null)
			return;
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		if (getStoredActiveEntityId(player, ACTIVE_CHAKRA_DRAIN_SWARM_KEY,
				"Chakra Drain Swarm active state") == swarm.func_145782_y())
			player.getPersistentData().func_82580_o(ACTIVE_CHAKRA_DRAIN_SWARM_KEY);
	}

	private static boolean hasActive(ServerPlayerEntity player) {
		return getActive(player) != null;
	}

	private static boolean hasActiveDrain(ServerPlayerEntity player) {
		return getActiveDrain(player) != null;
	}

	private static void setActive(ServerPlayerEntity player, AburameJutsuEntities.KikaichuSwarmEntity swarm) {
		requireServerPlayer(player, "Kikaichu Swarm active state");
		if (swarm == null) {
			throw new IllegalArgumentException("Kikaichu Swarm active state requires a swarm entity.");
		}
		setStoredActiveEntityId(player, ACTIVE_KIKAICHU_SWARM_KEY, swarm.func_145782_y(),
				"Kikaichu Swarm active state");
	}

	private static void setActiveDrain(ServerPlayerEntity player, AburameJutsuEntities.ChakraDrainSwarmEntity swarm) {
		requireServerPlayer(player, "Chakra Drain Swarm active state");
		if (swarm == null) {
			throw new IllegalArgumentException("Chakra Drain Swarm active state requires a swarm entity.");
		}
		setStoredActiveEntityId(player, ACTIVE_CHAKRA_DRAIN_SWARM_KEY, swarm.func_145782_y(),
				"Chakra Drain Swarm active state");
	}

	/**
	 * Returns the swarm only when the stored id resolves in the player's current world to a live
	 * Kikaichu swarm owned by this player. Every other stored id is deleted, so the next call
	 * returns null straight away.
	 */
	private static AburameJutsuEntities.KikaichuSwarmEntity getActive(ServerPlayerEntity player) {
		int entityId = getStoredActiveEntityId(player, ACTIVE_KIKAICHU_SWARM_KEY,
				"Kikaichu Swarm active lookup");
		// 0 is the "no key" result of getStoredActiveEntityId; a stored 0 would throw there
		// instead.
		if (entityId == 0)
			return null;
		Entity entity = player.field_70170_p.func_73045_a(entityId);
		if (entity instanceof AburameJutsuEntities.KikaichuSwarmEntity && entity.func_70089_S()
				&& ((AburameJutsuEntities.KikaichuSwarmEntity) entity).isOwnedBy(player)) {
			return (AburameJutsuEntities.KikaichuSwarmEntity) entity;
		}
		player.getPersistentData().func_82580_o(ACTIVE_KIKAICHU_SWARM_KEY);
		return null;
	}

	private static AburameJutsuEntities.ChakraDrainSwarmEntity getActiveDrain(ServerPlayerEntity player) {
		int entityId = getStoredActiveEntityId(player, ACTIVE_CHAKRA_DRAIN_SWARM_KEY,
				"Chakra Drain Swarm active lookup");
		if (entityId == 0)
			return null;
		Entity entity = player.field_70170_p.func_73045_a(entityId);
		if (entity instanceof AburameJutsuEntities.ChakraDrainSwarmEntity && entity.func_70089_S()
				&& ((AburameJutsuEntities.ChakraDrainSwarmEntity) entity).isOwnedBy(player)) {
			return (AburameJutsuEntities.ChakraDrainSwarmEntity) entity;
		}
		player.getPersistentData().func_82580_o(ACTIVE_CHAKRA_DRAIN_SWARM_KEY);
		return null;
	}

	/**
	 * Returns 0 when the key is absent. It throws IllegalStateException for a non-numeric tag or a
	 * non-positive value; for example, a stored -3 gives "contains invalid entity id -3."
	 */
	private static int getStoredActiveEntityId(ServerPlayerEntity player, String key, String source) {
		requireServerPlayer(player, source);
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(key))
			return 0;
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
			throw new IllegalArgumentException(
					source + " requires a positive entity id, received " + entityId + ".");
		}
		// Overwrites any previous id without looking at it.
		player.getPersistentData().func_74768_a(key, entityId);
	}

	/**
	 * Rejects a null player, a null world or a client-side world; every NBT helper above calls
	 * this first.
	 */
	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		}
	}

	/**
	 * Returns the id unchanged when it is non-empty and registered. Null or empty ids and
	 * unregistered ids fail with different messages.
	 */
	static String requireRequirementId(String requirementId, String source) {
		if (requirementId == null || requirementId.isEmpty()) {
			throw new IllegalStateException(source + " requires a modern jutsu requirement id.");
		}
		if (JutsuRequirementRegistry.get(requirementId) == null) {
			throw new IllegalStateException(source + " received unregistered jutsu requirement id "
					+ requirementId + ".");
		}
		return requirementId;
	}
}
