package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentControllerEntity;
import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentField;
import net.mcreator.iceeramen.systems.jutsu.ChidoriCurrentShockControllerEntity;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Cel-shaded lightning for the Chidori current: the discharge field around the caster (sheath,
 * radial trunks with claws, a broken shell of arcs, and its dissolve) and the shock crackles on
 * struck bodies.
 */
@OnlyIn(Dist.CLIENT)
final class ChidoriCurrentCel {
    private ChidoriCurrentCel() {
    }

    private static final double[] ORIGIN = {0.0D, 0.0D, 0.0D};

    /**
     * Tier-indexed tables: entry 0 is the nearest, most detailed tier. Tier is always clamped to
     * 0–2.
     */
    private static final int[] TRUNKS = {10, 7, 4};
    private static final int[] TRUNK_POINTS = {7, 6, 5};
    private static final int[] SHEATH = {5, 4, 3};
    private static final int[] LATITUDES = {5, 4, 3};
    private static final int[] LATITUDE_PIECES = {6, 5, 4};
    private static final int[] MERIDIANS = {8, 6, 4};
    private static final int[] MERIDIAN_PIECES = {3, 3, 2};
    private static final int[] ARC_POINTS = {5, 4, 3};
    private static final int[] SHOCK_CRACKLES = {4, 3, 2};
    /**
     * Beyond this distance nothing is drawn. For the field it is measured from the rim, for the
     * shock from the camera.
     */
    private static final double FAR = 96.0D;
    /** Field tick at which the active field ends; thinning counts down to it. */
    private static final int ACTIVE = 52;
    /** Number of drawn dissolve ticks. */
    private static final int DISSOLVE = 4;
    /** The field thins over its last this-many ticks. */
    private static final int THIN_TICKS = 10;
    /**
     * This is compared with the fractional age, so the glow shows while age is below 6.0.
     */
    private static final float GLOW_TICKS = 6.0F;
    /** Body-local radius where the trunks start. */
    private static final double BODY = 0.30D;
    /**
     * In the owner's first-person view, trunks start at this radius instead of BODY.
     */
    private static final double BODY_OWNER_VIEW = 0.95D;
    /** Golden angle: near-even sphere sampling with no grid and no banding. */
    private static final double GOLDEN = Math.PI * (3.0D - Math.sqrt(5.0D));

    /** One field step: the shared per-frame context the discharge passes build on. */
    private static final class Field {
        final LightningCel.Frame f;
        final World world;
        final Vector3d centre;
        /** Current field radius. */
        final double radius;
        /**
         * Band-width multiplier, from 1.0 up to 1.6.
         */
        final double boost;
        /**
         * Half the owner's height, or 0.9 without an owner.
         */
        final double halfHeight;
        final boolean ownerView;
        /** Whole field ticks since the phase started. */
        final int tick;
        /** Re-sampling step: geometry changes every two ticks. */
        final int step;
        /** Band colours of every carrier. */
        final int[] colours;
        /**
         * Parallel to `colours`, with the same length.
         */
        final double[] factors;

        Field(LightningCel.Frame f, World world, Vector3d centre, double radius, double boost,
                double halfHeight, boolean ownerView, int tick) {
            this.f = f;
            this.world = world;
            this.centre = centre;
            this.radius = radius;
            this.boost = boost;
            this.halfHeight = halfHeight;
            this.ownerView = ownerView;
            this.tick = tick;
            this.step = f.step(2);
            this.colours = hotColours(f);
            this.factors = hotFactors(f);
        }
    }

    /** Band colours: edge, body and white on the nearest tier, body and white otherwise. */
    private static int[] hotColours(LightningCel.Frame f) {
        // Tier 0 has three bands and the others two. This must stay the same length as hotFactors.
        return f.tier == 0
                ? new int[] {f.p.edge, f.p.body, f.p.white}
                : new int[] {f.p.body, f.p.white};
    }

    /** Band width factors matching {@link #hotColours}. */
    private static double[] hotFactors(LightningCel.Frame f) {
        return f.tier == 0
                ? new double[] {2.2D, 1.75D, 1.1D}
                : new double[] {2.2D, 1.3D};
    }

