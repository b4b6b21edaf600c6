package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The portal mote particle; SimpleJutsuParticles registers it as "otsutsuki_portal" with its factory.
 */
public class OtsutsukiPortalParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
