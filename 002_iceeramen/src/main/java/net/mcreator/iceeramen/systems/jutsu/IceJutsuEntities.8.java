package net.mcreator.iceeramen.systems.jutsu;
import java.util.UUID;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.systems.clanmissions.ClanMissionSystem;
import net.mcreator.iceeramen.systems.missions.ShinobiNpcFriendlyFireSystem;
import net.mcreator.iceeramen.systems.party.ShinobiPartyRelations;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.Direction;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.util.registry.Registry;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

@IceeramenModElements.ModElement.Tag
public class IceJutsuEntities extends IceeramenModElements.ModElement {

	/**
	 * Owner and target are each held three ways: a UUID that is saved and sent at spawn, an int id
	 * kept in synced data (-1 when unknown), and a cached entity reference. The UUID decides which
	 * entity counts; the id and cache only speed up finding it.
	 */
	public static class DemonicIceMirrorSpikeEntity extends Entity implements IEntityAdditionalSpawnData, ElementalJutsuEntity, KamuiRiftRelocatable {
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(DemonicIceMirrorSpikeEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(DemonicIceMirrorSpikeEntity.class, DataSerializers.field_187192_b);
		private UUID ownerUuid;
		private UUID targetUuid;
		private int ownerId = -1;
		private int targetId = -1;
		private LivingEntity cachedOwner;
		private LivingEntity cachedTarget;

		public DemonicIceMirrorSpikeEntity(EntityType<? extends DemonicIceMirrorSpikeEntity> type, World world) {
			super(type, world);
		}

		/**
		 * The cache is reused only while it still passes the liveness check, shares this entity's
		 * world and carries the saved owner UUID. Otherwise the owner is resolved again. On
		 * failure this returns null and leaves the stale cache, which the same checks reject next
		 * time.
		 */
		private LivingEntity getOwnerLiving() {
			if (cachedOwner != null && cachedOwner.func_70089_S() && cachedOwner.field_70170_p == field_70170_p
					&& ownerUuid != null && ownerUuid.equals(cachedOwner.func_110124_au())) {
				return cachedOwner;
			}
			LivingEntity owner = IceJutsuEntities.resolveOwnerLiving(field_70170_p, ownerId, ownerUuid);
			if (owner != null) {
				cachedOwner = owner;
				// Keep the synced id in step with the resolved owner
				if (ownerId != owner.func_145782_y()) {
					ownerId = owner.func_145782_y();
					field_70180_af.func_187227_b(OWNER_ID, ownerId);
				}
			}
			return owner;
		}

		/**
		 * Lookups run in order: cache, then synced id, then the server-side UUID lookup. The id
		 * result is accepted only if its UUID matches, so a reused id cannot pick up a different
		 * entity. Clients only ever reach the id path.
		 */
		private LivingEntity getTargetLiving() {
			if (targetUuid == null) {
				return null;
			}
			if (cachedTarget != null && cachedTarget.func_70089_S() && cachedTarget.field_70170_p == field_70170_p
					&& targetUuid.equals(cachedTarget.func_110124_au())) {
				return cachedTarget;
			}
			Entity byId = targetId < 0 ? null : field_70170_p.func_73045_a(targetId);
			if (byId instanceof LivingEntity && targetUuid.equals(byId.func_110124_au()) && byId.func_70089_S()) {
				cachedTarget = (LivingEntity) byId;
				return cachedTarget;
			}
			// A UUID lookup is only possible on the server. A found target's id is pushed into
			// synced data so clients can resolve it by id.
			if (!field_70170_p.field_72995_K && field_70170_p instanceof ServerWorld) {
				Entity byUuid = ((ServerWorld) field_70170_p).func_217461_a(targetUuid);
				if (byUuid instanceof LivingEntity && byUuid.func_70089_S()) {
					cachedTarget = (LivingEntity) byUuid;
					if (targetId != byUuid.func_145782_y()) {
						targetId = byUuid.func_145782_y();
						field_70180_af.func_187227_b(TARGET_ID, targetId);
					}
					return cachedTarget;
				}
			}
			return null;
		}

		@Override
		protected void func_70088_a() {
			// -1 means "no entity". readSpawnData accepts it alongside positive ids.
			field_70180_af.func_187214_a(OWNER_ID, -1);
			field_70180_af.func_187214_a(TARGET_ID, -1);
		}

		@Override
		protected void func_70037_a(CompoundNBT tag) {
			// Loading throws unless both "Owner" and "Target" are present, so a loaded mirror
			// always has both UUIDs. The ids stay -1 until resolution finds the entities again.
			ownerUuid = IceJutsuEntities.readRequiredSavedOwnerUuid(
					tag, "Demonic Ice Mirror entity");
			targetUuid = IceJutsuEntities.requireTargetUuid(
					IceJutsuEntities.readRequiredSavedTargetUuid(
							tag, "Demonic Ice Mirror entity"), "Demonic Ice Mirror entity");
		}

		@Override
		protected void func_213281_b(CompoundNBT tag) {
			// These key names must match readRequiredSavedOwnerUuid and
			// readRequiredSavedTargetUuid.
			if (ownerUuid != null) {
				tag.func_186854_a("Owner", ownerUuid);
			}
			if (targetUuid != null) {
				tag.func_186854_a("Target", targetUuid);
			}
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// The write order must match readSpawnData exactly: owner id, target id, then a flag
			// and UUID for owner and for target.
			buffer.writeInt(ownerId);
			buffer.writeInt(targetId);
			buffer.writeBoolean(ownerUuid != null);
			if (ownerUuid != null) {
				buffer.func_179252_a(ownerUuid);
			}
			buffer.writeBoolean(targetUuid != null);
			if (targetUuid != null) {
				buffer.func_179252_a(targetUuid);
			}
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// An id of 0 or below -1 throws. A missing UUID flag also throws, so a client never
			// builds a mirror without owner and target.
			ownerId = IceJutsuEntities.requireOptionalPositiveEntityId(
					buffer.readInt(), "Demonic Ice Mirror spawn data");
			targetId = IceJutsuEntities.requireOptionalPositiveEntityId(
					buffer.readInt(), "Demonic Ice Mirror spawn data");
			ownerUuid = IceJutsuEntities.readRequiredOwnerUuid(
					buffer, "Demonic Ice Mirror spawn data");
			targetUuid = IceJutsuEntities.readRequiredTargetUuid(
					buffer, "Demonic Ice Mirror spawn data");
			// The received ids go into synced data so the client-side lookups by id work at once.
			field_70180_af.func_187227_b(OWNER_ID, ownerId);
			field_70180_af.func_187227_b(TARGET_ID, targetId);
		}
	}

