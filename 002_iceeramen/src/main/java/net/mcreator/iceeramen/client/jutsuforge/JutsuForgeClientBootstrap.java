/*
 * Decodes a forge snapshot payload on the client's main thread and hands it to
 * JutsuForgeClientState. It then closes an open JutsuForgeScreen when the session is terminal, or
 * opens a new screen when asked.
 */
package net.mcreator.iceeramen.client.jutsuforge;

import net.mcreator.iceeramen.gui.shinobi.JutsuForgeScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class JutsuForgeClientBootstrap {
	private JutsuForgeClientBootstrap() {
	}

	public static void handleSnapshot(CompoundNBT payload, boolean openScreen) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null)
			return;

		minecraft.execute(() -> {
			JutsuForgeSnapshot snapshot;
			try {
				snapshot = JutsuForgeSnapshot.decode(payload);
			} catch (RuntimeException malformed) {
				return;
			}
			JutsuForgeClientState.accept(snapshot);
			if (snapshot.isTerminal()) {
				if (minecraft.field_71462_r instanceof JutsuForgeScreen)
					minecraft.func_147108_a(null);
				return;
			}
			if (openScreen)
				minecraft.func_147108_a(new JutsuForgeScreen(snapshot));
		});
	}
}
