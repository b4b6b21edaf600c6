// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.api.model.Model, only the members the mod calls.
package yesman.epicfight.api.model;

import net.minecraft.util.ResourceLocation;

/** A model location and the armature it is animated with. */
public class Model {
	protected final ResourceLocation location;
	protected Armature armature;

	public Model(ResourceLocation location) { this.location = location; }

	public Armature getArmature() { return armature; }
	public void setArmature(Armature armature) { this.armature = armature; }
}
