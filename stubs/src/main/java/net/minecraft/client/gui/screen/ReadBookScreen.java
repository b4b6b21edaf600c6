// Stand-in for Minecraft's client (host, not rebuilt): net.minecraft.client.gui.screen.ReadBookScreen, only the members the mod calls.
package net.minecraft.client.gui.screen;

import net.minecraft.item.ItemStack;
import net.minecraft.util.text.StringTextComponent;

/** Shows a book's pages. */
public class ReadBookScreen extends Screen {
	private final IBookInfo field_214167_b;

	public ReadBookScreen(IBookInfo book) { super(new StringTextComponent("")); this.field_214167_b = book; }
	public IBookInfo book() { return field_214167_b; }

	public interface IBookInfo {
		int func_216918_a();
	}

	/** A written book item as a book. */
	public static class WrittenBookInfo implements IBookInfo {
		private final ItemStack stack;

		public WrittenBookInfo(ItemStack stack) { this.stack = stack; }
		public ItemStack stack() { return stack; }
		@Override public int func_216918_a() { return 1; }
	}
}
