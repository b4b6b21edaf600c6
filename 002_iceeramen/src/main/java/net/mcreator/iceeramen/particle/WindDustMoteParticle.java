/*
 * Registers a parameterless particle type as wind_dust_mote and, on the client, a factory that
 * builds a small, dim, warm-tinted speck. After each superclass update the particle spins, slows,
 * grows to about double size and fades out along a smoothstep curve, while its sprite frame
 * follows its age.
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
public class WindDustMoteParticle {

    public static final BasicParticleType particle = new BasicParticleType(false);
    private static final float MAX_ALPHA = 0.36F;

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("wind_dust_mote"));
    }

    @OnlyIn(Dist.CLIENT)
    @SubscribeEvent
    public static void registerParticle(ParticleFactoryRegisterEvent event) {
        Minecraft.func_71410_x().field_71452_i.func_215234_a(particle, spriteSet -> new CustomParticleFactory(spriteSet));
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticle extends SpriteTexturedParticle {
        private final IAnimatedSprite spriteSet;
        private final float baseScale;
        private final float rotSpeed;

        protected CustomParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite spriteSet) {
            super(world, x, y, z);
            this.spriteSet = spriteSet;

            // Size is 0.10 to just under 0.32, and lifetime is 18 to 32 ticks.
            this.baseScale = 0.10F + this.field_187136_p.nextFloat() * 0.22F;
            this.field_70544_f = this.baseScale;
            this.field_70547_e = 18 + this.field_187136_p.nextInt(15);
            // Nonzero here, unlike the smoke and arc particles, which set it to 0.
            this.field_70545_g = 0.022F;
            this.field_190017_n = false;
            this.field_187129_i = vx;
            // A fixed 0.012 is added to the spawn's vertical speed, so a mote spawned at rest
            // still starts moving upward.
            this.field_187130_j = vy + 0.012D;
            this.field_187131_k = vz;
            this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2.0F);
            this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.11F;

            // Warm tint from one shade in [0.56, 0.72): shade 0.6 gives r 0.74, g 0.68, b 0.492.
            float shade = 0.56F + this.field_187136_p.nextFloat() * 0.16F;
            this.func_70538_b(shade + 0.14F, shade + 0.08F, shade * 0.82F);
            this.func_82338_g(MAX_ALPHA);
            this.func_217568_a(spriteSet);
        }

        @Override
        public int func_189214_a(float partialTick) {
            // Returns a constant packed light value instead of a computed one.
            return 0xF000F0;
        }

        @Override
        public IParticleRenderType func_217558_b() {
            return IParticleRenderType.field_217603_c;
        }

        @Override
        public void func_189213_a() {
            super.func_189213_a();
            // If the superclass update has set field_187133_m, the fade and frame work is skipped.
            if (this.field_187133_m) {
                return;
            }

            float life = (float) this.field_70546_d / (float) this.field_70547_e;
            // fade is 1 minus the smoothstep of life: 1 at spawn, 0.5 at half life, 0 at the end.
            // Alpha is 0.36 × fade.
            float fade = 1.0F - life * life * (3.0F - 2.0F * life);

            this.field_190015_G = this.field_190014_F;
            this.field_190014_F += this.rotSpeed;
            // Per-tick drag is stronger vertically (0.83) than horizontally (0.86), so the initial
            // lift dies out quickly.
            this.field_187129_i *= 0.86D;
            this.field_187130_j *= 0.83D;
            this.field_187131_k *= 0.86D;

            // Scale grows linearly from 0.82 to 1.97 times baseScale over the lifetime.
            this.field_70544_f = this.baseScale * (0.82F + life * 1.15F);
            this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * fade, 0.0F, 1.0F));
            // The frame follows the counter against the lifetime, so the animation plays once per
            // life.
            this.func_217567_a(this.spriteSet.func_217591_a(this.field_70546_d, this.field_70547_e));
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static class CustomParticleFactory implements IParticleFactory<BasicParticleType> {
        private final IAnimatedSprite spriteSet;

        private CustomParticleFactory(IAnimatedSprite spriteSet) {
            this.spriteSet = spriteSet;
        }

        @Override
        public Particle func_199234_a(BasicParticleType typeIn, ClientWorld worldIn, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            return new CustomParticle(worldIn, x, y, z, xSpeed, ySpeed, zSpeed, this.spriteSet);
        }
    }
}
