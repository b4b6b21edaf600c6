/*
 * Defines the entity type for a committed Deep Forest field and the entity that runs it. On the
 * server, a caller binds an owner, anchor, seed and visual offsets with configure, then starts the
 * timed field with commitSuccessfulCast. After that, each tick derives the age from world game
 * time and runs the phases: the caster is held at the anchor until age 50, the controlled area
 * grows through age 250, pollen slows, fatigues and damages targets from age 50 to 250, gameplay
 * ends at 250 and the entity is removed at 270. Clients get the construction data from the
 * versioned spawn payload and read the synced age to drive rendering progress.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.JutsuRequirementHelper;
import net.mcreator.iceeramen.systems.progression.JutsuTreeSystem;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Server-authoritative controller for a committed Deep Forest field. Clients mirror
 * the construction data sent at spawn plus the synchronized age.
 */
@IceeramenModElements.ModElement.Tag
public final class DeepForestEmergenceEntities extends IceeramenModElements.ModElement {
	/**
	 * The renderer is named by a string rather than a class reference and handed to
	 * ClientOnlyExecutor together with the method name register.
	 */
	private static final String CLIENT_RENDERER =
			"net.mcreator.iceeramen.entity.renderer.DeepForestEmergenceRenderer";
	/**
	 * Written as the first byte of the spawn payload; readSpawnData rejects any other value.
	 */
	private static final int SPAWN_DATA_VERSION = 1;
	/**
	 * Caps the synced age, the age accepted in spawn payloads and the visual age, and is also the
	 * age at which the tick calls func_70106_y.
	 */
	private static final int MAX_PACKET_AGE = 270;

	/**
	 * Tracking range 96, update interval 10, no velocity updates and a 0.5 by 0.5 size; the client
	 * factory reuses the packet constructor.
	 */
	public static final EntityType<DeepForestEmergenceEntity> DEEP_FOREST_EMERGENCE =
			(EntityType<DeepForestEmergenceEntity>) (Object) EntityType.Builder.func_220322_a(
							DeepForestEmergenceEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(10)
					.setCustomClientFactory(DeepForestEmergenceEntity::new)
					.func_220321_a(0.5F, 0.5F).func_206830_a("deep_forest_emergence")
					.setRegistryName("deep_forest_emergence");

	public DeepForestEmergenceEntities(IceeramenModElements instance) {
		// Hands ClientOnlyExecutor the renderer class name and the method name register.
		super(instance, 2014);
		ClientOnlyExecutor.run(CLIENT_RENDERER, "register");
	}

	@Override
	public void initElements() {
		elements.entities.add(() -> (EntityType<?>) DEEP_FOREST_EMERGENCE);
	}

	public static final class DeepForestEmergenceEntity extends Entity
			implements IEntityAdditionalSpawnData, ElementalJutsuEntity {
		/**
		 * OWNER_ID, VISUAL_SEED, AGE_TICKS and ANCHOR are written on the server; readers in this
		 * class use only VISUAL_SEED, AGE_TICKS and CAST_COMMITTED.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager
				.func_187226_a(DeepForestEmergenceEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
				.func_187226_a(DeepForestEmergenceEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> AGE_TICKS = EntityDataManager
				.func_187226_a(DeepForestEmergenceEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> CAST_COMMITTED = EntityDataManager
				.func_187226_a(DeepForestEmergenceEntity.class, DataSerializers.field_187198_h);
		private static final DataParameter<CompoundNBT> ANCHOR = EntityDataManager.func_187226_a(
				DeepForestEmergenceEntity.class, DataSerializers.field_192734_n);

		/**
		 * ownerId -1 and startGameTime Long.MIN_VALUE act as unconfigured sentinels that
		 * requireConfigured and authoritativeAge test for.
		 */
		private int ownerId = -1;
		@Nullable private UUID ownerUuid;
		private long startGameTime = Long.MIN_VALUE;
		private Vector3d anchor = Vector3d.field_186680_a;
		/**
		 * Holds at most 8 offsets, each checked by immutableTargetOffsets, and is replaced whole
		 * rather than mutated.
		 */
		private List<Vector3d> visualTargetOffsets = Collections.emptyList();
		/**
		 * UUIDs slowed by the previous pollen tick, so that targets leaving the field can have
		 * this field's slow and fatigue sources removed.
		 */
		private final Set<UUID> pollenTargets = new HashSet<>();
		/**
		 * Set only after DeepForestAreaControlSystem.register succeeds, so endGameplay unregisters
		 * only what was registered.
		 */
		private boolean areaRegistered;
		private boolean gameplayEnded;
		private boolean cleanupComplete;
		private int damagePulseCount;

		/**
		 * The packet itself is ignored here; the construction data arrives later through
		 * readSpawnData.
		 */
		public DeepForestEmergenceEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DEEP_FOREST_EMERGENCE, world);
		}

