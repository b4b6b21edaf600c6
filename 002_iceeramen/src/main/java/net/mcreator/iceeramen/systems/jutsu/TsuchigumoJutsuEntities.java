/*
 * Registers a charge entity for the Tsuchigumo jutsu and keeps static indexes of live charges,
 * keyed by caster on the server and by caster id and target UUID on the client. On the server,
 * configure binds a charge to a caster and target, and each update grows the charge value while
 * slowing the target and dragging it down. requestDetonation then switches the charge to a
 * detonating phase that holds the target at an anchor, opens the blast at BLAST_TICK and damages
 * prepared targets shell by shell until the entity's lifetime ends. Charge, phase, tier and the
 * anchor offset are synced parameters that the client reads to extrapolate visual timing. The
 * static helpers forward balance math to TsuchigumoChargeBalance, and removal, saving and spawn
 * packets keep the indexes and fields in step.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.MovementSlowCoordinator;
import net.mcreator.iceeramen.systems.progression.PrestigePowerLocks;
import net.mcreator.iceeramen.systems.progression.ShinobiDnaService;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Entity that owns Tsuchigumo charges.
 *
 * <p>The entity is authoritative for charge progression, detonation gating,
 * bounded spherical damage application, and client-only presentation indexing.</p>
 */
@IceeramenModElements.ModElement.Tag
public final class TsuchigumoJutsuEntities extends IceeramenModElements.ModElement {

	/**
	 * Values of the synced PHASE parameter; save data and spawn data both clamp the phase into
	 * this 0..1 range.
	 */
	public static final int PHASE_CHARGING = 0;
	public static final int PHASE_DETONATING = 1;

	/**
	 * Length of the detonation phase before the blast; BLAST_TICK and DETONATION_PIN_TICKS are
	 * both defined from it.
	 */
	public static final int WINDUP_TICKS = 60;
	public static final int CHARGE_INTERVAL_TICKS = 5;
	public static final int MINIMUM_CHARGE = 20;
	public static final int MAXIMUM_CHARGE = 100;
	public static final int MAXIMUM_UPGRADE_TIER = 3;
	/**
	 * Charging steps during which the target is slowed and pulled down; on step 101 the slow is
	 * cleared once.
	 */
	public static final int HEAVINESS_TICKS = 100;
	public static final double CHARGE_MOVEMENT_REDUCTION = 0.5D;
	/**
	 * Joined with the charge entity's UUID, so each charge has its own slow source and clearing
	 * one charge's slow leaves the others in place.
	 */
	public static final String CHARGE_MOVEMENT_SLOW_SOURCE_PREFIX = "tsuchigumo_creation:";
	public static final int DETONATION_PIN_TICKS = WINDUP_TICKS;
	public static final int DETONATION_TICKS = 120;
	public static final int BLAST_TICK = WINDUP_TICKS;
	/**
	 * With a one-tick interval, one new shell comes due per tick from BLAST_TICK on, up to the
	 * shell count for the radius.
	 */
	public static final int CASCADE_SHELL_INTERVAL_TICKS = 1;
	public static final int CASCADE_SHELL_GROW_TICKS = 5;
	public static final int CASCADE_SHELL_LIFETIME_TICKS = 30;
	public static final int CREATION_BODY_START_TICK = 20;
	/**
	 * 20 + 180 = 200.
	 */
	public static final int CREATION_BODY_END_TICK = CREATION_BODY_START_TICK + 180;
	public static final float CREATION_FORMULA_SIZE = 7.0F;
	public static final double MINIMUM_RADIUS = 10.0D;
	public static final double MAXIMUM_RADIUS = 60.0D;
	/**
	 * 60 + 60 + 30 = 150, the longest a detonating charge can live, which is reached only at the
	 * maximum radius.
	 */
	public static final int CASCADE_CONTROLLER_TICKS =
			BLAST_TICK + (int) Math.ceil(MAXIMUM_RADIUS) + CASCADE_SHELL_LIFETIME_TICKS;
	public static final float MINIMUM_DAMAGE = 40.0F;
	public static final float MAXIMUM_DAMAGE = 200.0F;
	public static final double HORIZONTAL_KNOCKBACK = 1.5D;
	public static final double UPWARD_KNOCKBACK = 0.35D;

	private static final String CLIENT_RENDERER =
			"net.mcreator.iceeramen.entity.renderer.TsuchigumoJutsuEntityRenderer";

	// Cascade explosion sound.
	private static final ResourceLocation EXPLOSION_SOUND =
			new ResourceLocation("iceeramen", "tsuchigumo_explosion");

	/**
	 * Written into spawn data in place of a null caster or target UUID, and turned back into null
	 * when read.
	 */
	private static final UUID INVALID_UUID = new UUID(0L, 0L);
	/**
	 * Written into every save; readPersistedUpgradeTier rejects larger versions and treats smaller
	 * ones as saves without a tier.
	 */
	private static final int DATA_VERSION = 3;

	/**
	 * Holds the latest charge per caster UUID. configure, every server update and loading all put
	 * into it, so a newer charge from the same caster replaces the older entry.
	 */
	private static final Map<UUID, TsuchigumoChargeEntity> ACTIVE_BY_CASTER =
			new ConcurrentHashMap<>();
	/**
	 * Holds every indexed server charge per caster and is read by isCasterExplosionProtected. The
	 * sets come from ConcurrentHashMap.newKeySet, so entries can be removed while they are being
	 * iterated.
	 */
	private static final Map<UUID, Set<TsuchigumoChargeEntity>> SERVER_BY_CASTER =
			new ConcurrentHashMap<>();

	// Client-side lookups of charges by caster entity id and by target UUID.
	private static final Map<Integer, TsuchigumoChargeEntity> CLIENT_BY_CASTER =
			new ConcurrentHashMap<>();
	/**
	 * Filled only by refreshClientTargetIndex and pruned lazily by the lookup methods below.
	 */
	private static final Map<UUID, Set<TsuchigumoChargeEntity>> CLIENT_BY_TARGET =
			new ConcurrentHashMap<>();

	/**
	 * Registered as a MISC entity with tracking range 192 and update interval 3.
	 * setCustomClientFactory builds client copies through the packet constructor, after which
	 * Forge passes the extra spawn data to readSpawnData.
	 */
	public static final EntityType<TsuchigumoChargeEntity> TSUCHIGUMO_CHARGE =
			(EntityType<TsuchigumoChargeEntity>) EntityType.Builder
					.<TsuchigumoChargeEntity>func_220322_a(TsuchigumoChargeEntity::new, EntityClassification.MISC)
					.setShouldReceiveVelocityUpdates(false)
					.setTrackingRange(192)
					.setUpdateInterval(3)
					.setCustomClientFactory(TsuchigumoChargeEntity::new)
					.func_220321_a(0.25F, 0.25F)
					.func_200705_b()
					.func_206830_a("tsuchigumo_charge")
					.setRegistryName("tsuchigumo_charge");

	/**
	 * Registers the client renderer by class name through ClientOnlyExecutor, so this class never
	 * names the renderer class in code.
	 */
	public TsuchigumoJutsuEntities(IceeramenModElements instance) {
		super(instance, 2012);
		ClientOnlyExecutor.run(CLIENT_RENDERER, "register");
	}

	@Override
	public void initElements() {
		elements.entities.add(() -> TSUCHIGUMO_CHARGE);
	}

	/**
	 * These overloads forward to TsuchigumoChargeBalance; the ones without a tier forward to its
	 * own tierless overloads.
	 */
	public static int chargeForTicks(int elapsedTicks) {
		return TsuchigumoChargeBalance.chargeForTicks(elapsedTicks);
	}

	public static int chargeForTicks(int elapsedTicks, int upgradeTier) {
		return TsuchigumoChargeBalance.chargeForTicks(elapsedTicks, upgradeTier);
	}

	public static double radiusForCharge(int charge) {
		return TsuchigumoChargeBalance.radiusForCharge(charge);
	}

	public static double radiusForCharge(int charge, int upgradeTier) {
		return TsuchigumoChargeBalance.radiusForCharge(charge, upgradeTier);
	}

	public static float damageForCharge(int charge) {
		return TsuchigumoChargeBalance.damageForCharge(charge);
	}

	public static float damageForCharge(int charge, int upgradeTier) {
		return TsuchigumoChargeBalance.damageForCharge(charge, upgradeTier);
	}

	/**
	 * Without a tier, shell timing assumes MAXIMUM_UPGRADE_TIER.
	 */
	public static int cascadeShellsDueForPhaseTick(int charge, int phaseTick) {
		return cascadeShellsDueForPhaseTick(charge, phaseTick, MAXIMUM_UPGRADE_TIER);
	}

