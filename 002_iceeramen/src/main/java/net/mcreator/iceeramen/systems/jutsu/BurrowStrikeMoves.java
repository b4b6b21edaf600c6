/*
 * Runs two NPC-only burrow attacks. Headhunter rises under a target and locks it in a
 * root-and-silence grip, and Tunnel Feint rises to land an uppercut that launches the target. A
 * cast checks range, ground and hostility, records a Burrow keyed by the caster in a shared map,
 * and hides the NPC. After that, the per-tick living-update handler drives the whole attack: it
 * pins the NPC at its origin, follows the target until a tell fires, and emerges at the frozen
 * spot. While the map holds the NPC, the attack handler cancels hits on it, and removing the entry
 * ends both the burrow and that protection.
 */
package net.mcreator.iceeramen.systems.jutsu;

import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.mcreator.iceeramen.IceeramenModElements;
import net.mcreator.iceeramen.entity.ShinobiNpcEntity;
import net.mcreator.iceeramen.systems.missions.NpcJutsuCaster;
import net.mcreator.iceeramen.systems.missions.fight.NpcActionDirector;
import net.mcreator.iceeramen.systems.missions.fight.NpcEncounterBossBars;
import net.mcreator.iceeramen.systems.missions.fight.NpcFightRuntime;
import net.mcreator.iceeramen.systems.missions.fight.NpcSubstitutionReaction;
import net.mcreator.iceeramen.systems.progression.ShinobiDamageFeedbackAttribution;
import net.minecraft.entity.Entity;
import net.minecraft.entity.LivingEntity;
import net.minecraft.entity.player.PlayerEntity;
import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.network.play.server.SPlaySoundEffectPacket;
import net.minecraft.util.DamageSource;
import net.minecraft.util.Hand;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvent;
import net.minecraft.util.SoundEvents;
import net.minecraft.util.math.MathHelper;
import net.minecraft.util.math.vector.Vector3d;
import net.minecraft.world.server.ServerWorld;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Headhunter and Tunnel Feint: NPC-only burrow attacks. */
@Mod.EventBusSubscriber(modid = "iceeramen")
public final class BurrowStrikeMoves {
	public static final String HEADHUNTER_ID = "npc_headhunter";
	/**
	 * Passed to the control-status system as the source tag of the Headhunter grip.
	 */
	public static final String CONTROL_SOURCE = HEADHUNTER_ID;
	public static final double MIN_RANGE = 3.0;
	public static final double MAX_RANGE = 14.0;
	public static final int COOLDOWN_TICKS = 320;
	public static final int RECOVERY_TICKS = 16;
	public static final double TRAVEL_BLOCKS_PER_TICK = 0.7;
	public static final int MIN_TRAVEL_TICKS = 14;
	public static final int MAX_TRAVEL_TICKS = 28;
	public static final int TELL_TICKS = 8;
	public static final double GRAB_RADIUS = 1.2;
	public static final double AIRBORNE_CLEARANCE = 0.55;
	public static final int GRIP_TICKS = 50;
	public static final int BELL_TEST_GRIP_TICKS = 80;
	public static final int MAX_GRIP_TICKS = 80;
	public static final String TUNNEL_FEINT_ID = "npc_tunnel_feint";
	public static final double TUNNEL_MIN_RANGE = 3.0;
	public static final double TUNNEL_MAX_RANGE = 12.0;
	public static final int TUNNEL_COOLDOWN_TICKS = 360;
	public static final float UPPERCUT_MULTIPLIER = 3.0f;
	public static final double UPPERCUT_LIFT = 1.0;

	private static final ResourceLocation SUBSTITUTION_SOUND = new ResourceLocation("iceeramen", "substitution");
	/**
	 * One in-flight burrow per NPC; weak keys let an NPC that is no longer referenced drop out
	 * without explicit cleanup.
	 */
	private static final Map<ShinobiNpcEntity.CustomEntity, Burrow> BURROWS = new WeakHashMap<>();

	private BurrowStrikeMoves() {
	}

