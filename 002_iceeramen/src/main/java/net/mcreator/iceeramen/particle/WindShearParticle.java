/*
 * Defines a small, fast-fading streak particle type registered as "wind_shear"; on the client, a
 * factory creates one CustomParticle per spawn from a shared sprite set. The spawn speed adds to
 * the particle's size, and a random spin is set that turns it a fixed amount each tick. Each tick
 * the velocity is damped, the size grows linearly with the life ratio, and the alpha is eased to
 * zero.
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
public class WindShearParticle {
    public static final BasicParticleType particle = new BasicParticleType(false);

    /**
     * Highest alpha for the streak; each tick scales it by a fade between 1 and 0.
     */
    private static final float MAX_ALPHA = 0.62F;

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("wind_shear"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        // This lambda is called with the type's sprite set, which the factory stores and shares
        // with every particle it builds.
        Minecraft.func_71410_x().field_71452_i.func_215234_a(particle,
                spriteSet -> new CustomParticleFactory(spriteSet));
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

            // The length of the spawn velocity vector feeds into the base size below.
            double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Speed 0.25 adds 0.12, and any speed of 0.5 or more reaches the 0.24 cap, so
            // baseScale lies between 0.12 and just under 0.48.
            this.baseScale = 0.12F + this.field_187136_p.nextFloat() * 0.12F + (float) Math.min(0.24, speed * 0.48);
            this.field_70544_f = this.baseScale;
            // A lifetime of 8 to 13 ticks, never zero, so the division in the tick is safe.
            this.field_70547_e = 8 + this.field_187136_p.nextInt(6);
            // A small negative value, unlike the positive 0.032 in the dust particle.
            this.field_70545_g = -0.001F;
            this.field_190017_n = false;

            this.field_187129_i = vx;
            this.field_187130_j = vy;
            this.field_187131_k = vz;

            this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
            // rotSpeed lies between -0.12 and just under 0.12, the widest spin range of the
            // spinning types shown here.
            this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.24F;

            // Red varies between 0.92 and 1.0 while green and blue stay near full.
            this.func_70538_b(0.92F + this.field_187136_p.nextFloat() * 0.08F, 0.99F, 1.0F);
            this.func_82338_g(MAX_ALPHA);
            this.func_217568_a(spriteSet);
        }

        @Override
        public int func_189214_a(float partialTick) {
            return 0xF000F0;
        }

        public IParticleRenderType func_217558_b() {
            return IParticleRenderType.field_217603_c;
        }

        @Override
        public void func_189213_a() {
            super.func_189213_a();
            if (!field_187133_m) {
                // With lifetime 10, age 5 gives life 0.5 and fade 0.5, so alpha is 0.31.
                float life = (float) this.field_70546_d / (float) this.field_70547_e;
                float fade = 1.0F - life * life * (3.0F - 2.0F * life);

                // The old angle is recorded first, so the previous and current angles differ by
                // exactly rotSpeed.
                this.field_190015_G = this.field_190014_F;
                this.field_190014_F += rotSpeed;

                // Horizontal speed keeps 90% per tick and vertical speed 91%, so the streak keeps
                // moving longer than the burst or the ring.
                this.field_187129_i *= 0.90;
                this.field_187130_j *= 0.91;
                this.field_187131_k *= 0.90;

                // The size factor grows linearly from 0.62 at spawn to 1.54 at life 1, a milder
                // growth than the other types.
                this.field_70544_f = baseScale * (0.62F + life * 0.92F);
                // For life in 0..1, alpha already lies in 0..0.62, and the clamp keeps any other
                // case within 0..1.
                this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * fade, 0.0F, 1.0F));
                // The frame is picked from the same age and lifetime values used for the life
                // ratio.
                this.func_217567_a(spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
            }
        }
    }
}
