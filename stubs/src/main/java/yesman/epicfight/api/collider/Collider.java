// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.collider.Collider, only the members the mod calls.
package yesman.epicfight.api.collider;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.entity.Entity;

import yesman.epicfight.api.animation.types.AttackAnimation;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** A weapon collider; the stand-in computes no collision, so it selects no entity. */
public class Collider {
	public List<Entity> updateAndSelectCollideEntity(LivingEntityPatch<?> entitypatch, AttackAnimation attackAnimation,
			float prevElapsedTime, float elapsedTime, String jointName, float attackSpeed) {
		return new ArrayList<>();
	}
}