	/**
	 * Timing is fixed at creation: the attack emerges after the travel time, and the tell fires
	 * TELL_TICKS earlier. With travel of at least 14, the tell lands at least 6 ticks after the
	 * start.
	 */
	static final class Burrow {
		final UUID target;
		final Vector3d origin;
		final long started;
		final long tellAt;
		final long emergeAt;
		final int grip;
		final boolean uppercut;
		@Nullable
		Vector3d spot;
		/**
		 * Set once so the tell effect and sound play a single time even though the tick handler
		 * keeps passing the tell time.
		 */
		boolean told;

		Burrow(UUID target, Vector3d origin, long started, int travel, int grip, boolean uppercut) {
			this.target = target;
			this.origin = origin;
			this.started = started;
			this.emergeAt = started + travel;
			this.tellAt = emergeAt - TELL_TICKS;
			this.grip = grip;
			this.uppercut = uppercut;
		}
	}

	/** Closing time for the distance to the target, clamped to the travel window. */
	public static int travelTicks(double distance) {
		// Rounds up the blocks divided by speed, then clamps the result. At 10 blocks, 10/0.7 =
		// 14.29 rounds up to 15 ticks. At 3 blocks, 4.29 rounds up to 5, which is raised to 14.
		return MathHelper.func_76125_a((int) Math.ceil(distance / TRAVEL_BLOCKS_PER_TICK), MIN_TRAVEL_TICKS,
				MAX_TRAVEL_TICKS);
	}

	/** Grip lock length in server ticks, clamped to 20..80. */
	public static int gripTicks(double requested) {
		// Rounds to the nearest tick before clamping, so a requested 49.6 gives 50 and 120 gives
		// 80.
		return MathHelper.func_76125_a((int) Math.round(requested), 20, MAX_GRIP_TICKS);
	}

	/** Small/light and extended/heavy grapple bursts. */
	public static int gripProfile(int ticks) {
		// With grips capped at 80, only grips from 70 to 80 pick the heavier profile 4; the
		// default 50 picks 3.
		return ticks >= 70 ? 4 : 3;
	}

	/** Server grab window relative to the revealed floor. */
	public static boolean seized(Vector3d spot, double floorY, double x, double feetY, double z) {
		double dx = x - spot.field_72450_a;
		double dz = z - spot.field_72449_c;
		// Horizontal distance must be within 1.2 blocks, and the feet may sit at most 0.55 above
		// the floor or 1.0 below it. A target 0.8 away on both x and z has a squared distance of
		// 1.28, which is within the 1.44 limit, so it is caught unless it jumped higher than 0.55.
		return dx * dx + dz * dz <= GRAB_RADIUS * GRAB_RADIUS && feetY - floorY <= AIRBORNE_CLEARANCE
				&& floorY - feetY <= 1.0;
	}

	public static boolean isBurrowed(@Nullable Entity entity) {
		// Membership in the map is the only burrow state, so this turns false the moment an entry
		// is removed.
		return entity instanceof ShinobiNpcEntity.CustomEntity && BURROWS.containsKey(entity);
	}

	public static boolean canCastHeadhunter(@Nullable ShinobiNpcEntity.CustomEntity caster,
			@Nullable LivingEntity target) {
		return canBurrow(caster, target, MIN_RANGE, MAX_RANGE);
	}

	public static boolean canCastTunnelFeint(@Nullable ShinobiNpcEntity.CustomEntity caster,
			@Nullable LivingEntity target) {
		return canBurrow(caster, target, TUNNEL_MIN_RANGE, TUNNEL_MAX_RANGE);
	}