    /**
     * Field-discharge body, drawn while the controller is active or dissolving. When the owner
     * sees it in first person, the impact flashes and glow are skipped and the field keeps clear
     * of the eyes.
     */
    static void renderField(ChidoriCurrentControllerEntity entity, float partialTicks, Vector3d entityPosition,
            MatrixStack stack, IRenderTypeBuffer buffers) {
        // Only state 2 (active) and state 3 (dissolving) draw anything.
        int phase = entity.getState();
        boolean dissolving = phase == 3;
        if (phase != 2 && !dissolving) {
            return;
        }
        float age = entity.getPhaseAge(partialTicks);
        // Whole ticks: dissolve draws only phase ages 0 to 3.
        int phaseAge = MathHelper.func_76141_d(age);
        if (dissolving && phaseAge >= DISSOLVE) {
            return;
        }
        // The shrinking radius while dissolving, the grown radius otherwise.
        double radius = dissolving
                ? MathHelper.func_151237_a(entity.getCurrentRadius(partialTicks), 0.0D, 14.0D)
                : ChidoriCurrentField.radiusForPhaseAge(phaseAge);
        // This check comes before the 1.1 floor below, which would otherwise keep a fully shrunk
        // field visible.
        if (dissolving && radius <= 0.02D) {
            return;
        }
        // A floor keeps the field spread out during the first ticks.
        radius = Math.max(1.1D, radius);
        Vector3d centre = entity.getRenderAnchor(partialTicks);
        LivingEntity owner = entity.getOwner();
        boolean ownerView = isOwnFirstPerson(owner);
        // The body is drawn around the render anchor.
        stack.func_227860_a_();
        stack.func_227861_a_(centre.field_72450_a - entityPosition.field_72450_a,
                centre.field_72448_b - entityPosition.field_72448_b,
                centre.field_72449_c - entityPosition.field_72449_c);
        Vector3d local = LightningCel.cameraLocal(stack.func_227866_c_().func_227870_a_());
        // Distance is to the nearest rim, not the centre, so a large sphere keeps a near tier.
        double rimGap = Math.max(0.0D, local.func_72433_c() - radius);
        if (rimGap > FAR) {
            stack.func_227865_b_();
            return;
        }
        int tier = rimGap < 24.0D ? 0 : (rimGap < 48.0D ? 1 : 2);
        // The budget tier can only coarsen the distance tier, never refine it.
        tier = Math.min(2, Math.max(tier, JutsuVisualBudget.qualityTier()));
        LightningCel.Frame f = new LightningCel.Frame(stack, tier, age,
                entity.getVisualSeed(), LightningCel.BLUE);
        // Widen bands with distance so far fields stay readable.
        double boost = Math.min(1.6D, 1.0D + Math.max(0.0D, f.distance - 18.0D) * 0.022D);
        double halfHeight = owner != null ? owner.func_213302_cg() * 0.5D : 0.9D;
        Field fl = new Field(f, entity.field_70170_p, centre, radius, boost, halfHeight, ownerView, phaseAge);
        f.opaque(buffers);
        if (dissolving) {
            dissolve(fl);
        } else {
            // Impact flash on the first two ticks, not for the owner's own first-person view.
            double seed = CelImpactKit.hash01(f.seed, 0, 900) * Math.PI;
            if (!ownerView && phaseAge == 0) {
                LightningCel.impactWhite(f, ORIGIN, 1.6D * boost, seed);
            } else if (!ownerView && phaseAge == 1) {
                LightningCel.impactInverted(f, ORIGIN, 1.6D * boost, seed);
            }
            sheath(fl);
            trunks(fl);
            shell(fl);
        }
        if (!dissolving && !ownerView && tier < 2 && age < GLOW_TICKS) {
            // Early glow disc, set back behind the centre as seen from the camera.
            f.glow(buffers);
            double[] anchor = CelImpactKit.toward(f.c, 0.0D, 0.0D, 0.0D);
            double[] centreAt = LightningCel.scale(anchor, -0.5D);
            // The first three ticks draw a larger disc (3.0 against 2.0) with a larger last
            // argument.
            boolean seat = age < 3.0F;
            LightningCel.glowDisc(f, centreAt, (seat ? 3.0D : 2.0D) * boost,
                    24, seat ? 120 : 70);
        }
        stack.func_227865_b_();
    }

