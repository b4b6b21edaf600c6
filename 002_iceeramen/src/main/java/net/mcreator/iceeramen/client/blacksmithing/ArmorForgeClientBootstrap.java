/*
 * Applies an armor forge snapshot payload on the client through minecraft.execute. The payload is
 * decoded and passed to ArmorForgeClientState. On a terminal session, null is passed to
 * func_147108_a when field_71462_r holds an ArmorForgeScreen. Otherwise, if openScreen is set, a
 * new ArmorForgeScreen is passed.
 */
package net.mcreator.iceeramen.client.blacksmithing;

import net.mcreator.iceeramen.gui.shinobi.ArmorForgeScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ArmorForgeClientBootstrap {
	private ArmorForgeClientBootstrap() {
	}

	public static void handleSnapshot(CompoundNBT payload, boolean openScreen) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null) {
			return;
		}
		minecraft.execute(() -> {
			ArmorForgeSnapshot snapshot;
			try {
				// A payload that decode rejects is dropped silently, leaving the client state and
				// the screen unchanged.
				snapshot = ArmorForgeSnapshot.decode(payload);
			} catch (IllegalArgumentException ignored) {
				return;
			}
			ArmorForgeClientState.accept(snapshot);
			if (snapshot.isTerminal()) {
				if (minecraft.field_71462_r instanceof ArmorForgeScreen) {
					minecraft.func_147108_a(null);
				}
				return;
			}
			if (openScreen) {
				minecraft.func_147108_a(new ArmorForgeScreen(snapshot));
			}
		});
	}
}
