/*
 * Runs a thrown Fuma shuriken that NPC casters throw at a target and catch again. castNpc checks
 * range, sight and control effects, then spawns a FumaShurikenEntity and records it in THROWS
 * under the caster. The caster is frozen and turned toward the target while the entity is in its
 * hold state. The server entity then flies an outbound leg toward a predicted aim point and a
 * return leg to the caster's catch point, hitting each living entity at most once per leg. Clients
 * rebuild the same path each tick from the synced leg start, length, origin and aim rather than
 * from velocity packets.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.entity.renderer.MizukiFumaShurikenRenderer;
import net.mcreator.iceeramen.systems.missions.fight.NpcAllyController;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterPrivacy;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.mcreator.iceeramen.util.StrictPacketValidator;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityClassification;
import net.minecraft.entity.EntityType;
import net.minecraft.entity.LivingEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.network.IPacket;
import net.minecraft.network.PacketBuffer;
import net.minecraft.network.datasync.DataParameter;
import net.minecraft.network.datasync.DataSerializers;
import net.minecraft.network.datasync.EntityDataManager;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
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

@IceeramenModElements.ModElement.Tag
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class MizukiFumaShuriken extends IceeramenModElements.ModElement {
	/**
	 * Caster to its current shuriken; weak keys let a dropped caster's entry disappear. Entries
	 * are removed on update once either side is dead, and pruned on world unload and server stop.
	 */
	private static final Map<LivingEntity, FumaShurikenEntity> THROWS = new WeakHashMap<>();
	/**
	 * Persistent-data key holding the game time before which the cast voice line is not repeated.
	 */
	private static final String CAST_BARK_KEY = "iceeramen_fuma_cast_bark";
	/**
	 * Velocity updates are off because clients compute the position themselves in tick from the
	 * synced leg data.
	 */
	@SuppressWarnings("unchecked")
	public static final EntityType<FumaShurikenEntity> FUMA_SHURIKEN = (EntityType<FumaShurikenEntity>) EntityType.Builder
			.<FumaShurikenEntity>func_220322_a(FumaShurikenEntity::new, EntityClassification.MISC).setShouldReceiveVelocityUpdates(false)
			.setTrackingRange(64).setUpdateInterval(3).setCustomClientFactory(FumaShurikenEntity::new).func_220321_a(0.5f, 0.2f)
			.func_206830_a("npc_fuma_shuriken").setRegistryName("npc_fuma_shuriken");

	public MizukiFumaShuriken(IceeramenModElements instance) {
		super(instance, 2623);
		// The renderer's model handler is registered only on the client distribution.
		DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
				() -> () -> FMLJavaModLoadingContext.get().getModEventBus().register(new MizukiFumaShurikenRenderer.ModelRegisterHandler()));
	}

	@Override
	public void initElements() {
		elements.entities.add(() -> FUMA_SHURIKEN);
	}

	/**
	 * True only while the caster has a recorded shuriken that is still alive, so one caster never
	 * has two throws in flight.
	 */
	public static boolean isThrowing(@Nullable LivingEntity npc) {
		FumaShurikenEntity live = npc == null ? null : THROWS.get(npc);
		return live != null && live.func_70089_S();
	}

	/**
	 * All preconditions must hold: both entities alive in the same server world, no throw already
	 * live, not riding, not rooted or silenced. The caster also needs line of sight within 3 to 18
	 * blocks inclusive, e.g. a target 2.9 blocks away is refused.
	 */
	public static boolean canCastNpc(ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		if (npc == null || target == null || !npc.func_70089_S() || !target.func_70089_S() || target.field_70170_p != npc.field_70170_p
				|| !(npc.field_70170_p instanceof ServerWorld) || isThrowing(npc) || npc.func_184218_aH()
				|| CombatControlStatusSystem.isMovementRooted(npc) || CombatControlStatusSystem.isJutsuSilenced(npc)) {
			return false;
		}
		double distance = npc.func_70032_d(target);
		return distance >= 3 && distance <= 18 && npc.func_70685_l(target);
	}

	public static boolean castNpc(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (!canCastNpc(npc, target)) {
			return false;
		}
		// The curve side is picked at random as 1 or -1, so throws alternate unpredictably between
		// bending left and right.
		FumaShurikenEntity fuma = FumaShurikenEntity.spawn(npc, target, npc.func_70681_au().nextBoolean() ? 1 : -1);
		if (fuma == null) {
			return false;
		}
		// Recorded only after a successful spawn, so a failed addEntity leaves the caster free to
		// try again.
		THROWS.put(npc, fuma);
		// The path is cleared and the cooldown raised to at least 20 ticks without lowering a
		// longer cooldown already set.
		npc.func_70661_as().func_75499_g();
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 20));
		long now = npc.field_70170_p.func_82737_E();
		// The stored time defaults to 0 when absent, so the first cast always barks; later barks
		// wait 400 ticks, e.g. a bark at time 1000 blocks further barks until time 1400.
		if (now >= npc.getPersistentData().func_74763_f(CAST_BARK_KEY)) {
			npc.getPersistentData().func_74772_a(CAST_BARK_KEY, now + 400);
			NpcFightRuntime.bark(npc, "fuma");
		}
		// The throw sound plays 1.4 blocks above the caster's feet.
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187713_n,
				npc.func_213303_ch().func_72441_c(0, 1.4, 0), 0.8F, 0.7F);
		return true;
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// Client entities leave before THROWS is read: its weak keys purge on every read, which
		// the client thread must not race with the server thread's writes.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K) {
			return;
		}
		// Cheap exit for the common case of no throws in progress, since this runs for every
		// living entity every tick.
		if (THROWS.isEmpty()) {
			return;
		}
		FumaShurikenEntity fuma = THROWS.get(entity);
		if (fuma == null) {
			return;
		}
		// A dead shuriken or dead caster ends the record here, which also lets isThrowing and
		// canCastNpc allow a new cast.
		if (!fuma.func_70089_S() || !entity.func_70089_S()) {
			THROWS.remove(entity);
			return;
		}
		if (fuma.getState() != FumaShurikenEntity.STATE_HOLD || !(entity instanceof ShinobiNpcEntity.CustomEntity)) {
			return;
		}
		// Hold the caster still for exactly the wind-up; the lock ends with the state
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		npc.func_70661_as().func_75499_g();
		// Horizontal motion is zeroed and vertical motion kept only if downward, so the caster can
		// still fall but cannot rise or drift.
		npc.func_213293_j(0, Math.min(0, npc.func_213322_ci().field_72448_b), 0);
		// Caster, head and body yaw all face the target so heldPoint, which uses the body yaw,
		// places the shuriken on the throwing side.
		LivingEntity target = fuma.targetEntity();
		if (target != null) {
			float yaw = RockLeeTaijutsu.yawToward(npc.func_213303_ch(), target.func_213303_ch());
			npc.field_70177_z = yaw;
			npc.field_70759_as = yaw;
			npc.field_70761_aq = yaw;
		}
	}

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		if (event.getWorld() == null || event.getWorld().func_201670_d()) {
			return;
		}
		// Drops every caster belonging to the unloading server world so entries do not outlive
		// their world.
		THROWS.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		THROWS.clear();
	}

	/**
	 * A hit needs an owner, a target that is neither the owner nor downed, and all three shared
	 * hostility and blocking checks to agree.
	 */
	static boolean legalHit(@Nullable Entity owner, LivingEntity target) {
		if (owner == null || target == owner || NpcAllyController.isDowned(target)) {
			return false;
		}
		return JutsuRadialCombat.canAffectHostileTarget(owner, target)
				&& YamatoWoodClonePassiveSystem.isLegalHostileImpact(owner, target)
				&& !YamatoWoodLockingWallCastHelper.isOutsideEffectBlocked(owner, target);
	}

	/**
	 * Entity phases run HOLD (wind-up at the caster's hand), OUT (flight to the aim point) and
	 * BACK (return to the catch point). Removal comes from a catch, a wall on the way back, a lost
	 * owner or target, or the 116-tick cap. It is invulnerable, non-colliding, not pushable and
	 * never saved.
	 */
	public static final class FumaShurikenEntity extends Entity implements IEntityAdditionalSpawnData, JutsuCollisionTransparent,
			NpcEncounterPrivacy.FollowsCasterPrivacy {
		public static final int STATE_HOLD = 0;
		public static final int STATE_OUT = 1;
		public static final int STATE_BACK = 2;
		/**
		 * Everything a client needs to recompute the flight path is synced here: owner, state,
		 * side, leg start tick, leg length, leg origin, aim point and server age.
		 */
		private static final DataParameter<Integer> OWNER_ID =
				EntityDataManager.func_187226_a(FumaShurikenEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> STATE =
				EntityDataManager.func_187226_a(FumaShurikenEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> SIDE =
				EntityDataManager.func_187226_a(FumaShurikenEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> LEG_START =
				EntityDataManager.func_187226_a(FumaShurikenEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Integer> LEG_TICKS =
				EntityDataManager.func_187226_a(FumaShurikenEntity.class, DataSerializers.field_187192_b);
		private static final DataParameter<Float> LEG_FROM_X =
				EntityDataManager.func_187226_a(FumaShurikenEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> LEG_FROM_Y =
				EntityDataManager.func_187226_a(FumaShurikenEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> LEG_FROM_Z =
				EntityDataManager.func_187226_a(FumaShurikenEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> AIM_X =
				EntityDataManager.func_187226_a(FumaShurikenEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> AIM_Y =
				EntityDataManager.func_187226_a(FumaShurikenEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Float> AIM_Z =
				EntityDataManager.func_187226_a(FumaShurikenEntity.class, DataSerializers.field_187193_c);
		private static final DataParameter<Integer> SERVER_AGE =
				EntityDataManager.func_187226_a(FumaShurikenEntity.class, DataSerializers.field_187192_b);
		@Nullable
		private UUID targetId;
		/**
		 * UUIDs already hit during the current leg; cleared by startLeg, so one target can be hit
		 * once going out and once coming back.
		 */
		private final Set<UUID> hitThisLeg = new HashSet<>();

		public FumaShurikenEntity(FMLPlayMessages.SpawnEntity packet, World world) {
			this(MizukiFumaShuriken.FUMA_SHURIKEN, world);
		}

		public FumaShurikenEntity(EntityType<? extends FumaShurikenEntity> type, World world) {
			super(type, world);
			// No-clip, no gravity and skipping frustum culling, because position is set directly
			// each tick rather than by physics.
			this.field_70145_X = true;
			func_189654_d(true);
			this.field_70158_ak = true;
		}

		@Nullable
		static FumaShurikenEntity spawn(ShinobiNpcEntity.CustomEntity owner, LivingEntity target, int side) {
			FumaShurikenEntity fuma = new FumaShurikenEntity(MizukiFumaShuriken.FUMA_SHURIKEN, owner.field_70170_p);
			fuma.field_70180_af.func_187227_b(OWNER_ID, owner.func_145782_y());
			fuma.field_70180_af.func_187227_b(SIDE, side);
			fuma.targetId = target.func_110124_au();
			// Starts at the hand position for age 0 so the first frame already sits in the
			// caster's grip.
			Vector3d held = fuma.heldPoint(owner, 0, 1);
			fuma.func_70107_b(held.field_72450_a, held.field_72448_b, held.field_72449_c);
			return owner.field_70170_p.func_217376_c(fuma) ? fuma : null;
		}

		@Override
		protected void func_70088_a() {
			field_70180_af.func_187214_a(OWNER_ID, -1);
			field_70180_af.func_187214_a(STATE, STATE_HOLD);
			field_70180_af.func_187214_a(SIDE, 1);
			field_70180_af.func_187214_a(LEG_START, 0);
			field_70180_af.func_187214_a(LEG_TICKS, 10);
			field_70180_af.func_187214_a(LEG_FROM_X, 0F);
			field_70180_af.func_187214_a(LEG_FROM_Y, 0F);
			field_70180_af.func_187214_a(LEG_FROM_Z, 0F);
			field_70180_af.func_187214_a(AIM_X, 0F);
			field_70180_af.func_187214_a(AIM_Y, 0F);
			field_70180_af.func_187214_a(AIM_Z, 0F);
			field_70180_af.func_187214_a(SERVER_AGE, 0);
		}

		public int getState() {
			return this.field_70180_af.func_187225_a(STATE);
		}

		public int getSide() {
			// Any synced value is folded to 1 or -1, e.g. 0 becomes 1 and -3 becomes -1.
			return this.field_70180_af.func_187225_a(SIDE) >= 0 ? 1 : -1;
		}

		@Nullable
		public LivingEntity getOwnerEntity() {
			Entity entity = this.field_70170_p.func_73045_a(this.field_70180_af.func_187225_a(OWNER_ID));
			return entity instanceof LivingEntity ? (LivingEntity) entity : null;
		}

		@Nullable
		LivingEntity targetEntity() {
			// Clients always get null because targetId is never sent to them.
			if (this.targetId == null || !(this.field_70170_p instanceof ServerWorld)) {
				return null;
			}
			Entity entity = ((ServerWorld) this.field_70170_p).func_217461_a(this.targetId);
			return entity instanceof LivingEntity && entity.func_70089_S() ? (LivingEntity) entity : null;
		}

		public float castAge(float partialTicks) {
			// Partial ticks are clamped to 0..1 and added to the tick count, e.g. tick 20 at 0.4
			// gives 20.4.
			return this.field_70173_aa + MathHelper.func_76131_a(partialTicks, 0F, 1F);
		}

		/**
		 * Converts the age-dependent offset from MizukiFumaShurikenMath into world space:
		 * offset[0] along the caster's right, offset[1] up, offset[2] forward. Offsets are scaled
		 * by height over 1.8, so a caster 2.7 tall gets 1.5 times the offset. For yaw 0, forward
		 * is +Z and right is -X.
		 */
		public Vector3d heldPoint(LivingEntity owner, float age, float partialTicks) {
			double[] offset = MizukiFumaShurikenMath.heldOffset(age);
			double scale = owner.func_213302_cg() / 1.8;
			float yaw = MathHelper.func_219799_g(partialTicks, owner.field_70760_ar, owner.field_70761_aq);
			// Servers use the current body yaw without interpolation; only clients blend the
			// previous and current yaw for smooth rendering.
			if (!owner.field_70170_p.field_72995_K) {
				yaw = owner.field_70761_aq;
			}
			double rad = Math.toRadians(yaw);
			Vector3d forward = new Vector3d(-Math.sin(rad), 0, Math.cos(rad));
			Vector3d right = new Vector3d(-Math.cos(rad), 0, -Math.sin(rad));
			// Feet position is interpolated between last and current tick so the hand point
			// follows the caster smoothly between frames.
			Vector3d feet = new Vector3d(MathHelper.func_219803_d(partialTicks, owner.field_70169_q, owner.func_226277_ct_()),
					MathHelper.func_219803_d(partialTicks, owner.field_70167_r, owner.func_226278_cu_()),
					MathHelper.func_219803_d(partialTicks, owner.field_70166_s, owner.func_226281_cx_()));
			return feet.func_178787_e(right.func_186678_a(offset[0] * scale)).func_72441_c(0, offset[1] * scale, 0)
					.func_178787_e(forward.func_186678_a(offset[2] * scale));
		}

		public Vector3d catchPoint(LivingEntity owner, float partialTicks) {
			// The catch point is the hand pose at age 16, the moment of release, so the shuriken
			// returns to where it left.
			return heldPoint(owner, 16.0F, partialTicks);
		}

		/** Null while holding, or on the way back once the owner is gone. */
		@Nullable
		public Vector3d flightPoint(float age, float partialTicks) {
			int state = getState();
			if (state == STATE_HOLD) {
				return null;
			}
			Vector3d from = legFrom();
			// Leg length is at least 1 tick, which keeps progress finite if a zero ever arrives.
			int legTicks = Math.max(1, this.field_70180_af.func_187225_a(LEG_TICKS));
			// Ticks into the current leg, measured from the synced leg start, so server and client
			// agree on progress for the same age.
			float into = age - this.field_70180_af.func_187225_a(LEG_START);
			if (state == STATE_OUT) {
				double t = MizukiFumaShurikenMath.legProgress(into, legTicks, true);
				return MizukiFumaShurikenMath.outbound(from, aim(), getSide(), t);
			}
			LivingEntity owner = getOwnerEntity();
			if (owner == null) {
				return null;
			}
			double t = MizukiFumaShurikenMath.legProgress(into, legTicks, false);
			// The return curve is rebuilt each call against the caster's live catch point, so the
			// shuriken homes on a moving caster.
			return MizukiFumaShurikenMath.inbound(from, catchPoint(owner, partialTicks), getSide(), t);
		}

		@Nullable
		public Vector3d flightDirection(float age) {
			// Direction is the difference between the path a half tick before and a half tick
			// after the age. It is null during hold, without an owner on return, or when the two
			// points are closer than 0.0001 blocks.
			Vector3d a = flightPoint(age - 0.5F, 1F);
			Vector3d b = flightPoint(age + 0.5F, 1F);
			if (a == null || b == null) {
				return null;
			}
			Vector3d d = b.func_178788_d(a);
			return d.func_189985_c() < 1.0E-8 ? null : d.func_72432_b();
		}

		@Override
		public void func_70071_h_() {
			super.func_70071_h_();
			// Motion is always zeroed; position comes only from the path functions.
			func_213317_d(Vector3d.field_186680_a);
			LivingEntity owner = getOwnerEntity();
			if (this.field_70170_p.field_72995_K) {
				// Clients never fall behind the server's synced age, which corrects a late spawn
				// or lag by jumping forward.
				this.field_70173_aa = Math.max(this.field_70173_aa, this.field_70180_af.func_187225_a(SERVER_AGE));
				if (owner != null) {
					Vector3d at = getState() == STATE_HOLD ? heldPoint(owner, this.field_70173_aa, 1F)
							: flightPoint(this.field_70173_aa, 1F);
					if (at != null) {
						func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
					}
					DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> MizukiFumaShurikenRenderer.tickClient(this));
				}
				return;
			}
			this.field_70180_af.func_187227_b(SERVER_AGE, this.field_70173_aa);
			// Lifetime cap is 16 hold ticks plus 40 plus 40 plus 20, i.e. the entity is removed
			// after age 116 even if still flying.
			if (owner == null || !owner.func_70089_S() || owner.field_70128_L || owner.field_70170_p != this.field_70170_p
					|| this.field_70173_aa > 16 + 40 + 40 + 20) {
				this.func_70106_y();
				return;
			}
			int state = getState();
			if (state == STATE_HOLD) {
				tickHold(owner);
			} else {
				tickFlight(owner, state);
			}
		}

		private void tickHold(LivingEntity owner) {
			Vector3d held = heldPoint(owner, this.field_70173_aa, 1F);
			func_70107_b(held.field_72450_a, held.field_72448_b, held.field_72449_c);
			// Wind-up sounds play once at age 3.
			if (this.field_70173_aa == 3) {
				sound(owner, SoundEvents.field_187617_cK, held, 1F, 1.45F);
				sound(owner, SoundEvents.field_219610_bB, held, 0.9F, 0.75F);
			}
			// Release happens at age 16; before that the shuriken only follows the hand.
			if (this.field_70173_aa < 16) {
				return;
			}
			LivingEntity target = targetEntity();
			if (target == null || target.field_70170_p != this.field_70170_p) {
				this.func_70106_y();
				return;
			}
			double distance = held.func_72438_d(target.func_213303_ch());
			// Outbound leg length is based on distance plus 2.5 blocks, and the aim point leads
			// the target using its velocity over that many ticks.
			int legTicks = MizukiFumaShurikenMath.legTicks(distance + 2.5);
			Vector3d aim = MizukiFumaShurikenMath.aimPoint(held, target.func_213303_ch(), target.func_213302_cg(),
					target.func_213322_ci(), legTicks);
			startLeg(STATE_OUT, held, legTicks);
			// Aim is stored after startLeg but in the same tick, so clients receive the state
			// change and aim together in the next data sync.
			this.field_70180_af.func_187227_b(AIM_X, (float) aim.field_72450_a);
			this.field_70180_af.func_187227_b(AIM_Y, (float) aim.field_72448_b);
			this.field_70180_af.func_187227_b(AIM_Z, (float) aim.field_72449_c);
			if (owner instanceof ShinobiNpcEntity.CustomEntity) {
				owner.func_184609_a(Hand.MAIN_HAND);
			}
			sound(owner, SoundEvents.field_203274_ip, held, 1F, 0.55F);
			sound(owner, SoundEvents.field_187730_dW, held, 0.8F, 0.6F);
		}

		/**
		 * Sets state, origin, start tick and length together and resets the per-leg hit set; every
		 * leg change goes through here.
		 */
		private void startLeg(int state, Vector3d from, int legTicks) {
			this.field_70180_af.func_187227_b(STATE, state);
			this.field_70180_af.func_187227_b(LEG_FROM_X, (float) from.field_72450_a);
			this.field_70180_af.func_187227_b(LEG_FROM_Y, (float) from.field_72448_b);
			this.field_70180_af.func_187227_b(LEG_FROM_Z, (float) from.field_72449_c);
			this.field_70180_af.func_187227_b(LEG_START, this.field_70173_aa);
			this.field_70180_af.func_187227_b(LEG_TICKS, legTicks);
			this.hitThisLeg.clear();
		}

		private void tickFlight(LivingEntity owner, int state) {
			Vector3d previous = func_213303_ch();
			Vector3d next = flightPoint(this.field_70173_aa, 1F);
			if (next == null) {
				this.func_70106_y();
				return;
			}
			float into = this.field_70173_aa - this.field_70180_af.func_187225_a(LEG_START);
			int legTicks = Math.max(1, this.field_70180_af.func_187225_a(LEG_TICKS));
			// Block collisions are checked along the segment from last position to the next path
			// point.
			BlockRayTraceResult wall = this.field_70170_p.func_217299_a(
					new RayTraceContext(previous, next, RayTraceContext.BlockMode.COLLIDER, RayTraceContext.FluidMode.NONE, this));
			// The first flight tick (age 17) ignores blocks. A later wall hit places the shuriken
			// 0.3 blocks back from the hit toward where it came from, still sweeping for entities
			// on the way.
			if (wall != null && wall.func_216346_c() == RayTraceResult.Type.BLOCK && this.field_70173_aa > 17) {
				Vector3d at = wall.func_216347_e()
						.func_178787_e(previous.func_178788_d(wall.func_216347_e()).func_72432_b().func_186678_a(0.3));
				sound(owner, SoundEvents.field_187689_f, at, 0.35F, 1.7F);
				// A wall turns an outbound throw back toward the caster from the impact point,
				// with the return length set by that distance; on the way back a wall removes it.
				if (state == STATE_OUT) {
					func_70107_b(at.field_72450_a, at.field_72448_b, at.field_72449_c);
					hitEntities(owner, previous, at);
					startLeg(STATE_BACK, at,
							MizukiFumaShurikenMath.legTicks(at.func_72438_d(catchPoint(owner, 1F))));
				} else {
					this.func_70106_y();
				}
				return;
			}
			func_70107_b(next.field_72450_a, next.field_72448_b, next.field_72449_c);
			hitEntities(owner, previous, next);
			// Whirring sound every 5 ticks of flight.
			if (this.field_70173_aa % 5 == 0) {
				sound(owner, SoundEvents.field_187730_dW, next, 0.35F, 1.5F);
			}
			// Outbound ends when its planned ticks are used up and switches to return from the
			// current point.
			if (state == STATE_OUT && into >= legTicks) {
				startLeg(STATE_BACK, next, MizukiFumaShurikenMath.legTicks(next.func_72438_d(catchPoint(owner, 1F))));
			} else if (state == STATE_BACK
					&& (into >= legTicks || (into > legTicks * 0.6F && next.func_72438_d(catchPoint(owner, 1F)) < 1.1))) {
				sound(owner, SoundEvents.field_187725_r, next, 0.9F, 0.8F);
				this.func_70106_y();
			}
		}

		private void hitEntities(LivingEntity owner, Vector3d from, Vector3d to) {
			double h = 0.6;
			double v = 0.3;
			// Broad search box covers the segment grown by 1.6 horizontally and 1.3 vertically,
			// wider than the 0.6 and 0.3 used for the precise test below.
			AxisAlignedBB sweep = new AxisAlignedBB(from, to).func_72314_b(h + 1.0, v + 1.0, h + 1.0);
			List<LivingEntity> found = new ArrayList<>(
					this.field_70170_p.func_175647_a(LivingEntity.class, sweep, candidate -> candidate != null && candidate.func_70089_S() && candidate != owner));
			Vector3d heading = to.func_178788_d(from);
			for (LivingEntity target : found) {
				if (this.hitThisLeg.contains(target.func_110124_au())) {
					continue;
				}
				AxisAlignedBB body = target.func_174813_aQ().func_72314_b(h, v, h);
				// Precise test: the target's box grown by 0.6 and 0.3 must contain the end point
				// or be crossed by the segment.
				if (!body.func_72318_a(to) && !body.func_216365_b(from, to).isPresent()) {
					continue;
				}
				if (!MizukiFumaShuriken.legalHit(owner, target)) {
					continue;
				}
				// Recorded before damage, so a failed attack still counts as this leg's hit on
				// that target.
				this.hitThisLeg.add(target.func_110124_au());
				DamageSource source = DamageSource.func_76356_a(this, owner);
				int previous = target.field_70172_ad;
				// Hurt cooldown is cleared so the hit lands even right after other damage, and
				// restored if the attack does not land.
				target.field_70172_ad = 0;
				boolean landed = ShinobiDamageFeedbackAttribution.attack(owner, target, source, 6F);
				if (!landed) {
					target.field_70172_ad = previous;
					sound(owner, SoundEvents.field_187767_eL, to, 0.7F, 1.3F);
					continue;
				}
				// Knockback follows the horizontal heading, scaled to 0.35, plus 0.12 upward;
				// skipped when the segment is nearly zero length.
				if (heading.func_189985_c() > 1.0E-6) {
					Vector3d push =
							new Vector3d(heading.field_72450_a, 0, heading.field_72449_c).func_72432_b().func_186678_a(0.35);
					target.func_70024_g(push.field_72450_a, 0.12, push.field_72449_c);
					target.field_70133_I = true;
				}
				sound(owner, SoundEvents.field_187727_dV, to, 0.9F, 0.8F);
				sound(owner, SoundEvents.field_203268_ij, to, 0.7F, 0.9F);
			}
		}

		private void sound(LivingEntity owner, SoundEvent sound, Vector3d at, float volume,
				float pitch) {
			RockLeeTaijutsu.sound(owner, sound, at, volume, pitch);
		}

		Vector3d legFrom() {
			return new Vector3d(this.field_70180_af.func_187225_a(LEG_FROM_X), this.field_70180_af.func_187225_a(LEG_FROM_Y),
					this.field_70180_af.func_187225_a(LEG_FROM_Z));
		}

		Vector3d aim() {
			return new Vector3d(this.field_70180_af.func_187225_a(AIM_X), this.field_70180_af.func_187225_a(AIM_Y),
					this.field_70180_af.func_187225_a(AIM_Z));
		}

		@Override
		@Nullable
		public Entity privacyCaster() {
			LivingEntity owner = getOwnerEntity();
			// Only an NPC caster is reported for privacy handling; any other owner yields null.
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
			// Should one be loaded from disk anyway, it removes itself at once, since a throw
			// cannot resume without its caster.
			this.func_70106_y();
		}

		@Override
		protected void func_213281_b(CompoundNBT compound) {}

		@Override
		public boolean func_184198_c(CompoundNBT compound) {
			// Returning false keeps the entity out of saved chunk data.
			return false;
		}

		@Override
		public IPacket<?> func_213297_N() {
			return NetworkHooks.getEntitySpawningPacket(this);
		}

		@Override
		public void writeSpawnData(PacketBuffer buffer) {
			// Spawn data sends owner id, side and current age as varints in that order;
			// readSpawnData reads them back in the same order.
			buffer.func_150787_b(this.field_70180_af.func_187225_a(OWNER_ID));
			buffer.func_150787_b(getSide());
			buffer.func_150787_b(this.field_70173_aa);
		}

		@Override
		public void readSpawnData(PacketBuffer buffer) {
			StrictPacketValidator.requirePayload(buffer, "Fuma shuriken spawn data");
			this.field_70180_af.func_187227_b(OWNER_ID, buffer.func_150792_a());
			// Side is folded to 1 or -1 and age clamped to at least 0, so a bad payload cannot set
			// out-of-range values.
			this.field_70180_af.func_187227_b(SIDE, buffer.func_150792_a() >= 0 ? 1 : -1);
			this.field_70173_aa = Math.max(0, buffer.func_150792_a());
			StrictPacketValidator.requireNoTrailingBytes(buffer, "Fuma shuriken spawn data");
		}
	}
}
