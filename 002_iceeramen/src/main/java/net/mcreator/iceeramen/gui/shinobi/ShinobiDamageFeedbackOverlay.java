/*
 * Renders the damage feedback held in ShinobiDamageFeedbackClientState. After the world draws,
 * each floating entry is placed above its living target, animated by its age in three phases and
 * drawn as camera-facing text. After the HUD draws, the active target's running total appears
 * below the screen center. Both renderers return early on guard checks and still draw while chat
 * is open. Disconnecting or respawning clears the state so no numbers carry over.
 */
package net.mcreator.iceeramen.gui.shinobi;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Locale;

import net.mcreator.iceeramen.systems.progression.ShinobiDamageDisplayType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screen.ChatScreen;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(Dist.CLIENT)
public final class ShinobiDamageFeedbackOverlay {
    /**
     * Phase boundaries in milliseconds; renderFloatingDamage repeats them as the 150, 850 and 500
     * divisors, and its 1500 limit matches FLOAT_LIFETIME_MS.
     */
    private static final long POP_IN_END_MS = 150L;
    private static final long FLOAT_END_MS = 1000L;
    private ShinobiDamageFeedbackOverlay() {
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderWorldLast(RenderWorldLastEvent event) {
        Minecraft minecraft = Minecraft.func_71410_x();
        if (minecraft == null || minecraft.field_71441_e == null || minecraft.field_71439_g == null || minecraft.field_71474_y.field_74319_N)
            return;
        if (minecraft.field_71462_r != null && !(minecraft.field_71462_r instanceof ChatScreen))
            return;
        MatrixStack ms = event.getMatrixStack();
        float partialTicks = event.getPartialTicks();
        // Iterates a pruned copy, so expired entries never reach the renderer.
        for (ShinobiDamageFeedbackClientState.FloatingEntry entry : ShinobiDamageFeedbackClientState.getFloatingEntries()) {
            Entity entity = minecraft.field_71441_e.func_73045_a(entry.targetEntityId);
            // Entries whose id resolves to nothing, to a non-living entity, or to one where
            // func_70089_S is false are skipped but stay in the state until they expire.
            if (!(entity instanceof LivingEntity) || !entity.func_70089_S())
                continue;
            renderFloatingDamage(ms, (LivingEntity) entity, entry, partialTicks);
        }
    }
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHudPost(RenderGameOverlayEvent.Post event) {
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL)
            return;
        Minecraft minecraft = Minecraft.func_71410_x();
        // Adds the field_74330_P check on top of the guards used by the world pass.
        if (minecraft == null || minecraft.field_71439_g == null || minecraft.field_71441_e == null || minecraft.field_71474_y.field_74319_N || minecraft.field_71474_y.field_74330_P)
            return;
        if (minecraft.field_71462_r != null && !(minecraft.field_71462_r instanceof ChatScreen))
            return;
        ShinobiDamageFeedbackClientState.ActiveTarget target = ShinobiDamageFeedbackClientState.getActiveTarget();
        // -1 means no hit in the last 45 ticks, so nothing is drawn.
        if (target.entityId == -1)
            return;
        renderTotalDamage(event.getMatrixStack(), minecraft, target.totalDamage);
    }
    @SubscribeEvent
    public static void onClientDisconnect(ClientPlayerNetworkEvent.LoggedOutEvent event) {
        ShinobiDamageFeedbackClientState.clear();
    }
    @SubscribeEvent
    public static void onClientRespawn(ClientPlayerNetworkEvent.RespawnEvent event) {
        ShinobiDamageFeedbackClientState.clear();
    }
    private static void renderFloatingDamage(MatrixStack ms, LivingEntity target, ShinobiDamageFeedbackClientState.FloatingEntry entry, float partialTicks) {
        long elapsed = System.currentTimeMillis() - entry.bornMs;
        if (elapsed < 0L || elapsed > 1500L)
            return;
        float scale;
        float yOffset;
        float alpha;
        // Phase one, 0 to 150 ms: scale grows from 0.3 with an elastic overshoot, the text rises
        // from func_213302_cg + 0.35 to + 0.6, and alpha reaches 1 at 50 ms because t is tripled.
        if (elapsed < POP_IN_END_MS) {
            float t = elapsed / 150.0F;
            scale = 0.3F + 0.7F * easeOutElastic(t);
            yOffset = target.func_213302_cg() + 0.35F + t * 0.25F;
            alpha = clamp(t * 3.0F, 0.0F, 1.0F);
        } else if (elapsed < FLOAT_END_MS) {
            float t = (elapsed - POP_IN_END_MS) / 850.0F;
            scale = 1.0F;
            yOffset = target.func_213302_cg() + 0.6F + easeOutQuad(t) * 0.4F;
            alpha = 1.0F;
        } else {
            float t = (elapsed - FLOAT_END_MS) / 500.0F;
            scale = 1.0F - t * 0.15F;
            yOffset = target.func_213302_cg() + 1.0F + easeOutQuad(t) * 0.3F;
            alpha = 1.0F - easeInQuad(t);
        }
        if (alpha <= 0.01F)
            return;
        Minecraft minecraft = Minecraft.func_71410_x();
        Vector3d camera = minecraft.func_175598_ae().field_217783_c.func_216785_c();
        double dx = lerp(target.field_70142_S, target.func_226277_ct_(), partialTicks) - camera.field_72450_a;
        double dy = lerp(target.field_70137_T, target.func_226278_cu_(), partialTicks) - camera.field_72448_b;
        double dz = lerp(target.field_70136_U, target.func_226281_cx_(), partialTicks) - camera.field_72449_c;
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Distant numbers are enlarged to stay readable: distance 5 gives 1.0 and 15 gives 1.8,
        // held between 0.8 below 2.5 and 2.5 from about 24.4.
        float distanceScale = clamp((float) (1.0 + (distance - 5.0) * 0.08), 0.8F, 2.5F);
        // Bigger hits draw larger, capped at 1.65 from about 27.3 damage; 21 damage gives 1.5, so
        // at distance 15 in phase two the final scale is 1.0 * 1.8 * 1.5 = 2.7.
        float damageScale = 1.0F + Math.min(0.65F, entry.damage / 42.0F);
        float finalScale = scale * distanceScale * damageScale;
        String text = formatDamage(entry.damage);
        drawWorldText(ms, target, text, withAlpha(colorFor(entry.type), alpha), finalScale, yOffset, entry.jitterX, entry.jitterZ, partialTicks);
    }
    private static void renderTotalDamage(MatrixStack ms, Minecraft minecraft, float totalDamage) {
        // Locale.US keeps the decimal point a dot; 12.345 prints as 12.3 and negative totals print
        // as 0.0.
        String total = String.format(Locale.US, "%.1f", Math.max(0.0F, totalDamage));
        float scale = 0.9F;
        int textW = IceeFont.width(total, scale);
        int cx = minecraft.func_228018_at_().func_198107_o() / 2;
        // Centered horizontally and drawn 30 units below the vertical middle, at 0xCC alpha.
        int y = minecraft.func_228018_at_().func_198087_p() / 2 + 30;
        IceeFont.drawString(ms, total, cx - textW / 2, y, scale, 0xCCFFFFFF);
    }
    private static void drawWorldText(MatrixStack ms, LivingEntity target, String text, int color, float scale, float yOffset, float jitterX, float jitterZ, float partialTicks) {
        Minecraft minecraft = Minecraft.func_71410_x();
        Vector3d camera = minecraft.func_175598_ae().field_217783_c.func_216785_c();
        // Each axis is the interpolated entity position minus the camera position, so the
        // translation below moves from the camera to the target; jitter spreads close hits and
        // yOffset lifts the text above the entity.
        double x = lerp(target.field_70142_S, target.func_226277_ct_(), partialTicks) - camera.field_72450_a + jitterX;
        double y = lerp(target.field_70137_T, target.func_226278_cu_(), partialTicks) - camera.field_72448_b + yOffset;
        double z = lerp(target.field_70136_U, target.func_226281_cx_(), partialTicks) - camera.field_72449_c + jitterZ;
        ms.func_227860_a_();
        ms.func_227861_a_(x, y, z);
        // The two rotations use angle values from the same object that supplied the camera
        // position, turning the text plane toward the view.
        ms.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-minecraft.func_175598_ae().field_217783_c.func_216778_f() + 180.0F));
        ms.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(-minecraft.func_175598_ae().field_217783_c.func_216777_e()));
        // The negative Y scale flips text drawing, whose y grows downward, against the world's
        // upward y; 0.025 sets how large one text unit is in world space.
        ms.func_227862_a_(0.025F * scale, -0.025F * scale, 0.025F * scale);
        int width = IceeFont.worldWidth(text);
        IRenderTypeBuffer.Impl buffer = IRenderTypeBuffer.func_228455_a_(Tessellator.func_178181_a().func_178180_c());
        // Starting at -width / 2 centers the string over the target.
        IceeFont.renderWorldString(text, -width / 2.0F, 0.0F, color, false, ms.func_227866_c_().func_227870_a_(), buffer, true, 15728880);
        // The buffer is created per call and finished here, before the pop, so the text draws with
        // this entry's transform.
        buffer.func_228461_a_();
        ms.func_227865_b_();
    }
    /**
     * Returns bare RGB, with withAlpha supplying the top byte; any type other than PHYSICAL or
     * JUTSU, including null, falls through to violet.
     */
    private static int colorFor(ShinobiDamageDisplayType type) {
        if (type == ShinobiDamageDisplayType.PHYSICAL) {
            return 0xFFFFFF;
        } else if (type == ShinobiDamageDisplayType.JUTSU) {
            return 0x00BBFF;
        }
        return 0xCC66FF;
    }
    private static int withAlpha(int rgb, float alpha) {
        // Alpha 0.5 gives 127, so 0xFFFFFF becomes 0x7FFFFFFF; the clamp keeps out-of-range alpha
        // inside one byte.
        int alphaByte = MathHelper.func_76125_a((int) (alpha * 255.0F), 0, 255);
        return (alphaByte << 24) | (rgb & 0x00FFFFFF);
    }
    private static String formatDamage(float damage) {
        // Values of 10 and above print as a rounded whole number, 12.6 as 13; smaller hits keep
        // one decimal, 7 as 7.0.
        if (damage >= 10.0F)
            return Integer.toString(Math.max(0, Math.round(damage)));
        return String.format(Locale.US, "%.1f", damage);
    }
    private static double lerp(double prev, double current, float partial) {
        // Blends the first value toward the second by the frame's partial tick, so the text
        // follows the entity smoothly between ticks.
        return prev + (current - prev) * partial;
    }
    private static float easeOutQuad(float value) {
        float t = clamp(value, 0.0F, 1.0F);
        return 1.0F - (1.0F - t) * (1.0F - t);
    }
    private static float easeInQuad(float value) {
        float t = clamp(value, 0.0F, 1.0F);
        return t * t;
    }
    private static float easeOutElastic(float value) {
        float t = clamp(value, 0.0F, 1.0F);
        // Endpoints return exactly 0 and 1; in between the curve overshoots, so t 0.5 gives about
        // 1.016 and a pop-in scale of about 1.011.
        if (t <= 0.0F || t >= 1.0F)
            return t;
        float p = 0.3F;
        float s = p / 4.0F;
        return (float) (Math.pow(2.0, -10.0 * t) * Math.sin((t - s) * 6.2831855F / p) + 1.0);
    }
    private static float clamp(float value, float min, float max) {
        if (value < min)
            return min;
        return value > max ? max : value;
    }
}
