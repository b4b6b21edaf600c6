/*
 * Opens the village selection screen on the client, replacing whatever screen is showing, and does
 * nothing when no client instance exists.
 */
package net.mcreator.iceeramen.client.network;

import net.mcreator.iceeramen.gui.shinobi.VillageSelectionScreen;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class VillageSelectionClientHandler {
	private VillageSelectionClientHandler() {
	}

	public static void openSelectionScreen() {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null)
			minecraft.func_147108_a(new VillageSelectionScreen());
	}
}
