// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.capabilities.entitypatch.EntityPatch, only the members the mod calls.
package yesman.epicfight.world.capabilities.entitypatch;

import net.minecraft.entity.Entity;

/** Epic Fight's per-entity state, attached to its entity as a capability. */
public abstract class EntityPatch<T extends Entity> {
	protected T original;

	/** Binds the patch to its entity. */
	public void onConstructed(T entity) { this.original = entity; }

	public T getOriginal() { return original; }

	public boolean shouldSkipRender() { return false; }
}
