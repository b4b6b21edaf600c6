/*
 * Draws the local player's orb cooldowns in first person while Tenseigan chakra mode is active. It
 * reads a synchronized snapshot from TenseiganTruthSeekingOrbAuthorityClientState. pipAngle spaces
 * eight slots evenly, pipOffsetX and pipOffsetY turn them into pixel offsets, and drawPip sizes,
 * fades and picks a sprite for each orb from its progress.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;

import net.mcreator.iceeramen.client.render.mode.TenseiganTruthSeekingOrbAuthorityClientState;
import net.mcreator.iceeramen.client.render.mode.TenseiganTruthSeekingOrbClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders the local Tenseigan truth-orb cooldown indicators in a ring around the crosshair.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class TenseiganTruthSeekingOrbHudOverlay {
    /**
     * A pip radius of 2 gives at most 5x5 pips, matching the 5x5 source sprite. CENTER_OFFSET_X
     * moves the ring 1 px left.
     */
    static final int PIP_RING_RADIUS = 9;
    static final int PIP_RADIUS = 2;
    static final int CENTER_OFFSET_X = -1;

    private TenseiganTruthSeekingOrbHudOverlay() {
    }

    @SubscribeEvent
    public static void render(RenderGameOverlayEvent.Post event) {
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) return;

        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71474_y == null
                || minecraft.field_71474_y.field_74319_N) return;
        if (minecraft.field_71474_y.func_243230_g() != PointOfView.FIRST_PERSON) return;
        if (!TenseiganTruthSeekingOrbClientState.isTenseiganChakraModeActive(minecraft.field_71439_g)) return;

        PlayerEntity player = minecraft.field_71439_g;
        TenseiganTruthSeekingOrbAuthorityClientState.Snapshot snapshot =
                TenseiganTruthSeekingOrbAuthorityClientState.snapshot(player);
        // Nothing is drawn until the snapshot reports it is synchronized.
        if (!snapshot.isSynchronized()) return;

        MatrixStack matrixStack = event.getMatrixStack();
        int centerX = minecraft.func_228018_at_().func_198107_o() / 2 + CENTER_OFFSET_X;
        int centerY = minecraft.func_228018_at_().func_198087_p() / 2;

        // Blending is enabled once for all eight pips and disabled afterwards.
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        for (int index = 0; index < 8; index++) {
            int x = centerX + pipOffsetX(index);
            int y = centerY + pipOffsetY(index);
            drawPip(matrixStack, x, y, snapshot, index);
        }
        RenderSystem.disableBlend();
    }

    static int pipOffsetX(int orbIndex) {
        double angle = pipAngle(orbIndex);
        // Index 0 sits at the top and the rest run clockwise. Index 1 gives round(6.36) = 6, and
        // index 2 gives 9, directly right.
        return (int) Math.round(Math.sin(angle) * PIP_RING_RADIUS);
    }

    static int pipOffsetY(int orbIndex) {
        double angle = pipAngle(orbIndex);
        // Negated because screen y grows downward, so index 0 gives -9, above centre.
        return -(int) Math.round(Math.cos(angle) * PIP_RING_RADIUS);
    }

    private static double pipAngle(int orbIndex) {
        if (orbIndex < 0 || orbIndex >= 8) {
            throw new IllegalArgumentException("TCM HUD orb index must be 0..7");
        }
        return 2.0D * Math.PI * orbIndex / 8.0D;
    }

    private static void drawPip(MatrixStack matrixStack, int x, int y,
            TenseiganTruthSeekingOrbAuthorityClientState.Snapshot snapshot, int orbIndex) {
        int remaining = snapshot.getRemainingTicks(orbIndex);
        // A remaining value of -1 leaves that orb's slot empty.
        if (remaining == -1) return;

        float progress = snapshot.isAvailable(orbIndex) ? 1.0F : snapshot.getAlpha(orbIndex);
        // Example: progress 1 gives round(2.5) = 3, capped to 2 for a 5 px pip. Progress 0.25
        // gives 1, a 3 px pip. Progress 0 still gives radius 1.
        int radius = Math.max(1, Math.min(PIP_RADIUS, Math.round(0.5F + progress * PIP_RADIUS)));
        // Alpha never drops below 24, so 0 progress stays faintly visible. Progress 0.5 gives 128.
        int alpha = Math.max(24, Math.min(255, Math.round(progress * 255.0F)));
        int size = radius * 2 + 1;
        String sprite = snapshot.isAvailable(orbIndex)
                ? "jutsu_feedback/tenseigan_orb_filled.png"
                : "jutsu_feedback/tenseigan_orb_cooldown.png";
        // Offsetting by radius centres the pip on its ring point.
        ShinobiUi.drawSprite(matrixStack, sprite,
                x - radius, y - radius, size, size,
                5, 5,
                (alpha << 24) | 0x00FFFFFF);
    }
}
