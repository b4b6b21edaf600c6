/*
 * Registers a rebindable key, default V, and reports how long each press lasted. A press stores
 * the time in lastpress, and the matching release sends a
 * BodyFlickerInputNetwork.KeyBindingPressedMessage with 1 and the elapsed milliseconds to the
 * server.
 */
package net.mcreator.iceeramen.client.input;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.keybind.BodyFlickerInputNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;
import org.lwjgl.glfw.GLFW;

@OnlyIn(Dist.CLIENT)
public final class BodyFlickerClientKeyHandler {
 private static final BodyFlickerClientKeyHandler INSTANCE = new BodyFlickerClientKeyHandler();

 private KeyBinding keys;
 private long lastpress = 0L;
 private boolean registered;

 private BodyFlickerClientKeyHandler() {
 }

 public static void register() {
  INSTANCE.registerInternal();
 }

 private void registerInternal() {
  if (registered) {
   return;
  }
  this.keys = new KeyBinding("key.iceeramen.body_flicker_activate", GLFW.GLFW_KEY_V, "key.categories.misc");
  ClientRegistry.registerKeyBinding(this.keys);
  MinecraftForge.EVENT_BUS.register(this);
  registered = true;
 }

 @SubscribeEvent
 public void onKeyInput(InputEvent.KeyInputEvent event) {
  Minecraft minecraft = Minecraft.func_71410_x();
  // Input is ignored while field_71462_r is set, so a release that happens with a screen open
  // sends nothing.
  if (minecraft.field_71462_r != null || keys == null) {
   return;
  }

  // The event key is compared with the binding's current key code, so rebinding is followed.
  // Repeat events are neither press nor release, so they leave lastpress alone while the key is
  // held.
  if (event.getKey() == keys.getKey().func_197937_c()) {
   if (event.getAction() == GLFW.GLFW_PRESS) {
    lastpress = System.currentTimeMillis();
   } else if (event.getAction() == GLFW.GLFW_RELEASE) {
    // For example, a release 350 ms after the press gives dt 350.
    int dt = (int) (System.currentTimeMillis() - lastpress);
    IceeramenMod.PACKET_HANDLER.sendToServer(new BodyFlickerInputNetwork.KeyBindingPressedMessage(
     1,
     dt
    ));
   }
  }
 }
}
