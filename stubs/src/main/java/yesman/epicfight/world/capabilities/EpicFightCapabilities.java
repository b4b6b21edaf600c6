// Stand-in for the Epic Fight mod (host, not rebuilt): yesman.epicfight.world.capabilities.EpicFightCapabilities, only the members the mod calls.
package yesman.epicfight.world.capabilities;

import net.minecraft.item.ItemStack;
import net.minecraftforge.common.capabilities.Capability;

import yesman.epicfight.world.capabilities.entitypatch.EntityPatch;
import yesman.epicfight.world.capabilities.item.CapabilityItem;

/** The capability keys; like Forge's injected capabilities they stay null until a loader injects them. */
@SuppressWarnings("rawtypes")
public class EpicFightCapabilities {
	public static Capability<EntityPatch> CAPABILITY_ENTITY = null;
	public static Capability<CapabilityItem> CAPABILITY_ITEM = null;

	/** The item capability of a stack; the stand-in registers none, so every stack has CapabilityItem.EMPTY. */
	public static CapabilityItem getItemStackCapability(ItemStack stack) { return CapabilityItem.EMPTY; }
}
