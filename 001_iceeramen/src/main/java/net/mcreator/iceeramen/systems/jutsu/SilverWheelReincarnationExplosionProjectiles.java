/*
 * Builds one projectile entity type for this jutsu and defines the arrow-based projectile it
 * spawns. The static type field is filled by register() when the outer class loads, and every
 * constructor of the nested class passes a type to the arrow superclass. Each tick the projectile
 * checks JutsuProjectileLifecycle first, then runs the arrow tick, then hands itself to
 * SilverWheelReincarnationExplosionCastHelper.tickProjectile, which reapplies its flags and ends
 * it after its lifetime.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class SilverWheelReincarnationExplosionProjectiles {
	/**
	 * Set once by register() during class initialization; the cast helper checks it for null
	 * before spawning anything.
	 */
	public static final EntityType<SilverWheelReincarnationExplosionProjectile> SILVER_WHEEL_REINCARNATION_EXPLOSION =
	 register();

	private SilverWheelReincarnationExplosionProjectiles() {
	}

	private static EntityType<
	 SilverWheelReincarnationExplosionProjectile> register() {
		// The cast through Object lets the builder's result be returned as the projectile's
		// EntityType. The type uses tracking range 64, an update interval of 2 ticks and velocity
		// updates, and uses the packet constructor as its client factory. The same string goes to
		// func_206830_a and to setRegistryName.
		return (EntityType<
		 SilverWheelReincarnationExplosionProjectile>) (Object) EntityType.Builder
		 .func_220322_a(
		  SilverWheelReincarnationExplosionProjectiles.SilverWheelReincarnationExplosionProjectile::new,
		  EntityClassification.MISC)
		 .setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
		 .setCustomClientFactory(
		  SilverWheelReincarnationExplosionProjectiles.SilverWheelReincarnationExplosionProjectile::new)
		 .func_220321_a(0.5F, 0.5F)
		 .func_206830_a("projectile_silver_wheel_reincarnation_explosion")
		 .setRegistryName("projectile_silver_wheel_reincarnation_explosion");
	}

	public static class SilverWheelReincarnationExplosionProjectile extends AbstractArrowEntity {
		/**
		 * Used by the client factory: the packet argument is ignored and the static type is used,
		 * so that field must already be set.
		 */
		public SilverWheelReincarnationExplosionProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(SilverWheelReincarnationExplosionProjectiles.SILVER_WHEEL_REINCARNATION_EXPLOSION, world);
		}

		public SilverWheelReincarnationExplosionProjectile(
		 EntityType<? extends SilverWheelReincarnationExplosionProjectile> type, World world) {
			super((EntityType<? extends AbstractArrowEntity>) ((EntityType<?>) type), world);
		}

		public SilverWheelReincarnationExplosionProjectile(
		 EntityType<? extends SilverWheelReincarnationExplosionProjectile> type, double x, double y, double z,
		 World world) {
			super((EntityType<? extends AbstractArrowEntity>) ((EntityType<?>) type), x, y, z, world);
		}

		public SilverWheelReincarnationExplosionProjectile(
		 EntityType<? extends SilverWheelReincarnationExplosionProjectile> type, LivingEntity entity, World world) {
			super((EntityType<? extends AbstractArrowEntity>) ((EntityType<?>) type), entity, world);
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
			// Keep no stuck arrow on the hit entity
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_70071_h_() {
			// When the lifecycle check returns true the tick stops here, so neither the arrow tick
			// nor the helper runs.
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			SilverWheelReincarnationExplosionCastHelper.tickProjectile(this);
			if (this.field_70254_i)
				this.func_70106_y();
		}
	}
}