    /**
     * Over the last {@link #THIN_TICKS} ticks of the active field the piece count falls
     * proportionally, never below one.
     */
    private static int thinned(Field fl, int basePieces) {
        // Example: at tick 47, 10 pieces become 10 * 5 / 10 = 5. At tick 52 or later, leftActive
        // is zero or negative and the count stays at 1.
        int leftActive = ACTIVE - fl.tick;
        return leftActive < THIN_TICKS ? Math.max(1, basePieces * leftActive / THIN_TICKS) : basePieces;
    }

    /**
     * The SHEATH: short filaments running up or down along the caster's body between
     * hash-jittered anchors.
     */
    private static void sheath(Field fl) {
        LightningCel.Frame f = fl.f;
        int count = SHEATH[f.tier];
        // In the owner's first-person view the filaments stop just above the centre.
        double high = fl.ownerView ? 0.05D : fl.halfHeight * 0.95D;
        for (int i = 0; i < count; i++) {
            // Mixing in the tick re-jitters the sheath every tick, while trunks and shell change
            // every step.
            int seed = f.seed * 31 + i * 7 + fl.tick * 131;
            double seed0 = CelImpactKit.hash01(f.seed, i, 910 + fl.tick);
            double az0 = 2.0D * Math.PI * (i + 0.6D * seed0) / count;
            double az1 = az0 + (CelImpactKit.hash01(f.seed, i, 911 + fl.tick) - 0.5D) * 2.2D;
            double rA = 0.28D + 0.10D * CelImpactKit.hash01(f.seed, i, 912 + fl.tick);
            double rB = 0.28D + 0.10D * CelImpactKit.hash01(f.seed, i, 913 + fl.tick);
            double ya = -fl.halfHeight * (0.8D + 0.2D * CelImpactKit.hash01(f.seed, i, 914 + fl.tick));
            // Even filaments run upward and odd ones downward.
            boolean upThread = (i & 1) == 0;
            double[] entry = {Math.cos(az0) * rA, upThread ? ya : high, Math.sin(az0) * rA};
            double[] exit = {Math.cos(az1) * rB, upThread ? high : ya, Math.sin(az1) * rB};
            double[][] path = LightningCel.path(entry, exit,
                    7, seed, 0.11D);
            LightningCel.bands(f, path, 0.022D * fl.boost, fl.colours, fl.factors, 0.35D);
        }
    }

    /**
     * The TRUNKS: threads radiating from the body out to near the field radius along
     * golden-angle directions, ending in a claw where they reach it unoccluded.
     */
    private static void trunks(Field fl) {
        LightningCel.Frame f = fl.f;
        // Only the first `count` trunks are drawn, but the spacing below still divides by the
        // unthinned `basePieces`. Thinning therefore drops the lowest trunks first, and the rest
        // keep their directions.
        int count = thinned(fl, TRUNKS[f.tier]);
        int basePieces = TRUNKS[f.tier];
        double spin = 2.0D * Math.PI * CelImpactKit.hash01(f.seed, 0, 920);
        // Slightly thinner once the field has been up for a while.
        double rWidth = 0.032D * fl.boost * (fl.tick >= 12 ? 0.8D : 1.0D);
        for (int i = 0; i < count; i++) {
            // Fibonacci sphere direction, jittered per step.
            double y = 1.0D - 2.0D * (i + 0.5D) / basePieces;
            double ring = Math.sqrt(Math.max(0.0D, 1.0D - y * y));
            double angle = spin + i * GOLDEN
                    + (CelImpactKit.hash01(f.seed, i, 921 + fl.step) - 0.5D) * 0.4D;
            double poseJitter = (CelImpactKit.hash01(f.seed, i, 922 + fl.step) - 0.5D) * 0.25D;
            double[] dir = LightningCel.normalize(ring * Math.cos(angle), y + poseJitter, ring * Math.sin(angle), LightningCel.UP);
            // In the owner's first-person view, skip threads pointing up towards the eyes.
            if (fl.ownerView && dir[1] > 0.35D) {
                continue;
            }
            double rStart = fl.ownerView ? BODY_OWNER_VIEW : BODY;
            double rEnd = fl.radius * 0.96D;
            // This skips threads shorter than 0.5. At the 1.1 radius floor, rEnd is 1.056, so
            // owner-view trunks (starting at 0.95) appear only once the radius reaches about 1.51.
            if (rEnd < rStart + 0.5D) {
                continue;
            }
            int seed = f.seed * 13 + i * 17 + fl.step * 101;
            double[] entry = LightningCel.scale(dir, rStart);
            double[] exit = LightningCel.scale(dir, rEnd);
            // Jitter grows with the thread length.
            double[][] chord = LightningCel.path(entry, exit,
                    TRUNK_POINTS[f.tier], seed,
                    Math.min(0.7D, (rEnd - rStart) * 0.06D));
            // The unclipped end is kept so the clipped tip can be compared with it.
            double[][] whole = chord;
            chord = clip(fl, chord);
            if (chord == null) {
                continue;
            }
            LightningCel.bands(f, chord, rWidth, fl.colours, fl.factors, 0.45D);
            double[] tip = chord[chord.length - 1];
            double[] chordEnd = whole[whole.length - 1];
            // Only a thread that reached its full end gets a claw.
            if (LightningCel.sq(tip[0] - chordEnd[0], tip[1] - chordEnd[1], tip[2] - chordEnd[2]) < 1.0e-4D) {
                claw(fl, tip, dir, seed, rWidth);
            }
        }
    }

