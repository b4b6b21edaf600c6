package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.potion.EffectInstance;
import net.minecraft.potion.Effects;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.EntityRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;

@IceeramenModElements.ModElement.Tag
public class IceJutsuEntities extends IceeramenModElements.ModElement {

	public static class DemonicIceMirrorsEntity extends Entity implements IEntityAdditionalSpawnData,
			DurableJutsuBarrier {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187192_b);
		private static final DataParameter<Float> HEALTH = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_X = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Y = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Z = EntityDataManager.func_187226_a(DemonicIceMirrorsEntity.class,
				DataSerializers.field_187193_c);
		private UUID ownerUuid;
		private int ownerId = -1;
		private int slot;
		private String requirementId;
		private boolean ownerWasInvisible;
		private boolean ownerWasNoGravity;
		private int activeTicks;
		private int volleyCursor;
		private int overlappingMirrorId = -1;
		private int overlappingMirrorTicks;
		private int cachedOverlapMirrorId = -1;
		private UUID cachedOverlapMirrorUuid;
		private int overlapScanTick = Integer.MIN_VALUE;
		private Vector3d center = Vector3d.field_186680_a;
		private Vector3d previousCenter = Vector3d.field_186680_a;
		private final Set<Integer> containedEntityIds = new HashSet<>();
		private List<LivingEntity> cachedBoundaryCandidates = Collections.emptyList();
		private int boundaryCandidateRefreshTick = Integer.MIN_VALUE;
		private final Set<String> acceptedDamageKeys = new HashSet<>();
		private long acceptedDamageTick = Long.MIN_VALUE;
		private final DemonicIceMirrorPartEntity[] mirrorParts;
		private Vector3d positionedShellCenter;

		@Override
		public void func_70106_y() {
			DemonicIceMirrorRegistry.unregister(this);
			if (!field_70170_p.field_72995_K) {
				for (Integer id : containedEntityIds) {
					syncContained(field_70170_p.func_73045_a(id), false);
				}
				containedEntityIds.clear();
				LivingEntity owner = getOwnerLiving();
				if (owner != null) {
					restoreOwner(owner);
					IceJutsuCastHelper.clearDemonicIceMirrors(owner, this);
				}
			}
			super.func_70106_y();
		}

		public void cancelByAreaSuppression() {
			// field_70128_L guards against finishing twice when suppression hits a mirror that is
			// already removed.
			if (!field_70128_L) {
				finish(getOwnerLiving(), true);
			}
		}

		/**
		 * Ends the jutsu on the server side and always removes the entity, on the client too.
		 * Owner state is restored before the channel is finished, so cooldown and release happen
		 * with the owner already freed.
		 */
		private void finish(LivingEntity owner, boolean applyCooldown) {
			if (!field_70170_p.field_72995_K) {
				restoreOwner(owner);
				if (owner instanceof ServerPlayerEntity) {
					ServerPlayerEntity player = (ServerPlayerEntity) owner;
					IceeMenuNetwork.sendCombatSlotAnimation(player, slot, 2);
					if (applyCooldown) {
						String requirementId = IceJutsuCastHelper.requireRequirementId(this.requirementId,
								"Demonic Ice Mirrors finish");
						JutsuCombatService.finishModernChannel(player, requirementId, slot,
								IceJutsuCastHelper.requireCooldownTicks(requirementId, "Demonic Ice Mirrors finish"));
					}
				}
				IceJutsuCastHelper.clearDemonicIceMirrors(owner, this);
				if (field_70170_p instanceof ServerWorld) {
					Vector3d mirrorCenter = getMirrorCenterVec();
					field_70170_p.func_184148_a(null, mirrorCenter.field_72450_a, mirrorCenter.field_72448_b + 1.0,
							mirrorCenter.field_72449_c, SoundEvents.field_187561_bM, SoundCategory.PLAYERS, 0.72F,
							0.82F);
				}
			}
			func_70106_y();
		}

