/*
 * Lets players with an active chakra-control movement flag, and shinobi NPCs, stand and move on
 * the top face of water. Server player ticks zero field_70143_R while an entity rests on a water
 * surface. getVirtualWaterWalkCollisionShapes supplies thin solid slabs over surface water blocks
 * for collision queries. The NPC chase methods replace normal movement with a direct horizontal
 * push toward a target when water lies under or along the route. The player flag lives in
 * ShinobiProfile on the server and in a persistent-data mirror on the client; both read as true
 * when never set.
 */
package net.mcreator.iceeramen.systems.movement;

import java.util.stream.Stream;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.jutsu.CombatControlStatusSystem;
import net.mcreator.iceeramen.systems.progression.ProgressionSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiProfile;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.fluid.FluidState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.shapes.VoxelShapes;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber
public final class ChakraWaterWalkSystem {

	/**
	 * Public key under which ShinobiProfile stores the player's on/off movement flag; the toggle,
	 * migration and server reads all use it.
	 */
	public static final String CHAKRA_CONTROL_MOVEMENT_FLAG = "chakra_control";
	/**
	 * Height of each virtual slab below the water top, 1/16 of a block.
	 */
	private static final double SURFACE_THICKNESS = 0.0625D;
	/**
	 * Feet may sit up to 0.18 below a water top and still get a slab; deeper feet count as sunk,
	 * so the entity is not lifted back out.
	 */
	private static final double FEET_SURFACE_GRACE = 0.18D;
	/**
	 * Upward speed above this removes all slabs, so an entity rising from below passes through the
	 * surface instead of hitting it.
	 */
	private static final double UPWARD_PASS_THROUGH_SPEED = 0.15D;
	private static final double NPC_WATER_CHASE_MIN_DISTANCE = 1.35D;
	private static final double NPC_WATER_CHASE_MAX_DISTANCE = 48D;
	private static final double NPC_WATER_CHASE_ACCELERATION = 0.12D;
	private static final double NPC_WATER_CHASE_MAX_HORIZONTAL_SPEED = 0.34D;
	private static final double WATER_SURFACE_SCAN_BELOW = 0.85D;
	private static final double WATER_SURFACE_SCAN_ABOVE = 0.35D;
	/**
	 * Old boolean key read only by migrateLegacyChakraControl; TAG_BYTE is the NBT type id under
	 * which booleans are stored.
	 */
	private static final String LEGACY_CHAKRA_CONTROL_KEY = "ChakraControlActive";
	private static final int TAG_BYTE = 1;
	private static final String CLIENT_CHAKRA_CONTROL_MIRROR_KEY = "iceeramen_chakra_control_client_mirror";

	private ChakraWaterWalkSystem() {
	}

	public static void toggleChakraControl(ServerPlayerEntity player) {
		if (player == null)
			throw new IllegalArgumentException("Chakra Control requires a server player.");
		if (player.field_70170_p == null || player.field_70170_p.field_72995_K)
			throw new IllegalStateException("Chakra Control toggle must run on the server.");
		// The default of true passed here matches the client fallback in isChakraControlActive, so
		// both sides read the same value before the flag is first written.
		boolean currentlyActive = getServerChakraControlActive(player);
		// A full stun only blocks switching the flag on; switching it off is always allowed.
		if (!currentlyActive && CombatControlStatusSystem.isFullyStunned(player))
			return;
		boolean active = !currentlyActive;
		ShinobiProfile.setMovementFlag(player, CHAKRA_CONTROL_MOVEMENT_FLAG, active);
		// The sync runs after the write, so it carries the new value.
		ProgressionSystem.syncProfile(player, "Chakra Control toggle");
	}

	public static void migrateLegacyChakraControl(Entity owner, CompoundNBT playerVariablesNbt) {
		if (owner == null)
			throw new IllegalArgumentException("Chakra Control migration requires a player owner.");
		if (playerVariablesNbt == null)
			throw new IllegalArgumentException("Chakra Control migration requires player variable NBT.");
		// A missing key is a no-op, but a key of any non-byte type throws. The legacy key is left
		// in place, so each call with the same NBT writes the same value again.
		if (!playerVariablesNbt.func_74764_b(LEGACY_CHAKRA_CONTROL_KEY))
			return;
		if (!playerVariablesNbt.func_150297_b(LEGACY_CHAKRA_CONTROL_KEY, TAG_BYTE))
			throw new IllegalStateException("Legacy Chakra Control value must be boolean.");
		ShinobiProfile.setMovementFlag(owner, CHAKRA_CONTROL_MOVEMENT_FLAG, playerVariablesNbt.func_74767_n(LEGACY_CHAKRA_CONTROL_KEY));
	}

