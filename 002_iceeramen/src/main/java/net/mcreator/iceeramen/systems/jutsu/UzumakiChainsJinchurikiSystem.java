/*
 * Seals combat slots of a player struck by Uzumaki Chains and keeps their control status synced
 * while any seal exists. On a hit it builds a bitmask of the target's non-empty combat slots and
 * passes it to UzumakiChainsSlotSeals. That helper picks and stores the seal in the player's
 * persistent data. Every later check reads that same tag. Ticks prune expired seals. Clone copies
 * the tag to the new entity, and login, respawn and dimension changes resync status.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.TailedBeastCollectionService;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.world.World;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Seals assigned combat slots of players hit by Uzumaki Chains and keeps the seal state synced. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class UzumakiChainsJinchurikiSystem {
	private UzumakiChainsJinchurikiSystem() {
	}

	/**
	 * True only for server players who own at least one tailed beast.
	 */
	public static boolean isJinchuriki(LivingEntity target) {
		return target instanceof ServerPlayerEntity
				&& TailedBeastCollectionService.getOwnedCount(target) > 0;
	}

	public static void sealOnAcceptedHit(LivingEntity caster, ServerPlayerEntity target) {
		int assignedMask = 0;
		// Slot n sets bit n-1. For example, assigned slots 1 and 3 give mask 0b101 = 5.
		for (int slot = 1; slot <= 6; slot++) {
			if (!ShinobiBuildSystem.getCombatSlot(target, slot).isEmpty()) {
				assignedMask |= 1 << (slot - 1);
			}
		}
		// The returned slot number is reported only when positive. Status is synced whether or not
		// anything was sealed.
		int sealed = UzumakiChainsSlotSeals.seal(
				target.getPersistentData(),
				caster.func_110124_au(),
				assignedMask,
				now(target),
				target.func_70681_au());
		if (sealed > 0) {
			target.func_146105_b(
					new StringTextComponent("Uzumaki Chains sealed combat slot "
							+ sealed + " for 30 seconds."),
					true);
		}
		CombatControlStatusSystem.syncPlayerControlStatus(target);
	}

	public static int[] remaining(ServerPlayerEntity player) {
		if (!player.getPersistentData()
				.func_74764_b("iceeramen_uzumaki_chains_slot_seals")) {
			// With no seal tag, every one of the six slots reads as zero ticks left.
			return new int[6];
		}
		return UzumakiChainsSlotSeals.remaining(player.getPersistentData(), now(player));
	}

	public static boolean blockSlotAndNotify(ServerPlayerEntity player, int slot) {
		if (!ShinobiBuildSystem.isNormalSlot(slot)
				|| !player.getPersistentData().func_74764_b("iceeramen_uzumaki_chains_slot_seals")) {
			return false;
		}
		// Entry slot-1 holds this slot's ticks. A value of zero or less means the seal has lapsed
		// and the slot may be used.
		int ticks = remaining(player)[slot - 1];
		if (ticks <= 0) {
			return false;
		}
		player.func_146105_b(
				new StringTextComponent("Combat slot " + slot
						+ " is sealed by Uzumaki Chains for "
						+ ((ticks + 19) / 20) + "s."),
				true);
		CombatControlStatusSystem.syncPlayerControlStatus(player);
		return true;
	}

	/**
	 * Seal start and expiry times are compared against this value. It is always read from the same
	 * fixed world key, whichever world the player is in.
	 */
	private static long now(ServerPlayerEntity player) {
		return player.func_184102_h().func_71218_a(World.field_234918_g_).func_82737_E();
	}

	@SubscribeEvent
	public static void onTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase on server players is handled, so each player is pruned once per tick.
		if (event.phase != TickEvent.Phase.END
				|| !(event.player instanceof ServerPlayerEntity)) {
			return;
		}
		ServerPlayerEntity player = (ServerPlayerEntity) event.player;
		if (!player.getPersistentData().func_74764_b("iceeramen_uzumaki_chains_slot_seals")) {
			return;
		}
		boolean expired = UzumakiChainsSlotSeals.prune(player.getPersistentData(), now(player));
		// Sync at once when a seal expired, otherwise once every 20 ticks so the shown countdown
		// stays current.
		if (expired || player.field_70173_aa % 20 == 0) {
			CombatControlStatusSystem.syncPlayerControlStatus(player);
		}
	}

	@SubscribeEvent
	public static void onClone(PlayerEvent.Clone event) {
		// Seals live in entity persistent data, so without this copy they would be lost when the
		// player entity is replaced. The list is read with element type 10.
		if (event.getOriginal().getPersistentData()
				.func_74764_b("iceeramen_uzumaki_chains_slot_seals")) {
			event.getPlayer().getPersistentData().func_218657_a("iceeramen_uzumaki_chains_slot_seals",
					event.getOriginal().getPersistentData()
							.func_150295_c("iceeramen_uzumaki_chains_slot_seals", 10).func_74737_b());
		}
	}

	@SubscribeEvent
	public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
		sync(event);
	}

	@SubscribeEvent
	public static void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
		sync(event);
	}

	@SubscribeEvent
	public static void onDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
		sync(event);
	}

	private static void sync(PlayerEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			CombatControlStatusSystem.syncPlayerControlStatus((ServerPlayerEntity) event.getPlayer());
		}
	}
}
