/*
 * Sends the local player's left click to the server when that player owns a Kirin dragon that is
 * ready to fire. register() installs the shared M1JutsuClientInputRouter once, and the router then
 * calls handleM1 for each left click it handles. handleM1 looks in the client world for an
 * unfinished KirinDragonProjectile whose owner id equals the player's id. If that dragon's
 * animation state is 1, it sends a KirinM1C2SPacket tagged with the next input sequence. If the
 * dragon exists but is not ready, the click is still consumed, so it never falls through to a
 * normal attack.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.jutsu.KirinInputNetwork;
import net.mcreator.iceeramen.systems.jutsu.KirinProjectiles;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class KirinClientInputHandler {
	private static final KirinClientInputHandler INSTANCE = new KirinClientInputHandler();

	/**
	 * Next sequence number to send. It stays within 1..1,000,000,000 because takeInputSequence
	 * wraps it back to 1.
	 */
	private int nextInputSequence = 1;
	private boolean registered;

	private KirinClientInputHandler() {
	}

	public static void register() {
		INSTANCE.registerInternal();
	}

	private void registerInternal() {
		if (registered)
			return;
		// The router has its own registered flag, so calling this from more than one handler still
		// puts it on the event bus only once.
		M1JutsuClientInputRouter.register();
		registered = true;
	}

	static M1JutsuClientInputRouter.DispatchResult handleM1(Minecraft minecraft) {
		// The same guard as the router's dispatch, kept here so handleM1 can also be called on its
		// own. With no player or world, or with a screen open (field_71462_r set), the click is
		// left to other handlers.
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71462_r != null)
			return M1JutsuClientInputRouter.DispatchResult.PASS;
		KirinProjectiles.KirinDragonProjectile kirin = findOwnedKirin(minecraft);
		if (kirin == null)
			return M1JutsuClientInputRouter.DispatchResult.PASS;
		// Animation state 1 means the dragon is ready to be fired
		boolean ready = kirin.getAnimationState() == 1;
		if (!ready) {
			return M1JutsuClientInputRouter.DispatchResult.CONSUMED;
		}
		// handleM1 is static, so the sequence counter lives on the singleton INSTANCE.
		IceeramenMod.PACKET_HANDLER.sendToServer(new KirinInputNetwork.KirinM1C2SPacket(INSTANCE.takeInputSequence()));
		return M1JutsuClientInputRouter.DispatchResult.ACTIVATED;
	}

	private static KirinProjectiles.KirinDragonProjectile findOwnedKirin(Minecraft minecraft) {
		int playerId = minecraft.field_71439_g.func_145782_y();
		// Returns the first matching entity in the order func_217416_b yields them. If the player
		// owns several unfinished dragons, that order decides which one's animation state is
		// checked.
		for (Entity entity : minecraft.field_71441_e.func_217416_b()) {
			if (!(entity instanceof KirinProjectiles.KirinDragonProjectile))
				continue;
			KirinProjectiles.KirinDragonProjectile kirin = (KirinProjectiles.KirinDragonProjectile) entity;
			if (kirin.getOwnerEntityId() == playerId && !kirin.isFinished())
				return kirin;
		}
		return null;
	}

	/**
	 * Returns the current number and then advances it, wrapping after 1,000,000,000. For example,
	 * 1000000000 is returned and the next call returns 1, so sequences never overflow to a
	 * negative value.
	 */
	private int takeInputSequence() {
		int sequence = nextInputSequence;
		nextInputSequence = sequence >= 1000000000 ? 1 : sequence + 1;
		return sequence;
	}
}
