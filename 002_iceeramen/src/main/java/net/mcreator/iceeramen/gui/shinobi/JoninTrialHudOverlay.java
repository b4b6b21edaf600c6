/*
 * Draws a HUD strip that points the player toward the Jonin trial travel target held in the client
 * story snapshot. On each full-overlay post-render pass it reads the jonin_trial compound and
 * measures the horizontal offset from the player to target_x/target_z. It then passes a text label
 * and an eight-way relative arrow index to NavigationHudSpriteRenderer.drawPaperStrip. The strip's
 * height on screen depends on the chunin_exam forest flags in the same snapshot.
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

/** Bearing and distance for the active Jonin trial travel objective. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class JoninTrialHudOverlay {
    private static final int PANEL_W = 244, PANEL_H = 24;

    private JoninTrialHudOverlay() {
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void render(RenderGameOverlayEvent.Post event) {
        // Reacts only to the ALL element type, and does nothing until a story snapshot exists.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL
                || !IceeMenuClientState.hasSnapshot())
            return;
        Minecraft mc = Minecraft.func_71410_x();
        // Skips drawing when there is no player, when the options flag checked here is set, or
        // while any screen other than chat is open.
        if (mc == null || mc.field_71439_g == null || mc.field_71474_y.field_74319_N
                || mc.field_71462_r != null && !(mc.field_71462_r instanceof ChatScreen))
            return;

        CompoundNBT jt = IceeMenuClientState.getStory().func_74775_l("jonin_trial");
        // The strip appears only while the trial compound has travel_hud set.
        if (!jt.func_74767_n("travel_hud"))
            return;

        double tx = jt.func_74769_h("target_x");
        double tz = jt.func_74769_h("target_z");
        double dx = tx - mc.field_71439_g.func_226277_ct_();
        double dz = tz - mc.field_71439_g.func_226281_cx_();
        // Uses horizontal distance only, rounded up to whole blocks: dx=3 and dz=4 give 5m.
        int dist = Math.max(0, (int) Math.ceil(Math.sqrt(dx * dx + dz * dz)));
        String label = safeLabel(jt.func_74779_i("travel_label")) + " " + direction(dx, dz)
                + " | " + dist + "m";
        MatrixStack ms = event.getMatrixStack();
        int screenW = mc.func_228018_at_().func_198107_o();
        // The strip moves down from y 8 to y 36 whenever either chunin_exam forest flag is set.
        int y = hasForestHudActive() ? 36 : 8;
        // The accent colour changes once the target is 12 blocks away or closer.
        int accent = dist <= 12 ? 0xFF3E7B4A : 0xFF9C7420;
        NavigationHudSpriteRenderer.drawPaperStrip(ms, screenW / 2, y,
                PANEL_W, PANEL_H, relativeDirectionIndex(dx, dz, mc.field_71439_g.field_70177_z),
                accent, false, label.toUpperCase(Locale.ROOT), screenW);
    }

    private static boolean hasForestHudActive() {
        CompoundNBT ce = IceeMenuClientState.getStory().func_74775_l("chunin_exam");
        return ce.func_74767_n("forest_travel") || ce.func_74767_n("forest_active");
    }

    private static String safeLabel(String label) {
        String safe = label == null ? "" : label.trim();
        return safe.isEmpty() ? "Objective" : safe;
    }

    /**
     * Treats +x as E and +z as S, and a single axis letter wins when it exceeds the other axis by
     * more than 1.65 times. With dx=100 and dz=50, the result is E because 100 > 82.5. With dx=100
     * and dz=-80, neither axis dominates, so the result is NE.
     */
    private static String direction(double dx, double dz) {
        double ax = Math.abs(dx), az = Math.abs(dz);
        String primaryX = dx >= 0 ? "E" : "W";
        String primaryZ = dz >= 0 ? "S" : "N";
        if (ax > az * 1.65)
            return primaryX;
        if (az > ax * 1.65)
            return primaryZ;
        return primaryZ + primaryX;
    }

    /**
     * Turns the offset into a yaw with atan2(-dx, dz) and subtracts the player's yaw. The
     * difference is wrapped to within a half-turn either way, then rounded to 45-degree steps and
     * folded into 0..7. For example, a target yaw of 0 with a player yaw of 90 gives -90, which
     * rounds to -2, and floorMod gives 6.
     */
    private static int relativeDirectionIndex(double dx, double dz, float playerYaw) {
        double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
        double relative = MathHelper.func_76138_g(targetYaw - playerYaw);
        return Math.floorMod((int) Math.round(relative / 45.0), 8);
    }
}
