package net.mcreator.iceeramen.entity.renderer;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.mcreator.iceeramen.systems.jutsu.LavaJutsuClientEffects;
import net.mcreator.iceeramen.systems.jutsu.UzumakiJutsuEntities;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.IRenderTypeBuffer;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side "blowback" burst drawn at a Rasengan's impact point: a flash,
 * a swelling sphere, a spiral tunnel toward the target, shock rings, radial
 * speed lines and fading dust.
 */
@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class RasenganBlowback {

    private RasenganBlowback() {}

    static final int DURATION = 30; // ticks ~1.5s

    // Cap on concurrent bursts; the oldest is dropped first.
    private static final int MAX_ACTIVE = 12;
    private static final List<Burst> ACTIVE = new ArrayList<Burst>();

    private static final class Burst {
        final Vector3d hit;
        final double[] forward;
        final int seed;
        // The target followed live while it exists; lastTarget is kept as
        // the end point once it is gone.
        final int targetId;
        final long start;
        Vector3d lastTarget;

        Burst(Vector3d hit, double[] forward, int seed, int targetId, long start) {
            this.hit = hit;
            this.forward = forward;
            this.seed = seed;
            this.targetId = targetId;
            this.start = start;
        }
    }

    /**
     * Starts a burst at {@code hit}. {@code seed} identifies the Rasengan that
     * hit, whose target (if one can be found) becomes the burst's end point.
     */
    public static void spawn(ClientWorld world, Vector3d hit, Vector3d forward, int seed) {
        if (world == null || hit == null) {
            return;
        }
        // A missing or near-zero forward falls back to +Z, so the stored forward is always unit
        // length.
        Vector3d dir = (forward == null || forward.func_189985_c() < 1.0E-6) ? new Vector3d(0, 0, 1) : forward.func_72432_b();
        int target = findTarget(world, hit, seed);
        if (ACTIVE.size() >= MAX_ACTIVE) {
            // Removing index 0 keeps the list in spawn order, so the list never grows past
            // MAX_ACTIVE.
            ACTIVE.remove(0); // FIFO: the oldest burst dies first
        }
        ACTIVE.add(new Burst(hit, new double[] {dir.field_72450_a, dir.field_72448_b, dir.field_72449_c}, seed, target, world.func_82737_E()));
        // Distance-scaled camera shake for the impact.
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71460_t != null) {
            double d = mc.field_71460_t.func_215316_n().func_216785_c().func_72438_d(hit);
            // The shake fades linearly to nothing at 28 blocks. At 14 blocks amt is 0.5 and the
            // strength passed is 1.15 * 0.25 ≈ 0.29.
            float amt = (float) MathHelper.func_151237_a(1.0 - d / 28.0, 0.0, 1.0);
            if (amt > 0f) {
                LavaJutsuClientEffects.acceptImpactShake(9, 1.15f * amt * amt, seed ^ 0x5bd1e995);
            }
        }
    }

    /**
     * Resolves the entity the burst should chase: the matching Rasengan's
     * synced target if set, otherwise the nearest living entity within 2.5
     * blocks of the hit that is not the Rasengan's owner. Returns 0 if none.
     */
    private static int findTarget(ClientWorld world, Vector3d hit, int seed) {
        AxisAlignedBB probe = new AxisAlignedBB(hit, hit).func_186662_g(6.0);
        for (UzumakiJutsuEntities.RasenganEntity r : world.func_217357_a(UzumakiJutsuEntities.RasenganEntity.class, probe)) {
            // A target id of 0 means "none", the same value this method returns when nothing is
            // found.
            if (r.getVisualSeed() == seed && r.getVisualTargetId() > 0) {
                return r.getVisualTargetId();
            }
        }
        Entity owner = null;
        // This second pass is only reached when no matching Rasengan has a target. If several
        // Rasengan match, the last owner found wins; a null owner excludes nobody.
        for (UzumakiJutsuEntities.RasenganEntity r : world.func_217357_a(UzumakiJutsuEntities.RasenganEntity.class, probe)) {
            if (r.getVisualSeed() == seed) {
                owner = r.getOwnerLiving();
            }
        }
        LivingEntity t = null;
        // Squared distances are compared, so best starts at 2.5² = 6.25. This drops entities whose
        // box centre lies in the corners of the search cube.
        double best = 2.5 * 2.5;
        for (LivingEntity e : world.func_217357_a(LivingEntity.class, new AxisAlignedBB(hit, hit).func_186662_g(2.5))) {
            if (e == owner || !e.func_70089_S()) {
                continue;
            }
            double d = e.func_174813_aQ().func_189972_c().func_72436_e(hit);
            if (d < best) {
                best = d;
                t = e;
            }
        }
        return t == null ? 0 : t.func_145782_y();
    }

    @SubscribeEvent
    public static void unload(WorldEvent.Unload ev) {
        // Only a client-side world unload clears the bursts; server world unloads leave them
        // alone.
        if (ev.getWorld().func_201670_d()) {
            ACTIVE.clear();
        }
    }

    @SubscribeEvent
    public static void render(RenderWorldLastEvent ev) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.func_71410_x();
        ClientWorld world = mc.field_71441_e;
        // With no client world the bursts cannot be drawn or resolved, so they are discarded.
        if (world == null) {
            ACTIVE.clear();
            return;
        }
        float pt = ev.getPartialTicks();
        Vector3d cam = mc.field_71460_t.func_215316_n().func_216785_c();
        MatrixStack ms = ev.getMatrixStack();
        IRenderTypeBuffer.Impl buf = mc.func_228019_au_().func_228487_b_();
        long now = world.func_82737_E();
        Iterator<Burst> it = ACTIVE.iterator();
        while (it.hasNext()) {
            Burst b = it.next();
            // Partial ticks keep the animation smooth between ticks: 5 whole ticks at pt 0.4 gives
            // age 5.4.
            float age = (now - b.start) + pt;
            // Bursts end after DURATION ticks; a negative age means the world clock went
            // backwards, and such bursts are dropped too.
            if (age > DURATION || age < 0f) {
                it.remove();
                continue;
            }
            // Track the target every frame so the effect follows it.
            Vector3d end = targetPoint(world, b, pt);
            ms.func_227860_a_();
            // Rendering happens relative to the camera, so the hit point becomes the local origin.
            ms.func_227861_a_(b.hit.field_72450_a - cam.field_72450_a, b.hit.field_72448_b - cam.field_72448_b, b.hit.field_72449_c - cam.field_72449_c);
            // The target is passed as an offset from the hit, to match the translated origin.
            draw(ms, buf, b, age, end.func_178788_d(b.hit));
            ms.func_227865_b_();
        }
        // One flush per frame, after every burst has been drawn into the shared SOLID buffer.
        buf.func_228462_a_(RasenganCel.SOLID);
    }

    /**
     * Where this burst currently ends: the live target's interpolated body
     * center, else the last resolved point, else a point advancing along the
     * forward direction.
     */
    private static Vector3d targetPoint(ClientWorld world, Burst b, float pt) {
        Entity target = b.targetId > 0 ? world.func_73045_a(b.targetId) : null;
        if (target != null && target.func_70089_S()) {
            // Interpolate between the previous and current positions by the partial tick, then add
            // half the height to reach the body centre.
            double x = MathHelper.func_219803_d(pt, target.field_70142_S, target.func_226277_ct_());
            double y = MathHelper.func_219803_d(pt, target.field_70137_T, target.func_226278_cu_()) + target.func_213302_cg() * 0.5;
            double z = MathHelper.func_219803_d(pt, target.field_70136_U, target.func_226281_cx_());
            // Cached so the end point stays put once the target dies or is no longer found.
            b.lastTarget = new Vector3d(x, y, z);
            return b.lastTarget;
        }
        if (b.lastTarget != null) {
            return b.lastTarget;
        }
        // No target: move out along the forward direction over the first 12 ticks.
        float age = (world.func_82737_E() - b.start) + pt;
        // With a unit forward, reach eases out to 4.5 * 2.0 = 9 blocks by age 12, then stays
        // there.
        double reach = 4.5 * 2.0 * RasenganCel.easeOut(MathHelper.func_76131_a(age / 12f, 0f, 1f));
        return b.hit.func_72441_c(b.forward[0] * reach, b.forward[1] * reach, b.forward[2] * reach);
    }

    /** Timeline over {@link #DURATION}: a flash for the first two ticks, then
     *  the swelling sphere, tunnel, rings, speed lines and dust, plus ribbons
     *  wrapping the target point. */
    private static void draw(MatrixStack ms, IRenderTypeBuffer buf, Burst b, float age, Vector3d toTgt) {
        GreatFireballCel.Ctx k = RasenganCel.ctx(ms, buf);
        // Base radius of the effect.
        double u = 0.31f;
        int s = b.seed;
        double[] f = b.forward;
        // Both flash frames return early, so the other layers only begin at age 2.
        if (age < 1f) {
            // Initial flash.
            RasenganCel.orb(k, age, s, u * 2.4, 1f, 0f, 0f, 1);
            GreatFireballCel.starburst(k, 0, 0, 0, u * 11.0, u * 2.6, 12, 0xFFFFFF, 0xD0F4FF, s);
            return;
        }
        if (age < 2f) {
            // Second flash frame.
            RasenganCel.orb(k, age, s, u * 2.7, 1f, 0f, 0f, 2);
            GreatFireballCel.starburst(k, 0, 0, 0, u * 9.5, u * 2.8, 12, 0x0E142E, 0xFFFFFF, s + 7);
            return;
        }
        // Sphere swelling and collapsing after the flash.
        float fade = RasenganCel.curve(age, 2, 3, 4.5f, 4.2f, 10, 0);
        if (fade > 0.02f) {
            RasenganCel.orb(k, age * 1.6f, s, u * fade, 4f, 1.25f, 1f, 0);
        }
        double td = toTgt.func_72433_c();
        // A target nearer than 0.3 blocks gives no usable direction, so the forward direction is
        // used instead. This also avoids dividing by a near-zero length.
        double[] tf = td > 0.3 ? new double[] {
            toTgt.field_72450_a / td, toTgt.field_72448_b / td, toTgt.field_72449_c / td
        } : f;
        // The floor of 0.6 keeps the tunnel a minimum length even when the target sits at the hit
        // point.
        td = Math.max(td, 0.6);
        tunnel(k, age, s, u, tf, td);
        shockRings(k, age, u, f);
        speedLines(k, age, s, u, f);
        dust(k, age, s, u, f);
        // Ribbons wrapping the target point, drawn in a frame moved to it.
        float dis = RasenganCel.curve(age, 2, 0, 4, 1, 16, 1, 26, 0);
        if (dis > 0.02f) {
            ms.func_227860_a_();
            // The ribbons are drawn in a nested frame centred on the target point and popped
            // afterwards.
            ms.func_227861_a_(toTgt.field_72450_a, toTgt.field_72448_b, toTgt.field_72449_c);
            GreatFireballCel.Ctx dk = RasenganCel.ctx(ms, buf);
            final int N = 5;
            for (int j = 0; j < N; j++) {
                // Each of the five ribbons gets its own per-axis jitter around the direction to
                // the target, seeded by the burst.
                double dx = tf[0] + (RasenganCel.hash(s, j, 301) - 0.5) * 0.9;
                double dy = tf[1] + (RasenganCel.hash(s, j, 302) - 0.5) * 0.9;
                double dz = tf[2] + (RasenganCel.hash(s, j, 303) - 0.5) * 0.9;
                double[] spn = RasenganCel.drift(GreatFireballCel.normalize(dx, dy, dz), age * 0.080f);
                double spr = (0.95 + 0.35 * RasenganCel.hash(s, j, 304)) * (0.7 + 0.3 * dis);
                double sph = RasenganCel.hash(s, j, 305) * Math.PI * 2.0 + age * (0.9 + 0.25 * j);
                RasenganCel.ribbon(dk, spn, spr, sph, 3.2, 0.17 * dis, dk.tier == 0 ? 18 : 10, 0xFFFFFF, 0x8CAEDC, 0, 0);
            }
            ms.func_227865_b_();
            k.b = buf.getBuffer(RasenganCel.SOLID);
        }
    }

    /** Spiral ribbons running from the impact toward the target: outer arms
     *  plus thinner counter-rotating inner ones, fading in after tick 2 and
     *  out after tick 12. */
    private static void tunnel(GreatFireballCel.Ctx k, float age, int s, double u, double[] f, double dist) {
        float t = RasenganCel.smooth((age - 2f) / 3f) * (1f - RasenganCel.smooth((age - 12f) / 14f));
        if (t <= 0.02f) {
            return;
        }
        // Tier 2 draws 2 outer arms and tiers 0 and 1 draw 4. The inner loop always draws one arm
        // fewer.
        int arms = k.tier == 2 ? 2 : 4;
        int seg = k.tier == 0 ? 28 : 14;
        double r0 = u * 1.6;
        // The depth is at least 2.5 blocks, and otherwise 1.6 times the distance to the target.
        double depth = Math.max(2.5, dist * 1.6);
        for (int i = 0; i < arms; i++) {
            double base = 2.0 * Math.PI * i / arms + age * 1.3 + RasenganCel.hash(s, i, 311);
            RasenganCel.ribbon(k, f, r0, base, depth, u * 0.70 * t, seg, 0xFFFFFF, 0x8CAEDC, 2.4, dist / r0);
        }
        for (int i = 0; i < arms - 1; i++) {
            double base = 2.0 * Math.PI * i / (arms - 1) - age * 1.7 + RasenganCel.hash(s, i, 312);
            // The negative depth and reversed spin make the inner arms counter-rotate against the
            // outer ones.
            RasenganCel.ribbon(k, f, r0 * 0.7, base, -depth * 0.8, u * 0.25 * t, seg, 0xD0F4FF, 0x56BAFF, 2.0, dist / (r0 * 0.7));
        }
    }

    /** Three rings expanding in the plane perpendicular to the forward
     *  direction, staggered 2.5 ticks apart: an outline ring plus a fill. */
    private static void shockRings(GreatFireballCel.Ctx k, float age, double u, double[] f) {
        double[][] pl = RasenganCel.perpendicular(f);
        for (int i = 0; i < 3; i++) {
            // Ring i lives from age 2 + 2.5i for 9 ticks: ring 0 spans 2–11, ring 1 spans 4.5–13.5
            // and ring 2 spans 7–16.
            float r = (age - 2f - 2.5f * i) / 9f;
            if (r <= 0 || r >= 1) {
                continue;
            }
            r = RasenganCel.easeOut(r);
            // The radius grows from 2u to 14u, and each later ring is 20% smaller. With u = 0.31,
            // ring 0 peaks at about 4.3.
            double radius = u * (2.0 + 12.0 * r) * (1.0 - 0.2 * i);
            double w = u * 0.45 * (1.0 - r) + u * 0.05;
            // The outline ring is drawn wider than the fill, by at least u * 0.06 or 0.7 of the
            // context outline.
            RasenganCel.planeRing(k, pl, radius, w + Math.max(u * 0.060, k.outline * 0.7), 0x8CAEDC, -1);
            RasenganCel.planeRing(k, pl, radius, w, i == 1 ? 0xD0F4FF : 0xFFFFFF, 0);
        }
    }

    /** Radial speed lines around the forward direction, shown between ticks
     *  2 and 10; fewer on lower tiers. */
    private static void speedLines(GreatFireballCel.Ctx k, float age, int s, double u, double[] f) {
        float lines = RasenganCel.curve(age, 2, 0, 3, 1, 6, 1, 10, 0);
        if (lines <= 0.02f) {
            return;
        }
        double[][] pl = RasenganCel.perpendicular(f);
        int n = k.tier == 0 ? 20 : 10;
        for (int i = 0; i < n; i++) {
            // The angle jitter stays under one slot width, so neighbouring lines keep their order
            // around the ring.
            double a = 2.0 * Math.PI * (i + 0.6 * RasenganCel.hash(s, i, 321)) / n;
            // Radial direction tilted slightly back against the forward direction.
            double back = -0.35 * RasenganCel.hash(s, i, 322);
            double[] dir = GreatFireballCel.normalize(pl[0][0] * Math.cos(a) + pl[1][0] * Math.sin(a) + f[0] * back, pl[0][1] * Math.cos(a) + pl[1][1] * Math.sin(a) + f[1] * back, pl[0][2] * Math.cos(a) + pl[1][2] * Math.sin(a) + f[2] * back);
            // The inner end moves out from 2.2u to 5.2u between ticks 2 and 8.
            double inner = u * (2.2 + 3.0 * RasenganCel.easeOut(MathHelper.func_76131_a((age - 2f) / 6f, 0f, 1f)));
            double len = u * (6.0 + 9.0 * RasenganCel.hash(s, i, 323)) * lines;
            GreatFireballCel.ray(k, 0, 0, 0, dir, inner, inner + len, u * 0.08 * lines, 0, i % 3 == 0 ? 0xD0F4FF : 0xFFFFFF);
        }
    }

    /** Dust lobes thrown outward and back from the impact, each starting half
     *  a tick after the previous, rising as they drift, then fading. */
    private static void dust(GreatFireballCel.Ctx k, float age, int s, double u, double[] f) {
        int n = k.tier == 0 ? 9 : 5;
        int stacks = k.tier == 0 ? 9 : 6;
        int slices = k.tier == 0 ? 14 : 9;
        double[][] pl = RasenganCel.perpendicular(f);
        for (int i = 0; i < n; i++) {
            // Lobe i starts at 2 + 0.5i and begins fading at 16 + i over 10 ticks. For i ≥ 5 (tier
            // 0 only) that window runs past DURATION, and the burst is removed at 30.
            float t0 = 2f + 0.5f * i;
            float f2 = RasenganCel.smooth((age - t0) / 4f) * (1f - RasenganCel.smooth((age - 16f - i) / 10f));
            if (f2 <= 0.02f) {
                continue;
            }
            // Direction around the forward axis, tilted backward.
            double a = 2.0 * Math.PI * (i + 0.5 * RasenganCel.hash(s, i, 331)) / n;
            double back = -0.6 - 0.6 * RasenganCel.hash(s, i, 332);
            double[] dir = GreatFireballCel.normalize(pl[0][0] * Math.cos(a) + pl[1][0] * Math.sin(a) + f[0] * back, pl[0][1] * Math.cos(a) + pl[1][1] * Math.sin(a) + f[1] * back, pl[0][2] * Math.cos(a) + pl[1][2] * Math.sin(a) + f[2] * back);
            double c = u * (2.0 + 5.0 * RasenganCel.easeOut(MathHelper.func_76131_a((age - t0) / 12f, 0f, 1f)));
            double rad = u * (1.6 + 1.0 * RasenganCel.hash(s, i, 333)) * f2;
            // Each lobe rises u * 0.12 per tick after its start.
            GreatFireballCel.Blob bl = GreatFireballCel.buildBlob(stacks, slices, dir[0] * c, dir[1] * c + u * 0.12 * (age - t0), dir[2] * c, rad, 0.90, 0.16, age * 0.25 + i, Double.NaN);
            if (i % 3 == 0) {
                RasenganCel.shadeLit(k, bl, 3, 0.08f, 0x5C4630, 0.05);
            } else {
                RasenganCel.shadeLit(k, bl, 2, 0.12f, 0x8CAEDC, 0.05);
            }
        }
    }
}
