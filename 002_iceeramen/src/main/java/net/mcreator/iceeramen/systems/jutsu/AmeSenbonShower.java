/*
 * Runs an NPC jutsu in which the caster holds an umbrella, throws it above a target and rains
 * damage under one to four canopies. canCastNpc gates a cast, and castNpc spawns a
 * SenbonShowerEntity and records it in SHOWERS, keyed by caster. While the umbrella is held,
 * onLivingUpdate roots the caster and turns them toward the target. The entity's server tick runs
 * the hold until age 14, then the toss, rain pulses, an end phase and removal. Clients rebuild the
 * whole animation from synced data parameters and their own copy of the age, and spawn purely
 * visual needles.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.AmeSenbonShowerRenderer;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.block.BlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Direction;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.shapes.VoxelShape;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * NPC senbon shower: an umbrella is thrown above the target's position and rains senbon on
 * everything standing beneath its canopies.
 */
@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class AmeSenbonShower extends IceeramenModElements.ModElement {

	// One live shower per caster.
	private static final Map<LivingEntity, AmeSenbonShower.SenbonShowerEntity> SHOWERS = new WeakHashMap<>();
	/**
	 * Persistent-data key on the caster holding the game time before which no cast bark plays
	 * again; castNpc moves it 400 ticks past each bark.
	 */
	private static final String CAST_BARK_KEY = "iceeramen_senbon_cast_bark";

	/**
	 * Move parameter name read through NpcFightRuntime.moveParam; the value is rounded and clamped
	 * to 1..4 umbrellas, with a default of 1.0 giving one umbrella.
	 */
	public static final String COUNT_PARAM = "count";

	/**
	 * Both ids are resolved through IceeramenModElements.sounds: the open sound plays at hold age
	 * 3 and the rain sound at age 36, once per canopy.
	 */
	static final ResourceLocation OPEN_SOUND = new ResourceLocation("iceeramen", "ame_umbrella_open");
	static final ResourceLocation RAIN_SOUND = new ResourceLocation("iceeramen", "ame_senbon_rain");

	/**
	 * Velocity updates are off because every tick places the entity from synced state. The client
	 * factory goes through the packet constructor, and readSpawnData then fills in owner, count
	 * and age.
	 */
	public static final EntityType<AmeSenbonShower.SenbonShowerEntity> SENBON_SHOWER = (EntityType<AmeSenbonShower.SenbonShowerEntity>) (EntityType<?>) EntityType.Builder
			.<AmeSenbonShower.SenbonShowerEntity>func_220322_a(AmeSenbonShower.SenbonShowerEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(false).setTrackingRange(64).setUpdateInterval(3)
			.setCustomClientFactory(AmeSenbonShower.SenbonShowerEntity::new).func_220321_a(0.5f, 0.5f)
			.func_206830_a("npc_senbon_shower").setRegistryName("npc_senbon_shower");

	public AmeSenbonShower(IceeramenModElements instance) {
		super(instance, 2625);
		// DistExecutor runs this registration only on the client distribution, so a dedicated
		// server never registers the renderer's model handler.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> FMLJavaModLoadingContext.get().getModEventBus()
				.register(new AmeSenbonShowerRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		// The supplier hands the registry the shared SENBON_SHOWER type lazily instead of building
		// a new one.
		elements.entities.add((Supplier<EntityType<?>>) () -> SENBON_SHOWER);
	}

	/** True while the caster has a live shower in any phase. */
	public static boolean isShowering(@Nullable LivingEntity npc) {
		// A SHOWERS entry can outlive its shower until onLivingUpdate or an unload removes it, so
		// the entity's own liveness is checked as well.
		AmeSenbonShower.SenbonShowerEntity live = npc == null ? null : SHOWERS.get(npc);
		return live != null && live.func_70089_S();
	}

	/** True while Ame is still holding the umbrella (not yet launched). */
	public static boolean isOpening(@Nullable LivingEntity npc) {
		AmeSenbonShower.SenbonShowerEntity live = npc == null ? null : SHOWERS.get(npc);
		// The held phase ends when tickHold sets LAUNCHED at age 14; from then on this returns
		// false even though the shower lives on.
		return live != null && live.func_70089_S() && !live.isLaunched();
	}

	/** Cast gate: distance band, line of sight and open air above the target. */
	public static boolean canCastNpc(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		// Casting is server-only and same-world only; a caster or target failing the liveness
		// check cannot cast.
		if (npc == null || target == null || !npc.func_70089_S() || !target.func_70089_S()
				|| target.field_70170_p != npc.field_70170_p || !(npc.field_70170_p instanceof ServerWorld))
			return false;
		// Any live shower blocks a second one, since SHOWERS holds one entity per caster. Being
		// rooted, being silenced or the other caster state checked here also blocks the cast.
		if (isShowering(npc) || npc.func_184218_aH() || CombatControlStatusSystem.isMovementRooted(npc)
				|| CombatControlStatusSystem.isJutsuSilenced(npc))
			return false;
		double distance = npc.func_70032_d(target);
		// The band is inclusive: 4.0 and 18.0 pass, while 3.9 and 18.1 fail.
		if (distance < 4.0 || distance > 18.0)
			return false;
		if (!npc.func_70685_l(target))
			return false;
		// openAirAbove measures from 0.1 above the target's feet and caps at 7.1. A ceiling whose
		// underside sits 5 blocks above the feet gives 4.9 and passes, while one at 4.5 gives 4.4
		// and fails.
		return openAirAbove(npc.field_70170_p, target.func_213303_ch(), npc) >= 4.7;
	}

	/** Spawns the shower, stops the caster's pathing and sets the cast cooldown. */
	public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (!canCastNpc(npc, target))
			return false;
		// Examples: a parameter of 2.5 rounds to 3, 7 clamps to 4, and 0 clamps to 1. spawn clamps
		// once more, so the count cannot leave 1..4.
		int count = MathHelper.func_76125_a((int) Math.round(NpcFightRuntime.moveParam(npc, "npc_senbon_shower", COUNT_PARAM, 1.0D)), 1, 4);
		AmeSenbonShower.SenbonShowerEntity shower = AmeSenbonShower.SenbonShowerEntity.spawn(npc, target, count);
		// spawn returns null when the world refuses the entity; nothing is recorded and no
		// cooldown is set in that case.
		if (shower == null)
			return false;
		// Any earlier entry for this caster is overwritten; canCastNpc has already refused while
		// that entry was live.
		SHOWERS.put(npc, shower);
		// Clearing the path here stops the walk on the cast tick; onLivingUpdate repeats it on
		// every tick until launch.
		npc.func_70661_as().func_75499_g();
		// The cooldown is only ever raised to 18 ticks, never shortened.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 18));
		long now = npc.field_70170_p.func_82737_E();
		// A missing key reads as 0, so the first cast barks. Later casts bark at most once per 400
		// ticks: a cast at time 1000 barks and stores 1400, one at 1200 stays silent, and one at
		// 1400 barks again.
		if (now >= npc.getPersistentData().func_74763_f(CAST_BARK_KEY)) {
			npc.getPersistentData().func_74772_a(CAST_BARK_KEY, now + 400L);
			NpcFightRuntime.bark(npc, "senbon");
		}
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187728_s, npc.func_213303_ch().func_72441_c(0.0D, 1.6D, 0.0D), 0.8F, 1.2F);
		return true;
	}

	/** Roots the caster while the umbrella is held and keeps her turned toward the target. */
	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		// Client entities leave before SHOWERS is read: its weak keys purge on every read, which
		// the client thread must not race with the server thread's writes.
		LivingEntity entity = event.getEntityLiving();
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			return;
		}
		// Cheap exit for the common case of no live showers, before any lookup.
		if (SHOWERS.isEmpty()) {
			return;
		}
		AmeSenbonShower.SenbonShowerEntity shower = SHOWERS.get(entity);
		if (shower == null) {
			return;
		}
		// Apart from world unload and server stop, this is where entries of finished showers leave
		// the map, on the caster's next update.
		if (!shower.func_70089_S()) {
			// Forget showers that have ended.
			SHOWERS.remove(entity);
			return;
		}
		// Only the held phase of a ShinobiNpcEntity caster is controlled; after launch the caster
		// is free to move.
		if (shower.isLaunched() || !(entity instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		npc.func_70661_as().func_75499_g();
		// Horizontal motion is zeroed, and vertical motion is kept only when downward, so the
		// caster can still fall but not rise. A vertical speed of 0.3 becomes 0, while -0.5 stays
		// -0.5.
		npc.func_213293_j(0.0D, Math.min(0.0D, npc.func_213322_ci().field_72448_b), 0.0D);
		// Face the target while holding the umbrella.
		LivingEntity target = shower.targetEntity();
		if (target != null) {
			// The same yaw goes into all three rotation fields, so the caster's whole pose points
			// at the target.
			float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
			npc.field_70177_z = yaw;
			npc.field_70759_as = yaw;
			npc.field_70761_aq = yaw;
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Forget showers whose casters were in the unloaded world.
		if (event.getWorld() == null || event.getWorld().func_201670_d()) {
			return;
		}
		// Calling removeIf on the key set also drops the matching map entries. Client worlds are
		// skipped, so this works only on the server-side map contents.
		SHOWERS.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		// Prevent a stale shower reference from leaking into a later integrated-server session.
		SHOWERS.clear();
	}

	/** Free height above a point, capped at the full wanted height. */
	static double openAirAbove(World world, Vector3d feet, @Nullable Entity context) {
		// Full wanted height; the result is never above it.
		double want = 7.1000000000000005D;
		// The ray starts 0.1 above the point so it does not stop on the surface the point rests
		// on.
		Vector3d from = feet.func_72441_c(0.0D, 0.1D, 0.0D);
		BlockRayTraceResult hit = world.func_217299_a(
				new RayTraceContext(from, from.func_72441_c(0.0D, want, 0.0D), RayTraceContext.BlockMode.COLLIDER,
						RayTraceContext.FluidMode.NONE, context));
		// No block in reach returns the full height, and fluids are ignored, so water overhead
		// does not count as a roof.
		if (hit == null || hit.func_216346_c() != RayTraceResult.Type.BLOCK)
			return want;
		// Distance from the ray start to the hit, never negative.
		return Math.max(0.0D, hit.func_216347_e().field_72448_b - from.field_72448_b);
	}

	/** Height of the first block or fluid surface below a point, else the point's own height. */
	static double groundBelow(World world, Vector3d spot, @Nullable Entity context) {
		// The ray runs from one block above the spot to six below it, and counts fluids, so a spot
		// over water settles on the water surface. A spot at y 64 over a floor at 62 returns 62;
		// with nothing in reach the spot's own y comes back.
		Vector3d from = spot.func_72441_c(0.0D, 1.0D, 0.0D);
		BlockRayTraceResult hit = world.func_217299_a(
				new RayTraceContext(from, spot.func_72441_c(0.0D, -6.0D, 0.0D), RayTraceContext.BlockMode.COLLIDER,
						RayTraceContext.FluidMode.ANY, context));
		if (hit == null || hit.func_216346_c() != RayTraceResult.Type.BLOCK)
			return spot.field_72448_b;
		return hit.func_216347_e().field_72448_b;
	}

	/** Only living targets that are hostile to an NPC caster and otherwise legal can be hit. */
	static boolean legalHit(LivingEntity owner, LivingEntity target) {
		// Null, self and dead targets are rejected before any hostility check.
		if (owner == null || target == null || target == owner || !target.func_70089_S())
			return false;
		// Only an NPC owner needs hostility toward the target. Every owner must then pass
		// MizukiFumaShuriken.legalHit.
		if (owner instanceof ShinobiNpcEntity.CustomEntity
				&& !RaigaLightningMoves.isHostile((ShinobiNpcEntity.CustomEntity) owner, target))
			return false;
		return MizukiFumaShuriken.legalHit(owner, target);
	}

	/** Server-authoritative umbrella-shower lifecycle; every client derives its pose from this state. */
	public static final class SenbonShowerEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy, StoryNpcPoseDriver {
		/**
		 * Synced network id of the caster; -1 until spawn sets it.
		 */
		private static final DataParameter<Integer> OWNER_ID = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> COUNT = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Boolean> LAUNCHED = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187198_h);
		// Hand position at launch: the toss flies from here to the grip.
		private static final DataParameter<Float> FROM_X = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> FROM_Y = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> FROM_Z = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187193_c);
		/**
		 * Grip centre of the hang layout, set once at launch from the target spot and ground
		 * height; hangGrips spreads the umbrellas around it.
		 */
		private static final DataParameter<Float> GRIP_X = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> GRIP_Y = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> GRIP_Z = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187193_c);
		/**
		 * Ground height under the spot, used for the drop distance, hit boxes and visual needle
		 * targets.
		 */
		private static final DataParameter<Float> GROUND_Y = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187193_c);
		/**
		 * Yaw from caster to target at launch; it orients the hang layout.
		 */
		private static final DataParameter<Float> YAW = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187193_c);
		// -1 while raining; the age at which the rain stopped (or the caster was lost).
		private static final DataParameter<Integer> END_AT = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187192_b);
		// True once the hang collapsed from a lost caster: the umbrella falls to the ground.
		private static final DataParameter<Boolean> DROP = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187198_h);
		// Mirrors the server age so clients stay in step with the animation.
		private static final DataParameter<Integer> SERVER_AGE = EntityDataManager
				.func_187226_a(AmeSenbonShower.SenbonShowerEntity.class, DataSerializers.field_187192_b);

		/**
		 * Visual needles spawned per canopy per tick while raining. NEEDLE_SPEED is in blocks per
		 * tick and sets flight time, and STICK_TICKS is how long a stuck needle remains after
		 * landing.
		 */
		public static final int NEEDLES_PER_TICK = 3;
		public static final double NEEDLE_SPEED = 1.7D;
		public static final int STICK_TICKS = 26;
		/**
		 * Cap on visual needles alive at once across all canopies.
		 */
		private static final int MAX_NEEDLES = 480;

		/**
		 * Kept only in memory on the server and never synced, so targetEntity returns null on
		 * clients.
		 */
		@Nullable
		private UUID targetId;

		// Client-side visual senbon and the cached ground columns per grip.
		public final List<AmeSenbonShower.SenbonShowerEntity.Needle> needles = new ArrayList<>();
		/**
		 * Keyed by umbrella index and filled once per index by shadowColumns(k, grip). Later calls
		 * return the cached list even if passed a different grip.
		 */
		public final Map<Integer, List<float[]>> shadowColumns = new HashMap<>();
		/**
		 * Randomness for client visuals only; no gameplay result depends on it.
		 */
		private final Random visuals = new Random();

		public SenbonShowerEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			// The packet is not read here; readSpawnData fills owner, count and age afterwards.
			this(AmeSenbonShower.SENBON_SHOWER, world);
		}

		public SenbonShowerEntity(EntityType<? extends AmeSenbonShower.SenbonShowerEntity> type, World world) {
			super(type, world);
			// Set before the first tick; each tick also resets motion and places the entity from
			// its phase.
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		@Nullable
		static AmeSenbonShower.SenbonShowerEntity spawn(ShinobiNpcEntity.CustomEntity owner, LivingEntity target,
				int count) {
			AmeSenbonShower.SenbonShowerEntity shower = new AmeSenbonShower.SenbonShowerEntity(AmeSenbonShower.SENBON_SHOWER, owner.field_70170_p);
			// The owner is stored by network id so clients can resolve it; the target is stored by
			// UUID only on the server.
			shower.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			shower.field_70180_af.func_187227_b(COUNT, MathHelper.func_76125_a(count, 1, 4));
			shower.targetId = target.func_110124_au();
			// At age 0 the spawn position is the held grip, so the first frame starts in the hand.
			Vector3d hand = shower.handPoint(owner, 0.0f, 1.0f);
			shower.func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
			// The shower is returned only when the world accepted it.
			return owner.field_70170_p.func_217376_c(shower) ? shower : null;
		}

		@Override
		protected void func_70088_a() {
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(COUNT, 1);
			this.field_70180_af.func_187214_a(LAUNCHED, Boolean.FALSE);
			this.field_70180_af.func_187214_a(FROM_X, 0.0f);
			this.field_70180_af.func_187214_a(FROM_Y, 0.0f);
			this.field_70180_af.func_187214_a(FROM_Z, 0.0f);
			this.field_70180_af.func_187214_a(GRIP_X, 0.0f);
			this.field_70180_af.func_187214_a(GRIP_Y, 0.0f);
			this.field_70180_af.func_187214_a(GRIP_Z, 0.0f);
			this.field_70180_af.func_187214_a(GROUND_Y, 0.0f);
			this.field_70180_af.func_187214_a(YAW, 0.0f);
			// -1 marks the rain as still running; any value of 0 or more is the age at which the
			// end phase began.
			this.field_70180_af.func_187214_a(END_AT, -1);
			this.field_70180_af.func_187214_a(DROP, Boolean.FALSE);
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
		}

		public int getCount() {
			// Clamped on read as well, so an out-of-range synced value still yields 1..4
			// umbrellas.
			return MathHelper.func_76125_a(this.field_70180_af.func_187225_a(COUNT), 1, 4);
		}

		public boolean isLaunched() {
			return this.field_70180_af.func_187225_a(LAUNCHED);
		}

		public int getEndAt() {
			return this.field_70180_af.func_187225_a(END_AT);
		}

		public boolean isDropping() {
			return this.field_70180_af.func_187225_a(DROP);
		}

		public double getGroundY() {
			return this.field_70180_af.func_187225_a(GROUND_Y);
		}

		@Nullable
		public LivingEntity getOwnerEntity() {
			// Resolved through the synced network id, so this works on both sides; a non-living or
			// missing entity gives null.
			Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		@Nullable
		LivingEntity targetEntity() {
			// Server-only UUID lookup; the target must also still be alive.
			if (this.targetId == null || !(this.field_70170_p instanceof ServerWorld))
				return null;
			Entity entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetId);
			return entity instanceof LivingEntity && entity.func_70089_S() ? (LivingEntity) entity : null;
		}

		public float age(float partialTicks) {
			// Whole ticks plus a clamped fraction, so age(0.5) at tick 20 is 20.5.
			return this.field_70173_aa + MathHelper.func_76131_a(partialTicks, 0.0f, 1.0f);
		}

		/** World position of the umbrella grip held in the owner's hand. */
		public Vector3d handPoint(LivingEntity owner, float age, float partialTicks) {
			// The offset from heldGrip is [right, up, forward] for an owner 1.8 tall, scaled by
			// the owner's height; a 2.7-tall owner scales it by 1.5.
			double[] offset = AmeSenbonShowerMath.heldGrip(age);
			double scale = owner.func_213302_cg() / 1.8D;
			// Clients interpolate body yaw between frames; the server overrides it with the
			// current body yaw.
			float yaw = MathHelper.func_219799_g(partialTicks, owner.field_70760_ar, owner.field_70761_aq);
			if (!owner.field_70170_p.field_72995_K) {
				yaw = owner.field_70761_aq;
			}
			double rad = Math.toRadians(yaw);
			// At yaw 0, forward is (0,0,1) and right is (-1,0,0); at yaw 90, forward is (-1,0,0).
			Vector3d forward = new Vector3d(-Math.sin(rad), 0.0D, Math.cos(rad));
			Vector3d right = new Vector3d(-Math.cos(rad), 0.0D, -Math.sin(rad));
			// Feet are interpolated between the previous and current positions so the grip follows
			// the owner smoothly between ticks.
			Vector3d feet = new Vector3d(
					MathHelper.func_219803_d(partialTicks, owner.field_70169_q, owner.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, owner.field_70167_r, owner.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, owner.field_70166_s, owner.func_226281_cx_()));
			return feet.func_178787_e(right.func_186678_a(offset[0] * scale)).func_72441_c(0.0D, offset[1] * scale, 0.0D)
					.func_178787_e(forward.func_186678_a(offset[2] * scale));
		}

		/** World positions of the hanging grips. */
		public Vector3d[] hangGrips() {
			// Computed only from synced centre, yaw and count, so the server and every client get
			// the same grips.
			Vector3d centre = new Vector3d(this.field_70180_af.func_187225_a(GRIP_X),
					this.field_70180_af.func_187225_a(GRIP_Y), this.field_70180_af.func_187225_a(GRIP_Z));
			return AmeSenbonShowerMath.layout(centre, this.field_70180_af.func_187225_a(YAW), this.getCount());
		}

		Vector3d tossFrom() {
			return new Vector3d(this.field_70180_af.func_187225_a(FROM_X), this.field_70180_af.func_187225_a(FROM_Y),
					this.field_70180_af.func_187225_a(FROM_Z));
		}

		/** Grip position of umbrella k; before launch only the held umbrella (k == 0) exists. */
		@Nullable
		public Vector3d umbrellaGrip(int k, float age, float partialTicks) {
			LivingEntity owner = this.getOwnerEntity();
			// Before launch, or before age 14, only umbrella 0 exists and it sits in the hand;
			// other indices return null.
			if (!this.isLaunched() || age < 14.0F)
				return k == 0 && owner != null ? this.handPoint(owner, age, partialTicks) : null;
			Vector3d[] grips = this.hangGrips();
			if (k >= grips.length)
				return null;
			Vector3d hang = grips[k];
			// A live hang bobs; each canopy keeps its own rhythm.
			float bob = (float) Math.sin((age + k * 7.0F) * 0.21F) * 0.06F;
			int endAt = this.getEndAt();
			// End phase: t runs from 0 to 1 over the 14 ticks after endAt. With the caster present
			// and no drop, the umbrella flies back to the age-0 hand grip.
			if (endAt >= 0 && age > endAt) {
				double t = (age - endAt) / 14.0D;
				if (!this.isDropping() && owner != null)
					return AmeSenbonShowerMath.back(hang, this.handPoint(owner, 0.0F, partialTicks), t);
				// Lost caster: the umbrella falls to the ground.
				double fall = Math.max(0.0D, hang.field_72448_b - this.getGroundY() - 0.4D);
				return hang.func_72441_c(0.0D, -fall * MathHelper.func_151237_a(t, 0.0D, 1.0D) * MathHelper.func_151237_a(t, 0.0D, 1.0D), 0.0D);
			}
			// Toss phase, ages 14 to 28: each umbrella flies from the frozen launch hand point to
			// its hang.
			float into = age - 14.0F;
			if (into < 14.0F)
				return AmeSenbonShowerMath.toss(this.tossFrom(), hang, into / 14.0F);
			return hang.func_72441_c(0.0D, bob, 0.0D);
		}

		public float umbrellaScale(int k, float age) {
			// Scale is 1.0 while held, then grows to 1.25 over the 14-tick toss.
			if (!this.isLaunched() || age < 14.0F)
				return 1.0F;
			float into = age - 14.0F;
			float s = 1.0F + 0.25F * MathHelper.func_76131_a(into / 14.0F, 0.0F, 1.0F);
			// Extra umbrellas grow in over three ticks.
			if (k > 0)
				s *= 0.4F + 0.6F * MathHelper.func_76131_a(into / 3.0F, 0.0F, 1.0F);
			int endAt = this.getEndAt();
			// In the end phase this replaces the scale, shrinking from 1.25 back to 1.0 over 14
			// ticks.
			if (endAt >= 0 && age > endAt)
				s = 1.25F + (1.0F - 1.25F) * MathHelper.func_76131_a((age - endAt) / 14.0F, 0.0F, 1.0F);
			return s;
		}

		@Override
		@Nullable
		public float[] storyPoseRig(float age) {
			// A pose rig is supplied only for the first 24 age units, which covers the whole hold;
			// after that null leaves the caster's pose alone.
			return age > 24.0F ? null : AmeSenbonShowerMath.holdRig(age);
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Motion is cleared each tick; position is set explicitly from the phase on both
			// sides.
			this.func_213317_d(Vector3d.field_186680_a);
			LivingEntity owner = this.getOwnerEntity();
			if (this.field_70170_p.field_72995_K) {
				// The client age never moves backward but jumps forward to the synced server age,
				// so the client timeline does not lag behind.
				this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(SERVER_AGE));
				Vector3d at = this.umbrellaGrip(0, this.field_70173_aa, 1.0F);
				if (at != null) {
					this.func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
				}
				this.tickNeedles(owner);
				// Renderer-side per-tick work runs only on the client distribution.
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> AmeSenbonShowerRenderer.tickClient(this));
				return;
			}
			// The age is published each tick so clients can catch up through SERVER_AGE.
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
			int age = this.field_70173_aa;
			// Hard lifetime: the normal timeline ends at age 90, and anything older than 110 is
			// removed in any phase.
			if (age > 110) {
				this.func_70106_y();
				return;
			}
			// The caster counts as lost when it is missing, dead, removed or in another world.
			boolean ownerGone = owner == null || !owner.func_70089_S() || owner.field_70128_L
					|| owner.field_70170_p != this.field_70170_p;
			if (!this.isLaunched()) {
				// Losing the caster before launch removes the shower at once, with no drop
				// animation.
				if (ownerGone) {
					this.func_70106_y();
					return;
				}
				this.tickHold(owner, age);
				return;
			}
			int endAt = this.getEndAt();
			// After launch, losing the caster starts the end phase once, as a drop; endAt is
			// already 0 or more on later ticks, so it is not restarted.
			if (ownerGone && endAt < 0) {
				this.field_70180_af.func_187227_b(DROP, Boolean.TRUE);
				this.field_70180_af.func_187227_b(END_AT, age);
				endAt = age;
			}
			Vector3d[] grips = this.hangGrips();
			// The server keeps the entity on umbrella 0's hang; it does not follow the toss path.
			this.func_70107_b(grips[0].field_72450_a, grips[0].field_72448_b, grips[0].field_72449_c);
			if (endAt >= 0) {
				// Removal comes 14 ticks into the end phase, when the retract or fall animation
				// finishes. The closing sound plays only when the caster is present and the
				// umbrella was returned rather than dropped.
				if (age >= endAt + 14) {
					if (!ownerGone && !this.isDropping()) {
						sound(owner, SoundEvents.field_187728_s, owner.func_213303_ch().func_72441_c(0.0D, 1.4D, 0.0D), 0.8F, 1.0F);
					}
					this.func_70106_y();
				}
				return;
			}
			// Age 28 is when the 14-tick toss lands.
			if (age == 28) {
				sound(owner, SoundEvents.field_203271_im, grips[0], 0.55F, 1.7F);
			}
			// One rain sound per canopy.
			if (age == 36) {
				SoundEvent rain = IceeramenModElements.sounds.get(RAIN_SOUND);
				for (int k = 0; k < grips.length; k++) {
					sound(owner, rain, grips[k].func_72441_c(0.0D, -2.0D, 0.0D), k == 0 ? 1.0F : 0.55F, 0.96F + 0.04F * k);
				}
			}
			// Damage falls only on ages chosen by isPulseTick. Pulse ticks stop once END_AT is
			// set, because the end branch above returns first.
			if (AmeSenbonShowerMath.isPulseTick(age)) {
				this.pulse(owner, grips);
			}
			// END_AT is written on the first tick at or after 76; on the next tick the end branch
			// returns early, so the value stays fixed.
			if (age >= 76) {
				this.field_70180_af.func_187227_b(END_AT, age);
			}
		}

		private void tickHold(LivingEntity owner, int age) {
			// During the hold the entity tracks the moving hand each tick.
			Vector3d hand = this.handPoint(owner, age, 1.0F);
			this.func_70107_b(hand.field_72450_a, hand.field_72448_b, hand.field_72449_c);
			if (age == 3) {
				sound(owner, IceeramenModElements.sounds.get(OPEN_SOUND), hand.func_72441_c(0.0D, 1.0D, 0.0D), 1.0F, 1.0F);
			}
			// Launch happens only at age 14; the caller stops calling this once LAUNCHED is true.
			if (age < 14)
				return;
			LivingEntity target = this.targetEntity();
			// A missing or cross-world target at launch removes the shower instead of throwing it.
			if (target == null || target.field_70170_p != this.field_70170_p) {
				this.func_70106_y();
				return;
			}
			// The spot comes from the target's position and its motion, both passed to
			// AmeSenbonShowerMath.spot.
			Vector3d spot = AmeSenbonShowerMath.spot(target.func_213303_ch(), target.func_213322_ci());
			double ground = groundBelow(this.field_70170_p, spot, this);
			Vector3d groundSpot = new Vector3d(spot.field_72450_a, ground, spot.field_72449_c);
			// The hover height comes from the open air above the ground spot.
			double head = openAirAbove(this.field_70170_p, groundSpot, this);
			// A negative hover height means no room for a hover and triggers the 3.0 fallback.
			double height = AmeSenbonShowerMath.hoverGripHeight(head);
			// No room for a hover: fall back to a fixed height.
			if (height < 0.0D) {
				height = 3.0D;
			}
			float yaw = RockLeeTaijutsu.yawToward(owner.func_213303_ch(), target.func_213303_ch());
			// Freeze the launch hand point: the toss flies from here, not from the moving hand.
			this.field_70180_af.func_187227_b(FROM_X, (float) hand.field_72450_a);
			this.field_70180_af.func_187227_b(FROM_Y, (float) hand.field_72448_b);
			this.field_70180_af.func_187227_b(FROM_Z, (float) hand.field_72449_c);
			// The grip centre sits above the spot horizontally, at ground plus hover height
			// vertically.
			this.field_70180_af.func_187227_b(GRIP_X, (float) spot.field_72450_a);
			this.field_70180_af.func_187227_b(GRIP_Y, (float) (ground + height));
			this.field_70180_af.func_187227_b(GRIP_Z, (float) spot.field_72449_c);
			this.field_70180_af.func_187227_b(GROUND_Y, (float) ground);
			this.field_70180_af.func_187227_b(YAW, yaw);
			this.field_70180_af.func_187227_b(LAUNCHED, Boolean.TRUE);
			// Swing the arm as the umbrella is thrown.
			if (owner instanceof ShinobiNpcEntity.CustomEntity) {
				// Only ShinobiNpcEntity casters swing their arm.
				owner.func_184609_a(Hand.MAIN_HAND);
			}
			sound(owner, SoundEvents.field_203274_ip, hand, 0.8F, 1.15F);
			sound(owner, SoundEvents.field_187730_dW, hand, 0.6F, 1.4F);
		}

		/** Damage pulse against every legal target under an open canopy. */
		private void pulse(LivingEntity owner, Vector3d[] grips) {
			// Rim height at scale 1.0, times 1.25 to match the fully grown canopy from
			// umbrellaScale.
			double rim = AmeSenbonShowerMath.rimHeight(1.0F) * 1.25D;
			double ground = this.getGroundY();
			double minX = Double.MAX_VALUE;
			double maxX = -Double.MAX_VALUE;
			double minZ = Double.MAX_VALUE;
			double maxZ = -Double.MAX_VALUE;
			// The search box spans every grip plus 5 blocks horizontally, from 3 below ground up
			// to the highest rim. Grips at x 10 and 14 give x 5 to 19.
			double top = ground;
			for (Vector3d grip : grips) {
				minX = Math.min(minX, grip.field_72450_a);
				maxX = Math.max(maxX, grip.field_72450_a);
				minZ = Math.min(minZ, grip.field_72449_c);
				maxZ = Math.max(maxZ, grip.field_72449_c);
				top = Math.max(top, grip.field_72448_b + rim);
			}
			double r = 5.0D;
			AxisAlignedBB box = new AxisAlignedBB(minX - r, ground - 3.0D, minZ - r, maxX + r, top, maxZ + r);
			for (LivingEntity target : this.field_70170_p.func_175647_a(LivingEntity.class, box,
					candidate -> candidate != null && candidate.func_70089_S() && candidate != owner)) {
				// The box is only a coarse filter; each candidate must also be under open rain and
				// a legal hit.
				if (!this.underOpenRain(target, grips, rim) || !AmeSenbonShower.legalHit(owner, target))
					continue;
				DamageSource source = DamageSource.func_76356_a(this, owner);
				// The target's field is zeroed before the attack and restored only when the hit
				// does not land, so a missed pulse leaves it unchanged.
				int previous = target.field_70172_ad;
				target.field_70172_ad = 0;
				// Each pulse deals 1.5 through the attribution helper, with this entity as the
				// direct source and the caster as the owner.
				boolean landed = ShinobiDamageFeedbackAttribution.attack(owner, target, source, 1.5F);
				if (!landed) {
					target.field_70172_ad = previous;
					continue;
				}
				Vector3d at = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.8D, 0.0D);
				sound(owner, SoundEvents.field_187731_t, at, 0.45F, 1.75F);
			}
		}

		/** True when the target is under some canopy with no roof between it and the rain. */
		boolean underOpenRain(LivingEntity target, Vector3d[] grips, double rim) {
			// Half the target's width widens the under-canopy test to the body, not just its
			// centre.
			double half = target.func_213311_cf() * 0.5D;
			double feet = target.func_226278_cu_();
			double head = feet + target.func_213302_cg();
			// Targets whose head is more than 3 blocks below the ground are out of reach.
			if (head < this.getGroundY() - 3.0D)
				return false;
			for (Vector3d grip : grips) {
				if (!AmeSenbonShowerMath.underRain(target.func_226277_ct_() - grip.field_72450_a,
						target.func_226281_cx_() - grip.field_72449_c, half))
					continue;
				double canopy = grip.field_72448_b + rim;
				// A target standing above this canopy's rim is not under it; the next grip is
				// tried.
				if (feet > canopy)
					continue;
				Vector3d from = new Vector3d(target.func_226277_ct_(), canopy - 0.1D, target.func_226281_cx_());
				Vector3d to = new Vector3d(target.func_226277_ct_(), Math.max(feet, head - 0.1D), target.func_226281_cx_());
				// When the canopy underside is not above the head, there is no gap for a roof, so
				// the target counts as exposed without a ray.
				if (from.field_72448_b <= to.field_72448_b)
					return true;
				BlockRayTraceResult roof = this.field_70170_p.func_217299_a(new RayTraceContext(from, to,
						RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
				// No block between canopy and head means the rain reaches the target; a roof under
				// one canopy still lets another canopy count.
				if (roof == null || roof.func_216346_c() != RayTraceResult.Type.BLOCK)
					return true;
			}
			return false;
		}

		/** One fired senbon: origin on the canopy rim, arrival where it struck. */
		public static final class Needle {
			public final Vector3d from;
			public final Vector3d to;
			public final int born;
			public final int flight;
			public final boolean sticks;

			Needle(Vector3d from, Vector3d to, int born, int flight, boolean sticks) {
				this.from = from;
				this.to = to;
				this.born = born;
				this.flight = flight;
				this.sticks = sticks;
			}
		}

		/** Client-side: spawns visual needles from each canopy rim while it rains. */
		private void tickNeedles(@Nullable LivingEntity owner) {
			int age = this.field_70173_aa;
			// Expiry example: born 40, flight 3 and sticking means it is removed once age passes
			// 69.
			this.needles.removeIf(n -> age > n.born + n.flight + (n.sticks ? STICK_TICKS : 0));
			// Old needles keep expiring outside the rain window; new ones spawn only while
			// isRaining allows.
			if (!this.isLaunched() || !AmeSenbonShowerMath.isRaining(age, this.getEndAt()))
				return;
			Vector3d[] grips = this.hangGrips();
			float spin = AmeSenbonShowerMath.spinAngle(age, this.getEndAt());
			// Rim radius and height use the 1.25 full canopy scale; needles start 0.05 below the
			// rim.
			double rimR = AmeSenbonShowerMath.rimRadius(1.0F) * 1.25D;
			double rimY = AmeSenbonShowerMath.rimHeight(1.0F) * 1.25D - 0.05D;
			for (int k = 0; k < grips.length; k++) {
				Vector3d grip = grips[k];
				// Candidate players lie within 4 blocks horizontally of this grip, between 2 below
				// ground and the grip height, excluding those filtered out by the second check.
				List<PlayerEntity> under = this.field_70170_p.func_175647_a(PlayerEntity.class,
						new AxisAlignedBB(grip.field_72450_a - 4.0D, this.getGroundY() - 2.0D, grip.field_72449_c - 4.0D,
								grip.field_72450_a + 4.0D, grip.field_72448_b, grip.field_72449_c + 4.0D),
						e -> e != null && e.func_70089_S() && !e.func_175149_v());
				// Up to three needles per canopy per tick, stopping early once the shared 480 cap
				// is reached.
				for (int i = 0; i < NEEDLES_PER_TICK && this.needles.size() < MAX_NEEDLES; i++) {
					double a = Math.toRadians(spin + this.visuals.nextFloat() * 360.0F);
					Vector3d from = grip.func_72441_c(Math.cos(a) * rimR, rimY, Math.sin(a) * rimR);
					// A quarter of the needles aim at a player under the canopy.
					boolean aimed = !under.isEmpty() && this.visuals.nextFloat() < 0.25F;
					Vector3d to;
					if (aimed) {
						PlayerEntity body = under.get(this.visuals.nextInt(under.size()));
						to = body.func_213303_ch().func_72441_c((this.visuals.nextFloat() - 0.5F) * body.func_213311_cf(),
								body.func_213302_cg() * (0.35F + this.visuals.nextFloat() * 0.6F),
								(this.visuals.nextFloat() - 0.5F) * body.func_213311_cf());
					} else {
						// Taking the square root of the random number spreads the landing points
						// evenly over a disc of radius 4; aiming 1.5 below ground makes the ray
						// reach the ground.
						double r = 4.0D * Math.sqrt(this.visuals.nextDouble());
						double b = this.visuals.nextDouble() * Math.PI * 2.0D;
						to = new Vector3d(grip.field_72450_a + Math.cos(b) * r, this.getGroundY() - 1.5D,
								grip.field_72449_c + Math.sin(b) * r);
					}
					// In effect a needle sticks only when its ray hits a block: aimed needles
					// start with false, and unaimed ones are reset to false below when nothing is
					// hit.
					boolean sticks = !aimed;
					BlockRayTraceResult hit = this.field_70170_p.func_217299_a(new RayTraceContext(from, to,
							RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.ANY, this));
					if (hit != null && hit.func_216346_c() == RayTraceResult.Type.BLOCK) {
						Vector3d dir = to.func_178788_d(from).func_72432_b();
						// The end point is pushed 0.12 past the hit along the flight so the needle
						// looks embedded.
						to = hit.func_216347_e().func_178787_e(dir.func_186678_a(0.12D));
						sticks = true;
					} else if (!aimed) {
						// Unaimed needles that hit no block do not stick.
						sticks = false;
					}
					// Flight ticks are distance divided by 1.7, rounded, with a minimum of 3: 8.5
					// blocks gives 5 ticks and 2 blocks gives 3.
					int flight = Math.max(3, (int) Math.round(from.func_72438_d(to) / NEEDLE_SPEED));
					this.needles.add(new Needle(from, to, age, flight, sticks));
				}
			}
		}

		/** Cached top surface heights of the blocks within the rain radius around grip k. */
		public List<float[]> shadowColumns(int k, Vector3d grip) {
			List<float[]> cached = this.shadowColumns.get(k);
			if (cached != null)
				return cached;
			List<float[]> columns = new ArrayList<>();
			double radius = 4.0D;
			// Each scanned column runs from two blocks above the floored ground height down to
			// four below.
			int ground = MathHelper.func_76128_c(this.getGroundY());
			BlockPos.Mutable pos = new BlockPos.Mutable();
			for (int x = MathHelper.func_76128_c(grip.field_72450_a - radius); x <= MathHelper.func_76128_c(grip.field_72450_a + radius); x++) {
				for (int z = MathHelper.func_76128_c(grip.field_72449_c - radius); z <= MathHelper.func_76128_c(grip.field_72449_c + radius); z++) {
					// Clamping the grip into the column gives the column's nearest point, so a
					// column counts when any part of it lies within radius 4.
					double nx = MathHelper.func_151237_a(grip.field_72450_a, x, x + 1.0D) - grip.field_72450_a;
					double nz = MathHelper.func_151237_a(grip.field_72449_c, z, z + 1.0D) - grip.field_72449_c;
					if (nx * nx + nz * nz > radius * radius)
						continue;
					for (int y = ground + 2; y >= ground - 4; y--) {
						pos.func_181079_c(x, y, z);
						BlockState state = this.field_70170_p.func_180495_p(pos);
						VoxelShape shape = state.func_196952_d(this.field_70170_p, pos);
						// The first non-empty collision shape from the top sets the column's
						// surface height; columns with none in range are left out.
						if (!shape.func_197766_b()) {
							columns.add(new float[] {x, z, (float) (y + shape.func_197758_c(Direction.Axis.Y))});
							break;
						}
					}
				}
			}
			this.shadowColumns.put(k, columns);
			return columns;
		}

		private void sound(@Nullable LivingEntity owner, @Nullable SoundEvent sound, Vector3d at, float volume, float pitch) {
			// Without an owner no sound plays, since the shared helper needs an entity.
			if (owner != null) {
				RockLeeTaijutsu.sound(owner, sound, at, volume, pitch);
			}
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			LivingEntity owner = this.getOwnerEntity();
			// Only NPC casters hand their encounter privacy to the shower; other owners give null.
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			// Damage is always refused, and the next two overrides always return false.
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
			// A shower read from saved data removes itself, so a reload never revives a
			// half-finished shower.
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
			// The Forge spawn packet carries writeSpawnData's payload to clients.
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Owner id, count and age are written as varints, in the order readSpawnData reads
			// them.
			buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
			buffer.func_150787_b(this.getCount());
			buffer.func_150787_b(this.field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// The payload must be present and fully consumed, with no trailing bytes. The count is
			// clamped and the age floored at 0 before use.
			StrictPacketValidator.requirePayload(buffer, "Senbon shower spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			this.field_70180_af.func_187227_b(COUNT, MathHelper.func_76125_a(buffer.func_150792_a(), 1, 4));
			this.field_70173_aa = Math.max(0, buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Senbon shower spawn data");
		}
	}

}
