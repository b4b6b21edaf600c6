package net.mcreator.iceeramen.systems.jutsu;
import java.util.Collections;
import java.util.List;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MoverType;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.network.FMLPlayMessages;

@IceeramenModElements.ModElement.Tag
public class KekkeiJutsuEntities extends IceeramenModElements.ModElement {

	public static class MistChannelEntity extends BaseKekkeiEntity {

		private void emitClientSkilledMistParticles() {
			Vector3d direction = safeNormalize(getJutsuDirection(), new Vector3d(0.0, 0.0, 1.0));
			Vector3d right = safeRight(direction);
			Vector3d up = safeNormalize(right.func_72431_c(direction), new Vector3d(0.0, 1.0, 0.0));
			// life ramps from 0 to 1 over the first 14 ticks. The first 12 ticks emit 34 particles
			// each, later ticks 24.
			float life = MathHelper.func_76131_a(field_70173_aa / 14.0F, 0.0F, 1.0F);
			int count = field_70173_aa < 12 ? 34 : 24;
			for (int i = 0; i < count; i++) {
				double angle = field_70146_Z.nextDouble() * Math.PI * 2.0;
				// The 0.66 power biases samples toward the far end. At life 1 the reach is up to
				// 0.14 + 9.0 * 0.85 = 7.79 blocks, while at tick 0 it is up to 3.2 blocks.
				double forward = 0.14 + Math.pow(field_70146_Z.nextDouble(), 0.66) * (3.6 + life * 5.4) * 0.85;
				double spread = 0.32 + forward * (0.30 + field_70146_Z.nextDouble() * 0.30);
				double lift = (field_70146_Z.nextDouble() - 0.42) * (0.58 + forward * 0.30);
				Vector3d radial = right.func_186678_a(Math.cos(angle) * spread)
						.func_178787_e(up.func_186678_a(Math.sin(angle) * spread * 0.58 + lift));
				Vector3d position = func_213303_ch().func_178787_e(direction.func_186678_a(forward)).func_178787_e(radial);
				Vector3d velocity = direction.func_186678_a(0.22 + field_70146_Z.nextDouble() * 0.256)
						.func_178787_e(radial.func_186678_a(0.028 + field_70146_Z.nextDouble() * 0.038))
						.func_178787_e(up.func_186678_a(0.004 + field_70146_Z.nextDouble() * 0.024));
				int alpha = 42 + field_70146_Z.nextInt(38);
				float scale = 1.28F + field_70146_Z.nextFloat() * 2.08F + life * 0.82F;
				int age = 34 + field_70146_Z.nextInt(24);
				field_70170_p.func_195594_a(
						BoilVacuumSmokeParticle.smoke(alpha << 24 | 0xf1f8f4, scale, age, 240,
								0.0006F + field_70146_Z.nextFloat() * 0.0024F),
						position.field_72450_a, position.field_72448_b, position.field_72449_c, velocity.field_72450_a,
						velocity.field_72448_b, velocity.field_72449_c);
			}
		}

	}

	public static class MistCloudEntity extends BaseKekkeiEntity {
		private static final DataParameter<Integer> LAST_CHANNEL_REFRESH_TICK = EntityDataManager.func_187226_a(MistCloudEntity.class,
				DataSerializers.field_187192_b);

		public MistCloudEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(MIST_CLOUD, world);
		}

		public MistCloudEntity(EntityType<? extends MistCloudEntity> type, World world) {
			super(type, world);
		}

		public void configure(LivingEntity owner, Vector3d origin, Vector3d direction, int slot, String requirementId) {
			configureBase(owner, origin, direction, slot, requirementId);
			Vector3d motion = safeNormalize(direction, new Vector3d(0.0, 0.0, 1.0)).func_186678_a(0.30);
			// The vertical speed is scaled down and floored at -0.006 so the cloud drifts nearly
			// level. Aiming straight down gives -0.30 * 0.22 = -0.066, which is raised to -0.006.
			func_213293_j(motion.field_72450_a, Math.max(-0.006, motion.field_72448_b * 0.22), motion.field_72449_c);
			setLastChannelRefreshTick(field_70173_aa, "Skilled Mist cloud configuration");
			enableMistPhysics();
		}

		@Override
		protected void func_70088_a() {
			super.func_70088_a();
			field_70180_af.func_187214_a(LAST_CHANNEL_REFRESH_TICK, 0);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.BOIL;
		}

