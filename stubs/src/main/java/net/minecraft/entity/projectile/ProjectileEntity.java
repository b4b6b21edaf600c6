// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.projectile.ProjectileEntity, only the members the mod calls.
package net.minecraft.entity.projectile;

import java.util.UUID;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;

/**
 * A projectile that keeps its owner and the owner's UUID, saving the UUID under Owner.
 */
public abstract class ProjectileEntity extends Entity {
	private UUID ownerId;
	private Entity owner;

	protected ProjectileEntity(EntityType<? extends ProjectileEntity> type, World world) { super(type, world); }

	public void func_212361_a(Entity owner) { this.owner = owner; this.ownerId = owner == null ? null : owner.func_110124_au(); }
	/** The owner; after a load, the server finds it again by its saved UUID. */
	public Entity func_234616_v_() {
		if (owner == null && ownerId != null && field_70170_p instanceof ServerWorld) owner = ((ServerWorld) field_70170_p).func_217461_a(ownerId);
		return owner;
	}
	protected boolean func_230298_a_(Entity target) { return !target.func_175149_v() && target.func_70089_S() && target.func_70067_L(); }
	protected boolean func_234615_h_() { return true; }
	/**
	 * Ignores the inaccuracy; the host adds a random spread scaled by it.
	 */
	public void func_70186_c(double x, double y, double z, float velocity, float inaccuracy) {
		Vector3d motion = new Vector3d(x, y, z).func_72432_b().func_186678_a(velocity);
		func_213317_d(motion);
		float h = (float) Math.sqrt(motion.field_72450_a * motion.field_72450_a + motion.field_72449_c * motion.field_72449_c);
		this.field_70177_z = (float) (Math.atan2(motion.field_72450_a, motion.field_72449_c) * (180.0D / Math.PI));
		this.field_70125_A = (float) (Math.atan2(motion.field_72448_b, h) * (180.0D / Math.PI));
		this.field_70126_B = field_70177_z;
		this.field_70127_C = field_70125_A;
	}
	protected void func_213868_a(EntityRayTraceResult result) {}
	protected void func_230299_a_(BlockRayTraceResult result) {}
	@Override protected void func_213281_b(CompoundNBT compound) { if (ownerId != null) compound.func_186854_a("Owner", ownerId); }
	@Override protected void func_70037_a(CompoundNBT compound) { if (compound.func_186855_b("Owner")) ownerId = compound.func_186857_a("Owner"); }
}