	/**
	 * Casts a 25-block ray from the eye against block colliders, ignoring fluids. A near-zero look
	 * vector falls back to a forward, slightly downward direction. Returns null when no floor or
	 * ceiling can be found.
	 */
	static SurfaceTarget resolveAimedSurface(LivingEntity owner) {
		if (owner == null || owner.field_70170_p == null) {
			return null;
		}
		Vector3d eye = owner.func_174824_e(1.0F);
		Vector3d fallbackLook = new Vector3d(0.0d, -0.16d, 1.0d);
		Vector3d direction = safeNormalize(owner.func_70040_Z(), fallbackLook);
		Vector3d end = eye.func_178787_e(direction.func_186678_a(25.0d));
		RayTraceContext context = new RayTraceContext(eye, end,
				RayTraceContext.BlockMode.COLLIDER,
				RayTraceContext.FluidMode.NONE, owner);
		BlockRayTraceResult rayTrace = owner.field_70170_p.func_217299_a(context);
		if (rayTrace != null && rayTrace.func_216346_c() == RayTraceResult.Type.BLOCK) {
			SurfaceTarget hitSurface = surfaceFromBlockHit(owner.field_70170_p, rayTrace);
			if (hitSurface != null) {
				return hitSurface;
			}
		}
		// With no usable face, the search starts at the hit point, or at the ray's end when
		// nothing was hit. It scans 4 blocks up and 12 down.
		Vector3d fallbackPoint = rayTrace != null && rayTrace.func_216346_c() == RayTraceResult.Type.BLOCK
				? rayTrace.func_216347_e() : end;
		Vector3d supportedFloor = snapToFloor(owner.field_70170_p, fallbackPoint, 4, 12);
		return supportedFloor == null ? null : new SurfaceTarget(supportedFloor, false);
	}

