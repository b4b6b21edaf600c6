/*
 * Keeps one tuning row per particle type in ENTRIES and drives both Forge registrations from it.
 * During particle-type registration every row's type gets its name. On the client, every row gets
 * a factory that builds a PlainParticle bound to that row. A new plain particle therefore needs a
 * holder class and one ENTRIES row. PlainParticle reads its row when spawned and again on every
 * tick.
 */
package net.mcreator.iceeramen.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.IAnimatedSprite;
import net.minecraft.client.particle.IParticleRenderType;
import net.minecraft.client.particle.SpriteTexturedParticle;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.particles.BasicParticleType;
import net.minecraft.particles.ParticleType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.event.RegistryEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registers the plain sprite particles, one type per holder class, and on the client a factory for
 * each: the particle keeps its spawn speed (damped), falls by its gravity, plays its sprite frames
 * over its life and fades and shrinks towards the end.
 */
@Mod.EventBusSubscriber(bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SimpleJutsuParticles {
	/** Per type: registry name, lifetime in ticks, size, gravity, full-bright, colour. */
	private static final Entry[] ENTRIES = {
			new Entry(BlackStormParticleParticle.particle, "black_storm_particle", 12, 0.25F, 0.0F, true, 0x2A1838),
			new Entry(BloodwaterparticleParticle.particle, "bloodwaterparticle", 20, 0.2F, 0.06F, false, 0xA01010),
			new Entry(ChidoriparticlesParticle.particle, "chidoriparticles", 8, 0.2F, 0.0F, true, 0xBFE4FF),
			new Entry(DeathWolfParticlesParticle.particle, "death_wolf_particles", 20, 0.3F, -0.01F, false, 0x3A3A44),
			new Entry(GoldenWheelEndpointGlowParticle.particle, "golden_wheel_endpoint_glow", 10, 0.5F, 0.0F, true, 0xFFD45A),
			new Entry(GoldenWheelEndpointImpactParticle.particle, "golden_wheel_endpoint_impact", 14, 0.4F, 0.0F, true, 0xFFC23A),
			new Entry(IceParticleParticle.particle, "ice_particle", 20, 0.2F, 0.04F, false, 0xCFF4FF),
			new Entry(LavarepalceparticleParticle.particle, "lavarepalceparticle", 20, 0.25F, 0.02F, true, 0xFF7A1A),
			new Entry(LightningParticleParticle.particle, "lightning_particle", 6, 0.2F, 0.0F, true, 0xE8F0FF),
			new Entry(MuddyEarthParticlesParticle.particle, "muddy_earth_particles", 20, 0.25F, 0.05F, false, 0x5A4028),
			new Entry(ObitoTruthSeekingParticle.particle, "obito_truth_seeking", 16, 0.3F, 0.0F, false, 0x101014),
			new Entry(OkamiFullMoonParticle.particle, "okami_full_moon", 20, 0.25F, 0.0F, true, 0xFFF2C0),
			new Entry(OkamiNewMoonParticle.particle, "okami_new_moon", 20, 0.25F, 0.0F, false, 0x1C2240),
			new Entry(OtsutsukiPortalParticle.particle, "otsutsuki_portal", 24, 0.3F, 0.0F, true, 0x9A5CFF),
			new Entry(PhoenixFlowerImpactParticle.particle, "phoenix_flower_impact", 10, 0.35F, -0.01F, true, 0xFF8A2A),
			new Entry(PhoenixFlowerImpactRingParticle.particle, "phoenix_flower_impact_ring", 8, 0.8F, 0.0F, true, 0xFFB040),
			new Entry(RasenganparticleParticle.particle, "rasenganparticle", 12, 0.25F, 0.0F, true, 0x8CCBFF),
			new Entry(ShockwaveParticleParticle.particle, "shockwave_particle", 8, 0.8F, 0.0F, false, 0xF0F0F0),
			new Entry(SnakeShedParticle.particle, "snake_shed", 24, 0.2F, 0.02F, false, 0xB8C8A0),
			new Entry(StormParticleParticle.particle, "storm_particle", 12, 0.25F, 0.0F, true, 0x9AD8FF),
			new Entry(TailedBeastCloakParticlesParticle.particle, "tailed_beast_cloak_particles", 14, 0.3F, -0.01F, true, 0xFF4A1A)};

	private SimpleJutsuParticles() {
	}

	@SubscribeEvent
	public static void registerParticleTypes(RegistryEvent.Register<ParticleType<?>> event) {
		// Names the shared static type held by each holder class; a holder missing from ENTRIES is
		// not registered by this loop.
		for (Entry entry : ENTRIES)
			event.getRegistry().register(entry.type.setRegistryName(entry.name));
	}

	@OnlyIn(Dist.CLIENT)
	@SubscribeEvent
	public static void registerParticles(ParticleFactoryRegisterEvent event) {
		// The lambda captures this loop's entry, so each type's factory builds particles from its
		// own row; sprites is the animated sprite set the engine supplies for that type.
		for (Entry entry : ENTRIES)
			Minecraft.func_71410_x().field_71452_i.func_215234_a(entry.type,
					sprites -> (type, world, x, y, z, vx, vy, vz) -> new PlainParticle(world, x, y, z, vx, vy, vz, sprites, entry));
	}

	/**
	 * Immutable tuning row. rgb is packed 0xRRGGBB, and gravity scales the base particle's
	 * downward pull, so a negative value such as death_wolf_particles' -0.01 makes it drift
	 * upward.
	 */
	private static final class Entry {
		final BasicParticleType type;
		final String name;
		final int lifetime;
		final float size;
		final float gravity;
		final boolean fullBright;
		final int rgb;

		Entry(BasicParticleType type, String name, int lifetime, float size, float gravity, boolean fullBright, int rgb) {
			this.type = type;
			this.name = name;
			this.lifetime = lifetime;
			this.size = size;
			this.gravity = gravity;
			this.fullBright = fullBright;
			this.rgb = rgb;
		}
	}

	@OnlyIn(Dist.CLIENT)
	private static final class PlainParticle extends SpriteTexturedParticle {
		private final IAnimatedSprite sprites;
		private final Entry entry;

		private PlainParticle(ClientWorld world, double x, double y, double z, double vx, double vy, double vz, IAnimatedSprite sprites, Entry entry) {
			super(world, x, y, z);
			this.sprites = sprites;
			this.entry = entry;
			// Lifetime varies by up to a quarter more, size by up to a fifth.
			this.field_70547_e = entry.lifetime + this.field_187136_p.nextInt(Math.max(1, entry.lifetime / 4 + 1));
			// Example: size 0.25 gives 0.25 up to just under 0.3.
			this.field_70544_f = entry.size * (1.0F + this.field_187136_p.nextFloat() * 0.2F);
			this.field_70545_g = entry.gravity;
			// The position-only base constructor is used, so the spawn velocity is copied in here
			// unchanged.
			this.field_187129_i = vx;
			this.field_187130_j = vy;
			this.field_187131_k = vz;
			// Splits the packed colour into channel fractions; 0xFF7A1A gives red 1.0, green
			// 122/255 ≈ 0.48 and blue 26/255 ≈ 0.10.
			this.func_70538_b((entry.rgb >> 16 & 0xFF) / 255.0F, (entry.rgb >> 8 & 0xFF) / 255.0F, (entry.rgb & 0xFF) / 255.0F);
			this.func_217568_a(sprites);
		}

		@Override
		public int func_189214_a(float partialTick) {
			// 0xF000F0 is the packed maximum block and sky light, so full-bright particles ignore
			// the light at their position.
			return this.entry.fullBright ? 0xF000F0 : super.func_189214_a(partialTick);
		}

		@Override
		public IParticleRenderType func_217558_b() {
			// Translucent sheet, so the alpha lowered by the tick fade actually shows.
			return IParticleRenderType.field_217603_c;
		}

		@Override
		public void func_189213_a() {
			super.func_189213_a();
			// The base tick ages and moves the particle and expires it at the end of its life; an
			// expired particle skips the fade.
			if (this.field_187133_m)
				return;
			// Full strength for the first half of life, then a linear fade and shrink to a third.
			float life = (float) this.field_70546_d / (float) this.field_70547_e;
			float fade = life < 0.5F ? 1.0F : Math.max(0.0F, (1.0F - life) * 2.0F);
			this.func_82338_g(fade);
			this.field_70544_f = this.entry.size * (0.33F + 0.67F * fade);
			// Picks the sprite frame that matches the new age.
			this.func_217568_a(this.sprites);
		}
	}
}
