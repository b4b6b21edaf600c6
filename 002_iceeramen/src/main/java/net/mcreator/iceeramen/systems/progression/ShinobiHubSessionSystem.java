/*
 * Exposes the ledger to game code through ServerPlayerEntity, keying sessions by func_110124_au
 * and timing them with func_82737_E on field_70170_p. Every entry point except close first
 * requires isLiveServerPlayer; otherwise it does nothing or returns false. A session ends when its
 * lease runs out without a refresh, or at once on logout, dimension change or death.
 */
package net.mcreator.iceeramen.systems.progression;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class ShinobiHubSessionSystem {

	/**
	 * One shared ledger serves all players, and a session lapses after 100 ticks without a
	 * refresh.
	 */
	static final long SESSION_LEASE_TICKS = 100L;
	private static final ShinobiHubSessionLedger SESSIONS = new ShinobiHubSessionLedger(SESSION_LEASE_TICKS);

	private ShinobiHubSessionSystem() {
	}

	public static void open(ServerPlayerEntity player) {
		if (!isLiveServerPlayer(player)) {
			return;
		}
		SESSIONS.open(player.func_110124_au(), player.field_70170_p.func_82737_E());
	}

	/**
	 * Fails rather than reopening when the lease has lapsed, so the caller must open a session
	 * again.
	 */
	public static boolean refresh(ServerPlayerEntity player) {
		return isLiveServerPlayer(player) && SESSIONS.refresh(player.func_110124_au(), player.field_70170_p.func_82737_E());
	}

	public static boolean keepAlive(ServerPlayerEntity player) {
		if (!isLiveServerPlayer(player)) {
			return false;
		}
		long gameTick = player.field_70170_p.func_82737_E();
		// True means an existing live session was extended; false means a fresh lease was just
		// opened in its place.
		if (SESSIONS.refresh(player.func_110124_au(), gameTick)) {
			return true;
		}
		SESSIONS.open(player.func_110124_au(), gameTick);
		return false;
	}

	public static boolean hasActiveSession(ServerPlayerEntity player) {
		return isLiveServerPlayer(player) && SESSIONS.isActive(player.func_110124_au(), player.field_70170_p.func_82737_E());
	}

	public static void close(ServerPlayerEntity player) {
		// Skips the liveness check so dead or removed players can still be cleared, which onDeath
		// relies on.
		if (player != null) {
			SESSIONS.close(player.func_110124_au());
		}
	}

	@SubscribeEvent
	public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			close((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onDimensionChange(PlayerEvent.PlayerChangedDimensionEvent event) {
		if (event.getPlayer() instanceof ServerPlayerEntity) {
			close((ServerPlayerEntity) event.getPlayer());
		}
	}

	@SubscribeEvent
	public static void onDeath(LivingDeathEvent event) {
		if (event.getEntityLiving() instanceof ServerPlayerEntity) {
			close((ServerPlayerEntity) event.getEntityLiving());
		}
	}

	private static boolean isLiveServerPlayer(ServerPlayerEntity player) {
		return player != null && player.field_70170_p != null && !player.field_70170_p.field_72995_K && player.func_70089_S() && !player.field_70128_L;
	}
}