    /**
     * A small cluster of short prongs splayed around the thread direction at its tip.
     */
    private static void claw(Field fl, double[] tip, double[] dir, int seed, double rWidth) {
        LightningCel.Frame f = fl.f;
        // Tier 2 always has two prongs; other tiers have two or three, picked by hash.
        int tendrils = f.tier == 2 ? 2 : 2 + (CelImpactKit.hash01(seed, 0, 930) < 0.5F ? 1 : 0);
        double[] e1 = LightningCel.perpendicular(dir);
        double[] e2 = LightningCel.cross(dir, e1);
        // Prong length grows with the radius, capped at 1.8.
        double reach = Math.min(1.8D, 0.35D + fl.radius * 0.11D);
        double spin = 2.0D * Math.PI * CelImpactKit.hash01(seed, 0, 931);
        for (int t = 0; t < tendrils; t++) {
            double az = spin + 2.0D * Math.PI * t / tendrils;
            double lateral = 0.7D + 0.3D * CelImpactKit.hash01(seed, t, 932);
            // The 0.35 share of `dir` tilts each prong forward along the thread.
            double[] splay = LightningCel.normalize(
                    e1[0] * Math.cos(az) + e2[0] * Math.sin(az) + dir[0] * 0.35D,
                    e1[1] * Math.cos(az) + e2[1] * Math.sin(az) + dir[1] * 0.35D,
                    e1[2] * Math.cos(az) + e2[2] * Math.sin(az) + dir[2] * 0.35D, dir);
            double[] clawEnd = LightningCel.add(tip, splay, reach * lateral);
            double[][] claw = LightningCel.path(tip, clawEnd, 3, seed + t * 3, reach * lateral * 0.18D);
            claw = clip(fl, claw);
            if (claw != null) {
                LightningCel.bands(f, claw, rWidth * 0.6D, fl.colours, fl.factors, 0.7D);
            }
        }
    }

    /**
     * The SURFACE: broken latitude and meridian arcs on the field sphere, a hashed share of them
     * dropped each step. Once the field has been up for a while, every other arc also blinks on
     * alternating ticks.
     */
    private static void shell(Field fl) {
        LightningCel.Frame f = fl.f;
        boolean held = fl.tick >= 12;
        double rim = 0.02D * fl.boost;
        int shellSlot = 0;
        for (double[][] loop : shellArcs(fl, fl.radius, fl.step)) {
            int i = shellSlot++;
            // Arcs hashing above 0.80 are skipped for this step.
            if (CelImpactKit.hash01(f.seed, i, 940 + fl.step) > 0.80F) {
                continue;
            }
            // `i / 2` offsets the blink phase per pair, so arcs 1 and 3 blink on opposite ticks.
            if (held && (i & 1) == 1 && ((fl.tick + i / 2) & 1) == 1) {
                continue;
            }
            double[][] path = clip(fl, loop);
            if (path == null) {
                continue;
            }
            LightningCel.bands(f, path, rim, fl.colours, fl.factors, 0.2D);
        }
    }

