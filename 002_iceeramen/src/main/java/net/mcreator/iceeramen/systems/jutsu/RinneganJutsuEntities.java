/*
 * Registers five Rinnegan effect entity types and implements three of them: a pull that drags one
 * target to an anchor and holds it there, an expanding push ring that damages and knocks back
 * targets, and a charge visual that follows its owner. Casters call configure on the server side.
 * Each entity stores owner and target ids and UUIDs in synced data, and on every update it
 * re-resolves them, re-checks its preconditions and either moves or hits targets or removes
 * itself. Saving, loading and spawn packets all pass through the require* validators at the
 * bottom, which throw IllegalStateException on missing or out-of-range values. Shared static
 * checks decide target validity, line of effect, world-border containment and whether chunks are
 * loaded.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.ClientOnlyExecutor;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.nbt.StringNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Mod element that owns the five entity types and hands them to the element registry in
 * initElements.
 */
@IceeramenModElements.ModElement.Tag
public final class RinneganJutsuEntities extends IceeramenModElements.ModElement {

	/**
	 * Saved data must carry exactly this SchemaVersion; requireSavedDataSchema throws for any
	 * other value, including a missing or non-numeric tag.
	 */
	private static final int SAVED_DATA_SCHEMA_VERSION = 1;
	/**
	 * First byte of every spawn payload; requireSpawnDataVersion rejects any other value before
	 * anything else is read.
	 */
	private static final int SPAWN_DATA_VERSION = 1;
	/**
	 * Push saves without a BalanceVersion tag are read as version 1. New saves always write
	 * ALMIGHTY_PUSH_BALANCE_VERSION, and only versions 1 through 2 are accepted on load.
	 */
	private static final int LEGACY_ALMIGHTY_PUSH_BALANCE_VERSION = 1;
	static final int ALMIGHTY_PUSH_BALANCE_VERSION = 2;
	/**
	 * Passed as the expected type to func_150297_b so that any numeric tag type satisfies the
	 * presence checks.
	 */
	private static final int TAG_ANY_NUMERIC = 99;
	private static final int TAG_LIST = 9;
	/**
	 * Any vector component whose absolute value exceeds this is rejected by requirePacketVector on
	 * configure, save, load and spawn.
	 */
	private static final double MAX_PACKET_COORDINATE = 3.0E7D;
	/**
	 * Upper bound on how many block positions isBoundingBoxLoaded will scan. For example, a box
	 * covering 8 by 8 by 9 blocks (576) is treated as not loaded.
	 */
	private static final int MAX_SAFE_POSITION_BLOCKS = 512;
	private static final String CLIENT_RENDERER =
			"net.mcreator.iceeramen.entity.renderer.RinneganJutsuEntityRenderer";
	/**
	 * Pull tuning. Speed is BASE + distance × ACCELERATION, capped at MAX_SPEED and then at the
	 * remaining distance. At 3 blocks that gives 0.5 + 1.26 = 1.76. At 5 blocks it gives 2.6,
	 * capped to 2.1. At 0.8 blocks it gives 0.836, capped to 0.8, so the target lands on the
	 * anchor instead of overshooting.
	 */
	public static final int UNIVERSAL_PULL_MAX_PULL_TICKS = 20;
	public static final int UNIVERSAL_PULL_HOLD_TICKS = 60;
	public static final double UNIVERSAL_PULL_ANCHOR_DISTANCE = 2.5D;
	public static final double UNIVERSAL_PULL_ARRIVAL_DISTANCE = 0.55D;
	public static final double UNIVERSAL_PULL_BASE_SPEED = 0.5D;
	public static final double UNIVERSAL_PULL_DISTANCE_ACCELERATION = 0.42D;
	public static final double UNIVERSAL_PULL_MAX_SPEED = 2.1D;
	public static final double UNIVERSAL_PULL_VERTICAL_SPEED_LIMIT = 1.6D;
	/**
	 * Candidate anchor grid used by resolveUniversalPullAnchor. It has 5 forward distances × 5
	 * lateral offsets × 7 vertical offsets, or 175 candidates. They are tried in array order, so
	 * the first entry (2.5 ahead, centred, level with the owner's feet) wins whenever it is
	 * usable.
	 */
	private static final double[] UNIVERSAL_PULL_ANCHOR_FORWARD_DISTANCES = {
			UNIVERSAL_PULL_ANCHOR_DISTANCE,
			3.0D,
			2.0D,
			3.5D,
			1.5D
	};
	private static final double[] UNIVERSAL_PULL_ANCHOR_LATERAL_OFFSETS = {
			0.0D,
			0.75D,
			-0.75D,
			1.25D,
			-1.25D
	};
	private static final double[] UNIVERSAL_PULL_ANCHOR_VERTICAL_OFFSETS = {
			0.0D,
			0.5D,
			-0.5D,
			1.0D,
			-1.0D,
			1.5D,
			-1.5D
	};
	/**
	 * The push ring grows 1.8 blocks per tick until the charge's maximum radius, then stays
	 * visible for FADE_TICKS more. MAX_PUSH_HITS caps both the distinct targets one push can hit
	 * and the size of the saved hit list.
	 */
	public static final int ALMIGHTY_PUSH_DURATION_TICKS = 20;
	public static final int ALMIGHTY_PUSH_FADE_TICKS = 14;
	public static final double ALMIGHTY_PUSH_MIN_RADIUS = 3.0D;
	public static final double ALMIGHTY_PUSH_RADIUS = 36.0D;
	public static final double ALMIGHTY_PUSH_EXPANSION_BLOCKS_PER_TICK = 1.8D;
	public static final int MAX_PUSH_HITS = 128;

	/**
	 * All five types use the same builder settings: no velocity updates, tracking range 96, update
	 * interval 3 and a 0.2 by 0.2 size. setCustomClientFactory points clients at the packet
	 * constructor, so extra state reaches them through IEntityAdditionalSpawnData.
	 */
	@SuppressWarnings("unchecked")
	public static final EntityType<UniversalPullEntity> UNIVERSAL_PULL = (EntityType<UniversalPullEntity>) EntityType.Builder
			.<UniversalPullEntity>func_220322_a(UniversalPullEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96)
			.setUpdateInterval(3)
			.setCustomClientFactory(UniversalPullEntity::new)
			.func_220321_a(0.2f, 0.2f)
			.func_206830_a("rinnegan_universal_pull")
			.setRegistryName("rinnegan_universal_pull");
	@SuppressWarnings("unchecked")
	public static final EntityType<AlmightyPushEntity> ALMIGHTY_PUSH = (EntityType<AlmightyPushEntity>) EntityType.Builder
			.<AlmightyPushEntity>func_220322_a(AlmightyPushEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96)
			.setUpdateInterval(3)
			.setCustomClientFactory(AlmightyPushEntity::new)
			.func_220321_a(0.2f, 0.2f)
			.func_206830_a("rinnegan_almighty_push")
			.setRegistryName("rinnegan_almighty_push");
	@SuppressWarnings("unchecked")
	public static final EntityType<AlmightyPushChargeVisualEntity> ALMIGHTY_PUSH_CHARGE_VISUAL = (EntityType<AlmightyPushChargeVisualEntity>) EntityType.Builder
			.<AlmightyPushChargeVisualEntity>func_220322_a(AlmightyPushChargeVisualEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96)
			.setUpdateInterval(3)
			.setCustomClientFactory(AlmightyPushChargeVisualEntity::new)
			.func_220321_a(0.2f, 0.2f)
			.func_206830_a("rinnegan_almighty_push_charge_visual")
			.setRegistryName("rinnegan_almighty_push_charge_visual");
	@SuppressWarnings("unchecked")
	public static final EntityType<PretaChakraAbsorptionEntity> CHAKRA_ABSORPTION = (EntityType<PretaChakraAbsorptionEntity>) EntityType.Builder
			.<PretaChakraAbsorptionEntity>func_220322_a(PretaChakraAbsorptionEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96)
			.setUpdateInterval(3)
			.setCustomClientFactory(PretaChakraAbsorptionEntity::new)
			.func_220321_a(0.2f, 0.2f)
			.func_206830_a("rinnegan_chakra_absorption_visual")
			.setRegistryName("rinnegan_chakra_absorption_visual");
	@SuppressWarnings("unchecked")
	public static final EntityType<SoulRemovalEntity> SOUL_REMOVAL = (EntityType<SoulRemovalEntity>) EntityType.Builder
			.<SoulRemovalEntity>func_220322_a(SoulRemovalEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96)
			.setUpdateInterval(3)
			.setCustomClientFactory(SoulRemovalEntity::new)
			.func_220321_a(0.2f, 0.2f)
			.func_206830_a("rinnegan_soul_removal_visual")
			.setRegistryName("rinnegan_soul_removal_visual");

	/**
	 * Passes 2010 to the element base. The renderer is named only by a string, and
	 * ClientOnlyExecutor is asked to call its register method, so this class holds no direct
	 * reference to the renderer type.
	 */
	public RinneganJutsuEntities(IceeramenModElements instance) {
		super(instance, 2010);
		ClientOnlyExecutor.run(CLIENT_RENDERER, "register");
	}

	/**
	 * Each type is added as a supplier of the static field above, so registration uses the same
	 * instances the entity constructors refer to.
	 */
	@Override
	public void initElements() {
		elements.entities.add(() -> UNIVERSAL_PULL);
		elements.entities.add(() -> ALMIGHTY_PUSH);
		elements.entities.add(() -> ALMIGHTY_PUSH_CHARGE_VISUAL);
		elements.entities.add(() -> CHAKRA_ABSORPTION);
		elements.entities.add(() -> SOUL_REMOVAL);
	}

	/**
	 * Boss owners are first filtered through PainBossEncounter.enemy, and a non-enemy is rejected
	 * outright. Every owner then goes through ChidoriTechniqueSupport.isValidTarget, so a boss
	 * target must pass both checks.
	 */
	public static boolean isCombatValidTarget(LivingEntity owner, LivingEntity target) {
		if (RinneganCombatContext.isBoss(owner) && !PainBossEncounter.enemy((PainPathEntity) owner, target)) return false;
		return ChidoriTechniqueSupport.isValidTarget(owner, target);
	}

