/*
 * Registers an arrow-based Night Guy projectile entity that cannot be picked up, and provides
 * server-side ways to launch it, along the caster's look or aimed at a target. Each launch
 * validates a server world, builds the projectile with the caster as shooter, applies the shared
 * configuration, spawns it and plays a sound. Each tick the projectile reapplies its flight
 * settings, emits particle trails, schedules expiry, and removes itself once lodged in the ground.
 * Hits count only while the owner is live, adding a server-only explosion and visual burst to the
 * vanilla hit.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Random;

import net.mcreator.iceeramen.particle.BloodwaterparticleParticle;
import net.mcreator.iceeramen.systems.weapons.WeaponProjectileService;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.particles.ParticleTypes;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class NightGuyProjectiles {
	public static final String SOURCE_ID = "night_guy";
	public static final double DAMAGE = 15.0D;
	public static final int KNOCKBACK = 5;
	public static final float LOOK_CAST_POWER = 1.0F;
	public static final float TARGET_CAST_SPEED = 2.0F;
	public static final int PROJECTILE_LIFETIME_TICKS = 200;

	/**
	 * Built once during class initialization; validateServerCast refuses casts if it is null.
	 */
	public static final EntityType<NightGuyProjectile> NIGHT_GUY = register();

	private NightGuyProjectiles() {
	}

	private static EntityType<NightGuyProjectile> register() {
		// A 0.5 by 0.5 entity tracked within 64 blocks, updated every 2 ticks with velocity
		// updates, and rebuilt on the client through the packet constructor.
		return (EntityType) (Object) EntityType.Builder.func_220322_a(NightGuyProjectile::new, EntityClassification.MISC)
		 .setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
		 .setCustomClientFactory(NightGuyProjectile::new).func_220321_a(0.5F, 0.5F).func_206830_a("projectile_night_guy").setRegistryName("projectile_night_guy");
	}

	/**
	 * Velocity follows the caster's look vector at speed power times 2 with no spread. Sound pitch
	 * is 1/(r*0.5+1)+power/2 for random r in [0,1), so power 1 gives about 1.17 to 1.5.
	 */
	public static NightGuyProjectile shootFromLook(World world, LivingEntity caster, Random random, float power,
			double damage, int knockback) {
		validateServerCast(world, caster);
		if (random == null) {
			throw new IllegalArgumentException("night_guy cast requires a random source.");
		}

		NightGuyProjectile projectile = new NightGuyProjectile(NIGHT_GUY, caster, world);
		projectile.func_70186_c(caster.func_70676_i(1.0F).field_72450_a, caster.func_70676_i(1.0F).field_72448_b,
				caster.func_70676_i(1.0F).field_72449_c, power * 2.0F, 0.0F);
		configureProjectile(projectile, damage, knockback);
		world.func_217376_c(projectile);
		world.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_(),
				caster.func_226281_cx_(), SoundEvents.field_187539_bB, SoundCategory.PLAYERS, 1.0F,
				1.0F / (random.nextFloat() * 0.5F + 1.0F) + power / 2.0F);
		return projectile;
	}

	/**
	 * Uses the caster's own world and random source with the default power, damage and knockback.
	 */
	public static NightGuyProjectile shootFromLook(LivingEntity caster) {
		if (caster == null) {
			throw new IllegalArgumentException("night_guy cast requires a caster.");
		}
		return shootFromLook(caster.field_70170_p, caster, caster.func_70681_au(), LOOK_CAST_POWER, DAMAGE, KNOCKBACK);
	}

	/**
	 * Aims 1.1 below the target's eye height and raises the vertical component by 0.2 per block of
	 * horizontal distance, so a target 10 blocks away adds 2. Speed is 2 with spread 12, and the
	 * pitch has no power term.
	 */
	public static NightGuyProjectile shootAtTarget(LivingEntity caster, LivingEntity target) {
		if (caster == null || target == null) {
			throw new IllegalArgumentException("night_guy target cast requires caster and target.");
		}
		validateServerCast(caster.field_70170_p, caster);
		NightGuyProjectile projectile = new NightGuyProjectile(NIGHT_GUY, caster, caster.field_70170_p);
		configureProjectile(projectile, DAMAGE, KNOCKBACK);
		double targetY = target.func_226278_cu_() + target.func_70047_e() - 1.1D;
		double deltaX = target.func_226277_ct_() - caster.func_226277_ct_();
		double deltaZ = target.func_226281_cx_() - caster.func_226281_cx_();
		projectile.func_70186_c(deltaX,
				targetY - projectile.func_226278_cu_() + MathHelper.func_76133_a(deltaX * deltaX + deltaZ * deltaZ) * 0.2D,
				deltaZ, TARGET_CAST_SPEED, 12.0F);
		caster.field_70170_p.func_217376_c(projectile);
		caster.field_70170_p.func_184148_a((PlayerEntity) null, caster.func_226277_ct_(), caster.func_226278_cu_(),
				caster.func_226281_cx_(), SoundEvents.field_187539_bB, SoundCategory.PLAYERS, 1.0F,
				1.0F / (caster.func_70681_au().nextFloat() * 0.5F + 1.0F));
		return projectile;
	}

	/**
	 * Shared setup for both launch paths: silent, non-critical, given the damage and knockback,
	 * without gravity, and with pickup disallowed.
	 */
	public static void configureProjectile(NightGuyProjectile projectile, double damage, int knockback) {
		if (projectile == null) {
			throw new IllegalArgumentException("night_guy projectile cannot be null.");
		}
		projectile.func_174810_b(true);
		projectile.func_70243_d(false);
		projectile.func_70239_b(damage);
		projectile.func_70240_a(knockback);
		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
	}

	/**
	 * Client worlds get no effect. The explosion centre is truncated toward zero per axis, so x
	 * -3.7 becomes -3, while the visual burst uses the exact position and flags whether a living
	 * entity was hit.
	 */
	private static void applyImpact(World world, double x, double y, double z, boolean livingTarget, Entity owner) {
		if (world == null) {
			throw new IllegalArgumentException("night_guy impact requires a world.");
		}
		if (!(world instanceof ServerWorld)) {
			return;
		}

		ServerWorld serverWorld = (ServerWorld) world;
		JutsuRadialCombat.applyExplosion(serverWorld, owner, new Vector3d((int) x, (int) y, (int) z), 15.0F);
		JutsuVisualBurstNetwork.send(serverWorld, 29, new Vector3d(x, y, z), new Vector3d(0.0D, 1.0D, 0.0D), 1.0F,
				livingTarget ? 1 : 0, serverWorld.field_73012_v.nextInt(), 96.0D);
	}

	/**
	 * Runs every tick, so the gravity and pickup settings are reapplied and the expiry request is
	 * repeated each time.
	 */
	private static void applyFlightParticles(NightGuyProjectile projectile) {
		if (projectile == null || projectile.field_70170_p == null) {
			throw new IllegalArgumentException("night_guy flight requires a projectile in a world.");
		}

		projectile.func_189654_d(true);
		projectile.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		JutsuClientParticleTrail.spawn(projectile, ParticleTypes.field_197631_x, 6, 0.34D, 0.09D);
		JutsuClientParticleTrail.spawn(projectile, BloodwaterparticleParticle.particle, 3, 0.28D, 0.08D);
		WeaponProjectileService.expireProjectileAfterTicks(projectile, PROJECTILE_LIFETIME_TICKS, SOURCE_ID);
	}

	private static void validateServerCast(World world, LivingEntity caster) {
		if (NIGHT_GUY == null) {
			throw new IllegalStateException("night_guy projectile entity type is not registered.");
		}
		// A client world fails this check, so launching from the client throws.
		if (world == null || caster == null || world.field_72995_K) {
			throw new IllegalArgumentException("night_guy casts require a server world and caster.");
		}
	}

	public static class NightGuyProjectile extends AbstractArrowEntity {
		/**
		 * The spawn packet's contents are not read here; the registered type is used.
		 */
		public NightGuyProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(NIGHT_GUY, world);
		}

		public NightGuyProjectile(EntityType<? extends NightGuyProjectile> type, World world) {
			super((EntityType) type, world);
		}

		public NightGuyProjectile(EntityType<? extends NightGuyProjectile> type, double x, double y, double z,
				World world) {
			super((EntityType) type, x, y, z, world);
		}

		public NightGuyProjectile(EntityType<? extends NightGuyProjectile> type, LivingEntity entity, World world) {
			super((EntityType) type, entity, world);
		}

		/**
		 * Uses the Forge spawning packet so the client builds the entity through the custom client
		 * factory.
		 */
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		/**
		 * An empty stack means nothing is handed back from this projectile.
		 */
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
			Entity liveOwner = JutsuOwnerLifecycle.getLiveProjectileOwner(this);
			if (liveOwner == null) {
				return;
			}
			super.func_213868_a(entityRayTraceResult);
			applyImpact(this.field_70170_p, this.func_226277_ct_(), this.func_226278_cu_(), this.func_226281_cx_(),
					entityRayTraceResult.func_216348_a() instanceof LivingEntity, liveOwner);
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			Entity liveOwner = JutsuOwnerLifecycle.getLiveProjectileOwner(this);
			if (liveOwner == null) {
				return;
			}
			super.func_230299_a_(blockRayTraceResult);
			applyImpact(this.field_70170_p, blockRayTraceResult.func_216350_a().func_177958_n(),
					blockRayTraceResult.func_216350_a().func_177956_o(), blockRayTraceResult.func_216350_a().func_177952_p(),
					false, liveOwner);
		}

		@Override
		public void func_70071_h_() {
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			super.func_70071_h_();
			applyFlightParticles(this);
			if (this.field_70254_i) {
				this.func_70106_y();
			}
		}
	}
}
