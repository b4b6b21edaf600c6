/*
 * Turns a server market payload into client state on the game thread. It decodes the snapshot,
 * stores it in BuilderMarketClientState, then closes the market screen on a terminal snapshot or
 * opens it when asked.
 */
package net.mcreator.iceeramen.client.market;

import net.mcreator.iceeramen.gui.shinobi.BuilderMarketScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT) public final class BuilderMarketClientBootstrap {
 private BuilderMarketClientBootstrap() {}
 public static void handleSnapshot(CompoundNBT payload, boolean openScreen) {
  Minecraft minecraft = Minecraft.func_71410_x(); if (minecraft == null) return;
  // Decoding, state and screen changes run on the game's main thread.
  minecraft.execute(() -> {
   // Malformed payloads are dropped without touching state or screens.
   BuilderMarketSnapshot snapshot; try { snapshot = BuilderMarketSnapshot.decode(payload); } catch (IllegalArgumentException ignored) { return; }
   BuilderMarketClientState.accept(snapshot);
   // A terminal snapshot ends the session: close the market screen if it is showing.
   if (snapshot.isTerminal()) { if (minecraft.field_71462_r instanceof BuilderMarketScreen) minecraft.func_147108_a(null); return; }
   if (openScreen) minecraft.func_147108_a(new BuilderMarketScreen(snapshot));
  });
 }
}
