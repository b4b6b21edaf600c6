/*
 * Registers the Flint Yagura projectile type and defines the projectile that FlintYaguraCastHelper
 * spawns, ticks and resolves on entity hits. Registration matches FlameControlProjectiles: built
 * at class load, 0.5 by 0.5, tracking range 64, updates every 3 ticks, with clients spawning it
 * through NetworkHooks. Its constructors leave pickup at the base default, and the helper's
 * configure and tick steps set it instead. There is no block-hit override, so hitting a block runs
 * only the base handling.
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

public final class FlintYaguraProjectiles {
	public static final EntityType<FlintYaguraProjectile> FLINT_YAGURA = register();

	private FlintYaguraProjectiles() {
	}

	private static EntityType<FlintYaguraProjectile> register() {
		return (EntityType<FlintYaguraProjectile>) (Object) EntityType.Builder.func_220322_a(FlintYaguraProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
				.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(FlintYaguraProjectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_flint_yagura")
				.setRegistryName("projectile_flint_yagura");
	}

	public static class FlintYaguraProjectile extends AbstractArrowEntity {
		@SuppressWarnings("unchecked")
		public FlintYaguraProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			// The packet is not read; the type comes from FLINT_YAGURA, which must already be
			// built.
			super(FLINT_YAGURA, world);
		}

		public FlintYaguraProjectile(EntityType<? extends FlintYaguraProjectile> type, World world) {
			super((EntityType) type, world);
		}

		public FlintYaguraProjectile(EntityType<? extends FlintYaguraProjectile> type, double x, double y, double z, World world) {
			super((EntityType) type, x, y, z, world);
		}

		public FlintYaguraProjectile(EntityType<? extends FlintYaguraProjectile> type, LivingEntity entity, World world) {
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

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			// Takes one off the hit entity's counter after the base handler runs, so this
			// projectile's hit leaves no net change there.
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			super.func_213868_a(entityRayTraceResult);
			// Passes the entity that was hit. On the server the helper then spawns flames and
			// removes the projectile.
			FlintYaguraCastHelper.applyEntityImpact(this, entityRayTraceResult.func_216348_a());
		}

		@Override
		public void func_70071_h_() {
			// A projectile removed by the lifecycle check skips movement and the helper's tick.
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			FlintYaguraCastHelper.tickProjectile(this);
			// Removal comes after the helper's tick, so the last tick still runs the helper's
			// settings and trail.
			if (field_70254_i)
				func_70106_y();
		}
	}
}
