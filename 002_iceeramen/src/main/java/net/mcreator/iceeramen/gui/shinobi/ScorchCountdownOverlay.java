/*
 * Draws a pulsing seconds countdown on the client while a charge runs. show validates and stores
 * an owner id, the remaining ticks, the charging flag and the update time in static fields, and
 * clear resets them only for the same owner. Each ALL post-overlay pass checks isActive, which
 * drops the display after 1800 ms with no new show call. It then draws inside the transform from
 * ShinobiFixedGuiTransform, so positions such as 512, 188 are in that transform's units.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class ScorchCountdownOverlay {
    private static int ownerId = -1;
    private static int remainingTicks;
    private static boolean charging;
    private static long lastUpdateMs;

    private ScorchCountdownOverlay() {
    }

    public static void show(int ownerEntityId, int ticks, boolean isCharging) {
        // Ids of 0 or less throw, as do negative tick counts; a count of zero is accepted and
        // shows 0.
        requireOwner(ownerEntityId, "Scorch countdown display");
        if (ticks < 0) {
            throw new IllegalArgumentException("Scorch countdown display ticks cannot be negative: " + ticks);
        }
        ownerId = ownerEntityId;
        remainingTicks = ticks;
        charging = isCharging;
        lastUpdateMs = System.currentTimeMillis();
    }

    public static void clear(int ownerEntityId) {
        requireOwner(ownerEntityId, "Scorch countdown clear");
        // A clear from a different owner leaves the current countdown untouched.
        if (ownerEntityId == ownerId) {
            ownerId = -1;
            remainingTicks = 0;
            charging = false;
        }
    }

    private static void requireOwner(int ownerEntityId, String source) {
        if (ownerEntityId <= 0) {
            throw new IllegalArgumentException(source + " requires a positive owner entity id: " + ownerEntityId);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void render(RenderGameOverlayEvent.Post event) {
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL || !isActive()) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        // Skips drawing while field_71462_r holds a value but keeps the state, so the count can
        // show again on a later frame.
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71462_r != null) {
            return;
        }

        MatrixStack ms = event.getMatrixStack();
        // The transform sits in its own stack entry and is removed afterwards, so later overlay
        // drawing keeps the original matrix.
        ms.func_227860_a_();
        ShinobiFixedGuiTransform.of(minecraft).apply(ms);
        renderFixed(ms, minecraft.field_71466_p);
        ms.func_227865_b_();
    }

    private static boolean isActive() {
        if (ownerId <= 0 || !charging) {
            return false;
        }
        // Hide the countdown when no update has arrived for a while.
        if (System.currentTimeMillis() - lastUpdateMs > 1800L) {
            // remainingTicks is left as is, and the next show call overwrites it.
            ownerId = -1;
            charging = false;
            return false;
        }
        return true;
    }

    private static void renderFixed(MatrixStack ms, FontRenderer font) {
        // Ticks round up to whole seconds at 20 ticks each, e.g. 41 ticks gives 3, and the call
        // with bounds 0 and 10 caps the shown value.
        int display = (int) Math.ceil(Math.max(0, remainingTicks) / 20.0D);
        display = MathHelper.func_76125_a(display, 0, 10);

        String text = Integer.toString(display);
        float pulse = 1.0F + 0.06F * MathHelper.func_76126_a((System.currentTimeMillis() % 100000L) / 92.0F);
        // Values of 3 or less switch from yellow to orange; the glow colors share that RGB with a
        // partly transparent alpha byte.
        int color = display <= 3 ? 0xFFE86800 : 0xFFE8C100;
        int glow = display <= 3 ? 0x66E86800 : 0x55E8C100;

        // Two larger translucent copies are drawn first and the solid copy last with the shadow
        // flag set, so it sits on top of the glow.
        drawCenteredScaled(ms, font, text, 512.0F, 188.0F, 5.25F * pulse, glow, false);
        drawCenteredScaled(ms, font, text, 512.0F, 188.0F, 4.15F * pulse, glow, false);
        drawCenteredScaled(ms, font, text, 512.0F, 188.0F, 3.15F * pulse, color, true);
    }

    private static void drawCenteredScaled(MatrixStack ms, FontRenderer font, String text, float x, float y,
                                           float scale, int color, boolean shadow) {
        ms.func_227860_a_();
        ms.func_227861_a_(x, y, 0.0D);
        ms.func_227862_a_(scale, scale, 1.0F);
        // Half the text width is subtracted so that x marks the center; the translate and scale
        // come first, so this offset and the -4 are in scaled units.
        float textX = -font.func_78256_a(text) / 2.0F;
        if (shadow) {
            font.func_238405_a_(ms, text, textX, -4.0F, color);
        } else {
            font.func_238421_b_(ms, text, textX, -4.0F, color);
        }
        ms.func_227865_b_();
    }
}
