package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The death wolf smoke particle; SimpleJutsuParticles registers it as "death_wolf_particles" with its factory.
 */
public class DeathWolfParticlesParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
