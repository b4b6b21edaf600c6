/*
 * Decodes a snapshot payload inside minecraft.execute, stores it in SeedMarketClientState, then
 * closes or opens SeedMarketScreen. A payload that throws IllegalArgumentException while decoding
 * is dropped and changes neither the state nor the screen.
 */
package net.mcreator.iceeramen.client.market;

import net.mcreator.iceeramen.gui.shinobi.SeedMarketScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class SeedMarketClientBootstrap {
	private SeedMarketClientBootstrap() {
	}

	public static void handleSnapshot(CompoundNBT payload, boolean openScreen) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null)
			return;
		minecraft.execute(() -> {
			SeedMarketSnapshot snapshot;
			try {
				snapshot = SeedMarketSnapshot.decode(payload);
			} catch (IllegalArgumentException malformed) {
				return;
			}
			SeedMarketClientState.accept(snapshot);
			// A terminal snapshot never opens a screen, even with openScreen set, and it clears
			// the screen only when that screen is a SeedMarketScreen.
			if (snapshot.isTerminal()) {
				if (minecraft.field_71462_r instanceof SeedMarketScreen)
					minecraft.func_147108_a(null);
				return;
			}
			if (openScreen)
				minecraft.func_147108_a(new SeedMarketScreen(snapshot));
		});
	}
}
