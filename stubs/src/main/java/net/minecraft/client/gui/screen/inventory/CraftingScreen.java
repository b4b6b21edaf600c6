// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.inventory.CraftingScreen, only the members the mod calls.
package net.minecraft.client.gui.screen.inventory;

import net.minecraft.client.gui.recipebook.RecipeBookGui;
import net.minecraft.entity.player.PlayerInventory;
import net.minecraft.inventory.container.WorkbenchContainer;
import net.minecraft.util.text.ITextComponent;

/** The crafting table screen. */
public class CraftingScreen extends ContainerScreen<WorkbenchContainer> {
	private final RecipeBookGui field_192050_A = new RecipeBookGui();

	public CraftingScreen(WorkbenchContainer container, PlayerInventory inventory, ITextComponent title) { super(container, inventory, title); }
	public RecipeBookGui func_194310_f() { return field_192050_A; }
}
