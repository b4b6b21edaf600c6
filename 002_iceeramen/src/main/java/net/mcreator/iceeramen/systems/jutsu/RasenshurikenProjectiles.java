/*
 * Declares ten projectile entity types for Rasenshuriken variants and the entity classes behind
 * them. Each static field is built by register, whose custom client factory lets Forge's spawn
 * packet rebuild the matching subclass on the client. Every tick goes through BaseProjectile in a
 * fixed order: it drops invalid entities, runs the arrow superclass tick, then hands a fixed label
 * string to the subclass hook. The plain Rasenshuriken sends entity hits, block hits and its tick
 * to dedicated service methods. The ImpactProjectile variants share a timed tick and differ only
 * in which service method their block impact calls.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.function.BiFunction;

import net.minecraft.entity.Entity;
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

public final class RasenshurikenProjectiles {
	/**
	 * Static fields are set in declaration order when this class loads, each through register. The
	 * packet constructors below read these fields, which works because they run only later, when a
	 * spawn packet arrives.
	 */
	public static final EntityType<RasenshurikenProjectile> RASENSHURIKEN =
			register("projectile_rasenshuriken", RasenshurikenProjectile::new, RasenshurikenProjectile::new);
	/**
	 * Every multi variant is registered the same way. The names, with or without underscores, are
	 * used exactly as written and become the registry names, so renaming one changes its id.
	 */
	public static final EntityType<GreenMultiProjectile> GREEN_MULTI =
			register("projectile_rasenshuriken_green_multi", GreenMultiProjectile::new, GreenMultiProjectile::new);
	public static final EntityType<InkMultiProjectile> INK_MULTI =
			register("projectile_rasenshuriken_ink_multi", InkMultiProjectile::new, InkMultiProjectile::new);
	public static final EntityType<PinkMultiProjectile> PINK_MULTI =
			register("projectile_rasenshuriken_pink_multi", PinkMultiProjectile::new, PinkMultiProjectile::new);
	public static final EntityType<WaterMultiProjectile> WATER_MULTI =
			register("projectile_rasenshurikenwatermulti", WaterMultiProjectile::new, WaterMultiProjectile::new);
	public static final EntityType<BoilMultiProjectile> BOIL_MULTI =
			register("projectile_rasenshurikenboilmulti", BoilMultiProjectile::new, BoilMultiProjectile::new);
	public static final EntityType<MatatabiMultiProjectile> MATATABI_MULTI =
			register("projectile_rasenshurikenmatatabimulti", MatatabiMultiProjectile::new, MatatabiMultiProjectile::new);
	public static final EntityType<MagnetMultiProjectile> MAGNET_MULTI =
			register("projectile_rasenshurikenmagnetmulti", MagnetMultiProjectile::new, MagnetMultiProjectile::new);
	public static final EntityType<LavaMultiProjectile> LAVA_MULTI =
			register("projectile_rasenshurikenlavamulti", LavaMultiProjectile::new, LavaMultiProjectile::new);
	public static final EntityType<SuperTailedBeastProjectile> SUPER_TAILED_BEAST =
			register("projectile_super_tailed_beast_rasenshuriken", SuperTailedBeastProjectile::new, SuperTailedBeastProjectile::new);

	/**
	 * Private constructor: only the static types and nested classes are meant to be used.
	 */
	private RasenshurikenProjectiles() {
	}

	/**
	 * Builds a MISC-classified EntityType that receives velocity updates, with tracking range 64
	 * and update interval 2. The same registryName string goes to func_206830_a and to
	 * setRegistryName. clientFactory is what turns Forge's spawn message into an entity on the
	 * client.
	 */
	private static <T extends BaseProjectile> EntityType<T> register(String registryName, EntityType.IFactory<T> factory,
			BiFunction<FMLPlayMessages.SpawnEntity, World, T> clientFactory) {
		return (EntityType<T>) EntityType.Builder.<T>func_220322_a(factory, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true)
				.setTrackingRange(64)
				.setUpdateInterval(2)
				.setCustomClientFactory(clientFactory)
				.func_220321_a(0.5F, 0.5F)
				.func_206830_a(registryName)
				.setRegistryName(registryName);
	}

	/**
	 * sourceId is fixed at construction and passed unchanged to tickRasenshurikenProjectile every
	 * tick, which is how the subclasses tell the service which variant is ticking.
	 */
	public static abstract class BaseProjectile extends AbstractArrowEntity implements KamuiRiftRelocatable {
		private final String sourceId;

		/**
		 * The three constructors mirror AbstractArrowEntity's forms: type and world only, an
		 * explicit position, or a shooting LivingEntity. Each one only adds the sourceId.
		 */
		protected BaseProjectile(EntityType<? extends BaseProjectile> type, World world, String sourceId) {
			super((EntityType<? extends AbstractArrowEntity>) type, world);
			this.sourceId = sourceId;
		}

		protected BaseProjectile(EntityType<? extends BaseProjectile> type, double x, double y, double z, World world, String sourceId) {
			super((EntityType<? extends AbstractArrowEntity>) type, x, y, z, world);
			this.sourceId = sourceId;
		}

		protected BaseProjectile(EntityType<? extends BaseProjectile> type, LivingEntity entity, World world, String sourceId) {
			super((EntityType<? extends AbstractArrowEntity>) type, entity, world);
			this.sourceId = sourceId;
		}

		/**
		 * Uses Forge's spawn packet so that the client builds the entity through the custom client
		 * factory set in register.
		 */
		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Client-only accessor returning the ItemStack.field_190927_a constant; func_184550_j
		 * below returns the same constant.
		 */
		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		/**
		 * After the superclass handling for a hit LivingEntity, lowers the value func_85035_bI
		 * reports by one and writes it back through func_85034_r.
		 */
		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public boolean isKamuiRiftable() {
			// False once field_70128_L or field_70254_i is set, or when the func_189985_c value of
			// the motion from func_213322_ci is at most 1.0E-6. A projectile with near-zero motion
			// is therefore not offered to a rift.
			return !field_70128_L && !field_70254_i && this.func_213322_ci().func_189985_c() > 1.0E-6D;
		}

		@Override
		public boolean relocateForKamuiRift(LivingEntity caster, Vector3d origin, Vector3d direction, double speed) {
			// Returns false and changes nothing in any of these cases: either flag is set, the
			// call runs where field_72995_K is true, direction is null, direction's func_189985_c
			// value is below 1.0E-8, or speed is NaN, infinite or not positive. For example, speed
			// 0.0 returns false and leaves motion as it was.
			if (field_70128_L || field_70254_i || field_70170_p.field_72995_K || direction == null || direction.func_189985_c() < 1.0E-8D || !Double.isFinite(speed)
					|| speed <= 0.0D)
				return false;
			// Restarts field_70173_aa at 0, the same counter RendingSlashCastHelper.tickProjectile
			// compares with MAX_LIFE_TICKS, so any check on it counts from the relocation.
			this.field_70173_aa = 0;
			// The new motion is direction after func_72432_b, scaled by speed. It replaces the old
			// motion rather than adding to it.
			this.func_213317_d(direction.func_72432_b().func_186678_a(speed));
			return true;
		}

		@Override
		public void func_70071_h_() {
			// Order matters here. removeIfInvalid can end the tick before anything runs; the
			// superclass tick may fire the hit handlers; the subclass hook runs next. Only after
			// that is the entity removed if field_70254_i became set, so the hook still sees that
			// last tick.
			if (JutsuProjectileLifecycle.removeIfInvalid(this))
				return;
			super.func_70071_h_();
			tickRasenshurikenProjectile(sourceId);
			if (field_70254_i)
				this.func_70106_y();
		}

		/**
		 * Per-tick hook for subclasses, called after the superclass tick. No side check is made
		 * here, so it runs wherever func_70071_h_ runs.
		 */
		protected abstract void tickRasenshurikenProjectile(String sourceId);
	}

	/**
	 * Plain Rasenshuriken: its entity hits, block hits and tick each go to a dedicated
	 * RasenshurikenProjectileService method instead of the ImpactProjectile path.
	 */
	public static class RasenshurikenProjectile extends BaseProjectile {
		/**
		 * Client factory constructor: the packet itself is ignored and the type is always
		 * RASENSHURIKEN.
		 */
		public RasenshurikenProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(RASENSHURIKEN, world, "Rasenshuriken");
		}

		public RasenshurikenProjectile(EntityType<? extends RasenshurikenProjectile> type, World world) {
			super(type, world, "Rasenshuriken");
		}

		public RasenshurikenProjectile(EntityType<? extends RasenshurikenProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world, "Rasenshuriken");
		}

		public RasenshurikenProjectile(EntityType<? extends RasenshurikenProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world, "Rasenshuriken");
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			super.func_213868_a(entityRayTraceResult);
			// Reports the projectile's own coordinates, not the hit entity's, after the superclass
			// hit handling. The owner from func_234616_v_ is passed as it is.
			RasenshurikenProjectileService.impactBaseEntity(this.field_70170_p, this.func_234616_v_(), this.func_226277_ct_(), this.func_226278_cu_(),
					this.func_226281_cx_());
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			// Passes the integer coordinates of the struck block from func_216350_a, widened to
			// double. For example, a block at (10, 64, -3) gives x=10.0, y=64.0, z=-3.0.
			RasenshurikenProjectileService.impactBaseBlock(this.field_70170_p, this.func_234616_v_(), blockRayTraceResult.func_216350_a().func_177958_n(),
					blockRayTraceResult.func_216350_a().func_177956_o(), blockRayTraceResult.func_216350_a().func_177952_p());
		}

		@Override
		protected void tickRasenshurikenProjectile(String sourceId) {
			// sourceId is ignored; this tick is the same for every plain Rasenshuriken.
			RasenshurikenProjectileService.tickBaseProjectile(this);
		}
	}

	/**
	 * Base for the variants whose only custom hit effect is a block impact. Entity hits are not
	 * overridden here, so they get just the superclass behaviour.
	 */
	public static abstract class ImpactProjectile extends BaseProjectile {
		protected ImpactProjectile(EntityType<? extends ImpactProjectile> type, World world, String sourceId) {
			super(type, world, sourceId);
		}

		protected ImpactProjectile(EntityType<? extends ImpactProjectile> type, double x, double y, double z, World world, String sourceId) {
			super(type, x, y, z, world, sourceId);
		}

		protected ImpactProjectile(EntityType<? extends ImpactProjectile> type, LivingEntity entity, World world, String sourceId) {
			super(type, entity, world, sourceId);
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			// Same integer block coordinates as the plain Rasenshuriken, handed to the subclass's
			// impact.
			impact(this.field_70170_p, this.func_234616_v_(), blockRayTraceResult.func_216350_a().func_177958_n(),
					blockRayTraceResult.func_216350_a().func_177956_o(), blockRayTraceResult.func_216350_a().func_177952_p());
		}

		@Override
		protected void tickRasenshurikenProjectile(String sourceId) {
			// One timed tick shared by every variant; the label, such as "Lava Rasenshuriken", is
			// the only thing that tells them apart in the service.
			RasenshurikenProjectileService.tickTimedProjectile(this, sourceId);
		}

		/**
		 * Each variant implements this only to choose its RasenshurikenProjectileService impact
		 * method.
		 */
		protected abstract void impact(World world, Entity owner, double x, double y, double z);
	}

	/**
	 * Label "Green Rasenshuriken"; block impacts go to impactGreenMulti, and the packet
	 * constructor always uses GREEN_MULTI.
	 */
	public static class GreenMultiProjectile extends ImpactProjectile {
		public GreenMultiProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(GREEN_MULTI, world, "Green Rasenshuriken");
		}

		public GreenMultiProjectile(EntityType<? extends GreenMultiProjectile> type, World world) {
			super(type, world, "Green Rasenshuriken");
		}

		public GreenMultiProjectile(EntityType<? extends GreenMultiProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world, "Green Rasenshuriken");
		}

		public GreenMultiProjectile(EntityType<? extends GreenMultiProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world, "Green Rasenshuriken");
		}

		@Override
		protected void impact(World world, Entity owner, double x, double y, double z) {
			RasenshurikenProjectileService.impactGreenMulti(world, owner, x, y, z);
		}
	}

	/**
	 * Label "Ink Rasenshuriken"; block impacts go to impactInkMulti, and the packet constructor
	 * always uses INK_MULTI.
	 */
	public static class InkMultiProjectile extends ImpactProjectile {
		public InkMultiProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(INK_MULTI, world, "Ink Rasenshuriken");
		}

		public InkMultiProjectile(EntityType<? extends InkMultiProjectile> type, World world) {
			super(type, world, "Ink Rasenshuriken");
		}

		public InkMultiProjectile(EntityType<? extends InkMultiProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world, "Ink Rasenshuriken");
		}

		public InkMultiProjectile(EntityType<? extends InkMultiProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world, "Ink Rasenshuriken");
		}

		@Override
		protected void impact(World world, Entity owner, double x, double y, double z) {
			RasenshurikenProjectileService.impactInkMulti(world, owner, x, y, z);
		}
	}

	/**
	 * Label "Pink Rasenshuriken"; block impacts go to impactPinkMulti, and the packet constructor
	 * always uses PINK_MULTI.
	 */
	public static class PinkMultiProjectile extends ImpactProjectile {
		public PinkMultiProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(PINK_MULTI, world, "Pink Rasenshuriken");
		}

		public PinkMultiProjectile(EntityType<? extends PinkMultiProjectile> type, World world) {
			super(type, world, "Pink Rasenshuriken");
		}

		public PinkMultiProjectile(EntityType<? extends PinkMultiProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world, "Pink Rasenshuriken");
		}

		public PinkMultiProjectile(EntityType<? extends PinkMultiProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world, "Pink Rasenshuriken");
		}

		@Override
		protected void impact(World world, Entity owner, double x, double y, double z) {
			RasenshurikenProjectileService.impactPinkMulti(world, owner, x, y, z);
		}
	}

	/**
	 * Label "Water Rasenshuriken"; block impacts go to impactWaterMulti, registered as
	 * projectile_rasenshurikenwatermulti.
	 */
	public static class WaterMultiProjectile extends ImpactProjectile {
		public WaterMultiProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(WATER_MULTI, world, "Water Rasenshuriken");
		}

		public WaterMultiProjectile(EntityType<? extends WaterMultiProjectile> type, World world) {
			super(type, world, "Water Rasenshuriken");
		}

		public WaterMultiProjectile(EntityType<? extends WaterMultiProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world, "Water Rasenshuriken");
		}

		public WaterMultiProjectile(EntityType<? extends WaterMultiProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world, "Water Rasenshuriken");
		}

		@Override
		protected void impact(World world, Entity owner, double x, double y, double z) {
			RasenshurikenProjectileService.impactWaterMulti(world, owner, x, y, z);
		}
	}

	/**
	 * Label "Boil Rasenshuriken"; block impacts go to impactBoilMulti, and the packet constructor
	 * always uses BOIL_MULTI.
	 */
	public static class BoilMultiProjectile extends ImpactProjectile {
		public BoilMultiProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(BOIL_MULTI, world, "Boil Rasenshuriken");
		}

		public BoilMultiProjectile(EntityType<? extends BoilMultiProjectile> type, World world) {
			super(type, world, "Boil Rasenshuriken");
		}

		public BoilMultiProjectile(EntityType<? extends BoilMultiProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world, "Boil Rasenshuriken");
		}

		public BoilMultiProjectile(EntityType<? extends BoilMultiProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world, "Boil Rasenshuriken");
		}

		@Override
		protected void impact(World world, Entity owner, double x, double y, double z) {
			RasenshurikenProjectileService.impactBoilMulti(world, owner, x, y, z);
		}
	}

	/**
	 * Label "Matatabi Rasenshuriken"; block impacts go to impactMatatabiMulti, and the packet
	 * constructor always uses MATATABI_MULTI.
	 */
	public static class MatatabiMultiProjectile extends ImpactProjectile {
		public MatatabiMultiProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(MATATABI_MULTI, world, "Matatabi Rasenshuriken");
		}

		public MatatabiMultiProjectile(EntityType<? extends MatatabiMultiProjectile> type, World world) {
			super(type, world, "Matatabi Rasenshuriken");
		}

		public MatatabiMultiProjectile(EntityType<? extends MatatabiMultiProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world, "Matatabi Rasenshuriken");
		}

		public MatatabiMultiProjectile(EntityType<? extends MatatabiMultiProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world, "Matatabi Rasenshuriken");
		}

		@Override
		protected void impact(World world, Entity owner, double x, double y, double z) {
			RasenshurikenProjectileService.impactMatatabiMulti(world, owner, x, y, z);
		}
	}

	/**
	 * Label "Magnet Rasenshuriken"; block impacts go to impactMagnetMulti, and the packet
	 * constructor always uses MAGNET_MULTI.
	 */
	public static class MagnetMultiProjectile extends ImpactProjectile {
		public MagnetMultiProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(MAGNET_MULTI, world, "Magnet Rasenshuriken");
		}

		public MagnetMultiProjectile(EntityType<? extends MagnetMultiProjectile> type, World world) {
			super(type, world, "Magnet Rasenshuriken");
		}

		public MagnetMultiProjectile(EntityType<? extends MagnetMultiProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world, "Magnet Rasenshuriken");
		}

		public MagnetMultiProjectile(EntityType<? extends MagnetMultiProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world, "Magnet Rasenshuriken");
		}

		@Override
		protected void impact(World world, Entity owner, double x, double y, double z) {
			RasenshurikenProjectileService.impactMagnetMulti(world, owner, x, y, z);
		}
	}

	/**
	 * Label "Lava Rasenshuriken"; block impacts go to impactLavaMulti, and the packet constructor
	 * always uses LAVA_MULTI.
	 */
	public static class LavaMultiProjectile extends ImpactProjectile {
		public LavaMultiProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(LAVA_MULTI, world, "Lava Rasenshuriken");
		}

		public LavaMultiProjectile(EntityType<? extends LavaMultiProjectile> type, World world) {
			super(type, world, "Lava Rasenshuriken");
		}

		public LavaMultiProjectile(EntityType<? extends LavaMultiProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world, "Lava Rasenshuriken");
		}

		public LavaMultiProjectile(EntityType<? extends LavaMultiProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world, "Lava Rasenshuriken");
		}

		@Override
		protected void impact(World world, Entity owner, double x, double y, double z) {
			RasenshurikenProjectileService.impactLavaMulti(world, owner, x, y, z);
		}
	}

	/**
	 * Follows the same ImpactProjectile path as the multi variants, but its impact goes to
	 * impactSuper and its label is "Super Tailed Beast Rasenshuriken".
	 */
	public static class SuperTailedBeastProjectile extends ImpactProjectile {
		public SuperTailedBeastProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(SUPER_TAILED_BEAST, world, "Super Tailed Beast Rasenshuriken");
		}

		public SuperTailedBeastProjectile(EntityType<? extends SuperTailedBeastProjectile> type, World world) {
			super(type, world, "Super Tailed Beast Rasenshuriken");
		}

		public SuperTailedBeastProjectile(EntityType<? extends SuperTailedBeastProjectile> type, double x, double y, double z, World world) {
			super(type, x, y, z, world, "Super Tailed Beast Rasenshuriken");
		}

		public SuperTailedBeastProjectile(EntityType<? extends SuperTailedBeastProjectile> type, LivingEntity entity, World world) {
			super(type, entity, world, "Super Tailed Beast Rasenshuriken");
		}

		@Override
		protected void impact(World world, Entity owner, double x, double y, double z) {
			RasenshurikenProjectileService.impactSuper(world, owner, x, y, z);
		}
	}
}
