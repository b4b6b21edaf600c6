// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.BlockItemUseContext, only the members the mod calls.
package net.minecraft.item;

public class BlockItemUseContext extends ItemUseContext {
	public BlockItemUseContext(ItemUseContext context) { super(context.func_195991_k(), context.func_195999_j(), context.func_221531_n(), context.func_195996_i(), context.rayTrace()); }
}
