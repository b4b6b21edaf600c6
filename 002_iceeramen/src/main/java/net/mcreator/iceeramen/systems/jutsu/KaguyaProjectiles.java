/*
 * Defines three arrow-based projectile entities and builds an EntityType for each, held in static
 * fields. All three types share one setup: velocity updates on, tracking range 64, update interval
 * 2, a custom client factory, and a registry name equal to the id given to func_206830_a. Each
 * projectile's tick first runs JutsuProjectileLifecycle.removeIfInvalid, then the arrow tick, then
 * a KaguyaJutsuCastHelper hook, and removes itself once field_70254_i is set. Hit effects are
 * delegated to the same helper.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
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

public final class KaguyaProjectiles {
	/**
	 * These fields are built during class initialisation. The packet constructors below read them,
	 * so they must be set before any client spawn packet is handled.
	 */
	public static final EntityType<AshKillingBoneProjectile> ASH_KILLING_BONE = registerAshKillingBone();
	public static final EntityType<YomotsuHirasakaProjectile> YOMOTSU_HIRASAKA = registerYomotsuHirasaka();
	public static final EntityType<RabbitHairNeedleProjectile> RABBIT_HAIR_NEEDLE = registerRabbitHairNeedle();

	private KaguyaProjectiles() {
	}

	private static EntityType<AshKillingBoneProjectile> registerAshKillingBone() {
		// The cast narrows the result of setRegistryName back to the typed EntityType. The other
		// two builders repeat this chain, including func_220321_a(0.5f, 0.5f), changing only the
		// class and the id.
		return (EntityType<AshKillingBoneProjectile>) EntityType.Builder.<AshKillingBoneProjectile>func_220322_a(AshKillingBoneProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
				.setCustomClientFactory(AshKillingBoneProjectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_all_killing_ash_bones").setRegistryName("projectile_all_killing_ash_bones");
	}

	private static EntityType<YomotsuHirasakaProjectile> registerYomotsuHirasaka() {
		return (EntityType<YomotsuHirasakaProjectile>) EntityType.Builder.<YomotsuHirasakaProjectile>func_220322_a(YomotsuHirasakaProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64)
				.setUpdateInterval(2).setCustomClientFactory(YomotsuHirasakaProjectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_yomotsu_hirasaka").setRegistryName("projectile_yomotsu_hirasaka");
	}

	private static EntityType<RabbitHairNeedleProjectile> registerRabbitHairNeedle() {
		return (EntityType<RabbitHairNeedleProjectile>) EntityType.Builder.<RabbitHairNeedleProjectile>func_220322_a(RabbitHairNeedleProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64)
				.setUpdateInterval(2).setCustomClientFactory(RabbitHairNeedleProjectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_rabbit_hair_needle").setRegistryName("projectile_rabbit_hair_needle");
	}

	public static class AshKillingBoneProjectile extends AbstractArrowEntity {
		/**
		 * Client factory: the packet argument is not read, and the entity is built from the static
		 * ASH_KILLING_BONE type.
		 */
		public AshKillingBoneProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(KaguyaProjectiles.ASH_KILLING_BONE, world);
		}

		public AshKillingBoneProjectile(EntityType<? extends AshKillingBoneProjectile> type, World world) {
			super(type, world);
		}

		public AshKillingBoneProjectile(EntityType<? extends AshKillingBoneProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world);
		}

		public AshKillingBoneProjectile(EntityType<? extends AshKillingBoneProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
		}

		/**
		 * Sends the Forge spawning packet, which is what routes client spawning through the custom
		 * factory registered above.
		 */
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * This accessor and func_184550_j both return the constant ItemStack.field_190927_a, so no
		 * item data is tied to the projectile.
		 */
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
			// The superclass handles the hit first; the impact is then applied to whatever entity
			// was hit, not only living ones.
			super.func_213868_a(entityRayTraceResult);
			Entity entity = entityRayTraceResult.func_216348_a();
			KaguyaJutsuCastHelper.applyAshKillingBoneImpact(this, entity);
		}

		@Override
		public void func_70071_h_() {
			// Invalid projectiles are removed before the arrow tick runs, so neither movement nor
			// the helper sees them.
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			KaguyaJutsuCastHelper.tickAshKillingBoneProjectile(this);
			// Unlike the other two projectiles, this one runs its helper even if the arrow tick
			// has already set field_70128_L.
			if (field_70254_i)
				func_70106_y();
		}
	}

	/**
	 * Differs from the bone projectile in reacting to block hits instead of entity hits.
	 */
	public static class YomotsuHirasakaProjectile extends AbstractArrowEntity {
		public YomotsuHirasakaProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(KaguyaProjectiles.YOMOTSU_HIRASAKA, world);
		}

		public YomotsuHirasakaProjectile(EntityType<? extends YomotsuHirasakaProjectile> type, World world) {
			super(type, world);
		}

		public YomotsuHirasakaProjectile(EntityType<? extends YomotsuHirasakaProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world);
		}

		public YomotsuHirasakaProjectile(EntityType<? extends YomotsuHirasakaProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
		}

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
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			// A projectile that has passed through a Kamui rift gets no block impact. On the
			// server it is removed, and on the client it only returns.
			if (KamuiRift.hasRifted(this)) {
				if (!field_70170_p.field_72995_K)
					func_70106_y();
				return;
			}
			// The three coordinates come from func_216350_a of the hit result and are widened to
			// double for the helper call.
			double x = blockRayTraceResult.func_216350_a().func_177958_n();
			double y = blockRayTraceResult.func_216350_a().func_177956_o();
			double z = blockRayTraceResult.func_216350_a().func_177952_p();
			KaguyaJutsuCastHelper.applyYomotsuHirasakaBlockImpact(this, x, y, z);
		}

		@Override
		public void func_70071_h_() {
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			// Stops when the arrow tick has set field_70128_L, so the helper never runs on a
			// projectile already flagged that way.
			if (field_70128_L)
				return;
			KaguyaJutsuCastHelper.tickYomotsuHirasakaProjectile(this);
			if (field_70254_i)
				func_70106_y();
		}
	}

	/**
	 * This projectile adds no hit handling of its own beyond the shared hit-entity override; its
	 * only extra behaviour is the per-tick helper.
	 */
	public static class RabbitHairNeedleProjectile extends AbstractArrowEntity {
		public RabbitHairNeedleProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(KaguyaProjectiles.RABBIT_HAIR_NEEDLE, world);
		}

		public RabbitHairNeedleProjectile(EntityType<? extends RabbitHairNeedleProjectile> type, World world) {
			super(type, world);
		}

		public RabbitHairNeedleProjectile(EntityType<? extends RabbitHairNeedleProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world);
		}

		public RabbitHairNeedleProjectile(EntityType<? extends RabbitHairNeedleProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
		}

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
		public void func_70071_h_() {
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			if (field_70128_L)
				return;
			// Flight behaviour of the needle lives entirely in tickRabbitHairNeedleProjectile,
			// which runs only while field_70128_L is unset.
			KaguyaJutsuCastHelper.tickRabbitHairNeedleProjectile(this);
			if (field_70254_i)
				func_70106_y();
		}
	}
}
