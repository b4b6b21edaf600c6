// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.passive.TameableEntity, only the members the mod calls.
package net.minecraft.entity.passive;

import java.util.UUID;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.world.World;

public abstract class TameableEntity extends AnimalEntity {
	private boolean tamed, sitting;
	private UUID owner;

	protected TameableEntity(EntityType<? extends TameableEntity> type, World world) { super(type, world); }
	public void func_70903_f(boolean tamed) { this.tamed = tamed; }
	public UUID func_184753_b() { return owner; }

	public LivingEntity func_70902_q() {
		// Works only on a server world and accepts any living entity, while the host looks up a
		// player by id in any world.
		if (owner == null || !(field_70170_p instanceof net.minecraft.world.server.ServerWorld)) return null;
		net.minecraft.entity.Entity e = ((net.minecraft.world.server.ServerWorld) field_70170_p).func_217461_a(owner);
		return e instanceof LivingEntity ? (LivingEntity) e : null;
	}
	public boolean func_152114_e(LivingEntity entity) { return entity != null && entity.func_110124_au().equals(owner); }
}
