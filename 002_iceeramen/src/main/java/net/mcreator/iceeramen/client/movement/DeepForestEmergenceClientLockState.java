/*
 * Keeps the local player pinned to a fixed anchor on the client for a short window around a Deep
 * Forest Emergence cast. primeLocalCast starts a lock at the player's current position before the
 * server answers. acceptCastResult then either releases that lock or extends it, and
 * onEntityJoinWorld hands the anchor over to an owned, committed entity when one appears. All
 * handlers share the same static state: onClientTick advances a private tick counter, enforces the
 * anchor and clears everything once the lock runs out, while the input and player-tick handlers
 * zero movement in between. Logging out, respawning and unloading the active world reset the
 * state.
 */
package net.mcreator.iceeramen.client.movement;

import java.lang.ref.WeakReference;

import net.mcreator.iceeramen.systems.jutsu.DeepForestEmergenceEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.MovementInput;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.InputUpdateEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinWorldEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class DeepForestEmergenceClientLockState {
	/**
	 * Lock length in client ticks, used both for the pending lock and the entity-based lock, so an
	 * entity aged 20 ticks leaves 30 ticks of lock.
	 */
	private static final int CAST_LOCK_TICKS = 50;
	/**
	 * Advanced only at the end of onClientTick, and lockUntilClientTick is compared against this
	 * counter rather than against world time.
	 */
	private static int clientTick = 0;
	private static int lockUntilClientTick = 0;
	/**
	 * World and player the lock was taken in; refreshState clears the lock when either no longer
	 * matches the current client world and player.
	 */
	private static ClientWorld activeWorld = null;
	private static ClientPlayerEntity activePlayer = null;
	private static Vector3d anchor = null;
	/**
	 * True from priming until the server answers; serverAccepted becomes true through
	 * acceptCastResult(true) or through a committed entity joining.
	 */
	private static boolean awaitingCastResult = false;
	private static boolean serverAccepted = false;
	/**
	 * Held weakly so the lock does not keep the entity reachable; an empty reference means no
	 * entity has taken over the anchor.
	 */
	private static WeakReference<DeepForestEmergenceEntities.DeepForestEmergenceEntity> controller = new WeakReference<>(null);

	private DeepForestEmergenceClientLockState() {
	}

	/**
	 * Locks the local player at their current position while the cast result from the server
	 * is still pending.
	 */
	public static void primeLocalCast(ClientPlayerEntity player) {
		Minecraft minecraft = Minecraft.func_71410_x();
		// Any failed check drops an earlier lock instead of leaving it running against a different
		// player or world.
		if (player == null || minecraft == null || minecraft.field_71439_g != player || !(player.field_70170_p instanceof ClientWorld) || !player.func_70089_S() || player.field_70128_L) {
			clear();
			return;
		}
		activeWorld = (ClientWorld) player.field_70170_p;
		activePlayer = player;
		Vector3d position = player.func_213303_ch();
		anchor = new Vector3d(position.field_72450_a, position.field_72448_b, position.field_72449_c);
		// With clientTick at 100 the lock runs until tick 150.
		lockUntilClientTick = clientTick + CAST_LOCK_TICKS;
		awaitingCastResult = true;
		serverAccepted = false;
		// Forgets any entity from an earlier cast, so refreshState keeps the lock on the pending
		// flag alone until a new entity joins.
		controller = new WeakReference<>(null);
		// Pins the player right away rather than waiting for the next tick.
		enforceLocalAnchor(player, anchor);
	}

	/** Applies the server's cast result; a rejected cast releases the lock. */
	public static void acceptCastResult(boolean successful) {
		// Answers that arrive after the pending flag was cleared, such as after an entity took
		// over or the lock expired, are ignored.
		if (!awaitingCastResult)
			return;
		awaitingCastResult = false;
		serverAccepted = successful;
		if (!successful) {
			clear();
		} else {
			// Acceptance restarts the window from now without shortening a later deadline: primed
			// at tick 100 (until 150) and accepted at 110 gives until 160.
			lockUntilClientTick = Math.max(lockUntilClientTick, clientTick + CAST_LOCK_TICKS);
		}
	}

	/**
	 * Runs last and also on canceled events, so movement is zeroed after every other listener has
	 * edited the input.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
	public static void onInputUpdate(InputUpdateEvent event) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (event.getMovementInput() == null || minecraft == null || event.getPlayer() != minecraft.field_71439_g)
			return;
		if (isLockActive())
			clearMovementInput(event.getMovementInput());
	}

	@SubscribeEvent
	public static void onEntityJoinWorld(EntityJoinWorldEvent event) {
		if (!(event.getEntity() instanceof DeepForestEmergenceEntities.DeepForestEmergenceEntity) || !event.getWorld().field_72995_K)
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		ClientPlayerEntity player = minecraft == null ? null : minecraft.field_71439_g;
		DeepForestEmergenceEntities.DeepForestEmergenceEntity entity = (DeepForestEmergenceEntities.DeepForestEmergenceEntity) event.getEntity();
		if (player == null || !entity.isOwnedBy(player)) {
			return;
		}
		// Only a committed cast from an entity owned by the local player takes over; anything else
		// leaves the current state unchanged.
		if (!entity.isCastCommitted())
			return;
		controller = new WeakReference<>(entity);
		activeWorld = (ClientWorld) player.field_70170_p;
		activePlayer = player;
		anchor = entity.getAnchor();
		awaitingCastResult = false;
		serverAccepted = true;
		// The entity's age is subtracted so a late join cannot lengthen the lock: age 20 leaves 30
		// ticks, age 60 leaves 0, and the max keeps any later deadline already set.
		int remainingLock = Math.max(0, CAST_LOCK_TICKS - entity.getAgeTicks());
		lockUntilClientTick = Math.max(lockUntilClientTick, clientTick + remainingLock);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || event.player != minecraft.field_71439_g)
			return;
		// refreshState may clear the lock, so the anchor is enforced only when it still reports an
		// anchor.
		if (!refreshState(minecraft))
			return;
		if (isLockActive())
			enforceLocalAnchor((ClientPlayerEntity) event.player, anchor);
	}

	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onClientTick(TickEvent.ClientTickEvent event) {
		// Only the END phase acts, so the counter advances once per client tick.
		if (event.phase != TickEvent.Phase.END)
			return;
		Minecraft minecraft = Minecraft.func_71410_x();
		if (refreshState(minecraft) && isLockActive())
			enforceLocalAnchor(minecraft.field_71439_g, anchor);
		clientTick++;
		// State is checked again after the increment, and the lock is cleared once the deadline is
		// reached: a lock until tick 150 ends on the tick where clientTick becomes 150.
		if (!refreshState(minecraft) || clientTick >= lockUntilClientTick)
			clear();
	}

	@SubscribeEvent
	public static void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
		clear();
	}

	@SubscribeEvent
	public static void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
		clear();
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Only unloading the world the lock was taken in clears it.
		if (event.getWorld() == activeWorld)
			clear();
	}

	/**
	 * Returns true only while an anchor exists and the lock's world, player and entity all still
	 * pass their checks, and clears the state otherwise.
	 */
	private static boolean refreshState(Minecraft minecraft) {
		if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null || minecraft.field_71441_e != activeWorld || minecraft.field_71439_g != activePlayer || !minecraft.field_71439_g.func_70089_S() || minecraft.field_71439_g.field_70128_L) {
			clear();
			return false;
		}
		DeepForestEmergenceEntities.DeepForestEmergenceEntity entity = controller.get();
		if (entity != null) {
			// An entity-driven lock ends when the entity is removed, fails isGameplayActive, is
			// owned by another player or reaches CAST_LOCK_TICKS in age; otherwise its anchor
			// replaces the stored one on each call.
			if (entity.field_70128_L || !entity.isGameplayActive() || !entity.isOwnedBy(minecraft.field_71439_g) || entity.getAgeTicks() >= CAST_LOCK_TICKS) {
				clear();
				return false;
			}
			anchor = entity.getAnchor();
		} else if (!serverAccepted || awaitingCastResult) {
			if (!awaitingCastResult) {
				clear();
				return false;
			}
		}
		return anchor != null;
	}

	private static boolean isLockActive() {
		// Needs an anchor, an unexpired deadline, and at least one of a pending answer, an
		// accepted cast or a live entity.
		return anchor != null && clientTick < lockUntilClientTick && (awaitingCastResult || serverAccepted || controller.get() != null);
	}

	/**
	 * Zeroes the input and the listed player fields, then writes the anchor through func_70107_b
	 * and into two further sets of x, y and z fields, so each call puts the player back on the
	 * anchor.
	 */
	private static void enforceLocalAnchor(ClientPlayerEntity player, Vector3d fixedAnchor) {
		if (player.field_71158_b != null)
			clearMovementInput(player.field_71158_b);
		player.func_70031_b(false);
		player.func_226284_e_(false);
		player.func_204711_a(false);
		player.func_213317_d(Vector3d.field_186680_a);
		player.field_191988_bg = 0.0F;
		player.field_70702_br = 0.0F;
		player.field_70701_bs = 0.0F;
		player.field_70143_R = 0.0F;
		player.func_70107_b(fixedAnchor.field_72450_a, fixedAnchor.field_72448_b, fixedAnchor.field_72449_c);
		player.field_70169_q = fixedAnchor.field_72450_a;
		player.field_70167_r = fixedAnchor.field_72448_b;
		player.field_70166_s = fixedAnchor.field_72449_c;
		player.field_70142_S = fixedAnchor.field_72450_a;
		player.field_70137_T = fixedAnchor.field_72448_b;
		player.field_70136_U = fixedAnchor.field_72449_c;
		player.field_70721_aZ = 0.0F;
		player.field_184618_aE = 0.0F;
		player.field_70140_Q = player.field_70141_P;
		player.field_82151_R = player.field_70141_P;
	}

	/**
	 * Zeroes both float axes and all six boolean flags of the input.
	 */
	private static void clearMovementInput(MovementInput input) {
		input.field_192832_b = 0.0F;
		input.field_78902_a = 0.0F;
		input.field_187255_c = false;
		input.field_187256_d = false;
		input.field_187257_e = false;
		input.field_187258_f = false;
		input.field_78901_c = false;
		input.field_228350_h_ = false;
	}

	/**
	 * With lockUntilClientTick at 0, isLockActive stays false for any clientTick of zero or more.
	 */
	private static void clear() {
		lockUntilClientTick = 0;
		activeWorld = null;
		activePlayer = null;
		anchor = null;
		awaitingCastResult = false;
		serverAccepted = false;
		controller = new WeakReference<>(null);
	}
}