    /**
     * Jagged arc pieces on a sphere of the given radius: partial latitude sweeps followed by
     * meridian pieces, all seeded by {@code seedStep}.
     */
    private static List<double[][]> shellArcs(Field fl, double huge, int seedStep) {
        LightningCel.Frame f = fl.f;
        List<double[][]> out = new ArrayList<>();
        int shellCount = LATITUDES[f.tier];
        // Slices are thinned but each keeps its full-ring sector width, so thinning opens a gap in
        // the ring rather than respacing it.
        int slices = thinned(fl, LATITUDE_PIECES[f.tier]);
        int bundleCount = thinned(fl, MERIDIANS[f.tier]);
        int pieces = MERIDIAN_PIECES[f.tier];
        int points = ARC_POINTS[f.tier];
        double spin = 2.0D * Math.PI * CelImpactKit.hash01(f.seed, seedStep, 950);
        // Latitude arcs: each slice covers only part of its sector, never a full ring.
        for (int s = 0; s < shellCount; s++) {
            // Latitudes are in radians and span -0.55 to 1.2, so more rings sit above the equator
            // than below.
            double lat = -0.55D + 1.75D * (s + 0.5D) / shellCount
                    + (CelImpactKit.hash01(f.seed, s, 951 + seedStep) - 0.5D) * 0.12D;
            for (int m = 0; m < slices; m++) {
                double span = 2.0D * Math.PI / LATITUDE_PIECES[f.tier];
                double a0 = spin + s * 0.7D + span * m;
                // Each slice covers 55–85% of its sector.
                double a1 = a0 + span * (0.55D + 0.3D * CelImpactKit.hash01(f.seed, s * 16 + m, 952 + seedStep));
                double[][] chord = new double[points + 1][];
                for (int i = 0; i <= points; i++) {
                    double a = a0 + (a1 - a0) * i / points;
                    chord[i] = onSphere(a, lat, huge);
                }
                out.add(jag(chord, huge, f.seed * 5 + s * 97 + m * 13 + seedStep * 61));
            }
        }
        // Meridian arcs: each meridian split into pieces with hashed gaps between them.
        for (int mer = 0; mer < bundleCount; mer++) {
            double azimuth = spin
                    + 2.0D * Math.PI * (mer + 0.3D * CelImpactKit.hash01(f.seed, mer, 953 + seedStep)) / MERIDIANS[f.tier];
            double bottom = -0.6D;
            // 1.45 is short of the pole at pi/2, so meridians never meet at the top.
            double top = 1.45D;
            double stride = (top - bottom) / pieces;
            for (int p = 0; p < pieces; p++) {
                // The start is jittered by at most 12% of a stride and the length is 60–85% of
                // one. Both together stay under a full stride, so neighbouring pieces never
                // overlap.
                double lo = bottom + stride * p + stride * 0.12D * CelImpactKit.hash01(f.seed, mer * 8 + p, 954 + seedStep);
                double hi = lo + stride * (0.6D + 0.25D * CelImpactKit.hash01(f.seed, mer * 8 + p, 955 + seedStep));
                double[][] column = new double[points + 1][];
                for (int j = 0; j <= points; j++) {
                    double mLat = lo + (hi - lo) * j / points;
                    column[j] = onSphere(azimuth, mLat, huge);
                }
                out.add(jag(column, huge, f.seed * 7 + mer * 89 + p * 11 + seedStep * 67));
            }
        }
        return out;
    }

    private static double[] onSphere(double azimuth, double polar, double radius) {
        // `polar` is measured from the equator: 0 is the equator and y = radius * sin(polar).
        double hCos = Math.cos(polar);
        return new double[] {radius * hCos * Math.cos(azimuth), radius * Math.sin(polar), radius * hCos * Math.sin(azimuth)};
    }

