/*
 * Turns a left-click routed through M1JutsuClientInputRouter into a ChidoriM1C2SPacket when the
 * local player owns a lightning jutsu entity that is ready. handleM1 searches the client world for
 * the player's spear first, then a current, then a chidori. It checks that entity's readiness and
 * returns PASS, CONSUMED or ACTIVATED to the router. Each packet carries a number from
 * takeInputSequence, and a chidori activation first primes ChidoriDashClientState locally.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.client.movement.ChidoriDashClientState;
import net.mcreator.iceeramen.systems.jutsu.ChidoriInputNetwork;
import net.mcreator.iceeramen.systems.jutsu.LightningJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

@OnlyIn(Dist.CLIENT)
public final class ChidoriClientInputHandler {
 private static final ChidoriClientInputHandler INSTANCE = new ChidoriClientInputHandler();

 private int nextInputSequence = 1;
 private boolean registered;

 private ChidoriClientInputHandler() {
 }

 public static void register() {
  INSTANCE.registerInternal();
 }

 private void registerInternal() {
  if (registered) {
   return;
  }
  // Registering also pulls in the shared router and the dash state, and the registered flag makes
  // repeat calls do nothing.
  M1JutsuClientInputRouter.register();
  ChidoriDashClientState.register();
  registered = true;
 }

 static M1JutsuClientInputRouter.DispatchResult handleM1(Minecraft minecraft) {
  if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71462_r != null) {
   return M1JutsuClientInputRouter.DispatchResult.PASS;
  }

  LightningJutsuEntities.ChidoriSpearEntity spear = findHeldSpear(minecraft);
  LightningJutsuEntities.ChidoriCurrentEntity current = spear == null ? findHeldCurrent(minecraft) : null;
  LightningJutsuEntities.ChidoriEntity chidori = spear == null && current == null ? findHeldChidori(minecraft) : null;
  // With none of the three kinds found, the result is PASS and nothing is sent.
  if (spear == null && current == null && chidori == null) {
   return M1JutsuClientInputRouter.DispatchResult.PASS;
  }

  boolean ready = false;
  if (spear != null) {
   ready = spear.getState() == 1;
  } else if (current != null) {
   ready = current.getState() == 1;
  } else {
   ready = chidori.isFormed();
  }

  // A found but unready entity returns CONSUMED without sending. Examples are a spear in state 0
  // or 2, a current that is held but not in state 1, or a chidori not yet formed.
  if (!ready) {
   return M1JutsuClientInputRouter.DispatchResult.CONSUMED;
  }

  if (chidori != null) {
   ChidoriDashClientState.primeLocalDash(minecraft.field_71439_g);
  }
  IceeramenMod.PACKET_HANDLER.sendToServer(new ChidoriInputNetwork.ChidoriM1C2SPacket(INSTANCE.takeInputSequence()));
  return M1JutsuClientInputRouter.DispatchResult.ACTIVATED;
 }

 private static LightningJutsuEntities.ChidoriEntity findHeldChidori(Minecraft minecraft) {
  int playerId = minecraft.field_71439_g.func_145782_y();
  for (Entity entity : minecraft.field_71441_e.func_217416_b()) {
   if (!(entity instanceof LightningJutsuEntities.ChidoriEntity)) {
    continue;
   }
   LightningJutsuEntities.ChidoriEntity chidori = (LightningJutsuEntities.ChidoriEntity) entity;
   if (chidori.getOwnerEntityId() == playerId && chidori.isHeldState()) {
    return chidori;
   }
  }
  return null;
 }

 private static LightningJutsuEntities.ChidoriCurrentEntity findHeldCurrent(Minecraft minecraft) {
  int playerId = minecraft.field_71439_g.func_145782_y();
  for (Entity entity : minecraft.field_71441_e.func_217416_b()) {
   if (!(entity instanceof LightningJutsuEntities.ChidoriCurrentEntity)) {
    continue;
   }
   LightningJutsuEntities.ChidoriCurrentEntity current = (LightningJutsuEntities.ChidoriCurrentEntity) entity;
   int state = current.getState();
   // A current is claimed if it is held or in state 2, but handleM1 activates it only in state 1.
   if (current.getOwnerEntityId() == playerId && (current.isHeldState() || state == 2)) {
    return current;
   }
  }
  return null;
 }

 private static LightningJutsuEntities.ChidoriSpearEntity findHeldSpear(Minecraft minecraft) {
  int playerId = minecraft.field_71439_g.func_145782_y();
  for (Entity entity : minecraft.field_71441_e.func_217416_b()) {
   if (!(entity instanceof LightningJutsuEntities.ChidoriSpearEntity)) {
    continue;
   }
   LightningJutsuEntities.ChidoriSpearEntity spear = (LightningJutsuEntities.ChidoriSpearEntity) entity;
   int state = spear.getState();
   // A spear in states 0 to 2 is claimed even though only state 1 sends, so such a spear stops the
   // lookup from reaching currents or chidoris.
   if (spear.getOwnerEntityId() == playerId && (state == 0 || state == 1 || state == 2)) {
    return spear;
   }
  }
  return null;
 }

 private int takeInputSequence() {
  int sequence = nextInputSequence;
  // Numbers run from 1 to 1000000000 and then wrap, so after 1000000000 is handed out the next is
  // 1, and a sequence is never zero or negative.
  nextInputSequence = sequence >= 1000000000 ? 1 : sequence + 1;
  return sequence;
 }
}
