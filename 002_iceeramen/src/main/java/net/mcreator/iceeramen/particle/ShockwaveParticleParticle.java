package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The shockwave puff particle; SimpleJutsuParticles registers it as "shockwave_particle" with its factory.
 */
public class ShockwaveParticleParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
