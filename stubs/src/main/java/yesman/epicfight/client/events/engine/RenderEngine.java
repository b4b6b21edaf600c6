// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.client.events.engine.RenderEngine, only the members the mod calls.
package yesman.epicfight.client.events.engine;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.item.Item;
import net.minecraftforge.client.event.EntityViewRenderEvent;

import yesman.epicfight.client.renderer.FirstPersonRenderer;
import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;
import yesman.epicfight.client.renderer.patched.item.RenderItemBase;

/** Holds the patched renderer providers by entity type, the renderers made from them, and the item renderers. */
@SuppressWarnings("rawtypes")
public class RenderEngine {
	private final Map<EntityType<?>, Supplier<PatchedEntityRenderer>> entityRendererProvider = new HashMap<>();
	private final Map<EntityType<?>, PatchedEntityRenderer> entityRendererCache = new HashMap<>();
	private final Map<Item, RenderItemBase> itemRendererMapByInstance = new HashMap<>();
	private final RenderItemBase basicRenderer = new RenderItemBase();
	private final FirstPersonRenderer firstPersonRenderer = new FirstPersonRenderer();

	/** True when a provider exists for the entity's type; the renderer is made (once) from it. */
	public boolean hasRendererFor(Entity entity) {
		return getEntityRenderer(entity) != null;
	}

	public PatchedEntityRenderer getEntityRenderer(Entity entity) {
		EntityType<?> type = entity.func_200600_R();
		PatchedEntityRenderer renderer = entityRendererCache.get(type);
		if (renderer == null && entityRendererProvider.containsKey(type)) {
			renderer = entityRendererProvider.get(type).get();
			entityRendererCache.put(type, renderer);
		}
		return renderer;
	}

	/** The item's renderer, or the basic one. */
	public RenderItemBase getItemRenderer(Item item) { return itemRendererMapByInstance.getOrDefault(item, basicRenderer); }

	public FirstPersonRenderer getFirstPersonRenderer() { return firstPersonRenderer; }

	/** Moves the third-person camera for Epic Fight's view; the stand-in leaves the camera as it is. */
	public void correctCamera(EntityViewRenderEvent.CameraSetup event, float partialTicks) {}
}
