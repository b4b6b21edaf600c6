/*
 * Draws a screen-wide distortion pass, once per frame, for every active Kamui effect near the
 * camera. The world-render hook first gathers lenses in collectLenses. That step fades per-player
 * Envelope levels, turns world positions into screen coordinates through project, sorts the
 * results and keeps the nearest MAX_LENSES. applyUniforms then writes them into the lens shader,
 * and the lens and blit passes run. GPU objects are built lazily and shared in static fields. A
 * resource reload, a window resize, a world unload or any render failure releases them, and they
 * are rebuilt on a later frame.
 */
package net.mcreator.iceeramen.client.render.obito;

import com.mojang.blaze3d.systems.RenderSystem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.mcreator.iceeramen.IceeramenMod;
import net.mcreator.iceeramen.systems.jutsu.KakashiKamuiVortexEntity;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.player.AbstractClientPlayerEntity;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.client.shader.Framebuffer;
import net.minecraft.client.shader.Shader;
import net.minecraft.client.shader.ShaderDefault;
import net.minecraft.entity.Entity;
import net.minecraft.resources.IReloadableResourceManager;
import net.minecraft.resources.IResourceManager;
import net.minecraft.resources.IResourceManagerReloadListener;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector4f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders a fullscreen distortion pass for active Kamui effects.
 *
 * <p>Up to four lenses are collected each frame from phasing players, Kamui
 * vortices, space emergence and Kakashi's vortex entities, projected to screen
 * space, and handed to the lens shader together with the camera depth.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class KamuiLensRenderer {

    private KamuiLensRenderer() {}

    private static final String LENS_PROGRAM = "iceeramen:kamui_lens";
    private static final String BLIT_PROGRAM = "minecraft:blit";

    /**
     * Matches the uniform slots Lens0..Lens3 and LensInfo0..LensInfo3 that applyUniforms fills, so
     * raising it needs matching shader uniforms.
     */
    private static final int MAX_LENSES = 4;
    private static final int LINEAR_FILTER = 9729;
    private static final int DEFAULT_TEXTURE_UNIT = 33984;

    /** Distance (96 blocks) beyond which distortion effects are hidden. */
    private static final double MAX_DISTANCE_SQ = 9216.0D;

    /** Ticks to grow / close a lens. */
    static final float PHASE_FADE_IN_TICKS = 6f;
    /**
     * Fade times are in ticks; approach divides the elapsed ticks by them, so closing takes longer
     * than opening for both kinds.
     */
    static final float PHASE_FADE_OUT_TICKS = 16f;
    static final float VORTEX_FADE_IN_TICKS = 10f;
    static final float VORTEX_FADE_OUT_TICKS = 12f;

    /**
     * Kinds reach the shader as a float in the first component of LensInfo; unused slots send 0,
     * the same value as KIND_PHASED, but with zero strength.
     */
    static final int KIND_PHASED = 0;
    static final int KIND_VORTEX = 1;
    static final int KIND_FIRST_PERSON = 2;
    /** Space emergence lens. */
    static final int KIND_EMERGE = 3;

    // --- per-player envelopes ----------------------------------------------

    static final class Envelope {
        /**
         * phased and vortex are fade levels kept in 0..1 by approach; they are not the raw active
         * flags.
         */
        float phased;
        float vortex;
        /**
         * NaN marks an envelope never advanced, so its first advance uses a zero step instead of a
         * jump from tick 0.
         */
        double lastTick = Double.NaN;
        /**
         * Values remembered from the last cast frame, so a vortex that stops being cast can keep
         * fading out at the same place and size.
         */
        Vector3d vortexCenter;
        double vortexRadius;
        float vortexStrength;
        float vortexSuction;
        boolean vortexFirstPerson;

        void advance(double nowTick, boolean phasedActive, boolean vortexActive) {
            // The step is clamped to 0..5 ticks; for example lastTick 100 and nowTick 103.5 give
            // dt 3.5, while a pause of 40 ticks still counts as 5, so a stalled envelope cannot
            // snap shut.
            float dt = Double.isNaN(lastTick) ? 0f
                    : (float) Math.max(0.0D, Math.min(5.0D, nowTick - lastTick));
            lastTick = nowTick;
            phased = approach(phased, phasedActive, dt, PHASE_FADE_IN_TICKS, PHASE_FADE_OUT_TICKS);
            vortex = approach(vortex, vortexActive, dt, VORTEX_FADE_IN_TICKS, VORTEX_FADE_OUT_TICKS);
        }

        /**
         * Both levels at zero means no lens can come from this envelope, which lets the callers
         * drop it from ENVELOPES.
         */
        boolean isIdle() {
            return phased <= 0f && vortex <= 0f;
        }
    }

    /**
     * Keyed by entity id, so fading survives between frames and continues for players no longer in
     * the rendered set; cleared on client world unload.
     */
    private static final Map<Integer, Envelope> ENVELOPES = new HashMap<>();

    // --- GPU resources -------------------------------------------------------

    private static Framebuffer swap;
    private static Framebuffer depthSave;
    private static Shader lensPass;
    private static Shader blitPass;
    private static int width = -1;
    private static int height = -1;

    private static IResourceManager reloadManager;
    /**
     * volatile because the reload listener writes it and the frame hook reads and clears it.
     */
    private static volatile boolean reloadPending;
    /**
     * Set after any exception during the pass; it stays set until a reload, so a broken shader is
     * not retried every frame.
     */
    private static boolean unavailableUntilReload;
    private static boolean failureLogged;

    /**
     * u and v are screen coordinates in 0..1, with 0.5,0.5 the centre; radius is measured in v
     * units; viewDistance is used only for sorting and is sent as a uniform.
     */
    static final class Lens {
        final float u;
        final float v;
        final float radius;
        final float strength;
        final int kind;
        final float viewDistance;
        final float phase;
        /**
         * Not final because callers set suction after construction, and only for vortex and
         * emergence lenses.
         */
        float suction;

        Lens(float u, float v, float radius, float strength, int kind, float viewDistance, float phase) {
            this.u = u;
            this.v = v;
            this.radius = radius;
            this.strength = strength;
            this.kind = kind;
            this.viewDistance = viewDistance;
            this.phase = phase;
        }
    }

    // --- frame driver -------------------------------------------------------

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onRenderWorldLast(RenderWorldLastEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        // Called every frame but adds a listener only when the resource manager instance changes.
        registerReloadListener(mc);
        // A reload frees the old shaders and clears both failure flags, so a failed pass gets one
        // new try with the reloaded resources.
        if (reloadPending) {
            release();
            reloadPending = false;
            unavailableUntilReload = false;
            failureLogged = false;
        }
        if (unavailableUntilReload || mc.field_71441_e == null || mc.field_71439_g == null) return;

        List<Lens> lenses = collectLenses(mc, event);
        // With no lenses the frame returns before any GPU work, and resources are neither built
        // nor touched.
        if (lenses.isEmpty()) return;

        try {
            ensureResources(mc);
            mc.func_228019_au_().func_228487_b_().func_228461_a_();
            applyUniforms(lenses, event.getProjectionMatrix(), mc, event.getPartialTicks());

            // Blending, depth and alpha testing are switched off so the fullscreen passes
            // overwrite every pixel; restoreRenderState switches them back.
            RenderSystem.colorMask(true, true, true, true);
            RenderSystem.disableBlend();
            RenderSystem.disableDepthTest();
            RenderSystem.disableAlphaTest();
            RenderSystem.enableTexture();

            lensPass.func_148042_a(event.getPartialTicks());
            Framebuffer main = mc.func_147110_a();
            // The state of main is copied into depthSave before the blit and copied back after it,
            // so the blit does not lose it; depthSave is the only target created with its depth
            // flag set.
            depthSave.func_237506_a_(main);
            blitPass.func_148042_a(event.getPartialTicks());
            main.func_237506_a_(depthSave);
        } catch (Exception e) {
            // Any exception disables the effect until the next reload, logs only the first
            // failure, and frees the resources so the next build starts clean.
            unavailableUntilReload = true;
            if (!failureLogged) {
                failureLogged = true;
                IceeramenMod.LOGGER.error("Kamui lens distortion was disabled until the next resource reload.", e);
            }
            release();
        } finally {
            // Runs on success, failure and every path in between, so the rest of the frame always
            // starts from the same render state.
            restoreRenderState(mc);
        }
    }

    /** Release render-thread resources when the client world unloads. */
    @SubscribeEvent
    public static void onWorldUnload(WorldEvent.Unload event) {
        // Envelopes are cleared so entity ids from the old world carry no fade state into the next
        // one.
        if (event.getWorld() == null || !event.getWorld().func_201670_d()) return;
        ENVELOPES.clear();
        // GPU objects must be freed on the render thread, so from any other thread the release is
        // queued there instead.
        if (RenderSystem.isOnRenderThread()) release();
        else RenderSystem.recordRenderCall(KamuiLensRenderer::release);
    }

    // --- lens set -----------------------------------------------------------

    static List<Lens> collectLenses(Minecraft mc, RenderWorldLastEvent event) {
        List<Lens> lenses = new ArrayList<>();
        float pt = event.getPartialTicks();
        Vector3d cam = mc.field_71460_t.func_215316_n().func_216785_c();
        Matrix4f view = event.getMatrixStack().func_227866_c_().func_227870_a_();
        Matrix4f proj = event.getProjectionMatrix();
        // Only a first-person view lets the camera entity's own effects use screen-centred lenses.
        boolean fp = mc.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
        float time = (mc.field_71439_g.field_70173_aa + pt) / 20.0F;
        // A fractional tick count, so Envelope steps stay smooth between whole ticks.
        double nowTick = KamuiClientClock.ticks() + pt;

        Set<Integer> seen = new HashSet<>();
        for (AbstractClientPlayerEntity player : mc.field_71441_e.func_217369_A()) {
            boolean phased = StatusController.isActive(player, "kamui_phasing");
            float casting = KamuiSpaceClientEffects.vortexTicks(player, pt);
            boolean vortex = casting >= 0f;
            float emerging = KamuiSpaceClientEffects.emergeTicks(player, pt);
            if (emerging >= 0f) {
                addEmergeLens(lenses, mc, player, emerging, pt, fp, cam, view, proj);
                // Drop the local player's cast vortex so it does not overlap
                // the emergence lens.
                Envelope swallow = ENVELOPES.get(player.func_145782_y());
                if (swallow != null && player == mc.field_71439_g) swallow.vortex = 0f;
            }
            Envelope env = ENVELOPES.get(player.func_145782_y());

            if (env == null) {
                // Envelopes are created only when an effect is active, so idle players never enter
                // the map.
                if (!phased && !vortex) continue;
                env = new Envelope();
                ENVELOPES.put(player.func_145782_y(), env);
            }
            seen.add(player.func_145782_y());
            env.advance(nowTick, phased, vortex);
            // A fixed per-entity phase, so lenses of different players pulse out of step; for
            // example id 20 gives 740 % 628 = 112, or 1.12.
            float phase = (player.func_145782_y() * 37 % 628) / 100.0F;
            // True when this player is the camera entity and the view is first person.
            boolean own = fp && player == mc.func_175606_aa();

            if (vortex) {
                // Refresh the remembered vortex while it is being cast.
                float p = KamuiSpaceClientEffects.progress(casting);
                env.vortexFirstPerson = own;
                if (own) {
                    // First person: the lens sits at the screen centre and
                    // widens as the cast progresses.
                    env.vortexRadius = 0.25D + (1.50D - 0.75D) * p;
                    env.vortexStrength = 0.8F * windUpTwist(p);
                    env.vortexSuction = 0.6F * windUpSuction(p);
                } else {
                    // Ease-out cubic: p 0.5 gives 0.875, so the radius 0.45 + 1.75 * 0.875 is
                    // about 1.98 blocks and most growth happens early in the cast.
                    float ease = 1f - (1f - p) * (1f - p) * (1f - p);
                    env.vortexCenter = player.func_174824_e(pt);
                    env.vortexRadius = 0.45D + 1.75D * ease;
                    env.vortexStrength = windUpTwist(p);
                    env.vortexSuction = windUpSuction(p);
                }
            }
            // Called even when not casting, so a finished vortex keeps fading out with its
            // remembered values until env.vortex reaches zero.
            addVortexLens(lenses, env, own, phase, cam, view, proj);

            if (env.phased > 0f) {
                float level = smooth(env.phased);
                if (own) {
                    // First person: the distortion spans the whole view and
                    // sits just in front of the camera.
                    lenses.add(new Lens(0.5F, 0.5F, 1.25F, level, KIND_FIRST_PERSON, 0.0F, phase));
                } else if (!player.func_82150_aj()
                        && player.func_70092_e(cam.field_72450_a, cam.field_72448_b, cam.field_72449_c) <= MAX_DISTANCE_SQ) {
                    // Position is blended between the previous and current tick by pt, which keeps
                    // the lens from stepping once per tick.
                    double x = player.field_70142_S + (player.func_226277_ct_() - player.field_70142_S) * pt;
                    double y = player.field_70137_T + (player.func_226278_cu_() - player.field_70137_T) * pt;
                    double z = player.field_70136_U + (player.func_226281_cx_() - player.field_70136_U) * pt;
                    Vector3d core = new Vector3d(x, y + player.func_213302_cg() * 0.5D, z);
                    // Pulse swings between 0.7 and 1.0 and is offset by the player's phase.
                    float pulse = 0.85F + 0.15F * (float) Math.sin(time * 3.1F + phase);
                    Lens lens = project(core, player.func_213302_cg() * 1.15D, pulse * level,
                            KIND_PHASED, phase, cam, view, proj);
                    if (lens != null) lenses.add(lens);
                }
            }
            // Dropped only when no effect is active and both fades have reached zero, so closing
            // animations finish first.
            if (!phased && !vortex && env.isIdle()) ENVELOPES.remove(player.func_145782_y());
        }

        // Finish closing envelopes whose player left the rendered entity set.
        Iterator<Map.Entry<Integer, Envelope>> it = ENVELOPES.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Envelope> entry = it.next();
            if (seen.contains(entry.getKey())) continue;
            Envelope env = entry.getValue();
            // Players outside the rendered set get an inactive step, so their lenses still close
            // over the fade-out time.
            env.advance(nowTick, false, false);
            // A remembered first-person vortex has no world centre to project, so it is not drawn
            // here and simply fades until removed.
            if (!env.vortexFirstPerson) {
                addVortexLens(lenses, env, false, (entry.getKey() * 37 % 628) / 100.0F, cam, view, proj);
            }
            if (env.isIdle()) it.remove();
        }

        for (Entity entity : mc.field_71441_e.func_217416_b()) {
            if (entity instanceof KakashiKamuiVortexEntity) {
                addKakashiVortexLens(lenses, (KakashiKamuiVortexEntity) entity, pt, cam, view, proj);
            }
        }

        // Nearest lenses come first, so the cut to MAX_LENSES keeps the closest ones; lenses
        // centred on the screen have distance 0.
        lenses.sort(Comparator.comparingDouble((Lens l) -> l.viewDistance));
        return lenses.size() > MAX_LENSES ? new ArrayList<>(lenses.subList(0, MAX_LENSES)) : lenses;
    }

    /** Twist grows from 0.15 to 1.0 as p goes from 0 to 1. */
    static float windUpTwist(float p) {
        // Input is clamped to 0..1; for example p 0.5 gives 0.15 + 0.425 = 0.575.
        float t = Math.max(0f, Math.min(1f, p));
        return 0.15F + 0.85F * t;
    }

    /** Suction ramps from 0 to 2.0 along p^1.4. */
    static float windUpSuction(float p) {
        // For example p 0.5 gives 2 * 0.5^1.4, about 0.76, so suction stays weak early and rises
        // near the end.
        float t = Math.max(0f, Math.min(1f, p));
        return 2.0F * (float) Math.pow(t, 1.4D);
    }

    /** Space-emergence lens: the cast vortex played in reverse over 40 ticks. */
    private static void addEmergeLens(
            List<Lens> lenses, Minecraft mc, AbstractClientPlayerEntity player, float age,
            float pt, boolean fp, Vector3d cam, Matrix4f view, Matrix4f proj) {
        // Progress runs from 1 down to 0; the first 3 ticks fade the lens in.
        float p = 1f - age / 40f;
        // The same ease-out as the cast; age 10 gives p 0.75, o about 0.984 and beat 1, while age
        // 1.5 gives beat 0.5.
        float o = 1f - (1f - p) * (1f - p) * (1f - p);
        float beat = Math.min(1f, age / 3f);
        float phase = (player.func_145782_y() * 37 % 628) / 100.0F;
        // The camera player's own emergence is screen-centred and skips the distance and
        // invisibility checks.
        if (fp && player == mc.func_175606_aa()) {
            Lens lens = new Lens(0.5F, 0.5F, 0.25F + 0.75F * p, 0.8F * windUpTwist(p) * beat, KIND_EMERGE, 0f, phase);
            lens.suction = 0.6F * windUpSuction(p) * beat;
            lenses.add(lens);
            return;
        }
        if (player.func_82150_aj()
                || player.func_70092_e(cam.field_72450_a, cam.field_72448_b, cam.field_72449_c) > MAX_DISTANCE_SQ) {
            return;
        }
        Vector3d center = player.func_174824_e(pt);
        Lens lens = project(center, 0.45D + 1.75D * o, windUpTwist(p) * beat,
                KIND_EMERGE, phase, cam, view, proj);
        if (lens != null) {
            lens.suction = windUpSuction(p) * beat;
            lenses.add(lens);
        }
    }

    private static void addKakashiVortexLens(
            List<Lens> lenses, KakashiKamuiVortexEntity vortex, float pt, Vector3d cam, Matrix4f view, Matrix4f proj) {
        // Openness is smoothed and then scaled by growth, so a vortex that has not grown yet adds
        // nothing.
        float level = smooth(vortex.openness(pt)) * vortex.growth(pt);
        if (level <= 0f) return;
        Vector3d center = KakashiVortexAim.center(vortex, pt);
        double distSq = center.func_72436_e(cam);
        if (distSq > MAX_DISTANCE_SQ) return;
        float p = vortex.progress(pt);
        float phase = (vortex.func_145782_y() * 37 % 628) / 100.0F;
        // When distSq is under 6.76, the camera is close enough that a centred lens widening with
        // progress replaces projection.
        if (distSq < 6.760000000000001D) {
            Lens lens = new Lens(0.5F, 0.5F, 0.4F + 0.6F * p, 0.8F * windUpTwist(p) * level, KIND_VORTEX, 0f, phase);
            lens.suction = 0.6F * windUpSuction(p) * level;
            lenses.add(lens);
            return;
        }
        // Projected radius scales with growth, so the lens widens as the entity grows.
        Lens lens = project(center, 2.9899999999999998D * vortex.growth(pt), windUpTwist(p) * level,
                KIND_VORTEX, phase, cam, view, proj);
        if (lens != null) {
            lens.suction = windUpSuction(p) * level;
            lenses.add(lens);
        }
    }

    private static void addVortexLens(
            List<Lens> lenses, Envelope env, boolean own, float phase,
            Vector3d cam, Matrix4f view, Matrix4f proj) {
        // Returns at once for closed vortices, which is what lets callers invoke it every frame.
        if (env.vortex <= 0f) return;
        float level = smooth(env.vortex);
        // A vortex recorded in first person is drawn only while it is still the viewer's own;
        // otherwise it is skipped, not projected.
        if (env.vortexFirstPerson) {
            if (own) {
                Lens lens = new Lens(0.5F, 0.5F, (float) env.vortexRadius, env.vortexStrength * level,
                        KIND_VORTEX, 0f, phase);
                lens.suction = env.vortexSuction * level;
                lenses.add(lens);
            }
            return;
        }
        // A null centre means the vortex was only ever recorded in first person.
        if (env.vortexCenter == null || env.vortexCenter.func_72436_e(cam) > MAX_DISTANCE_SQ) return;
        Lens lens = project(env.vortexCenter, env.vortexRadius, env.vortexStrength * level,
                KIND_VORTEX, phase, cam, view, proj);
        if (lens != null) {
            lens.suction = env.vortexSuction * level;
            lenses.add(lens);
        }
    }

    static float smooth(float level) {
        float t = Math.max(0f, Math.min(1f, level));
        // Smoothstep on the clamped level: 0.5 stays 0.5, while 0.25 becomes 0.15625, so fades
        // start and end gently.
        return t * t * (3 - 2 * t);
    }

    static float approach(float level, boolean active, float dtTicks, float fadeInTicks, float fadeOutTicks) {
        // Moves a level linearly toward 1 or 0 and clamps it; for example 0.5 active with dt 2 and
        // fade-in 6 gives about 0.833.
        if (active) return Math.min(1f, level + dtTicks / fadeInTicks);
        return Math.max(0f, level - dtTicks / fadeOutTicks);
    }

    static Lens project(
            Vector3d world, double radius, float strength, int kind, float phase,
            Vector3d cam, Matrix4f view, Matrix4f proj) {
        Vector4f eye = new Vector4f(
                (float) (world.field_72450_a - cam.field_72450_a),
                (float) (world.field_72448_b - cam.field_72448_b),
                (float) (world.field_72449_c - cam.field_72449_c),
                1f);
        eye.func_229372_a_(view);
        // Eye space looks down negative z, so points in front of the camera get a positive
        // distance; anything closer than 0.15 is dropped.
        float viewDistance = -eye.func_195914_c();
        if (viewDistance < 0.15F) return null;

        Vector4f clip = new Vector4f(eye.func_195910_a(), eye.func_195913_b(), eye.func_195914_c(), 1f);
        clip.func_229372_a_(proj);
        // A second point one radius above the centre, projected the same way, gives the on-screen
        // radius as the difference in v.
        Vector4f edge = new Vector4f(eye.func_195910_a(), eye.func_195913_b() + (float) radius, eye.func_195914_c(), 1f);
        edge.func_229372_a_(proj);
        // A non-positive w means the point is behind the projection, where dividing by w would
        // flip it.
        if (clip.func_195915_d() <= 0f || edge.func_195915_d() <= 0f) return null;

        float u = clip.func_195910_a() / clip.func_195915_d() * 0.5F + 0.5F;
        float v = clip.func_195913_b() / clip.func_195915_d() * 0.5F + 0.5F;
        float v2 = edge.func_195913_b() / edge.func_195915_d() * 0.5F + 0.5F;
        float sphereRadius = Math.abs(v2 - v);
        // Drops lenses that are too small to see or entirely off screen; horizontally half a
        // screen of margin is allowed on each side, vertically none.
        if (sphereRadius < 0.002F
                || u + sphereRadius < -0.5F || u - sphereRadius > 1.5F
                || v + sphereRadius < 0f || v - sphereRadius > 1f) return null;
        // Radius is capped at 1.5 so a very close lens cannot cover an unbounded screen span.
        return new Lens(u, v, Math.min(sphereRadius, 1.5F), strength, kind, viewDistance, phase);
    }

    // --- shader uniforms ----------------------------------------------------

    private static void applyUniforms(
            List<Lens> lenses, Matrix4f projection, Minecraft mc, float partialTicks) {
        // Every slot is written each frame, and unused slots get zeros, so lenses from earlier
        // frames do not linger.
        for (int i = 0; i < MAX_LENSES; i++) {
            Lens lens = i < lenses.size() ? lenses.get(i) : null;
            set4("Lens" + i,
                    lens == null ? 0f : lens.u, lens == null ? 0f : lens.v,
                    lens == null ? 0f : lens.radius, lens == null ? 0f : lens.strength);
            set4("LensInfo" + i,
                    lens == null ? 0f : lens.kind, lens == null ? 0f : lens.viewDistance,
                    lens == null ? 0f : lens.phase, lens == null ? 0f : lens.suction);
        }
        ShaderDefault time = lensPass.func_217624_b().func_216538_b("KamuiTime");
        if (time != null) time.func_148090_a((mc.field_71439_g.field_70173_aa + partialTicks) / 20.0F);

        Vector4f p0 = new Vector4f(0f, 0f, -1f, 1f);
        p0.func_229372_a_(projection);
        Vector4f p1 = new Vector4f(0f, 0f, -2f, 1f);
        p1.func_229372_a_(projection);
        // Points at eye depth -1 and -2 project to z = -A + B and -2A + B, so their difference
        // gives A and adding A to the first gives B, the depth terms of the projection that the
        // shader needs.
        float projA = p0.func_195914_c() - p1.func_195914_c();
        float projB = p0.func_195914_c() + projA;
        ShaderDefault depthProj = lensPass.func_217624_b().func_216538_b("DepthProj");
        if (depthProj != null) depthProj.func_148087_a(projA, projB);
    }

    private static void set4(String name, float a, float b, float c, float d) {
        ShaderDefault uniform = lensPass.func_217624_b().func_216538_b(name);
        // A missing uniform is skipped quietly, so the shader may declare fewer uniforms than are
        // sent.
        if (uniform != null) uniform.func_148081_a(a, b, c, d);
    }

    // --- GPU resources -------------------------------------------------------

    private static void ensureResources(Minecraft mc) throws IOException {
        Framebuffer main = mc.func_147110_a();
        // Size is clamped to at least 1 so targets are never built with zero size while the window
        // is minimised.
        int w = Math.max(1, mc.func_228018_at_().func_198109_k());
        int h = Math.max(1, mc.func_228018_at_().func_198091_l());
        // A null swap means nothing is allocated, because release always clears all four objects
        // together.
        if (swap == null) {
            swap = new Framebuffer(w, h, false, Minecraft.field_142025_a);
            swap.func_147604_a(0f, 0f, 0f, 0f);
            swap.func_147607_a(LINEAR_FILTER);
            depthSave = new Framebuffer(w, h, true, Minecraft.field_142025_a);
            if (main.isStencilEnabled()) depthSave.enableStencil();

            lensPass = new Shader(mc.func_195551_G(), LENS_PROGRAM, main, swap);
            // The lens pass also reads depth from main under the name DepthSampler.
            lensPass.func_148041_a("DepthSampler", main::func_242997_g, w, h);
            blitPass = new Shader(mc.func_195551_G(), BLIT_PROGRAM, swap, main);
            width = w;
            height = h;
            updateProjection(w, h);
        } else if (w != width || h != height) {
            release();
            ensureResources(mc);
        }
    }

    private static void updateProjection(int w, int h) {
        // Both passes get the same matrix built from the current target size.
        Matrix4f matrix = Matrix4f.func_195877_a(w, h, 0.1F, 1_000.0F);
        lensPass.func_195654_a(matrix);
        blitPass.func_195654_a(matrix);
    }

    private static void release() {
        if (lensPass != null) lensPass.close();
        if (blitPass != null) blitPass.close();
        if (swap != null) swap.func_147608_a();
        if (depthSave != null) depthSave.func_147608_a();
        // Width and height go back to -1 so the next ensureResources cannot mistake the freed
        // state for a valid size.
        lensPass = null; blitPass = null; swap = null; depthSave = null;
        width = -1;
        height = -1;
    }

    private static void registerReloadListener(Minecraft mc) {
        IResourceManager manager = mc.func_195551_G();
        // Compared by identity, so each manager instance gets one listener.
        if (manager != reloadManager && manager instanceof IReloadableResourceManager) {
            reloadManager = manager;
            ((IReloadableResourceManager) manager)
                    .func_219534_a((IResourceManagerReloadListener) ignored -> reloadPending = true);
        }
    }

    /**
     * Puts back the state the passes may have changed, starting from colour writes and depth
     * testing.
     */
    private static void restoreRenderState(Minecraft mc) {
        RenderSystem.colorMask(true, true, true, true);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.depthFunc(515);
        RenderSystem.enableAlphaTest();
        RenderSystem.enableCull();
        RenderSystem.activeTexture(DEFAULT_TEXTURE_UNIT);
        RenderSystem.enableTexture();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableBlend();
        RenderSystem.color4f(1f, 1f, 1f, 1f);
        if (mc.func_147110_a() != null) mc.func_147110_a().func_147610_a(true);
    }
}
