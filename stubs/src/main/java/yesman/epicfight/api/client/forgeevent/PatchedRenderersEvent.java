// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.client.forgeevent.PatchedRenderersEvent, only the members the mod calls.
package yesman.epicfight.api.client.forgeevent;

import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.entity.EntityType;
import net.minecraftforge.eventbus.api.Event;

import yesman.epicfight.client.renderer.patched.entity.PatchedEntityRenderer;

/** Posted on the mod bus while Epic Fight builds its patched renderers. */
@SuppressWarnings("rawtypes")
public class PatchedRenderersEvent extends Event {
	/** Mods add renderer providers by entity type. */
	public static class Add extends PatchedRenderersEvent {
		private final Map<EntityType<?>, Supplier<PatchedEntityRenderer>> entityRendererProvider;

		public Add(Map<EntityType<?>, Supplier<PatchedEntityRenderer>> entityRendererProvider) { this.entityRendererProvider = entityRendererProvider; }

		public void addPatchedEntityRenderer(EntityType<?> entityType, Supplier<PatchedEntityRenderer> provider) {
			entityRendererProvider.put(entityType, provider);
		}
	}

	/** Mods change the renderers built for each entity type. */
	public static class Modify extends PatchedRenderersEvent {
		private final Map<EntityType<?>, PatchedEntityRenderer> renderers;

		public Modify(Map<EntityType<?>, PatchedEntityRenderer> renderers) { this.renderers = renderers; }

		public PatchedEntityRenderer get(EntityType<?> entityType) { return renderers.get(entityType); }
	}
}
