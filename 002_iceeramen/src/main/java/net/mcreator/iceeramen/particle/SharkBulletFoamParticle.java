/*
 * Registers a particle type named shark_bullet_foam and, on the client, the factory and particle
 * class that draw it. The static particle instance is both the registry entry and the key the
 * factory is bound to, so both registration methods must use that same object. Each spawn goes
 * through the factory into CustomParticle. Its constructor rolls size, opacity, lifetime, drift,
 * spin, pulse and tint. Its tick then moves, fades, resizes and animates the particle until the
 * counter passes the lifetime, and all drawing uses the shared WATER_TRANSLUCENT render type.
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
public class SharkBulletFoamParticle {
    public static final BasicParticleType particle = new BasicParticleType(false);

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("shark_bullet_foam"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        // The lambda is handed the sprite set for this type and wraps it in one factory, which
        // passes that same set to every particle it builds.
        Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, sprite -> new SharkBulletFoamParticle.CustomParticleFactory(sprite));
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
        private final IAnimatedSprite spriteSet;

        private CustomParticleFactory(IAnimatedSprite spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            // typeIn is ignored, and the speed arguments become the base velocity that the
            // constructor adds jitter to.
            return new SharkBulletFoamParticle.CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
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
            // One roll picks the size band: below 0.72 gives 0.05 to 0.08 (72 percent), below 0.94
            // gives 0.08 to 0.11 (22 percent), and the rest gives 0.11 to 0.13 (6 percent); a
            // second roll places the size inside the band.
            float sizeRoll = field_187136_p.nextFloat();
            //mostly small puffs, some medium, a few large
            if (sizeRoll < 0.72F) {
                this.baseScale = 0.05F + field_187136_p.nextFloat() * 0.03F;
            } else if (sizeRoll < 0.94F) {
                this.baseScale = 0.08F + field_187136_p.nextFloat() * 0.03F;
            } else {
                this.baseScale = 0.11F + field_187136_p.nextFloat() * 0.02F;
            }
            // Peak opacity is 0.34 to 0.48, and the tick never lets alpha rise above it.
            this.baseAlpha = 0.34F + field_187136_p.nextFloat() * 0.14F;

            this.field_70544_f = this.baseScale;
            this.func_187115_a(0.2F, 0.2F);
            this.field_70547_e = 11 + field_187136_p.nextInt(10);
            // A lifetime of 11 to 20 ticks and a downward pull of 0.008 to 0.016, which this
            // class's own tick subtracts because the base tick is never called here.
            this.field_70545_g = 0.008F + field_187136_p.nextFloat() * 0.008F;
            this.field_190017_n = false;
            //small random drift on top of the given velocity
            this.field_187129_i = vx + (field_187136_p.nextDouble() - 0.5D) * 0.012D;
            // Vertical jitter is only upward, 0 to 0.004, while x and z get plus or minus 0.006.
            this.field_187130_j = vy + field_187136_p.nextDouble() * 0.004D;
            this.field_187131_k = vz + (field_187136_p.nextDouble() - 0.5D) * 0.012D;
            this.field_190014_F = field_187136_p.nextFloat() * ((float) Math.PI * 2F);
            // Spin is up to 0.09 radians per tick either way, added to the random start angle on
            // every tick.
            this.rotSpeed = (field_187136_p.nextFloat() - 0.5F) * 0.18F;
            this.pulseSpeed = 0.1F + field_187136_p.nextFloat() * 0.06F;
            this.pulseAmount = 0.04F + field_187136_p.nextFloat() * 0.04F;
            // tint scales only green, giving 0.864 to 0.96, while red is 0.82 to 0.92 and blue
            // stays 1.0.
            float tint = 0.9F + field_187136_p.nextFloat() * 0.1F;
            //whiteish-cyan mix
            this.func_70538_b(0.82F + field_187136_p.nextFloat() * 0.1F, 0.96F * tint, 1.0F);
            // Starts fully transparent, so the fade-in in the tick controls the first visible
            // frames.
            this.func_82338_g(0.0F);
            this.func_217568_a(spriteSet);
        }

        @Override
        public int func_189214_a(float partialTick) {
            // Returns one constant whatever partialTick or the surrounding light is, so the foam
            // looks equally bright everywhere.
            return 15728880;
        }

        public IParticleRenderType func_217558_b() {
            return SharkBulletParticleRenderTypes.WATER_TRANSLUCENT;
        }

        @Override
        public void func_189213_a() {
            // The base tick is not called, so the current position and rotation are copied into
            // the previous-value fields here, before anything moves; without this, rendering would
            // blend from stale values.
            this.field_187123_c = this.field_187126_f;
            this.field_187124_d = this.field_187127_g;
            this.field_187125_e = this.field_187128_h;
            this.field_190015_G = this.field_190014_F;

            // The post-increment compares the old count, so with a lifetime of 11 the particle is
            // removed on its twelfth tick; in the else branch the counter is already one higher,
            // so life runs from 1/lifetime up to 1.
            if (this.field_70546_d++ >= this.field_70547_e) {
                this.func_187112_i();
            } else {
                // Gravity is applied before the move, then speed is damped by 0.92 sideways and
                // 0.90 vertically.
                this.field_187130_j -= this.field_70545_g;
                this.func_187110_a(this.field_187129_i, this.field_187130_j, this.field_187131_k);
                this.field_187129_i *= 0.92D;
                this.field_187130_j *= 0.90D;
                this.field_187131_k *= 0.92D;
                //slow swirl
                this.field_190014_F += this.rotSpeed;

                float life = (float) this.field_70546_d / (float) this.field_70547_e;
                // Fade-in is counted in ticks: 0.4 at tick 1, 0.8 at tick 2 and full from tick 3.
                float fadeIn = MathHelper.func_76131_a((float) this.field_70546_d / 2.5F, 0.0F, 1.0F);
                //fade out over the last part of the lifetime
                float fadeOut = 1.0F - MathHelper.func_76131_a((life - 0.62F) / 0.38F, 0.0F, 1.0F);
                // Example with lifetime 20 at tick 16: life is 0.8, fadeOut is 1 - 0.18/0.38,
                // about 0.53, and fade is about 0.53.
                float fade = fadeIn * fadeOut;
                //gentle breathing of the size
                float pulse = MathHelper.func_76126_a((float) this.field_70546_d * this.pulseSpeed) * this.pulseAmount;
                //slow growth over time so it feels like foam expanding
                this.field_70544_f = this.baseScale
                        * (0.92F + pulse)
                        * (0.94F + life * 0.12F)
                        * MathHelper.func_76131_a(fade * 1.25F, 0.0F, 1.0F);
                // Alpha is baseAlpha times fade, clamped to 0..baseAlpha; the size above
                // multiplies by fade*1.25 clamped to 1, so it stays full until fade drops below
                // 0.8.
                this.func_82338_g(MathHelper.func_76131_a(this.baseAlpha * fade, 0.0F, this.baseAlpha));
                // The frame index steps 0, 1, 2, 3 every four ticks and wraps, and is passed
                // against a fixed 3 instead of the lifetime, so the frames loop every 16 ticks
                // rather than playing once as in the other particles here.
                this.func_217567_a(this.spriteSet.func_217591_a((this.field_70546_d / 4) % 4, 3));
            }
        }
    }
}
