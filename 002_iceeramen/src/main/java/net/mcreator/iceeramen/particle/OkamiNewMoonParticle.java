package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The new moon shade particle; SimpleJutsuParticles registers it as "okami_new_moon" with its factory.
 */
public class OkamiNewMoonParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
