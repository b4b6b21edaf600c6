/*
 * Interface with one method through which an implementer returns a Vector3d anchor.
 */
package net.mcreator.iceeramen.particle;

import net.minecraft.util.math.vector.Vector3d;

public interface ParticleTranslationAnchor {

	Vector3d getParticleTranslationAnchor();

}
