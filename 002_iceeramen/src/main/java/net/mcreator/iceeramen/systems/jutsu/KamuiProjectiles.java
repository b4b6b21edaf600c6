/*
 * Builds two arrow-based entity types and their projectile classes for Kamui. The two classes
 * share the same setup: no pickup, an empty item stack, and a Forge spawn packet so the client
 * builds them through the packet constructor. Each tick first asks JutsuProjectileLifecycle
 * whether to remove the projectile. The Obito projectile passes its block hits to
 * KamuiJutsuCastHelper with the block coordinates. The Hatake projectile passes the entity it hits
 * to KamuiJutsuCastHelper. Each runs its helper tick and calls func_70106_y once field_70254_i is
 * set.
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

/**
 * Entity types and arrow-based projectiles used by the Kamui jutsu.
 */
public final class KamuiProjectiles {
	/**
	 * Both types are built when the class is initialized, and the packet constructors read these
	 * fields.
	 */
	public static final EntityType<ObitoKamuiProjectile> OBITO_KAMUI = registerObitoKamui();
	public static final EntityType<HatakeKamuiProjectile> HATAKE_KAMUI = registerHatakeKamui();

	private KamuiProjectiles() {
	}

	@SuppressWarnings("unchecked")
	private static EntityType<ObitoKamuiProjectile> registerObitoKamui() {
		// Both types use the same settings: velocity updates, tracking range 64, update interval 3
		// and a 0.5 by 0.5 box. The same id is used both for the build and as the registry name.
		return (EntityType<ObitoKamuiProjectile>) (EntityType<?>) EntityType.Builder
				.func_220322_a(ObitoKamuiProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
				.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(ObitoKamuiProjectile::new)
				.func_220321_a(0.5F, 0.5F).func_206830_a("projectile_kamui").setRegistryName("projectile_kamui");
	}

	@SuppressWarnings("unchecked")
	private static EntityType<HatakeKamuiProjectile> registerHatakeKamui() {
		// Same settings as the Obito type, under its own id.
		return (EntityType<HatakeKamuiProjectile>) (EntityType<?>) EntityType.Builder
				.func_220322_a(HatakeKamuiProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
				.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(HatakeKamuiProjectile::new)
				.func_220321_a(0.5F, 0.5F).func_206830_a("projectile_kakashi_kamui").setRegistryName("projectile_kakashi_kamui");
	}

	/** Obito's Kamui projectile; applies its effect where it hits a block. */
	public static class ObitoKamuiProjectile extends AbstractArrowEntity {
		/**
		 * The packet content is ignored, and the type always comes from OBITO_KAMUI.
		 */
		public ObitoKamuiProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(OBITO_KAMUI, world);
			// Every constructor sets DISALLOWED, so these projectiles can never be picked up.
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public ObitoKamuiProjectile(EntityType<? extends ObitoKamuiProjectile> type, World world) {
			super(type, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public ObitoKamuiProjectile(EntityType<? extends ObitoKamuiProjectile> type, double x, double y, double z,
				World world) {
			super(type, x, y, z, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public ObitoKamuiProjectile(EntityType<? extends ObitoKamuiProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Forge's spawning packet is what causes the custom client factory, the packet
			// constructor, to be used on clients.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected ItemStack func_184550_j() {
			// An empty stack means nothing is dropped or returned as an item.
			return ItemStack.field_190927_a;
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			// After the base handling, the count read through func_85035_bI is lowered by one on
			// the entity that was hit.
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_230299_a_(net.minecraft.util.math.BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			// The block position's integer coordinates become doubles, so the helper gets the
			// block's corner and not its centre.
			double x = blockRayTraceResult.func_216350_a().func_177958_n();
			double y = blockRayTraceResult.func_216350_a().func_177956_o();
			double z = blockRayTraceResult.func_216350_a().func_177952_p();
			KamuiJutsuCastHelper.applyObitoBlockImpact(this, x, y, z);
		}

		@Override
		public void func_70071_h_() {
			// Runs before super, so a projectile removed here does not move or tick.
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			// The helper tick runs after the base movement for this tick.
			KamuiJutsuCastHelper.tickObitoProjectile(this);
			// The projectile is discarded once field_70254_i is set and does not stay where it
			// landed.
			if (this.field_70254_i)
				this.func_70106_y();
		}
	}

	/** Kakashi's Kamui projectile; applies its effect to the entity it hits. */
	public static class HatakeKamuiProjectile extends AbstractArrowEntity {
		/**
		 * As with the Obito projectile, the type always comes from HATAKE_KAMUI.
		 */
		public HatakeKamuiProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(HATAKE_KAMUI, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public HatakeKamuiProjectile(EntityType<? extends HatakeKamuiProjectile> type, World world) {
			super(type, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public HatakeKamuiProjectile(EntityType<? extends HatakeKamuiProjectile> type, double x, double y, double z,
				World world) {
			super(type, x, y, z, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
		}

		public HatakeKamuiProjectile(EntityType<? extends HatakeKamuiProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world);
			this.field_70251_a = PickupStatus.DISALLOWED;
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
			Entity entity = entityRayTraceResult.func_216348_a();
			// The hit entity is passed as it is to the helper after the base hit handling.
			KamuiJutsuCastHelper.applyHatakeEntityImpact(this, entity);
		}

		@Override
		public void func_70071_h_() {
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			// Unlike the Obito projectile, this skips the helper tick when super has already set
			// field_70128_L.
			if (this.field_70128_L)
				return;
			KamuiJutsuCastHelper.tickHatakeProjectile(this);
			if (this.field_70254_i)
				this.func_70106_y();
		}
	}
}