	public static boolean getServerChakraControlActive(Entity entity) {
		if (!(entity instanceof PlayerEntity))
			throw new IllegalArgumentException("Chakra Control state requires a player entity.");
		return ShinobiProfile.ensureMovementFlag(entity, CHAKRA_CONTROL_MOVEMENT_FLAG, true);
	}

	public static void updateClientChakraControlActive(Entity entity, boolean active) {
		if (!(entity instanceof PlayerEntity))
			throw new IllegalArgumentException("Chakra Control client mirror requires a player entity.");
		// Client-side copy only, set by whatever receives the synced profile;
		// isChakraControlActive reads it only when the world's field_72995_K flag is set.
		entity.getPersistentData().func_74757_a(CLIENT_CHAKRA_CONTROL_MIRROR_KEY, active);
	}

	public static boolean isChakraControlActive(PlayerEntity player) {
		if (player == null || player.field_70170_p == null)
			throw new IllegalArgumentException("Chakra Control state requires a player with a world.");
		if (player.field_70170_p.field_72995_K) {
			CompoundNBT clientData = player.getPersistentData();
			// With no mirror written yet the client assumes active, matching the server default.
			return clientData.func_74764_b(CLIENT_CHAKRA_CONTROL_MIRROR_KEY) ? clientData.func_74767_n(CLIENT_CHAKRA_CONTROL_MIRROR_KEY) : true;
		}
		return getServerChakraControlActive(player);
	}

