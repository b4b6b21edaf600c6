/*
 * Runs a lightning panther attack for NPC and player casters. A cast method spawns a PantherEntity
 * just ahead of the caster. The panther holds still while charging until age 12, then runs along
 * the ground each server tick. It hits each living body near its swept path at most once, then
 * ends in a burst or vanishes quietly. NPC runs keep one fixed line, while player runs steer
 * toward a target that is kept or reacquired each tick, and each hit that lands spawns a
 * ShockEntity that rides on the struck body for a short time. LIVE ties each NPC caster to its
 * running panther and is emptied on world unload and server stop, and synced data parameters carry
 * the phase ticks to clients.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.DaruiBlackPantherRenderer;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.fluid.FluidState;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.shapes.VoxelShape;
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

/** Darui's Black Panther: a lightning panther that charges, runs at its target striking bodies on the way, then bursts. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class DaruiBlackPanther {
	/**
	 * Serves as the panther type's builder id and registry name, and with a "_shock" suffix as the
	 * shock type's.
	 */
	public static final String NPC_JUTSU_ID = "npc_black_panther";

	/** Each NPC caster's live panther; one at a time. */
	private static final Map<LivingEntity, PantherEntity> LIVE = new WeakHashMap<>();

	/**
	 * Panther type: a 1 by 1 box, tracked within 64 blocks, updated every 2 ticks with velocity
	 * updates, and built on the client through the packet constructor.
	 */
	public static final EntityType<PantherEntity> PANTHER = (EntityType<PantherEntity>) EntityType.Builder
			.<PantherEntity>func_220322_a(PantherEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(true)
			.setTrackingRange(64).setUpdateInterval(2).setCustomClientFactory(PantherEntity::new).func_220321_a(1f, 1f)
			.func_206830_a(NPC_JUTSU_ID).setRegistryName(NPC_JUTSU_ID);

	/** Short-lived shock effect that follows a struck body. */
	public static final EntityType<ShockEntity> SHOCK = (EntityType<ShockEntity>) EntityType.Builder
			.<ShockEntity>func_220322_a(ShockEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(ShockEntity::new).func_220321_a(.2f, .2f)
			.func_206830_a(NPC_JUTSU_ID + "_shock").setRegistryName(NPC_JUTSU_ID + "_shock");

	/**
	 * Static holder only.
	 */
	private DaruiBlackPanther() {
	}

	/** The AI cast gate, including one live panther per caster. */
	public static boolean canCastNpc(@Nullable ShinobiNpcEntity.CustomEntity caster, @Nullable LivingEntity target) {
		// First gate: rejects null entities, a caster outside a ServerWorld, a target in a
		// different world, and either entity failing the state check. The ServerWorld test here is
		// what makes the later ServerWorld casts in the panther's tick valid for NPC casts.
		if (caster == null || target == null || !(caster.field_70170_p instanceof ServerWorld) || !caster.func_70089_S()
				|| !target.func_70089_S() || target.field_70170_p != caster.field_70170_p)
			return false;
		// Second gate: the caster's own state, scripted story control, a movement root or a jutsu
		// silence each block the cast.
		if (!caster.func_233570_aj_() || caster.func_184218_aH() || StoryKitMoves.isScripted(caster)
				|| CombatControlStatusSystem.isMovementRooted(caster) || CombatControlStatusSystem.isJutsuSilenced(caster))
			return false;
		// A mapped panther that is no longer alive does not block a new cast. The weak keys let a
		// caster that is garbage collected drop out of the map without a finish call.
		PantherEntity live = LIVE.get(caster);
		if (live != null && live.func_70089_S())
			return false; // one panther at a time
		// Range window, e.g. a target 3 or 19 blocks away is refused, while one 10 blocks away
		// with a 2-block height gap is allowed if the final check also passes.
		double distance = caster.func_70032_d(target);
		return distance >= 4D && distance <= 18D && Math.abs(target.func_226278_cu_() - caster.func_226278_cu_()) <= 3D
				&& caster.func_70685_l(target);
	}

	/** Spawn the panther; true only after a live spawn is accepted. */
	public static boolean castNpc(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		// Reuses the gate so direct calls still honour range, state and the one-panther rule.
		if (!canCastNpc(caster, target))
			return false;
		PantherEntity panther = new PantherEntity(PANTHER, caster.field_70170_p);
		// The owner is kept as an entity id in synced data and resolved from the world on each
		// use, so the panther loses its owner once the id no longer maps to a living entity.
		panther.func_184212_Q().func_187227_b(PantherEntity.OWNER_ID, caster.func_145782_y());
		// The target is kept by UUID and looked up through the ServerWorld during the charge.
		panther.targetId = target.func_110124_au();
		// Face the target already for the charge-in animation.
		float heading = RockLeeTaijutsu.yawToward(caster.func_213303_ch(), target.func_213303_ch());
		panther.func_184212_Q().func_187227_b(PantherEntity.HEADING, heading);
		// Spawn a stride ahead of the caster and slightly to its right, at the caster's feet.
		Vector3d dir = StoryKitSlashMath.facing(heading, 0F);
		Vector3d sideways = StoryKitSlashMath.side(heading, 0F, 0F);
		Vector3d ahead = caster.func_213303_ch().func_178787_e(dir.func_186678_a(1.0))
				.func_178787_e(sideways.func_186678_a(0.8));
		panther.func_70107_b(ahead.field_72450_a, caster.func_226278_cu_(), ahead.field_72449_c);
		// start is kept apart from the position because the position moves during the run, while
		// start is what clients receive in the spawn data.
		panther.start = new Vector3d(ahead.field_72450_a, caster.func_226278_cu_(), ahead.field_72449_c);
		// Stored so the run length and pounce tick can be sized when the charge ends.
		panther.distance = caster.func_70032_d(target);
		// If the world refuses the spawn, nothing is registered and no cooldown is applied.
		if (!caster.field_70170_p.func_217376_c(panther))
			return false;
		// Registered only after a successful spawn, so a refused spawn never blocks later casts.
		LIVE.put(caster, panther);
		// Raises the cooldown to at least 18 without shortening a longer one already set.
		caster.setCastCooldown(Math.max(caster.getCastCooldown(), 18));
		NpcFightRuntime.bark(caster, "panther");
		RockLeeTaijutsu.sound(caster, sound("black_panther_summon"), ahead.func_72441_c(0, 0.5, 0), 1F, 1F);
		return true;
	}

	/** Player cast: the run homes in on its target. Null target = start along the player's yaw. */
	static boolean castPlayer(ServerPlayerEntity player, @Nullable LivingEntity target, double ground) {
		// Player casts skip canCastNpc, so no range, sight or one-at-a-time limits apply here, and
		// LIVE is never updated for them.
		if (player == null || !(player.field_70170_p instanceof ServerWorld))
			return false;
		PantherEntity panther = new PantherEntity(PANTHER, player.field_70170_p);
		panther.func_184212_Q().func_187227_b(PantherEntity.OWNER_ID, player.func_145782_y());
		panther.targetId = target == null ? null : target.func_110124_au();
		float heading = target == null ? player.field_70177_z
				: RockLeeTaijutsu.yawToward(player.func_213303_ch(), target.func_213303_ch());
		panther.func_184212_Q().func_187227_b(PantherEntity.HEADING, heading);
		Vector3d dir = StoryKitSlashMath.facing(heading, 0F);
		Vector3d sideways = StoryKitSlashMath.side(heading, 0F, 0F);
		Vector3d pos = player.func_213303_ch().func_178787_e(dir.func_186678_a(1.0))
				.func_178787_e(sideways.func_186678_a(0.8));
		// The height comes from the caller's ground value rather than the player's own height, so
		// the run starts on the surface the caller resolved.
		panther.func_70107_b(pos.field_72450_a, ground, pos.field_72449_c);
		panther.start = new Vector3d(pos.field_72450_a, ground, pos.field_72449_c);
		// With no target a nominal 20 blocks is stored; the homing run uses a fixed 100-tick
		// length, so this value does not size it.
		panther.distance = target == null ? 20D : player.func_70032_d(target);
		// This flag switches the tick to homingStep, the 122-tick lifetime, facing the target
		// through the whole charge, no pounce and the taller strike box.
		panther.playerHoming = true;
		if (!player.field_70170_p.func_217376_c(panther))
			return false;
		RockLeeTaijutsu.sound(player, sound("black_panther_summon"), pos.func_72441_c(0, 0.5, 0), 1F, 1F);
		return true;
	}

	/**
	 * Looks a sound up by name in the mod's registry map under the "iceeramen" namespace and
	 * passes the result straight to the sound helper.
	 */
	static SoundEvent sound(String name) {
		return IceeramenModElements.sounds.get(new ResourceLocation("iceeramen", name));
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// For a non-null world that passes the check, every caster whose world is the unloading
		// one is removed, so LIVE keeps no entries tied to it.
		if (event.getWorld() == null || event.getWorld().func_201670_d())
			return;
		LIVE.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Drops every entry when the server stops, so no caster is held into a later session.
		LIVE.clear();
	}

	/** Camera shake for players near a point who may see the effect. No-op off the server. */
	static void shake(Entity effect, Vector3d at, double radius, float strength,
			int ticks) {
		if (!(effect.field_70170_p instanceof ServerWorld))
			return;
		ServerWorld world = (ServerWorld) effect.field_70170_p;
		// Each player within the radius, compared squared to avoid a root, and allowed by
		// encounter privacy to track the effect gets a shake. The last argument mixes the entity
		// id with the tick count, e.g. id 100 and 5 ticks give 3105.
		for (ServerPlayerEntity viewer : world.func_217490_a(player -> player.func_195048_a(at) <= radius * radius
				&& NpcEncounterPrivacy.canTrack(player, effect)))
			JutsuCameraShake.sendTo(world, viewer, at, radius, strength, ticks,
					effect.func_145782_y() * 31 + ticks);
	}

	/** The panther: charges, runs at (or hunts) its target striking bodies on the way, then bursts.
	 * Drives a story pose rig. */
	public static final class PantherEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy, StoryNpcPoseDriver {
		/**
		 * Synced fields hold the owner id, heading, run start tick, end tick, server age, pounce
		 * tick and run length, so clients see the same phase timing as the server.
		 */
		static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(PantherEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Float> HEADING = EntityDataManager.func_187226_a(PantherEntity.class,
				DataSerializers.field_187193_c);
		static final DataParameter<Integer> RUN_TICK = EntityDataManager.func_187226_a(PantherEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> END_TICK = EntityDataManager.func_187226_a(PantherEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(PantherEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> POUNCE_TICK = EntityDataManager.func_187226_a(PantherEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> RUN_LENGTH = EntityDataManager.func_187226_a(PantherEntity.class,
				DataSerializers.field_187192_b);

		@Nullable
		UUID targetId;
		/**
		 * Caster-to-target distance, refreshed during the charge and used to size the NPC run.
		 */
		double distance;
		Vector3d start = Vector3d.field_186680_a; // spawn point
		/**
		 * Blocks covered so far; the run ends at 20 blocks for NPC casts and at 48 for player
		 * casts.
		 */
		private double ran;
		/** Length of the run in ticks. */
		private int runTicks;
		/** Bodies already struck this run; each is hit once. */
		private final Set<UUID> struck = new HashSet<>();
		/** Player-cast variant: homes in on its target instead of running one line. */
		boolean playerHoming;
		/** Blocks run since the target was struck; negative until then. */
		private double overrun = -1D;

		/**
		 * Client factory constructor: the packet itself is ignored, and the spawn values arrive
		 * later through readSpawnData.
		 */
		public PantherEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DaruiBlackPanther.PANTHER, world);
		}

		public PantherEntity(EntityType<? extends PantherEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		@Override
		protected void func_70088_a() {
			// A value of -1 means unset here: no owner, not running, not finished, no pounce.
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(HEADING, 0F);
			this.field_70180_af.func_187214_a(RUN_TICK, -1);
			this.field_70180_af.func_187214_a(END_TICK, -1);
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
			this.field_70180_af.func_187214_a(POUNCE_TICK, -1);
			this.field_70180_af.func_187214_a(RUN_LENGTH, 0);
		}

		public float getHeading() {
			return this.field_70180_af.func_187225_a(HEADING);
		}

		/** -1 when the run has no pounce. */
		public int getPounceTick() {
			return this.field_70180_af.func_187225_a(POUNCE_TICK);
		}

		public int getRunLength() {
			return this.field_70180_af.func_187225_a(RUN_LENGTH);
		}

		public int getOwnerId() {
			return this.field_70180_af.func_187225_a(OWNER_ID);
		}

		/** Age as counted by the server; on the client taken from the synced value. */
		public int getServerAge() {
			return this.field_70170_p.field_72995_K ? this.field_70180_af.func_187225_a(SERVER_AGE) : this.field_70173_aa;
		}

		public Vector3d getStart() {
			return start;
		}

		@Nullable
		@Override
		public float[] storyPoseRig(float age) {
			// The rig is computed from the given age and the synced end tick alone.
			return DaruiBlackPantherMath.throwRig(age, this.getEndTick());
		}

		/** -1 while still charging; otherwise the tick the run began. */
		public int getRunTick() {
			return this.field_70180_af.func_187225_a(RUN_TICK);
		}

		/** -1 until finished; otherwise the tick the panther finished. */
		public int getEndTick() {
			return this.field_70180_af.func_187225_a(END_TICK);
		}

		@Nullable
		public LivingEntity getOwnerEntity() {
			// Resolves the synced owner id in the current world; an unknown id or a non-living
			// entity gives null.
			Entity owner = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
			return owner instanceof LivingEntity ? (LivingEntity) owner : null;
		}

		public boolean overWater() {
			// Samples 0.2 below the panther's height, so a panther level with a water surface
			// counts as over water.
			BlockPos below = new BlockPos(this.func_226277_ct_(), this.func_226278_cu_() - 0.2D, this.func_226281_cx_());
			FluidState fluid = this.field_70170_p.func_204610_c(below);
			return fluid.func_206884_a(FluidTags.field_206959_a);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// The client only advances its age and hands off to the renderer; movement, hits and
			// timing all run on the server.
			if (this.field_70170_p.field_72995_K) {
				// Taking the max keeps the client age from going backwards when the synced value
				// lags.
				this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(SERVER_AGE));
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
						() -> () -> DaruiBlackPantherRenderer.tickClient(this));
				return;
			}
			// Publishes the server age each tick so clients can catch up to it.
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
			LivingEntity owner = this.getOwnerEntity();
			int end = this.getEndTick();
			if (end >= 0) { // bursting: hold still, then vanish
				this.func_213317_d(Vector3d.field_186680_a);
				// The burst lasts 26 ticks after the end tick, e.g. an end tick of 40 removes the
				// panther once its age exceeds 66.
				if (this.field_70173_aa > end + 26)
					this.func_70106_y();
				return;
			}
			// Checked before any phase logic. The time-out uses 122 ticks for player casts and the
			// shared lifetime constant for NPC casts.
			if (owner == null || !owner.func_70089_S() || owner.field_70170_p != this.field_70170_p
					|| this.field_70173_aa > (this.playerHoming ? 122
							: DaruiBlackPantherMath.LIFETIME_TICKS)) {
				finish(owner, false); // owner gone or time up: vanish without a burst
				return;
			}
			int run = this.getRunTick();
			if (run < 0) {
				// Charging: hold still at the spawn.
				this.func_213317_d(Vector3d.field_186680_a);
				// Silenced before the run: end without a burst.
				if (CombatControlStatusSystem.isJutsuSilenced(owner)) {
					finish(owner, false);
					return;
				}
				// Face the target: player casts throughout the charge, NPC casts only early on.
				Entity live = this.playerHoming ? this.homingTarget(owner)
						: this.targetId == null ? null
								: ((ServerWorld) this.field_70170_p).func_217461_a(this.targetId);
				// After age 9 an NPC panther keeps its heading even if the target moves, so the
				// run line is locked in. A missing target keeps the previous heading and distance.
				if (live != null && (this.playerHoming || this.field_70173_aa < 9)) {
					this.field_70180_af.func_187227_b(HEADING,
							RockLeeTaijutsu.yawToward(this.func_213303_ch(), live.func_213303_ch()));
					// Distance is measured again from the panther itself, not from the caster.
					this.distance = Math.sqrt(this.func_70068_e(live));
				}
				// Setting RUN_TICK ends the charge; from the next tick getRunTick is non-negative
				// and one of the step methods runs instead.
				if (this.field_70173_aa >= 12) {
					// Player casts get a fixed 100-tick run.
					this.runTicks = this.playerHoming ? 100 : DaruiBlackPantherMath.runTicks(this.distance);
					// Player runs have no pounce, so getPounceTick stays -1 for them.
					this.field_70180_af.func_187227_b(POUNCE_TICK,
							this.playerHoming ? -1 : DaruiBlackPantherMath.pounceTick(this.distance, this.runTicks));
					this.field_70180_af.func_187227_b(RUN_LENGTH, this.runTicks);
					this.field_70180_af.func_187227_b(RUN_TICK, this.field_70173_aa);
					RockLeeTaijutsu.sound(owner, sound("black_panther_roar"), this.func_213303_ch(), 1.4F, 1F);
					shake(this, this.func_213303_ch(), 14D, 0.35F, 5);
				}
				return;
			}
			// into is the number of ticks since RUN_TICK was set.
			if (this.playerHoming)
				this.homingStep(owner, this.field_70173_aa - run);
			else
				this.runStep(owner, this.field_70173_aa - run);
		}

		/** Ground under the next homing step: climbs up to 3 blocks, drops up to 8; null when neither fits. */
		@Nullable
		private Double homingGround(Vector3d from, Vector3d next) {
			// Starts in the next point's block column at the current height plus 0.05, so a
			// panther standing exactly on a block top tests the block above it first.
			BlockPos.Mutable cursor = new BlockPos.Mutable(
					MathHelper.func_76128_c(next.field_72450_a),
					MathHelper.func_76128_c(from.field_72448_b + 0.05), MathHelper.func_76128_c(next.field_72449_c));
			// The cursor may climb through at most 3 blocks with a collision shape; a 4th one
			// returns null.
			int rise = (int) Math.ceil(3.0D);
			int risen = 0;
			while (!this.field_70170_p.func_180495_p(cursor).func_196952_d(this.field_70170_p, cursor).func_197766_b()) {
				if (++risen > rise)
					return null;
				cursor.func_189536_c(Direction.UP);
			}
			// The downward scan allows the climbed blocks plus 8 more, so it can reach about 8
			// blocks below the starting level.
			int drop = risen + (int) Math.ceil(8.0D);
			for (int n = 0; n <= drop; n++) {
				cursor.func_189536_c(Direction.DOWN);
				VoxelShape shape = this.field_70170_p.func_180495_p(cursor)
						.func_196952_d(this.field_70170_p, cursor);
				if (shape.func_197766_b())
					continue;
				// The first block with a shape gives the surface as its Y plus the top of its
				// shape, e.g. a bottom slab at Y 63 gives 63.5.
				double topY = cursor.func_177956_o() + shape.func_197758_c(Direction.Axis.Y);
				// Rejects a surface more than 3.1 above or 8 below the current height, e.g. from
				// 64.0 a top at 67.5 is refused and 67.0 is allowed.
				return (topY > from.field_72448_b + 3.0D + 0.1D
						|| topY < from.field_72448_b - 8.0D) ? null : Double.valueOf(topY);
			}
			return null;
		}

		/** The current target, kept or reacquired, or null. */
		@Nullable
		private LivingEntity homingTarget(LivingEntity owner) {
			// Looks up the stored target and lets the shared helper keep or replace it around a
			// point half a block above the panther. The result's UUID is stored, or cleared on
			// null, so strikes and the struck check follow the new target.
			Entity current = this.targetId == null ? null
					: ((ServerWorld) this.field_70170_p).func_217461_a(this.targetId);
			LivingEntity target = StormReleaseCastHelper.retainOrReacquire(owner,
					current instanceof LivingEntity ? (LivingEntity) current : null,
					this.func_213303_ch().func_72441_c(0D, 0.5D, 0D), this.field_70173_aa);
			this.targetId = target == null ? null : target.func_110124_au();
			return target;
		}

		/** Player homing run: steer toward the target, match its speed and advance along the ground in
		 * sub-steps. */
		private void homingStep(LivingEntity owner, int into) {
			// Once overrun has started, steering and speed matching stop and the panther keeps its
			// heading at the base speed.
			LivingEntity live = this.overrun >= 0D ? null : this.homingTarget(owner); // no homing once the target was struck
			double speed = 0.9D;
			if (live != null) {
				float want = RockLeeTaijutsu.yawToward(this.func_213303_ch(), live.func_213303_ch());
				// The heading is turned through steer with 36 as its third argument rather than
				// snapped to the desired yaw.
				this.field_70180_af.func_187227_b(HEADING, DaruiBlackPantherMath.steer(this.getHeading(), want,
						36.0F));
				// Target speed is estimated from its horizontal movement since its previous
				// position.
				double vx = live.func_226277_ct_() - live.field_70169_q;
				double vz = live.func_226281_cx_() - live.field_70166_s;
				speed = DaruiBlackPantherMath.pursuitSpeed(Math.sqrt(vx * vx + vz * vz));
			}
			// Sub-steps keep each slice at 0.9 blocks or less, e.g. a speed of 2.0 gives 3 slices
			// of about 0.67, each checked for footing and hits.
			int sub = Math.max(1, (int) Math.ceil(speed / 0.9D));
			double subStep = speed / sub;
			Vector3d dir = StoryKitSlashMath.facing(this.getHeading(), 0F);
			Vector3d begin = this.func_213303_ch();
			for (int slice = 0; slice < sub; slice++) {
				Vector3d from = this.func_213303_ch();
				Vector3d next = from.func_178787_e(dir.func_186678_a(subStep));
				Double groundY = this.homingGround(from, next);
				if (groundY == null) { // no footing: the burst still lands
					this.func_213317_d(this.func_213303_ch().func_178788_d(begin));
					this.finish(owner, true);
					return;
				}
				next = new Vector3d(next.field_72450_a, groundY, next.field_72449_c);
				this.func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
				this.ran += subStep;
				if (this.overrun >= 0D)
					this.overrun += subStep;
				// Striking per slice means a fast tick still sweeps its whole path in short
				// segments.
				this.strike(owner, from, next);
				// Once the current target's UUID is in struck, overrun starts at 0 and the panther
				// runs on before ending.
				if (this.overrun < 0D && this.targetId != null && this.struck.contains(this.targetId))
					this.overrun = 0D; // target struck: run on a little further
			}
			this.func_213317_d(this.func_213303_ch().func_178788_d(begin));
			this.field_70133_I = true;
			// Step sound on every third run tick, with a pitch between 0.9 and 1.1.
			if (into % 3 == 0)
				RockLeeTaijutsu.sound(owner, sound("black_panther_step"), this.func_213303_ch(), 0.6F,
						0.9F + this.field_70146_Z.nextFloat() * 0.2F);
			// Ends in a burst after 3 blocks of overrun, 100 run ticks or 48 blocks in total,
			// whichever comes first.
			if (this.overrun >= 3.0D || into >= this.runTicks
					|| this.ran >= 48.0D)
				this.finish(owner, true);
		}

		private void runStep(LivingEntity owner, int into) {
			Vector3d from = this.func_213303_ch();
			Vector3d dir = StoryKitSlashMath.facing(this.getHeading(), 0F);
			// NPC runs move a fixed 0.9 blocks per tick along the locked heading with no steering.
			Vector3d next = from.func_178787_e(dir.func_186678_a(0.9D));
			// Ground is searched from 1.1 above the next point. A rise of more than 1.1 or a drop
			// of more than 2.5 ends the run, e.g. from 64 a ground at 65 is accepted and one at 61
			// is not.
			Double groundY = KitsuchiSandwich.groundBelow((ServerWorld) this.field_70170_p,
					next.func_72441_c(0, 1.1D, 0));
			if (groundY == null || groundY > from.field_72448_b + 1.1D
					|| groundY < from.field_72448_b - 2.5D) {
				this.finish(owner, true); // cliff or wall: the run ends in a burst, not a drop
				return;
			}
			next = new Vector3d(next.field_72450_a, groundY, next.field_72449_c);
			// Motion holds this step's displacement.
			this.func_213317_d(next.func_178788_d(from));
			this.func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
			this.field_70133_I = true;
			this.ran += 0.9D;
			this.strike(owner, from, next);
			if (into % 3 == 0)
				RockLeeTaijutsu.sound(owner, sound("black_panther_step"), this.func_213303_ch(), 0.6F,
						0.9F + this.field_70146_Z.nextFloat() * 0.2F);
			// The pounce shake fires only on the tick equal to the pounce tick; -1 never matches
			// because into is never negative.
			if (into == this.getPounceTick())
				shake(this, this.func_213303_ch(), 12D, 0.4F, 5); // shake on the pounce
			// NPC runs end at runTicks or at 20 blocks; at 0.9 per tick the 20-block cap is
			// reached on the 23rd step.
			if (into >= this.runTicks || this.ran >= 20.0D)
				this.finish(owner, true);
		}

		/** Hit every legal body along the swept segment once; each hit spawns a shock on the body.
		 * Over water the reach is wider. */
		private void strike(LivingEntity owner, Vector3d from, Vector3d to) {
			boolean water = this.overWater();
			// Reach is 1.6 blocks on land and 3.5 over water, and it widens the candidate box on
			// both horizontal axes.
			double reach = (water ? 2.5D : 0.6D) + 1.0D;
			// Player casts search a taller box.
			AxisAlignedBB box = new AxisAlignedBB(from, to)
					.func_72314_b(reach, this.playerHoming ? 3.7D : 1.5D, reach);
			// The box only gathers candidates, leaving out the owner and bodies that fail the
			// state check; the path tests below decide the hits.
			List<LivingEntity> bodies = this.field_70170_p.func_175647_a(LivingEntity.class, box,
					candidate -> candidate != owner && candidate.func_70089_S());
			Vector3d delta = to.func_178788_d(from);
			double length = Math.sqrt(delta.func_189985_c());
			// A zero-length segment has no direction, so nothing is tested.
			if (length < 1.0E-6D)
				return;
			Vector3d dir = delta.func_186678_a(1D / length);
			for (LivingEntity body : bodies) {
				if (this.struck.contains(body.func_110124_au()))
					continue;
				Vector3d rel = body.func_213303_ch().func_178788_d(from);
				// Projects onto the path in the horizontal plane only; bodies more than 0.8 blocks
				// before the start or past the end are skipped.
				double along = rel.field_72450_a * dir.field_72450_a + rel.field_72449_c * dir.field_72449_c;
				if (along < -0.8D || along > length + 0.8D)
					continue;
				double across = rel.field_72450_a * dir.field_72449_c - rel.field_72449_c * dir.field_72450_a; // perpendicular distance to the path
				// In a player run the chased target passes if either hit test accepts it.
				boolean homingKill = this.playerHoming && body.func_110124_au().equals(this.targetId);
				// By precedence the || binds last, so a body is skipped when it misses both hit
				// tests or when the legality check fails.
				if (!DaruiBlackPantherMath.hits(across, body.func_226278_cu_() - to.field_72448_b, body.func_213311_cf(), water)
						&& !(homingKill && DaruiBlackPantherMath.homingHits(across, body.func_226278_cu_() - to.field_72448_b,
								body.func_213311_cf())) // the chased target gets its own hit test
						|| !YugitoMouseHairball.legalHit(owner, body))
					continue;
				this.struck.add(body.func_110124_au()); // each body is hit once
				// The branch follows isPlayerCast on the owner, not the playerHoming flag.
				if (StormReleaseCastHelper.isPlayerCast(owner)) {
					this.strikeForPlayer(owner, body); // player casts go through hard-control interception
					continue;
				}
				// NPC damage scales with the caster's level; any other owner uses a factor of 1.
				float power = owner instanceof ShinobiNpcEntity.CustomEntity
						? NpcJutsuCaster.levelScale((ShinobiNpcEntity.CustomEntity) owner)
						: 1F;
				// Saved before zeroing so the value can be put back if the attack is rejected.
				int hurtTime = body.field_70172_ad;
				body.field_70172_ad = 0; // each hit must land regardless of the hurt cooldown
				if (!ShinobiDamageFeedbackAttribution.attack(owner, body, ElementalJutsuDamage.lightningBall(owner),
						DaruiBlackPantherMath.damage(power))) {
					body.field_70172_ad = hurtTime;
					continue; // attack rejected: restore the cooldown, no shock
				}
				// Root and silence only on legal hostile impacts.
				if (YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, body))
					CombatControlStatusSystem.tryRootAndSilenceFrom(owner, body, 20,
							body.func_213303_ch());
				// The hit sound plays at half the body's height.
				Vector3d mouth = body.func_213303_ch().func_72441_c(0,
						body.func_213302_cg() * 0.5D, 0);
				// The shock carries the panther's current heading for its own display.
				ShockEntity.spawn(owner, body, this.getHeading());
				RockLeeTaijutsu.sound(owner, sound("black_panther_hit"), mouth, 1F, 1F);
			}
		}

		private void strikeForPlayer(LivingEntity owner, LivingEntity body) {
			// Interception is only requested when a root and silence would be acquired; otherwise
			// the result is NOT_APPLICABLE and the hit goes ahead.
			boolean silenceAvailable = CombatControlStatusSystem.wouldAcquireRootAndSilenceBeforeWoodClone(owner,
					body, 20, "storm_release_black_panther");
			YamatoWoodClonePassiveSystem.HardControlInterception result = silenceAvailable
					? YamatoWoodClonePassiveSystem.tryInterceptDamagingJutsuHardControl(owner, body,
							"storm_release_black_panther")
					: YamatoWoodClonePassiveSystem.HardControlInterception.NOT_APPLICABLE;
			// An intercepted attempt deals no damage, but the body is already in struck, so this
			// run never retries it.
			if (result.consumesControlAttempt())
				return;
			DamageSource cause =
					ElementalJutsuDamage.forRequirement("storm_black_panther", owner);
			int hurtTime = body.field_70172_ad;
			body.field_70172_ad = 0;
			// Player hits deal a flat 45 with a requirement-based source, unlike the level-scaled
			// NPC hit.
			if (!ShinobiDamageFeedbackAttribution.attack(owner, body, cause, 45.0F)) {
				body.field_70172_ad = hurtTime;
				return;
			}
			// Root and silence follow only accepted damage and reuse the same cause.
			CombatControlStatusSystem.tryRootAndSilenceFromAfterAcceptedHardControl(owner, body,
					20, body.func_213303_ch(), "storm_release_black_panther", cause);
			Vector3d mouth = body.func_213303_ch().func_72441_c(0, body.func_213302_cg() * 0.5D, 0);
			ShockEntity.spawn(owner, body, this.getHeading());
			RockLeeTaijutsu.sound(owner, sound("black_panther_hit"), mouth, 1F, 1F);
		}

		private void finish(@Nullable LivingEntity owner, boolean burst) {
			// A second call after END_TICK is set does nothing, so the burst plays at most once.
			if (this.getEndTick() >= 0)
				return;
			// END_TICK moves the tick loop into the 26-tick hold-and-remove branch.
			this.field_70180_af.func_187227_b(END_TICK, this.field_70173_aa);
			this.func_213317_d(Vector3d.field_186680_a);
			if (burst && owner != null) {
				Vector3d at = this.func_213303_ch().func_72441_c(0, 0.5, 0);
				RockLeeTaijutsu.sound(owner, sound("black_panther_burst"), at, 1.2F, 1F);
				shake(this, at, 16D, 0.5F, 7);
			}
			// Removes the LIVE entry only while it still points at this panther, so an entry
			// mapping the owner to a different panther is left in place.
			if (owner != null && LIVE.get(owner) == this)
				LIVE.remove(owner);
		}

		/** Follows an NPC caster's privacy; player casts have none. */
		@Override
		@Nullable
		public Entity privacyCaster() {
			LivingEntity owner = this.getOwnerEntity();
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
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
			// Any NBT load removes the panther at once, so a saved panther never resumes a run.
			this.func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			// The Forge spawn packet is what makes writeSpawnData and readSpawnData run.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Field order must match readSpawnData: owner, heading, age, then start x, y and z.
			buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
			buffer.writeFloat(this.field_70180_af.func_187225_a(HEADING));
			buffer.func_150787_b(this.field_70173_aa);
			buffer.writeDouble(this.start.field_72450_a);
			buffer.writeDouble(this.start.field_72448_b);
			buffer.writeDouble(this.start.field_72449_c);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// The validator checks for a payload here and for leftover bytes at the end.
			StrictPacketValidator.requirePayload(buffer, "Black Panther spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			float heading = buffer.readFloat();
			this.field_70180_af.func_187227_b(HEADING, Float.isFinite(heading) ? heading : 0F);
			// Age is clamped between 0 and the lifetime plus the 26-tick burst plus 2.
			this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0,
					DaruiBlackPantherMath.LIFETIME_TICKS + 26 + 2);
			double x = buffer.readDouble();
			double y = buffer.readDouble();
			double z = buffer.readDouble();
			// Non-finite coordinates fall back to the current position.
			this.start = Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
					? new Vector3d(x, y, z) : this.func_213303_ch();
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Black Panther spawn data");
		}
	}

	/** Shock effect on a struck body: follows it and vanishes after a beat. */
	public static final class ShockEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy {
		/**
		 * Synced owner id, struck body id and server age; -1 ids resolve to no entity.
		 */
		static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(ShockEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> VICTIM_ID = EntityDataManager.func_187226_a(ShockEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(ShockEntity.class,
				DataSerializers.field_187192_b);

		/**
		 * A plain field sent only in the spawn data, never synced afterwards.
		 */
		float heading;

		public ShockEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(DaruiBlackPanther.SHOCK, world);
		}

		public ShockEntity(EntityType<? extends ShockEntity> type, World world) {
			super(type, world);
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		static void spawn(LivingEntity owner, LivingEntity victim, float heading) {
			// Spawns nothing for a null owner or victim or on the client side.
			if (owner == null || victim == null || owner.field_70170_p.field_72995_K)
				return;
			ShockEntity shock = new ShockEntity(DaruiBlackPanther.SHOCK, owner.field_70170_p);
			shock.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			shock.field_70180_af.func_187227_b(VICTIM_ID, victim.func_145782_y());
			shock.heading = heading;
			// Starts at the victim's position; the tick then keeps it there.
			shock.func_70107_b(victim.func_226277_ct_(), victim.func_226278_cu_(), victim.func_226281_cx_());
			owner.field_70170_p.func_217376_c(shock);
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(VICTIM_ID, -1);
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
		}

		@Nullable
		public LivingEntity getOwnerEntity() {
			Entity owner = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
			return owner instanceof LivingEntity ? (LivingEntity) owner : null;
		}

		@Nullable
		public Entity getVictim() {
			return this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(VICTIM_ID));
		}

		public float getHeading() {
			return this.heading;
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Motion is zeroed and the position copied from the victim before the side split, so
			// the client moves it too.
			this.func_213317_d(Vector3d.field_186680_a);
			Entity victim = this.getVictim();
			if (victim != null)
				this.func_70107_b(victim.func_226277_ct_(), victim.func_226278_cu_(), victim.func_226281_cx_());
			if (this.field_70170_p.field_72995_K) {
				this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(SERVER_AGE));
				return;
			}
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
			// Removed after 24 ticks, or once the victim is gone or in another world.
			if (victim == null || victim.field_70170_p != this.field_70170_p
					|| this.field_70173_aa > 24)
				this.func_70106_y();
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			LivingEntity owner = this.getOwnerEntity();
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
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
			// As for the panther, an NBT load removes the shock at once.
			this.func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Field order must match readSpawnData: owner, victim, heading, age.
			buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
			buffer.func_150787_b(this.field_70180_af.func_187225_a(VICTIM_ID));
			buffer.writeFloat(this.heading);
			buffer.func_150787_b(this.field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Black Panther shock spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			this.field_70180_af.func_187227_b(VICTIM_ID, buffer.func_150792_a());
			float heading = buffer.readFloat();
			this.heading = Float.isFinite(heading) ? heading : 0F;
			// Age clamped to 0 through 26, just past the 24-tick removal.
			this.field_70173_aa = MathHelper.func_76125_a(buffer.func_150792_a(), 0, 26);
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Black Panther shock spawn data");
		}
	}
}