	static boolean canBurrow(@Nullable ShinobiNpcEntity.CustomEntity caster, @Nullable LivingEntity target,
			double minRange, double maxRange) {
		// Rejects missing, dead or cross-world pairs, an NPC already burrowed, silenced, rooted,
		// airborne or in water, a target in water, and creative or spectator players.
		if (caster == null || target == null || !(caster.field_70170_p instanceof ServerWorld)
				|| !caster.func_70089_S() || !target.func_70089_S() || target.field_70170_p != caster.field_70170_p
				|| BURROWS.containsKey(caster)
				|| CombatControlStatusSystem.isJutsuSilenced(caster)
				|| CombatControlStatusSystem.isMovementRooted(caster) || !caster.func_233570_aj_()
				|| caster.func_70090_H() || target.func_70090_H() || target instanceof PlayerEntity
						&& (((PlayerEntity) target).func_184812_l_() || target.func_175149_v())) {
			return false;
		}
		double distance = Math.sqrt(caster.func_70068_e(target));
		// Uses the 3D distance but also caps the height gap at 3 blocks, so a target on a tall
		// ledge is refused even when it is in range.
		if (distance < minRange || distance > maxRange
				|| Math.abs(target.func_226278_cu_() - caster.func_226278_cu_()) > 3.0) {
			return false;
		}
		ServerWorld world = (ServerWorld) caster.field_70170_p;
		// Both caster and target need ground found beneath them; a NaN result from groundTop means
		// none was found.
		return !Double.isNaN(RaigaLightningMoves.groundTop(world, caster.func_226277_ct_(),
				caster.func_226278_cu_() + 0.5, caster.func_226281_cx_(), 0, 2))
				&& !Double.isNaN(RaigaLightningMoves.groundTop(world, target.func_226277_ct_(),
						target.func_226278_cu_() + 0.5, target.func_226281_cx_(), 0, 3))
				&& RaigaLightningMoves.isHostile(caster, target);
	}

	public static boolean castHeadhunter(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		if (!canCastHeadhunter(caster, target)) {
			return false;
		}
		ServerWorld world = (ServerWorld) caster.field_70170_p;
		// The travel time is computed once from the cast-time distance; a target that moves later
		// does not change when the attack emerges.
		int travel = travelTicks(Math.sqrt(caster.func_70068_e(target)));
		// Per-fight tuning may override the grip length, falling back to 50 ticks, and is clamped
		// to 20 to 80.
		int grip = gripTicks(NpcFightRuntime.moveParam(caster, HEADHUNTER_ID, "grip", 50.0));
		Burrow burrow = new Burrow(target.func_110124_au(), caster.func_213303_ch(), world.func_82737_E(), travel,
				grip, false);
		// Seeds the spot so a tell fired before the first tick still has a position.
		burrow.spot = target.func_213303_ch();
		// Stored before goUnder so the NPC counts as burrowed, and is immune, from this tick on.
		BURROWS.put(caster, burrow);
		substitutionPuff(caster, caster.func_213303_ch());
		goUnder(caster, travel);
		NpcFightRuntime.bark(caster, "headhunter");
		return true;
	}

	public static boolean castTunnelFeint(ShinobiNpcEntity.CustomEntity caster, LivingEntity target) {
		if (!canCastTunnelFeint(caster, target)) {
			return false;
		}
		ServerWorld world = (ServerWorld) caster.field_70170_p;
		int travel = travelTicks(Math.sqrt(caster.func_70068_e(target)));
		// A grip of 0 and uppercut true route emergence to the uppercut branch instead of the
		// grip.
		Burrow burrow = new Burrow(target.func_110124_au(), caster.func_213303_ch(), world.func_82737_E(), travel, 0,
				true);
		burrow.spot = target.func_213303_ch();
		BURROWS.put(caster, burrow);
		InuzukaStoryVisuals.cloneSmoke(caster, true);
		GroundBursts.Request.at(world, caster.func_213303_ch()).profile(2).strength(1.4f).privacy(caster).spawn();
		goUnder(caster, travel);
		NpcFightRuntime.bark(caster, "tunnel");
		return true;
	}

	private static void goUnder(ShinobiNpcEntity.CustomEntity caster, int travel) {
		NpcActionDirector.cancel(caster);
		caster.func_82142_c(true);
		caster.func_70661_as().func_75499_g();
		caster.func_70624_b(null);
		// Keeps the cast cooldown at least as long as the travel time plus recovery; travel 15
		// gives 31 ticks, unless a longer cooldown is already set.
		caster.setCastCooldown(Math.max(caster.getCastCooldown(), travel + RECOVERY_TICKS));
	}

