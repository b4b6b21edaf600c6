package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The mud clod particle; SimpleJutsuParticles registers it as "muddy_earth_particles" with its factory.
 */
public class MuddyEarthParticlesParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
