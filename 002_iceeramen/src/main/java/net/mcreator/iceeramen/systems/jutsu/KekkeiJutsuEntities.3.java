package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;

@IceeramenModElements.ModElement.Tag
public class KekkeiJutsuEntities extends IceeramenModElements.ModElement {

	public static class MistChannelEntity extends BaseKekkeiEntity {
		private static final DataParameter<Boolean> DISSIPATING = EntityDataManager.func_187226_a(MistChannelEntity.class,
				DataSerializers.field_187198_h);
		private static final int MAX_CHANNEL_TICKS = 100;
		private static final int SAMPLE_INTERVAL_TICKS = 2;
		/**
		 * Rounds to 58 ticks. A sample is recorded every 2 ticks and removed when its age reaches
		 * 58, so steady recording keeps at most 29 samples alive.
		 */
		private static final int SAMPLE_LIFETIME_TICKS = (int) Math.round(19.333333333333336D * 3.0D);
		/**
		 * With at most 29 live samples from steady recording, this cap only trims histories that
		 * are loaded or recorded irregularly.
		 */
		private static final int MAX_MIST_VOLUME_SAMPLES = 31;
		private static final double IDLE_MAINTENANCE_CHAKRA_PER_TICK = 5.2D;
		private static final double SAMPLE_SPACING_DISTANCE = 0.68D;
		private static final double MIST_START_BASE_DISTANCE = 0.14D;
		private static final double MIST_START_EXPANSION_DISTANCE = 0.22D;
		private static final double MIST_END_BASE_DISTANCE = 7.6499999999999995D;
		private static final double MIST_END_EXPANSION_DISTANCE = 0.47600000000000003D;
		private boolean stopRequested;
		private int heldTicks;
		private int npcChannelTicks;
		private int upgradeTier;
		private final List<MistVolumeSample> mistVolumes = new ArrayList<>();

		@Override
		public Element getJutsuElement() {
			return Element.BOIL;
		}
		public void requestStop() {
			this.stopRequested = true;
		}

		/**
		 * Unlike finishChannel, this drops the whole mist history and removes the entity at once,
		 * with no lingering damage.
		 */
		public void cancelImmediately() {
			this.stopRequested = true;
			if (!this.field_70170_p.field_72995_K && this.func_70089_S()) {
				LivingEntity owner = this.getOwnerLiving();
				// The dissipating check stops finishModernChannel from running a second time after
				// finishChannel has already run.
				if (owner instanceof ServerPlayerEntity && !this.isDissipating()) {
					int cooldown = KekkeiJutsuEntities.skilledMistCooldownTicksForHeldTicks(this.heldTicks);

					JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner, this.getRequirementId(), this.getSlot(),
							cooldown);
				}

				KekkeiJutsuCastHelper.clearSkilledMistChannel(owner, this);
				this.mistVolumes.clear();
				this.setDissipating(true);
				this.func_70106_y();
			}
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}

				super.func_70071_h_();
				LivingEntity owner = this.getOwnerLiving();

				if (owner != null && !this.isDissipating()) {
					Vector3d direction = this.getOwnerAimDirection(owner);
					Vector3d origin = this.getSkilledMistOrigin(owner, direction);

					// The position follows the owner before the client branch, so client particles
					// track the aim on both sides.
					this.func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
					this.setJutsuDirection(direction);
				}

				if (this.field_70170_p.field_72995_K) {
					if (!this.isDissipating()) {
						this.emitClientSkilledMistParticles();
					}
					return;
				}

				// Server only. A missing or dead owner removes the mist without a cooldown call.
				if (owner == null || !owner.func_70089_S()) {
					KekkeiJutsuCastHelper.clearSkilledMistChannel(owner, this);
					this.func_70106_y();
					return;
				}

				// Samples age before the dissipating check. That lets a dissipating channel drain
				// its history and remove itself within 58 ticks.
				this.tickMistVolumes();

				// After the channel ends, the mist lingers and keeps damaging on even ticks until
				// every sample has expired.
				if (this.isDissipating()) {
					if (this.mistVolumes.isEmpty()) {
						this.func_70106_y();
						return;
					}
					if (this.field_70173_aa % 2 == 0) {
						this.damageSkilledMistTargets(owner);
					}
					return;
				}