	/**
	 * Used when a pull starts (configure and the anchor checks). Each later update uses
	 * isMaintainedControlValidTarget, which asks canMaintainExistingControlFrom instead of
	 * canApplyControlFrom.
	 */
	public static boolean isControlValidTarget(LivingEntity owner, LivingEntity target) {
		return isCombatValidTarget(owner, target)
				&& CombatControlStatusSystem.canApplyControlFrom(owner, target);
	}

	private static boolean isMaintainedControlValidTarget(LivingEntity owner,
			LivingEntity target) {
		return isCombatValidTarget(owner, target)
				&& CombatControlStatusSystem.canMaintainExistingControlFrom(owner, target);
	}

	/**
	 * Traces blocks from from to to using collider shapes and ignoring fluids, with source as the
	 * tracing entity. Any null input gives false, and a null result or a MISS counts as clear.
	 */
	static boolean hasLineOfEffect(World world, Entity source, Vector3d from, Vector3d to) {
		if (world == null || from == null || to == null) return false;
		BlockRayTraceResult hit = world.func_217299_a(new RayTraceContext(
				from,
				to,
				RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE,
				source
		));
		return hit == null || hit.func_216346_c() == RayTraceResult.Type.MISS;
	}

	/**
	 * The box is shifted by position minus the target's current coordinates, so it keeps the
	 * target's size. The loaded and border check runs first, so && skips the world collision query
	 * when the area is unloaded or outside the border.
	 */
	static boolean isSafePosition(LivingEntity target, Vector3d position) {
		return isLoadedWorldBorderPosition(target, position) && target.field_70170_p.func_226665_a__(
				target,
				target.func_174813_aQ().func_72317_d(
						position.field_72450_a - target.func_226277_ct_(),
						position.field_72448_b - target.func_226278_cu_(),
						position.field_72449_c - target.func_226281_cx_()
				)
		);
	}

	/**
	 * Three layers must all pass: a finite position, a loaded in-border block at the point itself,
	 * and then the whole moved box fully inside the border with every block it covers loaded.
	 */
	static boolean isLoadedWorldBorderPosition(LivingEntity target, Vector3d position) {
		if (target == null || position == null || target.field_70170_p == null
				|| !ChidoriTechniqueSupport.isFinite(position)) return false;
		BlockPos block = new BlockPos(position);
		if (!target.field_70170_p.func_175723_af().func_177746_a(block)
				|| !target.field_70170_p.func_175667_e(block)) return false;
		AxisAlignedBB moved = target.func_174813_aQ().func_72317_d(
				position.field_72450_a - target.func_226277_ct_(),
				position.field_72448_b - target.func_226278_cu_(),
				position.field_72449_c - target.func_226281_cx_()
		);
		return ChidoriTechniqueSupport.isFullyInsideWorldBorder(target.field_70170_p, moved)
				&& isBoundingBoxLoaded(target.field_70170_p, moved);
	}

	/**
	 * Boxes reaching below y 0 or above func_217301_I are rejected first. The epsilon keeps a face
	 * that lies exactly on a block edge from pulling in the next block: minX 10.0 floors
	 * 10.0000001 to 10, and maxX 11.0 floors 10.9999999 to 10, giving one column.
	 */
	private static boolean isBoundingBoxLoaded(World world, AxisAlignedBB bounds) {
		if (world == null || bounds == null || bounds.field_72338_b < 0
				|| bounds.field_72337_e > world.func_217301_I()) return false;
		final double epsilon = 1.0E-7D;
		int minX = MathHelper.func_76128_c(bounds.field_72340_a + epsilon);
		int minY = MathHelper.func_76128_c(bounds.field_72338_b + epsilon);
		int minZ = MathHelper.func_76128_c(bounds.field_72339_c + epsilon);
		int maxX = MathHelper.func_76128_c(bounds.field_72336_d - epsilon);
		int maxY = MathHelper.func_76128_c(bounds.field_72337_e - epsilon);
		int maxZ = MathHelper.func_76128_c(bounds.field_72334_f - epsilon);
		// The product is computed as long so large spans cannot overflow int. A degenerate box
		// gives zero or less: min and max both 10.0 yield minX 10 and maxX 9, so the count is 0
		// and the check fails.
		long blockCount = (long) (maxX - minX + 1) * (maxY - minY + 1) * (maxZ - minZ + 1);
		if (blockCount <= 0L || blockCount > MAX_SAFE_POSITION_BLOCKS) return false;
		for (int x = minX; x <= maxX; x++) {
			for (int y = minY; y <= maxY; y++) {
				for (int z = minZ; z <= maxZ; z++) {
					if (!world.func_175667_e(new BlockPos(x, y, z))) return false;
				}
			}
		}
		return true;
	}

	/**
	 * Pull effect entity with two states. While PULLING, the server moves the target toward an
	 * anchor in front of the owner. On arrival it switches to HOLDING and pins the target there
	 * for up to UNIVERSAL_PULL_HOLD_TICKS. State, phase ticks, seed and anchor live in synced data
	 * so clients can render the effect.
	 */
	public static final class UniversalPullEntity extends Entity implements IEntityAdditionalSpawnData {
		public static final int STATE_PULLING = 0;
		public static final int STATE_HOLDING = 1;

		/**
		 * Owner and target ids default to -1. Save and spawn writing require them to be
		 * non-negative, so an entity that was never configured cannot be serialized.
		 */
		private static final DataParameter<Integer> OWNER_ID =
				EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID =
				EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE =
				EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> PHASE_TICKS =
				EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED =
				EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> ANCHOR_X =
				EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ANCHOR_Y =
				EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> ANCHOR_Z =
				EntityDataManager.func_187226_a(UniversalPullEntity.class, DataSerializers.field_187193_c);

		/**
		 * The UUIDs are not synced data. They travel only in NBT and spawn data, and they are used
		 * to confirm or recover the entity behind the synced id.
		 */
		private UUID ownerUuid;
		private UUID targetUuid;

		/**
		 * The packet is ignored here; the real state arrives afterwards through readSpawnData.
		 */
		public UniversalPullEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(UNIVERSAL_PULL, world);
		}

		/**
		 * Sets field_70145_X and field_70158_ak and calls func_189654_d(true). The update method
		 * re-applies field_70145_X and func_189654_d after super on every update.
		 */
		public UniversalPullEntity(EntityType<? extends UniversalPullEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Throws unless owner and target share a world, the owner's world is not the client side,
		 * the target may be newly controlled and the anchor is usable. It then starts in PULLING
		 * at phase 0 and places the entity midway between the owner's eye and the target's centre.
		 * For example, eye (0, 1.62, 0) and centre (4, 0.9, 0) give (2, 1.26, 0).
		 */
		public void configure(LivingEntity owner, LivingEntity target, Vector3d anchor, int seed) {
			if (owner == null || target == null || owner.field_70170_p != target.field_70170_p
					|| owner.field_70170_p.field_72995_K
					|| !isControlValidTarget(owner, target)
					|| !isUniversalPullAnchorUsable(owner, target, anchor))
				throw new IllegalArgumentException("Universal Pull requires a valid server owner, target, and anchor.");
			applySnapshot(
					owner.func_110124_au(), owner.func_145782_y(),
					target.func_110124_au(), target.func_145782_y(),
					STATE_PULLING, 0, seed, anchor);
			Vector3d midpoint = owner.func_174824_e(1.0F)
					.func_178787_e(target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D))
					.func_186678_a(0.5D);
			this.func_70107_b(midpoint.field_72450_a, midpoint.field_72448_b, midpoint.field_72449_c);
		}

		/**
		 * Registers every synced field with the defaults used before configure or a load runs.
		 */
		@Override
		protected void func_70088_a() {
			field_70180_af.func_187214_a(OWNER_ID, -1);
			field_70180_af.func_187214_a(TARGET_ID, -1);
			field_70180_af.func_187214_a(STATE, STATE_PULLING);
			field_70180_af.func_187214_a(PHASE_TICKS, 0);
			field_70180_af.func_187214_a(VISUAL_SEED, 0);
			field_70180_af.func_187214_a(ANCHOR_X, 0.0f);
			field_70180_af.func_187214_a(ANCHOR_Y, 0.0f);
			field_70180_af.func_187214_a(ANCHOR_Z, 0.0f);
		}

