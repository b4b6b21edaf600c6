/*
 * Turns Kamui status effects on entities into client-only visuals: darker fog, camera-facing
 * spiral discs in the world, a first-person screen swirl and camera roll. Each status has a clock
 * map keyed by entity id. An entry is created the first time a query finds the status active and
 * is removed by the next query that finds it inactive. statusTicks and emergeTicks turn those
 * clocks into animation ages. swirlTicks merges them onto one 0–100 scale, and progress and
 * windUpSpin derive the opening and rotation from it. The world pass queues quads for players and
 * vortex entities into the shared VORTEX layer through drawVortex. The overlay and camera handlers
 * read the local player's swirl age.
 */
package net.mcreator.iceeramen.client.render.obito;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.HashMap;
import java.util.Map;

import net.mcreator.iceeramen.systems.jutsu.KakashiKamuiVortexEntity;
import net.mcreator.iceeramen.systems.jutsu.KamuiArenaLayout;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.renderer.ActiveRenderInfo;
import net.minecraft.client.renderer.BufferBuilder;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Tessellator;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.Entity;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.EntityViewRenderEvent;
import net.minecraftforge.client.event.RenderGameOverlayEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side Kamui Space effects:
 *
 * <ul>
 *   <li>A dark spiral vortex disc drawn facing the camera around players whose
 *       vortex or emerge status is active, and around Kakashi's vortex entities.</li>
 *   <li>A full-screen swirl vignette in first person, synced to the same timer.</li>
 *   <li>A camera roll oscillation while the swirl runs.</li>
 *   <li>Dark fog while the camera is inside Kamui Space.</li>
 * </ul>
 *
 * Per-entity timers start when a status first becomes active and are cleared
 * when it disappears.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class KamuiSpaceClientEffects {

    /**
     * Only static event handlers and helpers live here, so the class is never instantiated.
     */
    private KamuiSpaceClientEffects() {
    }

    /**
     * Returns false for a null camera, so the fog handlers leave the event untouched; otherwise
     * the camera position is tested against the arena bounds.
     */
    private static boolean isCameraInKamui(ActiveRenderInfo active) {
        if (active == null) {
            return false;
        }

        Vector3d cameraPos = active.func_216785_c();

        return KamuiArenaLayout.isInsideArena(
                cameraPos.field_72450_a,
                cameraPos.field_72448_b,
                cameraPos.field_72449_c
        );
    }
    // ══════════════════════════════════════════════════════════════════════
    //  Fog
    // ══════════════════════════════════════════════════════════════════════

    private static final float FOG_RED = 0.010F;
    private static final float FOG_GREEN = 0.013F;
    private static final float FOG_BLUE = 0.030F;

    /**
     * Used only while the camera is inside the arena; the fog density handler applies it.
     */
    private static final float FOG_DENSITY = 0.024F;

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFogColors(
            EntityViewRenderEvent.FogColors event
    ) {
        // Colours are overwritten only inside the arena; everywhere else other handlers and
        // vanilla keep their fog colour.
        if (isCameraInKamui(event.getInfo())) {
            event.setRed(FOG_RED);
            event.setGreen(FOG_GREEN);
            event.setBlue(FOG_BLUE);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGH)
    public static void onFogDensity(
            EntityViewRenderEvent.FogDensity event
    ) {
        // Forge applies a density set on this event only when the event is cancelled, so both
        // calls are needed together.
        if (isCameraInKamui(event.getInfo())) {
            event.setDensity(FOG_DENSITY);
            event.setCanceled(true);
        }
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Shared Kamui animation clocks
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Per-entity → {startTick, baseAmplifier} for the vortex status. The
     * amplifier at first sight is used as the starting age.
     */
    private static final Map<Integer, long[]> VORTEX_CLOCK =
            new HashMap<>();
    /** Per-entity → {startTick, baseAmplifier} for the emerge status. */
    private static final Map<Integer, long[]> EMERGE_CLOCK =
            new HashMap<>();
    /** Per-entity → {startTick, baseAmplifier} for the vortex exit status. */
    private static final Map<Integer, long[]> EXIT_CLOCK =
            new HashMap<>();

    /** Emerge animation length in ticks. */
    private static final float EMERGE_TOTAL_TICKS = 40.0F;

    /** Spin removed per emerge tick while the disc closes. */
    private static final float EMERGE_SPIN_PER_TICK = 0.6F;

    private static final float FULL_VORTEX_RADIUS = 1.37F;

    /**
     * Vortex animation age in ticks, or -1 when neither the vortex nor its exit
     * status is active. The quick variant and the exit are scaled onto the
     * 100-tick range.
     */
    static float vortexTicks(
            Entity entity,
            float partialTick
    ) {

        // The vortex status is checked first. This call also drops a stale vortex clock when the
        // status has ended, before the exit status is looked at.
        float going = statusTicks(
                entity,
                "kamui_vortex",
                VORTEX_CLOCK,
                partialTick
        );

        // The quick variant runs over 75 ticks and is stretched onto 100. For example, going = 30
        // gives 40, and anything at or past 75 clamps to 100.
        if (going >= 0) {
            return StatusController.isActive(
                    entity,
                    "kamui_vortex_quick"
            )
                    ? Math.min(100.0F, going * 100.0F / 75.0F)
                    : going;
        }

        // Reached only when the vortex status is inactive. The 40-tick exit is mapped onto 100, so
        // leaving = 20 gives 50.
        float leaving = statusTicks(
                entity,
                "kamui_vortex_exit",
                EXIT_CLOCK,
                partialTick
        );

        if (leaving < 0) {
            return -1.0F;
        }

        return Math.min(
                100.0F,
                leaving * 100.0F / 40.0F
        );
    }

    /**
     * Returns the age of a status in ticks, or -1 when the entity is null or the status is
     * inactive. The clock entry stores the client tick at first sight plus the amplifier seen
     * then. Age is amplifier + elapsed ticks + partialTick. For example, amplifier 10 first seen
     * at tick 500 and queried at tick 520 with partialTick 0.5 gives 30.5.
     */
    private static float statusTicks(
            Entity entity,
            String statusId,
            Map<Integer, long[]> clocks,
            float partialTick
    ) {
        if (entity != null
                && StatusController.isActive(entity, statusId)) {
            long now = KamuiClientClock.ticks();
            long[] clock =
                    clocks.get(entity.func_145782_y());
            // A negative amplifier is clamped to 0, so the age never starts below zero.
            if (clock == null) {
                int base = Math.max(
                        0,
                        StatusController.getAmplifier(
                                entity,
                                statusId
                        )
                );
                clock = new long[]{now, base};
                clocks.put(entity.func_145782_y(), clock);
            }
            // The amplifier is read only once. Later amplifier changes while the status stays
            // active do not move the clock.
            return clock[1] + (now - clock[0]) + partialTick;
        }
        // Removing the entry here means a reapplied status starts a fresh clock, but only if some
        // query ran while it was inactive.
        if (entity != null) {
            clocks.remove(entity.func_145782_y());
        }
        return -1.0F;
    }

    /** Emerge animation age (ticks), or -1 when no emerge animation is running. */
    static float emergeTicks(
            Entity entity,
            float partialTick
    ) {

        // Same clock scheme as statusTicks, with an extra cutoff at the end of the emerge
        // animation.
        if (entity != null
                && StatusController.isActive(
                entity,
                "kamui_emerge"
        )) {

            long now =
                    KamuiClientClock.ticks();

            long[] clock =
                    EMERGE_CLOCK.get(
                            entity.func_145782_y()
                    );

            if (clock == null) {

                int base =
                        Math.max(
                                0,
                                StatusController.getAmplifier(
                                        entity,
                                        "kamui_emerge"
                                )
                        );

                clock =
                        new long[]{now, base};

                EMERGE_CLOCK.put(
                        entity.func_145782_y(),
                        clock
                );
            }

            float ticks =
                    clock[1] + (now - clock[0]) + partialTick;

            // At 40 ticks or more this returns -1. The clock is kept while the status remains, so
            // the result stays -1 until the status ends.
            return ticks < EMERGE_TOTAL_TICKS
                    ? ticks
                    : -1.0F;
        }

        // Clears the entry once the status is gone, so the next emerge restarts from its
        // amplifier.
        if (entity != null) {
            EMERGE_CLOCK.remove(entity.func_145782_y());
        }

        return -1.0F;
    }

    /**
     * Unified swirl age: the vortex age while it runs, otherwise the emerge
     * animation mapped in reverse onto the 100-tick range.
     */
    static float swirlTicks(
            Entity entity,
            float partialTick
    ) {

        // Vortex (including its exit) takes precedence; emerge is only consulted when no vortex
        // age exists.
        float vortex =
                vortexTicks(entity, partialTick);

        if (vortex >= 0) {
            return vortex;
        }

        float emerge =
                emergeTicks(entity, partialTick);

        if (emerge < 0) {
            return -1.0F;
        }

        // Emerge runs the swirl backwards: emerge 10 of 40 gives remaining 0.75, so the swirl age
        // is 75, falling to 0 at the end.
        float remaining =
                1.0F - emerge / EMERGE_TOTAL_TICKS;

        return remaining * 100.0F;
    }

    /**
     * Clamps an age to 0..1 over 100 ticks: 50 gives 0.5, 150 gives 1 and negative ages give 0.
     */
    static float progress(float swirlTicks) {
        return Math.max(
                0.0F,
                Math.min(
                        1.0F,
                        swirlTicks
                                / 100.0F
                )
        );
    }

    /**
     * Clocks are keyed by entity id, which a new world can reuse, so all three maps are emptied on
     * unload.
     */
    @SubscribeEvent
    public static void onWorldUnload(
            WorldEvent.Unload event
    ) {

        // Only unloads of a world that passes this check clear the maps; other unloads return
        // early.
        if (event.getWorld() == null
                || !event.getWorld().func_201670_d()) {
            return;
        }

        VORTEX_CLOCK.clear();
        EMERGE_CLOCK.clear();
        EXIT_CLOCK.clear();
    }

    // ══════════════════════════════════════════════════════════════════════
    //  World vortex rendering
    // ══════════════════════════════════════════════════════════════════════

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderWorldLast(
            RenderWorldLastEvent event
    ) {
        // Runs after the world is drawn and queues every disc of the frame into a single layer
        // buffer.
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null) {
            return;
        }

        float partialTick = event.getPartialTicks();

        Vector3d camera =
                mc.field_71460_t.func_215316_n().func_216785_c();

        MatrixStack ms = event.getMatrixStack();

        // Discs go into the shared buffer source, so the layer must be ended explicitly at the
        // bottom of this handler.
        IRenderTypeBuffer.Impl buffers =
                mc.func_228019_au_().func_228487_b_();

        RenderType layer = KamuiVortexRenderType.VORTEX;

        // Tracks whether any disc was queued; the layer is only ended when this is true.
        boolean drew = false;

        for (AbstractClientPlayerEntity player : mc.field_71441_e.func_217369_A()) {
            // The local player in first person sees the HUD vignette instead.
            if (player.func_82150_aj()
                    || (player == mc.field_71439_g
                    && mc.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON)) {
                continue;
            }

            // A running vortex wins; emerge is evaluated only when there is no vortex age, which
            // also lets emergeTicks clean up its clock.
            float windUp =
                    vortexTicks(player, partialTick);
            float emerge = windUp >= 0
                    ? -1.0F
                    : emergeTicks(player, partialTick);

            float p;
            float spin;
            float opacity;

            if (windUp >= 0) {
                p = progress(windUp);
                spin = windUpSpin(windUp);
                opacity = 1.0F;
            } else if (emerge >= 0) {
                // During emerge the disc stays fully open (p = 1) while the spin unwinds. The spin
                // starts from windUpSpin(100) = 42 and drops 0.6 per tick, so emerge 20 gives 30.
                float e = emerge / EMERGE_TOTAL_TICKS;
                p = 1.0F;
                // Unwind from the fully opened spin while fading out late.
                spin = windUpSpin(100.0F)
                        - emerge * EMERGE_SPIN_PER_TICK;
                // The fade starts at 45% of the emerge. At e = 0.5, smoothstep gives about 0.023,
                // so opacity is about 0.977; it reaches 0 at e = 1.
                opacity = 1.0F - smoothstep(0.45F, 1.0F, e);
            } else {
                continue;
            }

            // The disc centre starts at the eye position interpolated for this frame.
            Vector3d eye = player.func_174824_e(partialTick);
            Vector3d toCamera = camera.func_178788_d(eye);
            double distance = toCamera.func_72433_c();

            // Pull the disc slightly toward the camera so it sits in front of the head.
            Vector3d center = distance > 1.2
                    ? eye.func_178787_e(toCamera.func_186678_a(0.8 / distance))
                    : eye;

            // Each disc is pushed and popped so its translation and rotation do not leak into the
            // next entity.
            ms.func_227860_a_();
            ms.func_227861_a_(
                    center.field_72450_a - camera.field_72450_a,
                    center.field_72448_b - camera.field_72448_b,
                    center.field_72449_c - camera.field_72449_c
            );
            // Rotates by the camera orientation so the disc lies in the local xy plane facing the
            // viewer.
            ms.func_227863_a_(mc.func_175598_ae().func_229098_b_());
            // Player discs pass the status-derived progress directly as the opening value.
            drawVortex(ms, buffers.getBuffer(layer), p, spin, opacity);
            ms.func_227865_b_();

            drew = true;
        }

        // Vortex entities are drawn in the same layer after the players.
        for (Entity entity : mc.field_71441_e.func_217416_b()) {
            if (entity instanceof KakashiKamuiVortexEntity
                    && drawKakashiVortex(ms, buffers, layer,
                    (KakashiKamuiVortexEntity) entity, camera, partialTick)) {
                drew = true;
            }
        }

        // Ending the layer submits every queued quad in one draw.
        if (drew) {
            buffers.func_228462_a_(layer);
        }
    }

    /**
     * Returns true only when a disc was actually queued. It skips fully closed vortices and those
     * closer than 2.6 blocks.
     */
    private static boolean drawKakashiVortex(
            MatrixStack ms,
            IRenderTypeBuffer.Impl buffers,
            RenderType layer,
            KakashiKamuiVortexEntity vortex,
            Vector3d camera,
            float partialTick
    ) {
        // A value of zero or less means the vortex is closed and nothing is drawn.
        float open = vortex.openness(partialTick);
        if (open <= 0.0F) {
            return false;
        }

        Vector3d center = KakashiVortexAim.center(vortex, partialTick);
        Vector3d toCamera = camera.func_178788_d(center);
        double distance = toCamera.func_72433_c();
        // Below 2.6 blocks the disc is not drawn at all.
        if (distance < 2.6) {
            return false;
        }

        // Draw closer to the camera and scale down so the apparent size stays the same.
        double pull = Math.max(0.0, Math.min(3.9000000000000004, distance - 1.0));
        // pull is clamped between 0 and the fixed cap. At distance 10, pull is the full cap, and
        // the scale is 1.8978 * 6.1 / 10, about 1.158. At distance 2.6, pull is 1.6 and the scale
        // is about 0.73.
        Vector3d drawAt = center.func_178787_e(toCamera.func_186678_a(pull / distance));
        float scale = (float) (1.897810212372654 * (distance - pull) / distance);

        ms.func_227860_a_();
        ms.func_227861_a_(
                drawAt.field_72450_a - camera.field_72450_a,
                drawAt.field_72448_b - camera.field_72448_b,
                drawAt.field_72449_c - camera.field_72449_c
        );
        ms.func_227863_a_(Minecraft.func_71410_x().func_175598_ae().func_229098_b_());
        ms.func_227862_a_(scale, scale, scale);

        // The size is passed to drawVortex as its opening progress. For example, growth 1 at
        // openness 0.5 gives 0.675.
        float size =
                vortex.growth(partialTick) * (0.35F + 0.65F * open);

        // The spin comes from the entity's own age rather than a status clock; openness also
        // scales the overall opacity.
        drawVortex(ms, buffers.getBuffer(layer), size,
                windUpSpin(vortex.age(partialTick)), open);
        ms.func_227865_b_();
        return true;
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Shared face-on vortex hole drawing
    // ══════════════════════════════════════════════════════════════════════

    /** Alpha of the disc core. */
    private static final float DISC_OUTER_ALPHA = 0.97F;

    /**
     * Rings whose radial fraction is at or below this value stay at the full core alpha.
     */
    private static final float DISC_ALPHA_KNEE = 0.12F;

    /**
     * Packed light value giving full block and sky light, so the disc ignores world lighting.
     */
    private static final int FULL_BRIGHT = 0xF000F0;

    private static final float TWO_PI =
            (float)(Math.PI * 2.0);

    /**
     * The spin angle in radians grows faster as progress rises. Age 50 gives 50 * (0.10 + 0.16) =
     * 13; age 100 gives 42.
     */
    static float windUpSpin(float swirlTicks) {
        float p = progress(swirlTicks);

        // Spin rate rises with progress.
        return swirlTicks * (0.10F + 0.32F * p);
    }

    /** GLSL-style smoothstep. */
    static float smoothstep(
            float edge0,
            float edge1,
            float x
    ) {
        // Clamps the normalised position to 0..1 before the cubic, so inputs below edge0 give 0
        // and inputs above edge1 give 1.
        float t = Math.max(
                0.0F,
                Math.min(
                        1.0F,
                        (x - edge0)
                                / (edge1 - edge0)
                )
        );
        return t * t * (3.0F - 2.0F * t);
    }

    /**
     * Draws a dark disc of concentric rings with three spiral arms on top.
     * {@code p} is the opening progress (0..1), {@code spin} rotates the arms
     * and {@code overall} scales the opacity.
     */
    static void drawVortex(
            MatrixStack ms,
            IVertexBuilder buffer,
            float p,
            float spin,
            float overall
    ) {

        // Ease-out cubic opening.
        float ease =
                1.0F - (1.0F - p) * (1.0F - p) * (1.0F - p);

        // The radius grows from 0.12 at p = 0 to 1.37 at p = 1. For p = 0.5, ease is 0.875, giving
        // a radius of about 1.214.
        float radius =
                0.12F + 1.25F * ease;

        Matrix4f pose =
                ms.func_227866_c_().func_227870_a_();

        Matrix3f normal =
                ms.func_227866_c_().func_227872_b_();

        // A closed disc still shows at 45% alpha; overall multiplies everything, and each vertex
        // alpha is clamped later in raw.
        float alpha =
                (0.45F + 0.55F * p) * overall;

        // 7 rings of 40 segments give 280 quads for the disc.
        int rings = 7;
        int seg = 40;

        for (int ring = 0; ring < rings; ring++) {
            float a0 = (float) ring / rings;
            float a1 = (float) (ring + 1) / rings;

            float r0 = radius * a0;
            float r1 = radius * a1;

            float c0 =
                    discAlpha(a0) * alpha;
            float c1 =
                    discAlpha(a1) * alpha;

            for (int s = 0; s < seg; s++) {
                float t0 =
                        TWO_PI * s / seg;
                float t1 =
                        TWO_PI * (s + 1) / seg;

                // The four corners go inner–outer–outer–inner, so each quad is wound consistently.
                // Inner corners take c0 and outer corners take c1, which makes the alpha fade
                // across each ring.
                vertex(buffer, pose, normal,
                        r0, t0, 0.010F, 0.010F, 0.020F, c0);
                vertex(buffer, pose, normal,
                        r1, t0, 0.010F, 0.010F, 0.020F, c1);
                vertex(buffer, pose, normal,
                        r1, t1, 0.010F, 0.010F, 0.020F, c1);
                vertex(buffer, pose, normal,
                        r0, t1, 0.010F, 0.010F, 0.020F, c0);
            }
        }

        // Three arms, each a wide black ribbon with a thin pale ribbon beside it.
        for (int arm = 0; arm < 3; arm++) {
            // The three arms are 120 degrees apart and rotate together by spin.
            float base =
                    TWO_PI * arm / 3.0F + spin;

            // The black ribbon uses the full disc alpha, so it shows even when the disc is closed.
            spiralArm(buffer, pose, normal,
                    radius, base,
                    0.060F, 0.0F, 0.0F, 0.0F,
                    0.90F * alpha);

            // The pale ribbon trails 0.22 rad behind and is scaled by p, so it is invisible at p =
            // 0.
            spiralArm(buffer, pose, normal,
                    radius, base + 0.22F,
                    0.022F,
                    0.52F, 0.58F, 0.68F,
                    0.38F * p * overall);
        }
    }

    /**
     * Radial opacity: solid up to the knee, then a smoothstep fade to
     * transparent at the rim.
     */
    private static float discAlpha(float fraction) {
        // The fade starts at the knee. For example, at fraction 0.56, t = 0.5 and smooth = 0.5,
        // giving 0.97 * 0.5 * 0.85, about 0.412; at fraction 1 the result is 0.
        if (fraction <= DISC_ALPHA_KNEE) {
            return DISC_OUTER_ALPHA;
        }

        float t =
                (fraction - DISC_ALPHA_KNEE)
                        / (1.0F - DISC_ALPHA_KNEE);

        float smooth = t * t * (3.0F - 2.0F * t);
        return DISC_OUTER_ALPHA
                * (1.0F - smooth)
                * 0.85F;
    }

    /** One spiral arm: a ribbon following an Archimedean spiral. */
    private static void spiralArm(
            IVertexBuilder buffer,
            Matrix4f pose,
            Matrix3f normal,
            float radius,
            float baseAngle,
            float halfWidth,
            float cr,
            float cg,
            float cb,
            float alphaScale
    ) {

        // 29 samples along the spiral give 28 ribbon quads.
        int steps = 28;

        float px = 0, py = 0, pnx = 0, pny = 0,
                palpha = 0;

        for (int i = 0; i <= steps; i++) {
            // u runs from 0.06 to 1, so the arm starts just off the centre and ends at the rim.
            float u =
                    0.06F + 0.94F * i / steps;

            // Over the full range of u the angle advances 2.6π, which is 1.3 turns. Between u =
            // 0.06 and u = 1 it sweeps about 1.22 turns.
            float angle =
                    baseAngle
                            + u
                            * 2.6F
                            * 3.1415927F;

            // The radius grows linearly with u, which makes this an Archimedean spiral.
            float r =
                    radius * u;

            float x =
                    (float) Math.cos(angle) * r;
            float y =
                    (float) Math.sin(angle) * r;

            // Tangent direction (derivative of the spiral curve).
            float tx =
                    -(float) Math.sin(angle) * r
                            * 2.6F * 3.1415927F
                            + (float) Math.cos(angle)
                            * radius;
            float ty =
                    (float) Math.cos(angle) * r
                            * 2.6F * 3.1415927F
                            + (float) Math.sin(angle)
                            * radius;

            float tlen =
                    (float) Math.sqrt(tx * tx + ty * ty);

            // Ribbon widens toward the tip and thins at the start.
            float w =
                    radius * halfWidth
                            * (0.25F + u);

            // The normal is the tangent turned 90 degrees and scaled to the half width. A
            // near-zero tangent collapses the ribbon to a line instead of dividing by zero.
            float nx = tlen < 1.0e-5F
                    ? 0.0F
                    : -ty / tlen * w;
            float ny = tlen < 1.0E-5F
                    ? 0.0F
                    : tx / tlen * w;

            // Bright at the inner end, fading toward the outer tip.
            float alpha =
                    alphaScale * (1.0F - 0.55F * u);

            // The first sample only records the cross-section; each later sample closes a quad
            // between the previous and current edges.
            if (i > 0) {
                raw(buffer, pose, normal,
                        px - pnx, py - pny, cr, cg, cb, palpha);
                raw(buffer, pose, normal,
                        px + pnx, py + pny, cr, cg, cb, palpha);
                raw(buffer, pose, normal,
                        x + nx, y + ny, cr, cg, cb, alpha);
                raw(buffer, pose, normal,
                        x - nx, y - ny, cr, cg, cb, alpha);
            }

            // The current cross-section is carried forward as the start of the next quad.
            px = x;
            py = y;
            pnx = nx;
            pny = ny;
            palpha = alpha;
        }
    }

    /**
     * Converts polar coordinates to a point in the disc plane and writes it through raw.
     */
    private static void vertex(
            IVertexBuilder buffer,
            Matrix4f pose,
            Matrix3f normal,
            float radius,
            float angle,
            float r,
            float g,
            float b,
            float alpha
    ) {

        raw(buffer, pose, normal,
                (float) Math.cos(angle) * radius,
                (float) Math.sin(angle) * radius,
                r, g, b, alpha);
    }

    /**
     * Writes one vertex in the local z = 0 plane. The elements are set in the order the layer's
     * vertex format expects: position, colour, texture, overlay, light, normal, then end.
     */
    private static void raw(
            IVertexBuilder buffer,
            Matrix4f pose,
            Matrix3f normal,
            float x,
            float y,
            float r,
            float g,
            float b,
            float alpha
    ) {

        // Alpha is clamped to 0..1 here, so callers may pass any product. The UV 0.5, 0.5 samples
        // the flat white texture, so the vertex colour shows as given.
        buffer.func_227888_a_(pose, x, y, 0.0F)
                .func_227885_a_(r, g, b, Math.max(0.0F, Math.min(1.0F, alpha)))
                .func_225583_a_(0.5F, 0.5F)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(FULL_BRIGHT)
                .func_227887_a_(normal, 0.0F, 0.0F, 1.0F)
                .func_181675_d();
    }

    // ══════════════════════════════════════════════════════════════════════
    //  First-person screen vignette (swirl HUD mask)
    // ══════════════════════════════════════════════════════════════════════

    @SubscribeEvent
    public static void onRenderOverlay(
            RenderGameOverlayEvent.Pre event
    ) {
        // Only the ALL element is handled, so the vignette is drawn once per frame and not once
        // per HUD part.
        if (event.getType() != RenderGameOverlayEvent.ElementType.ALL) {
            return;
        }

        Minecraft mc = Minecraft.func_71410_x();
        // In third person the world disc is drawn instead, so the vignette is limited to first
        // person.
        if (mc.field_71439_g == null
                || mc.field_71474_y.func_243230_g()
                != PointOfView.FIRST_PERSON) {
            return;
        }

        // The same unified timer drives the first-person vignette and the
        // third-person disc.
        float ticks =
                swirlTicks(
                        mc.field_71439_g,
                        event.getPartialTicks()
                );
        if (ticks < 0) {
            return;
        }

        // The vignette uses progress twice: p sets the spin rate, and its smoothstep sets the
        // radius and darkness.
        float p =
                progress(ticks);

        // Same cubic as smoothstep(0, 1, p), since p is already clamped.
        float smooth =
                p * p * (3.0F - 2.0F * p);

        float w =
                event.getWindow().func_198107_o();
        float h =
                event.getWindow().func_198087_p();

        float cx =
                w / 2.0F;
        float cy =
                h / 2.0F;

        // Slightly beyond the screen corners so no circular edge shows.
        float maxR =
                (float) Math.sqrt(cx * cx + cy * cy)
                        * 1.08F;

        // The clear centre shrinks as progress rises, down to 28% of maxR.
        float effectRadius =
                maxR * (1.0F - 0.72F * smooth);

        // Slower than the world disc spin: age 50 at p = 0.5 gives 50 * 0.15 = 7.5 rad.
        float spin =
                ticks
                        * (0.06F + 0.18F * p);

        Matrix4f pose =
                event.getMatrixStack()
                        .func_227866_c_()
                        .func_227870_a_();

        // Texturing is off because the vertices carry only position and colour; blending lets the
        // alpha show through.
        RenderSystem.disableTexture();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();

        BufferBuilder buffer =
                Tessellator.func_178181_a().func_178180_c();

        // Mode 7 is quads, and the format has only position and colour, which is what hud writes.
        buffer.func_181668_a(
                7,
                DefaultVertexFormats.field_181706_f
        );

        // Six rings of 64 segments cover the area from the clear centre out to maxR. For example,
        // on a 427x240 scaled window, maxR is about 264.5, and at full progress the clear centre
        // is about 74.
        int segments = 64;
        int bands = 6;
        for (int band = 0; band < bands; band++) {
            float u0 = (float) band / bands;
            float u1 = (float) (band + 1) / bands;
            // Band radii interpolate from effectRadius to maxR, so the bands shrink inward as
            // progress rises.
            float r0 = effectRadius + (maxR - effectRadius) * u0;
            float r1 = effectRadius + (maxR - effectRadius) * u1;
            for (int s = 0; s < segments; s++) {
                float a0 = TWO_PI * s / segments;
                float a1 = TWO_PI * (s + 1) / segments;
                float d0 = vignetteAlpha(u0, a0, spin, smooth);
                float d1 = vignetteAlpha(u1, a0, spin, smooth);
                float d2 = vignetteAlpha(u1, a1, spin, smooth);
                float d3 = vignetteAlpha(u0, a1, spin, smooth);
                // The angle offset spin * (1 - u) is largest on the inner edge and zero at the
                // rim, which twists the bands into a swirl. The alpha is taken at the untwisted
                // angle.
                hud(buffer, pose, cx, cy, r0, a0 + spin * (1.0F - u0), d0);
                hud(buffer, pose, cx, cy, r1, a0 + spin * (1.0F - u1), d1);
                hud(buffer, pose, cx, cy, r1, a1 + spin * (1.0F - u1), d2);
                hud(buffer, pose, cx, cy, r0, a1 + spin * (1.0F - u0), d3);
            }
        }

        // Submits the quads right away, before the render state below is restored.
        Tessellator.func_178181_a().func_78381_a();

        // Restores the texture and blend state this handler changed, so later HUD drawing is
        // unaffected.
        RenderSystem.enableTexture();
        RenderSystem.disableBlend();
    }

    /** Vignette band alpha, darker outward and modulated by three rotating lanes. */
    private static float vignetteAlpha(
            float radius,
            float angle,
            float spin,
            float progress
    ) {
        // The radius here is the band fraction 0..1, not a screen distance. This cosine makes
        // three bright lanes that drift with spin and bend outward with radius.
        float clockwise =
                0.5F
                        + 0.5F
                        * (float) Math.cos(
                        3.0F * (angle - spin)
                                + radius * 5.0F
                );
        // Alpha is zero at progress 0 and capped at 0.94. At full progress on the outer edge of a
        // lane it reaches the cap. At the inner edge between lanes it is 0.25 * 0.55, about 0.14.
        return Math.min(
                0.94F,
                progress
                        * (0.25F + 0.75F * radius)
                        * (0.55F + 0.45F * clockwise)
        );
    }

    private static void hud(
            BufferBuilder buffer,
            Matrix4f pose,
            float cx,
            float cy,
            float radius,
            float angle,
            float alpha
    ) {

        // Places the vertex on a circle around the screen centre with a near-black colour; only
        // the alpha varies.
        buffer.func_227888_a_(pose,
                        cx + (float) Math.cos(angle) * radius,
                        cy + (float) Math.sin(angle) * radius,
                        0.0F)
                .func_227885_a_(0.0F, 0.0F, 0.010F, alpha)
                .func_181675_d();
    }

    // ══════════════════════════════════════════════════════════════════════
    //  Camera roll
    // ══════════════════════════════════════════════════════════════════════

    /**
     * Adds a roll oscillation of up to 3.5°, scaled by the swirl progress.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onCameraSetup(
            EntityViewRenderEvent.CameraSetup event
    ) {
        // Unlike the vignette, the roll is applied in every camera perspective.
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71439_g == null) {
            return;
        }

        // The same local-player swirl age drives the vignette, so roll and swirl stay in step.
        float ticks =
                swirlTicks(
                        mc.field_71439_g,
                        (float) event.getRenderPartialTicks()
                );
        if (ticks < 0) {
            return;
        }

        float p =
                progress(ticks);

        // A sine with a period of about 37 ticks. Its amplitude scales with progress up to 3.5
        // degrees: at age 50 and p = 0.5, it is about 1.40 degrees.
        float roll =
                (float) Math.sin(ticks * 0.17F) * 3.5F * p;

        // Adds to the existing roll, so roll changes from other handlers are kept.
        event.setRoll(event.getRoll() + roll);
    }
}
