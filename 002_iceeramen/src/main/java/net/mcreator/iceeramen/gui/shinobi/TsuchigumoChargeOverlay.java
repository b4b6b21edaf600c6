/*
 * Draws a text line and a ten-pip bar just below the screen centre showing the local player's
 * Tsuchigumo charge. render rules out every frame where nothing should appear, looks up the charge
 * entity tied to the player's entity id, and passes the screen centre to renderCharge.
 * renderCharge derives both the label and the pip fill from the same charge value.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.jutsu.TsuchigumoJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.FontRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Crosshair charge readout while the local player has a Tsuchigumo charge (ready at 20% or more).
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(value = Dist.CLIENT, modid = "iceeramen")
public final class TsuchigumoChargeOverlay {
    private TsuchigumoChargeOverlay() {
    }

    /**
     * LOWEST priority makes this one of the last Post listeners to run, so the readout is drawn
     * over earlier overlays.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderGameOverlayEvent.Post event) {
        // Only the ALL element type passes, so the readout is drawn once per frame rather than
        // once per overlay element.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71462_r != null) {
            return;
        }
        // Skipped while the player has the HUD hidden.
        if (minecraft.field_71474_y.field_74319_N) {
            return;
        }

        // A null result means the player has no charge, so nothing is drawn.
        TsuchigumoJutsuEntities.TsuchigumoChargeEntity charge =
                TsuchigumoJutsuEntities.findClientCharge(minecraft.field_71439_g.func_145782_y());
        if (charge == null) {
            return;
        }

        int centerX = minecraft.func_228018_at_().func_198107_o() / 2;
        int centerY = minecraft.func_228018_at_().func_198087_p() / 2;
        renderCharge(event.getMatrixStack(), minecraft.field_71466_p, charge, centerX, centerY);
    }

    private static void renderCharge(MatrixStack matrix, FontRenderer font,
                                     TsuchigumoJutsuEntities.TsuchigumoChargeEntity charge,
                                     int centerX, int centerY) {
        int value = charge.getCharge();
        // At 20 or more the text gains " - READY" and switches to the gold colour.
        boolean ready = value >= 20;

        String text = charge.getPhase() == 1
                ? "TSUCHIGUMO: DETONATING"
                : "TSUCHIGUMO " + value + "%" + (ready ? " - READY" : "");
        int color = ready ? 0xFFE8C14B : 0xFFB9A0A0;
        font.func_238405_a_(matrix, text, centerX - font.func_78256_a(text) / 2.0F, centerY + 28.0F, color);

        // One pip per 10 charge, capped at ten. For example, 47 fills 4 pips and 150 fills all 10.
        int filled = Math.min(10, value / 10);
        // Ten 5-pixel pips on a 6-pixel step span 59 pixels, from centerX - 29 to centerX + 30, so
        // the bar sits centred.
        int startX = centerX - 29;
        for (int index = 0; index < 10; index++) {
            int pipColor = index < filled ? 0xFFE8C14B : 0xFF392E32;
            AbstractGui.func_238467_a_(matrix, startX + index * 6, centerY + 40, startX + index * 6 + 5, centerY + 43, pipColor);
        }
    }
}
