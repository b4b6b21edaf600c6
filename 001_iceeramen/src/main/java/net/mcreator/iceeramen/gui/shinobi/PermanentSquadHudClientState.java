/*
 * Holds the latest permanent-squad HUD snapshot as NBT; accept and getSnapshot both copy, so
 * callers never share the stored tag, a null input resets it to an empty tag, and isActive reads
 * the "deployed" flag, which is false when absent.
 */
package net.mcreator.iceeramen.gui.shinobi;

import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class PermanentSquadHudClientState {

	private static CompoundNBT snapshot = new CompoundNBT();
	private static long lastUpdatedMs;

	private PermanentSquadHudClientState() {
	}

	public static void accept(CompoundNBT incoming) {
		snapshot = incoming == null ? new CompoundNBT() : incoming.func_74737_b();
		lastUpdatedMs = System.currentTimeMillis();
	}

	public static CompoundNBT getSnapshot() {
		return snapshot.func_74737_b();
	}

	public static boolean isActive() {
		return snapshot.func_74767_n("deployed");
	}

	public static long getLastUpdatedMs() {
		return lastUpdatedMs;
	}
}
