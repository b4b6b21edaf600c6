/*
 * Defines the entity types and projectile classes for the two storm jutsu. Both types are built at
 * class load with the same settings: a 0.5 by 0.5 size, tracking range 64, update interval 2,
 * velocity updates on, and a custom client factory. Each projectile is an AbstractArrowEntity that
 * cannot be picked up. It forwards its entity hits, block hits and ticks to StormJutsuCastHelper,
 * calling super first and the helper after, and the helper owns all the storm effects.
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

public final class StormJutsuProjectiles {
	/**
	 * The types are built during static initialisation, so they exist as soon as this class is
	 * first used. The packet constructors below read these fields.
	 */
	public static final EntityType<LaserCircusProjectile> LASER_CIRCUS = registerLaserCircus();
	public static final EntityType<BlackHuntingProjectile> BLACK_HUNTING = registerBlackHunting();

	private StormJutsuProjectiles() {
	}

	private static EntityType<LaserCircusProjectile> registerLaserCircus() {
		// The same string goes to func_206830_a and to setRegistryName.
		return (EntityType) EntityType.Builder.<LaserCircusProjectile>func_220322_a(LaserCircusProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
				.setCustomClientFactory(LaserCircusProjectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_laser_circus")
				.setRegistryName("projectile_laser_circus");
	}

	private static EntityType<BlackHuntingProjectile> registerBlackHunting() {
		return (EntityType) EntityType.Builder.<BlackHuntingProjectile>func_220322_a(BlackHuntingProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
				.setCustomClientFactory(BlackHuntingProjectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_black_hunting")
				.setRegistryName("projectile_black_hunting");
	}

	public static class LaserCircusProjectile extends AbstractArrowEntity {
		/**
		 * This constructor is the one named by setCustomClientFactory. It ignores the packet and
		 * takes its type from the LASER_CIRCUS constant.
		 */
		public LaserCircusProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(LASER_CIRCUS, world);
			// Every constructor sets pickup to DISALLOWED, and the helper sets it again on each
			// tick.
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public LaserCircusProjectile(EntityType<? extends LaserCircusProjectile> type, World world) {
			super(type, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public LaserCircusProjectile(EntityType<? extends LaserCircusProjectile> type, double x, double y, double z,
				World world) {
			super(type, x, y, z, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public LaserCircusProjectile(EntityType<? extends LaserCircusProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Forge's spawning packet lets the client build this entity through the custom client
			// factory.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			// After super's handling, this lowers the hit entity's func_85035_bI count by one.
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			// super runs first, then the helper applies the storm effect, which may call
			// func_70106_y.
			super.func_213868_a(entityRayTraceResult);
			StormJutsuCastHelper.applyLaserEntityImpact(this, entityRayTraceResult.func_216348_a());
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			// The impact point passed on is the exact hit vector from func_216347_e.
			StormJutsuCastHelper.applyLaserBlockImpact(this, blockRayTraceResult.func_216347_e().field_72450_a, blockRayTraceResult.func_216347_e().field_72448_b,
					blockRayTraceResult.func_216347_e().field_72449_c);
		}

		@Override
		public void func_70071_h_() {
			// If the shared lifecycle check removes the projectile, the method returns before
			// super's tick runs.
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			// super's tick runs first, so the helper's trail and lifetime check work on this
			// tick's updated state.
			super.func_70071_h_();
			StormJutsuCastHelper.tickLaserProjectile(this);
			// On the server, once field_70254_i is set the projectile calls func_70106_y, so it
			// does not stay in the world after that point.
			if (!this.field_70170_p.field_72995_K && this.field_70254_i) {
				this.func_70106_y();
			}
		}
	}

	/**
	 * This has the same structure as LaserCircusProjectile, but its hits go to the Black Hunting
	 * impact methods and its ticks to tickBlackHuntingProjectile.
	 */
	public static class BlackHuntingProjectile extends AbstractArrowEntity {
		public BlackHuntingProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(BLACK_HUNTING, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public BlackHuntingProjectile(EntityType<? extends BlackHuntingProjectile> type, World world) {
			super(type, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public BlackHuntingProjectile(EntityType<? extends BlackHuntingProjectile> type, double x, double y, double z,
				World world) {
			super(type, x, y, z, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public BlackHuntingProjectile(EntityType<? extends BlackHuntingProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			super.func_213868_a(entityRayTraceResult);
			// Whether the struck entity is affected depends on the helper's area blast, not on the
			// entity in entityRayTraceResult.
			StormJutsuCastHelper.applyBlackHuntingEntityImpact(this, entityRayTraceResult.func_216348_a());
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			StormJutsuCastHelper.applyBlackHuntingBlockImpact(this, blockRayTraceResult.func_216347_e().field_72450_a,
					blockRayTraceResult.func_216347_e().field_72448_b, blockRayTraceResult.func_216347_e().field_72449_c);
		}

		@Override
		public void func_70071_h_() {
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			super.func_70071_h_();
			StormJutsuCastHelper.tickBlackHuntingProjectile(this);
			if (!this.field_70170_p.field_72995_K && this.field_70254_i) {
				this.func_70106_y();
			}
		}
	}
}
