package net.mcreator.iceeramen.particle;

import net.minecraft.particles.BasicParticleType;

/**
 * The impact burst at the end of the golden wheel beam particle; SimpleJutsuParticles registers it as "golden_wheel_endpoint_impact" with its factory.
 */
public class GoldenWheelEndpointImpactParticle {
	public static final BasicParticleType particle = new BasicParticleType(false);
}
