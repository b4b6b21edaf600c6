package net.mcreator.iceeramen.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleManager;
import net.minecraft.client.world.ClientWorld;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.event.ParticleFactoryRegisterEvent;
import net.minecraftforge.registries.ForgeRegistries;

class SimpleJutsuParticlesTest {
	@Test
	void theStartRegistersEachTypeUnderItsName() throws Exception {
		LaunchedMod.launcher();
		assertSame(IceParticleParticle.particle, ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("iceeramen", "ice_particle")));
		assertSame(SnakeShedParticle.particle, ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("iceeramen", "snake_shed")));
		assertSame(AmaterasuFlameParticle.particle, ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("iceeramen", "amaterasu_flame")));
	}

	@Test
	void aSpawnedParticleLivesItsLifetimeThenLeavesTheManager() {
		ParticleManager particles = Minecraft.func_71410_x().field_71452_i;
		SimpleJutsuParticles.registerParticles(new ParticleFactoryRegisterEvent());
		assertTrue(particles.factories().containsKey(TailedBeastCloakParticlesParticle.particle));
		particles.func_215228_a(new ClientWorld());
		// Ice lives 20 ticks plus up to a quarter more.
		Particle ice = particles.func_199280_a(IceParticleParticle.particle, 0.0D, 64.0D, 0.0D, 0.1D, 0.0D, 0.0D);
		int ticks = 0;
		while (particles.particles().contains(ice) && ticks < 100) {
			particles.func_78868_a();
			ticks++;
		}
		assertTrue(ticks > 20 && ticks <= 27, "lived " + ticks);
		assertEquals(0, particles.particles().size());
	}
}
