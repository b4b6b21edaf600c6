package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The shed snake skin flake particle; SimpleJutsuParticles registers it as "snake_shed" with its factory.
 */
public class SnakeShedParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
