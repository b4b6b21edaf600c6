/*
 * Checks that once the mod has started, each of the three particle classes' static particle field
 * is the same object the Forge particle registry holds under its iceeramen name.
 */
package net.mcreator.iceeramen.particle;

import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

import net.mcreator.iceeramen.LaunchedMod;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

class SimpleJutsuParticlesTest {
	@Test
	void theStartRegistersEachTypeUnderItsName() throws Exception {
		// The call is made only for its side effect of starting the mod, which fills the registry.
		LaunchedMod.launcher();
		assertSame(IceParticleParticle.particle, ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("iceeramen", "ice_particle")));
		assertSame(SnakeShedParticle.particle, ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("iceeramen", "snake_shed")));
		assertSame(AmaterasuFlameParticle.particle, ForgeRegistries.PARTICLE_TYPES.getValue(new ResourceLocation("iceeramen", "amaterasu_flame")));
	}
}