		public DeepForestEmergenceEntity(EntityType<? extends DeepForestEmergenceEntity> type,
				World world) {
			super(type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
		}

		/**
		 * Server-only setup; it must run before commitSuccessfulCast and before the spawn payload
		 * is written, because both go through requireConfigured.
		 */
		public void configure(LivingEntity owner, Vector3d anchor, int visualSeed,
				List<Vector3d> targetOffsets) {
			// Rejects a null, dead or func_175149_v owner, an owner in a different world, and any
			// world whose field_72995_K flag is set.
			if (owner == null || owner.field_70170_p != this.field_70170_p
					|| this.field_70170_p == null
					|| this.field_70170_p.field_72995_K || !owner.func_70089_S()
					|| owner.func_175149_v()) {
				throw new IllegalArgumentException(
						"Deep Forest configuration requires a live server owner.");
			}
			// The anchor is validated and copied before any field is assigned.
			Vector3d checkedAnchor =
					requireAnchor(anchor, "Deep Forest configuration");
			this.ownerId =
					requireOwnerId(owner.func_145782_y(), "Deep Forest configuration");
			this.ownerUuid =
					requireOwnerUuid(owner.func_110124_au(), "Deep Forest configuration");
			this.visualTargetOffsets = immutableTargetOffsets(targetOffsets,
					"Deep Forest configuration");
			// A provisional start time; commitSuccessfulCast resets it, so age counts from the
			// commit and not from configuration.
			this.startGameTime = this.field_70170_p.func_82737_E();
			this.anchor = checkedAnchor;
			this.field_70180_af.func_187227_b(OWNER_ID, this.ownerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, visualSeed);
			this.field_70180_af.func_187227_b(AGE_TICKS, 0);
			this.field_70180_af.func_187227_b(CAST_COMMITTED, Boolean.FALSE);
			this.field_70180_af.func_187227_b(ANCHOR, encodeAnchor(checkedAnchor));
			// Moves the entity and its 0.5-block box onto the anchor at once, so the spawn
			// position matches the field.
			synchronizePositionToAnchor();
		}

		/**
		 * Restarts the age at 0 and sets the committed flag. If the owner cannot be found, it
		 * rolls the flag back and throws. Otherwise it anchors the caster and registers the area.
		 * A second commit throws.
		 */
		public void commitSuccessfulCast() {
			requireConfigured("Deep Forest commit");
			if (isCastCommitted()) {
				throw new IllegalStateException(
						"Deep Forest cast cannot be committed twice.");
			}
			this.startGameTime = this.field_70170_p.func_82737_E();
			this.field_70180_af.func_187227_b(AGE_TICKS, 0);
			this.field_70180_af.func_187227_b(CAST_COMMITTED, Boolean.TRUE);
			LivingEntity owner = getOwnerLiving();
			if (owner == null) {
				// Reverting the flag lets the caller still use discardWithoutCastEffects, which
				// refuses committed fields.
				this.field_70180_af.func_187227_b(CAST_COMMITTED, Boolean.FALSE);
				throw new IllegalStateException(
						"Deep Forest owner disappeared during cast commit.");
			}
			// Anchoring comes before registration; if either step throws, areaRegistered stays
			// false.
			DeepForestEmergenceCastHelper.enforceCasterAnchor(owner, getAnchor());
			DeepForestAreaControlSystem.register(this);
			areaRegistered = true;
		}

		/**
		 * Only for uncommitted fields; a committed field must go through terminateImmediately or
		 * the age-based teardown in the tick so that status sources and the area are released.
		 */
		public void discardWithoutCastEffects() {
			if (isCastCommitted()) {
				throw new IllegalStateException(
						"A committed Deep Forest must use normal teardown.");
			}
			this.func_70106_y();
		}

		/**
		 * Runs endGameplay before func_70106_y. The cleanupAuthority it triggers then finds
		 * gameplayEnded already set and does no more work.
		 */
		public void terminateImmediately() {
			endGameplay();
			this.func_70106_y();
		}

		@Override
		protected void func_70088_a() {
			// Defaults seen before configuration: owner -1, seed 0, age 0, uncommitted, anchor at
			// the zero vector.
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(VISUAL_SEED, 0);
			this.field_70180_af.func_187214_a(AGE_TICKS, 0);
			this.field_70180_af.func_187214_a(CAST_COMMITTED, Boolean.FALSE);
			this.field_70180_af.func_187214_a(ANCHOR, encodeAnchor(Vector3d.field_186680_a));
		}

		@Override
		public void func_70071_h_() {
			// The whole tick runs inside the native-area scope, and it stops early if
			// JutsuEffectContext cancels this area.
			try (JutsuEffectContext.Scope ignored =
					JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				// Reapplies the constructor flags, a zero vector through func_213317_d and a zero
				// field_70143_R, then snaps back to the anchor, so nothing from the superclass
				// tick can move the field.
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.func_213317_d(Vector3d.field_186680_a);
				this.field_70143_R = 0.0F;
				synchronizePositionToAnchor();
				// Clients stop here and only keep the position; every rule below runs on the
				// server.
				if (this.field_70170_p.field_72995_K) {
					return;
				}
				// An uncommitted field never survives a server tick, so a configured but
				// uncommitted entity cannot linger.
				if (!isCastCommitted()) {
					this.func_70106_y();
					return;
				}
				LivingEntity owner = getOwnerLiving();
				// If the owner stops meeting isOwnerStillValid, gameplay ends and the entity goes
				// on the same tick.
				if (!isOwnerStillValid(owner)) {
					terminateImmediately();
					return;
				}
				int age = authoritativeAge();
				// An age of -1 comes from an unset start time or from game time running backwards;
				// ages above 290 fall outside the schedule, so both end the field at once.
				if (age < 0 || age > 290) {
					terminateImmediately();
					return;
				}
				// The synced age is clamped to 270, so clients and writeSpawnData never see a
				// value that requireAge rejects.
				this.field_70180_af.func_187227_b(AGE_TICKS, Math.min(age, MAX_PACKET_AGE));
				if (age < 50) {
					DeepForestEmergenceCastHelper.enforceCasterAnchor(owner, getAnchor());
				}
				// Example at age 120: the area is updated, pollen refreshes control, and there is
				// no damage because 120 - 50 = 70 is not a multiple of 20.
				if (age <= 250) {
					double radius = DeepForestEmergenceGeometry.revealedRadius(age, 50, 20.0D);
					DeepForestAreaControlSystem.update(this, radius);
				}
				if (age >= 50 && age <= 250) {
					// At age 250 pollen still deals its last damage pulse but refreshes no slow.
					// The empty target set then clears every previous slow before endGameplay runs
					// on the same tick.
					boolean refreshControl = age < 250;
					tickPollen(owner, refreshControl, isPollenDamageTick(age));
				}
				if (age >= 250) {
					endGameplay();
				}
				if (age >= MAX_PACKET_AGE) {
					this.func_70106_y();
				}
			}
		}

		/**
		 * Scans living, non-spectator entities in the 20-block field bounds. Each one must pass
		 * the ground-field radius, damage eligibility, the crow-genjutsu protection check and line
		 * of effect from just above the anchor. Passing targets not blocked by the wood wall get
		 * slow and fatigue when control is being refreshed. Damage, when this is a pulse tick,
		 * does not depend on that wall check.
		 */
		private void tickPollen(LivingEntity owner, boolean refreshControl, boolean damagePulse) {
			Vector3d anchor = getAnchor();
			// The vertical check is centred 8 blocks above the anchor, with a half-height of 12.
			double verticalHalfHeight = 12.0D;
			Vector3d queryCenter = anchor.func_72441_c(0.0D, 8.0D, 0.0D);
			AxisAlignedBB queryBounds = DeepForestEmergenceCastHelper.fieldBounds(anchor, 20.0D);
			List<LivingEntity> candidates = MultipartCombatTargets.livingEntities(this.field_70170_p,
					queryBounds,
					candidate -> candidate != null && candidate.func_70089_S()
							&& !candidate.func_175149_v());
			Set<UUID> currentTargets = new HashSet<>();
			// A single source id derived from this entity's UUID ties every slow and fatigue it
			// applies back to it, so they can be cleared precisely.
			String sourceId =
					DeepForestEmergenceCastHelper.statusSourceId(this.func_110124_au());
			Vector3d sightOrigin = anchor.func_72441_c(0.0D, 0.16D, 0.0D);
			// Built once per pulse tick and reused for every target; null means no damage this
			// tick.
			@Nullable
			DamageSource pollenDamage =
					damagePulse ? ElementalJutsuDamage.forRequirement("deep_forest_emergence", owner)
							: null;
			for (LivingEntity target : candidates) {
				if (!JutsuRadialCombat.isWithinGroundFieldTarget(target, queryCenter,
						20.0D, verticalHalfHeight)
						|| !JutsuRadialCombat.canDamageGroundFieldTarget(owner, target)
						|| CrowGenjutsuDefenseSystem.isJutsuDamageProtected(target)
						|| !JutsuRadialCombat.hasAreaLineOfEffect(this.field_70170_p,
								sightOrigin, target)) {
					continue;
				}
				if (refreshControl && !YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(
						owner, target, anchor)) {
					currentTargets.add(target.func_110124_au());
					MovementSlowCoordinator.apply(target, sourceId, 0.8D, 3);
					StatusController.applyMiningFatigue(target, 3, 4, sourceId);
				}
				if (pollenDamage != null) {
					JutsuRadialCombat.applyFixedPeriodicDamage(
							(ServerWorld) this.field_70170_p, owner, target, pollenDamage,
							5.0F, anchor);
				}
			}
			// Sources are removed only from UUIDs present last tick but missing now; then the set
			// is replaced with this tick's targets.
			clearExitedSlowSources(currentTargets, sourceId);
			pollenTargets.clear();
			pollenTargets.addAll(currentTargets);
			// Counts pulses, not hits: the counter increases even when no target was damaged.
			if (damagePulse) {
				damagePulseCount++;
			}
		}

		/**
		 * Targets that no longer resolve to a LivingEntity in this server world are skipped, and
		 * their sources are left as they are.
		 */
		private void clearExitedSlowSources(Set<UUID> currentTargets, String sourceId) {
			if (!(this.field_70170_p instanceof ServerWorld)) {
				return;
			}
			ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
			for (UUID previous : pollenTargets) {
				if (currentTargets.contains(previous)) {
					continue;
				}
				net.minecraft.entity.Entity entity = serverWorld.func_217461_a(previous);
				if (entity instanceof LivingEntity) {
					MovementSlowCoordinator.clearSource((LivingEntity) entity, sourceId);
					StatusController.clearMiningFatigueSource((LivingEntity) entity, sourceId);
				}
			}
		}

		/**
		 * Removes this field's sources from every remembered target. Off the server it only
		 * forgets the set.
		 */
		private void clearAllPollenSlowSources() {
			if (!(this.field_70170_p instanceof ServerWorld)) {
				pollenTargets.clear();
				return;
			}
			String sourceId =
					DeepForestEmergenceCastHelper.statusSourceId(this.func_110124_au());
			ServerWorld serverWorld = (ServerWorld) this.field_70170_p;
			for (UUID targetUuid : pollenTargets) {
				net.minecraft.entity.Entity entity = serverWorld.func_217461_a(targetUuid);
				if (entity instanceof LivingEntity) {
					MovementSlowCoordinator.clearSource((LivingEntity) entity, sourceId);
					StatusController.clearMiningFatigueSource((LivingEntity) entity, sourceId);
				}
			}
			pollenTargets.clear();
		}

		/**
		 * Runs once. It releases pollen sources, unregisters the area when registered, and clears
		 * the active-field record. It is reached from the age-250 tick, from terminateImmediately
		 * and from cleanupAuthority.
		 */
		private void endGameplay() {
			if (gameplayEnded) {
				return;
			}
			gameplayEnded = true;
			clearAllPollenSlowSources();
			if (areaRegistered) {
				DeepForestAreaControlSystem.unregister(this);
				areaRegistered = false;
			}
			DeepForestEmergenceCastHelper.clearActiveField(this);
		}

		/**
		 * Non-player owners only need to be alive, present in this world, not marked dead by
		 * field_70128_L and not func_175149_v. Player owners also need either a copy grant for the
		 * jutsu or all three unlock ids plus the tree node.
		 */
		private boolean isOwnerStillValid(LivingEntity owner) {
			return owner != null && owner.field_70170_p == this.field_70170_p
					&& owner.func_70089_S() && !owner.field_70128_L && !owner.func_175149_v()
					&& (!(owner instanceof ServerPlayerEntity)
							|| JutsuCopyAuthority.grants(owner, "deep_forest_emergence")
									|| (JutsuRequirementHelper.hasUnlock(owner, "iceeramen:senju")
									&& JutsuRequirementHelper.hasUnlock(owner,
											"iceeramen:senju_hashirama_wood_branch")
									&& JutsuRequirementHelper.hasUnlock(owner,
											"iceeramen:deep_forest_emergence_unlock")
									&& JutsuTreeSystem.isRequirementNodeUnlocked(
											(ServerPlayerEntity) owner,
											"deep_forest_emergence")));
		}

		/**
		 * Age is the elapsed game time since the start. It is -1 when unset or negative, and
		 * elapsed times above the int range are clamped to Integer.MAX_VALUE.
		 */
		private int authoritativeAge() {
			if (startGameTime == Long.MIN_VALUE) {
				return -1;
			}
			long elapsed = this.field_70170_p.func_82737_E() - startGameTime;
			return elapsed < 0L ? -1 : elapsed > Integer.MAX_VALUE ? Integer.MAX_VALUE
					: (int) elapsed;
		}

		/** Pollen starts at tick 50 and damages every 20 ticks, from 20 through 200 ticks after it starts. */
		public static boolean isPollenDamageTick(int gameplayAgeTicks) {
			// Example: gameplay age 70 gives pollen age 20, the first pulse; age 250 gives 200,
			// the last. Pulses fall at 70, 90 and so on to 250, which makes ten.
			int pollenAge = gameplayAgeTicks - 50;
			return pollenAge >= 20
					&& pollenAge <= 200
					&& pollenAge % 20 == 0;
		}

		public boolean isCastCommitted() {
			return this.field_70180_af.func_187225_a(CAST_COMMITTED);
		}

		public boolean isGameplayActive() {
			// Also false once endGameplay has run or field_70128_L is set, even while the
			// committed flag stays true.
			return isCastCommitted() && !gameplayEnded && !this.field_70128_L;
		}

		public boolean isCastingPhase() {
			// Clients use the synced, clamped age, and the server uses the game-time age; both
			// then go through DeepForestEmergenceCastHelper.isCastingAge.
			int age = this.field_70170_p == null || this.field_70170_p.field_72995_K
					? getAgeTicks() : authoritativeAge();
			return isGameplayActive() && DeepForestEmergenceCastHelper.isCastingAge(age);
		}

		public boolean isPollenPhase() {
			// Reads the synced age, which the server updates each tick, so both sides agree within
			// one sync.
			int age = getAgeTicks();
			return age >= 50 && age <= 250;
		}

		public boolean isOwnedBy(net.minecraft.entity.Entity owner) {
			// Matches on UUID alone, and only when the candidate is in the same world.
			return owner != null && ownerUuid != null && ownerUuid.equals(owner.func_110124_au())
					&& owner.field_70170_p == this.field_70170_p;
		}

		@Nullable public ServerPlayerEntity getOwnerPlayer() {
			return this.field_70170_p instanceof ServerWorld && ownerUuid != null
					? ((ServerWorld) this.field_70170_p).func_73046_m().func_184103_al()
							.func_177451_a(ownerUuid) : null;
		}

		/**
		 * The entity id is tried first and accepted only if its UUID matches, since an id can
		 * point to another entity. The server then falls back to a UUID lookup in its world, and
		 * clients to func_217371_b.
		 */
		@Nullable public LivingEntity getOwnerLiving() {
			@Nullable
			net.minecraft.entity.Entity byId =
					ownerId > 0 ? this.field_70170_p.func_73045_a(ownerId) : null;
			if (byId instanceof LivingEntity && ownerUuid != null
					&& ownerUuid.equals(byId.func_110124_au())) {
				return (LivingEntity) byId;
			}
			if (this.field_70170_p instanceof ServerWorld && ownerUuid != null) {
				net.minecraft.entity.Entity byUuid =
						((ServerWorld) this.field_70170_p).func_217461_a(ownerUuid);
				return byUuid instanceof LivingEntity ? (LivingEntity) byUuid : null;
			}
			return ownerUuid == null ? null : this.field_70170_p.func_217371_b(ownerUuid);
		}

		public UUID getOwnerUuid() {
			return ownerUuid;
		}

		@Override
		public UUID getJutsuOwnerUuid() {
			return ownerUuid;
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			return ElementalJutsuEntity.Element.NONE;
		}

		public Vector3d getAnchor() {
			return anchor;
		}

		public int getVisualSeed() {
			return this.field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public int getAgeTicks() {
			return this.field_70180_af.func_187225_a(AGE_TICKS);
		}

		public float getVisualAge(float partialTicks) {
			// Adds the partial tick for smooth rendering, capped at 270 so interpolation never
			// runs past removal.
			return Math.min((float) MAX_PACKET_AGE,
					getAgeTicks() + Math.max(0.0F, partialTicks));
		}

		public float getGrowthProgress(float partialTicks) {
			// Example: a visual age of 25 gives 0.5 growth; from 50 on it stays at 1.
			return (float) Math.max(0.0D,
					Math.min(1.0D, getVisualAge(partialTicks) / 50.0D));
		}

		public float getBlossomProgress(float partialTicks) {
			// Goes from 0 to 1 over the 10 ticks after age 50, so age 55 gives 0.5.
			float pollenAge = getVisualAge(partialTicks) - 50.0F;
			return Math.max(0.0F, Math.min(1.0F, pollenAge / 10.0F));
		}

		public float getFade(float partialTicks) {
			// Stays at 1 through age 250, then falls linearly: 260 gives 0.5 and 270 gives 0.
			float fadeAge = getVisualAge(partialTicks) - 250.0F;
			return fadeAge <= 0.0F
					? 1.0F
					: Math.max(0.0F, 1.0F - fadeAge / 20.0F);
		}

		public int getDamagePulseCount() {
			return damagePulseCount;
		}

		public List<Vector3d> getVisualTargetOffsets() {
			return visualTargetOffsets;
		}

		@Override
		public boolean func_70067_L() {
			return false;
		}

		@Override
		public boolean func_70104_M() {
			return false;
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			return DeepForestEmergenceCastHelper
					.fieldBounds(getAnchor(), 20.0D)
					.func_186662_g(8.0D);
		}

		@Override
		public boolean func_70112_a(double distance) {
			// The argument is compared with 192 squared (36864), so it is treated as a squared
			// distance.
			double range = 192.0D;
			return distance < range * range;
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Uses the Forge spawn packet so that writeSpawnData and readSpawnData carry the
			// construction data.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// The layout is version byte, owner id, owner UUID, anchor doubles, seed, age, commit
			// flag, offset count, then three floats per offset; readSpawnData must read in exactly
			// this order.
			requireConfigured("Deep Forest spawn write");
			buffer.writeByte(SPAWN_DATA_VERSION);
			buffer.func_150787_b(requireOwnerId(ownerId, "Deep Forest spawn write"));
			buffer.func_179252_a(requireOwnerUuid(ownerUuid, "Deep Forest spawn write"));
			Vector3d anchor = getAnchor();
			buffer.writeDouble(anchor.field_72450_a);
			buffer.writeDouble(anchor.field_72448_b);
			buffer.writeDouble(anchor.field_72449_c);
			buffer.writeInt(getVisualSeed());
			buffer.func_150787_b(requireAge(getAgeTicks(), "Deep Forest spawn write"));
			buffer.writeBoolean(isCastCommitted());
			buffer.func_150787_b(visualTargetOffsets.size());
			for (Vector3d offset : visualTargetOffsets) {
				// Offsets are narrowed to floats on the wire, while the anchor keeps full double
				// precision.
				buffer.writeFloat((float) offset.field_72450_a);
				buffer.writeFloat((float) offset.field_72448_b);
				buffer.writeFloat((float) offset.field_72449_c);
			}
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Every field is read and validated into locals, and no bytes may be left over, before
			// anything is assigned; a malformed payload throws and leaves the entity as it was.
			int version = buffer.readUnsignedByte();
			if (version != SPAWN_DATA_VERSION) {
				throw new IllegalStateException(
						"Unsupported Deep Forest spawn data version: " + version);
			}
			int readOwnerId =
					requireOwnerId(buffer.func_150792_a(), "Deep Forest spawn packet");
			UUID readOwnerUuid =
					requireOwnerUuid(buffer.func_179253_g(), "Deep Forest spawn packet");
			Vector3d readAnchor = requireAnchor(new Vector3d(buffer.readDouble(),
					buffer.readDouble(), buffer.readDouble()), "Deep Forest spawn packet");
			int readSeed = buffer.readInt();
			int readAge = requireAge(buffer.func_150792_a(), "Deep Forest spawn packet");
			boolean readCommitted = buffer.readBoolean();
			int targetCount = buffer.func_150792_a();
			// The count is checked before the list is allocated, so a negative or huge count never
			// sizes the list.
			if (targetCount < 0 || targetCount > 8) {
				throw new IllegalStateException(
						"Deep Forest spawn target count is invalid: " + targetCount);
			}
			List<Vector3d> offsets = new ArrayList<>(targetCount);
			for (int index = 0; index < targetCount; index++) {
				offsets.add(new Vector3d(buffer.readFloat(), buffer.readFloat(),
						buffer.readFloat()));
			}
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Deep Forest spawn data");

			this.ownerId = readOwnerId;
			this.ownerUuid = readOwnerUuid;
			this.anchor = readAnchor;
			this.visualTargetOffsets = immutableTargetOffsets(offsets,
					"Deep Forest spawn packet");
			this.field_70180_af.func_187227_b(OWNER_ID, readOwnerId);
			this.field_70180_af.func_187227_b(VISUAL_SEED, readSeed);
			this.field_70180_af.func_187227_b(AGE_TICKS, readAge);
			this.field_70180_af.func_187227_b(CAST_COMMITTED, readCommitted);
			this.field_70180_af.func_187227_b(ANCHOR, encodeAnchor(readAnchor));
			synchronizePositionToAnchor();
		}

		@Override
		protected void func_70037_a(CompoundNBT compound) {
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			return false;
		}

		@Override
		public void func_70106_y() {
			// Both func_70106_y and onRemovedFromWorld route through cleanupAuthority, so teardown
			// runs whichever path comes first.
			cleanupAuthority();
			super.func_70106_y();
		}

		@Override
		public void onRemovedFromWorld() {
			cleanupAuthority();
			super.onRemovedFromWorld();
		}

		private void cleanupAuthority() {
			// Skipped on the client, and the cleanupComplete flag limits it to one run on the
			// server.
			if (cleanupComplete || this.field_70170_p == null
					|| this.field_70170_p.field_72995_K) {
				return;
			}
			cleanupComplete = true;
			endGameplay();
		}

		private void synchronizePositionToAnchor() {
			Vector3d anchor = getAnchor();
			this.func_70107_b(anchor.field_72450_a, anchor.field_72448_b,
					anchor.field_72449_c);
			// A 0.5-block box sits on top of the anchor, centred horizontally.
			this.func_174826_a(new AxisAlignedBB(anchor.field_72450_a - 0.25D,
					anchor.field_72448_b, anchor.field_72449_c - 0.25D,
					anchor.field_72450_a + 0.25D, anchor.field_72448_b + 0.5D,
					anchor.field_72449_c + 0.25D));
		}

		private void requireConfigured(String source) {
			// Clients never set startGameTime, because readSpawnData does not, so the unset start
			// time fails this check only on the server.
			if (ownerId <= 0 || ownerUuid == null
					|| (startGameTime == Long.MIN_VALUE && !this.field_70170_p.field_72995_K)
					|| !finite(getAnchor())) {
				throw new IllegalStateException(
						source + " requires a configured Deep Forest controller.");
			}
		}
	}

	/**
	 * Validates before encoding, so the synced ANCHOR never holds a non-finite or out-of-range
	 * value.
	 */
	private static CompoundNBT encodeAnchor(Vector3d anchor) {
		Vector3d checked = requireAnchor(anchor, "Deep Forest anchor encode");
		CompoundNBT encoded = new CompoundNBT();
		encoded.func_74780_a("x", checked.field_72450_a);
		encoded.func_74780_a("y", checked.field_72448_b);
		encoded.func_74780_a("z", checked.field_72449_c);
		return encoded;
	}

	private static Vector3d decodeAnchor(CompoundNBT encoded) {
		if (encoded == null || !encoded.func_74764_b("x") || !encoded.func_74764_b("y")
				|| !encoded.func_74764_b("z")) {
			throw new IllegalStateException("Deep Forest synchronized anchor is incomplete.");
		}
		return requireAnchor(new Vector3d(encoded.func_74769_h("x"), encoded.func_74769_h("y"),
				encoded.func_74769_h("z")), "Deep Forest synchronized anchor");
	}

	private static List<Vector3d> immutableTargetOffsets(List<Vector3d> offsets, String source) {
		// A null list is rejected the same way as a list longer than 8.
		if (offsets == null || offsets.size() > 8) {
			throw new IllegalArgumentException(source + " has too many visual target snapshots.");
		}
		List<Vector3d> checked = new ArrayList<>(offsets.size());
		for (Vector3d offset : offsets) {
			// Horizontal distance must be at most sqrt(401), about 20.02; for example (20, 0, 1)
			// gives 401 and passes, while (20, 0, 1.1) gives 401.21 and fails. Height must lie
			// between -5 and 21.
			if (!finite(offset)
					|| offset.field_72450_a * offset.field_72450_a
							+ offset.field_72449_c * offset.field_72449_c > 401.0D
					|| offset.field_72448_b < -5.0D || offset.field_72448_b > 21.0D) {
				throw new IllegalArgumentException(
						source + " contains an invalid visual target offset.");
			}
			checked.add(new Vector3d(offset.field_72450_a, offset.field_72448_b,
					offset.field_72449_c));
		}
		// Each offset is copied into a new Vector3d and the list is wrapped unmodifiable, so
		// callers of getVisualTargetOffsets cannot change it.
		return Collections.unmodifiableList(checked);
	}

	private static int requireOwnerId(int ownerId, String source) {
		// Zero and negative ids are rejected, which also rejects the -1 unconfigured sentinel.
		if (ownerId <= 0) {
			throw new IllegalArgumentException(source + " requires a positive owner entity id.");
		}
		return ownerId;
	}

	private static UUID requireOwnerUuid(UUID ownerUuid, String source) {
		if (ownerUuid == null) {
			throw new IllegalArgumentException(source + " requires an owner UUID.");
		}
		return ownerUuid;
	}

	private static int requireAge(int age, String source) {
		// Accepts 0 through 270 inclusive, matching the clamp the tick applies to the synced age.
		if (age < 0 || age > MAX_PACKET_AGE) {
			throw new IllegalArgumentException(source + " has invalid age: " + age);
		}
		return age;
	}

	private static Vector3d requireAnchor(Vector3d anchor, String source) {
		// Each axis must be finite and within 30,000,000 in absolute value; the result is a fresh
		// copy.
		if (!finite(anchor) || Math.abs(anchor.field_72450_a) > 30_000_000.0D
				|| Math.abs(anchor.field_72448_b) > 30_000_000.0D
				|| Math.abs(anchor.field_72449_c) > 30_000_000.0D) {
			throw new IllegalArgumentException(
					source + " requires a finite in-bounds anchor.");
		}
		return new Vector3d(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c);
	}

	private static boolean finite(Vector3d value) {
		// A null vector counts as not finite, so every require check also rejects null.
		return value != null && Double.isFinite(value.field_72450_a)
				&& Double.isFinite(value.field_72448_b)
				&& Double.isFinite(value.field_72449_c);
	}
}
