/*
 * Defines a client-side spray particle and registers it in two steps on the mod event bus: first
 * the particle type under the name water_dragon_spray, then a factory that receives the game's
 * sprite set. Each spawn goes through CustomParticleFactory, which hands that shared sprite set,
 * the spawn position and the velocity to a new CustomParticle. The particle starts with a random
 * size, lifetime, spin and tint. On each tick it slows down, turns, grows, moves to a new sprite
 * frame and fades out along a smoothstep curve.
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
public class WaterDragonSprayParticle {
    /**
     * One shared instance is both the object named in the registry and the key for the factory, so
     * the two registrations refer to the same type.
     */
    public static final BasicParticleType particle = new BasicParticleType(false);

    /**
     * This is the starting opacity and the ceiling for the fade in the tick; at life 0.5 the fade
     * is 0.5, which gives 0.24.
     */
    private static final float MAX_ALPHA = 0.48f;

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("water_dragon_spray"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        // The lambda gets the sprite set the game loads for this type, so every particle built
        // later shares that one set through the factory.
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
        private final IAnimatedSprite spriteSet;
        private final float baseScale;
        private final float rotSpeed;

        protected CustomParticle(ClientWorld world, double x, double y, double z,
                double vx, double vy, double vz, IAnimatedSprite spriteSet) {
            super(world, x, y, z);
            this.spriteSet = spriteSet;

            // baseScale falls in [0.12, 0.28); the tick rescales field_70544_f from it rather than
            // from the current size, so the growth does not compound.
            this.baseScale = 0.12f + this.field_187136_p.nextFloat() * 0.16f;
            this.field_70544_f = this.baseScale;
            this.func_187115_a(0.16f, 0.16f);
            // field_70547_e is 10 to 16 ticks and is the divisor for life in the tick.
            this.field_70547_e = 10 + this.field_187136_p.nextInt(7);
            this.field_70545_g = 0.018f;
            this.field_190017_n = false;

            this.field_187129_i = vx;
            // The extra 0.01 adds a small upward push to whatever vertical speed the spawner gave.
            this.field_187130_j = vy + 0.01;
            this.field_187131_k = vz;

            this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2f);
            // The spin per tick lies in [-0.08, 0.08) radians, so it can turn in either direction.
            this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.16f;

            this.func_70538_b(0.32f + this.field_187136_p.nextFloat() * 0.16f,
                    0.84f + this.field_187136_p.nextFloat() * 0.12f, 1.0f);
            this.func_82338_g(MAX_ALPHA);
            // Picks the frame for the current field_70546_d out of field_70547_e; the tick repeats
            // this call, so the sprite animates over the lifetime.
            this.func_217567_a(spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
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
            if (!this.field_187133_m) {
                // life runs from 0 toward 1; the float casts keep integer division from giving 0
                // until the last tick.
                float life = (float) this.field_70546_d / (float) this.field_70547_e;
                // Smoothstep fade-out over the lifetime
                float fade = 1.0f - life * life * (3.0f - 2.0f * life);

                // The old angle is copied before the new one is computed, so the two fields hold
                // the angles of consecutive ticks.
                this.field_190015_G = this.field_190014_F;
                this.field_190014_F += this.rotSpeed;

                // Vertical speed decays faster than horizontal speed: after 5 ticks it keeps
                // 0.87^5 ≈ 0.50 of its value, against 0.91^5 ≈ 0.62.
                this.field_187129_i *= 0.91;
                this.field_187130_j *= 0.87;
                this.field_187131_k *= 0.91;

                // Size goes from 0.85× baseScale at birth to 1.5× at life 1; for example,
                // baseScale 0.2 at life 0.5 gives 0.2 × 1.175 = 0.235.
                this.field_70544_f = this.baseScale * (0.85f + life * 0.65f);
                this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * fade, 0.0f, 1.0f));
                this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
            }
        }
    }
}
