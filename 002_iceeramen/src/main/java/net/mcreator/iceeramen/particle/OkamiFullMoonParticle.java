package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The full moon glint particle; SimpleJutsuParticles registers it as "okami_full_moon" with its factory.
 */
public class OkamiFullMoonParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
