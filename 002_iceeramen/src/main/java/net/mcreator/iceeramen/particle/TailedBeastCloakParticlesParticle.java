package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The tailed beast cloak chakra particle; SimpleJutsuParticles registers it as "tailed_beast_cloak_particles" with its factory.
 */
public class TailedBeastCloakParticlesParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
