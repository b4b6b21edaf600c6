/*
 * Registers a short-lived arc particle whose size the spawning code can set beforehand through a
 * per-thread value. A caller invokes setNextScale just before spawning; the particle constructor
 * reads the value via consumeNextScale and resets it to 1. The override therefore applies only to
 * the next particle built on that thread. Each particle lasts 4 to 7, rolls at a random rate, and
 * slows by 0.68 per tick. It also grows slightly and fades along a smoothstep curve, running its
 * logic after the superclass tick.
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
public class StaticForceArcParticle {
    public static final BasicParticleType particle = new BasicParticleType(false);
    /**
     * Per-thread, so a pending scale set on one thread is never read by a particle constructed on
     * another; defaults to 1.0.
     */
    private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
        @Override
        protected Float initialValue() {
            return 1.0F;
        }
    };

    public static void setNextScale(float scale) {
        // Clamps to 0.08 through 4.50, so 10 becomes 4.5 and 0 becomes 0.08.
        NEXT_SCALE.set(MathHelper.func_76131_a(scale, 0.08F, 4.50F));
    }

    /**
     * Resetting to 1.0 means a particle spawned without a preceding setNextScale gets normal size;
     * if two are spawned after one call, only the first is scaled.
     */
    private static float consumeNextScale() {
        float scale = NEXT_SCALE.get();
        NEXT_SCALE.set(1.0F);
        return scale;
    }

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("static_force_arc"));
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
        private final float baseScale;
        private final float rollSpeed;

        private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
            super(world, x, y, z);
            this.spriteSet = spriteSet;
            float scale = consumeNextScale();
            // Base size is 0.15 to 0.31 times the consumed scale; for example a scale of 2 and a
            // float of 0.5 gives 0.23 × 2 = 0.46.
            this.baseScale = (0.15F + field_187136_p.nextFloat() * 0.16F) * scale;
            this.field_70544_f = baseScale;
            // Lifetime is 4 + nextInt(4), so 4 to 7.
            this.field_70547_e = 4 + field_187136_p.nextInt(4);
            this.field_70545_g = 0.0F;
            this.field_190017_n = false;
            this.field_187129_i = vx;
            this.field_187130_j = vy;
            this.field_187131_k = vz;
            this.field_190014_F = field_187136_p.nextFloat() * ((float)Math.PI * 2F);
            // Roll rate is up to ±0.36 per tick, four times the water trail's spin range.
            this.rollSpeed = (field_187136_p.nextFloat() - 0.5F) * 0.72F;
            this.func_70538_b(0.62F + field_187136_p.nextFloat() * 0.16F, 0.90F + field_187136_p.nextFloat() * 0.08F, 1.0F);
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
            // The superclass tick runs first; if field_187133_m is then set, the rest is skipped.
            super.func_189213_a();
            if (this.field_187133_m)
                return;
            float life = this.field_70546_d / (float)this.field_70547_e;
            // Smoothstep of life inverted: life 0.5 gives 1 - 0.25 × 2 = 0.5, and life 1 gives 0.
            float fade = 1.0F - life * life * (3.0F - 2.0F * life);
            this.field_190015_G = this.field_190014_F;
            this.field_190014_F += this.rollSpeed;
            // Velocity decays by 0.68 each tick, so after three ticks about 31% remains.
            this.field_187129_i *= 0.68D;
            this.field_187130_j *= 0.68D;
            this.field_187131_k *= 0.68D;
            // Size grows linearly from 0.90 to 1.08 of baseScale over the lifetime.
            this.field_70544_f = this.baseScale * (0.90F + life * 0.18F);
            this.func_82338_g(0.95F * fade);
            this.func_217567_a(spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
        }
    }
}
