package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The Chidori spark particle; SimpleJutsuParticles registers it as "chidoriparticles" with its factory.
 */
public class ChidoriparticlesParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
