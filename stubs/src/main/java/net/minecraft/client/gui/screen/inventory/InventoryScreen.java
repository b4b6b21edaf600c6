// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.inventory.InventoryScreen, only the members the mod calls.
package net.minecraft.client.gui.screen.inventory;

import net.minecraft.client.gui.recipebook.RecipeBookGui;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.inventory.container.PlayerContainer;
import net.minecraft.util.text.TranslationTextComponent;

/** The player's inventory screen. */
public class InventoryScreen extends ContainerScreen<PlayerContainer> {
	private final RecipeBookGui field_192045_A = new RecipeBookGui();

	public InventoryScreen(PlayerEntity player) {
		super(new PlayerContainer(player.field_71071_by, true, player), player.field_71071_by, new TranslationTextComponent("container.crafting"));
	}
	public RecipeBookGui func_194310_f() { return field_192045_A; }
	/** Draws the entity in the inventory frame (drawing does nothing). */
	public static void func_228187_a_(int x, int y, int scale, float mouseX, float mouseY, LivingEntity entity) {}
}
