/*
 * Client-side rendering for the great fireball projectile, built from procedural cel-shaded
 * geometry rather than a model. The render method first works out whether the entity is charging
 * or in flight. From that it derives an overall scale, the orb centre relative to the entity, and
 * the camera position in the same frame. The camera distance picks a level-of-detail tier, which
 * goes into a shared GreatFireballCel context. Every draw helper uses that tier to index its
 * per-tier tables. Random-looking variation comes from the entity's seed hashed with fixed
 * per-feature salts and a time value derived from age.
 */
package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import net.mcreator.iceeramen.systems.jutsu.GreatFireballProjectiles;
import net.mcreator.iceeramen.systems.jutsu.GreatFireballVisualTimeline;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.client.settings.PointOfView;
import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ModelRegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.client.registry.RenderingRegistry;

@OnlyIn(Dist.CLIENT)
public class GreatFireballRenderer {
    /**
     * Event handler that binds CustomRender's constructor as the renderer factory for the
     * GREAT_FIREBALL entity type when models are registered.
     */
    public static class ModelRegisterHandler {
        @SubscribeEvent
        @OnlyIn(Dist.CLIENT)
        public void registerModels(ModelRegistryEvent event) {
            RenderingRegistry.registerEntityRenderingHandler(GreatFireballProjectiles.GREAT_FIREBALL, CustomRender::new);
        }
    }

    /**
     * Entity renderer whose geometry is computed each frame from the projectile's phase, seed and
     * upgrade scale. It is stateless apart from its constant per-tier tables.
     */
    @OnlyIn(Dist.CLIENT)
    public static class CustomRender extends EntityRenderer<GreatFireballProjectiles.GreatFireballProjectile> {
        // Detail per LOD tier: 0 near, 1 mid, 2 far.
        private static final int[][] ORB_RES = {{30, 46}, {20, 32}, {12, 18}};
        /**
         * Per-tier pairs for the trailing puffs, passed as the first two arguments to buildBlob
         * just like ORB_RES; each index must stay within the tier range that tierFor returns.
         */
        private static final int[][] TAIL_RES = {{8, 12}, {6, 9}, {4, 7}};
        /**
         * Per-tier counts: ring segments of the charge jet, base tongue count of the crown, and
         * streamers in the tail.
         */
        private static final int[] CONE_SEGMENTS = {14, 10, 8};
        private static final int[] CROWN_TONGUES = {12, 9, 6};
        private static final int[] TAIL_STREAMERS = {7, 5, 3};

        /**
         * Ticks at the end of the 44-tick timeline (12 charge plus 32 flight) over which the
         * fireball shrinks to nothing.
         */
        private static final int BURN_OUT_TICKS = 4;
        /**
         * Number of past emission ticks, beyond the current one, still scanned for live sparks.
         */
        private static final int SPARK_LIFE_TICKS = 9;

        public CustomRender(EntityRendererManager renderManager) {
            super(renderManager);
            this.field_76989_e = 0;
        }

