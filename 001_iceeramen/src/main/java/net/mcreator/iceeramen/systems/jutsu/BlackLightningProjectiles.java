/*
 * Defines three arrow-based projectile entity types and builds one EntityType for each when the
 * class initializes. Each nested class's packet constructor reads its static type field, so the
 * client-side instance gets the same type as the server one. All three share one pattern: Forge
 * spawn packets, one ItemStack constant for both item accessors, and per-tick work delegated to
 * BlackLightningJutsuCastHelper, then func_70106_y once field_70254_i is set. Only the bolt and
 * inner-wave classes forward entity hits to the helper.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class BlackLightningProjectiles {
	public static final EntityType<LightningBoltProjectile> LIGHTNING_BOLT = registerLightningBolt();
	public static final EntityType<LightningBoltHitProjectile> LIGHTNING_BOLT_HIT = registerLightningBoltHit();
	public static final EntityType<ThunderCloudInnerWaveProjectile> THUNDER_CLOUD_INNER_WAVE = registerThunderCloudInnerWave();

	private BlackLightningProjectiles() {
	}

	/**
	 * Builds the type with MISC classification, velocity updates on, a tracking range of 64, an
	 * update interval of 3 and the packet constructor as the custom client factory. func_206830_a
	 * and setRegistryName get the same id string; the other two register methods differ only in
	 * class and id.
	 */
	private static EntityType<LightningBoltProjectile> registerLightningBolt() {
		EntityType.Builder<LightningBoltProjectile> entityBuilder = EntityType.Builder
				.<LightningBoltProjectile>func_220322_a(LightningBoltProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
				.setCustomClientFactory(LightningBoltProjectile::new).func_220321_a(0.5F, 0.5F);

		return (EntityType<LightningBoltProjectile>) entityBuilder.func_206830_a("projectile_lightning_bolt")
				.setRegistryName("projectile_lightning_bolt");
	}

	private static EntityType<LightningBoltHitProjectile> registerLightningBoltHit() {
		EntityType.Builder<LightningBoltHitProjectile> entityBuilder = EntityType.Builder
				.<LightningBoltHitProjectile>func_220322_a(LightningBoltHitProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
				.setCustomClientFactory(LightningBoltHitProjectile::new).func_220321_a(0.5F, 0.5F);

		return (EntityType<LightningBoltHitProjectile>) entityBuilder.func_206830_a("projectile_lightning_bolt_hit")
				.setRegistryName("projectile_lightning_bolt_hit");
	}

	private static EntityType<ThunderCloudInnerWaveProjectile> registerThunderCloudInnerWave() {
		EntityType.Builder<ThunderCloudInnerWaveProjectile> entityBuilder = EntityType.Builder
				.<ThunderCloudInnerWaveProjectile>func_220322_a(ThunderCloudInnerWaveProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
				.setCustomClientFactory(ThunderCloudInnerWaveProjectile::new).func_220321_a(0.5F, 0.5F);

		return (EntityType<ThunderCloudInnerWaveProjectile>) entityBuilder.func_206830_a(
				"projectile_thunder_cloud_inner_wave")
				.setRegistryName("projectile_thunder_cloud_inner_wave");
	}

	public static class LightningBoltProjectile extends AbstractArrowEntity {
		/**
		 * Ignores the spawn packet and always uses LIGHTNING_BOLT; this is the client factory
		 * named in registerLightningBolt.
		 */
		public LightningBoltProjectile(FMLPlayMessages.SpawnEntity packet, World worldIn) {
			super(LIGHTNING_BOLT, worldIn);
		}

		public LightningBoltProjectile(EntityType<? extends LightningBoltProjectile> entityType, World world) {
			super(entityType, world);
		}

		public LightningBoltProjectile(EntityType<? extends LightningBoltProjectile> entityType, double x, double y, double z, World world) {
			super(entityType, x, y, z, world);
		}

		public LightningBoltProjectile(EntityType<? extends LightningBoltProjectile> entityType, LivingEntity shooter, World world) {
			super(entityType, shooter, world);
		}

		/**
		 * A Forge spawning packet replaces the base one, so the client builds the entity through
		 * the custom client factory.
		 */
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		// Undo the arrow-count increase that the base hit handling applies to the target
		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		/**
		 * Base entity-hit handling runs first, then the helper applies the bolt's impact to the
		 * entity returned by func_216348_a.
		 */
		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			super.func_213868_a(entityRayTraceResult);
			BlackLightningJutsuCastHelper.applyLightningBoltEntityImpact(this, entityRayTraceResult.func_216348_a());
		}

		/**
		 * The removeIfInvalid checks run before super, so an invalid projectile returns without
		 * any base or helper work that tick. Otherwise the base step runs, then the helper, and
		 * func_70106_y is called once field_70254_i is true.
		 */
		@Override
		public void func_70071_h_() {
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			super.func_70071_h_();
			BlackLightningJutsuCastHelper.tickLightningBoltProjectile(this);
			if (this.field_70254_i) {
				this.func_70106_y();
			}
		}
	}

	/**
	 * Unlike the other two classes, this one has no entity-hit override and no removeIfInvalid
	 * check. Its tick is only the base step, tickLightningBoltHitProjectile, and func_70106_y once
	 * field_70254_i is set.
	 */
	public static class LightningBoltHitProjectile extends AbstractArrowEntity {
		public LightningBoltHitProjectile(FMLPlayMessages.SpawnEntity packet, World worldIn) {
			super(LIGHTNING_BOLT_HIT, worldIn);
		}

		public LightningBoltHitProjectile(EntityType<? extends LightningBoltHitProjectile> entityType, World world) {
			super(entityType, world);
		}

		public LightningBoltHitProjectile(EntityType<? extends LightningBoltHitProjectile> entityType, double x, double y, double z, World world) {
			super(entityType, x, y, z, world);
		}

		public LightningBoltHitProjectile(EntityType<? extends LightningBoltHitProjectile> entityType, LivingEntity shooter, World world) {
			super(entityType, shooter, world);
		}

		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		/**
		 * After super runs, the same one-step decrement of func_85035_bI as in
		 * LightningBoltProjectile is applied.
		 */
		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			BlackLightningJutsuCastHelper.tickLightningBoltHitProjectile(this);
			if (this.field_70254_i) {
				this.func_70106_y();
			}
		}
	}

	public static class ThunderCloudInnerWaveProjectile extends AbstractArrowEntity {
		public ThunderCloudInnerWaveProjectile(FMLPlayMessages.SpawnEntity packet, World worldIn) {
			super(THUNDER_CLOUD_INNER_WAVE, worldIn);
		}

		public ThunderCloudInnerWaveProjectile(EntityType<? extends ThunderCloudInnerWaveProjectile> entityType, World world) {
			super(entityType, world);
		}

		public ThunderCloudInnerWaveProjectile(EntityType<? extends ThunderCloudInnerWaveProjectile> entityType, double x, double y, double z,
				World world) {
			super(entityType, x, y, z, world);
		}

		public ThunderCloudInnerWaveProjectile(EntityType<? extends ThunderCloudInnerWaveProjectile> entityType, LivingEntity shooter, World world) {
			super(entityType, shooter, world);
		}

		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		/**
		 * applyThunderCloudEntityImpact runs only after the base hit handling in super.
		 */
		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			super.func_213868_a(entityRayTraceResult);
			BlackLightningJutsuCastHelper.applyThunderCloudEntityImpact(this, entityRayTraceResult.func_216348_a());
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			BlackLightningJutsuCastHelper.tickThunderCloudProjectile(this);
			if (this.field_70254_i) {
				this.func_70106_y();
			}
		}
	}
}
