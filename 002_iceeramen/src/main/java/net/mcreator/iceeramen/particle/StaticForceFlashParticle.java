/*
 * Registers a brief flash particle whose size the spawning code can set per thread through
 * setNextScale. The constructor consumes that value and resets it to 1, so it affects only the
 * next particle built on that thread. Each flash lasts 4 to 6 and barely moves. After the
 * superclass tick, life fraction drives three curves: a fast grow then quadratic shrink of size,
 * full alpha then quadratic fade, and a tint that brightens in red and green.
 */
package net.mcreator.iceeramen.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleFactory;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.SpriteTexturedParticle;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.ParticleType;
import net.minecraft.util.math.MathHelper;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public class StaticForceFlashParticle {
    public static final BasicParticleType particle = new BasicParticleType(false);
    /**
     * Same one-shot, per-thread pattern as the arc particle, defaulting to 1.0.
     */
    private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
        @Override
        protected Float initialValue() {
            return 1.0F;
        }
    };

    public static void setNextScale(float scale) {
        // Clamps to 0.08 through 4.20, a slightly lower ceiling than the arc's 4.50.
        NEXT_SCALE.set(MathHelper.func_76131_a(scale, 0.08F, 4.20F));
    }

    /**
     * Resets to 1.0 so a later spawn without setNextScale is not enlarged by a stale value.
     */
    private static float consumeNextScale() {
        float scale = NEXT_SCALE.get();
        NEXT_SCALE.set(1.0F);
        return scale;
    }

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("static_force_flash"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
        private final IAnimatedSprite spriteSet;

        private CustomParticleFactory(IAnimatedSprite spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticle extends SpriteTexturedParticle {
        private final IAnimatedSprite spriteSet;
        private final float maxScale;

        private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
            super(world, x, y, z);
            this.spriteSet = spriteSet;
            // Peak size is 0.32 to 0.50 times the consumed scale; scale 3 with a float of 0.5
            // gives 0.41 × 3 = 1.23.
            this.maxScale = (0.32F + field_187136_p.nextFloat() * 0.18F) * consumeNextScale();
            // Starts at 22% of peak; from the first tick flashScale takes over.
            this.field_70544_f = maxScale * 0.22F;
            this.field_70547_e = 4 + field_187136_p.nextInt(3);
            this.field_70545_g = 0.0F;
            this.field_190017_n = false;
            // Keeps only 2% of the spawn velocity, so a speed of 1.0 becomes 0.02.
            this.field_187129_i = vx * 0.02D;
            this.field_187130_j = vy * 0.02D;
            this.field_187131_k = vz * 0.02D;
            this.func_70538_b(0.86F, 0.98F, 1.0F);
            this.func_82338_g(1.0F);
            this.func_217566_b(spriteSet);
        }

        @Override
        public int func_189214_a(float partialTick) {
            return 0xF000F0;
        }

        @Override
        public IParticleRenderType func_217558_b() {
            return IParticleRenderType.field_217603_c;
        }

        @Override
        public void func_189213_a() {
            // Superclass tick first; nothing else runs once field_187133_m is set.
            super.func_189213_a();
            if (this.field_187133_m)
                return;
            float life = this.field_70546_d / (float)this.field_70547_e;
            this.field_70544_f = maxScale * flashScale(life);
            this.func_82338_g(flashAlpha(life));
            // Red goes from 0.70 to 0.86 and green from 0.90 to 0.98 as life goes 0 to 1. The
            // constructor's 0.86, 0.98 colour is replaced on the first tick.
            this.func_70538_b(0.70F + life * 0.16F, 0.90F + life * 0.08F, 1.0F);
            this.func_217567_a(spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
        }

        /**
         * Below life 0.20 the size rises linearly from 0.24 to 1.0. After that it falls
         * quadratically to 0.34 at life 1; for example life 0.6 gives shrink 0.5 and 1 - 0.25 ×
         * 0.66 = 0.835.
         */
        private static float flashScale(float life) {
            if (life < 0.20F)
                return 0.24F + (life / 0.20F) * 0.76F;
            float shrink = MathHelper.func_76131_a((life - 0.20F) / 0.80F, 0.0F, 1.0F);
            return 1.0F - shrink * shrink * 0.66F;
        }

        /**
         * Alpha stays 1 until life 0.30, then falls as 1 - fade², reaching 0 at life 1; for
         * example life 0.65 gives fade 0.5 and alpha 0.75.
         */
        private static float flashAlpha(float life) {
            if (life < 0.30F)
                return 1.0F;
            float fade = MathHelper.func_76131_a((life - 0.30F) / 0.70F, 0.0F, 1.0F);
            return 1.0F - fade * fade;
        }
    }
}
