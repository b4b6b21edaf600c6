/*
 * Draws the lariat effect entity on the client. A charge pass draws speed lines, dust, ground
 * cracks and lightning around a running owner. A crash pass draws flashes, rings, dust, rocks,
 * cracks and bolts at the strike point. The main render method interpolates the entity position
 * and sends mode 0 to renderCharge and any other mode to renderCrash. Both passes work in a local
 * frame, pick a detail tier from camera distance and the quality budget, and fill a context aimed
 * at the dust buffer before switching to the decal and additive bolt buffers. Two static weak maps
 * carry per-entity state between frames: run and footfall memory, and dust lobes cached per tick
 * and tier.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.effects.LayeredLightningGeometry;
import net.mcreator.iceeramen.systems.jutsu.GroundBurstProfile;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.RaikageLariatVfx;
import net.mcreator.iceeramen.systems.jutsu.RaikageLariatVfxMath;
import net.mcreator.iceeramen.systems.jutsu.StoryKitPoseMath;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Instances hold no state of their own beyond the renderer base; what must persist across frames
 * lives in the static RUNS and DUST_CACHE maps keyed by the effect entity.
 */
@OnlyIn(Dist.CLIENT)
public final class RaikageLariatRenderer extends EntityRenderer<RaikageLariatVfx.LariatVfxEntity> {

