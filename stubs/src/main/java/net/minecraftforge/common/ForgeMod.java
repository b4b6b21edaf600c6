// Stand-in for Forge (host, not rebuilt): net.minecraftforge.common.ForgeMod, only the members the mod calls.
package net.minecraftforge.common;

import net.minecraft.entity.ai.attributes.Attribute;
import net.minecraft.entity.ai.attributes.RangedAttribute;
import net.minecraft.util.ResourceLocation;
import net.minecraftforge.fml.RegistryObject;

public class ForgeMod {
	public static final RegistryObject<Attribute> SWIM_SPEED = RegistryObject.of(new ResourceLocation("forge", "swim_speed"),
			new RangedAttribute("forge.swimSpeed", 1.0D, 0.0D, 1024.0D));
	public static final RegistryObject<Attribute> ENTITY_GRAVITY = RegistryObject.of(new ResourceLocation("forge", "entity_gravity"),
			new RangedAttribute("forge.entity_gravity", 0.08D, -8.0D, 8.0D));
	/**
	 * This stub builds the attribute at class load; Forge creates it through its deferred
	 * attribute register.
	 */
	public static final RegistryObject<Attribute> REACH_DISTANCE = RegistryObject.of(new ResourceLocation("forge", "reach_distance"),
			new RangedAttribute("generic.reachDistance", 5.0D, 0.0D, 1024.0D));
}
