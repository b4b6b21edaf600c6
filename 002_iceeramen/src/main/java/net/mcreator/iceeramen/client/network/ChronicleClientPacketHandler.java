/*
 * Opens the chronicle dialogue screen for a server packet, or passes the packet on to a dialogue
 * screen that is already open.
 */
package net.mcreator.iceeramen.client.network;

import net.mcreator.iceeramen.gui.shinobi.ChronicleDialogueScreen;
import net.mcreator.iceeramen.systems.story.chronicle.ChronicleNetwork;
import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ChronicleClientPacketHandler {
  private ChronicleClientPacketHandler() {
  }

  public static void openDialogue(ChronicleNetwork.ChronicleDialogueS2CPacket packet) {
    Minecraft minecraft = Minecraft.func_71410_x();
    if (minecraft == null || packet == null) {
      return;
    }
    // A packet for the session that is already shown is ignored.
    if (minecraft.field_71462_r instanceof ChronicleDialogueScreen
        && ((ChronicleDialogueScreen) minecraft.field_71462_r).isSession(packet.sessionId)) {
      return;
    }
    // Any other packet arriving while a dialogue screen is open is handed to that screen instead
    // of opening a second one.
    if (minecraft.field_71462_r instanceof ChronicleDialogueScreen) {
      ((ChronicleDialogueScreen) minecraft.field_71462_r).continueWith(packet);
      return;
    }
    // Otherwise a new dialogue screen opens and is given the screen that was open before, which
    // may be none.
    minecraft.func_147108_a(new ChronicleDialogueScreen(minecraft.field_71462_r, packet));
  }
}
