// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.FenceGateBlock, only the members the mod calls.
package net.minecraft.block;

import net.minecraft.state.BooleanProperty;
import net.minecraft.state.StateContainer;

public class FenceGateBlock extends Block {
	public static final BooleanProperty field_176466_a = BooleanProperty.func_177716_a("open");

	public FenceGateBlock(Properties properties) { super(properties); }
	@Override protected void func_206840_a(StateContainer.Builder<Block, BlockState> builder) { builder.func_206894_a(field_176466_a); }
}
