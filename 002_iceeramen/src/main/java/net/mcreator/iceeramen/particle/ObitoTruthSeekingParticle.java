package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The truth-seeking ball mote particle; SimpleJutsuParticles registers it as "obito_truth_seeking" with its factory.
 */
public class ObitoTruthSeekingParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