		/**
		 * The removal is skipped if the entity is already dead, so suppression never removes it
		 * twice.
		 */
		public void cancelByAreaSuppression() {
			if (!field_70128_L) {
				func_70106_y();
			}
		}

		public void refreshFromChannel(LivingEntity owner, Vector3d origin, Vector3d direction, int slot, String requirementId) {
			configureBase(owner, origin, direction, slot, requirementId);
			Vector3d motion = safeNormalize(direction, new Vector3d(0.0, 0.0, 1.0)).func_186678_a(0.24);
			// Same rule as configure, but slower: aiming straight down gives -0.24 * 0.18 =
			// -0.0432, raised to -0.006.
			func_213293_j(motion.field_72450_a, Math.max(-0.006, motion.field_72448_b * 0.18), motion.field_72449_c);
			setLastChannelRefreshTick(field_70173_aa, "Skilled Mist cloud refresh");
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				if (field_70170_p.field_72995_K) {
					return;
				}
				LivingEntity owner = getOwnerLiving();
				if (JutsuProjectileLifecycle.removeIfInvalid(this, owner)) {
					return;
				}
				// Within 2 ticks of a refresh the channel is steering the cloud, so collision,
				// gravity and movement are switched off. Once refreshes stop, normal mist physics
				// take over.
				if (isBeingRefreshedByChannel()) {
					field_70145_X = true;
					func_189654_d(true);
					field_70143_R = 0.0F;
				} else {
					enableMistPhysics();
					Vector3d motion = func_213322_ci();
					if (!moveMistCloud(motion)) {
						return;
					}
				}
				if (field_70173_aa % 2 == 0) {
					damageMistTargets();
				}
				// The cloud lives 200 ticks past its last channel refresh. A channel that keeps
				// refreshing can hold it indefinitely, and getMistAlpha fades it over the final 18
				// of those ticks.
				if (getTicksSinceLastRefresh(0.0F) >= 200.0F) {
					func_70106_y();
				}
			}
		}

		private boolean isBeingRefreshedByChannel() {
			return getTicksSinceLastRefresh(0.0F) <= 2.0F;
		}

		/**
		 * The flush area exists only while the channel is not holding the cloud.
		 */
		public boolean hasInkFlushArea() {
			return !isBeingRefreshedByChannel();
		}

		private void enableMistPhysics() {
			field_70145_X = false;
			func_189654_d(false);
			field_70138_W = 1.05F;
			field_70143_R = 0.0F;
		}

		private boolean moveMistCloud(Vector3d motion) {
			Vector3d before = func_213303_ch();
			// An extra 0.026 of downward pull is applied on every physics tick, on top of the
			// stored motion.
			Vector3d attempted = new Vector3d(motion.field_72450_a, motion.field_72448_b - 0.026, motion.field_72449_c);
			if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, before.func_178787_e(attempted))) {
				return false;
			}
			func_213315_a(MoverType.SELF, attempted);
			Vector3d after = func_213303_ch();
			double intendedHorizontal = Math.sqrt(attempted.field_72450_a * attempted.field_72450_a
					+ attempted.field_72449_c * attempted.field_72449_c);
			double actualHorizontal = Math.sqrt((after.field_72450_a - before.field_72450_a) * (after.field_72450_a - before.field_72450_a)
					+ (after.field_72449_c - before.field_72449_c) * (after.field_72449_c - before.field_72449_c));
			// Blocked sideways: try stepping up over the obstacle before continuing forward
			if (field_70123_F && intendedHorizontal > 0.001 && actualHorizontal < intendedHorizontal * 0.42) {
				Vector3d stepUp = new Vector3d(0.0, 0.42, 0.0);
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, func_213303_ch().func_178787_e(stepUp))) {
					return false;
				}
				func_213315_a(MoverType.SELF, stepUp);
				Vector3d stepForward = new Vector3d(motion.field_72450_a * 0.92, 0.0, motion.field_72449_c * 0.92);
				if (JutsuProjectileLifecycle.removeIfDestinationInvalid(this, func_213303_ch().func_178787_e(stepForward))) {
					return false;
				}
				func_213315_a(MoverType.SELF, stepForward);
			}
			// In free air the vertical speed loses 0.018 per tick, clamped to [-0.16, 0.08]. On
			// the ground or after a vertical collision it resets to 0. Horizontal speed keeps
			// 98.6% each tick.
			double nextY = (!field_70122_E && !field_70124_G) ? MathHelper.func_151237_a(motion.field_72448_b - 0.018, -0.16, 0.08) : 0.0;
			func_213293_j(motion.field_72450_a * 0.986, nextY, motion.field_72449_c * 0.986);
			return true;
		}

		private void damageMistTargets() {
			LivingEntity owner = getOwnerLiving();
			// A dead or missing owner removes the cloud before any damage is dealt.
			if (owner == null || !owner.func_70089_S()) {
				func_70106_y();
				return;
			}
			// The box is grown by 5.5 blocks on every side of the cloud's own bounds.
			AxisAlignedBB area = func_174813_aQ().func_186662_g(5.5);
			List<LivingEntity> targets = MultipartCombatTargets.livingEntities(field_70170_p, area,
					target -> isValidTarget(owner, target));
			long now = field_70170_p.func_82737_E();
			String key = getSkilledMistNextDamageKey(owner, "Skilled Mist cloud damage");
			Vector3d lineOfEffectOrigin = func_213303_ch();
			// If preflightTargets reports true for these targets under this filter, the cloud is
			// removed instead of pulsing.
			if (JutsuEffectContext.preflightTargets(targets,
					target -> target.getPersistentData().func_74763_f(key) <= now
							&& !DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) field_70170_p, target, owner)
							&& JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, lineOfEffectOrigin, target))) {
				func_70106_y();
				return;
			}
			DurableJutsuBarrierDamageContext.runPulse(this, now, () -> {
				for (LivingEntity target : targets) {
					if (field_70170_p instanceof ServerWorld
							&& DeepForestAreaControlSystem.isTargetSuppressed((ServerWorld) field_70170_p, target, owner)
							|| isSkilledMistTargetOnCooldown(target.getPersistentData(), key, now,
									"Skilled Mist cloud target cooldown")
							|| !JutsuRadialCombat.hasAreaLineOfEffect(field_70170_p, lineOfEffectOrigin, target)) {
						continue;
					}
					// The next allowed hit is stored per target under an owner-derived key, two
					// ticks ahead. This matches the every-2-ticks pulse, so each target takes at
					// most one hit per pulse.
					target.getPersistentData().func_74772_a(key, now + 2L);
					damageWithoutKnockback(owner, target, 0.7225F, ElementalJutsuDamage.skilledMist(owner));
				}
				DemonicIceMirrorAreaDamage.damage(owner, getRequirementId(), ElementalJutsuDamage.skilledMist(owner), 0.7225F, area,
						Collections.singletonList(DemonicIceMirrorAreaGeometry.box(area, lineOfEffectOrigin)));
			});
		}

		public float getMistAlpha(float partialTicks) {
			float age = field_70173_aa + partialTicks;
			float fadeIn = MathHelper.func_76131_a(age / 6.0F, 0.0F, 1.0F);
			// With 191 ticks since the last refresh, (200 - 191) / 18 gives an alpha of 0.5.
			// fadeIn reaches full strength after 6 ticks of age.
			float fadeOut = MathHelper.func_76131_a((200.0F - getTicksSinceLastRefresh(partialTicks)) / 18.0F, 0.0F, 1.0F);
			return fadeIn * fadeOut;
		}

		private float getTicksSinceLastRefresh(float partialTicks) {
			// Clamped at zero so a refresh tick ahead of the current age reads as freshly
			// refreshed instead of going negative.
			return Math.max(0.0F, field_70173_aa + partialTicks - getLastChannelRefreshTick("Skilled Mist cloud runtime state"));
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			setLastChannelRefreshTick(readRequiredSavedInt(compound, "LastChannelRefreshTick", "Skilled Mist cloud saved data"),
					"Skilled Mist cloud saved data");
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74768_a("LastChannelRefreshTick", getLastChannelRefreshTick("Skilled Mist cloud saved data"));
		}

		private void setLastChannelRefreshTick(int refreshTick, String source) {
			field_70180_af.func_187227_b(LAST_CHANNEL_REFRESH_TICK, requireLastChannelRefreshTick(refreshTick, source));
		}

		private int getLastChannelRefreshTick(String source) {
			return requireLastChannelRefreshTick(field_70180_af.func_187225_a(LAST_CHANNEL_REFRESH_TICK), source);
		}

		/**
		 * Negative refresh ticks are rejected on every read and write, including saved data, so
		 * corrupt state throws instead of producing a bogus age.
		 */
		private static int requireLastChannelRefreshTick(int refreshTick, String source) {
			if (refreshTick < 0) {
				throw new IllegalStateException(source + " has invalid last channel refresh tick " + refreshTick + ".");
			}
			return refreshTick;
		}
	}

	public static class DustCubeBarrageEntity extends BaseKekkeiEntity {
		private boolean stopRequested;
		private int heldTicks;
		private int cubesFired;

		public DustCubeBarrageEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DUST_CUBE_BARRAGE, world);
		}

		public DustCubeBarrageEntity(EntityType<? extends DustCubeBarrageEntity> type, World world) {
			super(type, world);
		}

		public void configure(LivingEntity owner, int slot, String requirementId, int cubesFired) {
			LivingEntity requiredOwner = requireEntityOwner(owner, "Dust Cube barrage configuration");
			configureBase(requiredOwner, requiredOwner.func_213303_ch(), requiredOwner.func_70040_Z(), slot, requirementId);
			this.cubesFired = requireDustCubeBarrageCubesFired(cubesFired, "Dust Cube barrage configuration");
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.DUST;
		}

		/**
		 * This only flags the stop, so the barrage finishes on its next server tick.
		 */
		public void requestStop() {
			stopRequested = true;
		}

		public void cancelImmediately() {
			stopRequested = true;
			// Finishing is limited to the server and to a live entity so the helper is not
			// notified twice.
			if (!field_70170_p.field_72995_K && func_70089_S()) {
				finishBarrage();
			}
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				LivingEntity owner = getOwnerLiving();
				// The client only mirrors the owner's aim for rendering. All firing and finishing
				// happen on the server.
				if (field_70170_p.field_72995_K) {
					if (owner != null && owner.func_70089_S()) {
						setJutsuDirection(getOwnerAimDirection(owner));
						Vector3d origin = getOwnerAimOrigin(owner);
						func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
					}
					return;
				}
				if (owner == null || !owner.func_70089_S()) {
					finishBarrage();
					return;
				}
				setJutsuDirection(getOwnerAimDirection(owner));
				Vector3d origin = getOwnerAimOrigin(owner);
				func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
				// This check runs before heldTicks is incremented, so heldTicks never exceeds 40,
				// the upper bound that saved-data validation accepts.
				if (stopRequested || heldTicks >= 40 || cubesFired >= 6) {
					finishBarrage();
					return;
				}
				heldTicks++;
				// Fire one cube every 8 held ticks
				if (heldTicks % 8 == 0 && cubesFired < 6) {
					// A failed shot ends the whole barrage rather than retrying next interval.
					if (!KekkeiJutsuCastHelper.fireDustCubeBarrageShot(owner, getSlot(), getRequirementId())) {
						finishBarrage();
						return;
					}
					cubesFired++;
				}
				if (heldTicks >= 40 || cubesFired >= 6) {
					finishBarrage();
				}
			}
		}

		private void finishBarrage() {
			// The helper is notified before removal while the owner lookup still works. This can
			// be called with a null owner.
			KekkeiJutsuCastHelper.finishDustCubeBarrage(getOwnerLiving(), this);
			func_70106_y();
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
			super.func_70037_a(compound);
			// Each saved field is required and range-checked, so a missing or out-of-range value
			// throws on load.
			stopRequested = readRequiredSavedBoolean(compound, "StopRequested", "Dust Cube barrage saved data");
			heldTicks = requireDustCubeBarrageHeldTicks(
					readRequiredSavedInt(compound, "HeldTicks", "Dust Cube barrage saved data"), "Dust Cube barrage saved data");
			cubesFired = requireDustCubeBarrageCubesFired(
					readRequiredSavedInt(compound, "CubesFired", "Dust Cube barrage saved data"), "Dust Cube barrage saved data");
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
			super.func_213281_b(compound);
			compound.func_74757_a("StopRequested", stopRequested);
			compound.func_74768_a("HeldTicks", requireDustCubeBarrageHeldTicks(heldTicks, "Dust Cube barrage saved data"));
			compound.func_74768_a("CubesFired", requireDustCubeBarrageCubesFired(cubesFired, "Dust Cube barrage saved data"));
		}

		private static int requireDustCubeBarrageHeldTicks(int heldTicks, String source) {
			if (heldTicks < 0 || heldTicks > 40) {
				throw new IllegalStateException(source + " has invalid held ticks " + heldTicks + ".");
			}
			return heldTicks;
		}

		private static int requireDustCubeBarrageCubesFired(int cubesFired, String source) {
			if (cubesFired < 0 || cubesFired > 6) {
				throw new IllegalStateException(source + " has invalid cubes fired " + cubesFired + ".");
			}
			return cubesFired;
		}
	}

}
