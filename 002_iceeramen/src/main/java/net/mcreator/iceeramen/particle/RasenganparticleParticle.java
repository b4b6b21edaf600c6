package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The Rasengan wisp particle; SimpleJutsuParticles registers it as "rasenganparticle" with its factory.
 */
public class RasenganparticleParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
