/*
 * Defines the lightning ball projectile type and how it behaves: an arrow with no gravity that
 * cannot be picked up and carries a visual seed to clients. While it flies it trails spark and arc
 * particles on the client; on the server it hands entity and block impacts to
 * LightningBallCastHelper and then removes itself. The seed is kept in a local field and in synced
 * entity data, and is also written into the spawn packet so a client has it as soon as the entity
 * appears. On the server, ticks and entity hits are skipped while JutsuOwnerLifecycle reports no
 * live owner, and the ball is removed after 61 counted ticks of flight if nothing ends it sooner.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.mcreator.iceeramen.particle.LightningBallArcParticle;
import net.mcreator.iceeramen.particle.LightningBallSparkParticle;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class LightningBallProjectiles {
	/**
	 * Built once when the class loads. The 0.5 by 0.5 box, the 64-block tracking range and
	 * velocity updates every 2 ticks shape how clients follow the ball.
	 */
	public static final EntityType<LightningBallProjectile> LIGHTNING_BALL = registerLightningBall();

	private LightningBallProjectiles() {
	}

	private static EntityType<LightningBallProjectile> registerLightningBall() {
		// The double cast is needed because setRegistryName hands back the builder's wildcard type
		// rather than EntityType<LightningBallProjectile>.
		return (EntityType<LightningBallProjectile>) (EntityType<?>) EntityType.Builder
				.<LightningBallProjectile>func_220322_a(LightningBallProjectile::new, EntityClassification.MISC)
				.setShouldReceiveVelocityUpdates(true).setTrackingRange(64).setUpdateInterval(2)
				.setCustomClientFactory(LightningBallProjectile::new).func_220321_a(0.5F, 0.5F)
				.func_206830_a("projectile_lightning_ball").setRegistryName("projectile_lightning_ball");
	}

	public static class LightningBallProjectile extends AbstractArrowEntity implements IEntityAdditionalSpawnData {
		/**
		 * Synced copy of the seed, registered with default 0; getLightningBallSeed treats 0 as
		 * unset.
		 */
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
				.<Integer>func_187226_a(LightningBallProjectile.class, DataSerializers.field_187192_b);

		private int lightningBallSeed = 0;
		/**
		 * Counts the ticks that get past the owner and validity checks; it drives the lifetime cap
		 * and the every-other-tick arc particle.
		 */
		private int flightTicks = 0;

		public LightningBallProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(LIGHTNING_BALL, world);
			// Pickup is disallowed in every constructor and again on each tick, so the ball can
			// never be collected as an arrow.
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public LightningBallProjectile(EntityType<? extends LightningBallProjectile> type, World world) {
			super(type, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public LightningBallProjectile(EntityType<? extends LightningBallProjectile> type, double x, double y,
				double z, World world) {
			super(type, x, y, z, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public LightningBallProjectile(EntityType<? extends LightningBallProjectile> type, LivingEntity entity,
				World world) {
			super(type, entity, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
		}

		public void setLightningBallVisual(int visualSeed) {
			this.lightningBallSeed = visualSeed;
			// Writes both copies, so the local field answers at once and the synced value reaches
			// tracking clients.
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
		}

		public int getLightningBallSeed() {
			// A nonzero local seed wins; otherwise the synced value is read, so a client that only
			// received data-manager updates still gets the seed.
			return this.lightningBallSeed != 0 ? this.lightningBallSeed
					: this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.writeInt(this.getLightningBallSeed());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			int visualSeed = buffer.readInt();
			// Rejects spawn data longer than the single int written by writeSpawnData before the
			// seed is applied.
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Lightning Ball spawn data");
			this.setLightningBallVisual(visualSeed);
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
			// After the parent's hurt effects, takes one off the target's stuck-arrow count.
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_70100_b_(PlayerEntity entity) {
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			if (!this.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
				return;
			}

			// Taken before the parent hit logic runs, since that logic may change the motion. It
			// is the reversed unit velocity, or straight up when the squared speed is at most
			// 1.0E-5.
			Vector3d impactDirection = this.func_213322_ci().func_189985_c() > 1.0E-5D
					? this.func_213322_ci().func_72432_b().func_186678_a(-1.0D)
					: new Vector3d(0.0D, 1.0D, 0.0D);
			super.func_213868_a(entityRayTraceResult);

			if (!this.field_70170_p.field_72995_K) {
				LightningBallCastHelper.applyEntityImpact(this.field_70170_p, this.func_226277_ct_(),
						this.func_226278_cu_(), this.func_226281_cx_(), this.func_234616_v_(),
						entityRayTraceResult.func_216348_a(), impactDirection);
				// The ball is removed on the server right after the impact is applied, so each
				// ball delivers a single impact.
				this.func_70106_y();
			}
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			if (!this.field_70170_p.field_72995_K) {
				Vector3d hit = blockRayTraceResult.func_216347_e();
				Direction face = blockRayTraceResult.func_216354_b();
				// The normal of the struck face serves as the impact direction; hitting the top of
				// a block gives (0, 1, 0).
				Vector3d impactDirection = new Vector3d(face.func_82601_c(), face.func_96559_d(), face.func_82599_e());
				LightningBallCastHelper.applyBlockImpact(this.field_70170_p, hit.field_72450_a, hit.field_72448_b,
						hit.field_72449_c, this.func_234616_v_(), impactDirection);
				this.func_70106_y();
			}
		}

		@Override
		public void func_70071_h_() {
			if (!this.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
				return;
			}
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			super.func_70071_h_();
			// Reapplied after the parent tick along with no-gravity, so the ball keeps a straight
			// flight line.
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
			this.func_189654_d(true);
			this.flightTicks++;

			if (this.field_70170_p.field_72995_K) {
				this.spawnClientTravelParticles();
			}
			// Removed once it lands in a block, or once flightTicks passes 60, which is its 61st
			// counted tick.
			if (!this.field_70170_p.field_72995_K && (this.field_70254_i || this.flightTicks > 60)) {
				this.func_70106_y();
			}
		}

		private void spawnClientTravelParticles() {
			Vector3d motion = this.func_213322_ci();
			// No trail is drawn when the ball is nearly still, because normalizing a near-zero
			// vector gives no usable direction.
			if (motion.func_189985_c() < 1.0E-5D) {
				return;
			}
			// Particles start 0.34 blocks behind the ball, raised 0.12, and jittered by up to
			// ±0.08 on each axis.
			Vector3d back = motion.func_72432_b().func_186678_a(-0.34D);
			double x = this.func_226277_ct_() + back.field_72450_a + (this.field_70146_Z.nextDouble() - 0.5D) * 0.16D;
			double y = this.func_226278_cu_() + 0.12D + back.field_72448_b
					+ (this.field_70146_Z.nextDouble() - 0.5D) * 0.16D;
			double z = this.func_226281_cx_() + back.field_72449_c + (this.field_70146_Z.nextDouble() - 0.5D) * 0.16D;
			// The drift moves backward at 0.034 blocks per tick, plus up to ±0.0175 of random
			// motion per axis.
			Vector3d drift = back.func_186678_a(0.1D).func_72441_c((this.field_70146_Z.nextDouble() - 0.5D) * 0.035D,
					(this.field_70146_Z.nextDouble() - 0.5D) * 0.035D,
					(this.field_70146_Z.nextDouble() - 0.5D) * 0.035D);
			this.field_70170_p.func_195594_a(
					LightningBallSparkParticle.particle, x, y, z, drift.field_72450_a,
					drift.field_72448_b, drift.field_72449_c);
			// Arcs appear only on even flightTicks, at 1.35 times the spark's drift.
			if (this.flightTicks % 2 == 0) {
				this.field_70170_p.func_195594_a(LightningBallArcParticle.particle, x, y, z,
						drift.field_72450_a * 1.35D, drift.field_72448_b * 1.35D, drift.field_72449_c * 1.35D);
			}
		}
	}
}
