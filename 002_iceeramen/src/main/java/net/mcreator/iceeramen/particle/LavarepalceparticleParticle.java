package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The lava ember particle; SimpleJutsuParticles registers it as "lavarepalceparticle" with its factory.
 */
public class LavarepalceparticleParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