	/**
	 * A top face gives a floor at the top of the hit block. A bottom face gives a ceiling at the
	 * block's lower y with ceiling=true. Side faces, or faces without free space beyond them, snap
	 * to a floor within 3 up and 10 down.
	 */
	private static SurfaceTarget surfaceFromBlockHit(World world, BlockRayTraceResult rayTrace) {
		BlockPos pos = rayTrace.func_216350_a();
		Direction face = rayTrace.func_216354_b();
		Vector3d hitVec = rayTrace.func_216347_e();
		if (face == Direction.UP) {
			BlockPos above = pos.func_177984_a();
			if (isValidFloorSupport(world, pos, above)) {
				return new SurfaceTarget(new Vector3d(hitVec.field_72450_a, above.func_177956_o(), hitVec.field_72449_c), false);
			}
		} else if (face == Direction.DOWN) {
			BlockPos below = pos.func_177977_b();
			if (isValidCeilingSupport(world, pos, below)) {
				return new SurfaceTarget(new Vector3d(hitVec.field_72450_a, pos.func_177956_o(), hitVec.field_72449_c), true);
			}
		}
		Vector3d snappedFloor = snapToFloor(world, hitVec, 3, 10);
		return snappedFloor == null ? null : new SurfaceTarget(snappedFloor, false);
	}

	/**
	 * Scans from the top down and returns the first y whose block below is solid and whose own
	 * block is empty. x and z are kept unchanged. Each range is at least 1. For example, start y
	 * 64.7 with 4 up and 12 down checks y 68 through 52 (17 heights). A floor above the start
	 * therefore wins over one below it.
	 */
	static Vector3d snapToFloor(World world, Vector3d start, int upRange, int downRange) {
		if (world == null || start == null) {
			return null;
		}
		int baseX = MathHelper.func_76128_c(start.field_72450_a);
		int baseZ = MathHelper.func_76128_c(start.field_72449_c);
		int startY = MathHelper.func_76128_c(start.field_72448_b) + Math.max(1, upRange);
		int endY = MathHelper.func_76128_c(start.field_72448_b) - Math.max(1, downRange);
		for (int y = startY; y >= endY; --y) {
			BlockPos support = new BlockPos(baseX, y - 1, baseZ);
			BlockPos space = new BlockPos(baseX, y, baseZ);
			if (isValidFloorSupport(world, support, space)) {
				return new Vector3d(start.field_72450_a, y, start.field_72449_c);
			}
		}
		return null;
	}

	/**
	 * Both positions must pass the world check. The support must not be air and must have a
	 * non-empty collision shape, and the space must have an empty one.
	 */
	static boolean isValidFloorSupport(World world, BlockPos support, BlockPos space) {
		if (world == null || !world.func_175667_e(support) || !world.func_175667_e(space)
				|| world.func_175623_d(support)) {
			return false;
		}
		BlockState supportState = world.func_180495_p(support);
		BlockState spaceState = world.func_180495_p(space);
		return !supportState.func_196952_d(world, support).func_197766_b()
				&& spaceState.func_196952_d(world, space).func_197766_b();
	}

	private static boolean isValidCeilingSupport(World world, BlockPos ceilingBlock, BlockPos space) {
		if (world == null || !world.func_175667_e(ceilingBlock) || !world.func_175667_e(space)
				|| world.func_175623_d(ceilingBlock)) {
			return false;
		}
		BlockState ceilingState = world.func_180495_p(ceilingBlock);
		BlockState spaceState = world.func_180495_p(space);
		return !ceilingState.func_196952_d(world, ceilingBlock).func_197766_b()
				&& spaceState.func_196952_d(world, space).func_197766_b();
	}

