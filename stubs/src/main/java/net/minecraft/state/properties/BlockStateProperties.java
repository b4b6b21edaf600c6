// Stand-in for Minecraft (host, not rebuilt): net.minecraft.state.properties.BlockStateProperties, only the members the mod calls.
package net.minecraft.state.properties;

import net.minecraft.state.DirectionProperty;
import net.minecraft.util.Direction;

public class BlockStateProperties {
	public static final DirectionProperty field_208157_J = DirectionProperty.func_177712_a("facing", Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST);
}
