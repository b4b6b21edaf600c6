/*
 * Registers a grey smoke particle and its client factory, with an optional one-shot scale that a
 * caller can set before spawning. setNextScale stores a clamped value in a thread-local slot. The
 * next CustomParticle built on that thread takes the value in its constructor and resets the slot
 * to 1. Each particle starts invisible and small, fades in quickly, grows and drifts upward with
 * damped velocity, then fades out along a smooth curve while its sprite frame follows its age.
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
public class PhoenixFlowerSmokeParticle {
    public static final BasicParticleType particle = new BasicParticleType(false);

    /**
     * Per-thread slot, so a value set on one thread is not taken by a particle built on another;
     * it reads 1.0 when nothing has been set.
     */
    private static final ThreadLocal<Float> NEXT_SCALE = new ThreadLocal<Float>() {
        @Override
        protected Float initialValue() {
            return 1.0f;
        }
    };

    /**
     * Clamps to 0.05..1.5, so setNextScale(3) stores 1.5 and setNextScale(0) stores 0.05; call it
     * on the spawning thread just before the intended spawn, because the next particle of this
     * type built there takes the value.
     */
    public static void setNextScale(float scale) {
        NEXT_SCALE.set(Math.max(0.05f, Math.min(1.5f, scale)));
    }

    /**
     * Read-and-reset: a value applies to exactly one particle, and later ones fall back to 1.0.
     */
    private static float consumeNextScale() {
        float value = NEXT_SCALE.get();
        NEXT_SCALE.set(1.0f);
        return value;
    }

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("phoenix_flower_smoke"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, CustomParticleFactory::new);
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticle extends SpriteTexturedParticle {
        private final IAnimatedSprite spriteSet;
        private final float baseScale;
        private final float birthScale;
        private final float baseAlpha;
        private final float rotSpeed;

        protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
            super(world, x, y, z);
            this.spriteSet = spriteSet;
            this.func_187115_a(0.24f, 0.24f);

            this.birthScale = consumeNextScale();
            // Base size is 0.135 to 0.28 times the caller's scale, and the particle starts at 42%
            // of it.
            this.baseScale = (0.135f + this.field_187136_p.nextFloat() * 0.145f) * this.birthScale;
            this.field_70544_f = this.baseScale * 0.42f;
            this.field_70547_e = 16 + this.field_187136_p.nextInt(10);
            this.field_70545_g = -0.004f;
            this.field_190017_n = false;
            // Spawn velocity is cut to 48% horizontally and 40% vertically, plus a small upward
            // push of 0.012.
            this.field_187129_i = vx * 0.48;
            this.field_187130_j = vy * 0.40 + 0.012;
            this.field_187131_k = vz * 0.48;

            // Green and blue are derived from one grey value; gray 0.2 gives (0.2, 0.211, 0.182),
            // a slightly warm grey.
            float gray = 0.18f + this.field_187136_p.nextFloat() * 0.11f;
            this.func_70538_b(gray, gray * 0.88f + 0.035f, gray * 0.76f + 0.030f);
            this.baseAlpha = 0.36f + this.field_187136_p.nextFloat() * 0.12f;
            // Starts fully transparent; the tick method raises alpha from zero.
            this.func_82338_g(0.0f);
            this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2.0f);
            this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5f) * 0.045f;
            this.func_217568_a(spriteSet);
        }

        @Override
        public IParticleRenderType func_217558_b() {
            return PhoenixFlowerParticleRenderTypes.SOFT_TRANSLUCENT;
        }

        @Override
        public void func_189213_a() {
            super.func_189213_a();

            // Nothing to update once the base tick has removed the particle.
            if (this.field_187133_m) {
                return;
            }

            float lifeT = (float) this.field_70546_d / this.field_70547_e;
            // The previous angle is saved before the change so rendering can interpolate; spin
            // slows to 65% of rotSpeed by the end of life.
            this.field_190015_G = this.field_190014_F;
            this.field_190014_F += this.rotSpeed * (1.0f - lifeT * 0.35f);
            this.field_187129_i *= 0.91;
            this.field_187130_j *= 0.92;
            this.field_187131_k *= 0.91;

            // Fade-in reaches full strength at lifeT ≈ 0.18, and fade-out is a smoothstep of the
            // remaining life, so at lifeT 0.5 alpha is baseAlpha × 0.5.
            float inAlpha = MathHelper.func_76131_a(lifeT * 5.5f, 0.0f, 1.0f);
            float outAlpha = 1.0f - lifeT;
            outAlpha = outAlpha * outAlpha * (3.0f - 2.0f * outAlpha);
            // Growth is capped by min(birthScale, 1): with birthScale 1 the size goes from 0.54 to
            // 1.82 × baseScale, and larger birth scales only enlarge the base size.
            this.field_70544_f = this.baseScale * (0.54f + lifeT * 1.28f * Math.min(this.birthScale, 1.0f));
            this.func_82338_g(MathHelper.func_76131_a(this.baseAlpha * inAlpha * outAlpha, 0.0f, 0.55f));
            // The sprite frame is picked from age and lifetime.
            this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
        private final IAnimatedSprite spriteSet;

        public CustomParticleFactory(IAnimatedSprite spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
        }
    }
}
