// Stand-in for Forge's client API (host, not rebuilt): net.minecraftforge.client.model.ModelLoader, only the members the mod calls.
package net.minecraftforge.client.model;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.util.ResourceLocation;

/** Records the extra models asked to be loaded. */
public class ModelLoader {
	private static final Set<ResourceLocation> SPECIAL_MODELS = new LinkedHashSet<>();

	public static synchronized void addSpecialModel(ResourceLocation location) { SPECIAL_MODELS.add(location); }
	public static synchronized Set<ResourceLocation> specialModels() { return new LinkedHashSet<>(SPECIAL_MODELS); }
}