		private void protectOwner(LivingEntity owner) {
			if (owner == null) {
				return;
			}
			Vector3d ownerAnchor = getOwnerAnchorVec();
			owner.func_82142_c(true);
			owner.func_189654_d(true);
			owner.func_213317_d(Vector3d.field_186680_a);
			owner.field_70143_R = 0.0F;
			if (owner instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) owner;
				double distanceSq = getDistanceSq(player, ownerAnchor);
				player.func_70107_b(ownerAnchor.field_72450_a, ownerAnchor.field_72448_b, ownerAnchor.field_72449_c);
				// The lock is resent every 20 ticks with a 40-tick duration, so the client lock is
				// renewed a full second before it would lapse.
				if (activeTicks % 20 == 0) {
					DemonicIceMirrorsControlNetwork.sendLock(player, 40, ownerWasNoGravity);
				}
				// A client teleport is forced only on the first tick or when the player drifted
				// more than 0.8 blocks (0.64 is 0.8 squared). Otherwise only the server position
				// is reset.
				if (activeTicks <= 0 || distanceSq > 0.64D) {
					player.field_71135_a.func_147364_a(ownerAnchor.field_72450_a, ownerAnchor.field_72448_b,
							ownerAnchor.field_72449_c, player.field_70177_z, player.field_70125_A);
				}
			} else {
				owner.func_70107_b(ownerAnchor.field_72450_a, ownerAnchor.field_72448_b, ownerAnchor.field_72449_c);
			}
			owner.field_70133_I = true;
		}

		private static boolean captureUnmanagedOwnerInvisibility(LivingEntity owner) {
			boolean managed = StatusController.isActive(owner, "stealth")
					|| StatusController.hasManagedStealthVisibility(owner)
					|| CrowCloneConcealmentSystem.hasManagedInvisibility(owner)
					|| YamatoWoodClonePassiveSystem.hasManagedProtectionVisibility(owner)
					|| hasInvisibilityPotion(owner);
			// True only when the owner is already invisible and no tracked source (stealth,
			// clones, potion) explains it, unless the baseline marks it as preserved. That
			// invisibility is kept on restore.
			return owner.func_82150_aj() && (!managed || JutsuInvisibilityBaseline.isPreserved(owner));
		}

		public boolean preservesUnmanagedInvisibility() {
			return ownerWasInvisible;
		}

		private static boolean hasInvisibilityPotion(LivingEntity owner) {
			EffectInstance potion = owner.func_70660_b(Effects.field_76441_p);
			return potion != null && potion.func_76459_b() > 0;
		}

		private void restoreOwner(LivingEntity owner) {
			if (owner == null) {
				return;
			}
			// Invisibility is cleared only if it was not there at cast time and no other active
			// source still needs it.
			if (!ownerWasInvisible && !YamatoWoodClonePassiveSystem.isProtected(owner)
					&& !CrowCloneConcealmentSystem.isConcealed(owner)
					&& !StatusController.isActive(owner, "stealth")
					&& !hasInvisibilityPotion(owner)) {
				owner.func_82142_c(false);
			}
			owner.func_189654_d(ownerWasNoGravity);
			owner.field_70143_R = 0.0F;
			if (owner instanceof ServerPlayerEntity) {
				DemonicIceMirrorsControlNetwork.sendClear((ServerPlayerEntity) owner);
			}
		}

		private void updateContainedEntities(LivingEntity owner) {
			AxisAlignedBB scan = getMirrorBounds().func_72314_b(2.0D, 1.5D, 2.0D);
			// The candidate scan runs at most every 2 ticks. Cached entries are rechecked every
			// tick because they may have died, changed world or left the scan box since.
			if (boundaryCandidateRefreshTick == Integer.MIN_VALUE
					|| activeTicks - boundaryCandidateRefreshTick >= 2) {
				cachedBoundaryCandidates = MultipartCombatTargets.livingEntities(field_70170_p, scan,
						candidate -> isBoundaryCandidate(owner, candidate));
				boundaryCandidateRefreshTick = activeTicks;
			}
			for (LivingEntity candidate : cachedBoundaryCandidates) {
				if (candidate.field_70170_p != field_70170_p || !candidate.func_70089_S()
						|| !MultipartCombatTargets.anyBounds(candidate, scan::func_72326_a)
						|| !isBoundaryCandidate(owner, candidate)) {
					continue;
				}
				// Capture needs the body inside the shell with 0.35 padding. Once captured, an
				// entity stays contained and clamped until it stops being a valid candidate,
				// whatever its position.
				if (isInsideMirror(candidate, 0.35D) && containedEntityIds.add(candidate.func_145782_y())) {
					syncContained(candidate, true);
				}
			}
			Iterator<Integer> iterator = containedEntityIds.iterator();
			while (iterator.hasNext()) {
				int entityId = iterator.next();
				Entity contained = field_70170_p.func_73045_a(entityId);
				if (contained instanceof LivingEntity && isBoundaryCandidate(owner, (LivingEntity) contained)) {
					// Captured players get their containment state resent every 20 ticks.
					if (activeTicks % 20 == 0) {
						syncContained(contained, true);
					}
					clampEntityInside((LivingEntity) contained);
				} else {
					syncContained(contained, false);
					iterator.remove();
				}
			}
		}

		private void fireSpikeVolley(LivingEntity owner) {
			List<LivingEntity> targets = new ArrayList<>(containedEntityIds.size());
			for (Integer entityId : containedEntityIds) {
				Entity candidate = entityId == null ? null : field_70170_p.func_73045_a(entityId);
				if (!(candidate instanceof LivingEntity)) {
					continue;
				}
				LivingEntity living = (LivingEntity) candidate;
				// Spikes use a looser 0.45 padding than capture, so bodies pressed against the
				// shell still count as targets.
				if (living.field_70170_p == field_70170_p && isInsideMirror(living, 0.45D)
						&& isValidTarget(owner, living)) {
					targets.add(living);
				}
			}
			if (targets.isEmpty()) {
				return;
			}
			int shots = 4;
			for (int index = 0; index < shots; index++) {
				// Four shots rotate over the targets from volleyCursor. With 3 targets and cursor
				// 1, shots go to 1, 2, 0, 1 and the cursor becomes 2. A single target takes all
				// four.
				LivingEntity target = targets.get((volleyCursor + index) % targets.size());
				spawnHomingSpike(owner, target, index, shots);
			}
			volleyCursor = (volleyCursor + 1) % Math.max(1, targets.size());
		}

		// After 60 ticks of overlap with another owner's mirror, the side with less chakra breaks.
		private boolean resolveMirrorDuel(LivingEntity owner) {
			DemonicIceMirrorsEntity other = findOverlappingMirror(owner);
			if (other == null) {
				overlappingMirrorId = -1;
				overlappingMirrorTicks = 0;
				return false;
			}
			if (overlappingMirrorId == other.func_145782_y()) {
				overlappingMirrorTicks++;
			} else {
				overlappingMirrorId = other.func_145782_y();
				overlappingMirrorTicks = 1;
			}
			if (overlappingMirrorTicks < 60) {
				return false;
			}
			LivingEntity otherOwner = other.getOwnerLiving();
			if (otherOwner == null || otherOwner == owner) {
				return false;
			}
			double chakra = ShinobiBuildSystem.getEffectiveStat(owner, "chakra");
			double otherChakra = ShinobiBuildSystem.getEffectiveStat(otherOwner, "chakra");
			// Equal chakra breaks neither mirror, and the overlap counter keeps running past 60.
			if (chakra == otherChakra) {
				return false;
			}
			if (chakra > otherChakra) {
				other.breakFromMirrorDuel(owner);
				return false;
			}
			// Returns true only when this mirror is the one that broke.
			breakFromMirrorDuel(otherOwner);
			return true;
		}

		private DemonicIceMirrorsEntity findOverlappingMirror(LivingEntity owner) {
			DemonicIceMirrorsEntity cached = getCachedOverlappingMirror(owner);
			// The registry is rescanned at most every 5 ticks. In between, the cached mirror is
			// returned after revalidation by id, UUID and liveness.
			if (overlapScanTick != Integer.MIN_VALUE && activeTicks - overlapScanTick < 5) {
				return cached;
			}
			overlapScanTick = activeTicks;
			AxisAlignedBB bounds = getMirrorBounds();
			DemonicIceMirrorsEntity best = DemonicIceMirrorRegistry.findNearestOverlap(this,
					bounds.func_186662_g(0.05D), owner.func_110124_au());
			if (best != null && best.getOwnerLiving() == null) {
				best = null;
			}
			cachedOverlapMirrorId = best == null ? -1 : best.func_145782_y();
			cachedOverlapMirrorUuid = best == null ? null : best.func_110124_au();
			return best;
		}

		private DemonicIceMirrorsEntity getCachedOverlappingMirror(LivingEntity owner) {
			if (cachedOverlapMirrorId < 0 || cachedOverlapMirrorUuid == null) {
				return null;
			}
			Entity cached = field_70170_p.func_73045_a(cachedOverlapMirrorId);
			if (!(cached instanceof DemonicIceMirrorsEntity)
					|| !cachedOverlapMirrorUuid.equals(cached.func_110124_au())
					|| !cached.func_70089_S()) {
				cachedOverlapMirrorId = -1;
				cachedOverlapMirrorUuid = null;
				return null;
			}
			DemonicIceMirrorsEntity mirror = (DemonicIceMirrorsEntity) cached;
			LivingEntity mirrorOwner = mirror.getOwnerLiving();
			return mirror == this || mirrorOwner == null || mirrorOwner == owner
					? null
					: mirror;
		}

		private void breakFromMirrorDuel(Entity source) {
			if (field_70170_p.field_72995_K || !func_70089_S()) {
				return;
			}
			// Damage is at least the current health and never below 80.
			func_70097_a(ElementalJutsuDamage.forRequirement("ice_demonic_ice_mirrors", source),
					Math.max(getMirrorHealth(), 80.0F));
		}

		private void spawnHomingSpike(LivingEntity owner, LivingEntity target, int volleyIndex, int volleySize) {
			Vector3d mirrorCenter = getMirrorCenterVec();
			// Each shot gets its own slice of the circle plus random jitter inside it. With 4
			// shots the slices are 90 degrees wide.
			double sideStep = Math.PI * 2.0D / Math.max(1, volleySize);
			double angle = sideStep * (volleyIndex + field_70146_Z.nextDouble());
			double heightBand = field_70146_Z.nextDouble();
			// The height is picked between 1.15 and HEIGHT minus 0.25 above the center. The radius
			// is then set 0.25 inside the shell at that height.
			double sourceY = mirrorCenter.field_72448_b + MathHelper.func_219799_g((float) heightBand, 1.15F,
					(float) DemonicIceMirrorShellGeometry.HEIGHT - 0.25F);
			double sourceRadius = DemonicIceMirrorShellGeometry.radiusAt(sourceY - mirrorCenter.field_72448_b)
					- 0.25D;
			Vector3d origin = new Vector3d(mirrorCenter.field_72450_a + Math.cos(angle) * sourceRadius, sourceY,
					mirrorCenter.field_72449_c + Math.sin(angle) * sourceRadius);
			DemonicIceMirrorSpikeEntity spike = new DemonicIceMirrorSpikeEntity(DEMONIC_ICE_MIRROR_SPIKE, field_70170_p);
			spike.configure(owner, target, origin, slot, requirementId,
					getVisualSeed() * 37 + activeTicks * 19 + volleyIndex * 211 + field_70146_Z.nextInt(4096));
			field_70170_p.func_217376_c(spike);
		}

		private boolean isInsideMirror(LivingEntity target, double padding) {
			if (target == null) {
				return false;
			}
			return MultipartCombatTargets.anyBounds(target, surface ->
					DemonicIceMirrorShellGeometry.intersectsInterior(getMirrorCenterVec(), surface, padding));
		}

		private boolean isFarOutsideMirror(LivingEntity target) {
			if (target == null) {
				return true;
			}
			return !MultipartCombatTargets.anyBounds(target, surface ->
					surface.func_72326_a(getMirrorBounds().func_72314_b(3.0D, 4.0D, 3.0D)));
		}

		private void clampEntityInside(LivingEntity target) {
			// Raid tailed beasts and entities held by Chibaku Tensei are never pushed by the
			// shell.
			if (target instanceof TailedBeastRaidEntity || ChibakuTenseiSystem.isHeld(target)) {
				return;
			}
			Vector3d correction = DemonicIceMirrorShellGeometry.containmentCorrection(
					getMirrorCenterVec(), target.func_174813_aQ());
			// This is a squared-length test, so corrections shorter than 1e-5 blocks are ignored.
			if (correction.func_189985_c() <= 1.0E-10D) {
				return;
			}
			Vector3d next = target.func_213303_ch().func_178787_e(correction);
			target.func_213317_d(DemonicIceMirrorShellGeometry.containedMotion(
					target.func_213322_ci(), correction));
			if (target instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) target;
				// Players are moved with the position update that also reaches their client. Other
				// entities only get their server position set.
				player.func_70634_a(next.field_72450_a, next.field_72448_b, next.field_72449_c);
			} else {
				target.func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
			}
			target.field_70133_I = true;
			target.field_70143_R = 0.0F;
		}

		private AxisAlignedBB getMirrorBounds() {
			return DemonicIceMirrorShellGeometry.bounds(getMirrorCenterVec());
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			// Render bounds cover the whole shell plus 2 blocks, not just the controller entity,
			// so the shell is not culled while on screen.
			return getMirrorBounds().func_186662_g(2.0D);
		}

		public AxisAlignedBB getCollisionBoundsForRegistry() {
			return getDurableBarrierSearchBounds();
		}

		public boolean func_70112_a(double distance) {
			// The argument is a squared distance, so 25600 allows rendering up to 160 blocks.
			return distance < 256.0D * 100.0D;
		}

		private void positionShellParts() {
			Vector3d center = getMirrorCenterVec();
			// Part bounds are rebuilt only when the center changes. createShellBounds must return
			// one box per mirror part, in the same order.
			if (center.equals(positionedShellCenter)) {
				return;
			}
			positionedShellCenter = center;
			AxisAlignedBB[] bounds = DemonicIceMirrorShellGeometry.createShellBounds(getMirrorCenterVec());
			for (int i = 0; i < mirrorParts.length; i++) {
				mirrorParts[i].setPartBounds(bounds[i]);
			}
		}

		public EntityRayTraceResult traceShell(Vector3d start, Vector3d end, double radius) {
			DemonicIceMirrorShellGeometry.Hit hit = DemonicIceMirrorShellGeometry.firstHit(
					getMirrorCenterVec(), start, end, radius, radius);
			// hit.part indexes mirrorParts, so it must follow the createShellBounds ordering.
			return hit == null ? null : new EntityRayTraceResult(mirrorParts[hit.part], hit.point);
		}

		private void syncContained(Entity entity, boolean captured) {
			if (entity instanceof ServerPlayerEntity) {
				DemonicIceMirrorsControlNetwork.sendContainment((ServerPlayerEntity) entity, this, captured);
			}
		}

		private Vector3d getOwnerAnchorVec() {
			Vector3d mirrorCenter = getMirrorCenterVec();
			// The owner is held 6.85 blocks above the shell center.
			return new Vector3d(mirrorCenter.field_72450_a,
					mirrorCenter.field_72448_b + 6.7D + 0.15D,
					mirrorCenter.field_72449_c);
		}

		private double getDistanceSq(Entity entity, Vector3d position) {
			double dx = entity.func_226277_ct_() - position.field_72450_a;
			double dy = entity.func_226278_cu_() - position.field_72448_b;
			double dz = entity.func_226281_cx_() - position.field_72449_c;
			return dx * dx + dy * dy + dz * dz;
		}

		private void setMirrorCenter(Vector3d center) {
			Vector3d safeCenter = requireFiniteVector(center, "Demonic Ice Mirrors center");
			// Identity with the ZERO constant marks an unset center. The first placement sets
			// previousCenter to the new center, so nothing interpolates from the origin.
			if (this.center == null || this.center == Vector3d.field_186680_a) {
				previousCenter = safeCenter;
			} else {
				previousCenter = this.center;
			}
			this.center = safeCenter;
			field_70180_af.func_187227_b(CENTER_X, (float) safeCenter.field_72450_a);
			field_70180_af.func_187227_b(CENTER_Y, (float) safeCenter.field_72448_b);
			field_70180_af.func_187227_b(CENTER_Z, (float) safeCenter.field_72449_c);
			synchronizeControllerPositionToCenter();
			// mirrorParts can still be null when the center is set before the parts array exists.
			if (mirrorParts != null) {
				positionShellParts();
			}
		}

		private void synchronizeControllerPositionToCenter() {
			Vector3d mirrorCenter = getMirrorCenterVec();
			double dx = func_226277_ct_() - mirrorCenter.field_72450_a;
			double dy = func_226278_cu_() - mirrorCenter.field_72448_b;
			double dz = func_226281_cx_() - mirrorCenter.field_72449_c;
			if (!Double.isFinite(func_226277_ct_()) || !Double.isFinite(func_226278_cu_())
					|| !Double.isFinite(func_226281_cx_()) || dx * dx + dy * dy + dz * dz > 1.0E-8D) {
				func_70107_b(mirrorCenter.field_72450_a, mirrorCenter.field_72448_b,
						mirrorCenter.field_72449_c);
			}
		}

		// Accepts each distinct hit (type, source, context, amount) only once per game tick.
		private boolean claimDamage(DamageSource source, float amount) {
			long gameTime = field_70170_p.func_82737_E();
			if (gameTime != acceptedDamageTick) {
				acceptedDamageTick = gameTime;
				acceptedDamageKeys.clear();
			}
			Entity immediate = source.func_76364_f();
			Entity trueSource = source.func_76346_g();
			int sourceId = immediate != null ? immediate.func_145782_y()
					: trueSource != null ? trueSource.func_145782_y() : 0;
			LivingEntity owner = getOwnerLiving();
			int contextId = ShinobiDamageFeedbackAttribution.getCurrentDamageContextIdentity(source,
					owner != null ? owner : this);
			// floatToIntBits keeps amounts that differ only slightly as separate hits within the
			// same tick.
			String key = source.func_76355_l() + ':' + sourceId + ':' + contextId + ':'
					+ Float.floatToIntBits(amount);
			return acceptedDamageKeys.add(key);
		}

		private void setMirrorHealth(float health) {
			field_70180_af.func_187227_b(HEALTH, requireMirrorHealth(health, "Demonic Ice Mirrors health"));
		}

		private LivingEntity getOwnerLiving() {
			LivingEntity owner = resolveOwnerLiving(field_70170_p, ownerId, ownerUuid);
			if (owner != null) {
				// The resolved id is written back and synced, so clients follow the owner's
				// current entity id.
				ownerId = owner.func_145782_y();
				field_70180_af.func_187227_b(OWNER_ID, ownerId);
			}
			return owner;
		}
	}

	public static class DemonicIceMirrorSpikeEntity extends Entity implements IEntityAdditionalSpawnData,
			ElementalJutsuEntity, KamuiRiftRelocatable {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager
				.func_187226_a(DemonicIceMirrorSpikeEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager
				.func_187226_a(DemonicIceMirrorSpikeEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
				.func_187226_a(DemonicIceMirrorSpikeEntity.class, DataSerializers.field_187192_b);
	}
}
