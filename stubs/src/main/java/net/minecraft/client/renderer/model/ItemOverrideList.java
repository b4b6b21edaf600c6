// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.model.ItemOverrideList, only the members the mod calls.
package net.minecraft.client.renderer.model;

public class ItemOverrideList {
	public static final ItemOverrideList field_188022_a = new ItemOverrideList();
}
