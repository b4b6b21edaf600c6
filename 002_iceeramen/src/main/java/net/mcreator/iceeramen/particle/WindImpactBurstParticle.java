/*
 * Defines a short burst particle type registered as "wind_impact_burst"; on the client, a factory
 * creates one CustomParticle per spawn from a shared sprite set. Each burst starts large and
 * nearly white, keeps only a fifth of its spawn velocity, and lasts 5 to 8 ticks. During that time
 * its size grows linearly with its life ratio, while alpha falls along a smoothstep curve.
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
public class WindImpactBurstParticle {
    public static final BasicParticleType particle = new BasicParticleType(false);

    /**
     * Highest alpha of the burst; each tick multiplies it by a fade that falls from 1 to 0.
     */
    private static final float MAX_ALPHA = 0.92F;

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("wind_impact_burst"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        // The sprite set handed to the lambda is kept by the factory and passed unchanged to every
        // particle it builds.
        Minecraft.func_71410_x().field_71452_i.func_215234_a(particle,
                spriteSet -> new CustomParticleFactory(spriteSet));
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
        private final IAnimatedSprite spriteSet;

        private CustomParticleFactory(IAnimatedSprite spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z,
                double xSpeed, double ySpeed, double zSpeed) {
            return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticle extends SpriteTexturedParticle {
        private final IAnimatedSprite spriteSet;
        private final float baseScale;

        protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
                IAnimatedSprite spriteSet) {
            super(world, x, y, z);

            this.spriteSet = spriteSet;

            // baseScale lies between 0.78 and just under 1.36 and, unlike the dust and shear
            // types, ignores spawn speed.
            this.baseScale = 0.78F + this.field_187136_p.nextFloat() * 0.58F;
            this.field_70544_f = this.baseScale;
            // A lifetime of 5 to 8 ticks, never zero, which keeps the division in the tick valid.
            this.field_70547_e = 5 + this.field_187136_p.nextInt(4);
            this.field_70545_g = 0.0F;
            this.field_190017_n = false;

            // Only 20% of each spawn velocity component is kept: a spawn speed of 1.0 starts at
            // 0.2.
            this.field_187129_i = vx * 0.20;
            this.field_187130_j = vy * 0.20;
            this.field_187131_k = vz * 0.20;

            this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);

            // Only red varies, between 0.96 and 1.0, with green and blue fixed at full, giving a
            // near-white tint.
            this.func_70538_b(0.96F + this.field_187136_p.nextFloat() * 0.04F, 1.0F, 1.0F);
            this.func_82338_g(MAX_ALPHA);
            // Picks a starting sprite so the particle has one before any tick runs.
            this.func_217568_a(spriteSet);
        }

        @Override
        public int func_189214_a(float partialTick) {
            return 0xF000F0;
        }

        public IParticleRenderType func_217558_b() {
            return IParticleRenderType.field_217603_c;
        }

        @Override
        public void func_189213_a() {
            super.func_189213_a();
            if (!field_187133_m) {
                // life is age over lifetime. With lifetime 6, age 3 gives life 0.5, fade 0.5 and
                // alpha 0.46.
                float life = (float) this.field_70546_d / (float) this.field_70547_e;
                float fade = 1.0F - life * life * (3.0F - 2.0F * life);

                // All three axes keep 66% per tick, so after 5 ticks about 12.5% of the already
                // reduced speed is left.
                this.field_187129_i *= 0.66;
                this.field_187130_j *= 0.66;
                this.field_187131_k *= 0.66;
                // Unlike the fade, size grows linearly with life: 0.46 times baseScale at the
                // start, 1.42 times at half life and 2.38 times at the end.
                this.field_70544_f = baseScale * (0.46F + life * 1.92F);
                // The clamp holds alpha within 0..1. For life inside 0..1 the value already lies
                // in 0..0.92.
                this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * fade, 0.0F, 1.0F));
                // The frame is looked up from the same age and lifetime each tick, so the
                // animation covers the particle's short life once.
                this.func_217567_a(spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
            }
        }
    }
}
