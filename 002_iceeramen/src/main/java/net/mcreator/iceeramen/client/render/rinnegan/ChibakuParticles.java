/*
 * Spawns the client-side particles for the Chibaku mass: a mix of block-break and smoke puffs
 * where a chunk attaches, and a ring or shell of smoke on impact. Every spawn first passes
 * allowEffect, which drops points more than 144 blocks from the player and allows at most 256
 * spawns per game tick per world, counted in shared static fields. Smoke goes through smoke(),
 * which sets the next scale, motion and lifetime cap on ChakraChargeSmokeParticle, creates the
 * particle, then resets them, so those steps must stay together.
 */
package net.mcreator.iceeramen.client.render.rinnegan;

import java.util.Random;

import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.ChibakuEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.particles.BlockParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

/**
 * Client particle effects of the Chibaku mass: dust puffs when a chunk attaches, and the smoke
 * blast on impact.
 */
@OnlyIn(Dist.CLIENT)
final class ChibakuParticles {
    /** Per-tick global budget, reset whenever the game tick or the world changes. */
    private static long effectTick;
    /**
     * effectWorld holds the identity hash of the world the budget was counted in; effectCount is
     * the number of spawns requested so far in that tick.
     */
    private static int effectWorld, effectCount;
    private static final Random RANDOM = new Random();

    private ChibakuParticles() {}

    /** Block-break and smoke puffs at the point where a chunk locks onto the mass. */
    static void attach(ChibakuEntity e, Vector3d point, int state) {
        Minecraft mc = Minecraft.func_71410_x();
        // Each allowEffect call uses one budget slot, so the loop stops early once the tick budget
        // is spent.
        for (int i = 0; i < 10 && allowEffect(point); i++) {
            // Random drift of up to ±0.15 per axis, lifted by 0.06 so the puff rises.
            Vector3d motion = jitter(0.3).func_72441_c(0.0, 0.06, 0.0);
            // The first four puffs are block-break particles in the chunk's palette state; the
            // other six are smoke scattered up to ±0.55 around the point.
            if (i < 4) {
                mc.field_71441_e.func_195594_a(new BlockParticleData(ParticleTypes.field_197611_d,
                        e.terrain().palette.get(state)), point.field_72450_a, point.field_72448_b,
                        point.field_72449_c, motion.field_72450_a, motion.field_72448_b, motion.field_72449_c);
            } else {
                smoke(point.func_178787_e(jitter(1.1)), motion, 0.9f, 14);
            }
        }
    }

    /** Impact detonation: a ring (or, for an airburst, a shell) of smoke thrown outward. */
    static void blast(ChibakuEntity e, double age, boolean prime) {
        Minecraft mc = Minecraft.func_71410_x();
        // The burst centre sits 0.6 above the impact point.
        Vector3d ground = e.impactPoint().func_72441_c(0, 0.6, 0);
        // The prime burst adds one extra particle 3 blocks above the centre.
        if (prime && allowEffect(ground))
            mc.field_71441_e.func_195594_a(ParticleTypes.field_218419_B, ground.field_72450_a,
                    ground.field_72448_b + 3.0, ground.field_72449_c, 0, 0, 0);
        int motes = prime ? 160 : 36;
        for (int i = 0; i < motes; i++) {
            double theta = RANDOM.nextDouble() * Math.PI * 2.0;
            // The prime ring starts 5 to 10 out; later rings grow with age, e.g. at age 20 they
            // start 19 to 24 out.
            double radius = prime ? (5.0 + RANDOM.nextDouble() * 5.0) : (8.0 + age * 0.55 + RANDOM.nextDouble() * 5.0);
            // An airburst throws smoke in a random unit direction, making a shell; a ground hit
            // uses a horizontal direction tilted 0.08 to 0.38 upward, making a ring.
            Vector3d outward = e.airburst() ? jitter(2.0).func_72432_b()
                    : new Vector3d(Math.cos(theta), 0.08 + RANDOM.nextDouble() * 0.3, Math.sin(theta));
            Vector3d point = ground.func_178787_e(outward.func_186678_a(radius));
            if (!allowEffect(point)) continue;
            // Later smoke dies sooner: age 0 gives 28 ticks, age 10 gives 20, age 29 or more gives
            // 1.
            int maxLife = Math.max(1, Math.min(28, 30 - (int) age));
            smoke(point, outward.func_186678_a(prime ? 0.65 : 0.3).func_72441_c(0, e.airburst() ? 0.0 : 0.1, 0),
                    prime ? 4.0f + RANDOM.nextFloat() * 4.0f : 3.0f + RANDOM.nextFloat() * 3.0f, maxLife);
            // Every twelfth prime mote (14 of 160) also spawns a particle 3 blocks up, which uses
            // another budget slot.
            if (prime && (i % 12) == 0 && allowEffect(point))
                mc.field_71441_e.func_195594_a(ParticleTypes.field_197627_t, point.field_72450_a,
                        point.field_72448_b + 3.0, point.field_72449_c, 0, 0, 0);
        }
    }

    private static boolean allowEffect(Vector3d at) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc.field_71441_e == null || mc.field_71439_g == null) return false;
        // Squared distance against 144², so no square root is needed.
        if (mc.field_71439_g.func_213303_ch().func_72436_e(at) > 144.0 * 144.0) return false;
        long gt = mc.field_71441_e.func_82737_E();
        int wid = System.identityHashCode(mc.field_71441_e);
        // A new game tick or a different world object starts a fresh budget.
        if (effectTick != gt || effectWorld != wid) {
            effectTick = gt;
            effectWorld = wid;
            effectCount = 0;
        }
        // Post-increment: the first 256 calls in a tick return true, and every later call in that
        // tick returns false.
        return effectCount++ < 256;
    }

    private static Vector3d jitter(double size) {
        return new Vector3d((RANDOM.nextDouble() - 0.5) * size, (RANDOM.nextDouble() - 0.5) * size,
                (RANDOM.nextDouble() - 0.5) * size);
    }

    private static void smoke(Vector3d at, Vector3d v, float scale, int maxLife) {
        ChakraChargeSmokeParticle.setNextScale(scale);
        ChakraChargeSmokeParticle.setNextMotion(v);
        ChakraChargeSmokeParticle.setNextLifetimeCap(maxLife);
        try {
            Particle dust = Minecraft.func_71410_x().field_71452_i
                    .func_199280_a(ChakraChargeSmokeParticle.blackParticle, at.field_72450_a, at.field_72448_b,
                            at.field_72449_c, 0, 0, 0);
            if (dust != null) {
                // A grey between 0.38 and 0.60, with green at 91% and blue at 78% of red.
                float w = 0.38f + RANDOM.nextFloat() * 0.22f;
                dust.func_70538_b(w, w * 0.91f, w * 0.78f); // warm gray tone
            }
        } finally {
            ChakraChargeSmokeParticle.setNextScale(1);
            ChakraChargeSmokeParticle.setNextMotion(null);
            ChakraChargeSmokeParticle.setNextLifetimeCap(null);
        }
    }
}
