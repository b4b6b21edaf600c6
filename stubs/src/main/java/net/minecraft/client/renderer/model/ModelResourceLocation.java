// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.renderer.model.ModelResourceLocation, only the members the mod calls.
package net.minecraft.client.renderer.model;

import net.minecraft.util.ResourceLocation;

/** A model id: a location plus a variant ("inventory" for item models). */
public class ModelResourceLocation extends ResourceLocation {
	private final String variant;

	public ModelResourceLocation(String id, String variant) {
		super(id);
		this.variant = variant.toLowerCase(java.util.Locale.ROOT);
	}
	public ModelResourceLocation(ResourceLocation id, String variant) { this(id.toString(), variant); }
	public String func_177518_c() { return variant; }
	@Override public boolean equals(Object o) {
		return o instanceof ModelResourceLocation && super.equals(o) && variant.equals(((ModelResourceLocation) o).variant);
	}
	@Override public int hashCode() { return 31 * super.hashCode() + variant.hashCode(); }
	@Override public String toString() { return super.toString() + "#" + variant; }
}
