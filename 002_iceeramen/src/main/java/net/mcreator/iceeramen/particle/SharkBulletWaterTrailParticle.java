/*
 * Defines a small, tinted water-trail particle type, registers it by name, and on the client binds
 * a factory that builds one CustomParticle per spawn from the supplied sprite set. The constructor
 * randomises each particle once: size tier, alpha ceiling, a lifetime of 10 to 20, jittered
 * velocity, spin and pulse. func_189213_a then does all per-tick work itself without calling the
 * superclass tick. It applies a downward pull and drag, spins and pulses the size, and multiplies
 * a fade-in by a fade-out. Rendering uses SharkBulletParticleRenderTypes.WATER_TRANSLUCENT.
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
public class SharkBulletWaterTrailParticle {
    /**
     * The one shared instance: the same object is registered as shark_bullet_water_trail and keyed
     * to the factory, so both registrations must use this field.
     */
    public static final BasicParticleType particle = new BasicParticleType(false);

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("shark_bullet_water_trail"));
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
        private final float baseAlpha;
        private final float rotSpeed;
        private final float pulseSpeed;
        private final float pulseAmount;

        protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
            super(world, x, y, z);
            this.spriteSet = spriteSet;
            // Three size tiers chosen by one roll: below 0.70 gives 0.045 to 0.080, below 0.95
            // gives 0.080 to 0.120, otherwise 0.120 to 0.160; for example a roll of 0.8 and a
            // second float of 0.5 gives 0.08 + 0.02 = 0.10.
            float sizeRoll = field_187136_p.nextFloat();
            if (sizeRoll < 0.70F) {
                this.baseScale = 0.045F + field_187136_p.nextFloat() * 0.035F;
            } else if (sizeRoll < 0.95F) {
                this.baseScale = 0.080F + field_187136_p.nextFloat() * 0.040F;
            } else {
                this.baseScale = 0.120F + field_187136_p.nextFloat() * 0.040F;
            }
            this.baseAlpha = 0.30F + field_187136_p.nextFloat() * 0.12F;
            this.field_70544_f = this.baseScale;
            this.func_187115_a(0.12F, 0.12F);
            // Lifetime is 10 + nextInt(11), so 10 to 20 inclusive.
            this.field_70547_e = 10 + field_187136_p.nextInt(11);
            this.field_70545_g = 0.012F + field_187136_p.nextFloat() * 0.01F;
            this.field_190017_n = false;
            // Adds jitter to the spawn velocity, up to ±0.007 on x and z but only ±0.002 on y.
            this.field_187129_i = vx + (field_187136_p.nextDouble() - 0.5D) * 0.014D;
            this.field_187130_j = vy + (field_187136_p.nextDouble() - 0.5D) * 0.004D;
            this.field_187131_k = vz + (field_187136_p.nextDouble() - 0.5D) * 0.014D;
            // Spin is up to ±0.09 per tick from a random starting angle anywhere in a full turn.
            this.rotSpeed = (field_187136_p.nextFloat() - 0.5F) * 0.18F;
            this.field_190014_F = field_187136_p.nextFloat() * ((float)Math.PI * 2F);
            this.pulseSpeed = 0.10F + field_187136_p.nextFloat() * 0.06F;
            this.pulseAmount = 0.04F + field_187136_p.nextFloat() * 0.04F;
            this.func_70538_b(0.42F + field_187136_p.nextFloat() * 0.18F, 0.86F + field_187136_p.nextFloat() * 0.10F, 1.0F);
            // Alpha starts at zero, so the particle is invisible until the first tick fades it in.
            this.func_82338_g(0.0F);
            this.func_217568_a(spriteSet);
        }

        @Override
        public int func_189214_a(float partialTick) {
            return 0xF000F0;
        }

        @Override
        public IParticleRenderType func_217558_b() {
            return SharkBulletParticleRenderTypes.WATER_TRANSLUCENT;
        }

        @Override
        public void func_189213_a() {
            // Copies the current position and angle into the second set of fields before anything
            // moves.
            this.field_187123_c = this.field_187126_f;
            this.field_187124_d = this.field_187127_g;
            this.field_187125_e = this.field_187128_h;
            this.field_190015_G = this.field_190014_F;
            // Post-increment compares the old count, so with a lifetime of 10 the motion code runs
            // ten times and the eleventh call calls func_187112_i and returns.
            if (this.field_70546_d++ >= this.field_70547_e) {
                this.func_187112_i();
                return;
            }
            // The pull is subtracted before the drag, so vertical speed shrinks by 0.92 after
            // gravity is added, while horizontal speed only shrinks by 0.94.
            this.field_187130_j -= this.field_70545_g;
            this.field_187129_i *= 0.94D;
            this.field_187130_j *= 0.92D;
            this.field_187131_k *= 0.94D;
            this.func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);
            this.field_190014_F += this.rotSpeed;
            float life = this.field_70546_d / (float)this.field_70547_e;
            float pulse = MathHelper.func_76126_a(this.field_70546_d * this.pulseSpeed) * this.pulseAmount;
            // fadeIn reaches 1 once the counter hits 2.5. fadeOut stays 1 until life 0.64 and
            // drops to 0 at life 1; for example at count 16 of 20, life is 0.8, giving 1 -
            // 0.16/0.36 ≈ 0.56.
            float fadeIn = MathHelper.func_76131_a(this.field_70546_d / 2.5F, 0.0F, 1.0F);
            float fadeOut = 1.0F - MathHelper.func_76131_a((life - 0.64F) / 0.36F, 0.0F, 1.0F);
            float fade = fadeIn * fadeOut;
            // Size oscillates about 0.92 by ±pulseAmount. Multiplying fade by 1.25 lets the size
            // reach full while fade is still 0.8, so the size lags the alpha.
            this.field_70544_f = this.baseScale * (0.92F + pulse) * MathHelper.func_76131_a(fade * 1.25F, 0.0F, 1.0F);
            // Alpha never exceeds baseAlpha and is 0 whenever fade is 0.
            this.func_82338_g(MathHelper.func_76131_a(this.baseAlpha * fade, 0.0F, this.baseAlpha));
            if (!this.field_187133_m)
                this.func_217567_a(spriteSet.func_217591_a((this.field_70546_d / 4) % 4, 3));
        }

        @Override
        public float func_217561_b(float partialTicks) {
            // Returns the current scale and ignores partialTicks.
            return this.field_70544_f;
        }
    }
}
