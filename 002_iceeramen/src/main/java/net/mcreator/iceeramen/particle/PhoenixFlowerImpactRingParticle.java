package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The phoenix flower impact ring particle; SimpleJutsuParticles registers it as "phoenix_flower_impact_ring" with its factory.
 */
public class PhoenixFlowerImpactRingParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
