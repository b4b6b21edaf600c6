// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.EditBookScreen, only the members the mod calls.
package net.minecraft.client.gui.screen;

import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.Hand;
import net.minecraft.util.text.StringTextComponent;

/** Edits a writable book held in a hand. */
public class EditBookScreen extends Screen {
	private final PlayerEntity field_146468_g;
	private final ItemStack field_146474_h;
	private final Hand field_212343_g;

	public EditBookScreen(PlayerEntity player, ItemStack book, Hand hand) { super(new StringTextComponent("")); this.field_146468_g = player; this.field_146474_h = book; this.field_212343_g = hand; }
}
