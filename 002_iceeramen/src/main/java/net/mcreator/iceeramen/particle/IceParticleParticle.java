package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The ice shard particle; SimpleJutsuParticles registers it as "ice_particle" with its factory.
 */
public class IceParticleParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
