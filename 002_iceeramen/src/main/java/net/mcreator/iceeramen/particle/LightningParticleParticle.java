package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The lightning spark particle; SimpleJutsuParticles registers it as "lightning_particle" with its factory.
 */
public class LightningParticleParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
