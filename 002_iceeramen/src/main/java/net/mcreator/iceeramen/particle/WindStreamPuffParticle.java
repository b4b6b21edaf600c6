/*
 * Defines a soft puff particle type registered as "wind_stream_puff"; on the client, a factory
 * creates one CustomParticle per spawn from a shared sprite set. Each puff gets a size partly set
 * by its spawn speed, a pale blue-white tint, a slight upward nudge and a slow spin. Per tick it
 * damps its velocity, grows along a smoothstep curve and multiplies a fade-in over the first 12%
 * of its life by a smoothstep fade-out.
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
public class WindStreamPuffParticle {
    public static final BasicParticleType particle = new BasicParticleType(false);

    /**
     * Peak alpha, reached only where the fade-in is complete and the fade-out is still near 1.
     */
    private static final float MAX_ALPHA = 0.46F;

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("wind_stream_puff"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        // The factory keeps this sprite set and passes it to every puff it constructs.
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

            double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Speed 0.5 adds 0.26, and speeds above about 0.73 hit the 0.38 cap, so baseScale lies
            // between 0.36 and just under 1.12.
            this.baseScale = 0.36F + this.field_187136_p.nextFloat() * 0.38F + (float) Math.min(0.38, speed * 0.52);
            this.field_70544_f = this.baseScale;
            // A lifetime of 15 to 26 ticks, never zero, so the life ratio in the tick is defined.
            this.field_70547_e = 15 + this.field_187136_p.nextInt(12);
            this.field_70545_g = -0.002F;
            this.field_190017_n = false;

            this.field_187129_i = vx;
            // Adds 0.004 to the vertical spawn speed, a smaller lift than the dust particle's
            // 0.018.
            this.field_187130_j = vy + 0.004;
            this.field_187131_k = vz;

            this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
            // rotSpeed lies between -0.0375 and just under 0.0375, the slowest spin of the three
            // spinning types.
            this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.075F;

            // The shade sets red between 0.88 and 0.98, green is random between 0.96 and 1.0, and
            // blue stays at 1, giving a pale blue tint.
            float shade = 0.88F + this.field_187136_p.nextFloat() * 0.10F;
            this.func_70538_b(shade, 0.96F + this.field_187136_p.nextFloat() * 0.04F, 1.0F);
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
                float life = (float) this.field_70546_d / (float) this.field_70547_e;
                float smooth = life * life * (3.0F - 2.0F * life);
                // fadeIn rises linearly to 1 once life reaches 0.12. With lifetime 20, age 1 gives
                // life 0.05 and fadeIn ≈ 0.42, and the ramp ends by age 3.
                float fadeIn = MathHelper.func_76131_a(life / 0.12F, 0.0F, 1.0F);
                // Alpha is the product of both fades, e.g. age 1 of 20 gives 0.46 × 0.42 × 0.99 ≈
                // 0.19.
                float fadeOut = 1.0F - smooth;

                // The previous angle is saved before advancing, so the two angles differ by one
                // rotSpeed step.
                this.field_190015_G = this.field_190014_F;
                this.field_190014_F += rotSpeed;

                // Horizontal speed keeps 88% per tick and vertical speed 90%, so the puff slows
                // gradually over its long life.
                this.field_187129_i *= 0.88;
                this.field_187130_j *= 0.90;
                this.field_187131_k *= 0.88;

                // Size eases from 0.58 times baseScale to 2.23 times at life 1, following the same
                // smoothstep as the fade-out.
                this.field_70544_f = baseScale * (0.58F + smooth * 1.65F);
                // The product of the two fades stays within 0..1 while life is in 0..1, so the
                // clamp only acts outside that range.
                this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * fadeIn * fadeOut, 0.0F, 1.0F));
                // The frame follows age over lifetime, so the animation runs once across the
                // puff's life.
                this.func_217567_a(spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
            }
        }
    }
}
