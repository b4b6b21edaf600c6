/*
 * Raises a destructible, multipart cylindrical wooden shell at a server player's feet and keeps it
 * in step with clients. It also supplies static hooks that bend living-entity movement, floor
 * collision and third-person camera positions around any active wall. The server calls configure
 * and then commitSuccessfulCast. After that, each update of the entity moves it from building to
 * active to dismissing, using synchronized data parameters for state, phase, health, center, yaw
 * and the captured-occupant encoding. When the wall turns active it captures the living entities
 * standing inside; enforceClosedBoundary and the movement hooks then hold those occupants in and
 * keep everyone else out. Damage arrives through the shell parts or the barrier interface and is
 * deduplicated per game time. finish removes the wall and can send a slot animation and a cooldown
 * to the owner.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.mixin.EntityOnGroundAccessor;
import net.mcreator.iceeramen.systems.bosses.tailedbeast.TailedBeastRaidEntity;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.villagemissions.VillageMissionRuntimeEvents;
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
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.shapes.VoxelShapes;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.entity.PartEntity;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Registers the wall's entity type with sort order 2012. When running on a client, it also has the
 * renderer registered by class name.
 */
@IceeramenModElements.ModElement.Tag public final class YamatoWoodLockingWallEntities extends IceeramenModElements.ModElement {
	/**
	 * The renderer is named only as a string and handed to ClientOnlyExecutor.run with "register"
	 * in the constructor.
	 */
	private static final String CLIENT_RENDERER = "net.mcreator.iceeramen.entity.renderer.WoodLockingWallEntityRenderer";
	/** Invisible authority anchor only; combat hitboxes are exclusively the oriented shell parts. */
	private static final float CONTROLLER_SIZE = 0.25F;
	/**
	 * Both writeSpawnData and readSpawnData use this bound for requirementId, so they must agree
	 * on it.
	 */
	private static final int REQUIREMENT_ID_PACKET_MAX_LENGTH = 128;
	/**
	 * requireFiniteCenter rejects any center axis whose absolute value exceeds this. The check
	 * applies to local centers and to packet centers alike.
	 */
	private static final double MAX_PACKET_COORDINATE = 3.0E7D;
	public static final double WOOD_LOCKING_WALL_LINEAR_SCALE = 0.84D;
	public static final float WOOD_LOCKING_WALL_DURABILITY_SCALE = 6.0F;
	/**
	 * The horizontal half-extent of getWallBounds and the radius passed to every geometry call.
	 * The lookup margins below add the shell thickness and a little more on top of it.
	 */
	public static final double WOOD_LOCKING_WALL_RADIUS = 4.746D;
	public static final double WOOD_LOCKING_WALL_HEIGHT = 5.628D;
	/**
	 * The starting health set in configure and defineSynchedData defaults. It is also the upper
	 * bound that validateSpawnData accepts.
	 */
	public static final float WOOD_LOCKING_WALL_MAX_HEALTH = 480.0F;
	/**
	 * getDurableBarrierSearchBounds uses half of this thickness, written there as the literal
	 * 0.315.
	 */
	public static final double WOOD_LOCKING_WALL_SHELL_THICKNESS = 0.63D;
	/**
	 * The gap passed to the geometry helper between an entity and the shell for movement, floor
	 * support and settling.
	 */
	public static final double WOOD_LOCKING_WALL_MOVEMENT_CLEARANCE = 0.035D;
	/**
	 * The gap kept between a clipped third-person camera and the shell.
	 */
	public static final double WOOD_LOCKING_WALL_CAMERA_CLEARANCE = 0.10D;
	/**
	 * The building phase counts from 0 up to this value. When it is reached, occupants are
	 * captured and the state becomes active. It is also the phase limit checked for the building
	 * state.
	 */
	public static final int WOOD_LOCKING_WALL_BUILD_TICKS = 20;
	/**
	 * The dismissal phase counts up to this value before finish runs. Dismissal panel progress is
	 * computed as this value minus the phase.
	 */
	public static final int WOOD_LOCKING_WALL_DISMISS_TICKS = 20;

	/** Solid floor shapes of nearby walls for the living entity being moved. */
	public static Stream<VoxelShape> getVirtualFloorCollisionShapes(
			Entity voxelEntity, AxisAlignedBB requestedBounds) {
		// Entities that are not living, that have no world, or whose bounds are missing get an
		// empty stream, so the caller adds no wall floor for them.
		if (!(voxelEntity instanceof LivingEntity) || voxelEntity.field_70170_p == null
				|| requestedBounds == null) {
			return Stream.empty();
		}
		// Grows the requested box by 4.746 + 0.63 + 1 = 6.376 horizontally and by 5.628 + 1 =
		// 6.628 vertically, so a nearby wall is reached even when the entity is at the far edge of
		// its shell.
		double horizontalQuery = WOOD_LOCKING_WALL_RADIUS + WOOD_LOCKING_WALL_SHELL_THICKNESS + 1.0D;
		AxisAlignedBB query = requestedBounds.func_72314_b(horizontalQuery,
				WOOD_LOCKING_WALL_HEIGHT + 1.0D, horizontalQuery);
		List<WoodLockingWallEntity> walls = voxelEntity.field_70170_p.func_175647_a(
				WoodLockingWallEntity.class, query, wall -> wall != null);
		return walls.stream().flatMap(wall -> {
			// Eligibility from providesVirtualFloorTo is passed into the geometry helper together
			// with the wall's center, radius, shell thickness and yaw; it is not used to filter
			// walls here.
			AxisAlignedBB[] floor = WoodLockingWallGeometry.createEligibleFloorCollisionBounds(
					wall.getWallCenterVec(),
					WOOD_LOCKING_WALL_RADIUS,
					WOOD_LOCKING_WALL_SHELL_THICKNESS,
					wall.getCastYawRadians(),
					wall.providesVirtualFloorTo(voxelEntity));
			// Keeps only floor boxes that touch the requested bounds grown by 1.0E-7 on every
			// side, so a face-to-face contact still counts. Each surviving box becomes a cuboid
			// VoxelShape.
			return Stream.of(floor)
					.filter(bounds -> bounds.func_72326_a(requestedBounds.func_186662_g(1.0E-7D)))
					.map(VoxelShapes::func_197881_a);
		});
	}

	/** Clips authorized occupants inward and every other living entity outward. */
	public static Vector3d clipVirtualWallInteriorMovement(
			Entity voxelEntity, Vector3d solidBlockResolvedMovement) {
		// For anything other than a living entity with a world and a motion vector, the motion is
		// returned unchanged.
		if (!(voxelEntity instanceof LivingEntity) || voxelEntity.field_70170_p == null
				|| solidBlockResolvedMovement == null) {
			return solidBlockResolvedMovement;
		}
		// The current box is stretched along the already block-resolved motion, so the wall query
		// covers the whole swept path, not only the destination.
		AxisAlignedBB current = voxelEntity.func_174813_aQ();
		AxisAlignedBB processed = current.func_216361_a(solidBlockResolvedMovement);
		double horizontalQuery = WOOD_LOCKING_WALL_RADIUS + WOOD_LOCKING_WALL_SHELL_THICKNESS + 1.0D;
		// Uses the same 6.376 and 6.628 margins as the floor query, here around the swept box.
		AxisAlignedBB query = processed.func_72314_b(horizontalQuery, WOOD_LOCKING_WALL_HEIGHT + 1.0D,
				horizontalQuery);
		// Only walls that are active, intact, in the same world and not facing a tailed beast raid
		// entity are kept, through providesMovementBoundaryTo.
		List<WoodLockingWallEntity> walls = voxelEntity.field_70170_p.func_175647_a(
				WoodLockingWallEntity.class, query,
				wall -> wall != null && wall.providesMovementBoundaryTo(voxelEntity));
		// With no bounding wall nearby, the exact same vector is returned.
		if (walls.isEmpty()) {
			return solidBlockResolvedMovement;
		}

		// For example, a 0.6 by 0.6 footprint gives sqrt(0.3² + 0.3²) ≈ 0.424.
		double entityRadius = horizontalBoundingRadius(current);
		// The height is floored at 0.1 so that a flat or degenerate box still has some vertical
		// extent for the clip.
		double entityHeight = Math.max(0.1D, current.func_216360_c());
		Vector3d result = solidBlockResolvedMovement;
		// Walls are applied one after another, each getting the motion already clipped by the
		// previous one, so overlapping walls combine their limits in lookup order.
		for (WoodLockingWallEntity wall : walls) {
			// Captured occupants are clipped so they stay inside the shell. Every other living
			// entity is clipped so it stays outside.
			if (wall.hasInsideMovementAuthority(voxelEntity)) {
				result = WoodLockingWallGeometry.clipInteriorMovement(wall.getWallCenterVec(),
						voxelEntity.func_213303_ch(), result, entityRadius, entityHeight,
						WOOD_LOCKING_WALL_RADIUS, WOOD_LOCKING_WALL_HEIGHT,
						WOOD_LOCKING_WALL_SHELL_THICKNESS, WOOD_LOCKING_WALL_MOVEMENT_CLEARANCE);
			} else {
				result = WoodLockingWallGeometry.clipExteriorMovement(wall.getWallCenterVec(),
						voxelEntity.func_213303_ch(), result, entityRadius, entityHeight,
						WOOD_LOCKING_WALL_RADIUS, WOOD_LOCKING_WALL_HEIGHT,
						WOOD_LOCKING_WALL_SHELL_THICKNESS, WOOD_LOCKING_WALL_MOVEMENT_CLEARANCE);
			}
		}
		return result;
	}

	/** Clips a third-person camera position against active walls that enclose the viewer's eye. */
	public static Vector3d clipThirdPersonCameraPosition(Entity rendererEntity, Vector3d eyePosition,
			Vector3d authoredCameraPosition) {
		// Any missing input returns the authored camera position untouched.
		if (rendererEntity == null || rendererEntity.field_70170_p == null
				|| eyePosition == null || authoredCameraPosition == null) {
			return authoredCameraPosition;
		}
		// These six values build the box spanning the eye and the authored camera, whichever way
		// the camera points.
		double minX = Math.min(eyePosition.field_72450_a, authoredCameraPosition.field_72450_a);
		double minY = Math.min(eyePosition.field_72448_b, authoredCameraPosition.field_72448_b);
		double minZ = Math.min(eyePosition.field_72449_c, authoredCameraPosition.field_72449_c);
		double maxX = Math.max(eyePosition.field_72450_a, authoredCameraPosition.field_72450_a);
		double maxY = Math.max(eyePosition.field_72448_b, authoredCameraPosition.field_72448_b);
		double maxZ = Math.max(eyePosition.field_72449_c, authoredCameraPosition.field_72449_c);
		// The margin is half a block tighter than the movement queries: 4.746 + 0.63 + 0.5 = 5.876
		// horizontally and 6.128 vertically.
		double horizontalQuery = WOOD_LOCKING_WALL_RADIUS + WOOD_LOCKING_WALL_SHELL_THICKNESS + 0.5D;
		AxisAlignedBB query = new AxisAlignedBB(minX, minY, minZ, maxX, maxY, maxZ)
				.func_72314_b(horizontalQuery, WOOD_LOCKING_WALL_HEIGHT + 0.5D, horizontalQuery);
		List<WoodLockingWallEntity> walls = rendererEntity.field_70170_p.func_175647_a(
				WoodLockingWallEntity.class, query,
				wall -> wall != null && wall.providesThirdPersonCameraCollision(rendererEntity, eyePosition));
		Vector3d clipped = authoredCameraPosition;
		// Each wall clips the result of the previous one, so the final camera is inside every
		// enclosing wall's limit.
		for (WoodLockingWallEntity wall : walls) {
			clipped = WoodLockingWallGeometry.clipThirdPersonCameraPosition(wall.getWallCenterVec(),
					eyePosition, clipped, WOOD_LOCKING_WALL_RADIUS, WOOD_LOCKING_WALL_HEIGHT,
					WOOD_LOCKING_WALL_SHELL_THICKNESS, WOOD_LOCKING_WALL_CAMERA_CLEARANCE);
		}
		return clipped;
	}

	/**
	 * Returns half the footprint diagonal, never less than 0.25. A 0.6-wide box gives about 0.424,
	 * and a 0.2-wide box gives 0.141, which is raised to 0.25.
	 */
	private static double horizontalBoundingRadius(AxisAlignedBB bounds) {
		double halfWidth = Math.max(0.0D, bounds.func_216364_b() * 0.5D);
		double halfDepth = Math.max(0.0D, bounds.func_216362_d() * 0.5D);
		return Math.max(0.25D, Math.sqrt(halfWidth * halfWidth + halfDepth * halfDepth));
	}

	/**
	 * The type is built with MISC classification, no velocity updates, a tracking range of 96 and
	 * an update interval of 3. Its client factory is the spawn-packet constructor, its size is
	 * CONTROLLER_SIZE square, and it is registered under "yamato_wood_locking_wall".
	 */
	@SuppressWarnings("unchecked")
	public static final EntityType<WoodLockingWallEntity> WOOD_LOCKING_WALL = (EntityType<WoodLockingWallEntity>) EntityType.Builder
			.<WoodLockingWallEntity>func_220322_a(WoodLockingWallEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(96).setUpdateInterval(3)
			.setCustomClientFactory(WoodLockingWallEntity::new).func_220321_a(CONTROLLER_SIZE, CONTROLLER_SIZE)
			.func_200706_c().func_206830_a("yamato_wood_locking_wall")
			.setRegistryName("yamato_wood_locking_wall");

	/**
	 * Sort order 2012 is passed to the element base class.
	 */
	public YamatoWoodLockingWallEntities(IceeramenModElements instance) {
		super(instance, 2012);
		ClientOnlyExecutor.run(CLIENT_RENDERER, "register");
	}

	@Override
	public void initElements() {
		// The element list receives a supplier, so the static type is returned when the entity
		// list is read.
		elements.entities.add((Supplier<EntityType<?>>) () -> WOOD_LOCKING_WALL);
	}

	/** Destructible cylindrical wooden shell that keeps captured occupants inside and others out. */
	public static final class WoodLockingWallEntity extends Entity
			implements IEntityAdditionalSpawnData, DurableJutsuBarrier {
		/**
		 * States run only in the order 0, 1, 2 through the lifecycle code. validateStateAndPhase
		 * rejects any value outside 0..2.
		 */
		public static final int STATE_BUILDING = 0;
		public static final int STATE_ACTIVE = 1;
		public static final int STATE_DISMISSING = 2;

		/**
		 * Holds -1 until configure sets the owner's entity id.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager
				.func_187226_a(WoodLockingWallEntity.class, DataSerializers.field_187192_b);
		/**
		 * Written once in configure or from spawn data, and exposed through getVisualSeed.
		 */
		private static final DataParameter<Integer> VISUAL_SEED = EntityDataManager
				.func_187226_a(WoodLockingWallEntity.class, DataSerializers.field_187192_b);
		/**
		 * Holds the captured-occupant set as text produced by
		 * WoodLockingWallAuthoritySnapshot.encode. Readers decode it lazily in
		 * getCapturedInsideUuids.
		 */
		private static final DataParameter<String> CAPTURED_INSIDE_UUIDS = EntityDataManager
				.func_187226_a(WoodLockingWallEntity.class, DataSerializers.field_187194_d);
		private static final DataParameter<Integer> STATE = EntityDataManager
				.func_187226_a(WoodLockingWallEntity.class, DataSerializers.field_187192_b);
		/**
		 * The number of updates spent in the current building or dismissing phase. It stays 0
		 * while active.
		 */
		private static final DataParameter<Integer> PHASE_TICKS = EntityDataManager
				.func_187226_a(WoodLockingWallEntity.class, DataSerializers.field_187192_b);
		/**
		 * Lowered only in the damage path, using the normalized amount. finish(true) runs when it
		 * reaches 0.
		 */
		private static final DataParameter<Float> HEALTH = EntityDataManager
				.func_187226_a(WoodLockingWallEntity.class, DataSerializers.field_187193_c);
		/**
		 * The synced center is stored as floats. The double-precision center field is preferred by
		 * getWallCenterVec whenever it has been set.
		 */
		private static final DataParameter<Float> CENTER_X = EntityDataManager
				.func_187226_a(WoodLockingWallEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Y = EntityDataManager
				.func_187226_a(WoodLockingWallEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> CENTER_Z = EntityDataManager
				.func_187226_a(WoodLockingWallEntity.class, DataSerializers.field_187193_c);
		/**
		 * The caster's yaw in degrees, wrapped into -180..180. That is the same range
		 * validateSpawnData accepts.
		 */
		private static final DataParameter<Float> CAST_YAW = EntityDataManager
				.func_187226_a(WoodLockingWallEntity.class, DataSerializers.field_187193_c);
		/**
		 * False until commitSuccessfulCast. Before that, parts have no growth, take no damage and
		 * block nothing.
		 */
		private static final DataParameter<Boolean> CAST_COMMITTED = EntityDataManager
				.func_187226_a(WoodLockingWallEntity.class, DataSerializers.field_187198_h);

		/**
		 * Owner identity, slot and requirement are plain fields, not data parameters. They reach
		 * clients only through the spawn data.
		 */
		private UUID ownerUuid;
		/**
		 * -1 marks an unconfigured wall. requireConfigured and validateSpawnData both require a
		 * value above 0.
		 */
		private int ownerId = -1;
		private int slot;
		/**
		 * Only "wood_locking_wall" passes configure, requireConfigured and the spawn validation.
		 */
		private String requirementId = "wood_locking_wall";
		/**
		 * Counts server updates spent active. At 200 the wall begins dismissal, and spawn
		 * validation rejects values above 200.
		 */
		private int activeTicks;
		/**
		 * Remembered when dismissal begins, so finish applies the same cooldown choice when the
		 * dismissal animation ends.
		 */
		private boolean dismissalAppliesCooldown;
		/**
		 * Set once the wall is being removed. It makes finish and beginDismissal return at once on
		 * any later call.
		 */
		private boolean finishComplete;
		/**
		 * ZERO is used as an "unset" marker by identity (==), not by value. A center really at the
		 * origin, built as a new vector, therefore still counts as set.
		 */
		private Vector3d center = Vector3d.field_186680_a;
		/**
		 * The center before the last setWallCenter call, used for render interpolation.
		 */
		private Vector3d previousCenter = Vector3d.field_186680_a;
		/**
		 * On the server this is the live set. On clients it is rebuilt from the synced encoding
		 * when that encoding changes.
		 */
		private Set<UUID> capturedInsideUuids = new HashSet<UUID>();
		/** Last decoded synchronized encoding; the set is only rebuilt when it changes. */
		private String cachedCapturedInsideEncoding = "";
		/**
		 * Damage keys accepted during acceptedDamageTick. They are cleared whenever the game time
		 * moves on.
		 */
		private final Set<String> acceptedDamageKeys = new HashSet<String>();
		/**
		 * Starts at Long.MIN_VALUE so the first claim always resets the key set.
		 */
		private long acceptedDamageTick = Long.MIN_VALUE;
		/**
		 * Forty-eight shell parts, numbered 0 to 47. They are also the collision, damage and
		 * segment-blocking boxes.
		 */
		private final WoodLockingWallPartEntity[] wallParts =
				new WoodLockingWallPartEntity[48];

		public WoodLockingWallEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			// Spawn-packet construction goes through the normal constructor. All configured state
			// then arrives through readSpawnData.
			this(WOOD_LOCKING_WALL, world);
		}

		public WoodLockingWallEntity(EntityType<? extends WoodLockingWallEntity> type,
				World world) {
			super(type, world);
			this.field_70145_X = true;
			this.field_70158_ak = false;
			// The parts must exist before the id is assigned below, because the id override
			// renumbers every part.
			for (int i = 0; i < wallParts.length; i++) {
				wallParts[i] = new WoodLockingWallPartEntity(this, i);
			}
			// Reserve one id for the controller plus one per shell part.
			int firstId = field_213331_b.getAndAdd(wallParts.length + 1) + 1;
			// getAndAdd returns the old counter value. If the counter is at 100, it becomes 149
			// and firstId is 101: the controller takes 101 and the parts take 102 to 149.
			func_145769_d(firstId);
		}

		@Override
		public void func_145769_d(int entityId) {
			// Every later id assignment renumbers the parts to id+1 through id+48, so they stay
			// contiguous with the controller.
			super.func_145769_d(entityId);
			synchronizePartEntityIds(entityId);
		}

		/** Binds the wall to its server-side caster and places it at the caster's feet. */
		public void configure(ServerPlayerEntity owner, int slot, String requirementId) {
			// Configuration is server-only. A client-side or null owner throws before any field
			// changes.
			if (owner == null || owner.field_70170_p == null || owner.field_70170_p.field_72995_K) {
				throw new IllegalArgumentException("Wood Locking Wall requires a server player owner.");
			}
			if (!ShinobiBuildSystem.isValidSlot(slot)) {
				throw new IllegalArgumentException(
						"Wood Locking Wall received invalid combat slot " + slot + '.');
			}
			// Any other requirement id is refused with an IllegalStateException, not an
			// IllegalArgumentException.
			if (!"wood_locking_wall".equals(requirementId)) {
				throw new IllegalStateException(
						"Wood Locking Wall received requirement id " + requirementId + '.');
			}
			// These four fields are exactly what requireConfigured later checks.
			this.ownerUuid = owner.func_110124_au();
			this.ownerId = owner.func_145782_y();
			this.slot = slot;
			this.requirementId = requirementId;
			field_70180_af.func_187227_b(OWNER_ID, ownerId);
			// The seed is owner id × 149 + owner age × 17 + a random value from 0 to 8191. For id
			// 5 and age 100 that gives 745 + 1700 + r = 2445 + r.
			field_70180_af.func_187227_b(VISUAL_SEED,
					owner.func_145782_y() * 149 + owner.field_70173_aa * 17 + field_70146_Z.nextInt(8192));
			field_70180_af.func_187227_b(HEALTH, WOOD_LOCKING_WALL_MAX_HEALTH);
			field_70180_af.func_187227_b(CAST_YAW, MathHelper.func_76142_g(owner.field_70177_z));
			// State and phase are set before the center and the parts. Because the cast is not yet
			// committed, positionShellParts gives every part zero growth here.
			setStateAndPhase(STATE_BUILDING, 0);
			setWallCenter(owner.func_213303_ch());
			positionShellParts();
		}

		/** Starts the build once the cast has succeeded; may only happen once. */
		public void commitSuccessfulCast() {
			// Only a live, uncommitted wall on the server can commit. A second call, or any client
			// call, throws instead.
			if (!field_70170_p.field_72995_K && func_70089_S() && !isCastCommitted()) {
				// Throws if configure never ran, so an unbound wall cannot start building.
				requireConfigured("Wood Locking Wall cast commit");
				field_70180_af.func_187227_b(CAST_COMMITTED, true);
				// The parts are repositioned now that the cast is committed, so panel growth from
				// phase 0 applies.
				positionShellParts();
				// The commit sound plays 0.2 above the wall's floor center.
				field_70170_p.func_184148_a(null, center.field_72450_a, center.field_72448_b + 0.2D,
						center.field_72449_c, SoundEvents.field_187891_gV, SoundCategory.PLAYERS, 0.85F, 0.74F);
			} else {
				throw new IllegalStateException(
						"Wood Locking Wall cast can only be committed once on its server.");
			}
		}

		@Override
		protected void func_70088_a() {
			field_70180_af.func_187214_a(OWNER_ID, -1);
			field_70180_af.func_187214_a(VISUAL_SEED, 1);
			// The empty default matches the initial cachedCapturedInsideEncoding, so the first
			// read does not decode anything.
			field_70180_af.func_187214_a(CAPTURED_INSIDE_UUIDS, "");
			field_70180_af.func_187214_a(STATE, STATE_BUILDING);
			field_70180_af.func_187214_a(PHASE_TICKS, 0);
			field_70180_af.func_187214_a(HEALTH, WOOD_LOCKING_WALL_MAX_HEALTH);
			field_70180_af.func_187214_a(CENTER_X, 0.0F);
			field_70180_af.func_187214_a(CENTER_Y, 0.0F);
			field_70180_af.func_187214_a(CENTER_Z, 0.0F);
			field_70180_af.func_187214_a(CAST_YAW, 0.0F);
			field_70180_af.func_187214_a(CAST_COMMITTED, false);
		}

		@Override
		public void func_70071_h_() {
			// Keep the controller pinned to the wall center.
			synchronizeControllerPositionToCenter();
			// The controller is pinned to the center before the base update runs, and the two
			// fields below are reset after it, so changes made by the base update do not persist.
			super.func_70071_h_();
			this.field_70145_X = true;
			this.field_70143_R = 0.0F;
			// Parts are re-laid out on every call on both sides, before any early return.
			positionShellParts();
			// On the server, an uncommitted wall is discarded from its second update onward, with
			// no cooldown. On clients the call simply stops here.
			if (!isCastCommitted()) {
				if (!field_70170_p.field_72995_K && field_70173_aa > 0) {
					discardWithoutCastEffects();
				}
				return;
			}
			int state = getWallState();
			// Clients advance their own phase counter, capped at the phase total, so the building
			// and dismissing animations keep moving between server syncs. For example, a building
			// phase of 19 becomes 20 and then stays at 20.
			if (field_70170_p.field_72995_K) {
				if (state != STATE_ACTIVE) {
					int phaseTotal = state == STATE_BUILDING ? WOOD_LOCKING_WALL_BUILD_TICKS
							: WOOD_LOCKING_WALL_DISMISS_TICKS;
					field_70180_af.func_187227_b(PHASE_TICKS, Math.min(phaseTotal, getPhaseTicks() + 1));
					positionShellParts();
				}
				return;
			}

			// If the owner is offline, dead or in another world, the wall ends without a cooldown.
			ServerPlayerEntity owner = getOwnerPlayer();
			if (owner == null || !owner.func_70089_S() || owner.field_70170_p != field_70170_p) {
				finish(false);
				return;
			}

			// A wall already at zero health ends with a cooldown.
			if (getWallHealth() <= 0.0F) {
				finish(true);
				return;
			}

			// At ages 20, 40, 60 and so on, outside dismissal, 60 chakra is charged. The charge
			// applies during building as well as while active. A failed charge starts dismissal
			// with a cooldown.
			if (state != STATE_DISMISSING && field_70173_aa > 0 && field_70173_aa % 20 == 0
					&& !JutsuCombatService.spendModernChakraThrottled(
							owner, 60.0D, "wood locking wall upkeep")) {
				beginDismissal(true);
				return;
			}

			// Capture runs while the state is still building and before the switch to active with
			// phase 0, so occupants are chosen from the completed shell.
			if (state == STATE_BUILDING) {
				int nextPhase = getPhaseTicks() + 1;
				field_70180_af.func_187227_b(PHASE_TICKS, nextPhase);
				if (nextPhase >= WOOD_LOCKING_WALL_BUILD_TICKS) {
					captureInitialOccupants();
					setStateAndPhase(STATE_ACTIVE, 0);
				}
				positionShellParts();
				return;
			}
			// When the dismissal phase reaches 20, finish runs with the cooldown choice stored by
			// beginDismissal. Before that, the parts keep shrinking.
			if (state == STATE_DISMISSING) {
				int nextPhase = getPhaseTicks() + 1;
				field_70180_af.func_187227_b(PHASE_TICKS, nextPhase);
				if (nextPhase >= WOOD_LOCKING_WALL_DISMISS_TICKS) {
					finish(dismissalAppliesCooldown);
				} else {
					positionShellParts();
				}
				return;
			}

			// Boundary enforcement runs for activeTicks 0 through 199, that is 200 active updates.
			// The next update starts dismissal with a cooldown.
			if (activeTicks >= 200) {
				beginDismissal(true);
				return;
			}
			enforceClosedBoundary();
			activeTicks++;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			// No damage is taken on clients, before commit, during dismissal, at zero health, or
			// from a null source or a non-finite or non-positive amount.
			if (field_70170_p.field_72995_K || !isCastCommitted() || source == null
					|| !Float.isFinite(amount) || amount <= 0.0F
					|| getWallState() == STATE_DISMISSING || getWallHealth() <= 0.0F) {
				return false;
			}
			ServerPlayerEntity owner = getOwnerPlayer();
			// Legality depends on the owner, so a wall whose owner cannot be found takes no
			// damage.
			if (owner == null || !YamatoWoodLockingWallCastHelper.isWallDamageLegal(source, owner)) {
				return false;
			}
			float normalizedAmount =
					DurableJutsuBarrierDamageRules.normalizeOffensiveDamage(source, amount);
			if (!Float.isFinite(normalizedAmount) || normalizedAmount <= 0.0F) {
				return false;
			}
			// When the shared damage context refuses the claim, true is returned without lowering
			// health. The hit counts as absorbed but changes nothing.
			if (!DurableJutsuBarrierDamageContext.claim(this)) {
				return true;
			}
			// An identical hit already accepted in this game time is also absorbed with no health
			// loss.
			if (!claimDamage(source, normalizedAmount)) {
				return true;
			}
			float nextHealth =
					DurableJutsuBarrierDamageRules.remainingHealth(getWallHealth(), normalizedAmount);
			field_70180_af.func_187227_b(HEALTH, nextHealth);
			// The hit sound's pitch varies between 0.72 and 0.92.
			field_70170_p.func_184148_a(null, center.field_72450_a, center.field_72448_b + 1.0D, center.field_72449_c,
					SoundEvents.field_187889_gU, SoundCategory.PLAYERS, 0.75F,
					0.72F + field_70146_Z.nextFloat() * 0.20F);
			// A hit that empties health plays the break sound and ends the wall with a cooldown.
			if (nextHealth <= 0.0F) {
				field_70170_p.func_184148_a(null, center.field_72450_a, center.field_72448_b + 1.0D, center.field_72449_c,
						SoundEvents.field_187881_gQ, SoundCategory.PLAYERS, 0.9F, 0.76F);
				finish(true);
			}
			return true;
		}

		/** Damage through a shell part only counts while that part is solid. */
		public boolean attackEntityPartFrom(WoodLockingWallPartEntity part, DamageSource source,
				float amount) {
			// A part from another wall, or a part that is not solid at the moment, passes no
			// damage through.
			if (part == null || part.getParent() != this || !isPartCollisionEnabled(part.getPartIndex())) {
				return false;
			}
			return func_70097_a(source, amount);
		}

		/**
		 * Starts dismissal with a cooldown. Repeated calls are ignored by the guard in
		 * beginDismissal.
		 */
		public void requestDismiss() {
			if (!field_70170_p.field_72995_K && func_70089_S()) beginDismissal(true);
		}

		/**
		 * Skips the dismissal animation entirely. finish runs on the server only while the wall is
		 * alive.
		 */
		public void cancelImmediately(boolean applyCooldown) {
			if (!field_70170_p.field_72995_K && func_70089_S()) {
				finish(applyCooldown);
			}
		}

		/** Removes the wall at once, with cooldown, when an exclusive jutsu takes over. */
		public void cancelForExclusiveJutsu() {
			cancelImmediately(true);
		}

		/** Removes the wall without slot animation or cooldown. */
		public void discardWithoutCastEffects() {
			// finishComplete is set first, so finish never runs afterward and no slot animation or
			// cooldown is sent.
			if (!field_70170_p.field_72995_K && func_70089_S()) {
				finishComplete = true;
				clearOwnerAuthority();
				func_70106_y();
			}
		}

		public boolean isOwnedBy(Entity entity) {
			// Matching is by UUID, so it still works if the owner's entity id changes.
			return entity != null && ownerUuid != null && ownerUuid.equals(entity.func_110124_au());
		}

		/**
		 * The inset is passed straight to the geometry helper. Boundary enforcement uses 0.08 and
		 * the camera check uses 0.
		 */
		public boolean isPointInside(Vector3d point, double inset) {
			return WoodLockingWallGeometry.isInside(getWallCenterVec(), point,
					WOOD_LOCKING_WALL_RADIUS, WOOD_LOCKING_WALL_HEIGHT, inset);
		}

		public boolean isAuthorizedInsideOccupant(Entity entity) {
			// Captured UUIDs count as authorized only while the wall is active.
			return entity != null && getWallState() == STATE_ACTIVE
					&& getCapturedInsideUuids().contains(entity.func_110124_au());
		}

		/** Whether the entity gets the wall's interior floor as block collision. */
		public boolean providesVirtualFloorTo(Entity entity) {
			// Tailed beast raid entities and entities from other worlds never get the floor.
			boolean livingSameWorld = entity instanceof LivingEntity
					&& !(entity instanceof TailedBeastRaidEntity)
					&& entity.field_70170_p == field_70170_p;
			if (!livingSameWorld) return false;
			AxisAlignedBB bounds = entity.func_174813_aQ();
			double horizontalRadius = horizontalBoundingRadius(bounds);
			// The footprint test uses the entity's horizontal bounding radius, so a wide mob needs
			// more clearance from the shell than a player does.
			boolean withinFootprint = WoodLockingWallGeometry.isWithinInteriorFloorSupport(
					getWallCenterVec(), entity.func_213303_ch(), horizontalRadius,
					WOOD_LOCKING_WALL_RADIUS, WOOD_LOCKING_WALL_SHELL_THICKNESS,
					WOOD_LOCKING_WALL_MOVEMENT_CLEARANCE);
			boolean sideAuthorized = hasInsideMovementAuthority(entity);
			// The geometry helper receives every condition separately, including raw health rather
			// than a boolean, and combines them into the final answer.
			return WoodLockingWallGeometry.isVirtualFloorEligible(
					livingSameWorld, func_70089_S(), isCastCommitted(), getWallHealth(),
					getWallState() == STATE_ACTIVE, sideAuthorized, withinFootprint);
		}

		/**
		 * This is the shared gate for movement clipping and for hasInsideMovementAuthority. It is
		 * false in the building and dismissing states.
		 */
		public boolean providesMovementBoundaryTo(Entity entity) {
			// Only an intact, active wall bounds movement.
			if (!(entity instanceof LivingEntity)
					|| entity instanceof TailedBeastRaidEntity
					|| entity.field_70170_p != field_70170_p
					|| !func_70089_S() || !isCastCommitted() || getWallHealth() <= 0.0F
					|| getWallState() != STATE_ACTIVE) {
				return false;
			}
			return true;
		}

		public boolean hasInsideMovementAuthority(Entity entity) {
			// Inside authority requires both the movement gate above and membership in the synced
			// captured set.
			if (!providesMovementBoundaryTo(entity)) return false;
			return getCapturedInsideUuids().contains(entity.func_110124_au());
		}

		/** Capture test using the entity's current and previous centers. */
		private boolean capturesInsideMovementAuthority(LivingEntity entity) {
			if (entity instanceof TailedBeastRaidEntity) return false;
			// Compares both the current center and the previous center against the wall at capture
			// time.
			return WoodLockingWallGeometry.capturesInsideAuthority(getWallCenterVec(),
					entityCenter(entity), previousEntityCenter(entity),
					WOOD_LOCKING_WALL_RADIUS, WOOD_LOCKING_WALL_HEIGHT,
					0.22049999999999997D);
		}

		/** An active wall collides with the camera of a viewer whose eye is inside it. */
		public boolean providesThirdPersonCameraCollision(Entity rendererEntity,
				Vector3d authorizedEyePosition) {
			// The eye must be inside the wall with no inset, and the wall must be live, committed,
			// intact and active in the viewer's world.
			return rendererEntity != null && rendererEntity.field_70170_p == field_70170_p && authorizedEyePosition != null
					&& func_70089_S() && isCastCommitted() && getWallHealth() > 0.0F
					&& getWallState() == STATE_ACTIVE && isPointInside(authorizedEyePosition, 0.0D);
		}
		public boolean blocksSegment(Vector3d start, Vector3d end) {
			// A dismissing wall blocks nothing. A building wall blocks only with the panels that
			// have grown solid so far.
			if (!isCastCommitted() || start == null || end == null || getWallState() == STATE_DISMISSING) {
				return false;
			}
			for (int i = 0; i < wallParts.length; i++) {
				if (!isPartCollisionEnabled(i)) continue;
				AxisAlignedBB bounds = wallParts[i].func_174813_aQ();
				// Returns true on the first solid part that either contains the start point or is
				// crossed by the segment.
				if (bounds.func_72318_a(start) || bounds.func_216365_b(start, end).isPresent()) {
					return true;
				}
			}
			return false;
		}

		// -------------------- DurableJutsuBarrier --------------------

		@Override
		public boolean isDurableBarrierDamageActive() {
			// Barrier damage is accepted while the wall is live, committed, intact and in either
			// the building or the active state.
			return func_70089_S() && isCastCommitted() && getWallHealth() > 0.0F
					&& getWallState() != STATE_DISMISSING;
		}

		/** Wall footprint widened by half the shell, from the floor bottom to just above the top. */
		@Override
		public AxisAlignedBB getDurableBarrierSearchBounds() {
			// The horizontal extent is 4.746 + 0.315 + 1.0E-7 ≈ 5.061. The top is center Y + 5.628
			// + 0.315 + 1.0E-7 ≈ center Y + 5.943.
			Vector3d bottom = getWallCenterVec();
			double horizontal = WOOD_LOCKING_WALL_RADIUS + 0.315D + 1.0E-7D;
			double top = bottom.field_72448_b + WOOD_LOCKING_WALL_HEIGHT + 0.63D * 0.5D + 1.0E-7D;
			return new AxisAlignedBB(
					bottom.field_72450_a - horizontal, WoodLockingWallGeometry.floorBottomY(
							bottom, WOOD_LOCKING_WALL_SHELL_THICKNESS),
					bottom.field_72449_c - horizontal, bottom.field_72450_a + horizontal, top,
					bottom.field_72449_c + horizontal);
		}

		@Override
		public boolean intersectsDamageBeam(Vector3d start, Vector3d end,
				double startRadius, double endRadius) {
			// Each solid part box is tested against the tapered beam. The first hit ends the
			// search.
			if (!isDurableBarrierDamageActive()) return false;
			for (int i = 0; i < wallParts.length; i++) {
				if (!isPartCollisionEnabled(i)) continue;
				if (WoodLockingWallGeometry.taperedBeamIntersectsBounds(start, end,
						startRadius, endRadius, wallParts[i].func_174813_aQ())) return true;
			}
			return false;
		}

		@Override
		public boolean attackDurableBarrier(DamageSource source, float authoredDamage) {
			// Barrier hits go through the same damage path as direct hits, including the legality
			// and deduplication checks.
			return func_70097_a(source, authoredDamage);
		}

		// -------------------- Server/client helper queries --------------------

		public boolean isPartCollisionEnabled(int partIndex) {
			// Index 0 to 47 only. Nothing is solid before commit, after removal or at zero health.
			if (partIndex < 0 || partIndex >= wallParts.length || !isCastCommitted()
					|| !func_70089_S() || getWallHealth() <= 0.0F) {
				return false;
			}
			int state = getWallState();
			if (state == STATE_ACTIVE) return true;
			// While dismissing, 20 minus the phase is used as the construction tick, so panels
			// recede in the reverse order of growth. For example, dismissal phase 5 gives tick 15.
			int constructionTick = state == STATE_BUILDING ? getPhaseTicks()
					: WOOD_LOCKING_WALL_DISMISS_TICKS - getPhaseTicks();
			return WoodLockingWallGeometry.panelGrowthProgress(
					partIndex, constructionTick, 0.0F, WOOD_LOCKING_WALL_BUILD_TICKS) > 0.001F;
		}

		public int getWallState() { return field_70180_af.func_187225_a(STATE); }
		public int getPhaseTicks() { return field_70180_af.func_187225_a(PHASE_TICKS); }
		public float getConstructionProgress(float partialTicks) {
			int state = getWallState();
			if (state == STATE_ACTIVE) return 1.0F;
			// An active wall always reports full progress and ignores partialTicks.
			int phase = state == STATE_BUILDING ? getPhaseTicks()
					: WOOD_LOCKING_WALL_DISMISS_TICKS - getPhaseTicks();
			// While dismissing, partialTicks is negated so interpolation runs backward along the
			// build curve.
			return WoodLockingWallGeometry.constructionProgress(phase,
					state == STATE_BUILDING ? partialTicks : -partialTicks,
					WOOD_LOCKING_WALL_BUILD_TICKS);
		}
		public float getPanelGrowthProgress(int partIndex, float partialTicks) {
			int state = getWallState();
			if (state == STATE_ACTIVE) return 1.0F;
			int phase = state == STATE_BUILDING ? getPhaseTicks()
					: WOOD_LOCKING_WALL_DISMISS_TICKS - getPhaseTicks();
			// Uses the same mapping as isPartCollisionEnabled, but with partialTicks for smooth
			// rendering.
			return WoodLockingWallGeometry.panelGrowthProgress(partIndex, phase,
					state == STATE_BUILDING ? partialTicks : -partialTicks,
					WOOD_LOCKING_WALL_BUILD_TICKS);
		}
		public float getWallHealth() { return field_70180_af.func_187225_a(HEALTH); }
		public int getVisualSeed() { return field_70180_af.func_187225_a(VISUAL_SEED); }
		public float getCastYaw() { return field_70180_af.func_187225_a(CAST_YAW); }
		public double getCastYawRadians() { return Math.toRadians(getCastYaw()); }
		public boolean isCastCommitted() { return field_70180_af.func_187225_a(CAST_COMMITTED); }
		public Vector3d getWallCenterVec() {
			// The local double center wins once set. Only an unset center falls back to the synced
			// floats.
			if (center != null && center != Vector3d.field_186680_a) return center;
			return new Vector3d(field_70180_af.func_187225_a(CENTER_X), field_70180_af.func_187225_a(CENTER_Y),
					field_70180_af.func_187225_a(CENTER_Z));
		}
		public Vector3d getRenderWallCenterVec(float partialTicks) {
			Vector3d current = getWallCenterVec();
			// With no previous center, or with partialTicks of 0 or less, the current center is
			// returned. Otherwise it is previous + (current − previous) × clamp(partialTicks, 0,
			// 1). For example, a previous x of 10, a current x of 12 and partialTicks 0.25 give
			// 10.5.
			if (previousCenter == null || previousCenter == Vector3d.field_186680_a || partialTicks <= 0.0F) {
				return current;
			}
			return previousCenter.func_178787_e(current.func_178788_d(previousCenter)
					.func_186678_a(MathHelper.func_76131_a(partialTicks, 0.0F, 1.0F)));
		}
		public UUID getOwnerUuid() { return ownerUuid; }
		public ServerPlayerEntity getOwnerPlayer() {
			// Returns null on clients and for an unconfigured wall. The owner is looked up among
			// online players by UUID, so an offline owner makes the next server update finish the
			// wall.
			if (ownerUuid == null || !(field_70170_p instanceof ServerWorld)) return null;
			return ((ServerWorld) field_70170_p).func_73046_m().func_184103_al().func_177451_a(ownerUuid);
		}

		@Override
		public ElementalJutsuEntity.Element getJutsuElement() {
			// The wall reports no element.
			return ElementalJutsuEntity.Element.NONE;
		}

		@Override
		public UUID getJutsuOwnerUuid() { return ownerUuid; }

		/** Dispelling has no effect on this wall. */
		@Override
		public void dispelJutsu(Entity source) { }

		// -------------------- Entity flags and data --------------------

		@Override public boolean func_70067_L() { return false; }
		@Override public boolean func_70104_M() { return false; }
		/**
		 * getParts returns the internal array itself, so callers see the same part objects that
		 * positionShellParts moves.
		 */
		@Override
		public boolean isMultipartEntity() { return true; }

		@Override
		public PartEntity<?>[] getParts() { return wallParts; }

		@Override
		public IPacket<?> func_213297_N() {
			// The controller is placed at the center before the spawn packet is built, so the
			// packet carries the wall's position.
			synchronizeControllerPositionToCenter();
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Throws for an unconfigured wall. The write order must match readSpawnData field for
			// field.
			requireConfigured("Wood Locking Wall spawn data");
			buffer.func_150787_b(ownerId);
			buffer.func_179252_a(ownerUuid);
			buffer.func_150787_b(slot);
			buffer.func_211400_a(requirementId, REQUIREMENT_ID_PACKET_MAX_LENGTH);
			buffer.func_150787_b(getVisualSeed());
			buffer.writeFloat(getWallHealth());
			// The captured encoding may be up to Short.MAX_VALUE characters. The reader uses the
			// same bound.
			buffer.func_211400_a(getCapturedInsideEncoding(), Short.MAX_VALUE);
			buffer.func_150787_b(getWallState());
			buffer.func_150787_b(getPhaseTicks());
			// activeTicks is sent so clients hold the server's count. Only the server advances it.
			buffer.func_150787_b(activeTicks);
			buffer.writeBoolean(isCastCommitted());
			buffer.writeFloat(getCastYaw());
			Vector3d c = getWallCenterVec();
			buffer.writeDouble(c.field_72450_a);
			buffer.writeDouble(c.field_72448_b);
			buffer.writeDouble(c.field_72449_c);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Reads happen in exactly the order writeSpawnData wrote them.
			int readOwnerId = buffer.func_150792_a();
			UUID readOwnerUuid = buffer.func_179253_g();
			int readSlot = buffer.func_150792_a();
			String readRequirementId =
					buffer.func_150789_c(REQUIREMENT_ID_PACKET_MAX_LENGTH);
			int readSeed = buffer.func_150792_a();
			float readHealth = buffer.readFloat();
			String readCapturedInside = buffer.func_150789_c(Short.MAX_VALUE);
			int readState = buffer.func_150792_a();
			int readPhase = buffer.func_150792_a();
			int readActiveTicks = buffer.func_150792_a();
			boolean readCastCommitted = buffer.readBoolean();
			float readCastYaw = buffer.readFloat();
			Vector3d readCenter = new Vector3d(buffer.readDouble(), buffer.readDouble(),
					buffer.readDouble());
			// Leftover bytes in the buffer are rejected before anything else is done with the
			// data.
			StrictPacketValidator.requireNoTrailingBytes(buffer,
					"Wood Locking Wall spawn data");
			// Every value is validated before any field is assigned, so a bad packet throws and
			// leaves the entity at its defaults.
			validateSpawnData(readOwnerId, readOwnerUuid, readSlot, readRequirementId,
					readHealth, readState, readPhase, readActiveTicks, readCastYaw,
					readCenter, readCapturedInside);

			ownerId = readOwnerId;
			ownerUuid = readOwnerUuid;
			slot = readSlot;
			requirementId = readRequirementId;
			activeTicks = readActiveTicks;
			field_70180_af.func_187227_b(OWNER_ID, readOwnerId);
			field_70180_af.func_187227_b(VISUAL_SEED, readSeed);
			field_70180_af.func_187227_b(HEALTH, readHealth);
			field_70180_af.func_187227_b(CAST_YAW, readCastYaw);
			field_70180_af.func_187227_b(CAST_COMMITTED, readCastCommitted);
			// The captured set is applied before the state, so the data never shows an active
			// state without its occupants.
			applyCapturedInsideEncoding(readCapturedInside);
			setStateAndPhase(readState, readPhase);
			setWallCenter(readCenter);
			// The parts are laid out from the received state, phase and center.
			positionShellParts();
		}

		/**
		 * The data read and write overrides are empty, so the wall stores nothing in NBT.
		 */
		@Override protected void func_70037_a(CompoundNBT compound) { }
		@Override protected void func_213281_b(CompoundNBT compound) { }
		@Override public boolean func_184198_c(CompoundNBT nbt) { return false; }

		public AxisAlignedBB getAreaControlBounds() {
			// The wall bounds are grown by 1.5 blocks on every side, the same area
			// enforceClosedBoundary scans.
			return getWallBounds().func_186662_g(1.5D);
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			return getAreaControlBounds();
		}

		@Override
		public boolean func_70112_a(double distance) { return distance < 160.0D * 160.0D; }

		@Override
		public void func_70106_y() {
			// Captured and owner authority are both released before the base removal runs.
			clearCapturedInsideAuthority();
			clearOwnerAuthority();
			super.func_70106_y();
		}

		@Override
		public void onRemovedFromWorld() {
			// Both authorities are cleared again on world removal, so a wall removed by another
			// path also releases them.
			clearOwnerAuthority();
			clearCapturedInsideAuthority();
			super.onRemovedFromWorld();
		}

		// -------------------- Server lifecycle helpers --------------------

		private void beginDismissal(boolean applyCooldown) {
			// A wall already dismissing or finished ignores further dismissal requests.
			if (getWallState() == STATE_DISMISSING || finishComplete) return;
			int priorState = getWallState();
			// A building wall's progress is mapped to a matching dismissal phase. An active wall
			// starts dismissal at phase 0.
			int dismissalPhase = priorState == STATE_BUILDING
					? WoodLockingWallGeometry.dismissalPhaseForBuildProgress(
							getPhaseTicks(), WOOD_LOCKING_WALL_BUILD_TICKS,
							WOOD_LOCKING_WALL_DISMISS_TICKS)
					: 0;
			// The cooldown choice is stored before any early finish, and occupants lose inside
			// authority at once.
			dismissalAppliesCooldown = applyCooldown;
			clearCapturedInsideAuthority();
			// If the mapped phase is already at or past 20, the wall finishes at once with no
			// dismissal phase.
			if (dismissalPhase >= WOOD_LOCKING_WALL_DISMISS_TICKS) {
				finish(applyCooldown);
				return;
			}
			setStateAndPhase(STATE_DISMISSING, dismissalPhase);
			positionShellParts();
			// The dismissal sound plays 0.2 above the floor center, on the server only.
			field_70170_p.func_184148_a(null, center.field_72450_a, center.field_72448_b + 0.2D, center.field_72449_c,
					SoundEvents.field_187873_gM, SoundCategory.PLAYERS, 0.65F, 0.68F);
		}

		private void finish(boolean applyCooldown) {
			// Runs once and only on the server.
			if (finishComplete || field_70170_p.field_72995_K) return;
			finishComplete = true;
			ServerPlayerEntity owner = getOwnerPlayer();
			if (owner != null) {
				// The owner's slot gets animation 2 in every case. The 800 value goes to
				// finishModernChannel only when a cooldown applies.
				IceeMenuNetwork.sendCombatSlotAnimation(owner, slot, 2);
				if (applyCooldown) {
					JutsuCombatService.finishModernChannel(owner, requirementId, slot, 800);
				}
			}
			// The owner's authority is cleared before removal. func_70106_y clears it again along
			// with the captured set.
			clearOwnerAuthority();
			func_70106_y();
		}

		private void captureInitialOccupants() {
			// Candidates are live entities in the wall bounds that pass the capture test. Tailed
			// beast raid entities are excluded.
			List<LivingEntity> occupants = field_70170_p.func_175647_a(LivingEntity.class,
					getWallBounds(), target -> target != null && target.func_70089_S()
							&& capturesInsideMovementAuthority(target));
			Set<UUID> qualifyingUuids = new HashSet<UUID>();
			for (LivingEntity occupant : occupants) {
				AxisAlignedBB bounds = occupant.func_174813_aQ();
				Vector3d feet = occupant.func_213303_ch();
				double radius = horizontalBoundingRadius(bounds);
				// Entities whose feet are not over the interior floor support are skipped.
				if (!WoodLockingWallGeometry.isWithinInteriorFloorSupport(
						getWallCenterVec(), feet, radius, WOOD_LOCKING_WALL_RADIUS,
						WOOD_LOCKING_WALL_SHELL_THICKNESS,
						WOOD_LOCKING_WALL_MOVEMENT_CLEARANCE)) {
					continue;
				}
				Vector3d settled = WoodLockingWallGeometry.settleInteriorFloorActivation(
						getWallCenterVec(), feet, radius, WOOD_LOCKING_WALL_RADIUS,
						WOOD_LOCKING_WALL_SHELL_THICKNESS,
						WOOD_LOCKING_WALL_MOVEMENT_CLEARANCE);
				// Entities whose settled feet would end up more than 1.0E-7 below the floor
				// surface are not captured.
				if (settled.field_72448_b < WoodLockingWallGeometry.floorSurfaceY(getWallCenterVec()) - 1.0E-7D) {
					continue;
				}
				qualifyingUuids.add(occupant.func_110124_au());
			}
			// The snapshot helper builds the final set from the qualifying UUIDs and the owner's
			// UUID. Only entities in that result are settled below.
			capturedInsideUuids = new HashSet<UUID>(WoodLockingWallAuthoritySnapshot.bounded(
					qualifyingUuids, ownerUuid));
			for (LivingEntity occupant : occupants) {
				if (capturedInsideUuids.contains(occupant.func_110124_au())) {
					settleCapturedOccupantOnActivation(occupant);
				}
			}
			// The captured set is published once, after all settling is done.
			publishCapturedInsideAuthority();
		}

		/** Places a captured occupant on the interior floor when the wall becomes active. */
		private void settleCapturedOccupantOnActivation(LivingEntity target) {
			if (target instanceof TailedBeastRaidEntity) return;
			AxisAlignedBB bounds = target.func_174813_aQ();
			Vector3d feet = target.func_213303_ch();
			Vector3d settled = WoodLockingWallGeometry.settleInteriorFloorActivation(
					getWallCenterVec(), feet, horizontalBoundingRadius(bounds),
					WOOD_LOCKING_WALL_RADIUS, WOOD_LOCKING_WALL_SHELL_THICKNESS,
					WOOD_LOCKING_WALL_MOVEMENT_CLEARANCE);
			// Nothing is moved when the settled position equals the current feet.
			if (settled.equals(feet)) return;
			setBoundaryPosition(target, settled.field_72450_a, settled.field_72448_b, settled.field_72449_c);
			Vector3d motion = target.func_213322_ci();
			// Only falling motion is cancelled; horizontal motion is kept.
			if (motion.field_72448_b < 0.0D) {
				target.func_213293_j(motion.field_72450_a, 0.0D, motion.field_72449_c);
				target.field_70133_I = true;
			}
			target.field_70143_R = 0.0F;
			((EntityOnGroundAccessor) target).iceeramen$setOnGround(true);
		}

		private void enforceClosedBoundary() {
			// The scan reaches 1.5 blocks beyond the wall bounds, so entities right at the shell
			// are also handled.
			AxisAlignedBB scan = getWallBounds().func_186662_g(1.5D);
			List<LivingEntity> nearby = field_70170_p.func_175647_a(LivingEntity.class, scan,
					candidate -> candidate != null && !(candidate instanceof TailedBeastRaidEntity)
							&& candidate.func_70089_S());
			Set<UUID> present = new HashSet<UUID>();
			for (LivingEntity target : nearby) {
				UUID entityUuid = target.func_110124_au();
				present.add(entityUuid);
				Vector3d current = entityCenter(target);
				Vector3d previous = previousEntityCenter(target);
				// Captured entities are clamped inside.
				if (capturedInsideUuids.contains(entityUuid)) {
					clampInside(target);
				} else if (isPointInside(current, 0.08D)) {
					if (!isPointInside(previous, 0.08D)) {
						restorePreviousOutsidePosition(target);
					} else {
						ejectUnauthorizedOccupant(target);
					}
				}
			}
			// Captured entities that were not found in the scan, for example beyond the 1.5
			// margin, are clamped back.
			boolean membershipChanged = false;
			Iterator<UUID> iterator = capturedInsideUuids.iterator();
			while (iterator.hasNext()) {
				UUID entityUuid = iterator.next();
				// Each member is looked up by UUID in the server world. Members that are dead,
				// unloaded or no longer valid living entities are dropped.
				Entity entity = ((ServerWorld) field_70170_p).func_217461_a(entityUuid);
				if (entity instanceof LivingEntity && !(entity instanceof TailedBeastRaidEntity)
						&& entity.func_70089_S()) {
					if (!present.contains(entityUuid)) {
						clampInside((LivingEntity) entity);
					}
				} else {
					iterator.remove();
					membershipChanged = true;
				}
			}
			// The encoding is republished only when members were removed.
			if (membershipChanged) publishCapturedInsideAuthority();
		}

		private void clampInside(LivingEntity target) {
			if (target instanceof TailedBeastRaidEntity) return;
			Vector3d wallCenter = getWallCenterVec();
			AxisAlignedBB targetBounds = target.func_174813_aQ();
			double entityRadius = horizontalBoundingRadius(targetBounds);
			double entityHeight = Math.max(0.1D, targetBounds.func_216360_c());
			Vector3d feet = target.func_213303_ch();
			// An entity already inside the movement interior is not touched.
			if (WoodLockingWallGeometry.isEntityInsideMovementInterior(wallCenter, feet,
					entityRadius, entityHeight, WOOD_LOCKING_WALL_RADIUS,
					WOOD_LOCKING_WALL_HEIGHT, WOOD_LOCKING_WALL_SHELL_THICKNESS,
					WOOD_LOCKING_WALL_MOVEMENT_CLEARANCE)) {
				return;
			}
			Vector3d corrected = WoodLockingWallGeometry.projectEntityFeetInside(wallCenter, feet,
					entityRadius, entityHeight, WOOD_LOCKING_WALL_RADIUS,
					WOOD_LOCKING_WALL_HEIGHT, WOOD_LOCKING_WALL_SHELL_THICKNESS,
					WOOD_LOCKING_WALL_MOVEMENT_CLEARANCE);
			Vector3d correction = corrected.func_178788_d(feet);
			// Corrections whose squared length is at most 1.0E-12 are ignored.
			if (correction.func_189985_c() <= 1.0E-12D) return;
			setBoundaryPosition(target, corrected.field_72450_a, corrected.field_72448_b, corrected.field_72449_c);
			Vector3d motion = target.func_213322_ci();
			Vector3d inward = correction.func_72432_b();
			// Cancels only the outward part of the velocity. For example, motion (0.3, 0, 0) with
			// inward (−1, 0, 0) gives a dot product of −0.3, so outwardSpeed is 0.3, and adding
			// (−0.3, 0, 0) stops it.
			double outwardSpeed = -motion.func_72430_b(inward);
			if (outwardSpeed > 0.0D) {
				motion = motion.func_178787_e(inward.func_186678_a(outwardSpeed));
				target.func_213317_d(motion);
				target.field_70133_I = true;
			}
		}

		private void restorePreviousOutsidePosition(LivingEntity target) {
			if (target instanceof TailedBeastRaidEntity) return;
			// Reads the same previous-position fields that previousEntityCenter uses. Non-finite
			// values leave the entity where it is.
			double x = target.field_70142_S;
			double y = target.field_70137_T;
			double z = target.field_70136_U;
			if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) return;
			setBoundaryPosition(target, x, y, z);
			target.func_213317_d(Vector3d.field_186680_a);
			target.field_70133_I = true;
		}

		/**
		 * Moves an unauthorized occupant to a collision-free spot just outside the shell,
		 * trying angles around its current bearing and a few heights.
		 */
		private void ejectUnauthorizedOccupant(LivingEntity target) {
			if (target instanceof TailedBeastRaidEntity) return;
			Vector3d wallCenter = getWallCenterVec();
			// The base angle points from the wall center toward the entity.
			double dx = target.func_226277_ct_() - wallCenter.field_72450_a;
			double dz = target.func_226281_cx_() - wallCenter.field_72449_c;
			double horizontal = Math.sqrt(dx * dx + dz * dz);
			// An entity within 1.0E-5 of the center axis gets the cast yaw plus (id & 15) × π/8,
			// so stacked entities spread over 16 directions.
			double baseAngle = horizontal > 1.0E-5D ? Math.atan2(dz, dx)
					: getCastYawRadians() + (target.func_145782_y() & 0xF) * Math.PI / 8.0D;
			AxisAlignedBB original = target.func_174813_aQ();
			// A 0.6-wide entity has a half extent of 0.3, giving an exterior radius of 4.746 +
			// 0.63 + 0.3 + 0.30 = 5.976.
			double footprintHalfExtent = Math.max(0.25D,
					Math.max(original.func_216364_b(), original.func_216362_d()) * 0.5D);
			double exteriorRadius = WOOD_LOCKING_WALL_RADIUS + WOOD_LOCKING_WALL_SHELL_THICKNESS
					+ footprintHalfExtent + 0.30D;
			// At each angle, heights are tried in this order: level, up 1, down 1, up 2, then up
			// 3.
			double[] verticalOffsets = { 0.0D, 1.0D, -1.0D, 2.0D, 3.0D };
			for (int attempt = 0; attempt < 16; attempt++) {
				// The step sequence is 0, +1, −1, +2, −2 and so on up to +8. At π/8 each, the 16
				// attempts cover every direction from −157.5° to +180°, nearest first.
				int signedStep = attempt == 0 ? 0 : ((attempt + 1) / 2) * (attempt % 2 == 0 ? -1 : 1);
				double angle = baseAngle + signedStep * Math.PI / 8.0D;
				double candidateX = wallCenter.field_72450_a + Math.cos(angle) * exteriorRadius;
				double candidateZ = wallCenter.field_72449_c + Math.sin(angle) * exteriorRadius;
				for (double verticalOffset : verticalOffsets) {
					// The Y value is clamped between 1 and the world's height value minus the
					// entity height minus 1.
					double candidateY = MathHelper.func_151237_a(target.func_226278_cu_() + verticalOffset, 1.0D,
							(double) field_70170_p.func_217301_I() - target.func_213302_cg() - 1.0D);
					AxisAlignedBB moved = original.func_72317_d(candidateX - target.func_226277_ct_(),
							candidateY - target.func_226278_cu_(), candidateZ - target.func_226281_cx_());
					BlockPos airProbe = new BlockPos(candidateX, candidateY, candidateZ);
					// A spot is taken only if it is inside the world border and in a loaded block,
					// and the moved box collides with nothing.
					if (field_70170_p.func_175723_af().func_177746_a(airProbe)
							&& field_70170_p.func_175667_e(airProbe)
							&& field_70170_p.func_226665_a__(target, moved)) {
						setBoundaryPosition(target, candidateX, candidateY, candidateZ);
						target.func_213317_d(Vector3d.field_186680_a);
						target.field_70133_I = true;
						return;
					}
				}
			}
			// No free spot found: leave the entity where it is and stop it.
			target.func_213317_d(Vector3d.field_186680_a);
			target.field_70133_I = true;
		}

		private static void setBoundaryPosition(LivingEntity target, double x, double y, double z) {
			// Players are repositioned through their connection handler with their current view
			// angles. Other entities have their position set directly.
			if (target instanceof ServerPlayerEntity) {
				ServerPlayerEntity player = (ServerPlayerEntity) target;
				player.field_71135_a.func_147364_a(x, y, z, player.field_70177_z, player.field_70125_A);
			} else {
				target.func_70107_b(x, y, z);
			}
		}

		private boolean claimDamage(DamageSource source, float amount) {
			// Deduplication only covers a single game time. The first claim in a new time clears
			// the old keys.
			long gameTime = field_70170_p.func_82737_E();
			if (gameTime != acceptedDamageTick) {
				acceptedDamageTick = gameTime;
				acceptedDamageKeys.clear();
			}
			Entity immediate = source.func_76364_f();
			Entity trueSource = source.func_76346_g();
			// The direct entity is preferred, then the true source. If both are missing, the
			// mission helper is asked for a responsible attacker.
			int sourceId = immediate != null ? immediate.func_145782_y()
					: trueSource != null ? trueSource.func_145782_y() : 0;
			if (sourceId == 0) {
				Entity responsible = VillageMissionRuntimeEvents.resolveDamageAttacker(
						source, getOwnerPlayer());
				sourceId = responsible == null ? 0 : responsible.func_145782_y();
			}
			int contextId = ShinobiDamageFeedbackAttribution.getCurrentDamageContextIdentity(
					source, getOwnerPlayer());
			// The key joins damage type, source id, context id and the exact float bits. Amount
			// 10.0F gives bits 1092616192, so an identical hit in the same game time is refused.
			String key = source.func_76355_l() + ':' + sourceId + ':' + contextId
					+ ':' + Float.floatToIntBits(amount);
			return acceptedDamageKeys.add(key);
		}

		private void positionShellParts() {
			for (int i = 0; i < wallParts.length; i++) {
				// Before commit every part has zero growth. After commit, growth is evaluated with
				// no partial tick.
				float growth = isCastCommitted() ? getPanelGrowthProgress(i, 0.0F) : 0.0F;
				AxisAlignedBB bounds = WoodLockingWallGeometry.createPartBounds(
						getWallCenterVec(), WOOD_LOCKING_WALL_RADIUS, WOOD_LOCKING_WALL_HEIGHT,
						WOOD_LOCKING_WALL_SHELL_THICKNESS, getCastYawRadians(), i, growth);
				wallParts[i].setPartBounds(bounds);
			}
		}

		private void synchronizePartEntityIds(int parentEntityId) {
			// wallParts is null until field initializers run, so an id assignment before then does
			// nothing.
			if (wallParts == null) return;
			for (int i = 0; i < wallParts.length; i++) {
				// For parent id 101, the parts receive 102 through 149.
				wallParts[i].func_145769_d(parentEntityId + i + 1);
			}
		}

		private void setWallCenter(Vector3d nextCenter) {
			// Throws before anything changes if the center is null, non-finite or beyond ±3.0E7.
			requireFiniteCenter(nextCenter);
			Vector3d oldCenter = center;
			// On the first set, previousCenter equals the new center, so rendering does not
			// interpolate from the origin.
			previousCenter = oldCenter != null && oldCenter != Vector3d.field_186680_a
					? oldCenter : nextCenter;
			center = nextCenter;
			field_70180_af.func_187227_b(CENTER_X, (float) nextCenter.field_72450_a);
			field_70180_af.func_187227_b(CENTER_Y, (float) nextCenter.field_72448_b);
			field_70180_af.func_187227_b(CENTER_Z, (float) nextCenter.field_72449_c);
			// The controller entity follows every center change.
			synchronizeControllerPositionToCenter();
		}

		private void synchronizeControllerPositionToCenter() {
			Vector3d wallCenter = getWallCenterVec();
			func_70107_b(wallCenter.field_72450_a, wallCenter.field_72448_b, wallCenter.field_72449_c);
			// The controller box is 0.25 wide, centered on the wall, and rises 0.25 from the floor
			// center.
			func_174826_a(new AxisAlignedBB(wallCenter.field_72450_a - CONTROLLER_SIZE * 0.5D,
					wallCenter.field_72448_b, wallCenter.field_72449_c - CONTROLLER_SIZE * 0.5D,
					wallCenter.field_72450_a + CONTROLLER_SIZE * 0.5D,
					wallCenter.field_72448_b + CONTROLLER_SIZE, wallCenter.field_72449_c + CONTROLLER_SIZE * 0.5D));
		}

		private AxisAlignedBB getWallBounds() {
			Vector3d wallCenter = getWallCenterVec();
			// A square footprint of radius 4.746 around the center, running from center Y up
			// 5.628.
			return new AxisAlignedBB(
					wallCenter.field_72450_a - WOOD_LOCKING_WALL_RADIUS, wallCenter.field_72448_b,
					wallCenter.field_72449_c - WOOD_LOCKING_WALL_RADIUS,
					wallCenter.field_72450_a + WOOD_LOCKING_WALL_RADIUS, wallCenter.field_72448_b + WOOD_LOCKING_WALL_HEIGHT,
					wallCenter.field_72449_c + WOOD_LOCKING_WALL_RADIUS);
		}

		private void setStateAndPhase(int state, int phaseTicks) {
			// Validation comes first, so an invalid pair throws with nothing written.
			validateStateAndPhase(state, phaseTicks);
			field_70180_af.func_187227_b(STATE, state);
			field_70180_af.func_187227_b(PHASE_TICKS, phaseTicks);
		}

		private Set<UUID> getCapturedInsideUuids() {
			String synchronizedEncoding = field_70180_af.func_187225_a(CAPTURED_INSIDE_UUIDS);
			// The set is rebuilt only when the synced text differs from the last decoded text.
			// Publishing on the server updates the cache first, so its live set is not replaced.
			if (!synchronizedEncoding.equals(cachedCapturedInsideEncoding)) {
				capturedInsideUuids =
						new HashSet<UUID>(WoodLockingWallAuthoritySnapshot.decode(
								synchronizedEncoding));
				cachedCapturedInsideEncoding = synchronizedEncoding;
			}
			return capturedInsideUuids;
		}

		private String getCapturedInsideEncoding() {
			// Forces the cache to match the synced value before returning it.
			getCapturedInsideUuids();
			return cachedCapturedInsideEncoding;
		}

		private void publishCapturedInsideAuthority() {
			// The cache is updated before the data parameter, so the next read does not decode
			// again.
			String encoded = WoodLockingWallAuthoritySnapshot.encode(capturedInsideUuids);
			cachedCapturedInsideEncoding = encoded;
			field_70180_af.func_187227_b(CAPTURED_INSIDE_UUIDS, encoded);
		}

		private void applyCapturedInsideEncoding(String encoded) {
			// Used for spawn data that validateSpawnData has already decoded once.
			capturedInsideUuids = new HashSet<UUID>(
					WoodLockingWallAuthoritySnapshot.decode(encoded));
			cachedCapturedInsideEncoding = encoded;
			field_70180_af.func_187227_b(CAPTURED_INSIDE_UUIDS, encoded);
		}

		private void clearCapturedInsideAuthority() {
			// Resets the set, the cache and the synced text together so all three agree.
			capturedInsideUuids = new HashSet<UUID>();
			cachedCapturedInsideEncoding = "";
			field_70180_af.func_187227_b(CAPTURED_INSIDE_UUIDS, "");
		}

		private void clearOwnerAuthority() {
			// Owner bookkeeping is released only on the server.
			if (field_70170_p != null && !field_70170_p.field_72995_K) {
				YamatoWoodLockingWallCastHelper.clearWoodLockingWall(this);
			}
		}

		private void requireConfigured(String source) {
			if (ownerId <= 0 || ownerUuid == null || !ShinobiBuildSystem.isValidSlot(slot)
					|| !"wood_locking_wall".equals(requirementId)) {
				throw new IllegalStateException(source + " requires a configured Wood Locking Wall.");
			}
		}

		private static void validateSpawnData(int ownerId, UUID ownerUuid, int slot,
				String requirementId, float health, int state, int phaseTicks,
				int activeTicks, float castYaw, Vector3d center,
				String capturedInsideEncoding) {
			Set<UUID> capturedInside;
			try {
				// A decoding failure is rethrown as IllegalStateException, with the original as
				// its cause.
				capturedInside =
						WoodLockingWallAuthoritySnapshot.decode(capturedInsideEncoding);
			} catch (IllegalArgumentException invalidSnapshot) {
				throw new IllegalStateException(
						"Wood Locking Wall spawn authority is invalid.", invalidSnapshot);
			}
			// The owner, slot, requirement, health range, yaw range and activeTicks range are
			// checked here. Captured occupants are allowed only in the active state.
			if (ownerId <= 0 || ownerUuid == null || !ShinobiBuildSystem.isValidSlot(slot)
					|| !"wood_locking_wall".equals(requirementId)
					|| !Float.isFinite(health) || health < 0.0F
					|| health > WOOD_LOCKING_WALL_MAX_HEALTH
					|| !Float.isFinite(castYaw) || castYaw < -180.0F || castYaw > 180.0F
					|| activeTicks < 0 || activeTicks > 200
					|| (state != STATE_ACTIVE && !capturedInside.isEmpty())) {
				throw new IllegalStateException("Wood Locking Wall spawn data is invalid.");
			}
			validateStateAndPhase(state, phaseTicks);
			requireFiniteCenter(center);
		}

		private static void validateStateAndPhase(int state, int phaseTicks) {
			// The phase limit is 20 while building, 20 while dismissing and 0 while active. Any
			// other state fails the range test as well.
			int maximum = state == STATE_BUILDING ? WOOD_LOCKING_WALL_BUILD_TICKS
					: state == STATE_DISMISSING ? WOOD_LOCKING_WALL_DISMISS_TICKS : 0;
			if (state < STATE_BUILDING || state > STATE_DISMISSING || phaseTicks < 0
					|| phaseTicks > maximum) {
				throw new IllegalArgumentException("Wood Locking Wall state or phase is invalid.");
			}
		}

		private static void requireFiniteCenter(Vector3d center) {
			// Each axis must be finite and within ±3.0E7.
			if (center == null || !Double.isFinite(center.field_72450_a) || !Double.isFinite(center.field_72448_b)
					|| !Double.isFinite(center.field_72449_c)
					|| Math.abs(center.field_72450_a) > MAX_PACKET_COORDINATE
					|| Math.abs(center.field_72448_b) > MAX_PACKET_COORDINATE
					|| Math.abs(center.field_72449_c) > MAX_PACKET_COORDINATE) {
				throw new IllegalArgumentException(
						"Wood Locking Wall center must be finite and in world bounds.");
			}
		}

		private static Vector3d entityCenter(LivingEntity entity) {
			// The center is at the entity's horizontal position and half its height above its
			// feet.
			return new Vector3d(entity.func_226277_ct_(),
					entity.func_226278_cu_() + entity.func_213302_cg() * 0.5D, entity.func_226281_cx_());
		}

		private static Vector3d previousEntityCenter(LivingEntity entity) {
			// Uses the previous-position fields with the current height, so both centers compare
			// at the same body height.
			return new Vector3d(entity.field_70142_S,
					entity.field_70137_T + entity.func_213302_cg() * 0.5D, entity.field_70136_U);
		}
	}
}
