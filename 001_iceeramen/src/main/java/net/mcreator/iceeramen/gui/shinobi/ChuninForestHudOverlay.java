/*
 * Shows a compass panel at the top center of the HUD while the client story snapshot's chunin_exam
 * tag marks forest travel or an active forest round. The render handler reads the forest center
 * and radius from that tag, falling back to fixed values, and measures the player's horizontal
 * distance to the circle's edge. That distance picks the label and the accent color: green inside,
 * yellow outside. direction turns the offset to the center into compass letters, and
 * relativeDirectionIndex turns it into one of eight steps relative to the player's view.
 * drawDirectionalArrow then draws a rotated arrow, or a fixed cross-shaped marker once the player
 * is inside.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class ChuninForestHudOverlay
{
    private static final int PANEL_W = 226;
    private static final int PANEL_H = 24;

    private ChuninForestHudOverlay()
    {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderGameOverlayEvent.Post event)
    {
        // Drawing only on the ALL overlay pass keeps the panel to one draw per frame. Without a
        // snapshot there is no story tag to read.
        if(event.getType() != RenderGameOverlayEvent.ElementType.ALL || !IceeMenuClientState.hasSnapshot())
            return;

        Minecraft minecraft = Minecraft.func_71410_x();
        if(minecraft == null || minecraft.field_71439_g == null || minecraft.field_71474_y.field_74319_N)
            return;
        // Any open screen other than chat hides the panel.
        if(minecraft.field_71462_r != null && !(minecraft.field_71462_r instanceof ChatScreen))
            return;

        CompoundNBT chunin = IceeMenuClientState.getStory().func_74775_l("chunin_exam");
        boolean travel = chunin.func_74767_n("forest_travel");
        boolean active = chunin.func_74767_n("forest_active");
        if(!travel && !active)
            return;

        MatrixStack ms = event.getMatrixStack();

        // Missing keys fall back to fixed defaults. A stored radius is raised to at least 1.
        double centerX = chunin.func_74764_b("forest_center_x") ? chunin.func_74769_h("forest_center_x") : -149.0D;
        double centerZ = chunin.func_74764_b("forest_center_z") ? chunin.func_74769_h("forest_center_z") : -1069.5D;
        double radius = chunin.func_74764_b("forest_radius")
                ? Math.max(1.0D, chunin.func_74769_h("forest_radius"))
                : 202.0D;

        // dx and dz point from the player toward the forest center, and the later methods rely on
        // that sign.
        double dx = centerX - minecraft.field_71439_g.func_226277_ct_();
        double dz = centerZ - minecraft.field_71439_g.func_226281_cx_();
        double centerDistance = Math.sqrt(dx * dx + dz * dz);
        // This is the distance past the edge, rounded up, and zero or less inside. Example: a
        // center distance of 205.3 with radius 202 gives ceil(3.3) = 4, so the label reads "Forest
        // N | 4m".
        int boundaryDistance = Math.max(0, (int)Math.ceil(centerDistance - radius));
        boolean inForest = boundaryDistance <= 0;

        String label = inForest
                ? "Forest of Death"
                : "Forest " + direction(dx, dz) + " | " + boundaryDistance + "m";

        // Centers the panel horizontally. A scaled width of 427 gives x = (427 - 226) / 2 = 100.
        int x = (minecraft.func_228018_at_().func_198107_o() - PANEL_W) / 2;
        int y = 8;
        int accent = inForest ? 0xFF34BA48 : 0xFFE8C100;
        ShinobiUi.drawAccentPanel(ms, x, y, PANEL_W, PANEL_H, accent);

        drawDirectionalArrow(ms, x + 13, y + 12, relativeDirectionIndex(dx, dz, minecraft.field_71439_g.field_70177_z), accent, inForest);
        // The label is centered right of the arrow box and shrunk to fit 172 units.
        ShinobiUi.drawCenteredFitted(ms, label.toUpperCase(Locale.ROOT), x + 126, y + 7, 172, 0.62F, 0.44F, accent);
    }

    /**
     * Positive dz gives "S" and positive dx gives "E". A single letter appears only when one axis
     * exceeds the other by more than 1.65 times. Example: dx 100, dz -50 gives 100 > 82.5, so "E".
     * dx 100, dz -80 matches neither test, so "NE".
     */
    private static String direction(double dx, double dz)
    {
        double absX = Math.abs(dx);
        double absZ = Math.abs(dz);
        String horizontal = dx >= 0.0D ? "E" : "W";
        String vertical = dz >= 0.0D ? "S" : "N";
        if(absX > absZ * 1.65D)
            return horizontal;
        if(absZ > absX * 1.65D)
            return vertical;
        return vertical + horizontal;
    }

    /** Returns 0=front, 2=right, 4=back, 6=left for the player's current view. */
    private static int relativeDirectionIndex(double dx, double dz, float playerYaw)
    {
        // A target straight along +Z gives 0 degrees and one along -X gives 90. This puts the
        // target angle on the same scale as the player's yaw.
        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        double relative = MathHelper.func_76138_g(targetYaw - playerYaw);
        // The wrapped angle is split into 45-degree steps, and floorMod keeps the index in 0..7.
        // Example: a relative angle of -100 gives -2.22, which rounds to -2 and becomes 6 (left).
        return Math.floorMod((int)Math.round(relative / 45.0D), 8);
    }

    private static void drawDirectionalArrow(MatrixStack ms, int centerX, int centerY, int directionIndex,
            int accent, boolean inForest)
    {
        // Keeps the accent's RGB but forces full alpha for the border and the marker.
        int color = 0xFF000000 | (accent & 0xFFFFFF);
        AbstractGui.func_238467_a_(ms, centerX - 11, centerY - 11, centerX + 12, centerY + 12, 0xAA050A10);
        AbstractGui.func_238467_a_(ms, centerX - 10, centerY - 10, centerX + 11, centerY + 11, 0xCC0A121C);
        ShinobiUi.drawBorder(ms, centerX - 11, centerY - 11, 23, 23, color);

        // Inside the forest, a center square with four nubs replaces the arrow and is never
        // rotated.
        if(inForest)
        {
            AbstractGui.func_238467_a_(ms, centerX - 5, centerY - 5, centerX + 6, centerY + 6, color);
            AbstractGui.func_238467_a_(ms, centerX - 2, centerY - 8, centerX + 3, centerY - 5, color);
            AbstractGui.func_238467_a_(ms, centerX - 2, centerY + 6, centerX + 3, centerY + 9, color);
            AbstractGui.func_238467_a_(ms, centerX - 8, centerY - 2, centerX - 5, centerY + 3, color);
            AbstractGui.func_238467_a_(ms, centerX + 6, centerY - 2, centerX + 9, centerY + 3, color);
            return;
        }

        ms.func_227860_a_();
        ms.func_227861_a_(centerX, centerY, 0.0D);
        // The arrow is drawn pointing up, so index 0 stays upright and each step adds 45 degrees
        // about the box center.
        ms.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_((float)(Math.floorMod(directionIndex, 8) * 45)));

        // A narrow dark outline gives the diagonal edges a crisp, readable silhouette.
        drawSharpArrow(ms, 0xEE03070B, 1);
        // The colored arrow goes on top of the outline, which is drawn first.
        drawSharpArrow(ms, color, 0);

        ms.func_227865_b_();
    }

    /**
     * Each scanline is centered on x = 0 and runs from the tip at y = -10 to the tail at y = 10.
     * outline widens every row by that amount on each side, so outline 1 gives a silhouette one
     * pixel larger.
     */
    private static void drawSharpArrow(MatrixStack ms, int color, int outline)
    {
        // Layered scanlines form a tapered arrow pointing up.
        fillLocal(ms, -outline, -10 - outline, 1 + outline * 2, 1 + outline * 2, color);
        fillLocal(ms, -1 - outline, -9 - outline, 3 + outline * 2, 1 + outline * 2, color);
        fillLocal(ms, -2 - outline, -8 - outline, 5 + outline * 2, 1 + outline * 2, color);
        fillLocal(ms, -3 - outline, -7 - outline, 7 + outline * 2, 1 + outline * 2, color);
        fillLocal(ms, -4 - outline, -6 - outline, 9 + outline * 2, 1 + outline * 2, color);
        fillLocal(ms, -5 - outline, -5 - outline, 11 + outline * 2, 1 + outline * 2, color);
        fillLocal(ms, -6 - outline, -4 - outline, 13 + outline * 2, 2 + outline * 2, color);
        fillLocal(ms, -2 - outline, -2 - outline, 5 + outline * 2, 11 + outline * 2, color);
        fillLocal(ms, -1 - outline, 9 - outline, 3 + outline * 2, 2 + outline * 2, color);
    }

    /**
     * Turns a width and height into the corner pair that the fill call takes.
     */
    private static void fillLocal(MatrixStack ms, int x, int y, int width, int height, int color)
    {
        AbstractGui.func_238467_a_(ms, x, y, x + width, y + height, color);
    }
}
