/*
 * Shows a tailed-beast hunt banner near the bottom of the screen while the client's hunt state
 * reports an active hunt. It reads a CompoundNBT from TailedBeastHuntClientState and builds a
 * phase-and-countdown line plus a detail line. When navigation is on, NavigationHudSpriteRenderer
 * draws either a wrong-dimension marker or an arrow toward the arena. distanceToArena,
 * relativeDirection and formatDuration turn the stored coordinates and remaining time into the
 * displayed values.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.client.network.TailedBeastHuntClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TailedBeastHuntHudOverlay {
    private TailedBeastHuntHudOverlay() {}

    @SubscribeEvent
    public static void render(RenderGameOverlayEvent.Post event) {
        // Reacting only to the ALL post event draws the banner once per frame.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;
        Minecraft mc = Minecraft.func_71410_x();
        CompoundNBT hunt = TailedBeastHuntClientState.get();
        // Nothing is drawn without an active hunt, a player or a world, or while any screen other
        // than chat is open.
        if (!hunt.func_74767_n("Active") || mc.field_71439_g == null || mc.field_71441_e == null
                || mc.field_71474_y.field_74319_N
                || mc.field_71462_r != null && !(mc.field_71462_r instanceof ChatScreen)) {
            return;
        }
        MatrixStack ms = event.getMatrixStack();
        // Width is capped at 360 and keeps 6 px margins on narrow screens. A 300-wide screen gives
        // width 288 at x=6. The banner sits 110 px above the bottom edge but never above y=8.
        int width = Math.min(360, mc.func_228018_at_().func_198107_o() - 12);
        int x = (mc.func_228018_at_().func_198107_o() - width) / 2;
        int y = Math.max(8, mc.func_228018_at_().func_198087_p() - 110);
        // Grey when eliminated, gold otherwise.
        int accent = hunt.func_74767_n("Eliminated") ? 0xFF9AA3AA : 0xFFE8C100;
        ShinobiUi.drawAccentPanel(ms, x, y, width, 35, accent);
        String text = "TB HUNT | " + phaseLabel(hunt.func_74779_i("Phase"))
                + " | " + formatDuration(TailedBeastHuntClientState.remainingMs());
        String detail = hunt.func_74767_n("Eliminated")
                ? "Eliminated: you cannot re-enter."
                : "Participating ANBU must find and hit the target.";
        if (hunt.func_74767_n("NavigationActive")) {
            // Compares the string form of the current world's dimension key with the stored
            // "Dimension" value.
            boolean wrongDimension = !mc.field_71441_e.func_234923_W_().func_240901_a_().toString()
                    .equals(hunt.func_74779_i("Dimension"));
            if (wrongDimension) {
                NavigationHudSpriteRenderer.drawWrongDimension(ms, x + 14, y + 17, accent);
                detail = "Travel to " + hunt.func_74779_i("Dimension");
            } else {
                double dx = hunt.func_74769_h("X") - mc.field_71439_g.func_226277_ct_();
                double dz = hunt.func_74769_h("Z") - mc.field_71439_g.func_226281_cx_();
                int distance = distanceToArena(dx, dz, hunt.func_74769_h("Radius"));
                NavigationHudSpriteRenderer.drawDirection(ms, x + 14, y + 17,
                        relativeDirection(dx, dz, mc.field_71439_g.field_70177_z),
                        accent, distance == 0);
                // Entry status is reported only when the player is in the arena's dimension.
                detail = hunt.func_74767_n("Eliminated")
                        ? "Eliminated: you cannot re-enter."
                        : hunt.func_74767_n("Entered")
                            ? "Inside arena: death ends your participation."
                            : "Arena " + distance + " blocks away | Enter to participate";
            }
        }
        // Both lines are centred 12 px right and narrowed by 40 to leave room for the icon at
        // x+14.
        ShinobiUi.drawCenteredFitted(ms, text, x + width / 2 + 12, y + 5,
                width - 40, 0.62F, 0.38F, accent);
        ShinobiUi.drawCenteredFitted(ms, detail, x + width / 2 + 12, y + 21,
                width - 40, 0.54F, 0.36F, 0xFFECECEC);
    }

    static int distanceToArena(double dx, double dz, double radius) {
        // Distance to the arena's edge, not its centre. Example: dx=30 and dz=40 give 50, and
        // radius 20 gives 30. Inside the radius it clamps to 0, which drawDirection receives as
        // true. A negative radius counts as 0.
        return Math.max(0, (int) Math.ceil(Math.sqrt(dx * dx + dz * dz) - Math.max(0.0D, radius)));
    }

    static int relativeDirection(double dx, double dz, float yaw) {
        // The target's heading comes from atan2(-dx, dz) minus the view yaw, split into 45° steps.
        // floorMod maps negative steps into 0..7, so -1 becomes 7.
        return Math.floorMod((int) Math.round(MathHelper.func_76138_g(
                Math.toDegrees(Math.atan2(-dx, dz)) - yaw) / 45.0D), 8);
    }

    public static String formatDuration(long ms) {
        // Rounds up to whole seconds. 1 ms shows "0:01", 61000 ms shows "1:01", and negative times
        // show "0:00".
        long seconds = Math.max(0L, (ms + 999L) / 1000L);
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60L, seconds % 60L);
    }

    /**
     * Unrecognised phases are shown unchanged.
     */
    private static String phaseLabel(String phase) {
        if ("SEARCH".equals(phase)) return "FIND TARGET";
        if ("ASSEMBLY".equals(phase) || "PREPARING".equals(phase) || "PREPARE".equals(phase)) return "GATHERING";
        return "ACTIVE".equals(phase) || "COMBAT".equals(phase) ? "BATTLE" : phase;
    }
}
