package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The phoenix flower impact flame particle; SimpleJutsuParticles registers it as "phoenix_flower_impact" with its factory.
 */
public class PhoenixFlowerImpactParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
