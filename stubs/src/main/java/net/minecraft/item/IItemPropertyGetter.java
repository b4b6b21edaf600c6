// Stand-in for Minecraft (host, not rebuilt): net.minecraft.item.IItemPropertyGetter, only the members the mod calls.
package net.minecraft.item;

import net.minecraft.client.world.ClientWorld;
import net.minecraft.entity.LivingEntity;

public interface IItemPropertyGetter {
	float call(ItemStack stack, ClientWorld world, LivingEntity entity);
}
