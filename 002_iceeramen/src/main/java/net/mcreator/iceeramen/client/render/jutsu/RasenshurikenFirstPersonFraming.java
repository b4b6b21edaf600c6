/*
 * Gives the first-person offset while the effect is held: pulled down and back fully in phase 0,
 * easing out through phase 1, and zero in later phases, all scaled by the pose weight.
 */
package net.mcreator.iceeramen.client.render.jutsu;

import net.mcreator.iceeramen.systems.jutsu.RasenshurikenController;
import net.mcreator.iceeramen.systems.jutsu.RasenshurikenPoseMath;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.math.vector.Vector3d;

public final class RasenshurikenFirstPersonFraming {
	private RasenshurikenFirstPersonFraming() {
	}

	public static Vector3d offset(int phase, float age) {
		// In phase 1 the argument to smooth goes from 0 at age 10 to 1 at age 35.
		double pull = phase == 0 ? 1.0 : phase == 1 ? 1.0 - RasenshurikenPoseMath.smooth((age - 10.0F) / 25.0) : 0.0;
		return new Vector3d(0.0, -0.08 * pull, -0.45 * pull);
	}

	public static Vector3d offset(LivingEntity owner, float partial) {
		RasenshurikenController effect = RasenshurikenController.findHeld(owner);
		if (effect == null) {
			// Returns the shared zero-vector constant when the owner holds no effect.
			return Vector3d.field_186680_a;
		}
		// Passing an infinite recovery age to weight asks for the weight with no recovery under
		// way.
		return offset(effect.phase(), effect.age(partial))
				.func_186678_a(RasenshurikenPoseMath.weight(effect.phase(), effect.age(partial),
						Float.POSITIVE_INFINITY));
	}
}
