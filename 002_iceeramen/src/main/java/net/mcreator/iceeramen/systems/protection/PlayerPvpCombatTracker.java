/*
 * Watches hurt events at the lowest priority, so it only acts on damage that survived earlier
 * listeners, including spawn protection, which cancels PvP hits and zeroes their amount. When a
 * hit with a positive amount links two different server players, each gets a deadline in their
 * persistent data under one key. The deadline is set to the current func_82737_E value plus 600.
 * getFastTravelLockRemainingTicks reads that deadline back and removes the key once it has passed.
 */
package net.mcreator.iceeramen.systems.protection;

import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Locks fast travel for both players involved in a PvP hit for a short time.
 */
@Mod.EventBusSubscriber
public final class PlayerPvpCombatTracker {
	private static final String FAST_TRAVEL_LOCK_UNTIL_KEY = "iceeramen_fast_travel_pvp_lock_until";
	/**
	 * Each new qualifying hit overwrites the deadline instead of adding to it, so continued
	 * fighting keeps pushing it 600 ticks ahead.
	 */
	private static final int FAST_TRAVEL_LOCK_TICKS = 20 * 30;

	private PlayerPvpCombatTracker() {
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onLivingHurt(LivingHurtEvent event) {
		if (event == null || event.isCanceled() || event.getAmount() <= 0.0F)
			return;
		if (!(event.getEntityLiving().field_70170_p instanceof ServerWorld))
			return;

		LivingEntity target = event.getEntityLiving();
		ServerWorld world = (ServerWorld) target.field_70170_p;
		ServerPlayerEntity victim = ShinobiPartyRelations.resolveResponsiblePlayer(target, world);
		if (victim == null)
			return;

		ServerPlayerEntity attacker = ShinobiPartyRelations.resolveResponsiblePlayer(event.getSource().func_76346_g(), world);
		// The attacker falls back to func_76364_f when func_76346_g gives no player, and
		// self-inflicted damage locks nobody.
		if (attacker == null)
			attacker = ShinobiPartyRelations.resolveResponsiblePlayer(event.getSource().func_76364_f(), world);
		if (attacker == null || attacker == victim)
			return;

		markFastTravelLocked(attacker);
		markFastTravelLocked(victim);
	}

	public static long getFastTravelLockRemainingTicks(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null)
			return 0L;

		CompoundNBT data = player.getPersistentData();
		long until = data.func_74763_f(FAST_TRAVEL_LOCK_UNTIL_KEY);
		// Example: a deadline of 1600 read at time 1000 leaves 600 ticks, and at time 1600 or
		// later the result is 0.
		long remaining = until - player.field_70170_p.func_82737_E();
		if (remaining <= 0L) {
			// Expired keys are removed when they are read, so stale entries are cleared by
			// whichever caller next queries the lock.
			if (data.func_74764_b(FAST_TRAVEL_LOCK_UNTIL_KEY))
				data.func_82580_o(FAST_TRAVEL_LOCK_UNTIL_KEY);
			return 0L;
		}

		return remaining;
	}

	private static void markFastTravelLocked(ServerPlayerEntity player) {
		if (player == null || player.field_70170_p == null)
			return;

		player.getPersistentData().func_74772_a(FAST_TRAVEL_LOCK_UNTIL_KEY, player.field_70170_p.func_82737_E() + FAST_TRAVEL_LOCK_TICKS);
	}

}
