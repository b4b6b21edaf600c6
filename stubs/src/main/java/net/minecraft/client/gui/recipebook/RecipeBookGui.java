// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.recipebook.RecipeBookGui, only the members the mod calls.
package net.minecraft.client.gui.recipebook;

/** The recipe book panel: whether it is shown. */
public class RecipeBookGui {
	private boolean visible;

	public boolean func_191878_b() { return visible; }
	public void setVisible(boolean visible) { this.visible = visible; }
}
