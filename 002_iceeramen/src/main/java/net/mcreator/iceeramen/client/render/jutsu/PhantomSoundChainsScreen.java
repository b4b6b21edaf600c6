/*
 * Draws the client-side visuals of Phantom Sound Chains in two independent paths. renderOverlay
 * paints the screen layer in a fixed order (vignette, untextured drips, textured ropes, then
 * ripples pointing toward the song source) and restores colour and blend state at the end.
 * onRenderWorld runs on every RenderWorldLastEvent and keeps a skull field in static state
 * (centre, seed, skull table, session id), which it rebuilds only when the genjutsu session
 * changes or the field was cleared. It then draws a fading ash disc and camera-facing skulls that
 * rise out of the ground as intensity grows. Both paths scale alpha and size by an intensity value
 * and skip work near zero.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.Random;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.entity.renderer.TayuyaKitRenderers;
import net.mcreator.iceeramen.gui.shinobi.ShinobiUi;
import net.mcreator.iceeramen.systems.jutsu.GenjutsuReleaseRules;
import net.minecraft.block.BlockState;
import net.minecraft.block.material.Material;
import net.minecraft.client.MainWindow;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import org.lwjgl.opengl.GL11;

/**
 * Client-side visuals for Phantom Sound Chains: a skull field on an ash ground around the
 * player, a screen overlay of vignette, drips and hanging ropes, and ripples pointing toward
 * the source of the song currently in the air.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class PhantomSoundChainsScreen {
    /**
     * The class holds only static state and static methods, so it is never instantiated.
     */
    private PhantomSoundChainsScreen() {
    }

    /**
     * A relative sprite path handed to ShinobiUi.drawSprite, unlike ROPE, which ropes binds
     * directly as a full ResourceLocation.
     */
    private static final String VIGNETTE = "jutsu_feedback/genjutsu_vignette.png";
    private static final ResourceLocation ROPE = new ResourceLocation("iceeramen",
            "textures/gui/jutsu_feedback/phantom_rope.png");
    private static final String RIPPLE_SPRITE = "jutsu_feedback/phantom_ripple.png";
    private static final ResourceLocation BONES = new ResourceLocation("iceeramen",
            "textures/jutsu/tayuya/skull_field.png");
    private static final ResourceLocation ASH = new ResourceLocation("iceeramen",
            "textures/jutsu/tayuya/ash_ground.png");
    /**
     * The number of rows in the skull table built for each session.
     */
    private static final int SKULLS = 72;

    /**
     * trigger is divided by 1000, so it is read as milliseconds and used in seconds as elapsed;
     * material seeds the drip layout. Drips run with texturing off and the ropes need it back on,
     * so the call order matters, and the final colour and blend reset keeps later GUI drawing
     * untinted.
     */
    static void renderOverlay(MatrixStack stack, MainWindow window, long trigger, float intensity, int material) {
        if (intensity <= 0.01F) {
            return;
        }
        // Screen width and height come from the window, and every overlay coordinate is scaled by
        // them.
        int screenWidth = window.func_198107_o();
        int screenHeight = window.func_198087_p();
        double elapsed = trigger / 1000.0;

        // Layered vignette that slowly slides down the screen over time.
        for (int layer = 1; layer <= 3; layer++) {
            // pulse stays within [0, 1], and deep is capped at 0.12 of the height. For layer 3 at
            // 10 s, the time term alone is 10*0.004*3 = 0.12, so the cap applies and a 1080-high
            // screen shifts by 130.
            double pulse = 0.5 + 0.5 * Math.sin(elapsed * 0.8 + layer);
            double deep = Math.min(0.12, pulse * layer * 0.022 + elapsed * 0.004 * layer);
            int offset = (int) Math.round(screenHeight * deep);
            // At intensity 1 the layers get 0.24, 0.18 and 0.12, which become alphas of 61, 45 and
            // 30.
            float layerAlpha = intensity * (0.30F - layer * 0.06F);
            int alpha = MathHelper.func_76125_a((int) (255.0F * layerAlpha), 0, 255);
            // The alpha goes in the top byte of an ARGB colour, and only the middle layer uses the
            // redder tint.
            ShinobiUi.drawSprite(stack, VIGNETTE, 0, offset, screenWidth, screenHeight, 256, 144,
                    (alpha << 24) | (layer == 2 ? 0x5A3022 : 0x3B2C22));
        }

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Each drip vertex carries only position and colour, so drawing them with the texture
        // enabled would sample whatever texture is bound.
        RenderSystem.disableTexture();
        drips(stack, screenWidth, screenHeight, elapsed, intensity, material);
        // Texturing is switched back on before ropes binds ROPE and draws UVs.
        RenderSystem.enableTexture();

        ropes(stack, screenWidth, screenHeight, elapsed, intensity, material);
        ripples(stack, screenWidth, screenHeight, elapsed, intensity);

        RenderSystem.color4f(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.defaultBlendFunc();
    }

    /**
     * A row of dark-red drips hanging from the top of the screen, each fading toward its tip
     * with a bead, lengthening over time and swaying slowly.
     */
    private static void drips(MatrixStack stack, int screenWidth, int screenHeight, double elapsed,
                                       float intensity, int material) {
        // The generator is seeded from material alone, so every frame replays the same random
        // sequence and the drips keep their places. Adding, removing or reordering rng calls below
        // moves every later drip.
        Random rng = new Random(material * 7919L);
        Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_181706_f);
        int drips = 18;
        for (int index = 0; index < drips; index++) {
            // Each drip sits in its own 1/18 slot of the width, jittered within the middle 60%. On
            // a 1920-wide screen drip 0 lands between about 21 and 85.
            float x = (index + 0.2F + rng.nextFloat() * 0.6F) / drips * screenWidth;
            float width = 2.0F + rng.nextFloat() * 4.5F;
            double speed = 0.06 + rng.nextDouble() * 0.10;
            // bloom reaches 1 once elapsed*speed plus its random head start hits 1. The slowest
            // drip with no head start needs 1/0.06, about 16.7 s.
            double bloom = Math.min(1.0, elapsed * speed + rng.nextDouble() * 0.12);
            // The length ranges from 0.05*0.6 = 3% of the height when fresh to at most 0.37 of it
            // when fully grown.
            float length = (float) (screenHeight * (0.05 + 0.32 * bloom) * (0.6 + 0.4 * rng.nextDouble()));
            // Only the bottom vertices take the sway, so each drip stays pinned to the top edge.
            float sway = (float) Math.sin(elapsed * 1.3 + index) * 1.5F;
            // Base alpha is 150 to 209, scaled by intensity. The tip uses a third of it, computed
            // with integer division.
            int alpha = MathHelper.func_76125_a((int) (intensity * (150 + rng.nextInt(60))), 0, 255);
            int r = 0x34 + rng.nextInt(0x12);
            int g = 0x1A + rng.nextInt(0x0C);
            int b = 0x12;
            // Tapered stream narrowing and fading toward the tip.
            buffer.func_227888_a_(matrix, x - width * 0.5F, 0.0F, 0.0F).func_225586_a_(r, g, b, alpha).func_181675_d();
            buffer.func_227888_a_(matrix, x - width * 0.35F + sway, length, 0.0F).func_225586_a_(r, g, b, alpha / 3).func_181675_d();
            buffer.func_227888_a_(matrix, x + width * 0.35F + sway, length, 0.0F).func_225586_a_(r, g, b, alpha / 3).func_181675_d();
            buffer.func_227888_a_(matrix, x + width * 0.5F, 0.0F, 0.0F).func_225586_a_(r, g, b, alpha).func_181675_d();
            // Bead at the tip.
            float bead = width * 0.75F;
            // The bead quad runs from 0.2 bead above the stream end to one bead below it,
            // overlapping the stream so no gap shows.
            buffer.func_227888_a_(matrix, x - bead * 0.5F + sway, length - bead * 0.2F, 0.0F).func_225586_a_(r, g, b, alpha / 2).func_181675_d();
            buffer.func_227888_a_(matrix, x - bead * 0.4F + sway, length + bead, 0.0F).func_225586_a_(r, g, b, alpha / 3).func_181675_d();
            buffer.func_227888_a_(matrix, x + bead * 0.4F + sway, length + bead, 0.0F).func_225586_a_(r, g, b, alpha / 3).func_181675_d();
            buffer.func_227888_a_(matrix, x + bead * 0.5F + sway, length - bead * 0.2F, 0.0F).func_225586_a_(r, g, b, alpha / 2).func_181675_d();
        }
        // This draw call submits every drip in one batch.
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Four textured ropes hanging from the top of the screen, drawn as curved quad strips that
     * lengthen with the intensity, sway at the top and slowly scroll their texture.
     */
    private static void ropes(MatrixStack stack, int screenWidth, int screenHeight, double elapsed,
                                       float intensity, int material) {
        // The rope texture has to be bound before the draw below, because the buffered quads use
        // whatever texture is bound when it runs.
        Minecraft.func_71410_x().func_110434_K().func_110577_a(ROPE);
        Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
        BufferBuilder buffer = Tessellator.func_178181_a().func_178180_c();
        buffer.func_181668_a(GL11.GL_QUADS, DefaultVertexFormats.field_227851_o_);
        // {top x fraction, bottom x fraction, drop as a fraction of the screen height}
        float[][] ropes = {{0.18F, 0.06F, 1.05F}, {0.34F, 0.22F, 1.05F}, {0.66F, 0.78F, 1.05F}, {0.82F, 0.94F, 1.05F}};
        // The drop grows from intensity 0.15/1.3, about 0.115, to full at 1.15/1.3, about 0.885,
        // eased by smooth. Intensity 0.5 gives 0.5.
        float reach = smooth(MathHelper.func_76131_a(intensity * 1.3F - 0.15F, 0.0F, 1.0F));
        int alpha = MathHelper.func_76125_a((int) (235.0F * intensity), 0, 255);
        for (int rope = 0; rope < ropes.length; rope++) {
            // The swing moves only the top end, by up to 0.8% of the width, and each rope has its
            // own phase.
            float swing = (float) Math.sin(elapsed * 0.9 + rope * 1.7) * screenWidth * 0.008F;
            float topX = ropes[rope][0] * screenWidth + swing;
            float bottomX = ropes[rope][1] * screenWidth;
            // At full reach the drop is 1.05 times the height, so the rope runs past the bottom
            // edge.
            float bottomY = ropes[rope][2] * screenHeight * reach;
            // The width never falls below 7 pixels, and the two outer ropes are 15% wider. Each
            // quad spans halfWidth*0.5 on either side of the centre line.
            float halfWidth = Math.max(7.0F, screenWidth * 0.034F) * (rope == 0 || rope == 3 ? 1.15F : 1.0F);
            int wiggles = 12;
            float scroll = (float) (elapsed * 0.05);
            for (int segment = 0; segment < wiggles; segment++) {
                float u0 = (float) segment / wiggles;
                float u1 = (float) (segment + 1) / wiggles;
                // The rope runs straight from top to bottom plus a sine bow. The bow is zero at
                // both ends and peaks at 1.2% of the width at mid-length, u = 0.5.
                float x0 = MathHelper.func_219799_g(u0, topX, bottomX) + (float) Math.sin(Math.PI * u0) * screenWidth * 0.012F;
                float x1 = MathHelper.func_219799_g(u1, topX, bottomX) + (float) Math.sin(Math.PI * u1) * screenWidth * 0.012F;
                // y starts at -halfWidth, which hides the top cap above the screen.
                float y0 = -halfWidth + (bottomY + halfWidth) * u0;
                float y1 = -halfWidth + (bottomY + halfWidth) * u1;
                // The texture repeats six times along the rope and scrolls with time.
                float v0 = u0 * 6.0F + scroll;
                float v1 = u1 * 6.0F + scroll;
                // shade swings between 160 and 240. Green and blue are lowered by 30 and 60, which
                // gives a brown tint that never goes below 100.
                int shade = 200 + (int) (40.0 * Math.sin(elapsed + rope));
                buffer.func_227888_a_(matrix, x0 - halfWidth * 0.5F, y0, 0.0F).func_225586_a_(shade, shade - 30, shade - 60, alpha).func_225583_a_(0.0F, v0).func_181675_d();
                buffer.func_227888_a_(matrix, x1 - halfWidth * 0.5F, y1, 0.0F).func_225586_a_(shade, shade - 30, shade - 60, alpha).func_225583_a_(0.0F, v1).func_181675_d();
                buffer.func_227888_a_(matrix, x1 + halfWidth * 0.5F, y1, 0.0F).func_225586_a_(shade, shade - 30, shade - 60, alpha).func_225583_a_(1.0F, v1).func_181675_d();
                buffer.func_227888_a_(matrix, x0 + halfWidth * 0.5F, y0, 0.0F).func_225586_a_(shade, shade - 30, shade - 60, alpha).func_225583_a_(1.0F, v0).func_181675_d();
            }
        }
        // This draw call submits all 48 rope quads (4 ropes of 12 segments) in one batch.
        Tessellator.func_178181_a().func_78381_a();
    }

    /**
     * Violet ripples expanding from the screen edge in the direction of the current song's
     * source, with the sprite rotated to face along that direction.
     */
    private static void ripples(MatrixStack stack, int screenWidth, int screenHeight, double elapsed, float intensity) {
        Minecraft mc = Minecraft.func_71410_x();
        // A null result means no song source, and no ripples are drawn.
        Vector3d source = TayuyaKitRenderers.songSource(6000L);
        if (source == null || mc.field_71439_g == null) {
            rippleDiagnostic("no song source");
            return;
        }
        ActiveRenderInfo camera = mc.field_71460_t.func_215316_n();
        Vector3d eye = camera.func_216785_c();
        Vector3d toSource = source.func_178788_d(eye);
        // Horizontal offset to the source split into two components by the camera yaw.
        double yawRad = Math.toRadians(camera.func_216778_f());
        // The offset is projected onto the camera's horizontal forward axis (-sin yaw, cos yaw)
        // and its right axis. At yaw 0 the camera faces +Z, so a source straight ahead gives
        // forward > 0 and right = 0.
        double forward = -Math.sin(yawRad) * toSource.field_72450_a + Math.cos(yawRad) * toSource.field_72449_c;
        double right = -Math.cos(yawRad) * toSource.field_72450_a - Math.sin(yawRad) * toSource.field_72449_c;
        // Screen direction toward the source: ahead points up, behind points down.
        double angle = Math.atan2(right, forward);
        double dirX = Math.sin(angle);
        double dirY = -Math.cos(angle);
        // Walk from the screen centre along that direction until the nearest border.
        double edge = Math.min(screenWidth * 0.5 / Math.max(0.001, Math.abs(dirX)),
                screenHeight * 0.5 / Math.max(0.001, Math.abs(dirY)));
        float cx = (float) (screenWidth * 0.5 + dirX * edge);
        float cy = (float) (screenHeight * 0.5 + dirY * edge);
        // The +90 makes a source straight ahead give atan2(-1, 0) = -90 + 90 = 0, so the sprite is
        // drawn unrotated at the top border.
        float angleDeg = (float) Math.toDegrees(Math.atan2(dirY, dirX)) + 90.0F;
        rippleDiagnostic(String.format("ripples at %.0f,%.0f rot %.0f (screen %dx%d)",
                cx, cy, angleDeg, screenWidth, screenHeight));
        float period = 0.75F;
        for (int ripple = 0; ripple < 4; ripple++) {
            // The four ripples are a quarter period apart, and each restarts every 0.75 s.
            float phase = (float) ((elapsed / period + ripple / 4.0) % 1.0);
            // The size grows from 12% to 58% of the smaller screen side over one cycle.
            int size = (int) (Math.min(screenWidth, screenHeight) * (0.12F + 0.46F * phase));
            // Quadratic envelope: the wave reads bright near the source and melts as it spreads.
            int alpha = MathHelper.func_76125_a((int) (intensity * 235.0F * (1.0F - phase) * (1.0F - phase)), 0, 255);
            if (alpha > 2 && size > 2) {
                // Push and pop confine the translate and rotate to this one ripple.
                stack.func_227860_a_();
                stack.func_227861_a_(cx, cy, 0.0);
                // Tangent orientation: the crest line is perpendicular to the outward direction.
                stack.func_227863_a_(Vector3f.field_229183_f_.func_229187_a_(angleDeg));
                int width = size * 2;
                // The sprite spans -size to +size across and 0 to size down from the pivot. At 0°
                // it hangs from the top border into the screen. At phase 0.5 and intensity 1, its
                // alpha is 235*0.25, which is 58.
                ShinobiUi.drawSprite(stack, RIPPLE_SPRITE, -size, 0, width, size, 128, 64,
                        (alpha << 24) | 0xC8A8FF);
                stack.func_227865_b_();
            }
        }
        // The blend function is reset in case drawSprite changed it.
        RenderSystem.defaultBlendFunc();
    }

    /**
     * Time of the last logged diagnostic, shared by every rippleDiagnostic call.
     */
    private static long lastDiagnosticMs;

    /**
     * At most one debug line is written every 2 s, and messages in between are dropped rather than
     * queued.
     */
    private static void rippleDiagnostic(String message) {
        long now = System.currentTimeMillis();
        if (now - lastDiagnosticMs < 2000L) {
            return;
        }
        lastDiagnosticMs = now;
        IceeramenMod.LOGGER.debug("Phantom Sound Chains screen: {}", message);
    }

    /**
     * Smoothstep 3v²-2v³ maps 0, 0.5 and 1 to themselves and eases both ends. Both callers clamp
     * the input to [0, 1] first.
     */
    private static float smooth(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    // ============================== Field of skulls ==============================

    @Nullable
    private static Vector3d fieldCenter;
    /**
     * Derived from the session id, so the same session always rebuilds the same layout.
     */
    private static int fieldSeed;
    /**
     * Each row is {x, z, groundY, scale, sink, variant}. The array starts empty, so nothing is
     * drawn until a field has been built.
     */
    private static double[][] skulls = new double[0][];
    /**
     * MIN_VALUE makes the first real session id count as a change.
     */
    private static long fieldSession = Long.MIN_VALUE;

    @SubscribeEvent
    public static void onRenderWorld(RenderWorldLastEvent event) {
        // An intensity at or below 0.01 skips drawing, but only 0 or less clears the field. A
        // brief dip therefore keeps the same centre and layout.
        float intensity = GenjutsuClientEffects.profileIntensity(GenjutsuReleaseRules.Screen.PHANTOM_SOUND_CHAINS);
        Minecraft mc = Minecraft.func_71410_x();
        ClientWorld level = mc.field_71441_e;
        if (intensity <= 0.01F || level == null || mc.field_71439_g == null) {
            if (intensity <= 0.0F) {
                fieldCenter = null;
            }
            return;
        }
        long session = GenjutsuClientEffects.activeSessionId();
        // The field is rebuilt when it was cleared or a new session began, and left alone
        // otherwise.
        if (fieldCenter == null || session != fieldSession) {
            fieldSession = session;
            // The centre is the player's position when the field is built. The field stays there
            // if the player moves afterwards.
            fieldCenter = mc.field_71439_g.func_213303_ch();
            // The long product is cut down to an int.
            fieldSeed = (int) (session * 2654435761L);
            skulls = new double[SKULLS][];
            Random rng = new Random(fieldSeed);
            for (int index = 0; index < SKULLS; index++) {
                double angle = rng.nextDouble() * Math.PI * 2.0;
                // Distances run from 2 to 13.5 blocks. The square root pushes skulls outward so
                // they aren't crowded near the centre.
                double distance = 2.0 + Math.sqrt(rng.nextDouble()) * 11.5;
                double sx = fieldCenter.field_72450_a + Math.cos(angle) * distance;
                double sz = fieldCenter.field_72449_c + Math.sin(angle) * distance;
                // The search starts 3 blocks above the centre's height, and the centre's y is the
                // fallback.
                double sy = groundBelow(level, sx, fieldCenter.field_72448_b + 3, sz, fieldCenter.field_72448_b);
                int variant = rng.nextInt(4);
                // Variants 2 and 3 are 25% larger, so the final scale ranges from 0.8 to 1.625.
                double skullScale = (variant < 2 ? 1.0 : 1.25) * (0.8 + rng.nextDouble() * 0.5);
                // The sink depth is 0.08 to 0.25 of the scale.
                double sink = 0.08 + rng.nextDouble() * 0.17;
                skulls[index] = new double[]{sx, sz, sy, skullScale, sink, variant};
            }
        }

        MatrixStack stack = event.getMatrixStack();
        Vector3d camera = mc.field_71460_t.func_215316_n().func_216785_c();
        IRenderTypeBuffer.Impl bufferSource = mc.func_228019_au_().func_228487_b_();
        stack.func_227860_a_();
        // Vertices are given in world coordinates, so the pose is shifted by the negative camera
        // position.
        stack.func_227861_a_(-camera.field_72450_a, -camera.field_72448_b, -camera.field_72449_c);
        MatrixStack.Entry pose = stack.func_227866_c_();
        Matrix4f matrix = pose.func_227870_a_();
        Matrix3f normal = pose.func_227872_b_();
        // One packed light value is used for every ash and skull vertex.
        int fullBright = 0xF000A0;

        // Bone ash ground, soft-edged over a wide ring around the player.
        IVertexBuilder ashBuilder = bufferSource.getBuffer(RenderType.func_228644_e_(ASH));
        // The whole disc is flat at the centre's y plus 0.03, whatever the terrain, and the lift
        // keeps it from sitting exactly in the block surface.
        double groundY = fieldCenter.field_72448_b;
        int bands = 6;
        int wedges = 32;
        for (int band = 0; band < bands; band++) {
            // The bands cover radii 1–4, 4–7 and so on up to 16–19. Alpha falls band by band from
            // 215*intensity to 0 at 19 blocks.
            double innerRadius = 1.0 + band * 3.0;
            double outerRadius = innerRadius + 3.0;
            int innerAlpha = MathHelper.func_76125_a((int) (intensity * 215.0F * (1.0F - band / (float) bands)), 0, 255);
            int outerAlpha = MathHelper.func_76125_a((int) (intensity * 215.0F * (1.0F - (band + 1) / (float) bands)), 0, 255);
            for (int wedge = 0; wedge < wedges; wedge++) {
                double a0 = Math.PI * 2 * wedge / wedges;
                double a1 = Math.PI * 2 * (wedge + 1) / wedges;
                // Each band is split into 32 wedge quads, 192 in all, with inner and outer alpha
                // interpolated across each quad.
                ground(ashBuilder, matrix, normal, fieldCenter.field_72450_a + Math.cos(a0) * innerRadius, groundY + 0.03, fieldCenter.field_72449_c + Math.sin(a0) * innerRadius, innerAlpha, fullBright);
                ground(ashBuilder, matrix, normal, fieldCenter.field_72450_a + Math.cos(a0) * outerRadius, groundY + 0.03, fieldCenter.field_72449_c + Math.sin(a0) * outerRadius, outerAlpha, fullBright);
                ground(ashBuilder, matrix, normal, fieldCenter.field_72450_a + Math.cos(a1) * outerRadius, groundY + 0.03, fieldCenter.field_72449_c + Math.sin(a1) * outerRadius, outerAlpha, fullBright);
                ground(ashBuilder, matrix, normal, fieldCenter.field_72450_a + Math.cos(a1) * innerRadius, groundY + 0.03, fieldCenter.field_72449_c + Math.sin(a1) * innerRadius, innerAlpha, fullBright);
            }
        }
        // Dense core under the player — never a hole around the feet.
        for (int wedge = 0; wedge < wedges; wedge++) {
            double a0 = Math.PI * 2 * wedge / wedges;
            double a1 = Math.PI * 2 * (wedge + 1) / wedges;
            int alpha = MathHelper.func_76125_a((int) (intensity * 215.0F), 0, 255);
            // Each core quad repeats the centre vertex, so it collapses into a triangle that fills
            // radius 0–1.
            ground(ashBuilder, matrix, normal, fieldCenter.field_72450_a, groundY + 0.03, fieldCenter.field_72449_c, alpha, fullBright);
            ground(ashBuilder, matrix, normal, fieldCenter.field_72450_a + Math.cos(a0), groundY + 0.03, fieldCenter.field_72449_c + Math.sin(a0), alpha, fullBright);
            ground(ashBuilder, matrix, normal, fieldCenter.field_72450_a + Math.cos(a1), groundY + 0.03, fieldCenter.field_72449_c + Math.sin(a1), alpha, fullBright);
            ground(ashBuilder, matrix, normal, fieldCenter.field_72450_a, groundY + 0.03, fieldCenter.field_72449_c, alpha, fullBright);
        }
        // The ash batch is flushed before the skull buffer is opened.
        bufferSource.func_228462_a_(RenderType.func_228644_e_(ASH));

        // Upright skulls billboarded toward the camera (Y axis only), rising with the intensity.
        IVertexBuilder bones = bufferSource.getBuffer(RenderType.func_228644_e_(BONES));
        // Skulls reach full height from intensity 1/1.2, about 0.83, upward.
        double rise = smooth(MathHelper.func_76131_a(intensity * 1.2F, 0.0F, 1.0F));
        for (double[] skull : skulls) {
            double sx = skull[0];
            double sz = skull[1];
            double scale = skull[3];
            int variant = (int) skull[5];
            // The base sits below the ground by sink*scale, plus (1 - rise)*scale. At rise 0 the
            // skull is fully buried, and with scale 1, sink 0.1 and rise 0.5 the base is 0.6 below
            // ground.
            double baseY = skull[2] - scale * skull[4] - (1.0 - rise) * scale;
            // The quad turns only around Y to face the camera's horizontal position, and is scale
            // wide and scale tall.
            double faceAngle = Math.atan2(camera.field_72450_a - sx, camera.field_72449_c - sz);
            double rx = Math.cos(faceAngle) * scale * 0.5;
            double rz = -Math.sin(faceAngle) * scale * 0.5;
            // The texture holds four variants side by side, each a quarter of u.
            float u0 = variant * 0.25F;
            float u1 = u0 + 0.25F;
            sprite(bones, matrix, normal, sx - rx, baseY, sz - rz, u0, 1.0F, fullBright);
            sprite(bones, matrix, normal, sx + rx, baseY, sz + rz, u1, 1.0F, fullBright);
            sprite(bones, matrix, normal, sx + rx, baseY + scale, sz + rz, u1, 0.0F, fullBright);
            sprite(bones, matrix, normal, sx - rx, baseY + scale, sz - rz, u0, 0.0F, fullBright);
        }
        bufferSource.func_228462_a_(RenderType.func_228644_e_(BONES));
        // This pop matches the push before the camera translation.
        stack.func_227865_b_();
    }

    /**
     * Scans down at most 8 blocks from fromY and returns the top surface of the first block whose
     * material passes the check and is not the excluded material. If none is found, it returns
     * fallback.
     */
    private static double groundBelow(ClientWorld level, double x, double fromY, double z, double fallback) {
        BlockPos.Mutable pos = new BlockPos.Mutable(MathHelper.func_76128_c(x), MathHelper.func_76128_c(fromY), MathHelper.func_76128_c(z));
        for (int steps = 0; steps < 8; steps++) {
            BlockState state = level.func_180495_p(pos);
            if (state.func_185904_a().func_76230_c() && state.func_185904_a() != Material.field_151584_j) {
                return pos.func_177956_o() + 1.0;
            }
            pos.func_189536_c(Direction.DOWN);
        }
        return fallback;
    }

    /**
     * The UVs come from world x and z times 0.25, so the ash texture stays anchored to the world
     * and repeats every 4 blocks.
     */
    private static void ground(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, double x, double y, double z, int alpha, int light) {
        builder.func_227888_a_(matrix, (float) x, (float) y, (float) z).func_225586_a_(255, 255, 255, alpha)
                .func_225583_a_((float) (x * 0.25), (float) (z * 0.25))
                .func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
                .func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
    }

    /**
     * Writes an opaque white vertex with an upward normal, so colour comes only from the texture.
     */
    private static void sprite(IVertexBuilder builder, Matrix4f matrix, Matrix3f normal, double x, double y, double z, float u, float v, int light) {
        builder.func_227888_a_(matrix, (float) x, (float) y, (float) z).func_225586_a_(255, 255, 255, 255)
                .func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
                .func_227887_a_(normal, 0.0F, 1.0F, 0.0F).func_181675_d();
    }
}