	/**
	 * Counts the shells due at phaseTick: none before BLAST_TICK, then one more per interval. With
	 * interval 1, phaseTick 60 gives 1 and 64 gives 5, and the result is capped at the shell count
	 * for the charge's radius.
	 */
	public static int cascadeShellsDueForPhaseTick(int charge, int phaseTick, int upgradeTier) {
		if (phaseTick < BLAST_TICK) {
			return 0;
		}
		int available =
				TsuchigumoChargeBalance.cascadeShellCount(radiusForCharge(charge, upgradeTier));
		return Math.max(0, Math.min(available,
				((phaseTick - BLAST_TICK) / CASCADE_SHELL_INTERVAL_TICKS) + 1));
	}

	public static int controllerLifetimeTicksForCharge(int charge) {
		return controllerLifetimeTicksForCharge(charge, MAXIMUM_UPGRADE_TIER);
	}

	/**
	 * Lifetime is the end of the last shell's visuals, clamped between DETONATION_TICKS and
	 * CASCADE_CONTROLLER_TICKS. Radius 10 gives 60+10+30=100, which is raised to 120; radius 35.2
	 * gives 60+36+30=126; radius 60 gives 150.
	 */
	public static int controllerLifetimeTicksForCharge(int charge, int upgradeTier) {
		int shellVisualEnd = BLAST_TICK + (int) Math.ceil(radiusForCharge(charge, upgradeTier))
				+ CASCADE_SHELL_LIFETIME_TICKS;
		return Math.min(CASCADE_CONTROLLER_TICKS, Math.max(DETONATION_TICKS, shellVisualEnd));
	}

	/**
	 * Returns the caster's indexed charge only while it is not flagged by field_70128_L and is in
	 * the caster's world. Otherwise the stale entry is dropped and null is returned; a null caster
	 * also gives null.
	 */
	@Nullable
	public static TsuchigumoChargeEntity findActiveCharge(LivingEntity caster) {
		if (caster == null) {
			return null;
		}
		TsuchigumoChargeEntity charge = ACTIVE_BY_CASTER.get(caster.func_110124_au());
		if (charge != null && !charge.field_70128_L && charge.field_70170_p == caster.field_70170_p) {
			return charge;
		}
		if (charge != null) {
			// The two-argument remove drops the entry only if it still maps to this charge, so a
			// newer charge put in meanwhile survives.
			ACTIVE_BY_CASTER.remove(caster.func_110124_au(), charge);
		}
		return null;
	}

	/**
	 * Cancels, with the failure flag, each indexed charge on this target that is still charging or
	 * has not reached its blast yet; charges past BLAST_TICK keep running. Only the latest charge
	 * per caster is visited, because the loop walks ACTIVE_BY_CASTER.
	 */
	public static void cancelChargesTargeting(UUID targetUuid) {
		if (targetUuid == null) {
			return;
		}
		for (TsuchigumoChargeEntity charge : ACTIVE_BY_CASTER.values()) {
			if (targetUuid.equals(charge.targetUuid)
					&& (charge.getPhase() == PHASE_CHARGING
							|| charge.getPhaseTicks() < BLAST_TICK)) {
				// cancel applies the short cooldown only while the phase is still charging, so a
				// charge cancelled during the pre-blast detonation is removed without it.
				charge.cancel(true);
			}
		}
	}

	/**
	 * Client lookup by synced caster entity id; an entry flagged by field_70128_L is removed and
	 * null is returned.
	 */
	@Nullable
	public static TsuchigumoChargeEntity findClientCharge(int casterEntityId) {
		TsuchigumoChargeEntity charge = CLIENT_BY_CASTER.get(casterEntityId);
		if (charge != null && charge.field_70128_L) {
			CLIENT_BY_CASTER.remove(casterEntityId, charge);
			return null;
		}
		return charge;
	}

	/**
	 * Returns a new list of live client charges on this target. Entries that are flagged, have no
	 * world, are not on the client, or now name another target are pruned, and the set itself is
	 * dropped once it is empty.
	 */
	public static List<TsuchigumoChargeEntity> findClientChargesTargeting(@Nullable UUID targetUuid) {
		if (targetUuid == null) {
			return Collections.emptyList();
		}
		Set<TsuchigumoChargeEntity> indexed = CLIENT_BY_TARGET.get(targetUuid);
		if (indexed == null || indexed.isEmpty()) {
			return Collections.emptyList();
		}
		List<TsuchigumoChargeEntity> active = new ArrayList<>(indexed.size());
		for (TsuchigumoChargeEntity charge : indexed) {
			if (charge == null) {
				continue;
			}
			if (charge.field_70128_L || charge.field_70170_p == null || !charge.field_70170_p.field_72995_K
					|| !targetUuid.equals(charge.targetUuid)) {
				// Removing while iterating works here because the set comes from
				// ConcurrentHashMap.newKeySet.
				indexed.remove(charge);
				continue;
			}
			active.add(charge);
		}
		if (indexed.isEmpty()) {
			// The conditional remove keeps a set that another call has just put in its place.
			CLIENT_BY_TARGET.remove(targetUuid, indexed);
		}
		return active;
	}

	/**
	 * Narrows the UUID lookup to charges in the target's world and also removes charges in other
	 * worlds from the index.
	 */
	public static List<TsuchigumoChargeEntity> findClientChargesTargeting(@Nullable LivingEntity target) {
		if (target == null) {
			return Collections.emptyList();
		}
		List<TsuchigumoChargeEntity> active = findClientChargesTargeting(target.func_110124_au());
		if (active.isEmpty()) {
			return active;
		}
		Set<TsuchigumoChargeEntity> indexed = CLIENT_BY_TARGET.get(target.func_110124_au());
		active.removeIf(charge -> {
			boolean wrongWorld = charge.field_70170_p != target.field_70170_p;
			if (wrongWorld && indexed != null) {
				indexed.remove(charge);
			}
			return wrongWorld;
		});
		if (indexed != null && indexed.isEmpty()) {
			CLIENT_BY_TARGET.remove(target.func_110124_au(), indexed);
		}
		return active;
	}

	/**
	 * Clears both client indexes but leaves the entities alone; a charge is added back when
	 * refreshClientCasterIndex runs for it again.
	 */
	public static void clearClientChargeIndexes() {
		CLIENT_BY_CASTER.clear();
		CLIENT_BY_TARGET.clear();
	}

	/**
	 * True when any live server charge from this caster is inside its explosion presentation
	 * window. The loop keeps going after a match, so stale charges (flagged, in another world, or
	 * with another caster) are pruned in the same pass. A null or client-side caster gives false.
	 */
	public static boolean isCasterExplosionProtected(@Nullable LivingEntity caster) {
		if (caster == null || caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
			return false;
		}
		UUID casterUuid = caster.func_110124_au();
		Set<TsuchigumoChargeEntity> indexed = SERVER_BY_CASTER.get(casterUuid);
		if (indexed == null || indexed.isEmpty()) {
			return false;
		}
		boolean protectedByCascade = false;
		for (TsuchigumoChargeEntity charge : indexed) {
			if (charge == null || charge.field_70128_L || charge.field_70170_p != caster.field_70170_p
					|| !casterUuid.equals(charge.casterUuid)) {
				indexed.remove(charge);
				continue;
			}
			if (charge.isExplosionPresentationActive()) {
				protectedByCascade = true;
			}
		}
		if (indexed.isEmpty()) {
			SERVER_BY_CASTER.remove(casterUuid, indexed);
		}
		return protectedByCascade;
	}

	/**
	 * Only server charges that have a caster UUID are indexed. Repeated calls add nothing new,
	 * because the value is a set.
	 */
	private static void indexServerCharge(TsuchigumoChargeEntity charge) {
		if (charge == null || charge.field_70170_p == null || charge.field_70170_p.field_72995_K
				|| charge.casterUuid == null) {
			return;
		}
		SERVER_BY_CASTER.computeIfAbsent(charge.casterUuid,
				ignored -> ConcurrentHashMap.newKeySet()).add(charge);
	}

	private static void removeServerCharge(UUID casterUuid, TsuchigumoChargeEntity charge) {
		if (casterUuid == null || charge == null) {
			return;
		}
		Set<TsuchigumoChargeEntity> indexed = SERVER_BY_CASTER.get(casterUuid);
		if (indexed == null) {
			return;
		}
		indexed.remove(charge);
		if (indexed.isEmpty()) {
			SERVER_BY_CASTER.remove(casterUuid, indexed);
		}
	}

	/**
	 * Drops every index entry whose charge is in the given world or is flagged, and leaves charges
	 * in other worlds indexed.
	 */
	static void clearServerChargeIndexes(ServerWorld world) {
		if (world == null) {
			return;
		}
		for (Map.Entry<UUID, TsuchigumoChargeEntity> entry : ACTIVE_BY_CASTER.entrySet()) {
			TsuchigumoChargeEntity charge = entry.getValue();
			if (charge.field_70128_L || charge.field_70170_p == world) {
				ACTIVE_BY_CASTER.remove(entry.getKey(), charge);
			}
		}
		for (Map.Entry<UUID, Set<TsuchigumoChargeEntity>> entry : SERVER_BY_CASTER.entrySet()) {
			Set<TsuchigumoChargeEntity> indexed = entry.getValue();
			for (TsuchigumoChargeEntity charge : indexed) {
				if (charge.field_70128_L || charge.field_70170_p == world) {
					indexed.remove(charge);
				}
			}
			if (indexed.isEmpty()) {
				SERVER_BY_CASTER.remove(entry.getKey(), indexed);
			}
		}
	}

