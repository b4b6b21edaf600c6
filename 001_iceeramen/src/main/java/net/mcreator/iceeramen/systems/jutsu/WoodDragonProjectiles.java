/*
 * Defines two arrow-based projectile entity types that differ only in their id strings and in
 * which WoodDragonCastHelper methods they call. Each type is built once into a static field, and
 * the packet constructor reads that field. func_213297_N sends the NetworkHooks spawn packet,
 * which the client factory turns back into an entity. On each update a projectile first asks
 * JutsuProjectileLifecycle whether to stop, then on the server waits while it has no live owner,
 * then runs the superclass step and the per-type helper tick. Entity and block hits pass their
 * effects to the helper along with the owner from func_234616_v_.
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

public final class WoodDragonProjectiles {
	/**
	 * Set when the class initialises, so it is ready before any client spawn reaches the packet
	 * constructor that reads it.
	 */
	public static final EntityType<RegularWoodDragonProjectile> REGULAR_WOOD_DRAGON = registerRegularWoodDragon();
	public static final EntityType<HashiramaWoodDragonProjectile> HASHIRAMA_WOOD_DRAGON = registerHashiramaWoodDragon();

	private WoodDragonProjectiles() {
	}

	@SuppressWarnings({"all", "deprecation", "unchecked"})
	private static EntityType<RegularWoodDragonProjectile> registerRegularWoodDragon() {
		// Both builders use the same settings: MISC classification, velocity updates on, tracking
		// range 64, update interval 3 and a 0.5 by 0.5 box. Only the id string differs, and it
		// doubles as the registry name. The client factory points at the packet constructor, so
		// client-side spawns go through the Forge spawn message.
		return (EntityType<RegularWoodDragonProjectile>) EntityType.Builder.<RegularWoodDragonProjectile>func_220322_a(RegularWoodDragonProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(RegularWoodDragonProjectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_wood_dragon").setRegistryName("projectile_wood_dragon");
	}

	@SuppressWarnings({"all", "deprecation", "unchecked"})
	private static EntityType<HashiramaWoodDragonProjectile> registerHashiramaWoodDragon() {
		return (EntityType<HashiramaWoodDragonProjectile>) EntityType.Builder.<HashiramaWoodDragonProjectile>func_220322_a(HashiramaWoodDragonProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(HashiramaWoodDragonProjectile::new).func_220321_a(0.5f, 0.5f).func_206830_a("projectile_wood_dragon_for_hashirama_npc").setRegistryName("projectile_wood_dragon_for_hashirama_npc");
	}

	public static class RegularWoodDragonProjectile extends AbstractArrowEntity {

		/**
		 * The packet is not read; the entity always takes REGULAR_WOOD_DRAGON as its type.
		 */
		public RegularWoodDragonProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(REGULAR_WOOD_DRAGON, world);
		}

		public RegularWoodDragonProjectile(EntityType<? extends RegularWoodDragonProjectile> type, World world) {
			super(type, world);
		}

		public RegularWoodDragonProjectile(EntityType<? extends RegularWoodDragonProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world);
		}

		public RegularWoodDragonProjectile(EntityType<? extends RegularWoodDragonProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Both this and func_184550_j return the empty stack, so no item is tied to the
		 * projectile.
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
			// After the superclass handling, the hit entity's func_85035_bI value is written back
			// one lower through func_85034_r.
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			super.func_213868_a(entityRayTraceResult);
			// Entity hits report the projectile's own func_226277_ct_, func_226278_cu_ and
			// func_226281_cx_ values, not anything taken from the struck entity.
			WoodDragonCastHelper.applyRegularEntityImpact(this.field_70170_p, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), this.func_234616_v_());
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			// Block hits instead report the three components of func_216350_a from the ray-trace
			// result, so the impact point comes from the result rather than from where the
			// projectile stopped.
			double x = blockRayTraceResult.func_216350_a().func_177958_n();
			double y = blockRayTraceResult.func_216350_a().func_177956_o();
			double z = blockRayTraceResult.func_216350_a().func_177952_p();
			WoodDragonCastHelper.applyRegularBlockImpact(this.field_70170_p, x, y, z, this.func_234616_v_());
		}

		@Override
		public void func_70071_h_() {
			// A true result ends this step before any superclass or helper work runs.
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			// On the server the projectile does not tick without a live owner.
			if (!this.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null)
				return;
			super.func_70071_h_();
			// The helper runs after the superclass step, so it sees this step's updated state. The
			// field_70254_i check comes last, so on the step where that flag is first set the
			// helper still runs before func_70106_y.
			WoodDragonCastHelper.tickRegularProjectile(this);
			if (this.field_70254_i)
				this.func_70106_y();
		}
	}

	public static class HashiramaWoodDragonProjectile extends AbstractArrowEntity {

		/**
		 * Like the regular type, this ignores the packet and always uses HASHIRAMA_WOOD_DRAGON.
		 */
		public HashiramaWoodDragonProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(HASHIRAMA_WOOD_DRAGON, world);
		}

		public HashiramaWoodDragonProjectile(EntityType<? extends HashiramaWoodDragonProjectile> type, World world) {
			super(type, world);
		}

		public HashiramaWoodDragonProjectile(EntityType<? extends HashiramaWoodDragonProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world);
		}

		public HashiramaWoodDragonProjectile(EntityType<? extends HashiramaWoodDragonProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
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
			// Same flow as the regular projectile, but impacts and ticks go to the Hashirama
			// variants of the helper methods.
			WoodDragonCastHelper.applyHashiramaEntityImpact(this.field_70170_p, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(), this.func_234616_v_());
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			double x = blockRayTraceResult.func_216350_a().func_177958_n();
			double y = blockRayTraceResult.func_216350_a().func_177956_o();
			double z = blockRayTraceResult.func_216350_a().func_177952_p();
			WoodDragonCastHelper.applyHashiramaBlockImpact(this.field_70170_p, x, y, z, this.func_234616_v_());
		}

		@Override
		public void func_70071_h_() {
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			// On the server the projectile does not tick without a live owner.
			if (!this.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null)
				return;
			super.func_70071_h_();
			WoodDragonCastHelper.tickHashiramaProjectile(this);
			if (this.field_70254_i)
				this.func_70106_y();
		}
	}
}