    /** Displaces the inner points of an arc alternately in and out, plus a hashed sideways offset. */
    private static double[][] jag(double[][] chord, double huge, int seed) {
        // Example: radius 10 gives 0.08 + 0.35 = 0.43. The 0.55 cap applies from a radius of about
        // 13.4.
        double jag = Math.min(0.55D, 0.08D + huge * 0.035D);
        double[][] bent = new double[chord.length][];
        for (int i = 0; i < chord.length; i++) {
            double[] p = chord[i];
            // The endpoints stay exactly on the sphere.
            if (i == 0 || i == chord.length - 1) {
                bent[i] = p;
                continue;
            }
            double[] radial = LightningCel.normalize(p[0], p[1], p[2], LightningCel.UP);
            double[] tangent = LightningCel.perpendicular(radial);
            // Inner points alternate in and out, at 40–100% of the jag amplitude.
            double radialAmp = ((i & 1) == 0 ? 1.0D : -1.0D) * jag
                    * (0.4D + 0.6D * CelImpactKit.hash01(seed, i, 1));
            double tangentAmp = (CelImpactKit.hash01(seed, i, 2) - 0.5D) * jag;
            bent[i] = new double[] {
                    p[0] + radial[0] * radialAmp + tangent[0] * tangentAmp,
                    p[1] + radial[1] * radialAmp + tangent[1] * tangentAmp,
                    p[2] + radial[2] * radialAmp + tangent[2] * tangentAmp};
        }
        return bent;
    }

    /**
     * DISSOLVE: the shell breaks apart over the dissolve ticks — fewer segments survive each tick,
     * the survivors shrink toward their own midpoints and the shell pulls inward.
     */
    private static void dissolve(Field fl) {
        LightningCel.Frame f = fl.f;
        // The tick is clamped so the tables below stay within the four dissolve steps.
        int t = MathHelper.func_76125_a(fl.tick, 0, DISSOLVE - 1);
        // At t = 0: survive 0.75, shrink 0.7, radius 0.9x, width 1.0x. At t = 3: survive 0.30,
        // shrink 0.25, radius 0.6x, width about 0.46x.
        double survive = 0.75D - 0.15D * t;
        double shrink = 0.7D - 0.15D * t;
        double at = fl.radius * (1.0D - 0.1D * (t + 1));
        double rim = 0.02D * fl.boost * (1.0D - 0.18D * t);
        // A fixed seed step, so the dissolving arcs keep one layout.
        int zSeed = 0x3D15;
        int slot = 0;
        // Here `fl.tick` is the dissolve age (0 to 3), far from ACTIVE, so `thinned` leaves the
        // arc counts unchanged.
        for (double[][] loop : shellArcs(fl, at, zSeed)) {
            int arcSlot = slot++;
            // Clipping happens before the split, so occluded segments never survive.
            double[][] born = clip(fl, loop);
            if (born == null) {
                continue;
            }
            for (int i = 0; i + 1 < born.length; i++) {
                // The hash is keyed by t, so each dissolve tick picks its survivors anew.
                if (CelImpactKit.hash01(f.seed, arcSlot * 31 + i, 960 + t) >= survive) {
                    continue;
                }
                double[] a = born[i];
                double[] b = born[i + 1];
                double[] mid = {(a[0] + b[0]) * 0.5D, (a[1] + b[1]) * 0.5D, (a[2] + b[2]) * 0.5D};
                double[][] piece = {
                        {mid[0] + (a[0] - mid[0]) * shrink, mid[1] + (a[1] - mid[1]) * shrink,
                                mid[2] + (a[2] - mid[2]) * shrink},
                        {mid[0] + (b[0] - mid[0]) * shrink, mid[1] + (b[1] - mid[1]) * shrink,
                                mid[2] + (b[2] - mid[2]) * shrink}};
                LightningCel.bands(f, piece, rim, fl.colours, fl.factors, 0.3D);
            }
        }
    }

