/*
 * Registers the entity type for a flame-control projectile and defines that projectile, which
 * hands its effects to FlameControlCastHelper. The type is built once at class load with a 0.5 by
 * 0.5 box, tracking range 64, updates every 3 ticks and velocity updates. Clients create it from a
 * spawn packet through NetworkHooks. Each tick first asks JutsuProjectileLifecycle whether to
 * remove it, then runs the base tick and the helper's tick, and removes it when field_70254_i is
 * set. Entity and block hits run the base handling before the helper.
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

public final class FlameControlProjectiles {
	/**
	 * Built at class initialization; the packet constructor reads it, so it must exist before
	 * clients spawn this entity.
	 */
	public static final EntityType<FlameControlProjectile> FLAME_CONTROL = registerFlameControl();

	private FlameControlProjectiles() {
	}

	private static EntityType<FlameControlProjectile> registerFlameControl() {
		// The cast through Object lets the builder's result be returned with the projectile's
		// generic type.
		return (EntityType<FlameControlProjectile>) (Object) EntityType.Builder.func_220322_a(FlameControlProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true)
				.setTrackingRange(64)
				.setUpdateInterval(3)
				.setCustomClientFactory(FlameControlProjectile::new)
				.func_220321_a(0.5F, 0.5F)
				.func_206830_a("projectile_inferno_style_susanoo_flame_control")
				.setRegistryName("projectile_inferno_style_susanoo_flame_control");
	}

	public static class FlameControlProjectile extends AbstractArrowEntity {
		@SuppressWarnings("unchecked")
		public FlameControlProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(FLAME_CONTROL, world);
			// Each constructor disallows pickup, so no creation path gives a collectable
			// projectile.
			field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public FlameControlProjectile(EntityType<? extends FlameControlProjectile> type, World world) {
			super((EntityType) type, world);
			field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public FlameControlProjectile(EntityType<? extends FlameControlProjectile> type, double x, double y, double z, World world) {
			super((EntityType) type, x, y, z, world);
			field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public FlameControlProjectile(EntityType<? extends FlameControlProjectile> type, LivingEntity entity, World world) {
			super((EntityType) type, entity, world);
			field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			// An empty stack, since this projectile has no item form to return.
			return ItemStack.field_190927_a;
		}

		@Override
		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			// Lowers the hit entity's counter by one after the base handler, so this hit does not
			// stay counted on that entity.
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			super.func_213868_a(entityRayTraceResult);
			FlameControlCastHelper.applyEntityImpact(this);
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			// The block's integer coordinates are passed as doubles, so the impact sits at the
			// block's corner, not at the exact hit point.
			double x = blockRayTraceResult.func_216350_a().func_177958_n();
			double y = blockRayTraceResult.func_216350_a().func_177956_o();
			double z = blockRayTraceResult.func_216350_a().func_177952_p();
			FlameControlCastHelper.applyBlockImpact(this, x, y, z);
		}

		@Override
		public void func_70071_h_() {
			// Once the lifecycle check removes the projectile, the whole tick is skipped,
			// including the base movement.
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			FlameControlCastHelper.tickProjectile(this);
			if (field_70254_i)
				func_70106_y();
		}
	}
}
