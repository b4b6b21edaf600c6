// Stand-in for Minecraft (host, not rebuilt): net.minecraft.block.DispenserBlock, only the members the mod calls.
package net.minecraft.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.dispenser.IDispenseItemBehavior;
import net.minecraft.item.Item;
import net.minecraft.state.DirectionProperty;
import net.minecraft.util.Direction;
import net.minecraft.util.IItemProvider;

/**
 * Unlike the host's, its states carry no facing or triggered property.
 */
public class DispenserBlock extends Block {
	public static final DirectionProperty field_176441_a = DirectionProperty.func_177712_a("facing", Direction.values());
	private static final Map<Item, IDispenseItemBehavior> BEHAVIORS = new HashMap<>();

	public DispenserBlock(Properties properties) { super(properties); }
	public static void func_199774_a(IItemProvider item, IDispenseItemBehavior behavior) { BEHAVIORS.put(item.func_199767_j(), behavior); }
}
