/*
 * Draws a short-lived client-side wind-and-leaf effect. spawn records an effect at a feet
 * position, tick and unload prune the shared ACTIVE list, and render draws every remaining effect
 * each frame. No per-effect state is stepped per tick: each visual piece is computed purely from
 * the effect's age (game time since start plus partial ticks). Wind pieces (spiral tornado bands,
 * two crescent blade sweeps and an expanding ring) go through windVertex into one render type, and
 * leaves go through leafVertex into another. Both are anchored at the ground height under the
 * followed caster's current horizontal position.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.WorldRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only wind and leaf visual for Leaf Hurricane. */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class LeafHurricaneClientEffect {
    private static final ResourceLocation WIND = new ResourceLocation("iceeramen", "textures/effects/leaf_hurricane_wind.png");
    private static final ResourceLocation LEAF = new ResourceLocation("iceeramen", "textures/effects/leaf_hurricane_leaf.png");
    /**
     * Built through the WindType subclass so the protected render-type factory can be reached;
     * leaves use a stock type instead.
     */
    private static final RenderType WIND_RENDER = WindType.wind("iceeramen_leaf_hurricane_wind", WIND);
    private static final RenderType LEAF_RENDER = RenderType.func_228640_c_(LEAF);
    /**
     * Packed light value passed to every wind vertex, so the wind does not depend on world
     * lighting, unlike the leaves.
     */
    private static final int FULL_LIGHT = 0x00F000F0;

    /**
     * Cap on concurrent effects; spawn evicts the oldest entry when it is reached.
     */
    private static final int MAX_EFFECTS = 8;
    /**
     * Lifetime in game ticks; tick prunes effects at this age and render skips them, so a frame
     * never draws past it.
     */
    private static final int LIFETIME = 46;
    /**
     * SPIN_START through END are ages in ticks that schedule the phases: spin begins at 3, the
     * kick and the leaf release happen at 7, and the tornado starts fading at 11.
     */
    private static final float SPIN_START = 3.0F;
    private static final float SWEEP = 4.0F;
    private static final float KICK = 7.0F;
    private static final float END = 11.0F;
    private static final float SPIN_RADIANS_PER_TICK = (float) Math.toRadians(84.0D);
    private static final int LEAVES = 22;
    /**
     * Shared by spawn, tick, unload and render; list order is spawn order, which is why index 0 is
     * the oldest.
     */
    private static final List<Hurricane> ACTIVE = new ArrayList<>();

    private LeafHurricaneClientEffect() {
    }

    public static void spawn(ClientWorld world, Vector3d feet, float radius, int seed) {
        // Rejects a null world or feet position and any non-finite coordinate or radius. Without
        // this, NaN values would reach the entity search box and the vertex math.
        if (world == null || feet == null || !Double.isFinite(feet.field_72450_a) || !Double.isFinite(feet.field_72448_b)
                || !Double.isFinite(feet.field_72449_c) || !Float.isFinite(radius)) return;
        // Evicts the oldest effect first, so a ninth spawn keeps the newest eight.
        if (ACTIVE.size() >= MAX_EFFECTS) ACTIVE.remove(0);
        // The radius is clamped into 1.5..6 (for example, 9 becomes 6), and the caster is resolved
        // once, here, by id.
        ACTIVE.add(new Hurricane(world, feet, MathHelper.func_76131_a(radius, 1.5F, 6.0F), seed, caster(world, feet)));
    }

    /** Resolve the caster as the living entity nearest to the feet position. */
    private static int caster(ClientWorld world, Vector3d feet) {
        // The search box is 2 blocks wide on x and z, and runs from 0.8 below to 1.2 above the
        // feet position.
        AxisAlignedBB box = new AxisAlignedBB(feet.field_72450_a - 1.0D, feet.field_72448_b - 0.8D, feet.field_72449_c - 1.0D,
                feet.field_72450_a + 1.0D, feet.field_72448_b + 1.2D, feet.field_72449_c + 1.0D);
        LivingEntity best = null;
        double bestDistance = Double.MAX_VALUE;
        for (LivingEntity living : world.func_217357_a(LivingEntity.class, box)) {
            double dx = living.func_226277_ct_() - feet.field_72450_a;
            double dz = living.func_226281_cx_() - feet.field_72449_c;
            // Score is the squared horizontal distance plus a quarter of the absolute vertical
            // gap, so horizontal closeness dominates the choice.
            double distance = dx * dx + dz * dz + Math.abs(living.func_226278_cu_() - feet.field_72448_b) * 0.25D;
            if (distance < bestDistance) { bestDistance = distance; best = living; }
        }
        // Returns -1 when no living entity is in the box; Hurricane.body then never looks one up
        // and stays at the feet position.
        return best == null ? -1 : best.func_145782_y();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Prunes once per client tick, at the END phase only; the empty check skips the world
        // lookup when nothing is active.
        if (event.phase != TickEvent.Phase.END || ACTIVE.isEmpty()) return;
        ClientWorld world = Minecraft.func_71410_x().field_71441_e;
        // Drops effects whose world differs from the current one (including a null current world,
        // since spawn never stores a null world), effects at or past LIFETIME, and effects whose
        // start lies ahead of the world clock. The comparison against h.world short-circuits
        // before the null world is dereferenced.
        ACTIVE.removeIf(h -> h.world != world || world.func_82737_E() - h.start >= LIFETIME
                || world.func_82737_E() < h.start);
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload event) {
        // Acts only when the unloading world passes func_201670_d, then discards every effect
        // bound to it.
        if (!event.getWorld().func_201670_d()) return;
        ACTIVE.removeIf(h -> h.world == event.getWorld());
    }

    @SubscribeEvent
    public static void render(RenderWorldLastEvent event) {
        if (ACTIVE.isEmpty()) return;
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientWorld world = minecraft.field_71441_e;
        if (world == null || minecraft.func_175606_aa() == null) return;
        Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
        MatrixStack stack = event.getMatrixStack();
        IRenderTypeBuffer.Impl buffers = minecraft.func_228019_au_().func_228487_b_();
        float partialTicks = event.getPartialTicks();
        boolean rendered = false;
        int quality = JutsuVisualBudget.qualityTier();
        for (Hurricane h : ACTIVE) {
            // Skips effects from another world and effects more than 80 blocks from the camera,
            // compared as squared distances: 6400.
            if (h.world != world || camera.func_72436_e(h.ground) > 80.0D * 80.0D) continue;
            float age = (world.func_82737_E() - h.start) + partialTicks;
            // Guards the frames between a world-time change and the next tick prune.
            if (age < 0.0F || age >= LIFETIME) continue;
            Vector3d body = h.body(world, partialTicks);
            // The anchor takes x and z from the caster's interpolated body and y from the ground,
            // so the effect follows the caster across the ground without rising with a jump.
            Vector3d base = new Vector3d(body.field_72450_a, h.ground.field_72448_b, body.field_72449_c);
            // hop is how far the caster is above the ground point, never negative. The kick blade,
            // ring and leaves add it so they lift with a jumping caster.
            float hop = (float) Math.max(0.0D, body.field_72448_b - h.ground.field_72448_b);
            stack.func_227860_a_();
            // Translates to camera-relative coordinates because the stack passed by the event is
            // not translated to the camera.
            stack.func_227861_a_(base.field_72450_a - camera.field_72450_a, base.field_72448_b - camera.field_72448_b,
                    base.field_72449_c - camera.field_72449_c);
            MatrixStack.Entry entry = stack.func_227866_c_();
            IVertexBuilder wind = buffers.getBuffer(WIND_RENDER);
            tornado(entry, wind, age, h.seed);
            sweepBlade(entry, wind, age, h.radius);
            kickBlade(entry, wind, age, h.radius, hop, h.seed);
            shockRing(entry, wind, age, h.radius, hop);
            IVertexBuilder leaves = buffers.getBuffer(LEAF_RENDER);
            // Leaves are lit from the block 0.6 above the ground point, unlike the wind, which
            // uses FULL_LIGHT.
            int light = WorldRenderer.func_228421_a_(world, new BlockPos(h.ground.func_72441_c(0.0D, 0.6D, 0.0D)));
            // A quality tier of 2 or more draws 7 leaves, tier 1 draws 14, and anything else draws
            // LEAVES (22).
            int count = quality >= 2 ? 7 : quality == 1 ? 14 : LEAVES;
            for (int i = 0; i < count; i++) leaf(entry, leaves, age, h, i, hop, light);
            // Pops the per-effect translation pushed above; every path that pushes reaches this
            // pop.
            stack.func_227865_b_();
            rendered = true;
        }
        // Flushes both buffers once after all effects, and only if at least one effect was drawn,
        // so leaf geometry is drawn before wind geometry.
        if (rendered) {
            buffers.func_228462_a_(LEAF_RENDER);
            buffers.func_228462_a_(WIND_RENDER);
        }
    }

    /**
     * Rotation angle in radians, zero until SPIN_START and then growing by 84 degrees per tick.
     * For example, age 5 gives 2 × 84 = 168 degrees, about 2.93.
     */
    static float spin(float age) {
        return Math.max(0.0F, age - SPIN_START) * SPIN_RADIANS_PER_TICK;
    }

    /**
     * Trapezoid weight in 0..1. It is zero at or before from and at or after outEnd, ramps up
     * linearly over in ticks (instantly if in is not positive), holds at 1, then falls linearly
     * from outStart to outEnd. For example, with (1, 3, 11, 17), age 2.5 gives 0.5 and age 14
     * gives 0.5.
     */
    static float envelope(float age, float from, float in, float outStart, float outEnd) {
        if (age <= from || age >= outEnd) return 0.0F;
        float up = in <= 0.0F ? 1.0F : Math.min(1.0F, (age - from) / in);
        float down = age <= outStart ? 1.0F : 1.0F - (age - outStart) / (outEnd - outStart);
        return MathHelper.func_76131_a(Math.min(up, down), 0.0F, 1.0F);
    }

    private static void tornado(MatrixStack.Entry entry, IVertexBuilder b, float age, int seed) {
        // Fades in over ages 1 to 4, holds until END (11), and is gone by 17.
        float strength = envelope(age, 1.0F, 3.0F, END, 17.0F);
        if (strength <= 0.0F) return;
        // Spins slightly slower than the blades (0.85 of spin) plus a slow base drift, so the
        // bands turn before the spin starts.
        float turn = spin(age) * 0.85F + age * 0.25F;
        final int segments = 20;
        for (int band = 0; band < 3; band++) {
            // The three bands sit a third of a turn apart, and the seed's low three bits rotate
            // the whole set by 0..2.8 radians.
            float phase = band * 2.0943952F + (seed & 7) * 0.4F;
            // The spiral is 2.2 blocks tall at full strength and shrinks to 1.65 as strength falls
            // to zero.
            float rise = 2.2F * (0.75F + 0.25F * strength);
            float halfHeight = 0.13F + 0.05F * band;
            int alpha = (int) (170.0F * strength);
            for (int k = 0; k < segments; k++) {
                float s0 = k / (float) segments;
                float s1 = (k + 1) / (float) segments;
                float a0 = phase + turn + s0 * 3.6F;
                float a1 = phase + turn + s1 * 3.6F;
                // Each band wraps 3.6 radians around while its radius widens from 0.62 to 1.24 and
                // its height climbs from 0.05 to 0.05 + rise.
                float r0 = 0.62F + 0.62F * s0;
                float r1 = 0.62F + 0.62F * s1;
                float y0 = 0.05F + s0 * rise;
                float y1 = 0.05F + s1 * rise;
                float x0 = MathHelper.func_76134_b(a0) * r0, z0 = MathHelper.func_76126_a(a0) * r0;
                float x1 = MathHelper.func_76134_b(a1) * r1, z1 = MathHelper.func_76126_a(a1) * r1;
                // Alpha is full over the lower two thirds and fades toward the top. For example,
                // s0 = 0.8 keeps 0.6 of the alpha.
                int a = (int) (alpha * Math.min(1.0F, (1.0F - s0) * 3.0F));
                windVertex(b, entry, x0, y0 - halfHeight, z0, s0, 1.0F, a);
                windVertex(b, entry, x1, y1 - halfHeight, z1, s1, 1.0F, a);
                windVertex(b, entry, x1, y1 + halfHeight, z1, s1, 0.0F, a);
                windVertex(b, entry, x0, y0 + halfHeight, z0, s0, 0.0F, a);
            }
        }
    }

    private static void sweepBlade(MatrixStack.Entry entry, IVertexBuilder b, float age, float radius) {
        float from = 3.4F;
        // Appears at 3.4, is fully on half a tick later, and fades between KICK (7) and 12.
        float strength = envelope(age, from, 0.5F, KICK, 12.0F);
        if (strength <= 0.0F) return;
        float head = spin(age) + 0.6F;
        // The arc grows at 220 degrees per tick and caps at 240. For example, age 4.4 gives 220
        // degrees, and the cap is reached just before 4.5.
        float span = Math.min((float) Math.toRadians(240.0D), (age - from) * (float) Math.toRadians(220.0D));
        // Sweeps flat at ground height with the inner edge lifted 0.3, at 0.95 of the radius.
        crescents(entry, b, head, span, radius * 0.95F, 0.12F, 0.30F, 0.0F, 0.0F, (int) (235.0F * strength));
    }

    private static void kickBlade(MatrixStack.Entry entry, IVertexBuilder b, float age, float radius, float hop, int seed) {
        float from = 6.4F;
        // Appears at 6.4, just before KICK, and fades out between 10 and 15.
        float strength = envelope(age, from, 0.5F, 10.0F, 15.0F);
        if (strength <= 0.0F) return;
        float head = spin(age) + 1.1F;
        float span = Math.min((float) Math.toRadians(270.0D), (age - from) * (float) Math.toRadians(270.0D));
        float y = 1.2F + hop;
        // The seed's low four bits choose the direction of a 0.22 slope, so different casts tilt
        // the kick blade differently.
        float tiltAt = (seed & 15) * 0.39F;
        // A negative lip puts the inner edge below the outer edge.
        crescents(entry, b, head, span, radius * 0.9F, y, -0.22F, tiltAt, 0.22F, (int) (240.0F * strength));
    }

    /** Three nested crescents, each smaller, shorter and fainter than the one before. */
    private static void crescents(MatrixStack.Entry entry, IVertexBuilder b, float head, float span, float reach,
                                  float y, float lip, float tiltAt, float tilt, int alpha) {
        for (int k = 0; k < 3; k++) {
            // Across k = 0, 1, 2, reach scales by 1, 0.8 and 0.6, band width by 0.42, 0.32 and
            // 0.22, arc span by 1, 0.85 and 0.7, and alpha by 1, 0.82 and 0.64. Each crescent also
            // trails the head by a further 0.28 radians.
            float outer = reach * (1.0F - 0.20F * k);
            float width = 0.42F - 0.10F * k;
            blade(entry, b, head - 0.28F * k, span * (1.0F - 0.15F * k), outer - width, outer,
                    y, y + lip * (1.0F - 0.25F * k), tiltAt, tilt, (int) (alpha * (1.0F - 0.18F * k)));
        }
    }

    private static void blade(MatrixStack.Entry entry, IVertexBuilder b, float head, float span, float inner,
                              float outer, float yInner, float yOuter, float tiltAt, float tilt, int alpha) {
        // Skips empty arcs and invisible alpha before any vertex is written.
        if (span <= 0.01F || alpha <= 0) return;
        // About one segment per 0.12 radians, with at least 6. For example, a 240 degree arc (4.19
        // radians) gets 34 segments.
        int segments = Math.max(6, (int) (span / 0.12F));
        for (int k = 0; k < segments; k++) {
            float s0 = k / (float) segments, s1 = (k + 1) / (float) segments;
            // The arc ends at head and extends span radians behind it.
            float a0 = head - span + span * s0, a1 = head - span + span * s1;
            float c0 = MathHelper.func_76134_b(a0), n0 = MathHelper.func_76126_a(a0);
            float c1 = MathHelper.func_76134_b(a1), n1 = MathHelper.func_76126_a(a1);
            // The tilt is a height offset that varies with the angle relative to tiltAt and is
            // scaled by distance, so the outer edge tilts more than the inner.
            float t0 = tilt * MathHelper.func_76134_b(a0 - tiltAt), t1 = tilt * MathHelper.func_76134_b(a1 - tiltAt);
            windVertex(b, entry, c0 * outer, yOuter + t0 * outer, n0 * outer, s0, 0.0F, alpha);
            windVertex(b, entry, c1 * outer, yOuter + t1 * outer, n1 * outer, s1, 0.0F, alpha);
            windVertex(b, entry, c1 * inner, yInner + t1 * inner, n1 * inner, s1, 1.0F, alpha);
            windVertex(b, entry, c0 * inner, yInner + t0 * inner, n0 * inner, s0, 1.0F, alpha);
        }
    }

    private static void shockRing(MatrixStack.Entry entry, IVertexBuilder b, float age, float radius, float hop) {
        // p runs from 0 to 1 over the six ticks after KICK, so the ring shows only between ages 7
        // and 13.
        float p = (age - KICK) / 6.0F;
        if (p <= 0.0F || p >= 1.0F) return;
        // The radius eases out from 0.9 to radius + 0.6. For example, with radius 4 and p = 0.5,
        // the factor is 0.75 and r = 0.9 + 3.7 × 0.75 = 3.675.
        float r = 0.9F + (radius + 0.6F - 0.9F) * (1.0F - (1.0F - p) * (1.0F - p));
        // The ring also thins by up to half and fades linearly. At p = 0.5 the width is 0.165 and
        // alpha is 110.
        float width = 0.22F * (1.0F - 0.5F * p);
        int alpha = (int) (220.0F * (1.0F - p));
        float y = 1.25F + hop;
        final int segments = 40;
        for (int k = 0; k < segments; k++) {
            float a0 = (float) (Math.PI * 2.0D) * k / segments;
            float a1 = (float) (Math.PI * 2.0D) * (k + 1) / segments;
            float c0 = MathHelper.func_76134_b(a0), n0 = MathHelper.func_76126_a(a0);
            float c1 = MathHelper.func_76134_b(a1), n1 = MathHelper.func_76126_a(a1);
            // The outer rim sits 0.05 lower than the inner edge and samples only a narrow u strip
            // (0.92 to 0.97) of the wind texture.
            windVertex(b, entry, c0 * (r + width), y - 0.05F, n0 * (r + width), 0.92F, 0.0F, alpha);
            windVertex(b, entry, c1 * (r + width), y - 0.05F, n1 * (r + width), 0.97F, 0.0F, alpha);
            windVertex(b, entry, c1 * r, y, n1 * r, 0.97F, 1.0F, alpha);
            windVertex(b, entry, c0 * r, y, n0 * r, 0.92F, 1.0F, alpha);
        }
    }

    private static void windVertex(IVertexBuilder b, MatrixStack.Entry entry, float x, float y, float z, float u, float v, int alpha) {
        // White tint, alpha clamped into 0..255, the default overlay, FULL_LIGHT and an upward
        // normal for every wind vertex.
        b.func_227888_a_(entry.func_227870_a_(), x, y, z).func_225586_a_(255, 255, 255, MathHelper.func_76125_a(alpha, 0, 255))
                .func_225583_a_(u, v).func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
                .func_227887_a_(entry.func_227872_b_(), 0.0F, 1.0F, 0.0F).func_181675_d();
    }

    private static void leaf(MatrixStack.Entry entry, IVertexBuilder b, float age, Hurricane h, int i, float hop, int light) {
        // Per-leaf constants come from the effect seed, the leaf index and a distinct channel, so
        // each leaf is stable across frames and differs between casts.
        float r0 = 1.1F + 1.6F * h.hash(i, 1), a0 = (float) (Math.PI * 2.0D) * h.hash(i, 2);
        float lift = 0.25F + 1.7F * h.hash(i, 3);
        float orbit = 0.7F + 0.5F * h.hash(i, 4);
        float x, z, y;
        // Up to KICK the leaf spirals in. It uses a smoothstep ease k²(3 − 2k) to move from r0 to
        // orbit and climb lift, while its angle accelerates with age².
        if (age <= KICK) {
            float k = age / KICK;
            float ease = k * k * (3.0F - 2.0F * k);
            float r = r0 + (orbit - r0) * ease;
            float angle = a0 + 0.35F * age + 0.11F * age * age;
            x = MathHelper.func_76134_b(angle) * r;
            z = MathHelper.func_76126_a(angle) * r;
            y = 0.04F + lift * ease + hop * 0.5F * ease;
        } else {
            // After KICK each leaf is thrown along a fixed direction: a tangent component plus an
            // outward component of 0.55 of it.
            float angle = a0 + 2.45F + KICK * 0.77F;
            float cx = MathHelper.func_76134_b(angle), sz = MathHelper.func_76126_a(angle);
            float speed = 0.38F + 0.22F * h.hash(i, 5);
            float vx = -sz * speed + cx * speed * 0.55F, vz = cx * speed + sz * speed * 0.55F;
            float tau = age - KICK, drag = 0.17F;
            // The distance follows exponential drag and approaches 1/0.17, about 5.9. For example,
            // tau = 4 gives (1 − e^−0.68)/0.17, about 2.9.
            float travel = (1.0F - (float) Math.exp(-drag * tau)) / drag;
            // The side-to-side sway ramps in over the first 6 ticks after the kick.
            float sway = MathHelper.func_76126_a(tau * 0.42F + i) * 0.28F * Math.min(1.0F, tau / 6.0F);
            x = cx * orbit + vx * travel + (-sz) * sway;
            z = sz * orbit + vz * travel + cx * sway;
            float startY = 0.04F + lift + hop * 0.5F;
            y = startY + 0.16F * travel - 0.045F * tau; // drift up, then fall back under gravity
            // The floor of 0.03 keeps leaves resting on the ground instead of sinking.
            if (y < 0.03F) y = 0.03F;
        }
        // Full opacity until age 36, then a linear fade to zero at LIFETIME (46).
        float fade = envelope(age, 0.0F, 0.0F, 36.0F, LIFETIME);
        if (fade <= 0.0F) return;
        // A landed leaf stops spinning in yaw and takes a fixed pitch of 1.45, nearly flat.
        boolean landed = y <= 0.08F;
        float yaw = (float) (Math.PI * 2.0D) * h.hash(i, 6) + age * (0.25F + 0.35F * h.hash(i, 7)) * (landed ? 0.0F : 1.0F);
        float pitch = landed ? 1.45F : MathHelper.func_76126_a(age * 0.3F + i * 1.7F) * 1.1F;
        float size = 0.11F + 0.05F * h.hash(i, 8);
        float cy = MathHelper.func_76134_b(yaw), sy = MathHelper.func_76126_a(yaw);
        float cp = MathHelper.func_76134_b(pitch), sp = MathHelper.func_76126_a(pitch);
        // ux, uy, uz span the leaf's length, tipped by pitch; sideX, sideZ span its width in the
        // horizontal plane; both are half the leaf size.
        float ux = -sy * sp * size, uy = cp * size, uz = cy * sp * size;
        float sideX = cy * size, sideZ = sy * size;
        // A grey tint between 215 and 255 gives each leaf a slightly different brightness.
        int shade = (int) (215.0F + 40.0F * h.hash(i, 9));
        int alpha = (int) (255.0F * fade);
        Matrix4f matrix = entry.func_227870_a_();
        Matrix3f normals = entry.func_227872_b_();
        // The normal is perpendicular to the quad's two edge vectors.
        float nx = -sy * cp, ny = -sp, nz = cy * cp;
        leafVertex(b, matrix, normals, x - sideX - ux, y - uy, z - sideZ - uz, 0.0F, 1.0F, shade, alpha, light, nx, ny, nz);
        leafVertex(b, matrix, normals, x + sideX - ux, y - uy, z + sideZ - uz, 1.0F, 1.0F, shade, alpha, light, nx, ny, nz);
        leafVertex(b, matrix, normals, x + sideX + ux, y + uy, z + sideZ + uz, 1.0F, 0.0F, shade, alpha, light, nx, ny, nz);
        leafVertex(b, matrix, normals, x - sideX + ux, y + uy, z - sideZ + uz, 0.0F, 0.0F, shade, alpha, light, nx, ny, nz);
    }

    private static void leafVertex(IVertexBuilder b, Matrix4f m, Matrix3f n, float x, float y, float z,
                                   float u, float v, int shade, int alpha, int light, float nx, float ny, float nz) {
        // Vertex heights are floored at 0.02 above the ground anchor, even for a tilted quad whose
        // corner would dip lower.
        b.func_227888_a_(m, x, Math.max(0.02F, y), z).func_225586_a_(shade, shade, shade, alpha).func_225583_a_(u, v)
                .func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(light)
                .func_227887_a_(n, nx, ny, nz).func_181675_d();
    }

    /**
     * One active effect. All fields are fixed at spawn except lastBody, which render updates.
     */
    private static final class Hurricane {
        final ClientWorld world;
        final Vector3d ground;
        final float radius;
        final int seed;
        final int casterId;
        /**
         * World game time at spawn; every age is measured from it.
         */
        final long start;
        Vector3d lastBody;

        Hurricane(ClientWorld world, Vector3d feet, float radius, int seed, int casterId) {
            this.world = world; this.ground = feet; this.radius = radius; this.seed = seed; this.casterId = casterId;
            this.start = world.func_82737_E(); this.lastBody = feet;
        }

        Vector3d body(ClientWorld world, float partialTicks) {
            Entity caster = casterId < 0 ? null : world.func_73045_a(casterId);
            // While the caster can be found by id and passes func_70089_S, the body is
            // interpolated between its previous and current position by partialTicks. Otherwise
            // the last known position is kept, starting from the feet position.
            if (caster != null && caster.func_70089_S()) {
                lastBody = new Vector3d(
                        MathHelper.func_219803_d(partialTicks, caster.field_70142_S, caster.func_226277_ct_()),
                        MathHelper.func_219803_d(partialTicks, caster.field_70137_T, caster.func_226278_cu_()),
                        MathHelper.func_219803_d(partialTicks, caster.field_70136_U, caster.func_226281_cx_()));
            }
            return lastBody;
        }
        /**
         * Deterministic per-leaf value from seed, leaf index and channel; leaf uses channels 1
         * through 9.
         */
        float hash(int index, int channel) { return CelImpactKit.hash01(seed, index, channel); }
    }

    private static final class WindType extends RenderType {
        private WindType(String name, VertexFormat format, int drawMode, int bufferSize, boolean useDelegate,
                         boolean needsSorting, Runnable setupTask, Runnable clearTask) {
            super(name, format, drawMode, bufferSize, useDelegate, needsSorting, setupTask, clearTask);
        }

        static RenderType wind(String name, ResourceLocation texture) {
            // Draw mode 7, the quad mode, matches the four vertices written per segment. The
            // buffer holds 256 × 256 bytes and sorting is enabled. The texture is unblurred and
            // without mipmaps, and the remaining state comes from inherited RenderState fields.
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 256 * 256, true, true,
                    RenderType.State.func_228694_a_()
                            .func_228724_a_(new RenderState.TextureState(texture, false, false))
                            .func_228726_a_(field_228515_g_).func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_).func_228714_a_(field_228491_A_)
                            .func_228719_a_(field_228529_u_).func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_).func_228728_a_(true));
        }
    }
}
