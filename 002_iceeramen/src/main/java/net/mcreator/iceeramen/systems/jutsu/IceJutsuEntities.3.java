package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;

@IceeramenModElements.ModElement.Tag
public class IceJutsuEntities extends IceeramenModElements.ModElement {
	/**
	 * Ice Spike patch with three modes: an upgraded one-shot field, a ground patch that lives 140
	 * ticks, and a ceiling patch that falls.
	 */
	public static class IceSpikePatchEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
			SpikeFieldContactScheduler.StationaryField {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Integer> REFRESH_TICK = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> CENTER_X = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Y = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Z = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Boolean> CEILING = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187198_h);
		private static final DataParameter<Boolean> FALLING = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187198_h);
		private static final DataParameter<Integer> UPGRADE_TIER = EntityDataManager.func_187226_a(IceSpikePatchEntity.class,
				DataSerializers.field_187192_b);

		private UUID ownerUuid;
		private int ticksSinceRefresh;
		private int fallingTicks;
		private boolean upgradedImpactApplied;
		private Vector3d center = Vector3d.field_186680_a;
		private Vector3d previousCenter = Vector3d.field_186680_a;

		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 1);
			this.field_70180_af.func_187214_a(REFRESH_TICK, 0);
			this.field_70180_af.func_187214_a(CENTER_X, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Y, 0.0F);
			this.field_70180_af.func_187214_a(CENTER_Z, 0.0F);
			this.field_70180_af.func_187214_a(CEILING, false);
			this.field_70180_af.func_187214_a(FALLING, false);
			this.field_70180_af.func_187214_a(UPGRADE_TIER, 0);
		}

		@Override
		public void func_70071_h_() {
			// The whole tick runs inside the area scope. A cancelled area skips even the base
			// entity tick.
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this))
					return;
				super.func_70071_h_();
				// The zero vector is used as a reference sentinel for "not yet set". A freshly
				// built vector at the origin does not match it, so the comparisons must stay
				// identity checks.
				if (this.center == null || this.center == Vector3d.field_186680_a)
					this.center = this.getPatchCenterVec();

				// The client only animates falling patches. Lifetime, damage and removal are
				// server-side.
				if (this.field_70170_p.field_72995_K) {
					if (this.isFalling())
						this.tickClientFallingPatch();
					return;
				}

				LivingEntity owner = this.getOwnerLiving();
				// Invalid patches are removed before any mode-specific tick runs.
				if (JutsuProjectileLifecycle.removeIfInvalid(this, owner))
					return;
				// Upgrade tier takes precedence over the ceiling flag.
				if (this.getUpgradeTier() > 0) {
					this.tickUpgradedField(owner);
				} else if (this.isCeiling()) {
					this.tickCeilingPatch();
				} else {
					this.tickGroundPatch();
				}
			}
		}

		/**
		 * Ceiling patches ignore refresh because their counter drives the 14-tick hang before
		 * falling. For ground patches this restarts the 140-tick life, and the synced REFRESH_TICK
		 * restarts the client's sink timing.
		 */
		public void refresh() {
			if (!this.isCeiling()) {
				this.ticksSinceRefresh = 0;
				this.field_70180_af.func_187227_b(REFRESH_TICK, this.field_70173_aa);
			}
		}

		public Vector3d getPatchCenterVec() {
			return new Vector3d(((Float) this.field_70180_af.func_187225_a(CENTER_X)).floatValue(),
					((Float) this.field_70180_af.func_187225_a(CENTER_Y)).floatValue(),
					((Float) this.field_70180_af.func_187225_a(CENTER_Z)).floatValue());
		}

		public Vector3d getRenderPatchCenterVec(float partialTicks) {
			// Interpolates from previousCenter toward the current center, with partialTicks
			// clamped to 0..1.
			Vector3d current = this.center != null && this.center != Vector3d.field_186680_a ? this.center : this.getPatchCenterVec();
			if (this.previousCenter == null || this.previousCenter == Vector3d.field_186680_a || partialTicks <= 0.0F)
				return current;
			return this.previousCenter.func_178787_e(
					current.func_178788_d(this.previousCenter).func_186678_a(MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F)));
		}

		public int getVisualSeed() {
			return ((Integer) this.field_70180_af.func_187225_a(VISUAL_SEED)).intValue();
		}

		public boolean isCeiling() {
			return ((Boolean) this.field_70180_af.func_187225_a(CEILING)).booleanValue();
		}

		public boolean isFalling() {
			return ((Boolean) this.field_70180_af.func_187225_a(FALLING)).booleanValue();
		}

		public int getUpgradeTier() {
			return requireKekkeiTier(((Integer) this.field_70180_af.func_187225_a(UPGRADE_TIER)).intValue(),
					"Ice Spike patch upgrade tier");
		}

		public double getFieldRadius() {
			int tier = this.getUpgradeTier();
			// Tier 0 covers a 3-block radius. Upgraded tiers use half the configured field width.
			return tier == 0 ? 3.0D : upgradedIceSpearFieldWidth(tier) * 0.5D;
		}

		public int getVisualFieldSpikeCount() {
			return KekkeiJutsuCombatProfiles.iceSpearFieldSpikeCount(this.getUpgradeTier());
		}

		/**
		 * Age is clamped to 0..140, the ground-patch lifetime.
		 */
		public float getAgeSinceRefresh(float partialTicks) {
			return MathHelper.func_76131_a(this.field_70173_aa + partialTicks - ((Integer) this.field_70180_af.func_187225_a(REFRESH_TICK)).intValue(),
					0.0F, 140.0F);
		}

		/**
		 * Ground patches sink over their last 30 ticks (110 to 140). Upgraded fields sink over
		 * ticks 28 to 40, matching their 40-tick life.
		 */
		public float getSinkProgress(float partialTicks) {
			if (this.isCeiling())
				return 0.0F;
			float lifetimeAge = this.getAgeSinceRefresh(partialTicks);
			if (this.getUpgradeTier() > 0)
				return MathHelper.func_76131_a((lifetimeAge - 28.0F) / 12.0F, 0.0F, 1.0F);
			return MathHelper.func_76131_a((lifetimeAge - 110.0F) / 30.0F, 0.0F, 1.0F);
		}
		private void tickUpgradedField(LivingEntity owner) {
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			// Upgraded fields deal damage once, on their first server tick. After that the entity
			// only counts down.
			if (!this.upgradedImpactApplied) {
				this.upgradedImpactApplied = true;
				this.damageUpgradedField(owner);
			}
			// The field is removed on the tick after its 40th increment.
			if (this.ticksSinceRefresh >= 40) {
				this.func_70106_y();
				return;
			}
			this.ticksSinceRefresh++;
		}

		private void damageUpgradedField(LivingEntity owner) {
			int tier = this.getUpgradeTier();
			if (tier <= 0 || owner == null || !owner.func_70089_S())
				return;
			Vector3d patchCenter = this.getFieldCenter();
			double radius = this.getFieldRadius();
			// The box is only a coarse prefilter. The horizontal distance and cylinder checks
			// below cut it down to a circle of the field radius.
			AxisAlignedBB area = new AxisAlignedBB(patchCenter.field_72450_a - radius, patchCenter.field_72448_b - 0.35D,
					patchCenter.field_72449_c - radius, patchCenter.field_72450_a + radius, patchCenter.field_72448_b + 3.25D,
					patchCenter.field_72449_c + radius);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, area,
					target -> isValidTarget(owner, target));
			float damage = upgradedIceSpearDamage(tier);
			int duration = upgradedIceSpearStatusDurationTicks(tier);
			double movementReduction = upgradedIceSpearMovementReduction(tier);
			int miningFatigueAmplifier = upgradedIceSpearMiningFatigueAmplifier(tier);
			for (LivingEntity target : targets) {
				double horizontalDistance = MultipartCombatTargets.horizontalDistanceSquared(target, patchCenter);
				if (horizontalDistance > radius * radius || !JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, patchCenter, target,
						surface -> JutsuAreaIntersection.cylinder(patchCenter, radius, area.field_72338_b, area.field_72337_e, surface)))
					continue;
				// Hurt resistance is cleared so the hit lands even right after other damage. It is
				// restored when the hit is rejected, so a failed attempt leaves the target's
				// immunity untouched.
				int previousHurtResistantTime = target.field_70172_ad;
				target.field_70172_ad = 0;
				if (!target.func_70097_a(this.getDamageSource(owner), damage)) {
					target.field_70172_ad = previousHurtResistantTime;
					continue;
				}
				// The slow source is keyed by tier, e.g. "ice_spear_upgrade:tier_2".
				String slowSource = "ice_spear_upgrade:tier_" + tier;
				MovementSlowCoordinator.apply(target, slowSource, movementReduction, duration);
				StatusController.applyMiningFatigue(target, duration, miningFatigueAmplifier, slowSource);
			}
		}
		private void tickGroundPatch() {
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			if (this.ticksSinceRefresh >= 140) {
				this.func_70106_y();
				return;
			}
			this.ticksSinceRefresh++;
			// A resting ground patch deals no contact damage in this method. It re-registers with
			// the scheduler on every live tick.
			SpikeFieldContactScheduler.register(this);
		}

		private void tickCeilingPatch() {
			if (!this.isFalling()) {
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0F;
				SpikeFieldContactScheduler.register(this);
				// A ceiling patch hangs for 14 ticks, then starts to fall.
				if (this.ticksSinceRefresh >= 14) {
					this.beginFalling();
				} else {
					this.ticksSinceRefresh++;
				}
				return;
			}

			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			// Gravity adds 0.065 per tick down to a cap of -1.45, with 0.98 horizontal drag. From
			// -0.12 the speed is -0.185 after one tick and reaches the cap after 21 ticks.
			Vector3d motion = this.func_213322_ci().func_72441_c(0.0D, -0.065D, 0.0D);
			this.func_213293_j(motion.field_72450_a * 0.98D, Math.max(motion.field_72448_b, -1.45D), motion.field_72449_c * 0.98D);
			Vector3d nextCenter = this.func_213303_ch().func_178787_e(this.func_213322_ci());
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, nextCenter))
				return;
			// The synced CENTER values keep the original anchor. The client simulates the fall
			// itself in tickClientFallingPatch, so only the local center moves.
			this.setCenter(nextCenter, false);
			if (this.fallingTicks < 80)
				this.fallingTicks++;
			// Impact happens when the block under the tip (3.25 below center) has a collision
			// shape, or once 80 falling ticks have passed. Damage runs before removal, so the
			// impact tick still hits.
			boolean impact = this.hasFallingImpact() || this.fallingTicks >= 80;
			this.damageContacts(true, impact);
			if (impact) {
				this.shatterAndRemove();
			}
		}

		private void tickClientFallingPatch() {
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70143_R = 0.0F;
			Vector3d motion = this.func_213322_ci();
			// The client may see FALLING before the motion arrives. Seeding the same -0.12 start
			// velocity as beginFalling keeps both sides on the same curve.
			if (motion.func_189985_c() < 1.0E-5D) {
				motion = new Vector3d(0.0D, -0.12D, 0.0D);
			}
			motion = motion.func_72441_c(0.0D, -0.065D, 0.0D);
			this.func_213293_j(motion.field_72450_a * 0.98D, Math.max(motion.field_72448_b, -1.45D), motion.field_72449_c * 0.98D);
			this.setCenter(this.func_213303_ch().func_178787_e(this.func_213322_ci()), false);
			if (this.fallingTicks < 80) {
				this.fallingTicks++;
			}
		}

		private void beginFalling() {
			this.field_70180_af.func_187227_b(FALLING, true);
			this.fallingTicks = 0;
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.func_213293_j(0.0D, -0.12D, 0.0D);
		}

		private void shatterAndRemove() {
			Vector3d patchCenter = this.center == null ? this.getPatchCenterVec() : this.center;
			if (!this.field_70170_p.field_72995_K && this.field_70170_p instanceof ServerWorld) {
				// The impact point sits 2.87 below center, at the tip plus 0.38.
				double impactY = patchCenter.field_72448_b - 3.25D + 0.38D;
				ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
				Vector3d impact = new Vector3d(patchCenter.field_72450_a, impactY, patchCenter.field_72449_c);
				// Visual seed 5 at 10 falling ticks gives 5*31 + 10*17 = 325.
				int seed = this.getVisualSeed() * 31 + this.fallingTicks * 17;
				float pitch = 1.28F + this.field_70146_Z.nextFloat() * 0.18F;
				// With a private viewer, the burst and sound go to that player only. Otherwise
				// both are broadcast, the burst within 96 blocks.
				ServerPlayerEntity privateViewer = ClanMissionSystem.getItachiAnbuPrivateViewer(this);
				if (privateViewer != null) {
					JutsuVisualBurstNetwork.sendTo(privateViewer, 30, impact, new Vector3d(0.0D, 1.0D, 0.0D),
							1.0F, 0, seed);
					privateViewer.field_71135_a
							.func_147359_a(new SPlaySoundEffectPacket(SoundEvents.field_187561_bM, SoundCategory.HOSTILE,
									patchCenter.field_72450_a, impactY, patchCenter.field_72449_c, 0.65F, pitch));
				} else {
					JutsuVisualBurstNetwork.send(serverWorld, 30, impact, new Vector3d(0.0D, 1.0D, 0.0D),
							1.0F, 0, seed, 96.0D);
					serverWorld.func_184148_a(null, patchCenter.field_72450_a, impactY, patchCenter.field_72449_c,
							SoundEvents.field_187561_bM,
							SoundCategory.PLAYERS, 0.65F, pitch);
				}
			}
			this.func_70106_y();
		}

		private boolean hasFallingImpact() {
			Vector3d patchCenter = this.center == null ? this.getPatchCenterVec() : this.center;
			BlockPos impactPos = new BlockPos(MathHelper.func_76128_c(patchCenter.field_72450_a),
					MathHelper.func_76128_c(patchCenter.field_72448_b - 3.25D), MathHelper.func_76128_c(patchCenter.field_72449_c));
			// Unloaded or air positions never count as impact, so the check loads no chunks.
			if (this.field_70170_p == null || !this.field_70170_p.func_175667_e(impactPos) || this.field_70170_p.func_175623_d(impactPos))
				return false;
			BlockState impactState = this.field_70170_p.func_180495_p(impactPos);
			// Blocks with no collision shape do not stop the fall.
			return !impactState.func_196952_d(this.field_70170_p, impactPos).func_197766_b();
		}

		private void setCenter(Vector3d center, boolean synchronizeAnchor) {
			Vector3d safeCenter = requireFiniteVector(center, "Ice Spike patch center");
			// On the first real center, previousCenter is set to the same point so render
			// interpolation does not sweep in from the origin.
			if (this.center != null && this.center != Vector3d.field_186680_a) {
				this.previousCenter = this.center;
			} else {
				this.previousCenter = safeCenter;
			}
			this.center = safeCenter;
			if (synchronizeAnchor) {
				this.field_70180_af.func_187227_b(CENTER_X, (float) safeCenter.field_72450_a);
				this.field_70180_af.func_187227_b(CENTER_Y, (float) safeCenter.field_72448_b);
				this.field_70180_af.func_187227_b(CENTER_Z, (float) safeCenter.field_72449_c);
			}
			this.func_70107_b(safeCenter.field_72450_a, safeCenter.field_72448_b, safeCenter.field_72449_c);
		}

		private void damageContacts(boolean falling, boolean impact) {
			LivingEntity owner = this.getOwnerLiving();
			// Losing the owner removes the patch instead of dealing ownerless damage.
			if (owner == null || !owner.func_70089_S()) {
				this.func_70106_y();
				return;
			}

			Vector3d patchCenter = this.center == null ? this.getPatchCenterVec() : this.center;
			// Falling spikes hit from the tip 3.25 below up to 0.65 above center. Standing spikes
			// hit from 0.35 below up to 3.25 above.
			double minY = falling ? patchCenter.field_72448_b - 3.25D : patchCenter.field_72448_b - 0.35D;
			double maxY = falling ? patchCenter.field_72448_b + 0.65D : patchCenter.field_72448_b + 3.25D;
			double fieldRadius = this.getFieldRadius();
			AxisAlignedBB area = new AxisAlignedBB(patchCenter.field_72450_a - fieldRadius, minY,
					patchCenter.field_72449_c - fieldRadius, patchCenter.field_72450_a + fieldRadius, maxY,
					patchCenter.field_72449_c + fieldRadius);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, area,
					target -> isValidTarget(owner, target));
			long now = this.field_70170_p.func_82737_E();
			for (LivingEntity target : targets) {
				double horizontalDistance = MultipartCombatTargets.horizontalDistanceSquared(target, patchCenter);
				CompoundNBT targetData = target.getPersistentData();
				if (horizontalDistance > fieldRadius * fieldRadius || isIceSpearPatchHitOnCooldown(targetData, now)
						|| !JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, patchCenter, target,
								surface -> JutsuAreaIntersection.cylinder(patchCenter, fieldRadius, minY, maxY, surface)))
					continue;
				int previousHurtResistantTime = target.field_70172_ad;
				target.field_70172_ad = 0;
				// Falling spikes deal 8 damage, standing spikes 5.
				boolean damaged = target.func_70097_a(this.getDamageSource(owner), falling ? 8.0F : 5.0F);
				if (!damaged) {
					target.field_70172_ad = previousHurtResistantTime;
					continue;
				}
				// The cooldown is stamped only after damage is accepted.
				targetData.func_74772_a("iceeramen_ice_spear_last_hit", now);
				// The slow lasts 35 ticks, at amplifier 3 when falling and 2 otherwise.
				StatusController.applyMovementSlow(target, 35, falling ? 3 : 2, "ice_shattering_ice_spear");
				Vector3d motion = target.func_213322_ci();
				// Falling or impact hits pin the target downward. Other hits cap horizontal speed
				// and lift the target at least 0.18.
				if (falling || impact) {
					target.func_213293_j(motion.field_72450_a * 0.25D, Math.min(motion.field_72448_b, -0.15D), motion.field_72449_c * 0.25D);
				} else {
					target.func_213293_j(motion.field_72450_a * 0.35D, Math.max(motion.field_72448_b, 0.18D), motion.field_72449_c * 0.35D);
				}
				// Marks the velocity as changed so the new motion reaches the client.
				target.field_70133_I = true;
			}
		}

		/**
		 * Cooldown is shared across every Ice Spear patch through the target's persistent data.
		 * Tag type 99 accepts any numeric tag, but the value must be a finite, non-negative whole
		 * number. A stored tick later than now is discarded. With a hit at tick 1000, hits are
		 * blocked through 1011 and allowed again at 1012.
		 */
		private static boolean isIceSpearPatchHitOnCooldown(CompoundNBT targetData, long now) {
			if (!targetData.func_74764_b("iceeramen_ice_spear_last_hit"))
				return false;
			if (!targetData.func_150297_b("iceeramen_ice_spear_last_hit", 99)) {
				throw new IllegalStateException("Ice Spear patch last-hit tick must be numeric.");
			}
			double value = targetData.func_74769_h("iceeramen_ice_spear_last_hit");
			if (!Double.isFinite(value) || Math.floor(value) != value || value < 0.0D
					|| value > Long.MAX_VALUE) {
				throw new IllegalStateException(
						"Ice Spear patch last-hit tick must be a non-negative whole tick in long range: " + value + ".");
			}
			long lastHitTick = targetData.func_74763_f("iceeramen_ice_spear_last_hit");
			if (lastHitTick > now) {
				targetData.func_82580_o("iceeramen_ice_spear_last_hit");
				return false;
			}
			if (now - lastHitTick >= 12L) {
				targetData.func_82580_o("iceeramen_ice_spear_last_hit");
				return false;
			}
			return true;
		}
		private DamageSource getDamageSource(LivingEntity owner) {
			return ElementalJutsuDamage.forRequirement("ice_shattering_ice_spear", owner);
		}

		@Override
		public Entity getFieldEntity() {
			return this;
		}

		@Override
		public UUID getFieldOwnerId() {
			return this.ownerUuid;
		}

		@Override
		public SpikeFieldContactScheduler.Family getFieldFamily() {
			return SpikeFieldContactScheduler.Family.ICE;
		}

		@Override
		public String getFieldRequirementId() {
			return "ice_shattering_ice_spear";
		}

		@Override
		public void cancelByDeepForest() {
			// The guard makes repeated cancellation harmless.
			if (!this.field_70128_L)
				this.func_70106_y();
		}

		@Override
		public Vector3d getFieldCenter() {
			return this.center != null && this.center != Vector3d.field_186680_a ? this.center : this.getPatchCenterVec();
		}

		@Override
		public AxisAlignedBB getContactBounds() {
			Vector3d patchCenter = this.getFieldCenter();
			double fieldRadius = this.getFieldRadius();
			return new AxisAlignedBB(patchCenter.field_72450_a - fieldRadius, patchCenter.field_72448_b - 0.35D,
					patchCenter.field_72449_c - fieldRadius, patchCenter.field_72450_a + fieldRadius,
					patchCenter.field_72448_b + 3.25D, patchCenter.field_72449_c + fieldRadius);
		}

		@Override
		public boolean isCeilingField() {
			return this.isCeiling();
		}

		@Override
		public boolean isMovingField() {
			// Ceiling patches count as moving even before they start to fall.
			return this.isCeiling() || this.isFalling();
		}
	}
}
