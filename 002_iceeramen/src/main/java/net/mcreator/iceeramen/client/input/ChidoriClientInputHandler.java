/*
 * Routes the left-click (M1) of a held Chidori-type jutsu to the server. It scans the client world
 * for a spear, current or chidori owned by the local player, and checks them in that priority
 * order. When the found jutsu is ready, a numbered M1 packet is sent. When it is not ready, the
 * click is swallowed. The router calls ownsM1 and handleM1. Registration here only makes sure the
 * router and the dash state are set up, once.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.movement.ChidoriDashClientState;
import net.mcreator.iceeramen.systems.jutsu.ChidoriInputNetwork;
import net.mcreator.iceeramen.systems.jutsu.LightningJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ChidoriClientInputHandler {
	private static final ChidoriClientInputHandler INSTANCE = new ChidoriClientInputHandler();
	/**
	 * Starts at 1 and wraps back to 1, so sequence numbers are always positive.
	 */
	private int nextInputSequence = 1;
	private boolean registered;

	private ChidoriClientInputHandler() {}

	public static void register() {
		INSTANCE.registerInternal();
	}

	private void registerInternal() {
		if (registered) {
			return;
		}
		M1JutsuClientInputRouter.register();
		ChidoriDashClientState.register();
		registered = true;
	}

	/**
	 * Reports ownership whenever an owned held jutsu exists, whether or not it is ready, so the
	 * router does not hand the click elsewhere.
	 */
	static boolean ownsM1(Minecraft client) {
		if (client == null || client.field_71439_g == null
				|| client.field_71441_e == null || client.field_71462_r != null) {
			return false;
		}
		LightningJutsuEntities.ChidoriSpearEntity spear = findHeldSpear(client);
		LightningJutsuEntities.ChidoriCurrentEntity current =
				spear == null ? findHeldCurrent(client) : null;
		return spear != null || current != null || findHeldChidori(client) != null;
	}

	/**
	 * Returns PASS when there is no world, no player, an open screen, or no held jutsu. It returns
	 * CONSUMED when a jutsu is held but not ready, and ACTIVATED after sending the packet.
	 */
	static M1JutsuClientInputRouter.DispatchResult handleM1(Minecraft client) {
		if (client == null || client.field_71439_g == null || client.field_71441_e == null
				|| client.field_71462_r != null) {
			return M1JutsuClientInputRouter.DispatchResult.PASS;
		}
		LightningJutsuEntities.ChidoriSpearEntity spear = findHeldSpear(client);
		LightningJutsuEntities.ChidoriCurrentEntity current =
				spear == null ? findHeldCurrent(client) : null;
		LightningJutsuEntities.ChidoriEntity chidori =
				spear == null && current == null ? findHeldChidori(client) : null;
		if (spear == null && current == null && chidori == null) {
			return M1JutsuClientInputRouter.DispatchResult.PASS;
		}
		// Spear and current fire only in state 1; the chidori once formed.
		// Otherwise the press is consumed without sending anything.
		boolean ready = spear != null
				? spear.getState() == 1
				: current != null
				? current.getState() == 1
				: chidori.isFormed();
		if (!ready) {
			return M1JutsuClientInputRouter.DispatchResult.CONSUMED;
		}
		// Only the plain chidori primes the local dash before the server packet, so the
		// client-side dash can start without waiting for the server.
		if (chidori != null) {
			ChidoriDashClientState.primeLocalDash(client.field_71439_g);
		}
		IceeramenMod.PACKET_HANDLER.sendToServer(
				new ChidoriInputNetwork.ChidoriM1C2SPacket(INSTANCE.takeInputSequence()));
		return M1JutsuClientInputRouter.DispatchResult.ACTIVATED;
	}

	/**
	 * Returns the first owned chidori in a held state, or null. Every lookup walks all entities in
	 * the client world.
	 */
	private static LightningJutsuEntities.ChidoriEntity findHeldChidori(Minecraft client) {
		int playerId = client.field_71439_g.func_145782_y();
		for (Entity entity :
				client.field_71441_e.func_217416_b()) {
			if (entity instanceof LightningJutsuEntities.ChidoriEntity chidori
					&& chidori.getOwnerEntityId() == playerId
					&& chidori.isHeldState()) {
				return chidori;
			}
		}
		return null;
	}

	private static LightningJutsuEntities.ChidoriCurrentEntity findHeldCurrent(Minecraft client) {
		int playerId = client.field_71439_g.func_145782_y();
		for (Entity entity :
				client.field_71441_e.func_217416_b()) {
			if (entity instanceof LightningJutsuEntities.ChidoriCurrentEntity current) {
				int state = current.getState();
				// A current also counts in state 2, in addition to its held state.
				if (current.getOwnerEntityId() == playerId
						&& (current.isHeldState() || state == 2)) {
					return current;
				}
			}
		}
		return null;
	}

	private static LightningJutsuEntities.ChidoriSpearEntity findHeldSpear(Minecraft client) {
		int playerId = client.field_71439_g.func_145782_y();
		for (Entity entity :
				client.field_71441_e.func_217416_b()) {
			if (entity instanceof LightningJutsuEntities.ChidoriSpearEntity spear) {
				int state = spear.getState();
				// A spear is found in states 0, 1 and 2, but handleM1 fires it only in state 1.
				if (spear.getOwnerEntityId() == playerId
						&& (state == 0
						|| state == 1
						|| state == 2)) {
					return spear;
				}
			}
		}
		return null;
	}

	/**
	 * Returns the current number, then advances it. For example, 1_000_000_000 is returned and the
	 * next value becomes 1.
	 */
	private int takeInputSequence() {
		int sequence = nextInputSequence;
		nextInputSequence = sequence >= 1_000_000_000 ? 1 : sequence + 1;
		return sequence;
	}
}
