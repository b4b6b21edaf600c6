/*
 * Registers a client-side ground arc particle type and binds a factory that builds every particle
 * of it with the supplied sprite set. A caller can set a one-shot size multiplier with
 * setNextScale on the same thread just before spawning, and the particle constructor consumes it.
 * Each particle lives 5 to 8 ticks, drifts on damped velocity, grows a little, fades out and steps
 * through its sprite frames by age. Both handlers must use the same static instance so that the
 * registered type is the one the factory serves.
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
public class StaticForceGroundArcParticle {
    /**
     * This one instance is both registered under the name below and bound to the factory.
     */
    public static final BasicParticleType particle = new BasicParticleType(false);
    /**
     * Holds a pending size multiplier per thread, starting at 1.0, so a value set on one thread
     * never reaches particles built on another.
     */
    private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
        @Override
        protected Float initialValue() {
            return 1.0F;
        }
    };

    public static void setNextScale(float scale) {
        // Bounded to 0.08–5.00, then used once by the next CustomParticle on this thread and reset
        // to 1.0.
        NEXT_SCALE.set(MathHelper.func_76131_a(scale, 0.08F, 5.00F));
    }

    /**
     * Resetting to 1.0 keeps an unset spawn at default size.
     */
    private static float consumeNextScale() {
        float scale = NEXT_SCALE.get();
        NEXT_SCALE.set(1.0F);
        return scale;
    }

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("static_force_ground_arc"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        // Every particle of this type is built by a CustomParticleFactory that keeps the sprite
        // set supplied by this call.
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
            // The given speeds are passed through unchanged; the constructor scales them down.
            return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, spriteSet);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticle extends SpriteTexturedParticle {
        private final IAnimatedSprite spriteSet;
        private final float baseScale;

        private CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
            super(world, x, y, z);
            this.spriteSet = spriteSet;
            // 0.18–0.38 times the pending scale.
            this.baseScale = (0.18F + field_187136_p.nextFloat() * 0.20F) * consumeNextScale();
            this.field_70544_f = baseScale;
            // 5 to 8 ticks.
            this.field_70547_e = 5 + field_187136_p.nextInt(4);
            this.field_70545_g = 0.0F;
            this.field_190017_n = false;
            // Keeps 35% of horizontal velocity but only 18% of vertical, so the arc spreads along
            // the ground.
            this.field_187129_i = vx * 0.35D;
            this.field_187130_j = vy * 0.18D;
            this.field_187131_k = vz * 0.35D;
            // Tick never changes the roll, so this random angle stays fixed for the particle's
            // whole life.
            this.field_190014_F = field_187136_p.nextFloat() * ((float)Math.PI * 2F);
            // Red is fixed at 0.50, green ranges 0.82 to 0.94 and blue is 1.0.
            this.func_70538_b(0.50F, 0.82F + field_187136_p.nextFloat() * 0.12F, 1.0F);
            // Matches the 0.88 factor used for alpha in tick.
            this.func_82338_g(0.88F);
            this.func_217566_b(spriteSet);
        }

        @Override
        public int func_189214_a(float partialTick) {
            // Packs full block and sky light, so the arc draws at full brightness in the dark.
            return 0xF000F0;
        }

        @Override
        public IParticleRenderType func_217558_b() {
            return IParticleRenderType.field_217603_c;
        }

        @Override
        public void func_189213_a() {
            // Super tick runs first. Once field_187133_m is set, nothing below runs.
            super.func_189213_a();
            if (this.field_187133_m)
                return;
            // Super has already advanced field_70546_d, so with field_70547_e 5 life runs 0.2,
            // 0.4, 0.6, 0.8, 1.0 and alpha reaches 0 on the last tick.
            float life = this.field_70546_d / (float)this.field_70547_e;
            // Holds 1 until life 0.18, then falls linearly to 0. Alpha uses fade squared, so life
            // 0.59 gives 0.88 × 0.25 = 0.22.
            float fade = 1.0F - MathHelper.func_76131_a((life - 0.18F) / 0.82F, 0.0F, 1.0F);
            // Super has already moved this tick, so this damping only shortens the next move.
            this.field_187129_i *= 0.74D;
            // Vertical motion is damped harder (0.62) than horizontal (0.74).
            this.field_187130_j *= 0.62D;
            this.field_187131_k *= 0.74D;
            // Grows from 0.82 to 1.08 times baseScale over the lifetime.
            this.field_70544_f = baseScale * (0.82F + life * 0.26F);
            this.func_82338_g(0.88F * fade * fade);
            // The frame follows field_70546_d relative to field_70547_e, so the sprite set plays
            // through once over the particle's life.
            this.func_217567_a(spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
        }
    }
}