	@SubscribeEvent
	public static void onLivingUpdate(LivingEvent.LivingUpdateEvent event) {
		LivingEntity entity = event.getEntityLiving();
		if (!(entity instanceof ShinobiNpcEntity.CustomEntity) || entity.field_70170_p.field_72995_K) {
			return;
		}
		ShinobiNpcEntity.CustomEntity npc = (ShinobiNpcEntity.CustomEntity) entity;
		Burrow burrow = BURROWS.get(npc);
		if (burrow == null) {
			return;
		}
		ServerWorld world = (ServerWorld) npc.field_70170_p;
		// Repeats each tick because AI goals and physics would otherwise move or retarget the
		// hidden NPC.
		npc.func_70661_as().func_75499_g();
		// Zeroes horizontal motion but keeps any downward speed, so the NPC can still settle onto
		// the ground.
		npc.func_213293_j(0.0, Math.min(0.0, npc.func_213322_ci().field_72448_b), 0.0);
		npc.func_70624_b(null);
		// Snaps back only after a drift of more than 0.2 blocks, since 0.04 is the squared
		// distance.
		if (npc.func_213303_ch().func_72436_e(burrow.origin) > 0.04) {
			npc.func_70634_a(burrow.origin.field_72450_a, burrow.origin.field_72448_b, burrow.origin.field_72449_c);
		}

		Entity found = world.func_217461_a(burrow.target);
		LivingEntity target = found instanceof LivingEntity && found.func_70089_S() && found.field_70170_p == world
				? (LivingEntity) found : null;
		boolean fightOver = NpcFightRuntime.isAttached(npc) && !NpcFightRuntime.isFightLive(npc);
		// When the target is gone or the attached fight has ended, the NPC resurfaces at its
		// origin with no facing, and the burrow is dropped without striking.
		if (target == null || fightOver) {
			surface(world, npc, burrow.origin, burrow.origin, null);
			BURROWS.remove(npc);
			return;
		}
		long now = world.func_82737_E();
		if (now < burrow.tellAt) {
			burrow.spot = target.func_213303_ch();
			return;
		}
		if (!burrow.told) {
			burrow.told = true;
			tell(world, npc, burrow.spot);
		}
		if (now < burrow.emergeAt) {
			return;
		}
		// Removed before emerging, so the NPC can be hit again from the moment it appears.
		BURROWS.remove(npc);
		emerge(world, npc, target, burrow);
	}

	private static void tell(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, Vector3d spot) {
		double floor = RaigaLightningMoves.groundTop(world, spot.field_72450_a, spot.field_72448_b + 0.5,
				spot.field_72449_c, 0, 3);
		// Falls back to the spot's own height when no ground top is found.
		Vector3d at = new Vector3d(spot.field_72450_a, Double.isNaN(floor) ? spot.field_72448_b : floor,
				spot.field_72449_c);
		GroundBursts.Request.at(world, at).profile(5).privacy(npc).spawn();
		playFor(npc, SoundEvents.field_187581_bW, at, 0.9f, 0.65f);
	}

