/*
 * Registers the Ash Pile Burning projectile type and defines its entity, an arrow-based
 * projectile. It sends its own spawn packet, has no item form, and hands its per-tick logic to the
 * cast helper. It can also be relocated by a Kamui rift while it is young and airborne.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class AshPileBurningProjectiles {
	/**
	 * Built while the class initializes, so the helper's null check only reports a type that
	 * failed to be created.
	 */
	public static final EntityType<AshPileBurningProjectile> ASH_PILE_BURNING = register();
	private AshPileBurningProjectiles() {}
	/**
	 * The type is MISC-classified, tracked up to 64 blocks, updates every 3 ticks with velocity
	 * updates, and is 0.5 by 0.5. The custom client factory builds client instances from the spawn
	 * packet.
	 */
	private static EntityType<AshPileBurningProjectile> register() { return (EntityType<AshPileBurningProjectile>) (Object) EntityType.Builder.<AshPileBurningProjectile>func_220322_a(AshPileBurningProjectile::new,EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(AshPileBurningProjectile::new).func_220321_a(0.5f,0.5f).func_206830_a("projectile_ash_pile_burning").setRegistryName("projectile_ash_pile_burning"); }
	public static class AshPileBurningProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable {
		/**
		 * Reads nothing from the packet and always uses the registered type.
		 */
		public AshPileBurningProjectile(FMLPlayMessages.SpawnEntity packet, World world) { super(ASH_PILE_BURNING,world); }
		public AshPileBurningProjectile(EntityType<? extends AshPileBurningProjectile> type, World world) { super((EntityType) type,world); }
		public AshPileBurningProjectile(EntityType<? extends AshPileBurningProjectile> type, double x, double y, double z, World world) { super((EntityType) type,x,y,z,world); }
		public AshPileBurningProjectile(EntityType<? extends AshPileBurningProjectile> type, LivingEntity entity, World world) { super((EntityType) type,entity,world); }
		/**
		 * Uses the Forge spawn packet so that the custom client factory builds the entity on the
		 * client.
		 */
		public IPacket<?> func_213297_N() { return NetworkHooks.getEntitySpawningPacket(this); }
		@OnlyIn(Dist.CLIENT) public ItemStack getItem() { return ItemStack.field_190927_a; }
		/**
		 * An empty stack means a pickup, if ever allowed, would give nothing.
		 */
		protected ItemStack func_184550_j() { return ItemStack.field_190927_a; }
		/**
		 * After the normal hit handling, lowers the struck entity's stuck-arrow count by one.
		 */
		@Override protected void func_184548_a(LivingEntity entity) { super.func_184548_a(entity); entity.func_85034_r(entity.func_85035_bI() - 1); }
		/**
		 * A rift can take it only while it is not removed, not stuck in a block, and younger than
		 * 40 ticks, which is the explosion tick.
		 */
		@Override public boolean isKamuiRiftable() { return !this.field_70128_L && !this.field_70254_i && this.field_70173_aa < 40; }
		/**
		 * Resets the age to zero, so the explosion and the lifetime start over. For example,
		 * relocated at age 25, it explodes 40 ticks later instead of 15.
		 */
		@Override public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) { if (this.field_70254_i || this.field_70173_aa >= 40) return false; this.field_70173_aa = 0; this.func_213317_d(direction.func_186678_a(speed)); return true; }
		/**
		 * An invalid projectile is removed before the vanilla tick. The cast helper runs after the
		 * vanilla tick, so it sees the updated age.
		 */
		@Override public void func_70071_h_() { if (JutsuProjectileLifecycle.removeIfInvalid(this)) return; super.func_70071_h_(); AshPileBurningCastHelper.tickProjectile(this); }
	}
}
