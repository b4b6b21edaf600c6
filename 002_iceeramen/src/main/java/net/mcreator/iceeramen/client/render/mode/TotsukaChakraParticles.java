/*
 * Spawns chakra smoke around the eight flame spine attachments of an already rendered blade,
 * reusing the snapshot's attachment transforms on the caller's matrix stack to find world
 * positions. Each particle is configured through ChakraChargeSmokeParticle's next-spawn setters,
 * which are reset after every spawn. A weak per-player map of the last world tick limits emission
 * to once per tick per owner, however many times the blade renders.
 */
package net.mcreator.iceeramen.client.render.mode;

import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.Map;
import java.util.WeakHashMap;

import net.mcreator.iceeramen.client.render.geo.GeoRenderSnapshot;
import net.mcreator.iceeramen.client.render.inferno.InfernoSwordFlameRenderer;
import net.mcreator.iceeramen.particle.ChakraChargeSmokeParticle;
import net.mcreator.iceeramen.systems.progression.SusanooColorValue;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.settings.ParticleStatus;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.util.math.vector.Vector3d;

/**
 * Emits chakra smoke particles along the Totsuka blade's flame spine attachments, using the blade's
 * rendered matrices to place them in the world.
 */
final class TotsukaChakraParticles {
    /**
     * Weak keys let entries for players that are gone be dropped without any removal code.
     */
    private static final Map<PlayerEntity, Long> LAST_TICK =
            new WeakHashMap<PlayerEntity, Long>();

    static void emit(PlayerEntity owner, GeoRenderSnapshot snapshot, MatrixStack localSpace,
                     SusanooColorValue color, float radiusMultiplier,
                     float partialTicks, float flameProgress) {
        Minecraft mc = Minecraft.func_71410_x();
        // Skips weak flames, owners in another world, and owners more than 128 blocks (16384
        // squared) from the view entity.
        if (flameProgress < 0.2f || mc.field_71441_e != owner.field_70170_p || mc.func_175606_aa() == null
                || mc.func_175606_aa().func_70068_e(owner) > 16384.0D) return;
        // The blade may be rendered several times per tick; emit at most once per world tick per owner.
        long tick = owner.field_70170_p.func_82737_E();
        // put returns the previous tick, so a match means this owner already emitted this tick;
        // the map is updated either way.
        if (Long.valueOf(tick).equals(LAST_TICK.put(owner, tick))) return;
        // Spawns per attachment by the particle setting; across 8 attachments that is at most 24,
        // 48 or 96 per tick.
        int per = mc.field_71474_y.field_74362_aa == ParticleStatus.MINIMAL ? 3
                : mc.field_71474_y.field_74362_aa == ParticleStatus.DECREASED ? 6 : 12;
        for (int index = 1; index <= 8; index++) {
            localSpace.func_227860_a_();
            try {
                // Attachment names run from flame_spine_01 to flame_spine_08.
                snapshot.applyAttachment(localSpace, "flame_spine_0" + index);
                for (int spawn = 0; spawn < per; spawn++) {
                    // Each spawn pushes its own matrix so the jitter never accumulates. The jitter
                    // spans ±0.07 in x, ±0.11 in z and 0 to about 0.18 downward, in the
                    // attachment's space.
                    localSpace.func_227860_a_();
                    try {
                        // Jitter the spawn point around the spine attachment.
                        localSpace.func_227861_a_((owner.func_70681_au().nextDouble() - 0.5D) * 0.14D,
                                -owner.func_70681_au().nextDouble() * 2.9D / 16.0D,
                                (owner.func_70681_au().nextDouble() - 0.5D) * 0.22D);
                        Vector3d world = InfernoSwordFlameRenderer.attachmentPointToWorld(localSpace.func_227866_c_().func_227870_a_(),
                                InfernoSwordFlameRenderer.RenderSpace.WORLD, partialTicks);
                        // The continue still runs the finally block that pops the jitter matrix.
                        if (world == null) continue;
                        // These settings apply to the next spawned particle only and are reset afterwards.
                        ChakraChargeSmokeParticle.setNextScale(Math.max(0.15f, radiusMultiplier * 0.16f));
                        ChakraChargeSmokeParticle.setNextLifetimeCap(8);
                        ChakraChargeSmokeParticle.setNextAdditive(Boolean.FALSE);
                        ChakraChargeSmokeParticle.setNextMotion(new Vector3d(
                                0.0D, 0.012D * radiusMultiplier, 0.0D));
                        try {
                            // The red channel goes through auraTintPayloadRed while green and blue
                            // are passed as they are; the spawned particle is then tied to the
                            // owner.
                            Particle spawned = mc.field_71452_i.func_199280_a(
                                    ChakraChargeSmokeParticle.whiteParticle,
                                    world.field_72450_a, world.field_72448_b, world.field_72449_c,
                                    ChakraChargeSmokeParticle.auraTintPayloadRed(color.getRed()),
                                    color.getGreen(), color.getBlue());
                            ChakraChargeSmokeParticle.attachInfernoCarrier(spawned, owner);
                        } finally {
                            // Resetting in finally keeps a failed spawn from leaving these
                            // settings on the next unrelated particle.
                            ChakraChargeSmokeParticle.setNextScale(1.0f);
                            ChakraChargeSmokeParticle.setNextLifetimeCap(null);
                            ChakraChargeSmokeParticle.setNextAdditive(null);
                            ChakraChargeSmokeParticle.setNextMotion(null);
                        }
                    } finally {
                        localSpace.func_227865_b_();
                    }
                }
            } finally {
                localSpace.func_227865_b_();
            }
        }
    }
}
