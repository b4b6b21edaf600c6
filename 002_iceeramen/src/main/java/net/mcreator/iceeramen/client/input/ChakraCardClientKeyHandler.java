/*
 * Registers a rebindable key, default C. Each press with no screen open opens the hub through
 * IceeMenuClientKeyHandler.openHubFromClientKey.
 */
package net.mcreator.iceeramen.client.input;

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
public final class ChakraCardClientKeyHandler {
 private static final ChakraCardClientKeyHandler INSTANCE = new ChakraCardClientKeyHandler();

 private KeyBinding keys;
 private boolean registered;

 private ChakraCardClientKeyHandler() {
 }

 public static void register() {
  INSTANCE.registerInternal();
 }

 /**
  * The registered flag keeps a second call from creating another binding and subscribing the
  * instance twice.
  */
 private void registerInternal() {
  if (registered) {
   return;
  }
  this.keys = new KeyBinding("key.iceeramen.open_ninja_profile", GLFW.GLFW_KEY_C, "key.categories.misc");
  ClientRegistry.registerKeyBinding(this.keys);
  MinecraftForge.EVENT_BUS.register(this);
  registered = true;
 }

 @SubscribeEvent
 public void onKeyInput(InputEvent.KeyInputEvent event) {
  Minecraft minecraft = Minecraft.func_71410_x();
  if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71462_r != null || keys == null) {
   return;
  }
  // Only GLFW_PRESS acts, so repeat events while the key is held, and its release, do not open the
  // hub again.
  if (event.getKey() == keys.getKey().func_197937_c() && event.getAction() == GLFW.GLFW_PRESS) {
   IceeMenuClientKeyHandler.openHubFromClientKey();
  }
 }
}
