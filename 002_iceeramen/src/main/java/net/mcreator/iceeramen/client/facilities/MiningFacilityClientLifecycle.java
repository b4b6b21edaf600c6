/*
 * Carries hadWorld and lastDimension between END-phase ticks to spot changes. Otherwise, on each
 * tick it passes the targeted facility, dimension, player position and wall-clock time to
 * MiningFacilityClientState.getActiveRaid, whose result is not used here.
 */
package net.mcreator.iceeramen.client.facilities;

import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

// Clears transient facility client state on dimension changes, death, respawn, logout
// and whenever no world is loaded.
@OnlyIn(Dist.CLIENT)
public final class MiningFacilityClientLifecycle {
    /**
     * Ensures register puts the class on the event bus once, even with concurrent callers.
     */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();
    private static String lastDimension = "";
    private static boolean hadWorld;

    private MiningFacilityClientLifecycle() {
    }

    public static void register() {
        if (REGISTERED.compareAndSet(false, true)) {
            MinecraftForge.EVENT_BUS.register(MiningFacilityClientLifecycle.class);
        }
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so each tick is processed once.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        // State is cleared only on the first tick without a world; later empty ticks just keep the
        // markers reset.
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null) {
            if (hadWorld) {
                clearTransientContext();
            }
            hadWorld = false;
            lastDimension = "";
            return;
        }
        String dimension = minecraft.field_71441_e.func_234923_W_().func_240901_a_().toString();
        // The first tick after a world appears does not clear, because hadWorld is still false.
        if (hadWorld && !lastDimension.equals(dimension)) {
            clearTransientContext();
        }
        hadWorld = true;
        lastDimension = dimension;
        // While func_70089_S is false, state is cleared on every tick and the raid lookup is
        // skipped.
        if (!minecraft.field_71439_g.func_70089_S()) {
            clearTransientContext();
            return;
        }
        MiningFacilityClientState.getActiveRaid(MiningFacilityClientInteraction.getTargetedFacilityId(), dimension,
                minecraft.field_71439_g.func_226277_ct_(), minecraft.field_71439_g.func_226278_cu_(),
                minecraft.field_71439_g.func_226281_cx_(), System.currentTimeMillis());
    }

    @SubscribeEvent
    public static void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
        clearTransientContext();
    }

    @SubscribeEvent
    public static void onClientLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        // Resetting the markers makes the next world load count as a fresh start rather than a
        // dimension change.
        clearTransientContext();
        hadWorld = false;
        lastDimension = "";
    }

    private static void clearTransientContext() {
        // cancel(false) drops the session locally without sending a message.
        MiningFacilityClientInteraction.cancel(false);
        MiningFacilityClientState.clear();
        MiningFacilityDamagedSmokeClient.clear();
    }
}