	/**
	 * The owner may be null. The team, clan and village rules then get skipped, but the collision
	 * and NPC rules still run with a null owner. The village check notifies as a side effect, and
	 * the || chain reaches it only when the team check passes. Putting it earlier would notify for
	 * targets that are rejected anyway.
	 */
	static boolean isValidTarget(LivingEntity owner, LivingEntity target) {
		if (target == null || !target.func_70089_S() || target == owner) {
			return false;
		}
		if (JutsuCollisionRules.shouldSkipDirectTarget(owner, target)) {
			return false;
		}
		if (owner != null && !ClanMissionSystem.canAffect(owner, target)) {
			return false;
		}
		if (owner != null && owner.func_184191_r(target)
				|| owner != null
						&& ShinobiPartyRelations
								.shouldBlockVillagePvpProtectionAndNotify(owner, target)
				|| ShinobiNpcFriendlyFireSystem.shouldBlockNpcInteraction(owner, target)) {
			return false;
		}
		// Players pass only when the player-specific check at the end is false.
		return !(target instanceof PlayerEntity) || !((PlayerEntity) target).func_175149_v();
	}

	private static boolean isBoundaryCandidate(LivingEntity owner, LivingEntity target) {
		return isValidTarget(owner, target);
	}

	/**
	 * Caller mistakes throw IllegalArgumentException. Bad saved or synced data below throws
	 * IllegalStateException.
	 */
	static LivingEntity requireEntityOwner(LivingEntity owner, String jutsuName) {
		if (owner == null) {
			throw new IllegalArgumentException(jutsuName + " requires a jutsu owner.");
		}
		return owner;
	}

	static LivingEntity requireEntityTarget(LivingEntity target, String jutsuName) {
		if (target == null) {
			throw new IllegalArgumentException(jutsuName + " requires a jutsu target.");
		}
		return target;
	}

	static UUID requireOwnerUuid(UUID owner, String context) {
		if (owner == null) {
			throw new IllegalStateException(context + " is missing jutsu owner metadata.");
		}
		return owner;
	}

	static UUID readRequiredOwnerUuid(PacketBuffer buffer, String context) {
		if (!buffer.readBoolean()) {
			throw new IllegalStateException(context + " is missing jutsu owner metadata.");
		}
		return requireOwnerUuid(buffer.func_179253_g(), context);
	}

	static UUID readRequiredTargetUuid(PacketBuffer buffer, String context) {
		if (!buffer.readBoolean()) {
			throw new IllegalStateException(context + " is missing jutsu target metadata.");
		}
		return requireTargetUuid(buffer.func_179253_g(), context);
	}

	static UUID readRequiredSavedOwnerUuid(CompoundNBT tag, String context) {
		if (!tag.func_186855_b("Owner")) {
			throw new IllegalStateException(context + " is missing jutsu owner metadata.");
		}
		return tag.func_186857_a("Owner");
	}

	/**
	 * Only the two ice spike patch types are accepted. Any other type id throws instead of
	 * building the wrong entity.
	 */
	private static IceSpikePatchEntity createIceSpikePatchClient(FMLPlayMessages.SpawnEntity packet, World world) {
		EntityType<?> type = Registry.field_212629_r.func_148745_a(packet.getTypeId());
		if (type == ICE_SPIKE_PATCH || type == ICE_SPIKE_FALLING_PATCH) {
			return new IceSpikePatchEntity((EntityType<? extends IceSpikePatchEntity>) type, world);
		}
		throw new IllegalArgumentException("Ice Spike patch received an unexpected entity type id: "
				+ packet.getTypeId());
	}

	/**
	 * Returns null when the tag is null or the key is absent.
	 */
	static UUID readOptionalSavedOwnerUuid(CompoundNBT tag) {
		return tag != null && tag.func_186855_b("Owner") ? tag.func_186857_a("Owner") : null;
	}

