/*
 * Client-side renderers draw the three magnet-jutsu entities as cel-shaded iron sand: a crest or
 * coffin trailing a tail, a pair of spears with a hammer, and a plated coating. A model-registry
 * event handler binds each entity type to its renderer. Each render call interpolates the entity
 * position as an origin and turns every world point into an offset from it. It then picks detail
 * mode from camera distance and a quality tier, and draws one pass, or two in detail mode, each
 * through a fresh MagnetCel.Sand context. The static helpers share no mutable state; their shapes
 * animate from tick time and seed-keyed hash values, and MagnetCel builds the geometry.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.mcreator.iceeramen.systems.jutsu.MagnetJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.culling.ClippingHelper;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

/** Cel-shaded iron-sand forms for the three entities in the magnet set. */
@OnlyIn(Dist.CLIENT)
public final class MagnetJutsuEntityRenderer {
    /**
     * Every renderer's texture lookup returns this, but the drawn geometry writes to the MagnetCel
     * render types that sand() picks.
     */
    private static final ResourceLocation TEXTURE = MagnetCel.IRON_GRAIN;
    /**
     * Compared squared in withinDrawRange, so an entity more than 128 units from the camera is not
     * rendered.
     */
    private static final double DRAW_RANGE = 128.0;
    /**
     * Compared with the plain camera distance in detail(). Below 48, with a low enough quality
     * tier, the second shell pass and the extra loose grains are drawn.
     */
    private static final double DETAIL_DISTANCE = 48.0;
    private static final double SPEAR_LENGTH = 3.0;
    private static final double SPEAR_RADIUS = 0.58;
    /**
     * Multiplies tick time to give the spin angle handed to MagnetCel.tube, so a flying spear
     * turns 0.85 radians per tick.
     */
    private static final double SPEAR_SPIN = 0.85;
    private static final int SPEAR_GROOVES = 3;
    /**
     * Base half extents of the hammer head. drawHammer multiplies both by a scale, multiplies
     * height by a stretch and divides width by the square root of that stretch.
     */
    private static final double HAMMER_HALF_WIDTH = 1.6;
    private static final double HAMMER_HALF_HEIGHT = 1.1;

    /**
     * Not instantiable; only the nested renderer types and the static helpers are used.
     */
    private MagnetJutsuEntityRenderer() {
    }

