package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The glow at the end of the golden wheel beam particle; SimpleJutsuParticles registers it as "golden_wheel_endpoint_glow" with its factory.
 */
public class GoldenWheelEndpointGlowParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
