// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.item.ArmorStandEntity, only the members the mod calls.
package net.minecraft.entity.item;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.world.World;

/**
 * Armor stand stub; its type sits here, whereas the game declares it in EntityType.
 */
public class ArmorStandEntity extends LivingEntity {
	public static final EntityType<ArmorStandEntity> TYPE = new EntityType<>(ArmorStandEntity::new, EntityClassification.MISC, EntitySize.func_220314_b(0.5F, 1.975F), "armor_stand");
	private boolean marker, small;

	public ArmorStandEntity(EntityType<? extends ArmorStandEntity> type, World world) { super(type, world); }
	public ArmorStandEntity(World world, double x, double y, double z) { this(TYPE, world); func_70107_b(x, y, z); }
}
