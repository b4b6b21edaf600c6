/*
 * Turns a mission entry's retry fields into a countdown string for the client. The public method
 * reads the current tick from the client world, or returns "" if there is none. The package-level
 * overload holds the logic, so it can be called with any tick. It returns "" when retry is
 * inactive or the label is blank, and "Ready to retry" once the deadline passes.
 */
package net.mcreator.iceeramen.systems.progression;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Formats the remaining retry cooldown of a clan mission entry as "label in m:ss". */
@OnlyIn(Dist.CLIENT)
public final class ClanMissionRetryDisplay {
	private static final long TICKS_PER_SECOND = 20L;

	private ClanMissionRetryDisplay() {}

	public static String text(CompoundNBT entry) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || minecraft.field_71441_e == null) {
			return "";
		}
		return text(entry, minecraft.field_71441_e.func_82737_E());
	}

	static String text(CompoundNBT entry, long currentGameTick) {
		if (entry == null || !entry.func_74767_n("retry_active")) {
			return "";
		}
		String label = entry.func_74779_i("retry_label").trim();
		if (label.isEmpty()) {
			return "";
		}

		long deadline = entry.func_74763_f("retry_deadline_tick");
		// A negative current tick counts as 0, so the remainder is measured from tick 0 at most.
		long remainingTicks = deadline - Math.max(0L, currentGameTick);
		if (remainingTicks <= 0L) {
			return "Ready to retry";
		}
		// Partial seconds round up: with deadline 1000 and tick 941, 59 ticks remain, giving 2
		// whole seconds plus a remainder, so 3 seconds, shown as "label in 0:03".
		long seconds = remainingTicks / TICKS_PER_SECOND;
		if (remainingTicks % TICKS_PER_SECOND != 0L) {
			seconds += 1L;
		}
		return label + " in " + (seconds / 60L) + ":" + String.format(Locale.ROOT, "%02d", seconds % 60L);
	}
}
