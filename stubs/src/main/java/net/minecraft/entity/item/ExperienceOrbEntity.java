// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.item.ExperienceOrbEntity, only the members the mod calls.
package net.minecraft.entity.item;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntitySize;
import net.minecraft.entity.EntityType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.world.World;

public class ExperienceOrbEntity extends Entity {
	public static final EntityType<ExperienceOrbEntity> TYPE = new EntityType<>(ExperienceOrbEntity::new, EntityClassification.MISC, EntitySize.func_220314_b(0.5F, 0.5F), "experience_orb");
	public int field_70530_e;

	public ExperienceOrbEntity(EntityType<? extends ExperienceOrbEntity> type, World world) { super(type, world); }
	public ExperienceOrbEntity(World world, double x, double y, double z, int value) { this(TYPE, world); func_70107_b(x, y, z); this.field_70530_e = value; }
	@Override protected void func_70088_a() {}
	@Override protected void func_70037_a(CompoundNBT compound) {}
	@Override protected void func_213281_b(CompoundNBT compound) {}
	/**
	 * Returns no spawn packet, where the host returns one that carries the orb's position and
	 * value to clients.
	 */
	@Override public IPacket<?> func_213297_N() { return null; }
}
