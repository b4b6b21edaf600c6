// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.capabilities.entitypatch.MobPatch, only the members the mod calls.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;

/** The patch of a mob; its target is the mob's attack target. */
public abstract class MobPatch<T extends MobEntity> extends LivingEntityPatch<T> {
	@Override
	public LivingEntity getTarget() { return original.func_70638_az(); }
}