	public static void tickPlayer(Entity entity) {
		if (entity instanceof PlayerEntity)
			tickEntity(entity);
	}

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		// Only the END phase runs, so the check happens once per tick, after the player's own
		// update.
		if (event.phase == TickEvent.Phase.END)
			tickPlayer(event.player);
	}

	public static void tickEntity(Entity entity) {
		// Runs only on the server side. While supported by water, field_70143_R is reset each
		// tick.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			return;
		if (canUseWaterWalk(entity) && isSupportedByWaterSurface(entity))
			entity.field_70143_R = 0F;
	}

	// Thin solid slabs on top of water blocks so a water walker can stand on the surface.
	public static Stream<VoxelShape> getVirtualWaterWalkCollisionShapes(Entity entity, AxisAlignedBB queryBox) {
		// No slabs in these cases: no entity or world, an entity that may not water-walk, an
		// entity for which the water-tag check func_208600_a is true, or one rising faster than
		// UPWARD_PASS_THROUGH_SPEED.
		if (entity == null || queryBox == null || entity.field_70170_p == null)
			return Stream.empty();
		if (!canUseWaterWalk(entity) || entity.func_208600_a(FluidTags.field_206959_a))
			return Stream.empty();
		if (entity.func_213322_ci().field_72448_b > UPWARD_PASS_THROUGH_SPEED)
			return Stream.empty();

		Stream.Builder<VoxelShape> shapes = Stream.builder();
		World world = entity.field_70170_p;
		double feetY = entity.func_174813_aQ().field_72338_b;
		// The 1e-7 widening pulls in the neighbouring block when a box edge lies exactly on a
		// block boundary. The Y range is capped at feet + 0.25. Example: feet 64.0 and query
		// 63.9–65.8 give minY floor(63.65) = 63 and maxY floor(min(66.05, 64.25)) = 64.
		int minX = MathHelper.func_76128_c(queryBox.field_72340_a - 1.0E-7D);
		int maxX = MathHelper.func_76128_c(queryBox.field_72336_d + 1.0E-7D);
		int minY = MathHelper.func_76128_c(queryBox.field_72338_b - 0.25D);
		int maxY = MathHelper.func_76128_c(Math.min(queryBox.field_72337_e + 0.25D, feetY + 0.25D));
		int minZ = MathHelper.func_76128_c(queryBox.field_72339_c - 1.0E-7D);
		int maxZ = MathHelper.func_76128_c(queryBox.field_72334_f + 1.0E-7D);
		BlockPos.Mutable pos = new BlockPos.Mutable();
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				for (int z = minZ; z <= maxZ; z++) {
					pos.func_181079_c(x, y, z);
					addShapeIfWaterSurface(world, pos, queryBox, feetY, shapes);
				}
			}
		}
		return shapes.build();
	}

	private static boolean canUseWaterWalk(Entity entity) {
		if (entity instanceof PlayerEntity)
			return canUseChakraWaterWalk((PlayerEntity)entity);
		if (entity instanceof ShinobiNpcEntity.CustomEntity)
			return canUseNpcWaterWalk((ShinobiNpcEntity.CustomEntity)entity);
		return false;
	}

	private static boolean canUseChakraWaterWalk(PlayerEntity player) {
		if (player == null || player.field_70170_p == null)
			return false;
		if (player.func_175149_v() || player.func_184218_aH() || player.func_184613_cA() || player.field_71075_bZ.field_75100_b)
			return false;
		return isChakraControlActive(player);
	}

	private static boolean canUseNpcWaterWalk(ShinobiNpcEntity.CustomEntity npc) {
		if (npc == null || npc.field_70170_p == null || !npc.func_70089_S())
			return false;
		if (npc.func_184218_aH() || npc.func_208600_a(FluidTags.field_206959_a))
			return false;
		return true;
	}

	/**
	 * Example: water block at y = 63 has top 64. Feet at 63.85 pass the 63.82 grace limit, feet at
	 * 63.8 do not. The query box must also reach 63.9375 and start no higher than 64.75.
	 */
	private static void addShapeIfWaterSurface(World world, BlockPos pos, AxisAlignedBB queryBox, double feetY, Stream.Builder<VoxelShape> shapes) {
		if (!isWaterSurface(world, pos))
			return;
		double surfaceTop = pos.func_177956_o() + 1.0D;
		if (feetY < surfaceTop - FEET_SURFACE_GRACE)
			return;
		if (queryBox.field_72337_e < surfaceTop - SURFACE_THICKNESS || queryBox.field_72338_b > surfaceTop + 0.75D)
			return;
		// The slab spans the full block in X and Z, from 1/16 below the water top to 0.001 above
		// it, in world coordinates.
		shapes.add(VoxelShapes.func_197873_a(pos.func_177958_n(), surfaceTop - SURFACE_THICKNESS, pos.func_177952_p(), pos.func_177958_n() + 1D, surfaceTop + 0.001D, pos.func_177952_p() + 1D));
	}

	// A water block whose block above is loaded, not water and has no collision.
	private static boolean isWaterSurface(World world, BlockPos pos) {
		// Unloaded positions never count as a surface, so no slab is built over chunks that are
		// not loaded.
		if (world == null || !world.func_175667_e(pos))
			return false;
		FluidState fluid = world.func_204610_c(pos);
		if (!fluid.func_206884_a(FluidTags.field_206959_a))
			return false;
		BlockPos above = pos.func_177984_a();
		if (!world.func_175667_e(above))
			return false;
		// Water above means this block is inside the column rather than at its top.
		if (world.func_204610_c(above).func_206884_a(FluidTags.field_206959_a))
			return false;
		VoxelShape aboveCollision = world.func_180495_p(above).func_196952_d(world, above);
		return aboveCollision.func_197766_b();
	}

	public static boolean isSupportedByWaterSurface(PlayerEntity player) {
		return isSupportedByWaterSurface((Entity)player);
	}

	/**
	 * Only one block row is tested: the one just below feet − 0.08. Example: feet 64.0 gives row
	 * 63, top 64, difference 0, so supported. Feet 63.75 give difference 0.25, still within 0.28.
	 * Feet 64.1 give row 64, top 65, difference 0.9, not supported.
	 */
	public static boolean isSupportedByWaterSurface(Entity entity) {
		if (!canUseWaterWalk(entity))
			return false;
		// The 0.08 horizontal widening also counts water under the edges of the footprint.
		AxisAlignedBB box = entity.func_174813_aQ().func_72314_b(0.08D, 0D, 0.08D);
		double feetY = entity.func_174813_aQ().field_72338_b;
		int y = MathHelper.func_76128_c(feetY - 0.08D);
		int minX = MathHelper.func_76128_c(box.field_72340_a);
		int maxX = MathHelper.func_76128_c(box.field_72336_d);
		int minZ = MathHelper.func_76128_c(box.field_72339_c);
		int maxZ = MathHelper.func_76128_c(box.field_72334_f);
		BlockPos.Mutable pos = new BlockPos.Mutable();
		for (int x = minX; x <= maxX; x++) {
			for (int z = minZ; z <= maxZ; z++) {
				pos.func_181079_c(x, y, z);
				if (!isWaterSurface(entity.field_70170_p, pos))
					continue;
				double surfaceTop = pos.func_177956_o() + 1.0D;
				if (Math.abs(feetY - surfaceTop) <= 0.28D)
					return true;
			}
		}
		return false;
	}

	/**
	 * Unlike the supported check, this applies to any entity, water-walker or not, and uses a
	 * wider band: feet from 0.85 below to 0.35 above a water top. Example: feet 64.2 scan rows 63
	 * and 64, and block 63's top 64 gives 64.2 within 63.15–64.35, so true.
	 */
	public static boolean isOverWaterSurface(Entity entity) {
		if (entity == null || entity.field_70170_p == null)
			return false;
		AxisAlignedBB box = entity.func_174813_aQ().func_72314_b(0.12D, 0D, 0.12D);
		double feetY = entity.func_174813_aQ().field_72338_b;
		int minX = MathHelper.func_76128_c(box.field_72340_a);
		int maxX = MathHelper.func_76128_c(box.field_72336_d);
		int minY = MathHelper.func_76128_c(feetY - WATER_SURFACE_SCAN_BELOW);
		int maxY = MathHelper.func_76128_c(feetY + WATER_SURFACE_SCAN_ABOVE);
		int minZ = MathHelper.func_76128_c(box.field_72339_c);
		int maxZ = MathHelper.func_76128_c(box.field_72334_f);
		BlockPos.Mutable pos = new BlockPos.Mutable();
		for (int y = minY; y <= maxY; y++) {
			for (int x = minX; x <= maxX; x++) {
				for (int z = minZ; z <= maxZ; z++) {
					pos.func_181079_c(x, y, z);
					if (!isWaterSurface(entity.field_70170_p, pos))
						continue;
					double surfaceTop = pos.func_177956_o() + 1.0D;
					if (feetY >= surfaceTop - WATER_SURFACE_SCAN_BELOW && feetY <= surfaceTop + WATER_SURFACE_SCAN_ABOVE)
						return true;
				}
			}
		}
		return false;
	}

	public static boolean prioritizeNpcWaterWalkTowardTarget(LivingEntity living, LivingEntity target, double speed) {
		// The target must pass func_70089_S. Its current position is passed on, so the push
		// follows the target while it moves.
		if (!(living instanceof ShinobiNpcEntity.CustomEntity) || !(living instanceof MobEntity) || target == null || !target.func_70089_S())
			return false;
		if (!canUseWaterWalk(living))
			return false;
		return prioritizeNpcWaterWalkTowardPosition(living, target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_(), speed);
	}

	public static boolean prioritizeNpcWaterWalkTowardPosition(LivingEntity living, double targetX, double targetY, double targetZ, double speed) {
		if (!(living instanceof ShinobiNpcEntity.CustomEntity) || !(living instanceof MobEntity) || !canUseWaterWalk(living))
			return false;

		double dx = targetX - living.func_226277_ct_();
		double dy = targetY - living.func_226278_cu_();
		double dz = targetZ - living.func_226281_cx_();
		// Squared distances avoid a square root; beyond 48 blocks in 3D nothing happens.
		double distanceSq = dx * dx + dy * dy + dz * dz;
		if (distanceSq > NPC_WATER_CHASE_MAX_DISTANCE * NPC_WATER_CHASE_MAX_DISTANCE)
			return false;

		boolean npcOverWater = isOverWaterSurface(living) || isSupportedByWaterSurface(living);
		boolean routeCrossesWater = isWaterSurfaceNearPosition(living.field_70170_p, targetX, targetY, targetZ) || hasWaterSurfaceToward(living, targetX, targetY, targetZ);
		// The push applies only when the NPC is already at water or the target spot or a sample on
		// the line to it is a water surface.
		if (!npcOverWater && !routeCrossesWater)
			return false;

		Vector3d toTarget = new Vector3d(targetX, targetY, targetZ).func_178788_d(living.func_213303_ch());
		Vector3d horizontal = new Vector3d(toTarget.field_72450_a, 0.0D, toTarget.field_72449_c);
		double horizontalSq = horizontal.func_189985_c();
		// Within 1.35 blocks horizontally the method returns false and leaves the NPC's usual
		// movement alone.
		if (horizontalSq < NPC_WATER_CHASE_MIN_DISTANCE * NPC_WATER_CHASE_MIN_DISTANCE)
			return false;

		MobEntity mob = (MobEntity)living;
		mob.func_70661_as().func_75499_g();
		mob.func_70671_ap().func_75650_a(targetX, targetY, targetZ, 35F, 35F);

		Vector3d direction = horizontal.func_72432_b();
		Vector3d motion = living.func_213322_ci();
		// Example: speed 1.0 gives acceleration 0.12 and a cap of 0.34. Speed 2.0 gives 0.16 and
		// 0.34 × 1.35 = 0.459.
		double acceleration = MathHelper.func_151237_a(speed * NPC_WATER_CHASE_ACCELERATION, 0.06D, 0.16D);
		double nextX = motion.field_72450_a + direction.field_72450_a * acceleration;
		double nextZ = motion.field_72449_c + direction.field_72449_c * acceleration;
		double maxSpeed = NPC_WATER_CHASE_MAX_HORIZONTAL_SPEED * MathHelper.func_151237_a(speed, 0.75D, 1.35D);
		double nextHorizontalSq = nextX * nextX + nextZ * nextZ;
		// The result is rescaled to the cap, not clipped per axis. Example: next (0.4, 0.3) has
		// length 0.5, so scale 0.68 gives (0.272, 0.204) with the direction kept.
		if (nextHorizontalSq > maxSpeed * maxSpeed) {
			double scale = maxSpeed / MathHelper.func_76133_a(nextHorizontalSq);
			nextX *= scale;
			nextZ *= scale;
		}

		double nextY = motion.field_72448_b;
		// Vertical motion is kept, except that falling is cancelled while standing on the surface.
		if (isSupportedByWaterSurface(living) && nextY < 0.0D)
			nextY = 0.0D;

		living.func_213293_j(nextX, nextY, nextZ);
		living.field_70133_I = true;
		living.field_70143_R = 0F;
		// True tells the caller that this tick's motion was set here.
		return true;
	}

	/**
	 * Returns requestedFeet unchanged or null. The block under the feet must be a water surface,
	 * which already requires the feet block loaded, dry and without collision. The head block is
	 * checked separately the same way.
	 */
	public static BlockPos findNpcWaterSurfaceFeetPosition(LivingEntity living, BlockPos requestedFeet) {
		if (!(living instanceof ShinobiNpcEntity.CustomEntity) || requestedFeet == null || !canUseWaterWalk(living))
			return null;
		if (!isWaterSurface(living.field_70170_p, requestedFeet.func_177977_b()))
			return null;
		BlockPos head = requestedFeet.func_177984_a();
		if (!living.field_70170_p.func_175667_e(head))
			return null;
		if (!living.field_70170_p.func_204610_c(requestedFeet).func_206888_e() || !living.field_70170_p.func_204610_c(head).func_206888_e())
			return null;
		if (!living.field_70170_p.func_180495_p(requestedFeet).func_196952_d(living.field_70170_p, requestedFeet).func_197766_b())
			return null;
		if (!living.field_70170_p.func_180495_p(head).func_196952_d(living.field_70170_p, head).func_197766_b())
			return null;
		return requestedFeet;
	}

	private static boolean isWaterSurfaceNearPosition(World world, double x, double y, double z) {
		int blockX = MathHelper.func_76128_c(x);
		int blockY = MathHelper.func_76128_c(y);
		int blockZ = MathHelper.func_76128_c(z);
		// Checking both the feet block and the one below finds water under a target standing on
		// the surface. Example: y 64.0 checks blocks 63 and 64.
		return isWaterSurface(world, new BlockPos(blockX, blockY - 1, blockZ))
				|| isWaterSurface(world, new BlockPos(blockX, blockY, blockZ));
	}

	// Samples four points on the straight line to the target.
	private static boolean hasWaterSurfaceToward(LivingEntity living, double targetX, double targetY, double targetZ) {
		// Progress runs 0.2, 0.4, 0.6, 0.8. The end points are left out because the caller tests
		// the NPC's own spot and the target spot separately.
		for (int sample = 1; sample <= 4; sample++) {
			double progress = sample / 5.0D;
			double x = living.func_226277_ct_() + (targetX - living.func_226277_ct_()) * progress;
			double y = living.func_226278_cu_() + (targetY - living.func_226278_cu_()) * progress;
			double z = living.func_226281_cx_() + (targetZ - living.func_226281_cx_()) * progress;
			if (isWaterSurfaceNearPosition(living.field_70170_p, x, y, z))
				return true;
		}
		return false;
	}

	public static boolean hasVirtualWaterSurfaceAbove(PlayerEntity player, BlockPos groundPos) {
		if (!canUseChakraWaterWalk(player) || groundPos == null)
			return false;
		// Only the block directly above groundPos is tested, and only for a player allowed to
		// water-walk.
		return isWaterSurface(player.field_70170_p, groundPos.func_177984_a());
	}
}
