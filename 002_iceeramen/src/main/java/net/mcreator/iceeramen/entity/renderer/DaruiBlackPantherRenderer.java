/*
 * Draws, on the client, the panther jutsu entity and the shock it leaves on a victim, building
 * nearly every shape from seeded hashes instead of models. For the panther, Render picks a quality
 * tier from camera distance and the global budget. It refreshes a per-entity cache of pose
 * parameters, skeleton and body mesh whenever tick, tier or heading changes. It then builds a
 * Scene: plan() gathers strokes, glows, bolts, smoke puffs and ground cracks as plain data, and
 * draw() emits them in a fixed order of body, puffs, decals, dark sleeves and additive glow.
 * ShockRender collects the same data types inline and reuses the static drawing helpers, which
 * turn polylines, discs, stars and lobes into camera-facing quads.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.IVertexBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.effects.LayeredLightningGeometry;
import net.mcreator.iceeramen.client.render.jutsu.StoryNpcPoseClientState;
import net.mcreator.iceeramen.systems.jutsu.DaruiBlackPanther;
import net.mcreator.iceeramen.systems.jutsu.DaruiBlackPantherMath;
import net.mcreator.iceeramen.systems.jutsu.DaruiBlackPantherPose;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.RockLeeTaijutsuMath;
import net.mcreator.iceeramen.systems.jutsu.StoryKitSlashMath;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.RenderState;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.vertex.DefaultVertexFormats;
import net.minecraft.client.renderer.vertex.VertexFormat;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix3f;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/**
 * Renderers for the Darui: Black Panther jutsu and its shock effect. Every
 * effect is derived from the entity seed and the current server tick; the
 * pose and body of the panther are cached per entity and tick.
 */
@OnlyIn(Dist.CLIENT)
public final class DaruiBlackPantherRenderer {
    /**
     * Holder for nested renderers and static helpers, so it is never instantiated.
     */
    private DaruiBlackPantherRenderer() {
    }

