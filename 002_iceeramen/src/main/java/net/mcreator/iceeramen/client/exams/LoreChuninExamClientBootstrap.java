/*
 * Decodes Chunin exam payloads on the client thread. A grading snapshot for the open grading
 * screen's session updates that screen; otherwise a new grading or answer sheet screen may open.
 * Malformed payloads are dropped silently.
 */
package net.mcreator.iceeramen.client.exams;

import net.mcreator.iceeramen.gui.shinobi.LoreChuninExamAnswerSheetScreen;
import net.mcreator.iceeramen.gui.shinobi.LoreChuninExamGradingScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/** Routes Chunin exam snapshots to the grading or answer sheet screen. */
@OnlyIn(Dist.CLIENT)
public final class LoreChuninExamClientBootstrap {
	private LoreChuninExamClientBootstrap() {
	}

	public static void handleSnapshot(CompoundNBT nbt) {
		// The single-argument form allows a new screen to open.
		handleSnapshot(nbt, true);
	}

	public static void handleSnapshot(CompoundNBT nbt, boolean openScreen) {
		// A null nbt becomes an empty tag. The payload is taken before execute defers the work.
		CompoundNBT payload = nbt == null ? new CompoundNBT() : nbt.func_74737_b();
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null)
			return;
		// Decoding and screen changes both run inside minecraft.execute.
		minecraft.execute(() -> {
			LoreChuninExamClientSnapshot snapshot;
			try {
				snapshot = LoreChuninExamClientSnapshot.decode(payload);
			} catch (IllegalArgumentException malformed) {
				return;
			}
			Screen current = minecraft.field_71462_r;
			// This in-place update also happens when openScreen is false.
			if (snapshot.getMode() == LoreChuninExamClientSnapshot.Mode.GRADING && current instanceof LoreChuninExamGradingScreen
					&& snapshot.getSessionId().equals(((LoreChuninExamGradingScreen) current).getSessionId())) {
				((LoreChuninExamGradingScreen) current).acceptSnapshot(snapshot);
				return;
			}
			// With openScreen false, any snapshot not matching the open grading screen is ignored.
			if (!openScreen)
				return;
			if (snapshot.getMode() == LoreChuninExamClientSnapshot.Mode.GRADING)
				minecraft.func_147108_a(new LoreChuninExamGradingScreen(snapshot));
			else
				minecraft.func_147108_a(new LoreChuninExamAnswerSheetScreen(snapshot));
		});
	}
}
