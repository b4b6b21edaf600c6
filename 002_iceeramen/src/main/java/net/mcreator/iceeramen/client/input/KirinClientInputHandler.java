/*
 * Lets the left click steer the local player's Kirin dragon through the router. ownsM1 and
 * handleM1 both look for the first unfinished dragon in the client world whose owner id matches
 * the player. handleM1 swallows the click until the dragon reaches animation state 1, then sends a
 * sequenced packet to the server. Registering only makes sure the router is listening, since this
 * class subscribes to no events itself.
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
public final class KirinClientInputHandler
{
	private static final KirinClientInputHandler INSTANCE = new KirinClientInputHandler();

	private int nextInputSequence = 1;
	private boolean registered;

	private KirinClientInputHandler()
	{
	}

	public static void register()
	{
		INSTANCE.registerInternal();
	}

	private void registerInternal()
	{
		if (registered) return;
		// Click handling arrives only through the router's dispatch, so the router is all that
		// needs registering.
		M1JutsuClientInputRouter.register();
		registered = true;
	}

	static boolean ownsM1(Minecraft minecraft)
	{
		return minecraft != null
			&& minecraft.field_71439_g != null
			&& minecraft.field_71441_e != null
			&& minecraft.field_71462_r == null
			&& findOwnedKirin(minecraft) != null;
	}

	static M1JutsuClientInputRouter.DispatchResult handleM1(Minecraft minecraft)
	{
		if (minecraft == null
			|| minecraft.field_71439_g == null
			|| minecraft.field_71441_e == null
			|| minecraft.field_71462_r != null)
		{
			return M1JutsuClientInputRouter.DispatchResult.PASS;
		}
		// Returning PASS when no dragon is found lets the router offer the click to later
		// techniques.
		KirinProjectiles.KirinDragonProjectile kirin = findOwnedKirin(minecraft);
		if (kirin == null) return M1JutsuClientInputRouter.DispatchResult.PASS;
		// The click is swallowed until the dragon reaches animation state 1.
		boolean ready = kirin.getAnimationState() == 1;
		if (!ready) return M1JutsuClientInputRouter.DispatchResult.CONSUMED;
		IceeramenMod.PACKET_HANDLER.sendToServer(new KirinInputNetwork.KirinM1C2SPacket(INSTANCE.takeInputSequence()));
		return M1JutsuClientInputRouter.DispatchResult.ACTIVATED;
	}

	private static KirinProjectiles.KirinDragonProjectile findOwnedKirin(Minecraft minecraft)
	{
		int playerId = minecraft.field_71439_g.func_145782_y();
		// This walks every entity in the client world on each call, and ownsM1 and handleM1 each
		// scan separately.
		for (Entity entity : minecraft.field_71441_e.func_217416_b())
		{
			if (entity instanceof KirinProjectiles.KirinDragonProjectile)
			{
				KirinProjectiles.KirinDragonProjectile kirin = (KirinProjectiles.KirinDragonProjectile) entity;
				// Finished dragons are skipped, so a lingering entity no longer claims the click.
				if (kirin.getOwnerEntityId() == playerId && !kirin.isFinished()) return kirin;
			}
		}
		return null;
	}

	private int takeInputSequence()
	{
		int sequence = nextInputSequence;
		// The counter wraps from 1_000_000_000 back to 1, the same way the other technique
		// handlers do.
		nextInputSequence = sequence >= 1_000_000_000 ? 1 : sequence + 1;
		return sequence;
	}
}
