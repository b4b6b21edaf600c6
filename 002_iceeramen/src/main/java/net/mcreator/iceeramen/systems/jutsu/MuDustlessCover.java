package net.mcreator.iceeramen.systems.jutsu;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.particle.BoilVacuumSmokeParticle;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Mu / Dustless Cover: the NPC caster vanishes in a burst of smoke and circles out to a
 * flank off the target's gaze. While covered, a small puff of smoke (the tell) shows at
 * the caster's feet every few ticks for the fight's viewers.
 *
 * When the cover runs out, or the target is lost, the caster steps out at the flank
 * facing the target. Being hurt reveals the caster early. Attacking out of the cover
 * reveals the caster and arms an ambush: a hit dealt within the short window after
 * that does 35% more damage.
 */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class MuDustlessCover {
	public static final String NPC_JUTSU_ID = "npc_dustless_cover";
	public static final int COVER_TICKS = 70;
	public static final int COOLDOWN_TICKS = 320;
	public static final double MIN_RANGE = 3.0;
	public static final double MAX_RANGE = 28.0;
	/**
	 * Over a 70-tick cover this gives about 14 tells.
	 */
	public static final int TELL_INTERVAL = 5;
	/** Tint of the tell smoke. */
	public static final int TELL_TINT = 0x8CA89A80;
	/**
	 * For example, 8 damage becomes 10.8.
	 */
	public static final float AMBUSH_MULTIPLIER = 1.35f;

	private static final ResourceLocation SUBSTITUTION_SOUND =
			new ResourceLocation("iceeramen", "substitution");
	/** Covered caster -> its cover state. */
	private static final Map<LivingEntity, Cover> COVERS = new WeakHashMap<>();
	/** Armed ambushers -> reveal window end. */
	private static final Map<LivingEntity, Long> AMBUSHED = new WeakHashMap<>();
	/** Distance range from the target of the flank spot the caster reveals at. */
	static final double FLANK_MIN = 4.0;
	static final double FLANK_MAX = 7.0;

	private MuDustlessCover() {
	}

	public static boolean isCovered(@Nullable LivingEntity target) {
		return target != null && COVERS.containsKey(target);
	}

	// ---- NPC combat use -------------------------------------------------------------

	public static boolean canCastNpc(@Nullable ShinobiNpcEntity.CustomEntity caster, @Nullable LivingEntity target) {
		if (caster == null || target == null || !(caster.field_70170_p instanceof ServerWorld) || !caster.func_70089_S()
				|| !target.func_70089_S() || target.field_70170_p != caster.field_70170_p) {
			return false;
		}
		if (COVERS.containsKey(caster) || caster.func_82150_aj() || CombatControlStatusSystem.isJutsuSilenced(caster)) {
			return false;
		}
		// Both bounds are inclusive: 3 to 28 blocks.
		double distance = Math.sqrt(caster.func_70068_e(target));
		return distance >= MIN_RANGE && distance <= MAX_RANGE;
	}

	public static boolean castNpc(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		if (!canCastNpc(caster, target)) {
			return false;
		}
		long now = caster.field_70170_p.func_82737_E();
		Vector3d toTarget = target.func_70040_Z();
		// The random sign picks which side of the gaze the caster circles to.
		double side = caster.func_70681_au().nextBoolean() ? 1.0 : -1.0;
		// Angle of the target's gaze (or of the caster's bearing when the gaze is vertical),
		// swung 110-150 degrees to one side.
		double start = toTarget.field_72450_a * toTarget.field_72450_a + toTarget.field_72449_c * toTarget.field_72449_c < 1.0e-4
				? Math.atan2(caster.func_226281_cx_() - target.func_226281_cx_(), caster.func_226277_ct_() - target.func_226277_ct_())
				: Math.atan2(toTarget.field_72449_c, toTarget.field_72450_a);
		// With the gaze along +x, start is 0 and the flank lies 110-150 degrees to either side. At
		// 130 degrees and 5.5 blocks out, the offset from the target is about (-3.5, +4.2).
		double flankAngle = start + side * Math.toRadians(110.0 + caster.func_70681_au().nextDouble() * 40.0);
		COVERS.put(caster, new Cover(target.func_110124_au(), now + COVER_TICKS, flankAngle));
		tell(caster, caster.func_213303_ch(), 6);
		caster.func_82142_c(true);
		caster.func_70661_as().func_75499_g();
		caster.setCastCooldown(Math.max(caster.getCastCooldown(), COVER_TICKS + 4));
		NpcFightRuntime.bark(caster, "cover");
		return true;
	}

	// ---- Runtime --------------------------------------------------------------------

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity living = event.getEntityLiving();
		// Client entities leave before COVERS is read: its weak keys purge on every read, which
		// the client thread must not race with the server thread's writes.
		if (living == null || living.field_70170_p == null || living.field_70170_p.field_72995_K) {
			return;
		}
		if (COVERS.isEmpty()) {
			return;
		}
		Cover cover = COVERS.get(living);
		if (cover == null) {
			return;
		}
		// A cover ended this way is dropped with no smoke or bark.
		if (!living.func_70089_S() || !(living instanceof ShinobiNpcEntity.CustomEntity)
				|| NpcFightRuntime.isFightOver((ShinobiNpcEntity.CustomEntity) living)) {
			COVERS.remove(living);
			living.func_82142_c(false);
			return;
		}
		ShinobiNpcEntity.CustomEntity caster = (ShinobiNpcEntity.CustomEntity) living;
		ServerWorld world = (ServerWorld) caster.field_70170_p;
		// The target is kept as a UUID and looked up each tick in the caster's world, which is why
		// casting needs both in the same world.
		Entity raw = world.func_217461_a(cover.target);
		LivingEntity target = raw instanceof LivingEntity && raw.func_70089_S() ? (LivingEntity) raw : null;
		long now = world.func_82737_E();
		// A lost target goes to reveal() with null, which takes the early branch: no flank step,
		// only the "found" bark and smoke.
		if (target == null || now >= cover.until) {
			reveal(caster, target, false);
			return;
		}
		// Holding the cooldown at 2 or more each tick keeps the caster from casting anything else
		// while covered.
		caster.setCastCooldown(Math.max(caster.getCastCooldown(), 2));
		// The difference is negative while covered, but Java's remainder is still 0 on multiples.
		// With until = cast+70, -65 % 5 == 0, so the tells fall at fixed steps counted back from
		// the end tick.
		if ((now - cover.until) % TELL_INTERVAL == 0) {
			tell(caster, caster.func_213303_ch(), 2);
		}
		// The path is refreshed every 10 ticks so it follows a moving target. It aims at 5.5
		// blocks, inside the 4-7 reveal band.
		if (now % 10 == 0) {
			Vector3d flank = flank(target, cover.angle, FLANK_MAX - 1.5);
			caster.func_70661_as().func_75492_a(flank.field_72450_a, flank.field_72448_b, flank.field_72449_c, 1.15);
		}
	}

	/** Hurting the caster dissolves the cover early. */
	@SubscribeEvent(priority = EventPriority.LOW)
	public static void onHurt(LivingHurtEvent event) {
		// At low priority this runs after higher-priority handlers have had a chance to cancel the
		// hit.
		if (COVERS.isEmpty() || event.isCanceled()) {
			return;
		}
		LivingEntity victim = event.getEntityLiving();
		if (victim == null || victim.field_70170_p.field_72995_K || !COVERS.containsKey(victim)) {
			return;
		}
		if (victim instanceof ShinobiNpcEntity.CustomEntity) {
			reveal((ShinobiNpcEntity.CustomEntity) victim, null, true);
		}
	}

	/** Attacking out of the cover reveals the caster and arms the ambush. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onAttack(LivingAttackEvent event) {
		if (event.isCanceled()) {
			return;
		}
		Entity attacker = event.getSource().func_76346_g();
		// Client attackers leave before COVERS is read: its weak keys purge on every read, which
		// the client thread must not race with the server thread's writes.
		if (!(attacker instanceof ShinobiNpcEntity.CustomEntity) || attacker.field_70170_p.field_72995_K
				|| COVERS.isEmpty()) {
			return;
		}
		ShinobiNpcEntity.CustomEntity caster = (ShinobiNpcEntity.CustomEntity) attacker;
		if (!COVERS.containsKey(caster)) {
			return;
		}
		// Leaving cover by attacking skips reveal(): there is no flank step or bark, and the cast
		// cooldown stays as it is.
		COVERS.remove(caster);
		caster.func_82142_c(false);
		// The window closes two ticks after the attack. The hurt event for the same hit follows
		// the attack event and normally lands inside it.
		AMBUSHED.put(caster, caster.field_70170_p.func_82737_E() + 2);
		smoke(caster, caster.func_213303_ch());
	}

	/** The first hit dealt inside the reveal window gets the ambush bonus. */
	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onAmbushHurt(LivingHurtEvent event) {
		if (AMBUSHED.isEmpty() || event.isCanceled()) {
			return;
		}
		Entity attacker = event.getSource().func_76346_g();
		if (!(attacker instanceof LivingEntity)) {
			return;
		}
		// The entry is removed on the attacker's next hurt event even when the window has passed,
		// so the bonus applies once at most and a stale entry expires without one.
		Long until = AMBUSHED.remove(attacker);
		if (until != null && attacker.field_70170_p.func_82737_E() <= until) {
			event.setAmount(event.getAmount() * AMBUSH_MULTIPLIER);
		}
	}

	private static void reveal(ShinobiNpcEntity.CustomEntity caster, @Nullable LivingEntity target, boolean early) {
		// The cover may already be gone. The entry is still cleared and the smoke still plays.
		Cover cover = COVERS.remove(caster);
		caster.func_82142_c(false);
		if (!(caster.field_70170_p instanceof ServerWorld)) {
			return;
		}
		ServerWorld world = (ServerWorld) caster.field_70170_p;
		if (!early && target != null && cover != null) {
			// Step out at the flank, if there is ground near the target's height, and face the target.
			Vector3d flank = flank(target, cover.angle, FLANK_MIN
					+ caster.func_70681_au().nextDouble() * (FLANK_MAX - FLANK_MIN));
			Vector3d ground = NpcSubstitutionReaction.groundAt(world, flank.field_72450_a, target.func_226278_cu_(), flank.field_72449_c);
			// The caster only moves if the ground is within 3 blocks of the target's height.
			// Otherwise it stays put but still turns to face the target.
			if (ground != null && Math.abs(ground.field_72448_b - target.func_226278_cu_()) <= 3.0) {
				caster.func_70634_a(ground.field_72450_a, ground.field_72448_b, ground.field_72449_c);
			}
			// The heading angle minus 90 degrees: a target due +x gives -90.
			float yaw = (float) (MathHelper.func_181159_b(target.func_226281_cx_() - caster.func_226281_cx_(),
					target.func_226277_ct_() - caster.func_226277_ct_()) * (180.0 / Math.PI)) - 90.0f;
			caster.field_70177_z = yaw;
			caster.field_70761_aq = yaw;
			caster.field_70759_as = yaw;
			caster.func_70671_ap().func_75651_a(target, 90.0f, 90.0f);
			// A normal reveal frees the caster to act at once. An early reveal leaves whatever
			// cooldown remains.
			caster.setCastCooldown(0);
		} else {
			NpcFightRuntime.bark(caster, "found");
		}
		smoke(caster, caster.func_213303_ch());
	}

	private static Vector3d flank(LivingEntity target, double angle, double distance) {
		return new Vector3d(
				target.func_226277_ct_() + Math.cos(angle) * distance,
				target.func_226278_cu_(),
				target.func_226281_cx_() + Math.sin(angle) * distance);
	}

	// ---- Presentation ---------------------------------------------------------------

	public static void tell(LivingEntity anchor, Vector3d feet, int puffs) {
		if (anchor == null || feet == null || !(anchor.field_70170_p instanceof ServerWorld)) {
			return;
		}
		tellTo(viewers(anchor), (ServerWorld) anchor.field_70170_p, feet, puffs);
	}

	/** Sends the tell smoke to the given players only. */
	public static void tellTo(List<ServerPlayerEntity> viewers, ServerWorld world, Vector3d feet, int puffs) {
		if (viewers == null || viewers.isEmpty() || world == null || feet == null) {
			return;
		}
		BoilVacuumSmokeParticle.Data data = BoilVacuumSmokeParticle.clampedSmoke(TELL_TINT, 0.45f, 34, 40, 0.012f);
		for (ServerPlayerEntity viewer : viewers) {
			world.func_195600_a(viewer, data, false, feet.field_72450_a, feet.field_72448_b + 0.15, feet.field_72449_c,
					Math.max(1, puffs), 0.25, 0.05, 0.25, 0.004);
		}
	}

	private static void smoke(ShinobiNpcEntity.CustomEntity caster, Vector3d feet) {
		SoundEvent sound = IceeramenModElements.sounds.get(SUBSTITUTION_SOUND);
		for (ServerPlayerEntity viewer : viewers(caster)) {
			JutsuVisualBurstNetwork.sendTo(viewer, 14,
					feet.func_72441_c(0.0, 0.35, 0.0), new Vector3d(0.0, 1.0, 0.0), 0.8f, 0,
					caster.func_145782_y() * 31 + caster.field_70173_aa);
			viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(
					sound != null ? sound : SoundEvents.field_187917_gq,
					SoundCategory.HOSTILE, feet.field_72450_a, feet.field_72448_b + 0.6, feet.field_72449_c, 0.6f, 1.1f));
		}
	}

	/**
	 * Anchors that are not NPCs have no viewers, so tell and smoke send nothing for them.
	 */
	private static List<ServerPlayerEntity> viewers(LivingEntity anchor) {
		return anchor instanceof ShinobiNpcEntity.CustomEntity
				? NpcEncounterBossBars.viewers((ShinobiNpcEntity.CustomEntity) anchor)
				: Collections.emptyList();
	}

	/**
	 * The target UUID, the end tick, and the flank angle in radians, measured as atan2(z, x).
	 */
	private static final class Cover {
		final UUID target;
		final long until;
		final double angle;

		Cover(UUID target, long until, double angle) {
			this.target = target;
			this.until = until;
			this.angle = angle;
		}
	}
}
