/*
 * Registers an arrow-based projectile type and defines the projectile. The projectile gives no
 * pickup item, takes back the stuck arrow it adds to targets, can be redirected by the Kamui rift
 * system, and removes itself once it sticks in a block.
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

public final class SilverWheelReincarnationExplosionProjectiles {
	/**
	 * This is built when the class is initialised, and the packet constructor reads this field.
	 */
	public static final EntityType<SilverWheelReincarnationExplosionProjectile> SILVER_WHEEL_REINCARNATION_EXPLOSION = register();

	private SilverWheelReincarnationExplosionProjectiles() {}

	/**
	 * The type is tracked up to 64 blocks away, with velocity updates every 2 ticks, and has a 0.5
	 * by 0.5 hitbox; the double cast narrows the builder's result to this type.
	 */
	private static EntityType<SilverWheelReincarnationExplosionProjectile> register() {
		return (EntityType<SilverWheelReincarnationExplosionProjectile>) (EntityType<?>) EntityType.Builder
				.<SilverWheelReincarnationExplosionProjectile>func_220322_a(SilverWheelReincarnationExplosionProjectile::new,
						EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
				.setCustomClientFactory(SilverWheelReincarnationExplosionProjectile::new).func_220321_a(0.5F, 0.5F)
				.func_206830_a("projectile_silver_wheel_reincarnation_explosion")
				.setRegistryName("projectile_silver_wheel_reincarnation_explosion");
	}

	public static class SilverWheelReincarnationExplosionProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable {
		public SilverWheelReincarnationExplosionProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(SILVER_WHEEL_REINCARNATION_EXPLOSION, world);
		}

		public SilverWheelReincarnationExplosionProjectile(
				EntityType<? extends SilverWheelReincarnationExplosionProjectile> type, World world) {
			super((EntityType) type, world);
		}

		public SilverWheelReincarnationExplosionProjectile(
				EntityType<? extends SilverWheelReincarnationExplosionProjectile> type, double x, double y, double z,
				World world) {
			super((EntityType) type, x, y, z, world);
		}

		public SilverWheelReincarnationExplosionProjectile(
				EntityType<? extends SilverWheelReincarnationExplosionProjectile> type, LivingEntity entity,
				World world) {
			super((EntityType) type, entity, world);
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

		// Takes back the stuck arrow the hit added to the target.
		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public boolean isKamuiRiftable() {
			// Riftable only while it is not removed, not stuck and still moving: the squared speed
			// must exceed 1.0E-6, that is, a speed above 0.001 per tick.
			return !field_70128_L && !field_70254_i && func_213322_ci().func_189985_c() > 1.0E-6D;
		}

		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction,
				double speed) {
			// Refuses a caster in another world, any call on the client side, a direction too
			// short to normalise (squared length under 1.0E-8), and a speed that is not finite or
			// not positive.
			if (caster == null || caster.field_70170_p != field_70170_p || field_70170_p.field_72995_K
					|| direction == null || direction.func_189985_c() < 1.0E-8D || !Double.isFinite(speed)
					|| speed <= 0.0D) {
				return false;
			}
			if (func_234616_v_() != caster) {
				func_212361_a(caster);
			}
			// Age restarts at zero and gravity is turned off; motion becomes the unit direction
			// times speed, so a direction of (0, 0, 2) with speed 1.5 gives (0, 0, 1.5).
			field_70173_aa = 0;
			func_189654_d(true);
			func_213317_d(direction.func_72432_b().func_186678_a(speed));
			return true;
		}

		@Override
		public void func_70071_h_() {
			// When the lifecycle check removes the projectile, neither the arrow tick nor the
			// helper runs this tick.
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			super.func_70071_h_();
			SilverWheelReincarnationExplosionCastHelper.tickProjectile(this);
			// A projectile that has stuck in a block is removed at the end of the same tick, after
			// the helper has handled it.
			if (field_70254_i) {
				func_70106_y();
			}
		}
	}
}
