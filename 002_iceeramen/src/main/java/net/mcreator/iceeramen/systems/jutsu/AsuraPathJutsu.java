/*
 * Runs the server side of the Rinnegan Asura mode, its rapid-fire projectile barrage and its
 * single heavy fist shot, with one Session per entity UUID in a static map. The cast entry points
 * check eligibility through canUse, create or reuse a Session, spend chakra, and spawn projectiles
 * through launch, which takes its spawn point from muzzle and the pose sampler. tickActor pays
 * mode upkeep, advances the barrage, closes fire windows, triggers stabs on new swings and drops
 * idle sessions. Logout, death, dimension travel, cloning and server stop all route to cleanup.
 * StartTracking replays the current visuals to new viewers together with how long ago they began.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.mcreator.iceeramen.entity.PainPathEntity;
import net.mcreator.iceeramen.systems.progression.IceeMenuNetwork;
import net.mcreator.iceeramen.systems.progression.JutsuCastContext;
import net.mcreator.iceeramen.systems.progression.JutsuCombatService;
import net.mcreator.iceeramen.systems.progression.JutsuCopyAuthority;
import net.mcreator.iceeramen.systems.progression.ShinobiBuildSystem;
import net.mcreator.iceeramen.systems.progression.ShinobiUnlockService;
import net.mcreator.iceeramen.systems.progression.StatusController;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.MobEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockRayTraceResult;
import net.minecraft.util.math.RayTraceContext;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppingEvent;

@Mod.EventBusSubscriber(modid = "iceeramen")
public final class AsuraPathJutsu {
	/**
	 * Status-visual keys for the firing, recovery and stab animations; tracking() resends them
	 * with an age so a late viewer joins mid-animation.
	 */
	public static final String FIRING = "asura_firing";
	public static final String RECOVER = "asura_recover";
	public static final String STAB = "asura_stab";
	/**
	 * Keyed by entity UUID and created lazily by session(); entries leave through cleanup, through
	 * relocateNpc, or through tickActor once the owner has been idle long enough.
	 */
	private static final Map<UUID, Session> SESSIONS = new HashMap<>();
	/**
	 * fireAt, recoverAt and stabAt hold now() values, with -1 meaning unset; guidanceAt starts at
	 * Long.MIN_VALUE so the first guidance() call never hits its cache.
	 */
	private static final class Session {
		private final LivingEntity owner;
		private final ServerWorld world;
		/**
		 * active() here gates bonus reach, damage resistance, stabs, projectile damage and the
		 * pose-based muzzle.
		 */
		private final AsuraBalance.Mode mode = new AsuraBalance.Mode();
		/**
		 * Together with previousSwing, this is the last tick's swing state, used to spot the start
		 * of a new swing.
		 */
		private boolean wasSwinging;
		private int modeSlot;
		private int barrageSlot;
		private int previousSwing;
		private long fireAt = -1, recoverAt = -1, stabAt = -1;
		private long guidanceAt = Long.MIN_VALUE;
		private net.minecraft.util.math.vector.Vector3d guidancePoint;
		/**
		 * Random id passed to barrage projectiles; guidance() steers only projectiles whose id
		 * matches, so shots left over from a stopped barrage get null.
		 */
		private UUID barrageId;
		private AsuraBalance.Barrage barrage;
		private Session(LivingEntity owner) {
			this.owner = owner;
			// The world is captured once; tickActor cleans up as soon as the owner's world is a
			// different object.
			world = RinneganCast.world(owner);
		}
	}
	/**
	 * With the world flag set, activity comes from the status entry; otherwise it comes from the
	 * session, which must hold this exact entity object, so a stale session under the same UUID
	 * reads as inactive.
	 */
	public static boolean isActive(Entity entity) {
		if(entity == null || entity.field_70170_p == null)
			return false;
		if(entity.field_70170_p.field_72995_K)
			return StatusController.isActive(entity, "rinnegan_asura_mode");
		Session s = SESSIONS.get(entity.func_110124_au());
		return s != null && s.owner == entity && s.mode.active();
	}

	/**
	 * Adds 2.0 to reach only while the mode is active.
	 */
	public static double bonusReach(Entity entity) {
		return isActive(entity) ? 2.0D : 0.0D;
	}

	/**
	 * Fraction handed to SageModeSystem.applyResistance by resistance(); 0 when inactive.
	 */
	public static double damageResistance(Entity entity) {
		return isActive(entity) ? 0.15D : 0.0D;
	}

	/**
	 * Bosses and story actors need only the learned ability; everyone else also needs an Asura
	 * ability id, both unlocks on the resolved player, and the learned ability.
	 */
	public static boolean hasUnlocks(LivingEntity owner, String id) {
		if(RinneganCombatContext.isBoss(owner) || RinneganStoryActors.isStoryActor(owner))
			return RinneganCast.learned(owner, id);
		return AsuraBalance.isAbility(id)
				&& ShinobiUnlockService.hasUnlock(RinneganCast.player(owner), "iceeramen:rinnegan_unlock")
				&& ShinobiUnlockService.hasUnlock(RinneganCast.player(owner), "iceeramen:rinnegan_asura_path")
				&& RinneganCast.learned(owner, id);
	}

	/**
	 * Because && binds tighter than ||, copy authority alone is enough, while the Rinnegan route
	 * also needs hasUnlocks; silencing and Naraka occupancy block both routes.
	 */
	private static boolean canUse(LivingEntity owner, String id) {
		return owner.func_70089_S() && !owner.field_70128_L && !owner.func_175149_v()
				&& (JutsuCopyAuthority.grants(owner, id) || RinneganCast.rinnegan(owner) && hasUnlocks(owner, id))
				&& !CombatControlStatusSystem.isJutsuSilenced(owner)
				&& !NarakaPathJutsu.isOccupant(owner);
	}

	public static boolean toggle(JutsuCastContext context) {
		return toggle(RinneganCast.player(context));
	}

	private static boolean toggle(RinneganCast context) {
		LivingEntity owner = context.actor();
		// Toggling works only from a mode slot; an active mode is then ended, and its cooldown
		// applied, rather than restarted.
		if(!ShinobiBuildSystem.isModeSlot(context.getSlot()))
			return false;
		if(isActive(owner))
			return endMode(owner);
		if(!canUse(owner, "rinnegan_asura_mode"))
			return false;
		AsuraPose.INSTANCE.sample(null, 0.0D, -1.0D, false);
		// Players drop their other active modes first, so this mode is the only one running.
		if(owner instanceof ServerPlayerEntity)
			JutsuCombatService.clearOtherActiveModes((ServerPlayerEntity)owner, "rinnegan_asura_mode");
		Session s = session(owner);
		s.mode.start(now(owner));
		// Stored because endMode later applies the cooldown to this slot.
		s.modeSlot = context.getSlot();
		StatusController.activate(owner, "rinnegan_asura_mode", -1, 0, "rinnegan_asura_mode");
		IceeMenuNetwork.sendStatusVisual(owner, "rinnegan_asura_mode", true, 0);
		return true;
	}

	/**
	 * Acts only when mode.end() returns true, so the status clear and cooldown follow that result
	 * and a call without a session returns false.
	 */
	public static boolean endMode(LivingEntity owner) {
		Session s = SESSIONS.get(owner.func_110124_au());
		if(s != null && s.mode.end()) {
			StatusController.clear(owner, "rinnegan_asura_mode");
			IceeMenuNetwork.sendStatusVisual(owner, "rinnegan_asura_mode", false, 0);
			RinneganCast.cooldown(owner, s.modeSlot, "rinnegan_asura_mode", AsuraBalance.cooldown("rinnegan_asura_mode"));
			return true;
		}
		return false;
	}

	/**
	 * Any allowed id other than the mode itself, null included, ends the mode.
	 */
	public static void forceEndUnless(LivingEntity owner, String allowed) {
		if(!"rinnegan_asura_mode".equals(allowed))
			endMode(owner);
	}

	public static boolean startBarrage(JutsuCastContext context) {
		return startBarrage(RinneganCast.player(context));
	}

	private static boolean startBarrage(RinneganCast context) {
		LivingEntity owner = context.actor();
		// The first 1.25 chakra is paid here and recorded with paidTick, so the opening shot goes
		// out at once; later shots are paid per tick in tickActor.
		if(!canUse(owner, "rinnegan_flaming_arrow_warhead"))
			return false;
		Session s = session(owner);
		// A session runs at most one barrage; a second start fails before any chakra is spent.
		if(s.barrage != null)
			return false;
		if(!context.spendChakra(1.25D))
			return false;
		s.barrage = new AsuraBalance.Barrage();
		s.barrageId = UUID.randomUUID();
		// Resetting the cache keeps a guidance point computed for an earlier barrage in this same
		// tick from being reused.
		s.guidanceAt = Long.MIN_VALUE;
		s.barrageSlot = context.getSlot();
		s.fireAt = now(owner);
		s.recoverAt = -1L;
		s.barrage.paidTick(now(owner));
		IceeMenuNetwork.sendStatusVisual(owner, FIRING, true, 0);
		held(owner, s.barrageSlot, true);
		// Must come after fireAt and barrageId are set, because muzzle reads fireAt and the
		// projectile takes barrageId.
		launch(s, false);
		return true;
	}

	/**
	 * Clears the barrage and starts recovery only when barrage.end() returns true; players finish
	 * the channel through JutsuCombatService, other actors get the cooldown through RinneganCast.
	 */
	public static boolean stopBarrage(LivingEntity owner) {
		Session s = SESSIONS.get(owner.func_110124_au());
		if(s != null && s.barrage != null && s.barrage.end()) {
			s.barrage = null;
			s.barrageId = null;
			s.recoverAt = now(owner);
			s.fireAt = -1L;
			IceeMenuNetwork.sendStatusVisual(owner, FIRING, false, 0);
			IceeMenuNetwork.sendStatusVisual(owner, RECOVER, true, 0);
			held(owner, s.barrageSlot, false);
			if(owner instanceof ServerPlayerEntity)
				JutsuCombatService.finishModernChannel((ServerPlayerEntity)owner, "rinnegan_flaming_arrow_warhead", s.barrageSlot, AsuraBalance.cooldown("rinnegan_flaming_arrow_warhead"));
			else
				RinneganCast.cooldown(owner, s.barrageSlot, "rinnegan_flaming_arrow_warhead", AsuraBalance.cooldown("rinnegan_flaming_arrow_warhead"));
			return true;
		}
		return false;
	}

	/**
	 * Only players get slot animation packets: state 1 while held, 2 on release.
	 */
	private static void held(LivingEntity owner, int slot, boolean active) {
		if(!(owner instanceof ServerPlayerEntity))
			return;
		IceeMenuNetwork.sendCombatSlotAnimation((ServerPlayerEntity)owner, slot, active ? 1 : 2);
	}

	public static boolean bazooka(JutsuCastContext context) {
		return bazooka(RinneganCast.player(context));
	}

	/**
	 * The 100 chakra is spent before the session is fetched, so a failed spend leaves no session
	 * behind.
	 */
	private static boolean bazooka(RinneganCast context) {
		LivingEntity owner = context.actor();
		if(!canUse(owner, "rinnegan_bazooka_arm") || !context.spendChakra(100.0D))
			return false;
		Session s = session(owner);
		// During a barrage its fireAt is left alone; otherwise this opens a fire window that
		// tickActor closes 4 units later.
		if(s.barrage == null) {
			s.fireAt = now(owner);
			s.recoverAt = -1L;
			IceeMenuNetwork.sendStatusVisual(owner, FIRING, true, 0);
		}
		launch(s, true);
		context.setCooldown(AsuraBalance.cooldown("rinnegan_bazooka_arm"));
		return true;
	}

	/**
	 * Traces from chest height (0.70 of the owner's height) to the muzzle; if a block is hit, the
	 * spawn point is pulled back 0.05 along the look vector so the shot starts in front of the
	 * block.
	 */
	private static void launch(Session s, boolean fist) {
		LivingEntity owner = s.owner;
		net.minecraft.util.math.vector.Vector3d point = muzzle(s);
		net.minecraft.util.math.vector.Vector3d look = owner.func_70040_Z().func_72432_b();
		net.minecraft.util.math.vector.Vector3d chest = owner.func_213303_ch()
				.func_72441_c(0.0D, owner.func_213302_cg() * 0.70D, 0.0D);
		BlockRayTraceResult blocked = owner.field_70170_p
				.func_217299_a(new RayTraceContext(chest, point, RayTraceContext.BlockMode.COLLIDER,
						RayTraceContext.FluidMode.NONE, owner));
		if(blocked.func_216346_c() == RayTraceResult.Type.BLOCK)
			point = blocked.func_216347_e().func_178788_d(look.func_186678_a(0.05D));
		AsuraProjectile shot = new AsuraProjectile(AsuraEntities.PROJECTILE, owner.field_70170_p);
		// Fist shots fly straight at speed 1.8 toward a tracked target; barrage shots take a
		// spread look at 3.0 with no target. barrageId goes to both, so it is null outside a
		// barrage.
		shot.initialize(owner, fist, point,
				(fist ? look : AsuraFlightMath.spread(look, owner.func_70681_au())).func_186678_a(fist ? 1.8D : 3.0D),
				AsuraBalance.projectileDamage(fist, s.mode.active(), RinneganCombatContext.isBoss(owner)), s.barrageId,
				fist ? trackingTarget(owner) : null);
		// A failed spawn discards the projectile; the sound and burst effect play only for a fist
		// shot that actually spawned.
		if(!owner.field_70170_p.func_217376_c(shot))
			shot.func_70106_y();
		else if(fist) {
			owner.field_70170_p.func_184148_a(null, point.field_72450_a, point.field_72448_b, point.field_72449_c, SoundEvents.field_187539_bB, SoundCategory.PLAYERS, 1.0F, 1.0F);
			JutsuVisualBurstNetwork.send(RinneganCast.world(owner), 40, point, look, 1.0F, 0,
					owner.func_70681_au().nextInt(), 96.0D);
		}
	}

	/**
	 * In mode, one of four hands is chosen at random, and the animation time is the time since
	 * fireAt times 0.15, so 10 units after firing it samples "fire" at 1.5.
	 */
	private static net.minecraft.util.math.vector.Vector3d muzzle(Session s) {
		LivingEntity owner = s.owner;
		double[] local;
		if(s.mode.active()) {
			String hand = AsuraPose.HANDS[owner.func_70681_au().nextInt(4)];
			double fireTime = (now(owner) - s.fireAt) * 0.15D;
			local = AsuraPose.INSTANCE.sample("fire", fireTime, -1.0D,
					false).anchor(hand);
			// A world position from AsuraEpicFightPose wins; when it returns null, the pose is
			// resampled with a Body channel override.
			net.minecraft.util.math.vector.Vector3d epic = AsuraEpicFightPose.worldMuzzle(owner, local);
			if(epic != null)
				return jitteredMuzzle(owner, epic);
			java.util.Map<String, AsuraPose.Channels> base = new java.util.HashMap<>();
			AsuraPose.Channels body = new AsuraPose.Channels();
			// When the owner's flag is set, the body is pitched by 0.50 rad, about 28.6 degrees,
			// before sampling.
			if(owner.func_213453_ef())
				body.rotation[0] = Math.toDegrees(0.50D);
			base.put("Body", body);
			local = AsuraPose.INSTANCE.sample("fire", fireTime, -1.0D,
					false, base).anchor(hand);
		} else
			local = new double[] {owner.func_70681_au().nextBoolean() ? 0.38D : -0.38D,
					owner.func_213302_cg() * 0.72D, 0.35D};
		// rotate the body-local offset by the body yaw into world space
		double yaw = Math.toRadians(owner.field_70761_aq);
		// With a yaw of 90 degrees, c = 0 and sn = 1, so the local offset (0.38, h, 0.35) becomes
		// world x = -0.35 and z = 0.38.
		double c = Math.cos(yaw), sn = Math.sin(yaw);
		return jitteredMuzzle(owner, owner.func_213303_ch().func_72441_c(c * local[0] - sn * local[2],
				local[1], sn * local[0] + c * local[2]));
	}

	/**
	 * Each axis moves by up to ±0.06, so shots from the same hand do not stack exactly.
	 */
	private static net.minecraft.util.math.vector.Vector3d jitteredMuzzle(LivingEntity owner,
			net.minecraft.util.math.vector.Vector3d point) {
		return point.func_72441_c((owner.func_70681_au().nextDouble() - 0.5D) * 0.12D,
				(owner.func_70681_au().nextDouble() - 0.5D) * 0.12D,
				(owner.func_70681_au().nextDouble() - 0.5D) * 0.12D);
	}

	/**
	 * Returns null for a finished barrage or a foreign id; the result is cached per now() value,
	 * so every projectile of a barrage that asks in the same tick shares one trace.
	 */
	static net.minecraft.util.math.vector.Vector3d guidance(LivingEntity owner, UUID barrageId) {
		Session s = SESSIONS.get(owner.func_110124_au());
		if(s == null || s.barrage == null || !Objects.equals(barrageId, s.barrageId))
			return null;
		if(s.guidanceAt == now(owner))
			return s.guidancePoint;
		net.minecraft.util.math.vector.Vector3d start = owner.func_174824_e(1.0F);
		net.minecraft.util.math.vector.Vector3d end = start
				.func_178787_e(owner.func_70040_Z().func_186678_a(64.0D));
		// Path entities and story actors aim at their target's mid-height, or at a point 64 blocks
		// ahead when they have no target.
		if(owner instanceof PainPathEntity || RinneganStoryActors.isStoryActor(owner)) {
			LivingEntity target = ((MobEntity)owner).func_70638_az();
			s.guidanceAt = now(owner);
			s.guidancePoint = target != null
					? target.func_213303_ch().func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D)
					: end;
			return s.guidancePoint;
		}
		// Other owners trace 64 blocks along their look vector, then shorten to the nearest entity
		// box crossing inside the swept box grown by 1; squared distances are compared, which
		// keeps the same order.
		BlockRayTraceResult block = owner.field_70170_p
				.func_217299_a(new RayTraceContext(start, end, RayTraceContext.BlockMode.COLLIDER,
						RayTraceContext.FluidMode.NONE, owner));
		net.minecraft.util.math.vector.Vector3d point = block.func_216346_c() == RayTraceResult.Type.BLOCK
				? block.func_216347_e() : end;
		for(LivingEntity target : owner.field_70170_p.func_175647_a(LivingEntity.class,
				new AxisAlignedBB(start, point).func_186662_g(1.0D),
				t -> RinneganJutsuEntities.isCombatValidTarget(owner, t))) {
			java.util.Optional<net.minecraft.util.math.vector.Vector3d> hit = target.func_174813_aQ()
					.func_216365_b(start, point);
			if(hit.isPresent() && hit.get().func_72436_e(start) < point.func_72436_e(start))
				point = hit.get();
		}
		s.guidanceAt = now(owner);
		s.guidancePoint = point;
		return point;
	}

	private static LivingEntity trackingTarget(LivingEntity owner) {
		// 2304 is 48 squared, so a mob's target counts only within 48 blocks and when the
		// visibility check passes.
		if(owner instanceof PainPathEntity || RinneganStoryActors.isStoryActor(owner)) {
			LivingEntity target = ((MobEntity)owner).func_70638_az();
			return target != null && owner.func_70068_e(target) <= 2304.0D
					&& owner.func_70685_l(target) ? target : null;
		}
		net.minecraft.util.math.vector.Vector3d eye = owner.func_174824_e(1.0F);
		net.minecraft.util.math.vector.Vector3d look = owner.func_70040_Z().func_72432_b();
		LivingEntity best = null;
		// Cone of 15 degrees (cos about 0.966) and 48 blocks; a candidate replaces the best if its
		// dot is higher or it is closer, and bestDot then takes the candidate's dot, so a closer
		// target can lower the bar for later ones.
		double bestDot = Math.cos(Math.toRadians(15.0D));
		double bestDistance = Double.MAX_VALUE;
		for(LivingEntity target : owner.field_70170_p.func_175647_a(LivingEntity.class,
				owner.func_174813_aQ().func_186662_g(48.0D),
				t -> RinneganJutsuEntities.isCombatValidTarget(owner, t))) {
			net.minecraft.util.math.vector.Vector3d delta = target.func_213303_ch()
					.func_72441_c(0.0D, target.func_213302_cg() * 0.5D, 0.0D).func_178788_d(eye);
			double distance = delta.func_72433_c();
			double dot = look.func_72430_b(delta.func_72432_b());
			if(distance > 48.0D || dot < bestDot
					|| !owner.func_70685_l(target))
				continue;
			if(dot > bestDot || distance < bestDistance) {
				best = target;
				bestDot = dot;
				bestDistance = distance;
			}
		}
		return best;
	}

	/**
	 * Runs on the END phase for server players only; other actors reach tickActor only through
	 * direct calls.
	 */
	@SubscribeEvent
	public static void tick(TickEvent.PlayerTickEvent event) {
		if(event.phase == TickEvent.Phase.END && event.player instanceof ServerPlayerEntity)
			tickActor((ServerPlayerEntity)event.player);
	}

	public static void tickActor(LivingEntity owner) {
		Session s = SESSIONS.get(owner.func_110124_au());
		if(s == null)
			return;
		// A session whose stored owner is another object, or is in another world, or fails the
		// liveness checks, is torn down through its stored owner.
		if((s.owner != owner) || (owner.field_70170_p != s.world) || owner.field_70128_L || !owner.func_70089_S()
				|| owner.func_175149_v()) {
			cleanup(s.owner);
			return;
		}
		long now = now(owner);
		// Losing the Rinnegan costs copy-granted owners only the mode and keeps their barrage;
		// everyone else loses both.
		if(!RinneganCast.rinnegan(owner))
			if(JutsuCopyAuthority.grants(owner, "rinnegan_flaming_arrow_warhead"))
				endMode(owner);
			else rinneganEnded(owner);
		if(s.mode.active()) {
			// Players must still have the mode assigned to combat slot 7; upkeep of 10 chakra is
			// charged whenever upkeepDue says so, and a failed payment ends the mode.
			boolean slotAllowed = !(owner instanceof ServerPlayerEntity)
					|| ShinobiBuildSystem.hasCombatSlotAssignment(owner, 7, "rinnegan_asura_mode");
			if(!hasUnlocks(owner, "rinnegan_asura_mode") || !slotAllowed)
				endMode(owner);
			else if(s.mode.upkeepDue(now) && (owner instanceof ServerPlayerEntity
					? !JutsuCombatService.spendModeUpkeep((ServerPlayerEntity)owner,
					10.0D, "rinnegan_asura_mode")
					: !JutsuCombatService.spendMoveChakra(owner,
					10.0D, "rinnegan_asura_mode")))
				endMode(owner);
		}
		if(s.barrage != null) {
			// For players, the barrage stops once its slot no longer holds the warhead, unless
			// copy authority grants it.
			if(!canUse(owner, "rinnegan_flaming_arrow_warhead")
					|| (owner instanceof ServerPlayerEntity
					&& !"rinnegan_flaming_arrow_warhead".equals(
					ShinobiBuildSystem.getCombatSlot(owner, s.barrageSlot))
					&& !JutsuCopyAuthority.grants(owner, "rinnegan_flaming_arrow_warhead")))
				stopBarrage(owner);
			else if(s.barrage.canTick(now)) {
				// Each tick that canTick allows costs 1.25 chakra; a shot launches only when
				// paidTick returns true, and complete() ends the barrage.
				if(!spendBarrageTick(owner))
					stopBarrage(owner);
				else {
					if(s.barrage.paidTick(now))
						launch(s, false);
					if(s.barrage.complete())
						stopBarrage(owner);
				}
			}
		} else if(s.fireAt >= 0 && now - s.fireAt >= 4L) {
			s.fireAt = -1;
			s.recoverAt = now;
			IceeMenuNetwork.sendStatusVisual(owner, FIRING, false, 0);
			IceeMenuNetwork.sendStatusVisual(owner, RECOVER, true, 0);
		}
		// Stabs on the rising edge of the swing flag, or when swing progress drops, which means a
		// new swing restarted while the flag stayed set.
		if(s.mode.active() && owner.field_82175_bq && (!s.wasSwinging || owner.field_110158_av < s.previousSwing))
			stab(owner);
		s.wasSwinging = owner.field_82175_bq;
		s.previousSwing = owner.field_110158_av;
		// Idle sessions go once more than 20 units have passed since recovery; with recoverAt
		// still -1, now - (-1) is above 20, so a mode-only session is removed on the first idle
		// tick.
		if(!s.mode.active() && s.barrage == null && s.fireAt < 0
				&& now - s.recoverAt > 20L)
			SESSIONS.remove(owner.func_110124_au());
	}

	/**
	 * At most one stab per now() value, and none while fully stunned; only the visual is sent
	 * here.
	 */
	public static void stab(LivingEntity owner) {
		Session s = SESSIONS.get(owner.func_110124_au());
		if(s != null && s.mode.active() && s.stabAt != now(owner) && !CombatControlStatusSystem.isFullyStunned(owner)) {
			s.stabAt = now(owner);
			IceeMenuNetwork.sendStatusVisual(owner, STAB, true, 0);
		}
	}

	/**
	 * Lowest priority, so the reduction applies to the amount left by other handlers; three
	 * specific sources and sources with either of the two checked flags are never reduced.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public static void resistance(LivingHurtEvent event) {
		DamageSource source = event.getSource();
		if(!event.getEntityLiving().field_70170_p.field_72995_K
				&& isActive(event.getEntityLiving()) && event.getAmount() > 0
				&& source != DamageSource.field_76380_i
				&& source != DamageSource.field_76366_f
				&& source != DamageSource.field_76369_e
				&& !source.func_76357_e() && !source.func_151517_h())
			event.setAmount(SageModeSystem.applyResistance(event.getAmount(),
					damageResistance(event.getEntityLiving())));
	}

	public static void rinneganEnded(LivingEntity owner) {
		endMode(owner);
		stopBarrage(owner);
	}

	/**
	 * Clears the status even when no session existed, and removes the owner's projectiles after
	 * the session is gone.
	 */
	public static void cleanup(LivingEntity owner) {
		rinneganEnded(owner);
		SESSIONS.remove(owner.func_110124_au());
		AsuraProjectile.removeOwned(owner);
		StatusController.clear(owner, "rinnegan_asura_mode");
	}
	/**
	 * These lifecycle handlers react only to server players; other actors' sessions end through
	 * tickActor or relocateNpc.
	 */
	@SubscribeEvent public static void logout(PlayerEvent.PlayerLoggedOutEvent e) {
		if(e.getPlayer() instanceof ServerPlayerEntity)
			cleanup((ServerPlayerEntity)e.getPlayer());
	}
	@SubscribeEvent public static void death(LivingDeathEvent e) {
		if(e.getEntityLiving() instanceof ServerPlayerEntity)
			cleanup((ServerPlayerEntity)e.getEntityLiving());
	}
	/**
	 * Lowest priority plus the cancel check means cleanup happens only for travel that still goes
	 * ahead.
	 */
	@SubscribeEvent(priority = EventPriority.LOWEST) public static void travel(EntityTravelToDimensionEvent e) {
		if(!e.isCanceled() && e.getEntity() instanceof ServerPlayerEntity)
			cleanup((ServerPlayerEntity)e.getEntity());
	}
	/**
	 * Clears any status and visual left from a previous login.
	 */
	@SubscribeEvent public static void login(PlayerEvent.PlayerLoggedInEvent e) {
		if(e.getPlayer() instanceof ServerPlayerEntity) {
			StatusController.clear(e.getPlayer(), "rinnegan_asura_mode");
			IceeMenuNetwork.sendStatusVisual(e.getPlayer(), "rinnegan_asura_mode", false, 0);
		}
	}
	/**
	 * The original is cleaned up first, then the three requirement cooldowns move to the new
	 * player and its copied status is cleared.
	 */
	@SubscribeEvent public static void clone(PlayerEvent.Clone e) {
		if(e.getOriginal() instanceof ServerPlayerEntity && e.getPlayer() instanceof ServerPlayerEntity) {
			cleanup((ServerPlayerEntity) e.getOriginal());
			for(String source : new String[] {"rinnegan_asura_mode",
					"rinnegan_flaming_arrow_warhead", "rinnegan_bazooka_arm"})
				JutsuCombatService.transferModernRequirementCooldownAfterClone(
						(ServerPlayerEntity)e.getOriginal(), (ServerPlayerEntity)e.getPlayer(), source);
			StatusController.clear(e.getPlayer(), "rinnegan_asura_mode");
		}
	}
	@SubscribeEvent public static void stop(FMLServerStoppingEvent e) {
		// Iterates over a copy because cleanup removes entries from SESSIONS.
		for(Session s : new ArrayList<>(SESSIONS.values()))
			cleanup(s.owner);
		AsuraProjectile.clearRuntime();
	}

	/**
	 * Replays the mode state, then either firing with its age or recovery if it is under 8 units
	 * old, plus a stab under 20 units old.
	 */
	@SubscribeEvent
	public static void tracking(PlayerEvent.StartTracking e) {
		if(!(e.getPlayer() instanceof ServerPlayerEntity))
			return;
		Session s = SESSIONS.get(e.getTarget().func_110124_au());
		if(s == null)
			return;
		ServerPlayerEntity viewer = (ServerPlayerEntity)e.getPlayer();
		IceeMenuNetwork.sendStatusVisualTo(viewer, s.owner, "rinnegan_asura_mode", s.mode.active(), 0);
		if(s.fireAt >= 0)
			IceeMenuNetwork.sendStatusVisualTo(viewer, s.owner, FIRING, true, age(s, s.fireAt));
		else if(s.recoverAt >= 0 && age(s, s.recoverAt) < 8)
			IceeMenuNetwork.sendStatusVisualTo(viewer, s.owner, RECOVER, true, age(s, s.recoverAt));
		if(s.stabAt >= 0 && age(s, s.stabAt) < 20)
			IceeMenuNetwork.sendStatusVisualTo(viewer, s.owner, STAB, true, age(s, s.stabAt));
	}

	/**
	 * Clamps elapsed time into 0..Integer.MAX_VALUE, so unset (-1) starts and huge gaps both stay
	 * valid ints.
	 */
	private static int age(Session s, long start) {
		return (int)Math.max(0L, Math.min(Integer.MAX_VALUE, now(s.owner) - start));
	}

	/**
	 * Players pay through the throttled channel spend, other actors through move chakra; both
	 * charge 1.25.
	 */
	private static boolean spendBarrageTick(LivingEntity owner) {
		return owner instanceof ServerPlayerEntity
				? JutsuCombatService.spendModernChakraThrottled((ServerPlayerEntity)owner,
				1.25D, "rinnegan_flaming_arrow_warhead")
				: JutsuCombatService.spendMoveChakra(owner, 1.25D,
				"rinnegan_flaming_arrow_warhead");
	}

	/**
	 * Only an active mode moves to the new body, with its timing shifted by the difference in
	 * world time; a barrage is not carried over, and an inactive old session is simply dropped.
	 */
	public static void relocateNpc(PainPathEntity old, PainPathEntity body) {
		Session previous = SESSIONS.remove(old.func_110124_au());
		if(previous == null || !previous.mode.active())
			return;
		Session next = new Session(body);
		next.mode.copyFrom(previous.mode, body.field_70170_p.func_82737_E() - old.field_70170_p.func_82737_E());
		next.modeSlot = previous.modeSlot;
		SESSIONS.put(body.func_110124_au(), next);
		StatusController.activate(body, "rinnegan_asura_mode", -1, 0, "rinnegan_asura_mode");
		IceeMenuNetwork.sendStatusVisual(body, "rinnegan_asura_mode", true, 0);
	}
	public static boolean barraging(LivingEntity owner) { Session s = SESSIONS.get(owner.func_110124_au()); return s != null && s.barrage != null; }
	/**
	 * Any id other than the mode or the warhead falls through to bazooka.
	 */
	public static boolean castStory(LivingEntity actor, String id) { if(!RinneganStoryActors.active(actor) || !RinneganCast.learned(actor, id)) return false; RinneganCast cast=RinneganCast.story(actor,id); return "rinnegan_asura_mode".equals(id)?toggle(cast):"rinnegan_flaming_arrow_warhead".equals(id)?startBarrage(cast):bazooka(cast); }
	/**
	 * Same dispatch as castStory, gated by the body's own canCast.
	 */
	public static boolean castNpc(PainPathEntity body, String id) { if(!body.canCast(id)) return false; RinneganCast cast=RinneganCast.npc(body,id); return "rinnegan_asura_mode".equals(id)?toggle(cast):"rinnegan_flaming_arrow_warhead".equals(id)?startBarrage(cast):bazooka(cast); }
	private static long now(Entity owner) { return owner.field_70170_p.func_82737_E(); }
	private static Session session(LivingEntity owner) { return SESSIONS.computeIfAbsent(owner.func_110124_au(), id -> new Session(owner)); }
	private AsuraPathJutsu() {}
}
