// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.forgeevent.EntityPatchRegistryEvent, only the members the mod calls.
package yesman.epicfight.api.forgeevent;

import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;

import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;

/** Posted on the mod bus so mods can map entity types to patch providers. */
public class EntityPatchRegistryEvent extends Event {
	private final Map<EntityType<?>, Function<Entity, Supplier<EntityPatch<?>>>> typeEntry;

	public EntityPatchRegistryEvent(Map<EntityType<?>, Function<Entity, Supplier<EntityPatch<?>>>> typeEntry) { this.typeEntry = typeEntry; }

	public Map<EntityType<?>, Function<Entity, Supplier<EntityPatch<?>>>> getTypeEntry() { return typeEntry; }
}
