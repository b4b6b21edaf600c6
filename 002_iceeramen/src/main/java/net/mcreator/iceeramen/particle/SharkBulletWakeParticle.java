/*
 * Registers the shark_bullet_wake particle type and, on the client, a factory for faint, slow,
 * long-lived trail puffs. The constructor keeps only part of the spawn velocity, adds small jitter
 * and sets no gravity. The tick first calls the base tick for aging, movement and removal. While
 * the particle lives, the tick then applies mild damping and a slow spin, grows the size and fades
 * alpha in and out as fractions of the lifetime. Drawing uses the shared WATER_TRANSLUCENT type.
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
public class SharkBulletWakeParticle {
    public static final BasicParticleType particle = new BasicParticleType(false);

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("shark_bullet_wake"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, sprite -> new SharkBulletWakeParticle.CustomParticleFactory(sprite));
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
        private final IAnimatedSprite spriteSet;

        private CustomParticleFactory(IAnimatedSprite spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new SharkBulletWakeParticle.CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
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
            // Base size is 0.06 to 0.12.
            this.baseScale = 0.06F + field_187136_p.nextFloat() * 0.06F;

            this.field_70544_f = this.baseScale;
            this.func_187115_a(0.2F, 0.2F);
            // Lives 18 to 27 ticks, the longest of these particles.
            this.field_70547_e = 18 + field_187136_p.nextInt(10);
            this.field_70545_g = 0.0F;
            this.field_190017_n = false;
            // Only 44 percent of the passed velocity is kept, plus jitter of plus or minus 0.003
            // sideways and 0 to 0.004 upward.
            this.field_187129_i = vx * 0.44D + (field_187136_p.nextDouble() - 0.5D) * 0.006D;
            this.field_187130_j = vy * 0.44D + field_187136_p.nextDouble() * 0.004D;
            this.field_187131_k = vz * 0.44D + (field_187136_p.nextDouble() - 0.5D) * 0.006D;
            this.field_190014_F = field_187136_p.nextFloat() * ((float) Math.PI * 2F);
            // Spin is at most 0.025 radians per tick either way, the slowest of the group.
            this.rotSpeed = (field_187136_p.nextFloat() - 0.5F) * 0.05F;
            // Red is 0.48 to 0.56, green 0.82 to 0.94 and blue 1.0.
            this.func_70538_b(0.48F + field_187136_p.nextFloat() * 0.08F, 0.82F + field_187136_p.nextFloat() * 0.12F, 1.0F);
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
            super.func_189213_a();

            if (!this.field_187133_m) {
                float life = (float) this.field_70546_d / (float) this.field_70547_e;
                // Fade-in is measured as a share of the lifetime, not in ticks: with lifetime 20,
                // tick 1 gives 0.05/0.18, about 0.28, and it is full from tick 4.
                float fadeIn = MathHelper.func_76131_a(life / 0.18F, 0.0F, 1.0F);
                // Fade-out begins at life 0.55 and reaches 0 at life 1.
                float fadeOut = 1.0F - MathHelper.func_76131_a((life - 0.55F) / 0.45F, 0.0F, 1.0F);
                float fade = fadeIn * fadeOut;

                // The previous rotation is saved before adding the spin, so rendering blends
                // between the two angles.
                this.field_190015_G = this.field_190014_F;
                this.field_190014_F += this.rotSpeed;
                // Mild damping of 0.955 and 0.958 keeps it drifting along the path over its long
                // life.
                this.field_187129_i *= 0.955D;
                this.field_187130_j *= 0.958D;
                this.field_187131_k *= 0.955D;
                // Size grows from 0.7 to 1.02 times baseScale.
                this.field_70544_f = this.baseScale * (0.7F + life * 0.32F);
                // Alpha never exceeds 0.14, so a single wake puff stays faint.
                this.func_82338_g(MathHelper.func_76131_a(0.14F * fade, 0.0F, 0.14F));
                // The frame comes from the counter against the lifetime, so the sequence plays
                // once.
                this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
            }
        }
    }
}
