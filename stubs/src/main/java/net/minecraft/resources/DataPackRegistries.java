// Stand-in for Minecraft (host, not rebuilt): net.minecraft.resources.DataPackRegistries, only the members the mod calls.
package net.minecraft.resources;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.item.crafting.RecipeManager;
import net.minecraft.tags.ITagCollectionSupplier;
import net.minecraft.tags.NetworkTagManager;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.TagsUpdatedEvent;

/** The server's data-pack state: its resource manager, tags and recipes. */
public class DataPackRegistries {
	private final IReloadableResourceManager resourceManager;
	private final NetworkTagManager tagManager = new NetworkTagManager();
	private final RecipeManager recipeManager = new RecipeManager();

	/** The game's own reload listeners (tags, then recipes) run first over the packs. */
	public DataPackRegistries(IReloadableResourceManager resourceManager) {
		this.resourceManager = resourceManager;
		resourceManager.func_219534_a(tagManager);
		resourceManager.func_219534_a(recipeManager);
	}

	public IResourceManager func_240970_h_() { return resourceManager; }
	public ITagCollectionSupplier func_244358_d() { return tagManager.func_232923_a_(); }
	public RecipeManager func_240967_e_() { return recipeManager; }

	/**
	 * Loads the data packs of these pack roots (folders holding data/): Forge's AddReloadListenerEvent collects the
	 * mods' reload listeners, then every listener reads the packs. A listener that fails fails the load.
	 */
	public static DataPackRegistries func_240961_a_(List<Path> packRoots) {
		SimpleReloadableResourceManager manager = new SimpleReloadableResourceManager("data", packRoots);
		DataPackRegistries registries = new DataPackRegistries(manager);
		AddReloadListenerEvent event = new AddReloadListenerEvent(registries);
		MinecraftForge.EVENT_BUS.post(event);
		for (IFutureReloadListener listener : event.getListeners())
			manager.func_219534_a(listener);
		manager.reload();
		return registries;
	}

	/** Publishes the loaded tags: the named tags read them, then Forge's TagsUpdatedEvent.CustomTagTypes is posted. */
	public void func_240971_i_() {
		func_244358_d().func_242212_e();
		MinecraftForge.EVENT_BUS.post(new TagsUpdatedEvent.CustomTagTypes(func_244358_d()));
	}
}