	static UUID readOptionalSavedTargetUuid(CompoundNBT tag) {
		return tag != null && tag.func_186855_b("Target") ? tag.func_186857_a("Target") : null;
	}

	static UUID readRequiredSavedTargetUuid(CompoundNBT tag, String context) {
		if (!tag.func_186855_b("Target")) {
			throw new IllegalStateException(context + " is missing jutsu target metadata.");
		}
		return tag.func_186857_a("Target");
	}

	static int readRequiredSavedInt(CompoundNBT tag, String key, String context) {
		// NBT type 99 matches any numeric tag, so saves as int, short or byte all load.
		if (!tag.func_150297_b(key, 99)) {
			throw new IllegalStateException(context + " is missing numeric field " + key + ".");
		}
		return tag.func_74762_e(key);
	}

	static float readRequiredSavedFloat(CompoundNBT tag, String key, String context) {
		if (!tag.func_150297_b(key, 99)) {
			throw new IllegalStateException(context + " is missing numeric field " + key + ".");
		}
		// NaN and infinities are rejected, here and in readRequiredSavedDouble.
		float value = tag.func_74760_g(key);
		if (!Float.isFinite(value)) {
			throw new IllegalStateException(context + " has non-finite numeric field " + key + ".");
		}
		return value;
	}

	static double readRequiredSavedDouble(CompoundNBT tag, String key, String context) {
		if (!tag.func_150297_b(key, 99)) {
			throw new IllegalStateException(context + " is missing numeric field " + key + ".");
		}
		double value = tag.func_74769_h(key);
		if (!Double.isFinite(value)) {
			throw new IllegalStateException(context + " has non-finite numeric field " + key + ".");
		}
		return value;
	}

	static boolean readRequiredSavedBoolean(CompoundNBT tag, String key, String context) {
		if (!tag.func_150297_b(key, 1)) {
			throw new IllegalStateException(context + " is missing boolean field " + key + ".");
		}
		return tag.func_74767_n(key);
	}

	static String readRequiredSavedString(CompoundNBT tag, String key, String context) {
		if (!tag.func_150297_b(key, 8)) {
			throw new IllegalStateException(context + " is missing string field " + key + ".");
		}
		return tag.func_74779_i(key);
	}

	/**
	 * The prefix P reads keys PX, PY and PZ. Any missing key throws.
	 */
	static Vector3d readRequiredSavedVector(CompoundNBT tag, String prefix, String context) {
		return requireFiniteVector(new Vector3d(readRequiredSavedDouble(tag, prefix + "X", context),
				readRequiredSavedDouble(tag, prefix + "Y", context),
				readRequiredSavedDouble(tag, prefix + "Z", context)),
				context + " vector " + prefix);
	}

	/**
	 * True if even one axis is present. This lets a partly saved vector be told apart from an
	 * absent one.
	 */
	static boolean hasAnyVectorField(CompoundNBT tag, String prefix) {
		return tag.func_74764_b(prefix + "X") || tag.func_74764_b(prefix + "Y")
				|| tag.func_74764_b(prefix + "Z");
	}

	/**
	 * Accepts 0, unlike requireOptionalPositiveEntityId, which accepts only -1 or values of 1 and
	 * above.
	 */
	static int requireEntityId(int entityId, String context) {
		if (entityId < 0) {
			throw new IllegalStateException(context + " has invalid entity id " + entityId + ".");
		}
		return entityId;
	}

	static int requireOptionalPositiveEntityId(int entityId, String context) {
		if (entityId != -1 && entityId <= 0) {
			throw new IllegalStateException(context + " has invalid entity id " + entityId + ".");
		}
		return entityId;
	}

	/**
	 * Tiers 0 to 3 inclusive.
	 */
	static int requireKekkeiTier(int tier, String context) {
		if (tier < 0 || tier > 3) {
			throw new IllegalStateException(context + " has invalid Kekkei Jutsu upgrade tier " + tier + ".");
		}
		return tier;
	}

