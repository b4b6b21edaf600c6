// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.utils.ExtendedDamageSource, only the members the mod calls.
package yesman.epicfight.api.utils;

import net.minecraft.entity.Entity;

/** Epic Fight's extra damage-source data (implemented by its DamageSource subclass). */
public interface ExtendedDamageSource {
	boolean isBasicAttack();

	Entity getOwner();

	enum StunType {
		NONE, SHORT, LONG, HOLD, KNOCKDOWN, FALL
	}
}
