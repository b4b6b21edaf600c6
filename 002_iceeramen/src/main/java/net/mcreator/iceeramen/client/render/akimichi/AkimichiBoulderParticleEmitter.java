/*
 * Spawns block-dust particles on the client for the Akimichi human boulder effect. At the end of
 * each client tick it walks every loaded entity and, for each living entity whose boulder is
 * active, kicks up dust behind it scaled by its multi-size stage; emitImpact separately sprays a
 * disk of dust around a given point. Both paths call findSurface to put particles on top of solid
 * ground and to take that block's state for the particle texture, and both ask JutsuVisualBudget
 * before spawning each particle. Random generators are built from fixed seeds, so the scatter for
 * a given seed repeats.
 */
package net.mcreator.iceeramen.client.render.akimichi;

import java.util.Random;

import net.mcreator.iceeramen.systems.jutsu.AkimichiJutsuSystem;
import net.mcreator.iceeramen.systems.jutsu.JutsuVisualBudget;
import net.minecraft.block.BlockState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.particles.BlockParticleData;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class AkimichiBoulderParticleEmitter {

    private AkimichiBoulderParticleEmitter() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only the END phase is handled, so the emitter runs once per client tick.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.func_71410_x();
        ClientWorld world = mc == null ? null : mc.field_71441_e;
        // Nothing is emitted when no world is loaded or the game is paused.
        if (world == null || mc.func_147113_T()) return;

        for (Entity entity : world.func_217416_b()) {
            if (!(entity instanceof LivingEntity)) continue;

            LivingEntity living = (LivingEntity) entity;
            if (!AkimichiJutsuSystem.isHumanBoulderActive(living)) continue;

            emit(world, living);
        }
    }

    // Kicks up block dust on the ground just behind the rolling entity.
    private static void emit(ClientWorld world, LivingEntity living) {
        // The stage is raised to at least 1, so stage 0 still yields 3 particles with a 0.16
        // spread.
        int stage = Math.max(1, AkimichiJutsuSystem.getMultiSizeStage(living));
        Vector3d forward = new Vector3d(living.func_70040_Z().field_72450_a, 0.0D, living.func_70040_Z().field_72449_c);
        // A near-zero horizontal look vector, as when looking straight up or down, falls back to
        // +Z rather than being normalized.
        if (forward.func_189985_c() < 1.0E-6D) {
            forward = new Vector3d(0.0D, 0.0D, 1.0D);
        } else {
            forward = forward.func_72432_b();
        }

        // The origin is pushed back along the forward direction by max(0.35, width × 0.30); a
        // width of 2 gives 0.6 blocks behind.
        Vector3d origin = living.func_213303_ch().func_178788_d(forward.func_186678_a(Math.max(0.35D, living.func_213311_cf() * 0.30D)));
        Surface surface = findSurface(world, origin.field_72450_a, origin.field_72449_c, origin.field_72448_b);
        if (surface == null) return;

        origin = new Vector3d(origin.field_72450_a, surface.y, origin.field_72449_c);
        // The seed changes every tick; entity id 10 at age 5 gives 81910 + 655 = 82565.
        int seed = living.func_145782_y() * 8191 + living.field_70173_aa * 131;
        Random random = new Random(seed);
        BlockParticleData particle = new BlockParticleData(ParticleTypes.field_197611_d, surface.state);

        // Stage 3 gives 9 attempts; any attempt the budget refuses is skipped rather than retried.
        for (int i = 0; i < 3 * stage; i++) {
            if (!JutsuVisualBudget.tryConsumeAmbient(world, origin, seed * 31 + i)) continue;

            double radial = 0.16D * stage;
            double px = origin.field_72450_a + random.nextGaussian() * radial;
            double pz = origin.field_72449_c + random.nextGaussian() * radial;
            // Horizontal velocity points opposite to the forward direction, plus Gaussian jitter,
            // so dust trails away from the roll.
            double vx = -forward.field_72450_a * (0.035D + random.nextDouble() * 0.060D) + random.nextGaussian() * 0.035D;
            double vy = 0.070D + random.nextDouble() * 0.130D;
            double vz = -forward.field_72449_c * (0.035D + random.nextDouble() * 0.060D) + random.nextGaussian() * 0.035D;
            world.func_195594_a(particle, px, origin.field_72448_b, pz, vx, vy, vz);
        }
    }

    public static void emitImpact(ClientWorld world, Vector3d origin, float radius, int seed) {
        if (world == null || origin == null) return;

        Random random = new Random(seed * 73428767L);
        // The radius is clamped to 1–5; radius 2 gives 64 particles over a 2.7 spread, and radius
        // 0.5 clamps to 1, giving 32.
        double clampedRadius = Math.max(1.0D, Math.min(5.0D, radius));
        int burst = Math.max(24, (int) Math.round(32.0D * clampedRadius));
        double spread = 1.35D * clampedRadius;
        for (int i = 0; i < burst; i++) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            // Taking the square root of the uniform draw spreads points evenly over the disk's
            // area instead of bunching them at the centre.
            double r = Math.sqrt(random.nextDouble()) * spread;
            double px = origin.field_72450_a + Math.cos(angle) * r;
            double pz = origin.field_72449_c + Math.sin(angle) * r;
            // Each particle looks up its own surface, so the burst follows uneven ground and skips
            // spots with no ground in range.
            Surface surface = findSurface(world, px, pz, origin.field_72448_b);
            if (surface == null) continue;

            Vector3d pos = new Vector3d(px, surface.y, pz);
            if (!JutsuVisualBudget.tryConsumeAmbientUntracked(world, pos, seed * 31 + i)) continue;

            double speed = 0.080D + random.nextDouble() * 0.180D;
            double vx = Math.cos(angle) * speed;
            double vy = 0.160D + random.nextDouble() * 0.340D;
            double vz = Math.sin(angle) * speed;
            world.func_195594_a(new BlockParticleData(ParticleTypes.field_197611_d, surface.state), pos.field_72450_a, pos.field_72448_b, pos.field_72449_c, vx, vy, vz);
        }
    }

    // Scans downward from one block above the hint for the first loaded, non-air block with a collision shape.
    private static Surface findSurface(ClientWorld world, double x, double z, double yHint) {
        BlockPos.Mutable mutablePos = new BlockPos.Mutable();
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // The scan covers six blocks, from one above the hint down to four below it.
        int start = (int) Math.floor(yHint) + 1;

        for (int by = start; by >= start - 5; by--) {
            mutablePos.func_181079_c(bx, by, bz);
            // Reaching an unloaded position ends the search with no surface.
            if (!world.func_175667_e(mutablePos)) return null;
            BlockState state = world.func_180495_p(mutablePos);
            VoxelShape shape = state.func_196952_d(world, mutablePos);
            if (!state.isAir(world, mutablePos) && !shape.func_197766_b()) {
                // The height is the top of the collision shape plus 0.04; a bottom slab at y 64
                // with top 0.5 gives 64.54.
                return new Surface(by + shape.func_197758_c(Direction.Axis.Y) + 0.04D, state);
            }
        }
        return null;
    }

    private static final class Surface {
        private final double y;
        private final BlockState state;

        private Surface(double y, BlockState state) {
            this.y = y;
            this.state = state;
        }
    }
}