    /**
     * Block occlusion and the owner's view: a path stops at the first block it meets, and in the
     * owner's first-person view it skips leading points near the eyes and stops at the next one.
     * Returns null when fewer than two points remain.
     */
    private static double[][] clip(Field fl, double[][] points) {
        List<double[]> kept = new ArrayList<>();
        int start = 0;
        if (fl.ownerView) {
            // At least one point is kept to start the path, although a single point is still
            // returned as null.
            while (start < points.length - 1 && nearEyes(fl, points[start])) {
                start++;
            }
        }
        kept.add(points[start]);
        for (int i = start + 1; i < points.length; i++) {
            if (fl.ownerView && nearEyes(fl, points[i])) {
                break;
            }
            // A null result ends the path. Otherwise the second element is the visible end of this
            // segment.
            Vector3d[] visible = ChidoriCurrentJutsuEntityRenderer.clipCelSegment(fl.world, fl.centre,
                    vec(points[i - 1]), vec(points[i]));
            if (visible == null) {
                break;
            }
            double[] end = {visible[1].field_72450_a, visible[1].field_72448_b, visible[1].field_72449_c};
            kept.add(end);
            // The visible end lies more than 0.001 from the joint, so the segment was cut short.
            if (LightningCel.sq(end[0] - points[i][0], end[1] - points[i][1],
                    end[2] - points[i][2]) > 1.0e-6D) {
                break; // it hit a surface, so everything past this joint is occluded
            }
        }
        if (kept.size() < 2) {
            return null;
        }
        double[][] out = new double[kept.size()][];
        for (int i = 0; i < out.length; i++) {
            out[i] = kept.get(i);
        }
        return out;
    }

    private static boolean nearEyes(Field fl, double[] p) {
        // Points that the near-camera fade would mostly hide count as near the eyes.
        return LightningCel.nearFade(fl.f, p, 0.6D, 1.3D) < 0.6D;
    }