		/**
		 * The checks run in a fixed order, and any failure ends the entity: area suppression, the
		 * wood-wall block, liveness, shared world, maintained control and leash, and cast
		 * authority. Each of these releases the target. A Preta protection result removes the
		 * entity without calling releaseTarget. Only after all of them does the state machine move
		 * the target.
		 */
		@Override
		public void func_70071_h_() {
			// Try-with-resources closes the native-area scope on every return path below,
			// including the early cancellation.
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0f;

				// Everything after this point mutates targets, so only the server side runs it;
				// clients rely on the synced fields.
				if (this.field_70170_p.field_72995_K) return;

				LivingEntity owner = getOwnerLiving();
				LivingEntity target = getTargetLiving();
				if (target != null
						&& this.field_70170_p instanceof ServerWorld
						&& DeepForestAreaControlSystem.isTargetSuppressed(
								(ServerWorld) this.field_70170_p, target, owner)) {
					releaseTarget(target);
					this.func_70106_y();
					return;
				}
				if (YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(owner, target)) {
					releaseTarget(target);
					this.func_70106_y();
					return;
				}
				// A null owner yields a leash of 0, but the following condition ends the pull
				// anyway. The leash is compared squared: a leash of 20 allows a squared distance
				// up to 400.
				double leash = owner == null
						? 0.0D
						: RinneganJutsuCastHelper.universalPullLeashDistance(owner);
				if (owner == null || target == null || !owner.func_70089_S() || !target.func_70089_S()
						|| owner.field_70170_p != target.field_70170_p
						|| !isMaintainedControlValidTarget(owner, target)
						|| owner.func_70068_e(target) > leash * leash) {
					releaseTarget(target);
					this.func_70106_y();
					return;
				}
				if (!RinneganJutsuCastHelper.retainsUniversalPullAuthority(owner)) {
					releaseTarget(target);
					this.func_70106_y();
					return;
				}
				if (PretaChakraAbsorptionSystem.tryProtectTarget(
						target, owner, "rinnegan_universal_pull")) {
					this.func_70106_y();
					return;
				}

				// Re-centres the entity between the owner's eye and the target's centre on each
				// update, so the visual tracks both while they move.
				Vector3d ownerEye = owner.func_174824_e(1.0F);
				Vector3d targetCenter = target.func_213303_ch()
						.func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
				Vector3d midpoint = ownerEye.func_178787_e(targetCenter).func_186678_a(0.5D);
				this.func_70107_b(midpoint.field_72450_a, midpoint.field_72448_b, midpoint.field_72449_c);

				// A freshly resolved anchor around the owner's current facing is preferred and
				// written back to synced data. Only if none is found does the old anchor remain,
				// and only while it is still usable; otherwise the target is released.
				Vector3d anchor = getAnchor();
				Vector3d refreshedAnchor = resolveUniversalPullAnchor(owner, target);
				if (refreshedAnchor != null) {
					anchor = refreshedAnchor;
					setAnchor(anchor);
				} else if (!isUniversalPullAnchorUsable(owner, target, anchor)) {
					releaseTarget(target);
					this.func_70106_y();
					return;
				}

				int state = getState();
				int phaseTicks = getPhaseTicks();
				if (state == STATE_PULLING) {
					double distance = target.func_213303_ch().func_72438_d(anchor);
					// Arrival sets PHASE_TICKS to 1 because this update already counts as the
					// first hold tick, and enforceHold snaps the target onto the anchor
					// immediately.
					if (distance <= UNIVERSAL_PULL_ARRIVAL_DISTANCE) {
						field_70180_af.func_187227_b(STATE, STATE_HOLDING);
						field_70180_af.func_187227_b(PHASE_TICKS, 1);
						enforceHold(target, anchor);
						return;
					}

					// The pull time limit comes from RinneganJutsuCastHelper per owner. Reaching
					// it before arrival releases the target and ends the effect.
					if (phaseTicks >= RinneganJutsuCastHelper.universalPullMaxPullTicks(owner)) {
						releaseTarget(target);
						this.func_70106_y();
						return;
					}

					Vector3d delta = anchor.func_178788_d(target.func_213303_ch());
					double speed = Math.min(distance,
							Math.min(UNIVERSAL_PULL_MAX_SPEED, UNIVERSAL_PULL_BASE_SPEED
									+ distance * UNIVERSAL_PULL_DISTANCE_ACCELERATION));
					// A near-zero delta gives zero motion, so a zero-length vector is never
					// normalised.
					Vector3d motion = delta.func_189985_c() < 1.0E-6D
							? Vector3d.field_186680_a
							: delta.func_72432_b().func_186678_a(speed);
					// Only the vertical component is clamped. With speed 2.1 aimed steeply upward,
					// y may drop to 1.6 while x and z keep their values, so the step becomes
					// shorter than speed.
					motion = new Vector3d(
							motion.field_72450_a,
							MathHelper.func_151237_a(motion.field_72448_b, -UNIVERSAL_PULL_VERTICAL_SPEED_LIMIT,
									UNIVERSAL_PULL_VERTICAL_SPEED_LIMIT),
							motion.field_72449_c);
					Vector3d nextPosition = target.func_213303_ch().func_178787_e(motion);
					// Mounted targets are steered through MountedSummonControl and skip
					// isSafePosition and the direct motion change. The phase tick still advances,
					// so the pull time limit still applies.
					if (MountedSummonControl.mount(target) != null) {
						MountedSummonControl.moveRiderToward(target, nextPosition);
						field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks + 1);
						return;
					}
					// The position one step ahead must be loaded, inside the border and free of
					// collision; otherwise the pull stops rather than pushing the target into
					// blocks.
					if (!isSafePosition(target, nextPosition)) {
						releaseTarget(target);
						this.func_70106_y();
						return;
					}
					// Sets the target's motion for this step, marks field_70133_I and resets
					// field_70143_R, mirroring what releaseTarget and enforceHold do.
					target.func_213317_d(motion);
					target.field_70133_I = true;
					target.field_70143_R = 0.0f;
					field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks + 1);
					return;
				}

				// Any state other than the two constants removes the entity without releasing the
				// target.
				if (state != STATE_HOLDING) {
					this.func_70106_y();
					return;
				}

				// The hold ends once phase ticks reach UNIVERSAL_PULL_HOLD_TICKS. Because arrival
				// starts at 1, enforceHold runs on the arrival update plus phase ticks 1 through
				// 59, 60 updates in total.
				if (phaseTicks >= UNIVERSAL_PULL_HOLD_TICKS) {
					this.func_70106_y();
				} else {
					enforceHold(target, anchor);
					field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks + 1);
				}
			}
		}

		/**
		 * Searches the grid around the owner's feet in order and returns the first usable
		 * candidate, or null when the worlds differ or nothing passes. The lateral axis is forward
		 * rotated a quarter turn in the horizontal plane: forward (0, 0, 1) gives lateral (-1, 0,
		 * 0). Candidate height is the owner's feet Y plus the vertical offset.
		 */
		@Nullable
		static Vector3d resolveUniversalPullAnchor(LivingEntity owner, LivingEntity target) {
			if (owner == null || target == null || owner.field_70170_p == null
					|| owner.field_70170_p != target.field_70170_p) return null;
			Vector3d forward = horizontalFacing(owner);
			Vector3d lateral = new Vector3d(-forward.field_72449_c, 0.0D, forward.field_72450_a);
			Vector3d ownerFeet = owner.func_213303_ch();
			for (double distance : UNIVERSAL_PULL_ANCHOR_FORWARD_DISTANCES) {
				Vector3d forwardOffset = forward.func_186678_a(distance);
				for (double lateralOffset : UNIVERSAL_PULL_ANCHOR_LATERAL_OFFSETS) {
					Vector3d horizontal = ownerFeet.func_178787_e(forwardOffset)
							.func_178787_e(lateral.func_186678_a(lateralOffset));
					for (double verticalOffset : UNIVERSAL_PULL_ANCHOR_VERTICAL_OFFSETS) {
						Vector3d candidate = new Vector3d(
								horizontal.field_72450_a, ownerFeet.field_72448_b + verticalOffset,
								horizontal.field_72449_c);
						if (isUniversalPullAnchorUsable(owner, target, candidate)) return candidate;
					}
				}
			}
			return null;
		}

		/**
		 * Flattens the look vector to the horizontal plane; for example, (0.6, -0.8, 0) becomes
		 * (0.6, 0, 0) and normalises to (1, 0, 0). If the flattened vector is non-finite or nearly
		 * zero, the direction is rebuilt from field_70177_z converted to radians. safeNormalize
		 * falls back to +Z as a last resort.
		 */
		private static Vector3d horizontalFacing(LivingEntity owner) {
			Vector3d look = owner.func_70040_Z();
			Vector3d horizontal = look == null
					? Vector3d.field_186680_a
					: new Vector3d(look.field_72450_a, 0.0D, look.field_72449_c);
			if (!ChidoriTechniqueSupport.isFinite(horizontal)
					|| horizontal.func_189985_c() < 1.0E-6D) {
				float yaw = owner.field_70177_z * ((float) Math.PI / 180.0F);
				horizontal = new Vector3d(-MathHelper.func_76126_a(yaw), 0.0D, MathHelper.func_76134_b(yaw));
			}
			return ChidoriTechniqueSupport.safeNormalize(horizontal, new Vector3d(0.0D, 0.0D, 1.0D));
		}

		/**
		 * An anchor needs a safe position, ground under the moved box, loaded blocks along the
		 * travel segment and a clear block trace. The segment is raised by min(0.8, 0.45 × height)
		 * at both ends: height 1.8 gives 0.8 (0.81 capped), and height 0.9 gives 0.405.
		 */
		static boolean isUniversalPullAnchorUsable(LivingEntity owner, LivingEntity target,
				Vector3d anchor) {
			if (owner == null || target == null || anchor == null || owner.field_70170_p == null
					|| owner.field_70170_p != target.field_70170_p
					|| !RinneganJutsuEntities.isSafePosition(target, anchor)
					|| !hasGroundSupport(target, anchor)) return false;
			Vector3d from = target.func_213303_ch().func_72441_c(
					0.0D, Math.min(0.8D, target.func_213302_cg() * 0.45D), 0.0D);
			Vector3d to = anchor.func_72441_c(
					0.0D, Math.min(0.8D, target.func_213302_cg() * 0.45D), 0.0D);
			return isLoadedTravelSegment(owner.field_70170_p, from, to)
					&& RinneganJutsuEntities.hasLineOfEffect(owner.field_70170_p, owner, from, to);
		}

		/**
		 * Builds a thin slab from 0.12 below the moved feet to 0.01 above them, inset on x and z
		 * by min(0.05, 20% of width). Width 0.6 gives an inset of 0.05 and width 0.2 gives 0.04.
		 * Support means the slab is in border and loaded, and the world collision check on it
		 * fails, that is, something solid is there.
		 */
		private static boolean hasGroundSupport(LivingEntity target, Vector3d anchor) {
			AxisAlignedBB moved = target.func_174813_aQ().func_72317_d(
					anchor.field_72450_a - target.func_226277_ct_(),
					anchor.field_72448_b - target.func_226278_cu_(),
					anchor.field_72449_c - target.func_226281_cx_()
			);
			double insetX = Math.min(0.05D, Math.max(0.0D, (moved.field_72336_d - moved.field_72340_a) * 0.2D));
			double insetZ = Math.min(0.05D, Math.max(0.0D, (moved.field_72334_f - moved.field_72339_c) * 0.2D));
			AxisAlignedBB supportProbe = new AxisAlignedBB(
					moved.field_72340_a + insetX,
					moved.field_72338_b - 0.12D,
					moved.field_72339_c + insetZ,
					moved.field_72336_d - insetX,
					moved.field_72338_b + 0.01D,
					moved.field_72334_f - insetZ
			);
			return ChidoriTechniqueSupport.isFullyInsideWorldBorder(target.field_70170_p, supportProbe)
					&& RinneganJutsuEntities.isBoundingBoxLoaded(target.field_70170_p, supportProbe)
					&& !target.field_70170_p.func_226665_a__(target, supportProbe);
		}

		/**
		 * Samples the segment at most 0.5 blocks apart, including both ends. A 3.2-block segment
		 * gives ceil(6.4) = 7 steps, or 8 points. A zero-length segment still checks the start
		 * point twice.
		 */
		private static boolean isLoadedTravelSegment(World world, Vector3d start, Vector3d end) {
			Vector3d delta = end.func_178788_d(start);
			int steps = Math.max(1, MathHelper.func_76143_f(delta.func_72433_c() / 0.5D));
			for (int step = 0; step <= steps; step++) {
				Vector3d point = start.func_178787_e(delta.func_186678_a(step / (double) steps));
				BlockPos block = new BlockPos(point);
				if (!world.func_175723_af().func_177746_a(block) || !world.func_175667_e(block)) return false;
			}
			return true;
		}

		/**
		 * Accepts a null target. It zeroes the target's motion so a released target does not keep
		 * the last pull velocity.
		 */
		private static void releaseTarget(LivingEntity target) {
			if (target == null) return;
			target.func_213317_d(Vector3d.field_186680_a);
			target.field_70133_I = true;
			target.field_70143_R = 0.0F;
		}

		/**
		 * Riders are held by MountedSummonControl instead. Other targets have their motion zeroed,
		 * and they are teleported back only when more than 0.06 blocks from the anchor (0.0036 is
		 * 0.06 squared) and the anchor is still safe; otherwise they stay where they are.
		 */
		private static void enforceHold(LivingEntity target, Vector3d anchor) {
			if (MountedSummonControl.holdRider(target)) {
				return;
			}
			target.func_213317_d(Vector3d.field_186680_a);
			target.field_70133_I = true;
			target.field_70143_R = 0.0F;
			if (target.func_213303_ch().func_72436_e(anchor) > 0.0036D
					&& isSafePosition(target, anchor)) {
				target.func_70634_a(anchor.field_72450_a, anchor.field_72448_b, anchor.field_72449_c);
				target.func_213317_d(Vector3d.field_186680_a);
				target.field_70133_I = true;
			}
		}

		/**
		 * The anchor is stored as floats, so coordinates far from the origin lose fractional
		 * precision; getAnchor widens them back to doubles.
		 */
		private void setAnchor(Vector3d anchor) {
			field_70180_af.func_187227_b(ANCHOR_X, (float) anchor.field_72450_a);
			field_70180_af.func_187227_b(ANCHOR_Y, (float) anchor.field_72448_b);
			field_70180_af.func_187227_b(ANCHOR_Z, (float) anchor.field_72449_c);
		}

		/**
		 * Shared by configure, NBT load and spawn read, so all three leave the UUIDs and synced
		 * fields in the same shape.
		 */
		private void applySnapshot(UUID ownerUuid, int ownerId, UUID targetUuid, int targetId,
				int state, int phaseTicks, int seed, Vector3d anchor) {
			this.ownerUuid = ownerUuid;
			this.targetUuid = targetUuid;
			field_70180_af.func_187227_b(OWNER_ID, ownerId);
			field_70180_af.func_187227_b(TARGET_ID, targetId);
			field_70180_af.func_187227_b(STATE, state);
			field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks);
			field_70180_af.func_187227_b(VISUAL_SEED, seed);
			setAnchor(anchor);
		}

		public int getState() {
			return field_70180_af.func_187225_a(STATE);
		}

		public int getPhaseTicks() {
			return field_70180_af.func_187225_a(PHASE_TICKS);
		}

		public int getVisualSeed() {
			return field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public Vector3d getAnchor() {
			return new Vector3d(
					field_70180_af.func_187225_a(ANCHOR_X),
					field_70180_af.func_187225_a(ANCHOR_Y),
					field_70180_af.func_187225_a(ANCHOR_Z)
			);
		}

		/**
		 * The synced id is trusted only when the entity it finds has the stored UUID. On the
		 * server a miss falls back to a UUID lookup and rewrites the synced id, so later lookups
		 * take the fast path. On the client a miss returns null.
		 */
		@Nullable
		public LivingEntity getOwnerLiving() {
			Entity byId = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
			if (byId instanceof LivingEntity && ownerUuid != null && ownerUuid.equals(byId.func_110124_au())) {
				return (LivingEntity) byId;
			}
			if (!field_70170_p.field_72995_K && ownerUuid != null && field_70170_p instanceof ServerWorld) {
				Entity byUuid = ((ServerWorld) field_70170_p).func_217461_a(ownerUuid);
				if (byUuid instanceof LivingEntity) {
					field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
					return (LivingEntity) byUuid;
				}
			}
			return null;
		}

		@Nullable
		public LivingEntity getTargetLiving() {
			Entity byId = field_70170_p.func_73045_a(field_70180_af.func_187225_a(TARGET_ID));
			if (byId instanceof LivingEntity && targetUuid != null && targetUuid.equals(byId.func_110124_au())) {
				return (LivingEntity) byId;
			}
			if (!field_70170_p.field_72995_K && targetUuid != null && field_70170_p instanceof ServerWorld) {
				Entity byUuid = ((ServerWorld) field_70170_p).func_217461_a(targetUuid);
				if (byUuid instanceof LivingEntity) {
					field_70180_af.func_187227_b(TARGET_ID, byUuid.func_145782_y());
					return (LivingEntity) byUuid;
				}
			}
			return null;
		}

		/**
		 * Returns early when field_70128_L is set. Otherwise it releases the target before
		 * removal, just as the update method's early exits do.
		 */
		public void cancelByAreaSuppression() {
			if (this.field_70128_L) return;
			releaseTarget(getTargetLiving());
			this.func_70106_y();
		}

		/**
		 * Every key is mandatory and range-checked, and any problem throws IllegalStateException
		 * instead of defaulting. State is validated before phase ticks because the phase limit
		 * depends on the state.
		 */
		@Override
		protected void func_70037_a(CompoundNBT nbt) {
			requireSavedDataSchema(nbt, "Universal Pull");
			UUID owner = requireUuid(nbt, "Owner", "Universal Pull owner");
			UUID target = requireUuid(nbt, "Target", "Universal Pull target");
			int ownerId = requireNonNegative(
					requireSavedInt(nbt, "OwnerId", "Universal Pull owner id"),
					"Universal Pull owner id");
			int targetId = requireNonNegative(
					requireSavedInt(nbt, "TargetId", "Universal Pull target id"),
					"Universal Pull target id");
			int state = requireUniversalPullState(
					requireSavedInt(nbt, "State", "Universal Pull state"),
					"Universal Pull saved state");
			int phaseTicks = requireUniversalPullPhaseTicks(
					state,
					requireSavedInt(nbt, "PhaseTicks", "Universal Pull phase tick"),
					"Universal Pull saved phase tick");
			int seed = requireSavedInt(nbt, "VisualSeed", "Universal Pull visual seed");
			Vector3d anchor = requireVector(nbt, "Anchor", "Universal Pull anchor");
			applySnapshot(owner, ownerId, target, targetId, state, phaseTicks, seed, anchor);
		}

		/**
		 * All values are validated before the first put, so a failing check throws with nbt still
		 * untouched.
		 */
		@Override
		protected void func_213281_b(CompoundNBT nbt) {
			UUID owner = requireUuid(ownerUuid, "Universal Pull owner");
			UUID target = requireUuid(targetUuid, "Universal Pull target");
			int ownerId = requireNonNegative(field_70180_af.func_187225_a(OWNER_ID), "Universal Pull owner id");
			int targetId = requireNonNegative(field_70180_af.func_187225_a(TARGET_ID), "Universal Pull target id");
			int state = requireUniversalPullState(getState(), "Universal Pull state");
			int phaseTicks = requireUniversalPullPhaseTicks(
					state, getPhaseTicks(), "Universal Pull phase tick");
			nbt.func_74768_a("SchemaVersion", SAVED_DATA_SCHEMA_VERSION);
			nbt.func_186854_a("Owner", owner);
			nbt.func_186854_a("Target", target);
			nbt.func_74768_a("OwnerId", ownerId);
			nbt.func_74768_a("TargetId", targetId);
			nbt.func_74768_a("State", state);
			nbt.func_74768_a("PhaseTicks", phaseTicks);
			nbt.func_74768_a("VisualSeed", getVisualSeed());
			putVector(nbt, "Anchor", getAnchor());
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Wire order: version byte, owner id, owner UUID, target id, target UUID, state, phase
		 * ticks, seed int and three anchor doubles. readSpawnData must consume exactly this order.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Universal Pull spawn data");
			UUID owner = requireUuid(ownerUuid, "Universal Pull spawn owner");
			UUID target = requireUuid(targetUuid, "Universal Pull spawn target");
			int ownerId = requireNonNegative(field_70180_af.func_187225_a(OWNER_ID), "Universal Pull spawn owner id");
			int targetId = requireNonNegative(
					field_70180_af.func_187225_a(TARGET_ID), "Universal Pull spawn target id");
			int state = requireUniversalPullState(getState(), "Universal Pull spawn state");
			int phaseTicks = requireUniversalPullPhaseTicks(
					state, getPhaseTicks(), "Universal Pull spawn phase tick");
			Vector3d anchor = requirePacketVector(getAnchor(), "Universal Pull spawn anchor");
			buffer.writeByte(SPAWN_DATA_VERSION);
			buffer.func_150787_b(ownerId);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(targetId);
			buffer.func_179252_a(target);
			buffer.func_150787_b(state);
			buffer.func_150787_b(phaseTicks);
			buffer.writeInt(getVisualSeed());
			writePacketVector(buffer, anchor);
		}

		/**
		 * Reads fields in the order writeSpawnData writes them. requireNoTrailingBytes rejects a
		 * payload that has extra data after the anchor.
		 */
		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Universal Pull spawn data");
			requireSpawnDataVersion(buffer.readUnsignedByte(), "Universal Pull spawn data");
			int ownerId = requireNonNegative(buffer.func_150792_a(), "Universal Pull spawn owner id");
			UUID owner = requireUuid(buffer.func_179253_g(), "Universal Pull spawn owner");
			int targetId = requireNonNegative(buffer.func_150792_a(), "Universal Pull spawn target id");
			UUID target = requireUuid(buffer.func_179253_g(), "Universal Pull spawn target");
			int state = requireUniversalPullState(buffer.func_150792_a(), "Universal Pull spawn state");
			int phaseTicks = requireUniversalPullPhaseTicks(
					state, buffer.func_150792_a(), "Universal Pull spawn phase tick");
			int seed = buffer.readInt();
			Vector3d anchor = readPacketVector(buffer, "Universal Pull spawn anchor");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Universal Pull spawn data");
			applySnapshot(owner, ownerId, target, targetId, state, phaseTicks, seed, anchor);
		}
	}

	/**
	 * Expanding push ring centred on its own position. Each server update before the expansion
	 * ends, targets whose bodies overlap the shell between last tick's radius and this tick's
	 * radius are hit once, tracked by UUID. Elapsed ticks advance on both sides, so clients can
	 * draw progress and fade; only the server removes the entity.
	 */
	public static final class AlmightyPushEntity extends Entity implements IEntityAdditionalSpawnData {
		private static final DataParameter<Integer> OWNER_ID =
				EntityDataManager.func_187226_a(AlmightyPushEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> ELAPSED_TICKS =
				EntityDataManager.func_187226_a(AlmightyPushEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED =
				EntityDataManager.func_187226_a(AlmightyPushEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> DAMAGE =
				EntityDataManager.func_187226_a(AlmightyPushEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Integer> CHARGE_UNITS =
				EntityDataManager.func_187226_a(AlmightyPushEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> DEVA_EMPOWERED =
				EntityDataManager.func_187226_a(AlmightyPushEntity.class, DataSerializers.field_187198_h);

		private UUID ownerUuid;
		/**
		 * UUIDs of targets already processed by this push. The set is saved in NBT but not synced,
		 * and applySnapshot clears it.
		 */
		private final Set<UUID> hitTargets = new HashSet<>();

		public AlmightyPushEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(ALMIGHTY_PUSH, world);
		}

		public AlmightyPushEntity(EntityType<? extends AlmightyPushEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Same as the six-argument form with devaEmpowered false.
		 */
		public void configure(LivingEntity owner, Vector3d origin, int seed, float damage, int chargeUnits) {
			configure(owner, origin, seed, damage, chargeUnits, false);
		}

		/**
		 * Owner and origin failures throw IllegalArgumentException. Damage outside 30 to 180,
		 * charge outside 1 to 5 and out-of-bounds origins throw IllegalStateException from the
		 * require* helpers.
		 */
		public void configure(LivingEntity owner, Vector3d origin, int seed, float damage,
				int chargeUnits, boolean devaEmpowered) {
			if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K || origin == null
					|| !ChidoriTechniqueSupport.isFinite(origin))
				throw new IllegalArgumentException("Almighty Push requires a server owner and finite origin.");
			applySnapshot(owner.func_110124_au(), owner.func_145782_y(), 0, seed,
					requireAlmightyPushDamage(damage, "Almighty Push configured damage"),
					requireAlmightyPushChargeUnits(chargeUnits, "Almighty Push configured charge"), devaEmpowered,
					requirePacketVector(origin, "Almighty Push origin"));
		}

		/**
		 * The defaults (damage 30, charge 1) sit at the lowest values the validators accept.
		 */
		@Override
		protected void func_70088_a() {
			field_70180_af.func_187214_a(OWNER_ID, -1);
			field_70180_af.func_187214_a(ELAPSED_TICKS, 0);
			field_70180_af.func_187214_a(VISUAL_SEED, 0);
			field_70180_af.func_187214_a(DAMAGE, 30.0f);
			field_70180_af.func_187214_a(CHARGE_UNITS, 1);
			field_70180_af.func_187214_a(DEVA_EMPOWERED, false);
		}

		/**
		 * The server ends the push early through onAlmightyPushEndedEarly when the owner is gone,
		 * dead, in another world or has lost cast authority. Otherwise it hits the shell while
		 * elapsed is below the expansion ticks. Elapsed is incremented after the hit pass so the
		 * shell uses the pre-increment value.
		 */
		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0f;

				int elapsed = getElapsedTicks();
				if (!field_70170_p.field_72995_K) {
					LivingEntity owner = getOwnerLiving();
					if (owner == null || !owner.func_70089_S() || owner.field_70170_p != field_70170_p) {
						RinneganJutsuPresentation.onAlmightyPushEndedEarly(this);
						this.func_70106_y();
						return;
					}
					if (!RinneganJutsuCastHelper.retainsAlmightyPushAuthority(owner)) {
						RinneganJutsuPresentation.onAlmightyPushEndedEarly(this);
						this.func_70106_y();
						return;
					}
					// Radii are elapsed × 1.8 and (elapsed + 1) × 1.8, capped at the maximum. With
					// a maximum of 18 and elapsed 4, the shell runs from 7.2 to 9.0.
					int expansionTicks = getExpansionDurationTicks();
					if (elapsed < expansionTicks) {
						double maximumRadius = getMaximumRadius();
						double previousRadius = Math.min(maximumRadius, elapsed
								* ALMIGHTY_PUSH_EXPANSION_BLOCKS_PER_TICK);
						double currentRadius = Math.min(maximumRadius, (elapsed + 1)
								* ALMIGHTY_PUSH_EXPANSION_BLOCKS_PER_TICK);
						hitTargets(owner, previousRadius, currentRadius);
					}
				}

				elapsed++;
				field_70180_af.func_187227_b(ELAPSED_TICKS, elapsed);
				if (!field_70170_p.field_72995_K && elapsed >= getVisibleDurationTicks()) {
					this.func_70106_y();
				}
			}
		}

		/**
		 * The query box is a cube reaching currentRadius + 2 past the centre, filtered by
		 * isCombatValidTarget. The real shell test uses the distance to the target's centre,
		 * padded by max(0.25, width / 2). A width of 0.6 gives 0.3, so with a shell of 7.2 to 9.0
		 * a target at 8.5 is hit because 8.5 ≤ 9.3 and 8.8 ≥ 7.2.
		 */
		private void hitTargets(LivingEntity owner, double previousRadius, double currentRadius) {
			AxisAlignedBB bounds = new AxisAlignedBB(
					func_226277_ct_() - currentRadius - 2.0, func_226278_cu_() - currentRadius - 2.0,
					func_226281_cx_() - currentRadius - 2.0, func_226277_ct_() + currentRadius + 2.0,
					func_226278_cu_() + currentRadius + 2.0, func_226281_cx_() + currentRadius + 2.0);
			List<LivingEntity> targets = field_70170_p.func_175647_a(LivingEntity.class, bounds,
					potentialTarget -> isCombatValidTarget(owner, potentialTarget));
			Vector3d center = func_213303_ch();
			for (LivingEntity target : targets) {
				// Reaching the hit cap skips all remaining candidates. Already-recorded UUIDs are
				// skipped so the moving shell cannot hit a target twice.
				if (hitTargets.size() >= MAX_PUSH_HITS
						|| hitTargets.contains(target.func_110124_au())) continue;
				if (field_70170_p instanceof ServerWorld && DeepForestAreaControlSystem.isTargetSuppressed(
						(ServerWorld) field_70170_p, target, owner)) continue;
				Vector3d targetCenter = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
				double distance = center.func_72438_d(targetCenter);
				double targetPadding = Math.max(0.25D, target.func_213311_cf() * 0.5D);
				if (distance > currentRadius + targetPadding
						|| distance + targetPadding < previousRadius) continue;
				if (!JutsuRadialCombat.hasAreaLineOfEffect(
						field_70170_p, center.func_72441_c(0.0D, 0.16D, 0.0D), target)) continue;
				// Recorded before the Preta protection and attack checks, so a protected target or
				// a failed attack is not tried again later in the same push.
				hitTargets.add(target.func_110124_au());
				if (PretaChakraAbsorptionSystem.tryProtectTarget(
						target, owner, "rinnegan_almighty_push")) continue;
				DamageSource source = ElementalJutsuDamage.forRequirement(
						"rinnegan_almighty_push", owner);
				if (!ShinobiDamageFeedbackAttribution.attack(
						owner, target, source, getEffectiveDamage())) continue;
				// Knockback is added to the target's existing motion: 1.65 horizontally away from
				// the centre plus 0.45 upward. A target directly above or below the centre has no
				// horizontal offset, so the owner's look direction supplies one instead.
				double dx = target.func_226277_ct_() - center.field_72450_a;
				double dz = target.func_226281_cx_() - center.field_72449_c;
				double horizontal = Math.sqrt(dx * dx + dz * dz);
				if (horizontal < 0.00001D) {
					Vector3d look = ChidoriTechniqueSupport.safeNormalize(
							owner.func_70040_Z(), new Vector3d(0.0D, 0.0D, 1.0D));
					dx = look.field_72450_a;
					dz = look.field_72449_c;
					horizontal = Math.max(0.00001D, Math.sqrt(dx * dx + dz * dz));
				}
				target.func_213317_d(target.func_213322_ci().func_72441_c(
						dx / horizontal * 1.65D, 0.45D, dz / horizontal * 1.65D));
				target.field_70133_I = true;
			}
		}

		public int getElapsedTicks() {
			return field_70180_af.func_187225_a(ELAPSED_TICKS);
		}

		public int getVisualSeed() {
			return field_70180_af.func_187225_a(VISUAL_SEED);
		}

		public float getDamage() {
			return field_70180_af.func_187225_a(DAMAGE);
		}

		/**
		 * Stored damage stays within the validated 30 to 180 range. The Deva multiplier is applied
		 * only here, at hit time.
		 */
		public float getEffectiveDamage() {
			return getDamage() * RinneganJutsuCastHelper.almightyPushDamageMultiplier(isDevaEmpowered());
		}

		public int getChargeUnits() {
			return field_70180_af.func_187225_a(CHARGE_UNITS);
		}

		public boolean isDevaEmpowered() {
			return field_70180_af.func_187225_a(DEVA_EMPOWERED);
		}

		/**
		 * Both the maximum radius and the expansion length come from RinneganJutsuCastHelper,
		 * keyed by charge units and empowerment.
		 */
		public double getMaximumRadius() {
			return RinneganJutsuCastHelper.radiusForAlmightyPushCharge(getChargeUnits(), isDevaEmpowered());
		}

		public void cancelByAreaSuppression() {
			if (this.field_70128_L) return;
			RinneganJutsuPresentation.onAlmightyPushEndedEarly(this);
			this.func_70106_y();
		}

		public int getExpansionDurationTicks() {
			return RinneganJutsuCastHelper.expansionTicksForAlmightyPushCharge(getChargeUnits(), isDevaEmpowered());
		}

		public int getVisibleDurationTicks() {
			return getExpansionDurationTicks() + ALMIGHTY_PUSH_FADE_TICKS;
		}

		/**
		 * Progress is (elapsed + partialTicks) × 1.8 / maximum radius, clamped to 0 to 1. With
		 * radius 18, elapsed 5 and partial 0.5, it is 9.9 / 18 = 0.55.
		 */
		public float getProgress(float partialTicks) {
			double maximumRadius = getMaximumRadius();
			return MathHelper.func_76131_a((float) (((double) getElapsedTicks() + partialTicks)
					* ALMIGHTY_PUSH_EXPANSION_BLOCKS_PER_TICK
					/ maximumRadius), 0.0f, 1.0f);
		}

		/**
		 * Fade is 1 through the expansion, then falls linearly over 14 ticks. With 10 expansion
		 * ticks and age 17, it is 1 − 7/14 = 0.5.
		 */
		public float getFade(float partialTicks) {
			float age = getElapsedTicks() + partialTicks;
			int expansionTicks = getExpansionDurationTicks();
			if (age <= expansionTicks) return 1.0f;
			return MathHelper.func_76131_a(1.0f - ((age - expansionTicks) / ALMIGHTY_PUSH_FADE_TICKS),
					0.0f, 1.0f);
		}

		/**
		 * Charge is validated first because the damage is canonicalised against it under the
		 * current balance version. Position is set to the origin, and the hit set is emptied.
		 */
		private void applySnapshot(UUID ownerUuid, int ownerId, int elapsed, int seed,
				float damage, int chargeUnits, boolean devaEmpowered, Vector3d origin) {
			int validatedCharge = requireAlmightyPushChargeUnits(
					chargeUnits, "Almighty Push snapshot charge");
			this.ownerUuid = ownerUuid;
			field_70180_af.func_187227_b(OWNER_ID, ownerId);
			field_70180_af.func_187227_b(ELAPSED_TICKS, elapsed);
			field_70180_af.func_187227_b(VISUAL_SEED, seed);
			field_70180_af.func_187227_b(DAMAGE, canonicalAlmightyPushDamage(
					ALMIGHTY_PUSH_BALANCE_VERSION, damage, validatedCharge));
			field_70180_af.func_187227_b(CHARGE_UNITS, validatedCharge);
			field_70180_af.func_187227_b(DEVA_EMPOWERED, devaEmpowered);
			hitTargets.clear();
			func_70107_b(origin.field_72450_a, origin.field_72448_b, origin.field_72449_c);
		}

		@Nullable
		public LivingEntity getOwnerLiving() {
			Entity byId = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
			if (byId instanceof LivingEntity && ownerUuid != null && ownerUuid.equals(byId.func_110124_au())) {
				return (LivingEntity) byId;
			}
			if (!field_70170_p.field_72995_K && ownerUuid != null && field_70170_p instanceof ServerWorld) {
				Entity byUuid = ((ServerWorld) field_70170_p).func_217461_a(ownerUuid);
				if (byUuid instanceof LivingEntity) {
					field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
					return (LivingEntity) byUuid;
				}
			}
			return null;
		}

		/**
		 * Older saves are reconstructed in layers. Charge comes from ChargeUnits, otherwise it is
		 * inferred from Damage under the saved balance version, otherwise it is 5. Damage comes
		 * from Damage, otherwise it is computed for that version and charge. The origin is the
		 * entity's current position, not a saved key.
		 */
		@Override
		protected void func_70037_a(CompoundNBT nbt) {
			requireSavedDataSchema(nbt, "Almighty Push");
			int balanceVersion = readAlmightyPushBalanceVersion(nbt);
			UUID owner = requireUuid(nbt, "Owner", "Almighty Push owner");
			int ownerId = requireNonNegative(
					requireSavedInt(nbt, "OwnerId", "Almighty Push owner id"),
					"Almighty Push owner id");
			int elapsed = requireAlmightyPushElapsed(
					requireSavedInt(nbt, "ElapsedTicks", "Almighty Push elapsed tick"),
					"Almighty Push saved elapsed tick");
			int seed = requireSavedInt(nbt, "VisualSeed", "Almighty Push visual seed");
			int chargeUnits = nbt.func_150297_b("ChargeUnits", TAG_ANY_NUMERIC)
					? requireAlmightyPushChargeUnits(
							nbt.func_74762_e("ChargeUnits"), "Almighty Push saved charge")
					: nbt.func_150297_b("Damage", TAG_ANY_NUMERIC)
							? inferAlmightyPushChargeUnits(
									nbt.func_74760_g("Damage"), balanceVersion) : 5;
			float savedDamage = nbt.func_150297_b("Damage", TAG_ANY_NUMERIC) ? nbt.func_74760_g("Damage")
					: damageForAlmightyPushBalanceVersion(balanceVersion, chargeUnits);
			float damage = canonicalAlmightyPushDamage(
					balanceVersion, savedDamage, chargeUnits);
			applySnapshot(owner, ownerId, elapsed, seed, damage, chargeUnits,
					nbt.func_74767_n("DevaEmpowered"),
					requirePacketVector(func_213303_ch(), "Almighty Push saved origin"));
			// The hit list is read after applySnapshot, because applySnapshot clears hitTargets.
			// It must exist, hold at most MAX_PUSH_HITS entries and contain only parseable UUID
			// strings.
			if (!nbt.func_150297_b("HitTargets", TAG_LIST))
				throw new IllegalStateException("Almighty Push saved hit list is missing or invalid.");
			ListNBT hits = nbt.func_150295_c("HitTargets", 8);
			if (hits.size() > MAX_PUSH_HITS)
				throw new IllegalStateException("Almighty Push saved hit list is oversized.");
			for (int index = 0; index < hits.size(); index++) {
				try {
					this.hitTargets.add(UUID.fromString(hits.func_150307_f(index)));
				} catch (IllegalArgumentException exception) {
					throw new IllegalStateException(
							"Almighty Push saved hit UUID is invalid.", exception);
				}
			}
		}

		/**
		 * Writes the current BalanceVersion on every save, so a loaded legacy push is upgraded in
		 * place. The counter stops the hit list at MAX_PUSH_HITS entries.
		 */
		@Override
		protected void func_213281_b(CompoundNBT nbt) {
			UUID owner = requireUuid(ownerUuid, "Almighty Push owner");
			int ownerId = requireNonNegative(field_70180_af.func_187225_a(OWNER_ID), "Almighty Push owner id");
			int elapsed = requireAlmightyPushElapsed(getElapsedTicks(), "Almighty Push elapsed tick");
			nbt.func_74768_a("SchemaVersion", SAVED_DATA_SCHEMA_VERSION);
			nbt.func_74768_a("BalanceVersion", ALMIGHTY_PUSH_BALANCE_VERSION);
			nbt.func_186854_a("Owner", owner);
			nbt.func_74768_a("OwnerId", ownerId);
			nbt.func_74768_a("ElapsedTicks", elapsed);
			nbt.func_74768_a("VisualSeed", getVisualSeed());
			nbt.func_74776_a("Damage", requireAlmightyPushDamage(
					getDamage(), "Almighty Push damage"));
			nbt.func_74768_a("ChargeUnits", requireAlmightyPushChargeUnits(
					getChargeUnits(), "Almighty Push charge"));
			nbt.func_74757_a("DevaEmpowered", isDevaEmpowered());
			ListNBT hits = new ListNBT();
			int count = 0;
			for (UUID uuid : hitTargets) {
				if (count++ >= MAX_PUSH_HITS) break;
				hits.add(StringNBT.func_229705_a_(uuid.toString()));
			}
			nbt.func_218657_a("HitTargets", hits);
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Wire order: version byte, owner id, owner UUID, elapsed, seed, damage float, charge,
		 * Deva flag and three origin doubles, read back in the same order by readSpawnData.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Almighty Push spawn data");
			UUID owner = requireUuid(ownerUuid, "Almighty Push spawn owner");
			int ownerId = requireNonNegative(field_70180_af.func_187225_a(OWNER_ID), "Almighty Push spawn owner id");
			int elapsed = requireAlmightyPushElapsed(
					getElapsedTicks(), "Almighty Push spawn elapsed tick");
			Vector3d origin = requirePacketVector(func_213303_ch(), "Almighty Push spawn origin");
			buffer.writeByte(SPAWN_DATA_VERSION);
			buffer.func_150787_b(ownerId);
			buffer.func_179252_a(owner);
			buffer.func_150787_b(elapsed);
			buffer.writeInt(getVisualSeed());
			buffer.writeFloat(requireAlmightyPushDamage(
					getDamage(), "Almighty Push spawn damage"));
			buffer.func_150787_b(requireAlmightyPushChargeUnits(
					getChargeUnits(), "Almighty Push spawn charge"));
			buffer.writeBoolean(isDevaEmpowered());
			writePacketVector(buffer, origin);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// The spawn position comes from the payload origin through applySnapshot, and the
			// payload must end exactly after it.
			StrictPacketValidator.requirePayload(buffer, "Almighty Push spawn data");
			requireSpawnDataVersion(buffer.readUnsignedByte(), "Almighty Push spawn data");
			int ownerId = requireNonNegative(buffer.func_150792_a(), "Almighty Push spawn owner id");
			UUID owner = requireUuid(buffer.func_179253_g(), "Almighty Push spawn owner");
			int elapsed = requireAlmightyPushElapsed(
					buffer.func_150792_a(), "Almighty Push spawn elapsed tick");
			int seed = buffer.readInt();
			float damage = requireAlmightyPushDamage(
					buffer.readFloat(), "Almighty Push spawn damage");
			int chargeUnits = requireAlmightyPushChargeUnits(
					buffer.func_150792_a(), "Almighty Push spawn charge");
			boolean devaEmpowered = buffer.readBoolean();
			Vector3d origin = readPacketVector(buffer, "Almighty Push spawn origin");
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Almighty Push spawn data");
			applySnapshot(owner, ownerId, elapsed, seed, damage, chargeUnits, devaEmpowered, origin);
		}
	}

	/**
	 * Charge visual that sits at its owner's body centre. It shows how long the owner has charged
	 * the push, up to 120 ticks. The server updates CHARGE_TICKS, while the client runs a local
	 * clock so the pulse advances between syncs.
	 */
	public static final class AlmightyPushChargeVisualEntity extends Entity implements IEntityAdditionalSpawnData {
		private static final DataParameter<Integer> OWNER_ID =
				EntityDataManager.func_187226_a(AlmightyPushChargeVisualEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> CHARGE_TICKS =
				EntityDataManager.func_187226_a(AlmightyPushChargeVisualEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> VISUAL_SEED =
				EntityDataManager.func_187226_a(AlmightyPushChargeVisualEntity.class, DataSerializers.field_187192_b);

		private UUID ownerUuid;
		/**
		 * A value of -1 marks that no synced value has been seen yet; until then getPulseTicks
		 * reads the synced field directly.
		 */
		private int clientPredictedChargeTicks;
		private int clientLastSyncedChargeTicks = -1;

		public AlmightyPushChargeVisualEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(ALMIGHTY_PUSH_CHARGE_VISUAL, world);
		}

		public AlmightyPushChargeVisualEntity(EntityType<? extends AlmightyPushChargeVisualEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = true;
			this.func_189654_d(true);
		}

		/**
		 * Accepts server players, PainPathEntity owners and story actors. The owner must be in
		 * this entity's world, not on the client side and alive.
		 */
		public void configure(LivingEntity owner, int seed) {
			if (!(owner instanceof ServerPlayerEntity) && !(owner instanceof PainPathEntity)
					&& !RinneganStoryActors.isStoryActor(owner)
					|| owner.field_70170_p != field_70170_p || owner.field_70170_p.field_72995_K
					|| !owner.func_70089_S())
				throw new IllegalArgumentException("Almighty Push charge visual requires a live server player.");
			this.ownerUuid = owner.func_110124_au();
			field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			field_70180_af.func_187227_b(CHARGE_TICKS, 0);
			field_70180_af.func_187227_b(VISUAL_SEED, seed);
			follow(owner);
		}

		@Override
		protected void func_70088_a() {
			field_70180_af.func_187214_a(OWNER_ID, -1);
			field_70180_af.func_187214_a(CHARGE_TICKS, 0);
			field_70180_af.func_187214_a(VISUAL_SEED, 0);
		}

		@Override
		public void func_70071_h_() {
			try (JutsuEffectContext.Scope ignored = JutsuEffectContext.enterNativeArea(this)) {
				if (JutsuEffectContext.cancelCurrentNativeArea(this)) {
					return;
				}
				super.func_70071_h_();
				this.field_70145_X = true;
				this.func_189654_d(true);
				this.field_70143_R = 0.0f;

				// Following runs on both sides. On the client, only the local clock advances after
				// that.
				LivingEntity owner = getOwnerLiving();
				if (owner != null) follow(owner);
				if (field_70170_p.field_72995_K) {
					tickClientChargeClock();
					return;
				}
				// The charge-ended test depends on the owner type. PainPathEntity ends when pushAt
				// is below 0, a story actor when RinneganStoryTells reports no push charge, and
				// anything else unless it is a server player the cast helper reports as charging.
				if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != field_70170_p
						|| (owner instanceof PainPathEntity
								? ((PainPathEntity) owner).pushAt < 0L
								: RinneganStoryActors.isStoryActor(owner)
									? !RinneganStoryTells.isChargingPush(owner)
									: !((owner instanceof ServerPlayerEntity)
											&& RinneganJutsuCastHelper.isChargingAlmightyPush(
													(ServerPlayerEntity) owner)))) {
					this.func_70106_y();
					return;
				}
				// Elapsed for PainPathEntity is world time minus actionAt, story actors are
				// floored at 0, and players come from the cast helper. It is capped at 120 before
				// the int cast, and a negative result makes the validator throw.
				long elapsed = owner instanceof PainPathEntity
						? owner.field_70170_p.func_82737_E() - ((PainPathEntity) owner).actionAt()
						: RinneganStoryActors.isStoryActor(owner)
						? Math.max(0L, RinneganStoryTells.pushChargeElapsed(owner))
						: RinneganJutsuCastHelper.getAlmightyPushChargeElapsedTicks(
								(ServerPlayerEntity) owner);
				field_70180_af.func_187227_b(CHARGE_TICKS, requireAlmightyPushChargeVisualElapsed(
						(int) Math.min(120L, elapsed),
						"Almighty Push charge visual elapsed tick"));
			}
		}

		/**
		 * Places the entity at half the owner's height and zeroes its own motion, so the visual
		 * does not drift between updates.
		 */
		private void follow(LivingEntity owner) {
			Vector3d center = owner.func_213303_ch().func_72441_c(0.0D, owner.func_213302_cg() * 0.5D, 0.0D);
			this.func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
			this.func_213317_d(Vector3d.field_186680_a);
		}

		public int getChargeTicks() {
			return field_70180_af.func_187225_a(CHARGE_TICKS);
		}

		/**
		 * On the client, after the first sync, the predicted clock is used. partialTicks is
		 * clamped to 0 to 1 and the total is capped at 120, so predicted 40 with partial 0.3 gives
		 * 40.3.
		 */
		public float getPulseTicks(float partialTicks) {
			float base = field_70170_p != null && field_70170_p.field_72995_K && clientLastSyncedChargeTicks >= 0
					? clientPredictedChargeTicks : getChargeTicks();
			return Math.min(120.0F,
					base + MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F));
		}

		public int getVisualSeed() {
			return field_70180_af.func_187225_a(VISUAL_SEED);
		}

		/**
		 * Compares by UUID when one is known and falls back to the synced id only when ownerUuid
		 * is null.
		 */
		public boolean isOwnedBy(LivingEntity owner) {
			return owner != null && (ownerUuid != null
					? ownerUuid.equals(owner.func_110124_au())
					: field_70180_af.func_187225_a(OWNER_ID) == owner.func_145782_y());
		}

		/**
		 * Unlike the other owner lookups, an id hit is accepted while ownerUuid is still null, and
		 * its UUID is adopted. The UUID fallback runs whenever the world is a ServerWorld.
		 */
		@Nullable
		public LivingEntity getOwnerLiving() {
			Entity byId = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
			if (byId instanceof LivingEntity && (ownerUuid == null || ownerUuid.equals(byId.func_110124_au()))) {
				ownerUuid = byId.func_110124_au();
				return (LivingEntity) byId;
			}
			if (field_70170_p instanceof ServerWorld && ownerUuid != null) {
				Entity byUuid = ((ServerWorld) field_70170_p).func_217461_a(ownerUuid);
				if (byUuid instanceof LivingEntity) {
					field_70180_af.func_187227_b(OWNER_ID, byUuid.func_145782_y());
					return (LivingEntity) byUuid;
				}
			}
			return null;
		}

		// Advances the charge clock locally between server syncs so the pulse keeps moving.
		private void tickClientChargeClock() {
			// On the first sync, or if the server value moves backward, the clock adopts it. A new
			// value never moves the clock back: predicted 13 with synced 11 stays 13. An unchanged
			// value advances the clock by one, up to 120.
			int synced = getChargeTicks();
			if (clientLastSyncedChargeTicks < 0 || synced < clientLastSyncedChargeTicks) {
				clientPredictedChargeTicks = synced;
			} else if (synced != clientLastSyncedChargeTicks) {
				clientPredictedChargeTicks = Math.max(clientPredictedChargeTicks, synced);
			} else if (clientPredictedChargeTicks < 120) {
				clientPredictedChargeTicks++;
			}
			clientLastSyncedChargeTicks = synced;
		}

		/**
		 * All three synced fields are restored from mandatory, validated keys. The client
		 * prediction fields are left at their defaults.
		 */
		@Override
		protected void func_70037_a(CompoundNBT nbt) {
			requireSavedDataSchema(nbt, "Almighty Push charge visual");
			ownerUuid = requireUuid(nbt, "Owner", "Almighty Push charge visual owner");
			field_70180_af.func_187227_b(OWNER_ID, requireNonNegative(
					requireSavedInt(nbt, "OwnerId", "Almighty Push charge visual owner id"),
					"Almighty Push charge visual owner id"));
			field_70180_af.func_187227_b(CHARGE_TICKS, requireAlmightyPushChargeVisualElapsed(
					requireSavedInt(nbt, "ChargeTicks", "Almighty Push charge visual elapsed tick"),
					"Almighty Push charge visual elapsed tick"));
			field_70180_af.func_187227_b(VISUAL_SEED, requireSavedInt(
					nbt, "VisualSeed", "Almighty Push charge visual seed"));
		}

		/**
		 * The owner UUID is required, so saving a visual that was never configured or loaded
		 * throws.
		 */
		@Override
		protected void func_213281_b(CompoundNBT nbt) {
			nbt.func_74768_a("SchemaVersion", SAVED_DATA_SCHEMA_VERSION);
			nbt.func_186854_a("Owner", requireUuid(ownerUuid, "Almighty Push charge visual owner"));
			nbt.func_74768_a("OwnerId", requireNonNegative(
					field_70180_af.func_187225_a(OWNER_ID), "Almighty Push charge visual owner id"));
			nbt.func_74768_a("ChargeTicks", requireAlmightyPushChargeVisualElapsed(
					getChargeTicks(), "Almighty Push charge visual elapsed tick"));
			nbt.func_74768_a("VisualSeed", getVisualSeed());
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		/**
		 * Wire order: version byte, owner id, owner UUID, charge ticks and seed. readSpawnData
		 * reads them back in the same order.
		 */
		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			buffer.writeByte(SPAWN_DATA_VERSION);
			buffer.func_150787_b(requireNonNegative(
					field_70180_af.func_187225_a(OWNER_ID), "Almighty Push charge visual spawn owner id"));
			buffer.func_179252_a(requireUuid(
					ownerUuid, "Almighty Push charge visual spawn owner"));
			buffer.func_150787_b(requireAlmightyPushChargeVisualElapsed(
					getChargeTicks(), "Almighty Push charge visual spawn elapsed tick"));
			buffer.writeInt(getVisualSeed());
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Almighty Push charge visual spawn data");
			requireSpawnDataVersion(
					buffer.readUnsignedByte(), "Almighty Push charge visual spawn data");
			field_70180_af.func_187227_b(OWNER_ID, requireNonNegative(
					buffer.func_150792_a(), "Almighty Push charge visual spawn owner id"));
			ownerUuid = requireUuid(buffer.func_179253_g(),
					"Almighty Push charge visual spawn owner");
			int chargeTicks = requireAlmightyPushChargeVisualElapsed(
					buffer.func_150792_a(),
					"Almighty Push charge visual spawn elapsed tick");
			field_70180_af.func_187227_b(CHARGE_TICKS, chargeTicks);
			// Seeding both prediction fields makes getPulseTicks use the local clock from the
			// first frame, starting from the server's value.
			clientPredictedChargeTicks = chargeTicks;
			clientLastSyncedChargeTicks = chargeTicks;
			field_70180_af.func_187227_b(VISUAL_SEED, buffer.readInt());
			StrictPacketValidator.requireNoTrailingBytes(
					buffer, "Almighty Push charge visual spawn data");
		}
	}

	/**
	 * The legacy-balance arithmetic lives in AlmightyPushBalance; these wrappers only forward
	 * their arguments.
	 */
	private static int inferAlmightyPushChargeUnits(float damage, int balanceVersion) {
		return AlmightyPushBalance.inferChargeUnits(damage, balanceVersion);
	}

	static float canonicalAlmightyPushDamage(int balanceVersion, float savedDamage, int chargeUnits) {
		return AlmightyPushBalance.canonicalDamage(balanceVersion, savedDamage, chargeUnits);
	}

	private static float damageForAlmightyPushBalanceVersion(int balanceVersion, int chargeUnits) {
		return AlmightyPushBalance.damageForVersion(balanceVersion, chargeUnits);
	}

	/**
	 * A missing tag means legacy version 1, and a non-numeric tag throws. The value must be a
	 * whole number: a raw 1.5 reads as int 1, the two differ, and it is rejected. It must also lie
	 * between 1 and 2.
	 */
	private static int readAlmightyPushBalanceVersion(CompoundNBT nbt) {
		if (!nbt.func_74764_b("BalanceVersion")) return LEGACY_ALMIGHTY_PUSH_BALANCE_VERSION;
		if (!nbt.func_150297_b("BalanceVersion", TAG_ANY_NUMERIC))
			throw new IllegalStateException("Almighty Push saved balance version must be numeric.");
		double raw = nbt.func_74769_h("BalanceVersion");
		int version = nbt.func_74762_e("BalanceVersion");
		if (!Double.isFinite(raw) || raw != version || version < LEGACY_ALMIGHTY_PUSH_BALANCE_VERSION
				|| version > ALMIGHTY_PUSH_BALANCE_VERSION)
			throw new IllegalStateException(
					"Almighty Push saved balance version is invalid: " + raw);
		return version;
	}

	/**
	 * Charge units are valid from 1 to 5 inclusive.
	 */
	private static int requireAlmightyPushChargeUnits(int chargeUnits, String source) {
		if (chargeUnits < 1 || chargeUnits > 5)
			throw new IllegalStateException(source + " is invalid: " + chargeUnits);
		return chargeUnits;
	}

	/**
	 * Rejects NaN and infinities along with anything outside 30 to 180; the same bounds guard
	 * configure, save and spawn.
	 */
	private static float requireAlmightyPushDamage(float damage, String source) {
		if (!Float.isFinite(damage) || damage < 30.0F
				|| damage > 180.0F)
			throw new IllegalStateException(source + " is invalid: " + damage);
		return damage;
	}

	/**
	 * Uses the compound's UUID presence check on key, so a missing or wrongly shaped entry throws
	 * before reading.
	 */
	private static UUID requireUuid(CompoundNBT nbt, String key, String source) {
		if (nbt == null || !nbt.func_186855_b(key)) throw new IllegalStateException(source + " is missing.");
		return nbt.func_186857_a(key);
	}

	private static UUID requireUuid(UUID uuid, String source) {
		if (uuid == null) throw new IllegalStateException(source + " is missing.");
		return uuid;
	}

	private static void requireSavedDataSchema(CompoundNBT nbt, String source) {
		if (nbt == null || !nbt.func_150297_b("SchemaVersion", TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " saved data has no numeric schema version.");
		int version = nbt.func_74762_e("SchemaVersion");
		if (version != SAVED_DATA_SCHEMA_VERSION)
			throw new IllegalStateException(
					source + " saved data has unsupported schema version " + version + ".");
	}

	/**
	 * Any numeric tag type is accepted and read back as an int.
	 */
	private static int requireSavedInt(CompoundNBT nbt, String key, String source) {
		if (nbt == null || !nbt.func_150297_b(key, TAG_ANY_NUMERIC))
			throw new IllegalStateException(source + " is missing or invalid.");
		return nbt.func_74762_e(key);
	}

	private static void requireSpawnDataVersion(int version, String source) {
		if (version != SPAWN_DATA_VERSION)
			throw new IllegalStateException(
					source + " has unsupported version " + version + ".");
	}

	private static int requireNonNegative(int value, String source) {
		if (value < 0) throw new IllegalStateException(source + " is invalid: " + value);
		return value;
	}

	private static int requireUniversalPullState(int state, String source) {
		if (state != UniversalPullEntity.STATE_PULLING && state != UniversalPullEntity.STATE_HOLDING)
			throw new IllegalStateException(source + " is invalid: " + state);
		return state;
	}

	/**
	 * PULLING allows up to max(20, 30) = 30 phase ticks, and HOLDING up to 60. Negative values are
	 * rejected in both states.
	 */
	private static int requireUniversalPullPhaseTicks(int state, int ticks, String source) {
		int maximum = state == UniversalPullEntity.STATE_PULLING
				? Math.max(UNIVERSAL_PULL_MAX_PULL_TICKS, 30)
				: UNIVERSAL_PULL_HOLD_TICKS;
		if (ticks < 0 || ticks > maximum) {
			throw new IllegalStateException(source + " is invalid: " + ticks);
		}
		return ticks;
	}

	/**
	 * The ceiling is the expansion length at full charge 5 with Deva empowerment, plus the 14 fade
	 * ticks. It is recomputed on each call, because it comes from RinneganJutsuCastHelper.
	 */
	private static int requireAlmightyPushElapsed(int elapsed, String source) {
		int maximum = RinneganJutsuCastHelper.expansionTicksForAlmightyPushCharge(5, true)
				+ ALMIGHTY_PUSH_FADE_TICKS;
		if (elapsed < 0 || elapsed > maximum)
			throw new IllegalStateException(source + " is invalid: " + elapsed);
		return elapsed;
	}

	/**
	 * Matches the 120-tick cap the charge visual applies when it computes elapsed time.
	 */
	private static int requireAlmightyPushChargeVisualElapsed(int elapsed, String source) {
		if (elapsed < 0 || elapsed > 120)
			throw new IllegalStateException(source + " is invalid: " + elapsed);
		return elapsed;
	}

	/**
	 * Checks the tag type under key before reading the nested compound. The compound must contain
	 * numeric X, Y and Z, and the result goes through the same bounds check as packet vectors.
	 */
	private static Vector3d requireVector(CompoundNBT nbt, String key, String source) {
		if (nbt == null || !nbt.func_150297_b(key, 10)) throw new IllegalStateException(source + " is missing.");
		CompoundNBT vector = nbt.func_74775_l(key);
		requireVectorComponents(vector, source);
		Vector3d result = new Vector3d(vector.func_74769_h("X"), vector.func_74769_h("Y"), vector.func_74769_h("Z"));
		return requirePacketVector(result, source);
	}

	private static void requireVectorComponents(CompoundNBT vector, String source) {
		if (vector == null || !vector.func_150297_b("X", TAG_ANY_NUMERIC)
				|| !vector.func_150297_b("Y", TAG_ANY_NUMERIC)
				|| !vector.func_150297_b("Z", TAG_ANY_NUMERIC))
			throw new IllegalStateException(
					source + " must contain numeric X, Y, and Z components.");
	}

	/**
	 * Validates before building the nested compound, so a bad vector throws with nbt unchanged.
	 */
	private static void putVector(CompoundNBT nbt, String key, Vector3d value) {
		value = requirePacketVector(value, "Saved Rinnegan jutsu vector");
		CompoundNBT vector = new CompoundNBT();
		vector.func_74780_a("X", value.field_72450_a);
		vector.func_74780_a("Y", value.field_72448_b);
		vector.func_74780_a("Z", value.field_72449_c);
		nbt.func_218657_a(key, vector);
	}

	/**
	 * Requires finite components, each within ±MAX_PACKET_COORDINATE. It returns the same vector
	 * so calls can be chained.
	 */
	private static Vector3d requirePacketVector(Vector3d vector, String source) {
		if (!ChidoriTechniqueSupport.isFinite(vector) || Math.abs(vector.field_72450_a) > MAX_PACKET_COORDINATE
				|| Math.abs(vector.field_72448_b) > MAX_PACKET_COORDINATE
				|| Math.abs(vector.field_72449_c) > MAX_PACKET_COORDINATE)
			throw new IllegalStateException(
					source + " must be finite and inside serialized coordinate bounds.");
		return vector;
	}

	/**
	 * Writes three doubles in X, Y, Z order; readPacketVector reads them back in that order and
	 * validates them.
	 */
	private static void writePacketVector(PacketBuffer buffer, Vector3d vector) {
		buffer.writeDouble(vector.field_72450_a);
		buffer.writeDouble(vector.field_72448_b);
		buffer.writeDouble(vector.field_72449_c);
	}

	private static Vector3d readPacketVector(PacketBuffer buffer, String source) {
		return requirePacketVector(new Vector3d(
				buffer.readDouble(), buffer.readDouble(), buffer.readDouble()), source);
	}
}
