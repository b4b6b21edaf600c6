/*
 * Shows a client-only ground decal where the explosion_c3 jutsu would land while its combat slot
 * is held. handleSlotAnimation starts and ends a preview by setting the shared static state, and
 * clear() or a world unload resets that state. On each render frame, onRenderWorldLast checks the
 * preview is still live and resolves the aim through ExplosionC3CastHelper, passing an enemy found
 * by a client-side crosshair ray. It then eases the drawn position toward that aim and emits
 * translucent quads through the ring, bar, column and arrow helpers into one custom render type,
 * flushing that type at the end of the frame.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.systems.jutsu.ExplosionC3CastHelper;
import net.mcreator.iceeramen.systems.jutsu.ExplosionC3Rules;
import net.mcreator.iceeramen.systems.progression.IceeMenuClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.ClientPlayerEntity;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.item.ArmorStandEntity;
import net.minecraft.entity.passive.TameableEntity;
import net.minecraft.entity.projectile.ProjectileHelper;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only aim preview for the explosion_c3 jutsu: while its combat slot is held,
 * a ground decal follows the resolved aim point, drawn as a blast zone when the aim
 * is valid and as a grey, crossed-out ring when it is not.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class ExplosionC3AimClient {
    /**
     * Angular quads per ring; 48 segments makes each one span 7.5 degrees.
     */
    private static final int SEGMENTS = 48;
    /**
     * Raises the whole decal 0.05 blocks above the resolved aim height before anything is drawn.
     */
    private static final double DECAL_LIFT = 0.05;
    /** Half width of the two crossed quads forming the vertical column. */
    private static final float COLUMN_HALF_WIDTH = 0.09f;
    /** The decal glides to its resolved spot instead of snapping: exponential lag,
     *  time-constant in seconds. */
    private static final double SMOOTH_SECONDS = 0.035;
    /** Beyond this distance the decal snaps instead of gliding. */
    private static final double SNAP_DISTANCE = 24.0;

    /**
     * Slot index being previewed, or -1 when idle; written only by handleSlotAnimation and clear.
     */
    private static int activeSlot = -1;
    /**
     * Wall-clock start of the current preview; it drives both the staleness check and the
     * animation age.
     */
    private static long startedAtMilliseconds;
    /** The decal's currently drawn position: chases the resolved target every render
     *  frame. */
    private static @Nullable Vector3d shown;
    /**
     * Zero means no earlier frame, so the first frame after a start or clear uses a time step of
     * zero.
     */
    private static long lastFrameNanos;

    private ExplosionC3AimClient() {}

    /**
     * Mode 2 ends the preview only when it targets the slot now previewed; mode 1 starts one only
     * if that slot holds explosion_c3; any other mode is ignored.
     */
    public static void handleSlotAnimation(int slotIndex, int mode) {
        if (mode == 2) {
            if (slotIndex == activeSlot) {
                clear();
            }
            return;
        }
        if (mode != 1 || !"explosion_c3".equals(IceeMenuClientState.getActiveCombatSlot(slotIndex))) {
            return;
        }
        activeSlot = slotIndex;
        startedAtMilliseconds = System.currentTimeMillis();
        // Clearing the drawn position makes the first frame snap to the target instead of gliding
        // from the previous preview's spot.
        shown = null;
        lastFrameNanos = 0L;
    }

    public static void clear() {
        activeSlot = -1;
        startedAtMilliseconds = 0L;
        shown = null;
        lastFrameNanos = 0L;
    }

    /**
     * Uses the same slot test as onRenderWorldLast, so it is true exactly when that handler would
     * try to draw.
     */
    public static boolean isAiming() {
        return activeSlot >= 1;
    }

    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Resets the preview when a world that passes this check unloads, so no preview state
        // carries into the next world.
        if (event.getWorld() != null && event.getWorld().func_201670_d()) {
            clear();
        }
    }

    @SubscribeEvent
    public static void onRenderWorldLast(RenderWorldLastEvent event) {
        // Returns cheaply on every frame when no preview is active.
        if (activeSlot < 1) {
            return;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        ClientPlayerEntity player = minecraft.field_71439_g;
        ClientWorld world = minecraft.field_71441_e;
        // Measured before the checks below because both the staleness rule and the animation age
        // depend on it.
        long elapsedMilliseconds = System.currentTimeMillis() - startedAtMilliseconds;
        // Drop the preview once the player or world is gone, the cast went stale, or
        // the slot no longer holds this jutsu.
        if (player == null || world == null || !player.func_70089_S()
                || ExplosionC3Rules.isAimPreviewStale(elapsedMilliseconds)
                || !"explosion_c3".equals(IceeMenuClientState.getActiveCombatSlot(activeSlot))) {
            clear();
            return;
        }
        // Eye and look are interpolated with partial ticks so the aim follows the camera smoothly
        // between game ticks.
        float partialTicks = event.getPartialTicks();
        Vector3d eye = player.func_174824_e(partialTicks);
        Vector3d look = player.func_70676_i(partialTicks);
        ExplosionC3Rules.Aim aim = ExplosionC3CastHelper.resolveAim(world, player, eye, look,
                crosshairEnemy(world, player, eye, look));
        Vector3d target = new Vector3d(aim.x, aim.y, aim.z);
        long nowNanos = System.nanoTime();
        // The step is capped at 0.1 s so a stalled frame cannot jump the decal; with that cap the
        // gain is about 1 - e^(-0.1/0.035) ≈ 0.94.
        double elapsedSeconds = lastFrameNanos == 0L ? 0.0
                : Math.min(0.1, (nowNanos - lastFrameNanos) / 1_000_000_000.0);
        lastFrameNanos = nowNanos;
        Vector3d at;
        // Squared distances avoid a square root: a target more than 24 blocks away (squared 576),
        // or a missing drawn position, makes the decal snap.
        if (shown == null || shown.func_72436_e(target) > SNAP_DISTANCE * SNAP_DISTANCE) {
            at = target;
        } else {
            // Frame-rate independent easing. At 60 fps, dt ≈ 0.0167 s gives a gain of 1 -
            // e^(-0.476) ≈ 0.38, so the decal covers about 38% of the remaining gap each frame.
            double gain = 1.0 - Math.exp(-elapsedSeconds / SMOOTH_SECONDS);
            at = shown.func_178787_e(target.func_178788_d(shown).func_186678_a(gain));
        }
        shown = at;
        // One game tick is 50 ms, so 1000 ms of aiming gives an age of 20 ticks for the pulse and
        // sweep animations.
        double aimAgeTicks = elapsedMilliseconds / 50.0;
        // The translation below subtracts this camera position, which places the decal relative to
        // the camera.
        Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
        MatrixStack matrices = event.getMatrixStack();
        // Vertices are transformed by the matrix as they are added, so they keep their placement
        // after the pop in the finally block.
        IRenderTypeBuffer.Impl buffers = minecraft.func_228019_au_().func_228487_b_();
        IVertexBuilder builder = buffers.getBuffer(AimTypes.DECAL);
        // The push/pop pair sits in try/finally so an exception while drawing cannot leave the
        // shared matrix stack unbalanced.
        matrices.func_227860_a_();
        try {
            matrices.func_227861_a_(at.field_72450_a - camera.field_72450_a,
                    at.field_72448_b + DECAL_LIFT - camera.field_72448_b, at.field_72449_c - camera.field_72449_c);
            Matrix4f matrix = matrices.func_227866_c_().func_227870_a_();
            if (aim.isValid()) {
                // The column reaches from the decal to the blast's starting feet height.
                drawValid(matrix, builder, aimAgeTicks,
                        ExplosionC3Rules.startFeetY(at.field_72448_b, Double.NaN) - at.field_72448_b);
            } else {
                drawInvalid(matrix, builder, aimAgeTicks);
            }
        } finally {
            matrices.func_227865_b_();
        }
        // Ends only the DECAL batch, after the stack is restored, so the decal is drawn within
        // this frame's handler.
        buffers.func_228462_a_(AimTypes.DECAL);
    }

    /** The living, non-ally entity not owned by the player that the crosshair points at
     *  within 40 blocks, stopping at the first block hit. */
    private static @Nullable LivingEntity crosshairEnemy(ClientWorld world, ClientPlayerEntity self,
            Vector3d eye, Vector3d look) {
        // The crosshair ray reaches 40 blocks along the look vector.
        Vector3d end = eye.func_178787_e(look.func_186678_a(40.0));
        BlockRayTraceResult blockRay = world.func_217299_a(
                new RayTraceContext(eye, end,
                        RayTraceContext.BlockMode.COLLIDER,
                        RayTraceContext.FluidMode.NONE, self));
        // The end is cut back to the first block hit, so entities behind a wall are not chosen.
        if (blockRay != null && blockRay.func_216346_c() != RayTraceResult.Type.MISS) {
            end = blockRay.func_216347_e();
        }
        // The search box is the player's box stretched along the look direction by the ray's
        // length, then grown 1.5 blocks on every side.
        AxisAlignedBB searchBox = self.func_174813_aQ()
                .func_216361_a(look.func_186678_a(eye.func_72438_d(end))).func_186662_g(1.5);
        EntityRayTraceResult entityRay =
                ProjectileHelper.func_221269_a(world, self, eye, end, searchBox,
                        candidate -> isEnemyCandidate(self, candidate));
        // Returns null when nothing qualifying is hit; resolveAim receives that null in the same
        // way.
        return entityRay != null && entityRay.func_216348_a() instanceof LivingEntity
                ? (LivingEntity) entityRay.func_216348_a() : null;
    }

    /**
     * Rejects these candidates: anything not living, the player itself, entities failing the alive
     * check, armour stands, and entities failing the other two relation checks against the player.
     * Tameable entities whose ownership check against the player passes are also rejected.
     */
    private static boolean isEnemyCandidate(ClientPlayerEntity self, Entity candidate) {
        if (!(candidate instanceof LivingEntity) || candidate == self || !candidate.func_70089_S()
                || candidate.func_175149_v() || candidate instanceof ArmorStandEntity
                || self.func_184191_r(candidate) || candidate.func_184215_y(self)) {
            return false;
        }
        return !(candidate instanceof TameableEntity)
                || !((TameableEntity) candidate).func_152114_e(self);
    }

    /**
     * Layers are drawn back to front in the order below: the wide disc, the core and its rim, the
     * sweep ring, the outer rim, the crosses, the dot, the column and the arrow. Their alphas
     * swing with the shared pulse value.
     */
    private static void drawValid(Matrix4f matrix, IVertexBuilder builder, double elapsedTicks, double columnHeight) {
        float radius = 14.0f;
        float pulse = (float) ExplosionC3Rules.aimPulse(elapsedTicks);
        // Faint pulsing disc over the whole blast radius.
        ring(matrix, builder, 0.0f, radius, 255, 92, 30, 0.09f + 0.07f * pulse);
        // Inner core disc with a dark rim.
        float sprite = 4.0f;
        ring(matrix, builder, 0.0f, sprite, 214, 34, 20, 0.16f + 0.06f * pulse);
        ring(matrix, builder, sprite, sprite + 0.16f, 70, 12, 6, 0.6f);
        // Sweep ring whose radius follows the aim age, never drawn inside the core.
        float sweep = (float) ExplosionC3Rules.sweepRingRadius(elapsedTicks);
        // The inner edge is clamped to the core radius. If the sweep is 3, the inner edge becomes
        // 4 and the outer edge stays 3, so ring() returns without drawing anything.
        ring(matrix, builder, Math.max(sprite, sweep - 0.4f), sweep, 255, 196, 84, 0.45f);
        // Outer rim: dark inner line, bright pulsing band, dark outer line.
        ring(matrix, builder, radius - 0.85f, radius - 0.7f, 70, 12, 6, 0.7f);
        // Together the three rim bands span 13.15–13.3 (dark), 13.3–14 (bright) and 14–14.24
        // (dark).
        ring(matrix, builder, radius - 0.7f, radius, 255, 132, 38, 0.7f + 0.2f * pulse);
        ring(matrix, builder, radius, radius + 0.24f, 60, 10, 5, 0.85f);
        // Dark centre cross as an outline...
        bar(matrix, builder, 0.0, 1.25f, 0.2f, 60, 10, 5, 0.85f);
        bar(matrix, builder, Math.PI / 2.0, 1.25f, 0.2f, 60, 10, 5, 0.85f);
        // ...under a narrower, brighter cross.
        bar(matrix, builder, 0.0, 1.1f, 0.09f, 255, 214, 120, 0.95f);
        bar(matrix, builder, Math.PI / 2.0, 1.1f, 0.09f, 255, 214, 120, 0.95f);
        // Bright dot at the aim point.
        ring(matrix, builder, 0.0f, 0.3f, 255, 236, 170, 0.95f);
        // Vertical column, at least two blocks tall.
        column(matrix, builder, (float) Math.max(2.0, columnHeight), 255, 150, 60, 0.75f);
        // Bobbing arrow above the aim point, pointing down at it.
        float hoverHeight = 1.3f + 0.25f * pulse;
        arrow(matrix, builder, hoverHeight, 255, 196, 84, 0.9f);
    }

    /**
     * Draws a grey disc and rim with a red X of half length 14 × 0.32 = 4.48 at ±45 degrees. Each
     * red bar sits over a wider dark bar 4.6 long and 0.32 wide that shows as its outline.
     */
    private static void drawInvalid(Matrix4f matrix, IVertexBuilder builder, double elapsedTicks) {
        float radius = 14.0f;
        float pulse = (float) ExplosionC3Rules.aimPulse(elapsedTicks);
        ring(matrix, builder, 0.0f, radius, 150, 150, 150, 0.06f + 0.03f * pulse);
        ring(matrix, builder, radius - 0.6f, radius, 190, 190, 190, 0.55f);
        ring(matrix, builder, radius, radius + 0.2f, 40, 40, 40, 0.7f);
        float arm = radius * 0.32f;
        bar(matrix, builder, Math.PI / 4.0, arm + 0.12f, 0.32f, 50, 8, 6, 0.85f);
        bar(matrix, builder, -Math.PI / 4.0, arm + 0.12f, 0.32f, 50, 8, 6, 0.85f);
        bar(matrix, builder, Math.PI / 4.0, arm, 0.2f, 225, 40, 30, 0.9f);
        bar(matrix, builder, -Math.PI / 4.0, arm, 0.2f, 225, 40, 30, 0.9f);
    }

    /** Flat quad ring on the horizontal plane. */
    private static void ring(Matrix4f matrix, IVertexBuilder builder, float innerRadius, float outerRadius,
            int red, int green, int blue, float alpha) {
        // Alpha is scaled to 0..255. For example, 0.16 gives 40. A zero byte or an empty band
        // (outer not greater than inner) draws nothing.
        int alphaByte = MathHelper.func_76125_a((int) (alpha * 255.0f), 0, 255);
        if (outerRadius <= innerRadius || alphaByte == 0) {
            return;
        }
        // Each segment is a quad from the inner edge to the outer edge at angle a0 and back at a1.
        // With an inner radius of 0 the two inner vertices coincide and the quad becomes a pie
        // wedge.
        for (int segment = 0; segment < SEGMENTS; segment++) {
            double a0 = (Math.PI * 2.0) * segment / SEGMENTS;
            double a1 = (Math.PI * 2.0) * (segment + 1) / SEGMENTS;
            float c0 = (float) Math.cos(a0);
            float s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1);
            float s1 = (float) Math.sin(a1);
            builder.func_227888_a_(matrix, c0 * innerRadius, 0.0f, s0 * innerRadius).func_225586_a_(red, green, blue, alphaByte).func_181675_d();
            builder.func_227888_a_(matrix, c0 * outerRadius, 0.0f, s0 * outerRadius).func_225586_a_(red, green, blue, alphaByte).func_181675_d();
            builder.func_227888_a_(matrix, c1 * outerRadius, 0.0f, s1 * outerRadius).func_225586_a_(red, green, blue, alphaByte).func_181675_d();
            builder.func_227888_a_(matrix, c1 * innerRadius, 0.0f, s1 * innerRadius).func_225586_a_(red, green, blue, alphaByte).func_181675_d();
        }
    }

    /**
     * One flat quad bar centred on the origin and rotated by {@code yawRadians},
     * lifted slightly above the rings.
     */
    private static void bar(Matrix4f matrix, IVertexBuilder builder, double yawRadians, float halfLength,
            float halfWidth, int red, int green, int blue, float alpha) {
        int alphaByte = MathHelper.func_76125_a((int) (alpha * 255.0f), 0, 255);
        // The across vector is the along vector turned 90 degrees. At yaw 0, along is (1, 0) and
        // across is (0, 1), giving a bar running along X.
        float alongX = (float) Math.cos(yawRadians);
        float alongZ = (float) Math.sin(yawRadians);
        float acrossX = -alongZ;
        float acrossZ = alongX;
        // The bars sit 0.01 above the rings drawn in the same plane.
        float lift = 0.01f;
        builder.func_227888_a_(matrix, -alongX * halfLength - acrossX * halfWidth, lift, -alongZ * halfLength - acrossZ * halfWidth).func_225586_a_(red, green, blue, alphaByte).func_181675_d();
        builder.func_227888_a_(matrix, alongX * halfLength - acrossX * halfWidth, lift, alongZ * halfLength - acrossZ * halfWidth).func_225586_a_(red, green, blue, alphaByte).func_181675_d();
        builder.func_227888_a_(matrix, alongX * halfLength + acrossX * halfWidth, lift, alongZ * halfLength + acrossZ * halfWidth).func_225586_a_(red, green, blue, alphaByte).func_181675_d();
        builder.func_227888_a_(matrix, -alongX * halfLength + acrossX * halfWidth, lift, -alongZ * halfLength + acrossZ * halfWidth).func_225586_a_(red, green, blue, alphaByte).func_181675_d();
    }

    /** Two crossed vertical quads on the X and Z axes, fading to transparent at the
     *  top. */
    private static void column(Matrix4f m, IVertexBuilder b, float height, int r, int g, int bl, float alpha) {
        // The base vertices carry the full alpha and the top ones carry zero, which gives the fade
        // along the column.
        int a = MathHelper.func_76125_a((int) (alpha * 255.0f), 0, 255);
        float w = COLUMN_HALF_WIDTH;
        // Quad in the X/Y plane.
        b.func_227888_a_(m, -w, 0f, 0f).func_225586_a_(r, g, bl, a).func_181675_d();
        b.func_227888_a_(m, w, 0f, 0f).func_225586_a_(r, g, bl, a).func_181675_d();
        b.func_227888_a_(m, w, height, 0f).func_225586_a_(r, g, bl, 0).func_181675_d();
        b.func_227888_a_(m, -w, height, 0f).func_225586_a_(r, g, bl, 0).func_181675_d();
        // Quad in the Z/Y plane.
        b.func_227888_a_(m, 0f, 0f, -w).func_225586_a_(r, g, bl, a).func_181675_d();
        b.func_227888_a_(m, 0f, 0f, w).func_225586_a_(r, g, bl, a).func_181675_d();
        b.func_227888_a_(m, 0f, height, w).func_225586_a_(r, g, bl, 0).func_181675_d();
        b.func_227888_a_(m, 0f, height, -w).func_225586_a_(r, g, bl, 0).func_181675_d();
    }

    /** Down-pointing arrow head with its tip at height {@code aim} above the decal,
     *  built from two crossed vertical triangles. */
    private static void arrow(Matrix4f matrix, IVertexBuilder builder, float aim, int red, int green, int blue, float alpha) {
        int a = MathHelper.func_76125_a((int) (alpha * 255.0f), 0, 255);
        // The tip sits at the given height and the wide end 0.7 higher, so the arrow points down;
        // its half width at the wide end is 0.42.
        float tail = aim + 0.7f;
        float w = 0.42f;
        // Each triangle is a quad with the tip vertex repeated.
        builder.func_227888_a_(matrix, 0f, aim, 0f).func_225586_a_(red, green, blue, a).func_181675_d();
        builder.func_227888_a_(matrix, w, tail, 0f).func_225586_a_(red, green, blue, a).func_181675_d();
        builder.func_227888_a_(matrix, -w, tail, 0f).func_225586_a_(red, green, blue, a).func_181675_d();
        builder.func_227888_a_(matrix, 0f, aim, 0f).func_225586_a_(red, green, blue, a).func_181675_d();
        builder.func_227888_a_(matrix, 0f, aim, 0f).func_225586_a_(red, green, blue, a).func_181675_d();
        builder.func_227888_a_(matrix, 0f, tail, w).func_225586_a_(red, green, blue, a).func_181675_d();
        builder.func_227888_a_(matrix, 0f, tail, -w).func_225586_a_(red, green, blue, a).func_181675_d();
        builder.func_227888_a_(matrix, 0f, aim, 0f).func_225586_a_(red, green, blue, a).func_181675_d();
    }

    /**
     * Subclassing RenderType gives access to its protected static factory and state fields used to
     * build DECAL. Mode 7 is the OpenGL quads mode, which matches the four-vertex shapes emitted
     * above. The sorting flag is set for the translucent geometry.
     */
    private static final class AimTypes extends RenderType {
        /** Translucent position/colour quads for the aim decal. */
        static final RenderType DECAL = func_228633_a_(
                "iceeramen:explosion_c3_aim",
                DefaultVertexFormats.field_181706_f,
                7,
                16384,
                false,
                true,
                RenderType.State.func_228694_a_()
                        .func_228726_a_(AimTypes.field_228515_g_)
                        .func_228715_a_(AimTypes.field_228494_D_)
                        .func_228714_a_(AimTypes.field_228491_A_)
                        .func_228719_a_(AimTypes.field_228529_u_)
                        .func_228718_a_(AimTypes.field_228499_I_)
                        .func_228727_a_(AimTypes.field_228496_F_)
                        .func_228728_a_(false));

        /**
         * DECAL is built through the inherited static factory rather than through this
         * constructor, which only forwards its arguments to RenderType.
         */
        private AimTypes(String name, VertexFormat format, int mode, int size, boolean useDelegate, boolean needsSorting,
                Runnable setupTask, Runnable clearTask) {
            super(name, format, mode, size, useDelegate, needsSorting, setupTask, clearTask);
        }
    }
}
