// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.fml.client.registry.RenderingRegistry, only the members the mod calls.
package net.minecraftforge.fml.client.registry;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.entity.EntityRendererManager;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;

/** Records the renderer factory given for each entity type; loadEntityRenderers makes them into a manager. */
public class RenderingRegistry {
	private static final Map<EntityType<?>, IRenderFactory<?>> FACTORIES = new LinkedHashMap<>();

	public static synchronized <T extends Entity> void registerEntityRenderingHandler(EntityType<T> type, IRenderFactory<? super T> factory) {
		FACTORIES.put(type, factory);
	}
	/** The factories registered so far, by entity type. */
	public static synchronized Map<EntityType<?>, IRenderFactory<?>> factories() { return new LinkedHashMap<>(FACTORIES); }
	/** Makes a renderer with each factory and registers it in the manager. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static synchronized void loadEntityRenderers(EntityRendererManager manager) {
		for (Map.Entry<EntityType<?>, IRenderFactory<?>> e : FACTORIES.entrySet())
			manager.register((EntityType) e.getKey(), e.getValue().createRenderFor(manager));
	}
}
