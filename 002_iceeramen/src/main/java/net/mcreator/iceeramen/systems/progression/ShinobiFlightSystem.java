/*
 * Runs a chakra-paid flight toggle for server players in survival or adventure, and hands every
 * call to FullTailedBeastFlightSystem whenever that system owns the player's flight. The "flight"
 * status in StatusController acts as the switch. toggle activates it with a client visual and sets
 * field_75101_c, and the END-phase tick hook then re-checks eligibility and chakra, draining
 * chakra on each tick that field_75100_b is set. When a check fails, disable clears the status and
 * visual and resets both flags, then pushes the change with func_71016_p.
 */
package net.mcreator.iceeramen.systems.progression;

import net.mcreator.iceeramen.systems.jutsu.FullTailedBeastFlightSystem;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.world.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiFlightSystem {
	/**
	 * At 0.9 per tick, 20 ticks in the air cost 18 chakra.
	 */
	private static final double FLIGHT_CHAKRA_PER_TICK = 0.9D;
	// Status ids whose activation allows flight; none are registered at present.
	private static final String[] FLIGHT_CAPABLE_STATUS_IDS = new String[0];

	private ShinobiFlightSystem() {
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase of server-side player objects passes, so each server player ticks
		// once per game tick.
		if (event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayerEntity) {
			tick((ServerPlayerEntity) event.player);
		}
	}

	public static void toggle(ServerPlayerEntity player) {
		player = requirePlayer(player, "flight toggle");
		// A tailed-beast flight owner skips every check below, including game mode and chakra.
		if (FullTailedBeastFlightSystem.ownsFlight(player)) {
			FullTailedBeastFlightSystem.toggle(player);
			return;
		}
		// Creative and spectator players are left untouched, so their vanilla flight flags stay as
		// they are.
		if (!isGameplayMode(player)) {
			send(player, "Icee flight uses vanilla creative/spectator flight.");
			return;
		}
		if (StatusController.isActive(player, "flight")) {
			disable(player, true);
			send(player, "Flight disabled.");
			return;
		}
		if (!isFlightEligible(player)) {
			send(player, "Flight requires an active flight-capable mode.");
			return;
		}
		// Chakra is read capped at the maximum, so any positive amount is enough to start, even
		// one below a single tick's 0.9 cost.
		if (getCurrentChakra(player) <= 0.0D) {
			send(player, "Not enough chakra to fly.");
			return;
		}
		StatusController.activate(player, "flight", -1, 0, "flight");
		IceeMenuNetwork.sendStatusVisual(player, "flight", true, 0);
		enableAbilities(player);
		send(player, "Flight enabled.");
	}

	public static void tick(ServerPlayerEntity player) {
		player = requirePlayer(player, "flight tick");
		if (FullTailedBeastFlightSystem.ownsFlight(player)) {
			FullTailedBeastFlightSystem.tick(player);
			return;
		}
		if (!isGameplayMode(player)) {
			return;
		}
		// With the status gone, only the flags are reset, and the status and visual are not
		// cleared a second time.
		if (!StatusController.isActive(player, "flight")) {
			disable(player, false);
			return;
		}
		if (!isFlightEligible(player)) {
			disable(player, true);
			send(player, "Flight disabled: mode ended.");
			return;
		}
		if (getCurrentChakra(player) <= 0.0D) {
			disable(player, true);
			send(player, "Flight disabled: chakra depleted.");
			return;
		}
		// Re-set on every tick so the permission survives anything that cleared it; it sends
		// nothing when the flag is already set.
		enableAbilities(player);
		// Chakra drains only while field_75100_b is set, so having flight enabled on the ground
		// costs nothing.
		if (player.field_71075_bZ.field_75100_b) {
			drainChakra(player);
		}
	}

	public static void disable(ServerPlayerEntity player, boolean removeEffect) {
		player = requirePlayer(player, "flight disable");
		if (removeEffect) {
			StatusController.clear(player, "flight");
			IceeMenuNetwork.sendStatusVisual(player, "flight", false, 0);
		}
		if (!isGameplayMode(player)) {
			return;
		}
		// Flags are written and func_71016_p is called only when one flag is set, so repeated
		// calls from tick send no extra updates.
		if (player.field_71075_bZ.field_75101_c || player.field_71075_bZ.field_75100_b) {
			player.field_71075_bZ.field_75101_c = false;
			player.field_71075_bZ.field_75100_b = false;
			player.func_71016_p();
		}
	}

	public static boolean isFlightEligible(LivingEntity entity) {
		entity = requireLivingEntity(entity, "flight eligibility");
		// Entities that are not players can qualify only through an active id in
		// FLIGHT_CAPABLE_STATUS_IDS.
		if (entity instanceof PlayerEntity && FullTailedBeastFlightSystem.ownsFlight((PlayerEntity) entity)) {
			return true;
		}
		if (FLIGHT_CAPABLE_STATUS_IDS.length == 0) {
			return false;
		}
		for (String statusId : FLIGHT_CAPABLE_STATUS_IDS) {
			if (StatusController.isActive(entity, statusId)) {
				return true;
			}
		}
		return false;
	}

	private static void enableAbilities(ServerPlayerEntity player) {
		if (!player.field_71075_bZ.field_75101_c) {
			player.field_71075_bZ.field_75101_c = true;
			player.func_71016_p();
		}
	}

	private static boolean isGameplayMode(ServerPlayerEntity player) {
		GameType gameType = player.field_71134_c.func_73081_b();
		return gameType == GameType.SURVIVAL || gameType == GameType.ADVENTURE;
	}

	private static double getCurrentChakra(ServerPlayerEntity player) {
		// Raw chakra is clamped to the build's maximum: with a max of 100 and a raw value of 130,
		// this reads as 100.
		return Math.min(ShinobiBuildSystem.getMaxChakra(player), JutsuCombatService.getRawChakra(player, "flight"));
	}

	private static void drainChakra(ServerPlayerEntity player) {
		JutsuCombatService.drainPlayerMoveChakraAmount(player, FLIGHT_CHAKRA_PER_TICK, "flight", true);
		// Checked right after draining so flight ends on the same tick that chakra reaches zero,
		// not on the next one.
		if (getCurrentChakra(player) <= 0.0D) {
			disable(player, true);
		}
	}

	private static void send(ServerPlayerEntity player, String message) {
	}

	private static ServerPlayerEntity requirePlayer(ServerPlayerEntity player, String source) {
		if (player == null) {
			throw new IllegalArgumentException(source + " requires a server player.");
		}
		return player;
	}

	private static LivingEntity requireLivingEntity(LivingEntity entity, String source) {
		if (entity == null) {
			throw new IllegalArgumentException(source + " requires a living entity.");
		}
		return entity;
	}

}
