/*
 * Draws a paper-strip heading at the top centre of the HUD while the chunin_exam story compound
 * flags forest travel or forest activity. It takes the horizontal distance from the player to the
 * forest centre and subtracts the radius to get metres to the edge. Inside the forest the label is
 * the forest's name; outside it is a compass direction and a distance. The strip's direction index
 * is the centre's bearing relative to the player's yaw.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * In-game directional readout for the Chunin Exam Forest of Death.
 *
 * <p>Shown while the synced story marks the player as travelling to or inside the forest;
 * the forest centre and radius come from that story, with defaults when missing.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class ChuninForestHudOverlay {
    private static final int PANEL_W = 226;
    private static final int PANEL_H = 24;

    private ChuninForestHudOverlay() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderGameOverlayEvent.Post event) {
        // Post at LOW priority draws after the HUD, once per frame on the ALL pass; without a
        // snapshot there is nothing to show.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !IceeMenuClientState.hasSnapshot()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        // Chat is the only open screen that still shows the strip.
        if (mc == null || mc.field_71439_g == null || mc.field_71474_y.field_74319_N
                || (mc.field_71462_r != null && !(mc.field_71462_r instanceof ChatScreen))) {
            return;
        }
        CompoundNBT chunin = IceeMenuClientState.getStory().func_74775_l("chunin_exam");
        boolean travel = chunin.func_74767_n("forest_travel");
        boolean active = chunin.func_74767_n("forest_active");
        if (!travel && !active) {
            return;
        }
        MatrixStack ms = event.getMatrixStack();
        double centreX = chunin.func_74764_b("forest_center_x")
                ? chunin.func_74769_h("forest_center_x") : -149.0;
        double centreZ = chunin.func_74764_b("forest_center_z")
                ? chunin.func_74769_h("forest_center_z") : -1069.0 - 0.5;
        double radius = chunin.func_74764_b("forest_radius")
                ? Math.max(1.0, chunin.func_74769_h("forest_radius")) : 202.0;
        double dx = centreX - mc.field_71439_g.func_226277_ct_();
        double dz = centreZ - mc.field_71439_g.func_226281_cx_();
        double centreDistance = Math.sqrt(dx * dx + dz * dz);
        // A distance of 210.4 with radius 202 gives ceil(8.4) = 9 m; anywhere at or inside the
        // radius clamps to 0 and counts as inside.
        int boundaryDistance = Math.max(0, (int) Math.ceil(centreDistance - radius));
        boolean inForest = boundaryDistance <= 0;
        String label = inForest
                ? "Forest of Death"
                : "Forest " + direction(dx, dz) + " | " + boundaryDistance + "m";
        int screenW = mc.func_228018_at_().func_198107_o();
        int y = 8;
        int accent = inForest ? 0xFF3E7B4A : 0xFF9C7420;
        NavigationHudSpriteRenderer.drawPaperStrip(ms, screenW / 2, y, PANEL_W, PANEL_H,
                relativeDirectionIndex(dx, dz, mc.field_71439_g.field_70177_z), accent, inForest,
                label.toUpperCase(Locale.ROOT), screenW);
    }

    private static String direction(double dx, double dz) {
        double absX = Math.abs(dx);
        double absZ = Math.abs(dz);
        String horizontal = dx >= 0.0 ? "E" : "W";
        String vertical = dz >= 0.0 ? "S" : "N";
        // One axis stands alone only if it exceeds the other by 1.65 times: dx 100, dz -50 gives
        // E, while dx 100, dz -80 gives NE.
        if (absX > absZ * 1.65) {
            return horizontal;
        }
        if (absZ > absX * 1.65) {
            return vertical;
        }
        return vertical + horizontal;
    }

    /** 0 is in-front, increasing clockwise through right/back/left in 45-degree steps. */
    private static int relativeDirectionIndex(double dx, double dz, float playerYaw) {
        // Minecraft's yaw is measured from the south axis toward west; this converts south/east
        // vectors to clockwise compass angles in the same world frame.
        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        // The difference is wrapped into [-180, 180). Facing yaw 0 with the target east (target
        // yaw -90) gives -90, which is -2 steps, and floorMod makes that 6, on the left.
        double relative = MathHelper.func_76138_g(targetYaw - playerYaw);
        return Math.floorMod((int) Math.round(relative / 45.0), 8);
    }
}
