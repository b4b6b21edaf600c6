/*
 * Registers a parameterless particle type as wind_cut_arc and, on the client, a factory that
 * builds a short, bright arc sprite. Spawn speed decides its size. After each superclass update
 * the particle spins, slows, widens, fades in then out along a smoothstep curve, and picks its
 * sprite frame from how far through its life it is.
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
public class WindCutArcParticle {

    public static final BasicParticleType particle = new BasicParticleType(false);
    private static final float MAX_ALPHA = 0.82F;

    @SubscribeEvent
    public static void registerParticleType(RegistryEvent.Register<ParticleType<?>> event) {
        event.getRegistry().register(particle.setRegistryName("wind_cut_arc"));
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

            double speed = Math.sqrt(vx * vx + vy * vy + vz * vz);
            // Size is 0.34, plus a random [0, 0.26), plus a speed bonus capped at 0.56. Speed 0.2
            // adds 0.28, and any speed from 0.4 up adds the full 0.56, so sizes range from 0.34 to
            // just under 1.16.
            this.baseScale = 0.34F + this.field_187136_p.nextFloat() * 0.26F + (float) Math.min(0.56D, speed * 1.4D);
            this.field_70544_f = this.baseScale;
            // Lifetime is 7 to 11 ticks.
            this.field_70547_e = 7 + this.field_187136_p.nextInt(5);
            this.field_70545_g = 0.0F;
            this.field_190017_n = false;
            this.field_187129_i = vx;
            this.field_187130_j = vy;
            this.field_187131_k = vz;
            this.field_190014_F = this.field_187136_p.nextFloat() * ((float) Math.PI * 2.0F);
            // Spins up to ±0.17 radians per tick, far faster than the smoke.
            this.rotSpeed = (this.field_187136_p.nextFloat() - 0.5F) * 0.34F;
            this.func_70538_b(0.94F + this.field_187136_p.nextFloat() * 0.06F, 0.99F, 1.0F);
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
            // Smoothstep of life: 0 at the start, 0.5 at life 0.5 and 1 at the end, with flat
            // ends.
            float smooth = life * life * (3.0F - 2.0F * life);
            float fade = 1.0F - smooth;
            // pop ramps linearly from 0 to 1 over the first 14% of life, e.g. life 0.07 gives 0.5.
            // Alpha, 0.82 × pop × fade, therefore rises fast and then eases out.
            float pop = MathHelper.func_76131_a(life / 0.14F, 0.0F, 1.0F);

            this.field_190015_G = this.field_190014_F;
            this.field_190014_F += this.rotSpeed;
            this.field_187129_i *= 0.84D;
            this.field_187130_j *= 0.86D;
            this.field_187131_k *= 0.84D;

            // Width goes from 0.70 to 1.42 times baseScale as smooth goes from 0 to 1.
            this.field_70544_f = this.baseScale * (0.70F + smooth * 0.72F);
            this.func_82338_g(MathHelper.func_76131_a(MAX_ALPHA * pop * fade, 0.0F, 1.0F));
            // The frame follows the counter against the lifetime, so the arc animation plays once
            // per life.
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