        /**
         * Renders one frame. Phase and scale are chosen first, then the centre and direction, then
         * the draw order: tail and sparks in flight, or the breath jet while charging, followed by
         * the orb and the crown in both phases.
         */
        @Override
        public void func_225623_a_(GreatFireballProjectiles.GreatFireballProjectile entityIn, float entityYaw, float partialTicks,
                MatrixStack matrixStackIn, IRenderTypeBuffer bufferIn, int packedLightIn) {
            boolean charging = entityIn.isCharging();
            final int seed = entityIn.getGreatFireballSeed();
            final float upgrade = entityIn.getGreatFireballUpgradeScale();
            // The caster is only looked up while charging; a null caster later selects the
            // fallback charge placement.
            Entity caster = charging ? entityIn.getChargeCasterForRender() : null;

            float age;
            float scale;
            float flightAge = 0f;
            if (charging) {
                // While charging, age runs directly from the entity's existing ticks plus the
                // partial tick.
                age = entityIn.field_70173_aa + partialTicks;
                // Charge progress takes the larger of the stored charge ticks and the existing
                // ticks, capped at 12. For example, charge ticks 5, existing ticks 3 and
                // partialTicks 0.5 give 5.5.
                float chargeProgress = Math.min(12f, Math.max(entityIn.getChargeTicks(), entityIn.field_70173_aa) + partialTicks);
                scale = GreatFireballVisualTimeline.chargeScale(chargeProgress, 12);
            } else {
                // In flight, age continues from 12, so the visual timeline is continuous across
                // the launch.
                flightAge = entityIn.getFlightAge(partialTicks);
                age = 12f + flightAge;
                // Remaining life counts down from tick 44. With flightAge 42, remaining is 2,
                // below BURN_OUT_TICKS, so scale becomes smooth(2/4); at 44 or later it is
                // smooth(0).
                float remaining = (12f + 32f) - flightAge;
                scale = remaining >= BURN_OUT_TICKS ? 1f : GreatFireballVisualTimeline.smooth(Math.max(0f, remaining) / BURN_OUT_TICKS);
            }
            // A near-zero scale skips the whole frame, which ends the burn-out without emitting
            // degenerate geometry.
            if (scale <= 0.01f) return;
            float time = GreatFireballVisualTimeline.orbStep(age);

            // With upgrade 1 and full scale, the radius is 1.45 blocks; upgrades grow every
            // feature proportionally because all sizes below are multiples of it.
            float baseRadius = 1.45f * upgrade * scale;
            float radius = baseRadius;

            // Interpolated entity position between last tick and this tick; subtracting it
            // converts world points into the frame the matrix stack is drawing in.
            Vector3d move = new Vector3d(
                MathHelper.func_219803_d(partialTicks, entityIn.field_70142_S, entityIn.func_226277_ct_()),
                MathHelper.func_219803_d(partialTicks, entityIn.field_70137_T, entityIn.func_226278_cu_()),
                MathHelper.func_219803_d(partialTicks, entityIn.field_70136_U, entityIn.func_226281_cx_()));
            Vector3d forward;
            Vector3d centerRelative;
            Vector3d muzzle = null;
            Minecraft mc = Minecraft.func_71410_x();
            // First person only when this caster is the current view entity and the camera is in
            // first-person mode; it pushes the orb further out and suppresses the breath jet.
            boolean firstPerson = caster != null && caster == mc.func_175606_aa()
                    && mc.field_71474_y.func_243230_g() == PointOfView.FIRST_PERSON;
            if (charging && caster != null) {
                // Forward follows the caster's interpolated look vector, falling back to the
                // projectile's own rotation if that is missing or near zero.
                Vector3d raw = safe(caster.func_70676_i(partialTicks), rotationLook(entityIn));
                forward = raw;
                // Muzzle sits 0.16 below the caster's eyes and 0.30 ahead along the look
                // direction.
                muzzle = caster.func_174824_e(partialTicks).func_72441_c(0.0D, -0.16D, 0.0D)
                        .func_178787_e(forward.func_186678_a(0.30D));
                // The orb is held far enough ahead that it does not swallow the view. With radius
                // 1.45 in first person the distance is 2.35, and it is never less than 0.75.
                double safeDistance = baseRadius + (firstPerson ? 0.9D : 0.3D);
                Vector3d world = muzzle.func_178787_e(forward.func_186678_a(Math.max(0.75D, safeDistance)));
                centerRelative = world.func_178788_d(move);
            } else if (charging) {
                forward = rotationLook(entityIn);
                centerRelative = forward.func_186678_a(Math.max(0.0D, radius + 0.30D - 0.75D));
            } else {
                // In flight the fireball points along its motion, falling back to its rotation
                // when stationary, and is drawn at the entity's origin.
                forward = safe(entityIn.func_213322_ci(), rotationLook(entityIn));
                centerRelative = Vector3d.field_186680_a;
            }

            // Camera position in the same entity-relative frame, so the distance to the centre
            // selects the detail tier.
            Vector3d cam = field_76990_c.field_217783_c.func_216785_c().func_178788_d(move);
            int tier = GreatFireballCel.tierFor(cam.func_72438_d(centerRelative));
            GreatFireballCel.Ctx c = new GreatFireballCel.Ctx(matrixStackIn.func_227866_c_().func_227870_a_(),
                    cam.field_72450_a, cam.field_72448_b, cam.field_72449_c, tier, 1F);
            c.b = bufferIn.getBuffer(GreatFireballCel.SOLID);

            // Tail and sparks exist only in flight. The jet needs a muzzle, so it appears only
            // with a caster, and it is hidden in first person where it would start inside the
            // camera.
            if (!charging) {
                drawTail(c, centerRelative, forward, radius, flightAge, time, seed);
                drawSparks(c, centerRelative, forward, entityIn.func_213322_ci().func_72433_c(),
                        radius, flightAge, seed);
            } else if (muzzle != null && !firstPerson) {
                drawBreath(c, muzzle.func_178788_d(move), centerRelative, forward, radius, upgrade, time, seed);
            }
            drawOrb(c, centerRelative, radius, time, seed);
            drawCrown(c, centerRelative, forward, radius, charging, time, seed);
        }

