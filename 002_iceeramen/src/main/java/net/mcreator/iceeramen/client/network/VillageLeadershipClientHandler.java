/*
 * Lets the player open the village leadership screen with a key and applies the server's reply.
 * register creates the key binding once and subscribes the instance. A press with no screen open
 * sends OpenC2SPacket, and the server's answer reaches snapshot, which closes, refreshes or opens
 * LeadershipScreen depending on "Authorized". register must run before any input event arrives,
 * since input reads key.
 */
package net.mcreator.iceeramen.client.network;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.gui.scroll.leadership.LeadershipScreen;
import net.mcreator.iceeramen.systems.governance.VillageLeadershipNetwork;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.text.StringTextComponent;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.ClientRegistry;

@OnlyIn(Dist.CLIENT)
public final class VillageLeadershipClientHandler {
    private static final VillageLeadershipClientHandler INSTANCE = new VillageLeadershipClientHandler();
    private static KeyBinding key;

    public static void register() {
        // Guards against registering twice, which would subscribe the instance twice and send two
        // packets per press.
        if (key != null)
            return;
        key = new KeyBinding("key.iceeramen.village_leadership", 75, "key.categories.misc");
        ClientRegistry.registerKeyBinding(key);
        MinecraftForge.EVENT_BUS.register(INSTANCE);
    }

    @SubscribeEvent
    public void input(InputEvent.KeyInputEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Acts only when field_71439_g exists, no screen is open (so typing into a screen never
        // triggers it), the action is 1 and the key matches the binding.
        if (mc.field_71439_g != null && mc.field_71462_r == null && event.getAction() == 1 && event.getKey() == key.getKey()
                .func_197937_c()) {
            key.func_225593_a_(false);
            IceeramenMod.PACKET_HANDLER.sendToServer(new VillageLeadershipNetwork.OpenC2SPacket());
        }
    }

    public static void snapshot(CompoundNBT data, boolean open) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null)
            return;
        // An unauthorized reply closes any open leadership screen and shows the "Notice" text when
        // it is non-empty.
        if (!data.func_74767_n("Authorized")) {
            if (mc.field_71462_r instanceof LeadershipScreen)
                mc.func_147108_a(null);
            if (!data.func_74779_i("Notice").isEmpty())
                mc.field_71439_g.func_146105_b(new StringTextComponent(data.func_74779_i("Notice")), false);
        } else if (mc.field_71462_r instanceof LeadershipScreen) {
            ((LeadershipScreen) mc.field_71462_r).update(data);
        } else if (open && !VillageSelectionClientHandler.isLocked()) {
            mc.func_147108_a(new LeadershipScreen(data));
        }
    }
}