				int maxHeldTicks = this.getMaxHeldTicks();
				// heldTicks never exceeds the limit, which matches the save-time check in
				// requireSkilledMistHeldTicks.
				if (this.stopRequested || this.heldTicks >= maxHeldTicks) {
					this.finishChannel(owner);
					return;
				}

				if (owner instanceof ServerPlayerEntity && !JutsuCombatService.spendModernChakraThrottled(
						(ServerPlayerEntity) owner, IDLE_MAINTENANCE_CHAKRA_PER_TICK, "skilled mist upkeep")) {
					this.finishChannel(owner);
					return;
				}

				this.heldTicks++;
				if (this.heldTicks % SAMPLE_INTERVAL_TICKS == 0) {
					this.recordMistVolume();
					this.damageSkilledMistTargets(owner);
				}
			}
		}

		public int getHeldTicks() {
			return this.heldTicks;
		}

		public boolean isDissipating() {
			return this.field_70180_af.func_187225_a(DISSIPATING);
		}
		private void finishChannel(LivingEntity owner) {
			// Re-entry guard: the cooldown and the channel clear happen only once per channel.
			if (this.isDissipating()) {
				return;
			}

			if (owner instanceof ServerPlayerEntity) {
				int cooldown = KekkeiJutsuEntities.skilledMistCooldownTicksForHeldTicks(this.heldTicks);

				JutsuCombatService.finishModernChannel((ServerPlayerEntity) owner, this.getRequirementId(), this.getSlot(),
						cooldown);
			}

			KekkeiJutsuCastHelper.clearSkilledMistChannel(owner, this);
			this.setDissipating(true);

			// With no samples there is nothing left to linger, so the entity is removed now
			// instead of on the next tick.
			if (this.mistVolumes.isEmpty()) {
				this.func_70106_y();
			}
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			this.stopRequested = KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "StopRequested",
					"Skilled Mist channel saved data");
			int savedNpcChannelTicks = requireSkilledMistSavedChannelTicks(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "NpcChannelTicks",
							"Skilled Mist channel saved data"),
					"Skilled Mist channel saved data");
			this.heldTicks = requireSkilledMistHeldTicks(
					KekkeiJutsuEntities.readRequiredSavedInt(compound, "HeldTicks", "Skilled Mist channel saved data"),
					savedNpcChannelTicks, "Skilled Mist channel saved data");
			this.npcChannelTicks = savedNpcChannelTicks;
			// UpgradeTier is optional (tag type 99 matches any numeric tag) and defaults to 0.
			// Every other key is required, and a missing or out-of-range value throws.
			this.upgradeTier = compound.func_150297_b("UpgradeTier",
					99) ? KekkeiJutsuEntities.requireKekkeiUpgradeTier(compound.func_74762_e("UpgradeTier"),
							"Skilled Mist channel saved data") : 0;
			this.setDissipating(KekkeiJutsuEntities.readRequiredSavedBoolean(compound, "Dissipating",
					"Skilled Mist channel saved data"));

			// The list must exist (type 9) and hold compounds (type 10). An empty list is valid.
			if (!compound.func_150297_b("MistVolumes", 9)) {
				throw new IllegalStateException("Skilled Mist channel saved data is missing mist volume history.");
			}
			ListNBT savedVolumes = compound.func_150295_c("MistVolumes", 10);
			if (savedVolumes.size() > MAX_MIST_VOLUME_SAMPLES) {
				throw new IllegalStateException("Skilled Mist channel saved data has too many mist volume samples: "
						+ savedVolumes.size() + ".");
			}
			this.mistVolumes.clear();
			for (int i = 0; i < savedVolumes.size(); i++) {
				this.mistVolumes.add(MistVolumeSample.fromNbt(savedVolumes.func_150305_b(i)));
			}
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74757_a("StopRequested", this.stopRequested);
			int savedNpcChannelTicks = requireSkilledMistSavedChannelTicks(this.npcChannelTicks,
					"Skilled Mist channel saved data");
			compound.func_74768_a("HeldTicks", requireSkilledMistHeldTicks(this.heldTicks, savedNpcChannelTicks,
					"Skilled Mist channel saved data"));
			compound.func_74768_a("NpcChannelTicks", savedNpcChannelTicks);
			compound.func_74768_a("UpgradeTier",
					KekkeiJutsuEntities.requireKekkeiUpgradeTier(this.upgradeTier, "Skilled Mist channel saved data"));
			compound.func_74757_a("Dissipating", this.isDissipating());
			ListNBT savedVolumes = new ListNBT();
			for (MistVolumeSample sample : this.mistVolumes) {
				savedVolumes.add(sample.toNbt());
			}
			compound.func_218657_a("MistVolumes", savedVolumes);
		}

		private void setDissipating(boolean dissipating) {
			this.field_70180_af.func_187227_b(DISSIPATING, dissipating);
		}

		private void tickMistVolumes() {
			Iterator<MistVolumeSample> iterator = this.mistVolumes.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().tickAndExpired()) {
					iterator.remove();
				}
			}
		}

		private void recordMistVolume() {
			// Samples are appended, so index 0 is always the oldest and is dropped first.
			while (this.mistVolumes.size() >= MAX_MIST_VOLUME_SAMPLES) {
				this.mistVolumes.remove(0);
			}
			this.mistVolumes.add(new MistVolumeSample(this.func_213303_ch(), this.getJutsuDirection(), 0));
		}

		private void damageSkilledMistTargets(LivingEntity owner) {
			if (this.mistVolumes.isEmpty()) {
				return;
			}

			AxisAlignedBB area = this.getMistVolumeBounds();

			try (JutsuEffectContext.Scope mistScope = JutsuEffectContext.enterDirect(this.getRequirementId(),
					this.func_110124_au(), owner)) {
				List<LivingEntity> targets = MultipartCombatTargets.livingEntities(this.field_70170_p, area,
						target -> KekkeiJutsuEntities.isValidTarget(owner, target) && this.isInsideMistHistory(target));
				long now = this.field_70170_p.func_82737_E();
				String key = KekkeiJutsuEntities.getSkilledMistNextDamageKey(owner, "Skilled Mist channel damage");

				DurableJutsuBarrierDamageContext.runPulse(this, now, () -> {
					for (LivingEntity target : targets) {
						if (DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) this.field_70170_p, target, owner)) {
							continue;
						}

						if (KekkeiJutsuEntities.isSkilledMistTargetOnCooldown(target.getPersistentData(), key, now,
								"Skilled Mist channel target cooldown")) {
							continue;
						}

						// This is null when no live sample contains the target. In that case the
						// target is skipped.
						Vector3d origin = this.findNearestMistLineOfEffectOrigin(target);
						if (origin != null && JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p, origin,
								target)) {
							// The next-hit time is written before damage is applied. Each target
							// is then hit at most once per 2 ticks for this owner's mist, whether
							// or not the damage landed.
							target.getPersistentData().func_74772_a(key, now + 2L);
							boolean damaged = KekkeiJutsuEntities.damageWithoutKnockback(owner, target, 0.7225F,
									ElementalJutsuDamage.skilledMist(owner));
							if (damaged && this.upgradeTier > 0) {
								KekkeiJutsuVulnerabilityService.applySkilledMistVulnerability(target, this.upgradeTier);
							}
						}
					}
					// Builds the same per-sample cones: each starts at its start distance along
					// the axis, runs (end - start) long and widens from the near radius to the far
					// radius.
					List<DemonicIceMirrorAreaGeometry.Volume> volumes = new ArrayList<>();
					for (MistVolumeSample sample : this.mistVolumes) {
						double start = sample.getStartDistance();
						double end = sample.getEndDistance();
						volumes.add(DemonicIceMirrorAreaGeometry.cone(
								sample.origin.func_178787_e(sample.direction.func_186678_a(start)), sample.direction,
								end - start, sample.getRadius(0), sample.getRadius(1), SAMPLE_SPACING_DISTANCE));
					}
					DemonicIceMirrorAreaDamage.damage(owner, this.getRequirementId(),
							ElementalJutsuDamage.skilledMist(owner), 0.7225F, area, volumes);
				});
			}
		}

		public boolean hasInkFlushArea() {
			return !this.mistVolumes.isEmpty();
		}

		public AxisAlignedBB getInkFlushAreaBounds() {
			return this.mistVolumes.isEmpty() ? this.func_174813_aQ() : this.getMistVolumeBounds();
		}

		/**
		 * With no samples the returned predicate always answers false.
		 */
		public Predicate<AxisAlignedBB> getInkFlushIntersection() {
			List<Predicate<AxisAlignedBB>> shapes = new ArrayList<>();
			for (MistVolumeSample sample : this.mistVolumes) {
				double start = sample.getStartDistance();
				double end = sample.getEndDistance();
				Vector3d origin = sample.origin.func_178787_e(sample.direction.func_186678_a(start));
				Vector3d direction = sample.direction;
				double radiusStart = sample.getRadius(0.0D);
				double radiusEnd = sample.getRadius(1.0D);
				shapes.add((Predicate<AxisAlignedBB>) candidate -> JutsuAreaIntersection.ellipticalCone(origin,
						direction, end - start, radiusStart, radiusEnd, SAMPLE_SPACING_DISTANCE, candidate));
			}
			return candidate -> {
				for (Predicate<AxisAlignedBB> shape : shapes) {
					if (shape.test(candidate)) {
						return true;
					}
				}
				return false;
			};
		}

		/**
		 * With an empty history this would be an inverted, infinite box. Both callers check for
		 * empty first.
		 */
		private AxisAlignedBB getMistVolumeBounds() {
			double minX = Double.POSITIVE_INFINITY;
			double minY = Double.POSITIVE_INFINITY;
			double minZ = Double.POSITIVE_INFINITY;
			double maxX = Double.NEGATIVE_INFINITY;
			double maxY = Double.NEGATIVE_INFINITY;
			double maxZ = Double.NEGATIVE_INFINITY;

			for (MistVolumeSample sample : this.mistVolumes) {
				AxisAlignedBB bounds = sample.getBounds();
				minX = Math.min(minX, bounds.field_72340_a);
				minY = Math.min(minY, bounds.field_72338_b);
				minZ = Math.min(minZ, bounds.field_72339_c);
				maxX = Math.max(maxX, bounds.field_72336_d);
				maxY = Math.max(maxY, bounds.field_72337_e);
				maxZ = Math.max(maxZ, bounds.field_72334_f);
			}

			return new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ);
		}
		private boolean isInsideMistHistory(LivingEntity target) {
			for (MistVolumeSample sample : this.mistVolumes) {
				if (sample.contains(target)) {
					return true;
				}
			}
			return false;
		}

		private Vector3d findNearestMistLineOfEffectOrigin(LivingEntity target) {
			Vector3d targetCenter = target.func_174813_aQ().func_189972_c();
			Vector3d nearest = null;
			double nearestDistanceSquared = Double.POSITIVE_INFINITY;

			for (MistVolumeSample sample : this.mistVolumes) {
				if (!sample.contains(target)) {
					continue;
				}
				Vector3d samplePoint = sample.nearestAxisPoint(targetCenter);
				double distanceSquared = targetCenter.func_72436_e(samplePoint);
				if (distanceSquared < nearestDistanceSquared) {
					nearest = samplePoint;
					nearestDistanceSquared = distanceSquared;
				}
			}

			return nearest;
		}
		/**
		 * The origin sits at 62% of the owner's height and 0.75 blocks along the aim. A
		 * zero-length aim falls back to the owner's look vector.
		 */
		private Vector3d getSkilledMistOrigin(LivingEntity owner, Vector3d direction) {
			LivingEntity requiredOwner = KekkeiJutsuEntities.requireEntityOwner(owner, "Skilled Mist origin");
			Vector3d safeDirection = KekkeiJutsuEntities.safeNormalize(direction, requiredOwner.func_70040_Z());
			return requiredOwner.func_213303_ch().func_72441_c(0.0D, requiredOwner.func_213302_cg() * 0.62D, 0.0D)
					.func_178787_e(safeDirection.func_186678_a(0.75D));
		}

		/**
		 * npcChannelTicks of 0 means the default 100-tick limit. A positive value is an NPC limit
		 * in 1..100.
		 */
		private int getMaxHeldTicks() {
			int channelTicks = requireSkilledMistSavedChannelTicks(this.npcChannelTicks,
					"Skilled Mist channel runtime state");
			return channelTicks > 0
					? requireSkilledMistNpcChannelTicks(channelTicks, "Skilled Mist channel runtime state")
					: MAX_CHANNEL_TICKS;
		}

		private static int requireSkilledMistNpcChannelTicks(int channelTicks, String source) {
			if (channelTicks <= 0 || channelTicks > MAX_CHANNEL_TICKS) {
				throw new IllegalStateException(source + " has invalid NPC channel ticks " + channelTicks + ".");
			}
			return channelTicks;
		}

		private static int requireSkilledMistSavedChannelTicks(int channelTicks, String source) {
			if (channelTicks < 0 || channelTicks > MAX_CHANNEL_TICKS) {
				throw new IllegalStateException(source + " has invalid channel ticks " + channelTicks + ".");
			}
			return channelTicks;
		}

		/**
		 * heldTicks is checked against the same limit getMaxHeldTicks uses, so a loaded channel
		 * can never already be past its end.
		 */
		private static int requireSkilledMistHeldTicks(int heldTicks, int channelTicks, String source) {
			int maxHeldTicks = channelTicks > 0 ? channelTicks : MAX_CHANNEL_TICKS;
			if (heldTicks < 0 || heldTicks > maxHeldTicks) {
				throw new IllegalStateException(source + " has invalid held ticks " + heldTicks + ".");
			}
			return heldTicks;
		}

		private static final class MistVolumeSample {
			private final Vector3d origin;
			private final Vector3d direction;
			private int ageTicks;

			private MistVolumeSample(Vector3d origin, Vector3d direction, int ageTicks) {
				this.origin = KekkeiJutsuEntities.requireFiniteVector(origin, "Skilled Mist volume origin");
				this.direction = KekkeiJutsuEntities.requireDirection(direction, "Skilled Mist volume direction");
				this.ageTicks = requireMistVolumeAge(ageTicks);
			}

			private boolean tickAndExpired() {
				this.ageTicks++;
				return this.ageTicks >= SAMPLE_LIFETIME_TICKS;
			}

			private AxisAlignedBB getBounds() {
				Vector3d start = this.origin.func_178787_e(this.direction.func_186678_a(this.getStartDistance()));
				Vector3d end = this.origin.func_178787_e(this.direction.func_186678_a(this.getEndDistance()));
				// The far-end radius is the largest along the cone. The extra 1.5 blocks leaves
				// room for the padding that contains adds for entity size.
				double radius = this.getRadius(1.0D) + 1.5D;
				return new AxisAlignedBB(start, end).func_186662_g(radius);
			}

			/**
			 * The cross-section is an ellipse whose vertical radius is 0.68 of the horizontal one.
			 * Target size pads both radii. For a 0.6-wide, 1.8-tall target at a fresh sample's
			 * near end: horizontal radius 1.1 + 0.3 = 1.4, vertical radius 0.748 + 0.63 = 1.378,
			 * and axial padding 0.63.
			 */
			private boolean contains(LivingEntity target) {
				Vector3d center = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
				Vector3d fromOrigin = center.func_178788_d(this.origin);
				double along = fromOrigin.func_72430_b(this.direction);
				double startDistance = this.getStartDistance();
				double endDistance = this.getEndDistance();
				double horizontalPadding = target.func_213311_cf() * 0.5D;
				double verticalPadding = target.func_213302_cg() * 0.35D;
				double axialPadding = Math.max(horizontalPadding, verticalPadding);

				if (along < startDistance - axialPadding || along > endDistance + axialPadding) {
					return false;
				}

				double clampedAlong = MathHelper.func_151237_a(along, startDistance, endDistance);
				// The 0.001 floor keeps the division finite if start and end distances ever
				// coincide.
				double progress = (clampedAlong - startDistance) / Math.max(0.001D, endDistance - startDistance);
				double horizontalRadius = this.getRadius(progress) + horizontalPadding;
				double verticalRadius = this.getRadius(progress) * 0.68D + verticalPadding;
				Vector3d axisPoint = this.origin.func_178787_e(this.direction.func_186678_a(clampedAlong));
				Vector3d radial = center.func_178788_d(axisPoint);
				Vector3d right = KekkeiJutsuEntities.safeRight(this.direction);
				Vector3d up = KekkeiJutsuEntities
						.safeNormalize(right.func_72431_c(this.direction), new Vector3d(0.0D, 1.0D, 0.0D));
				double horizontal = radial.func_72430_b(right) / Math.max(0.001D, horizontalRadius);
				double vertical = radial.func_72430_b(up) / Math.max(0.001D, verticalRadius);
				return horizontal * horizontal + vertical * vertical <= 1.0D;
			}

			private Vector3d nearestAxisPoint(Vector3d point) {
				double along = point.func_178788_d(this.origin).func_72430_b(this.direction);
				return this.origin.func_178787_e(this.direction.func_186678_a(
						MathHelper.func_151237_a(along, this.getStartDistance(), this.getEndDistance())));
			}

			private double getStartDistance() {
				return MIST_START_BASE_DISTANCE
						+ MIST_START_EXPANSION_DISTANCE * this.getParticleTravelFactor();
			}

			private double getEndDistance() {
				return MIST_END_BASE_DISTANCE
						+ MIST_END_EXPANSION_DISTANCE * this.getParticleTravelFactor();
			}

			/**
			 * Radius grows from 1.1 at the near end to 5.0 at the far end. Drift then scales it by
			 * up to about 1.62, giving about 8.1 at the far end.
			 */
			private double getRadius(double progress) {
				double baseRadius = 1.1D + 3.9D * MathHelper.func_151237_a(progress, 0.0D, 1.0D);
				return baseRadius * (1.0D + 0.047D * this.getParticleTravelFactor());
			}

			// Summed drift of a particle slowing by a factor of 0.925 each tick, up to the sample's age.
			private double getParticleTravelFactor() {
				// Worked values: age 0 gives 0, age 10 gives about 7.22, age 57 gives about 13.18,
				// and the limit is 1 / 0.075, about 13.33. So at age 0 the sample spans 0.14 to
				// 7.65 blocks, and just before expiry it spans about 3.04 to 13.92 blocks.
				return (1.0D - Math.pow(0.925D, this.ageTicks)) / 0.07499999999999996D;
			}

			private CompoundNBT toNbt() {
				CompoundNBT compound = new CompoundNBT();
				compound.func_74780_a("OriginX", this.origin.field_72450_a);
				compound.func_74780_a("OriginY", this.origin.field_72448_b);
				compound.func_74780_a("OriginZ", this.origin.field_72449_c);
				compound.func_74780_a("DirX", this.direction.field_72450_a);
				compound.func_74780_a("DirY", this.direction.field_72448_b);
				compound.func_74780_a("DirZ", this.direction.field_72449_c);
				compound.func_74768_a("Age", requireMistVolumeAge(this.ageTicks));
				return compound;
			}

			private static MistVolumeSample fromNbt(CompoundNBT compound) {
				Vector3d origin = new Vector3d(
						KekkeiJutsuEntities.readRequiredSavedDouble(compound, "OriginX",
								"Skilled Mist volume saved data"),
						KekkeiJutsuEntities.readRequiredSavedDouble(compound, "OriginY",
								"Skilled Mist volume saved data"),
						KekkeiJutsuEntities.readRequiredSavedDouble(compound, "OriginZ",
								"Skilled Mist volume saved data"));
				Vector3d direction = KekkeiJutsuEntities.readRequiredSavedDirection(compound, "Dir",
						"Skilled Mist volume saved data");
				int age = requireMistVolumeAge(
						KekkeiJutsuEntities.readRequiredSavedInt(compound, "Age", "Skilled Mist volume saved data"));
				return new MistVolumeSample(origin, direction, age);
			}

			/**
			 * An age of 58 or more means the sample has expired. A live sample is removed on the
			 * tick it reaches that age, so a valid save never holds one.
			 */
			private static int requireMistVolumeAge(int ageTicks) {
				if (ageTicks < 0 || ageTicks >= SAMPLE_LIFETIME_TICKS) {
					throw new IllegalStateException("Skilled Mist volume has invalid age " + ageTicks + ".");
				}
				return ageTicks;
			}
		}
	}

}
