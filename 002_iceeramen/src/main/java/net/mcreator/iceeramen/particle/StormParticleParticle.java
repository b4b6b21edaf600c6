package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The storm release spark particle; SimpleJutsuParticles registers it as "storm_particle" with its factory.
 */
public class StormParticleParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