	private static void emerge(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			Burrow burrow) {
		Vector3d spot = burrow.spot;
		double floor = RaigaLightningMoves.groundTop(world, spot.field_72450_a, spot.field_72448_b + 0.5,
				spot.field_72449_c, 0, 3);
		if (Double.isNaN(floor)) {
			floor = spot.field_72448_b;
		}
		// Hostility is checked again at emergence because the relationship may have changed during
		// travel.
		boolean caught = seized(spot, floor, target.func_226277_ct_(), target.func_226278_cu_(),
				target.func_226281_cx_()) && RaigaLightningMoves.isHostile(npc, target);
		if (burrow.uppercut) {
			uppercut(world, npc, target, burrow, floor, caught);
			return;
		}
		// On a catch, it tries to rise 1.3 blocks behind the target; otherwise, or if no spot is
		// found, it rises on ground near the strike point, and failing that at the origin.
		Vector3d rise = caught ? BehindTargetSpot.find(world, target, npc, 1.3) : null;
		if (rise == null) {
			rise = groundNear(world, spot);
		}
		surface(world, npc, rise != null ? rise : burrow.origin, burrow.origin, target);
		if (!caught) {
			NpcFightRuntime.bark(npc, "headhunter_miss");
			return;
		}
		Vector3d anchor = target.func_213303_ch();
		// The grip can still be refused by the control system, and a refusal counts as a miss even
		// though the target was in the window.
		if (!CombatControlStatusSystem.tryRootAndSilenceFrom(npc, target, burrow.grip, anchor,
				CONTROL_SOURCE)) {
			NpcFightRuntime.bark(npc, "headhunter_miss");
			return;
		}
		// Stops horizontal movement but lets a falling target keep falling; the velocity flag
		// pushes the change to the client.
		target.func_213293_j(0.0, Math.min(0.0, target.func_213322_ci().field_72448_b), 0.0);
		target.field_70133_I = true;
		GroundBursts.Request.at(world, new Vector3d(anchor.field_72450_a, floor, anchor.field_72449_c))
				.profile(gripProfile(burrow.grip)).privacy(npc).shake(10.0, 0.25f, 6).spawn();
		playFor(npc, SoundEvents.field_187835_fT, anchor, 1.0f, 0.6f);
		playFor(npc, SoundEvents.field_187581_bW, anchor, 1.0f, 0.8f);
		NpcFightRuntime.bark(npc, "headhunter_caught");
	}

	private static void uppercut(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, LivingEntity target,
			Burrow burrow, double floor, boolean caught) {
		Vector3d spot = burrow.spot;
		// Uses a closer 0.8-block offset than Headhunter so the NPC rises within striking range.
		Vector3d rise = caught ? BehindTargetSpot.find(world, target, npc, 0.8) : null;
		if (rise == null) {
			rise = groundNear(world, spot);
		}
		surface(world, npc, rise != null ? rise : burrow.origin, burrow.origin, target);
		if (!caught) {
			NpcFightRuntime.bark(npc, "tunnel_miss");
			return;
		}
		npc.func_184609_a(Hand.MAIN_HAND);
		Vector3d feet = new Vector3d(target.func_226277_ct_(), floor, target.func_226281_cx_());
		RockLeeTaijutsu.burstAt(npc, 53, feet, new Vector3d(0, 1, 0), 1.0f, 4);
		// Scales from a 9.6 base but never below it; a level scale of 1.5 gives 14.4, and a scale
		// of 0.8 stays at 9.6.
		float damage = 9.6f * Math.max(1.0f, NpcJutsuCaster.levelScale(npc));
		int previous = target.field_70172_ad;
		// Clears hurt immunity so the uppercut lands even if the target was just hit, and restores
		// the old value if the attack is rejected.
		target.field_70172_ad = 0;
		if (!ShinobiDamageFeedbackAttribution.attack(npc, target, DamageSource.func_76358_a(npc), damage)) {
			target.field_70172_ad = previous;
			return;
		}
		// Keeps a fifth of the horizontal speed and sets the vertical speed to UPPERCUT_LIFT,
		// launching the target upward.
		target.func_213293_j(target.func_213322_ci().field_72450_a * 0.2, UPPERCUT_LIFT,
				target.func_213322_ci().field_72449_c * 0.2);
		target.field_70133_I = true;
		target.field_70160_al = true;
		playFor(npc, SoundEvents.field_187727_dV, feet, 1.0f, 0.8f);
		NpcFightRuntime.bark(npc, "tunnel_hit");
	}

