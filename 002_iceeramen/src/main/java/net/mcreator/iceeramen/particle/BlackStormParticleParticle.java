package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The black storm crackle particle; SimpleJutsuParticles registers it as "black_storm_particle" with its factory.
 */
public class BlackStormParticleParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
