/*
 * Registers a client-side "wind_vortex_thread" particle and the factory that builds it from its
 * sprite set. Each particle picks a random size (bigger when spawned faster), lifetime, starting
 * angle, spin rate and near-white tint. Every tick it spins, slows, grows, fades out on a
 * smoothstep curve and advances its sprite frame. The type is registered on the mod event bus, and
 * the factory is bound to the same static instance.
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
public class WindVortexThreadParticle {

    /**
     * A single shared instance that is both registered by name and bound to the factory, so the
     * two must refer to this same object.
     */
    public static final BasicParticleType particle = new BasicParticleType(false);
    /**
     * Alpha at spawn, and the ceiling that the per-tick fade scales down from.
     */
    private static final float MAX_ALPHA = 0.68F;

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("wind_vortex_thread"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        // CustomParticleFactory::new serves as the constructor taking the sprite set, so each
        // factory holds the sprites used for frame animation.
        Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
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
        private final float rotSpeed;

        protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz,
                IAnimatedSprite spriteSet) {
            super(world, x, y, z);
            this.spriteSet = spriteSet;

            // Faster particles start larger.
            double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // The random part gives 0.18 to 0.40, and the speed term adds up to 0.36, which is
            // reached at speed 0.5; the largest possible base is 0.76.
            this.baseScale = 0.18F + this.field_187136_p.nextFloat() * 0.22F + (float) Math.min(0.36, speed * 0.72);
            this.field_70544_f = this.baseScale;
            // Set to 10 to 17, since nextInt(8) gives 0 to 7; the tick uses it as the divisor for
            // life and the span for sprite frame selection.
            this.field_70547_e = 10 + this.field_187136_p.nextInt(8);
            this.field_70545_g = -0.001F;
            this.field_190017_n = false;
            this.field_187129_i = vx;
            this.field_187130_j = vy;
            this.field_187131_k = vz;
            // Random starting angle in [0, 2π) radians.
            this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
            // Spin in [-0.13, 0.13) radians per tick, either direction.
            this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.26F;
            // Red varies from 0.90 to 0.98 while green and blue stay near full, giving a faint
            // cyan-white tint.
            this.func_70538_b(0.90F + this.field_187136_p.nextFloat() * 0.08F, 0.98F, 1.0F);
            this.func_82338_g(MAX_ALPHA);
            this.func_217568_a(spriteSet);
        }

        @Override
        public int func_189214_a(float partialTicks) {
            // Always rendered at full brightness.
            return 0x00F000F0;
        }

        @Override
        public IParticleRenderType func_217558_b() {
            return IParticleRenderType.field_217603_c;
        }

        @Override
        public void func_189213_a() {
            super.func_189213_a();
            if (!this.field_187133_m) {
                float life = this.field_70546_d / (float) this.field_70547_e;
                // Smoothstep eases the fade at both ends; life 0.25 gives 0.156, life 0.5 gives
                // 0.5.
                float smooth = life * life * (3.0F - 2.0F * life);
                float fade = 1.0F - smooth;
                this.field_190015_G = this.field_190014_F;
                this.field_190014_F += this.rotSpeed;
                // Velocity drops to 91% each tick, about 39% of the start after ten ticks.
                this.field_187129_i *= 0.91D;
                this.field_187130_j *= 0.91D;
                this.field_187131_k *= 0.91D;
                // Grows from 0.78 times the base scale at spawn to 1.70 times at the end of life.
                this.field_70544_f = this.baseScale * (0.78F + life * 0.92F);
                // At life 0.5 the alpha is 0.68 * 0.5 = 0.34; the clamp keeps it within 0 to 1.
                this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * fade, 0.0F, 1.0F));
                // The frame is picked from the current age against the lifetime, so the animation
                // spans the particle's whole life.
                this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
            }
        }
    }
}
