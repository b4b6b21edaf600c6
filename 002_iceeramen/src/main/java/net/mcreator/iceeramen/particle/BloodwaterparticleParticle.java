package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The blood water droplet particle; SimpleJutsuParticles registers it as "bloodwaterparticle" with its factory.
 */
public class BloodwaterparticleParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