        // The core: per-vertex heat from how much the surface faces the camera, plus rotating
        // noise lumps and two families of swirling crests, shaded through the cel ramp.
        private static void drawOrb(GreatFireballCel.Ctx c, Vector3d center, float radius, float time, int seed) {
            // Each surface point's heat is computed from rotated noise and camera facing, then
            // clamped into a ramp coordinate stored per vertex.
            int[] res = ORB_RES[c.tier];
            GreatFireballCel.Blob b = GreatFireballCel.buildBlob(res[0], res[1],
                    center.field_72450_a, center.field_72448_b, center.field_72449_c, radius, 1.0D, 0.11D,
                    (seed + time * 3.0D) * 0.37D, Double.NaN);
            // The scratch array from the context holds one ramp coordinate per blob vertex and is
            // filled completely before drawShaded reads it.
            int count = b.count();
            float[] u = c.scratch(count);
            float[] dirs = b.dirs;
            float[] pos = b.p;
            float[] nrm = b.n;
            // Spin angle grows with time and is offset per seed by its low 10 bits, so separate
            // fireballs do not spin in lockstep.
            double spinAngle = time * 0.9D + (seed & 0x3ff) * 0.0061D;
            double cs = Math.cos(spinAngle);
            double sn = Math.sin(spinAngle);
            // Spin axis is mostly vertical with a seed-dependent tilt, normalized so Rodrigues'
            // formula below stays a pure rotation.
            double[] k = GreatFireballCel.normalize(0.35D + 0.3D * GreatFireballCel.hash01(seed, 0, 11),
                    1.0D, 0.25D);
            double flowPhase = (seed & 0xfff) * 0.013D + time * 0.55D;
            for (int v = 0; v < count; v++) {
                int idx = v * 3;
                double dx = dirs[idx];
                double dy = dirs[idx + 1];
                double dz = dirs[idx + 2];
                // Rotate the surface direction around the spin axis (Rodrigues' formula).
                double l0 = k[0] * dx + k[1] * dy + k[2] * dz;
                double cx = k[1] * dz - k[2] * dy;
                double cy = k[2] * dx - k[0] * dz;
                double cz = k[0] * dy - k[1] * dx;
                double px = dx * cs + cx * sn + k[0] * l0 * (1.0D - cs);
                double py = dy * cs + cy * sn + k[1] * l0 * (1.0D - cs);
                double pz = dz * cs + cz * sn + k[2] * l0 * (1.0D - cs);
                // View vector from the vertex to the camera. The 0.0001 floor on its length avoids
                // dividing by zero if the camera sits on a vertex.
                double vx = c.camX - pos[idx];
                double vy = c.camY - pos[idx + 1];
                double vz = c.camZ - pos[idx + 2];
                double inverse = 1.0D / Math.max(0.0001D, Math.sqrt(vx * vx + vy * vy + vz * vz));
                // Facing term is the cosine between the normal and the view direction, clamped so
                // back-facing vertices contribute zero rather than negative heat.
                double lambert = Math.max(0.0D,
                        (nrm[idx] * vx + nrm[idx + 1] * vy + nrm[idx + 2] * vz) * inverse);
                double absoluteNoise = GreatFireballCel.lump(px, py, pz, flowPhase);
                double markingNoise = GreatFireballCel.lump(
                        px * 2.1D, py * 2.1D, pz * 2.1D, flowPhase * 1.3D + 2.0D);

                // Broad axial flow plus a helical vortex.
                double flow = Math.sin(3.0D * Math.atan2(pz, px) + 4.2D * py + flowPhase * 1.7D);
                double vortex = Math.sin(5.0D * Math.atan2(pz, px)
                        + 6.5D * py - flowPhase * 2.6D + 1.3D * absoluteNoise);

                double warp = GreatFireballCel.lump(px * 1.7D, py * 1.7D, pz * 1.7D, flowPhase * 1.4D + 5.0D);
                double windingA = Math.sin(7.0D * Math.atan2(pz, px)
                        + 9.0D * py + 3.2D * warp - flowPhase * 3.0D);
                double windingB = Math.sin(6.0D * Math.atan2(py, 0.8D * px + 0.6D * pz)
                        - 8.0D * pz + 2.6D * absoluteNoise + flowPhase * 2.2D);
                // Each crest is 1 where its wave crosses zero. The fifth power keeps only thin
                // bands: a crest of 0.9 becomes about 0.59, and 0.5 becomes about 0.03.
                double crestA = 1.0D - Math.abs(windingA);
                double crestB = 1.0D - Math.abs(windingB);
                double markings = Math.pow(Math.max(crestA, crestB), 5.0D);
                // Seam darkening is large only where both waves are near their peaks at once, that
                // is, away from both crest families.
                double breathingSeams = Math.pow(Math.min(Math.abs(windingA), Math.abs(windingB)), 3.0D);

                double heat = 0.0D;
                // A fully camera-facing vertex with all other terms at zero gets heat 0.72. The
                // 0.75 exponent keeps edges brighter than plain Lambert would.
                heat += 0.720D * Math.pow(lambert, 0.75D);
                heat += 0.200D * absoluteNoise;
                heat += 0.080D * markingNoise;
                heat += 0.050D * flow;
                // Vortex and crests count for more on the camera-facing side.
                heat += 0.100D * vortex * (0.35D + 0.65D * lambert);
                heat += 0.340D * markings * (0.30D + 0.70D * lambert);
                // The gaps between both crest families are darkened.
                heat -= 0.100D * breathingSeams;
                u[v] = GreatFireballCel.clampU(heat);
            }
            // Ramp colours run from white to a dark crimson; the trailing float is passed through
            // unchanged to the cel shader.
            GreatFireballCel.drawShaded(c, b, u, 0, 0xFFFFFF, 0x3A0A14, 1.15F);
        }

