/*
 * Opens clan mission dialogue screens and hands clan mission progress to the client menu state.
 * openDialogue requires a session id and resolves the dialogue definition through the registry
 * before touching the client. It does nothing when a dialogue screen for the same session is
 * already open. Otherwise it opens a new dialogue screen with the current screen as its parent.
 */
package net.mcreator.iceeramen.client.network;

import java.util.UUID;

import net.mcreator.iceeramen.gui.shinobi.ClanMissionDialogueScreen;
import net.mcreator.iceeramen.systems.progression.ClanMissionDialogueRegistry;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ClanMissionClientPacketHandler {
	private ClanMissionClientPacketHandler() {
	}

	public static void openDialogue(UUID sessionId, String dialogueId) {
		if (sessionId == null) {
			throw new IllegalArgumentException("Clan mission dialogue requires a session id.");
		}
		ClanMissionDialogueRegistry.DialogueDefinition definition = ClanMissionDialogueRegistry.require(dialogueId);
		Minecraft minecraft = Minecraft.func_71410_x();
		if (minecraft == null) {
			throw new IllegalStateException("Clan mission dialogue requires a Minecraft client.");
		}
		// A repeated packet for the session already on screen leaves that screen as it is instead
		// of replacing it with a fresh one.
		if (minecraft.field_71462_r instanceof ClanMissionDialogueScreen
				&& ((ClanMissionDialogueScreen) minecraft.field_71462_r).isSession(sessionId)) {
			return;
		}
		minecraft.func_147108_a(new ClanMissionDialogueScreen(minecraft.field_71462_r, sessionId, definition));
	}

	public static void acceptProgress(CompoundNBT progress) {
		// A null payload throws rather than being ignored.
		if (progress == null) {
			throw new IllegalArgumentException("Clan mission progress requires a payload.");
		}
		IceeMenuClientState.acceptClanMissionProgress(progress.func_74737_b());
	}
}
