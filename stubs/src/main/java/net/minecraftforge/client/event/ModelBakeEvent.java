// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.event.ModelBakeEvent, only the members the mod calls.
package net.minecraftforge.client.event;

import java.util.Map;

import net.minecraft.client.renderer.model.IBakedModel;
import net.minecraft.client.renderer.model.ModelManager;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.client.model.ModelLoader;
import net.minecraftforge.eventbus.api.Event;

/** Fired when models are baked; the registry can be changed. */
public class ModelBakeEvent extends Event {
	private final ModelManager modelManager;
	private final Map<ResourceLocation, IBakedModel> modelRegistry;
	private final ModelLoader modelLoader;

	public ModelBakeEvent(ModelManager modelManager, Map<ResourceLocation, IBakedModel> modelRegistry, ModelLoader modelLoader) {
		this.modelManager = modelManager; this.modelRegistry = modelRegistry; this.modelLoader = modelLoader;
	}
	public ModelManager getModelManager() { return modelManager; }
	public Map<ResourceLocation, IBakedModel> getModelRegistry() { return modelRegistry; }
	public ModelLoader getModelLoader() { return modelLoader; }
}
