/*
 * Draws the water dragon projectile on the client and replays its body when it leaves the world.
 * CustomRender chooses riseOptions while the dragon is charging and flightOptions once it is
 * released. Each path builds the bone options, stores the frame's joints in world space on the
 * entity, and then the model is drawn at the anchor through applyDragonFrame. In flight, data runs
 * from the head pivot through buildTrail and smoothTrail into the rig's solver and then
 * chainPoses. Pours keeps static lists of live pours and recent impacts: onLeave and recordImpact
 * fill them, the client tick advances them, and onRenderWorldLast draws them.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.mcreator.iceeramen.client.render.geo.GeoAnimationPlayback;
import net.mcreator.iceeramen.client.render.geo.GeoAssetException;
import net.mcreator.iceeramen.client.render.geo.GeoBoneSegmentPose;
import net.mcreator.iceeramen.client.render.geo.GeoModelAsset;
import net.mcreator.iceeramen.client.render.geo.GeoModelRenderer;
import net.mcreator.iceeramen.client.render.geo.GeoRenderOptions;
import net.mcreator.iceeramen.particle.WaterDragonFoamParticle;
import net.mcreator.iceeramen.particle.WaterDragonSprayParticle;
import net.mcreator.iceeramen.systems.jutsu.AnimalPose;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.WaterDragonProjectiles;
import net.mcreator.iceeramen.systems.jutsu.WaterDragonRig;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Matrix4f;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.math.vector.Vector3f;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveWorldEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;
import net.minecraftforge.fml.common.Mod;

/**
 * Renders the water dragon. While charging, the dragon rises out of the
 * ground along the sampled rise clip and bones still below the ground are
 * hidden. Once released, the body is solved behind the projectile along its
 * trail and baked into the chain bones as segment poses. When a released
 * dragon leaves the client world, a pour replays the body sliding into the
 * impact point.
 */
@OnlyIn(Dist.CLIENT)
public final class WaterDragonRenderer {
    public static final ResourceLocation TEXTURE = new ResourceLocation("iceeramen", "textures/entities/water_dragon.png");
    public static final ResourceLocation GEOMETRY = new ResourceLocation("iceeramen", "geo/water_dragon.geo.json");

