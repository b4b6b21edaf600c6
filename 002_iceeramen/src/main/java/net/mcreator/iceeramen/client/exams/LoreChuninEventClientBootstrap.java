/*
 * Turns a raw event payload into a snapshot and decides whether the event screen opens, is updated
 * or closes. Malformed payloads are dropped with no screen change. So are snapshots that
 * LoreChuninEventClientState.accept rejects, such as an older revision of the same event.
 */
package net.mcreator.iceeramen.client.exams;

import net.mcreator.iceeramen.gui.shinobi.LoreChuninEventScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class LoreChuninEventClientBootstrap {
	private LoreChuninEventClientBootstrap() {
	}

	public static void handleSnapshot(CompoundNBT payload) {
		LoreChuninEventClientSnapshot snapshot;
		try {
			snapshot = LoreChuninEventClientSnapshot.decode(payload);
		} catch (IllegalArgumentException malformed) {
			return;
		}
		final Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null || !LoreChuninEventClientState.accept(snapshot))
			return;
		// An inactive phase closes the event screen if one is showing, and never opens one.
		if (!snapshot.isActive()) {
			if (minecraft.field_71462_r instanceof LoreChuninEventScreen)
				minecraft.func_147108_a(null);
			return;
		}
		// A showing screen for the same event is updated in place. It closes only if it was opened
		// as a prompt and neither a selection nor a ready answer is still needed.
		if (minecraft.field_71462_r instanceof LoreChuninEventScreen) {
			LoreChuninEventScreen current = (LoreChuninEventScreen) minecraft.field_71462_r;
			if (current.getEventId().equals(snapshot.eventId)) {
				current.acceptSnapshot(snapshot);
				boolean readyRemains = snapshot.readyRequired;
				if (!snapshot.selectionRequired && !readyRemains && current.wasPrompt())
					minecraft.func_147108_a(null);
				return;
			}
		}
		// Otherwise a new screen opens only when a selection is required or the ready prompt for
		// this identity has not been dismissed.
		if (snapshot.selectionRequired || LoreChuninEventClientState.shouldPromptReady())
			minecraft.func_147108_a(new LoreChuninEventScreen(snapshot));
	}
}
