/*
 * Runs an NPC-only sand jutsu in which a short-lived entity crawls along the ground toward a
 * hostile target, grabs it, and may later crush it. cast checks canCast, spawns the first stream
 * through launch and turns the caster, and the entity's server tick then moves through numbered
 * stages: 0 streaming, 1 rooted and silenced, 2 fully stunned, 3 full-body crush, 4 limb crush,
 * and 5 to 7 as endings. The static lookups (holding, hasLiveCoffin, liveCoffin) find coffins near
 * an entity by owner or bound target, and they are how casts, the second stream and the funeral
 * avoid overlapping. The crush damage passes through dealCrush, which sets the shared static
 * crushing so the two lowest-priority event handlers can restore and then clamp the amount. Stage,
 * owner and target ids and server age are synced to clients, and the spawn payload carries the
 * origin, seed and second-stream flag.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.SandCoffinRenderer;
import net.mcreator.iceeramen.systems.missions.NpcCombatPhase;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.EntityDamageSource;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.World;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.registry.IEntityAdditionalSpawnData;
import net.minecraftforge.fml.network.FMLPlayMessages;
import net.minecraftforge.fml.network.NetworkHooks;

/**
 * Gaara's Sand Coffin and Waterfall Funeral NPC jutsu, driven by a temporary
 * {@link SandCoffinEntity} that streams toward the target and then binds it.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class GaaraSandCoffin {
	private GaaraSandCoffin() {
	}

	/** Damage type of the funeral crush. */
	public static final String DAMAGE_TYPE = "iceeramen_sand_funeral";

	/**
	 * Source key for the movement slow applied by a limb crush.
	 */
	private static final String LIMB_SLOW_SOURCE = "npc_sand_coffin_limb";
	private static final ResourceLocation RUSH_SOUND =
			new ResourceLocation("iceeramen", "sand_coffin_rush");
	private static final ResourceLocation GRIND_SOUND =
			new ResourceLocation("iceeramen", "sand_coffin_grind");
	private static final ResourceLocation CRUNCH_SOUND =
			new ResourceLocation("iceeramen", "sand_funeral_crunch");

	/** Crush amount forced onto the hurt event while a crush is being dealt. */
	private static float crushing;

	/**
	 * Tiny 0.1-block MISC entity, tracked to 96 blocks with position updates every 2 ticks.
	 * Clients build it through the packet constructor.
	 */
	public static final EntityType<SandCoffinEntity> SAND_COFFIN = (EntityType<SandCoffinEntity>) EntityType.Builder
			.<SandCoffinEntity>func_220322_a(SandCoffinEntity::new, EntityClassification.MISC)
			.setShouldReceiveVelocityUpdates(true).setTrackingRange(96).setUpdateInterval(2)
			.setCustomClientFactory(SandCoffinEntity::new).func_220321_a(0.1f, 0.1f)
			.func_206830_a("sand_coffin").setRegistryName("sand_coffin");

	public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity caster,
			@Nullable LivingEntity target) {
		// Rejects a null, dead or wrong-world pair, a caster that is not on the server side, and a
		// caster that is silenced, fully stunned or whose fight is over.
		if (caster == null || target == null || !(caster.field_70170_p instanceof ServerWorld) || !caster.func_70089_S()
				|| !target.func_70089_S() || target.field_70170_p != caster.field_70170_p
				|| CombatControlStatusSystem.isJutsuSilenced(caster)
				|| CombatControlStatusSystem.isFullyStunned(caster) || NpcFightRuntime.isFightOver(caster)) {
			return false;
		}
		// A creative or spectator player is never a valid target.
		if (target instanceof PlayerEntity
				&& (((PlayerEntity) target).func_184812_l_() || target.func_175149_v())) {
			return false;
		}
		double distance = Math.sqrt(caster.func_70068_e(target));
		// Distance must be 4 to 18 blocks and the feet no more than 3 blocks apart vertically,
		// with a clear line of sight. For example, a target 3 blocks away or 20 blocks away is
		// refused.
		if (distance < 4.0D || distance > 18.0D
				|| Math.abs(target.func_226278_cu_() - caster.func_226278_cu_()) > 3.0D
				|| !caster.func_70685_l(target)) {
			return false;
		}
		ServerWorld world = (ServerWorld) caster.field_70170_p;
		// Both caster and target must have ground within a short search below them; groundTop
		// returns NaN when it finds none.
		if (Double.isNaN(RaigaLightningMoves.groundTop(world, caster.func_226277_ct_(), caster.func_226278_cu_() + 0.5D,
				caster.func_226281_cx_(), 0, 3))
				|| Double.isNaN(RaigaLightningMoves.groundTop(world, target.func_226277_ct_(),
						target.func_226278_cu_() + 0.5D, target.func_226281_cx_(), 0, 3))) {
			return false;
		}
		// One coffin per caster while one is streaming or binding, and no target that another
		// coffin already holds.
		return RaigaLightningMoves.isHostile(caster, target) && !hasLiveCoffin(caster) && holding(target) == null;
	}

	public static boolean cast(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		if (!canCast(caster, target)) {
			return false;
		}
		// Turning, cooldown and sounds happen only after the entity has actually spawned, so a
		// failed spawn costs the caster nothing.
		SandCoffinEntity first = launch(caster, target, false);
		if (first == null) {
			return false;
		}
		face(caster, target.func_213303_ch());
		caster.func_70661_as().func_75499_g();
		// Keeps a longer remaining cooldown and only raises a shorter one to at least 8.
		caster.setCastCooldown(Math.max(caster.getCastCooldown(), 8));
		Vector3d mouth = GaaraSandCoffinMath.gourdMouth(caster.func_213303_ch(), caster.field_70761_aq);
		play(caster, SoundEvents.field_187638_cR, mouth, 0.9F, 0.45F);
		play(caster, SoundEvents.field_187747_eB, mouth.func_72441_c(0, -0.1D, 0), 0.8F, 0.8F);
		NpcFightRuntime.bark(caster, "coffin");
		return true;
	}

	/** Spawns one sand stream heading for the target. */
	@Nullable
	static SandCoffinEntity launch(ShinobiNpcEntity.CustomEntity caster, LivingEntity target, boolean second) {
		ServerWorld world = (ServerWorld) caster.field_70170_p;
		// Flat heading toward the target. If the target is directly above or below, the flat
		// length is near zero, so the caster's body facing is used instead of normalising a zero
		// vector.
		Vector3d toTarget = target.func_213303_ch().func_178788_d(caster.func_213303_ch());
		Vector3d heading = new Vector3d(toTarget.field_72450_a, 0.0D, toTarget.field_72449_c);
		heading = heading.func_189985_c() < 1.0E-6D ? StoryKitVisuals.facing(caster.field_70761_aq)
				: heading.func_72432_b();
		// The second stream starts offset to the side of the first.
		Vector3d left = new Vector3d(heading.field_72449_c, 0.0D, -heading.field_72450_a);
		// Starts 0.9 blocks ahead of the caster. The second stream is also shifted 0.7 along the
		// perpendicular; with heading (1,0,0) that perpendicular is (0,0,-1), so the start is 0.9
		// ahead and 0.7 toward -Z.
		Vector3d start = caster.func_213303_ch().func_178787_e(heading.func_186678_a(0.9D))
				.func_178787_e(left.func_186678_a(second ? 0.7D : 0.0D));
		// Snaps the start onto the ground found near the caster, falling back to the caster's feet
		// when no ground is found.
		double floor = RaigaLightningMoves.groundTop(world, start.field_72450_a, caster.func_226278_cu_() + 1.0D,
				start.field_72449_c, 0, 4);
		if (Double.isNaN(floor)) {
			floor = caster.func_226278_cu_();
		}
		SandCoffinEntity coffin = new SandCoffinEntity(SAND_COFFIN, world);
		coffin.configure(caster, target, new Vector3d(start.field_72450_a, floor, start.field_72449_c), heading,
				second);
		// Null when the world refuses the entity, which makes cast fail.
		return world.func_217376_c(coffin) ? coffin : null;
	}

	// --- Waterfall Funeral ------------------------------------------------------

	public static boolean canFuneral(@Nullable ShinobiNpcEntity.CustomEntity caster,
			@Nullable LivingEntity target) {
		// Unlike canCast, this does not check distance or line of sight, because the target is
		// already held.
		if (caster == null || target == null || !caster.func_70089_S() || !target.func_70089_S()
				|| CombatControlStatusSystem.isJutsuSilenced(caster)) {
			return false;
		}
		SandCoffinEntity coffin = holding(target);
		// Only the caster's own coffin counts, and only while it is in stage 1, before the full
		// stun. limbCrushChosen gets the coffin's seed and the configured limb_chance, which
		// defaults to 0.3.
		return coffin != null && coffin.isOwnedBy(caster) && coffin.stage() == 1
				&& RaigaLightningMoves.isHostile(caster, target)
				&& GaaraSandCoffinMath.limbCrushChosen(coffin.getSeed(), NpcFightRuntime.moveParam(caster,
						"npc_sand_waterfall_funeral", "limb_chance", 0.3D));
	}

	public static boolean castFuneral(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		if (!canFuneral(caster, target)) {
			return false;
		}
		SandCoffinEntity coffin = holding(target);
		return coffin != null && coffin.crushLimb(caster, target);
	}

	/** Enabled by the move flag, or when the scripted phase or the template loadout lists the funeral. */
	public static boolean funeralEnabled(ShinobiNpcEntity.CustomEntity caster) {
		// The move flag wins. A scripted phase, when present, decides alone and the template is
		// then never consulted.
		if (NpcFightRuntime.moveFlag(caster, "npc_sand_coffin", "funeral")) {
			return true;
		}
		NpcCombatPhase phase = NpcFightRuntime.scriptedPhase(caster);
		if (phase != null) {
			return phase.getLoadout().contains("npc_sand_waterfall_funeral");
		}
		return caster.getTemplate() != null
				&& caster.getTemplate().getLoadout().contains("npc_sand_waterfall_funeral");
	}

	/** True while the caster has a coffin still streaming toward its target. */
	public static boolean ownsTick(@Nullable LivingEntity caster) {
		// Matches stage 0 only, unlike isScripted, which also counts stages 1 and 2.
		return caster != null && liveCoffin(caster, 0) != null;
	}

	/** True on the server while the caster has a coffin streaming or binding. */
	public static boolean isScripted(@Nullable LivingEntity caster) {
		return caster != null && caster.field_70170_p != null && !caster.field_70170_p.field_72995_K
				&& hasLiveCoffin(caster);
	}

	@Nullable
	private static SandCoffinEntity liveCoffin(LivingEntity caster, int stage) {
		// Client worlds always get null, so this lookup is server-only.
		if (caster.field_70170_p == null || caster.field_70170_p.field_72995_K) {
			return null;
		}
		// Searches 30 blocks around the caster's box and returns the first match in list order.
		List<SandCoffinEntity> coffins = WideEntitySearch.within(caster.field_70170_p, SandCoffinEntity.class,
				caster.func_174813_aQ().func_186662_g(30.0D),
				coffin -> coffin.func_70089_S() && coffin.isOwnedBy(caster) && coffin.stage() == stage);
		return coffins.isEmpty() ? null : coffins.get(0);
	}

	@Nullable
	public static SandCoffinEntity holding(@Nullable LivingEntity target) {
		if (target == null || target.field_70170_p == null) {
			return null;
		}
		// Searches only 3 blocks around the target, since a binding coffin sits on the target.
		List<SandCoffinEntity> coffins = WideEntitySearch.within(target.field_70170_p, SandCoffinEntity.class,
				target.func_174813_aQ().func_186662_g(3.0D), coffin -> coffin.func_70089_S() && coffin.binds(target));
		return coffins.isEmpty() ? null : coffins.get(0);
	}

	static boolean hasLiveCoffin(LivingEntity caster) {
		// Stages 0 to 2 count as live, so a coffin in its crush or ending stages no longer blocks
		// a new cast.
		List<SandCoffinEntity> coffins = WideEntitySearch.within(caster.field_70170_p, SandCoffinEntity.class,
				caster.func_174813_aQ().func_186662_g(30.0D),
				coffin -> coffin.func_70089_S() && coffin.isOwnedBy(caster) && coffin.stage() <= 2);
		return !coffins.isEmpty();
	}

	/** Puts the crush amount back on the hurt event after earlier handlers changed it. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onHurt(LivingHurtEvent event) {
		// Acts only while dealCrush is mid-attack and the source is the funeral damage type, so
		// other damage is untouched.
		if (crushing <= 0.0F || event.getSource() == null
				|| !DAMAGE_TYPE.equals(event.getSource().func_76355_l())) {
			return;
		}
		// Running at lowest priority lets this overwrite any armour or resistance scaling added by
		// earlier hurt handlers.
		event.setAmount(crushing);
	}

	/** Passes the final crush damage through {@link GaaraSandCoffinMath#clampHit}. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void onDamage(LivingDamageEvent event) {
		if (event.getSource() == null || !DAMAGE_TYPE.equals(event.getSource().func_76355_l())) {
			return;
		}
		LivingEntity target = event.getEntityLiving();
		// The clamp sees the target's current and maximum health, so the final damage can be
		// limited relative to both.
		event.setAmount(GaaraSandCoffinMath.clampHit(event.getAmount(), target.func_110143_aJ(),
				target.func_110138_aP()));
	}

	/** Deals a crush hit that ignores armour and the target's hurt cooldown. */
	static boolean dealCrush(ShinobiNpcEntity.CustomEntity caster, LivingEntity target, float amount) {
		if (amount <= 0.0F) {
			return false;
		}
		// Clearing the hurt cooldown lets the crush land even right after another hit. The old
		// value is kept to put back if the hit fails.
		int previous = target.field_70172_ad;
		target.field_70172_ad = 0;
		// Static state read by onHurt during the synchronous attack call. It is reset in finally,
		// so an exception cannot leave later funeral-typed damage forced to this amount.
		crushing = amount;
		boolean landed;
		// The damage source is created with the armour bypass flag.
		try {
			landed = ShinobiDamageFeedbackAttribution.attack(caster, target,
					new EntityDamageSource(DAMAGE_TYPE, caster).func_76348_h(), amount);
		} finally {
			crushing = 0.0F;
		}
		// On a successful hit the cooldown stays as the hit left it, and only a miss restores the
		// old value.
		if (!landed) {
			target.field_70172_ad = previous;
		}
		return landed;
	}

	static void face(ShinobiNpcEntity.CustomEntity npc, Vector3d point) {
		// Converts the flat direction to a yaw angle. For a point straight along +Z, atan2(1, 0)
		// is 90 degrees, minus 90 gives yaw 0. Body, head and view yaw are all set so the turn
		// shows at once.
		float yaw = (float) (MathHelper.func_181159_b(point.field_72449_c - npc.func_226281_cx_(),
				point.field_72450_a - npc.func_226277_ct_()) * (180.0D / Math.PI)) - 90.0F;
		npc.field_70177_z = yaw;
		npc.field_70759_as = yaw;
		npc.field_70761_aq = yaw;
	}

	/** Plays to the encounter's viewers, or to everyone nearby when the encounter has none and is public. */
	static void play(ShinobiNpcEntity.CustomEntity caster, @Nullable SoundEvent sound, Vector3d at,
			float volume, float pitch) {
		if (sound == null || !(caster.field_70170_p instanceof ServerWorld)) {
			return;
		}
		// When the encounter has viewers, or is private, the sound goes only to those players. A
		// private encounter with no viewers plays to nobody.
		List<ServerPlayerEntity> viewers = NpcEncounterBossBars.viewers(caster);
		if (viewers.isEmpty() && !NpcEncounterPrivacy.isPrivate(caster)) {
			// Public broadcast from the world position. The null player means no one is excluded.
			caster.field_70170_p.func_184148_a(null, at.field_72450_a, at.field_72448_b, at.field_72449_c, sound,
					SoundCategory.HOSTILE, volume, pitch);
			return;
		}
		for (ServerPlayerEntity viewer : viewers) {
			viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE,
					at.field_72450_a, at.field_72448_b, at.field_72449_c, volume, pitch));
		}
	}

	static void play(ShinobiNpcEntity.CustomEntity caster, ResourceLocation sound, Vector3d at, float volume,
			float pitch) {
		// Looks the id up in the mod's sound table. An unregistered id gives null, which the other
		// overload ignores.
		play(caster, IceeramenModElements.sounds.get(sound), at, volume, pitch);
	}

	// =================================================================================
	// The coffin
	// =================================================================================

	/**
	 * The sand stream and the bind around its target are the same entity. Server-driven;
	 * the client lerps its position.
	 */
	public static final class SandCoffinEntity extends Entity implements IEntityAdditionalSpawnData,
			JutsuCollisionTransparent, NpcEncounterPrivacy.FollowsCasterPrivacy, StoryNpcPoseDriver {
		/**
		 * Synced fields. STAGE_TICK records the tick count when the stage last changed; ARMED_TICK
		 * is the tick the crush was armed, or -1; SERVER_AGE keeps the client's age in step.
		 */
		static final DataParameter<Integer> OWNER_ID = EntityDataManager.func_187226_a(SandCoffinEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> TARGET_ID = EntityDataManager.func_187226_a(SandCoffinEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> STAGE = EntityDataManager.func_187226_a(SandCoffinEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> STAGE_TICK = EntityDataManager.func_187226_a(SandCoffinEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> ARMED_TICK = EntityDataManager.func_187226_a(SandCoffinEntity.class,
				DataSerializers.field_187192_b);
		static final DataParameter<Integer> SERVER_AGE = EntityDataManager.func_187226_a(SandCoffinEntity.class,
				DataSerializers.field_187192_b);

		/**
		 * UUIDs are set only by configure on the server. Clients fall back to the synced numeric
		 * ids.
		 */
		@Nullable
		private UUID ownerUuid;
		@Nullable
		private UUID targetUuid;

		/**
		 * Unit direction of travel on the ground plane, re-steered every streaming tick.
		 */
		private Vector3d heading = new Vector3d(0.0D, 0.0D, 1.0D);
		private Vector3d origin = Vector3d.field_186680_a;
		/** Where the target was caught. */
		private Vector3d anchor = Vector3d.field_186680_a;
		/**
		 * Current ground height under the stream head. It is the reference for the next step's
		 * ground search and for the catch test.
		 */
		private double floorY;
		/**
		 * Distance covered so far, counting both horizontal steps and height changes, and capped
		 * at 26 by tickStream.
		 */
		private double path;
		/**
		 * Consecutive streaming ticks without block line of sight to the target. It resets to 0 on
		 * any clear ray.
		 */
		private int sightLost;
		private boolean second;
		private boolean secondLaunched;
		/** The rush sound plays only once per stream. */
		private boolean rushPlayed;
		/** Sent with the spawn data so the client shares it. */
		private int seed;

		/**
		 * Public point list that this class never fills. The client renderer hook receives the
		 * entity each client tick.
		 */
		public final List<Vector3d> trail = new ArrayList<>();

		/**
		 * Target position from the last server position update and the number of client ticks left
		 * to reach it.
		 */
		private double lerpX;
		private double lerpY;
		private double lerpZ;
		private int lerpSteps;

		/**
		 * Client factory. The spawn payload is applied afterwards by readSpawnData.
		 */
		public SandCoffinEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(SAND_COFFIN, world);
		}

		public SandCoffinEntity(EntityType<? extends SandCoffinEntity> type, World world) {
			super(type, world);
			// No block collision and no gravity, so movement comes only from setPos calls. The
			// frustum check is also skipped.
			this.field_70145_X = true;
			this.func_189654_d(true);
			this.field_70158_ak = true;
		}

		void configure(ShinobiNpcEntity.CustomEntity owner, LivingEntity target, Vector3d start, Vector3d heading,
				boolean second) {
			// Both UUID and numeric id are stored. The UUID gives a stable identity, and the id is
			// what clients can resolve.
			this.ownerUuid = owner.func_110124_au();
			this.targetUuid = target.func_110124_au();
			this.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			this.field_70180_af.func_187227_b(TARGET_ID, target.func_145782_y());
			this.heading = heading;
			this.origin = start;
			this.floorY = start.field_72448_b;
			this.second = second;
			// The seed is drawn from the caster's random and later sent to clients in the spawn
			// data.
			this.seed = owner.func_70681_au().nextInt();
			this.func_70107_b(start.field_72450_a, start.field_72448_b, start.field_72449_c);
			if (second) {
				// The second stream skips the startup delay.
				this.field_70173_aa = 6;
			}
		}

		@Override
		protected void func_70088_a() {
			// -1 means no entity, and ARMED_TICK -1 means no crush is armed.
			this.field_70180_af.func_187214_a(OWNER_ID, -1);
			this.field_70180_af.func_187214_a(TARGET_ID, -1);
			this.field_70180_af.func_187214_a(STAGE, 0);
			this.field_70180_af.func_187214_a(STAGE_TICK, 0);
			this.field_70180_af.func_187214_a(ARMED_TICK, -1);
			this.field_70180_af.func_187214_a(SERVER_AGE, 0);
		}

		// --- Synced state ---------------------------------------------------------------

		public int stage() {
			// Clamped to 0..7 so a bad synced value still maps to a known stage.
			return MathHelper.func_76125_a(this.field_70180_af.func_187225_a(STAGE), 0, 7);
		}

		public int stageTick() {
			return this.field_70180_af.func_187225_a(STAGE_TICK);
		}

		public int armedTick() {
			return this.field_70180_af.func_187225_a(ARMED_TICK);
		}

		public int getOwnerId() {
			return this.field_70180_af.func_187225_a(OWNER_ID);
		}

		public int getTargetId() {
			return this.field_70180_af.func_187225_a(TARGET_ID);
		}

		public Vector3d getOrigin() {
			return this.origin;
		}

		public int getSeed() {
			return this.seed;
		}

		public boolean isSecond() {
			return this.second;
		}

		@Nullable
		public LivingEntity ownerEntity() {
			return resolve(this.ownerUuid, OWNER_ID);
		}

		@Nullable
		public LivingEntity targetEntity() {
			return resolve(this.targetUuid, TARGET_ID);
		}

		public boolean isOwnedBy(@Nullable LivingEntity owner) {
			// Compares by UUID when known and otherwise by network id, so the same check works on
			// both sides.
			return owner != null && (this.ownerUuid != null ? this.ownerUuid.equals(owner.func_110124_au())
					: getOwnerId() == owner.func_145782_y());
		}

		/** True while this coffin holds the target in stage one or two. */
		public boolean binds(@Nullable LivingEntity target) {
			int stage = stage();
			return target != null && (stage == 1 || stage == 2)
					&& (this.targetUuid != null
							? this.targetUuid.equals(target.func_110124_au())
							: getTargetId() == target.func_145782_y());
		}

		@Override
		@Nullable
		public float[] storyPoseRig(float age) {
			// Builds animation inputs for the pose rig: end is the time into an ending stage, with
			// -1 meaning none; fist is the time since arming, with -1 meaning not armed.
			int stage = stage();
			float stageAge = age - stageTick();
			float end = -1.0F;
			// Stage 3 holds 6 ticks and stage 4 holds 8 ticks before the ending animation starts.
			// For example, 10 ticks into stage 3 gives end 4.
			if (stage == 3) {
				end = Math.max(0.0F, stageAge - 6.0F);
			} else if (stage == 4) {
				end = Math.max(0.0F, stageAge - 8.0F);
			} else if (stage == 5 || stage == 6 || stage == 7) {
				end = stageAge;
			}
			int armed = armedTick();
			// Stage 4 starts fist at 16 and caps it at 20 after 4 ticks. Otherwise it is the time
			// since arming, or -1.
			float fist = stage == 4
					? 16.0F + Math.min(4.0F, stageAge)
					: armed >= 0 ? age - armed : -1.0F;
			// A funeral that was armed shows at least the fully closed value of 20.
			if (stage == 3 && armed >= 0) {
				fist = Math.max(fist, 20.0F);
			}
			return GaaraSandCoffinMath.rig(age, fist, end);
		}

		// --- Tick -----------------------------------------------------------------------

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			if (this.field_70170_p.field_72995_K) {
				int serverAge = this.field_70180_af.func_187225_a(SERVER_AGE);
				// The client age is pulled into the range from serverAge to serverAge + 2. For
				// example, with serverAge 40, a client age of 37 becomes 40 and 45 becomes 42.
				// While serverAge is 0 the local age is kept.
				this.field_70173_aa = serverAge > 0
						? MathHelper.func_76125_a(this.field_70173_aa, serverAge, serverAge + 2)
						: Math.max(this.field_70173_aa, serverAge);
				lerpClient();
				DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
						() -> () -> SandCoffinRenderer.tickClient(this));
				return;
			}
			// Publishes the server age every tick for the client correction above.
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);

			LivingEntity ownerEntity = ownerEntity();
			ShinobiNpcEntity.CustomEntity owner = ownerEntity instanceof ShinobiNpcEntity.CustomEntity
					? (ShinobiNpcEntity.CustomEntity) ownerEntity
					: null;
			LivingEntity target = targetEntity();
			int stage = stage();
			// Ticks spent in the current stage, measured from the tick setStage recorded.
			int stageAge = this.field_70173_aa - stageTick();

			// Ending and crush stages only count down. They skip the owner and target validity
			// check below.
			if (stage >= 3) {
				tickAfter(stage, stageAge, owner, target);
				return;
			}
			// Any lost party ends the coffin: a streaming coffin ends with stage 5, and a binding
			// coffin is released with stage 7.
			if (owner == null || !owner.func_70089_S() || NpcFightRuntime.isFightOver(owner)
					|| target == null || !target.func_70089_S() || target.field_70170_p != this.field_70170_p) {
				letGo(owner, target, stage == 0 ? 5 : 7);
				return;
			}

			if (stage == 0) {
				tickStream(owner, target);
			} else if (stage == 1) {
				tickLegs(owner, target, stageAge);
			} else {
				tickBody(owner, target, stageAge);
			}
		}

		private void tickStream(ShinobiNpcEntity.CustomEntity owner, LivingEntity target) {
			int age = this.field_70173_aa;
			holdStill(owner, target);
			// The first 6 ticks are a startup pause. The caster is still held in place during it.
			if (age < 6) {
				return;
			}
			if (!this.rushPlayed) {
				this.rushPlayed = true;
				play(owner, RUSH_SOUND, func_213303_ch(), 1.1F, this.second ? 1.08F : 1.0F);
			}
			// If another coffin already holds the target, this stream ends.
			SandCoffinEntity holder = holding(target);
			if (holder != null && holder != this) {
				setStage(5); // another coffin already holds the target
				return;
			}
			// Launch the second stream once, unless the target is in water.
			if (!this.second && !this.secondLaunched && age >= 26) {
				// Marked before the water check, so a target in water at tick 26 means no second
				// stream ever comes.
				this.secondLaunched = true;
				if (!target.func_70090_H()) {
					launch(owner, target, true);
				}
			}

			ServerWorld world = (ServerWorld) this.field_70170_p;
			Vector3d head = func_213303_ch();
			// Re-steers the heading toward the target each tick, then advances 0.6 blocks.
			this.heading = GaaraSandCoffinMath.steer(this.heading,
					target.func_213303_ch().func_178788_d(head));
			Vector3d next = head.func_178787_e(this.heading.func_186678_a(0.6D));
			// Looks for ground starting about 2 blocks above the current floor, so the head can
			// climb small rises or drop down a ledge. canStep decides whether the height change is
			// allowed.
			double floor = RaigaLightningMoves.groundTop(world, next.field_72450_a, this.floorY + 2.0D + 0.01D,
					next.field_72449_c, 0, (int) Math.ceil(6.0D) + 1);
			if (!GaaraSandCoffinMath.canStep(this.floorY, floor)) {
				setStage(5);
				return;
			}
			// Each step adds 0.6 plus the height change, so climbing uses up the 26-block budget
			// faster. On flat ground that is about 44 steps.
			this.path += 0.6D + Math.abs(floor - this.floorY);
			this.floorY = floor;
			this.func_70107_b(next.field_72450_a, floor, next.field_72449_c);
			this.func_213317_d(this.heading.func_186678_a(0.6D));

			Vector3d feet = target.func_213303_ch();
			// Catch test uses the flat offset from the new head to the target's feet, the feet
			// height and the floor height.
			if (GaaraSandCoffinMath.catches(feet.field_72450_a - next.field_72450_a,
					feet.field_72449_c - next.field_72449_c, feet.field_72448_b, floor)) {
				bind(owner, target);
				return;
			}
			// The stream gives up after 6 blocked ticks in a row or once the path budget is used
			// up.
			this.sightLost = sees(world, next, target) ? 0 : this.sightLost + 1;
			if (this.sightLost >= 6 || this.path >= 26.0D) {
				setStage(5);
			}
		}

		/** The catch: roots and silences the target, or ends the stream if that is refused. */
		private void bind(ShinobiNpcEntity.CustomEntity owner, LivingEntity target) {
			// Refused hostility or a refused root (24 ticks, anchored at the target's feet) ends
			// the stream instead of binding.
			if (!RaigaLightningMoves.isHostile(owner, target)
					|| !CombatControlStatusSystem.tryRootAndSilenceFrom(owner, target,
							24, target.func_213303_ch(), "npc_sand_coffin")) {
				setStage(5);
				return;
			}
			// The anchor is fixed here, and escaped measures from it in stages 1 and 2.
			this.anchor = target.func_213303_ch();
			this.func_213317_d(Vector3d.field_186680_a);
			this.func_70107_b(this.anchor.field_72450_a, this.anchor.field_72448_b, this.anchor.field_72449_c);
			// Cancel upward motion only; a falling target keeps falling.
			target.func_213293_j(0.0D, Math.min(0.0D, target.func_213322_ci().field_72448_b), 0.0D);
			// Flags the target's velocity change so the cleared upward motion reaches its client.
			target.field_70133_I = true;
			setStage(1);
			play(owner, SoundEvents.field_187753_eE, this.anchor, 1.0F, 0.7F);
			play(owner, GRIND_SOUND, this.anchor.func_72441_c(0.0D, 0.5D, 0.0D), 0.55F, 1.25F);
			NpcFightRuntime.bark(owner, "coffin_caught");
		}

		private void tickLegs(ShinobiNpcEntity.CustomEntity owner, LivingEntity target, int stageAge) {
			holdStill(owner, target);
			if (escaped(target)) {
				letGo(owner, target, 6);
				return;
			}
			// The coffin follows the target's position.
			func_70107_b(target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_());
			// Waits 20 ticks in stage 1, which is inside the 24-tick root. During that window
			// castFuneral can take the limb-crush branch.
			if (stageAge < 20) {
				return;
			}
			// A refused full stun releases the target with stage 7 instead of escalating.
			if (!CombatControlStatusSystem.tryFullStunFromAfterAcceptedHardControl(owner, target,
					50, this.anchor, "npc_sand_coffin", null)) {
				letGo(owner, target, 7);
				return;
			}
			// The full stun replaces the root; the coffin stays as the visible binding.
			CombatControlStatusSystem.clearRootAndSilenceFrom(target, "npc_sand_coffin");
			setStage(2);
			play(owner, SoundEvents.field_187753_eE, this.anchor.func_72441_c(0.0D, 1.0D, 0.0D), 1.0F, 0.55F);
			if (funeralEnabled(owner) && RaigaLightningMoves.isHostile(owner, target)) {
				// Arming stores the current tick. tickBody crushes 20 ticks later, before the
				// 50-tick stun and the stage-2 timeout end.
				this.field_70180_af.func_187227_b(ARMED_TICK, this.field_70173_aa);
				play(owner, GRIND_SOUND, this.anchor.func_72441_c(0.0D, 1.0D, 0.0D), 1.2F, 1.0F);
			}
		}

		private void tickBody(ShinobiNpcEntity.CustomEntity owner, LivingEntity target, int stageAge) {
			holdStill(owner, target);
			if (escaped(target)) {
				letGo(owner, target, 6);
				return;
			}
			func_70107_b(target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_());
			int armed = armedTick();
			// Armed coffins crush at 20 ticks. Unarmed ones never crush and are released once
			// stage 2 reaches 50 ticks.
			if (armed >= 0 && this.field_70173_aa - armed >= 20) {
				crush(owner, target);
				return;
			}
			// Grounded-coffin timeout.
			if (stageAge >= 50) {
				letGo(owner, target, 7);
			}
		}

		/** Waterfall Funeral: ends the stun and crushes the whole body. */
		private void crush(ShinobiNpcEntity.CustomEntity owner, LivingEntity target) {
			// The stun is cleared by the owner's UUID before the crush, then stage 3 starts its
			// 18-tick countdown in tickAfter.
			CombatControlStatusSystem.clearFullStunFrom(owner.func_110124_au(), target, "npc_sand_coffin");
			setStage(3);
			Vector3d chest = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D);
			play(owner, CRUNCH_SOUND, chest, 1.5F, 1.0F);
			NpcFightRuntime.bark(owner, "funeral");
			if (!RaigaLightningMoves.isHostile(owner, target)) {
				return;
			}
			// Damage is funeralDamage of the target's maximum health and the configured fraction,
			// which defaults to 0.45.
			double fraction = NpcFightRuntime.moveParam(owner, "npc_sand_waterfall_funeral",
					"fraction", 0.45D);
			dealCrush(owner, target, GaaraSandCoffinMath.funeralDamage(target.func_110138_aP(), fraction));
		}

		/** Limb crush, only from stage one while this coffin binds the target. */
		boolean crushLimb(ShinobiNpcEntity.CustomEntity owner, LivingEntity target) {
			// Rechecked here even after canFuneral, so a coffin that moved past stage 1 cannot
			// crush a limb.
			if (stage() != 1 || !binds(target)) {
				return false;
			}
			CombatControlStatusSystem.clearRootAndSilenceFrom(target, "npc_sand_coffin");
			setStage(4);
			// Back-dates arming by 16 ticks, so the synced armed tick agrees with the stage-4 fist
			// value, which starts at 16.
			this.field_70180_af.func_187227_b(ARMED_TICK, this.field_70173_aa - 16);
			// The slow lasts 160 ticks, the same as the stage-4 follow window in tickAfter.
			// Sprinting is also switched off.
			StatusController.applyMovementSlow(target, 160, 2, LIMB_SLOW_SOURCE);
			target.func_70031_b(false);
			play(owner, CRUNCH_SOUND, target.func_213303_ch().func_72441_c(0.0D, 0.4D, 0.0D), 1.0F, 1.2F);
			NpcFightRuntime.bark(owner, "funeral");
			dealCrush(owner, target, GaaraSandCoffinMath.limbDamage(target.func_110138_aP(),
					NpcFightRuntime.moveParam(owner, "npc_sand_waterfall_funeral", "limb", 0.1D)));
			return true;
		}

		private void tickAfter(int stage, int stageAge, @Nullable ShinobiNpcEntity.CustomEntity owner,
				@Nullable LivingEntity target) {
			this.func_213317_d(Vector3d.field_186680_a);
			if (stage == 4) {
				if (target != null && target.func_70089_S() && stageAge < 160) {
					target.func_70031_b(false);
					func_70107_b(target.func_226277_ct_(), target.func_226278_cu_(), target.func_226281_cx_());
					return;
				}
				func_70106_y();
				return;
			}
			// Stage 3 lasts 16 + 2 = 18 ticks, and stages 5, 6 and 7 last 12 + 2 = 14 ticks,
			// before the entity is removed.
			int life = stage == 3 ? 16 : 12;
			if (stageAge >= life + 2) {
				func_70106_y();
			}
		}

		/** Releases any hold this coffin placed and moves to the given end stage. */
		private void letGo(@Nullable ShinobiNpcEntity.CustomEntity owner, @Nullable LivingEntity target,
				int stage) {
			int current = stage();
			// Clears only the status that matches the stage being left: root and silence for stage
			// 1, the full stun for stage 2. Without an owner UUID nothing is cleared.
			if (target != null && this.ownerUuid != null) {
				if (current == 1) {
					CombatControlStatusSystem.clearRootAndSilenceFrom(target, "npc_sand_coffin");
				}
				if (current == 2) {
					CombatControlStatusSystem.clearFullStunFrom(this.ownerUuid, target, "npc_sand_coffin");
				}
			}
			if (stage == 6) {
				// The coffin stays where the target was caught instead of following the escapee.
				func_70107_b(this.anchor.field_72450_a, this.anchor.field_72448_b, this.anchor.field_72449_c);
			}
			// The release sound plays only when a real hold existed. Stage 6 also sends the escape
			// line.
			if (owner != null && (current == 1 || current == 2)) {
				play(owner, SoundEvents.field_187747_eB,
						func_213303_ch().func_72441_c(0.0D, 0.6D, 0.0D), 0.9F, 0.7F);
				if (stage == 6) {
					NpcFightRuntime.bark(owner, "coffin_escaped");
				}
			}
			this.func_213317_d(Vector3d.field_186680_a);
			setStage(stage);
		}

		private boolean escaped(LivingEntity target) {
			// Squared distance 2.25 means the target has moved more than 1.5 blocks from where it
			// was caught.
			return target.func_213303_ch().func_72436_e(this.anchor) > 2.25D;
		}

		private void setStage(int stage) {
			this.field_70180_af.func_187227_b(STAGE, stage);
			// Stamping the tick makes every stage timer start at 0 on each change.
			this.field_70180_af.func_187227_b(STAGE_TICK, this.field_70173_aa);
		}

		/** Keeps the caster in place, facing the target. */
		private static void holdStill(ShinobiNpcEntity.CustomEntity owner, LivingEntity target) {
			// Stops the caster's path and upward motion each tick, but keeps a fall, and keeps it
			// looking at the target.
			owner.func_70661_as().func_75499_g();
			owner.func_213293_j(0.0D, Math.min(0.0D, owner.func_213322_ci().field_72448_b), 0.0D);
			owner.func_70671_ap().func_75651_a(target, 30.0F, 30.0F);
			face(owner, target.func_213303_ch());
		}

		/** Block line of sight from the stream head to three heights on the target. */
		private boolean sees(ServerWorld world, Vector3d head, LivingEntity target) {
			Vector3d from = head.func_72441_c(0.0D, 0.6D, 0.0D);
			// Rays go to 20%, 60% and 95% of the target's height. One clear ray is enough, and
			// fluids are ignored.
			for (double share : new double[]{0.2D, 0.6D, 0.95D}) {
				Vector3d to = target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * share, 0.0D);
				RayTraceResult hit = world.func_217299_a(new RayTraceContext(from, to,
						RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
				if (hit.func_216346_c() == RayTraceResult.Type.MISS) {
					return true;
				}
			}
			return false;
		}

		// --- Client sync ----------------------------------------------------------------

		@Override
		public void func_180426_a(double x, double y, double z, float yaw, float pitch, int steps,
				boolean teleport) {
			// Server-side calls keep the default behaviour. On the client the server position is
			// stored and approached over lerpSteps ticks.
			if (!this.field_70170_p.field_72995_K) {
				super.func_180426_a(x, y, z, yaw, pitch, steps, teleport);
				return;
			}
			this.lerpX = x;
			this.lerpY = y;
			this.lerpZ = z;
			// Always 2 steps, whatever step count the update carries.
			this.lerpSteps = Math.max(1, 2);
		}

		private void lerpClient() {
			if (this.lerpSteps <= 0) {
				return;
			}
			// Each tick covers 1/lerpSteps of the remaining gap. With a gap of 1 block the coffin
			// moves 0.5, then the last 0.5.
			double x = this.func_226277_ct_() + (this.lerpX - this.func_226277_ct_()) / this.lerpSteps;
			double y = this.func_226278_cu_() + (this.lerpY - this.func_226278_cu_()) / this.lerpSteps;
			double z = this.func_226281_cx_() + (this.lerpZ - this.func_226281_cx_()) / this.lerpSteps;
			this.lerpSteps--;
			func_70107_b(x, y, z);
		}

		@Nullable
		private LivingEntity resolve(@Nullable UUID id, DataParameter<Integer> key) {
			// First tries the synced numeric id. A match is accepted only if its UUID also agrees,
			// when a UUID is known.
			Entity byId = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(key));
			if (byId instanceof LivingEntity && (id == null || id.equals(byId.func_110124_au()))) {
				return (LivingEntity) byId;
			}
			// On the server it falls back to a UUID lookup and rewrites the synced id, so clients
			// resolve the entity again after its id changes.
			if (id != null && this.field_70170_p instanceof ServerWorld) {
				Entity byUuid = ((ServerWorld) this.field_70170_p).func_217461_a(id);
				if (byUuid instanceof LivingEntity) {
					this.field_70180_af.func_187227_b(key, byUuid.func_145782_y());
					return (LivingEntity) byUuid;
				}
			}
			return null;
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			LivingEntity owner = ownerEntity();
			// Encounter privacy follows the owner only when it is a shinobi NPC.
			return owner instanceof ShinobiNpcEntity.CustomEntity ? owner : null;
		}

		// --- Entity boilerplate ---------------------------------------------------------

		@Override
		public boolean func_70112_a(double distanceSq) {
			// Rendered up to 128 blocks away (128 squared is 16384).
			return distanceSq < 16384.0D;
		}

		@Override
		public AxisAlignedBB func_184177_bl() {
			// The culling box is widened by 28 blocks so the renderer still draws the effect while
			// the small entity itself is off screen.
			return func_174813_aQ().func_186662_g(28.0D);
		}

		@Override
		public boolean func_70097_a(DamageSource source, float amount) {
			// Ignores all damage, and it can be neither picked nor pushed.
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
			// A coffin loaded from a save removes itself, since its hold cannot be restored.
			func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {
		}

		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			// Returning false keeps the entity out of saved data.
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Field order here must match readSpawnData exactly: owner id, target id, origin,
			// seed, second flag, age.
			buffer.func_150787_b(getOwnerId());
			buffer.func_150787_b(getTargetId());
			buffer.writeDouble(this.origin.field_72450_a);
			buffer.writeDouble(this.origin.field_72448_b);
			buffer.writeDouble(this.origin.field_72449_c);
			buffer.writeInt(this.seed);
			buffer.writeBoolean(this.second);
			buffer.func_150787_b(this.field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			// Reads the payload in write order. It rejects a missing payload, a non-finite origin
			// and any leftover bytes by throwing.
			StrictPacketValidator.requirePayload(buffer, "Sand Coffin spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			this.field_70180_af.func_187227_b(TARGET_ID, buffer.func_150792_a());
			double x = buffer.readDouble();
			double y = buffer.readDouble();
			double z = buffer.readDouble();
			if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
				throw new IllegalArgumentException("Sand Coffin origin must be finite");
			}
			this.origin = new Vector3d(x, y, z);
			this.seed = buffer.readInt();
			this.second = buffer.readBoolean();
			// Negative ages are clamped to 0 so the client age correction starts from a valid
			// value.
			this.field_70173_aa = Math.max(0, buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Sand Coffin spawn data");
		}
	}
}
