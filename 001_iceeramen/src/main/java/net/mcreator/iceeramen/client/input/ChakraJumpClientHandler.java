/*
 * Watches the jump key once per client tick and sends a ChakraJumpRequestC2SPacket with the
 * current forward and strafe input when the key is pressed afresh while the player is off the
 * ground. register() subscribes the single instance to the Forge event bus once. wasJumpDown and
 * airborneJumpArmed carry over between ticks, so a packet goes out only on a press that follows a
 * release made in the air.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.movement.ChakraJumpSystem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.util.MovementInput;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

@OnlyIn(Dist.CLIENT)
public final class ChakraJumpClientHandler {
 private static final ChakraJumpClientHandler INSTANCE = new ChakraJumpClientHandler();

 private boolean wasJumpDown;
 private boolean airborneJumpArmed;
 private boolean registered;

 private ChakraJumpClientHandler() {
 }

 public static void register() {
  INSTANCE.registerInternal();
 }

 private void registerInternal() {
  if (registered) {
   return;
  }
  MinecraftForge.EVENT_BUS.register(this);
  registered = true;
 }

 @SubscribeEvent
 public void onClientTick(TickEvent.ClientTickEvent event) {
  if (event.phase != TickEvent.Phase.END) {
   return;
  }
  Minecraft minecraft = Minecraft.func_71410_x();
  // If any checked client object is missing or field_71462_r is set, both flags are cleared, so
  // after such a gap a new release in the air is needed before the next request.
  if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71462_r != null) {
   wasJumpDown = false;
   airborneJumpArmed = false;
   return;
  }

  KeyBinding jump = minecraft.field_71474_y == null ? null : minecraft.field_71474_y.field_74314_A;
  boolean jumpDown = jump != null && jump.func_151470_d();
  boolean airborne = !minecraft.field_71439_g.func_233570_aj_();
  // The air jump is armed only once the jump key has been released while airborne
  if (!airborne) {
   airborneJumpArmed = false;
  } else if (!jumpDown) {
   airborneJumpArmed = true;
  }
  // This requires a rising edge: holding jump from the ground through takeoff sends nothing, while
  // releasing and pressing again in the air sends one packet and disarms until the next airborne
  // release.
  if (airborne && airborneJumpArmed && jumpDown && !wasJumpDown) {
   airborneJumpArmed = false;
   MovementInput input = minecraft.field_71439_g.field_71158_b;
   // When field_71158_b is null, the movement values are read from the entity fields instead.
   float forward = input == null ? minecraft.field_71439_g.field_191988_bg : input.field_192832_b;
   float strafe = input == null ? minecraft.field_71439_g.field_70702_br : input.field_78902_a;
   IceeramenMod.PACKET_HANDLER.sendToServer(new ChakraJumpSystem.ChakraJumpRequestC2SPacket(forward, strafe));
  }
  wasJumpDown = jumpDown;
 }
}
