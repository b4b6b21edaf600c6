/*
 * Registers an arrow-based projectile entity type and defines how it behaves. On hitting an entity
 * or a block, it hands a position and its shooter to IceDragonCastHelper. Each tick it first asks
 * JutsuProjectileLifecycle whether to drop out, then runs the normal arrow update and the helper's
 * per-tick logic. Every constructor sets pickup to DISALLOWED.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class IceDragonProjectiles {
	private IceDragonProjectiles() {
	}

	/**
	 * Built once when the class initialises; the packet constructor passes this field to super, so
	 * client-side spawning depends on it being set.
	 */
	public static final EntityType<IceDragonProjectile> ICE_DRAGON = registerIceDragon();

	private static EntityType<IceDragonProjectile> registerIceDragon() {
		// The double cast turns the builder's raw result into the typed EntityType; the custom
		// client factory rebuilds the entity from Forge's spawn message.
		return (EntityType<IceDragonProjectile>) (EntityType) EntityType.Builder.func_220322_a(IceDragonProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
				.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(IceDragonProjectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_ice_dragon")
				.setRegistryName("projectile_ice_dragon");
	}

	public static class IceDragonProjectile extends AbstractArrowEntity {
		public IceDragonProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(ICE_DRAGON, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public IceDragonProjectile(EntityType<? extends IceDragonProjectile> type, World world) {
			super(type, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public IceDragonProjectile(EntityType<? extends IceDragonProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public IceDragonProjectile(EntityType<? extends IceDragonProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Uses Forge's spawning packet so that clients build the entity through the custom
			// client factory.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			// Returns the shared empty stack because no item backs this projectile.
			return ItemStack.field_190927_a;
		}

		@Override
		protected ItemStack func_184550_j() {
			// Returns the empty stack, matching getItem.
			return ItemStack.field_190927_a;
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			// After the base handling, stores the entity's func_85035_bI value minus one through
			// func_85034_r.
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			super.func_213868_a(entityRayTraceResult);
			// Passes the projectile's own current position rather than the hit point, plus the
			// struck entity and the shooter.
			IceDragonCastHelper.applyEntityImpact(this.field_70170_p, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), entityRayTraceResult.func_216348_a(), this.func_234616_v_());
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			// Uses the hit block's integer coordinates, so a hit at x = 10.7 inside block 10
			// yields x = 10.0.
			double x = blockRayTraceResult.func_216350_a().func_177958_n();
			double y = blockRayTraceResult.func_216350_a().func_177956_o();
			double z = blockRayTraceResult.func_216350_a().func_177952_p();
			IceDragonCastHelper.applyBlockImpact(this.field_70170_p, x, y, z, this.func_234616_v_());
		}

		@Override
		public void func_70071_h_() {
			// Checked before super, so a projectile flagged here skips the arrow update and the
			// helper tick entirely.
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			IceDragonCastHelper.tickProjectile(this);
			// Removes the projectile once field_70254_i is set after the update.
			if (this.field_70254_i)
				this.func_70106_y();
		}
	}
}
