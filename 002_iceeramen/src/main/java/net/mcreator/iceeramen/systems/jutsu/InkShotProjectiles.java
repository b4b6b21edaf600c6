/*
 * Defines and registers the ink shot entity type and the arrow-based projectile class that uses
 * it. The type is built once in a static initializer and read by InkShotCastHelper when it
 * constructs shots. Each tick the projectile defers first to JutsuProjectileLifecycle, then to the
 * arrow logic, then to InkShotCastHelper.tickProjectile. On an entity hit it records whether
 * direct damage landed and hands that flag to InkShotCastHelper.applyEntityImpact. It also
 * implements KamuiRiftRelocatable so the rift system can redirect a shot while isKamuiRiftable
 * holds.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class InkShotProjectiles
{
	public static final EntityType<InkShotProjectile> INK_SHOT = register();

	private InkShotProjectiles()
	{
	}

	private static EntityType<InkShotProjectile> register()
	{
		// Size 0.5 by 0.5, tracked within 64 with updates every 3, and a custom client factory so
		// the packet constructor builds the client copy.
		return (EntityType) EntityType.Builder.<InkShotProjectile>func_220322_a(InkShotProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
				.setCustomClientFactory(InkShotProjectile::new)
				.func_220321_a(0.5F, 0.5F).func_206830_a("projectile_ink_shot").setRegistryName("projectile_ink_shot");
	}

	public static class InkShotProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable
	{
		/**
		 * Cleared at the start of each entity hit and set by func_184548_a if the arrow hit logic
		 * calls it, so it only describes the current hit.
		 */
		private transient boolean directDamageLanded;

		public InkShotProjectile(FMLPlayMessages.SpawnEntity packet, World world)
		{
			// The packet is not read; the type always comes from INK_SHOT.
			super(INK_SHOT, world);
		}

		public InkShotProjectile(EntityType<? extends InkShotProjectile> type, World world)
		{
			super((EntityType) type, world);
		}

		public InkShotProjectile(EntityType<? extends InkShotProjectile> type, double x, double y, double z,
				World world)
		{
			super((EntityType) type, x, y, z, world);
		}

		public InkShotProjectile(EntityType<? extends InkShotProjectile> type, LivingEntity entity, World world)
		{
			super((EntityType) type, entity, world);
		}

		@Override
		public IPacket<?> func_213297_N()
		{
			// Uses the Forge spawning packet so the custom client factory is what builds the shot
			// on the client.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem()
		{
			return ItemStack.field_190927_a;
		}

		@Override
		protected ItemStack func_184550_j()
		{
			return ItemStack.field_190927_a;
		}

		@Override
		protected void func_184548_a(LivingEntity entity)
		{
			directDamageLanded = true;
			super.func_184548_a(entity);
			// Ink shots leave no arrow stuck in the target
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult)
		{
			directDamageLanded = false;
			super.func_213868_a(entityRayTraceResult);
			// Read only after super returns, so the flag reflects whatever happened during that
			// call.
			InkShotCastHelper.applyEntityImpact(entityRayTraceResult.func_216348_a(), directDamageLanded);
		}

		@Override
		public boolean isKamuiRiftable()
		{
			// A shot is eligible only while neither field_70128_L nor field_70254_i is set.
			return !field_70128_L && !field_70254_i;
		}

		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction,
				double speed)
		{
			if (field_70254_i)
				return false;
			// Resetting the age counter restarts the 100 limit in InkShotCastHelper, so a
			// redirected shot gets its full lifetime again. Example: direction (0, 0, 1) with
			// speed 2 gives motion (0, 0, 2).
			field_70173_aa = 0;
			func_213317_d(direction.func_186678_a(speed));
			return true;
		}

		@Override
		public void func_70071_h_()
		{
			// Returns before super, so an invalid shot runs no arrow logic, no trail and no
			// removal check.
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;

			super.func_70071_h_();
			InkShotCastHelper.tickProjectile(this);

			// This check runs after tickProjectile, so the trail is still requested on a tick
			// where field_70254_i is set.
			if (field_70254_i)
				func_70106_y();
		}
	}
}
