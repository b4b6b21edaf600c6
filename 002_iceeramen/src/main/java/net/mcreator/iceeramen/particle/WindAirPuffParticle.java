/*
 * Defines a client-side puff particle registered as wind_air_puff, with a two-step registration
 * and a factory hand-off like the spray and mote types. Its starting size grows with the spawn
 * speed, and it spins slowly at a random rate. On each tick it slows, turns and swells along a
 * smoothstep curve. Its opacity comes from a quick fade-in multiplied by a smoothstep fade-out,
 * and its sprite is set once in the constructor.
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
public class WindAirPuffParticle {
    public static final BasicParticleType particle = new BasicParticleType(false);

    /**
     * This is the peak opacity; the tick multiplies it by fadeIn and fadeOut, so the puff only
     * comes close to it early in its life, for example about 0.82 at life 0.08.
     */
    private static final float MAX_ALPHA = 0.84f;

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("wind_air_puff"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        Minecraft.func_71410_x().field_71452_i
                .func_215234_a((ParticleType) particle, spriteSet -> new CustomParticleFactory(spriteSet));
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
        private final float baseScale;
        private final float rotSpeed;

        protected CustomParticle(ClientWorld world, double x, double y, double z,
                double vx, double vy, double vz, IAnimatedSprite spriteSet) {
            super(world, x, y, z);

            // Faster puffs are drawn larger
            double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // The speed term is 0.32 × speed, capped at 0.15, and the cap is reached near a speed
            // of 0.47; a speed of 0.25 adds 0.08. The total runs from 0.13 to just under 0.41.
            this.baseScale = 0.13f + this.field_187136_p.nextFloat() * 0.13f
                    + (float) Math.min(0.15, speed * 0.32);
            this.field_70544_f = this.baseScale;
            // The lifetime is 8 to 14 ticks.
            this.field_70547_e = 8 + this.field_187136_p.nextInt(7);
            this.field_70545_g = -0.002f;
            this.field_190017_n = false;

            this.field_187129_i = vx;
            this.field_187130_j = vy;
            this.field_187131_k = vz;

            this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2f);
            // This is half the spray's range: [-0.04, 0.04) radians per tick.
            this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.08f;

            // Only the first color component uses shade; the second varies on its own within
            // [0.97, 1.0).
            float shade = 0.92f + this.field_187136_p.nextFloat() * 0.08f;
            this.func_70538_b(shade, 0.97f + this.field_187136_p.nextFloat() * 0.03f, 1.0f);
            this.func_82338_g(MAX_ALPHA);
            this.func_217568_a(spriteSet);
        }

        // Always rendered at full brightness
        @Override
        public int func_189214_a(float partialTick) {
            return 15728880;
        }

        @Override
        public IParticleRenderType func_217558_b() {
            return IParticleRenderType.field_217603_c;
        }

        @Override
        public void func_189213_a() {
            super.func_189213_a();
            // The updates below run only while field_187133_m is false.
            if (!this.field_187133_m) {
                float life = (float) this.field_70546_d / (float) this.field_70547_e;
                // Smoothstep curve drives both growth and fade-out; short fade-in at the start
                float smooth = life * life * (3.0f - 2.0f * life);
                // fadeIn reaches 1 once life hits 0.08. With field_70547_e at 14, field_70546_d of
                // 1 gives life ≈ 0.071 and fadeIn ≈ 0.89, while any lifetime of 12 or less is
                // already at 1.
                float fadeIn = MathHelper.func_76131_a(life / 0.08f, 0.0f, 1.0f);
                float fadeOut = 1.0f - smooth;

                // The old angle is saved before advancing, so the pair holds the angles of
                // consecutive ticks.
                this.field_190015_G = this.field_190014_F;
                this.field_190014_F += this.rotSpeed;

                // The vertical decay of 0.90 is slightly weaker than the horizontal 0.89, so
                // vertical motion lasts a little longer.
                this.field_187129_i *= 0.89;
                this.field_187130_j *= 0.90;
                this.field_187131_k *= 0.89;

                // The same smoothstep drives growth: 0.78× at birth, 1.14× at life 0.5 and 1.5× at
                // life 1.
                this.field_70544_f = this.baseScale * (0.78f + smooth * 0.72f);
                // The two fades multiply; at life 0.5, fadeIn is 1 and fadeOut is 0.5, so the
                // opacity is 0.42.
                this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * fadeIn * fadeOut, 0.0f, 1.0f));
            }
        }
    }
}