        // Two rings of flame tongues around the orb's rim, swept toward the trailing side
        // and upward; each tongue is a function of (seed, tongue id, time).
        private static void drawCrown(GreatFireballCel.Ctx c, Vector3d ctr, Vector3d fwd, float r,
                                      boolean charging, float time, int seed) {
            // Crown flicker runs 2.5 times faster than the shared time.
            final float pf = time * 2.5F;
            // Direction from the context toward the crown centre; the basis built around it spans
            // the plane the rings lie in.
            double[] f = GreatFireballCel.toward(c, ctr.field_72450_a, ctr.field_72448_b, ctr.field_72449_c);
            double[][] bb = GreatFireballCel.basis(f);
            // Trailing direction: opposite the travel direction, flattened onto the view plane.
            double ud = -(fwd.field_72450_a * f[0] + fwd.field_72448_b * f[1] + fwd.field_72449_c * f[2]);
            double[] u3 = {-fwd.field_72450_a - ud * f[0], -fwd.field_72448_b - ud * f[1], -fwd.field_72449_c - ud * f[2]};
            double ul = Math.sqrt(u3[0] * u3[0] + u3[1] * u3[1] + u3[2] * u3[2]);
            // Charging orbs get a weaker trailing sweep (0.30) and a stronger upward lift (0.55)
            // than flying ones (1.0 and 0.20).
            double uAmt = charging ? 0.30D : 1.0D;
            // When travel is almost along f, the projected trail direction vanishes, so the sweep
            // is switched off rather than normalizing a near-zero vector.
            if (ul > 1e-3D) {
                u3[0] /= ul;
                u3[1] /= ul;
                u3[2] /= ul;
            } else {
                uAmt = 0.0D;
            }
            double upBias = charging ? 0.55D : 0.20D;
            for (int ring = 0; ring < 2; ring++) {
                // The outer ring has 1.5 times the tier's tongue count and the inner ring the
                // plain count; for example, tier 2 gives 6*3/2 = 9 and 6.
                int n = CROWN_TONGUES[c.tier] * (ring == 0 ? 3 : 2) / 2;
                // The inner ring is rotated by half a tongue spacing so its tongues fall between
                // the outer ones.
                double basePhi = (seed & 0xff) * 0.11D + ring * Math.PI / n;
                for (int i = 0; i < n; ++i) {
                    // Offsetting by 64 keeps hash ids of the two rings distinct, since no ring has
                    // more than 18 tongues.
                    int id = ring * 64 + i;
                    // Each tongue is jittered by up to 0.4 of the angular spacing either way, so
                    // the spacing never collapses to zero.
                    double phi = basePhi + (Math.PI * 2.0D) * (i + 0.8D * (GreatFireballCel.hash01(seed, id, 21) - 0.5D)) / n;
                    double cp = Math.cos(phi);
                    double sp = Math.sin(phi);
                    double[] radial = new double[3];
                    for (int kk = 0; kk < 3; ++kk) {
                        radial[kk] = bb[0][kk] * cp + bb[1][kk] * sp;
                    }
                    double effRadial = radial[0] * u3[0] + radial[1] * u3[1] + radial[2] * u3[2];
                    // us measures how far this tongue points toward the trailing side and dd how
                    // far toward the leading side; each is zero on the opposite half.
                    double us = Math.max(0.0D, effRadial) * uAmt;
                    double dd = Math.max(0.0D, -effRadial) * uAmt;
                    double up = Math.max(0.0D, radial[1]);
                    // Tilt toward the trailing side and upward.
                    double[] dir = GreatFireballCel.normalize(
                            radial[0] + u3[0] * (0.7D + 1.3D * us) * uAmt,
                            radial[1] + u3[1] * (0.7D + 1.3D * us) * uAmt + upBias,
                            radial[2] + u3[2] * (0.7D + 1.3D * us) * uAmt);
                    // Width direction perpendicular to both the view axis and the tongue.
                    double[] tang = GreatFireballCel.cross(f, dir);
                    double tlen = Math.sqrt(tang[0] * tang[0] + tang[1] * tang[1] + tang[2] * tang[2]);
                    // A short cross product means the tongue points nearly along f and would
                    // render edge-on, so it is skipped.
                    if (tlen < 0.2D) {
                        continue; // tongue aligned with the camera direction
                    }
                    tang = new double[]{tang[0] / tlen, tang[1] / tlen, tang[2] / tlen};
                    double flick = GreatFireballCel.stepHash(seed, id, 400, pf + i * 0.37F);
                    // With r 1.45, flick 0.5 and no sweep or lift, an outer tongue is 1.45 * 0.45
                    // = about 0.65 long. Trailing tongues stretch up to 3.1 times and leading ones
                    // shrink to 0.45 times.
                    double len = r * (0.24D + 0.42D * flick)
                            * (1.0D + 2.1D * us + 0.7D * up * upBias * 2.0D) * (1.0D - 0.55D * dd)
                            * (ring == 0 ? 1.0D : 0.62D);
                    double wid = r * (ring == 0 ? 0.20D : 0.15D) * (0.8D + 0.4D * GreatFireballCel.hash01(seed, id, 22)) * (1.0D + 0.35D * us);
                    // Roots sit inside the rim and are pulled back along f, so each tongue's base
                    // is covered by the orb.
                    double rootInset = r * (ring == 0 ? 0.50D : 0.32D);
                    double rr = r * (ring == 0 ? 0.74D : 0.80D);
                    double rx = ctr.field_72450_a + radial[0] * rr - f[0] * rootInset;
                    double ry = ctr.field_72448_b + radial[1] * rr - f[1] * rootInset;
                    double rz = ctr.field_72449_c + radial[2] * rr - f[2] * rootInset;
                    double curl = (GreatFireballCel.stepHash(seed, id, 500, pf * 0.8F + i * 0.21F) - 0.5D) * 1.7D;
                    // The outer ring uses deeper colours than the inner one, which gives the crown
                    // a hotter centre.
                    int core = ring == 0 ? 0xE2401A : 0xFF7A1A;
                    int glow = ring == 0 ? 0xFF7A1A : 0xFFC836;
                    GreatFireballCel.tongue(c, rx, ry, rz, dir, tang, f, len, wid, curl, core, glow);
                }
            }
        }