	static int requireNormalCombatSlot(int slot, String context) {
		// Slot 0 is accepted in addition to normal slots.
		if (slot != 0 && !ShinobiBuildSystem.isNormalSlot(slot)) {
			throw new IllegalStateException(context + " has invalid jutsu slot " + slot + ".");
		}
		return slot;
	}

	static int requireChannelHeldTicks(int heldTicks, String context) {
		if (heldTicks < 0 || heldTicks > 160) {
			throw new IllegalStateException(context + " has invalid held tick count " + heldTicks + ".");
		}
		return heldTicks;
	}

	static int requirePatchTicksSinceRefresh(int ticksSinceRefresh, String context) {
		if (ticksSinceRefresh < 0 || ticksSinceRefresh > 140) {
			throw new IllegalStateException(context + " has invalid refresh tick count " + ticksSinceRefresh + ".");
		}
		return ticksSinceRefresh;
	}

	static int readPatchTicksSinceRefresh(int ticksSinceRefresh, String context) {
		// A stored count one past the limit is clamped back to the limit
		if (ticksSinceRefresh == 141) {
			return 140;
		}
		return requirePatchTicksSinceRefresh(ticksSinceRefresh, context);
	}

	static int requirePatchVisualAge(int visualAge, String context) {
		if (visualAge < 0 || visualAge > 140) {
			throw new IllegalStateException(context + " has invalid visual age tick count " + visualAge + ".");
		}
		return visualAge;
	}

	static int readPatchVisualAge(int visualAge, String context) {
		// 141 becomes 140, as with refresh ticks. Any other value outside 0–140 throws.
		if (visualAge == 141) {
			return 140;
		}
		return requirePatchVisualAge(visualAge, context);
	}

	// Spreads contact scans over alternate ticks by entity id parity
	static boolean shouldScanStationaryContacts(int entityId, long gameTime) {
		// For example, id 6 scans at game time 10 but not 11, while id 7 does the opposite.
		return (entityId & 1) == ((int) gameTime & 1);
	}

	static int requireFallingTicks(int fallingTicks, String context) {
		if (fallingTicks < 0 || fallingTicks > 80) {
			throw new IllegalStateException(context + " has invalid falling tick count " + fallingTicks + ".");
		}
		return fallingTicks;
	}

	static int requireMirrorActiveTicks(int activeTicks, int maxLifetimeTicks, String context) {
		// The lifetime is validated first (1–200). Its error carries the " lifetime" context.
		if (activeTicks < 0 || activeTicks > requireMirrorLifetimeTicks(maxLifetimeTicks, context + " lifetime")) {
			throw new IllegalStateException(context + " has invalid active tick count " + activeTicks + ".");
		}
		return activeTicks;
	}

	static int requireMirrorLifetimeTicks(int maxLifetimeTicks, String context) {
		if (maxLifetimeTicks < 1 || maxLifetimeTicks > 200) {
			throw new IllegalStateException(context + " has invalid lifetime tick count " + maxLifetimeTicks + ".");
		}
		return maxLifetimeTicks;
	}

	/**
	 * The legacy range allows up to 600 ticks, three times the current limit.
	 */
	static int requireLegacyMirrorLifetimeTicks(int maxLifetimeTicks, String context) {
		if (maxLifetimeTicks < 1 || maxLifetimeTicks > 600) {
			throw new IllegalStateException(context + " has invalid legacy lifetime tick count " + maxLifetimeTicks + ".");
		}
		return maxLifetimeTicks;
	}

	static int requireLegacyMirrorActiveTicks(int activeTicks, int savedMaxLifetimeTicks, String context) {
		int lifetime = requireLegacyMirrorLifetimeTicks(savedMaxLifetimeTicks, context + " lifetime");
		if (activeTicks < 0 || activeTicks > lifetime) {
			throw new IllegalStateException(context + " has invalid legacy active tick count " + activeTicks + ".");
		}
		return activeTicks;
	}