    /**
     * Must be registered on an event bus to take effect; it maps each of the three entity types to
     * its renderer constructor.
     */
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(MagnetJutsuEntities.BLACK_IRON, BlackIronRender::new);
            RenderingRegistry.registerEntityRenderingHandler(MagnetJutsuEntities.IRON_SAND_ASSAULT,
                    AssaultRender::new);
            RenderingRegistry.registerEntityRenderingHandler(MagnetJutsuEntities.IRON_SAND_COATING,
                    CoatingRender::new);
        }
    }

    @OnlyIn(Dist.CLIENT)
    public static class BlackIronRender extends EntityRenderer<MagnetJutsuEntities.BlackIronEntity> {
        public BlackIronRender(EntityRendererManager manager) {
            super(manager);
            // Shadow radius zero, so no round shadow is drawn under the entity.
            this.field_76989_e = 0;
        }

        /**
         * Visibility depends only on distance to the camera; the clipping helper is not consulted.
         * The shapes reach trail and target points that lie outside the entity's own box.
         */
        @Override
        public boolean func_225626_a_(MagnetJutsuEntities.BlackIronEntity entity, ClippingHelper camera, double camX,
                double camY, double camZ) {
            return withinDrawRange(entity, camX, camY, camZ);
        }

        @Override
        public void func_225623_a_(MagnetJutsuEntities.BlackIronEntity entity, float yaw, float partialTicks,
                MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
            // All geometry below is built as offsets from this interpolated position.
            Vector3d origin = interpolatedPosition(entity, partialTicks);
            // The visible head point, as an offset from origin.
            Vector3d head = entity.getClientRenderPosition(partialTicks).func_178788_d(origin);
            boolean detail = detail(origin);
            // Pass 0 draws the body and pass 1 the shell. Each pass rebuilds the whole shape
            // against a different buffer, so detail mode doubles the geometry work.
            for (int pass = 0; pass < (detail ? 2 : 1); pass++) {
                MagnetCel.Sand s = sand(stack, buffer, origin, packedLight, entity.usesDesertPalette(), pass == 1,
                        detail);
                // Animation clock in ticks, including the fraction since the last tick.
                double time = entity.field_70173_aa + partialTicks;
                int seed = entity.getVisualSeed();
                // A flattened facing, so the coffin stays upright whatever the vertical pitch of
                // the jutsu.
                Vector3d forward = horizontal(entity.getJutsuDirection());
                List<Vector3d> trail = entity.getClientTrail();
                if (entity.isAttached()) {
                    LivingEntity target = entity.getTargetLiving();
                    // Offset to the middle of the target's height. With no target the coffin forms
                    // around the head point instead.
                    Vector3d center = target == null ? head
                            : interpolatedPosition(target, partialTicks)
                                    .func_72441_c(0,
                                            target.func_213302_cg() * 0.5, 0)
                                    .func_178788_d(origin);
                    // Without a target the coffin is sized for a 0.6 by 1.8 body.
                    float width = target == null ? 0.6f : target.func_213311_cf();
                    float height = target == null ? 1.8f : target.func_213302_cg();
                    // An attached tail starts at radius 0.3 at the coffin centre; a free-flying
                    // one starts at 0.4 at the head.
                    drawTail(s, center, trail, origin, 0.3, time, seed);
                    // The last two arguments false give the closing-and-squeezing coffin animation
                    // driven by encase age; all plates are drawn.
                    drawCoffin(s, center, width, height, forward, entity.getClientEncaseAge(partialTicks), time, seed,
                            false, false);
                } else {
                    drawTail(s, head, trail, origin, 0.4, time, seed);
                    drawCrest(s, head, entity.getJutsuDirection(), time, seed);
                }
            }
            // The base renderer's own drawing runs after the custom geometry.
            super.func_225623_a_(entity, yaw, partialTicks, stack, buffer, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(MagnetJutsuEntities.BlackIronEntity entity) {
            return TEXTURE;
        }
    }

    /** Lump at the head with spikes fanning out forward, plus orbiting grains in detail mode. */
    private static void drawCrest(MagnetCel.Sand s, Vector3d head, Vector3d direction, double time, int seed) {
        // The frame's f, r and u axes turn the spike angles below into directions around the
        // flight direction.
        MagnetCel.Frame frame = new MagnetCel.Frame(direction);
        MagnetCel.lump(s, head, 0.5, direction, 1.3, seed, time, 0.16, 0f);
        // Seven spikes in detail mode, five otherwise, spread evenly around the forward axis.
        int spikes = s.detail ? 7 : 5;
        for (int i = 0; i < spikes; i++) {
            // With hash value h the tilt from forward is 28 + 44h degrees, wobbling by up to 8
            // degrees over time.
            double tilt = Math.toRadians(28.0 + 44.0 * CelImpactKit.hash01(seed, i, 702)
                    + 8.0 * Math.sin(time * 0.31 + i));
            // Spike i sits at i/spikes of a turn, pushed forward by up to 0.6 of a step by a hash.
            // The whole fan rotates 0.05 radians per tick.
            double around = Math.PI * 2.0 * (i + 0.6 * CelImpactKit.hash01(seed, i, 703)) / spikes + time * 0.05;
            // cos(tilt) goes along forward and sin(tilt) is split between the two side axes by the
            // around angle, giving a cone-shaped spread.
            Vector3d dir = frame.f.func_186678_a(Math.cos(tilt))
                    .func_178787_e(frame.r.func_186678_a(Math.cos(around) * Math.sin(tilt)))
                    .func_178787_e(frame.u.func_186678_a(Math.sin(around) * Math.sin(tilt)));
            // Length is 0.75 + 0.45h, pulsing by up to 0.12.
            double reach = 0.75 + 0.45 * CelImpactKit.hash01(seed, i, 704) + 0.12 * Math.sin(time * 0.4 + i * 1.7);
            // Each shard starts 0.3 out from the head so it rises from the lump's surface rather
            // than its centre.
            MagnetCel.shard(s, head.func_178787_e(dir.func_186678_a(0.3)), dir, reach,
                    0.16 + 0.05 * CelImpactKit.hash01(seed, i, 705), 4, CelImpactKit.hash01(seed, i, 706) * Math.PI,
                    0f);
        }
        if (!s.detail)
            return;
        // Grains drifting outward and backward from the crest.
        for (int i = 0; i < 12; i++) {
            // Each grain's phase cycles 0 to 1 about every 11 ticks. At phase 0.5 it sits 0.85 out
            // from the axis and 0.7 behind the head.
            double phase = (time * 0.09 + CelImpactKit.hash01(seed, i, 711)) % 1.0;
            double around = Math.PI * 2.0 * CelImpactKit.hash01(seed, i, 712) + time * 0.07;
            double out = 0.55 + 0.6 * phase;
            Vector3d at = frame.at(head, Math.cos(around) * out, Math.sin(around) * out, -phase * 1.4);
            MagnetCel.grain(s, at, 0.04 + 0.03 * CelImpactKit.hash01(seed, i, 713), seed + i, time);
        }
    }

    private static void drawTail(MagnetCel.Sand s, Vector3d head, List<Vector3d> trail, Vector3d origin,
            double headRadius, double time, int seed) {
        // An empty trail draws no tail.
        if (trail.isEmpty())
            return;
        // Room for the head plus every trail point. count is the number filled so far, and the
        // head is always entry 0.
        Vector3d[] points = new Vector3d[trail.size() + 1];
        points[0] = head;
        int count = 1;
        for (Vector3d point : trail) {
            Vector3d local = point.func_178788_d(origin);
            // 0.0025 is a squared distance, so a trail point within 0.05 of the last kept point is
            // skipped. Near-duplicate points do not pile up in the path.
            if (local.func_72436_e(points[count - 1]) < 0.0025)
                continue;
            points[count++] = local;
        }
        // If every trail point was skipped, only the head remains and no tube is drawn.
        if (count < 2)
            return;
        // Only the first count entries of points are filled, so the count is passed along with the
        // array.
        Vector3d[] path = MagnetCel.smooth(points, count, 3);
        double[] radii = new double[path.length];
        for (int i = 0; i < path.length; i++) {
            // f runs from 0 at the head to 1 at the tail end; the max guards a one-point path
            // against division by zero.
            double f = i / (double) Math.max(1, path.length - 1);
            // The radius narrows from headRadius to 0.04. The 0.75 power makes it fall off early:
            // with head radius 0.4 at f = 0.5 it is about 0.19, before a moving ripple of up to 12
            // percent.
            radii[i] = MathHelper.func_219803_d(Math.pow(f, 0.75), headRadius, 0.04)
                    * (1.0 + 0.12 * Math.sin(f * 9.0 - time * 0.6 + seed));
        }
        // Nine sides in detail mode, six otherwise. The negative time makes the surface flow along
        // the tube.
        MagnetCel.tube(s, path, radii, path.length, s.detail ? 9 : 6, -time * 0.45, 0, 0, 0, 0, 0f);
        if (!s.detail)
            return;
        // Individual grains escaping the wake.
        for (int i = 0; i < 10; i++) {
            // Each escaping grain slides along the path once every 20 ticks, starting at a hashed
            // offset.
            double f = (CelImpactKit.hash01(seed, i, 721) + time * 0.05) % 1.0;
            // Clamped so that f near 1 cannot index past the last path point.
            int at = Math.min(path.length - 1, (int) (f * (path.length - 1)));
            double around = Math.PI * 2.0 * CelImpactKit.hash01(seed, i, 722) + time * 0.2;
            // Grains float just outside the tube surface, farther out toward the tail end.
            double out = radii[at] + 0.12 + 0.2 * f;
            Vector3d p = path[at].func_72441_c(Math.cos(around) * out, Math.sin(around * 1.3) * out,
                    Math.sin(around) * out);
            MagnetCel.grain(s, p, 0.03 + 0.025 * CelImpactKit.hash01(seed, i, 723), seed + 40 + i, time);
        }
    }

    /**
     * A faceted iron coffin made of two hinged halves. Nothing is drawn while
     * the camera is inside it.
     */
    private static void drawCoffin(MagnetCel.Sand s, Vector3d center, float width, float height, Vector3d forward,
            float age, double time, int seed, boolean coating, boolean sealed) {
        // At least 0.55; a 0.6-wide target gives 0.45 + 0.18 = 0.63.
        double radius = Math.max(0.55, width * 0.75 + 0.18);
        // A 1.8-tall target gives a half height of 1.148.
        double half = height * 0.56 + 0.14;
        double dx = s.camera.field_72450_a - center.field_72450_a;
        double dz = s.camera.field_72449_c - center.field_72449_c;
        // The camera counts as inside when its horizontal distance is under about 1.1 radius and
        // its vertical offset is under half. The comparison uses squared values.
        if (dx * dx + dz * dz < radius * radius * 1.2
                && Math.abs(s.camera.field_72448_b - center.field_72448_b) < half)
            return;

        // Whole ticks of encase age select the closing stage.
        int step = MathHelper.func_76141_d(age);
        double open = 0;
        double scale = 1.0;
        float lift = 0f;
        if (!coating) {
            // The halves open 72, 40 and then 12 degrees over the first three ticks, and are shut
            // from tick 3 on.
            open = step <= 0 ? 72.0 : (step == 1 ? 40.0 : (step == 2 ? 12.0 : 0.0));
            // At tick 2 the plates get a lift; at tick 3 they overshoot to 107 percent, like a
            // slam.
            if (step == 2)
                lift = 0.3f;
            if (step == 3)
                scale = 1.07;
            int squeezeStart = 52;
            // From age 52 the coffin squeezes smoothly, down to 84 percent at age 60.
            if (age >= squeezeStart) {
                scale = 1.0 - 0.16 * MagnetCel.smoothstep(squeezeStart, 60.0, age);
            } else if (step > 3) {
                double pulse = (age % 4.0f) / 4.0f;
                scale = 1.0 - 0.035 * Math.max(0, 1.0 - pulse * 2.0);
            }
        }
        MagnetCel.Frame frame = new MagnetCel.Frame(forward);
        // Five latitude edges in degrees make four bands of plates from near the bottom to the
        // very top.
        double[] rows = { -80, -30, 20, 70, 90 };
        // Each half spans 180 degrees of longitude, split into four 45-degree columns.
        int columns = 4;
        double flow = time * 0.04;
        // side is -1 or +1: two mirrored halves, each hinging the opposite way.
        for (int side = -1; side <= 1; side += 2) {
            double hinge = Math.toRadians(open) * side;
            for (int column = 0; column < columns; column++) {
                for (int row = 0; row < rows.length - 1; row++) {
                    // A distinct id per plate: one side uses 0 to 24 and the other 100 to 124. It
                    // keys the hashes and offsets each plate's flow phase.
                    int plate = (side + 1) * 50 + column * 7 + row;
                    // An unsealed coating skips every plate whose hash exceeds 0.55, leaving gaps;
                    // a sealed coating and the coffin draw them all.
                    if (coating && !sealed && CelImpactKit.hash01(seed, plate, 721) > 0.55f)
                        continue;
                    // The 1.5-degree insets on every edge leave thin seams between neighbouring
                    // plates.
                    double t0 = Math.toRadians(180.0 * column / columns + 1.5);
                    double t1 = Math.toRadians(180.0 * (column + 1) / columns - 1.5);
                    double p0 = Math.toRadians(rows[row] + 1.5);
                    double p1 = Math.toRadians(rows[row + 1] - 1.5);
                    double thick = coating ? 0.16 : 0.24;
                    Vector3d[] corners = new Vector3d[8];
                    // Bit 0 of k picks the longitude edge, bit 1 the latitude edge and bit 2 the
                    // outer or inner shell, giving the eight corners of a curved slab.
                    for (int k = 0; k < 8; k++) {
                        double theta = (k & 1) == 0 ? t0 : t1;
                        double phi = (k & 2) == 0 ? p0 : p1;
                        double churn = 0.05 * Math.sin(time * 0.35 + plate * 1.3 + k);
                        // The hash scales each corner by up to 8 percent either way, and churn
                        // adds a slow wobble of up to 5 percent.
                        double jitter = 1.0 + (CelImpactKit.hash01(seed, plate * 8 + k, 722) - .5) * 0.16 + churn;
                        // Inner corners are pulled in by the slab thickness. With thickness 0.24
                        // and radius 0.63 the inner shell sits at about 0.62 of the outer one.
                        double shell = (k & 4) == 0 ? 1.0 : 1.0 - thick / radius;
                        // theta 0 puts a point at the back (z = -radius) and theta 180 at the
                        // front. side picks which half of the ellipsoid the plate covers.
                        double x = side * Math.sin(theta) * Math.cos(phi) * radius * jitter * shell;
                        double y = Math.sin(phi) * half * jitter * shell;
                        double z = -Math.cos(theta) * Math.cos(phi) * radius * jitter * shell;
                        // Each corner is swung by the hinge and then scaled before being placed in
                        // the facing frame around the centre.
                        corners[k] = frame.at(center, hinged(x, z, radius, hinge, true) * scale, y * scale,
                                hinged(x, z, radius, hinge, false) * scale);
                    }
                    MagnetCel.hexahedron(s, corners, lift, flow + plate * 0.17);
                }
            }
            if (!coating) {
                // Three interlocking teeth per half sit near the front seam, at 172 degrees, and
                // point across toward the other half. The side-dependent 9-degree shift staggers
                // the two rows.
                for (int tooth = 0; tooth < 3; tooth++) {
                    double phi = Math.toRadians(-45 + 45 * tooth + side * 9.0);
                    double theta = Math.toRadians(172);
                    double x = side * Math.sin(theta) * Math.cos(phi) * radius;
                    double y = Math.sin(phi) * half;
                    double z = -Math.cos(theta) * Math.cos(phi) * radius;
                    Vector3d base = frame.at(center, hinged(x, z, radius, hinge, true) * scale, y * scale,
                            hinged(x, z, radius, hinge, false) * scale);
                    Vector3d point = frame.at(center,
                            hinged(-side * radius * 0.25, z * 0.92, radius, hinge, true) * scale, y * scale,
                            hinged(-side * radius * 0.25, z * 0.92, radius, hinge, false) * scale);
                    // The tooth length is the base-to-point distance plus 5 percent, and never
                    // less than 0.12.
                    MagnetCel.shard(s, base, point.func_178788_d(base), Math.max(0.12, point.func_72438_d(base)) * 1.05,
                            0.12, 4, tooth * .9, lift);
                }
            }
        }
        // Only the closing coffin sheds falling grains, and only in detail mode.
        if (s.detail && !coating) {
            for (int i = 0; i < 10; i++) {
                // Each grain falls from 0.6 half-heights above the centre to 0.9 below it about
                // every 17 ticks.
                double fall = (time * 0.06 + CelImpactKit.hash01(seed, i, 731)) % 1;
                double around = Math.PI * 2 * CelImpactKit.hash01(seed, i, 732);
                Vector3d at = center.func_72441_c(Math.cos(around) * radius * 1.02, half * (.6 - 1.5 * fall),
                        Math.sin(around) * radius * 1.02);
                MagnetCel.grain(s, at, 0.035, seed + 80 + i, time);
            }
        }
    }

    /**
     * Rotates the point (x, z) by hinge radians about the back pivot at (0, -radius) and returns
     * the new x or z. At hinge 0 the point comes back unchanged. At 90 degrees the front point (0,
     * radius) moves to (2 radius, -radius).
     */
    private static double hinged(double x, double z, double radius, double hinge, boolean wantX) {
        double dz = z + radius;
        double cos = Math.cos(hinge);
        double sin = Math.sin(hinge);
        return wantX ? x * cos + dz * sin : -x * sin + dz * cos - radius;
    }

    @OnlyIn(Dist.CLIENT)
    public static class AssaultRender extends EntityRenderer<MagnetJutsuEntities.IronSandAssaultEntity> {
        public AssaultRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0;
        }

        @Override
        public boolean func_225626_a_(MagnetJutsuEntities.IronSandAssaultEntity entity, ClippingHelper camera,
                double camX, double camY, double camZ) {
            // Same distance-only visibility as the black iron renderer.
            return withinDrawRange(entity, camX, camY, camZ);
        }

        @Override
        public void func_225623_a_(MagnetJutsuEntities.IronSandAssaultEntity entity, float yaw, float partialTicks,
                MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
            Vector3d origin = interpolatedPosition(entity, partialTicks);
            boolean detail = detail(origin);
            for (int pass = 0; pass < (detail ? 2 : 1); pass++) {
                MagnetCel.Sand s = sand(stack, buffer, origin, packedLight, entity.usesDesertPalette(), pass == 1,
                        detail);
                double time = entity.field_70173_aa + partialTicks;
                int seed = entity.getVisualSeed();
                LivingEntity owner = entity.getRenderOwner();
                // Null when there is no owner; drawGathering then gathers from just below the
                // spear.
                Vector3d feet = owner == null ? null
                        : interpolatedPosition(owner, partialTicks).func_178788_d(origin);
                Vector3d endpoint = entity.getEndpoint().func_178788_d(origin);
                // Two spears, each with its own position, state and seed.
                for (int index = 0; index < 2; index++) {
                    Vector3d position = entity.getClientRenderProjectilePosition(index, partialTicks)
                            .func_178788_d(origin);
                    // The spear aims from its current position toward the shared endpoint. The
                    // jutsu direction is the second argument given to MagnetCel.unit.
                    Vector3d aim = MagnetCel.unit(endpoint.func_178788_d(position), entity.getJutsuDirection());
                    // State 0 gathers, 1 flies and 2 is embedded. Any other value draws nothing
                    // for that spear.
                    int state = entity.getState(index);
                    // The offset of 113 gives the second spear different hash values from the
                    // first.
                    int spearSeed = seed + index * 113;
                    if (state == 0) {
                        drawGathering(s, feet, position, aim, time, spearSeed, index);
                    } else if (state == 1) {
                        // Short lift right after launch; the second spear launches later.
                        double launch = 8 + (index == 1 ? 10 : 0);
                        float pop = (float) Math.max(0, 0.35 * (1.0 - (time - launch) / 3.0));
                        drawSpear(s, position, aim, 1.0, 1.0, time * SPEAR_SPIN, time, pop);
                        drawWake(s, position, aim, time, spearSeed);
                    } else if (state == 2) {
                        // Embedded age in ticks drives shrinking and dust in drawEmbeddedSpear.
                        float age = entity.getImpactAge(index) + partialTicks;
                        drawEmbeddedSpear(s, position, entity.getJutsuDirection(), aim, age, time, spearSeed);
                    }
                }
                int hammer = entity.getHammerState();
                // Hammer states 0 and 4 draw no hammer. 1 forms it, 2 drops it, and any other
                // state shows the impact and crumble.
                if (hammer != 0 && hammer != 4) {
                    drawHammer(s, entity.getHammerPosition().func_178788_d(origin), hammer,
                            entity.getHammerAge() + partialTicks, horizontal(entity.getJutsuDirection()), time, seed);
                }
            }
            super.func_225623_a_(entity, yaw, partialTicks, stack, buffer, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(MagnetJutsuEntities.IronSandAssaultEntity entity) {
            return TEXTURE;
        }
    }

    /**
     * Four iron streams spiral up from the ground into a ball at the spear's
     * position, which then stretches into the spear.
     */
    private static void drawGathering(MagnetCel.Sand s, Vector3d feet, Vector3d point, Vector3d aim, double time,
            int seed, int index) {
        // Gathering progress g reaches 1 after 8 ticks of the entity's own clock; at time 4, g is
        // 0.5.
        double gatherTicks = 8.0;
        double g = MathHelper.func_151237_a(time / gatherTicks, 0, 1);
        // Once gathered, the spear is drawn whole and nothing else is drawn.
        if (g >= 1) {
            drawSpear(s, point, aim, 1.0, 1.0, time * SPEAR_SPIN, time, 0f);
            return;
        }
        // Without an owner, the streams rise from 1.9 below the spear.
        Vector3d ground = feet == null ? point.func_178786_a(0, 1.9, 0) : feet;
        double head = MagnetCel.smoothstep(0, 0.62, g);
        double tail = MagnetCel.smoothstep(0.42, 1.0, g);
        // The streams show the stretch of path between the lagging tail and the leading head, and
        // are skipped once that stretch has nearly closed.
        if (head - tail > 0.02) {
            for (int stream = 0; stream < 4; stream++) {
                // Four streams a quarter turn apart, each jittered by a hash; the second spear's
                // set is rotated 0.8 radians.
                double start = Math.PI * 2.0 * (stream + 0.35 * CelImpactKit.hash01(seed, stream, 741)) / 4.0
                        + index * 0.8;
                drawStream(s, ground, point, start, 1.7, head, tail, time, 0.16);
            }
        }
        if (s.detail) {
            int grains = 16;
            for (int i = 0; i < grains; i++) {
                double around = time * 0.42
                        + Math.PI * 2.0 * (i + 0.5 * CelImpactKit.hash01(seed, i, 742)) / grains;
                // The grain ring starts about 0.35 + 0.75 times a 0.7 to 1 hash, then contracts to
                // 0.35 as gathering ends.
                double ring = 0.35 + 0.75 * (1.0 - g) * (0.7 + 0.3 * CelImpactKit.hash01(seed, i, 743));
                MagnetCel.Frame frame = new MagnetCel.Frame(aim);
                Vector3d at = frame.at(point, Math.cos(around) * ring, Math.sin(around) * ring,
                        (CelImpactKit.hash01(seed, i, 744) - 0.5) * 1.4 * (0.4 + g));
                MagnetCel.grain(s, at, 0.035 + 0.03 * CelImpactKit.hash01(seed, i, 745), seed + i, time);
            }
        }
        // The ball radius grows from 0.18 to 0.6. Dividing by SPEAR_RADIUS makes drawSpear's ball
        // radius equal this value.
        double ball = 0.18 + 0.42 * MagnetCel.smoothstep(0, 0.45, g);
        double form = MagnetCel.smoothstep(0.3, 1.0, g);
        // Spin grows from 40 percent to full speed as the ball turns into a spear.
        drawSpear(s, point, aim, ball / SPEAR_RADIUS, form, time * SPEAR_SPIN * (0.4 + 0.6 * form), time, 0f);
    }

    private static void drawStream(MagnetCel.Sand s, Vector3d ground, Vector3d to, double start, double ring,
            double head, double tail, double time, double thickness) {
        // Sixteen samples along the stream in detail mode, ten otherwise.
        int samples = s.detail ? 16 : 10;
        Vector3d[] points = new Vector3d[samples];
        double[] radii = new double[samples];
        for (int k = 0; k < samples; k++) {
            double f = k / (double) (samples - 1);
            // The first sample sits at the head fraction and the last at the tail fraction, so
            // only the visible stretch of the spiral is sampled.
            double at = MathHelper.func_219803_d(f, head, tail);
            points[k] = streamPoint(ground, to, start, ring, at, time);
            double along = k / (double) (samples - 1);
            // The width peaks near the middle of the visible stretch and is 0.55 of it at the
            // ends. It thins further toward the target, down to half at at = 1.
            radii[k] = thickness * (0.55 + 0.45 * Math.sin(Math.PI * Math.min(1.0, along * 1.1 + 0.05)))
                    * (1.0 - 0.5 * at);
        }
        MagnetCel.tube(s, points, radii, samples, s.detail ? 7 : 5, -time * 0.55, 0, 0, 0, 0, 0f);
    }

    private static Vector3d streamPoint(Vector3d ground, Vector3d to, double start, double ring, double at,
            double time) {
        // At 0 the point is just above the ground at the full ring radius and start angle. At 1 it
        // reaches the target with zero radius.
        double eased = MagnetCel.smoothstep(0, 1.0, at);
        // Over the whole path the stream turns 0.8 of a circle, and the pattern also rotates
        // slowly with time.
        double angle = start + at * Math.PI * 1.6 + time * 0.06;
        double radius = ring * Math.pow(1.0 - at, 0.85);
        double cx = MathHelper.func_219803_d(eased, ground.field_72450_a, to.field_72450_a);
        double cz = MathHelper.func_219803_d(eased, ground.field_72449_c, to.field_72449_c);
        // A sine bump raises the middle of the path by up to 0.35.
        double y = MathHelper.func_219803_d(eased, ground.field_72448_b + 0.05, to.field_72448_b)
                + Math.sin(Math.PI * at) * 0.35;
        return new Vector3d(cx + Math.cos(angle) * radius, y, cz + Math.sin(angle) * radius);
    }

    /**
     * The spear as a roundish ball tapering into a point.
     * {@code form}: 1 = fully spear, 0 = fully ball (also interpolates size radius).
     */
    private static void drawSpear(MagnetCel.Sand s, Vector3d center, Vector3d aim, double size, double form,
            double spin, double time, float lift) {
        // A normalized forward, with +z as the second argument to MagnetCel.unit.
        Vector3d f = MagnetCel.unit(aim, new Vector3d(0, 0, 1));
        double ballRadius = SPEAR_RADIUS * size;
        // At form 0 the length is the ball's diameter and the radius the ball radius. At form 1
        // they are the fixed spear length and radius, whatever the size. At size and form 0.5 this
        // gives length about 1.79 and radius 0.435.
        double length = MathHelper.func_219803_d(form, ballRadius * 2.0, SPEAR_LENGTH);
        double radius = MathHelper.func_219803_d(form, ballRadius, SPEAR_RADIUS);
        // The tip is half the length ahead for a ball, which centres it, and 60 percent ahead for
        // a spear.
        Vector3d tip = center.func_178787_e(f.func_186678_a(length * MathHelper.func_219803_d(form, 0.5, 0.6)));
        int samples = s.detail ? 14 : 9;
        Vector3d[] points = new Vector3d[samples];
        double[] radii = new double[samples];
        for (int k = 0; k < samples; k++) {
            double t = k / (double) (samples - 1); // 0 at tip, 1 at back
            points[k] = tip.func_178788_d(f.func_186678_a(length * t));
            // Round profile as a ball; as a spear, widening over 80% of the length, then a short taper.
            double sphere = Math.sqrt(Math.max(0, 1.0 - (2 * t - 1) * (2 * t - 1)));
            // The spear profile at t = 0.4 is about 0.57, reaches 1 at t = 0.8 and tapers to 0.18
            // at the back.
            double spear = t < 0.8 ? Math.pow(t / 0.8, 0.8) : 1.0 - (t - 0.8) / 0.2 * 0.82;
            radii[k] = radius * MathHelper.func_219803_d(form, sphere, spear);
        }
        radii[0] = 0; // Sharp point at the tip.
        // The groove depth scales with form, so a ball has no grooves.
        MagnetCel.tube(s, points, radii, samples, s.detail ? 12 : 8, time * 0.3,
                SPEAR_GROOVES, 0.30 * form, 2.4, spin, lift);
    }

    private static void drawWake(MagnetCel.Sand s, Vector3d center, Vector3d aim, double time, int seed) {
        MagnetCel.Frame frame = new MagnetCel.Frame(aim);
        // The wake starts 1.2 behind the spear centre.
        Vector3d back = center.func_178788_d(aim.func_186678_a(SPEAR_LENGTH * 0.4));
        // Trailing grain tail: wide at the head, pinching off behind.
        int samples = 8;
        Vector3d[] points = new Vector3d[samples];
        double[] radii = new double[samples];
        for (int k = 0; k < samples; k++) {
            double f = k / (double) (samples - 1);
            double around = time * SPEAR_SPIN + f * 3.0;
            // The wake spirals out to 0.18 off the axis while reaching 2.4 further back.
            points[k] = frame.at(back, Math.cos(around) * 0.18 * f, Math.sin(around) * 0.18 * f,
                    -f * 2.4);
            // Its radius narrows from 0.28 to 0.02.
            radii[k] = 0.26 * (1.0 - f) + 0.02;
        }
        MagnetCel.tube(s, points, radii, samples, 6, -time * 0.9, 0, 0, 0, 0, 0f);
        if (!s.detail)
            return;
        for (int k = 0; k < 10; k++) {
            // Each grain runs back along the wake once about every 8 ticks.
            double f = (CelImpactKit.hash01(seed, k, 751) + time * 0.12) % 1;
            double around = time * SPEAR_SPIN + k * 0.63;
            double out = 0.3 + 0.5 * f;
            MagnetCel.grain(s, frame.at(back, Math.cos(around) * out, Math.sin(around) * out, -f * 2.8),
                    0.04 * (1 - 0.5 * f), seed + k, time);
        }
    }

    /** The spear stuck at the impact point, shrinking away and shedding falling grains. */
    private static void drawEmbeddedSpear(MagnetCel.Sand s, Vector3d impact, Vector3d flight, Vector3d aim,
            float age, double time, int seed) {
        // Full size until age 8, gone by age 14; below 0.02 the spear is no longer drawn.
        double size = 1.0 - MagnetCel.smoothstep(8, 14, age);
        // Flight direction, normalized with aim as the second argument to MagnetCel.unit.
        Vector3d f = MagnetCel.unit(flight, aim);
        if (size > 0.02) {
            // Shifted back along the flight direction.
            Vector3d center = impact.func_178788_d(f.func_186678_a(0.30000000000000004 * size));
            // Lifted only during the first tick after impact.
            float pop = age < 1 ? 0.3f : 0f;
            // Spin is fixed from the seed, so the stuck spear no longer turns.
            drawSpear(s, center, f, size, size, seed * 0.37, time, pop);
        }
        if (!s.detail || age < 6)
            return;
        // Crumble dust: grains falling away around the impact point.
        for (int k = 0; k < 10; k++) {
            // Every grain shares one fall amount, from 0 at age 6 to 1 at age 16. At age 11 the
            // grains sit 0.6 out and sink by 0.55 from their start.
            double fall = MathHelper.func_151237_a((age - 6.0) / 10.0, 0, 1);
            double around = Math.PI * 2 * CelImpactKit.hash01(seed, k, 761);
            Vector3d at = impact.func_72441_c(Math.cos(around) * (0.3 + fall * 0.6),
                    0.8 - fall * 1.1 + CelImpactKit.hash01(seed, k, 762) * 0.6,
                    Math.sin(around) * (0.3 + fall * 0.6));
            MagnetCel.grain(s, at, 0.04 * (1 - fall * 0.6), seed + k, time);
        }
    }

    /** Forming from streams drawn upward, falling, then crumbling after impact. */
    private static void drawHammer(MagnetCel.Sand s, Vector3d ground, int state, float age, Vector3d forward,
            double time, int seed) {
        double hover = 6.0; // Height above the ground where the hammer forms.
        double scale = 1.0;
        double stretch = 1.0;
        float lift = 0f;
        double bottom;
        if (state == 1) {
            double formTicks = 12.0;
            // Forming progress over 12 ticks.
            double g = MathHelper.func_151237_a(age / formTicks, 0, 1);
            // The hammer grows from 15 percent to full size.
            scale = 0.15 + 0.85 * MagnetCel.smoothstep(0.1, 0.85, g);
            // The bottom is raised as the hammer shrinks, so the centre (bottom plus half height)
            // stays at hover + 1.1 the whole time it forms.
            bottom = hover + (1.0 - scale) * (HAMMER_HALF_HEIGHT + 0.0);
            double head = MagnetCel.smoothstep(0, 0.55, g);
            double tail = MagnetCel.smoothstep(0.5, 1.0, g);
            if (head - tail > 0.02) {
                Vector3d into = ground.func_72441_c(0, bottom, 0);
                // Five streams in detail mode, three otherwise.
                for (int stream = 0; stream < (s.detail ? 5 : 3); stream++) {
                    double start = Math.PI * 2.0 * (stream + 0.3 * CelImpactKit.hash01(seed, stream, 771))
                            / (s.detail ? 5 : 3);
                    // The streams end at the hammer's current bottom.
                    drawStream(s, ground, into, start, 2.6, head, tail, time, 0.26);
                }
            }
        } else if (state == 2) {
            // A 3-tick drop with quadratic easing. At age 1.5, fall is 0.5 and the bottom is at
            // 4.5.
            double fall = MathHelper.func_151237_a(age / 3.0f, 0, 1);
            bottom = hover * (1.0 - fall * fall);
            // Taller and narrower while falling: height times 1.28, width divided by about 1.13.
            stretch = 1.28;
        } else {
            // On impact it squashes for two ticks and is lifted for the first.
            if (age < 1)
                lift = 0.3f;
            if (age < 2) {
                // Squashed half extents come to about 0.97 high and 1.91 wide.
                stretch = 0.82;
                scale = 1.08;
            }
            double crumble = 10.0;
            // Between ages 10 and 16 it shrinks to 15 percent and sinks to 1.1 below the ground.
            double gone = MagnetCel.smoothstep(crumble, 16.0, age);
            scale *= 1.0 - 0.85 * gone;
            bottom = -0.3 - gone * 0.8;
        }
        double halfH = HAMMER_HALF_HEIGHT * scale * stretch;
        double halfW = HAMMER_HALF_WIDTH * scale / Math.sqrt(stretch);
        Vector3d center = ground.func_72441_c(0, bottom + halfH, 0);
        // Skip drawing while the camera is inside the hammer.
        double dx = s.camera.field_72450_a - center.field_72450_a;
        double dy = s.camera.field_72448_b - center.field_72448_b;
        double dz = s.camera.field_72449_c - center.field_72449_c;
        // The camera counts as inside when it is within the hammer's half extents plus 10 percent
        // on every axis.
        if (Math.abs(dx) < halfW * 1.1 && Math.abs(dz) < halfW * 1.1 && Math.abs(dy) < halfH * 1.1)
            return;
        // A level frame, so the hammer never tilts with the jutsu's pitch.
        MagnetCel.Frame level = new MagnetCel.Frame(new Vector3d(forward.field_72450_a, 0, forward.field_72449_c));
        double flow = time * 0.05;
        MagnetCel.box(s, level, center, halfW, halfH, halfW, 0.05, seed, lift, flow);
        // A smaller block on top of the head.
        MagnetCel.box(s, level, center.func_72441_c(0, halfH + 0.18 * scale, 0), halfW * 0.62, 0.2 * scale,
                halfW * 0.62, 0.08, seed + 3, lift, flow);
        if (!s.detail)
            return;
        // Jagged spikes radiating around the head perimeter.
        for (int spike = 0; spike < 8; spike++) {
            double angle = Math.PI * 2.0 * (spike + 0.5) / 8.0;
            // The spike directions are pushed toward the square outline. Spike 0, at 22.5 degrees,
            // lands at 0.92 and about 0.56 of the half width.
            double ex = Math.signum(Math.cos(angle)) * Math.min(1, Math.abs(Math.cos(angle)) * 1.6) * halfW * 0.92;
            double ez = Math.signum(Math.sin(angle)) * Math.min(1, Math.abs(Math.sin(angle)) * 1.6) * halfW * 0.92;
            Vector3d base = level.at(center, ex, halfH * 0.9, ez);
            // Each spike points mostly upward and leans outward by 0.4 of its offset from the
            // centre.
            Vector3d dir = level.at(Vector3d.field_186680_a, ex * 0.4, halfW, ez * 0.4);
            MagnetCel.shard(s, base, dir, 0.55 * scale + 0.25 * CelImpactKit.hash01(seed, spike, 761), 0.2 * scale, 4,
                    spike, lift);
        }
        for (int k = 0; k < 14; k++) {
            // Grains drop from under the hammer over a 1.6 span about every 12.5 ticks.
            double fall = (time * 0.08 + CelImpactKit.hash01(seed, k, 781)) % 1.0;
            double ex = (CelImpactKit.hash01(seed, k, 782) - .5) * 2 * halfW;
            double ez = (CelImpactKit.hash01(seed, k, 783) - .5) * 2 * halfW;
            MagnetCel.grain(s, center.func_72441_c(ex, -halfH - fall * 1.6, ez), 0.045, seed + k, time);
        }
    }

    /**
     * This renderer does not override the visibility test, so the base renderer's check applies.
     */
    @OnlyIn(Dist.CLIENT)
    public static class CoatingRender extends EntityRenderer<MagnetJutsuEntities.IronSandCoatingEntity> {
        public CoatingRender(EntityRendererManager manager) {
            super(manager);
            this.field_76989_e = 0;
        }

        @Override
        public void func_225623_a_(MagnetJutsuEntities.IronSandCoatingEntity entity, float yaw, float partialTicks,
                MatrixStack stack, IRenderTypeBuffer buffer, int packedLight) {
            // Without a target nothing is drawn apart from the base renderer's own drawing.
            LivingEntity target = entity.getTargetLiving();
            if (target != null) {
                Vector3d origin = interpolatedPosition(entity, partialTicks);
                Vector3d center = interpolatedPosition(target, partialTicks)
                        .func_72441_c(0, target.func_213302_cg() * 0.5, 0).func_178788_d(origin);
                boolean detail = detail(origin);
                // In coating mode drawCoffin skips the opening, lift and squeeze stages, so the
                // fixed age of 99 passed below has no effect.
                for (int pass = 0; pass < (detail ? 2 : 1); pass++) {
                    MagnetCel.Sand s = sand(stack, buffer, origin, packedLight, entity.usesDesertPalette(), pass == 1,
                            detail);
                    // An unsealed coating leaves some plates out; a sealed one draws every plate.
                    drawCoffin(s, center, target.func_213311_cf(), target.func_213302_cg(),
                            horizontal(entity.getJutsuDirection()), 99, entity.field_70173_aa + partialTicks,
                            entity.getVisualSeed(), true, entity.isSealed());
                }
            }
            super.func_225623_a_(entity, yaw, partialTicks, stack, buffer, packedLight);
        }

        @Override
        public ResourceLocation func_110775_a(MagnetJutsuEntities.IronSandCoatingEntity entity) {
            return TEXTURE;
        }
    }

    private static boolean withinDrawRange(Entity entity, double camX, double camY, double camZ) {
        // Squared distances avoid a square root; at 100 units, 10000 is below 16384, so the entity
        // is drawn.
        return entity.func_70092_e(camX, camY, camZ) < DRAW_RANGE * DRAW_RANGE;
    }

    private static boolean detail(Vector3d origin) {
        // The active camera's position as an offset from the entity origin.
        Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c()
                .func_178788_d(origin);
        // Detail also needs JutsuVisualBudget's quality tier below 2.
        return camera.func_72433_c() < DETAIL_DISTANCE && JutsuVisualBudget.qualityTier() < 2;
    }

    /**
     * Builds a per-pass drawing context. It holds the current pose matrix, one of four render
     * types chosen by pass and palette, a tint from the packed light and the camera offset that
     * the inside-shape checks use.
     */
    private static MagnetCel.Sand sand(MatrixStack stack, IRenderTypeBuffer buffer, Vector3d origin, int packedLight,
            boolean desert, boolean fuzzPass, boolean detail) {
        Vector3d camera = Minecraft.func_71410_x().field_71460_t.func_215316_n().func_216785_c()
                .func_178788_d(origin);
        return new MagnetCel.Sand(stack.func_227866_c_().func_227870_a_(),
                buffer.getBuffer(fuzzPass ? (desert ? MagnetCel.DESERT_SHELL : MagnetCel.IRON_SHELL)
                        : (desert ? MagnetCel.DESERT_BODY : MagnetCel.IRON_BODY)),
                fuzzPass, CelImpactKit.lightTint(packedLight), camera, detail);
    }

    /**
     * Drops the vertical part of a direction and normalizes the rest through MagnetCel.unit, which
     * also receives +z. Every caller uses the result as a level facing.
     */
    private static Vector3d horizontal(Vector3d direction) {
        Vector3d flat = new Vector3d(direction.field_72450_a, 0, direction.field_72449_c);
        return MagnetCel.unit(flat, new Vector3d(0, 0, 1));
    }

    /**
     * Blends the previous-tick coordinates toward the current ones by the partial tick: 0 gives
     * the previous position, 1 the current.
     */
    private static Vector3d interpolatedPosition(Entity entity, float partialTicks) {
        return new Vector3d(MathHelper.func_219803_d(partialTicks, entity.field_70142_S, entity.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70137_T, entity.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entity.field_70136_U, entity.func_226281_cx_()));
    }
}