	static void clearAllServerChargeIndexes() {
		ACTIVE_BY_CASTER.clear();
		SERVER_BY_CASTER.clear();
	}

	private static void removeClientTargetIndex(UUID targetUuid, TsuchigumoChargeEntity charge) {
		Set<TsuchigumoChargeEntity> indexed = CLIENT_BY_TARGET.get(targetUuid);
		if (indexed == null) {
			return;
		}
		indexed.remove(charge);
		if (indexed.isEmpty()) {
			CLIENT_BY_TARGET.remove(targetUuid, indexed);
		}
	}

	/**
	 * The charge entity itself. Server-side fields hold the UUIDs, counters and cascade schedule;
	 * the synced parameters carry what the client draws; and spawn data sends the UUIDs and both
	 * anchors when the client builds its copy.
	 */
	public static final class TsuchigumoChargeEntity extends Entity implements IEntityAdditionalSpawnData {

		/**
		 * Synced entity ids of the caster and target, -1 when unknown. They only cache the UUIDs
		 * and are refreshed from them.
		 */
		private static final DataParameter<Integer> CASTER_ID =
				EntityDataManager.func_187226_a(TsuchigumoChargeEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID =
				EntityDataManager.func_187226_a(TsuchigumoChargeEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> PHASE =
				EntityDataManager.func_187226_a(TsuchigumoChargeEntity.class, DataSerializers.field_187192_b);
		/**
		 * CHARGE and the tick counters are written on the server and read by the visual getters on
		 * the client.
		 */
		private static final DataParameter<Integer> CHARGE =
				EntityDataManager.func_187226_a(TsuchigumoChargeEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> PHASE_TICKS =
				EntityDataManager.func_187226_a(TsuchigumoChargeEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> CREATION_TICKS =
				EntityDataManager.func_187226_a(TsuchigumoChargeEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> UPGRADE_TIER =
				EntityDataManager.func_187226_a(TsuchigumoChargeEntity.class, DataSerializers.field_187192_b);
		/**
		 * Offset of the detonation anchor from formulaAnchor, stored as floats; the client adds it
		 * to its own formulaAnchor to rebuild the detonation anchor.
		 */
		private static final DataParameter<Float> ANCHOR_OFFSET_X =
				EntityDataManager.func_187226_a(TsuchigumoChargeEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ANCHOR_OFFSET_Y =
				EntityDataManager.func_187226_a(TsuchigumoChargeEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ANCHOR_OFFSET_Z =
				EntityDataManager.func_187226_a(TsuchigumoChargeEntity.class, DataSerializers.field_187193_c);

		private UUID casterUuid;
		private UUID targetUuid;
		private int slot;
		/**
		 * Count of charging steps so far; it drives chargeForTicks and the heaviness window.
		 */
		private int chargeTicks;
		/**
		 * Number of cascade shells applied so far, so shell indexes below it are done. It is
		 * saved, so a reload resumes with the later shells only.
		 */
		private int cascadeStepsApplied;
		/**
		 * Position in the sorted cascadeTargets list; every target before it has already been
		 * handled.
		 */
		private int cascadeCursor;
		private boolean cascadePrepared;
		/**
		 * Caster cached for the detonation; resolveCascadeCombatOwner checks it again by UUID
		 * before using it.
		 */
		@Nullable private LivingEntity cascadeCombatOwner;
		/**
		 * Entity that was given the slow, kept so the slow can be cleared even if the target later
		 * fails to resolve.
		 */
		@Nullable private LivingEntity movementSlowTarget;
		private boolean movementSlowInitialized;
		/**
		 * Set when this charge forced downward motion on the target, so releaseChargeForcedMotion
		 * only undoes motion that this charge caused.
		 */
		private boolean heavinessMotionAuthored;
		private final List<CascadeTarget> cascadeTargets = new ArrayList<>();
		/**
		 * UUIDs already hit by the cascade; they are saved so a reload does not hit the same
		 * targets twice.
		 */
		private final Set<UUID> cascadeHitTargets = new HashSet<>();
		/**
		 * Position where the formula was placed by configure. It stays fixed while
		 * detonationAnchor follows the target.
		 */
		private Vector3d formulaAnchor = Vector3d.field_186680_a;
		private Vector3d detonationAnchor = Vector3d.field_186680_a;
		/**
		 * Client basis for visual phase time: the phase ticks and entity age at the last capture,
		 * plus the phase they belong to; the initial -1 forces a first capture.
		 */
		private int clientPhaseBasis;
		private int clientPhaseBasisEntityTick;
		private int clientPhaseBasisPhase = -1;
		/**
		 * The last caster id and target UUID this entity put into the client indexes, kept so that
		 * a change can remove the old entry.
		 */
		private int clientIndexedCasterId = -1;
		@Nullable private UUID clientIndexedTargetUuid;

		public TsuchigumoChargeEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(TSUCHIGUMO_CHARGE, world);
		}

		public TsuchigumoChargeEntity(EntityType<? extends TsuchigumoChargeEntity> type, World world) {
			super(type, world);
			field_70145_X = true;
			field_70158_ak = true;
			func_189654_d(true);
		}

		/**
		 * Compares against 180 squared (32400), so the argument is treated as a squared distance.
		 */
		@Override
		public boolean func_70112_a(double distance) {
			double renderRange = 180.0D;
			return distance < renderRange * renderRange;
		}

		/**
		 * Binds the charge to a caster and a target on the server; until this runs, an update
		 * finds the UUIDs null and removes the charge. Throws for null entities, a different
		 * world, the client side or a negative slot.
		 */
		public void configure(LivingEntity caster, LivingEntity target, int slot) {
			if (caster == null || target == null
					|| caster.field_70170_p != field_70170_p || target.field_70170_p != field_70170_p
					|| field_70170_p.field_72995_K || slot < 0) {
				throw new IllegalArgumentException(
						"Tsuchigumo charge requires server-side caster and target state.");
			}
			this.casterUuid = caster.func_110124_au();
			this.targetUuid = target.func_110124_au();
			this.slot = slot;
			// Players are limited to the tier they can currently use; other casters get the top tier.
			int upgradeTier = caster instanceof ServerPlayerEntity
					? PrestigePowerLocks.usableTsuchigumoTier(
							caster,
							ShinobiDnaService.getTsuchigumoUpgradeTier(caster))
					: MAXIMUM_UPGRADE_TIER;
			// The chosen tier is normalized before it is synced, and getUpgradeTier normalizes it
			// again when it is read.
			field_70180_af.func_187227_b(UPGRADE_TIER, TsuchigumoChargeBalance.normalizeTier(upgradeTier));
			field_70180_af.func_187227_b(CASTER_ID, caster.func_145782_y());
			field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			// formulaAnchor must be set before any detonation anchor, because setDetonationAnchor
			// measures its offset from it.
			this.formulaAnchor = target.func_213303_ch();
			func_70107_b(formulaAnchor.field_72450_a, formulaAnchor.field_72448_b, formulaAnchor.field_72449_c);
			ACTIVE_BY_CASTER.put(casterUuid, this);
			indexServerCharge(this);
			// Starts the full 100-tick slow at once; tickCharging applies the remaining duration
			// again only if the slow was cleared.
			applyChargeMovementSlow(target, HEAVINESS_TICKS);
		}

		/**
		 * Defaults used until configure, loading or spawn data overwrite them; the -1 ids mean no
		 * entity is known.
		 */
		@Override
		protected void func_70088_a() {
			field_70180_af.func_187214_a(CASTER_ID, -1);
			field_70180_af.func_187214_a(TARGET_ID, -1);
			field_70180_af.func_187214_a(PHASE, PHASE_CHARGING);
			field_70180_af.func_187214_a(CHARGE, 0);
			field_70180_af.func_187214_a(PHASE_TICKS, 0);
			field_70180_af.func_187214_a(CREATION_TICKS, 0);
			field_70180_af.func_187214_a(UPGRADE_TIER, MAXIMUM_UPGRADE_TIER);
			field_70180_af.func_187214_a(ANCHOR_OFFSET_X, 0.0F);
			field_70180_af.func_187214_a(ANCHOR_OFFSET_Y, 0.0F);
			field_70180_af.func_187214_a(ANCHOR_OFFSET_Z, 0.0F);
		}

		/**
		 * Each update runs inside a JutsuEffectContext scope for this entity and stops at once if
		 * that context cancels it. After super, the server resolves the caster and target again,
		 * re-indexes the charge and runs either the charging or the detonation step; the client
		 * only runs super and the lines that are set again.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope iceeramenAreaScope =
					JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				// These are set again after super on every call, on both sides, so no change made
				// during super lasts past this point.
				field_70145_X = true;
				func_189654_d(true);
				func_213317_d(Vector3d.field_186680_a);
				if (field_70170_p.field_72995_K) {
					return;
				}
				if (casterUuid == null || targetUuid == null) {
					func_70106_y();
					return;
				}

				// Both are resolved by UUID with the synced id as a fallback, and the synced ids
				// are updated if the entities now have different ones.
				LivingEntity caster = resolveLiving(casterUuid, field_70180_af.func_187225_a(CASTER_ID));
				LivingEntity target = resolveLiving(targetUuid, field_70180_af.func_187225_a(TARGET_ID));
				refreshTrackedEntityIds(caster, target);
				// Re-indexed on every update, so entries lost when the indexes were cleared come
				// back.
				ACTIVE_BY_CASTER.put(casterUuid, this);
				indexServerCharge(this);
				if (field_70180_af.func_187225_a(PHASE) == PHASE_CHARGING) {
					// Charging needs both entities alive, the target still fury-sealed and, unless
					// the caster targets itself, a valid combat target. Any failure cancels with
					// the failure cooldown.
					if (caster == null || target == null
							|| !caster.func_70089_S() || !target.func_70089_S()
							|| !TsuchigumoJutsuCastHelper.isFurySealed(target)
							|| (target != caster && !RinneganJutsuEntities.isCombatValidTarget(caster, target))) {
						cancel(true);
						return;
					}
					tickCharging(target);
				} else {
					tickDetonation(target);
				}
			}
		}

		/**
		 * One charging step. During the first HEAVINESS_TICKS it slows the target and drags it
		 * down, unless the target blocks incoming control, in which case the slow and any forced
		 * motion are lifted. The charge value then follows chargeForTicks, and reaching
		 * MAXIMUM_CHARGE detonates the charge.
		 */
		private void tickCharging(LivingEntity target) {
			chargeTicks++;
			if (chargeTicks <= HEAVINESS_TICKS) {
				if (CombatControlBurstSystem.blocksIncomingControl(target)) {
					if (movementSlowInitialized) {
						clearChargeMovementSlow();
					}
					releaseChargeForcedMotion(target);
				} else {
					if (!movementSlowInitialized) {
						// Once blocking ends, the slow is applied again for the rest of the
						// window; for example, at chargeTicks 30 it lasts 100 - 30 + 1 = 71 ticks.
						applyChargeMovementSlow(target, HEAVINESS_TICKS - chargeTicks + 1);
					}
					if (target instanceof PlayerEntity) {
						PlayerEntity player = (PlayerEntity) target;
						// The flag is only cleared when it is set, and func_71016_p is called only
						// for server players.
						if (player.field_71075_bZ.field_75100_b) {
							player.field_71075_bZ.field_75100_b = false;
							if (player instanceof ServerPlayerEntity) {
								((ServerPlayerEntity) player).func_71016_p();
							}
						}
					}
					// Tailed beast raid bosses are not pulled down.
					if (!(target instanceof TailedBeastRaidEntity)) {
						target.func_189654_d(false);
						Vector3d motion = target.func_213322_ci();
						// Caps vertical motion at -0.28, so a target already falling faster keeps
						// its speed, while a rising or hovering target is pushed down.
						target.func_213293_j(motion.field_72450_a, Math.min(motion.field_72448_b, -0.28D),
								motion.field_72449_c);
						target.field_70133_I = true;
						heavinessMotionAuthored = true;
					}
				}
			} else if (chargeTicks == HEAVINESS_TICKS + 1) {
				// Runs once, on the first step after the window; later steps match neither branch.
				clearChargeMovementSlow();
				heavinessMotionAuthored = false;
			}

			int charge = chargeForTicks(chargeTicks, getUpgradeTier());
			field_70180_af.func_187227_b(CHARGE, charge);
			// PHASE_TICKS and CREATION_TICKS both mirror chargeTicks while charging.
			// CREATION_TICKS then stays frozen during detonation, and getVisualCreationAge adds
			// the phase time to it.
			field_70180_af.func_187227_b(PHASE_TICKS, chargeTicks);
			field_70180_af.func_187227_b(CREATION_TICKS, chargeTicks);
			// At MAXIMUM_CHARGE the canDetonate gate is met, so the charge detonates without any
			// request from the caster.
			if (charge >= MAXIMUM_CHARGE) {
				requestDetonation();
			}
		}

		/**
		 * One detonation step. Before BLAST_TICK the anchor tracks the target and the target is
		 * held at it; from BLAST_TICK on the blast area is entered, the cascade is prepared once
		 * and shells are applied as they come due. The entity removes itself when phaseTicks
		 * reaches controllerLifetimeTicksForCharge.
		 */
		private void tickDetonation(@Nullable LivingEntity target) {
			LivingEntity combatOwner = resolveCascadeCombatOwner();
			// A caster that cannot be found in any world ends the detonation without the failure
			// cooldown.
			if (combatOwner == null) {
				cancel(false);
				return;
			}

			// The check uses the value from before this step's increment, so the call that reaches
			// BLAST_TICK still requires the target.
			int previousPhaseTicks = field_70180_af.func_187225_a(PHASE_TICKS);
			// Before the blast the target must still be alive and sealed; afterwards the
			// detonation continues without it.
			if (previousPhaseTicks < BLAST_TICK
					&& (target == null || !target.func_70089_S()
					|| !TsuchigumoJutsuCastHelper.isFurySealed(target))) {
				cancel(false);
				return;
			}
			// This also reads the ticks before the increment, so the anchor moves for the last
			// time on the step that reaches BLAST_TICK.
			refreshPreBlastDetonationAnchor(target);
			int phaseTicks = previousPhaseTicks + 1;
			field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks);

			// Holds the target on the anchor through BLAST_TICK. Tailed beast raid bosses and
			// targets that block incoming control are not held.
			if (phaseTicks <= BLAST_TICK && target != null && target.func_70089_S()
					&& !(target instanceof TailedBeastRaidEntity)
					&& !CombatControlBurstSystem.blocksIncomingControl(target)) {
				target.func_213317_d(Vector3d.field_186680_a);
				target.func_70107_b(detonationAnchor.field_72450_a, detonationAnchor.field_72448_b,
						detonationAnchor.field_72449_c);
				target.field_70133_I = true;
			}
			func_70107_b(detonationAnchor.field_72450_a, detonationAnchor.field_72448_b, detonationAnchor.field_72449_c);

			// Plays on every fifth step, at phase ticks 1, 6, 11 and so on, while below
			// DETONATION_TICKS.
			if (phaseTicks < DETONATION_TICKS && phaseTicks % 5 == 1) {
				field_70170_p.func_184148_a(null, detonationAnchor.field_72450_a, detonationAnchor.field_72448_b,
						detonationAnchor.field_72449_c,
						SoundEvents.field_187659_cY, SoundCategory.PLAYERS, 5.0F,
						0.3F + this.field_70146_Z.nextFloat() * 0.5F);
			}
			// Eruption pulses are sent only before the blast; TsuchigumoCinematicProfile decides
			// which ticks get one.
			if (phaseTicks < BLAST_TICK
					&& TsuchigumoCinematicProfile.shouldSendEruptionShakePulse(phaseTicks)) {
				sendEruptionShake(combatOwner, phaseTicks);
			}

			if (phaseTicks >= BLAST_TICK) {
				// The area is a box grown by the blast radius around the anchor, with candidates
				// filtered to the sphere. If the context absorbs it, cancelByAreaSuppression
				// cancels the charge, which in this phase adds no cooldown.
				try (JutsuEffectContext.Scope blastScope = JutsuEffectContext.enterArea(
						(ServerWorld) field_70170_p,
						"tsuchigumo_creation_of_heaven_and_earth",
						func_110124_au(), combatOwner,
						new AxisAlignedBB(detonationAnchor, detonationAnchor)
								.func_186662_g(getBlastRadius()),
						detonationAnchor,
						candidate -> JutsuEffectContext.sphereIntersects(
								detonationAnchor, getBlastRadius(), candidate))) {
					if (JutsuEffectContext.current().tryAbsorb()) {
						cancelByAreaSuppression();
						return;
					}
				if (phaseTicks == BLAST_TICK) {
					// Clear the caster's current enemy protection targets as the blast opens.
					TsuchigumoExplosionProtectionSystem
							.clearCurrentEnemyTargets(combatOwner);
				}
				// Prepared once per detonation, after the anchor has stopped moving. After
				// loading, cascadePrepared is false, so targets are gathered again around the
				// saved anchor.
				if (!cascadePrepared) {
					prepareCascade(combatOwner);
				}
				int requestedStep = cascadeShellsDueForPhaseTick(
						getCharge(), phaseTicks, getUpgradeTier());
				// Applies each due shell in order, so if more than one is due, they are all caught
				// up in this call.
				while (cascadeStepsApplied < requestedStep) {
					applyCascadeStep(cascadeStepsApplied++, combatOwner);
				}
				int cascadeAge = phaseTicks - BLAST_TICK;
				// The opening sound and first shake come at cascade age 0. Later ages add
				// profile-driven shakes, plus the custom sound at ages 10, 50, 90 and so on.
				if (cascadeAge == 0) {
					beginCascadePresentation();
				} else {
					if (TsuchigumoCinematicProfile.shouldSendShakePulse(
							getBlastRadius(), cascadeAge)) {
						sendCascadeShake(cascadeAge);
					}
					if (cascadeAge % 40 == 10) {
						playCascadeExplosionSound(cascadeAge);
					}
					}
				}
			}
			// Checked on every step, including the steps before the blast, although the lifetime
			// is at least DETONATION_TICKS.
			if (phaseTicks >= controllerLifetimeTicksForCharge(
					getCharge(), getUpgradeTier())) {
				func_70106_y();
			}
		}

		/**
		 * Skipped once PHASE_TICKS reaches BLAST_TICK, which fixes the anchor in place for the
		 * blast.
		 */
		private void refreshPreBlastDetonationAnchor(LivingEntity target) {
			if (target == null || !target.func_70089_S()
					|| field_70180_af.func_187225_a(PHASE_TICKS) >= BLAST_TICK) {
				return;
			}
			setDetonationAnchor(target.func_213303_ch());
		}

		/**
		 * Throws on non-finite coordinates, including when called during loading or spawn data.
		 * The synced offset is the float difference from formulaAnchor; for example, anchor
		 * (103,64,-7) with formula (100,64,-5) gives (3,0,-2).
		 */
		private void setDetonationAnchor(Vector3d anchor) {
			if (anchor == null || !Double.isFinite(anchor.field_72450_a) || !Double.isFinite(anchor.field_72448_b)
					|| !Double.isFinite(anchor.field_72449_c)) {
				throw new IllegalArgumentException("Tsuchigumo detonation anchor must be finite.");
			}
			detonationAnchor = anchor;
			Vector3d offset = anchor.func_178788_d(formulaAnchor);
			field_70180_af.func_187227_b(ANCHOR_OFFSET_X, (float) offset.field_72450_a);
			field_70180_af.func_187227_b(ANCHOR_OFFSET_Y, (float) offset.field_72448_b);
			field_70180_af.func_187227_b(ANCHOR_OFFSET_Z, (float) offset.field_72449_c);
		}

		/**
		 * Detonation needs an entity that is not flagged, is still in the charging phase and has
		 * at least MINIMUM_CHARGE.
		 */
		public boolean canDetonate() {
			return !field_70128_L && field_70180_af.func_187225_a(PHASE) == PHASE_CHARGING
					&& getCharge() >= MINIMUM_CHARGE;
		}

		/**
		 * Server-only switch to the detonating phase, ignored unless canDetonate passes. A missing
		 * caster or target cancels with the failure cooldown; otherwise the anchor moves to the
		 * target, the cascade state is reset, a player caster gets the 600 fixed-minimum cooldown
		 * and the first eruption shake is sent.
		 */
		public void requestDetonation() {
			if (field_70170_p == null || field_70170_p.field_72995_K || !canDetonate()) {
				return;
			}
			LivingEntity target = resolveLiving(targetUuid, field_70180_af.func_187225_a(TARGET_ID));
			LivingEntity caster = resolveLiving(casterUuid, field_70180_af.func_187225_a(CASTER_ID));
			if (target == null || caster == null) {
				cancel(true);
				return;
			}
			// Caches the caster for the detonation and ends the slow before the phase changes.
			cascadeCombatOwner = caster;
			clearChargeMovementSlow();
			// Move the detonation anchor to the target; the formula centre stays fixed.
			setDetonationAnchor(target.func_213303_ch());

			field_70180_af.func_187227_b(PHASE, PHASE_DETONATING);
			field_70180_af.func_187227_b(PHASE_TICKS, 0);
			// Resets the cascade so tickDetonation prepares it from scratch at the blast.
			cascadePrepared = false;
			cascadeStepsApplied = 0;
			cascadeCursor = 0;
			cascadeTargets.clear();
			cascadeHitTargets.clear();
			func_70107_b(detonationAnchor.field_72450_a, detonationAnchor.field_72448_b, detonationAnchor.field_72449_c);
			// Full cooldown starts once the charge detonates.
			if (caster instanceof ServerPlayerEntity) {
				JutsuCombatService.setModernRequirementCooldownFixedMinimum(
						(ServerPlayerEntity) caster,
						"tsuchigumo_creation_of_heaven_and_earth",
						600);
			}
			sendEruptionShake(caster, 0);
		}

		public int getCharge() {
			return field_70180_af.func_187225_a(CHARGE);
		}

		public int getPhase() {
			return field_70180_af.func_187225_a(PHASE);
		}

		public int getPhaseTicks() {
			return field_70180_af.func_187225_a(PHASE_TICKS);
		}

		public int getCreationTicks() {
			return field_70180_af.func_187225_a(CREATION_TICKS);
		}

		/**
		 * Passed through normalizeTier when it is read as well as when it is written.
		 */
		public int getUpgradeTier() {
			return TsuchigumoChargeBalance.normalizeTier(field_70180_af.func_187225_a(UPGRADE_TIER));
		}

		/**
		 * On the client, time is extrapolated from the last capture; for example, a basis of 10
		 * captured at entity age 100 gives 13.5 at age 103 with partialTicks 0.5. The server
		 * returns the synced ticks plus partialTicks, and negative results are clamped to 0.
		 */
		public float getVisualPhaseTicks(float partialTicks) {
			if (field_70170_p != null && field_70170_p.field_72995_K) {
				// Advance from the last replicated phase tick using the local entity age,
				// re-capturing the basis whenever the phase changes.
				if (clientPhaseBasisPhase != getPhase()) {
					captureClientPhaseBasis();
				}
				return Math.max(0.0F, (float) clientPhaseBasis
						+ (field_70173_aa - clientPhaseBasisEntityTick) + partialTicks);
			}
			return Math.max(0.0F, getPhaseTicks() + partialTicks);
		}

		/**
		 * For example, 80 charging ticks followed by 5.5 visual detonation ticks give a creation
		 * age of 85.5.
		 */
		public float getVisualCreationAge(float partialTicks) {
			if (getPhase() == PHASE_CHARGING) {
				return getVisualPhaseTicks(partialTicks);
			}
			// During detonation, continue from the accumulated charge age.
			return Math.max(0.0F, getCreationTicks() + getVisualPhaseTicks(partialTicks));
		}

		/**
		 * Radius and damage come from the synced charge and tier, so both sides get the same
		 * values from TsuchigumoChargeBalance.
		 */
		public double getBlastRadius() {
			return radiusForCharge(getCharge(), getUpgradeTier());
		}

		public float getBlastDamage() {
			return damageForCharge(getCharge(), getUpgradeTier());
		}

		/**
		 * Server-only window: from BLAST_TICK up to, but not including, BLAST_TICK plus the
		 * cinematic duration for this radius. isCasterExplosionProtected depends on this window.
		 */
		public boolean isExplosionPresentationActive() {
			if (field_70128_L || field_70170_p == null || field_70170_p.field_72995_K
					|| getPhase() != PHASE_DETONATING) {
				return false;
			}
			int phaseTicks = getPhaseTicks();
			int protectionEndExclusive = BLAST_TICK
					+ TsuchigumoCinematicProfile.cinematicDurationTicks(
							getBlastRadius(), CASCADE_SHELL_LIFETIME_TICKS);
			return phaseTicks >= BLAST_TICK && phaseTicks < protectionEndExclusive;
		}

		/**
		 * Multiplication binds before XOR, so this is the UUID hash XOR (charge * 0x045d9f3b); the
		 * same UUID and charge give the same seed on both sides.
		 */
		public int getVisualSeed() {
			return func_110124_au().hashCode() ^ getCharge() * 0x045d9f3b;
		}

		public Vector3d getFormulaAnchor() {
			return formulaAnchor;
		}

		/**
		 * The client rebuilds the anchor from formulaAnchor plus the synced float offset, so it
		 * picks up anchor moves made after spawn; the server returns its own double value.
		 */
		public Vector3d getDetonationAnchor() {
			if (field_70170_p != null && field_70170_p.field_72995_K) {
				return formulaAnchor.func_72441_c(field_70180_af.func_187225_a(ANCHOR_OFFSET_X),
						field_70180_af.func_187225_a(ANCHOR_OFFSET_Y),
						field_70180_af.func_187225_a(ANCHOR_OFFSET_Z));
			}
			return detonationAnchor;
		}

		public int getCasterEntityId() {
			return field_70180_af.func_187225_a(CASTER_ID);
		}

		@Nullable
		public UUID getCasterUUID() {
			return casterUuid;
		}

		@Nullable
		public UUID getTargetUUID() {
			return targetUuid;
		}

		public boolean isSelfTarget() {
			return casterUuid != null && casterUuid.equals(targetUuid);
		}

		@Nullable
		public LivingEntity getTargetLiving() {
			return resolveLiving(targetUuid, field_70180_af.func_187225_a(TARGET_ID));
		}

		/**
		 * On the client, phase changes capture the visual time basis again, and caster id changes
		 * re-index the charge; on the server only super runs.
		 */
		@Override
		public void func_184206_a(DataParameter<?> key) {
			super.func_184206_a(key);
			if (field_70170_p == null || !field_70170_p.field_72995_K) {
				return;
			}
			if (key == PHASE || key == PHASE_TICKS) {
				captureClientPhaseBasis();
			}
			if (key == CASTER_ID) {
				refreshClientCasterIndex();
			}
		}

		/**
		 * Stores the current synced phase ticks together with the local entity age at which they
		 * were seen.
		 */
		private void captureClientPhaseBasis() {
			clientPhaseBasis = getPhaseTicks();
			clientPhaseBasisEntityTick = field_70173_aa;
			clientPhaseBasisPhase = getPhase();
		}

		/**
		 * Builds the cascade schedule: each prepared target around the anchor, other than the
		 * caster and those already hit, gets a shell based on its distance. Sorting by shell and
		 * then by entity id gives a fixed order, which applyCascadeStep walks with cascadeCursor.
		 */
		private void prepareCascade(LivingEntity combatOwner) {
			cascadeTargets.clear();
			cascadeCursor = 0;
			double radius = getBlastRadius();
			int shellCount = TsuchigumoChargeBalance.cascadeShellCount(radius);
			List<JutsuRadialCombat.PreparedRadialTarget> prepared =
					JutsuRadialCombat.collectPreparedRadialTargets(
							(ServerWorld) field_70170_p, combatOwner, detonationAnchor,
							radius);
			for (JutsuRadialCombat.PreparedRadialTarget candidate : prepared) {
				LivingEntity target = candidate.getTarget();
				if (target == null || casterUuid.equals(target.func_110124_au())
						|| cascadeHitTargets.contains(target.func_110124_au())) {
					continue;
				}
				int shell = TsuchigumoChargeBalance.cascadeShellForDistance(
						radius, candidate.getDistance());
				// Never schedule a target into a shell that has already been applied.
				shell = Math.max(cascadeStepsApplied, Math.min(shellCount - 1, shell));
				cascadeTargets.add(new CascadeTarget(candidate, shell));
			}
			cascadeTargets.sort(Comparator.comparingInt((CascadeTarget entry) -> entry.shell)
					.thenComparingInt(entry -> entry.prepared.getTarget().func_145782_y()));
			cascadePrepared = true;
		}

		/**
		 * Applies one shell. Each scheduled target up to this shell is hit using that shell's
		 * front radius, the charge's safe core radius, the full blast damage and the knockback. A
		 * target is used up whether or not the hit lands, and only landed hits are recorded in
		 * cascadeHitTargets.
		 */
		private void applyCascadeStep(int shell, LivingEntity combatOwner) {
			double finalRadius = getBlastRadius();
			double frontRadius = TsuchigumoChargeBalance.radiusForCascadeShell(
					finalRadius, shell);
			double safeCoreRadius = TsuchigumoChargeBalance.safeCoreRadius(getCharge());
			// The cursor only moves forward, so each scheduled entry is tried once per
			// preparation.
			while (cascadeCursor < cascadeTargets.size()
					&& cascadeTargets.get(cascadeCursor).shell <= shell) {
				CascadeTarget target = cascadeTargets.get(cascadeCursor++);
				LivingEntity living = target.prepared.getTarget();
				if (living == null || cascadeHitTargets.contains(living.func_110124_au())) {
					continue;
				}
				boolean hit = JutsuRadialCombat.applyPreparedRadialHit(
						(ServerWorld) field_70170_p, combatOwner, detonationAnchor,
						frontRadius, safeCoreRadius,
						target.prepared,
						ElementalJutsuDamage.tsuchigumo(combatOwner),
						getBlastDamage(), HORIZONTAL_KNOCKBACK, UPWARD_KNOCKBACK);
				if (hit) {
					cascadeHitTargets.add(living.func_110124_au());
				}
			}
		}

		private void beginCascadePresentation() {
			field_70170_p.func_184148_a(null, detonationAnchor.field_72450_a, detonationAnchor.field_72448_b,
					detonationAnchor.field_72449_c,
					SoundEvents.field_187539_bB, SoundCategory.BLOCKS, 10.0F,
					0.5F + this.field_70146_Z.nextFloat() * 0.5F);
			sendCascadeShake(0);
		}

		/**
		 * Only player casters get eruption shakes, and sendTo is given that player; cascade shakes
		 * use send without a player.
		 */
		private void sendEruptionShake(LivingEntity caster, int eruptionAge) {
			if (!(caster instanceof ServerPlayerEntity)) {
				return;
			}
			double radius = getBlastRadius();
			JutsuCameraShake.sendTo(field_70170_p,
					(ServerPlayerEntity) caster, detonationAnchor,
					TsuchigumoCinematicProfile.eruptionShakeRange(radius),
					TsuchigumoCinematicProfile.eruptionShakeStrength(
							radius, eruptionAge),
					TsuchigumoCinematicProfile.eruptionShakeDurationTicks(),
					// 'ERUP' salts the seed of eruption pulses.
					getVisualSeed() ^ 0x45525550 ^ (eruptionAge * 0x045d9f3b));
		}

		private void sendCascadeShake(int cascadeAge) {
			double radius = getBlastRadius();
			JutsuCameraShake.send(field_70170_p, detonationAnchor,
					TsuchigumoCinematicProfile.shakeRange(radius),
					TsuchigumoCinematicProfile.shakeStrength(radius, cascadeAge),
					TsuchigumoCinematicProfile.shakeDurationTicks(radius),
					getVisualSeed() ^ (cascadeAge * 0x045d9f3b));
		}

		/**
		 * Skipped when the sound is not registered. The volume drops by 1 for every full 40 ticks
		 * of age, using integer division: age 10 gives 10, age 50 gives 9, with a floor of 1.
		 */
		private void playCascadeExplosionSound(int cascadeAge) {
			SoundEvent sound = IceeramenModElements.sounds.get(EXPLOSION_SOUND);
			if (sound == null) {
				return;
			}
			field_70170_p.func_184148_a(null, detonationAnchor.field_72450_a, detonationAnchor.field_72448_b,
					detonationAnchor.field_72449_c,
					sound, SoundCategory.BLOCKS,
					Math.max(10.0F - (cascadeAge / 40), 1.0F),
					0.5F + this.field_70146_Z.nextFloat() * 0.5F);
		}

		/**
		 * Removes the charge. With failureCooldown on the server, a player caster whose charge was
		 * still in the charging phase gets the 100 fixed-minimum cooldown instead of the 600 one
		 * set at detonation.
		 */
		private void cancel(boolean failureCooldown) {
			if (field_70170_p != null && !field_70170_p.field_72995_K && failureCooldown) {
				LivingEntity caster = resolveLiving(casterUuid, field_70180_af.func_187225_a(CASTER_ID));
				if (caster instanceof ServerPlayerEntity
						&& field_70180_af.func_187225_a(PHASE) == PHASE_CHARGING) {
					// A charge that never detonated only gets the short failure cooldown.
					JutsuCombatService.setModernRequirementCooldownFixedMinimum(
							(ServerPlayerEntity) caster,
							"tsuchigumo_creation_of_heaven_and_earth",
							100);
				}
			}
			func_70106_y();
		}

		/**
		 * Skips the cancel on the client and for a charge already flagged by field_70128_L.
		 */
		public void cancelByAreaSuppression() {
			if (field_70170_p != null && !field_70170_p.field_72995_K && !field_70128_L) {
				cancel(true);
			}
		}

		/**
		 * Records the target and sets the flag before applying the slow, so
		 * clearChargeMovementSlow can find the target later.
		 */
		private void applyChargeMovementSlow(LivingEntity target, int durationTicks) {
			this.movementSlowTarget = target;
			this.movementSlowInitialized = true;
			MovementSlowCoordinator.apply(target, getChargeMovementSlowSource(),
					CHARGE_MOVEMENT_REDUCTION, durationTicks);
		}

		/**
		 * Falls back to a server-wide UUID lookup when no target reference is held, as after
		 * loading. The flag is reset either way, so tickCharging may apply the slow again.
		 */
		private void clearChargeMovementSlow() {
			LivingEntity target = this.movementSlowTarget;
			if (target == null) {
				target = resolveLivingAcrossServer(targetUuid);
			}
			if (target != null) {
				MovementSlowCoordinator.clearSource(target, getChargeMovementSlowSource());
			}
			this.movementSlowTarget = null;
			this.movementSlowInitialized = false;
		}

		/**
		 * Only zeroes downward motion that this charge caused; upward and sideways motion are
		 * kept.
		 */
		private void releaseChargeForcedMotion(LivingEntity target) {
			if (target instanceof TailedBeastRaidEntity) {
				heavinessMotionAuthored = false;
				return;
			}
			if (!heavinessMotionAuthored) {
				return;
			}
			Vector3d motion = target.func_213322_ci();
			if (motion.field_72448_b < 0.0D) {
				target.func_213293_j(motion.field_72450_a, 0.0D, motion.field_72449_c);
				target.field_70133_I = true;
			}
			heavinessMotionAuthored = false;
		}

		/**
		 * Unique per charge, because it includes this entity's UUID.
		 */
		private String getChargeMovementSlowSource() {
			return CHARGE_MOVEMENT_SLOW_SOURCE_PREFIX + func_110124_au();
		}

		/**
		 * Checks the player list first and then every server world, so a target that changed
		 * worlds can still be found. Returns null on the client or for a null UUID.
		 */
		@Nullable
		private LivingEntity resolveLivingAcrossServer(@Nullable UUID uuid) {
			if (uuid == null || field_70170_p == null || field_70170_p.field_72995_K
					|| !(field_70170_p instanceof ServerWorld)) {
				return null;
			}
			ServerWorld currentWorld = (ServerWorld) field_70170_p;
			Entity player = currentWorld.func_73046_m().func_184103_al().func_177451_a(uuid);
			if (player instanceof LivingEntity) {
				// The player may have moved to another server world since the charge was created.
				return (LivingEntity) player;
			}
			for (ServerWorld serverWorld : currentWorld.func_73046_m().func_212370_w()) {
				Entity entity = serverWorld.func_217461_a(uuid);
				if (entity instanceof LivingEntity) {
					return (LivingEntity) entity;
				}
			}
			return null;
		}

		/**
		 * Looks up the UUID in this server world first, with the synced entity id as a fallback.
		 * Results that are not living entities give null.
		 */
		@Nullable
		private LivingEntity resolveLiving(@Nullable UUID uuid, int entityId) {
			Entity entity = null;
			if (!field_70170_p.field_72995_K && uuid != null && field_70170_p instanceof ServerWorld) {
				entity = ((ServerWorld) field_70170_p).func_217461_a(uuid);
			}
			if (entity == null && entityId >= 0) {
				Entity idCandidate = field_70170_p.func_73045_a(entityId);
				if (idCandidate != null && (uuid == null || uuid.equals(idCandidate.func_110124_au()))) {
					// The ID is only a cache. Never accept a recycled entity identity different from
					// the stored UUID.
					entity = idCandidate;
				}
			}
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		/**
		 * Returns the cached caster while its UUID matches. Otherwise it resolves in this world,
		 * then through the player list, then across all server worlds, and caches the result, even
		 * when that result is null.
		 */
		@Nullable
		private LivingEntity resolveCascadeCombatOwner() {
			if (casterUuid == null) {
				return null;
			}
			if (cascadeCombatOwner != null && casterUuid.equals(cascadeCombatOwner.func_110124_au())) {
				return cascadeCombatOwner;
			}
			LivingEntity resolved = resolveLiving(casterUuid, field_70180_af.func_187225_a(CASTER_ID));
			if (resolved == null && field_70170_p instanceof ServerWorld) {
				ServerWorld currentWorld = (ServerWorld) field_70170_p;
				Entity player = currentWorld.func_73046_m().func_184103_al().func_177451_a(casterUuid);
				if (player instanceof LivingEntity) {
					resolved = (LivingEntity) player;
				} else {
					for (ServerWorld serverWorld : currentWorld.func_73046_m().func_212370_w()) {
						Entity entity = serverWorld.func_217461_a(casterUuid);
						if (entity instanceof LivingEntity) {
							resolved = (LivingEntity) entity;
							break;
						}
					}
				}
			}
			cascadeCombatOwner = resolved;
			return resolved;
		}

		/**
		 * Server only. A synced id is written only when it differs, and is left untouched when the
		 * entity is not found.
		 */
		private void refreshTrackedEntityIds(@Nullable LivingEntity caster,
												@Nullable LivingEntity target) {
			if (field_70170_p == null || field_70170_p.field_72995_K) {
				return;
			}
			if (caster != null && field_70180_af.func_187225_a(CASTER_ID) != caster.func_145782_y()) {
				field_70180_af.func_187227_b(CASTER_ID, caster.func_145782_y());
			}
			if (target != null && field_70180_af.func_187225_a(TARGET_ID) != target.func_145782_y()) {
				field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			}
		}

		private void refreshTrackedEntityIdsFromUuid() {
			refreshTrackedEntityIds(resolveLiving(casterUuid, field_70180_af.func_187225_a(CASTER_ID)),
					resolveLiving(targetUuid, field_70180_af.func_187225_a(TARGET_ID)));
		}

		/**
		 * Moves this charge's client caster-index entry to the current synced caster id, inserting
		 * it only once both UUIDs are known, and then refreshes the target index as well.
		 */
		private void refreshClientCasterIndex() {
			if (field_70170_p == null || !field_70170_p.field_72995_K) {
				return;
			}
			int casterId = getCasterEntityId();
			if (clientIndexedCasterId >= 0 && clientIndexedCasterId != casterId) {
				CLIENT_BY_CASTER.remove(clientIndexedCasterId, this);
			}
			clientIndexedCasterId = casterId;
			if (casterId >= 0 && casterUuid != null && targetUuid != null) {
				CLIENT_BY_CASTER.put(casterId, this);
			}
			refreshClientTargetIndex();
		}

		/**
		 * Moves the target-index entry when targetUuid has changed, removing the entry under the
		 * old UUID first.
		 */
		private void refreshClientTargetIndex() {
			if (field_70170_p == null || !field_70170_p.field_72995_K) {
				return;
			}
			if (clientIndexedTargetUuid != null && !clientIndexedTargetUuid.equals(targetUuid)) {
				removeClientTargetIndex(clientIndexedTargetUuid, this);
			}
			clientIndexedTargetUuid = targetUuid;
			if (clientIndexedTargetUuid != null) {
				CLIENT_BY_TARGET.computeIfAbsent(clientIndexedTargetUuid,
						ignored -> ConcurrentHashMap.newKeySet()).add(this);
			}
		}

		/**
		 * Removal clears the server slow, then drops the charge from every index it may be in:
		 * both server maps, and the client caster map under both the current and the last indexed
		 * caster id. Only then does super run.
		 */
		@Override
		public void func_70106_y() {
			if (field_70170_p != null && !field_70170_p.field_72995_K) {
				clearChargeMovementSlow();
			}
			if (casterUuid != null) {
				ACTIVE_BY_CASTER.remove(casterUuid, this);
				removeServerCharge(casterUuid, this);
			}
			int casterId = getCasterEntityId();
			if (casterId >= 0) {
				CLIENT_BY_CASTER.remove(casterId, this);
			}
			if (clientIndexedCasterId >= 0) {
				CLIENT_BY_CASTER.remove(clientIndexedCasterId, this);
			}
			if (clientIndexedTargetUuid != null) {
				removeClientTargetIndex(clientIndexedTargetUuid, this);
				clientIndexedTargetUuid = null;
			}
			cascadeCombatOwner = null;
			super.func_70106_y();
		}

		/**
		 * Saves the version, UUIDs, counters, hit UUIDs and both anchors; the synced entity ids
		 * are not saved.
		 */
		@Override
		protected void func_213281_b(CompoundNBT tag) {
			tag.func_74768_a("DataVersion", DATA_VERSION);
			if (casterUuid != null) {
				tag.func_186854_a("Caster", casterUuid);
			}
			if (targetUuid != null) {
				tag.func_186854_a("Target", targetUuid);
			}
			tag.func_74768_a("Slot", slot);
			tag.func_74768_a("Phase", getPhase());
			tag.func_74768_a("Charge", getCharge());
			tag.func_74768_a("ChargeTicks", chargeTicks);
			tag.func_74768_a("CreationTicks", getCreationTicks());
			tag.func_74768_a("PhaseTicks", getPhaseTicks());
			tag.func_74768_a("UpgradeTier", getUpgradeTier());
			tag.func_74768_a("CascadeStepsApplied", cascadeStepsApplied);
			ListNBT hitTargets = new ListNBT();
			for (UUID targetId : cascadeHitTargets) {
				CompoundNBT targetTag = new CompoundNBT();
				targetTag.func_186854_a("Id", targetId);
				hitTargets.add(targetTag);
			}
			tag.func_218657_a("CascadeHitTargets", hitTargets);
			tag.func_74780_a("FormulaX", formulaAnchor.field_72450_a);
			tag.func_74780_a("FormulaY", formulaAnchor.field_72448_b);
			tag.func_74780_a("FormulaZ", formulaAnchor.field_72449_c);
			tag.func_74780_a("AnchorX", detonationAnchor.field_72450_a);
			tag.func_74780_a("AnchorY", detonationAnchor.field_72448_b);
			tag.func_74780_a("AnchorZ", detonationAnchor.field_72449_c);
		}

		/**
		 * Load order matters: formulaAnchor is set before setDetonationAnchor, which measures the
		 * offset from it and throws on non-finite anchors. Phase is clamped to 0..1, charge to
		 * 0..MAXIMUM_CHARGE, and negative counters become 0.
		 */
		@Override
		protected void func_70037_a(CompoundNBT tag) {
			this.casterUuid = tag.func_186855_b("Caster") ? tag.func_186857_a("Caster") : null;
			this.targetUuid = tag.func_186855_b("Target") ? tag.func_186857_a("Target") : null;
			this.slot = Math.max(0, tag.func_74762_e("Slot"));
			this.chargeTicks = Math.max(0, tag.func_74762_e("ChargeTicks"));
			this.cascadeStepsApplied = Math.max(0, tag.func_74762_e("CascadeStepsApplied"));
			this.cascadePrepared = false;
			this.cascadeCursor = 0;
			this.cascadeTargets.clear();
			this.cascadeHitTargets.clear();
			ListNBT hitTargets = tag.func_150295_c("CascadeHitTargets", 10);
			for (int index = 0; index < hitTargets.size(); index++) {
				CompoundNBT targetTag = hitTargets.func_150305_b(index);
				if (targetTag.func_186855_b("Id")) {
					cascadeHitTargets.add(targetTag.func_186857_a("Id"));
				}
			}
			// Entity ids are reset to -1 so resolution starts from the UUIDs;
			// refreshTrackedEntityIdsFromUuid fills them in when the entities are found.
			field_70180_af.func_187227_b(CASTER_ID, -1);
			field_70180_af.func_187227_b(TARGET_ID, -1);
			field_70180_af.func_187227_b(PHASE, MathHelper.func_76125_a(tag.func_74762_e("Phase"), 0, 1));
			field_70180_af.func_187227_b(CHARGE, MathHelper.func_76125_a(tag.func_74762_e("Charge"), 0, MAXIMUM_CHARGE));
			field_70180_af.func_187227_b(PHASE_TICKS, Math.max(0, tag.func_74762_e("PhaseTicks")));
			// Saves without CreationTicks fall back to the loaded chargeTicks.
			field_70180_af.func_187227_b(CREATION_TICKS,
					Math.max(0, tag.func_150297_b("CreationTicks", 99) ? tag.func_74762_e("CreationTicks") : chargeTicks));
			// Throws on an unsupported version or a malformed tier.
			field_70180_af.func_187227_b(UPGRADE_TIER, readPersistedUpgradeTier(tag));
			this.formulaAnchor = tag.func_150297_b("FormulaX", 99)
					? new Vector3d(tag.func_74769_h("FormulaX"), tag.func_74769_h("FormulaY"),
							tag.func_74769_h("FormulaZ"))
					// Saves without a formula anchor fall back to the entity position.
					: func_213303_ch();
			setDetonationAnchor(new Vector3d(tag.func_74769_h("AnchorX"), tag.func_74769_h("AnchorY"),
					tag.func_74769_h("AnchorZ")));
			// Only a charge with both UUIDs is indexed again; a charge missing either one removes
			// itself on its next server update.
			if (casterUuid != null && targetUuid != null) {
				refreshTrackedEntityIdsFromUuid();
				ACTIVE_BY_CASTER.put(casterUuid, this);
				indexServerCharge(this);
			}
		}

		/**
		 * Field order must match readSpawnData exactly: ids and counters are written as varints
		 * and anchors as doubles. On the server, the ids are first refreshed from the UUIDs.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			if (field_70170_p != null && !field_70170_p.field_72995_K) {
				refreshTrackedEntityIdsFromUuid();
			}
			buffer.func_179252_a(casterUuid == null ? INVALID_UUID : casterUuid);
			buffer.func_179252_a(targetUuid == null ? INVALID_UUID : targetUuid);
			buffer.func_150787_b(field_70180_af.func_187225_a(CASTER_ID));
			buffer.func_150787_b(field_70180_af.func_187225_a(TARGET_ID));
			buffer.func_150787_b(getPhase());
			buffer.func_150787_b(getCharge());
			buffer.func_150787_b(getPhaseTicks());
			buffer.func_150787_b(getCreationTicks());
			buffer.func_150787_b(getUpgradeTier());
			buffer.writeDouble(formulaAnchor.field_72450_a);
			buffer.writeDouble(formulaAnchor.field_72448_b);
			buffer.writeDouble(formulaAnchor.field_72449_c);
			buffer.writeDouble(detonationAnchor.field_72450_a);
			buffer.writeDouble(detonationAnchor.field_72448_b);
			buffer.writeDouble(detonationAnchor.field_72449_c);
		}

		/**
		 * Reads in the same order, clamps phase and charge, requires a valid tier and no trailing
		 * bytes, then sets the visual basis and the client indexes. A non-finite anchor or extra
		 * bytes make it throw.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			this.casterUuid = buffer.func_179253_g();
			this.targetUuid = buffer.func_179253_g();
			if (INVALID_UUID.equals(casterUuid)) {
				casterUuid = null;
			}
			if (INVALID_UUID.equals(targetUuid)) {
				targetUuid = null;
			}
			field_70180_af.func_187227_b(CASTER_ID, buffer.func_150792_a());
			field_70180_af.func_187227_b(TARGET_ID, buffer.func_150792_a());
			field_70180_af.func_187227_b(PHASE, MathHelper.func_76125_a(buffer.func_150792_a(), 0, 1));
			field_70180_af.func_187227_b(CHARGE, MathHelper.func_76125_a(buffer.func_150792_a(), 0, MAXIMUM_CHARGE));
			field_70180_af.func_187227_b(PHASE_TICKS, Math.max(0, buffer.func_150792_a()));
			field_70180_af.func_187227_b(CREATION_TICKS, Math.max(0, buffer.func_150792_a()));
			field_70180_af.func_187227_b(UPGRADE_TIER, TsuchigumoChargeBalance.requireUpgradeTier(
					buffer.func_150792_a(), "Tsuchigumo charge spawn data"));
			this.formulaAnchor = new Vector3d(buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble());
			setDetonationAnchor(new Vector3d(buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble()));
			StrictPacketValidator.requireNoTrailingBytes(
					buffer, "Tsuchigumo charge spawn data");
			// The basis is captured after the synced ticks are set, so visual time starts from the
			// spawned value.
			captureClientPhaseBasis();
			refreshClientCasterIndex();
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Pairs a prepared radial target with the shell index it is scheduled for.
		 */
		private static final class CascadeTarget {
			private final JutsuRadialCombat.PreparedRadialTarget prepared;
			private final int shell;

			private CascadeTarget(JutsuRadialCombat.PreparedRadialTarget prepared, int shell) {
				this.prepared = prepared;
				this.shell = shell;
			}
		}

		/**
		 * Version 3 saves require an exact int tier. Earlier saves must not contain one and
		 * default to tier 3.
		 */
		private static int readPersistedUpgradeTier(CompoundNBT tag) {
			// A missing DataVersion counts as 0 and takes the pre-v3 path; a version of 4 or more
			// throws.
			int dataVersion = tag.func_74764_b("DataVersion")
					? readRequiredWholeInt(tag, "DataVersion",
							"Tsuchigumo charge save data version")
					: 0;
			if (dataVersion < 0 || dataVersion > DATA_VERSION) {
				throw new IllegalStateException(
						"Tsuchigumo charge save has unsupported data version "
								+ dataVersion + '.');
			}
			if (dataVersion < 3) {
				if (tag.func_74764_b("UpgradeTier")) {
					throw new IllegalStateException(
							"Pre-v3 Tsuchigumo charge saves must not contain an upgrade tier.");
				}
				return MAXIMUM_UPGRADE_TIER;
			}
			return TsuchigumoChargeBalance.requireUpgradeTier(
					readRequiredWholeInt(tag, "UpgradeTier",
							"Tsuchigumo charge save upgrade tier"),
					"Tsuchigumo charge save");
		}

		/**
		 * Requires the key to pass func_150297_b with 99, then reads it as a double. For example,
		 * 3.0 gives 3, while 2.5, NaN, infinity or values outside the int range throw.
		 */
		private static int readRequiredWholeInt(CompoundNBT tag, String key, String source) {
			if (tag == null || key == null || key.isEmpty()
					|| source == null || source.isEmpty()) {
				throw new IllegalArgumentException(
						"Tsuchigumo charge save validation requires a tag, key, and source.");
			}
			if (!tag.func_150297_b(key, 99)) {
				throw new IllegalStateException(source + " must be numeric.");
			}
			double value = tag.func_74769_h(key);
			if (!Double.isFinite(value) || Math.floor(value) != value
					|| value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
				throw new IllegalStateException(
						source + " must be a finite whole int: " + value + '.');
			}
			return (int) value;
		}
	}
}
