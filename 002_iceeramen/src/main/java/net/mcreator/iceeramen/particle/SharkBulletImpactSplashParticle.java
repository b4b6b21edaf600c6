/*
 * Registers the shark_bullet_impact_splash particle type and, on the client, a factory whose
 * particles start small, grow to about 1.2 times their base size and fade out within 10 to 14
 * ticks. Unlike the foam particle, the tick calls the base tick first for aging, movement and
 * removal. It then applies spin, extra damping, size, alpha and frame choice only while the
 * particle is still alive. The z speed passed at spawn also enlarges the splash, and rendering
 * uses the shared WATER_TRANSLUCENT type.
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
public class SharkBulletImpactSplashParticle {
    public static final BasicParticleType particle = new BasicParticleType(false);

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("shark_bullet_impact_splash"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, sprite -> new SharkBulletImpactSplashParticle.CustomParticleFactory(sprite));
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
        private final IAnimatedSprite spriteSet;

        private CustomParticleFactory(IAnimatedSprite spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new SharkBulletImpactSplashParticle.CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticle extends SpriteTexturedParticle {
        private final IAnimatedSprite spriteSet;
        private final float baseScale;
        private final float rotSpeed;

        protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
            super(world, x, y, z);
            this.spriteSet = spriteSet;
            // Base size is 0.42 to 0.68 plus vz clamped to 0..1.25, times 0.18: vz 0.5 adds 0.09,
            // zero or negative vz adds nothing, and any vz above 1.25 adds at most 0.225.
            this.baseScale = 0.42F + field_187136_p.nextFloat() * 0.26F + (float) MathHelper.func_151237_a(vz, 0.0D, 1.25D) * 0.18F;

            // Drawn at 22 percent of base size at spawn, after which the tick takes over the size.
            this.field_70544_f = this.baseScale * 0.22F;
            this.func_187115_a(0.28F, 0.28F);
            this.field_70547_e = 10 + field_187136_p.nextInt(5);
            // No gravity, so the unmodified spawn velocity alone moves it and decays in the tick.
            this.field_70545_g = 0.0F;
            this.field_190017_n = false;
            this.field_187129_i = vx;
            this.field_187130_j = vy;
            this.field_187131_k = vz;
            this.field_190014_F = field_187136_p.nextFloat() * ((float) Math.PI * 2F);
            this.rotSpeed = (field_187136_p.nextFloat() - 0.5F) * 0.16F;
            // Red is 0.74 to 0.82, green 0.95 and blue 1.0.
            this.func_70538_b(0.74F + field_187136_p.nextFloat() * 0.08F, 0.95F, 1.0F);
            this.func_82338_g(0.0F);
            this.func_217568_a(spriteSet);
        }

        @Override
        public int func_189214_a(float partialTick) {
            return 15728880;
        }

        public IParticleRenderType func_217558_b() {
            return SharkBulletParticleRenderTypes.WATER_TRANSLUCENT;
        }

        @Override
        public void func_189213_a() {
            // The base tick runs first, so the counter is already advanced, and field_187133_m is
            // already set if this tick ended the particle.
            super.func_189213_a();

            if (!this.field_187133_m) {
                float life = (float) this.field_70546_d / (float) this.field_70547_e;
                // Fade-in is about 0.67 at tick 1 and full from tick 2, and fade-out starts once
                // life passes 0.48 and reaches 0 at life 1.
                float fadeIn = MathHelper.func_76131_a((float) this.field_70546_d / 1.5F, 0.0F, 1.0F);
                float fadeOut = 1.0F - MathHelper.func_76131_a((life - 0.48F) / 0.52F, 0.0F, 1.0F);
                float fade = fadeIn * fadeOut;

                // The previous rotation is saved before the spin is added, so rendering can blend
                // between the two angles.
                this.field_190015_G = this.field_190014_F;
                this.field_190014_F += this.rotSpeed;
                // These factors stack on whatever damping the base tick already applied.
                this.field_187129_i *= 0.90D;
                this.field_187130_j *= 0.88D;
                this.field_187131_k *= 0.90D;
                // Size grows linearly from 0.28 to 1.2 times baseScale; at base 0.5 and life 0.5
                // it is 0.5 * 0.74 = 0.37.
                this.field_70544_f = this.baseScale * (0.28F + life * 0.92F);
                // Alpha peaks at a fixed 0.56, whatever was rolled at spawn.
                this.func_82338_g(MathHelper.func_76131_a(0.56F * fade, 0.0F, 0.56F));
                // The frame is chosen from the counter against the lifetime, so the sprite
                // sequence plays through once.
                this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
            }
        }
    }
}