    /**
     * Shock on a struck body: a flare on the first two ticks, short crackles across the body and
     * a ring around it, all thinning as the shock fades. Not drawn in the target's own
     * first-person view.
     */
    static void renderShock(ChidoriCurrentShockControllerEntity shock, LivingEntity target, float partialTicks,
            int quality, MatrixStack stack, IRenderTypeBuffer buffers) {
        float fade = MathHelper.func_76131_a(shock.getFadeAlpha(partialTicks), 0.0F, 1.0F);
        if (fade <= 0.01F) {
            return;
        }
        if (isOwnFirstPerson(target)) {
            return;
        }
        // Fade is bucketed into three levels, so widths and counts change in steps rather than
        // smoothly.
        double lifetimeStep = fade > 0.67F ? 1.0D : (fade > 0.34F ? 0.66D : 0.33D);
        Vector3d cameraLocal = LightningCel.cameraLocal(stack.func_227866_c_().func_227870_a_());
        double distance = cameraLocal.func_72433_c();
        if (distance > FAR) {
            return;
        }
        int tier = distance < 24.0D ? 0 : (distance < 48.0D ? 1 : 2);
        tier = Math.min(2, Math.max(tier, JutsuVisualBudget.qualityTier()));
        float age = shock.field_70173_aa + partialTicks;
        LightningCel.Frame f = new LightningCel.Frame(stack, tier, age,
                shock.getVisualSeed(), LightningCel.BLUE);
        // These floors keep very small bodies from collapsing the crackle geometry.
        double w = Math.max(0.3D, target.func_213311_cf());
        double h = Math.max(0.45D, target.func_213302_cg());
        double[] centre = {0.0D, h * 0.55D, 0.0D};
        // Skip the whole shock when the body's chest is too close to the camera.
        if (LightningCel.nearFade(f, centre, 0.9D, 2.5D) < 0.5D) {
            return;
        }
        double boost = Math.min(1.6D, 1.0D + Math.max(0.0D, f.distance - 18.0D) * 0.022D);
        // The minimum of 1 keeps a zero duration from making every shock tired. A shock is tired
        // once less than half its life remains.
        int life = Math.max(1, shock.getTotalDurationTicks());
        boolean tired = shock.getRemainingTicks(partialTicks) < life * 0.5F;
        // Strike flare: camera-facing stars on the first two ticks.
        int flareTick = f.tick;
        int flareSeed = f.seed;
        f.opaque(buffers);
        if (flareTick < 2) {
            double[][] flareBasis = LightningCel.facing(f, centre);
            double flareRadius = (0.55D + 0.15D * w) * boost;
            double rot = CelImpactKit.hash01(flareSeed, 0, 980) * Math.PI;
            LightningCel.starPolygon(f, centre, flareBasis, flareRadius * 1.12D, flareRadius * 0.48D, 8,
                    rot, 0.0D, f.p.edge, flareSeed + flareTick);
            LightningCel.starPolygon(f, centre, flareBasis, flareRadius, flareRadius * 0.4D, 8,
                    rot, f.lift, flareTick == 0 ? f.p.white : f.p.mid, flareSeed + flareTick);
            if (flareTick == 1) {
                LightningCel.starPolygon(f, centre, flareBasis, flareRadius * 0.5D, flareRadius * 0.22D, 8,
                        rot + 0.3D, f.lift * 2.0D, f.p.pale, flareSeed + 7);
            }
        }
        // Crackles re-seeded every step; fewer when crowded, late or faded.
        int step = f.step(2);
        // Example: tier 0 at quality 1 gives 3 crackles. Tired, that becomes 1, and at lifetime
        // step 0.33, round gives 0, which is raised back to 1.
        int crackles = Math.max(1, SHOCK_CRACKLES[tier] - quality);
        if (tired) {
            crackles = Math.max(1, crackles / 2);
        }
        crackles = Math.max(1, (int) Math.round(crackles * lifetimeStep));
        int[] colours = hotColours(f);
        double[] factors = hotFactors(f);
        for (int c = 0; c < crackles; c++) {
            // When tired, alternate crackles are skipped, and the pattern flips each step.
            if (tired && ((step + c) & 1) == 1) {
                continue;
            }
            int cseed = f.seed * 3 + c * 29 + step * 53;
            // Entries fall between 5% and 60% of the height, exits between 42% and 96%.
            double[] entry = bodyPoint(cseed, 1, w, h, 0.05D, 0.6D);
            double[] exit = bodyPoint(cseed, 2, w, h, 0.42D, 0.96D);
            double[][] arc = LightningCel.path(entry, exit, 5, cseed, 0.06D + w * 0.12D);
            LightningCel.bands(f, arc, 0.022D * boost * lifetimeStep, colours, factors, 0.4D);
        }
        // Ring around the body on even ticks; late in the shock only on every other even tick.
        if ((flareTick & 1) == 0 && (!tired || (flareTick >> 1 & 1) == 0)) {
            // The inner ring is lifted toward the camera's side of the body's mid-height.
            double sgn = f.c.camY >= h * 0.5D ? 1.0D : -1.0D;
            double[] axisP = {0.0D, h * (0.42D + 0.18D * CelImpactKit.hash01(flareSeed, flareTick, 990)), 0.0D};
            double ring = w * (0.6D + 0.08D * CelImpactKit.hash01(flareSeed, flareTick, 991));
            double rw = 0.035D * boost * lifetimeStep;
            int segs = tier == 0 ? 18 : 12;
            LightningCel.axisRing(f, axisP, LightningCel.UP, ring, rw, segs, 0.0D,
                    f.p.edge, flareSeed + flareTick * 5, 1.6D);
            LightningCel.axisRing(f, axisP, LightningCel.UP, ring, rw * 0.55D, segs, sgn * f.lift,
                    f.p.mid, flareSeed + flareTick * 5 + 1, 0.3D);
        }
    }

    private static double[] bodyPoint(int seed, int tag, double w, double h, double yLo, double yHi) {
        double az = 2.0D * Math.PI * CelImpactKit.hash01(seed, tag, 970);
        // Points sit 48–62% of the body width from the axis, around the body's side.
        double r = w * (0.48D + 0.14D * CelImpactKit.hash01(seed, tag, 971));
        double y = h * (yLo + (yHi - yLo) * CelImpactKit.hash01(seed, tag, 972));
        return new double[] {r * Math.cos(az), y, r * Math.sin(az)};
    }

    private static boolean isOwnFirstPerson(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        Minecraft minecraft = Minecraft.func_71410_x();
        return minecraft != null
                && minecraft.func_175606_aa() == entity
                && minecraft.field_71474_y != null
                && minecraft.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
    }

    private static Vector3d vec(double[] p) {
        return new Vector3d(p[0], p[1], p[2]);
    }
}
