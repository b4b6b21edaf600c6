/*
 * Starts, stops and tears down two lava-release jutsu for a server player. Quicklime Congealing is
 * a one-shot cast: it pays chakra, spawns a projectile, plays a sound and applies a cooldown.
 * Scorching Stream Rock is a channel: the cast spawns a channel entity and records that entity's
 * id in the player's persistent data. The stop, death, logout, dimension-change and clone paths
 * later look that id up to reach the same entity. The stored id is the only shared state, and each
 * read resolves it against the player's world and drops the record when the entity is gone.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.jutsuforge.KekkeiJutsuUpgradeService;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class LavaJutsuCastHelper {
	public static final String SCORCHING_STREAM_ROCK_REQUIREMENT_ID = "lava_release_scorching_stream_rock";
	public static final String SCORCHING_STREAM_ROCK_SELECTED_MOVE = "Scorching Stream Rock";
	public static final String QUICKLIME_CONGEALING_REQUIREMENT_ID = "lava_release_quicklime_congealing";
	public static final String QUICKLIME_CONGEALING_SELECTED_MOVE = "Quicklime Congealing";

	/**
	 * Persistent-data key that holds the entity id of the player's live channel. An absent key
	 * means there is no channel, and the setter only writes positive values.
	 */
	private static final String ACTIVE_SCORCHING_STREAM_ROCK_KEY = "iceeramen_active_scorching_stream_rock";
	/**
	 * Passed as the tag type to the typed key check, so any numeric tag is accepted for the stored
	 * id. Any other tag type makes the read throw.
	 */
	private static final int TAG_ANY_NUMERIC = 99;

	private LavaJutsuCastHelper() {
	}

	public static boolean startScorchingStreamRock(JutsuCastContext sourceContext) {
		JutsuCastContext context = JutsuCastContext.require(sourceContext, "Scorching Stream Rock cast", SCORCHING_STREAM_ROCK_REQUIREMENT_ID);
		ServerPlayerEntity player = context.getPlayer();
		// Only one channel per player: if a live channel is already recorded, a second cast
		// returns false.
		if (getActiveScorchingStreamRock(player) != null) {
			return false;
		}
		// The chakra gate is called with a cost of zero, and a false result aborts before any
		// entity is spawned.
		if (!context.spendChakra(0.0D)) {
			return false;
		}

		LavaJutsuEntities.ScorchingStreamRockChannelEntity channel =
				new LavaJutsuEntities.ScorchingStreamRockChannelEntity(LavaJutsuEntities.SCORCHING_STREAM_ROCK_CHANNEL, player.field_70170_p);
		// The upgrade tier is read once, at cast time, and passed into configure together with the
		// slot and requirement id.
		int capturedTier = KekkeiJutsuUpgradeService.getEffectiveTier(player, SCORCHING_STREAM_ROCK_REQUIREMENT_ID);
		channel.configure(player, context.getSlot(), context.getRequirement().getId(), capturedTier);
		player.field_70170_p.func_217376_c(channel);
		setActiveScorchingStreamRock(player, channel);
		// If the opening rock cannot fire, the record is cleared and the channel removed, so no
		// stale id blocks the next cast. The failed cast reports false.
		if (!channel.fireInitialRock()) {
			clearScorchingStreamRock(player, channel);
			channel.func_70106_y();
			return false;
		}
		IceeMenuNetwork.sendCombatSlotAnimation(player, context.getSlot(), 1);
		return true;
	}

	public static boolean stopScorchingStreamRock(JutsuCastContext sourceContext) {
		JutsuCastContext context = JutsuCastContext.require(sourceContext, "Scorching Stream Rock stop", SCORCHING_STREAM_ROCK_REQUIREMENT_ID);
		ServerPlayerEntity player = context.getPlayer();
		LavaJutsuEntities.ScorchingStreamRockChannelEntity channel = getActiveScorchingStreamRock(player);
		if (channel == null) {
			return false;
		}
		// This method does not clear the stored id itself. It returns true whenever a live channel
		// was found.
		channel.requestStop();
		return true;
	}

	public static boolean castQuicklimeCongealing(JutsuCastContext sourceContext) {
		JutsuCastContext context = JutsuCastContext.require(sourceContext, "Quicklime Congealing cast", QUICKLIME_CONGEALING_REQUIREMENT_ID);
		ServerPlayerEntity player = context.getPlayer();
		if (!context.spendChakra(context.getRequirement().getChakraCost())) {
			return false;
		}

		String kekkeiMoveId = context.getRequirement().getId();
		LavaJutsuEntities.QuicklimeProjectileEntity projectile =
				new LavaJutsuEntities.QuicklimeProjectileEntity(LavaJutsuEntities.QUICKLIME_PROJECTILE, player.field_70170_p);
		projectile.configure(player, context.getSlot(), kekkeiMoveId);
		player.field_70170_p.func_217376_c(projectile);
		player.field_70170_p.func_184148_a(null, player.func_226277_ct_(), player.func_226280_cw_(), player.func_226281_cx_(),
				SoundEvents.field_187616_bj, SoundCategory.PLAYERS, 0.42F, 1.42F);
		IceeMenuNetwork.sendCombatSlotAnimation(player, context.getSlot(), 0);
		// The cooldown is applied only after the projectile is spawned. A failed chakra payment
		// returns earlier and applies no cooldown.
		JutsuCombatService.finishModernChannel(player, kekkeiMoveId, context.getSlot(), context.getRequirement().getCooldownTicks());
		return true;
	}

	public static void stopAllActiveLava(ServerPlayerEntity player) {
		LavaJutsuEntities.ScorchingStreamRockChannelEntity channel = getActiveScorchingStreamRock(player);
		if (channel != null) {
			channel.forceStop(true);
		}
	}

	/**
	 * Removes the record only when it still names this channel, so a stale channel cannot erase
	 * the record of a newer one. Non-server owners and a null channel are ignored.
	 */
	static void clearScorchingStreamRock(LivingEntity owner, LavaJutsuEntities.ScorchingStreamRockChannelEntity channel) {
		if (!(owner instanceof ServerPlayerEntity) || channel == null) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) owner;
		if (getStoredActiveScorchingStreamRockId(player, "Scorching Stream Rock active state") == channel.func_145782_y()) {
			player.getPersistentData().func_82580_o(ACTIVE_SCORCHING_STREAM_ROCK_KEY);
		}
	}

	@SubscribeEvent
	public static void onLivingDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			cleanupActiveLava((ServerPlayerEntity) event.getEntityLiving());
		}
	}

	@SubscribeEvent
	public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			cleanupActiveLava((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			cleanupActiveLava((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onPlayerClone(PlayerEvent.Clone event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			cleanupActiveLava((ServerPlayerEntity) event.getPlayer());
		}
	}

	/**
	 * Shared by the four lifecycle handlers. It stops any live channel, then removes the key
	 * unconditionally, so the record does not outlast the event even when the lookup found
	 * nothing.
	 */
	private static void cleanupActiveLava(ServerPlayerEntity player) {
		LavaJutsuEntities.ScorchingStreamRockChannelEntity channel = getActiveScorchingStreamRock(player);
		if (channel != null) {
			channel.forceStop(false);
		}
		if (player != null) {
			player.getPersistentData().func_82580_o(ACTIVE_SCORCHING_STREAM_ROCK_KEY);
		}
	}

	private static void setActiveScorchingStreamRock(ServerPlayerEntity player,
			LavaJutsuEntities.ScorchingStreamRockChannelEntity channel) {
		requireServerPlayer(player, "Scorching Stream Rock active state");
		if (channel == null) {
			throw new IllegalArgumentException("Scorching Stream Rock active state requires a channel entity.");
		}
		setStoredActiveScorchingStreamRockId(player, channel.func_145782_y(), "Scorching Stream Rock active state");
	}

	/**
	 * Returns null when nothing is stored (id 0). It also returns null when the id names a
	 * missing, dead or different-type entity, and in that case it removes the stale key.
	 */
	private static LavaJutsuEntities.ScorchingStreamRockChannelEntity getActiveScorchingStreamRock(ServerPlayerEntity player) {
		int entityId = getStoredActiveScorchingStreamRockId(player, "Scorching Stream Rock active lookup");
		if (entityId == 0) {
			return null;
		}

		Entity entity = player.field_70170_p.func_73045_a(entityId);
		if (entity instanceof LavaJutsuEntities.ScorchingStreamRockChannelEntity && entity.func_70089_S()) {
			return (LavaJutsuEntities.ScorchingStreamRockChannelEntity) entity;
		}
		player.getPersistentData().func_82580_o(ACTIVE_SCORCHING_STREAM_ROCK_KEY);
		return null;
	}

	/**
	 * Returns 0 for an absent key, which callers treat as "no channel". A present value that is
	 * non-numeric or non-positive counts as corrupt and throws instead of being ignored; for
	 * example, a stored -5 throws IllegalStateException.
	 */
	private static int getStoredActiveScorchingStreamRockId(ServerPlayerEntity player, String source) {
		requireServerPlayer(player, source);
		CompoundNBT data = player.getPersistentData();
		if (!data.func_74764_b(ACTIVE_SCORCHING_STREAM_ROCK_KEY)) {
			return 0;
		}
		if (!data.func_150297_b(ACTIVE_SCORCHING_STREAM_ROCK_KEY, TAG_ANY_NUMERIC)) {
			throw new IllegalStateException(source + " must store a numeric entity id.");
		}
		int entityId = data.func_74762_e(ACTIVE_SCORCHING_STREAM_ROCK_KEY);
		if (entityId <= 0) {
			throw new IllegalStateException(source + " contains invalid entity id " + entityId + ".");
		}
		return entityId;
	}

	private static void setStoredActiveScorchingStreamRockId(ServerPlayerEntity player, int entityId, String source) {
		requireServerPlayer(player, source);
		// Only positive ids are accepted, which keeps 0 free as the "absent" result that the
		// getter returns.
		if (entityId <= 0) {
			throw new IllegalArgumentException(source + " requires a positive entity id, received " + entityId + ".");
		}
		player.getPersistentData().func_74768_a(ACTIVE_SCORCHING_STREAM_ROCK_KEY, entityId);
	}

	private static void requireServerPlayer(ServerPlayerEntity player, String source) {
		// Rejects a null player, a player with no world and a client-side world, so the stored-id
		// helpers only run server-side.
		if (player == null || player.field_70170_p == null || player.field_70170_p.field_72995_K) {
			throw new IllegalArgumentException(source + " requires a server player with a world.");
		}
	}
}
