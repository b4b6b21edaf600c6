/*
 * Runs each NPC's landmine-fist cast as a small state machine and tracks the charges it leaves on
 * victims. cast checks canCast, then stores a Fist under the caster in FISTS; from then on
 * onLivingUpdate passes that caster to tick on every server tick until end removes it. tick moves
 * the Fist from wind-up to lunge, and the lunge resolves once: either strike registers a Charge in
 * CHARGES keyed by the victim, or shockwave fires. Later, the victim's own update finds its Charge
 * due and hands it to blow. The applyingStrike flag lets this class's own damage calls pass the
 * onLivingAttack filter, which cancels the caster's other attacks.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.integration.EpicFightNpcAnimationBridge;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.server.FMLServerStoppedEvent;

// Gari's Landmine Fist: a wind-up, then a lunge punch scanning the
// knuckle volume. On contact a charge is fused to the struck target and
// detonates after a short fuse, unless the victim has moved too far from
// where it was struck. If the lunge runs out or hits a wall, the fist
// discharges as a ground shockwave instead.
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class GariLandmineFist {
	// ---- contract ----
	public static final String ID = "npc_landmine_fist";
	/**
	 * Wind-up length in ticks, and the last LOCK_TICKS of it keep the heading fixed: with 9 and 3,
	 * the aim tracks at ages 0 to 5 and is locked at ages 6 to 8.
	 */
	public static final int WINDUP_TICKS = 9;
	public static final int LOCK_TICKS = 3;
	/**
	 * Velocity is set only on lunge ticks 1 to 6, because the seventh tick discharges before it
	 * moves.
	 */
	public static final int LUNGE_TICKS = 7;
	public static final double LUNGE_SPEED = 0.85;
	public static final double MIN_RANGE = 1.2;
	public static final double MAX_RANGE = 6.5;
	public static final double MAX_HEIGHT = 1.8;
	/**
	 * Reach is horizontal and counted from the knuckles, and reaches adds half the victim's width
	 * to it; the broad query box in tick pads it by one more block.
	 */
	public static final double HIT_REACH = 1.25;
	public static final float HIT_DAMAGE = 5.0F;
	public static final float BLAST_DAMAGE = 12.0F;
	public static final int FUSE_TICKS = 10;
	/**
	 * Compared squared against how far the victim has moved from the strike point, so a victim
	 * more than 6 blocks away when the fuse ends takes no blast damage.
	 */
	public static final double ESCAPE_DISTANCE = 6.0;
	public static final float SHOCK_DAMAGE = 6.0F;
	public static final double SHOCK_RADIUS = 3.0;
	public static final int RECOVERY_TICKS = 14;
	public static final int COOLDOWN_TICKS = 150;

	/**
	 * Active casts keyed by caster. Presence here is what isActing, ownsTick and the attack filter
	 * test, and weak keys let an unreferenced NPC drop out.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, Fist> FISTS = new WeakHashMap<>();
	/**
	 * Pending detonations keyed by victim, one per victim. A second strike before the fuse ends
	 * replaces the first charge and its timer.
	 */
	private static final Map<LivingEntity, Charge> CHARGES = new WeakHashMap<>();
	/**
	 * True only during this class's own damage calls, so onLivingAttack lets them through; each
	 * try/finally resets it even if the attack throws.
	 */
	private static boolean applyingStrike;

	/**
	 * Per-cast state. start is the game time at cast, from which tick derives age; headingX/Z is a
	 * unit horizontal direction, zero until aim sets it; done marks that the lunge has resolved.
	 */
	private static final class Fist {
		final UUID target;
		final long start;
		@Nullable
		final StoryKitPose.PoseEntity pose;
		double headingX;
		double headingZ;
		boolean lunging;
		int lungeTicks;
		boolean done;

		Fist(UUID target, long start, @Nullable StoryKitPose.PoseEntity pose) {
			this.target = target;
			this.start = start;
			this.pose = pose;
		}
	}

	/**
	 * blowAt is the absolute game time of detonation, awayX/Z is the lunge heading reused as blast
	 * knockback, and struckAt is the victim's position when hit, used for the escape check.
	 */
	private static final class Charge {
		final ShinobiNpcEntity.CustomEntity caster;
		final long blowAt;
		final double awayX;
		final double awayZ;
		final Vector3d struckAt;

		Charge(ShinobiNpcEntity.CustomEntity caster, long blowAt, double awayX, double awayZ, Vector3d struckAt) {
			this.caster = caster;
			this.blowAt = blowAt;
			this.awayX = awayX;
			this.awayZ = awayZ;
			this.struckAt = struckAt;
		}
	}

	private GariLandmineFist() {
	}

	// ---- public seam ----

	public static boolean isActing(@Nullable LivingEntity npc) {
		return npc instanceof ShinobiNpcEntity.CustomEntity && FISTS.containsKey(npc);
	}

	static boolean ownsTick(ShinobiNpcEntity.CustomEntity npc) {
		return FISTS.containsKey(npc);
	}

	/** Contact geometry: knuckles within reach of the victim's volume. */
	public static boolean reaches(Vector3d fist, Vector3d feet, double height, double width) {
		// Passes when the horizontal gap is within HIT_REACH plus half the width and the knuckles
		// lie from 0.5 below the feet to 0.5 above the head; a 0.6-wide victim is reached up to
		// 1.25 + 0.3 = 1.55 away.
		double dx = feet.field_72450_a - fist.field_72450_a;
		double dz = feet.field_72449_c - fist.field_72449_c;
		double flat = Math.sqrt(dx * dx + dz * dz);
		return flat <= HIT_REACH + width * 0.5
				&& fist.field_72448_b >= feet.field_72448_b - 0.5
				&& fist.field_72448_b <= feet.field_72448_b + height + 0.5;
	}

	public static float hitDamage(float levelScale) {
		// levelScale below 1 is clamped to 1, so scaling only raises damage: 1.5 gives 5 * 1.5 =
		// 7.5, while 0.5 stays at 5.
		return HIT_DAMAGE * Math.max(1.0F, levelScale);
	}

	public static float blastDamage(float levelScale) {
		return BLAST_DAMAGE * Math.max(1.0F, levelScale);
	}

	public static float shockDamage(float levelScale) {
		return SHOCK_DAMAGE * Math.max(1.0F, levelScale);
	}

	// ---- cast eligibility ----

	public static boolean canCast(@Nullable ShinobiNpcEntity.CustomEntity npc, @Nullable LivingEntity target) {
		// Rejects client worlds, dead or cross-world pairs, a caster already mid-cast, and a
		// caster that fails its movement-state checks, is scripted, is detached from its fight
		// runtime, or is rooted or silenced.
		if (npc == null || target == null || !(npc.field_70170_p instanceof ServerWorld)
				|| !npc.func_70089_S() || !target.func_70089_S() || target.field_70170_p != npc.field_70170_p
				|| isActing(npc) || !npc.func_233570_aj_() || npc.func_184218_aH() || npc.func_70090_H()
				|| StoryKitMoves.isScripted(npc) || !NpcFightRuntime.isAttached(npc)
				|| CombatControlStatusSystem.isMovementRooted(npc)
				|| CombatControlStatusSystem.isJutsuSilenced(npc))
			return false;
		// Range is measured horizontally, from 1.2 to 6.5 blocks, with a separate 1.8-block
		// vertical limit, and line of sight is checked last.
		double dx = target.func_226277_ct_() - npc.func_226277_ct_();
		double dz = target.func_226281_cx_() - npc.func_226281_cx_();
		double flat = Math.sqrt(dx * dx + dz * dz);
		return flat >= MIN_RANGE && flat <= MAX_RANGE && Math.abs(target.func_226278_cu_() - npc.func_226278_cu_()) <= MAX_HEIGHT
				&& npc.func_70685_l(target);
	}

	public static boolean cast(ShinobiNpcEntity.CustomEntity npc, LivingEntity target) {
		if (!canCast(npc, target))
			return false;
		StoryKitPose.PoseEntity pose = StoryKitPose.start(npc, 12);
		Fist fist = new Fist(target.func_110124_au(), npc.field_70170_p.func_82737_E(), pose);
		// Aiming before storing gives the first tick a heading to face.
		aim(npc, fist, target);
		FISTS.put(npc, fist);
		// The path is cleared here and again every tick, so the navigator does not pull against
		// the scripted motion.
		EpicFightNpcAnimationBridge.cancelSynchronizedAnimation(npc);
		npc.func_70661_as().func_75499_g();
		// Raises the cooldown to at least 20 without shortening a longer one; end raises it again
		// to at least RECOVERY_TICKS.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), 20));
		NpcFightRuntime.bark(npc, "landmine");
		Vector3d foot = npc.func_213303_ch();
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187835_fT, foot, 1.0F, 0.6F);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187581_bW, foot, 0.8F, 0.7F);
		return true;
	}

	private static void aim(ShinobiNpcEntity.CustomEntity npc, Fist fist, LivingEntity target) {
		double dx = target.func_226277_ct_() - npc.func_226277_ct_();
		double dz = target.func_226281_cx_() - npc.func_226281_cx_();
		double flat = Math.sqrt(dx * dx + dz * dz);
		// Normalizes the offset into a unit heading, so (3, 4) gives (0.6, 0.8). When the target
		// is nearly on top of the caster, an existing heading is kept, and only a zero heading
		// falls back to the caster's yaw.
		if (flat > 0.001) {
			fist.headingX = dx / flat;
			fist.headingZ = dz / flat;
		} else if (fist.headingX == 0.0 && fist.headingZ == 0.0) {
			double yaw = Math.toRadians(npc.field_70177_z);
			fist.headingX = -Math.sin(yaw);
			fist.headingZ = Math.cos(yaw);
		}
	}

	// ---- per-tick ----

	private static void tick(ShinobiNpcEntity.CustomEntity npc, Fist fist) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		// age counts ticks since the cast. The cap of 36 ends a fist that never resolves, and
		// rooting interrupts only the wind-up, not a lunge already under way.
		int age = (int) (world.func_82737_E() - fist.start);
		if (!npc.func_70089_S() || npc.field_70128_L || !NpcFightRuntime.isAttached(npc)
				|| (!fist.lunging && CombatControlStatusSystem.isMovementRooted(npc)) || age > 36) {
			end(npc, fist);
			return;
		}
		npc.func_70661_as().func_75499_g();
		// The target is looked up by UUID each tick and treated as absent if it is gone, dead or
		// in another world; the wind-up then keeps its last heading.
		Entity found = world.func_217461_a(fist.target);
		LivingEntity target = found instanceof LivingEntity && found.func_70089_S() && found.field_70170_p == world
				? (LivingEntity) found : null;
		if (!fist.lunging) {
			// Zeroes horizontal velocity and keeps only downward vertical motion, so the caster
			// stands still but can still fall.
			npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
			if (target != null && age < WINDUP_TICKS - LOCK_TICKS)
				aim(npc, fist, target); // track early; lock the line for the last ticks
			face(npc, fist.headingX, fist.headingZ);
			if (age < WINDUP_TICKS)
				return; // wind-up, ending in the 3-tick lock
			// Switching to lunging takes one tick without movement, so the first scan happens at
			// age 10.
			fist.lunging = true;
			RockLeeTaijutsu.sound(npc, SoundEvents.field_187730_dW, npc.func_213303_ch().func_72441_c(0.0, 1.0, 0.0), 0.8F, 0.6F);
			return;
		}
		if (fist.done) {
			// discharge resolved; hold still for the remainder of the recovery.
			npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
			// The hold lasts until age reaches WINDUP_TICKS + lungeTicks + 6, so a hit on lunge
			// tick 2 ends the fist at age 17.
			if (age >= WINDUP_TICKS + fist.lungeTicks + 6)
				end(npc, fist);
			return;
		}
		fist.lungeTicks++;
		// The knuckles sit at 0.62 of the caster's height and 0.9 blocks ahead along the heading;
		// the box is padded, and reaches does the exact test.
		Vector3d chest = npc.func_213303_ch().func_72441_c(0.0, npc.func_213302_cg() * 0.62, 0.0);
		Vector3d knuckles = chest.func_72441_c(fist.headingX * 0.9, 0.0, fist.headingZ * 0.9);
		AxisAlignedBB box = new AxisAlignedBB(knuckles, knuckles).func_72314_b(HIT_REACH + 1.0, 2.0, HIT_REACH + 1.0);
		// The first victim that passes both reaches and legalHit is struck, so a cast strikes at
		// most one victim.
		for (LivingEntity victim : world.func_175647_a(LivingEntity.class, box, e -> e != npc && e.func_70089_S())) {
			if (reaches(knuckles, victim.func_213303_ch(), victim.func_213302_cg(), victim.func_213311_cf())
					&& YugitoMouseHairball.legalHit(npc, victim)) {
				strike(npc, fist, victim);
				fist.done = true;
				return;
			}
		}
		// A wall contact on the first lunge tick is ignored, so a caster starting against a wall
		// still lunges.
		boolean wall = npc.field_70123_F && fist.lungeTicks > 1;
		if (wall || fist.lungeTicks >= LUNGE_TICKS) {
			shockwave(npc, fist);
			fist.done = true;
			return;
		}
		// Velocity is reapplied every lunge tick with only downward vertical motion kept, and the
		// flag set next marks the motion as changed.
		npc.func_213293_j(fist.headingX * LUNGE_SPEED, Math.min(npc.func_213322_ci().field_72448_b, 0.0),
				fist.headingZ * LUNGE_SPEED);
		npc.field_70133_I = true;
		face(npc, fist.headingX, fist.headingZ);
	}

	private static void strike(ShinobiNpcEntity.CustomEntity npc, Fist fist, LivingEntity victim) {
		// Invulnerability ticks are zeroed so a recent hurt cannot absorb the hit, and they are
		// restored only when the attack does not land.
		int previous = victim.field_70172_ad;
		victim.field_70172_ad = 0;
		applyingStrike = true;
		boolean landed;
		try {
			landed = ShinobiDamageFeedbackAttribution.attack(npc, victim,
					DamageSource.func_76358_a(npc), hitDamage(NpcJutsuCaster.levelScale(npc)));
		} finally {
			applyingStrike = false;
		}
		Vector3d centre = victim.func_213303_ch().func_72441_c(0.0, victim.func_213302_cg() * 0.55, 0.0);
		npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
		if (!landed) {
			victim.field_70172_ad = previous;
			RockLeeTaijutsu.sound(npc, SoundEvents.field_187767_eL, centre, 1.0F, 0.8F);
			return;
		}
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187727_dV, centre, 1.0F, 0.7F);
		RockLeeTaijutsu.sound(npc, SoundEvents.field_187646_bt, centre, 0.4F, 1.8F);
		// Only a landed strike arms a charge, due FUSE_TICKS after the current game time, and the
		// victim's position now becomes the escape reference.
		CHARGES.put(victim, new Charge(npc, npc.field_70170_p.func_82737_E() + FUSE_TICKS, fist.headingX, fist.headingZ,
				victim.func_213303_ch()));
	}

	private static void shockwave(ShinobiNpcEntity.CustomEntity npc, Fist fist) {
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		// The shockwave is centred 1.4 blocks ahead, just above the caster's feet. The padded box
		// is filtered in the loop to SHOCK_RADIUS plus half the victim's width, from 1.5 below to
		// 2 above the centre.
		Vector3d ground = npc.func_213303_ch().func_72441_c(fist.headingX * 1.4, 0.05, fist.headingZ * 1.4);
		npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
		ExplosionBlastPresentation.present(world, npc, ground, ExplosionBlastProfile.C2_MINE, npc.func_70681_au().nextInt());
		AxisAlignedBB box = new AxisAlignedBB(ground, ground).func_72314_b(SHOCK_RADIUS + 1.0, 2.5, SHOCK_RADIUS + 1.0);
		float damage = shockDamage(NpcJutsuCaster.levelScale(npc));
		for (LivingEntity victim : world.func_175647_a(LivingEntity.class, box, e -> e != npc && e.func_70089_S())) {
			double dx = victim.func_226277_ct_() - ground.field_72450_a;
			double dz = victim.func_226281_cx_() - ground.field_72449_c;
			double flat = Math.sqrt(dx * dx + dz * dz);
			if (flat > SHOCK_RADIUS + victim.func_213311_cf() * 0.5
					|| victim.func_226278_cu_() > ground.field_72448_b + 2.0
					|| victim.func_226278_cu_() < ground.field_72448_b - 1.5)
				continue;
			if (!YugitoMouseHairball.legalHit(npc, victim))
				continue;
			int previous = victim.field_70172_ad;
			victim.field_70172_ad = 0;
			applyingStrike = true;
			boolean landed;
			try {
				landed = ShinobiDamageFeedbackAttribution.attack(npc, victim, DamageSource.func_76358_a(npc), damage);
			} finally {
				applyingStrike = false;
			}
			if (!landed) {
				victim.field_70172_ad = previous;
				continue;
			}
			// The distance is floored at 0.3 to limit the push near the centre: a victim 0.1 away
			// gets 0.1 / 0.3 * 0.45 = 0.15 outward. It keeps 30% of its horizontal velocity and
			// gains 0.55 upward.
			double away = Math.max(0.3, flat);
			victim.func_213317_d(victim.func_213322_ci().func_216372_d(0.3, 0.0, 0.3)
					.func_72441_c(dx / away * 0.45, 0.55, dz / away * 0.45));
			victim.field_70133_I = true;
		}
	}

	private static void blow(LivingEntity victim, Charge charge) {
		ShinobiNpcEntity.CustomEntity npc = charge.caster;
		// Detonation is dropped if the victim or caster is dead, they are in different worlds, or
		// the caster has left its fight runtime; the charge is already removed in every case.
		if (!(victim.field_70170_p instanceof ServerWorld) || !victim.func_70089_S() || npc == null || !npc.func_70089_S()
				|| npc.field_70170_p != victim.field_70170_p || !NpcFightRuntime.isAttached(npc))
			return;
		ServerWorld world = (ServerWorld) victim.field_70170_p;
		// Squared comparison, so 6 blocks means a squared distance above 36.
		boolean escaped = victim.func_213303_ch().func_72436_e(charge.struckAt) > ESCAPE_DISTANCE * ESCAPE_DISTANCE;
		Vector3d centre = (escaped ? charge.struckAt : victim.func_213303_ch()).func_72441_c(0.0, victim.func_213302_cg() * 0.55, 0.0);
		ExplosionBlastPresentation.present(world, npc, centre, ExplosionBlastProfile.C2_MISSILE, npc.func_70681_au().nextInt());
		if (escaped || !YugitoMouseHairball.legalHit(npc, victim))
			return; // an escaped victim only sees the blast at the strike point
		int previous = victim.field_70172_ad;
		victim.field_70172_ad = 0;
		applyingStrike = true;
		boolean landed;
		try {
			landed = ShinobiDamageFeedbackAttribution.attack(npc, victim, DamageSource.func_76358_a(npc),
					blastDamage(NpcJutsuCaster.levelScale(npc)));
		} finally {
			applyingStrike = false;
		}
		if (!landed) {
			victim.field_70172_ad = previous;
			return;
		}
		// Keeps 20% of horizontal velocity and pushes 0.9 along the lunge heading and 0.45 upward,
		// so the blast throws the victim the way the punch travelled.
		victim.func_213317_d(victim.func_213322_ci().func_216372_d(0.2, 0.0, 0.2)
				.func_72441_c(charge.awayX * 0.9, 0.45, charge.awayZ * 0.9));
		victim.field_70133_I = true;
	}

	private static void end(ShinobiNpcEntity.CustomEntity npc, Fist fist) {
		// Removing the entry first frees the caster from isActing and the attack filter.
		FISTS.remove(npc);
		if (fist.pose != null && fist.pose.func_70089_S())
			fist.pose.end();
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), RECOVERY_TICKS));
	}

	private static void face(ShinobiNpcEntity.CustomEntity npc, double x, double z) {
		// Yaw is atan2(z, x) in degrees minus 90, the inverse of aim's yaw fallback: heading (0,
		// 1) gives 0 degrees.
		float yaw = (float) (MathHelper.func_181159_b(z, x) * (180.0 / Math.PI)) - 90.0F;
		npc.field_70177_z = yaw;
		npc.field_70759_as = yaw;
		npc.field_70761_aq = yaw;
	}

	// ---- ticks ----

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		// Server side only, so client copies never tick a fist or detonate a charge, nor read the
		// weak maps, whose reads purge stale keys and would race the server thread's writes.
		if (entity == null || entity.field_70170_p == null || entity.field_70170_p.field_72995_K)
			return;
		// Early exit when no cast or charge is active.
		if (FISTS.isEmpty() && CHARGES.isEmpty())
			return;
		Charge charge = CHARGES.get(entity);
		// Using >= means a late check still detonates, and removing the entry before blow makes it
		// fire once.
		if (charge != null && entity.field_70170_p.func_82737_E() >= charge.blowAt) {
			CHARGES.remove(entity);
			blow(entity, charge);
		}
		Fist fist = FISTS.get(entity);
		// The cast holds because only cast adds keys to FISTS, and it adds a CustomEntity.
		if (fist != null)
			tick((ShinobiNpcEntity.CustomEntity) entity, fist);
	}

	// ---- other attacks by the caster are cancelled while the fist is active ----

	@SubscribeEvent(priority = EventPriority.HIGHEST)
	public static void onLivingAttack(LivingAttackEvent event) {
		// Highest priority makes the cancel come before other handlers, and this class's own
		// damage passes because applyingStrike is set.
		if (FISTS.isEmpty() || applyingStrike || event.getSource() == null)
			return;
		Entity immediate = event.getSource().func_76364_f();
		// Only attacks whose immediate source is a caster with an active fist are cancelled.
		if (immediate instanceof ShinobiNpcEntity.CustomEntity && FISTS.containsKey(immediate))
			event.setCanceled(true);
	}

	// ---- cleanup ----

	@SubscribeEvent
	public static void onWorldUnload(WorldEvent.Unload event) {
		// Client worlds are skipped, and entries whose entity belongs to the unloading world are
		// dropped.
		if (event.getWorld() == null || event.getWorld().func_201670_d())
			return;
		FISTS.keySet().removeIf(npc -> npc.field_70170_p == event.getWorld());
		CHARGES.keySet().removeIf(entity -> entity.field_70170_p == event.getWorld());
	}

	@SubscribeEvent
	public static void onServerStopped(FMLServerStoppedEvent event) {
		FISTS.clear();
		CHARGES.clear();
	}
}
