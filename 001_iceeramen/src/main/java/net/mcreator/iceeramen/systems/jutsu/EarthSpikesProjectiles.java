/*
 * Defines and registers the Earth Spikes projectile: an arrow-based entity that cannot be picked
 * up and that turns every entity or block hit into a spike field through EarthSpikesCastHelper.
 * The entity type is built once when the class loads, with a client factory and Forge spawn
 * packets so clients can create the entity. Each projectile keeps a range origin, a flight tick
 * count and its field pulse damage. These are set by the cast helper before the projectile enters
 * the world, checked every server tick to end the flight, and written to and read from save data.
 */
package net.mcreator.iceeramen.systems.jutsu;

import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.projectile.AbstractArrowEntity;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

public final class EarthSpikesProjectiles {
	public static final EntityType<EarthSpikesProjectile> EARTH_SPIKES = registerEarthSpikes();

	private EarthSpikesProjectiles() {
	}

	@SuppressWarnings("unchecked")
	private static EntityType<EarthSpikesProjectile> registerEarthSpikes() {
		// Size is 0.5 by 0.5, with a tracking range of 64 and an update interval of 3, and
		// velocity updates are enabled. The custom client factory matches the packet constructor
		// below, which pairs with the NetworkHooks spawn packet from func_213297_N.
		EntityType.Builder<EarthSpikesProjectile> entityBuilder = EntityType.Builder.func_220322_a(
				(EntityType.IFactory<EarthSpikesProjectile>) EarthSpikesProjectile::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
				.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(EarthSpikesProjectile::new).func_220321_a(0.5f, 0.5f);
		return (EntityType<EarthSpikesProjectile>) entityBuilder.func_206830_a("projectile_earth_spikes").setRegistryName("projectile_earth_spikes");
	}

	public static class EarthSpikesProjectile extends AbstractArrowEntity {
		private Vector3d rangeOrigin = null;
		/**
		 * Starts at the default pulse damage; EarthSpikesCastHelper.configureProjectile overwrites
		 * it with a validated value.
		 */
		private float impactFieldPulseDamage = EarthSpikesCastHelper.FIELD_PULSE_DAMAGE;
		private int flightTicks;

		public EarthSpikesProjectile(FMLPlayMessages.SpawnEntity packet, World world) {
			super(EARTH_SPIKES, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public EarthSpikesProjectile(EntityType<? extends EarthSpikesProjectile> type, World world) {
			super((EntityType<? extends AbstractArrowEntity>) type, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public EarthSpikesProjectile(EntityType<? extends EarthSpikesProjectile> type, double x, double y, double z, World world) {
			super((EntityType<? extends AbstractArrowEntity>) type, x, y, z, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public EarthSpikesProjectile(EntityType<? extends EarthSpikesProjectile> type, LivingEntity entity, World world) {
			super((EntityType<? extends AbstractArrowEntity>) type, entity, world);
			this.field_70251_a = AbstractArrowEntity.PickupStatus.DISALLOWED;
		}

		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@OnlyIn(Dist.CLIENT)
		public ItemStack getItem() {
			return ItemStack.field_190927_a;
		}

		protected ItemStack func_184550_j() {
			return ItemStack.field_190927_a;
		}

		@Override
		protected void func_184548_a(LivingEntity entity) {
			super.func_184548_a(entity);
			// After the superclass handling, lowers by one the count read through func_85035_bI on
			// the hit entity.
			entity.func_85034_r(entity.func_85035_bI() - 1);
		}

		@Override
		public void func_213868_a(EntityRayTraceResult entityRayTraceResult) {
			// On the server, a projectile whose owner is no longer live ignores entity hits
			// completely: no damage, field or removal happens here.
			if (!this.field_70170_p.field_72995_K && JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
				return;
			}
			Entity hitEntity = entityRayTraceResult.func_216348_a();
			// Motion is captured before super applies the hit, so stabilizeDirectImpactTarget can
			// compare before and after and remove extra outward push.
			Vector3d targetMotionBefore = hitEntity instanceof LivingEntity ? hitEntity.func_213322_ci() : Vector3d.field_186680_a;
			super.func_213868_a(entityRayTraceResult);
			Entity sourceentity = this.func_234616_v_();
			double x = this.func_226277_ct_();
			double y = this.func_226278_cu_();
			double z = this.func_226281_cx_();
			World world = this.field_70170_p;
			if (!world.field_72995_K) {
				// The field normal points back along the flight path, for example (0, 0, -1) for a
				// shot moving toward +z. A near-stationary projectile uses straight up instead.
				Vector3d normal = this.func_213322_ci().func_189985_c() > 1.0E-6 ? this.func_213322_ci().func_72432_b().func_186678_a(-1.0)
						: new Vector3d(0.0, 1.0, 0.0);
				Vector3d fieldCenter = EarthSpikesCastHelper.applyEntityImpact(world, x, y, z, sourceentity, hitEntity, normal, this.impactFieldPulseDamage);
				EarthSpikesCastHelper.stabilizeDirectImpactTarget(hitEntity, fieldCenter, targetMotionBefore);
				// Removed only on the server; the client copy just runs the superclass hit logic.
				this.func_70106_y();
			}
		}

		@Override
		public void func_230299_a_(BlockRayTraceResult blockRayTraceResult) {
			super.func_230299_a_(blockRayTraceResult);
			Vector3d hit = blockRayTraceResult.func_216347_e();
			double x = hit.field_72450_a;
			double y = hit.field_72448_b;
			double z = hit.field_72449_c;
			World world = this.field_70170_p;
			Entity entity = this.func_234616_v_();
			if (!world.field_72995_K) {
				// The normal is the unit vector of the struck face, for example (0, 1, 0) for a
				// top face, so applyBlockImpact offsets the search point off that face.
				Vector3d normal = new Vector3d(blockRayTraceResult.func_216354_b().func_82601_c(), blockRayTraceResult.func_216354_b().func_96559_d(),
						blockRayTraceResult.func_216354_b().func_82599_e());
				EarthSpikesCastHelper.applyBlockImpact(world, x, y, z, entity, normal, this.impactFieldPulseDamage);
				this.func_70106_y();
			}
		}

		/**
		 * Required before the projectile's first server tick, because the tick throws without an
		 * origin. It also resets flightTicks, so range and lifetime both count from this point.
		 */
		public void setRangeOrigin(Vector3d origin) {
			if (origin == null) {
				throw new IllegalArgumentException("Earth Spikes projectile range origin is required.");
			}
			this.rangeOrigin = origin;
			this.flightTicks = 0;
		}

		public void setImpactFieldPulseDamage(float pulseDamage) {
			this.impactFieldPulseDamage = requirePulseDamage(pulseDamage, "Earth Spikes projectile field pulse damage");
		}

		@Override
		public void func_70071_h_() {
			// On the server, a missing live owner skips this tick entirely, including movement and
			// lifetime counting.
			if (!this.field_70170_p.field_72995_K) {
				if (JutsuOwnerLifecycle.getLiveProjectileOwner(this) == null) {
					return;
				}
				if (this.rangeOrigin == null) {
					throw new IllegalStateException("Earth Spikes projectile is missing its range origin.");
				}
				// Checked before moving, using the position plus current motion, so the projectile
				// is removed before it would cross the 32-block range instead of after.
				if (this.shouldExpireBeforeMove()) {
					this.func_70106_y();
					return;
				}
			}
			// JutsuProjectileLifecycle.removeIfInvalid runs on both sides, and a true result ends
			// the tick before movement.
			if (JutsuProjectileLifecycle.removeIfInvalid(this)) {
				return;
			}
			super.func_70071_h_();
			if (!this.field_70170_p.field_72995_K) {
				this.flightTicks++;
			}
			// A set field_70254_i removes the projectile too, so it never rests in a block the way
			// a normal arrow does.
			if (this.field_70254_i || this.shouldExpire()) {
				this.func_70106_y();
			}
		}

		private boolean shouldExpire() {
			if (this.field_70170_p.field_72995_K) {
				return false;
			}
			// Uses > while the pre-move check uses >=, so the pre-move check is what normally ends
			// a flight. Example: after 80 moves flightTicks is 80, this check passes, and the next
			// tick's pre-move check (80 >= 80) removes it, giving at most 80 moved ticks.
			if (this.flightTicks > EarthSpikesCastHelper.MAX_LIFE_TICKS) {
				return true;
			}
			Vector3d origin = this.rangeOrigin;
			if (origin == null) {
				throw new IllegalStateException("Earth Spikes projectile range check is missing its origin.");
			}
			// Compares squared distances, 32 squared = 1024, which avoids a square root.
			return origin.func_72436_e(this.func_213303_ch()) > EarthSpikesCastHelper.PROJECTILE_RANGE * EarthSpikesCastHelper.PROJECTILE_RANGE;
		}

		private boolean shouldExpireBeforeMove() {
			if (this.flightTicks >= EarthSpikesCastHelper.MAX_LIFE_TICKS) {
				return true;
			}
			Vector3d origin = this.rangeOrigin;
			if (origin == null) {
				throw new IllegalStateException("Earth Spikes projectile pre-move range check is missing its origin.");
			}
			Vector3d next = this.func_213303_ch().func_178787_e(this.func_213322_ci());
			return origin.func_72436_e(next) > EarthSpikesCastHelper.PROJECTILE_RANGE * EarthSpikesCastHelper.PROJECTILE_RANGE;
		}

		@Override
		public void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			// Loading needs all three origin keys and throws otherwise. Pulse damage is optional
			// for saves that lack it; when present it is validated like a set value.
			if (compound.func_74764_b("EarthSpikesOriginX") && compound.func_74764_b("EarthSpikesOriginY") && compound.func_74764_b("EarthSpikesOriginZ")) {
				this.rangeOrigin = new Vector3d(compound.func_74769_h("EarthSpikesOriginX"), compound.func_74769_h("EarthSpikesOriginY"),
						compound.func_74769_h("EarthSpikesOriginZ"));
				this.flightTicks = compound.func_74762_e("EarthSpikesFlightTicks");
				this.impactFieldPulseDamage = compound.func_74764_b("EarthSpikesFieldPulseDamage")
						? requirePulseDamage(compound.func_74760_g("EarthSpikesFieldPulseDamage"), "Earth Spikes projectile save data field pulse damage")
						: EarthSpikesCastHelper.FIELD_PULSE_DAMAGE;
				return;
			}
			throw new IllegalStateException("Earth Spikes projectile save is missing its range origin.");
		}

		@Override
		public void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			// Saving without an origin throws instead of writing data that the load code would
			// reject.
			if (this.rangeOrigin == null) {
				throw new IllegalStateException("Earth Spikes projectile cannot save without a range origin.");
			}
			compound.func_74780_a("EarthSpikesOriginX", this.rangeOrigin.field_72450_a);
			compound.func_74780_a("EarthSpikesOriginY", this.rangeOrigin.field_72448_b);
			compound.func_74780_a("EarthSpikesOriginZ", this.rangeOrigin.field_72449_c);
			compound.func_74768_a("EarthSpikesFlightTicks", this.flightTicks);
			compound.func_74776_a("EarthSpikesFieldPulseDamage", this.impactFieldPulseDamage);
		}

		private static float requirePulseDamage(float pulseDamage, String source) {
			// Zero is accepted, so a field with no pulse damage is allowed; NaN, either infinity
			// and negatives throw IllegalArgumentException, with the caller-supplied source at the
			// start of the message.
			if (Float.isNaN(pulseDamage) || Float.isInfinite(pulseDamage) || pulseDamage < 0.0F) {
				throw new IllegalArgumentException(source + " must be a finite non-negative value.");
			}
			return pulseDamage;
		}
	}
}
