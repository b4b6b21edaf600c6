/*
 * Defines two projectile entity types for storm release jutsu, along with the arrow-based classes
 * they spawn. Each type is built once at class load, and its client factory is the packet
 * constructor, which pairs with the Forge spawning packet returned by func_213297_N. On an entity
 * hit, each projectile first asks YamatoWoodClonePassiveSystem whether the hit is intercepted. It
 * runs the superclass hit only when no control attempt is consumed, and stops on BLOCKED or
 * DEFENDED. Otherwise it hands the impact to StormJutsuCastHelper, and block hits and ticks are
 * also forwarded to that helper once the superclass has run.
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
	 * Built during static initialisation, so the packet constructor below, which reads this field,
	 * finds a built type whenever it runs.
	 */
	public static final EntityType<LaserCircusProjectile> LASER_CIRCUS = registerLaserCircus();
	public static final EntityType<BlackHuntingProjectile> BLACK_HUNTING = registerBlackHunting();

	private StormJutsuProjectiles() {
	}

	@SuppressWarnings("unchecked")
	private static EntityType<LaserCircusProjectile> registerLaserCircus() {
		// The builder result is cast to the concrete type, and the id given to func_206830_a
		// matches the registry name. setCustomClientFactory routes client-side creation through
		// the packet constructor, so clients build the entity from Forge's spawn message.
		return (EntityType<LaserCircusProjectile>) EntityType.Builder.<LaserCircusProjectile>func_220322_a(LaserCircusProjectile::new,
				EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64)
						.setUpdateInterval(2).setCustomClientFactory(LaserCircusProjectile::new).func_220321_a(0.5F,
								0.5F)
						.func_206830_a("projectile_laser_circus").setRegistryName("projectile_laser_circus");
	}

	@SuppressWarnings("unchecked")
	private static EntityType<BlackHuntingProjectile> registerBlackHunting() {
		// Same builder settings as the laser type: size 0.5 by 0.5, tracking range 64, update
		// interval 2. Only the entity class and id differ.
		return (EntityType<BlackHuntingProjectile>) EntityType.Builder.<BlackHuntingProjectile>func_220322_a(BlackHuntingProjectile::new,
				EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64)
						.setUpdateInterval(2).setCustomClientFactory(BlackHuntingProjectile::new).func_220321_a(0.5F,
								0.5F)
						.func_206830_a("projectile_black_hunting").setRegistryName("projectile_black_hunting");
	}

	/**
	 * Laser projectile whose entity impact is told whether the hit changed the target's health or
	 * absorption.
	 */
	public static class LaserCircusProjectile extends AbstractArrowEntity {
		/**
		 * Used by the client factory; the packet's contents are not read and the type is always
		 * LASER_CIRCUS. Every constructor sets DISALLOWED, so the pickup status is the same
		 * whichever path creates the projectile.
		 */
		public LaserCircusProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(LASER_CIRCUS, world);
			field_70251_a = PickupStatus.DISALLOWED;
		}

		public LaserCircusProjectile(EntityType<? extends LaserCircusProjectile> type, World world) {
			super(type, world);
			field_70251_a = PickupStatus.DISALLOWED;
		}

		public LaserCircusProjectile(EntityType<? extends LaserCircusProjectile> type, double x, double y, double z,
				World world) {
			super(type, x, y, z, world);
			field_70251_a = PickupStatus.DISALLOWED;
		}

		public LaserCircusProjectile(EntityType<? extends LaserCircusProjectile> type, LivingEntity entity,
				World world) {
			super(type, entity, world);
			field_70251_a = PickupStatus.DISALLOWED;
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
			// After the superclass hook runs, the counter read through func_85035_bI on the hit
			// entity is lowered by one via func_85034_r.
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			// Only living targets are snapshotted. For any other entity, directTarget is null and
			// both snapshots stay 0, and that is what didLivingDamageLand receives.
			LivingEntity directTarget = entityRayTraceResult.func_216348_a() instanceof LivingEntity
					? (LivingEntity) entityRayTraceResult.func_216348_a()
					: null;
			// The snapshots must be taken before super.func_213868_a runs its hit. Otherwise the
			// later comparison would have no before-values to tell whether damage landed.
			float healthBefore = directTarget == null ? 0.0F : directTarget.func_110143_aJ();
			float absorptionBefore = directTarget == null ? 0.0F : directTarget.func_110139_bj();
			// The interception is keyed on the storm_release tag with the value 70. Its result
			// decides both whether the superclass hit runs and whether the laser impact runs.
			YamatoWoodClonePassiveSystem.HardControlInterception interception = YamatoWoodClonePassiveSystem
					.tryInterceptDamagingJutsuProjectile(this, entityRayTraceResult.func_216348_a(),
							"storm_release", 70);
			// When a control attempt is consumed, the superclass hit and its damage are skipped
			// entirely.
			if (!interception.consumesControlAttempt()) {
				super.func_213868_a(entityRayTraceResult);
			}

			// BLOCKED and DEFENDED call func_70106_y and return before any laser impact. Every
			// other outcome falls through to the impact helper.
			if (interception == YamatoWoodClonePassiveSystem.HardControlInterception.BLOCKED
					|| interception == YamatoWoodClonePassiveSystem.HardControlInterception.DEFENDED) {
				func_70106_y();
				return;
			}
			// The snapshots and target go to didLivingDamageLand, and its result becomes the
			// landed flag for the impact.
			StormJutsuCastHelper.applyLaserEntityImpact(this, entityRayTraceResult.func_216348_a(),

					YamatoWoodClonePassiveSystem.didLivingDamageLand(healthBefore, absorptionBefore, directTarget));
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			// The superclass handles the block hit first, then the impact position is taken from
			// the three components of the hit vector.
			super.func_230299_a_(blockRayTraceResult);
			StormJutsuCastHelper.applyLaserBlockImpact(this, blockRayTraceResult.func_216347_e().field_72450_a,
					blockRayTraceResult.func_216347_e().field_72448_b, blockRayTraceResult.func_216347_e().field_72449_c);
		}

		@Override
		public void func_70071_h_() {
			// Invalid projectiles return before the superclass tick, so neither movement nor
			// tickLaserProjectile runs for them.
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			StormJutsuCastHelper.tickLaserProjectile(this);
			// Only when field_72995_K of the world is false, and only once field_70254_i is set,
			// is func_70106_y called.
			if (!this.field_70170_p.field_72995_K && this.field_70254_i) {
				func_70106_y();
			}
		}
	}

	/**
	 * Same structure as the laser projectile, but the entity hit is keyed on the value 80. Its
	 * impact takes a pre-evaluation flag instead of health snapshots.
	 */
	public static class BlackHuntingProjectile extends AbstractArrowEntity {
		public BlackHuntingProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(BLACK_HUNTING, world);
			field_70251_a = PickupStatus.DISALLOWED;
		}

		public BlackHuntingProjectile(EntityType<? extends BlackHuntingProjectile> type, World world) {
			super(type, world);
			field_70251_a = PickupStatus.DISALLOWED;
		}

		public BlackHuntingProjectile(EntityType<? extends BlackHuntingProjectile> type, double x, double y, double z,
				World world) {
			super(type, x, y, z, world);
			field_70251_a = PickupStatus.DISALLOWED;
		}

		public BlackHuntingProjectile(EntityType<? extends BlackHuntingProjectile> type, LivingEntity entity,
				World world) {
			super(type, entity, world);
			field_70251_a = PickupStatus.DISALLOWED;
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
			// Asked before tryInterceptDamagingJutsuProjectile is called, so the flag reflects the
			// state ahead of interception. It is only passed on to the impact helper.
			boolean directHardControlPreEvaluated = YamatoWoodClonePassiveSystem
					.wouldEvaluateDamagingJutsuProjectile(this, entityRayTraceResult.func_216348_a(),
							"storm_release", 80);
			YamatoWoodClonePassiveSystem.HardControlInterception interception = YamatoWoodClonePassiveSystem
					.tryInterceptDamagingJutsuProjectile(this, entityRayTraceResult.func_216348_a(),
							"storm_release", 80);
			if (!interception.consumesControlAttempt()) {
				super.func_213868_a(entityRayTraceResult);
			}

			if (interception == YamatoWoodClonePassiveSystem.HardControlInterception.BLOCKED
					|| interception == YamatoWoodClonePassiveSystem.HardControlInterception.DEFENDED) {
				func_70106_y();
				return;
			}
			StormJutsuCastHelper.applyBlackHuntingEntityImpact(this, entityRayTraceResult.func_216348_a(),
					directHardControlPreEvaluated);
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			StormJutsuCastHelper.applyBlackHuntingBlockImpact(this, blockRayTraceResult.func_216347_e().field_72450_a,
					blockRayTraceResult.func_216347_e().field_72448_b, blockRayTraceResult.func_216347_e().field_72449_c);
		}

		@Override
		public void func_70071_h_() {
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			// Unlike the laser, this returns if field_70128_L became set during the superclass
			// tick, so tickBlackHuntingProjectile does not run on such an entity.
			if (this.field_70128_L)
				return;
			StormJutsuCastHelper.tickBlackHuntingProjectile(this);
			if (!this.field_70170_p.field_72995_K && this.field_70254_i) {
				func_70106_y();
			}
		}
	}
}
