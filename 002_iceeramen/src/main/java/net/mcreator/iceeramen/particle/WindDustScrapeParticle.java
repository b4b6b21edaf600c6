/*
 * Defines a dust particle type registered as "wind_dust_scrape" on the mod event bus; on the
 * client, a factory builds one CustomParticle per spawn request from a shared sprite set. Each
 * particle is sized partly by its spawn speed, tinted a warm grey and given a random spin. On
 * every tick it slows down, grows along a smoothstep curve and fades out as its age nears
 * field_70547_e.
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
public class WindDustScrapeParticle {
    public static final BasicParticleType particle = new BasicParticleType(false);

    /**
     * Peak alpha: the constructor sets it and each tick multiplies it by a fade factor in 0..1, so
     * alpha only falls from 0.50 toward 0.
     */
    private static final float MAX_ALPHA = 0.50F;

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("wind_dust_scrape"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        // The lambda receives this type's sprite set; the factory keeps it and hands it to every
        // particle it builds, so all of them share one set.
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
            // Faster spawns draw bigger: speed 0.2 adds 0.13, and any speed above about 0.49 hits
            // the 0.32 cap, so baseScale lies between 0.18 and just under 0.82.
            this.baseScale = 0.18F + this.field_187136_p.nextFloat() * 0.32F + (float) Math.min(0.32, speed * 0.65);
            this.field_70544_f = this.baseScale;
            // A whole number from 16 to 28 (16 + nextInt(13)). The tick divides by it to get the
            // life ratio, and it is never zero.
            this.field_70547_e = 16 + this.field_187136_p.nextInt(13);
            this.field_70545_g = 0.032F;
            this.field_190017_n = false;

            this.field_187129_i = vx;
            // An extra 0.018 is added to the vertical spawn speed before the per-tick damping
            // starts.
            this.field_187130_j = vy + 0.018;
            this.field_187131_k = vz;

            this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2F);
            // rotSpeed lies between -0.06 and just under 0.06 and is added to field_190014_F on
            // every tick.
            this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.12F;

            // Shade 0.6 gives colour (0.76, 0.70, 0.516). The red and green offsets and the
            // scaled-down blue keep a warm tint at any shade from 0.52 to 0.72.
            float shade = 0.52F + this.field_187136_p.nextFloat() * 0.20F;
            this.func_70538_b(shade + 0.16F, shade + 0.10F, shade * 0.86F);
            this.func_82338_g(MAX_ALPHA);
            // Gives the particle a sprite from the set at spawn, before the first tick picks a
            // frame by age.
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
                // life goes from 0 toward 1 over field_70547_e ticks. The smoothstep 3l²-2l³ eases
                // it: life 0.5 gives smooth 0.5, fade 0.5 and alpha 0.25.
                float life = (float) this.field_70546_d / (float) this.field_70547_e;
                float smooth = life * life * (3.0F - 2.0F * life);
                float fade = 1.0F - smooth;

                // The old angle is saved before rotSpeed is added, so the previous and current
                // angles always differ by one step.
                this.field_190015_G = this.field_190014_F;
                this.field_190014_F += rotSpeed;

                // Horizontal speed keeps 84% per tick, or about 42% after five ticks, and vertical
                // speed keeps 78%, so motion dies out early in the life.
                this.field_187129_i *= 0.84;
                this.field_187130_j *= 0.78;
                this.field_187131_k *= 0.84;

                // Size grows from 0.8 times baseScale at life 0 to 2.05 times at life 1, following
                // the same eased curve as the fade.
                this.field_70544_f = baseScale * (0.80F + smooth * 1.25F);
                // While life stays within 0..1, MAX_ALPHA * fade already lies in 0..0.50. The
                // clamp only matters if life leaves that range.
                this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * fade, 0.0F, 1.0F));
                // The frame comes from the same age and lifetime pair, so the sprite animation
                // runs in step with the life ratio.
                this.func_217567_a(spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
            }
        }
    }
}
