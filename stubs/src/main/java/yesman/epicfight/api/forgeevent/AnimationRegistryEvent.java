// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.forgeevent.AnimationRegistryEvent, only the members the mod calls.
package yesman.epicfight.api.forgeevent;

import java.util.Map;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus so mods can register animation builders by namespace. */
public class AnimationRegistryEvent extends Event {
	private final Map<String, Runnable> registryMap;

	public AnimationRegistryEvent(Map<String, Runnable> registryMap) { this.registryMap = registryMap; }

	public Map<String, Runnable> getRegistryMap() { return registryMap; }
}
