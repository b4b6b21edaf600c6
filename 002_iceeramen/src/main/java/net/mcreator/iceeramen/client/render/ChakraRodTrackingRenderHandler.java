/*
 * While DojutsuStateSystem reports the Rinnegan active for mc.field_71439_g, draws smoke particles
 * around each living target held by that player's attached chakra rods. On each emitting tick it
 * walks the entities returned by func_217416_b and keeps attached rods whose owner id matches. It
 * emits once per distinct target, even when several rods share one. The count is distance-based
 * plus the Byakugan level bonus. Player targets take their chakra colour, and all others take the
 * vision-level colour.
 */
package net.mcreator.iceeramen.client.render;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.systems.progression.ChakraColor;
import net.mcreator.iceeramen.systems.progression.DojutsuStateSystem;
import net.mcreator.iceeramen.systems.weapons.ChakraRodProjectileEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@OnlyIn(Dist.CLIENT)
@Mod.EventBusSubscriber(modid = "iceeramen", value = Dist.CLIENT)
public final class ChakraRodTrackingRenderHandler {
    private static final int EMIT_INTERVAL_TICKS = 3;
    private static final int MAX_PARTICLES_PER_EMIT = 96;
    private static final Random RANDOM = new Random();
    private static int lastEmitTick = Integer.MIN_VALUE;

    private ChakraRodTrackingRenderHandler() {
    }

    @SubscribeEvent
    public static void onRenderWorldLast(RenderWorldLastEvent event) {
        Minecraft mc = Minecraft.func_71410_x();
        if (mc == null || mc.field_71439_g == null || mc.field_71441_e == null) {
            return;
        }
        if (!DojutsuStateSystem.isRinneganActive(mc.field_71439_g)) {
            return;
        }

        int tick = mc.field_71439_g.field_70173_aa;
        // This is the same once-per-tick, every-third-tick gate as the Byakugan handler. The stamp
        // is set before the loop, so a tick with no rods still counts as used.
        if (tick == lastEmitTick || tick % EMIT_INTERVAL_TICKS != 0) {
            return;
        }
        lastEmitTick = tick;

        int emitted = 0;
        // Holds the target ids already emitted this pass. add returns false for a repeat, which
        // skips a target struck by a second rod.
        Set<Integer> emittedTargets = new HashSet<>();
        for (Entity entity : mc.field_71441_e.func_217416_b()) {
            if (!(entity instanceof ChakraRodProjectileEntity)) {
                continue;
            }
            ChakraRodProjectileEntity rod = (ChakraRodProjectileEntity) entity;
            if (!rod.isAttached() || rod.getOwnerEntityId() != mc.field_71439_g.func_145782_y()) {
                continue;
            }
            LivingEntity target = rod.getTarget();
            if (target == null || !target.func_70089_S() || !emittedTargets.add(target.func_145782_y())) {
                continue;
            }

            // An unknown colour id gives null and falls back to white.
            ChakraColor color = ChakraColor.findById(rod.getTargetChakraColorId());
            if (color == null) {
                color = ChakraColor.WHITE;
            }
            int visionLevel = rod.getTargetVisionLevel();
            // Within a squared distance of 256 (16 units) the base is 5, otherwise 3. A target 10
            // units away at level 30 gets 5 + 2 = 7.
            int particleCount = target.func_70068_e(mc.field_71439_g) <= 256.0D ? 5 : 3;
            particleCount += ByakuganVisionRenderHandler.particleBonusForLevel(visionLevel);
            // Players show their own chakra color, other targets the vision level color
            float[] levelColor = target instanceof PlayerEntity ? null : ByakuganVisionRenderHandler.colorForLevel(visionLevel);
            for (int i = 0; i < particleCount; i++) {
                // A null levelColor marks a player target, which uses the chakra colour channels
                // instead.
                if (levelColor == null) {
                    spawnChakraParticle(mc.field_71441_e, target, color.getRed(), color.getGreen(), color.getBlue());
                } else {
                    spawnChakraParticle(mc.field_71441_e, target, levelColor[0], levelColor[1], levelColor[2]);
                }
                emitted++;
                // The cap is shared by all rods, so reaching 96 ends the whole pass, not just this
                // target.
                if (emitted >= MAX_PARTICLES_PER_EMIT) {
                    return;
                }
            }
        }
    }

    /**
     * Uses the same ring placement as the Byakugan particles, but with a 22–68% radius and no
     * horizontal jitter.
     */
    private static void spawnChakraParticle(ClientWorld level, LivingEntity target, float red, float green, float blue) {
        double width = Math.max(0.35D, target.func_213311_cf());
        double height = Math.max(0.75D, target.func_213302_cg());
        double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
        double ringRadius = width * (0.22D + RANDOM.nextDouble() * 0.46D);
        double x = target.func_226277_ct_() + Math.cos(angle) * ringRadius;
        double y = target.func_226278_cu_() + 0.12D + RANDOM.nextDouble() * height * 0.92D;
        double z = target.func_226281_cx_() + Math.sin(angle) * ringRadius;
        level.func_195590_a(ChakraChargeSmokeParticle.particle, true, x, y, z, ChakraChargeSmokeParticle.tintPayloadRed(red), green, blue);
    }
}
