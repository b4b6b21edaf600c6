/*
 * Bridges pasture network callbacks and overlay setup onto the client. Each handler replaces a
 * null tag with an empty CompoundNBT and queues its work through runOnClient, so state and screen
 * changes run on the client's executor rather than the calling thread. A snapshot is stored in
 * PastureClientState and can open the management screen. A notice of kind pasture_invalidated
 * clears that pasture from state, actions and interaction, while other notices go to
 * PastureClientState. IllegalArgumentException from parsing is swallowed, so a malformed packet is
 * dropped.
 */
package net.mcreator.iceeramen.client.pasture;

import java.util.UUID;

import net.mcreator.iceeramen.gui.shinobi.PastureAlertOverlay;
import net.mcreator.iceeramen.gui.shinobi.PastureManagementScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client-only facade for packet callbacks and overlay registration.
 */
@OnlyIn(Dist.CLIENT)
public final class PastureClientBootstrap {
	private PastureClientBootstrap() {
	}

	public static void register() {
		PastureAlertOverlay.register();
	}

	public static void handleSnapshot(CompoundNBT snapshotTag, boolean openScreen) {
		final CompoundNBT tag = snapshotTag == null ? new CompoundNBT() : snapshotTag.func_74737_b();
		runOnClient(() -> {
			try {
				PastureGuiSnapshot snapshot = PastureClientState.acceptSnapshot(tag);
				if (openScreen) {
					Minecraft minecraft = Minecraft.func_71410_x();
					if (minecraft != null)
						minecraft.func_147108_a(new PastureManagementScreen(snapshot));
				}
			} catch (IllegalArgumentException ignored) {
			}
		});
	}

	public static void handleNotice(CompoundNBT noticeTag) {
		final CompoundNBT tag = noticeTag == null ? new CompoundNBT() : noticeTag.func_74737_b();
		runOnClient(() -> {
			try {
				if ("pasture_invalidated".equals(tag.func_74779_i("kind"))
						&& tag.func_186855_b("pasture_id")) {
					UUID pastureId = tag.func_186857_a("pasture_id");
					PastureClientState.invalidatePasture(pastureId);
					PastureClientActions.invalidatePasture(pastureId);
					PastureClientInteraction.invalidatePasture(pastureId);
					// The open screen changes only when it is a PastureManagementScreen showing
					// the invalidated pasture; other screens are left as they are.
					Minecraft minecraft = Minecraft.func_71410_x();
					if (minecraft != null && minecraft.field_71462_r instanceof PastureManagementScreen
							&& pastureId.equals(((PastureManagementScreen) minecraft.field_71462_r).getPastureId()))
						minecraft.func_147108_a(null);
				} else {
					PastureClientState.acceptNotice(tag);
				}
			} catch (IllegalArgumentException ignored) {
			}
		});
	}

	public static void handleSession(CompoundNBT sessionTag) {
		final CompoundNBT tag = sessionTag == null ? new CompoundNBT() : sessionTag.func_74737_b();
		runOnClient(() -> PastureClientState.acceptSession(tag));
	}

	/**
	 * When no Minecraft instance is available, the task is dropped without running.
	 */
	private static void runOnClient(Runnable task) {
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft != null)
			minecraft.execute(task);
	}
}
