// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.particle.HitParticleType, only the members the mod calls.
package yesman.epicfight.particle;

/** A hit particle kind (weapons name one); nothing is spawned by the stand-in. */
public class HitParticleType {
}
