/*
 * Registers the shark_bullet_spray particle type and, on the client, a factory for small,
 * fast-spinning droplets that live 8 to 13 ticks. The constructor adds jitter and a slight upward
 * push to the spawn velocity and sets a real gravity. The tick first calls the base tick, which
 * moves the particle, pulls it down and removes it at the end of its life. While the particle
 * lives, the tick then damps speed hard, fades it in and out, grows it slightly and picks the
 * animation frame. Drawing uses the shared WATER_TRANSLUCENT type.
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
public class SharkBulletSprayParticle {
    public static final BasicParticleType particle = new BasicParticleType(false);

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("shark_bullet_spray"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, sprite -> new SharkBulletSprayParticle.CustomParticleFactory(sprite));
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
        private final IAnimatedSprite spriteSet;

        private CustomParticleFactory(IAnimatedSprite spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new SharkBulletSprayParticle.CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticle extends SpriteTexturedParticle {
        private final IAnimatedSprite spriteSet;
        private final float baseScale;
        private final float baseAlpha;
        private final float rotSpeed;

        protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
            super(world, x, y, z);
            this.spriteSet = spriteSet;
            // The smallest particle of the group, with base size 0.035 to 0.08 and peak opacity
            // 0.38 to 0.52.
            this.baseScale = 0.035F + field_187136_p.nextFloat() * 0.045F;
            this.baseAlpha = 0.38F + field_187136_p.nextFloat() * 0.14F;

            this.field_70544_f = this.baseScale;
            this.func_187115_a(0.08F, 0.08F);
            this.field_70547_e = 8 + field_187136_p.nextInt(6);
            // A gravity of 0.025 to 0.04 is not read in this class but by the base tick called
            // from its tick, so the droplets arc downward.
            this.field_70545_g = 0.025F + field_187136_p.nextFloat() * 0.015F;
            this.field_190017_n = false;
            this.field_187129_i = vx + (field_187136_p.nextDouble() - 0.5D) * 0.018D;
            // Vertical speed gains 0.004 to 0.01 upward, while x and z get plus or minus 0.009.
            this.field_187130_j = vy + 0.004D + field_187136_p.nextDouble() * 0.006D;
            this.field_187131_k = vz + (field_187136_p.nextDouble() - 0.5D) * 0.018D;
            this.field_190014_F = field_187136_p.nextFloat() * ((float) Math.PI * 2F);
            // Spin is up to 0.22 radians per tick either way, the fastest of these particles.
            this.rotSpeed = (field_187136_p.nextFloat() - 0.5F) * 0.44F;
            // Red is 0.58 to 0.80, green 0.92 to 0.98 and blue 1.0.
            this.func_70538_b(0.58F + field_187136_p.nextFloat() * 0.22F, 0.92F + field_187136_p.nextFloat() * 0.06F, 1.0F);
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
            // After the base tick, the counter is already advanced, and field_187133_m is set if
            // this tick ended the particle, which skips the shaping below.
            super.func_189213_a();

            if (!this.field_187133_m) {
                float life = (float) this.field_70546_d / (float) this.field_70547_e;
                float fadeIn = MathHelper.func_76131_a((float) this.field_70546_d / 1.5F, 0.0F, 1.0F);
                // Fade-out starts at life 0.42: lifetime 10 at tick 7 gives life 0.7 and fadeOut 1
                // - 0.28/0.58, about 0.52, so alpha is about half of baseAlpha.
                float fadeOut = 1.0F - MathHelper.func_76131_a((life - 0.42F) / 0.58F, 0.0F, 1.0F);
                float fade = fadeIn * fadeOut;

                this.field_190015_G = this.field_190014_F;
                this.field_190014_F += this.rotSpeed;
                // The strongest damping of the group, 0.86 sideways and 0.82 vertically each tick,
                // on top of the base tick's own.
                this.field_187129_i *= 0.86D;
                this.field_187130_j *= 0.82D;
                this.field_187131_k *= 0.86D;
                // Size changes only a little, from 0.86 to 1.08 times baseScale.
                this.field_70544_f = this.baseScale * (0.86F + life * 0.22F);
                this.func_82338_g(MathHelper.func_76131_a(this.baseAlpha * fade, 0.0F, this.baseAlpha));
                // The frame comes from the counter against the lifetime, so the sequence plays
                // through once.
                this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
            }
        }
    }
}
