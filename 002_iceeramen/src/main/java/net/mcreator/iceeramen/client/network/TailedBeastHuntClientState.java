/*
 * Caches the latest tailed-beast hunt snapshot from the server and derives a live countdown from
 * it. snapshot stores the tag and its arrival time, and pushes the tag into an open
 * LeadershipScreen. remainingMs subtracts the time elapsed since arrival from "RemainingMs".
 * logout resets both fields.
 */
package net.mcreator.iceeramen.client.network;

import net.mcreator.iceeramen.gui.scroll.leadership.LeadershipScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TailedBeastHuntClientState {
    /**
     * Never null; starts as an empty tag, so get and remainingMs work before any snapshot arrives.
     */
    private static CompoundNBT data = new CompoundNBT();
    private static long receivedNanos;

    private TailedBeastHuntClientState() {
    }

    public static void snapshot(CompoundNBT snapshot) {
        Minecraft mc = Minecraft.func_71410_x();
        // A snapshot arriving while field_71439_g is null is dropped, and the previous data stays.
        if (mc.field_71439_g == null)
            return;
        data = snapshot.func_74737_b();
        receivedNanos = System.nanoTime();
        if (mc.field_71462_r instanceof LeadershipScreen) {
            ((LeadershipScreen) mc.field_71462_r).updateHunt(snapshot);
        }
    }

    public static CompoundNBT get() {
        return data.func_74737_b();
    }

    public static long remainingMs() {
        // Example: "RemainingMs" 30000 received 4.5 s ago gives 30000 - 4500 = 25500. Elapsed time
        // is truncated to whole ms, and both clamps keep the result at 0 or above.
        return Math.max(0L, data.func_74763_f("RemainingMs") - Math.max(0L, (System.nanoTime() - receivedNanos) / 1_000_000L));
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        data = new CompoundNBT();
        receivedNanos = 0L;
    }
}