        // Backward tail: a chain of up to three shrinking puffs behind the core, then a
        // ring of flame streamers trailing back from just behind it.
        private static void drawTail(GreatFireballCel.Ctx c, Vector3d ctr, Vector3d fwd, float r,
                float flightAge, float time, int seed) {
            // Side is the horizontal perpendicular to forward. If forward is vertical it is zero,
            // so +X is used instead.
            Vector3d side = safe(new Vector3d(-fwd.field_72449_c, 0.0D, fwd.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
            Vector3d up = safe(side.func_72431_c(fwd), new Vector3d(0.0D, 1.0D, 0.0D));
            // Number of puffs grows with flight age but never exceeds three.
            float billows = Math.min(3f, GreatFireballVisualTimeline.tailBillows(flightAge));
            final int[] tr = TAIL_RES[c.tier];

            // A context setting is applied for the puffs using the centre, weight 0.45, the orb's
            // lowest point and its diameter. The call after the loop replaces it with zeros and a
            // unit span.
            c.mass(ctr.field_72450_a, ctr.field_72448_b, ctr.field_72449_c, 0.45F,
                    ctr.field_72448_b - r, r * 2.0D);
            // Loops while order < billows + 1, so a fractional count draws one extra puff that is
            // still fading in. For example, billows 2.4 draws orders 1 to 3, and order 3 uses
            // smooth(0.4).
            for (int order = 1; order < billows + 1f; ++order) {
                double alive = GreatFireballVisualTimeline.smooth(Math.min(1f, billows - (order - 1)));
                if (alive <= 0.01D) {
                    continue;
                }
                // Each later puff sits further back and is smaller. Order 1 sits 0.76 r behind
                // with swell 0.58 r, and order 3 sits 1.60 r behind with swell 0.26 r.
                double along = r * (0.34D + 0.42D * order);
                float tau = time * 2.0F;
                double swell = r * (0.74D - 0.16D * order)
                        * (0.90D + 0.20D * GreatFireballCel.stepHash(seed, order, 600, tau)) * alive;
                double sideJitter = (GreatFireballCel.stepHash(seed, order, 620, tau) - 0.5D) * 0.20D * r;
                double vertJitter = (GreatFireballCel.stepHash(seed, order, 640, tau) - 0.5D) * 0.20D * r;
                Vector3d pos = ctr.func_178788_d(fwd.func_186678_a(along))
                        .func_178787_e(side.func_186678_a(sideJitter))
                        .func_178787_e(up.func_186678_a(vertJitter));
                GreatFireballCel.Blob b = GreatFireballCel.buildBlob(tr[0], tr[1],
                        pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, swell, 1.0D, 0.14D,
                        (seed + order * 13 + time * 3.0D) * 0.37D, Double.NaN);
                // The per-order negative offset passed to drawBlob grows with distance from the
                // core.
                GreatFireballCel.drawBlob(c, b, 1, 7, -0.04F * order, 0xFFFFFF, 0x3A0A14, 0.95F);
            }

            c.mass(0.0D, 0.0D, 0.0D, 0.0F, 0.0D, 1.0D);

            // Streamers fade in over roughly the first 3.5 flight ticks. At flightAge 1.5 the
            // factor is smooth(0.5); below 0.01 none are drawn.
            double anchor = GreatFireballVisualTimeline.smooth(Math.min(1f, (flightAge + 0.5f) / 4f));
            if (anchor <= 0.01D) {
                return;
            }

            int count = TAIL_STREAMERS[c.tier];
            float leafTau = time * 2.2F;
            for (int i = 0; i < count; i++) {
                // Streamers are spread evenly around the tail axis with seeded jitter up to 0.35
                // of the spacing, on a ring 0.35 to 0.65 r wide centred 0.45 r behind the core.
                double armAngle = (seed & 0xff) * 0.07D
                        + (Math.PI * 2.0D) * (i + 0.7D * (GreatFireballCel.hash01(seed, i, 730) - 0.5D)) / count;
                double armRadius = r * (0.35D + 0.30D * GreatFireballCel.hash01(seed, i, 731));
                Vector3d root = ctr.func_178788_d(fwd.func_186678_a(r * 0.45D))
                        .func_178787_e(side.func_186678_a(Math.cos(armAngle) * armRadius))
                        .func_178787_e(up.func_186678_a(Math.sin(armAngle) * armRadius));
                double trail = 0.18D + 0.12D * GreatFireballCel.hash01(seed, i, 732);
                // Point backward, splayed slightly outward and lifted a little.
                double[] pd = GreatFireballCel.normalize(
                        -fwd.field_72450_a + (side.field_72450_a * Math.cos(armAngle) + up.field_72450_a * Math.sin(armAngle)) * trail,
                        -fwd.field_72448_b + (side.field_72448_b * Math.cos(armAngle) + up.field_72448_b * Math.sin(armAngle)) * trail + 0.08D,
                        -fwd.field_72449_c + (side.field_72449_c * Math.cos(armAngle) + up.field_72449_c * Math.sin(armAngle)) * trail);
                double[] toc = GreatFireballCel.toward(c, root.field_72450_a, root.field_72448_b, root.field_72449_c);
                double pdToc = pd[0] * toc[0] + pd[1] * toc[1] + pd[2] * toc[2];
                // The streamer direction is flattened onto the plane facing the camera, so the
                // tongue is drawn as a billboard.
                double[] leaf = GreatFireballCel.normalize(
                        pd[0] - toc[0] * pdToc, pd[1] - toc[1] * pdToc, pd[2] - toc[2] * pdToc);
                double[] planeRight = GreatFireballCel.cross(toc, leaf);
                double rlen = Math.sqrt(planeRight[0] * planeRight[0] + planeRight[1] * planeRight[1] + planeRight[2] * planeRight[2]);
                // Streamers pointing almost straight at the camera have no usable width axis and
                // are skipped.
                if (rlen < 0.2D) {
                    continue;
                }
                planeRight = new double[]{planeRight[0] / rlen, planeRight[1] / rlen, planeRight[2] / rlen};
                // Streamers seen end-on are shortened.
                double lenBase = Math.sqrt(Math.max(0.0D, 1.0D - pdToc * pdToc));
                double flick = GreatFireballCel.stepHash(seed, i, 740, leafTau + i * 0.43F);
                // With r 1.45, flick 0.5 and full anchor and lenBase, a streamer is 1.45 * 2.15 =
                // about 3.1 long.
                double len = r * (1.40D + 1.50D * flick) * anchor * (0.35D + 0.65D * lenBase);
                double width = r * (0.24D + 0.10D * GreatFireballCel.hash01(seed, i, 741));
                double droop = (GreatFireballCel.stepHash(seed, i, 750, leafTau * 0.7F + i * 0.29F) - 0.5D) * 2.0D;
                // Every third streamer, starting at index 0, uses the hotter colour pair.
                boolean hot = (i % 3) == 0;
                GreatFireballCel.tongue(c, root.field_72450_a, root.field_72448_b, root.field_72449_c, leaf,
                        planeRight, toc, len, width, droop, hot ? 0xFF7A1A : 0xE2401A, hot ? 0xFFC836 : 0xFF7A1A);
            }
        }

        // Sparks shed behind the core as short tongues that drift outward and rise over
        // their life.
        private static void drawSparks(GreatFireballCel.Ctx c, Vector3d ctr, Vector3d fwd, double launchSpeed,
                float r, float flightAge, int seed) {
            if (c.tier >= 2) {
                return; // far tier: no sparks
            }
            Vector3d side = safe(new Vector3d(-fwd.field_72449_c, 0.0D, fwd.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
            Vector3d up = safe(side.func_72431_c(fwd), new Vector3d(0.0D, 1.0D, 0.0D));
            // The near tier emits four sparks per tick and the mid tier two.
            int perTick = c.tier == 0 ? 4 : 2;
            int currentEmission = MathHelper.func_76141_d(flightAge);
            // Walks batches from the current tick back through SPARK_LIFE_TICKS earlier ones,
            // never below zero. At flightAge 12.3 it visits batches 12 down to 3, with local ages
            // 0.3 to 9.3.
            for (int b = currentEmission; b >= 0 && b > currentEmission - SPARK_LIFE_TICKS - 1; --b) {
                float local = flightAge - b;
                for (int k = 0; k < perTick; ++k) {
                    // Batch times 8 plus index keeps ids unique, because at most four sparks share
                    // a batch.
                    int id = b * 8 + k;
                    // Each spark lives 4 to 10 ticks and is skipped once its local age reaches
                    // that.
                    float life = 4f + 6f * GreatFireballCel.hash01(seed, id, 900);
                    if (local >= life) {
                        continue;
                    }
                    double az = Math.PI * 2.0D * GreatFireballCel.hash01(seed, id, 901);
                    double ptR = r * (0.55D + 0.45D * GreatFireballCel.hash01(seed, id, 902));
                    double trail = r * (0.30D + 1.60D * GreatFireballCel.hash01(seed, id, 903));
                    // Rise slows as the spark ages and is three quarters of local age at the end
                    // of its life.
                    double rise = local * (1.0D - 0.25D * local / life);
                    double lateral = r * (0.10D + 0.12D * GreatFireballCel.hash01(seed, id, 904)) * rise;
                    double updraft = 0.035D * rise * (1.0D + GreatFireballCel.hash01(seed, id, 905));
                    double plateMag = ptR + lateral;
                    // Moving back by launch speed times age counters the entity's own travel along
                    // forward, so a spark roughly stays where it was shed.
                    Vector3d pos = ctr.func_178788_d(fwd.func_186678_a(trail + launchSpeed * local))
                            .func_178787_e(side.func_186678_a(Math.cos(az) * plateMag))
                            .func_178787_e(up.func_186678_a(Math.sin(az) * plateMag + updraft));
                    // Sparks grow to full size within half a tick and wane to 15% by the end of
                    // life.
                    double growth = GreatFireballVisualTimeline.smooth(local * 2f);
                    double wane = 1.0D - 0.85D * GreatFireballVisualTimeline.smooth(local / life);
                    double tongueLen = r * (0.20D + 0.14D * GreatFireballCel.hash01(seed, id, 906)) * wane * growth;
                    if (tongueLen <= 0.01D) {
                        continue;
                    }
                    double[] sf = GreatFireballCel.toward(c, pos.field_72450_a, pos.field_72448_b,
                            pos.field_72449_c);
                    // Lean back and upward, flattened onto the view plane.
                    double[] lick = GreatFireballCel.normalize(
                            -fwd.field_72450_a * 0.7D + up.field_72450_a * 0.75D,
                            -fwd.field_72448_b * 0.7D + up.field_72448_b * 0.75D,
                            -fwd.field_72449_c * 0.7D + up.field_72449_c * 0.75D);
                    double lickDot = lick[0] * sf[0] + lick[1] * sf[1] + lick[2] * sf[2];
                    double[] lickPerp = GreatFireballCel.normalize(
                            lick[0] - sf[0] * lickDot, lick[1] - sf[1] * lickDot, lick[2] - sf[2] * lickDot);
                    double[] srr = GreatFireballCel.cross(sf, lickPerp);
                    double curl = (GreatFireballCel.stepHash(seed, id, 910, local) - 0.5D) * 1.4D;
                    // Hot colouring follows batch plus index mod 3. Sparks younger than 2.5 ticks
                    // keep the bright glow colour; older non-hot ones pass -1 instead.
                    boolean hot = ((b + k) % 3) == 0;
                    GreatFireballCel.tongue(c, pos.field_72450_a, pos.field_72448_b, pos.field_72449_c,
                            lickPerp, srr, sf, tongueLen, tongueLen * 0.34D, curl,
                            hot ? 0xFF7A1A : 0xE2401A, hot || local < 2.5f ? 0xFFC836 : -1);
                }
            }
        }

        // Charge-phase jet from the caster's mouth into the orb: a tube of rings that widens
        // along the span and flutters over time.
        private static void drawBreath(GreatFireballCel.Ctx c, Vector3d mouth, Vector3d ctr, Vector3d fwd,
                                       float r, float upgrade, float time, int seed) {
            // The jet ends 0.55 r behind the orb centre, inside the orb.
            Vector3d coreEntrance = ctr.func_178788_d(fwd.func_186678_a(r * 0.55D));
            Vector3d axis = coreEntrance.func_178788_d(mouth);
            // If the orb is not at least slightly ahead of the mouth along forward, the jet would
            // run backward or sideways, so nothing is drawn.
            if (axis.func_72430_b(fwd) <= 0.05D) {
                return;
            }
            Vector3d side = safe(new Vector3d(-fwd.field_72449_c, 0.0D, fwd.field_72450_a), new Vector3d(1.0D, 0.0D, 0.0D));
            Vector3d up = safe(side.func_72431_c(fwd), new Vector3d(0.0D, 1.0D, 0.0D));

            // Five spans make six cross-sections, so the vertex count is 6 * segs.
            int rings = 5;
            int segs = CONE_SEGMENTS[c.tier];
            int nv = (rings + 1) * segs;
            float[] pos = new float[nv * 3];
            float[] nrm = new float[nv * 3];
            for (int i = 0; i <= rings; i++) {
                double t = i / (double) rings;
                // Radius widens from 0.08 * upgrade at the mouth to 0.66 r at the end, following
                // t^1.5. With upgrade 1 and r 1.45, t = 0.5 gives about 0.08 + 0.877 * 0.354 =
                // 0.39 before the 0.9 to 1.1 jitter.
                double throat = 0.08D * upgrade + (r * 0.66D - 0.08D * upgrade) * Math.pow(t, 1.5D);
                throat *= 0.90D + 0.20D * GreatFireballCel.stepHash(seed, i, 800, time);
                // Flutter scales with t, so the mouth end stays fixed while the far end wobbles up
                // to 0.06 r vertically.
                double flutter = (GreatFireballCel.stepHash(seed, i, 820, time) - 0.5D) * 0.12D * r * t;
                Vector3d centerPos = mouth.func_178787_e(axis.func_186678_a(t))
                        .func_178787_e(up.func_186678_a(flutter));
                for (int j = 0; j < segs; j++) {
                    double a = Math.PI * 2.0D * j / segs;
                    Vector3d radial = side.func_186678_a(Math.cos(a))
                            .func_178788_d(up.func_186678_a(Math.sin(a)));
                    // Vertices are stored ring by ring, with segments contiguous inside a ring,
                    // matching the rings and segs passed to the Blob constructor.
                    int idx = (i * segs + j) * 3;
                    pos[idx] = (float)(centerPos.field_72450_a + radial.field_72450_a * throat);
                    pos[idx + 1] = (float)(centerPos.field_72448_b + radial.field_72448_b * throat);
                    pos[idx + 2] = (float)(centerPos.field_72449_c + radial.field_72449_c * throat);
                    // Normals are the unit outward radial directions, without the taper slope.
                    nrm[idx] = (float)radial.field_72450_a;
                    nrm[idx + 1] = (float)radial.field_72448_b;
                    nrm[idx + 2] = (float)radial.field_72449_c;
                }
            }
            GreatFireballCel.Blob jet = new GreatFireballCel.Blob(rings, segs, pos, nrm, null);
            GreatFireballCel.drawBlob(c, jet, 2, 7, 0.12F, 0xFFFFFF, 0x3A0A14, 0.80F);
        }

        /**
         * Unit direction built from the entity's yaw and pitch in degrees, used when no look or
         * motion vector is available.
         */
        private static Vector3d rotationLook(Entity entity) {
            float yaw = (float)Math.toRadians(entity.field_70177_z);
            float pitch = (float)Math.toRadians(entity.field_70125_A);
            float horizontal = MathHelper.func_76134_b(pitch);
            return new Vector3d(MathHelper.func_76126_a(yaw) * horizontal,
                    MathHelper.func_76126_a(pitch),
                    MathHelper.func_76134_b(yaw) * horizontal);
        }

        // Normalized value; falls back to the normalized fallback, then +Z, when a vector is
        // missing or near zero.
        private static Vector3d safe(Vector3d value, Vector3d fallback) {
            // Squared length below 1e-6 counts as missing, so both the value and the fallback are
            // normalized only when usable, and +Z is the final default.
            if (value != null && !(value.func_189985_c() < 1.0E-6D)) {
                return value.func_72432_b();
            }
            return fallback != null && !(fallback.func_189985_c() < 1.0E-6D) ? fallback.func_72432_b()
                    : new Vector3d(0.0D, 0.0D, 1.0D);
        }

        /**
         * The texture bound is the shared cel ramp from GreatFireballCel.
         */
        @Override
        public ResourceLocation func_110775_a(GreatFireballProjectiles.GreatFireballProjectile entity) {
            return GreatFireballCel.RAMP;
        }

    }

}
