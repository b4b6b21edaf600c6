/*
 * Keeps the most recent squad HUD tag received on the client and the wall-clock time it arrived;
 * accept with null behaves like clear, and isActive reads the deployed flag from the stored tag.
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
		if (incoming == null) {
			clear();
			return;
		}
		snapshot = incoming.func_74737_b();
		lastUpdatedMs = System.currentTimeMillis();
	}

	public static void clear() {
		snapshot = new CompoundNBT();
		// A zero timestamp marks that no snapshot has arrived since startup or the last clear.
		lastUpdatedMs = 0L;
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
