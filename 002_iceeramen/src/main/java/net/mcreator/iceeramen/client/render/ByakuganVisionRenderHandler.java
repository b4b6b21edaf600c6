/*
 * While ByakuganVisionClientState reports vision active, emits coloured smoke particles around
 * each tracked target during the last-world-render event. The handler throttles emission with a
 * tick value read from mc.field_71439_g, then pulls target records from the state class. For each
 * living target it picks a count from distance plus a level bonus and a colour from the level. A
 * cap of 128 particles, shared across all targets, ends the pass once reached.
 * particleBonusForLevel and colorForLevel are package-visible and reused by the chakra rod
 * handler.
 */
package net.mcreator.iceeramen.client.render;

import java.util.Collection;
import java.util.Random;

import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.systems.jutsu.ByakuganVisionClientState;
import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class ByakuganVisionRenderHandler {
    private static final int EMIT_INTERVAL_TICKS = 3;
    private static final int MAX_PARTICLES_PER_EMIT = 128;
    private static final Random RANDOM = new Random();

    /**
     * Holds the tick of the last emission. It starts at Integer.MIN_VALUE so the first eligible
     * tick can never equal it.
     */
    private static int lastEmitTick = Integer.MIN_VALUE;

    private ByakuganVisionRenderHandler() {
    }

    @SubscribeEvent
    public static void onRenderWorldLast(RenderWorldLastEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71441_e == null || mc.field_71439_g == null) {
            return;
        }
        if (!ByakuganVisionClientState.isActive()) {
            return;
        }
        int tick = mc.field_71439_g.field_70173_aa;
        // Render events can fire several times per tick, so the equality check allows one emission
        // per tick, and the modulo limits it to every third tick. Ticks 0, 3 and 6 emit, while 1,
        // 2 and 4 return.
        if (tick == lastEmitTick || tick % EMIT_INTERVAL_TICKS != 0) {
            return;
        }
        Collection<ByakuganVisionClientState.ClientRecord> targets = ByakuganVisionClientState.getTargets();
        if (targets.isEmpty()) {
            return;
        }

        // Stamped only after the empty check, so a tick with no targets does not use up the slot.
        lastEmitTick = tick;
        emitTargetParticles(mc, targets);
    }

    private static void emitTargetParticles(Minecraft mc, Collection<ByakuganVisionClientState.ClientRecord> targets) {
        ClientWorld level = mc.field_71441_e;
        int emitted = 0;
        for (ByakuganVisionClientState.ClientRecord record : targets) {
            Entity entity = level.func_73045_a(record.getEntityId());
            // Skips ids that resolve to nothing, to a non-living entity, or to one failing
            // func_70089_S.
            if (!(entity instanceof LivingEntity) || !entity.func_70089_S()) {
                continue;
            }

            LivingEntity target = (LivingEntity) entity;
            int amount = getParticleCount(mc, target, record.getLevel());
            float[] color = colorForLevel(record.getLevel());
            for (int i = 0; i < amount; i++) {
                spawnTargetParticle(level, target, color);
                emitted++;
                // The count runs across all targets, so once 128 are spawned, later targets get
                // none this pass. Returning ends both loops at once.
                if (emitted >= MAX_PARTICLES_PER_EMIT) {
                    return;
                }
            }
        }
    }

    /**
     * The base count falls with squared distance: up to 100 (10 units) gives 4, up to 576 (24
     * units) gives 3, and beyond that 2. A target 15 units away at level 60 gets 3 + 3 = 6.
     */
    private static int getParticleCount(Minecraft mc, LivingEntity target, int level) {
        double distanceSq = target.func_70068_e(mc.field_71439_g);
        int base;
        if (distanceSq <= 100.0D) {
            base = 4;
        } else if (distanceSq <= 576.0D) {
            base = 3;
        } else {
            base = 2;
        }
        return base + particleBonusForLevel(level);
    }

    /**
     * Stepped bonus: below 16 adds 0, 16–25 adds 1, 26–50 adds 2, 51–75 adds 3, 76–99 adds 5, and
     * 100 or more adds 8.
     */
    static int particleBonusForLevel(int level) {
        if (level >= 100) {
            return 8;
        }
        if (level >= 76) {
            return 5;
        }
        if (level >= 51) {
            return 3;
        }
        if (level >= 26) {
            return 2;
        }
        return level >= 16 ? 1 : 0;
    }

    private static void spawnTargetParticle(ClientWorld level, LivingEntity target, float[] color) {
        // Floors on width and height keep tiny entities from collapsing the ring. Each particle
        // sits at a random angle on a ring of 20–66% of the width, with small horizontal jitter,
        // and at a height between 0.12 and 0.12 plus 92% of the height above the target's y.
        double width = Math.max(0.35D, target.func_213311_cf());
        double height = Math.max(0.75D, target.func_213302_cg());
        double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
        double ringRadius = width * (0.20D + RANDOM.nextDouble() * 0.46D);
        double x = target.func_226277_ct_() + Math.cos(angle) * ringRadius + (RANDOM.nextDouble() - 0.5D) * width * 0.16D;
        double y = target.func_226278_cu_() + 0.12D + RANDOM.nextDouble() * height * 0.92D;
        double z = target.func_226281_cx_() + Math.sin(angle) * ringRadius + (RANDOM.nextDouble() - 0.5D) * width * 0.16D;
        // Red is passed through tintPayloadRed, while green and blue go in unchanged as the last
        // two arguments.
        level.func_195590_a(ChakraChargeSmokeParticle.particle, true, x, y, z, ChakraChargeSmokeParticle.tintPayloadRed(color[0]), color[1], color[2]);
    }

    /**
     * The colour bands only partly match the bonus bands: 0–15 green, 16–25 yellow, 26–50 orange,
     * 51–75 red, and 76 or more purple. Negative levels fall into the green band.
     */
    static float[] colorForLevel(int level) {
        if (level <= 15) {
            return new float[] { 0.24F, 1.00F, 0.30F };
        }
        if (level <= 25) {
            return new float[] { 1.00F, 0.88F, 0.18F };
        }
        if (level <= 50) {
            return new float[] { 1.00F, 0.48F, 0.08F };
        }
        if (level <= 75) {
            return new float[] { 1.00F, 0.12F, 0.08F };
        }
        return new float[] { 0.70F, 0.18F, 1.00F };
    }
}