	private static void surface(ServerWorld world, ShinobiNpcEntity.CustomEntity npc, Vector3d at,
			Vector3d fallback, @Nullable LivingEntity target) {
		npc.func_70634_a(at.field_72450_a, at.field_72448_b, at.field_72449_c);
		// If the chosen position collides with blocks, the NPC is moved to the fallback instead,
		// which every caller sets to the burrow origin.
		if (!world.func_226669_j_(npc)) {
			npc.func_70634_a(fallback.field_72450_a, fallback.field_72448_b, fallback.field_72449_c);
		}
		npc.func_82142_c(false);
		Vector3d toward = target == null ? null : target.func_213303_ch().func_178788_d(npc.func_213303_ch());
		// Skips turning when the target is on the same spot, where the direction has no angle.
		if (toward != null && toward.func_189985_c() > 0.0001) {
			// Converts the direction into the game's yaw, where 0 faces positive z: a target
			// straight along +z gives atan2 of 90 degrees minus 90, which is 0. Body, head and
			// render yaw are all set so the NPC does not turn visibly.
			float yaw = (float) (MathHelper.func_181159_b(toward.field_72449_c, toward.field_72450_a)
					* (180.0 / Math.PI)) - 90.0f;
			npc.field_70177_z = yaw;
			npc.field_70759_as = yaw;
			npc.field_70761_aq = yaw;
		}
		StoryKitVisuals.snapForTrackers(npc);
		GroundBursts.Request.at(world, npc.func_213303_ch()).profile(1).strength(1.6f).bias(toward)
				.privacy(npc).spawn();
		playFor(npc, SoundEvents.field_187581_bW, npc.func_213303_ch(), 1.0f, 0.75f);
		if (target != null && target.func_70089_S()) {
			npc.func_70624_b(target);
		}
		// Gives at least RECOVERY_TICKS before the next cast after every exit, including a
		// cancelled one.
		npc.setCastCooldown(Math.max(npc.getCastCooldown(), RECOVERY_TICKS));
	}

	@Nullable
	private static Vector3d groundNear(ServerWorld world, Vector3d spot) {
		return NpcSubstitutionReaction.groundAt(world, spot.field_72450_a, spot.field_72448_b, spot.field_72449_c);
	}

	@SubscribeEvent(priority = EventPriority.HIGH)
	public static void onAttack(LivingAttackEvent event) {
		LivingEntity victim = event.getEntityLiving();
		if (victim == null || victim.field_70170_p.field_72995_K) {
			return;
		}
		// Out-of-world damage still applies, so a burrowed NPC that falls into the void is not
		// kept alive.
		if (event.getSource() == DamageSource.field_76380_i) {
			return;
		}
		// High priority cancels the attack before normal-priority handlers see it, making the
		// hidden NPC immune.
		if (isBurrowed(victim)) {
			event.setCanceled(true);
		}
	}

	private static void substitutionPuff(ShinobiNpcEntity.CustomEntity npc, Vector3d feet) {
		Vector3d smoke = feet.func_72441_c(0.0, 0.35, 0.0);
		// Derives a seed from the entity id and its age so that repeated puffs differ but stay the
		// same for every viewer.
		int seed = npc.func_145782_y() * 31 + npc.field_70173_aa;
		SoundEvent sound = IceeramenModElements.sounds.get(SUBSTITUTION_SOUND);
		// Effects are sent only to the encounter's boss-bar viewers, not to every nearby player.
		for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
			JutsuVisualBurstNetwork.sendTo(viewer, 14, smoke,
					new Vector3d(0, 1, 0), 1.0f, 0, seed);
			// The sound is looked up from the mod's registry, and it is skipped when not
			// registered, while the smoke burst still goes out.
			if (sound != null) {
				viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE,
						feet.field_72450_a, feet.field_72448_b + 0.8, feet.field_72449_c, 0.75f, 1.0f));
			}
		}
	}

	private static void playFor(ShinobiNpcEntity.CustomEntity npc, SoundEvent sound, Vector3d at,
			float volume, float pitch) {
		// Ignores a missing sound or silent volume instead of sending empty packets.
		if (sound == null || volume <= 0.0f) {
			return;
		}
		for (ServerPlayerEntity viewer : NpcEncounterBossBars.viewers(npc)) {
			viewer.field_71135_a.func_147359_a(new SPlaySoundEffectPacket(sound, SoundCategory.HOSTILE,
					at.field_72450_a, at.field_72448_b, at.field_72449_c, volume, pitch));
		}
	}
}