    /**
     * registerModels is an instance method, so an instance of this handler has to be registered on
     * the event bus for the two renderer factories to be installed.
     */
    public static final class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // Both factories are called by the rendering registry with its manager; each returns a
            // fresh renderer of the matching private type.
            RenderingRegistry.registerEntityRenderingHandler(DaruiBlackPanther.PANTHER, manager -> new Render(manager));
            RenderingRegistry.registerEntityRenderingHandler(DaruiBlackPanther.SHOCK, manager -> new ShockRender(manager));
        }
    }

    /**
     * Called from the panther's tick. It only acts in a client world, and only during the
     * panther's first 20 ticks of existence, where it links the panther to its owner's id in the
     * shared pose state.
     */
    public static void tickClient(DaruiBlackPanther.PantherEntity panther) {
        // A null panther, a null world or a server-side world all end here, so this is a no-op
        // outside the client.
        if (panther == null || panther.field_70170_p == null || !panther.field_70170_p.field_72995_K) {
            return;
        }
        // Age 0 through 19 re-registers every tick; from age 20 on nothing is written here.
        if (panther.field_70173_aa <= 19) {
            StoryNpcPoseClientState.register(panther.getOwnerId(), panther);
        }
    }

    /**
     * Passed as the lightmap value of every emitted vertex and to the base render call, so the
     * effects ignore world light.
     */
    static final int FULL_LIGHT = 15728880;
    static final ResourceLocation RAMP = new ResourceLocation("iceeramen", "textures/entity/darui/black_panther_ramp.png");
    static final ResourceLocation WHITE = new ResourceLocation("iceeramen", "textures/entity/darui/black_panther_white.png");
    /**
     * Solid ramp type used by the body mesh and by every smoke or dust lobe; those vertices pick
     * their color by u (shade) along one ramp row chosen by v.
     */
    static final net.minecraft.client.renderer.RenderType BODY = CelImpactKit.ImpactTypes.solid("iceeramen_black_panther_body", RAMP);
    /**
     * Blended, non-additive type on the white texture; dark stroke sleeves and the dark star go
     * here, colored only by vertex color.
     */
    static final net.minecraft.client.renderer.RenderType DARK = PantherTypes.blend("iceeramen_black_panther_dark", WHITE, false);
    /**
     * Same texture with additive blending; glow ribbons, core ribbons, discs, bolts and the bright
     * star go here, so overlapping strokes brighten each other.
     */
    static final net.minecraft.client.renderer.RenderType GLOW = PantherTypes.blend("iceeramen_black_panther_glow", WHITE, true);
    // rows of the ramp texture
    static final int ROW_COUNT = 8;
    /**
     * Row indices pass through rowV; for example ROW_SMOKE = 3 gives v = 3.5 / 8 = 0.4375, the
     * middle of the fourth row.
     */
    static final int ROW_BODY = 0;
    static final int ROW_MOUTH = 1;
    static final int ROW_FANG = 2;
    static final int ROW_SMOKE = 3;
    static final int ROW_DUST = 4;
    static final int ROW_FLASH = 5;   // hull row while flashing
    static final int ROW_FORM = 6;    // hull row while forming
    static final int ROW_WHITE = 7;   // outline row

    // v coordinate at the middle of a ramp row
    static float rowV(int row) { return (row + 0.5F) / ROW_COUNT; }
    // RGB colors
    static final int RIM = 0xE4EEFF;
    static final int HALO = 0x4870FF;
    static final int FLASH_RIM = 0x150F38;
    static final int SMOKE_OUTLINE = 0x0C0A16;
    static final int DUST_OUTLINE = 0x5C5648;
    static final int DARK_STROKE = 0x0B0718;
    static final int CORE = 0xEAF2FF;
    static final int CORE_GLOW = 0x3C6CFF;

    // segments, veins, crackle, ground arcs, air arcs - by quality tier
    static final int[] SEGS = {12, 9, 7};
    static final int[] VEINS = {18, 9, 4};
    static final int[] CRACKLE = {12, 6, 2};
    static final int[] GROUND_ARCS = {3, 2, 1};
    static final int[] AIR_ARCS = {2, 1, 0};

    /**
     * Keyed weakly by entity, so a cache entry goes away once nothing else holds the panther;
     * reads and writes happen only on the render path.
     */
    private static final Map<Entity, Cache> CACHE = new WeakHashMap<>();

    /**
     * The sentinel starting values (minimum tick, tier -1, NaN heading) never equal a real frame,
     * so the first frame always rebuilds. A NaN heading from the entity would force a rebuild on
     * every frame.
     */
    private static final class Cache {
        int tick = Integer.MIN_VALUE;
        int tier = -1;
        float heading = Float.NaN;
        DaruiBlackPantherPose.Params params;
        DaruiBlackPantherPose.Skeleton skeleton;
        DaruiBlackPantherBody body;
    }

    /**
     * Renderer for the panther itself: it computes the frame inputs, refreshes the cache, then
     * hands everything to a Scene.
     */
    private static final class Render extends EntityRenderer<DaruiBlackPanther.PantherEntity> {
        private Render(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F; // no shadow
        }

        @Override
        public ResourceLocation func_110775_a(DaruiBlackPanther.PantherEntity entity) {
            return RAMP;
        }

        @Override
        public void func_225623_a_(DaruiBlackPanther.PantherEntity panther, float entityYaw, float partialTicks,
                MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
            // Time comes from the server age, clamped at 0, so the pose, hashes and fades follow
            // the server timeline rather than the client's tick counter.
            int tick = Math.max(0, panther.getServerAge());
            int run = panther.getRunTick();
            int end = panther.getEndTick();
            int contact = panther.getPounceTick();
            // since stays -1 until the end tick is set, then counts ticks after it; a tick equal
            // to end gives 0.
            int since = end >= 0 ? tick - end : -1;
            // At 27 ticks after the end nothing is drawn. The largest window used below, the crack
            // fade, already reaches alpha 0 at 26.
            if (since > 26) {
                return; // burst residue fully dissolved
            }
            // held is the entity's current position. Every local vector below is relative to it:
            // camera, owner hands, start point and crack centers.
            Vector3d held = panther.func_213303_ch();
            Vector3d smooth = new Vector3d(
                    MathHelper.func_219803_d(partialTicks, panther.field_70142_S, panther.func_226277_ct_()),
                    MathHelper.func_219803_d(partialTicks, panther.field_70137_T, panther.func_226278_cu_()),
                    MathHelper.func_219803_d(partialTicks, panther.field_70136_U, panther.func_226281_cx_()));
            // The stack is popped again after drawing. The translate by held minus the
            // interpolated position moves the origin from the smoothed render position to held, so
            // geometry built relative to held lands where the smoothed entity is drawn.
            stack.func_227860_a_();
            stack.func_227861_a_(held.field_72450_a - smooth.field_72450_a,
                    held.field_72448_b - smooth.field_72448_b, held.field_72449_c - smooth.field_72449_c);
            // Camera position relative to held, in the same local frame as all planned geometry;
            // ribbons, discs and culling compare against it.
            Vector3d camera = field_76990_c.field_217783_c.func_216785_c().func_178788_d(held);
            double distance = camera.func_72433_c();
            // Distance bands give tier 0 below 18 blocks, 1 below 36 and 2 beyond. For example, 20
            // blocks gives 1, but a budget tier of 2 raises it to 2, and the outer min keeps it at
            // most 2.
            int tier = distance < 18.0 ? 0 : distance < 36.0 ? 1 : 2;
            tier = Math.min(2, Math.max(tier, JutsuVisualBudget.qualityTier()));
            float heading = panther.getHeading();
            // Forward and right are built from the synced heading with zero pitch, so local() and
            // all body-relative placement lie in the horizontal plane.
            Vector3d forward = StoryKitSlashMath.facing(heading, 0.0F);
            Vector3d right = StoryKitSlashMath.side(heading, 0.0F, 0.0F);
            // A missing entry is created empty and then filled by the rebuild check below, because
            // its sentinels never match.
            Cache cache = CACHE.get(panther);
            if (cache == null) {
                cache = new Cache();
                CACHE.put(panther, cache);
            }
            // Pose, skeleton and body are rebuilt only when one of the three inputs changes.
            // Several frames inside one tick reuse the same mesh, and only the camera-dependent
            // parts of the Scene are recomputed.
            if (cache.tick != tick || cache.tier != tier || cache.heading != heading) {
                cache.tick = tick;
                cache.tier = tier;
                cache.heading = heading;
                cache.params = DaruiBlackPantherPose.at(tick, run, contact, end);
                cache.skeleton = DaruiBlackPantherPose.solve(cache.params);
                // A panther scaled to 0.05 or less gets no body mesh. Every body-dependent part of
                // the Scene (hull, veins, eyes, chest arcs) then skips, and the burst falls back
                // to a fixed center. SEGS sets mesh resolution, and the last flag is true for
                // tiers 0 and 1 only.
                cache.body = cache.params.scale > 0.05F
                        ? DaruiBlackPantherBody.build(cache.skeleton, forward, right, SEGS[tier], tier < 2)
                        : null;
            }
            // The Scene is rebuilt every frame and discarded after draw; only the Cache survives
            // between frames.
            Scene scene = new Scene(panther, stack, camera, tier, tick, partialTicks, forward, right, held, cache);
            scene.plan();
            scene.draw(buffers);
            stack.func_227865_b_();
            // The base call is given full light; it runs after the pop, so it sees the stack as it
            // arrived.
            super.func_225623_a_(panther, entityYaw, partialTicks, stack, buffers, FULL_LIGHT);
        }
    }

    /**
     * All procedural effects of one frame: plan() collects strokes, glows,
     * bolts, puffs and cracks as data, draw() emits them into the body, decal,
     * dark and glow buffers.
     */
    private static final class Scene {
        final DaruiBlackPanther.PantherEntity panther;
        final MatrixStack stack;
        final Vector3d camera;
        final int tier;
        final int tick;
        final float partial;
        final Vector3d forward;
        final Vector3d right;
        final Vector3d held;
        final Cache cache;
        /**
         * Per-panther seed derived from the entity id; every hash in the scene starts from it, so
         * two panthers get different shapes on the same tick.
         */
        final int seed;
        final int run;
        final int end;
        final int pounce;
        /**
         * Same meaning as in Render: -1 while the panther is alive, otherwise ticks since the end.
         */
        final int since;
        final List<Stroke> strokes = new ArrayList<>();
        final List<Glow> glows = new ArrayList<>();
        final List<Bolt> bolts = new ArrayList<>();
        final List<Puff> puffs = new ArrayList<>();
        final List<Cracks> cracks = new ArrayList<>();

        Scene(DaruiBlackPanther.PantherEntity panther, MatrixStack stack, Vector3d camera, int tier, int tick,
              float partial, Vector3d forward, Vector3d right, Vector3d held, Cache cache) {
            this.panther = panther;
            this.stack = stack;
            this.camera = camera;
            this.tier = tier;
            this.tick = tick;
            this.partial = partial;
            this.forward = forward;
            this.right = right;
            this.held = held;
            this.cache = cache;
            this.seed = panther.func_145782_y() * 977 + 13;
            this.run = panther.getRunTick();
            this.end = panther.getEndTick();
            this.pounce = panther.getPounceTick();
            this.since = end >= 0 ? tick - end : -1;
        }

        /**
         * Maps local coordinates to offsets from held: x along right, y straight up, z along
         * forward. For example, local(0, 1.2, -1.2) is 1.2 up and 1.2 behind.
         */
        Vector3d local(double x, double y, double z) {
            return right.func_186678_a(x).func_72441_c(0.0, y, 0.0).func_178787_e(forward.func_186678_a(z));
        }

        // ===================== planning (pure data) =====================

        void plan() {
            DaruiBlackPantherBody body = cache.body;
            int step = tick / 2; // lightning steps at half the game tick rate
            boolean alive = since < 0;
            int r = run >= 0 ? tick - run : -1; // ticks since the run started
            // Before the run starts, crouch is the current tick, so the hand-effect age below is
            // simply tick. After the run starts, that age is tick capped at run + 3.
            int crouch = run >= 0 ? run : tick;
            // Hand effects plan until two ticks into the run; planHands itself switches its parts
            // on and off by age.
            if (run < 0 || r <= 2) {
                planHands(Math.min(tick, crouch + 3), body);
            }
            // Body lightning runs while alive and on the end tick itself. On the end tick
            // planBodyLightning gets alive = false and draws only halved veins and silhouette
            // sparks.
            if (body != null && (alive || since == 0)) {
                planBodyLightning(body, step, alive, r);
            }
            if (r >= 0) {
                planTakeoff(r);
            }
            // pounce is measured from the run start in the same units as r, so r - pounce is ticks
            // since landing.
            if (pounce >= 0 && r >= pounce) {
                planSlam(r - pounce);
            }
            if (since >= 0) {
                planBurst(since);
            }
        }

        // Owner's palm positions from the throw rig, blended from an idle
        // grip; the third entry is the owner's feet.
        Vector3d[] hands(float age) {
            // Returns null when the owner is not loaded or the rig has no value for this age, and
            // every caller then skips its hand effects.
            LivingEntity owner = panther.getOwnerEntity();
            float[] rig = DaruiBlackPantherMath.throwRig(age, end);
            if (owner == null || rig == null) {
                return null;
            }
            // Grip offsets are scaled by owner height over 1.8, so a 0.9-tall owner gets offsets
            // at half size.
            double scale = owner.func_213302_cg() / 1.8;
            float yaw = MathHelper.func_219799_g(partial, owner.field_70760_ar, owner.field_70761_aq);
            double rad = Math.toRadians(yaw);
            // fwd and rgt come from the interpolated body yaw; at yaw 0, fwd is (0, 0, 1) and rgt
            // is (-1, 0, 0).
            Vector3d fwd = new Vector3d(-Math.sin(rad), 0.0, Math.cos(rad));
            Vector3d rgt = new Vector3d(-Math.cos(rad), 0.0, -Math.sin(rad));
            // The owner's interpolated feet, made relative to held so the hands share the
            // panther's local frame.
            Vector3d feet = new Vector3d(
                    MathHelper.func_219803_d(partial, owner.field_70169_q, owner.func_226277_ct_()),
                    MathHelper.func_219803_d(partial, owner.field_70167_r, owner.func_226278_cu_()),
                    MathHelper.func_219803_d(partial, owner.field_70166_s, owner.func_226281_cx_())
            ).func_178788_d(held);
            Vector3d[] out = new Vector3d[3];
            for (int side = 0; side < 2; side++) {
                double[] grip = RockLeeTaijutsuMath.rigGrip(rig, side == 0 ? 1 : -1);
                // rig[0] is the blend weight: 0 keeps the fixed idle grip, 1 uses the rig's grip,
                // and for example 0.5 lands halfway between the two positions.
                double w = rig[0];
                double[] idle = RockLeeTaijutsuMath.rigGrip(new float[]{1.0F, 0.0F, 6.0F, 10.0F, 5.0F, 0.0F},
                        side == 0 ? 1 : -1);
                double gx = idle[0] + (grip[0] - idle[0]) * w;
                double gy = idle[1] + (grip[1] - idle[1]) * w;
                double gz = idle[2] + (grip[2] - idle[2]) * w;
                out[side] = feet.func_178787_e(rgt.func_186678_a(gx * scale))
                        .func_72441_c(0.0, gy * scale, 0.0)
                        .func_178787_e(fwd.func_186678_a(gz * scale));
            }
            out[2] = feet; // owner's feet
            return out;
        }

        // Crackle around the owner's hands while the jutsu is cast.
        void planHands(int a, DaruiBlackPantherBody body) {
            // Age here is the client tick count plus partial, while the thresholds below use the
            // server-based argument a.
            Vector3d[] hands = hands(panther.field_70173_aa + partial);
            if (hands == null) {
                return;
            }
            // Crackle reseeds every tick (step = tick), unlike body lightning which changes every
            // two ticks.
            int step = tick;
            int loops = tier == 0 ? 3 : tier == 1 ? 2 : 1;
            Vector3d mid = hands[0].func_178787_e(hands[1]).func_186678_a(0.5);
            // For a up to 12, each hand gets loops jagged black strokes between two random points
            // about 0.3 from the palm.
            if (a <= 12) {
                for (int side = 0; side < 2; side++) {
                    for (int i = 0; i < loops; i++) {
                        Vector3d from = hands[side].func_178787_e(
                                sphere(seed, side * 10 + i, 30 + step).func_186678_a(0.30));
                        Vector3d to = hands[side].func_178787_e(
                                sphere(seed, side * 10 + i, 60 + step).func_186678_a(0.34));
                        strokes.add(Stroke.black(
                                jag(from, to, seed * 3 + side * 31 + i * 7 + step * 131, 3, 0.12), 0.045F, 1.0F));
                    }
                }
            }
            if (a < 5) {
                int knots = tier == 0 ? 6 : 3;
                // Knot size grows with age: a = 0 gives 0.16, a = 4 gives 0.36, and the glow disc
                // radius is 0.55 of that.
                double size = 0.16 + 0.05 * a;
                for (int i = 0; i < knots; i++) {
                    Vector3d from = mid.func_178787_e(
                            sphere(seed, i, 40 + step).func_186678_a(size * 0.3));
                    Vector3d to = mid.func_178787_e(
                            sphere(seed, i, 50 + step).func_186678_a(size));
                    strokes.add(Stroke.black(
                            jag(from, to, seed * 5 + i * 19 + step * 61, 2, 0.30), 0.035F, 1.0F));
                }
                glows.add(new Glow(mid, (float) size * 0.55F, 0x5078FF, 90, 0.05));
            }
            // arcs from the hands to the panther's chest
            if (body != null && a >= 1 && a <= 9) {
                // For a from 1 to 9 and with a body present, one five-kink arc per hand runs to a
                // random point within 0.4 of the chest.
                for (int side = 0; side < 2; side++) {
                    Vector3d target = body.chest.func_178787_e(
                            sphere(seed, side, 90 + step).func_186678_a(0.40));
                    strokes.add(Stroke.black(
                            jag(hands[side], target, seed * 7 + side * 17 + step * 37, 5, 0.22), 0.06F, 1.0F));
                }
            }
            // bolts rising from the ground around the owner
            if (a >= 2 && a <= 12) {
                // For a from 2 to 12, bolts run from around the feet, about 0.5 out and 0.1 to 0.4
                // up, to 1.2 to 1.7 up.
                int arcs = tier == 0 ? 3 : 2;
                for (int i = 0; i < arcs; i++) {
                    // The hash channel uses step / 2, so these bolts keep their layout for two
                    // ticks before reshuffling.
                    double angle = 6.283185307179586 * CelImpactKit.hash01(seed, i, 120 + step / 2);
                    Vector3d low = hands[2].func_72441_c(Math.cos(angle) * 0.5, 0.10 + 0.30 * CelImpactKit.hash01(seed, i, 121 + step / 2), Math.sin(angle) * 0.5);
                    double angle2 = angle + 0.9 * (CelImpactKit.hash01(seed, i, 122 + step / 2) - 0.5);
                    Vector3d high = hands[2].func_72441_c(Math.cos(angle2) * 0.42, 1.2 + 0.5 * CelImpactKit.hash01(seed, i, 123 + step / 2), Math.sin(angle2) * 0.42);
                    // Bolt age is step / 2 * 2 with integer division first, so it only takes even
                    // values and holds each for two ticks.
                    bolts.add(new Bolt(low, high, 0.024F, seed * 11 + i, 5, step / 2 * 2.0F, 0.9F));
                }
            }
            // palm flashes with sparks thrown forward
            if (a >= 12 && a <= 14) {
                // k runs 0..2 over a = 12..14, shrinking the outer palm glow from 0.20 to 0.12
                // while the white center stays at 0.09.
                float k = a - 12;
                for (int side = 0; side < 2; side++) {
                    glows.add(new Glow(hands[side], 0.20F - 0.04F * k, 0x7FA6FF, 150, 0.08));
                    glows.add(new Glow(hands[side], 0.09F, 0xFFFFFF, 230, 0.1));
                    for (int i = 0; i < 3; i++) {
                        // Spark directions are forward bent by a random vector of length 0.7 and
                        // normalized, and each of the three is 0.1 longer than the previous one.
                        Vector3d dir = forward.func_178787_e(sphere(seed, side * 5 + i, 140 + tick).func_186678_a(0.7)).func_72432_b();
                        strokes.add(Stroke.spark(jag(hands[side], hands[side].func_178787_e(dir.func_186678_a(0.45 + 0.1 * i)), seed * 3 + side * 7 + i + tick * 11, 2, 0.3)));
                    }
                }
            }
        }

        // Lightning on and around the body: veins, silhouette sparks, ground
        // and air arcs, eyes, mouth and speed lines.
        void planBodyLightning(DaruiBlackPantherBody body, int step, boolean alive, int r) {
            DaruiBlackPantherPose.Params p = cache.params;
            // Beat 0 is the forming phase; it adds half again as many veins and selects the
            // forming hull row in draw.
            boolean forming = p.beat == 0;
            // veins over the body, denser while forming
            int veins = VEINS[tier] + (forming ? VEINS[tier] / 2 : 0);
            // For example, tier 0 while forming asks for 18 + 9 = 27 vein walks; on the end tick
            // (not alive) it asks for 13.
            for (Vector3d[] walk : body.veins(seed, step, alive ? veins : veins / 2)) {
                strokes.add(Stroke.vein(walk));
            }
            // sparks off the silhouette
            for (Vector3d[] s : body.silhouette(camera, seed, step, CRACKLE[tier])) {
                // The hash includes strokes.size(), so spark shapes depend on how many strokes
                // were planned before. Reordering planning calls changes these sparks.
                int h = seed * 13 + strokes.size() * 7 + step;
                double length = 0.16 + 0.32 * CelImpactKit.hash01(h, 1, 1400);
                Vector3d tip = s[0].func_178787_e(s[1].func_186678_a(length))
                        .func_178787_e(sphere(h, 2, 1401).func_186678_a(length * 0.4));
                // Each spark starts 0.02 inside the silhouette point along its direction and
                // reaches 0.16 to 0.48 beyond it, bent sideways by up to 0.4 of that length.
                strokes.add(Stroke.spark(jag(s[0].func_178788_d(s[1].func_186678_a(0.02)), tip, h, 2, 0.25)));
            }
            // On the end tick, only veins and silhouette sparks are planned; arcs, eyes, mouth and
            // speed lines stop.
            if (!alive) {
                return;
            }
            // Arcs reseed every two ticks through frame, matching the body's step.
            int frame = tick / 2;
            // arcs from the underside to the ground, then up from the back
            for (int i = 0; i < GROUND_ARCS[tier]; i++) {
                // Each ground arc starts at an underside point and ends 0.03 above y = 0, within
                // 0.8 horizontally of its start.
                Vector3d from = body.underside(seed + frame * 31, i);
                Vector3d to = new Vector3d(from.field_72450_a + (CelImpactKit.hash01(seed, i, 1500 + frame) - 0.5) * 1.6,
                        0.03, from.field_72449_c + (CelImpactKit.hash01(seed, i, 1501 + frame) - 0.5) * 1.6);
                bolts.add(new Bolt(from, to, 0.03F, seed * 5 + i * 3 + frame, 5, frame * 2.0F, 0.95F));
            }
            for (int i = 0; i < AIR_ARCS[tier]; i++) {
                // topside returns a point and a direction. The arc ends 0.7 along that direction,
                // 0.5 higher, plus a random offset up to 0.45.
                Vector3d[] top = body.topside(seed + frame * 17, i);
                Vector3d to = top[0].func_178787_e(top[1].func_186678_a(0.7)).func_72441_c(0.0, 0.5, 0.0)
                        .func_178787_e(sphere(seed, i, 1510 + frame).func_186678_a(0.45));
                bolts.add(new Bolt(top[0], to, 0.026F, seed * 9 + i * 5 + frame, 5, frame * 2.0F, 0.9F));
            }
            // glowing eyes, with trails once running
            float scale = cache.skeleton.scale;
            // Null eye entries are skipped, so a body may supply fewer than two eyes.
            for (float[] e : body.eyes) {
                if (e == null) {
                    continue;
                }
                Vector3d eye = new Vector3d(e[0], e[1], e[2]);
                // With a skeleton scale of 1.0, hs is 1.3 and the three layered glows get radii
                // 0.247, 0.156 and 0.091. Their push grows slightly, so the smaller, brighter
                // discs sit nearer the camera and draw over the larger ones.
                float hs = (float) (scale * 1.3);
                glows.add(new Glow(eye, 0.19F * hs, 0x6E96FF, 70, 0.14));
                glows.add(new Glow(eye, 0.12F * hs, 0xBED7FF, 140, 0.15));
                glows.add(new Glow(eye, 0.07F * hs, 0xFFFCE8, 255, 0.16));
                // Trails appear from the first tick after the run starts; each ends 1 block behind
                // the eye and 0.08 higher, along the panther's forward.
                if (r >= 1) {
                    Vector3d tail = eye.func_178788_d(forward.func_186678_a(1.0)).func_72441_c(0.0, 0.08, 0.0);
                    strokes.add(Stroke.trail(eye, tail));
                }
            }
            // glow and a spark at the open mouth
            double open = body.open;
            // Mouth glow sizes grow with opening. For example, open = 1 and scale 1 give radii
            // 0.28 and 0.12, and the spark runs from 0.12 behind to 0.18 ahead of the mouth.
            if (open > 0.05) {
                glows.add(new Glow(body.mouth, (float) (0.10 + 0.18 * open) * scale, 0xA066FF, 120, 0.06));
                glows.add(new Glow(body.mouth, (float) (0.05 + 0.07 * open) * scale, 0xEEDDFF, 190, 0.08));
                Vector3d a = body.mouth.func_178788_d(body.headForward.func_186678_a(0.12 * scale));
                Vector3d b = body.mouth.func_178787_e(body.headForward.func_186678_a(0.18 * scale))
                        .func_178787_e(sphere(seed, 3, 1520 + step).func_186678_a(0.10 * scale));
                strokes.add(Stroke.spark(jag(a, b, seed * 21 + step, 3, 0.30)));
            }
            // speed lines behind the panther while running
            if (r >= 1) {
                // Speed lines are placed in local space and reseeded every tick, so they flicker
                // rather than slide.
                int lines = tier == 0 ? 7 : tier == 1 ? 4 : 2;
                for (int i = 0; i < lines; i++) {
                    double x = (CelImpactKit.hash01(seed, i, 1600 + tick) - 0.5) * 1.9;
                    double y = 0.35 + 2.0 * CelImpactKit.hash01(seed, i, 1601 + tick);
                    double z0 = -2.4 - 0.8 * CelImpactKit.hash01(seed, i, 1602 + tick);
                    double length = 2.0 + 2.6 * CelImpactKit.hash01(seed, i, 1603 + tick);
                    // Lines sit 2.4 to 3.2 behind the panther, 0.35 to 2.35 up plus the pose lift,
                    // and run 2 to 4.6 further back; x spreads ±0.95 sideways.
                    strokes.add(Stroke.speed(local(x, y + cache.params.lift, z0),
                            local(x, y + cache.params.lift, z0 - length)));
                }
            }
        }

        // Cracks and dust behind the start point at takeoff.
        void planTakeoff(int r) {
            // The window matches crackAlpha, which is 0 from 26 on.
            if (r > 26) {
                return; // cracks and puffs have faded
            }
            // The start position is stored on the entity; subtracting held puts it in the same
            // local frame as everything else.
            Vector3d at = panther.getStart().func_178788_d(held);
            Vector3d back = forward.func_186678_a(-1.0);
            // Cracks center 1.6 behind the start and 0.35 to the right, spread over an arc of 2.4
            // radians around the backward direction.
            Vector3d push = at.func_178787_e(back.func_186678_a(1.6)).func_178787_e(right.func_186678_a(0.35));
            // spread starts at 0.5 and grows by 0.25 per tick until it reaches 1.0 at r = 2, so
            // the cracks shoot out over the first ticks.
            cracks.add(new Cracks(push, 7, 0.5, 1.1, 1.4, seed + 1, crackAlpha(r),
                    Math.atan2(back.field_72449_c, back.field_72450_a), 2.4,
                    Math.min(1.0F, 0.5F + r * 0.25F)));
            // dust puffs, skipped at the lowest tier
            if (tier < 2) {
                // Five dust clusters sit 2.2 to 3.2 behind the start and ±0.8 sideways, rising
                // 0.03 per tick.
                for (int i = 0; i < 5; i++) {
                    double side = (CelImpactKit.hash01(seed, i, 1700) - 0.5) * 1.6;
                    double behind = 2.2 + 1.0 * CelImpactKit.hash01(seed, i, 1701);
                    // Each puff breaks between tick 7 and 11 by its own hash, so the dust does not
                    // vanish all at once.
                    float size = puffSize(r, 7 + (int) (5.0F * CelImpactKit.hash01(seed, i, 1702)));
                    if (size <= 0.0F) {
                        continue;
                    }
                    Vector3d c = at.func_178787_e(right.func_186678_a(side))
                            .func_178787_e(back.func_186678_a(behind)).func_72441_c(0.0, 0.18 + 0.03 * r, 0.0);
                    cluster(puffs, c, (0.20F + 0.12F * CelImpactKit.hash01(seed, i, 1703)) * size, ROW_DUST, DUST_OUTLINE, seed * 3 + i);
                }
            }
        }

        // Cracks, smoke and dark arcs where the pounce lands.
        void planSlam(int k) {
            if (k > 26) {
                return;
            }
            // The landing point lies 0.9 * pounce + 1.0 ahead of the start along forward. For
            // example, pounce 10 lands 10 blocks ahead, and the y is then forced to 0, the local
            // floor.
            Vector3d at = panther.getStart().func_178788_d(held).func_178787_e(forward.func_186678_a(0.9 * pounce + 1.0));
            at = new Vector3d(at.field_72450_a, 0.0, at.field_72449_c);
            // Arc 2π selects the full-circle layout in Cracks.draw, so the angle argument 0.0 is
            // not used here.
            cracks.add(new Cracks(at, 8, 0.4, 1.0, 1.3, seed + 2, crackAlpha(k), 0.0, 6.283185307179586, Math.min(1.0F, 0.55F + k * 0.25F)));
            if (tier < 2) {
                for (int i = 0; i < 4; i++) {
                    // Four smoke clusters spread by quarter turns, each offset by up to half a
                    // quarter, at radius 0.9 around the landing.
                    double angle = 6.283185307179586 * (i + 0.5 * CelImpactKit.hash01(seed, i, 1800)) / 4.0;
                    float size = puffSize(k, 6 + (int) (5.0F * CelImpactKit.hash01(seed, i, 1801)));
                    if (size <= 0.0F) {
                        continue;
                    }
                    Vector3d c = at.func_72441_c(Math.cos(angle) * 0.9, 0.22 + 0.03 * k, Math.sin(angle) * 0.9);
                    cluster(puffs, c, (0.22F + 0.1F * CelImpactKit.hash01(seed, i, 1802)) * size, ROW_SMOKE, SMOKE_OUTLINE, seed * 5 + i);
                }
            }
            if (k <= 2) {
                // Dark arcs show on k = 0, 1 and 2. They are 0.7 as long on the first tick and
                // fade to alpha 0.6 on the last.
                int count = tier == 0 ? 7 : 4;
                for (int i = 0; i < count; i++) {
                    double angle = 6.283185307179586 * (i + 0.6 * CelImpactKit.hash01(seed, i, 1810 + k)) / count;
                    double length = (1.0 + 1.0 * CelImpactKit.hash01(seed, i, 1811 + k)) * (k == 0 ? 0.7 : 1.0);
                    Vector3d from = at.func_72441_c(0.0, 0.15, 0.0);
                    Vector3d to = from.func_72441_c(Math.cos(angle) * length, 0.25 + 0.6 * CelImpactKit.hash01(seed, i, 1812 + k), Math.sin(angle) * length);
                    strokes.add(Stroke.black(jag(from, to, seed * 17 + i * 5 + k * 41, 4, 0.18), 0.07F, k == 2 ? 0.6F : 1.0F));
                }
            }
        }

        // End burst: cracks and dark arcs, then the body breaks into smoke
        // along the spine with sparks between the puffs.
        void planBurst(int e) {
            DaruiBlackPantherPose.Skeleton s = cache.skeleton;
            DaruiBlackPantherBody body = cache.body;
            // Without a body mesh, the burst centers 1.2 above and 1.2 behind held.
            Vector3d center = body != null ? body.center : local(0.0, 1.2, -1.2);
            // crack ring on the floor under the body
            cracks.add(new Cracks(new Vector3d(center.field_72450_a, 0.0, center.field_72449_c), 9, 0.6, 1.4,
                    1.6, seed + 3, crackAlpha(e), 0.0, 6.283185307179586, Math.min(1.0F, 0.5F + e * 0.25F)));
            // Dark arcs only for e from 0 to 5: 11, 7 or 4 of them by tier, drawn at half alpha
            // from e = 4.
            if (e <= 5) {
                int count = tier == 0 ? 11 : tier == 1 ? 7 : 4;
                for (int i = 0; i < count; i++) {
                    int h = seed * 23 + i;
                    Vector3d dir = sphere(h, i, 1900 + e);
                    // The vertical component is folded upward (|y| * 0.8 + 0.1) before
                    // normalizing, so no arc points down into the floor.
                    dir = new Vector3d(dir.field_72450_a, Math.abs(dir.field_72448_b) * 0.8 + 0.1, dir.field_72449_c).func_72432_b();
                    // Lengths run 1.8 to 3.4 blocks, cut to 0.6 of that on the end tick.
                    double length = (1.8 + 1.6 * CelImpactKit.hash01(h, i, 1901)) * (e == 0 ? 0.6 : 1.0);
                    Vector3d from = center.func_178787_e(sphere(h, i, 1902).func_186678_a(0.5));
                    strokes.add(Stroke.black(jag(from, from.func_178787_e(dir.func_186678_a(length)), h + e * 97, 5, 0.20), 0.08F, e >= 4 ? 0.5F : 1.0F));
                }
            }
            // Smoke and sparks need at least one tick after the end and a solved skeleton.
            if (e < 1 || s == null) {
                return;
            }
            // smoke puffs at spine stations and at the head, each breaking up on its own tick
            DaruiBlackPantherBody.Frame f = new DaruiBlackPantherBody.Frame(forward, right);
            int[] stations = {1, 2, 3, 4, 5, 6, 7, 8};
            int count = tier == 2 ? 4 : stations.length;
            for (int i = 0; i <= count; i++) {
                // The loop runs one step past count and uses the head on that step. At tier 2,
                // count 4 picks stations 1, 3, 5 and 7; otherwise all eight. The spine must
                // therefore hold at least nine points.
                double[] point = i < count ? f.at(s.spine[stations[i * stations.length / count]]) : f.at(s.head);
                // breakAt 9 to 16 per station staggers the smoke so it dissolves piece by piece
                // until about e = 18.
                int breakAt = 9 + (int) (8.0F * CelImpactKit.hash01(seed, i, 2000));
                float size = puffSize(e, breakAt);
                if (size <= 0.0F) {
                    continue;
                }
                double rise = 0.035 * e;
                // Puffs sit 0.2 below the spine point but no lower than 0.35, rise 0.035 per tick,
                // and are jittered up to 0.25.
                Vector3d c = new Vector3d(point[0], Math.max(0.35, point[1] - 0.2) + rise, point[2])
                        .func_178787_e(sphere(seed, i, 2001).func_186678_a(0.25));
                float radius = (0.36F + 0.2F * CelImpactKit.hash01(seed, i, 2002)) * s.scale * size;
                cluster(puffs, c, radius, ROW_SMOKE, SMOKE_OUTLINE, seed * 7 + i);
            }
            // sparks between randomly picked puffs
            if (e <= 12 && puffs.size() >= 2) {
                // Endpoints are drawn from the whole puff list, including the two small puffs of
                // each cluster, and reseeded every two ticks through e / 2.
                int arcs = tier == 0 ? 3 : 1;
                for (int i = 0; i < arcs; i++) {
                    Puff a = puffs.get((int) (CelImpactKit.hash01(seed, i, 2010 + e / 2) * puffs.size()));
                    Puff b = puffs.get((int) (CelImpactKit.hash01(seed, i, 2011 + e / 2) * puffs.size()));
                    // When both hashes pick the same puff, that spark is dropped rather than drawn
                    // with zero length.
                    if (a == b) {
                        continue;
                    }
                    strokes.add(Stroke.spark(jag(a.center, b.center, seed * 29 + i + e / 2 * 7, 4, 0.25)));
                }
            }
        }

        // ===================== drawing =====================

        void draw(IRenderTypeBuffer buffers) {
            // The pose matrix after the held offset, shared by the body, strokes and discs; crack
            // decals push their own offset on the stack instead.
            Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
            DaruiBlackPantherBody.Ctx c = new DaruiBlackPantherBody.Ctx(matrix, camera);
            // The body buffer is opened first and used for the hull and for every lobe.
            c.b = buffers.getBuffer(BODY);

            // body hull with rim and halo outlines
            DaruiBlackPantherBody body = cache.body;
            // Outline thickness grows with camera distance and is clamped to 0.02..0.22. For
            // example, 10 blocks gives 0.032 and 100 blocks would give 0.32, clamped to 0.22.
            float inner = (float) MathHelper.func_151237_a(camera.func_72433_c() * 0.0032, 0.02, 0.22);
            int r = run >= 0 ? tick - run : -1;
            // The body is drawn while alive and for the end tick plus two ticks after it, while it
            // is blown apart.
            if (body != null && (since < 0 || since <= 2)) {
                DaruiBlackPantherPose.Params p = cache.params;
                // flash at the end, at the run start and on beat 6; after the
                // end the body is pushed apart and shrunk
                boolean flash = since == 0 || r == 0 || p.beat == 6;
                // A flash happens on the end tick, on the run's first tick or on beat 6. From
                // since = 1 the body gets an offset of 0.45 * since in x and 0.12 * since up, and
                // a shrink of 1 - 0.26 * since: 0.74 at since 1, 0.48 at since 2.
                Vector3d explode = since >= 1 ? new Vector3d(0.45 * since, 0.12 * since, 0.0) : null;
                float shrink = since >= 1 ? 1.0F - 0.26F * since : 1.0F;
                // A flash takes precedence over forming, which takes precedence over the normal
                // body row.
                int row = flash ? ROW_FLASH : p.beat == 0 ? ROW_FORM : ROW_BODY;
                body.drawBody(c, row, seed, tick / 2, 0.0F, explode, shrink);
                // details only while the body is intact
                if (explode == null) {
                    body.drawDetails(c, flash);
                }
                // The rim hull is always drawn, dark on flash frames. The wider halo at 2.3 times
                // the thickness is left out on flash frames.
                body.drawHull(c, inner, flash ? FLASH_RIM : RIM, explode, shrink);
                if (!flash) {
                    body.drawHull(c, inner * 2.3F, HALO, explode, shrink);
                }
            }

            // smoke puffs, skipped when the camera is inside one
            int[] res = CelImpactKit.LOBE_RES[tier];
            // Lobe resolution comes from a per-tier table; dust passes 0.80 instead of 0.92 to
            // buildBlob.
            for (Puff puff : puffs) {
                double dx = camera.field_72450_a - puff.center.field_72450_a;
                double dy = camera.field_72448_b - puff.center.field_72448_b;
                double dz = camera.field_72449_c - puff.center.field_72449_c;
                // A puff is skipped when the camera is within about 1.1 of its radius (the square
                // root of 1.2), so a lobe never wraps around the view.
                if (dx * dx + dy * dy + dz * dz < puff.radius * puff.radius * 1.2) {
                    continue;
                }
                CelImpactKit.Blob blob = CelImpactKit.buildBlob(res[0], res[1], puff.center.field_72450_a, puff.center.field_72448_b,
                        puff.center.field_72449_c, puff.radius, puff.row == ROW_DUST ? 0.80 : 0.92, 0.020);
                drawBlob(c, blob, puff.row, puff.outline, inner * 0.8F);
            }

            // ground cracks on the decal buffer
            if (!cracks.isEmpty()) {
                // Cracks go to the decal type, and each one pushes its own offset on the stack and
                // pops it again.
                IVertexBuilder decal = buffers.getBuffer(CelImpactKit.DECAL);
                for (Cracks crack : cracks) {
                    crack.draw(decal, stack);
                }
            }

            // The dark buffer is requested only when some stroke has a dark sleeve; vein, spark,
            // trail and speed strokes have none.
            boolean anyDark = false;
            for (Stroke s : strokes) {
                anyDark |= s.dark > 0.0F;
            }
            // Every stroke, disc and star vertex writes a fixed up normal, so this matrix does not
            // vary the result with direction.
            Matrix3f normal = stack.func_227866_c_().func_227872_b_();
            // dark stroke sleeves first
            if (anyDark) {
                // Sleeves go first, so the additive glow and core ribbons of the same stroke land
                // on top of the dark band.
                IVertexBuilder dark = buffers.getBuffer(DARK);
                for (Stroke s : strokes) {
                    if (s.dark > 0.0F) {
                        polyline(dark, matrix, normal, s.points, camera, s.dark, DARK_STROKE, (int) (225.0F * s.alpha), s.taper);
                    }
                }
            }
            // additive glow and core ribbons on top
            IVertexBuilder glow = buffers.getBuffer(GLOW);
            // Each stroke can add two ribbons: a wide glow at its glowAlpha and a thin core at
            // full alpha, both scaled by the stroke's alpha.
            for (Stroke s : strokes) {
                if (s.glow > 0.0F) {
                    polyline(glow, matrix, normal, s.points, camera, s.glow, s.glowRgb, (int) (s.glowAlpha * s.alpha), s.taper);
                }
                if (s.core > 0.0F) {
                    polyline(glow, matrix, normal, s.points, camera, s.core, s.coreRgb, (int) (255.0F * s.alpha), s.taper);
                }
            }
            // camera-facing glow discs, pushed toward the camera
            for (Glow g : glows) {
                // Each disc is moved push units toward the camera, so eye layers with larger push
                // draw in front of wider ones.
                Vector3d toward = camera.func_178788_d(g.center).func_72432_b();
                disc(glow, matrix, normal, g.center.func_178787_e(toward.func_186678_a(g.push)),
                        camera, g.radius, 8, g.rgb, g.alpha);
            }
            // Bolts go into the same additive buffer, after every stroke and disc.
            for (Bolt b : bolts) {
                LayeredLightningGeometry.drawNormalBolt(stack, glow, b.from, b.to, b.width,
                        b.seed, b.segments, b.age, b.alpha,
                        LayeredLightningGeometry.TopologyClock.FINE);
            }
        }
    }

    /**
     * The shock on a victim: a dark burst from the torso, smoke, crackle
     * around the victim fading out, and a flash with a star on the first tick.
     */
    private static final class ShockRender extends EntityRenderer<DaruiBlackPanther.ShockEntity> {
        private ShockRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0.0F;
        }

        @Override
        public ResourceLocation func_110775_a(DaruiBlackPanther.ShockEntity entity) {
            return RAMP;
        }

        @Override
        public void func_225623_a_(DaruiBlackPanther.ShockEntity shock, float entityYaw, float partialTicks,
                MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
            // Shock time is the client-side entity age: the burst covers ages 1 to 4, smoke 1 to
            // 11, the flash only age 0, and nothing past 24.
            int a = shock.field_70173_aa;
            if (a > 24) {
                return;
            }
            Vector3d origin = new Vector3d(
                    MathHelper.func_219803_d(partialTicks, shock.field_70142_S, shock.func_226277_ct_()),
                    MathHelper.func_219803_d(partialTicks, shock.field_70137_T, shock.func_226278_cu_()),
                    MathHelper.func_219803_d(partialTicks, shock.field_70136_U, shock.func_226281_cx_()));
            // Without a victim, a 1.8 by 0.6 body standing at the shock origin is assumed.
            Entity victim = shock.getVictim();
            double height = 1.8;
            double width = 0.6;
            Vector3d feet = Vector3d.field_186680_a;
            if (victim != null) {
                height = victim.func_213302_cg();
                width = victim.func_213311_cf();
                feet = new Vector3d(
                        MathHelper.func_219803_d(partialTicks, victim.field_70142_S, victim.func_226277_ct_()),
                        MathHelper.func_219803_d(partialTicks, victim.field_70137_T, victim.func_226278_cu_()),
                        MathHelper.func_219803_d(partialTicks, victim.field_70136_U, victim.func_226281_cx_())
                ).func_178788_d(origin);
            }
            // Camera and feet are relative to the interpolated shock origin, and nothing is pushed
            // on the stack, so geometry is placed relative to where the shock is drawn.
            Vector3d camera = field_76990_c.field_217783_c.func_216785_c().func_178788_d(origin);
            int tier = camera.func_72433_c() < 18.0 ? 0 : camera.func_72433_c() < 36.0 ? 1 : 2;
            tier = Math.min(2, Math.max(tier, JutsuVisualBudget.qualityTier()));
            // The shock uses its own seed formula, separate from the panther seeds.
            int seed = shock.func_145782_y() * 613 + 7;
            // Burst and star come from 55% of the victim's height above its feet.
            Vector3d center = feet.func_72441_c(0.0, height * 0.55, 0.0);
            // Fade stays 1 up to age 19, then drops a quarter per tick: age 22 gives 0.5 and age
            // 24 gives 0.
            float fade = a >= 20 ? MathHelper.func_76131_a(1.0F - (a - 20) / 4.0F, 0.0F, 1.0F) : 1.0F;

            List<Stroke> strokes = new ArrayList<>();
            List<Puff> puffs = new ArrayList<>();
            List<Bolt> bolts = new ArrayList<>();

            // dark burst from the victim's torso, then smoke around it
            if (a >= 1 && a <= 4) {
                // Eight or five dark arcs with upward-biased directions. They are shortest on age
                // 1 (0.75), slightly shorter on age 4 (0.8), and at alpha 0.55 on age 4.
                int count = tier == 0 ? 8 : 5;
                for (int i = 0; i < count; i++) {
                    Vector3d dir = sphere(seed, i, 2100 + a);
                    dir = new Vector3d(dir.field_72450_a, dir.field_72448_b * 0.7 + 0.15, dir.field_72449_c).func_72432_b();
                    double length = (0.9 + 1.0 * CelImpactKit.hash01(seed, i, 2101)) * (a == 1 ? 0.75 : a == 4 ? 0.8 : 1.0);
                    strokes.add(Stroke.black(jag(center, center.func_178787_e(dir.func_186678_a(length)), seed * 3 + i * 11 + a * 53, 4, 0.20), 0.06F, a == 4 ? 0.55F : 1.0F));
                }
            }
            if (a >= 1 && a <= 11 && tier < 2) {
                for (int i = 0; i < 4; i++) {
                    // Puff time starts one tick late (a - 1), so each puff pops in at age 1.
                    // Breaking ticks of 6 to 9 clear all smoke before age 12.
                    float size = puffSize(a - 1, 6 + (int) (4.0F * CelImpactKit.hash01(seed, i, 2110)));
                    if (size <= 0.0F) {
                        continue;
                    }
                    double angle = 6.283185307179586 * (i + 0.4 * CelImpactKit.hash01(seed, i, 2111)) / 4.0;
                    // Puffs circle the torso at 0.9 of the victim width, spread vertically around
                    // the center and rising 0.04 per tick.
                    Vector3d c = center.func_72441_c(Math.cos(angle) * width * 0.9,
                            (CelImpactKit.hash01(seed, i, 2112) - 0.3) * 0.6 + 0.04 * a, Math.sin(angle) * width * 0.9);
                    cluster(puffs, c, (0.17F + 0.08F * CelImpactKit.hash01(seed, i, 2113)) * size, ROW_SMOKE, SMOKE_OUTLINE, seed + i);
                }
            }

            // crackle around the victim and a ground bolt, fading out at the end
            if (fade > 0.0F) {
                // Crackle reseeds every two ticks and is drawn while fade is above 0, up to age
                // 23.
                int step = a / 2;
                int count = tier == 0 ? 4 : tier == 1 ? 3 : 2;
                // A 0.6-wide victim gives a crackle radius of 0.422, just outside the hitbox.
                double radius = width * 0.62 + 0.05;
                for (int i = 0; i < count; i++) {
                    double t0 = 6.283185307179586 * CelImpactKit.hash01(seed, i, 2200 + step);
                    double t1 = t0 + (CelImpactKit.hash01(seed, i, 2201 + step) - 0.5) * 2.2;
                    double y0 = height * (0.12 + 0.8 * CelImpactKit.hash01(seed, i, 2202 + step));
                    // End heights are clamped between 0.05 and the victim's height, so arcs stay
                    // on the body.
                    double y1 = MathHelper.func_151237_a(y0 + (CelImpactKit.hash01(seed, i, 2203 + step) - 0.5) * 0.9, 0.05, height);
                    Vector3d from = feet.func_72441_c(Math.cos(t0) * radius, y0, Math.sin(t0) * radius);
                    Vector3d to = feet.func_72441_c(Math.cos(t1) * radius, y1, Math.sin(t1) * radius);
                    Stroke s = Stroke.black(jag(from, to, seed * 5 + i * 13 + step * 71, 4, 0.16), 0.04F, fade);
                    strokes.add(s);
                }
                // The ground bolt appears two ticks out of every four (a % 4 of 0 or 1), giving a
                // blinking arc.
                if (a % 4 < 2) {
                    Vector3d from = feet.func_178787_e(sphere(seed, 0, 2210 + step).func_186678_a(radius)
                            .func_72441_c(0.0, height * 0.3, 0.0));
                    Vector3d to = feet.func_72441_c((CelImpactKit.hash01(seed, 1, 2211 + step) - 0.5) * 1.4, 0.02,
                            (CelImpactKit.hash01(seed, 2, 2211 + step) - 0.5) * 1.4);
                    bolts.add(new Bolt(from, to, 0.024F, seed + step, 4, step * 2.0F, 0.85F * fade));
                }
            }

            // Unlike the panther, the shock draws straight with the incoming pose.
            Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
            Matrix3f normal = stack.func_227866_c_().func_227872_b_();
            // smoke puffs
            if (!puffs.isEmpty()) {
                DaruiBlackPantherBody.Ctx c = new DaruiBlackPantherBody.Ctx(matrix, camera);
                c.b = buffers.getBuffer(BODY);
                int[] res = CelImpactKit.LOBE_RES[tier];
                // Same distance-based outline thickness as the panther body.
                float outline = (float) MathHelper.func_151237_a(camera.func_72433_c() * 0.0032, 0.02, 0.22);
                for (Puff puff : puffs) {
                    // Here the last buildBlob argument is the victim's feet height plus 0.02,
                    // where the panther passes a fixed 0.020.
                    CelImpactKit.Blob blob = CelImpactKit.buildBlob(res[0], res[1], puff.center.field_72450_a, puff.center.field_72448_b,
                            puff.center.field_72449_c, puff.radius, 0.9, feet.field_72448_b + 0.02);
                    drawBlob(c, blob, puff.row, puff.outline, outline);
                }
            }

            // flash discs and a dark and a bright star on the first tick
            if (a == 0) {
                // On age 0, two stacked discs form the flash: a 1.05 white disc and a wider,
                // fainter 1.50 blue one.
                IVertexBuilder glow = buffers.getBuffer(GLOW);
                disc(glow, matrix, normal, center, camera, 1.05F, 10, 0xFFFFFF, 210);
                disc(glow, matrix, normal, center, camera, 1.50F, 10, 0x8FB4FF, 90);
            }
            // Dark pass: the dark star on age 0, then the stroke sleeves, so every glow pass below
            // draws over them.
            IVertexBuilder dark = buffers.getBuffer(DARK);
            if (a == 0) {
                // The dark star is slightly larger and wider (0.85 to 1.75 long, 0.13 wide) than
                // the bright one drawn later, so it frames it.
                star(dark, matrix, normal, center, camera, seed, tier == 0 ? 12 : 8, 0.85F, 1.75F, 0.13F, DARK_STROKE, 245);
            }
            for (Stroke s : strokes) {
                if (s.dark > 0.0F) {
                    polyline(dark, matrix, normal, s.points, camera, s.dark, DARK_STROKE, (int) (225.0F * s.alpha), s.taper);
                }
            }
            IVertexBuilder glow = buffers.getBuffer(GLOW);
            if (a == 0) {
                // Bright, thin star (0.03 wide) laid over the dark one with the same seed, so its
                // spikes follow the same angles.
                star(glow, matrix, normal, center, camera, seed, tier == 0 ? 12 : 8, 0.8F, 1.65F, 0.03F, CORE, 255);
            }
            for (Stroke s : strokes) {
                if (s.glow > 0.0F) {
                    polyline(glow, matrix, normal, s.points, camera, s.glow, s.glowRgb, (int) (s.glowAlpha * s.alpha), s.taper);
                }
                if (s.core > 0.0F) {
                    polyline(glow, matrix, normal, s.points, camera, s.core, s.coreRgb, (int) (255.0F * s.alpha), s.taper);
                }
            }
            for (Bolt b : bolts) {
                LayeredLightningGeometry.drawNormalBolt(stack, glow, b.from, b.to, b.width,
                        b.seed, b.segments, b.age, b.alpha,
                        LayeredLightningGeometry.TopologyClock.FINE);
            }
            // Same base call as the panther renderer, at full light.
            super.func_225623_a_(shock, entityYaw, partialTicks, stack, buffers, FULL_LIGHT);
        }
    }

    // ===================== plan data =====================

    static final class Stroke {
        /**
         * Points are shared by every ribbon pass. The three half-widths (dark, glow, core) are in
         * world units, and a width of 0 skips that pass.
         */
        Vector3d[] points;
        float dark;
        float glow;
        float core;
        int glowRgb = CORE_GLOW;
        int glowAlpha = 95;
        int coreRgb = CORE;
        float alpha = 1.0F;
        boolean taper;

        /**
         * Black strokes carry all three layers, with glow at 0.75 and core at 0.26 of the sleeve.
         * For example, half 0.06 gives glow 0.045 and core 0.0156.
         */
        static Stroke black(Vector3d[] points, float half, float alpha) {
            Stroke s = new Stroke();
            s.points = points;
            s.dark = half;
            s.glow = half * 0.75F;
            s.core = half * 0.26F;
            s.alpha = alpha;
            return s;
        }

        /**
         * Veins have no dark sleeve: a faint glow plus a thin core, without taper.
         */
        static Stroke vein(Vector3d[] points) {
            Stroke s = new Stroke();
            s.points = points;
            s.glow = 0.034F;
            s.core = 0.011F;
            s.glowAlpha = 110;
            return s;
        }

        /**
         * Sparks taper to nothing at their last point and have glow and core only.
         */
        static Stroke spark(Vector3d[] points) {
            Stroke s = new Stroke();
            s.points = points;
            s.glow = 0.05F;
            s.core = 0.016F;
            s.glowAlpha = 120;
            s.taper = true;
            return s;
        }

        /**
         * Trails are four points evenly spaced along a straight line (0, 0.35, 0.7, 1), so
         * tapering steps down over three segments.
         */
        static Stroke trail(Vector3d from, Vector3d to) {
            Stroke s = new Stroke();
            s.points = new Vector3d[]{from, from.func_178787_e(to.func_178788_d(from).func_186678_a(0.35)),
                    from.func_178787_e(to.func_178788_d(from).func_186678_a(0.7)), to};
            s.glow = 0.06F;
            s.core = 0.03F;
            s.glowRgb = 0x7EA4FF;
            s.glowAlpha = 110;
            s.coreRgb = 0xF4F8FF;
            s.alpha = 0.75F;
            s.taper = true;
            return s;
        }

        /**
         * Speed lines are a single tapered core ribbon at 0.55 alpha.
         */
        static Stroke speed(Vector3d from, Vector3d to) {
            Stroke s = new Stroke();
            s.points = new Vector3d[]{from, to};
            s.core = 0.020F;
            s.coreRgb = 0xC8DAFF;
            s.alpha = 0.55F;
            s.taper = true;
            return s;
        }
    }

    // Camera-facing glow disc, moved toward the camera by `push`.
    static final class Glow {
        final Vector3d center;
        final float radius;
        final int rgb;
        final int alpha;
        /**
         * Distance moved toward the camera before drawing; it orders stacked discs without depth
         * sorting.
         */
        final double push;

        Glow(Vector3d center, float radius, int rgb, int alpha, double push) {
            this.center = center;
            this.radius = radius;
            this.rgb = rgb;
            this.alpha = alpha;
            this.push = push;
        }
    }

    // Lightning bolt drawn through LayeredLightningGeometry.
    static final class Bolt {
        final Vector3d from;
        final Vector3d to;
        final float width;
        final int seed;
        final int segments;
        /**
         * Bolt age is passed to the lightning geometry together with the seed and segment count.
         */
        final float age;
        final float alpha;

        Bolt(Vector3d from, Vector3d to, float width, int seed, int segments, float age, float alpha) {
            this.from = from;
            this.to = to;
            this.width = width;
            this.seed = seed;
            this.segments = segments;
            this.age = age;
            this.alpha = alpha;
        }
    }

    // One smoke/dust lobe: center, radius, ramp row and outline color.
    static final class Puff {
        final Vector3d center;
        final float radius;
        final int row;
        final int outline;
        /**
         * Seed carried for each lobe; the drawing code here does not read it.
         */
        final int seed;

        Puff(Vector3d center, float radius, int row, int outline, int seed) {
            this.center = center;
            this.radius = radius;
            this.row = row;
            this.outline = outline;
            this.seed = seed;
        }
    }

    // Ground crack ribbons around a point, spread over a full circle or
    // over an arc around `angle`.
    static final class Cracks {
        final Vector3d at;
        final int count;
        final double inner;
        final double length;
        final double lengthVar;
        final int seed;
        final int alpha;
        /**
         * angle is only read when arc is below a full turn.
         */
        final double angle;
        final double arc;
        /**
         * Scales every crack length, so values below 1 draw shorter cracks that grow as callers
         * raise it.
         */
        final float spread;

        Cracks(Vector3d at, int count, double inner, double length, double lengthVar, int seed, int alpha,
               double angle, double arc, float spread) {
            this.at = at;
            this.count = count;
            this.inner = inner;
            this.length = length;
            this.lengthVar = lengthVar;
            this.seed = seed;
            this.alpha = alpha;
            this.angle = angle;
            this.arc = arc;
            this.spread = spread;
        }

        /**
         * A faded group (alpha 0 or less) draws nothing and leaves the stack untouched.
         */
        void draw(IVertexBuilder decal, MatrixStack stack) {
            if (alpha <= 0) {
                return;
            }
            stack.func_227860_a_();
            stack.func_227861_a_(at.field_72450_a, at.field_72448_b, at.field_72449_c);
            Matrix4f matrix = stack.func_227866_c_().func_227870_a_();
            for (int i = 0; i < count; i++) {
                // The threshold sits just under 2π, so any caller passing 2π gets evenly spaced
                // cracks with up to 0.6 of a slot of jitter; smaller arcs scatter around angle
                // within ±arc/2.
                double a = arc >= 6.282185307179586
                        ? 6.283185307179586 * (i + 0.6 * CelImpactKit.hash01(seed, i, 431)) / count
                        : angle + (CelImpactKit.hash01(seed, i, 431) - 0.5) * arc;
                // Length variation is raised to the 1.3 power, so most cracks stay near the base
                // length. For example, base 1.0, variation 1.4 and a hash of 0.5 give about 1.57
                // before spread.
                double length = (this.length + lengthVar * Math.pow(CelImpactKit.hash01(seed, i, 433), 1.3)) * spread;
                // Crack starts sit 0.8 to 1.2 times inner from the center, with widths between
                // 0.07 and 0.13.
                CelImpactKit.crackRibbon(decal, matrix, a, inner * (0.8 + 0.4 * CelImpactKit.hash01(seed, i, 432)),
                        length, 0.07 + 0.06 * CelImpactKit.hash01(seed, i, 434), seed * 13 + i, alpha);
            }
            stack.func_227865_b_();
        }
    }

    // Crack fade in coarse steps, gone from t = 26.
    static int crackAlpha(int t) {
        // Alpha holds at 230 until tick 13, then drops to 170, 110 and 50 every four ticks, and is
        // 0 from tick 26.
        if (t < 14) return 230;
        if (t < 18) return 170;
        if (t < 22) return 110;
        if (t < 26) return 50;
        return 0;
    }

    // Puff scale over its life: pops in small, grows slowly, shrinks at
    // breakAt and is gone two ticks later; 0 before it spawns.
    static float puffSize(int t, int breakAt) {
        // With breakAt 8: 0.5 at t = 0, 0.85 at 1 and 2, 1.0 at 3 and 4, 1.03 at 5 and 6, 1.06 at
        // 7, 0.6 at 8 and 9, and 0 from 10.
        if (t < 0) return 0.0F;
        if (t >= breakAt + 2) return 0.0F;
        if (t >= breakAt) return 0.6F;
        if (t < 1) return 0.5F;
        if (t < 3) return 0.85F;
        return 1.0F + 0.03F * ((t - 3) / 2);
    }

    // One main puff at `center` plus two smaller ones lifted above it.
    static void cluster(List<Puff> out, Vector3d center, float radius, int row, int outline, int seed) {
        // Radii of 0.02 or less add nothing, so a puff at size 0 or a tiny base radius leaves the
        // list unchanged.
        if (radius <= 0.02F) {
            return;
        }
        out.add(new Puff(center, radius, row, outline, seed));
        for (int i = 0; i < 2; i++) {
            Vector3d dir = sphere(seed, i, 2400);
            // Sub-puff directions come from a fixed channel per seed, so a cluster keeps its shape
            // while its size changes, and the y is folded upward.
            dir = new Vector3d(dir.field_72450_a, Math.abs(dir.field_72448_b) * 0.6 + 0.25, dir.field_72449_c).func_72432_b();
            // Sub-puffs are 0.58 to 0.74 of the main radius, centered 0.72 of it away, so they
            // overlap the main lobe.
            float r = radius * (0.58F + 0.16F * CelImpactKit.hash01(seed, i, 2401));
            out.add(new Puff(center.func_178787_e(dir.func_186678_a(radius * 0.72)), r, row, outline, seed * 7 + i));
        }
    }

    /**
     * Returns a unit vector that is deterministic per seed, index and channel. The height is
     * uniform in -1..1 and the azimuth comes from a second channel offset by 7919, which spreads
     * points evenly over the sphere.
     */
    static Vector3d sphere(int seed, int index, int channel) {
        double z = CelImpactKit.hash01(seed, index, channel) * 2.0 - 1.0;
        double a = 6.283185307179586 * CelImpactKit.hash01(seed, index, channel + 7919);
        // The max guards against z * z rounding just above 1.
        double r = Math.sqrt(Math.max(0.0, 1.0 - z * z));
        return new Vector3d(r * Math.cos(a), z, r * Math.sin(a));
    }

    // Seeded zigzag polyline between two points, jitter proportional to span.
    static Vector3d[] jag(Vector3d a, Vector3d b, int seed, int kinks, double jitter) {
        // The array holds kinks + 2 points with the exact endpoints first and last; kinks = 0
        // gives a straight two-point line.
        Vector3d[] points = new Vector3d[kinks + 2];
        Vector3d along = b.func_178788_d(a);
        double length = along.func_72433_c();
        points[0] = a;
        points[kinks + 1] = b;
        for (int k = 1; k <= kinks; k++) {
            // Interior points sit at even fractions shifted by up to ±0.2 of a slot. For kinks 3
            // that is 0.25, 0.5 and 0.75, each ±0.05.
            double t = (double) k / (kinks + 1) + (CelImpactKit.hash01(seed, k, 77) - 0.5) * 0.4 / (kinks + 1);
            // The offset scales with span: length 2 and jitter 0.12 give kinks 0.144 to 0.24 off
            // the line. A zero span leaves every point at a.
            Vector3d off = sphere(seed, k, 78).func_186678_a(jitter * length * (0.6 + 0.4 * CelImpactKit.hash01(seed, k, 79)));
            points[k] = a.func_178787_e(along.func_186678_a(t)).func_178787_e(off);
        }
        return points;
    }

    // Polyline as camera-facing ribbons, width in world units; `taper`
    // narrows the width toward the last point.
    static void polyline(IVertexBuilder b, Matrix4f m, Matrix3f n, Vector3d[] points, Vector3d camera,
                         float half, int rgb, int alpha, boolean taper) {
        // Null points or nonpositive alpha draw nothing; a single-point array has no segments.
        if (points == null || alpha <= 0) {
            return;
        }
        int segments = points.length - 1;
        for (int i = 0; i < segments; i++) {
            // With taper, width falls linearly to 0 at the end. For example, four segments start
            // at half, 0.75, 0.5 and 0.25 and reach 0 at the last point.
            float h0 = taper ? half * (1.0F - (float) i / segments) : half;
            float h1 = taper ? half * (1.0F - (float) (i + 1) / segments) : half;
            ribbon(b, m, n, points[i], points[i + 1], camera, h0, h1, rgb, alpha);
        }
    }

    /**
     * Emits one quad for a segment, widened sideways to face the camera and with per-end
     * half-widths h0 and h1.
     */
    static void ribbon(IVertexBuilder b, Matrix4f m, Matrix3f n, Vector3d from, Vector3d to, Vector3d camera,
                       float h0, float h1, int rgb, int alpha) {
        Vector3d dir = to.func_178788_d(from);
        Vector3d view = camera.func_178788_d(from.func_178787_e(to).func_186678_a(0.5));
        Vector3d side = dir.func_72431_c(view); // faces the camera
        // A zero-length segment, or one pointing straight at the camera, has no usable side vector
        // and is skipped.
        if (side.func_189985_c() < 1.0e-10) {
            return;
        }
        side = side.func_72432_b();
        // Both ends are stretched along the segment by half the larger half-width, so neighboring
        // ribbons of a polyline overlap at their joints.
        Vector3d ext = dir.func_189985_c() > 1.0e-8 ? dir.func_72432_b().func_186678_a(Math.max(h0, h1) * 0.5) : Vector3d.field_186680_a;
        Vector3d a = from.func_178788_d(ext);
        Vector3d c = to.func_178787_e(ext);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int bl = rgb & 0xFF;
        // Alpha is clamped, so scaled alphas above 255 or below 0 stay in byte range.
        int al = MathHelper.func_76125_a(alpha, 0, 255);
        vertex(b, m, n, a.func_178787_e(side.func_186678_a(h0)), r, g, bl, al);
        vertex(b, m, n, a.func_178788_d(side.func_186678_a(h0)), r, g, bl, al);
        vertex(b, m, n, c.func_178788_d(side.func_186678_a(h1)), r, g, bl, al);
        vertex(b, m, n, c.func_178787_e(side.func_186678_a(h1)), r, g, bl, al);
    }

    // Camera-facing disc.
    static void disc(IVertexBuilder b, Matrix4f m, Matrix3f n, Vector3d center, Vector3d camera,
                     float radius, int sides, int rgb, int alpha) {
        // Near-zero radii and nonpositive alpha draw nothing.
        if (radius <= 0.001F || alpha <= 0) {
            return;
        }
        Vector3d[] basis = basis(center, camera);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int bl = rgb & 0xFF;
        // Each wedge is written as a quad whose last vertex repeats p1, so in quad mode it fills
        // the triangle center, p0, p1.
        for (int k = 0; k < sides; k++) {
            double a0 = 6.283185307179586 * k / sides;
            double a1 = 6.283185307179586 * (k + 1) / sides;
            Vector3d p0 = center.func_178787_e(basis[0].func_186678_a(Math.cos(a0) * radius)).func_178787_e(basis[1].func_186678_a(Math.sin(a0) * radius));
            Vector3d p1 = center.func_178787_e(basis[0].func_186678_a(Math.cos(a1) * radius)).func_178787_e(basis[1].func_186678_a(Math.sin(a1) * radius));
            vertex(b, m, n, center, r, g, bl, alpha);
            vertex(b, m, n, p0, r, g, bl, alpha);
            vertex(b, m, n, p1, r, g, bl, alpha);
            vertex(b, m, n, p1, r, g, bl, alpha);
        }
    }

    // Camera-facing star: `spikes` pointed rays around `center` with seeded
    // lengths between minLength and maxLength, `width` wide at the base.
    static void star(IVertexBuilder b, Matrix4f m, Matrix3f n, Vector3d center, Vector3d camera,
                     int seed, int spikes, float minLength, float maxLength, float width, int rgb, int alpha) {
        // Each spike is a quad with the tip written twice: a triangle from two base points 0.12
        // out from the center, offset ±width sideways, to the tip.
        Vector3d[] basis = basis(center, camera);
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int bl = rgb & 0xFF;
        for (int k = 0; k < spikes; k++) {
            // Spike angles are evenly spaced and shifted by up to half a slot, and lengths are
            // picked between minLength and maxLength from a second hash channel.
            double angle = 6.283185307179586 * (k + 0.5 * CelImpactKit.hash01(seed, k, 2300)) / spikes;
            double length = minLength + (maxLength - minLength) * CelImpactKit.hash01(seed, k, 2301);
            Vector3d dir = basis[0].func_186678_a(Math.cos(angle)).func_178787_e(basis[1].func_186678_a(Math.sin(angle)));
            Vector3d perp = basis[0].func_186678_a(-Math.sin(angle)).func_178787_e(basis[1].func_186678_a(Math.cos(angle)));
            Vector3d base = center.func_178787_e(dir.func_186678_a(0.12));
            vertex(b, m, n, base.func_178787_e(perp.func_186678_a(width)), r, g, bl, alpha);
            vertex(b, m, n, center.func_178787_e(dir.func_186678_a(length)), r, g, bl, alpha);
            vertex(b, m, n, center.func_178787_e(dir.func_186678_a(length)), r, g, bl, alpha);
            vertex(b, m, n, base.func_178788_d(perp.func_186678_a(width)), r, g, bl, alpha);
        }
    }

    /**
     * Returns two unit vectors spanning the plane that faces the camera from center, with u
     * horizontal whenever the view is not vertical.
     */
    private static Vector3d[] basis(Vector3d center, Vector3d camera) {
        Vector3d view = camera.func_178788_d(center);
        // When the camera sits on the center, the view falls back to +z instead of normalizing a
        // zero vector.
        if (view.func_189985_c() < 1.0e-8) {
            view = new Vector3d(0.0, 0.0, 1.0);
        }
        view = view.func_72432_b();
        Vector3d u = new Vector3d(0.0, 1.0, 0.0).func_72431_c(view);
        // Looking straight up or down makes up × view vanish, so u falls back to +x.
        if (u.func_189985_c() < 1.0e-6) {
            u = new Vector3d(1.0, 0.0, 0.0);
        }
        u = u.func_72432_b();
        // w completes the pair perpendicular to both view and u, so circles built from u and w
        // stay round on screen.
        Vector3d w = view.func_72431_c(u).func_72432_b();
        return new Vector3d[]{u, w};
    }

    /**
     * Writes one full entity-format vertex: position, color, texture at the middle of the white
     * texture, no overlay, full light and a fixed up normal. Color therefore comes from the vertex
     * alone.
     */
    private static void vertex(IVertexBuilder b, Matrix4f m, Matrix3f n, Vector3d p, int r, int g, int bl, int a) {
        b.func_227888_a_(m, (float) p.field_72450_a, (float) p.field_72448_b, (float) p.field_72449_c)
                .func_225586_a_(r, g, bl, a).func_225583_a_(0.5F, 0.5F)
                .func_227891_b_(OverlayTexture.field_229196_a_).func_227886_a_(FULL_LIGHT)
                .func_227887_a_(n, 0.0F, 1.0F, 0.0F).func_181675_d();
    }

    // One puff lobe shaded through a ramp row, followed by an outline shell
    // pushed out along the normals with reversed winding.
    static void drawBlob(DaruiBlackPantherBody.Ctx c, CelImpactKit.Blob blob, int row, int outlineRgb, float thick) {
        final int lat = blob.lat;
        final int lon = blob.lon;
        // The lobe has lat + 1 rings of lon vertices, three floats each in p and n; ring ends wrap
        // through the modulo below.
        final int count = (lat + 1) * lon;
        final float[] p = blob.p;
        final float[] n = blob.n;
        // The shade array lives on the context and only grows, so successive lobes reuse it.
        if (c.u.length < count) {
            c.u = new float[count]; // per-vertex shade coordinate
        }
        final float[] u = c.u;
        // shade from a fixed light direction and from facing the camera
        for (int v = 0; v < count; v++) {
            final int k = v * 3;
            final double vx = c.camX - p[k];
            final double vy = c.camY - p[k + 1];
            final double vz = c.camZ - p[k + 2];
            final double inverse = 1.0 / Math.max(1.0e-4, Math.sqrt(vx * vx + vy * vy + vz * vz));
            // facing is the cosine between the normal and the direction to the camera, clipped at
            // 0 on the far side.
            final double facing = Math.max(0.0, (n[k] * vx + n[k + 1] * vy + n[k + 2] * vz) * inverse);
            // light maps a fixed direction, tilted mostly upward, into 0..1, so tops of lobes sit
            // further along the ramp.
            final double light = 0.5 + 0.5 * (n[k] * -0.24 + n[k + 1] * 0.92 + n[k + 2] * 0.31);
            // The shade spans 0.12 to 0.98 before clamping; a top vertex facing the camera gives
            // about 0.96. The clamp keeps u inside the texture's first and last texel.
            final double s = 0.62 * light + 0.24 * facing + 0.12;
            u[v] = (float) MathHelper.func_151237_a(s, 0.004, 0.996);
        }
        // lobe quads
        final float vRow = rowV(row);
        // Each cell joins ring i to ring i + 1, writing corners in order a, e, f, d with white
        // color, so the ramp texture alone sets the tone.
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                final int a = i * lon + j;
                final int e = i * lon + (j + 1) % lon;
                final int f = (i + 1) * lon + (j + 1) % lon;
                final int d = (i + 1) * lon + j;
                blobVertex(c, p, a, u[a], vRow, 255, 255, 255, 0.0F, n);
                blobVertex(c, p, e, u[e], vRow, 255, 255, 255, 0.0F, n);
                blobVertex(c, p, f, u[f], vRow, 255, 255, 255, 0.0F, n);
                blobVertex(c, p, d, u[d], vRow, 255, 255, 255, 0.0F, n);
            }
        }
        // outline shell
        final int or = (outlineRgb >> 16) & 0xFF;
        final int og = (outlineRgb >> 8) & 0xFF;
        final int ob = outlineRgb & 0xFF;
        // The shell samples the middle of the outline row, tinted by the outline color.
        final float white = rowV(ROW_WHITE);
        for (int i = 0; i < lat; i++) {
            for (int j = 0; j < lon; j++) {
                final int a = i * lon + j;
                final int e = i * lon + (j + 1) % lon;
                final int f = (i + 1) * lon + (j + 1) % lon;
                final int d = (i + 1) * lon + j;
                // Corners go in reverse order (a, d, f, e) and are pushed out along the normals by
                // thick. Assuming back-face culling, only the shell's inside shows around the
                // lobe's edge as an outline.
                blobVertex(c, p, a, 0.5F, white, or, og, ob, thick, n);
                blobVertex(c, p, d, 0.5F, white, or, og, ob, thick, n);
                blobVertex(c, p, f, 0.5F, white, or, og, ob, thick, n);
                blobVertex(c, p, e, 0.5F, white, or, og, ob, thick, n);
            }
        }
    }

    /**
     * Writes only position, color and texture, with the vertex pushed along its normal by push;
     * the lobe pass uses push 0.
     */
    private static void blobVertex(DaruiBlackPantherBody.Ctx c, float[] p, int v,
                                   float u, float vRow, int r, int g, int b, float push, float[] n) {
        final int k = v * 3;
        c.b.func_227888_a_(c.m, p[k] + n[k] * push, p[k + 1] + n[k + 1] * push, p[k + 2] + n[k + 2] * push)
                .func_225586_a_(r, g, b, 255).func_225583_a_(u, vRow).func_181675_d();
    }

    // ===================== render types =====================

    @OnlyIn(Dist.CLIENT)
    private static final class PantherTypes extends RenderType {
        /**
         * Additive blending (source alpha, one) for the glow type; the clear step restores the
         * default blend function.
         */
        private static final TransparencyState ADDITIVE = new TransparencyState(
                "iceeramen_black_panther_additive",
                () -> {
                    RenderSystem.enableBlend();
                    RenderSystem.blendFunc(GlStateManager.SourceFactor.SRC_ALPHA, GlStateManager.DestFactor.ONE);
                },
                () -> {
                    RenderSystem.disableBlend();
                    RenderSystem.defaultBlendFunc();
                });

        /**
         * The constructor exists only because RenderType requires one; the subclass is used to
         * reach its protected state fields and factory.
         */
        private PantherTypes(String name, VertexFormat format, int drawMode, int bufferSize,
                             boolean delegate, boolean sorting, Runnable setup, Runnable clear) {
            super(name, format, drawMode, bufferSize, delegate, sorting, setup, clear);
        }

        /**
         * Builds a quad-mode type in the entity vertex format with a 65536-byte buffer and sorting
         * on. The texture is set without blur or mipmap, and blending is either additive or the
         * standard translucent state, chosen by the flag.
         */
        static net.minecraft.client.renderer.RenderType blend(String name, ResourceLocation texture, boolean additive) {
            return func_228633_a_(name, DefaultVertexFormats.field_227849_i_, 7, 65536,
                    true, true, RenderType.State.func_228694_a_()
                            .func_228724_a_(new TextureState(texture, false, false))
                            .func_228726_a_(additive ? ADDITIVE : field_228515_g_)
                            .func_228716_a_(field_228533_y_)
                            .func_228713_a_(field_228517_i_)
                            .func_228714_a_(field_228491_A_)
                            .func_228715_a_(field_228494_D_)
                            .func_228719_a_(field_228529_u_)
                            .func_228722_a_(field_228531_w_)
                            .func_228727_a_(field_228496_F_)
                            .func_228728_a_(false));
        }
    }
}
