/*
 * Keeps a short client-side list of decorative bursts (pink petals in two motion patterns, or
 * white feathers) and draws each one as textured quads every frame until its lifetime runs out.
 * spawn checks its input and appends a Drift with a clamped scale, a start tick and a ground
 * height. The client tick handler prunes drifts that have expired, that belong to another world,
 * or whose start tick lies in the future, and world unload drops the unloading world's drifts. The
 * render handler shifts into camera-relative space and then draws all petal drifts into one buffer
 * and all feather drifts into another, flushing each batch. No per-particle state is stored: every
 * position is recomputed each frame from the seed and the age through noise.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.gen.Heightmap;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class GenjutsuDriftClientEffect {
    static final ResourceLocation PETAL_TEXTURE = new ResourceLocation("iceeramen", "textures/effects/deep_forest_blossom.png");
    static final ResourceLocation FEATHER_TEXTURE = new ResourceLocation("iceeramen", "textures/effects/genjutsu_white_feather.png");
    static final RenderType PETAL_RENDER = RenderType.func_228644_e_(PETAL_TEXTURE);
    static final RenderType FEATHER_RENDER = RenderType.func_228644_e_(FEATHER_TEXTURE);
    /**
     * Packed light value given to every vertex, with both packed halves at full brightness, so the
     * effects ignore the world's lighting.
     */
    static final int FULL_LIGHT = 0x00F000F0;
    /**
     * Upper bound on live drifts; once it is reached, spawn evicts the oldest entry at index 0
     * before adding a new one.
     */
    private static final int MAX_EFFECTS = 24;
    /**
     * Drifts in spawn order, oldest first, shared by the spawn, tick, unload and render handlers.
     */
    private static final List<Drift> DRIFTS = new ArrayList<>();

    private GenjutsuDriftClientEffect() {
    }

    /** variant: 0 swirling petals, 1 outward-drifting petals, 2 white feathers. */
    public static void spawn(ClientWorld world, Vector3d origin, Vector3d forward, float scale, int variant, int seed) {
        // Any non-finite origin coordinate or an unknown variant rejects the spawn outright, so no
        // NaN positions reach the vertex buffer.
        if (world == null || origin == null || !Double.isFinite(origin.field_72450_a)
                || !Double.isFinite(origin.field_72448_b) || !Double.isFinite(origin.field_72449_c)
                || variant < 0 || variant > 2)
            return;
        if (DRIFTS.size() >= MAX_EFFECTS) DRIFTS.remove(0);
        // Height of the block column under the origin, used as the floor that particles may not
        // sink below.
        int top = world.func_201676_a(Heightmap.Type.MOTION_BLOCKING_NO_LEAVES,
                MathHelper.func_76128_c(origin.field_72450_a), MathHelper.func_76128_c(origin.field_72449_c));
        // A column height of zero or less, or one above the origin such as a roof, falls back to
        // just under the origin. For example, an origin at y 70 gives ground 68.8.
        double fallbackGround = top > 0 && top <= origin.field_72448_b ? top : origin.field_72448_b - 1.2D;
        // Scale is clamped to 0.3..3.0, so a request of 5 draws at 3.0. The current world tick
        // becomes the start tick that each age is measured from.
        DRIFTS.add(new Drift(world, origin, MathHelper.func_76131_a(scale, 0.3F, 3.0F),
                variant, seed, world.func_82737_E(), fallbackGround));
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Pruning runs once per tick, in the END phase only, and does nothing while the list is
        // empty.
        if (event.phase != TickEvent.Phase.END || DRIFTS.isEmpty())
            return;
        ClientWorld world = Minecraft.func_71410_x().field_71441_e;
        // With no client world loaded, every drift is stale, so the whole list is cleared.
        if (world == null) {
            DRIFTS.clear();
            return;
        }
        long nowTick = world.func_82737_E();
        Iterator<Drift> it = DRIFTS.iterator();
        while (it.hasNext()) {
            Drift drift = it.next();
            // Removes a drift if it is bound to a different world object, if the tick went
            // backwards, or if its age exceeds its lifetime. For example, a variant 0 drift
            // started at tick 100 is removed at tick 139.
            if (drift.world != world || nowTick < drift.startTick
                    || nowTick - drift.startTick > drift.lifetime())
                it.remove();
        }
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Drifts are matched by identity, so only those bound to the exact unloading world object
        // are dropped.
        if (event.getWorld().func_201670_d())
            DRIFTS.removeIf(drift -> drift.world == event.getWorld());
    }

    @SubscribeEvent
    public static void onRenderWorldLast(RenderWorldLastEvent event) {
        if (DRIFTS.isEmpty()) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientWorld world = minecraft.field_71441_e;
        if (world == null) return;
        // Camera position. Translating the stack by its negative lets drift coordinates stay in
        // world space.
        Vector3d cam = minecraft.field_71460_t.func_215316_n().func_216785_c();
        MatrixStack stack = event.getMatrixStack();
        IRenderTypeBuffer.Impl buffers = minecraft.func_228019_au_().func_228487_b_();
        long nowTick = world.func_82737_E();
        // A first pass finds which textures are needed, so a buffer is only requested for a type
        // that has at least one drift in this world.
        boolean hasPetals = false;
        boolean hasFeathers = false;
        for (Drift drift : DRIFTS) {
            if (drift.world != world) continue;
            if (drift.variant == 2) hasFeathers = true;
            else hasPetals = true;
        }
        // The push here pairs with the pop at the end, keeping the camera translation out of later
        // rendering.
        stack.func_227860_a_();
        stack.func_227861_a_(-cam.field_72450_a, -cam.field_72448_b, -cam.field_72449_c);
        if (hasPetals) {
            IVertexBuilder buffer = buffers.getBuffer(PETAL_RENDER);
            for (Drift drift : DRIFTS) {
                if (drift.world != world || drift.variant == 2) continue;
                // Age includes partial ticks, so motion is smooth between ticks. For example, 10
                // whole ticks at partial 0.5 gives age 10.5.
                drift.renderPetals(stack, buffer, nowTick - drift.startTick + event.getPartialTicks());
            }
            // Flushes the petal batch before the feather buffer is requested.
            buffers.func_228462_a_(PETAL_RENDER);
        }
        if (hasFeathers) {
            IVertexBuilder buffer = buffers.getBuffer(FEATHER_RENDER);
            for (Drift drift : DRIFTS) {
                if (drift.world != world || drift.variant != 2) continue;
                drift.renderFeathers(stack, buffer, nowTick - drift.startTick + event.getPartialTicks());
            }
            buffers.func_228462_a_(FEATHER_RENDER);
        }
        stack.func_227865_b_();
    }

    /**
     * One burst. All fields are final, and every particle position is derived from them plus the
     * age on each frame.
     */
    private static final class Drift {
        final ClientWorld world;
        final Vector3d center;
        final float scale;
        final int variant;
        final int seed;
        final long startTick;
        /**
         * Lowest height a particle is drawn at (a small offset is added when it is used).
         */
        final double groundY;

        Drift(ClientWorld world, Vector3d center, float scale, int variant, int seed, long startTick, double groundY) {
            this.world = world;
            this.center = center;
            this.scale = scale;
            this.variant = variant;
            this.seed = seed;
            this.startTick = startTick;
            this.groundY = groundY;
        }

        /**
         * Lifetime in ticks: 64 for feathers, 44 for outward petals, 38 for swirling petals. It
         * also serves as the end point that the fade-out counts down to.
         */
        int lifetime() {
            return variant == 2 ? 64 : (variant == 1 ? 44 : 38);
        }

        /**
         * Variant 1 draws 34 petals flying outward, and any other value draws 44 swirling petals.
         * Each petal reads four noise values with different salts, so its direction, speed, sway
         * and delay vary independently.
         */
        void renderPetals(MatrixStack stack, IVertexBuilder buffer, float age) {
            boolean sakura = variant == 1;
            int count = sakura ? 34 : 44;
            float fadeTicks = lifetime();
            for (int i = 0; i < count; i++) {
                double angleJitter = noise(seed, i, 11);
                double speedJitter = noise(seed, i, 13);
                double swayPhase = noise(seed, i, 17);
                double delayJitter = noise(seed, i, 19);
                // Each petal starts up to 5 ticks late. For example, delayJitter 0.6 delays it by
                // 3 ticks, and it is skipped until its local age turns positive.
                float local = age - (float) (delayJitter * 5.0D);
                if (local <= 0.0F) continue;
                double x;
                double y;
                double z;
                if (sakura) {
                    double angle = angleJitter * Math.PI * 2.0D;
                    double speed = (0.16D + speedJitter * 0.12D) * scale;
                    // Travel is the sum of a speed shrinking by 0.86 per tick, so it approaches
                    // speed/0.14. For example, speed 0.2 levels off near 1.43 blocks.
                    double travel = speed * (1.0D - Math.pow(0.86D, local)) / 0.14D;
                    double sway = Math.sin(local * 0.21D + swayPhase * 6.0D) * 0.25D;
                    x = center.field_72450_a + Math.cos(angle) * travel - Math.sin(angle) * sway;
                    z = center.field_72449_c + Math.sin(angle) * travel + Math.cos(angle) * sway;
                    // The petal rises 0.05 per tick for its first 8 ticks while sinking 0.018 per
                    // tick throughout.
                    y = center.field_72448_b + (swayPhase - 0.4D) * 0.8D * scale + Math.min(local, 8.0F) * 0.05D
                            - local * 0.018D;
                } else {
                    // Angle grows with age, so petals orbit the center while the radius widens by
                    // 0.045 per tick.
                    double angle = angleJitter * Math.PI * 2.0D + local * (0.22D + speedJitter * 0.14D);
                    double radius = (0.18D + swayPhase * 0.22D) * scale + local * 0.045D;
                    x = center.field_72450_a + Math.cos(angle) * radius;
                    z = center.field_72449_c + Math.sin(angle) * radius;
                    // The petal climbs 0.045 per tick up to local age 14, then descends 0.022 per
                    // tick.
                    y = center.field_72448_b + (delayJitter - 0.5D) * 1.7D * scale + Math.min(local, 14.0F) * 0.045D
                            - Math.max(0.0F, local - 14.0F) * 0.022D;
                }
                // Clamping y keeps petals just above the ground height instead of passing through
                // it.
                y = Math.max(groundY + 0.03D, y);
                float fadeIn = MathHelper.func_76131_a(local / 3.0F, 0.0F, 1.0F);
                float fadeOut = MathHelper.func_76131_a((fadeTicks - age) / 14.0F, 0.0F, 1.0F);
                // Alpha is 225 × fadeIn × fadeOut. Fade-in spans 3 ticks of local age, and
                // fade-out spans the final 14 ticks of the drift. For example, a variant 0 drift
                // at age 31 gives (38−31)/14 = 0.5 and alpha 112.
                int alpha = MathHelper.func_76125_a((int) (225.0F * fadeIn * fadeOut), 0, 255);
                // Half-size runs from 0.075 to 0.13.
                float size = (float) (0.075D + noise(seed, i, 23) * 0.055D);
                drawPetal(stack, buffer, x, y, z, size,
                        (float) (local * (0.2D + speedJitter * 0.2D) + angleJitter * 6.0D),
                        (float) (local * (0.15D + swayPhase * 0.18D) + delayJitter * 6.0D),
                        255, 186, 218, alpha);
            }
        }

        /**
         * Draws 12 feathers, each delayed by up to 8 ticks, that spread slowly outward, swing
         * sideways and fall 0.026 per tick.
         */
        void renderFeathers(MatrixStack stack, IVertexBuilder buffer, float age) {
            int count = 12;
            float fadeTicks = lifetime();
            for (int i = 0; i < count; i++) {
                double angleJitter = noise(seed, i, 31);
                double radiusJitter = noise(seed, i, 37);
                double delayJitter = noise(seed, i, 41);
                float local = age - (float) (delayJitter * 8.0D);
                if (local <= 0.0F) continue;
                double angle = angleJitter * Math.PI * 2.0D;
                double radius = 0.18D + radiusJitter * 0.32D;
                double spiral = Math.sin(local * 0.19D + angleJitter * 6.0D);
                double fall = local * 0.026D;
                // sideways swing, perpendicular to the spawn direction
                double sideX = Math.cos(angle + 1.5708D);
                // 1.5708 is a quarter turn, making this the unit vector at right angles to the
                // feather's outward direction.
                double sideZ = Math.sin(angle + 1.5708D);
                double x = center.field_72450_a + Math.cos(angle) * (radius + local * 0.012D) + sideX * spiral * 0.22D;
                double z = center.field_72449_c + Math.sin(angle) * (radius + local * 0.012D) + sideZ * spiral * 0.22D;
                double y = center.field_72448_b + (delayJitter - 0.5D) * 0.9D * scale - fall;
                // A feather is settled once it reaches the floor. Settled feathers get zero tumble
                // and zero pitch, so they lie flat.
                boolean settled = y <= groundY + 0.04D;
                y = Math.max(groundY + 0.04D, y);
                float tumble = settled ? 0.0F : (float) (Math.cos(local * 0.19D + angleJitter * 6.0D) * 0.65D);
                float fadeIn = MathHelper.func_76131_a(local / 4.0F, 0.0F, 1.0F);
                // Fade-in spans 4 ticks and fade-out the final 18 ticks, with alpha peaking at
                // 235.
                float fadeOut = MathHelper.func_76131_a((fadeTicks - age) / 18.0F, 0.0F, 1.0F);
                int alpha = MathHelper.func_76125_a((int) (235.0F * fadeIn * fadeOut), 0, 255);
                // Each feather quad is 0.30 long and 0.15 wide, in near-white.
                drawFeather(stack, buffer, x, y, z,
                        (float) (angle + local * 0.02D),
                        tumble,
                        settled ? 0.0F : -0.18F,
                        0.30F, 0.15F, 252, 252, 255, alpha);
            }
        }
    }

    /**
     * Deterministic hash returning a value in [0,1). The same seed, index and salt give the same
     * value every frame, which keeps particle paths stable. Long multiplication wraps silently on
     * overflow.
     */
    static double noise(int seed, int index, int salt) {
        long value = seed * 341873128712L + index * 132897987541L + salt * 42317861L;
        value ^= value >>> 13;
        value *= 0x5DEECE66DL;
        value ^= value >>> 17;
        // Keeps the low 24 bits and divides by 2^24. For example, 0x800000 maps to 0.5.
        return (value & 0xFFFFFFL) / 16777216.0D;
    }

    /**
     * Builds a frame for the feather. Yaw turns it about the vertical. Roll tilts the width axis
     * and the normal about the length direction. Pitch then tilts the length axis toward the
     * normal.
     */
    static void drawFeather(MatrixStack stack, IVertexBuilder buffer, double x, double y, double z,
                            float yaw, float roll, float pitch, float length, float width,
                            int red, int green, int blue, int alpha) {
        // Quads with alpha of 2 or below are skipped entirely.
        if (alpha <= 2) return;
        double yawX = Math.cos(yaw);
        double yawZ = Math.sin(yaw);
        Vector3d lengthAxis = new Vector3d(yawX, 0.0D, yawZ);
        Vector3d widthAxis = new Vector3d(-yawZ, 0.0D, yawX);
        Vector3d planeNormal = new Vector3d(0.0D, 1.0D, 0.0D);
        double cosRoll = Math.cos(roll);
        double sinRoll = Math.sin(roll);
        widthAxis = widthAxis.func_186678_a(cosRoll).func_178787_e(planeNormal.func_186678_a(sinRoll));
        planeNormal = planeNormal.func_186678_a(cosRoll).func_178788_d(new Vector3d(-yawZ, 0.0D, yawX).func_186678_a(sinRoll));
        double cosPitch = Math.cos(pitch);
        double sinPitch = Math.sin(pitch);
        lengthAxis = lengthAxis.func_186678_a(cosPitch).func_178787_e(planeNormal.func_186678_a(sinPitch));
        planeNormal = planeNormal.func_186678_a(cosPitch).func_178788_d(new Vector3d(yawX, 0.0D, yawZ).func_186678_a(sinPitch));
        Vector3d half = lengthAxis.func_186678_a(length * 0.5D);
        Vector3d sideHalf = widthAxis.func_186678_a(width * 0.5D);
        Vector3d p = new Vector3d(x, y, z);
        Vector3d aTip = p.func_178787_e(half).func_178788_d(sideHalf);
        Vector3d bTip = p.func_178787_e(half).func_178787_e(sideHalf);
        Vector3d tail = p.func_178788_d(half).func_178787_e(sideHalf);
        Vector3d vein = p.func_178788_d(half).func_178788_d(sideHalf);
        // Corner order and UVs map the texture across the quad, with the normal taken from the
        // final tilted plane.
        quad(stack, buffer, vein, tail, bTip, aTip,
                0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F,
                red, green, blue, alpha, planeNormal);
    }

    /**
     * Builds a square of half-size size around (x, y, z), with its orientation given by two spin
     * angles.
     */
    static void drawPetal(MatrixStack stack, IVertexBuilder buffer, double x, double y, double z,
                          float size, float spinA, float spinB, int red, int green, int blue, int alpha) {
        if (alpha <= 2) return;
        Vector3d xAxis = new Vector3d(Math.cos(spinA), Math.sin(spinB) * 0.6D, Math.sin(spinA)).func_72432_b();
        Vector3d yAxisRaw = new Vector3d(0.0D, 1.0D, 0.0D);
        Vector3d temp = xAxis.func_72431_c(yAxisRaw);
        // If the x axis is nearly vertical, the cross product degenerates, so a fixed horizontal
        // axis takes its place.
        if (temp.func_189985_c() < 1.0E-6D) temp = new Vector3d(1.0D, 0.0D, 0.0D);
        Vector3d yAxis = temp.func_72432_b();
        double cosB = Math.cos(spinB);
        double sinB = Math.sin(spinB);
        Vector3d zAxis = xAxis.func_72431_c(yAxis).func_72432_b();
        // Rotates the in-plane y axis by spinB, then recomputes the normal from the final pair of
        // axes.
        yAxis = yAxis.func_186678_a(cosB).func_178787_e(zAxis.func_186678_a(sinB));
        zAxis = xAxis.func_72431_c(yAxis).func_72432_b();
        Vector3d hx = xAxis.func_186678_a(size);
        Vector3d hy = yAxis.func_186678_a(size);
        Vector3d center = new Vector3d(x, y, z);
        quad(stack, buffer,
                center.func_178788_d(hx).func_178788_d(hy),
                center.func_178787_e(hx).func_178788_d(hy),
                center.func_178787_e(hx).func_178787_e(hy),
                center.func_178788_d(hx).func_178787_e(hy),
                0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 0.0F, 0.0F,
                red, green, blue, alpha, zAxis);
    }

    /**
     * Emits four vertices using the stack's current pose and normal matrix, with one colour and
     * one normal shared by all of them.
     */
    static void quad(MatrixStack stack, IVertexBuilder buffer,
                     Vector3d p0, Vector3d p1, Vector3d p2, Vector3d p3,
                     float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3,
                     int red, int green, int blue, int alpha, Vector3d normal) {
        MatrixStack.Entry pose = stack.func_227866_c_();
        Matrix4f matrix = pose.func_227870_a_();
        Matrix3f normalMatrix = pose.func_227872_b_();
        vertex(buffer, matrix, normalMatrix, p0, u0, v0, red, green, blue, alpha, normal);
        vertex(buffer, matrix, normalMatrix, p1, u1, v1, red, green, blue, alpha, normal);
        vertex(buffer, matrix, normalMatrix, p2, u2, v2, red, green, blue, alpha, normal);
        vertex(buffer, matrix, normalMatrix, p3, u3, v3, red, green, blue, alpha, normal);
    }

    private static void vertex(IVertexBuilder buffer, Matrix4f matrix, Matrix3f normalMatrix,
                               Vector3d point, float u, float v, int red, int green, int blue,
                               int alpha, Vector3d normal) {
        // Each vertex is chained as position, colour, texture coordinate, no overlay, full light,
        // normal, and then ended.
        buffer.func_227888_a_(matrix, (float) point.field_72450_a, (float) point.field_72448_b, (float) point.field_72449_c)
                .func_225586_a_(red, green, blue, alpha)
                .func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_LIGHT)
                .func_227887_a_(normalMatrix, (float) normal.field_72450_a, (float) normal.field_72448_b, (float) normal.field_72449_c)
                .func_181675_d();
    }
}
