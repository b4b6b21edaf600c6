/*
 * Defines a small, short-lived client-side mote particle, registered as wind_air_mote in two
 * steps: first the type, then a factory bound to the game's sprite set. CustomParticleFactory
 * passes each spawn's position and velocity to CustomParticle, whose starting size depends partly
 * on the spawn speed. The mote does not spin. On each tick it slows, grows slightly and fades
 * along a smoothstep curve, and its sprite is set once and never changes.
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
public class WindAirMoteParticle {
    public static final BasicParticleType particle = new BasicParticleType(false);

    /**
     * This is the highest opacity of the three particle types here; the fade in the tick scales
     * down from it.
     */
    private static final float MAX_ALPHA = 0.94f;

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("wind_air_mote"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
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
        /**
         * Kept so the tick can rescale from the starting size each time instead of compounding.
         */
        private final float baseScale;

        protected CustomParticle(ClientWorld world, double x, double y, double z,
                double vx, double vy, double vz, IAnimatedSprite spriteSet) {
            super(world, x, y, z);

            // Faster motes are drawn slightly larger
            double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // The speed term is 0.14 × speed, capped at 0.06, and the cap is reached at a speed of
            // about 0.43; a speed of 0.2 adds 0.028. The total runs from 0.035 to just under 0.14.
            this.baseScale = 0.035f + this.field_187136_p.nextFloat() * 0.045f
                    + (float) Math.min(0.06, speed * 0.14);
            this.field_70544_f = this.baseScale;
            // The lifetime is 5 to 9 ticks, the shortest of the three types here.
            this.field_70547_e = 5 + this.field_187136_p.nextInt(5);
            this.field_70545_g = 0.0f;
            this.field_190017_n = false;

            this.field_187129_i = vx;
            this.field_187130_j = vy;
            this.field_187131_k = vz;

            this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2f);
            // Both angle fields start equal and the tick never changes them, so the mote keeps one
            // fixed random orientation.
            this.field_190015_G = this.field_190014_F;
            this.func_70538_b(0.95f + this.field_187136_p.nextFloat() * 0.05f, 1.0f, 1.0f);
            this.func_82338_g(MAX_ALPHA);
            // The sprite is chosen once; the set is not stored, so the frame cannot change later.
            this.func_217568_a(spriteSet);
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
                // With field_70547_e at 5, each step of field_70546_d adds 0.2 to life.
                float life = (float) this.field_70546_d / (float) this.field_70547_e;
                // Smoothstep fade-out over the lifetime
                float fade = 1.0f - life * life * (3.0f - 2.0f * life);

                // All three axes decay equally; 0.92^5 ≈ 0.66, so a mote that lives 5 ticks keeps
                // about two thirds of its spawn speed.
                this.field_187129_i *= 0.92;
                this.field_187130_j *= 0.92;
                this.field_187131_k *= 0.92;

                // Size grows from 0.86× to 1.3× baseScale, which is milder than the spray's 1.5×.
                this.field_70544_f = this.baseScale * (0.86f + life * 0.44f);
                // At life 0.6 the smoothstep is 0.648, so the opacity is 0.94 × 0.352 ≈ 0.33; the
                // clamp keeps the value in [0, 1].
                this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * fade, 0.0f, 1.0f));
            }
        }
    }
}
