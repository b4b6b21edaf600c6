package net.mcreator.iceeramen.gui.scroll.firstjoin;

import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.mcreator.iceeramen.systems.progression.ShinobiTutorialClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundNBT;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The first-join chain: once tutorial sync has arrived and the stage is not
 * WAIT_VILLAGE, open the chakra paper while the starter nature is still
 * unrolled (at most every 20 seconds). Also opens the paper for a starter
 * reveal that has not been shown yet.
 */
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class FirstJoinFlow {
    private FirstJoinFlow() {}

    private static long nextCheck;
    private static long lastShown;
    static boolean rolledThisSession;
    /** The seed of the reveal already shown, so the same reveal does not open the paper again. */
    static Long shownSeed;

    /** Truth by priority: the synced roll flag wins when present; the tutorial
     *  sync is only consulted when that flag is missing. */
    static boolean needsNature() {
        // This is set on accepting a reveal, so the paper does not reopen before the server's
        // flags catch up.
        if (rolledThisSession) return false;
        if (IceeMenuClientState.hasSnapshot()) {
            CompoundNBT dna = IceeMenuClientState.getDna();
            // The synced flag decides only when the key is present. A roll still pending also
            // counts as not needing one.
            if (dna.func_74764_b("starter_nature_rolled")) {
                return !dna.func_74767_n("starter_nature_rolled")
                        && !dna.func_74767_n("pending_any_roll_active");
            }
        }
        // A last-updated time of zero means the tutorial sync has not arrived yet.
        return ShinobiTutorialClientState.getLastUpdatedMs() > 0L
                && !ShinobiTutorialClientState.getBoolean("starter_nature_done")
                && !ShinobiTutorialClientState.getBoolean("pending_roll_active");
    }

    @SubscribeEvent
    public static void onTick(TickEvent.ClientTickEvent event) {
        // Handling only END runs this check once per client tick.
        if (event.phase != TickEvent.Phase.END) return;
        Minecraft mc = Minecraft.func_71410_x();
        // With no player or world, or with any screen already open, nothing is opened, so an open
        // screen is never replaced.
        if (mc.field_71439_g == null || mc.field_71441_e == null || mc.field_71462_r != null) return;
        long now = System.currentTimeMillis();
        if (now < nextCheck) return;
        // The checks below run at most once per second.
        nextCheck = now + 1000L;

        // Only once the tutorial sync has arrived and the stage is past WAIT_VILLAGE.
        if (ShinobiTutorialClientState.getLastUpdatedMs() <= 0L) return;
        if (ShinobiTutorialClientState.isStage("WAIT_VILLAGE")) return;
        if (!needsNature()) return;
        if (now - lastShown < 20_000L) return; // do not re-open while it settles
        lastShown = now;
        mc.func_147108_a(new ChakraPaperScreen());
    }

    public static void showStarterReveal(CompoundNBT reveal) {
        // A reveal that was already shown must not open the paper again.
        if (shownSeed != null && shownSeed.longValue() == reveal.func_74763_f("seed")) return;
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) return;
        ChakraPaperScreen paper = new ChakraPaperScreen();
        // Unlike onTick, this replaces whatever screen is open.
        mc.func_147108_a(paper);
        paper.acceptReveal(reveal);
    }

    // The per-session state clears on disconnect.
    @SubscribeEvent
    public static void onLogout(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        // Clearing lastShown lets the paper open right after the next join, without the 20-second
        // wait.
        rolledThisSession = false;
        lastShown = 0L;
    }
}