    public static class ModelRegisterHandler {
        @SubscribeEvent @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            // Registers CustomRender as the render factory for the water dragon entity type
            // whenever this handler receives the model registry event.
            RenderingRegistry.registerEntityRenderingHandler(WaterDragonProjectiles.WATER_DRAGON, CustomRender::new);
        }
    }

    private static final int FULL_LIGHT = 15728880;
    /**
     * Rise bones whose sampled anchor Y is below minus this value are hidden: an anchor at Y -0.5
     * is hidden, one at Y -0.2 is drawn.
     */
    private static final double GROUND_HIDE_DEPTH = 0.35;
    /**
     * Number of corner-cutting passes buildTrail applies; each pass turns m points into 2m - 2.
     */
    private static final int SMOOTH_ITERATIONS = 2;
    /**
     * Chain bones at indices 0 to this value hide their whole subtree once passed; later chain
     * bones hide only their own cubes.
     */
    private static final int LAST_SPINE_CHAIN_INDEX = 13;
    /**
     * Loaded lazily by asset(); the geometry id comes from whichever rig the first call passes,
     * and later calls return the cached asset whatever rig they pass.
     */
    private static volatile GeoModelAsset asset;

    private WaterDragonRenderer() {}

    static GeoModelAsset asset(WaterDragonRig.Model rig) {
        GeoModelAsset current = asset;
        if (current == null) {
            current = GeoModelAsset.staticModel(GEOMETRY, rig.geometryId);
            asset = current;
        }
        return current;
    }

    @OnlyIn(Dist.CLIENT)
    public static class CustomRender extends EntityRenderer<WaterDragonProjectiles.WaterDragonProjectile> {
        public CustomRender(EntityRendererManager renderManager) {
            super(renderManager);
            this.field_76989_e = 0.0F; // Water has no shadow.
        }

        @Override
        public void func_225623_a_(WaterDragonProjectiles.WaterDragonProjectile dragon, float entityYaw,
                           float partialTicks, MatrixStack stack, IRenderTypeBuffer buffers, int packedLight) {
            // Nothing of the dragon model is drawn until a rig is available and the projectile has
            // an anchor.
            WaterDragonRig.Model rig = WaterDragonRig.model();
            if (rig != null && dragon.hasAnchor()) {
                // Interpolates between the previous and current tick positions by partialTicks,
                // which gives the point the render stack is already placed at.
                Vector3d origin = new Vector3d(
                        MathHelper.func_219803_d(partialTicks, dragon.field_70142_S, dragon.func_226277_ct_()),
                        MathHelper.func_219803_d(partialTicks, dragon.field_70137_T, dragon.func_226278_cu_()),
                        MathHelper.func_219803_d(partialTicks, dragon.field_70136_U, dragon.func_226281_cx_()));
                // Either branch may return null, for example riseOptions before any charge tick,
                // and the model is then skipped for this frame.
                GeoRenderOptions options = dragon.isReleased()
                        ? flightOptions(rig, dragon, origin, partialTicks)
                        : riseOptions(rig, dragon, partialTicks);
                if (options != null) {
                    stack.func_227860_a_();
                    try {
                        // Subtracting the interpolated origin moves the model from the entity's
                        // position to its anchor, so the body stays fixed in the world while the
                        // entity moves.
                        stack.func_227861_a_(dragon.getAnchorX() - origin.field_72450_a,
                                dragon.getAnchorY() - origin.field_72448_b,
                                dragon.getAnchorZ() - origin.field_72449_c);
                        applyDragonFrame(stack, dragon.getAnchorYaw(), dragon.getVisualScale());
                        // Every bone comes from a static pose; the options carry all animation,
                        // hiding and chain deformation.
                        GeoModelRenderer.INSTANCE.sample(asset(rig), GeoAnimationPlayback.staticPose(), options).render(
                                stack, buffers.getBuffer(WaterJutsuRenderTypes.flatCutout(TEXTURE)),
                                FULL_LIGHT, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
                    } catch (GeoAssetException ignored) {
                        // A model that cannot be loaded is simply not drawn.
                    } finally {
                        stack.func_227865_b_();
                    }
                }
            }
            // The base renderer runs on every path, including when the model was skipped or failed
            // to load.
            super.func_225623_a_(dragon, entityYaw, partialTicks, stack, buffers, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(WaterDragonProjectiles.WaterDragonProjectile entity) {
            return TEXTURE;
        }
    }

    /**
     * Orients the model for both phases: yaw around the Y axis, the uniform
     * scale, then the mirror from model space into world space and the model's
     * vertical offset.
     */
    static void applyDragonFrame(MatrixStack stack, float yaw, float scale) {
        // Negative yaw about the positive Y axis. The scale is applied before the mirror, so the
        // -1.5 offset that follows is in scaled model units.
        stack.func_227863_a_(Vector3f.field_229181_d_.func_229187_a_(-yaw));
        stack.func_227862_a_(scale, scale, scale);
        stack.func_227862_a_(1.0F, -1.0F, -1.0F);
        stack.func_227861_a_(0.0D, -1.5D, 0.0D);
    }

    /** Charge: the dragon rises out of the ground; bones still below it are hidden. */
    static GeoRenderOptions riseOptions(WaterDragonRig.Model rig, WaterDragonProjectiles.WaterDragonProjectile dragon,
            float partialTicks) {
        // A dragon with no charge ticks yet draws nothing.
        if (dragon.getChargeTicks() <= 0) {
            return null;
        }
        // The rig is sampled at the rise clip time; bones whose anchor is still below the ground
        // threshold are then hidden one by one.
        AnimalPose.Sample sample = rig.sample(dragon.getRiseClipSeconds(partialTicks));
        GeoRenderOptions options = AnimalSummonRenderer.options(sample);
        for (String bone : rig.pose.bones()) {
            if (sample.anchor(bone)[1] < -GROUND_HIDE_DEPTH) {
                options = options.hideBoneCubes(bone);
            }
        }
        // Joint anchors follow the order of JOINT_BONES, so collapse later reads the same joints
        // the rise showed.
        double[][] joints = new double[WaterDragonRig.JOINT_BONES.size()][];
        for (int i = 0; i < joints.length; i++) {
            joints[i] = sample.anchor(WaterDragonRig.JOINT_BONES.get(i));
        }
        cacheJoints(dragon, joints, joints.length);
        return options;
    }

    static GeoRenderOptions flightOptions(WaterDragonRig.Model rig, WaterDragonProjectiles.WaterDragonProjectile dragon,
            Vector3d mouth, float partialTicks) {
        // The head pivot follows the projectile; the body is solved behind it
        // along the trail.
        Vector3d head = dragon.headPivotLocal(mouth, dragon.getVisualFlightDirection(partialTicks));
        // The mouth position passed in is the entity's interpolated origin, so the head pivot
        // tracks the projectile between ticks.
        double[][] trail = buildTrail(rig, dragon, head);
        double[][] joints = new double[WaterDragonRig.JOINT_COUNT][3];
        // solveFlight fills joints in place and returns one matrix per chain bone; those joints
        // are then cached for the collapse and pour effects.
        double[][] matrices = rig.solveFlight(trail, trail.length, joints);
        cacheJoints(dragon, joints, joints.length);
        // The flight clip animates the bones outside the chain, while the segment poses bend the
        // chain bones along the solved trail.
        GeoRenderOptions options = AnimalSummonRenderer.options(
                rig.sample(dragon.getFlightClipSeconds(partialTicks)));
        return options.withSegmentedBonePoses(chainPoses(matrices));
    }

    /**
     * Builds the target trail for the body: the head pivot, the recorded trail
     * points, then either the rig's reference joints or, once the trail is
     * detached, a single point extended behind along the flight direction.
     */
    static double[][] buildTrail(WaterDragonRig.Model rig,
            WaterDragonProjectiles.WaterDragonProjectile dragon, Vector3d head) {
        // The capacity comes from the projectile so no recorded point is dropped.
        int capacity = WaterDragonProjectiles.WaterDragonProjectile.clientTrailCapacity();
        // copyClientTrail returns how many of these slots it filled; only that many are read.
        double[][] history = new double[capacity][3];
        int recorded = dragon.copyClientTrail(history);
        // Sized for the larger of the two tails: the head, every recorded point, and either
        // JOINT_COUNT reference joints or a single extension point.
        double[][] trail = new double[1 + recorded + WaterDragonRig.JOINT_COUNT + 1][];
        int n = 0;
        trail[n++] = new double[]{head.field_72450_a, head.field_72448_b, head.field_72449_c};
        for (int i = 0; i < recorded; i++) {
            trail[n++] = history[i];
        }
        // Only the head and the recorded points are smoothed; the points
        // appended below are kept as they are.
        int flightPoints = n;
        // An attached trail ends in the rig's reference joints so the rest of the body keeps its
        // rest shape behind the recorded points.
        if (!dragon.isClientTrailDetached()) {
            for (int j = 0; j < WaterDragonRig.JOINT_COUNT; j++) {
                trail[n++] = rig.referenceJoint(j);
            }
        } else {
            // The extension lies bodyLength + 4 local units behind the last point, opposite the
            // flight direction, giving the solver room for the whole body.
            Vector3d back = dragon.toLocalDirection(dragon.getFlightDirection())
                    .func_186678_a(-(rig.bodyLength + 4.0));
            // With no recorded points, the last point is the head itself.
            double[] last = trail[n - 1];
            trail[n++] = new double[]{last[0] + back.field_72450_a, last[1] + back.field_72448_b,
                    last[2] + back.field_72449_c};
        }
        // Trims the oversized array to the n points actually filled.
        double[][] used = new double[n][];
        System.arraycopy(trail, 0, used, 0, n);
        // The smoothed part also takes the first appended point as its fixed last vertex. For
        // example, 3 recorded points with an attached trail give flightPoints 4, so points 0 to 4
        // are smoothed (5, then 8, then 14 points) and the remaining reference joints follow
        // unchanged.
        return smoothTrail(used, n, SMOOTH_ITERATIONS,
                Math.min(n, flightPoints + 1));
    }

    /**
     * Corner-cutting smoothed copy of {@code points[0..count-1]}; the input is
     * not changed. The first and last points stay fixed, and fewer than three
     * points are returned unchanged.
     */
    public static double[][] smoothTrail(double[][] points, int count, int iterations) {
        // All count points are smoothed.
        return smoothTrail(points, count, iterations, count);
    }

    /**
     * As {@link #smoothTrail(double[][], int, int)}, but only the first
     * {@code smoothedCount} points are smoothed; points
     * {@code [smoothedCount, count)} are appended unchanged.
     */
    public static double[][] smoothTrail(double[][] points, int count, int iterations, int smoothedCount) {
        double[][] result;
        // Clamped into [1, count], so a smoothedCount larger than count smooths everything.
        int head = Math.max(1, Math.min(smoothedCount, count));
        // The lists hold the caller's arrays themselves, so the endpoints and the unsmoothed tail
        // of the result are the very arrays passed in, not copies.
        List<double[]> current = new ArrayList<>(head);
        for (int i = 0; i < head; i++) {
            current.add(points[i]);
        }
        // Stops early once fewer than three points remain, since two points have no corner to cut.
        for (int iteration = 0; iteration < iterations && current.size() >= 3; iteration++) {
            List<double[]> next = new ArrayList<>(current.size() * 2);
            next.add(current.get(0));
            // Each segment contributes its 1/4 and 3/4 points, except the 1/4 point of the first
            // segment and the 3/4 point of the last. Three points P0, P1, P2 become P0,
            // mix(P0,P1,0.75), mix(P1,P2,0.25), P2.
            for (int i = 0; i + 1 < current.size(); i++) {
                double[] a = current.get(i);
                double[] b = current.get(i + 1);
                if (i > 0) { // the first point stays a hard vertex
                    next.add(mix(a, b, 0.25D));
                }
                if (i + 2 < current.size()) { // the last point stays a hard vertex
                    next.add(mix(a, b, 0.75D));
                }
            }
            next.add(current.get(current.size() - 1));
            current = next;
        }
        // Smoothed points come first, followed by points[head..count-1] in their original order.
        result = new double[current.size() + (count - head)][];
        for (int i = 0; i < current.size(); i++) {
            result[i] = current.get(i);
        }
        for (int i = head; i < count; i++) {
            result[current.size() + i - head] = points[i];
        }
        return result;
    }

    /**
     * Linear interpolation from a toward b: t 0 gives a and t 1 gives b.
     */
    private static double[] mix(double[] a, double[] b, double t) {
        return new double[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t, a[2] + (b[2] - a[2]) * t};
    }

    /** Turns the solved chain matrices into a segment pose for each chain bone. */
    static Map<String, GeoBoneSegmentPose> chainPoses(double[][] matrices) {
        // Insertion order follows CHAIN, and matrices[b] must hold at least 16 values for chain
        // bone b.
        Map<String, GeoBoneSegmentPose> poses = new LinkedHashMap<>();
        float[] values = new float[16];
        for (int b = 0; b < WaterDragonRig.CHAIN.size(); b++) {
            for (int k = 0; k < 16; k++) {
                values[k] = (float) matrices[b][k];
            }
            Matrix4f delta = new Matrix4f(values);
            // The same matrix is passed for both seam sides of the bone.
            poses.put(WaterDragonRig.CHAIN.get(b), GeoBoneSegmentPose.atHorizontalSeamMatrices(
                    0.0F, -4096.0F, 0.0F,
                    -4096.0F, delta, delta));
        }
        return poses;
    }

    /** Caches the current frame's joint pivots in world space. */
    private static void cacheJoints(WaterDragonProjectiles.WaterDragonProjectile dragon, double[][] local, int count) {
        // Local joints are mapped through dragon.toWorld so collapse can spawn particles at world
        // positions without the rig.
        double[][] world = new double[count][];
        for (int i = 0; i < count; i++) {
            Vector3d p = dragon.toWorld(new Vector3d(local[i][0], local[i][1], local[i][2]));
            world[i] = new double[]{p.field_72450_a, p.field_72448_b, p.field_72449_c};
        }
        // Replaces the array from the previous frame; collapse reads whatever was stored last.
        dragon.clientJoints = world;
    }

    /**
     * Client-side effects for dragons leaving the client world: a collapse
     * splash for dragons still charging, and a pour of the released body into
     * its impact point. Particle spawns go through {@link JutsuVisualBudget}.
     */
    @OnlyIn(Dist.CLIENT)
    @Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
    public static final class Pours {
        private Pours() {}

        /**
         * Live pours in start order; onLeave removes the first entry when the list is full.
         */
        private static final List<Pour> POURS = new ArrayList<>();
        /** Recent impacts as x, y, z and game time. */
        private static final List<double[]> RECENT_IMPACTS = new ArrayList<>();
        /**
         * A new pour first drops the oldest one once this many exist.
         */
        private static final int MAX_POURS = 12;

        /** Registers an impact for pours that start shortly after it, and lets
         *  recently started pours snap to it. */
        public static void recordImpact(ClientWorld world, Vector3d at) {
            // Null input is ignored and leaves both lists unchanged.
            if (world == null || at == null) {
                return;
            }
            long now = world.func_82737_E();
            // Drops impacts more than 4 ticks old, and impacts stamped after now, which happens
            // when game time goes backwards. An impact at tick 100 is dropped from tick 105 on.
            RECENT_IMPACTS.removeIf(impact -> now - (long) impact[3] > 4L || now < (long) impact[3]);
            RECENT_IMPACTS.add(new double[]{at.field_72450_a, at.field_72448_b, at.field_72449_c, now});
            // Only pours started within the last 3 ticks and not yet snapped try the new impact;
            // each pour can snap from here at most once.
            for (Pour pour : POURS) {
                if (!pour.snapped && now - pour.startTick <= 3L) {
                    pour.trySnap(at);
                }
            }
        }

        @SubscribeEvent
        public static void onLeave(EntityLeaveWorldEvent event) {
            // Only dragons leaving a client-side world are handled.
            if (!event.getWorld().func_201670_d() || !(event.getEntity() instanceof WaterDragonProjectiles.WaterDragonProjectile)) {
                return;
            }
            WaterDragonProjectiles.WaterDragonProjectile dragon = (WaterDragonProjectiles.WaterDragonProjectile) event.getEntity();
            ClientWorld world = Minecraft.func_71410_x().field_71441_e;
            // The event's world must be the world currently shown, and a rig is needed because
            // Pour builds its trail from it.
            if (world == null || event.getWorld() != world || !dragon.hasAnchor()
                    || WaterDragonRig.model() == null) {
                return;
            }
            // A dragon still charging only splashes at its cached joints and starts no pour.
            if (!dragon.isReleased()) {
                collapse(world, dragon);
                return;
            }
            // Skip pours far from the camera.
            Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c();
            // Squared distance against 160 squared, so pours more than 160 blocks from the camera
            // are never created.
            if (camera.func_72436_e(dragon.func_213303_ch()) > 160.0 * 160.0) {
                return;
            }
            if (POURS.size() >= MAX_POURS) {
                POURS.remove(0);
            }
            Pour pour = new Pour(world, dragon);
            // Adopt an impact registered a few ticks earlier.
            long now = world.func_82737_E();
            // Every impact up to 3 ticks old is tried in list order, and each successful snap
            // measures from the impact point left by the previous one.
            for (double[] impact : RECENT_IMPACTS) {
                if (now - (long) impact[3] <= 3L) {
                    pour.trySnap(new Vector3d(impact[0], impact[1], impact[2]));
                }
            }
            POURS.add(pour);
        }

        /**
         * Uses the joints cached by the last rise frame; a dragon never drawn has none and makes
         * no splash.
         */
        private static void collapse(ClientWorld world, WaterDragonProjectiles.WaterDragonProjectile dragon) {
            double[][] joints = dragon.clientJoints;
            if (joints == null) {
                return;
            }
            int seed = dragon.getWaterDragonSeed();
            // Every second joint gets a splash, and joints below the anchor are skipped; seed + i
            // varies the budget key per joint.
            for (int i = 0; i < joints.length; i += 2) {
                double[] p = joints[i];
                if (p[1] < dragon.getAnchorY()) {
                    continue; // Below the anchor: nothing to splash.
                }
                Vector3d at = new Vector3d(p[0], p[1], p[2]);
                if (!JutsuVisualBudget.tryConsumeAmbient(world, at, seed + i)) {
                    continue; // Shared budget denied.
                }
                world.func_195594_a(WaterDragonSprayParticle.particle, p[0], p[1], p[2], 0.0, -0.05, 0.0);
                world.func_195594_a(WaterDragonFoamParticle.particle, p[0], p[1], p[2], 0.0, 0.02, 0.0);
            }
        }

        @SubscribeEvent
        public static void onClientTick(TickEvent.ClientTickEvent event) {
            // Runs once per client tick, after the tick.
            if (event.phase != TickEvent.Phase.END) {
                return;
            }
            ClientWorld world = Minecraft.func_71410_x().field_71441_e;
            // Without a world no pour can run, so both lists are emptied.
            if (world == null) {
                POURS.clear();
                RECENT_IMPACTS.clear();
                return;
            }
            long now = world.func_82737_E();
            Iterator<Pour> iterator = POURS.iterator();
            while (iterator.hasNext()) {
                Pour pour = iterator.next();
                // A pour whose world changed, or whose start tick is in the future, or that is
                // older than its duration is removed. Starting at 100 with duration 10, it
                // splashes on ticks 100 to 110 and is removed at 111.
                if (pour.world != world || now < pour.startTick
                        || now - pour.startTick > pour.durationTicks) {
                    iterator.remove();
                } else {
                    pour.splash(now);
                }
            }
        }

        @SubscribeEvent
        public static void onWorldUnload(WorldEvent.Unload event) {
            // Server world unloads are ignored; a client unload drops that world's pours and all
            // recorded impacts.
            if (!event.getWorld().func_201670_d()) {
                return;
            }
            POURS.removeIf(pour -> pour.world == event.getWorld());
            RECENT_IMPACTS.clear();
        }

        /** Renders every live pour of the current world. */
        @SubscribeEvent
        public static void onRenderWorldLast(RenderWorldLastEvent event) {
            // Nothing is looked up or flushed when no pour exists.
            if (POURS.isEmpty()) {
                return;
            }
            Minecraft minecraft = Minecraft.func_71410_x();
            ClientWorld world = minecraft.field_71441_e;
            WaterDragonRig.Model rig = WaterDragonRig.model();
            if (world == null || rig == null) {
                return;
            }
            Vector3d camera = minecraft.field_71460_t.func_215316_n().func_216785_c();
            MatrixStack stack = event.getMatrixStack();
            IRenderTypeBuffer.Impl buffers = minecraft.func_228019_au_().func_228487_b_();
            boolean drawn = false;
            for (Pour pour : POURS) {
                if (pour.world != world) {
                    continue;
                }
                // Age in ticks with the frame's partial tick added, so the body advances smoothly
                // between ticks.
                float age = (world.func_82737_E() - pour.startTick) + event.getPartialTicks();
                GeoRenderOptions options = pour.options(rig, age);
                if (options == null) {
                    continue;
                }
                WaterDragonProjectiles.WaterDragonProjectile dragon = pour.dragon;
                stack.func_227860_a_();
                try {
                    // Positions here are relative to the camera, the counterpart of subtracting
                    // the entity origin in CustomRender.
                    stack.func_227861_a_(dragon.getAnchorX() - camera.field_72450_a,
                            dragon.getAnchorY() - camera.field_72448_b,
                            dragon.getAnchorZ() - camera.field_72449_c);
                    applyDragonFrame(stack, dragon.getAnchorYaw(), dragon.getVisualScale());
                    GeoModelRenderer.INSTANCE.sample(asset(rig), GeoAnimationPlayback.staticPose(), options).render(
                            stack, buffers.getBuffer(WaterJutsuRenderTypes.flatCutout(TEXTURE)),
                            FULL_LIGHT, OverlayTexture.field_229196_a_, 1.0F, 1.0F, 1.0F, 1.0F);
                    drawn = true;
                } catch (GeoAssetException ignored) {
                    // A model that cannot be loaded is simply not drawn.
                } finally {
                    stack.func_227865_b_();
                }
            }
            // The flat cutout buffer is flushed once after all pours, and only when at least one
            // was drawn.
            if (drawn) {
                buffers.func_228462_a_(WaterJutsuRenderTypes.flatCutout(TEXTURE));
            }
        }

        private static final class Pour {
            final ClientWorld world;
            final WaterDragonProjectiles.WaterDragonProjectile dragon;
            final long startTick;
            final double[][] trail;
            final double speed;
            final int durationTicks;
            /**
             * Starts at the dragon's position when it left and can be moved along the flight line
             * by trySnap.
             */
            Vector3d impact;
            final Vector3d direction;
            /**
             * Set by the first successful snap; recordImpact only offers impacts to pours where it
             * is still false.
             */
            boolean snapped;

            Pour(ClientWorld world, WaterDragonProjectiles.WaterDragonProjectile dragon) {
                WaterDragonRig.Model rig = WaterDragonRig.model();
                this.world = world;
                this.dragon = dragon;
                this.startTick = world.func_82737_E();
                this.direction = dragon.getFlightDirection();
                this.impact = dragon.func_213303_ch();
                Vector3d head = dragon.headPivotLocal(impact, direction);
                this.trail = buildTrail(rig, dragon, head);
                // Speed per tick from the last two trail points, in world units.
                double speed = 3.0;
                // Only the two most recent trail points are needed to estimate speed.
                double[][] history = new double[2][3];
                // Speed stays at 3.0 unless exactly two points were copied and the step is over
                // 0.5 world units.
                if (dragon.copyClientTrail(history) == 2) {
                    double dx = history[0][0] - history[1][0];
                    double dy = history[0][1] - history[1][1];
                    double dz = history[0][2] - history[1][2];
                    // The distance between the last two local points, scaled to world units.
                    // Points 0.8 apart at scale 2 give 1.6 per tick.
                    double perTick = Math.sqrt(dx * dx + dy * dy + dz * dz) * dragon.getVisualScale();
                    if (perTick > 0.5) {
                        speed = perTick;
                    }
                }
                // Speed is clamped to [1.5, 6]. Duration is ceil(bodyLength * scale / speed) + 2;
                // with bodyLength 20, scale 1.5 and speed 3 that gives 12 ticks.
                this.speed = MathHelper.func_151237_a(speed, 1.5, 6.0);
                // Lasts until the whole body has passed the impact point.
                this.durationTicks = (int) Math.ceil(rig.bodyLength * dragon.getVisualScale() / this.speed) + 2;
            }

            /**
             * Moves the impact point along the flight line to a nearby impact,
             * if that impact lies close enough to the line.
             */
            void trySnap(Vector3d at) {
                Vector3d offset = at.func_178788_d(impact);
                // Projection of the offset onto the flight direction, the distance along the line
                // to the candidate.
                double along = offset.func_72430_b(direction);
                // Candidates more than 2.5 ticks of travel ahead of or behind the impact are
                // rejected; at speed 3 that is 7.5 units.
                if (Math.abs(along) > speed * 2.5) {
                    return;
                }
                // The distance from the candidate to the flight line must be at most 2.5 units.
                if (offset.func_178788_d(direction.func_186678_a(along)).func_72433_c() > 2.5) {
                    return;
                }
                // The impact moves along its own line by the projected distance, not onto the
                // candidate itself, so the pour keeps its direction.
                impact = impact.func_178787_e(direction.func_186678_a(along));
                snapped = true;
            }

            /**
             * The body advancing into the impact point: the head leads along
             * the flight direction and chain bones the front has passed are
             * hidden. Returns null once the whole body has gone in.
             */
            GeoRenderOptions options(WaterDragonRig.Model rig, float age) {
                // Distance travelled past the impact in world units; a negative age counts as
                // zero.
                double advance = speed * Math.max(0.0F, age);
                // Converted to local units so it can be compared with the rig's joint arcs.
                double advanceLocal = advance / dragon.getVisualScale();
                // Once the front is more than bodyLength + 1 past the impact, the body has fully
                // gone in and nothing is drawn.
                if (advanceLocal > rig.bodyLength + 1.0) {
                    return null;
                }
                // The impact pivot is where the stored trail's head is moved to; the new first
                // point is the head pivot advance units further along the direction.
                Vector3d impactPivot = dragon.headPivotLocal(impact, direction);
                Vector3d trail0 = dragon.headPivotLocal(impact.func_178787_e(direction.func_186678_a(advance)), direction);
                // Offset that moves the trail captured when the dragon left so its head lands on
                // the possibly snapped impact pivot.
                double[] shift = new double[]{
                        impactPivot.field_72450_a - trail[0][0],
                        impactPivot.field_72448_b - trail[0][1],
                        impactPivot.field_72449_c - trail[0][2]};
                double[][] points = new double[trail.length + 1][];
                points[0] = new double[]{trail0.field_72450_a, trail0.field_72448_b, trail0.field_72449_c};
                // The shift applies fully to trail point 0 and fades by 1/6 per point: point 3
                // moves by half and points from 6 on do not move.
                for (int i = 0; i < trail.length; i++) {
                    // The shift onto the impact point fades out over the first trail points.
                    double fade = Math.max(0.0D, 1.0D - i / 6.0);
                    points[i + 1] = new double[]{
                            trail[i][0] + shift[0] * fade,
                            trail[i][1] + shift[1] * fade,
                            trail[i][2] + shift[2] * fade};
                }
                // The joints array is discarded, since pour joints are not cached. The clip time
                // that follows continues the flight clip at a fixed rate per tick of age.
                double[][] matrices = rig.solveFlight(points, points.length,
                        new double[WaterDragonRig.JOINT_COUNT][3]);
                // The flight clip continues from where the projectile stopped.
                double clip = dragon.getFlightClipSeconds(0.0F) + age * 2.28D / 32.0D;
                GeoRenderOptions options = AnimalSummonRenderer.options(rig.sample(clip))
                        .withSegmentedBonePoses(WaterDragonRenderer.chainPoses(matrices));
                // Chain bones whose pivot lies behind the advanced front are
                // hidden; spine bones take their subtree with them.
                for (int b = 0; b < WaterDragonRig.CHAIN.size(); b++) {
                    // A chain bone stays visible while its pivot's arc length is at least the
                    // advance minus 0.2. With advanceLocal 5, an arc of 4.7 is hidden.
                    boolean visible = rig.jointArc(rig.chainPivotJoint(b)) >= advanceLocal - 0.2;
                    String bone = WaterDragonRig.CHAIN.get(b);
                    options = b <= LAST_SPINE_CHAIN_INDEX
                            ? (visible ? options : options.hideSubtree(bone))
                            : (visible ? options : options.hideBoneCubes(bone));
                }
                return options;
            }

            void splash(long now) {
                int age = (int) (now - startTick);
                // The seed changes by 31 every tick, so budget keys and particle angles vary over
                // the pour.
                int seed = dragon.getWaterDragonSeed() + age * 31;
                double scale = dragon.getVisualScale();
                // Every 4th tick after the start, a burst is spawned, but only when groundBelow
                // finds ground within 3.2 below the impact.
                if (age > 0 && age % 4 == 0
                        && WaterBurstClientEffects.groundBelow(world, impact, 3.2) != null) {
                    WaterBurstClientEffects.spawn(world, 2, impact,
                            new Vector3d(0.0, 1.0, 0.0), (float) (2.6 * scale), 0, seed);
                }
                // Up to four particles per tick, each gated by the shared budget. Even indices
                // spawn spray and odd ones foam.
                for (int i = 0; i < 4; i++) {
                    if (!JutsuVisualBudget.tryConsumeAmbient(world, impact, seed + i)) {
                        continue;
                    }
                    // Angles step about a quarter turn per particle from a seed-based start,
                    // wrapped into one full turn.
                    double angle = (seed * 0.37 + i * 1.57) % (Math.PI * 2.0D);
                    // Horizontal speed grows with the dragon's scale; upward speed is 0.12 for
                    // even particles and 0.17 for odd ones.
                    double spread = 0.12 * scale;
                    world.func_195594_a(i % 2 == 0 ? WaterDragonSprayParticle.particle
                                    : WaterDragonFoamParticle.particle,
                            impact.field_72450_a, impact.field_72448_b + 0.2, impact.field_72449_c,
                            Math.cos(angle) * spread, 0.12 + 0.05 * (i & 1), Math.sin(angle) * spread);
                }
            }
        }
    }
}
