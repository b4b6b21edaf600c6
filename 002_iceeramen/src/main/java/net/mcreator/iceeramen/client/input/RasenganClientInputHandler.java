/*
 * Claims left-click (M1) input for Rasengan jutsu through M1JutsuClientInputRouter, which it
 * registers once. ownsM1 tells the router whether the player holds a Rasenshuriken or owns an
 * armed or lunging Rasengan, and handleM1 then decides whether to send an M1 packet. A held
 * Rasenshuriken is checked before any Rasengan. Both packet paths draw numbers from the same
 * sequence counter.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.jutsu.RasenganInputNetwork;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenController;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class RasenganClientInputHandler {
	private static final RasenganClientInputHandler INSTANCE = new RasenganClientInputHandler();

	private int nextInputSequence = 1;
	private boolean registered;

	private RasenganClientInputHandler() {
	}

	public static void register() {
		INSTANCE.registerInternal();
	}

	private void registerInternal() {
		if (this.registered) {
			return;
		}
		M1JutsuClientInputRouter.register();
		this.registered = true;
	}

	static boolean ownsM1(Minecraft minecraft) {
		return minecraft != null && minecraft.field_71439_g != null && minecraft.field_71441_e != null && minecraft.field_71462_r == null
				&& (RasenshurikenController.findHeld(minecraft.field_71439_g) != null || findInteractiveRasengan(minecraft) != null);
	}

	static M1JutsuClientInputRouter.DispatchResult handleM1(Minecraft minecraft) {
		if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71462_r != null)
			return M1JutsuClientInputRouter.DispatchResult.PASS;

		RasenshurikenController wind = RasenshurikenController.findHeld(minecraft.field_71439_g);
		if (wind != null) {
			// Only phase 2 sends a packet, but every other phase still returns CONSUMED, so the
			// click never reaches other handlers while a Rasenshuriken is held.
			if (wind.phase() == 2)
				IceeramenMod.PACKET_HANDLER.sendToServer(new RasenganInputNetwork.RasenganM1C2SPacket(INSTANCE.takeInputSequence()));
			return M1JutsuClientInputRouter.DispatchResult.CONSUMED;
		}

		UzumakiJutsuEntities.RasenganEntity rasengan = findInteractiveRasengan(minecraft);
		if (rasengan == null)
			return M1JutsuClientInputRouter.DispatchResult.PASS;
		// A Rasengan that is already lunging swallows the click without sending anything.
		if (rasengan.isLunging())
			return M1JutsuClientInputRouter.DispatchResult.CONSUMED;
		IceeramenMod.PACKET_HANDLER.sendToServer(new RasenganInputNetwork.RasenganM1C2SPacket(INSTANCE.takeInputSequence()));
		return M1JutsuClientInputRouter.DispatchResult.ACTIVATED;
	}

	private static UzumakiJutsuEntities.RasenganEntity findInteractiveRasengan(Minecraft minecraft) {
		int playerId = minecraft.field_71439_g.func_145782_y();
		// Scans every entity in the client world and returns the first Rasengan this player owns
		// that is armed or lunging.
		for (Entity entity : minecraft.field_71441_e.func_217416_b()) {
			if (!(entity instanceof UzumakiJutsuEntities.RasenganEntity))
				continue;
			UzumakiJutsuEntities.RasenganEntity rasengan = (UzumakiJutsuEntities.RasenganEntity) entity;
			if (rasengan.getOwnerEntityId() == playerId && (rasengan.isArmed() || rasengan.isLunging()))
				return rasengan;
		}
		return null;
	}

	private int takeInputSequence() {
		int sequence = this.nextInputSequence;
		// The counter wraps to 1 after 1_000_000_000, so sequence numbers stay positive; that
		// value is returned once, and the next call returns 1.
		this.nextInputSequence = sequence >= 1_000_000_000 ? 1 : sequence + 1;
		return sequence;
	}
}
