// Stand-in for Minecraft (host, not rebuilt): net.minecraft.entity.projectile.AbstractArrowEntity, only the members the mod calls.
package net.minecraft.entity.projectile;

import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;

/**
 * Arrow base that keeps damage, knockback and the critical flag in plain fields.
 */
public abstract class AbstractArrowEntity extends ProjectileEntity {
	public enum PickupStatus {
		DISALLOWED, ALLOWED, CREATIVE_ONLY;
	}

	public PickupStatus field_70251_a = PickupStatus.DISALLOWED;
	protected boolean field_70254_i;
	protected int field_184552_b;
	public int field_70249_b;
	private double damage = 2.0D;
	private int knockback;
	private boolean critical, shotFromCrossbow;
	private byte pierceLevel;

	protected AbstractArrowEntity(EntityType<? extends AbstractArrowEntity> type, World world) { super(type, world); }
	protected AbstractArrowEntity(EntityType<? extends AbstractArrowEntity> type, double x, double y, double z, World world) { this(type, world); func_70107_b(x, y, z); }
	protected AbstractArrowEntity(EntityType<? extends AbstractArrowEntity> type, LivingEntity shooter, World world) {
		this(type, shooter.func_226277_ct_(), shooter.func_226280_cw_() - 0.1D, shooter.func_226281_cx_(), world);
		func_212361_a(shooter);
	}

	@Override protected void func_70088_a() {}
	protected abstract ItemStack func_184550_j();
	protected void func_184548_a(LivingEntity living) {}
	/**
	 * Does nothing here; the host damages and knocks back the hit entity.
	 */
	@Override protected void func_213868_a(EntityRayTraceResult result) {}
	/**
	 * Always null here; the host traces entities between the two points.
	 */
	protected EntityRayTraceResult func_213866_a(Vector3d start, Vector3d end) { return null; }
	public void func_70239_b(double damage) { this.damage = damage; }
	public double func_70242_d() { return damage; }
	public void func_70240_a(int knockback) { this.knockback = knockback; }
	public void func_70243_d(boolean critical) { this.critical = critical; }
	public boolean func_70241_g() { return critical; }
	public void func_203045_n(boolean noClip) { this.field_70145_X = noClip; }
}
