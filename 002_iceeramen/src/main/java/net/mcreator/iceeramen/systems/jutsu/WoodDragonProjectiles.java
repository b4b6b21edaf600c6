/*
 * Defines two arrow-based projectile entity types that differ only in their type and registry name
 * and in which WoodDragonCastHelper impact and tick methods they call. Both entity types are built
 * once, in declaration order, when the class initializes. Each tick first asks
 * JutsuProjectileLifecycle.removeIfInvalid whether to stop. When field_72995_K is false and
 * JutsuOwnerLifecycle.getLiveProjectileOwner returns null, it also skips the tick. Otherwise it
 * runs the parent tick, then the helper tick. Kamui rift support goes through the shared static
 * helpers isTravellingArrow and refireArrow.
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
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class WoodDragonProjectiles {
	/**
	 * The packet constructors below read these fields, so the client factories depend on this
	 * class having finished initializing.
	 */
	public static final EntityType<RegularWoodDragonProjectile> REGULAR_WOOD_DRAGON = registerRegularWoodDragon();
	public static final EntityType<HashiramaWoodDragonProjectile> HASHIRAMA_WOOD_DRAGON = registerHashiramaWoodDragon();

	private WoodDragonProjectiles() {
	}

	/**
	 * Returns true only when field_70128_L is false, inGround is false and the func_189985_c value
	 * of func_213322_ci is strictly above 1.0E-6D; a value of exactly 1.0E-6D therefore returns
	 * false.
	 */
	static boolean isTravellingArrow(AbstractArrowEntity arrow, boolean inGround) {
		return !arrow.field_70128_L && !inGround && arrow.func_213322_ci().func_189985_c() > 1.0E-6D;
	}

	/**
	 * Rejects in order: a field_70128_L or in-ground arrow, a null world, and a world whose
	 * field_72995_K is true. Then it rejects a null direction, a direction whose func_189985_c is
	 * below 1.0E-8D, and a speed that is NaN, infinite, zero or negative. Any rejection returns
	 * false and leaves the arrow unchanged.
	 */
	static boolean refireArrow(AbstractArrowEntity arrow, boolean inGround, Vector3d direction, double speed) {
		if (arrow.field_70128_L || inGround || arrow.field_70170_p == null || arrow.field_70170_p.field_72995_K) {
			return false;
		}
		if (direction == null || direction.func_189985_c() < 1.0E-8D || !Double.isFinite(speed) || speed <= 0.0D) {
			return false;
		}
		// Reset the entity's age so the relocated shot starts a fresh lifetime.
		arrow.field_70173_aa = 0;
		// The 1.0E-8D check above runs first, so func_72432_b never gets a near-zero direction;
		// speed alone sets the magnitude passed to func_213317_d.
		arrow.func_213317_d(direction.func_72432_b().func_186678_a(speed));
		return true;
	}

	/**
	 * The builder result is cast through EntityType<?> to reach the concrete generic type. The
	 * type tracks at range 64, updates every 3 ticks and uses a 0.5 by 0.5 size. The same string
	 * goes to func_206830_a and setRegistryName.
	 */
	private static EntityType<RegularWoodDragonProjectile> registerRegularWoodDragon() {
		return (EntityType<RegularWoodDragonProjectile>) (EntityType<?>) EntityType.Builder
				.<RegularWoodDragonProjectile>func_220322_a(RegularWoodDragonProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
				.setCustomClientFactory(RegularWoodDragonProjectile::new).func_220321_a(0.5F, 0.5F)
				.func_206830_a("projectile_wood_dragon").setRegistryName("projectile_wood_dragon");
	}

	/**
	 * Identical settings to the regular type; only the name string differs.
	 */
	private static EntityType<HashiramaWoodDragonProjectile> registerHashiramaWoodDragon() {
		return (EntityType<HashiramaWoodDragonProjectile>) (EntityType<?>) EntityType.Builder
				.<HashiramaWoodDragonProjectile>func_220322_a(HashiramaWoodDragonProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(3)
				.setCustomClientFactory(HashiramaWoodDragonProjectile::new).func_220321_a(0.5F, 0.5F)
				.func_206830_a("projectile_wood_dragon_for_hashirama_npc")
				.setRegistryName("projectile_wood_dragon_for_hashirama_npc");
	}

	public static class RegularWoodDragonProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable {
		/**
		 * The packet contents are not read; the type always comes from REGULAR_WOOD_DRAGON, which
		 * is why this constructor can serve as the custom client factory.
		 */
		public RegularWoodDragonProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(REGULAR_WOOD_DRAGON, world);
		}

		public RegularWoodDragonProjectile(EntityType<? extends RegularWoodDragonProjectile> type, World world) {
			super(type, world);
		}

		public RegularWoodDragonProjectile(EntityType<? extends RegularWoodDragonProjectile> type, double x, double y,
				double z, World world) {
			super(type, x, y, z, world);
		}

		public RegularWoodDragonProjectile(EntityType<? extends RegularWoodDragonProjectile> type,
				LivingEntity entity, World world) {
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
		protected void func_184548_a(LivingEntity living) {
			super.func_184548_a(living);
			living.func_85034_r(living.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			super.func_213868_a(entityRayTraceResult);
			WoodDragonCastHelper.applyRegularEntityImpact(field_70170_p, func_226277_ct_(), func_226278_cu_(),
					func_226281_cx_(), func_234616_v_());
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			double x = blockRayTraceResult.func_216350_a().func_177958_n();
			double y = blockRayTraceResult.func_216350_a().func_177956_o();
			double z = blockRayTraceResult.func_216350_a().func_177952_p();
			WoodDragonCastHelper.applyRegularBlockImpact(field_70170_p, x, y, z, func_234616_v_());
		}

		@Override
		public boolean isKamuiRiftable() {
			return WoodDragonProjectiles.isTravellingArrow(this, field_70254_i);
		}

		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
			return WoodDragonProjectiles.refireArrow(this, field_70254_i, direction, speed);
		}

		@Override
		public void func_70071_h_() {
			// A true result ends this tick before any movement or helper logic.
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			// With field_72995_K false and no live owner, the parent tick is skipped, so the
			// projectile neither advances nor collides; when field_72995_K is true this check is
			// skipped.
			if (!this.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
				return;
			}

			super.func_70071_h_();
			// Runs after the parent tick so the helper sees this tick's updated state.
			WoodDragonCastHelper.tickRegularProjectile(this);

			// Calls func_70106_y in the same tick that the parent tick leaves field_70254_i set,
			// so a landed projectile does not linger.
			if (this.field_70254_i) {
				this.func_70106_y();
			}
		}
	}

	/**
	 * Mirrors the regular projectile but routes impacts and ticks to the Hashirama variants of
	 * WoodDragonCastHelper.
	 */
	public static class HashiramaWoodDragonProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable {
		/**
		 * Always builds HASHIRAMA_WOOD_DRAGON regardless of packet contents.
		 */
		public HashiramaWoodDragonProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(HASHIRAMA_WOOD_DRAGON, world);
		}

		public HashiramaWoodDragonProjectile(EntityType<? extends HashiramaWoodDragonProjectile> type, World world) {
			super(type, world);
		}

		public HashiramaWoodDragonProjectile(EntityType<? extends HashiramaWoodDragonProjectile> type, double x, double y,
				double z, World world) {
			super(type, x, y, z, world);
		}

		public HashiramaWoodDragonProjectile(EntityType<? extends HashiramaWoodDragonProjectile> type,
				LivingEntity entity, World world) {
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
		protected void func_184548_a(LivingEntity living) {
			super.func_184548_a(living);
			living.func_85034_r(living.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			super.func_213868_a(entityRayTraceResult);
			// Passes the projectile's position and func_234616_v_ rather than the struck entity's.
			WoodDragonCastHelper.applyHashiramaEntityImpact(field_70170_p, func_226277_ct_(), func_226278_cu_(),
					func_226281_cx_(), func_234616_v_());
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			// Block coordinates are passed unshifted, as in the regular projectile.
			double x = blockRayTraceResult.func_216350_a().func_177958_n();
			double y = blockRayTraceResult.func_216350_a().func_177956_o();
			double z = blockRayTraceResult.func_216350_a().func_177952_p();
			WoodDragonCastHelper.applyHashiramaBlockImpact(field_70170_p, x, y, z, func_234616_v_());
		}

		@Override
		public boolean isKamuiRiftable() {
			return WoodDragonProjectiles.isTravellingArrow(this, field_70254_i);
		}

		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
			return WoodDragonProjectiles.refireArrow(this, field_70254_i, direction, speed);
		}

		@Override
		public void func_70071_h_() {
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			// Same ownership gate as the regular projectile: without a live owner and with
			// field_72995_K false, nothing below runs.
			if (!this.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
				return;
			}

			super.func_70071_h_();
			WoodDragonCastHelper.tickHashiramaProjectile(this);

			// Ends the projectile once field_70254_i is set after this tick.
			if (this.field_70254_i) {
				this.func_70106_y();
			}
		}
	}

}
