// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.ItemGroup, only the members the mod calls.
package net.minecraft.item;

public abstract class ItemGroup {
	/**
	 * Each group here shows an empty stack as its icon, where the game's groups show an item such
	 * as bricks.
	 */
	public static final ItemGroup field_78030_b = new ItemGroup("buildingBlocks") { public ItemStack func_78016_d() { return ItemStack.field_190927_a; } };
	public static final ItemGroup field_78031_c = new ItemGroup("decorations") { public ItemStack func_78016_d() { return ItemStack.field_190927_a; } };
	public static final ItemGroup field_78026_f = new ItemGroup("misc") { public ItemStack func_78016_d() { return ItemStack.field_190927_a; } };
	public static final ItemGroup field_78037_j = new ItemGroup("combat") { public ItemStack func_78016_d() { return ItemStack.field_190927_a; } };
	public static final ItemGroup field_78039_h = new ItemGroup("food") { public ItemStack func_78016_d() { return ItemStack.field_190927_a; } };

	private final String label;

	public ItemGroup(String label) { this.label = label; }
	public abstract ItemStack func_78016_d();
	private String backgroundImageName = "items.png";
	public ItemGroup func_78025_a(String name) { this.backgroundImageName = name; return this; }
}
