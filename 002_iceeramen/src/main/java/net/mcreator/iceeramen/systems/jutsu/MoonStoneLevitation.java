/*
 * Runs an NPC jutsu that raises a ring of stone shards at the caster's feet and fires them one
 * after another at a target. cast checks canCast, spawns a VolleyEntity and records it in two weak
 * maps: CASTING, from caster to its volley, and LIVE, the server's set of live volleys. While
 * CASTING holds the caster, ownsTick pins it in place and turns it toward the target. On the
 * server the volley decides launches, hits and stops, and writes them to synced data. Clients
 * rebuild shard positions from that same data and only render. Removal, world unload and server
 * stop clear both maps.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.MoonMercenaryRenderers;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.block.Block;
import net.minecraft.block.BlockState;
import net.minecraft.block.Blocks;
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
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

// NPC jutsu: lifts a ring of stone shards around the caster and fires them
// at the target one after another.
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class MoonStoneLevitation {
	/**
	 * Move key passed to NpcFightRuntime.moveParam when reading the "shards" setting in cast.
	 */
	public static final String ID = "npc_stone_levitation";

	/**
	 * Velocity updates are off because the volley never moves. Clients build their copy through
	 * the custom factory, and the entity is tracked within 96 blocks with updates every 3 ticks.
	 */
	public static final EntityType<VolleyEntity> VOLLEY = (EntityType<VolleyEntity>) (Object) EntityType.Builder
			.func_220322_a(VolleyEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(96).setUpdateInterval(3).setCustomClientFactory(VolleyEntity::new)
			.func_220321_a(0.2F, 0.2F).func_206830_a("npc_stone_volley").setRegistryName("npc_stone_volley");

	/**
	 * Weak keys let entries for entities that are no longer referenced be collected. finish,
	 * removal, ownsTick and world unload also drop entries explicitly.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, VolleyEntity> CASTING = new WeakHashMap<>();
	/**
	 * Used as a weak set: the value is always TRUE, and only the keys are read, by
	 * releaseFromCasters and onWorldUnload.
	 */
	private static final Map<VolleyEntity, Boolean> LIVE = new WeakHashMap<>();

	private MoonStoneLevitation() {
	}

	/**
	 * True only while the caster has a CASTING entry. ownsTick removes the entry once the launch
	 * window has passed, so this reports the launch phase, not whether shards are still flying.
	 */
	public static boolean isCasting(@Nullable LivingEntity npc) {
		return npc instanceof ShinobiNpcEntity.CustomEntity && CASTING.containsKey(npc);
	}

	// While the volley is still launching, pins the caster in place and keeps
	// it facing the target.
	static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
		VolleyEntity volley = CASTING.get(npc);
		if (volley == null) {
			return false;
		}
		// Ends ownership when the volley is gone or more than two ticks past its last launch.
		// Returning false hands the caster's tick back to its normal behaviour.
		if (!volley.func_70089_S()
				|| volley.field_70173_aa > MoonMercenaryMath.lastLaunchTick(volley.getCount()) + 2) {
			CASTING.remove(npc);
			return false;
		}
		// Clears navigation and clamps vertical speed to zero or below, so the caster can still
		// fall but cannot rise. For example, a y speed of 0.3 becomes 0, while -0.5 stays -0.5.
		npc.func_70661_as().func_75499_g();
		npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
		LivingEntity target = volley.getTarget();
		if (target != null) {
			// Turns toward the target by at most 30 degrees per call on each axis.
			npc.func_70671_ap().func_75651_a(target, 30.0F, 30.0F);
		}
		return true;
	}

	public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		// Rejects any null or dead party, a client-side caster, a target in another world, a
		// caster that is already casting, and a caster that is scripted, detached from its fight,
		// rooted or silenced, or failing the listed movement-state checks.
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld) || !npc.func_70089_S()
				|| !target.func_70089_S() || target.field_70170_p != npc.field_70170_p || isCasting(npc)
				|| !npc.func_233570_aj_() || npc.func_184218_aH() || npc.func_70090_H()
				|| StoryKitMoves.isScripted(npc) || !NpcFightRuntime.isAttached(npc) || npc.func_82150_aj()
				|| CombatControlStatusSystem.isMovementRooted(npc)
				|| CombatControlStatusSystem.isJutsuSilenced(npc)) {
			return false;
		}
		// Range is 6 to 16 blocks inclusive, and line of sight is also required. A squared
		// distance of 100 gives 10 and passes; 25 gives 5 and fails.
		double distance = Math.sqrt(npc.func_70068_e(target));
		return distance >= 6.0 && distance <= 16.0 && npc.func_70685_l(target);
	}

	public static boolean cast(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (!canCast(npc, target)) {
			return false;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		// The raw count comes from the move's "shards" setting (0.0 when unset) and a random roll.
		// configure clamps the result to 1..5 in any case.
		int count = MoonMercenaryMath.shardCount(NpcFightRuntime.moveParam(npc, ID, "shards", 0.0),
				npc.func_70681_au().nextDouble());
		// Shards take the look of the block under the caster; unsuitable
		// blocks fall back to stone.
		BlockState ground = groundBlock(world, npc.func_233580_cy_().func_177977_b());
		// configure must run before the spawn so that the synced values are already set when the
		// entity is sent to clients.
		VolleyEntity volley = new VolleyEntity(VOLLEY, world);
		volley.configure(npc, target, count, npc.func_70681_au().nextInt(), Block.func_196246_j(ground),
				npc.func_213303_ch());
		// If the spawn is refused, nothing is registered and no cooldown is set, so the caster may
		// try again.
		if (!world.func_217376_c(volley)) {
			return false;
		}
		volley.pose = StoryKitPose.start(npc, 14);
		// Registration happens only after a successful spawn, so the maps never point at a volley
		// that is not in the world.
		LIVE.put(volley, Boolean.TRUE);
		CASTING.put(npc, volley);
		EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
		npc.func_70661_as().func_75499_g();
		// Never shortens an existing cooldown. The new cooldown lasts at least until the last
		// launch tick plus 8.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), MoonMercenaryMath.lastLaunchTick(count) + 8));
		NpcFightRuntime.bark(npc, "stone_levitation");
		Vector3d feet = npc.func_213303_ch();
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187835_fT, feet, 1.1F, 0.55F);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187581_bW, feet, 0.9F, 0.6F);
		// Dust burst at each shard's ring position as the tell.
		for (int i = 0; i < count; i++) {
			// Uses the ring position at tick 0, raised 0.3, for the tell. The volley computes its
			// own ring positions from the same center and seed, so the dust marks where the shards
			// start.
			Vector3d at = MoonMercenaryMath.ringPosition(feet, i, count, 0.0F, volley.getSeed())
					.func_72441_c(0.0, 0.3, 0.0);
			debris(npc, at, new Vector3d(0.0, 1.0, 0.0), 0.55F, volley.getStateId());
		}
		return true;
	}

	static BlockState groundBlock(World world, BlockPos pos) {
		BlockState state = world.func_180495_p(pos);
		// The ground block is kept only if it is not air, passes both solidity checks, has no tile
		// entity and has non-negative hardness. A block with negative hardness therefore gives
		// stone shards.
		if (!state.isAir(world, pos) && state.func_200132_m() && state.func_200015_d(world, pos)
				&& !state.hasTileEntity() && !(state.func_185887_b(world, pos) < 0.0F)) {
			return state;
		}
		return Blocks.field_150348_b.func_176223_P();
	}

	// Sends the debris burst to every player watching the caster's encounter.
	static void debris(@Nullable ShinobiNpcEntity.CustomEntity npc, Vector3d at, Vector3d direction, float scale,
			int stateId) {
		// Without a caster there is no encounter to take viewers from, so nothing is sent.
		if (npc == null) {
			return;
		}
		for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
			// Only players returned by the encounter's boss-bar viewer list receive the burst, so
			// players outside the encounter do not see it.
			JutsuVisualBurstNetwork.sendTo(viewer, 57, at, direction, scale, 11, stateId);
		}
	}

	// Breaks every live volley owned by one of the given casters and returns
	// how many were released.
	static int releaseFromCasters(Set<UUID> casters) {
		int released = 0;
		// Iterates over a copy because removing a volley calls LIVE.remove, which would otherwise
		// break iteration over the live key set.
		for (VolleyEntity volley : new ArrayList<>(LIVE.keySet())) {
			// Matches on the stored UUID rather than the owner reference, so callers only need
			// caster ids.
			if (volley.func_70089_S() && volley.ownerUuid != null && casters.contains(volley.ownerUuid)) {
				// breakAll runs before removal so that unfinished shards still show their break
				// dust and sounds.
				volley.breakAll();
				volley.func_70106_y();
				released++;
			}
		}
		return released;
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Client worlds are skipped because both maps only ever hold server entities.
		if (event.getWorld() == null || event.getWorld().func_201670_d()) {
			return;
		}
		// Drops every entry whose entity belongs to the unloading world, in both maps.
		CASTING.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
		LIVE.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Clears both maps so that no entity from a stopped server remains referenced.
		CASTING.clear();
		LIVE.clear();
	}

	/**
	 * A stationary entity that carries the whole volley's state in synced data: owner, target,
	 * count, seed, block look, ring center, aim point, a stopped-shard bitmask, per-shard stop
	 * distances and the server age. Only the server decides launches and stops; clients read the
	 * same values to place and cap each shard.
	 */
	public static final class VolleyEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
		/**
		 * Holds the owner's network entity id, which each side resolves in its own world. The
		 * default is -1.
		 */
		static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> COUNT = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> SEED = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> STATE_ID = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Float> CENTER_X = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> CENTER_Y = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> CENTER_Z = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> AIM_X = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> AIM_Y = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Float> AIM_Z = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187193_c);
		/**
		 * Bitmask with bit i set once shard i has stopped, whether in the ring or in flight.
		 */
		static final DataParameter<Integer> STOPPED = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * Packed travel distance at which a shard stopped in flight. The value stays at its -1
		 * default for shards that broke in the ring.
		 */
		static final DataParameter<Integer> STOP_0 = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> STOP_1 = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> STOP_2 = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> STOP_3 = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> STOP_4 = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187192_b);
		/**
		 * Indexed by shard number. Its five slots match the 1..5 clamp on the count.
		 */
		private static final DataParameter[] STOPS = { STOP_0, STOP_1, STOP_2, STOP_3, STOP_4 };
		/**
		 * The server's tick age, mirrored so that a client copy can catch up to the current phase.
		 */
		static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(VolleyEntity.class,
				DataSerializers.field_187192_b);

		/**
		 * Set only by configure, so it stays null on client copies. releaseFromCasters matches on
		 * it.
		 */
		@Nullable
		UUID ownerUuid;
		/**
		 * Server-side reference to the caster. It is null on clients, and a null value here makes
		 * the server tick finish the volley.
		 */
		@Nullable
		ShinobiNpcEntity.CustomEntity owner;
		@Nullable
		StoryKitPose.PoseEntity pose;
		/**
		 * Per-shard client raycast distance, where -1 means it has not been computed yet.
		 */
		private final double[] clientWall = { -1.0, -1.0, -1.0, -1.0, -1.0 };

		/**
		 * The spawn packet itself is not read here; extra spawn data arrives through
		 * readSpawnData.
		 */
		public VolleyEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(VOLLEY, world);
		}

		public VolleyEntity(EntityType<? extends VolleyEntity> type, World world) {
			super(type, world);
			// Lets the entity pass through blocks, switches off gravity and sets the
			// render-culling flag, since the shards are drawn well away from the entity's own
			// small box.
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		void configure(ShinobiNpcEntity.CustomEntity owner, LivingEntity target, int count, int seed, int stateId,
				Vector3d center) {
			this.owner = owner;
			this.ownerUuid = owner.func_110124_au();
			field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			// Count is clamped to 1..5, so 7 becomes 5 and 0 becomes 1.
			field_70180_af.func_187227_b(COUNT, MathHelper.func_76125_a(count, 1, 5));
			field_70180_af.func_187227_b(SEED, seed);
			field_70180_af.func_187227_b(STATE_ID, stateId);
			field_70180_af.func_187227_b(CENTER_X, (float) center.field_72450_a);
			field_70180_af.func_187227_b(CENTER_Y, (float) center.field_72448_b);
			field_70180_af.func_187227_b(CENTER_Z, (float) center.field_72449_c);
			// Sets the first aim from the target's current position; the server tick keeps
			// updating it for a while.
			setAim(aimPoint(target));
			// Places the entity at the ring center, which cast passes as the caster's feet.
			func_70107_b(center.field_72450_a, center.field_72448_b, center.field_72449_c);
		}

		@Override
		protected void func_70088_a() {
			field_70180_af.func_187214_a(OWNER_ID, -1);
			field_70180_af.func_187214_a(TARGET_ID, -1);
			field_70180_af.func_187214_a(COUNT, 3);
			field_70180_af.func_187214_a(SEED, 0);
			// Defaults to the stone block's state id, matching the fallback in groundBlock and
			// getBlockState.
			field_70180_af.func_187214_a(STATE_ID, Block.func_196246_j(Blocks.field_150348_b.func_176223_P()));
			field_70180_af.func_187214_a(CENTER_X, 0.0F);
			field_70180_af.func_187214_a(CENTER_Y, 0.0F);
			field_70180_af.func_187214_a(CENTER_Z, 0.0F);
			field_70180_af.func_187214_a(AIM_X, 0.0F);
			field_70180_af.func_187214_a(AIM_Y, 0.0F);
			field_70180_af.func_187214_a(AIM_Z, 0.0F);
			field_70180_af.func_187214_a(STOPPED, 0);
			// Every stop slot starts at -1, meaning no synced stop for that shard.
			for (DataParameter stop : STOPS) {
				field_70180_af.func_187214_a(stop, -1);
			}
			field_70180_af.func_187214_a(SERVER_AGE, 0);
		}

		private static Vector3d aimPoint(LivingEntity target) {
			// Aims at 0.55 of the target's height above its feet; a target 1.8 tall is aimed at
			// 0.99 up.
			return target.func_213303_ch().func_72441_c(0.0, target.func_213302_cg() * 0.55, 0.0);
		}

		public int getCount() {
			// Clamps again on read so a client never indexes outside the five stop slots or the
			// cache.
			return MathHelper.func_76125_a(field_70180_af.func_187225_a(COUNT), 1, 5);
		}

		public int getSeed() {
			return field_70180_af.func_187225_a(SEED);
		}

		public int getStateId() {
			return field_70180_af.func_187225_a(STATE_ID);
		}

		public BlockState getBlockState() {
			BlockState state = Block.func_196257_b(getStateId());
			// An unknown id (null) or an air state falls back to stone, so a shard is never drawn
			// invisible.
			return state == null || state.func_196958_f() ? Blocks.field_150348_b.func_176223_P() : state;
		}

		public Vector3d center() {
			return new Vector3d(field_70180_af.func_187225_a(CENTER_X), field_70180_af.func_187225_a(CENTER_Y),
					field_70180_af.func_187225_a(CENTER_Z));
		}

		public Vector3d aim() {
			return new Vector3d(field_70180_af.func_187225_a(AIM_X), field_70180_af.func_187225_a(AIM_Y),
					field_70180_af.func_187225_a(AIM_Z));
		}

		void setAim(Vector3d aim) {
			field_70180_af.func_187227_b(AIM_X, (float) aim.field_72450_a);
			field_70180_af.func_187227_b(AIM_Y, (float) aim.field_72448_b);
			field_70180_af.func_187227_b(AIM_Z, (float) aim.field_72449_c);
		}

		public boolean isStopped(int shard) {
			// Tests one bit of the mask; shard 2 checks the mask against 4.
			return (field_70180_af.func_187225_a(STOPPED) & (1 << shard)) != 0;
		}

		// Packed on the server so the client keeps a shard exactly where the
		// server stopped it instead of re-raycasting and diverging.
		public double stopTravel(int shard) {
			// Out-of-range shards report -1, which callers treat as having no stop.
			if (shard < 0 || shard >= STOPS.length) {
				return -1.0;
			}
			return MoonMercenaryMath.unpackStop((Integer) field_70180_af.func_187225_a(STOPS[shard]));
		}

		@Nullable
		public LivingEntity getTarget() {
			// Resolves by network id, returning null if the entity is not loaded on this side or
			// is not living.
			Entity entity = field_70170_p.func_73045_a(field_70180_af.func_187225_a(TARGET_ID));
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		@Nullable
		public LivingEntity getOwnerEntity() {
			Entity entity = field_70170_p.func_73045_a(field_70180_af.func_187225_a(OWNER_ID));
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		// Client and server compute shard positions identically from the
		// synced inputs.
		public Vector3d launchPoint(int shard) {
			// Uses the ring position at the shard's own launch tick, so the flight starts where
			// the shard was orbiting at the moment it left.
			return MoonMercenaryMath.ringPosition(center(), shard, getCount(),
					MoonMercenaryMath.launchTick(shard), getSeed());
		}

		public Vector3d flightDirection(int shard) {
			// Each shard gets its own angular spread, which depends on its index and the count.
			return MoonMercenaryMath.flightDirection(launchPoint(shard), aim(),
					MoonMercenaryMath.spreadDegrees(shard, getCount()));
		}

		// Client-side limit for a shard's drawn travel: the synced stop if
		// there is one, otherwise a cached block raycast up to 22 blocks.
		public double clientTravelCap(int shard) {
			double stop = stopTravel(shard);
			if (stop >= 0.0) {
				return stop;
			}
			// Indices outside the cache get the full 22-block cap without a raycast.
			if (shard < 0 || shard >= clientWall.length) {
				return 22.0;
			}
			// Raycasts once per shard and reuses the result on later calls.
			if (clientWall[shard] < 0.0) {
				Vector3d from = launchPoint(shard);
				Vector3d to = from.func_178787_e(flightDirection(shard).func_186678_a(22.0));
				BlockRayTraceResult hit = field_70170_p.func_217299_a(new RayTraceContext(from, to,
						RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
				// A miss caps travel at the full 22 blocks; a hit caps it at the distance from the
				// launch point to the impact.
				clientWall[shard] = hit.func_216346_c() == RayTraceResult.Type.MISS ? 22.0
						: hit.func_216347_e().func_72438_d(from);
			}
			return clientWall[shard];
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// The volley entity itself never moves.
			func_213317_d(Vector3d.field_186680_a);
			if (field_70170_p.field_72995_K) {
				// Client age is only raised toward the server age, never lowered, so a client copy
				// that started late jumps forward to the right phase.
				field_70173_aa = Math.max(field_70173_aa, field_70180_af.func_187225_a(SERVER_AGE));
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
						() -> () -> MoonMercenaryRenderers.tickVolley(this));
				return;
			}
			// Publishes the age every server tick for the client catch-up above.
			field_70180_af.func_187227_b(SERVER_AGE, field_70173_aa);
			int age = field_70173_aa;
			int count = getCount();
			// Ends the volley once its lifetime for this count has passed, or at once when there
			// is no owner.
			if (age > MoonMercenaryMath.volleyLifetime(count) || owner == null) {
				finish();
				return;
			}
			// If the caster can no longer hold the technique, shards still in
			// the ring break; launched ones keep flying.
			boolean ownerHolds = owner.func_70089_S() && !owner.field_70128_L
					&& owner.field_70170_p == field_70170_p && NpcFightRuntime.isAttached(owner)
					&& !NpcFightRuntime.isFightOver(owner) && !CombatControlStatusSystem.isFullyStunned(owner)
					&& !CombatControlStatusSystem.isJutsuSilenced(owner);
			// Only matters while some shards have not yet launched; shards already launched keep
			// flying either way.
			if (!ownerHolds && age < MoonMercenaryMath.lastLaunchTick(count)) {
				for (int i = 0; i < count; i++) {
					if (age < MoonMercenaryMath.launchTick(i) && !isStopped(i)) {
						stopInRing(i, age);
					}
				}
			}
			LivingEntity target = getTarget();
			// Aim follows a living target only for the first 24 ticks and then stays fixed, so
			// later launches fly toward the last point recorded.
			if (age < 24 && target != null && target.func_70089_S()) {
				setAim(aimPoint(target));
			}
			// Grinding cue shared by the whole ring.
			if (age == 10) {
				RockLeeTaijutsu.sound(owner, SoundEvents.field_219642_eu, center().func_72441_c(0.0, 2.0, 0.0),
						0.9F, 0.6F);
			}
			boolean flying = false;
			for (int i = 0; i < count; i++) {
				int launch = MoonMercenaryMath.launchTick(i);
				// Shards that are waiting to launch count as flying, so the volley cannot finish
				// before they leave.
				if (isStopped(i) || age < launch) {
					if (!isStopped(i)) {
						flying = true;
					}
					continue;
				}
				// Plays the launch sound exactly once per shard, on the tick it leaves the ring.
				if (age == launch) {
					RockLeeTaijutsu.sound(owner, SoundEvents.field_187737_v, launchPoint(i), 0.9F, 0.45F);
				}
				flyTick(i, age - launch);
				flying |= !isStopped(i);
			}
			// Finishes only when no shard is moving or waiting and the last launch tick has
			// passed.
			if (!flying && age > MoonMercenaryMath.lastLaunchTick(count)) {
				finish();
			}
		}

		// Sweeps the shard's path for this tick: the nearest legal entity
		// or block stops it, as does reaching full travel.
		private void flyTick(int shard, int since) {
			ServerWorld world = (ServerWorld) field_70170_p;
			Vector3d start = launchPoint(shard);
			Vector3d dir = flightDirection(shard);
			// Checks only the segment covered since last tick, between the travel at since-1 and
			// at since.
			double before = MoonMercenaryMath.travel(since - 1);
			double after = MoonMercenaryMath.travel(since);
			Vector3d from = start.func_178787_e(dir.func_186678_a(before));
			Vector3d to = start.func_178787_e(dir.func_186678_a(after));
			double best = after;
			// kind 0 means keep flying, 1 means the full 22-block travel is reached, and 2 means a
			// block was hit.
			int kind = after >= 22.0 ? 1 : 0;
			BlockRayTraceResult block = world.func_217299_a(new RayTraceContext(from, to,
					RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			if (block.func_216346_c() != RayTraceResult.Type.MISS) {
				// Turns the block hit into travel measured from the launch point by adding the
				// distance already covered.
				best = before + block.func_216347_e().func_72438_d(from);
				kind = 2;
			}
			LivingEntity struck = null;
			// Collects candidates in a box grown by 1.45, then clips each body's own box, grown by
			// 0.45, against the segment.
			AxisAlignedBB sweep = new AxisAlignedBB(from, to).func_186662_g(1.45);
			for (LivingEntity body : world.func_175647_a(LivingEntity.class, sweep,
					c -> c != owner && c.func_70089_S())) {
				Optional<Vector3d> hit = body.func_174813_aQ().func_186662_g(0.45).func_216365_b(from, to);
				if (!hit.isPresent()) {
					continue;
				}
				double along = before + hit.get().func_72438_d(from);
				// Skips bodies beyond the current best distance or refused by legalHit, so the
				// nearest legal body wins. On a tie with the block the body wins: with a block at
				// 3.2 and a body at 3.0, the body is struck.
				if (along > best || !YugitoMouseHairball.legalHit(owner, body)) {
					continue;
				}
				best = along;
				struck = body;
			}
			// A struck body stops the shard at the hit point, so a shard damages at most one body.
			if (struck != null) {
				strike(struck);
				stop(shard, best, start.func_178787_e(dir.func_186678_a(best)), dir);
			} else if (kind != 0) {
				stop(shard, best, start.func_178787_e(dir.func_186678_a(best)), dir);
			}
		}

		// Clears the hit cooldown so each shard can land; restores it if the
		// attack did not go through.
		private void strike(LivingEntity body) {
			int previous = body.field_70172_ad;
			// Clears the hurt cooldown so that shards landing on consecutive ticks can each deal
			// damage.
			body.field_70172_ad = 0;
			DamageSource source = DamageSource.func_76356_a(this, owner);
			// Damage is 4 times the caster's level scale, never below 4; a scale of 1.5 gives 6.
			float amount = 4.0F * Math.max(1.0F, NpcJutsuCaster.levelScale(owner));
			if (!ShinobiDamageFeedbackAttribution.attack(owner, body, source, amount)) {
				// The old cooldown is restored only when the attack was refused.
				body.field_70172_ad = previous;
			}
		}

		private void stop(int shard, double travel, Vector3d at, Vector3d dir) {
			// Records the travel before setting the stopped bit, so a client that sees the bit
			// also has the matching stop distance.
			field_70180_af.func_187227_b(STOPS[shard], MoonMercenaryMath.packStop(travel));
			field_70180_af.func_187227_b(STOPPED, field_70180_af.func_187225_a(STOPPED) | (1 << shard));
			// Impact dust and sound.
			MoonStoneLevitation.debris(owner, at, dir.func_186678_a(-1.0), 0.7F, getStateId());
			RockLeeTaijutsu.sound(owner, SoundEvents.field_187835_fT, at, 0.9F, 0.75F);
		}

		private void stopInRing(int shard, int age) {
			// Sets only the bit: the stop slot keeps -1, and the break is placed at the shard's
			// ring position for the current age.
			field_70180_af.func_187227_b(STOPPED, field_70180_af.func_187225_a(STOPPED) | (1 << shard));
			Vector3d at = MoonMercenaryMath.ringPosition(center(), shard, getCount(), age, getSeed());
			MoonStoneLevitation.debris(owner, at, new Vector3d(0.0, -1.0, 0.0), 0.6F, getStateId());
		}

		// Stops every remaining shard: unlaunched ones break in the ring,
		// launched ones where they currently are.
		void breakAll() {
			int age = field_70173_aa;
			// Unlaunched shards break in the ring; launched ones stop at their current travel
			// without dealing damage.
			for (int i = 0; i < getCount(); i++) {
				if (isStopped(i)) {
					continue;
				}
				int launch = MoonMercenaryMath.launchTick(i);
				if (age < launch) {
					stopInRing(i, age);
				} else {
					double travel = MoonMercenaryMath.travel(age - launch);
					stop(i, travel, launchPoint(i).func_178787_e(flightDirection(i).func_186678_a(travel)),
							flightDirection(i));
				}
			}
		}

		private void finish() {
			// Removes the CASTING entry only if it still points at this volley, so a newer volley
			// from the same caster is left alone.
			if (owner != null && CASTING.get(owner) == this) {
				CASTING.remove(owner);
			}
			if (pose != null && pose.func_70089_S()) {
				pose.end();
			}
			LIVE.remove(this);
			func_70106_y();
		}

		@Override
		public void func_70106_y() {
			// Repeats finish's cleanup so that removal by any path, including releaseFromCasters,
			// also ends the pose and clears both maps. This runs on the server only.
			if (!field_70170_p.field_72995_K) {
				if (owner != null && CASTING.get(owner) == this) {
					CASTING.remove(owner);
				}
				if (pose != null && pose.func_70089_S()) {
					pose.end();
				}
				LIVE.remove(this);
			}
			super.func_70106_y();
		}

		@Nullable
		@Override
		public Entity privacyCaster() {
			return owner;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			// Ignores all damage, so the volley cannot be destroyed by attacks.
			return false;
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
		protected void func_70037_a(CompoundNBT compound) {
			// A volley read back from saved data is removed immediately.
			func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			// Returning false keeps the volley out of saved data.
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			// Uses the Forge spawn packet so that writeSpawnData's extra payload reaches the
			// client.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Sends the current age so a new client copy starts at the right phase.
			buffer.func_150787_b(field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Stone volley spawn data");
			// The age is clamped to 0..100. The payload must be present and must have no trailing
			// bytes.
			field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, 100);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Stone volley spawn data");
		}
	}
}