	static int requireMirrorVolleyCursor(int volleyCursor, String context) {
		if (volleyCursor < 0 || volleyCursor > 1024) {
			throw new IllegalStateException(context + " has invalid volley cursor " + volleyCursor + ".");
		}
		return volleyCursor;
	}

	static float requireMirrorHealth(float mirrorHealth, String context) {
		if (!Float.isFinite(mirrorHealth) || mirrorHealth < 0.0f
				|| mirrorHealth > 80.0f) {
			throw new IllegalStateException(context + " has invalid mirror health " + mirrorHealth + ".");
		}
		return mirrorHealth;
	}

	static Vector3d requireFiniteVector(Vector3d vec, String context) {
		if (vec == null || !Double.isFinite(vec.field_72450_a)
				|| !Double.isFinite(vec.field_72448_b)
				|| !Double.isFinite(vec.field_72449_c)) {
			throw new IllegalStateException(context + " has non-finite vector data.");
		}
		return vec;
	}

	static Vector3d requireSpikeMotion(Vector3d motion, String context) {
		Vector3d vec = requireFiniteVector(motion, context);
		double speedSq = vec.func_189985_c();
		double maxSpeedSq = 1.15d * 1.15d;
		// The length must lie between 0.001 and 2.3, which is twice 1.15. This rejects a stalled
		// spike or one moving far too fast.
		if (speedSq < 1.0E-6d || speedSq > maxSpeedSq * 4.0d) {
			throw new IllegalStateException(context + " has invalid spike motion vector.");
		}
		return vec;
	}

	static SurfaceTarget requireSurfaceTarget(SurfaceTarget surface, String context) {
		if (surface == null) {
			throw new IllegalStateException(context + " is missing surface target metadata.");
		}
		requireFiniteVector(surface.center, context + " center");
		return surface;
	}

	/**
	 * On the server the UUID lookup comes first. An id lookup is used only when that entity's UUID
	 * equals ownerUuid, so a reused id returns null. A null world or negative id also gives null.
	 */
	static LivingEntity resolveOwnerLiving(World world, int ownerId, UUID ownerUuid) {
		if (ownerUuid == null) {
			return null;
		}
		if (world instanceof ServerWorld) {
			LivingEntity ownerByUuid = JutsuOwnerLifecycle.findLiveLivingOwner((ServerWorld) world, ownerUuid);
			if (ownerByUuid != null) {
				return ownerByUuid;
			}
		}
		Entity byId = world == null || ownerId < 0 ? null : world.func_73045_a(ownerId);
		UUID byIdUuid = byId == null ? null : byId.func_110124_au();
		if (!ownerUuid.equals(byIdUuid)) {
			return null;
		}
		return JutsuOwnerLifecycle.getLiveLivingOwner(world, byId);
	}

	static UUID requireTargetUuid(UUID targetUuid, String context) {
		if (targetUuid == null) {
			throw new IllegalStateException(context + " is missing jutsu target metadata.");
		}
		return targetUuid;
	}

	static Vector3d safeNormalize(Vector3d source, Vector3d fallback) {
		// A squared length under 1.0E-6 uses the normalized fallback, or +Z when the fallback is
		// null.
		if (source == null || source.func_189985_c() < 1.0E-6d) {
			return fallback == null ? new Vector3d(0.0d, 0.0d, 1.0d) : fallback.func_72432_b();
		}
		return source.func_72432_b();
	}

	private static double horizontalDistanceSq(Vector3d a, Vector3d b) {
		double dx = a.field_72450_a - b.field_72450_a;
		double dz = a.field_72449_c - b.field_72449_c;
		return dx * dx + dz * dz;
	}

	static final class SurfaceTarget {
		private final Vector3d center;
		private final boolean ceiling;

		private SurfaceTarget(Vector3d center, boolean ceiling) {
			// A null center becomes the zero vector. The ceiling flag marks a surface on the
			// underside of a block.
			this.center = center == null ? Vector3d.field_186680_a : center;
			this.ceiling = ceiling;
		}
	}
}