    public static final class ModelRegisterHandler {
        @SubscribeEvent
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(RaikageLariatVfx.LARIAT_VFX, RaikageLariatRenderer::new);
        }
    }

    /**
     * Single texture returned by the texture lookup and also used to build the additive BOLTS
     * render type.
     */
    private static final ResourceLocation WHITE =
            new ResourceLocation("iceeramen", "textures/jutsu/dust_release_longcube_white.png");
    /**
     * Additive render type on the white texture; every lightning bolt and glow star in both passes
     * is written into this buffer.
     */
    private static final RenderType BOLTS = CelImpactKit.ImpactTypes.additive("iceeramen_lariat_bolts", WHITE);

    /** Palette colours (RGB). */
    private static final int HOT = 16186623;
    private static final int CYAN = 11855615;
    private static final int BAND = 6210815;
    /**
     * Outline colour drawn under speed lines and spark rays.
     */
    private static final int LINE_EDGE = 3829728;
    /**
     * EDGE, BAND and HOT are the outer, middle and inner layers of shock rings and of the impact
     * flash.
     */
    private static final int EDGE = 1780326;
    /**
     * Colour of the scorch polygons under footfalls and at the crash point.
     */
    private static final int SCORCH = 2235167;

    /** Body height above which the upper body leans. */
    private static final double HIP = 0.75;
    /** Per-tier blob resolution for dust lobes, nearest tier first. */
    private static final int[][] PUFF_RES = {{6, 10}, {5, 8}, {4, 6}};

    /** Footfall memory between renders. */
    private static final Map<RaikageLariatVfx.LariatVfxEntity, RunState> RUNS = new WeakHashMap<>();
    /**
     * Receives the manager from the registry factory and zeroes the inherited field_76989_e.
     */
    RaikageLariatRenderer(EntityRendererManager manager) {
        super(manager);
        this.field_76989_e = 0.0F;
    }

    /**
     * Per-entity run memory. Footfall slots are written once and then frozen, so a footprint keeps
     * its place while the runner moves on.
     */
    private static final class RunState {
        /**
         * False until the first charge render; that first render of a started run records a sample
         * even if the run has already ended.
         */
        boolean seen;
        /**
         * Greatest distance along the heading reached so far; it only grows while tracking is on.
         */
        double ran;
        /**
         * Last tracked feet position; null until tracking first runs, then used as the stop point
         * once the run has ended.
         */
        Vector3d stop;
        /** Recorded footfall distances/heights. */
        final float[] footD = new float[32];
        /**
         * Height of each footfall relative to the run start, indexed like footD; the length of 32
         * caps how many footfalls are drawn.
         */
        final float[] footY = new float[32];
        /**
         * Marks slots whose distance and height are frozen; an unset slot is computed on the frame
         * its footfall first appears.
         */
        final boolean[] footSet = new boolean[32];
    }

    /** Cached lobe layout, rebuilt when the tick or the tier changes. */
    private static final class DustCache {
        /**
         * Starts at a tick no entity reaches, so the first draw always rebuilds.
         */
        int t = Integer.MIN_VALUE;
        /**
         * -1 never equals a real tier of 0 to 2, which forces a rebuild on the first draw as well.
         */
        int tier = -1;
        /**
         * Dust blobs kept with their centres and radii so drawLobes can skip any the camera sits
         * inside.
         */
        final List<CelImpactKit.Lobe> lobes = new ArrayList<>();
        /**
         * Ground skirt bands; these are drawn without the camera-inside test.
         */
        final List<CelImpactKit.Blob> bands = new ArrayList<>();
    }

    /**
     * Shared by the charge and crash passes, so a single entry serves whichever mode the entity is
     * in when its tick or tier changes.
     */
    private static final Map<RaikageLariatVfx.LariatVfxEntity, DustCache> DUST_CACHE = new WeakHashMap<>();

    @Override
    public boolean func_225626_a_(RaikageLariatVfx.LariatVfxEntity entity, ClippingHelper camera,
                                  double camX, double camY, double camZ) {
        // Decides visibility from the entity's own func_70112_a check on a value computed from the
        // camera position; the ClippingHelper argument is not consulted.
        return entity.func_70112_a(entity.func_70092_e(camX, camY, camZ));
    }

    @Override
    public ResourceLocation func_110775_a(RaikageLariatVfx.LariatVfxEntity entity) { return WHITE; }

    /**
     * Receives partialTicks between ticks and the packed light; both passes turn the light into a
     * dust tint.
     */
    @Override
    public void func_225623_a_(RaikageLariatVfx.LariatVfxEntity entity, float entityYaw, float partialTicks,
                               MatrixStack stack, IRenderTypeBuffer buffers, int light) {
        // Entity position for this frame, blended between the previous and current coordinates by
        // partialTicks; every local offset below is measured from it.
        Vector3d origin = new Vector3d(
                MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
        // Camera position in world space, read from the manager; both passes turn it into a local
        // camera vector for facing and tiers.
        Vector3d cameraWorld = this.field_76990_c.field_217783_c.func_216785_c();

        // Mode 0 is the charge; every other mode reaches renderCrash, which treats mode 2 as a
        // wall hit and any other value as a ground hit.
        if (entity.mode() == 0) {
            renderCharge(entity, partialTicks, origin, cameraWorld, stack, buffers, light);
        } else {
            renderCrash(entity, partialTicks, origin, cameraWorld, stack, buffers, light);
        }
    }

    // ------------------------------------------------------------------ charge

    /**
     * Charge phase: speed lines, dust, ground cracks and bolts, drawn relative to the run start.
     */
    private static void renderCharge(RaikageLariatVfx.LariatVfxEntity e, float pt, Vector3d origin,
                                     Vector3d cameraWorld, MatrixStack stack, IRenderTypeBuffer buffers, int light) {
        // The owner may be null; then the feet fall back to the entity origin, scale stays 1 and
        // no body bolts are drawn.
        LivingEntity owner = e.owner();
        int t = e.field_70173_aa;
        float age = t + pt;
        int run = e.runTick();
        int end = e.endTick();
        int hit = e.hitTick();
        // The run, end and hit ticks are negative until they happen, so the derived ages use -1
        // for not yet: with run 10 and end 25 at tick 30, runAge is 20, sinceEnd 5 and runTicks
        // 15.
        int runAge = run >= 0 ? t - run : -1;
        int sinceEnd = end >= 0 ? t - end : -1;
        // Clamped at zero, so an end recorded before the run cannot give a negative run length.
        int runTicks = (run >= 0 && end >= 0) ? Math.max(0, end - run) : -1;

        Vector3d start = e.start();
        double heading = e.heading();
        // Heading as a unit ground-plane direction (cos, sin); every along-run distance below is a
        // projection onto it.
        double hx = Math.cos(heading);
        double hz = Math.sin(heading);
        Vector3d side = new Vector3d(-hz, 0.0, hx); // perpendicular to the heading in the ground plane
        int seed = e.seed();

        // The feet are interpolated like the render origin, so effects keyed to the owner move
        // smoothly between ticks.
        Vector3d feet = owner != null ? lerpFeet(owner, pt) : origin;

        // Run memory: how far the owner has run and where it stopped.
        RunState state = RUNS.get(e);
        if (state == null) {
            state = new RunState();
            RUNS.put(e, state);
        }
        // Signed distance of the feet along the heading from the start; it is negative while the
        // owner stands behind the start point.
        double along = (feet.field_72450_a - start.field_72450_a) * hx
                + (feet.field_72449_c - start.field_72449_c) * hz;
        // Keep tracking until shortly after the run ends.
        if (run >= 0 && (!state.seen || sinceEnd < 2)) {
            // Tracking runs while the run is live and for two ticks after it ends (sinceEnd -1, 0
            // and 1), plus one sample on the very first render of a started run.
            state.ran = Math.max(state.ran, along);
            state.stop = feet;
        }
        // Set after the check, so only the first render can take the !seen branch.
        state.seen = true;
        // Before the run starts the run length reads as zero, which leaves speed lines and wake no
        // room.
        double ran = run >= 0 ? Math.max(0.0, state.ran) : 0.0;
        // After the run ends, effects anchor at the recorded stop point instead of wherever the
        // owner has since moved.
        Vector3d anchor = sinceEnd >= 0 && state.stop != null ? state.stop : feet;

        // Distance for the tier and outline is measured to the feet, not to the entity origin.
        double distance = cameraWorld.func_72438_d(feet);
        int tier = tier(distance);
        // Model scale is the owner's func_213302_cg value over 1.8, clamped to 0.8–1.6: 2.7 gives
        // 1.5, and 1.0 gives 0.56, raised to 0.8.
        float scale = owner != null
                ? MathHelper.func_76131_a(owner.func_213302_cg() / 1.8F, 0.8F, 1.6F)
                : 1.0F;
        float tint = CelImpactKit.lightTint(light);

        // Footfall count comes from the run age and run length and is capped at the 32 RunState
        // slots, so indices stay in range.
        int count = Math.min(state.footY.length, RaikageLariatVfxMath.footfalls(runAge, runTicks));
        double[][] foot = new double[count][];
        for (int k = 0; k < count; k++) {
            // Ticks since foot k's scheduled tick, which is run plus footfallTick(k).
            int since = t - (run + RaikageLariatVfxMath.footfallTick(k));
            if (!state.footSet[k]) {
                // A foot first seen within a tick of its landing during the live run takes the
                // runner's current distance. A foot first seen later, after the end or before the
                // run takes 2.5 per step capped at the run length: with ran 5, foot 3 gets
                // min(7.5, 5) = 5.
                double d = since <= 1 && run >= 0 && sinceEnd < 0
                        ? Math.max(0.0, along)
                        : Math.min(k * 2 * 1.25, ran);
                // Height follows the owner's present rise in proportion to the distance covered:
                // along 4, d 2 and feet 1 above the start give footY 0.5. With under half a block
                // of progress the rise is ignored.
                double f = along > 0.5 ? MathHelper.func_151237_a(d / along, 0.0, 1.0) : 0.0;
                state.footD[k] = (float) d;
                state.footY[k] = (float) ((feet.field_72448_b - start.field_72448_b) * f);
                state.footSet[k] = true;
            }
            double d = state.footD[k];
            // Feet alternate sides of the heading: foot 0 on the centre line, even feet 0.17 to
            // one side and odd feet 0.17 to the other, times the model scale.
            double lat = k == 0 ? 0.0 : (k % 2 == 0 ? 0.17 : -0.17) * scale;
            // Each entry holds x, y and z relative to the run start plus the ticks since landing,
            // which later code reads back with an int cast.
            foot[k] = new double[]{ hx * d + side.field_72450_a * lat, state.footY[k],
                    hz * d + side.field_72449_c * lat, since };
        }

        // Until the matching pop at the end, drawing happens in a frame whose origin is the run
        // start rather than the entity.
        stack.func_227860_a_();
        stack.func_227861_a_(start.field_72450_a - origin.field_72450_a,
                start.field_72448_b - origin.field_72448_b,
                start.field_72449_c - origin.field_72449_c);
        // Camera, feet, anchor and stop are converted into the same start-relative frame so they
        // agree with the translated matrix.
        Vector3d cam = cameraWorld.func_178788_d(start); // render-local starts here
        Vector3d feetL = feet.func_178788_d(start);
        Vector3d anchorL = anchor.func_178788_d(start);
        // Stop point for ground decals, relative to the start.
        Vector3d stopL = state.stop != null ? state.stop.func_178788_d(start) : feetL;

        // The context captures the pose after the translation, so geometry built through it is
        // start-relative; its buffer is aimed at the dust type first.
        CelImpactKit.Ctx c = new CelImpactKit.Ctx(stack.func_227866_c_().func_227870_a_(), cam,
                tier, CelImpactKit.outlineFor(distance), tint);
        c.b = buffers.getBuffer(CelImpactKit.DUST);

        // Speed lines trailing the runner.
        float lines = RaikageLariatVfxMath.lineScale(runAge, sinceEnd);
        // Speed lines are drawn only while lineScale is positive, and that value also scales their
        // length.
        if (lines > 0f) {
            drawSpeedLines(c, anchorL, hx, hz, side, ran, lines, runAge, sinceEnd, scale, seed);
        }

        // Footfall dust.
        drawChargeDust(c, e, t, foot, hx, hz, side, stopL, sinceEnd, scale, seed);
        // Push ring under the first foot.
        if (count > 0) {
            int since = (int) foot[0][3];
            // Ring radius comes from the ticks since foot 0 landed, and a radius of zero or below
            // draws nothing. The ring lies flat 0.03 above that foot; since serves as its step,
            // and an xor keeps its seed apart from the crash ring's.
            float radius = RaikageLariatVfxMath.pushRingRadius(since);
            if (radius > 0f) {
                shockRing(c, new Vector3d(foot[0][0], foot[0][1] + 0.03, foot[0][2]),
                        new Vector3d(1, 0, 0), new Vector3d(0, 0, 1), new Vector3d(0, 1, 0),
                        radius * scale, RaikageLariatVfxMath.pushRingHalf(since) * scale, seed ^ 0x51, since);
            }
        }

        // Ground cracks.
        IVertexBuilder decal = buffers.getBuffer(CelImpactKit.DECAL);
        // Cracks go into the decal buffer through the stack matrix rather than the context, so
        // per-foot translations apply to them.
        drawChargeCracks(stack, decal, t, run, end, foot, hx, hz, stopL, sinceEnd, e.skid(), scale, seed);

        // Bolts and glow stars use the additive buffer, fetched after the dust and decal buffers.
        IVertexBuilder bolts = buffers.getBuffer(BOLTS);
        // Body bolts are drawn only for a present owner for which func_82150_aj() is false.
        boolean visible = owner != null && !owner.func_82150_aj();
        // Pose rig for this frame: null means no pose, rig[0] is the blend weight and rig[1] a
        // lean angle that the code reads in degrees.
        float[] rig = StoryKitPoseMath.rig(1, age, end >= 0 ? end : -1f);
        float blend = rig == null ? 0f : rig[0];

        if (visible) {
            // Body axes come from the interpolated body yaw: yaw 0 gives forward (0, 0, 1) and
            // right (-1, 0, 0).
            float bodyYaw = MathHelper.func_219799_g(pt, owner.field_70760_ar, owner.field_70761_aq);
            double rad = Math.toRadians(bodyYaw);
            Vector3d forward = new Vector3d(-Math.sin(rad), 0.0, Math.cos(rad));
            Vector3d right = new Vector3d(-Math.cos(rad), 0.0, -Math.sin(rad));
            // Lean is the rig angle times the blend, so a half-blended pose leans half as far.
            double lean = rig == null ? 0.0 : Math.toRadians(rig[1]) * blend;
            // Bolt thickness grows with distance: 12 or less gives 1, 18 gives 1.5, and 24 or more
            // gives 2.
            float thick = (float) MathHelper.func_151237_a(distance / 12.0, 1.0, 2.0);
            Body body = new Body(feetL, right, forward, scale, lean, thick);
            float flicker = RaikageLariatVfxMath.flicker(t, seed);
            // A flare covers the hit tick and the two ticks after it.
            boolean flare = hit >= 0 && t >= hit && t - hit < 3;

            // Arm and shoulder bolts need a rig blended past 5 %; the shoulder and fist come back
            // in world space and are moved into the start-relative frame.
            if (rig != null && blend > 0.05f) {
                Vector3d[] arm = StoryKitPoseRenderer.armPoints(owner, rig, pt);
                Vector3d shoulder = arm[0].func_178788_d(start);
                Vector3d fist = arm[1].func_178788_d(start);
                drawArmCoat(stack, bolts, c, shoulder, fist, t, run >= 0, flare, blend * flicker,
                        scale, thick, tier, seed);
                // While running the shoulders are fully covered; before that, shoulderCrawl sets
                // how far the coverage has spread.
                float over = run >= 0 ? 1f : RaikageLariatVfxMath.shoulderCrawl(t);
                if (over > 0f) {
                    drawShoulders(stack, bolts, body, shoulder, over, t, run >= 0, blend * flicker, scale, seed);
                }
            }

            // wrapLevel drives the body wrap; once the run has ended the wrap switches to wide
            // mode, which drops alternate slots.
            float wrap = RaikageLariatVfxMath.wrapLevel(runAge, sinceEnd);
            if (wrap > 0f) drawWrap(stack, bolts, body, t, wrap * flicker, sinceEnd >= 0, scale, tier, seed);

            // Wake bolts are drawn while running and up to one tick after the end, on the two
            // nearer tiers only.
            if (run >= 0 && sinceEnd < 2 && tier < 2) {
                drawWake(stack, bolts, body, hx, hz, ran, t, flicker, scale, seed);
            }
        }

        // Ground crackle while charging in place.
        if (t >= 3 && (run < 0 || runAge < 2) && (end < 0 || sinceEnd < 1)) {
            // Crackle starts at tick 3 and lasts while the owner is before the run or in its first
            // two ticks, but never past the end tick itself. It uses 2 bolts on the far tier and 3
            // otherwise, around the start-relative origin passed in.
            drawGroundCrackle(stack, bolts, Vector3d.field_186680_a, t, tier == 2 ? 2 : 3, scale, seed);
        }
        // Sparks at each footfall.
        drawFootSparks(stack, bolts, foot, hx, hz, scale, tier, seed);

        // Pops the start-relative frame pushed above; each nested translation below it was
        // balanced by its own push and pop.
        stack.func_227865_b_();
    }

    // ---------------------------------------------------------------- speed lines

    /** Streaks trailing behind the anchor; each line picks a new track every 2 ticks. */
    private static void drawSpeedLines(CelImpactKit.Ctx c, Vector3d anchor, double hx, double hz,
                                       Vector3d side, double ran, float scale, int runAge, int sinceEnd,
                                       float modelScale, int seed) {
        // 10, 7 or 4 lines by tier.
        int count = c.tier == 0 ? 10 : c.tier == 1 ? 7 : 4;
        // After the run ends the clock freezes at the run length, so tracks stop switching: runAge
        // 20 with sinceEnd 5 gives 15 for every later tick.
        int clock = sinceEnd >= 0 ? runAge - sinceEnd : runAge;
        double room = ran + 0.6; // a line never trails past the run start
        for (int j = 0; j < count; j++) {
            int epoch = Math.floorDiv(clock + j, 2); // new track every 2 ticks
            // The key mixes line and epoch, so each new track draws a fresh lateral offset,
            // height, setback and length.
            int key = j + epoch * 37;
            // Lateral offset within ±0.7 and height 0.16 to 1.94, both times the model scale.
            double lat = (CelImpactKit.hash01(seed, key, 301) - 0.5) * 1.4 * modelScale;
            double y = (0.16 + 1.78 * CelImpactKit.hash01(seed, key, 302)) * modelScale;
            double back = 0.5 + 0.6 * CelImpactKit.hash01(seed, key, 303);
            // Lines close to the body's centre line start further back.
            if (Math.abs(lat) < 0.35 * modelScale) back += 0.35;
            // Length is 1.3 to 4.7 times the lineScale value passed in as scale.
            double len = (1.3 + 3.4 * CelImpactKit.hash01(seed, key, 304)) * scale;
            // Lines are cut to end within the room behind the anchor and dropped below 0.2: with
            // ran 2 the room is 2.6, so a setback of 1.25 leaves at most 1.35.
            if (back >= room) continue;
            len = Math.min(len, room - back);
            if (len < 0.2) continue;
            // Point a starts back units behind the anchor and point b lies len further against the
            // heading, with b's height wobbling by up to ±0.05.
            double ax = anchor.field_72450_a - hx * back + side.field_72450_a * lat;
            double ay = anchor.field_72448_b + y;
            double az = anchor.field_72449_c - hz * back + side.field_72449_c * lat;
            double bx = anchor.field_72450_a - hx * (back + len) + side.field_72450_a * lat;
            double by = ay + (CelImpactKit.hash01(seed, key, 305) - 0.5) * 0.1;
            double bz = anchor.field_72449_c - hz * (back + len) + side.field_72449_c * lat;
            // Width is 0.020 to 0.044; every third line has a cyan core and the rest a hot core.
            double w = (0.020 + 0.024 * CelImpactKit.hash01(seed, key, 306)) * modelScale;
            taperedStroke(c, ax, ay, az, bx, by, bz, w,
                    j % 3 == 0 ? CYAN : HOT);
        }
    }

    /** Three-segment stroke tapering to 15 % width, drawn over an outline pass. */
    private static void taperedStroke(CelImpactKit.Ctx c, double ax, double ay, double az,
                                      double bx, double by, double bz, double width, int core) {
        // Three segments per pass; the widths at the joints are width times 1, 0.717, 0.433 and
        // 0.15.
        int segs = 3;
        // Outline margin is taken from the context outline, with a floor of 0.012.
        double edge = Math.max(0.012, c.outline * 0.55);
        // Pass 0 draws the wider outline; pass 1 draws the core, lifted 0.012 along the toward
        // vector so it lies over the outline.
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < segs; i++) {
                double s0 = (double) i / segs, s1 = (double) (i + 1) / segs;
                double w0 = width * (1.0 - 0.85 * s0), w1 = width * (1.0 - 0.85 * s1);
                // The outline widening tapers as well: the full margin at each segment's start and
                // 60 % of it at the segment's end.
                if (pass == 0) { w0 += edge; w1 += edge * 0.6; }
                stroke(c, ax + (bx - ax) * s0, ay + (by - ay) * s0, az + (bz - az) * s0,
                        ax + (bx - ax) * s1, ay + (by - ay) * s1, az + (bz - az) * s1,
                        w0, w1, pass == 0 ? LINE_EDGE : core, pass == 0 ? 0.0 : 0.012);
            }
        }
    }

    /**
     * Builds a quad from a to b whose width axis is perpendicular to both the stroke and the
     * toward vector at a; w0 is the half-width at a and w1 the half-width at b.
     */
    private static void stroke(CelImpactKit.Ctx c, double ax, double ay, double az,
                               double bx, double by, double bz, double w0, double w1, int rgb, double lift) {
        double[] f = CelImpactKit.toward(c, ax, ay, az);
        double[] along = CelImpactKit.norm(bx - ax, by - ay, bz - az);
        double[] w = CelImpactKit.norm(
                along[1] * f[2] - along[2] * f[1],
                along[2] * f[0] - along[0] * f[2],
                along[0] * f[1] - along[1] * f[0]);
        // Lift moves all four corners along the toward vector, which sets the order in which
        // layered passes overlap.
        double ox = f[0] * lift, oy = f[1] * lift, oz = f[2] * lift;
        CelImpactKit.flatQuad(c,
                ax - w[0] * w0 + ox, ay - w[1] * w0 + oy, az - w[2] * w0 + oz,
                ax + w[0] * w0 + ox, ay + w[1] * w0 + oy, az + w[2] * w0 + oz,
                bx + w[0] * w1 + ox, by + w[1] * w1 + oy, bz + w[2] * w1 + oz,
                bx - w[0] * w1 + ox, by - w[1] * w1 + oy, bz - w[2] * w1 + oz, rgb);
    }

    // --------------------------------------------------------------- charge dust

    /** Footfall and skid dust; the lobes are rebuilt only when the tick or the tier changes. */
    private static void drawChargeDust(CelImpactKit.Ctx c, RaikageLariatVfx.LariatVfxEntity e, int t,
                                       double[][] foot, double hx, double hz, Vector3d side,
                                       Vector3d stop, int sinceEnd, float scale, int seed) {
        DustCache cache = DUST_CACHE.get(e);
        if (cache == null) {
            cache = new DustCache();
            DUST_CACHE.put(e, cache);
        }
        // The cache is rebuilt only when the tick or the tier differ; between ticks the same blobs
        // are reused, so dust moves in whole-tick steps whatever partialTicks is.
        if (cache.t != t || cache.tier != c.tier) {
            cache.t = t;
            cache.tier = c.tier;
            cache.lobes.clear();
            cache.bands.clear();
            // Blob resolution comes by tier; tier() keeps the index within 0 to 2.
            int[] res = PUFF_RES[c.tier];
            for (int k = 0; k < foot.length; k++) {
                int since = (int) foot[k][3];
                // Feet whose puff scale is zero or below add no lobes.
                float puff = RaikageLariatVfxMath.puffScale(since);
                if (puff <= 0f) continue;
                boolean push = k == 0;
                // The push foot gets 5 lobes, or 3 on the far tier; other feet get 4 on the
                // nearest tier and 3 otherwise.
                int n = push ? (c.tier == 2 ? 3 : 5) : (c.tier == 0 ? 4 : 3);
                for (int i = 0; i < n; i++) {
                    // Key k*17+i is distinct for each lobe, and it keeps every lobe's hash values
                    // the same across rebuilds.
                    int key = k * 17 + i;
                    // Push lobes scatter 0.30 to 0.90 behind the foot and ±0.60 sideways; step
                    // lobes trail in a line, each 0.16 further back, within ±0.15.
                    double back = push
                            ? 0.30 + 0.60 * CelImpactKit.hash01(seed, key, 21)
                            : 0.08 + 0.16 * i + 0.08 * CelImpactKit.hash01(seed, key, 21);
                    double lat = (CelImpactKit.hash01(seed, key, 22) - 0.5) * (push ? 1.20 : 0.30) * scale;
                    // Step lobes shrink along the trail, from a base of 0.20 for i 0 to 0.13 for i
                    // 2, times 0.85 to 1.15.
                    double rb = push
                            ? 0.19 + 0.11 * CelImpactKit.hash01(seed, key, 23)
                            : (0.20 - 0.035 * i) * (0.85 + 0.30 * CelImpactKit.hash01(seed, key, 23));
                    // The hash argument 80+since/2 changes every two ticks, so each lobe's size
                    // jitters within ±6 % at that pace.
                    double radius = rb * scale * puff
                            * (0.94 + 0.12 * CelImpactKit.hash01(seed, key, 80 + since / 2));
                    double x = foot[k][0] - hx * back * scale + side.field_72450_a * lat;
                    double z = foot[k][2] - hz * back * scale + side.field_72449_c * lat;
                    // Centre lifted by a share of the radius, capped so the lobe stays low.
                    double y = foot[k][1] + Math.min(radius * (push ? 0.72 : 0.5)
                            + 0.05 * puff * CelImpactKit.hash01(seed, key, 24), 0.70 - radius);
                    // The height cap of 0.70 − radius keeps the lobe top near 0.70 above the foot:
                    // a 0.30 push lobe sits at 0.216 plus up to 0.05, under its 0.40 cap. Squash
                    // is 0.85 for push lobes and 0.62 for steps, with a floor just above the foot.
                    addLobe(cache, res, x, y, z, radius, push ? 0.85 : 0.62, foot[k][1] + 0.01);
                }
                // On the nearer tiers the push foot also gets a skirt band; with tier 0 or 1,
                // max(1, tier) selects SKIRT_RES[1] every time. The band's phase advances every
                // two ticks through since/2.
                if (push && c.tier < 2) {
                    int[] sr = CelImpactKit.SKIRT_RES[Math.max(1, c.tier)];
                    cache.bands.add(CelImpactKit.buildBand(sr[0], sr[1],
                            foot[k][0] - hx * 0.25, foot[k][2] - hz * 0.25,
                            (0.38 + 0.30 * puff) * scale, 0.15 * puff * scale, 0.20 * puff * scale,
                            7, seed * 0.29 + (since / 2) * 0.6, foot[k][1] + 0.01));
                }
            }
            // Skid dust ahead of the stop point.
            float skid = sinceEnd >= 0 && e.skid()
                    ? RaikageLariatVfxMath.puffScale(sinceEnd) : 0f;
            // Skid dust is three lobes 0.35 to 0.80 ahead of the stop point, sized by puffScale of
            // the ticks since the end; keys from 900 keep them apart from footfall keys.
            if (skid > 0f) {
                for (int i = 0; i < 3; i++) {
                    int key = 900 + i;
                    double back = 0.35 + 0.45 * CelImpactKit.hash01(seed, key, 21);
                    double lat = (CelImpactKit.hash01(seed, key, 22) - 0.5) * 0.7 * scale;
                    double radius = (0.15 + 0.09 * CelImpactKit.hash01(seed, key, 23)) * scale * skid;
                    addLobe(cache, res, stop.field_72450_a + hx * back + side.field_72450_a * lat,
                            stop.field_72448_b + radius * 0.72,
                            stop.field_72449_c + hz * back + side.field_72449_c * lat,
                            radius, 0.85, stop.field_72448_b + 0.01);
                }
            }
        }
        // Drawn every frame from the cache, whether or not it was rebuilt on this frame.
        drawLobes(c, cache);
    }

    private static void addLobe(DustCache cache, int[] res, double x, double y, double z,
                                double radius, double squash, double floor) {
        // Lobes with a radius of 0.02 or less are dropped before any blob is built.
        if (radius <= 0.02) return;
        CelImpactKit.Lobe lb = new CelImpactKit.Lobe();
        // The centre and radius are stored beside the blob for the camera-inside test in
        // drawLobes.
        lb.cx = x; lb.cy = y; lb.cz = z; lb.radius = radius;
        lb.blob = CelImpactKit.buildBlob(res[0], res[1], x, y, z, radius, squash, floor);
        cache.lobes.add(lb);
    }

    /** Draws the cached lobes, skipping any the camera sits inside, then the bands. */
    private static void drawLobes(CelImpactKit.Ctx c, DustCache dust) {
        for (CelImpactKit.Lobe lb : dust.lobes) {
            double dx = c.camX - lb.cx, dy = c.camY - lb.cy, dz = c.camZ - lb.cz;
            // A lobe is skipped when the camera's squared distance to its centre is under 1.15
            // times the squared radius, about 1.07 radii: for radius 0.3 that is within 0.32.
            if (dx * dx + dy * dy + dz * dz < lb.radius * lb.radius * 1.15) continue;
            CelImpactKit.drawBlob(c, lb.blob, 0, 0f, 0.9f);
        }
        for (CelImpactKit.Blob band : dust.bands) {
            // Bands pass draw mode 1 and 0.06 where lobes pass 0 and 0f, and a last argument of
            // 0.7 against the lobes' 0.9.
            CelImpactKit.drawBlob(c, band, 1, 0.06f, 0.7f);
        }
    }

    // --------------------------------------------------------- charge ground cracks

    /**
     * Cracks around the stance, a scorch with cracks behind each footfall, and cracks
     * ahead of the stop point after a skid.
     */
    private static void drawChargeCracks(MatrixStack stack, IVertexBuilder decal, int t, int run,
                                         int end, double[][] foot, double hx, double hz,
                                         Vector3d stop, int sinceEnd, boolean skid, float scale, int seed) {
        // Angle opposite the heading, so footprint cracks fan out behind each step.
        double back = Math.atan2(-hz, -hx);

        // Stance cracks radiating from the start.
        int plant = t - 3;
        // Stance cracks age from tick 3. Their lifetime argument is run + 27 once the run starts,
        // end + 11 after an end without a run, and 140 otherwise, and it is never less than 13.
        int plantLife = run >= 0 ? (run - 3 + 30)
                : end >= 0 ? end - 3 + 14 : 140;
        float plantAlpha = RaikageLariatVfxMath.crackAlpha(plant, Math.max(13, plantLife));
        if (plantAlpha > 0f) {
            // crackSpread scales crack length from the same age that drives alpha.
            float spread = RaikageLariatVfxMath.crackSpread(plant);
            Matrix4f m = stack.func_227866_c_().func_227870_a_();
            int n = 7;
            for (int i = 0; i < n; i++) {
                // Seven cracks at even angles, each jittered by up to 0.6 of a step, starting 0.16
                // out from the run start.
                double angle = Math.PI * 2.0 * (i + 0.6 * CelImpactKit.hash01(seed, i, 401)) / n;
                CelImpactKit.crackRibbon(decal, m, angle, 0.16 * scale,
                        (0.35 + 0.45 * CelImpactKit.hash01(seed, i, 402)) * spread * scale,
                        (0.026 + 0.014 * CelImpactKit.hash01(seed, i, 403)) * scale,
                        seed * 13 + i, (int) (225 * plantAlpha));
            }
        }

        // Footprints: a scorch and cracks fanning out behind each footfall, larger for foot 0.
        for (int k = 0; k < foot.length; k++) {
            int since = (int) foot[k][3];
            boolean push = k == 0;
            // Alpha comes from the ticks since landing, with a lifetime argument of 30 for the
            // push foot and 26 for other feet.
            float alpha = RaikageLariatVfxMath.crackAlpha(since, push ? 30 : 26);
            if (alpha <= 0f) continue;
            float spread = RaikageLariatVfxMath.crackSpread(since);
            // Each footprint gets its own push and pop, so its translation does not carry over
            // into the next foot.
            stack.func_227860_a_();
            stack.func_227861_a_(foot[k][0], foot[k][1], foot[k][2]);
            Matrix4f m = stack.func_227866_c_().func_227870_a_();
            // Scorch radius is 0.42 for the push foot and 0.20 otherwise, times scale and spread +
            // 0.2 capped at 1.
            scorch(decal, m, (push ? 0.42 : 0.20) * scale * Math.min(1.0, spread + 0.2),
                    seed * 7 + k, alpha);
            int cracks = push ? 6 : 4;
            for (int i = 0; i < cracks; i++) {
                int key = k * 11 + i;
                // Cracks fan ±1.3 rad behind the push foot and ±1.0 rad behind other steps.
                double angle = back + (CelImpactKit.hash01(seed, key, 411) - 0.5) * (push ? 2.6 : 2.0);
                // Lengths are 0.55 to 1.35 for the push foot and 0.22 to 0.56 otherwise, times
                // spread and scale.
                double length = ((push ? 0.55 + 0.8 * CelImpactKit.hash01(seed, key, 412)
                        : 0.22 + 0.34 * CelImpactKit.hash01(seed, key, 412)) * spread) * scale;
                CelImpactKit.crackRibbon(decal, m, angle, (push ? 0.20 : 0.05) * scale, length,
                        (push ? 0.034 : 0.022) * scale, seed * 17 + key, (int) (230 * alpha));
            }
            stack.func_227865_b_();
        }

        // Skid cracks ahead of the stop point, once the run has ended.
        if (skid && sinceEnd >= 0) {
            // Skid cracks fade from the end tick; four of them fan ±0.8 rad forward from the stop
            // point, 0.30 to 0.70 long times spread.
            float alpha = RaikageLariatVfxMath.crackAlpha(sinceEnd, 26);
            if (alpha > 0f) {
                float spread = RaikageLariatVfxMath.crackSpread(sinceEnd);
                stack.func_227860_a_();
                stack.func_227861_a_(stop.field_72450_a, stop.field_72448_b, stop.field_72449_c);
                Matrix4f m = stack.func_227866_c_().func_227870_a_();
                double ahead = Math.atan2(hz, hx);
                for (int i = 0; i < 4; i++) {
                    CelImpactKit.crackRibbon(decal, m, ahead
                                    + (CelImpactKit.hash01(seed, 950 + i, 411) - 0.5) * 1.6,
                            0.10 * scale, (0.30 + 0.40 * CelImpactKit.hash01(seed, 950 + i, 412)) * spread * scale,
                            0.025 * scale, seed * 19 + i, (int) (220 * alpha));
                }
                stack.func_227865_b_();
            }
        }
    }

    /** Jittered seven-point scorch polygon in the local ground plane. */
    private static void scorch(IVertexBuilder decal, Matrix4f m, double radius, int seed, float alpha) {
        // Nothing is drawn for a radius of 0.01 or less or for zero alpha.
        if (radius <= 0.01 || alpha <= 0f) return;
        int points = 7;
        // Lifts the scorch 0.012 off the local plane.
        double y = 0.012;
        double[] xs = new double[points], zs = new double[points];
        for (int i = 0; i < points; i++) {
            // Seven corners at even angles, jittered by up to 0.4 of a step, each at 55 to 100 %
            // of the given radius.
            double angle = Math.PI * 2.0 * (i + 0.4 * CelImpactKit.hash01(seed, i, 431)) / points;
            double r = radius * (0.55 + 0.45 * CelImpactKit.hash01(seed, i, 432));
            xs[i] = Math.cos(angle) * r;
            zs[i] = Math.sin(angle) * r;
        }
        // Scorch alpha peaks at 150, below the 220 to 230 passed for cracks.
        int a = (int) (150 * alpha);
        for (int i = 0; i < points; i++) {
            // A fan of quads from the centre: each takes two neighbouring corners plus their
            // midpoint as the fourth vertex, and j wraps the last corner back to the first.
            int j = (i + 1) % points;
            CelImpactKit.decalQuad(decal, m,
                    0.0, y, 0.0,
                    xs[i], y, zs[i],
                    (xs[i] + xs[j]) * 0.5, y, (zs[i] + zs[j]) * 0.5,
                    xs[j], y, zs[j], SCORCH, a);
        }
    }

    // ---------------------------------------------------------------- charge bolts

    /** Bolts coiling along the arm from the fist toward the shoulder, with sparks and a fist glow. */
    private static void drawArmCoat(MatrixStack stack, IVertexBuilder bolts, CelImpactKit.Ctx c,
                                    Vector3d shoulder, Vector3d fist, int t, boolean dashing, boolean flare,
                                    float level, float scale, float thick, int tier, int seed) {
        Vector3d segment = fist.func_178788_d(shoulder);
        double segmentLength = segment.func_72433_c();
        // No coat is drawn for an arm shorter than 0.001 or a level of 0.02 or less.
        if (segmentLength < 0.001 || level <= 0.02f) return;
        Vector3d dir = segment.func_186678_a(1.0 / segmentLength);
        // a and b complete an orthonormal frame around the arm direction, used to place bolts
        // around the arm.
        Vector3d a = perpendicular(dir);
        Vector3d b = a.func_72431_c(dir).func_72432_b();
        // The tip sits 0.20 beyond the fist along the arm, times scale.
        Vector3d tip = fist.func_178787_e(dir.func_186678_a(0.20 * scale));
        float crawl = dashing ? 1f : RaikageLariatVfxMath.armCrawl(t);
        // The reach point slides from the tip to the shoulder as crawl goes from 0 to 1; while
        // dashing it is the shoulder.
        Vector3d reach = tip.func_178787_e(shoulder.func_178788_d(tip).func_186678_a(crawl));
        // Dashing gives 5 bolts on tier 0 and 4 otherwise; before the dash there are 3 on the far
        // tier and 4 otherwise.
        int count = dashing ? (tier == 0 ? 5 : 4) : (tier == 2 ? 3 : 4);
        // Width is 0.042 while dashing or 0.036 otherwise, times scale and thick, and 1.5 times
        // that during a flare.
        float width = (dashing ? 0.042f : 0.036f) * scale * thick * (flare ? 1.5f : 1f);
        double around = 0.20 * scale;
        for (int i = 0; i < count; i++) {
            // The ring of bolts turns 1.9 rad per tick; each starts half the 0.20 coat radius off
            // the tip and ends 1.1 times it off the reach point.
            double angle = Math.PI * 2.0 * i / count + t * 1.9;
            Vector3d offset = a.func_186678_a(Math.cos(angle) * around)
                    .func_178787_e(b.func_186678_a(Math.sin(angle) * around));
            LayeredLightningGeometry.drawNormalBolt(stack, bolts,
                    tip.func_178787_e(offset.func_186678_a(0.5)),
                    reach.func_178787_e(offset.func_186678_a(1.1)),
                    width, seed * 31 + i * 977, 6, t, level, LayeredLightningGeometry.TopologyClock.MAJOR);
        }
        // On the nearer tiers, two short sparks are keyed by t so they re-roll every tick. Each
        // sits 15 to 90 % of the way from tip to reach on the coat radius and points outward with
        // a slight lean along the arm.
        if (tier < 2) {
            for (int i = 0; i < 2; i++) {
                int key = t * 3 + i;
                double angle = Math.PI * 2.0 * CelImpactKit.hash01(seed, key, 502);
                Vector3d out = a.func_186678_a(Math.cos(angle)).func_178787_e(b.func_186678_a(Math.sin(angle)));
                Vector3d base = tip.func_178787_e(reach.func_178788_d(tip)
                        .func_186678_a(0.15 + 0.75 * CelImpactKit.hash01(seed, key, 501)))
                        .func_178787_e(out.func_186678_a(around));
                Vector3d spit = out.func_178787_e(dir.func_186678_a(0.30)).func_72432_b();
                LayeredLightningGeometry.drawNormalBolt(stack, bolts, base,
                        base.func_178787_e(spit.func_186678_a((0.22 + 0.28 * CelImpactKit.hash01(seed, key, 503)) * scale)),
                        0.020f * scale, seed ^ key * 47, 4, t, level, LayeredLightningGeometry.TopologyClock.MAJOR);
            }
        }
        // Additive glow at the fist while running, once fully crawled, or when flaring.
        if (dashing || crawl >= 0.85f || flare) {
            // Glow radius is 0.48 in a flare, 0.26 while dashing and 0.17 otherwise, times scale
            // and 0.85 to 1.0 by level; the inner radius is 36 % of it, and turn t*23+seed spins
            // the star 23 degrees per tick.
            double outer = (flare ? 0.48 : dashing ? 0.26 : 0.17) * scale * (0.85 + 0.15 * level);
            glowStar(stack, bolts, c, tip, outer, outer * 0.36, 7, t * 23.0 + seed, level);
        }
    }

    /** Bolts from the shoulder over the nape and chest, plus short upward sparks. */
    private static void drawShoulders(MatrixStack stack, IVertexBuilder bolts, Body body,
                                      Vector3d shoulder, float over, int t, boolean running, float level,
                                      float scale, int seed) {
        // Anchor points in body space: top over the shoulder, the nape behind, the chest in front
        // and the far shoulder; all lie above HIP, so they follow the lean.
        Vector3d top = body.at(0.36, 1.60, 0.00);
        Vector3d nape = body.at(0.00, 1.62, -0.33);
        Vector3d chest = body.at(0.00, 1.42, 0.24);
        Vector3d left = body.at(-0.40, 1.58, 0.00);
        float width = 0.034f * scale * body.thick;
        // Coverage runs in two halves: over from 0 to 0.5 grows the nape and chest bolts, and from
        // 0.5 to 1 the bolts to the far shoulder. At over 0.75 the first pair is full and the
        // second half grown.
        float first = Math.min(1f, over * 2f);
        // A short FINE bolt climbs from 0.12 above the shoulder to the top point.
        LayeredLightningGeometry.drawNormalBolt(stack, bolts, shoulder.func_72441_c(0, 0.12 * scale, 0), top,
                width, seed ^ 0x11, 3, t, level, LayeredLightningGeometry.TopologyClock.FINE);
        LayeredLightningGeometry.drawNormalBolt(stack, bolts, top, top.func_178787_e(nape.func_178788_d(top)
                .func_186678_a(first)), width, seed ^ 0x13, 4, t, level, LayeredLightningGeometry.TopologyClock.MAJOR);
        LayeredLightningGeometry.drawNormalBolt(stack, bolts, top, top.func_178787_e(chest.func_178788_d(top)
                .func_186678_a(first)), width * 0.85f, seed ^ 0x17, 4, t, level, LayeredLightningGeometry.TopologyClock.MAJOR);
        if (over > 0.5f) {
            float second = Math.min(1f, (over - 0.5f) * 2f);
            LayeredLightningGeometry.drawNormalBolt(stack, bolts, nape, nape.func_178787_e(left.func_178788_d(nape)
                    .func_186678_a(second)), width, seed ^ 0x23, 4, t, level, LayeredLightningGeometry.TopologyClock.MAJOR);
            LayeredLightningGeometry.drawNormalBolt(stack, bolts, chest, chest.func_178787_e(left.func_178788_d(chest)
                    .func_186678_a(second)), width * 0.85f, seed ^ 0x29, 4, t, level, LayeredLightningGeometry.TopologyClock.MAJOR);
        }
        // Spark roots are the top point, the far shoulder once it is reached (the top again before
        // that), and a point above the head set slightly higher while running.
        Vector3d[] roots = {top, over > 0.5f ? left : top, body.at(0, running ? 2.02 : 2.0, 0)};
        for (int i = 0; i < roots.length; i++) {
            // Each root fires only in the slots slotOn allows, and its direction and length
            // re-roll with slotEpoch.
            if (!RaikageLariatVfxMath.slotOn(t, i, 3, 2)) continue;
            int epoch = RaikageLariatVfxMath.slotEpoch(t, i, 3);
            int key = i * 41 + epoch;
            // The upward direction tilts by up to ±0.45 each way before normalising; the spark is
            // 0.30 to 0.62 long, times scale.
            Vector3d up = new Vector3d((CelImpactKit.hash01(seed, key, 511) - 0.5) * 0.9, 1.0,
                    (CelImpactKit.hash01(seed, key, 512) - 0.5) * 0.9).func_72432_b();
            Vector3d end = roots[i].func_178787_e(up.func_186678_a((0.30 + 0.32
                    * CelImpactKit.hash01(seed, key, 513)) * scale));
            LayeredLightningGeometry.drawNormalBolt(stack, bolts, roots[i], end, 0.018f * scale,
                    seed ^ key * 59, 4, t, level, LayeredLightningGeometry.TopologyClock.MAJOR);
        }
    }

    /**
     * Spiral bolts climb the body: each slot is a three-segment arc from height 0.10 to 1.65
     * around an ellipse 0.52 to 0.60 across and 0.30 to 0.37 deep, twisting by up to ±1 rad. Wide
     * mode draws only even slots, 4 of 7 on tier 0.
     */
    private static void drawWrap(MatrixStack stack, IVertexBuilder bolts, Body body, int t, float level,
                                 boolean wide, float scale, int tier, int seed) {
        int slots = tier == 0 ? 7 : tier == 1 ? 5 : 3;
        float width = 0.036f * scale * body.thick;
        for (int i = 0; i < slots; i++) {
            if (wide && (i % 2) == 1) continue;
            if (!RaikageLariatVfxMath.slotOn(t, i, 4, 3)) continue;
            int epoch = RaikageLariatVfxMath.slotEpoch(t, i, 4);
            int key = i * 53 + epoch * 7;
            // Slot i starts in its own sector of the circle, jittered by up to half a sector.
            double start = Math.PI * 2.0 * (i + 0.5 * CelImpactKit.hash01(seed, key, 521)) / slots;
            double twist = (CelImpactKit.hash01(seed, key, 522) - 0.5) * 2.0;
            Vector3d previous = null;
            // Four points give three bolts; each point re-rolls its radii and a ±0.06 height
            // jitter from key + w.
            for (int w = 0; w <= 3; w++) {
                double f = w / 3.0;
                double theta = start + twist * f;
                double rx = 0.52 + 0.08 * CelImpactKit.hash01(seed, key + w, 523);
                double rz = 0.30 + 0.07 * CelImpactKit.hash01(seed, key + w, 524);
                double y = 0.10 + 1.55 * f + (CelImpactKit.hash01(seed, key + w, 525) - 0.5) * 0.12;
                Vector3d point = body.at(Math.cos(theta) * rx, y, Math.sin(theta) * rz);
                if (previous != null) {
                    LayeredLightningGeometry.drawNormalBolt(stack, bolts, previous, point, width,
                            seed ^ key * 31 + w, 3, t, level, LayeredLightningGeometry.TopologyClock.MAJOR);
                }
                previous = point;
            }
        }
        // One extra short arc around the torso on the nearer tiers.
        if (tier < 2 && !wide) {
            // The extra arc changes every two ticks; it spans 2.4 rad on an ellipse of 0.55 by
            // 0.34 and rises 0.05 per point from a height of 0.95 to 1.30.
            int epoch = t / 2;
            double start = Math.PI * 2.0 * CelImpactKit.hash01(seed, epoch, 531);
            double y = 0.95 + 0.35 * CelImpactKit.hash01(seed, epoch, 532);
            Vector3d previous = null;
            for (int w = 0; w <= 3; w++) {
                double theta = start + 0.80 * w;
                Vector3d point = body.at(Math.cos(theta) * 0.55, y + 0.05 * w, Math.sin(theta) * 0.34);
                if (previous != null) {
                    LayeredLightningGeometry.drawNormalBolt(stack, bolts, previous, point,
                            width * 0.85f, seed ^ epoch * 97 + w, 3, t, level * 0.9f,
                            LayeredLightningGeometry.TopologyClock.FINE);
                }
                previous = point;
            }
        }
    }

    /** Two bolts trailing behind the body, capped by the run length. */
    private static void drawWake(MatrixStack stack, IVertexBuilder bolts, Body body, double hx,
                                 double hz, double ran, int t, float level, float scale, int seed) {
        // Reach is the run length minus 0.20, capped at 3.2: ran 1.5 gives 1.3, and below 0.5
        // nothing is drawn.
        double reach = Math.min(3.2, Math.max(0, ran - 0.20));
        if (reach < 0.5) return;
        // Two rows give each bolt's height and base width: 1.05 with 0.040 and 0.45 with 0.030,
        // both starting 0.18 behind the body centre.
        double[][] rows = {{1.05, 0.040}, {0.45, 0.030}};
        for (int i = 0; i < rows.length; i++) {
            Vector3d from = body.at(0, rows[i][0], -0.18);
            double lift = (CelImpactKit.hash01(seed, t * 2 + i, 541) - 0.5) * 0.30;
            // The same hash value scales x and z, so the end stays straight back along the heading
            // at 75 to 100 % of reach, with up to ±0.15 of lift.
            Vector3d to = from.func_72441_c(-hx * reach * (0.75 + 0.25
                            * CelImpactKit.hash01(seed, t * 2 + i, 542)),
                    lift, -hz * reach * (0.75 + 0.25 * CelImpactKit.hash01(seed, t * 2 + i, 542)));
            LayeredLightningGeometry.drawNormalBolt(stack, bolts, from, to,
                            (float) rows[i][1] * scale * body.thick, seed ^ i * 97 + t, 7,
                    t, level * 0.85f, LayeredLightningGeometry.TopologyClock.MAJOR);
        }
    }

    /** Short kinked ground bolts radiating from the given point. */
    private static void drawGroundCrackle(MatrixStack stack, IVertexBuilder bolts, Vector3d at,
                                          int t, int count, float scale, int seed) {
        for (int i = 0; i < count; i++) {
            if (!RaikageLariatVfxMath.slotOn(t, i, 3, 2)) continue;
            // Key t*5+i re-rolls every tick, and slotOn decides which bolts show on a given tick.
            int key = t * 5 + i;
            // Each bolt runs from 0.20 out, through a kink at 55 % of the outer radius turned by
            // up to ±0.45 rad, to an outer radius of 0.70 to 1.25, staying 0.04 to 0.07 above the
            // ground.
            double angle = Math.PI * 2.0 * CelImpactKit.hash01(seed, key, 551);
            double outer = (0.70 + 0.55 * CelImpactKit.hash01(seed, key, 552)) * scale;
            double kink = angle + (CelImpactKit.hash01(seed, key, 553) - 0.5) * 0.9;
            Vector3d p0 = at.func_72441_c(Math.cos(angle) * 0.20 * scale, 0.05, Math.sin(angle) * 0.20 * scale);
            Vector3d p1 = at.func_72441_c(Math.cos(kink) * outer * 0.55, 0.07, Math.sin(kink) * outer * 0.55);
            Vector3d p2 = at.func_72441_c(Math.cos(angle) * outer, 0.04, Math.sin(angle) * outer);
            LayeredLightningGeometry.drawNormalBolt(stack, bolts, p0, p1, 0.022f * scale, seed ^ key, 3, t,
                    1f, LayeredLightningGeometry.TopologyClock.FINE);
            LayeredLightningGeometry.drawNormalBolt(stack, bolts, p1, p2, 0.018f * scale, seed ^ key * 3, 3, t,
                    0.9f, LayeredLightningGeometry.TopologyClock.FINE);
        }
    }

    /** Footfall sparks: a radial burst on foot 0, short backward sparks on later steps. */
    private static void drawFootSparks(MatrixStack stack, IVertexBuilder bolts, double[][] foot,
                                       double hx, double hz, float scale, int tier, int seed) {
        // Backward angle, opposite the heading.
        double back = Math.atan2(-hz, -hx);
        for (int k = 0; k < foot.length; k++) {
            int since = (int) foot[k][3];
            // footSparks decides from the ticks since landing whether a foot sparks on this frame.
            if (!RaikageLariatVfxMath.footSparks(since)) continue;
            boolean push = k == 0;
            // The push foot gets 6 sparks, or 3 on the far tier, spread round the foot; later feet
            // get 2, or 1 on the far tier, within ±1.1 rad of backward.
            int count = push ? (tier == 2 ? 3 : 6) : (tier == 2 ? 1 : 2);
            Vector3d at = new Vector3d(foot[k][0], foot[k][1] + 0.05, foot[k][2]);
            for (int i = 0; i < count; i++) {
                // Key includes since*101, so sparks re-roll every tick after landing.
                int key = k * 13 + i + since * 101;
                double angle = push
                        ? Math.PI * 2.0 * (i + 0.5 * CelImpactKit.hash01(seed, key, 561)) / count
                        : back + (CelImpactKit.hash01(seed, key, 561) - 0.5) * 2.2;
                // Lengths are 0.75 to 1.45 for the push foot and 0.35 to 0.70 otherwise, times
                // scale.
                double length = (push ? 0.75 + 0.7 * CelImpactKit.hash01(seed, key, 562)
                        : 0.35 + 0.35 * CelImpactKit.hash01(seed, key, 562)) * scale;
                Vector3d to = at.func_72441_c(Math.cos(angle) * length, 0.02, Math.sin(angle) * length);
                // The bolt's time argument is since rather than t, and the level drops from 1 on
                // the landing tick to 0.75 afterwards.
                LayeredLightningGeometry.drawNormalBolt(stack, bolts, at, to,
                        (push ? 0.024f : 0.018f) * scale, seed ^ key * 69, 4, since,
                        since == 0 ? 1f : 0.75f, LayeredLightningGeometry.TopologyClock.FINE);
            }
        }
    }

    // -------------------------------------------------------------- crash / wall

    /**
     * Crash VFX at the strike origin. Wall hits emit in the wall plane; ground hits emit
     * from the ground level below the origin.
     */
    private static void renderCrash(RaikageLariatVfx.LariatVfxEntity e, float pt, Vector3d origin,
                                    Vector3d cameraWorld, MatrixStack stack, IRenderTypeBuffer buffers, int light) {
        // Mode 2 is a wall hit; any other mode reaching here draws as a ground hit.
        boolean wall = e.mode() == 2;
        int end = RaikageLariatVfxMath.visualsEnd(e.mode());
        int t = e.field_70173_aa;
        // Nothing is drawn before tick 0 or from visualsEnd onward.
        if (t < 0 || t >= end) return;
        float age = t + pt;

        double heading = e.heading();
        Vector3d h = new Vector3d(Math.cos(heading), 0.0, Math.sin(heading));
        // Surface frame: a wall faces back against the heading, with a horizontal tangent and up
        // as the bitangent; the ground uses world up with the x and z axes.
        Vector3d normal = wall ? h.func_186678_a(-1.0) : new Vector3d(0, 1, 0);
        Vector3d tangent = wall ? new Vector3d(-h.field_72449_c, 0, h.field_72450_a) : new Vector3d(1, 0, 0);
        Vector3d bitangent = wall ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);
        // groundY is the surface height relative to the strike origin: a drop of 1.5 puts the
        // ground at -1.5.
        double groundY = -e.groundDrop();
        // For a ground hit, a drop of 3.9 or more turns off the ring, dust, rocks, decals and
        // residual arcs; wall hits keep them.
        boolean grounded = e.groundDrop() < 3.9f; // no ground effects when the drop is too deep
        int seed = e.seed();

        // No translation is pushed in this pass, so local coordinates are offsets from the strike
        // origin, which is the render origin.
        Vector3d cam = cameraWorld.func_178788_d(origin); // render-local at the strike origin
        // The tier distance here is taken to the strike origin, where the charge pass measured it
        // to the feet.
        double distance = cam.func_72433_c();
        int tier = tier(distance);
        float tint = CelImpactKit.lightTint(light);
        CelImpactKit.Ctx c = new CelImpactKit.Ctx(stack.func_227866_c_().func_227870_a_(), cam,
                tier, CelImpactKit.outlineFor(distance), tint);
        c.b = buffers.getBuffer(CelImpactKit.DUST);

        // Impact flash.
        if (RaikageLariatVfxMath.impactFrame(t) && distance > 2.2) {
            // The flash is skipped with the camera within 2.2 of the origin; it is set back 0.15
            // on a wall and 0.45 on the ground.
            flashStar(c, seed, wall ? 0.15 : 0.45);
        }

        // Flat spark rays.
        float rays = RaikageLariatVfxMath.rayReach(t);
        // Rays are drawn only while rayReach is positive, and that value scales their length.
        if (rays > 0f) drawRays(c, h, normal, tangent, bitangent, wall, rays, t, seed);

        // Shock ring on the wall or on the ground.
        float ring = RaikageLariatVfxMath.ringRadius(t);
        if (ring > 0f) {
            if (wall) {
                // Wall rings sit 0.03 off the wall, at 72 % of the radius and 85 % of the
                // half-width of a ground ring.
                shockRing(c, normal.func_186678_a(0.03), tangent, bitangent, normal,
                        ring * 0.72, RaikageLariatVfxMath.ringHalf(t) * 0.85, seed, t);
            } else if (grounded) {
                // Ground rings lie 0.03 above groundY, and a drop that is too deep skips them.
                shockRing(c, new Vector3d(0, groundY + 0.03, 0), new Vector3d(1, 0, 0),
                        new Vector3d(0, 0, 1), new Vector3d(0, 1, 0), ring,
                        RaikageLariatVfxMath.ringHalf(t), seed, t);
            }
        }

        // Impact dust.
        if (grounded || wall) drawCrashDust(c, e, t, wall, h, normal, tangent, groundY, seed);
        // Flying rocks, nearer tiers only.
        if (tier < 2 && (grounded || wall)) {
            // Rocks appear only on the nearer tiers; they use age, so unlike the cached dust they
            // move smoothly between ticks.
            drawCrashRocks(c, age, end, wall, h, normal, tangent, groundY, seed);
        }

        // Scorch and cracks on the hit surface.
        IVertexBuilder decal = buffers.getBuffer(CelImpactKit.DECAL);
        // Decals fade over a lifetime of visualsEnd minus 2.
        float alpha = RaikageLariatVfxMath.crackAlpha(t, end - 2);
        // Decals get their own push and pop, so the wall rotation or the ground drop does not
        // reach the bolts drawn afterwards.
        if (alpha > 0f && (grounded || wall)) {
            float spread = RaikageLariatVfxMath.crackSpread(t);
            stack.func_227860_a_();
            // Rotate the decal plane into the wall, or drop it to the ground.
            if (wall) {
                // Wall decals stay at the origin and are only rotated, with the yaw taken from
                // atan2 of the normal's x over its z.
                stack.func_227863_a_(Vector3f.field_229181_d_.func_229193_c_((float)
                        Math.atan2(normal.field_72450_a, normal.field_72449_c)));
                stack.func_227863_a_(Vector3f.field_229179_b_.func_229187_a_(90f));
            } else {
                stack.func_227861_a_(0.0, groundY, 0.0);
            }
            Matrix4f m = stack.func_227866_c_().func_227870_a_();
            // Scorch radius is 0.50 on a wall or 0.70 on the ground, times spread + 0.2 capped at
            // 1.
            scorch(decal, m, (wall ? 0.50 : 0.70) * Math.min(1.0, spread + 0.2), seed, alpha);
            // 8 wall cracks or 10 ground cracks, starting 0.14 or 0.30 out and 0.45 to 1.30 or
            // 0.70 to 1.90 long, times spread.
            int cracks = wall ? 8 : 10;
            for (int i = 0; i < cracks; i++) {
                double angle = Math.PI * 2.0 * (i + 0.6 * CelImpactKit.hash01(seed, i, 601)) / cracks;
                CelImpactKit.crackRibbon(decal, m, angle, wall ? 0.14 : 0.30,
                        (wall ? 0.45 + 0.85 * CelImpactKit.hash01(seed, i, 602)
                                : 0.70 + 1.20 * CelImpactKit.hash01(seed, i, 602)) * spread,
                        0.032 + 0.022 * CelImpactKit.hash01(seed, i, 603),
                        seed * 13 + i, (int) (230 * alpha));
            }
            stack.func_227865_b_();
        }

        IVertexBuilder bolts = buffers.getBuffer(BOLTS);

        // Lightning starburst.
        float reach = RaikageLariatVfxMath.boltReach(t);
        if (reach > 0f) {
            // The starburst is drawn while boltReach is positive, and boltWidth scales each bolt's
            // width.
            drawStarburst(stack, bolts, h, normal, wall, reach, RaikageLariatVfxMath.boltWidth(t),
                    t, tier, seed);
        }

        // Additive core star.
        float core = RaikageLariatVfxMath.coreScale(t);
        if (core > 0f) {
            // Core star at the origin, with an outer radius of 0.62 and an inner radius of 0.24
            // times coreScale and eight points, turned a further 31 degrees each tick.
            glowStar(stack, bolts, c, Vector3d.field_186680_a, 0.62 * core, 0.24 * core,
                    8, seed * 0.37 + t * 31.0, 1f);
        }

        // Arcs on the struck entity while it is alive and visible.
        if (!wall && t < 12) {
            // The victim is looked up by victimId through field_70170_p on every frame. This
            // happens only for ground hits in the first 12 ticks, and only for a living entity
            // that passes func_70089_S and fails func_82150_aj.
            Entity found = e.field_70170_p.func_73045_a(e.victimId());
            if (found instanceof LivingEntity && found.func_70089_S() && !found.func_82150_aj()) {
                // Its interpolated feet are made relative to the strike origin to match the local
                // frame.
                drawVictimShock(stack, bolts, (LivingEntity) found,
                        lerpFeet((LivingEntity) found, pt).func_178788_d(origin), t, tier, seed);
            }
        }

        // Residual arcs along the hit surface.
        if (RaikageLariatVfxMath.residualArcs(t) && (grounded || wall)) {
            // Residual arcs lie on the hit surface, lifted 0.03 off a wall or 0.04 off the ground.
            Vector3d centre = wall ? normal.func_186678_a(0.04) : new Vector3d(0, groundY, 0);
            Vector3d u = wall ? tangent : new Vector3d(1, 0, 0);
            Vector3d v = wall ? bitangent : new Vector3d(0, 0, 1);
            Vector3d lift = wall ? normal.func_186678_a(0.03) : new Vector3d(0, 0.04, 0);
            // Up to three arcs a tick, gated by slotOn; each starts 0.25 to 0.85 out and ends 0.45
            // to 1.05 further, turned 0.3 rad.
            for (int i = 0; i < 3; i++) {
                if (!RaikageLariatVfxMath.slotOn(t, i, 4, 2)) continue;
                int key = t * 7 + i;
                double angle = Math.PI * 2.0 * CelImpactKit.hash01(seed, key, 611);
                double r0 = 0.25 + 0.60 * CelImpactKit.hash01(seed, key, 612);
                double r1 = r0 + 0.45 + 0.60 * CelImpactKit.hash01(seed, key, 613);
                Vector3d from = centre.func_178787_e(lift)
                        .func_178787_e(u.func_186678_a(Math.cos(angle) * r0))
                        .func_178787_e(v.func_186678_a(Math.sin(angle) * r0));
                Vector3d to = centre.func_178787_e(lift)
                        .func_178787_e(u.func_186678_a(Math.cos(angle + 0.3) * r1))
                        .func_178787_e(v.func_186678_a(Math.sin(angle + 0.3) * r1));
                    // Level is 0.9 before tick 9 and 0.6 afterwards.
                    LayeredLightningGeometry.drawNormalBolt(stack, bolts, from, to,
                            0.022f, seed ^ key * 41, 4, t, t < 9 ? 0.9f : 0.6f,
                            LayeredLightningGeometry.TopologyClock.FINE);
            }
        }
    }

    /** Three layered ten-point stars facing the camera, set back from the origin. */
    private static void flashStar(CelImpactKit.Ctx c, int seed, double back) {
        // f comes from toward at the origin; the star's plane is spanned by the basis
        // perpendicular to it.
        double[] f = CelImpactKit.toward(c, 0, 0, 0);
        double[][] b = basis(f);
        // The centre is moved back along -f by back.
        double cx = -f[0] * back, cy = -f[1] * back, cz = -f[2] * back;
        // A random turn of up to half a circle, shared by all three layers so their points line
        // up.
        double turn = CelImpactKit.hash01(seed, 0, 621) * Math.PI;
        // The layers shrink from an outer radius of 1.62 to 1.18 and rise 0, 0.020 and 0.040 along
        // f, so the hot core lies on top.
        flatStar(c, cx, cy, cz, f, b, 1.62, 0.98, 10, turn, seed, EDGE, 0.0);
        flatStar(c, cx, cy, cz, f, b, 1.50, 0.90, 10, turn, seed, BAND, 0.020);
        flatStar(c, cx, cy, cz, f, b, 1.18, 0.72, 10, turn, seed, HOT, 0.040);
    }

    /** Flat star in the view plane with jittered tip lengths. */
    private static void flatStar(CelImpactKit.Ctx c, double cx, double cy, double cz, double[] f,
                                 double[][] b, double outer, double inner, int rays, double turn,
                                 int seed, int rgb, double lift) {
        // Lift moves the whole star along f.
        double ox = cx + f[0] * lift, oy = cy + f[1] * lift, oz = cz + f[2] * lift;
        double step = Math.PI * 2.0 / rays;
        for (int i = 0; i < rays; i++) {
            double tip = turn + step * i;
            // Each tip reaches 80 to 116 % of outer; the same seed and index give the same jitter
            // in every layer, so the tips stay nested.
            double reach = outer * (0.80 + 0.36 * CelImpactKit.hash01(seed, i, 631));
            double[] a = starPoint(ox, oy, oz, b, tip - step * 0.5, inner);
            double[] p = starPoint(ox, oy, oz, b, tip, reach);
            double[] d = starPoint(ox, oy, oz, b, tip + step * 0.5, inner);
            // Each ray is a kite-shaped quad: the centre, an inner point half a step back, the
            // tip, and an inner point half a step ahead.
            CelImpactKit.flatQuad(c, ox, oy, oz, a[0], a[1], a[2], p[0], p[1], p[2], d[0], d[1], d[2], rgb);
        }
    }

    /**
     * Point at the given angle and radius in the plane spanned by b[0] and b[1] around the given
     * origin.
     */
    private static double[] starPoint(double ox, double oy, double oz, double[][] b,
                                      double angle, double radius) {
        double cos = Math.cos(angle) * radius, sin = Math.sin(angle) * radius;
        return new double[]{ox + b[0][0] * cos + b[1][0] * sin,
                oy + b[0][1] * cos + b[1][1] * sin, oz + b[0][2] * cos + b[1][2] * sin};
    }

    /** Flat spark rays: a wider outline pass under a hot core. */
    private static void drawRays(CelImpactKit.Ctx c, Vector3d h, Vector3d normal, Vector3d tangent,
                                 Vector3d bitangent, boolean wall, float reach, int t, int seed) {
        // 10, 7 or 5 rays by tier.
        int count = c.tier == 0 ? 10 : c.tier == 1 ? 7 : 5;
        for (int i = 0; i < count; i++) {
            Vector3d dir = crashDirection(seed, i, 641, h, normal, tangent, bitangent, wall);
            // Length is 1.5 to 2.8 times rayReach.
            double length = (1.5 + 1.3 * CelImpactKit.hash01(seed, i, 642)) * reach;
            // Half-width shrinks with the tick: 0.055 at tick 0, 0.04125 at tick 1 and 0.0275 at
            // tick 2.
            double half = 0.055 * (1.0 - 0.25 * t);
            // The outline ray starts 0.35 out, widened by the outline margin with a floor of
            // 0.012; the core starts 0.40 out, 90 % as long and half as wide, lifted 0.015.
            ray(c, dir, 0.35, length, half + Math.max(0.012, c.outline * 0.5), LINE_EDGE, 0.0);
            ray(c, dir, 0.40, length * 0.9, half * 0.5, HOT, 0.015);
        }
    }

    private static void ray(CelImpactKit.Ctx c, Vector3d dir, double start, double reach, double half,
                            int rgb, double lift) {
        // The widest point lies 30 % of the way from start to reach: start 0.35 with reach 2 gives
        // 0.845.
        double mid = start + (reach - start) * 0.3;
        double[] f = CelImpactKit.toward(c, dir.field_72450_a * mid, dir.field_72448_b * mid,
                dir.field_72449_c * mid);
        // The width axis is perpendicular to the ray and to the toward vector at the widest point,
        // so the diamond faces the viewer.
        double[] w = CelImpactKit.norm(
                dir.field_72448_b * f[2] - dir.field_72449_c * f[1],
                dir.field_72449_c * f[0] - dir.field_72450_a * f[2],
                dir.field_72450_a * f[1] - dir.field_72448_b * f[0]);
        double lx = f[0] * lift, ly = f[1] * lift, lz = f[2] * lift;
        // Diamond quad: the start point, one side at mid, the far tip, then the other side at mid.
        CelImpactKit.flatQuad(c,
                dir.field_72450_a * start + lx, dir.field_72448_b * start + ly, dir.field_72449_c * start + lz,
                dir.field_72450_a * mid + w[0] * half + lx, dir.field_72448_b * mid + w[1] * half + ly,
                dir.field_72449_c * mid + w[2] * half + lz,
                dir.field_72450_a * reach + lx, dir.field_72448_b * reach + ly, dir.field_72449_c * reach + lz,
                dir.field_72450_a * mid - w[0] * half + lx, dir.field_72448_b * mid - w[1] * half + ly,
                dir.field_72449_c * mid - w[2] * half + lz, rgb);
    }

    /** A planar shock ring of 20–40 jittered segments, drawn as three layered bands. */
    private static void shockRing(CelImpactKit.Ctx c, Vector3d centre, Vector3d u, Vector3d v,
                                  Vector3d normal, double radius, double half, int seed, int step) {
        // A zero or negative radius or half-width draws nothing.
        if (radius <= 0 || half <= 0) return;
        // 40, 28 or 20 segments by tier.
        int segments = c.tier == 0 ? 40 : c.tier == 1 ? 28 : 20;
        // The outline margin is at least 0.025. The bands are EDGE widened by it, then BAND, then
        // HOT at 42 % width, lifted 0, 0.008 and 0.016 along the normal.
        double edge = Math.max(0.025, c.outline * 0.8);
        ringBand(c, centre, u, v, normal, radius, half + edge, segments, seed, step, EDGE, 0.0);
        ringBand(c, centre, u, v, normal, radius, half, segments, seed, step, BAND, 0.008);
        ringBand(c, centre, u, v, normal, radius, half * 0.42, segments, seed, step, HOT, 0.016);
    }

    private static void ringBand(CelImpactKit.Ctx c, Vector3d centre, Vector3d u, Vector3d v,
                                 Vector3d normal, double radius, double half, int segments,
                                 int seed, int step, int rgb, double lift) {
        // The band centre is raised by lift along the normal, so stacked bands overlap in order.
        Vector3d o = centre.func_178787_e(normal.func_186678_a(lift));
        double[] r = new double[segments];
        for (int i = 0; i < segments; i++) {
            // Each corner's radius jitters by ±4 %; adding step to the hash argument re-rolls the
            // jitter each step, so the ring shimmers as it grows.
            r[i] = radius * (1.0 + (CelImpactKit.hash01(seed, i, 650 + step) - 0.5) * 0.08);
        }
        for (int i = 0; i < segments; i++) {
            // j wraps to 0, so the last segment closes the ring.
            int j = (i + 1) % segments;
            double a0 = Math.PI * 2.0 * i / segments, a1 = Math.PI * 2.0 * j / segments;
            Vector3d d0 = u.func_186678_a(Math.cos(a0)).func_178787_e(v.func_186678_a(Math.sin(a0)));
            Vector3d d1 = u.func_186678_a(Math.cos(a1)).func_178787_e(v.func_186678_a(Math.sin(a1)));
            // The inner radius clamps at 0, so a band wider than its radius fills in toward the
            // centre.
            Vector3d in0 = o.func_178787_e(d0.func_186678_a(Math.max(0.0, r[i] - half)));
            Vector3d out0 = o.func_178787_e(d0.func_186678_a(r[i] + half));
            Vector3d in1 = o.func_178787_e(d1.func_186678_a(Math.max(0.0, r[j] - half)));
            Vector3d out1 = o.func_178787_e(d1.func_186678_a(r[j] + half));
            CelImpactKit.flatQuad(c, in0.field_72450_a, in0.field_72448_b, in0.field_72449_c,
                    out0.field_72450_a, out0.field_72448_b, out0.field_72449_c,
                    out1.field_72450_a, out1.field_72448_b, out1.field_72449_c,
                    in1.field_72450_a, in1.field_72448_b, in1.field_72449_c, rgb);
        }
    }

    /** Impact dust lobes plus a low skirt band; rebuilt only when the tick or the tier changes. */
    private static void drawCrashDust(CelImpactKit.Ctx c, RaikageLariatVfx.LariatVfxEntity e,
                                      int t, boolean wall, Vector3d h, Vector3d normal,
                                      Vector3d tangent, double groundY, int seed) {
        DustCache dust = DUST_CACHE.get(e);
        if (dust == null) { dust = new DustCache(); DUST_CACHE.put(e, dust); }
        // With the same tick and tier the cached lobes are redrawn and the rebuild is skipped.
        if (dust.t == t && dust.tier == c.tier) { drawLobes(c, dust); return; }
        dust.t = t;
        dust.tier = c.tier;
        dust.lobes.clear();
        dust.bands.clear();
        int[] res = PUFF_RES[c.tier];
        // 7, 5 or 4 lobes by tier, each scaled by burstLobeScale; lobes at a scale of 0.01 or
        // below are skipped.
        int count = c.tier == 0 ? 7 : c.tier == 1 ? 5 : 4;
        double top = groundY + 0.95; // lobes stay below this height
        for (int i = 0; i < count; i++) {
            float scale = RaikageLariatVfxMath.burstLobeScale(t, i);
            if (scale <= 0.01f) continue;
            // Radius is 0.24 to 0.40 times the lobe scale, with ±6 % jitter re-rolled every two
            // ticks.
            double rb = 0.24 + 0.16 * CelImpactKit.hash01(seed, i, 661);
            double radius = rb * scale * (0.94 + 0.12
                    * CelImpactKit.hash01(seed, i, 662 + t / 2));
            double x, z, y;
            if (wall) {
                // Spread out from the wall and along it.
                double out = 0.25 + 0.7 * CelImpactKit.hash01(seed, i, 663);
                double lat = (CelImpactKit.hash01(seed, i, 664) - 0.5) * 1.8;
                // Wall lobes sit 0.25 to 0.95 out from the wall along the normal and ±0.9 along
                // it, raised 0 to 0.55 above their radius-based height.
                x = normal.field_72450_a * out + tangent.field_72450_a * lat;
                z = normal.field_72449_c * out + tangent.field_72449_c * lat;
                y = groundY + radius * 0.75 + 0.55 * CelImpactKit.hash01(seed, i, 665);
            } else {
                // Ground lobes spread within ±1.15 rad of the heading, 0.55 to 1.70 out, pulled in
                // to 70 % of that while the lobe scale is small.
                double angle = Math.atan2(h.field_72449_c, h.field_72450_a)
                        + (CelImpactKit.hash01(seed, i, 663) - 0.5) * 2.3;
                double out = (0.55 + 1.15 * CelImpactKit.hash01(seed, i, 664))
                        * (0.7 + 0.3 * Math.min(1f, scale));
                x = Math.cos(angle) * out;
                z = Math.sin(angle) * out;
                // They sit at least 0.12 above the ground, plus up to 0.12 more.
                y = groundY + Math.max(0.12, radius * 0.75)
                        + 0.12 * CelImpactKit.hash01(seed, i, 665);
            }
            // Cap from the top line: a 0.4 lobe with the ground at -1 sits no higher than -0.45.
            y = Math.min(y, top - radius);
            addLobe(dust, res, x, y, z, radius, 0.75, groundY + 0.01);
        }
        float skirt = RaikageLariatVfxMath.skirtScale(t);
        // The skirt is drawn on the nearer tiers only and uses SKIRT_RES[1], since max(1, tier) is
        // 1 for tiers 0 and 1; on a wall it sits 0.45 out along the normal.
        if (skirt > 0f && c.tier < 2) {
            int[] sr = CelImpactKit.SKIRT_RES[Math.max(1, c.tier)];
            Vector3d at = wall ? normal.func_186678_a(0.45) : Vector3d.field_186680_a;
            dust.bands.add(CelImpactKit.buildBand(sr[0], sr[1], at.field_72450_a, at.field_72449_c,
                    0.55 + 0.55 * skirt, 0.22 * skirt, 0.30 * skirt, 9,
                    seed * 0.31 + (t / 2) * 0.6, groundY + 0.01));
        }
        drawLobes(c, dust);
    }

    /**
     * Eight rocks off a wall, four off the ground, following the shared chunk trajectory
     * and lying still once they rest.
     */
    private static void drawCrashRocks(CelImpactKit.Ctx c, float age, int end, boolean wall,
                                       Vector3d h, Vector3d normal, Vector3d tangent, double groundY, int seed) {
        // Rock scale uses the whole tick, while their flight uses the fractional age.
        int t = MathHelper.func_76141_d(age);
        float scale = RaikageLariatVfxMath.rockScale(t, end);
        if (scale <= 0f) return;
        int count = wall ? 8 : 4;
        for (int i = 0; i < count; i++) {
            // Wall rocks are 0.14 to 0.30 and ground rocks 0.09 to 0.18, times rockScale.
            double size = (wall ? 0.14 + 0.16 * CelImpactKit.hash01(seed, i, 671)
                    : 0.09 + 0.09 * CelImpactKit.hash01(seed, i, 671)) * scale;
            double x0, z0, startY, vx, vz;
            if (wall) {
                double lat = (CelImpactKit.hash01(seed, i, 672) - 0.5) * 1.2;
                // Wall rocks start 0.15 off the wall, ±0.6 along it, at the drop height plus up to
                // ±0.45 but never under 0.20. They fly out along the normal at 0.08 to 0.18 with
                // ±0.06 sideways.
                x0 = normal.field_72450_a * 0.15 + tangent.field_72450_a * lat;
                z0 = normal.field_72449_c * 0.15 + tangent.field_72449_c * lat;
                startY = Math.max(0.20, -groundY
                        + (CelImpactKit.hash01(seed, i, 673) - 0.5) * 0.9);
                double speed = 0.08 + 0.10 * CelImpactKit.hash01(seed, i, 674);
                double spread = (CelImpactKit.hash01(seed, i, 675) - 0.5) * 0.12;
                vx = normal.field_72450_a * speed + tangent.field_72450_a * spread;
                vz = normal.field_72449_c * speed + tangent.field_72449_c * spread;
            } else {
                // Ground rocks leave from 0.30 out, within ±0.9 rad of the heading, from 0.15 up,
                // at 0.08 to 0.16.
                double angle = Math.atan2(h.field_72449_c, h.field_72450_a)
                        + (CelImpactKit.hash01(seed, i, 672) - 0.5) * 1.8;
                double speed = 0.08 + 0.08 * CelImpactKit.hash01(seed, i, 674);
                x0 = Math.cos(angle) * 0.30;
                z0 = Math.sin(angle) * 0.30;
                startY = 0.15;
                vx = Math.cos(angle) * speed;
                vz = Math.sin(angle) * speed;
            }
            // Upward speed is 0.10 to 0.26 off a wall and 0.24 to 0.40 off the ground.
            double vy = (wall ? 0.10 : 0.24) + 0.16 * CelImpactKit.hash01(seed, i, 676);
            // Flight and rest come from GroundBurstProfile, with positions measured from groundY;
            // each rock is also raised by 30 % of its size.
            double[] p = GroundBurstProfile.chunkPosition(age, vx, vy, vz, startY);
            boolean resting = GroundBurstProfile.chunkResting(age, vy, startY);
            // While flying, the spin angle grows with age at a per-rock rate of 14 to 34; at rest
            // it is 0 and the middle angle is a fixed 8 to 68.
            float spin = resting ? 0f : age * (14f + 20f * CelImpactKit.hash01(seed, i, 677));
            CelImpactKit.celRock(c, x0 + p[0], groundY + p[1] + size * 0.3, z0 + p[2],
                    (float) size, 360f * CelImpactKit.hash01(seed, i, 678),
                    resting ? 8f + 60f * CelImpactKit.hash01(seed, i, 679) : spin,
                    spin * 0.6f + 40f * CelImpactKit.hash01(seed, i, 680), seed * 37 + i);
        }
    }

    /** Lightning starburst: a new shape every tick for 3 ticks, then every 2 ticks. */
    private static void drawStarburst(MatrixStack stack, IVertexBuilder bolts, Vector3d h, Vector3d normal,
                                      boolean wall, float reach, float width, int t, int tier, int seed) {
        // 11, 8 or 5 bolts by tier.
        int count = tier == 0 ? 11 : tier == 1 ? 8 : 5;
        // The same surface frame renderCrash builds, rebuilt here from h.
        Vector3d tangent = wall ? new Vector3d(-h.field_72449_c, 0, h.field_72450_a) : new Vector3d(1, 0, 0);
        Vector3d bitangent = wall ? new Vector3d(0, 1, 0) : new Vector3d(0, 0, 1);
        // Ticks 0, 1 and 2 map to frames 0, 1 and 2; after that ticks 3–4 give frame 3, ticks 5–6
        // frame 4, and so on.
        int frame = t < 3 ? t : 3 + (t - 3) / 2;
        for (int i = 0; i < count; i++) {
            Vector3d dir = crashDirection(seed, i, 701, h, normal, tangent, bitangent, wall);
            double length = (1.3 + 1.5 * CelImpactKit.hash01(seed, i, 702)) * reach;
            float w = (0.065f + 0.040f * CelImpactKit.hash01(seed, i, 703)) * width;
            // boltSeed changes with the frame and the bolt's time argument is fixed at 0, so each
            // shape holds for its frame and jumps when the frame changes.
            int boltSeed = seed * 131 + i * 977 + frame * 40503;
            // Bolts start 0.12 out from the origin and are 1.3 to 2.8 times boltReach long and
            // 0.065 to 0.105 times boltWidth wide.
            Vector3d from = dir.func_186678_a(0.12);
            Vector3d to = dir.func_186678_a(length);
            LayeredLightningGeometry.drawNormalBolt(stack, bolts, from, to, w, boltSeed, 7,
                    0f, 1f, LayeredLightningGeometry.TopologyClock.MAJOR);
            // One short fork off the middle of each bolt on the nearer tiers.
            if (tier < 2) {
                // The fork root is taken from a path built with the same endpoints, seed, count
                // and clock as the main bolt, at point 3 or 4 by boltSeed's parity; floorMod keeps
                // the index at 3 or 4 for negative seeds too.
                LayeredLightningGeometry.LightningPath path = LayeredLightningGeometry.buildPath(
                        from, to, boltSeed, 7, 0f, LayeredLightningGeometry.TopologyClock.MAJOR);
                Vector3d mid = path.getPoint(3 + Math.floorMod(boltSeed, 2));
                // The fork direction is the bolt direction bent by 0.8 of a random unit vector;
                // the fork is 42 % as long and 55 % as wide as its bolt.
                Vector3d fork = dir.func_178787_e(randomUnit(boltSeed, 0, 704).func_186678_a(0.8)).func_72432_b();
                LayeredLightningGeometry.drawNormalBolt(stack, bolts, mid,
                        mid.func_178787_e(fork.func_186678_a(length * 0.42)), w * 0.55f,
                        boltSeed ^ 0x5F, 4, 0f, 0.9f,
                        LayeredLightningGeometry.TopologyClock.MAJOR);
            }
        }
    }

    /** Wall hits spray across the wall plane; ground hits lean along the heading and upward. */
    private static Vector3d crashDirection(int seed, int i, int channel, Vector3d h,
                                           Vector3d normal, Vector3d tangent, Vector3d bitangent,
                                           boolean wall) {
        if (wall) {
            // Wall directions step round the wall plane in elevenths of a turn whatever the count,
            // jittered by up to 0.6 of a step, and tilt off the wall by 0.20 to 0.55 of the normal
            // before normalising.
            double angle = Math.PI * 2.0 * (i + 0.6 * CelImpactKit.hash01(seed, i, channel)) / 11.0;
            return tangent.func_186678_a(Math.cos(angle))
                    .func_178787_e(bitangent.func_186678_a(Math.sin(angle)))
                    .func_178787_e(normal.func_186678_a(0.20 + 0.35 * CelImpactKit.hash01(seed, i, channel + 1)))
                    .func_72432_b();
        }
        // Ground directions add 0.75 of the heading and 0.18 upward to a random unit vector,
        // biasing them forward and up.
        return randomUnit(seed, i, channel).func_178787_e(h.func_186678_a(0.75))
                .func_72441_c(0, 0.18, 0).func_72432_b();
    }

    /** Short arcs spiralling up around the struck entity. */
    private static void drawVictimShock(MatrixStack stack, IVertexBuilder bolts, LivingEntity victim,
                                        Vector3d feet, int t, int tier, int seed) {
        // 3 slots on the far tier and 5 otherwise.
        int slots = tier == 2 ? 3 : 5;
        // Arc height comes from the victim's func_213302_cg, and the radius is 0.75 of
        // func_213311_cf with a floor of 0.30.
        double height = victim.func_213302_cg();
        double radius = Math.max(0.30, victim.func_213311_cf() * 0.75);
        // Full level for the first 6 ticks, then 0.6.
        float level = t < 6 ? 1f : 0.6f;
        for (int i = 0; i < slots; i++) {
            if (!RaikageLariatVfxMath.slotOn(t, i, 3, 2)) continue;
            int key = i * 29 + RaikageLariatVfxMath.slotEpoch(t, i, 3) * 7;
            double start = Math.PI * 2.0 * CelImpactKit.hash01(seed, key, 711);
            double twist = (CelImpactKit.hash01(seed, key, 712) - 0.5) * 2.4;
            Vector3d previous = null;
            // Three points give two bolts, rising from 12 % to 92 % of the height while twisting
            // by up to ±1.2 rad.
            for (int w = 0; w <= 2; w++) {
                double f = w / 2.0;
                double theta = start + twist * f;
                Vector3d point = feet.func_72441_c(Math.cos(theta) * radius, height * (0.12 + 0.80 * f),
                                Math.sin(theta) * radius);
                if (previous != null) {
                    LayeredLightningGeometry.drawNormalBolt(stack, bolts, previous, point, 0.026f,
                            seed ^ key * 13 + w, 3, t, level,
                            LayeredLightningGeometry.TopologyClock.FINE);
                }
                previous = point;
            }
        }
    }

    // -------------------------------------------------------------------- glow star

    /** Additive camera-facing star, white at the centre fading to blue at the tips. */
    private static void glowStar(MatrixStack stack, IVertexBuilder bolts, CelImpactKit.Ctx c,
                                 Vector3d centre, double outer, double inner, int points, double turn, float level) {
        // Skipped for an outer radius of 0.005 or less or a level of 0.02 or less.
        if (outer <= 0.005 || level <= 0.02f) return;
        // f runs from the centre to the camera in the context's local frame, so the star faces the
        // camera exactly.
        double[] f = CelImpactKit.norm(c.camX - centre.field_72450_a, c.camY - centre.field_72448_b,
                c.camZ - centre.field_72449_c);
        double[][] b = basis(f);
        MatrixStack.Entry entry = stack.func_227866_c_();
        Matrix4f m = entry.func_227870_a_();
        Matrix3f n = entry.func_227872_b_();
        double step = Math.PI * 2.0 / points;
        // Centre and inner vertices use an alpha of 255 times level, tips 170 times level, both
        // clamped to 0–255.
        int core = MathHelper.func_76125_a((int) (255 * level), 0, 255);
        int tip = MathHelper.func_76125_a((int) (170 * level), 0, 255);
        for (int i = 0; i < points; i++) {
            // turn is in degrees. The reach factor comes from (i*7 + turn) mod 5, giving 0.82 to
            // 1.12 of outer: i 1 with turn 23 gives 30 mod 5 = 0, so 0.82.
            double angle = Math.toRadians(turn) + step * i;
            double reach = outer * (0.82 + 0.30 * Math.floorMod(i * 7 + (int) turn, 5) / 4.0);
            double[] a = starPoint(centre.field_72450_a, centre.field_72448_b, centre.field_72449_c,
                    b, angle - step * 0.5, inner);
            double[] p = starPoint(centre.field_72450_a, centre.field_72448_b, centre.field_72449_c,
                    b, angle, reach);
            double[] d = starPoint(centre.field_72450_a, centre.field_72448_b, centre.field_72449_c,
                    b, angle + step * 0.5, inner);
            // Four vertices per point form one quad: a white centre, pale inner edges and a blue
            // tip.
            glowVertex(bolts, m, n, centre.field_72450_a, centre.field_72448_b, centre.field_72449_c, 255, 255, 255, core);
            glowVertex(bolts, m, n, a[0], a[1], a[2], 0xBE, 0xEE, 0xFF, core);
            glowVertex(bolts, m, n, p[0], p[1], p[2], 0x5A, 0xBE, 0xFF, tip);
            glowVertex(bolts, m, n, d[0], d[1], d[2], 0xBE, 0xEE, 0xFF, core);
        }
    }

    /**
     * Every glow vertex uses the same UV, overlay and light constants and an up-facing normal;
     * only position, colour and alpha vary.
     */
    private static void glowVertex(IVertexBuilder b, Matrix4f m, Matrix3f n, double x, double y,
                                   double z, int r, int g, int bl, int a) {
        b.func_227888_a_(m, (float) x, (float) y, (float) z)
                .func_225586_a_(r, g, bl, a)
                .func_225583_a_(0.5f, 0.5f)
                .func_227891_b_(OverlayTexture.field_229196_a_)
                .func_227886_a_(0xF000F0)
                .func_227887_a_(n, 0.0f, 1.0f, 0.0f)
                .func_181675_d();
    }

    // ----------------------------------------------------------------- shared math

    private static double[][] basis(double[] f) {
        // right is horizontal and perpendicular to f; when f lies within about 11.5 degrees of
        // vertical, right is replaced by the x axis.
        double[] right = CelImpactKit.norm(f[2], 0, -f[0]);
        if (Math.abs(f[1]) > 0.98) right = new double[]{1, 0, 0};
        // up completes the pair; flat stars and glow stars lie in the plane of right and up.
        double[] up = CelImpactKit.norm(
                right[1] * f[2] - right[2] * f[1],
                right[2] * f[0] - right[0] * f[2],
                right[0] * f[1] - right[1] * f[0]);
        return new double[][]{right, up};
    }

    /**
     * Returns a unit vector at right angles to dir, built from dir and world up; when side's
     * squared length is under 1e-6, as for a near-vertical dir, it falls back to the x axis.
     */
    private static Vector3d perpendicular(Vector3d dir) {
        Vector3d side = dir.func_72431_c(new Vector3d(0, 1, 0));
        if (side.func_189985_c() < 1e-6) {
            return new Vector3d(1, 0, 0);
        }
        return side.func_72432_b();
    }

    /**
     * Maps body-space offsets (x to the right, y up, z forward, in unscaled units) to
     * start-relative positions for the current pose.
     */
    private static final class Body {
        final Vector3d feet, right, forward;
        final double scale, lean;
        final float thick;

        Body(Vector3d feet, Vector3d right, Vector3d forward, double scale, double lean, float thick) {
            this.feet = feet;
            this.right = right;
            this.forward = forward;
            this.scale = scale;
            this.lean = lean;
            this.thick = thick;
        }

        /**
         * Points above HIP tip forward about the hip by lean: with lean 0.3 rad, y 1.75 becomes
         * 1.705 and z gains 0.296, before everything is multiplied by scale. Points at or below
         * HIP are unchanged.
         */
        Vector3d at(double x, double y, double z) {
            double yy = y, zz = z;
            if (y > HIP) {
                double above = y - HIP;
                yy = HIP + above * Math.cos(lean);
                zz = z + above * Math.sin(lean);
            }
            return feet.func_178787_e(right.func_186678_a(x * scale))
                    .func_72441_c(0.0, yy * scale, 0.0)
                    .func_178787_e(forward.func_186678_a(zz * scale));
        }
    }

    /**
     * Uniform point on the unit sphere: y is uniform in −1..1 and phi uniform around; max keeps
     * the root's argument from going below zero through rounding.
     */
    private static Vector3d randomUnit(int seed, int index, int channel) {
        double z = CelImpactKit.hash01(seed, index, channel) * 2.0 - 1.0;
        double phi = 2.0 * Math.PI * CelImpactKit.hash01(seed, index, channel + 1);
        double r = Math.sqrt(Math.max(0.0, 1.0 - z * z));
        return new Vector3d(r * Math.cos(phi), z, r * Math.sin(phi));
    }

    /**
     * Blends the entity's previous and current coordinates by pt, in the same way the main render
     * method finds its origin.
     */
    private static Vector3d lerpFeet(LivingEntity entity, float pt) {
        return new Vector3d(MathHelper.func_219803_d(pt, entity.field_70169_q, entity.func_226277_ct_()),
                MathHelper.func_219803_d(pt, entity.field_70167_r, entity.func_226278_cu_()),
                MathHelper.func_219803_d(pt, entity.field_70166_s, entity.func_226281_cx_()));
    }

    private static int tier(double distance) {
        // Under 20 gives tier 0, under 40 tier 1, otherwise 2; the quality budget can only raise
        // it. Distance 25 gives 1 with quality 0 and 2 with quality 2, and the result never
        // exceeds 2.
        int tier = distance < 20.0 ? 0 : distance < 40.0 ? 1 : 2;
        return Math.min(2, Math.max(tier, JutsuVisualBudget.qualityTier()));
    }

}
