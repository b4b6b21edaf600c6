/*
 * Registers the facility client handlers and moves incoming facility payloads onto the client.
 * Each handle method runs func_74737_b on the given compound, or on an empty one when it is null,
 * on the calling thread. It then schedules the MiningFacilityClientState update through
 * Minecraft.execute. When func_71410_x yields null, the update is dropped.
 */
package net.mcreator.iceeramen.client.facilities;

import net.mcreator.iceeramen.client.input.M1JutsuClientInputRouter;
import net.mcreator.iceeramen.gui.shinobi.MiningFacilityAlertOverlay;
import net.mcreator.iceeramen.gui.shinobi.MiningFacilityManagementScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class MiningFacilityClientBootstrap
{
	private MiningFacilityClientBootstrap()
	{
	}

	public static void register()
	{
		MiningFacilityAlertOverlay.register();
		MiningFacilityClientLifecycle.register();
		MiningFacilityDamagedSmokeClient.register();
		M1JutsuClientInputRouter.register();
	}

	/**
	 * The screen opens only when acceptSnapshot returned without throwing, and it receives the
	 * accepted snapshot; an IllegalArgumentException skips both the state update and the screen.
	 */
	public static void handleSnapshot(CompoundNBT compound, boolean openScreen)
	{
		CompoundNBT copy = compound == null ? new CompoundNBT() : compound.func_74737_b();
		runOnClient(() ->
		{
			try
			{
				MiningFacilityGuiSnapshot snapshot = MiningFacilityClientState.acceptSnapshot(copy);
				if (openScreen)
				{
					Minecraft minecraft = Minecraft.func_71410_x();
					if (minecraft != null)
						minecraft.func_147108_a(new MiningFacilityManagementScreen(snapshot));
				}
			}
			catch (IllegalArgumentException invalidPayload)
			{
				// Discard malformed server payloads before they reach UI code.
			}
		});
	}

	public static void handleNotice(CompoundNBT compound)
	{
		CompoundNBT copy = compound == null ? new CompoundNBT() : compound.func_74737_b();
		runOnClient(() ->
		{
			try
			{
				MiningFacilityClientState.acceptNotice(copy);
			}
			catch (IllegalArgumentException invalidPayload)
			{
				// Discard malformed server payloads before they reach UI code.
			}
		});
	}

	/**
	 * Unlike the snapshot and notice handlers, nothing here catches an exception from
	 * acceptSession.
	 */
	public static void handleSession(CompoundNBT compound)
	{
		CompoundNBT copy = compound == null ? new CompoundNBT() : compound.func_74737_b();
		runOnClient(() -> MiningFacilityClientState.acceptSession(copy));
	}

	/**
	 * With no Minecraft instance the runnable never runs.
	 */
	private static void runOnClient(Runnable runnable)
	{
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null)
			minecraft.execute(runnable);
	}
}
